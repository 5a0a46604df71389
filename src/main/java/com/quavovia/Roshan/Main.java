package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: its start builds the main canvas, which makes itself current. */
public final class Main extends MIDlet {

    public Display display;
    private SettingsScreen screen;

    protected void startApp() {
        // A start after a pause keeps the existing canvas and display rather than building them
        // again.
        if (screen == null) {
            display = Display.getDisplay(this);
            screen = new SettingsScreen(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        // Runs the cleanup before telling the platform the MIDlet ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
