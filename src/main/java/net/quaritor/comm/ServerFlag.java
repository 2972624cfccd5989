/*
 * Each flag is a distinct power of two, so flags combine by OR into one int and are tested by AND
 * with getBit; for example, FLAGS_COPY_FOR_SEND with FLAGS_IS_TEMP_FILE gives 0x14.
 */
package net.quaritor.comm;

/**
 * The flags of a file info message, each one bit of its flags field: what the deployment server
 * asks the agent to do with the file, and what the agent answers about it.
 */
public enum ServerFlag {
    FLAGS_GET_WFD(0x1),
    FLAGS_GET_FREEDISK(0x2),
    FLAGS_COPY_FOR_SEND(0x4),
    FLAGS_WFD_FOR_RECV(0x8),
    FLAGS_IS_TEMP_FILE(0x10),
    FLAGS_FILE_MODIFIED(0x20),
    FLAGS_IS_PACKAGE(0x40),
    FLAG_CREATE_FOLDER(0x80),
    FLAG_CREATE_FILE(0x100),
    FLAG_DELETE_FILE(0x200);

    private final int bit;

    ServerFlag(final int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }
}
