package net.quaritor.comm.communication.processing;

import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Singleton;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * The packets received from the deployment server, waiting for the incoming message processor.
 */
@Singleton
public class MCIncomingMessageQueue extends LinkedBlockingQueue<SotiDataBuffer> {
}
