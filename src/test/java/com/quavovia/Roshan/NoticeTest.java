package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatItem;
import tyg.app.ChatSession;

/**
 * Job 19: a notice the server pushes (the verification code for a mobile number entered after
 * sign-in) shows on the contacts under s124, and "open" opens its link in the browser tab.
 */
public class NoticeTest extends AppTestCase {

    @Test
    public void theCodeNoticeShowsOnTheContactsAndOpensItsLink() throws Exception {
        openMobileForm();
        fill(199, "5550002");
        focus(74);
        press(74);
        // The same Vector is kept, so the wait sees the notice as soon as it is pushed.
        final Vector notices = (Vector) get(screen, "sessionStack");
        waitUntil("the notice", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(!notices.isEmpty());
            }
        });
        ChatSession notice = (ChatSession) notices.lastElement();

        // Back on the contacts (41, then s298) the notice comes up.
        press(348);
        focus(298);
        press(74);
        assertEquals(10, SettingsScreen.screenId);
        ChatItem alert = (ChatItem) screen.alerts.lastElement();
        assertEquals("#124", alert.getTitle());
        // Field 4 of the notice is the alert's first line, and field 5 is the link opened below.
        assertEquals(notice.getString((short) 4), ((Vector) get(alert, "lines")).firstElement());

        press(278);
        assertEquals(48, SettingsScreen.screenId);
        assertEquals(notice.getString((short) 5), screen.tabs.contactAt(screen.tabs.current).current.url);
        // Opening uses the notice up: the stack and the alerts are both empty afterwards.
        assertTrue(notices.isEmpty());
        assertTrue(screen.alerts.isEmpty());
    }
}
