/*
 * Tests the find-user form, which is opened from the sign-in form. When bob signs up and his
 * number, 5553, is submitted, the answer arrives as an alert titled "#126" whose first line is
 * "bob". When the number is left empty, the form stays on screen 14, shows alert "#120", and
 * leaves no LOOKUP_USER request pending.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatItem;

/** Job 35: find a user by mobile number (form 14, from the sign-in form). */
public class FindUserTest extends AppTestCase {

    private void openFindUser() throws Exception {
        startApp();
        startServer();
        press(74);
        press(348);
        focus(127);
        press(74);
        assertEquals(14, SettingsScreen.screenId);
    }

    @Test
    public void theUserWithThatMobileNumberIsShown() throws Exception {
        openFindUser();
        // bob signs up only after the form is open; the lookup needs the server to know him, not
        // the app.
        new Peer(server.getPort()).signUp("bob", "pw");
        fill(199, "5553");
        focus(74);
        press(74);
        waitUntil("the answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!screen.alerts.isEmpty());
            }
        });
        ChatItem answer = (ChatItem) screen.alerts.lastElement();
        assertEquals("#126", answer.getTitle());
        assertEquals("bob", ((Vector) get(answer, "lines")).firstElement());
    }

    @Test
    public void anEmptyNumberIsRefusedWithoutAsking() throws Exception {
        openFindUser();
        focus(74);
        press(74);
        assertEquals(14, SettingsScreen.screenId);
        assertEquals("#120", ((ChatItem) screen.alerts.lastElement()).getTitle());
        // No pending LOOKUP_USER shows that the empty number was refused before any request was
        // sent.
        assertFalse(((ServerLink) get(screen, "dispatcher")).isRequestPending(ServerLink.LOOKUP_USER));
    }
}
