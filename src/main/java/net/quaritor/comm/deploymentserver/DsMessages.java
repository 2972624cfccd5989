/*
 * Builds EVENT_LOG bus messages whose bundle holds the text and the names of the event and level,
 * which EventLogSender turns back into enum values; the keys are package-private and shared with
 * EventLogSender.
 */
package net.quaritor.comm.deploymentserver;

import android.os.Bundle;

import net.quaritor.comm.McEvent;
import net.quaritor.mobicontrol.messagebus.Message;

/**
 * Bus messages for the deployment server: {@link EventLogSender} journals each event log entry and
 * sends it to the server when connected.
 */
public final class DsMessages {

    public static final String EVENT_LOG = "net.quaritor.mobicontrol.deploymentserver.EVENT_LOG";
    static final String TEXT = "text";
    static final String EVENT = "event";
    static final String LEVEL = "level";

    private DsMessages() {
    }

    public static Message forEventLogMessage(final String text, final McEvent event) {
        // Defaults the level to INFO.
        return forEventLogMessage(text, event, LogLevel.INFO);
    }

    public static Message forEventLogMessage(final String text, final McEvent event, final LogLevel level) {
        final Bundle data = new Bundle();
        data.putString(TEXT, text);
        // Stored by name(), so the receiver must map them back with valueOf.
        data.putString(EVENT, event.name());
        data.putString(LEVEL, level.name());
        return new Message(EVENT_LOG, null, data);
    }
}
