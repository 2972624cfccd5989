/*
 * Static precondition checks that throw when a condition fails and return silently otherwise.
 */
package net.quaritor.mobicontrol.util;

/**
 * Argument and state checks that throw at the caller's fault.
 */
public final class Assert {

    private Assert() {
    }

    public static void notNull(final Object object) {
        notNull(object, "argument can't be null.");
    }

    public static void notNull(final Object object, final String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Only null and "" fail; whitespace such as " " passes.
     */
    public static void hasLength(final String text, final String message) {
        if (text == null || text.length() == 0) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws IllegalStateException rather than IllegalArgumentException, for checks on object
     * state rather than arguments.
     */
    public static void state(final boolean expression, final String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
