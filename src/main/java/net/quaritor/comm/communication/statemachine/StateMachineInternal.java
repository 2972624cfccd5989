/*
 * Handed to each state, which uses it to move the machine on and to reach the shared socket
 * context and logger.
 */
package net.quaritor.comm.communication.statemachine;

/**
 * The connection state machine as its states drive it.
 */
public interface StateMachineInternal {

    /**
     * Makes the state current; its activation runs after the running state's.
     */
    void switchTo(StateId stateId);

    StateId getCurrentState();

    ConnectionContext getContext();
}
