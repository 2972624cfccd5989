package net.quaritor.standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.quaritor.comm.CommMsgBase;
import net.quaritor.comm.communication.net.GuardedSocket;
import net.quaritor.comm.communication.net.MobiControlWireProtocol;
import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.comm.misc.SotiDataBuffer;

/**
 * Stand-in for the deployment server, the server that manages the agent. It listens on this
 * machine (127.0.0.1) at the port of the agent's first deployment server setting, accepts the
 * agent's connections one after another, speaks the agent's framing, sends what its caller gives
 * it and hands back each packet the agent sent.
 */
public class DeploymentServerStandIn implements Closeable {

    private final ServerSocket serverSocket = new ServerSocket();
    private final BlockingQueue<SotiDataBuffer> received = new LinkedBlockingQueue<SotiDataBuffer>();
    private volatile GuardedSocket connection;
    private volatile int connections;

    public DeploymentServerStandIn(final ConnectionSettings settings) throws IOException {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                settings.getDeploymentServers().iterator().next().getPort()));
        final Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "DeploymentServerStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                connection = new GuardedSocket(serverSocket.accept());
                connections++;
                final MobiControlWireProtocol protocol = new MobiControlWireProtocol(connection);
                while (true) {
                    received.put(protocol.read());
                }
            } catch (IOException e) {
                // the connection or the stand-in was closed: wait for the next connection
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * @return the next packet the agent sent, or null when none came in time
     */
    public SotiDataBuffer receive(final long timeoutMillis) throws InterruptedException {
        return received.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void send(final CommMsgBase message) throws IOException {
        final SotiDataBuffer buffer = new SotiDataBuffer();
        message.store(buffer);
        sendRaw(buffer.getRawData(), buffer.getLength());
    }

    public void sendRaw(final byte[] data, final int length) throws IOException {
        connection.write(data, 0, length);
    }

    /**
     * @return how many times the agent has connected
     */
    public int getConnections() {
        return connections;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        if (connection != null) {
            connection.close();
        }
    }
}
