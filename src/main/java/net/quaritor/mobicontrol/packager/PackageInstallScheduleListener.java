/*
 * A schedule callback that asks the package manager to install the named package immediately when
 * its time comes.
 */
package net.quaritor.mobicontrol.packager;

import net.quaritor.mobicontrol.schedule.ScheduleListener;

/**
 * Installs the package when its install schedule fires.
 */
public class PackageInstallScheduleListener implements ScheduleListener {

    private final String packageName;
    private final SotiPackageManager packageManager;

    public PackageInstallScheduleListener(final String packageName, final SotiPackageManager packageManager) {
        this.packageName = packageName;
        this.packageManager = packageManager;
    }

    @Override
    public void onSchedule() {
        // isImmediate is true, so install runs the install now instead of scheduling it again for
        // the install date.
        packageManager.install(packageName, true);
    }

    @Override
    public void onRemove() {
        // nothing to undo
    }
}
