package com.quavovia.Roshan;

import a.BaseScreen;
import a.DisplayManager;
import a.RecordStores;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import tyg.a.AccountSettings;
import tyg.a.BuddyInfo;
import tyg.a.BuddyList;
import tyg.a.ChatItem;
import tyg.a.ChatSession;
import tyg.a.ChatTree;
import tyg.a.ContactItem;
import tyg.a.ContactList;
import tyg.a.Display;

public final class SettingsScreen extends BaseScreen implements CommandListener, Runnable {

	private static boolean busy;
	private static int repaintFlags;
	private static int captureRetries;
	private static String[] commandArgs;
	private static ChatSession settings;
	private static String pendingNotice;
	private static String pendingInput;
	private static String pendingReply;
	private static Vector pendingCommands;
	public static String appVersion;
	public static boolean hasPending;
	public static int connectionType;
	public static String deviceModel;
	public static int lastSelected;
	public static boolean groupMode;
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
	public static boolean isCallActive;
	public static Font smallFont;
	public static ChatSession activeCommand;
	public static String caption;
	public static boolean isBlocked;
	public static int canvasWidth;
	public static String statusText;
	public static ChatSession config;
	public static boolean soundEnabled;
	public static int canvasHeight;
	public static String errorText;
	public static int contentWidth;
	public static boolean vibrateEnabled;
	public static String pendingTarget;
	public static int menuMode;
	public static boolean hasEmail;
	public static String notice;
	public static int deviceType;
	public static boolean hasOption2;
	public static String title;
	public static int spaceWidth;
	public static boolean hasFavorite;
	public static int counterWidth;
	public static boolean hasAddress;
	public static String ownNickname;
	public static boolean backlightOn;
	public static int ellipsisWidth;
	public static String lastIndex;
	public static int listTop;
	public static String lastError;
	public static boolean initialized;
	public static int fontHeight = 12;
	public static boolean keepAlive;
	public static int footerTop;
	public static boolean loggedIn;
	public static int formWidth = 25;
	public static boolean offlineMode;
	public static int scrollOffset;
	public static int screenId;
	public static int selectedIndex;
	public static int itemCount;
	public static int dialogType;

	private Command helpCommand;
	private Command pendingCommand;
	private boolean reinitRequested;
	private int mode;
	private boolean notifyWaiters;
	private int busyCount;
	private boolean firstRun;
	private int pendingIndex;
	private boolean paused;
	private boolean closing;
	private Command backCommand;
	private Main midlet;
	private Display display;
	private ContactItem contactItem;
	private ChatItem selectedItem;
	private TextBox inputBox;
	private Thread worker;
	private Config dispatcher;
	private Command[] commands;
	private Command selectCommand;
	private TextBox inputBox2;
	private Command cancelCommand;
	private ChatItem rootItem;
	private Command openCommand;
	private Command okCommand;
	private Command refreshCommand;
	private Command exitCommand;
	private Command dismissCommand;
	private Command viewCommand;
	private Command nextCommand;
	private Command closeCommand;
	private Command deleteCommand;
	private Command backCommand2;
	private Command retryCommand;
	private Vector audioTypes;
	private String pendingText;
	private Command listCommand;
	private Vector recentItems;
	private Command moreCommand;
	private Vector queuedItems;
	private Command cancelCommand3;
	private Vector sessionStack;
	private Command browseCommand;
	private Command cancelCommand2;
	private Command homeCommand;
	private Command reloadCommand;
	public ChatSession currentSession;
	public Vector contactItems;
	public Vector incoming;
	public ChatTree activeDialog;
	public long lastSeenTime;
	public Form detailForm;
	public DisplayManager display2;
	public Vector contactList;
	public BuddyInfo menuScreen;
	public BuddyList buddyList;
	public AccountSettings accountSettings;
	public ContactList actionHandler;
	public StringTable requestQueue;
	public ChatItem activeMenu;
	public Vector groupList;
	public BuddyInfo currentBuddy;
	public Hashtable itemCache;
	public ChatTree loadingNotice;
	public Vector favorites;
	public ChatTree chatTree;
	public ChatItem focusedItem;
	public Vector blocked;
	public ChatTree overlayDialog;
	public Vector contactGroups;
	public Vector accountItems;
	public Vector emoticonItems;
	public Vector online;
	public Vector offline;
	public Vector historyItems;
	public Vector pendingItems;
	public Vector alerts;
	public Vector attachments;
	public boolean needsRefresh;
	public boolean ready;
	public boolean dirty;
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

	static {
		ownPresence = 1;
		errorText = "";
		pendingTarget = "";
	}
	
	// Maps a status code to its counterpart; unknown codes map to 1
	private static byte decodeState(byte state) {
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
	public static final byte encodeState(byte state2) {
		switch (state2) {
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
	
	public final void clearHistory() {
		synchronized(historyItems) {
			historyItems.removeAllElements();
		}
	}
	
	/**
	 * Does nothing when the history is empty.
	 */
	private void popHistory() {
		synchronized(historyItems) {
			if (!historyItems.isEmpty())
				historyItems.removeElementAt(historyItems.size() - 1);
		}
	}
	
	/**
	 * Does nothing when there are no pending items.
	 */
	public final void popPending() {
		synchronized(pendingItems) {
			if (!pendingItems.isEmpty())
				pendingItems.removeElementAt(pendingItems.size() - 1);
		}
	}
	
	/**
	 * Returns null when the history is empty, instead of throwing.
	 */
	public final ChatItem peekHistory() {
		synchronized(historyItems) {
			if (!historyItems.isEmpty())
				return (ChatItem)historyItems.lastElement();
			return null;
		}
	}
	
	private ChatItem peekPending() {
		synchronized(pendingItems) {
			if (pendingItems.isEmpty())
				return null;
			return (ChatItem)pendingItems.lastElement();	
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
	
	public final void pushState(ChatSession state2) {
		synchronized(sessionStack) {
			sessionStack.addElement(state2);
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
	
	public final void dial(String str) 
	{
		try 
		{
			// The app exits only when the platform says it must close before the call can go
			// ahead. Otherwise it keeps running.
			if (midlet.platformRequest("tel:" + str))
				midlet.notifyDestroyed();
		} catch (Exception _ex) {
			addMessage(StringTable.getString(315), dialogType, StringTable.getString(120), screenId, 21, -1);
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
			addMessage((new StringBuffer()).append(StringTable.getString(317)).append(e.getMessage()).toString(), dialogType, StringTable.getString(120), screenId, 2, -1);
		}
	}
	
	/**
	 * The id and value are also kept as decimal strings in lastIndex and lastError. For example,
	 * id 3 is stored as "3".
	 */
	public final void sendRecord(int id, long value) {
		lastIndex = (new StringBuffer()).append("").append(id).toString();
		lastError = (new StringBuffer()).append("").append(value).toString();
		// Request type 420 carries the id as item 1 and the value as item 2.
		ChatSession session = new ChatSession((short) 420);
		session.addItem(new ChatItem((short) 1, id));
		session.addItem(new ChatItem((short) 2, value));
		requestQueue.enqueue(session);
	}
	
	/**
	 * The code must be followed by a space to match. An empty string returns -1 without searching.
	 */
	public static int indexOfToken(short aShort, String s) {
		if (s.length() != 0)
			return s.indexOf((new StringBuffer()).append(aShort).append(" ").toString());
		else
			return -1;
	}
	
	/**
	 * Relative paths are resolved against config string 9, with a square size taken from
	 * formWidth. With the default width of 25, "x.png" becomes the base followed by
	 * "x.png?w=25&h=25&a=1&c=1". Anything starting with "http", including https, is returned
	 * unchanged.
	 */
	public static String buildImageUrl(String url) {
		if (!url.startsWith("http"))
			return (new StringBuffer()).append(config.getString((short) 9)).append(url).append("?w=").append(formWidth).
					append("&h=").append(formWidth).append("&a=1&c=1").toString();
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
	 * This applies only to phone-number constraint boxes (constraint value 3), and removes at most
	 * one trailing NUL character.
	 */
	private void trimTrailingNul() {
		if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0 && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0')
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
	}
	
	public final void setCancelVisible(boolean flag) {
		// The command is removed first so that showing it twice never adds a duplicate.
		inputBox2.removeCommand(cancelCommand3);
		if (flag)
			inputBox2.addCommand(cancelCommand3);
	}
	
	public final synchronized void startSession(String target, int status) {
		// Only one session open can be pending at a time, and only while Config.enabled is set.
		// Further calls are ignored until clearNotice resets pendingNotice.
		if (pendingNotice == null && Config.enabled) {
			pendingNotice = target;
			dispatcher.openSession(target, status);
		}
	}
	
	public final void sendAction(int command, int param) {
		actionHandler.performAction(command, param);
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
		setOkVisible(true);
	}
	
	public final void cleanup() {
		StringTable.reset();
		accountSettings.clear();
		actionHandler.clear();
		activeMenu.clear();
		imageCache.clear();
	}
	
	public final void refresh() {
		actionHandler.refresh();
	}
	
	private ChatItem getCurrentItem() {
		return actionHandler.getSelectedItem();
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
	
	private void showMessage() {
		showDialog(StringTable.getString(323), StringTable.getString(162), 320, 0, 54);
	}
	
	public static final void resetStore() {
		try {
			RecordStores.clearStore("32", -94, 0);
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
			midlet.display.vibrate(500);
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
		repaint();
	}
	
	public final void addItem(ChatItem item) {
		item.layout();
		historyItems.addElement(item);
	}
	
	/**
	 * This overwrites the global dialogType and screenId, which affects every later reader of
	 * those fields.
	 */
	public final void addMessage(String text, int type, String dialogName, int screen, int itemId, int value) {
		SettingsScreen.dialogType = type;
		SettingsScreen.screenId = screen;
		ChatItem node = new ChatItem(itemId, dialogName, false, false);
		node.extra = value;
		node.setText(text);
		pendingItems.addElement(node);
	}
	
	/**
	 * Options are added only while their flag is false. The ids 85 to 89 are the same ones that
	 * getOptionLabel and requestNextOption check.
	 */
	private static ChatItem buildMenu(boolean flag, String s) {
		ChatItem menu = new ChatItem(27, s, false);
		if (!hasEmail) 
			menu.addOption(-1, StringTable.getString(206), (byte) 1, null, 85, false, null);
		if (!hasOption2)
			menu.addOption(-1, StringTable.getString(344), (byte)1, null, 86, false, null);
		if (!hasFavorite)
			menu.addOption(-1, StringTable.getString(141), (byte)1, null, 87, false, null);
		if (!groupMode)
			menu.addOption(-1, StringTable.getString(18), (byte)1, null, 88, false, null);
		if (!hasAddress)
			menu.addOption(-1, StringTable.getString(363), (byte)1, null, 89, false, null);
		menu.layout();
		return menu;
	}
	
	// Reads a stored flag, storing a default first when it is missing
	public static int getFlag(int index) {
		if (settings == null)
			loadPreferences();
		// Indexes not named in the switch default to 1.
		int value = 1;
		// The first read of a missing flag stores its default, so later reads return that stored
		// value. For index 5 this means the value of hasOption2 at the first read is kept even if
		// hasOption2 changes afterwards.
		if (settings.getInteger((short) index) == null) {
			switch (index) {
				case 5:
					value = hasOption2 ? 1 : 0;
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
			settings.addItem(new ChatItem((short) index, value));
			return value;
		} else {
			return settings.getInteger((short) index);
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
		if (menuSelection == 85)
			return StringTable.getString(206);
		if (menuSelection == 86)
			return StringTable.getString(344);
		if (menuSelection != 87) {
			if (menuSelection == 88)
				return StringTable.getString(18);
			if (menuSelection == 89)
				return StringTable.getString(363);
			return null;
		}
		return StringTable.getString(141);
	}
	
	public final synchronized void requestNextOption() {
		// The options are tried in a fixed order, 85 through 89. The "<=" tests let a lower
		// current selection jump forward to the next enabled option. The first branch fires only
		// when the selection is exactly 85, and it leaves menuSelection as it is.
		if (getFlag(4) == 1 && menuSelection == 85 && hasEmail) {
			dispatcher.sendRequest((short) 206, 2, 1, false);
			return;
		}
		if (getFlag(5) == 1 && menuSelection <= 86 && hasOption2) {
			menuSelection = 86;
			dispatcher.sendRequest((short) 206, 4, 1, false);
			return;
		}
		if (getFlag(3) == 1 && menuSelection <= 87 && hasFavorite) {
			menuSelection = 87;
			dispatcher.sendRequest((short) 206, 6, 1, false);
			return;
		}
		if (getFlag(7) == 1 && menuSelection <= 88 && groupMode) {
			menuSelection = 88;
			dispatcher.sendRequest((short) 206, 3, 1, false);
			return;
		}
		if (getFlag(21) == 1 && menuSelection <= 89 && hasAddress) {
			menuSelection = 89;
			dispatcher.sendRequest((short) 206, 7, 1, false);
			return;
		}
		// No option is both enabled by its flag and available, so the walk ends with menuState 4.
		menuState = 4;
	}
	
	public final void createCommands() {
		// Every old command is detached before new ones are built. Otherwise stale instances, such
		// as ones with labels from a previous string table, would stay on the screen.
		removeCommand(okCommand);
		removeCommand(selectCommand);
		removeCommand(openCommand);
		removeCommand(refreshCommand);
		removeCommand(helpCommand);
		removeCommand(viewCommand);
		removeCommand(backCommand);
		removeCommand(cancelCommand);
		removeCommand(exitCommand);
		removeCommand(nextCommand);
		removeCommand(closeCommand);
		removeCommand(listCommand);
		removeCommand(moreCommand);
		removeCommand(cancelCommand3);
		removeCommand(browseCommand);
		removeCommand(retryCommand);
		removeCommand(deleteCommand);
		removeCommand(backCommand2);
		removeCommand(cancelCommand2);
		removeCommand(homeCommand);
		removeCommand(reloadCommand);
		removeCommand(dismissCommand);
		// Type 4 is Command.OK and type 2 is Command.BACK, which decides the soft-key side each
		// command lands on.
		okCommand = new Command(StringTable.getString(281), 4, 1);
		selectCommand = new Command(StringTable.getString(191), 4, 1);
		openCommand = new Command(StringTable.getString(278), 4, 1);
		refreshCommand = new Command(StringTable.getString(106), 4, 1);
		helpCommand = new Command(StringTable.getString(88), 4, 1);
		viewCommand = new Command(StringTable.getString(53), 4, 1);
		backCommand = new Command(StringTable.getString(74), 2, 1);
		cancelCommand = new Command(StringTable.getString(29), 2, 1);
		exitCommand = new Command(StringTable.getString(121), 2, 1);
		nextCommand = new Command(StringTable.getString(348), 4, 1);
		closeCommand = new Command(StringTable.getString(214), 2, 1);
		listCommand = new Command(StringTable.getString(153), 4, 1);
		moreCommand = new Command(StringTable.getString(154), 4, 1);
		cancelCommand3 = new Command(StringTable.getString(60), 4, 1);
		browseCommand = new Command(StringTable.getString(155), 4, 1);
		retryCommand = new Command(StringTable.getString(103), 4, 1);
		deleteCommand = new Command(StringTable.getString(222), 4, 1);
		backCommand2 = new Command(StringTable.getString(52), 2, 1);
		cancelCommand2 = new Command(StringTable.getString(29), 2, 1);
		homeCommand = new Command(StringTable.getString(342), 2, 1);
		reloadCommand = new Command(StringTable.getString(251), 4, 1);
		dismissCommand = new Command(StringTable.getString(244), 2, 1);
	}
	
	private void removeCommands() {
		removeCommand(openCommand);
		removeCommand(selectCommand);
		removeCommand(backCommand);
		removeCommand(refreshCommand);
		removeCommand(helpCommand);
		removeCommand(exitCommand);
		removeCommand(cancelCommand);
		removeCommand(viewCommand);
		removeCommand(nextCommand);
		removeCommand(closeCommand);
		removeCommand(listCommand);
		removeCommand(retryCommand);
		removeCommand(deleteCommand);
		removeCommand(backCommand2);
		removeCommand(cancelCommand2);
		removeCommand(homeCommand);
		removeCommand(reloadCommand);
		removeCommand(dismissCommand);
		clearSoftKeys();
	}
	
	private void showInputBox() {
		dialogType = 7;
		clearHistory();
		clearSoftKeys();
		inputBox2.setString("");
		display2.setCurrent(inputBox2);
		// The OK command is recorded as pending, so the next confirmation is treated as OK for
		// this box.
		pendingCommand = okCommand;
	}
	
	private void showInfoPanel() {
		screenId = 23;
		chatTree = new ChatTree(StringTable.getString(158), 23, null, null);
		clearHistory();
		requestRepaint(Integer.MAX_VALUE);
	}
	
	private void showAccountPanel() {
		screenId = 1;
		chatTree = new ChatTree(StringTable.getString(372), 1, null, accountSettings.getContext());
		clearHistory();
		requestRepaint(Integer.MAX_VALUE);
	}
	
	private void showStatusPanel() {
		screenId = 52;
		chatTree = new ChatTree(StringTable.getString(15), 52, null, accountSettings.getContext());
		clearHistory();
		requestRepaint(Integer.MAX_VALUE);
	}
	
	private void showDetailPanel(String s) {
		screenId = 57;
		chatTree = new ChatTree(StringTable.getString(11), 57, s, accountSettings.getContext());
		clearHistory();
		requestRepaint(Integer.MAX_VALUE);
	}
	
	private synchronized void openDefaultDialog(String s) {
		activeDialog = new ChatTree(this, 3, s);
		display2.setCurrent(this);
		requestRepaint(Integer.MAX_VALUE);
		activeDialog.start();
	}
	
	private synchronized void openDialog(int type, String s) {
		activeDialog = new ChatTree(this, type, s);
		display2.setCurrent(this);
		// A type 4 dialog redraws only the overlay bit (16). Every other type redraws everything.
		if (type != 4)
			requestRepaint(Integer.MAX_VALUE);
		else
			requestRepaint(16);
		activeDialog.start();
	}
	
	private static ChatItem buildOptionsMenu() {
		int style;
		// Every option uses style 2 when Config is disabled and style 1 otherwise.
		if (!Config.enabled)
			style = 2;
		else
			style = 1;
		ChatItem menu = new ChatItem(62, StringTable.getString(190), false);
		menu.addOption(-1, StringTable.getString(210), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(374), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(287), (byte) style, null, -1, true, null);
		menu.addOption(-1, StringTable.getString(55), (byte) style, null, -1, true, null);
		menu.addOption(-1, StringTable.getString(371), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(209), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(54), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(92), (byte) style, null, -1, true, null);
		menu.layout();
		return menu;
	}
	
	private static ChatItem buildAlertsMenu() {
		int style;
		// The same style rule as in buildOptionsMenu applies here.
		if (!Config.enabled)
			style = 2;
		else
			style = 1;
		ChatItem menu = new ChatItem(62, StringTable.getString(235), false);
		menu.addOption(-1, StringTable.getString(239), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(211), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(43), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(237), (byte) style, null, -1, false, null);
		menu.addOption(-1, StringTable.getString(187), (byte) style, null, -1, false, null);
		menu.layout();
		return menu;
	}
	
}
