package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ContactItem;
import tyg.app.ContactMenu;

/**
 * Jobs 30 and 31: the browser tab on the portal (stubs/pages/home/index) that the roster's portal
 * row (home) opens: its image, its links, the cache, back, reload and stop.
 */
public class BrowserTest extends AppTestCase {
    private ContactItem browser;

    /** The portal row's options (menu 39) open the portal (225) in a browser tab. */
    private void openPortal() throws Exception {
        selectRow("home");
        press(281);
        choose(225);
        assertEquals(48, SettingsScreen.screenId);
        browser = screen.tabs.contactAt(screen.tabs.current);
    }

    private boolean cached(String path) throws Exception {
        // The cache is keyed by the full URL, site prefix included.
        return ((Hashtable) get(browser, "entries")).containsKey(SettingsScreen.defaultUrl + path);
    }

    @Test
    public void thePortalShowsItsImageAndItsLinkOpensTheNextPageFromTheCache() throws Exception {
        signInAsAnn();
        openPortal();
        waitForPage("home/");
        assertEquals("Home", browser.getTitle());
        // painting the page requests its image, then the page it prefetches
        waitUntil("the image and the prefetched page", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(browser.getEntry(SettingsScreen.defaultUrl + "images/logo.png") != null && cached("home/more/"));
            }
        });
        // The logo is decoded at 48 pixels wide.
        assertEquals(48, browser.getEntry(SettingsScreen.defaultUrl + "images/logo.png").image.getWidth());

        // the first link, More: the page is on show at once, from the cache
        key(FIRE);
        assertTrue(browser.current.loaded);
        assertEquals(SettingsScreen.defaultUrl + "home/more/", browser.current.url);
        assertEquals("More", browser.getTitle());
    }

    /** On a secure server a relative link is resolved against the page's own folder, under https. */
    @Test
    public void aSecurePageIsItsLinksBase() {
        String site = SettingsScreen.defaultUrl;
        // The site URL is a static; finally puts it back so later tests keep their own site.
        SettingsScreen.defaultUrl = "https://portal.test/sites/portal/midlet/pages/";
        try {
            // The base of "home/index" is its folder, "home/".
            assertEquals(SettingsScreen.defaultUrl + "home/", GraphicsHelper.getBaseUrl(SettingsScreen.defaultUrl + "home/index"));
        } finally {
            SettingsScreen.defaultUrl = site;
        }
    }

    @Test
    public void backShowsThePreviousPageAndReloadAsksForThePageAgain() throws Exception {
        signInAsAnn();
        openPortal();
        waitForPage("home/");
        ContactMenu home = browser.current;
        key(FIRE);
        waitForPage("home/more/");

        press(342);
        waitForPage("home/");
        // Back (342) shows the same page object, not a copy fetched again.
        assertSame(home, browser.current);

        // the page's options (menu 38): reload (244) drops the cached copy and asks the server
        press(281);
        assertEquals(38, menu().type);
        choose(244);
        // After reload the old page object must no longer be the cached entry for home/.
        assertFalse(cached("home/") && ((Hashtable) get(browser, "entries")).get(SettingsScreen.defaultUrl + "home/") == home);
        waitForPage("home/");
        // A new page object shows that the server was asked again.
        assertNotSame(home, browser.current);
        assertEquals("Home", browser.getTitle());
    }

    @Test
    public void anExternalLinkIsHandedToThePhonesBrowserWhenTheUserAgrees() throws Exception {
        signInAsAnn();
        openPortal();
        waitForPage("home/");
        // the sixth link, "This machine" (type external): a prompt; 155 hands it on, the app stays
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        assertEquals(6, browser.kind());
        key(FIRE);
        press(155);
        waitUntil("the platform request", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(platformRequests.contains("http://127.0.0.1/"));
            }
        });
        // The app neither quits nor leaves the browser screen after handing the link on.
        assertFalse(quit());
        assertEquals(48, SettingsScreen.screenId);
    }

    @Test
    public void closingTheTabStopsThePageStillLoading() throws Exception {
        signInAsAnn();
        final ServerLink link = (ServerLink) get(screen, "dispatcher");
        // the server answers nothing until the tab is closed: the options (281), close (76)
        synchronized (server) {
            openPortal();
            press(281);
            choose(76);
        }
        assertEquals(-1, screen.tabs.indexOfContact(browser));
        waitUntil("the page request and its cancel (206) answered", new Callable<Boolean>() {
            public Boolean call() {
                // Both the page request and its cancel stay pending until the server lock is
                // released.
                return Boolean.valueOf(!link.isRequestPending(ServerLink.PAGE) && !link.isRequestPending((short) 206));
            }
        });
        // The answer that arrives after the close is neither shown nor cached.
        assertFalse(browser.current.loaded);
        assertFalse(cached("home/"));
    }
}
