/*
 * Replies to a device-info request. The provider builds a fresh device-info message, and the base
 * class marks it as a response before it goes out on the outgoing connection.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.CommDevInfoMsg;
import net.quaritor.comm.communication.processing.DeviceInfoProvider;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Answers the deployment server's device-info message with the device's current description.
 */
public class DeviceInfoHandler extends MessageHandlerBase<CommDevInfoMsg> {

    private final DeviceInfoProvider deviceInfoProvider;

    @Inject
    public DeviceInfoHandler(final OutgoingConnection outgoing, final Logger logger, final DeviceInfoProvider deviceInfoProvider) {
        super(outgoing, logger);
        this.deviceInfoProvider = deviceInfoProvider;
    }

    @Override
    public void handle(final CommDevInfoMsg message) throws IOException {
        // The incoming message's content is never read, and an IOException from sending propagates
        // to whoever called handle.
        sendResponse(deviceInfoProvider.prepareDeviceInfoMessage());
    }
}
