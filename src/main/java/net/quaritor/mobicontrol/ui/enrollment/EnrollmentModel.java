/*
 * Immutable result of an enrollment form submission, carrying the fields of both modes.
 */
package net.quaritor.mobicontrol.ui.enrollment;

/**
 * A completed enrollment form: the enrollment ID, or for a deployment server enrollment the
 * server's address with the device class and site.
 */
public class EnrollmentModel {

    private final String enrollmentId;
    private final boolean debugMode;
    /**
     * Null for ID enrollment as EnrollmentForm builds it; in server mode it is never empty,
     * because the form checks it.
     */
    private final String deviceClass;
    /**
     * Null for ID enrollment; in server mode it may be an empty string, since the form treats it
     * as optional.
     */
    private final String siteName;

    public EnrollmentModel(final String enrollmentId, final boolean debugMode, final String deviceClass, final String siteName) {
        this.enrollmentId = enrollmentId;
        this.debugMode = debugMode;
        this.deviceClass = deviceClass;
        this.siteName = siteName;
    }

    /**
     * @return the enrollment ID, or the deployment server's address
     */
    public String getEnrollmentId() {
        return enrollmentId;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public String getDeviceClass() {
        return deviceClass;
    }

    public String getSiteName() {
        return siteName;
    }
}
