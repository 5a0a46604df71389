package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.SoftKeys;

import org.junit.After;
import org.junit.Test;

import tyg.app.ChatSession;
import tyg.app.ContactItem;
import tyg.app.ContactList;

/** A photo for a chat: from the camera (none here), the phone memory or the web album. */
public class PhotoTest extends AppTestCase {
    private Peer bob;

    /**
     * Signs in as ann, with those photos in her web album, opens the chat bob starts and picks the
     * photo row of the chat menu.
     */
    private void openPhotoMenu(String... album) throws Exception {
        signInAsAnnWithPhotos((Object[]) album);
        bob = new Peer(server.getPort());
        bob.signUp("bob", "pw");
        bob.send(ServerLink.MESSAGE, new Object[] {new Integer(1), "ann", null, "hi", null, new Integer(1)});
        final ContactList tabs = (ContactList) get(screen, "tabs");
        waitUntil("the chat with bob", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(tabs.findChatTab(3, "bob") != -1);
            }
        });
        // At most five steps right. If bob's tab is not reached, the screen check below fails.
        for (int i = 0; i < 5 && tabs.current != tabs.findChatTab(3, "bob"); i++) {
            key(RIGHT);
        }
        assertEquals(6, SettingsScreen.screenId);
        press(281);
        choose(292);
    }

    /** The camera properties and the phone memory outlive a test in this JVM: they go again. */
    @After
    public void cleanUp() {
        // Cleared whether or not the test set them, so no later test inherits them.
        System.clearProperty("microedition.media.version");
        System.clearProperty("supports.video.capture");
        // The file is deleted before its folder, as File.delete does not remove a folder that
        // still holds files.
        new File(fileRoot, "c/photos/me.jpg").delete();
        new File(fileRoot, "c/photos").delete();
    }

    @Test
    public void choosingTheCameraWithoutACameraPlayerShowsTheErrorAndNoView() throws Exception {
        // A phone that offers video capture, as MicroEmulator's player does not.
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        // The properties are set before openPhotoMenu, so they are in place when the camera row is
        // chosen.
        openPhotoMenu();
        choose(130);
        assertEquals(6, SettingsScreen.screenId);
        assertEquals("#318", ((Vector) get(screen.alerts.lastElement(), "lines")).firstElement());
        // The error leaves no camera view behind, and the canvas stays shown.
        assertNull(get(screen, "cameraView"));
        assertEquals(screen, current());
    }

    /** Waits for the picker's listing, moves to the entry of that name and selects it. */
    private void open(final Object picker, String name) throws Exception {
        waitUntil("the listing", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The listing fills in later; entries stays null until then.
                return Boolean.valueOf(get(picker, "entries") != null);
            }
        });
        Vector entries = (Vector) get(picker, "entries");
        // At most one pass over the entries. A name not there ends the loop, and 74 then picks
        // whatever row is selected.
        for (int i = 0; i < entries.size() && !name.equals(entries.elementAt(((Integer) get(picker, "selected")).intValue())); i++) {
            key(DOWN);
        }
        press(74);
    }

    @Test
    public void aPhotoFromPhoneMemoryIsSentIntoTheChat() throws Exception {
        File folder = new File(fileRoot, "c/photos");
        folder.mkdirs();
        // FF D8 opens a JPEG. The bytes after it only need to come back unchanged.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Files.write(new File(folder, "me.jpg").toPath(), bytes);

        openPhotoMenu();
        choose(129);
        final Object picker = get(screen, "fileTransfer");
        open(picker, "c/");
        open(picker, "photos/");
        open(picker, "me.jpg");
        waitUntil("the photo read", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                paint();
                // Waits for state 2 and for soft key 74 to be offered, since pressing earlier
                // finds no key.
                return Boolean.valueOf(((Integer) get(picker, "state")).intValue() == 2 && SoftKeys.find(current(), 74) != null);
            }
        });
        press(74);
        ChatSession message = bob.waitFor(ServerLink.MESSAGE, 2, "ann");
        assertEquals(2, message.getInt((short) 6).intValue());
        // Field 5 carries the file's bytes exactly, and field 6 is 2 for this source.
        assertArrayEquals(bytes, message.getEntryBytes((short) 5));
    }

    @Test
    public void aPhotoFromTheWebAlbumIsSentIntoTheChat() throws Exception {
        openPhotoMenu("first", "second");
        ContactItem browser = pickSecondAlbumPhoto();
        ChatSession message = bob.waitFor(ServerLink.MESSAGE, 2, "ann");
        // From the album, field 6 is 5 and field 4 names the second photo, "ann-2".
        assertEquals(5, message.getInt((short) 6).intValue());
        assertEquals("ann-2", message.getString((short) 4));
        assertEquals(6, SettingsScreen.screenId);
        // The browser tab used for picking is closed after sending.
        assertEquals(-1, screen.tabs.indexOfContact(browser));
    }
}
