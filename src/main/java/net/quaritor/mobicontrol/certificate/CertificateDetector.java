/*
 * Tells whether a package is signed with the same certificate as the platform package "android".
 */
package net.quaritor.mobicontrol.certificate;

import android.content.pm.PackageManager;

/**
 * Compares an application's signing certificate with the platform's.
 */
public class CertificateDetector {

    private static final String PLATFORM_PACKAGE = "android";

    private final PackageManager packageManager;

    public CertificateDetector(final PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    public boolean isSignedWithPlatformCertificate(final String packageName) {
        // checkSignatures returns SIGNATURE_MATCH only when both packages are signed and their
        // signatures match; an unknown package or a mismatch gives false.
        return packageManager.checkSignatures(PLATFORM_PACKAGE, packageName) == PackageManager.SIGNATURE_MATCH;
    }
}
