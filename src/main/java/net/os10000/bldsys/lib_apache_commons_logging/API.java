package net.os10000.bldsys.lib_apache_commons_logging;

import java.io.FileWriter;
import java.io.PrintStream;
import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class API {


    /**
     * This initialises a default log4j.
     */
    public static void init(String fn) {

        // A null name means no log file. If the file cannot be opened, logwriter keeps its
        // previous value, and file logging stays off if it was never set.
        if (fn != null) {
            try {
                Appender.logwriter = new FileWriter(fn);
            } catch (Exception e) {
                // If we can't open the file it doesn't matter.
            }
        }

        // If log4j not set up in properties, configure with XML.
        if (System.getProperty("log4j.configuration") == null) {
            // configure with /net/.../log4j.xml stored in jar.
           String res_fn = "/net/os10000/bldsys/lib_apache_commons_logging/data/log4j.xml";
           URL url = API.class.getResource(res_fn);
           DOMConfigurator.configure(url);
        }
    }
    public static void catch_std_streams() {
        // Divert Java standard i/o to logging, out to warn and err to error, so that nothing is lost.
        Logger logger = Logger.getRootLogger();
        LoggingOutputStream los;
        los = new LoggingOutputStream(logger, Level.WARN);
        // The original console streams are saved before being replaced. Calling this twice would
        // save the diverted streams as the originals.
        net.os10000.bldsys.lib_logger.Logger.out = System.out;
        System.setOut(new PrintStream(los, true));
        los = new LoggingOutputStream(logger, Level.ERROR);
        net.os10000.bldsys.lib_logger.Logger.err = System.err;
        System.setErr(new PrintStream(los, true));
    }
}
