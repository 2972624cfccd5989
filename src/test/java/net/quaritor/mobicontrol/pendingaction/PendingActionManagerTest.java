/*
 * Tests that PendingActionManager stores its actions in SettingsStorage, so they survive a new
 * manager. restart() builds a fresh manager over the app context each time, and ids() reads
 * through yet another one. Order and deletions are therefore checked against what was stored, not
 * against one object's memory.
 */
package net.quaritor.mobicontrol.pendingaction;

import static org.junit.Assert.assertEquals;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quaritor.mobicontrol.admin.DeviceAdminPendingAction;
import net.quaritor.mobicontrol.admin.DeviceAdministrationReceiver;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.tnc.TcPendingAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingActionManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call creates a new manager and storage over the same context, so anything it returns
     * was read back from storage.
     */
    private PendingActionManager restart() {
        return new PendingActionManager(new SettingsStorage(context), new Logger("test"));
    }

    private List<String> ids() {
        final List<String> ids = new ArrayList<String>();
        for (final PendingAction action : restart().getAll()) {
            ids.add(action.getId());
        }
        return ids;
    }

    @Test
    public void actionsAreKeptInOrderAcrossRestartsUntilDeleted() {
        final PendingActionManager manager = restart();
        manager.add(new TcPendingAction(context));
        manager.add(new DeviceAdminPendingAction(context));
        manager.add(new PendingAction("uninstall", "Remove", new Intent(Intent.ACTION_DELETE, Uri.parse("package:a"))));
        // Adding the terms-and-conditions action again leaves a single entry at the end. The
        // expected order is admin, uninstall, terms-and-conditions, so a repeated id replaces the
        // earlier entry and moves it last.
        manager.add(new TcPendingAction(context));

        assertEquals(Arrays.asList(DeviceAdminPendingAction.ID, "uninstall", TcPendingAction.ID), ids());
        // Index 0 is the device-admin action. Its intent still names DeviceAdministrationReceiver
        // as the admin component after being stored and read back.
        final Intent admin = restart().getAll().get(0).getIntent();
        assertEquals(new ComponentName(context, DeviceAdministrationReceiver.class),
                admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Each deletion is made through a new manager and checked through another, so deletions
        // are stored too.
        restart().deleteById("uninstall");
        assertEquals(Arrays.asList(DeviceAdminPendingAction.ID, TcPendingAction.ID), ids());
        restart().deleteAll();
        assertEquals(Arrays.<String>asList(), ids());
    }
}
