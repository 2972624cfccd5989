/*
 * Owns the private SharedPreferences file "snapshot" and can wipe it, either before returning or
 * in the background.
 */
package net.quaritor.mobicontrol.snapshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

/**
 * What the agent last reported to the deployment server, so that it sends only what changed.
 */
public class Snapshot {

    public static final String SNAPSHOT_FILE = "snapshot";

    private final SharedPreferences preferences;

    @Inject
    public Snapshot(final Context context) {
        preferences = context.getSharedPreferences(SNAPSHOT_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Forgets the snapshot, so that the next report is whole.
     *
     * @param immediately true to have it gone before this returns
     */
    public void clear(final boolean immediately) {
        final SharedPreferences.Editor editor = preferences.edit().clear();
        // commit() writes to disk before returning, while apply() updates memory at once and
        // writes later, so true matters when the process may stop right after.
        if (immediately) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
