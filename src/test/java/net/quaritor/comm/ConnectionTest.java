package net.quaritor.comm;

import static net.quaritor.comm.ServerTestSupport.awaitState;
import static net.quaritor.comm.ServerTestSupport.connect;
import static net.quaritor.comm.ServerTestSupport.get;
import static net.quaritor.comm.ServerTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.Callable;

import net.quaritor.comm.ServerTestSupport.Recorder;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.communication.statemachine.StateId;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.snapshot.Snapshot;
import net.quaritor.standin.DeploymentServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private DeploymentServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        connect(server);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Wraps a server result code in an error message, the form in which the agent receives every
     * code in these tests.
     */
    private void sendCode(final ServerCode code) throws Exception {
        final CommErrorMsg message = new CommErrorMsg();
        message.setErrorCode(code.getError());
        server.send(message);
    }

    @Test
    public void disconnectClosesTheConnectionAndNoServerIsReported() throws Exception {
        // The recorder registers before any command is sent, so a broadcast that arrives quickly
        // is not missed.
        final Recorder recorder = new Recorder("net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION");
        get(MessageBus.class).sendMessage(ServiceCommand.DISCONNECT.asMessage());
        awaitState(StateId.DISCONNECTED);

        server.close();
        get(MessageBus.class).sendMessage(ServiceCommand.CONNECT_SILENT.asMessage());
        recorder.awaitMessage("net.quaritor.mobicontrol.SERVICE_NO_NETWORK_CONNECTION");
        assertEquals(1, server.getConnections());
    }

    @Test
    public void serverResultCodesAreJournaledBroadcastAndActedOn() throws Exception {
        final Recorder recorder = new Recorder("net.quaritor.mobicontrol.ERROR_MESSAGE_RECEIVED",
                "net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK", "net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_FAILED");
        // The journal size is taken before any code is sent, so the last assertion counts only the
        // entries these codes add.
        final int events = get(EventJournal.class).getEvents().size();
        final Context context = get(Context.class);
        // Seeds the snapshot file with one entry, so that clearing it after the bad-snapshot code
        // can be seen.
        context.getSharedPreferences(Snapshot.SNAPSHOT_FILE, 0).edit().putString("a", "b").commit();
        get(SettingsStorage.class).setValue(Constants.FULL_ENROLMENT_ID, StorageValue.fromString("ABC"));

        sendCode(ServerCode.SYNC_RESULT_BAD_SNAPSHOT);
        sendCode(ServerCode.SYNC_ENROLLMENT_OK);
        // Only the enrollment broadcast is awaited; the checks below then assume the bad-snapshot
        // code, which was sent first, has already been handled.
        recorder.awaitMessage("net.quaritor.mobicontrol.COMMMGR_ENROLLMENT_OK");
        assertTrue(context.getSharedPreferences(Snapshot.SNAPSHOT_FILE, 0).getAll().isEmpty());
        assertTrue(get(ConnectionSettings.class).isEnrolled());
        // The full enrollment ID stored above is expected to read back empty once enrollment
        // succeeds.
        assertEquals("", get(SettingsStorage.class).getValue(Constants.FULL_ENROLMENT_ID).getString(""));

        // An unknown enrollment ID both broadcasts the failure and drops the connection.
        sendCode(ServerCode.SYNC_ENROLLMENT_ID_NOT_FOUND);
        recorder.awaitMessage("net.quaritor.mobicontrol.comm.COMMMGR_ENROLLMENT_FAILED");
        awaitState(StateId.DISCONNECTED);

        // Recorded messages are kept in arrival order: the first is the bad-snapshot error, whose
        // error extra carries the localized server_code_bad_snapshot text.
        assertEquals(context.getString(net.quaritor.mobicontrol.common.R.string.server_code_bad_snapshot),
                recorder.messages.get(0).getExtraData().getString("error"));
        assertEquals(ServerCode.SYNC_ENROLLMENT_OK, ServerCode.fromBundle(recorder.messages.get(1).getExtraData()));
        // Three codes were sent, but only two journal entries are expected.
        assertEquals(events + 2, get(EventJournal.class).getEvents().size());
    }

    @Test
    public void authenticationCodesSetTheAuthTypeAndDisconnect() throws Exception {
        sendCode(ServerCode.SYNC_RESULT_AUTH_SIMPLE_FAIL);
        awaitState(StateId.DISCONNECTED);
        // The simple-auth failure is expected to store 2 under Auth/AuthType; the -1 default would
        // show a key that was never written.
        assertEquals(2, get(SettingsStorage.class).getValue(StorageKey.forSectionAndKey("Auth", "AuthType")).getInteger(-1));
    }

    @Test
    public void aPacketUnderSixBytesEndsTheConnection() throws Exception {
        // The first four bytes declare a 5-byte packet, shorter than the six-byte minimum named by
        // this test, and the agent is expected to disconnect.
        server.sendRaw(new byte[]{0, 0, 0, 5, 0}, 5);
        awaitState(StateId.DISCONNECTED);
    }

    @Test
    public void theServerClosingTheConnectionEndsIt() throws Exception {
        server.close();
        awaitState(StateId.DISCONNECTED);
    }

    @Test
    public void aRemoteControlPacketReachesTheRemoteControlHandler() throws Exception {
        // Size 9, type 100 and one payload byte make the header that PocketCommMsg.getMsgSize
        // accepts, returning 9, which the handler's log line then reports.
        server.sendRaw(new byte[]{0, 0, 0, 9, 0, 0, 0, 100, 7}, 9);
        ServerTestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServerTestSupport.logged("[RemoteControlHandler][processRemoteControlMsg] 9 bytes");
            }
        });
        // Unlike the malformed packet, a remote-control packet leaves the connection up.
        assertFalse(get(net.quaritor.comm.communication.statemachine.StateMachineApi.class).isDisconnected());
    }
}
