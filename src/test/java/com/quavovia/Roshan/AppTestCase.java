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

import org.junit.After;

import server.StandInServer;
import tyg.app.ChatItem;
import tyg.app.ChatTree;

/**
 * Starts the real MIDlet on the headless device and drives it as a user does: soft keys (found by
 * their label, the string id's placeholder), phone keys and text boxes. The device does not paint
 * by itself, so each step paints the canvas into an image, as the phone would on repaint.
 */
public abstract class AppTestCase extends DeviceTestCase {
    protected static final int UP = -1;
    protected static final int DOWN = -2;
    protected static final int LEFT = -3;
    protected static final int RIGHT = -4;
    protected static final int FIRE = -5;

    protected Main midlet;
    protected SettingsScreen screen;
    protected StandInServer server;

    /** Starts the app and waits until its worker has built the screens. */
    protected void startApp() throws Exception {
        midlet = new Main();
        midlet.startApp();
        screen = (SettingsScreen) get(midlet, "screen");
        waitUntil("the first run", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!((Boolean) get(screen, "firstRun")).booleanValue());
            }
        });
        paint();
    }

    /** Starts the stand-in server on a free port and points the app's socket connection at it. */
    protected void startServer() throws Exception {
        server = new StandInServer(0).start();
        ServerLink.proxyHost = "127.0.0.1";
        ServerLink.proxyPort = String.valueOf(server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    protected Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Paints the canvas until it asks for nothing more. */
    protected void paint() throws Exception {
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        Graphics graphics = image.getGraphics();
        for (int i = 0; i < 5 && ((Integer) get(SettingsScreen.class, "repaintFlags")).intValue() != 0; i++) {
            screen.paint(graphics);
        }
    }

    /** Presses the soft key labelled with that string id on the current screen or text box. */
    protected void press(int stringId) throws Exception {
        Displayable shown = current();
        Command command = SoftKeys.find(shown, stringId);
        assertNotNull("no soft key #" + stringId + " on " + shown, command);
        screen.commandAction(command, shown);
        paint();
    }

    protected void key(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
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

    protected ChatTree form() throws Exception {
        return (ChatTree) get(screen, "chatTree");
    }

    /** Moves the focus of the form on show to the row labelled with that string id. */
    protected void focus(int stringId) throws Exception {
        for (int i = 0; i < 40; i++) {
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
        press(106);
        type(text, 74);
    }

    protected ChatItem menu() {
        return screen.peekHistory();
    }

    /** Moves to the row of the open menu labelled with that string id and fires it. */
    protected void choose(int stringId) throws Exception {
        ChatItem menu = menu();
        assertNotNull("no menu open", menu);
        int row = -1;
        for (int i = 0; i < menu.items.size(); i++) {
            if (("#" + stringId).equals(menu.labelAt(i))) {
                row = i;
            }
        }
        assertTrue("no row #" + stringId + " in menu #" + menu.getTitle(), row >= 0);
        for (int i = 0; menu.selected != row && i < menu.items.size(); i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call().booleanValue()) {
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

    /** A field of an object, or a static field of a class, whatever its access. */
    protected static Object get(Object target, String name) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }
}
