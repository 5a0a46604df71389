package com.quavovia.Roshan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import base.RecordStoreOpener;
import base.ScreenBase;
import tyg.app.ChatItem;
import tyg.app.ChatSession;
import tyg.app.ContactItem;
import tyg.app.ContactList;

public final class SettingsScreen extends ScreenBase implements CommandListener, Runnable {
    private Vector audioTypes;
    private Vector historyItems;
    private Vector attachments;

    private boolean needsRefresh;

    private Config dispatcher;
    private Command[] commands;
    private Thread worker;

    private int mode;
    private int busyCount;
    private int pendingIndex;
    private String pendingNick;

    private static ChatSession defaultSession;
    private static String pendingText;

    public static boolean autoConnect = true;
    public static byte mode2;
    public static int fontSize = 12;
    public static boolean hasEmail;
    public static boolean hasOption2;
    public static boolean hasFavorite;
    public static boolean groupMode;
    public static boolean hasAddress;

    public static boolean sentinelFlag;

    public static int connectionType;

    public static Hashtable imageCache;
    public static ChatSession config;
    public static ChatSession activeSession;
    public static ChatSession pendingSession;
    public static Font defaultFont;
    public static Font boldFont;
    public static Font smallFont;
    public static Image backdropImage;
    public static int displayMode;
    public static int listPosition;
    public static String fallbackUrl;
    public static String baseUrl;
    public static int screenId;
    public static int dialogType;

    public static boolean hasUnread;
    public static boolean hasPending;
    public static String pendingInput;
    public static boolean filterOn;
    public static boolean isBlocked;
    public static String title;

    public static boolean isCallActive;
    public ContactList actionHandler;
    public ChatItem activeMenu;

    public Vector menuItems;

    public int menuState;

    public int menuSelection;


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
            rs = RecordStoreOpener.openStore("41", true, -94, 0);
            if (rs.getNumRecords() > 0) {
                re = rs.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    byte[] rec = re.nextRecord();
                    v.addElement(new String(rec));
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
            rs = RecordStoreOpener.openStore("41", true, -94, 0);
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
                    rs = RecordStoreOpener.openStore(storeName, true, -94, 0);
                    // Record order matters: the image bytes come first and the time text second.
                    rs.addRecord(imgData, 0, imgData.length);
                    rs.addRecord(nowString.getBytes(), 0, nowString.length());
                } catch (RecordStoreFullException ex) {
                    closeStore(rs);
                    if (!imageCache.isEmpty()) {
                        try {
                            RecordStoreOpener.deleteStore(storeName, -94, 0);
                        } catch (Exception ex2) {
                        }
                        trimCache();
                        return cacheImage(url, imgData);
                    }
                    return false;
                } catch (Exception ex3) {
                    closeStore(rs);
                    try {
                        RecordStoreOpener.deleteStore(storeName, -94, 0);
                    } catch (Exception ex4) {
                    }
                    return false;
                } finally {
                    closeStore(rs);
                }
                // Each index record holds two UTF strings, the cache key and then the store name,
                // in that order.
                try {
                    rs = RecordStoreOpener.openStore("40", true, -94, 0);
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
                            RecordStoreOpener.deleteStore(storeName, -94, 0);
                        } catch (Exception ex5) {
                        }
                        trimCache();
                        return cacheImage(url, imgData);
                    }
                    return false;
                } catch (Exception ex) {
                    closeStore(rs);
                    try {
                        RecordStoreOpener.deleteStore(storeName, -94, 0);
                    } catch (Exception ex6) {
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
        synchronized (historyItems) {
            historyItems.removeAllElements();
            if (list != null) {
                String keywords = list.trim();
                int idx = 0;
                while (idx < keywords.length()) {
                    int sp = keywords.indexOf(" ", idx);
                    if (sp == -1) {
                        sp = keywords.length();
                    }
                    historyItems.addElement(keywords.substring(idx, sp));
                    idx = sp + 1;
                }
            }
        }
        Vector vector = attachments;
        synchronized (vector) {
            attachments.removeAllElements();
            if (extra != null) {
                String keywords = extra.trim();
                int idx = 0;
                while (idx < keywords.length()) {
                    int sp = keywords.indexOf(" ", idx);
                    if (sp == -1) {
                        sp = keywords.length();
                    }
                    attachments.addElement(keywords.substring(idx, sp));
                    idx = sp + 1;
                }
            }
        }
        // The list is redrawn after both vectors are replaced.
        refreshList();
    }

    // Adds every keyword found in the text to the space-separated tag list; the first list is tried before the second.
    private String matchKeywords(String text, String tag) {
        String matches = tag;
        synchronized (historyItems) {
            synchronized (attachments) {
                if (matches == null) {
                    matches = null;
                }
                // At each position, the first keyword that starts there is taken and the scan
                // skips past it. For "redbird" with the keyword "red", scanning resumes at "b".
                for (int pos = 0; pos < text.length(); ++pos) {
                    boolean found = false;
                    String keyword;
                    for (int a = 0; a < historyItems.size(); ++a) {
                        keyword = (historyItems.elementAt(a)).toString();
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
        ChatItem m = new ChatItem(27, DetailCodeResolver.getStoredString(188), false);
        // A header option appears only when at least one of the five options is on. Its text
        // depends on whether any status flag is set.
        if (hasEmail || hasOption2 || hasFavorite || groupMode || hasAddress) {
            if (hasUnread || hasPending || isCallActive || filterOn || isBlocked) {
                m.addOption(-1, DetailCodeResolver.getStoredString(295), (byte) 1, null, -1, false, null);
            } else {
                m.addOption(-1, DetailCodeResolver.getStoredString(294), (byte) 1, null, -1, false, null);
            }
        }
        if (hasEmail) {
            m.addOption(-1, DetailCodeResolver.getStoredString(206), (byte) 1, null, 85, true, null);
        }
        if (hasOption2) {
            m.addOption(-1, DetailCodeResolver.getStoredString(344), (byte) 1, null, 86, true, null);
        }
        if (hasFavorite) {
            m.addOption(-1, DetailCodeResolver.getStoredString(141), (byte) 1, null, 87, true, null);
        }
        if (groupMode) {
            m.addOption(-1, DetailCodeResolver.getStoredString(18), (byte) 1, null, 88, true, null);
        }
        if (hasAddress) {
            m.addOption(-1, DetailCodeResolver.getStoredString(363), (byte) 1, null, 89, true, null);
        }
        // A trailing option is added unless all five options are on. If none are on, a plain menu
        // with the same text replaces the IM menu.
        if (m.options.size() > 0) {
            if (!hasEmail || !hasOption2 || !hasFavorite || !groupMode || !hasAddress) {
                m.addOption(-1, DetailCodeResolver.getStoredString(14), (byte) 1, null, -1, true, null);
            }
        } else {
            m = buildMenu(false, DetailCodeResolver.getStoredString(14));
        }
        m.pack();
        return m;
    }

    // Sorts the cached images by their stored time and deletes the older half.
    private static void trimCache() {
        synchronized (imageCache) {
            Vector sorted = new Vector();
            Enumeration eIndex = imageCache.keys();
            while (eIndex.hasMoreElements()) {
                Object indexObj = eIndex.nextElement();
                // The stored time is read from the cache entry's own record store, the second
                // record that cacheImage writes.
                ChatItem current = new ChatItem(indexObj.toString(), imageCache.get(indexObj).toString(), loadLongRecord(imageCache.get(indexObj).toString()));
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
                    RecordStoreOpener.deleteStore(item.value, -94, 0);
                } catch (Exception ex) {
                }
                imageCache.remove(item.key);
            }
            // Saves the trimmed index so it matches the stores that are left.
            DetailCodeResolver.persistCache();
        }
    }

    private void handleSelectedItem() {
        ChatItem menu = this.activeMenu.itemAt(this.activeMenu.getSelectedIndex());
        switch (menu.type) {
            case 1:
                // While the list is expanded and a refresh is waiting, selecting an item rebuilds
                // the list instead of acting on it.
                if (this.activeMenu.expanded && Config.refreshPending) {
                    populateList();
                    clearHistory();
                    requestRepaint(2147483647);
                    return;
                } else {
                    ChatItem item = this.activeMenu.itemAt(this.activeMenu.getSelectedIndex());
                    this.activeMenu.setChecked(!item.checked, item);
                    this.copySelectedNames();
                    // A pending request is answered only once. The flag is cleared and a disabled
                    // placeholder item is shown in its place.
                    if (menu.pendingRequest) {
                        menu.pendingRequest = false;
                        ChatItem buddy = this.activeMenu.findItem(menu.id);
                        if (buddy == null) {
                            buddy = new ChatItem(DetailCodeResolver.getStoredString(238), 3, menu.id, 44, null, null);
                            buddy.enabled = false;
                            this.activeMenu.addItem(buddy, false);
                        } else {
                            buddy.enabled = false;
                            buddy.text = DetailCodeResolver.getStoredString(238);
                        }
                        this.dispatcher.sendItemState(menu.id, (byte) 1);
                    }
                    this.requestRepaint(2);
                    return;
                }
            case 2:
                this.showText(menu.text, false);
                return;
            case 3:
                if (this.activeMenu.expanded && Config.refreshPending) {
                    this.populateList();
                    this.clearHistory();
                    this.requestRepaint(2147483647);
                } else if (menu.url != null) {
                    this.fetchUrl(menu.url, null, true, true, null);
                } else {
                    synchronized (this.activeMenu) {
                        ChatItem child = this.activeMenu.lookupItem(menu.id);
                        if (child.expanded) {
                            this.activeMenu.collapse(child.id);
                        }
                        menu.enabled = false;
                        menu.text = DetailCodeResolver.getStoredString(238);
                        this.dispatcher.sendItemState(menu.id, (byte) 0);
                        this.requestRepaint(2);
                    }
                }
                break;
            case 4:
                this.fetchUrl(menu.url, null, true, true, null);
        }

    }

    // Links of the form "mig33:name(args)" run an in-app command; any other link opens in the browser.
    private void handleLinkCommand(String uri, ContactItem tab) {
        this.clearHistory();
        if (uri.startsWith("mig33:")) {
            String ins = uri.substring("mig33:".length());
            String cmd = ins.substring(0, ins.indexOf("("));
            String parms = ins.substring(ins.indexOf("(") + 1, ins.length() - 1);
            ChatItem item;
            int pos;
            if (cmd.equals("sendScrapbookPhoto")) {
                synchronized (this.actionHandler) {
                    // The tab is looked up again by the saved index and nick, because the current
                    // tab may be a different one.
                    pos = this.actionHandler.findChatTab(this.pendingIndex, this.pendingNick);
                    if (pos != -1) {
                        item = this.actionHandler.getTab(pos);
                        item.appendMessage(0, this.config.getProperty((short) 1), DetailCodeResolver.getStoredString(282), null, (short) 1, -1, -1, null);
                        if (item.getContactId() != -1) {
                            this.dispatcher.sendMessage((short) item.getChatType(), item.getPeerName(), item.getContactId(), parms, null, (short) 5, -1);
                        } else if (item.value != null) {
                            this.dispatcher.sendGroupMessage((short) item.getChatType(), item.value, parms, item.getRoomId(), null, (short) 5, -1);
                        } else if (item.getContactId() == -1 && item.value == null) {
                            this.dispatcher.sendMessage((short) item.getChatType(), item.getPeerName(), item.getContactId(), parms, null, (short) 5, -1);
                        }

                        // Tab type 7 is closed before focus moves back to the chat, and the chat's
                        // position is looked up again after the close.
                        if (this.actionHandler.getTabType(this.actionHandler.currentTab) == 7) {
                            this.actionHandler.closeTab(this.actionHandler.currentTab);
                        }

                        pos = this.actionHandler.findChatTab(this.pendingIndex, this.pendingNick);
                        if (pos != -1) {
                            this.actionHandler.selectTab(pos);
                        }

                        // Clearing the pair means a later link cannot send to the same chat again.
                        this.pendingNick = null;
                        this.pendingIndex = -1;
                    }
                    return;
                }
            } else if (cmd.equals("uploadPhotoToScrapbook")) {
                this.menuItems.addElement(createDialogMenu(26));
                this.requestRepaint(2147483647);
                return;
            } else if (cmd.equals("invokeNativeBrowser")) {
                this.openUrl(parms);
                return;
            } else if (!cmd.startsWith("setDisplayPicture")) {
                if (cmd.equals("inviteFriend")) {
                    this.showSubmitPrompt(parms);
                    return;
                }
                if (cmd.equals("privateChat")) {
                    this.showTypedMessage(parms, (byte) 1);
                    return;
                }
                if (cmd.equals("call")) {
                    this.showInfo(null, parms);
                    return;
                }
                if (cmd.equals("sms")) {
                    this.promptLogin(parms);
                    return;
                }
                if (cmd.equals("updateStatus")) {
                    this.showMessage();
                    return;
                }
                if (cmd.equals("joinChatroom")) {
                    this.showText(parms, false);
                    return;
                }
                if (cmd.equals("closeTab")) {
                    pos = Integer.parseInt(parms);
                    this.actionHandler.closeTab(this.actionHandler.currentTab);
                    int idx = -1;
                    // The argument 0, 1 or 2 stands for tab type 1, 2 or 8. Any other value
                    // selects no tab after the close.
                    switch (pos) {
                        case 0:
                            idx = this.actionHandler.findTab(1);
                            break;
                        case 1:
                            idx = this.actionHandler.findTab(2);
                            break;
                        case 2:
                            idx = this.actionHandler.findTab(8);
                    }

                    if (idx != -1) {
                        this.actionHandler.selectTab(idx);
                    }

                    this.requestRepaint(2147483647);
                    return;
                }
                if (cmd.equals("focusTab")) {
                    pos = -1;
                    int tabIndex = Integer.parseInt(parms);
                    switch (tabIndex) {
                        case 0:
                            pos = this.actionHandler.findTab(1);
                            break;
                        case 1:
                            pos = this.actionHandler.findTab(2);
                            break;
                        case 2:
                            pos = this.actionHandler.findTab(8);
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
                                int idx = this.actionHandler.findTab(8);
                                if (idx == -1) {
                                    // A new tab of type 8 is recorded in setting 19 so the choice
                                    // is kept.
                                    this.actionHandler.addTab(8, null, null, true);
                                    if (this.activeMenu.expanded && Config.refreshPending) {
                                        this.populateList();
                                    }
                                    this.saveIntSetting(19, 1);
                                } else {
                                    this.actionHandler.selectTab(idx);
                                }

                                this.clearHistory();
                                this.requestRepaint(2147483647);
                                return;
                            }
                        }
                    } else {
                        this.actionHandler.selectTab(pos);
                        this.requestRepaint(2147483647);
                    }

                } else {
                    if (cmd.equals("close")) {
                        synchronized (this.actionHandler.tabs) {
                            if (this.actionHandler.getTabType(this.actionHandler.currentTab) == 7) {
                                this.actionHandler.closeTab(this.actionHandler.currentTab);
                            }
                        }
                        return;
                    } else if (cmd.equals("newBrowser")) {
                        this.fetchUrl(parms, null, true, true, null);
                        return;
                    } else if (cmd.equals("imMenu")) {
                        this.menuItems.addElement(this.buildImMenu());
                        this.requestRepaint(2147483647);
                        return;
                    }
                }
            } else {
                this.menuItems.addElement(createDialogMenu(55));
                this.requestRepaint(2147483647);
            }

        } else {
            // Relative links are resolved against baseUrl before they are fetched.
            this.fetchUrl(DetailCodeResolver.joinUrl(uri, this.baseUrl), null, true, true, tab);
        }
    }

    private void focusChatTab() {
        int idx = this.actionHandler.findTab(2);
        // A new chat tab also requests its data from the server. An existing one is just selected.
        if (idx == -1) {
            this.actionHandler.addTab(2, null, null, true);
            this.dispatcher.requestTabData((byte) 1);
        } else {
            this.actionHandler.selectTab(idx);
        }

        // Setting 17 records that the chat tab was opened.
        this.saveIntSetting(17, 1);
        this.clearHistory();
        this.requestRepaint(2147483647);
    }

    public final synchronized void handleMenuAction(int reason) {
        // Reason 0 with flag 10 equal to 2 on connection type 1 only shows a message. In every
        // other case the reason thresholds below are checked in order.
        if (reason == 0 && this.getFlag(10) == 2 && connectionType == 1) {
            this.addMessage(DetailCodeResolver.getStoredString(354), 20, DetailCodeResolver.getStoredString(152), screenId, 1, -1);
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
                    this.addMessage(pendingInput, 14, DetailCodeResolver.getStoredString(21), screenId, 1, -1);
                    sentinelFlag = true;
                } else {
                    dialogType = 14;
                    this.fetchUrl(fallbackUrl, null, false, true, null);
                }
            } else if (reason <= 3) {
                this.clearHistory();
                this.menuSelection = 1;
                this.menuState = 85;
                this.checkStatus();
            }

        }
    }

}
