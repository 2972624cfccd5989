/*
 * Events sent to the machine; any value other than CONNECT is handled as a disconnect.
 */
package net.quaritor.comm.communication.statemachine;

public enum StateEvent {
    CONNECT,
    DISCONNECT
}
