/*
 * Reads and writes the application control keys in the settings storage. Listed packages are
 * numbered keys read until the first gap. The mode is an ordinal of ProgramControlMode. The
 * packages that whitelist mode blocked are one comma-joined value, which clearBlockedSection
 * deletes.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.text.TextUtils;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * The application control settings: the listed packages (AppControl.Package0, Package1, ...), the
 * mode, and the applications that whitelist mode blocked.
 */
public class ProgramControlSettings {

    static final StorageKey PACKAGE = StorageKey.fromString("AppControl.Package");
    static final StorageKey MODE = StorageKey.fromString("AppControl.Mode");
    private static final StorageKey BLOCKED = StorageKey.fromString("AppControlBlocked.Packages");
    private static final String SEPARATOR = ",";

    private final SettingsStorage settingsStorage;

    @Inject
    public ProgramControlSettings(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public List<String> getPackageNames() {
        final List<String> packageNames = new ArrayList<String>();
        String packageName;
        // Asks for indexes 0, 1, 2 and so on until a key is missing. If Package0 and Package1
        // exist but Package2 does not, the result has two names, and any Package3 after that gap
        // is never read.
        while ((packageName = settingsStorage.getValue(PACKAGE.at(packageNames.size())).getString(null)) != null) {
            packageNames.add(packageName);
        }
        return packageNames;
    }

    public ProgramControlMode getMode() {
        // A missing mode defaults to 0, which is Generic. A stored ordinal outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return ProgramControlMode.values()[settingsStorage.getValue(MODE).getInteger(0)];
    }

    public void storeBlockedApps(final Collection<String> packageNames) {
        // An empty collection stores "", which getBlockedApps reads back as an empty list.
        settingsStorage.setValue(BLOCKED, StorageValue.fromString(TextUtils.join(SEPARATOR, packageNames)));
    }

    public Collection<String> getBlockedApps() {
        final String stored = settingsStorage.getValue(BLOCKED).getString("");
        // An empty value gives a new mutable list. Otherwise Arrays.asList gives a fixed-size
        // list, and adding to or removing from it throws.
        return stored.isEmpty() ? new ArrayList<String>() : Arrays.asList(stored.split(SEPARATOR));
    }

    public void clearBlockedSection() {
        settingsStorage.deleteKey(BLOCKED);
    }
}
