/*
 * Keeps, in memory only, a state for each content item the agent asked to download. The key is
 * "fileId.fileVersion". All access is synchronized on the singleton.
 */
package net.quaritor.mobicontrol.contentmanagement;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import net.quaritor.comm.ContentInfoItem;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * The content library items whose downloads the agent has asked the deployment server for.
 */
@Singleton
public class ContentDownloadManager {

    private final Logger logger;
    /**
     * Entries are never removed here. A key such as "12.3" stands for file 12, version 3.
     */
    private final Map<String, ContentDownloadInfo> downloads = new HashMap<String, ContentDownloadInfo>();

    @Inject
    public ContentDownloadManager(final Logger logger) {
        this.logger = logger;
    }

    /** @return the item's download, or null when none was asked for */
    public synchronized ContentDownloadInfo getDownloadingItem(final int fileId, final int fileVersion) {
        // Builds the same "fileId.fileVersion" key as addDownloadingItem, so lookups match stored
        // entries only when both id and version are equal.
        return downloads.get(fileId + "." + fileVersion);
    }

    public synchronized void addDownloadingItem(final ContentInfoItem item, final boolean userInitiated) {
        logger.debug("[ContentDownloadManager][addDownloadingItem] %d.%d, user initiated %s", item.getFileId(), item.getFileVersion(), userInitiated);
        // A second call for the same item replaces the entry with a fresh Downloading state.
        // userInitiated is only written to the log.
        downloads.put(item.getFileId() + "." + item.getFileVersion(), new ContentDownloadInfo(ContentDownloadState.Downloading));
    }
}
