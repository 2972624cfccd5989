/*
 * Each received block becomes a task on one writer thread, so all blocks are written one at a time
 * in the order add was called. add rethrows any failure recorded for the path, then queues a copy
 * of the block's bytes and its file position. write runs on the writer thread, fills the receive
 * temporary file and, on the last block, moves that file over the target. A failed write records
 * its IOException in failures, where the next add for that path finds it.
 */
package net.quaritor.comm.asyncfile;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.handlers.FileInfoHandler;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Saves the blocks of files received from the deployment server on its own thread, so that the
 * connection goes on reading. Each block goes into the file's receive temporary file at its
 * offset; the last block (status 200) turns the temporary file into the file.
 */
@Singleton
public class AsyncFileStorage {

    public static final int LAST_BLOCK = 200;

    private final Logger logger;
    /**
     * Filled by the writer thread and emptied by callers of add, so it must be a concurrent map.
     */
    private final Map<String, IOException> failures = new ConcurrentHashMap<String, IOException>();
    private ExecutorService writer = Executors.newSingleThreadExecutor();

    @Inject
    public AsyncFileStorage(final Logger logger) {
        this.logger = logger;
    }

    /** Saves the block into the file the message names. */
    public void add(final CommFileBlockMsg msg) throws AsyncFileStorageException {
        add(msg, msg.getRealFileName());
    }

    /**
     * Saves the block into the file at path.
     * @throws AsyncFileStorageException when an earlier block of that file could not be written
     */
    public synchronized void add(final CommFileBlockMsg msg, final String path) throws AsyncFileStorageException {
        // remove, not get, so each failure is thrown once and later adds for the path go ahead.
        final IOException failure = failures.remove(path);
        if (failure != null) {
            throw new AsyncFileStorageException("[AsyncFileStorage][add] writing " + path + " failed", failure);
        }
        // Copied when queued so the pending write does not share the message's buffer; only the
        // first getLength bytes belong to the block.
        final byte[] data = Arrays.copyOf(msg.getBuffer().getRawData(), msg.getBuffer().getLength());
        // Cast before multiplying so a large block index cannot overflow int; offset 3 lands at
        // byte 3 * BLOCK_SIZE.
        final long position = (long) msg.getOffset() * CommFileBlockMsg.BLOCK_SIZE;
        final boolean last = msg.getStatus() == LAST_BLOCK;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                write(path, position, data, last);
            }
        });
    }

    /** Drops the blocks not yet written. */
    public synchronized void clear() {
        writer.shutdownNow();
        // add and clear hold the same lock, so add never queues on the executor that shutdownNow
        // has just stopped and emptied.
        writer = Executors.newSingleThreadExecutor();
        failures.clear();
    }

    private void write(final String path, final long position, final byte[] data, final boolean last) {
        final File temp = new File(FileInfoHandler.getReceiveTempFileName(path));
        try {
            final RandomAccessFile file = new RandomAccessFile(temp, "rw");
            try {
                file.seek(position);
                file.write(data);
            } finally {
                file.close();
            }
            if (last) {
                final File target = new File(path);
                // The old target is deleted before the rename; when renameTo still returns false,
                // the IOException below records the failure like a failed write.
                target.delete();
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot replace " + path);
                }
            }
            logger.debug("[AsyncFileStorage][write] %d bytes at %d of %s", data.length, position, path);
        } catch (IOException e) {
            logger.error("[AsyncFileStorage][write] " + path, e);
            failures.put(path, e);
        }
    }
}
