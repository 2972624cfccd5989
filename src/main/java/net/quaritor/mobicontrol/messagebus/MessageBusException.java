/*
 * A checked exception that MessageBus throws when a listener fails; the listener's exception is
 * kept as the cause.
 */
package net.quaritor.mobicontrol.messagebus;

/**
 * A message could not be delivered: a listener failed on it.
 */
public class MessageBusException extends Exception {

    public MessageBusException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
