package tyg.app;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.SettingsScreen;

/**
 * One item of the program. As a packet field it holds an id and the encoded bytes of its value: an
 * int in 4 bytes, a long in 8 and a short in 2, big-endian, a String in UTF-8; a number is read
 * back from however many bytes it has. As a cached resource (an emoticon kept in an "e" record
 * store) it holds kind, name, id, text, its image or frames and the raw data.
 * <p>
 * The other roles, each made by its own constructor:
 * <ul>
 * <li>popup menu (type, title): rows in {@link #items}, drawn by drawMenu; a row's style byte is 0
 * separator, 1 plain, 2 disabled, 3 check box, 4 radio; separators and disabled rows can't be
 * chosen.</li>
 * <li>alert (actionType, title): text lines, drawn by drawAlert, scrolled by scrollTextDown and
 * scrollTextUp; {@link #choice} is the value the alert was raised with (-1 none).</li>
 * <li>picker (emoticons or colours) and its entries (category, key, image) or (colour).</li>
 * <li>rooms panel and its entries (text, type, requestId, icon, url, targetName).</li>
 * <li>tab of the tab strip, made by {@link ContactList}; conversation tabs hold their lines in
 * {@link #messageView}.</li>
 * <li>image-cache record (key, text, timestamp), sound player (data), server request (fields set by
 * the network client).</li>
 * </ul>
 */
public final class ChatItem {

    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;
    private static final int RED = 0xFF0000;
    private static final int LINK = 0x0000C0;
    private static final int OWN = 0x0000A0;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;
    private static final int PAD = 4;
    /** Lines a conversation keeps; older ones are dropped. */
    private static final int MAX_LINES = 100;

    private short fieldId;
    private byte[] bytes;

    public int kind;
    public String name;
    public String id;
    public String text;
    public Image image;
    public Image[] frames;
    public byte[] data;

    /** Menu type, panel entry type (1 category, 2 room, 3 more/loading, 4 link) or tab type. */
    public int type;
    /** Menu row id; colour of a colour-picker entry. */
    public int value;
    /** Where the network client wants an extra menu row inserted. */
    public int position;
    /** Selected row of a menu, entry of the panel or cell of a picker. */
    public int selected;
    public int menuId;
    /** Alert code (set by the network client); colour chosen for a conversation (-1 none). */
    public int code;
    /** Value an alert was raised with (-1 none); chosen option of a form drop-down. */
    public int choice;
    /** Category id of a panel entry; id of a server request. */
    public int requestId;
    public int actionType;
    public int ready;
    public int variant;
    public int subKind;
    public boolean checked;
    /** A room entry that can be left (a favourite). */
    public boolean expandable;
    public boolean hasAlert;
    public boolean expanded;
    public boolean enabled;
    /** A category whose rooms have not been asked for yet. */
    public boolean pendingRequest;
    /** A room or group chat that is joined. */
    public boolean active;
    /** The panel holds a list from a lost session. */
    public boolean needsRefresh;
    /** IM service of a conversation (1 own service) or of a participant menu. */
    public byte imType;
    public long timestamp;
    public String key;
    public String label;
    public String detail;
    public String heading;
    /** Room name or group-chat id; null for private chats. */
    public String chatId;
    public String payload;
    public String targetName;
    public String url;
    public String caption;
    public String prompt;
    public String headingItemTitle;
    public String note;
    public Vector items;
    /** The page cache of a browser tab. */
    public ContactItem browser;
    /** The lines of a tab; subView is the same view. */
    public ChatItem messageView;
    public ChatItem subView;

    /** Messages not yet seen in a tab. */
    int unread;

    private byte style;
    private int icon = -1;
    private boolean submenu;
    private String shortcut;
    private int first;
    private int page = 1;
    private int total;
    private int columns = 1;
    private boolean follow = true;
    private Vector lines;
    private SettingsScreen screen;
    private BuddyInfo buddy;
    private int chatKind;
    /**
     * Set by the player thread and read by isDone from another thread, so it is volatile.
     */
    private volatile boolean done;

    public ChatItem() {
    }

    public ChatItem(short fieldId, byte[] bytes) {
        this.fieldId = fieldId;
        this.bytes = bytes;
    }

    public ChatItem(short fieldId, int value) {
        this(fieldId, encode(value, 4));
    }

    public ChatItem(short fieldId, long value) {
        this(fieldId, encode(value, 8));
    }

    public ChatItem(short fieldId, short value) {
        this(fieldId, encode(value, 2));
    }

    public ChatItem(short fieldId, String value) {
        this(fieldId, utf8(value));
    }

    public ChatItem(int kind, String name, String id, String text, Image image, Image[] frames, byte[] data) {
        this.kind = kind;
        this.name = name;
        this.id = id;
        this.text = text;
        this.image = image;
        this.frames = frames;
        this.data = data;
    }

    /** A popup menu; every caller passes false as the last argument, which is not used. */
    public ChatItem(int type, String title, boolean unused) {
        this.type = type;
        this.menuId = type;
        this.label = title;
        this.items = new Vector();
    }

    /** An alert; the two flags are not used (every caller passes false). */
    public ChatItem(int actionType, String title, boolean unused, boolean unused2) {
        this.actionType = actionType;
        this.label = title;
        this.choice = -1;
        this.lines = new Vector();
    }

    /** A colour-picker entry. */
    public ChatItem(int value) {
        this.value = value;
    }

    /** A sound player for the given audio bytes. */
    public ChatItem(byte[] data) {
        this.data = data;
    }

    /** An image-cache record: url, store name and last-used time. */
    public ChatItem(String key, String text, long timestamp) {
        this.key = key;
        this.text = text;
        this.timestamp = timestamp;
    }

    /** A picker entry: category, emoticon key and image (null until cached). */
    public ChatItem(String category, String key, Image image) {
        this.text = category;
        this.key = key;
        this.image = image;
    }

    /** The rooms panel. */
    public ChatItem(SettingsScreen screen) {
        this.items = new Vector();
    }

    /** An emoticon or colour picker; the flag is not used (both pickers pass false). */
    public ChatItem(SettingsScreen screen, boolean unused) {
        this.screen = screen;
        this.items = new Vector();
    }

    /**
     * A rooms-panel entry. type 1 category, 2 room, 3 "more" or loading row of a category, 4 link;
     * requestId is the category id (for 2 and 3 the category the entry belongs to); icon is a
     * sprite index or -1; url is followed by types 3 and 4; targetName is a room's name. The entry's
     * key is targetName, or the text when there is none.
     */
    public ChatItem(String text, int type, int requestId, int icon, String url, String targetName) {
        this.text = text;
        this.label = text;
        this.type = type;
        this.requestId = requestId;
        this.icon = icon;
        this.url = url;
        this.targetName = targetName;
        this.key = targetName != null ? targetName : text;
        this.enabled = true;
    }

    /**
     * A tab (made by ContactList). Types 3 and 6 are private chats with buddy, 4 a group chat and 5
     * a room named chatId; the others have no chat. imType is the IM service of the chat.
     */
    ChatItem(SettingsScreen screen, int type, String chatId, BuddyInfo buddy, int imType) {
        this.screen = screen;
        this.type = type;
        this.chatId = chatId;
        this.buddy = buddy;
        this.imType = (byte) imType;
        this.code = -1;
        // Tab type 5 (room) gives chat kind 3, type 4 (group chat) gives 2, every other type gives
        // 1.
        this.chatKind = type == 5 ? 3 : type == 4 ? 2 : 1;
        this.messageView = new ChatItem();
        this.messageView.screen = screen;
        this.messageView.lines = new Vector();
        this.subView = this.messageView;
        if (buddy == null) {
            this.label = chatId;
        } else {
            // A buddy with no nickname is labelled by its name on the chat's service.
            this.label = !GraphicsHelper.isEmptyString(buddy.nickname) ? buddy.nickname : peerName();
        }
    }

    /**
     * Writes the low byte last and shifts right with sign, so the bytes are big-endian two's
     * complement. 258 in 4 bytes is 00 00 01 02, and -1 is FF FF FF FF.
     */
    private static byte[] encode(long value, int length) {
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>= 8;
        }
        return out;
    }

    private static byte[] utf8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is not supported.
            return value.getBytes();
        }
    }

    /** The big-endian, sign-extended value of the field's bytes, whatever their number. */
    private long decode() {
        // Only the first byte is sign-extended. {FF, FE} gives -2 and {00, FF} gives 255; no bytes
        // give 0.
        long value = bytes.length > 0 ? bytes[0] : 0;
        for (int i = 1; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public short getId() {
        return fieldId;
    }

    public int getSize() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Long getTimestamp() {
        return new Long(decode());
    }

    public Integer getIntValue() {
        // The casts keep only the low bits of the decoded value, so an 8-byte field read as an int
        // drops its high 4 bytes.
        return new Integer((int) decode());
    }

    public Short getShortValue() {
        return new Short((short) decode());
    }

    public Byte getByteValue() {
        return new Byte((byte) decode());
    }

    public String getText() {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    // ---- shared ----

    public int childCount() {
        return items == null ? 0 : items.size();
    }

    /** Empties a panel, picker or line view. */
    public synchronized void clear() {
        if (items != null) {
            items.removeAllElements();
        }
        if (lines != null) {
            synchronized (lines) {
                lines.removeAllElements();
                total = 0;
            }
        }
        selected = 0;
        first = 0;
        follow = true;
        needsRefresh = false;
    }

    // ---- menu ----

    public void setTitle(String title) {
        label = title;
    }

    public String getTitle() {
        return label;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    /** Appends a row; shortcut is a key hint shown at the row's right (e.g. "#"). */
    public void addItem(int icon, String label, byte style, String extra, int value, boolean submenu, String shortcut) {
        addItem(icon, items.size(), label, style, extra, value, submenu, shortcut, false);
    }

    /** As above; last puts a separator after the row. */
    public void addItem(int icon, String label, byte style, String extra, int value, boolean submenu, String shortcut, boolean last) {
        addItem(icon, items.size(), label, style, extra, value, submenu, shortcut, last);
    }

    /** Inserts a row at position (clamped to the rows there are). */
    public void addItem(int icon, int position, String label, byte style, String extra, int value, boolean submenu, String shortcut, boolean last) {
        ChatItem row = new ChatItem();
        row.icon = icon;
        row.key = label;
        row.style = style;
        row.detail = extra;
        row.value = value;
        row.submenu = submenu;
        row.shortcut = shortcut;
        // Clamped, so a position past the end appends and a negative one inserts first.
        int at = Math.max(0, Math.min(position, items.size()));
        items.insertElementAt(row, at);
        if (last) {
            // a separator row; its empty key lets row walks (setMenuItemValue) compare every key
            ChatItem separator = new ChatItem();
            separator.key = "";
            items.insertElementAt(separator, at + 1);
        }
    }

    /** Appends a radio row that follows url when chosen; checked marks the current choice. */
    public void addChoice(String label, String url, boolean checked) {
        ChatItem row = new ChatItem();
        row.key = label;
        row.style = 4;
        row.url = url;
        row.checked = checked;
        items.addElement(row);
    }

    /** Finishes a menu: the selection lands on a row that can be chosen, the view on the top. */
    public void build() {
        // When the selection can't be chosen, the search starts after row 0 and wraps round, so
        // row 0 is tried last. If no row can be chosen, selected stays 0.
        if (!choosable(selected)) {
            selected = 0;
            moveSelection(1, true);
        }
        first = 0;
    }

    private ChatItem row(int i) {
        return items != null && i >= 0 && i < items.size() ? (ChatItem) items.elementAt(i) : null;
    }

    private boolean choosable(int i) {
        ChatItem row = row(i);
        return row != null && row.style != 0 && row.style != 2;
    }

    public String labelAt(int i) {
        ChatItem row = row(i);
        return row == null ? null : row.key;
    }

    public String urlAt(int i) {
        ChatItem row = row(i);
        return row == null ? null : row.url;
    }

    public String extraAt(int i) {
        ChatItem row = row(i);
        return row == null ? null : row.detail;
    }

    public int idAt(int i) {
        ChatItem row = row(i);
        return row == null ? -1 : row.value;
    }

    /** True for rows that can't be chosen: separators and disabled rows. */
    public boolean isSeparator(int i) {
        return !choosable(i);
    }

    /** Whether the selected row opens a sub-menu. */
    public boolean hasSubmenu() {
        return choosable(selected) && row(selected).submenu;
    }

    /** The rows that can be chosen. */
    public int optionCount() {
        int count = 0;
        for (int i = 0; i < childCount(); i++) {
            if (choosable(i)) {
                count++;
            }
        }
        return count;
    }

    public void selectNext() {
        moveSelection(1, true);
    }

    public void selectPrevious() {
        moveSelection(-1, true);
    }

    public void pageForward() {
        jumpSelection(selected + page, 1);
    }

    public void pageBack() {
        jumpSelection(selected - page, -1);
    }

    /** Moves to the next row that can be chosen in direction dir, wrapping around. */
    private void moveSelection(int dir, boolean wrap) {
        int n = childCount();
        // k runs to n so every row, the current one last, is tried once. With no rows the loop
        // doesn't run, which also avoids taking % 0.
        for (int k = 1; k <= n; k++) {
            int i = selected + dir * k;
            if (wrap) {
                // The double modulo keeps negative indexes in range: i = -1 with n = 5 gives 4.
                i = ((i % n) + n) % n;
            }
            if (choosable(i)) {
                selected = i;
                return;
            }
        }
    }

    /** Selects the row that can be chosen nearest to target, looking in direction dir first. */
    private void jumpSelection(int target, int dir) {
        int n = childCount();
        // Clamped to the rows there are. With no rows target becomes 0 and neither loop runs.
        target = Math.max(0, Math.min(target, n - 1));
        for (int i = target; i >= 0 && i < n; i += dir) {
            if (choosable(i)) {
                selected = i;
                return;
            }
        }
        // Nothing can be chosen at or beyond target in dir, so the search goes back the other way
        // from the row before target.
        for (int i = target - dir; i >= 0 && i < n; i -= dir) {
            if (choosable(i)) {
                selected = i;
                return;
            }
        }
    }

    private int rowHeight(int i) {
        // Separator rows are 5 pixels high; the others are a full row.
        return row(i).style == 0 ? 5 : SettingsScreen.rowHeight;
    }

    /** Draws the menu with its top left corner at x, y; rows that don't fit page with the selection. */
    public void drawMenu(Graphics g, int x, int y) {
        Font font = SettingsScreen.smallFont;
        Font bold = SettingsScreen.boldFont;
        int n = childCount();
        // The 28 pixels leave room for the up and down arrows in the title bar.
        int width = bold.stringWidth(text(label)) + 2 * PAD + 28;
        for (int i = 0; i < n; i++) {
            ChatItem row = row(i);
            if (row.style == 0) {
                continue;
            }
            int w = 2 * PAD + font.stringWidth(text(row.key));
            w += (row.icon >= 0 ? 14 : 0) + (row.style >= 3 ? 14 : 0) + (row.submenu ? 10 : 0);
            w += row.detail != null ? font.stringWidth(row.detail) + 6 : 0;
            w += row.shortcut != null ? font.stringWidth(row.shortcut) + 6 : 0;
            width = Math.max(width, w);
        }
        width = Math.min(width, SettingsScreen.canvasWidth - x - 3);
        int titleHeight = SettingsScreen.rowHeight;
        int headingHeight = heading != null ? SettingsScreen.lineHeight + 4 : 0;
        // The vertical room left for rows below the title and heading, keeping 3 pixels at the
        // bottom and 4 for the frame.
        int room = SettingsScreen.canvasHeight - y - 3 - titleHeight - headingHeight - 4;
        if (selected < first) {
            first = selected;
        }
        // Moves the first shown row down until every row from first through selected fits in the
        // room.
        while (first < selected && span(first, selected) > room) {
            first++;
        }
        int last = first;
        int used = 0;
        while (last < n && used + rowHeight(last) <= room) {
            used += rowHeight(last);
            last++;
        }
        // The rows on screen, which pageForward and pageBack step by. It is at least 1.
        page = Math.max(1, last - first);
        int height = titleHeight + headingHeight + used + 4;

        // Drawing below uses x = 0 for the menu's left edge; the translate is undone at the end.
        g.translate(x, 0);
        g.setClip(0, y, width, height);
        GraphicsHelper.drawFramedBox(g, 0, y, 0, width, height, null, GraphicsHelper.getStoredInt(123), false);
        GraphicsHelper.drawButtonBackground(g, 0, y, 0, width, titleHeight, false, false);
        g.setClip(2, y, width - 4, height);
        int right = width - PAD;
        if (last < n) {
            GraphicsHelper.drawDownArrow(g, right - 12, y + (titleHeight - 12) / 2);
        }
        if (first > 0) {
            GraphicsHelper.drawUpArrow(g, right - 26, y + (titleHeight - 12) / 2);
        }
        // Keeps the title text clear of the arrows whenever either one shows.
        if (first > 0 || last < n) {
            right -= 28;
        }
        g.setFont(bold);
        g.setColor(BLACK);
        g.drawString(fit(g, label, right - PAD), PAD, y + (titleHeight - bold.getHeight()) / 2, TOP_LEFT);
        int rowY = y + titleHeight;
        if (heading != null) {
            g.setFont(font);
            g.drawString(fit(g, heading, width - 2 * PAD), PAD, rowY + 2, TOP_LEFT);
            rowY += headingHeight;
        }
        rowY += 2;
        for (int i = first; i < last; i++) {
            drawRow(g, row(i), rowY, width, y, height, i == selected);
            rowY += rowHeight(i);
        }
        g.translate(-x, 0);
        g.setClip(0, 0, SettingsScreen.canvasWidth, SettingsScreen.canvasHeight);
    }

    private int span(int from, int to) {
        int sum = 0;
        for (int i = from; i <= to; i++) {
            sum += rowHeight(i);
        }
        return sum;
    }

    private static void drawRow(Graphics g, ChatItem row, int y, int width, int menuY, int menuHeight, boolean selected) {
        Font font = SettingsScreen.smallFont;
        if (row.style == 0) {
            g.setColor(GraphicsHelper.getStoredInt(51));
            g.drawLine(PAD, y + 2, width - PAD, y + 2);
            return;
        }
        int height = SettingsScreen.rowHeight;
        if (selected) {
            GraphicsHelper.drawButtonBackground(g, 0, y, 0, width, height, true, false);
            // drawButtonBackground changes the clip, so it is set back to the menu's inside.
            g.setClip(2, menuY, width - 4, menuHeight);
        }
        int x = PAD;
        int iconY = y + (height - 12) / 2;
        int textY = y + (height - font.getHeight()) / 2;
        if (row.icon >= 0) {
            GraphicsHelper.drawSprite(g, row.icon, x, iconY, 20);
            x += 14;
        }
        if (row.style == 3) {
            GraphicsHelper.drawCheckbox(g, row.checked, x, iconY);
            x += 14;
        } else if (row.style == 4) {
            GraphicsHelper.drawRadio(g, row.checked, x, iconY);
            x += 14;
        }
        g.setColor(row.style == 2 ? GraphicsHelper.getStoredInt(51) : BLACK);
        g.setFont(font);
        int right = width - PAD;
        if (row.submenu) {
            int middle = y + height / 2;
            g.fillTriangle(right - 5, middle - 4, right - 5, middle + 4, right - 1, middle);
            right -= 10;
        }
        if (row.shortcut != null) {
            g.drawString(row.shortcut, right, textY, TOP_RIGHT);
            right -= font.stringWidth(row.shortcut) + 6;
        }
        if (row.detail != null) {
            // The detail gets at most half of the room left, so the label keeps the other half.
            String detail = fit(g, row.detail, (right - x) / 2);
            g.drawString(detail, right, textY, TOP_RIGHT);
            right -= font.stringWidth(detail) + 6;
        }
        g.drawString(fit(g, row.key, right - x), x, textY, TOP_LEFT);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    /** s cut with "..." to width in the graphics' font. */
    private static String fit(Graphics g, String s, int width) {
        return GraphicsHelper.truncateWithEllipsis(text(s), Math.max(width, 0), g);
    }

    // ---- alert ----

    /** Replaces the alert's text. */
    public void setText(String text) {
        lines.removeAllElements();
        lines.addElement(text(text));
    }

    /** Adds a line to the alert's text. */
    public void addLine(String line) {
        lines.addElement(text(line));
    }

    /** Scrolls the alert text up one line; false at the top. */
    public boolean scrollTextUp() {
        if (first <= 0) {
            return false;
        }
        first--;
        return true;
    }

    /** Scrolls the alert text down one line; false when the last line shows. */
    public boolean scrollTextDown() {
        // page and total come from the last drawAlert. Before the first draw total is 0, so this
        // reports the end.
        if (first + page >= total) {
            return false;
        }
        first++;
        return true;
    }

    /** Draws the alert centred below y: title bar and wrapped text, with arrows when it scrolls. */
    public void drawAlert(Graphics g, int y) {
        Font font = SettingsScreen.smallFont;
        Font bold = SettingsScreen.boldFont;
        int x = PAD;
        int width = SettingsScreen.canvasWidth - 2 * PAD;
        Vector wrapped = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            Vector parts = GraphicsHelper.wrapText((String) lines.elementAt(i), font, width - 2 * PAD - 14, " ", 0);
            // An empty line still takes one blank row.
            if (parts.isEmpty()) {
                wrapped.addElement("");
            }
            for (int k = 0; k < parts.size(); k++) {
                wrapped.addElement(parts.elementAt(k));
            }
        }
        total = wrapped.size();
        int lineHeight = font.getHeight() + 1;
        int titleHeight = SettingsScreen.rowHeight;
        // At least one line fits, however little room there is.
        int fits = Math.max(1, (SettingsScreen.canvasHeight - y - 8 - titleHeight - 2 * PAD) / lineHeight);
        page = Math.min(fits, Math.max(total, 1));
        // Keeps first in range after the text has changed size since the last draw.
        first = Math.max(0, Math.min(first, total - page));
        int height = titleHeight + page * lineHeight + 2 * PAD;
        // Centred vertically in the space below y.
        int top = y + (SettingsScreen.canvasHeight - y - height) / 2;

        g.translate(x, 0);
        g.setClip(0, top, width, height);
        GraphicsHelper.drawFramedBox(g, 0, top, 0, width, height, null, WHITE, false);
        GraphicsHelper.drawButtonBackground(g, 0, top, 0, width, titleHeight, false, false);
        g.setClip(2, top, width - 4, height);
        g.setFont(bold);
        g.setColor(BLACK);
        g.drawString(fit(g, label, width - 2 * PAD), PAD, top + (titleHeight - bold.getHeight()) / 2, TOP_LEFT);
        g.setFont(font);
        int lineY = top + titleHeight + PAD;
        for (int i = first; i < first + page && i < total; i++) {
            g.drawString((String) wrapped.elementAt(i), PAD, lineY, TOP_LEFT);
            lineY += lineHeight;
        }
        if (first > 0) {
            GraphicsHelper.drawUpArrow(g, width - PAD - 12, top + titleHeight + PAD);
        }
        if (first + page < total) {
            GraphicsHelper.drawDownArrow(g, width - PAD - 12, top + height - PAD - 12);
        }
        g.translate(-x, 0);
        g.setClip(0, 0, SettingsScreen.canvasWidth, SettingsScreen.canvasHeight);
    }

    // ---- tab ----

    /** 1 private chat, 2 group chat, 3 room. */
    public int chatType() {
        return chatKind;
    }

    /** The IM service of the chat (1 own service). */
    public int serviceType() {
        return imType;
    }

    /** The IM category of the chat (1, 4, 5, 6, 7 or 8), as SettingsScreen.encodeState gives it. */
    public int getState() {
        return SettingsScreen.encodeState(imType);
    }

    /** The buddy's contact id; -1 when the chat is not with a known contact. */
    public int contactId() {
        return buddy == null ? -1 : buddy.contactId;
    }

    /** Whom the chat goes to: the room or group chat, or the buddy's name on the chat's service. */
    public String peerName() {
        if (chatId != null || buddy == null) {
            return chatId;
        }
        return participantAt((byte) getState());
    }

    /** The buddy's name on the service of the given IM category, or its user name, or its nickname. */
    public String participantAt(byte category) {
        if (buddy == null) {
            return chatId;
        }
        String handle;
        switch (category) {
            case 4:
                handle = buddy.mobile;
                break;
            case 5:
                handle = buddy.address;
                break;
            case 6:
                handle = buddy.work;
                break;
            case 7:
                handle = buddy.website;
                break;
            case 8:
                handle = buddy.email;
                break;
            default:
                handle = buddy.userName;
                break;
        }
        if (!GraphicsHelper.isEmptyString(handle)) {
            return handle;
        }
        return !GraphicsHelper.isEmptyString(buddy.userName) ? buddy.userName : buddy.nickname;
    }

    public String userName() {
        return buddy == null ? null : buddy.userName;
    }

    public String displayName() {
        return buddy == null ? null : buddy.nickname;
    }

    public String aliasName() {
        return buddy == null ? null : buddy.alias;
    }

    public String mobileNumber() {
        return buddy == null ? null : buddy.mobile;
    }

    public String emailAddress() {
        return buddy == null ? null : buddy.email;
    }

    /** The name the chat was opened with (the buddy's nickname). */
    public String fallbackId() {
        return displayName();
    }

    public void resetUnread() {
        unread = 0;
    }

    /**
     * Adds a message to the tab and repaints: the chat view when it shows this tab, otherwise the
     * tab header. An incoming message (origin 1) to a tab not in view counts as unread.
     */
    public void appendMessage(int origin, String from, String text, String keywords, short kind, int unusedId, int colour, String unusedTags) {
        messageView.addLine(origin, from, text, keywords, kind, unusedId, colour, unusedTags);
        ContactList tabs = screen.tabs;
        // The tab is in view only on the chat screen (6) and when it is the current tab.
        boolean inView = SettingsScreen.screenId == 6 && tabs != null && tabs.chatAt(tabs.current) == this;
        if (!inView && origin == 1) {
            unread++;
        }
        // Flag 2 redraws the chat view; flag 1 redraws the tab header, which shows the unread
        // count.
        screen.requestRepaint(inView ? 2 : 1);
    }

    /**
     * Adds a line to a line view. origin: 0 own message, 1 incoming, other values notices; from is
     * shown before the text; keywords are the emoticon keys in the text, drawn as their images;
     * colour -1 means the origin's colour. The message id and tag list are not shown.
     */
    public void addLine(int origin, String from, String text, String keywords, short kind, int unusedId, int colour, String unusedTags) {
        ChatItem line = new ChatItem();
        line.type = origin;
        line.label = from;
        line.text = text(text);
        line.detail = keywords;
        line.kind = kind;
        line.code = colour;
        synchronized (lines) {
            lines.addElement(line);
            if (lines.size() > MAX_LINES) {
                ChatItem oldest = (ChatItem) lines.elementAt(0);
                lines.removeElementAt(0);
                // first counts laid-out rows, so it moves back by the rows the dropped line took
                // (1 if it was never laid out). If the oldest line took 3 rows and first was 10,
                // first becomes 7.
                first = Math.max(0, first - (oldest.items != null ? oldest.items.size() : 1));
            }
        }
    }

    public boolean lineUp() {
        return messageView.scrollTo(messageView.first - 1, false);
    }

    public boolean lineDown() {
        return messageView.scrollTo(messageView.first + 1, false);
    }

    public boolean pageUp() {
        return messageView.scrollTo(messageView.first - viewRows(), false);
    }

    public boolean pageDown() {
        return messageView.scrollTo(messageView.first + viewRows(), false);
    }

    public boolean scrollToTop() {
        return messageView.scrollTo(0, false);
    }

    public boolean scrollToBottom() {
        // With end set, the target is ignored and the view goes to the last page.
        return messageView.scrollTo(0, true);
    }

    /** Draws the tab's lines in the content area below the tab strip. */
    public void drawDetail(Graphics g) {
        messageView.drawLines(g);
    }

    private static int viewRowHeight() {
        // Rows are at least 12 pixels plus 2, so emoticon images fit the row.
        return Math.max(SettingsScreen.smallFont.getHeight(), 12) + 2;
    }

    private static int viewRows() {
        return Math.max(1, (SettingsScreen.canvasHeight - SettingsScreen.listTop - 4) / viewRowHeight());
    }

    private static int viewWidth() {
        return SettingsScreen.canvasWidth - 4 - 2 * PAD - 14;
    }

    /** Lays out the lines not laid out for the current width; returns the number of rows. */
    private int layout() {
        int width = viewWidth();
        int rows = 0;
        for (int i = 0; i < lines.size(); i++) {
            ChatItem line = (ChatItem) lines.elementAt(i);
            // A line's items hold its laid-out rows and its value holds the width they were laid
            // out for. A line is re-flowed only when it is new or the width changed.
            if (line.items == null || line.value != width) {
                line.items = flow(line, width);
                line.value = width;
            }
            rows += line.items.size();
        }
        total = rows;
        return rows;
    }

    /** Scrolls a line view to row target (or the end); true when the view moved. */
    private boolean scrollTo(int target, boolean end) {
        synchronized (lines) {
            int max = Math.max(0, layout() - viewRows());
            // While following the end, first is moved to the bottom before the step, so a scroll
            // taken from the newest rows starts there.
            if (follow) {
                first = max;
            }
            target = end ? max : Math.max(0, Math.min(target, max));
            boolean moved = target != first;
            first = target;
            // Reaching the last page turns following back on, so new lines keep the view at the
            // bottom.
            follow = first >= max;
            return moved;
        }
    }

    private void drawLines(Graphics g) {
        Font font = SettingsScreen.smallFont;
        int top = SettingsScreen.listTop;
        int width = SettingsScreen.canvasWidth;
        int height = SettingsScreen.canvasHeight - top;
        int rowHeight = viewRowHeight();
        g.setClip(0, top, width, height);
        GraphicsHelper.drawFramedBox(g, 0, top, 0, width, height, null, WHITE, false);
        g.setClip(2, top + 2, width - 4, height - 4);
        g.setFont(font);
        int rows = viewRows();
        synchronized (lines) {
            int max = Math.max(0, layout() - rows);
            // While following, each draw shows the newest rows.
            first = follow ? max : Math.min(first, max);
            int row = 0;
            int y = top + 2;
            // Stops once the last visible row has been passed; the lines after it are not visited.
            for (int i = 0; i < lines.size() && row < first + rows; i++) {
                ChatItem line = (ChatItem) lines.elementAt(i);
                // The line's own colour wins. Otherwise own messages get OWN, incoming ones black,
                // and notices the grey of stored value 51.
                g.setColor(line.code >= 0 ? line.code : line.type == 0 ? OWN : line.type == 1 ? BLACK : GraphicsHelper.getStoredInt(51));
                // row counts every laid-out row, including the ones scrolled out of view, so first
                // is compared in rows, not lines.
                for (int k = 0; k < line.items.size(); k++, row++) {
                    if (row < first || row >= first + rows) {
                        continue;
                    }
                    Vector pieces = (Vector) line.items.elementAt(k);
                    int x = 2 + PAD;
                    for (int p = 0; p < pieces.size(); p++) {
                        Object piece = pieces.elementAt(p);
                        if (piece instanceof Image) {
                            Image img = (Image) piece;
                            g.drawImage(img, x, y + (rowHeight - img.getHeight()) / 2, TOP_LEFT);
                            x += img.getWidth();
                        } else {
                            g.drawString((String) piece, x, y + 1, TOP_LEFT);
                            x += font.stringWidth((String) piece);
                        }
                    }
                    y += rowHeight;
                }
            }
            if (first > 0) {
                GraphicsHelper.drawUpArrow(g, width - 2 - 12, top + 2);
            }
            if (first < max) {
                GraphicsHelper.drawDownArrow(g, width - 2 - 12, SettingsScreen.canvasHeight - 2 - 12);
            }
        }
        g.setClip(0, 0, width, SettingsScreen.canvasHeight);
    }

    /** Breaks a line into rows of pieces (Strings and emoticon Images) no wider than width. */
    private Vector flow(ChatItem line, int width) {
        Font font = SettingsScreen.smallFont;
        // The sender, when there is one, is shown as "from: text".
        String s = line.label != null ? new StringBuffer().append(line.label).append(": ").append(line.text).toString() : line.text;
        String[] keys = GraphicsHelper.isEmptyString(line.detail) ? null : GraphicsHelper.splitString(line.detail.trim(), " ");
        Vector tokens = new Vector();
        StringBuffer word = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            Image img = null;
            String found = null;
            // The first key in list order that starts at i and has a cached image wins. A key with
            // no cached image is left as plain text.
            for (int k = 0; keys != null && k < keys.length && img == null; k++) {
                if (keys[k].length() > 0 && s.startsWith(keys[k], i)) {
                    img = emoticon(keys[k]);
                    found = keys[k];
                }
            }
            if (img != null) {
                if (word.length() > 0) {
                    tokens.addElement(word.toString());
                    word.setLength(0);
                }
                tokens.addElement(img);
                i += found.length();
                continue;
            }
            char c = s.charAt(i++);
            if (c == '\n') {
                if (word.length() > 0) {
                    tokens.addElement(word.toString());
                    word.setLength(0);
                }
                // The line object itself marks a line break, since it can never be one of the
                // String or Image tokens.
                tokens.addElement(line);
                continue;
            }
            word.append(c);
            // A space ends a word and stays on its end, so rows break after spaces.
            if (c == ' ') {
                tokens.addElement(word.toString());
                word.setLength(0);
            }
        }
        if (word.length() > 0) {
            tokens.addElement(word.toString());
        }
        Vector rows = new Vector();
        Vector row = new Vector();
        int x = 0;
        for (int t = 0; t < tokens.size(); t++) {
            Object token = tokens.elementAt(t);
            if (token == line) {
                rows.addElement(row);
                row = new Vector();
                x = 0;
                continue;
            }
            int w = token instanceof Image ? ((Image) token).getWidth() : font.stringWidth((String) token);
            // A token that doesn't fit starts a new row, unless the row is still empty.
            if (x > 0 && x + w > width) {
                rows.addElement(row);
                row = new Vector();
                x = 0;
            }
            // A word wider than the whole width is cut by characters. Each cut keeps at least one
            // character, so the loop always ends.
            if (token instanceof String && w > width) {
                String rest = (String) token;
                while (font.stringWidth(rest) > width - x) {
                    int n = 1;
                    while (n < rest.length() && font.substringWidth(rest, 0, n + 1) <= width - x) {
                        n++;
                    }
                    row.addElement(rest.substring(0, n));
                    rows.addElement(row);
                    row = new Vector();
                    x = 0;
                    rest = rest.substring(n);
                }
                token = rest;
                w = font.stringWidth(rest);
            }
            row.addElement(token);
            x += w;
        }
        // The last row is always added, so empty text still gives one empty row.
        rows.addElement(row);
        return rows;
    }

    /** The image of a cached emoticon, or null. */
    private Image emoticon(String key) {
        ChatItem item = screen == null ? null : screen.findCachedItem(key);
        if (item == null) {
            return null;
        }
        if (item.image != null) {
            return item.image;
        }
        // An animated emoticon is shown by its first frame.
        return item.frames != null && item.frames.length > 0 ? item.frames[0] : null;
    }

    // ---- picker ----

    /** Gives the entry with this key its image and category, or adds the entry. */
    public synchronized void put(String category, Image image, String key) {
        for (int i = 0; i < items.size(); i++) {
            ChatItem entry = (ChatItem) items.elementAt(i);
            // A null key never matches, so such an entry is always appended.
            if (key != null && key.equals(entry.key)) {
                entry.image = image;
                if (category != null) {
                    entry.text = category;
                }
                return;
            }
        }
        items.addElement(new ChatItem(category, key, image));
    }

    public synchronized void add(ChatItem entry) {
        items.addElement(entry);
    }

    /**
     * Draws the picker: a grid of emoticons (their key while the image is not cached) or colour
     * swatches under a title bar with the selected entry's category. Returns the selected
     * emoticon's key when its image is not cached, else null.
     */
    public String render(Graphics g) {
        Font font = SettingsScreen.smallFont;
        int width = SettingsScreen.canvasWidth;
        int height = SettingsScreen.canvasHeight;
        int top = SettingsScreen.listTop;
        int cell = Math.max(SettingsScreen.rowHeight, 16);
        ChatItem chosen;
        synchronized (this) {
            g.setClip(0, 0, width, height);
            GraphicsHelper.drawButtonBackground(g, 0, 0, 0, width, top, false, false);
            g.setClip(0, 0, width, height);
            GraphicsHelper.drawFramedBox(g, 0, top, 0, width, height - top, null, WHITE, false);
            g.setClip(0, 0, width, height);
            int n = items.size();
            if (n == 0) {
                return null;
            }
            selected = Math.max(0, Math.min(selected, n - 1));
            chosen = (ChatItem) items.elementAt(selected);
            // Width less 8 pixels of padding and 14 for the arrows, divided into cells. It is at
            // least one column.
            columns = Math.max(1, (width - 8 - 14) / cell);
            page = Math.max(1, (height - top - 8) / cell);
            // first counts grid rows here. It scrolls only as far as needed to keep the selected
            // cell's row on screen.
            int selectedRow = selected / columns;
            if (selectedRow < first) {
                first = selectedRow;
            }
            if (selectedRow >= first + page) {
                first = selectedRow - page + 1;
            }
            g.setFont(SettingsScreen.boldFont);
            g.setColor(BLACK);
            g.drawString(fit(g, chosen.text, width - 2 * PAD), PAD, (top - SettingsScreen.boldFont.getHeight()) / 2, TOP_LEFT);
            g.setFont(font);
            for (int i = first * columns; i < n && i < (first + page) * columns; i++) {
                ChatItem entry = (ChatItem) items.elementAt(i);
                int x = PAD + (i % columns) * cell;
                int y = top + PAD + (i / columns - first) * cell;
                if (i == selected) {
                    g.setColor(GraphicsHelper.getStoredInt(43));
                    g.fillRect(x, y, cell, cell);
                }
                if (entry.image != null) {
                    g.drawImage(entry.image, x + (cell - entry.image.getWidth()) / 2, y + (cell - entry.image.getHeight()) / 2, TOP_LEFT);
                } else if (entry.key != null) {
                    g.setColor(BLACK);
                    g.setClip(x, y, cell, cell);
                    g.drawString(entry.key, x + 2, y + (cell - font.getHeight()) / 2, TOP_LEFT);
                    g.setClip(0, 0, width, height);
                } else {
                    g.setColor(entry.value);
                    g.fillRect(x + 3, y + 3, cell - 6, cell - 6);
                }
            }
            if (first > 0) {
                GraphicsHelper.drawUpArrow(g, width - PAD - 12, top + PAD);
            }
            if ((first + page) * columns < n) {
                GraphicsHelper.drawDownArrow(g, width - PAD - 12, height - PAD - 12);
            }
        }
        if (chosen.image != null || chosen.key == null) {
            return null;
        }
        // The cache is asked outside the picker's lock: caching an emoticon puts into the picker.
        Image img = screen == null ? null : emoticon(chosen.key);
        if (img == null) {
            return chosen.key;
        }
        // Stored on the entry so later draws find the image without asking the cache.
        chosen.image = img;
        return null;
    }

    public synchronized boolean scrollLeft() {
        return select(selected - 1);
    }

    public synchronized boolean scrollRight() {
        return select(selected + 1);
    }

    public synchronized boolean scrollUp() {
        return select(selected - columns);
    }

    /** One row down, or to the last entry when the last row is shorter. */
    public synchronized boolean scrollDown() {
        int n = items.size();
        if (selected + columns < n) {
            return select(selected + columns);
        }
        // With no full row below, this moves to the last entry only when that entry is on a lower
        // row. With 4 columns and 10 entries, selected 7 goes to 9, while selected 9 stays.
        return selected / columns < (n - 1) / columns && select(n - 1);
    }

    /** To the first entry of the next category, or a page down when there is one category. */
    public synchronized boolean skipForward() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        String category = ((ChatItem) items.elementAt(selected)).text;
        for (int i = selected + 1; i < n; i++) {
            if (!same(category, ((ChatItem) items.elementAt(i)).text)) {
                return select(i);
            }
        }
        // There is no later category, so this moves a page down, stopping at the last entry.
        return select(Math.min(n - 1, selected + columns * page));
    }

    /** To the start of this category, or of the one before, or a page up. */
    public synchronized boolean skipBack() {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        int start = categoryStart(selected);
        if (start < selected) {
            return select(start);
        }
        if (start > 0) {
            return select(categoryStart(start - 1));
        }
        return select(Math.max(0, selected - columns * page));
    }

    private int categoryStart(int i) {
        String category = ((ChatItem) items.elementAt(i)).text;
        while (i > 0 && same(category, ((ChatItem) items.elementAt(i - 1)).text)) {
            i--;
        }
        return i;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private boolean select(int i) {
        // Returns false when nothing would change, so callers can skip the repaint.
        if (i < 0 || i >= items.size() || i == selected) {
            return false;
        }
        selected = i;
        return true;
    }

    /** The selected emoticon's key, or null. */
    public synchronized String selectedText() {
        return items.isEmpty() ? null : ((ChatItem) items.elementAt(Math.min(selected, items.size() - 1))).key;
    }

    /** The selected colour, or -1 when the picker is empty. */
    public synchronized int selectedValue() {
        return items.isEmpty() ? -1 : ((ChatItem) items.elementAt(Math.min(selected, items.size() - 1))).value;
    }

    // ---- rooms panel ----

    /** 0 while the panel has no list (none yet, or one from a lost session), else 1. */
    public synchronized int getStatus() {
        return items.isEmpty() || needsRefresh ? 0 : 1;
    }

    public synchronized ChatItem itemAt(int i) {
        return i >= 0 && i < items.size() ? (ChatItem) items.elementAt(i) : null;
    }

    /** The "more" or loading row of category id. */
    public synchronized ChatItem findItem(int id) {
        return entry(3, id);
    }

    /** The category with this id. */
    public synchronized ChatItem lookupItem(int id) {
        return entry(1, id);
    }

    private ChatItem entry(int type, int id) {
        for (int i = 0; i < items.size(); i++) {
            ChatItem e = (ChatItem) items.elementAt(i);
            if (e.type == type && e.requestId == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds an entry. Rooms go to the end of their category's rooms, a "more" row after them, other
     * entries to the end; a category whose label was saved as checked (store "47") starts
     * checked, i.e. open. With select the entry becomes the selection.
     */
    public synchronized void addItem(ChatItem entry, boolean select) {
        ChatItem keep = itemAt(selected);
        int at = items.size();
        // Rooms and "more" rows are placed after their category, found by its id in requestId. An
        // entry with no known category goes to the end.
        ChatItem category = entry.type == 2 || entry.type == 3 ? entry(1, entry.requestId) : null;
        if (category != null) {
            at = items.indexOf(category) + 1;
            while (at < items.size()) {
                ChatItem e = (ChatItem) items.elementAt(at);
                // Skips past the category's rooms and "more" row. A room stops before the "more"
                // row, so that row stays last.
                if ((e.type != 2 && e.type != 3) || e.requestId != entry.requestId || (entry.type == 2 && e.type == 3)) {
                    break;
                }
                at++;
            }
            if (entry.type == 2) {
                category.expanded = true;
            }
        } else if (entry.type == 1 && entry.label != null) {
            String saved = GraphicsHelper.loadSelectedNames();
            if (saved != null && new StringBuffer().append(' ').append(saved).toString().indexOf(new StringBuffer().append(' ').append(entry.label).append(' ').toString()) >= 0) {
                entry.checked = true;
            }
        }
        items.insertElementAt(entry, at);
        if (select || keep == null) {
            selected = at;
        } else {
            // The insert can shift indices, so the selection follows the entry it was on.
            selected = items.indexOf(keep);
        }
        fixSelection();
    }

    /** Removes an entry; a category goes with its rooms and "more" row. */
    public synchronized void remove(ChatItem entry) {
        if (entry == null) {
            return;
        }
        ChatItem keep = itemAt(selected);
        if (entry.type == 1) {
            // Walks from the end so removing an entry doesn't shift the ones still to be checked.
            for (int i = items.size() - 1; i >= 0; i--) {
                ChatItem e = (ChatItem) items.elementAt(i);
                if ((e.type == 2 || e.type == 3) && e.requestId == entry.requestId) {
                    items.removeElementAt(i);
                }
            }
        }
        int at = items.indexOf(entry);
        items.removeElement(entry);
        // If the selected entry was removed, the selection moves to the entry before it.
        selected = keep != null && items.contains(keep) ? items.indexOf(keep) : Math.max(0, at - 1);
        fixSelection();
    }

    /** Checks or unchecks an entry; an unchecked category hides its rooms. */
    public synchronized void setChecked(boolean checked, ChatItem entry) {
        if (entry == null) {
            return;
        }
        entry.checked = checked;
        fixSelection();
    }

    /** Drops the rooms of category id, keeping its "more" row. */
    public synchronized void collapse(int id) {
        ChatItem keep = itemAt(selected);
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatItem e = (ChatItem) items.elementAt(i);
            if (e.type == 2 && e.requestId == id) {
                items.removeElementAt(i);
            }
        }
        ChatItem category = entry(1, id);
        if (category != null) {
            category.expanded = false;
        }
        if (keep != null && items.contains(keep)) {
            selected = items.indexOf(keep);
        } else if (category != null) {
            selected = items.indexOf(category);
        }
        fixSelection();
    }

    /** Rooms and "more" rows show only while their category is checked. */
    private boolean shown(int i) {
        ChatItem e = (ChatItem) items.elementAt(i);
        if (e.type != 2 && e.type != 3) {
            return true;
        }
        ChatItem category = entry(1, e.requestId);
        return category == null || category.checked;
    }

    private void fixSelection() {
        // shown() is false only when the entry's category exists, so indexOf finds it and the
        // selection moves onto the category.
        selected = Math.max(0, Math.min(selected, items.size() - 1));
        if (items.isEmpty() || shown(selected)) {
            return;
        }
        ChatItem category = entry(1, ((ChatItem) items.elementAt(selected)).requestId);
        selected = items.indexOf(category);
    }

    /** Up one entry, from the first to the last; false when nothing else shows. */
    public synchronized boolean moveUp() {
        int n = items.size();
        // k stays below n, so the current entry itself is never counted as a move.
        for (int k = 1; k < n; k++) {
            int i = (selected - k + n) % n;
            if (shown(i)) {
                selected = i;
                return true;
            }
        }
        return false;
    }

    /** Down one entry; from the last to the first unless stopAtEnd (a held key). */
    public synchronized boolean moveDown(boolean stopAtEnd) {
        int n = items.size();
        for (int i = selected + 1; i < n; i++) {
            if (shown(i)) {
                selected = i;
                return true;
            }
        }
        // Wraps to the top only when stopAtEnd is false.
        for (int i = 0; i < selected && !stopAtEnd; i++) {
            if (shown(i)) {
                selected = i;
                return true;
            }
        }
        return false;
    }

    public synchronized void jumpUp() {
        // Steps up to a page of shown entries and stops early at the first entry.
        for (int k = 0; k < panelRows() && stepShown(-1); k++) {
        }
    }

    public synchronized void jumpDown() {
        for (int k = 0; k < panelRows() && stepShown(1); k++) {
        }
    }

    public synchronized boolean jumpToStart() {
        boolean moved = false;
        while (stepShown(-1)) {
            moved = true;
        }
        return moved;
    }

    public synchronized boolean jumpToEnd() {
        boolean moved = false;
        while (stepShown(1)) {
            moved = true;
        }
        return moved;
    }

    /** Moves to the next shown entry in direction dir without wrapping. */
    private boolean stepShown(int dir) {
        for (int i = selected + dir; i >= 0 && i < items.size(); i += dir) {
            if (shown(i)) {
                selected = i;
                return true;
            }
        }
        return false;
    }

    private static int panelRows() {
        return Math.max(1, (SettingsScreen.canvasHeight - SettingsScreen.listTop - 4) / SettingsScreen.rowHeight);
    }

    /** Draws the panel below the tab strip; an empty panel shows the loading text (string 238). */
    public synchronized void drawPanel(Graphics g) {
        Font font = SettingsScreen.smallFont;
        Font bold = SettingsScreen.boldFont;
        int top = SettingsScreen.listTop;
        int width = SettingsScreen.canvasWidth;
        int height = SettingsScreen.canvasHeight - top;
        int rowHeight = SettingsScreen.rowHeight;
        g.setClip(0, top, width, height);
        GraphicsHelper.drawFramedBox(g, 0, top, 0, width, height, null, WHITE, false);
        g.setClip(2, top + 2, width - 4, height - 4);
        // shownAt maps a visible position to an item index; position is where the selection falls
        // among the shown entries.
        int[] shownAt = new int[items.size()];
        int count = 0;
        int position = 0;
        for (int i = 0; i < items.size(); i++) {
            if (shown(i)) {
                if (i == selected) {
                    position = count;
                }
                shownAt[count++] = i;
            }
        }
        if (count == 0) {
            g.setFont(font);
            g.setColor(GraphicsHelper.getStoredInt(51));
            g.drawString(fit(g, GraphicsHelper.getStoredString(238), width - 2 * PAD), width / 2, top + PAD, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, width, SettingsScreen.canvasHeight);
            return;
        }
        int rows = panelRows();
        if (position < first) {
            first = position;
        }
        if (position >= first + rows) {
            first = position - rows + 1;
        }
        // Keeps the last page full and first at or above 0.
        first = Math.max(0, Math.min(first, count - rows));
        int y = top + 2;
        for (int k = first; k < count && k < first + rows; k++) {
            ChatItem e = (ChatItem) items.elementAt(shownAt[k]);
            if (shownAt[k] == selected) {
                GraphicsHelper.drawButtonBackground(g, 0, y, 0, width, rowHeight, true, false);
                g.setClip(2, top + 2, width - 4, height - 4);
            }
            // Rooms and "more" rows of a known category are indented 10 pixels under it.
            int x = PAD + ((e.type == 2 || e.type == 3) && entry(1, e.requestId) != null ? 10 : 0);
            int textY = y + (rowHeight - font.getHeight()) / 2;
            int color = !e.enabled ? GraphicsHelper.getStoredInt(51) : e.type == 4 ? LINK : BLACK;
            g.setColor(color);
            g.setFont(e.type == 1 ? bold : font);
            if (e.type == 1) {
                int middle = y + rowHeight / 2;
                if (e.checked) {
                    // A checked (open) category gets a downward triangle, an unchecked one a
                    // right-pointing triangle.
                    g.fillTriangle(x, middle - 2, x + 8, middle - 2, x + 4, middle + 3);
                } else {
                    g.fillTriangle(x + 2, middle - 4, x + 2, middle + 4, x + 7, middle);
                }
                x += 12;
            }
            if (e.icon >= 0) {
                GraphicsHelper.drawSprite(g, e.icon, x, y + (rowHeight - 12) / 2, 20);
                x += 14;
            }
            g.setColor(color);
            g.drawString(fit(g, e.text, width - x - PAD - 14), x, textY, TOP_LEFT);
            y += rowHeight;
        }
        if (first > 0) {
            GraphicsHelper.drawUpArrow(g, width - 2 - 12, top + 2);
        }
        if (first + rows < count) {
            GraphicsHelper.drawDownArrow(g, width - 2 - 12, SettingsScreen.canvasHeight - 2 - 12);
        }
        g.setClip(0, 0, width, SettingsScreen.canvasHeight);
    }

    // ---- sound player ----

    /** Plays the audio bytes on a thread of its own; isDone turns true when it has finished. */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                play();
            }
        }).start();
    }

    public boolean isDone() {
        return done;
    }

    private void play() {
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), null);
            player.realize();
            player.prefetch();
            player.start();
            // Polls every 100 ms until the player stops.
            while (player.getState() == Player.STARTED) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
        } finally {
            // Reached after any failure too: the player is released and done is set, so isDone
            // always turns true.
            if (player != null) {
                player.close();
            }
            done = true;
        }
    }
}
