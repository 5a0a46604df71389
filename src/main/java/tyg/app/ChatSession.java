package tyg.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class for managing cache packets.
 *
 */
public final class ChatSession
{
  /**
   * Written as the two bytes after the marker in toBytes and overwritten by readFrom.
   */
  public short packetId;

  /** entries identified by shorts */
  private Hashtable entries = new Hashtable();

  /** version of this instance */
  private short version;

  public final void put(ChatItem entry)
  {
    // Ids are keys in the table, so adding an entry with an existing id replaces the earlier one.
    entries.put(new Short(entry.getId()), entry);
  }
  public ChatSession(short packetId)
  {
    this.packetId = packetId;
  }

  /**
   * Returns the packet id of this instance.
   */
  public final short getPacketId() {
    return packetId;
  }

  /**
   * Sets the version of this instance.
   *
   * @param  value new version id.
   */
  public final void setVersion(short value) {
    version = value;
  }

  /**
   * Returns the version of this instance.
   */
  public final short getVersion() {
    return version;
  }

  /**
   * Returns a ChatItem that contains an entry of the given theId.
   *
   * @param  theId the given Id.
   * @return the ChatItem.
   */
  public final ChatItem get(short theId) {
    // Returns null when no entry has this id, and the typed getters below pass that null on.
    return (ChatItem)entries.get(new Short(theId));
  }

  public final Long getEntryTimestamp(short theId) {
    ChatItem ce = get(theId);
    if (ce != null)
      return ce.getTimestamp();
    return null;
  }

  /**
   * Returns an array of bytes representing this instance.
   *
   * @return array of bytes representing this instance
   * @exception IOException
   */
  public final byte[] toBytes ()
      throws IOException {
    // the header plus the size of every entry (6 bytes for entryId & its size + its contents)
    ByteArrayOutputStream bout =
        new ByteArrayOutputStream ( computeSize ( ) + 9 );
    DataOutputStream dout = new DataOutputStream ( bout );
    // The header is 9 bytes: a marker byte of 2, packetId (2), version (2) and the body size (4).
    // This is why the buffer size is computeSize() + 9.
    dout.write ( 2 );
    dout.writeShort ( packetId );
    dout.writeShort ( version );
    dout.writeInt ( computeSize ( ) );
    Enumeration e = entries.elements ( );
    ChatItem ce;
    // Entries come out in Hashtable order, which is not insertion order. readFrom does not depend
    // on the order.
    while (e.hasMoreElements())
    {
      ce = (ChatItem)e.nextElement();
      dout.writeShort(ce.getId());
      // The size written comes from getSize while the data comes from getBytes, so the two must
      // agree in length. If they differ, the framing no longer matches the bytes and readFrom
      // splits the body at the wrong places.
      dout.writeInt(ce.getSize());
      byte[] temp = ce.getBytes ();
      dout.write ( temp , 0 , temp.length );
    }
    return bout.toByteArray();
  }

  /**
   * Body length only, without the 9-byte header. An empty table gives 0.
   */
  private int computeSize ()
  {
    int result = 0;
    Enumeration en = entries.elements ( );
    while (en.hasMoreElements())
    {
      ChatItem ce = (ChatItem) en.nextElement();
      // Each entry adds 6 bytes of framing, a 2-byte id and a 4-byte size, before its data. For
      // example, entries of 10 and 20 bytes give 42.
      result += 6 + ce.getSize();
    }
    return result;
  }

  /**
   * Parses a buffer holding one or more packets as written by toBytes. If any packet fails, the
   * packets already parsed are lost with the exception.
   */
  public static ChatSession[] parseAll(byte[] data)
  {
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    Vector v = new Vector();
    // Packets are read back to back until the stream is empty. Truncated data makes readFrom
    // throw, and that exception passes out of this method.
    while (bin.available() > 0)
    {
      // The no-argument constructor is enough, since readFrom sets the id, the version and the
      // entries.
      ChatSession cp = new ChatSession();
      cp.readFrom(bin);
      v.addElement(cp);
    }
    ChatSession[] result = null;
    int size = v.size();
    // An empty input gives null, not an empty array.
    if (size != 0)
    {
      result = new ChatSession[size];
      v.copyInto(result);
    }
    return result;
  }

  /** builds an empty instance */
  public ChatSession ()
  {
  }

  /**
   * This methods constructs this packet from data read from the given InputStream.
   *
   * @param is    the InputStream.
   */
  public final void readFrom(InputStream is)
  {
    try
    {
      DataInputStream dis = new DataInputStream(is);
      // The first byte must be the marker 2 written by toBytes. Any other value is rejected.
      if ( (dis.readByte()) != 2)
        throw new IOException("Invalid packet id:2");

      packetId = dis.readShort();
      version = dis.readShort();
      // The table is replaced, so reading into an existing instance throws away its earlier
      // entries.
      entries = new Hashtable();
      short entryId = 0;
      // A body size of zero or less skips the loop and leaves the packet without entries. For
      // example, a body of 16 holding a 4-byte entry leaves 6. A following entry of size 0 still
      // passes the check and leaves 0.
      int sizeRemaining = dis.readInt();
      while (sizeRemaining > 0)
      {
        entryId = dis.readShort();
        int entrySize = dis.readInt();
        // An entry's size must fit inside what is left of the body after its 6-byte header. This
        // check keeps sizeRemaining from going negative partway through and rejects negative
        // sizes.
        if (entrySize < 0 || entrySize > sizeRemaining - 6)
          throw new IOException("Invalid entry size:" + entrySize);
        sizeRemaining -= (6 + entrySize);
        // When an id occurs twice only its last entry is kept, so getEntryCount can be lower than
        // the number of entries read.
        put(new ChatItem(entryId, readBytes(dis, entrySize)));
      }
    }
    catch (Throwable t)
    {
      // Every failure, checked or not, is rethrown unchanged without being wrapped. A caller can
      // therefore receive an IOException that the method signature does not declare.
      throw sneakyThrow(t);
    }
  }

  /** reads exactly the given number of bytes, growing the buffer as data arrives */
  private static byte[] readBytes(DataInputStream dis, int length) throws IOException
  {
    // The buffer is limited to 4096 bytes, so a large declared size does not allocate all of its
    // memory before the data has actually arrived.
    int chunk = Math.min(length, 4096);
    // A length of 0 gives an empty buffer, skips the loop and returns an empty array.
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int remaining = length;
    while (remaining > 0)
    {
      int n = Math.min(remaining, buf.length);
      // readFully throws EOFException if the stream ends before n bytes, so the result is never
      // shorter than the length asked for.
      dis.readFully(buf, 0, n);
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /** rethrows the given throwable without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // T is inferred as RuntimeException at the call site, so the erased cast checks nothing and
    // any throwable, checked or not, leaves as it is. The method never returns. Its return type
    // only lets callers write throw sneakyThrow(t) so the compiler sees the block end there.
    throw (T) thrown;
  }

  /**
   * Returns a String representing the text of the entry with the given Id.
   *
   * @param  theId the given Id.
   * @return a String representing the text of the entry with the given Id.
   */
  public final String getString(short theId){
    ChatItem ce = get(theId);
    if (ce != null)
      return ce.getText();
    return null;
  }

  /**
   * Returns a byte array representing the bytes of the entry with the given Id.
   *
   * @param  theId the given Id.
   * @return a byte array representing the bytes of the entry with the given Id.
   */
  public final byte[] getEntryBytes(short theId) {
    ChatItem ce = get(theId);
    if (ce != null)
      return ce.getBytes();
    return null;
  }

  /**
   * Returns a Byte representing the value of the entry with the given Id.
   *
   * @param  theId the given Id.
   * @return a Byte representing the value of the entry with the given Id.
   */
  public final Byte getEntryByte(short theId) {
    ChatItem ce = get(theId);
    if (ce != null)
      return ce.getByteValue();
    return null;
  }

  /**
   * Returns an Integer representing the value of the entry with the given Id.
   *
   * @param  theId the given Id.
   * @return an Integer, or null if there is no such entry
   */
  public final Integer getInt(short theId) {
    ChatItem ce = get(theId);
    if (ce != null)
      return ce.getIntValue();
    return null;
  }

  /**
   * Returns a Short representing the value of the entry with the given Id.
   *
   * @param  theId the given Id.
   * @return a Short, or null if there is no such entry
   */
  public final Short getEntryShort(short theId ) {
    ChatItem ce = get(theId);
    if (ce != null)
      return ce.getShortValue();
    return null;
  }

  /**
   * Returns the number of entries in this packet.
   *
   * @return the number of entries
   */
  public final int getEntryCount() {
    return entries.size();
  }
}
