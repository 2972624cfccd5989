/*
 * Wraps a connected socket's two streams behind separate locks: concurrent reads queue on one
 * lock, concurrent writes on the other, and neither direction waits for the other. close takes no
 * lock, so it can run while a read is blocked.
 */
package net.quaritor.comm.communication.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket that one reader thread and one writer thread share, and that any thread may close.
 * A read returns -1 at the end of the stream.
 */
public class GuardedSocket {

    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    public GuardedSocket(final Socket socket) throws IOException {
        this.socket = socket;
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public int read(final byte[] data, final int offset, final int length) throws IOException {
        synchronized (readLock) {
            return input.read(data, offset, length);
        }
    }

    public void write(final byte[] data, final int offset, final int length) throws IOException {
        synchronized (writeLock) {
            output.write(data, offset, length);
            // Flushed while still holding the lock, so each write is pushed out whole before
            // another thread's write starts.
            output.flush();
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
