/*
 * Checks DeviceAdministrationManager against Robolectric's device-policy shadow. No admin is
 * active at first, the agent becomes active once the shadow is told its receiver is an admin, and
 * it is inactive again after disableAdmin.
 */
package net.quaritor.mobicontrol.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import net.quaritor.mobicontrol.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdministrationManagerTest {

    @Test
    public void disablesTheAgentsActiveAdmin() {
        final Context context = RuntimeEnvironment.getApplication();
        final DeviceAdministrationManager manager = new DeviceAdministrationManager(context, new Logger("test"));
        assertFalse(manager.isAdminActive());

        // The shadow marks the receiver's component active directly, without any user
        // confirmation.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(context, DeviceAdministrationReceiver.class));
        assertTrue(manager.isAdminActive());
        manager.disableAdmin();
        assertFalse(manager.isAdminActive());
    }
}
