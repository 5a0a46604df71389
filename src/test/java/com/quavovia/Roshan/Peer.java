package com.quavovia.Roshan;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import tyg.app.ChatItem;
import tyg.app.ChatSession;

/** A second user of the stand-in server: a plain socket client speaking the app's packets. */
public final class Peer {
    private final Socket socket;
    private final OutputStream out;
    private final Vector received = new Vector();
    private short sequence = 1;

    public Peer(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        // This thread keeps every packet in received and never removes one. It ends quietly on any
        // error, such as the socket closing.
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        ChatSession packet = new ChatSession();
                        packet.readFrom(in);
                        received.addElement(packet);
                    }
                } catch (Throwable end) {
                    // the socket closed
                }
            }
        }.start();
    }

    /** Sends a packet of that id whose fields 1, 2, ... hold the values (String or Integer). */
    public void send(int id, Object[] values) throws Exception {
        ChatSession packet = new ChatSession((short) id);
        // Each packet gets the next sequence number, starting from 1.
        packet.setVersion(sequence++);
        // Value i goes into field i + 1, and a null leaves that field out. For example,
        // account[14] and account[15] become fields 15 and 16.
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Integer) {
                packet.put(new ChatItem((short) (i + 1), ((Integer) values[i]).intValue()));
            } else if (values[i] instanceof byte[]) {
                packet.put(new ChatItem((short) (i + 1), (byte[]) values[i]));
            } else if (values[i] != null) {
                packet.put(new ChatItem((short) (i + 1), (String) values[i]));
            }
        }
        out.write(packet.toBytes());
        out.flush();
    }

    /** Registers, confirms the mobile number with the code the server answers, signs in, and waits for the sign-in reply. */
    public void signUp(String name, String password) throws Exception {
        // The number is "555" plus the name's length, so "bob" gives "5553".
        send(ServerLink.REGISTER, new Object[] {name, password, "555" + name.length()});
        waitFor(ServerLink.REGISTER, 0, null);
        send(ServerLink.VERIFY_MOBILE, new Object[] {"555" + name.length()});
        // The code from the server's VERIFY_MOBILE answer is sent back as it came.
        send(ServerLink.VERIFY_CODE, new Object[] {waitFor(ServerLink.VERIFY_MOBILE, 0, null).getString(ServerLink.TEXT)});
        waitFor(ServerLink.VERIFY_CODE, 0, null);
        send(ServerLink.LOGIN, new Object[] {name, password});
        waitFor(ServerLink.LOGIN, 0, null);
    }

    /** Sets up the account ann.im (password secret) on IM service 2: keys 15/16 of packet 906. */
    public void addImAccount() throws Exception {
        Object[] account = new Object[16];
        account[14] = "ann.im";
        account[15] = "secret";
        send(ServerLink.IM_ACCOUNTS, account);
        waitFor(ServerLink.IM_ACCOUNTS, 0, null);
    }

    /** Waits for a packet of that id whose field holds that text (any packet of the id when text is null). */
    public ChatSession waitFor(int id, int field, String text) throws Exception {
        // 200 tries 25 ms apart give about 5 seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            // Old packets stay in the list, so a second wait for the same id and text returns the
            // same packet.
            for (int k = 0; k < received.size(); k++) {
                ChatSession packet = (ChatSession) received.elementAt(k);
                // With text null the field is not looked at.
                if (packet.getPacketId() == id && (text == null || text.equals(packet.getString((short) field)))) {
                    return packet;
                }
            }
            Thread.sleep(25);
        }
        fail("peer got no packet " + id + " with " + text);
        // fail throws, so this return is never reached.
        return null;
    }

    public void close() throws Exception {
        socket.close();
    }
}
