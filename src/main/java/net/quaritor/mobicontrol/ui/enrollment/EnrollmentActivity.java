/*
 * Hosts the enrollment screen: it injects its dependencies, inflates the layout, and wires the
 * enrollment form to the enrollment controller. Form callbacks such as validation errors and the
 * two enrollment modes are forwarded unchanged to the controller. On every post-resume it checks
 * for compatibility mode and for another generic agent package, and offers dialogs that can start
 * a system uninstall. The controller's onCreate and onDestroy are tied to the activity's own,
 * which binds its message-bus listeners to this activity's lifetime.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.discovery.DiscoveryManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.ui.EventLogActivity;

/**
 * Activity which shows the enrollment UI.
 */
public class EnrollmentActivity extends Activity implements EnrollmentFormListener {
    private final static int DEVICE_ADMIN_ACTION = 1;

    @Inject
    private Logger logger;

    @Inject
    private EnrollmentForm enrollmentForm;

    @Inject
    private BaseEnrollmentActivityController enrollmentController;

    @Inject
    private DeviceAdministrationManager deviceAdministrationManager;

    @Inject
    private DiscoveryManager discoveryManager;

    @Inject
    private ApplicationManager applicationManager;

    @Inject
    private AgentConfigurationManager agentConfigurationManager;

    @Override
    protected void onPause() {
        super.onPause();
        final ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        // Reads the top activity of the most recent running task only to log its class name and
        // hash.
        ComponentName componentInfo = (manager.getRunningTasks(1).get(0)).topActivity;
        logger.debug("Enrollment Activity OnPause:" + componentInfo.getClassName() + componentInfo.hashCode());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must happen before the controller and form are used, because the @Inject
        // fields are empty until this call.
        BaseApplication.getInjector().injectMembers(this);

        setContentView(R.layout.enrollment);

        // The controller is created first, so its progress dialog and listeners exist before the
        // form can trigger an enrollment.
        enrollmentController.onCreate(this);
        enrollmentForm.onCreate(this, savedInstanceState, this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // These checks run on every resume, so their dialogs can appear again each time the
        // activity returns to the front.
        checkForCompatibilityMode();
        checkForConcurrentGenericAgent();
    }

    @Override
    protected void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        enrollmentForm.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the controller from the message bus so replies no longer reach this finished
        // activity.
        enrollmentController.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.event_log_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_event_log) {
            startActivity(new Intent(getApplicationContext(), EventLogActivity.class));
        }
        // Returns true for any item, not only the event log entry.
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity by default. The form decides
        // what back does.
        enrollmentForm.onBackPressed();
    }

    @Override
    public void onValidationError(final String message) {
        enrollmentController.showError(message);
    }

    @Override
    public void onIdEnrollment(final EnrollmentModel results) {
        enrollmentController.onIdEnrollment(results);
    }

    @Override
    public void onDeploymentServerEnrollment(final EnrollmentModel results) {
        enrollmentController.onDeploymentServerEnrollment(results);
    }

    private void showUninstallBox(final String packageToUninstall, boolean isAdminEnabled) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Translucent_NoTitleBar));
        alertBuilder.setMessage(getString(R.string.discovery_concurrent_match));
        // The OK button only closes the dialog and leaves the other package installed.
        alertBuilder.setPositiveButton(getString(R.string.messagebox_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                //Do nothing
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.str_uninstallApp), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // A package: URI with ACTION_DELETE opens the system uninstall prompt for the
                // other agent package.
                final Uri packageURI = Uri.parse(String.format("package:%s", packageToUninstall));
                final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                startActivity(uninstallIntent);
            }
        });

        alertBuilder.create().show();
    }

    private void checkForConcurrentGenericAgent() {
        final String genericPackageName = discoveryManager.getOtherGenericPackageName();

        // A null name means no other generic agent was found, so no dialog is shown.
        if (genericPackageName != null) {
            showUninstallBox(genericPackageName, deviceAdministrationManager.isAdminActive());
        }
    }

    private void checkForCompatibilityMode() {
        if (agentConfigurationManager.getActive().getMdm() == Mdm.COMPATIBILITY) {
            logger.debug("Compatibility mode found, launching messagebox " + this.getClass().toString());
            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Translucent_NoTitleBar));
            alertBuilder.setMessage(getString(R.string.discovery_certificate_mismatch));
            alertBuilder.setPositiveButton(getString(R.string.messagebox_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Choosing OK closes the enrollment screen instead of continuing.
                    finish();
                }
            });
            alertBuilder.setNegativeButton(getString(R.string.str_uninstallApp), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // An app with active device administration cannot be uninstalled, so admin is
                    // disabled first when it is active.
                    if (deviceAdministrationManager.isAdminActive()) {
                        deviceAdministrationManager.disableAdmin();
                    }
                    // Targets this application's own package for uninstall.
                    final Uri packageURI = Uri.parse(String.format("package:%s", getPackageName()));
                    final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                }
            });

            alertBuilder.create().show();
        }
    }

}
