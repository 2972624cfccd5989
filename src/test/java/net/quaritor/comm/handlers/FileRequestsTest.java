package net.quaritor.comm.handlers;

import static net.quaritor.comm.ServerFlag.*;
import static net.quaritor.comm.ServerTestSupport.await;
import static net.quaritor.comm.ServerTestSupport.connect;
import static net.quaritor.comm.ServerTestSupport.get;
import static net.quaritor.comm.ServerTestSupport.logged;
import static net.quaritor.comm.ServerTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.quaritor.FolderInfo;
import net.quaritor.comm.CommContentInfoMsg;
import net.quaritor.comm.CommDevInfoMsg;
import net.quaritor.comm.CommDirectoryInfo;
import net.quaritor.comm.CommFileBlockMsg;
import net.quaritor.comm.CommFileInfoMsg;
import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.ContentInfoItem;
import net.quaritor.comm.FileInfo;
import net.quaritor.comm.ServerFlag;
import net.quaritor.comm.ServerTestSupport.Recorder;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.standin.DeploymentServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class FileRequestsTest {

    private DeploymentServerStandIn server;
    private String dir;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        connect(server);
        // The path ends in a slash so that test names can be appended directly.
        dir = get(Context.class).getFilesDir().getAbsolutePath() + "/";
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void folderListingAnswersJoinsAndLogsUnknownSubtypes() throws Exception {
        write("list/a.txt", 3);
        new File(dir + "list/sub").mkdirs();
        final CommDirectoryInfo request = new CommDirectoryInfo();
        request.setDirectoryName(dir + "list");
        // A plain listing answers with sub-type 1, the file sizes, and sub-folder names that end
        // in a slash.
        CommDirectoryInfo answer = ask(request);
        assertEquals(1, answer.getSubType());
        assertEquals(3, answer.getFolder().getFiles().get(0).getFileSize());
        assertEquals(dir + "list/sub/", answer.getFolder().getFolders().get(0).getFolderName());

        // Sub-type 2 sends the server's own list; the answer keeps both entries, including
        // gone.txt, which was never written, and marks which of them exist.
        final FolderInfo serverList = new FolderInfo(dir + "list/");
        serverList.add(new FileInfo(dir + "list/a.txt"));
        serverList.add(new FileInfo(dir + "list/gone.txt"));
        request.setSubType(2);
        request.setFolder(serverList);
        final List<FileInfo> files = ask(request).getFolder().getFiles();
        assertEquals(Arrays.asList(new FileInfo(dir + "list/a.txt"), new FileInfo(dir + "list/gone.txt")), files);
        assertTrue(files.get(0).isFileExists());
        assertFalse(files.get(1).isFileExists());

        request.setSubType(7);
        // An unknown sub-type still gets a reply, since ask asserts that one arrives, and the
        // handler logs the unhandled branch.
        ask(request);
        assertTrue(logged("[DirectoryInfoHandler][handle] Branch in message"));
    }

    @Test
    public void fileInfoFlagsActOnTheDevice() throws Exception {
        // Each call waits for the reply, so the flag's effect is already done when the file is
        // checked.
        ask(info("box", FLAG_CREATE_FOLDER));
        assertTrue(new File(dir + "box").isDirectory());
        ask(info("box/empty", FLAG_CREATE_FILE));
        assertTrue(new File(dir + "box/empty").isFile());
        ask(info("box/empty", FLAG_DELETE_FILE));
        assertFalse(new File(dir + "box/empty").exists());

        write("box/p.pcg", 20000);
        // For a package, the reported size leaves out 8192 bytes: 20000 - 8192 = 11808.
        CommFileInfoMsg answer = ask(info("box/p.pcg", FLAGS_GET_WFD, FLAGS_IS_PACKAGE, FLAGS_GET_FREEDISK));
        assertEquals(20000 - 8192, answer.getFileInfo().getFileSize());
        assertTrue(answer.getAvailableSpace() > 0);

        // Copying for send leaves a full 20000-byte .mtx.tmp copy beside the file and flags the
        // file as modified.
        answer = ask(info("box/p.pcg", FLAGS_GET_WFD, FLAGS_COPY_FOR_SEND));
        assertTrue(answer.getFlags().contains(FLAGS_FILE_MODIFIED));
        assertEquals(20000, new File(dir + "box/p.pcg.mtx.tmp").length());

        // After the file is rewritten to 30000 bytes, the copy is made again to match.
        write("box/p.pcg", 30000);
        answer = ask(info("box/p.pcg", FLAGS_GET_WFD, FLAGS_COPY_FOR_SEND, FLAGS_GET_FREEDISK));
        assertTrue(answer.getAvailableSpace() > 0);
        assertEquals(30000, new File(dir + "box/p.pcg.mtx.tmp").length());
    }

    @Test
    public void aPartialReceiveResumesWhileTheServersFileKeepsItsIdentity() throws Exception {
        // The server's file of three 8192-byte blocks sits in its own folder; only its path and
        // attributes go into the request for r.bin.
        final File source = write("server/r.bin", 3 * 8192);
        final CommFileInfoMsg request = info("r.bin", FLAGS_WFD_FOR_RECV);
        request.setFileInfo(source.getPath());
        // With nothing received yet, the local side counts as modified, so the whole file is
        // wanted.
        assertTrue(ask(request).getFlags().contains(FLAGS_FILE_MODIFIED));

        // One block lands in the .mrx.tmp partial file, not in r.bin itself.
        assertEquals(0, ask(block("r.bin", 0, 0, 8192)).getStatus());
        final File temp = new File(dir + "r.bin.mrx.tmp");
        await(() -> temp.length() == 8192);
        // The same request now gets exactly the receive and temp-file flags and the 8192 bytes
        // already held, so the transfer can resume from the second block.
        CommFileInfoMsg answer = ask(request);
        assertEquals(Arrays.asList(FLAGS_WFD_FOR_RECV, FLAGS_IS_TEMP_FILE), answer.getFlags());
        assertEquals(8192, answer.getFileInfo().getFileSize());

        // Moving the source's timestamp back a minute and setting it into the request again makes
        // the file count as changed, and the partial copy is then deleted.
        source.setLastModified(source.lastModified() - 60000);
        request.setFileInfo(source.getPath());
        assertTrue(ask(request).getFlags().contains(FLAGS_FILE_MODIFIED));
        assertFalse(temp.exists());
    }

    @Test
    public void downloadedBlocksEndUpInTheirFileAndAreAnnounced() throws Exception {
        final Recorder recorder = new Recorder("net.quaritor.mobicontrol.block_transfered");
        // Block 0 holds 8192 bytes of 1 and block 1 holds 100 bytes of 2 with status 200, so the
        // file ends up 8192 + 100 = 8292 bytes long.
        ask(block("f.bin", 0, 0, 8192));
        ask(block("f.bin", 1, 200, 100));
        final File file = new File(dir + "f.bin");
        await(() -> file.length() == 8292);
        // Byte 8192 is 2, so block 1 starts at 1 × 8192.
        assertEquals(2, Files.readAllBytes(file.toPath())[8192]);
        await(() -> {
            // Idling the main looper on each poll lets work queued on it run, which the
            // announcements need here.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            return recorder.messages.size() == 2;
        });
        // The second announcement names block 1 under BLOCK_NO.
        assertEquals(1, recorder.messages.get(1).getExtraData().getInt(FileBlockHandler.BLOCK_NO));
    }

    @Test
    public void theServersContentListTakesItsBlocksAndEveryDecodedTypeIsAnswered() throws Exception {
        final CommContentInfoMsg library = new CommContentInfoMsg();
        // The list maps content ids 7 and 2 to content/7_2, which is five bytes long.
        library.setList(Arrays.asList(new ContentInfoItem(6, 1, "a.txt", dir + "content/6_1", 1),
                new ContentInfoItem(7, 2, "doc.pdf", dir + "content/7_2", 5)));
        server.send(library);
        // The block has no file name; setContentFile points it at entry 7/2 from the list sent
        // above, so its five bytes land in that entry's file.
        final CommFileBlockMsg content = block(null, 0, 200, 5);
        content.setContentFile(7, 2);
        assertEquals(0, ask(content).getStatus());
        await(() -> new File(dir + "content/7_2").length() == 5);

        // A device-info message sent from the server side must come back marked as a response.
        final CommDevInfoMsg deviceInfo = get(CommDevInfoMsg.class);
        deviceInfo.update();
        assertTrue(ask(deviceInfo).isResponse());
        final CommDirectoryInfo listing = new CommDirectoryInfo();
        listing.setDirectoryName(dir + "content");
        // The content folder lists like any other folder, with sub-type 1.
        assertEquals(1, ask(listing).getSubType());
    }

    @Test
    public void uploadSendsTwentyBlocksPerRequestAndRemovesItsCopy() throws Exception {
        // The file is 20 full blocks plus 10 bytes, 163850 bytes in all.
        write("up.bin", 20 * 8192 + 10);
        // Status 202 with flags 2 asks the agent to upload; the request is sent without ask
        // because several replies follow.
        final CommFileBlockMsg request = block("up.bin", 0, 202, 0);
        request.setFlags(2);
        server.send(request);
        for (int i = 0; i < 20; i++) {
            final CommFileBlockMsg sent = read(server.receive(10000), request);
            // Replies arrive in order as offsets 0 to 19, each with status 0 and 8192 bytes.
            assertEquals(Arrays.asList(i, 0, 8192), Arrays.asList(sent.getOffset(), sent.getStatus(), sent.getBuffer().getLength()));
        }
        // The upload reads from a .mtx.tmp copy, which stays in place while blocks remain.
        assertTrue(new File(dir + "up.bin.mtx.tmp").exists());

        // Asking for offset 20 gets the last block: 163850 - 20 × 8192 = 10 bytes, with status
        // 200.
        request.setOffset(20);
        final CommFileBlockMsg last = ask(request);
        assertEquals(Arrays.asList(20, 200, 10), Arrays.asList(last.getOffset(), last.getStatus(), last.getBuffer().getLength()));
        // After the last block the copy is removed, while the source file stays.
        await(() -> !new File(dir + "up.bin.mtx.tmp").exists());
        assertTrue(new File(dir + "up.bin").exists());
    }

    @Test
    public void uploadOfAMissingFileIsLoggedAndSendsNothing() throws Exception {
        server.send(block("none.bin", 0, 202, 0));
        await(() -> logged("File " + dir + "none.bin does not exist"));
        // A short limit of 300 is enough, because no reply should come at all.
        assertNull(server.receive(300));
    }

    private File write(final String name, final int size) throws Exception {
        final File file = new File(dir + name);
        file.getParentFile().mkdirs();
        // Writes zeros and replaces any earlier content, which is how the 30000-byte rewrite above
        // changes the file.
        return Files.write(file.toPath(), new byte[size]).toFile();
    }

    private CommFileInfoMsg info(final String name, final ServerFlag... flags) {
        // Takes the message from the injector and marks it as a read request.
        final CommFileInfoMsg msg = get(CommFileInfoMsg.class);
        msg.setFileName(dir + name);
        msg.setForRead(true);
        for (ServerFlag flag : flags) {
            msg.addFlag(flag);
        }
        return msg;
    }

    /** A block whose bytes are all its offset plus one. */
    private CommFileBlockMsg block(final String name, final int offset, final int status, final int size) {
        final CommFileBlockMsg msg = get(CommFileBlockMsg.class);
        // A null name stays null instead of becoming the bare folder path.
        msg.setFileName(name == null ? null : dir + name);
        msg.setOffset(offset);
        msg.setStatus(status);
        final byte[] data = new byte[size];
        // Offset 0 gives bytes of 1 and offset 1 gives bytes of 2; values past 127 wrap, as any
        // byte cast does.
        Arrays.fill(data, (byte) (offset + 1));
        final SotiDataBuffer payload = new SotiDataBuffer();
        payload.write(data);
        msg.setBuffer(payload);
        return msg;
    }

    private <T extends CommMsgBase> T ask(final T request) throws Exception {
        server.send(request);
        return read(server.receive(10000), request);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CommMsgBase> T read(final SotiDataBuffer packet, final T request) throws Exception {
        assertNotNull(packet);
        // A new instance of the request's own class reads the reply, so the unchecked cast holds.
        final T answer = (T) get(request.getClass());
        answer.read(packet);
        return answer;
    }
}
