/*
 * Blocks each configured package, after macro expansion, from launching and from installation.
 * wipe re-enables the packages from the same configured list.
 */
package net.quaritor.mobicontrol.appcontrol;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

public class BlackListProcessor extends BaseProgramControlProcessor {
    /**
     * The settings package is only blocked from launching. Its installation state is left alone in
     * both apply and wipe, and the comparison ignores case.
     */
    private static final String PACKAGE_NAME_SETTINGS = "com.android.settings";
    private final ApplicationManager applicationManager;

    @Inject
    public BlackListProcessor(final ApplicationManager applicationManager, final ProgramControlSettings settings, final Logger logger) {
        super(settings, logger);
        this.applicationManager = applicationManager;
    }

    @Override
    public void apply() {
        final List<String> packageNames = getSettings().getPackageNames();
        for (String packageName : packageNames) {
            getLogger().debug("Disabling package %s", packageName);
            // The log line shows the configured name, which may still be a macro, because
            // expansion happens after it.
            packageName = ensurePackageName(packageName);
            applicationManager.disableApplicationLaunch(packageName);
            if (!packageName.equalsIgnoreCase(PACKAGE_NAME_SETTINGS)) {
                applicationManager.disableApplicationInstallation(packageName);
            }
        }
    }

    @Override
    public void wipe() {
        final List<String> packageNames = getSettings().getPackageNames();
        for (String packageName : packageNames) {
            getLogger().debug("Enabling package %s", packageName);
            packageName = ensurePackageName(packageName);
            // Wipe re-enables installation before launch, the reverse of the order used in apply.
            if (!packageName.equalsIgnoreCase(PACKAGE_NAME_SETTINGS)) {
                applicationManager.enableApplicationInstallation(packageName);
            }
            applicationManager.enableApplicationLaunch(packageName);
        }
    }
}
