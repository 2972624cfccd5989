/*
 * Keeps the current state and its id. handleEvent and switchTo run under the machine's lock, while
 * activations run outside it, one at a time on a single executor thread, in the order switchTo
 * queued them. Because activation runs unlocked, an event can reach a state mid-activation and
 * interrupt it. After activation the runner checks again under the lock and calls finishActivation
 * only if that state is still current; this is how a state's own next step is dropped once an
 * event has moved the machine on.
 */
package net.quaritor.comm.communication.statemachine;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.state.BaseConnectionMachineState;
import net.quaritor.comm.communication.statemachine.state.ConnectedState;
import net.quaritor.comm.communication.statemachine.state.ConnectingState;
import net.quaritor.comm.communication.statemachine.state.DisconnectedState;
import net.quaritor.comm.communication.statemachine.state.DisconnectingState;
import net.quaritor.comm.communication.statemachine.state.EnrolledState;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * The connection to the deployment server as a state machine: disconnected, connecting,
 * connected, enrolled (reconnecting after enrollment) and disconnecting. Events reach the
 * current state; each state's activation runs in turn on the machine's own thread, and a state
 * that is no longer current when its activation ends does not go on.
 */
@Singleton
public class ConnectionStateMachine implements StateMachineApi, StateMachineInternal {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ConnectionContext context;
    private final ConnectionSettings settings;
    private final Provider<ConnectingState> connectingState;
    private final Provider<ConnectedState> connectedState;
    /**
     * Volatile so getCurrentState and isDisconnected can read it without the lock.
     */
    private volatile StateId currentId = StateId.DISCONNECTED;
    private volatile BaseConnectionMachineState current;

    @Inject
    public ConnectionStateMachine(final Logger logger, final ConnectionSettings settings,
                                  final Provider<ConnectingState> connectingState, final Provider<ConnectedState> connectedState) {
        this.context = new ConnectionContext(logger);
        this.settings = settings;
        this.connectingState = connectingState;
        this.connectedState = connectedState;
        // The first state is created but never activated; the machine starts in DISCONNECTED.
        this.current = new DisconnectedState(this);
    }

    @Override
    public synchronized void handleEvent(final StateEvent event) {
        context.getLogger().debug("[ConnectionStateMachine][handleEvent] %s in %s", event, currentId);
        current.handleEvent(event);
    }

    @Override
    public synchronized void switchTo(final StateId stateId) {
        context.getLogger().debug("[ConnectionStateMachine][switchTo] %s -> %s", currentId, stateId);
        final BaseConnectionMachineState state = createState(stateId);
        currentId = stateId;
        // current changes at once, before the activation runs, so events after this call already
        // go to the new state.
        current = state;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                state.activate();
                // Under the lock, so that an event that ends this state while it finishes wins.
                synchronized (ConnectionStateMachine.this) {
                    if (current == state) {
                        // Example: ConnectingState is activating when DISCONNECT arrives. The
                        // event closes its socket and switches to DISCONNECTING, so when activate
                        // returns, current differs and the switch to DISCONNECTED with the
                        // no-connection message never runs.
                        state.finishActivation();
                    }
                }
            }
        });
    }

    @Override
    public StateId getCurrentState() {
        return currentId;
    }

    @Override
    public boolean isDisconnected() {
        return currentId == StateId.DISCONNECTED;
    }

    @Override
    public ConnectionContext getContext() {
        return context;
    }

    private BaseConnectionMachineState createState(final StateId stateId) {
        // CONNECTING and CONNECTED come from injected providers; the other states are built here,
        // and any other id becomes a new DisconnectedState.
        switch (stateId) {
            case CONNECTING:
                return connectingState.get();
            case CONNECTED:
                return connectedState.get();
            case ENROLLED:
                return new EnrolledState(this, settings);
            case DISCONNECTING:
                return new DisconnectingState(this);
            default:
                return new DisconnectedState(this);
        }
    }
}
