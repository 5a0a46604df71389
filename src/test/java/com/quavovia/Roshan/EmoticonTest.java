package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import tyg.app.BuddyInfo;

public class EmoticonTest extends AppTestCase {

    /**
     * The server sends its emoticons (stubs/emoticons: (sad), (smile) with the aliases ":)" and
     * ":-)") after sign-in; they are kept in the e<key> and e<alias> record stores. In a chat with
     * bob the picker (soft key 88 of the compose box) inserts the chosen one with insert (251).
     */
    @Test
    public void emoticonsAreCachedAfterSignInAndThePickerInsertsOne() throws Exception {
        Peer ann = annOnPeer("bob");
        ann.send(ServerLink.ADD_GROUP, new Object[] {"friends"});
        // The group's id arrives as text in field 54 of its record.
        Integer groupId = new Integer(ann.waitFor(ServerLink.CONTACT, 4, "friends").getString((short) 54));
        ann.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "bob", null, null, null, null, null, groupId});
        ann.waitFor(ServerLink.CONTACT, 57, "bob");
        ann.close();
        signIn("ann", "pw");
        waitUntil("the group", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(screen.buddyList.groups().size() == 1
                        && ((BuddyInfo) screen.buddyList.groups().firstElement()).memberCount == 1);
            }
        });

        // the last record stored: the alias ":-)", which names its emoticon (kind 0, no data)
        waitUntil("the emoticons stored", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(GraphicsHelper.loadResource(":-)") != null);
            }
        });
        // An alias resolves to the name of the emoticon it stands for.
        assertEquals("(smile)", GraphicsHelper.loadResource(":-)").name);
        assertNotNull(GraphicsHelper.loadResource("(smile)").image);
        // A key and its alias must give the very same cached item.
        assertSame(screen.findCachedItem("(smile)"), screen.findCachedItem(":)"));

        // the group, then bob: chat (237), compose (153)
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        choose(237);
        press(153);
        waitUntil("the compose box", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() instanceof TextBox);
            }
        });
        ((TextBox) current()).setString("hi ");
        press(88);
        assertEquals(7, SettingsScreen.screenId);
        waitUntil("the picker", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() == screen);
            }
        });
        // One step right selects (smile), the emoticon the final assertion expects.
        key(RIGHT);
        press(251);
        waitUntil("the compose box", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() instanceof TextBox);
            }
        });
        // The picked name is appended after the existing text, followed by a space.
        assertEquals("hi (smile) ", ((TextBox) current()).getString());
    }

    /** A keyword list with two spaces in a row gives no empty keyword, so a line is matched to its end. */
    @Test(timeout = 10000)
    public void keywordsSeparatedByTwoSpacesAreFoundInALine() throws Exception {
        startApp();
        // The doubled space must not yield an empty keyword. The timeout fails the test if the
        // match never ends.
        screen.setKeywords("(smile)  (sad)", null);
        assertEquals("(sad)", screen.matchKeywords("hi (sad)", null));
    }
}
