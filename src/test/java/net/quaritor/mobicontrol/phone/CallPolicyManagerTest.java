/*
 * Tests CallPolicyManager, first by asking isCallAllowed directly, then end to end after the
 * post-startup message. In the second test, shadow telephony call states and an outgoing-call
 * broadcast drive the manager. Its decisions are checked through log lines and the ringer mode.
 */
package net.quaritor.mobicontrol.phone;

import static net.quaritor.comm.ServerTestSupport.get;
import static net.quaritor.comm.ServerTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.List;

import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.phone.CallPolicy.Mode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CallPolicyManagerTest {

    @Test
    public void listsRefuseIncomingAndOutgoingCallsButNeverEmergencyOnes() {
        final CallPolicyManager manager = get(CallPolicyManager.class);
        // The policy takes the incoming mode and list, then the outgoing mode and list. A true
        // second argument to isCallAllowed asks about an incoming call, so 555 is refused as
        // incoming and 777 allowed as outgoing.
        manager.updatePolicy(new CallPolicy(Mode.BLACK_LIST, List.of("555"), Mode.WHITE_LIST, List.of("777")));
        assertFalse(manager.isCallAllowed("555", true));
        // A call with no number is refused while the incoming black list is active.
        assertFalse(manager.isCallAllowed(null, true));
        assertTrue(manager.isCallAllowed("123", true));
        assertTrue(manager.isCallAllowed("777", false));
        assertFalse(manager.isCallAllowed("888", false));
        // 911 is allowed outgoing though the white list holds only 777, because emergency calls
        // are never refused.
        assertTrue(manager.isCallAllowed("911", false));

        manager.updatePolicy(new CallPolicy(Mode.WHITE_LIST, List.of("123"), Mode.OFF, List.<String>of()));
        assertFalse(manager.isCallAllowed("555", true));
        // With the incoming white list holding only 123, 555 is refused as incoming. Outgoing mode
        // OFF lets 555 through.
        assertTrue(manager.isCallAllowed("555", false));
    }

    @Test
    public void afterStartupCallsAreCheckedAsTheyRingOrGoOffHookAndTheRingerIsRestored() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final CallPolicyManager manager = get(CallPolicyManager.class);
        manager.updatePolicy(new CallPolicy(Mode.BLACK_LIST, List.of("555"), Mode.BLACK_LIST, List.of("888")));
        get(MessageBus.class).sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.lifecycle.post_startup", null));
        shadowOf(Looper.getMainLooper()).idle();
        final AudioManager audio = context.getSystemService(AudioManager.class);
        // The ringer is set to vibrate so the test can see it is left as it was after the calls.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        final ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));

        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertTrue(logged("Incoming call, number:123"));
        // 123 is not on the incoming black list, so the call is logged and allowed, and the ringer
        // mode is unchanged.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        try {
            telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, null);
        } catch (NoSuchMethodError hangingUpCannotRunInThisHost) {
            // the refused call reaches endCall(), which SDK 35's ITelephony no longer has
        }
        // A ringing call with no number is refused, matching the null check in the first test.
        assertTrue(logged("Blocking incoming call, number:null"));

        // The outgoing number comes from this broadcast, because the off-hook state below carries
        // no number; the log then shows 777.
        context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "777"));
        shadowOf(Looper.getMainLooper()).idle();
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertTrue(logged("Outgoing call, number:777"));
        // 777 is not on the outgoing black list of 888, so the call goes ahead and the ringer is
        // left at vibrate.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }
}
