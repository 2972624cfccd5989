/*
 * A checked exception that keeps the cause of a hardware failure.
 */
package net.quaritor.mobicontrol.hardware;

/**
 * The device's hardware could not give what was asked of it.
 */
public class HardwareException extends Exception {

    public HardwareException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
