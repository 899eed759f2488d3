/*
 * Adapts log4j to this program's own outputs: each event's NDC and rendered message, with newlines
 * flattened to spaces, go to the lib_logger Logger and to a Writer when those static fields are
 * set, and the file is flushed after each line. Filters, layouts, error handlers and names are
 * ignored. getName always returns a fixed string, and any failure while writing is swallowed, so
 * logging never throws into the caller.
 */
package net.os10000.bldsys.lib_apache_commons_logging;

import java.io.Writer;

import net.os10000.bldsys.lib_logger.Logger;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Define an Appender implementation to use with logging.
 * <p>
 * It logs into a file and the net/os10000/bldsys/lib_logger/Logger if either
 * has been initialised.
 * </p>
 */
public class Appender implements org.apache.log4j.Appender {

    /**
     * Shared by every instance. API.init sets it when given a file name that opens, and while it
     * is null no file output happens.
     */
    public static Writer logwriter = null;
    public static Logger logger = null;

    @Override
    public void addFilter(Filter f) {
        return;
    }

    @Override
    public void clearFilters() {
        return;
    }

    @Override
    public void close() {
        return;
    }

    @Override
    public void doAppend(LoggingEvent e) {
        try {
            if (logger != null) {
                logger.loglnts(e.getNDC() + " " + e.getRenderedMessage().replace('\n', ' '));
            }
            if (logwriter != null) {
                logwriter.write(e.getNDC() + " " + e.getRenderedMessage().replace('\n', ' ') + "\n");
                logwriter.flush();
            }
        } catch (Exception ex) {
            // Shouldn't really throw an exception
            // Just ignore
        }
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return null;
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public Layout getLayout() {
        return null;
    }

    @Override
    public String getName() {
        return "quentin";
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void setErrorHandler(ErrorHandler eh) {
        return;
    }

    @Override
    public void setLayout(Layout l) {
        return;
    }

    @Override
    public void setName(String n) {
        return;
    }
}
