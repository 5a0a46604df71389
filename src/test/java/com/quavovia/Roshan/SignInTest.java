/*
 * Checks signing in from the app's sign-in form (screen 15) against the test server, with the
 * account made through a Peer. The tests cover a good sign-in, an empty user name stopped by the
 * app, a wrong password refused by the server, and a restart that signs in by itself; signing in
 * counts as done only when both ServerLink.loggedIn and the buddy list say so.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SignInTest extends AppTestCase {

    /**
     * Key 74 and then key 348 lead from the start to the sign-in form.
     */
    private void openSignIn() throws Exception {
        startApp();
        startServer();
        press(74);
        press(348);
        assertEquals(15, SettingsScreen.screenId);
    }

    @Test
    public void typedCredentialsSignInAndShowTheContacts() throws Exception {
        openSignIn();
        // The account is created on the server after the form is open but before it is submitted.
        new Peer(server.getPort()).signUp("ann", "pw");
        fill(328, "ann");
        fill(227, "pw");
        focus(74);
        press(74);
        waitUntil("signed in", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(ServerLink.loggedIn && screen.buddyList.isLoggedIn());
            }
        });
        assertEquals(10, SettingsScreen.screenId);
        // The user name is kept in field 1 of the config, and store "25" has a record after
        // signing in.
        assertEquals("ann", SettingsScreen.config.getString((short) 1));
        assertNotNull(SettingsScreen.loadFirstRecord("25"));
    }

    @Test
    public void anEmptyUserNameIsRefusedWithoutAsking() throws Exception {
        openSignIn();
        // Only the password is filled, so the user name is empty.
        fill(227, "pw");
        focus(74);
        press(74);
        assertEquals(15, SettingsScreen.screenId);
        assertFalse(screen.alerts.isEmpty());
        assertFalse(ServerLink.loggedIn);
        // An empty dispatcher queue shows that no request was made for the server.
        assertTrue(((ServerLink) get(screen, "dispatcher")).messageQueue.isEmpty());
    }

    /**
     * Signing in is polled for: both the static logged-in flag and the buddy list must report it.
     */
    private void waitForSignIn() throws Exception {
        waitUntil("signed in", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(ServerLink.loggedIn && screen.buddyList.isLoggedIn());
            }
        });
    }

    @Test
    public void withRememberAndAutoLoginTheNextStartSignsInByItself() throws Exception {
        openSignIn();
        new Peer(server.getPort()).signUp("ann", "pw");
        fill(328, "ann");
        fill(227, "pw");
        focus(252);
        // Both boxes are already ticked when focused, so they are left as they are.
        assertTrue(form().isChecked(form().focus()));
        focus(27);
        assertTrue(form().isChecked(form().focus()));
        focus(74);
        press(74);
        waitForSignIn();
        // The app starts again (the last server is kept in store "41").
        startApp();
        // No credentials are typed this time; the app signs in by itself with what it saved.
        waitForSignIn();
        assertEquals(10, SettingsScreen.screenId);
    }

    @Test
    public void aWrongPasswordIsRefusedByTheServer() throws Exception {
        openSignIn();
        new Peer(server.getPort()).signUp("ann", "pw");
        fill(328, "ann");
        // The user name exists, so the refusal comes from the server for the wrong password.
        fill(227, "nope");
        focus(74);
        press(74);
        waitUntil("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!screen.alerts.isEmpty());
            }
        });
        assertEquals(15, SettingsScreen.screenId);
        assertFalse(ServerLink.loggedIn);
        // The sign-in's loading notice is gone with it.
        assertNull(get(screen, "loadingNotice"));
    }
}
