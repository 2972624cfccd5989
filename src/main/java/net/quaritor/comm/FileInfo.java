/*
 * Describes one file's size, times and existence, read from disk, from a message buffer, or from
 * the agent's settings. store and read keep one order: name, size, creation time, last write time,
 * exists byte. equals and hashCode look only at the name while compare looks only at the details,
 * so a set holds one info per file and compare tells whether its content changed.
 */
package net.quaritor.comm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

/**
 * A file as the deployment server sees it: its name with path, size, creation and last write
 * times (milliseconds) and whether it exists. Two infos are equal when they name the same file.
 */
public class FileInfo {

    private static final String SETTINGS_SECTION = "FileInfo";

    private String fileNameAndPath;
    private long fileSize;
    private long creationTime;
    private long lastWriteTime;
    /**
     * False until the file is found on disk, read from settings, or read as true from a buffer.
     */
    private boolean fileExists;

    public FileInfo(final String fileNameAndPath) {
        this.fileNameAndPath = fileNameAndPath;
    }

    /** Reads the file's details from disk; a missing file gives a size and times of 0. */
    public static FileInfo getFileInfo(final String fileNameAndPath) {
        final FileInfo info = new FileInfo(fileNameAndPath);
        final File file = new File(fileNameAndPath);
        if (file.exists()) {
            info.fileExists = true;
            info.fileSize = file.length();
            info.lastWriteTime = file.lastModified();
            try {
                // The creation time needs the NIO attributes; if they cannot be read, the last
                // write time is used in its place.
                info.creationTime = Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
            } catch (IOException e) {
                info.creationTime = info.lastWriteTime;
            }
        }
        return info;
    }

    public String getFileNameAndPath() {
        return fileNameAndPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isFileExists() {
        return fileExists;
    }

    /** @return true when both have the same size and times, that is the same content */
    public boolean compare(final FileInfo other) {
        // The names are not compared, so two different files of equal size and times match.
        return fileSize == other.fileSize && creationTime == other.creationTime && lastWriteTime == other.lastWriteTime;
    }

    /** Forgets the details, keeping the name. */
    public void clear() {
        fileSize = 0;
        creationTime = 0;
        lastWriteTime = 0;
        fileExists = false;
    }

    /** @return the details last written for the name, or none when there are none */
    public static FileInfo readFromSettings(final SettingsStorage storage, final String name) {
        // Without a stored value the info comes back with zeros and fileExists false.
        final FileInfo info = new FileInfo(name);
        final String value = storage.getValue(StorageKey.forSectionAndKey(SETTINGS_SECTION, name)).getString(null);
        if (value != null) {
            // The value is the text written by writeToSettings, three longs joined by commas:
            // "1024,5000,6000" gives size 1024, creation 5000 and last write 6000. A value with
            // fewer parts or a part that is not a number throws.
            final String[] parts = value.split(",");
            info.fileSize = Long.parseLong(parts[0]);
            info.creationTime = Long.parseLong(parts[1]);
            info.lastWriteTime = Long.parseLong(parts[2]);
            // A stored entry counts as an existing file, whatever the disk holds now.
            info.fileExists = true;
        }
        return info;
    }

    /** Keeps the size and times under the name, so a transfer to it can resume later. */
    public void writeToSettings(final SettingsStorage storage, final String name) {
        // Overwrites any earlier entry under the same name in the FileInfo section; fileExists
        // itself is not stored.
        storage.setValue(StorageKey.forSectionAndKey(SETTINGS_SECTION, name),
                StorageValue.fromString(fileSize + "," + creationTime + "," + lastWriteTime));
    }

    public void store(final SotiDataBuffer buffer) throws IOException {
        buffer.writeString(fileNameAndPath);
        buffer.writeLong(fileSize);
        buffer.writeLong(creationTime);
        buffer.writeLong(lastWriteTime);
        buffer.writeByte(fileExists ? 1 : 0);
    }

    public static FileInfo read(final SotiDataBuffer buffer) throws IOException {
        final FileInfo info = new FileInfo(buffer.readString());
        info.fileSize = buffer.readLong();
        info.creationTime = buffer.readLong();
        info.lastWriteTime = buffer.readLong();
        info.fileExists = buffer.readByte() != 0;
        return info;
    }

    @Override
    public boolean equals(final Object o) {
        // Only the path is compared, null included, so infos for the same file with different
        // details are equal.
        return o instanceof FileInfo && Objects.equals(fileNameAndPath, ((FileInfo) o).fileNameAndPath);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fileNameAndPath);
    }

    @Override
    public String toString() {
        return "FileInfo{" + fileNameAndPath + ", size=" + fileSize + ", exists=" + fileExists + "}";
    }
}
