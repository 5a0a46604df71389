/*
 * Holds ChatItem entries keyed by their short id, with a packet id and a sequence number, and
 * converts them to and from bytes. serialize writes a 9-byte header (marker byte 2, packetId,
 * sequence, total entry bytes) and then each entry as id, length and data. readFrom reads one such
 * block back, and parse splits an array holding several blocks back to back. The typed getters
 * return null for an absent id.
 */
package browser.cache2;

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

public final class CacheBlock
{
	/**
	 * Keyed by a Short of the entry id, so adding an entry whose id is already present replaces
	 * the earlier one.
	 */
	private Hashtable entries = new Hashtable();
	private short sequence;
	public short packetId;
	public PageCache cache;
	

	public final short getSequence()
	{
		return sequence;
	}
	

	public final ChatItem getEntry(short id)
	{
		return (ChatItem)entries.get(new Short(id));
	}
	
	
	public final short getPacketId()
	{
		return packetId;
	}

	
	public final int entryCount()
	{
		return entries.size();
	}
	
	
	public final void addEntry(ChatItem entry)
	{
		entries.put(new Short(entry.getId()), entry);
	}
	
	
	public final void setSequence(short sequence)
	{
		this.sequence = sequence;
	}
	
	
	public CacheBlock(short packetId)
	{
		this.packetId = packetId;
	}
	

	public final Long getEntryTimestamp(short id)
	{
		ChatItem entry = getEntry(id);
		return (entry != null) ? entry.getTimestamp() : null;
	}

	
	public final byte[] serialize() throws IOException
	{
		ByteArrayOutputStream arrayStream = new ByteArrayOutputStream(9 + serializedSize());
		DataOutputStream dataStream = new DataOutputStream(arrayStream);
		dataStream.write(2);
		dataStream.writeShort(packetId);
		dataStream.writeShort(sequence);
		dataStream.writeInt(serializedSize());
		
		// Hashtable enumeration order is not fixed, so equal blocks may serialize their entries in
		// different orders; readFrom accepts any order.
		Enumeration entryEnumeration = entries.elements();
		while (entryEnumeration.hasMoreElements())
		{
			ChatItem entry = (ChatItem)entryEnumeration.nextElement();
			dataStream.writeShort(entry.getId());
			// The length comes from getSize and the bytes from getBytes; readFrom uses that length
			// to find where the next entry starts.
			dataStream.writeInt(entry.getSize());
			byte[] entryData = entry.getBytes();
			dataStream.write(entryData, 0, entryData.length);
		}
		
		return arrayStream.toByteArray();
	}
	
	
	/**
	 * Each entry costs 6 framing bytes (2 for the id, 4 for the length) plus its data: entries of
	 * 3 and 5 bytes give 20, and serialize then outputs 29 bytes.
	 */
	private final int serializedSize()
	{
		int size = 0;
		
		Enumeration entryEnumeration = entries.elements();
		while (entryEnumeration.hasMoreElements())
		{
			ChatItem entry = (ChatItem)entryEnumeration.nextElement();
			size += 6 + entry.getSize();
		}
		
		return size;
	}


	/**
	 * Parse a byte array into an array of cache blocks.  If there are no blocks
	 * then return null.
	 */
	public static CacheBlock[] parse(byte[] data)
	{
		ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
		Vector list = new Vector();
		
		// available() counts the unread bytes, so blocks are read until the array is used up. An
		// empty array yields null, and a truncated block throws from readFrom instead of giving a
		// partial result.
		while (byteInput.available() > 0)
		{
			CacheBlock block = new CacheBlock();
			block.readFrom(byteInput);
			list.addElement(block);
		}
		
		int count = list.size();
		if (count != 0)
		{
			CacheBlock[] results = new CacheBlock[count];
			list.copyInto(results);
			return results;
		}
		else
		{
			return null;
		}
	}


	public CacheBlock()
	{
	}


	public final void readFrom(InputStream input)
	{
		try
		{
			DataInputStream inStream = new DataInputStream(input);

			if (inStream.readByte() == 2)
			{
				packetId = inStream.readShort();
				sequence = inStream.readShort();
				entries = new Hashtable();
				
				int remaining = inStream.readInt();
				while (remaining > 0)
				{
					short id = inStream.readShort();
					int length = inStream.readInt();
					// Each entry's 6 framing bytes and its data must fit in the declared total:
					// with 20 remaining, a length of 14 fits and leaves 0, while 15 is rejected.
					if (length < 0 || length > remaining - 6)
					{
						throw new IOException("Invalid entry length:" + length);
					}
					remaining -= 6+ length;
					
					byte[] entryData = readEntryData(inStream, length);
					addEntry(new ChatItem(id, entryData));
				}
			}
			else
			{
				throw new IOException("Invalid packet id:2");
			}
		}
		catch (Throwable t)
		{
			// Rethrows the original exception unwrapped, so parse passes on IOException and
			// EOFException although neither method declares them.
			throw sneakyThrow(t);
		}
	}


	public final String getStringValue(short id)
	{
		ChatItem entry = getEntry(id);
		return (entry != null) ? entry.getText() : null;
	}


	public final byte[] getBytes(short id)
	{
		ChatItem entry = getEntry(id);
		return (entry != null) ? entry.getBytes() : null;
	}


	public final Byte getByteValue(short id)
	{
		ChatItem entry = getEntry(id);
		return (entry != null) ? entry.getByteValue() : null;
	}


	public final Integer getIntValue(short id)
	{
		ChatItem entry = getEntry(id);
		return (entry != null) ? entry.getIntValue() : null;
	}


	public final Short getShortValue(short id)
	{
		ChatItem entry = getEntry(id);
		return (entry != null) ? entry.getShortValue() : null;
	}


	// reads the entry bytes in chunks so that memory grows only with the data actually received
	private static byte[] readEntryData(DataInputStream inStream, int length) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int left = length;
		while (left > 0)
		{
			// read may return fewer bytes than asked, so the loop repeats until length bytes
			// arrive; a stream that ends first throws EOFException.
			int read = inStream.read(buffer, 0, Math.min(buffer.length, left));
			if (read < 0)
			{
				throw new EOFException();
			}
			out.write(buffer, 0, read);
			left -= read;
		}
		return out.toByteArray();
	}


	// passes any throwable on to the caller without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so no throws clause is needed; this
		// never returns, and the caller's throw only ends the path for the compiler.
		throw (T) thrown;
	}
}
