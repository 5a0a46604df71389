package javax.microedition.lcdui;

import java.util.Vector;

import org.microemu.device.impl.ui.CommandManager;

/** Test access to the commands a screen shows (the emulator keeps them package-private). */
public final class SoftKeys {

    private SoftKeys() {
    }

    /** The command of the displayable whose label is the placeholder of string id, or null. */
    public static Command find(Displayable displayable, int stringId) {
        Vector commands = displayable.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // Matches the label "#" followed by the id; the first such command wins.
            if (command.getLabel().equals("#" + stringId)) {
                return command;
            }
        }
        return null;
    }

    public static int count(Displayable displayable) {
        return displayable.getCommands().size();
    }

    /**
     * Chooses a command as the emulator's "Menu" soft key does, for a screen with more than two:
     * the menu is a list screen of the emulator's own, shown over the screen, and the chosen
     * command runs while that list is still the current one.
     */
    public static void chooseInMenu(Display display, int stringId) throws Exception {
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        // Waits up to 200 × 25 ms = 5 s for the menu list to become current; otherwise the cast or
        // size call below fails.
        for (int i = 0; i < 200 && !(display.getCurrent() instanceof List); i++) {
            Thread.sleep(25);
        }
        List menu = (List) display.getCurrent();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals("#" + stringId)) {
                // No break: with two matching labels, the last one ends up selected.
                menu.setSelectedIndex(i, true);
            }
        }
        // Runs the chosen command on this thread, not through the emulator's event loop.
        menu.getCommandListener().commandAction(List.SELECT_COMMAND, menu);
    }
}
