/*
 * The delivery policy for MessageBus, held as two shared instances that differ only in whether a
 * listener failure ends the delivery.
 */
package net.quaritor.mobicontrol.messagebus;

/**
 * How a message is delivered when one of its listeners fails.
 */
public final class Senders {

    /**
     * The constructor is private, so these two are the only instances and callers reach them
     * through the factory methods.
     */
    private static final Senders STOP_ON_FAILURE = new Senders(false);
    private static final Senders CONTINUE_ON_FAILURE = new Senders(true);

    private final boolean continueOnFailure;

    private Senders(final boolean continueOnFailure) {
        this.continueOnFailure = continueOnFailure;
    }

    /**
     * The first failing listener stops the delivery.
     */
    public static Senders stopOnFailure() {
        return STOP_ON_FAILURE;
    }

    /**
     * Every listener receives the message, whichever of them fail.
     */
    public static Senders continueOnFailure() {
        return CONTINUE_ON_FAILURE;
    }

    /**
     * Package-private, so only code in the bus's package reads the policy.
     */
    boolean isContinueOnFailure() {
        return continueOnFailure;
    }
}
