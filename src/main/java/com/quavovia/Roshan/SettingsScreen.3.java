package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

import app.core.ContactList;
import app.core.ContactItem;
import app.core.BuddyInfo;
import app.core.BuddyList;
import app.core.AccountSettings;
import app.core.ChatSession;
import app.core.ChatItem;

public final class SettingsScreen extends base.ScreenBase implements CommandListener, Runnable {
	private static ChatSession settings;
	private static String pendingNotice;
	public static boolean isCallActive;
	public static int contentHeight;
	public static String errorText;
	public static boolean groupMode;
	public static Font defaultFont;
	public static Hashtable cache;
	public static Image splashImage;
	public static ChatSession session;
	public static boolean autoConnect = true;
	public static String title;
	public static int selectedIndex;
	public static Font boldFont;
	public static String caption;
	public static Image backgroundImage;
	public static int screenWidth;
	public static boolean hasUnread;
	public static Font smallFont;
	public static boolean hasPending;
	public static int screenHeight;
	public static ChatSession config;
	public static boolean filterOn;
	public static int headerHeight;
	public static String appVersion;
	public static boolean isBlocked;
	public static int connectionType;
	public static boolean hasEmail;
	public static int menuMode;
	public static boolean hasOption2;
	public static boolean hasFavorite;
	public static boolean hasAddress;
	public static int lastSelected;
	public static int tickCount;
	public static String footerText;
	public static boolean storeFailed;
	public static int scrollOffset;
	public static int dialogType;
	private Command backCommand;
	private Command activeCommand2;
	private Command cancelCommand;
	private Main midlet;
	private ChatItem currentMenu;
	private TextBox inputBox;
	private Config dispatcher;
	private Command[] commands;
	private ChatItem focusedItem;
	private Vector audioTypes;
	private Vector pendingItems;
	private Command backCommand2;
	public base.DisplayHost display2;
	public Vector contactList;
	public AccountSettings accountSettings;
	public BuddyList buddyList;
	public ContactList actionHandler;
	public ChatItem activeMenu;
	public Vector groupList;
	public Vector favorites;
	public Vector contactGroups;
	public Vector accountItems;
	public Vector itemIds;
	public boolean dirty;
	public boolean ready;
	public int filterType;
	public boolean loaded;
	public int menuState;
	public int menuSelection;
	public boolean dirty2;

	public final void populateList() {
		// Both keys are removed before children are re-added, so entries follow the current
		// children. With no children, they stay removed.
		this.dispatcher.removeKey((short) 713);
		this.dispatcher.removeKey((short) 716);
		final Vector children = this.activeMenu.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); ++i) {
				this.dispatcher.addEntry(((ChatItem) children.elementAt(i)).key, (byte) 1);
			}
		}
	}

	public final void loadAudioTypes() {
		// A null protocol asks for every supported type. Any type containing "audio",
		// case-sensitive, is kept.
		final String[] supportedContentTypes = Manager.getSupportedContentTypes((String) null);
		this.audioTypes = new Vector();
		for (int i = 0; i < supportedContentTypes.length; ++i) {
			if (supportedContentTypes[i].indexOf("audio") >= 0) {
				this.audioTypes.addElement(supportedContentTypes[i]);
			}
		}
	}

	public final void restoreItems() {
		// Children are rebuilt in the order of itemIds, discarding the previous ones.
		this.focusedItem.clearChildren();
		for (int i = 0; i < this.itemIds.size(); ++i) {
			this.focusedItem.addChild(new ChatItem((int) this.itemIds.elementAt(i)));
		}
	}

	public final void loadMenu(final byte[] array, final String s) {
		// Only one menu runs at a time. A request made while the current one is unfinished is
		// ignored.
		if (this.currentMenu == null || this.currentMenu.isDone()) {
			this.currentMenu = new ChatItem(array);
			this.currentMenu.start();
		}
	}

	public final void showMessage(final String value, final String text) {
		// While flag 922 is enabled nothing is shown. A null value shows the fallback text
		// instead.
		if (this.dispatcher.isEnabled((short) 922)) {
			return;
		}
		if (value == null) {
			this.dispatcher.setFallback(text);
		} else {
			this.dispatcher.setValue(value);
		}
	}

	public final void showText(final String s, final boolean b) {
		// The progress text is shown only when b is false.
		if (!b) {
			this.showProgress(GraphicsHelper.getStoredString(170));
		}
		this.dispatcher.openItem(s, false);
	}

	/**
	 * The commands are rebuilt only when the pair differs from the one recorded in commands[0] and
	 * commands[1]. A null argument leaves that slot without a command.
	 */
	private void setSoftKeys(final Command backCommand, final Command cancelCommand) {
		if (this.commands[0] != backCommand || this.commands[1] != cancelCommand) {
			this.removeAllCommands();
			if (backCommand != null) {
				this.addCommand(backCommand);
			}
			if (cancelCommand != null) {
				this.addCommand(cancelCommand);
			}
		}
		this.commands[0] = backCommand;
		this.commands[1] = cancelCommand;
	}

	private void showInfo(final String s, final String value) {
		final BuddyInfo buddyInfo = new BuddyInfo(s, 1, 1, 0);
		if (s != null) {
			buddyInfo.setField(57, s);
		}
		buddyInfo.setField(1, value);
		this.clearHistory();
		this.displayBuddy(buddyInfo);
		this.requestRepaint(Integer.MAX_VALUE);
	}

	private void showTypedMessage(final String s, final byte b) {
		final BuddyInfo buddyInfo = new BuddyInfo(s, 1, 1, 0);
		// The type byte selects both the field and the list category. Unknown types, and 5, fall
		// back to field 57 and category 1.
		switch (b) {
		case 2: {
			buddyInfo.setField(59, s);
			this.actionHandler.addBuddy(buddyInfo, 4, 1);
			break;
		}
		case 3: {
			buddyInfo.setField(77, s);
			this.actionHandler.addBuddy(buddyInfo, 5, 1);
			break;
		}
		case 4: {
			buddyInfo.setField(75, s);
			this.actionHandler.addBuddy(buddyInfo, 6, 1);
			break;
		}
		case 6: {
			buddyInfo.setField(79, s);
			this.actionHandler.addBuddy(buddyInfo, 8, 1);
			break;
		}
		case 7: {
			buddyInfo.setField(81, s);
			this.actionHandler.addBuddy(buddyInfo, 7, 1);
			break;
		}
		default: {
			buddyInfo.setField(57, s);
			this.actionHandler.addBuddy(buddyInfo, 1, 1);
			break;
		}
		}
		this.clearHistory();
		this.requestRepaint(Integer.MAX_VALUE);
	}

	protected final void sizeChanged(final int w, final int h) {
		// Only re-layout once the screen is set up and the width really changed
		if (SettingsScreen.screenWidth != 0 && SettingsScreen.screenWidth != this.getWidth()) {
			SettingsScreen.screenWidth = this.getWidth();
			SettingsScreen.contentHeight = (SettingsScreen.screenHeight = this.getHeight()) - SettingsScreen.headerHeight;
			this.accountSettings.width = SettingsScreen.screenWidth - 4;
			this.accountSettings.height = SettingsScreen.screenHeight - SettingsScreen.headerHeight - 4;
			ContactItem.width = SettingsScreen.screenWidth - 4 - 4;
			ContactItem.height = SettingsScreen.screenHeight - SettingsScreen.headerHeight - 4;
			if (this.accountSettings != null) {
				this.accountSettings.refresh(this.dirty);
			}
			this.buddyList.height = SettingsScreen.contentHeight - 4;
			this.buddyList.width = SettingsScreen.screenWidth - 4;
			this.requestRepaint(Integer.MAX_VALUE);
		}
	}

	private ChatItem createSettingsMenu() {
		int option;
		// Options get state 1 when Config.useDefault is set and 2 otherwise. The same rule is used
		// by the other menus built below.
		if (!Config.useDefault) {
			option = 2;
		} else {
			option = 1;
		}
		final ChatItem chatItem = new ChatItem(51, SettingsScreen.config.getSetting((short) 1), false);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(323), (byte) option, null, -1, false, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(287), (byte) option, null, -1, true, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(210), (byte) option, null, -1, false, null, true);
		this.addCommonItems(chatItem, true);
		// The item returned by appendItems is the one finished and returned, not necessarily
		// chatItem.
		final ChatItem appendItems = this.appendItems(chatItem, this.contactList);
		appendItems.finish();
		return appendItems;
	}

	private ChatItem createPrivacyMenu() {
		int option;
		if (Config.useDefault) {
			option = 1;
		} else {
			option = 2;
		}
		final ChatItem chatItem = new ChatItem(62, GraphicsHelper.getStoredString(220), false);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(332), (byte) option, null, -1, false, null, true);
		this.addCommonItems(chatItem, true);
		final ChatItem appendItems = this.appendItems(chatItem, this.favorites);
		appendItems.finish();
		return appendItems;
	}

	private ChatItem createNotificationMenu() {
		int option;
		if (Config.useDefault) {
			option = 1;
		} else {
			option = 2;
		}
		final ChatItem chatItem = new ChatItem(39, GraphicsHelper.getStoredString(110), false);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(225), (byte) option, null, -1, false, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(79), (byte) option, null, -1, false, null, true);
		this.addCommonItems(chatItem, true);
		final ChatItem appendItems = this.appendItems(chatItem, this.groupList);
		appendItems.finish();
		return appendItems;
	}

	private ChatItem createAccountMenu(final boolean b) {
		final ChatItem chatItem = new ChatItem(46, GraphicsHelper.getStoredString(191), false);
		if (b) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(73), (byte) 1, null, -1, false, null, true);
		}
		chatItem.addOption(-1, GraphicsHelper.getStoredString(288), (byte) 1, null, -1, false, null, true);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(373), (byte) 1, null, -1, true, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(76), (byte) 1, null, -1, false, null);
		final ChatItem appendItems = this.appendItems(chatItem, this.accountItems);
		appendItems.finish();
		return appendItems;
	}

	private ChatItem createHelpMenu() {
		final ChatItem chatItem = new ChatItem(1, GraphicsHelper.getStoredString(191), false);
		final String storedString = GraphicsHelper.getStoredString(242);
		int option;
		if (this.dispatcher.loggedIn) {
			option = 2;
		} else {
			option = 1;
		}
		chatItem.addOption(-1, storedString, (byte) option, null, -1, false, null, true);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(121), (byte) 1, null, -1, false, null);
		chatItem.finish();
		return chatItem;
	}

	/**
	 * Each contact option appears only when its field is non-null and its type is not 99. The
	 * second-to-last addOption argument is the action code passed with it: 1, 4, 6, 8, 5 or 7.
	 */
	private static ChatItem createMessageMenu(final BuddyInfo buddyInfo) {
		final ChatItem chatItem = new ChatItem(25, GraphicsHelper.getStoredString(237), false);
		if (buddyInfo.phone != null && buddyInfo.phoneType != 99) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(63), (byte) 1, null, 1, false, null);
		}
		if (SettingsScreen.hasUnread && buddyInfo.mobile != null && buddyInfo.mobileType != 99) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(64), (byte) 1, null, 4, false, null);
		}
		if (SettingsScreen.hasPending && buddyInfo.work != null && buddyInfo.workType != 99) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(68), (byte) 1, null, 6, false, null);
		}
		if (SettingsScreen.isCallActive && buddyInfo.email != null && buddyInfo.emailType != 99) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(62), (byte) 1, null, 8, false, null);
		}
		if (SettingsScreen.filterOn && buddyInfo.address != null && buddyInfo.addressType != 99) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(61), (byte) 1, null, 5, false, null);
		}
		if (SettingsScreen.isBlocked && buddyInfo.website != null && buddyInfo.websiteType != 99) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(362), (byte) 1, null, 7, false, null);
		}
		chatItem.finish();
		return chatItem;
	}

	private ChatItem createFilterMenu() {
		final ChatItem chatItem = new ChatItem(9, GraphicsHelper.getStoredString(234), false);
		final String storedString = GraphicsHelper.getStoredString(224);
		String s;
		// A "*" marks whichever of the codes 1, 4, 3 or 99 equals filterType. When none matches,
		// no option is marked.
		if (this.filterType != 1) {
			s = null;
		} else {
			s = "*";
		}
		chatItem.addOption(8, storedString, (byte) 1, s, 1, false, null);
		final String storedString2 = GraphicsHelper.getStoredString(28);
		String s2;
		if (this.filterType != 4) {
			s2 = null;
		} else {
			s2 = "*";
		}
		chatItem.addOption(9, storedString2, (byte) 1, s2, 4, false, null);
		final String storedString3 = GraphicsHelper.getStoredString(35);
		String s3;
		if (this.filterType == 3) {
			s3 = "*";
		} else {
			s3 = null;
		}
		chatItem.addOption(10, storedString3, (byte) 1, s3, 3, false, null);
		final String storedString4 = GraphicsHelper.getStoredString(26);
		String s4;
		if (this.filterType == 99) {
			s4 = "*";
		} else {
			s4 = null;
		}
		chatItem.addOption(11, storedString4, (byte) 1, s4, 99, false, null);
		chatItem.finish();
		return chatItem;
	}

	public final ChatItem createSearchMenu() {
		boolean b = false;
		boolean b2 = false;
		String storedString = GraphicsHelper.getStoredString(296);
		int n = 0;
		// Each state from 85 to 89 picks its own flags and action code n. Any other state keeps n
		// = 0, the default label and both flags false.
		switch (this.menuState) {
		case 85: {
			b = SettingsScreen.hasEmail;
			b2 = (getFlag(4) == 1);
			if (SettingsScreen.hasUnread) {
				storedString = GraphicsHelper.getStoredString(297);
			}
			n = 2;
			break;
		}
		case 86: {
			b = SettingsScreen.hasOption2;
			b2 = (getFlag(5) == 1);
			if (SettingsScreen.hasPending) {
				storedString = GraphicsHelper.getStoredString(297);
			}
			n = 4;
			break;
		}
		case 87: {
			b = SettingsScreen.hasFavorite;
			b2 = (getFlag(3) == 1);
			if (SettingsScreen.isCallActive) {
				storedString = GraphicsHelper.getStoredString(297);
			}
			n = 6;
			break;
		}
		case 88: {
			b = SettingsScreen.groupMode;
			b2 = (getFlag(7) == 1);
			if (SettingsScreen.filterOn) {
				storedString = GraphicsHelper.getStoredString(297);
			}
			n = 3;
			break;
		}
		case 89: {
			b = SettingsScreen.hasAddress;
			b2 = (getFlag(21) == 1);
			if (SettingsScreen.isBlocked) {
				storedString = GraphicsHelper.getStoredString(297);
			}
			n = 7;
			break;
		}
		}
		final ChatItem chatItem = new ChatItem(24, this.getStatusText(), false);
		chatItem.addOption(-1, storedString, (byte) 1, null, n, false, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(108), (byte) 1, null, -1, false, null, true);
		final String storedString2 = GraphicsHelper.getStoredString(27);
		String s;
		if (!b2) {
			s = GraphicsHelper.getStoredString(221);
		} else {
			s = GraphicsHelper.getStoredString(223);
		}
		chatItem.addOption(-1, storedString2, (byte) 1, s, -1, false, null);
		final String storedString3 = GraphicsHelper.getStoredString(255);
		byte b3;
		if (b) {
			b3 = 1;
		} else {
			b3 = 2;
		}
		chatItem.addOption(-1, storedString3, b3, null, -1, false, null);
		chatItem.finish();
		return chatItem;
	}

	public final void showTextBox(final String title, final String string, final int n, final int constraints, final int dialogType) {
		this.inputBox.setTitle(title);
		// Clearing the text first means old contents cannot clash with the new constraints. A
		// TextBox rejects constraints its current text does not satisfy.
		this.inputBox.setString(null);
		try {
			this.inputBox.setConstraints(constraints);
		} catch (Exception ex) {
		}
		this.inputBox.setMaxSize(n);
		// Text that does not fit the box is dropped
		if (string == null || string.length() < n) {
			this.inputBox.setString(string);
		} else {
			this.inputBox.setString(null);
		}
		this.clearSoftKeys();
		SettingsScreen.dialogType = dialogType;
		this.display2.setCurrent(this.inputBox);
		this.activeCommand2 = this.backCommand;
	}

	private static ChatItem createDialogMenu(final int dialogType) {
		// dialogType briefly holds 55 while the title is chosen, then takes the argument.
		SettingsScreen.dialogType = 55;
		ChatItem chatItem;
		if (dialogType == 26) {
			chatItem = new ChatItem(28, GraphicsHelper.getStoredString(326), false);
		} else if (dialogType == 55) {
			chatItem = new ChatItem(28, GraphicsHelper.getStoredString(55), false);
		} else {
			chatItem = new ChatItem(28, GraphicsHelper.getStoredString(292), false);
		}
		SettingsScreen.dialogType = dialogType;
		final String storedString = GraphicsHelper.getStoredString(130);
		int option;
		// A capture or file option is shown with state 2 when the device lacks that capability,
		// and with state 1 otherwise.
		if (!GraphicsHelper.supportsVideoCapture()) {
			option = 2;
		} else {
			option = 1;
		}
		chatItem.addOption(-1, storedString, (byte) option, null, -1, false, null);
		final String storedString2 = GraphicsHelper.getStoredString(129);
		int option2;
		if (!GraphicsHelper.supportsFileConnection()) {
			option2 = 2;
		} else {
			option2 = 1;
		}
		chatItem.addOption(-1, storedString2, (byte) option2, null, -1, false, null);
		// Type 26 gets only the first two options.
		if (dialogType != 26) {
			chatItem.addOption(-1, GraphicsHelper.getStoredString(131), (byte) 1, null, -1, false, null);
		}
		chatItem.finish();
		return chatItem;
	}

	private static ChatItem createStatusMenu() {
		int option;
		if (!Config.useDefault) {
			option = 2;
		} else {
			option = 1;
		}
		final ChatItem chatItem = new ChatItem(62, GraphicsHelper.getStoredString(183), false);
		final String storedString = GraphicsHelper.getStoredString(27);
		String s;
		// Each toggle shows label 223 when its setting equals 1 and label 221 otherwise.
		if (SettingsScreen.config.getSettingValue((short) 5).intValue() != 1) {
			s = GraphicsHelper.getStoredString(221);
		} else {
			s = GraphicsHelper.getStoredString(223);
		}
		chatItem.addOption(-1, storedString, (byte) option, s, -1, false, null);
		final String storedString2 = GraphicsHelper.getStoredString(252);
		String s2;
		if (SettingsScreen.config.getSettingValue((short) 8).intValue() == 1) {
			s2 = GraphicsHelper.getStoredString(223);
		} else {
			s2 = GraphicsHelper.getStoredString(221);
		}
		chatItem.addOption(-1, storedString2, (byte) option, s2, -1, false, null);
		final String storedString3 = GraphicsHelper.getStoredString(184);
		String s3;
		if (SettingsScreen.config.getSettingValue((short) 7).intValue() == 1) {
			s3 = GraphicsHelper.getStoredString(223);
		} else {
			s3 = GraphicsHelper.getStoredString(221);
		}
		chatItem.addOption(-1, storedString3, (byte) option, s3, -1, false, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(59), (byte) option, null, -1, false, null);
		chatItem.finish();
		return chatItem;
	}

	private ChatItem createProfileMenu() {
		int option;
		if (Config.useDefault) {
			option = 1;
		} else {
			option = 2;
		}
		final ChatItem chatItem = new ChatItem(62, GraphicsHelper.getStoredString(128), false);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(12), (byte) option, null, -1, true, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(90), (byte) option, null, -1, false, null);
		String s;
		if (this.buddyList.expanded) {
			s = GraphicsHelper.getStoredString(359);
		} else {
			s = GraphicsHelper.getStoredString(360);
		}
		chatItem.addOption(-1, s, (byte) option, null, -1, false, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(324), (byte) option, null, -1, false, null);
		chatItem.finish();
		return chatItem;
	}

	private ChatItem createContactMenu() {
		int option;
		if (!Config.useDefault) {
			option = 2;
		} else {
			option = 1;
		}
		final ChatItem chatItem = new ChatItem(54, GraphicsHelper.getStoredString(288), false);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(235), (byte) option, null, -1, true, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(183), (byte) 1, null, -1, true, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(151), (byte) 1, null, -1, true, null);
		final String storedString = GraphicsHelper.getStoredString(302);
		String s;
		if (getFlag(2) != 1) {
			s = GraphicsHelper.getStoredString(221);
		} else {
			s = GraphicsHelper.getStoredString(223);
		}
		chatItem.addOption(-1, storedString, (byte) 1, s, -1, false, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(57), (byte) 1, null, -1, false, null);
		// Shows the part of setting 6 after its last '-'
		chatItem.addOption(-1, GraphicsHelper.getStoredString(172), (byte) 1, SettingsScreen.config.getSetting((short) 6).substring(SettingsScreen.config.getSetting((short) 6).lastIndexOf(45) + 1), -1, true, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(71), (byte) option, null, -1, false, null);
		chatItem.addOption(-1, GraphicsHelper.getStoredString(48), (byte) 1, null, -1, true, null);
		final ChatItem appendItems = this.appendItems(chatItem, this.contactGroups);
		appendItems.finish();
		return appendItems;
	}

	/**
	 * Cached data is cleared before anything else. On any exception, storeFailed is set and false
	 * is returned. Once storeFailed is set, every later call returns false at once without opening
	 * the store.
	 */
	public static final boolean saveStats(final int n, final long n2) {
		clearCachedData();
		RecordStore open = null;
		// After one failed write, no further attempts are made
		if (!SettingsScreen.storeFailed) {
			try {
				open = base.RecordStoreOpener.open("32", true, -94, 0);
				byte[] bytes = String.valueOf(n).getBytes();
				open.addRecord(bytes, 0, bytes.length);
				bytes = String.valueOf(n2).getBytes();
				open.addRecord(bytes, 0, bytes.length);
				// Each call appends two new records, n then n2 as decimal text, instead of
				// replacing earlier ones. The store is still closed by the finally block after
				// this return.
				return true;
			} catch (Exception ex) {
				clearCachedData();
				SettingsScreen.storeFailed = true;
			} finally {
				closeStore((RecordStore) open);
			}
		}
		return false;
	}

	/**
	 * Returns true when nothing could be read, whether the store is absent or record 1 is missing.
	 * Otherwise setting 1 must equal the stored string exactly; a null setting gives false.
	 */
	public static boolean isKeyValid() {
		RecordStore open = null;
		String s = null;
		try {
			open = base.RecordStoreOpener.open("37", false, -94, 0);
			s = new String(open.getRecord(1));
		} catch (Exception ex) {
		} finally {
			closeStore((RecordStore) open);
		}
		return s == null || (SettingsScreen.config.getSetting((short) 1) != null && SettingsScreen.config.getSetting((short) 1).equals(s));
	}

	/**
	 * Reads record 2 of store s as a long without creating the store. A missing store, a missing
	 * record or non-numeric text all give 0.
	 */
	private static long loadLongRecord(final String s) {
		RecordStore open = null;
		try {
			open = base.RecordStoreOpener.open(s, false, -94, 0);
			return Long.parseLong(new String(open.getRecord(2)));
		} catch (Exception ex) {
			return 0L;
		} finally {
			closeStore((RecordStore) open);
		}
	}

	/**
	 * n is a RecordStore record id, so the first record is 1. The store is created if absent.
	 * Returns null when the store is empty or on any error, including an id that does not exist.
	 */
	private static String loadStringRecord(final int n) {
		RecordStore open = null;
		try {
			open = base.RecordStoreOpener.open("32", true, -94, 0);
			if (open.getNumRecords() != 0) {
				return new String(open.getRecord(n));
			}
		} catch (Exception ex) {
		} finally {
			closeStore((RecordStore) open);
		}
		return null;
	}

	/**
	 * Creates store s if absent. Returns null when it holds no records or any read fails.
	 */
	public static String loadFirstRecord(final String s) {
		RecordStore open = null;
		try {
			open = base.RecordStoreOpener.open(s, true, -94, 0);
			if (open.getNumRecords() != 0) {
				return new String(open.getRecord(1));
			}
		} catch (Exception ex) {
		} finally {
			closeStore((RecordStore) open);
		}
		return null;
	}

	private static void loadPreferences() {
		RecordStore open = null;
		// settings is replaced before reading, so a failed or empty read leaves a fresh
		// ChatSession rather than earlier values.
		SettingsScreen.settings = new ChatSession();
		try {
			open = base.RecordStoreOpener.open("49", true, -94, 0);
			if (open.getNumRecords() > 0) {
				SettingsScreen.settings.load(new ByteArrayInputStream(open.getRecord(1)));
			}
		} catch (Exception ex) {
		} finally {
			closeStore((RecordStore) open);
		}
	}

	/**
	 * Keeps a single record: record 1 is overwritten when present, otherwise added. Any failure is
	 * swallowed and the store is still closed.
	 */
	public static void savePreferences() {
		RecordStore open = null;
		try {
			final byte[] bytes = SettingsScreen.config.toBytes();
			open = base.RecordStoreOpener.open("46", true, -94, 0);
			if (open.getNumRecords() > 0) {
				open.setRecord(1, bytes, 0, bytes.length);
			} else {
				open.addRecord(bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
		} finally {
			closeStore((RecordStore) open);
		}
	}
}
