/*
 * Reports Samsung's MDM as present only when the inherited vendor check passes and the device also
 * returns a system service named "enterprise_policy". Because of the short-circuit, the service is
 * looked up only after the inherited check holds.
 */
package net.quaritor.mobicontrol.api.mdm;

import android.content.Context;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

/**
 * Samsung's MDM is there when the device offers its enterprise policy service.
 */
public class SamsungMdmDetector extends OemMdmDetector {

    private static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

    private final Context context;

    public SamsungMdmDetector(final Context context) {
        super(Vendor.SAMSUNG, Mdm.SAMSUNG_MDM, "android.app.enterprise.EnterpriseDeviceManager");
        this.context = context;
    }

    @Override
    protected boolean isMdmPresent() {
        return super.isMdmPresent() && context.getSystemService(ENTERPRISE_POLICY_SERVICE) != null;
    }
}
