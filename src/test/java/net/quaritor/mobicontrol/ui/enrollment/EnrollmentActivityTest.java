/*
 * Drives EnrollmentActivity against the deployment server returned by startServer. Each call to
 * answer reads the device-info message the agent sent and replies with a CommErrorMsg that carries
 * the chosen server code, including success codes. The tests cover enrollment by ID through to the
 * Main screen and its pending actions, admin mode from Main's menu, enrollment by server address,
 * error toasts, the progress timeout, and the dialogs shown at launch. launch sets the shared
 * server and activity fields, and tearDown closes the server only when launch ran. Replies are
 * handled off the main thread, so waits use await with repeated main-looper idling rather than a
 * single idle.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import static net.quaritor.comm.ServerTestSupport.await;
import static net.quaritor.comm.ServerTestSupport.get;
import static net.quaritor.comm.ServerTestSupport.startServer;
import static net.quaritor.comm.ServerTestSupport.typeOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.quaritor.comm.CommDevInfoMsg;
import net.quaritor.comm.CommErrorMsg;
import net.quaritor.comm.Constants;
import net.quaritor.comm.ServerCode;
import net.quaritor.comm.ServerTestSupport;
import net.quaritor.comm.ServerTestSupport.Recorder;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.appcontrol.GenericProgramControlProcessor;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.ui.EventLogActivity;
import net.quaritor.mobicontrol.ui.Main;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.standin.DeploymentServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentActivityTest {

    private DeploymentServerStandIn server;
    private EnrollmentActivity activity;

    @After
    public void tearDown() throws Exception {
        // The server is null in tests that never call launch.
        if (server != null) {
            server.close();
        }
    }

    private void launch() throws Exception {
        server = startServer();
        // setup() takes the activity through create, start and resume, so its views and any launch
        // dialogs exist when this returns.
        activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
    }

    /**
     * Types the ID and presses enroll. Tests also pass an empty string or a server address here.
     */
    private void enroll(final String id) {
        ((EditText) activity.findViewById(R.id.enrollment_id)).setText(id);
        activity.findViewById(R.id.enroll).performClick();
    }

    /**
     * Asserts that the next message is device info before replying, so each answer also proves
     * that a new connection sent its first message. receive returns null when nothing arrives in
     * time, and typeOf then fails the assertion.
     */
    private void answer(final ServerCode code) throws Exception {
        assertEquals(CommDevInfoMsg.TYPE, typeOf(server.receive(10000)));
        final CommErrorMsg message = new CommErrorMsg();
        message.setErrorCode(code.getError());
        server.send(message);
    }

    /**
     * Idles the main looper inside each poll, because the toast is posted there from another
     * thread and would not appear otherwise.
     */
    private void awaitToast(final int text) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idle();
                return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    private Intent enrollToTheMainScreen() throws Exception {
        launch();
        // The bus calls its listeners in turn on the agent's thread, and the enrollment screen's
        // controller registered first: the recorder hears the device ready only once the
        // controller has finished the screen and queued both pending actions.
        final Recorder ready = new Recorder("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY");
        get(SettingsStorage.class).setValue(StorageKey.fromString("TC.pending"), StorageValue.fromBoolean(true));
        enroll("ABC123");
        // The ID is stored as soon as enroll is pressed, before any server reply, and the progress
        // dialog is already showing.
        assertEquals("ABC123", get(SettingsStorage.class).getValue(Constants.FULL_ENROLMENT_ID).getString(null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The first connection is answered with enrollment OK and the second with sync OK, which
        // matches the two connections counted in the next test.
        answer(ServerCode.SYNC_ENROLLMENT_OK);
        answer(ServerCode.SYNC_RESULT_OK);
        ready.awaitMessage("net.quaritor.mobicontrol.comm.MCCommMgr.COMMMGR_CONFIG_DEVICE_READY");
        assertTrue(activity.isFinishing());
        // The intent the finishing activity started, which the callers expect to target Main.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void enrollingByIdConnectsTwiceAndOpensTheMainScreenWhenTheDeviceIsReady() throws Exception {
        final Intent main = enrollToTheMainScreen();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("app_starting", false));
        assertTrue(get(ConnectionSettings.class).isEnrolled());
        // Two pending actions are queued during enrollment, and the server saw exactly two
        // connections.
        assertEquals(2, get(PendingActionManager.class).getAll().size());
        assertEquals(2, server.getConnections());
    }

    @Test
    public void theMainScreenListsThePendingActionsAndATapPerformsOne() throws Exception {
        final ActivityController<Main> main = Robolectric.buildActivity(Main.class, enrollToTheMainScreen()).setup();
        final ListView list = main.get().getListView();
        // Row 2 is expected to be the device-admin pending action, and tapping it starts the
        // system add-device-admin screen.
        assertEquals(activity.getString(R.string.pending_action_device_admin), list.getItemAtPosition(2));
        list.performItemClick(null, 2, 0);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(main.get()).getNextStartedActivity().getAction());

        get(GenericProgramControlProcessor.class).requestUninstallation("com.example.game");
        // Pausing and resuming makes Main rebuild the list, so the uninstall request added above
        // appears as row 3. Its intent carries the "package:" URI of the game.
        main.pause().resume();
        list.performItemClick(null, 3, 0);
        assertEquals("package:com.example.game", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theMainScreensMenuEntersAdminModeWithTheStoredPasswordOnly() throws Exception {
        get(SettingsStorage.class).setValue(StorageKey.fromString(AdminModeDirector.AUTH_ADMIN_PASSWORD),
                StorageValue.fromString(StringUtils.getSha1("secret")));
        // Main is opened without enrolling, with only the stored password hash. A wrong password
        // shows the invalid-password toast, and the right one turns admin mode on. The mode is
        // awaited because it changes asynchronously.
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        enterAdminPassword(main, "wrong");
        assertEquals(main.getString(R.string.lockdown_invalid_password), ShadowToast.getTextOfLatestToast());
        enterAdminPassword(main, "secret");
        await(() -> get(AdminModeDirector.class).isAdminMode());
    }

    /**
     * Uses Main's menu item instead of calling the director, then fills and confirms the dialog
     * the same way enter does in the feature test.
     */
    private static void enterAdminPassword(final Main main, final String password) {
        shadowOf(main).clickMenuItem(R.id.menu_admin_mode);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void enrollingByServerAddressStoresTheServerDeviceClassSiteAndName() throws Exception {
        launch();
        // Switching to server enrollment shows the device class and site fields, and the enroll
        // field then takes the server address.
        activity.findViewById(R.id.server_enrollment).performClick();
        ((EditText) activity.findViewById(R.id.device_class)).setText("Phones");
        ((EditText) activity.findViewById(R.id.site_name)).setText("HQ");
        enroll(ServerTestSupport.ADDRESS);

        final SettingsStorage settings = get(SettingsStorage.class);
        assertEquals("Phones", settings.getValue(Constants.FULL_DEVICE_CLASS).getString(null));
        assertEquals("HQ", settings.getValue(Constants.FULL_SITE_NAME).getString(null));
        // With no name entered, the default device name "AndroidPlus %AUTONUM%" is stored. A
        // device-info message must reach the server at the given address.
        assertEquals("AndroidPlus %AUTONUM%", settings.getValue(Constants.FULL_DEVICE_NAME).getString(null));
        assertEquals(CommDevInfoMsg.TYPE, typeOf(server.receive(10000)));
    }

    @Test
    public void errorsShowTheirTextAndKeepTheScreen() throws Exception {
        launch();
        // An empty ID is refused locally with the required-field toast, and no message reaches the
        // server within the 200 wait.
        enroll("");
        assertEquals(activity.getString(R.string.enrollment_field_required), ShadowToast.getTextOfLatestToast());
        assertNull(server.receive(200));

        enroll("WRONG");
        answer(ServerCode.SYNC_ENROLLMENT_ID_NOT_FOUND);
        awaitToast(R.string.server_code_enrollment_id_not_found);

        enroll("AUTH");
        // Auth-required writes AuthType 0 in the Auth section and, unlike the other errors, shows
        // no toast. The extra idle after the wait lets any toast posted after the setting was
        // written appear before the check.
        answer(ServerCode.SYNC_RESULT_AUTH_REQUIRED);
        await(() -> get(SettingsStorage.class).getValue(StorageKey.forSectionAndKey("Auth", "AuthType")).getInteger(-1) == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.server_code_auth_required)));

        // With the server closed, the next attempt must show the no-connection toast and leave the
        // screen open.
        server.close();
        enroll("AGAIN");
        awaitToast(R.string.str_no_connection);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theProgressTimesOutAfterThirtySecondsAServerPlusOne() throws Exception {
        launch();
        // The server never answers this ID. The dialog is still up after 59 seconds and gone after
        // 61, with the timeout toast shown, so the limit falls between the two.
        enroll("SILENT");
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.EnrollmentConnectionTimeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogsWarnOfCompatibilityModeAndAnotherAgentAndTheMenuOpensTheEventLog() throws Exception {
        get(AgentConfigurationManager.class).enforceMdm(new ApiConfiguration(Vendor.SAMSUNG, Mdm.COMPATIBILITY, 35, false));
        RuntimeEnvironment.getApplication().onCreate();
        final PackageInfo other = new PackageInfo();
        other.packageName = "net.quaritor.mobicontrol.samsung";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        BaseApplication.getInjector().getInstance(EventJournal.class).warningEvent("journaled");

        activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        // Two dialogs are shown at launch, and the later one warns that another agent is
        // installed.
        assertEquals(activity.getString(R.string.discovery_concurrent_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(ShadowAlertDialog.getShownDialogs().size() == 2);

        shadowOf(activity).clickMenuItem(R.id.menu_event_log);
        final Intent eventLog = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventLogActivity.class.getName(), eventLog.getComponent().getClassName());
        final ListView list = Robolectric.buildActivity(EventLogActivity.class, eventLog).setup().get().getListView();
        // The event log opened from the menu lists a single entry, matching the one warning
        // journaled before launch.
        assertEquals(1, list.getAdapter().getCount());
    }
}
