/*
 * The resting state: activation only logs, CONNECT starts CONNECTING, and DISCONNECT is ignored
 * instead of leading to DISCONNECTING as in the base class.
 */
package net.quaritor.comm.communication.statemachine.state;

import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;

public class DisconnectedState extends BaseConnectionMachineState {

    public DisconnectedState(final StateMachineInternal stateMachine) {
        super(stateMachine);
    }

    @Override
    public void activate() {
        getLogger().debug("[DisconnectedState][activate] disconnected");
    }

    @Override
    protected void handleConnectEvent() {
        // No interruptExecution is needed here, since this state's activation does nothing that
        // blocks.
        getStateMachine().switchTo(StateId.CONNECTING);
    }

    @Override
    protected void handleDisconnectEvent() {
    }
}
