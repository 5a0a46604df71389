package app.browser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.quavovia.Roshan.ServerLink;
import com.quavovia.Roshan.SettingsScreen;
import com.quavovia.Roshan4.RoshanUtils;

import tyg.app.ChatItem;
import tyg.app.ContactMenu;

/**
 * The page cache/loading Thread class.
 * Handles ContactMenu instances cache, 'pre-loading' and history.
 */
public final class PageLoader extends Thread
{
  
    /** content area width */
  public static int contentWidth;
  /** content area height */
  public static int contentHeight;
  /** line height */
  public static int lineHeight;
  /** visible lines count */
  public static int visibleLines;
  /** bottom menu height */
  public static int menuHeight;
  /** item height */
  public static int rowHeight;
  /** scroll step */
  public static int scrollOffset;
  /** page scroll step */
  public static int pageScrollStep;

  
    /** Links to the Dispatcher */
    private ServerLink network;

    /** Links to the Display */
    private SettingsScreen display;

    /** URL-page Cache */
    private Hashtable cache;

    /** cache keys maintenance vector */
    private Vector cacheKeys;

    /** Page URLs to be prefetched (pre loaded) */
    public Vector prefetchUrls;

    /** Browser navigation history */
    public Vector history;

    /**
     *The current page in the page list
     */
    public ContactMenu currentPage;

    /** flag for the Idly state */
    public boolean busy;

    /** flag for retrieving the URL */
    public boolean fromCache;

  /**
   * Forwards to the current page when it is ready.
   */
  public final synchronized void scrollDown () 
  {
    if ( isReady () )
      currentPage.scrollDown ();
  }

  /**
   * Forwards to the current page when it is ready.
   */
  public final synchronized void scrollUp () 
  {
    if ( isReady () )
      currentPage.scrollUp ();
  }


  /**
   * Forwards to the current page when it is ready.
   */
  public final synchronized void selectItem () 
  {
    if ( isReady () )
      currentPage.chooseHighlighted ();
  }


  /**
   * Scrolls the current page down by a page.
   */
  public final synchronized void pageDown () 
  {
    if ( isReady () )
      currentPage.pageDown ();
  }

  /**
   * Scrolls the current page up by a page.
   */
  public final synchronized void pageUp () 
  {
    if ( isReady () )
      currentPage.pageUp ();
  }

  /**
   * Retrieves the page links list.
   *
   * @return The page links list.
   */
  public final String[] getLinks () 
  {
    if ( isReady () )
      return currentPage.selectFocused ();
    else
      return null;
  }

  /**
   * Gets the content entry of the current page
   * @return the content entry, or null if no page is ready
   */
  public final synchronized ChatItem getContent () 
  {
    if ( isReady () )
      return currentPage.optionsMenu;
    else
      return null;
  }

  public final synchronized int kind () 
  {
    if ( isReady () )
      return currentPage.focusedKind ();
    else
      return 1;
  }

  /**
   * Is the current page ready?
   * Check ready flag in the page.
   * @return true if the current page is ready;
   * false if not
   */
  private boolean isReady () 
  {
    if ( currentPage != null )
      return currentPage.loaded;
    else
      return false;
  }

  /**
   * Retrieves the title of the current page if there is one,
   * otherwise a default string.
   * @return the title, if exist, or the default string.
   */
  public final String getTitle () 
  {
    if ( currentPage != null )
      if ( currentPage.title != null )
        return currentPage.title;
    // When there is no current page or it has no title, the caller gets a localized
    // fallback string, never null.
    return RoshanUtils.getLocalizedString( 193 );
  }

  /**
   * Collects the url attributes of the prefetch tags of the current page.
   */
  private synchronized void collectPrefetchUrls () 
  {
    for ( int i = 0 ; i < currentPage.lines.size () ; i++ )
    {
      String line = ( String ) currentPage.lines.elementAt ( i );
      if ( line.startsWith ( "<prefetch" ) )
      {
        Vector attributes = RoshanUtils.parseAttributes ( line );
        for ( int j = 0 ; j < attributes.size () ; j++ )
        {
          String attr = ( String ) attributes.elementAt ( j );
          if ( attr.toLowerCase ().startsWith ( "url=" ) )
            prefetchUrls.addElement ( ContactMenu.unquote ( attr.substring ( 4 ) ) ); // without its quotes, when it is quoted
        } // end for (attr)
      } // end if ( prefetch tag )
    } // end for (line)
  }

  /**
   * forms a string key of the form "P&lt;url&gt; &lt;target&gt;" to be used as an entry key
   * for the decks cache
   * @param aUrl
   * @param aTarget
   * @return the key, or the url alone when there is no target
   */
  private static String pageKey ( String aUrl , String aTarget ) 
  {
    // Keys that have a target start with "P". A key without a target is the bare url, so the two
    // forms do not collide for the same url.
    if ( aTarget != null )
      return "P" + aUrl + " " + aTarget;
    return aUrl;
  }

  /**
   * Goes one page back in history
   * @return the key of the previous page, or null if there is none
   */
  public final String goBack () 
  {
    synchronized ( history )
    {
      // The bottom entry is never removed, so going back with one entry or none returns null.
      if ( history.size () <= 1 )
        return null;
      history.removeElementAt ( history.size () - 1 );
      // After the tail is dropped, the new tail is the previous page's key. That key is not
      // removed here, so loading it again will not add it twice.
      return history.lastElement ().toString (); // now tail is the required page
    }
  }
  

  /**
   * Requests the next pending load of the current page that is not cached yet.
   * @return true if a load is still pending; false if all loads are done
   */
  public final synchronized boolean processPendingLoads () 
  {
    // Each call issues at most one network request. Entries that are already cached are dropped
    // here, so a later call moves on to the next uncached one.
    while ( currentPage.pendingFiles.size () > 0 )
    {
      String url = currentPage.pendingFiles.firstElement ().toString ();
      if ( getCachedEntry ( url ) != null )
      {
        currentPage.pendingFiles.removeElement ( currentPage.pendingFiles.firstElement () );
        touchKey ( url , true );
        continue; // cached items are skipped
      }
      // When a load is already in flight, the head entry stays queued, and true is still returned
      // so the caller keeps polling.
      if ( !network.isRequestPending ( ( short ) 922 ) )
      {
        network.requestFile ( url , null );
        currentPage.pendingFiles.removeElement ( currentPage.pendingFiles.firstElement () );
      }
      touchKey ( url , true );
      return true;
    } // end while
    // This is reached only when the queue is empty, including a queue that was empty from the
    // start.
    currentPage.downloadsDone = true;
    return false;
  }

  /**
   * Assists LRU functionality
   * @param aKey the key for which the action is performed
   * @param aInc if true then the key is moved to the most recent end; if false then it is removed
   */
  private synchronized void touchKey ( String aKey , boolean aInc ) 
  {
    // update cacheKeys
    for ( int i = 0 ; i < cacheKeys.size () ; i++ )
      if ( ( ( String ) cacheKeys.elementAt ( i ) ).equals ( aKey ) )
      {
        cacheKeys.removeElementAt ( i );
        break;
      }
    if ( aInc )
      cacheKeys.addElement ( aKey );
  }

  /**
   * removes old entries from the cache Hashtable
   * implements a simple LRU cache
   */
  private synchronized void evictOldEntries () 
  {
    // The cache holds at most 100 keys. The oldest keys sit at the front of cacheKeys, so eviction
    // removes from index 0 until 100 remain.
    while ( cacheKeys.size () > 100 )
    {
      String oldestKey = ( String ) cacheKeys.firstElement ();
      if ( cache.containsKey ( oldestKey ) )
        cache.remove ( oldestKey );
      cacheKeys.removeElementAt ( 0 );
    }

  }

  /**
   * drops the current page from the cache and loads it again
   */
  public final synchronized void reloadPage () 
  {
    if ( currentPage != null )
    {
      String key = pageKey ( currentPage.url , currentPage.query );
      if ( cache.containsKey ( key ) )
        cache.remove ( key );
      loadPage ( currentPage.url , currentPage.query , false , true );
    }
  }

  /**
   * searches the cache to return a cached page
   * @param aUrl
   * @param aTarget
   * @return the cached page, or null
   */
  private synchronized ContactMenu findCached ( String aUrl , String aTarget, boolean validate ) 
  {
    String key = pageKey ( aUrl , aTarget ); // cached pages contain target when present
    if ( cache.containsKey ( key ) )
    {
      ContactMenu page = ( ContactMenu ) cache.get ( key );
      
      if ( validate )
      {
        // In validate mode an expiresAt of 0 counts as expired. This differs from getCachedEntry,
        // where -1 means no expiry.
        if ( page.expiresAt == 0 ||  page.expiresAt < System.currentTimeMillis () )
        {
          cache.remove ( key );
          touchKey ( key , false );
          return null;
        }
        page.restore ();
      }
      return page;
    }
    return null;
  }

  /**
   * searches the cache for a cached entry with a given key
   * @param aKey
   * @return the entry, or null if it is missing or expired
   */
  public final synchronized ChatItem getCachedEntry ( String aKey ) 
  {
    if ( cache.containsKey ( aKey ) )
    {
      ChatItem ce = ( ChatItem ) cache.get ( aKey );
      // An expiresAt of -1 never expires. Otherwise the entry is valid only while the current time
      // is before expiresAt.
      if ( ce.timestamp == -1 || ce.timestamp > System.currentTimeMillis () )
        return ( ( ChatItem ) cache.get ( aKey ) );
      // Expired entries are removed from both the table and the LRU key list, so they are not
      // evicted a second time later.
      cache.remove ( aKey );
      touchKey ( aKey , false );
    }
    return null;
  }

  /**
   * adds a new ChatItem to the cache
   * @param aEntry
   * @param aKey
   */
  private synchronized void putEntry ( ChatItem aEntry , String aKey ) 
  {
    if ( cache.containsKey ( aKey ) )
      cache.remove ( aKey );
    cache.put ( aKey , aEntry );
    evictOldEntries ();
  }

  /**
   * to put a new image into the cache
   * @param aKey
   * @param ttl time to live, -1 for no expiry
   * @param aImgData img bytes
   */
  public final synchronized void cacheImage ( String aKey , long ttl , byte[] aImgData ) 
  {
    Image img = null;
    if ( aImgData != null )
    {
      try
      {
        img = Image.createImage ( aImgData , 0 , aImgData.length );
      } catch ( Exception ex )
      {
        img = null;
      }
    }
    long expiry = -1;
    if ( ttl != -1 )
      expiry = System.currentTimeMillis () + ttl;
    ChatItem entry = new ChatItem ();
    entry.image = img;
    entry.timestamp = expiry;
    putEntry ( entry , aKey );
  }
  
  public final void run () 
  {
    while ( true )
    {
      // While the screen state is 48 and the current page is not cancelled, a repaint is requested
      // every 500 ms. In any other state the thread waits until loadPage calls notify.
      if ( SettingsScreen.screenId == 48 && currentPage != null && ! currentPage.stopped == true )
      {
        try
        {
          sleep ( 500 ); 
        } catch ( Exception ex )
        {
        }
        display.requestRepaint ( 128 );
          continue;
      } 
        else
      {
        synchronized ( this )
        {
          try
          {
            // loadPage may have set the page and notified since the check above.
            if ( SettingsScreen.screenId != 48 || currentPage == null || currentPage.stopped )
              wait ();
          } catch ( Exception ex )
          {
          }
        }
      }
    }
  }


  /**
   * cancels the request of the current page while it is not ready, otherwise stops its pending loads
   */
  public final synchronized void stopLoading () 
  {
    // Each call on a page that is not ready asks the server to cancel it. A call on a ready page cancels its
    // remaining loads and prefetches, and after that every further call does nothing.
    if ( currentPage != null && currentPage.stopped == false )
    {
      if ( currentPage.loaded == false )
        ServerLink.cancelRequest ( currentPage.url , currentPage.query , 206 , 0L , null );
      else
      {
        currentPage.stopped = true;
        currentPage.downloadsDone = true;
        currentPage.pendingFiles.removeAllElements ();
        prefetchUrls.removeAllElements ();
      }
    }

  }
    
  
  /**
   * Loads a page.
   * @param aUrl the url of the page
   * @param aTarget the target of the page, may be null
   * @param request false to show the page, taken from the cache when present; true to only request it from the server when it is not cached
   * @param validate false if should return any cached page, true if we should only return a cached page if its still valid. Will update the validity
   */
  public final void loadPage ( final String aUrl , String aTarget , boolean request , boolean validate) 
  {
    if ( request == false ) // this is an interface call
    {
      // An interface call resets the prefetch list, so URLs collected for the previous page are
      // never carried over.
      synchronized ( this )
      {
        prefetchUrls = null;
        prefetchUrls = new Vector ();
      }
      ContactMenu page = findCached ( aUrl , aTarget , validate );
      if ( page != null )
      {
        currentPage = page;
        display.refresh ();
        // When the page comes from the cache, its pending loads and prefetch tags are processed at
        // once, because storePage will not run for it.
        processPendingLoads ();
        collectPrefetchUrls ();
      } else
      {
        currentPage = new ContactMenu ( display , null , aUrl , aTarget );
        network.request ( 1 , aUrl , aTarget , null , null );
      }
      // Wakes the run loop so it can start the repaint cycle for the new current page.
      synchronized ( this )
      {
        try
        {
          notify ();
        } catch ( Exception ex )
        {
        }
      }

      //add this to the back history
      String key = pageKey ( aUrl , aTarget ); // cached pages contain target when present
      // Consecutive loads of the same key, such as a reload, add only one history entry.
      if (this.history.size () != 0)
      {
        if (key.equals ( this.history.lastElement ().toString () )== false)
          this.history.addElement ( key );
      }
      else
    	  this.history.addElement ( key );

    }
    else
    {
      // Background requests are always looked up and fetched without a target, which matches the
      // target-less key that storePage uses for non-current pages.
      ContactMenu page = findCached ( aUrl ,  null , validate );
      if ( page == null )
      {
        network.request ( 1 , aUrl , null , null , null );
        fromCache = false;
      } else
        fromCache = true;
    }
    // Every load marks the key as most recent, even when the page was only requested and is not
    // cached yet.
    touchKey ( pageKey ( aUrl , request ? null : aTarget ) , true );
  }

  public final synchronized void storePage ( String aUrl , String aTarget , byte[] aData , long ttl ) 
  {
    ByteArrayInputStream in = new ByteArrayInputStream ( aData , 0 , aData.length );

    // parses the page and stores links and format info
    Vector lines = RoshanUtils.readLines ( new InputStreamReader ( in ) );
    // if this response corresponds to the currently loading page then store it there
    if ( pageKey ( aUrl , aTarget ).equals ( pageKey ( currentPage.url , currentPage.query ) ) )
    {
      // The ttl is added to the current time. For example, a ttl of 60000 gives an expiry one
      // minute from now.
      currentPage.expiresAt = System.currentTimeMillis () + ttl;
      currentPage.lines = lines;
      currentPage.layout ( SettingsScreen.graphicsContext );
      putPage (currentPage); // cache the current page
    } else // otherwise create a new page
    {
      ContactMenu page = new ContactMenu ( display , null , aUrl , null );
      page.expiresAt = System.currentTimeMillis () + ttl;        
      page.lines = lines;
      page.layout ( SettingsScreen.graphicsContext );
      putPage ( page );
    }
    display.refresh ();
  }

  /**
   * adds a loaded page into the Cache
   * @param aPage
   */
  private synchronized void putPage ( ContactMenu aPage ) 
  {
    String key = pageKey (aPage.url, aPage.query );
    if ( cache.containsKey ( key ) )
      cache.remove ( key );
    cache.put ( key , aPage );
    evictOldEntries ();
  }
  
    /**
     * Store the entered input to the current page.
     *
     * @param value  the string to store as an input.
     */
    public final synchronized void setInput ( String value ) 
    {
        if ( isReady () ) 
      currentPage.handleInput ( value );
    }


    /**
     * Rendering the current page.
     * Call the ContactMenu#paint (Graphics g) method
     * @param offScreen
     * @return always true
     */
    public final boolean paintPage ( Graphics offScreen ) 
    {
      if ( currentPage != null )
        currentPage.paint (offScreen);    
      return true;
    }
  
  /**
   * Constructor for the PageLoader object
   * @param aDisplay  the screen.
   * @param aNetwork  the dispatcher.
   */
  public PageLoader ( SettingsScreen aDisplay , ServerLink aNetwork ) 
  {
    // The content area leaves a 4-pixel margin on each side. For example, a screen 176 wide gives
    // 168.
    contentWidth = SettingsScreen.canvasWidth - 4 - 4;
    contentHeight = SettingsScreen.canvasHeight - SettingsScreen.listTop - 4;
    
    lineHeight = SettingsScreen.smallFont.getHeight () + 2;
    rowHeight = lineHeight;
    // One line is reserved for the title. For example, a contentHeight of 180 with lineHeight 16
    // gives (180-16)/16 = 10 visible lines.
    visibleLines = ( contentHeight - lineHeight ) / rowHeight;
    menuHeight = 32 - 4;
    // A page scroll moves 3/5 of the content height. Integer division happens first, so a height
    // of 180 gives 36*3 = 108.
    pageScrollStep = contentHeight / 5 ;
    pageScrollStep *= 3;
    scrollOffset = contentHeight / 5;
    // A shift by one doubles the value, so the scroll offset is 2/5 of the height. For a height of
    // 180 that is 72.
    scrollOffset <<=1;
    
    history  = new Vector ();
    cache = new Hashtable ();
    cacheKeys = new Vector ();
    display = aDisplay;
    network = aNetwork;
    prefetchUrls = new Vector ();
    // The loader thread starts as soon as the object is built, so every field must be assigned
    // before this call.
    this.start ();
  }

  
} //end of class
