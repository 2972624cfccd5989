/*
 * Reads the message type from a received packet, looks up the provider registered for that type,
 * and lets the message that provider supplies read itself from the buffer.
 */
package net.quaritor.comm.communication.net;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.CommMessages;

/**
 * Turns a received packet into a new message of its type.
 */
public class WireMessageDecoder {

    private final Map<Integer, Provider<CommMsgBase>> commMessages;

    @Inject
    public WireMessageDecoder(@CommMessages final Map<Integer, Provider<CommMsgBase>> commMessages) {
        this.commMessages = commMessages;
    }

    public CommMsgBase process(final SotiDataBuffer buffer) throws IOException {
        buffer.rewind();
        // The first int is skipped; the type is the second.
        buffer.readInt();
        final int type = buffer.readInt();
        final Provider<CommMsgBase> provider = commMessages.get(type);
        if (provider == null) {
            // An unknown type fails the packet with an IOException instead of returning null.
            throw new IOException("[WireMessageDecoder][process] unknown message type " + type);
        }
        final CommMsgBase result = provider.get();
        result.read(buffer);
        return result;
    }
}
