package app.pagecache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Record {

    public int recordId = -1;
    public int parentId = -1;
    public byte style;
    public byte priority;
    public byte level;
    public byte kind;
    public int version;
    public String label;
    public String url;
    public String icon;
    public String body;
    public byte status;
    public String description;
    public String tag;
    public String alias;
    public byte mode;
    public String address;
    public boolean enabled;
    public String author;
    public int size;
    public byte rank;
    public String note;
    public int index = -1;
    public String owner;
    public String source;
    public String title;
    public int depth;
    public byte category;

    public Record() {
    }

    /**
     * The last parameter is not read; only the version is set to 1 besides the given fields.
     */
    public Record(String label, int category, int parentId, int unused) {
        this.version = 1;
        this.label = label;
        this.parentId = parentId;
        this.category = (byte) category;
    }

    /**
     * The enabled flag and the last parameter are not stored.
     */
    public Record(String url, int parentId, boolean enabled, int unused) {
        this.url = url;
        this.parentId = parentId;
    }

    public final boolean hasContent() {
        return body != null || description != null || tag != null
                || alias != null || address != null || note != null;
    }

    /**
     * Numeric fields go through Integer.parseInt, so non-numeric text throws
     * NumberFormatException; byte fields keep only the low 8 bits. Unknown ids are ignored.
     */
    public final void setField(int fieldId, String value) {
        switch (fieldId) {
            case 53:
                recordId = Integer.parseInt(value);
                break;
            case 54:
                parentId = Integer.parseInt(value);
                break;
            case 55:
                url = value;
                break;
            default:
                break;
            case 57:
                body = value;
                break;
            case 58:
                kind = (byte) Integer.parseInt(value);
                break;
            case 59:
                description = value;
                break;
            case 60:
                style = (byte) Integer.parseInt(value);
                break;
            case 69:
                category = (byte) Integer.parseInt(value);
                break;
            case 70:
                status = (byte) Integer.parseInt(value);
                break;
            case 75:
                tag = value;
                break;
            case 76:
                priority = (byte) Integer.parseInt(value);
                break;
            case 77:
                alias = value;
                break;
            case 78:
                mode = (byte) Integer.parseInt(value);
                break;
            case 79:
                address = value;
                break;
            case 80:
                level = (byte) Integer.parseInt(value);
                break;
            case 81:
                note = value;
                break;
            case 82:
                rank = (byte) Integer.parseInt(value);
                break;
            case 91:
                author = value;
                break;
            case 92:
                size = Integer.parseInt(value);
                break;
            case 1:
                title = value;
                break;
            case 2:
                icon = value;
                break;
            case 4:
                label = value;
                break;
        }
    }

    /**
     * Any action other than 0 decrements, so depth can go negative.
     */
    public final void bumpDepth(int action, int unused) {
        if (action == 0) {
            depth++;
        } else {
            depth--;
        }
    }

    /**
     * Writes only ids and text fields; the byte and int fields other than the two ids are not
     * written. Null strings become the "¤" marker, so a reader cannot tell null from a field whose
     * value is "¤".
     */
    public static final byte[] serialize(Record r) throws IOException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(r.recordId);
            dos.writeInt(r.parentId);
            // The field order here is the wire format; a reader must read in the same order.
            dos.writeUTF(r.label != null ? r.label : "¤");
            dos.writeUTF(r.title == null ? "¤" : r.title);
            dos.writeUTF(r.body == null ? "¤" : r.body);
            dos.writeUTF(r.description != null ? r.description : "¤");
            dos.writeUTF(r.tag == null ? "¤" : r.tag);
            dos.writeUTF(r.alias != null ? r.alias : "¤");
            dos.writeUTF(r.address == null ? "¤" : r.address);
            dos.writeUTF(r.author != null ? r.author : "¤");
            dos.writeUTF(r.icon == null ? "¤" : r.icon);
            dos.writeUTF(r.note != null ? r.note : "¤");
            dos.flush();
        } catch (Exception e) {
            // Any write failure, including a string over writeUTF's 65535-byte limit, is passed on
            // to the caller.
            throw e;
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (dos != null) {
                dos.close();
            }
        }
        return baos.toByteArray();
    }
}
