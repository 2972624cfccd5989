/*
 * Wraps one stored string, possibly null, and reads it as text, int or boolean; the factories
 * write booleans as "1" and "0" and ints in decimal, the forms the getters read back.
 */
package net.quaritor.mobicontrol.settings;

/**
 * A setting's value as stored: text, or nothing for a missing setting. Each getter takes the
 * value to give when the setting is missing or does not read as that type.
 */
public final class StorageValue {

    private static final String TRUE = "1";
    private static final String FALSE = "0";

    private final String value;

    StorageValue(final String value) {
        this.value = value;
    }

    public static StorageValue fromString(final String value) {
        return new StorageValue(value);
    }

    public static StorageValue fromInt(final int value) {
        return new StorageValue(String.valueOf(value));
    }

    public static StorageValue fromBoolean(final boolean value) {
        return new StorageValue(value ? TRUE : FALSE);
    }

    public String getString(final String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public int getInteger(final int defaultValue) {
        try {
            // Surrounding spaces are trimmed, so " 42 " reads 42, while "4x" or a number past the
            // int range falls back to the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(final boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // Non-null text is true only for "1" or "true" in any letter case; any other text, even
        // unreadable, gives false rather than the default.
        return TRUE.equals(value.trim()) || Boolean.parseBoolean(value.trim());
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
