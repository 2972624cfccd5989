/*
 * ConnectingState activates it once the device info is written, and EventLogSender and
 * PulseMessageTimer hand it messages. take, which declares InterruptedException, gives the queued
 * buffers to the writer.
 */
package net.quaritor.comm.communication.processing;

import java.io.IOException;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * The queue of what the agent sends to the deployment server; the connected state's writer
 * takes from it.
 */
public interface OutgoingConnection {

    void activate();

    void deactivate();

    /**
     * @return false when there is no connection to send on
     */
    boolean sendMessage(CommMsgBase msg) throws IOException;

    boolean sendBuffer(SotiDataBuffer msg) throws IOException;

    void sendNotify(CommMsgBase msg) throws IOException;

    SotiDataBuffer take() throws InterruptedException;

    void clear();
}
