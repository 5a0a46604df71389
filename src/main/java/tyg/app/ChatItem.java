package tyg.app;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;

/**
 * One item of the program. As a packet field it holds an id and the encoded bytes of its value: an
 * int in 4 bytes, a long in 8 and a short in 2, big-endian, a String in UTF-8; a number is read
 * back from however many bytes it has. As a cached resource (an emoticon kept in an "e" record
 * store) it holds kind, name, id, text, its image or frames and the raw data.
 */
public final class ChatItem {

    private short fieldId;
    private byte[] bytes;

    public int kind;
    public String name;
    public String id;
    public String text;
    public Image image;
    public Image[] frames;
    public byte[] data;

    public ChatItem() {
    }

    public ChatItem(short fieldId, byte[] bytes) {
        this.fieldId = fieldId;
        this.bytes = bytes;
    }

    public ChatItem(short fieldId, int value) {
        this(fieldId, encode(value, 4));
    }

    public ChatItem(short fieldId, long value) {
        this(fieldId, encode(value, 8));
    }

    public ChatItem(short fieldId, short value) {
        this(fieldId, encode(value, 2));
    }

    public ChatItem(short fieldId, String value) {
        this(fieldId, utf8(value));
    }

    public ChatItem(int kind, String name, String id, String text, Image image, Image[] frames, byte[] data) {
        this.kind = kind;
        this.name = name;
        this.id = id;
        this.text = text;
        this.image = image;
        this.frames = frames;
        this.data = data;
    }

    private static byte[] encode(long value, int length) {
        byte[] out = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>= 8;
        }
        return out;
    }

    private static byte[] utf8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    /** The big-endian, sign-extended value of the field's bytes, whatever their number. */
    private long decode() {
        long value = bytes.length > 0 ? bytes[0] : 0;
        for (int i = 1; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public short getId() {
        return fieldId;
    }

    public int getSize() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Long getTimestamp() {
        return new Long(decode());
    }

    public Integer getIntValue() {
        return new Integer((int) decode());
    }

    public Short getShortValue() {
        return new Short((short) decode());
    }

    public Byte getByteValue() {
        return new Byte((byte) decode());
    }

    public String getText() {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }
}
