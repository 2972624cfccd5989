package net.quaritor.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.standin.DeploymentServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the agent's service against the deployment-server stand-in on this machine.
 */
public final class ServerTestSupport {

    /** A port of its own for each checkout, so that checkouts can run their tests side by side. */
    public static final String ADDRESS = "127.0.0.1:" + (40000 + Math.abs(System.getProperty("user.dir").hashCode() % 10000));

    private ServerTestSupport() {
    }

    public static <T> T get(final Class<T> type) {
        return BaseApplication.getInjector().getInstance(type);
    }

    /** Points the agent at the stand-in, starts the stand-in and the agent's service. */
    public static DeploymentServerStandIn startServer() throws Exception {
        get(SettingsStorage.class).setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(ADDRESS));
        final DeploymentServerStandIn server = new DeploymentServerStandIn(get(ConnectionSettings.class));
        Robolectric.setupService(MobiControlService.class);
        return server;
    }

    /** Connects the agent and takes its device info from the stand-in. */
    public static void connect(final DeploymentServerStandIn server) throws Exception {
        get(MessageBus.class).sendMessage(ServiceCommand.CONNECT.asMessage());
        assertEquals(CommDevInfoMsg.TYPE, typeOf(server.receive(10000)));
        awaitState(StateId.CONNECTED);
    }

    /**
     * Reads the type from the packet's header: it rewinds to the start, skips the leading size int
     * and returns the second int, the same size-then-type layout that PocketCommMsg checks.
     */
    public static int typeOf(final SotiDataBuffer packet) throws Exception {
        packet.rewind();
        packet.readInt();
        return packet.readInt();
    }

    public static void awaitState(final StateId state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return get(StateMachineApi.class).getCurrentState() == state;
            }
        });
    }

    public static void await(final Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once, so a slow condition still fails about ten seconds after the
        // first call; a condition that is already true returns without sleeping.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Polls every 20 ms; because fail throws, the loop never runs more than one poll past
            // the deadline.
            Thread.sleep(20);
        }
    }

    /** @return true when the agent has logged a line that starts with the text */
    public static boolean logged(final String text) {
        // Only entries logged under the mobicontrol tag are searched, and a match needs the text
        // at the start of the message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mobicontrol")) {
            if (item.msg.startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    /** Records the messages sent to the given destinations. */
    public static final class Recorder implements MessageListener {
        /**
         * The list is synchronized because the bus may deliver on another thread while a test
         * reads it.
         */
        public final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

        public Recorder(final String... destinations) {
            for (String destination : destinations) {
                get(MessageBus.class).registerListener(destination, this);
            }
        }

        @Override
        public void receive(final Message message) {
            messages.add(message);
        }

        /**
         * Returns the first recorded message for the destination, so waiting twice on one
         * destination returns the earlier message rather than a newer one.
         */
        public Message awaitMessage(final String destination) throws Exception {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return find(destination) != null;
                }
            });
            return find(destination);
        }

        private Message find(final String destination) {
            // Iterating a synchronized list needs its lock held; without it, a concurrent add
            // could throw ConcurrentModificationException.
            synchronized (messages) {
                for (Message message : messages) {
                    if (message.isSameDestination(destination)) {
                        return message;
                    }
                }
            }
            return null;
        }
    }
}
