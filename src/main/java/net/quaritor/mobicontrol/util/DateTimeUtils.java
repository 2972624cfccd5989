/*
 * Converts timestamps between the Java epoch and the Windows file-time epoch, and formats dates
 * for display.
 */
package net.quaritor.mobicontrol.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions between Java time (milliseconds since 1970) and Windows file time (100-nanosecond
 * intervals since 1601), which the deployment server uses.
 */
public final class DateTimeUtils {

    private static final long MILLIS_FROM_1601_TO_1970 = 11644473600000L;
    private static final long WINDOWS_TICKS_PER_MILLI = 10000L;

    private DateTimeUtils() {
    }

    public static long convertJavaTimeToWindowsTime(final long javaTime) {
        // Shifts to the 1601 epoch, then scales to ticks; e.g. Java time 0 gives
        // 116444736000000000.
        return (javaTime + MILLIS_FROM_1601_TO_1970) * WINDOWS_TICKS_PER_MILLI;
    }

    /**
     * @return the Java time in milliseconds
     */
    public static long convertWindowsTimeToUnixTime(final long windowsTime) {
        // Integer division drops sub-millisecond ticks, so a round trip keeps whole milliseconds
        // only.
        return windowsTime / WINDOWS_TICKS_PER_MILLI - MILLIS_FROM_1601_TO_1970;
    }

    public static String formatDateAndTime(final Date date) {
        // A new formatter on each call, using the default time zone and US digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
