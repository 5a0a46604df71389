package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static com.quavovia.Roshan.ServerLink.*;

import tyg.app.ChatItem;
import tyg.app.ChatSession;

/**
 * A stand-in for the chat service's own server, which can't be had. It listens on 127.0.0.1 at the
 * port it is given (0 = any free one) and speaks the client's packet protocol (ServerLink's packet ids)
 * on that one port, both as a packet stream on a socket (the first byte is the packet marker 2)
 * and as the HTTP gateway (one POST of packets per request, session key in "?s=" and the
 * "X-Session" header). It keeps everything in memory: accounts, sessions, contacts and groups,
 * presence and status, rooms, group chats, gifts, IM accounts; it passes messages between
 * signed-in users. Browser pages and images are files under stubs/pages/, emoticons under
 * stubs/emoticons/, help lists under stubs/server/lists/, the language pack is the app's own
 * /en-US resource with its locale (key 1) changed. Run: java server.StandInServer PORT.
 */
public final class StandInServer implements Runnable {

    private static final String[] LANGUAGES = {"en-US", "de-DE"};
    private static final String VERSION = "1.0";
    private static final String COLOURS = "0 16711680 32768 255 16744448 8388736";
    /** The pages that show the user's web album: to pick the display picture, or a photo to send. */
    private static final List<String> ALBUM_PAGES = Arrays.asList("setDisplayFromPhotos", "sendFromPhoto");
    private static final int[] IM_SERVICES = {2, 4, 6, 3, 7};
    private static final int[] IM_KEYS = {15, 18, 24, 21, 27};

    private final ServerSocket listener;
    private final File files = new File("stubs");
    private final Random random = new Random();
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, Conn> gatewaySessions = new HashMap<String, Conn>();
    private final List<Socket> sockets = new ArrayList<Socket>();
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private final Map<String, Room> groupChats = new HashMap<String, Room>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<Integer, String[]> requests = new HashMap<Integer, String[]>();
    private int nextId = 1;

    /** One signed-up user. */
    private static final class User {
        String name;
        String password;
        String mobile;
        /** The mobile number was confirmed with a code (packet 204). */
        boolean verified;
        int presence = 1;
        String status = "";
        String displayPicture;
        boolean searchable = true;
        boolean contactable = true;
        int balance = 10;
        int unread;
        String language = "en-US";
        Conn conn;
        final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
        final Set<String> blocked = new LinkedHashSet<String>();
        final Set<String> favourites = new LinkedHashSet<String>();
        final List<String> alerts = new ArrayList<String>();
        final List<ChatSession> waiting = new ArrayList<ChatSession>();
        final List<byte[]> photos = new ArrayList<byte[]>();
        final String[] imUser = new String[8];
        final boolean[] imActive = new boolean[8];
    }

    /** A contact or a group in a user's list. */
    private static final class Entry {
        int id;
        boolean group;
        int groupId;
        String name;
        String userName;
        String mobile;
        String homePhone;
        String officePhone;
        String email;
        String address;
        String notes;
        final String[] im = new String[8];
    }

    /** A room or group chat. */
    private static final class Room {
        String name;
        String owner;
        final Set<User> participants = new LinkedHashSet<User>();
        final Set<String> muted = new LinkedHashSet<String>();
    }

    /** One client: a socket stream (out) or a gateway session (outbox, fetched by the next POST). */
    private static final class Conn {
        OutputStream out;
        Socket socket;
        String key;
        User user;
        String registered;
        final List<ChatSession> outbox = new ArrayList<ChatSession>();
    }

    public StandInServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
        server.run();
    }

    /** Serves on a thread of its own. */
    public StandInServer start() {
        Thread thread = new Thread(this, "stand-in server");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops listening and closes every open connection. */
    public void stop() throws IOException {
        listener.close();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try {
            PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
            int first = in.read();
            if (first == -1) {
                return;
            }
            in.unread(first);
            if (first == 2) {
                stream(socket, in);
            } else {
                http(socket, in);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
            synchronized (sockets) {
                sockets.remove(socket);
            }
        }
    }

    /** A packet stream: each packet is handled at once; pushes are written as they happen. */
    private void stream(Socket socket, InputStream in) throws IOException {
        Conn conn = new Conn();
        conn.socket = socket;
        conn.out = socket.getOutputStream();
        try {
            while (!socket.isClosed()) {
                ChatSession packet = new ChatSession();
                packet.readFrom(in);
                synchronized (this) {
                    handle(conn, packet);
                }
            }
        } catch (Throwable t) {
            // the stream ended
        } finally {
            synchronized (this) {
                signOff(conn);
            }
        }
    }

    /** One HTTP request: the POSTed packets are handled and the answer holds every packet due. */
    private void http(Socket socket, InputStream in) throws IOException {
        String requestLine = line(in);
        int length = 0;
        for (String header = line(in); header.length() > 0; header = line(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int read = in.read(body, n, length - n);
            if (read == -1) {
                throw new IOException("short body");
            }
            n += read;
        }
        String[] parts = requestLine.split(" ");
        String key = parts.length > 1 && parts[1].indexOf("?s=") >= 0 ? parts[1].substring(parts[1].indexOf("?s=") + 3) : null;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        String status = "200 OK";
        synchronized (this) {
            Conn conn = key == null ? null : gatewaySessions.get(key);
            if (!parts[0].equals("POST")) {
                status = "405 Method Not Allowed";
            } else if (key != null && conn == null) {
                status = "410 Gone";
            } else {
                if (conn == null) {
                    conn = new Conn();
                    conn.key = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                    gatewaySessions.put(conn.key, conn);
                }
                key = conn.key;
                ChatSession[] packets = ChatSession.parseAll(body);
                for (int i = 0; packets != null && i < packets.length; i++) {
                    handle(conn, packets[i]);
                }
                for (ChatSession packet : conn.outbox) {
                    answer.write(packet.toBytes());
                }
                conn.outbox.clear();
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/octet-stream\r\n"
                + (key != null ? "X-Session: " + key + "\r\n" : "") + "Content-Length: " + answer.size()
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        answer.writeTo(out);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("end of request");
            }
            if (c != '\r') {
                s.append((char) c);
            }
        }
        return s.toString();
    }

    // ---- sending

    private void send(Conn conn, ChatSession packet) {
        if (conn.out == null) {
            conn.outbox.add(packet);
            return;
        }
        try {
            conn.out.write(packet.toBytes());
            conn.out.flush();
        } catch (IOException e) {
            // the reader of that connection signs it off
        }
    }

    /** To a user: now when signed in, else at the next sign-in. */
    private void send(User user, ChatSession packet) {
        if (user.conn != null) {
            send(user.conn, packet);
        } else {
            user.waiting.add(packet);
        }
    }

    private static ChatSession reply(ChatSession request) {
        ChatSession reply = new ChatSession(request.packetId);
        reply.setVersion(request.getVersion());
        reply.put(new ChatItem(RESULT, 1));
        return reply;
    }

    private void refuse(Conn conn, ChatSession request, String text) {
        ChatSession reply = reply(request);
        reply.put(new ChatItem(RESULT, 0));
        reply.put(new ChatItem(TEXT, text));
        send(conn, reply);
    }

    private static void put(ChatSession packet, int field, String value) {
        if (value != null) {
            packet.put(new ChatItem((short) field, value));
        }
    }

    private static void put(ChatSession packet, int field, int value) {
        packet.put(new ChatItem((short) field, value));
    }

    private static String text(ChatSession packet, int field) {
        String s = packet.getString((short) field);
        return s == null || s.length() == 0 ? null : s;
    }

    private static int number(ChatSession packet, int field) {
        Integer n = packet.getInt((short) field);
        return n == null ? 0 : n.intValue();
    }

    // ---- requests

    private void handle(Conn conn, ChatSession p) throws IOException {
        User me = conn.user;
        switch (p.packetId) {
            case PING:
                send(conn, reply(p));
                return;
            case LOGIN:
                login(conn, p);
                return;
            case REGISTER:
                register(conn, p);
                return;
            case VERIFY_MOBILE:
                verifyMobile(conn, p);
                return;
            case VERIFY_CODE:
                verifyCode(conn, p);
                return;
            case PRIVACY:
                privacy(conn, p);
                return;
            case LOOKUP_USER:
                lookup(conn, p);
                return;
            case LIST:
                list(conn, p);
                return;
            case UPDATE:
                update(conn, p);
                return;
            case LANGUAGE_LIST:
                languages(conn, p);
                return;
            case LANGUAGE:
                language(conn, p);
                return;
            case SET_LANGUAGE:
                if (me != null) {
                    me.language = text(p, 1);
                }
                send(conn, reply(p));
                return;
            case PAGE:
                page(conn, p, text(p, 1), text(p, 2));
                return;
            case FILE:
                file(conn, p);
                return;
            default:
                break;
        }
        if (p.packetId == IM_LOGIN && text(p, 10) != null) {
            // the page request is cancelled; every request is answered at once, so none is open
            ChatSession reply = reply(p);
            put(reply, 10, text(p, 10));
            send(conn, reply);
            return;
        }
        if (me == null) {
            refuse(conn, p, "not signed in");
            return;
        }
        switch (p.packetId) {
            case LOGOUT:
                send(conn, reply(p));
                signOff(conn);
                if (conn.key != null) {
                    gatewaySessions.remove(conn.key);
                } else {
                    conn.socket.close();
                }
                break;
            case PRESENCE:
                me.presence = number(p, 1);
                send(conn, reply(p));
                tellWatchers(me);
                break;
            case STATUS_MESSAGE:
                me.status = text(p, 1) == null ? "" : text(p, 1);
                send(conn, reply(p));
                tellWatchers(me);
                break;
            case SESSION:
                session(conn, p);
                break;
            case ADD_CONTACT:
                addContact(conn, p);
                break;
            case UPDATE_CONTACT:
            case MOVE_CONTACT:
            case RENAME_GROUP:
            case DELETE_CONTACT:
            case DELETE_GROUP:
                changeEntry(conn, p);
                break;
            case ADD_GROUP:
                addGroup(conn, p);
                break;
            case REQUEST_REPLY:
                requestReply(conn, p);
                break;
            case INVITE:
                invite(conn, p);
                break;
            case BLOCK:
                if (number(p, 2) == 1) {
                    me.blocked.add(text(p, 1));
                } else {
                    me.blocked.remove(text(p, 1));
                }
                send(conn, reply(p));
                break;
            case CALL:
                call(conn, p);
                break;
            case PHOTO:
                photo(conn, p);
                break;
            case DISPLAY_PICTURE:
                me.displayPicture = text(p, 1);
                send(conn, reply(p));
                tellWatchers(me);
                break;
            case IM_ACCOUNTS:
            case IM_LOGIN:
            case IM_LOGOUT:
                im(conn, p);
                break;
            case ALERTS:
                alerts(conn, p);
                break;
            case MESSAGE:
                message(conn, p);
                break;
            case CHAT_MESSAGE:
                chatMessage(conn, p);
                break;
            case GIFT:
                gift(conn, p);
                break;
            case JOIN_ROOM:
            case JOIN_GROUP_CHAT:
                join(conn, p);
                break;
            case LEAVE_ROOM:
            case LEAVE_GROUP_CHAT:
                leave(conn, p);
                break;
            case KICK:
            case MUTE:
            case UNMUTE:
                moderate(conn, p);
                break;
            case ROOM_INFO:
                roomInfo(conn, p);
                break;
            case FAVOURITE:
                me.favourites.remove(text(p, 1));
                send(conn, reply(p));
                break;
            case ROOM_LIST:
                ChatSession list = reply(p);
                put(list, 1, "1\tfavourites\n2\trooms");
                send(conn, list);
                break;
            case CATEGORY:
                category(conn, p);
                break;
            default:
                refuse(conn, p, "unknown request " + p.packetId);
                break;
        }
    }

    // ---- account

    /**
     * An alert for the user, newest first; it counts as unread until the user reads them. A
     * signed-in user is sent the alerts at once (a push of packet ALERTS).
     */
    private void alert(User user, String text) {
        user.alerts.add(0, text);
        user.unread++;
        if (user.conn != null) {
            send(user.conn, alerts(user, new ChatSession(ALERTS)));
        }
    }

    /** 1 asks for the alerts, 0 marks them read. */
    private void alerts(Conn conn, ChatSession p) {
        User me = conn.user;
        if (number(p, 1) == 0) {
            me.unread = 0;
        }
        send(conn, alerts(me, reply(p)));
    }

    /** The user's alerts state in the packet: 1 credit, 2 alerts, 3 unread count, 4 inbox URL. */
    private ChatSession alerts(User me, ChatSession reply) {
        put(reply, 1, me.balance);
        put(reply, 2, join(me.alerts));
        put(reply, 3, me.unread);
        put(reply, 4, site() + "my/inbox/");
        return reply;
    }

    private void login(Conn conn, ChatSession p) throws IOException {
        String name = text(p, 1) == null ? "" : text(p, 1).toLowerCase();
        User user = users.get(name);
        if (user == null) {
            refuse(conn, p, "no such user: " + name);
            return;
        }
        if (!user.password.equals(text(p, 2))) {
            refuse(conn, p, "wrong password for " + name);
            return;
        }
        if (user.conn != null && user.conn != conn) {
            signOff(user.conn);
        }
        signOff(conn);
        conn.user = user;
        user.conn = conn;
        ChatSession reply = reply(p);
        put(reply, 1, conn.key != null ? conn.key : Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
        put(reply, 2, site());
        put(reply, 3, site() + "home/");
        put(reply, 4, user.mobile);
        put(reply, 5, imMask(user, false));
        put(reply, 6, user.presence);
        put(reply, 7, user.status);
        put(reply, 8, COLOURS);
        put(reply, 9, user.verified ? 1 : 0);
        send(conn, reply);
        send(conn, row(8, user.name, null));
        send(conn, row(6, "home", null));
        send(conn, row(7, "profile", site() + "my/profile/"));
        // the rooms tab's menu (10) gets the help row at its end: the language pack's string 145
        ChatSession help = new ChatSession(MENU_ROW);
        put(help, 1, 10);
        put(help, 2, 99);
        put(help, 3, languagePack().getString((short) 145));
        put(help, 4, 1);
        send(conn, help);
        for (Entry entry : user.entries.values()) {
            send(conn, contact(entry));
        }
        emoticons(conn);
        for (ChatSession packet : user.waiting) {
            send(conn, packet);
        }
        user.waiting.clear();
        tellWatchers(user);
    }

    /** The connection's user leaves: rooms and group chats, IM services, presence. */
    private void signOff(Conn conn) {
        User user = conn.user;
        if (user == null) {
            return;
        }
        conn.user = null;
        if (user.conn != conn) {
            return;
        }
        user.conn = null;
        Arrays.fill(user.imActive, false);
        leaveAll(rooms, user, JOIN_ROOM);
        leaveAll(groupChats, user, JOIN_GROUP_CHAT);
        tellWatchers(user);
    }

    private void leaveAll(Map<String, Room> all, User user, short update) {
        for (Room room : all.values()) {
            if (room.participants.remove(user)) {
                tellRoom(room, update, null);
            }
        }
    }

    private void register(Conn conn, ChatSession p) {
        String name = text(p, 1) == null ? null : text(p, 1).toLowerCase();
        if (name == null || text(p, 2) == null) {
            refuse(conn, p, "name and password needed");
            return;
        }
        if (users.containsKey(name)) {
            refuse(conn, p, "name taken: " + name);
            return;
        }
        User user = new User();
        user.name = name;
        user.password = text(p, 2);
        user.mobile = text(p, 3);
        users.put(name, user);
        conn.registered = name;
        ChatSession reply = reply(p);
        put(reply, 1, name);
        send(conn, reply);
    }

    /** The user the request is about: the signed-in one, or the one this connection registered. */
    private User account(Conn conn) {
        return conn.user != null ? conn.user : conn.registered != null ? users.get(conn.registered) : null;
    }

    private void privacy(Conn conn, ChatSession p) {
        User user = account(conn);
        if (user == null || (text(p, 1) != null && !text(p, 1).equals(user.name))) {
            refuse(conn, p, "not your account: " + text(p, 1));
            return;
        }
        user.searchable = number(p, 3) == 1;
        user.contactable = number(p, 4) == 1;
        send(conn, reply(p));
    }

    /**
     * A code for the number. The "text message" carrying it is the reply's text before sign-in,
     * and a notice (with the page to enter it on) for a signed-in user.
     */
    private void verifyMobile(Conn conn, ChatSession p) {
        String mobile = text(p, 1);
        if (mobile == null) {
            refuse(conn, p, "mobile number needed");
            return;
        }
        String code = Integer.toString(1000 + random.nextInt(9000));
        codes.put(code, mobile);
        ChatSession reply = reply(p);
        if (conn.user == null) {
            put(reply, TEXT, code);
        }
        send(conn, reply);
        if (conn.user != null) {
            ChatSession notice = new ChatSession(NOTICE);
            put(notice, 4, code);
            put(notice, 5, site() + "my/settings/changemobile/");
            send(conn, notice);
        }
    }

    private void verifyCode(Conn conn, ChatSession p) {
        String mobile = codes.remove(text(p, 1));
        User user = account(conn);
        if (mobile == null) {
            refuse(conn, p, "wrong code: " + text(p, 1));
            return;
        }
        if (user != null) {
            user.mobile = mobile;
            user.verified = true;
        }
        ChatSession reply = reply(p);
        put(reply, TEXT, mobile);
        send(conn, reply);
    }

    private void lookup(Conn conn, ChatSession p) {
        for (User user : users.values()) {
            if (user.searchable && user.mobile != null && user.mobile.equals(text(p, 1))) {
                ChatSession reply = reply(p);
                put(reply, 1, user.name);
                send(conn, reply);
                return;
            }
        }
        refuse(conn, p, "no user with mobile " + text(p, 1));
    }

    private void list(Conn conn, ChatSession p) throws IOException {
        File file = new File(files, "server/lists/" + number(p, 1));
        if (!file.isFile()) {
            refuse(conn, p, "no list " + number(p, 1));
            return;
        }
        String content = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        int end = content.indexOf('\n') < 0 ? content.length() : content.indexOf('\n');
        ChatSession reply = reply(p);
        put(reply, 1, content.substring(0, end));
        put(reply, 2, content.substring(Math.min(end + 1, content.length())));
        put(reply, 3, number(p, 1));
        send(conn, reply);
    }

    private void update(Conn conn, ChatSession p) {
        String client = text(p, 1);
        ChatSession reply = reply(p);
        put(reply, 1, VERSION);
        put(reply, 2, client != null && compareVersions(VERSION, client) > 0 ? 1 : 0);
        send(conn, reply);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void session(Conn conn, ChatSession p) {
        User target = users.get(text(p, 1));
        ChatSession reply = reply(p);
        put(reply, 1, text(p, 1));
        put(reply, 2, target == null ? 99 : presence(target));
        put(reply, 3, target == null ? null : target.status);
        send(conn, reply);
    }

    private static int presence(User user) {
        return user.conn == null ? 99 : user.presence;
    }

    private void call(Conn conn, ChatSession p) {
        String from = text(p, 1);
        String to = text(p, 2);
        if (from == null || to == null) {
            refuse(conn, p, "two numbers needed");
            return;
        }
        ChatSession reply = reply(p);
        put(reply, 1, from);
        put(reply, 2, to);
        put(reply, 3, number(p, 3));
        if (number(p, 3) == 1) {
            put(reply, TEXT, from + " - " + to);
        } else {
            // the call is placed: it shows in the caller's alerts, and the phone dials the number
            // (5) the call goes through; with no exchange here that is the called number itself
            alert(conn.user, "call " + from + " " + to);
            put(reply, 5, to);
        }
        send(conn, reply);
    }

    private void photo(Conn conn, ChatSession p) {
        User me = conn.user;
        me.photos.add(p.getEntryBytes((short) 2));
        String id = me.name + "-" + me.photos.size();
        if (number(p, 4) == 1) {
            me.displayPicture = id;
            tellWatchers(me);
        }
        ChatSession reply = reply(p);
        put(reply, 1, id);
        put(reply, 4, number(p, 4));
        send(conn, reply);
    }

    // ---- IM accounts (services 2, 4, 6, 3, 7; packet 906 keys 15/16, 18/19, 24/25, 21/22, 27/28)

    private void im(Conn conn, ChatSession p) {
        User me = conn.user;
        if (p.packetId == IM_ACCOUNTS) {
            for (int i = 0; i < IM_SERVICES.length; i++) {
                ChatItem account = p.get((short) IM_KEYS[i]);
                if (account != null) {
                    int service = IM_SERVICES[i];
                    me.imUser[service] = text(p, IM_KEYS[i]);
                    me.imActive[service] = false;
                }
            }
        } else {
            int service = number(p, 1);
            if (service < 0 || service >= me.imUser.length || me.imUser[service] == null) {
                ChatSession reply = reply(p);
                reply.put(new ChatItem(RESULT, 0));
                put(reply, TEXT, "IM service " + service + " not set up");
                put(reply, 1, service);
                send(conn, reply);
                return;
            }
            me.imActive[service] = p.packetId == IM_LOGIN;
        }
        ChatSession reply = reply(p);
        put(reply, 1, number(p, 1));
        put(reply, 2, imMask(me, false));
        put(reply, 3, imMask(me, true));
        send(conn, reply);
    }

    private static int imMask(User user, boolean active) {
        int mask = 0;
        for (int i = 0; i < IM_SERVICES.length; i++) {
            int service = IM_SERVICES[i];
            if (active ? user.imActive[service] : user.imUser[service] != null) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    // ---- contacts and groups

    /**
     * A roster row in the client's BuddyInfo codes, each as text: 69 row type (0 group, 1 contact,
     * 6/7 portal rows, 8 own row, 99 removal), 53 contact id, 54 group id, 4 name, 1 status
     * message, 92 and 58 presence (99 offline), 57 user name, 59 mobile or service-2 name,
     * 77/75/79/81 address or service-3, 4, 6, 7 names and email, 2/3 office and home phone,
     * 91 notes, 55 URL.
     */
    private ChatSession contact(Entry e) {
        ChatSession packet = new ChatSession(CONTACT);
        put(packet, 69, e.group ? "0" : "1");
        if (!e.group) {
            put(packet, 53, Integer.toString(e.id));
        }
        put(packet, 54, Integer.toString(e.group ? e.id : e.groupId));
        // An entry without a name goes by its user name, mobile number or name on its IM service.
        String name = e.name != null ? e.name : e.userName != null ? e.userName : e.mobile;
        for (int i = 0; name == null && i < e.im.length; i++) {
            name = e.im[i];
        }
        put(packet, 4, name);
        put(packet, 57, e.userName);
        User user = e.userName == null ? null : users.get(e.userName);
        if (user != null) {
            put(packet, 1, user.status);
            put(packet, 92, Integer.toString(presence(user)));
            put(packet, 58, Integer.toString(presence(user)));
        }
        put(packet, 59, e.im[2] != null ? e.im[2] : e.mobile);
        put(packet, 77, e.im[3] != null ? e.im[3] : e.address);
        put(packet, 75, e.im[4]);
        put(packet, 79, e.im[6] != null ? e.im[6] : e.email);
        put(packet, 81, e.im[7]);
        put(packet, 2, e.officePhone);
        put(packet, 3, e.homePhone);
        put(packet, 91, e.notes);
        return packet;
    }

    private ChatSession removed(Entry e) {
        ChatSession packet = contact(e);
        put(packet, 69, "99");
        return packet;
    }

    /** A roster row of another type: 6 (the portal), 7 (a page) or 8 (the user's own row). */
    private static ChatSession row(int type, String name, String url) {
        ChatSession packet = new ChatSession(CONTACT);
        put(packet, 69, Integer.toString(type));
        put(packet, 4, name);
        put(packet, 55, url);
        return packet;
    }

    /** Everyone signed in who has this user in a list hears of its presence and status. */
    private void tellWatchers(User user) {
        for (User watcher : users.values()) {
            if (watcher.conn == null) {
                continue;
            }
            for (Entry e : watcher.entries.values()) {
                if (user.name.equals(e.userName)) {
                    send(watcher.conn, contact(e));
                }
            }
        }
    }

    private Entry findEntry(User user, String userName) {
        for (Entry e : user.entries.values()) {
            if (userName.equals(e.userName)) {
                return e;
            }
        }
        return null;
    }

    /** The id if it names one of the user's groups, else 0 (no group). */
    private static int groupOf(User owner, int groupId) {
        Entry group = owner.entries.get(groupId);
        return group != null && group.group ? groupId : 0;
    }

    private Entry newEntry(User owner, int groupId) {
        Entry e = new Entry();
        e.id = nextId++;
        e.groupId = groupOf(owner, groupId);
        owner.entries.put(e.id, e);
        return e;
    }

    private void addContact(Conn conn, ChatSession p) {
        User me = conn.user;
        String userName = text(p, 3) == null ? null : text(p, 3).toLowerCase();
        User other = userName == null ? null : users.get(userName);
        if (userName != null && other == null) {
            refuse(conn, p, "no such user: " + userName);
            return;
        }
        if (other != null && !other.contactable) {
            refuse(conn, p, userName + " takes no contacts");
            return;
        }
        if (userName != null && findEntry(me, userName) != null) {
            refuse(conn, p, userName + " is already a contact");
            return;
        }
        Entry e = newEntry(me, number(p, 9));
        e.name = text(p, 1);
        e.mobile = text(p, 2);
        e.userName = userName;
        e.im[3] = text(p, 4);
        e.im[2] = text(p, 5);
        e.im[4] = text(p, 6);
        e.im[6] = text(p, 7);
        e.im[7] = text(p, 8);
        send(conn, reply(p));
        send(conn, contact(e));
        if (other != null && findEntry(other, me.name) == null) {
            askToAdd(me, other);
        }
    }

    /** Asks other whether it takes user as a contact (a request, answered with 407). */
    private void askToAdd(User user, User other) {
        int id = nextId++;
        requests.put(id, new String[] {user.name, other.name});
        ChatSession request = new ChatSession(REQUEST);
        put(request, 1, 1);
        put(request, 2, 1);
        put(request, 3, id);
        put(request, 4, user.name);
        send(other, request);
    }

    private void requestReply(Conn conn, ChatSession p) {
        String[] request = requests.remove(number(p, 2));
        User me = conn.user;
        if (request == null || !request[1].equals(me.name)) {
            refuse(conn, p, "no request " + number(p, 2));
            return;
        }
        User asker = users.get(request[0]);
        boolean accepted = number(p, 1) == 1;
        if (accepted && findEntry(me, asker.name) == null) {
            Entry e = newEntry(me, 0);
            e.userName = asker.name;
            send(conn, contact(e));
        }
        send(conn, reply(p));
        ChatSession info = new ChatSession(REQUEST);
        put(info, 1, 2);
        put(info, 6, 1);
        put(info, 7, accepted ? 0 : 1);
        put(info, 8, me.name);
        send(asker, info);
        alert(asker, me.name + (accepted ? " +" : " -"));
    }

    private void invite(Conn conn, ChatSession p) {
        User me = conn.user;
        for (User other : users.values()) {
            if (other != me && other.contactable && other.mobile != null && other.mobile.equals(text(p, 1))) {
                askToAdd(me, other);
            }
        }
        ChatSession reply = reply(p);
        put(reply, TEXT, "invitation sent to " + text(p, 1));
        send(conn, reply);
    }

    private void addGroup(Conn conn, ChatSession p) {
        if (text(p, 1) == null) {
            refuse(conn, p, "group name needed");
            return;
        }
        Entry group = newEntry(conn.user, 0);
        group.group = true;
        group.name = text(p, 1);
        send(conn, reply(p));
        send(conn, contact(group));
    }

    /** 401 edit, 402 move, 404 rename a group, 406 delete a contact, 409 delete an empty group. */
    private void changeEntry(Conn conn, ChatSession p) {
        User me = conn.user;
        int id = number(p, p.packetId == RENAME_GROUP ? 2 : p.packetId == UPDATE_CONTACT ? 9 : 1);
        Entry e = me.entries.get(id);
        if (e == null || e.group != (p.packetId == RENAME_GROUP || p.packetId == DELETE_GROUP)) {
            refuse(conn, p, "no such entry: " + id);
            return;
        }
        switch (p.packetId) {
            case UPDATE_CONTACT:
                e.name = text(p, 1);
                e.mobile = text(p, 2);
                e.homePhone = text(p, 4);
                e.officePhone = text(p, 5);
                e.email = text(p, 6);
                e.address = text(p, 7);
                e.notes = text(p, 8);
                e.groupId = groupOf(me, number(p, 10));
                break;
            case MOVE_CONTACT:
                // -1 is the default group (no group), as in the client's group list.
                Entry target = me.entries.get(number(p, 2));
                if (number(p, 2) != -1 && (target == null || !target.group)) {
                    refuse(conn, p, "no such group: " + number(p, 2));
                    return;
                }
                e.groupId = groupOf(me, number(p, 2));
                break;
            case RENAME_GROUP:
                e.name = text(p, 1);
                break;
            case DELETE_GROUP:
                for (Entry member : me.entries.values()) {
                    if (!member.group && member.groupId == e.id) {
                        refuse(conn, p, "group not empty: " + e.name);
                        return;
                    }
                }
                // fall through
            default:
                me.entries.remove(id);
                send(conn, reply(p));
                send(conn, removed(e));
                return;
        }
        send(conn, reply(p));
        send(conn, contact(e));
    }

    // ---- messages

    private void message(Conn conn, ChatSession p) {
        User me = conn.user;
        int service = number(p, 1);
        String to = text(p, 2);
        if (to == null) {
            refuse(conn, p, "no recipient");
            return;
        }
        if (service == 2 && to.matches("\\+?[0-9]+")) {
            // a text message to a phone number: kept in the sender's alerts
            alert(me, "sms " + to + ": " + text(p, 4));
            send(conn, reply(p));
            return;
        }
        if (service != 1 && service != 9) {
            // to a contact on an IM service outside: taken while the user is signed in there
            if (service < 0 || service >= me.imActive.length || !me.imActive[service]) {
                refuse(conn, p, "IM service " + service + " not signed in");
                return;
            }
            send(conn, reply(p));
            return;
        }
        User other = users.get(to.toLowerCase());
        if (other == null) {
            refuse(conn, p, "no such user: " + to);
            return;
        }
        send(conn, reply(p));
        if (!other.blocked.contains(me.name)) {
            ChatSession message = copy(p, MESSAGE, 1, 4, 5, 6, 7);
            put(message, 2, me.name);
            send(other, message);
        }
    }

    private static ChatSession copy(ChatSession from, short id, int... fields) {
        ChatSession packet = new ChatSession(id);
        for (int field : fields) {
            ChatItem item = from.get((short) field);
            if (item != null) {
                packet.put(item);
            }
        }
        return packet;
    }

    private Room chat(ChatSession p, int chatType, String chatId) {
        return chatType == 3 || p.packetId == JOIN_ROOM || p.packetId == LEAVE_ROOM ? rooms.get(chatId) : groupChats.get(chatId);
    }

    private void chatMessage(Conn conn, ChatSession p) {
        User me = conn.user;
        Room room = chat(p, number(p, 3), text(p, 2));
        if (room == null || !room.participants.contains(me)) {
            refuse(conn, p, "not in " + text(p, 2));
            return;
        }
        if (room.muted.contains(me.name)) {
            refuse(conn, p, "muted in " + room.name);
            return;
        }
        send(conn, reply(p));
        ChatSession message = copy(p, CHAT_MESSAGE, 1, 2, 3, 4, 5, 6, 7);
        put(message, 8, me.name);
        for (User other : room.participants) {
            if (other != me && !other.blocked.contains(me.name)) {
                send(other, message);
            }
        }
    }

    /**
     * A gift to a user (a message of type 4) or to everyone in a room or group chat, on the IM
     * service of the chat it was sent from (field 4; the own service, 1, when none is named).
     */
    private void gift(Conn conn, ChatSession p) {
        User me = conn.user;
        String gift = text(p, 2);
        if (me.balance <= 0) {
            refuse(conn, p, "no credit left for " + gift);
            return;
        }
        List<User> receivers = new ArrayList<User>();
        String chatId = text(p, 3);
        if (chatId != null) {
            Room room = rooms.containsKey(chatId) ? rooms.get(chatId) : groupChats.get(chatId);
            if (room == null || !room.participants.contains(me)) {
                refuse(conn, p, "not in " + chatId);
                return;
            }
            receivers.addAll(room.participants);
            receivers.remove(me);
        } else {
            User other = text(p, 1) == null ? null : users.get(text(p, 1).toLowerCase());
            if (other == null) {
                refuse(conn, p, "no such user: " + text(p, 1));
                return;
            }
            receivers.add(other);
        }
        me.balance--;
        send(conn, reply(p));
        for (User other : receivers) {
            ChatSession message = new ChatSession(chatId != null ? CHAT_MESSAGE : MESSAGE);
            put(message, 1, p.get((short) 4) != null ? number(p, 4) : 1);
            put(message, 2, chatId != null ? chatId : me.name);
            put(message, 3, rooms.containsKey(chatId) ? 3 : 2);
            put(message, 4, gift);
            put(message, 6, 4);
            put(message, 8, me.name);
            send(other, message);
            alert(other, gift + " " + me.name);
        }
    }

    // ---- rooms and group chats

    private void join(Conn conn, ChatSession p) {
        User me = conn.user;
        String id = text(p, 1);
        if (id == null) {
            refuse(conn, p, "no room name");
            return;
        }
        Map<String, Room> all = p.packetId == JOIN_ROOM ? rooms : groupChats;
        Room room = all.get(id);
        if (room == null) {
            room = new Room();
            room.name = id;
            room.owner = me.name;
            all.put(id, room);
        }
        room.participants.add(me);
        if (p.packetId == JOIN_ROOM) {
            me.favourites.add(id);
        }
        ChatSession reply = reply(p);
        members(reply, room);
        send(conn, reply);
        tellRoom(room, p.packetId, me);
        if (p.packetId == JOIN_GROUP_CHAT && text(p, 3) != null) {
            // field 3 invites users (one a line): each is told who is in it, and joins with 754
            for (String name : text(p, 3).split("\n")) {
                User other = users.get(name.toLowerCase());
                if (other != null && !room.participants.contains(other)) {
                    ChatSession invitation = new ChatSession(JOIN_GROUP_CHAT);
                    members(invitation, room);
                    send(other, invitation);
                }
            }
        }
    }

    /** Fields 1 room, 2 participants (one a line), 3 those muted. */
    private static void members(ChatSession packet, Room room) {
        List<String> names = new ArrayList<String>();
        for (User user : room.participants) {
            names.add(user.name);
        }
        put(packet, 1, room.name);
        put(packet, 2, join(names));
        put(packet, 3, join(new ArrayList<String>(room.muted)));
    }

    /** Tells everyone in the room (but one) who is in it now. */
    private void tellRoom(Room room, short id, User except) {
        ChatSession update = new ChatSession(id);
        members(update, room);
        for (User user : room.participants) {
            if (user != except) {
                send(user, update);
            }
        }
    }

    private void leave(Conn conn, ChatSession p) {
        Room room = chat(p, 0, text(p, 1));
        if (room == null || !room.participants.remove(conn.user)) {
            refuse(conn, p, "not in " + text(p, 1));
            return;
        }
        send(conn, reply(p));
        tellRoom(room, p.packetId == LEAVE_ROOM ? JOIN_ROOM : JOIN_GROUP_CHAT, null);
    }

    /** 706 kicks, 709 mutes, 710 unmutes (field 1) in room 2; only the room's owner may. */
    private void moderate(Conn conn, ChatSession p) {
        Room room = rooms.get(text(p, 2));
        String name = text(p, 1);
        if (room == null || !conn.user.name.equals(room.owner)) {
            refuse(conn, p, "not the owner of " + text(p, 2));
            return;
        }
        if (p.packetId == KICK) {
            User user = users.get(name);
            if (user == null || !room.participants.remove(user)) {
                refuse(conn, p, name + " is not in " + room.name);
                return;
            }
            ChatSession kicked = new ChatSession(LEAVE_ROOM);
            put(kicked, 1, room.name);
            send(user, kicked);
        } else if (p.packetId == MUTE) {
            room.muted.add(name);
        } else {
            room.muted.remove(name);
        }
        send(conn, reply(p));
        tellRoom(room, JOIN_ROOM, null);
    }

    private void roomInfo(Conn conn, ChatSession p) {
        Room room = rooms.get(text(p, 1));
        if (room == null) {
            refuse(conn, p, "no room " + text(p, 1));
            return;
        }
        ChatSession reply = reply(p);
        members(reply, room);
        send(conn, reply);
    }

    /**
     * The rooms of category 1 (the user's favourites) or 2 (every room), by id or name: field 4,
     * "name\tparticipants\tfavourite (1/0)" a line.
     */
    private void category(Conn conn, ChatSession p) {
        int id = p.get((short) 1) != null ? number(p, 1) : "favourites".equals(text(p, 2)) ? 1 : "rooms".equals(text(p, 2)) ? 2 : 0;
        if (id != 1 && id != 2) {
            // not a category (the client asks again for every entry of its rooms tab)
            send(conn, reply(p));
            return;
        }
        List<String> lines = new ArrayList<String>();
        for (Room room : rooms.values()) {
            boolean favourite = conn.user.favourites.contains(room.name);
            if (id == 2 || favourite) {
                lines.add(room.name + "\t" + room.participants.size() + "\t" + (favourite ? 1 : 0));
            }
        }
        ChatSession reply = reply(p);
        put(reply, 1, id);
        put(reply, 2, id == 1 ? "favourites" : "rooms");
        put(reply, 3, number(p, 3));
        put(reply, 4, join(lines));
        send(conn, reply);
    }

    // ---- files: pages, images, emoticons, language packs

    /** The site's base URL; the client compares the first 43 characters of page URLs with it. */
    private String site() {
        return "http://127.0.0.1:" + getPort() + "/sites/portal/midlet/pages/";
    }

    /** The page a URL names: its path after the host (and the site's path); a folder gives its index. */
    private static String pagePath(String url) {
        String path = url;
        if (path.indexOf("://") >= 0) {
            path = path.substring(path.indexOf("://") + 3);
            path = path.indexOf('/') < 0 ? "" : path.substring(path.indexOf('/') + 1);
        }
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        if (path.startsWith("sites/portal/midlet/pages/")) {
            path = path.substring("sites/portal/midlet/pages/".length());
        }
        if (path.length() == 0 || path.endsWith("/")) {
            path += "index";
        }
        return path;
    }

    /** The file a page path names, under stubs/pages/. */
    private File pageFile(String path) {
        return path.indexOf("..") >= 0 ? null : new File(files, "pages/" + path);
    }

    private void page(Conn conn, ChatSession p, String url, String query) throws IOException {
        String path = url == null ? "" : pagePath(url);
        File file = url == null ? null : pageFile(path);
        if (file != null && conn.user != null && ALBUM_PAGES.contains(file.getParentFile().getName())) {
            album(conn, p, url, query);
            return;
        }
        if (conn.user != null && url.matches(".*/im/setup/[0-9]/(\\?.*)?")) {
            imSetup(conn, p, url, query, url.charAt(url.indexOf("/im/setup/") + 10) - '0');
            return;
        }
        String[] parts = path.split("/");
        if (conn.user != null && parts.length == 3 && parts[2].equals("index")
                && (parts[0].equals("profile") || parts[0].equals("photos") || parts[0].equals("my") && parts[1].equals("profile"))) {
            String name = parts[0].equals("my") ? conn.user.name : parts[1];
            if (users.containsKey(name)) {
                pageReply(conn, p, url, query, profile(users.get(name), parts[0].equals("photos")), 0L);
                return;
            }
        }
        if (parts.length == 3 && parts[0].equals("theme") && parts[2].equals("index") && new File(files, "themes/" + parts[1]).isFile()) {
            theme(conn, p, url, query, parts[1]);
            return;
        }
        if (file == null || !file.isFile()) {
            refuse(conn, p, "not found: " + url);
            return;
        }
        pageReply(conn, p, url, query, Files.readAllBytes(file.toPath()), 60000L);
    }

    /** A page reply: the URL and query asked for, the page, and how long it may be cached (ms). */
    private void pageReply(Conn conn, ChatSession p, String url, String query, byte[] page, long ttl) {
        ChatSession reply = reply(p);
        put(reply, 1, url);
        put(reply, 2, query);
        reply.put(new ChatItem((short) 3, page));
        reply.put(new ChatItem((short) 4, ttl));
        send(conn, reply);
    }

    /**
     * A user's profile page (name, presence, status message and display picture, a link to the
     * photos), or the photos page: each photo the user uploaded, as an image.
     */
    private byte[] profile(User user, boolean photos) {
        StringBuilder page = new StringBuilder("<title>" + user.name + "</title>\n");
        if (photos) {
            for (int i = 1; i <= user.photos.size(); i++) {
                page.append("<img src=\"/photo/").append(user.name).append('-').append(i).append("\">\n");
            }
        } else {
            if (user.displayPicture != null) {
                page.append("<img src=\"/photo/").append(user.displayPicture).append("\"><br>\n");
            }
            page.append(user.name).append("<br>\n").append(user.presence).append(' ').append(user.status).append("<br>\n");
            page.append("<a href=\"/photos/").append(user.name).append("/\">photos</a><br>\n");
        }
        return page.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A theme chosen on the theme page: /default_v2 with the colours that stubs/themes/NAME sets
     * ("id value" a line), pushed as packet THEME (field 1, the packet); the page names the theme.
     */
    private void theme(Conn conn, ChatSession p, String url, String query, String name) throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/default_v2");
        ChatSession theme = new ChatSession();
        theme.readFrom(in);
        in.close();
        for (String line : Files.readAllLines(new File(files, "themes/" + name).toPath(), StandardCharsets.UTF_8)) {
            String[] pair = line.trim().split(" ");
            if (pair.length == 2) {
                theme.put(new ChatItem(Short.parseShort(pair[0]), Integer.parseInt(pair[1])));
            }
        }
        ChatSession push = new ChatSession(THEME);
        push.put(new ChatItem((short) 1, theme.toBytes()));
        send(conn, push);
        pageReply(conn, p, url, query, ("<title>" + name + "</title>\n" + name).getBytes(StandardCharsets.UTF_8), 0L);
    }

    /**
     * The user's web album (the photos uploaded with packet PHOTO, ids as photo() gives them): a
     * photo link each, which the client answers with code 2 and the id. Not cached (expiry 0).
     */
    private void album(Conn conn, ChatSession p, String url, String query) {
        StringBuilder page = new StringBuilder();
        for (int i = 1; i <= conn.user.photos.size(); i++) {
            String id = conn.user.name + "-" + i;
            page.append("<a type=\"photo\" href=\"").append(id).append("\">").append(id).append("</a><br>\n");
        }
        pageReply(conn, p, url, query, page.toString().getBytes(StandardCharsets.UTF_8), 0L);
    }

    /**
     * An IM service's setup page (im/setup/N/): a form for the account's name and password there.
     * Sent back filled in, it sets the account up, as packet 906 does, and tells the client (a push
     * of 906 with the services set up and signed in); the page then shows the account's name.
     */
    private void imSetup(Conn conn, ChatSession p, String url, String query, int service) throws IOException {
        boolean known = false;
        for (int s : IM_SERVICES) {
            known |= s == service;
        }
        if (!known) {
            refuse(conn, p, "no IM service " + service);
            return;
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.indexOf('=') > 0) {
                fields.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
        }
        String name = fields.get("name");
        String page;
        if (name != null && name.length() > 0 && fields.get("password") != null && fields.get("password").length() > 0) {
            conn.user.imUser[service] = name;
            conn.user.imActive[service] = false;
            ChatSession state = new ChatSession(IM_ACCOUNTS);
            put(state, 1, service);
            put(state, 2, imMask(conn.user, false));
            put(state, 3, imMask(conn.user, true));
            send(conn, state);
            page = name;
        } else {
            page = "<form action=\"/im/setup/" + service + "/\"><input name=\"name\"><br>"
                    + "<input type=\"password\" name=\"password\"><br><input type=\"submit\" value=\"OK\"></form>";
        }
        pageReply(conn, p, url, query, page.getBytes(StandardCharsets.UTF_8), 0L);
    }

    /** An image: a photo a user uploaded (photo/ID, ids as photo() gives them), else a file under stubs/pages/. */
    private void file(Conn conn, ChatSession p) throws IOException {
        String url = text(p, 1);
        String path = url == null ? "" : pagePath(url);
        File file = url == null ? null : pageFile(path);
        byte[] data = file != null && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        String[] photo = path.split("/");
        if (photo.length == 2 && photo[0].equals("photo") && photo[1].lastIndexOf('-') > 0) {
            User user = users.get(photo[1].substring(0, photo[1].lastIndexOf('-')));
            String number = photo[1].substring(photo[1].lastIndexOf('-') + 1);
            if (user != null && number.matches("[1-9][0-9]{0,8}") && Integer.parseInt(number) <= user.photos.size()) {
                data = user.photos.get(Integer.parseInt(number) - 1);
            }
        }
        if (data == null) {
            refuse(conn, p, "not found: " + url);
            return;
        }
        ChatSession reply = reply(p);
        put(reply, 1, url);
        reply.put(new ChatItem((short) 3, data));
        reply.put(new ChatItem((short) 4, -1L));
        send(conn, reply);
    }

    /**
     * The emoticons in stubs/emoticons/ (KEY.png, its aliases in KEY.txt if there is one): their
     * keywords and aliases, then each image (kind 1, a PNG; kind 0 is the client's alias record).
     */
    private void emoticons(Conn conn) {
        File[] images = new File(files, "emoticons").listFiles();
        if (images == null) {
            return;
        }
        Arrays.sort(images);
        List<String> keys = new ArrayList<String>();
        List<String> aliases = new ArrayList<String>();
        List<ChatSession> packets = new ArrayList<ChatSession>();
        for (File image : images) {
            if (!image.getName().endsWith(".png")) {
                continue;
            }
            String key = image.getName().substring(0, image.getName().lastIndexOf('.'));
            keys.add(key);
            ChatSession packet = new ChatSession(EMOTICON);
            put(packet, 1, 1);
            put(packet, 2, key);
            put(packet, 4, "emoticons");
            try {
                packet.put(new ChatItem((short) 5, Files.readAllBytes(image.toPath())));
                File aliasFile = new File(image.getParentFile(), key + ".txt");
                if (aliasFile.isFile()) {
                    String text = new String(Files.readAllBytes(aliasFile.toPath()), "UTF-8").trim();
                    put(packet, 3, text);
                    aliases.add(text);
                }
            } catch (IOException e) {
                continue;
            }
            packets.add(packet);
        }
        ChatSession list = new ChatSession(EMOTICONS);
        StringBuilder words = new StringBuilder();
        for (String key : keys) {
            words.append(words.length() == 0 ? "" : " ").append(key);
        }
        put(list, 1, words.toString());
        put(list, 2, String.join(" ", aliases));
        send(conn, list);
        for (ChatSession packet : packets) {
            send(conn, packet);
        }
    }

    private void languages(Conn conn, ChatSession p) {
        List<String> lines = new ArrayList<String>();
        for (String locale : LANGUAGES) {
            lines.add(locale + "\t" + locale + "\t" + site() + "resources/language/" + locale);
        }
        ChatSession reply = reply(p);
        put(reply, 1, join(lines));
        send(conn, reply);
    }

    /** The pack of the locale the URL ends with: the app's /en-US strings, key 1 = the locale. */
    private void language(Conn conn, ChatSession p) throws IOException {
        String url = text(p, 1) == null ? "" : text(p, 1);
        String locale = url.substring(url.lastIndexOf('/') + 1);
        if (!Arrays.asList(LANGUAGES).contains(locale)) {
            refuse(conn, p, "no language " + locale);
            return;
        }
        ChatSession pack = languagePack();
        pack.put(new ChatItem((short) 1, locale));
        pack.put(new ChatItem((short) 361, "1"));
        ChatSession reply = reply(p);
        reply.put(new ChatItem((short) 1, pack.toBytes()));
        send(conn, reply);
        if (conn.user != null) {
            conn.user.language = locale;
        }
    }

    /** The app's own /en-US strings. */
    private static ChatSession languagePack() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/en-US");
        ChatSession pack = new ChatSession();
        pack.readFrom(in);
        in.close();
        return pack;
    }

    private static String join(List<String> lines) {
        StringBuilder s = new StringBuilder();
        for (Iterator<String> i = lines.iterator(); i.hasNext(); ) {
            s.append(i.next()).append(i.hasNext() ? "\n" : "");
        }
        return s.toString();
    }
}
