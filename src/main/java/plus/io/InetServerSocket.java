package plus.io;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Listens on a TCP port; each connect waits for the next client.
 */
final class InetServerSocket implements Connectable {

    private final ServerSocket server;

    InetServerSocket(int port) throws IOException {
        this.server = new ServerSocket(port);
    }

    @Override
    public ReadWriteable connect() throws IOException {
        return InetHelper.wrap(server.accept());
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
