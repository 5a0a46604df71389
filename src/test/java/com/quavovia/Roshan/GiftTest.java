/*
 * Checks, against a local server, that the chat menu of ann's conversation with bob sends him a
 * gift and opens his gift page. A separate peer signs in as ann first only to put bob on her
 * contact list, then closes. The app then signs in as ann, bob's message opens the chat tab, and
 * bob's socket client checks the gift packet the app sends.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatItem;
import tyg.app.ChatSession;

/** Virtual gifts from the private chat with bob, ann's contact, who is online. */
public class GiftTest extends AppTestCase {

    @Test
    public void theMemberListSendsBobAGiftAndTheGiftRowOpensTheGiftPage() throws Exception {
        startApp();
        startServer();
        Peer bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        Peer earlier = new Peer(server.getPort());
        earlier.signUp("ann", "pw");
        earlier.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "bob"});
        // The contact must exist on the server before the app signs in, so the wait needs the
        // CONTACT packet whose field 57 names bob.
        earlier.waitFor(ServerLink.CONTACT, 57, "bob");
        earlier.close();
        signIn("ann", "pw");
        bob.send(ServerLink.MESSAGE, new Object[] {new Integer(1), "ann", null, "hi ann", null, new Integer(1)});
        waitUntil("bob in the roster and his chat", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(screen.buddyList.membersOf(1).contains("bob") && screen.tabs.findChatTab(3, "bob") != -1);
            }
        });
        key(LEFT);
        ChatItem tab = screen.tabs.chatAt(screen.tabs.current);
        assertEquals("bob", tab.userName());

        press(281);
        choose(16);
        assertEquals(32, menu().type);
        assertEquals("bob", menu().labelAt(menu().selected));
        key(FIRE);
        Vector lines = (Vector) get(tab.messageView, "lines");
        // The chat's last line must be stored string 327 with bob's name put into its placeholder.
        assertEquals(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(327), "bob"), ((ChatItem) lines.lastElement()).text);
        // bob.waitFor checks his received packets every 25 ms, up to 200 times, before failing the
        // test.
        ChatSession gift = bob.waitFor(ServerLink.MESSAGE, 4, "bob");
        assertEquals("ann", gift.getString((short) 2));
        assertEquals(4, gift.getInt((short) 6).intValue());
        assertEquals(1, gift.getInt((short) 1).intValue());

        press(281);
        choose(133);
        assertEquals(48, SettingsScreen.screenId);
        assertTrue(screen.tabs.contactAt(screen.tabs.current).current.url.endsWith("/store/gift/bob/?v=midlet"));
    }
}
