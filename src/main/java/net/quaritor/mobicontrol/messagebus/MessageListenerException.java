/*
 * The checked exception a listener throws to signal failure; MessageBus catches only this type and
 * wraps it in MessageBusException.
 */
package net.quaritor.mobicontrol.messagebus;

public class MessageListenerException extends Exception {

    public MessageListenerException(final String message) {
        super(message);
    }

    public MessageListenerException(final Throwable cause) {
        super(cause);
    }

    public MessageListenerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
