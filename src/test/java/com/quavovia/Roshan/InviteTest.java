/*
 * Follows an invitation by mobile number from the form on the contacts to bob and back. Bob,
 * signed up through a peer with mobile number 5553, receives the server's request carrying ann's
 * name. His reply, tied to the request by its field 3, reaches the app as information dialog 43.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatSession;

/** Job 41: the user invites a friend by name and mobile number; the server asks that user. */
public class InviteTest extends AppTestCase {

    @Test
    public void anInviteByMobileNumberReachesThatUserAndTheAnswerComesBack() throws Exception {
        Peer bob = signInBesideBob();
        press(281);
        choose(44);
        choose(299);
        assertEquals(23, SettingsScreen.screenId);
        fill(212, "Bob");
        // Peer.signUp gives each user "555" plus the length of the name, so bob's number is 5553.
        fill(199, "5553");
        focus(74);
        press(74);
        ChatSession request = bob.waitFor(ServerLink.REQUEST, 4, "ann");
        assertEquals(1, request.getInt((short) 1).intValue());

        // The server's answer shows on the contacts, where the form was opened from.
        waitUntil("the invite answered", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(get(screen, "activeDialog") == null && !screen.alerts.isEmpty());
            }
        });
        assertEquals(10, SettingsScreen.screenId);
        assertEquals("invitation sent to 5553", ((Vector) get(screen.alerts.lastElement(), "lines")).firstElement());
        press(348);

        // Bob accepts; Ann is told (information only, dialog 43).
        bob.send(ServerLink.REQUEST_REPLY, new Object[] {new Integer(1), request.getInt((short) 3)});
        waitUntil("the answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(!screen.alerts.isEmpty());
            }
        });
        assertEquals(43, SettingsScreen.dialogType);
        assertEquals("bob", ((Vector) get(screen.alerts.lastElement(), "lines")).firstElement());
        press(214);
        assertTrue(screen.alerts.isEmpty());
        // Dismissing with press(214) leaves neither an alert nor a pending confirmation.
        assertTrue(screen.confirmQueue.isEmpty());
    }
}
