/*
 * Collects written bytes into a line buffer and, on each newline, sends the buffered text to the
 * log4j logger at the level fixed at construction, then empties the buffer.
 */
package net.os10000.bldsys.lib_apache_commons_logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An OutputStream that logs each line written to it at one level.
 */
public class LoggingOutputStream extends OutputStream {

    private Logger logger;
    private Level level;
    private ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            // toString decodes with the platform default charset; only a carriage return right
            // before the newline is dropped, so CRLF input logs as one clean line.
            logger.log(level, line.toString().replaceFirst("\r$", ""));
            line.reset();
        } else {
            line.write(b);
        }
    }
}
