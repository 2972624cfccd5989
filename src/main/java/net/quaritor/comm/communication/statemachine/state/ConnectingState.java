/*
 * activate walks the deployment server list in order. For each server it stores a fresh socket in
 * the context, connects with a thirty-second timeout, wraps the socket, writes the device info
 * packet and activates the outgoing connection; the first success sets connected and returns. Any
 * IOException on a server is logged and the next server is tried. onActivateFinished then goes to
 * CONNECTED, or, after no success or with an empty list, to DISCONNECTED and posts the no-network
 * message.
 */
package net.quaritor.comm.communication.statemachine.state;

import com.google.inject.Inject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.quaritor.comm.communication.net.GuardedSocket;
import net.quaritor.comm.communication.net.MobiControlWireProtocol;
import net.quaritor.comm.communication.processing.DeviceInfoProvider;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.ConnectionContext;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Opens a socket to the deployment servers in turn; the first that answers gets the device info,
 * and the machine is connected. When none answers, the agent reports that it has no connection.
 */
public class ConnectingState extends BaseConnectionMachineState {

    /**
     * Milliseconds, the unit Socket.connect takes.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    private final ConnectionSettings settings;
    private final OutgoingConnection outgoingConnection;
    private final DeviceInfoProvider deviceInfoProvider;
    private final MessageBus messageBus;
    /**
     * Set by activate on the machine's thread and read in onActivateFinished, which the same
     * thread runs afterwards.
     */
    private boolean connected;

    @Inject
    public ConnectingState(final StateMachineInternal stateMachine, final ConnectionSettings settings,
                           final OutgoingConnection outgoingConnection, final DeviceInfoProvider deviceInfoProvider,
                           final MessageBus messageBus) {
        super(stateMachine);
        this.settings = settings;
        this.outgoingConnection = outgoingConnection;
        this.deviceInfoProvider = deviceInfoProvider;
        this.messageBus = messageBus;
    }

    @Override
    public void activate() {
        final ConnectionContext context = getStateMachine().getContext();
        for (InetSocketAddress server : settings.getDeploymentServers()) {
            final Socket socket = new Socket();
            try {
                // Stored before connect so that interruptExecution, called from an event's thread,
                // can close a socket that is still connecting.
                context.setSocket(socket);
                socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), CONNECT_TIMEOUT);
                final GuardedSocket guardedSocket = new GuardedSocket(socket);
                context.setGuardedSocket(guardedSocket);

                final SotiDataBuffer deviceInfo = new SotiDataBuffer();
                deviceInfoProvider.prepareDeviceInfoMessage().store(deviceInfo);
                new MobiControlWireProtocol(guardedSocket).write(deviceInfo);
                // Reached only after the device info write succeeded; a failed write leaves the
                // outgoing connection inactive, and the next server is tried.
                outgoingConnection.activate();
                connected = true;
                getLogger().debug("[ConnectingState][activate] connected to %s", server);
                return;
            } catch (IOException e) {
                getLogger().warn("[ConnectingState][activate] %s did not answer: %s", server, e);
                // The failed socket is dropped from the context, so interruptExecution does not
                // act on it.
                context.setSocket(null);
            }
        }
    }

    @Override
    protected void onActivateFinished() {
        if (connected) {
            getStateMachine().switchTo(StateId.CONNECTED);
        } else {
            getStateMachine().switchTo(StateId.DISCONNECTED);
            messageBus.sendMessageSilently("net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION");
        }
    }

    @Override
    protected void interruptExecution() {
        try {
            final Socket socket = getStateMachine().getContext().getSocket();
            if (socket != null) {
                // Closing makes a connect or device-info write in progress on this socket fail
                // with an IOException.
                socket.close();
            }
        } catch (IOException e) {
            getLogger().error("[ConnectingState][interruptExecution] close failed", e);
        }
    }
}
