/*
 * Supplies the wall-clock time in milliseconds that Scheduler measures its delays against.
 */
package net.quaritor.mobicontrol.schedule;

/**
 * The device's current time.
 */
public class TimeService {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
