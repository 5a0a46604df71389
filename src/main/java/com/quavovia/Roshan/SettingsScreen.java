package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import compat.DisplayHost;
import compat.RecordStoreOpener;
import compat.ScreenBase;
import compat.TextInput;
import tyg.app.AccountSettings;
import tyg.app.BuddyInfo;
import tyg.app.BuddyList;
import tyg.app.ChatItem;
import tyg.app.ChatSession;
import tyg.app.ChatTree;
import tyg.app.ContactItem;
import tyg.app.ContactList;
import tyg.app.Display;
import tyg.app.FileTransfer;

/**
 * Screen controller that draws whichever view screenId selects and then sets the soft keys to
 * match. repaintFlags is a bitmask of what needs redrawing, and Integer.MAX_VALUE means a full
 * repaint. paint clears it to 0 on every path that reaches the end, so each request is drawn once.
 */
public final class SettingsScreen extends ScreenBase implements CommandListener, Runnable {

    private static boolean busy;
    /**
     * Bits used by paint: 1 redraws the list header, 2, 0x40 and 0x80 redraw the selected item's
     * body, 4 redraws the menu, 8 the alert, 0x10 the dialog or loading notice, and 32 skips
     * soft-key updates. 0 means nothing to draw, and Integer.MAX_VALUE sets every bit and forces a
     * full redraw.
     */
    private static int repaintFlags;
    private static volatile int repaintRequests;
    private static int paintedRequests;
    private static int blinkTicks;
    private static String[] commandArgs;
    private static ChatSession settings;
    private static String pendingNotice;
    public static String pendingInput;
    private static String pendingReply;
    private static Vector buddyMobiles;
    public static String appVersion;
    public static boolean service4SignedIn;
    public static int connectionType;
    public static String deviceModel;
    public static int lastSelected;
    public static boolean service3Configured;
    public static byte ownPresence;
    public static Font defaultFont;
    public static Graphics graphicsContext;
    public static Hashtable imageCache;
    public static Image cursorImage;
    public static ChatSession localeStore;
    public static boolean autoConnect = true;
    public static String currentUrl;
    public static int listBottom;
    public static Font boldFont;
    public static String lastQuery;
    public static Image splashImage;
    public static int pageSize;
    public static ChatSession primaryConfig;
    public static boolean service6SignedIn;
    public static Font smallFont;
    public static ChatSession theme;
    public static String caption;
    public static boolean service7SignedIn;
    public static int canvasWidth;
    public static String statusText;
    public static ChatSession config;
    public static boolean soundEnabled;
    public static int canvasHeight;
    public static String errorText;
    public static int contentWidth;
    public static boolean vibrateEnabled;
    public static String pendingTarget;
    public static int smallEllipsisWidth;
    public static boolean service2Configured;
    public static String notice;
    public static int deviceType;
    public static boolean service4Configured;
    public static String title;
    public static int spaceWidth;
    public static boolean service6Configured;
    public static int counterWidth;
    public static boolean service7Configured;
    public static String ownNickname;
    public static boolean backlightOn;
    public static int ellipsisWidth;
    public static String savedId;
    public static int listTop;
    public static String savedValue;
    public static boolean initialized;
    public static int fontHeight;
    public static boolean keepAlive;
    public static int footerTop;
    public static boolean loggedIn;
    public static int imageSize = 25;
    public static boolean offlineMode;
    public static int scrollOffset;
    public static int screenId;
    public static int selectedIndex;
    public static int itemCount;
    public static int dialogType;
    private Command emoticonCommand;
    private boolean reinitRequested;
    private int probeMode;
    private boolean exitRequested;
    private int busyCount;
    private boolean firstRun;
    private int pendingIndex;
    private boolean paused;
    private boolean closing;
    private Command backCommand;
    private Main midlet;
    private Display cameraView;
    private ContactItem contactItem;
    private ChatItem selectedItem;
    private TextBox inputBox;
    private Thread worker;
    private ServerLink dispatcher;
    private Command[] commands;
    private Command colorCommand;
    private TextBox composeBox;
    private Command cancelCommand;
    private ChatItem rootItem;
    private Command openCommand;
    private Command optionsCommand;
    private Command editCommand;
    private Command exitCommand;
    private Command dismissCommand;
    private Command acceptCommand;
    private Command nextCommand;
    private Command closeCommand;
    private Command chooseCommand;
    private Command joinRoomCommand;
    private Command captureCommand;
    private Vector audioTypes;
    private String pendingText;
    private Command composeCommand;
    private Vector recentItems;
    private Command declineCommand;
    private Vector queuedItems;
    private Command nicknameCommand;
    /** Whether the compose box shows nicknameCommand, kept so that a new command set shows it alike. */
    private boolean nicknameCommandVisible;
    private Vector sessionStack;
    private Command browseCommand;
    private Command sendCommand;
    private Command homeCommand;
    private Command insertEmoticonCommand;
    public ChatSession currentSession;
    public Vector contactItems;
    public Vector incoming;
    public ChatTree activeDialog;
    public long lastSeenTime;
    public Form cameraForm;
    public DisplayHost display;
    public Vector contactList;
    public BuddyInfo menuScreen;
    public BuddyList buddyList;
    public AccountSettings accountSettings;
    public ContactList tabs;
    public ChatItem activeMenu;
    public Vector groupList;
    public BuddyInfo currentBuddy;
    public Hashtable itemCache;
    public ChatTree loadingNotice;
    public Vector favorites;
    public ChatTree chatTree;
    public ChatItem colorPicker;
    public Vector blocked;
    public Vector contactGroups;
    public Vector accountItems;
    public Vector emoticonItems;
    public Vector online;
    public Vector offline;
    public Vector alerts;
    public Vector attachments;
    public boolean needsRefresh;
    public boolean ready;
    public boolean alertsEnabled;
    public boolean needsLogin;
    public boolean notificationsOn;
    public int refreshInterval = 1;
    public boolean autoLogin;
    public int counter;
    public boolean loaded;
    public int filterType;
    public boolean visible;
    public int menuSelection;
    public int menuState;
    public boolean blinkState;
    public boolean dirty2;

    public static int tabIndex;
    public static int mode3;
    public static boolean service3SignedIn;
    public static int maxItems;
    public static boolean service2SignedIn;
    public static boolean darkTheme;
    public boolean menuReady;
    public boolean stateFourEnabled;
    public boolean stateSixEnabled;
    public boolean pendingSend;
    public boolean galleryVisible;
    private Vector emoticonKeys;

    public static Hashtable cache;
    public static ChatSession session;
    public static Image backgroundImage;
    public static int tickCount;
    public static String footerText;
    public static boolean storeFailed;
    private Command fireCommand;
    private ChatItem currentMenu;
    public Vector itemIds;

    public static Font largeFont;
    public static int rowHeight;
    public static int fontSize = 12;
    public Vector menuItems;
    public GraphicsHelper graphicsHelper;
    public Vector confirmQueue;
    public static int lineHeight;

    private String pendingNick;
    private static ChatSession defaultSession;
    public static byte mode2;
    public static boolean sentinelFlag;
    public static ChatSession activeSession;
    public static ChatSession pendingSession;
    public static Image backdropImage;
    public static int displayMode;
    public static int listPosition;
    public static String fallbackUrl;
    public static String defaultUrl;

    public ChatTree errorNotice;
    public ChatItem emoticonPicker;
    private boolean probingCamera;
    public static boolean busy2;

    /**
     * Last selection seen on screen 7. paint records each new one and compares against it, so a
     * non-null selection counts as new whenever this is null.
     */
    private static String lastSelection;
    public int scrollY;

    private static String[] stringTable;
    private static String ownStatus;

    private static int frameCount;
    private static String[] linkParts;
    private static ChatSession pendingPacket;
    public static String sessionKey;
    public static String portalUrl;
    public static byte keyState;
    public static Image displayPicture;
    public static ChatSession loginPacket;
    public static boolean firstPaint = true;
    public static String statusLine;
    public static int connectionMode;
    public static Font mediumFont;
    public static Image logoImage;
    public static ChatSession lastPacket;
    public static String versionText;
    public static int footerHeight;
    public static String pendingName;
    public static boolean reconnectRequested;
    public static int visibleRows;
    public static String captionText;
    public static boolean usingSystemKeys;
    public static int topIndex;
    public static int marginX;
    public static int marginY;
    private int photoChatType;
    private int retryCount;
    private boolean userConfirmed;
    private boolean returnToContacts;
    private FileTransfer fileTransfer;
    private Vector outgoingQueue;
    private Vector incomingQueue;
    public ChatSession settingsStore;
    public BuddyInfo currentGroup;
    public boolean manualLogin;
    public boolean repaintPending;
    public boolean keyRepeat;

    static {
        ownPresence = 1;
        errorText = "";
        pendingTarget = "";
    }

    // Maps a status code to its counterpart; unknown codes map to 1
    public static byte decodeState(byte state) {
        // Codes outside 4..8 all collapse to 1, so decoding cannot be reversed for them. For
        // example, 0 and 1 both decode to 1.
        switch (state) {
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 7;
            case 8:
                return 6;
        }
        return 1;
    }

    // Inverse of decodeState
    public static final byte encodeState(byte state) {
        switch (state) {
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 6:
                return 8;
            case 7:
                return 7;
        }
        return 1;
    }

    public final void clearMenus() {
        synchronized(menuItems) {
            menuItems.removeAllElements();
        }
    }

    /**
     * Does nothing when no menu is open.
     */
    private void popMenu() {
        synchronized(menuItems) {
            if (!menuItems.isEmpty())
                menuItems.removeElementAt(menuItems.size() - 1);
        }
    }

    /**
     * Does nothing when no alert is open.
     */
    public final void popAlert() {
        synchronized(alerts) {
            if (!alerts.isEmpty())
                alerts.removeElementAt(alerts.size() - 1);
        }
    }

    /**
     * Returns null when no menu is open, instead of throwing.
     */
    public final ChatItem peekMenu() {
        synchronized(menuItems) {
            if (!menuItems.isEmpty())
                return (ChatItem)menuItems.lastElement();
            return null;
        }
    }

    private ChatItem peekAlert() {
        synchronized(alerts) {
            if (alerts.isEmpty())
                return null;
            return (ChatItem)alerts.lastElement();
        }
    }

    /**
     * Returns null when the stack is empty.
     */
    private ChatSession peekState() {
        synchronized(sessionStack) {
            if (sessionStack.size() <= 0)
                return null;
            return (ChatSession)sessionStack.elementAt(sessionStack.size() - 1);
        }
    }

    public final void pushState(ChatSession state) {
        synchronized(sessionStack) {
            sessionStack.addElement(state);
        }
    }

    private void popState() {
        synchronized(this) {
            sessionStack.removeElementAt(sessionStack.size() - 1);
        }
    }

    /**
     * Busy is cleared once the count falls to zero or below. Every beginBusy therefore needs a
     * matching endBusy, or busy stays set.
     */
    public final void endBusy() {
        synchronized(this) {
            busyCount--;
            if (busyCount <= 0)
                busy = false;
        }
    }

    public final void dial(String number)
    {
        try
        {
            // The app exits only when the platform says it must close before the call can go
            // ahead. Otherwise it keeps running.
            if (midlet.platformRequest("tel:" + number))
                midlet.notifyDestroyed();
        } catch (Exception _ex) {
            addMessage(GraphicsHelper.getStoredString(315), dialogType, GraphicsHelper.getStoredString(120), screenId, 21, -1);
        }
    }

    private void openUrl(String url)
    {
        try
        {
            // Unlike dial, this always exits once the request returns without an exception,
            // whatever the return value.
            midlet.platformRequest(url);
            midlet.notifyDestroyed();
        } catch(Exception e)
        {
            addMessage((new StringBuffer()).append(GraphicsHelper.getStoredString(317)).append(e.getMessage()).toString(), dialogType, GraphicsHelper.getStoredString(120), screenId, 2, -1);
        }
    }

    /**
     * The id and value are also kept as decimal strings in savedId and savedValue. For example,
     * id 3 is stored as "3".
     */
    public final void sendRecord(int id, long value) {
        savedId = (new StringBuffer()).append("").append(id).toString();
        savedValue = (new StringBuffer()).append("").append(value).toString();
        // Request type 420 carries the id as item 1 and the value as item 2.
        ChatSession session = new ChatSession((short) 420);
        session.put(new ChatItem((short) 1, id));
        session.put(new ChatItem((short) 2, value));
        graphicsHelper.enqueue(session);
    }

    /**
     * The code must be followed by a space to match. An empty string returns -1 without searching.
     */
    public static int indexOfToken(short code, String text) {
        if (text.length() != 0)
            return text.indexOf((new StringBuffer()).append(code).append(" ").toString());
        else
            return -1;
    }

    /**
     * Relative paths are resolved against config string 9, with a square size taken from
     * imageSize. With the default size of 25, "x.png" becomes the base followed by
     * "x.png?w=25&h=25&a=1&c=1". Anything starting with "http", including https, is returned
     * unchanged.
     */
    public static String buildImageUrl(String url) {
        if (!url.startsWith("http"))
            return (new StringBuffer()).append(config.getString((short) 9)).append(url).append("?w=").append(imageSize).
                    append("&h=").append(imageSize).append("&a=1&c=1").toString();
        else
            return url;
    }

    /**
     * The baseline is used as the line height unless it is 4 or less, in which case the full font
     * height is used instead.
     */
    public static int getTextLineHeight(Graphics g) {
        if (g.getFont().getBaselinePosition() > 4)
            return g.getFont().getBaselinePosition();
        else
            return g.getFont().getHeight();
    }

    private static boolean hasText(TextBox tbox) {
        if (tbox.getString() != null && tbox.getString().length() > 0)
            return true;
        else
            return false;
    }

    /**
     * This applies only to phone-number constraint boxes, and removes at most
     * one trailing NUL character.
     */
    private void trimTrailingNul() {
        if (inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0 && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
    }

    public final void setNicknameCommandVisible(boolean visible) {
        // The command is removed first so that showing it twice never adds a duplicate.
        composeBox.removeCommand(nicknameCommand);
        nicknameCommandVisible = visible;
        if (visible)
            composeBox.addCommand(nicknameCommand);
    }

    public final synchronized void startSession(String target, int status) {
        // Only one session open can be pending at a time, and only while ServerLink.loggedIn is set.
        // Further calls are ignored until clearNotice resets pendingNotice.
        if (pendingNotice == null && ServerLink.loggedIn) {
            pendingNotice = target;
            dispatcher.openSession(target, status);
        }
    }

    public final void sendAction(int command, int param) {
        tabs.openTab(command, param);
    }

    /**
     * This drops every outstanding begin at once, whatever endBusy calls are still to come.
     */
    public final synchronized void resetBusy() {
        busyCount = 0;
        busy = false;
    }

    public final void exitApp() {
        AccountSettings.clearCache();
        accountSettings.reset();
        setNicknameCommandVisible(true);
        midlet.quit();
    }

    public final void cleanup() {
        GraphicsHelper.clearImageCache();
        accountSettings.clear();
        tabs.clear();
        activeMenu.clear();
        imageCache.clear();
    }

    public final void refresh() {
        tabs.refresh();
    }

    private ChatItem getCurrentItem() {
        return tabs.getTabMenu();
    }

    public final void clearAll() {
        favorites.removeAllElements();
        blocked.removeAllElements();
        contactItems.removeAllElements();
        contactGroups.removeAllElements();
        emoticonItems.removeAllElements();
        groupList.removeAllElements();
        accountItems.removeAllElements();
        contactList.removeAllElements();
        offline.removeAllElements();
        online.removeAllElements();
        incoming.removeAllElements();
    }

    public final synchronized void clearNotice() {
        pendingNotice = null;
    }

    /**
     * Only the first two soft-key slots are cleared.
     */
    private void clearSoftKeys() {
        commands[0] = null;
        commands[1] = null;
    }

    private void editStatusMessage() {
        showTextBox(GraphicsHelper.getStoredString(323), GraphicsHelper.getStoredString(162), 320, TextField.ANY, 54);
    }

    public static final void clearCachedData() {
        try {
            RecordStore.deleteRecordStore("32");
        } catch (Exception e1) {}
    }

    public static final void closeStore(RecordStore recordStore) {
        try {
            if (recordStore != null)
                recordStore.closeRecordStore();
        } catch (Exception e1) {}
    }

    public final void vibrate(int duration) {
        try {
            midlet.display.vibrate(duration);
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * While a dialog or loading notice is showing, bit 0x10 is always added, so the overlay is
     * redrawn along with whatever else was asked for.
     */
    public final void requestRepaint(int flags) {
        if (activeDialog != null || loadingNotice != null)
            repaintFlags |= 0x10;
        repaintFlags |= flags;
        repaintRequests++;
        repaint();
    }

    public final void addItem(ChatItem item) {
        item.build();
        menuItems.addElement(item);
    }

    /**
     * This overwrites the global dialogType and screenId, which affects every later reader of
     * those fields.
     */
    public final void addMessage(String text, int type, String dialogName, int screen, int itemId, int value) {
        SettingsScreen.dialogType = type;
        SettingsScreen.screenId = screen;
        ChatItem node = new ChatItem(itemId, dialogName, false, false);
        node.choice = value;
        node.setText(text);
        alerts.addElement(node);
    }

    /**
     * Options are added only while their flag is false. The ids 85 to 89 are the same ones that
     * getOptionLabel and requestNextOption check.
     */
    private static ChatItem buildMenu(boolean flag, String heading) {
        ChatItem menu = new ChatItem(27, heading, false);
        if (!service2Configured)
            menu.addItem(-1, GraphicsHelper.getStoredString(206), (byte) 1, null, 85, false, null);
        if (!service4Configured)
            menu.addItem(-1, GraphicsHelper.getStoredString(344), (byte)1, null, 86, false, null);
        if (!service6Configured)
            menu.addItem(-1, GraphicsHelper.getStoredString(141), (byte)1, null, 87, false, null);
        if (!service3Configured)
            menu.addItem(-1, GraphicsHelper.getStoredString(18), (byte)1, null, 88, false, null);
        if (!service7Configured)
            menu.addItem(-1, GraphicsHelper.getStoredString(363), (byte)1, null, 89, false, null);
        menu.build();
        return menu;
    }

    // Reads a stored flag, storing a default first when it is missing
    public static int getFlag(int index) {
        if (settings == null)
            loadPreferences();
        // Indexes not named in the switch default to 1.
        int value = 1;
        // The first read of a missing flag stores its default, so later reads return that stored
        // value. For index 5 this means the value of service4Configured at the first read is kept even if
        // service4Configured changes afterwards.
        if (settings.getInt((short) index) == null) {
            switch (index) {
                case 5:
                    value = service4Configured ? 1 : 0;
                    break;

                case 10:
                case 15:
                    value = 2;
                    break;

                case 12:
                    value = 12;
                    break;

                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                case 17:
                case 18:
                case 21:
                    value = 0;
                    break;
            }
            settings.put(new ChatItem((short) index, value));
            return value;
        } else {
            return settings.getInt((short) index);
        }
    }

    public final void dismissSecondaryDialog() {
        // The null check happens outside the lock, and the field is cleared inside it after close.
        // The lock is held on the dialog object itself.
        if (loadingNotice != null) {
            synchronized(loadingNotice) {
                loadingNotice.close();
                loadingNotice = null;
            }
        }
    }

    public final void dismissActiveDialog() {
        if (activeDialog != null) {
            synchronized(activeDialog) {
                activeDialog.close();
                activeDialog = null;
            }
        }
    }

    public final void wakeWorker() {
        synchronized(this) {
            try {
                notify();
            } catch (Exception _ex) {}
        }
    }

    /**
     * The worker is notified only when busy turns from false to true. Nested begin calls just
     * raise the count.
     */
    public final void beginBusy() {
        synchronized(this) {
            busyCount++;
            if (!busy) {
                busy = true;
                try {
                    notify();
                } catch (Exception _ex) {}
            }
        }
    }

    private String getOptionLabel() {
        if (menuState == 85)
            return GraphicsHelper.getStoredString(206);
        if (menuState == 86)
            return GraphicsHelper.getStoredString(344);
        if (menuState != 87) {
            if (menuState == 88)
                return GraphicsHelper.getStoredString(18);
            if (menuState == 89)
                return GraphicsHelper.getStoredString(363);
            return null;
        }
        return GraphicsHelper.getStoredString(141);
    }

    public final synchronized void requestNextOption() {
        // The options are tried in a fixed order, 85 through 89. The "<=" tests let a lower
        // current selection jump forward to the next enabled option. The first branch fires only
        // when the selection is exactly 85, and it leaves menuState as it is.
        if (getFlag(4) == 1 && menuState == 85 && service2Configured) {
            dispatcher.sendImPacket((short) 206, 2, 1, false);
            return;
        }
        if (getFlag(5) == 1 && menuState <= 86 && service4Configured) {
            menuState = 86;
            dispatcher.sendImPacket((short) 206, 4, 1, false);
            return;
        }
        if (getFlag(3) == 1 && menuState <= 87 && service6Configured) {
            menuState = 87;
            dispatcher.sendImPacket((short) 206, 6, 1, false);
            return;
        }
        if (getFlag(7) == 1 && menuState <= 88 && service3Configured) {
            menuState = 88;
            dispatcher.sendImPacket((short) 206, 3, 1, false);
            return;
        }
        if (getFlag(21) == 1 && menuState <= 89 && service7Configured) {
            menuState = 89;
            dispatcher.sendImPacket((short) 206, 7, 1, false);
            return;
        }
        // No option is both enabled by its flag and available, so the walk ends with menuSelection 4.
        menuSelection = 4;
    }

    public final void rebuildCommands() {
        // Every old command is detached before new ones are built. Otherwise stale instances, such
        // as ones with labels from a previous string table, would stay on the screen.
        removeCommand(optionsCommand);
        removeCommand(colorCommand);
        removeCommand(openCommand);
        removeCommand(editCommand);
        removeCommand(emoticonCommand);
        removeCommand(acceptCommand);
        removeCommand(backCommand);
        removeCommand(cancelCommand);
        removeCommand(exitCommand);
        removeCommand(nextCommand);
        removeCommand(closeCommand);
        removeCommand(composeCommand);
        removeCommand(declineCommand);
        removeCommand(nicknameCommand);
        removeCommand(browseCommand);
        removeCommand(captureCommand);
        removeCommand(chooseCommand);
        removeCommand(joinRoomCommand);
        removeCommand(sendCommand);
        removeCommand(homeCommand);
        removeCommand(insertEmoticonCommand);
        removeCommand(dismissCommand);
        // The text boxes hold commands of their own, which are swapped for the new ones as well.
        composeBox.removeCommand(sendCommand);
        composeBox.removeCommand(nextCommand);
        composeBox.removeCommand(emoticonCommand);
        composeBox.removeCommand(colorCommand);
        composeBox.removeCommand(nicknameCommand);
        inputBox.removeCommand(backCommand);
        inputBox.removeCommand(nextCommand);
        // The type, Command.OK or Command.BACK, decides the soft-key side each
        // command lands on.
        optionsCommand = new Command(GraphicsHelper.getStoredString(281), Command.OK, 1);
        colorCommand = new Command(GraphicsHelper.getStoredString(191), Command.OK, 1);
        openCommand = new Command(GraphicsHelper.getStoredString(278), Command.OK, 1);
        editCommand = new Command(GraphicsHelper.getStoredString(106), Command.OK, 1);
        emoticonCommand = new Command(GraphicsHelper.getStoredString(88), Command.OK, 1);
        acceptCommand = new Command(GraphicsHelper.getStoredString(53), Command.OK, 1);
        backCommand = new Command(GraphicsHelper.getStoredString(74), Command.BACK, 1);
        cancelCommand = new Command(GraphicsHelper.getStoredString(29), Command.BACK, 1);
        exitCommand = new Command(GraphicsHelper.getStoredString(121), Command.BACK, 1);
        nextCommand = new Command(GraphicsHelper.getStoredString(348), Command.OK, 1);
        closeCommand = new Command(GraphicsHelper.getStoredString(214), Command.BACK, 1);
        composeCommand = new Command(GraphicsHelper.getStoredString(153), Command.OK, 1);
        declineCommand = new Command(GraphicsHelper.getStoredString(154), Command.OK, 1);
        nicknameCommand = new Command(GraphicsHelper.getStoredString(60), Command.OK, 1);
        browseCommand = new Command(GraphicsHelper.getStoredString(155), Command.OK, 1);
        captureCommand = new Command(GraphicsHelper.getStoredString(103), Command.OK, 1);
        chooseCommand = new Command(GraphicsHelper.getStoredString(222), Command.OK, 1);
        joinRoomCommand = new Command(GraphicsHelper.getStoredString(52), Command.BACK, 1);
        sendCommand = new Command(GraphicsHelper.getStoredString(29), Command.BACK, 1);
        homeCommand = new Command(GraphicsHelper.getStoredString(342), Command.BACK, 1);
        insertEmoticonCommand = new Command(GraphicsHelper.getStoredString(251), Command.OK, 1);
        dismissCommand = new Command(GraphicsHelper.getStoredString(244), Command.BACK, 1);
        composeBox.addCommand(sendCommand);
        composeBox.addCommand(nextCommand);
        composeBox.addCommand(emoticonCommand);
        composeBox.addCommand(colorCommand);
        setNicknameCommandVisible(nicknameCommandVisible);
        inputBox.addCommand(backCommand);
        inputBox.addCommand(nextCommand);
    }

    private void removeCommands() {
        removeCommand(optionsCommand);
        removeCommand(declineCommand);
        removeCommand(browseCommand);
        removeCommand(openCommand);
        removeCommand(colorCommand);
        removeCommand(backCommand);
        removeCommand(editCommand);
        removeCommand(emoticonCommand);
        removeCommand(exitCommand);
        removeCommand(cancelCommand);
        removeCommand(acceptCommand);
        removeCommand(nextCommand);
        removeCommand(closeCommand);
        removeCommand(composeCommand);
        removeCommand(captureCommand);
        removeCommand(chooseCommand);
        removeCommand(joinRoomCommand);
        removeCommand(sendCommand);
        removeCommand(homeCommand);
        removeCommand(insertEmoticonCommand);
        removeCommand(dismissCommand);
        clearSoftKeys();
    }

    private void showTextInput() {
        dialogType = 7;
        clearMenus();
        clearSoftKeys();
        composeBox.setString("");
        display.setCurrent(composeBox);
        // The OK command is recorded as pending, so the next confirmation is treated as OK for
        // this box.
        fireCommand = optionsCommand;
    }

    private void openContactSearch() {
        screenId = 23;
        chatTree = new ChatTree(GraphicsHelper.getStoredString(158), 23, null, null);
        clearMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showAccountPanel() {
        screenId = 1;
        chatTree = new ChatTree(GraphicsHelper.getStoredString(372), 1, null, accountSettings.groups());
        clearMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showStatusPanel() {
        screenId = 52;
        chatTree = new ChatTree(GraphicsHelper.getStoredString(15), 52, null, accountSettings.groups());
        clearMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    private void showDetailPanel(String text) {
        screenId = 57;
        chatTree = new ChatTree(GraphicsHelper.getStoredString(11), 57, text, accountSettings.groups());
        clearMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    private synchronized void showProgress(String text) {
        activeDialog = new ChatTree(this, 3, text);
        display.setCurrent(this);
        requestRepaint(Integer.MAX_VALUE);
        activeDialog.start();
    }

    private synchronized void showDialog(int type, String text) {
        activeDialog = new ChatTree(this, type, text);
        display.setCurrent(this);
        // A type 4 dialog redraws only the overlay bit (16). Every other type redraws everything.
        if (type != 4)
            requestRepaint(Integer.MAX_VALUE);
        else
            requestRepaint(16);
        activeDialog.start();
    }

    private static ChatItem createFriendsMenu() {
        int style;
        // Every option uses style 2 when not signed in and style 1 otherwise.
        if (!ServerLink.loggedIn)
            style = 2;
        else
            style = 1;
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(190), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(210), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(374), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(287), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(55), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(371), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(209), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(54), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(92), (byte) style, null, -1, true, null);
        menu.build();
        return menu;
    }

    private static ChatItem buildAlertsMenu() {
        int style;
        // The same style rule as in createFriendsMenu applies here.
        if (!ServerLink.loggedIn)
            style = 2;
        else
            style = 1;
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(235), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(239), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(211), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(43), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(237), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(187), (byte) style, null, -1, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem buildMainMenu() {
        int style = 2;
        // Signing in switches every item's style byte from 2 to 1; the same rule repeats in the
        // other builders.
        if (ServerLink.loggedIn) style = 1;
        ChatItem mainMenu = new ChatItem(59, GraphicsHelper.getStoredString(195), false);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(368), (byte) style, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(369), (byte) style, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(194), (byte) style, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(370), (byte) style, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(192), (byte) style, null, -1, false, null);
        mainMenu.build();
        return mainMenu;
    }

    private static ChatItem buildSignInMenu() {
        int style = 2;
        if (ServerLink.loggedIn) style = 1;
        ChatItem menu = new ChatItem(61, GraphicsHelper.getStoredString(44), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(41), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(299), (byte) style, null, -1, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem createContactsMenu() {
        int style = 2;
        if (ServerLink.loggedIn) style = 1;
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(92), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(69), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(5), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(36), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(313), (byte) style, null, -1, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem buildConfirmMenu() {
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(48), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(50), (byte) 1, null, 0, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(51), (byte) 1, null, 0, false, null);
        menu.build();
        return menu;
    }

    private ChatItem createParticipantMenu() {
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(373), false);
        addCommonItems(menu, false);
        menu.build();
        return menu;
    }

    private static ChatItem buildAccountMenu() {
        int style = 2;
        if (ServerLink.loggedIn) style = 1;
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(12), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(40), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(39), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(15), (byte) style, null, -1, false, null);
        // The extra entry needs at least one flag from each of the two groups to be set.
        if ((service2Configured || service4Configured || service6Configured || service3Configured || service7Configured)
                && (service2SignedIn || service4SignedIn || service6SignedIn || service3SignedIn || service7SignedIn)) {
            menu.addItem(-1, GraphicsHelper.getStoredString(372), (byte) style, null, -1, false, null);
        }
        menu.build();
        return menu;
    }

    private ChatItem buildContactMenu() {
        int style = 2;
        if (ServerLink.loggedIn) style = 1;
        ChatItem menu = new ChatItem(10, GraphicsHelper.getStoredString(66), false);
        ChatItem handlerRoot = tabs.getTabMenu();
        // Item-specific entries are added only when the current list has items; the selected
        // item's type picks them: 1 gives a mark/unmark toggle, 2 gives entries by expandability,
        // and any other type gives a single entry.
        if (activeMenu.childCount() > 0) {
            ChatItem selected = activeMenu.itemAt(activeMenu.selected);
            if (selected.type != 1) {
                if (selected.type == 2) {
                    if (selected.expandable) {
                        menu.addItem(-1, GraphicsHelper.getStoredString(169), (byte) style, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(358), (byte) style, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(256), (byte) style, null, -1, false, null, true);
                    } else {
                        menu.addItem(-1, GraphicsHelper.getStoredString(169), (byte) style, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(358), (byte) style, null, -1, false, null,
                                true);
                    }
                } else {
                    menu.addItem(-1, GraphicsHelper.getStoredString(132), (byte) style, null, -1, false, null);
                }
            } else {
                String markLabel;
                if (!selected.checked) {
                    markLabel = GraphicsHelper.getStoredString(77);
                } else {
                    markLabel = GraphicsHelper.getStoredString(123);
                }
                menu.addItem(-1, markLabel, (byte) style, null, -1, false, null, true);
            }
        }
        // The entry for stored string 9 is shown only when the handler's root menu has items.
        if (handlerRoot.items.size() != 0) {
            menu.addItem(-1, GraphicsHelper.getStoredString(9), (byte) style, null, -1, true, "#");
        }
        menu.addItem(-1, GraphicsHelper.getStoredString(270), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(91), (byte) style, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(373), (byte) style, null, -1, true, null);
        // Emoticon items are merged in at their stored positions after the fixed entries are
        // added.
        ChatItem result = appendItems(menu, emoticonItems);
        result.build();
        return result;
    }

    private ChatItem buildMemberMenu(BuddyInfo buddy) {
        int style = 2;
        if (ServerLink.loggedIn) style = 1;
        ChatItem menu = new ChatItem(2, buddy.nickname, false);
        String markLabel;
        // The toggle label follows the buddy's enabled flag, showing string 77 when disabled and
        // 123 when enabled.
        if (!buddy.enabled) {
            markLabel = GraphicsHelper.getStoredString(77);
        } else {
            markLabel = GraphicsHelper.getStoredString(123);
        }
        menu.addItem(-1, markLabel, (byte) 1, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(139), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(136), (byte) style, null, -1, false, null, true);
        addCommonItems(menu, true);
        ChatItem result = appendItems(menu, contactItems);
        result.build();
        return result;
    }

    private ChatItem buildMemberDetailMenu(BuddyInfo buddy, boolean fromContacts, boolean readOnly) {
        String heading;
        // The title falls back from nickname to username to stored string 191 when both are empty.
        if (!GraphicsHelper.isEmptyString(buddy.nickname)) {
            heading = buddy.nickname;
        } else if (!GraphicsHelper.isEmptyString(buddy.userName)) {
            heading = buddy.userName;
        } else {
            heading = GraphicsHelper.getStoredString(191);
        }
        ChatItem menu = new ChatItem(1, heading, false);
        int style = 2;
        if (ServerLink.loggedIn) style = 1;

        if (!readOnly) {
            // For type 99 with no username this entry is forced to style 2, whatever the sign-in
            // state.
            if (buddy.type == 99) {
                if (buddy.userName == null) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(237), (byte) 2, null, -1, false, null);
                } else {
                    menu.addItem(-1, GraphicsHelper.getStoredString(271), (byte) style, null, -1, false, null);
                }
            } else {
                menu.addItem(-1, GraphicsHelper.getStoredString(237), (byte) style, null, -1, false, null);
            }
            menu.addItem(-1, GraphicsHelper.getStoredString(41), (byte) style, null, -1, false, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(299), (byte) style, null, -1, false, null);
            if (buddy.userName != null) {
                menu.addItem(-1, GraphicsHelper.getStoredString(333), (byte) style, null, -1, false, null);
            }
        }

        ChatItem result;
        // Only an editable view opened from outside the contacts gets the common items and the
        // blocked extras; otherwise the username-dependent entries are listed and no extras are
        // merged.
        if (!fromContacts && !readOnly) {
            menu.addItem(-1, GraphicsHelper.getStoredString(204), (byte) style, null, -1, true, null, true);
            addCommonItems(menu, true);
            result = appendItems(menu, blocked);
        } else {
            if (buddy.userName != null) {
                menu.addItem(-1, GraphicsHelper.getStoredString(133), (byte) style, null, -1, false, null);
                menu.addItem(-1, GraphicsHelper.getStoredString(185), (byte) style, null, -1, false, null);
                menu.addItem(-1, GraphicsHelper.getStoredString(38), (byte) style, null, -1, false, null);
                // Type 99 buddies never get stored string 110.
                if (buddy.type != 99) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(110), (byte) style, null, -1, false, null);
                }
                menu.addItem(-1, GraphicsHelper.getStoredString(334), (byte) style, null, -1, false, null);
            }
            menu.addItem(-1, GraphicsHelper.getStoredString(205), (byte) style, null, -1, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(107), (byte) style, null, -1, false, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(96), (byte) style, null, -1, false, null);

            result = menu;
        }
        result.build();
        return result;
    }

    private ChatItem buildChatMenu() {
        Vector extras = null;
        // Assumes tabs.current points at an existing item; the kind and state read
        // below decide the whole menu.
        ChatItem selected = tabs.chatAt(tabs.current);
        ChatItem menu = new ChatItem(29, GraphicsHelper.getStoredString(191), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(342), (byte) 1, null, -1, false, null, true);

        if (selected.chatType() != 3) {
            if (selected.chatType() == 2) {
                menu.setHeading(GraphicsHelper.getStoredString(135));
                if (selected.getState() == 1) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(330), (byte) 1, null, 102, true, "*");
                }
                // The entry carrying the state value is offered for state 1 always, and for states
                // 4, 6, 8, 5 and 7 only when the matching flag is set.
                if (selected.getState() == 1 || selected.getState() == 4 && stateFourEnabled
                        || selected.getState() == 6 && stateSixEnabled || selected.getState() == 8 && menuReady
                        || selected.getState() == 5 && pendingSend || selected.getState() == 7 && galleryVisible) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(16), (byte) 1, null, selected.getState(), true,
                            null);
                    menu.addItem(-1, GraphicsHelper.getStoredString(237), (byte) 1, null, 101, true, null);
                    menu.addItem(-1, GraphicsHelper.getStoredString(157), (byte) 1, null, 103, true, null);
                }
                menu.addItem(-1, GraphicsHelper.getStoredString(292), (byte) 1, null, -1, true, null);
                if (selected.getState() == 1) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(133), (byte) 1, null, 100, true, null);
                    menu.addItem(-1, GraphicsHelper.getStoredString(32), (byte) 1, null, 105, true, null);
                    menu.addItem(-1, GraphicsHelper.getStoredString(259), (byte) 1, null, -1, false, null);
                    menu.addItem(-1, GraphicsHelper.getStoredString(45), (byte) 1, null, 106, true, null, true);
                }
                // Kind 2 always picks the online extras; the other non-3 kind picks incoming only
                // in state 1, else none.
                extras = online;
            } else {
                menu.setHeading(GraphicsHelper.getStoredString(237));
                if (selected.getState() == 1) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(329), (byte) 1, null, -1, false, null);
                }
                if (selected.getState() == 1 || selected.getState() == 4 && stateFourEnabled
                        || selected.getState() == 6 && stateSixEnabled || selected.getState() == 8 && menuReady
                        || selected.getState() == 5 && pendingSend || selected.getState() == 7 && galleryVisible) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(16), (byte) 1, null, selected.getState(), true,
                            null);
                }
                // The trailing flag goes on this entry only when no state 1 entries follow it, so
                // it ends up on the last entry of the block.
                if (selected.getState() != 1) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(292), (byte) 1, null, -1, true, null, true);
                } else {
                    menu.addItem(-1, GraphicsHelper.getStoredString(292), (byte) 1, null, -1, true, null);
                }
                if (selected.getState() == 1) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(133), (byte) 1, null, 100, false, null);
                    menu.addItem(-1, GraphicsHelper.getStoredString(32), (byte) 1, null, -1, false, null);
                    menu.addItem(-1, GraphicsHelper.getStoredString(45), (byte) 1, null, -1, false, null, true);
                    extras = incoming;
                }
            }
        } else {
            menu.setHeading(selected.heading);
            menu.addItem(-1, GraphicsHelper.getStoredString(330), (byte) 1, null, 102, true, "*");
            menu.addItem(-1, GraphicsHelper.getStoredString(237), (byte) 1, null, 101, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(157), (byte) 1, null, 103, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(133), (byte) 1, null, 100, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(171), (byte) 1, null, 104, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(32), (byte) 1, null, 105, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(259), (byte) 1, null, -1, false, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(45), (byte) 1, null, 106, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(358), (byte) 1, null, -1, false, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(267), (byte) 1, null, -1, false, null, true);
            // Kind 3 gets the full fixed list and the offline extras.
            extras = offline;
        }

        menu.addItem(-1, GraphicsHelper.getStoredString(9), (byte) 1, null, -1, true, "#");
        // Stored string 270 is added only for kind 3.
        if (selected.chatType() == 3) {
            menu.addItem(-1, GraphicsHelper.getStoredString(270), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, GraphicsHelper.getStoredString(194), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(75), (byte) 1, null, -1, false, null);

        ChatItem result = appendItems(menu, extras);
        result.build();
        return result;
    }

    private ChatItem buildStatusMenu() {
        ChatItem menu = new ChatItem(43, GraphicsHelper.getStoredString(70), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(118), (byte) 1, null, -1, false, null);
        // The extra entries appear only when the current category's name equals stored string 200.
        if (chatTree.nameAt(chatTree.focus())
                .equals(GraphicsHelper.getStoredString(200))) {
            menu.addItem(-1, GraphicsHelper.getStoredString(119), (byte) 1, null, -1, false, null);
            int count = 0;
            // The loop stops at the first member with status 1, so count is only ever 0 or 1 and
            // only tells whether any such member exists.
            for (int i = 0; i < buddyList.size(); i++) {
                if (buddyList.get(i).status == 1) {
                    count++;
                    break;
                }
            }
            // With no member of status 1 the entry is still shown but gets style 2 instead of 1.
            if (count <= 0) {
                menu.addItem(-1, GraphicsHelper.getStoredString(279), (byte) 2, null, -1, false, null);
            } else {
                menu.addItem(-1, GraphicsHelper.getStoredString(279), (byte) 1, null, -1, false, null);
            }
        }
        menu.addItem(-1, GraphicsHelper.getStoredString(243), (byte) 1, null, -1, false, null);
        menu.build();
        return menu;
    }

    private ChatItem buildListMenu(String heading, boolean isRoot) {
        ChatItem menu = new ChatItem(8, heading, false);
        // Dialog type 33 adds a leading entry before the members.
        if (dialogType == 33) {
            menu.addItem(-1, GraphicsHelper.getStoredString(218), (byte) 1, null, -1, false, null);
        }
        Vector members = buddyList.groups();
        for (int i = 0; i < members.size(); i++) {
            BuddyInfo member = (BuddyInfo) members.elementAt(i);
            // Each member entry carries the member's index as its value.
            menu.addItem(-1, member.nickname, (byte) 1, null, member.groupId, false, null);
        }
        menu.build();
        return menu;
    }

    /**
     * Joins the labels of checked items, each followed by a space, and saves the result; with none
     * checked an empty string is saved.
     */
    public final void copySelectedNames() {
        String clip = "";
        Vector members = activeMenu.items;
        for (int i = 0; i < members.size(); i++) {
            ChatItem member = (ChatItem) members.elementAt(i);
            if (member.checked) {
                // Both branches give the same result, since clip is empty in the else branch.
                if (clip.length() > 0) {
                    clip = clip + member.label + " ";
                } else {
                    clip = member.label + " ";
                }
            }
        }
        GraphicsHelper.saveSelectedNames(clip);
    }

    private ChatItem buildProfileMenu() {
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(151), false);

        String dirtyLabel = GraphicsHelper.getStoredString(240);
        String dirtyState;
        if (!alertsEnabled) {
            dirtyState = GraphicsHelper.getStoredString(293);
        } else {
            dirtyState = GraphicsHelper.getStoredString(147);
        }
        menu.addItem(-1, dirtyLabel, (byte) 1, dirtyState, -1, false, null);

        String intervalLabel = GraphicsHelper.getStoredString(112);
        String intervalState;
        // Both status labels use 293 for the default state (alertsEnabled false, refreshInterval 1) and
        // 147 otherwise.
        if (refreshInterval != 1) {
            intervalState = GraphicsHelper.getStoredString(147);
        } else {
            intervalState = GraphicsHelper.getStoredString(293);
        }
        menu.addItem(-1, intervalLabel, (byte) 1, intervalState, -1, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem buildResolutionMenu() {
        // The stored flag 8 picks which option gets the "*" mark; value 0 marks the first entry
        // and 1 to 8 the resolutions in list order.
        int displayType = getFlag(8);
        ChatItem menu = new ChatItem(36, GraphicsHelper.getStoredString(50), false);

        String orientLabel = GraphicsHelper.getStoredString(49);
        String orientMark;
        if (displayType == 0) {
            orientMark = "*";
        } else {
            orientMark = null;
        }
        menu.addItem(-1, orientLabel, (byte) 1, orientMark, 0, false, null);

        int res1Style;
        // A resolution with a zero counter gets style 2 instead of 1; each entry's value (1 to 8)
        // matches its counter index and flag value.
        if (readCounter((byte) 1) == 0) {
            res1Style = 2;
        } else {
            res1Style = 1;
        }
        String res1Mark;
        if (displayType == 1) {
            res1Mark = "*";
        } else {
            res1Mark = null;
        }
        menu.addItem(-1, "120x160", (byte) res1Style, res1Mark, 1, false, null);

        int res2Style;
        if (readCounter((byte) 2) == 0) {
            res2Style = 2;
        } else {
            res2Style = 1;
        }
        String res2Mark;
        if (displayType != 2) {
            res2Mark = null;
        } else {
            res2Mark = "*";
        }
        menu.addItem(-1, "240x320", (byte) res2Style, res2Mark, 2, false, null);

        int res3Style;
        if (readCounter((byte) 3) == 0) {
            res3Style = 2;
        } else {
            res3Style = 1;
        }
        String res3Mark;
        if (displayType != 3) {
            res3Mark = null;
        } else {
            res3Mark = "*";
        }
        menu.addItem(-1, "288x352", (byte) res3Style, res3Mark, 3, false, null);

        int res4Style;
        if (readCounter((byte) 4) != 0) {
            res4Style = 1;
        } else {
            res4Style = 2;
        }
        String res4Mark;
        if (displayType != 4) {
            res4Mark = null;
        } else {
            res4Mark = "*";
        }
        menu.addItem(-1, "480x640", (byte) res4Style, res4Mark, 4, false, null);

        int res5Style;
        if (readCounter((byte) 5) != 0) {
            res5Style = 1;
        } else {
            res5Style = 2;
        }
        String res5Mark;
        if (displayType != 5) {
            res5Mark = null;
        } else {
            res5Mark = "*";
        }
        menu.addItem(-1, "160x120", (byte) res5Style, res5Mark, 5, false, null);

        int res6Style;
        if (readCounter((byte) 6) != 0) {
            res6Style = 1;
        } else {
            res6Style = 2;
        }
        String res6Mark;
        if (displayType != 6) {
            res6Mark = null;
        } else {
            res6Mark = "*";
        }
        menu.addItem(-1, "320x240", (byte) res6Style, res6Mark, 6, false, null);

        int res7Style;
        if (readCounter((byte) 7) == 0) {
            res7Style = 2;
        } else {
            res7Style = 1;
        }
        String res7Mark;
        if (displayType != 7) {
            res7Mark = null;
        } else {
            res7Mark = "*";
        }
        menu.addItem(-1, "352x288", (byte) res7Style, res7Mark, 7, false, null);

        int res8Style;
        if (readCounter((byte) 8) != 0) {
            res8Style = 1;
        } else {
            res8Style = 2;
        }
        String res8Mark;
        if (displayType != 8) {
            res8Mark = null;
        } else {
            res8Mark = "*";
        }
        menu.addItem(-1, "640x480", (byte) res8Style, res8Mark, 8, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem addCommonItems(ChatItem menu, boolean hasEmoticons) {
        int style = 2;
        if (ServerLink.loggedIn) style = 1;
        menu.addItem(-1, GraphicsHelper.getStoredString(195), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(190), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(128), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(158), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(140), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(367), (byte) style, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(188), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(44), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(288), (byte) style, null, -1, true, null);
        // With emoticons the flag moves onto stored string 145 and one more entry follows it;
        // without, 145 is the last entry.
        if (hasEmoticons) {
            menu.addItem(-1, GraphicsHelper.getStoredString(145), (byte) style, null, -1, false, null, true);
            menu.addItem(-1, GraphicsHelper.getStoredString(121), (byte) 1, null, -1, false, null);
        } else {
            menu.addItem(-1, GraphicsHelper.getStoredString(145), (byte) style, null, -1, false, null);
        }
        return menu;
    }

    // Inserts each extra item at its stored position, or at the end when that position is past the last item.
    private static ChatItem appendItems(ChatItem menu, Vector extra) {
        // A null or empty vector leaves the menu unchanged and returns it as is.
        if (extra != null && extra.size() > 0) {
            for (int i = 0; i < extra.size(); i++) {
                ChatItem item = (ChatItem) extra.elementAt(i);
                if (menu.items.size() != 0) {
                    // An item whose position is past the last index goes at the end instead; e.g.
                    // with 4 items, a stored position of 9 is inserted at index 4.
                    if (item.position > menu.items.size() - 1) {
                        menu.addItem(-1, menu.items.size(), item.key, (byte) 1, null, item.value, false, null, false);
                    } else {
                        menu.addItem(-1, item.position, item.key, (byte) 1, null, item.value, false, null, false);
                    }
                } else {
                    // On an empty menu every extra item goes at index 0, whatever its stored
                    // position, so later extras end up ahead of earlier ones.
                    menu.addItem(-1, 0, item.key, (byte) 1, null, item.value, false, null, false);
                }
            }
        }
        return menu;
    }

    /**
     * Sets the detail of the first item in the top menu whose key equals label; later duplicates
     * stay unchanged and a missing label changes nothing.
     */
    private void setMenuItemValue(String label, String detail) {
        // Assumes menuItems is not empty; an empty stack makes elementAt throw.
        ChatItem current = (ChatItem) menuItems.elementAt(menuItems.size() - 1);
        for (int i = 0; i < current.items.size(); i++) {
            if (((ChatItem) current.items.elementAt(i)).key.equals(label)) {
                ((ChatItem) current.items.elementAt(i)).detail = detail;
                break;
            }
        }
    }

    public final void populateList() {
        // Both keys are removed before children are re-added, so entries follow the current
        // children. With no children, they stay removed.
        this.dispatcher.removeKey((short) 713);
        this.dispatcher.removeKey((short) 716);
        final Vector children = this.activeMenu.items;
        if (children != null) {
            for (int i = 0; i < children.size(); ++i) {
                this.dispatcher.addEntry(((ChatItem) children.elementAt(i)).key, (byte) 1);
            }
        }
    }

    public final void loadAudioTypes() {
        // A null protocol asks for every supported type. Any type containing "audio",
        // case-sensitive, is kept.
        final String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
        this.audioTypes = new Vector();
        for (int i = 0; i < supportedContentTypes.length; ++i) {
            if (supportedContentTypes[i].indexOf("audio") >= 0) {
                this.audioTypes.addElement(supportedContentTypes[i]);
            }
        }
    }

    public final void restoreItems() {
        // Children are rebuilt in the order of itemIds, discarding the previous ones.
        this.colorPicker.clear();
        for (int i = 0; i < this.itemIds.size(); ++i) {
            this.colorPicker.add(new ChatItem((int) this.itemIds.elementAt(i)));
        }
    }

    public final void loadMenu(final byte[] data, final String s) {
        // Only one menu runs at a time. A request made while the current one is unfinished is
        // ignored.
        if (this.currentMenu == null || this.currentMenu.isDone()) {
            this.currentMenu = new ChatItem(data);
            this.currentMenu.start();
        }
    }

    public final void requestImage(final String url, final String fallbackUrl) {
        // While a file request (packet 922) is pending nothing is asked for. A null url passes on
        // the fallback url instead.
        if (this.dispatcher.isRequestPending((short) 922)) {
            return;
        }
        if (url == null) {
            this.dispatcher.setFallback(fallbackUrl);
        } else {
            this.dispatcher.requestImage(url);
        }
    }

    public final void joinRoom(final String room, final boolean silent) {
        // The progress text is shown only when silent is false.
        if (!silent) {
            this.showProgress(GraphicsHelper.getStoredString(170));
        }
        this.dispatcher.joinRoom(room, false);
    }

    /**
     * The commands are rebuilt only when the pair differs from the one recorded in commands[0] and
     * commands[1]. A null argument leaves that slot without a command.
     */
    private void setSoftKeys(final Command firstCommand, final Command secondCommand) {
        if (this.commands[0] != firstCommand || this.commands[1] != secondCommand) {
            this.removeCommands();
            if (firstCommand != null) {
                this.addCommand(firstCommand);
            }
            if (secondCommand != null) {
                this.addCommand(secondCommand);
            }
        }
        this.commands[0] = firstCommand;
        this.commands[1] = secondCommand;
    }

    private void showInfo(final String userName, final String detail) {
        final BuddyInfo buddyInfo = new BuddyInfo(userName, 1, 1, 0);
        if (userName != null) {
            buddyInfo.setField(57, userName);
        }
        buddyInfo.setField(1, detail);
        this.clearMenus();
        this.updateBuddyRow(buddyInfo);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    private void showTypedMessage(final String name, final byte imType) {
        final BuddyInfo buddyInfo = new BuddyInfo(name, 1, 1, 0);
        // The type byte selects both the field and the list category. Unknown types, and 5, fall
        // back to field 57 and category 1.
        switch (imType) {
        case 2: {
            buddyInfo.setField(59, name);
            this.tabs.addBuddy(buddyInfo, 4, 1);
            break;
        }
        case 3: {
            buddyInfo.setField(77, name);
            this.tabs.addBuddy(buddyInfo, 5, 1);
            break;
        }
        case 4: {
            buddyInfo.setField(75, name);
            this.tabs.addBuddy(buddyInfo, 6, 1);
            break;
        }
        case 6: {
            buddyInfo.setField(79, name);
            this.tabs.addBuddy(buddyInfo, 8, 1);
            break;
        }
        case 7: {
            buddyInfo.setField(81, name);
            this.tabs.addBuddy(buddyInfo, 7, 1);
            break;
        }
        default: {
            buddyInfo.setField(57, name);
            this.tabs.addBuddy(buddyInfo, 1, 1);
            break;
        }
        }
        this.clearMenus();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    protected final void sizeChanged(final int w, final int h) {
        // Only re-layout once the screen is set up and the width really changed
        if (SettingsScreen.canvasWidth != 0 && SettingsScreen.canvasWidth != this.getWidth()) {
            SettingsScreen.canvasWidth = this.getWidth();
            SettingsScreen.footerTop = (SettingsScreen.canvasHeight = this.getHeight()) - SettingsScreen.listTop;
            ContactItem.viewWidth = SettingsScreen.canvasWidth - 4 - 4;
            ContactItem.viewHeight = SettingsScreen.canvasHeight - SettingsScreen.listTop - 4;
            if (this.accountSettings != null) {
                this.accountSettings.width = SettingsScreen.canvasWidth - 4;
                this.accountSettings.height = SettingsScreen.canvasHeight - SettingsScreen.listTop - 4;
                this.accountSettings.refresh(this.alertsEnabled);
            }
            if (this.buddyList != null) {
                this.buddyList.height = SettingsScreen.footerTop - 4;
                this.buddyList.width = SettingsScreen.canvasWidth - 4;
            }
            this.requestRepaint(Integer.MAX_VALUE);
        }
    }

    private ChatItem createSettingsMenu() {
        int style;
        // Options get state 1 when ServerLink.loggedIn is set and 2 otherwise. The same rule is used
        // by the other menus built below.
        if (!ServerLink.loggedIn) {
            style = 2;
        } else {
            style = 1;
        }
        final ChatItem menu = new ChatItem(51, SettingsScreen.config.getString((short) 1), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(323), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(287), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(210), (byte) style, null, -1, false, null, true);
        this.addCommonItems(menu, true);
        // The item returned by appendItems is the one finished and returned, not necessarily
        // menu.
        final ChatItem result = this.appendItems(menu, this.contactList);
        result.build();
        return result;
    }

    private ChatItem createPrivacyMenu() {
        int style;
        if (ServerLink.loggedIn) {
            style = 1;
        } else {
            style = 2;
        }
        final ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(220), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(332), (byte) style, null, -1, false, null, true);
        this.addCommonItems(menu, true);
        final ChatItem result = this.appendItems(menu, this.favorites);
        result.build();
        return result;
    }

    private ChatItem createNotificationMenu() {
        int style;
        if (ServerLink.loggedIn) {
            style = 1;
        } else {
            style = 2;
        }
        final ChatItem menu = new ChatItem(39, GraphicsHelper.getStoredString(110), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(225), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(79), (byte) style, null, -1, false, null, true);
        this.addCommonItems(menu, true);
        final ChatItem result = this.appendItems(menu, this.groupList);
        result.build();
        return result;
    }

    private ChatItem createAccountMenu(final boolean nonNegativeBalance) {
        final ChatItem menu = new ChatItem(46, GraphicsHelper.getStoredString(191), false);
        if (nonNegativeBalance) {
            menu.addItem(-1, GraphicsHelper.getStoredString(73), (byte) 1, null, -1, false, null, true);
        }
        menu.addItem(-1, GraphicsHelper.getStoredString(288), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(76), (byte) 1, null, -1, false, null);
        final ChatItem result = this.appendItems(menu, this.accountItems);
        result.build();
        return result;
    }

    private ChatItem createHelpMenu() {
        final ChatItem menu = new ChatItem(1, GraphicsHelper.getStoredString(191), false);
        final String label = GraphicsHelper.getStoredString(242);
        int style;
        if (this.dispatcher.loggedIn) {
            style = 2;
        } else {
            style = 1;
        }
        menu.addItem(-1, label, (byte) style, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(121), (byte) 1, null, -1, false, null);
        menu.build();
        return menu;
    }

    /**
     * Each contact option appears only when its field is non-null and its type is not 99. The
     * second-to-last addOption argument is the action code passed with it: 1, 4, 6, 8, 5 or 7.
     */
    private static ChatItem createMessageMenu(final BuddyInfo buddyInfo) {
        final ChatItem menu = new ChatItem(25, GraphicsHelper.getStoredString(237), false);
        if (buddyInfo.userName != null && buddyInfo.phoneType != 99) {
            menu.addItem(-1, GraphicsHelper.getStoredString(63), (byte) 1, null, 1, false, null);
        }
        if (SettingsScreen.service2SignedIn && buddyInfo.mobile != null && buddyInfo.mobileType != 99) {
            menu.addItem(-1, GraphicsHelper.getStoredString(64), (byte) 1, null, 4, false, null);
        }
        if (SettingsScreen.service4SignedIn && buddyInfo.work != null && buddyInfo.workType != 99) {
            menu.addItem(-1, GraphicsHelper.getStoredString(68), (byte) 1, null, 6, false, null);
        }
        if (SettingsScreen.service6SignedIn && buddyInfo.email != null && buddyInfo.emailType != 99) {
            menu.addItem(-1, GraphicsHelper.getStoredString(62), (byte) 1, null, 8, false, null);
        }
        if (SettingsScreen.service3SignedIn && buddyInfo.address != null && buddyInfo.addressType != 99) {
            menu.addItem(-1, GraphicsHelper.getStoredString(61), (byte) 1, null, 5, false, null);
        }
        if (SettingsScreen.service7SignedIn && buddyInfo.website != null && buddyInfo.websiteType != 99) {
            menu.addItem(-1, GraphicsHelper.getStoredString(362), (byte) 1, null, 7, false, null);
        }
        menu.build();
        return menu;
    }

    private ChatItem createFilterMenu() {
        final ChatItem menu = new ChatItem(9, GraphicsHelper.getStoredString(234), false);
        final String label1 = GraphicsHelper.getStoredString(224);
        String mark1;
        // A "*" marks whichever of the codes 1, 4, 3 or 99 equals filterType. When none matches,
        // no option is marked.
        if (this.filterType != 1) {
            mark1 = null;
        } else {
            mark1 = "*";
        }
        menu.addItem(8, label1, (byte) 1, mark1, 1, false, null);
        final String label4 = GraphicsHelper.getStoredString(28);
        String mark4;
        if (this.filterType != 4) {
            mark4 = null;
        } else {
            mark4 = "*";
        }
        menu.addItem(9, label4, (byte) 1, mark4, 4, false, null);
        final String label3 = GraphicsHelper.getStoredString(35);
        String mark3;
        if (this.filterType == 3) {
            mark3 = "*";
        } else {
            mark3 = null;
        }
        menu.addItem(10, label3, (byte) 1, mark3, 3, false, null);
        final String label99 = GraphicsHelper.getStoredString(26);
        String mark99;
        if (this.filterType == 99) {
            mark99 = "*";
        } else {
            mark99 = null;
        }
        menu.addItem(11, label99, (byte) 1, mark99, 99, false, null);
        menu.build();
        return menu;
    }

    public final ChatItem createServiceMenu() {
        boolean configured = false;
        boolean autoSignIn = false;
        String signInLabel = GraphicsHelper.getStoredString(296);
        int service = 0;
        // Each state from 85 to 89 picks its own flags and the service id. Any other state keeps service
        // = 0, the default label and both flags false.
        switch (this.menuState) {
        case 85: {
            configured = SettingsScreen.service2Configured;
            autoSignIn = (getFlag(4) == 1);
            if (SettingsScreen.service2SignedIn) {
                signInLabel = GraphicsHelper.getStoredString(297);
            }
            service = 2;
            break;
        }
        case 86: {
            configured = SettingsScreen.service4Configured;
            autoSignIn = (getFlag(5) == 1);
            if (SettingsScreen.service4SignedIn) {
                signInLabel = GraphicsHelper.getStoredString(297);
            }
            service = 4;
            break;
        }
        case 87: {
            configured = SettingsScreen.service6Configured;
            autoSignIn = (getFlag(3) == 1);
            if (SettingsScreen.service6SignedIn) {
                signInLabel = GraphicsHelper.getStoredString(297);
            }
            service = 6;
            break;
        }
        case 88: {
            configured = SettingsScreen.service3Configured;
            autoSignIn = (getFlag(7) == 1);
            if (SettingsScreen.service3SignedIn) {
                signInLabel = GraphicsHelper.getStoredString(297);
            }
            service = 3;
            break;
        }
        case 89: {
            configured = SettingsScreen.service7Configured;
            autoSignIn = (getFlag(21) == 1);
            if (SettingsScreen.service7SignedIn) {
                signInLabel = GraphicsHelper.getStoredString(297);
            }
            service = 7;
            break;
        }
        }
        final ChatItem menu = new ChatItem(24, this.getOptionLabel(), false);
        menu.addItem(-1, signInLabel, (byte) 1, null, service, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(108), (byte) 1, null, -1, false, null, true);
        final String autoSignInLabel = GraphicsHelper.getStoredString(27);
        String autoSignInState;
        if (!autoSignIn) {
            autoSignInState = GraphicsHelper.getStoredString(221);
        } else {
            autoSignInState = GraphicsHelper.getStoredString(223);
        }
        menu.addItem(-1, autoSignInLabel, (byte) 1, autoSignInState, -1, false, null);
        final String configuredLabel = GraphicsHelper.getStoredString(255);
        byte style;
        if (configured) {
            style = 1;
        } else {
            style = 2;
        }
        menu.addItem(-1, configuredLabel, style, null, -1, false, null);
        menu.build();
        return menu;
    }

    public final void showTextBox(final String title, final String text, final int maxSize, final int constraints, final int dialogType) {
        this.inputBox.setTitle(title);
        // Clearing the text first means old contents cannot clash with the new constraints. A
        // TextBox rejects constraints its current text does not satisfy.
        this.inputBox.setString(null);
        try {
            this.inputBox.setConstraints(constraints);
        } catch (Exception ex) {
        }
        this.inputBox.setMaxSize(maxSize);
        // Text that does not fit the box is dropped
        if (text == null || text.length() <= maxSize) {
            this.inputBox.setString(text);
        } else {
            this.inputBox.setString(null);
        }
        this.clearSoftKeys();
        SettingsScreen.dialogType = dialogType;
        this.display.setCurrent(this.inputBox);
        this.fireCommand = this.backCommand;
    }

    private static ChatItem createDialogMenu(final int dialogType) {
        // dialogType briefly holds 55 while the title is chosen, then takes the argument.
        SettingsScreen.dialogType = 55;
        ChatItem menu;
        if (dialogType == 26) {
            menu = new ChatItem(28, GraphicsHelper.getStoredString(326), false);
        } else if (dialogType == 55) {
            menu = new ChatItem(28, GraphicsHelper.getStoredString(55), false);
        } else {
            menu = new ChatItem(28, GraphicsHelper.getStoredString(292), false);
        }
        SettingsScreen.dialogType = dialogType;
        final String captureLabel = GraphicsHelper.getStoredString(130);
        int captureStyle;
        // A capture or file option is shown with state 2 when the device lacks that capability,
        // and with state 1 otherwise.
        if (!GraphicsHelper.supportsVideoCapture()) {
            captureStyle = 2;
        } else {
            captureStyle = 1;
        }
        menu.addItem(-1, captureLabel, (byte) captureStyle, null, -1, false, null);
        final String fileLabel = GraphicsHelper.getStoredString(129);
        int fileStyle;
        if (!GraphicsHelper.supportsFileConnection()) {
            fileStyle = 2;
        } else {
            fileStyle = 1;
        }
        menu.addItem(-1, fileLabel, (byte) fileStyle, null, -1, false, null);
        // Type 26 gets only the first two options.
        if (dialogType != 26) {
            menu.addItem(-1, GraphicsHelper.getStoredString(131), (byte) 1, null, -1, false, null);
        }
        menu.build();
        return menu;
    }

    private static ChatItem createStatusMenu() {
        int style;
        if (!ServerLink.loggedIn) {
            style = 2;
        } else {
            style = 1;
        }
        final ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(183), false);
        final String setting5Label = GraphicsHelper.getStoredString(27);
        String setting5State;
        // Each toggle shows label 223 when its setting equals 1 and label 221 otherwise.
        if (SettingsScreen.config.getInt((short) 5).intValue() != 1) {
            setting5State = GraphicsHelper.getStoredString(221);
        } else {
            setting5State = GraphicsHelper.getStoredString(223);
        }
        menu.addItem(-1, setting5Label, (byte) style, setting5State, -1, false, null);
        final String setting8Label = GraphicsHelper.getStoredString(252);
        String setting8State;
        if (SettingsScreen.config.getInt((short) 8).intValue() == 1) {
            setting8State = GraphicsHelper.getStoredString(223);
        } else {
            setting8State = GraphicsHelper.getStoredString(221);
        }
        menu.addItem(-1, setting8Label, (byte) style, setting8State, -1, false, null);
        final String setting7Label = GraphicsHelper.getStoredString(184);
        String setting7State;
        if (SettingsScreen.config.getInt((short) 7).intValue() == 1) {
            setting7State = GraphicsHelper.getStoredString(223);
        } else {
            setting7State = GraphicsHelper.getStoredString(221);
        }
        menu.addItem(-1, setting7Label, (byte) style, setting7State, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(59), (byte) style, null, -1, false, null);
        menu.build();
        return menu;
    }

    private ChatItem createProfileMenu() {
        int style;
        if (ServerLink.loggedIn) {
            style = 1;
        } else {
            style = 2;
        }
        final ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(128), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(12), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(90), (byte) style, null, -1, false, null);
        String offlineLabel;
        if (this.buddyList.showOffline) {
            offlineLabel = GraphicsHelper.getStoredString(359);
        } else {
            offlineLabel = GraphicsHelper.getStoredString(360);
        }
        menu.addItem(-1, offlineLabel, (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(324), (byte) style, null, -1, false, null);
        menu.build();
        return menu;
    }

    private ChatItem createContactMenu() {
        int style;
        if (!ServerLink.loggedIn) {
            style = 2;
        } else {
            style = 1;
        }
        final ChatItem menu = new ChatItem(54, GraphicsHelper.getStoredString(288), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(235), (byte) style, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(183), (byte) 1, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(151), (byte) 1, null, -1, true, null);
        final String flag2Label = GraphicsHelper.getStoredString(302);
        String flag2State;
        if (getFlag(2) != 1) {
            flag2State = GraphicsHelper.getStoredString(221);
        } else {
            flag2State = GraphicsHelper.getStoredString(223);
        }
        menu.addItem(-1, flag2Label, (byte) 1, flag2State, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(57), (byte) 1, null, -1, false, null);
        // Shows the part of setting 6 after its last '-'
        menu.addItem(-1, GraphicsHelper.getStoredString(172), (byte) 1, SettingsScreen.config.getString((short) 6).substring(SettingsScreen.config.getString((short) 6).lastIndexOf(45) + 1), -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(71), (byte) style, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(48), (byte) 1, null, -1, true, null);
        final ChatItem result = this.appendItems(menu, this.contactGroups);
        result.build();
        return result;
    }

    /**
     * Cached data is cleared before anything else. On any exception, storeFailed is set and false
     * is returned. Once storeFailed is set, every later call returns false at once without opening
     * the store.
     */
    public static final boolean saveStats(final int id, final long value) {
        clearCachedData();
        RecordStore store = null;
        // After one failed write, no further attempts are made
        if (!SettingsScreen.storeFailed) {
            try {
                store = RecordStore.openRecordStore("32", true);
                byte[] bytes = String.valueOf(id).getBytes();
                store.addRecord(bytes, 0, bytes.length);
                bytes = String.valueOf(value).getBytes();
                store.addRecord(bytes, 0, bytes.length);
                // Each call appends two new records, id then value as decimal text, instead of
                // replacing earlier ones. The store is still closed by the finally block after
                // this return.
                return true;
            } catch (Exception ex) {
                clearCachedData();
                SettingsScreen.storeFailed = true;
            } finally {
                closeStore(store);
            }
        }
        return false;
    }

    /**
     * Returns true when nothing could be read, whether the store is absent or record 1 is missing.
     * Otherwise setting 1 must equal the stored string exactly; a null setting gives false.
     */
    public static boolean isKeyValid() {
        RecordStore store = null;
        String storedUser = null;
        try {
            store = RecordStore.openRecordStore("37", false);
            storedUser = new String(store.getRecord(1));
        } catch (Exception ex) {
        } finally {
            closeStore(store);
        }
        return storedUser == null || (SettingsScreen.config.getString((short) 1) != null && SettingsScreen.config.getString((short) 1).equals(storedUser));
    }

    /**
     * Reads record 2 of store storeName as a long without creating the store. A missing store, a missing
     * record or non-numeric text all give 0.
     */
    private static long loadLongRecord(final String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            return Long.parseLong(new String(store.getRecord(2)));
        } catch (Exception ex) {
            return 0L;
        } finally {
            closeStore(store);
        }
    }

    /**
     * recordId is a RecordStore record id, so the first record is 1. The store is created if absent.
     * Returns null when the store is empty or on any error, including an id that does not exist.
     */
    private static String loadStringRecord(final int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("32", true);
            if (store.getNumRecords() != 0) {
                return new String(store.getRecord(recordId));
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store);
        }
        return null;
    }

    /**
     * Creates store storeName if absent. Returns null when it holds no records or any read fails.
     */
    public static String loadFirstRecord(final String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() != 0) {
                return new String(store.getRecord(1));
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store);
        }
        return null;
    }

    private static void loadPreferences() {
        RecordStore store = null;
        // settings is replaced before reading, so a failed or empty read leaves a fresh
        // ChatSession rather than earlier values.
        SettingsScreen.settings = new ChatSession();
        try {
            store = RecordStore.openRecordStore("49", true);
            if (store.getNumRecords() > 0) {
                SettingsScreen.settings.readFrom(new ByteArrayInputStream(store.getRecord(1)));
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Keeps a single record: record 1 is overwritten when present, otherwise added. Any failure is
     * swallowed and the store is still closed.
     */
    public static void savePreferences() {
        RecordStore store = null;
        try {
            final byte[] bytes = SettingsScreen.config.toBytes();
            store = RecordStore.openRecordStore("46", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Each store is deleted and then recreated, so each one holds a single record at id 1. Store
     * "33" receives the serialized data and store "37" receives config key 1. All failures are
     * silently ignored.
     */
    public static void saveTheme(ChatSession data) {
        RecordStore stg = null;

        try {
            RecordStore.deleteRecordStore("33");
            RecordStore.deleteRecordStore("37");
        } catch (Exception ex) {
        }

        try {
            byte[] temp = null;
            temp = data.toBytes();
            stg = RecordStore.openRecordStore("33", true);
            stg.addRecord(temp, 0, temp.length);
        } catch (Exception ex) {
        } finally {
            closeStore(stg);
        }

        try {
            stg = RecordStore.openRecordStore("37", true);
            byte[] temp = config.getString((short) 1).getBytes();
            stg.addRecord(temp, 0, temp.length);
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
            RecordStore.deleteRecordStore("49");
        } catch (Exception ex) {
        }

        try {
            stg = RecordStore.openRecordStore("49", true);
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
                        stg = RecordStore.openRecordStore(imageCache.get(key).toString(), false);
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
        this.alertsEnabled = true;
        this.pendingIndex = -1;
        this.menuState = 1;
        this.firstRun = true;
        this.probeMode = 1;
        this.midlet = midlet;
        appVersion = this.midlet.getAppProperty("MIDlet-Version");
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
            stg = RecordStore.openRecordStore("Server", false);
            if(stg.getNumRecords() > 0) {
                // The store is closed before the stores are listed and deleted, because a record
                // store that is still open cannot be deleted. The finally block closes it a second
                // time.
                closeStore(stg);
                String[] storeNames = RecordStore.listRecordStores();

                for(int i = 0; i < storeNames.length; ++i) {
                    try {
                        RecordStore.deleteRecordStore(storeNames[i]);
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
            stg = RecordStore.openRecordStore("46", false);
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

        // This must be set before loadTheme and loadProfile run, because loadProfile reads and
        // writes key 6 of config.
        config = conf;
        theme = loadTheme(false);
        localeStore = loadProfile(false);
        this.filterType = 99;
        this.counter = 99;
        this.itemCache = new Hashtable();
        this.commands = new Command[2];
        this.emoticonKeys = new Vector();
        this.attachments = new Vector();
        this.sessionStack = new Vector();
        this.confirmQueue = new Vector();
        imageCache = new Hashtable();

        canvasWidth = this.getWidth();
        canvasHeight = this.getHeight();
        SettingsScreen.graphicsContext = Image.createImage(1, 1).getGraphics();
        SettingsScreen.graphicsContext.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lineHeight = getTextLineHeight(SettingsScreen.graphicsContext);
        SettingsScreen.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        SettingsScreen.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        SettingsScreen.largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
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
        this.cameraForm = new Form(GraphicsHelper.getStoredString(130));
        // This is two rows minus 2 pixels. With a 15-pixel line it is (21 << 1) - 2 = 40.
        imageSize = (getTextLineHeight(SettingsScreen.graphicsContext) + 6 << 1) - 2;
        fontSize = getFlag(12);
        this.menuItems = new Vector();
        this.alerts = new Vector();
        this.display = DisplayHost.create(this.midlet);
        this.showDialog(4, GraphicsHelper.getStoredString(177));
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
            RecordStore.deleteRecordStore("45");
        } catch (Exception ex) {
        }

        try {
            byte[] temp = null;
            temp = profile.toBytes();
            stg = RecordStore.openRecordStore("45", true);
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
                RecordStore.deleteRecordStore("45");
            } catch (Exception ex) {

            }
        } else {
            try {
                stg = RecordStore.openRecordStore("45", false);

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

    public static ChatSession loadTheme(boolean clear) {
        ChatSession resources = null;
        RecordStore stg = null;

        // A clear request or a failed isKeyValid check deletes both "33" and "37", which
        // saveTheme writes as a pair. Either way, resources stays null and the built-in
        // "default_v2" resources are returned.
        if(clear || !isKeyValid()) {
            try {
                RecordStore.deleteRecordStore("33");
                RecordStore.deleteRecordStore("37");
            } catch (Exception ex) {
            }
        } else {
            try {
                stg = RecordStore.openRecordStore("33", false);

                resources = new ChatSession();
                resources.readFrom(new ByteArrayInputStream(stg.getRecord(1)));

            } catch (Exception ex) {
                resources = null;
            }
            finally {
                closeStore(stg);
            }
        }

        // This also covers a store that exists but cannot be read or parsed, because a failed read
        // sets resources back to null.
        if(resources == null) {
            return loadResourceConfig("default_v2");
        }

        return resources;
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
                    stg = RecordStore.openRecordStore("17", true);
                    break;
                case 2:
                    stg = RecordStore.openRecordStore("18", true);
                    break;
                case 3:
                    stg = RecordStore.openRecordStore("19", true);
                    break;
                case 4:
                    stg = RecordStore.openRecordStore("20", true);
                    break;
                case 5:
                    stg = RecordStore.openRecordStore("21", true);
                    break;
                case 6:
                    stg = RecordStore.openRecordStore("22", true);
                    break;
                case 7:
                    stg = RecordStore.openRecordStore("23", true);
                    break;
                case 8:
                    stg = RecordStore.openRecordStore("24", true);
            }

            if(stg.getNumRecords() == 0) {
                byte[] temp = new StringBuffer().append("").append(0).toString().getBytes();
                stg.addRecord(temp, 0, temp.length);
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
                    stg = RecordStore.openRecordStore("17", true);
                    break;
                case 2:
                    stg = RecordStore.openRecordStore("18", true);
                    break;
                case 3:
                    stg = RecordStore.openRecordStore("19", true);
                    break;
                case 4:
                    stg = RecordStore.openRecordStore("20", true);
                    break;
                case 5:
                    stg = RecordStore.openRecordStore("21", true);
                    break;
                case 6:
                    stg = RecordStore.openRecordStore("22", true);
                    break;
                case 7:
                    stg = RecordStore.openRecordStore("23", true);
                    break;
                case 8:
                    stg = RecordStore.openRecordStore("24", true);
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
            stg = RecordStore.openRecordStore(storeName, true);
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
        byte[] keyBytes = null;

        try {
            // Store "42" holds a single pair: record 1 is the key and record 2 is the value.
            // Writing a new pair overwrites both.
            recStore = RecordStore.openRecordStore("42", true);
            if(value != null) {
                keyBytes = key.getBytes();
                byte[] valueBytes = value.getBytes();
                if(recStore.getNumRecords() > 0) {
                    recStore.setRecord(1, keyBytes, 0, keyBytes.length);
                    recStore.setRecord(2, valueBytes, 0, valueBytes.length);
                    return null;
                }

                recStore.addRecord(keyBytes, 0, keyBytes.length);
                recStore.addRecord(valueBytes, 0, valueBytes.length);
                return null;
            }

            // A lookup with a different key returns null even though a pair is stored, so only the
            // most recently written key can be read back.
            if(recStore.getNumRecords() <= 0 || !(new String(recStore.getRecord(1))).equals(key)) {
               return null;
            }

            return new String(recStore.getRecord(2));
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
            recStore = RecordStore.openRecordStore(storeName, true);
            recEnum = recStore.enumerateRecords(null, null, false);

            while (recEnum.hasNextElement())
            {
                 int recordId = recEnum.nextRecordId();
                 // Records are compared as text using exact, case-sensitive equality.
                 if(value.compareTo(new String(recStore.getRecord(recordId))) == 0)
                     recStore.deleteRecord(recordId);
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
            recStore = RecordStore.openRecordStore(storeName, true);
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
            recStore = RecordStore.openRecordStore(storeName, false);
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

    /**
     * Every record in store "41" is returned as a string, decoded with the platform default
     * charset. Any error is swallowed, so the result may be empty or hold only the records read
     * before the failure.
     */
    public static Vector loadRecords() {
        Vector v = new Vector();
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("41", true);
            if (rs.getNumRecords() > 0) {
                re = rs.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    v.addElement(new String(re.nextRecord()));
                }
            }
        } catch (Exception ex) {
        } finally {
            // The store is closed and the enumeration destroyed on every path, including failures.
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
        return v;
    }

    // Once three entries are stored, one is removed before the new one is added.
    public static void addCacheEntry(String serverId, boolean isSite) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        // Entries look like "CT:1:abc" for connection type 1 and server id "abc".
        String entry = "CT:" + connectionType + ":" + serverId;
        try {
            rs = RecordStore.openRecordStore("41", true);
            byte[] record = entry.getBytes();
            // Keeps the store at three records. With no comparator, RMS gives no promised order,
            // so which record goes first is not fixed.
            if (rs.getNumRecords() >= 3) {
                re = rs.enumerateRecords(null, null, false);
                rs.deleteRecord(re.nextRecordId());
            }
            rs.addRecord(record, 0, record.length);
        } catch (Exception ex) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
    }

    // Stores the image data in a record store of its own and indexes that store under the URL in store "40".
    // When storage is full, the older half of the cache is dropped and the store is retried.
    public final boolean cacheImage(String url, byte[] imgData) {
        synchronized (imageCache) {
            // The current time in milliseconds names the new store and is also saved inside it as
            // the entry's age for trimCache.
            String nowString = Long.toString((new Date()).getTime());
            String storeName;
            String cacheKey = url;
            // Relative paths are turned into a full URL so the same image is always cached under
            // the same key.
            if (!url.startsWith("http")) {
                cacheKey = buildImageUrl(url);
            }
            // With no image data, the key is mapped to an empty store name and nothing is written.
            if (imgData != null) {
                storeName = "i" + nowString;
                RecordStore rs = null;
                try {
                    rs = RecordStore.openRecordStore(storeName, true);
                    // Record order matters: the image bytes come first and the time text second.
                    rs.addRecord(imgData, 0, imgData.length);
                    rs.addRecord(nowString.getBytes(), 0, nowString.length());
                } catch (RecordStoreFullException ex) {
                    closeStore(rs);
                    if (!imageCache.isEmpty()) {
                        try {
                            RecordStore.deleteRecordStore(storeName);
                        } catch (Exception ignored) {
                        }
                        trimCache();
                        return cacheImage(url, imgData);
                    }
                    return false;
                } catch (Exception ex) {
                    closeStore(rs);
                    try {
                        RecordStore.deleteRecordStore(storeName);
                    } catch (Exception ignored) {
                    }
                    return false;
                } finally {
                    closeStore(rs);
                }
                // Each index record holds two UTF strings, the cache key and then the store name,
                // in that order.
                try {
                    rs = RecordStore.openRecordStore("40", true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeUTF(cacheKey);
                    dos.writeUTF(storeName);
                    dos.flush();
                    dos.close();
                    rs.addRecord(baos.toByteArray(), 0, baos.size());
                } catch (RecordStoreFullException ex) {
                    closeStore(rs);
                    if (!imageCache.isEmpty()) {
                        try {
                            RecordStore.deleteRecordStore(storeName);
                        } catch (Exception ignored) {
                        }
                        trimCache();
                        return cacheImage(url, imgData);
                    }
                    return false;
                } catch (Exception ex) {
                    closeStore(rs);
                    try {
                        RecordStore.deleteRecordStore(storeName);
                    } catch (Exception ignored) {
                    }
                    return false;
                } finally {
                    closeStore(rs);
                }
            } else {
                storeName = "";
            }
            // The in-memory index is updated only after both stores were written.
            imageCache.put(cacheKey, storeName);
            return true;
        }
    }

    // Splits both space-separated lists into the two keyword vectors.
    public final void setKeywords(String list, String extra) {
        synchronized (emoticonKeys) {
            emoticonKeys.removeAllElements();
            if (list != null) {
                String keywords = list.trim();
                int idx = 0;
                while (idx < keywords.length()) {
                    int sp = keywords.indexOf(" ", idx);
                    if (sp == -1) {
                        sp = keywords.length();
                    }
                    if (sp > idx) {
                        emoticonKeys.addElement(keywords.substring(idx, sp));
                    }
                    idx = sp + 1;
                }
            }
        }
        synchronized (attachments) {
            attachments.removeAllElements();
            if (extra != null) {
                String keywords = extra.trim();
                int idx = 0;
                while (idx < keywords.length()) {
                    int sp = keywords.indexOf(" ", idx);
                    if (sp == -1) {
                        sp = keywords.length();
                    }
                    if (sp > idx) {
                        attachments.addElement(keywords.substring(idx, sp));
                    }
                    idx = sp + 1;
                }
            }
        }
        // The list is redrawn after both vectors are replaced.
        refreshList();
    }

    // Adds every keyword found in the text to the space-separated tag list; the first list is tried before the second.
    String matchKeywords(String text, String tag) {
        String matches = tag;
        synchronized (emoticonKeys) {
            synchronized (attachments) {
                if (matches == null) {
                    matches = null;
                }
                // At each position, the first keyword that starts there is taken and the scan
                // skips past it. For "redbird" with the keyword "red", scanning resumes at "b".
                for (int pos = 0; pos < text.length(); ++pos) {
                    boolean found = false;
                    String keyword;
                    for (int a = 0; a < emoticonKeys.size(); ++a) {
                        keyword = (emoticonKeys.elementAt(a)).toString();
                        if (text.startsWith(keyword, pos)) {
                            if (matches != null) {
                                // A keyword is skipped when its text already occurs anywhere in
                                // the list built so far.
                                if (matches.indexOf(keyword) < 0) {
                                    matches = matches.concat(" " + keyword);
                                }
                            } else {
                                matches = keyword;
                            }
                            found = true;
                            // Minus one because the loop's ++pos also advances.
                            pos += keyword.length() - 1;
                            break;
                        }
                    }
                    // The second list is tried only when no keyword from the first list matched at
                    // this position.
                    if (!found) {
                        for (int b = 0; b < attachments.size(); ++b) {
                            keyword = (attachments.elementAt(b)).toString();
                            if (text.startsWith(keyword, pos)) {
                                if (matches != null) {
                                    if (matches.indexOf(keyword) < 0) {
                                        matches = matches.concat(" " + keyword);
                                    }
                                } else {
                                    matches = keyword;
                                }
                                pos += keyword.length() - 1;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return matches;
    }

    private ChatItem buildImMenu() {
        ChatItem menu = new ChatItem(27, GraphicsHelper.getStoredString(188), false);
        // A header option appears only when at least one of the five options is on. Its text
        // depends on whether any status flag is set.
        if (service2Configured || service4Configured || service6Configured || service3Configured || service7Configured) {
            if (service2SignedIn || service4SignedIn || service6SignedIn || service3SignedIn || service7SignedIn) {
                menu.addItem(-1, GraphicsHelper.getStoredString(295), (byte) 1, null, -1, false, null);
            } else {
                menu.addItem(-1, GraphicsHelper.getStoredString(294), (byte) 1, null, -1, false, null);
            }
        }
        if (service2Configured) {
            menu.addItem(-1, GraphicsHelper.getStoredString(206), (byte) 1, null, 85, true, null);
        }
        if (service4Configured) {
            menu.addItem(-1, GraphicsHelper.getStoredString(344), (byte) 1, null, 86, true, null);
        }
        if (service6Configured) {
            menu.addItem(-1, GraphicsHelper.getStoredString(141), (byte) 1, null, 87, true, null);
        }
        if (service3Configured) {
            menu.addItem(-1, GraphicsHelper.getStoredString(18), (byte) 1, null, 88, true, null);
        }
        if (service7Configured) {
            menu.addItem(-1, GraphicsHelper.getStoredString(363), (byte) 1, null, 89, true, null);
        }
        // A trailing option is added unless all five options are on. If none are on, a plain menu
        // with the same text replaces the IM menu.
        if (menu.items.size() > 0) {
            if (!service2Configured || !service4Configured || !service6Configured || !service3Configured || !service7Configured) {
                menu.addItem(-1, GraphicsHelper.getStoredString(14), (byte) 1, null, -1, true, null);
            }
        } else {
            menu = buildMenu(false, GraphicsHelper.getStoredString(14));
        }
        menu.build();
        return menu;
    }

    // Sorts the cached images by their stored time and deletes the older half.
    private static void trimCache() {
        synchronized (imageCache) {
            Vector sorted = new Vector();
            Enumeration keys = imageCache.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // The stored time is read from the cache entry's own record store, the second
                // record that cacheImage writes.
                ChatItem current = new ChatItem(key.toString(), imageCache.get(key).toString(), loadLongRecord(imageCache.get(key).toString()));
                int left;
                int right;
                int mid;
                // An insertion sort: each entry goes to the front, to the back, or into the middle
                // by binary search.
                if (sorted.size() == 0) {
                    sorted.insertElementAt(current, 0);
                } else {
                    ChatItem oldest = (ChatItem) sorted.elementAt(0);
                    if (current.timestamp < oldest.timestamp) {
                        sorted.insertElementAt(current, 0);
                    } else {
                        ChatItem newest = (ChatItem) sorted.elementAt(sorted.size() - 1);
                        if (current.timestamp > newest.timestamp) {
                            sorted.insertElementAt(current, sorted.size());
                        } else {
                            // Throughout the search, the entry at left is older than the current
                            // one and the entry at right is not, so the current entry belongs at
                            // left + 1.
                            left = 0;
                            right = sorted.size();

                            while (right > left + 1) {
                                // Written as left plus half the gap rather than (left + right) /
                                // 2, so the sum cannot overflow.
                                mid = left + (right - left) / 2;
                                oldest = (ChatItem) sorted.elementAt(mid);
                                if (current.timestamp > oldest.timestamp) {
                                    left = mid;
                                } else {
                                    right = mid;
                                }
                            }
                            sorted.insertElementAt(current, left + 1);
                        }
                    }
                }
            }

            // Integer division rounds down, so an odd count keeps the extra, newer entry.
            for (int i = 0; i < sorted.size() / 2; ++i) {
                ChatItem item = (ChatItem) sorted.elementAt(i);
                try {
                    // Failures to delete a store are ignored; the entry is still dropped from the
                    // in-memory index.
                    RecordStore.deleteRecordStore(item.text);
                } catch (Exception ex) {
                }
                imageCache.remove(item.key);
            }
            // Saves the trimmed index so it matches the stores that are left.
            GraphicsHelper.persistCache();
        }
    }

    private void handleSelectedItem() {
        ChatItem entry = this.activeMenu.itemAt(this.activeMenu.selected);
        switch (entry.type) {
            case 1:
                // While the list is expanded and a refresh is waiting, selecting an item rebuilds
                // the list instead of acting on it.
                if (this.activeMenu.expanded && ServerLink.refreshPending) {
                    populateList();
                    clearMenus();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                } else {
                    ChatItem item = this.activeMenu.itemAt(this.activeMenu.selected);
                    this.activeMenu.setChecked(!item.checked, item);
                    this.copySelectedNames();
                    // A pending request is answered only once. The flag is cleared and a disabled
                    // placeholder item is shown in its place.
                    if (entry.pendingRequest) {
                        entry.pendingRequest = false;
                        ChatItem buddy = this.activeMenu.findItem(entry.requestId);
                        if (buddy == null) {
                            buddy = new ChatItem(GraphicsHelper.getStoredString(238), 3, entry.requestId, 44, null, null);
                            buddy.enabled = false;
                            this.activeMenu.addItem(buddy, false);
                        } else {
                            buddy.enabled = false;
                            buddy.text = GraphicsHelper.getStoredString(238);
                        }
                        this.dispatcher.sendItemState(entry.requestId, (byte) 1);
                    }
                    this.requestRepaint(2);
                    return;
                }
            case 2:
                this.joinRoom(entry.text, false);
                return;
            case 3:
                if (this.activeMenu.expanded && ServerLink.refreshPending) {
                    this.populateList();
                    this.clearMenus();
                    this.requestRepaint(Integer.MAX_VALUE);
                } else if (entry.url != null) {
                    this.fetchUrl(entry.url, null, true, true, null);
                } else {
                    synchronized (this.activeMenu) {
                        ChatItem child = this.activeMenu.lookupItem(entry.requestId);
                        if (child.expanded) {
                            this.activeMenu.collapse(child.requestId);
                        }
                        entry.enabled = false;
                        entry.text = GraphicsHelper.getStoredString(238);
                        this.dispatcher.sendItemState(entry.requestId, (byte) 0);
                        this.requestRepaint(2);
                    }
                }
                break;
            case 4:
                this.fetchUrl(entry.url, null, true, true, null);
        }

    }

    // Links of the form "mig33:name(args)" run an in-app command; any other link opens in the browser.
    private void handleAppLink(String uri, ContactItem contact) {
        this.clearMenus();
        if (uri.startsWith("mig33:")) {
            String invocation = uri.substring("mig33:".length());
            int open = invocation.indexOf("(");
            String cmd = open == -1 ? invocation : invocation.substring(0, open);
            String args = open == -1 ? "" : invocation.substring(open + 1, invocation.length() - 1);
            ChatItem chat;
            int pos;
            if (cmd.equals("sendScrapbookPhoto")) {
                synchronized (this.tabs) {
                    // The tab is looked up again by the saved index and nick, because the current
                    // tab may be a different one.
                    pos = this.tabs.findChatTab(this.pendingIndex, this.pendingNick);
                    if (pos != -1) {
                        chat = this.tabs.chatAt(pos);
                        chat.appendMessage(0, this.config.getString((short) 1), GraphicsHelper.getStoredString(282), null, (short) 1, -1, -1, null);
                        if (chat.contactId() != -1) {
                            this.dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), args, null, (short) 5, -1);
                        } else if (chat.chatId != null) {
                            this.dispatcher.sendChatMessage((short) chat.serviceType(), chat.chatId, args, chat.chatType(), null, (short) 5, -1);
                        } else if (chat.contactId() == -1 && chat.chatId == null) {
                            this.dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), args, null, (short) 5, -1);
                        }

                        // Tab type 7 is closed before focus moves back to the chat, and the chat's
                        // position is looked up again after the close.
                        if (this.tabs.typeOf(this.tabs.current) == 7) {
                            this.tabs.close(this.tabs.current);
                        }

                        pos = this.tabs.findChatTab(this.pendingIndex, this.pendingNick);
                        if (pos != -1) {
                            this.tabs.show(pos);
                        }

                        // Clearing the pair means a later link cannot send to the same chat again.
                        this.pendingNick = null;
                        this.pendingIndex = -1;
                    }
                    return;
                }
            } else if (cmd.equals("uploadPhotoToScrapbook")) {
                this.menuItems.addElement(createDialogMenu(26));
                this.requestRepaint(Integer.MAX_VALUE);
                return;
            } else if (cmd.equals("invokeNativeBrowser")) {
                this.openUrl(args);
                return;
            } else if (!cmd.startsWith("setDisplayPicture")) {
                if (cmd.equals("inviteFriend")) {
                    this.openInviteForm(args);
                    return;
                }
                if (cmd.equals("privateChat")) {
                    this.showTypedMessage(args, (byte) 1);
                    return;
                }
                if (cmd.equals("call")) {
                    this.showInfo(null, args);
                    return;
                }
                if (cmd.equals("sms")) {
                    this.composeSms(args);
                    return;
                }
                if (cmd.equals("updateStatus")) {
                    this.editStatusMessage();
                    return;
                }
                if (cmd.equals("joinChatroom")) {
                    this.joinRoom(args, false);
                    return;
                }
                if (cmd.equals("closeTab")) {
                    pos = Integer.parseInt(args);
                    this.tabs.close(this.tabs.current);
                    int idx = -1;
                    // The argument 0, 1 or 2 stands for tab type 1, 2 or 8. Any other value
                    // selects no tab after the close.
                    switch (pos) {
                        case 0:
                            idx = this.tabs.findTab(1);
                            break;
                        case 1:
                            idx = this.tabs.findTab(2);
                            break;
                        case 2:
                            idx = this.tabs.findTab(8);
                    }

                    if (idx != -1) {
                        this.tabs.show(idx);
                    }

                    this.requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (cmd.equals("focusTab")) {
                    pos = -1;
                    int tabIndex = Integer.parseInt(args);
                    switch (tabIndex) {
                        case 0:
                            pos = this.tabs.findTab(1);
                            break;
                        case 1:
                            pos = this.tabs.findTab(2);
                            break;
                        case 2:
                            pos = this.tabs.findTab(8);
                            break;
                    }
                    // When the tab does not exist, only arguments 1 and 2 create it. Argument 0
                    // does nothing.
                    if (pos == -1) {
                        switch (tabIndex) {
                            case 1:
                                this.focusChatTab();
                                return;
                            case 2: {
                                int idx = this.tabs.findTab(8);
                                if (idx == -1) {
                                    // A new tab of type 8 is recorded in setting 19 so the choice
                                    // is kept.
                                    this.tabs.addTab(8, null, null, true);
                                    if (this.activeMenu.expanded && ServerLink.refreshPending) {
                                        this.populateList();
                                    }
                                    this.saveIntSetting(19, 1);
                                } else {
                                    this.tabs.show(idx);
                                }

                                this.clearMenus();
                                this.requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                        }
                    } else {
                        this.tabs.show(pos);
                        this.requestRepaint(Integer.MAX_VALUE);
                    }

                } else {
                    if (cmd.equals("close")) {
                        synchronized (this.tabs.items) {
                            if (this.tabs.typeOf(this.tabs.current) == 7) {
                                this.tabs.close(this.tabs.current);
                            }
                        }
                        return;
                    } else if (cmd.equals("newBrowser")) {
                        this.fetchUrl(args, null, true, true, null);
                        return;
                    } else if (cmd.equals("imMenu")) {
                        this.menuItems.addElement(this.buildImMenu());
                        this.requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                }
            } else {
                this.menuItems.addElement(createDialogMenu(55));
                this.requestRepaint(Integer.MAX_VALUE);
            }

        } else {
            // Relative links are resolved against defaultUrl before they are fetched.
            this.fetchUrl(GraphicsHelper.joinUrl(uri, this.defaultUrl), null, true, true, contact);
        }
    }

    private void focusChatTab() {
        int idx = this.tabs.findTab(2);
        // A new chat tab also requests its data from the server. An existing one is just selected.
        if (idx == -1) {
            this.tabs.addTab(2, null, null, true);
            this.dispatcher.requestAlerts((byte) 1);
        } else {
            this.tabs.show(idx);
        }

        // Setting 17 records that the chat tab was opened.
        this.saveIntSetting(17, 1);
        this.clearMenus();
        this.requestRepaint(Integer.MAX_VALUE);
    }

    public final synchronized void disconnect(int reason) {
        // Reason 0 with flag 10 equal to 2 on connection type 1 only shows a message. In every
        // other case the reason thresholds below are checked in order.
        if (reason == 0 && this.getFlag(10) == 2 && connectionType == 1) {
            this.addMessage(GraphicsHelper.getStoredString(354), 20, GraphicsHelper.getStoredString(152), screenId, 1, -1);
        } else {
            // The checks fall through by rising reason, so a low reason can reach a later branch
            // when an earlier condition fails.
            if (reason <= 1 && !autoConnect) {
                screenId = 41;
                this.needsRefresh = false;
            } else if (reason <= 2 && (pendingInput != null || fallbackUrl != null)) {
                // In mode 1 the pending text is shown as a message. Otherwise the fallback URL is
                // fetched.
                if (mode2 == 1) {
                    this.addMessage(pendingInput, 14, GraphicsHelper.getStoredString(21), screenId, 1, -1);
                    sentinelFlag = true;
                } else {
                    dialogType = 14;
                    this.fetchUrl(fallbackUrl, null, false, true, null);
                }
            } else if (reason <= 3) {
                this.clearMenus();
                this.menuSelection = 1;
                this.menuState = 85;
                this.requestNextOption();
            }

        }
    }

    /**
     * When autoConnect is set, the 160-character SMS text box opens for the selected buddy and the
     * target is kept in pendingTarget for later; otherwise only a message is shown.
     */
    private void composeSms(String target) {
        if (autoConnect) {
            this.currentBuddy = this.buddyList.get(this.buddyList.selectedIndex());
            this.menuScreen = null;
            clearMenus();
            showTextBox(GraphicsHelper.getStoredString(301), "", 160, TextField.ANY, 1);
            pendingTarget = target;
        } else {
            addMessage(GraphicsHelper.getStoredString(7), 23,
                    GraphicsHelper.getStoredString(152), screenId, 3, -1);
            requestRepaint(Integer.MAX_VALUE);
        }
    }

    private void loginWithCredentials(String user, String pwd) {
        buddyList.reset();
        loadingNotice = new ChatTree(this, 5, GraphicsHelper.getStoredString(83));
        loadingNotice.start();

        // Signing in as the stored user keeps stored data and resets only a session that was cut
        // off; any other user has records 43 and 44 deleted first.
        if (user.toLowerCase().equals(config.getString((short) 1))) {
            if (savedId != null && (!buddyList.isOnline() || !buddyList.isLoggedIn())) {
                BuddyList.resetAll();
                buddyList.reset();
            }
        } else {
            // different user: clear old stored data
            BuddyList.resetAll();
            try {
                RecordStore.deleteRecordStore("43");
                RecordStore.deleteRecordStore("44");
                tabs.closeUserTabs();
            } catch (Exception e) {
                // ignore
            }
        }

        // The tab in slot 1 is selected before connecting, so the connection's output lands on
        // that tab.
        tabs.show(tabs.findTab(1));
        dispatcher.connect(user, pwd);
        requestRepaint(Integer.MAX_VALUE);
    }

    public final void showSavedCredentials() {
        needsLogin = false;
        screenId = 15;
        chatTree = new ChatTree(GraphicsHelper.getStoredString(183), screenId, null, null);
        // Stored user name and password are shown only when setting 8 is 1; otherwise the labels
        // are null.
        boolean hasCredentials = config.getInt((short) 8).intValue() == 1;
        chatTree.setCredentials(
            !hasCredentials ? null : config.getString((short) 1),
            !hasCredentials ? null : config.getString((short) 2));
    }

    public final void cacheItem(int type, String key, String aliases, String label, byte[] data) {
        synchronized (itemCache) {
            Image               img    = null;
            Image[]             frames = null;
            if (aliases != null) {
                aliases = aliases.trim();
            }
            if (findCachedItem(key) == null) {
                switch (type) {
                case 0:
                case 1:
                case 2:
                    img = Image.createImage(data, 0, data.length);
                    break;
                case 3:
                    frames = decodeImageArray(data);
                    break;
                case 4:
                    // When decoding fails this indexes a null array and throws, so type 4 data
                    // must carry a valid image.
                    img = (Image) decodeImageWithStream(data)[0];
                    break;
                }
                registerItem(new ChatItem(type, key, aliases, label, img, frames, data), true, data);
            }
        }
    }

    /**
     * The layout is a count followed by that many blocks, each a length and then image bytes. For
     * example, count 2 gives two length-prefixed images. Any read or decode error returns null.
     */
    public static Image[] decodeImageArray(byte[] data) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            int count = dis.readInt();
            Image[] result = new Image[count];
            for (int i = 0; i < count; i++) {
                int len = dis.readInt();
                byte[] imageBytes = new byte[len];
                dis.read(imageBytes, 0, len);
                result[i] = Image.createImage(imageBytes, 0, len);
            }
            bais.close();
            dis.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bais != null) {
                    bais.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ignored) {
                // ignore
            }
            return null;
        }
    }

    /**
     * The layout is a length-prefixed image followed by a length-prefixed byte block that is
     * returned as a stream in slot 1; it returns null on error.
     */
    public static Object[] decodeImageWithStream(byte[] data) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        Object[] result = new Object[2];
        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            int imgLen = dis.readInt();
            byte[] imgBuf = new byte[imgLen];
            dis.read(imgBuf, 0, imgLen);
            result[0] = Image.createImage(imgBuf, 0, imgLen);
            int streamLen = dis.readInt();
            byte[] streamBuf = new byte[streamLen];
            dis.read(streamBuf, 0, streamLen);
            result[1] = new ByteArrayInputStream(streamBuf);
            bais.close();
            dis.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bais != null) {
                    bais.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ignored) {
                // ignore
            }
            return null;
        }
    }

    private static ChatSession loadResourceConfig(String resourceName) {
        ChatSession sess = new ChatSession();
        InputStream is = null;
        try {
            is = SettingsScreen.class.getResourceAsStream(new StringBuffer().append("/").append(resourceName).toString());
            sess.readFrom(is);
        } catch (Exception e) {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
            return null;
        }
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception ignored) {
            // ignore
        }
        return sess;
    }

    public final ChatItem findCachedItem(String key) {
        synchronized (itemCache) {
            ChatItem item = null;
            if (itemCache.containsKey(key)) {
                // an alias maps to the key of the real item
                if (itemCache.get(key) instanceof String) {
                    key = itemCache.get(key).toString();
                }
                item = (ChatItem) itemCache.get(key);
            } else {
                // Keys missing from memory are read back from stored resources and registered
                // without storing them again.
                item = GraphicsHelper.loadResource(key);
                if (item != null) {
                    registerItem(item, false, null);
                }
            }
            return item;
        }
    }

    public final void cacheIcon(String key, Image img) {
        synchronized (itemCache) {
            itemCache.put(key, new ChatItem(1, key, null, GraphicsHelper.getStoredString(218), img, null, null));
            emoticonPicker.put(GraphicsHelper.getStoredString(218), img, key);
        }
    }

    private ChatItem registerItem(ChatItem item, boolean persist, byte[] rawBytes) {
        boolean success = true;
        synchronized (itemCache) {
            // Items without an image or frames are cached but not added to emoticonPicker or stored;
            // their aliases are still added.
            if (item.image != null || item.frames != null) {
                itemCache.put(item.name, item);
                switch (item.kind) {
                case 0:
                case 1:
                case 2:
                case 4:
                    emoticonPicker.put(item.text, item.image, item.name);
                    break;
                case 3:
                    // Animated items are shown in the list by their first frame, so frames must
                    // hold at least one image.
                    emoticonPicker.put(item.text, item.frames[0], item.name);
                    break;
                }
                if (persist && !GraphicsHelper.storeResource(item.kind, item.name, item.id, item.text, rawBytes)) {
                    success = false;
                }
            } else {
                itemCache.put(item.name, item);
            }
            // every space-separated word of the text becomes an alias for the item
            if (success && item.id != null && item.id.length() != 0) {
                // Pos moves past each space, so repeated spaces produce empty words, and those are
                // stored as aliases too.
                for (int pos = 0; pos < item.id.length();) {
                    int spacePos = item.id.indexOf(" ", pos);
                    if (spacePos == -1) {
                        spacePos = item.id.length();
                    }
                    // A word equal to the item's own key is skipped, so the key keeps mapping to
                    // the item and never to a string alias of itself.
                    if (!item.id.substring(pos, spacePos).equals(item.name)) {
                        itemCache.put(item.id.substring(pos, spacePos), item.name);
                        // Stopping at the first failed store leaves earlier aliases in memory and
                        // in the record store, while the method still returns null.
                        if (persist && !GraphicsHelper.storeResource(0, item.name, item.id.substring(pos, spacePos), null, null)) {
                            success = false;
                            break;
                        }
                    }
                    pos = spacePos + 1;
                }
            }
            return success ? item : null;
        }
    }

    private void refreshList() {
        emoticonPicker.clear();
        for (int idx = 0; idx < emoticonKeys.size(); idx++) {
            if (!itemCache.containsKey(emoticonKeys.elementAt(idx).toString())) {
                emoticonPicker.add(new ChatItem(null, emoticonKeys.elementAt(idx).toString(), null));
            } else {
                ChatItem cached = (ChatItem) itemCache.get(emoticonKeys.elementAt(idx).toString());
                switch (cached.kind) {
                case 0:
                case 1:
                case 2:
                case 4:
                    emoticonPicker.add(new ChatItem(cached.text, cached.name, cached.image));
                    break;
                case 3:
                    emoticonPicker.add(new ChatItem(cached.text, cached.name, cached.frames[0]));
                    break;
                }
            }
        }
    }

    public final boolean clearCachedRecords() {
        synchronized (itemCache) {
            itemCache.clear();
            try {
                String[] names = RecordStore.listRecordStores();
                for (int i = 0; i < names.length; i++) {
                    // Only record stores whose names start with "e" are deleted, and one failed
                    // delete does not stop the rest.
                    if (names[i].startsWith("e")) {
                        try {
                            RecordStore.deleteRecordStore(names[i].toString());
                        } catch (Exception ignored) {
                            // ignore
                        }
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public final void fetchUrl(String url, String label, boolean autoOpen, boolean skipScroll, ContactItem contact) {
        synchronized (tabs) {
            System.out.println(new StringBuffer().append("URL:").append(url).toString());
            // Urls starting with "P" are passed through unchanged; all others have their spaces
            // encoded.
            if (!url.startsWith("P")) {
                url = GraphicsHelper.encodeSpaces(url);
            }
            int tabId = -1;
            if (contact != null) {
                tabId = tabs.register(contact);
            }
            // A given contact that is already registered is reused and only brought forward when
            // autoOpen is set; otherwise a new or unregistered contact is inserted, and the method
            // returns when insertion is refused.
            ContactItem target = contact != null
                    ? contact
                    : new ContactItem(this, dispatcher);
            if (tabId == -1) {
                if (!tabs.insert(7, null, target, autoOpen)) {
                    return;
                }
                tabs.register(target);
            } else if (autoOpen) {
                tabs.show(tabId);
            }
            target.loadPage(url, label, false, skipScroll);
        }
        clearMenus();
        requestRepaint(Integer.MAX_VALUE);
    }

    public final void run() {
        while (true) {
            if (firstRun) {
                // Load saved key/value strings from the record store
                synchronized (imageCache) {
                    RecordStore rs = null;
                    try {
                        rs = RecordStore.openRecordStore("40", false);
                        if (rs.getNumRecords() > 0) {
                            RecordEnumeration re = rs.enumerateRecords(null, null, false);
                            while (re.hasNextElement()) {
                                byte[] raw = re.nextRecord();
                                ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                                DataInputStream dis = new DataInputStream(bais);
                                String key = dis.readUTF();
                                String storeName = dis.readUTF();
                                imageCache.put(key, storeName);
                                dis.close();
                                bais.close();
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        closeStore(rs);
                    }
                }

                // Load saved settings
                savedId = loadStringRecord(1);
                savedValue = loadStringRecord(2);
                refreshInterval = getFlag(11);
                alertsEnabled = getFlag(18) == 1;
                buddyList = new BuddyList(this);
                buddyList.start();
                buddyList.showOffline = getFlag(20) == 1;
                activeMenu = new ChatItem(this);
                tabs = new ContactList(this, buddyList);
                tabs.start();
                accountSettings = new AccountSettings(this);
                accountSettings.start();
                composeBox = new TextInput(GraphicsHelper.getStoredString(343), "", 320, TextField.ANY);
                inputBox = new TextInput("", "", 320, TextField.ANY);
                rebuildCommands();
                setCommandListener(this);
                composeBox.setCommandListener(this);
                inputBox.setCommandListener(this);
                dispatcher = new ServerLink(this, midlet, buddyList, tabs);
                dispatcher.start();

                // The saved credentials screen needs both a stored user name and record 25.
                // Auto-login also needs settings 5 and 8 set to 1 and a non-empty password.
                if (config.getString((short) 1).length() > 0 && loadFirstRecord("25") != null) {
                    showSavedCredentials();
                    if (config.getInt((short) 5).intValue() == 1 && config.getInt((short) 8).intValue() == 1 && config.getString((short) 1).length() > 0 && config.getString((short) 2).length() > 0) {
                        // Counter is set to 1 only when setting 7 is not 1.
                        if (config.getInt((short) 7).intValue() != 1) {
                            counter = 1;
                        }
                        loginWithCredentials(config.getString((short) 1), config.getString((short) 2));
                    }
                } else {
                    needsLogin = true;
                    errorNotice = new ChatTree(GraphicsHelper.getStoredString(193), 49, null, null);
                    screenId = 49;
                }
                emoticonPicker = new ChatItem(this, false);
                colorPicker = new ChatItem(this, false);
                itemIds = new Vector();
                dismissActiveDialog();
                // FirstRun is cleared only after every component is built, so the other branches
                // never run on half-built state.
                firstRun = false;
                requestRepaint(Integer.MAX_VALUE);
            } else if (probingCamera) {
                // Probe the camera's snapshot sizes one by one and record which ones work
                if (probeMode <= 8) {
                    Player cam = null;
                    try {
                        // Some devices reject the image capture locator, so the video locator is
                        // tried as a fallback before giving up on this mode.
                        try {
                            cam = Manager.createPlayer("capture://image");
                        } catch (Exception e) {
                            cam = Manager.createPlayer("capture://video");
                        }
                        cam.realize();
                        VideoControl vc = (VideoControl) cam.getControl("VideoControl");
                        vc.initDisplayMode(0, null);
                        if (deviceType == 1) {
                            if (deviceModel.indexOf("EricssonW300c") >= 0) {
                                vc.setDisplaySize(116, 108);
                            } else {
                                vc.setDisplaySize(120, 160);
                            }
                        }
                        cam.start();
                        String res = null;
                        // Modes 1 to 4 are portrait sizes and 5 to 8 the same sizes in landscape;
                        // any other mode leaves res null, so no snapshot is taken and no counter
                        // is written for it.
                        switch (probeMode) {
                        case 1:
                            res = "&width=120&height=160";
                            break;
                        case 2:
                            res = "&width=240&height=320";
                            break;
                        case 3:
                            res = "&width=288&height=352";
                            break;
                        case 4:
                            res = "&width=480&height=640";
                            break;
                        case 5:
                            res = "&width=160&height=120";
                            break;
                        case 6:
                            res = "&width=320&height=240";
                            break;
                        case 7:
                            res = "&width=352&height=288";
                            break;
                        case 8:
                            res = "&width=640&height=480";
                            break;
                        }
                        try {
                            if (res != null) {
                                vc.getSnapshot(new StringBuffer().append("encoding=jpeg").append(res).toString());
                                writeCounter(probeMode, 1);
                            }
                        } catch (Exception e) {
                            // A size whose snapshot throws is recorded as 0, and one that returns
                            // is recorded as 1, so each mode gets exactly one result when the
                            // camera opened.
                            writeCounter(probeMode, 0);
                        }
                    } catch (Exception e) {
                    } finally {
                        // The player is stopped and closed even when realize or the snapshot
                        // fails, so the next probe can open the camera again.
                        if (cam != null) {
                            try {
                                cam.stop();
                            } catch (Exception ignored) {
                                // ignore
                            }
                            cam.close();
                        }
                    }
                    // Mode runs from the first probe value up to 8, so the progress text reaches
                    // 90% after the last size; the next pass then takes the else branch, stores
                    // setting 9 and closes the dialog.
                    ++probeMode;
                    synchronized (activeDialog) {
                        activeDialog.setText(new StringBuffer().append(GraphicsHelper.getStoredString(238)).append(probeMode * 10).append("%").toString());
                    }
                } else {
                    probingCamera = false;
                    saveIntSetting(9, 1);
                    dismissActiveDialog();
                    buildConfirmMenu();
                    requestRepaint(Integer.MAX_VALUE);
                }
                repaint();
            } else if (reinitRequested) {
                reinitRequested = false;
                requestRepaint(Integer.MAX_VALUE);
            } else if (exitRequested) {
                exitRequested = false;
                GraphicsHelper.clearStoredCache();
                clearCachedRecords();
                itemCache.clear();
                emoticonPicker = new ChatItem(this, false);
                refreshList();
                // Every cache is cleared before exit, so the next launch starts from empty caches.
                exitApp();
            } else if (busy && !busy2) {
                blinkState = !blinkState;
                requestRepaint(1);
                try {
                    Thread.sleep(750);
                } catch (Exception ignored) {
                    // ignore
                }
            } else if (!busy && busy2) {
                if (screenId == 6) {
                    synchronized (this) {
                        try {
                            Thread.sleep(250);
                        } catch (Exception ignored) {
                            // ignore
                        }
                    }
                    requestRepaint(2);
                } else {
                    blinkTicks = 0;
                    busy2 = false;
                }
            } else if (busy && busy2) {
                // Leaving screen 6 ends the capture state and resets the retry count.
                if (screenId != 6) {
                    blinkTicks = 0;
                    busy2 = false;
                } else {
                    try {
                        Thread.sleep(250);
                    } catch (Exception ignored) {
                        // ignore
                    }
                    // On screen 6 the blink state flips only every third 250 ms tick, about every
                    // 750 ms, matching the plain busy blink rate; the ticks in between repaint
                    // with mode 2.
                    if (blinkTicks == 2) {
                        blinkState = !blinkState;
                        blinkTicks = 0;
                        requestRepaint(Integer.MAX_VALUE);
                    } else {
                        blinkTicks++;
                        requestRepaint(2);
                    }
                }
            } else {
                // With nothing to do, the thread waits up to 30 seconds or until notified, then
                // checks the flags again.
                synchronized (this) {
                    try {
                        this.wait(30000);
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the buddy details list (screen 17) from the given buddy info.
     */
    private void updateBuddyRow(BuddyInfo info) {
        // When autoConnect is false the rows are left alone and a message is queued for the current
        // screen instead.
        if (autoConnect) {
            // Becomes false once the detail row is removed. The status row then skips dropping the
            // following type 5 row.
            boolean handled = true;
            screenId = 17;
            this.clearMenus();
            this.chatTree = new ChatTree(GraphicsHelper.getStoredString(186), 17, null, null);
            // Only rows of type 0 or 3 are matched. The loop stops at the first status row, so rows
            // after it are never visited.
            for (int i = 0; i < this.chatTree.size(); i++) {
                if (this.chatTree.typeAt(i) == 0 || this.chatTree.typeAt(i) == 3) {

                    if (this.chatTree.nameAt(i) != null
                            && this.chatTree.nameAt(i).equals(GraphicsHelper.getStoredString(200))) {
                        if (info.status == 1 && info.detail != null) {
                            this.chatTree.setValue(i, info.detail);
                            if (info.nickname != null || info.alias != null) {
                                // Alias wins over nickname. With alias "Ann" and detail "away" the sub text reads
                                // "Ann (away)".
                                this.chatTree.setSubText(i, new StringBuffer().append(info.alias == null ? info.nickname : info.alias).append(" (").append(info.detail).append(")").toString());
                            }

                        }
                        else if (info.status == 1) {
                            // Reached only with a non-null alias, so the nickname fallback in the two ternaries
                            // below never applies here.
                            if (info.alias != null) {
                                this.chatTree.setValue(i, info.alias == null ? info.nickname : info.alias);

                                this.chatTree.setSubText(i, info.alias == null ? info.nickname : info.alias);
                            }

                        }
                        else {
                            // Removing shifts later rows down by one. The index still advances, so the row that
                            // moves into slot i is skipped.
                            this.chatTree.removeAt(i);
                            handled = false;
                        }

                    }
                    else if (this.chatTree.nameAt(i) != null
                            && this.chatTree.nameAt(i).equals(GraphicsHelper.getStoredString(201))) {
                        this.chatTree.setValue(i, statusText);
                        this.chatTree.setSubText(i,
                                new StringBuffer().append("+").append(statusText).toString());

                        if (handled) {
                            // skip ahead to the next row of type 5 and drop it
                            for (; this.chatTree.typeAt(i) != 5; i++) {
                            }

                            this.chatTree.removeAt(i);
                        }

                        // The status row is the last one handled, so the scan ends here.
                        break;
                    }

                }

            }

            // Integer.MAX_VALUE forces a full repaint so the rebuilt list is drawn whole.
            this.requestRepaint(Integer.MAX_VALUE);
            return;
        }

        this.needsRefresh = true;
        this.addMessage(GraphicsHelper.getStoredString(7), 23, GraphicsHelper.getStoredString(152), screenId, 3, -1);
        this.requestRepaint(Integer.MAX_VALUE);
    }

    /**
     * Draws the screen.
     */
    public final void paint(Graphics graphics) {
        paintedRequests = repaintRequests;
        ChatItem currentItem = null;
        int contentHeight = 0;
        boolean updateKeys = true;

        if (this.tabs != null) {
            // Fetched before the early return because the case 7 item branch and the screen 48 soft keys
            // read currentItem.browser. currentItem stays null when tabs is null.
            currentItem = this.tabs.chatAt(this.tabs.current);
        }

        // No pending request means nothing is drawn and soft keys stay as they are.
        if (repaintFlags == 0) {
            return;
        }

        // Buddy updates are flushed on a full repaint or any repaint without bit 0x40, except on
        // screen 10.
        if ((repaintFlags == Integer.MAX_VALUE || (repaintFlags & 0x40) <= 0)
                && screenId != 10 && this.buddyList != null && this.buddyList.pendingCount() > 0) {
            this.buddyList.clearPending();
            this.buddyList.refresh();
        }

        // Queued confirmations and pending items only become a message on the list screens 10, 6 and
        // 50, and only when no dialog, loading notice, alert, menu or text box is showing. Only the
        // first queued entry is turned into a message per paint.
        if ((!this.confirmQueue.isEmpty() || !this.sessionStack.isEmpty())
                && this.activeDialog == null && this.loadingNotice == null
                && this.alerts.isEmpty() && this.menuItems.isEmpty()
                && this.display.getCurrent() != this.composeBox
                && this.display.getCurrent() != this.inputBox
                && (screenId == 10 || screenId == 6 || screenId == 50)) {

            if (!this.confirmQueue.isEmpty()) {
                // The entry is only read here, not removed. Removing it is left to whatever handles the
                // message.
                ChatItem queued = (ChatItem) this.confirmQueue.firstElement();

                if (queued.kind == 2) {
                    if (queued.ready == 1) {
                        if (queued.variant == 0) {
                            // Variant 0 falls back to string 152 and variant 1 to string 337. Other variants add
                            // nothing.
                            this.addMessage(queued.caption,
                                    43,
                                    queued.prompt == null ? GraphicsHelper.getStoredString(152) : queued.prompt,
                                    screenId,
                                    7,
                                    -1);
                        }
                        else if (queued.variant == 1) {
                            this.addMessage(queued.caption,
                                    43,
                                    queued.prompt == null ? GraphicsHelper.getStoredString(337) : queued.prompt,
                                    screenId,
                                    7,
                                    -1);
                        }

                    }

                }
                else if (queued.kind == 1) {
                    if (queued.subKind == 1) {
                        this.addMessage(queued.headingItemTitle,
                                51,
                                queued.note == null ? GraphicsHelper.getStoredString(241) : queued.note,
                                screenId,
                                9,
                                -1);
                    }
                    else if (queued.subKind == 2) {
                        this.addMessage(queued.headingItemTitle,
                                51,
                                queued.note == null ? GraphicsHelper.getStoredString(241) : queued.note,
                                screenId,
                                8,
                                -1);
                    }
                }

                // The new message needs a full repaint of its own on the next pass.
                this.requestRepaint(Integer.MAX_VALUE);
            }
            else if (!this.sessionStack.isEmpty()) {
                // Locked because sessionStack can be changed from another thread while the message is
                // built.
                synchronized (this.sessionStack) {
                    this.addMessage(this.peekState().getString((short) 4),
                            dialogType,
                            GraphicsHelper.getStoredString(124),
                            screenId,
                            5,
                            -1);
                }

                this.requestRepaint(Integer.MAX_VALUE);
            }

        }

        // The main content is drawn on a full repaint, on flag 2 exactly, when none of the overlay
        // bits 4, 8 or 0x10 are set, or whenever a loading notice is shown.
        if (repaintFlags == Integer.MAX_VALUE || repaintFlags == 2
                || (repaintFlags & 4) <= 0 && (repaintFlags & 0x10) <= 0 && (repaintFlags & 8) <= 0
                || this.loadingNotice != null) {

            // A partial repaint under an open alert, menu or dialog skips the content. It only flushes
            // buddy updates and returns without clearing repaintFlags.
            if (repaintFlags != Integer.MAX_VALUE
                    && (!this.alerts.isEmpty() || !this.menuItems.isEmpty() || this.activeDialog != null)
                    && (repaintFlags & 4) == 0 && (repaintFlags & 0x10) == 0 && (repaintFlags & 8) == 0) {
                if (this.buddyList != null && this.buddyList.pendingCount() > 0) {
                    this.buddyList.clearPending();
                    this.buddyList.refresh();
                }

                return;
            }

            // Screens 10, 6, 50, 55 and 48 use the tabbed list in the else branch. All other screens
            // draw a single full-height view.
            if (screenId != 10 && screenId != 6 && screenId != 50 && screenId != 55 && screenId != 48) {
                if (screenId == 45) {
                    if (this.cameraView.state >= 1) {
                        this.cameraView.draw(graphics);
                        contentHeight = canvasHeight;
                    }
                }
                else if (screenId == 47) {
                    this.fileTransfer.draw(graphics);
                    contentHeight = canvasHeight;
                }
                else if (screenId == 7 || screenId == 59) {
                    if (screenId == 7) {
                        String selection = this.emoticonPicker.render(graphics);
                        // Each new selection is acted on once per change compared with lastSelection.
                        if (selection != null && (lastSelection == null || !lastSelection.equals(selection))) {
                            lastSelection = selection;
                            if (this.findCachedItem(selection) != null) {
                                // An existing chat wakes the thread waiting on this object to reinitialise it. Any
                                // other selection is handled directly.
                                this.reinitRequested = true;
                                synchronized (this) {
                                    try {
                                        this.notify();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            else {
                                this.handleSelection(selection, 0);
                            }
                        }
                    }
                    else if (screenId == 59) {
                        this.colorPicker.render(graphics);
                    }

                    contentHeight = canvasHeight;
                    if (repaintFlags != Integer.MAX_VALUE) {
                        updateKeys = false;
                    }
                }
                else {
                    // The tree is rebuilt only when it belongs to another screen, so its selection survives
                    // repaints on the same screen.
                    if (this.chatTree == null || this.chatTree.screenType != screenId) {
                        switch (screenId) {
                            case 1:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(372),
                                        screenId,
                                        null,
                                        this.buddyList.groups());
                                break;

                            case 9:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(87), screenId, null, null);
                                break;

                            case 13:
                            case 54:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(86), screenId, null, null);
                                break;

                            case 14:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(126), screenId, null, null);
                                break;

                            case 15:
                                // Screen 15 builds its tree through showSavedCredentials rather than the
                                // constructor.
                                this.showSavedCredentials();
                                break;

                            case 17:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(186), screenId, null, null);
                                break;

                            case 23:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(158), screenId, null, null);
                                break;

                            case 30:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(248), screenId, null, null);
                                break;

                            case 40:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(262), screenId, null, null);
                                break;

                            case 41:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(8), screenId, null, null);
                                break;

                            case 43:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(340), screenId, null, null);
                                break;

                            case 52:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(15),
                                        screenId,
                                        null,
                                        this.buddyList.groups());
                                break;

                            case 57:
                                this.chatTree = new ChatTree(GraphicsHelper.getStoredString(11),
                                        screenId,
                                        null,
                                        this.buddyList.groups());
                                break;

                            default:
                                break;
                        }
                    }

                    // Screens 18 and 36 reuse the existing errorNotice, so it must already be set for them.
                    // Only 49 creates one.
                    if ((this.errorNotice == null || this.errorNotice.screenType != screenId) && screenId == 49) {
                        this.errorNotice = new ChatTree(GraphicsHelper.getStoredString(193), screenId, null, null);
                    }

                    switch (screenId) {
                        case 18:
                        case 36:
                        case 49:
                            this.errorNotice.draw(graphics);
                            break;
                        default:
                            this.chatTree.draw(graphics);
                            break;
                    }

                    contentHeight = canvasHeight;
                }
            }
            else {
                if ((repaintFlags & 1) > 0) {
                    this.tabs.draw(graphics);
                    // A header-only request ends here and clears the flags itself, skipping overlays and
                    // soft keys.
                    if (repaintFlags == 1) {
                        finishPaint();
                        return;
                    }

                    // A list with more items never shows the footer panel.
                    if (this.tabs.overviewOverflows && this.tabs.overviewShown) {
                        this.tabs.overviewShown = false;
                    }

                    if (this.tabs.overviewShown) {
                        GraphicsHelper.drawButtonBackground(graphics, 0, listTop, 2, canvasWidth, canvasHeight - listTop, false, false);
                        GraphicsHelper.drawTiledBackground(graphics, 0, listTop, canvasWidth, canvasHeight - listTop);
                        this.tabs.drawOverview(graphics);
                        // The footer view returns early, so overlays and soft keys are not updated on this
                        // path.
                        this.finishPaint();
                        return;
                    }
                }

                if ((repaintFlags & 2) > 0 || (repaintFlags & 0x40) > 0 || (repaintFlags & 0x80) > 0) {
                    int itemType = this.tabs.typeOf(this.tabs.current);

                    if (itemType == 1) {
                        if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 0x40) > 0) {
                            // A partial repaint with bit 0x40 passes true to drawList, while a full repaint
                            // always passes false.
                            contentHeight = this.buddyList.drawList(graphics, true);
                        }
                        else {
                            contentHeight = this.buddyList.drawList(graphics, false);
                        }

                        if (repaintFlags != Integer.MAX_VALUE) {
                            updateKeys = false;
                        }
                    }
                    else if (itemType == 2) {
                        this.accountSettings.draw(graphics);
                        contentHeight = canvasHeight;
                        if (repaintFlags != Integer.MAX_VALUE) {
                            updateKeys = false;
                        }
                    }
                    else if (itemType == 8) {
                        // Item type 8 starts the dispatcher only while the menu status is 0 and flag 713 is
                        // not set.
                        if (this.activeMenu.getStatus() == 0 && !this.dispatcher.isRequestPending((short) 713)) {
                            this.dispatcher.start();
                        }

                        this.activeMenu.drawPanel(graphics);
                        contentHeight = canvasHeight;
                    }
                    else if (itemType == 7) {
                        // currentItem must be non-null here. It is null only when tabs is, and that
                        // would already fail above.
                        currentItem.browser.draw(graphics);
                        // The clip is reset because the list view may have narrowed it before the header draws
                        // over it.
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        this.tabs.draw(graphics);
                        if (repaintFlags == 128) {
                            updateKeys = false;
                        }

                        contentHeight = canvasHeight;
                    }
                    else {
                        this.tabs.chatAt(this.tabs.current).drawDetail(graphics);
                        contentHeight = canvasHeight;
                        if (repaintFlags != Integer.MAX_VALUE) {
                            updateKeys = false;
                        }
                    }
                }
            }
        }

        int menuLeft = 3;
        int menuTop;
        // Read once: the network thread may dismiss the notice (set the field to null) meanwhile.
        ChatTree notice = this.loadingNotice;
        if (notice != null) {
            // Menus start below the loading notice plus a 2 pixel gap when one is shown.
            menuTop = notice.height + 2;
        }
        else {
            menuTop = 2;
        }

        // The labelled block lets the dialog and alert cases jump to the loading notice and soft keys
        // after a full draw, instead of returning.
        overlays: {
            ChatTree dialog = this.activeDialog;
            if (dialog != null) {
                synchronized (dialog) {
                    // Partial repaints for the dialog (bit 0x10) and alert (bit 8) redraw only that overlay,
                    // clear the flags and return.
                    if (repaintFlags == Integer.MAX_VALUE || (repaintFlags & 0x10) <= 0) {
                        dialog.drawOverlay(graphics, true);
                        break overlays;
                    }

                    dialog.drawOverlay(graphics, false);
                    finishPaint();
                }

                return;
            }

            if (!this.alerts.isEmpty()) {
                synchronized (this.alerts) {
                    if (repaintFlags == Integer.MAX_VALUE) {
                        graphics.setClip(0, 0, canvasWidth, canvasHeight);
                        GraphicsHelper.drawTiledBackground(graphics, 0, 0, canvasWidth, canvasHeight);
                    }

                    ((ChatItem) this.alerts.lastElement()).drawAlert(graphics, 0);
                    if (repaintFlags == Integer.MAX_VALUE || (repaintFlags & 8) <= 0) {
                        break overlays;
                    }

                    finishPaint();
                }

                return;
            }

            if (!this.menuItems.isEmpty()) {
                synchronized (this.menuItems) {
                    // menus are stacked, each one shifted 10 pixels to the right
                    int index = 0;
                    // On partial repaints only the top menu is drawn, since the ones beneath are unchanged.
                    // With three menus they sit at x = 3, 13 and 23.
                    while (index < this.menuItems.size()) {
                        if (index == this.menuItems.size() - 1) {
                            if (repaintFlags == Integer.MAX_VALUE) {
                                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                GraphicsHelper.drawTiledBackground(graphics, 0, 0, canvasWidth, canvasHeight);
                            }

                            ((ChatItem) this.menuItems.elementAt(index)).drawMenu(graphics, menuLeft, menuTop);
                        }
                        else if (repaintFlags == Integer.MAX_VALUE) {
                            ((ChatItem) this.menuItems.elementAt(index)).drawMenu(graphics, menuLeft, menuTop);
                        }

                        index++;
                        menuLeft += 10;
                    }

                    if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 4) > 0) {
                        updateKeys = false;
                    }
                }
            }
        }

        if (notice != null) {
            synchronized (notice) {
                notice.drawOverlay(graphics,
                        notice.height < canvasHeight - listTop - 2 - contentHeight);
                if (repaintFlags == 16) {
                    updateKeys = false;
                }
            }
        }

        // Soft keys follow precedence: dialog, then alert, then menu, then the per-screen rules.
        if (updateKeys) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            if (repaintFlags != 32) {
                ChatItem menu = this.peekMenu();
                ChatItem alert = this.peekAlert();

                if (this.activeDialog == null) {
                    if (alert == null) {
                        if (menu == null) {
                            switch (screenId) {
                                case 1:
                                case 9:
                                case 13:
                                case 14:
                                case 15:
                                case 17:
                                case 23:
                                case 30:
                                case 40:
                                case 41:
                                case 43:
                                case 52:
                                case 53:
                                case 54:
                                case 57:
                                    // Row types 5 and 10 get Back. Type 12 on screens 57, 52, 30 and 1 gets Delete.
                                    // Other rows get Refresh.
                                    if (this.chatTree.typeAt(this.chatTree.focus()) != 5
                                            && this.chatTree.typeAt(this.chatTree.focus()) != 10) {
                                        // nameAt is called without a null check here. A null row name on screen 9
                                        // would throw.
                                        if (screenId == 9 && this.chatTree.nameAt(this.chatTree.focus()).compareTo(GraphicsHelper.getStoredString(197)) == 0) {
                                            this.setSoftKeys(this.nextCommand, null);
                                            break;
                                        }

                                        if ((screenId != 57 && screenId != 52 && screenId != 30 && screenId != 1)
                                                || this.chatTree.typeAt(this.chatTree.focus()) != 12) {
                                            if (screenId != 15) {
                                                if (screenId != 41) {
                                                    this.setSoftKeys(this.editCommand, this.nextCommand);
                                                }
                                                else {
                                                    this.setSoftKeys(this.editCommand, null);
                                                }

                                            }
                                            else {
                                                this.setSoftKeys(this.editCommand, this.exitCommand);
                                            }

                                            this.fireCommand = this.editCommand;
                                            break;
                                        }

                                        this.setSoftKeys(this.chooseCommand, this.nextCommand);
                                        this.fireCommand = this.chooseCommand;
                                        break;
                                    }

                                    if (screenId != 15) {
                                        if (screenId == 41) {
                                            this.setSoftKeys(this.backCommand, null);
                                        }
                                        else {
                                            this.setSoftKeys(this.backCommand, this.nextCommand);
                                        }

                                    }
                                    else {
                                        this.setSoftKeys(this.backCommand, this.exitCommand);
                                    }

                                    this.fireCommand = this.backCommand;
                                    break;

                                case 6:
                                    switch (this.tabs.typeOf(this.tabs.current)) {
                                        case 4:
                                        case 5:
                                            // When options are disabled, every item on screen 6 shows only OK.
                                            if (ServerLink.loggedIn) {
                                                if (!this.tabs.chatAt(this.tabs.current).active) {
                                                    if (this.tabs.typeOf(this.tabs.current) != 4) {
                                                        this.setSoftKeys(this.composeCommand, this.cancelCommand);
                                                        this.fireCommand = this.composeCommand;
                                                        break;
                                                    }

                                                    this.setSoftKeys(null, this.cancelCommand);
                                                    this.fireCommand = this.cancelCommand;
                                                    break;
                                                }

                                                this.setSoftKeys(this.optionsCommand, this.composeCommand);
                                                this.fireCommand = this.composeCommand;
                                                break;
                                            }

                                            this.setSoftKeys(this.optionsCommand, null);
                                            this.fireCommand = this.optionsCommand;
                                            break;

                                        default:
                                            if (ServerLink.loggedIn) {
                                                this.setSoftKeys(this.optionsCommand, this.composeCommand);
                                                this.fireCommand = this.composeCommand;
                                                break;
                                            }

                                            this.setSoftKeys(this.optionsCommand, null);
                                            this.fireCommand = this.optionsCommand;
                                            break;
                                    }

                                    break;

                                case 7:
                                    this.setSoftKeys(this.insertEmoticonCommand, this.cancelCommand);
                                    this.fireCommand = this.insertEmoticonCommand;
                                    break;

                                case 10:
                                    this.setSoftKeys(this.optionsCommand, null);
                                    this.fireCommand = this.optionsCommand;
                                    break;

                                case 18:
                                case 36:
                                    this.setSoftKeys(this.cancelCommand, null);
                                    break;

                                case 45:
                                    if (this.cameraView.state == 2) {
                                        this.setSoftKeys(this.backCommand, this.cancelCommand);
                                        this.fireCommand = this.backCommand;
                                        break;
                                    }

                                    this.setSoftKeys(this.cancelCommand, null);
                                    break;

                                case 47:
                                    if (this.fileTransfer.state != 0) {
                                        if (this.fileTransfer.fileName != null) {
                                            this.setSoftKeys(this.backCommand, this.nextCommand);
                                            this.fireCommand = this.backCommand;
                                            break;
                                        }

                                        this.setSoftKeys(this.nextCommand, null);
                                        this.fireCommand = this.nextCommand;
                                        break;
                                    }

                                    this.setSoftKeys(this.backCommand, this.cancelCommand);
                                    this.fireCommand = this.backCommand;
                                    break;

                                case 48:
                                    // Screen 48 shows the second key only when the unlocked list has more than one
                                    // entry.
                                    if (!currentItem.browser.expanded) {
                                        if (currentItem.browser.history.size() > 1) {
                                            this.setSoftKeys(this.optionsCommand, this.homeCommand);
                                        }
                                        else {
                                            this.setSoftKeys(this.optionsCommand, null);
                                        }

                                        this.fireCommand = this.optionsCommand;
                                        break;
                                    }

                                    this.setSoftKeys(this.chooseCommand, this.nextCommand);
                                    this.fireCommand = this.chooseCommand;
                                    break;

                                case 49:
                                    this.setSoftKeys(this.backCommand, this.exitCommand);
                                    this.fireCommand = this.backCommand;
                                    break;

                                case 50:
                                    this.setSoftKeys(this.optionsCommand, null);
                                    this.fireCommand = this.optionsCommand;
                                    break;

                                case 55:
                                    if (ServerLink.loggedIn) {
                                        this.setSoftKeys(this.optionsCommand, this.dismissCommand);
                                    }
                                    else {
                                        this.setSoftKeys(this.optionsCommand, null);
                                    }

                                    this.fireCommand = this.optionsCommand;
                                    break;

                                case 59:
                                    this.setSoftKeys(this.chooseCommand, this.cancelCommand);
                                    this.fireCommand = this.chooseCommand;
                                    break;

                                default:
                                    break;
                            }
                        }
                        else {
                            this.setSoftKeys(this.chooseCommand, this.nextCommand);
                            this.fireCommand = this.chooseCommand;
                        }

                    }
                    else {
                        switch (alert.actionType) {
                            case 1:
                                this.setSoftKeys(this.backCommand, null);
                                this.fireCommand = this.backCommand;
                                break;
                            case 2:
                                this.setSoftKeys(this.nextCommand, null);
                                this.fireCommand = this.nextCommand;
                                break;
                            case 3:
                                this.setSoftKeys(this.backCommand, this.nextCommand);
                                this.fireCommand = this.backCommand;
                                break;
                            case 5:
                                this.setSoftKeys(this.openCommand, this.browseCommand);
                                this.fireCommand = this.openCommand;
                                break;
                            case 6:
                                this.setSoftKeys(this.backCommand, this.declineCommand);
                                this.fireCommand = this.backCommand;
                                break;
                            case 7:
                                this.setSoftKeys(this.closeCommand, null);
                                this.fireCommand = this.closeCommand;
                                break;
                            case 8:
                                this.setSoftKeys(this.acceptCommand, this.declineCommand);
                                this.fireCommand = this.acceptCommand;
                                break;
                            case 9:
                                this.setSoftKeys(this.openCommand, this.browseCommand);
                                this.fireCommand = this.openCommand;
                                break;
                            default:
                                this.setSoftKeys(this.chooseCommand, this.nextCommand);
                                this.fireCommand = this.chooseCommand;
                                break;
                        }

                    }

                }
                else if (this.activeDialog.kind != 4) {
                    this.setSoftKeys(this.nextCommand, null);
                    this.fireCommand = this.nextCommand;
                }
            }
        }

        // Clearing here means every later paint draws nothing until new flags are requested.
        finishPaint();
    }

    /**
     * Runs only while ServerLink.loggedIn is set and clears it below, so a second call does nothing
     * until the session is marked online again.
     */
    public final synchronized void resetSession(boolean restart) {
        if (!ServerLink.loggedIn) {
            return;
        }

        // notifyDestroyed does not stop this method, so the rest of the reset still runs when
        // exitOnLogout is set.
        if (dispatcher.exitOnLogout) {
            midlet.notifyDestroyed();
        }

        dismissActiveDialog();
        clearMenus();
        tabs.show(tabs.current);

        dirty2 = true;
        ServerLink.loggedIn = false;
        service2SignedIn = false;
        service4SignedIn = false;
        service6SignedIn = false;
        service3SignedIn = false;
        service7SignedIn = false;
        // Order matters: the old filterType is kept in counter before it is overwritten with 99.
        counter = filterType;
        filterType = 99;

        // Both queues are emptied before clearSession and before session is nulled, so nothing
        // queued for the old session is left behind.
        dispatcher.messageQueue.removeAllElements();
        dispatcher.requestQueue.removeAllElements();
        dispatcher.clearSession();
        dispatcher.state = 1;
        dispatcher.session = null;
        buddyList.clear();

        // One marker string is fetched once and appended to every open conversation; 16711680 is
        // 0xFF0000.
        String resetMarker = GraphicsHelper.getStoredString(102);
        // The lock on tabs.items keeps the list from changing while it is indexed by
        // position.
        synchronized (tabs.items) {
            for (int idx = 0; idx < tabs.items.size(); ++idx) {
                switch (((ChatItem) tabs.items.elementAt(idx)).type) {
                    case 3:
                    case 6:
                        ((ChatItem) tabs.items.elementAt(idx)).messageView.addLine(2, null, resetMarker, null, (short) 6, -1, 16711680, null);
                        break;
                    // Types 4 and 5 also get active cleared, so they are treated as not joined
                    // after the reset; types 3 and 6 only get the marker.
                    case 4:
                    case 5:
                        ((ChatItem) tabs.items.elementAt(idx)).messageView.addLine(2, null, resetMarker, null, (short) 6, -1, 16711680, null);
                        ((ChatItem) tabs.items.elementAt(idx)).active = false;
                        break;
                }
            }
        }

        activeMenu.needsRefresh = true;
        // Only type 7 items have their subView emptied; other types keep their content.
        synchronized (tabs.items) {
            for (int idx = 0; idx < tabs.items.size(); ++idx) {
                if (((ChatItem) tabs.items.elementAt(idx)).type == 7) {
                    ((ChatItem) tabs.items.elementAt(idx)).subView.clear();
                }
            }
        }

        // With restart, a loading notice is shown and a ReconnectTask is scheduled after
        // retryDelay; without it the screen just returns to the offline state.
        if (restart) {
            loadingNotice = new ChatTree(this, 5, GraphicsHelper.getStoredString(265));
            loadingNotice.start();
            dispatcher.reconnecting = true;
            dispatcher.timer = new Timer();
            dispatcher.timer.schedule(new ReconnectTask(dispatcher), dispatcher.retryDelay);
        }

        dispatcher.refresh();
        display.setCurrent(this);
        // The whole screen is redrawn; the smaller values 2, 4 and 8 are used for narrower repaints.
        requestRepaint(Integer.MAX_VALUE);
    }

    public final void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        ChatItem openMenu = peekMenu();
        ChatItem openAlert = peekAlert();

        // Left and right pass through only on screens 7 and 59, and only when no dialog,
        // alert or menu is open; every other non-vertical action is dropped.
        if (gameAction != UP && gameAction != DOWN) {
            if (gameAction != RIGHT && gameAction != LEFT || activeDialog != null || openAlert != null || openMenu != null) {
                return;
            }
            switch (screenId) {
                case 7 :
                case 59 :
                    break;
                default :
                    return;
            }
        } else {
            // An open dialog swallows up and down completely.
            if (activeDialog != null) {
                return;
            }
            if (openAlert == null) {
                if (openMenu == null) {
                    switch (screenId) {
                        case 10 :
                            if (gameAction == UP) {
                                // On screen 10, up at the first entry is swallowed; down goes to
                                // the buddy list directly instead of keyPressed.
                                if (buddyList.selectedIndex() != 0) {
                                    keyPressed(keyCode);
                                }
                            } else if (gameAction == DOWN) {
                                buddyList.scrollDown(true);
                            }
                            return;
                        case 48 :
                            keyPressed(keyCode);
                            return;
                        case 55 :
                            if (gameAction != UP) {
                                // Down on screen 55 is handled here and never reaches keyPressed;
                                // an empty menu is skipped so moveDown is not called on it.
                                if (gameAction == DOWN && activeMenu.childCount() != 0 && activeMenu.moveDown(true)) {
                                    requestRepaint(2);
                                }
                                return;
                            }
                            // On screen 55, up at index 0 is ignored, like screen 10.
                            if (activeMenu.selected != 0) {
                                keyPressed(keyCode);
                            }
                            return;
                        default :
                            keyPressed(keyCode);
                            return;
                    }
                }
                // Stop at the first and last entry of an open menu
                if (gameAction == UP && openMenu.selected == 0
                        || gameAction == DOWN && openMenu.selected == openMenu.items.size() - 1) {
                    return;
                }
                keyPressed(keyCode);
                return;
            }
        }
        keyPressed(keyCode);
    }

    public final void keyPressed(int keyCode) {
        int gameAction = getGameAction(keyCode);
        ChatItem openMenu = peekMenu();
        ChatItem openAlert = peekAlert();
        ContactItem contact = tabs.contactAt(tabs.current);

        switch (gameAction) {
            case UP :
                if (activeDialog != null) {
                    return;
                }
                // An open alert takes priority over the open menu and the screen; when it
                // cannot move, the break skips the repaint.
                if (openAlert != null) {
                    if (openAlert.scrollTextUp() == false) {
                        break;
                    }
                    requestRepaint(8);
                } else if (openMenu != null) {
                    openMenu.selectPrevious();
                    requestRepaint(4);
                } else {
                    switch (screenId) {
                        case 6 :
                            if (tabs.chatAt(tabs.current).lineUp()) {
                                requestRepaint(2);
                            }
                            break;
                        case 7 :
                            if (emoticonPicker.scrollUp()) {
                                requestRepaint(2);
                            }
                            break;
                        case 10 :
                            buddyList.scrollUp();
                            requestRepaint(2);
                            break;
                        case 18 :
                        case 36 :
                        case 49 :
                            errorNotice.scrollUp();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        case 47 :
                            fileTransfer.moveUp();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        case 48 :
                            contact.moveUp();
                            requestRepaint(2);
                            break;
                        case 50 :
                            if (accountSettings.moveUp()) {
                                requestRepaint(2);
                            }
                            break;
                        case 55 :
                            if (activeMenu.moveUp()) {
                                requestRepaint(2);
                            }
                            break;
                        case 59 :
                            if (colorPicker.scrollUp()) {
                                requestRepaint(2);
                            }
                            break;
                        default :
                            chatTree.previous();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                    }
                }
                break;

            case DOWN :
                if (activeDialog != null) {
                    return;
                }
                if (openAlert != null) {
                    if (openAlert.scrollTextDown() == false) {
                        break;
                    }
                    requestRepaint(8);
                } else if (openMenu != null) {
                    openMenu.selectNext();
                    requestRepaint(4);
                } else {
                    switch (screenId) {
                        case 6 :
                            if (tabs.chatAt(tabs.current).lineDown()) {
                                requestRepaint(2);
                            }
                            break;
                        case 7 :
                            if (emoticonPicker.scrollDown()) {
                                requestRepaint(2);
                            }
                            break;
                        case 10 :
                            // Unlike up on this screen, scrolling down requests no repaint here.
                            buddyList.scrollDown(false);
                            break;
                        case 18 :
                        case 36 :
                        case 49 :
                            errorNotice.scrollDown();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        case 47 :
                            fileTransfer.moveDown();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        case 48 :
                            contact.moveDown();
                            requestRepaint(2);
                            break;
                        case 50 :
                            if (accountSettings.moveDown()) {
                                requestRepaint(2);
                            }
                            break;
                        case 55 :
                            if (activeMenu.moveDown(false)) {
                                requestRepaint(2);
                            }
                            break;
                        case 59 :
                            if (colorPicker.scrollDown()) {
                                requestRepaint(2);
                            }
                            break;
                        default :
                            chatTree.next();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                    }
                }
                break;

            case RIGHT :
                // Right and left do nothing while a dialog or any alert is open.
                if ((activeDialog != null) || (alerts.isEmpty() == false)) {
                    return;
                }
                if (menuItems.isEmpty() == false) {
                    // With a menu open, right only acts when the top menu has a submenu, which it
                    // opens via chooseCommand.
                    if ((openMenu != null) && openMenu.hasSubmenu()) {
                        commandAction(chooseCommand, this);
                    }
                } else if (tabs.items.size() != 1) {
                    switch (screenId) {
                        case 6 :
                        case 10 :
                        case 48 :
                        case 50 :
                        case 55 :
                            tabs.switchTab(2);
                            break;
                        case 7 :
                            if (emoticonPicker.scrollRight()) {
                                requestRepaint(2);
                            }
                            break;
                        case 17 :
                            // Only a type 3 entry opens the status menu.
                            if (chatTree.typeAt(chatTree.focus()) != 3) {
                                break;
                            }
                            menuItems.addElement(buildStatusMenu());
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        case 47 :
                            if (!fileTransfer.next()) {
                                break;
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        case 59 :
                            if (colorPicker.scrollRight()) {
                                requestRepaint(2);
                            }
                            break;
                    }
                }
                break;

            case LEFT :
                if ((activeDialog != null) || (alerts.isEmpty() == false)) {
                    return;
                }
                if (menuItems.isEmpty() == false) {
                    // Left never pops the last menu level, so at least one stays open.
                    if (menuItems.size() > 1) {
                        popMenu();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                } else if (tabs.items.size() != 1) {
                    switch (screenId) {
                        case 6 :
                        case 10 :
                        case 48 :
                        case 50 :
                        case 55 :
                            tabs.switchTab(1);
                            break;
                        case 7 :
                            if (emoticonPicker.scrollLeft()) {
                                requestRepaint(2);
                            }
                            break;
                        case 47 :
                            if (!fileTransfer.previous()) {
                                break;
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        case 59 :
                            if (colorPicker.scrollLeft()) {
                                requestRepaint(2);
                            }
                            break;
                    }
                }
                break;

            case FIRE :
                if (activeDialog != null) {
                    return;
                }
                // When alerts are showing, fire goes to fireCommand. When menus are open, it
                // falls past the screen switch to the fireCommand call after it.
                if (alerts.isEmpty() != false) {
                    if (menuItems.isEmpty() != false) {
                        switch (screenId) {
                            case 6 :
                                switch (tabs.typeOf(tabs.current)) {
                                    case 4 :
                                    case 5 :
                                        // Offline, fire issues optionsCommand and then chooseCommand in
                                        // that order. Online, a type 4 or 5 item that needs no
                                        // refresh gets its own command, and everything else gets
                                        // composeCommand.
                                        if (ServerLink.loggedIn) {
                                            if (tabs.chatAt(tabs.current).active == false) {
                                                if (tabs.typeOf(tabs.current) == 4) {
                                                    commandAction(cancelCommand, this);
                                                } else {
                                                    commandAction(joinRoomCommand, this);
                                                }
                                            } else {
                                                commandAction(composeCommand, this);
                                            }
                                        } else {
                                            commandAction(optionsCommand, this);
                                            commandAction(chooseCommand, this);
                                        }
                                        return;
                                    default :
                                        if (ServerLink.loggedIn == false) {
                                            commandAction(optionsCommand, this);
                                            commandAction(chooseCommand, this);
                                        } else {
                                            commandAction(composeCommand, this);
                                        }
                                        return;
                                }
                            case 10 :
                                BuddyInfo buddyInfo = buddyList.get(buddyList.selectedIndex());
                                // Type 0 toggles expansion, type 1 opens member details, and types
                                // 6, 7 and 8 need a connection. Other types are ignored.
                                if (buddyInfo.type == 6) {
                                    if (ServerLink.loggedIn) {
                                        fetchUrl(portalUrl, null, true, true, null);
                                    }
                                } else if (buddyInfo.type == 1) {
                                    menuItems.addElement(buildMemberDetailMenu(buddyInfo, true, false));
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (buddyInfo.type != 0) {
                                    if (buddyInfo.type == 8) {
                                        if (ServerLink.loggedIn) {
                                            editStatusMessage();
                                        }
                                    } else if (buddyInfo.type == 7) {
                                        if (ServerLink.loggedIn) {
                                            fetchUrl(buddyList.get(buddyList.selectedIndex()).url, null, true, true, null);
                                        }
                                    }
                                } else {
                                    buddyList.setExpanded((buddyInfo.expanded == false) ? true : false, buddyList.selectedIndex());
                                    requestRepaint(Integer.MAX_VALUE);
                                }
                                return;
                            case 48 :
                                // optionsCommand is sent only for an unconfirmed contact, but
                                // chooseCommand always follows.
                                if (contact.expanded == false) {
                                    commandAction(optionsCommand, this);
                                }
                                commandAction(chooseCommand, this);
                                return;
                            case 50 :
                                // A negative selectedIndex means nothing is selected, so no
                                // command is sent.
                                if (accountSettings.selectedIndex >= 0) {
                                    commandAction(fireCommand, this);
                                    commandAction(chooseCommand, this);
                                }
                                return;
                            case 55 :
                                if (ServerLink.loggedIn) {
                                    handleSelectedItem();
                                }
                                return;
                            default :
                                // When the input box is current, fire only acts for dialogType 7.
                                if (display.getCurrent() != composeBox) {
                                    if (fireCommand != null) {
                                        commandAction(fireCommand, this);
                                    }
                                } else {
                                    if (dialogType == 7) {
                                        commandAction(sendCommand, this);
                                    }
                                }
                                return;
                        }
                    }
                } else {
                    if (fireCommand != null) {
                        commandAction(fireCommand, this);
                    }
                    return;
                }
                if (fireCommand != null) {
                    commandAction(fireCommand, this);
                    return;
                }
                break;

            default :
                // While a menu or alert is open, number keys never reach the screen. Only 9 and 3
                // page the top menu, and '#' closes all menus when the top one has menuId 47.
                if ((menuItems.isEmpty() == false) || (alerts.isEmpty() == false)) {
                    // Keys for the open menu
                    if (alerts.isEmpty()) {
                        ChatItem topMenu = peekMenu();
                        if (keyCode == KEY_NUM9) {
                            topMenu.pageForward();
                            requestRepaint(Integer.MAX_VALUE);
                        } else if (keyCode == KEY_NUM3) {
                            topMenu.pageBack();
                            requestRepaint(Integer.MAX_VALUE);
                        } else if ((keyCode == KEY_POUND) && (topMenu.menuId == 47)) {
                            clearMenus();
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    }
                    return;
                }
                // '#' opens the current item's options as a menu. It is refused on screens 7 and
                // 59, when anything is already open, or when the item has no options.
                if ((keyCode == KEY_POUND) && (openMenu == null) && (openAlert == null) && (activeDialog == null)
                        && (screenId != 7) && (screenId != 59)) {
                    if ((peekMenu() != null) || (peekAlert() != null) || (getCurrentItem().optionCount() == 0)) {
                        return;
                    }
                    menuItems.addElement(getCurrentItem());
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                if (screenId == 10) {
                    if (keyCode == KEY_NUM3) {
                        buddyList.pageUp();
                        return;
                    }
                    if (keyCode == KEY_NUM9) {
                        buddyList.pageDown();
                        return;
                    }
                    if (keyCode == KEY_NUM1) {
                        buddyList.jumpToTop();
                        return;
                    }
                    if (keyCode == KEY_NUM7) {
                        buddyList.jumpToBottom();
                        return;
                    }
                } else if (screenId == 48) {
                    if (keyCode == KEY_NUM9) {
                        contact.pageDown();
                        return;
                    }
                    if (keyCode == KEY_NUM3) {
                        contact.pageUp();
                        return;
                    }
                } else if ((screenId == 7) || (screenId == 59)) {
                    if (keyCode == KEY_NUM9) {
                        if ((screenId == 7 ? emoticonPicker : colorPicker).skipForward()) {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    } else if (keyCode == KEY_NUM3) {
                        if ((screenId == 7 ? emoticonPicker : colorPicker).skipBack()) {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    }
                } else if (screenId == 50) {
                    if (keyCode == KEY_NUM9) {
                        accountSettings.pageDown();
                        return;
                    }
                    if (keyCode == KEY_NUM3) {
                        accountSettings.pageUp();
                        return;
                    }
                    if (keyCode == KEY_NUM1) {
                        accountSettings.jumpToStart();
                        return;
                    }
                    if (keyCode == KEY_NUM7) {
                        accountSettings.jumpToEnd();
                        return;
                    }
                } else if (screenId == 6) {
                    ChatItem chat = tabs.chatAt(tabs.current);
                    if (keyCode == KEY_NUM9) {
                        if (chat.pageDown()) {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    } else if (keyCode == KEY_NUM3) {
                        if (chat.pageUp()) {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    } else if (keyCode == KEY_NUM1) {
                        if (chat.scrollToTop()) {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    } else if (keyCode == KEY_NUM7) {
                        if (chat.scrollToBottom()) {
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    } else {
                        // '*' works only with nothing open. A category 3 contact sends request 707
                        // and a category 2 contact sends request 754. Each is skipped while the
                        // same request is still pending, so repeated presses do not send
                        // duplicates.
                        if ((keyCode == KEY_STAR) && (menuItems.size() == 0) && (alerts.size() == 0) && (activeDialog == null)) {
                            if (chat.chatType() == 3) {
                                if (dispatcher.isRequestPending((short) 707)) {
                                    return;
                                }
                                showProgress(GraphicsHelper.getStoredString(176));
                                dispatcher.sendPacket((short) 707, chat.chatId);
                            } else {
                                if (chat.chatType() == 2) {
                                    if (dispatcher.isRequestPending((short) 754)) {
                                        return;
                                    }
                                    showProgress(GraphicsHelper.getStoredString(264));
                                    dispatcher.joinGroupChat(chat.chatId, (byte) chat.serviceType());
                                }
                            }
                            return;
                        }
                    }
                } else if (screenId == 55) {
                    // On screen 55 the full repaint always follows, even when a jump did not move.
                    if (keyCode == KEY_NUM3) {
                        activeMenu.jumpUp();
                    } else if (keyCode == KEY_NUM9) {
                        activeMenu.jumpDown();
                    } else if (keyCode == KEY_NUM1) {
                        if (activeMenu.jumpToStart()) {
                            requestRepaint(2);
                        }
                    } else if (keyCode == KEY_NUM7) {
                        if (activeMenu.jumpToEnd()) {
                            requestRepaint(2);
                        }
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
        }
    }

    /**
     * Single entry point for every soft-key command on this canvas and on the forms and text boxes
     * that use it as listener; the helper gets the first look and, when it claims the command,
     * nothing below runs.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (RecordStoreOpener.handleCommand(this, command, displayable)) {
            return;
        }
        if (command == closeCommand) {
            // The open dialog is removed before the confirm queue is trimmed, so closing drops
            // both the dialog and the request it was showing; an empty queue is tolerated here.
            popAlert();
            if (confirmQueue.size() > 0) {
                confirmQueue.removeElementAt(0);
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == acceptCommand) {
            // Dialog type 51 means the head of confirmQueue is a server request awaiting an
            // answer; every other value is a local dialog handled in the branches below.
            if (dialogType != 51) {
                if (dialogType == 67) {
                    ChatItem menu = peekMenu();
                    // Only the locale checked here is applied from local resources; any other
                    // locale is fetched from the URL of the selected row and applied once the
                    // download finishes.
                    if (menu.extraAt(menu.selected).equals("en-US")) {
                        // The locale is reloaded before the choice is saved, so the saved value
                        // and the loaded strings stay in step.
                        localeStore = loadProfile(true);
                        config.put(new ChatItem((short) 6, menu.extraAt(menu.selected)));
                        savePreferences();
                        // Commands are rebuilt because their labels come from the string table
                        // that just changed.
                        rebuildCommands();
                        clearMenus();
                        popAlert();
                        // Both trees are dropped so that no form keeps labels from the old
                        // language; they are rebuilt on next use.
                        this.chatTree = null;
                        errorNotice = null;
                        dispatcher.setLanguage("en-US");
                        requestRepaint(Integer.MAX_VALUE);
                    } else {
                        String url = menu.urlAt(menu.selected);
                        showProgress(GraphicsHelper.getStoredString(264));
                        dispatcher.downloadLanguage(url);
                    }
                } else if (dialogType == 108) {
                    openUrl("http://www.chatportal.example/sites/index.php?c=help&v=wap&a=apn");
                    popAlert();
                    clearMenus();
                }
            } else {
                // Requires a non-empty confirmQueue; an empty queue here throws
                // ArrayIndexOutOfBoundsException. The target URL, when present, is opened before
                // accepting.
                if (((ChatItem) confirmQueue.elementAt(0)).targetName != null) {
                    fetchUrl(((ChatItem) confirmQueue.elementAt(0)).targetName, null, true, true, null);
                }
                // Reply byte 1 accepts the queued request and byte 0 declines it; the head entry
                // is removed only after the reply is sent so the request id is still readable.
                dispatcher.replyToRequest((byte) 1, ((ChatItem) confirmQueue.elementAt(0)).requestId);
                confirmQueue.removeElementAt(0);
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == declineCommand) {
            // A decline is sent only while a dialog is actually open and it is a type 51 request;
            // otherwise dismissing just closes local state.
            if (peekAlert() != null && dialogType == 51) {
                dispatcher.replyToRequest((byte) 0, ((ChatItem) confirmQueue.elementAt(0)).requestId);
                confirmQueue.removeElementAt(0);
            }
            popAlert();
            clearMenus();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == emoticonCommand) {
            // Screen 7 is the emoticon picker, screen 59 the color picker; both draw on this
            // canvas, so it must become current again.
            screenId = 7;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == colorCommand) {
            screenId = 59;
            display.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == nicknameCommand) {
            screenId = 6;
            ChatItem chat = tabs.chatAt(tabs.current);
            // Chat types 3 and 2 need a join before messaging; for any other chat the peer name is
            // appended to the typed text and the text box reopens under dialog type 7.
            if (chat.chatType() != 3 && chat.chatType() != 2) {
                // The current text is trimmed and kept in errorText, which doubles as scratch
                // storage for text box input in several branches.
                errorText = composeBox.getString().trim();
                composeBox.setString(new StringBuffer().append(errorText).append(" ").append(chat.peerName()).toString());
                dialogType = 7;
                display.setCurrent(composeBox);
                return;
            }
            // Dialog type 44 marks a join in progress; the OK handler later resets it to -1 when
            // the matching menu is closed.
            dialogType = 44;
            showProgress(GraphicsHelper.getStoredString(176));
            // Type 3 chats join with packet 707 and type 2 chats with a group join call carrying
            // the service type.
            if (chat.chatType() != 3) {
                dispatcher.joinGroupChat(chat.chatId, (byte) chat.serviceType());
                return;
            }
            dispatcher.sendPacket((short) 707, chat.chatId);
        } else if (command == insertEmoticonCommand) {
            String text = composeBox.getString();
            String updated;
            // With existing text the emoticon is appended, and an empty or blank selection leaves
            // the text untouched; with no text the emoticon plus a space becomes the whole text.
            if (hasText(composeBox)) {
                if (emoticonPicker.selectedText() == null || emoticonPicker.selectedText().trim().length() == 0) {
                    return;
                }
                // A trailing space keeps the next typed word apart from the inserted emoticon.
                updated = text.concat(new StringBuffer().append(emoticonPicker.selectedText()).append(" ").toString());
            } else {
                updated = new StringBuffer().append(emoticonPicker.selectedText()).append(" ").toString();
                if (updated.trim().length() == 0) {
                    return;
                }
            }
            // The chat view is shown before the text box takes over, so cancelling the text box
            // returns to the chat instead of the picker.
            tabs.show(tabs.current);
            requestRepaint(Integer.MAX_VALUE);
            composeBox.setString(updated);
            display.setCurrent(composeBox);
        } else if (command == openCommand) {
            // For local dialogs this command is the positive action; for a type 51 request it
            // accepts the head of confirmQueue.
            if (dialogType != 51) {
                if (dialogType == 62) {
                    midlet.quit();
                    return;
                }
                // Screen 48 with dialog type 32 is the link prompt built from linkParts, where
                // index 1 holds the target.
                if (screenId == 48 && dialogType == 32) {
                    openUrl(linkParts[1]);
                    return;
                }
                if (dialogType != 108) {
                    // Any other local dialog opens the URL stored under key 5 of the current
                    // settings and then unwinds one dialog and one state.
                    fetchUrl(peekState().getString((short) 5), null, true, true, null);
                    popAlert();
                    popState();
                    return;
                }
                openUrl("http://www.chatportal.example/sites/index.php?c=help&v=wap&a=apn");
                popAlert();
                clearMenus();
                return;
            }
            dispatcher.replyToRequest((byte) 1, ((ChatItem) confirmQueue.elementAt(0)).requestId);
            confirmQueue.removeElementAt(0);
            popAlert();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == browseCommand) {
            // The negative counterpart of the command above; for a type 51 request it declines the
            // head of confirmQueue.
            if (dialogType != 51) {
                if (screenId == 48 && dialogType == 32) {
                    try {
                        // platformRequest may throw when the device refuses the request; the error
                        // text is shown as a message instead of being lost.
                        midlet.platformRequest(linkParts[1]);
                    } catch (Exception e) {
                        addMessage(new StringBuffer().append(GraphicsHelper.getStoredString(317)).append(e.getMessage()).toString(), dialogType, GraphicsHelper.getStoredString(120), screenId, 2, -1);
                    }
                } else if (dialogType != 108) {
                    // Dialog type 108 keeps the current state; every other local dialog also steps
                    // back one state.
                    popState();
                }
                popAlert();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            dispatcher.replyToRequest((byte) 0, ((ChatItem) confirmQueue.elementAt(0)).requestId);
            confirmQueue.removeElementAt(0);
            popAlert();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == captureCommand) {
            // Mode 1 is set before start so the camera begins in that mode; the form that owns
            // this command is replaced by this canvas first.
            cameraView.mode = 1;
            display.setCurrent(this);
            cameraView.start();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == composeCommand) {
            showTextInput();
        } else if (command == joinRoomCommand) {
            // Only entries of type 5 carry room information; for others the command just repaints.
            if (tabs.typeOf(tabs.current) == 5) {
                joinRoom(tabs.chatAt(tabs.current).chatId, true);
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == dismissCommand) {
            populateList();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == cancelCommand) {
            // Cancel steps back to the screen that led to the current one, releasing any resource
            // that screen held.
            switch (screenId) {
                case 6:
                    tabs.close(tabs.current);
                    break;
                case 7:
                    screenId = 6;
                    display.setCurrent(composeBox);
                    requestRepaint(Integer.MAX_VALUE);
                    break;
                case 18:
                    // The tree remembers which screen opened it, so cancelling returns there
                    // rather than to a fixed screen.
                    screenId = this.chatTree.returnScreen;
                    break;
                case 36:
                    screenId = 30;
                    break;
                case 45:
                case 47:
                    // Screen 45 owns the camera view, which is stopped and dropped; screen 47 owns
                    // the file transfer, which is dropped; both then return to the chat view.
                    if (screenId != 47) {
                        if (screenId == 45) {
                            display.setCurrent(this);
                            cameraView.stop();
                            cameraView = null;
                        }
                    } else {
                        fileTransfer = null;
                    }
                    screenId = 6;
                    tabs.show(tabs.current);
                    break;
                case 59:
                    screenId = 6;
                    display.setCurrent(composeBox);
                    break;
                default:
                    break;
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == optionsCommand) {
            // Before login and while connected only the help menu is offered, whatever screen is
            // showing.
            if (!ServerLink.loggedIn && dispatcher.online) {
                menuItems.addElement(createHelpMenu());
            } else if (screenId != 6) {
                if (screenId != 10) {
                    if (screenId == 48) {
                        ChatItem menu = new ChatItem(38, GraphicsHelper.getStoredString(191), false);
                        ContactItem contact = tabs.contactAt(tabs.current);
                        // The first menu entry depends on the contact kind; kinds 2 and 6, kinds
                        // 3, 4 and 8, and kind 7 each get their own label, and other kinds get
                        // none.
                        switch (contact.kind()) {
                            case 2:
                            case 6:
                                menu.addItem(-1, GraphicsHelper.getStoredString(278), (byte) 1, null, -1, false, null, true);
                                break;
                            case 3:
                            case 4:
                            case 8:
                                menu.addItem(-1, GraphicsHelper.getStoredString(106), (byte) 1, null, -1, false, null, true);
                                break;
                            case 7:
                                menu.addItem(-1, GraphicsHelper.getStoredString(73), (byte) 1, null, -1, false, null, true);
                                break;
                            default:
                                break;
                        }
                        ChatItem contactMenu = contact.menu();
                        // Choices supplied by the contact are copied in order, and its title
                        // replaces the default one.
                        if (contactMenu != null) {
                            for (int index = 0; index < contactMenu.childCount(); index++) {
                                ChatItem entry = (ChatItem) contactMenu.items.elementAt(index);
                                menu.addChoice(entry.targetName, entry.payload, entry.checked);
                            }
                            menu.setTitle(contactMenu.getTitle());
                        }
                        // Only the middle of the three fixed entries is added as a separator.
                        menu.addItem(-1, GraphicsHelper.getStoredString(244), (byte) 1, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(373), (byte) 1, null, -1, true, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(76), (byte) 1, null, -1, false, null);
                        // build is called after the last entry so the menu is laid out once with
                        // all of them.
                        menu.build();
                        menuItems.addElement(menu);
                    } else if (screenId == 50) {
                        // A balance of zero counts as non-negative and gets the same menu as a
                        // positive balance.
                        if (accountSettings.balance >= 0) {
                            menuItems.addElement(createAccountMenu(true));
                        } else {
                            menuItems.addElement(createAccountMenu(false));
                        }
                    } else if (screenId == 55) {
                        menuItems.addElement(buildContactMenu());
                    }
                } else {
                    BuddyInfo buddy = buddyList.get(buddyList.selectedIndex());
                    // Buddy list rows of kinds 0, 1, 6, 7 and 8 each open their own menu; other
                    // kinds open nothing.
                    switch (buddy.type) {
                        case 0:
                            menuItems.addElement(buildMemberMenu(buddy));
                            break;
                        case 1:
                            menuItems.addElement(buildMemberDetailMenu(buddy, false, false));
                            break;
                        case 6:
                            menuItems.addElement(createNotificationMenu());
                            break;
                        case 7:
                            menuItems.addElement(createPrivacyMenu());
                            break;
                        case 8:
                            menuItems.addElement(createSettingsMenu());
                            break;
                        default:
                            break;
                    }
                }
            } else {
                menuItems.addElement(buildChatMenu());
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == nextCommand) {
            // OK closes the innermost layer first: an active dialog, then a text box, then a
            // alert, then the open menu, and only then acts on the screen.
            ChatItem openMenu = peekMenu();
            ChatItem openAlert = peekAlert();
            if (activeDialog == null) {
                if (display.getCurrent() != inputBox && display.getCurrent() != composeBox) {
                    if (openAlert == null) {
                        if (openMenu == null) {
                            // A checked row of type 12 is an open drop-down; OK closes it instead
                            // of leaving the screen.
                            if (chatTree.typeAt(chatTree.focus()) == 12 && chatTree.isChecked(chatTree.focus())) {
                                chatTree.setChecked(chatTree.focus(), false);
                                chatTree.cancelChoice(chatTree.focus());
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (screenId != 14 && screenId != 30) {
                                switch (screenId) {
                                    case 1:
                                    case 57:
                                        tabs.show(tabs.current);
                                        break;
                                    case 13:
                                        // Screen 13 moves on to 54 when record "25" exists and to
                                        // 49 when it is absent.
                                        if (loadFirstRecord("25") == null) {
                                            screenId = 49;
                                            break;
                                        }
                                        screenId = 54;
                                        break;
                                    case 40:
                                        screenId = 41;
                                        break;
                                    case 43:
                                        screenId = 49;
                                        break;
                                    case 47:
                                        // Screen 47 is reset to the idle state with no captured
                                        // data, so the next capture starts clean.
                                        fileTransfer.state = 0;
                                        fileTransfer.data = null;
                                        fileTransfer.status = GraphicsHelper.getStoredString(238);
                                        break;
                                    case 48:
                                        tabs.contactAt(tabs.current).expanded = false;
                                        break;
                                    case 52:
                                        screenId = 10;
                                        break;
                                    case 54:
                                        screenId = 15;
                                        break;
                                    default:
                                        tabs.show(tabs.current);
                                        break;
                                }
                            } else {
                                screenId = 15;
                                popAlert();
                                requestRepaint(Integer.MAX_VALUE);
                            }
                        } else {
                            // Closing a menu may first update state tied to that menu
                            // type; the menu itself is always popped afterwards.
                            switch (openMenu.type) {
                                case 24:
                                    menuSelection = 2;
                                    break;
                                case 28:
                                    if (tabs.typeOf(tabs.current) == 7) {
                                        screenId = 48;
                                    }
                                    break;
                                case 45:
                                    // Closing the type 45 menu ends a pending join marked by
                                    // dialog type 44.
                                    if (dialogType == 44) {
                                        dialogType = -1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            popMenu();
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else {
                        // An alert with code 40 ends the progress display and sets mode 9.
                        switch (openAlert.code) {
                            case 40:
                                probeMode = 9;
                                probingCamera = false;
                                break;
                            default:
                                break;
                        }
                        if (screenId != 17) {
                            if (screenId == 47) {
                                fileTransfer = null;
                                screenId = 6;
                                tabs.show(tabs.current);
                            }
                        } else {
                            // On screen 17 two alerts are popped, the one shown and the
                            // one beneath it.
                            popAlert();
                        }
                        popAlert();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                } else {
                    // Here OK comes from one of the text boxes; dialog types 2 and 5 open the next
                    // text box in a two-step entry instead of returning to the canvas.
                    switch (dialogType) {
                        case 2:
                            // 160 and 320 are the maximum text lengths passed for these boxes.
                            showTextBox(GraphicsHelper.getStoredString(301), errorText == null ? "" : errorText, 160, TextField.ANY, 1);
                            return;
                        case 5:
                            showTextBox(GraphicsHelper.getStoredString(199), "", 320, TextField.PHONENUMBER, 4);
                            return;
                        case 6:
                            screenId = 17;
                            break;
                        case 13:
                            screenId = 41;
                            break;
                        case 15:
                            screenId = 40;
                            break;
                        default:
                            break;
                    }
                    // The pickers on screens 7 and 59 sit on top of a chat, so the chat view is
                    // restored before the canvas is shown.
                    if (screenId == 7 || screenId == 59) {
                        tabs.show(tabs.current);
                    }
                    display.setCurrent(this);
                    requestRepaint(Integer.MAX_VALUE);
                }
            } else {
                // An active dialog stands for a request in progress; OK dismisses it and aborts
                // that request.
                dismissActiveDialog();
                dispatcher.abortPending();
                requestRepaint(Integer.MAX_VALUE);
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == chooseCommand) {
            // On the editable forms 57, 30, 52 and 1 this command opens or closes the focused
            // drop-down and commits the choice when closing.
            if (screenId == 57 || screenId == 30 || screenId == 52 || screenId == 1) {
                ChatItem field = (ChatItem) this.chatTree.items.elementAt(this.chatTree.focus());
                if (this.chatTree.isChecked(this.chatTree.focus())) {
                    // The choice must be read before commit, because commit may change the field's
                    // state.
                    ChatItem option = (ChatItem) field.items.elementAt(field.choice);
                    this.chatTree.commit(this.chatTree.focus());
                    // The option with no payload and this label stands for a free-text entry, so a
                    // text box opens to collect the value.
                    if (option.payload == null && option.label.equals(GraphicsHelper.getStoredString(90))) {
                        dialogType = 0;
                        showTextBox(GraphicsHelper.getStoredString(138), "", 320, TextField.ANY, dialogType);
                    }
                }
                // The checked flag is flipped on every call, so consecutive presses alternate open
                // and closed.
                this.chatTree.setChecked(this.chatTree.focus(), !this.chatTree.isChecked(this.chatTree.focus()));
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (screenId != 59) {
                ChatItem menu = peekMenu();
                ContactItem contact = tabs.contactAt(tabs.current);
                // An expanded contact view is collapsed first; the menu is only acted on when
                // nothing is expanded.
                if (contact != null && contact.expanded) {
                    contact.collapse();
                    contact.expanded = false;
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // An empty menu stack leaves nothing to select; peekMenu would have nothing to
                // return either.
                if (menuItems.isEmpty()) {
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // Separator rows are not selectable; selecting one does nothing.
                if (!menu.isSeparator(menu.selected)) {
                    String label = menu.labelAt(menu.selected);
                    // Menu type decides what the selected row means; rows not handled by type fall
                    // through to the label checks after the switch.
                    switch (menu.type) {
                        case 8:
                            if (dialogType == 33) {
                                showProgress(GraphicsHelper.getStoredString(238));
                                // Dialog type 33 marks a pending move of currentBuddy; the
                                // selected row id is the target group.
                                dispatcher.moveContactToGroup(currentBuddy.contactId, menu.idAt(menu.selected));
                            }
                            clearMenus();
                            break;
                        case 9:
                            // The old status is sent together with the new one, so filterType
                            // must be updated only after the send.
                            dispatcher.changeStatus(menu.idAt(menu.selected), filterType);
                            filterType = menu.idAt(menu.selected);
                            clearMenus();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        case 10:
                            // The help label asks the server for list 1; other rows follow their
                            // link when they have one.
                            if (!label.equals(GraphicsHelper.getStoredString(145))) {
                                if (menu.urlAt(menu.selected) != null) {
                                    handleAppLink(menu.urlAt(menu.selected), null);
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            // The menu closes, so that the list's own key (cancel) shows.
                            clearMenus();
                            showProgress(GraphicsHelper.getStoredString(264));
                            dispatcher.requestList(1);
                            return;
                        case 25:
                            tabs.openChat(currentBuddy, menu.idAt(menu.selected), 1);
                            clearMenus();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        case 27:
                            // The row id is kept in menuState and chooses which service the
                            // following actions target; the values 85 to 89 are checked below.
                            menuState = menu.idAt(menu.selected);
                            menuSelection = 2;
                            if (!menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(294))) {
                                if (menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(295))) {
                                    // Each service is logged out only when it is configured and
                                    // currently active; packet 302 is the logout, with the service
                                    // number as argument.
                                    if (service2Configured && service2SignedIn) {
                                        dispatcher.sendImPacket((short) 302, 2, -1, false);
                                    }
                                    if (service4Configured && service4SignedIn) {
                                        dispatcher.sendImPacket((short) 302, 4, -1, false);
                                    }
                                    if (service6Configured && service6SignedIn) {
                                        dispatcher.sendImPacket((short) 302, 6, -1, false);
                                    }
                                    if (service3Configured && service3SignedIn) {
                                        dispatcher.sendImPacket((short) 302, 3, -1, false);
                                    }
                                    if (service7Configured && service7SignedIn) {
                                        dispatcher.sendImPacket((short) 302, 7, -1, false);
                                    }
                                    clearMenus();
                                } else if (!menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(14))) {
                                    // Services 85 to 89 map to setup pages 2, 4, 6, 3 and 7; a
                                    // configured service opens the search menu, an unconfigured
                                    // one opens its setup page.
                                    if (menuState == 85) {
                                        if (!service2Configured) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createServiceMenu());
                                        }
                                    } else if (menuState == 86) {
                                        if (!service4Configured) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createServiceMenu());
                                        }
                                    } else if (menuState == 87) {
                                        if (!service6Configured) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createServiceMenu());
                                        }
                                    } else if (menuState == 88) {
                                        if (!service3Configured) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createServiceMenu());
                                        }
                                    } else if (menuState == 89) {
                                        if (!service7Configured) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createServiceMenu());
                                        }
                                    }
                                } else {
                                    menuItems.addElement(buildMenu(false, GraphicsHelper.getStoredString(14)));
                                }
                            } else {
                                // Each configured service that is not yet active is logged in with
                                // packet 206; active services are skipped, so repeated presses do
                                // not send duplicates.
                                if (service2Configured && !service2SignedIn) {
                                    dispatcher.sendImPacket((short) 206, 2, 1, false);
                                }
                                if (service4Configured && !service4SignedIn) {
                                    dispatcher.sendImPacket((short) 206, 4, 1, false);
                                }
                                if (service6Configured && !service6SignedIn) {
                                    dispatcher.sendImPacket((short) 206, 6, 1, false);
                                }
                                if (service3Configured && !service3SignedIn) {
                                    dispatcher.sendImPacket((short) 206, 3, 1, false);
                                }
                                if (service7Configured && !service7SignedIn) {
                                    dispatcher.sendImPacket((short) 206, 7, 1, false);
                                }
                                clearMenus();
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        case 28:
                            if (!menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(130))) {
                                if (!menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(129))) {
                                    if (menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(131))) {
                                        if (dialogType != 55) {
                                            // The chat type and peer are stored before the photo
                                            // page opens, because the reply arrives later on
                                            // screen 48 and must find the same chat again.
                                            photoChatType = tabs.typeOf(tabs.current);
                                            // Type 4 chats are addressed by chat id; all others by
                                            // peer name.
                                            if (photoChatType != 4) {
                                                pendingNick = tabs.chatAt(tabs.current).peerName();
                                            } else {
                                                pendingNick = tabs.chatAt(tabs.current).chatId;
                                            }
                                            fetchUrl(GraphicsHelper.resolveUrl("/sendFromPhoto/?v=midlet", null), null, true, true, null);
                                            return;
                                        }
                                        // Dialog type 55 means the photo is for the own display
                                        // picture rather than for a chat.
                                        fetchUrl(GraphicsHelper.resolveUrl("/setDisplayFromPhotos/?v=midlet", null), null, true, true, null);
                                        return;
                                    }
                                    return;
                                }
                                screenId = 47;
                                clearMenus();
                                // Screen 47 is set before the transfer starts, so its callbacks
                                // find the matching screen.
                                fileTransfer = new FileTransfer(this);
                                fileTransfer.mode = 0;
                                fileTransfer.start();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // Creating the camera view may throw on devices without camera
                            // support; the catch returns to the chat and shows an error message.
                            try {
                                screenId = 45;
                                clearMenus();
                                cameraForm = new Form(GraphicsHelper.getStoredString(130));
                                cameraForm.addCommand(captureCommand);
                                cameraForm.addCommand(cancelCommand);
                                cameraForm.setCommandListener(this);
                                // The form is shown with retry and cancel commands; retry later
                                // starts the view in mode 1.
                                cameraView = new Display(this);
                                display.setCurrent(cameraForm);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            } catch (Exception e) {
                                display.setCurrent(this);
                                tabs.show(tabs.current);
                                addMessage(GraphicsHelper.getStoredString(318), dialogType, GraphicsHelper.getStoredString(120), 6, 2, -1);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                        case 29: {
                            String choice = menu.labelAt(menu.selected);
                            String url = menu.urlAt(menu.selected);
                            // Rows with a URL get the chat identity appended as a query; rows
                            // without one are matched by label.
                            if (url == null) {
                                if (choice.equals(GraphicsHelper.getStoredString(342))) {
                                    showTextInput();
                                } else if (choice.equals(GraphicsHelper.getStoredString(292))) {
                                    menuItems.addElement(createDialogMenu(-1));
                                } else if (choice.equals(GraphicsHelper.getStoredString(16))) {
                                    ChatItem list = new ChatItem(32, GraphicsHelper.getStoredString(16), false);
                                    list.imType = (byte) menu.idAt(menu.selected);
                                    Vector members = buddyList.membersOf(menu.idAt(menu.selected));
                                    // An empty member list shows a notice instead of an empty
                                    // menu.
                                    if (members.size() <= 0) {
                                        addMessage(GraphicsHelper.getStoredString(219), dialogType, GraphicsHelper.getStoredString(337), screenId, 2, -1);
                                    } else {
                                        // The loop consumes the returned vector, removing each
                                        // member after adding it, so it is empty afterwards.
                                        do {
                                            list.addItem(-1, members.firstElement().toString(), (byte) 1, null, -1, false, null);
                                            members.removeElementAt(0);
                                        } while (members.size() > 0);
                                        list.build();
                                        menuItems.addElement(list);
                                    }
                                } else if (choice.equals(GraphicsHelper.getStoredString(259))) {
                                    ChatItem chat = tabs.chatAt(tabs.current);
                                    // Report pages exist for chat types 3 and 2 only; other chats
                                    // close the menu without fetching.
                                    if (chat.chatType() != 3) {
                                        if (chat.chatType() == 2) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/report/groupchat/%s/?v=midlet", chat.chatId), null), null, true, true, null);
                                        }
                                    } else {
                                        fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/report/chatroom/%s/?v=midlet", chat.chatId), null), null, true, true, null);
                                    }
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(267))) {
                                    dispatcher.sendRoomCommand(tabs.chatAt(tabs.current).chatId);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(358))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/room/%s/settings", tabs.chatAt(tabs.current).chatId), null, true, true, null);
                                } else if (choice.equals(GraphicsHelper.getStoredString(75))) {
                                    ChatItem chat = tabs.chatAt(tabs.current);
                                    if (chat.chatType() != 3) {
                                        if (chat.chatType() == 2) {
                                            // The chat is recorded as left before the leave is
                                            // sent, so replies about it can be recognised as
                                            // stale.
                                            dispatcher.leftGroupChats.addElement(chat.chatId);
                                            dispatcher.leaveGroupChat(chat.chatId, (byte) chat.serviceType());
                                        }
                                    } else {
                                        dispatcher.leftRooms.addElement(chat.chatId);
                                        dispatcher.sendPacket((short) 704, chat.chatId);
                                    }
                                    tabs.close(tabs.current);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(9))) {
                                    menuItems.addElement(createTabMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(194))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/migStore/?v=midlet", null), null, true, true, null);
                                } else if (choice.equals(GraphicsHelper.getStoredString(270))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/search/rooms/?v=midlet", null), null, true, true, null);
                                } else if (choice.equals(GraphicsHelper.getStoredString(373))) {
                                    menuItems.addElement(createParticipantMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                } else {
                                    ChatItem chat = tabs.chatAt(tabs.current);
                                    // Types 3 and 2 rejoin directly; for other chats the label
                                    // picks the action.
                                    if (chat.chatType() == 3) {
                                        showProgress(GraphicsHelper.getStoredString(176));
                                        dispatcher.sendPacket((short) 707, chat.chatId);
                                    } else if (chat.chatType() == 2) {
                                        showProgress(GraphicsHelper.getStoredString(264));
                                        dispatcher.joinGroupChat(chat.chatId, (byte) chat.serviceType());
                                    } else if (choice.equals(GraphicsHelper.getStoredString(133))) {
                                        fetchUrl(GraphicsHelper.resolveUrl("/store/gift/%s/?v=midlet", chat.userName()), null, true, true, null);
                                    } else if (choice.equals(GraphicsHelper.getStoredString(329))) {
                                        if (chat.userName() != null) {
                                            fetchUrl(GraphicsHelper.resolveUrl("/profile/%s/?v=midlet", chat.userName()), null, true, true, null);
                                        }
                                    } else if (choice.equals(GraphicsHelper.getStoredString(157))) {
                                        if (chat.userName() != null) {
                                            this.chatTree = new ChatTree(GraphicsHelper.getStoredString(11), 57, chat.userName(), buddyList.groups());
                                            screenId = 57;
                                            clearMenus();
                                        }
                                    } else if (choice.equals(GraphicsHelper.getStoredString(45))) {
                                        showInfo(chat.userName(), chat.displayName());
                                    } else if (choice.equals(GraphicsHelper.getStoredString(32))) {
                                        addMessage(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(34), chat.userName()), dialogType, GraphicsHelper.getStoredString(32), screenId, 3, 107);
                                    }
                                }
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            ChatItem chat = tabs.chatAt(tabs.current);
                            String query;
                            // The query depends on chat type: room name for type 3, group chat id
                            // for type 2, service type and contact id otherwise. Example: service
                            // 1 and contact 42 give "imType=1&cid=42".
                            if (chat.chatType() != 3) {
                                if (chat.chatType() != 2) {
                                    query = new StringBuffer().append("imType=").append(chat.serviceType()).append("&cid=").append(chat.contactId()).toString();
                                } else {
                                    query = new StringBuffer().append("gcid=").append(chat.chatId).toString();
                                }
                            } else {
                                query = new StringBuffer().append("roomName=").append(chat.chatId).toString();
                            }
                            fetchUrl(new StringBuffer().append(url).append(query).toString(), null, true, true, null);
                            return;
                        }
                        case 32: {
                            ChatItem chat = tabs.chatAt(tabs.current);
                            // The notice color 16741120 is 0xFF8000 as an RGB value.
                            tabs.addNotice(chat.chatId, 5, 3, GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(327), menu.labelAt(menu.selected)), 16741120);
                            // A participant is addressed only when the chat has no id; for chats
                            // with an id the gift goes to the chat itself.
                            dispatcher.sendGift(chat.chatId == null ? chat.participantAt(menu.imType) : null, menu.labelAt(menu.selected), chat.chatId, (byte) chat.serviceType());
                            clearMenus();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        case 36:
                            // The index of the selected row is stored as setting 8, so the order
                            // of rows in this menu must not change.
                            saveIntSetting(8, menu.selected);
                            popMenu();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        case 38:
                            // The first three labels re-run backCommand for the contact,
                            // which handles the contact by kind.
                            if (!label.equals(GraphicsHelper.getStoredString(73)) && !label.equals(GraphicsHelper.getStoredString(106))
                                    && !label.equals(GraphicsHelper.getStoredString(278))) {
                                if (!menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(29))) {
                                    if (!menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(244))) {
                                        if (menu.urlAt(menu.selected) != null) {
                                            handleAppLink(menu.urlAt(menu.selected), contact);
                                            requestRepaint(Integer.MAX_VALUE);
                                            return;
                                        }
                                        break;
                                    }
                                    contact.reload();
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                String link = contact.back();
                                if (link != null) {
                                    fetchUrl(link, null, true, true, contact);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            // Re-entering commandAction with backCommand reuses its
                            // handling instead of duplicating it.
                            commandAction(backCommand, this);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        case 41: {
                            int focus = this.chatTree.focus();
                            String choice = menu.labelAt(menu.selected);
                            String name = null;
                            int format = 0;
                            // A choice that starts with '+' or a digit is taken as a number
                            // (format 0); otherwise one ending in ")" is taken as "name (number)"
                            // (format 2) and anything else as plain text (format 1).
                            if (choice.charAt(0) != '+' && (choice.charAt(0) < '0' || choice.charAt(0) > '9')) {
                                if (choice.endsWith(")")) {
                                    format = 2;
                                    // The name ends one character before "(", assuming a space
                                    // before it: "Alice (12345)" gives "Alice". A choice without
                                    // "(" or with "(" first makes substring throw.
                                    name = choice.substring(0, choice.indexOf("(") - 1);
                                } else {
                                    format = 1;
                                }
                            }
                            // Format 2 stores only the name while the full choice stays as the
                            // display text.
                            this.chatTree.setValue(focus, format == 2 ? name : choice);
                            this.chatTree.setSubText(focus, choice);
                            // Row 1 holds the nickname; any other focused row is taken as the
                            // status.
                            if (focus != 1) {
                                ownStatus = this.chatTree.valueAt(focus);
                            } else {
                                ownNickname = this.chatTree.valueAt(focus);
                            }
                            clearMenus();
                            requestRepaint(Integer.MAX_VALUE);
                            break;
                        }
                        case 43: {
                            String choice = menu.labelAt(menu.selected);
                            if (!choice.equals(GraphicsHelper.getStoredString(118))) {
                                if (!choice.equals(GraphicsHelper.getStoredString(119))) {
                                    if (choice.equals(GraphicsHelper.getStoredString(279))) {
                                        int index = 0;
                                        ChatItem list = new ChatItem(41, GraphicsHelper.getStoredString(279), false);
                                        // The list of mobile numbers is rebuilt on every open so
                                        // it matches the menu just built.
                                        buddyMobiles = null;
                                        buddyMobiles = new Vector();
                                        for (; index < buddyList.size(); index++) {
                                            BuddyInfo buddy = buddyList.get(index);
                                            if (buddy.type == 1) {
                                                String name;
                                                // A buddy without a user name is listed by display
                                                // name.
                                                if (GraphicsHelper.isEmptyString(buddy.userName)) {
                                                    name = buddy.nickname;
                                                } else {
                                                    name = buddy.userName;
                                                }
                                                list.addItem(-1, name, (byte) 1, null, -1, false, null);
                                                if (!GraphicsHelper.isEmptyString(buddy.mobile)) {
                                                    if (buddyMobiles == null) {
                                                        buddyMobiles = new Vector();
                                                    } else {
                                                        buddyMobiles.addElement(buddy.mobile);
                                                    }
                                                }
                                            }
                                        }
                                        list.build();
                                        menuItems.addElement(list);
                                    } else {
                                        if (!choice.equals(GraphicsHelper.getStoredString(243))) {
                                            return;
                                        }
                                        // Row 1 reads saved values from record "27"; any other row
                                        // from record "28". These are the records replaced when
                                        // screen 17 is submitted.
                                        Vector values = readStringList(this.chatTree.focus() != 1 ? "28" : "27");
                                        // With no saved values a notice is shown instead of an
                                        // empty list.
                                        if (values.size() > 0) {
                                            ChatItem list = new ChatItem(41, GraphicsHelper.getStoredString(243), false);
                                            for (int index = 0; index < values.size(); index++) {
                                                list.addItem(-1, values.elementAt(index).toString(), (byte) 1, null, -1, false, null);
                                            }
                                            list.build();
                                            menuItems.addElement(list);
                                        } else {
                                            addMessage(GraphicsHelper.getStoredString(351), 58, GraphicsHelper.getStoredString(243), screenId, 1, -1);
                                        }
                                    }
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                clearMenus();
                                // The text box title follows the field name, so the text box
                                // handler can tell later which own field was edited.
                                showTextBox(this.chatTree.nameAt(this.chatTree.focus()).compareTo(GraphicsHelper.getStoredString(200)) != 0 ? GraphicsHelper.getStoredString(303) : GraphicsHelper.getStoredString(101), "", 320, TextField.ANY, 6);
                                return;
                            }
                            clearMenus();
                            // A new number starts with "+" and a numeric text box.
                            showTextBox(this.chatTree.focus() != 1 ? GraphicsHelper.getStoredString(201) : GraphicsHelper.getStoredString(200), "+", 320, TextField.PHONENUMBER, 6);
                            return;
                        }
                        case 45: {
                            // The value is not used; the call only reads the current chat.
                            tabs.chatAt(tabs.current);
                            // While a join is pending (dialog type 44) selecting a participant
                            // inserts the name into the message instead of acting on it.
                            if (dialogType != 44) {
                                String name = peekMenu().labelAt(peekMenu().selected);
                                // Without a parent menu the default action 102 opens the profile.
                                int action = 102;
                                if (menuItems.size() > 1) {
                                    // The action comes from the selected row of the menu directly
                                    // under this one.
                                    ChatItem parent = (ChatItem) menuItems.elementAt(menuItems.size() - 2);
                                    action = parent.idAt(parent.selected);
                                }
                                switch (action) {
                                    case 100:
                                        fetchUrl(GraphicsHelper.resolveUrl("/store/gift/%s/?v=midlet", name), null, true, true, null);
                                        break;
                                    case 101:
                                        // Row id 4 asks for a name first through text box type
                                        // 109; other ids act on the selected name at once.
                                        if (peekMenu().idAt(peekMenu().selected) != 4) {
                                            showTypedMessage(name, peekMenu().imType);
                                            break;
                                        }
                                        showTextBox(GraphicsHelper.getStoredString(119), null, 320, TextField.ANY, 109);
                                        break;
                                    case 102:
                                        fetchUrl(GraphicsHelper.resolveUrl("/profile/%s/?v=midlet", name), null, true, true, null);
                                        break;
                                    case 103:
                                        // Entries of IM type 1 open form 57; other types open form
                                        // 1 with the IM type stored as its note.
                                        if (peekMenu().imType != 1) {
                                            this.chatTree = new ChatTree(GraphicsHelper.getStoredString(372), 1, name, buddyList.groups());
                                            this.chatTree.selectService(new StringBuffer().append("").append(peekMenu().imType).toString());
                                            screenId = 1;
                                            break;
                                        }
                                        this.chatTree = new ChatTree(GraphicsHelper.getStoredString(11), 57, name, buddyList.groups());
                                        screenId = 57;
                                        break;
                                    case 104:
                                        dispatcher.sendRoomPacket((short) 706, name, tabs.chatAt(tabs.current).chatId);
                                        break;
                                    case 105:
                                        // An extra value on the row picks packet 710; without one,
                                        // packet 709 is sent.
                                        if (peekMenu().extraAt(peekMenu().selected) != null) {
                                            dispatcher.sendRoomPacket((short) 710, name, tabs.chatAt(tabs.current).chatId);
                                            break;
                                        }
                                        dispatcher.sendRoomPacket((short) 709, name, tabs.chatAt(tabs.current).chatId);
                                        break;
                                    case 106:
                                        showInfo(name, null);
                                        break;
                                    case 107:
                                        dispatcher.blockUser(name, true);
                                        break;
                                    default:
                                        break;
                                }
                                clearMenus();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // The participant name is appended to the trimmed message text and the
                            // text box reopens under dialog type 7.
                            errorText = composeBox.getString().trim();
                            composeBox.setString(new StringBuffer().append(errorText).append(" ").append(menu.labelAt(menu.selected)).toString());
                            popMenu();
                            dialogType = 7;
                            display.setCurrent(composeBox);
                            return;
                        }
                        case 47:
                            tabs.show(menu.idAt(menu.selected));
                            clearMenus();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        case 57:
                            addMessage(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(350), menu.labelAt(menu.selected)), 67, GraphicsHelper.getStoredString(172), screenId, 8, -1);
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        default: {
                            String url = menu.urlAt(menu.selected);
                            if (url != null) {
                                // Menu type 1 rows receive the buddy's contact id and presence,
                                // and type 2 rows the group id; e.g. contact 42 with presence 1
                                // adds "cid=42&pres=1".
                                if (menu.type == 1) {
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    fetchUrl(new StringBuffer().append(url).append("cid=").append(currentBuddy.contactId).append("&pres=").append(currentBuddy.presence).toString(), null, true, true, null);
                                    return;
                                }
                                if (menu.type == 2) {
                                    currentGroup = buddyList.get(buddyList.selectedIndex());
                                    fetchUrl(new StringBuffer().append(url).append("gid=").append(currentGroup.groupId).toString(), null, true, true, null);
                                    return;
                                }
                                fetchUrl(url, null, true, true, null);
                                return;
                            }
                            break;
                        }
                    }
                    if (label.equals(GraphicsHelper.getStoredString(237))) {
                        // Under one specific menu title this label opens the privacy page;
                        // elsewhere it opens a chat with the selected buddy.
                        if (!menu.getTitle().equals(GraphicsHelper.getStoredString(235))) {
                            currentBuddy = buddyList.get(buddyList.selectedIndex());
                            ChatItem imMenu = createMessageMenu(currentBuddy);
                            // With at most one service the chat opens directly on the first id;
                            // more services show a chooser.
                            if (imMenu.childCount() <= 1) {
                                clearMenus();
                                tabs.openChat(currentBuddy, imMenu.idAt(0), 1);
                            } else {
                                menuItems.addElement(imMenu);
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        fetchUrl(GraphicsHelper.resolveUrl("/my/settings/privacy/chat/?v=midlet", null), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(140))) {
                        fetchUrl(GraphicsHelper.resolveUrl("/groups/?v=midlet", null), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(368))) {
                        fetchUrl(GraphicsHelper.resolveUrl("/migWorld/new/?v=midlet", null), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(369))) {
                        fetchUrl(GraphicsHelper.resolveUrl("/migWall/?v=midlet", null), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(370))) {
                        fetchUrl(GraphicsHelper.resolveUrl("/hotstuff/?v=midlet", null), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(190))) {
                        menuItems.addElement(createFriendsMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(128))) {
                        menuItems.addElement(createProfileMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(44))) {
                        menuItems.addElement(buildSignInMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(169))) {
                        joinRoom(activeMenu.itemAt(activeMenu.selected).targetName, false);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(358))) {
                        fetchUrl(GraphicsHelper.resolveUrl("/room/%s/settings", activeMenu.itemAt(activeMenu.selected).targetName), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(9))) {
                        menuItems.addElement(createTabMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(256))) {
                        ChatItem room = activeMenu.itemAt(activeMenu.selected);
                        // The room is left on the server before it is removed locally.
                        dispatcher.leaveRoom(room.targetName, room.requestId);
                        activeMenu.remove(room);
                        clearMenus();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(288))) {
                        if (tabs.typeOf(tabs.current) != 2) {
                            menuItems.addElement(createContactMenu());
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        fetchUrl(GraphicsHelper.resolveUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(373))) {
                        menuItems.addElement(createParticipantMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(76))) {
                        // The read-all action differs by tab: type 2 clears account alerts, type 8
                        // clears room alerts; other types just close the tab.
                        if (tabs.typeOf(tabs.current) != 2) {
                            if (tabs.typeOf(tabs.current) == 8) {
                                saveIntSetting(19, 0);
                                if (activeMenu.hasAlert) {
                                    activeMenu.hasAlert = false;
                                    addMessage(GraphicsHelper.getStoredString(67), -1, GraphicsHelper.getStoredString(152), screenId, 1, -1);
                                }
                                activeMenu.checked = true;
                            }
                        } else {
                            // Setting 17 is reset before alerts are requested with flag 0.
                            saveIntSetting(17, 0);
                            dispatcher.requestAlerts((byte) 0);
                            if (accountSettings.hasUnread) {
                                accountSettings.hasUnread = false;
                                addMessage(GraphicsHelper.getStoredString(325), -1, GraphicsHelper.getStoredString(152), screenId, 1, -1);
                            }
                            accountSettings.markRead();
                        }
                        clearMenus();
                        tabs.close(tabs.current);
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(271))) {
                        currentBuddy = buddyList.get(buddyList.selectedIndex());
                        showTextBox(GraphicsHelper.getStoredString(343), null, 320, TextField.ANY, 8);
                        clearMenus();
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(133))) {
                        currentBuddy = buddyList.get(buddyList.selectedIndex());
                        fetchUrl(GraphicsHelper.resolveUrl("/store/gift/%s/?v=midlet", currentBuddy.userName), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(110))) {
                        fetchUrl(portalUrl, null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(323))) {
                        editStatusMessage();
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(333)) || label.equals(GraphicsHelper.getStoredString(330)) || label.equals(GraphicsHelper.getStoredString(329))) {
                        fetchUrl(GraphicsHelper.resolveUrl("/profile/%s/?v=midlet", buddyList.get(buddyList.selectedIndex()).userName), null, true, true, null);
                        return;
                    }
                    if (!label.equals(GraphicsHelper.getStoredString(73))) {
                        if (!label.equals(GraphicsHelper.getStoredString(132))) {
                            if (!label.equals(GraphicsHelper.getStoredString(332))) {
                                if (label.equals(GraphicsHelper.getStoredString(107))) {
                                    int index = 0;
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    // The new form is filled field by field from currentBuddy;
                                    // only rows of type 0 carry text values.
                                    this.chatTree = new ChatTree(GraphicsHelper.getStoredString(87), 9, null, null);
                                    // Prefill the contact edit form with the selected buddy's details
                                    for (; index < this.chatTree.size(); index++) {
                                        if (this.chatTree.typeAt(index) == 0) {
                                            if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(104)) != 0) {
                                                if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(197)) == 0 && currentBuddy.userName != null) {
                                                    this.chatTree.setValue(index, currentBuddy.userName);
                                                } else if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(199)) != 0) {
                                                    if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(208)) != 0) {
                                                        if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(346)) != 0) {
                                                            if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(20)) != 0) {
                                                                if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(143)) != 0) {
                                                                    if (this.chatTree.nameAt(index).compareTo(GraphicsHelper.getStoredString(366)) == 0) {
                                                                        this.chatTree.setValue(index, currentBuddy.notes);
                                                                    }
                                                                } else {
                                                                    this.chatTree.setValue(index, currentBuddy.address);
                                                                }
                                                            } else {
                                                                this.chatTree.setValue(index, currentBuddy.email);
                                                            }
                                                        } else {
                                                            this.chatTree.setValue(index, currentBuddy.officePhone);
                                                        }
                                                    } else {
                                                        this.chatTree.setValue(index, currentBuddy.homePhone);
                                                    }
                                                } else {
                                                    this.chatTree.setValue(index, currentBuddy.mobile);
                                                }
                                            } else {
                                                this.chatTree.setValue(index, currentBuddy.nickname);
                                            }
                                        }
                                    }
                                    screenId = 9;
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(296))) {
                                    // Packets 206 and 302 log the service given by the row id in
                                    // and out.
                                    dispatcher.sendImPacket((short) 206, menu.idAt(menu.selected), 1, false);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(297))) {
                                    dispatcher.sendImPacket((short) 302, menu.idAt(menu.selected), -1, false);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(324))) {
                                    openMoodEditor();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(108))) {
                                    // The same service to setup page mapping as in the type 27
                                    // menu applies here.
                                    if (menuState == 85) {
                                        fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
                                    } else if (menuState == 86) {
                                        fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
                                    } else if (menuState == 87) {
                                        fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
                                    } else if (menuState == 88) {
                                        fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
                                    } else if (menuState == 89) {
                                        fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
                                    }
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(225))) {
                                    fetchUrl(portalUrl, null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(79))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/mail/compose/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(123))) {
                                    // Tab type 8 removes the selected room entry; tab type 1
                                    // unblocks the selected buddy; other tabs only close the menu.
                                    if (tabs.typeOf(tabs.current) != 8) {
                                        if (tabs.typeOf(tabs.current) == 1) {
                                            buddyList.setBlocked(false, buddyList.selectedIndex());
                                        }
                                    } else {
                                        removeSelectedEntry();
                                    }
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(77))) {
                                    if (tabs.typeOf(tabs.current) != 8) {
                                        if (tabs.typeOf(tabs.current) == 1) {
                                            buddyList.setBlocked(true, buddyList.selectedIndex());
                                        }
                                    } else {
                                        activeMenu.setChecked(true, activeMenu.itemAt(activeMenu.selected));
                                        saveCheckedRooms();
                                    }
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(96))) {
                                    dialogType = 21;
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    StringBuffer buffer = new StringBuffer().append(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(97), currentBuddy.nickname));
                                    // Linked buddies get an extra sentence added to the delete
                                    // confirmation.
                                    String suffix = currentBuddy.isLinked() ? GraphicsHelper.getStoredString(311) : "";
                                    addMessage(buffer.append(suffix).toString(), dialogType, GraphicsHelper.getStoredString(96), screenId, 3, -1);
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(136))) {
                                    currentGroup = buddyList.get(buddyList.selectedIndex());
                                    // Only an empty group can be deleted; a group with members
                                    // shows a notice instead.
                                    if (currentGroup.memberCount == 0) {
                                        dialogType = 22;
                                        addMessage(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(99), currentGroup.nickname), dialogType, GraphicsHelper.getStoredString(98), screenId, 3, -1);
                                    } else {
                                        addMessage(GraphicsHelper.getStoredString(137), dialogType, GraphicsHelper.getStoredString(337), screenId, 2, -1);
                                    }
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(121))) {
                                    // Without a login the app quits at once; with one, packet 300
                                    // is sent first and exit continues when the reply arrives.
                                    if (!ServerLink.loggedIn) {
                                        midlet.quit();
                                        return;
                                    }
                                    dialogType = 68;
                                    showProgress(GraphicsHelper.getStoredString(182));
                                    dispatcher.sendRequest((short) 300);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(145))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/help/home/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(367))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/games/home/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(371))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/profile/edit/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(188))) {
                                    menuItems.addElement(buildImMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(242))) {
                                    // A reconnect is started only when the dispatcher is idle, so
                                    // repeated presses do not stack attempts.
                                    if (!dispatcher.busy) {
                                        dispatcher.reconnect();
                                    }
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(48))) {
                                    menuItems.addElement(buildConfirmMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(41))) {
                                    composeSmsToBuddy(buddyList.get(buddyList.selectedIndex()));
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(15))) {
                                    showStatusPanel();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(39))) {
                                    openContactSearch();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(40))) {
                                    showDetailPanel(null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(372))) {
                                    showAccountPanel();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(13)) || label.equals(GraphicsHelper.getStoredString(139))) {
                                    // The label sets the text box purpose: dialog type 0 adds a
                                    // contact, type 10 renames the selected group.
                                    if (!label.equals(GraphicsHelper.getStoredString(13))) {
                                        if (label.equals(GraphicsHelper.getStoredString(139))) {
                                            dialogType = 10;
                                            currentGroup = buddyList.get(buddyList.selectedIndex());
                                        }
                                    } else {
                                        dialogType = 0;
                                    }
                                    showTextBox(label.equals(GraphicsHelper.getStoredString(13)) ? GraphicsHelper.getStoredString(138) : GraphicsHelper.getStoredString(213), "", 320, TextField.ANY, dialogType);
                                    clearMenus();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(284)) || label.equals(GraphicsHelper.getStoredString(299))) {
                                    openInviteForm("");
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(205))) {
                                    dialogType = 33;
                                    menuItems.addElement(buildListMenu(GraphicsHelper.getStoredString(205), false));
                                    // currentBuddy is set after the list is built but before any
                                    // row in it can be chosen.
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(287))) {
                                    menuItems.addElement(createPresenceMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(14))) {
                                    menuItems.addElement(buildMenu(false, GraphicsHelper.getStoredString(14)));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(252))) {
                                    // Setting 8 toggles: 1 becomes 0, any other value becomes 1.
                                    config.put(new ChatItem((short) 8, config.getInt((short) 8).intValue() != 1 ? 1 : 0));
                                    // Turning setting 8 off also clears key 2 before saving.
                                    if (config.getInt((short) 8).intValue() == 0) {
                                        config.put(new ChatItem((short) 2, ""));
                                    }
                                    savePreferences();
                                    setMenuItemValue(GraphicsHelper.getStoredString(252), config.getInt((short) 8).intValue() == 1 ? GraphicsHelper.getStoredString(223) : GraphicsHelper.getStoredString(221));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(27))) {
                                    // In a type 24 menu the title says which stored flag this row
                                    // flips; in other menus it flips config key 5.
                                    if (menu.type == 24) {
                                        if (!menu.getTitle().equals(GraphicsHelper.getStoredString(206))) {
                                            if (!menu.getTitle().equals(GraphicsHelper.getStoredString(344))) {
                                                if (!menu.getTitle().equals(GraphicsHelper.getStoredString(141))) {
                                                    if (!menu.getTitle().equals(GraphicsHelper.getStoredString(18))) {
                                                        if (menu.getTitle().equals(GraphicsHelper.getStoredString(363))) {
                                                            saveIntSetting(21, getFlag(21) == 1 ? 0 : 1);
                                                            setMenuItemValue(GraphicsHelper.getStoredString(27), getFlag(21) == 1 ? GraphicsHelper.getStoredString(223) : GraphicsHelper.getStoredString(221));
                                                        }
                                                    } else {
                                                        saveIntSetting(7, getFlag(7) == 1 ? 0 : 1);
                                                        setMenuItemValue(GraphicsHelper.getStoredString(27), getFlag(7) != 1 ? GraphicsHelper.getStoredString(221) : GraphicsHelper.getStoredString(223));
                                                    }
                                                } else {
                                                    saveIntSetting(3, getFlag(3) == 1 ? 0 : 1);
                                                    setMenuItemValue(GraphicsHelper.getStoredString(27), getFlag(3) != 1 ? GraphicsHelper.getStoredString(221) : GraphicsHelper.getStoredString(223));
                                                }
                                            } else {
                                                saveIntSetting(5, getFlag(5) == 1 ? 0 : 1);
                                                setMenuItemValue(GraphicsHelper.getStoredString(27), getFlag(5) != 1 ? GraphicsHelper.getStoredString(221) : GraphicsHelper.getStoredString(223));
                                            }
                                        } else {
                                            // Each flag flips between 0 and 1; a value other than
                                            // 0 or 1 flips to 0 or 1 depending on the check used.
                                            saveIntSetting(4, getFlag(4) != 1 ? 1 : 0);
                                            setMenuItemValue(GraphicsHelper.getStoredString(27), getFlag(4) != 1 ? GraphicsHelper.getStoredString(221) : GraphicsHelper.getStoredString(223));
                                        }
                                    } else {
                                        config.put(new ChatItem((short) 5, config.getInt((short) 5).intValue() == 1 ? 0 : 1));
                                        savePreferences();
                                        setMenuItemValue(GraphicsHelper.getStoredString(27), config.getInt((short) 5).intValue() != 1 ? GraphicsHelper.getStoredString(221) : GraphicsHelper.getStoredString(223));
                                    }
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(184))) {
                                    config.put(new ChatItem((short) 7, config.getInt((short) 7).intValue() == 1 ? 0 : 1));
                                    setMenuItemValue(GraphicsHelper.getStoredString(184), config.getInt((short) 7).intValue() != 1 ? GraphicsHelper.getStoredString(221) : GraphicsHelper.getStoredString(223));
                                    savePreferences();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(54))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/theme/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(374))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/groups/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(302))) {
                                    saveIntSetting(2, getFlag(2) != 1 ? 1 : 0);
                                    setMenuItemValue(GraphicsHelper.getStoredString(302), getFlag(2) == 1 ? GraphicsHelper.getStoredString(223) : GraphicsHelper.getStoredString(221));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(90))) {
                                    showTextBox(GraphicsHelper.getStoredString(138), "", 320, TextField.ANY, 0);
                                    clearMenus();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(359))) {
                                    buddyList.setShowOffline(false);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(360))) {
                                    buddyList.setShowOffline(true);
                                    clearMenus();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(112))) {
                                    // refreshInterval alternates between 1 and 0, and is saved as
                                    // setting 11.
                                    refreshInterval = refreshInterval == 1 ? 0 : 1;
                                    saveIntSetting(11, refreshInterval);
                                    setMenuItemValue(GraphicsHelper.getStoredString(112), refreshInterval != 1 ? GraphicsHelper.getStoredString(147) : GraphicsHelper.getStoredString(293));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(240))) {
                                    alertsEnabled = !alertsEnabled;
                                    // The flag is saved as 1 when on and 0 when off, and account
                                    // settings are updated to match.
                                    saveIntSetting(18, !alertsEnabled ? 0 : 1);
                                    setMenuItemValue(GraphicsHelper.getStoredString(240), !alertsEnabled ? GraphicsHelper.getStoredString(293) : GraphicsHelper.getStoredString(147));
                                    accountSettings.setAlerts(alertsEnabled);
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(71))) {
                                    addMessage(GraphicsHelper.getStoredString(245), 61, GraphicsHelper.getStoredString(152), screenId, 6, -1);
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(255))) {
                                    addMessage(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(100), currentUserName()), 30, GraphicsHelper.getStoredString(255), screenId, 3, -1);
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(50)) || label.equals(GraphicsHelper.getStoredString(51))) {
                                    if (label.equals(GraphicsHelper.getStoredString(51))) {
                                        // One of the two labels also clears setting 9 before the
                                        // check below, so it always goes to the update step.
                                        saveIntSetting(9, 0);
                                    }
                                    probeMode = 1;
                                    if (getFlag(9) == 0) {
                                        probingCamera = true;
                                        // With mode 1 the progress text shows "10%", ten percent
                                        // per mode step.
                                        showProgress(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(80), new StringBuffer().append(probeMode * 10).append("%").toString()));
                                        // Wake the worker thread that waits on this screen
                                        synchronized (this) {
                                            try {
                                                // notify must be called while holding this object's
                                                // lock; the synchronized block provides it.
                                                notify();
                                            } catch (Exception e) {
                                            }
                                        }
                                        return;
                                    }
                                    menuItems.addElement(buildResolutionMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(12))) {
                                    menuItems.addElement(buildAccountMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(158))) {
                                    openContactSearch();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(204))) {
                                    menuItems.addElement(buildMemberDetailMenu(buddyList.get(buddyList.selectedIndex()), false, true));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(172))) {
                                    showProgress(GraphicsHelper.getStoredString(264));
                                    dispatcher.downloadLanguageList("http://www.chatportal.example/sites/resources/language/l");
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(151))) {
                                    menuItems.addElement(buildProfileMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(183))) {
                                    menuItems.addElement(createStatusMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(92))) {
                                    menuItems.addElement(createContactsMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(55))) {
                                    menuItems.addElement(createDialogMenu(55));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(210))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/profile/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(209))) {
                                    // Key 1 of config holds the own user name used in own-page
                                    // URLs.
                                    fetchUrl(GraphicsHelper.resolveUrl("/photos/%s/?v=midlet", config.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(195))) {
                                    menuItems.addElement(buildMainMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(194))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/migStore/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(146))) {
                                    // The placeholder is filled with "&to=" plus the own user
                                    // name.
                                    fetchUrl(GraphicsHelper.resolveUrl("/contact/?v=midlet%s", new StringBuffer().append("&to=").append(config.getString((short) 1)).toString()), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(192))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/account/merchantcenter/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(239))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/settings/privacy/profile/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(211))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/settings/privacy/update/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(43))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/settings/privacy/callbyname/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(187))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/blocklist/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(270))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/search/rooms/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(91))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/rooms/create/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(235))) {
                                    menuItems.addElement(buildAlertsMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(334))) {
                                    // A buddy without a user name falls back to the own photos
                                    // page.
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    if (currentBuddy.userName != null) {
                                        fetchUrl(GraphicsHelper.resolveUrl("/photos/%s/?v=midlet", currentBuddy.userName), null, true, true, null);
                                        return;
                                    }
                                    fetchUrl(GraphicsHelper.resolveUrl("/photos/%s/?v=midlet", config.getString((short) 1)), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(38))) {
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    // Example: contact 42 with presence 1 fills the placeholder
                                    // with "?cid=42&pres=1&v=midlet".
                                    fetchUrl(GraphicsHelper.resolveUrl("/buzz/%s", new StringBuffer().append("?cid=").append(currentBuddy.contactId).append("&pres=").append(currentBuddy.presence).append("&v=midlet").toString()), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(185))) {
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    fetchUrl(GraphicsHelper.resolveUrl("/lookout/%s", new StringBuffer().append("?cid=").append(currentBuddy.contactId).append("&pres=").append(currentBuddy.presence).append("&v=midlet").toString()), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(36))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/account/buycredit/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(5))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/history/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(69))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/account/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(313))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/account/transfercredit/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(59))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/settings/changepassword/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(57))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/my/settings/changemobile/?v=midlet", null), null, true, true, null);
                                    return;
                                }
                            } else if (tabs.typeOf(tabs.current) == 1 && buddyList.kindAt(buddyList.selectedIndex()) == 7) {
                                fetchUrl(buddyList.get(buddyList.selectedIndex()).url, null, true, true, null);
                                return;
                            }
                        } else if (menu.type == 10) {
                            removeSelectedEntry();
                            clearMenus();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    } else if (menu.type == 46) {
                        // Menu type 46 opens the account inbox through the app link handler.
                        handleAppLink(accountSettings.inboxUrl(), contact);
                        return;
                    }
                }
            } else if (colorPicker.selectedValue() != -1) {
                display.setCurrent(composeBox);
                tabs.chatAt(tabs.current).code = colorPicker.selectedValue();
                return;
            }
        } else if (command == homeCommand) {
            ContactItem contact = tabs.contactAt(tabs.current);
            if (contact.expanded) {
                contact.expanded = false;
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            String link = contact.back();
            if (link != null) {
                fetchUrl(link, null, true, false, contact);
                return;
            }
        } else if (command == backCommand || command == sendCommand) {
            ChatItem openAlert = peekAlert();
            // When a text box is showing, dialogType tells what its text is for.
            if (display.getCurrent() == inputBox || display.getCurrent() == composeBox) {
                switch (dialogType) {
                    case 0:
                    case 8:
                    case 10:
                        // Dialog types 0, 8 and 10 need non-empty text and then add a contact,
                        // send a message to currentBuddy or rename currentGroup.
                        if (hasText(inputBox)) {
                            if (dialogType != 0) {
                                if (dialogType != 10) {
                                    if (dialogType == 8) {
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.sendMessage((short) 9, currentBuddy.userName, currentBuddy.contactId, inputBox.getString(), null, (short) 1, -1);
                                        return;
                                    }
                                    return;
                                }
                                showProgress(GraphicsHelper.getStoredString(238));
                                dispatcher.renameGroup(inputBox.getString(), currentGroup.groupId);
                                return;
                            }
                            showProgress(GraphicsHelper.getStoredString(238));
                            dispatcher.addGroup(inputBox.getString());
                            return;
                        }
                        return;
                    case 1:
                        if (hasText(inputBox)) {
                            errorText = inputBox.getString();
                            // After the first entry the mobile number box follows, prefilled with
                            // currentBuddy's number when it has one.
                            showTextBox(GraphicsHelper.getStoredString(199), (currentBuddy == null || currentBuddy.mobile == null) ? "" : currentBuddy.mobile, 320, TextField.PHONENUMBER, 2);
                            return;
                        }
                        return;
                    case 2:
                        if (hasText(inputBox)) {
                            trimTrailingNul();
                            showProgress(GraphicsHelper.getStoredString(283));
                            dispatcher.sendMessage((short) 2, inputBox.getString(), -1, errorText, null, (short) 1, -1);
                            return;
                        }
                        return;
                    case 4:
                        if (hasText(inputBox)) {
                            trimTrailingNul();
                            errorText = inputBox.getString();
                            showTextBox(GraphicsHelper.getStoredString(104), "", 320, TextField.ANY, 5);
                            return;
                        }
                        return;
                    case 5:
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            ChatItem list = buildListMenu(GraphicsHelper.getStoredString(17), false);
                            // The list is shown only with more than one entry.
                            if (list.childCount() > 1) {
                                menuItems.addElement(list);
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                        }
                        return;
                    case 6:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                    case 50: {
                        String text = inputBox.getString();
                        // A field with this title is stored lower-cased and without trimming;
                        // every other field is trimmed first.
                        if (!inputBox.getTitle().equals(GraphicsHelper.getStoredString(328))) {
                            trimTrailingNul();
                            text = inputBox.getString();
                            this.chatTree.setValue(this.chatTree.focus(), text);
                            // Type 6 also updates the shown text and keeps own nickname or status
                            // in sync with the edited field.
                            if (dialogType == 6) {
                                this.chatTree.setSubText(this.chatTree.focus(), text);
                                if (!inputBox.getTitle().equals(GraphicsHelper.getStoredString(101))) {
                                    if (inputBox.getTitle().equals(GraphicsHelper.getStoredString(303))) {
                                        ownStatus = text;
                                    }
                                    break;
                                }
                                ownNickname = text;
                            }
                            break;
                        }
                        this.chatTree.setValue(this.chatTree.focus(), inputBox.getString().toLowerCase());
                        break;
                    }
                    case 7: {
                        String message = composeBox.getString().trim();
                        if (message.length() > 0) {
                            // The chat list is locked so the current chat cannot change between
                            // reading it and sending.
                            synchronized (tabs) {
                                ChatItem chat = tabs.chatAt(tabs.current);
                                // Text starting with "/" is a command: it is sent but not echoed
                                // into the local history.
                                if (!message.startsWith("/")) {
                                    chat.resetUnread();
                                    chat.appendMessage(0, config.getString((short) 1), message, matchKeywords(message, pendingInput), (short) 1, -1, chat.code, pendingInput);
                                }
                                // Chats with an id go as chat messages; direct chats use the
                                // contact id when known, and otherwise the first non-null identity
                                // in order user name, alias, mobile, email, fallback id.
                                if (chat.chatId == null) {
                                    if (chat.contactId() == -1) {
                                        if (chat.userName() != null) {
                                            dispatcher.sendMessage((short) chat.serviceType(), chat.userName(), -1, message, null, (short) 1, chat.code);
                                        } else if (chat.aliasName() != null) {
                                            dispatcher.sendMessage((short) chat.serviceType(), chat.aliasName(), -1, message, null, (short) 1, chat.code);
                                        } else if (chat.mobileNumber() != null) {
                                            dispatcher.sendMessage((short) chat.serviceType(), chat.mobileNumber(), -1, message, null, (short) 1, chat.code);
                                        } else if (chat.emailAddress() != null) {
                                            dispatcher.sendMessage((short) chat.serviceType(), chat.emailAddress(), -1, message, null, (short) 1, chat.code);
                                        } else if (chat.fallbackId() != null) {
                                            dispatcher.sendMessage((short) chat.serviceType(), chat.fallbackId(), -1, message, null, (short) 1, chat.code);
                                        }
                                    } else {
                                        dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), message, null, (short) 1, chat.code);
                                    }
                                } else {
                                    dispatcher.sendChatMessage((short) chat.serviceType(), chat.chatId, message, chat.chatType(), null, (short) 1, chat.code);
                                }
                            }
                            screenId = 6;
                            break;
                        }
                        return;
                    }
                    case 13:
                        if (hasText(inputBox)) {
                            showProgress(GraphicsHelper.getStoredString(238));
                            dispatcher.sendPacket((short) 204, inputBox.getString());
                        }
                        break;
                    case 38:
                        if (hasText(inputBox)) {
                            clearMenus();
                            // The typed name is lower-cased both as buddy name and as field 57.
                            BuddyInfo buddy = new BuddyInfo(inputBox.getString().toLowerCase(), 1, 1, 0);
                            buddy.setField(57, inputBox.getString().toLowerCase());
                            tabs.openChat(buddy, 1, 1);
                            break;
                        }
                        return;
                    case 47:
                        tabs.contactAt(tabs.current).submit(inputBox.getString());
                        break;
                    case 54:
                        // The old status text from key 4 is sent with the new one, then key 4 is
                        // overwritten; reversing the order would send the new text twice.
                        dispatcher.updateStatusMessage(inputBox.getString(), config.getString((short) 4));
                        clearMenus();
                        config.put(new ChatItem((short) 4, inputBox.getString()));
                        savePreferences();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 109:
                        if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                            showTypedMessage(inputBox.getString(), (byte) 1);
                        }
                        break;
                    default:
                        break;
                }
                display.setCurrent(this);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (openAlert == null) {
                ContactItem contact = tabs.contactAt(tabs.current);
                // The label lets inner switches exit the whole screen switch and skip the error
                // dialog.
                submit: switch (screenId) {
                    case 1:
                    case 9:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 23:
                    case 30:
                    case 40:
                    case 41:
                    case 52:
                    case 53:
                    case 54:
                    case 57: {
                        ChatItem errors = new ChatItem(2, GraphicsHelper.getStoredString(120), false, false);
                        // The focused row may be an action button rather than a field; these
                        // buttons act at once and skip form validation.
                        if (this.chatTree.nameAt(this.chatTree.focus()).compareTo(GraphicsHelper.getStoredString(145)) != 0) {
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(86))) {
                                screenId = 54;
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(189))) {
                                // Record "25" as proxy port sets up the proxy form on screen 13.
                                ServerLink.proxyPort = "25";
                                screenId = 13;
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(306))) {
                                // A reconnect is flagged only when the login was not manual.
                                if (!manualLogin) {
                                    reconnectRequested = true;
                                }
                                // Connection mode 2 uses a proxy, mode 1 a gateway; the pending
                                // route is cleared before the new request.
                                connectionMode = 2;
                                dispatcher.pendingRoute = null;
                                showDialog(1, new StringBuffer().append(GraphicsHelper.getStoredString(308)).append(GraphicsHelper.getStoredString(306)).toString());
                                dispatcher.sendRequest((short) 2);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(148))) {
                                if (!manualLogin) {
                                    reconnectRequested = true;
                                }
                                connectionMode = 1;
                                ServerLink.gatewayUrl = "http://gateway.chatportal.example/";
                                dispatcher.pendingRoute = null;
                                showDialog(1, new StringBuffer().append(GraphicsHelper.getStoredString(308)).append(GraphicsHelper.getStoredString(148)).toString());
                                dispatcher.sendRequest((short) 2);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(117))) {
                                showTextBox(GraphicsHelper.getStoredString(117), "", 320, TextField.NUMERIC, 13);
                                return;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(262))) {
                                screenId = 40;
                                break;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(298))) {
                                if (!returnToContacts) {
                                    // Leaving this form either returns to contacts once or
                                    // disconnects with reason 2.
                                    disconnect(2);
                                } else {
                                    returnToContacts = false;
                                }
                                tabs.show(tabs.current);
                                break;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(127))) {
                                screenId = 14;
                                break;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(247))) {
                                showDialog(1, GraphicsHelper.getStoredString(264));
                                dispatcher.checkForUpdate();
                                requestRepaint(Integer.MAX_VALUE);
                                break;
                            }
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(307))) {
                                openUrl("http://www.chatportal.example/sites/index.php?c=help&v=wap&a=tc");
                                break;
                            }
                            // Validate the form fields and collect their values for the request of the current screen
                            String referral = null;
                            String proxyHost = null;
                            boolean privateFlag = false;
                            String officePhone = null;
                            String selectedCode = null;
                            String address = null;
                            String mobile = null;
                            String notes = null;
                            int index = 0;
                            boolean searchableFlag = false;
                            // Own nickname and status are reset so that only values from this
                            // submit are used.
                            ownNickname = null;
                            String userName = null;
                            String password = null;
                            boolean contactableFlag = false;
                            String accountName = null;
                            String homePhone = null;
                            String displayName = null;
                            int accountType = -1;
                            String email = null;
                            ownStatus = null;
                            String proxyPort = null;
                            int useProxy = 0;
                            int useGateway = 0;
                            int valid = 1;
                            while (index < this.chatTree.size()) {
                                String name = this.chatTree.nameAt(index);
                                String value = this.chatTree.valueAt(index);
                                int hasValue;
                                // A field counts as filled only when non-empty and not just "+",
                                // the prefill of number boxes.
                                if (value != null && value.length() > 0 && value.compareTo("+") != 0) {
                                    hasValue = 1;
                                } else {
                                    hasValue = 0;
                                }
                                // Types 0, 16 and 3 are text fields matched by name; 9 and 1 are
                                // number and password fields; 12 is a drop-down; 6 is a check box.
                                if (this.chatTree.typeAt(index) != 0 && this.chatTree.typeAt(index) != 16 && this.chatTree.typeAt(index) != 3) {
                                    if (this.chatTree.typeAt(index) != 9) {
                                        if (this.chatTree.typeAt(index) != 1) {
                                            if (this.chatTree.typeAt(index) != 12) {
                                                if (this.chatTree.typeAt(index) == 6) {
                                                    // The check box with value "TC" must be checked;
                                                    // otherwise the form fails and the loop stops.
                                                    if (!this.chatTree.valueAt(index).equals("TC")) {
                                                        if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(306))) {
                                                            if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(148))) {
                                                                if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(289))) {
                                                                    if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(23))) {
                                                                        if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(33))) {
                                                                            if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(252))) {
                                                                                if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(27))) {
                                                                                    if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(184))) {
                                                                                        if (!this.chatTree.valueAt(index).equals(GraphicsHelper.getStoredString(46))) {
                                                                                            int setting;
                                                                                            if (this.chatTree.nameAt(index).equals(GraphicsHelper.getStoredString(206))) {
                                                                                                setting = 4;
                                                                                            } else if (this.chatTree.nameAt(index).equals(GraphicsHelper.getStoredString(344))) {
                                                                                                setting = 5;
                                                                                            } else if (this.chatTree.nameAt(index).equals(GraphicsHelper.getStoredString(18))) {
                                                                                                setting = 7;
                                                                                            } else if (this.chatTree.nameAt(index).equals(GraphicsHelper.getStoredString(141))) {
                                                                                                setting = 3;
                                                                                            } else if (this.chatTree.nameAt(index).equals(GraphicsHelper.getStoredString(363))) {
                                                                                                setting = 21;
                                                                                            } else {
                                                                                                setting = 6;
                                                                                            }
                                                                                            // Check boxes not matched above are stored as
                                                                                            // setting flags, 1 when checked and 0 otherwise.
                                                                                            saveIntSetting(setting, this.chatTree.isChecked(index) ? 1 : 0);
                                                                                            value = proxyHost;
                                                                                        } else {
                                                                                            // This check box stores 2 when checked and 1 when
                                                                                            // not, as setting 15.
                                                                                            value = proxyHost;
                                                                                            saveIntSetting(15, this.chatTree.isChecked(index) ? 2 : 1);
                                                                                        }
                                                                                    } else {
                                                                                        // Checking this box also sets counter to 99,
                                                                                        // clearing it sets counter to 1.
                                                                                        config.put(new ChatItem((short) 7, this.chatTree.isChecked(index) ? 1 : 0));
                                                                                        savePreferences();
                                                                                        if (this.chatTree.isChecked(index)) {
                                                                                            counter = 99;
                                                                                        } else {
                                                                                            counter = 1;
                                                                                        }
                                                                                        value = proxyHost;
                                                                                    }
                                                                                } else {
                                                                                    config.put(new ChatItem((short) 5, this.chatTree.isChecked(index) ? 1 : 0));
                                                                                    savePreferences();
                                                                                    value = proxyHost;
                                                                                }
                                                                            } else {
                                                                                value = proxyHost;
                                                                                config.put(new ChatItem((short) 8, this.chatTree.isChecked(index) ? 1 : 0));
                                                                                savePreferences();
                                                                            }
                                                                        } else {
                                                                            value = proxyHost;
                                                                            searchableFlag = this.chatTree.isChecked(index);
                                                                        }
                                                                    } else {
                                                                        value = proxyHost;
                                                                        contactableFlag = this.chatTree.isChecked(index);
                                                                    }
                                                                } else {
                                                                    privateFlag = this.chatTree.isChecked(index);
                                                                    value = proxyHost;
                                                                }
                                                            } else if (this.chatTree.isChecked(index)) {
                                                                // Gateway and proxy exclude each other; the later
                                                                // checked box wins.
                                                                useGateway = 1;
                                                                useProxy = 0;
                                                                value = proxyHost;
                                                            } else {
                                                                value = proxyHost;
                                                            }
                                                        } else if (this.chatTree.isChecked(index)) {
                                                            useGateway = 0;
                                                            value = proxyHost;
                                                            useProxy = 1;
                                                        } else {
                                                            value = proxyHost;
                                                        }
                                                    } else {
                                                        if (!this.chatTree.isChecked(index)) {
                                                            valid = 0;
                                                            errors.addLine(GraphicsHelper.getStoredString(352));
                                                            // Each break stops the scan at the first missing
                                                            // required value, so errors holds at most one
                                                            // required-field line.
                                                            break;
                                                        }
                                                        value = proxyHost;
                                                    }
                                                } else {
                                                    value = proxyHost;
                                                }
                                            } else if (screenId != 57 && screenId != 52 && screenId != 1) {
                                                value = proxyHost;
                                            } else {
                                                ChatItem field = (ChatItem) this.chatTree.items.elementAt(index);
                                                // Choice 1 counts as the unset prompt and is
                                                // reported as missing; choice -1 means the field is
                                                // skipped.
                                                if (field.choice != 1) {
                                                    if (field.choice != -1) {
                                                        if (!field.label.equals(GraphicsHelper.getStoredString(188))) {
                                                            if (field.label.equals(GraphicsHelper.getStoredString(134))) {
                                                                selectedCode = ((ChatItem) field.items.elementAt(field.choice)).payload;
                                                                value = proxyHost;
                                                            } else {
                                                                value = proxyHost;
                                                            }
                                                        } else {
                                                            // The account type comes from the payload of the
                                                            // chosen option; a non-numeric payload throws
                                                            // NumberFormatException.
                                                            accountType = Integer.parseInt(((ChatItem) field.items.elementAt(field.choice)).payload);
                                                            value = proxyHost;
                                                        }
                                                    } else {
                                                        value = proxyHost;
                                                    }
                                                } else {
                                                    value = proxyHost;
                                                    valid = 0;
                                                    errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), field.label));
                                                }
                                            }
                                        } else if (name.equals(GraphicsHelper.getStoredString(227))) {
                                            if (hasValue == 0) {
                                                valid = 0;
                                                errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                break;
                                            }
                                            if (screenId == 15) {
                                                password = value.toString();
                                                value = proxyHost;
                                            } else {
                                                password = value;
                                                value = proxyHost;
                                            }
                                        } else {
                                            value = proxyHost;
                                        }
                                    } else if (name.equals(GraphicsHelper.getStoredString(199))) {
                                        if (hasValue == 0) {
                                            // Form 9 treats the mobile number as optional; all
                                            // other forms require it.
                                            if (screenId != 9) {
                                                valid = 0;
                                                errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                break;
                                            }
                                            value = proxyHost;
                                        } else {
                                            mobile = value;
                                            value = proxyHost;
                                        }
                                    } else {
                                        value = proxyHost;
                                    }
                                } else if (!name.equals(GraphicsHelper.getStoredString(328))) {
                                    if (!name.equals(GraphicsHelper.getStoredString(104)) && !name.equals(GraphicsHelper.getStoredString(357)) && !name.equals(GraphicsHelper.getStoredString(212))) {
                                        if (!name.equals(GraphicsHelper.getStoredString(197))) {
                                            if (!name.equals(GraphicsHelper.getStoredString(208))) {
                                                if (!name.equals(GraphicsHelper.getStoredString(20))) {
                                                    if (!name.equals(GraphicsHelper.getStoredString(143))) {
                                                        if (!name.equals(GraphicsHelper.getStoredString(366))) {
                                                            if (!name.equals(GraphicsHelper.getStoredString(346))) {
                                                                if (!name.equals(GraphicsHelper.getStoredString(227))) {
                                                                    if (!name.equals(GraphicsHelper.getStoredString(268))) {
                                                                        if (!name.equals(GraphicsHelper.getStoredString(199))) {
                                                                            if (!name.equals(GraphicsHelper.getStoredString(200))) {
                                                                                if (!name.equals(GraphicsHelper.getStoredString(201))) {
                                                                                    if (!name.equals(GraphicsHelper.getStoredString(285))) {
                                                                                        if (name.equals(GraphicsHelper.getStoredString(233))) {
                                                                                            if (hasValue == 0) {
                                                                                                valid = 0;
                                                                                                errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                                                                break;
                                                                                            }
                                                                                            proxyPort = value;
                                                                                            value = proxyHost;
                                                                                        } else {
                                                                                            value = proxyHost;
                                                                                        }
                                                                                    } else if (hasValue == 0) {
                                                                                        valid = 0;
                                                                                        errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                                                        break;
                                                                                    }
                                                                                } else {
                                                                                    if (hasValue == 0) {
                                                                                        valid = 0;
                                                                                        errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                                                        break;
                                                                                    }
                                                                                    ownStatus = value;
                                                                                    value = proxyHost;
                                                                                }
                                                                            } else {
                                                                                if (hasValue == 0) {
                                                                                    valid = 0;
                                                                                    errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                                                    break;
                                                                                }
                                                                                ownNickname = value;
                                                                                value = proxyHost;
                                                                            }
                                                                        } else if (hasValue == 0) {
                                                                            if (screenId != 9) {
                                                                                valid = 0;
                                                                                errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                                                break;
                                                                            }
                                                                            value = proxyHost;
                                                                        } else {
                                                                            mobile = value;
                                                                            value = proxyHost;
                                                                        }
                                                                    } else {
                                                                        if (hasValue == 0) {
                                                                            valid = 0;
                                                                            errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                                            break;
                                                                        }
                                                                        referral = value;
                                                                        value = proxyHost;
                                                                    }
                                                                } else {
                                                                    if (hasValue == 0) {
                                                                        valid = 0;
                                                                        errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                                        break;
                                                                    }
                                                                    password = value;
                                                                    value = proxyHost;
                                                                }
                                                            } else if (hasValue == 0) {
                                                                value = proxyHost;
                                                            } else {
                                                                officePhone = value;
                                                                value = proxyHost;
                                                            }
                                                        } else if (hasValue == 0) {
                                                            value = proxyHost;
                                                        } else {
                                                            notes = value;
                                                            value = proxyHost;
                                                        }
                                                    } else if (hasValue == 0) {
                                                        value = proxyHost;
                                                    } else {
                                                        address = value;
                                                        value = proxyHost;
                                                    }
                                                } else if (hasValue != 0) {
                                                    email = value;
                                                    value = proxyHost;
                                                } else {
                                                    value = proxyHost;
                                                }
                                            } else if (hasValue == 0) {
                                                value = proxyHost;
                                            } else {
                                                homePhone = value;
                                                value = proxyHost;
                                            }
                                        } else if (hasValue == 0) {
                                            if (screenId != 9) {
                                                valid = 0;
                                                errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                                break;
                                            }
                                            value = proxyHost;
                                        } else {
                                            userName = value;
                                            value = proxyHost;
                                        }
                                    } else {
                                        if (hasValue == 0 || value.trim().equals("")) {
                                            valid = 0;
                                            errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                            break;
                                        }
                                        displayName = value;
                                        value = proxyHost;
                                    }
                                } else {
                                    if (hasValue == 0) {
                                        valid = 0;
                                        errors.addLine(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(167), name));
                                        break;
                                    }
                                    accountName = this.chatTree.valueAt(index);
                                    // On form 15 the account name is also the login user name.
                                    if (screenId == 15) {
                                        userName = value;
                                        value = proxyHost;
                                    } else {
                                        value = proxyHost;
                                    }
                                }
                                index++;
                                // Only a filled proxy host field replaces the carried value
                                proxyHost = value;
                            }
                            // A valid form sends its request and leaves via the label, so errors
                            // are shown only when validation failed.
                            if (valid != 0) {
                                switch (screenId) {
                                    case 1: {
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        // The code is -1 when no option was chosen or it matches
                                        // the stored "none" entry; other payloads must parse as
                                        // integers.
                                        int code = selectedCode != null && !selectedCode.equals(GraphicsHelper.getStoredString(218)) ? Integer.parseInt(selectedCode) : -1;
                                        // accountName is passed only in the slot matching
                                        // accountType 2, 3, 4, 6 or 7; all other slots stay null.
                                        dispatcher.addContact(null, null, null, accountType != 3 ? null : accountName, accountType == 2 ? accountName : null, accountType == 4 ? accountName : null, accountType != 6 ? null : accountName, accountType != 7 ? null : accountName, code, false, null);
                                        break submit;
                                    }
                                    case 9:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.updateContact(displayName, mobile, userName, homePhone, officePhone, email, address, notes, currentBuddy.contactId, currentBuddy.groupId);
                                        break submit;
                                    case 13:
                                        if (!manualLogin) {
                                            reconnectRequested = true;
                                        }
                                        if (useProxy == 0) {
                                            if (useGateway != 0) {
                                                connectionMode = 1;
                                                ServerLink.gatewayUrl = proxyHost;
                                                if (!proxyHost.startsWith("http://")) {
                                                    ServerLink.gatewayUrl = new StringBuffer().append("http://").append(proxyHost).toString();
                                                }
                                                if (!proxyHost.endsWith("/")) {
                                                    ServerLink.gatewayUrl = new StringBuffer().append(ServerLink.gatewayUrl).append("/").toString();
                                                }
                                            }
                                        } else {
                                            connectionMode = 2;
                                            ServerLink.proxyHost = proxyHost;
                                            ServerLink.proxyPort = proxyPort;
                                        }
                                        showDialog(1, GraphicsHelper.getStoredString(308));
                                        dispatcher.sendRequest((short) 2);
                                        break submit;
                                    case 14:
                                        showProgress(GraphicsHelper.getStoredString(263));
                                        dispatcher.lookupUser(mobile);
                                        break submit;
                                    case 15:
                                        loginWithCredentials(userName, password);
                                        break submit;
                                    case 17:
                                        showProgress(GraphicsHelper.getStoredString(264));
                                        // The focused button decides what is sent: one saves both
                                        // numbers to records "27" and "28" and registers them, the
                                        // other registers with flag 0.
                                        if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(47))) {
                                            replaceRecord("27", this.chatTree.recordValue(1));
                                            replaceRecord("28", this.chatTree.recordValue(4));
                                            // Without system keys the last argument is 1;
                                            // otherwise it is setting 15 as saved by the check box
                                            // above.
                                            dispatcher.placeCall(ownStatus, ownNickname, 1, !usingSystemKeys ? 1 : getFlag(15));
                                            break submit;
                                        }
                                        if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(78))) {
                                            dispatcher.placeCall(ownStatus, ownNickname, 1, 0);
                                        }
                                        break submit;
                                    case 23:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.invite(mobile, displayName);
                                        break submit;
                                    case 30:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.register(accountName, password, mobile, ChatTree.formValues.getString((short) 2), referral);
                                        break submit;
                                    case 40:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.sendPacket((short) 205, mobile);
                                        break submit;
                                    case 52: {
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        int code = selectedCode != null && !selectedCode.equals(GraphicsHelper.getStoredString(218)) ? Integer.parseInt(selectedCode) : -1;
                                        dispatcher.addContact(displayName, mobile, null, null, null, null, null, null, code, false, null);
                                        break submit;
                                    }
                                    case 53:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        // Privacy byte 1 when the focused row has this name, else
                                        // 0; the two flags are sent as 0 or 1 bytes.
                                        dispatcher.setPrivacy(pendingName, (byte) (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(4)) ? 1 : 0), (byte) (searchableFlag ? 1 : 0), (byte) (contactableFlag ? 1 : 0));
                                        break submit;
                                    case 57: {
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        int code = selectedCode != null && !selectedCode.equals(GraphicsHelper.getStoredString(218)) ? Integer.parseInt(selectedCode) : -1;
                                        dispatcher.addContact(null, null, accountName, null, null, null, null, null, code, privateFlag, null);
                                        break submit;
                                    }
                                    default:
                                        break submit;
                                }
                            }
                            alerts.addElement(errors);
                            break;
                        }
                        // Screen 17 requests list 4 and screen 30 list 5 after the form is
                        // handled.
                        if (screenId != 17) {
                            if (screenId == 30) {
                                showProgress(GraphicsHelper.getStoredString(264));
                                dispatcher.requestList(5);
                            }
                            break;
                        }
                        showProgress(GraphicsHelper.getStoredString(264));
                        dispatcher.requestList(4);
                        break;
                    }
                    case 43:
                        if (!this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(183))) {
                            if (!this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(248))) {
                                if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(56))) {
                                    showProgress(GraphicsHelper.getStoredString(264));
                                    dispatcher.downloadLanguageList("http://www.chatportal.example/sites/resources/language/l");
                                }
                            } else {
                                showDialog(1, GraphicsHelper.getStoredString(264));
                                dispatcher.checkForUpdate();
                            }
                        } else {
                            screenId = 15;
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    case 45:
                    case 47:
                        // On screen 47 the first press captures; only a press with data present
                        // goes on to send.
                        if (screenId == 47 && fileTransfer.state == 0) {
                            fileTransfer.capture();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        // Dialog type -1 means the captured data goes into the current chat as a
                        // media message of type 2.
                        if (dialogType == -1) {
                            synchronized (tabs) {
                                ChatItem chat = tabs.chatAt(tabs.current);
                                chat.resetUnread();
                                chat.appendMessage(0, config.getString((short) 1), GraphicsHelper.getStoredString(282), null, (short) 1, -1, -1, null);
                                if (chat.contactId() == -1) {
                                    if (chat.chatId == null) {
                                        if (chat.contactId() == -1 && chat.chatId == null) {
                                            dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), GraphicsHelper.getStoredString(282), screenId == 45 ? cameraView.data : fileTransfer.data, (short) 2, -1);
                                        }
                                    } else {
                                        dispatcher.sendChatMessage((short) chat.serviceType(), chat.chatId, null, chat.chatType(), screenId == 45 ? cameraView.data : fileTransfer.data, (short) 2, -1);
                                    }
                                } else {
                                    dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), GraphicsHelper.getStoredString(282), screenId == 45 ? cameraView.data : fileTransfer.data, (short) 2, -1);
                                }
                            }
                            screenId = 6;
                            break;
                        }
                        // Type 26 uploads for a contact; a contact response code 3 is sent as 1,
                        // and a missing response aborts without upload.
                        if (dialogType == 26) {
                            short kind = 1;
                            if (contact != null) {
                                String[] response = contact.selectFocused();
                                if (response == null) {
                                    return;
                                }
                                kind = Short.parseShort(response[0]);
                                if (kind == 3) {
                                    kind = 1;
                                }
                            }
                            showProgress(GraphicsHelper.getStoredString(238));
                            dispatcher.uploadPhoto((short) 1, screenId == 45 ? cameraView.data : fileTransfer.data, kind, (byte) 0);
                            screenId = 48;
                            dialogType = -1;
                            return;
                        }
                        // Type 55 uploads the picture as the own display picture.
                        if (dialogType == 55) {
                            showProgress(GraphicsHelper.getStoredString(238));
                            dispatcher.uploadPhoto((short) 1, screenId == 45 ? cameraView.data : fileTransfer.data, (short) -1, (byte) 1);
                            screenId = 10;
                            dialogType = -1;
                            return;
                        }
                        return;
                    case 48:
                        // linkParts holds the contact's reply: index 0 is a code, index 1 the
                        // target and index 2 extra data.
                        linkParts = contact.selectFocused();
                        clearMenus();
                        if (linkParts != null) {
                            // Code "2" means a photo was chosen: either it becomes the display
                            // picture or it is sent into the chat found again by type and peer.
                            if (linkParts[0].equals("2")) {
                                if (dialogType == 55) {
                                    tabs.close(tabs.indexOfContact(contact));
                                    tabs.show(tabs.findTab(1));
                                    dispatcher.updateDisplayPicture(linkParts[1], config.getString((short) 3));
                                    // The cached display picture is dropped so the new one is
                                    // loaded on next paint.
                                    displayPicture = null;
                                    config.put(new ChatItem((short) 3, linkParts[1]));
                                    savePreferences();
                                    dialogType = -1;
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                synchronized (tabs) {
                                    int chatIndex = tabs.findChatTab(photoChatType, pendingNick);
                                    // When the chat was closed meanwhile the photo is not sent.
                                    if (chatIndex == -1) {
                                        return;
                                    }
                                    ChatItem chat = tabs.chatAt(chatIndex);
                                    chat.appendMessage(0, config.getString((short) 1), GraphicsHelper.getStoredString(282), null, (short) 1, -1, -1, null);
                                    if (chat.contactId() == -1) {
                                        if (chat.chatId == null) {
                                            if (chat.contactId() == -1 && chat.chatId == null) {
                                                dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), linkParts[1], null, (short) 5, chat.code);
                                            }
                                        } else {
                                            dispatcher.sendChatMessage((short) chat.serviceType(), chat.chatId, linkParts[1], chat.chatType(), null, (short) 5, chat.code);
                                        }
                                    } else {
                                        dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), linkParts[1], null, (short) 5, chat.code);
                                    }
                                }
                                tabs.close(tabs.indexOfContact(contact));
                            } else if (!linkParts[0].equals("0") && !linkParts[0].equals("1")) {
                                if (linkParts[0].equals("4")) {
                                    dialogType = 32;
                                    addMessage(GraphicsHelper.getStoredString(122), 32, GraphicsHelper.getStoredString(81), screenId, 5, -1);
                                } else {
                                    menuItems.addElement(createDialogMenu(26));
                                }
                            } else if (linkParts[1].startsWith("mig33:")) {
                                linkParts[1] = linkParts[1].substring(linkParts[1].indexOf("mig33:"), linkParts[1].length());
                                handleAppLink(linkParts[1], contact);
                            } else {
                                fetchUrl(linkParts[1], linkParts[2], true, true, contact);
                            }
                        }
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    case 49:
                        screenId = 54;
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    default:
                        return;
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            // Choice -1 marks a plain confirmation; dialogType decides what it confirms.
            if (openAlert.choice == -1) {
                switch (dialogType) {
                    case 12:
                        popAlert();
                        screenId = 15;
                        break;
                    case 14:
                        // Logging out clears the session key and login flag before disconnecting
                        // with reason 3.
                        sessionKey = null;
                        loggedIn = false;
                        popAlert();
                        dialogType = 0;
                        disconnect(3);
                        tabs.select(tabs.findTab(2), false);
                        break;
                    case 15:
                        if (hasText(inputBox)) {
                            trimTrailingNul();
                            showProgress(GraphicsHelper.getStoredString(260));
                            dispatcher.sendPacket((short) 205, inputBox.getString());
                            return;
                        }
                        return;
                    case 18:
                        if (returnToContacts) {
                            returnToContacts = false;
                            screenId = 10;
                        } else {
                            disconnect(1);
                        }
                        popAlert();
                        break;
                    case 20:
                        disconnect(1);
                        break;
                    case 21: {
                        popAlert();
                        showProgress(GraphicsHelper.getStoredString(238));
                        clearMenus();
                        // The open chat with this buddy is closed before the delete packet 406 is
                        // sent.
                        int chatIndex = tabs.indexOf(currentBuddy.userName);
                        if (chatIndex > 0) {
                            tabs.close(chatIndex);
                        }
                        dispatcher.sendContactPacket((short) 406, currentBuddy.contactId);
                        return;
                    }
                    case 22:
                        showProgress(GraphicsHelper.getStoredString(238));
                        dispatcher.sendGroupPacket((short) 409, currentGroup.groupId);
                        return;
                    case 23:
                        popAlert();
                        clearMenus();
                        screenId = 41;
                        break;
                    case 28:
                        popAlert();
                        showInfo(errorText);
                        break;
                    case 29:
                        popAlert();
                        showProgress(GraphicsHelper.getStoredString(261));
                        dispatcher.placeCall(errorText, pendingTarget, 0, 1);
                        break;
                    case 30:
                        menuSelection = 3;
                        // The store is created on first use; each service gets two empty keys
                        // written, e.g. service 85 uses keys 15 and 16.
                        if (settingsStore == null) {
                            settingsStore = new ChatSession((short) 906);
                        }
                        if (menuState == 85) {
                            showProgress(GraphicsHelper.getStoredString(257));
                            settingsStore.put(new ChatItem((short) 15, ""));
                            settingsStore.put(new ChatItem((short) 16, ""));
                        } else if (menuState == 86) {
                            showProgress(GraphicsHelper.getStoredString(258));
                            settingsStore.put(new ChatItem((short) 18, ""));
                            settingsStore.put(new ChatItem((short) 19, ""));
                        } else if (menuState == 88) {
                            showProgress(GraphicsHelper.getStoredString(253));
                            settingsStore.put(new ChatItem((short) 21, ""));
                            settingsStore.put(new ChatItem((short) 22, ""));
                        } else if (menuState == 87) {
                            showProgress(GraphicsHelper.getStoredString(254));
                            settingsStore.put(new ChatItem((short) 24, ""));
                            settingsStore.put(new ChatItem((short) 25, ""));
                        } else if (menuState == 89) {
                            showProgress(GraphicsHelper.getStoredString(365));
                            settingsStore.put(new ChatItem((short) 27, ""));
                            settingsStore.put(new ChatItem((short) 28, ""));
                        }
                        dispatcher.sendImAccounts((byte) 1);
                        break;
                    case 43:
                        popAlert();
                        if (confirmQueue.size() > 0) {
                            confirmQueue.removeElementAt(0);
                        }
                        break;
                    case 61:
                        // exitRequested is set before notify so the waiting thread sees it on
                        // wake-up.
                        exitRequested = true;
                        clearMenus();
                        popAlert();
                        showProgress(GraphicsHelper.getStoredString(238));
                        synchronized (this) {
                            try {
                                notify();
                            } catch (Exception e) {
                            }
                            break;
                        }
                    default:
                        popAlert();
                        break;
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            switch (openAlert.choice) {
                case 107:
                    dispatcher.blockUser(tabs.chatAt(tabs.current).userName(), true);
                    popAlert();
                    clearMenus();
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                default:
                    break;
            }
        } else if (command == editCommand) {
            // Dialog type 50 is the default edit purpose; some screens replace it below.
            dialogType = 50;
            switch (screenId) {
                case 1:
                case 9:
                case 13:
                case 15:
                case 23:
                case 30:
                case 52:
                case 53:
                case 57: {
                    if (this.chatTree.typeAt(this.chatTree.focus()) != 0 && this.chatTree.typeAt(this.chatTree.focus()) != 1
                            && this.chatTree.typeAt(this.chatTree.focus()) != 16 && this.chatTree.typeAt(this.chatTree.focus()) != 9) {
                        if (this.chatTree.typeAt(this.chatTree.focus()) == 6) {
                            // On screen 13 rows 6 and 7 act as a pair of radio buttons: checking
                            // one clears the other.
                            if (screenId == 13) {
                                if (this.chatTree.focus() != 6) {
                                    if (this.chatTree.focus() == 7) {
                                        this.chatTree.setChecked(7, true);
                                        this.chatTree.setChecked(6, false);
                                    }
                                } else {
                                    this.chatTree.setChecked(6, true);
                                    this.chatTree.setChecked(7, false);
                                }
                            } else {
                                this.chatTree.setChecked(this.chatTree.focus(), !this.chatTree.isChecked(this.chatTree.focus()));
                            }
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        break;
                    }
                    // On form 9 the user name field cannot be edited.
                    if (screenId == 9 && this.chatTree.typeAt(this.chatTree.focus()) == 0
                            && this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(197))) {
                        break;
                    }
                    if (screenId == 13 && this.chatTree.typeAt(this.chatTree.focus()) == 0
                            && this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(233))) {
                        String name = this.chatTree.nameAt(this.chatTree.focus());
                        String value = this.chatTree.valueAt(this.chatTree.focus()) != null ? this.chatTree.valueAt(this.chatTree.focus()) : "";
                        showTextBox(name, value, 320, TextField.NUMERIC, dialogType);
                        return;
                    }
                    if (screenId != 9) {
                        if (screenId == 15) {
                            dialogType = 9;
                        }
                    } else {
                        dialogType = 11;
                    }
                    String name = this.chatTree.nameAt(this.chatTree.focus());
                    String value = this.chatTree.valueAt(this.chatTree.focus()) != null ? this.chatTree.valueAt(this.chatTree.focus()) : "";
                    int constraints;
                    if (!this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(199))) {
                        if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(227)) && screenId != 30) {
                            constraints = TextField.PASSWORD;
                        } else {
                            constraints = TextField.ANY;
                        }
                    } else {
                        constraints = TextField.PHONENUMBER;
                    }
                    showTextBox(name, value, 320, constraints, dialogType);
                    return;
                }
                case 17:
                    if (this.chatTree.typeAt(this.chatTree.focus()) != 3) {
                        if (this.chatTree.typeAt(this.chatTree.focus()) == 6) {
                            ChatItem field = (ChatItem) this.chatTree.items.elementAt(this.chatTree.focus());
                            this.chatTree.setChecked(this.chatTree.focus(), !field.checked);
                        }
                    } else {
                        menuItems.addElement(buildStatusMenu());
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                default: {
                    int constraints = TextField.ANY;
                    dialogType = 27;
                    if (screenId != 23) {
                        if (screenId == 52) {
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(199))) {
                                constraints = TextField.PHONENUMBER;
                            }
                        } else if (screenId == 17) {
                            if (this.chatTree.typeAt(this.chatTree.focus()) == 6) {
                                this.chatTree.setChecked(this.chatTree.focus(), !this.chatTree.isChecked(this.chatTree.focus()));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            dialogType = 6;
                            constraints = TextField.ANY;
                        } else if (screenId != 40) {
                            if (screenId == 14) {
                                constraints = TextField.PHONENUMBER;
                                dialogType = 24;
                            }
                        } else {
                            dialogType = 15;
                            constraints = TextField.PHONENUMBER;
                        }
                    } else if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(199))) {
                        constraints = TextField.PHONENUMBER;
                    }
                    String name = this.chatTree.nameAt(this.chatTree.focus());
                    String value = this.chatTree.valueAt(this.chatTree.focus()) != null ? this.chatTree.valueAt(this.chatTree.focus()) : "";
                    showTextBox(name, value, 320, constraints, dialogType);
                    return;
                }
            }
        } else if (command == exitCommand) {
            // Outside screens 15 and 49 exit first sends packet 300 and waits for its reply; on
            // those two screens it quits at once.
            if (screenId != 15 && screenId != 49) {
                dialogType = 68;
                showProgress(GraphicsHelper.getStoredString(182));
                dispatcher.sendRequest((short) 300);
                return;
            }
            midlet.quit();
        }
    }

    private void showInfo(String value) {
        // One text alone is a number, as for the "call" link.
        showInfo(null, value);
    }

    private ChatItem createTabMenu() {
        // The tab list: the entry is offered only while the handler's root menu has items.
        return tabs.getTabMenu();
    }

    private ChatItem createPresenceMenu() {
        return createFilterMenu();
    }

    private void composeSmsToBuddy(BuddyInfo buddy) {
        // The text of an SMS, as for the "sms" link; the number box that follows the text offers
        // the selected buddy's mobile.
        composeSms(null);
    }

    private void openMoodEditor() {
        editStatusMessage();
    }

    private void removeSelectedEntry() {
        // The checked names are saved again, so a removed room is no longer kept.
        activeMenu.remove(activeMenu.itemAt(activeMenu.selected));
        copySelectedNames();
    }

    private void saveCheckedRooms() {
        copySelectedNames();
    }

    private String currentUserName() {
        return config.getString((short) 1);
    }

    private void handleSelection(String selection, int index) {
        // paint has already recorded the selection in lastSelection; nothing else is kept for it.
    }

    /**
     * Clears the flags this paint has served; a request made while it ran keeps its flags, so the
     * paint that request asked for still draws.
     */
    private void finishPaint() {
        if (repaintRequests != paintedRequests) {
            return;
        }
        repaintFlags = 0;
    }

    private void openInviteForm(String s) {
        // The invite form (23): a name and a mobile number, sent with invite.
        openContactSearch();
    }
}
