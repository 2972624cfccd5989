/*
 * Moves whole packets as data buffers in each direction; either call may throw IOException.
 */
package net.quaritor.comm.communication.net;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * Reads and writes whole packets on the connection.
 */
public interface WireProtocol {

    SotiDataBuffer read() throws IOException;

    void write(SotiDataBuffer data) throws IOException;
}
