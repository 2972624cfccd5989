/*
 * Decides once, in the constructor, which vendor, MDM API and remote control API the agent uses.
 * Whether the app matches the system signature decides the remote control list and whether vendor
 * detection runs. The package-name suffix after the fixed prefix then chooses the generic, debug
 * or vendor path, which fills vendor, mdm and compatibleMdms, and createCompatibleApiList turns
 * these into the offered configurations. The active MDM and remote control come from the "app"
 * shared preferences if they were enforced earlier, otherwise from the detected values. enforceMdm
 * and enforceRc only write those preferences, so a change applies to a manager built afterwards.
 */
package net.quaritor.mobicontrol.api.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.ApplicationSignature;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.AgentSupportedRcDetector;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.EnterpriseAgentSupportedRcDetector;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * Agent API configuration manager.<br/>
 * <p>
 * This manager reads the agent package suffix and through that reading the agent is configured.
 * </p>
 *
 * @see AgentConfigurationManager
 */
@VisibleForTesting
public class DefaultAgentConfigurationManager implements AgentConfigurationManager {

    /**
     * Keys in the "app" preferences file; enforceMdm writes them and readMdmFromSettings reads
     * them back.
     */
    @VisibleForTesting
    static final String PLATFORM_NAME = "platform";
    @VisibleForTesting
    static final String VENDOR_NAME = "vendor";
    @VisibleForTesting
    static final String MDM_NAME = "mdm";
    @VisibleForTesting
    static final String SIGNATURE_NAME = "signature";
    @VisibleForTesting
    static final String PROF_NAME = "app";
    /**
     * Suffix assigned to packages outside the prefix; it selects getAllPossibleConfigurations.
     */
    private static final String DEBUG_AGENT_SUFFIX = "debug";
    @VisibleForTesting
    static final String GENERIC_AGENT_SUFFIX = "";
    @VisibleForTesting
    static final String PACKAGE_NAME_PREFIX = "net.quaritor.mobicontrol";

    /**
     * API level numbers used by convertSdkVersionToMdmVersion. FROYO is also the platform default
     * when stored settings are read.
     */
    private static final int FROYO = 8;
    private static final int GINGERBREAD = 9;
    private static final int GINGERBREAD_MR1 = 10;
    private static final int HONEYCOMB = 11;
    private static final int HONEYCOMB_MR1 = 12;
    private static final int HONEYCOMB_MR2 = 13;
    private static final int ICE_CREAM_SANDWICH = 14;
    private static final int ICE_CREAM_SANDWICH_MR1 = 15;

    private final Context context;

    private final ApplicationSignature applicationSignature;

    /**
     * Set by createAgentConfigurations, which starts from GENERIC and NONE, and read by
     * createCompatibleApiList and getApiConfiguration.
     */
    private Vendor vendor;
    private Mdm mdm;

    private List<OemMdmDetector> vendorMdmDetectors;

    /**
     * Stays null when no detector matches or the matching one throws; createCompatibleApiList then
     * adds only the generic entries.
     */
    private Set<Mdm> compatibleMdms;

    /**
     * Equals matchesSystemSignature at construction. Without it, remote control is limited to NONE
     * and vendor-suffixed packages fall back to the compatibility MDM.
     */
    private final boolean properCertificate;

    private final List<RcApi> supportedRcApiList;

    private final List<ApiConfiguration> compatibleApis;

    private final ApiConfiguration activeMdm;

    private final RcApi activeRc;

    public DefaultAgentConfigurationManager(final Context context, final List<OemMdmDetector> vendorMdmDetectors, final ApplicationSignature applicationSignature) {
        this.context = context;
        this.vendorMdmDetectors = vendorMdmDetectors;
        this.applicationSignature = applicationSignature;
        this.properCertificate = detectProperCertSignature(this.applicationSignature);

        // properCertificate is assigned before createAgentConfigurations runs because that method
        // reads it.
        if (properCertificate) {
            AgentSupportedRcDetector agentSupportedRcDetector = new EnterpriseAgentSupportedRcDetector();
            supportedRcApiList = agentSupportedRcDetector.getCompatibleRemoteControlApiList();

            // A stored rc preference overrides detection; without one, the best API for the
            // running SDK level is used.
            RcApi candidateRc = readRcFromSettings();
            if (candidateRc == null) {
                candidateRc = agentSupportedRcDetector.getBestRemoteControlApi(Build.VERSION.SDK_INT);
            }
            activeRc = candidateRc;
        } else {
            // Example: an agent without the system signature offers exactly [NONE] and is active
            // on NONE, and the stored rc preference is never read.
            supportedRcApiList = new ArrayList<RcApi>();
            supportedRcApiList.add(RcApi.NONE);
            activeRc = RcApi.NONE;
        }

        // Must run before createCompatibleApiList and getApiConfiguration, which read the vendor,
        // mdm and compatibleMdms it sets.
        createAgentConfigurations();
        compatibleApis = createCompatibleApiList();

        ApiConfiguration candidate = readMdmFromSettings();
        if (candidate == null) {
            candidate = getApiConfiguration();
        }
        activeMdm = candidate;
    }

    @Override
    public List<ApiConfiguration> getCompatibleApis() {
        // Returns an unmodifiable view; the list is built only once, in the constructor.
        return Collections.unmodifiableList(compatibleApis);
    }

    @Override
    public List<RcApi> getCompatibleRemoteControls() {
        return Collections.unmodifiableList(supportedRcApiList);
    }

    @Override
    public void enforceMdm(@NotNull ApiConfiguration apiConfiguration) {
        // commit writes synchronously, but activeMdm of this instance stays as it was; only a
        // later construction reads the new value.
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        editor.putString(MDM_NAME, apiConfiguration.getMdm().name());
        editor.putString(VENDOR_NAME, apiConfiguration.getVendor().name());
        editor.putInt(PLATFORM_NAME, apiConfiguration.getSdkVersion());
        editor.putBoolean(SIGNATURE_NAME, apiConfiguration.isSigned());
        editor.commit();
    }

    @Override
    public void enforceRc(@NotNull RcApi remoteControlConfiguration) {
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        editor.putString(EnterpriseAgentSupportedRcDetector.RC_NAME, remoteControlConfiguration.name());
        editor.commit();
    }

    @Override
    public ApiConfiguration getActive() {
        return activeMdm;
    }

    @Override
    public RcApi getActiveRemoteControl() {
        return activeRc;
    }

    private static boolean detectProperCertSignature(ApplicationSignature applicationSignature) {
        return applicationSignature.matchesSystemSignature();
    }

    /**
     * Sets the vendor and mdm fields
     */
    private void createAgentConfigurations() {
        vendor = Vendor.GENERIC;
        mdm = Mdm.NONE;
        final String packageSuffix = getPackageSuffix(context.getPackageName());
        if (packageSuffix.equals(GENERIC_AGENT_SUFFIX)) { // default profile for commercial/generic builds
            getGenericConfigurations();
        } else if (packageSuffix.equals(DEBUG_AGENT_SUFFIX)) { // agent during the debug mode
            getAllPossibleConfigurations();
        } else { // default profile for MDM appended builds
            if (!properCertificate) {
                getCompatibilityConfiguration();
            } else {
                getVendorConfigurations(packageSuffix);
            }
        }

        Log.d("soti", "[DefaultAgentConfigurationManager] package suffix:" + packageSuffix);

        // Runs after every path: a NONE mdm on a system-signed agent is replaced by the
        // SDK-derived level, for example SDK 15 gives ENTERPRISE_40.
        if (mdm == Mdm.NONE && applicationSignature.matchesSystemSignature()) {
            mdm = convertSdkVersionToMdmVersion(Build.VERSION.SDK_INT);
        }
    }

    private void getVendorConfigurations(final String packageSuffix) {
        for (OemMdmDetector detector : vendorMdmDetectors) {
            // The vendor name is matched ignoring case. Only the first matching detector is tried,
            // and the loop stops even if that detector throws.
            if (packageSuffix.toLowerCase().equals(detector.getVendorName().toLowerCase())) {
                // check if we are running the right MDM
                try {
                    // An MdmNotFoundException from getVendor or getMdm leaves vendor and mdm at
                    // their defaults and compatibleMdms null.
                    final Vendor result = detector.getVendor();
                    mdm = detector.getMdm();
                    vendor = result;
                    compatibleMdms = detector.getSupportedMdms();
                } catch (MdmNotFoundException e) {
                    // keep the default vendor and mdm
                }
                break;
            }
        }
    }

    private void getGenericConfigurations() {
        compatibleMdms = EnumSet.copyOf(Arrays.asList(Mdm.NONE));
    }

    /**
     * <strong>Important:</strong><br/>
     * This method should be only used for the testing
     * mdm and vendor <b>DO NOT EVER</b> use this in production code
     */
    private void getAllPossibleConfigurations() {
        // Takes the first detector that reports a non-GENERIC vendor, and only on a system-signed
        // agent. Detectors that throw are skipped, and if none is picked the defaults remain.
        for (OemMdmDetector detector : vendorMdmDetectors) {
            try {
                final Vendor result = detector.getVendor();

                if (properCertificate && result != Vendor.GENERIC) {
                    mdm = detector.getMdm();
                    vendor = result;
                    compatibleMdms = detector.getSupportedMdms();
                    break;
                }
            } catch (MdmNotFoundException e) {
                // try the next detector
            }
        }
    }

    /**
     * Used for vendor-suffixed packages without the system signature; both the compatible set and
     * the active mdm become COMPATIBILITY.
     */
    public void getCompatibilityConfiguration() {
        compatibleMdms = EnumSet.copyOf(Arrays.asList(Mdm.COMPATIBILITY));
        mdm = Mdm.COMPATIBILITY;
    }

    /**
     * @param packageName android package name
     * @return substring after <code>net.quaritor.mobicontrol</code> prefix for the android package name, for example
     * returns <code>samsung</code> for <code>net.quaritor.mobicontrol.samsung</code> and empty string for <code>net.quaritor.mobicontrol</code>;
     */
    @NotNull
    private String getPackageSuffix(@NotNull final String packageName) {
        Assert.notNull(packageName);
        // Example: "net.quaritor.mobicontrol" gives the generic suffix,
        // "net.quaritor.mobicontrol.abc" skips the prefix plus its dot and gives "abc", and a
        // package outside the prefix gives "debug".
        return !packageName.startsWith(PACKAGE_NAME_PREFIX)
                ? DEBUG_AGENT_SUFFIX
                : (packageName.length() > PACKAGE_NAME_PREFIX.length()
                ? packageName.substring(PACKAGE_NAME_PREFIX.length() + 1)
                : GENERIC_AGENT_SUFFIX);
    }

    /**
     * Retrieves the Set of compatible MDMs for the Agent Configuration.<br/>
     * Implementors should consider that this will only return the MDMs which
     * are compatible within the agent's Vendor.
     *
     * @return List of compatible API Configurations
     */
    private List<ApiConfiguration> createCompatibleApiList() {
        // Builds the vendor's compatible MDMs first, then a signed GENERIC entry for the
        // SDK-derived MDM on system-signed agents, then an unsigned GENERIC/NONE entry that is
        // always last. Example: a system-signed generic build on SDK 15 yields GENERIC/NONE
        // signed, GENERIC/ENTERPRISE_40 signed, and GENERIC/NONE unsigned.
        List<ApiConfiguration> result = new ArrayList<ApiConfiguration>();
        if (compatibleMdms != null) {
            for (Mdm mdm : compatibleMdms) {
                final ApiConfiguration apiConfiguration = new ApiConfiguration(vendor, mdm, Build.VERSION.SDK_INT, applicationSignature.matchesSystemSignature());
                result.add(apiConfiguration);
            }
        }

        if (applicationSignature.matchesSystemSignature()) {
            result.add(new ApiConfiguration(Vendor.GENERIC, convertSdkVersionToMdmVersion(Build.VERSION.SDK_INT), Build.VERSION.SDK_INT, true));
        }
        result.add(new ApiConfiguration(Vendor.GENERIC, Mdm.NONE, Build.VERSION.SDK_INT, false));
        return result;
    }

    /**
     * <p>Based on the <code>Build.Version.SDK_INT</code> value from the android device returns corresponding MDM</p>
     *
     * @param sdkInt Android version from {@link android.os.Build.VERSION#SDK_INT}
     * @return MDM
     */
    private Mdm convertSdkVersionToMdmVersion(final int sdkInt) {
        Mdm mdm;
        // Below API 8 no enterprise API applies, and anything above 15 falls to the default.
        // Examples: 10 gives ENTERPRISE_23, 13 gives ENTERPRISE_30, and 19 gives ENTERPRISE_41.
        if (sdkInt < FROYO) {
            mdm = Mdm.NONE;
        } else {
            switch (sdkInt) {
                case FROYO:
                    mdm = Mdm.ENTERPRISE_22;
                    break;
                case GINGERBREAD: // 9
                case GINGERBREAD_MR1:
                    mdm = Mdm.ENTERPRISE_23;
                    break;
                case HONEYCOMB:
                case HONEYCOMB_MR1:
                case HONEYCOMB_MR2:
                    mdm = Mdm.ENTERPRISE_30;
                    break;
                case ICE_CREAM_SANDWICH:
                case ICE_CREAM_SANDWICH_MR1:
                    mdm = Mdm.ENTERPRISE_40;
                    break;
                default:
                    mdm = Mdm.ENTERPRISE_41;
                    break;
            }
        }
        return mdm;
    }

    private ApiConfiguration readMdmFromSettings() {
        ApiConfiguration configuration = null;
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);

        final String mdmApi = pref.getString(MDM_NAME, null);
        final String vendorPref = pref.getString(VENDOR_NAME, null);

        final int platformPref = pref.getInt(PLATFORM_NAME, FROYO);

        final boolean signaturePref = pref.getBoolean(SIGNATURE_NAME, false);

        // Both names must be stored; platform defaults to FROYO and signature to false. Enum
        // valueOf throws IllegalArgumentException for a stored name the enum does not contain.
        if (mdmApi != null && vendorPref != null) {
            final Vendor vendorE = Vendor.valueOf(vendorPref);
            final Mdm mdmApiE = Mdm.valueOf(mdmApi);

            configuration = new ApiConfiguration(vendorE, mdmApiE, platformPref, signaturePref);
        }
        return configuration;
    }

    private RcApi readRcFromSettings() {
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);
        // Reads the same "app" preferences file, under the RC_NAME key that enforceRc writes.
        final String rcApi = pref.getString(EnterpriseAgentSupportedRcDetector.RC_NAME, null);

        return rcApi != null ? RcApi.valueOf(rcApi) : null;
    }

    /**
     * Creates the API configuration for the current agent runtime
     *
     * @return an instance of ApiConfiguration
     */
    public ApiConfiguration getApiConfiguration() {
        // Reflects the detection results, not the stored preference; the constructor uses it only
        // when readMdmFromSettings returns null.
        return new ApiConfiguration(vendor, mdm, Build.VERSION.SDK_INT, applicationSignature.matchesSystemSignature());
    }
}
