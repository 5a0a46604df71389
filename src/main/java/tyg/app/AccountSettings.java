package tyg.app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.SettingsScreen;

/**
 * The alerts/account tab (tab type 2, screen 50). ServerLink hands in what the server sends with
 * update; the tab lists the alerts, newest first, each wrapped to the tab's width, the unread ones
 * in bold. Setting 18 (alerts on) decides whether the alerts are listed at all.
 */
public final class AccountSettings {

    /** The alert texts of the signed-in account, newest first. */
    private static final Vector alerts = new Vector();

    public int width;
    public int height;
    /** The selected alert; negative when there is none. */
    public int selectedIndex = -1;
    /** The account credit; negative until the server sends it, which keeps the inbox row out of the options menu. */
    public int balance = -1;
    /** Set when unread alerts arrive; SettingsScreen clears it when the tab is closed. */
    public boolean hasUnread;

    private final SettingsScreen screen;
    private int unread;
    private String inbox;
    private boolean shown;
    /** The wrapped lines of the listed alerts; alert i has the lines firstLine[i] to firstLine[i + 1] - 1. */
    private Vector lines = new Vector();
    /**
     * Starts as {0}, meaning no alerts. firstLine.length - 1 is always the alert count, so
     * firstLine.length - 2 is the last alert's index.
     */
    private int[] firstLine = new int[1];
    /** The first line on screen. */
    private int top;

    public AccountSettings(SettingsScreen screen) {
        this.screen = screen;
        width = SettingsScreen.canvasWidth - 4;
        height = SettingsScreen.canvasHeight - SettingsScreen.listTop - 4;
    }

    /** Lays the tab out with the stored alerts setting. */
    public void start() {
        refresh(screen.alertsEnabled);
    }

    /**
     * ServerLink hands in the alerts/account data it received: the alert texts (Strings, newest
     * first), how many of the first ones are unread, the account credit (negative when unknown) and
     * the inbox link the options menu opens (an app link or a portal URL; needed when the credit is
     * not negative).
     */
    public synchronized void update(Vector list, int unreadCount, int credit, String inboxUrl) {
        // alerts is static and shared with clearCache and every instance. It takes list's
        // elements, so later changes to list's own contents do not show here.
        synchronized (alerts) {
            alerts.removeAllElements();
            for (int i = 0; i < list.size(); i++) {
                alerts.addElement(list.elementAt(i));
            }
        }
        unread = unreadCount;
        balance = credit;
        inbox = inboxUrl;
        // A count of zero leaves an earlier flag set. Here only markRead and clear reset it.
        if (unreadCount > 0) {
            hasUnread = true;
        }
        refresh(shown);
        // Repaints only while the alerts screen is on show.
        if (SettingsScreen.screenId == 50) {
            screen.requestRepaint(2);
        }
    }

    /** Drops the alerts kept for the session. */
    public static void clearCache() {
        synchronized (alerts) {
            alerts.removeAllElements();
        }
    }

    /** Empties the tab: no alerts, none unread. */
    public synchronized void clear() {
        clearCache();
        unread = 0;
        hasUnread = false;
        refresh(shown);
    }

    /** Clears the tab and forgets the account data. */
    public synchronized void reset() {
        clear();
        balance = -1;
        inbox = null;
    }

    /** The contact groups the forms of screens 1, 52 and 57 offer (what paint passes for them). */
    public Vector groups() {
        return screen.buddyList.groups();
    }

    /** Wraps the alerts to the current width again; with alertsOn false none is listed. */
    public synchronized void refresh(boolean alertsOn) {
        shown = alertsOn;
        Object[] texts = new Object[0];
        // Only the copy is taken under the lock, and the wrapping happens outside it. With alerts
        // off the copy stays empty, so no lines are made.
        synchronized (alerts) {
            if (alertsOn) {
                texts = new Object[alerts.size()];
                alerts.copyInto(texts);
            }
        }
        lines = new Vector();
        firstLine = new int[texts.length + 1];
        for (int i = 0; i < texts.length; i++) {
            firstLine[i] = lines.size();
            // Unread alerts come first, so an index below unread means bold. Wrapping at width -
            // 16 leaves room for the scroll arrows drawn at width - 10.
            Vector wrapped = GraphicsHelper.wrapText((String) texts[i], fontOf(i), width - 16, " ", 0);
            for (int j = 0; j < wrapped.size(); j++) {
                lines.addElement(wrapped.elementAt(j));
            }
        }
        firstLine[texts.length] = lines.size();
        // Keeps the selection in range. With 5 alerts, 7 becomes 4 and -1 becomes 0. With none it
        // is -1.
        select(texts.length == 0 ? -1 : Math.max(0, Math.min(selectedIndex, texts.length - 1)));
    }

    public void setAlerts(boolean alertsOn) {
        refresh(alertsOn);
    }

    /** Every alert counts as read from now on. */
    public synchronized void markRead() {
        unread = 0;
        hasUnread = false;
        refresh(shown);
    }

    public String inboxUrl() {
        return inbox;
    }

    public synchronized boolean moveUp() {
        if (selectedIndex <= 0) {
            return false;
        }
        select(selectedIndex - 1);
        return true;
    }

    public synchronized boolean moveDown() {
        // With no alerts firstLine.length is 1 and selectedIndex is -1, so nothing moves.
        if (selectedIndex < 0 || selectedIndex >= firstLine.length - 2) {
            return false;
        }
        select(selectedIndex + 1);
        return true;
    }

    public synchronized void pageDown() {
        // Moves a page of lines on from the selected alert's first line. alertAt turns a line past
        // the end into the last alert.
        go(alertAt(firstLine[Math.max(selectedIndex, 0)] + rows()));
    }

    public synchronized void pageUp() {
        // A negative line falls to alert 0.
        go(alertAt(firstLine[Math.max(selectedIndex, 0)] - rows()));
    }

    public synchronized void jumpToStart() {
        go(0);
    }

    public synchronized void jumpToEnd() {
        // With no alerts this is -1, which go ignores.
        go(firstLine.length - 2);
    }

    public synchronized void draw(Graphics g) {
        int y = SettingsScreen.listTop + 2;
        int line = SettingsScreen.fontHeight;
        GraphicsHelper.drawButtonBackground(g, 0, SettingsScreen.listTop, 2, width + 4, height + 4, false, false);
        int alert = 0;
        for (int n = top; n < lines.size() && n < top + rows(); n++) {
            // A while rather than an if, so alerts whose bounds are equal are stepped over.
            while (firstLine[alert + 1] <= n) {
                alert++;
            }
            int rowY = y + (n - top) * line;
            if (alert == selectedIndex) {
                g.setColor(GraphicsHelper.getStoredInt(43));
                g.fillRect(2, rowY, width, line);
            }
            g.setColor(0);
            g.setFont(fontOf(alert));
            g.drawString((String) lines.elementAt(n), 4, rowY, Graphics.TOP | Graphics.LEFT);
        }
        if (top > 0) {
            GraphicsHelper.drawUpArrow(g, width - 10, y);
        }
        if (top + rows() < lines.size()) {
            GraphicsHelper.drawDownArrow(g, width - 10, y + height - 12);
        }
    }

    private Font fontOf(int alert) {
        return alert < unread ? SettingsScreen.boldFont : SettingsScreen.smallFont;
    }

    /**
     * Whole lines only. A height of 100 with a font height of 12 gives 8 rows.
     */
    private int rows() {
        return height / SettingsScreen.fontHeight;
    }

    /** The alert that holds the given line (the first or last alert when the line lies outside). */
    private int alertAt(int n) {
        int alert = 0;
        while (alert < firstLine.length - 2 && firstLine[alert + 1] <= n) {
            alert++;
        }
        return alert;
    }

    /** Selects alert i, when there are alerts, and repaints the tab. */
    private void go(int i) {
        if (firstLine.length > 1) {
            select(i);
            screen.requestRepaint(2);
        }
    }

    /** Selects alert i (or none, when negative) and scrolls it into view. */
    private void select(int i) {
        selectedIndex = i;
        int rows = rows();
        if (i >= 0) {
            // An alert above the view scrolls up to its first line.
            if (firstLine[i] < top) {
                top = firstLine[i];
            } else if (firstLine[i + 1] > top + rows) {
                top = Math.min(firstLine[i], firstLine[i + 1] - rows);
            }
        }
        // top never goes past the end or below 0. With fewer lines than rows, lines.size() - rows
        // is negative and top is 0.
        top = Math.max(0, Math.min(top, lines.size() - rows));
    }
}
