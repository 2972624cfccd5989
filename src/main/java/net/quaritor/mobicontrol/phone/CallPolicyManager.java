/*
 * Enforces incoming and outgoing call policies once the post-startup message arrives, by
 * registering a call-state listener and a local receiver for outgoing-call broadcasts on the
 * handler's thread. The receiver stores the dialled number in outgoingNumber. When the phone goes
 * off-hook the listener checks that stored number, and when it rings it checks the caller; both
 * checks go through isCallAllowed against the current CallPolicy. A refused call is ended through
 * the ITelephony service obtained by reflection at construction, and the notifier is told.
 * updatePolicy can swap the policy at any time, and the listener reads whichever policy is
 * current.
 */
package net.quaritor.mobicontrol.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.google.inject.Inject;

import java.lang.reflect.Method;

import net.quaritor.mobicontrol.annotation.Permission;
import net.quaritor.mobicontrol.annotation.Permissions;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.MessageListenerException;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * Nothing is enforced until a message on this destination reaches receive(), which is what starts
 * the listening.
 */
@SubscribeTo(destinations = {"net.quaritor.mobicontrol.lifecycle.post_startup"})
@Permissions({
        // Declares the permissions tied to the services used below: changing the ringer mode,
        // ending calls and listening to call state.
        @Permission(id = "android.permission.MODIFY_AUDIO_SETTINGS", target = AudioManager.class),
        @Permission(id = "android.permission.MODIFY_PHONE_STATE", target = ITelephony.class),
        @Permission(id = "android.permission.READ_PHONE_STATE", target = TelephonyManager.class)
})
public class CallPolicyManager implements MessageListener {

    private static final String TAG = "CallPolicyManager";

    private final Logger logger;
    private final CallPolicyNotifier notifier;
    private final AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    // Holds at most one pending dialled number; an empty string or null means none, and it is
    // reset to "" after each off-hook check so the same number is not checked twice.
    private String outgoingNumber = "";
    // Volatile so that a policy set by updatePolicy from another thread is seen by the listener
    // callbacks without locking.
    private volatile CallPolicy callPolicy = CallPolicy.empty();
    private ITelephony telephonyService;

    // Looks up the telephony and audio system services; initTelephonyService throws
    // IllegalStateException if ITelephony cannot be reached, so construction fails instead of
    // leaving telephonyService unset.
    @Inject
    CallPolicyManager(Context context, Logger logger, CallPolicyNotifier notifier, Handler handler, LocalBroadcastManager localBroadcastManager) {
        this.logger = logger;
        this.notifier = notifier;
        this.handler = handler;
        this.localBroadcastManager = localBroadcastManager;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        initTelephonyService(telephonyManager);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // Sets only the policy; every other field stays null.
    @VisibleForTesting
    CallPolicyManager(CallPolicy callPolicy) {
        this.logger = null;
        this.audioManager = null;
        this.notifier = null;
        this.callPolicy = callPolicy;
    }

    public void updatePolicy(CallPolicy callPolicy) {
        this.callPolicy = callPolicy;
    }

    // Emergency numbers are allowed before any list is consulted. An incoming number is refused
    // when it is null under either list mode, listed under blacklist mode, or unlisted under
    // whitelist mode; outgoing applies the same two list rules to the outgoing list. Example:
    // incoming whitelist holding "555" and caller "777" makes the whitelist term true, so the
    // result is false and the call is blocked.
    public boolean isCallAllowed(String number, boolean isIncomingMode) {
        if (PhoneNumberUtils.isEmergencyNumber(number))
            return true;
        logger.debug("[CallPolicyManager][isCallAllowed] number is {%s}", number);
        if (isIncomingMode)
            return !isNumberUnknownAndThereIsBlockedListOrWhiteList(number) && !(callPolicy.isIncomingModeBlackList() && callPolicy.containsIncomingNumber(number)) &&
                    !(callPolicy.isIncomingModeWhiteList() && !callPolicy.containsIncomingNumber(number));
        else
            return !(callPolicy.isOutgoingModeBlackList() && callPolicy.containsOutgoingNumber(number)) &&
                    !(callPolicy.isOutgoingModeWhiteList() && !callPolicy.containsOutgoingNumber(number));
    }

    // True only when the number is null and an incoming blacklist or whitelist mode is on; with
    // neither mode set, a null caller passes this check.
    private boolean isNumberUnknownAndThereIsBlockedListOrWhiteList(String number) {
        return (callPolicy.isIncomingModeWhiteList() || callPolicy.isIncomingModeBlackList()) && number == null;
    }

    @Override
    public void receive(Message message) throws MessageListenerException {
        // Registration runs on the handler's thread because a PhoneStateListener delivers its
        // callbacks on the Looper of the thread that creates it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                telephonyManager.listen(new CallPolicyListener(), PhoneStateListener.LISTEN_CALL_STATE);
                // Action and category must both match the sender's broadcast for this receiver to
                // get it.
                IntentFilter intentFilter = new IntentFilter("net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL");
                intentFilter.addCategory("net.quaritor.mobicontrol");
                localBroadcastManager.registerReceiver(new OutCallReceiver(), intentFilter);
            }
        });
    }

    private class OutCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("[%s][onReceive] - intent = %s", TAG, intent);
            // Only this action is handled; a missing extra leaves outgoingNumber null, which the
            // off-hook check treats as nothing pending.
            if (intent.getAction().equals("net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL")) {
                outgoingNumber = intent.getStringExtra("net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL.EXTRAS_OUTGOING_CALL");
                logger.debug("[%s][onReceive] Outgoing number: %s", TAG, outgoingNumber);
            }
        }
    }

    private class CallPolicyListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // Returns before touching the ringer unless the state's direction has a non-empty
            // number list; IDLE is never enabled.
            if(!isCallPolicyEnabled(state)){
                logger.debug("[%s][onCallStateChanged] no [%d] call policy not enabled", this.getClass(),state);
                return;
            }
            // The ringer is silenced while the call is checked and restored in finally, even when
            // processing throws.
            int prevRingerMode = audioManager.getRingerMode();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // Uses the number captured from the broadcast rather than the listener
                        // argument, then clears it so a later off-hook without a new broadcast is
                        // not checked again.
                        if (outgoingNumber != null && !outgoingNumber.isEmpty()) {
                            processOutgoingCall(outgoingNumber);
                            outgoingNumber = "";
                        }
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        // A null caller (hidden caller ID) is passed on as null, which either list
                        // mode refuses.
                        processIncomingCall(incomingNumber);
                        break;
                }
            } finally {
                audioManager.setRingerMode(prevRingerMode);
            }
        }

        /**
         * OFFHOOK counts only with a non-empty outgoing list and RINGING only with a non-empty
         * incoming list.
         */
        public boolean isCallPolicyEnabled(int state){
            return (state == TelephonyManager.CALL_STATE_OFFHOOK && !callPolicy.isOutgoingNumberEmpty())||
                    (state == TelephonyManager.CALL_STATE_RINGING && !callPolicy.isIncomingNumberEmpty());
        }
    }

    // getITelephony is not public, so it is found on the runtime class and made accessible; any
    // failure is wrapped in IllegalStateException with the cause kept.
    private void initTelephonyService(TelephonyManager telephonyManager) {
        try {
            Class<? extends TelephonyManager> telephonyManagerClass = telephonyManager.getClass();

            Method getITelephony = telephonyManagerClass.getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            telephonyService = (ITelephony) getITelephony.invoke(telephonyManager);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to obtain telephony service.", e);
        }
    }

    // Ends the call and notifies with true for incoming only when isCallAllowed refuses; a
    // RemoteException from endCall is logged and skips the notification.
    private void processIncomingCall(String incomingNumber) {
        logger.debug("Incoming call, number:" + incomingNumber);
        if (!isCallAllowed(incomingNumber, true)) {
            try {
                logger.debug("Blocking incoming call, number:" + incomingNumber);
                telephonyService.endCall();
                notifier.notify(true, incomingNumber, callPolicy);
            } catch (RemoteException e) {
                logger.error(e.getMessage());
            }
        }
    }

    // Mirrors the incoming path with false and the outgoing lists.
    private void processOutgoingCall(String number) {
        logger.debug("Outgoing call, number:" + number);
        if (!isCallAllowed(number, false)) {
            try {
                logger.debug("Blocking outgoing call, number:" + number);
                telephonyService.endCall();
                notifier.notify(false, number, callPolicy);
            } catch (RemoteException e) {
                logger.error(e.getMessage());
            }
        }
    }
}
