/*
 * Maps the deployment server's int result codes to constants, each with a short meaning, an
 * optional string resource for the user and whether the agent should disconnect. getErrorFromCode
 * and fromBundle turn an int or a Bundle into a constant, and toBundle stores one for the reverse
 * trip.
 */
package net.quaritor.comm;

import android.content.Context;
import android.os.Bundle;

import net.quaritor.mobicontrol.common.R;

/**
 * The deployment server's result codes, with their meaning, the text shown to the user and
 * whether the agent disconnects on them.
 */
public enum ServerCode {

    SYNC_RESULT_OK(0, "OK", 0, false),
    SYNC_RESULT_AUTH_FAIL(1, "authentication failed", R.string.server_code_auth_fail, true),
    SYNC_RESULT_AUTH_REQUIRED(2, "authentication required", R.string.server_code_auth_required, true),
    SYNC_RESULT_AUTH_SIMPLE_REQUIRED(3, "password required", R.string.server_code_auth_required, true),
    SYNC_RESULT_AUTH_SIMPLE_FAIL(4, "password rejected", R.string.server_code_auth_fail, true),
    SYNC_RESULT_BAD_SNAPSHOT(5, "bad snapshot", R.string.server_code_bad_snapshot, false),
    SYNC_RESULT_ERROR_NONACTIVE(6, "device not active", R.string.server_code_nonactive, true),
    SYNC_ENROLLMENT_OK(10, "enrollment OK", 0, false),
    SYNC_ENROLLMENT_ID_NOT_FOUND(11, "enrollment id not found", R.string.server_code_enrollment_id_not_found, true),
    SYNC_ENROLLMENT_VERSION_ERROR(12, "agent version not supported", R.string.server_code_enrollment_version_error, true),
    SYNC_ENROLLMENT_METHOD_MISMATCH(13, "enrollment method mismatch", R.string.server_code_enrollment_method_mismatch, true),
    /**
     * Any code the table lacks maps here; its own value -1 is also the Bundle default.
     */
    SYNC_RESULT_UNKNOWN(-1, "unknown result", 0, true);

    private static final String CODE = "code";

    private final int error;
    private final String meaning;
    private final int messageId;
    private final boolean disconnect;

    ServerCode(final int error, final String meaning, final int messageId, final boolean disconnect) {
        this.error = error;
        this.meaning = meaning;
        this.messageId = messageId;
        this.disconnect = disconnect;
    }

    /**
     * A linear search of the constants; 7 gives SYNC_RESULT_UNKNOWN since no constant holds it.
     */
    public static ServerCode getErrorFromCode(final int error) {
        for (ServerCode code : values()) {
            if (code.error == error) {
                return code;
            }
        }
        return SYNC_RESULT_UNKNOWN;
    }

    public static ServerCode fromBundle(final Bundle bundle) {
        // A Bundle without the "code" key, or one holding an unlisted code, yields
        // SYNC_RESULT_UNKNOWN.
        return getErrorFromCode(bundle.getInt(CODE, SYNC_RESULT_UNKNOWN.error));
    }

    public Bundle toBundle() {
        final Bundle bundle = new Bundle();
        bundle.putInt(CODE, error);
        return bundle;
    }

    public int getError() {
        return error;
    }

    public String getMeaning() {
        return meaning;
    }

    /**
     * @return the text shown to the user, or null for a code that has none
     */
    public String getMessage(final Context context) {
        // A message id of 0 means no text, as for the two OK codes and SYNC_RESULT_UNKNOWN; codes
        // 1 and 4 share one resource, as do codes 2 and 3.
        return messageId == 0 ? null : context.getString(messageId);
    }

    public boolean shouldDisconnect() {
        return disconnect;
    }
}
