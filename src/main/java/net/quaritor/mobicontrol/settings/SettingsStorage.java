/*
 * Stores every setting as a string in a private SharedPreferences file, keyed by
 * StorageKey.toString(), and hands reads back wrapped in StorageValue.
 */
package net.quaritor.mobicontrol.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The agent's settings, kept on the device under their "Section.key" names.
 */
@Singleton
public class SettingsStorage {

    private static final String SETTINGS_FILE = "settings";

    private final SharedPreferences preferences;

    @Inject
    public SettingsStorage(final Context context) {
        preferences = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    }

    public StorageValue getValue(final StorageKey key) {
        // A missing key gives a StorageValue holding null, which each getter turns into its
        // default.
        return new StorageValue(preferences.getString(key.toString(), null));
    }

    public boolean setValue(final StorageKey key, final StorageValue value) {
        // commit writes synchronously and its success is returned; a value holding null goes to
        // putString as null, which SharedPreferences treats as removing the key.
        return preferences.edit().putString(key.toString(), value.getString(null)).commit();
    }

    public boolean deleteKey(final StorageKey key) {
        return preferences.edit().remove(key.toString()).commit();
    }
}
