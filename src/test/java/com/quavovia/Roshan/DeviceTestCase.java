package com.quavovia.Roshan;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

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

/** Boots MicroEmulator's headless device once per test JVM; record stores live in memory and are cleared before each test. */
public abstract class DeviceTestCase {
    private static Common emulator;

    @BeforeClass
    public static synchronized void bootDevice() {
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
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        DeviceEntry device = new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false);
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--quiet"})), device, J2SEDevice.class);
        Launcher.setSuiteName("unit-tests");
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
    }

    @Before
    public void clearRecordStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }
}
