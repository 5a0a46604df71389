package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import tyg.app.BuddyInfo;
import tyg.app.BuddyList;
import tyg.app.ChatItem;
import tyg.app.ChatSession;
import tyg.app.ChatTree;
import tyg.app.ContactItem;
import tyg.app.ContactList;

/**
 * The network client. Requests are packets (ChatSession) queued on messageQueue; this thread sends
 * them, over a socket "socket://proxyHost:proxyPort" (connection mode 2) or as HTTP POSTs to
 * gatewayUrl (mode 1, which also polls every second for what the server pushes while signed in).
 * Socket replies are read by a Receiver thread. Replies and pushes are handled on the thread that
 * reads them: they update SettingsScreen's state, the roster, the tabs and the browser caches.
 * Packet ids and fields: the constants below.
 */
public final class ServerLink extends Thread {

    /*
     * Packet ids of the client/server protocol, shared with the stand-in server in stubs/. The ids
     * the program's code passes itself keep their values; the others were chosen here once. A
     * packet is a tyg.app.ChatSession; its version carries the request's sequence number, which the
     * reply copies (0 = a push the client did not ask for). Every reply carries field 99 (int: 1
     * done, 0 refused) and, when refused or when there is something to tell, field 98 (the text).
     */

    // Ids the program's code passes
    public static final short PING = 2;
    public static final short VERIFY_CODE = 204;
    public static final short VERIFY_MOBILE = 205;
    public static final short IM_LOGIN = 206;
    public static final short LOGOUT = 300;
    public static final short IM_LOGOUT = 302;
    public static final short DELETE_CONTACT = 406;
    public static final short DELETE_GROUP = 409;
    public static final short LEAVE_ROOM = 704;
    public static final short KICK = 706;
    public static final short JOIN_ROOM = 707;
    public static final short MUTE = 709;
    public static final short UNMUTE = 710;
    public static final short ROOM_LIST = 713;
    public static final short CATEGORY = 716;
    public static final short JOIN_GROUP_CHAT = 754;
    public static final short IM_ACCOUNTS = 906;
    public static final short FILE = 922;

    // Ids chosen here
    public static final short LOGIN = 200;
    public static final short REGISTER = 201;
    public static final short LOOKUP_USER = 202;
    public static final short INVITE = 203;
    public static final short ADD_CONTACT = 400;
    public static final short UPDATE_CONTACT = 401;
    public static final short MOVE_CONTACT = 402;
    public static final short ADD_GROUP = 403;
    public static final short RENAME_GROUP = 404;
    public static final short CONTACT = 405;
    public static final short REQUEST_REPLY = 407;
    public static final short BLOCK = 408;
    public static final short PRESENCE = 410;
    public static final short STATUS_MESSAGE = 411;
    public static final short PRIVACY = 412;
    public static final short CALL = 413;
    public static final short PHOTO = 414;
    public static final short DISPLAY_PICTURE = 415;
    public static final short MESSAGE = 500;
    public static final short CHAT_MESSAGE = 501;
    public static final short NOTICE = 502;
    public static final short REQUEST = 503;
    public static final short LIST = 504;
    public static final short ALERTS = 505;
    public static final short UPDATE = 506;
    public static final short SESSION = 507;
    public static final short MENU_ROW = 508;
    public static final short ROOM_INFO = 711;
    public static final short FAVOURITE = 712;
    public static final short GIFT = 720;
    public static final short LEAVE_GROUP_CHAT = 755;
    public static final short LANGUAGE_LIST = 800;
    public static final short LANGUAGE = 801;
    public static final short SET_LANGUAGE = 802;
    public static final short PAGE = 920;
    public static final short EMOTICONS = 930;
    public static final short EMOTICON = 931;
    public static final short THEME = 940;

    /** Field ids every reply may carry. */
    public static final short RESULT = 99;
    public static final short TEXT = 98;

    public static boolean loggedIn;
    /** Set when the server says the room list changed; the rooms tab then rebuilds on a select. */
    public static boolean refreshPending;
    public static String gatewayUrl = "http://127.0.0.1:9000/";
    public static String proxyHost = "127.0.0.1";
    public static String proxyPort = "9000";

    /** The running client, for the page cache's static cancelRequest. */
    private static ServerLink instance;

    /** Packets waiting to be sent. */
    public Vector messageQueue = new Vector();
    /** Browser requests waiting for their page or file: {Short sequence, ContactItem or null, url, query}. */
    public Vector requestQueue = new Vector();
    public Vector leftRooms = new Vector();
    public Vector leftGroupChats = new Vector();
    /** 1 offline, 2 connected. */
    public int state = 1;
    /** The open socket connection, or the gateway's session key; null when none. */
    public Object session;
    public boolean exitOnLogout;
    public boolean reconnecting;
    /** A sign-in is under way. */
    public boolean busy;
    /** Signed in at least once since the start: the tabs are in use. */
    public boolean online;
    public Timer timer;
    /** The timer of the next try after a failed one (retryLater). */
    private Timer nextTimer = new Timer();
    public long retryDelay = 5000;
    /** The route of the open connection; null makes the next send open a new one. */
    public String pendingRoute;

    private final SettingsScreen screen;
    private final Main midlet;
    private final ContactList tabs;
    /** Packet id (Short) to the number (Integer) of its requests still waiting for a reply. */
    private final Hashtable pending = new Hashtable();
    private final Object lock = new Object();
    private boolean started;
    private boolean routeSaved;
    private short sequence;
    private int awaited;
    private String user;
    private String password;
    private OutputStream out;

    public ServerLink(SettingsScreen screen, Main midlet, BuddyList buddyList, ContactList tabs) {
        super();
        this.screen = screen;
        this.midlet = midlet;
        this.tabs = tabs;
        instance = this;
        // These flags are static, so a new client starts signed out even if an earlier instance
        // left them set.
        loggedIn = false;
        refreshPending = false;
        // The last server that answered ("CT:<mode>:<address>", store "41") is used again; the
        // host (MicroEmulator) lists a store's records newest first.
        Vector servers = SettingsScreen.loadRecords();
        if (servers.size() > 0) {
            String entry = servers.firstElement().toString();
            // The address starts after the colon that follows the mode digit. For example,
            // "CT:2:host:5000" gives "host:5000", which becomes proxyHost "host" and proxyPort
            // "5000".
            String address = entry.substring(entry.indexOf(':', 3) + 1);
            if (entry.startsWith("CT:1:")) {
                gatewayUrl = address;
            } else if (entry.startsWith("CT:2:") && address.lastIndexOf(':') > 0) {
                proxyHost = address.substring(0, address.lastIndexOf(':'));
                proxyPort = address.substring(address.lastIndexOf(':') + 1);
            }
        }
    }

    /** Starts the thread on the first call; later calls, while signed in, ask for the room list (packet 713). */
    public synchronized void start() {
        // Thread.start may run only once, so the flag guards it. The method is synchronized so two
        // first calls cannot both start the thread.
        if (!started) {
            started = true;
            super.start();
        } else if (loggedIn && !isRequestPending(ROOM_LIST)) {
            send(new ChatSession(ROOM_LIST));
        }
    }

    public void run() {
        while (true) {
            Vector batch = new Vector();
            synchronized (messageQueue) {
                if (messageQueue.isEmpty()) {
                    try {
                        // When signed in over the gateway the wait ends after one second even with
                        // nothing queued, and the empty batch becomes a poll. Otherwise wait(0)
                        // sleeps until send, refresh or another notify wakes it.
                        messageQueue.wait(polling() ? 1000 : 0);
                    } catch (InterruptedException e) {
                    }
                }
                while (!messageQueue.isEmpty()) {
                    batch.addElement(messageQueue.elementAt(0));
                    messageQueue.removeElementAt(0);
                }
            }
            // An empty batch goes on only as a gateway poll. In socket mode a wake with nothing
            // queued loops back to waiting.
            if (batch.isEmpty() && !polling()) {
                continue;
            }
            try {
                if (mode() == 1) {
                    exchange(batch);
                } else {
                    write(batch);
                }
            } catch (Exception e) {
                // The connection is closed under lock, but failed() runs outside it, because
                // failed() calls into the canvas and may schedule a retry.
                synchronized (lock) {
                    close();
                }
                failed();
            }
        }
    }

    // ---- transport

    private static int mode() {
        // A nonzero connectionMode overrides the remembered connectionType. 1 means gateway and
        // anything else means socket.
        return SettingsScreen.connectionMode != 0 ? SettingsScreen.connectionMode : SettingsScreen.connectionType;
    }

    private static String route() {
        return mode() == 1 ? gatewayUrl : "socket://" + proxyHost + ":" + proxyPort;
    }

    private boolean polling() {
        return loggedIn && mode() == 1;
    }

    /** Sends a batch over the socket, opening it first when there is none or the route changed. */
    private void write(Vector batch) throws IOException {
        String route = route();
        synchronized (lock) {
            // If the proxy settings changed, the old socket is closed and a new one opened.
            // routeSaved is cleared so the first answer on the new route is remembered
            // (connected).
            if (session == null || !route.equals(pendingRoute)) {
                close();
                StreamConnection connection = (StreamConnection) Connector.open(route);
                out = connection.openOutputStream();
                // session is set before the Receiver starts, so lost() from that Receiver matches
                // this connection.
                session = connection;
                pendingRoute = route;
                routeSaved = false;
                state = 2;
                // Replies on the socket are read and dispatched on the Receiver's own thread, not
                // this one.
                new Receiver(this, connection, connection.openInputStream()).start();
            }
            for (int i = 0; i < batch.size(); i++) {
                out.write(((ChatSession) batch.elementAt(i)).toBytes());
            }
            out.flush();
        }
    }

    /** One gateway round: POSTs the batch (empty = a poll) and handles every packet of the answer. */
    private void exchange(Vector batch) throws IOException {
        String route = route();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < batch.size(); i++) {
            body.write(((ChatSession) batch.elementAt(i)).toBytes());
        }
        // A changed gateway URL drops the old session key, so the next POST goes without ?s=.
        if (!route.equals(pendingRoute)) {
            synchronized (lock) {
                close();
            }
            pendingRoute = route;
            routeSaved = false;
        }
        // The first POST carries no key. After that, the X-Session value the server returned is
        // sent as ?s=.
        HttpConnection connection = (HttpConnection) Connector.open(session == null ? route : route + "?s=" + session);
        byte[] answer;
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = connection.openOutputStream();
            os.write(body.toByteArray());
            os.close();
            // Any status other than 200 is thrown. run() then closes the session and calls
            // failed().
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            if (connection.getHeaderField("X-Session") != null) {
                session = connection.getHeaderField("X-Session");
            }
            InputStream is = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads until end of stream, 1024 bytes at a time.
            for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            answer = bytes.toByteArray();
        } finally {
            connection.close();
        }
        // state is set only after a full answer; if the POST throws, close() leaves it at 1.
        state = 2;
        ChatSession[] packets = ChatSession.parseAll(answer);
        // parseAll may return null, and the loop then dispatches nothing.
        for (int i = 0; packets != null && i < packets.length; i++) {
            dispatch(packets[i]);
        }
    }

    private void close() {
        if (session instanceof StreamConnection) {
            try {
                out.close();
                ((StreamConnection) session).close();
            } catch (IOException e) {
            }
        }
        session = null;
        pendingRoute = null;
        state = 1;
    }

    /** Called by a Receiver whose connection broke; a connection closed on purpose is ignored. */
    void lost(Object connection) {
        synchronized (lock) {
            // Identity check: a Receiver whose connection was replaced or closed through close()
            // (session is then null or another object) returns without a reset or a retry.
            if (connection != session) {
                return;
            }
            close();
        }
        failed();
    }

    /**
     * The connection is gone: a signed-in session is reset and retried, a failed retry waits for
     * the next one, and otherwise the failure is reported with an offer of the APN help page
     * (dialog 108: open shows it, browse closes the message).
     */
    private void failed() {
        // A failure drops everything in flight, browser requests included, and the counters start
        // again from zero.
        synchronized (messageQueue) {
            pending.clear();
            awaited = 0;
            messageQueue.removeAllElements();
            requestQueue.removeAllElements();
        }
        screen.resetBusy();
        // Signed in: the session is reset, and the retry is scheduled there. Signing in again
        // after a lost connection: wait for the next try. Otherwise: report the failure.
        if (loggedIn) {
            screen.resetSession(true);
        } else if (reconnecting) {
            // Idle until the next try: the manual reconnect (s242) may start one now.
            busy = false;
            // busy is cleared first so a manual reconnect can start a sign-in before the timer
            // fires.
            retryLater();
        } else {
            signInFailed();
            screen.dismissActiveDialog();
            screen.addMessage(GraphicsHelper.getStoredString(102), 108, GraphicsHelper.getStoredString(120), SettingsScreen.screenId, 5, -1);
            screen.requestRepaint(Integer.MAX_VALUE);
        }
    }

    /**
     * The next try goes on a timer of its own, made one try earlier: under MicroEmulator a timer
     * can leave a task unrun for good when it is given it while running the one before, or just
     * as it starts.
     */
    private void retryLater() {
        // The timer used now was made one try earlier, and a fresh one is kept for the next try.
        timer = nextTimer;
        nextTimer = new Timer();
        timer.schedule(new ReconnectTask(this), retryDelay);
    }

    private void send(ChatSession packet) {
        send(packet, false, null);
    }

    /**
     * Queues a request; its id stays pending until the reply arrives. Requests other than the
     * browser's are awaited: the progress overlay closes when none is left. A browser request
     * waits on requestQueue, its sequence number in request[0].
     */
    private void send(ChatSession packet, boolean browser, Object[] request) {
        synchronized (messageQueue) {
            // The sequence is a short and wraps: after 32767 the increment gives -32768, which is
            // reset to 1. So 0 stays free for pushes and a request never gets a negative number.
            sequence++;
            if (sequence <= 0) {
                sequence = 1;
            }
            packet.setVersion(sequence);
            Short id = new Short(packet.packetId);
            Integer count = (Integer) pending.get(id);
            // Counts per packet id: two ROOM_LIST requests in flight leave 2 here, and replied()
            // takes one off per reply.
            pending.put(id, new Integer(count == null ? 1 : count.intValue() + 1));
            if (!browser) {
                awaited++;
            }
            if (request != null) {
                // The sequence stored here is what browsed() compares with the reply's version to
                // find this request.
                request[0] = new Short(sequence);
                requestQueue.addElement(request);
            }
            messageQueue.addElement(packet);
            messageQueue.notify();
        }
        // Called outside the queue's lock, so the canvas is never entered while messageQueue is
        // held.
        screen.beginBusy();
    }

    private static ChatSession packet(short id, String s) {
        ChatSession packet = new ChatSession(id);
        put(packet, 1, s);
        return packet;
    }

    private static void put(ChatSession packet, int field, String s) {
        if (s != null) {
            packet.put(new ChatItem((short) field, s));
        }
    }

    private static void put(ChatSession packet, int field, int n) {
        packet.put(new ChatItem((short) field, n));
    }

    private static void put(ChatSession packet, int field, byte[] data) {
        if (data != null) {
            packet.put(new ChatItem((short) field, data));
        }
    }

    // ---- session

    public void connect(String user, String pwd) {
        this.user = user;
        this.password = pwd;
        busy = true;
        ChatSession packet = packet(LOGIN, user);
        put(packet, 2, pwd);
        send(packet);
    }

    /** Signs in again with the last credentials. */
    public void reconnect() {
        if (user != null) {
            connect(user, password);
        }
    }

    /** Wakes the thread, which then opens a connection for whatever is queued. */
    public void refresh() {
        synchronized (messageQueue) {
            messageQueue.notify();
        }
    }

    public void clearSession() {
        synchronized (lock) {
            close();
        }
    }

    /** The user gave up waiting: queued requests are dropped and nothing counts as pending. */
    public void abortPending() {
        synchronized (messageQueue) {
            messageQueue.removeAllElements();
            pending.clear();
            awaited = 0;
        }
        busy = false;
        screen.resetBusy();
    }

    public void openSession(String target, int status) {
        ChatSession packet = packet(SESSION, target);
        put(packet, 2, status);
        send(packet);
    }

    public boolean isRequestPending(short packetId) {
        return pending.containsKey(new Short(packetId));
    }

    public void removeKey(short packetId) {
        pending.remove(new Short(packetId));
    }

    /** Asks again for the rooms of the rooms-tab entry with that name. */
    public void addEntry(String key, byte state) {
        ChatSession packet = new ChatSession(CATEGORY);
        put(packet, 2, key);
        put(packet, 3, state);
        send(packet);
    }

    /** An image that has none: its URL is remembered without one (SettingsScreen.cacheImage). */
    public void setFallback(String url) {
        screen.cacheImage(url, null);
    }

    /** Downloads the image at that URL into SettingsScreen's image cache. */
    public void requestImage(String url) {
        requestFile(url, null);
    }

    /** Joins the room of that name. */
    public void joinRoom(String room, boolean silent) {
        sendPacket(JOIN_ROOM, room);
    }

    // ---- requests

    public void sendRequest(short packetId) {
        // A sign-out asked for here is marked so the exit can follow the logout.
        if (packetId == LOGOUT) {
            exitOnLogout = true;
        }
        send(new ChatSession(packetId));
    }

    public void sendPacket(short packetId, String s) {
        if (packetId == JOIN_ROOM) {
            // Joining again takes the room off the left list, so its messages are shown again.
            leftRooms.removeElement(s);
        }
        send(packet(packetId, s));
    }

    public void sendImPacket(short packetId, int service, int status, boolean flag) {
        ChatSession packet = new ChatSession(packetId);
        put(packet, 1, service);
        put(packet, 2, status);
        put(packet, 3, flag ? 1 : 0);
        send(packet);
    }

    // ---- messages

    public void sendMessage(short service, String to, int contactId, String text, byte[] data, short msgType, int colour) {
        ChatSession packet = message(MESSAGE, service, to, text, data, msgType, colour);
        put(packet, 3, contactId);
        send(packet);
    }

    public void sendChatMessage(short service, String chatId, String text, int chatType, byte[] data, short msgType, int colour) {
        ChatSession packet = message(CHAT_MESSAGE, service, chatId, text, data, msgType, colour);
        put(packet, 3, chatType);
        send(packet);
    }

    private static ChatSession message(short id, short service, String to, String text, byte[] data, short msgType, int colour) {
        ChatSession packet = packet(id, null);
        put(packet, 1, service);
        put(packet, 2, to);
        put(packet, 4, text);
        put(packet, 5, data);
        put(packet, 6, msgType);
        put(packet, 7, colour);
        return packet;
    }

    // ---- rooms and group chats

    public void joinGroupChat(String chatId, int type) {
        // Joining again takes the group chat off the left list, so its messages are shown again.
        leftGroupChats.removeElement(chatId);
        ChatSession packet = packet(JOIN_GROUP_CHAT, chatId);
        put(packet, 2, type);
        send(packet);
    }

    public void leaveGroupChat(String chatId, int type) {
        ChatSession packet = packet(LEAVE_GROUP_CHAT, chatId);
        put(packet, 2, type);
        send(packet);
    }

    /** Takes the room off the user's favourites. */
    public void leaveRoom(String room, int id) {
        ChatSession packet = packet(FAVOURITE, room);
        put(packet, 2, id);
        send(packet);
    }

    /** Asks who is in the room; the answer is written into its tab. */
    public void sendRoomCommand(String room) {
        send(packet(ROOM_INFO, room));
    }

    /** Packets 706, 709 and 710: kick, mute and unmute the participant in the room. */
    public void sendRoomPacket(short packetId, String name, String room) {
        ChatSession packet = packet(packetId, name);
        put(packet, 2, room);
        send(packet);
    }

    public void sendGift(String to, String gift, String chatId, int type) {
        ChatSession packet = packet(GIFT, to);
        put(packet, 2, gift);
        put(packet, 3, chatId);
        put(packet, 4, type);
        send(packet);
    }

    /** Opens (1) or refreshes (0) the rooms-tab category with that id. */
    public void sendItemState(int id, byte state) {
        ChatSession packet = new ChatSession(CATEGORY);
        put(packet, 1, id);
        put(packet, 3, state);
        send(packet);
    }

    // ---- contacts

    public void replyToRequest(byte answer, int requestId) {
        ChatSession packet = new ChatSession(REQUEST_REPLY);
        put(packet, 1, answer);
        put(packet, 2, requestId);
        send(packet);
    }

    /** Blocks (true) or unblocks the user of that name. */
    public void blockUser(String name, boolean block) {
        ChatSession packet = packet(BLOCK, name);
        put(packet, 2, block ? 1 : 0);
        send(packet);
    }

    public void moveContactToGroup(int contactId, int groupId) {
        ChatSession packet = new ChatSession(MOVE_CONTACT);
        put(packet, 1, contactId);
        put(packet, 2, groupId);
        send(packet);
    }

    public void renameGroup(String name, int groupId) {
        ChatSession packet = packet(RENAME_GROUP, name);
        put(packet, 2, groupId);
        send(packet);
    }

    /** Creates a group of that name. */
    public void addGroup(String name) {
        send(packet(ADD_GROUP, name));
    }

    public void updateContact(String displayName, String mobile, String userName, String homePhone, String officePhone, String email, String address, String notes, int contactId, int groupId) {
        ChatSession packet = strings(UPDATE_CONTACT, displayName, mobile, userName, homePhone, officePhone, email, address, notes);
        put(packet, 9, contactId);
        put(packet, 10, groupId);
        send(packet);
    }

    /** Finds the user with that mobile number. */
    public void lookupUser(String mobile) {
        send(packet(LOOKUP_USER, mobile));
    }

    /** Invites the person with that mobile number and name. */
    public void invite(String mobile, String name) {
        ChatSession packet = packet(INVITE, mobile);
        put(packet, 2, name);
        send(packet);
    }

    public void sendContactPacket(short packetId, int contactId) {
        ChatSession packet = new ChatSession(packetId);
        put(packet, 1, contactId);
        send(packet);
    }

    public void sendGroupPacket(short packetId, int groupId) {
        sendContactPacket(packetId, groupId);
    }

    private static ChatSession strings(short id, String s1, String s2, String s3, String s4, String s5, String s6, String s7, String s8) {
        ChatSession packet = packet(id, s1);
        put(packet, 2, s2);
        put(packet, 3, s3);
        put(packet, 4, s4);
        put(packet, 5, s5);
        put(packet, 6, s6);
        put(packet, 7, s7);
        put(packet, 8, s8);
        return packet;
    }

    // ---- account

    public void changeStatus(int status, int oldStatus) {
        ChatSession packet = new ChatSession(PRESENCE);
        put(packet, 1, status);
        put(packet, 2, oldStatus);
        send(packet);
    }

    public void updateStatusMessage(String text, String old) {
        ChatSession packet = packet(STATUS_MESSAGE, text);
        put(packet, 2, old);
        send(packet);
    }

    /**
     * Adds a contact: a phone contact (name, mobile), a user of the service (userName) or an IM
     * contact (the name in the slot of its service 3, 2, 4, 6 or 7), into group code.
     */
    public void addContact(String displayName, String mobile, String userName, String im3, String im2, String im4, String im6, String im7, int code, boolean privateFlag, String unused) {
        ChatSession packet = strings(ADD_CONTACT, displayName, mobile, userName, im3, im2, im4, im6, im7);
        put(packet, 9, code);
        put(packet, 10, privateFlag ? 1 : 0);
        send(packet);
    }

    public void register(String name, String pwd, String mobile, String extra, String referral) {
        ChatSession packet = strings(REGISTER, name, pwd, mobile, extra, referral, null, null, null);
        send(packet);
    }

    /**
     * The call form: step 1 asks what the call between the two numbers needs, step 0 places it;
     * the reply to step 0 names in field 5 the number the phone then dials.
     */
    public void placeCall(String number, String other, int step, int flag) {
        ChatSession packet = packet(CALL, number);
        put(packet, 2, other);
        put(packet, 3, step);
        put(packet, 4, flag);
        send(packet);
    }

    public void setPrivacy(String name, byte visible, byte searchable, byte contactable) {
        ChatSession packet = packet(PRIVACY, name);
        put(packet, 2, visible);
        put(packet, 3, searchable);
        put(packet, 4, contactable);
        send(packet);
    }

    /** Uploads a photo; target 1 makes it the display picture. */
    public void uploadPhoto(short album, byte[] data, short kind, byte target) {
        ChatSession packet = new ChatSession(PHOTO);
        put(packet, 1, album);
        put(packet, 2, data);
        put(packet, 3, kind);
        put(packet, 4, target);
        send(packet);
    }

    public void updateDisplayPicture(String id, String old) {
        ChatSession packet = packet(DISPLAY_PICTURE, id);
        put(packet, 2, old);
        send(packet);
    }

    /** Sends the IM account changes collected in SettingsScreen.settingsStore (packet 906). */
    public void sendImAccounts(byte what) {
        // The collected changes are used once; the next call starts from an empty packet.
        ChatSession packet = screen.settingsStore != null ? screen.settingsStore : new ChatSession(IM_ACCOUNTS);
        screen.settingsStore = null;
        put(packet, 1, what);
        send(packet);
    }

    public void requestList(int which) {
        ChatSession packet = new ChatSession(LIST);
        put(packet, 1, which);
        send(packet);
    }

    /** 1 asks for the alerts and account state, 0 marks the alerts read. */
    public void requestAlerts(byte what) {
        ChatSession packet = new ChatSession(ALERTS);
        put(packet, 1, what);
        send(packet);
    }

    public void checkForUpdate() {
        send(packet(UPDATE, SettingsScreen.appVersion));
    }

    // ---- language

    public void setLanguage(String locale) {
        send(packet(SET_LANGUAGE, locale));
    }

    public void downloadLanguage(String url) {
        send(packet(LANGUAGE, url));
    }

    public void downloadLanguageList(String url) {
        send(packet(LANGUAGE_LIST, url));
    }

    // ---- browser (tyg.app.ContactItem)

    /** Fetches a file; the bytes go to cache.cacheImage, or to SettingsScreen's image cache. */
    public void requestFile(String url, ContactItem cache) {
        browse(packet(FILE, url), cache, url, null);
    }

    /** Fetches a page; the bytes go to cache.cachePage. */
    public void request(int kind, String url, String query, Object unused, ContactItem cache) {
        ChatSession packet = packet(PAGE, url);
        put(packet, 2, query);
        put(packet, 3, kind);
        browse(packet, cache, url, query);
    }

    /**
     * Cancels the cache's page request for url and query (the page cache passes packet id 206):
     * its reply is no longer handed over, and the server is told under that id.
     */
    public static void cancelRequest(String url, String query, int id, long n, ContactItem cache) {
        // Static: it uses the client the constructor registered, so one must exist before the page
        // cache calls this.
        synchronized (instance.messageQueue) {
            for (int i = instance.requestQueue.size() - 1; i >= 0; i--) {
                Object[] r = (Object[]) instance.requestQueue.elementAt(i);
                // A match needs the same cache object, the same URL and an equal query, where null
                // matches only null.
                if (r[1] == cache && url.equals(r[2]) && (query == null ? r[3] == null : query.equals(r[3]))) {
                    instance.requestQueue.removeElementAt(i);
                }
            }
        }
        ChatSession packet = new ChatSession((short) id);
        put(packet, 10, url);
        put(packet, 11, query);
        packet.put(new ChatItem((short) 12, n));
        // Sent as a browser packet: it does not count toward the progress overlay and gets no
        // requestQueue entry.
        instance.send(packet, true, null);
    }

    private void browse(ChatSession packet, ContactItem cache, String url, String query) {
        send(packet, true, new Object[] {null, cache, url, query});
    }

    /** Hands a page or file reply to the cache that asked; false when it answers no browser request. */
    private boolean browsed(ChatSession reply) {
        Object[] request = null;
        synchronized (messageQueue) {
            for (int i = 0; i < requestQueue.size(); i++) {
                Object[] r = (Object[]) requestQueue.elementAt(i);
                // Replies are matched to requests by the sequence number the reply copies into its
                // version.
                if (((Short) r[0]).shortValue() == reply.getVersion()) {
                    request = r;
                    requestQueue.removeElementAt(i);
                    break;
                }
            }
        }
        if (request == null) {
            return false;
        }
        ContactItem cache = (ContactItem) request[1];
        String url = (String) request[2];
        String query = (String) request[3];
        byte[] data = reply.getEntryBytes((short) 3);
        // A reply without field 4 gives a ttl of 0.
        long ttl = reply.getEntryTimestamp((short) 4) == null ? 0 : reply.getEntryTimestamp((short) 4).longValue();
        if (reply.packetId == FILE) {
            if (cache != null) {
                cache.cacheImage(url, ttl, data);
            } else {
                screen.cacheImage(url, data);
            }
        } else if (cache != null) {
            // A refused page shows the server's text.
            cache.cachePage(url, query, data != null ? data : reply.getEntryBytes(TEXT), ttl);
        }
        return true;
    }

    // ---- what the server sends

    /**
     * Handles a packet; a fault in handling it leaves the connection as it is. The canvas's state
     * changes under its lock, as in its own synchronized methods, so a reply is not handled in
     * the middle of anything else that holds it.
     */
    void dispatch(ChatSession p) {
        try {
            // Handled under the canvas's monitor, on whichever thread read the packet: this one
            // (gateway) or a Receiver (socket).
            synchronized (screen) {
                handle(p);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Handles one packet from the server: a reply (version = the request's sequence) or a push. */
    private void handle(ChatSession p) {
        // Version 0 marks a push; any other version is a reply to a request.
        boolean reply = p.getVersion() != 0;
        if (reply) {
            // A cancelled page request (cancelRequest) is answered with its URL in field 10.
            boolean browser = browsed(p) || p.getString((short) 10) != null;
            replied(p.packetId, browser);
            if (browser) {
                return;
            }
        }
        Integer result = p.getInt(RESULT);
        if (reply && p.packetId == IM_LOGIN && screen.menuSelection == 1) {
            // The sign-in walk over the IM services moves on to the next one.
            screen.menuState = imState(p.getInt((short) 1) == null ? 0 : p.getInt((short) 1).intValue()) + 1;
            screen.requestNextOption();
        }
        if (reply && p.packetId == IM_ACCOUNTS && screen.menuSelection == 3) {
            // The account removal confirmed in dialog 30 (step 3) is answered: the confirmation
            // and the service's menu close.
            screen.popAlert();
            screen.clearMenus();
        }
        // Every refused reply ends here with the server's text. The one exception is a refused
        // sign-in while reconnecting, which waits silently for the next try.
        if (result != null && result.intValue() == 0) {
            if (p.packetId == LOGIN) {
                if (reconnecting) {
                    busy = false;
                    retryLater();
                    return;
                }
                signInFailed();
            }
            screen.addMessage(p.getString(TEXT), -1, GraphicsHelper.getStoredString(120), SettingsScreen.screenId, 2, -1);
            screen.requestRepaint(Integer.MAX_VALUE);
            return;
        }
        switch (p.packetId) {
            case PING:
                connected();
                // The request to reconnect is used once: it is cleared whether or not it leads to
                // a sign-in.
                boolean again = SettingsScreen.reconnectRequested && user != null;
                SettingsScreen.reconnectRequested = false;
                if (again) {
                    reconnect();
                } else if (!loggedIn && (SettingsScreen.screenId == 54 || SettingsScreen.screenId == 13)) {
                    // The connection works: on to the start menu (43), or to sign-in (15) once an
                    // account has signed in on this phone (record "25").
                    SettingsScreen.screenId = SettingsScreen.loadFirstRecord("25") == null ? 43 : 15;
                    screen.requestRepaint(Integer.MAX_VALUE);
                }
                break;
            case LOGIN:
                connected();
                signedIn(p);
                break;
            // Sign-out closes the connection and quits the MIDlet, with no repaint.
            case LOGOUT:
                synchronized (lock) {
                    close();
                }
                loggedIn = false;
                midlet.quit();
                return;
            case REGISTER:
                // The new account's privacy form comes next (screen 53), then the sign-in screen.
                SettingsScreen.pendingName = p.getString((short) 1);
                // The name of the new account is saved as preference 1 before the privacy form.
                SettingsScreen.config.put(new ChatItem((short) 1, SettingsScreen.pendingName));
                SettingsScreen.savePreferences();
                screen.chatTree = new ChatTree(GraphicsHelper.getStoredString(248), 53, null, null);
                SettingsScreen.screenId = 53;
                break;
            case PRIVACY:
                if (!loggedIn) {
                    // Dialog 12's one key (kind 1) goes on to the sign-in screen.
                    screen.addMessage(SettingsScreen.pendingName, 12, GraphicsHelper.getStoredString(248), SettingsScreen.screenId, 1, -1);
                }
                break;
            case LOOKUP_USER:
                screen.addMessage(p.getString((short) 1), -1, GraphicsHelper.getStoredString(126), SettingsScreen.screenId, 2, -1);
                break;
            case CALL:
                // Field 3 = 1 is the answer to step 1 (what the call needs). Otherwise the reply
                // to step 0 may carry the number to dial.
                if (p.getInt((short) 3).intValue() == 1) {
                    // The numbers wait in errorText and pendingTarget for the confirmation (dialog 29).
                    SettingsScreen.errorText = p.getString((short) 1);
                    SettingsScreen.pendingTarget = p.getString((short) 2);
                    screen.addMessage(p.getString(TEXT), 29, GraphicsHelper.getStoredString(186), SettingsScreen.screenId, 3, -1);
                } else if (p.getString((short) 5) != null) {
                    // The call is placed and the phone makes it: a native dial of field 5.
                    screen.dial(p.getString((short) 5));
                }
                break;
            case PHOTO:
                // Only a photo made the display picture (target 1) is stored in the preferences.
                if (p.getInt((short) 4).intValue() == 1) {
                    SettingsScreen.config.put(new ChatItem((short) 3, p.getString((short) 1)));
                    SettingsScreen.savePreferences();
                }
                break;
            case IM_LOGIN:
            case IM_LOGOUT:
            case IM_ACCOUNTS:
                // Fields 2 and 3 are the bit sets of the services set up and signed in.
                imAccounts(p.getInt((short) 2).intValue(), p.getInt((short) 3).intValue());
                break;
            case CONTACT:
                contact(p);
                // Returns without the repaint at the end; the roster changes through
                // GraphicsHelper's queue.
                return;
            case REQUEST:
                request(p);
                break;
            case NOTICE:
                screen.pushState(p);
                break;
            case MESSAGE:
            case CHAT_MESSAGE:
                // The server's reply to an own message is not shown again; only pushed messages
                // are added to the tabs.
                if (!reply) {
                    message(p);
                }
                break;
            case JOIN_ROOM:
            case JOIN_GROUP_CHAT:
                joined(p, reply);
                break;
            case LEAVE_ROOM:
                if (!reply) {
                    left(p.getString((short) 1));
                }
                break;
            case ROOM_INFO:
                roomInfo(p);
                break;
            case ROOM_LIST:
            case CATEGORY:
                rooms(p);
                break;
            case LIST:
                list(p);
                break;
            case ALERTS:
                alerts(p);
                break;
            case UPDATE:
                update(p);
                break;
            case SESSION:
                screen.clearNotice();
                break;
            case LANGUAGE_LIST:
                languages(p);
                break;
            case LANGUAGE:
                language(p);
                break;
            case THEME:
                // A theme chosen in the browser (field 1, a packet): used from the next start on.
                ChatSession theme = new ChatSession();
                // Field 1 must hold the theme's packet bytes; it is saved, not applied now.
                theme.readFrom(new ByteArrayInputStream(p.getEntryBytes((short) 1)));
                SettingsScreen.saveTheme(theme);
                break;
            case ADD_CONTACT:
            case UPDATE_CONTACT:
                // The contact form is done: back to the tab it was opened from.
                if (reply) {
                    tabs.show(tabs.current);
                }
                break;
            case DELETE_GROUP:
                // The delete confirmed in dialog 22 is done: the confirmation closes.
                if (reply) {
                    screen.popAlert();
                    screen.clearMenus();
                }
                break;
            case INVITE:
                // The invite went: back to the tab the form (23) was opened from, with the server's text.
                tabs.show(tabs.current);
                screen.addMessage(p.getString(TEXT), -1, GraphicsHelper.getStoredString(152), SettingsScreen.screenId, 2, -1);
                break;
            case MENU_ROW:
                // An extra row for a menu: field 1 the menu's type (the rooms tab's, 10, is the one
                // that takes them), 2 its position, 3 the label, 4 the row's id.
                if (p.getInt((short) 1).intValue() == 10) {
                    ChatItem row = new ChatItem();
                    row.position = p.getInt((short) 2).intValue();
                    row.key = p.getString((short) 3);
                    row.value = p.getInt((short) 4).intValue();
                    screen.emoticonItems.addElement(row);
                }
                break;
            case EMOTICONS:
                screen.setKeywords(p.getString((short) 1), p.getString((short) 2));
                break;
            case EMOTICON:
                screen.cacheItem(p.getInt((short) 1).intValue(), p.getString((short) 2), p.getString((short) 3), p.getString((short) 4), p.getEntryBytes((short) 5));
                break;
            case VERIFY_CODE:
                // The own mobile number is verified now; the reply's text (the number) is shown.
                SettingsScreen.autoConnect = true;
                // falls through
            default:
                if (p.getString(TEXT) != null) {
                    screen.addMessage(p.getString(TEXT), -1, GraphicsHelper.getStoredString(152), SettingsScreen.screenId, 2, -1);
                }
                break;
        }
        screen.requestRepaint(Integer.MAX_VALUE);
    }

    /** A first sign-in that failed goes back to the sign-in screen (15). */
    private void signInFailed() {
        // Only a sign-in that fails before any success goes back to screen 15. A failed sign-in
        // while the tabs are in use stays where it is.
        if (busy && !online) {
            SettingsScreen.screenId = 15;
        }
        busy = false;
        // The sign-in's loading notice (s83) ends with it.
        screen.dismissSecondaryDialog();
    }

    /** A reply arrived: its id is no longer pending, and the progress overlay closes when none is. */
    private void replied(short id, boolean browser) {
        boolean done;
        synchronized (messageQueue) {
            Short key = new Short(id);
            Integer count = (Integer) pending.get(key);
            // The last outstanding request of an id, or an unknown id, removes the key, so
            // isRequestPending turns false.
            if (count != null && count.intValue() > 1) {
                pending.put(key, new Integer(count.intValue() - 1));
            } else {
                pending.remove(key);
            }
            // awaited never goes below 0, even for replies left over after abortPending or failed.
            if (!browser && awaited > 0) {
                awaited--;
            }
            done = awaited == 0;
        }
        screen.endBusy();
        // The overlay closes only when a non-browser reply brings awaited to zero.
        if (done && !browser) {
            screen.dismissActiveDialog();
        }
    }

    /** The server answered on a new route: it becomes the remembered one (flag 10, store "41"). */
    private void connected() {
        // Remembered once per new connection or route, on the first answer to PING or LOGIN.
        if (!routeSaved) {
            routeSaved = true;
            int mode = mode();
            SettingsScreen.connectionType = mode;
            SettingsScreen.saveIntSetting(10, mode);
            // Stored in the "host:port" form that the constructor parses back for mode 2.
            SettingsScreen.addCacheEntry(mode == 1 ? gatewayUrl : proxyHost + ":" + proxyPort, false);
        }
    }

    /**
     * Login reply fields: 1 session key, 2 base URL, 3 portal URL, 4 own mobile number, 5 IM services
     * set up (bits), 6 presence, 7 status message, 8 message colours (space-separated RGB values),
     * 9 = 1 when the own mobile number is verified (autoConnect: calls and text messages need it;
     * without it the sign-in goes on to the verification screen 41).
     */
    private void signedIn(ChatSession p) {
        busy = false;
        reconnecting = false;
        loggedIn = true;
        online = true;
        SettingsScreen.loggedIn = true;
        SettingsScreen.sessionKey = p.getString((short) 1);
        SettingsScreen.defaultUrl = p.getString((short) 2);
        SettingsScreen.portalUrl = p.getString((short) 3);
        SettingsScreen.statusText = p.getString((short) 4);
        SettingsScreen.pendingInput = null;
        SettingsScreen.fallbackUrl = null;
        // The server sends the extra menu rows anew with each session.
        screen.clearAll();
        imAccounts(p.getInt((short) 5).intValue(), 0);
        // Fields 5, 6, 8's config entry and 9 must be present, or intValue throws and the sign-in
        // is left half done.
        SettingsScreen.autoConnect = p.getInt((short) 9).intValue() == 1;
        screen.filterType = p.getInt((short) 6).intValue();
        ChatSession config = SettingsScreen.config;
        config.put(new ChatItem((short) 4, p.getString((short) 7) == null ? "" : p.getString((short) 7)));
        // The user name is stored lowercased, both in the preferences and in record "25".
        config.put(new ChatItem((short) 1, user.toLowerCase()));
        // The password is kept only when preference 8 is 1; otherwise an empty string replaces it.
        config.put(new ChatItem((short) 2, config.getInt((short) 8).intValue() == 1 ? password : ""));
        SettingsScreen.savePreferences();
        SettingsScreen.writeString("25", user.toLowerCase());
        screen.itemIds.removeAllElements();
        String colours = p.getString((short) 8);
        // Values are separated by single spaces. For example, "16711680 255" gives 16711680 and
        // then 255. Two spaces in a row give an empty value, which parseInt rejects.
        for (int i = 0; colours != null && i < colours.length(); ) {
            int end = colours.indexOf(' ', i);
            if (end == -1) {
                end = colours.length();
            }
            screen.itemIds.addElement(new Integer(Integer.parseInt(colours.substring(i, end))));
            i = end + 1;
        }
        screen.restoreItems();
        screen.dismissSecondaryDialog();
        // The steps after sign-in: a server message or page, else the IM services' auto sign-in.
        screen.disconnect(0);
    }

    /** The IM services set up (bits 1, 2, 4, 8, 16 = services 2, 4, 6, 3, 7) and those signed in. */
    private static void imAccounts(int configured, int active) {
        // For example, configured = 9 (bits 1 and 8) sets services 2 and 3 as set up, and the
        // others as not.
        SettingsScreen.service2Configured = (configured & 1) != 0;
        SettingsScreen.service4Configured = (configured & 2) != 0;
        SettingsScreen.service6Configured = (configured & 4) != 0;
        SettingsScreen.service3Configured = (configured & 8) != 0;
        SettingsScreen.service7Configured = (configured & 16) != 0;
        SettingsScreen.service2SignedIn = (active & 1) != 0;
        SettingsScreen.service4SignedIn = (active & 2) != 0;
        SettingsScreen.service6SignedIn = (active & 4) != 0;
        SettingsScreen.service3SignedIn = (active & 8) != 0;
        SettingsScreen.service7SignedIn = (active & 16) != 0;
    }

    /** The IM menu state (85-89) of service 2, 4, 6, 3 or 7. */
    private static int imState(int service) {
        switch (service) {
            case 2:
                return 85;
            case 4:
                return 86;
            case 6:
                return 87;
            case 3:
                return 88;
            case 7:
                return 89;
        }
        // Any other service number gives 90.
        return 90;
    }

    /** The BuddyInfo field codes a CONTACT packet may carry, each as text. */
    private static final int[] CODES = {1, 2, 3, 4, 53, 54, 55, 57, 58, 59, 60, 69, 75, 76, 77, 78, 79, 80, 81, 82, 91, 92};

    /**
     * A roster record: its fields are BuddyInfo's codes (69 the row type: 0 group, 1 contact,
     * 6 and 7 portal rows, 8 the own row, 99 removal). It goes to the roster through
     * GraphicsHelper's queue, which calls BuddyList.updateBuddy.
     */
    private void contact(ChatSession p) {
        BuddyInfo buddy = new BuddyInfo();
        // Only the listed codes are copied; other fields of the packet are ignored.
        for (int i = 0; i < CODES.length; i++) {
            String value = p.getString((short) CODES[i]);
            if (value != null) {
                buddy.setField(CODES[i], value);
            }
        }
        screen.graphicsHelper.enqueue(buddy);
    }

    /** A request (kind 1, answered with replyToRequest) or an information (kind 2) for the user. */
    private void request(ChatSession p) {
        ChatItem item = new ChatItem();
        item.kind = p.getInt((short) 1).intValue();
        // Missing int fields default to 0, except kind (field 1), which must be present.
        item.subKind = p.getInt((short) 2) == null ? 0 : p.getInt((short) 2).intValue();
        item.requestId = p.getInt((short) 3) == null ? 0 : p.getInt((short) 3).intValue();
        item.headingItemTitle = p.getString((short) 4);
        item.note = p.getString((short) 5);
        item.ready = p.getInt((short) 6) == null ? 0 : p.getInt((short) 6).intValue();
        item.variant = p.getInt((short) 7) == null ? 0 : p.getInt((short) 7).intValue();
        item.caption = p.getString((short) 8);
        item.prompt = p.getString((short) 9);
        item.targetName = p.getString((short) 10);
        screen.confirmQueue.addElement(item);
    }

    /**
     * An incoming message: private (MESSAGE, field 2 = sender) or to a room or group chat; its
     * emoticon keys are found as in the own copy of a line sent.
     */
    private void message(ChatSession p) {
        int service = p.getInt((short) 1).intValue();
        int colour = p.getInt((short) 7) == null ? -1 : p.getInt((short) 7).intValue();
        ChatItem chat;
        String from;
        if (p.packetId == MESSAGE) {
            from = p.getString((short) 2);
            chat = privateChat(from, service);
        } else {
            String chatId = p.getString((short) 2);
            // Lines for a room or group chat that was left are dropped until it is joined again.
            if (leftRooms.contains(chatId) || leftGroupChats.contains(chatId)) {
                return;
            }
            from = p.getString((short) 8);
            // Chat type 3 is a room (tab type 5); any other type is a group chat (4).
            chat = chat(p.getInt((short) 3).intValue() == 3 ? 5 : 4, chatId);
        }
        if (chat != null) {
            String text = p.getString((short) 4);
            // A message without a tab is dropped.
            chat.appendMessage(1, from, text, screen.matchKeywords(text, null), (short) p.getInt((short) 6).intValue(), -1, colour, null);
        }
    }

    /** The tab of the private chat with that user on that IM service (1 own), opened when there is none. */
    private ChatItem privateChat(String from, int service) {
        // The own service (1) has private tab type 3, and every IM service uses 6.
        int type = service == 1 ? 3 : 6;
        int index = tabs.findChatTab(type, from);
        if (index == -1) {
            BuddyInfo buddy = new BuddyInfo(from, 1, -1, 0);
            // The sender's identity on that service: codes 57, 59, 77, 75, 79, 81 for services 1, 2, 3, 4, 6, 7.
            buddy.setField(service == 2 ? 59 : service == 3 ? 77 : service == 4 ? 75 : service == 6 ? 79 : service == 7 ? 81 : 57, from);
            tabs.openChat(buddy, SettingsScreen.encodeState((byte) service), 0);
            // The tab is looked up again after openChat, because openChat's result is not used.
            index = tabs.findChatTab(type, from);
        }
        return tabs.chatAt(index);
    }

    /** The tab of the room (type 5) or group chat (4) with that id, or null. */
    private ChatItem chat(int type, String chatId) {
        return tabs.chatAt(tabs.findChatTab(type, chatId));
    }

    /**
     * A room (707) or group chat (754) joined: fields 1 id, 2 participants (one a line), 3 those
     * muted. The joiner's reply opens the tab when there is none and marks it joined; while a
     * menu is open, or while a nickname waits to be picked (dialog 44), the participants come up
     * as menu 45. A push only tells who is in it now; for a group chat without a tab it is an
     * invitation: the tab opens, not joined (the user joins with '*' or closes it).
     */
    private void joined(ChatSession p, boolean reply) {
        String chatId = p.getString((short) 1);
        int type = p.packetId == JOIN_ROOM ? 5 : 4;
        if (!reply) {
            // A push for a group chat without a tab opens one not joined (false); a push for an
            // existing tab changes nothing.
            if (type == 4 && tabs.findChatTab(4, chatId) == -1) {
                tabs.insert(4, chatId, null, false);
            }
            return;
        }
        if (tabs.findChatTab(type, chatId) == -1) {
            // The joiner's own reply opens the tab joined (true).
            tabs.insert(type, chatId, null, true);
        }
        ChatItem chat = chat(type, chatId);
        if (chat != null) {
            chat.active = true;
        }
        if (SettingsScreen.dialogType == 44 || !screen.menuItems.isEmpty()) {
            Vector names = lines(p.getString((short) 2));
            // Muted names are wrapped in newlines so only whole lines match. For example, muted
            // "bob\nann" becomes "\nbob\nann\n", which contains "\nann\n", while "an" is not
            // found.
            String muted = "\n" + (p.getString((short) 3) == null ? "" : p.getString((short) 3)) + "\n";
            ChatItem menu = new ChatItem(45, chatId, false);
            menu.imType = 1;
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.elementAt(i);
                // A muted participant's row has an extra, which makes action 105 unmute (710).
                menu.addItem(-1, name, (byte) 1, muted.indexOf("\n" + name + "\n") >= 0 ? "*" : null, -1, false, null);
            }
            screen.addItem(menu);
        }
    }

    /** Kicked out of a room: its tab is no longer joined. */
    private void left(String chatId) {
        ChatItem chat = chat(5, chatId);
        if (chat != null) {
            chat.active = false;
        }
    }

    /** Who is in the room, as a notice line in its tab. */
    private void roomInfo(ChatSession p) {
        Vector names = lines(p.getString((short) 2));
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            text.append(i == 0 ? "" : ", ").append(names.elementAt(i));
        }
        tabs.addNotice(p.getString((short) 1), 2, 6, text.toString(), -1);
    }

    /**
     * The rooms tab: 713 answers with the categories (field 1, "id\tname" a line); 716 with one
     * category (1 id) and its rooms (4, "name\tparticipants\tfavourite" a line), which replace
     * the ones shown and the category's loading row. A category restored open asks for its rooms.
     */
    private void rooms(ChatSession p) {
        ChatItem panel = screen.activeMenu;
        if (p.packetId == ROOM_LIST) {
            // A room list replaces all categories. The flag from a pushed change is cleared here.
            panel.clear();
            refreshPending = false;
            Vector categories = lines(p.getString((short) 1));
            for (int i = 0; i < categories.size(); i++) {
                String[] c = columns((String) categories.elementAt(i));
                ChatItem category = new ChatItem(c[1], 1, Integer.parseInt(c[0]), -1, null, null);
                panel.addItem(category, false);
                // A category not restored open shows a loading row; one restored open asks for its
                // rooms now.
                category.pendingRequest = !category.checked;
                if (category.checked) {
                    sendItemState(category.requestId, (byte) 1);
                }
            }
        } else if (p.getInt((short) 1) != null) {
            int id = p.getInt((short) 1).intValue();
            // The category is collapsed and its loading row removed before its rooms are added.
            panel.collapse(id);
            panel.remove(panel.findItem(id));
            Vector rooms = lines(p.getString((short) 4));
            for (int i = 0; i < rooms.size(); i++) {
                String[] r = columns((String) rooms.elementAt(i));
                ChatItem room = new ChatItem(r[0], 2, id, -1, null, r[0]);
                // Each room line needs three tab-separated columns; "1" in the third marks a
                // favourite.
                room.expandable = r[2].equals("1");
                panel.addItem(room, false);
            }
        }
    }

    /** Help and information text (fields 1 title, 2 text) on screen 18, or 36 for list 5. */
    private void list(ChatSession p) {
        // Field 3 must be present: list 5 goes to screen 36, and every other list goes to 18.
        int target = p.getInt((short) 3).intValue() == 5 ? 36 : 18;
        if (screen.chatTree != null) {
            // The open tree remembers the current screen, so it can be returned to after the text.
            screen.chatTree.returnScreen = SettingsScreen.screenId;
        }
        screen.errorNotice = new ChatTree(p.getString((short) 1), target, p.getString((short) 2), null);
        SettingsScreen.screenId = target;
    }

    /**
     * The alerts tab: 1 credit, 2 the alerts (newest first, one a line), 3 how many unread, 4 inbox
     * URL. A push (a new alert) also opens the tab in the strip, without showing it.
     */
    private void alerts(ChatSession p) {
        screen.accountSettings.update(lines(p.getString((short) 2)), p.getInt((short) 3).intValue(), p.getInt((short) 1).intValue(), p.getString((short) 4));
        // Only a pushed alert opens the tab in the strip.
        if (p.getVersion() == 0) {
            screen.sendAction(2, 0);
        }
    }

    /** 1 the newest version, 2 = 1 when it is newer than this one: dialog 62 then closes the app. */
    /** A newer version is offered (dialog 62 quits to get it); otherwise the start menu goes on to registering (30). */
    private void update(ChatSession p) {
        boolean newer = p.getInt((short) 2).intValue() == 1;
        // A version that is not newer is not reported on the start menu (43); that screen goes on
        // to 30 instead.
        if (!newer && SettingsScreen.screenId == 43) {
            SettingsScreen.screenId = 30;
            screen.requestRepaint(Integer.MAX_VALUE);
            return;
        }
        screen.addMessage(p.getString((short) 1), newer ? 62 : -1, GraphicsHelper.getStoredString(247), SettingsScreen.screenId, newer ? 5 : 2, -1);
    }

    /** The language list (field 1, "label\tlocale\turl" a line) as menu 57: rows with locale (extra) and URL. */
    private void languages(ChatSession p) {
        Vector rows = lines(p.getString((short) 1));
        ChatItem menu = new ChatItem(57, GraphicsHelper.getStoredString(172), false);
        for (int i = 0; i < rows.size(); i++) {
            String[] row = columns((String) rows.elementAt(i));
            menu.addItem(-1, row[0], (byte) 1, row[1], -1, false, null);
            ((ChatItem) menu.items.lastElement()).url = row[2];
        }
        screen.addItem(menu);
    }

    /** A language pack (field 1, a packet): saved to store "45" and used from now on. */
    private void language(ChatSession p) {
        ChatSession pack = new ChatSession();
        pack.readFrom(new ByteArrayInputStream(p.getEntryBytes((short) 1)));
        // The screen is rebuilt only when the pack was saved; otherwise the current language
        // stays.
        if (screen.saveProfile(pack)) {
            screen.rebuildCommands();
            screen.clearMenus();
            screen.popAlert();
            screen.chatTree = null;
            screen.errorNotice = null;
        }
    }

    /**
     * Splits on newlines and skips empty lines. For example, "a\n\nb" gives [a, b], and null or ""
     * gives an empty vector.
     */
    private static Vector lines(String s) {
        Vector v = new Vector();
        for (int i = 0; s != null && i < s.length(); ) {
            int end = s.indexOf('\n', i);
            if (end == -1) {
                end = s.length();
            }
            if (end > i) {
                v.addElement(s.substring(i, end));
            }
            i = end + 1;
        }
        return v;
    }

    /**
     * Splits on tabs and keeps empty columns. For example, "a\t\tb" gives [a, "", b], and a line
     * without a tab gives one column.
     */
    private static String[] columns(String line) {
        Vector v = new Vector();
        int i = 0;
        for (int end = line.indexOf('\t'); end != -1; end = line.indexOf('\t', i)) {
            v.addElement(line.substring(i, end));
            i = end + 1;
        }
        v.addElement(line.substring(i));
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** Reads packets from one socket connection until it breaks. */
    private static final class Receiver extends Thread {
        private final ServerLink link;
        private final StreamConnection connection;
        private final InputStream in;

        Receiver(ServerLink link, StreamConnection connection, InputStream in) {
            this.link = link;
            this.connection = connection;
            this.in = in;
        }

        public void run() {
            while (true) {
                // A fresh packet for each read, because the previous one has already been handed
                // to dispatch.
                ChatSession packet = new ChatSession();
                try {
                    packet.readFrom(in);
                } catch (Throwable t) {
                    link.lost(connection);
                    return;
                }
                link.dispatch(packet);
            }
        }
    }
}
