package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatItem;

/** Chat rooms: the rooms tab (tab 8, screen 55), a room's tab (5) and its menus, with bob in the room. */
public class RoomsTest extends AppTestCase {

    private Peer bob;

    /**
     * ann, who made the room "lobby" earlier (so she owns it and it is among her favourites), signs
     * in; bob is in the room. Shows the rooms tab (open from the start: setting 19 defaults to 1)
     * once its categories are there.
     */
    private void openRoomsTab() throws Exception {
        // The room is made on a separate session so that ann owns it; that session is closed
        // before the app signs her in.
        Peer earlier = annOnPeer();
        earlier.send(ServerLink.JOIN_ROOM, new Object[] {"lobby"});
        earlier.waitFor(ServerLink.JOIN_ROOM, 1, "lobby");
        earlier.close();
        bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        bob.send(ServerLink.JOIN_ROOM, new Object[] {"lobby"});
        bob.waitFor(ServerLink.JOIN_ROOM, 1, "lobby");
        signIn("ann", "pw");
        // RIGHT from the contacts goes to the rooms tab.
        key(RIGHT);
        assertEquals(55, SettingsScreen.screenId);
        waitUntil("the categories", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(screen.activeMenu.getStatus() == 1);
            }
        });
    }

    /** Opens the first category (the favourites) and waits for its room "lobby". */
    private void openFavourites() throws Exception {
        key(FIRE);
        waitUntil("the favourite room", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(room("lobby") != null);
            }
        });
    }

    private ChatItem room(String name) {
        for (int i = 0; i < screen.activeMenu.items.size(); i++) {
            ChatItem entry = screen.activeMenu.itemAt(i);
            // Entries of type 2 are rooms; other menu items of the same name are skipped. Null
            // when the room is not listed.
            if (entry.type == 2 && name.equals(entry.targetName)) {
                return entry;
            }
        }
        return null;
    }

    /** Joins "lobby" from the favourites and waits for its tab, joined. */
    private void joinLobby() throws Exception {
        openFavourites();
        // The room is taken to be the entry just below the first; the wait for its tab fails if it
        // is not.
        key(DOWN);
        key(FIRE);
        waitUntil("the room's tab", new Callable<Boolean>() {
            public Boolean call() {
                ChatItem tab = screen.tabs.chatAt(screen.tabs.current);
                // The tab has to be active, not merely open, before the room counts as joined.
                return Boolean.valueOf(tab.type == 5 && "lobby".equals(tab.chatId) && tab.active);
            }
        });
        assertEquals(6, SettingsScreen.screenId);
    }

    /** Waits for a line from that sender with that text in the current tab. */
    private void waitForLine(final String from, final String text) throws Exception {
        // The tab is taken once, so later checks search its lines even if another tab becomes
        // current.
        final ChatItem tab = screen.tabs.chatAt(screen.tabs.current);
        waitUntil(from + ": " + text, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Vector lines = (Vector) get(tab.messageView, "lines");
                for (int i = 0; i < lines.size(); i++) {
                    ChatItem line = (ChatItem) lines.elementAt(i);
                    if (from.equals(line.label) && text.equals(line.text)) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        });
    }

    /** Who is in the room on the server, in the order they came. */
    private String people(String room) throws Exception {
        StringBuffer names = new StringBuffer();
        for (Object user : (Set) get(((Map) get(server, "rooms")).get(room), "participants")) {
            names.append(' ').append(get(user, "name"));
        }
        // Names are joined by spaces, so "bob" means bob alone is in the room.
        return names.toString().trim();
    }

    /** Picks a participant action in the room's menu, then the participant in the list (menu 45) the join reply brings. */
    private void participant(int action, String name) throws Exception {
        press(281);
        choose(action);
        waitUntil("the participants", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(menu() != null && menu().type == 45 && get(screen, "activeDialog") == null);
            }
        });
        // '9' pages the list with a full repaint, which gives it its soft keys: the join reply's
        // repaint may have come while the progress overlay was painting, and be lost.
        key('9');
        ChatItem list = menu();
        // The assertion fails once DOWN has been pressed more times than the list has items, so a
        // missing name fails the test instead of looping.
        for (int i = 0; !name.equals(list.labelAt(list.selected)); i++) {
            assertTrue("no " + name + " in the participants", i < list.items.size());
            key(DOWN);
        }
        key(FIRE);
        final Object link = get(screen, "dispatcher");
        waitUntil("the server's answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // awaited back at 0: the app expects no more replies.
                return Boolean.valueOf(((Integer) get(link, "awaited")).intValue() == 0);
            }
        });
    }

    @Test
    public void aFavouriteRoomPassesMessagesBothWaysHasAReportPageAndIsLeft() throws Exception {
        openRoomsTab();
        joinLobby();
        press(281);
        choose(342);
        type("hello room", 29);
        assertEquals("ann", bob.waitFor(ServerLink.CHAT_MESSAGE, 4, "hello room").getString((short) 8));
        bob.send(ServerLink.CHAT_MESSAGE, new Object[] {new Integer(1), "lobby", new Integer(3), "hi ann", null, new Integer(1)});
        waitForLine("bob", "hi ann");

        press(281);
        choose(259);
        assertEquals(48, SettingsScreen.screenId);
        assertTrue(screen.tabs.contactAt(screen.tabs.current).current.url.endsWith("/report/chatroom/lobby/?v=midlet"));
        // LEFT leaves the report page.
        key(LEFT);

        press(281);
        choose(75);
        // The tab is gone at once; the server's side of the leave is polled for.
        assertEquals(-1, screen.tabs.findChatTab(5, "lobby"));
        waitUntil("ann out of the room", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf("bob".equals(people("lobby")));
            }
        });
    }

    @Test
    public void theOwnerMutesUnmutesAndKicksFromTheParticipantList() throws Exception {
        openRoomsTab();
        joinLobby();
        // The same action 32 mutes here and unmutes below.
        participant(32, "bob");
        bob.send(ServerLink.CHAT_MESSAGE, new Object[] {new Integer(1), "lobby", new Integer(3), "can you hear me", null, new Integer(1)});
        // A muted message reaches bob only as a text notice.
        bob.waitFor(ServerLink.CHAT_MESSAGE, ServerLink.TEXT, "muted in lobby");
        participant(32, "bob");
        bob.send(ServerLink.CHAT_MESSAGE, new Object[] {new Integer(1), "lobby", new Integer(3), "back again", null, new Integer(1)});
        waitForLine("bob", "back again");
        participant(171, "bob");
        // Action 171 takes bob out: he is told he left, and only ann remains.
        bob.waitFor(ServerLink.LEAVE_ROOM, 1, "lobby");
        assertEquals("ann", people("lobby"));
    }

    @Test
    public void theRoomsTabMenuTakesARoomOffTheFavourites() throws Exception {
        openRoomsTab();
        openFavourites();
        key(DOWN);
        press(281);
        // Menu type 10 is the one on a room in the rooms tab.
        assertEquals(10, menu().type);
        choose(256);
        // The room is gone from the list at once; the server's set empties later.
        assertNull(room("lobby"));
        // The server's set is taken once and polled, as it is changed in place.
        final Set favourites = (Set) get(((Map) get(server, "users")).get("ann"), "favourites");
        waitUntil("the server told", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(favourites.isEmpty());
            }
        });
    }
}
