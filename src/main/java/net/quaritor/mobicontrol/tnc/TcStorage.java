/*
 * Reads the terms and conditions pending flag from the shared settings storage under the key
 * "TC.pending".
 */
package net.quaritor.mobicontrol.tnc;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;

/**
 * The state of the terms and conditions, kept in the settings.
 */
public class TcStorage {

    private static final StorageKey TC_PENDING = StorageKey.fromString("TC.pending");

    private final SettingsStorage settingsStorage;

    @Inject
    public TcStorage(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    /** True while the terms and conditions wait for the user to accept them. */
    public boolean isTcPending() {
        // A key that was never written reads as false, so the terms are not pending until
        // something stores true.
        return settingsStorage.getValue(TC_PENDING).getBoolean(false);
    }
}
