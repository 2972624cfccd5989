/*
 * Drives the agent side of enrollment on top of the shared base controller, adding a blocking
 * progress dialog and a connection timeout. handleProgress shows the dialog and posts a delayed
 * message to a Handler; if that message arrives while the dialog is still up, the dialog is
 * cancelled, which sends a silent disconnect, and a timeout error is shown. Success, failure,
 * authentication and the back key all go through cancelProgressDialog, which drops the pending
 * timeout message and dismisses the dialog. On success the controller queues pending actions and
 * replaces itself with the Main activity.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.ArrayList;

import javax.inject.Inject;

import net.quaritor.comm.ServerCode;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.util.DeploymentServerList;
import net.quaritor.mobicontrol.admin.DeviceAdminPendingAction;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.snapshot.Snapshot;
import net.quaritor.mobicontrol.tnc.TcPendingAction;
import net.quaritor.mobicontrol.tnc.TcStorage;
import net.quaritor.mobicontrol.ui.Main;

/**
 * Controls enrollment activity for an agent.
 */
public class AgentEnrollmentActivityController extends BaseEnrollmentActivityController {

    /**
     * Created in onCreate, so handleProgress and cancelProgressDialog must not run before
     * onCreate.
     */
    private ProgressDialog progressDialog;
    /**
     * Built without a Looper argument in onCreate, so it delivers on the thread that ran onCreate.
     * Its what=0 message is the timeout signal.
     */
    private Handler closeHandler;
    private final TcStorage tcStorage;
    private final PendingActionManager pendingActionManager;

    @Inject
    public AgentEnrollmentActivityController(final MessageBus messageBus, final Logger logger, final Snapshot snapshot,
            final ConnectionSettings connectionSettings, final SettingsStorage settingsStorage,
            final AgentManager agentManager, final TcStorage tcStorage, final PendingActionManager pendingActionManager) {
        // Passes an empty list, so this controller listens only to the base class's fixed
        // destinations.
        super(messageBus, logger, snapshot, connectionSettings, settingsStorage, agentManager, new ArrayList<String>());
        this.tcStorage = tcStorage;
        this.pendingActionManager = pendingActionManager;
    }

    @Override
    public void onCreate(final Activity parent) {
        super.onCreate(parent);

        progressDialog = createProgressDialog();

        // Fires only when the delayed what=0 message survives until the timeout. Calling cancel()
        // rather than dismiss() also triggers the dialog's OnCancelListener, which disconnects the
        // service.
        closeHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                getLogger().debug("[EnrollmentActivity] Connection timeout expired, disconnecting...");
                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                    showError(R.string.EnrollmentConnectionTimeout);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelProgressDialog();
    }

    @Override
    protected void handleProgress(final boolean isResetTimeout) {
        if (isResetTimeout) {
            final DeploymentServerList serverList = getConnectionSettings().getDeploymentServers();
            // The timeout allows 30000 ms for each deployment server plus one more. For example,
            // with 2 servers the count is 3 and the timeout is 90000 ms. When isResetTimeout is
            // false, the last value is kept, such as the Active Directory timeout set in
            // handleAuthentication.
            final int serverCount = serverList.size() + 1;

            setConnectionTimeout(serverCount * 30000);
        }

        progressDialog.show();
        // Each call posts another what=0 message. cancelProgressDialog removes every one of them
        // at once.
        closeHandler.sendEmptyMessageDelayed(0, getConnectionTimeout());
    }

    @Override
    protected void handleSuccess() {
        cancelProgressDialog();
        switchActivity();
    }

    @Override
    protected void handleFailure(final String message) {
        cancelProgressDialog();
        showError(message);

        //reset timeout back to default
        setConnectionTimeout(30000);
    }

    @Override
    protected void handleAuthentication(final ServerCode code) {
        cancelProgressDialog();
        // Only the timeout value changes here. The dialog is shown again when the base class
        // receives a successful AUTH_DIALOG_COMPLETED and calls handleProgress(false).
        setConnectionTimeoutForActiveDirectory();
    }

    @Override
    protected void resetConfigurationSettings() {
        super.resetConfigurationSettings();
        // Enrollment also discards every queued pending action on top of the base reset, so
        // actions from an earlier attempt are not replayed.
        pendingActionManager.deleteAll();
    }

    private ProgressDialog createProgressDialog() {
        final ProgressDialog progress = new ProgressDialog(getParent());
        progress.setMessage(getParent().getString(R.string.EnrollmentProgressText));
        // Not cancelable, so the system back key does not cancel it. The key listener below
        // handles back instead.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setIndeterminate(true);
        // Runs only on cancel(), which happens in the timeout Handler. The dismiss() in
        // cancelProgressDialog does not reach it.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                getMessageBus().sendMessageSilently(ServiceCommand.DISCONNECT_SILENT.asMessage());
            }
        });
        progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
                final boolean handled;

                if (keyCode == KeyEvent.KEYCODE_BACK && progress.isShowing()) {
                    // Dismisses the dialog and clears the timeout without sending a disconnect,
                    // because dismiss() does not call the cancel listener.
                    cancelProgressDialog();
                    handled = true;
                } else {
                    handled = false;
                }

                return handled;
            }
        });

        return progress;
    }

    /**
     * Synchronized because it can be reached from message-bus callbacks as well as UI events. The
     * dismiss is posted to the UI thread because dialogs must be touched there.
     */
    private synchronized void cancelProgressDialog() {
        closeHandler.removeMessages(0);

        getParent().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void switchActivity() {
        // Queue the terms and conditions prompt while they are still pending.
        if (tcStorage.isTcPending()) {
            pendingActionManager.add(new TcPendingAction(getParent()));
        }

        final Intent intent = new Intent(getParent(), Main.class);
        intent.putExtra("app_starting", true);
        getParent().startActivity(intent);
        // Finishing this activity after starting Main removes enrollment from the back stack.
        getParent().finish();

        requestDeviceAdmin();
    }

    private void requestDeviceAdmin() {
        pendingActionManager.add(new DeviceAdminPendingAction(getParent()));
    }
}
