/*
 * Checks both answers to a contact request: bob, on a Peer, adds ann, the app shows the request as
 * dialog 51, and a key accepts or declines it, which the server passes back to bob as a REQUEST
 * packet.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.BuddyInfo;
import tyg.app.BuddyList;
import tyg.app.ChatSession;

/** Job 18: a request the server queues for the user (another user asks to add them) is accepted or declined. */
public class RequestsTest extends AppTestCase {

    /**
     * Set by bobAsksToAddAnn; the tests await the answer to his request through it.
     */
    private Peer bob;

    /** Ann signs in; Bob adds her as a contact, and the server's request to her comes up as dialog 51. */
    private void bobAsksToAddAnn() throws Exception {
        startApp();
        startServer();
        bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        new Peer(server.getPort()).signUp("ann", "pw");
        signIn("ann", "pw");
        // bob's request to add ann is what makes the server queue a request for her.
        bob.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "ann"});
        waitUntil("the request", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(!screen.alerts.isEmpty());
            }
        });
        assertEquals(51, SettingsScreen.dialogType);
        // The alert's first line is the asker's user name.
        assertEquals("bob", ((Vector) get(screen.alerts.lastElement(), "lines")).firstElement());
    }

    /** Whether the roster holds a contact with that user name. */
    private static boolean rosterHas(String name) throws Exception {
        // contactRows is a static field of BuddyList read by reflection; an empty roster gives
        // false.
        Vector contacts = (Vector) get(BuddyList.class, "contactRows");
        for (int i = 0; i < contacts.size(); i++) {
            if (name.equals(((BuddyInfo) contacts.elementAt(i)).userName)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void acceptingARequestAddsTheAskerAsAContact() throws Exception {
        bobAsksToAddAnn();
        press(278);
        // bob's answer names ann in field 8; field 7 is 0 for an accepted request.
        ChatSession answer = bob.waitFor(ServerLink.REQUEST, 8, "ann");
        assertEquals(0, answer.getInt((short) 7).intValue());
        // The contact reaches ann's roster separately from the answer, so it is polled for.
        waitUntil("bob in ann's contacts", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(rosterHas("bob"));
            }
        });
        // Both the alert and the queue of pending confirmations are emptied once the request is
        // answered.
        assertTrue(screen.alerts.isEmpty());
        assertTrue(screen.confirmQueue.isEmpty());
    }

    @Test
    public void decliningARequestTellsTheAskerAndAddsNoContact() throws Exception {
        bobAsksToAddAnn();
        press(155);
        ChatSession answer = bob.waitFor(ServerLink.REQUEST, 8, "ann");
        // Field 7 is 1 for a declined request.
        assertEquals(1, answer.getInt((short) 7).intValue());
        assertTrue(screen.alerts.isEmpty());
        assertTrue(screen.confirmQueue.isEmpty());
        assertFalse(rosterHas("bob"));
    }
}
