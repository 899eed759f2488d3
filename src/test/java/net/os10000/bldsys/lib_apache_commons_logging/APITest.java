/*
 * Checks the bridge between log4j and the project's Logger. The first test captures the console,
 * routes System.out through log4j to Appender.logger and expects a time-stamped line; the second
 * has API.init write events to a file. Each resets in finally the static fields it changed, since
 * they stay in place for all later code in the JVM.
 */
package net.os10000.bldsys.lib_apache_commons_logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import net.os10000.bldsys.lib_logger.Logger;

import org.junit.Test;

public class APITest {

    @Test
    public void stdout_reaches_the_logger_through_log4j_and_the_logger_prints_to_the_console() {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            API.init(null);
            Appender.logger = new Logger(null);
            API.catch_std_streams();
            System.out.println("a line for the log");
        } finally {
            System.setOut(out);
            System.setErr(err);
            // Both the System streams and Logger's static streams are put back, so later output
            // goes to the real console and not into the capture.
            Logger.out = out;
            Logger.err = err;
            Appender.logger = null;
        }
        // loglnts: a time stamp, then the event's NDC and message
        assertTrue(console.toString(), console.toString().matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*a line for the log\r?\n"));
    }

    @Test
    public void the_log_file_gets_a_line_for_each_event_and_objects_are_logged_too() throws Exception {
        File f = File.createTempFile("api", ".log");
        f.deleteOnExit();
        try {
            API.init(f.getPath());
            org.apache.log4j.Logger.getRootLogger().warn("first");
            // The message here is not a String, so the file line must carry the object's text.
            org.apache.log4j.Logger.getRootLogger().warn(new StringBuffer("second"));
        } finally {
            Appender.logwriter = null;
        }
        // With limit -1 the empty piece after the last newline is kept, so two lines each ending
        // in "\n" give exactly 3 pieces.
        String[] lines = new String(Files.readAllBytes(f.toPath())).split("\n", -1);
        assertEquals(3, lines.length);
        assertTrue(lines[0].endsWith(" first") && lines[1].endsWith(" second"));
    }
}
