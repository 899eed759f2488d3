package net.os10000.bldsys.mod_webserver;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpServlet;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class Server
{
    Logger logger;
    org.eclipse.jetty.server.Server server;
    ServletContextHandler context;

    public Server(Logger logger, String pfx_data)
    {
        Class cls = Server.class;
        String host = Properties.get(cls, "host", "0.0.0.0");
        int port = Integer.parseInt(Properties.get(cls, "port", "8080"));

        this.logger = logger;
        server = new org.eclipse.jetty.server.Server(new InetSocketAddress(host, port));
        context = new ServletContextHandler();
        context.setContextPath("/");
        server.setHandler(context);

        // /jar/NAME serves the class-path resource pfx_data/webroot/NAME as it is
        ServletHolder jar = new ServletHolder(new DefaultServlet());
        // If pfx_data/webroot is not on the class path, getResource returns null and the
        // constructor throws NullPointerException.
        jar.setInitParameter("resourceBase", cls.getClassLoader().getResource(pfx_data + "/webroot").toExternalForm());
        // Only the part after /jar/ forms the resource path, so /jar/a.css reads webroot/a.css.
        jar.setInitParameter("pathInfoOnly", "true");
        jar.setInitParameter("dirAllowed", "false");
        context.addServlet(jar, "/jar/*");
    }

    // a path that names a file is mapped exactly, "/" is the default, any other path takes everything under it
    public void addServlet(String path, HttpServlet servlet)
    {
        boolean file = path.lastIndexOf('.') > path.lastIndexOf('/');
        String spec = (file || path.equals("/")) ? path : path + "/*";

        context.addServlet(new ServletHolder(servlet), spec);
    }

    public void start()
    {
        try
        {
            server.start();
            logger.logln("serving on " + server.getURI());
        }
        catch (Exception e) { logger.log_stacktrace(e); }
    }

    public static String replace(String text, String marker, String value)
    {
        return(text.replace(marker, value));
    }
}
