/*
 * Drives the running app through the emulator to send a text message from a contact's menu, then
 * checks what the in-process server recorded. openBobsMenu has a separate Peer add a phone contact
 * for ann, signs the app in, waits for that row, and opens its menu. Each test then chooses
 * command 41 and types into the text boxes that follow. Results are checked by polling:
 * waitForAlert watches AccountSettings' "alerts" Vector, and textBox() waits for a TextBox to
 * become current.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

import tyg.app.AccountSettings;

public class SmsTest extends AppTestCase {

    /** ann signs in with a phone contact, Bob (with that mobile number, or none), and opens his menu. */
    private void openBobsMenu(String mobile) throws Exception {
        Peer ann = annOnPeer();
        ann.send(ServerLink.ADD_CONTACT, new Object[] {"Bob", mobile});
        // The Peer is closed only after the server has echoed the new contact, so the roster the
        // app loads at sign-in already contains Bob.
        ann.waitFor(ServerLink.CONTACT, 4, "Bob");
        ann.close();
        signIn("ann", "pw");
        // The roster fills in after sign-in. This repaints and polls until the list's last row has
        // kind 1, and only then do the keys below act on that row.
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

    /** The server keeps a text message to a number in the sender's alerts, and sends them. */
    private void waitForAlert(final String alert) throws Exception {
        // The Vector is looked up once; each poll rereads that same object's contents.
        final Vector alerts = (Vector) get(AccountSettings.class, "alerts");
        waitUntil("the sent text in the alerts", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(alerts.contains(alert));
            }
        });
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
        openBobsMenu("5551234");
        choose(41);
        // Titles are "#" plus a string id. The box opens as 301, and once the text is typed it
        // becomes 199 and is prefilled with the contact's mobile.
        assertEquals("#301", textBox().getTitle());
        type("hello", 74);
        assertEquals("#199", textBox().getTitle());
        assertEquals("5551234", textBox().getString());
        press(74);
        waitForAlert("sms 5551234: hello");
    }

    /** Types on the emulator's keypad, as its window does with the keyboard's keys. */
    private void typeOnKeypad(String text) throws Exception {
        J2SEInputMethod keypad = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (int i = 0; i < text.length(); i++) {
            // Each character is mapped to the keypad button of that name, then pressed and
            // released with the character, one button per character.
            J2SEButton button = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(text.substring(i, i + 1)));
            keypad.buttonPressed(button, text.charAt(i));
            keypad.buttonReleased(button, text.charAt(i));
        }
    }

    @Test
    public void anSmsToAContactWithoutANumberGoesToTheNumberTyped() throws Exception {
        openBobsMenu(null);
        choose(41);
        type("hello", 74);
        assertEquals("#199", textBox().getTitle());
        // The contact has no mobile, so the number is typed on the keypad into the second box.
        typeOnKeypad("5559");
        press(74);
        waitForAlert("sms 5559: hello");
    }

    @Test
    public void anEmptyTextIsNotSent() throws Exception {
        openBobsMenu("5551234");
        choose(41);
        // Confirming empty text leaves the first box (301) showing, and nothing is queued on the
        // screen's dispatcher.
        type("", 74);
        assertEquals("#301", textBox().getTitle());
        assertTrue(((ServerLink) get(screen, "dispatcher")).messageQueue.isEmpty());
    }
}
