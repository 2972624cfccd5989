/*
 * Wraps one File so that file operations can be passed around as an object.
 */
package net.quaritor.mobicontrol.util;

import java.io.File;

/**
 * Operations on one file of the device.
 */
public class FileOps {

    private final File file;

    public FileOps(final File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
