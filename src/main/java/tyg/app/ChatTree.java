package tyg.app;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.ServerLink;
import com.quavovia.Roshan.SettingsScreen;

/**
 * A form or a modal dialog of the canvas.
 *
 * As a form (title, screenId, text, groups) it holds the rows of that screen, one ChatItem each:
 * type, label (the name the canvas finds a row by), text (its value), detail (the text shown in
 * place of the value), checked (a ticked check box, an open drop-down), position (its field
 * number) and, for a drop-down, items (options with label and payload), choice (the highlighted
 * option) and value (the chosen one). Screens 18, 36 and 49 are text screens instead: the title
 * and the text, scrolled line by line.
 *
 * As a dialog (screen, kind, text) it is an overlay with a text and a running progress bar: kinds
 * 1 and 3 a box in the middle of the screen, 4 the splash over the whole screen, 5 a notice across
 * the top.
 */
public final class ChatTree {

    /** Row types. Captions and gaps take no focus. */
    private static final int TEXT = 0, PASSWORD = 1, CAPTION = 2, PICK = 3, GAP = 4, BUTTON = 5, CHECK = 6,
            NUMBER = 9, LINK = 10, DROPDOWN = 12;

    /**
     * The values of the form last built, field n under key n: a text, the value of a ticked check
     * box ("" when clear), the payload of the chosen option.
     */
    public static ChatSession formValues;

    /**
     * height is set by setText and only used by dialogs. kind picks the dialog layout described in
     * the class comment.
     */
    public int height, kind, returnScreen, screenType;
    public Vector items;

    private String title;
    /** The wrapped text of a text screen (its first boldLines lines are the title) or a dialog. */
    private Vector lines;
    private int boldLines;
    private int focus, top;
    private int fields;
    /** The roster's groups (BuddyList.groups: the live list) that the group drop-down offers. */
    private Vector groups;

    private SettingsScreen screen;
    private Timer timer;
    private boolean closed;
    private int frame;

    /**
     * Each form build replaces formValues, so the values of the form shown before are gone. Text
     * screens return before that point and leave formValues as it was.
     */
    public ChatTree(String title, int screenId, String text, Vector groups) {
        this.title = title;
        screenType = screenId;
        items = new Vector();
        if (screenId == 18 || screenId == 36 || screenId == 49) {
            // Title and text are wrapped to the same width. The title lines come first in lines
            // and boldLines counts them, so draw can set just those bold.
            int width = SettingsScreen.canvasWidth - 20;
            lines = wrap(title, SettingsScreen.boldFont, width);
            boldLines = lines.size();
            Vector body = wrap(text, SettingsScreen.smallFont, width);
            for (int i = 0; i < body.size(); i++) {
                lines.addElement(body.elementAt(i));
            }
            return;
        }
        formValues = new ChatSession();
        switch (screenId) {
            case 1: {
                // The type drop-down is field 0. Option 188 has no payload, so the default choice
                // made by select(type, 1) records an empty value under key 0.
                ChatItem type = dropDown(188);
                option(type, GraphicsHelper.getStoredString(218), "-1");
                option(type, GraphicsHelper.getStoredString(188), null);
                option(type, GraphicsHelper.getStoredString(206), "2");
                option(type, GraphicsHelper.getStoredString(344), "4");
                option(type, GraphicsHelper.getStoredString(141), "6");
                option(type, GraphicsHelper.getStoredString(18), "3");
                option(type, GraphicsHelper.getStoredString(363), "7");
                select(type, 1);
                field(TEXT, 328, text);
                // The group drop-down follows the text field, so on this form it is field 2.
                groups(groups);
                button(BUTTON, 74);
                break;
            }
            case 9:
                field(TEXT, 104, null);
                field(TEXT, 197, null);
                field(TEXT, 199, null);
                field(TEXT, 208, null);
                field(TEXT, 346, null);
                field(TEXT, 20, null);
                field(TEXT, 143, null);
                field(TEXT, 366, null);
                button(BUTTON, 74);
                break;
            case 13:
                field(TEXT, 285, SettingsScreen.connectionMode == 1 ? ServerLink.gatewayUrl : ServerLink.proxyHost);
                field(TEXT, 233, ServerLink.proxyPort);
                // variant 1 only makes the box draw as a radio. The value recorded by check does
                // not depend on it.
                check(306, null, SettingsScreen.connectionMode == 2).variant = 1;
                check(148, null, SettingsScreen.connectionMode == 1).variant = 1;
                button(BUTTON, 74);
                break;
            case 14:
            case 40:
                field(NUMBER, 199, null);
                button(BUTTON, 74);
                break;
            case 15:
                field(TEXT, 328, null);
                field(PASSWORD, 227, null);
                // getInt returns null for a missing entry, so config entries 8, 5 and 7 must exist
                // when this form is built.
                check(252, null, SettingsScreen.config.getInt((short) 8).intValue() == 1);
                check(27, null, SettingsScreen.config.getInt((short) 5).intValue() == 1);
                check(184, null, SettingsScreen.config.getInt((short) 7).intValue() == 1);
                // Auto-login of each IM service that is set up (flags 4, 5, 3, 7 and 21).
                if (SettingsScreen.service2Configured) {
                    // Positions are given in build order, so the key each service box takes
                    // depends on which of the services before it are set up.
                    check(206, null, SettingsScreen.getFlag(4) == 1);
                }
                if (SettingsScreen.service4Configured) {
                    check(344, null, SettingsScreen.getFlag(5) == 1);
                }
                if (SettingsScreen.service6Configured) {
                    check(141, null, SettingsScreen.getFlag(3) == 1);
                }
                if (SettingsScreen.service3Configured) {
                    check(18, null, SettingsScreen.getFlag(7) == 1);
                }
                if (SettingsScreen.service7Configured) {
                    check(363, null, SettingsScreen.getFlag(21) == 1);
                }
                button(BUTTON, 74);
                button(BUTTON, 86);
                button(BUTTON, 127);
                button(BUTTON, 247);
                break;
            case 17:
                field(PICK, 200, null);
                field(PICK, 201, null);
                check(46, null, SettingsScreen.getFlag(15) == 2);
                // SettingsScreen.updateBuddyRow drops the first button after 201 when the number
                // to call is known (always, from its callers); 47 saves the numbers and stays.
                button(BUTTON, 78);
                button(BUTTON, 47);
                button(LINK, 145);
                break;
            case 23:
                field(TEXT, 212, null);
                field(NUMBER, 199, null);
                button(BUTTON, 74);
                break;
            case 30:
                // Field 2, the terms box, is what register sends as ChatTree.formValues key 2.
                field(TEXT, 328, null);
                field(TEXT, 227, null);
                // When ticked, field 2 records "TC". When clear, it records the empty string.
                check(307, "TC", false);
                field(NUMBER, 199, null);
                field(TEXT, 268, null);
                button(LINK, 307);
                button(LINK, 145);
                button(BUTTON, 74);
                break;
            case 41:
                button(BUTTON, 262);
                button(BUTTON, 117);
                button(BUTTON, 298);
                break;
            case 43:
                button(BUTTON, 183);
                button(BUTTON, 248);
                button(BUTTON, 56);
                break;
            case 52:
                field(TEXT, 357, null);
                field(NUMBER, 199, null);
                groups(groups);
                button(BUTTON, 74);
                break;
            case 53:
                check(33, null, false);
                check(23, null, false);
                button(BUTTON, 4);
                button(BUTTON, 74);
                break;
            case 54:
                button(BUTTON, 306);
                button(BUTTON, 148);
                button(BUTTON, 189);
                break;
            case 57:
                field(TEXT, 328, text);
                groups(groups);
                check(289, null, false);
                button(BUTTON, 74);
                break;
        }
        // This is the first focusable row. An unknown screenId builds no rows and leaves focus at
        // -1.
        focus = seek(0, 1);
    }

    /**
     * A dialog has no rows and no form values, so formValues keeps the last form's values.
     */
    public ChatTree(SettingsScreen screen, int kind, String text) {
        this.screen = screen;
        this.kind = kind;
        setText(text);
    }

    // ---- building a form

    private ChatItem add(int type, String label, String value) {
        ChatItem row = new ChatItem();
        row.type = type;
        row.label = label;
        row.text = value;
        // Position -1 marks a row that record ignores: captions, gaps and buttons.
        row.position = -1;
        items.addElement(row);
        return row;
    }

    /** A field: its caption, the field and a gap. */
    private ChatItem field(int type, int labelId, String value) {
        String label = GraphicsHelper.getStoredString(labelId);
        add(CAPTION, label, null);
        ChatItem row = add(type, label, value);
        // Only fields and check boxes are numbered, starting at 0 in build order. For form 9 this
        // gives keys 0 to 7.
        row.position = fields++;
        record(row);
        add(GAP, null, null);
        return row;
    }

    /** A check box; its value is its label unless given. */
    private ChatItem check(int labelId, String value, boolean checked) {
        String label = GraphicsHelper.getStoredString(labelId);
        ChatItem row = add(CHECK, label, value == null ? label : value);
        row.checked = checked;
        row.position = fields++;
        record(row);
        return row;
    }

    private void button(int type, int labelId) {
        add(type, GraphicsHelper.getStoredString(labelId), null);
    }

    private ChatItem dropDown(int labelId) {
        // field records the drop-down before it has options, so its key holds an empty value until
        // select runs.
        ChatItem row = field(DROPDOWN, labelId, null);
        row.items = new Vector();
        return row;
    }

    private static void option(ChatItem row, String label, String payload) {
        ChatItem option = new ChatItem();
        option.label = label;
        option.payload = payload;
        row.items.addElement(option);
    }

    private void groups(Vector groups) {
        this.groups = groups;
        ChatItem row = dropDown(134);
        fillGroups(row);
        select(row, 0);
    }

    /**
     * The group drop-down's options: the default group (payload: its own label, sent as code -1),
     * a new group (no payload: the canvas asks for its name, and the form is not sent with it) and
     * the roster's groups as they are now.
     */
    private void fillGroups(ChatItem row) {
        row.items.removeAllElements();
        // The default group's payload is its own label, so the form value is that label, not a
        // number.
        option(row, GraphicsHelper.getStoredString(218), GraphicsHelper.getStoredString(218));
        option(row, GraphicsHelper.getStoredString(90), null);
        if (groups != null) {
            // The list is the roster's live one, so it is read under its own lock.
            synchronized (groups) {
                for (int i = 0; i < groups.size(); i++) {
                    BuddyInfo group = (BuddyInfo) groups.elementAt(i);
                    option(row, group.nickname, String.valueOf(group.groupId));
                }
            }
        }
    }

    /** Makes option index the chosen one of a drop-down. */
    private void select(ChatItem row, int index) {
        // index must be in range, since elementAt throws otherwise. Afterwards the chosen and
        // highlighted options are the same, and the row shows the option's label while its value
        // is the payload.
        ChatItem option = (ChatItem) row.items.elementAt(index);
        row.choice = index;
        row.value = index;
        row.text = option.payload;
        row.detail = option.label;
        record(row);
    }

    private void record(ChatItem row) {
        if (row.position >= 0) {
            // A check box records its text only while ticked and the empty string when clear.
            // Every other numbered row records its text, with null stored as the empty string.
            String value = row.type == CHECK && !row.checked ? null : row.text;
            formValues.put(new ChatItem((short) row.position, value == null ? "" : value));
        }
    }

    private ChatItem row(int i) {
        return (ChatItem) items.elementAt(i);
    }

    /** The first row from index on, stepping by dir, that takes the focus; -1 when none. */
    private int seek(int index, int dir) {
        // A start outside the rows returns -1 at once, which lets previous and next stay put at
        // either end.
        for (; index >= 0 && index < items.size(); index += dir) {
            int type = row(index).type;
            if (type != CAPTION && type != GAP) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Captions carry the same label as their field, so they are skipped and the field itself is
     * returned. The result is -1 when no row has the label.
     */
    private int find(int labelId) {
        String label = GraphicsHelper.getStoredString(labelId);
        for (int i = 0; i < items.size(); i++) {
            if (row(i).type != CAPTION && label.equals(row(i).label)) {
                return i;
            }
        }
        return -1;
    }

    private static Vector wrap(String text, Font font, int width) {
        return text == null ? new Vector() : GraphicsHelper.wrapText(text, font, width, " ", 0);
    }

    // ---- form rows

    /** The focused row. */
    public int focus() {
        return focus;
    }

    public int size() {
        return items.size();
    }

    public int typeAt(int i) {
        return row(i).type;
    }

    public String nameAt(int i) {
        return row(i).label;
    }

    public String valueAt(int i) {
        return row(i).text;
    }

    /** What the row shows: its display text, else its value (the call form keeps it as a recent number). */
    public String recordValue(int i) {
        return row(i).detail != null ? row(i).detail : row(i).text;
    }

    /** Sets the value; the row shows it until setSubText gives another text. */
    public void setValue(int i, String value) {
        ChatItem row = row(i);
        row.text = value;
        // Clearing detail makes the row show the new value instead of an older display text.
        row.detail = null;
        record(row);
    }

    /** The text the row shows in place of its value. */
    public void setSubText(int i, String text) {
        row(i).detail = text;
    }

    /** The login form's user name and password (null leaves the field empty). */
    public void setCredentials(String user, String password) {
        // Only for forms that have both rows (15 and 30), since find returns -1 otherwise.
        setValue(find(328), user);
        setValue(find(227), password);
    }

    /** Chooses the IM type (form 1) whose payload is this service number. */
    public void selectService(String service) {
        // Only for form 1. Every option whose payload matches is selected in turn, so the last
        // match wins. An option without a payload never matches.
        ChatItem row = row(find(188));
        for (int k = 0; k < row.items.size(); k++) {
            if (service.equals(((ChatItem) row.items.elementAt(k)).payload)) {
                select(row, k);
            }
        }
    }

    /** A ticked check box; an open drop-down. */
    public boolean isChecked(int i) {
        return row(i).checked;
    }

    public void setChecked(int i, boolean checked) {
        ChatItem row = row(i);
        // The group drop-down is told apart from the type drop-down by its label text.
        if (checked && row.type == DROPDOWN && row.label.equals(GraphicsHelper.getStoredString(134))) {
            // The group drop-down opens: a group made meanwhile (its "new group" option) is offered too.
            fillGroups(row);
            // The choice keeps its index, not its group. An index beyond the rebuilt list falls
            // back to the default group at 0.
            select(row, row.value < row.items.size() ? row.value : 0);
        }
        row.checked = checked;
        record(row);
    }

    /** Makes the highlighted option of a drop-down the chosen one. */
    public void commit(int i) {
        select(row(i), row(i).choice);
    }

    /** A drop-down closed without a choice: the highlight goes back to the chosen option. */
    public void cancelChoice(int i) {
        row(i).choice = row(i).value;
    }

    public void removeAt(int i) {
        items.removeElementAt(i);
        // Rows after the removed one shift up by one, so a focus past it follows its row. For
        // example, with focus 3, removing row 1 gives focus 2. Removing the last row while it has
        // focus moves focus onto the new last row.
        if (focus > i || focus == items.size()) {
            focus--;
        }
        // If the row now at focus takes no focus, the next focusable row below is used, else the
        // nearest one above. The result is -1 when none is left.
        int next = seek(focus, 1);
        focus = next >= 0 ? next : seek(focus, -1);
    }

    /** Up: the option above in an open drop-down, else the row above. */
    public void previous() {
        // An open drop-down keeps the focus and moves only its highlight, which stops at the first
        // option.
        ChatItem row = row(focus);
        if (row.type == DROPDOWN && row.checked) {
            if (row.choice > 0) {
                row.choice--;
            }
            return;
        }
        int i = seek(focus - 1, -1);
        if (i >= 0) {
            focus = i;
        }
    }

    /** Down: the option below in an open drop-down, else the row below. */
    public void next() {
        ChatItem row = row(focus);
        if (row.type == DROPDOWN && row.checked) {
            if (row.choice < row.items.size() - 1) {
                row.choice++;
            }
            return;
        }
        int i = seek(focus + 1, 1);
        if (i >= 0) {
            focus = i;
        }
    }

    // ---- text screens

    public void scrollUp() {
        if (top > 0) {
            top--;
        }
    }

    public void scrollDown() {
        // Scrolling stops once the last line is on screen.
        if (top + visibleLines() < lines.size()) {
            top++;
        }
    }

    private static int visibleLines() {
        // This keeps 4 pixels of margin. For example, a height of 204 with lines of 20 gives 10
        // lines.
        return (SettingsScreen.canvasHeight - 4) / SettingsScreen.lineHeight;
    }

    // ---- drawing

    public void draw(Graphics g) {
        int w = SettingsScreen.canvasWidth;
        int h = SettingsScreen.canvasHeight;
        g.setClip(0, 0, w, h);
        GraphicsHelper.drawTiledBackground(g, 0, 0, w, h);
        if (lines != null) {
            int y = 2;
            for (int i = top; i < lines.size() && i < top + visibleLines(); i++) {
                text(g, i < boldLines ? SettingsScreen.boldFont : SettingsScreen.smallFont, (String) lines.elementAt(i), 4, y, w - 8);
                y += SettingsScreen.lineHeight;
            }
            if (top > 0) {
                GraphicsHelper.drawUpArrow(g, w - 14, 2);
            }
            if (top + visibleLines() < lines.size()) {
                GraphicsHelper.drawDownArrow(g, w - 14, h - 14);
            }
            return;
        }
        int head = SettingsScreen.listTop;
        GraphicsHelper.drawButtonBackground(g, 0, 0, 2, w, head, false, false);
        g.setClip(0, 0, w, h);
        text(g, SettingsScreen.boldFont, title, 4, (head - SettingsScreen.fontHeight) / 2, w - 8);

        // Keep the focused row in view, with its caption when scrolling up to it.
        if (focus < top) {
            top = focus;
            // Captions directly above the focused row come into view with it.
            while (top > 0 && row(top - 1).type == CAPTION) {
                top--;
            }
        }
        // top never passes focus, so a row taller than the screen is still drawn from its top.
        while (top < focus && bottomOf(focus, head) > h) {
            top++;
        }
        int y = head + 2;
        int focusY = y;
        int i = top;
        for (; i < items.size() && y < h; i++) {
            int rowHeight = heightOf(row(i));
            if (i == focus) {
                focusY = y;
            }
            drawRow(g, row(i), y, rowHeight, i == focus, w);
            g.setClip(0, 0, w, h);
            y += rowHeight;
        }
        if (top > 0) {
            GraphicsHelper.drawUpArrow(g, w - 14, head + 2);
        }
        // The down arrow also shows when the last drawn row is cut off at the bottom.
        if (i < items.size() || y > h) {
            GraphicsHelper.drawDownArrow(g, w - 14, h - 14);
        }
        // focus must be a valid row here, but a form without focusable rows has focus -1.
        ChatItem focused = row(focus);
        if (focused.type == DROPDOWN && focused.checked) {
            drawOptions(g, focused, focusY, w, h);
        }
    }

    private int bottomOf(int index, int head) {
        int y = head + 2;
        for (int i = top; i <= index; i++) {
            y += heightOf(row(i));
        }
        return y;
    }

    private static int heightOf(ChatItem row) {
        switch (row.type) {
            case CAPTION:
                return SettingsScreen.lineHeight;
            case GAP:
                return SettingsScreen.lineHeight / 2;
            case BUTTON:
                // Buttons take 2 pixels more than they are drawn, leaving a gap between stacked
                // buttons.
                return SettingsScreen.rowHeight + 2;
            default:
                return SettingsScreen.rowHeight;
        }
    }

    private static void drawRow(Graphics g, ChatItem row, int y, int rowHeight, boolean focused, int w) {
        int textY = y + (rowHeight - SettingsScreen.fontHeight) / 2;
        switch (row.type) {
            case GAP:
                return;
            case CAPTION:
                text(g, SettingsScreen.smallFont, row.label, 4, textY, w - 8);
                return;
            case BUTTON:
                GraphicsHelper.drawButtonBackground(g, 0, y, 2, w, rowHeight - 2, focused, false);
                g.setClip(0, 0, w, SettingsScreen.canvasHeight);
                g.setFont(SettingsScreen.boldFont);
                g.setColor(GraphicsHelper.getStoredInt(124));
                g.drawString(GraphicsHelper.truncateWithEllipsis(row.label, w - 8, g), w / 2, textY - 1, Graphics.TOP | Graphics.HCENTER);
                return;
            case CHECK:
            case LINK:
                if (focused) {
                    GraphicsHelper.drawButtonBackground(g, 0, y, 2, w, rowHeight, true, false);
                    g.setClip(0, 0, w, SettingsScreen.canvasHeight);
                }
                if (row.type == LINK) {
                    text(g, SettingsScreen.smallFont, row.label, 4, textY, w - 8);
                    // The underline stops at the truncated width, like the text above it.
                    int end = 4 + Math.min(g.getFont().stringWidth(row.label), w - 8);
                    g.drawLine(4, textY + SettingsScreen.fontHeight - 1, end, textY + SettingsScreen.fontHeight - 1);
                } else {
                    if (row.variant == 1) {
                        GraphicsHelper.drawRadio(g, row.checked, 4, y + (rowHeight - 12) / 2);
                    } else {
                        GraphicsHelper.drawCheckbox(g, row.checked, 4, y + (rowHeight - 12) / 2);
                    }
                    text(g, SettingsScreen.smallFont, row.label, 20, textY, w - 24);
                }
                return;
            default:
                GraphicsHelper.drawFramedBox(g, 0, y, 0, w, rowHeight, null, focused ? 0xFFFFFF : GraphicsHelper.getStoredInt(123), false);
                g.setClip(0, 0, w, SettingsScreen.canvasHeight);
                String shown = row.detail != null ? row.detail : row.text;
                // The mask is one star per character and is applied to the display text as well as
                // the value.
                if (row.type == PASSWORD && shown != null) {
                    StringBuffer stars = new StringBuffer();
                    for (int k = 0; k < shown.length(); k++) {
                        stars.append('*');
                    }
                    shown = stars.toString();
                }
                int room = w - 8;
                if (row.type == PICK || row.type == DROPDOWN) {
                    GraphicsHelper.drawDownArrow(g, w - 16, y + (rowHeight - 12) / 2);
                    // This keeps 14 pixels for the arrow at the right edge.
                    room -= 14;
                }
                text(g, SettingsScreen.smallFont, shown, 4, textY, room);
        }
    }

    /** The options of an open drop-down, below its box (above when they don't fit), the highlighted one in view. */
    private static void drawOptions(Graphics g, ChatItem row, int y, int w, int h) {
        int rowHeight = SettingsScreen.rowHeight;
        // This is as many option rows as fit below the header, less one, but at least one. For
        // example, h 200, listTop 40 and rowHeight 20 give 7.
        int count = Math.min(row.items.size(), Math.max(1, (h - SettingsScreen.listTop) / rowHeight - 1));
        y += rowHeight;
        if (y + count * rowHeight > h) {
            // When the list would run off the bottom, it goes above the box and ends where the box
            // starts, but never above the header.
            y = Math.max(SettingsScreen.listTop, y - rowHeight - count * rowHeight);
        }
        // This scrolls just far enough for the highlight to be the last row shown. With 7 rows and
        // choice 9, options 3 to 9 are drawn.
        int first = row.choice >= count ? row.choice - count + 1 : 0;
        for (int k = first; k < first + count; k++) {
            GraphicsHelper.drawButtonBackground(g, 0, y, 2, w, rowHeight, k == row.choice, false);
            g.setClip(0, 0, w, h);
            text(g, SettingsScreen.smallFont, ((ChatItem) row.items.elementAt(k)).label, 8, y + (rowHeight - SettingsScreen.fontHeight) / 2, w - 16);
            y += rowHeight;
        }
    }

    private static void text(Graphics g, Font font, String s, int x, int y, int width) {
        if (s != null) {
            g.setFont(font);
            g.setColor(GraphicsHelper.getStoredInt(124));
            g.drawString(GraphicsHelper.truncateWithEllipsis(s, width, g), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- dialogs

    /** Starts the progress bar: it moves on every half second. */
    public synchronized void start() {
        // A dialog closed before it starts never gets a timer. start and close share the lock, so
        // neither runs halfway through the other.
        if (closed) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // This runs on the timer thread. drawOverlay uses only frame % 2, so the bar
                // alternates between two frames.
                frame++;
                screen.requestRepaint(16);
            }
        }, 500, 500);
    }

    public synchronized void close() {
        closed = true;
        if (timer != null) {
            // timer is null when close comes before start.
            timer.cancel();
        }
    }

    public void setText(String text) {
        lines = wrap(text, SettingsScreen.boldFont, SettingsScreen.canvasWidth - 12);
        // The splash fills the screen, and other dialogs fit their text plus 24 pixels. For
        // example, 3 lines of 14 pixels give 66.
        height = kind == 4 ? SettingsScreen.canvasHeight : lines.size() * SettingsScreen.lineHeight + 24;
    }

    /**
     * full draws the box anew (background and text); otherwise only the progress bar moves on. The
     * splash and the notice always draw whole: the splash's first paint is a partial one, and the
     * canvas redraws the screen under a notice on every paint.
     */
    public void drawOverlay(Graphics g, boolean full) {
        int w = SettingsScreen.canvasWidth;
        int h = SettingsScreen.canvasHeight;
        int y = kind == 4 || kind == 5 ? 0 : (h - height) / 2;
        // The block is the text plus 12 pixels for the bar, centred in the dialog. With 3 lines of
        // 14 it is 54, so in a 66-pixel box the text starts 6 below y and the bar ends at the
        // block's bottom.
        int block = lines.size() * SettingsScreen.lineHeight + 12;
        int textY = y + (height - block) / 2;
        g.setClip(0, 0, w, h);
        if (full || kind == 4 || kind == 5) {
            GraphicsHelper.drawButtonBackground(g, 0, y, 2, w, height, false, false);
            g.setClip(0, 0, w, h);
            g.setFont(SettingsScreen.boldFont);
            g.setColor(GraphicsHelper.getStoredInt(124));
            for (int i = 0; i < lines.size(); i++) {
                g.drawString((String) lines.elementAt(i), w / 2, textY + i * SettingsScreen.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The bar is drawn on every call, full or not, so it moves on a partial paint.
        GraphicsHelper.drawProgressBar(g, 6, textY + block - 8, w - 12, 8, frame % 2);
        g.setClip(0, 0, w, h);
    }
}
