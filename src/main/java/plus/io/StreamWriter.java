/*
 * Adapts either a raw OutputStream or a PrintStream to Writer. In raw mode each string is encoded
 * with charsetName and written as bytes. In print mode the PrintStream does its own encoding, and
 * close only flushes, so the process's standard streams stay open. Exactly one of out and print is
 * non-null, and each method checks out first.
 */
package plus.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

public class StreamWriter extends Writer {

    private final String charsetName;

    private final PrintStream   print;
    private final OutputStream  out   ;

    StreamWriter(OutputStream out, String charsetName) {
        this.charsetName = charsetName;

        this.out = out;
        this.print = null;
    }

    /**
     * Strings are encoded with the platform default charset.
     */
    StreamWriter(OutputStream out) {
        this.charsetName = Charset.defaultCharset().name();

        this.out = out;
        this.print = null;
    }

    StreamWriter(PrintStream out) {
        // The null charset is never read, because write takes the print branch whenever out is
        // null.
        this.charsetName = null;

        this.out = null;
        this.print = out;
    }

    private void put(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void close() throws IOException {
        if (null != out) {
            out.close();
        }
        else {
            print.flush();
        }
    }

    @Override
    public void flush() throws IOException {
        if (null != out) {
            out.flush();
        }
        else {
            print.flush();
        }
    }

    @Override
    public void write(@NotNull String s) throws IOException {
        if (null != out) {
            put(s.getBytes(charsetName));
        }
        else {
            print.print(s);
        }
    }

    @Override
    public void write(@NotNull char[] buf, int off, int len) throws IOException {
        write(String.valueOf(buf, off, len));
    }

    @Override
    public void write(int b) throws IOException {
        // The low 16 bits are the character; it goes through write(String) so it uses the same
        // encoding.
        write(String.valueOf((char) b));
    }

}
