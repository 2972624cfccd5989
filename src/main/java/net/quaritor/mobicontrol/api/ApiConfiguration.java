/*
 * An immutable value for one API choice, compared field by field so that equal configurations
 * match as keys in sets and maps.
 */
package net.quaritor.mobicontrol.api;

/**
 * The device management API the agent runs with: vendor, MDM, SDK level and whether the agent is
 * platform-signed.
 */
public class ApiConfiguration {

    private final Vendor vendor;
    private final Mdm mdm;
    private final int sdkVersion;
    private final boolean signed;

    public ApiConfiguration(final Vendor vendor, final Mdm mdm, final int sdkVersion, final boolean signed) {
        this.vendor = vendor;
        this.mdm = mdm;
        this.sdkVersion = sdkVersion;
        this.signed = signed;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public Mdm getMdm() {
        return mdm;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public boolean isSigned() {
        return signed;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ApiConfiguration)) {
            return false;
        }
        final ApiConfiguration other = (ApiConfiguration) o;
        // The enums are compared by identity, and a null argument fails the instanceof check and
        // gives false.
        return vendor == other.vendor && mdm == other.mdm && sdkVersion == other.sdkVersion && signed == other.signed;
    }

    @Override
    public int hashCode() {
        // This hash uses the same four fields as equals; signed adds 1 and unsigned adds 0, so two
        // configurations differing only in signing hash one apart.
        return ((vendor.hashCode() * 31 + mdm.hashCode()) * 31 + sdkVersion) * 31 + (signed ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ApiConfiguration{vendor=" + vendor + ", mdm=" + mdm + ", sdk=" + sdkVersion + ", signed=" + signed + "}";
    }
}
