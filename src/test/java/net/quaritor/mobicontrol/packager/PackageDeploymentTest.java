/*
 * Tests the package manager from descriptor processing through install, uninstall, reinstall,
 * scheduling, agent wipe and server reports. desc() builds a one-entry descriptor and write() puts
 * a package script file where the installer looks for it. Install and uninstall requests show up
 * as started-service intents; next() takes the next one and checks its action and package name.
 * run() then drives PackageInstallerService with that intent, and report() decodes the next
 * install-status message the server receives.
 */
package net.quaritor.mobicontrol.packager;

import static net.quaritor.comm.ServerTestSupport.*;
import static net.quaritor.mobicontrol.packager.DefaultSotiPackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.quaritor.comm.CommInstallStatusMsg;
import net.quaritor.comm.ServerTestSupport.Recorder;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.MobiControlException;
import net.quaritor.mobicontrol.admin.AdminModeDirector;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.schedule.Scheduler;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.DateTimeUtils;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.KeyValueString;
import net.quaritor.standin.DeploymentServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageDeploymentTest {

    private SotiPackageManager manager;
    private PackageDescriptorStorage storage;

    @Before
    public void setUp() {
        manager = get(SotiPackageManager.class);
        storage = get(PackageDescriptorStorage.class);
        // Clears started services left from app startup, so next() sees only this test's intents.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    @Test
    public void storesInstallsReinstallsAndUninstallsOnWipe() throws Exception {
        manager.processPackage(desc("a.pcg", "I", 0), 1);
        // Processing the same descriptor twice still leaves one pending entry.
        manager.processPackage(desc("a.pcg", "I", 0), 1);
        assertEquals(1, storage.getAllPending().size());
        manager.install("a.pcg", false);
        // No script file exists yet, so the install fails, the descriptor is removed and the event
        // journal records the missing file.
        run(next(ACTION_INSTALL, "a.pcg"));
        await(() -> storage.findByName("a.pcg") == null);
        assertTrue(get(EventJournal.class).getEvents().toString().contains("The file could not be found."));

        write("a.pcg", "installpackage __upgradeinfo 1\n");
        manager.processPackage(desc("a.pcg", "I", 0), 1);
        manager.install("a.pcg", false);
        run(next(ACTION_INSTALL, "a.pcg"));
        // With the script file written, the reprocessed descriptor ends up installed.
        await(() -> storage.findInstalled().size() == 1);
        // b is saved as installed straight into storage, without running the installer.
        final PackageDescriptor b = PackageDescriptor.valueOf(desc("b.pcg", "I", 0), 1);
        b.markAsInstalled();
        storage.save(b);
        manager.forceReinstallPackages();
        next(ACTION_INSTALL, "a.pcg");
        get(MessageBus.class).sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.agentWipe", null));
        next(ACTION_UNINSTALL, "b.pcg");
        // After the reinstall and the wipe, the queue must hold exactly the two intents checked
        // above. A null from next shows nothing else was started.
        assertNull(next(null, null));
    }

    @Test
    public void aLaterInstallIsScheduledOnceAndAnUninstallCancelsIt() throws Exception {
        // The install date is set one hour ahead in Windows time, so the install is deferred to
        // the scheduler instead of starting a service.
        final long later = DateTimeUtils.convertJavaTimeToWindowsTime(System.currentTimeMillis() + 3600000);
        manager.processPackage(desc("c.pcg", "I", later), 1);
        manager.processPackage(desc("d.pcg", "I", later), 1);
        manager.install("c.pcg", false);
        manager.install("c.pcg", false);
        manager.install("d.pcg", false);
        assertTrue(get(Scheduler.class).exists("PACKAGE_INSTALL_SCHEDULE_" + storage.findByName("c.pcg").getId()));
        // Uninstalling d, which is only scheduled, returns 0 and starts its uninstall at once.
        assertEquals(0, manager.uninstallPackage("d.pcg"));
        next(ACTION_UNINSTALL, "d.pcg");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        next(ACTION_INSTALL, "c.pcg");
        // After two hours only c's install has started: c's repeated install request did not
        // double it, and d's uninstall cancelled d's scheduled install.
        assertNull(next(null, null));
    }

    @Test
    public void unknownPackagesCannotBeUninstalled() throws Exception {
        // Uninstalling a package the manager does not know returns -1. A descriptor asking to
        // uninstall such a package makes processPackage throw MobiControlException.
        assertEquals(-1, manager.uninstallPackage("x.pcg"));
        try {
            manager.processPackage(desc("x.pcg", "U", 0), 1);
            fail();
        } catch (MobiControlException expected) {
        }
    }

    @Test
    public void theInstallerRunsTheScriptAndReportsToTheServer() throws Exception {
        final DeploymentServerStandIn server = startServer();
        try {
            connect(server);
            // The recorder listens on both destinations before the install starts, so no message
            // is missed.
            final Recorder recorder = new Recorder("net.quaritor.mobicontrol.INSTALLER_CONNECTED_TO_DS",
                    "net.quaritor.mobicontrol.installer.progress_bar_start");
            write("s.pcg", "installpackage __upgradeinfo 3\n");
            manager.processPackage(desc("s.pcg", "I", 0), 1);
            manager.install("s.pcg", true);
            run(next(ACTION_INSTALL, "s.pcg"));
            assertEquals("CommInstallStatusMsg[s.pcg 0 *]", report(server));
            recorder.awaitMessage("net.quaritor.mobicontrol.INSTALLER_CONNECTED_TO_DS");
            // The number on the script's upgrade line comes back as the totalBlocks extra of the
            // progress-bar start message.
            assertEquals(3, recorder.awaitMessage("net.quaritor.mobicontrol.installer.progress_bar_start")
                    .getExtraData().getInt("totalBlocks"));

            manager.uninstallPackage("s.pcg");
            run(next(ACTION_UNINSTALL, "s.pcg"));
            // The uninstall report differs from the install report only in its last field, and the
            // descriptor is removed afterwards.
            assertEquals("CommInstallStatusMsg[s.pcg 0 U]", report(server));
            assertNull(storage.findByName("s.pcg"));
        } finally {
            server.close();
        }
    }

    @Test
    public void anAgentWipeScriptUnenrollsAndUndoesPackagesCollectionAndAdminMode() throws Exception {
        get(SettingsStorage.class).setValue(StorageKey.fromString("DataCollection.Rule1"), StorageValue.fromString("7,60000,1000,1"));
        final DeploymentServerStandIn server = startServer();
        try {
            connect(server);
            get(ConnectionSettings.class).setEnrolled(true);
            get(AdminModeDirector.class).setAdminMode(true);
            final PackageDescriptor b = PackageDescriptor.valueOf(desc("b.pcg", "I", 0), 1);
            b.markAsInstalled();
            storage.save(b);
            assertTrue(get(Scheduler.class).exists("DATA_COLLECTION_7_1"));

            write("w.pcg", "installpackage __agentwipe\n");
            manager.processPackage(desc("w.pcg", "I", 0), 1);
            manager.install("w.pcg", true);
            run(next(ACTION_INSTALL, "w.pcg"));
            // The wipe script starts the uninstall of b later, so the test waits until a service
            // is queued before taking it.
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            run(next(ACTION_UNINSTALL, "b.pcg"));
            // report() skips only non-status packets, so status reports for other packages are
            // read and ignored here.
            while (!report(server).contains("b.pcg 0 U")) {
                // the script package's own report may come first
            }
            assertFalse(get(ConnectionSettings.class).isEnrolled());
            // Removing the schedule and leaving admin mode may happen after the uninstall report,
            // so the test polls for both.
            await(() -> !get(Scheduler.class).exists("DATA_COLLECTION_7_1") && !get(AdminModeDirector.class).isAdminMode());
        } finally {
            server.close();
        }
    }

    private static KeyValueString desc(final String name, final String action, final long date) {
        // Every field carries the index 1, describing a single package entry.
        return new KeyValueString("Name1=" + name + "\nPackageId1=id\nAction1=" + action + "\nInstallDate1=" + date);
    }

    private static void write(final String name, final String text) throws Exception {
        // The name is appended directly to the package folder path.
        Files.write(new File(get(Environment.class).getAppDataPkgFolder() + name).toPath(), text.getBytes());
    }

    private static Intent next(final String action, final String name) {
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A null action skips the checks, so callers can use next(null, null) to confirm the queue
        // is empty.
        if (action != null) {
            assertEquals(action, intent.getAction());
            assertEquals(name, intent.getStringExtra(EXTRA_PACKAGE_NAME));
        }
        return intent;
    }

    private static void run(final Intent intent) {
        // The intent is passed to the built service, and startCommand delivers it to the service's
        // command handling during this call.
        Robolectric.buildService(PackageInstallerService.class, intent).create().startCommand(0, 1);
    }

    private static String report(final DeploymentServerStandIn server) throws Exception {
        SotiDataBuffer packet;
        // Packets of other types are received and dropped until an install-status message arrives.
        do {
            packet = server.receive(10000);
        } while (typeOf(packet) != CommInstallStatusMsg.TYPE);
        final CommInstallStatusMsg message = new CommInstallStatusMsg(null, null);
        message.read(packet);
        return message.toString();
    }
}
