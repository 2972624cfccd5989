/*
 * Reads and writes length-prefixed frames over a GuardedSocket. Each frame starts with a 4-byte
 * big-endian size that counts the prefix itself, so read first fills sizeHolder, decodes it
 * through intBuffer, then reads the rest of the frame after the prefix into one SotiDataBuffer.
 * write sends a buffer's bytes unchanged, trusting the caller to have stored the prefix. Calls to
 * read must not overlap, because every read reuses the same sizeHolder.
 */
package net.quaritor.comm.communication.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.quaritor.comm.misc.SotiDataBuffer;

public class MobiControlWireProtocol implements WireProtocol {
    private static final int END_OF_STREAM = -1;
    private static final int INT_SIZE = 4;

    private final GuardedSocket socket;
    private final byte[] sizeHolder = new byte[INT_SIZE];
    /**
     * Shares its storage with sizeHolder, so filling sizeHolder is enough to decode the size; a
     * wrapped ByteBuffer defaults to big-endian order.
     */
    private final IntBuffer intBuffer;

    public MobiControlWireProtocol(final GuardedSocket socket) {
        this.socket = socket;
        ByteBuffer byteBuffer = ByteBuffer.wrap(sizeHolder);
        intBuffer = byteBuffer.asIntBuffer();
    }

    @Override
    public SotiDataBuffer read() throws IOException {
        SotiDataBuffer result;
        final int packetSize = readPacketSize();

        if (packetSize < 0) {
            result = null;
        } else {
            result = new SotiDataBuffer(sizeHolder.length + packetSize);
            result.write(sizeHolder);
            result.ensureCapacity(packetSize);
            // The prefix already sits in the first 4 bytes, so only packetSize - 4 more are read.
            // For example, a size of 10 copies 4 prefix bytes and reads 6 payload bytes at offset
            // 4.
            readBytes(result.getRawData(), INT_SIZE, packetSize - INT_SIZE);
            result.setLength(packetSize);
            result.rewind();
        }

        return result;
    }

    private void readBytes(byte[] dataBuffer, int offset, final int length) throws IOException {
        int packetBytesRead;
        int totalRead = 0;
        int toRead = length;

        // A socket read may return fewer bytes than asked for, so this loops until exactly length
        // bytes have arrived; end of stream part-way through a frame is an error, not a short
        // result.
        while (totalRead < length) {
            packetBytesRead = socket.read(dataBuffer, offset, toRead);

            if (packetBytesRead != END_OF_STREAM) {
                totalRead += packetBytesRead;
                offset += packetBytesRead;
                toRead -= packetBytesRead;
            } else {
                throw new EOFException("[MobiControlWireProtocol][read] connection closed by peer");
            }
        }
    }

    private int readPacketSize() throws IOException {
        readBytes(sizeHolder, 0, sizeHolder.length);

        ((Buffer) intBuffer).rewind();
        final int packetSize = intBuffer.get();

        // Anything below 6 is rejected as corrupt before any buffer is allocated.
        if (packetSize < 6) {
            throw new IOException("[MobiControlWireProtocol][read] Invalid packet size: " + packetSize);
        }
        return packetSize;
    }

    @Override
    public void write(SotiDataBuffer data) throws IOException {
        socket.write(data.getRawData(), 0, data.getLength());
    }
}
