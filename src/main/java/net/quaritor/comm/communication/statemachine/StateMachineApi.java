/*
 * Implemented by ConnectionStateMachine; both queries read the current id without taking its lock.
 */
package net.quaritor.comm.communication.statemachine;

/**
 * The connection state machine as the rest of the agent drives it.
 */
public interface StateMachineApi {

    void handleEvent(StateEvent event);

    StateId getCurrentState();

    boolean isDisconnected();
}
