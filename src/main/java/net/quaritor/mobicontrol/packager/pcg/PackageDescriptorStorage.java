/*
 * Persists package descriptors in a private SharedPreferences file, one key per field under the
 * descriptor's numeric id, plus a counter that hands out new ids. save draws an id from the
 * counter and then writes the fields through update; saveOrUpdate chooses between the two by
 * whether the id is still 0. Every query goes through find, which rebuilds descriptors from all
 * keys ending in the name suffix and filters them by installed state. All public methods lock the
 * instance, so the counter read and increment in save cannot interleave with another save.
 */
package net.quaritor.mobicontrol.packager.pcg;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

/**
 * The package descriptors, kept on the device under "id.field" keys.
 */
@Singleton
public class PackageDescriptorStorage {

    private static final String PACKAGES_FILE = "packages";
    private static final String NEXT_ID = "nextId";
    /**
     * Field suffixes are appended to the id: descriptor 7 keeps its name under "7.name" and its
     * state under "7.state".
     */
    private static final String NAME = ".name";
    private static final String PACKAGE_ID = ".packageId";
    private static final String STATE = ".state";
    private static final String INSTALL_DATE = ".installDate";
    private static final String DS_STATUS = ".dsStatus";

    private final SharedPreferences preferences;

    @Inject
    public PackageDescriptorStorage(final Context context) {
        preferences = context.getSharedPreferences(PACKAGES_FILE, Context.MODE_PRIVATE);
    }

    /** @return the descriptor, or null when none has the name */
    public synchronized PackageDescriptor findByName(final String name) {
        // Scans every stored descriptor, so the cost grows with the store; if two share a name,
        // the first in the key set's unspecified order wins.
        for (PackageDescriptor descriptor : find(null)) {
            if (descriptor.getName().equals(name)) {
                return descriptor;
            }
        }
        return null;
    }

    public synchronized List<PackageDescriptor> findInstalled() {
        return find(true);
    }

    /** @return the descriptors in every state but Installed */
    public synchronized List<PackageDescriptor> getAllPending() {
        return find(false);
    }

    /** Stores the descriptor under a new id, which it takes. */
    public synchronized void save(final PackageDescriptor descriptor) {
        // The counter starts at 1 when absent, so no saved descriptor ever gets id 0, which
        // saveOrUpdate relies on to spot an unsaved one.
        final long id = preferences.getLong(NEXT_ID, 1);
        preferences.edit().putLong(NEXT_ID, id + 1).commit();
        descriptor.setId(id);
        update(descriptor);
    }

    public synchronized void update(final PackageDescriptor descriptor) {
        final String key = String.valueOf(descriptor.getId());
        preferences.edit()
                .putString(key + NAME, descriptor.getName())
                .putString(key + PACKAGE_ID, descriptor.getPackageId())
                .putString(key + STATE, descriptor.getState().getCommand())
                .putLong(key + INSTALL_DATE, descriptor.getInstallDate())
                .putInt(key + DS_STATUS, descriptor.getDsStatus())
                .commit();
    }

    public synchronized void saveOrUpdate(final PackageDescriptor descriptor) {
        if (descriptor.getId() == 0) {
            save(descriptor);
        } else {
            update(descriptor);
        }
    }

    public synchronized void delete(final PackageDescriptor descriptor) {
        final String key = String.valueOf(descriptor.getId());
        // Removes the same five keys that update writes; the counter is left as is and only ever
        // grows, so a deleted id is not handed out again.
        preferences.edit().remove(key + NAME).remove(key + PACKAGE_ID).remove(key + STATE)
                .remove(key + INSTALL_DATE).remove(key + DS_STATUS).commit();
    }

    /** @param installed true for the installed descriptors, false for the others, null for all */
    private List<PackageDescriptor> find(final Boolean installed) {
        final List<PackageDescriptor> found = new ArrayList<PackageDescriptor>();
        for (String key : preferences.getAll().keySet()) {
            if (key.endsWith(NAME)) {
                // Stripping the suffix gives the id, so "12.name" yields "12", which then
                // addresses the other fields of that descriptor.
                final String id = key.substring(0, key.length() - NAME.length());
                final PackageDescriptor descriptor = new PackageDescriptor(Long.parseLong(id),
                        preferences.getString(key, null), preferences.getString(id + PACKAGE_ID, null),
                        PackageState.fromCommandString(preferences.getString(id + STATE, null)),
                        preferences.getLong(id + INSTALL_DATE, 0), preferences.getInt(id + DS_STATUS, 0));
                if (installed == null || installed == (descriptor.getState() == PackageState.Installed)) {
                    found.add(descriptor);
                }
            }
        }
        return found;
    }
}
