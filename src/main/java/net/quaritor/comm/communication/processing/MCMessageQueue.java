/*
 * Outgoing message hand-off between senders and the writer thread. As a SynchronousQueue it holds
 * no messages: each put blocks until the consumer takes it. The activeFlag gate decides whether
 * senders may hand off at all, so they are not blocked while no connection is consuming.
 */
package net.quaritor.comm.communication.processing;

import java.io.IOException;
import java.util.concurrent.SynchronousQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

@Singleton
public class MCMessageQueue extends SynchronousQueue<SotiDataBuffer> implements OutgoingConnection {
    /**
     * volatile because activate and deactivate are called from the connection thread, while
     * senders read the flag on their own threads.
     */
    private volatile boolean activeFlag;
    private final Logger logger;

    @Inject
    public MCMessageQueue(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void activate() {
        activeFlag = true;
    }

    @Override
    public void deactivate() {
        activeFlag = false;
    }

    @Override
    public boolean sendMessage(CommMsgBase msg) throws IOException {
        logger.debug("[MCMessageQueue][sendMessage] ==>(send) %s",msg);
        SotiDataBuffer buffer = new SotiDataBuffer();
        msg.store(buffer);
        // Moves back to the start so the writer sends the message from its first byte.
        buffer.rewind();
        return sendBuffer(buffer);
    }

    @Override
    public boolean sendBuffer(SotiDataBuffer msg) throws IOException {
        boolean queued;
        try {
            // While inactive, the message is dropped and false is returned instead of blocking
            // forever with no consumer.
            if (activeFlag) {
                put(msg);
                queued = true;
            } else {
                logger.warn("[MCMessageQueue][sendBuffer] could not put message on queue");
                queued = false;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so the caller's
            // thread still sees it after the IOException.
            Thread.currentThread().interrupt();
            throw new IOException("[MCMessageQueue][sendBuffer] Failed to put message to queue: " + e.getMessage());
        }
        return queued;
    }

    @Override
    public void sendNotify(CommMsgBase msg) throws IOException {
        msg.setNotify();
        sendMessage(msg);
    }
}
