/*
 * Builds one localized message naming the blocked number, choosing the incoming or outgoing string
 * resource, then shows it as a long toast and sends the same text to the deployment server's event
 * log as a warning-level custom message.
 */
package net.quaritor.mobicontrol.phone;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;

import net.quaritor.comm.McEvent;
import net.quaritor.comm.deploymentserver.DsMessages;
import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/**
 * Tells the user, and the deployment server's event log, that the call policy blocked a call.
 */
public class CallPolicyNotifier {

    private final Context context;
    private final MessageBus messageBus;

    @Inject
    public CallPolicyNotifier(final Context context, final MessageBus messageBus) {
        this.context = context;
        this.messageBus = messageBus;
    }

    public void notify(final boolean incoming, final String number, final CallPolicy callPolicy) {
        // One text feeds both the toast and the event log, so the two always agree.
        final String text = context.getString(incoming ? R.string.call_blocked_incoming : R.string.call_blocked_outgoing, number);
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        messageBus.sendMessageSilently(DsMessages.forEventLogMessage(text, McEvent.CUSTOM_MESSAGE, LogLevel.WARNING));
    }
}
