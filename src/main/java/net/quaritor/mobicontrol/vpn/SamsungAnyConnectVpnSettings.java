package net.quaritor.mobicontrol.vpn;

/**
 * Samsung AnyConnect VPN settings: the base settings, with the user certificate.
 */
public class SamsungAnyConnectVpnSettings extends BaseVpnSettings {
}
