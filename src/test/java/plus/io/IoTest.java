/*
 * Checks printing, reading, closing and flushing over standard streams, files, shell commands and
 * /inet/tcp names, each with a fresh instance and a JUnit temporary directory. Before each test
 * System.out and System.err are swapped for byte buffers, and afterwards all three standard
 * streams are put back. Tests that run commands rely on sh, sort, sleep and echo, and the last
 * test relies on /dev/full.
 */
package plus.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoTest {

    /**
     * JUnit makes a new instance for each test method by default, so these hold the streams that
     * were in place before capture replaced them.
     */
    private final PrintStream realOut = System.out;
    private final PrintStream realErr = System.err;
    private final InputStream realIn = System.in;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    private final Io io = new Io();

    @TempDir
    Path dir;

    @BeforeEach
    void capture() {
        // Autoflush is on so that text printed through System.out reaches the buffer without an
        // explicit flush.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setOut(realOut);
        System.setErr(realErr);
        // System.in is restored here even though capture leaves it alone, because
        // readsStandardInputUnderAllItsNames replaces it.
        System.setIn(realIn);
    }

    @Test
    void printsToStandardStreams() throws IOException {
        io.print("", "-", "a");
        io.print("", "", "b");
        io.print("", Io.STDOUT, "c");
        io.print("", Io.STDERR, "e");
        // "d" and "f" are still expected to reach the captured streams after these names are
        // closed.
        io.close("-", Io.STDERR);
        io.print("", Io.STDOUT, "d");
        io.print("", Io.STDERR, "f");
        io.getWriter("", "-").write('!');
        // "abcd!" is traced as: a, b and c from the names "-", "" and STDOUT, then d after the
        // close, then '!' from the writer.
        assertEquals("abcd!", out.toString());
        assertEquals("ef", err.toString());
    }

    @Test
    void printsToFilesTruncatingOrAppending() throws IOException {
        Path file = dir.resolve("out.txt");
        String url = "file://" + file;
        io.print(">", file.toString(), "a");
        // Both ">" prints go before any close, and the expected result is "ab", not "b", so the
        // second print is expected to reuse the open writer instead of truncating the file again.
        io.print(">", file.toString(), "b");
        io.close(file.toString());
        assertEquals("ab", Files.readString(file));

        io.print(">", url, "c");
        io.close(url);
        assertEquals("c", Files.readString(file));

        io.print(">>", file.toString(), "d");
        io.getWriter(">>", file.toString()).write('\u00e9');
        io.closeAll();
        assertArrayEquals("cd\u00e9".getBytes(Charset.defaultCharset()), Files.readAllBytes(file));
    }

    @Test
    void printsToCommandInput() throws IOException {
        Path file = dir.resolve("sorted.txt");
        // The sleep holds sort back, so the file has the sorted text only if closing waits for the
        // command to exit.
        String command = "sleep 0.2; sort > '" + file + "'";
        io.print("|", command, "b\na\n");
        io.close(command);
        assertEquals("a\nb\n", Files.readString(file));
    }

    @Test
    void readsFilesAndCommands() throws IOException {
        Path file = dir.resolve("in.txt");
        Files.writeString(file, "x\ny\n");
        TextReader in = io.getReader("<", "file://" + file);
        assertEquals("x", in.readLine());
        // The same reader comes back for the same name, so the next readLine continues with "y".
        assertSame(in, io.getReader("<", "file://" + file));
        assertEquals("y", in.readLine());
        assertNull(in.readLine());

        TextReader cmd = io.getReader("|", "echo one; echo two");
        assertEquals("one", cmd.readLine());
        assertEquals("two", cmd.readLine());
        assertNull(cmd.readLine());
        io.closeAll();
    }

    @Test
    void readsStandardInputUnderAllItsNames() throws IOException {
        System.setIn(new ByteArrayInputStream("1\n2\n".getBytes()));
        TextReader in = io.getReader("", "-");
        assertEquals("1", in.readLine());
        assertSame(in, io.getReader("", ""));
        assertSame(in, io.getReader("", Io.STDIN));
        assertEquals("2", in.readLine());
    }

    @Test
    void talksOverTcpAsServerAndClient() throws Exception {
        int port;
        // Binding to port 0 gets a free port number, and the socket is closed so that the server
        // can bind to that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String serverName = "/inet/tcp/" + port + "/localhost/0";
        String clientName = "file:///inet/tcp/0/localhost/" + port;
        Io server = new Io();
        CompletableFuture<String> served = CompletableFuture.supplyAsync(() -> {
            try {
                String line = server.getReader("", serverName).readLine();
                server.print("", serverName, line + " back\nsecond\n");
                // After the server closes its connection, the next getReader waits for the
                // client's next connection.
                server.close(serverName);
                return line + " " + server.getReader("", serverName).readLine();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        long deadline = System.currentTimeMillis() + 10_000;
        // The server starts on another thread, so connecting fails with ConnectException until it
        // listens. The loop retries every 20 ms for up to 10 s.
        while (true) {
            try {
                io.print("", clientName, "hello\n");
                break;
            }
            catch (ConnectException e) {
                assertTrue(System.currentTimeMillis() < deadline, "server did not listen");
                Thread.sleep(20);
            }
        }
        assertEquals("hello back", io.getReader("", clientName).readLine());
        assertEquals("second", io.getReader("", clientName).readLine());
        io.close(clientName);
        // The client's InetHelper lambda opens a new Socket at each connect, so this print goes
        // over a second connection, which the server reads as "again".
        io.print("", clientName, "again\n");
        assertEquals("hello again", served.get(10, TimeUnit.SECONDS));
        io.closeAll();
    }

    @Test
    void closesAndTellsWhichStreamsArePooled() throws IOException {
        Path file = dir.resolve("f.txt");
        io.print(">", file.toString(), "x");
        io.print("", "-", "y");
        assertFalse(io.noStream(file.toString()));
        // The expected result is 0 even though one of the two names is unknown.
        assertEquals(0, io.close(file.toString(), "unknown"));
        assertTrue(io.noStream(file.toString()));

        io.close("-");
        // "-" is still expected to be pooled after close; only closeAll removes it.
        assertFalse(io.noStream("-"));
        io.closeAll();
        assertTrue(io.noStream("-"));
        assertTrue(io.noStream(Io.STDOUT));
    }

    @Test
    void flushesProcessStreamsAllWritersOrNamedOnes() throws IOException {
        ByteArrayOutputStream buffered = new ByteArrayOutputStream();
        // This stream has no autoflush, so text stays buffered until it is flushed. "a" showing up
        // at once means a print to "-" is expected to flush by itself.
        System.setOut(new PrintStream(new BufferedOutputStream(buffered)));
        io.print("", "-", "a");
        System.out.print("b");
        assertEquals("a", buffered.toString());
        // An empty argument array is expected to flush everything, including the "b" written
        // directly to System.out.
        io.fflush(new Object[0]);
        assertEquals("ab", buffered.toString());

        System.out.print("c");
        io.fflush(new Object[]{""});
        assertEquals("abc", buffered.toString());

        System.out.print("d");
        // A name with no stream flushes nothing, so "d" stays buffered until "-" is named.
        io.fflush(new Object[]{"nothing"});
        assertEquals("abc", buffered.toString());
        io.fflush(new Object[]{"-"});
        assertEquals("abcd", buffered.toString());
    }

    @Test
    void staticCloseTriesAllAndRethrowsTheFirstError() {
        List<String> closed = new ArrayList<>();
        Closeable first = () -> {
            closed.add("first");
            throw new IOException("first");
        };
        Closeable good = () -> closed.add("good");
        Closeable second = () -> {
            closed.add("second");
            throw new IOException("second");
        };
        // Every closeable is expected to be tried in order, and the first exception is the one
        // rethrown.
        IOException e = assertThrows(IOException.class, () -> Io.close(first, good, second));
        assertEquals("first", e.getMessage());
        assertEquals(List.of("first", "good", "second"), closed);
    }

    @Test
    void openFailuresPropagateAndWriteFailuresReturnMinusOne() throws IOException {
        String missing = dir.resolve("missing.txt").toString();
        assertThrows(IOException.class, () -> io.getReader("<", missing));
        assertTrue(io.noStream(missing));
        assertThrows(IOException.class, () -> io.print("", "/inet/udp/0/localhost/9", "x"));

        // Opening /dev/full succeeds but writing to it fails. That write failure is expected to
        // give -1 and a message on standard error instead of an exception.
        assertEquals(-1, io.print(">", "/dev/full", "x"));
        assertTrue(err.toString().startsWith("plus.Io.print: "));
    }
}
