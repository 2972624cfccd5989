/*
 * Reads and writes three agent values in settings storage under fixed keys: a connection timeout
 * used during Active Directory authentication, whether this is a debug version, and whether
 * configuration has been received. The flags are stored as boolean storage values, and the timeout
 * is read with a fallback that the caller supplies.
 */
package net.quaritor.mobicontrol.agent;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * The agent's own state, kept in the settings.
 */
public class AgentManager {

    /**
     * Values already stored are found only under these exact strings, so renaming a key leaves
     * earlier values unread.
     */
    private static final StorageKey CONNECTION_TIMEOUT_AD = StorageKey.fromString("Agent.connectionTimeoutAD");
    private static final StorageKey DEBUG_VERSION = StorageKey.fromString("Agent.debugVersion");
    private static final StorageKey CONFIG_RECEIVED = StorageKey.fromString("Agent.configReceived");

    private final SettingsStorage settingsStorage;

    @Inject
    public AgentManager(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    /**
     * @return the connection timeout in ms while Active Directory authentication runs, or defaultTimeout when none is set
     */
    public int getConnectionTimeoutAD(final int defaultTimeout) {
        // An unset key with defaultTimeout 30000 yields 30000.
        return settingsStorage.getValue(CONNECTION_TIMEOUT_AD).getInteger(defaultTimeout);
    }

    public void setDebugVersion(final boolean debugVersion) {
        settingsStorage.setValue(DEBUG_VERSION, StorageValue.fromBoolean(debugVersion));
    }

    public void setConfigReceived(final boolean configReceived) {
        settingsStorage.setValue(CONFIG_RECEIVED, StorageValue.fromBoolean(configReceived));
    }
}
