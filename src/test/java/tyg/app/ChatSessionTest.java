/*
 * Checks the ChatSession wire format in both directions. A packet carrying int, long, string,
 * short and byte[] entries is written with toBytes, read back with readFrom, and compared through
 * the typed getters. A hand-built packet whose entry claims more bytes than its body holds must be
 * rejected.
 */
package tyg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class ChatSessionTest {

    @Test
    public void fieldsOfEachTypeAreWrittenAndReadBack() throws Exception {
        ChatSession packet = new ChatSession((short) 420);
        packet.setVersion((short) 3);
        packet.put(new ChatItem((short) 1, -70000));
        packet.put(new ChatItem((short) 2, 1234567890123L));
        // The non-ASCII letter checks that string entries keep characters beyond ASCII through the
        // round trip.
        packet.put(new ChatItem((short) 3, "h\u00e9llo"));
        packet.put(new ChatItem((short) 4, (short) -2));
        packet.put(new ChatItem((short) 5, new byte[] {9}));
        ChatSession copy = new ChatSession();
        copy.readFrom(new ByteArrayInputStream(packet.toBytes()));
        assertEquals(420, copy.getPacketId());
        assertEquals(3, copy.getVersion());
        assertEquals(5, copy.getEntryCount());
        assertEquals(new Integer(-70000), copy.getInt((short) 1));
        assertEquals(new Long(1234567890123L), copy.getEntryTimestamp((short) 2));
        assertEquals("h\u00e9llo", copy.getString((short) 3));
        assertEquals(new Short((short) -2), copy.getEntryShort((short) 4));
        // getInt also reads a short entry, widening -2 to an Integer.
        assertEquals(new Integer(-2), copy.getInt((short) 4));
        assertEquals(new Byte((byte) 9), copy.getEntryByte((short) 5));
        // Asking for a key that was never put gives null rather than throwing.
        assertNull(copy.getString((short) 6));
    }

    @Test
    public void anEntryLargerThanTheBodyIsRefused() {
        byte[] bytes = {2, 0, 1, 0, 0, 0, 0, 0, 8, 0, 7, 0, 0, 0, 3, 1, 2};
        try {
            new ChatSession().readFrom(new ByteArrayInputStream(bytes));
            fail("entry of 3 bytes in a body of 8 was accepted");
        } catch (Exception e) {
            // The class is compared exactly, so a subclass such as EOFException would fail the
            // test.
            assertEquals(IOException.class, e.getClass());
        }
    }
}
