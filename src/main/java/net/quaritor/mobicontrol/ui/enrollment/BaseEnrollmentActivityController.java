/*
 * Holds the enrollment logic shared by controllers and leaves progress, success, failure and
 * authentication handling to subclasses. onCreate stores the parent activity and registers this
 * object on the message bus for every destination; onDestroy unregisters it. The two enrollment
 * entry points reset configuration, write the enrollment settings, disconnect and reconnect the
 * service, then call handleProgress(true). Bus replies arriving in receive are mapped to the
 * abstract hooks. The connection timeout lives here as state that subclasses read and change.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quaritor.comm.Constants;
import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.snapshot.Snapshot;

/**
 * Common logic for activity controllers.
 */
public abstract class BaseEnrollmentActivityController implements MessageListener {
    /**
     * Fixed destinations this listener subscribes to, combined with any subclass extras in the
     * constructor. receive acts only on the destinations it names explicitly.
     */
    private static final String[] DESTINATIONS = new String[]{
        "net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK",
        "net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY",
        "net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION",
        "net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_FAILED",
        "net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_MISMATCHED",
        "net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED",
        "net.quaritor.mobicontrol.AUTH_DIALOG_COMPLETED"
    };

    private static final int TOAST_DISPLAY_TIMER_TICK = 1000;
    /**
     * showError keeps re-showing the toast for this many extra milliseconds, one show per
     * TOAST_DISPLAY_TIMER_TICK.
     */
    private static final int TOAST_DISPLAY_ADDITIONAL_TIME = 3000;
    /**
     * 300000 ms, or five minutes. It is passed to agentManager.getConnectionTimeoutAD, whose
     * return value becomes the timeout.
     */
    private static final int CONNECTION_TIMEOUT_ACTIVE_DIRECTORY = 300000;

    private final MessageBus messageBus;
    private final Logger logger;
    private final Snapshot snapshot;
    private final ConnectionSettings connectionSettings;
    private final SettingsStorage settingsStorage;
    private final AgentManager agentManager;
    private final List<String> destinationsList;
    /**
     * Timeout in milliseconds, read by subclasses as a delay. It starts at 30000 and is replaced
     * by setConnectionTimeout or the Active Directory variant.
     */
    private int connectionTimeout = 30000;

    /**
     * Set only in onCreate. receive, showError and the getters dereference it, so onCreate must
     * come before any bus traffic.
     */
    private Activity parent;

    protected BaseEnrollmentActivityController(final MessageBus messageBus, final Logger logger, final Snapshot snapshot,
            final ConnectionSettings connectionSettings, final SettingsStorage settingsStorage,
            final AgentManager agentManager,
            final List<String> extraDestinations) {
        this.messageBus = messageBus;
        this.logger = logger;
        this.snapshot = snapshot;
        this.connectionSettings = connectionSettings;
        this.settingsStorage = settingsStorage;
        this.agentManager = agentManager;

        // Copies the fixed destinations and the extras into a new list, so the caller's list is
        // not kept.
        final List<String> destinations = new ArrayList<String>();
        destinations.addAll(Arrays.asList(DESTINATIONS));
        destinations.addAll(extraDestinations);
        this.destinationsList = destinations;
    }

    protected int getConnectionTimeout() {
        return connectionTimeout;
    }

    protected void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        logger.debug("[BaseEnrollmentActivityController][setConnectionTimeout] reset connection timeout to: %s", this.connectionTimeout);
    }

    protected void setConnectionTimeoutForActiveDirectory() {
        // Writes the field directly instead of going through setConnectionTimeout, and logs on its
        // own.
        connectionTimeout = agentManager.getConnectionTimeoutAD(CONNECTION_TIMEOUT_ACTIVE_DIRECTORY);
        logger.debug("[BaseEnrollmentActivityController][setConnectionTimeoutForActiveDirectory] reset connection timeout to: %s", connectionTimeout);
    }

    /**
     * Must be called in onCreate.
     *
     * @param parent an activity.
     */
    public void onCreate(final Activity parent) {
        this.parent = parent;

        registerListeners();
    }

    /**
     * Must be called in onDestroy.
     */
    public void onDestroy() {
        unregisterListeners();
    }

    /**
     * Handles device ID based enrollment.
     *
     * @param model enrollment result.
     */
    public void onIdEnrollment(final EnrollmentModel model) {
        // The reset runs first, so the snapshot is cleared and auto-reconnect is disabled before
        // the new enrollment settings are written.
        resetConfigurationSettings();

        final boolean debugMode = model.isDebugMode();
        final String enrollmentId = model.getEnrollmentId();

        settingsStorage.setValue(Constants.FULL_ENROLMENT_ID, StorageValue.fromString(enrollmentId));
        agentManager.setDebugVersion(debugMode);

        logger.debug("[BaseEnrollmentActivityController][onIdEnrollment] connecting to server: debugMode=%s, enrollmentId=%s",
                debugMode,
                enrollmentId);

        messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
        // Disconnecting before connecting makes the service start a fresh connection that uses the
        // settings just stored.
        messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());

        // true asks the subclass to recompute the timeout for this new attempt.
        handleProgress(true);
    }

    /**
     * Handles deployment server based enrollment.
     *
     * @param model enrollment result.
     */
    public void onDeploymentServerEnrollment(final EnrollmentModel model) {
        resetConfigurationSettings();

        // deploy server enrollment cannot be debug
        agentManager.setDebugVersion(false);

        // For this flow the model's enrollment id field carries the deployment server address,
        // stored as the first deployment server.
        final String serverAddress = model.getEnrollmentId();
        final String deviceClass = model.getDeviceClass();
        final String siteName = model.getSiteName();

        settingsStorage.setValue(Constants.FULL_DEPLOYSVR1, StorageValue.fromString(serverAddress));
        settingsStorage.setValue(Constants.FULL_DEVICE_CLASS, StorageValue.fromString(deviceClass));
        settingsStorage.setValue(Constants.FULL_SITE_NAME, StorageValue.fromString(siteName));
        logger.debug("[BaseEnrollmentActivityController][onDeploymentServerEnrollment] Setting the Device Name to %AUTONUM%");
        // Stores this literal string as the device name, including the %AUTONUM% token.
        settingsStorage.setValue(Constants.FULL_DEVICE_NAME, StorageValue.fromString("AndroidPlus %AUTONUM%"));

        logger.debug("[BaseEnrollmentActivityController][onDeploymentServerEnrollment] connecting to server");

        messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
        messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());

        handleProgress(true);
    }

    public void disconnectSilent() {
        messageBus.sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
    }

    @Override
    public void receive(final Message message) throws MessageListenerException {
        if (message.isSameDestination("net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK")) {
            // Enrollment acceptance only triggers another silent connect. Success is reported
            // later, when COMMMGR_CONFIG_DEVICE_READY arrives.
            messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());
        } else if (message.isSameDestination("net.quaritor.mobicontrol.AUTH_DIALOG_COMPLETED") && message.isSameAction("success")) {
            // Only the "success" action resumes progress. false keeps the current timeout, such as
            // the Active Directory one.
            handleProgress(false);
        } else if (message.isSameDestination("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY")) {
            // The enrolled and config-received flags are saved before handleSuccess, so they are
            // already set when the subclass switches activities.
            saveReadyState();
            handleSuccess();
        } else if (message.isSameDestination("net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION")) {
            handleFailure(parent.getString(R.string.str_no_connection));
        } else if (message.isSameDestination("net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED")) {
            final ServerCode code = ServerCode.fromBundle(message.getExtraData());
            handleError(code);
        }
    }

    /**
     * Shows this error message via toast.
     *
     * @param errorMessage an error message.
     */
    public void showError(final String errorMessage) {
        // Toast and CountDownTimer are created on the UI thread because this can be called from
        // bus callbacks.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(parent, errorMessage, Toast.LENGTH_LONG);
                toast.show();

                // Showing the toast again at each 1000 ms tick and at the finish extends it past
                // the single LENGTH_LONG display. For example, with 3000 ms that gives ticks about
                // every second, then a final show.
                new CountDownTimer(TOAST_DISPLAY_ADDITIONAL_TIME, TOAST_DISPLAY_TIMER_TICK) {
                    @Override
                    public void onTick(final long millisUntilFinished) {
                        toast.show();
                    }

                    @Override
                    public void onFinish() {
                        toast.show();
                    }
                }.start();
            }
        });
    }

    protected Logger getLogger() {
        return logger;
    }

    protected Activity getParent() {
        return parent;
    }

    protected MessageBus getMessageBus() {
        return messageBus;
    }

    protected AgentManager getAgentManager() {
        return agentManager;
    }

    protected ConnectionSettings getConnectionSettings() {
        return connectionSettings;
    }

    protected void showError(final int errorMessage) {
        // Resolves a string resource id through the parent activity and then shows it as a toast.
        showError(parent.getString(errorMessage));
    }

    protected void resetConfigurationSettings() {
        snapshot.clear(true);
        // Auto-reconnect stays disabled from here on. The enrollment entry points then connect
        // explicitly.
        connectionSettings.setDisableAutoReconnect(true);
    }

    protected abstract void handleProgress(boolean isResetTimeout);

    protected abstract void handleSuccess();

    protected abstract void handleFailure(String message);

    protected abstract void handleAuthentication(ServerCode code);

    private void saveReadyState() {
        connectionSettings.setEnrolled(true);
        agentManager.setConfigReceived(true);
    }

    private void handleError(final ServerCode code) {
        // An authentication code asks the user to authenticate and is not reported as a failure.
        if (EnrollmentAuthenticationHelper.isAuthenticationCode(code)) {
            handleAuthentication(code);
        } else if (isCriticalError(code)) {
            String errorMessage = code.getMessage(parent);

            // A null or blank server text falls back to the generic enrollment-failed string.
            if (errorMessage == null || errorMessage.trim().length() == 0) {
                errorMessage = parent.getString(R.string.str_server_err_enrollment_failed);
            }

            handleFailure(errorMessage);
        }
    }

    private void registerListeners() {
        for (final String destination : destinationsList) {
            messageBus.registerListener(destination, this);
        }
    }

    private void unregisterListeners() {
        for (final String destination : destinationsList) {
            messageBus.unregisterListener(destination, this);
        }
    }

    private static boolean isCriticalError(final ServerCode code) {
        // Only these three codes count as non-critical. Every other code, including any not
        // listed, ends in handleFailure.
        return code != ServerCode.SYNC_RESULT_OK &&
                code != ServerCode.SYNC_ENROLLMENT_OK &&
                code != ServerCode.SYNC_RESULT_BAD_SNAPSHOT;
    }
}
