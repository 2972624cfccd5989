/*
 * Holds the socket in two fields: the raw socket is set before connecting, so another thread can
 * close it mid-connect, and the guarded wrapper is set only once connected. Both fields are
 * volatile because the machine's thread writes them and event threads read them.
 */
package net.quaritor.comm.communication.statemachine;

import java.net.Socket;

import net.quaritor.comm.communication.net.GuardedSocket;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * What the connection's states share: the socket to the deployment server and the logger.
 */
public class ConnectionContext {

    private final Logger logger;
    private volatile Socket socket;
    private volatile GuardedSocket guardedSocket;

    public ConnectionContext(final Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(final Socket socket) {
        this.socket = socket;
    }

    public GuardedSocket getGuardedSocket() {
        return guardedSocket;
    }

    public void setGuardedSocket(final GuardedSocket guardedSocket) {
        this.guardedSocket = guardedSocket;
    }
}
