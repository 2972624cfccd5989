/*
 * Tests MessageBus delivery and failure handling with a child injector that binds a subscriber
 * annotated for a test destination. One test checks that a sent message reaches that subscriber
 * alone and as the same object. The other puts an always-failing listener ahead of the subscriber
 * to see where delivery stops, with and without the continue-on-failure sender option.
 */
package net.quaritor.mobicontrol.messagebus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageBusTest {

    private static final String DESTINATION = "net.quaritor.mobicontrol.test";

    private Injector injector;
    private MessageBus messageBus;

    /**
     * The subscriber keeps every message it receives, in arrival order, so tests can count them
     * and compare identity.
     */
    @SubscribeTo(destinations = DESTINATION)
    static class Subscriber implements MessageListener {
        final List<Message> received = new ArrayList<Message>();

        @Override
        public void receive(final Message message) {
            received.add(message);
        }
    }

    /**
     * This listener always throws, to test how the bus reacts to a failing listener.
     */
    static class Failing implements MessageListener {
        @Override
        public void receive(final Message message) throws MessageListenerException {
            throw new MessageListenerException("failed");
        }
    }

    @Before
    public void setUp() {
        injector = BaseApplication.getInjector().createChildInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // As an eager singleton the subscriber is created together with the injector,
                // before any message is sent. Every later getInstance call returns that same
                // object.
                bind(Subscriber.class).asEagerSingleton();
            }
        });
        messageBus = injector.getInstance(MessageBus.class);
    }

    @Test
    public void aBoundSubscriberReceivesMessagesSentToItsDestination() throws Exception {
        final Message message = Message.forDestinationAndAction(DESTINATION, "apply");
        messageBus.sendMessage(message);
        // A silent send to another destination must not reach the subscriber, so the count stays
        // at one.
        messageBus.sendMessageSilently("net.quaritor.mobicontrol.other");

        assertEquals(1, injector.getInstance(Subscriber.class).received.size());
        assertSame(message, injector.getInstance(Subscriber.class).received.get(0));
    }

    @Test
    public void aFailingListenerStopsDeliveryUnlessTheSenderContinues() {
        final Subscriber subscriber = injector.getInstance(Subscriber.class);
        // The subscriber is re-registered after the failing listener so that it comes second in
        // delivery order.
        messageBus.unregisterListener(DESTINATION, subscriber);
        messageBus.registerListener(DESTINATION, new Failing());
        messageBus.registerListener(DESTINATION, subscriber);
        final Message message = Message.forDestinationAndAction(DESTINATION, "apply");

        try {
            messageBus.sendMessage(message);
            fail();
        } catch (MessageBusException e) {
            assertTrue(e.getCause() instanceof MessageListenerException);
        }
        // A silent send hides the failure but still stops delivery before the subscriber, so
        // nothing is received.
        messageBus.sendMessageSilently(message);
        assertEquals(0, subscriber.received.size());

        // With continueOnFailure, delivery goes on past the failing listener and the subscriber
        // gets the message.
        messageBus.sendMessageSilently(message, Senders.continueOnFailure());
        assertEquals(1, subscriber.received.size());
    }
}
