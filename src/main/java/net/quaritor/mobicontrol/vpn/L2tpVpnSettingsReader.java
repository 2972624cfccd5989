/*
 * Builds an L2TP VPN settings object for one profile slot from keyed values in a settings storage.
 * read creates the object and passes it to initializeSettings. initializeSettings first fills the
 * shared fields through readBase, then reads the L2TP strings, the certificate serial numbers and
 * the IKE identity, and calls validateBase last. Every key is bound to the slot through at(index),
 * so every lookup uses the same index.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import java.math.BigInteger;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.util.Assert;

/**
 * Reads L2TP VPN settings from the settings storage.
 */
public class L2tpVpnSettingsReader extends BaseVpnSettingsReader {

    /**
     * Storage keys in the VPN section; at(index) picks the copy of each key for one profile slot.
     */
    @VisibleForTesting
    static final StorageKey SECRET = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "SharedSecret");

    @VisibleForTesting
    static final StorageKey IPSEC_PSK = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "PSKey");

    @VisibleForTesting
    static final StorageKey USER_CERT_ISSUER = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "UserCertIssuer");

    @VisibleForTesting
    static final StorageKey USER_CERT_SN = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "UserCertSn");

    @VisibleForTesting
    static final StorageKey CA_CERT_ISSUER = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "CaCertIssuer");

    @VisibleForTesting
    static final StorageKey CA_CERT_SN = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "CaCertSn");

    @VisibleForTesting
    static final StorageKey IKE_TYPE = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "IdType");

    @VisibleForTesting
    static final StorageKey IKE_VALUE = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "IdValue");

    @Inject
    public L2tpVpnSettingsReader(Logger logger) {
        super(logger);
    }

    @Override
    public BaseVpnSettings read(SettingsStorage settingsStorage, int index) throws VpnSettingsReaderException {
        getLogger().debug("[L2tpVpnSettingsReader][read] - begin - index=%s", index);

        L2tpVpnSettings settings = new L2tpVpnSettings();
        initializeSettings(settingsStorage, index, settings);

        getLogger().debug("[L2tpVpnSettingsReader][read] - done");
        return settings;
    }

    /**
     * Because it is protected and takes the settings object as a parameter, it can fill an L2TP
     * settings instance that was not created by read.
     */
    protected void initializeSettings(final SettingsStorage settingsStorage,
                                            final int index,
                                            final L2tpVpnSettings settings) throws VpnSettingsReaderException {
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");

        readBase(settingsStorage, index, settings);

        // Text fields use an empty-string default, while the serials and the IKE value below use a
        // null default so that a missing value skips their setter.
        String secret = settingsStorage.getValue(SECRET.at(index)).getString("");
        settings.setSecret(secret);

        String ipsecPsk = settingsStorage.getValue(IPSEC_PSK.at(index)).getString("");
        settings.setIpsecPsk(ipsecPsk);

        String userCertIssuer = settingsStorage.getValue(USER_CERT_ISSUER.at(index)).getString("");
        settings.setUserCertificateIssuer(userCertIssuer);

        // When isHex accepts the serial, it is parsed in base 16, otherwise in base 10; for
        // example "1A" read as hex gives 26. A string that the chosen parse rejects makes the
        // BigInteger constructor throw NumberFormatException.
        String userCertSn = settingsStorage.getValue(USER_CERT_SN.at(index)).getString(null);
        if (userCertSn != null) {
            settings.setUserCertificateSn(isHex(userCertSn) ? new BigInteger(userCertSn, 16) : new BigInteger(userCertSn));
        }

        String caCertIssuer = settingsStorage.getValue(CA_CERT_ISSUER.at(index)).getString("");
        settings.setCaCertificateIssuer(caCertIssuer);

        String caCertSn = settingsStorage.getValue(CA_CERT_SN.at(index)).getString(null);
        if (caCertSn != null) {
            settings.setCaCertificateSn(isHex(caCertSn) ? new BigInteger(caCertSn, 16) : new BigInteger(caCertSn));
        }

        // The IKE identity type falls back to 0 when it is not stored, whereas the IKE value is
        // set only when present.
        settings.setIkeIdType(settingsStorage.getValue(IKE_TYPE.at(index)).getInteger(0));
        String ikeIdValue = settingsStorage.getValue(IKE_VALUE.at(index)).getString(null);
        if (ikeIdValue != null) {
            settings.setIkeIdValue(ikeIdValue);
        }

        // Validation runs only after the base fields and all L2TP fields have been assigned.
        validateBase(settings);
    }
}
