/*
 * A checked exception thrown by the OemMdmDetector getters when the vendor's API class is absent.
 */
package net.quaritor.mobicontrol.api.mdm;

/**
 * The vendor's MDM is not on this device.
 */
public class MdmNotFoundException extends Exception {

    public MdmNotFoundException(final String message) {
        super(message);
    }
}
