/*
 * Thrown by AsyncFileStorage.add, with the IOException of an earlier failed write to the same path
 * as its cause.
 */
package net.quaritor.comm.asyncfile;

/**
 * A received block could not be saved: an earlier write to its file failed.
 */
public class AsyncFileStorageException extends Exception {

    public AsyncFileStorageException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
