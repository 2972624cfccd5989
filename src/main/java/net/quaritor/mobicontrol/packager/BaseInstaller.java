package net.quaritor.mobicontrol.packager;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import net.quaritor.comm.CommInstallStatusMsg;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.packager.pcg.PackageState;
import net.quaritor.mobicontrol.script.CommandExecutor;
import net.quaritor.mobicontrol.script.CommandResult;
import net.quaritor.mobicontrol.script.ScriptParser;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Shared install helpers: runs script packages and reports package state to the deployment server.
 */
public class BaseInstaller {

    /**
     * The DS status value for success.
     */
    public final static int INSTALLATION_OK = 0;


    private static final String INSTALL_PACKAGE_COMMAND = "installpackage";
    private final PackageDescriptorStorage packageDescriptorStorage;
    private final ApplicationManager applicationManager;
    private final OutgoingConnection outgoingConnection;
    private final Context context;
    private final String deviceId;
    private final MessageBus messageBus;
    private final EventJournal journal;
    private final ScriptParser scriptParser;
    private final CommandExecutor commandExecutor;
    private final FileSystem fileSystem;
    private final Environment environment;
    private final Logger logger;

    /**
     * Class constructor
     *
     * @param context              Application context
     * @param deviceId             Device ID
     * @param outgoingConnection   Instance of {@link OutgoingConnection}
     * @param applicationManager   Instance of {@link ApplicationManager}
     * @param packageDescriptorStorage
     * @param messageBus           Instance of {@link MessageBus}
     * @param journal              Instance of {@link EventJournal}
     * @param commandExecutor      Instance of {@link CommandExecutor}
     * @param fileSystem           Instance of {@link FileSystem}
     * @param environment          Instance of {@link Environment}
     * @param logger               Instance of {@link Logger}
     * @param scriptParser         Instance of {@link ScriptParser}
     */
    public BaseInstaller(final Context context,
                         final String deviceId,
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
        this.context = context;
        this.deviceId = deviceId;
        this.outgoingConnection = outgoingConnection;
        this.applicationManager = applicationManager;
        this.packageDescriptorStorage = packageDescriptorStorage;
        this.messageBus = messageBus;
        this.journal = journal;
        this.commandExecutor = commandExecutor;
        this.fileSystem = fileSystem;
        this.environment = environment;
        this.logger = logger;
        this.scriptParser = scriptParser;
    }

    /**
     * Get temporary folder path
     *
     * @return temporary folder path
     */
    protected String getTemporaryPath() {
        return environment.getStorageFolder();
    }

    /**
     * Get device ID
     *
     * @return device ID
     */
    public String getDeviceId() {
        return this.deviceId;
    }


    public PackageDescriptorStorage getPackageDescriptorStorage() {
        return this.packageDescriptorStorage;
    }

    public ApplicationManager getApplicationManager() {
        return this.applicationManager;
    }

    public EventJournal getJournal() {
        return this.journal;
    }

    public Context getContext() {
        return this.context;
    }

    public FileSystem getFileSystem() {
        return this.fileSystem;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public MessageBus getMessageBus() {
        return this.messageBus;
    }

    /**
     * Process install SCRIPT version <p/> If content type is SCRIPT, then this method executes it and returns result
     *
     * @param scriptFileName file name of downloaded script
     * @return {@link CommandResult}
     */
    private CommandResult processScript(final String scriptFileName) {
        // A missing file is journaled and returns FAILED before the try/finally, because there is
        // no stream to close.
        final FileInputStream fis;
        try {
            fis = new FileInputStream(scriptFileName);
        } catch (final FileNotFoundException e) {
            journal.errorEvent(context.getString(R.string.str_error_file_not_found, scriptFileName));
            return CommandResult.FAILED;
        }

        CommandResult result;
        try {
            // The encoding is read from the file first, so the script is decoded with the matching
            // charset.
            final String encoding = fileSystem.determineFileEncoding(scriptFileName);
            final String script = IOUtils.readToString(fis, encoding);
            result = executeScriptCommands(script);
        } catch (final IOException e) {
            journal.errorEvent(context.getString(R.string.str_error_file_io, scriptFileName));
            result = CommandResult.FAILED;
        } catch (Exception e) {
            Log.e("soti", "Failed", e);
            journal.errorEvent(context.getString(R.string.str_error_file_io, scriptFileName));
            result = CommandResult.FAILED;
        } finally {
            // Close errors are ignored and the result already computed is kept.
            try {
                fis.close();
            } catch (final IOException e) {
                // ignore exception on close
            }
        }

        return result;
    }

    /**
     * Execute script commands
     *
     * @param script script
     * @return {@link net.quaritor.mobicontrol.script.CommandResult}
     */
    protected CommandResult executeScriptCommands(final String script) {
        // the installpackage command is stripped from the script before it is run
        return commandExecutor.execute(scriptParser.parse(script.replace(INSTALL_PACKAGE_COMMAND, "")));
    }

    /**
     * Handle install SCRIPT version
     *
     * @param script script file name
     * @return installation status
     */
    protected InstallationStatus handleScript(final String script) {
        final CommandResult codeResult = processScript(script);

        final InstallationStatus result;
        // FAILED, ABORTED and TERMINATED get their own status. Every other command result maps to OK.
        switch (codeResult) {
            case FAILED:
                result = InstallationStatus.FILE_FAILED;
                break;

            case ABORTED:
                result = InstallationStatus.ABORTED;
                break;

            case TERMINATED:
                result = InstallationStatus.TERMINATED;
                break;

            default:
                result = InstallationStatus.OK;
                break;
        }

        return result;
    }




    protected void sendDeviceInfoMessage() {
        messageBus.sendMessageSilently(ServiceCommand.SEND_DEVICEINFO.asMessage());
    }

    /**
     * Sends one package status straight away. A send failure is logged, not rethrown.
     */
    protected void reportInstallUninstallStatus(final String deviceId,
                                                final PackageDescriptor desc,
                                                final int statusForDS,
                                                final String cmd) {
        try {
            final CommInstallStatusMsg packageInstallStatus = new CommInstallStatusMsg(logger, deviceId);
            packageInstallStatus.addPackage(desc.getName(), desc.getPackageId(), statusForDS, cmd);
            packageInstallStatus.setNotify();
            outgoingConnection.sendMessage(packageInstallStatus);
        } catch (final IOException e) {
            logger.error("Cannot send message to Deployment Server", e);
        }
    }

    /**
     * Sends all pending descriptors in one message and settles their stored state first. Always
     * returns true.
     */
    protected boolean reportPackagesToDs() {
        final List<PackageDescriptor> descriptors = packageDescriptorStorage.getAllPending();
        final CommInstallStatusMsg statusMsg = new CommInstallStatusMsg(logger, deviceId);

        for (PackageDescriptor descriptor : descriptors) {
            // Descriptors in any other pending state are reported with the PendingInstall command.
            PackageState reportState = PackageState.PendingInstall;

            if (descriptor.getState() == PackageState.InstalledReportPending) {
                // A DS status of INSTALLATION_OK keeps the package and marks it installed. Any
                // other status deletes it but still reports it with that status.
                if (descriptor.getDsStatus() == INSTALLATION_OK) {
                    updateStorageAsInstalled(descriptor);
                    reportState = PackageState.Installed;
                } else {
                    logger.debug("[BaseInstaller][reportPackagesToDs] Unsuccessful installation %s, removing from DB", descriptor);
                    packageDescriptorStorage.delete(descriptor);
                }
            } else if (descriptor.getState() == PackageState.UninstalledReportPending) {
                logger.debug("[BaseInstaller][reportPackagesToDs] Uninstalled %s, removing from DB", descriptor);
                // Uninstalled descriptors are deleted from storage and reported with the
                // PendingUninstall command.
                reportState = PackageState.PendingUninstall;
                packageDescriptorStorage.delete(descriptor);
            }

            // Every descriptor is added, even one just deleted. Name, id and status come from the
            // in-memory object.
            statusMsg.addPackage(descriptor.getName(), descriptor.getPackageId(), descriptor.getDsStatus(), reportState.getCommand());
        }

        // Storage has already changed, so a failed send does not bring back deleted entries.
        sendStatusMessage(statusMsg);
        return true;
    }

    private void sendStatusMessage(final CommInstallStatusMsg statusMsg) {
        statusMsg.setNotify();
        try {
            outgoingConnection.sendMessage(statusMsg);
        } catch (final IOException e) {
            logger.error("[BaseInstaller][reportPackagesToDs] Failed to report package installation to DS", e);
        }
    }

    private void updateStorageAsInstalled(final PackageDescriptor descriptor) {
        descriptor.markAsInstalled();
        packageDescriptorStorage.saveOrUpdate(descriptor);
        logger.debug("[BaseInstaller][reportPackagesToDs] Successful installation %s, marking as installed", descriptor);
    }

    /**
     * Get package name from manifest.xml from APK file
     *
     * @param unpackedPath a path to unpacked files from package
     * @return the package name
     */
    protected String getApkPackageName(final String unpackedPath) {
        // Returns null if the manifest does not parse or parsing throws, so callers must handle
        // null.
        try {
            ApkManifestReader reader = new ApkManifestReader(getContext(), unpackedPath);
            if (reader.isParsedSuccessfully()) {
                return reader.getPackageName();
            }
        } catch (Exception ex) {
            getLogger().error("Cannot parse manifest of APK file " + unpackedPath);
        }

        return null;
    }
}
