/*
 * A checked exception for agent operations, with an optional cause kept for the stack trace.
 */
package net.quaritor.mobicontrol;

/**
 * A failure of one of the agent's own operations.
 */
public class MobiControlException extends Exception {

    public MobiControlException(final String message) {
        super(message);
    }

    public MobiControlException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
