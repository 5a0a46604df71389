/*
 * Covers group management on ann's contact list: creating, renaming, deleting and marking a group.
 * Each test first sets the groups up on the server through a peer signed in as ann, closes it and
 * signs the app in. It then checks the roster on screen with waitForGroups and the server's own
 * records with serverGroups. Both write the groups as space-separated names, so one string
 * compares them.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.BuddyInfo;
import tyg.app.ChatSession;

public class GroupsTest extends AppTestCase {

    /** The app signed in as ann, whose list holds the group g1, with bob in it when asked. */
    private void signInWithGroup(boolean withBob) throws Exception {
        Peer ann = annOnPeer("bob");
        ann.send(ServerLink.ADD_GROUP, new Object[] {"g1"});
        ChatSession g1 = ann.waitFor(ServerLink.CONTACT, 4, "g1");
        if (withBob) {
            // Values go to fields 1, 2, ...; the ninth, field 9, carries g1's id, which the server
            // sent as text in field 54 of the group packet and which is parsed to an Integer here.
            ann.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "bob", null, null, null, null, null, new Integer(g1.getString((short) 54))});
            ann.waitFor(ServerLink.CONTACT, 57, "bob");
        }
        ann.close();
        signIn("ann", "pw");
    }

    /** The names of ann's groups as the server keeps them. */
    private String serverGroups() throws Exception {
        StringBuffer names = new StringBuffer();
        java.util.Map users = (java.util.Map) get(server, "users");
        java.util.Map entries = (java.util.Map) get(users.get("ann"), "entries");
        for (Object e : entries.values()) {
            // Entries hold both contacts and groups; only those flagged as groups count, joined by
            // single spaces in the map's iteration order.
            if (((Boolean) get(e, "group")).booleanValue()) {
                names.append(names.length() == 0 ? "" : " ").append(get(e, "name"));
            }
        }
        return names.toString();
    }

    /** Waits until the roster's groups are these (names in order). */
    private void waitForGroups(final String names) throws Exception {
        waitUntil("the groups " + names, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                StringBuffer shown = new StringBuffer();
                for (int i = 0; i < screen.buddyList.groups().size(); i++) {
                    shown.append(i == 0 ? "" : " ").append(((BuddyInfo) screen.buddyList.groups().elementAt(i)).nickname);
                }
                // An empty roster matches the empty string, which the deletion test waits for.
                return Boolean.valueOf(names.equals(shown.toString()));
            }
        });
    }

    @Test
    public void aGroupIsCreatedFromTheContactsOptions() throws Exception {
        signInWithGroup(false);
        press(281);
        choose(128);
        choose(90);
        typeAndReturn("friends", 74);
        waitForGroups("g1 friends");
        assertEquals("g1 friends", serverGroups());
        selectRow("friends");
    }

    @Test
    public void aGroupIsRenamed() throws Exception {
        signInWithGroup(false);
        selectRow("g1");
        press(281);
        choose(139);
        typeAndReturn("work", 74);
        waitForGroups("work");
        assertEquals("work", serverGroups());
    }

    @Test
    public void anEmptyGroupIsDeletedAfterTheConfirmation() throws Exception {
        signInWithGroup(false);
        selectRow("g1");
        press(281);
        choose(136);
        // Deleting an empty group first asks for confirmation, dialog 22, which press(74) answers.
        assertEquals(22, SettingsScreen.dialogType);
        press(74);
        waitForGroups("");
        assertEquals("", serverGroups());
        // the answer closes the progress and the confirmation: the contacts show
        waitUntil("the progress closed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(get(screen, "activeDialog") == null);
            }
        });
        assertTrue(screen.alerts.isEmpty());
        assertEquals(10, SettingsScreen.screenId);
    }

    @Test
    public void aGroupWithMembersIsNotDeleted() throws Exception {
        signInWithGroup(true);
        final BuddyInfo g1 = selectRow("g1");
        // Bob's membership reaches the roster asynchronously, so the count is polled before
        // deleting. With a member, the app shows an alert instead of dialog 22, and the server
        // still keeps g1.
        waitUntil("bob counted in g1", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(g1.memberCount == 1);
            }
        });
        press(281);
        choose(136);
        assertFalse(screen.alerts.isEmpty());
        assertTrue(SettingsScreen.dialogType != 22);
        assertEquals("g1", serverGroups());
    }

    @Test
    public void aGroupIsMarkedAndUnmarked() throws Exception {
        signInWithGroup(false);
        BuddyInfo g1 = selectRow("g1");
        press(281);
        choose(77);
        // choose(77) sets the group's enabled flag and choose(123) clears it, on the same
        // BuddyInfo object that selectRow returned.
        assertTrue(g1.enabled);
        press(281);
        choose(123);
        assertFalse(g1.enabled);
    }
}
