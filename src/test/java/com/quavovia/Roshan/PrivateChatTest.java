/*
 * Drives the app's one-to-one chat against the test server, with a second user, bob, signed in on
 * a Peer that sends packets and records those it receives. Each test first calls signInWithBob,
 * which creates the accounts on the server before the app signs in as ann, then presses keys on
 * the app's screen and checks its tabs, the lines of a tab's conversation (read by reflection) and
 * the packets bob gets. chatOpenedByBob gives several tests the same start: bob's first message
 * opens a tab, which the user then moves to. composeBox and canvasShown poll for the display to
 * change between the compose text box and the canvas, and tests call them before using either one.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import tyg.app.ChatItem;
import tyg.app.ChatSession;

public class PrivateChatTest extends AppTestCase {

    /**
     * Set by signInWithBob; each test uses it to send bob's packets and to await what the app
     * sends him.
     */
    private Peer bob;

    /** The app signed in as ann; bob, signed in on a Peer, is ann's contact when asked. */
    private void signInWithBob(boolean contact) throws Exception {
        startApp();
        startServer();
        bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        // ann's own Peer adds bob and waits for the server's contact packet for bob before
        // closing, so the contact is on the server before the app signs in with the same account.
        if (contact) {
            Peer ann = new Peer(server.getPort());
            ann.signUp("ann", "pw");
            ann.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "bob"});
            ann.waitFor(ServerLink.CONTACT, 57, "bob");
            ann.close();
        } else {
            // Only ann's account is made; bob is no contact of hers.
            new Peer(server.getPort()).signUp("ann", "pw");
        }
        // The app signs in only after both accounts exist, so the server knows ann when the app
        // asks.
        signIn("ann", "pw");
    }

    /**
     * The tab the tab bar shows now.
     */
    private ChatItem currentTab() {
        return screen.tabs.chatAt(screen.tabs.current);
    }

    /** The text of the last line of the tab's conversation. */
    private String lastLine(ChatItem tab) throws Exception {
        // lines is a field of the message view reached by reflection; returning null when it is
        // empty lets callers poll before any line has come.
        Vector lines = (Vector) get(tab.messageView, "lines");
        return lines.isEmpty() ? null : ((ChatItem) lines.lastElement()).text;
    }

    /** bob writes first: his message opens a tab at the end, which the user moves to (left, round). */
    private ChatItem chatOpenedByBob() throws Exception {
        bob.send(ServerLink.MESSAGE, new Object[] {new Integer(1), "ann", null, "hi ann", null, new Integer(1)});
        // The tab can exist before its line is added, so the wait needs both the tab and "hi ann"
        // as its last line.
        waitUntil("bob's tab with his message", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ChatItem tab = screen.tabs.chatAt(screen.tabs.findChatTab(3, "bob"));
                return Boolean.valueOf(tab != null && "hi ann".equals(lastLine(tab)));
            }
        });
        ChatItem tab = screen.tabs.chatAt(screen.tabs.findChatTab(3, "bob"));
        // Before the user moves to it, bob's line counts as one unread message.
        assertEquals(new Integer(1), get(tab, "unread"));
        // LEFT wraps from the first tab round to the last, where bob's new tab is.
        key(LEFT);
        assertEquals(6, SettingsScreen.screenId);
        assertSame(tab, currentTab());
        return tab;
    }

    private TextBox composeBox() throws Exception {
        waitUntil("the compose box", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() instanceof TextBox);
            }
        });
        return (TextBox) current();
    }

    private void canvasShown() throws Exception {
        waitUntil("the canvas", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() == screen);
            }
        });
    }

    @Test
    public void aChatOpensFromTheContactMenu() throws Exception {
        signInWithBob(true);
        // Repaints on each poll, so the list is laid out again; bob's contact row is its last row,
        // of kind 1, once the roster has come.
        waitUntil("bob in the list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(screen.buddyList.kindAt(screen.buddyList.size() - 1) == 1);
            }
        });
        key('7');
        key(FIRE);
        choose(237);
        assertEquals(6, SettingsScreen.screenId);
        assertEquals(3, currentTab().type);
        assertEquals("bob", currentTab().peerName());
    }

    @Test
    public void messagesPassBothWaysAndTheTabCloses() throws Exception {
        signInWithBob(false);
        ChatItem tab = chatOpenedByBob();
        // Showing the tab has reset its unread count from 1 to 0.
        assertEquals(new Integer(0), get(tab, "unread"));
        press(153);
        composeBox().setString("hello bob");
        // the compose box has five soft keys, so the emulator lists them in its menu screen
        SoftKeys.chooseInMenu(Display.getDisplay(midlet), 29);
        // Matched on field 4 holding the text; field 2 of the same packet names the sender.
        ChatSession message = bob.waitFor(ServerLink.MESSAGE, 4, "hello bob");
        assertEquals("ann", message.getString((short) 2));
        // The app also adds its own copy of the sent line to the tab.
        assertEquals("hello bob", lastLine(tab));
        // The menu key is pressed only once the canvas is back, not while the compose box shows.
        canvasShown();
        press(281);
        choose(75);
        // findChatTab gives -1 once no tab of type 3 is open for bob.
        assertEquals(-1, screen.tabs.findChatTab(3, "bob"));
        assertTrue(SettingsScreen.screenId != 6);
    }

    /** The emoticon keys (stubs/emoticons) in a line received are drawn as their pictures, as in the own copy. */
    @Test
    public void aLineReceivedCarriesItsEmoticonKeysForDrawing() throws Exception {
        signInWithBob(false);
        // Waits for the emoticon keys to load first, so the line bob sends is parsed with them
        // present.
        waitUntil("the emoticon keys", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!((Vector) get(screen, "emoticonKeys")).isEmpty());
            }
        });
        bob.send(ServerLink.MESSAGE, new Object[] {new Integer(1), "ann", null, "hi (smile) :(", null, new Integer(1)});
        waitUntil("bob's message", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ChatItem tab = screen.tabs.chatAt(screen.tabs.findChatTab(3, "bob"));
                return Boolean.valueOf(tab != null && lastLine(tab) != null);
            }
        });
        Vector lines = (Vector) get(screen.tabs.chatAt(screen.tabs.findChatTab(3, "bob")).messageView, "lines");
        // detail holds the keys found in "hi (smile) :(", in the order they appear: "(smile) :(".
        assertEquals("(smile) :(", ((ChatItem) lines.lastElement()).detail);
    }

    @Test
    public void aBlankMessageIsNeitherSentNorShown() throws Exception {
        signInWithBob(false);
        ChatItem tab = chatOpenedByBob();
        press(153);
        // Two spaces are typed and sent; no line is added, so the last line is still bob's.
        type("  ", 29);
        assertEquals("hi ann", lastLine(tab));
        // "x" is typed after the blank one, so by the time bob has it, a blank message, had one
        // gone out, would be among his received packets too.
        type("x", 29);
        bob.waitFor(ServerLink.MESSAGE, 4, "x");
        Vector received = (Vector) get(bob, "received");
        int messages = 0;
        for (int i = 0; i < received.size(); i++) {
            ChatSession packet = (ChatSession) received.elementAt(i);
            // Only MESSAGE packets with text in field 4 are counted; exactly one, "x", means the
            // blank one never went out.
            if (packet.getPacketId() == ServerLink.MESSAGE && packet.getString((short) 4) != null) {
                messages++;
            }
        }
        assertEquals(1, messages);
    }

    @Test
    public void theNicknameKeyAddsThePeerAndTheColourGoesWithTheMessage() throws Exception {
        signInWithBob(false);
        chatOpenedByBob();
        press(153);
        composeBox().setString("hello");
        // Key 60 appends the peer's name: "hello" becomes "hello bob".
        press(60);
        assertEquals("hello bob", composeBox().getString());
        // Key 191 leaves the compose box for screen 59 on the canvas; RIGHT and key 222 bring the
        // compose box back with its text kept.
        press(191);
        canvasShown();
        assertEquals(59, SettingsScreen.screenId);
        key(RIGHT);
        press(222);
        assertEquals("hello bob", composeBox().getString());
        press(29);
        ChatSession message = bob.waitFor(ServerLink.MESSAGE, 4, "hello bob");
        // Field 7 of the message carries the chosen colour, 16711680 (0xFF0000).
        assertEquals(16711680, message.getInt((short) 7).intValue());
    }
}
