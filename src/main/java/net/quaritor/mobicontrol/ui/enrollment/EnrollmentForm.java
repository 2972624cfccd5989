/*
 * Controller for the enrollment screen, driven by the host activity, which forwards onCreate,
 * onSaveInstanceState and onBackPressed to it. The server enrollment checkbox switches the form
 * between two modes, and showServerFields keeps the visible fields in line with it. The enroll
 * button runs submit, which checks the trimmed text and makes exactly one listener call.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import net.quaritor.mobicontrol.common.R;

/**
 * The enrollment form of layout enrollment: an enrollment ID, or with "deployment server"
 * checked, the server's address with the device class and site. It checks the input and hands
 * the completed form to its listener.
 */
public class EnrollmentForm {

    /**
     * Bundle key under which the checkbox state survives the activity being recreated.
     */
    private static final String SERVER_ENROLLMENT = "serverEnrollment";

    private Activity activity;
    private EnrollmentFormListener listener;
    private EditText enrollmentId;
    private CheckBox serverEnrollment;
    private CheckBox debugMode;
    private EditText deviceClass;
    private EditText siteName;

    /**
     * Call after the activity's content view is set, since every field is looked up by id in it.
     */
    public void onCreate(final Activity activity, final Bundle savedState, final EnrollmentFormListener listener) {
        this.activity = activity;
        this.listener = listener;
        enrollmentId = (EditText) activity.findViewById(R.id.enrollment_id);
        serverEnrollment = (CheckBox) activity.findViewById(R.id.server_enrollment);
        debugMode = (CheckBox) activity.findViewById(R.id.debug_mode);
        deviceClass = (EditText) activity.findViewById(R.id.device_class);
        siteName = (EditText) activity.findViewById(R.id.site_name);

        serverEnrollment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton button, final boolean checked) {
                showServerFields(checked);
            }
        });
        // The listener is attached first, so restoring a checked state already updates the fields.
        serverEnrollment.setChecked(savedState != null && savedState.getBoolean(SERVER_ENROLLMENT));
        // Still needed for the unchecked case: setChecked(false) on an unchecked box fires no
        // change, so the layout's own visibility would remain.
        showServerFields(serverEnrollment.isChecked());

        activity.findViewById(R.id.enroll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                submit();
            }
        });
    }

    public void onSaveInstanceState(final Bundle outState) {
        outState.putBoolean(SERVER_ENROLLMENT, serverEnrollment.isChecked());
    }

    /**
     * Back leaves the server fields for the enrollment ID; on the enrollment ID it leaves the
     * screen.
     */
    public void onBackPressed() {
        if (serverEnrollment.isChecked()) {
            serverEnrollment.setChecked(false);
        } else {
            activity.finish();
        }
    }

    private void showServerFields(final boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        deviceClass.setVisibility(visibility);
        siteName.setVisibility(visibility);
        // Debug mode applies only to ID enrollment, so it is shown exactly when the server fields
        // are hidden.
        debugMode.setVisibility(visible ? View.GONE : View.VISIBLE);
        // One field holds either the enrollment ID or the server address, so only its hint
        // changes.
        enrollmentId.setHint(visible ? R.string.enrollment_server_address : R.string.enrollment_id);
    }

    private void submit() {
        final String id = text(enrollmentId);
        // Site name is optional, and whitespace-only input counts as empty after trimming, e.g. an
        // ID of "  " fails.
        if (id.length() == 0 || (serverEnrollment.isChecked() && text(deviceClass).length() == 0)) {
            listener.onValidationError(activity.getString(R.string.enrollment_field_required));
        } else if (serverEnrollment.isChecked()) {
            // Server mode always passes debugMode as false, whatever the hidden checkbox shows.
            listener.onDeploymentServerEnrollment(new EnrollmentModel(id, false, text(deviceClass), text(siteName)));
        } else {
            listener.onIdEnrollment(new EnrollmentModel(id, debugMode.isChecked(), null, null));
        }
    }

    private static String text(final EditText field) {
        return field.getText().toString().trim();
    }
}
