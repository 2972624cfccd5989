/*
 * Callback of EnrollmentForm.submit; each submit calls exactly one of these three methods.
 */
package net.quaritor.mobicontrol.ui.enrollment;

/**
 * What the enrollment form reports: a completed form of either kind, or what is wrong with it.
 */
public interface EnrollmentFormListener {

    void onValidationError(String message);

    void onIdEnrollment(EnrollmentModel results);

    void onDeploymentServerEnrollment(EnrollmentModel results);
}
