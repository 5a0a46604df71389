/*
 * Tests editing, deleting and moving a contact through its own menu. signInWithBob builds ann's
 * groups g1 and g2 over a peer connection, with bob placed in g1, then signs the app in, expands
 * g1 and selects bob. Each test then acts on bob and checks the result twice: in the app's roster,
 * and in the server's entry for bob, which serverEntry reads from the server's fields by
 * reflection. waitUntilBobLeavesG1 is the wait shared by the delete test and the move test.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.BuddyInfo;
import tyg.app.ChatSession;

public class ContactEditTest extends AppTestCase {

    /** The app signed in as ann, whose list holds the groups g1 (with bob, signed in) and g2. */
    private void signInWithBob() throws Exception {
        Peer ann = annOnPeer("bob");
        ann.send(ServerLink.ADD_GROUP, new Object[] {"g1"});
        ann.send(ServerLink.ADD_GROUP, new Object[] {"g2"});
        // Field 54 of g1's CONTACT reply holds its group id; it goes as the ninth argument of
        // ADD_CONTACT, which places bob in g1.
        ChatSession g1 = ann.waitFor(ServerLink.CONTACT, 4, "g1");
        ann.waitFor(ServerLink.CONTACT, 4, "g2");
        ann.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "bob", null, null, null, null, null, new Integer(g1.getString((short) 54))});
        ann.waitFor(ServerLink.CONTACT, 57, "bob");
        ann.close();
        signIn("ann", "pw");
        // Selecting g1 and pressing FIRE expands it, so bob's row becomes selectable.
        selectRow("g1");
        key(FIRE);
        selectRow("bob");
    }

    /** ann's entry for bob as the server keeps it (null when there is none). */
    private Object serverEntry() throws Exception {
        java.util.Map users = (java.util.Map) get(server, "users");
        java.util.Map entries = (java.util.Map) get(users.get("ann"), "entries");
        // The entries are scanned by userName; a null result is what the delete test relies on to
        // show that the entry is gone.
        for (Object e : entries.values()) {
            if ("bob".equals(get(e, "userName"))) {
                return e;
            }
        }
        return null;
    }

    /** Waits until the roster lists bob no more (he was in the open group g1). */
    private void waitUntilBobLeavesG1() throws Exception {
        // This wait passes only when no visible roster row has the userName bob, and it repaints
        // on each poll so the list is current.
        waitUntil("bob gone from g1", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                for (int i = 0; i < screen.buddyList.size(); i++) {
                    if ("bob".equals(screen.buddyList.get(i).userName)) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
        });
    }

    @Test
    public void aContactIsEditedInItsPrefilledForm() throws Exception {
        signInWithBob();
        key(FIRE);
        choose(107);
        assertEquals(9, SettingsScreen.screenId);
        // Row 104 of form 9 comes prefilled with the contact's current value, "bob".
        focus(104);
        assertEquals("bob", form().valueAt(form().focus()));
        fill(104, "Bobby");
        fill(346, "555 1234");
        focus(74);
        press(74);
        waitForScreen(10);
        // Finding a row named "Bobby" shows the roster took the new name before the server entry
        // is checked.
        selectRow("Bobby");
        assertEquals("Bobby", get(serverEntry(), "name"));
        assertEquals("555 1234", get(serverEntry(), "officePhone"));
    }

    @Test
    public void aContactIsDeletedAfterTheConfirmation() throws Exception {
        signInWithBob();
        key(FIRE);
        choose(96);
        // Option 96 shows confirmation dialog 21 rather than deleting; the following 74 accepts
        // it.
        assertEquals(21, SettingsScreen.dialogType);
        press(74);
        waitUntilBobLeavesG1();
        assertNull(serverEntry());
    }

    @Test
    public void aContactMovesToAnotherGroup() throws Exception {
        signInWithBob();
        key(FIRE);
        choose(205);
        // The group list: the default group, g1, g2.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitUntilBobLeavesG1();
        BuddyInfo g2 = selectRow("g2");
        key(FIRE);
        // After the move, bob's group id must match g2's both in the app's roster and in the
        // server's entry.
        assertEquals(g2.groupId, selectRow("bob").groupId);
        assertEquals(new Integer(g2.groupId), get(serverEntry(), "groupId"));
    }
}
