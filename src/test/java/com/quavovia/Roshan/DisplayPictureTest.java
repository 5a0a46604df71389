/*
 * The tests sign ann in, open her display picture menu and set a picture through it, in two ways:
 * a PNG read from phone memory through the file picker, or a photo chosen from ann's web album.
 * waitForDisplayPicture accepts the result only once the app's config, the server's user and the
 * saved record "46" all hold the same picture id. The server's user is read by reflection from its
 * users map. The @After step removes the picture file, because the phone memory folder is shared
 * by every test in the JVM.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.SoftKeys;

import org.junit.After;
import org.junit.Test;

import tyg.app.FileTransfer;

/**
 * The display picture menu (type 28): the own row's options (281), friends (190), display picture
 * (55). Its camera row (130) is disabled here: the emulator has no video capture.
 */
public class DisplayPictureTest extends AppTestCase {

    private void openPictureMenu() throws Exception {
        press(281);
        choose(190);
        choose(55);
        // The menu's first item must have style 2 before any row is chosen.
        assertEquals(2, ((Number) get(menu().items.elementAt(0), "style")).intValue());
    }

    private Object serverUser(String name) throws Exception {
        return ((Map) get(server, "users")).get(name);
    }

    private void waitForDisplayPicture(final String id) throws Exception {
        waitUntil("display picture " + id, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the app's config field 3 and the server's displayPicture field must equal
                // the id, since the client and the server update separately.
                return Boolean.valueOf(id.equals(SettingsScreen.config.getString((short) 3))
                        && id.equals(get(serverUser("ann"), "displayPicture")));
            }
        });
        // Record store "46" must also hold the id, which shows the choice was persisted and not
        // only held in memory.
        assertEquals(id, savedRecord("46").getString((short) 3));
    }

    /** On the file picker (screen 47), selects the entry of that name once listed and opens or reads it (74). */
    private void pick(final String name) throws Exception {
        final FileTransfer files = (FileTransfer) get(screen, "fileTransfer");
        waitUntil(name + " listed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The listing is filled asynchronously and is null until it arrives, so the wait
                // tests for null before looking for the name.
                Vector entries = (Vector) get(files, "entries");
                return Boolean.valueOf(entries != null && entries.contains(name));
            }
        });
        // DOWN is pressed until the picker's selected index points at the wanted entry; only then
        // does 74 open it.
        while (!name.equals(((Vector) get(files, "entries")).elementAt(((Integer) get(files, "selected")).intValue()))) {
            key(DOWN);
        }
        press(74);
    }

    /** The phone memory is shared by the tests of this JVM: the picture goes again. */
    @After
    public void removeThePicture() {
        // The file goes first, because a folder that is not empty cannot be deleted.
        new File(fileRoot, "c/pictures/ann.png").delete();
        new File(fileRoot, "c/pictures").delete();
    }

    @Test
    public void aPictureFromPhoneMemoryIsUploadedAsTheDisplayPicture() throws Exception {
        annOnPeer();
        File folder = new File(fileRoot, "c/pictures");
        // The PNG is written into c/pictures before sign-in, so the picker can list it under the
        // root c.
        folder.mkdirs();
        byte[] png = Files.readAllBytes(new File("stubs/emoticons/(smile).png").toPath());
        Files.write(new File(folder, "ann.png").toPath(), png);
        signIn("ann", "pw");
        openPictureMenu();
        choose(129);
        pick("c/");
        pick("pictures/");
        pick("ann.png");
        final FileTransfer files = (FileTransfer) get(screen, "fileTransfer");
        // once read, 74 sends it
        waitUntil("the file read", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                // The transfer must reach state 2 and soft key 74 must be present before the
                // press, or the press would find no command.
                return Boolean.valueOf(files.state == 2 && SoftKeys.find(current(), 74) != null);
            }
        });
        press(74);
        // The first upload is expected as id ann-1, and the server's first stored photo must equal
        // the file's bytes exactly.
        waitForDisplayPicture("ann-1");
        assertArrayEquals(png, (byte[]) ((List) get(serverUser("ann"), "photos")).get(0));
    }

    @Test
    public void aPhotoChosenFromTheWebAlbumBecomesTheDisplayPicture() throws Exception {
        signInAsAnnWithPhotos("first", "second");
        openPictureMenu();
        // With two album photos, choosing the second is expected to make ann-2 the display
        // picture.
        pickSecondAlbumPhoto();
        waitForDisplayPicture("ann-2");
    }
}
