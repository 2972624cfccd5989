/*
 * Relies on BaseConnectedState for its activation and changes only the transitions: CONNECT
 * interrupts it and goes to ENROLLED, while DISCONNECT follows the base path to DISCONNECTING.
 */
package net.quaritor.comm.communication.statemachine.state;

import com.google.inject.Inject;

import net.quaritor.comm.communication.processing.IncomingMessageProcessor;
import net.quaritor.comm.communication.processing.MCIncomingMessageQueue;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;

/**
 * Connected to the deployment server. A connect while connected (after enrollment) reconnects as
 * the enrolled agent; a connection that ends by itself leads to disconnecting.
 */
public class ConnectedState extends BaseConnectedState {

    @Inject
    public ConnectedState(final StateMachineInternal stateMachine, final MCIncomingMessageQueue incomingMessageQueue,
                          final OutgoingConnection outgoingConnection, final IncomingMessageProcessor incomingMessageProcessor) {
        super(stateMachine, incomingMessageQueue, outgoingConnection, incomingMessageProcessor);
    }

    @Override
    protected void handleConnectEvent() {
        interruptExecution();
        getStateMachine().switchTo(StateId.ENROLLED);
    }

    @Override
    protected void onActivateFinished() {
        // Reached only when the activation returns with this state still current, that is, with no
        // event having moved the machine on. Either event switches away first, so in that case
        // this switch never happens.
        getStateMachine().switchTo(StateId.DISCONNECTING);
    }
}
