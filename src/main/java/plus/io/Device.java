package plus.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Opens files, named by their path or as a file:// URL, for reading and writing.
 */
final class Device {
    private Device() {
    }

    private static final String FILE_URL_PREFIX = IoConstants.SCHEME_URL_FILE + "://";

    /**
     * Gives the path of a file name, without the file:// prefix of a URL.
     */
    private static String path(String file) {
        return file.startsWith(FILE_URL_PREFIX) ? file.substring(FILE_URL_PREFIX.length()) : file;
    }

    /**
     * Gives the name of the charset used for text written to the named file.
     */
    static String getCharset(String file) {
        return IoConstants.CHARSET_DEFAULT_NAME;
    }

    /**
     * Opens the named file for reading.
     */
    static InputStream openInput(String file) throws IOException {
        return new FileInputStream(path(file));
    }

    /**
     * Opens the named file for writing: rid ">>" appends, any other rid truncates.
     */
    static Writer openOutput(String rid, String file) throws IOException {
        boolean append = ">>".equals(rid);
        return new StreamWriter(new FileOutputStream(path(file), append), getCharset(file));
    }
}
