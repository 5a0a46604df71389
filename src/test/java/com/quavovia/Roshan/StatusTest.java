package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The own status message and presence, chosen from the own row's options (281) on the contacts. */
public class StatusTest extends AppTestCase {

    /** ann signs in on the app; bob has her as a contact, so the server tells him of her changes. */
    private Peer signInWatchedByBob() throws Exception {
        startApp();
        startServer();
        new Peer(server.getPort()).signUp("ann", "pw");
        Peer bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        bob.send(ServerLink.ADD_GROUP, new Object[] {"friends"});
        // The new group's id comes back as a string in field 54 and is parsed.
        Integer groupId = new Integer(bob.waitFor(ServerLink.CONTACT, 4, "friends").getString((short) 54));
        // The group id goes in the ninth field, so ann is added to bob's "friends".
        bob.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "ann", null, null, null, null, null, groupId});
        bob.waitFor(ServerLink.CONTACT, 57, "ann");
        signIn("ann", "pw");
        // the own row (always first) once it has come; '1' jumps to the top
        waitUntil("the own row", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(screen.buddyList.kindAt(0) == 8);
            }
        });
        key('1');
        return bob;
    }

    @Test
    public void theStatusMessageReachesContactsAndIsSaved() throws Exception {
        Peer bob = signInWatchedByBob();
        press(281);
        choose(323);
        type("at lunch", 74);
        bob.waitFor(ServerLink.CONTACT, 1, "at lunch");
        assertEquals("at lunch", savedRecord("46").getString((short) 4));
    }

    @Test
    public void presenceReachesContactsAndIsOfflineOnceTheConnectionIsLost() throws Exception {
        Peer bob = signInWatchedByBob();
        press(281);
        choose(287);
        // the presence menu: 224 (1), 28 (4), 35 (3), 26 (99)
        choose(28);
        // Field 92 carries the presence as text: "4" for choice 28.
        bob.waitFor(ServerLink.CONTACT, 92, "4");
        assertEquals(4, screen.filterType);

        server.stop();
        waitUntil("offline", new Callable<Boolean>() {
            public Boolean call() {
                // 99 is the presence left once the connection is lost.
                return Boolean.valueOf(screen.filterType == 99);
            }
        });
    }
}
