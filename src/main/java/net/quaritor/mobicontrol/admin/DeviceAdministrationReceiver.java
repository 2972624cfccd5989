package net.quaritor.mobicontrol.admin;

import android.app.admin.DeviceAdminReceiver;

/**
 * The agent's device administrator component.
 */
public class DeviceAdministrationReceiver extends DeviceAdminReceiver {
}
