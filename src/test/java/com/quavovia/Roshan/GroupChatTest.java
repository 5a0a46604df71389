/*
 * Drives a group chat from invitation to leaving: bob, a socket client, invites ann into "talk",
 * the app opens an inactive tab, '*' joins it, a line goes each way, and a menu row leaves.
 * people() reads the server's participant set through reflection, so joining and leaving are
 * checked on the server as well as on screen.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatItem;

/** Group chats (tab 4): bob's invitation opens the tab, '*' joins it, the chat menu leaves it. */
public class GroupChatTest extends AppTestCase {

    /** Who is in the group chat on the server, in the order they came. */
    private String people(String chat) throws Exception {
        // Each name gets a leading space, which is trimmed at the end; an empty set gives the
        // empty string.
        StringBuffer names = new StringBuffer();
        for (Object user : (Set) get(((Map) get(server, "groupChats")).get(chat), "participants")) {
            names.append(' ').append(get(user, "name"));
        }
        return names.toString().trim();
    }

    @Test
    public void anInvitationJoinsWithStarPassesMessagesBothWaysAndIsLeft() throws Exception {
        startApp();
        startServer();
        new Peer(server.getPort()).signUp("ann", "pw");
        Peer bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        signIn("ann", "pw");
        bob.send(ServerLink.JOIN_GROUP_CHAT, new Object[] {"talk", new Integer(1), "ann"});
        waitUntil("the invitation's tab", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(screen.tabs.findChatTab(4, "talk") != -1);
            }
        });
        key(LEFT);
        final ChatItem tab = screen.tabs.chatAt(screen.tabs.current);
        assertEquals("talk", tab.chatId);
        assertFalse(tab.active);

        key('*');
        waitUntil("joined", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Joining counts only when the tab is active and the server lists bob before ann.
                return Boolean.valueOf(tab.active && "bob ann".equals(people("talk")));
            }
        });
        press(281);
        choose(342);
        type("hello bob", 29);
        assertEquals("ann", bob.waitFor(ServerLink.CHAT_MESSAGE, 4, "hello bob").getString((short) 8));
        bob.send(ServerLink.CHAT_MESSAGE, new Object[] {new Integer(1), "talk", new Integer(2), "hello ann", null, new Integer(1)});
        waitUntil("bob's line", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Vector lines = (Vector) get(tab.messageView, "lines");
                // The view must hold exactly two lines with bob's reply last, so ann's own message
                // counts as the first.
                return Boolean.valueOf(lines.size() == 2 && "hello ann".equals(((ChatItem) lines.lastElement()).text));
            }
        });

        press(281);
        choose(75);
        // The tab goes at once and is asserted without waiting, while the server's removal of ann
        // is polled for.
        assertEquals(-1, screen.tabs.findChatTab(4, "talk"));
        waitUntil("ann out of the chat", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf("bob".equals(people("talk")));
            }
        });
    }
}
