package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatItem;
import tyg.app.ChatSession;

/** Job 34: the privacy form (53) after registering; the server keeps its flags. */
public class PrivacyTest extends AppTestCase {

    @Test
    public void aUserWhoIsNotSearchableIsNotFoundButCanBeAdded() throws Exception {
        openRegistration();
        fill(328, "cat");
        fill(227, "pw");
        focus(307);
        press(106);
        fill(199, "5557");
        fill(268, "ann");
        focus(74);
        press(74);
        // The privacy form comes up only after the registration is accepted.
        waitForScreen(53);

        // Contactable (s23) ticked, searchable (s33) left clear.
        focus(23);
        press(106);
        focus(74);
        press(74);
        // Waits for soft key 74 before pressing it, and dialog 12 must be up by then.
        waitForKey(74);
        assertEquals(12, SettingsScreen.dialogType);
        press(74);
        assertEquals(15, SettingsScreen.screenId);

        // Not searchable: finding her by her mobile number fails.
        focus(127);
        press(74);
        fill(199, "5557");
        focus(74);
        press(74);
        waitUntil("the answer", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!screen.alerts.isEmpty());
            }
        });
        // "#120" is the title the failed search shows.
        assertEquals("#120", ((ChatItem) screen.alerts.lastElement()).getTitle());

        // Contactable: another user may add her.
        Peer dan = new Peer(server.getPort());
        // dan's number is "5553" from his three-letter name, apart from cat's 5557.
        dan.signUp("dan", "pw");
        // She is added by name only, in field 3, with fields 1 and 2 left out.
        dan.send(ServerLink.ADD_CONTACT, new Object[] {null, null, "cat"});
        ChatSession reply = dan.waitFor(ServerLink.ADD_CONTACT, 0, null);
        assertEquals(1, reply.getInt(ServerLink.RESULT).intValue());
    }
}
