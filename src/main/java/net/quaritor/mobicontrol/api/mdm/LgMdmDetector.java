/*
 * The LG detector counts the MDM as present only when the named LG manager class loads.
 */
package net.quaritor.mobicontrol.api.mdm;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public class LgMdmDetector extends OemMdmDetector {

    public LgMdmDetector() {
        super(Vendor.LG, Mdm.LG_MDM, "com.lge.mdm.LGMDMManager");
    }
}
