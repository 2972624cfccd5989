/*
 * Contract for the agent's file access: reading, listing, copying and deleting, plus granting read
 * access, permissions and ownership. Depending on the method, paths come either as strings or as
 * File objects.
 */
package net.quaritor.mobicontrol.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import net.quaritor.FolderInfo;

/**
 * The device's files and folders as the agent reads, copies and grants them.
 */
public interface FileSystem {

    byte[] readFile(String fileName) throws IOException;

    /**
     * Gives a FileOps for the file at the given path.
     */
    FileOps getFileOps(String path);

    File[] listFiles(String path, FilenameFilter filter);

    void grantReadAccess(String path) throws IOException;

    void copyFile(String sourceFileName, String destFileName) throws IOException;

    /**
     * Takes File objects, unlike copyFile, which takes file names.
     */
    void copyFolder(File sourceLocation, File targetLocation) throws IOException;

    void deleteFolder(File directory);

    String determineFileEncoding(String fileName) throws IOException;

    FolderInfo getFolderInfo(String strDir, boolean recursive) throws IOException;

    /** @param mode decimal digits handed to chmod as they are, e.g. 660 */
    void grantPermissions(File file, int mode);

    void grantOwnership(File file, String owner);

    void grantFolderAccessPermissions(File file, String packageName);

    File createTempFile(String tmpFolder) throws IOException;
}
