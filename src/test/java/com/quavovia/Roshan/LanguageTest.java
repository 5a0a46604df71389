package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.Test;

import tyg.app.ChatItem;

/** The UI language: the server's list (menu 57), a downloaded pack kept in store "45", the built-in en-US table. */
public class LanguageTest extends AppTestCase {

    /** Picks the row of the language list with that locale and says yes to the confirmation (dialog 67). */
    private void pick(final String locale) throws Exception {
        waitUntil("the language list", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(menu() != null && menu().type == 57);
            }
        });
        ChatItem list = menu();
        // The locale must be in the list, because this loop has no other way out.
        while (!locale.equals(list.extraAt(list.selected))) {
            key(DOWN);
        }
        key(FIRE);
        assertEquals(67, SettingsScreen.dialogType);
        press(53);
        waitUntil("the language " + locale, new Callable<Boolean>() {
            public Boolean call() {
                // Done only when both the config (key 6) and the language store (key 1) hold the
                // locale.
                return Boolean.valueOf(locale.equals(SettingsScreen.config.getString((short) 6))
                        && locale.equals(SettingsScreen.localeStore.getString((short) 1)));
            }
        });
    }

    @Test
    public void aDownloadedLanguageIsKeptAfterARestart() throws Exception {
        openStartMenu();
        focus(56);
        press(74);
        pick("de-DE");
        // After a restart both still hold de-DE, so the pack is read back from storage.
        startApp();
        assertEquals("de-DE", SettingsScreen.config.getString((short) 6));
        assertEquals("de-DE", SettingsScreen.localeStore.getString((short) 1));
    }

    @Test
    public void afterAChangeTheTextBoxesWorkAndEnUsReloadsTheBuiltInTable() throws Exception {
        signInAsAnn();
        press(281);
        choose(288);
        choose(172);
        pick("de-DE");
        // the text boxes answer the soft keys of the new language
        press(281);
        choose(323);
        typeAndReturn("at lunch", 74);
        // The text from the box reached record "46" while the new language was in use.
        assertEquals("at lunch", savedRecord("46").getString((short) 4));
        press(281);
        choose(288);
        choose(172);
        pick("en-US");
        // en-US needs no pack: store "45" is left with no record.
        assertNull(SettingsScreen.loadFirstRecord("45"));
    }
}
