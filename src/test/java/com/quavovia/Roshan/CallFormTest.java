/*
 * Tests the call form that is opened from a chat. A shared helper prepares ann's list over a
 * separate peer, signs the app in and opens the form, and another helper replaces the value of one
 * number row. One test follows a valid number from saving, through the confirmation, to the native
 * dial, and then to the list of recent numbers. The other test checks that a number made of only
 * "+" is refused on the device.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class CallFormTest extends AppTestCase {

    /** ann (mobile 5553) signs in, opens a chat with her contact bob and its call form (45). */
    private void openCallFormFromAChat() throws Exception {
        // The contact is added over a separate connection that is closed before the app signs in,
        // so the roster the app receives already holds bob.
        Peer ann = annOnPeer("bob");
        ann.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "bob"});
        // Waiting for the server's CONTACT reply that names bob makes sure the add has taken
        // effect before that connection closes.
        ann.waitFor(ServerLink.CONTACT, 57, "bob");
        ann.close();
        signIn("ann", "pw");
        // The roster arrives asynchronously, and the tests paint the canvas themselves, so each
        // poll repaints before it reads the last row's kind.
        waitUntil("bob in the list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                return Boolean.valueOf(screen.buddyList.kindAt(screen.buddyList.size() - 1) == 1);
            }
        });
        // '7' jumps to the last row, bob; FIRE, 237, 281 and 45 then open the chat and its call
        // form.
        key('7');
        key(FIRE);
        choose(237);
        press(281);
        choose(45);
        assertEquals(17, SettingsScreen.screenId);
        // The caller's own number is filled in.
        assertEquals("5553", form().valueAt(4));
    }

    /** Types a new number into the number row labelled with that string id (row menu 43, 118). */
    private void newNumber(int row, String number) throws Exception {
        focus(row);
        press(106);
        choose(118);
        typeAndReturn(number, 74);
    }

    @Test
    public void theNumbersAreSavedAndAfterTheConfirmationThePhoneDials() throws Exception {
        openCallFormFromAChat();
        // The number of row 200 is replaced before 74 on row 47 asks for the confirmation.
        newNumber(200, "+5559");
        focus(47);
        press(74);
        waitUntil("the confirmation", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(SettingsScreen.dialogType == 29 && !screen.alerts.isEmpty());
            }
        });
        // Both records are stored before the confirmation is answered. The caller's row showed
        // "5553", yet it is saved as "+5553".
        assertEquals("+5559", SettingsScreen.loadFirstRecord("27"));
        assertEquals("+5553", SettingsScreen.loadFirstRecord("28"));
        // Accepting the confirmation makes the app ask the platform for "tel:+5559", which
        // DeviceTestCase records in platformRequests.
        press(74);
        waitUntil("the native dial", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(platformRequests.contains("tel:+5559"));
            }
        });
        // The saved number is offered among the recent ones (243) of its row.
        key(UP);
        // Three steps up move the focus from row 47 back to row #200.
        key(UP);
        key(UP);
        assertEquals("#200", form().nameAt(form().focus()));
        press(106);
        choose(243);
        assertEquals("+5559", menu().labelAt(0));
    }

    @Test
    public void aNumberLeftAtItsPlusSignIsRefusedWithoutAsking() throws Exception {
        openCallFormFromAChat();
        newNumber(200, "+");
        focus(47);
        press(74);
        // These checks run straight after the press, with no wait: the alert appears at once,
        // nothing is queued for the server, and record 27 stays unwritten.
        assertFalse(screen.alerts.isEmpty());
        assertTrue(((ServerLink) get(screen, "dispatcher")).messageQueue.isEmpty());
        assertNull(SettingsScreen.loadFirstRecord("27"));
    }
}
