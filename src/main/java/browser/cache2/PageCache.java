/*
 * Ties the page cache to what is shown. open makes a cached page current at once, starting its
 * file downloads and prefetch scan, or installs an empty page and requests it; storeResponse later
 * lays out the returned lines into that page and caches it. Scroll, select and input calls reach
 * the current page only once it has loaded, and history holds the keys of opened pages for goBack.
 * The run thread waits on this object's monitor, which open notifies.
 */
package browser.cache2;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.ServerLink;
import com.quavovia.Roshan.SettingsScreen;
import com.quavovia.Roshan5.GraphicsUtil;

import tyg.app.ChatItem;
import tyg.app.ContactMenu;

/**
 * Keeps parsed pages keyed by url and params, and images keyed by url, in one table, evicting the
 * oldest keys beyond 100; its thread only repaints while a page is showing and waits otherwise.
 */
public final class PageCache extends Thread
{
	public static int lineHeight;
	public static int contentWidth;
	public static int contentHeight;
	public static int linesPerPage;
	public static int scrollStepSmall;
	public static int scrollStepLarge;
	public static int lineSpacing;
	public static int softkeyHeight;
	
	private ServerLink requester;
	private SettingsScreen browser;
	private Hashtable cache;
	/**
	 * Keys ordered oldest first by last use; it can hold keys with no table entry, since open
	 * records a key before the response is stored.
	 */
	private Vector keyOrder;
	/**
	 * Keys in makeKey form; the last one belongs to the page being shown.
	 */
	public Vector history;
	public boolean cacheHit;
	public ContactMenu current;
	public Vector prefetchUrls;
	public boolean busy;
	

	public final void pageUp()
	{
		synchronized (this)
		{
			if (isReady()) current.pageUp();
		}
	}
	
	
	public final void scrollUp()
	{
		synchronized (this)
		{
			if (isReady()) current.scrollUp();
		}
	}
	
	
	public final void scrollDown()
	{
		synchronized (this)
		{
			if (isReady()) current.scrollDown();
		}
	}
	
	
	public final void collapse()
	{
		synchronized (this)
		{
			if (isReady()) current.chooseHighlighted();
		}
	}
	
	
	public final void pageDown()
	{
		synchronized (this)
		{
			if (isReady()) current.pageDown();
		}
	}
	
	
	public final String[] selectFocused()
	{
		return isReady() ? current.selectFocused() : null;
	}
	
	
	public final ChatItem getCurrentEntry()
	{
		synchronized (this)
		{
			return isReady() ? current.optionsMenu : null;
		}
	}
	
	
	public final int kind()
	{
		synchronized (this)
		{
			return isReady() ? current.focusedKind() : 1;
		}
	}
	

	private boolean isReady()
	{
		return (current != null)
			? current.loaded
			: false;
	}
	
	
	public final String getTitle()
	{
		return (current != null && current.title != null)
			? current.title
			: GraphicsUtil.getStringResource(193);
	}

	
	/**
	 * Appends the url attributes of lines starting with "<prefetch", matched case-insensitively,
	 * to prefetchUrls, which open empties first.
	 */
	private final synchronized void collectPrefetchUrls()
	{
		int i = 0;
		while (i < current.lines.size())
		{
			String line = (String)current.lines.elementAt(i);
			
			if (line.startsWith("<prefetch"))
			{
				Vector attributes = GraphicsUtil.parseTagAttributes(line);
				int j = 0;
				while (j < attributes.size())
				{
					String attr = (String)attributes.elementAt(j);
					if (attr.toLowerCase().startsWith("url="))
					{
						// skips the attribute name and strips the surrounding quotes, if any
						prefetchUrls.addElement(ContactMenu.unquote(attr.substring(4)));
					}
					j++;
				}
			}
			
			i++;
		}
	}
	
	
	/**
	 * Params give a key with a leading "P" and a space before them, so a page with params
	 * never shares a key with a bare url.
	 */
	private final static String makeKey(String urlString, String params)
	{
		return (params != null)
			? "P" + urlString + " " + params
			: urlString;
	}
	

	public final String goBack()
	{
		synchronized (history)
		{
			// With one or no entries there is no earlier page. Otherwise the shown key is dropped
			// and the previous one returned in makeKey form, so a page opened with params comes
			// back with its "P" prefix.
			if (history.size() <= 1)
			{
				return null;
			}
			
			history.removeElementAt(history.size() - 1);
			return history.lastElement().toString();
		}
	}
	
	
	public final synchronized boolean processQueue()
	{
		// Cached files leave the queue and are marked recently used. At the first uncached file,
		// it is requested and dequeued only when request 922 is not pending, and true is returned
		// so that a later call takes the next file. An empty queue sets downloadsDone and returns
		// false.
		while (current.pendingFiles.size() > 0)
		{
			String urlString = current.pendingFiles.firstElement().toString();
			
			if (getEntry(urlString) != null)
			{
				current.pendingFiles.removeElement(current.pendingFiles.firstElement());
				updateKeyOrder(urlString, true);
			}
			else
			{
				if (!requester.isRequestPending((short) 922))
				{
					requester.requestFile(urlString, null);
					current.pendingFiles.removeElement(current.pendingFiles.firstElement());
				}
				
				updateKeyOrder(urlString, true);

				return true;
			}
		}
		
		current.downloadsDone = true;
		return false;
	}
	
	// moves the key to the end of the access order, or only drops it
	private final synchronized void updateKeyOrder(String key, boolean append)
	{
		// Only the first match is removed; with append the key moves to the end as most recently
		// used.
		for (int i = 0; i < keyOrder.size(); i++)
			if (((String)keyOrder.elementAt(i)).equals(key))
			{
				keyOrder.removeElementAt(i);
				break;
			}

		if (append) keyOrder.addElement(key);
	}
	
	
	private final synchronized void trimCache()
	{
		// Removes the oldest keys until 100 remain, so 101 keys lose one; a key may lack a table
		// entry, hence the check.
		while (keyOrder.size() > 100)
		{
			String key = (String)keyOrder.firstElement();
			
			if (cache.containsKey(key))
			{
				cache.remove(key);
			}
			keyOrder.removeElementAt(0);
		}
	}
	
	
	public final synchronized void evictCurrent()
	{
		// With the cached copy gone, the open below misses and fetches the page again.
		if (current != null)
		{
			String key = makeKey(current.url, current.query);
			if (cache.containsKey(key))
			{
				cache.remove(key);
			}

			open(current.url, current.query, false, true);
		}
	}
	
	
	private final synchronized ContactMenu findEntry(String urlString, String params, boolean checkExpiry)
	{
		String key = makeKey(urlString, params);

		if (cache.containsKey(key))
		{
			ContactMenu page = (ContactMenu)cache.get(key);
			
			if (checkExpiry)
			{
				// An expiresAt of 0 counts as expired too. An expired page leaves both the table
				// and the key order, and only unexpired hits are restored.
				if (page.expiresAt == 0 || page.expiresAt < System.currentTimeMillis())
				{
					cache.remove(key);
					updateKeyOrder(key, false);
					return null;
				}
				
				page.restore();
			}
			
			return page;
		}
		
		return null;
	}
	
	
	public final synchronized ChatItem getEntry(String urlString)
	{
		if (cache.containsKey(urlString))
		{
			ChatItem entry = (ChatItem)cache.get(urlString);
			// A timestamp of -1 never expires; any other timestamp at or before now removes the
			// entry and gives a miss.
			if (entry.timestamp != -1 && entry.timestamp <= System.currentTimeMillis())
			{
				cache.remove(urlString);
				updateKeyOrder(urlString, false);
			}
			else
			{
				return (ChatItem)cache.get(urlString);
			}
		}

		return null;
	}
	
	
	private final synchronized void storeEntry(ChatItem entry, String urlString)
	{
		if (cache.containsKey(urlString))
		{
			cache.remove(urlString);
		}

		cache.put(urlString, entry);
		trimCache();
	}
	

	public final synchronized void putImage(String url, long ttl, byte[] data)
	{
		Image image = null;
		
		if (data != null)
		{
			try
			{
				image = Image.createImage(data, 0, data.length);
			}
			catch (Exception e)
			{
				// A failed decode still stores an entry, with a null image, so lookups hit rather
				// than refetch.
				image = null;
			}
		}

		// A ttl of 60000 expires one minute after storing; -1 keeps the entry until it is trimmed.
		long expiry = (ttl != -1) ? (System.currentTimeMillis() + ttl) : -1;

		ChatItem entry = new ChatItem();
		entry.image = image;
		entry.timestamp = expiry;
		storeEntry(entry, url);
	}
	
	
	public final void run()
	{
		for (;;)
		{
			// Repaints every 500 ms while screen 48 shows a page that is not stopped; otherwise
			// blocks until open calls notify.
			if (SettingsScreen.screenId == 48 && current != null && !current.stopped)
			{
				try { Thread.sleep(500); } catch (Exception e) { }
				browser.requestRepaint(128);
			}
			else
			{
				synchronized (this)
				{
					try
					{
						// open() may have set the page and notified since the check above.
						if (SettingsScreen.screenId != 48 || current == null || current.stopped)
						{
							wait();
						}
					}
					catch (Exception e) { }
				}
			}
		}
	}
	

	public final synchronized void stopLoading()
	{
		if (current != null && !current.stopped)
		{
			// A page still loading has its request cancelled. A loaded one is marked stopped,
			// which sends run back to waiting, and its pending files and the prefetch list are
			// cleared.
			if (!current.loaded)
			{
				ServerLink.cancelRequest(current.url, current.query, 206, 0L, null);
			}
			else
			{
				current.stopped = true;
				current.downloadsDone = true;
				current.pendingFiles.removeAllElements();
				prefetchUrls.removeAllElements();
			}
		}
	}
	
	
	public final void open(String urlString, String params, boolean cacheOnly, boolean checkExpiry)
	{
		if (!cacheOnly)
		{
			synchronized (this)
			{
				prefetchUrls = null;
				prefetchUrls = new Vector();
			}
			
			// On a hit, processQueue starts the first missing file download; on a miss, the empty
			// page waits for storeResponse to fill it.
			ContactMenu page = findEntry(urlString, params, checkExpiry);
			if (page != null)
			{
				current = page;
				browser.refresh();
				processQueue();
				collectPrefetchUrls();
			}
			else
			{
				current = new ContactMenu(browser, null, urlString, params);
				requester.request(1, urlString, params, null, null);
			}
			
			synchronized (this)
			{
				try
				{
					notify();
				}
				catch (Exception e) { }
			}
			
			String historyEntry = makeKey(urlString, params);

			// A key equal to the newest entry is not pushed again, so reopening the shown page
			// adds no duplicate.
			if (history.size() == 0)
			{
				history.addElement(historyEntry);
			}
			else
			{
				if (!historyEntry.equals(history.lastElement().toString()))
				{
					history.addElement(historyEntry);
				}
			}
		}
		else
		{
			// Uses the bare url, leaves the shown page alone, and records in cacheHit whether a
			// request was needed.
			if (findEntry(urlString, null, checkExpiry) == null)
			{
				requester.request(1, urlString, null, null, null);
				cacheHit = false;
			}
			else
			{
				cacheHit = true;
			}
		}
		
		// For cache-only opens this is the bare url key, the same key storeResponse uses for pages
		// that are not current.
		updateKeyOrder(makeKey(urlString, cacheOnly ? null : params), true);
	}
	
	
	public final synchronized void storeResponse(String url, String params, byte[] data, long ttl)
	{
		Vector lines = GraphicsUtil.readLines(new InputStreamReader(new ByteArrayInputStream(data, 0, data.length)));
		
		// A response matching the visible page's key fills that page; any other response becomes a
		// new cached page with no params.
		if (makeKey(url, params).equals(makeKey(current.url, current.query)))
		{
			// new downloaded page
			current.expiresAt = System.currentTimeMillis() + ttl;
			current.lines = lines;
			current.layout(SettingsScreen.graphicsContext);
			storePage(current);
		}
		else
		{
			// page store in cache
			ContactMenu page = new ContactMenu(browser, null, url, null);
			page.expiresAt = System.currentTimeMillis() + ttl;
			page.lines = lines;
			page.layout(SettingsScreen.graphicsContext);
			storePage(page);
		}
		
		browser.refresh();
	}
	
	
	// add page to cache
	private final synchronized void storePage(ContactMenu page)
	{
		// Recency is not touched here; open and processQueue record it in the key order.
		String key = makeKey(page.url, page.query);
		if (cache.containsKey(key))
		{
			cache.remove(key);
		}
		
		cache.put(key, page);
		trimCache();
	}
	
	
	public final synchronized void applyInput(String data)
	{
		if (isReady())
		{
			current.handleInput(data);
		}
	}
	
	
	public final boolean paint(Graphics g)
	{
		if (current != null)
		{
			current.paint(g);
		}
		
		return true;
	}
	
	
	public PageCache(SettingsScreen browser, ServerLink requester)
	{
		// Example: a 240 by 320 canvas, listTop 40 and a 14 pixel font give contentWidth 232,
		// contentHeight 276 and lineHeight 16. The steps are 165 and 110, from 276 / 5 = 55, and
		// linesPerPage is (276 - 16) / 16 = 16.
		contentWidth = SettingsScreen.canvasWidth - 4 - 4;
		contentHeight = SettingsScreen.canvasHeight - SettingsScreen.listTop - 4;
		lineSpacing = lineHeight = SettingsScreen.smallFont.getHeight() + 2;
		scrollStepLarge = (contentHeight / 5) * 3;
		scrollStepSmall = (contentHeight / 5) << 1;
		linesPerPage = (contentHeight - lineHeight) / lineSpacing;
		softkeyHeight = 28;
		
		history = new Vector();
		cache = new Hashtable();
		keyOrder = new Vector();
		prefetchUrls = new Vector();
		
		this.browser = browser;
		this.requester = requester;
		
		// Started after every field is set, since run reads current at once.
		start();
	}
}
