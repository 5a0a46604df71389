/*
 * Exercises the IM accounts menu: setting up a service from its web page, signing one service or
 * all of them in and out, removing an account after confirmation, and auto-login on the next
 * start. State is read from static boolean flags of SettingsScreen. These are looked up by name
 * through reflection and polled by waitForFlag, since the server's answers arrive asynchronously.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ContactMenu;

public class ImAccountsTest extends AppTestCase {

    /** Waits until the IM state flag (a static boolean of SettingsScreen) holds that value. */
    private void waitForFlag(final String name, final boolean value) throws Exception {
        waitUntil(name + " " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The name is the static field's name as written, for example service2SignedIn.
                return Boolean.valueOf(((Boolean) get(SettingsScreen.class, name)).booleanValue() == value);
            }
        });
    }

    /** ann signs in on the app; her account on IM service 2 was set up before (906, keys 15/16). */
    private void signInWithServiceTwo() throws Exception {
        // The account is added by a peer before the app signs in, so the app starts with service 2
        // configured but not signed in.
        Peer ann = annOnPeer();
        ann.addImAccount();
        ann.close();
        signIn("ann", "pw");
        assertTrue(SettingsScreen.service2Configured);
        assertFalse(SettingsScreen.service2SignedIn);
    }

    /** The IM menu (188 in the options) and, when given, the menu of that service's row. */
    private void openImMenu(int service) throws Exception {
        press(281);
        choose(188);
        // Zero stops at the IM menu itself, where the rows that act on all services are.
        if (service != 0) {
            choose(service);
        }
    }

    @Test
    public void aServiceNotSetUpOpensItsSetupPageWhichSetsTheAccountUp() throws Exception {
        signInAsAnn();
        openImMenu(344);
        waitUntil("the setup page", new Callable<Boolean>() {
            public Boolean call() {
                ContactMenu page = screen.tabs.contactAt(screen.tabs.current).current;
                return Boolean.valueOf(SettingsScreen.screenId == 48 && page.loaded);
            }
        });
        // The page's URL must contain /im/setup/4/ after its first character, which ties the row
        // to service 4, whose flag is awaited below.
        assertTrue(screen.tabs.contactAt(screen.tabs.current).current.url.indexOf("/im/setup/4/") > 0);
        key(FIRE);
        typeAndReturn("ann.im", 74);
        // The page's rows are stepped through in order: the first takes the name, the next the
        // password, and FIRE on the third sends the form.
        key(DOWN);
        key(FIRE);
        typeAndReturn("secret", 74);
        key(DOWN);
        key(FIRE);
        waitForFlag("service4Configured", true);
    }

    @Test
    public void aServiceLogsInAndOutFromItsMenuAndAllAtOnce() throws Exception {
        signInWithServiceTwo();
        openImMenu(206);
        choose(296);
        waitForFlag("service2SignedIn", true);
        openImMenu(206);
        choose(297);
        waitForFlag("service2SignedIn", false);
        openImMenu(0);
        choose(294);
        waitForFlag("service2SignedIn", true);
        openImMenu(0);
        choose(295);
        waitForFlag("service2SignedIn", false);
    }

    @Test
    public void removingTheAccountIsConfirmedFirstAndTheServerForgetsIt() throws Exception {
        signInWithServiceTwo();
        openImMenu(206);
        choose(255);
        // Removal first asks, as dialog 30 with a single alert; press(74) confirms it, after which
        // no alert and no menu remain.
        assertEquals(30, SettingsScreen.dialogType);
        assertEquals(1, screen.alerts.size());
        press(74);
        waitForFlag("service2Configured", false);
        assertTrue(screen.alerts.isEmpty());
        assertNull(menu());
    }

    @Test
    public void withAutoLoginOnTheServiceSignsInAfterTheNextSignIn() throws Exception {
        signInWithServiceTwo();
        openImMenu(206);
        choose(27);
        assertEquals(1, SettingsScreen.getFlag(4));
        // The app starts again and signs in by itself (remembered password, auto-login).
        startApp();
        waitForFlag("service2SignedIn", true);
    }
}
