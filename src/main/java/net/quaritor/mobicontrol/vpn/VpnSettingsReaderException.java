/*
 * Thrown by VPN settings readers, e.g. when validateBase finds no name or server; it carries only
 * a message.
 */
package net.quaritor.mobicontrol.vpn;

import net.quaritor.mobicontrol.MobiControlException;

/**
 * A VPN profile that could not be read as valid settings.
 */
public class VpnSettingsReaderException extends MobiControlException {

    public VpnSettingsReaderException(final String message) {
        super(message);
    }
}
