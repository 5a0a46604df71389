/*
 * Writes a page holding two links of the app's own scheme, opens it in a browser tab and follows
 * both links. The first opens a chat with bob; the second closes the browser tab, and the roster
 * returns. The @After method deletes the page, then its folder.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import tyg.app.ContactItem;

/**
 * Job 32: links of the app's own scheme on a page run commands in the app. The scheme is the one
 * SettingsScreen's link handler checks for, read from its source; the page goes under stubs/pages/
 * for the test only.
 */
public class AppLinkTest extends AppTestCase {
    private final File page = new File("stubs/pages/links/index");

    @After
    public void removeThePage() {
        page.delete();
        // The folder's delete succeeds only once it is empty, so it must come after the page's.
        page.getParentFile().delete();
    }

    private static String scheme() throws Exception {
        String source = new String(Files.readAllBytes(new File("src/main/java/com/quavovia/Roshan/SettingsScreen.java").toPath()), StandardCharsets.UTF_8);
        // The first match is used, and the group keeps the colon; with no match, group(1) throws
        // IllegalStateException.
        Matcher m = Pattern.compile("uri\\.startsWith\\(\"([a-z0-9]+:)\"\\)").matcher(source);
        m.find();
        return m.group(1);
    }

    @Test
    public void aPrivateChatLinkOpensTheChatAndACloseTabLinkShowsTheContacts() throws Exception {
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), ("<a href=\"" + scheme() + "privateChat(bob)\">chat</a><br>\n"
                + "<a href=\"" + scheme() + "closeTab(0)\">close</a><br>\n").getBytes(StandardCharsets.UTF_8));
        signInAsAnn();
        screen.fetchUrl(SettingsScreen.defaultUrl + "links/", null, true, true, null);
        final ContactItem browser = screen.tabs.contactAt(screen.tabs.current);
        waitUntil("the links", new Callable<Boolean>() {
            public Boolean call() {
                // Polled with repaints until the page is on show with its first link, of kind 2,
                // focused.
                return Boolean.valueOf(SettingsScreen.screenId == 48 && browser.kind() == 2);
            }
        });

        key(FIRE);
        // Following privateChat(bob) makes bob's chat tab current and shows screen 6.
        assertEquals(screen.tabs.findChatTab(3, "bob"), screen.tabs.current);
        assertEquals(6, SettingsScreen.screenId);

        screen.tabs.show(screen.tabs.indexOfContact(browser));
        // After going back to the browser tab, DOWN moves to the second link, closeTab(0).
        key(DOWN);
        key(FIRE);
        // The browser tab is gone, so indexOfContact gives -1 and the roster, screen 10, is on
        // show.
        assertEquals(-1, screen.tabs.indexOfContact(browser));
        assertEquals(10, SettingsScreen.screenId);
    }
}
