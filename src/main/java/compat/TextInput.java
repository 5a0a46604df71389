package compat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

/**
 * The program's text boxes: MIDP 2.0 empties a TextBox given null text and ignores the removal of
 * a null command, where the emulator's throws.
 */
public final class TextInput extends TextBox {

    public TextInput(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
    }

    public void setString(String text) {
        // Null becomes the empty string, which empties the box as MIDP 2.0 does.
        super.setString(text == null ? "" : text);
    }

    public void removeCommand(Command command) {
        // A null command is dropped here instead of reaching the emulator's throwing
        // removeCommand.
        if (command != null) {
            super.removeCommand(command);
        }
    }
}
