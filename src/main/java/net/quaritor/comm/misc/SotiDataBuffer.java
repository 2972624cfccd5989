/*
 * Serialises message fields into one byte array and reads them back. Every typed write reserves
 * its size at the shared position through put, which grows the array and raises the length. Every
 * typed read goes through get, which checks the position plus the size against the length before
 * moving on. A caller therefore writes, calls rewind, and then reads the same fields in the same
 * order.
 */
package net.quaritor.comm.misc;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer that messages are written to and read from. One position serves both:
 * writes go in at it and move it on, growing the length; {@link #rewind()} brings it back to the
 * start for reading. Numbers are big-endian unless {@link #setBigEndian(boolean)} says otherwise.
 * A string is its UTF-8 byte count (-1 for null) and its bytes; a byte array is its length and
 * its bytes.
 */
public class SotiDataBuffer {

    private static final int DEFAULT_CAPACITY = 64;

    /**
     * Growth replaces this array with a larger copy, so an array obtained earlier from getRawData
     * no longer sees later writes.
     */
    private byte[] data;
    /**
     * This is the highest position ever written, or whatever setLength set, and reads may not go
     * past it.
     */
    private int length;
    private int position;
    private boolean bigEndian = true;

    public SotiDataBuffer() {
        this(DEFAULT_CAPACITY);
    }

    public SotiDataBuffer(final int capacity) {
        // The array is at least one byte, so the doubling in ensureCapacity always produces a
        // bigger array.
        data = new byte[Math.max(capacity, 1)];
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    public void setBigEndian(final boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /** The backing array; only its first {@link #getLength()} bytes hold data. */
    public byte[] getRawData() {
        return data;
    }

    public byte[] getArray() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(final int length) {
        // The array grows when needed, but shrinking the length below the position makes the next
        // read throw EOFException.
        ensureCapacity(length);
        this.length = length;
    }

    public int getCapacity() {
        return data.length;
    }

    public void ensureCapacity(final int capacity) {
        if (capacity > data.length) {
            // The array at least doubles: a 64-byte array asked for 70 becomes 128, and asked for
            // 200 becomes 200.
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        }
    }

    public int getPosition() {
        return position;
    }

    public void rewind() {
        position = 0;
    }

    public void clear() {
        position = 0;
        length = 0;
    }

    public void write(final byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    public void write(final byte[] bytes, final int offset, final int count) {
        ensureCapacity(position + count);
        System.arraycopy(bytes, offset, data, position, count);
        position += count;
        // Length never shrinks, so writing after rewind overwrites bytes in place.
        length = Math.max(length, position);
    }

    public void writeByte(final int value) throws IOException {
        put(Byte.BYTES).put((byte) value);
    }

    public void writeInt(final int value) throws IOException {
        put(Integer.BYTES).putInt(value);
    }

    public void writeUnsignedInt(final long value) throws IOException {
        // Only the low 32 bits are kept: 4294967295 is stored as -1, and readUnsignedInt reads it
        // back whole.
        put(Integer.BYTES).putInt((int) value);
    }

    public void writeLong(final long value) throws IOException {
        put(Long.BYTES).putLong(value);
    }

    public void writeFloat(final float value) throws IOException {
        put(Float.BYTES).putFloat(value);
    }

    public void writeDouble(final double value) throws IOException {
        put(Double.BYTES).putDouble(value);
    }

    public void writeString(final String value) throws IOException {
        if (value == null) {
            // A count of -1 marks null, and readString turns any negative count back into null.
            writeInt(-1);
        } else {
            // The count is in UTF-8 bytes, not characters, so "é" is written as a count of 2
            // followed by two bytes.
            writeByteArray(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void writeByteArray(final byte[] value) throws IOException {
        writeInt(value.length);
        write(value);
    }

    public byte readByte() throws IOException {
        return get(Byte.BYTES).get();
    }

    public int readInt() throws IOException {
        return get(Integer.BYTES).getInt();
    }

    public long readUnsignedInt() throws IOException {
        // The mask widens the value to the range 0..4294967295, so the bytes FF FF FF FF read as
        // 4294967295.
        return get(Integer.BYTES).getInt() & 0xFFFFFFFFL;
    }

    public long readLong() throws IOException {
        return get(Long.BYTES).getLong();
    }

    public float readFloat() throws IOException {
        return get(Float.BYTES).getFloat();
    }

    public double readDouble() throws IOException {
        return get(Double.BYTES).getDouble();
    }

    public String readString() throws IOException {
        final int count = readInt();
        return count < 0 ? null : new String(read(count), StandardCharsets.UTF_8);
    }

    public byte[] readByteArray() throws IOException {
        return read(readInt());
    }

    /** Reads the next count bytes. */
    public byte[] read(final int count) throws IOException {
        final byte[] bytes = new byte[count];
        get(count).get(bytes);
        return bytes;
    }

    private ByteBuffer put(final int count) {
        ensureCapacity(position + count);
        // The view is taken before the position moves, so it covers exactly the reserved bytes.
        final ByteBuffer view = view(count);
        position += count;
        length = Math.max(length, position);
        return view;
    }

    private ByteBuffer get(final int count) throws EOFException {
        // A failed check leaves the position unmoved; for example, readInt at position 6 with
        // length 8 needs bytes up to 10 and throws.
        if (count < 0 || position + count > length) {
            throw new EOFException("[SotiDataBuffer][read] " + count + " bytes at " + position + " past length " + length);
        }
        final ByteBuffer view = view(count);
        position += count;
        return view;
    }

    private ByteBuffer view(final int count) {
        // wrap shares the array rather than copying it, so the view's puts and gets act on data
        // directly, in the byte order set at the moment of this call.
        return ByteBuffer.wrap(data, position, count).order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }
}
