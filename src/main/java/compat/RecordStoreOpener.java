package compat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import com.quavovia.Roshan.SettingsScreen;

/** Gets the first look at each command of the program's screens. */
public final class RecordStoreOpener {

    /**
     * Private: the class has only static methods and is never instantiated.
     */
    private RecordStoreOpener() {
    }

    /** No command is claimed at this level. */
    public static boolean handleCommand(SettingsScreen screen, Command command, Displayable displayable) {
        // Always false, whatever the screen or command.
        return false;
    }
}
