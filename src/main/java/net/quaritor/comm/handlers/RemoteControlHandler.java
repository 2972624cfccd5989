/*
 * Accepts remote-control traffic in two forms, a raw data buffer and a parsed message, and only
 * logs each one. For a buffer it logs the length together with the injected remote-control API;
 * for a message it logs the message itself. Nothing is answered or forwarded.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Stand-in for the remote-control engine (screen capture and input), which is not part of this
 * agent: it receives the remote-control packets and logs them with the active remote-control API.
 */
public class RemoteControlHandler extends MessageHandlerBase<CommMsgBase> {

    private final RcApi rcApi;

    @Inject
    public RemoteControlHandler(final OutgoingConnection outgoing, final Logger logger, final RcApi rcApi) {
        super(outgoing, logger);
        this.rcApi = rcApi;
    }

    public void processRemoteControlMsg(final SotiDataBuffer buffer) {
        // Only the buffer's length is read, so its position and contents are left as they were.
        getLogger().info("[RemoteControlHandler][processRemoteControlMsg] %d bytes for remote-control api %s", buffer.getLength(), rcApi);
    }

    @Override
    public void handle(final CommMsgBase message) {
        getLogger().info("[RemoteControlHandler][handle] %s", message);
    }
}
