/*
 * Turns server entries into unresolved socket addresses, kept in the order they were added.
 */
package net.quaritor.comm.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The deployment servers the agent connects to, in order, each written "host" or "host:port".
 */
public class DeploymentServerList implements Iterable<InetSocketAddress> {

    public static final int DEFAULT_PORT = 5494;

    private final List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();

    public void add(final String server) {
        // The last colon splits host from port, so "server1:6000" gives host server1 and port
        // 6000, and an entry without a colon gets port 5494. A non-numeric port throws
        // NumberFormatException, and then nothing is added.
        final int colon = server.lastIndexOf(':');
        // Unresolved means no DNS lookup happens here.
        servers.add(colon < 0
                ? InetSocketAddress.createUnresolved(server, DEFAULT_PORT)
                : InetSocketAddress.createUnresolved(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))));
    }

    public int size() {
        return servers.size();
    }

    @Override
    public Iterator<InetSocketAddress> iterator() {
        return servers.iterator();
    }
}
