package com.quavovia.Roshan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.SoftKeys;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;

import server.StandInServer;
import tyg.app.BuddyInfo;
import tyg.app.ChatItem;
import tyg.app.ChatSession;
import tyg.app.ChatTree;
import tyg.app.ContactItem;

/**
 * Starts the real MIDlet on the headless device and drives it as a user does: soft keys (found by
 * their label, the string id's placeholder), phone keys and text boxes. The device does not paint
 * by itself, so each step paints the canvas into an image, as the phone would on repaint.
 */
public abstract class AppTestCase extends DeviceTestCase {
    /**
     * Negative key codes, as the canvas gets them for the arrows and the select key.
     */
    protected static final int UP = -1;
    protected static final int DOWN = -2;
    protected static final int LEFT = -3;
    protected static final int RIGHT = -4;
    protected static final int FIRE = -5;

    protected Main midlet;
    protected SettingsScreen screen;
    protected StandInServer server;
    /** Every app the test started (a test may start the app again). */
    private final java.util.List<SettingsScreen> apps = new java.util.ArrayList<SettingsScreen>();

    /** Starts the app and waits until its worker has built the screens. */
    protected void startApp() throws Exception {
        // A new run reads the flags from store 49 again, as a new VM would (the copy is static).
        Field flags = SettingsScreen.class.getDeclaredField("settings");
        flags.setAccessible(true);
        flags.set(null, null);
        midlet = new Main();
        midlet.startApp();
        screen = (SettingsScreen) get(midlet, "screen");
        apps.add(screen);
        // The worker builds the screens first: a paint before that finds none to draw.
        for (int i = 0; i < 400 && ((Boolean) get(screen, "firstRun")).booleanValue(); i++) {
            Thread.sleep(25);
        }
        // The loop above ends without failing; this wait fails if, ten seconds later, the first
        // run has not ended or nothing is on show.
        waitUntil("the first run", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!((Boolean) get(screen, "firstRun")).booleanValue() && current() != null);
            }
        });
        paint();
    }

    /** Starts the stand-in server on a free port and points the app's socket connection at it. */
    protected void startServer() throws Exception {
        // Port 0 binds a free port, and getPort gives the one bound.
        server = new StandInServer(0).start();
        // Static, so every app in this JVM connects here until the next test's startServer.
        ServerLink.proxyHost = "127.0.0.1";
        ServerLink.proxyPort = String.valueOf(server.getPort());
    }

    /** Starts the app and the server, signs ann up on the server and in on the app. */
    protected void signInAsAnn() throws Exception {
        signInAsAnnWithPhotos();
    }

    /**
     * Starts the app and the server and signs up on Peers the users named, then ann, whose Peer it
     * gives: the test sets her account up there before she signs in on the app.
     */
    protected Peer annOnPeer(String... others) throws Exception {
        startApp();
        startServer();
        for (String name : others) {
            // Each user signs up on a Peer of its own, a connection separate from the app's.
            new Peer(server.getPort()).signUp(name, "pw");
        }
        Peer ann = new Peer(server.getPort());
        ann.signUp("ann", "pw");
        return ann;
    }

    /** As signInAsAnn, with those photos (a String's bytes, or a byte[]) uploaded to ann's web album first. */
    protected void signInAsAnnWithPhotos(Object... photos) throws Exception {
        Peer ann = annOnPeer();
        for (int i = 0; i < photos.length; i++) {
            ann.send(ServerLink.PHOTO, new Object[] {new Integer(1), photos[i], new Integer(-1), new Integer(0)});
            // The upload answers name the photos ann-1, ann-2 and so on, so each upload is waited
            // for before the next.
            ann.waitFor(ServerLink.PHOTO, 1, "ann-" + (i + 1));
        }
        signIn("ann", "pw");
    }

    /**
     * Opens the web album (131) from the open photo menu and, once the page shows with its first
     * photo link (kind 7) focused, picks the second photo; gives the album's browser tab.
     */
    protected ContactItem pickSecondAlbumPhoto() throws Exception {
        choose(131);
        final ContactItem browser = screen.tabs.contactAt(screen.tabs.current);
        waitUntil("the album", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(SettingsScreen.screenId == 48 && browser.kind() == 7);
            }
        });
        key(DOWN);
        key(FIRE);
        return browser;
    }

    /** As signInAsAnn, with bob signed up and on line first; returns bob. */
    protected Peer signInBesideBob() throws Exception {
        startApp();
        startServer();
        Peer bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        // ann signs up on a separate Peer, so bob's connection stays his alone.
        new Peer(server.getPort()).signUp("ann", "pw");
        signIn("ann", "pw");
        return bob;
    }

    /**
     * Starts the app and the server; cy, registered with an unverified mobile number, signs in and
     * lands on the verification screen (41), whose button 262 opens the mobile form (40).
     */
    protected void openMobileForm() throws Exception {
        startApp();
        startServer();
        Peer peer = new Peer(server.getPort());
        peer.send(ServerLink.REGISTER, new Object[] {"cy", "pw", "5550001"});
        // The registration must be answered before the app signs in as cy.
        peer.waitFor(ServerLink.REGISTER, 0, null);
        signIn("cy", "pw");
        waitForScreen(41);
        focus(262);
        press(74);
    }

    /** Starts the app and the server; the connection test on the welcome's next screen (54) leads to the start menu (43). */
    protected void openStartMenu() throws Exception {
        startApp();
        startServer();
        press(74);
        focus(306);
        press(74);
        waitForScreen(43);
    }

    /** The start menu's register button (248) leads to the registration form (30). */
    protected void openRegistration() throws Exception {
        openStartMenu();
        focus(248);
        press(74);
        waitForScreen(30);
    }

    @After
    public void stopServer() throws Exception {
        // The apps live on in this JVM, and the server address is static: once the server stops they
        // must neither sign in again by themselves (ReconnectTask) into a later test's server, nor
        // handle the lost connection (its reports land in statics a later test reads).
        ServerLink.loggedIn = false;
        for (SettingsScreen app : apps) {
            ServerLink link = (ServerLink) get(app, "dispatcher");
            if (link != null) {
                link.reconnecting = false;
                link.session = null;
            }
        }
        // Null when the test never started a server.
        if (server != null) {
            server.stop();
        }
    }

    protected Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The app has quit (notifyDestroyed). */
    protected boolean quit() throws Exception {
        // The MIDlet keeps its quit state in a private field, read here by reflection.
        Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(midlet);
    }

    /** Paints the canvas until it asks for nothing more. */
    protected void paint() throws Exception {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Graphics graphics = image.getGraphics();
        // As on the phone, where the UI thread does it, no server packet is handled meanwhile
        // (ServerLink handles them under the canvas's lock); the same goes for keys and commands.
        synchronized (screen) {
            // At most five paints, so a paint that always asks for another cannot hang the test.
            for (int i = 0; i < 5 && ((Integer) get(SettingsScreen.class, "repaintFlags")).intValue() != 0; i++) {
                screen.paint(graphics);
            }
        }
    }

    /** Presses the soft key labelled with that string id on the current screen or text box. */
    protected void press(int stringId) throws Exception {
        Displayable shown = current();
        Command command = SoftKeys.find(shown, stringId);
        assertNotNull("no soft key #" + stringId + " on " + shown, command);
        // Under the canvas's lock, as the UI thread would hold it, so no server packet is handled
        // meanwhile.
        synchronized (screen) {
            screen.commandAction(command, shown);
        }
        paint();
    }

    protected void key(int keyCode) throws Exception {
        synchronized (screen) {
            screen.keyPressed(keyCode);
        }
        paint();
    }

    /** Types into the text box on show and presses its soft key. */
    protected void type(String text, int stringId) throws Exception {
        waitUntil("a text box on show", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() instanceof TextBox);
            }
        });
        ((TextBox) current()).setString(text);
        press(stringId);
    }

    /** As type, then waits until the canvas is on show again (setCurrent is asynchronous). */
    protected void typeAndReturn(String text, int stringId) throws Exception {
        type(text, stringId);
        waitUntil("the canvas back", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() == screen);
            }
        });
    }

    protected ChatTree form() throws Exception {
        return (ChatTree) get(screen, "chatTree");
    }

    /** Moves the focus of the form on show to the row labelled with that string id. */
    protected void focus(int stringId) throws Exception {
        for (int i = 0; i < 40; i++) {
            // On the headless device a row's label is "#" plus its string id; after 40 rows
            // without a match the test fails.
            if (("#" + stringId).equals(form().nameAt(form().focus()))) {
                return;
            }
            key(DOWN);
        }
        fail("no row #" + stringId + " on screen " + SettingsScreen.screenId);
    }

    /** Edits the form's text row labelled with that string id. */
    protected void fill(int stringId, String text) throws Exception {
        focus(stringId);
        // 106 opens the row's text box, and 74 confirms it.
        press(106);
        type(text, 74);
        waitUntil("the form back", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() == screen);
            }
        });
    }

    protected ChatItem menu() {
        return screen.peekMenu();
    }

    /** Moves to the row of the open menu labelled with that string id and fires it. */
    protected void choose(int stringId) throws Exception {
        ChatItem menu = menu();
        assertNotNull("no menu open", menu);
        int row = -1;
        // If several rows share the label, the last one is used.
        for (int i = 0; i < menu.items.size(); i++) {
            if (("#" + stringId).equals(menu.labelAt(i))) {
                row = i;
            }
        }
        assertTrue("no row #" + stringId + " in menu #" + menu.getTitle(), row >= 0);
        // Bounded by the item count, so a selection that never moves cannot loop forever.
        for (int i = 0; menu.selected != row && i < menu.items.size(); i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /**
     * Waits up to ten seconds, repainting meanwhile as the phone would (a repaint asked for from
     * another thread while a paint is under way is lost when that paint clears the flags).
     */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            // The first check runs without a repaint, and none is asked for before startApp has
            // set the screen. 400 rounds of 25 ms make about ten seconds.
            if (screen != null && i > 0) {
                screen.requestRepaint(Integer.MAX_VALUE);
                paint();
            }
            if (condition.call().booleanValue()) {
                // One more paint, so the screen shows the state that met the condition before the
                // test acts on it.
                paint();
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }

    protected void waitForScreen(final int id) throws Exception {
        waitUntil("screen " + id, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(SettingsScreen.screenId == id);
            }
        });
    }

    /**
     * Paints until the soft key labelled with that string id is on show (a reply's repaint may come
     * late, or be lost: a paint under way clears the flags set meanwhile when it ends).
     */
    protected void waitForKey(final int stringId) throws Exception {
        waitUntil("soft key #" + stringId, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                screen.requestRepaint(Integer.MAX_VALUE);
                paint();
                return Boolean.valueOf(SoftKeys.find(current(), stringId) != null);
            }
        });
    }

    /**
     * Waits until the browser tab on show holds the page at that path of the site (with any query),
     * loaded and its images requested; gives the tab.
     */
    protected ContactItem waitForPage(final String path) throws Exception {
        final ContactItem browser = screen.tabs.contactAt(screen.tabs.current);
        waitUntil("the page " + path, new Callable<Boolean>() {
            public Boolean call() {
                String url = SettingsScreen.defaultUrl + path;
                // A page counts only once it is loaded and its downloads are done; the URL may
                // carry a query after "?".
                return Boolean.valueOf(SettingsScreen.screenId == 48 && browser.current.loaded && browser.current.downloadsDone
                        && (browser.current.url.equals(url) || browser.current.url.startsWith(url + "?")));
            }
        });
        return browser;
    }

    /** From the welcome screen, signs in through the sign-in form (15) with an existing account. */
    protected void signIn(String name, String password) throws Exception {
        // From the welcome screen, 74 then 348 reach the sign-in form; 328 and 227 are the name
        // and password rows.
        press(74);
        press(348);
        fill(328, name);
        fill(227, password);
        focus(74);
        press(74);
        waitUntil("signed in", new Callable<Boolean>() {
            public Boolean call() {
                // Both the link's static flag and the roster must show the sign-in.
                return Boolean.valueOf(ServerLink.loggedIn && screen.buddyList.isLoggedIn());
            }
        });
    }

    /** Waits until the roster (screen 10) lists the row of that name, selects it and gives it. */
    protected BuddyInfo selectRow(final String name) throws Exception {
        // A one-element array, so the anonymous Callable can write the index.
        final int[] index = {-1};
        waitUntil("the row " + name, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // as in waitForKey: the roster update's repaint may be lost
                screen.requestRepaint(Integer.MAX_VALUE);
                paint();
                for (int i = 0; i < screen.buddyList.size(); i++) {
                    // If several rows share the nickname, the last one is selected.
                    if (name.equals(screen.buddyList.get(i).nickname)) {
                        index[0] = i;
                    }
                }
                return Boolean.valueOf(index[0] >= 0);
            }
        });
        // Bounded by the list size, so the loop ends even if the selection never reaches the row.
        for (int i = 0; screen.buddyList.selectedIndex() != index[0] && i < screen.buddyList.size(); i++) {
            key(DOWN);
        }
        return screen.buddyList.get(index[0]);
    }

    /** The packet kept as record 1 of a record store (the settings config: store "46"). */
    protected static ChatSession savedRecord(String store) throws Exception {
        // A missing store throws here, before the try, so there is nothing to close.
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return ChatSession.parseAll(records.getRecord(1))[0];
        } finally {
            records.closeRecordStore();
        }
    }

    /** A field of an object, or a static field of a class, whatever its access. */
    protected static Object get(Object target, String name) throws Exception {
        // getDeclaredField sees only the class itself, not its superclasses: an inherited field
        // throws NoSuchFieldException.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }
}
