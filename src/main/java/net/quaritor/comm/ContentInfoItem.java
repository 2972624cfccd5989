/*
 * An immutable description of one content-library file, carried in CommContentInfoMsg lists and
 * written field by field in the order of the constructor's parameters.
 */
package net.quaritor.comm;

import java.io.File;

/**
 * A file of the content library: its id and version on the deployment server, the name of the
 * file it came from, where it is kept on the device and its size.
 */
public class ContentInfoItem {

    private final int fileId;
    private final int fileVersion;
    private final String sourceFile;
    private final String systemPath;
    private final long fileSize;

    public ContentInfoItem(final int fileId, final int fileVersion, final String sourceFile, final String systemPath, final long fileSize) {
        this.fileId = fileId;
        this.fileVersion = fileVersion;
        this.sourceFile = sourceFile;
        this.systemPath = systemPath;
        this.fileSize = fileSize;
    }

    public int getFileId() {
        return fileId;
    }

    public int getFileVersion() {
        return fileVersion;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Builds a new File from the system path on each call; nothing about the file is checked.
     */
    public File getFile() {
        return new File(systemPath);
    }

    /**
     * All fields are final, so the copy is equal in content but a separate object.
     */
    public ContentInfoItem getCopy() {
        return new ContentInfoItem(fileId, fileVersion, sourceFile, systemPath, fileSize);
    }
}
