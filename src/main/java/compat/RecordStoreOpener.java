package compat;

import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.quavovia.Roshan.SettingsScreen;

/** Static wrapper over record stores, resources and the console; the two trailing int arguments of each call are unused. */
public final class RecordStoreOpener {

    public static final PrintStream out = System.out;

    private RecordStoreOpener() {
    }

    /** Opens a store; a missing store throws RecordStoreNotFoundException unless create is set. */
    public static RecordStore open(String name, boolean create, int unused, int unused2) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteStore(String name, int unused, int unused2) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /** The names of this suite's stores, or null when it has none. */
    public static String[] list(int unused, int unused2) {
        return RecordStore.listRecordStores();
    }

    /** A resource of the program's own; the caller's class only names the program, so the lookup runs from this one. */
    public static InputStream openResource(Class owner, String name, int unused, int unused2) {
        return RecordStoreOpener.class.getResourceAsStream(name);
    }

    /** Gets the first look at each command of the screen; no command is claimed at this level. */
    public static boolean handleCommand(SettingsScreen screen, Command command, Displayable displayable) {
        return false;
    }
}
