/*
 * Three stages of a download, in the order it moves through them.
 */
package net.quaritor.mobicontrol.contentmanagement;

/**
 * How far a content library item's download has come.
 */
public enum ContentDownloadState {
    NotDownloaded,
    Downloading,
    Downloaded
}
