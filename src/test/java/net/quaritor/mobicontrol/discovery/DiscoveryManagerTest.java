/*
 * Checks DiscoveryManager's search for another generic agent package, using packages installed one
 * at a time into Robolectric's shadow package manager.
 */
package net.quaritor.mobicontrol.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void install(final String packageName) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void findsAnotherGenericAgentButNotItself() {
        final DiscoveryManager manager = new DiscoveryManager(context);
        install("net.quaritor.mobicontroller");
        // The first package installed is not reported as another agent.
        assertNull(manager.getOtherGenericPackageName());

        // The manager was created before this install, so it looks at the installed packages on
        // each call rather than once at construction.
        install("net.quaritor.mobicontrol.samsung");
        assertEquals("net.quaritor.mobicontrol.samsung", manager.getOtherGenericPackageName());
    }
}
