/*
 * Answers a server request about a directory on the device, mapping the server's path to a local
 * one and replying on the same message object. Subtype 0 asks for every file and folder, and the
 * reply goes out as subtype 1. Subtype 2 carries a file list from the server; that list is merged
 * with the local files, and the message is sent back with its subtype unchanged. The message's
 * notify flag decides whether the reply goes out as a new message or as a response.
 */
package net.quaritor.comm.handlers;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;

import net.quaritor.FolderInfo;
import net.quaritor.SotiFileSystem;
import net.quaritor.comm.CommDirectoryInfo;
import net.quaritor.comm.FileInfo;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.FileUtils;

/**
 * Handle a comm_folder message.
 * This will cause us to build a list of all files and folders in the
 * requested directory and set that in the message. We then send the message back
 * to the server.
 */
public class DirectoryInfoHandler extends MessageHandlerBase<CommDirectoryInfo> {
    /** Injected filesystem */
    private final FileSystem fileSystem;
    private final Environment environment;

    @Inject
    public DirectoryInfoHandler(final OutgoingConnection outgoing, final FileSystem fileSystem, final Environment environment, final Logger logger) {
        super(outgoing, logger);
        this.fileSystem = fileSystem;
        this.environment = environment;
    }

    @Override
    public void handle(final CommDirectoryInfo message) {
        final String realDirName = environment.getRealPath(message.getDirectoryName()); // Map the server path to a real device path
        final String directoryPath = FileUtils.addTrailingPathSeparator(realDirName);
        try {
            // where a file list has been sent back to us, keep it so we can join it with the local one
            FolderInfo tempFolderList = message.getFolder();
            switch (message.getSubType()) {
                case 0:
                    // file list requested. Get file list and send it back.
                    final FolderInfo fsRealList = SotiFileSystem.getAllFilesAndFoldersInDirectory(directoryPath);
                    message.setSubType(1);
                    message.setFolder(fsRealList);
                    break;
                case 2:
                    // We received a file list, now join the remote file list with the real list
                    final FolderInfo fsRealFileList = SotiFileSystem.getAllFilesInDirectory(directoryPath);
                    final FolderInfo joinedList = joinFileLists(fsRealFileList, tempFolderList);
                    message.setFolder(joinedList);
                    break;
                // Any other subtype is only logged, and the message still reaches the send below
                // without changes.
                default:
                    getLogger().error("[DirectoryInfoHandler][handle] Branch in message" + message + " is NOT implemented");
            }

            // A notify message is sent on its own; otherwise it goes back as the response to the
            // request.
            if (message.isNotify()) {
                sendMessage(message);
            } else {
                sendResponse(message);
            }
        } catch (final IOException e) {
            getLogger().error("[DirectoryInfoHandler][handle] Processing message [" + message + "] failed", e);
        }
    }

    /**
     * Merge two lists of files.
     * @param local files on the local system
     * @param received files on the remote system
     */
    private static FolderInfo joinFileLists(final FolderInfo local, final FolderInfo received) {
        // The result keeps the local folder's name and starts with every local entry, in local
        // order.
        final FolderInfo newFileList = new FolderInfo(local.getFolderName());
        final List<FileInfo> localFiles = local.getFiles();
        for (final FileInfo file : localFiles) {
            newFileList.add(file);
        }
        // Now add the entries from the remote list that are not in the local list.
        // Their details are read again by path from the local file system.
        final List<FileInfo> remoteFiles = received.getFiles();
        for (final FileInfo remoteFile : remoteFiles) {
            // indexOf matches with FileInfo.equals, so each remote entry costs a scan of the local
            // list; for example, a remote list of [a, b] against a local list of [b] adds only a.
            if (localFiles.indexOf(remoteFile) == -1) {
                final FileInfo file = FileInfo.getFileInfo(remoteFile.getFileNameAndPath());
                newFileList.add(file);
            }
        }
        return newFileList;
    }

}
