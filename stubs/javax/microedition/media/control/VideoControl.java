/*
 * Stand-in for the JSR-135 interface javax.microedition.media.control.VideoControl, which no
 * MicroEmulator 2.0.4 artifact on Maven Central holds. Only the members the program calls; the
 * emulator never hands out a video player, so nothing implements it at run time.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Has no USE_DIRECT_VIDEO constant, unlike JSR-135.
 */
public interface VideoControl extends Control {
    Object initDisplayMode(int mode, Object arg);

    void setDisplaySize(int width, int height) throws MediaException;

    byte[] getSnapshot(String imageType) throws MediaException;
}
