package com.quavovia.Roshan;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import compat.DisplayHost;
import compat.RecordStoreOpener;
import compat.ScreenBase;
import tyg.core.AccountSettings;
import tyg.core.ActionHandler;
import tyg.core.BuddyInfo;
import tyg.core.BuddyList;
import tyg.core.ChatItem;
import tyg.core.ChatSession;
import tyg.core.ChatTree;
import tyg.core.ContactItem;
import tyg.core.Display;
import tyg.core.FileTransfer;

public final class SettingsScreen extends ScreenBase implements CommandListener, Runnable {
    private static boolean firstRun;
    private static int frameCount;
    private static String[] linkParts;
    private static ChatSession pendingPacket;
    private static String ownNickname;
    private static String ownStatus;
    private static Vector pendingCommands;
    public static String sessionKey;
    public static boolean isCallActive;
    public static int screenWidth;
    public static String portalUrl;
    public static int screenHeight;
    public static boolean hasOption1;
    public static byte keyState;
    public static Font smallFont;
    public static Graphics offscreenGraphics;
    public static Hashtable imageCache;
    public static Image displayPicture;
    public static ChatSession loginPacket;
    public static boolean firstPaint = true;
    public static String statusLine;
    public static int connectionMode;
    public static Font mediumFont;
    public static String pendingInput;
    public static Image logoImage;
    public static int scrollOffset;
    public static ChatSession lastPacket;
    public static boolean hasUnread;
    public static Font largeFont;
    public static ChatSession localeStore;
    public static String versionText;
    public static boolean hasPending;
    public static ChatSession config;
    public static boolean filterOn;
    public static int selectedIndex;
    public static String errorText;
    public static boolean isBlocked;
    public static String pendingTarget;
    public static int fontHeight;
    public static boolean hasEmail;
    public static int headerHeight;
    public static boolean hasOption2;
    public static int footerHeight;
    public static boolean hasFavorite;
    public static boolean hasAddress;
    public static String pendingName;
    public static boolean reconnectRequested;
    public static int visibleRows;
    public static int tickCount;
    public static String captionText;
    public static boolean usingSystemKeys;
    public static int rowHeight = 12;
    public static boolean loggedIn;
    public static int topIndex;
    public static int screenId;
    public static int marginX;
    public static int marginY;
    public static int dialogType;
    private Command selectCommand;
    private int photoChatType;
    private boolean showingProgress;
    private int retryCount;
    private int mode;
    private boolean userConfirmed;
    private boolean returnToContacts;
    private Command cancelCommand;
    private Main midlet;
    private FileTransfer fileTransfer;
    private Display display;
    private TextBox inputBox;
    private ServerLink dispatcher;
    private Command helpCommand;
    private TextBox inputBox2;
    private Command okCommand;
    private ChatItem colorList;
    private Command deleteCommand;
    private Command confirmCommand;
    private Command editCommand;
    private Command exitCommand;
    private Command reloadCommand;
    private Command retryCommand;
    private Command viewCommand;
    private Command moreCommand;
    private Command yesCommand;
    private Command dismissCommand;
    private Command closeCommand;
    private Vector outgoingQueue;
    private String pendingNick;
    private Command insertCommand;
    private Vector incomingQueue;
    private Command emoticonCommand;
    private Vector historyStack;
    private Command colorCommand;
    private Command nickCommand;
    private Command openLinkCommand;
    private Command listCommand;
    private Command roomInfoCommand;
    public ChatSession settingsStore;
    public ChatTree activeDialog;
    public Form detailForm;
    public DisplayHost display2;
    public BuddyInfo currentGroup;
    public AccountSettings accountSettings;
    public BuddyList buddyList;
    public ActionHandler actionHandler;
    public ChatItem roomList;
    public BuddyInfo currentBuddy;
    public ChatTree chatTree;
    public ChatItem emoticonMenu;
    public ChatTree secondaryTree;
    public Vector menuItems;
    public Vector errorDialogs;
    public Vector confirmQueue;
    public boolean alertToggle;
    public boolean manualLogin;
    public int displayToggle = 1;
    public boolean busy;
    public int refreshInterval;
    public boolean repaintPending;
    public int counter;
    public int menuState;
    public int menuSelection;
    public boolean keyRepeat;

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
            popPending();
            if (confirmQueue.size() > 0) {
                confirmQueue.removeElementAt(0);
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == yesCommand) {
            // Dialog type 51 means the head of confirmQueue is a server request awaiting an
            // answer; every other value is a local dialog handled in the branches below.
            if (dialogType != 51) {
                if (dialogType == 67) {
                    ChatItem menu = peekHistory();
                    // Only the locale checked here is applied from local resources; any other
                    // locale is fetched from the URL of the selected row and applied once the
                    // download finishes.
                    if (menu.extraAt(menu.selected).equals("en-US")) {
                        // The locale is reloaded before the choice is saved, so the saved value
                        // and the loaded strings stay in step.
                        localeStore = loadLocale(true);
                        config.put(new ChatItem((short) 6, menu.extraAt(menu.selected)));
                        savePreferences();
                        // Commands are rebuilt because their labels come from the string table
                        // that just changed.
                        rebuildCommands();
                        clearHistory();
                        popPending();
                        // Both trees are dropped so that no form keeps labels from the old
                        // language; they are rebuilt on next use.
                        this.chatTree = null;
                        secondaryTree = null;
                        dispatcher.setLanguage("en-US");
                        requestRepaint(Integer.MAX_VALUE);
                    } else {
                        String url = menu.urlAt(menu.selected);
                        showProgress(GraphicsHelper.getStoredString(264));
                        dispatcher.downloadLanguage(url);
                    }
                } else if (dialogType == 108) {
                    openUrl("http://www.chatportal.example/sites/index.php?c=help&v=wap&a=apn");
                    popPending();
                    clearHistory();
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
        } else if (command == dismissCommand) {
            // A decline is sent only while a dialog is actually open and it is a type 51 request;
            // otherwise dismissing just closes local state.
            if (peekPending() != null && dialogType == 51) {
                dispatcher.replyToRequest((byte) 0, ((ChatItem) confirmQueue.elementAt(0)).requestId);
                confirmQueue.removeElementAt(0);
            }
            popPending();
            clearHistory();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == emoticonCommand) {
            // Screen 7 is the emoticon picker, screen 59 the color picker; both draw on this
            // canvas, so it must become current again.
            screenId = 7;
            display2.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == colorCommand) {
            screenId = 59;
            display2.setCurrent(this);
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == nickCommand) {
            screenId = 6;
            ChatItem chat = actionHandler.chatAt(actionHandler.current);
            // Chat types 3 and 2 need a join before messaging; for any other chat the peer name is
            // appended to the typed text and the text box reopens under dialog type 7.
            if (chat.chatType() != 3 && chat.chatType() != 2) {
                // The current text is trimmed and kept in errorText, which doubles as scratch
                // storage for text box input in several branches.
                errorText = inputBox2.getString().trim();
                inputBox2.setString(new StringBuffer().append(errorText).append(" ").append(chat.peerName()).toString());
                dialogType = 7;
                display2.setCurrent(inputBox2);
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
        } else if (command == insertCommand) {
            String text = inputBox2.getString();
            String updated;
            // With existing text the emoticon is appended, and an empty or blank selection leaves
            // the text untouched; with no text the emoticon plus a space becomes the whole text.
            if (hasText(inputBox2)) {
                if (emoticonMenu.selectedText() == null || emoticonMenu.selectedText().trim().length() == 0) {
                    return;
                }
                // A trailing space keeps the next typed word apart from the inserted emoticon.
                updated = text.concat(new StringBuffer().append(emoticonMenu.selectedText()).append(" ").toString());
            } else {
                updated = new StringBuffer().append(emoticonMenu.selectedText()).append(" ").toString();
                if (updated.trim().length() == 0) {
                    return;
                }
            }
            // The chat view is shown before the text box takes over, so cancelling the text box
            // returns to the chat instead of the picker.
            actionHandler.show(actionHandler.current);
            requestRepaint(Integer.MAX_VALUE);
            inputBox2.setString(updated);
            display2.setCurrent(inputBox2);
        } else if (command == viewCommand) {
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
                    fetchUrl(currentSettings().getString((short) 5), null, true, true, null);
                    popPending();
                    popState();
                    return;
                }
                openUrl("http://www.chatportal.example/sites/index.php?c=help&v=wap&a=apn");
                popPending();
                clearHistory();
                return;
            }
            dispatcher.replyToRequest((byte) 1, ((ChatItem) confirmQueue.elementAt(0)).requestId);
            confirmQueue.removeElementAt(0);
            popPending();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == moreCommand) {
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
                popPending();
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            dispatcher.replyToRequest((byte) 0, ((ChatItem) confirmQueue.elementAt(0)).requestId);
            confirmQueue.removeElementAt(0);
            popPending();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == retryCommand) {
            // Mode 1 is set before start so the camera begins in that mode; the form that owns
            // this command is replaced by this canvas first.
            display.mode = 1;
            display2.setCurrent(this);
            display.start();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == listCommand) {
            showTextInput();
        } else if (command == roomInfoCommand) {
            // Only entries of type 5 carry room information; for others the command just repaints.
            if (actionHandler.typeOf(actionHandler.current) == 5) {
                showText(actionHandler.chatAt(actionHandler.current).chatId, true);
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == reloadCommand) {
            populateList();
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == cancelCommand) {
            // Cancel steps back to the screen that led to the current one, releasing any resource
            // that screen held.
            switch (screenId) {
                case 6:
                    actionHandler.close(actionHandler.current);
                    break;
                case 7:
                    screenId = 6;
                    display2.setCurrent(inputBox2);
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
                            display2.setCurrent(this);
                            display.stop();
                            display = null;
                        }
                    } else {
                        fileTransfer = null;
                    }
                    screenId = 6;
                    actionHandler.show(actionHandler.current);
                    break;
                case 59:
                    screenId = 6;
                    display2.setCurrent(inputBox2);
                    break;
                default:
                    break;
            }
            requestRepaint(Integer.MAX_VALUE);
        } else if (command == helpCommand) {
            // Before login and while connected only the help menu is offered, whatever screen is
            // showing.
            if (!ServerLink.loggedIn && dispatcher.online) {
                menuItems.addElement(createHelpMenu());
            } else if (screenId != 6) {
                if (screenId != 10) {
                    if (screenId == 48) {
                        ChatItem menu = new ChatItem(38, GraphicsHelper.getStoredString(191), false);
                        ContactItem contact = actionHandler.contactAt(actionHandler.current);
                        // The first menu entry depends on the contact kind; kinds 2 and 6, kinds
                        // 3, 4 and 8, and kind 7 each get their own label, and other kinds get
                        // none.
                        switch (contact.kind()) {
                            case 2:
                            case 6:
                                menu.addEntry(-1, GraphicsHelper.getStoredString(278), (byte) 1, null, -1, false, null, true);
                                break;
                            case 3:
                            case 4:
                            case 8:
                                menu.addEntry(-1, GraphicsHelper.getStoredString(106), (byte) 1, null, -1, false, null, true);
                                break;
                            case 7:
                                menu.addEntry(-1, GraphicsHelper.getStoredString(73), (byte) 1, null, -1, false, null, true);
                                break;
                            default:
                                break;
                        }
                        ChatItem contactMenu = contact.menu();
                        // Choices supplied by the contact are copied in order, and its title
                        // replaces the default one.
                        if (contactMenu != null) {
                            for (int index = 0; index < contactMenu.childCount(); index++) {
                                ChatItem entry = (ChatItem) contactMenu.children.elementAt(index);
                                menu.addChoice(entry.targetName, entry.payload, entry.checked);
                            }
                            menu.setTitle(contactMenu.getTitle());
                        }
                        // Only the middle of the three fixed entries is added as a separator.
                        menu.addItem(-1, GraphicsHelper.getStoredString(244), (byte) 1, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(373), (byte) 1, null, -1, true, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(76), (byte) 1, null, -1, false, null);
                        // pack is called after the last entry so the menu is laid out once with
                        // all of them.
                        menu.pack();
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
                        menuItems.addElement(getCurrentItem());
                    }
                } else {
                    BuddyInfo buddy = buddyList.get(buddyList.selectedIndex());
                    // Buddy list rows of kinds 0, 1, 6, 7 and 8 each open their own menu; other
                    // kinds open nothing.
                    switch (buddy.kind) {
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
        } else if (command == okCommand) {
            // OK closes the innermost layer first: an active dialog, then a text box, then a
            // pending dialog, then the history menu, and only then acts on the screen.
            ChatItem historyTop = peekHistory();
            ChatItem pending = peekPending();
            if (activeDialog == null) {
                if (display2.getCurrent() != inputBox && display2.getCurrent() != inputBox2) {
                    if (pending == null) {
                        if (historyTop == null) {
                            // A checked row of type 12 is an open drop-down; OK closes it instead
                            // of leaving the screen.
                            if (chatTree.typeAt(chatTree.focus()) == 12 && chatTree.isChecked(chatTree.focus())) {
                                chatTree.setChecked(chatTree.focus(), false);
                                chatTree.toggleExpanded(chatTree.focus());
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            if (screenId != 14 && screenId != 30) {
                                switch (screenId) {
                                    case 1:
                                    case 57:
                                        actionHandler.show(actionHandler.current);
                                        break;
                                    case 13:
                                        // Screen 13 moves on to 54 when record "25" exists and to
                                        // 49 when it is absent.
                                        if (readRecord("25") == null) {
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
                                        actionHandler.contactAt(actionHandler.current).expanded = false;
                                        break;
                                    case 52:
                                        screenId = 10;
                                        break;
                                    case 54:
                                        screenId = 15;
                                        break;
                                    default:
                                        actionHandler.show(actionHandler.current);
                                        break;
                                }
                            } else {
                                screenId = 15;
                                popPending();
                                requestRepaint(Integer.MAX_VALUE);
                            }
                        } else {
                            // Closing a history menu may first update state tied to that menu
                            // type; the menu itself is always popped afterwards.
                            switch (historyTop.type) {
                                case 24:
                                    menuSelection = 2;
                                    break;
                                case 28:
                                    if (actionHandler.typeOf(actionHandler.current) == 7) {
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
                            popHistory();
                            requestRepaint(Integer.MAX_VALUE);
                        }
                    } else {
                        // A pending dialog with code 40 ends the progress display and sets mode 9.
                        switch (pending.code) {
                            case 40:
                                mode = 9;
                                showingProgress = false;
                                break;
                            default:
                                break;
                        }
                        if (screenId != 17) {
                            if (screenId == 47) {
                                fileTransfer = null;
                                screenId = 6;
                                actionHandler.show(actionHandler.current);
                            }
                        } else {
                            // On screen 17 two pending dialogs are popped, the one shown and the
                            // one beneath it.
                            popPending();
                        }
                        popPending();
                        requestRepaint(Integer.MAX_VALUE);
                    }
                } else {
                    // Here OK comes from one of the text boxes; dialog types 2 and 5 open the next
                    // text box in a two-step entry instead of returning to the canvas.
                    switch (dialogType) {
                        case 2:
                            // 160 and 320 are the maximum text lengths passed for these boxes.
                            showTextBox(GraphicsHelper.getStoredString(301), errorText == null ? "" : errorText, 160, 0, 1);
                            return;
                        case 5:
                            showTextBox(GraphicsHelper.getStoredString(199), "", 320, 3, 4);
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
                        actionHandler.show(actionHandler.current);
                    }
                    display2.setCurrent(this);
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
        } else if (command == deleteCommand) {
            // On the editable forms 57, 30, 52 and 1 this command opens or closes the focused
            // drop-down and commits the choice when closing.
            if (screenId == 57 || screenId == 30 || screenId == 52 || screenId == 1) {
                ChatItem field = (ChatItem) this.chatTree.items.elementAt(this.chatTree.focus());
                if (this.chatTree.isChecked(this.chatTree.focus())) {
                    // The choice must be read before commit, because commit may change the field's
                    // state.
                    ChatItem option = (ChatItem) field.children.elementAt(field.choice);
                    this.chatTree.commit(this.chatTree.focus());
                    // The option with no payload and this label stands for a free-text entry, so a
                    // text box opens to collect the value.
                    if (option.payload == null && option.label.equals(GraphicsHelper.getStoredString(90))) {
                        dialogType = 0;
                        showTextBox(GraphicsHelper.getStoredString(138), "", 320, 0, dialogType);
                    }
                }
                ChatTree tree = this.chatTree;
                // The checked flag is flipped on every call, so consecutive presses alternate open
                // and closed.
                tree.setChecked(this.chatTree.focus(), !this.chatTree.isChecked(this.chatTree.focus()));
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (screenId != 59) {
                ChatItem menu = peekHistory();
                ContactItem contact = actionHandler.contactAt(actionHandler.current);
                // An expanded contact view is collapsed first; the menu is only acted on when
                // nothing is expanded.
                if (contact != null && contact.expanded) {
                    contact.collapse();
                    contact.expanded = false;
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                }
                // An empty menu stack leaves nothing to select; peekHistory would have nothing to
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
                            clearHistory();
                            break;
                        case 9:
                            // The old status is sent together with the new one, so refreshInterval
                            // must be updated only after the send.
                            dispatcher.changeStatus(menu.idAt(menu.selected), refreshInterval);
                            refreshInterval = menu.idAt(menu.selected);
                            clearHistory();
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
                            showProgress(GraphicsHelper.getStoredString(264));
                            dispatcher.requestList(1);
                            return;
                        case 25:
                            actionHandler.openChat(currentBuddy, menu.idAt(menu.selected), 1);
                            clearHistory();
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
                                    if (hasEmail && hasUnread) {
                                        dispatcher.sendImPacket((short) 302, 2, -1, false);
                                    }
                                    if (hasOption2 && hasPending) {
                                        dispatcher.sendImPacket((short) 302, 4, -1, false);
                                    }
                                    if (hasFavorite && isCallActive) {
                                        dispatcher.sendImPacket((short) 302, 6, -1, false);
                                    }
                                    if (hasOption1 && filterOn) {
                                        dispatcher.sendImPacket((short) 302, 3, -1, false);
                                    }
                                    if (hasAddress && isBlocked) {
                                        dispatcher.sendImPacket((short) 302, 7, -1, false);
                                    }
                                    clearHistory();
                                } else if (!menu.labelAt(menu.selected).equals(GraphicsHelper.getStoredString(14))) {
                                    // Services 85 to 89 map to setup pages 2, 4, 6, 3 and 7; a
                                    // configured service opens the search menu, an unconfigured
                                    // one opens its setup page.
                                    if (menuState == 85) {
                                        if (!hasEmail) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "2"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createSearchMenu());
                                        }
                                    } else if (menuState == 86) {
                                        if (!hasOption2) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "4"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createSearchMenu());
                                        }
                                    } else if (menuState == 87) {
                                        if (!hasFavorite) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "6"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createSearchMenu());
                                        }
                                    } else if (menuState == 88) {
                                        if (!hasOption1) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "3"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createSearchMenu());
                                        }
                                    } else if (menuState == 89) {
                                        if (!hasAddress) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/im/setup/%s/?v=midlet", "7"), null), null, true, true, null);
                                        } else {
                                            menuItems.addElement(createSearchMenu());
                                        }
                                    }
                                } else {
                                    menuItems.addElement(buildMenu(false, GraphicsHelper.getStoredString(14)));
                                }
                            } else {
                                // Each configured service that is not yet active is logged in with
                                // packet 206; active services are skipped, so repeated presses do
                                // not send duplicates.
                                if (hasEmail && !hasUnread) {
                                    dispatcher.sendImPacket((short) 206, 2, 1, false);
                                }
                                if (hasOption2 && !hasPending) {
                                    dispatcher.sendImPacket((short) 206, 4, 1, false);
                                }
                                if (hasFavorite && !isCallActive) {
                                    dispatcher.sendImPacket((short) 206, 6, 1, false);
                                }
                                if (hasOption1 && !filterOn) {
                                    dispatcher.sendImPacket((short) 206, 3, 1, false);
                                }
                                if (hasAddress && !isBlocked) {
                                    dispatcher.sendImPacket((short) 206, 7, 1, false);
                                }
                                clearHistory();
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
                                            photoChatType = actionHandler.typeOf(actionHandler.current);
                                            // Type 4 chats are addressed by chat id; all others by
                                            // peer name.
                                            if (photoChatType != 4) {
                                                pendingNick = actionHandler.chatAt(actionHandler.current).peerName();
                                            } else {
                                                pendingNick = actionHandler.chatAt(actionHandler.current).chatId;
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
                                clearHistory();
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
                                clearHistory();
                                detailForm = new Form(GraphicsHelper.getStoredString(130));
                                detailForm.addCommand(retryCommand);
                                detailForm.addCommand(cancelCommand);
                                detailForm.setCommandListener(this);
                                // The form is shown with retry and cancel commands; retry later
                                // starts the view in mode 1.
                                display = new Display(this);
                                display2.setCurrent(detailForm);
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            } catch (Exception e) {
                                display2.setCurrent(this);
                                actionHandler.show(actionHandler.current);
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
                                        list.pack();
                                        menuItems.addElement(list);
                                    }
                                } else if (choice.equals(GraphicsHelper.getStoredString(259))) {
                                    ChatItem chat = actionHandler.chatAt(actionHandler.current);
                                    // Report pages exist for chat types 3 and 2 only; other chats
                                    // close the menu without fetching.
                                    if (chat.chatType() != 3) {
                                        if (chat.chatType() == 2) {
                                            fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/report/groupchat/%s/?v=midlet", chat.chatId), null), null, true, true, null);
                                        }
                                    } else {
                                        fetchUrl(GraphicsHelper.resolveUrl(GraphicsHelper.replacePlaceholder("/report/chatroom/%s/?v=midlet", chat.chatId), null), null, true, true, null);
                                    }
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(267))) {
                                    dispatcher.sendRoomCommand(actionHandler.chatAt(actionHandler.current).chatId);
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(358))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/room/%s/settings", actionHandler.chatAt(actionHandler.current).chatId), null, true, true, null);
                                } else if (choice.equals(GraphicsHelper.getStoredString(75))) {
                                    ChatItem chat = actionHandler.chatAt(actionHandler.current);
                                    if (chat.chatType() != 3) {
                                        if (chat.chatType() == 2) {
                                            // The chat is recorded as left before the leave is
                                            // sent, so replies about it can be recognised as
                                            // stale.
                                            dispatcher.leftGroupChats.addElement(chat.chatId);
                                            dispatcher.leaveGroupChat(chat.chatId, readCounter((byte) chat.serviceType()));
                                        }
                                    } else {
                                        dispatcher.leftRooms.addElement(chat.chatId);
                                        dispatcher.sendPacket((short) 704, chat.chatId);
                                    }
                                    actionHandler.close(actionHandler.current);
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(9))) {
                                    menuItems.addElement(createExtrasMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                } else if (choice.equals(GraphicsHelper.getStoredString(194))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/migStore/?v=midlet", null), null, true, true, null);
                                } else if (choice.equals(GraphicsHelper.getStoredString(270))) {
                                    fetchUrl(GraphicsHelper.resolveUrl("/search/rooms/?v=midlet", null), null, true, true, null);
                                } else if (choice.equals(GraphicsHelper.getStoredString(373))) {
                                    menuItems.addElement(createParticipantMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                } else {
                                    ChatItem chat = actionHandler.chatAt(actionHandler.current);
                                    // Types 3 and 2 rejoin directly; for other chats the label
                                    // picks the action.
                                    if (chat.chatType() == 3) {
                                        showProgress(GraphicsHelper.getStoredString(176));
                                        dispatcher.sendPacket((short) 707, chat.chatId);
                                    } else if (chat.chatType() == 2) {
                                        showProgress(GraphicsHelper.getStoredString(264));
                                        dispatcher.joinGroupChat(chat.chatId, readCounter((byte) chat.serviceType()));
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
                                            clearHistory();
                                        }
                                    } else if (choice.equals(GraphicsHelper.getStoredString(45))) {
                                        showUserInfo(chat.userName(), chat.displayName());
                                    } else if (choice.equals(GraphicsHelper.getStoredString(32))) {
                                        addMessage(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(34), chat.userName()), dialogType, GraphicsHelper.getStoredString(32), screenId, 3, 107);
                                    }
                                }
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            ChatItem chat = actionHandler.chatAt(actionHandler.current);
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
                            ChatItem chat = actionHandler.chatAt(actionHandler.current);
                            // The notice color 16741120 is 0xFF8000 as an RGB value.
                            actionHandler.addNotice(chat.chatId, 5, 3, GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(327), menu.labelAt(menu.selected)), 16741120);
                            // A participant is addressed only when the chat has no id; for chats
                            // with an id the gift goes to the chat itself.
                            dispatcher.sendGift(chat.chatId == null ? chat.participantAt(menu.imType) : null, menu.labelAt(menu.selected), chat.chatId, readCounter((byte) chat.serviceType()));
                            clearHistory();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                        case 36:
                            // The index of the selected row is stored as setting 8, so the order
                            // of rows in this menu must not change.
                            saveIntSetting(8, menu.selected);
                            popHistory();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        case 38:
                            // The first three labels re-run the select command for the contact,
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
                                    contact.open();
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                String link = contact.link();
                                if (link != null) {
                                    fetchUrl(link, null, true, true, contact);
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                break;
                            }
                            // Re-entering commandAction with the select command reuses its
                            // handling instead of duplicating it.
                            commandAction(selectCommand, this);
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
                            ChatTree tree = this.chatTree;
                            // Format 2 stores only the name while the full choice stays as the
                            // display text.
                            tree.setValue(focus, format == 2 ? name : choice);
                            this.chatTree.setDisplay(focus, choice);
                            // Row 1 holds the nickname; any other focused row is taken as the
                            // status.
                            if (focus != 1) {
                                ownStatus = this.chatTree.valueAt(focus);
                            } else {
                                ownNickname = this.chatTree.valueAt(focus);
                            }
                            clearHistory();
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
                                        pendingCommands = null;
                                        pendingCommands = new Vector();
                                        for (; index < buddyList.count(); index++) {
                                            BuddyInfo buddy = buddyList.get(index);
                                            if (buddy.kind == 1) {
                                                String name;
                                                // A buddy without a user name is listed by display
                                                // name.
                                                if (GraphicsHelper.isEmptyString(buddy.userName)) {
                                                    name = buddy.displayName;
                                                } else {
                                                    name = buddy.userName;
                                                }
                                                list.addItem(-1, name, (byte) 1, null, -1, false, null);
                                                if (!GraphicsHelper.isEmptyString(buddy.mobile)) {
                                                    if (pendingCommands == null) {
                                                        pendingCommands = new Vector();
                                                    } else {
                                                        pendingCommands.addElement(buddy.mobile);
                                                    }
                                                }
                                            }
                                        }
                                        list.pack();
                                        menuItems.addElement(list);
                                    } else {
                                        if (!choice.equals(GraphicsHelper.getStoredString(243))) {
                                            return;
                                        }
                                        // Row 1 reads saved values from record "27"; any other row
                                        // from record "28". These are the records replaced when
                                        // screen 17 is submitted.
                                        String recordId = this.chatTree.focus() != 1 ? "28" : "27";
                                        Vector values = readStringList(recordId);
                                        // With no saved values a notice is shown instead of an
                                        // empty list.
                                        if (values.size() > 0) {
                                            ChatItem list = new ChatItem(41, GraphicsHelper.getStoredString(243), false);
                                            for (int index = 0; index < values.size(); index++) {
                                                list.addItem(-1, values.elementAt(index).toString(), (byte) 1, null, -1, false, null);
                                            }
                                            list.pack();
                                            menuItems.addElement(list);
                                        } else {
                                            addMessage(GraphicsHelper.getStoredString(351), 58, GraphicsHelper.getStoredString(243), screenId, 1, -1);
                                        }
                                    }
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                clearHistory();
                                // The text box title follows the field name, so the text box
                                // handler can tell later which own field was edited.
                                showTextBox(this.chatTree.nameAt(this.chatTree.focus()).compareTo(GraphicsHelper.getStoredString(200)) != 0 ? GraphicsHelper.getStoredString(303) : GraphicsHelper.getStoredString(101), "", 320, 0, 6);
                                return;
                            }
                            clearHistory();
                            // A new number starts with "+" and a numeric text box.
                            showTextBox(this.chatTree.focus() != 1 ? GraphicsHelper.getStoredString(201) : GraphicsHelper.getStoredString(200), "+", 320, 3, 6);
                            return;
                        }
                        case 45: {
                            // The value is not used; the call only reads the current chat.
                            actionHandler.chatAt(actionHandler.current);
                            // While a join is pending (dialog type 44) selecting a participant
                            // inserts the name into the message instead of acting on it.
                            if (dialogType != 44) {
                                String name = peekHistory().labelAt(peekHistory().selected);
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
                                        if (peekHistory().idAt(peekHistory().selected) != 4) {
                                            handleMenuAction(name, peekHistory().imType);
                                            break;
                                        }
                                        showTextBox(GraphicsHelper.getStoredString(119), null, 320, 0, 109);
                                        break;
                                    case 102:
                                        fetchUrl(GraphicsHelper.resolveUrl("/profile/%s/?v=midlet", name), null, true, true, null);
                                        break;
                                    case 103:
                                        // Entries of IM type 1 open form 57; other types open form
                                        // 1 with the IM type stored as its note.
                                        if (peekHistory().imType != 1) {
                                            this.chatTree = new ChatTree(GraphicsHelper.getStoredString(372), 1, name, buddyList.groups());
                                            ChatTree tree = this.chatTree;
                                            GraphicsHelper.getStoredString(188);
                                            tree.setNote(new StringBuffer().append("").append(peekHistory().imType).toString());
                                            screenId = 1;
                                            break;
                                        }
                                        this.chatTree = new ChatTree(GraphicsHelper.getStoredString(11), 57, name, buddyList.groups());
                                        screenId = 57;
                                        break;
                                    case 104:
                                        dispatcher.sendRoomPacket((short) 706, name, actionHandler.chatAt(actionHandler.current).chatId);
                                        break;
                                    case 105:
                                        // An extra value on the row picks packet 710; without one,
                                        // packet 709 is sent.
                                        if (peekHistory().extraAt(peekHistory().selected) != null) {
                                            dispatcher.sendRoomPacket((short) 710, name, actionHandler.chatAt(actionHandler.current).chatId);
                                            break;
                                        }
                                        dispatcher.sendRoomPacket((short) 709, name, actionHandler.chatAt(actionHandler.current).chatId);
                                        break;
                                    case 106:
                                        showUserInfo(name, null);
                                        break;
                                    case 107:
                                        dispatcher.requestProfile(name, true);
                                        break;
                                    default:
                                        break;
                                }
                                clearHistory();
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            // The participant name is appended to the trimmed message text and the
                            // text box reopens under dialog type 7.
                            errorText = inputBox2.getString().trim();
                            inputBox2.setString(new StringBuffer().append(errorText).append(" ").append(menu.labelAt(menu.selected)).toString());
                            popHistory();
                            dialogType = 7;
                            display2.setCurrent(inputBox2);
                            return;
                        }
                        case 47:
                            actionHandler.show(menu.idAt(menu.selected));
                            clearHistory();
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
                            ChatItem imMenu = createImTypeMenu(currentBuddy);
                            // With at most one service the chat opens directly on the first id;
                            // more services show a chooser.
                            if (imMenu.childCount() <= 1) {
                                clearHistory();
                                actionHandler.openChat(currentBuddy, imMenu.idAt(0), 1);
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
                        menuItems.addElement(createInviteMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(44))) {
                        menuItems.addElement(createShareMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(169))) {
                        showText(roomList.itemAt(roomList.selectedIndex()).targetName, false);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(358))) {
                        fetchUrl(GraphicsHelper.resolveUrl("/room/%s/settings", roomList.itemAt(roomList.selectedIndex()).targetName), null, true, true, null);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(9))) {
                        menuItems.addElement(createExtrasMenu());
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(256))) {
                        ChatItem room = roomList.itemAt(roomList.selectedIndex());
                        // The room is left on the server before it is removed locally.
                        dispatcher.leaveRoom(room.targetName, room.requestId);
                        roomList.remove(room);
                        clearHistory();
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(288))) {
                        if (actionHandler.typeOf(actionHandler.current) != 2) {
                            menuItems.addElement(createPrivacyOptionsMenu());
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
                        if (actionHandler.typeOf(actionHandler.current) != 2) {
                            if (actionHandler.typeOf(actionHandler.current) == 8) {
                                saveIntSetting(19, 0);
                                if (roomList.hasAlert) {
                                    roomList.hasAlert = false;
                                    addMessage(GraphicsHelper.getStoredString(67), -1, GraphicsHelper.getStoredString(152), screenId, 1, -1);
                                }
                                roomList.checked = true;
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
                        clearHistory();
                        actionHandler.close(actionHandler.current);
                        requestRepaint(Integer.MAX_VALUE);
                        return;
                    }
                    if (label.equals(GraphicsHelper.getStoredString(271))) {
                        currentBuddy = buddyList.get(buddyList.selectedIndex());
                        showTextBox(GraphicsHelper.getStoredString(343), null, 320, 0, 8);
                        clearHistory();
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
                        openStatusEditor();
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
                                                this.chatTree.setValue(index, currentBuddy.displayName);
                                            }
                                        }
                                    }
                                    screenId = 9;
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(296))) {
                                    // Packets 206 and 302 log the service given by the row id in
                                    // and out.
                                    dispatcher.sendImPacket((short) 206, menu.idAt(menu.selected), 1, false);
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(297))) {
                                    dispatcher.sendImPacket((short) 302, menu.idAt(menu.selected), -1, false);
                                    clearHistory();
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
                                    if (actionHandler.typeOf(actionHandler.current) != 8) {
                                        if (actionHandler.typeOf(actionHandler.current) == 1) {
                                            buddyList.setBlocked(false, buddyList.selectedIndex());
                                        }
                                    } else {
                                        removeSelectedEntry();
                                    }
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(77))) {
                                    if (actionHandler.typeOf(actionHandler.current) != 8) {
                                        if (actionHandler.typeOf(actionHandler.current) == 1) {
                                            buddyList.setBlocked(true, buddyList.selectedIndex());
                                        }
                                    } else {
                                        roomList.setPinned(true, roomList.itemAt(roomList.selectedIndex()));
                                        refreshRoomList();
                                    }
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(96))) {
                                    dialogType = 21;
                                    currentBuddy = buddyList.get(buddyList.selectedIndex());
                                    StringBuffer buffer = new StringBuffer().append(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(97), currentBuddy.displayName));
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
                                        addMessage(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(99), currentGroup.groupName), dialogType, GraphicsHelper.getStoredString(98), screenId, 3, -1);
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
                                    menuItems.addElement(createGroupPickerMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(242))) {
                                    // A reconnect is started only when the dispatcher is idle, so
                                    // repeated presses do not stack attempts.
                                    if (!dispatcher.busy) {
                                        dispatcher.reconnect();
                                    }
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(48))) {
                                    menuItems.addElement(createFilterMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(41))) {
                                    openMemberOptions(buddyList.get(buddyList.selectedIndex()));
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(15))) {
                                    showAbout();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(39))) {
                                    openContactSearch();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(40))) {
                                    openAddContact(null);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(372))) {
                                    openSmsComposer();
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
                                    showTextBox(label.equals(GraphicsHelper.getStoredString(13)) ? GraphicsHelper.getStoredString(138) : GraphicsHelper.getStoredString(213), "", 320, 0, dialogType);
                                    clearHistory();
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
                                    menuItems.addElement(createThemeMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(14))) {
                                    menuItems.addElement(buildMenu(false, GraphicsHelper.getStoredString(14)));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(252))) {
                                    ChatSession settings = config;
                                    // Setting 8 toggles: 1 becomes 0, any other value becomes 1.
                                    int value = config.getInt((short) 8).intValue() != 1 ? 1 : 0;
                                    settings.put(new ChatItem((short) 8, value));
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
                                        ChatSession settings = config;
                                        int value = config.getInt((short) 5).intValue() == 1 ? 0 : 1;
                                        settings.put(new ChatItem((short) 5, value));
                                        savePreferences();
                                        setMenuItemValue(GraphicsHelper.getStoredString(27), config.getInt((short) 5).intValue() != 1 ? GraphicsHelper.getStoredString(221) : GraphicsHelper.getStoredString(223));
                                    }
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(184))) {
                                    ChatSession settings = config;
                                    int value = config.getInt((short) 7).intValue() == 1 ? 0 : 1;
                                    settings.put(new ChatItem((short) 7, value));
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
                                    showTextBox(GraphicsHelper.getStoredString(138), "", 320, 0, 0);
                                    clearHistory();
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(359))) {
                                    buddyList.setShowOffline(false);
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(360))) {
                                    buddyList.setShowOffline(true);
                                    clearHistory();
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(112))) {
                                    // displayToggle alternates between 1 and 0, and is saved as
                                    // setting 11.
                                    displayToggle = displayToggle == 1 ? 0 : 1;
                                    saveIntSetting(11, displayToggle);
                                    setMenuItemValue(GraphicsHelper.getStoredString(112), displayToggle != 1 ? GraphicsHelper.getStoredString(147) : GraphicsHelper.getStoredString(293));
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(240))) {
                                    alertToggle = !alertToggle;
                                    // The flag is saved as 1 when on and 0 when off, and account
                                    // settings are updated to match.
                                    saveIntSetting(18, !alertToggle ? 0 : 1);
                                    setMenuItemValue(GraphicsHelper.getStoredString(240), !alertToggle ? GraphicsHelper.getStoredString(293) : GraphicsHelper.getStoredString(147));
                                    accountSettings.setAlerts(alertToggle);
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
                                    mode = 1;
                                    if (getFlag(9) == 0) {
                                        showingProgress = true;
                                        // With mode 1 the progress text shows "10%", ten percent
                                        // per mode step.
                                        showProgress(GraphicsHelper.replacePlaceholder(GraphicsHelper.getStoredString(80), new StringBuffer().append(mode * 10).append("%").toString()));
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
                                    menuItems.addElement(createUpdateMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(12))) {
                                    menuItems.addElement(createAccountOptionsMenu());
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
                                    menuItems.addElement(createHelpTopicsMenu());
                                    requestRepaint(Integer.MAX_VALUE);
                                    return;
                                }
                                if (label.equals(GraphicsHelper.getStoredString(183))) {
                                    menuItems.addElement(createConnectionMenu());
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
                                    menuItems.addElement(createStatusMenu());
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
                                    menuItems.addElement(createChatPrivacyMenu());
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
                            } else if (actionHandler.typeOf(actionHandler.current) == 1 && buddyList.kindAt(buddyList.selectedIndex()) == 7) {
                                fetchUrl(buddyList.get(buddyList.selectedIndex()).url, null, true, true, null);
                                return;
                            }
                        } else if (menu.type == 10) {
                            removeSelectedEntry();
                            clearHistory();
                            requestRepaint(Integer.MAX_VALUE);
                            return;
                        }
                    } else if (menu.type == 46) {
                        // Menu type 46 opens the account inbox through the app link handler.
                        handleAppLink(accountSettings.inboxUrl(), contact);
                        return;
                    }
                }
            } else if (colorList.selectedValue() != -1) {
                display2.setCurrent(inputBox2);
                actionHandler.chatAt(actionHandler.current).code = colorList.selectedValue();
                return;
            }
        } else if (command == openLinkCommand) {
            ContactItem contact = actionHandler.contactAt(actionHandler.current);
            if (contact.expanded) {
                contact.expanded = false;
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            String link = contact.link();
            if (link != null) {
                fetchUrl(link, null, true, false, contact);
                return;
            }
        } else if (command == selectCommand || command == confirmCommand) {
            ChatItem pending = peekPending();
            // When a text box is showing, dialogType tells what its text is for.
            if (display2.getCurrent() == inputBox || display2.getCurrent() == inputBox2) {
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
                            dispatcher.addContact(inputBox.getString());
                            return;
                        }
                        return;
                    case 1:
                        if (hasText(inputBox)) {
                            errorText = inputBox.getString();
                            // After the first entry the mobile number box follows, prefilled with
                            // currentBuddy's number when it has one.
                            showTextBox(GraphicsHelper.getStoredString(199), (currentBuddy == null || currentBuddy.mobile == null) ? "" : currentBuddy.mobile, 320, 3, 2);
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
                            showTextBox(GraphicsHelper.getStoredString(104), "", 320, 0, 5);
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
                            this.chatTree.setValue(this.chatTree.focus(), text);
                            // Type 6 also updates the shown text and keeps own nickname or status
                            // in sync with the edited field.
                            if (dialogType == 6) {
                                this.chatTree.setDisplay(this.chatTree.focus(), text);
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
                        String message = inputBox2.getString().trim();
                        if (message.length() > 0) {
                            // The chat list is locked so the current chat cannot change between
                            // reading it and sending.
                            synchronized (actionHandler) {
                                ChatItem chat = actionHandler.chatAt(actionHandler.current);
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
                            clearHistory();
                            // The typed name is lower-cased both as buddy name and as field 57.
                            BuddyInfo buddy = new BuddyInfo(inputBox.getString().toLowerCase(), 1, 1, 0);
                            buddy.setField(57, inputBox.getString().toLowerCase());
                            actionHandler.openChat(buddy, 1, 1);
                            break;
                        }
                        return;
                    case 47:
                        actionHandler.contactAt(actionHandler.current).submit(inputBox.getString());
                        break;
                    case 54:
                        // The old status text from key 4 is sent with the new one, then key 4 is
                        // overwritten; reversing the order would send the new text twice.
                        dispatcher.updateStatusMessage(inputBox.getString(), config.getString((short) 4));
                        clearHistory();
                        config.put(new ChatItem((short) 4, inputBox.getString()));
                        savePreferences();
                        requestRepaint(Integer.MAX_VALUE);
                        break;
                    case 109:
                        if (inputBox.getString() != null && inputBox.getString().trim().length() > 0) {
                            handleMenuAction(inputBox.getString(), (byte) 1);
                        }
                        break;
                    default:
                        break;
                }
                display2.setCurrent(this);
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            if (pending == null) {
                ContactItem contact = actionHandler.contactAt(actionHandler.current);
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
                                showTextBox(GraphicsHelper.getStoredString(117), "", 320, 2, 13);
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
                                actionHandler.show(actionHandler.current);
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
                                                                                            int setting = this.chatTree.isChecked(index) ? 2 : 1;
                                                                                            value = proxyHost;
                                                                                            saveIntSetting(15, setting);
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
                                                                                int setting = this.chatTree.isChecked(index) ? 1 : 0;
                                                                                value = proxyHost;
                                                                                config.put(new ChatItem((short) 8, setting));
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
                                                                selectedCode = ((ChatItem) field.children.elementAt(field.choice)).payload;
                                                                value = proxyHost;
                                                            } else {
                                                                value = proxyHost;
                                                            }
                                                        } else {
                                                            // The account type comes from the payload of the
                                                            // chosen option; a non-numeric payload throws
                                                            // NumberFormatException.
                                                            accountType = Integer.parseInt(((ChatItem) field.children.elementAt(field.choice)).payload);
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
                                        dispatcher.updateProfile(null, null, null, accountType != 3 ? null : accountName, accountType == 2 ? accountName : null, accountType == 4 ? accountName : null, accountType != 6 ? null : accountName, accountType != 7 ? null : accountName, code, false, null);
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
                                        sendRecord(userName, password);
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
                                            dispatcher.registerNumbers(ownStatus, ownNickname, 1, !usingSystemKeys ? 1 : getFlag(15));
                                            break submit;
                                        }
                                        if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(78))) {
                                            dispatcher.registerNumbers(ownStatus, ownNickname, 1, 0);
                                        }
                                        break submit;
                                    case 23:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.submitForm(mobile, displayName);
                                        break submit;
                                    case 30:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.register(accountName, password, mobile, ChatTree.settings.getString((short) 2), referral);
                                        break submit;
                                    case 40:
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        dispatcher.sendPacket((short) 205, mobile);
                                        break submit;
                                    case 52: {
                                        showProgress(GraphicsHelper.getStoredString(238));
                                        int code = selectedCode != null && !selectedCode.equals(GraphicsHelper.getStoredString(218)) ? Integer.parseInt(selectedCode) : -1;
                                        dispatcher.updateProfile(displayName, mobile, null, null, null, null, null, null, code, false, null);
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
                                        dispatcher.updateProfile(null, null, accountName, null, null, null, null, null, code, privateFlag, null);
                                        break submit;
                                    }
                                    default:
                                        break submit;
                                }
                            }
                            errorDialogs.addElement(errors);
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
                            synchronized (actionHandler) {
                                ChatItem chat = actionHandler.chatAt(actionHandler.current);
                                chat.resetUnread();
                                chat.appendMessage(0, config.getString((short) 1), GraphicsHelper.getStoredString(282), null, (short) 1, -1, -1, null);
                                if (chat.contactId() == -1) {
                                    if (chat.chatId == null) {
                                        if (chat.contactId() == -1 && chat.chatId == null) {
                                            dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), GraphicsHelper.getStoredString(282), screenId == 45 ? display.data : fileTransfer.data, (short) 2, -1);
                                        }
                                    } else {
                                        dispatcher.sendChatMessage((short) chat.serviceType(), chat.chatId, null, chat.chatType(), screenId == 45 ? display.data : fileTransfer.data, (short) 2, -1);
                                    }
                                } else {
                                    dispatcher.sendMessage((short) chat.serviceType(), chat.peerName(), chat.contactId(), GraphicsHelper.getStoredString(282), screenId == 45 ? display.data : fileTransfer.data, (short) 2, -1);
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
                                String[] response = contact.takeResponse();
                                if (response == null) {
                                    return;
                                }
                                kind = Short.parseShort(response[0]);
                                if (kind == 3) {
                                    kind = 1;
                                }
                            }
                            showProgress(GraphicsHelper.getStoredString(238));
                            dispatcher.uploadPhoto((short) 1, screenId == 45 ? display.data : fileTransfer.data, kind, (byte) 0);
                            screenId = 48;
                            dialogType = -1;
                            return;
                        }
                        // Type 55 uploads the picture as the own display picture.
                        if (dialogType == 55) {
                            showProgress(GraphicsHelper.getStoredString(238));
                            dispatcher.uploadPhoto((short) 1, screenId == 45 ? display.data : fileTransfer.data, (short) -1, (byte) 1);
                            screenId = 10;
                            dialogType = -1;
                            return;
                        }
                        return;
                    case 48:
                        // linkParts holds the contact's reply: index 0 is a code, index 1 the
                        // target and index 2 extra data.
                        linkParts = contact.takeResponse();
                        clearHistory();
                        if (linkParts != null) {
                            // Code "2" means a photo was chosen: either it becomes the display
                            // picture or it is sent into the chat found again by type and peer.
                            if (linkParts[0].equals("2")) {
                                if (dialogType == 55) {
                                    actionHandler.close(actionHandler.indexOfContact(contact));
                                    actionHandler.show(actionHandler.indexOfType(1));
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
                                synchronized (actionHandler) {
                                    int chatIndex = actionHandler.find(photoChatType, pendingNick);
                                    // When the chat was closed meanwhile the photo is not sent.
                                    if (chatIndex == -1) {
                                        return;
                                    }
                                    ChatItem chat = actionHandler.chatAt(chatIndex);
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
                                actionHandler.close(actionHandler.indexOfContact(contact));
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
            if (pending.choice == -1) {
                switch (dialogType) {
                    case 12:
                        popPending();
                        screenId = 15;
                        break;
                    case 14:
                        // Logging out clears the session key and login flag before disconnecting
                        // with reason 3.
                        sessionKey = null;
                        loggedIn = false;
                        popPending();
                        dialogType = 0;
                        disconnect(3);
                        actionHandler.select(actionHandler.indexOfType(2), false);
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
                        popPending();
                        break;
                    case 20:
                        disconnect(1);
                        break;
                    case 21: {
                        popPending();
                        showProgress(GraphicsHelper.getStoredString(238));
                        clearHistory();
                        // The open chat with this buddy is closed before the delete packet 406 is
                        // sent.
                        int chatIndex = actionHandler.indexOf(currentBuddy.userName);
                        if (chatIndex > 0) {
                            actionHandler.close(chatIndex);
                        }
                        dispatcher.sendContactPacket((short) 406, currentBuddy.contactId);
                        return;
                    }
                    case 22:
                        showProgress(GraphicsHelper.getStoredString(238));
                        dispatcher.sendGroupPacket((short) 409, currentGroup.groupId);
                        return;
                    case 23:
                        popPending();
                        clearHistory();
                        screenId = 41;
                        break;
                    case 28:
                        popPending();
                        showInfo(errorText);
                        break;
                    case 29:
                        popPending();
                        showProgress(GraphicsHelper.getStoredString(261));
                        dispatcher.registerNumbers(errorText, pendingTarget, 0, 1);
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
                        dispatcher.fetchImAccounts((byte) 1);
                        break;
                    case 43:
                        popPending();
                        if (confirmQueue.size() > 0) {
                            confirmQueue.removeElementAt(0);
                        }
                        break;
                    case 61:
                        // userConfirmed is set before notify so the waiting thread sees it on
                        // wake-up.
                        userConfirmed = true;
                        clearHistory();
                        popPending();
                        showProgress(GraphicsHelper.getStoredString(238));
                        synchronized (this) {
                            try {
                                notify();
                            } catch (Exception e) {
                            }
                            break;
                        }
                    default:
                        popPending();
                        break;
                }
                requestRepaint(Integer.MAX_VALUE);
                return;
            }
            switch (pending.choice) {
                case 107:
                    dispatcher.requestProfile(actionHandler.chatAt(actionHandler.current).userName(), true);
                    popPending();
                    clearHistory();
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
                                ChatTree tree = this.chatTree;
                                tree.setChecked(this.chatTree.focus(), !this.chatTree.isChecked(this.chatTree.focus()));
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
                        showTextBox(name, value, 320, 2, dialogType);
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
                            // 65536 is TextField.PASSWORD; 3 is TextField.PHONENUMBER and 2 is
                            // TextField.NUMERIC.
                            constraints = 65536;
                        } else {
                            constraints = 0;
                        }
                    } else {
                        constraints = 3;
                    }
                    showTextBox(name, value, 320, constraints, dialogType);
                    return;
                }
                case 17:
                    if (this.chatTree.typeAt(this.chatTree.focus()) != 3) {
                        if (this.chatTree.typeAt(this.chatTree.focus()) == 6) {
                            ChatItem field = (ChatItem) this.chatTree.items.elementAt(this.chatTree.focus());
                            ChatTree tree = this.chatTree;
                            tree.setChecked(this.chatTree.focus(), !field.checked);
                        }
                    } else {
                        menuItems.addElement(historyItems());
                    }
                    requestRepaint(Integer.MAX_VALUE);
                    return;
                default: {
                    int constraints = 0;
                    dialogType = 27;
                    if (screenId != 23) {
                        if (screenId == 52) {
                            if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(199))) {
                                constraints = 3;
                            }
                        } else if (screenId == 17) {
                            if (this.chatTree.typeAt(this.chatTree.focus()) == 6) {
                                ChatTree tree = this.chatTree;
                                tree.setChecked(this.chatTree.focus(), !this.chatTree.isChecked(this.chatTree.focus()));
                                requestRepaint(Integer.MAX_VALUE);
                                return;
                            }
                            dialogType = 6;
                            constraints = 0;
                        } else if (screenId != 40) {
                            if (screenId == 14) {
                                constraints = 3;
                                dialogType = 24;
                            }
                        } else {
                            dialogType = 15;
                            constraints = 3;
                        }
                    } else if (this.chatTree.nameAt(this.chatTree.focus()).equals(GraphicsHelper.getStoredString(199))) {
                        constraints = 3;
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
}
