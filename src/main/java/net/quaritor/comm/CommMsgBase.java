/*
 * Frames every message: store serialises the subclass body into a separate buffer first, so that
 * the total size is known, then writes size, type and flags followed by the body; read rewinds the
 * buffer, skips size and type, takes the flags and hands the rest to the subclass.
 */
package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * A message of the deployment-server protocol: its size (counting itself), type and flags, then
 * its body. Subclasses store and read their bodies.
 */
public class CommMsgBase {

    public static final int HEADER_SIZE = 12;
    private static final int FLAG_NOTIFY = 1;
    private static final int FLAG_RESPONSE = 2;

    private final int type;
    private int flags;

    public CommMsgBase(final int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public boolean isNotify() {
        return (flags & FLAG_NOTIFY) != 0;
    }

    public void setNotify() {
        flags |= FLAG_NOTIFY;
    }

    public boolean isResponse() {
        return (flags & FLAG_RESPONSE) != 0;
    }

    public void setResponse() {
        flags |= FLAG_RESPONSE;
    }

    public void store(final SotiDataBuffer buffer) throws IOException {
        final SotiDataBuffer body = new SotiDataBuffer();
        storeBody(body);
        // The size counts the header too: a 20-byte body gives 32.
        buffer.writeInt(HEADER_SIZE + body.getLength());
        buffer.writeInt(type);
        buffer.writeInt(flags);
        buffer.write(body.getRawData(), 0, body.getLength());
    }

    public void read(final SotiDataBuffer buffer) throws IOException {
        // Rewinding means the buffer must hold this message from its first byte; the type read is
        // discarded because the subclass fixed it in its constructor.
        buffer.rewind();
        buffer.readInt();
        buffer.readInt();
        flags = buffer.readInt();
        readBody(buffer);
    }

    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
    }

    protected void readBody(final SotiDataBuffer buffer) throws IOException {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", flags=" + flags + "}";
    }
}
