/*
 * Holds one contact or group entry as public fields, filled either by the constructors or by
 * setField, which maps numeric field ids to fields. serialize turns a Record into a byte array
 * with a fixed layout: contactId and groupId as ints, then ten strings in a set order. Null
 * strings are written as the "¤" placeholder, so every slot is always present and a reader can
 * take them by position. isLinked and adjustCount only read or update the fields set here.
 */
package app.pagecache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Record {

    public int contactId = -1;
    public int groupId = -1;
    public byte mobileType;
    public byte workType;
    public byte emailType;
    public byte phoneType;
    public int version;
    public String nickname;
    public String url;
    public String officePhone;
    public String userName;
    public byte status;
    public String mobile;
    public String work;
    public String address;
    public byte addressType;
    public String email;
    public boolean enabled;
    public String notes;
    public int presence;
    public byte websiteType;
    public String website;
    public int index = -1;
    public String owner;
    public String source;
    public String detail;
    public int memberCount;
    public byte type;

    public Record() {
    }

    public Record(String nickname, int type, int groupId, int unused) {
        this.version = 1;
        this.nickname = nickname;
        this.groupId = groupId;
        this.type = (byte) type;
    }

    public Record(String url, int groupId, boolean enabled, int unused) {
        this.url = url;
        this.groupId = groupId;
    }

    public final boolean isLinked() {
        // True as soon as any one of the six contact channels is non-null, even if it holds an
        // empty string.
        return userName != null || mobile != null || work != null
                || address != null || email != null || website != null;
    }

    /**
     * Numeric ids are parsed with Integer.parseInt, so a null or non-numeric value throws
     * NumberFormatException and leaves the field unchanged. Ids not listed fall to default and are
     * ignored.
     */
    public final void setField(int fieldId, String value) {
        switch (fieldId) {
            case 53:
                contactId = Integer.parseInt(value);
                break;
            case 54:
                groupId = Integer.parseInt(value);
                break;
            case 55:
                url = value;
                break;
            default:
                break;
            case 57:
                userName = value;
                break;
            case 58:
                // The byte cast keeps only the low 8 bits, so a value of 300 is stored as 44.
                phoneType = (byte) Integer.parseInt(value);
                break;
            case 59:
                mobile = value;
                break;
            case 60:
                mobileType = (byte) Integer.parseInt(value);
                break;
            case 69:
                type = (byte) Integer.parseInt(value);
                break;
            case 70:
                status = (byte) Integer.parseInt(value);
                break;
            case 75:
                work = value;
                break;
            case 76:
                workType = (byte) Integer.parseInt(value);
                break;
            case 77:
                address = value;
                break;
            case 78:
                addressType = (byte) Integer.parseInt(value);
                break;
            case 79:
                email = value;
                break;
            case 80:
                emailType = (byte) Integer.parseInt(value);
                break;
            case 81:
                website = value;
                break;
            case 82:
                websiteType = (byte) Integer.parseInt(value);
                break;
            case 91:
                notes = value;
                break;
            case 92:
                presence = Integer.parseInt(value);
                break;
            case 1:
                detail = value;
                break;
            case 2:
                officePhone = value;
                break;
            case 4:
                nickname = value;
                break;
        }
    }

    /**
     * Any action other than 0 decrements, so memberCount can go negative.
     */
    public final void adjustCount(int action, int unused) {
        if (action == 0) {
            memberCount++;
        } else {
            memberCount--;
        }
    }

    public static final byte[] serialize(Record r) throws IOException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Writes in this order: contactId, groupId, nickname, detail, userName, mobile, work,
            // address, email, notes, officePhone, website. Any reader must use the same order.
            dos.writeInt(r.contactId);
            dos.writeInt(r.groupId);
            // writeUTF adds a 2-byte length before the text, and "¤" takes 2 more bytes. A record
            // with every string null therefore serializes to 4 + 4 + 10 × 4 = 48 bytes.
            dos.writeUTF(r.nickname != null ? r.nickname : "¤");
            dos.writeUTF(r.detail == null ? "¤" : r.detail);
            dos.writeUTF(r.userName == null ? "¤" : r.userName);
            dos.writeUTF(r.mobile != null ? r.mobile : "¤");
            dos.writeUTF(r.work == null ? "¤" : r.work);
            dos.writeUTF(r.address != null ? r.address : "¤");
            dos.writeUTF(r.email == null ? "¤" : r.email);
            dos.writeUTF(r.notes != null ? r.notes : "¤");
            dos.writeUTF(r.officePhone == null ? "¤" : r.officePhone);
            dos.writeUTF(r.website != null ? r.website : "¤");
            dos.flush();
        } catch (Exception e) {
            // Any write failure, including a string over writeUTF's 65535-byte limit, is passed on
            // to the caller.
            throw e;
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so its buffer stays readable here
            // even though it is closed before the wrapping stream.
            if (baos != null) {
                baos.close();
            }
            if (dos != null) {
                dos.close();
            }
        }
        // The flush inside the try has already pushed every byte to baos, so this returns the
        // complete record.
        return baos.toByteArray();
    }
}
