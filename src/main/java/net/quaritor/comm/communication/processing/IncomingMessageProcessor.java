/*
 * Runs on its own thread and drains the incoming queue one buffer at a time. Remote-control frames
 * go straight to the RemoteControlHandler. Every other frame is decoded and passed to the handler
 * registered for its type. An I/O failure stops the loop and raises DISCONNECT on the state
 * machine. However the loop ends, the pulse timer is cancelled and every handler gets
 * onDisconnect.
 */
package net.quaritor.comm.communication.processing;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.MessageHandlers;
import net.quaritor.comm.communication.net.WireMessageDecoder;
import net.quaritor.comm.communication.statemachine.StateEvent;
import net.quaritor.comm.communication.statemachine.StateMachineApi;
import net.quaritor.comm.handlers.RemoteControlHandler;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.location.MessageHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.remotecontrol.PocketCommMsg;

@Singleton
public class IncomingMessageProcessor implements Runnable {
    /**
     * Other threads clear this flag through setRunning to stop the loop; the loop only sees it
     * between messages, so a thread blocked in take must also be interrupted.
     */
    private volatile boolean running;

    private final Map<Integer, MessageHandler> messageHandlers;
    private final MCIncomingMessageQueue incomingMessageQueue;
    private final StateMachineApi stateMachine;
    private final Logger logger;
    private final WireMessageDecoder decoder;
    private PulseMessageTimer pulseMessageTimer;

    @Inject
    public IncomingMessageProcessor(@MessageHandlers final Map<Integer, MessageHandler> messageHandlers,
                                    final MCIncomingMessageQueue incomingMessageQueue,
                                    final StateMachineApi stateMachine,
                                    final Logger logger,
                                    final WireMessageDecoder decoder,
                                    PulseMessageTimer pulseMessageTimer) {
        this.messageHandlers = messageHandlers;
        this.incomingMessageQueue = incomingMessageQueue;
        this.stateMachine = stateMachine;
        this.logger = logger;
        this.decoder = decoder;
        this.pulseMessageTimer = pulseMessageTimer;
    }

    @Override
    public void run() {
        try {
            setRunning(true);
            while (isRunning()) {
                try {
                    SotiDataBuffer buffer = incomingMessageQueue.take();
                    // Any incoming frame counts as activity, so the timer is reset before the type
                    // is even known.
                    pulseMessageTimer.resetTimer();
                    // PocketCommMsg frames skip the decoder entirely and go to the remote-control
                    // handler as raw buffers.
                    if (checkIfPocketCommMsg(buffer)) {
                        handlerRcFlow(buffer);
                        continue;
                    }
                    CommMsgBase message = decoder.process(buffer);
                    // If no handler is registered for a type, get returns null. The call on the
                    // next line then throws, and the outer catch stops the loop and rethrows it as
                    // IllegalStateException.
                    MessageHandler handler = messageHandlers.get(message.getType());
                    // onConnect is called before every handle, not just once per connection.
                    handler.onConnect();
                    handler.handle(message);
                } catch (InterruptedException e) {
                    logger.debug("[IncomingMessageProcessor][run] Interrupted");
                    setRunning(false);
                } catch (IOException ex) {
                    logger.error("[IncomingMessageProcessor][run] Message processing failed", ex);
                    setRunning(false);
                    // Avoids sending a second DISCONNECT when the state machine has already
                    // reached the disconnected state.
                    if (!stateMachine.isDisconnected()) {
                        stateMachine.handleEvent(StateEvent.DISCONNECT);
                    }
                }
            }
        } catch (Exception ee) {
            logger.error("[IncomingMessageProcessor][run] FIX ME AS ASAP. It should never happen again!\nUnknown Exception while processing Message Queue", ee);
            setRunning(false);
            throw new IllegalStateException(ee);
        } finally {
            pulseMessageTimer.cancel();
            sendOnDisconnectToHandlers();
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean flag) {
        this.running = flag;
    }

    private void sendOnDisconnectToHandlers() {
        logger.debug("[IncomingMessageProcessor][sendOnDisconnectToHandlers]");
        for (MessageHandler handler : messageHandlers.values()) {
            logger.debug("[IncomingMessageProcessor][executing] handler[%s] execute", handler.getClass().getSimpleName());
            handler.onDisconnect();
        }
        logger.debug("[IncomingMessageProcessor][sendOnDisconnectToHandlers]end");
    }

    private void handlerRcFlow(SotiDataBuffer buffer) throws IOException {
        RemoteControlHandler rcHandler = (RemoteControlHandler) messageHandlers.get(PocketCommMsg.TYPE);
        rcHandler.processRemoteControlMsg(buffer);
    }

    private boolean checkIfPocketCommMsg(SotiDataBuffer buffer) {
        // A positive size from getMsgSize is taken to mean the buffer holds a PocketCommMsg; zero
        // or negative sends it down the normal decode path.
        return PocketCommMsg.getMsgSize(buffer.getArray(), 0, buffer.getLength()) > 0;
    }
}
