/*
 * Holds only the name of the settings section for VPN profiles; the private constructor keeps the
 * class from being created.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Where the VPN profiles are kept in the settings storage.
 */
public final class VpnSettingsStorage {

    /** Settings section of the VPN profiles; each profile's keys end with its index. */
    public static final String VPN_SECTION_NAME = "VPN";

    private VpnSettingsStorage() {
    }
}
