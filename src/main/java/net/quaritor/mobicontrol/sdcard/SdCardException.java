/*
 * Failure while reaching the mount service or listing mounts; the cause may be null, as init
 * passes none.
 */
package net.quaritor.mobicontrol.sdcard;

import net.quaritor.mobicontrol.MobiControlException;

/**
 * A failure to find the device's SD card mounts.
 */
public class SdCardException extends MobiControlException {

    public SdCardException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
