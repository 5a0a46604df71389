/*
 * Works the settings menu of a signed-in app and checks what it writes to the record stores: each
 * test opens the menu, picks entries by their ids and reads stores "46" and "49" back, decoding
 * their first record as a ChatSession. One test restarts the app to see the saved values read
 * again, one runs the camera probe, and one clears the caches and waits for the MIDlet to be
 * destroyed.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import tyg.app.ChatSession;

/** The settings menu (s288 of the main menu): toggles kept in RMS, camera resolution, cache clearing. */
public class SettingsMenuTest extends AppTestCase {

    /**
     * Signs in as ann, then opens the main menu with key 281 and picks its settings entry.
     */
    private void openSettings() throws Exception {
        signInAsAnn();
        press(281);
        choose(288);
    }

    /**
     * openRecordStore with false does not create the store, so a store that is missing throws
     * rather than reading as empty; record 1 is decoded, then the store is closed.
     */
    private static ChatSession store(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        ChatSession record = new ChatSession();
        record.readFrom(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return record;
    }

    @Test
    public void togglesAreSavedAndReadAgainAfterARestart() throws Exception {
        openSettings();
        // Field 2 of the config holds the password "pw" before the toggles are changed.
        assertEquals("pw", SettingsScreen.config.getString((short) 2));
        choose(151);
        choose(240);
        key(LEFT);
        choose(183);
        choose(252);
        // After the choices, store "49" has field 18 set to 1, and store "46" has field 8 at 0 and
        // field 2 empty.
        assertEquals(1, store("49").getInt((short) 18).intValue());
        assertEquals(0, store("46").getInt((short) 8).intValue());
        assertEquals("", store("46").getString((short) 2));
        // the app starts again and reads stores 46 and 49
        startApp();
        // The values read back after the restart match what was stored.
        assertEquals(Boolean.TRUE, get(screen, "alertsEnabled"));
        assertEquals(0, SettingsScreen.config.getInt((short) 8).intValue());
        assertEquals("", SettingsScreen.config.getString((short) 2));
    }

    @Test
    public void withoutACameraTheProbeFindsNoSizeAndTheChoiceIsSaved() throws Exception {
        openSettings();
        choose(48);
        choose(50);
        waitUntil("the probe", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The probe is finished once flag 9 is 1 and its progress overlay has gone.
                return Boolean.valueOf(SettingsScreen.getFlag(9) == 1 && get(screen, "activeDialog") == null);
            }
        });
        // no camera player: no size was found, so only the camera's own size can be chosen
        choose(50);
        assertEquals(36, menu().type);
        assertEquals(1, menu().optionCount());
        // Field 8 of store "49" is still unset while the menu is open; it is written as 0 only
        // when FIRE confirms the one choice.
        assertNull(store("49").getInt((short) 8));
        key(FIRE);
        assertEquals(0, store("49").getInt((short) 8).intValue());
    }

    @Test
    public void clearingTheCachesDeletesTheEmoticonStoresAndExits() throws Exception {
        openSettings();
        // Waits for an emoticon store to exist first; otherwise the final check that none is left
        // would prove nothing.
        waitUntil("the emoticons", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(hasEmoticonStore());
            }
        });
        choose(71);
        press(74);
        // The MIDlet's private destroyed flag, read by reflection, is true once the app has exited
        // after clearing.
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        waitUntil("the exit", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) destroyed.get(midlet);
            }
        });
        assertFalse(hasEmoticonStore());
    }

    /**
     * Emoticon stores are those whose names start with "e"; listRecordStores returns null when no
     * store exists, which the loop guards against.
     */
    private static boolean hasEmoticonStore() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith("e")) {
                return true;
            }
        }
        return false;
    }
}
