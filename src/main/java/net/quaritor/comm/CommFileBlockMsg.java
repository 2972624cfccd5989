/*
 * Carries one block of a file transfer: storeBody writes the file name, offset, status, flags,
 * content id and version, then the payload's length and bytes, and readBody reads them back in
 * that order into a new payload buffer. The file's path on the device comes either from an
 * explicit real name or from mapping the transferred name through Environment.
 */
package net.quaritor.comm;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.util.Environment;

/**
 * One block of a file transfer: the file's name, the block's offset counted in blocks of
 * {@link #BLOCK_SIZE} bytes, its status (202 asks the agent to upload, 200 marks the last block),
 * the transfer's flags (2: upload from the temporary copy), its payload, and for the content
 * library the content file's id and version.
 */
public class CommFileBlockMsg extends CommMsgBase {

    public static final int TYPE = 11;
    /**
     * With 8192-byte blocks, an offset of 3 starts at byte 24576.
     */
    public static final int BLOCK_SIZE = 8192;

    /**
     * Used only by getRealFileName to map the transferred name.
     */
    private final Environment environment;

    private String fileName;
    private String realFileName;
    private int offset;
    private int status;
    private int flags;
    private int fileId;
    private int fileVersion;
    /**
     * Holds the payload that storeBody copies after its length.
     */
    private SotiDataBuffer buffer = new SotiDataBuffer();

    @Inject
    public CommFileBlockMsg(final Environment environment) {
        super(TYPE);
        this.environment = environment;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /** @return the file's path on the device: the one set, else the mapped name */
    public String getRealFileName() {
        // An explicit real name takes precedence; setting it back to null returns to the mapped
        // name.
        return realFileName != null ? realFileName : environment.getRealPath(fileName);
    }

    public void setRealFileName(final String realFileName) {
        this.realFileName = realFileName;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(final int offset) {
        this.offset = offset;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(final int flags) {
        this.flags = flags;
    }

    public int getFileId() {
        return fileId;
    }

    public int getFileVersion() {
        return fileVersion;
    }

    public void setContentFile(final int fileId, final int fileVersion) {
        this.fileId = fileId;
        this.fileVersion = fileVersion;
    }

    /** @return true when the block belongs to a file of the content library */
    public boolean isContentBlockMessage() {
        // fileId stays 0 unless setContentFile or readBody sets it, so only a positive id marks a
        // content-library block.
        return fileId > 0;
    }

    public SotiDataBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(final SotiDataBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    protected void storeBody(final SotiDataBuffer data) throws IOException {
        data.writeString(fileName);
        data.writeInt(offset);
        data.writeInt(status);
        data.writeInt(flags);
        data.writeInt(fileId);
        data.writeInt(fileVersion);
        // The length goes before the bytes so the receiver knows where the payload ends; only the
        // first getLength bytes of the raw array are copied.
        data.writeInt(buffer.getLength());
        data.write(buffer.getRawData(), 0, buffer.getLength());
    }

    @Override
    protected void readBody(final SotiDataBuffer data) throws IOException {
        fileName = data.readString();
        offset = data.readInt();
        status = data.readInt();
        flags = data.readInt();
        fileId = data.readInt();
        fileVersion = data.readInt();
        // A new buffer replaces the old one, so a buffer obtained earlier from getBuffer keeps its
        // old contents.
        buffer = new SotiDataBuffer();
        buffer.write(data.readByteArray());
    }

    @Override
    public String toString() {
        return "CommFileBlockMsg{" + fileName + ", offset=" + offset + ", status=" + status + ", " + buffer.getLength() + " bytes}";
    }
}
