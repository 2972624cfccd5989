/*
 * Base class for VPN profile readers, one per profile type, each implementing read. readBase fills
 * the fields common to all profiles from the storage, and validateBase rejects a profile without a
 * name or server. validateBase needs readBase to run first, since it reads those fields without a
 * null check. Subclasses reach the shared logger through getLogger.
 */
package net.quaritor.mobicontrol.vpn;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * Reads one kind of VPN profile from the settings storage; the base settings are read and
 * checked here.
 */
public abstract class BaseVpnSettingsReader {

    /**
     * Keys are kept per field, and at(index) gives the key of that field for one profile, as
     * readBase uses them.
     */
    static final StorageKey NAME = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "Name");

    static final StorageKey SERVER = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "Server");

    static final StorageKey USER_NAME = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "UserName");

    static final StorageKey PASSWORD = StorageKey.forSectionAndKey(VpnSettingsStorage.VPN_SECTION_NAME, "Password");

    private final Logger logger;

    protected BaseVpnSettingsReader(final Logger logger) {
        this.logger = logger;
    }

    /** Reads the profile at the given index. */
    public abstract BaseVpnSettings read(SettingsStorage settingsStorage, int index) throws VpnSettingsReaderException;

    protected Logger getLogger() {
        return logger;
    }

    protected void readBase(final SettingsStorage settingsStorage, final int index, final BaseVpnSettings settings) {
        // Missing values read as "", never null, which lets validateBase test their lengths.
        settings.setName(settingsStorage.getValue(NAME.at(index)).getString(""));
        settings.setServer(settingsStorage.getValue(SERVER.at(index)).getString(""));
        settings.setUserName(settingsStorage.getValue(USER_NAME.at(index)).getString(""));
        settings.setPassword(settingsStorage.getValue(PASSWORD.at(index)).getString(""));
    }

    /** A profile needs a name and a server. */
    protected void validateBase(final BaseVpnSettings settings) throws VpnSettingsReaderException {
        if (settings.getName().length() == 0 || settings.getServer().length() == 0) {
            // Logged before the throw so that the rejected profile's name is recorded, though it
            // may be empty.
            logger.warn("[BaseVpnSettingsReader][validateBase] profile '%s' has no name or server", settings.getName());
            throw new VpnSettingsReaderException("VPN profile needs a name and a server");
        }
    }

    /** @return true for hex digits with at least one letter ("1F"), false for decimal digits ("31") */
    protected static boolean isHex(final String text) {
        // At least one letter is required because digits alone read as decimal: "1F" gives true,
        // "31" and "" give false, and "0x1F" gives false since 'x' is not a hex digit.
        return text.matches("[0-9a-fA-F]*[a-fA-F][0-9a-fA-F]*");
    }
}
