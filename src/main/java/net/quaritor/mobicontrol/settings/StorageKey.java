/*
 * Immutable two-part setting key whose identity is its "Section.key" text; equals and hashCode go
 * through toString, so keys built different ways match when their text does.
 */
package net.quaritor.mobicontrol.settings;

/**
 * A setting's key: a section and a key in it, written "Section.key".
 */
public final class StorageKey {

    private static final char SEPARATOR = '.';

    private final String section;
    private final String key;

    private StorageKey(final String section, final String key) {
        this.section = section;
        this.key = key;
    }

    public static StorageKey forSectionAndKey(final String section, final String key) {
        return new StorageKey(section, key);
    }

    /**
     * @param fullKey "Section.key"
     */
    public static StorageKey fromString(final String fullKey) {
        // Splits at the first dot only: "A.b.c" gives section A and key b.c, which equals
        // forSectionAndKey("A", "b.c").
        final int separator = fullKey.indexOf(SEPARATOR);
        if (separator < 0) {
            throw new IllegalArgumentException("Key '" + fullKey + "' has no section");
        }
        return new StorageKey(fullKey.substring(0, separator), fullKey.substring(separator + 1));
    }

    /**
     * @return the indexed key of a list of settings: "Section.key" at 2 is "Section.key2"
     */
    public StorageKey at(final int index) {
        // The index is appended with no separator, so 12 on "S.k" and 2 on "S.k1" both give
        // "S.k12".
        return new StorageKey(section, key + index);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StorageKey && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return section + SEPARATOR + key;
    }
}
