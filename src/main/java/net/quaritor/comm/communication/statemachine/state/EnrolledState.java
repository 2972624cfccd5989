/*
 * Releases the previous connection's sockets, then, from onActivateFinished, moves to CONNECTING
 * if the device is enrolled, otherwise to DISCONNECTING. Both the guarded socket and the raw
 * socket are closed and cleared in the shared context.
 */
package net.quaritor.comm.communication.statemachine.state;

import java.io.IOException;
import java.net.Socket;

import net.quaritor.comm.communication.net.GuardedSocket;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;

public class EnrolledState extends BaseConnectionMachineState {

    private final ConnectionSettings settings;

    public EnrolledState(StateMachineInternal stateMachine, ConnectionSettings settings) {
        super(stateMachine);
        this.settings = settings;
    }

    @Override
    protected void onActivateFinished() {
        // Clears the socket reference even when activate did not, e.g. when the socket was never
        // connected or closing it failed.
        getStateMachine().getContext().setSocket(null);

        if (settings.isEnrolled()) {
            getStateMachine().switchTo(StateId.CONNECTING);
        } else {
            getStateMachine().switchTo(StateId.DISCONNECTING);
        }
    }

    @Override
    public void activate() {
        try {
            GuardedSocket gsocket = getStateMachine().getContext().getGuardedSocket();
            if (gsocket != null) {
                gsocket.close();
                getStateMachine().getContext().setGuardedSocket(null);
            }
            Socket socket = getStateMachine().getContext().getSocket();
            // An unconnected socket is neither closed nor cleared here; onActivateFinished clears
            // its reference later.
            if (socket != null && socket.isConnected()) {
                socket.close();
                getStateMachine().getContext().setSocket(null);
            }
        } catch (IOException e) {
            // A close failure is only logged, and any close steps after the failing one are
            // skipped.
            getLogger().debug("[EnrolledState][activate] Failed to properly close socket ", e);
        }
    }
}
