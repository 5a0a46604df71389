package compat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import com.quavovia.Roshan.Main;

/** The display of the MIDlet: shows and tells the current screen. */
public final class DisplayHost {

    private final Display display;

    private DisplayHost(Display display) {
        this.display = display;
    }

    public static DisplayHost create(Main midlet) {
        return new DisplayHost(Display.getDisplay(midlet));
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }
}
