/*
 * Turns an application's launch off or on through the package manager's enabled state, and keeps a
 * comma-joined set of packages whose installation is blocked in the settings storage. The
 * constructor registers a receiver for newly added packages. When a new package is in the stored
 * set, the receiver disables it at once. Blocking installation therefore only works while this
 * singleton exists; a package that is already installed is not touched by
 * disableApplicationInstallation.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * Blocks and unblocks the launch and the installation of applications through the package manager. A package whose
 * installation is blocked is disabled as soon as it is installed.
 */
@Singleton
public class ApplicationManager {

    /**
     * Holds the blocked packages as one string such as "com.a,com.b". getBlockedInstalls and
     * storeBlockedInstalls are the only readers and writers.
     */
    private static final StorageKey BLOCKED_INSTALLS = StorageKey.fromString("AppControl.blockedInstalls");
    private static final String SEPARATOR = ",";
    /**
     * Home screen packages that start with this prefix are left out of getNonSotiLaunchers.
     */
    private static final String AGENT_VENDOR_PREFIX = "net.quaritor.";

    private final PackageManager packageManager;
    private final SettingsStorage settingsStorage;
    private final Logger logger;

    @Inject
    public ApplicationManager(final Context context, final SettingsStorage settingsStorage, final Logger logger) {
        this.packageManager = context.getPackageManager();
        this.settingsStorage = settingsStorage;
        this.logger = logger;

        // The "package" data scheme is required, because ACTION_PACKAGE_ADDED broadcasts carry a
        // package: URI, and a filter without a scheme would match none of them.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // For "package:com.example" the scheme-specific part is "com.example". The stored
                // set is read again on every broadcast, so later changes to it take effect at
                // once.
                final String packageName = intent.getData().getSchemeSpecificPart();
                if (getBlockedInstalls().contains(packageName)) {
                    logger.debug("[ApplicationManager][onReceive] installation of %s is blocked, disabling it", packageName);
                    disableApplicationLaunch(packageName);
                }
            }
        }, filter);
    }

    public void disableApplicationLaunch(final String packageName) {
        setApplicationState(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public void enableApplicationLaunch(final String packageName) {
        // COMPONENT_ENABLED_STATE_DEFAULT returns the application to the state its manifest
        // declares, instead of forcing it to enabled.
        setApplicationState(packageName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    /**
     * Read, change and write are synchronized so that two concurrent changes cannot overwrite each
     * other. Adding a package that is already there leaves the set unchanged.
     */
    public synchronized void disableApplicationInstallation(final String packageName) {
        final Set<String> blocked = getBlockedInstalls();
        blocked.add(packageName);
        storeBlockedInstalls(blocked);
    }

    /**
     * Removing a package that is not in the set stores the same list again.
     */
    public synchronized void enableApplicationInstallation(final String packageName) {
        final Set<String> blocked = getBlockedInstalls();
        blocked.remove(packageName);
        storeBlockedInstalls(blocked);
    }

    public boolean isApplicationInstalled(final String packageName) {
        try {
            // Flags 0 ask for the basic package info only. A missing package makes the call throw
            // NameNotFoundException, which is the "not installed" answer.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the packages of the home screen applications that are not the agent vendor's own
     */
    public List<String> getNonSotiLaunchers() {
        final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final List<String> launchers = new ArrayList<String>();
        for (final ResolveInfo info : packageManager.queryIntentActivities(home, 0)) {
            // A launcher from any other vendor is kept. The list follows the order the package
            // manager resolves the home intent.
            if (!info.activityInfo.packageName.startsWith(AGENT_VENDOR_PREFIX)) {
                launchers.add(info.activityInfo.packageName);
            }
        }
        return launchers;
    }

    private void setApplicationState(final String packageName, final int state) {
        // The package manager throws for a package that is not installed.
        if (isApplicationInstalled(packageName)) {
            logger.debug("[ApplicationManager][setApplicationState] %s set to %s", packageName, state);
            // Flags 0 do not include DONT_KILL_APP, so the package manager may stop the
            // application when its state changes.
            packageManager.setApplicationEnabledSetting(packageName, state, 0);
        } else {
            logger.debug("[ApplicationManager][setApplicationState] %s is not installed", packageName);
        }
    }

    private Set<String> getBlockedInstalls() {
        final String stored = settingsStorage.getValue(BLOCKED_INSTALLS).getString("");
        // An empty stored value splits into one empty string, and that string is removed on the
        // next line. For example, "" gives an empty set and "a,b" gives {a, b}. LinkedHashSet
        // keeps the stored order and drops duplicates.
        final Set<String> blocked = new LinkedHashSet<String>(Arrays.asList(stored.split(SEPARATOR)));
        blocked.remove("");
        return blocked;
    }

    private void storeBlockedInstalls(final Set<String> blocked) {
        settingsStorage.setValue(BLOCKED_INSTALLS, StorageValue.fromString(TextUtils.join(SEPARATOR, blocked)));
    }
}
