package tyg.app;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.SettingsScreen;

/**
 * One page of the browser tab: the tokens of a reply (GraphicsHelper.readTokens) laid out as
 * wrapped text, links, images and form fields, with one focused element and a scroll position.
 * Kinds of the focused element: 2 link, submit button or upload link, 3 text field, 4 password
 * field, 6 external link, 7 photo, 8 drop-down; 1 when nothing is focused. Selecting an element
 * yields {code, target, extra}: code 0 link, 1 form submit (extra = the form's query), 2 photo,
 * 3 upload, 4 external link.
 */
public final class ContactMenu {

    private static final int LINK_COLOR = 0x0000FF;
    private static final int FOCUS_COLOR = 0xC8DCFF;
    private static final int BOX_COLOR = 0x808080;
    /**
     * Upper-case digits for the %XX escapes of encode.
     */
    private static final String HEX = "0123456789ABCDEF";

    public String url;
    public String query;
    public String title;
    // set when the user stops the page; the cache's repaint thread then idles
    public boolean stopped;
    // set once the reply is laid out
    public boolean loaded;
    // set once every image of the page has been requested
    public boolean downloadsDone;
    // image URLs still to request, in page order
    public Vector pendingFiles = new Vector();
    public long expiresAt;
    public Vector lines;
    // the page's own options menu (type 38, one entry per menu tag), or null
    public ChatItem optionsMenu;

    private SettingsScreen canvas;
    private ContactItem cache;
    private Font font;
    // every element in page order; a relayout reuses them, so typed values and choices stay
    private Vector elements = new Vector();
    /**
     * The elements that take focus, in page order. build replaces this vector, and focus indexes
     * it.
     */
    private Vector focusables = new Vector();
    private Vector pieces = new Vector();
    private int contentHeight;
    private int scrollY;
    /**
     * -1 when nothing is focused.
     */
    private int focus = -1;
    // option highlighted while a drop-down is open
    private int highlight;

    public ContactMenu(SettingsScreen canvas, ContactItem cache, String url, String query) {
        this.canvas = canvas;
        this.cache = cache;
        this.url = url;
        this.query = query;
    }

    /** Lays out lines with the font of g and queues the images the cache does not hold. */
    public void layout(Graphics g) {
        font = g.getFont();
        // With true, images the cache lacks are queued in pendingFiles.
        build(true);
        loaded = true;
    }

    /** Makes a cached page ready to be shown again: from the top, with its images queued anew. */
    public void restore() {
        stopped = false;
        downloadsDone = false;
        scrollY = 0;
        focus = -1;
        // build ends with scrollTo(0), which focuses the first element in view.
        // pendingFiles.contains keeps images still queued from being added twice.
        build(true);
    }

    /**
     * Draws the page below the tab header. Each paint also requests the next image of the page
     * and, once all are requested, the next prefetch page.
     */
    public void paint(Graphics g) {
        int top = SettingsScreen.listTop;
        GraphicsHelper.drawFramedBox(g, 0, top, 2, SettingsScreen.canvasWidth, SettingsScreen.canvasHeight - top, null, 0xFFFFFF, false);
        if (!loaded) {
            return;
        }
        // One image request goes out per paint. Prefetch pages are requested only once
        // downloadsDone is set.
        if (!downloadsDone) {
            cache.loadNextPending();
        } else {
            prefetch();
        }
        // build replaces pieces, so the loop works on a local reference and reads it again after a
        // relayout.
        Vector list = pieces;
        // an image that has arrived since the last layout may change the layout
        for (int i = 0; i < list.size(); i++) {
            Piece p = (Piece) list.elementAt(i);
            if (p.waiting && cache.getEntry(p.src) != null) {
                build(false);
                list = pieces;
                // One relayout covers every image that has arrived, so the scan stops here.
                break;
            }
        }
        int viewX = 4;
        int viewY = top + 2;
        g.setClip(viewX, viewY, ContactItem.viewWidth, ContactItem.viewHeight);
        g.setFont(font);
        Element focused = focused();
        for (int i = 0; i < list.size(); i++) {
            Piece p = (Piece) list.elementAt(i);
            int x = viewX + p.x;
            int y = viewY + p.y - scrollY;
            // Pieces wholly above or below the view are skipped.
            if (y + p.h <= viewY || y >= viewY + ContactItem.viewHeight) {
                continue;
            }
            boolean on = p.element != null && p.element == focused;
            if (p.text != null) {
                if (on) {
                    g.setColor(FOCUS_COLOR);
                    g.fillRect(x, y, p.w, p.h);
                }
                g.setColor(p.color);
                // 20 is Graphics.TOP | Graphics.LEFT.
                g.drawString(p.text, x, y + 1, 20);
            } else if (p.src != null) {
                g.setColor(on ? LINK_COLOR : BOX_COLOR);
                if (p.image != null) {
                    g.drawImage(p.image, x, y, 20);
                }
                // A box marks an image not yet loaded, and also the focused image.
                if (p.image == null || on) {
                    g.drawRect(x, y, p.w - 1, p.h - 1);
                }
            } else {
                drawField(g, p.element, x, y, p.w, p.h, on);
            }
        }
        // Drawn after all pieces so the option list covers them.
        if (focused != null && focused.kind == 8 && cache.expanded) {
            drawOptions(g, focused, viewY + focused.bottom - scrollY);
        }
        if (scrollY > 0) {
            GraphicsHelper.drawUpArrow(g, viewX + ContactItem.viewWidth - 12, viewY);
        }
        if (scrollY + ContactItem.viewHeight < contentHeight) {
            GraphicsHelper.drawDownArrow(g, viewX + ContactItem.viewWidth - 12, viewY + ContactItem.viewHeight - 12);
        }
    }

    /**
     * Selects the focused element. A text field opens the text box (dialog type 47, answered by
     * handleInput) and a drop-down opens its option list; both return null. Links and buttons
     * return {code, target, extra}.
     */
    public String[] selectFocused() {
        Element e = focused();
        if (e == null) {
            return null;
        }
        if (e.kind == 3 || e.kind == 4) {
            canvas.showTextBox(e.label, e.value, 320, e.kind == 4 ? TextField.PASSWORD : TextField.ANY, 47);
            return null;
        }
        if (e.kind == 8) {
            highlight = e.choice;
            // A drop-down with no options never opens.
            cache.expanded = e.options.size() > 0;
            return null;
        }
        // extra is the form's query only for submit buttons, the only elements with fields.
        return new String[] {e.code, e.target, e.fields != null ? formQuery(e.fields) : null};
    }

    /** The text typed for the focused text field. */
    public void handleInput(String text) {
        Element e = focused();
        if (e != null && (e.kind == 3 || e.kind == 4)) {
            e.value = text;
        }
    }

    /** The kind of the focused element, 1 when none. */
    public int focusedKind() {
        Element e = focused();
        return e != null ? e.kind : 1;
    }

    /** Down: the open drop-down's next option, else the next link in view, else scrolls. */
    public void scrollDown() {
        Element e = focused();
        if (e != null && e.kind == 8 && cache.expanded) {
            // highlight stops at the last option; it does not wrap.
            if (highlight < e.options.size() - 1) {
                highlight++;
            }
            return;
        }
        for (int i = focus + 1; i < focusables.size(); i++) {
            Element next = (Element) focusables.elementAt(i);
            // Elements wholly above the view are passed over. The first one starting inside the
            // view takes the focus. One starting below the view ends the search, and the page
            // scrolls instead.
            if (next.bottom <= scrollY) {
                continue;
            }
            if (next.top < scrollY + ContactItem.viewHeight) {
                focus = i;
                reveal(next);
                return;
            }
            break;
        }
        scrollTo(scrollY + ContactItem.scrollStep);
    }

    /** Up: the open drop-down's previous option, else the previous link in view, else scrolls. */
    public void scrollUp() {
        Element e = focused();
        if (e != null && e.kind == 8 && cache.expanded) {
            if (highlight > 0) {
                highlight--;
            }
            return;
        }
        // With nothing focused, the search starts from the last element.
        for (int i = (focus == -1 ? focusables.size() : focus) - 1; i >= 0; i--) {
            Element previous = (Element) focusables.elementAt(i);
            if (previous.top >= scrollY + ContactItem.viewHeight) {
                continue;
            }
            if (previous.bottom > scrollY) {
                focus = i;
                reveal(previous);
                return;
            }
            break;
        }
        scrollTo(scrollY - ContactItem.scrollStep);
    }

    public void pageDown() {
        scrollTo(scrollY + ContactItem.pageHeight);
    }

    public void pageUp() {
        scrollTo(scrollY - ContactItem.pageHeight);
    }

    /** Closes the open drop-down on its highlighted option (the cache's collapse). */
    public void chooseHighlighted() {
        Element e = focused();
        if (e != null && e.kind == 8 && cache.expanded) {
            // Only the choice is set; expanded is left for the cache to clear.
            e.choice = highlight;
        }
    }

    private Element focused() {
        Vector list = focusables;
        // Read once, so the range check and the lookup use the same vector and index.
        int index = focus;
        return index >= 0 && index < list.size() ? (Element) list.elementAt(index) : null;
    }

    private void scrollTo(int y) {
        // min comes before max, so a page shorter than the view gives 0. contentHeight 100 and
        // viewHeight 200 give max(0, -100) = 0.
        scrollY = Math.max(0, Math.min(y, contentHeight - ContactItem.viewHeight));
        // a focused element scrolled out of view gives the focus to the first one in view
        Element e = focused();
        // An element still partly in view keeps the focus.
        if (e != null && e.bottom > scrollY && e.top < scrollY + ContactItem.viewHeight) {
            return;
        }
        focus = -1;
        for (int i = 0; i < focusables.size(); i++) {
            e = (Element) focusables.elementAt(i);
            if (e.bottom > scrollY && e.top < scrollY + ContactItem.viewHeight) {
                focus = i;
                return;
            }
        }
    }

    private void reveal(Element e) {
        if (e.bottom > scrollY + ContactItem.viewHeight) {
            // Aligns the element's bottom with the view's bottom. When the element is taller than
            // the view, its top is aligned with the view's top instead: top 100, bottom 400 and
            // viewHeight 200 scroll to 100.
            scrollTo(Math.min(e.top, e.bottom - ContactItem.viewHeight));
        } else if (e.top < scrollY) {
            scrollTo(e.top);
        }
    }

    /** Requests prefetch pages until one has to come from the network. */
    private void prefetch() {
        Vector urls = cache.prefetchUrls;
        while (urls.size() > 0) {
            String next = resolve((String) urls.firstElement());
            // The URL is removed before loading, so each one is requested once.
            urls.removeElementAt(0);
            cache.loadPage(next, null, true, true);
            // Cached pages load one after another in one call. The first page that has to come
            // from the network ends the call, and the next paint goes on.
            if (!cache.fromCache) {
                return;
            }
        }
    }

    /**
     * Turns lines into pieces placed left to right and wrapped at the view width. With queue, the
     * images not in the cache are added to pendingFiles.
     */
    private void build(boolean queue) {
        Vector list = new Vector();
        Vector links = new Vector();
        Vector menu = new Vector();
        String pageTitle = null;
        // x, y and height of the row being filled
        int[] at = {0, 0, ContactItem.lineHeight};
        int count = 0;
        Element link = null;
        Element select = null;
        boolean newSelect = false;
        Vector form = null;
        String action = null;
        boolean inTitle = false;
        boolean inOption = false;
        boolean optionSelected = false;
        String optionValue = null;
        for (int i = 0; i < lines.size(); i++) {
            String token = (String) lines.elementAt(i);
            if (!token.startsWith("<")) {
                // Text inside title only names the page; its last text token wins.
                if (inTitle) {
                    pageTitle = token.trim();
                } else if (select != null) {
                    // Options are recorded only on the first layout, so a relayout neither repeats
                    // them nor loses the choice.
                    if (inOption && newSelect) {
                        String label = token.trim();
                        if (optionSelected) {
                            select.choice = select.options.size();
                        }
                        select.options.addElement(new String[] {label, optionValue != null ? optionValue : label});
                    }
                    // Only the first text token after an option tag is its label. Text in a select
                    // outside an option is dropped.
                    inOption = false;
                } else {
                    addText(list, token, link != null ? LINK_COLOR : 0, link, at);
                }
                continue;
            }
            Vector attrs = GraphicsHelper.parseAttributes(token);
            String tag = ((String) attrs.elementAt(0)).toLowerCase();
            // Elements are matched by their order in lines. On a relayout the count-th element
            // already exists and keeps its kind, typed value and choice; only a new one is filled
            // from the attributes.
            boolean fresh = count == elements.size();
            if (tag.equals("br")) {
                newLine(at);
            } else if (tag.equals("title")) {
                inTitle = true;
            } else if (tag.equals("/title")) {
                inTitle = false;
            } else if (tag.equals("a")) {
                String href = attr(attrs, "href");
                link = null;
                if (href != null) {
                    link = element(count++);
                    if (fresh) {
                        String type = attr(attrs, "type");
                        link.kind = 2;
                        link.code = "0";
                        // Photo and upload targets keep the raw href; links and external links are
                        // resolved.
                        link.target = resolve(href);
                        if ("external".equals(type)) {
                            link.kind = 6;
                            link.code = "4";
                        } else if ("photo".equals(type)) {
                            link.kind = 7;
                            link.code = "2";
                            link.target = href;
                        } else if ("upload".equals(type)) {
                            link.code = "3";
                            link.target = href;
                        }
                    }
                    links.addElement(link);
                }
            } else if (tag.equals("/a")) {
                link = null;
            } else if (tag.equals("img")) {
                String src = resolve(attr(attrs, "src"));
                if (src != null) {
                    ChatItem entry = cache.getEntry(src);
                    Image image = entry != null ? entry.image : null;
                    // A cached image gives its real size. Otherwise the width and height
                    // attributes are used, each defaulting to one line height.
                    Piece p = place(list, image != null ? image.getWidth() : number(attr(attrs, "width")),
                            image != null ? image.getHeight() : number(attr(attrs, "height")), at);
                    p.src = src;
                    p.image = image;
                    p.waiting = entry == null;
                    p.element = link;
                    // contains stops an image used twice, or met again on a relayout with queue,
                    // from being queued twice.
                    if (entry == null && queue && !pendingFiles.contains(src)) {
                        pendingFiles.addElement(src);
                    }
                }
            } else if (tag.equals("form")) {
                form = new Vector();
                action = resolve(attr(attrs, "action"));
            } else if (tag.equals("/form")) {
                form = null;
                action = null;
            } else if (tag.equals("input")) {
                Element e = element(count++);
                if (fresh) {
                    String type = attr(attrs, "type");
                    e.name = attr(attrs, "name");
                    e.value = attr(attrs, "value");
                    // The label attribute is used, else the field name.
                    e.label = attr(attrs, "label") != null ? attr(attrs, "label") : e.name;
                    if ("submit".equals(type)) {
                        e.kind = 2;
                        e.code = "1";
                        e.target = action;
                        // The form's vector is shared, so fields that come after the button in the
                        // same form are submitted too.
                        e.fields = form;
                        e.label = e.value;
                    } else {
                        // Hidden fields (kind 0) are not drawn or focused but still go into the
                        // form's query.
                        e.kind = "hidden".equals(type) ? 0 : "password".equals(type) ? 4 : 3;
                        if (form != null) {
                            form.addElement(e);
                        }
                    }
                }
                if (e.kind != 0) {
                    // A button is its label's width plus 8; a text field is half the view.
                    int w = e.kind == 2 ? font.stringWidth(e.label != null ? e.label : "") + 8 : ContactItem.viewWidth / 2;
                    place(list, w, ContactItem.lineHeight + 2, at).element = e;
                    // A submit button outside any form has no target and can't take focus.
                    if (e.kind != 2 || e.target != null) {
                        links.addElement(e);
                    }
                }
            } else if (tag.equals("select")) {
                select = element(count++);
                newSelect = fresh;
                if (fresh) {
                    select.kind = 8;
                    select.name = attr(attrs, "name");
                    select.options = new Vector();
                    if (form != null) {
                        form.addElement(select);
                    }
                }
            } else if (tag.equals("option")) {
                inOption = true;
                optionValue = attr(attrs, "value");
                optionSelected = false;
                // Attribute 0 is the tag name. Any attribute starting with "selected" marks the
                // option.
                for (int j = 1; j < attrs.size(); j++) {
                    optionSelected |= ((String) attrs.elementAt(j)).toLowerCase().startsWith("selected");
                }
            } else if (tag.equals("/select") && select != null) {
                int w = 0;
                for (int j = 0; j < select.options.size(); j++) {
                    w = Math.max(w, font.stringWidth(optionLabel(select, j)));
                }
                // 18 is drawField's 6 pixels of margin plus its 12 for the arrow, so the widest
                // label fits exactly. The field is never wider than the view.
                place(list, Math.min(w + 18, ContactItem.viewWidth), ContactItem.lineHeight + 2, at).element = select;
                // A drop-down without options can't take focus.
                if (select.options.size() > 0) {
                    links.addElement(select);
                }
                select = null;
            } else if (tag.equals("menu")) {
                String href = attr(attrs, "href");
                String label = attr(attrs, "label");
                if (href != null && label != null) {
                    ChatItem entry = new ChatItem();
                    entry.targetName = label;
                    entry.payload = resolve(href);
                    menu.addElement(entry);
                }
            }
        }
        // element bounds, for focus and scrolling
        for (int i = 0; i < elements.size(); i++) {
            Element e = (Element) elements.elementAt(i);
            // Elements with no piece, such as hidden fields, keep top MAX_VALUE and bottom 0, so
            // none of them counts as in view.
            e.top = Integer.MAX_VALUE;
            e.bottom = 0;
        }
        for (int i = 0; i < list.size(); i++) {
            Piece p = (Piece) list.elementAt(i);
            if (p.element != null) {
                // A link wrapped over several rows spans from its first piece's top to its last
                // piece's bottom.
                p.element.top = Math.min(p.element.top, p.y);
                p.element.bottom = Math.max(p.element.bottom, p.y + p.h);
            }
        }
        title = pageTitle;
        ChatItem options = null;
        if (menu.size() > 0) {
            options = new ChatItem(38, pageTitle != null ? pageTitle : GraphicsHelper.getStoredString(193), false);
            options.items = menu;
        }
        optionsMenu = options;
        // The last row counts only if something was placed in it: at = {30, 40, 16} gives 56, and
        // at = {0, 40, 16} gives 40.
        contentHeight = at[1] + (at[0] > 0 ? at[2] : 0);
        focusables = links;
        pieces = list;
        // Clamps the old position to the new height and moves the focus into view.
        scrollTo(scrollY);
    }

    private Element element(int index) {
        if (index < elements.size()) {
            return (Element) elements.elementAt(index);
        }
        Element e = new Element();
        elements.addElement(e);
        return e;
    }

    /** Places text from the row position on, breaking rows after words. */
    private void addText(Vector list, String text, int color, Element owner, int[] at) {
        int start = 0;
        while (start < text.length()) {
            // Spaces at the start of a row are dropped, so text of only spaces adds nothing.
            if (at[0] == 0) {
                while (start < text.length() && text.charAt(start) == ' ') {
                    start++;
                }
                if (start == text.length()) {
                    return;
                }
            }
            // A word may be cut only at the start of a row. Mid-row, a word too long for the rest
            // of the row first moves to a new row.
            int end = fit(text, start, ContactItem.viewWidth - at[0], at[0] == 0);
            // Nothing fits in the rest of this row. The next pass starts a new row, where cutting
            // is allowed.
            if (end == start) {
                newLine(at);
                continue;
            }
            Piece p = new Piece();
            p.text = text.substring(start, end);
            p.x = at[0];
            p.y = at[1];
            p.w = font.stringWidth(p.text);
            p.h = ContactItem.lineHeight;
            p.color = color;
            p.element = owner;
            list.addElement(p);
            // Text pieces follow each other without the 2 pixel gap that place leaves.
            at[0] += p.w;
            start = end;
            if (start < text.length()) {
                newLine(at);
            }
        }
    }

    /**
     * The end of the longest run from start that fits room and ends before a space or at the end;
     * with cut, a word wider than room is cut where it stops fitting.
     */
    private int fit(String text, int start, int room, boolean cut) {
        int end = text.length();
        while (end > start) {
            if (font.substringWidth(text, start, end - start) <= room) {
                return end;
            }
            // Steps back to the previous space. With none, lastIndexOf gives -1 and the loop ends.
            end = text.lastIndexOf(' ', end - 1);
        }
        if (!cut) {
            return start;
        }
        // At least one character is taken even if it is wider than room, so addText always moves
        // on.
        end = start + 1;
        while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= room) {
            end++;
        }
        return end;
    }

    private static Piece place(Vector list, int w, int h, int[] at) {
        // A piece wider than the view gets a row of its own, without an empty row before it.
        if (at[0] > 0 && at[0] + w > ContactItem.viewWidth) {
            newLine(at);
        }
        Piece p = new Piece();
        p.x = at[0];
        p.y = at[1];
        p.w = w;
        p.h = h;
        // Placed pieces are 2 pixels apart.
        at[0] += w + 2;
        at[2] = Math.max(at[2], h);
        list.addElement(p);
        return p;
    }

    private static void newLine(int[] at) {
        at[1] += at[2];
        at[0] = 0;
        at[2] = ContactItem.lineHeight;
    }

    private void drawField(Graphics g, Element e, int x, int y, int w, int h, boolean on) {
        g.setColor(on ? FOCUS_COLOR : 0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(BOX_COLOR);
        g.drawRect(x, y, w - 1, h - 1);
        String text = e.kind == 8 ? optionLabel(e, e.choice) : e.kind == 2 ? e.label : e.value;
        int room = w - 6;
        if (e.kind == 8) {
            GraphicsHelper.drawDownArrow(g, x + w - 13, y + (h - 12) / 2);
            room -= 12;
        }
        if (text != null) {
            // A password shows one star per character.
            if (e.kind == 4) {
                StringBuffer stars = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    stars.append('*');
                }
                text = stars.toString();
            }
            g.setColor(0);
            g.drawString(GraphicsHelper.truncateWithEllipsis(text, room, g), x + 3, y + 2, 20);
        }
    }

    /** The open drop-down's options, below its field (or above the bottom of the view). */
    private void drawOptions(Graphics g, Element e, int y) {
        int rows = Math.min(e.options.size(), ContactItem.visibleRows);
        // The list scrolls to keep the highlight on its last row: 5 rows with highlight 7 show
        // options 3 to 7.
        int first = highlight < rows ? 0 : highlight - rows + 1;
        int h = rows * ContactItem.itemHeight;
        int bottom = SettingsScreen.listTop + 2 + ContactItem.viewHeight;
        // A list that would pass the view's bottom is moved up to end there.
        if (y + h > bottom) {
            y = bottom - h;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(4, y, ContactItem.viewWidth, h);
        for (int i = 0; i < rows; i++) {
            int row = y + i * ContactItem.itemHeight;
            if (first + i == highlight) {
                g.setColor(FOCUS_COLOR);
                g.fillRect(4, row, ContactItem.viewWidth, ContactItem.itemHeight);
            }
            g.setColor(0);
            g.drawString(GraphicsHelper.truncateWithEllipsis(optionLabel(e, first + i), ContactItem.viewWidth - 6, g), 7, row + 1, 20);
        }
        g.setColor(BOX_COLOR);
        g.drawRect(4, y, ContactItem.viewWidth - 1, h - 1);
    }

    private static String optionLabel(Element e, int index) {
        // An index past the options, as with an empty drop-down, gives null.
        return index < e.options.size() ? ((String[]) e.options.elementAt(index))[0] : null;
    }

    /** name=value pairs of the form's fields, URL-encoded and joined with '&'. */
    private static String formQuery(Vector fields) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.size(); i++) {
            Element f = (Element) fields.elementAt(i);
            // Fields without a name are left out of the query.
            if (f.name == null) {
                continue;
            }
            String value = f.value;
            if (f.kind == 8) {
                // A drop-down sends its option's value, which is the label when the option had no
                // value.
                value = f.choice < f.options.size() ? ((String[]) f.options.elementAt(f.choice))[1] : null;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A missing value is sent as "name=".
            sb.append(encode(f.name)).append('=').append(encode(value != null ? value : ""));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The platform's default encoding is used when UTF-8 is unsupported.
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            // Letters, digits and -_.~ are kept, and every other byte becomes %XX. A space gives
            // %20, and "é" gives %C3%A9.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /**
     * A URL with a scheme stays as it is. A path starting with '/' is joined to
     * SettingsScreen.defaultUrl, like the portal paths SettingsScreen opens; any other path to the
     * page's directory, or to defaultUrl when the page lies outside it (GraphicsHelper.getBaseUrl).
     */
    private String resolve(String href) {
        // Any ':' counts as a scheme. null passes through unchanged.
        if (href == null || href.indexOf(':') != -1) {
            return href;
        }
        return href.startsWith("/") ? GraphicsHelper.resolveUrl(href, null) : GraphicsHelper.joinUrl(href, GraphicsHelper.getBaseUrl(url));
    }

    /** The value of attribute name (quotes removed), or null. */
    private static String attr(Vector attrs, String name) {
        for (int i = 1; i < attrs.size(); i++) {
            String a = (String) attrs.elementAt(i);
            // The '=' must sit right after the name, so "href" doesn't match "hrefx=...". The
            // attribute's name matches in any case; the names passed here are lower case.
            if (a.indexOf('=') == name.length() && a.toLowerCase().startsWith(name)) {
                return unquote(a.substring(name.length() + 1));
            }
        }
        return null;
    }

    /** An attribute's value without its quotes, when it is quoted. */
    public static String unquote(String value) {
        // Only double quotes are removed, and only as a matching pair.
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /** A size attribute; a missing or bad one gives one line height. */
    private static int number(String s) {
        try {
            // Integer.parseInt throws on null as on bad digits, so a missing attribute also takes
            // the default.
            return Integer.parseInt(s);
        } catch (Exception e) {
            return ContactItem.lineHeight;
        }
    }

    /** A link, form field or button of the page. */
    private static final class Element {
        int kind;
        // response code and target of links and buttons
        String code;
        String target;
        String name;
        String value;
        String label;
        // drop-down options as {label, value}, and the chosen one
        Vector options;
        int choice;
        // a submit button's form fields
        Vector fields;
        int top;
        int bottom;
    }

    /** A placed run of text, an image or a field box, in page coordinates. */
    private static final class Piece {
        int x;
        int y;
        int w;
        int h;
        String text;
        int color;
        // image URL; image stays null while the cache lacks it (waiting)
        String src;
        Image image;
        boolean waiting;
        // the link or field the piece belongs to
        Element element;
    }
}
