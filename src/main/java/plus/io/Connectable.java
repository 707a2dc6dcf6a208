package plus.io;

import java.io.IOException;

/**
 * Something that gives a connection, such as a TCP client or server.
 */
interface Connectable {

    /**
     * Gives a connection: for a server, that of the next client.
     */
    ReadWriteable connect() throws IOException;
}
