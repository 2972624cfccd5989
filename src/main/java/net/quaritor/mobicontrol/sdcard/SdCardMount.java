/*
 * Value for one storage volume, its path and whether it is removable, ordered so sorting puts
 * built-in volumes first.
 */
package net.quaritor.mobicontrol.sdcard;

import java.io.File;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * A mounted storage volume. Built-in volumes come before removable ones, then they go by path.
 */
public class SdCardMount implements Comparable<SdCardMount> {

    private final File path;
    private final boolean removable;

    public SdCardMount(final Enterprise31SdCardManager manager, final File path, final boolean removable, final Logger logger) {
        this.path = path;
        this.removable = removable;
        logger.debug("[SdCardMount][SdCardMount] path=%s removable=%s", path, removable);
    }

    public File getPath() {
        return path;
    }

    public boolean isRemovable() {
        return removable;
    }

    @Override
    public int compareTo(final SdCardMount other) {
        // Removability decides before the path: a built-in /storage/x precedes a removable
        // /mnt/ext even though /mnt sorts first by name; two of a kind go by File.compareTo.
        if (removable != other.removable) {
            return removable ? 1 : -1;
        }
        return path.compareTo(other.path);
    }
}
