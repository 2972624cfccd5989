/*
 * Service commands sent as bus messages: asMessage addresses the fixed DESTINATION and uses the
 * constant's name as the action, so renaming a constant changes what the service receives.
 */
package net.quaritor.mobicontrol.service;

import net.quaritor.mobicontrol.messagebus.Message;

/**
 * The commands that the agent's service takes from the bus.
 */
public enum ServiceCommand {

    CONNECT,
    CONNECT_SILENT,
    DISCONNECT,
    DISCONNECT_SILENT,
    SEND_DEVICEINFO,
    SEND_DEVICE_INFO_AND_UNENROLL,
    SETTINGS_REQUIRED;

    public static final String DESTINATION = "net.quaritor.mobicontrol.service.command";

    /**
     * @return the bus message that carries this command to the service
     */
    public Message asMessage() {
        return Message.forDestinationAndAction(DESTINATION, name());
    }
}
