package net.os10000.bldsys.lib_apache_commons_logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
            Logger.out = out;
            Logger.err = err;
            Appender.logger = null;
        }
        // loglnts: a time stamp, then the event's NDC and message
        assertTrue(console.toString(), console.toString().matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*a line for the log\r?\n"));
    }
}
