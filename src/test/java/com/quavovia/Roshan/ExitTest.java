/*
 * Tests exit in two cases: signed in, the app quits only when the sign-out reply arrives and is
 * then logged out; on the sign-in screen, with no server started, it quits at once.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ExitTest extends AppTestCase {

    @Test
    public void exitWhileSignedInSignsOutAndQuitsOnTheReply() throws Exception {
        signInAsAnn();
        waitForKey(281);
        press(281);
        choose(121);
        // quit() is polled because the app waits for the server's reply before quitting.
        waitUntil("the sign-out reply", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(quit());
            }
        });
        assertFalse(ServerLink.loggedIn);
    }

    @Test
    public void exitOnTheSignInScreenQuitsAtOnce() throws Exception {
        startApp();
        press(74);
        press(348);
        press(121);
        // No wait is needed here: quit() is already true straight after the press.
        assertTrue(quit());
    }
}
