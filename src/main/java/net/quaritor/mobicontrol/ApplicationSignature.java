/*
 * Passes the agent's own package name from the context to the certificate detector and returns the
 * detector's answer on whether that package carries the platform signature.
 */
package net.quaritor.mobicontrol;

import android.content.Context;

import net.quaritor.mobicontrol.certificate.CertificateDetector;

/**
 * Tells whether the agent is signed with the device's platform certificate.
 */
public class ApplicationSignature {

    private final Context context;
    private final CertificateDetector certificateDetector;

    public ApplicationSignature(final Context context, final CertificateDetector certificateDetector) {
        this.context = context;
        this.certificateDetector = certificateDetector;
    }

    public boolean matchesSystemSignature() {
        return certificateDetector.isSignedWithPlatformCertificate(context.getPackageName());
    }
}
