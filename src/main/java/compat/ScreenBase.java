package compat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/** The base of the program's canvas. */
public abstract class ScreenBase extends Canvas {

    /** MIDP 2.0 makes removing a null command do nothing; the emulator's Displayable throws instead. */
    public void removeCommand(Command command) {
        // Skipping null gives the MIDP 2.0 behaviour on the emulator as well.
        if (command != null) {
            super.removeCommand(command);
        }
    }
}
