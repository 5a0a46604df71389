package com.quavovia.Roshan;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import tyg.app.ContactList;
import tyg.app.ChatTree;
import tyg.app.BuddyInfo;
import tyg.app.BuddyList;
import tyg.app.ChatSession;
import tyg.app.ChatItem;
import ui.ScreenBase;

public final class SettingsScreen extends ScreenBase implements CommandListener, Runnable {
    public static int     tabIndex;
    public static int     mode3;
    public static String  title;
    public static String  caption;
    public static int     pageSize;

    public static boolean filterOn;
    public static int     counterWidth;
    public static Image   splashImage;
    public static int     ellipsisWidth;
    public static int     maxItems;
    public static boolean hasUnread;
    public static boolean darkTheme;
    public static boolean groupMode;
    public static int     dialogType;
    public static boolean isCallActive;
    public static Font    boldFont;

    public static ChatSession activeCommand;

    public ContactList menuHandler;
    public ChatTree    categoryTree;

    public boolean menuReady;
    public boolean dataDirty;
    public int     fetchInterval = 1;

    public BuddyList buddyList;
    public ChatItem  currentMenuItem;

    public Vector contactItems;
    public Vector incoming;
    public Vector online;
    public Vector blocked;
    public Vector offline;

    private static Vector audioTypes;
    public Vector emoticonItems;

    public boolean stateFourEnabled;
    public boolean stateSixEnabled;
    public boolean pendingSend;

    public static boolean isBlocked;
    public int selectedIndex;
    public static boolean hasPending;
    public static boolean hasOption2;
    public static boolean hasEmail;
    public static boolean hasAddress;
    public static boolean hasFavorite;
    public boolean galleryVisible;
    private Vector historyItems;
    public Vector menuStack;
    private Vector pendingCommands;

    private static ChatItem buildMainMenu() {
        int spacing = 2;
        // Reversed keys switch every item's style byte from 2 to 1; the same rule repeats in the
        // other builders.
        if (Config.reversedKeys) spacing = 1;
        ChatItem mainMenu = new ChatItem(59, GraphicsHelper.getStoredString(195), false);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(368), (byte) spacing, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(369), (byte) spacing, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(194), (byte) spacing, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(370), (byte) spacing, null, -1, false, null);
        mainMenu.addItem(-1, GraphicsHelper.getStoredString(192), (byte) spacing, null, -1, false, null);
        mainMenu.build();
        return mainMenu;
    }

    private static ChatItem buildSignInMenu() {
        int spacing = 2;
        if (Config.reversedKeys) spacing = 1;
        ChatItem menu = new ChatItem(61, GraphicsHelper.getStoredString(44), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(41), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(299), (byte) spacing, null, -1, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem buildOptionsMenu() {
        int spacing = 2;
        if (Config.reversedKeys) spacing = 1;
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(92), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(69), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(5), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(36), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(313), (byte) spacing, null, -1, false, null);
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

    private ChatItem buildActionMenu() {
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(373), false);
        addCommonItems(menu, false);
        menu.build();
        return menu;
    }

    private static ChatItem buildAccountMenu() {
        int spacing = 2;
        if (Config.reversedKeys) spacing = 1;
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(12), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(40), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(39), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(15), (byte) spacing, null, -1, false, null);
        // The extra entry needs at least one flag from each of the two groups to be set.
        if ((hasEmail || hasOption2 || hasFavorite || groupMode || hasAddress)
                && (hasUnread || hasPending || isCallActive || filterOn || isBlocked)) {
            menu.addItem(-1, GraphicsHelper.getStoredString(372), (byte) spacing, null, -1, false, null);
        }
        menu.build();
        return menu;
    }

    private ChatItem buildContactMenu() {
        int spacing = 2;
        if (Config.reversedKeys) spacing = 1;
        ChatItem menu = new ChatItem(10, GraphicsHelper.getStoredString(66), false);
        ChatItem handlerRoot = menuHandler.getRootMenu();
        // Item-specific entries are added only when the current list has items; the selected
        // item's type picks them: 1 gives a mark/unmark toggle, 2 gives entries by expandability,
        // and any other type gives a single entry.
        if (currentMenuItem.getSize() > 0) {
            ChatItem selected = currentMenuItem.getItem(currentMenuItem.getSelectedIndex());
            if (selected.type != 1) {
                if (selected.type == 2) {
                    if (selected.expandable) {
                        menu.addItem(-1, GraphicsHelper.getStoredString(169), (byte) spacing, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(358), (byte) spacing, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(256), (byte) spacing, null, -1, false, null, true);
                    } else {
                        menu.addItem(-1, GraphicsHelper.getStoredString(169), (byte) spacing, null, -1, false, null);
                        menu.addItem(-1, GraphicsHelper.getStoredString(358), (byte) spacing, null, -1, false, null,
                                true);
                    }
                } else {
                    menu.addItem(-1, GraphicsHelper.getStoredString(132), (byte) spacing, null, -1, false, null);
                }
            } else {
                String markLabel;
                if (!selected.checked) {
                    markLabel = GraphicsHelper.getStoredString(77);
                } else {
                    markLabel = GraphicsHelper.getStoredString(123);
                }
                menu.addItem(-1, markLabel, (byte) spacing, null, -1, false, null, true);
            }
        }
        // The entry for stored string 9 is shown only when the handler's root menu has items.
        if (handlerRoot.items.size() != 0) {
            menu.addItem(-1, GraphicsHelper.getStoredString(9), (byte) spacing, null, -1, true, "#");
        }
        menu.addItem(-1, GraphicsHelper.getStoredString(270), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(91), (byte) spacing, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(373), (byte) spacing, null, -1, true, null);
        // Emoticon items are merged in at their stored positions after the fixed entries are
        // added.
        ChatItem result = appendItems(menu, emoticonItems);
        result.build();
        return result;
    }

    private ChatItem buildMemberMenu(BuddyInfo buddy) {
        int spacing = 2;
        if (Config.reversedKeys) spacing = 1;
        ChatItem menu = new ChatItem(2, buddy.label, false);
        String markLabel;
        // The toggle label follows the buddy's enabled flag, showing string 77 when disabled and
        // 123 when enabled.
        if (!buddy.enabled) {
            markLabel = GraphicsHelper.getStoredString(77);
        } else {
            markLabel = GraphicsHelper.getStoredString(123);
        }
        menu.addItem(-1, markLabel, (byte) 1, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(139), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(136), (byte) spacing, null, -1, false, null, true);
        addCommonItems(menu, true);
        ChatItem result = appendItems(menu, contactItems);
        result.build();
        return result;
    }

    private ChatItem buildMemberDetailMenu(BuddyInfo buddy, boolean fromContacts, boolean readOnly) {
        String nick;
        // The title falls back from nickname to username to stored string 191 when both are empty.
        if (!GraphicsHelper.isEmptyString(buddy.nickname)) {
            nick = buddy.nickname;
        } else if (!GraphicsHelper.isEmptyString(buddy.username)) {
            nick = buddy.username;
        } else {
            nick = GraphicsHelper.getStoredString(191);
        }
        ChatItem menu = new ChatItem(1, nick, false);
        int spacing = 2;
        if (Config.reversedKeys) spacing = 1;

        if (!readOnly) {
            // For type 99 with no username this entry is forced to style 2, whatever the key
            // layout.
            if (buddy.type == 99) {
                if (buddy.username == null) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(237), (byte) 2, null, -1, false, null);
                } else {
                    menu.addItem(-1, GraphicsHelper.getStoredString(271), (byte) spacing, null, -1, false, null);
                }
            } else {
                menu.addItem(-1, GraphicsHelper.getStoredString(237), (byte) spacing, null, -1, false, null);
            }
            menu.addItem(-1, GraphicsHelper.getStoredString(41), (byte) spacing, null, -1, false, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(299), (byte) spacing, null, -1, false, null);
            if (buddy.username != null) {
                menu.addItem(-1, GraphicsHelper.getStoredString(333), (byte) spacing, null, -1, false, null);
            }
        }

        ChatItem result;
        // Only an editable view opened from outside the contacts gets the common items and the
        // blocked extras; otherwise the username-dependent entries are listed and no extras are
        // merged.
        if (!fromContacts && !readOnly) {
            menu.addItem(-1, GraphicsHelper.getStoredString(204), (byte) spacing, null, -1, true, null, true);
            addCommonItems(menu, true);
            result = appendItems(menu, blocked);
        } else {
            if (buddy.username != null) {
                menu.addItem(-1, GraphicsHelper.getStoredString(133), (byte) spacing, null, -1, false, null);
                menu.addItem(-1, GraphicsHelper.getStoredString(185), (byte) spacing, null, -1, false, null);
                menu.addItem(-1, GraphicsHelper.getStoredString(38), (byte) spacing, null, -1, false, null);
                // Type 99 buddies never get stored string 110.
                if (buddy.type != 99) {
                    menu.addItem(-1, GraphicsHelper.getStoredString(110), (byte) spacing, null, -1, false, null);
                }
                menu.addItem(-1, GraphicsHelper.getStoredString(334), (byte) spacing, null, -1, false, null);
            }
            menu.addItem(-1, GraphicsHelper.getStoredString(205), (byte) spacing, null, -1, true, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(107), (byte) spacing, null, -1, false, null);
            menu.addItem(-1, GraphicsHelper.getStoredString(96), (byte) spacing, null, -1, false, null);

            result = menu;
        }
        result.build();
        return result;
    }

    private ChatItem buildChatMenu() {
        Vector pending = null;
        // Assumes menuHandler.selectedIndex points at an existing item; the kind and state read
        // below decide the whole menu.
        ChatItem selected = menuHandler.getItemAt(menuHandler.selectedIndex);
        ChatItem menu = new ChatItem(29, GraphicsHelper.getStoredString(191), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(342), (byte) 1, null, -1, false, null, true);

        if (selected.getKind() != 3) {
            if (selected.getKind() == 2) {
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
                pending = online;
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
                    pending = incoming;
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
            pending = offline;
        }

        menu.addItem(-1, GraphicsHelper.getStoredString(9), (byte) 1, null, -1, true, "#");
        // Stored string 270 is added only for kind 3.
        if (selected.getKind() == 3) {
            menu.addItem(-1, GraphicsHelper.getStoredString(270), (byte) 1, null, -1, false, null);
        }
        menu.addItem(-1, GraphicsHelper.getStoredString(194), (byte) 1, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(373), (byte) 1, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(75), (byte) 1, null, -1, false, null);

        ChatItem result = appendItems(menu, pending);
        result.build();
        return result;
    }

    private ChatItem buildStatusMenu() {
        ChatItem menu = new ChatItem(43, GraphicsHelper.getStoredString(70), false);
        menu.addItem(-1, GraphicsHelper.getStoredString(118), (byte) 1, null, -1, false, null);
        // The extra entries appear only when the current category's name equals stored string 200.
        if (categoryTree.nameAt(categoryTree.currentIndex())
                .equals(GraphicsHelper.getStoredString(200))) {
            menu.addItem(-1, GraphicsHelper.getStoredString(119), (byte) 1, null, -1, false, null);
            int count = 0;
            // The loop stops at the first member with status 1, so count is only ever 0 or 1 and
            // only tells whether any such member exists.
            for (int i = 0; i < buddyList.size(); i++) {
                if (buddyList.getMember(i).status == 1) {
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

    private ChatItem buildGroupMenu(String heading, boolean isRoot) {
        ChatItem menu = new ChatItem(8, heading, false);
        // Dialog type 33 adds a leading entry before the members.
        if (dialogType == 33) {
            menu.addItem(-1, GraphicsHelper.getStoredString(218), (byte) 1, null, -1, false, null);
        }
        Vector members = buddyList.getMembers();
        for (int i = 0; i < members.size(); i++) {
            BuddyInfo member = (BuddyInfo) members.elementAt(i);
            // Each member entry carries the member's index as its value.
            menu.addItem(-1, member.label, (byte) 1, null, member.index, false, null);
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
        Vector members = currentMenuItem.getItems();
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
        GraphicsHelper.saveSettingsRecord(clip);
    }

    private ChatItem buildProfileMenu() {
        ChatItem menu = new ChatItem(62, GraphicsHelper.getStoredString(151), false);

        String markLabel = GraphicsHelper.getStoredString(240);
        String status;
        if (!dataDirty) {
            status = GraphicsHelper.getStoredString(293);
        } else {
            status = GraphicsHelper.getStoredString(147);
        }
        menu.addItem(-1, markLabel, (byte) 1, status, -1, false, null);

        String markLabel2 = GraphicsHelper.getStoredString(112);
        String status2;
        // Both status labels use 293 for the default state (dataDirty false, fetchInterval 1) and
        // 147 otherwise.
        if (fetchInterval != 1) {
            status2 = GraphicsHelper.getStoredString(147);
        } else {
            status2 = GraphicsHelper.getStoredString(293);
        }
        menu.addItem(-1, markLabel2, (byte) 1, status2, -1, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem buildResolutionMenu() {
        // The stored flag 8 picks which option gets the "*" mark; value 0 marks the first entry
        // and 1 to 8 the resolutions in list order.
        int displayType = getFlag(8);
        ChatItem menu = new ChatItem(36, GraphicsHelper.getStoredString(50), false);

        String orient = GraphicsHelper.getStoredString(49);
        String orientMark;
        if (displayType == 0) {
            orientMark = "*";
        } else {
            orientMark = null;
        }
        menu.addItem(-1, orient, (byte) 1, orientMark, 0, false, null);

        int enabled1;
        // A resolution with a zero counter gets style 2 instead of 1; each entry's value (1 to 8)
        // matches its counter index and flag value.
        if (readCounter((byte) 1) == 0) {
            enabled1 = 2;
        } else {
            enabled1 = 1;
        }
        String res1Mark;
        if (displayType == 1) {
            res1Mark = "*";
        } else {
            res1Mark = null;
        }
        menu.addItem(-1, "120x160", (byte) enabled1, res1Mark, 1, false, null);

        int enabled2;
        if (readCounter((byte) 2) == 0) {
            enabled2 = 2;
        } else {
            enabled2 = 1;
        }
        String res2Mark;
        if (displayType != 2) {
            res2Mark = null;
        } else {
            res2Mark = "*";
        }
        menu.addItem(-1, "240x320", (byte) enabled2, res2Mark, 2, false, null);

        int enabled3;
        if (readCounter((byte) 3) == 0) {
            enabled3 = 2;
        } else {
            enabled3 = 1;
        }
        String res3Mark;
        if (displayType != 3) {
            res3Mark = null;
        } else {
            res3Mark = "*";
        }
        menu.addItem(-1, "288x352", (byte) enabled3, res3Mark, 3, false, null);

        int enabled4;
        if (readCounter((byte) 4) != 0) {
            enabled4 = 1;
        } else {
            enabled4 = 2;
        }
        String res4Mark;
        if (displayType != 4) {
            res4Mark = null;
        } else {
            res4Mark = "*";
        }
        menu.addItem(-1, "480x640", (byte) enabled4, res4Mark, 4, false, null);

        int enabled5;
        if (readCounter((byte) 5) != 0) {
            enabled5 = 1;
        } else {
            enabled5 = 2;
        }
        String res5Mark;
        if (displayType != 5) {
            res5Mark = null;
        } else {
            res5Mark = "*";
        }
        menu.addItem(-1, "160x120", (byte) enabled5, res5Mark, 5, false, null);

        int enabled6;
        if (readCounter((byte) 6) != 0) {
            enabled6 = 1;
        } else {
            enabled6 = 2;
        }
        String res6Mark;
        if (displayType != 6) {
            res6Mark = null;
        } else {
            res6Mark = "*";
        }
        menu.addItem(-1, "320x240", (byte) enabled6, res6Mark, 6, false, null);

        int enabled7;
        if (readCounter((byte) 7) == 0) {
            enabled7 = 2;
        } else {
            enabled7 = 1;
        }
        String res7Mark;
        if (displayType != 7) {
            res7Mark = null;
        } else {
            res7Mark = "*";
        }
        menu.addItem(-1, "352x288", (byte) enabled7, res7Mark, 7, false, null);

        int enabled8;
        if (readCounter((byte) 8) != 0) {
            enabled8 = 1;
        } else {
            enabled8 = 2;
        }
        String res8Mark;
        if (displayType != 8) {
            res8Mark = null;
        } else {
            res8Mark = "*";
        }
        menu.addItem(-1, "640x480", (byte) enabled8, res8Mark, 8, false, null);
        menu.build();
        return menu;
    }

    private static ChatItem addCommonItems(ChatItem menu, boolean hasEmoticons) {
        int spacing = 2;
        if (Config.reversedKeys) spacing = 1;
        menu.addItem(-1, GraphicsHelper.getStoredString(195), (byte) spacing, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(190), (byte) spacing, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(128), (byte) spacing, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(158), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(140), (byte) spacing, null, -1, false, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(367), (byte) spacing, null, -1, false, null, true);
        menu.addItem(-1, GraphicsHelper.getStoredString(188), (byte) spacing, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(44), (byte) spacing, null, -1, true, null);
        menu.addItem(-1, GraphicsHelper.getStoredString(288), (byte) spacing, null, -1, true, null);
        // With emoticons the flag moves onto stored string 145 and one more entry follows it;
        // without, 145 is the last entry.
        if (hasEmoticons) {
            menu.addItem(-1, GraphicsHelper.getStoredString(145), (byte) spacing, null, -1, false, null, true);
            menu.addItem(-1, GraphicsHelper.getStoredString(121), (byte) 1, null, -1, false, null);
        } else {
            menu.addItem(-1, GraphicsHelper.getStoredString(145), (byte) spacing, null, -1, false, null);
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
    private void setItemDetail(String label, String detail) {
        // Assumes menuStack is not empty; an empty stack makes elementAt throw.
        ChatItem current = (ChatItem) menuStack.elementAt(menuStack.size() - 1);
        for (int i = 0; i < current.items.size(); i++) {
            if (((ChatItem) current.items.elementAt(i)).key.equals(label)) {
                ((ChatItem) current.items.elementAt(i)).detail = detail;
                break;
            }
        }
    }
}
