/*
 * Turns one directory on disk into a FolderInfo one level deep: files get their details read from
 * disk, and subfolders are optionally added as empty entries whose content is not listed.
 */
package net.quaritor;

import java.io.File;

import net.quaritor.comm.FileInfo;
import net.quaritor.mobicontrol.util.FileUtils;

/**
 * Lists the device's folders for the deployment server.
 */
public final class SotiFileSystem {

    private SotiFileSystem() {
    }

    /**
     * @param directory the folder's path, ending in a separator
     * @return the folder's files, and its subfolders (each named with a trailing separator, without their content)
     */
    public static FolderInfo getAllFilesAndFoldersInDirectory(final String directory) {
        return list(directory, true);
    }

    /**
     * @param directory the folder's path, ending in a separator
     * @return the folder's files
     */
    public static FolderInfo getAllFilesInDirectory(final String directory) {
        return list(directory, false);
    }

    private static FolderInfo list(final String directory, final boolean withFolders) {
        final FolderInfo folder = new FolderInfo(directory);
        // listFiles gives null when the path is not a directory or cannot be read; the folder is
        // then returned with no entries.
        final File[] entries = new File(directory).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!entry.isDirectory()) {
                    // Names are joined by plain concatenation, so the directory must already end
                    // in a separator: "/data/" and "a.txt" give "/data/a.txt".
                    folder.add(FileInfo.getFileInfo(directory + entry.getName()));
                } else if (withFolders) {
                    folder.add(new FolderInfo(FileUtils.addTrailingPathSeparator(directory + entry.getName())));
                }
            }
        }
        return folder;
    }
}
