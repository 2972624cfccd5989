/*
 * Shared base for the comm handlers. It holds the outgoing connection and the logger that subclass
 * constructors pass in, and offers two ways to send: sendMessage sends a message as it is, and
 * sendResponse first flags it as a response. Connect and disconnect notifications do nothing
 * unless a subclass overrides them.
 */
package net.quaritor.comm.handlers;

import java.io.IOException;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.location.MessageHandler;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * A message handler that answers on the outgoing connection.
 */
public abstract class MessageHandlerBase<T extends CommMsgBase> implements MessageHandler<T> {

    private final OutgoingConnection outgoingConnection;
    private final Logger logger;

    protected MessageHandlerBase(final OutgoingConnection outgoingConnection, final Logger logger) {
        this.outgoingConnection = outgoingConnection;
        this.logger = logger;
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
    }

    protected Logger getLogger() {
        return logger;
    }

    protected void sendMessage(final CommMsgBase message) throws IOException {
        outgoingConnection.sendMessage(message);
    }

    /**
     * Sends the message back as the answer to the server's request.
     */
    protected void sendResponse(final CommMsgBase message) throws IOException {
        // The flag must be set before sending, or the message goes out unmarked, exactly as
        // sendMessage would send it.
        message.setResponse();
        outgoingConnection.sendMessage(message);
    }
}
