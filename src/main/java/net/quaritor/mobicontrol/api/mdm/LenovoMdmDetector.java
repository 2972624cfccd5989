/*
 * The Lenovo detector reports LENOVO_MDM only when the named Lenovo manager class loads.
 */
package net.quaritor.mobicontrol.api.mdm;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public class LenovoMdmDetector extends OemMdmDetector {

    public LenovoMdmDetector() {
        super(Vendor.LENOVO, Mdm.LENOVO_MDM, "com.lenovo.mdm.LenovoMdmManager");
    }
}
