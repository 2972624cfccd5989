/*
 * Turns the system's outgoing-call broadcast into an in-process local broadcast carrying the
 * dialed number, which may be null if the extra is absent.
 */
package net.quaritor.mobicontrol.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Relays each outgoing call's number to the call policy as a local broadcast.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    private static final String INTENT_OUTGOING_CALL = "net.quaritor.mobicontrol.BroadcastReceiver.INTENT_OUTGOING_CALL";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent relay = new Intent(INTENT_OUTGOING_CALL);
        // A listening receiver's filter must list this category as well as the action, or the
        // relay will not match it.
        relay.addCategory("net.quaritor.mobicontrol");
        relay.putExtra(INTENT_OUTGOING_CALL + ".EXTRAS_OUTGOING_CALL", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        LocalBroadcastManager.getInstance(context).sendBroadcast(relay);
    }
}
