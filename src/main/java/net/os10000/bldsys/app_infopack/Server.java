/*
 * Starts the InfoPack wiki web application. It creates a mod_webserver server and maps each URL
 * path to a servlet instance, all sharing the same logger and data directory prefix. Page views
 * and edits live under /render, /modify, /save, /backlinks, /attach and /files, and site-wide
 * actions live under /operations. The bare root redirects to the WelcomePage render.
 */
package net.os10000.bldsys.app_infopack;

import net.os10000.bldsys.lib_apache_commons_logging.API;
import net.os10000.bldsys.lib_apache_commons_logging.Appender;
import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.mod_webserver.RedirectServlet;

public class Server
{
    net.os10000.bldsys.mod_webserver.Server server;

    public Server(Logger logger, String pfx_data)
    {
        server = new net.os10000.bldsys.mod_webserver.Server(logger, pfx_data);

        server.addServlet("/operations/list.html",       new ServList(logger, pfx_data));
        server.addServlet("/operations/layout.pdf",      new ServLayout(logger, pfx_data));
        server.addServlet("/operations/onepage.html",    new ServOnepage(logger, pfx_data));
        server.addServlet("/operations/infopack.zip",    new ServZIPpages(logger, pfx_data));
        server.addServlet("/operations/search.html",     new ServSearch(logger, pfx_data));
        server.addServlet("/operations/layout-search.pdf", new ServLayoutSearch(logger, pfx_data));
        server.addServlet("/render",                     new ServRender(logger, pfx_data));
        server.addServlet("/modify",                     new ServModify(logger, pfx_data));
        server.addServlet("/save",                       new ServSave(logger, pfx_data));
        server.addServlet("/backlinks",                  new ServBacklinks(logger, pfx_data));
        server.addServlet("/attach",                     new ServAttach(logger, pfx_data));
        server.addServlet("/files",                      new ServFile(logger, pfx_data));

        // Browser icon requests are answered with a redirect to the packaged copyleft image.
        server.addServlet("/favicon.ico",                new RedirectServlet("/jar/copyleft.gif"));
        server.addServlet("/",                           new RedirectServlet("/render/WelcomePage.html"));
    }

    public void start()
    {
        server.start();
    }

    public static void main(String[] args)
    {
        // Properties must be loaded before any servlet is built, because ServSearch reads
        // show_chars in its constructor.
        Properties.load("app_infopack.properties");
        Logger my_logger = new Logger("InfoPack Application");
        API.init(null);
        // The commons-logging appender is pointed at this logger before the servlets are created
        // and the server starts.
        Appender.logger = my_logger;
        Server s = new Server(my_logger, "net/os10000/bldsys/app_infopack/data");

        s.start();
        my_logger.logln("done.");
    }
}
