package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.SoftKeys;

import org.junit.Test;

import tyg.app.BuddyInfo;

/**
 * Adds contacts of each kind through the forms and checks the group each one lands in.
 */
public class AddContactTest extends AppTestCase {

    /**
     * The app signed in as ann, whose list holds the group g1 (made by ann on a Peer before);
     * bob is a user of the service. With imService ann has an account on IM service 2.
     */
    private void signInWithGroup(boolean imService) throws Exception {
        Peer ann = annOnPeer("bob");
        ann.send(ServerLink.ADD_GROUP, new Object[] {"g1"});
        // Waits for the server's CONTACT answer naming g1, so the sign-in below finds the group in
        // ann's list.
        ann.waitFor(ServerLink.CONTACT, 4, "g1");
        if (imService) {
            ann.addImAccount();
        }
        ann.close();
        signIn("ann", "pw");
        selectRow("g1");
    }

    /** Opens an add-contact form from the options: contacts (128), add (12), then that form. */
    private void openForm(int stringId, int screenId) throws Exception {
        press(281);
        choose(128);
        choose(12);
        choose(stringId);
        assertEquals(screenId, SettingsScreen.screenId);
        // the form's two soft keys only: the contacts' ok (281) is gone
        assertEquals(2, SoftKeys.count(current()));
    }

    /** Chooses the option of the drop-down (labelled stringId) that is that many rows down. */
    private void chooseOption(int stringId, int down) throws Exception {
        focus(stringId);
        // 222 opens the drop-down, and pressed again it takes the highlighted row.
        press(222);
        for (int i = 0; i < down; i++) {
            key(DOWN);
        }
        press(222);
    }

    /** Sends the form; gives the roster row of the new contact, which is in that group. */
    private BuddyInfo sendAndFind(String group, String name) throws Exception {
        focus(74);
        press(74);
        // Sending returns to screen 10, where the roster rows are chosen.
        waitForScreen(10);
        BuddyInfo groupRow = selectRow(group);
        // Opens the group so its members become rows.
        key(FIRE);
        BuddyInfo contact = selectRow(name);
        // Proves that the contact was filed under the group chosen on the form.
        assertEquals(groupRow.groupId, contact.groupId);
        return contact;
    }

    @Test
    public void aServiceUserGoesIntoAGroupMadeFromTheForm() throws Exception {
        signInWithGroup(false);
        openForm(40, 57);
        fill(328, "bob");
        // The group drop-down: default, new group (134 → text box 138), g1.
        chooseOption(134, 1);
        typeAndReturn("friends", 74);
        // The drop-down can offer the new group only once the server's reply has added it.
        waitUntil("the new group", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(screen.buddyList.groups().size() == 2);
            }
        });
        assertEquals(57, SettingsScreen.screenId);
        // Row 2 is now friends, ahead of g1.
        chooseOption(134, 2);
        assertEquals("bob", sendAndFind("friends", "bob").userName);
    }

    @Test
    public void anImContactGoesIntoAGroup() throws Exception {
        signInWithGroup(true);
        // The IM contact form is offered while an IM service is signed in.
        press(281);
        choose(188);
        choose(206);
        choose(296);
        waitUntil("the IM service signed in", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(SettingsScreen.service2SignedIn);
            }
        });
        // The IM contact form is screen 1.
        openForm(372, 1);
        // The IM type drop-down: default, the prompt (chosen), service 2 (206), ...
        chooseOption(188, 1);
        fill(328, "bob.im");
        chooseOption(134, 2);
        // An IM contact keeps its address in mobile.
        assertEquals("bob.im", sendAndFind("g1", "bob.im").mobile);
    }

    @Test
    public void aPhoneContactGoesIntoAGroup() throws Exception {
        signInWithGroup(false);
        openForm(15, 52);
        fill(357, "Carl");
        fill(199, "5551234");
        chooseOption(134, 2);
        assertEquals("5551234", sendAndFind("g1", "Carl").mobile);
    }

    @Test
    public void aPhoneContactWithoutANumberIsNotSent() throws Exception {
        signInWithGroup(false);
        openForm(15, 52);
        fill(357, "Carl");
        // Sends with the number left empty.
        focus(74);
        press(74);
        assertEquals(1, screen.alerts.size());
        assertEquals(52, SettingsScreen.screenId);
        // No alert is skipped and nothing is queued for the server, and the form stays open.
        assertTrue(((ServerLink) get(screen, "dispatcher")).messageQueue.isEmpty());
    }
}
