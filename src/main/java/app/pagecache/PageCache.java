package app.pagecache;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.ServerLink;
import com.quavovia.Roshan.SettingsScreen;
import com.quavovia.Roshan3.UiDrawHelper;

import tyg.app.ChatItem;
import tyg.app.ContactMenu;

/**
 * Background thread that keeps pages keyed by URL, or by URL plus query, in one map, evicts by
 * recency and repaints while screen 48 shows a live page. The constructor starts the thread, so
 * layout statics are set before the first paint.
 */
public final class PageCache extends Thread {

    /**
     * Holds two value types under one key space; getEntry casts to ChatItem and findPage to
     * ContactMenu, so a URL must not be used as both an image key and a query-less page key.
     */
    private Hashtable pageMap;   // URL|query -> ContactMenu or ChatItem
    /**
     * Oldest key first. A key appears at most once because updateRecent removes it before
     * re-adding it at the end.
     */
    private Vector recentKeys;   // most-recently-accessed keys (for eviction)

    private ServerLink loader;
    private SettingsScreen canvas;

    // Layout metrics
    public static int lineHeight;
    public static int contentWidth;
    public static int contentHeight;
    public static int visibleLines;
    public static int scrollStep;
    public static int pageScroll;
    public static int lineStep;
    public static int barHeight;

    public ContactMenu current;
    public Vector history;
    public boolean ready;
    public boolean cachedHit;   // true if the last lookup was a cache hit
    public Vector prefetchUrls;

    // How many page objects to keep in memory before evicting the oldest
    private static final int MAX_CACHED_PAGES = 100;

    public final synchronized ChatItem getCurrentEntry() {
        return isReady() ? current.optionsMenu : null;
    }

    public final synchronized int kind() {
        // Falls back to kind 1 while no page is loaded.
        return isReady() ? current.focusedKind() : 1;
    }

    private boolean isReady() {
        return current != null && current.loaded;
    }

    public final String getTitle() {
        if (current != null && current.title != null) {
            return current.title;
        }
        return UiDrawHelper.getStringResource(193);
    }

    private synchronized void collectPrefetchUrls() {
        for (int i = 0; i < current.lines.size(); i++) {
            String line = (String) current.lines.elementAt(i);
            if (line.startsWith("<prefetch")) {
                Vector attrs = UiDrawHelper.parseAttributes(line);
                for (int j = 0; j < attrs.size(); j++) {
                    String attr = (String) attrs.elementAt(j);
                    if (attr.toLowerCase().startsWith("url=")) {
                        // Skips the 4 characters of "url=" and, when the value is quoted, its two
                        // quotes, so url="a.png" and url=a.png yield a.png.
                        prefetchUrls.addElement(ContactMenu.unquote(attr.substring(4)));
                    }
                }
            }
        }
    }

    private static String makeKey(String url, String query) {
        if (query != null) {
            // The "P" prefix and space separator keep page keys with a query apart from plain URL
            // keys, for example url "a" and query "b" give "Pa b".
            return "P" + url + " " + query;
        }
        return url;
    }

    public final String popHistory() {
        synchronized (history) {
            // Keeps the first history entry so there is always a page to return to. Returns null
            // when there is nothing to go back to.
            if (history.size() <= 1) {
                return null;
            }
            history.removeElementAt(history.size() - 1);
            return history.lastElement().toString();
        }
    }

    public final synchronized boolean processQueue() {
        // Handles one uncached URL per call and returns true; already cached URLs are dropped
        // until an uncached one or an empty queue is reached.
        while (current.pendingFiles.size() > 0) {
            String url = current.pendingFiles.firstElement().toString();

            if (getEntry(url) != null) {
                // Already cached, just remove from queue
                current.pendingFiles.removeElement(current.pendingFiles.firstElement());
                updateRecent(url, true);
            } else {
                // While request 922 is pending the URL stays at the head of the queue so a later
                // call retries it.
                if (!loader.isRequestPending((short) 922)) {
                    loader.requestFile(url, null);
                    current.pendingFiles.removeElement(current.pendingFiles.firstElement());
                }
                updateRecent(url, true);
                return true;
            }
        }
        current.downloadsDone = true;
        return false;
    }

    private synchronized void updateRecent(String key, boolean add) {
        for (int i = 0; i < recentKeys.size(); i++) {
            if (((String) recentKeys.elementAt(i)).equals(key)) {
                recentKeys.removeElementAt(i);
                break;
            }
        }
        if (add) {
            recentKeys.addElement(key);
        }
    }

    private synchronized void evictOld() {
        // Eviction counts keys in recentKeys, not map entries; keys already removed from the map
        // still count until they age out.
        while (recentKeys.size() > MAX_CACHED_PAGES) {
            String oldKey = (String) recentKeys.firstElement();
            recentKeys.removeElementAt(0);
            if (pageMap.containsKey(oldKey)) {
                pageMap.remove(oldKey);
            }
        }
    }

    public final synchronized void invalidateCurrent() {
        if (current != null) {
            String key = makeKey(current.url, current.query);
            if (pageMap.containsKey(key)) {
                pageMap.remove(key);
            }
            openPage(current.url, current.query, false, true);
        }
    }

    private synchronized ContactMenu findPage(String url, String query, boolean checkExpiry) {
        String key = makeKey(url, query);
        if (pageMap.containsKey(key)) {
            ContactMenu page = (ContactMenu) pageMap.get(key);
            if (checkExpiry) {
                // An expiresAt of 0 always counts as expired, so pages never given a TTL are
                // refetched when expiry is checked.
                if (page.expiresAt == 0 || page.expiresAt < System.currentTimeMillis()) {
                    pageMap.remove(key);
                    updateRecent(key, false);
                    return null;
                }
                // Only a page that passes the expiry check is touched.
                page.restore();
            }
            return page;
        }
        return null;
    }

    public final synchronized ChatItem getEntry(String url) {
        if (pageMap.containsKey(url)) {
            ChatItem ce = (ChatItem) pageMap.get(url);
            // An expiresAt of -1 means the image never expires.
            if (ce.timestamp == -1 || ce.timestamp > System.currentTimeMillis()) {
                return (ChatItem) pageMap.get(url);
            }
            pageMap.remove(url);
            updateRecent(url, false);
            return null;
        }
        return null;
    }

    private synchronized void putEntry(ChatItem ce, String key) {
        if (pageMap.containsKey(key)) {
            pageMap.remove(key);
        }
        pageMap.put(key, ce);
        evictOld();
    }

    public final synchronized void cacheImage(String url, long ttl, byte[] imgData) {
        Image img = null;
        if (imgData != null) {
            try {
                img = Image.createImage(imgData, 0, imgData.length);
            } catch (Exception e) {
                img = null;
            }
        }
        // A ttl of -1 is passed through as the never-expires marker that getEntry checks; for
        // example ttl 60000 expires one minute after caching.
        long exp = ttl != -1 ? System.currentTimeMillis() + ttl : -1;
        ChatItem entry = new ChatItem();
        entry.image = img;
        entry.timestamp = exp;
        putEntry(entry, url);
    }

    public final void run() {
        while (true) {
            // While screen 48 shows an uncancelled page, repaints every 500 ms; otherwise waits
            // until openPage notifies.
            if (SettingsScreen.screenId == 48 && current != null && !current.stopped) {
                try {
                    sleep(500);
                } catch (Exception e) {
                }
                canvas.requestRepaint(128);
            } else {
                synchronized (this) {
                    try {
                        // openPage may have set the page and notified since the check above.
                        if (SettingsScreen.screenId != 48 || current == null || current.stopped) {
                            wait();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final synchronized void cancelCurrent() {
        if (current != null && !current.stopped) {
            if (!current.loaded) {
                // An unloaded page is cancelled by sending command 206 through the loader; a
                // loaded page has its queue and prefetch list cleared here.
                ServerLink.cancelRequest(current.url, current.query, 206, 0L, null);
            } else {
                current.stopped = true;
                current.downloadsDone = true;
                current.pendingFiles.removeAllElements();
                prefetchUrls.removeAllElements();
            }
        }
    }

    public final void openPage(String url, String query, boolean cacheOnly, boolean checkExpiry) {
        if (!cacheOnly) {
            // Each navigation starts with a new prefetch list so URLs from the previous page are
            // dropped.
            synchronized (this) {
                prefetchUrls = null;
                prefetchUrls = new Vector();
            }
            ContactMenu page = findPage(url, query, checkExpiry);
            if (page != null) {
                current = page;
                canvas.refresh();
                processQueue();
                collectPrefetchUrls();
            } else {
                current = new ContactMenu(canvas, null, url, query);
                loader.request(1, url, query, null, null);
            }
            // Wakes run() so the repaint loop starts for the new page.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e2) {
                }
            }
            String key = makeKey(url, query);
            // Revisiting the page already on top of history does not push it again.
            if (history.size() == 0) {
                history.addElement(key);
            } else if (!key.equals(history.lastElement().toString())) {
                history.addElement(key);
            }
        } else if (findPage(url, null, checkExpiry) == null) {
            loader.request(1, url, null, null, null);
            cachedHit = false;
        } else {
            cachedHit = true;
        }
        updateRecent(makeKey(url, cacheOnly ? null : query), true);
    }

    public final synchronized void cacheContent(String url, String query, byte[] content, long ttl) {
        Vector lines = UiDrawHelper.readTaggedLines(new InputStreamReader(new ByteArrayInputStream(content, 0, content.length)));
        ContactMenu page;
        // Content for the page being shown updates that ContactMenu in place so the screen keeps its
        // object; other content becomes a new page without a query.
        if (makeKey(url, query).equals(makeKey(current.url, current.query))) {
            current.expiresAt = System.currentTimeMillis() + ttl;
            current.lines = lines;
            current.layout(SettingsScreen.graphicsContext);
            putPage(current);
        } else {
            page = new ContactMenu(canvas, null, url, null);
            page.expiresAt = System.currentTimeMillis() + ttl;
            page.lines = lines;
            page.layout(SettingsScreen.graphicsContext);
            putPage(page);
        }
        canvas.refresh();
    }

    private synchronized void putPage(ContactMenu page) {
        String key = makeKey(page.url, page.query);
        if (pageMap.containsKey(key)) {
            pageMap.remove(key);
        }
        pageMap.put(key, page);
        evictOld();
    }

    public final synchronized void setInput(String input) {
        if (isReady()) {
            current.handleInput(input);
        }
    }

    public final boolean paintPage(Graphics g) {
        if (current != null) {
            current.paint(g);
        }
        return true;
    }

    public final synchronized void scrollDown() {
        if (isReady()) {
            current.scrollDown();
        }
    }

    public final synchronized void scrollUp() {
        if (isReady()) {
            current.scrollUp();
        }
    }

    public final synchronized void pageDown() {
        if (isReady()) {
            current.pageDown();
        }
    }

    public final String[] selectFocused() {
        return isReady() ? current.selectFocused() : null;
    }

    public final synchronized void pageUp() {
        if (isReady()) {
            current.pageUp();
        }
    }

    public final synchronized void collapse() {
        if (isReady()) {
            current.chooseHighlighted();
        }
    }

    public PageCache(SettingsScreen canvas, ServerLink loader) {
        // Content area is screen minus left/right margins (4px each side)
        contentWidth = SettingsScreen.canvasWidth - 4 - 4;
        // Content area height is screen minus top margin minus bottom margin (4px)
        contentHeight = SettingsScreen.canvasHeight - SettingsScreen.listTop - 4;
        lineStep = SettingsScreen.smallFont.getHeight() + 2;
        lineHeight = lineStep;
        // Full-page scroll = 3/5 of content height; scroll step = 2/5
        pageScroll = (contentHeight / 5) * 3;
        scrollStep = contentHeight / 5 << 1;
        // Visible line count = (height - lineHeight) / lineStep
        visibleLines = (contentHeight - lineHeight) / lineStep;
        barHeight = 28;
        history = new Vector();
        pageMap = new Hashtable();
        recentKeys = new Vector();
        prefetchUrls = new Vector();
        this.canvas = canvas;
        this.loader = loader;
        start();
    }
}
