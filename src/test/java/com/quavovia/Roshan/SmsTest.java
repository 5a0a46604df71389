package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import tyg.app.AccountSettings;

public class SmsTest extends AppTestCase {

    /** ann signs in with a phone contact, Bob (mobile 5551234), and opens his menu. */
    private void openBobsMenu() throws Exception {
        Peer ann = annOnPeer();
        ann.send(ServerLink.ADD_CONTACT, new Object[] {"Bob", "5551234"});
        ann.waitFor(ServerLink.CONTACT, 4, "Bob");
        ann.close();
        signIn("ann", "pw");
        waitUntil("Bob in the list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                screen.requestRepaint(Integer.MAX_VALUE);
                paint();
                return Boolean.valueOf(screen.buddyList.kindAt(screen.buddyList.size() - 1) == 1);
            }
        });
        key('7');
        key(FIRE);
    }

    private TextBox textBox() throws Exception {
        waitUntil("a text box", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(current() instanceof TextBox);
            }
        });
        return (TextBox) current();
    }

    @Test
    public void anSmsFromTheContactMenuGoesToTheContactsMobile() throws Exception {
        openBobsMenu();
        choose(41);
        assertEquals("#301", textBox().getTitle());
        type("hello", 74);
        assertEquals("#199", textBox().getTitle());
        assertEquals("5551234", textBox().getString());
        press(74);
        // The server keeps a text message to a number in the sender's alerts, and sends them.
        final Vector alerts = (Vector) get(AccountSettings.class, "alerts");
        waitUntil("the sent text in the alerts", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(alerts.contains("sms 5551234: hello"));
            }
        });
    }

    @Test
    public void anEmptyTextIsNotSent() throws Exception {
        openBobsMenu();
        choose(41);
        type("", 74);
        assertEquals("#301", textBox().getTitle());
        assertTrue(((ServerLink) get(screen, "dispatcher")).messageQueue.isEmpty());
    }
}
