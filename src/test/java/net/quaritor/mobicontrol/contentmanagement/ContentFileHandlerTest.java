/*
 * Exercises ContentFileHandler with the injected library storage, download manager and outgoing
 * connection. Items are registered in ContentLibraryStorage under a file id and a second number,
 * and each handler is built for one file id. Results are read from the shared folder and the next
 * started activity, from the content-info packets a local server receives, or from a toast. The
 * helpers build handlers from injected singletons and decode a content-info packet into its list
 * of file ids.
 */
package net.quaritor.mobicontrol.contentmanagement;

import static net.quaritor.comm.ServerTestSupport.connect;
import static net.quaritor.comm.ServerTestSupport.get;
import static net.quaritor.comm.ServerTestSupport.startServer;
import static net.quaritor.comm.ServerTestSupport.typeOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.quaritor.comm.CommContentInfoMsg;
import net.quaritor.comm.ContentInfoItem;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.standin.DeploymentServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentFileHandlerTest {

    /**
     * Content files live under the app's files directory in content/ and are named by file id and
     * second number, as in 3_1.
     */
    private final String dir = get(Context.class).getFilesDir() + "/content/";

    @Test
    public void openFileCopiesTheItemToTheSharedFolderAndOpensAViewerForItsType() throws Exception {
        // The bytes are written before the item is registered, so the handler has a real file to
        // copy.
        final File file = new File(dir + "3_1");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        get(ContentLibraryStorage.class).addItem(new ContentInfoItem(3, 1, "Report.PDF", file.getPath(), 3));

        handler(3).openFile();

        // The shared copy is named from the ids plus the extension of the item's name exactly as
        // written: "Report.PDF" gives 3_1.PDF.
        final File shared = new File(get(Environment.class).getAppDataSharedFolder() + "3_1.PDF");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(shared.toPath()));
        final Intent viewer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer is pointed at the copy in the shared folder through a file URI, not at the
        // file under content/.
        assertEquals("file://" + shared.getPath(), viewer.getDataString());
        // The uppercase .PDF extension still yields the lowercase MIME type application/pdf.
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void downloadsAreRegisteredAndRequestedFromTheServerOnce() throws Exception {
        final DeploymentServerStandIn server = startServer();
        try {
            connect(server);
            final ContentInfoItem item = new ContentInfoItem(5, 2, "a.txt", dir + "5_2", 9);
            get(ContentLibraryStorage.class).addItem(item);
            // The second request for file 5 comes from a new handler, yet no second packet
            // follows. The download already registered is therefore remembered by the shared
            // download manager, not by the handler.
            handler(5).initiateDownload(true);
            handler(5).initiateDownload(true);
            // The batch repeats item 5 alongside 6, and the server gets one packet listing both.
            // The batch path does not drop the item already being downloaded. The handler's own
            // id, -1, matches no stored item.
            handler(-1).initiateMultipleDownload(Arrays.asList(item, new ContentInfoItem(6, 1, "b.txt", dir + "6_1", 1)), false);

            assertEquals(Arrays.asList(5), fileIds(server.receive(10000)));
            assertEquals(Arrays.asList(5, 6), fileIds(server.receive(10000)));
            // A null result after waiting 300 ms shows that no third request was sent.
            assertNull(server.receive(300));
            // Item 6 was never added to library storage, yet the batch registered it with the
            // download manager as downloading.
            assertEquals(ContentDownloadState.Downloading, get(ContentDownloadManager.class).getDownloadingItem(6, 1).getDownloadState());
        } finally {
            server.close();
        }
    }

    @Test
    public void aDeletedItemIsNotFoundAndTheErrorIsShownInAToast() throws Exception {
        // File id 8 was never added to library storage, so starting its download throws
        // FileNotFoundException.
        final ContentFileHandler deleted = handler(8);
        try {
            deleted.initiateDownload(true);
            fail();
        } catch (FileNotFoundException e) {
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            deleted.showFileError(activity, R.string.str_error_file_not_found);
            // The toast is posted to the main looper, which must be idled before the latest toast
            // can be read.
            ShadowLooper.idleMainLooper();
            assertEquals(get(Context.class).getString(R.string.str_error_file_not_found), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Each call builds a new handler over the same injected singletons, so any state a test sees
     * across handlers lives in those singletons.
     */
    private static ContentFileHandler handler(final long id) {
        return new ContentFileHandler(get(Context.class), get(ContentLibraryStorage.class), get(ContentDownloadManager.class),
                get(OutgoingConnection.class), get(FileSystem.class), get(Environment.class), id);
    }

    private static List<Integer> fileIds(final SotiDataBuffer packet) throws Exception {
        // The type is checked first, so a packet of another kind fails here and not while
        // decoding.
        assertEquals(CommContentInfoMsg.TYPE, typeOf(packet));
        final CommContentInfoMsg msg = get(CommContentInfoMsg.class);
        msg.read(packet);
        final List<Integer> ids = new ArrayList<Integer>();
        for (ContentInfoItem item : msg.getList()) {
            ids.add(item.getFileId());
        }
        return ids;
    }
}
