/*
 * Builds a Samsung AnyConnect VPN settings object for one profile slot. readBase fills the shared
 * fields, then the user certificate issuer and serial are read for the same index, and
 * validateBase runs once all of them are set.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import java.math.BigInteger;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * Reads Samsung AnyConnect VPN settings from the settings storage.
 */
public class SamsungAnyConnectVpnSettingsReader extends BaseVpnSettingsReader {

    /**
     * Radix used when the serial is treated as hexadecimal, so "FF" becomes 255.
     */
    private static final int CERT_SN_RADIX = 16;

    @VisibleForTesting
    static final StorageKey USER_CERT_ISSUER = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "UserCertIssuer");

    @VisibleForTesting
    static final StorageKey USER_CERT_SN = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "UserCertSn");

    @Inject
    public SamsungAnyConnectVpnSettingsReader(Logger logger) {
        super(logger);
    }

    @Override
    public BaseVpnSettings read(SettingsStorage settingsStorage, int index) throws VpnSettingsReaderException {
        getLogger().debug("[SamsungAnyConnectVpnSettingsReader][read] - begin - index=%s", index);

        SamsungAnyConnectVpnSettings settings = new SamsungAnyConnectVpnSettings();
        readBase(settingsStorage, index, settings);

        String userCertIssuer = settingsStorage.getValue(USER_CERT_ISSUER.at(index)).getString("");
        settings.setUserCertificateIssuer(userCertIssuer);

        // A null default means an absent serial leaves the certificate serial unset. A present
        // serial is parsed in base 16 when isHex accepts it, otherwise in decimal, and a string
        // that the chosen parse rejects throws NumberFormatException.
        String userCertSn = settingsStorage.getValue(USER_CERT_SN.at(index)).getString(null);
        if (userCertSn != null) {
            settings.setUserCertificateSn(isHex(userCertSn) ? new BigInteger(userCertSn, CERT_SN_RADIX) : new BigInteger(userCertSn));
        }

        // Validation runs after the issuer and serial are set, so it sees the complete object.
        validateBase(settings);

        getLogger().debug("[SamsungAnyConnectVpnSettingsReader][read] - done");
        return settings;
    }
}
