/*
 * Pools readers and writers by name, so repeated reads and prints of one file, command or inet
 * name reuse one open stream until it is closed. getReader and getWriter look a name up, open it
 * through Device, Command or openInet on a miss, and store the result. close, closeAll and fflush
 * then act on those pools by name. Inet names keep one socket per thread in INET_SOCKETS, while
 * server connections are shared across threads in inetConnects.
 */
package plus.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Io {
    public static final String STDERR = "/dev/stderr";
    public static final String STDIN  = "/dev/stdin" ;
    public static final String STDNUL = "/dev/null"  ;
    public static final String STDOUT = "/dev/stdout";

    private static final int CRET_ZERO = 0;

    /**
     * One name-to-socket map per thread, shared by all Io instances on that thread, so the same
     * inet name used from two threads gives two separate sockets.
     */
    private static final ThreadLocal<Map<String, ReadWriteable>> INET_SOCKETS = new ThreadLocal<Map<String, ReadWriteable>>() {
        @Override
        protected Map<String, ReadWriteable> initialValue() {
            return new ConcurrentHashMap<>();
        }
    };

    /**
     * Only the keys are used: pooled entries under these names survive close(String...), so the
     * standard streams are not reopened on the next access.
     */
    private static final Map<String, String> SPECIAL_FILES = new HashMap<>();

    static {
        SPECIAL_FILES.put("-", "");
        SPECIAL_FILES.put(STDNUL, "");
        SPECIAL_FILES.put(STDERR, "");
        SPECIAL_FILES.put(STDIN , "");
        SPECIAL_FILES.put(STDOUT, "");
    }

    /**
     * A PrintStream or PrintWriter argument is skipped, which keeps System.out and System.err
     * open. Every other argument is still tried after a failure, and only the first IOException is
     * thrown at the end.
     */
    public static void close(Closeable... io) throws IOException {
        IOException error = null;
        for (Closeable x : io) {
            try {
                boolean isSystemIO = x instanceof PrintStream
                        || x instanceof PrintWriter;
                if (!isSystemIO) {
                    x.close();
                }
            }
            catch (IOException e) {
                if (null == error) {
                    error = e;
                }
            }
        }
        if (null != error) {
            throw error;
        }
    }

    private final ConcurrentHashMap<String, Connectable> inetConnects = new ConcurrentHashMap<>();
    private final Map<String, TextReader> inputPool    = new ConcurrentHashMap<>();
    private final ReentrantLock SYNC = new ReentrantLock();
    private final Map<String, Writer>     outputPool   = new ConcurrentHashMap<>();

    /**
     * Closes the named streams. Streams of the special files ``-``, ``/dev/null``, ``/dev/stdin``,
     * ``/dev/stdout`` and ``/dev/stderr`` are closed but stay in the pool; the process's standard
     * output and error are only flushed.
     *
     * @param io names of the streams to close
     * @return 0; the first error is rethrown after all streams were tried
     * @throws IOException
     */
    public int close(String... io) throws IOException {
        IOException error = null;
        for (String x : io) {
            try {
                // The output pool is checked first, so for a name pooled both ways only the writer
                // is closed here.
                if (outputPool.containsKey(x)) {
                    close(outputPool.get(x));

                    if (!SPECIAL_FILES.containsKey(x)) {
                        outputPool.remove(x);
                    }
                }
                else if (inputPool.containsKey(x)) {
                    close(inputPool.get(x));
                    if (!SPECIAL_FILES.containsKey(x)) {
                        inputPool.remove(x);
                    }
                }
                // For an inet name the socket is closed and the name is dropped from both pools,
                // special or not, so the next access connects again through openInet.
                if (INET_SOCKETS.get().containsKey(x)) {
                    close(INET_SOCKETS.get().get(x));
                    INET_SOCKETS.get().remove(x);
                    outputPool.remove(x);
                    inputPool.remove(x);
                }
            }
            catch (IOException e) {
                if (null == error) {
                    error = e;
                }
            }
        }

        if (null != error) {
            throw error;
        }

        return CRET_ZERO;
    }

    /**
     * The pools are cleared after close, so special-file entries that close(String...) keeps are
     * removed too. Server connections are closed for all threads, but only the calling thread's
     * socket map is emptied.
     */
    public void closeAll() throws IOException {
        List<String> list = new ArrayList<>(inputPool.keySet());
        list.addAll(outputPool.keySet());
        String[] names = list.toArray(new String[0]);
        close(names);
        inputPool.clear();
        outputPool.clear();
        close(inetConnects.values().toArray(new Connectable[0]));
        inetConnects.clear();
        INET_SOCKETS.get().clear();
    }

    /**
     * Example: an empty array flushes only the process's stdout and stderr; {""} flushes every
     * pooled writer; {"a","b"} flushes the writers pooled as a and b and ignores names not in the
     * pool.
     */
    public int fflush(Object[] files) throws IOException {
        if (0 == files.length) {
            System.out.flush();
            System.err.flush();
        }
        else {
            if (1 == files.length && files[0].toString().isEmpty()) {
                for (Writer out : outputPool.values()) {
                    if (null != out) {
                        out.flush();
                    }
                }
            }
            else {
                for (Object o : files) {
                    Writer out = outputPool.get(String.valueOf(o));
                    if (null != out) {
                        out.flush();
                    }
                }
            }
        }
        return CRET_ZERO;
    }

    public TextReader getReader(String rid, String file) throws IOException {
        TextReader in = inputPool.get(file);

        // Inet names read the per-thread socket. The pooled reader is kept while it reads that
        // socket and replaced by a new one otherwise.
        if (IoConstants.START_WITH_INET_URL.matcher(file).find()) {
            ReadWriteable handle = openInet(file);
            if (null == in || in.source != handle.getInputStream()) {
                in = new TextReader(handle.getInputStream());
                inputPool.put(file, in);
            }
        }

        // On a miss the new reader is pooled under the requested name; "" and "-" recurse to
        // STDIN, so they share the one System.in reader, pooled under both names.
        if (null == in) {
            if (STDIN.equals(file)) {
                in = new TextReader(System.in);
            }
            else if (file.isEmpty() || "-".equals(file)) {
                in = getReader(rid, STDIN);
            }
            else {
                // With rid "|" the name is a command whose output is read; any other rid opens it
                // through Device.
                if ("|".equals(rid)) {
                    in = new TextReader(Command.processReader(file));
                }
                else {
                    in = new TextReader(Device.openInput(file));
                }
            }
            inputPool.put(file, in);
        }

        return in;
    }

    Writer getWriter(String rid, String file) throws IOException {
        Writer out = outputPool.get(file);
        // Every call with an inet name builds a new writer over the current thread's socket,
        // encoded with the charset Device gives for that name, and replaces the pooled one.
        if (IoConstants.START_WITH_INET_URL.matcher(file).find()) {
            ReadWriteable handle = openInet(file);
            String charset = Device.getCharset(file);
            out = new StreamWriter(handle.getOutputStream(), charset);
            outputPool.put(file, out);
        }
        if (null == out) {
            if (STDOUT.equals(file)) {
                // System.out is a PrintStream, so the PrintStream constructor is chosen and
                // closing this writer only flushes.
                out = new StreamWriter(System.out);
            }
            else if (STDERR.equals(file)) {
                out = new StreamWriter(System.err);
            }
            else if (file.isEmpty() || "-".equals(file)) {
                // "" and "-" resolve to the STDOUT writer, which ends up pooled under STDOUT and
                // under the requested name.
                out = getWriter("", STDOUT);
            }
            else {
                if ("|".equals(rid)) {
                    out = Command.processWriter(file);
                }
                else {
                    out = Device.openOutput(rid, file);
                }
            }
            outputPool.put(file, out);
        }
        return out;
    }

    public boolean noStream(String io) {
        return !inputPool.containsKey(io) && !outputPool.containsKey(io);
    }

    /**
     * Under the lock, a socket this thread already holds is returned. Otherwise the shared
     * connection is reused or opened, and only an InetServerSocket is shared; putIfAbsent makes a
     * thread that lost the race use the stored server.
     */
    private ReadWriteable openInet(String file) throws IOException {
        SYNC.lock();
        Connectable conn;
        try {
            ReadWriteable socs = INET_SOCKETS.get().get(file);
            if (null != socs) {
                return socs;
            }
            conn = inetConnects.get(file);
            if (null == conn) {
                conn = InetHelper.open(file);
                if (conn instanceof InetServerSocket) {
                    Connectable conx = inetConnects.putIfAbsent(file, conn);
                    if (null != conx) {
                        conn = conx;
                    }
                }
            }
        }
        finally {
            SYNC.unlock();
        }

        // connect runs after the lock is released, so a waiting connect does not block other
        // threads opening inet names; the socket is stored for this thread only.
        ReadWriteable socs = conn.connect();
        INET_SOCKETS.get().put(file, socs);
        return socs;
    }

    /**
     * An IOException from getWriter propagates, but a failing write or flush is reported on
     * System.err and gives -1. The flush after each write sends the value out at once.
     */
    public int print(String rid, String file, String value) throws IOException {
        Writer out = getWriter(rid, file);
        try {
            out.write(value);
            out.flush();
        }
        catch (IOException e) {
            System.err.println("plus.Io.print: " + e.getMessage());
            return -1;
        }
        return CRET_ZERO;
    }
}
