/*
 * Runs a package's install script through the base installer, records the outcome on the
 * descriptor, stores the descriptor and reports pending packages to the deployment server. Install
 * and uninstall share one settle path that differs only in the report state and the status code,
 * so a change to how results are stored or reported is made in one place.
 */
package net.quaritor.mobicontrol.packager;

import android.content.Context;
import android.provider.Settings;

import com.google.inject.Inject;

import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.ScriptParser;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;

/**
 * Installs script packages, whose file is their install script, and reports the pending packages
 * to the deployment server.
 */
public class PackageInstaller extends BaseInstaller {

    @Inject
    public PackageInstaller(final Context context,
                            final OutgoingConnection outgoingConnection,
                            final ApplicationManager applicationManager,
                            final PackageDescriptorStorage packageDescriptorStorage,
                            final MessageBus messageBus,
                            final EventJournal journal,
                            final CommandExecutor commandExecutor,
                            final FileSystem fileSystem,
                            final Environment environment,
                            final Logger logger,
                            final ScriptParser scriptParser) {
        // The device id passed to the base class is the Settings.Secure ANDROID_ID, read once when
        // the installer is built.
        super(context, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                outgoingConnection, applicationManager, packageDescriptorStorage, messageBus, journal,
                commandExecutor, fileSystem, environment, logger, scriptParser);
    }

    public void install(final PackageDescriptor descriptor, final String pathToPackage) {
        // The package file itself is run as the install script; the returned status carries the
        // protocol error code that is stored for the report.
        final InstallationStatus status = handleScript(pathToPackage);
        getLogger().debug("[PackageInstaller][install] package %s: %s", descriptor.getName(), status);
        // The state becomes InstalledReportPending even when the script failed; the outcome
        // travels only as the protocol error code that lands in dsStatus.
        settle(descriptor, PackageState.InstalledReportPending, status.getProtocolErrorCode());
    }

    public void uninstall(final PackageDescriptor descriptor) {
        getLogger().debug("[PackageInstaller][uninstall] package %s", descriptor.getName());
        // Uninstall runs no script here and always reports INSTALLATION_OK.
        settle(descriptor, PackageState.UninstalledReportPending, INSTALLATION_OK);
    }

    private void settle(final PackageDescriptor descriptor, final PackageState state, final int status) {
        // Marking, saving and reporting run in this order on every call, so the stored descriptor
        // already holds the new state and status when the report to the deployment server starts.
        descriptor.markToBeReported(state, status);
        getPackageDescriptorStorage().saveOrUpdate(descriptor);
        reportPackagesToDs();
    }
}
