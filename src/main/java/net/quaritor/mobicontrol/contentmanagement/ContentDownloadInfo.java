/*
 * Carries a single download's state, fixed when the object is built.
 */
package net.quaritor.mobicontrol.contentmanagement;

/**
 * The download of a content library item: its state.
 */
public class ContentDownloadInfo {

    /**
     * Never changes after construction; a new state needs a new object.
     */
    private final ContentDownloadState downloadState;

    public ContentDownloadInfo(final ContentDownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public ContentDownloadState getDownloadState() {
        return downloadState;
    }
}
