/*
 * Checks that SotiDataBuffer round-trips every value type in both byte orders. It also checks the
 * big-endian default, the behaviour at the end of the data, and the field order that
 * RunningProcessDetailsInfo serializes.
 */
package net.quaritor.comm.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.EOFException;
import java.io.IOException;

import net.quaritor.mobicontrol.appcontrol.appinfo.RunningProcessDetailsInfo;

import org.junit.Test;

public class SotiDataBufferTest {

    @Test
    public void valuesReadBackInEitherByteOrder() throws IOException {
        for (boolean bigEndian : new boolean[]{true, false}) {
            // A capacity of 1 makes every write after the first byte grow the buffer.
            final SotiDataBuffer buffer = new SotiDataBuffer(1);
            buffer.setBigEndian(bigEndian);
            buffer.writeInt(-7);
            // 0xFFFFFFF0 does not fit a signed int; written as an unsigned int, it comes back as
            // the same long.
            buffer.writeUnsignedInt(0xFFFFFFF0L);
            buffer.writeLong(1L << 40);
            buffer.writeFloat(1.5f);
            buffer.writeDouble(-2.25);
            buffer.writeByte(0x7F);
            // A non-ASCII string and a null string both come back unchanged, the null one as null.
            buffer.writeString("zürich");
            buffer.writeString(null);
            buffer.writeByteArray(new byte[]{1, 2, 3});
            buffer.rewind();

            assertEquals(-7, buffer.readInt());
            assertEquals(0xFFFFFFF0L, buffer.readUnsignedInt());
            assertEquals(1L << 40, buffer.readLong());
            assertEquals(1.5f, buffer.readFloat(), 0f);
            assertEquals(-2.25, buffer.readDouble(), 0);
            assertEquals(0x7F, buffer.readByte());
            assertEquals("zürich", buffer.readString());
            assertNull(buffer.readString());
            assertArrayEquals(new byte[]{1, 2, 3}, buffer.readByteArray());
        }
    }

    @Test
    public void theSizeIsBigEndianByDefaultAndReadingPastTheLengthFails() throws IOException {
        final SotiDataBuffer buffer = new SotiDataBuffer();
        buffer.writeInt(6);
        // The raw array can be longer than what was written, so it is cut to getLength; 6 is
        // stored as 0,0,0,6.
        assertArrayEquals(new byte[]{0, 0, 0, 6}, java.util.Arrays.copyOf(buffer.getRawData(), buffer.getLength()));
        buffer.rewind();
        buffer.readInt();
        try {
            // Only four bytes were written, so the next read must throw EOFException.
            buffer.readByte();
            org.junit.Assert.fail();
        } catch (EOFException expected) {
            // clear empties the buffer back to a length of 0.
            buffer.clear();
            assertEquals(0, buffer.getLength());
        }
    }

    @Test
    public void runningProcessDetailsReadBackInTheirWireOrder() throws IOException {
        final RunningProcessDetailsInfo info = new RunningProcessDetailsInfo();
        info.setPackages(new String[]{"a.b", "c.d"});
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so reading it back as an unsigned
        // int shows the field is written unsigned.
        info.setMemDalvik(3000000000L);
        info.setMemNative(2);
        info.setMemOther(3);
        info.setCondition(1);
        info.setCauseComponentName("a.b/.Main");
        info.setConditionMsg("not responding");

        final SotiDataBuffer buffer = info.serialize(new SotiDataBuffer());
        buffer.rewind();

        // The package count comes first, then each name, then the memory figures, the condition,
        // the component and the message.
        assertEquals(2, buffer.readInt());
        assertEquals("a.b", buffer.readString());
        assertEquals("c.d", buffer.readString());
        assertEquals(3000000000L, buffer.readUnsignedInt());
        assertEquals(2, buffer.readUnsignedInt());
        assertEquals(3, buffer.readUnsignedInt());
        assertEquals(1, buffer.readInt());
        assertEquals("a.b/.Main", buffer.readString());
        assertEquals("not responding", buffer.readString());
        // Reading ends exactly at the length, so nothing else was written.
        assertEquals(buffer.getLength(), buffer.getPosition());
    }
}
