/*
 * Wraps the device policy manager for the agent's single admin component, built once from the
 * context and the receiver class, in order to check whether that admin is active and to remove it.
 */
package net.quaritor.mobicontrol.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * The agent's device administrator, through the device policy manager.
 */
public class DeviceAdministrationManager {

    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;
    private final Logger logger;

    @Inject
    public DeviceAdministrationManager(final Context context, final Logger logger) {
        // The system service and the component are fetched once, and both methods reuse the same
        // pair.
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminComponent = new ComponentName(context, DeviceAdministrationReceiver.class);
        this.logger = logger;
    }

    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public void disableAdmin() {
        logger.debug("[DeviceAdministrationManager][disableAdmin] removing %s", adminComponent);
        // The component is logged before removal, so the attempt appears in the log even when the
        // call throws.
        devicePolicyManager.removeActiveAdmin(adminComponent);
    }
}
