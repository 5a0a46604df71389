package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ConnectionTest extends AppTestCase {

    /** The connection form (13), reached from the welcome screen through the connection choice (54). */
    private void openConnectionForm() throws Exception {
        startApp();
        startServer();
        press(74);
        focus(189);
        press(74);
        assertEquals(13, SettingsScreen.screenId);
    }

    private void submit() throws Exception {
        focus(74);
        press(74);
        // The connection test (packet 2) answered: on to the start menu.
        waitForScreen(43);
    }

    /** The form's choice outlives the app in the statics; later tests start on a socket again. */
    @After
    public void backToTheSocket() {
        // The static connection mode and gateway go back to a socket on the default gateway.
        SettingsScreen.connectionMode = 0;
        ServerLink.gatewayUrl = "http://127.0.0.1:9000/";
    }

    @Test
    public void theSocketGoesToTheProxyHostAndPortOfTheForm() throws Exception {
        openConnectionForm();
        fill(233, String.valueOf(server.getPort()));
        focus(306);
        press(106);
        submit();
        assertEquals(2, SettingsScreen.connectionType);
        // The saved record holds type 2, then host and port, joined by colons.
        assertEquals("CT:2:127.0.0.1:" + server.getPort(), SettingsScreen.loadFirstRecord("41"));
    }

    @Test
    public void theGatewayGoesOverHttpToTheHostOfTheForm() throws Exception {
        openConnectionForm();
        fill(285, "127.0.0.1:" + server.getPort());
        focus(306);
        press(106);
        focus(148);
        press(106);
        // Rows 6 and 7 are radio buttons.
        assertFalse(form().isChecked(6));
        assertTrue(form().isChecked(7));
        submit();
        // The gateway URL is the typed host and port under http, with a trailing slash.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/", ServerLink.gatewayUrl);
        assertEquals(1, SettingsScreen.connectionType);
    }

    @Test
    public void aFailedConnectionOffersTheApnHelpPageWhichQuitsTheApp() throws Exception {
        startApp();
        startServer();
        // Stopped before the connection test runs, so the test fails and dialog 108 offers 278.
        server.stop();
        press(74);
        focus(306);
        press(74);
        waitForKey(278);
        assertEquals(108, SettingsScreen.dialogType);
        press(278);
        // Choosing 278 quits the app.
        assertTrue(quit());
    }
}
