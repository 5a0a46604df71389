package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

import server.StandInServer;

/**
 * The runner hands JUnit the test class as MIDletClassLoader loads it, so the statics this test
 * reads, like ServerLink.loggedIn, are those of the app it drives.
 */
@RunWith(ReconnectTest.AsInTheEmulator.class)
public class ReconnectTest extends AppTestCase {

    /**
     * Runs the tests with the app's classes, and the tests' that use them, loaded as MicroEmulator
     * loads a MIDlet: through its MIDletClassLoader, which gives them the emulator's Timer and
     * Thread. The device is the one the other tests use.
     */
    public static class AsInTheEmulator extends BlockJUnit4ClassRunner {
        public AsInTheEmulator(Class<?> test) throws Exception {
            super(load(test));
        }

        private static Class<?> load(Class<?> test) throws Exception {
            MIDletClassLoader loader = new MIDletClassLoader(test.getClassLoader()) {
                // JUnit and the emulator (org.*) and the booted device are the other tests' own.
                public boolean classLoadByParent(String name) {
                    return super.classLoadByParent(name) || name.startsWith("org.") || name.startsWith(DeviceTestCase.class.getName());
                }
            };
            // The test's and Main's classes are loaded by this loader rather than by the parent,
            // and with them the app classes they use.
            loader.addClassURL(test.getName());
            loader.addClassURL(Main.class.getName());
            // Resources the app asks for are looked up through the same loader as its classes.
            MIDletResourceLoader.classLoader = loader;
            return loader.loadClass(test.getName());
        }
    }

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
        // The port is kept before the stop so that newServer can listen where the app last
        // connected.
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
    public void afterTheConnectionIsLostTheAppTriesAgainUntilTheServerIsBack() throws Exception {
        loseTheServer(20);
        // The tries of the first 1.5 s, dozens, fail: there is no server. The next comes after
        // the account is set up again.
        Thread.sleep(1500);
        // A try already set with the 20 ms delay fails within the 200 ms sleep; the next waits
        // 1000 ms, by when newServer has made the account.
        link.retryDelay = 1000;
        Thread.sleep(200);
        newServer();
        waitUntil("signed in again", signedIn());
        // Screen 10 is the one a sign-in leads to, as in SignInTest.
        assertEquals(10, SettingsScreen.screenId);
    }

    @Test
    public void theReconnectCommandSignsInAgainAfterFailedRetries() throws Exception {
        loseTheServer(100);
        // Retries fail while there is no server; then none comes within the test.
        Thread.sleep(500);
        // With 60000 ms no automatic try comes within the test, so only the reconnect command can
        // sign in again; the 300 ms let a try already set with 100 ms fail first.
        link.retryDelay = 60000;
        Thread.sleep(300);
        newServer();
        waitForKey(281);
        press(281);
        choose(242);
        waitUntil("signed in again", signedIn());
    }
}
