/*
 * Identifies the states; each switchTo builds a new state object for the id.
 */
package net.quaritor.comm.communication.statemachine;

public enum StateId {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ENROLLED,
    DISCONNECTING
}
