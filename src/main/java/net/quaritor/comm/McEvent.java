/*
 * Lists the event kinds with the int code CommEventLogMsg writes for each; the code, not the
 * ordinal, goes on the wire.
 */
package net.quaritor.comm;

/**
 * The kinds of event the agent reports to the deployment server's event log, with their codes.
 */
public enum McEvent {
    CUSTOM_MESSAGE(1);

    private final int code;

    McEvent(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
