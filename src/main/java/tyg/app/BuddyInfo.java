package tyg.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One row of the roster: a group (type 0), a contact (type 1), a portal link row (6, 7) or the
 * own-user row (8). A record of type 99 asks the roster to remove an entry.
 */
public final class BuddyInfo
{
	public String url;
	/** The row's name: a contact's display name, a group's name, the label of rows 6 and 7. */
	public String nickname;
	public String mobile;
	public String notes;
	/** Members counted into a group by adjustCount. */
	public int memberCount;
	/** 1 when made by the 4-argument constructor. */
	public int status;
	/** The "mark" toggle of a group. */
	public boolean enabled;
	/** A group shows its members. */
	public boolean expanded;
	/**
	 * -1 means no id. A type-99 record with contactId -1 removes a group rather than a contact.
	 */
	public int groupId = -1;
	public int contactId = -1;
	public byte type;
	public byte addressType;
	public byte mobileType;
	public byte emailType;
	public byte websiteType;
	public byte phoneType;
	public byte workType;
	public int presence;
	public String detail;
	public String work;
	public String homePhone;
	public String address;
	public String email;
	public String website;
	public String alias;
	public String officePhone;
	/** The identity on the program's own service (code 57). */
	public String userName;
	
	
	public BuddyInfo()
	{
	}
	
	
	/**
	 * Only the url and groupId are kept; the last two arguments are ignored.
	 */
	public BuddyInfo(String url, int groupId, boolean unused, int unused2)
	{
		this.url = url;
		this.groupId = groupId;
	}
	
	
	/**
	 * Maps numeric field codes to members; unknown codes are ignored. Numeric codes throw
	 * NumberFormatException on non-numeric text, and byte fields keep only the low 8 bits, so 300
	 * becomes 44.
	 */
	public final void setField(int field, String value)
	{
		switch (field)
		{
			case 1:
				this.detail = value;
				break;
				
			case 2:
				this.officePhone = value;
				break;
				
			case 3:
				this.homePhone = value;
				break;
				
			case 4:
				this.nickname = value;
				break;
				
			case 53:
				this.contactId = Integer.parseInt(value);
				break;
				
			case 54:
				this.groupId = Integer.parseInt(value);
				break;
				
			case 55:
				this.url = value;
				break;
				
			case 57:
				this.userName = value;
				break;
				
			case 58:
				this.phoneType = (byte)Integer.parseInt(value);
				break;
				
			case 59:
				this.mobile = value;
				break;
				
			case 60:
				this.mobileType = (byte)Integer.parseInt(value);
				break;
				
			case 69:
				this.type = (byte)Integer.parseInt(value);
				break;
				
			case 75:
				this.work = value;
				break;
				
			case 76:
				this.workType = (byte)Integer.parseInt(value);
				break;
				
			case 77:
				this.address = value;
				break;
				
			case 78:
				this.addressType = (byte)Integer.parseInt(value);
				break;
				
			case 79:
				this.email = value;
				break;
				
			case 80:
				this.emailType = (byte)Integer.parseInt(value);
				break;
				
			case 81:
				this.website = value;
				break;
				
			case 82:
				this.websiteType = (byte)Integer.parseInt(value);
				break;
				
			case 91:
				this.notes = value;
				break;
				
			case 92:
				this.presence = Integer.parseInt(value);
				break;
				
			default:
				break;
		}
	}
	
	
	/**
	 * The size argument is ignored.
	 */
	public BuddyInfo(String nickname, int type, int groupId, int size)
	{
		this.status = 1;
		this.nickname = nickname;
		this.groupId = groupId;
		// Only the low 8 bits of type are kept, so 300 would be stored as 44.
		this.type = (byte)type;
	}
	
	
	/**
	 * A zero first argument counts a member in, any other value counts one out; the second
	 * argument is unused.
	 */
	public final void adjustCount(int direction, int unused)
	{
		// There is no floor: counting out more members than were counted in leaves memberCount
		// negative.
		if (direction == 0)
			this.memberCount++;
		else
			this.memberCount--;
	}
	
	
	/**
	 * Layout: contactId and groupId as 4-byte ints, then ten writeUTF strings: nickname, detail,
	 * userName, mobile, work, address, email, notes, officePhone, website. writeUTF throws
	 * UTFDataFormatException for a string over 65535 encoded bytes.
	 */
	public static final byte[] serialize(BuddyInfo record) throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;

		try
		{
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);			
			dataOutputStream.writeInt(record.contactId);
			dataOutputStream.writeInt(record.groupId);
			// writeUTF throws on a null String, so every missing text field is written as the
			// one-character marker U+00A4 instead. A reader must check for that marker and read
			// the fields back in exactly this order.
			dataOutputStream.writeUTF(record.nickname != null ? record.nickname : "\u00A4");
			dataOutputStream.writeUTF(record.detail == null ? "\u00A4" : record.detail);
			dataOutputStream.writeUTF(record.userName == null ? "\u00A4" : record.userName);
			dataOutputStream.writeUTF(record.mobile != null ? record.mobile : "\u00A4");
			dataOutputStream.writeUTF(record.work == null ? "\u00A4" : record.work);
			dataOutputStream.writeUTF(record.address != null ? record.address : "\u00A4");
			dataOutputStream.writeUTF(record.email == null ? "\u00A4" : record.email);
			dataOutputStream.writeUTF(record.notes != null ? record.notes : "\u00A4");
			dataOutputStream.writeUTF(record.officePhone == null ? "\u00A4" : record.officePhone);
			dataOutputStream.writeUTF(record.website != null ? record.website : "\u00A4");
			dataOutputStream.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (byteArrayOutputStream != null)
			{
				byteArrayOutputStream.close();
			}
			
			if (dataOutputStream != null)
			{
				dataOutputStream.close();
			}
		}
		
		// Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here after
		// the finally block.
		return byteArrayOutputStream.toByteArray();
	}
	
	
	/**
	 * True when the contact has an identity on any service (codes 57, 59, 75, 77, 79, 81).
	 */
	public final boolean isLinked()
	{
		return userName != null || mobile != null || work != null || address != null || email != null || website != null;
	}
}
