/*
 * Checks that each help row leads to the text screen showing the server's list, and that cancel
 * returns to the screen it came from with the form's contents intact. listShowsAndCancelsTo holds
 * the shared check; the three tests reach it from registration, the call form and the rooms tab.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatTree;

/** Help and information texts the server sends as lists (requestList): text screens 36 and 18. */
public class HelpTest extends AppTestCase {

    /** Waits for help list n on that screen (36 or 18), then cancels it (29) back to the screen given. */
    private void listShowsAndCancelsTo(int listScreen, int n, int back) throws Exception {
        waitForScreen(listScreen);
        // The notice's lines print as a Vector, so list 5 must read "[#list 5, #list 5 text]".
        assertEquals("[#list " + n + ", #list " + n + " text]", get(screen.errorNotice, "lines").toString());
        press(29);
        assertEquals(back, SettingsScreen.screenId);
    }

    @Test
    public void theRegistrationHelpShowsList5AndCancelReturnsToTheFilledForm() throws Exception {
        openRegistration();
        fill(328, "zed");
        focus(145);
        press(74);
        listShowsAndCancelsTo(36, 5, 30);
        // Cancelling must not clear what was typed into the registration form.
        assertEquals("zed", ChatTree.formValues.getString((short) 0));
    }

    @Test
    public void theCallFormHelpShowsList4AndCancelReturnsToTheCallForm() throws Exception {
        Peer bob = signInBesideBob();
        // Bob's gift is only there to make ann's chat tab with him appear.
        bob.send(ServerLink.GIFT, new Object[] {"ann", "rose"});
        waitUntil("bob's chat", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(screen.tabs.findChatTab(3, "bob") != -1);
            }
        });
        key(LEFT);
        press(281);
        choose(45);
        assertEquals(17, SettingsScreen.screenId);
        focus(145);
        press(74);
        listShowsAndCancelsTo(18, 4, 17);
    }

    @Test
    public void theRoomsTabMenuHasTheServersHelpRowWhoseList1ShowsAndCloses() throws Exception {
        signInAsAnn();
        key(RIGHT);
        assertEquals(55, SettingsScreen.screenId);
        press(281);
        choose(145);
        listShowsAndCancelsTo(18, 1, 55);
    }
}
