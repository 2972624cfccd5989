/*
 * Wraps a folder name, a subtype and a FolderInfo into one message; the folder's tree follows the
 * name and subtype on the wire, and readBody reads the three back in that order.
 */
package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.FolderInfo;
import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * A folder listing: the deployment server names a folder and a subtype (0 asks for the listing,
 * 1 answers it, 2 carries the server's list to join with the device's); the folder holds the list.
 */
public class CommDirectoryInfo extends CommMsgBase {

    public static final int TYPE = 9;

    private String directoryName;
    private int subType;
    /**
     * Starts as an empty folder with an empty name, so a message stored before setFolder still
     * writes a tree with no entries.
     */
    private FolderInfo folder = new FolderInfo("");

    public CommDirectoryInfo() {
        super(TYPE);
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryName(final String directoryName) {
        this.directoryName = directoryName;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(final int subType) {
        this.subType = subType;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public void setFolder(final FolderInfo folder) {
        this.folder = folder;
    }

    @Override
    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
        buffer.writeString(directoryName);
        buffer.writeInt(subType);
        folder.store(buffer);
    }

    @Override
    protected void readBody(final SotiDataBuffer buffer) throws IOException {
        directoryName = buffer.readString();
        subType = buffer.readInt();
        // Replaces the folder with a freshly read tree; a FolderInfo given to setFolder earlier is
        // not changed.
        folder = FolderInfo.read(buffer);
    }

    @Override
    public String toString() {
        return "CommDirectoryInfo{" + directoryName + ", subType=" + subType + "}";
    }
}
