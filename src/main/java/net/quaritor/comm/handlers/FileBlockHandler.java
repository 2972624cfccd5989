/*
 * Moves file content between server and device in blocks. Incoming content-library blocks and
 * ordinary download blocks are handed to the asynchronous file storage. Each is acknowledged with
 * an empty buffer and a status of 0 or 5. Upload requests are answered by reading the file from
 * the requested block onward and sending up to twenty blocks in a row, reusing the request message
 * for each one. For non-content messages, a progress message is built from the request before
 * processing and posted on the message bus afterwards. Disconnecting drops whatever the file
 * storage still holds.
 */
package net.quaritor.comm.handlers;

import android.os.Bundle;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.ContentInfoItem;
import net.quaritor.comm.asyncfile.AsyncFileStorage;
import net.quaritor.comm.asyncfile.AsyncFileStorageException;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.contentmanagement.ContentLibraryStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.FileUtils;

/**
 * Handle upload and download messages containing file content
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
public class FileBlockHandler extends MessageHandlerBase<CommFileBlockMsg> {
    private final Logger logger;

    /**
     * These are bundle keys; of them, this class writes only BLOCK_NO.
     */
    public static final String TOTAL_SIZE = "total";
    public static final String CURRENT_SIZE = "current";
    public static final String PAYLOAD_DATA_SIZE = "payload";
    public static final String FILE_ID = "fileId";
    public static final String FILE_VERSION = "fileVersion";
    public static final String CURRENT_BLOCK = "current_block";
    public static final String TOTAL_BLOCKS = "total_blocks";
    public static final String STATE = "state";
    public static final String BLOCK_NO = "blocknumber";
    public static final String DEEP = "deep";

    /**
     * Time in milliseconds that one send may take before the current batch is cut short.
     */
    private static final int TOO_SLOW_TO_SEND = 1000;

    private final FileSystem fileSystem;
    private final MessageBus messageBus;
    private final AsyncFileStorage fileSavers;
    private final ContentLibraryStorage cmStorage;

    private static final int UPLOAD_BATCH_BLOCKS = 20; // send multiple blocks of file at a time
    /**
     * Shared buffer set as the payload of every acknowledgement, so replies carry no file data.
     */
    private static final SotiDataBuffer EMPTY_BUFFER = new SotiDataBuffer();

    @Inject    
    public FileBlockHandler(final OutgoingConnection outgoing, final Logger logger, final FileSystem fileSystem, final MessageBus messageBus, final AsyncFileStorage fileSavers, final ContentLibraryStorage cmStorage) {
        super(outgoing, logger);
        this.logger = logger;
        this.fileSystem = fileSystem;
        this.messageBus = messageBus;
        this.fileSavers = fileSavers;
        this.cmStorage = cmStorage;
    }

    /**
     * Create a bus message that contains information about the progress of the
     * file transfer. This will be broadcast to any listeners
     * @return the message
     */
    private static Message createFileBlockNotificationMessage(final CommFileBlockMsg blockMsg) {
        boolean isError = false;
        // Any bit of 0xc8 set in the status marks the transfer as failed and gives the action off
        // instead of apply; the block number put in the bundle is the request's offset.
        if ((blockMsg.getStatus() & 0xc8) != 0) {
            isError = true;
        }
        final Bundle data = new Bundle();
        data.putInt(BLOCK_NO, blockMsg.getOffset());
        return new Message("net.quaritor.mobicontrol.block_transfered", isError ? "off" : "apply", data);
    }

    @Override
    public void handle(final CommFileBlockMsg blockMsg) throws IOException {
        // Responses are ignored; only block messages started by the server are processed.
        if (!blockMsg.isResponse()) {
            if(blockMsg.isContentBlockMessage()){
                saveFileChunk(blockMsg);                
            } else {
                // The notification is built before processing because both branches overwrite the
                // message's status, and the upload branch also overwrites its offset; building it
                // afterwards would report the last block sent rather than the one requested.
                final Message message = createFileBlockNotificationMessage(blockMsg);
                final int result = blockMsg.getStatus();

                // 202 equals 0xca, so the upload path is taken only when every bit of that mask is
                // set; any other status is treated as a download block.
                if ((result & 0xca) == 202) {
                    fileBlockInfoMsgUpload(blockMsg);
                } else {
                    fileBlockDownload(blockMsg);
                }
                messageBus.sendMessageAsync(message);
            }
        }
    }

    private void saveFileChunk(CommFileBlockMsg blockMsg) throws IOException {
        int fileId = blockMsg.getFileId();
        int fileVersion = blockMsg.getFileVersion();

        // Content blocks carry a file id and version instead of a path, and the storage entry
        // supplies the target path; when no entry matches, the block is dropped with no reply.
        ContentInfoItem item = cmStorage.getItem(fileId, fileVersion);
        if (item == null) {
            logger.error("[FileBlockHandler][saveFileChunk] Could not find fileId [%d] version [%d] ", fileId, fileVersion);
        } else {
            String systemPath = item.getSystemPath();
            File file = new File(systemPath);

            File parent = file.getParentFile();
            // The parent folders and an empty target file are made to exist before the block is
            // queued.
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            int rc = 0;
            try {
                // The resolved path is stored on the message as well as being passed to the
                // storage.
                blockMsg.setRealFileName(systemPath);
                fileSavers.add(blockMsg, systemPath);
            } catch (AsyncFileStorageException e) {
                // Status 5 reports a failed save to the server.
                rc = 5;
                getLogger().error("Failed to save file", e);
            }
            blockMsg.setBuffer(EMPTY_BUFFER);
            blockMsg.setStatus(rc);
            // A notify block gets a reply only when saving failed; every other block is
            // acknowledged.
            if (!blockMsg.isNotify() || (rc != 0)) {
                sendResponse(blockMsg);
            }
        }
    }

    /**
     * Handle a block of a file downloaded from the server.
     * The block is handed over to the file savers.
     * @param msg
     * @throws IOException if sending the response fails
     */
    @VisibleForTesting
    void fileBlockDownload(final CommFileBlockMsg msg) throws IOException {
        int rc = 0;
        try {
            fileSavers.add(msg);
        } catch (AsyncFileStorageException e) {
            rc = 5;
            getLogger().error("Failed to save file", e);
        }
        // the response carries no payload
        msg.setBuffer(EMPTY_BUFFER);
        msg.setStatus(rc);
        // Same acknowledgement rule as for content blocks: notify blocks are answered only on
        // failure.
        if (!msg.isNotify() || (rc != 0)) {
            sendResponse(msg);
        }
    }

    /**
     * Tidy up.
     * We don't need to save any more file blocks now
     */
    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Discards the blocks the file storage still holds once the connection is gone.
        fileSavers.clear();
    }

    /**
     * Handle a file upload request from the server
     * @param fileMsg
     * @throws IOException if something goes wrong when reading or writing to the socket.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    @VisibleForTesting
    void fileBlockInfoMsgUpload(final CommFileBlockMsg fileMsg) throws IOException {
        String fileName = fileMsg.getRealFileName();
        if ((fileMsg.getFlags() & 2) != 0) {
            // Upload from the temporary copy of the file
            fileName += ".mtx.tmp";
        }

        getLogger().info("[MC][fileBlockInfoMsgUpload] - fileName=%s", fileName);
        final File infile = new File(fileName);
        File srcFile;
        // The copy is refreshed only at offset 0 and only when the temporary name is in use, so
        // later requests in the same upload read the copy made at the start; a missing or non-file
        // original leaves any older copy in place.
        if ((fileMsg.getOffset() == 0) && !fileMsg.getRealFileName().equalsIgnoreCase(fileName)) {
            // At the start of the upload, refresh the temporary copy from the original
            srcFile = new File(fileMsg.getRealFileName());
            if (srcFile.exists() && srcFile.isFile()) {
                if (infile.exists()) {
                    infile.delete();
                }
                fileSystem.copyFile(fileMsg.getRealFileName(), fileName);
            }
        }
        if(infile.isDirectory()) {
            getLogger().info("Got file upload request for directory, ignore");
        } else if (!infile.exists()){
            getLogger().info("File %s does not exist, we cannot upload it", fileName);
        } else {
            final FileInputStream file = new FileInputStream(fileName);
            final SotiDataBuffer db = new SotiDataBuffer();
            boolean deleteFile = false;
            byte[] buffer = new byte[CommFileBlockMsg.BLOCK_SIZE];
            try {
                int blocks = UPLOAD_BATCH_BLOCKS; // send up to this many blocks per request
                int status = 0;

                int block = fileMsg.getOffset();
                // The offset counts blocks, so offset 3 skips three BLOCK_SIZE chunks and starts
                // reading at the fourth.
                file.skip(block * CommFileBlockMsg.BLOCK_SIZE);

                // The batch ends after twenty blocks, or as soon as a status is set by reaching
                // the end of the file or by a read error; blocks is decremented before the body
                // runs, so on the twentieth pass it is 0.
                while (blocks-- > 0 && status == 0) {
                    int read;
                    try {
                        read = file.read(buffer);

                        if (read < 0) {
                            read = 0;
                        }

                        // File block is smaller than the buffer, so this is the last block
                        if (read < buffer.length) {
                            status = AsyncFileStorage.LAST_BLOCK;
                            // If this is the temporary copy, delete it
                            if (fileName.endsWith(".mtx.tmp")) {
                                deleteFile = true;
                            }
                        }
                    } catch (IOException e) {
                        read = 0;
                        // A read error sends an empty block with status 5 and stops the batch.
                        status = 5;
                    }

                    db.clear();
                    db.write(buffer, 0, read);
                    fileMsg.setBuffer(db);
                    fileMsg.setStatus(status);

                    // Each block is sent with its own block number, and block moves on for the
                    // next pass.
                    int currentBlock = block++;
                    fileMsg.setOffset(currentBlock);

                    long startTime = System.currentTimeMillis();

                    // Every block except the last of a full batch goes out as an unsolicited
                    // message, and the twentieth answers the request, so the server asks again for
                    // the next batch; a batch that stops early on the last block or on an error
                    // still sends that block with sendMessage, since blocks is then above 0.
                    if (blocks > 0) {
                        sendMessage(fileMsg);
                    } else {
                        sendResponse(fileMsg);
                    }
                    // If one send takes a second or longer, blocks becomes 1, so the next pass
                    // decrements it to 0 and sends that block as the response, ending the batch
                    // early.
                    if (blocks > 1 && ((System.currentTimeMillis() - startTime) >= TOO_SLOW_TO_SEND)) { // slow connection, try not to choke it
                        blocks = 1;
                    }
                }
            } finally {
                file.close();
                // The temporary copy is removed only after its last block has been read and sent.
                if (deleteFile) {
                    FileUtils.deleteFileByName(fileName);
                }
            }
        }
    }
}
