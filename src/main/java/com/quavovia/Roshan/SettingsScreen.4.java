package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import tyg.app.ChatItem;
import tyg.app.ChatSession;
import tyg.app.Display;
import tyg.app.FileTransfer;
import tyg.app.com.projectgoth.Roshan.base.DisplayHost;
import tyg.app.com.projectgoth.Roshan.base.RecordStoreOpener;
import tyg.app.com.projectgoth.Roshan.base.ScreenBase;

public final class SettingsScreen extends ScreenBase implements CommandListener, Runnable {

    public static int canvasWidth;
    public static int canvasHeight;
    public static Graphics graphicsContext;
    public static Hashtable imageCache;
    public static Font smallFont;
    public static Font boldFont;
    public static int smallEllipsisWidth;
    public static int ellipsisWidth;
    public static int counterWidth;
    public static Font largeFont;
    public static int spaceWidth;
    private Command backCommand2;
    public static Image splashImage;
    private Main midlet;
    public static String appVersion;
    private Display display;
    public static int connectionType;
    public static int listTop;
    public static int footerTop;
    public static int listBottom;
    public static int rowHeight;
    public static int contentWidth;
    public static String title;
    public static ChatSession localeStore;
    private Command[] commands;
    public Vector accountItems;
    public static ChatSession config;
    public static int fontHeight;
    public Vector contactList;
    public Vector contactItems;
    public Vector groupList;
    public Vector favorites;
    public Vector blocked;
    public Vector contactGroups;
    public Vector emoticonItems;
    public Vector incoming;
    public Vector online;
    public Vector offline;
    public Form detailForm;
    public static int fontSize = 12;
    public static int formWidth = 25;
    private boolean firstRun;
    public long lastSeenTime;
    public Vector menuItems;
    public Vector alerts;
    private ChatItem currentMenu;
    public GraphicsHelper graphicsHelper;
    public DisplayHost display2;
    public Vector confirmQueue;
    private int pendingIndex;
    private Vector historyItems;
    private Vector attachments;
    private Vector pendingItems;
    private Thread worker;
    public static int lineHeight;
    private static ChatSession settings;
    public boolean dirty;
    public static ChatSession storedSettings;
    public boolean visible;
    private int mode;
    private FileTransfer resources;
    private TextBox inputBox;
    public Hashtable itemCache;
    public int filterType;
    public static String lastError;
    public int counter;
    public int menuState;
    public int menuSelection;
    public boolean loaded;

    /**
     * Each store is deleted and then recreated, so each one holds a single record at id 1. Store
     * "33" receives the serialized data and store "37" receives config key 1. All failures are
     * silently ignored.
     */
    public static void saveSettings(ChatSession data) {
        RecordStore stg = null;

        try {
            RecordStoreOpener.delete("33", -94, 0);
            RecordStoreOpener.delete("37", -94, 0);
        } catch (Exception ex) {
        }

        try {
            byte[] temp = null;
            temp = data.toBytes();
            stg = RecordStoreOpener.open("33", true, -94, 0);
            stg.addRecord(temp, 0, temp.length);
        } catch (Exception ex) {
        } finally {
            closeStore(stg);
        }

        try {
            stg = RecordStoreOpener.open("37", true, -94, 0);
            stg.addRecord(config.getString((short) 1).getBytes(), 0, config.getString((short) 1).length());
        } catch (Exception ex) {
        } finally {
            closeStore(stg);
        }

    }

    /**
     * Updates the in-memory settings and then rewrites the whole session to store "49" as one
     * record. The method is synchronized so that concurrent callers cannot interleave the delete
     * and the add.
     */
    public static synchronized void saveIntSetting(int key, int value) {
        // Loads the preferences lazily on first use so that the put below has a session to write
        // into.
        if(settings == null) {
            loadPreferences();
        }

        settings.put(new ChatItem((short) key, value));
        RecordStore stg = null;

        try {
            RecordStoreOpener.delete("49", -94, 0);
        } catch (Exception ex) {
        }

        try {
            stg = RecordStoreOpener.open("49", true, -94, 0);
            byte[] temp = null;
            temp = settings.toBytes();
            stg.addRecord(temp, 0, temp.length);
        } catch (Exception ex) {
        } finally {
            closeStore(stg);
        }

    }

    /**
     * Returns null when the key is not in imageCache, when its store cannot be opened, or when its
     * record 1 is not a decodable image.
     */
    public static Image loadImage(String key, boolean fullIcon) {
        synchronized (imageCache) {
            Image img = null;
            RecordStore stg = null;
            if(imageCache.containsKey(key)) {
                // A cached entry equal to "" stands for "no stored image" and is answered with a
                // built-in icon. The small form is the 12x12 region at (108, 12) of image 129, and
                // the full form is image 132.
                if(imageCache.get(key) == "") {
                    if(!fullIcon) {
                        return Image.createImage(GraphicsHelper.loadImage(129), 108, 12, 12, 12, 0);
                    }
                    return GraphicsHelper.loadImage(132);
                } else {
                    byte[] temp = null;

                    try {
                        stg = RecordStoreOpener.open(imageCache.get(key).toString(), false, -94, 0);
                        temp = stg.getRecord(1);
                        if(temp != null) {
                            img = Image.createImage(temp, 0, temp.length);
                            // Record 2 holds the time the image was last used
                            temp = Long.toString((new Date()).getTime()).getBytes();
                            // Written only after a successful decode, so a failed image leaves its
                            // stored time unchanged.
                            stg.setRecord(2, temp, 0, temp.length);
                        }
                    } catch (Exception ex) {
                        img = null;
                    } finally {
                        closeStore(stg);
                    }

                    return img;
                }
            }

            return img;
        }
    }

    /**
     * Builds all shared static state, including config, the fonts, the layout metrics and
     * imageCache. Other static helpers such as loadImage depend on it, so they must not be called
     * before this constructor has run.
     */
    public SettingsScreen(Main midlet) {
        this.visible = true;
        this.dirty = true;
        this.pendingIndex = -1;
        this.menuState = 1;
        this.firstRun = true;
        this.mode = 1;
        this.midlet = midlet;
        appVersion = this.midlet.getAppProperty("MIDlet-Version", -94, 0);
        int connType = getFlag(10);
        // Any flag value other than 1 selects connection type 2.
        connectionType = 2;
        if(connType == 1) {
            connectionType = 1;
        }

        this.graphicsHelper = new GraphicsHelper();
        RecordStore stg = null;

        // An existing "Server" store means old data: wipe every record store
        try {
            stg = RecordStoreOpener.open("Server", false, -94, 0);
            if(stg.getNumRecords() > 0) {
                // The store is closed before the stores are listed and deleted, because a record
                // store that is still open cannot be deleted. The finally block closes it a second
                // time.
                closeStore(stg);
                String[] temp = RecordStoreOpener.list(-94, 0);

                for(int i = 0; i < temp.length; ++i) {
                    try {
                        RecordStoreOpener.delete(temp[i], -94, 0);
                    } catch (Exception ex2) {
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            closeStore(stg);
            stg = null;
        }

        // Any failure while reading store "46" leaves this session empty. The checks that follow
        // then put in every default, so config always has keys 1 to 11 afterwards.
        ChatSession conf = new ChatSession();

        try {
            stg = RecordStoreOpener.open("46", false, -94, 0);
            conf.readFrom(new ByteArrayInputStream(stg.getRecord(1)));
        } catch (Exception ex) {
        } finally {
            closeStore(stg);
            stg = null;
        }

        if(conf.get((short) 1) == null) {
            conf.put(new ChatItem((short) 1, ""));
        }

        if(conf.get((short) 2) == null) {
            conf.put(new ChatItem((short) 2, ""));
        }

        if(conf.get((short) 3) == null) {
            conf.put(new ChatItem((short) 3, ""));
        }

        if(conf.get((short) 4) == null) {
            conf.put(new ChatItem((short) 4, ""));
        }

        if(conf.get((short) 5) == null) {
            conf.put(new ChatItem((short) 5, 1));
        }

        if(conf.get((short) 6) == null) {
            conf.put(new ChatItem((short) 6, "en-US"));
        }

        if(conf.get((short) 7) == null) {
            conf.put(new ChatItem((short) 7, 0));
        }

        if(conf.get((short) 8) == null) {
            conf.put(new ChatItem((short) 8, 1));
        }

        if(conf.get((short) 9) == null) {
            conf.put(new ChatItem((short) 9, ""));
        }

        if(conf.get((short) 10) == null) {
            conf.put(new ChatItem((short) 10, ""));
        }

        if(conf.get((short) 11) == null) {
            conf.put(new ChatItem((short) 11, (short) 1));
        }

        // This must be set before loadSettings and loadProfile run, because loadProfile reads and
        // writes key 6 of config.
        config = conf;
        storedSettings = loadSettings(false);
        localeStore = loadProfile(false);
        this.filterType = 99;
        this.counter = 99;
        this.itemCache = new Hashtable();
        this.commands = new Command[2];
        this.historyItems = new Vector();
        this.attachments = new Vector();
        this.pendingItems = new Vector();
        this.confirmQueue = new Vector();
        imageCache = new Hashtable();

        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        SettingsScreen.graphicsContext = Image.createImage(1, 1).getGraphics();
        SettingsScreen.graphicsContext.setFont(Font.getFont(64, 0, 8));
        lineHeight = getTextLineHeight(SettingsScreen.graphicsContext);
        SettingsScreen.smallFont = Font.getFont(64, 0, 8);
        SettingsScreen.boldFont = Font.getFont(64, 1, 8);
        Font.getFont(64, 0, 0);
        SettingsScreen.largeFont = Font.getFont(64, 0, 16);
        SettingsScreen.smallEllipsisWidth = SettingsScreen.smallFont.stringWidth("...");
        SettingsScreen.ellipsisWidth = SettingsScreen.boldFont.stringWidth("...");
        SettingsScreen.smallFont.stringWidth("(25/25)");
        SettingsScreen.counterWidth = SettingsScreen.boldFont.stringWidth("(25/25)");
        SettingsScreen.spaceWidth = SettingsScreen.smallFont.stringWidth(" ");
        // Gives a header band of one text line plus 9 pixels. For example, with a 15-pixel line,
        // listTop is 24, rowHeight is 21, and on a 320-pixel canvas footerTop is 296 and
        // listBottom is 292.
        listTop = lineHeight + 6 + 3;
        footerTop = canvasHeight - listTop;
        rowHeight = lineHeight + 6;
        listBottom = footerTop - 4;
        contentWidth = canvasWidth - 4;
        // Fonts that report a height of 5 or less use the baseline plus 3 instead, which keeps
        // rows readable.
        if(SettingsScreen.graphicsContext.getFont().getHeight() <= 5) {
            fontHeight = SettingsScreen.graphicsContext.getFont().getBaselinePosition() + 3;
        } else {
            fontHeight = SettingsScreen.graphicsContext.getFont().getHeight();
        }

        this.contactList = new Vector();
        this.groupList = new Vector();
        this.favorites = new Vector();
        this.blocked = new Vector();
        this.contactItems = new Vector();
        this.contactGroups = new Vector();
        this.accountItems = new Vector();
        this.emoticonItems = new Vector();
        this.incoming = new Vector();
        this.online = new Vector();
        this.offline = new Vector();
        this.detailForm = new Form(GraphicsHelper.getString(130));
        // This is two rows minus 2 pixels. With a 15-pixel line it is (21 << 1) - 2 = 40.
        formWidth = (getTextLineHeight(SettingsScreen.graphicsContext) + 6 << 1) - 2;
        fontSize = getFlag(12);
        this.menuItems = new Vector();
        this.alerts = new Vector();
        this.display2 = DisplayHost.create(this.midlet);
        this.showDialog(4, GraphicsHelper.getString(177));
        // The worker thread starts last, after every field that run may touch has been
        // initialized.
        this.worker = new Thread(this);
        this.worker.start();

    }

    /**
     * Returns false, and leaves localeStore and config unchanged, when the profile cannot be
     * written. On success, the profile's language, key 1, becomes config key 6 and is saved.
     */
    public final boolean saveProfile(ChatSession profile) {
        RecordStore stg = null;
        boolean success = true;
        try {
            RecordStoreOpener.delete("45", -94, 0);
        } catch (Exception ex) {
        }

        try {
            byte[] temp = null;
            temp = profile.toBytes();
            stg = RecordStoreOpener.open("45", true, -94, 0);
            stg.addRecord(temp, 0, temp.length);
        }
        catch (Exception ex) {
            success = false;
        }
        finally {
            closeStore(stg);
        }

        if(success) {
            localeStore = profile;
            config.put(new ChatItem((short) 6, profile.getString((short) 1)));
            savePreferences();
        }
        return success;
    }

    public final ChatSession loadProfile(boolean clear) {
        ChatSession profile = null;
        RecordStore stg = null;

        if(clear) {
            try {
                RecordStoreOpener.delete("45", -94, 0);
            } catch (Exception ex) {

            }
        } else {
            try {
                stg = RecordStoreOpener.open("45", false, -94, 0);

                profile = new ChatSession();
                profile.readFrom(new ByteArrayInputStream(stg.getRecord(1)));

            } catch (Exception ex) {
            }
            finally {
                closeStore(stg);
            }
        }

        // Falls back to the built-in en-US resources unless the stored profile matches the configured language
        if(profile != null && config.getString((short) 6).equals(profile.getString((short) 1))) {
            if(profile.getString((short) 361) != null && profile.getString((short) 361).equals("1")) {
                config.put(new ChatItem((short) 6, profile.getString((short) 1)));
            } else {
                config.put(new ChatItem((short) 6, "en-US"));
                profile = loadResourceConfig("en-US");
            }
        } else {
            config.put(new ChatItem((short) 6, "en-US"));
            profile = loadResourceConfig("en-US");
        }

        // Runs on every path, so the language chosen above is always written back, even when it
        // did not change.
        savePreferences();
        return profile;
    }

    public static ChatSession loadSettings(boolean clear) {
        ChatSession settings = null;
        RecordStore stg = null;

        // A clear request or a failed isKeyValid check deletes both "33" and "37", which
        // saveSettings writes as a pair. Either way, settings stays null and the built-in
        // "default_v2" resources are returned.
        if(clear || !isKeyValid()) {
            try {
                RecordStoreOpener.delete("33", -94, 0);
                RecordStoreOpener.delete("37", -94, 0);
            } catch (Exception ex) {
            }
        } else {
            try {
                stg = RecordStoreOpener.open("33", false, -94, 0);

                settings = new ChatSession();
                settings.readFrom(new ByteArrayInputStream(stg.getRecord(1)));

            } catch (Exception ex) {
            }
            finally {
                closeStore(stg);
            }
        }

        // This also covers a store that exists but cannot be read or parsed, because the exception
        // leaves settings null or half-filled only when readFrom itself throws.
        if(settings == null) {
            return loadResourceConfig("default_v2");
        }

        return settings;
    }

    /**
     * Counters 1 to 8 map to stores "17" through "24". A missing store is created holding "0", and
     * 0 is returned. An unknown id or an unparsable record also yields 0.
     */
    private static int readCounter(int counterId) {
        RecordStore stg = null;

        int value;
        try {
            switch(counterId) {
                case 1:
                    stg = RecordStoreOpener.open("17", true, -94, 0);
                    break;
                case 2:
                    stg = RecordStoreOpener.open("18", true, -94, 0);
                    break;
                case 3:
                    stg = RecordStoreOpener.open("19", true, -94, 0);
                    break;
                case 4:
                    stg = RecordStoreOpener.open("20", true, -94, 0);
                    break;
                case 5:
                    stg = RecordStoreOpener.open("21", true, -94, 0);
                    break;
                case 6:
                    stg = RecordStoreOpener.open("22", true, -94, 0);
                    break;
                case 7:
                    stg = RecordStoreOpener.open("23", true, -94, 0);
                    break;
                case 8:
                    stg = RecordStoreOpener.open("24", true, -94, 0);
            }

            if(stg.getNumRecords() == 0) {
                byte[] temp1 = new StringBuffer().append("").append(0).toString().getBytes();
                stg.addRecord(temp1, 0, temp1.length);
                return 0;
            }

            value = Integer.parseInt(new String(stg.getRecord(1)));
        } catch (Exception ex) {
            return 0;
        } finally {
            closeStore(stg);
        }

        return value;
    }

    /**
     * Uses the same id-to-store mapping as readCounter. The value is stored as decimal text in
     * record 1, which is overwritten if it exists and added otherwise.
     */
    private static void writeCounter(int counterId, int value) {
        RecordStore stg = null;

        try {
            switch(counterId) {
                case 1:
                    stg = RecordStoreOpener.open("17", true, -94, 0);
                    break;
                case 2:
                    stg = RecordStoreOpener.open("18", true, -94, 0);
                    break;
                case 3:
                    stg = RecordStoreOpener.open("19", true, -94, 0);
                    break;
                case 4:
                    stg = RecordStoreOpener.open("20", true, -94, 0);
                    break;
                case 5:
                    stg = RecordStoreOpener.open("21", true, -94, 0);
                    break;
                case 6:
                    stg = RecordStoreOpener.open("22", true, -94, 0);
                    break;
                case 7:
                    stg = RecordStoreOpener.open("23", true, -94, 0);
                    break;
                case 8:
                    stg = RecordStoreOpener.open("24", true, -94, 0);
            }

            byte[] temp = (new StringBuffer().append("").append(value)).toString().getBytes();
            if(stg.getNumRecords() != 0) {
                stg.setRecord(1, temp, 0, temp.length);
            } else {
                stg.addRecord(temp, 0, temp.length);
            }

        } catch (Exception ex) {
        } finally {
            closeStore(stg);
        }

    }

    /**
     * Keeps exactly one record, the value's bytes at id 1, so repeated writes replace the old
     * value instead of adding to it.
     */
    public static void writeString(String storeName, String value) {
        RecordStore stg = null;

        try {
            byte[] temp;
            stg = RecordStoreOpener.open(storeName, true, -94, 0);
            temp = value.getBytes();

            if(stg.getNumRecords() == 0) {
                stg.addRecord(temp, 0, temp.length);
            } else {
                stg.setRecord(1, temp, 0, temp.length);
            }

        } catch (Exception ex) {
        } finally {
            closeStore(stg);
        }

    }

    // With a value, stores the pair and returns null; without one, returns the value stored for the key
    public static String storeStringPair(String key, String value)
    {
        RecordStore recStore = null;
        String returned = null;
        byte[] tempStreamBuffer = null;

        try {
            // Store "42" holds a single pair: record 1 is the key and record 2 is the value.
            // Writing a new pair overwrites both.
            recStore = RecordStoreOpener.open("42", true, -94, 0);
            if(value != null) {
                tempStreamBuffer = key.getBytes();
                byte[] temp = value.getBytes();
                if(recStore.getNumRecords() > 0) {
                    recStore.setRecord(1, tempStreamBuffer, 0, tempStreamBuffer.length);
                    recStore.setRecord(2, temp, 0, temp.length);
                    return null;
                }

                recStore.addRecord(tempStreamBuffer, 0, tempStreamBuffer.length);
                recStore.addRecord(temp, 0, temp.length);
                return null;
            }

            // A lookup with a different key returns null even though a pair is stored, so only the
            // most recently written key can be read back.
            if(recStore.getNumRecords() <= 0 || !(new String(recStore.getRecord(1))).equals(key)) {
               return null;
            }

            returned = new String(recStore.getRecord(2));
            return returned;
        } catch (Exception ex) {
        } finally {
            closeStore(recStore);
        }

        return null;
    }

    // Removes every record equal to the value, then appends it once
    private static void replaceRecord(String storeName, String value)
    {
        RecordStore recStore = null;
        RecordEnumeration recEnum = null;
        try {
            recStore = RecordStoreOpener.open(storeName, true, -94, 0);
            recEnum = recStore.enumerateRecords(null, null, false);

            while (recEnum.hasNextElement())
            {
                 int tempID = recEnum.nextRecordId();
                 // Records are compared as text using exact, case-sensitive equality.
                 if(value.compareTo(new String(recStore.getRecord(tempID))) == 0)
                     recStore.deleteRecord(tempID);
            }

            recEnum.rebuild();
            recEnum.reset();

        } catch (Exception ex) {
        } finally {
            closeStore(recStore);
            if (recEnum != null) recEnum.destroy();
        }

        // The add is done in a fresh open, so it still happens when the delete pass above failed.
        // In that case, however, duplicates can remain.
        try
        {
            recStore = RecordStoreOpener.open(storeName, true, -94, 0);
            recStore.addRecord(value.getBytes(), 0, value.getBytes().length);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            closeStore(recStore);
        }
    }

    /**
     * Returns one string per record in enumeration order. The result is empty when the store does
     * not exist, because open is called with create set to false.
     */
    private static Vector readStringList(String storeName)
    {
        Vector vec = new Vector();
        RecordStore recStore = null;
        RecordEnumeration recEnum = null;
        try
        {
            recStore = RecordStoreOpener.open(storeName, false, -94, 0);
            recEnum = recStore.enumerateRecords(null, null, false);

            while (recEnum.hasNextElement())
            {
                vec.addElement(new String(recEnum.nextRecord()));
            }


        }
        catch (Exception ex)
        {
        }
        finally
        {
            closeStore(recStore);
            if (recEnum != null) recEnum.destroy();
        }

        return vec;
    }
}
