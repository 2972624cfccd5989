/*
 * Handles a content-info message by walking its item list in order, logging each item's file id,
 * version and system path, and then handing the item to the content library storage. Nothing is
 * sent back, and an empty list stores nothing.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import net.quaritor.comm.CommContentInfoMsg;
import net.quaritor.comm.ContentInfoItem;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.contentmanagement.ContentLibraryStorage;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Keeps each item of the deployment server's content-library list in the library, so that the
 * content blocks the server then sends for an item land in its file.
 */
public class ContentInfoHandler extends MessageHandlerBase<CommContentInfoMsg> {

    private final ContentLibraryStorage storage;

    @Inject
    public ContentInfoHandler(final OutgoingConnection outgoing, final Logger logger, final ContentLibraryStorage storage) {
        super(outgoing, logger);
        this.storage = storage;
    }

    @Override
    public void handle(final CommContentInfoMsg message) {
        for (ContentInfoItem item : message.getList()) {
            getLogger().debug("[ContentInfoHandler][handle] item %d.%d at %s", item.getFileId(), item.getFileVersion(), item.getSystemPath());
            storage.addItem(item);
        }
    }
}
