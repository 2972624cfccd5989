/*
 * The Motorola detector tests for the named Motorola enterprise manager class, and its getters
 * throw MdmNotFoundException when that class is absent.
 */
package net.quaritor.mobicontrol.api.mdm;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public class MotorolaMdmDetector extends OemMdmDetector {

    public MotorolaMdmDetector() {
        super(Vendor.MOTOROLA, Mdm.MOTOROLA_MDM, "com.motorola.enterprise.EnterpriseDeviceManager");
    }
}
