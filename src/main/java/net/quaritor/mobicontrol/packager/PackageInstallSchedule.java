/*
 * Turns a package's install date into a schedule named after the descriptor's device id,
 * converting the date from Windows time to Unix time with DateTimeUtils.
 */
package net.quaritor.mobicontrol.packager;

import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.schedule.Schedule;
import net.quaritor.mobicontrol.util.DateTimeUtils;

/**
 * The install date of a package, as a schedule.
 */
public class PackageInstallSchedule extends Schedule {

    public PackageInstallSchedule(final PackageDescriptor descriptor) {
        // The name includes getId, for example PACKAGE_INSTALL_SCHEDULE_5 for id 5, so each stored
        // package gets its own schedule name.
        super("PACKAGE_INSTALL_SCHEDULE_" + descriptor.getId(),
                DateTimeUtils.convertWindowsTimeToUnixTime(descriptor.getInstallDate()));
    }

    public boolean isPackageScheduledTimePassed() {
        // A start time equal to the current time already counts as passed.
        return getStartTime() <= System.currentTimeMillis();
    }
}
