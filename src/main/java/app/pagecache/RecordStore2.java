/*
 * Groups ChatItem entries by short id under a store id and a sequence number, and converts them to
 * and from a binary packet. The packet is a marker byte 2, the store id, the sequence, the total
 * body length, then for each entry its id, length and data. toBytes and computeSize both count 6
 * header bytes per entry, and readFrom checks each declared length against that same count.
 * fromBytes reads several packets laid end to end in one array. The typed getters return null when
 * no entry has the given key.
 */
package app.pagecache;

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

public final class RecordStore2 {

    private Hashtable entries = new Hashtable();
    private short sequence;
    public PageCache cache;
    public short storeId;

    public final short getSequence() {
        return this.sequence;
    }

    public final void setSequence(short newSeq) {
        this.sequence = newSeq;
    }

    public final int entryCount() {
        return this.entries.size();
    }

    public RecordStore2(short storeId) {
        this.storeId = storeId;
    }

    public final short getStoreId() {
        return this.storeId;
    }

    public final void addEntry(ChatItem ce) {
        // Entries are keyed by a boxed Short, so lookups with new Short(key) match by value.
        // Adding a second entry with the same id replaces the first.
        this.entries.put(new Short(ce.getId()), ce);
    }

    public final ChatItem getEntry(short key) {
        return (ChatItem) this.entries.get(new Short(key));
    }

    public final Short getEntryShort(short key) {
        ChatItem entry = getEntry(key);
        return entry != null ? entry.getShortValue() : null;
    }

    public final Integer getEntryInt(short key) {
        ChatItem entry = getEntry(key);
        return entry != null ? entry.getIntValue() : null;
    }

    public final Byte getEntryByte(short key) {
        ChatItem entry = getEntry(key);
        return entry != null ? entry.getByteValue() : null;
    }

    public final byte[] getEntryData(short key) {
        ChatItem entry = getEntry(key);
        return entry != null ? entry.getBytes() : null;
    }

    public final String getEntryText(short key) {
        ChatItem entry = getEntry(key);
        return entry != null ? entry.getText() : null;
    }

    public final Long getEntryTime(short key) {
        ChatItem entry = getEntry(key);
        return entry != null ? entry.getTimestamp() : null;
    }

    public final byte[] toBytes() throws IOException {
        // Capacity is the body plus 9 header bytes: 1 marker, 2 for storeId, 2 for sequence and 4
        // for the length. For example, entries of 10 and 3 bytes give a body of 16 + 9 = 25 and a
        // total of 34.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(computeSize() + 9);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(2);
        dos.writeShort(this.storeId);
        dos.writeShort(this.sequence);
        dos.writeInt(computeSize());
        // Hashtable enumeration order is unspecified, so entries may come out in any order.
        // readFrom rebuilds a map, so that order does not matter.
        Enumeration vals = this.entries.elements();
        while (vals.hasMoreElements()) {
            ChatItem entry = (ChatItem) vals.nextElement();
            dos.writeShort(entry.getId());
            // readFrom reads exactly this many bytes before the next entry header, so getSize must
            // equal the length of getBytes or the rest of the packet misparses.
            dos.writeInt(entry.getSize());
            byte[] data = entry.getBytes();
            dos.write(data, 0, data.length);
        }
        return baos.toByteArray();
    }

    private int computeSize() {
        int total = 0;
        for (Enumeration vals = this.entries.elements(); vals.hasMoreElements();) {
            ChatItem ce = (ChatItem) vals.nextElement();
            total += ce.getSize() + 6;
        }
        return total;
    }

    public static RecordStore2[] fromBytes(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        Vector store = new Vector();
        // Reads one packet after another until the array is used up. A truncated or malformed
        // packet throws out of readFrom, and no partial result is returned.
        while (bais.available() > 0) {
            RecordStore2 rs = new RecordStore2();
            rs.readFrom(bais);
            store.addElement(rs);
        }
        int size = store.size();
        if (size != 0) {
            RecordStore2[] result = new RecordStore2[size];
            store.copyInto(result);
            return result;
        }
        // An empty array gives null, not a zero-length array.
        return null;
    }

    public RecordStore2() {
    }

    public final void readFrom(InputStream input) {
        try {
            DataInputStream dis = new DataInputStream(input);
            if (dis.readByte() != 2) {
                throw new IOException("Invalid packet id:2");
            }
            this.storeId = dis.readShort();
            this.sequence = dis.readShort();
            // A new table replaces any earlier entries, so reading into a used object keeps only
            // the packet's contents.
            this.entries = new Hashtable();
            int remaining = dis.readInt();
            while (remaining > 0) {
                short key = dis.readShort();
                int len = dis.readInt();
                // Example: with remaining 25, a 10-byte entry passes (10 ≤ 19) and leaves 9. Then
                // a 3-byte entry passes (3 ≤ 3) and leaves 0, which ends the loop.
                if (len < 0 || len > remaining - 6) {
                    throw new IOException("Invalid entry length:" + len);
                }
                remaining -= len + 6;
                byte[] data = readBytes(dis, len);
                addEntry(new ChatItem(key, data));
            }
        } catch (Throwable t) {
            // Checked IOException and EOFException reach the caller unchanged, although readFrom
            // declares none.
            throw sneakyThrow(t);
        }
    }

    // Reads exactly len bytes, growing the buffer only as data arrives
    private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        // The initial capacity is capped at 4096, so a huge declared length cannot force a large
        // allocation before the data actually arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] buf = new byte[4096];
        while (len > 0) {
            // read may return fewer bytes than asked for, so the loop keeps going. A result of -1
            // means the stream ended before len bytes arrived.
            int n = dis.read(buf, 0, Math.min(len, buf.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            len -= n;
        }
        return out.toByteArray();
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(t) and end that path.
        throw (T) thrown;
    }
}
