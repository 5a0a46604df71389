package javax.microedition.lcdui;

import java.util.Vector;

/** Test access to the commands a screen shows (the emulator keeps them package-private). */
public final class SoftKeys {

    private SoftKeys() {
    }

    /** The command of the displayable whose label is the placeholder of string id, or null. */
    public static Command find(Displayable displayable, int stringId) {
        Vector commands = displayable.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals("#" + stringId)) {
                return command;
            }
        }
        return null;
    }

    public static int count(Displayable displayable) {
        return displayable.getCommands().size();
    }
}
