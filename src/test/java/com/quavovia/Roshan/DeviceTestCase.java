package com.quavovia.Roshan;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.ui.J2SECanvasUI;
import org.microemu.device.j2se.ui.J2SETextBoxUI;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Boots MicroEmulator's headless device once per test JVM; record stores live in memory and are
 * cleared before each test. The phone memory (JSR-75 FileConnection) is the folder fileRoot: each
 * folder in it is a root (file:///root/...).
 */
public abstract class DeviceTestCase {
    /**
     * Static, so every test class in the JVM shares one emulator; null until the first boot.
     */
    private static Common emulator;
    protected static File fileRoot;
    /** The URLs the app asked the platform to open (MIDlet.platformRequest), oldest first. */
    protected static final java.util.List platformRequests = new java.util.Vector();

    @BeforeClass
    public static synchronized void bootDevice() throws Exception {
        if (emulator != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return DeviceTestCase.class.getResourceAsStream(name); }
            // Only the URL is recorded. In MIDP, false means the MIDlet need not exit before the
            // request is served.
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        emulator = new Common(context);
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        // "--rms memory" keeps record stores in memory, so nothing survives the JVM.
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--quiet"})), device, HeadlessDevice.class);
        Launcher.setSuiteName("unit-tests");
        // The store manager is set up here so that deleteStores in clearRecordStores has a context
        // to work in.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        // FileSystemRegistry fixes its root when first used, so this comes before any app code runs.
        fileRoot = Files.createTempDirectory("phone-memory").toFile();
        // The root c, for the tests' files; each test removes its own.
        new File(fileRoot, "c").mkdir();
        // The folder goes with the JVM (a hook: surefire ends its fork before deleteOnExit would run).
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                delete(fileRoot);
            }
        });
        Map fileSystem = new HashMap();
        fileSystem.put("fsRoot", fileRoot.getPath() + "/");
        // fsRoot ends with "/" so the roots resolve inside fileRoot.
        emulator.registerImplementation("org.microemu.cldc.file.FileSystem", fileSystem, true);
    }

    /**
     * The J2SE device without screen repaints, and with the soft-key menu changed by one thread at
     * a time. The tests paint the canvas themselves; the emulator's event queue races on repaints
     * (EventDispatcher.put merges into a paint event its thread has just dropped) and its one
     * shared soft-key menu (CommandManager) on commands changed from two threads at once.
     */
    public static class HeadlessDevice extends J2SEDevice {
        /**
         * Static: one lock for every canvas and text box, since all of them share the emulator's
         * one soft-key menu.
         */
        private static final Object COMMANDS = new Object();
        private final UIFactory ui = new UIFactory() {
            // Everything but the dispatcher, canvases and text boxes is left to the J2SE device's
            // own factory.
            private final UIFactory device = HeadlessDevice.super.getUIFactory();

            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher dispatcher = new EventDispatcher() {
                    public void put(Event event) {
                        // Paint events are dropped; the tests call paint themselves, which avoids
                        // the queue's merge race.
                        if (!(event instanceof PaintEvent)) {
                            super.put(event);
                        }
                    }
                };
                Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                // A daemon thread, so the dispatcher never keeps the test JVM alive.
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }

            public AlertUI createAlertUI(Alert alert) { return device.createAlertUI(alert); }
            public CanvasUI createCanvasUI(Canvas canvas) {
                return new J2SECanvasUI(canvas) {
                    // Adds, removes and showNotify all touch the shared menu, so each takes the
                    // same lock as the text boxes below.
                    public void addCommandUI(CommandUI command) { synchronized (COMMANDS) { super.addCommandUI(command); } }
                    public void removeCommandUI(CommandUI command) { synchronized (COMMANDS) { super.removeCommandUI(command); } }
                    public void showNotify() { synchronized (COMMANDS) { super.showNotify(); } }
                };
            }
            public CommandUI createCommandUI(Command command) { return device.createCommandUI(command); }
            public FormUI createFormUI(Form form) { return device.createFormUI(form); }
            public ListUI createListUI(List list) { return device.createListUI(list); }
            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return new J2SETextBoxUI(textBox) {
                    public void addCommandUI(CommandUI command) { synchronized (COMMANDS) { super.addCommandUI(command); } }
                    public void removeCommandUI(CommandUI command) { synchronized (COMMANDS) { super.removeCommandUI(command); } }
                    public void showNotify() { synchronized (COMMANDS) { super.showNotify(); } }
                };
            }
        };

        public UIFactory getUIFactory() {
            return ui;
        }
    }

    @Before
    public void clearRecordStores() {
        // Each test starts with no record stores, whatever the previous test saved.
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. listFiles is null for
     * a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] inner = file.listFiles();
        for (int i = 0; inner != null && i < inner.length; i++) {
            delete(inner[i]);
        }
        file.delete();
    }
}
