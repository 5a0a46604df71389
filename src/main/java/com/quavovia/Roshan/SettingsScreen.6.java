package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import compat.RecordStoreOpener;
import compat.ScreenBase;
import tyg.core.AccountSettings;
import tyg.core.BuddyInfo;
import tyg.core.BuddyList;
import tyg.core.ChatItem;
import tyg.core.ChatSession;
import tyg.core.ChatTree;
import tyg.core.ContactItem;
import tyg.core.ContactList;

public final class SettingsScreen extends ScreenBase implements CommandListener, Runnable {

	public static ChatSession config;
	private Main midlet;
	private boolean firstRun;
	private boolean reinitRequested;
	public boolean needsLogin;
	public static String lastIndex;

	public static boolean hasUnread;

	public static Font defaultFont;
	public static Font smallFont;

	public static String title;
	public static Hashtable imageCache;

	public ChatTree chatTree;
	public ChatTree errorNotice;
	public ChatTree loadingNotice;
	public ChatTree activeDialog;

	private TextBox inputBox;
	private TextBox inputBox2;
	public Form detailForm;
	public Hashtable itemCache;
	public ChatItem chatItems;
	private ChatItem focusedItem;
	public ChatItem activeMenu;
	public Vector itemIds;

	private boolean showingProgress;

	private Vector historyItems;
	public boolean dirty;
	public boolean blinkState;
	public int menuSelection;
	public int refreshInterval = 1;
	public int counter;
	private int mode;

	private boolean notifyWaiters;

	public long lastSeenTime;

	private Config dispatcher;
	public BuddyInfo currentBuddy;
	public BuddyInfo menuScreen;
	public AccountSettings accountSettings;
	public BuddyList buddyList;
	public ContactList actionHandler;

	public static ChatSession primaryConfig;
	public static boolean autoConnect = true;

	public static String deviceModel;
	public static int deviceType;
	public static String lastError;
	public static int screenId;
	private static String ownNickname;
	public static ChatSession localeStore;
	private static Vector pendingCommands;
	public static Image splashImage;
	public static boolean busy2;
	public static String pendingTarget;
	public static int dialogType;
	private static int captureRetries;
	public static int mode3;
	private static boolean busy;
	public static Graphics graphicsContext;

	private Command cancelCommand2;
	private Command cancelCommand;
	private Command backCommand2;
	private Command nextCommand;
	private Command backCommand;
	private Command homeCommand2;
	private Command helpCommand;
	private Command helpCommand2;

	/**
	 * When autoConnect is set, the login prompt opens for the selected buddy and the error text is
	 * kept in pendingTarget for later; otherwise only a message is shown.
	 */
	private void promptLogin(String errorMsg) {
		if (autoConnect) {
			this.currentBuddy = this.buddyList.findBuddy(this.buddyList.selectedIndex());
			this.menuScreen = null;
			clearHistory();
			showTextBox(GraphicsHelper.getStoredString(301), "", 160, 0, 1);
			pendingTarget = errorMsg;
		} else {
			addMessage(GraphicsHelper.getStoredString(7), 23,
					GraphicsHelper.getStoredString(152), screenId, 3, -1);
			requestRepaint(Integer.MAX_VALUE);
		}
	}

	private void loginWithCredentials(String user, String pwd) {
		buddyList.reset();
		chatTree = new ChatTree(this, 5, GraphicsHelper.getStoredString(83));
		chatTree.show();

		// Signing in as the stored user keeps stored data and resets only a session that was cut
		// off; any other user has records 43 and 44 deleted first.
		if (user.toLowerCase().equals(config.getString((short) 1))) {
			if (lastIndex != null && (!buddyList.isOnline() || !buddyList.isLoggedIn())) {
				BuddyList.resetAll();
				buddyList.reset();
			}
		} else {
			// different user: clear old stored data
			BuddyList.resetAll();
			try {
				RecordStoreOpener.deleteRecord("43", -94, 0);
				RecordStoreOpener.deleteRecord("44", -94, 0);
				actionHandler.commit();
			} catch (Exception e) {
				// ignore
			}
		}

		// The tab in slot 1 is selected before connecting, so the connection's output lands on
		// that tab.
		int idx = actionHandler.slotOf(1);
		actionHandler.select(idx);
		dispatcher.connect(user, pwd);
		requestRepaint(Integer.MAX_VALUE);
	}

	public final void showSavedCredentials() {
		needsLogin = false;
		screenId = 15;
		loadingNotice = new ChatTree(GraphicsHelper.getStoredString(183), screenId, null, null);
		// Stored user name and password are shown only when setting 8 is 1; otherwise the labels
		// are null.
		boolean hasCredentials = config.getInteger((short) 8).intValue() == 1;
		loadingNotice.setLabels(
			!hasCredentials ? null : config.getString((short) 1),
			!hasCredentials ? null : config.getString((short) 2));
	}

	public final void cacheImage(int type, String key, String text, String extra, byte[] data) {
		synchronized (itemCache) {
			Image               img    = null;
			Image[]             frames = null;
			if (text != null) {
				text = text.trim();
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
				registerItem(new ChatItem(type, key, text, extra, img, frames, data), true, data);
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
				byte[] pixels = new byte[len];
				dis.read(pixels, 0, len);
				result[i] = Image.createImage(pixels, 0, len);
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
			is = RecordStoreOpener.openResource(new Object().getClass(),
					new StringBuffer().append("/").append(resourceName).toString(),
					-94, 0);
			sess.load(is);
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
			chatItems.put(GraphicsHelper.getStoredString(218), img, key);
		}
	}

	private ChatItem registerItem(ChatItem item, boolean stored, byte[] rawBytes) {
		boolean success = true;
		synchronized (itemCache) {
			// Items without an image or frames are cached but not added to chatItems or stored;
			// their aliases are still added.
			if (item.image != null || item.frames != null) {
				itemCache.put(item.key, item);
				switch (item.kind) {
				case 0:
				case 1:
				case 2:
				case 4:
					chatItems.put(item.subtitle, item.image, item.key);
					break;
				case 3:
					// Animated items are shown in the list by their first frame, so frames must
					// hold at least one image.
					chatItems.put(item.subtitle, item.frames[0], item.key);
					break;
				}
				if (stored && !GraphicsHelper.storeResource(item.kind, item.key, item.text, item.subtitle, rawBytes)) {
					success = false;
				}
			} else {
				itemCache.put(item.key, item);
			}
			// every space-separated word of the text becomes an alias for the item
			if (success && item.text != null && item.text.length() != 0) {
				// Pos moves past each space, so repeated spaces produce empty words, and those are
				// stored as aliases too.
				for (int pos = 0; pos < item.text.length();) {
					int spacePos = item.text.indexOf(" ", pos);
					if (spacePos == -1) {
						spacePos = item.text.length();
					}
					// A word equal to the item's own key is skipped, so the key keeps mapping to
					// the item and never to a string alias of itself.
					if (!item.text.substring(pos, spacePos).equals(item.key)) {
						itemCache.put(item.text.substring(pos, spacePos), item.key);
						// Stopping at the first failed store leaves earlier aliases in memory and
						// in the record store, while the method still returns null.
						if (stored && !GraphicsHelper.storeResource(0, item.key, item.text.substring(pos, spacePos), null, null)) {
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
		chatItems.clear();
		for (int idx = 0; idx < historyItems.size(); idx++) {
			if (!itemCache.containsKey(historyItems.elementAt(idx).toString())) {
				chatItems.add(new ChatItem(null, historyItems.elementAt(idx).toString(), null));
			} else {
				ChatItem cached = (ChatItem) itemCache.get(historyItems.elementAt(idx).toString());
				switch (cached.kind) {
				case 0:
				case 1:
				case 2:
				case 4:
					chatItems.add(new ChatItem(cached.subtitle, cached.key, cached.image));
					break;
				case 3:
					chatItems.add(new ChatItem(cached.subtitle, cached.key, cached.frames[0]));
					break;
				}
			}
		}
	}

	public final boolean clearCachedRecords() {
		synchronized (itemCache) {
			itemCache.clear();
			try {
				String[] names = RecordStoreOpener.listRecordNames(-94, 0);
				for (int i = 0; i < names.length; i++) {
					// Only record stores whose names start with "e" are deleted, and one failed
					// delete does not stop the rest.
					if (names[i].startsWith("e")) {
						try {
							RecordStoreOpener.deleteRecord(names[i].toString(), -94, 0);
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

	public final void fetchUrl(String url, String label, boolean autoOpen, boolean skipScroll, ContactItem prefMenu) {
		synchronized (actionHandler) {
			RecordStoreOpener.out.println(new StringBuffer().append("URL:").append(url).toString());
			// Urls starting with "P" are passed through unchanged; all others have their spaces
			// encoded.
			if (!url.startsWith("P")) {
				url = GraphicsHelper.encodeSpaces(url);
			}
			int tabId = -1;
			if (prefMenu != null) {
				tabId = actionHandler.register(prefMenu);
			}
			// A given menu that is already registered is reused and only brought forward when
			// autoOpen is set; otherwise a new or unregistered menu is inserted, and the method
			// returns when insertion is refused.
			ContactItem menu = prefMenu != null
					? prefMenu
					: new ContactItem(this, dispatcher);
			if (tabId == -1) {
				if (!actionHandler.insert(7, null, menu, autoOpen)) {
					return;
				}
				actionHandler.register(menu);
			} else if (autoOpen) {
				actionHandler.select(tabId);
			}
			menu.load(url, label, false, skipScroll);
		}
		clearHistory();
		requestRepaint(Integer.MAX_VALUE);
	}

	public final void run() {
		while (true) {
			if (firstRun) {
				// Load saved key/value strings from the record store
				synchronized (imageCache) {
					RecordStore rs = null;
					try {
						rs = RecordStoreOpener.openRecordStore("40", false, -94, 0);
						if (rs.getNumRecords() > 0) {
							RecordEnumeration e = rs.enumerateRecords(null, null, false);
							while (e.hasNextElement()) {
								byte[] raw = e.nextRecord();
								ByteArrayInputStream as = new ByteArrayInputStream(raw);
								DataInputStream ds = new DataInputStream(as);
								String key = ds.readUTF();
								String valueCpy = ds.readUTF();
								imageCache.put(key, valueCpy);
								ds.close();
								as.close();
							}
						}
					} catch (Exception e) {
					} finally {
						closeStore(rs);
					}
				}

				// Load saved settings
				lastIndex = loadStringRecord(1);
				lastError = loadStringRecord(2);
				refreshInterval = getFlag(11);
				dirty = getFlag(18) == 1;
				buddyList = new BuddyList(this);
				buddyList.start();
				buddyList.showOffline = getFlag(20) == 1;
				activeMenu = new ChatItem(this);
				actionHandler = new ContactList(this, buddyList);
				actionHandler.start();
				accountSettings = new AccountSettings(this);
				accountSettings.start();
				rebuildCommands();
				setCommandListener(this);
				inputBox2 = new TextBox(GraphicsHelper.getStoredString(343), "", 320, 0);
				inputBox2.addCommand(cancelCommand2);
				inputBox2.addCommand(nextCommand);
				inputBox2.addCommand(helpCommand);
				inputBox2.addCommand(helpCommand2);
				inputBox2.setCommandListener(this);
				inputBox = new TextBox("", "", 320, 0);
				inputBox.addCommand(backCommand);
				inputBox.addCommand(nextCommand);
				inputBox.setCommandListener(this);
				dispatcher = new Config(this, midlet, buddyList, actionHandler);
				dispatcher.start();

				// The saved credentials screen needs both a stored user name and record 25.
				// Auto-login also needs settings 5 and 8 set to 1 and a non-empty password.
				if (config.getString((short) 1).length() > 0 && loadFirstRecord("25") != null) {
					showSavedCredentials();
					if (config.getInteger((short) 5).intValue() == 1 && config.getInteger((short) 8).intValue() == 1 && config.getString((short) 1).length() > 0 && config.getString((short) 2).length() > 0) {
						// Counter is set to 1 only when setting 7 is not 1.
						if (config.getInteger((short) 7).intValue() != 1) {
							counter = 1;
						}
						loginWithCredentials(config.getString((short) 1), config.getString((short) 2));
					}
				} else {
					needsLogin = true;
					errorNotice = new ChatTree(GraphicsHelper.getStoredString(193), 49, null, null);
					screenId = 49;
				}
				chatItems = new ChatItem(this, false);
				focusedItem = new ChatItem(this, false);
				itemIds = new Vector();
				dismissActiveDialog();
				// FirstRun is cleared only after every component is built, so the other branches
				// never run on half-built state.
				firstRun = false;
				requestRepaint(Integer.MAX_VALUE);
			} else if (showingProgress) {
				// Probe the camera's snapshot sizes one by one and record which ones work
				if (mode <= 8) {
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
						VideoControl vc = (VideoControl) ((Controllable) cam).getControl("VideoControl");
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
						switch (mode) {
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
								writeCounter(mode, 1);
							}
						} catch (Exception e) {
							// A size whose snapshot throws is recorded as 0, and one that returns
							// is recorded as 1, so each mode gets exactly one result when the
							// camera opened.
							writeCounter(mode, 0);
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
					++mode;
					synchronized (activeDialog) {
						activeDialog.setText(new StringBuffer().append(GraphicsHelper.getStoredString(238)).append(mode * 10).append("%").toString());
					}
				} else {
					showingProgress = false;
					saveIntSetting(9, 1);
					dismissActiveDialog();
					buildConfirmMenu();
					requestRepaint(Integer.MAX_VALUE);
				}
				repaint();
			} else if (reinitRequested) {
				reinitRequested = false;
				requestRepaint(Integer.MAX_VALUE);
			} else if (notifyWaiters) {
				notifyWaiters = false;
				GraphicsHelper.clearStoredCache();
				clearCachedRecords();
				itemCache.clear();
				chatItems = new ChatItem(this, false);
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
					captureRetries = 0;
					busy2 = false;
				}
			} else if (busy && busy2) {
				// Leaving screen 6 ends the capture state and resets the retry count.
				if (screenId != 6) {
					captureRetries = 0;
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
					if (captureRetries == 2) {
						blinkState = !blinkState;
						captureRetries = 0;
						requestRepaint(Integer.MAX_VALUE);
					} else {
						captureRetries++;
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
}
