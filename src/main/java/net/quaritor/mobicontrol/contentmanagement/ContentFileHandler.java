/*
 * Wraps one content library item, looked up by id when the handler is built, and takes it down one
 * of two paths. One path copies the item's file into a shared folder and opens it in an external
 * viewer. The other registers downloads with the download manager and reports them to the server
 * in a single request message. The id-less constructor leaves the item null, so only the batch
 * download method, which takes its items as a parameter, works on such a handler. Errors are shown
 * as long toasts posted to the UI thread.
 */
package net.quaritor.mobicontrol.contentmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.CommContentInfoMsg;
import net.quaritor.comm.ContentInfoItem;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.util.DefaultFileSystem;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.FileUtils;
import net.quaritor.mobicontrol.util.IOUtils;

public class ContentFileHandler {

    private final Environment environment;

    private final Context context;
    private final ContentLibraryStorage storage;

    private final ContentDownloadManager downloadManager;
    private final OutgoingConnection connection;
    private final FileSystem fileSystem;

    private final ContentInfoItem contentItem;

    public ContentFileHandler(Context context,
                              ContentLibraryStorage storage,
                              ContentDownloadManager downloadManager,
                              OutgoingConnection connection,
                              FileSystem fileSystem,
                              Environment environment) {
        // An id of -1 tells the full constructor to skip the storage lookup and leave contentItem
        // null.
        this(context, storage, downloadManager, connection, fileSystem, environment, -1);
    }

    public ContentFileHandler(Context context,
                              ContentLibraryStorage storage,
                              ContentDownloadManager downloadManager,
                              OutgoingConnection connection,
                              FileSystem fileSystem,
                              Environment environment,
                              long id) {
        this.context = context;
        this.storage = storage;
        this.downloadManager = downloadManager;
        this.connection = connection;
        this.fileSystem = fileSystem;
        this.environment = environment;
        // The item is looked up only once, here; a null result is what initiateDownload reports as
        // a deleted file.
        contentItem =  id == -1 ?
                null : storage.getItem(id);
    }

    public void openFile() throws IOException {
        // A zero file size makes storage create a new file for the item before the copy below
        // reads contentItem.getFile().
        if (contentItem.getFileSize() == 0) {
            storage.createNewFile(contentItem);
        }
        // The copy goes into the shared app-data folder under the stored file's name and is
        // granted read-write mode, so an app outside this one can open it.
        File destinationFile = new File(environment.getAppDataSharedFolder(), contentItem.getFile().getName());
        IOUtils.copyFile(contentItem.getFile(), destinationFile);
        fileSystem.grantPermissions(destinationFile, DefaultFileSystem.MODE_READ_WRITE);
        // The extension comes from the source file and is appended to the copy's name, e.g. a copy
        // named "abc" with the extension "pdf" becomes "abc.pdf".
        String extension = FileUtils.getFileExtension(contentItem.getSourceFile());

        File dst = new File(destinationFile.getAbsolutePath() + "." + extension);
        // If the rename fails, the viewer gets the copy without the extension, but the MIME type
        // is still taken from the extension.
        if(destinationFile.renameTo(dst)) {
            destinationFile = dst;
        }

        // NEW_TASK is needed because the context may not be an Activity, and Android requires this
        // flag to start an activity from a non-activity context.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(destinationFile);
        // Lower-cased so that an extension such as "PDF" is looked up as "pdf"; an unknown
        // extension gives a null type.
        String newMimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        intent.setDataAndType(uri, newMimeType);
        context.startActivity(intent);
        destinationFile.deleteOnExit();
    }

    /**
     * Queues a download only when the manager tracks nothing for this file id and version, or
     * tracks it as NotDownloaded; any other state makes the call a no-op, so repeated calls don't
     * start duplicates.
     */
    public void initiateDownload(boolean userInitiated) throws IOException {
        if (contentItem == null) {
            throw new FileNotFoundException("File was deleted");
        }
        ContentDownloadInfo contentDownloadInfo = downloadManager
                .getDownloadingItem(contentItem.getFileId(), contentItem.getFileVersion());
        if (contentDownloadInfo == null ||
                contentDownloadInfo.getDownloadState() == ContentDownloadState.NotDownloaded) {
            // The anonymous ArrayList subclass builds a one-element list; it holds a reference to
            // this handler.
            initiateMultipleDownload(new ArrayList<ContentInfoItem>() {{
                add(contentItem);
            }}, userInitiated);
        }
    }

    /**
     * Each item is registered with the download manager first, and then a copy of it goes into the
     * report, so the message carries snapshots rather than the live items. All items go out in one
     * message; an empty input still sends a request with an empty list.
     */
    public void initiateMultipleDownload(List<ContentInfoItem> items, boolean userInitiated) throws IOException {
        List<ContentInfoItem> reportList = new ArrayList<>(items.size());

        for (ContentInfoItem item : items) {
            downloadManager.addDownloadingItem(item, userInitiated);
            ContentInfoItem reportItem = item.getCopy();
            reportList.add(reportItem);
        }

        CommContentInfoMsg msg = BaseApplication.getInjector().getInstance(CommContentInfoMsg.class);
        msg.setList(reportList);
        msg.setRequest();
        connection.sendMessage(msg);
    }

    /**
     * The activity only supplies the UI thread, and the toast is built from the handler's own
     * context. stringResId is final so the anonymous Runnable can capture it.
     */
    public void showFileError(Activity activity, final int stringResId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, stringResId, Toast.LENGTH_LONG).show();
            }
        });
    }
    
}
