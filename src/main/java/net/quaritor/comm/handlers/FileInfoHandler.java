/*
 * Answers server queries about a single file on the device, using the message itself as the reply.
 * Read requests run getFileInfo, which works through the message's flags in a fixed order. That
 * order is: create the folder, check a partial download under the .mrx.tmp name, fill in the file
 * details, prepare a .mtx.tmp copy for sending, report free space, create an empty file and
 * finally delete the file. The identity of each partial download is kept in settings storage, so a
 * later request can tell whether the temporary file still belongs to the same file.
 */
package net.quaritor.comm.handlers;

import android.util.Log;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.CommFileInfoMsg;
import net.quaritor.comm.FileInfo;
import net.quaritor.comm.ServerFlag;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.hardware.MemoryInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.util.IOUtils;

/**
 * Handle the file info messages
 */
public class FileInfoHandler extends MessageHandlerBase<CommFileInfoMsg> {
    private final SettingsStorage storage;
    private final MemoryInfo memInfo;

    @Inject
    public FileInfoHandler(final OutgoingConnection outgoing, Logger logger, SettingsStorage storage, MemoryInfo memInfo) {
        super(outgoing, logger);
        this.storage = storage;
        this.memInfo = memInfo;
    }

    @Override
    public void handle(final CommFileInfoMsg message) throws IOException {
        if (!message.isResponse()) {
            String fileNameReal = message.getFullFileName();
            if (message.isForRead()) {
                getFileInfo(message);
            } else {
                // Requests that are not for reading only fill in the file's details.
                message.setFileInfo(fileNameReal);
            }

            if (message.isNotify()) {
                sendMessage(message);
            } else {
                sendResponse(message);
            }
        }
    }

    /**
     * If requested, create the folder named in the message
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    private static void createFolderIfRequested(final CommFileInfoMsg msg) {
        String folders = msg.getFullFileName();
        List<ServerFlag> flags = msg.getFlags();

        if (flags.contains(ServerFlag.FLAG_CREATE_FOLDER)) {
            final File folder = new File(folders);
            folder.mkdirs();            
        }
    }

    /**
     * Delete specified file
     */
    private void deleteFile(final String fileName) {
        final File file = new File(fileName);
        // A failed delete, including one for a missing file, is only logged.
        if (!file.delete()) {
            getLogger().warn("deleteFile failed file[%s]", fileName);
        }
    }

    /**
     * Returns the name of the temporary file to receive file contents.
     * @param fileName
     * @return the file name with the ".mrx.tmp" suffix.
     */
    public static String getReceiveTempFileName(String fileName) {
        return fileName + ".mrx.tmp";
    }

    /**
     * Create an empty file
     * @param fileName of the file to create
     * @throws IOException
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    private void createANewFile(final String fileName) throws IOException {
        final File file = new File(fileName);
        final File folder = file.getParentFile();
        // Parent folders are created first; if the file already exists, createNewFile returns
        // false and that is logged.
        folder.mkdirs();
        final boolean result = file.createNewFile(); //for zero length files create it and return
        if (!result) {
            getLogger().error("empty file [%s] was not created", fileName);
        }
    }

    /**
     * Process a file information request from the server,
     * acting on the flags it carries.
     * @throws IOException
     */
    public void getFileInfo(final CommFileInfoMsg msg) throws IOException {
        List<ServerFlag> flags = msg.getFlags();
        createFolderIfRequested(msg);
        String fileName = msg.getFullFileName();
        FileInfo fileInfo = msg.getFileInfo();

        if (flags.contains(ServerFlag.FLAGS_WFD_FOR_RECV)) {
            // we're about to receive file; check if temp file exists
            String strFileNameTmp = getReceiveTempFileName(fileName);

            // The reply is marked either as modified, with the old partial download deleted, or as
            // having a usable temporary file whose current length is reported as the file size.
            flags.remove(ServerFlag.FLAGS_IS_TEMP_FILE);
            if (detectFileChanged(msg, strFileNameTmp)) {
                msg.addFlag(ServerFlag.FLAGS_FILE_MODIFIED);
                deleteFile(strFileNameTmp);
            } else {
                flags.remove(ServerFlag.FLAGS_FILE_MODIFIED);
                msg.addFlag(ServerFlag.FLAGS_IS_TEMP_FILE);
                File file = new File(strFileNameTmp);
                long fileSize = file.length();
                if (fileSize > CommFileBlockMsg.BLOCK_SIZE && (fileSize % CommFileBlockMsg.BLOCK_SIZE) != 0) {
                    Log.w("soti", "a bug in file FileInfo message");
                }
                fileInfo.setFileSize(fileSize);
            }        	
        } else {
            // we're about to receive whole file
            fileInfo.clear();
        }

        if (flags.contains(ServerFlag.FLAGS_GET_WFD)) {
            msg.setFileInfo(fileName);
            // for packages, the reported size excludes one 8192 byte block
            fileInfo = msg.getFileInfo();
            if (flags.contains(ServerFlag.FLAGS_IS_PACKAGE)) {
                long size = fileInfo.getFileSize();
                // Sizes at or below BLOCK_SIZE are left as they are; for example, a size of
                // BLOCK_SIZE + 100 is reported as 100.
                if (size > CommFileBlockMsg.BLOCK_SIZE) {
                    size -= CommFileBlockMsg.BLOCK_SIZE;
                }
                fileInfo.setFileSize(size);
            }
        }

        // The server has requested a file.
        if (flags.contains(ServerFlag.FLAGS_COPY_FOR_SEND)) {
            // Get detailed file info
            String strFileNameTmp = fileName + ".mtx.tmp";
            FileInfo info = FileInfo.getFileInfo(strFileNameTmp);
            // compare temp and real persistent info
            boolean fileChanged = (!info.compare(fileInfo));
            if (fileChanged) {
                msg.addFlag(ServerFlag.FLAGS_FILE_MODIFIED);
                // copy original file to temporary
                InputStream source = new FileInputStream(fileName);
                OutputStream dest = new FileOutputStream(strFileNameTmp);
                IOUtils.copyStream(source, dest);
            } else {
                flags.remove(ServerFlag.FLAGS_FILE_MODIFIED);
            }
        }

        if (flags.contains(ServerFlag.FLAGS_GET_FREEDISK)) {
            // Free space is measured for the folder that holds the file.
            msg.setAvailableSpace(memInfo.getStorageFreeByPath(new File(fileName).getParent()));
        }

        if (flags.contains(ServerFlag.FLAG_CREATE_FILE)) {
            createANewFile(msg.getFullFileName());
        }

        if (flags.contains(ServerFlag.FLAG_DELETE_FILE)) {
            deleteFile(fileName);
        }
    }

    /**
     * A partial download counts as changed when the temporary file is missing, when the identity
     * stored in settings for it differs from the server's details, or when the server's size is
     * smaller than the temporary file; for example, a server size of 10000 against 12000 bytes
     * already received counts as changed. After a change, the server's details are saved under the
     * temporary name for the next comparison.
     */
    private boolean detectFileChanged(CommFileInfoMsg msg, String strFileName) {
        boolean changed = false;
        FileInfo fileInfo = msg.getFileInfo();

        FileInfo prevSyncFile = FileInfo.readFromSettings(storage, strFileName);
        FileInfo tmpFile = FileInfo.getFileInfo(strFileName);

        if (!tmpFile.isFileExists()) {
            changed = true;
        } else if (!prevSyncFile.compare(fileInfo)) {
            deleteFile(strFileName); // Identity change discovered, so delete the tmp file
            changed = true;
        } else if (fileInfo.getFileSize() < tmpFile.getFileSize()) {
            changed = true;
        }

        if (changed) {
            fileInfo.writeToSettings(storage, strFileName);
        }

        return changed;
    }
}
