package example;

import java.io.IOException;

import plus.io.Io;
import plus.io.TextReader;

/**
 * Prints the lines of a file (standard input for "-") and sends them through the command sort.
 */
public class Example {
    public static void main(String[] args) throws IOException {
        Io io = new Io();
        TextReader in = io.getReader("", args[0]);
        String line;
        while (null != (line = in.readLine())) {
            io.print("", "-", line + "\n");
            io.print("|", "sort", line + "\n");
        }
        io.closeAll();
    }
}
