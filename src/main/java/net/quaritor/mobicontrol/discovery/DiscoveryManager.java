/*
 * Looks through the installed packages for another agent package under the generic name and
 * returns the first one that is not this application.
 */
package net.quaritor.mobicontrol.discovery;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.inject.Inject;

/**
 * Finds the other generic agents installed on the device.
 */
public class DiscoveryManager {

    private static final String GENERIC_PACKAGE_NAME = "net.quaritor.mobicontrol";

    private final Context context;

    @Inject
    public DiscoveryManager(final Context context) {
        this.context = context;
    }

    /**
     * @return the package of a generic agent other than this one (net.quaritor.mobicontrol or
     * net.quaritor.mobicontrol.*), or null when there is none
     */
    public String getOtherGenericPackageName() {
        for (final PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            final String packageName = info.packageName;
            // The added "." keeps "net.quaritor.mobicontrolx" from matching while
            // "net.quaritor.mobicontrol.x" matches. The result is the first match in the package
            // manager's order.
            if ((packageName.equals(GENERIC_PACKAGE_NAME) || packageName.startsWith(GENERIC_PACKAGE_NAME + "."))
                    && !packageName.equals(context.getPackageName())) {
                return packageName;
            }
        }
        return null;
    }
}
