/*
 * Starts the app and checks that SettingsScreen.screenId goes 49, then 54 after command 74, then
 * 15 after command 348.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest extends AppTestCase {

    @Test
    public void welcomeLeadsToTheConnectionChoiceAndTheSignInForm() throws Exception {
        startApp();
        assertEquals(49, SettingsScreen.screenId);
        assertSame(screen, current());
        press(74);
        assertEquals(54, SettingsScreen.screenId);
        press(348);
        assertEquals(15, SettingsScreen.screenId);
    }
}
