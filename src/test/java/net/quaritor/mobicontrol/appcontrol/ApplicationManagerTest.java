/*
 * Checks that ApplicationManager's launch and installation blocks show up as the package manager's
 * enabled setting for one package. install() puts the package into Robolectric's shadow package
 * manager and then broadcasts the package-added intent, so any receiver for that broadcast runs
 * too. One test toggles the launch block on a package that is already installed. The other sets
 * the installation block first, so it is the install broadcast that leaves the package disabled.
 */
package net.quaritor.mobicontrol.appcontrol;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import net.quaritor.mobicontrol.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationManagerTest {

    private static final String APP = "com.example.game";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager packageManager = context.getPackageManager();
    private final ApplicationManager manager = BaseApplication.getInjector().getInstance(ApplicationManager.class);

    /**
     * Installing into the shadow alone notifies nobody, so the method also sends the package-added
     * broadcast. Idling the main looper then runs its receivers before the test checks anything.
     */
    private void install() {
        final PackageInfo info = new PackageInfo();
        info.packageName = APP;
        shadowOf(packageManager).installPackage(info);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + APP)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blocksAndUnblocksTheLaunchOfAnInstalledApplication() {
        install();
        manager.disableApplicationLaunch(APP);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, packageManager.getApplicationEnabledSetting(APP));
        // A disabled package is still reported as installed, so the launch block is not an
        // uninstall.
        assertTrue(manager.isApplicationInstalled(APP));

        // Enabling returns the setting to the platform default, not to an explicit enabled state.
        manager.enableApplicationLaunch(APP);
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getApplicationEnabledSetting(APP));
    }

    @Test
    public void anApplicationWhoseInstallationIsBlockedIsDisabledOnceInstalled() {
        manager.disableApplicationInstallation(APP);
        install();
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, packageManager.getApplicationEnabledSetting(APP));

        // Both blocks are lifted before the reinstall. The package is still disabled from the
        // first install, and the test expects the default state only after launch is enabled as
        // well.
        manager.enableApplicationInstallation(APP);
        manager.enableApplicationLaunch(APP);
        install();
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, packageManager.getApplicationEnabledSetting(APP));
    }
}
