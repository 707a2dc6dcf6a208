package plus.io;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads text from a byte stream (standard input, a file, a command's output or a socket) in the
 * default charset.
 */
public class TextReader extends BufferedReader {

    /**
     * The byte stream that is read.
     */
    final InputStream source;

    TextReader(InputStream in) {
        super(new InputStreamReader(in, Charset.defaultCharset()), IoConstants.DEFAULT_CHAR_BUFFER_SIZE);
        this.source = in;
    }
}
