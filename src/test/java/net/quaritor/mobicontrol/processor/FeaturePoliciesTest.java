/*
 * Exercises the feature-processor lifecycle through the message bus: service startup and reboot
 * events, the apply, suspend, activate and rollback actions on the "feature" destination, and
 * agent wipe. Results are read from call counts on an injected processor, from the actions the
 * Recorder captured, and from the newest lines of the event journal. Admin mode is entered through
 * the password dialog that AdminModeDirector shows. The app-control tests write a mode and a
 * package list under AppControl settings keys, send an apply, and read each package's enabled
 * setting back from the Robolectric package manager. All helpers share the instance fields, and
 * actions() drains the recorder, so each check sees only the messages sent since the previous one.
 */
package net.quaritor.mobicontrol.processor;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static net.quaritor.comm.ServerTestSupport.connect;
import static net.quaritor.comm.ServerTestSupport.get;
import static net.quaritor.comm.ServerTestSupport.startServer;
import static net.quaritor.comm.ServerTestSupport.typeOf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quaritor.comm.CommEventLogMsg;
import net.quaritor.comm.ServerTestSupport.Recorder;
import net.quaritor.mobicontrol.MobiControlService;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.appcontrol.GenericProgramControlProcessor;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageBusException;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.standin.DeploymentServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeaturePoliciesTest {

    private static final String GAME = "com.example.game";
    private static final String SETTINGS = "com.android.settings";
    private final Application context = RuntimeEnvironment.getApplication();
    private final PackageManager pm = context.getPackageManager();
    /**
     * Built with the test instance, so it collects the Messages addressed to the feature
     * destination from the start of each test, including those sent while the service starts.
     */
    private final Recorder feature = new Recorder("net.quaritor.mobicontrol.feature");
    private final AdminModeDirector director = get(AdminModeDirector.class);

    /**
     * Processor that counts successful doApply and doWipe calls; setting failure makes doApply
     * throw that exception instead of counting.
     */
    static class Feature extends BaseNotifiableFeatureProcessor {
        int applied;
        int wiped;
        Exception failure;

        @Inject
        Feature(final AdminContext adminContext) {
            super(adminContext);
        }

        @Override
        protected void doApply() throws FeatureProcessorException {
            // A FeatureProcessorException is rethrown as the declared checked type. Any other
            // non-null failure is cast to RuntimeException, so a test must only assign unchecked
            // exceptions here or the cast itself throws ClassCastException.
            if (failure instanceof FeatureProcessorException) {
                throw (FeatureProcessorException) failure;
            } else if (failure != null) {
                throw (RuntimeException) failure;
            }
            // Reached only when no failure is set, so applied counts runs that finished.
            applied++;
        }

        @Override
        protected void doWipe() {
            wiped++;
        }
    }

    /**
     * Prefixes the short name: send("feature", "apply") targets "net.quaritor.mobicontrol.feature"
     * with action "apply". Events such as agentWipe pass a null action. A listener's checked
     * exception comes back as a MessageBusException, as the failure test shows.
     */
    private static void send(final String destination, final String action) throws MessageBusException {
        get(MessageBus.class).sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol." + destination, action));
    }

    /**
     * Returns the recorded actions in arrival order and clears the recorder, so two calls in a row
     * see separate windows of messages.
     */
    private List<String> actions() {
        final List<String> actions = new ArrayList<String>();
        for (Message message : feature.messages) {
            actions.add(message.getAction());
        }
        feature.messages.clear();
        return actions;
    }

    /**
     * Counts back from the newest entry: 1 is the last event and 2 the one before it. A journal
     * with fewer than back entries throws IndexOutOfBoundsException.
     */
    private static String lastEvent(final int back) {
        final List<String> events = get(EventJournal.class).getEvents();
        return events.get(events.size() - back);
    }

    private static void set(final String key, final String value) {
        get(SettingsStorage.class).setValue(StorageKey.fromString(key), StorageValue.fromString(value));
    }

    @Test
    public void startsInUserModeUnlessInAdminMode() throws Exception {
        // With no admin password stored yet, starting the service is expected to activate and then
        // apply the features and to log user mode.
        Robolectric.setupService(MobiControlService.class);
        assertEquals(Arrays.asList("activate", "apply"), actions());
        assertTrue(lastEvent(1).endsWith(context.getString(R.string.msg_device_in_user_mode)));

        set(AdminModeDirector.AUTH_ADMIN_PASSWORD, StringUtils.getSha1("secret"));
        send("feature", "rollback");
        send("service.startup", null);
        // Only the explicit rollback shows up: once a password is stored, service.startup adds no
        // feature actions, while reboot_mode_started below activates and applies again.
        assertEquals(Arrays.asList("rollback"), actions());
        send("service.reboot_mode_started", null);
        assertEquals(Arrays.asList("activate", "apply"), actions());
        assertFalse(director.isAdminMode());

        // Admin mode is switched on directly and must then be cleared both by an agent wipe and by
        // a shutdown broadcast.
        director.setAdminMode(true);
        send("agentWipe", null);
        assertFalse(director.isAdminMode());
        director.setAdminMode(true);
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The shutdown receiver runs on the main looper, so it has to be idled before admin mode
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(director.isAdminMode());
    }

    /**
     * Opens the password dialog, types into its password field, presses the positive button, and
     * idles the main looper so the resulting toast or mode change has been posted before the
     * caller checks it.
     */
    private void enter(final Activity activity, final String password) {
        director.attemptAdminMode(activity);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adminPasswordRollsPoliciesBack() throws Exception {
        set(AdminModeDirector.AUTH_ADMIN_PASSWORD, StringUtils.getSha1("secret"));
        final DeploymentServerStandIn server = startServer();
        try {
            connect(server);
            // Drains what startup and the server connection produced, so the assertion below sees
            // only the effects of the correct password.
            actions();
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            enter(activity, "wrong");
            assertEquals(context.getString(R.string.lockdown_invalid_password), ShadowToast.getTextOfLatestToast());
            enter(activity, "secret");
            // The correct password must first report an event-log message to the connected server,
            // and then activate, roll back and suspend the features, in that order.
            assertEquals(CommEventLogMsg.TYPE, typeOf(server.receive(10000)));
            assertEquals(Arrays.asList("activate", "rollback", "suspend"), actions());
            assertTrue(lastEvent(1).endsWith(context.getString(R.string.msg_device_in_admin_mode)));
        } finally {
            // Closes the server even when an assertion fails, so later tests can start their own.
            server.close();
        }
    }

    @Test
    public void busAppliesWipesSuspendsAndResumes() throws Exception {
        final Feature processor = get(Feature.class);
        send("feature", "apply");
        send("feature", "suspend");
        send("feature", "apply");
        send("feature", "rollback");
        // Only the sum is asserted: exactly one of these four calls is expected to reach doApply
        // or doWipe.
        assertEquals(1, processor.applied + processor.wiped);
        send("feature", "activate");
        send("feature", "rollback");
        send("agentWipe", null);
        // The rollback after activate and the agent wipe together bring wipes to two.
        assertEquals(2, processor.wiped);

        send("service.reboot_done", null);
        send("feature", "apply");
        // The apply sent after reboot_done is expected to leave applied at 1, and
        // reboot_mode_started then applies once more.
        assertEquals(1, processor.applied);
        send("service.reboot_mode_started", null);
        assertEquals(2, processor.applied);
    }

    @Test
    public void failuresAndUnsupportedFeaturesAreReported() throws Exception {
        final Feature processor = get(Feature.class);
        // A FeatureProcessorException is expected to reach the sender wrapped twice: a
        // MessageBusException whose cause is a MessageListenerException whose cause is this same
        // instance.
        processor.failure = new FeatureProcessorException("no policy");
        try {
            send("feature", "apply");
            fail();
        } catch (MessageBusException e) {
            assertTrue(e.getCause() instanceof MessageListenerException);
            assertSame(processor.failure, e.getCause().getCause());
        }
        // An UnsupportedOperationException is not passed back to the sender, so this send returns
        // normally.
        processor.failure = new UnsupportedOperationException("no camera");
        send("feature", "apply");
        // Both outcomes are journaled in order: the error for the first failure, then a warning
        // that the feature is not supported, each ending with the exception message.
        assertTrue(lastEvent(2).endsWith("ERROR Feature Feature failed on apply: no policy"));
        assertTrue(lastEvent(1).endsWith("WARNING Feature Feature is not supported on this device: no camera"));
    }

    /**
     * Registers the package with the shadow package manager, adds one MAIN-intent match per
     * category so queries such as the launcher or home list return it, then broadcasts
     * PACKAGE_ADDED with a "package:" URI and idles the main looper so install listeners run
     * before the caller continues.
     */
    private void install(final String packageName, final String... categories) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(pm).installPackage(info);
        for (String category : categories) {
            final ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = packageName;
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(category), launcher);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** mode: 0 generic, 1 black list, 2 whitelist */
    private static void apply(final int mode, final String... packageNames) throws Exception {
        set("AppControl.Mode", String.valueOf(mode));
        // Writes the packages as AppControl.Package0 to Package(n-1), then deletes the key at
        // index n so no entry is left over from a longer earlier list. For example, apply(1, a, b)
        // followed by apply(2, c) writes Package0=c and deletes Package1.
        for (int i = 0; i < packageNames.length; i++) {
            set("AppControl.Package" + i, packageNames[i]);
        }
        get(SettingsStorage.class).deleteKey(StorageKey.fromString("AppControl.Package" + packageNames.length));
        // Sends the apply that makes the processor read the mode and list just stored.
        send("feature", "apply");
    }

    /**
     * Blocked means DISABLED and unblocked means DEFAULT, so a package that was never touched
     * counts as not blocked. Each failure message names its package.
     */
    private void assertBlocked(final boolean blocked, final String... packageNames) {
        for (String packageName : packageNames) {
            assertEquals(packageName, blocked ? COMPONENT_ENABLED_STATE_DISABLED : COMPONENT_ENABLED_STATE_DEFAULT,
                    pm.getApplicationEnabledSetting(packageName));
        }
    }

    @Test
    public void genericModeBlocksListAndRequestsUninstallation() throws Exception {
        // The browser is installed before the policy and the game after it. The pattern
        // "%browser%" must match com.android.browser, and the game must be blocked when its
        // PACKAGE_ADDED broadcast arrives.
        install("com.android.browser");
        apply(0, "%browser%", GAME);
        install(GAME);
        assertBlocked(true, "com.android.browser", GAME);
        send("feature", "rollback");
        assertBlocked(false, "com.android.browser", GAME);

        final GenericProgramControlProcessor processor = get(GenericProgramControlProcessor.class);
        // One uninstall request adds exactly one pending action, and cleaning it up removes that
        // action again.
        processor.requestUninstallation(GAME);
        assertEquals(1, get(PendingActionManager.class).getAll().size());
        processor.cleanupUninstallationRequest(GAME);
        assertTrue(get(PendingActionManager.class).getAll().isEmpty());
    }

    @Test
    public void blackAndWhiteListModes() throws Exception {
        install(SETTINGS, Intent.CATEGORY_LAUNCHER);
        install(GAME, Intent.CATEGORY_LAUNCHER);
        // The home app resolves for both the launcher and home categories, which the whitelist
        // check below relies on.
        install("com.example.home", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME);
        install("com.example.mail", Intent.CATEGORY_LAUNCHER);
        apply(1, "%settings%", GAME);
        assertBlocked(true, SETTINGS, GAME);
        // Only the game, named exactly in the list, is recorded under AppControl.blockedInstalls.
        // The settings package, matched by a pattern, is not recorded.
        assertEquals(GAME, get(SettingsStorage.class).getValue(StorageKey.fromString("AppControl.blockedInstalls")).getString(""));
        send("feature", "rollback");
        assertBlocked(false, SETTINGS, GAME);

        // With only the mail app on the whitelist, the game is blocked. The settings app, the home
        // app and the agent's own package must stay enabled.
        apply(2, "com.example.mail");
        assertBlocked(true, GAME);
        assertBlocked(false, SETTINGS, "com.example.home", "com.example.mail", context.getPackageName());
        send("feature", "rollback");
        assertBlocked(false, GAME);
    }
}
