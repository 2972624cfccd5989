/*
 * A base for per-vendor detectors. Subclasses supply the vendor, the Mdm constant and the API
 * class name. The vendor and MDM getters first test presence by loading that class and throw when
 * it is missing, while the name and the supported set never check.
 */
package net.quaritor.mobicontrol.api.mdm;

import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

/**
 * Detects one vendor's MDM: it is there when the device holds the class of the vendor's MDM API.
 */
public abstract class OemMdmDetector {

    private final Vendor vendor;
    private final Mdm mdm;
    private final String mdmApiClassName;

    protected OemMdmDetector(final Vendor vendor, final Mdm mdm, final String mdmApiClassName) {
        this.vendor = vendor;
        this.mdm = mdm;
        this.mdmApiClassName = mdmApiClassName;
    }

    /**
     * @return the vendor's name as agent package suffixes write it
     */
    public String getVendorName() {
        // For example, LENOVO gives "lenovo"; toLowerCase uses the default locale.
        return vendor.name().toLowerCase();
    }

    public Vendor getVendor() throws MdmNotFoundException {
        checkMdm();
        return vendor;
    }

    public Mdm getMdm() throws MdmNotFoundException {
        checkMdm();
        return mdm;
    }

    public Set<Mdm> getSupportedMdms() {
        // The set is always NONE plus this vendor's MDM, whether or not that MDM is present.
        return EnumSet.of(mdm, Mdm.NONE);
    }

    /**
     * The method is protected, so a subclass may replace the presence test.
     */
    protected boolean isMdmPresent() {
        try {
            // forName also initialises the class, and every call repeats the lookup because
            // nothing is cached.
            Class.forName(mdmApiClassName);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void checkMdm() throws MdmNotFoundException {
        if (!isMdmPresent()) {
            throw new MdmNotFoundException(vendor + " MDM not found on this device");
        }
    }
}
