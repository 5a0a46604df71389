/*
 * Runs a page browser that keeps the history of visited keys, a shared cache of laid-out pages and
 * fetched media keyed by URL plus query, and a recently-used key list that evictOldest trims to
 * 100 keys along with their cache entries. loadPage serves a fresh cached page or creates an empty
 * one and asks the ServerLink for it, while cachePage and cacheImage store downloaded content. Its
 * own thread asks the screen to repaint twice a second while a live page is shown and waits on
 * this object's monitor otherwise, woken by loadPage. Navigation and input methods pass through to
 * the current page once it has loaded.
 */
package tyg.app;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.GraphicsHelper;
import com.quavovia.Roshan.ServerLink;
import com.quavovia.Roshan.SettingsScreen;

public final class ContactItem extends Thread {

    /**
     * Maximum length of recentKeys; evictOldest drops the cache entries of the oldest keys beyond
     * it.
     */
    private static final int CACHE_LIMIT = 100;

    // recently visited pages
    public Vector history = new Vector();
    // cached pages (URLs and requested media)
    private Hashtable entries = new Hashtable();
    // recently accessed cache keys
    private Vector recentKeys = new Vector();
    // current page that is being viewed
    public ContactMenu current;
    // user interface
    private SettingsScreen display;
    // network connection
    private ServerLink loader;
    // URLs collected from the <prefetch> tags of the current page
    public Vector prefetchUrls = new Vector();
    // whether the last prefetched page was already cached
    public boolean fromCache;
    // a drop-down of the current page is open; up and down then move its highlighted option
    public boolean expanded;

    public static int lineHeight;
    // height of the page area below the title
    public static int viewHeight;
    // width of the page area
    public static int viewWidth;
    // how many lines can be shown without vertical scrolling
    public static int visibleRows;
    public static int scrollStep;
    public static int pageHeight;
    public static int keyGap;
    public static int itemHeight;

    public ContactItem(SettingsScreen canvas, ServerLink network) {

        // Layout metrics are static and recomputed by each instance. scrollStep is (viewHeight /
        // 5) * 2, since the shift binds after the division; with viewHeight 203 and a 14-pixel
        // font, lineHeight is 16, pageHeight 40 * 3 = 120, scrollStep 80 and visibleRows (203 -
        // 16) / 16 = 11.
        viewWidth = SettingsScreen.canvasWidth - 4 - 4;
        viewHeight = SettingsScreen.canvasHeight - SettingsScreen.listTop - 4;
        itemHeight = lineHeight = SettingsScreen.smallFont.getHeight() + 2;
        pageHeight = viewHeight / 5 * 3;
        scrollStep = viewHeight / 5 << 1;
        visibleRows = (viewHeight - lineHeight) / itemHeight;
        keyGap = 28;

        display = canvas;
        loader = network;
        // The thread starts only after display and loader are set, because run may use display as
        // soon as it is scheduled.
        start();
    }

    public final void run() {

        while (true) {

            // Screen 48 with a live page repaints every 500 ms; interrupts are swallowed, so the
            // loop never ends.
            if (SettingsScreen.screenId == 48 && current != null
                    && !current.stopped) {
                try {
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
                display.requestRepaint(128);
            } else {
                try {
                    synchronized (this) {
                        // loadPage may have set the page and notified since the check above.
                        if (SettingsScreen.screenId != 48 || current == null || current.stopped) {
                            wait();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    public final boolean draw(Graphics g) {

        if (current != null) {
            current.paint(g);
        }

        return true;
    }

    public final String back() {

        synchronized (history) {

            // With history [A, B, C] this drops C and returns B; with one entry nothing is removed
            // and null is returned. Only history changes, and no page is loaded here.
            if (history.size() > 1) {
                history.removeElementAt(history.size() - 1);
            } else {
                return null;
            }

            return history.lastElement().toString();
        }
    }

    public final synchronized void stopLoading() {

        if (current == null || current.stopped) {
            return;
        }

        // Before the page body arrives, the network request is cancelled. Afterwards the page is
        // marked stopped, which also sends run back to waiting, and its queued downloads and
        // prefetch list are dropped.
        if (!current.loaded) {
            ServerLink.cancelRequest(current.url, current.query,
                    206, 0L, this);
        } else {
            current.stopped = true;
            current.downloadsDone = true;
            current.pendingFiles.removeAllElements();
            prefetchUrls.removeAllElements();
        }
    }

    public final synchronized boolean loadNextPending() {

        // Requires a non-null current page. Files already cached are skipped and marked recent;
        // the first missing one is requested unless loader reports a request still pending, in
        // which case it stays queued for a later call. True means work remains.
        while (current.pendingFiles.size() > 0) {

            String nextFile = current.pendingFiles.firstElement().toString();

            if (getEntry(nextFile) != null) {
                current.pendingFiles.removeElement(current.pendingFiles.firstElement());
                touchRecent(nextFile, true);
                continue;
            }

            if (!loader.isRequestPending((short) 922)) {
                loader.requestFile(nextFile, this);
                current.pendingFiles.removeElement(current.pendingFiles.firstElement());
            }

            touchRecent(nextFile, true);

            return true;
        }

        current.downloadsDone = true;

        return false;
    }

    // pages requested with a query get a "P" prefix in their key
    private static String buildKey(String url, String query) {

        // For url "a" and query "x=1" the key is "Pa x=1"; an empty query still gets the prefix,
        // giving "Pa ".
        StringBuffer sb = new StringBuffer();

        if (query != null) {
            sb.append("P").append(url).append(" ").append(query);
        } else {
            sb.append(url);
        }

        return sb.toString();
    }

    /**
     * Removes the first copy of key and, when append is true, puts it at the end, so the list runs
     * from least to most recently used.
     */
    private synchronized void touchRecent(String key, boolean append) {

        for (int i = 0; i < recentKeys.size(); i++) {
            if (((String) recentKeys.elementAt(i)).equals(key)) {
                recentKeys.removeElementAt(i);
                break;
            }
        }

        if (append) {
            recentKeys.addElement(key);
        }
    }

    private synchronized void evictOldest() {

        // Only keys listed in recentKeys are evicted here; an entry stored without touchRecent
        // stays until it is replaced or found expired.
        while (recentKeys.size() > CACHE_LIMIT) {

            String oldestKey = (String) recentKeys.firstElement();

            if (entries.containsKey(oldestKey)) {
                entries.remove(oldestKey);
            }

            recentKeys.removeElementAt(0);
        }
    }

    public final synchronized void reload() {

        if (current != null) {

            // Dropping the cached copy first makes loadPage miss the cache and request the page
            // again.
            String key = buildKey(current.url,
                    current.query);

            if (entries.containsKey(key)) {
                entries.remove(key);
            }

            loadPage(current.url, current.query,
                    false, true);
        }
    }

    private synchronized ContactMenu getFreshPage(String url,
            String query, boolean checkExpiry) {

        String key = buildKey(url, query);

        if (entries.containsKey(key)) {

            ContactMenu page = (ContactMenu) entries.get(key);

            // Without checkExpiry a cached page is returned as it is, however old and without
            // restore(). With it, an expiresAt of 0 counts as expired, so a page never stamped
            // with an expiry is always fetched again.
            if (checkExpiry) {
                if (page.expiresAt == 0
                        || page.expiresAt < System.currentTimeMillis()) {
                    entries.remove(key);
                    touchRecent(key, false);
                    return null;
                }

                page.restore();
            }

            return page;
        }

        return null;
    }

    public final synchronized ChatItem getEntry(String key) {

        if (entries.containsKey(key)) {

            ChatItem entry = (ChatItem) entries.get(key);

            // A timestamp of -1 means the item never expires; any other value is an absolute
            // expiry time in milliseconds.
            if (entry.timestamp == -1
                    || entry.timestamp > System.currentTimeMillis()) {
                return (ChatItem) entries.get(key);
            }
            entries.remove(key);
            touchRecent(key, false);
        }

        return null;
    }

    private synchronized void putEntry(ChatItem entry, String key) {

        if (entries.containsKey(key)) {
            entries.remove(key);
        }

        entries.put(key, entry);
        evictOldest();
    }

    public final synchronized void cacheImage(final String url,
            long lifetime, byte[] content) {

        Image image = null;

        // A failed or missing decode still stores an entry with a null image, so the URL counts as
        // cached until it expires.
        if (content != null) {
            try {
                image = Image.createImage(content, 0, content.length);
            } catch (Exception ignored) {
            }
        }

        // A lifetime of -1 stores -1, meaning no expiry; a lifetime of 60000 stores now + 60000.
        long expiry = lifetime != -1
                ? System.currentTimeMillis() + lifetime : -1;

        ChatItem entry = new ChatItem();
        entry.image = image;
        entry.timestamp = expiry;
        putEntry(entry, url);
    }

    public final synchronized void cachePage(String url,
            String query, byte[] data, long lifetime) {

        Vector lines = GraphicsHelper.readTokens(new InputStreamReader(
                new ByteArrayInputStream(
                        data, 0, data.length)));

        String key = buildKey(url, query);
        String currentKey = buildKey(current.url,
                current.query);

        // Requires a non-null current page. A response for the page being viewed fills and lays
        // out that same object and gathers its prefetch URLs; any other response becomes a
        // separate page cached under the url alone, the key that cacheOnly loads look up.
        if (key.equals(currentKey)) {

            current.expiresAt = System.currentTimeMillis() + lifetime;
            current.lines = lines;
            current.layout(SettingsScreen.graphicsContext);
            putPage(current);
            collectPrefetchUrls();
        } else {

            ContactMenu cacheEntry = new ContactMenu(display, this, url, null);

            cacheEntry.expiresAt = System.currentTimeMillis() + lifetime;
            cacheEntry.lines = lines;
            cacheEntry.layout(SettingsScreen.graphicsContext);
            putPage(cacheEntry);
        }

        display.refresh();
    }

    private synchronized void putPage(ContactMenu page) {

        String key = buildKey(page.url, page.query);

        if (entries.containsKey(key)) {
            entries.remove(key);
        }

        entries.put(key, page);
        evictOldest();
    }

    public final String getTitle() {

        if (current != null) {
            if (current.title != null) {
                return current.title;
            }
        }

        return GraphicsHelper.getStoredString(193);
    }

    /**
     * Appends without clearing; loadPage resets prefetchUrls beforehand for a newly shown page.
     */
    private synchronized void collectPrefetchUrls() {

        for (int i = 0; i < current.lines.size(); i++) {

            String tag = (String) current.lines.elementAt(i);

            if (!tag.startsWith("<prefetch")) {
                continue;
            }

            Vector attributes = GraphicsHelper.parseAttributes(tag);

            for (int j = 0; j < attributes.size(); j++) {

                String attr = (String) attributes.elementAt(j);

                if (attr.toLowerCase().startsWith("url=")) {
                    // url= is dropped, and the quotes of a quoted value; url="a" and url=a give a.
                    prefetchUrls.addElement(ContactMenu.unquote(attr.substring(4)));
                }
            }
        }
    }

    /**
     * With cacheOnly false the page becomes current and is recorded in history; with it true the
     * page is only fetched into the cache, and fromCache reports whether a fresh copy was already
     * there.
     */
    public final void loadPage(String url, String query,
            boolean cacheOnly, boolean refresh) {

        if (!cacheOnly) {

            synchronized (this) {
                prefetchUrls = null;
                prefetchUrls = new Vector();
            }

            // refresh is passed as checkExpiry, so with refresh false any cached copy is reused
            // however old.
            ContactMenu existing = getFreshPage(url, query, refresh);

            if (existing != null) {

                current = existing;
                display.refresh();
                loadNextPending();
                collectPrefetchUrls();

            } else {

                current = new ContactMenu(display, this, url, query);

                loader.request(1, url, query, null, this);
            }

            // Wakes the repaint thread, which may be waiting because no page was current.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception ignored) {
                }
            }

            String historyKey = buildKey(url, query);

            // A key equal to the last history entry is not added again, so showing the same page
            // twice in a row leaves one entry.
            if (history.size() != 0) {
                if (!historyKey.equals(history.lastElement().toString())) {
                    history.addElement(historyKey);
                }
            } else {
                history.addElement(historyKey);
            }

        } else {

            // The query is ignored here: cacheOnly lookups and requests use the url alone,
            // matching how cachePage stores pages that are not current.
            ContactMenu entry = getFreshPage(url, null, refresh);

            if (entry == null) {

                loader.request(1, url, null, null, this);
                fromCache = false;

            } else {

                fromCache = true;
            }
        }

        touchRecent(buildKey(url, query), true);
    }

    public final String[] selectFocused() {

        if (hasCurrent()) {
            return current.selectFocused();
        }

        return null;
    }

    public final synchronized void submit(String input) {

        if (hasCurrent()) {
            current.handleInput(input);
        }
    }

    public final synchronized int kind() {

        if (hasCurrent()) {
            return current.focusedKind();
        }

        return 1;
    }

    private boolean hasCurrent() {

        // A page counts only once it has loaded, so every input method below does nothing while
        // the first response is pending.
        return current != null ? current.loaded : false;
    }

    public final synchronized ChatItem menu() {

        if (hasCurrent()) {
            return current.optionsMenu;
        }

        return null;
    }

    public final synchronized void moveDown() {

        if (hasCurrent()) {
            current.scrollDown();
        }
    }

    public final synchronized void moveUp() {

        if (hasCurrent()) {
            current.scrollUp();
        }
    }

    public final synchronized void pageDown() {

        if (hasCurrent()) {
            current.pageDown();
        }
    }

    public final synchronized void pageUp() {

        if (hasCurrent()) {
            current.pageUp();
        }
    }

    public final synchronized void collapse() {

        if (hasCurrent()) {
            current.chooseHighlighted();
        }
    }
}
