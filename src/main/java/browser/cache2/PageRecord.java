package browser.cache2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PageRecord
{
	public String url;
	public String title;
	public String description;
	public String note;
	public int openCount;
	public int flags;
	public boolean modified;
	public int recordId = -1;
	public int serverId = -1;
	public int size = -1;
	public byte type;
	public byte category;
	public byte priority;
	public byte level;
	public byte rank;
	public byte mode;
	public byte kind;
	public byte status;
	public int version;
	public String name;
	public String email;
	public String mobile;
	public String phone;
	public String address;
	public String zipCode;
	public String label;
	public String company;
	public String author;
	
	
	public PageRecord()
	{
	}
	
	
	/**
	 * Only the url and recordId are kept; recordId takes the type value and the last two arguments
	 * are ignored.
	 */
	public PageRecord(String url, int type, boolean flag1, int flag2)
	{
		this.url = url;
		this.recordId = type;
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
				this.name = value;
				break;
				
			case 2:
				this.company = value;
				break;
				
			case 4:
				this.title = value;
				break;
				
			case 53:
				this.serverId = Integer.parseInt(value);
				break;
				
			case 54:
				this.recordId = Integer.parseInt(value);
				break;
				
			case 55:
				this.url = value;
				break;
				
			case 57:
				this.author = value;
				break;
				
			case 58:
				this.kind = (byte)Integer.parseInt(value);
				break;
				
			case 59:
				this.description = value;
				break;
				
			case 60:
				this.priority = (byte)Integer.parseInt(value);
				break;
				
			case 69:
				this.type = (byte)Integer.parseInt(value);
				break;
				
			case 70:
				this.mode = (byte)Integer.parseInt(value);
				break;
				
			case 75:
				this.email = value;
				break;
				
			case 76:
				this.status = (byte)Integer.parseInt(value);
				break;
				
			case 77:
				this.phone = value;
				break;
				
			case 78:
				this.category = (byte)Integer.parseInt(value);
				break;
				
			case 79:
				this.address = value;
				break;
				
			case 80:
				this.level = (byte)Integer.parseInt(value);
				break;
				
			case 81:
				this.zipCode = value;
				break;
				
			case 82:
				this.rank = (byte)Integer.parseInt(value);
				break;
				
			case 91:
				this.note = value;
				break;
				
			case 92:
				this.version = Integer.parseInt(value);
				break;
				
			default:
				break;
		}
	}
	
	
	/**
	 * The size argument is ignored and size stays at -1.
	 */
	public PageRecord(String title, int type, int recordId, int size)
	{
		this.flags = 1;
		this.title = title;
		this.recordId = recordId;
		this.type = (byte)type;
	}
	
	
	/**
	 * A zero first argument counts an open, any other value undoes one; the second argument is
	 * unused.
	 */
	public final void adjustCount(int isBeginning, int docsRead)
	{
		if (isBeginning == 0)
			this.openCount++;
		else
			this.openCount--;
	}
	
	
	public static final byte[] serialize(PageRecord record) throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;

		try
		{
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);			
			dataOutputStream.writeInt(record.serverId);
			dataOutputStream.writeInt(record.recordId);
			dataOutputStream.writeUTF(record.title != null ? record.title : "\u00A4");
			dataOutputStream.writeUTF(record.name == null ? "\u00A4" : record.name);
			dataOutputStream.writeUTF(record.author == null ? "\u00A4" : record.author);
			dataOutputStream.writeUTF(record.description != null ? record.description : "\u00A4");
			dataOutputStream.writeUTF(record.email == null ? "\u00A4" : record.email);
			dataOutputStream.writeUTF(record.phone != null ? record.phone : "\u00A4");
			dataOutputStream.writeUTF(record.address == null ? "\u00A4" : record.address);
			dataOutputStream.writeUTF(record.note != null ? record.note : "\u00A4");
			dataOutputStream.writeUTF(record.company == null ? "\u00A4" : record.company);
			dataOutputStream.writeUTF(record.zipCode != null ? record.zipCode : "\u00A4");
			dataOutputStream.flush();
		}
		catch (Exception e)
		{
			return null;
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
		
		return byteArrayOutputStream.toByteArray();
	}
	
	
	public final boolean hasContactInfo()
	{
		return author != null || description != null || email != null || phone != null || address != null || zipCode != null;
	}
}
