/*
 * Tracks package descriptors in storage and hands the actual install and uninstall work to
 * PackageInstallerService through intents. processPackage records an incoming descriptor: a
 * pending install is saved or re-marked for later, while a pending uninstall is looked up and
 * started at once. install() then either starts a pending package now or registers a scheduler
 * entry whose listener calls back later. Uninstall requests also clear any install schedule. On a
 * wipe message, every installed package is uninstalled.
 */
package net.quaritor.mobicontrol.packager;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.schedule.TimeService;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.jetbrains.annotations.NotNull;

/**
 * Subscribed only to the agent wipe destination. receive() ignores the message contents, so any
 * delivered message uninstalls every installed package.
 */
@SubscribeTo (destinations = {"net.quaritor.mobicontrol.agentWipe"})
public class DefaultSotiPackageManager implements SotiPackageManager, MessageListener {
    // The action strings and extra keys form the intent contract with PackageInstallerService.
    // Both intent builders below set the name, descriptor and location extras.
    public static final String ACTION_INSTALL = "net.quaritor.mobicontrol.android.INSTALL";
    public static final String ACTION_UNINSTALL = "net.quaritor.mobicontrol.android.UNINSTALL";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_PACKAGE_DESCRIPTOR = "package_descriptor";
    public static final String EXTRA_PACKAGE_LOCATION = "package_path";
    private final Context context;
    private final PackageDescriptorStorage packageDescriptorStorage;
    private final Logger logger;
    private final Environment environment;
    private final Scheduler scheduler;
    private final TimeService timeService;

    /**
     * Constructor
     *
     * @param context                  Instance of {@link Context} for creating manager
     * @param packageDescriptorStorage Instance of {@link PackageDescriptorStorage} for creating Database
     * @param logger
     */
    @Inject
    public DefaultSotiPackageManager(final Context context,
                                     final PackageDescriptorStorage packageDescriptorStorage,
                                     final Logger logger,
                                     final @NotNull Environment environment,
                                     final Scheduler scheduler,
                                     final TimeService timeService) {
        this.timeService = timeService;

        // Only these three arguments are asserted non-null. A failed assertion stops construction
        // before any field is set.
        Assert.notNull(context, "context parameter can't be null.");
        Assert.notNull(packageDescriptorStorage, "packageDescriptorStorage parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.context = context;
        this.packageDescriptorStorage = packageDescriptorStorage;
        this.logger = logger;
        this.environment = environment;
        this.scheduler = scheduler;
    }

    // Always returns 0 for the two handled states and throws IllegalStateException for any other
    // state. A pending install is only recorded here; installing happens when install() is called.
    @Override
    public int processPackage(final KeyValueString packageDesc, final int index) throws MobiControlException {

        // re-create the package descriptor from the message
        PackageDescriptor packageDescription = PackageDescriptor.valueOf(packageDesc, index);

        // find out the action: install (add/update) or uninstall.
        final String packageName = packageDescription.getName();
        switch (packageDescription.getState()) {

            case PendingInstall:

                // check if the package with the same name was already added to DB
                PackageDescriptor existingPck = packageDescriptorStorage.findByName(packageName);
                // For a duplicate name, the stored entry is re-marked and updated. The newly
                // parsed descriptor is discarded, so its other values never reach storage.
                if (existingPck != null) {
                    existingPck.markToBeInstalled();
                    packageDescriptorStorage.update(existingPck);
                }
                // not found, add new package to DB
                else {
                    packageDescriptorStorage.save(packageDescription);
                }
                break;

            case PendingUninstall:

                // get existing PD corresponding to given package name
                packageDescription = packageDescriptorStorage.findByName(packageName);
                if (packageDescription == null) {
                    throw new MobiControlException("No package descriptor found for package " + packageName);
                }

                // mark the stored PD as to be uninstalled before handing it to the uninstaller
                packageDescription.markToBeUninstalled();
                startUninstalling(packageDescription);
                break;

            default:
                throw new IllegalStateException("Invalid package descriptor state: " + packageDescription.getState());
        }

        return 0;
    }

    @Override
    public int install(final String packageName, final boolean isImmediate) {

        // The argument is treated as a path, and only its last segment is used as the lookup key.
        // For example, "/a/b/app.apk" looks up "app.apk", and installation reads from the app-data
        // package folder, not from "/a/b".
        final File file = new File(packageName);
        final PackageDescriptor pck = this.packageDescriptorStorage.findByName(file.getName());

        // A missing descriptor, or one in any state other than PendingInstall, does nothing and
        // still returns 0.
        if (pck != null && pck.getState() == PackageState.PendingInstall) {

            // The stored install date is in Windows time and is converted to Unix milliseconds;
            // here it is used only for the log line.
            final long packageInstallationTime =  DateTimeUtils.convertWindowsTimeToUnixTime(pck.getInstallDate());

            logger.debug("[DefaultSotiPackageManager][install] start handling package %s , package time %s"
                            , pck.getName(), DateTimeUtils.formatDateAndTime(new Date(packageInstallationTime)));
            logger.debug("[DefaultSotiPackageManager][install] package %s should install immediately %s", pck.getName(),
                    String.valueOf(isImmediate));
            logger.debug("[DefaultSotiPackageManager][install] package %s getInstallDate %s", pck.getName(), pck.getInstallDate());

            final PackageInstallSchedule schedule = new PackageInstallSchedule(pck);
            // Installs now when no date is set (0), when the caller forces it, or when the
            // scheduled time has already passed. Otherwise the package is scheduled.
            if (pck.getInstallDate() == 0 || isImmediate || schedule.isPackageScheduledTimePassed()) {
                logger.debug("[DefaultSotiPackageManager][install] start installation of package %s ", pck.getName());
                startInstallation(pck, environment.getAppDataPkgFolder() + file.getName());
            }
            else {
                // An existing schedule with the same id is removed first, so rescheduling replaces
                // the entry rather than adding a second one.
                if (scheduler.exists(schedule.getId())) {
                    scheduler.remove(schedule.getId());
                }

                logger.debug("[DefaultSotiPackageManager][install] package %s is going to schedule in feature ", pck.getName());

                // The listener is given the original argument, so when it fires it can repeat the
                // same lookup through this manager.
                scheduler.add(schedule, new PackageInstallScheduleListener(packageName, this));
            }
        }
        return 0;
    }

    /**
     * Starts installation, execution of which is delegated to PackageInstallerService.
     *
     * @param packageDescriptor Instance of {@link PackageDescriptor}
     * @param pathToPackage      location of package in the file system
     */
    private void startInstallation(final PackageDescriptor packageDescriptor, final String pathToPackage) {
        // startService only queues the work, so success or failure is not known to this class.
        Intent installer = new Intent(context, PackageInstallerService.class);
        installer.setAction(ACTION_INSTALL);
        installer.putExtra(EXTRA_PACKAGE_NAME, packageDescriptor.getName());
        installer.putExtra(EXTRA_PACKAGE_DESCRIPTOR, packageDescriptor);
        installer.putExtra(EXTRA_PACKAGE_LOCATION, pathToPackage);
        context.startService(installer);
    }

    /**
     * Start uninstalling, execution of which is delegated to PackageInstallerService.
     *
     */
    private void startUninstalling(final PackageDescriptor packageDescription) {
        Intent unInstaller = new Intent(context, PackageInstallerService.class);
        unInstaller.setAction(ACTION_UNINSTALL);
        unInstaller.putExtra(EXTRA_PACKAGE_NAME, packageDescription.getName());
        // The location is the literal "%tmp%" prefix joined to the package name, not the app-data
        // folder path used for installs.
        unInstaller.putExtra(EXTRA_PACKAGE_LOCATION, "%tmp%" + packageDescription.getName());
        unInstaller.putExtra(EXTRA_PACKAGE_DESCRIPTOR, packageDescription);

        context.startService(unInstaller);
    }

    @Override
    public int uninstallPackage(final String packageName) {
        final PackageDescriptor desc = packageDescriptorStorage.findByName(packageName);
        int result;
        if (desc == null) {
            logger.info("Cannot find package descriptor for " + packageName);
            result = -1;
        } else{
            // A pending install schedule under this descriptor-based id is removed before
            // uninstalling starts.
            final String scheduleId = "PACKAGE_INSTALL_SCHEDULE_" + Long.toString(desc.getId());

            if (scheduler.exists(scheduleId)) {
                scheduler.remove(scheduleId);
            }

            startUninstalling(desc);
            result = 0;
        }
        return result;
    }

    @Override
    public void forceReinstallPackages() {
        final List<PackageDescriptor> pcgList = this.packageDescriptorStorage.findInstalled();

        for (final PackageDescriptor pcg : pcgList) {
            if (new File(this.environment.getAppDataPkgFolder() + pcg.getName()).exists()) {
                pcg.markToBeInstalled();
                packageDescriptorStorage.update(pcg);
                install(pcg.getName(), true);
            }
        }
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {

        logger.debug("[DefaultSotiPackageManager][onRollback] - begin");

        final List<PackageDescriptor> packageDescriptorList = packageDescriptorStorage.findInstalled();
        logger.debug("[DefaultSotiPackageManager][onRollback] - installed packages: %s", packageDescriptorList);

        for (PackageDescriptor packageDescriptor : packageDescriptorList) {
            // Each name comes from the storage query above, so -1 occurs only if the entry
            // disappears in between.
            int code = uninstallPackage(packageDescriptor.getName());
            logger.debug("[DefaultSotiPackageManager][onRollback] - package: [%s] uninstalled with code %s."
                    , packageDescriptor.getName()
                    , code);
        }
        logger.debug("[DefaultSotiPackageManager][onRollback] - end");
    }
}
