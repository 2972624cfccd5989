/*
 * The callback MessageBus calls for each delivered message; throwing MessageListenerException
 * counts as a failed delivery.
 */
package net.quaritor.mobicontrol.messagebus;

/**
 * Receives the messages sent to the destinations it is registered for.
 */
public interface MessageListener {

    void receive(Message message) throws MessageListenerException;
}
