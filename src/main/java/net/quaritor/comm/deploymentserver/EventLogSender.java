/*
 * For each EVENT_LOG message, first writes the text to the event journal according to its level,
 * then sends it as an event log message on the outgoing connection. The journal entry is made even
 * when nothing is sent.
 */
package net.quaritor.comm.deploymentserver;

import android.os.Bundle;

import com.google.inject.Inject;

import java.io.IOException;

import net.quaritor.comm.CommEventLogMsg;
import net.quaritor.comm.McEvent;
import net.quaritor.comm.communication.processing.OutgoingConnection;
import net.quaritor.mobicontrol.event.EventJournal;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.messagebus.SubscribeTo;

/**
 * Puts each event log message in the event journal and sends it to the deployment server when connected.
 */
@SubscribeTo(destinations = DsMessages.EVENT_LOG)
public class EventLogSender implements MessageListener {

    private final EventJournal eventJournal;
    private final OutgoingConnection outgoingConnection;
    private final Logger logger;

    @Inject
    public EventLogSender(final EventJournal eventJournal, final OutgoingConnection outgoingConnection, final Logger logger) {
        this.eventJournal = eventJournal;
        this.outgoingConnection = outgoingConnection;
        this.logger = logger;
    }

    @Override
    public void receive(final Message message) {
        final Bundle data = message.getExtraData();
        final String text = data.getString(DsMessages.TEXT);
        // The level and event must be names of LogLevel and McEvent values, as DsMessages stores
        // them; any other name makes valueOf throw IllegalArgumentException.
        final LogLevel level = LogLevel.valueOf(data.getString(DsMessages.LEVEL));
        if (level == LogLevel.ERROR) {
            eventJournal.errorEvent(text);
        } else if (level == LogLevel.WARNING) {
            eventJournal.warningEvent(text);
        } else {
            // INFO and any other level go to the info journal.
            eventJournal.infoEvent(text);
        }
        try {
            final boolean sent = outgoingConnection.sendMessage(
                    new CommEventLogMsg(McEvent.valueOf(data.getString(DsMessages.EVENT)), level, text));
            // false means there was no connection to send on; the message is only logged, not
            // retried here.
            logger.debug("[EventLogSender][receive] sent to the server: %s", sent);
        } catch (IOException e) {
            // Caught and logged so that a send failure does not escape receive.
            logger.error("[EventLogSender][receive] could not send " + text, e);
        }
    }
}
