package plus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.lang.ProcessBuilder.Redirect;

/**
 * Runs command lines with {@code sh -c}, reading their output or writing their input.
 */
final class Command {
    private Command() {
    }

    private static ProcessBuilder shell(String command) {
        return new ProcessBuilder("sh", "-c", command).redirectError(Redirect.INHERIT);
    }

    /**
     * Runs the command with an empty standard input and gives its standard output.
     */
    static InputStream processReader(String command) throws IOException {
        Process process = shell(command).start();
        process.getOutputStream().close();
        return process.getInputStream();
    }

    /**
     * Runs the command and gives a writer to its standard input; its output goes to this
     * process's standard output. Closing the writer ends the input and waits for the command to
     * exit.
     */
    static Writer processWriter(String command) throws IOException {
        Process process = shell(command).redirectOutput(Redirect.INHERIT).start();
        return new StreamWriter(process.getOutputStream()) {
            @Override
            public void close() throws IOException {
                super.close();
                try {
                    process.waitFor();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException(command);
                }
            }
        };
    }
}
