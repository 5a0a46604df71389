package tyg.app;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.SettingsScreen;

/**
 * The camera view of screen 45. The constructor opens the camera and puts its viewfinder on the
 * screen's cameraForm; it throws when the device gives no camera player, and SettingsScreen then
 * shows s318. Started in mode 1 it takes a JPEG snapshot, at the size setting 8 chose, on a thread
 * of its own: state 1 while it works (or after it failed), 2 once data holds the picture.
 */
public final class Display {

    /** The snapshot size for each value of setting 8, as in the camera probe; 0 is the camera's own. */
    private static final String[] SIZES = {"", "&width=120&height=160", "&width=240&height=320",
            "&width=288&height=352", "&width=480&height=640", "&width=160&height=120",
            "&width=320&height=240", "&width=352&height=288", "&width=640&height=480"};

    /** 0 shows the viewfinder only; 1 makes start take the snapshot. */
    public int mode;
    /**
     * 0 until start runs in mode 1, then 1 while the snapshot is taken or after it failed, and 2
     * once data and the picture are set.
     */
    public int state;
    public byte[] data;

    private final SettingsScreen screen;
    private Player player;
    private VideoControl video;
    private Image picture;
    private boolean failed;

    public Display(SettingsScreen screen) throws IOException, MediaException {
        this.screen = screen;
        // Some devices reject the image locator, so the video locator is the fallback, as in the probe.
        try {
            player = Manager.createPlayer("capture://image");
        } catch (Exception e) {
            player = Manager.createPlayer("capture://video");
        }
        if (player == null) {
            throw new MediaException();
        }
        try {
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            // Mode 0 is USE_GUI_PRIMITIVE, and with a null argument it returns an lcdui Item that
            // the form can hold.
            screen.cameraForm.append((Item) video.initDisplayMode(0, null));
            player.start();
        } catch (Exception e) {
            // Releases the half-opened camera before the failure reaches SettingsScreen, so a
            // device that cannot realize or show it is not left holding the player.
            stop();
            throw e;
        }
    }

    /**
     * Does nothing outside mode 1. Clearing failed lets a retry show 238 again instead of 318. The
     * snapshot runs on its own thread so the caller never waits for the camera.
     */
    public void start() {
        if (mode != 1) {
            return;
        }
        state = 1;
        failed = false;
        new Thread() {
            public void run() {
                snapshot();
            }
        }.start();
    }

    /** Releases the camera. */
    public synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void draw(Graphics g) {
        int w = SettingsScreen.canvasWidth;
        int h = SettingsScreen.canvasHeight;
        GraphicsHelper.drawButtonBackground(g, 0, 0, 2, w, h, false, false);
        if (state == 2) {
            g.drawImage(picture, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        g.setColor(0);
        g.setFont(SettingsScreen.smallFont);
        g.drawString(GraphicsHelper.truncateWithEllipsis(GraphicsHelper.getStoredString(failed ? 318 : 238), w - 8, g), w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    private void snapshot() {
        try {
            // For example, setting 8 at 2 asks for "encoding=jpeg&width=240&height=320". A setting
            // outside 0..8 throws here, and the catch marks it failed.
            byte[] jpeg = video.getSnapshot("encoding=jpeg".concat(SIZES[SettingsScreen.getFlag(8)]));
            picture = Image.createImage(jpeg, 0, jpeg.length);
            // data is set only after the JPEG decodes, and picture before state becomes 2, so draw
            // never reaches drawImage without a picture.
            data = jpeg;
            state = 2;
        } catch (Exception e) {
            failed = true;
        }
        // The picture is taken, so the camera is not needed any more.
        stop();
        // The repaint is requested only while screen 45 is shown.
        if (SettingsScreen.screenId == 45) {
            screen.requestRepaint(Integer.MAX_VALUE);
        }
    }
}
