/*
 * Holds a set of byte-payload items keyed by a short id, together with a bundle id and a sequence
 * number, and converts them to and from a length-prefixed binary record. toBytes writes a one-byte
 * packet marker, the id, the sequence, the total payload length and then an id, length and data
 * block per item. readFrom parses that layout and replaces the current items, and fromBytes
 * repeats readFrom over a buffer holding several records back to back. The typed getters look an
 * item up by id and return its value, or null when the id is absent.
 */
package browser.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tyg.app.ChatItem;
import tyg.app.ContactItem;

public final class CacheBundle {

    public short bundleId;
    public ContactItem owner;
    private short sequence;
    /**
     * Maps Short-boxed item ids to ChatItem; adding an id twice keeps only the later item, and
     * readFrom swaps in a fresh table so parsed records never merge with earlier contents.
     */
    private Hashtable entries = new Hashtable();
    /**
     * First byte of every serialized bundle; readFrom rejects a record whose first byte differs.
     */
    private static final byte PACKET_ID = 2;

    public CacheBundle(short bundleId) {
        this.bundleId = bundleId;
    }

    public CacheBundle() {
    }

    public final short getBundleId() {
        return bundleId;
    }

    public final void addEntry(ChatItem item) {
        entries.put(new Short(item.getId()), item);
    }

    public final void setSequence(short sequence) {
        this.sequence = sequence;
    }

    public final short getSequence() {
        return sequence;
    }

    private int computeDataSize() {

        int size = 0;

        Enumeration items = entries.elements();

        while (items.hasMoreElements()) {
            // Each item costs its payload plus a 6-byte header (2-byte id, 4-byte length); items
            // of 10 and 3 bytes give 16 + 9 = 25.
            size += ((ChatItem) items.nextElement()).getSize() + 6;
        }

        return size;
    }

    public final ChatItem getEntry(short key) {
        return (ChatItem) entries.get(new Short(key));
    }

    public final Long getEntryTimestamp(short key) {

        ChatItem e = getEntry(key);

        if (e != null) {
            return e.getTimestamp();
        }

        return null;
    }

    public final String getString(short key) {

        ChatItem e = getEntry(key);

        if (e != null) {
            return e.getText();
        }

        return null;
    }

    public static CacheBundle[] fromBytes(byte[] data) {

        ByteArrayInputStream inputStream =
            new ByteArrayInputStream(data);
        Vector bundleList = new Vector();

        while (inputStream.available() > 0) {

            CacheBundle bundle = new CacheBundle();
            bundle.readFrom(inputStream);
            bundleList.addElement(bundle);
        }

        int count = bundleList.size();
        // An empty input yields null rather than an empty array, so callers must check for null.
        if (count == 0) {
            return null;
        }

        CacheBundle[] array = new CacheBundle[count];
        bundleList.copyInto(array);

        return array;
    }

    public final int getEntryCount() {
        return entries.size();
    }

    public final byte[] getEntryBytes(short key) {

        ChatItem e = getEntry(key);

        if (e != null) {
            return e.getBytes();
        }

        return null;
    }

    public final Byte getEntryByte(short key) {

        ChatItem e = getEntry(key);

        if (e != null) {
            return e.getByteValue();
        }

        return null;
    }

    public final Integer getInt(short key) {

        ChatItem e = getEntry(key);

        if (e != null) {
            return e.getIntValue();
        }

        return null;
    }

    public final Short getEntryShort(short key) {

        ChatItem e = getEntry(key);

        if (e != null) {
            return e.getShortValue();
        }

        return null;
    }

    public final byte[] toBytes() throws IOException {

        ByteArrayOutputStream byteStream =
            new ByteArrayOutputStream(computeDataSize() + 9);

        DataOutputStream out = new DataOutputStream(byteStream);
        out.write(PACKET_ID);
        out.writeShort(bundleId);
        out.writeShort(sequence);
        out.writeInt(computeDataSize());

        Enumeration e = entries.elements();
        while (e.hasMoreElements()) {

            ChatItem item = (ChatItem) e.nextElement();
            out.writeShort(item.getId());
            out.writeInt(item.getSize());

            byte[] data = item.getBytes();
            out.write(data, 0, data.length);
        }

        return byteStream.toByteArray();
    }

    // read errors are passed on to the caller without being declared
    public final void readFrom(InputStream stream) {

        try {

            DataInputStream in = new DataInputStream(stream);

            if (in.readByte() != PACKET_ID) {
                throw new IOException("Invalid packet id:" + PACKET_ID);
            }

            bundleId = in.readShort();
            sequence = in.readShort();
            // The header fields are assigned before the items are parsed, so after a failed read
            // they hold the new values while the table holds only the items read so far.
            entries = new Hashtable();
            int dataSize = in.readInt();

            while (dataSize > 0) {

                short itemId = in.readShort();
                int itemSize = in.readInt();

                // Each item must fit in what remains after its own 6-byte header: with 25 bytes
                // left a 10-byte item passes and leaves 9, then a 3-byte item passes and leaves 0;
                // a leftover of 1 to 5 bytes can never fit and is rejected.
                if (itemSize < 0 || itemSize > dataSize - 6) {
                    throw new IOException("Invalid item size:" + itemSize);
                }

                dataSize -= itemSize + 6;

                byte[] itemData = readItemData(in, itemSize);

                addEntry(new ChatItem(itemId, itemData));
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static byte[] readItemData(InputStream in, int size) throws IOException {

        // Capacity is capped at 4096, so a large declared size only costs memory as bytes actually
        // arrive; a short read just loops, and end of stream before size bytes raises
        // EOFException.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
        byte[] buffer = new byte[4096];
        int remaining = size;

        while (remaining > 0) {
            int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
     * exception leave readFrom without a throws clause; the method never returns, and the caller's
     * throw only satisfies the checked-exception rules.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
