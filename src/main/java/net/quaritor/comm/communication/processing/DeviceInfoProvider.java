/*
 * Returns the device-info message from the shared message map after refreshing its contents with
 * update().
 */
package net.quaritor.comm.communication.processing;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;

import net.quaritor.comm.CommDevInfoMsg;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.mobicontrol.CommMessages;

public class DeviceInfoProvider {
    private final Map<Integer, CommMsgBase> commMessages;

    @Inject
    public DeviceInfoProvider(@CommMessages Map<Integer, CommMsgBase> commMessages) {
        this.commMessages = commMessages;
    }

    public CommMsgBase prepareDeviceInfoMessage() throws IOException {
        // The map entry under CommDevInfoMsg.TYPE must be a CommDevInfoMsg. Callers get the same
        // instance every time, rewritten in place by update().
        CommDevInfoMsg deviceInfoMsg = (CommDevInfoMsg) commMessages.get(CommDevInfoMsg.TYPE);
        deviceInfoMsg.update();
        return deviceInfoMsg;
    }
}
