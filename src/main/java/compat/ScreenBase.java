package compat;

import javax.microedition.lcdui.Canvas;

/** The base of the program's canvas. */
public abstract class ScreenBase extends Canvas {
}
