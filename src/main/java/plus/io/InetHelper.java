package plus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens the TCP connections named /inet/tcp/LPORT/HOST/RPORT, with or without file:// before them.
 */
final class InetHelper {
    private InetHelper() {
    }

    private static final Pattern INET_TCP = Pattern.compile("^(?:file://)?/inet/tcp/(\\d+)/([^/]+)/(\\d+)$");

    /**
     * Gives the Connectable of a name: with RPORT 0 a server listening on LPORT, else a client
     * that makes a new connection from LPORT to HOST:RPORT at each connect.
     */
    static Connectable open(String file) throws IOException {
        Matcher m = INET_TCP.matcher(file);
        if (!m.matches()) {
            throw new IOException("not an /inet/tcp/ name: " + file);
        }
        int localPort = Integer.parseInt(m.group(1));
        String host = m.group(2);
        int remotePort = Integer.parseInt(m.group(3));
        if (0 == remotePort) {
            return new InetServerSocket(localPort);
        }
        return () -> wrap(new Socket(host, remotePort, null, localPort));
    }

    /**
     * Gives a socket as a ReadWriteable.
     */
    static ReadWriteable wrap(Socket socket) {
        return new ReadWriteable() {
            @Override
            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
