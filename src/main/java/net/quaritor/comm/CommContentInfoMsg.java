/*
 * Carries a flag that tells a request from a list, then the content items; storeBody and readBody
 * keep one field order per item: id, version, source file, system path, size.
 */
package net.quaritor.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * Content library items: the agent's request for their files, or the deployment server's list.
 */
public class CommContentInfoMsg extends CommMsgBase {

    public static final int TYPE = 40;

    /**
     * Starts false, and only setRequest or readBody changes it.
     */
    private boolean request;
    private List<ContentInfoItem> list = new ArrayList<ContentInfoItem>();

    public CommContentInfoMsg() {
        super(TYPE);
    }

    public List<ContentInfoItem> getList() {
        return list;
    }

    public void setList(final List<ContentInfoItem> list) {
        this.list = list;
    }

    /** Marks the message as the agent's request for the listed items' files. */
    public void setRequest() {
        request = true;
    }

    @Override
    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
        // The flag goes first as one byte, 1 for a request and 0 otherwise, then the item count.
        buffer.writeByte(request ? 1 : 0);
        buffer.writeInt(list.size());
        for (ContentInfoItem item : list) {
            buffer.writeInt(item.getFileId());
            buffer.writeInt(item.getFileVersion());
            buffer.writeString(item.getSourceFile());
            buffer.writeString(item.getSystemPath());
            buffer.writeLong(item.getFileSize());
        }
    }

    @Override
    protected void readBody(final SotiDataBuffer buffer) throws IOException {
        request = buffer.readByte() != 0;
        // A new list replaces the old one, so a list passed to setList earlier is left untouched.
        list = new ArrayList<ContentInfoItem>();
        for (int count = buffer.readInt(); count > 0; count--) {
            // Java evaluates constructor arguments left to right, so the five reads happen in the
            // order storeBody wrote them.
            list.add(new ContentInfoItem(buffer.readInt(), buffer.readInt(), buffer.readString(), buffer.readString(), buffer.readLong()));
        }
    }

    @Override
    public String toString() {
        return "CommContentInfoMsg{request=" + request + ", items=" + list.size() + "}";
    }
}
