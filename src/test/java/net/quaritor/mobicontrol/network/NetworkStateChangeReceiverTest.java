/*
 * Tests the connectivity-change receiver's reactions to the network state. broadcast() sets the
 * active network and the roaming flag in Robolectric's shadows and sends a connectivity broadcast.
 * It returns, in order, the actions sent to the service-command destination and the roaming
 * destination. setMode() stores the connection mode and a schedule window in settings before the
 * broadcast.
 */
package net.quaritor.mobicontrol.network;

import static net.quaritor.comm.ServerTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.ServerTestSupport.Recorder;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateChangeReceiverTest {

    private List<String> broadcast(final boolean networkUp, final boolean roaming) {
        final Context context = RuntimeEnvironment.getApplication();
        // A null active network info is how the test presents the network as down.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(networkUp
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        shadowOf(context.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(roaming);
        // The recorder is created before the broadcast so it catches every message the receiver
        // sends. A new recorder per call keeps each call's list separate.
        final Recorder recorder = new Recorder(ServiceCommand.DESTINATION, "net.quaritor.mobicontrol.in.roaming");
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so it must be idled before the recorded
        // actions are read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> actions = new ArrayList<String>();
        for (Message message : recorder.messages) {
            actions.add(message.getAction());
        }
        return actions;
    }

    /**
     * The window always starts at 0. An end of 0 leaves no time inside it, while 24 * 60 covers
     * the whole day.
     */
    private void setMode(final int mode, final int scheduleEnd) {
        final SettingsStorage settings = get(SettingsStorage.class);
        settings.setValue(StorageKey.fromString("Main.ConnectionMode"), StorageValue.fromInt(mode));
        settings.setValue(StorageKey.fromString("Main.ScheduleStart"), StorageValue.fromInt(0));
        settings.setValue(StorageKey.fromString("Main.ScheduleEnd"), StorageValue.fromInt(scheduleEnd));
    }

    @Test
    public void aNetworkUpConnectsInPersistentModeAndDownDisconnectsThenRoamingIsReported() {
        // With no mode stored, a network coming up sends CONNECT_SILENT and a network going down
        // sends DISCONNECT. The roaming state is reported afterwards in both cases.
        assertEquals(List.of("CONNECT_SILENT", "on"), broadcast(true, true));
        assertEquals(List.of("DISCONNECT", "off"), broadcast(false, false));
    }

    @Test
    public void scheduleModeConnectsOnlyInsideTheScheduleAndManualModeNever() {
        setMode(1, 0);
        // Mode 1 with an empty window does not connect, but the roaming state is still reported.
        assertEquals(List.of("off"), broadcast(true, false));
        setMode(1, 24 * 60);
        assertEquals(List.of("CONNECT_SILENT", "off"), broadcast(true, false));
        setMode(2, 24 * 60);
        // Mode 2 does not connect even with a full-day window.
        assertEquals(List.of("off"), broadcast(true, false));
    }
}
