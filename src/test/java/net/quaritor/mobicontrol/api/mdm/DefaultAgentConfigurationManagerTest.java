/*
 * Checks how DefaultAgentConfigurationManager picks its API configuration from the package name
 * and the signature. start builds a manager over a context that reports the given package name,
 * and a signature whose system-signature match is forced to the given flag. It passes the Samsung
 * and LG detectors in that order. Each test then compares the active, compatible or enforced
 * configurations that result.
 */
package net.quaritor.mobicontrol.api.mdm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.Arrays;
import java.util.List;

import net.quaritor.mobicontrol.ApplicationSignature;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.certificate.CertificateDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultAgentConfigurationManagerTest {

    /**
     * The expected configurations use the SDK level Robolectric runs at.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    private DefaultAgentConfigurationManager start(final String packageName, final boolean signed) {
        final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        final ApplicationSignature signature = new ApplicationSignature(context, new CertificateDetector(context.getPackageManager())) {
            @Override
            public boolean matchesSystemSignature() {
                return signed;
            }
        };
        final List<OemMdmDetector> detectors = Arrays.<OemMdmDetector>asList(new SamsungMdmDetector(context), new LgMdmDetector());
        return new DefaultAgentConfigurationManager(context, detectors, signature);
    }

    @Test
    public void thePackageSuffixChoosesTheConfiguration() {
        // The base package name gives the generic configuration, with only RcApi.NONE to offer.
        final DefaultAgentConfigurationManager generic = start("net.quaritor.mobicontrol", false);
        assertEquals(new ApiConfiguration(Vendor.GENERIC, Mdm.NONE, SDK, false), generic.getActive());
        assertEquals(Arrays.asList(RcApi.NONE), generic.getCompatibleRemoteControls());

        // The samsung suffix alone, unsigned, gives Mdm.COMPATIBILITY; a package outside the
        // agent's name gives no MDM.
        assertEquals(Mdm.COMPATIBILITY, start("net.quaritor.mobicontrol.samsung", false).getActive().getMdm());
        assertEquals(Mdm.NONE, start("com.example.debug", false).getActive().getMdm());
    }

    @Test
    public void aSignedAgentWithoutItsVendorMdmTakesThePlatformMdmOfItsSdkLevel() {
        final DefaultAgentConfigurationManager manager = start("net.quaritor.mobicontrol.samsung", true);

        // When signed, the samsung package falls back to the generic ENTERPRISE_41 MDM at the
        // running SDK level, listed first among compatible APIs and ahead of the unsigned NONE
        // fallback.
        assertEquals(new ApiConfiguration(Vendor.GENERIC, Mdm.ENTERPRISE_41, SDK, true), manager.getActive());
        assertEquals(Arrays.asList(new ApiConfiguration(Vendor.GENERIC, Mdm.ENTERPRISE_41, SDK, true),
                new ApiConfiguration(Vendor.GENERIC, Mdm.NONE, SDK, false)), manager.getCompatibleApis());
    }

    @Test
    public void enforcedChoicesAreReadBackAtTheNextStart() {
        // SDK level 10 and the LG vendor differ from anything detection gives here, so getting
        // them back shows they were read from storage.
        final ApiConfiguration enforced = new ApiConfiguration(Vendor.LG, Mdm.LG_MDM, 10, true);
        final DefaultAgentConfigurationManager first = start("net.quaritor.mobicontrol", true);
        first.enforceMdm(enforced);
        first.enforceRc(RcApi.FRAMEBUFFER);

        // A second manager, built over a new context wrapper of the same application, reads the
        // enforced MDM and remote control back.
        final DefaultAgentConfigurationManager next = start("net.quaritor.mobicontrol", true);
        assertEquals(enforced, next.getActive());
        assertEquals(RcApi.FRAMEBUFFER, next.getActiveRemoteControl());
    }
}
