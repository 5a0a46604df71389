package tyg.app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.SettingsScreen;

/**
 * The tab manager: the tabs of the one tab strip, as ChatItems of these types: 1 contacts (screen
 * 10), 2 alerts/account (50), 3 private chat, 4 group chat, 5 room, 6 private chat on another IM
 * service (all 6), 7 browser (48), 8 rooms list (55). The contacts tab is always first and can't
 * be closed; alerts and rooms tabs follow it; the others are added at the end.
 * <p>
 * {@link #items} is the lock for every change of the tabs; the network thread and the UI thread
 * both use this class.
 */
public final class ContactList {

    /** Tabs the strip takes; its counter is sized for "(25/25)". */
    private static final int MAX_TABS = 25;

    /**
     * Index in items of the shown tab. add, close, clear and closeUserTabs shift it so it keeps
     * pointing at the same tab, or at a neighbour when that tab goes.
     */
    public int current;
    public Vector items;
    /** Set by draw when the tab overview (drawOverview) would not fit below the strip. */
    public boolean overviewOverflows;
    /** When set, paint shows the tab overview instead of the tab; drawOverview clears it. */
    public boolean overviewShown;

    private final SettingsScreen screen;
    private final BuddyList buddyList;

    public ContactList(SettingsScreen screen, BuddyList buddyList) {
        this.screen = screen;
        this.buddyList = buddyList;
        this.items = new Vector();
    }

    /** Opens the contacts tab, and the alerts and rooms tabs when flags 17 and 19 say they were open. */
    public void start() {
        synchronized (items) {
            items.removeAllElements();
            // Contacts goes in first, and close and clear never remove type 1, so index 0 holds it
            // from here on.
            items.addElement(new ChatItem(screen, 1, null, null, 1));
            if (SettingsScreen.getFlag(17) == 1) {
                items.addElement(new ChatItem(screen, 2, null, null, 1));
            }
            if (SettingsScreen.getFlag(19) == 1) {
                items.addElement(new ChatItem(screen, 8, null, null, 1));
            }
            current = 0;
        }
    }

    /** The tab at index i, or null. */
    public ChatItem chatAt(int i) {
        synchronized (items) {
            return i >= 0 && i < items.size() ? (ChatItem) items.elementAt(i) : null;
        }
    }

    /** The type of tab i; 0 when there is none. */
    public int typeOf(int i) {
        ChatItem tab = chatAt(i);
        return tab == null ? 0 : tab.type;
    }

    /** The first tab of this type, or -1. */
    public int findTab(int type) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (((ChatItem) items.elementAt(i)).type == type) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The conversation tab of this type whose chat id (rooms, group chats) or peer (private chats:
     * peerName or userName) is name, or -1.
     */
    public int findChatTab(int type, String name) {
        if (name == null) {
            return -1;
        }
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                ChatItem tab = (ChatItem) items.elementAt(i);
                // Tabs with a chat id match on it alone. The others match on either name, so a
                // private chat is found by peer or by user name.
                if (tab.type == type && (tab.chatId != null ? name.equals(tab.chatId)
                        : name.equals(tab.peerName()) || name.equals(tab.userName()))) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** The private-chat tab with the user of this name, or -1. */
    public int indexOf(String name) {
        synchronized (items) {
            for (int i = 0; name != null && i < items.size(); i++) {
                ChatItem tab = (ChatItem) items.elementAt(i);
                if ((tab.type == 3 || tab.type == 6) && (name.equals(tab.userName()) || name.equals(tab.peerName()))) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** The page cache of browser tab i, or null. */
    public ContactItem contactAt(int i) {
        ChatItem tab = chatAt(i);
        return tab == null ? null : tab.browser;
    }

    /** The browser tab showing this page cache, or -1. */
    public int indexOfContact(ContactItem contact) {
        synchronized (items) {
            for (int i = 0; contact != null && i < items.size(); i++) {
                if (((ChatItem) items.elementAt(i)).browser == contact) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** As indexOfContact: the tab of a page cache, -1 while it has none. */
    public int register(ContactItem contact) {
        return indexOfContact(contact);
    }

    /** Makes tab i current and switches to its screen. */
    public void show(int i) {
        select(i, false);
    }

    /** Makes tab i current and switches to its screen; with repaint the screen is redrawn. */
    public void select(int i, boolean repaint) {
        ChatItem tab = chatAt(i);
        if (tab == null) {
            return;
        }
        current = i;
        tab.resetUnread();
        // The compose box offers the nickname key (setNicknameCommandVisible) in conversations only.
        screen.setNicknameCommandVisible(tab.type >= 3 && tab.type <= 6);
        switch (tab.type) {
            case 1:
                SettingsScreen.screenId = 10;
                break;
            case 2:
                SettingsScreen.screenId = 50;
                break;
            case 7:
                SettingsScreen.screenId = 48;
                break;
            case 8:
                SettingsScreen.screenId = 55;
                break;
            default:
                SettingsScreen.screenId = 6;
                break;
        }
        if (repaint) {
            screen.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /** Shows the tab left (dir 1) or right (dir 2) of the current one, wrapping round. */
    public void switchTab(int dir) {
        // n is read outside the lock. select checks the index again through chatAt and ignores one
        // that has gone.
        int n = items.size();
        if (n < 2) {
            return;
        }
        // Adding n keeps the left operand from going negative, since % keeps the sign. With 3 tabs
        // and current 0, left gives (0 + 3 - 1) % 3 = 2, the last tab.
        select(dir == 1 ? (current + n - 1) % n : (current + 1) % n, true);
    }

    /** Closes tab i; the contacts tab stays. When i was current the tab before it is shown. */
    public void close(int i) {
        boolean wasCurrent;
        ChatItem tab;
        synchronized (items) {
            tab = chatAt(i);
            if (tab == null || tab.type == 1) {
                return;
            }
            items.removeElementAt(i);
            // Later tabs slide down by one, so current drops on any removal at or before it. With
            // current 3, closing 1 gives 2, the same tab. Closing 3 also gives 2, the tab before,
            // which is then shown.
            wasCurrent = i == current;
            if (i <= current) {
                current = Math.max(0, current - 1);
            }
        }
        // This runs after the lock is let go, as does show, so neither runs while other threads
        // wait on items.
        if (tab.browser != null) {
            // a closed browser tab stops its page: the request, or the downloads left
            tab.browser.stopLoading();
        }
        if (wasCurrent) {
            show(current);
        }
    }

    /** As insert, without the answer. */
    public void addTab(int type, String title, ContactItem contact, boolean select) {
        insert(type, title, contact, select);
    }

    /**
     * Adds a tab: title is the chat id of a room (5) or group chat (4), contact the page cache of
     * a browser tab (7). With autoOpen the new tab is shown (not repainted). False when the strip
     * is full.
     */
    public boolean insert(int type, String title, ContactItem contact, boolean autoOpen) {
        ChatItem tab = new ChatItem(screen, type, title, null, 1);
        tab.browser = contact;
        int at = add(tab);
        if (at == -1) {
            return false;
        }
        if (autoOpen) {
            show(at);
        }
        return true;
    }

    /** Puts a tab in its place (alerts and rooms after contacts, others at the end); -1 when full. */
    private int add(ChatItem tab) {
        synchronized (items) {
            if (items.size() >= MAX_TABS) {
                return -1;
            }
            int at = items.size();
            if (tab.type == 2 || tab.type == 8) {
                at = 0;
                // This walks past every tab ranked at or below the new one. Alerts land after
                // contacts and any other alerts, and rooms after those. With tabs of types 1, 3,
                // 8, an alerts tab goes in at 1.
                while (at < items.size() && rank(typeOf(at)) <= rank(tab.type)) {
                    at++;
                }
            }
            items.insertElementAt(tab, at);
            // An insert at or before current pushes the shown tab right, so current follows it:
            // with current 1, an insert at 1 makes it 2. The size check leaves current at 0 when
            // the first tab goes into an empty list.
            if (at <= current && items.size() > 1) {
                current++;
            }
            return at;
        }
    }

    /**
     * Order of the strip's head: contacts 0, alerts 1, rooms 2, every other type 3.
     */
    private static int rank(int type) {
        return type == 1 ? 0 : type == 2 ? 1 : type == 8 ? 2 : 3;
    }

    /**
     * Opens (or finds) the private chat with buddy on the IM service of category (1, 4, 5, 6, 7 or
     * 8, as SettingsScreen.encodeState gives). With focus other than 0 the chat is shown and
     * repainted; otherwise only the tab strip is repainted.
     */
    public void openChat(BuddyInfo buddy, int category, int focus) {
        int service = SettingsScreen.decodeState((byte) category);
        // Only service 1 gives a type 3 chat; every other service gives type 6.
        int type = service == 1 ? 3 : 6;
        ChatItem tab = new ChatItem(screen, type, null, buddy, service);
        int i;
        // Find and add share one hold of the lock, so two threads opening the same chat can't both
        // add a tab. The nested locks in findChatTab and add are reentrant.
        synchronized (items) {
            i = findChatTab(type, tab.peerName());
            if (i == -1) {
                i = add(tab);
            }
        }
        // -1 here means the strip is full; nothing is shown or repainted.
        if (i == -1) {
            return;
        }
        if (focus != 0) {
            select(i, true);
        } else {
            screen.requestRepaint(1);
        }
    }

    /** As openChat: a chat with a buddy made from a typed name. */
    public void addBuddy(BuddyInfo buddy, int category, int focus) {
        openChat(buddy, category, focus);
    }

    /**
     * Adds a notice line to the conversation with this chat id (the current tab when chatId is
     * null): origin and kind as in ChatItem.addLine, colour an RGB value. No tab, no line.
     */
    public void addNotice(String chatId, int origin, int kind, String text, int colour) {
        ChatItem tab = null;
        synchronized (items) {
            // There is no break, so when several tabs share the chat id the last one gets the
            // line.
            for (int i = 0; chatId != null && i < items.size(); i++) {
                ChatItem t = (ChatItem) items.elementAt(i);
                if (chatId.equals(t.chatId)) {
                    tab = t;
                }
            }
            // Without a chat id, only a conversation tab (types 3 to 6) takes the line.
            if (chatId == null && typeOf(current) >= 3 && typeOf(current) <= 6) {
                tab = chatAt(current);
            }
        }
        if (tab != null) {
            // The line is appended after the lock is let go.
            tab.appendMessage(origin, null, text, null, (short) kind, -1, colour, null);
        }
    }

    /**
     * Finds or opens the contacts (1), alerts (2) or rooms (8) tab; with focus other than 0 it is
     * shown, otherwise the tab strip is repainted.
     */
    public void openTab(int type, int focus) {
        if (type != 1 && type != 2 && type != 8) {
            return;
        }
        int i = findTab(type);
        if (i == -1) {
            i = add(new ChatItem(screen, type, null, null, 1));
        }
        // A full strip leaves i at -1; then only the strip is repainted.
        if (i != -1 && focus != 0) {
            select(i, true);
        } else {
            screen.requestRepaint(1);
        }
    }

    /** The tab-list menu (type 47): one row per conversation, its value the tab index. */
    public ChatItem getTabMenu() {
        ChatItem menu = new ChatItem(47, GraphicsHelper.getStoredString(9), false);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                ChatItem tab = (ChatItem) items.elementAt(i);
                if (tab.type >= 3 && tab.type <= 6) {
                    // selected is a row of the menu, counted among conversation tabs only. The
                    // row's value (i) is the tab index.
                    if (i == current) {
                        menu.selected = menu.items.size();
                    }
                    menu.addItem(-1, tab.label, (byte) 1, tab.unread > 0 ? String.valueOf(tab.unread) : null, i, false, null);
                }
            }
        }
        menu.build();
        return menu;
    }

    /** Closes every tab but the contacts tab. */
    public void clear() {
        synchronized (items) {
            // The loop runs backwards, so a removal doesn't shift the elements still to visit.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (((ChatItem) items.elementAt(i)).type != 1) {
                    items.removeElementAt(i);
                }
            }
            current = 0;
        }
    }

    /** Drops the conversations and browser tabs of the user who signed in before. */
    public void closeUserTabs() {
        synchronized (items) {
            // The shown tab is found again after the removal. If it was removed itself, indexOf
            // gives -1 and current falls back to 0, the contacts tab.
            ChatItem keep = chatAt(current);
            for (int i = items.size() - 1; i >= 0; i--) {
                int type = ((ChatItem) items.elementAt(i)).type;
                if (type >= 3 && type <= 7) {
                    items.removeElementAt(i);
                }
            }
            current = Math.max(0, items.indexOf(keep));
        }
    }

    /** Rebuilds the contact list and repaints. */
    public void refresh() {
        buddyList.refresh();
        screen.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Draws the tab strip across the top (listTop high): the current tab's title, arrows when there
     * are other tabs and the counter "(current/count)", red while another tab has news.
     */
    public void draw(Graphics g) {
        int width = SettingsScreen.canvasWidth;
        int height = SettingsScreen.listTop;
        Font bold = SettingsScreen.boldFont;
        g.setClip(0, 0, width, height);
        GraphicsHelper.drawButtonBackground(g, 0, 0, 0, width, height, false, false);
        g.setClip(0, 0, width, height);
        g.setFont(bold);
        // Centres the font in the strip: a strip 20 high and a font 14 high give 3.
        int textY = (height - bold.getHeight()) / 2;
        int middle = height / 2;
        synchronized (items) {
            int n = items.size();
            // The overview starts 4 below the strip, and the other 4 keep a margin at the bottom.
            // With 12 tabs, rowHeight 20, listTop 20 and a canvas 320 high, 240 > 292 is false, so
            // the overview fits.
            overviewOverflows = n * SettingsScreen.rowHeight > SettingsScreen.canvasHeight - height - 8;
            int left = 4;
            int right = width - 4;
            if (n > 1) {
                boolean news = false;
                for (int i = 0; i < n; i++) {
                    // The shown tab never counts as news.
                    news |= i != current && hasNews((ChatItem) items.elementAt(i));
                }
                g.setColor(news ? 0xFF0000 : 0x000000);
                // The counter is 1-based: current 0 of 3 tabs reads "(1/3)".
                String counter = new StringBuffer().append('(').append(current + 1).append('/').append(n).append(')').toString();
                g.drawString(counter, right, textY, Graphics.TOP | Graphics.RIGHT);
                // The title's right bound moves to the left of the counter, with a 4 pixel gap.
                right -= bold.stringWidth(counter) + 4;
                g.setColor(0x000000);
                // A left-pointing arrow sits at the left edge and a right-pointing one before the
                // counter. Each takes 9 pixels from the title's room.
                g.fillTriangle(left + 5, middle - 4, left + 5, middle + 4, left + 1, middle);
                g.fillTriangle(right - 5, middle - 4, right - 5, middle + 4, right - 1, middle);
                left += 9;
                right -= 9;
            }
            g.setColor(0x000000);
            String title = title(chatAt(current));
            if (title != null) {
                g.drawString(GraphicsHelper.truncateWithEllipsis(title, right - left, g), left, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the tab overview in the content area: one row per tab with its title, the current tab
     * highlighted, tabs with news in red. Clears overviewShown.
     */
    public void drawOverview(Graphics g) {
        int width = SettingsScreen.canvasWidth;
        int top = SettingsScreen.listTop;
        int rowHeight = SettingsScreen.rowHeight;
        Font font = SettingsScreen.smallFont;
        g.setFont(font);
        synchronized (items) {
            int y = top + 4;
            // Rows that would cross the canvas bottom are not drawn; overviewOverflows tells when
            // that happens.
            for (int i = 0; i < items.size() && y + rowHeight <= SettingsScreen.canvasHeight; i++) {
                ChatItem tab = (ChatItem) items.elementAt(i);
                if (i == current) {
                    GraphicsHelper.drawButtonBackground(g, 0, y, 0, width, rowHeight, true, false);
                }
                // Titles are clipped to the content area below the strip.
                g.setClip(0, top, width, SettingsScreen.canvasHeight - top);
                g.setColor(hasNews(tab) ? 0xFF0000 : 0x000000);
                String title = title(tab);
                if (title != null) {
                    g.drawString(GraphicsHelper.truncateWithEllipsis(title, width - 16, g), 8, y + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
                y += rowHeight;
            }
        }
        // Cleared here, so the next paint shows the tab again unless overviewShown is set anew.
        overviewShown = false;
    }

    /** The strip's title of a tab: own user name, the page's title (string 193 while it has none) or the chat's. */
    private static String title(ChatItem tab) {
        if (tab == null) {
            return null;
        }
        switch (tab.type) {
            case 1:
                return SettingsScreen.config.getString((short) 1);
            case 7:
                // A browser tab's title comes from its page cache, so a type 7 tab needs one.
                return tab.browser.getTitle();
            default:
                return tab.label;
        }
    }

    /** Unread messages in a chat, unread alerts, or an alert of the rooms list. */
    private boolean hasNews(ChatItem tab) {
        switch (tab.type) {
            case 2:
                // When the source is null the tab has no news.
                return screen.accountSettings != null && screen.accountSettings.hasUnread;
            case 8:
                return screen.activeMenu != null && screen.activeMenu.hasAlert;
            default:
                return tab.unread > 0;
        }
    }
}
