/*
 * Carries one int result code as its whole body; before setErrorCode or readBody it is 0.
 */
package net.quaritor.comm;

import java.io.IOException;

import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * The deployment server's result code for the agent's last request.
 */
public class CommErrorMsg extends CommMsgBase {

    public static final int TYPE = 5;

    private int errorCode;

    public CommErrorMsg() {
        super(TYPE);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    protected void storeBody(final SotiDataBuffer buffer) throws IOException {
        buffer.writeInt(errorCode);
    }

    @Override
    protected void readBody(final SotiDataBuffer buffer) throws IOException {
        // The code is kept as the raw int; ServerCode.getErrorFromCode turns any int, unlisted
        // ones included, into a ServerCode.
        errorCode = buffer.readInt();
    }

    @Override
    public String toString() {
        return "CommErrorMsg{errorCode=" + errorCode + "}";
    }
}
