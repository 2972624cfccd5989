/*
 * Recognizes a remote-control packet at the start of a received byte range by reading its
 * eight-byte header: a big-endian size, then a type that must equal 100.
 */
package net.quaritor.remotecontrol;

import java.nio.ByteBuffer;

/**
 * A remote-control packet: the protocol's header with the remote-control type.
 */
public final class PocketCommMsg {

    public static final int TYPE = 100;
    private static final int HEADER_SIZE = 8;

    private PocketCommMsg() {
    }

    /**
     * @return the packet's size when the data hold a remote-control packet, 0 otherwise
     */
    public static int getMsgSize(final byte[] data, final int offset, final int length) {
        if (length < HEADER_SIZE) {
            return 0;
        }
        final ByteBuffer header = ByteBuffer.wrap(data, offset, HEADER_SIZE);
        final int size = header.getInt();
        // The header 0,0,0,9,0,0,0,100 with a length of 9 gives 9; a length of 8 or any other type
        // gives 0.
        return header.getInt() == TYPE && size <= length ? size : 0;
    }
}
