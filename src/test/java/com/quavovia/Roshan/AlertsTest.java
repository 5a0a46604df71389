package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The alerts/account tab (tab 2, screen 50): alerts made by another user's action on the server. */
public class AlertsTest extends AppTestCase {

    /** Signs ann in, turns the alerts on (s288, s151, s240), and has bob send her a gift; shows the alerts tab. */
    private void giftAlert() throws Exception {
        Peer bob = signInBesideBob();
        press(281);
        choose(288);
        choose(151);
        choose(240);
        // Flag 18 must read 1 once the three menu rows are chosen.
        assertEquals(1, SettingsScreen.getFlag(18));
        press(348);
        press(348);
        press(348);
        bob.send(ServerLink.GIFT, new Object[] {"ann", "rose"});
        waitUntil("the alerts tab", new Callable<Boolean>() {
            public Boolean call() {
                // findTab gives -1 while there is no tab 2, so the wait ends only when the gift's
                // alert has added the tab.
                return Boolean.valueOf(screen.tabs.findTab(2) != -1);
            }
        });
        key(RIGHT);
        assertEquals(50, SettingsScreen.screenId);
    }

    @Test
    public void aGiftShowsAsAnUnreadAlertUntilMarkedRead() throws Exception {
        giftAlert();
        assertEquals("[rose bob]", get(screen.accountSettings, "lines").toString());
        assertTrue(screen.accountSettings.hasUnread);
        press(281);
        choose(76);
        // Marking read clears flag 17, removes tab 2 and goes back to the roster, screen 10.
        assertEquals(0, SettingsScreen.getFlag(17));
        assertEquals(-1, screen.tabs.findTab(2));
        assertEquals(10, SettingsScreen.screenId);
        assertFalse(screen.accountSettings.hasUnread);
        // The server's own record of ann is read by reflection; its unread count drops to 0 only
        // once the app's notice arrives, hence the wait rather than an assert.
        final Object ann = ((Map) get(server, "users")).get("ann");
        waitUntil("the server told", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(((Integer) get(ann, "unread")).intValue() == 0);
            }
        });
    }

    @Test
    public void theInboxRowOpensTheInboxPage() throws Exception {
        giftAlert();
        press(281);
        choose(73);
        assertEquals(48, SettingsScreen.screenId);
        assertTrue(screen.accountSettings.inboxUrl().endsWith("/my/inbox/"));
        // The inbox row opens its url in the browser tab that is now current.
        assertEquals(screen.accountSettings.inboxUrl(), screen.tabs.contactAt(screen.tabs.current).current.url);
    }
}
