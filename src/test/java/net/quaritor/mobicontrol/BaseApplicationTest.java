/*
 * Checks that Robolectric boots BaseApplication from the manifest, and that its injector picks the
 * generic vendor with no MDM, the running SDK level, a false flag and no remote control.
 */
package net.quaritor.mobicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.api.Vendor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void bootsFromTheManifestAsTheGenericAgent() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        final Injector injector = BaseApplication.getInjector();
        final ApiConfiguration active = injector.getInstance(AgentConfigurationManager.class).getActive();

        assertEquals(new ApiConfiguration(Vendor.GENERIC, Mdm.NONE, Build.VERSION.SDK_INT, false), active);
        // The injector's ApiConfiguration must be the very instance the manager reports as active,
        // not just an equal one.
        assertSame(active, injector.getInstance(ApiConfiguration.class));
        assertEquals(RcApi.NONE, injector.getInstance(RcApi.class));
    }
}
