/*
 * Opens portal pages in the app's browser tab from the friends menu and checks what they load. The
 * profile test puts a PNG in ann's web album and compares the width the browser decoded with the
 * file's own width. The theme test shows that a theme chosen and saved to record store "37"
 * changes stored value 124 only after startApp runs again.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import tyg.app.ContactItem;

/**
 * Jobs 33 and 42: portal pages opened from the friends menu (options 281, 190): the own profile
 * (210) and its photos, and the theme page (54), whose theme is used from the next start on.
 */
public class PortalTest extends AppTestCase {

    @Test
    public void theProfilePageLinksToThePhotosAsImages() throws Exception {
        // The path is relative to the working directory the tests run in.
        byte[] png = Files.readAllBytes(new File("stubs/emoticons/(smile).png").toPath());
        signInAsAnnWithPhotos(png);
        press(281);
        choose(190);
        choose(210);
        ContactItem browser = waitForPage("my/profile/");
        assertEquals("ann", browser.getTitle());
        assertTrue(browser.current.lines.contains("photos"));

        key(FIRE);
        waitForPage("photos/ann/");
        assertEquals(Image.createImage(png, 0, png.length).getWidth(),
                browser.getEntry(SettingsScreen.defaultUrl + "photo/ann-1").image.getWidth());
    }

    @Test
    public void aThemeChosenOnTheThemePageIsUsedAtTheNextStart() throws Exception {
        signInAsAnn();
        int border = GraphicsHelper.getStoredInt(124);
        press(281);
        choose(190);
        choose(54);
        waitForPage("theme/");
        // the first theme, blue (stubs/themes/blue)
        key(FIRE);
        waitForPage("theme/blue/");
        waitUntil("the theme saved", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                String[] stores = RecordStore.listRecordStores();
                return Boolean.valueOf(stores != null && Arrays.asList(stores).contains("37"));
            }
        });
        // Saving the theme leaves the running app's value unchanged.
        assertEquals(border, GraphicsHelper.getStoredInt(124));

        startApp();
        // After the restart, the blue theme's value 255 is in force.
        assertEquals(255, GraphicsHelper.getStoredInt(124));
    }
}
