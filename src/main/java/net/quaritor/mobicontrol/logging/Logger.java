/*
 * Wraps android.util.Log so that every level writes under one fixed tag, and formats the text with
 * String.format only when arguments are given.
 */
package net.quaritor.mobicontrol.logging;

import android.util.Log;

/**
 * The agent's logger: writes each line to Android's log under the agent's tag. Messages are
 * formats with {@code %s}/{@code %d} arguments.
 */
public class Logger {

    private final String tag;

    public Logger(final String tag) {
        this.tag = tag;
    }

    public void debug(final String format, final Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(final String format, final Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(final String format, final Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(final String format, final Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * Logs the throwable's stack trace along with the message; this message is never formatted.
     */
    public void error(final String message, final Throwable e) {
        Log.e(tag, message, e);
    }

    /**
     * With no arguments the text is returned as is, so a literal percent sign in a plain message
     * is not parsed as a format specifier; for example, debug("100%") logs "100%" instead of
     * failing.
     */
    private static String format(final String format, final Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
