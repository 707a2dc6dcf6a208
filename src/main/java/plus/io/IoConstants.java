/*
 * Shared settings for the io package: charset names, buffer sizes, the platform line separator,
 * and the pattern that tells inet names from file names.
 */
package plus.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class IoConstants {
    private IoConstants() {
    }

    static final String CHARSET_UTF8_NAME = StandardCharsets.UTF_8.name();
    static final String CHARSET_DEFAULT_NAME = Charset.defaultCharset().name();

    static final int DEFAULT_BYTE_BUFFER_SIZE    = 8 * 1024;
    static final int DEFAULT_CHAR_BUFFER_SIZE    = 4 * 1024;

    static final String PLATFORM_LINE_SEPARATOR  = System.getProperty("line.separator");

    static final String SCHEME_URL_FILE = "file";
    static final Pattern START_WITH_INET_URL = Pattern.compile("^(file://)?/inet/");
}
