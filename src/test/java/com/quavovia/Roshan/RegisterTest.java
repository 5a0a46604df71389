package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import tyg.app.ChatSession;

public class RegisterTest extends AppTestCase {

    /**
     * From the welcome screen the connection test (socket) leads to the start menu, whose register
     * button opens form 30; the form is filled in, the terms box ticked or not.
     */
    private void fillRegistration(boolean terms) throws Exception {
        openRegistration();
        fill(328, "bob");
        fill(227, "secret");
        // Without the tick the form is still filled and submitted, for the check in
        // theTermsBoxMustBeTicked.
        if (terms) {
            focus(307);
            press(106);
        }
        fill(199, "5551234");
        fill(268, "ann");
    }

    /** An unverified sign-in clears autoConnect, which outlives the app in this JVM; a new app starts with it set. */
    @After
    public void verifiedAgain() {
        SettingsScreen.autoConnect = true;
    }

    private void submit() throws Exception {
        focus(74);
        press(74);
    }

    private void submitSignIn(String password) throws Exception {
        fill(227, password);
        submit();
        waitUntil("signed in", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(ServerLink.loggedIn);
            }
        });
    }

    @Test
    public void aNewAccountRegistersThroughTheFormAndSignsIn() throws Exception {
        fillRegistration(true);
        submit();
        // The first submit sends the form, and screen 53 follows it; that screen is submitted in
        // turn.
        waitForScreen(53);
        submit();
        // The privacy reply's dialog (12) has one key, on to the sign-in screen.
        waitForKey(74);
        press(74);
        assertEquals(15, SettingsScreen.screenId);
        // The registered user name is carried into the sign-in form; only the password is typed.
        assertEquals("bob", form().valueAt(1));
        submitSignIn("secret");
        // The new number is not verified yet: the verification screen follows the sign-in.
        waitForScreen(41);
    }

    @Test
    public void theTermsBoxMustBeTicked() throws Exception {
        fillRegistration(false);
        submit();
        // The app stays on form 30, with an alert.
        assertEquals(30, SettingsScreen.screenId);
        assertFalse(screen.alerts.isEmpty());
        // No request went out: it would have shown the progress overlay.
        assertNull(get(screen, "activeDialog"));
    }

    @Test
    public void theMobileNumberIsVerifiedWithTheTextedCode() throws Exception {
        openMobileForm();
        assertEquals(40, SettingsScreen.screenId);
        fill(199, "5550002");
        submit();
        // The code comes as a notice, the stand-in for the text message.
        final Vector notices = (Vector) get(screen, "sessionStack");
        waitUntil("the code", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!notices.isEmpty());
            }
        });
        String code = ((ChatSession) notices.lastElement()).getString((short) 4);
        press(348);
        assertEquals(41, SettingsScreen.screenId);
        focus(117);
        press(74);
        type(code, 74);
        waitUntil("verified", new Callable<Boolean>() {
            public Boolean call() {
                // A verified sign-in sets autoConnect again, which is what is polled.
                return Boolean.valueOf(SettingsScreen.autoConnect);
            }
        });
    }
}
