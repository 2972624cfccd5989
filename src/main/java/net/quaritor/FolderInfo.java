/*
 * Holds a folder's name with its files and subfolders as a tree, and writes or reads that tree on
 * a SotiDataBuffer. store and read mirror each other: name, file count, each file, folder count,
 * then each subfolder in turn, so a change to one must be made in the other.
 */
package net.quaritor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.FileInfo;
import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * A folder as the deployment server sees it: its name, its files and its subfolders.
 */
public class FolderInfo {

    private final String folderName;
    private final List<FileInfo> files = new ArrayList<FileInfo>();
    private final List<FolderInfo> folders = new ArrayList<FolderInfo>();

    public FolderInfo(final String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    /**
     * Returns the live list, so callers that add to it change this folder.
     */
    public List<FileInfo> getFiles() {
        return files;
    }

    public List<FolderInfo> getFolders() {
        return folders;
    }

    public void add(final FileInfo file) {
        files.add(file);
    }

    public void add(final FolderInfo folder) {
        folders.add(folder);
    }

    /**
     * Each count is written before its entries so that read knows how many to take; a subfolder is
     * written whole, its own counts included, before the next sibling.
     */
    public void store(final SotiDataBuffer buffer) throws IOException {
        buffer.writeString(folderName);
        buffer.writeInt(files.size());
        for (FileInfo file : files) {
            file.store(buffer);
        }
        buffer.writeInt(folders.size());
        for (FolderInfo folder : folders) {
            folder.store(buffer);
        }
    }

    public static FolderInfo read(final SotiDataBuffer buffer) throws IOException {
        final FolderInfo folder = new FolderInfo(buffer.readString());
        // A count of zero or less reads no entries.
        for (int i = buffer.readInt(); i > 0; i--) {
            folder.add(FileInfo.read(buffer));
        }
        for (int i = buffer.readInt(); i > 0; i--) {
            folder.add(read(buffer));
        }
        return folder;
    }
}
