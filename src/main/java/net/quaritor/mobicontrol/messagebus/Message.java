/*
 * The value that MessageBus routes on its destination; the action and the Bundle let listeners on
 * one destination tell messages apart.
 */
package net.quaritor.mobicontrol.messagebus;

import android.os.Bundle;

/**
 * A message on the agent's bus: a destination, an action and extra data.
 */
public class Message {

    private final String destination;
    private final String action;
    private final Bundle extraData;

    public Message(final String destination, final String action, final Bundle extraData) {
        this.destination = destination;
        this.action = action;
        // A null bundle becomes an empty one, so getExtraData never returns null and callers can
        // read extras without checking.
        this.extraData = extraData == null ? new Bundle() : extraData;
    }

    /**
     * Creates a message with empty extras; the action may be null, as sendMessageSilently(String)
     * passes it.
     */
    public static Message forDestinationAndAction(final String destination, final String action) {
        return new Message(destination, action, null);
    }

    public String getDestination() {
        return destination;
    }

    public String getAction() {
        return action;
    }

    public Bundle getExtraData() {
        return extraData;
    }

    public boolean isSameDestination(final String otherDestination) {
        // Throws NullPointerException when this message's destination is null; a null argument
        // just gives false.
        return destination.equals(otherDestination);
    }

    public boolean isSameAction(final String otherAction) {
        // A null action never matches anything, not even a null argument.
        return action != null && action.equals(otherAction);
    }

    @Override
    public String toString() {
        return "Message{destination=" + destination + ", action=" + action + ", extraData=" + extraData + "}";
    }
}
