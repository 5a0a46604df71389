package tyg.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class BuddyInfoTest {

    @Test
    public void setFieldParsesNumericCodesAndKeepsTheLowByte() {
        BuddyInfo record = new BuddyInfo();
        record.setField(53, "42");
        record.setField(54, "7");
        record.setField(92, "3");
        record.setField(58, "300");
        record.setField(1, "ann");
        record.setField(999, "ignored");
        assertEquals(42, record.contactId);
        assertEquals(7, record.groupId);
        assertEquals(3, record.presence);
        assertEquals(44, record.phoneType);
        assertEquals("ann", record.detail);
        // The record counts as linked only once code 77 has been set.
        assertFalse(record.isLinked());
        record.setField(77, "555");
        assertTrue(record.isLinked());
    }

    @Test(expected = NumberFormatException.class)
    public void setFieldRefusesNonNumericTextForANumericCode() {
        new BuddyInfo().setField(60, "high");
    }

    @Test
    public void serializeWritesIdsThenTenStringsWithTheNullMarker() throws Exception {
        BuddyInfo record = new BuddyInfo("title", 2, 9, 0);
        record.setField(53, "5");
        record.setField(1, "name");
        record.setField(81, "zip");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(BuddyInfo.serialize(record)));
        assertEquals(5, in.readInt());
        // The second int is the constructor's third argument (9), not its second.
        assertEquals(9, in.readInt());
        String[] expected = {"title", "name", "\u00A4", "\u00A4", "\u00A4", "\u00A4", "\u00A4", "\u00A4", "\u00A4", "zip"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], in.readUTF());
        }
        assertEquals(0, in.available());
        assertEquals(2, record.type);
        assertNull(record.url);
    }
}
