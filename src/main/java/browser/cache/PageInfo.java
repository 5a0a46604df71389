package browser.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A flat record filled by numeric attribute codes; the integer ids default to -1 until they are
 * set.
 */
public final class PageInfo {

    public int recordId = -1;
    public int sortOrder = -1;
    public int parentId = -1;
    public byte mode;
    public byte status;
    public byte flags;
    public byte category;
    public byte priority;
    public byte encoding;
    public byte dataSize;
    public byte level;
    public String label;
    public String url;
    public String title;
    public String description;
    public String author;
    public String language;
    public String keywords;
    public String tags;
    public String note;
    public String footer;
    public String summary;
    public String path;
    public String extra;
    public int type;
    public boolean secure;
    public int depth;
    public int count;

    public PageInfo() {
    }

    /**
     * The level value is stored in dataSize, not level, and category is not used; sequence becomes
     * the sort order.
     */
    public PageInfo(String url, int level, int sequence, int category) {
        this.type = 1;
        this.url = url;
        this.sortOrder = sequence;
        this.dataSize = (byte) level;
    }

    /**
     * Only the label and sort order are stored; secured and count are not used.
     */
    public PageInfo(String label, int level, boolean secured, int count) {
        this.label = label;
        this.sortOrder = level;
    }

    /**
     * Any nonzero level lowers the depth by one and level 0 raises it; direction is not used.
     */
    public final void adjustDepth(int level, int direction) {

        if (level == 0) {
            depth++;
        } else {
            depth--;
        }

    }

    /**
     * Title, url, note and language are not counted as content.
     */
    public final boolean hasContent() {

        if (description == null && author == null && summary == null
            && keywords == null && tags == null && footer == null) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Unknown codes are ignored. Numeric values go through Integer.parseInt, so text that is not a
     * number throws, and byte fields keep only the low 8 bits.
     */
    public final void setAttribute(int index, String value) {

        switch (index) {
            case 1:
                title = value;
                break;
            case 2:
                note = value;
                break;
            case 4:
                url = value;
                break;
            case 53:
                recordId = Integer.parseInt(value);
                break;
            case 54:
                sortOrder = Integer.parseInt(value);
                break;
            case 55:
                label = value;
                break;
            case 57:
                description = value;
                break;
            case 58:
                encoding = (byte) Integer.parseInt(value);
                break;
            case 59:
                author = value;
                break;
            case 60:
                priority = (byte) Integer.parseInt(value);
                break;
            case 69:
                dataSize = (byte) Integer.parseInt(value);
                break;
            case 70:
                flags = (byte) Integer.parseInt(value);
                break;
            case 75:
                summary = value;
                break;
            case 76:
                status = (byte) Integer.parseInt(value);
                break;
            case 77:
                keywords = value;
                break;
            case 78:
                category = (byte) Integer.parseInt(value);
                break;
            case 79:
                tags = value;
                break;
            case 80:
                level = (byte) Integer.parseInt(value);
                break;
            case 81:
                footer = value;
                break;
            case 82:
                mode = (byte) Integer.parseInt(value);
                break;
            case 91:
                language = value;
                break;
            case 92:
                count = Integer.parseInt(value);
                break;
            default:
                break;
        }

    }

    /**
     * Returns null when writing fails, since the exception is ignored. Fields are written in a
     * fixed order, and null strings are replaced by a marker character, so a reader must follow
     * the same order.
     */
    public static final byte[] toBytes(PageInfo page) throws IOException {

        ByteArrayOutputStream arrayOutputStream = null;
        DataOutputStream dataStream = null;
        byte[] data = null;

        try {

            arrayOutputStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(arrayOutputStream);
            dataStream.writeInt(page.recordId);
            dataStream.writeInt(page.sortOrder);
            dataStream.writeUTF(page.url != null ? page.url : "¤");
            dataStream.writeUTF(page.title == null ? "¤" : page.title);
            dataStream.writeUTF(page.description == null ? "¤" :
                                page.description);
            dataStream.writeUTF(page.author != null ? page.author : "¤");
            dataStream.writeUTF(page.summary == null ? "¤" :
                                page.summary);
            dataStream.writeUTF(page.keywords != null ? page.keywords :
                                "¤");
            dataStream.writeUTF(page.tags == null ? "¤" : page.tags);
            dataStream.writeUTF(page.language != null ? page.language :
                                "¤");
            dataStream.writeUTF(page.note == null ? "¤" : page.note);
            dataStream.writeUTF(page.footer != null ? page.footer : "¤");
            dataStream.flush();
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
