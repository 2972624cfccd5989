/*
 * Base for connected states. activate becomes the socket-reading loop on the calling thread: it
 * starts an outgoing writer thread and the incoming processor thread, then puts each frame read
 * from the socket on the incoming queue. When reading stops for any reason, the finally block
 * shuts down both threads and empties the outgoing connection. interruptExecution, callable from
 * other threads, ends the loop by interrupting the control thread and closing the socket.
 */
package net.quaritor.comm.communication.statemachine.state;

import java.io.IOException;

import net.quaritor.comm.communication.net.GuardedSocket;
import net.quaritor.comm.communication.net.MobiControlWireProtocol;
import net.quaritor.comm.communication.processing.IncomingMessageProcessor;
import net.quaritor.comm.communication.processing.MCIncomingMessageQueue;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.comm.communication.statemachine.StateMachineInternal;
import net.quaritor.comm.misc.SotiDataBuffer;

public abstract class BaseConnectedState extends BaseConnectionMachineState {
    /**
     * volatile because interruptExecution reads it from other threads; it is null until activate
     * runs.
     */
    private volatile Thread controlThread;

    private GuardedSocket gsocket;
    private OutgoingMessageQueueProcessor outgoingMessageProcessor;
    private MobiControlWireProtocol wireProtocol;
    private final MCIncomingMessageQueue incomingMessageQueue;
    private final OutgoingConnection outgoingConnection;
    private final IncomingMessageProcessor incomingMessageProcessor;
    /**
     * Created once in the constructor, and a Thread can be started only once, so activate may run
     * at most once per instance.
     */
    private final Thread incomingProcessorThread;

    protected BaseConnectedState(StateMachineInternal stateMachine,
                                 MCIncomingMessageQueue incomingMessageQueue,
                                 OutgoingConnection outgoingConnection,
                                 IncomingMessageProcessor incomingMessageProcessor) {

        super(stateMachine);
        this.incomingMessageQueue = incomingMessageQueue;
        this.outgoingConnection = outgoingConnection;
        this.incomingMessageProcessor = incomingMessageProcessor;
        // The suffix is the current milliseconds modulo 1000, e.g. 1234 gives "[INCOMING][234]".
        this.incomingProcessorThread = new Thread(incomingMessageProcessor, String.format("[INCOMING][%s]", System.currentTimeMillis() % 1000));
    }

    /**
     * Starts outgoing and incoming processors and runs
     * main message read loop
     */
    @Override
    public void activate() {
        controlThread = Thread.currentThread();
        controlThread.setName(String.format("[%s][%s]", this.getClass().getSimpleName(), this.hashCode()));
        getLogger().debug("[BaseConnectedState][activate] Main working thread is %s",controlThread.getName());

        try {
            gsocket = getStateMachine().getContext().getGuardedSocket();
            wireProtocol = new MobiControlWireProtocol(gsocket);
            // The writer starts before the reader so replies produced from the first incoming
            // frames already have a consumer.
            startOutgoingMessageProcessor();
            startIncomingMessageProcessor();

            // The interrupt flag is only checked between frames; a read already blocked in the
            // socket ends only when interruptExecution closes the socket.
            while (!controlThread.isInterrupted()) {
                SotiDataBuffer buffer = wireProtocol.read();
                if (buffer == null) {
                    break;
                }
                incomingMessageQueue.put(buffer);
            }
        } catch (IOException e) {
            getLogger().error("[BaseConnectedState][activate] Connected state failed with I/O Error", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            getLogger().error("[BaseConnectedState][activate] Connected state interrupted", e);
        } finally {
            // Deactivating first makes senders get false instead of handing off to a writer that
            // is about to stop.
            outgoingConnection.deactivate();
            stopOutgoingMessageProcessor();
            stopIncomingMessageProcessor();
            outgoingConnection.clear();
        }
    }

    private void startIncomingMessageProcessor() {
        incomingProcessorThread.start();
    }

    private void stopIncomingMessageProcessor() {
        // The flag is cleared and the thread interrupted, because setting the flag alone would not
        // wake the processor while it is blocked in take.
        if (incomingMessageProcessor.isRunning()) {
            incomingMessageProcessor.setRunning(false);
            incomingProcessorThread.interrupt();
        }
    }

    private void startOutgoingMessageProcessor() {
        outgoingMessageProcessor = new OutgoingMessageQueueProcessor();
        outgoingMessageProcessor.start();
    }

    private void stopOutgoingMessageProcessor() {
        if (outgoingMessageProcessor.isAlive()) {
            outgoingMessageProcessor.interrupt();
        }
    }

    @Override
    protected void interruptExecution() {
        if (controlThread.isAlive()) {
            controlThread.interrupt();
        }
        try {
            if (gsocket != null) {
                // Closing the socket makes the blocked read in activate fail, which sends it into
                // its finally block.
                gsocket.close();
            }
        } catch (IOException e) {
            getLogger().error("Exception", e);
        }
    }

    @Override
    protected void handleDisconnectEvent() {
        // socket first
        interruptExecution();
        getStateMachine().switchTo(StateId.DISCONNECTING);
    }

    private class OutgoingMessageQueueProcessor extends Thread {

        OutgoingMessageQueueProcessor() {
            setName("Outgoing");
        }

        @Override
        public void run() {
            getLogger().debug("[OutgoingMessageQueueProcessor][run] Started");

            // Thread.interrupted() clears the flag it tests, so it ends the loop only on the check
            // right after an interrupt.
            while (!interrupted()) {
                try {
                    SotiDataBuffer message = outgoingConnection.take();
                    // Writes only happen on this thread, so frames are never interleaved on the
                    // socket.
                    wireProtocol.write(message);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    getStateMachine().getContext().getLogger().error("[OutgoingMessageQueueProcessor][run] Interrupted", e);
                    break;
                } catch (IOException e) {
                    getStateMachine().getContext().getLogger().error("[OutgoingMessageQueueProcessor][run] Socket write failed, disconnecting", e);
                    // A failed write tears down the whole connection: closing the socket ends the
                    // read loop, whose finally stops the incoming processor.
                    interruptExecution();
                    break;
                }
            }
            getLogger().debug("[OutgoingMessageQueueProcessor][run] Terminated");
        }
    }

}
