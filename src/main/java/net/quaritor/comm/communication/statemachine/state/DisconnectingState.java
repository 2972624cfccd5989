/*
 * activate closes the guarded wrapper and then the raw socket, logging any failure, and clears
 * both from the context whatever happened; the finish step then moves to DISCONNECTED.
 */
package net.quaritor.comm.communication.statemachine.state;

import java.io.IOException;
import java.net.Socket;

import net.quaritor.comm.communication.net.GuardedSocket;
import net.quaritor.comm.communication.statemachine.ConnectionContext;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;

/**
 * Closes the connection, then the machine is disconnected.
 */
public class DisconnectingState extends BaseConnectionMachineState {

    public DisconnectingState(final StateMachineInternal stateMachine) {
        super(stateMachine);
    }

    @Override
    public void activate() {
        final ConnectionContext context = getStateMachine().getContext();
        try {
            final GuardedSocket guardedSocket = context.getGuardedSocket();
            if (guardedSocket != null) {
                guardedSocket.close();
            }
            final Socket socket = context.getSocket();
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            getLogger().error("[DisconnectingState][activate] close failed", e);
        }
        // Cleared even after a failed close, so the next ConnectingState starts from an empty
        // context.
        context.setGuardedSocket(null);
        context.setSocket(null);
    }

    @Override
    protected void onActivateFinished() {
        getStateMachine().switchTo(StateId.DISCONNECTED);
    }

    /**
     * A further DISCONNECT is ignored, and CONNECT keeps the base no-op, so any event that arrives
     * while disconnecting is dropped.
     */
    @Override
    protected void handleDisconnectEvent() {
    }
}
