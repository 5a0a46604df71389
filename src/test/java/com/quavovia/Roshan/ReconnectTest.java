package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import server.StandInServer;

public class ReconnectTest extends AppTestCase {

    private ServerLink link;
    private int port;

    private Callable<Boolean> signedIn() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(ServerLink.loggedIn && screen.buddyList.isLoggedIn());
            }
        };
    }

    /** Signs in, then the server goes away; the app tries again every retryDelay ms. */
    private void loseTheServer(long retryDelay) throws Exception {
        startApp();
        startServer();
        link = (ServerLink) get(screen, "dispatcher");
        link.retryDelay = retryDelay;
        new Peer(server.getPort()).signUp("ann", "pw");
        signIn("ann", "pw");
        port = server.getPort();
        server.stop();
        waitUntil("the loss", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!ServerLink.loggedIn && link.reconnecting);
            }
        });
    }

    /** A new server, with the account, on the same port. */
    private void newServer() throws Exception {
        server = new StandInServer(port).start();
        new Peer(port).signUp("ann", "pw");
    }

    @Test
    public void afterTheConnectionIsLostTheAppSignsInAgainByItself() throws Exception {
        loseTheServer(5000);
        newServer();
        // The ReconnectTask runs retryDelay (5 s) after the loss.
        for (int i = 0; i < 3 && !signedIn().call().booleanValue(); i++) {
            try {
                waitUntil("signed in again", signedIn());
            } catch (AssertionError notYet) {
                // wait on
            }
        }
        assertTrue(signedIn().call().booleanValue());
        assertEquals(10, SettingsScreen.screenId);
    }

    @Test
    public void theReconnectCommandSignsInAgainAfterFailedRetries() throws Exception {
        loseTheServer(100);
        // Retries fail while there is no server; then none comes within the test.
        Thread.sleep(500);
        link.retryDelay = 60000;
        Thread.sleep(300);
        newServer();
        waitForKey(281);
        press(281);
        choose(242);
        waitUntil("signed in again", signedIn());
    }
}
