/*
 * Describes one file for the deployment server: storeBody folds the flag list into one int of bits
 * and writes the name, the read flag, those bits, the file's details and the free space, and
 * readBody unpacks the same fields, rebuilding the flag list from the bits. Callers fill it
 * through setFileInfo, which reads the file from disk, and setAvailableSpace.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.util.Environment;

/**
 * A file info request of the deployment server and the agent's answer: the file's name, whether
 * the server asks to act on the file (read) or only for its details, the flags, the file's
 * details and the space left beside it.
 */
public class CommFileInfoMsg extends CommMsgBase {

    public static final int TYPE = 10;

    private final Environment environment;

    private String fileName;
    private boolean forRead;
    /**
     * Kept free of duplicates by addFlag; readBody refills it in the order of ServerFlag's
     * constants, not the order the flags were added.
     */
    private final List<ServerFlag> flags = new ArrayList<ServerFlag>();
    /**
     * Starts with no name and zero details until setFileInfo or readBody replaces it.
     */
    private FileInfo fileInfo = new FileInfo(null);
    private long availableSpace;

    @Inject
    public CommFileInfoMsg(final Environment environment) {
        super(TYPE);
        this.environment = environment;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /** @return the file's path on the device */
    public String getFullFileName() {
        // Maps the transferred name through Environment on each call; nothing is cached.
        return environment.getRealPath(fileName);
    }

    public boolean isForRead() {
        return forRead;
    }

    public void setForRead(final boolean forRead) {
        this.forRead = forRead;
    }

    /** @return the flags themselves, so that removing from the list clears a flag */
    public List<ServerFlag> getFlags() {
        return flags;
    }

    public void addFlag(final ServerFlag flag) {
        if (!flags.contains(flag)) {
            flags.add(flag);
        }
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /** Reads the details of the named file from disk. */
    public void setFileInfo(final String fileNameAndPath) {
        fileInfo = FileInfo.getFileInfo(fileNameAndPath);
    }

    public long getAvailableSpace() {
        return availableSpace;
    }

    public void setAvailableSpace(final long availableSpace) {
        this.availableSpace = availableSpace;
    }

    @Override
    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
        // Flags are combined by OR, so two flags whose bits are 1 and 4 go out as 5, and a bit
        // shared by several flags is set once.
        int bits = 0;
        for (ServerFlag flag : flags) {
            bits |= flag.getBit();
        }
        buffer.writeString(fileName);
        buffer.writeByte(forRead ? 1 : 0);
        buffer.writeInt(bits);
        fileInfo.store(buffer);
        buffer.writeLong(availableSpace);
    }

    @Override
    protected void readBody(final SotiDataBuffer buffer) throws IOException {
        fileName = buffer.readString();
        forRead = buffer.readByte() != 0;
        final int bits = buffer.readInt();
        // Cleared first so flags from an earlier read or addFlag do not survive.
        flags.clear();
        for (ServerFlag flag : ServerFlag.values()) {
            if ((bits & flag.getBit()) != 0) {
                flags.add(flag);
            }
        }
        fileInfo = FileInfo.read(buffer);
        availableSpace = buffer.readLong();
    }

    @Override
    public String toString() {
        return "CommFileInfoMsg{" + fileName + ", flags=" + flags + ", " + fileInfo + "}";
    }
}
