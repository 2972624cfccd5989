/*
 * Each state implements activate and may override the hooks. handleEvent sends CONNECT to
 * handleConnectEvent and everything else to handleDisconnectEvent, and the machine calls
 * finishActivation, which runs onActivateFinished. By default a connect is ignored,
 * interruptExecution does nothing, and a finished activation leaves the machine where it is.
 */
package net.quaritor.comm.communication.statemachine.state;

import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * A state of the connection machine: its activation runs on the machine's thread, and the events
 * reach it while it is current. A disconnect leads to disconnecting unless a state says otherwise.
 */
public abstract class BaseConnectionMachineState {

    private final StateMachineInternal stateMachine;

    protected BaseConnectionMachineState(final StateMachineInternal stateMachine) {
        this.stateMachine = stateMachine;
    }

    public abstract void activate();

    /**
     * Runs once the activation has ended, while this state is still current.
     */
    public final void finishActivation() {
        onActivateFinished();
    }

    public void handleEvent(final StateEvent event) {
        if (event == StateEvent.CONNECT) {
            handleConnectEvent();
        } else {
            handleDisconnectEvent();
        }
    }

    protected void onActivateFinished() {
    }

    protected void interruptExecution() {
    }

    protected void handleConnectEvent() {
    }

    protected void handleDisconnectEvent() {
        // Interrupting first lets a blocked activation end; the switch then makes this state no
        // longer current, so its onActivateFinished is skipped.
        interruptExecution();
        stateMachine.switchTo(StateId.DISCONNECTING);
    }

    protected StateMachineInternal getStateMachine() {
        return stateMachine;
    }

    protected Logger getLogger() {
        return stateMachine.getContext().getLogger();
    }
}
