/*
 * Tells how many bytes can still be written on a storage volume.
 */
package net.quaritor.mobicontrol.hardware;

import java.io.File;

/**
 * The device's storage space.
 */
public class MemoryInfo {

    /** @return the bytes the agent may still write on the storage that holds the path */
    public long getStorageFreeByPath(final String path) {
        // File.getUsableSpace gives 0 when the path does not name a partition.
        return new File(path).getUsableSpace();
    }
}
