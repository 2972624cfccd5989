/*
 * Parses line-based key=value text once, in the constructor, into a map for lookups.
 */
package net.quaritor.mobicontrol.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Text of "key=value" lines, as the deployment server sends descriptions.
 */
public class KeyValueString {

    private final Map<String, String> values = new HashMap<String, String>();

    public KeyValueString(final String text) {
        for (String line : text.split("\r?\n")) {
            final int separator = line.indexOf('=');
            // Splits at the first '=', so values may contain '=': "a = b=c" maps a to "b=c". Lines
            // without '=' or starting with it are skipped, and a repeated key keeps its last
            // value.
            if (separator > 0) {
                values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        }
    }

    /** @return the value, or null when the key is missing */
    public String getValue(final String key) {
        return values.get(key);
    }
}
