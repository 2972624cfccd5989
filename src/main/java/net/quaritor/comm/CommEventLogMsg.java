/*
 * Builds an outgoing log entry from an event, a level and a text, all fixed at construction, and
 * writes the event's code, the level and the text. Only storeBody is overridden, so reading one
 * fills no body fields.
 */
package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.comm.deploymentserver.LogLevel;
import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * An entry for the deployment server's event log: the event's code, its level and its text.
 */
public class CommEventLogMsg extends CommMsgBase {

    public static final int TYPE = 41;

    private final McEvent event;
    private final LogLevel level;
    private final String text;

    public CommEventLogMsg(final McEvent event, final LogLevel level, final String text) {
        super(TYPE);
        this.event = event;
        this.level = level;
        this.text = text;
    }

    @Override
    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
        buffer.writeInt(event.getCode());
        // The level goes out as its enum ordinal, so reordering LogLevel's constants changes the
        // numbers sent.
        buffer.writeInt(level.ordinal());
        buffer.writeString(text);
    }

    @Override
    public String toString() {
        return "CommEventLogMsg{event=" + event + ", level=" + level + ", text=" + text + "}";
    }
}
