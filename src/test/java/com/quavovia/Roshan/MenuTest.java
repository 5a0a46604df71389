/*
 * Walks the Options menus on the rooms tab: opens the main menu, steps three menus deep, checks a
 * settings row's value, steps back once with LEFT and closes the rest with three presses of 348.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Options menus: open, step into sub-menus (main menu s373, settings s288, s151), step back, close. */
public class MenuTest extends AppTestCase {

    @Test
    public void optionsMenusOpenStepInAndOutAndClose() throws Exception {
        signInAsAnn();
        key(RIGHT);
        press(281);
        assertEquals(10, menu().type);
        choose(373);
        assertEquals("#373", menu().getTitle());
        choose(288);
        choose(151);
        choose(112);
        assertEquals(0, SettingsScreen.getFlag(11));
        // Row 1 of that menu shows string 147 as its value.
        assertEquals("#147", menu().extraAt(1));
        key(LEFT);
        assertEquals(54, menu().type);
        press(348);
        press(348);
        press(348);
        assertTrue(screen.menuItems.isEmpty());
        assertEquals(55, SettingsScreen.screenId);
    }
}
