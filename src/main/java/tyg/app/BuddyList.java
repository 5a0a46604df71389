package tyg.app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.SettingsScreen;

/**
 * The roster on the contacts tab (screen 10). The records live in static lists that updateBuddy
 * fills from GraphicsHelper's worker thread; the instance is the view of them: the visible rows,
 * the selection and the scroll position. Rows: the own-user row (type 8), the portal rows (6, 7),
 * then each group (0) followed by its contacts (1) while it is expanded, then the contacts of no
 * known group. Offline contacts are hidden unless showOffline is set.
 */
public final class BuddyList {
    /** The repaint bit paint keeps for roster updates; it makes paint call drawList(g, true). */
    private static final int UPDATE_FLAG = 0x40;

    /**
     * Guards the three record lists and pending, which updateBuddy changes from the worker thread
     * while paint reads them.
     */
    private static final Object lock = new Object();
    private static final Vector groupRows = new Vector();
    private static final Vector contactRows = new Vector();
    private static final Vector specialRows = new Vector();
    /**
     * Changes not yet shown. drawList rebuilds the visible rows while this is above zero.
     */
    private static int pending;
    /**
     * Static, so updateBuddy can reach the view without an instance. It stays null until start,
     * and updates that arrive before then only queue.
     */
    private static SettingsScreen canvas;

    public int width;
    public int height;
    public boolean showOffline;

    private final SettingsScreen screen;
    /**
     * Replaced whole by refresh, never edited in place, so a reader holding the old Vector sees a
     * consistent list.
     */
    private Vector rows = new Vector();
    private int selected;
    private int top;

    public BuddyList(SettingsScreen screen) {
        this.screen = screen;
        // The 4 pixels are the panel frame: drawList draws the background at width + 4 by height +
        // 4.
        width = SettingsScreen.canvasWidth - 4;
        height = SettingsScreen.footerTop - 4;
    }

    /** Attaches this view to the queue consumer, so roster updates repaint it. */
    public void start() {
        canvas = screen;
        refresh();
    }

    /**
     * Puts one record into the roster: a group (type 0) by its groupId, a contact (type 1) by its
     * contactId, any other row by its type and contactId. A record of type 99 removes the contact
     * with its contactId, or, when contactId is -1, the group with its groupId. Called once per
     * queued record from GraphicsHelper's worker thread.
     */
    public static void updateBuddy(BuddyInfo buddy) {
        synchronized (lock) {
            if (buddy.type == 99) {
                remove(buddy);
            } else if (buddy.type == 0) {
                // Contacts can arrive before their group, so a new group first counts the contacts
                // already held with its groupId.
                int index = indexOf(groupRows, buddy);
                if (index < 0) {
                    for (int i = 0; i < contactRows.size(); i++) {
                        if (((BuddyInfo) contactRows.elementAt(i)).groupId == buddy.groupId) {
                            buddy.adjustCount(0, 0);
                        }
                    }
                    groupRows.addElement(buddy);
                } else {
                    // The server's copy replaces the old one; the counter and view state stay.
                    BuddyInfo old = (BuddyInfo) groupRows.elementAt(index);
                    buddy.memberCount = old.memberCount;
                    buddy.expanded = old.expanded;
                    buddy.enabled = old.enabled;
                    groupRows.setElementAt(buddy, index);
                }
            } else {
                Vector list = buddy.type == 1 ? contactRows : specialRows;
                int index = indexOf(list, buddy);
                if (index < 0) {
                    list.addElement(buddy);
                } else {
                    // A replaced contact is counted out of its old group and then, below, into its
                    // new one. Moving from group 2 to group 5 gives group 2 -1 and group 5 +1;
                    // staying in group 2 nets zero.
                    if (buddy.type == 1) {
                        countMember(((BuddyInfo) list.elementAt(index)).groupId, 1);
                    }
                    list.setElementAt(buddy, index);
                }
                // A new contact is only counted in. Its group is found by id, so a contact of an
                // unknown group counts nowhere.
                if (buddy.type == 1) {
                    countMember(buddy.groupId, 0);
                }
            }
            pending++;
        }
        // The repaint is asked for outside the lock; paint then finds pending above zero and
        // rebuilds.
        if (canvas != null) {
            canvas.requestRepaint(UPDATE_FLAG);
        }
    }

    /** Drops every record, as when another user signs in. */
    public static void resetAll() {
        synchronized (lock) {
            groupRows.removeAllElements();
            contactRows.removeAllElements();
            specialRows.removeAllElements();
            // No repaint is asked for here. The bump makes the next drawList rebuild the rows.
            pending++;
        }
    }

    private static void remove(BuddyInfo buddy) {
        // Removing a group leaves its contacts in place; refresh then shows them among the
        // contacts of no known group.
        Vector list = buddy.contactId != -1 ? contactRows : groupRows;
        for (int i = 0; i < list.size(); i++) {
            BuddyInfo entry = (BuddyInfo) list.elementAt(i);
            // Only the first match is removed.
            if (list == contactRows ? entry.contactId == buddy.contactId : entry.groupId == buddy.groupId) {
                if (list == contactRows) {
                    countMember(entry.groupId, 1);
                }
                list.removeElementAt(i);
                return;
            }
        }
    }

    /** Counts a member into (0) or out of (1) the group with that id, when it is known. */
    private static void countMember(int groupId, int direction) {
        BuddyInfo group = findGroup(groupId);
        if (group != null) {
            group.adjustCount(direction, 0);
        }
    }

    private static BuddyInfo findGroup(int groupId) {
        for (int i = 0; i < groupRows.size(); i++) {
            BuddyInfo group = (BuddyInfo) groupRows.elementAt(i);
            if (group.groupId == groupId) {
                return group;
            }
        }
        return null;
    }

    private static int indexOf(Vector list, BuddyInfo buddy) {
        for (int i = 0; i < list.size(); i++) {
            if (sameEntry((BuddyInfo) list.elementAt(i), buddy)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameEntry(BuddyInfo a, BuddyInfo b) {
        // The type must match too, so special rows of different types with the same contactId stay
        // separate entries.
        return a.type == b.type && (a.type == 0 ? a.groupId == b.groupId : a.contactId == b.contactId);
    }

    /** Presence as in the own presence menu: 1, 3 and 4 are online, 99 (or none) offline. */
    private static boolean online(BuddyInfo buddy) {
        // A presence of 0 (never set) counts as offline.
        return buddy.presence > 0 && buddy.presence != 99;
    }

    public int pendingCount() {
        return pending;
    }

    public void clearPending() {
        synchronized (lock) {
            pending = 0;
        }
    }

    /** Rebuilds the visible rows from the records; the selected entry stays selected. */
    public void refresh() {
        synchronized (lock) {
            // Taken from the old rows before they are replaced, so the same entry can be found
            // again in the new list.
            BuddyInfo current = get(selected);
            Vector list = new Vector();
            // Two passes: the own-user row (type 8) first, then the other special rows in the
            // order they arrived.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < specialRows.size(); i++) {
                    BuddyInfo row = (BuddyInfo) specialRows.elementAt(i);
                    if ((row.type == 8) == (pass == 0)) {
                        list.addElement(row);
                    }
                }
            }
            for (int i = 0; i < groupRows.size(); i++) {
                BuddyInfo group = (BuddyInfo) groupRows.elementAt(i);
                list.addElement(group);
                if (group.expanded) {
                    for (int j = 0; j < contactRows.size(); j++) {
                        BuddyInfo contact = (BuddyInfo) contactRows.elementAt(j);
                        if (contact.groupId == group.groupId && (showOffline || online(contact))) {
                            list.addElement(contact);
                        }
                    }
                }
            }
            for (int i = 0; i < contactRows.size(); i++) {
                BuddyInfo contact = (BuddyInfo) contactRows.elementAt(i);
                if (findGroup(contact.groupId) == null && (showOffline || online(contact))) {
                    list.addElement(contact);
                }
            }
            // Fallback when the old entry is gone: the same position, clamped. An empty list gives
            // -1, which is raised to 0 below.
            int index = Math.min(selected, list.size() - 1);
            if (current != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (sameEntry((BuddyInfo) list.elementAt(i), current)) {
                        index = i;
                        break;
                    }
                }
            }
            rows = list;
            selected = Math.max(index, 0);
        }
    }

    /** Back to the first row, as at sign-in. */
    public void reset() {
        selected = 0;
        top = 0;
        refresh();
    }

    /** The connection is gone: every contact is shown offline until the server says otherwise. */
    public void clear() {
        synchronized (lock) {
            for (int i = 0; i < contactRows.size(); i++) {
                ((BuddyInfo) contactRows.elementAt(i)).presence = 99;
            }
        }
        refresh();
    }

    /** True when some contact is online. */
    public boolean isOnline() {
        synchronized (lock) {
            for (int i = 0; i < contactRows.size(); i++) {
                if (online((BuddyInfo) contactRows.elementAt(i))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** True when the server has sent the own-user row. */
    public boolean isLoggedIn() {
        synchronized (lock) {
            for (int i = 0; i < specialRows.size(); i++) {
                if (((BuddyInfo) specialRows.elementAt(i)).type == 8) {
                    return true;
                }
            }
            return false;
        }
    }

    public int size() {
        return rows.size();
    }

    /** The visible row at that index, or null. */
    public BuddyInfo get(int index) {
        // Copied to a local so the bounds check and elementAt use the same Vector even if refresh
        // swaps rows in between.
        Vector list = rows;
        return index >= 0 && index < list.size() ? (BuddyInfo) list.elementAt(index) : null;
    }

    public int selectedIndex() {
        return selected;
    }

    /** The type of the visible row at that index, or -1. */
    public int kindAt(int index) {
        BuddyInfo row = get(index);
        return row != null ? row.type : -1;
    }

    /**
     * The groups, in the server's order, for the group lists and the add-contact forms: the live
     * list, so a form's group drop-down offers the groups made while it is open.
     */
    public Vector groups() {
        return groupRows;
    }

    /**
     * The contacts' identities (Strings) on one service, by the category ids of the chat menus:
     * 1 own service, 4, 6, 8, 5 and 7, as in createMessageMenu.
     */
    public Vector membersOf(int category) {
        Vector names = new Vector();
        synchronized (lock) {
            for (int i = 0; i < contactRows.size(); i++) {
                BuddyInfo contact = (BuddyInfo) contactRows.elementAt(i);
                String name = null;
                switch (category) {
                    case 1:
                        // A type byte of 99 leaves the contact out of the list for that service.
                        name = contact.phoneType != 99 ? contact.userName : null;
                        break;
                    case 4:
                        name = contact.mobileType != 99 ? contact.mobile : null;
                        break;
                    case 5:
                        name = contact.addressType != 99 ? contact.address : null;
                        break;
                    case 6:
                        name = contact.workType != 99 ? contact.work : null;
                        break;
                    case 7:
                        name = contact.websiteType != 99 ? contact.website : null;
                        break;
                    case 8:
                        name = contact.emailType != 99 ? contact.email : null;
                        break;
                    default:
                        break;
                }
                if (name != null) {
                    names.addElement(name);
                }
            }
        }
        return names;
    }

    public void setExpanded(boolean expanded, int index) {
        BuddyInfo row = get(index);
        if (row != null) {
            row.expanded = expanded;
            refresh();
        }
    }

    /** The "mark" toggle of a group. */
    public void setBlocked(boolean marked, int index) {
        BuddyInfo row = get(index);
        if (row != null) {
            row.enabled = marked;
        }
    }

    /** Shows or hides offline contacts and keeps the choice as setting 20. */
    public void setShowOffline(boolean show) {
        showOffline = show;
        SettingsScreen.saveIntSetting(20, show ? 1 : 0);
        refresh();
    }

    /** Up wraps from the first row to the last; the caller repaints. */
    public void scrollUp() {
        if (selected > 0) {
            selected--;
        } else if (rows.size() > 0) {
            // Moving up from the first row wraps to the last. An empty list leaves selected at 0.
            selected = rows.size() - 1;
        }
    }

    /** Down wraps from the last row to the first, except while the key repeats. */
    public void scrollDown(boolean repeated) {
        if (selected < rows.size() - 1) {
            selected++;
        } else if (!repeated) {
            selected = 0;
        }
        screen.requestRepaint(2);
    }

    public void pageUp() {
        selected = Math.max(selected - visibleRows(), 0);
        screen.requestRepaint(2);
    }

    public void pageDown() {
        // The outer max keeps selected at 0 when there are no rows (the min alone would give -1).
        selected = Math.max(Math.min(selected + visibleRows(), rows.size() - 1), 0);
        screen.requestRepaint(2);
    }

    public void jumpToTop() {
        selected = 0;
        screen.requestRepaint(2);
    }

    public void jumpToBottom() {
        selected = Math.max(rows.size() - 1, 0);
        screen.requestRepaint(2);
    }

    private int visibleRows() {
        // At least one row, so paging always moves and the scroll math never divides the view into
        // nothing.
        return Math.max(height / SettingsScreen.rowHeight, 1);
    }

    /**
     * Draws the list panel under the tab header and returns the height its rows take. partial is
     * set when paint redraws only the list for a roster update; the panel is redrawn whole either
     * way, since an update can move every row.
     */
    public int drawList(Graphics g, boolean partial) {
        // pending is cleared before the rebuild. An update that lands during refresh bumps it
        // again and is picked up on the next paint instead of being lost.
        if (pending > 0) {
            clearPending();
            refresh();
        }
        synchronized (lock) {
            Vector list = rows;
            int rowHeight = SettingsScreen.rowHeight;
            int visible = visibleRows();
            // Scrolls just enough to bring the selection into view. With 10 rows, 4 visible and
            // row 9 selected, top becomes 6.
            if (selected < top) {
                top = selected;
            } else if (selected >= top + visible) {
                top = selected - visible + 1;
            }
            // Keeps the last page full and top at or above 0 when there are fewer rows than fit.
            top = Math.max(Math.min(top, list.size() - visible), 0);
            int x = 2;
            int y = SettingsScreen.listTop + 2;
            // Leaves the clip on the panel's inside: x, y, width, height.
            GraphicsHelper.drawButtonBackground(g, 0, SettingsScreen.listTop, 2, width + 4, height + 4, false, false);
            int end = Math.min(list.size(), top + visible);
            for (int i = top; i < end; i++) {
                drawRow(g, (BuddyInfo) list.elementAt(i), x, y + (i - top) * rowHeight, i == selected);
            }
            if (top > 0) {
                GraphicsHelper.drawUpArrow(g, x + width - 12, y);
            }
            if (end < list.size()) {
                GraphicsHelper.drawDownArrow(g, x + width - 12, y + height - 12);
            }
            // Undoes the clip that drawButtonBackground left on the panel's inside.
            g.setClip(0, 0, SettingsScreen.canvasWidth, SettingsScreen.canvasHeight);
            // The height of the rows drawn plus the 2-pixel top margin.
            return (end - top) * rowHeight + 2;
        }
    }

    private void drawRow(Graphics g, BuddyInfo row, int x, int y, boolean isSelected) {
        int rowHeight = SettingsScreen.rowHeight;
        if (isSelected) {
            g.setColor(16777215);
            g.fillRect(x, y, width, rowHeight);
            GraphicsHelper.drawBorderRect(g, x, x + width, y, y + rowHeight);
        }
        // Icons are 12 pixels high and centred in the row.
        int iconY = y + (rowHeight - 12) / 2;
        int textY = y + 3;
        int left = x + 17;
        int right = x + width - 3;
        String name = row.nickname;
        String detail = row.detail;
        Font font = SettingsScreen.smallFont;
        boolean dim = false;
        switch (row.type) {
            case 0: {
                GraphicsHelper.drawCheckbox(g, row.expanded, x + 3, iconY);
                font = SettingsScreen.boldFont;
                // The counter reads (online/members), e.g. "(2/5)". Online is counted here at draw
                // time, while members is the kept memberCount.
                int online = 0;
                for (int i = 0; i < contactRows.size(); i++) {
                    BuddyInfo contact = (BuddyInfo) contactRows.elementAt(i);
                    if (contact.groupId == row.groupId && online(contact)) {
                        online++;
                    }
                }
                String counter = new StringBuffer().append('(').append(online).append('/')
                        .append(row.memberCount).append(')').toString();
                g.setFont(font);
                g.setColor(0);
                g.drawString(counter, right, textY, Graphics.TOP | Graphics.RIGHT);
                // Any check icon and the name go to the left of the counter.
                right -= font.stringWidth(counter) + 2;
                if (row.enabled) {
                    right -= 12;
                    GraphicsHelper.drawCheckIcon(g, right, iconY);
                    right -= 2;
                }
                detail = null;
                break;
            }
            case 1:
                GraphicsHelper.drawRadio(g, online(row), x + 3, iconY);
                // A contact with no display name is shown by its user name.
                if (GraphicsHelper.isEmptyString(name)) {
                    name = row.userName;
                }
                dim = !online(row);
                break;
            case 8:
                // The own row's radio follows the screen's filterType: filled unless it is 99.
                GraphicsHelper.drawRadio(g, screen.filterType != 99, x + 3, iconY);
                font = SettingsScreen.boldFont;
                name = SettingsScreen.config.getString((short) 1);
                detail = SettingsScreen.config.getString((short) 4);
                break;
            default:
                break;
        }
        g.setFont(font);
        g.setColor(dim ? GraphicsHelper.getStoredInt(51) : 0);
        left = drawText(g, name, left, right, textY);
        g.setFont(SettingsScreen.smallFont);
        g.setColor(GraphicsHelper.getStoredInt(51));
        drawText(g, detail, left + SettingsScreen.spaceWidth, right, textY);
    }

    /** Draws text cut to fit between left and right; returns where it ends. */
    private static int drawText(Graphics g, String text, int left, int right, int y) {
        // Draws nothing when the gap can't hold more than the ellipsis; the next text then starts
        // at the same left.
        if (GraphicsHelper.isEmptyString(text) || right - left <= SettingsScreen.ellipsisWidth) {
            return left;
        }
        text = GraphicsHelper.truncateWithEllipsis(text, right - left, g);
        g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
        return left + g.getFont().stringWidth(text);
    }
}
