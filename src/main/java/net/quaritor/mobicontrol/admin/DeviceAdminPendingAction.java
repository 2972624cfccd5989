/*
 * Builds a pending action with the id DeviceAdmin. Its title comes from a string resource, and its
 * intent opens the system screen for adding the agent's administration receiver as a device
 * administrator.
 */
package net.quaritor.mobicontrol.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.pendingaction.PendingAction;

/**
 * Asks the user to activate the agent as device administrator.
 */
public class DeviceAdminPendingAction extends PendingAction {

    public static final String ID = "DeviceAdmin";

    public DeviceAdminPendingAction(final Context context) {
        super(ID, context.getString(R.string.pending_action_device_admin),
                new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                new ComponentName(context, DeviceAdministrationReceiver.class)));
    }
}
