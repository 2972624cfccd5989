package net.quaritor.mobicontrol.ui.enrollment;

import net.quaritor.comm.ServerCode;

/**
 * Tells the server codes that ask the user to authenticate.
 */
public final class EnrollmentAuthenticationHelper {

    private EnrollmentAuthenticationHelper() {
    }

    public static boolean isAuthenticationCode(final ServerCode code) {
        return code == ServerCode.SYNC_RESULT_AUTH_REQUIRED || code == ServerCode.SYNC_RESULT_AUTH_SIMPLE_REQUIRED;
    }
}
