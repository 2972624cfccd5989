/*
 * Switches the device between admin mode and user mode. Admin mode sends the activate, rollback
 * and suspend actions to the feature destination, and user mode sends activate and apply. A stored
 * flag under AUTH_ADMIN_MODE_FLAG records the current mode. receive sets or clears it from bus
 * messages, and a shutdown broadcast receiver resets it to false. attemptAdminMode asks for the
 * admin password in a dialog, compares its SHA-1 hash with the stored hash, and on success runs
 * the rollback in a background task. At service startup or reboot mode, the flag and whether a
 * password is stored decide whether user mode is entered again.
 */
package net.quaritor.mobicontrol.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.Senders;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.StringUtils;

@SubscribeTo(
        destinations = {
                "net.quaritor.mobicontrol.feature",
                "net.quaritor.mobicontrol.service.startup",
                "net.quaritor.mobicontrol.service.reboot_mode_started",
                "net.quaritor.mobicontrol.agentWipe"
        })
public class AdminModeDirector implements MessageListener {


    private final SettingsStorage settingsStorage;
    private final MessageBus messageBus;
    private final Logger logger;
    // Used to read string resources for event-log messages and to register the shutdown receiver.
    private final Context context;

    // Matched by the shutdown receiver in addition to Intent.ACTION_SHUTDOWN, but registered as a
    // filter only on devices whose manufacturer is htc.
    public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

    // Settings key shared by setAdminMode and isAdminMode, which treat it as a boolean, and by
    // receive, which reads it as an integer.
    public static final String AUTH_ADMIN_MODE_FLAG = "Admin.adminMode";

    // Settings key for the stored admin password hash. Its presence drives isAdminModeConfigured,
    // and its value is what checkAdminPassword compares against.
    public static final String AUTH_ADMIN_PASSWORD = "Auth.adminpassword";

    // Default returned when no hash is stored, so getAdminPasswordFromDb and isAdminModeConfigured
    // never get null from the settings lookup.
    private static final String NO_ADMIN_PASSWORD_SET = "";

    @Inject
    public AdminModeDirector(final SettingsStorage settingsStorage,
                             final MessageBus messageBus, final Logger logger, final Context context) {
        Assert.notNull(settingsStorage, "settingsStorage parameter can't be null.");
        Assert.notNull(messageBus, "messageBus parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.settingsStorage = settingsStorage;
        this.messageBus = messageBus;
        this.logger = logger;
        this.context = context;

        // Resets the flag to false at power-off, so a device switched off in admin mode does not
        // keep the flag across the restart.
        final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
			@Override
            public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)
						|| intent.getAction().equals(ACTION_QUICKBOOT_POWEROFF)) {
                    logger.warn("**** Restoring admin mode to default at shutdown {intent=%s} ****", intent);
				    setAdminMode(false);
				}
			}};

		context.registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
		// Only HTC devices also get the quick-boot filter; one receiver instance serves both
		// filters.
		if ("htc".equals(Build.MANUFACTURER.toLowerCase())) {
			context.registerReceiver(shutdownReceiver, new IntentFilter(ACTION_QUICKBOOT_POWEROFF));
		}
	}

    // Builds and shows a dialog on the given Activity, so it has to run on that activity's UI
    // thread while the activity is alive.
    public void attemptAdminMode(final Activity parent) {
        LayoutInflater factory = LayoutInflater.from(parent);
        final View textEntryView = factory.inflate(R.layout.kiosk_administrator_password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setTitle(R.string.lockdown_password_dlg_title);
        builder.setView(textEntryView);
        builder.setPositiveButton(R.string.messagebox_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                EditText passwordField = (EditText) textEntryView.findViewById(R.id.password);
                boolean isPasswordValid;
                String password = passwordField.getText().toString();

                // A wrong password only shows a toast; neither the flag nor any policy is touched.
                if (checkAdminPassword(password)) {
                    isPasswordValid = true;
                } else {
                    isPasswordValid = false;
                    Toast.makeText(parent, R.string.lockdown_invalid_password,
                            Toast.LENGTH_SHORT).show();
                }

                // The password dialog is closed before the task starts, so the spinner shown in
                // onPreExecute replaces it.
                dialog.dismiss();
                if (isPasswordValid) {
                    // The flag is not set here. receive sets it when a rollback action arrives on
                    // the feature destination.
                    final BackgroundPolicyRollback policyRollback = new BackgroundPolicyRollback(parent);
                    policyRollback.execute();
                }
            }
        });

        builder.setNegativeButton(parent.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Sends activate and then apply to the feature destination, then logs a user-mode event.
    // receive also uses the apply action to clear the flag.
    public void enterUserMode() {
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "activate"),
                Senders.continueOnFailure());
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "apply"),
                Senders.continueOnFailure());
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(
                context.getString(R.string.msg_device_in_user_mode), McEvent.CUSTOM_MESSAGE));
    }
    
    /**
     * Roll back device policies into "admin" state
     *
     * @param context current dialog / activity context
     */
    private void rollBackPolicies(final Activity context) {
        // Sends activate, then rollback, then suspend, each with continueOnFailure, followed by an
        // INFO-level event-log entry.
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "activate"),
                Senders.continueOnFailure());
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "rollback"),
                Senders.continueOnFailure());
        messageBus.sendMessageSilently(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "suspend"),
                Senders.continueOnFailure());
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(
                context.getString(R.string.msg_device_in_admin_mode), McEvent.CUSTOM_MESSAGE, LogLevel.INFO));
    }

    // Turns the checked hashing exceptions into IllegalStateException. A device without SHA-1 or
    // the needed encoding therefore fails outright instead of reporting the password as wrong.
    protected boolean checkAdminPassword(final String password) {
        boolean result = false;

        try {
            result = isCorrectAdminPassword(password);
        } catch (final NoSuchAlgorithmException nsae) {
            logger.error("SHA1 not supported on this device");
            throw new IllegalStateException(nsae);
        } catch (final UnsupportedEncodingException unse) {
            logger.error("SHA1 not supported due to Encoding Error.");
            throw new IllegalStateException(unse);
        }

        return result;
    }

    /**
     * Uses SHA1 hash to check against the database setting for AUTH_ADMIN_PASSWORD
     *
     * @param password this the entered password (will be hashed before checking)
     * @return true if correct password
     */
    private boolean isCorrectAdminPassword(final String password)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final String hashedDbPassword = getAdminPasswordFromDb();
        final String hashedEnteredPassword = StringUtils.getSha1(password);

        // Compared without regard to letter case, so stored and computed hashes match even if one
        // is upper case.
        return hashedDbPassword.equalsIgnoreCase(hashedEnteredPassword);
    }

    /**
     * Read the stored admin password hash.
     * <p>Note: Returns an empty string if not set</p>
     *
     * @return stored admin password hash
     */
    private String getAdminPasswordFromDb() {
        return settingsStorage.getValue(StorageKey.fromString(AUTH_ADMIN_PASSWORD)).getString(NO_ADMIN_PASSWORD_SET);
    }

    @Override
    public void receive(final Message message) {
        // The rollback and apply actions match what rollBackPolicies and enterUserMode send to the
        // feature destination, which this class subscribes to. An agent wipe also clears the flag.
        if ("rollback".equals(message.getAction())) {
            setAdminMode(true);
        } else if ("apply".equals(message.getAction())
                || "net.quaritor.mobicontrol.agentWipe".equals(message.getDestination())) {
            setAdminMode(false);
        } else if ("net.quaritor.mobicontrol.service.startup".equals(message.getDestination())
                || "net.quaritor.mobicontrol.service.reboot_mode_started".equals(message.getDestination())) {
            if (isAdminModeConfigured()) {
                // Reads the flag as an integer, with -1 when absent, so an unset flag and a zero
                // value both count as not being in admin mode.
                int flag = settingsStorage.getValue(StorageKey.fromString(AUTH_ADMIN_MODE_FLAG)).getInteger(-1);

                logger.info("[%s] Checking if agent needs to enter into user mode at [%s], admin_mode = %s",
                        getClass().getSimpleName(), message.getDestination(), flag);

                boolean isRebootMode = message.isSameDestination("net.quaritor.mobicontrol.service.reboot_mode_started");

                // Example: a flag of 1 at service startup keeps admin mode. A flag of 1 at
                // reboot_mode_started, or a flag of 0 or -1 at either event, enters user mode.
                if (flag <= 0 || isRebootMode) {
                    enterUserMode();
                }
            } else {
                logger.info("[%s] Admin mode was not configured, entering into user mode directly ..",
                        getClass().getSimpleName());

                enterUserMode();
            }
        }
    }

    // Stores the flag, then logs the value read back through isAdminMode, which shows what storage
    // now holds.
    public void setAdminMode(final boolean adminModeEnabled) {
        settingsStorage.setValue(StorageKey.fromString(AUTH_ADMIN_MODE_FLAG), StorageValue.fromBoolean(adminModeEnabled));

        logger.warn("[%s][setAdminMode] Admin mode flag = %s", getClass().getSimpleName(), isAdminMode());
    }

    public boolean isAdminMode() {
        return settingsStorage.getValue(StorageKey.fromString(AUTH_ADMIN_MODE_FLAG)).getBoolean(false);
    }

    // True only when a non-empty hash is stored. When it is false, receive skips the flag check
    // and goes straight to user mode.
    public boolean isAdminModeConfigured() {
        final String adminPassword = settingsStorage.getValue(StorageKey.fromString(AUTH_ADMIN_PASSWORD)).getString(NO_ADMIN_PASSWORD_SET);
        return !"".equals(adminPassword);
    }

    // Follows AsyncTask's callback order: it shows a progress dialog on the UI thread, sends the
    // rollback messages on a background thread, and removes the dialog when they are done.
    private class BackgroundPolicyRollback extends AsyncTask<Void, Void, Void> {
        /**
         * The same id goes to showDialog and removeDialog, so the dialog removed is the one shown.
         */
        private static final int SPIN_DIALOG = 1;
        private final Activity parentActivity;

        BackgroundPolicyRollback(final Activity parentActivity) {
            this.parentActivity = parentActivity;
        }

        @Override
        protected Void doInBackground(final Void... activities) {
            rollBackPolicies(parentActivity);
            return null;
        }

        @Override
        protected void onPreExecute() {
            parentActivity.showDialog(SPIN_DIALOG);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(final Void result) {
            parentActivity.removeDialog(SPIN_DIALOG);
        }
    }
}
