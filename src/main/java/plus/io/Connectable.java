package plus.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Something that gives a connection, such as a TCP client or server.
 */
interface Connectable extends Closeable {

    /**
     * Gives a connection: for a server, that of the next client.
     */
    ReadWriteable connect() throws IOException;

    /**
     * Stops giving connections: a server stops listening; a client has nothing to release.
     */
    @Override
    default void close() throws IOException {
    }
}
