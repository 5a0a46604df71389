/*
 * Tests how the roster shows its rows, and how a long name is cut to fit a row. The first test
 * builds, over peers, a list for ann with nine groups and two contacts in g1, one signed in and
 * one signed out. It then checks paging keys, expanding a group, hiding and showing offline
 * contacts, and collapsing. rows() turns the visible roster into a string that each step compares
 * against, and chooseContactsOption reaches the contacts options. The second test calls
 * GraphicsHelper.truncateWithEllipsis directly with a measured width.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import tyg.app.BuddyInfo;
import tyg.app.ChatSession;

public class ContactListTest extends AppTestCase {

    /** The names of the visible roster rows, in order. */
    private String rows() {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < screen.buddyList.size(); i++) {
            BuddyInfo row = screen.buddyList.get(i);
            // Rows of type 1 show their userName and all other rows their nickname, joined by
            // single spaces with none in front.
            names.append(i == 0 ? "" : " ").append(row.type == 1 ? row.userName : row.nickname);
        }
        return names.toString();
    }

    /** Chooses a row of the contacts options (string 128) of the selected roster row. */
    private void chooseContactsOption(int stringId) throws Exception {
        press(281);
        choose(128);
        choose(stringId);
    }

    @Test
    public void groupsExpandAndCollapseOfflineContactsHideAndPagingKeysMove() throws Exception {
        startApp();
        startServer();
        // ann's list, made by ann herself before the app signs in: groups g1..g9, and in g1
        // bob (signed in) and carl (signed out).
        new Peer(server.getPort()).signUp("bob", "pw");
        // carl signs up and then logs out, waiting for the LOGOUT reply, so he is offline when ann
        // signs in.
        Peer carl = new Peer(server.getPort());
        carl.signUp("carl", "pw");
        carl.send(ServerLink.LOGOUT, new Object[0]);
        carl.waitFor(ServerLink.LOGOUT, 0, null);
        Peer ann = new Peer(server.getPort());
        ann.signUp("ann", "pw");
        for (int i = 1; i <= 9; i++) {
            ann.send(ServerLink.ADD_GROUP, new Object[] {"g" + i});
        }
        ChatSession g1 = ann.waitFor(ServerLink.CONTACT, 4, "g1");
        Integer groupId = new Integer(g1.getString((short) 54));
        ann.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "bob", null, null, null, null, null, groupId});
        ann.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "carl", null, null, null, null, null, groupId});
        ann.waitFor(ServerLink.CONTACT, 57, "carl");
        ann.close();
        signIn("ann", "pw");
        // The roster is ready at 12 rows: ann, home, profile and the nine groups, all collapsed,
        // with g1 counting its two members.
        waitUntil("the roster", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(screen.buddyList.size() == 12 && screen.buddyList.groups().size() == 9
                        && ((BuddyInfo) screen.buddyList.groups().firstElement()).memberCount == 2);
            }
        });
        assertEquals("ann home profile g1 g2 g3 g4 g5 g6 g7 g8 g9", rows());

        // 9 and 3 page by the ten rows on screen, 7 and 1 jump to the ends.
        key('9');
        assertEquals(10, screen.buddyList.selectedIndex());
        key('9');
        assertEquals(11, screen.buddyList.selectedIndex());
        key('3');
        assertEquals(1, screen.buddyList.selectedIndex());
        key('7');
        assertEquals(11, screen.buddyList.selectedIndex());
        key('1');
        assertEquals(0, screen.buddyList.selectedIndex());

        // Three steps down from row 0 reach g1 at index 3, and FIRE expands it.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals("ann home profile g1 bob carl g2 g3 g4 g5 g6 g7 g8 g9", rows());
        // Option 359 hides the offline carl and sets flag 20 to 0; option 360 shows him again and
        // sets the flag to 1.
        chooseContactsOption(359);
        assertEquals("ann home profile g1 bob g2 g3 g4 g5 g6 g7 g8 g9", rows());
        assertEquals(0, SettingsScreen.getFlag(20));
        chooseContactsOption(360);
        assertEquals("ann home profile g1 bob carl g2 g3 g4 g5 g6 g7 g8 g9", rows());
        assertEquals(1, SettingsScreen.getFlag(20));
        // g1 is still selected, so FIRE collapses it.
        key(FIRE);
        assertEquals("ann home profile g1 g2 g3 g4 g5 g6 g7 g8 g9", rows());
    }

    /** A name wider than its row, whose wide letters come first, is cut so that it and "..." fit. */
    @Test
    public void aLongNameIsCutToFitItsRow() throws Exception {
        startApp();
        Graphics g = Image.createImage(1, 1).getGraphics();
        g.setFont(SettingsScreen.smallFont);
        String name = "WWWWWWWWWWWWWWWWiiiiiiiiiiiiiiiiiiii";
        // The target is half the full name's width. Because the wide W's come first, the cut
        // should keep some of them and drop all the i's.
        int width = g.getFont().stringWidth(name) / 2;
        String cut = GraphicsHelper.truncateWithEllipsis(name, width, g);
        assertTrue(cut, cut.startsWith("WWW") && cut.endsWith("..."));
        // The kept text plus the app's own smallEllipsisWidth must not exceed the target width.
        assertTrue(cut, g.getFont().stringWidth(cut.substring(0, cut.length() - 3)) + SettingsScreen.smallEllipsisWidth <= width);
    }
}
