/*
 * Routes messages by destination string to the listeners registered for that destination, either
 * synchronously on the caller's thread or posted to the main looper. Listeners live in a
 * concurrent map of copy-on-write lists, so registration and delivery can run on different
 * threads, and a listener added during a delivery is not seen by that delivery. Subscribers can
 * also be registered from their SubscribeTo annotations. A Senders policy decides whether a
 * failing listener stops the delivery or is logged while the remaining listeners still run.
 */
package net.quaritor.mobicontrol.messagebus;

import android.os.Handler;
import android.os.Looper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * The agent's message bus: delivers each message to the listeners registered for its destination,
 * in the order they registered.
 */
@Singleton
public class MessageBus {

    /**
     * A list is created once per destination, and this class never removes it, so a destination
     * whose listeners were all unregistered keeps an empty list.
     */
    private final Map<String, List<MessageListener>> listeners = new ConcurrentHashMap<String, List<MessageListener>>();
    /**
     * Bound to the main looper, so async messages are delivered on the main thread whichever
     * thread sent them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Logger logger;

    @Inject
    public MessageBus(final Logger logger) {
        this.logger = logger;
    }

    public void registerListener(final String destination, final MessageListener listener) {
        List<MessageListener> registered = listeners.get(destination);
        if (registered == null) {
            // putIfAbsent followed by a second read means two threads registering the first
            // listener for a destination end up sharing one list, so neither listener is lost.
            listeners.putIfAbsent(destination, new CopyOnWriteArrayList<MessageListener>());
            registered = listeners.get(destination);
        }
        // Adding the same listener twice keeps both entries, and that listener then receives each
        // message twice.
        registered.add(listener);
    }

    public void unregisterListener(final String destination, final MessageListener listener) {
        final List<MessageListener> registered = listeners.get(destination);
        if (registered != null) {
            // Drops only the first occurrence of the listener; an unknown destination or listener
            // is ignored.
            registered.remove(listener);
        }
    }

    /**
     * Registers the listener for each destination its class and superclasses name in {@link SubscribeTo}.
     */
    public void registerSubscriber(final MessageListener listener) {
        // Walks up to Object, so annotations on superclasses count too; a destination named at two
        // levels registers the listener twice.
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            final SubscribeTo subscribeTo = type.getAnnotation(SubscribeTo.class);
            if (subscribeTo != null) {
                for (String destination : subscribeTo.destinations()) {
                    registerListener(destination, listener);
                }
            }
        }
    }

    /**
     * Delivers the message to its listeners; the first that fails stops the delivery.
     */
    public void sendMessage(final Message message) throws MessageBusException {
        send(message, Senders.stopOnFailure());
    }

    public void sendMessageSilently(final Message message) {
        sendMessageSilently(message, Senders.stopOnFailure());
    }

    public void sendMessageSilently(final Message message, final Senders senders) {
        try {
            send(message, senders);
        } catch (MessageBusException e) {
            // The failure is logged with its cause and not rethrown, so callers of the silent
            // variants never see a listener's checked exception.
            logger.error("[MessageBus][sendMessageSilently] " + message, e);
        }
    }

    public void sendMessageSilently(final String destination) {
        // Sends a message with a null action and empty extras to the destination.
        sendMessageSilently(Message.forDestinationAndAction(destination, null));
    }

    /**
     * Delivers the message later, on the main thread.
     */
    public void sendMessageAsync(final Message message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the stop-on-failure policy; a failure is only logged, because no caller is
                // left to throw to.
                sendMessageSilently(message);
            }
        });
    }

    private void send(final Message message, final Senders senders) throws MessageBusException {
        final List<MessageListener> registered = listeners.get(message.getDestination());
        if (registered == null) {
            // No listener was ever registered for this destination, so the message is dropped
            // without any error.
            return;
        }
        MessageBusException failure = null;
        for (MessageListener listener : registered) {
            try {
                // Only MessageListenerException is caught; a runtime exception from a listener
                // propagates out and ends the delivery under either policy.
                listener.receive(message);
            } catch (MessageListenerException e) {
                failure = new MessageBusException("[MessageBus][send] " + listener + " failed on " + message, e);
                if (!senders.isContinueOnFailure()) {
                    throw failure;
                }
                // Under continue-on-failure the loop goes on and each failure replaces the one
                // kept before; with two failing listeners, both are logged and only the second is
                // thrown after the loop.
                logger.error("[MessageBus][send] listener failed, delivery goes on", e);
            }
        }
        if (failure != null) {
            // Continue-on-failure still reports a failure to the caller, but only once every
            // listener has run.
            throw failure;
        }
    }
}
