package compat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.quavovia.Roshan.Main;

/** The display of the MIDlet: shows and tells the current screen. */
public final class DisplayHost {

    /**
     * Never stays on a screen. It is added and removed at once, only so that the change of
     * commands makes the emulator repaint.
     */
    private static final Command REPAINT = new Command("", Command.SCREEN, 1);
    private final Display display;
    private Displayable current;

    private DisplayHost(Display display) {
        this.display = display;
    }

    public static DisplayHost create(Main midlet) {
        return new DisplayHost(Display.getDisplay(midlet));
    }

    /**
     * Showing the screen already on show, or about to be, changes nothing in MIDP 2.0 but draws what
     * changed. The emulator shows it anew and then hides it, which takes a text box's input method
     * away, so that it takes no more typing; nor does it draw a text box's new title or text.
     */
    public void setCurrent(Displayable displayable) {
        if (current != displayable) {
            display.setCurrent(displayable);
        } else {
            // In the emulator only a change of its commands repaints a screen on show.
            displayable.addCommand(REPAINT);
            displayable.removeCommand(REPAINT);
        }
        // Recorded even when unchanged, so getCurrent keeps naming this screen while the
        // emulator's own soft-key menu is up.
        current = displayable;
    }

    /**
     * The screen the program last showed. The emulator shows a screen's third and further soft keys
     * in a menu screen of its own, and runs the chosen command while that menu is still current.
     */
    public Displayable getCurrent() {
        // Before the first setCurrent no screen is recorded, so the display is asked.
        return current != null ? current : display.getCurrent();
    }
}
