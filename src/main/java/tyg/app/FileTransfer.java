package tyg.app;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.SettingsScreen;

/**
 * The file picker of screen 47: browses the phone's memory through JSR-75 and reads the chosen
 * file into data. Listing and reading run on threads of their own, so a permission prompt or a
 * slow card never holds up the key handler that asked for them.
 * State 0 shows the folder; capture moves to 1 while the file is read and to 2 once data holds
 * it. fileName is set (to the file's name) only when the read succeeded: SettingsScreen offers
 * sending on that. After a failed read status holds the reason.
 */
public final class FileTransfer {

    /** 0 lists folders and pictures only; any other mode lists every file. */
    public int mode;
    public int state;
    public byte[] data;
    /** The text shown while a folder is listed or a file is read, or why that failed. */
    public String status;
    /** The chosen file's name once it has been read; null while reading and after a failure. */
    public String fileName;

    private final SettingsScreen screen;
    /** The folder shown, as "root/dir/", or null for the list of roots. */
    private String folder;
    /** The names in the folder (folders end in "/"); null while it is listed. */
    private Vector entries;
    /**
     * Index into entries of the highlighted row.
     */
    private int selected;
    /**
     * Index of the first row drawn; draw moves it to keep selected in view.
     */
    private int top;

    public FileTransfer(SettingsScreen screen) {
        this.screen = screen;
        status = GraphicsHelper.getStoredString(238);
    }

    /** Lists the roots of the file system. */
    public void start() {
        list(null);
    }

    public synchronized void moveUp() {
        if (selected > 0) {
            selected--;
        }
    }

    public synchronized void moveDown() {
        if (entries != null && selected < entries.size() - 1) {
            selected++;
        }
    }

    /** Opens the selected folder; false when the selection is no folder. */
    public synchronized boolean next() {
        if (state != 0 || entries == null || entries.isEmpty() || !((String) entries.elementAt(selected)).endsWith("/")) {
            return false;
        }
        // Roots already end in "/", so choosing "E:/" and then "Images/" gives the folder
        // "E:/Images/".
        list(folder == null ? (String) entries.elementAt(selected) : folder.concat((String) entries.elementAt(selected)));
        return true;
    }

    /** Goes up one folder; false at the list of roots. */
    public synchronized boolean previous() {
        if (state != 0 || entries == null || folder == null) {
            return false;
        }
        // Searches from before the trailing '/'. "E:/Images/" finds index 2 and goes to "E:/".
        // "E:/" finds none and goes back to the roots.
        int end = folder.lastIndexOf('/', folder.length() - 2);
        list(end < 0 ? null : folder.substring(0, end + 1));
        return true;
    }

    /** Reads the selected file into data; a selected folder is opened instead. */
    public synchronized void capture() {
        // next opens a selected folder and returns true, so only a file goes on to be read.
        if (entries == null || entries.isEmpty() || next()) {
            return;
        }
        final String name = (String) entries.elementAt(selected);
        final String url = "file:///".concat(folder).concat(name);
        state = 1;
        // Cleared so no send is offered for the file read before.
        fileName = null;
        status = GraphicsHelper.getStoredString(238);
        new Thread() {
            public void run() {
                read(url, name);
            }
        }.start();
    }

    public synchronized void draw(Graphics g) {
        int w = SettingsScreen.canvasWidth;
        int h = SettingsScreen.canvasHeight;
        int line = SettingsScreen.fontHeight;
        GraphicsHelper.drawButtonBackground(g, 0, 0, 2, w, h, false, false);
        g.setColor(0);
        g.setFont(SettingsScreen.boldFont);
        g.drawString(GraphicsHelper.truncateWithEllipsis("/".concat(folder == null ? "" : folder), w - 8, g), 4, 4, Graphics.TOP | Graphics.LEFT);
        g.setFont(SettingsScreen.smallFont);
        int y = 6 + line;
        // While a folder is listed or a file is read, or when a folder is empty, only text is
        // shown. A successful listing leaves status null, so an empty folder shows nothing.
        if (state != 0 || entries == null || entries.isEmpty()) {
            String text = state == 2 ? fileName : status;
            if (text != null) {
                Vector wrapped = GraphicsHelper.wrapText(text, SettingsScreen.smallFont, w - 8, " /", 0);
                for (int i = 0; i < wrapped.size(); i++) {
                    g.drawString((String) wrapped.elementAt(i), 4, y + i * line, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        // For example, h = 220, line = 16 and y = 22 give (220 - 22 - 2) / 16 = 12 rows.
        int rows = (h - y - 2) / line;
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        for (int i = top; i < entries.size() && i < top + rows; i++) {
            int rowY = y + (i - top) * line;
            if (i == selected) {
                g.setColor(GraphicsHelper.getStoredInt(43));
                g.fillRect(2, rowY, w - 4, line);
                g.setColor(0);
            }
            // The width leaves room for the scroll arrows at w - 14.
            g.drawString(GraphicsHelper.truncateWithEllipsis((String) entries.elementAt(i), w - 22, g), 4, rowY, Graphics.TOP | Graphics.LEFT);
        }
        if (top > 0) {
            GraphicsHelper.drawUpArrow(g, w - 14, y);
        }
        if (top + rows < entries.size()) {
            GraphicsHelper.drawDownArrow(g, w - 14, h - 14);
        }
    }

    /** Shows the given folder (null: the roots) once a thread of its own has listed it. */
    private void list(final String dir) {
        // Reset before the thread starts, so draw shows status rather than the old folder's rows.
        // next and previous call this with the lock held.
        folder = dir;
        entries = null;
        selected = 0;
        top = 0;
        status = GraphicsHelper.getStoredString(238);
        new Thread() {
            public void run() {
                Vector found = new Vector();
                String error = null;
                FileConnection fc = null;
                try {
                    Enumeration names;
                    if (dir == null) {
                        names = FileSystemRegistry.listRoots();
                    } else {
                        fc = (FileConnection) Connector.open("file:///".concat(dir), Connector.READ);
                        names = fc.list();
                    }
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        if (mode != 0 || name.endsWith("/") || isPicture(name)) {
                            found.addElement(name);
                        }
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                close(fc);
                synchronized (FileTransfer.this) {
                    // A later listing replaces this one.
                    if (dir == folder || (dir != null && dir.equals(folder))) {
                        entries = found;
                        // A failed listing still keeps the names found before the error.
                        status = error;
                    }
                }
                repaint();
            }
        }.start();
    }

    private void read(String url, String name) {
        FileConnection fc = null;
        byte[] bytes = null;
        String error = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            // The buffer takes the size the file system reports, and readFully throws if the file
            // gives fewer bytes.
            bytes = new byte[(int) fc.fileSize()];
            DataInputStream in = fc.openDataInputStream();
            in.readFully(bytes);
            in.close();
        } catch (Exception e) {
            error = e.toString();
        }
        close(fc);
        synchronized (this) {
            // SettingsScreen may have gone back to the folder meanwhile.
            if (state == 1) {
                if (error == null) {
                    data = bytes;
                    fileName = name;
                    state = 2;
                } else {
                    status = error;
                }
            }
        }
        repaint();
    }

    private static boolean isPicture(String name) {
        // The check ignores case, so "PHOTO.JPG" counts as a picture.
        String lower = name.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif");
    }

    private static void close(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception e) {
                // nothing more to release
            }
        }
    }

    private void repaint() {
        // The repaint is requested only while screen 47 is shown.
        if (SettingsScreen.screenId == 47) {
            screen.requestRepaint(Integer.MAX_VALUE);
        }
    }
}
