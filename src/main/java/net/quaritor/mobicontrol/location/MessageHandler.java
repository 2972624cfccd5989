/*
 * Declares the callbacks through which a handler for one server message type hears of connection
 * changes and receives each message; handling may fail with IOException.
 */
package net.quaritor.mobicontrol.location;

import java.io.IOException;

import net.quaritor.comm.CommMsgBase;

/**
 * Handles the deployment server's messages of one type while the agent is connected.
 */
public interface MessageHandler<T extends CommMsgBase> {

    void onConnect();

    void handle(T message) throws IOException;

    void onDisconnect();
}
