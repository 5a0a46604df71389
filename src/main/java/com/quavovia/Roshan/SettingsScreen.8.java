package com.quavovia.Roshan;

import base.BaseScreen;
import base.DisplayManager;
import base.Resources;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import tyg.app.AccountSettings;
import tyg.app.BuddyInfo;
import tyg.app.BuddyList;
import tyg.app.ChatItem;
import tyg.app.ChatSession;
import tyg.app.ChatTree;
import tyg.app.ContactItem;
import tyg.app.ContactList;
import tyg.app.FileTransfer;

// Main canvas: session reset and key handling.
public final class SettingsScreen extends BaseScreen implements CommandListener, Runnable {

	private static String[] stringTable;
	private static ChatSession settings;
	private static String pendingNotice;
	private static String ownNickname;
	private static String ownStatus;

	public static boolean isCallActive;
	public static String title;
	public static byte mode2;
	public static Graphics graphicsContext;
	public static Hashtable imageCache;
	public static Image splashImage;
	public static ChatSession activeCommand;
	public static Font boldFont;
	public static String caption;
	public static Image cursorImage;
	public static int canvasWidth;
	public static ChatSession primaryConfig;
	public static boolean hasUnread;
	public static Font defaultFont;
	public static ChatSession localeStore;
	public static String statusText;
	public static boolean hasPending;
	public static ChatSession config;
	public static boolean filterOn;
	public static boolean isBlocked;
	public static boolean hasOption2;
	public static int spaceWidth;
	public static boolean darkTheme;
	public static int maxItems;
	public static int screenId;
	public static int mode3;
	public static int tabIndex;
	public static int dialogType;
	public boolean dirty2;
	public ChatTree loadingNotice;
	public int filterType;
	private ChatItem focusedItem;
	public int counter;
	public AccountSettings accountSettings;
	public ChatTree errorNotice;
	public ChatTree chatTree;
	public ChatTree activeDialog;
	private FileTransfer resources;
	private Vector attachments;
	private Vector historyItems;
	public Vector menuItems;
	public BuddyList buddyList;
	public ChatItem activeMenu;
	public ContactList actionHandler;
	public DisplayManager display2;
	public ChatItem chatItems;
	public Vector alerts;
	public int scrollY;
	private Main midlet;
	private Config dispatcher;
	private Command okCommand;
	private Command backCommand2;
	private Command listCommand;
	private Command deleteCommand;
	private Command homeCommand2;
	private int mode;
	private Command cancelCommand;
	private Command nextCommand;
	private Command activeCommand2;
	private Command cancelCommand2;
	private TextBox inputBox2;
	private int busyCount;

	/**
	 * Runs only while Config.isOnline is set and clears it below, so a second call does nothing
	 * until the session is marked online again.
	 */
	public final synchronized void resetSession(boolean restart) {
		if (!Config.isOnline) {
			return;
		}

		// notifyDestroyed does not stop this method, so the rest of the reset still runs when
		// exitOnLogout is set.
		if (dispatcher.exitOnLogout) {
			midlet.notifyDestroyed();
		}

		dismissActiveDialog();
		clearHistory();
		actionHandler.activate(actionHandler.currentIndex);

		dirty2 = true;
		Config.isOnline = false;
		hasUnread = false;
		hasPending = false;
		isCallActive = false;
		filterOn = false;
		isBlocked = false;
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
		// The lock on actionHandler.items keeps the list from changing while it is indexed by
		// position.
		synchronized (actionHandler.items) {
			for (int idx = 0; idx < actionHandler.items.size(); ++idx) {
				switch (((ChatItem) actionHandler.items.elementAt(idx)).type) {
					case 3:
					case 6:
						((ChatItem) actionHandler.items.elementAt(idx)).messageView.addLine(2, null, resetMarker, null, (short) 6, -1, 16711680, null);
						break;
					// Types 4 and 5 also get joined cleared, so they are treated as not joined
					// after the reset; types 3 and 6 only get the marker.
					case 4:
					case 5:
						((ChatItem) actionHandler.items.elementAt(idx)).messageView.addLine(2, null, resetMarker, null, (short) 6, -1, 16711680, null);
						((ChatItem) actionHandler.items.elementAt(idx)).messageView.joined = false;
						break;
				}
			}
		}

		activeMenu.needsRefresh = true;
		// Only type 7 items have their subView emptied; other types keep their content.
		synchronized (actionHandler.items) {
			for (int idx = 0; idx < actionHandler.items.size(); ++idx) {
				if (((ChatItem) actionHandler.items.elementAt(idx)).type == 7) {
					((ChatItem) actionHandler.items.elementAt(idx)).subView.clear();
				}
			}
		}

		// With restart, a loading notice is shown and a ReconnectTask is scheduled after
		// retryDelay; without it the screen just returns to the offline state.
		if (restart) {
			loadingNotice = new ChatTree(this, 5, GraphicsHelper.getStoredString(265));
			loadingNotice.show();
			dispatcher.reconnecting = true;
			dispatcher.timer = new Resources(-94, 0);
			dispatcher.timer.schedule(new ReconnectTask(dispatcher), dispatcher.retryDelay);
		}

		dispatcher.refresh();
		display2.setCurrent(this);
		// 2147483647 is Integer.MAX_VALUE and is passed wherever the whole screen is redrawn; the
		// smaller values 2, 4 and 8 are used for narrower repaints.
		requestRepaint(2147483647);
	}

	// Game actions: 1 up, 2 left, 5 right, 6 down, 8 fire.
	public final void handleKeyEvent(int keyCode) {
		int gameAction = getGameAction(keyCode);
		ChatItem historyItem = peekHistory();
		ChatItem pendingItem = peekPending();

		// Left and right pass through only on screens 7 and 59, and only when no dialog, pending
		// item or menu is open; every other non-vertical action is dropped.
		if (gameAction != 1 && gameAction != 6) {
			if (gameAction != 5 && gameAction != 2 || activeDialog != null || pendingItem != null || historyItem != null) {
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
			if (pendingItem == null) {
				if (historyItem == null) {
					switch (screenId) {
						case 10 :
							if (gameAction == 1) {
								// On screen 10, up at the first entry is swallowed; down goes to
								// the buddy list directly instead of keyPressed.
								if (buddyList.selectedIndex() != 0) {
									keyPressed(keyCode);
								}
							} else if (gameAction == 6) {
								buddyList.scrollDown(true);
							}
							return;
						case 48 :
							keyPressed(keyCode);
							return;
						case 55 :
							if (gameAction != 1) {
								// Down on screen 55 is handled here and never reaches keyPressed;
								// an empty menu is skipped so moveDown is not called on it.
								if (gameAction == 6 && activeMenu.itemCount() != 0 && activeMenu.moveDown(true)) {
									requestRepaint(2);
								}
								return;
							}
							// On screen 55, up at index 0 is ignored, like screen 10.
							if (activeMenu.selectedIndex() != 0) {
								keyPressed(keyCode);
							}
							return;
						default :
							keyPressed(keyCode);
							return;
					}
				}
				// Stop at the first and last entry of an open menu
				if (gameAction == 1 && historyItem.selection == 0
						|| gameAction == 6 && historyItem.selection == historyItem.options.size() - 1) {
					return;
				}
				keyPressed(keyCode);
				return;
			}
		}
		keyPressed(keyCode);
	}

	// Key codes: 35 '#', 42 '*', 49 '1', 51 '3', 55 '7', 57 '9'.
	public final void handleGameAction(int keyCode) {
		int gameAction = getGameAction(keyCode);
		ChatItem historyItem = peekHistory();
		ChatItem pendingItem = peekPending();
		ContactItem contactItem = actionHandler.contactAt(actionHandler.currentIndex);

		switch (gameAction) {
			case 1 :
				if (activeDialog != null) {
					return;
				}
				// A pending item takes priority over the history menu and the screen; when it
				// cannot move, the break skips the repaint.
				if (pendingItem != null) {
					if (pendingItem.previousOption() == false) {
						break;
					}
					requestRepaint(8);
				} else if (historyItem != null) {
					historyItem.selectPrevious();
					requestRepaint(4);
				} else {
					switch (screenId) {
						case 6 :
							if (actionHandler.itemAt(actionHandler.currentIndex).lineUp()) {
								requestRepaint(2);
							}
							break;
						case 7 :
							if (chatItems.scrollUp()) {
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
							requestRepaint(2147483647);
							break;
						case 47 :
							resources.moveUp();
							requestRepaint(2147483647);
							break;
						case 48 :
							contactItem.moveUp();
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
							if (focusedItem.scrollUp()) {
								requestRepaint(2);
							}
							break;
						default :
							chatTree.previous();
							requestRepaint(2147483647);
							break;
					}
				}
				break;

			case 6 :
				if (activeDialog != null) {
					return;
				}
				if (pendingItem != null) {
					if (pendingItem.nextOption() == false) {
						break;
					}
					requestRepaint(8);
				} else if (historyItem != null) {
					historyItem.selectNext();
					requestRepaint(4);
				} else {
					switch (screenId) {
						case 6 :
							if (actionHandler.itemAt(actionHandler.currentIndex).lineDown()) {
								requestRepaint(2);
							}
							break;
						case 7 :
							if (chatItems.scrollDown()) {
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
							requestRepaint(2147483647);
							break;
						case 47 :
							resources.moveDown();
							requestRepaint(2147483647);
							break;
						case 48 :
							contactItem.moveDown();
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
							if (focusedItem.scrollDown()) {
								requestRepaint(2);
							}
							break;
						default :
							chatTree.next();
							requestRepaint(2147483647);
							break;
					}
				}
				break;

			case 5 :
				// Right and left do nothing while a dialog or any alert is open.
				if ((activeDialog != null) || (alerts.isEmpty() == false)) {
					return;
				}
				if (menuItems.isEmpty() == false) {
					// With a menu open, right only acts when the top menu has a submenu, which it
					// opens via deleteCommand.
					if ((historyItem != null) && historyItem.hasSubmenu()) {
						commandAction(deleteCommand, this);
					}
				} else if (actionHandler.items.size() != 1) {
					switch (screenId) {
						case 6 :
						case 10 :
						case 48 :
						case 50 :
						case 55 :
							actionHandler.switchTab(2);
							break;
						case 7 :
							if (chatItems.scrollRight()) {
								requestRepaint(2);
							}
							break;
						case 17 :
							// Only a type 3 entry opens the status menu.
							if (chatTree.typeAt(chatTree.selectedIndex()) != 3) {
								break;
							}
							menuItems.addElement(buildStatusMenu());
							requestRepaint(2147483647);
							break;
						case 47 :
							if (!resources.next()) {
								break;
							}
							requestRepaint(2147483647);
							break;
						case 59 :
							if (focusedItem.scrollRight()) {
								requestRepaint(2);
							}
							break;
					}
				}
				break;

			case 2 :
				if ((activeDialog != null) || (alerts.isEmpty() == false)) {
					return;
				}
				if (menuItems.isEmpty() == false) {
					// Left never pops the last menu level, so at least one stays open.
					if (menuItems.size() > 1) {
						popHistory();
						requestRepaint(2147483647);
					}
				} else if (actionHandler.items.size() != 1) {
					switch (screenId) {
						case 6 :
						case 10 :
						case 48 :
						case 50 :
						case 55 :
							actionHandler.switchTab(1);
							break;
						case 7 :
							if (chatItems.scrollLeft()) {
								requestRepaint(2);
							}
							break;
						case 47 :
							if (!resources.previous()) {
								break;
							}
							requestRepaint(2147483647);
							break;
						case 59 :
							if (focusedItem.scrollLeft()) {
								requestRepaint(2);
							}
							break;
					}
				}
				break;

			case 8 :
				if (activeDialog != null) {
					return;
				}
				// When alerts are showing, fire goes to activeCommand2. When menus are open, it
				// falls past the screen switch to the activeCommand2 call after it.
				if (alerts.isEmpty() != false) {
					if (menuItems.isEmpty() != false) {
						switch (screenId) {
							case 6 :
								switch (actionHandler.typeAt(actionHandler.currentIndex)) {
									case 4 :
									case 5 :
										// Offline, fire issues okCommand and then deleteCommand in
										// that order. Online, a type 4 or 5 item that needs no
										// refresh gets its own command, and everything else gets
										// listCommand.
										if (Config.isOnline) {
											if (actionHandler.itemAt(actionHandler.currentIndex).needsRefresh == false) {
												if (actionHandler.typeAt(actionHandler.currentIndex) == 4) {
													commandAction(cancelCommand, this);
												} else {
													commandAction(backCommand2, this);
												}
											} else {
												commandAction(listCommand, this);
											}
										} else {
											commandAction(okCommand, this);
											commandAction(deleteCommand, this);
										}
										return;
									default :
										if (Config.isOnline == false) {
											commandAction(okCommand, this);
											commandAction(deleteCommand, this);
										} else {
											commandAction(listCommand, this);
										}
										return;
								}
							case 10 :
								BuddyInfo buddyInfo = buddyList.entryAt(buddyList.selectedIndex());
								// Type 0 toggles expansion, type 1 opens member details, and types
								// 6, 7 and 8 need a connection. Other types are ignored.
								if (buddyInfo.type == 6) {
									if (Config.isOnline) {
										fetchUrl(title, null, true, true, null);
									}
								} else if (buddyInfo.type == 1) {
									menuItems.addElement(buildMemberDetailMenu(buddyInfo, true, false));
									requestRepaint(2147483647);
								} else if (buddyInfo.type != 0) {
									if (buddyInfo.type == 8) {
										if (Config.isOnline) {
											showMessage();
										}
									} else if (buddyInfo.type == 7) {
										if (Config.isOnline) {
											fetchUrl(buddyList.entryAt(buddyList.selectedIndex()).link, null, true, true, null);
										}
									}
								} else {
									buddyList.setExpanded((buddyInfo.expanded == false) ? true : false, buddyList.selectedIndex());
									requestRepaint(2147483647);
								}
								return;
							case 48 :
								// okCommand is sent only for an unconfirmed contact, but
								// deleteCommand always follows.
								if (contactItem.confirmed == false) {
									commandAction(okCommand, this);
								}
								commandAction(deleteCommand, this);
								return;
							case 50 :
								// A negative selectedIndex means nothing is selected, so no
								// command is sent.
								if (accountSettings.selectedIndex >= 0) {
									commandAction(activeCommand2, this);
									commandAction(deleteCommand, this);
								}
								return;
							case 55 :
								if (Config.isOnline) {
									handleSelectedItem();
								}
								return;
							default :
								// When the input box is current, fire only acts for dialogType 7.
								if (display2.getCurrent() != inputBox2) {
									if (activeCommand2 != null) {
										commandAction(activeCommand2, this);
									}
								} else {
									if (dialogType == 7) {
										commandAction(cancelCommand2, this);
									}
								}
								return;
						}
					}
				} else {
					if (activeCommand2 != null) {
						commandAction(activeCommand2, this);
					}
					return;
				}
				if (activeCommand2 != null) {
					commandAction(activeCommand2, this);
					return;
				}
				break;

			default :
				// While a menu or alert is open, number keys never reach the screen. Only 9 and 3
				// page the top menu, and '#' closes all menus when the top one has menuId 47.
				if ((menuItems.isEmpty() == false) || (alerts.isEmpty() == false)) {
					// Keys for the open menu
					if (alerts.isEmpty()) {
						ChatItem topItem = peekHistory();
						if (keyCode == 57) {
							topItem.pageForward();
							requestRepaint(2147483647);
						} else if (keyCode == 51) {
							topItem.pageBack();
							requestRepaint(2147483647);
						} else if ((keyCode == 35) && (topItem.menuId == 47)) {
							clearHistory();
							requestRepaint(2147483647);
						}
					}
					return;
				}
				// '#' opens the current item's options as a menu. It is refused on screens 7 and
				// 59, when anything is already open, or when the item has no options.
				if ((keyCode == 35) && (historyItem == null) && (pendingItem == null) && (activeDialog == null)
						&& (screenId != 7) && (screenId != 59)) {
					if ((peekHistory() != null) || (peekPending() != null) || (getCurrentItem().optionCount() == 0)) {
						return;
					}
					menuItems.addElement(getCurrentItem());
					requestRepaint(2147483647);
					return;
				}
				if (screenId == 10) {
					if (keyCode == 51) {
						buddyList.pageUp();
						return;
					}
					if (keyCode == 57) {
						buddyList.pageDown();
						return;
					}
					if (keyCode == 49) {
						buddyList.jumpToTop();
						return;
					}
					if (keyCode == 55) {
						buddyList.jumpToBottom();
						return;
					}
				} else if (screenId == 48) {
					if (keyCode == 57) {
						contactItem.pageDown();
						return;
					}
					if (keyCode == 51) {
						contactItem.pageUp();
						return;
					}
				} else if ((screenId == 7) || (screenId == 59)) {
					if (keyCode == 57) {
						if (chatItems.skipForward()) {
							requestRepaint(2147483647);
							return;
						}
					} else if (keyCode == 51) {
						if (chatItems.skipBack()) {
							requestRepaint(2147483647);
							return;
						}
					}
				} else if (screenId == 50) {
					if (keyCode == 57) {
						accountSettings.pageDown();
						return;
					}
					if (keyCode == 51) {
						accountSettings.pageUp();
						return;
					}
					if (keyCode == 49) {
						accountSettings.jumpToStart();
						return;
					}
					if (keyCode == 55) {
						accountSettings.jumpToEnd();
						return;
					}
				} else if (screenId == 6) {
					ChatItem contactItemObj = actionHandler.itemAt(actionHandler.currentIndex);
					if (keyCode == 57) {
						if (contactItemObj.pageDown()) {
							requestRepaint(2147483647);
							return;
						}
					} else if (keyCode == 51) {
						if (contactItemObj.pageUp()) {
							requestRepaint(2147483647);
							return;
						}
					} else if (keyCode == 49) {
						if (contactItemObj.scrollToTop()) {
							requestRepaint(2147483647);
							return;
						}
					} else if (keyCode == 55) {
						if (contactItemObj.scrollToBottom()) {
							requestRepaint(2147483647);
							return;
						}
					} else {
						// '*' works only with nothing open. A category 3 contact sends request 707
						// and a category 2 contact sends request 754. Each is skipped while the
						// same request is still pending, so repeated presses do not send
						// duplicates.
						if ((keyCode == 42) && (menuItems.size() == 0) && (alerts.size() == 0) && (activeDialog == null)) {
							if (contactItemObj.category() == 3) {
								if (dispatcher.isRequestPending((short) 707)) {
									return;
								}
								showProgress(GraphicsHelper.getStoredString(176));
								dispatcher.sendRequest((short) 707, contactItemObj.contactId);
							} else {
								if (contactItemObj.category() == 2) {
									if (dispatcher.isRequestPending((short) 754)) {
										return;
									}
									showProgress(GraphicsHelper.getStoredString(264));
									dispatcher.sendContactRequest(contactItemObj.contactId, (byte) contactItemObj.contactType());
								}
							}
							return;
						}
					}
				} else if (screenId == 55) {
					// On screen 55 the full repaint always follows, even when a jump did not move.
					if (keyCode == 51) {
						activeMenu.jumpUp();
					} else if (keyCode == 57) {
						activeMenu.jumpDown();
					} else if (keyCode == 49) {
						if (activeMenu.jumpToStart()) {
							requestRepaint(2);
						}
					} else if (keyCode == 55) {
						if (activeMenu.jumpToEnd()) {
							requestRepaint(2);
						}
					}
					requestRepaint(2147483647);
					return;
				}
		}
	}
}
