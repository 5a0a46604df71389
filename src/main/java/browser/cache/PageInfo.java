/*
 * Carries a contact-style record of ids, type bytes and text fields in public fields. setField
 * fills one field from a numeric field code and a string value, and toBytes writes a fixed subset
 * of the fields to a byte array. Text fields left null are written as a one-character marker, so
 * the output always holds two ints followed by ten UTF strings in a set order.
 */
package browser.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PageInfo {

    /**
     * The three ids start at -1, and the argument constructors leave contactId and parentId at
     * that value.
     */
    public int contactId = -1;
    public int groupId = -1;
    public int parentId = -1;
    public byte websiteType;
    public byte workType;
    public byte flags;
    public byte addressType;
    public byte mobileType;
    public byte phoneType;
    public byte type;
    public byte emailType;
    public String url;
    public String nickname;
    public String detail;
    public String userName;
    public String mobile;
    public String notes;
    public String address;
    public String email;
    public String officePhone;
    public String website;
    public String work;
    public String path;
    public String extra;
    public int status;
    public boolean secure;
    public int memberCount;
    public int presence;

    public PageInfo() {
    }

    /**
     * Sets status to 1 besides the given fields; category is not used.
     */
    public PageInfo(String nickname, int type, int groupId, int category) {
        this.status = 1;
        this.nickname = nickname;
        this.groupId = groupId;
        this.type = (byte) type;
    }

    /**
     * Only the url and group id are stored; secured and count are not used.
     */
    public PageInfo(String url, int groupId, boolean secured, int count) {
        this.url = url;
        this.groupId = groupId;
    }

    /**
     * Any nonzero level lowers memberCount by one and level 0 raises it; direction is not used.
     */
    public final void adjustCount(int level, int direction) {

        if (level == 0) {
            // There is no lower bound, so repeated nonzero levels take memberCount below zero.
            memberCount++;
        } else {
            memberCount--;
        }

    }

    /**
     * Detail, nickname, officePhone and notes are not counted.
     */
    public final boolean isLinked() {

        // True as soon as any one of these six fields is non-null, even when it holds an empty
        // string.
        if (userName == null && mobile == null && work == null
            && address == null && email == null && website == null) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Unknown codes are ignored. Codes for ids, presence and the type bytes parse the value with
     * Integer.parseInt, so a null or non-numeric value throws NumberFormatException and leaves the
     * field unchanged; byte fields keep only the low 8 bits, so "300" stores 44.
     */
    public final void setField(int field, String value) {

        switch (field) {
            case 1:
                detail = value;
                break;
            case 2:
                officePhone = value;
                break;
            case 4:
                nickname = value;
                break;
            case 53:
                contactId = Integer.parseInt(value);
                break;
            case 54:
                groupId = Integer.parseInt(value);
                break;
            case 55:
                url = value;
                break;
            case 57:
                userName = value;
                break;
            case 58:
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
                flags = (byte) Integer.parseInt(value);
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
            default:
                break;
        }

    }

    /**
     * Returns null instead of throwing when writing fails, for example when writeUTF meets a
     * string whose encoded form exceeds 65535 bytes; only the closes in the finally block can
     * still raise IOException.
     */
    public static final byte[] toBytes(PageInfo page) throws IOException {

        ByteArrayOutputStream arrayOutputStream = null;
        DataOutputStream dataStream = null;
        byte[] data = null;

        try {

            arrayOutputStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(arrayOutputStream);
            // Only contactId and groupId are written; parentId, url, the type bytes, status and
            // the counters are left out, so a reader gets back just these two ints and the ten
            // strings.
            dataStream.writeInt(page.contactId);
            dataStream.writeInt(page.groupId);
            // Any reader must use this order: nickname, detail, userName, mobile, work, address,
            // email, notes, officePhone, website, each as a 2-byte length plus modified UTF-8.
            dataStream.writeUTF(page.nickname != null ? page.nickname : "¤");
            dataStream.writeUTF(page.detail == null ? "¤" : page.detail);
            dataStream.writeUTF(page.userName == null ? "¤" :
                                page.userName);
            dataStream.writeUTF(page.mobile != null ? page.mobile : "¤");
            dataStream.writeUTF(page.work == null ? "¤" :
                                page.work);
            dataStream.writeUTF(page.address != null ? page.address :
                                "¤");
            dataStream.writeUTF(page.email == null ? "¤" : page.email);
            dataStream.writeUTF(page.notes != null ? page.notes :
                                "¤");
            dataStream.writeUTF(page.officePhone == null ? "¤" : page.officePhone);
            dataStream.writeUTF(page.website != null ? page.website : "¤");
            dataStream.flush();
            // Closing a ByteArrayOutputStream does not discard its contents, so toByteArray still
            // returns everything flushed above, and the second closes in the finally block do no
            // harm to these streams.
            arrayOutputStream.close();
            dataStream.close();
            data = arrayOutputStream.toByteArray();

        } catch (Exception ignored) {

        } finally {

            if (arrayOutputStream != null) {
                arrayOutputStream.close();
            }

            if (dataStream != null) {
                dataStream.close();
            }
        }

        return data;
    }

}
