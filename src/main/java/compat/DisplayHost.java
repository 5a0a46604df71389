package compat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.quavovia.Roshan.Main;

/** The display of the MIDlet: shows and tells the current screen. */
public final class DisplayHost {

    private final Display display;
    private Displayable current;

    private DisplayHost(Display display) {
        this.display = display;
    }

    public static DisplayHost create(Main midlet) {
        return new DisplayHost(Display.getDisplay(midlet));
    }

    public void setCurrent(Displayable displayable) {
        current = displayable;
        display.setCurrent(displayable);
    }

    /**
     * The screen the program last showed. The emulator shows a screen's third and further soft keys
     * in a menu screen of its own, and runs the chosen command while that menu is still current.
     */
    public Displayable getCurrent() {
        return current != null ? current : display.getCurrent();
    }
}
