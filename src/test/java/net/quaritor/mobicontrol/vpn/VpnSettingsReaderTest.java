/*
 * Checks that the VPN settings readers rebuild a profile from indexed keys in SettingsStorage.
 * Each test writes plain string values under keys made with at(index), asks the injector for a
 * reader, calls read(storage, index) and checks the typed getters or the thrown exception.
 */
package net.quaritor.mobicontrol.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnSettingsReaderTest {

    /**
     * Taken from the same injector that supplies the readers; every set call writes here, and each
     * read is handed this instance.
     */
    private final SettingsStorage storage = BaseApplication.getInjector().getInstance(SettingsStorage.class);

    @Test
    public void readsL2tpProfileAtIndex() throws VpnSettingsReaderException {
        // Index 2 rather than 0 checks that the reader looks up every key at the index it is
        // given.
        setProfile(2, "Office", "vpn.example.com");
        set(L2tpVpnSettingsReader.USER_CERT_SN.at(2), "1F");
        set(L2tpVpnSettingsReader.CA_CERT_SN.at(2), "31");
        set(L2tpVpnSettingsReader.IKE_TYPE.at(2), "3");
        set(L2tpVpnSettingsReader.IKE_VALUE.at(2), "agent@example.com");

        final L2tpVpnSettings settings = (L2tpVpnSettings) BaseApplication.getInjector()
                .getInstance(L2tpVpnSettingsReader.class).read(storage, 2);

        assertEquals("Office", settings.getName());
        assertEquals("vpn.example.com", settings.getServer());
        // The secret key is never set, so a missing secret is expected back as an empty string
        // rather than null.
        assertEquals("", settings.getSecret());
        assertEquals(BigInteger.valueOf(31), settings.getUserCertificateSn());
        assertEquals(BigInteger.valueOf(31), settings.getCaCertificateSn());
        assertEquals(3, settings.getIkeIdType());
        assertEquals("agent@example.com", settings.getIkeIdValue());
    }

    @Test
    public void readsAnyConnectProfileAtIndex() throws VpnSettingsReaderException {
        setProfile(0, "Cisco", "asa.example.com");
        set(SamsungAnyConnectVpnSettingsReader.USER_CERT_ISSUER.at(0), "CN=Issuer");

        final SamsungAnyConnectVpnSettings settings = (SamsungAnyConnectVpnSettings) BaseApplication.getInjector()
                .getInstance(SamsungAnyConnectVpnSettingsReader.class).read(storage, 0);

        assertEquals("asa.example.com", settings.getServer());
        assertEquals("CN=Issuer", settings.getUserCertificateIssuer());
        // No user serial was set at index 0, so a missing serial is expected as null, unlike the
        // missing L2TP secret, which comes back empty.
        assertNull(settings.getUserCertificateSn());
    }

    @Test(expected = VpnSettingsReaderException.class)
    public void profileWithoutServerFailsValidation() throws VpnSettingsReaderException {
        // An empty server string is expected to make read throw VpnSettingsReaderException, which
        // the expected attribute counts as a pass.
        setProfile(1, "Office", "");

        BaseApplication.getInjector().getInstance(L2tpVpnSettingsReader.class).read(storage, 1);
    }

    private void setProfile(final int index, final String name, final String server) {
        set(BaseVpnSettingsReader.NAME.at(index), name);
        set(BaseVpnSettingsReader.SERVER.at(index), server);
    }

    /**
     * Every value goes in as text through StorageValue.fromString, so the readers must parse
     * numbers such as the IKE type "3" themselves.
     */
    private void set(final StorageKey key, final String value) {
        storage.setValue(key, StorageValue.fromString(value));
    }
}
