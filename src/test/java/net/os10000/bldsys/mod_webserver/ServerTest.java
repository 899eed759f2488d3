/*
 * Checks how the web server maps request paths to servlets and how its replace helper substitutes
 * text. Each Named servlet answers with its own name, so the body of a GET shows which mapping
 * won. The server reads host and port from the shared settings, so those are written and loaded
 * before it is built.
 */
package net.os10000.bldsys.mod_webserver;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Named extends HttpServlet
    {
        String name;

        Named(String name) { this.name = name; }

        public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
        {
            res.getWriter().print(name);
        }
    }

    static String get(int port, String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
        // The delimiter "\A" matches only at the start of input, so the Scanner returns the whole
        // body as one token.
        return(new Scanner(c.getInputStream()).useDelimiter("\\A").next());
    }

    @Test
    public void add_servlet_maps_files_exactly_other_paths_with_all_below_and_slash_as_default() throws Exception
    {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        File settings = tmp.newFile();
        FileWriter fw = new FileWriter(settings);
        fw.write("net.os10000.bldsys.mod_webserver.Server.host=127.0.0.1\nnet.os10000.bldsys.mod_webserver.Server.port=" + port + "\n");
        fw.close();
        Properties.load(settings.getPath());
        Server server = new Server(new Logger(null), "net/os10000/bldsys/app_infopack/data");
        // A path ending in a file name is matched exactly, "/pre" takes itself and everything
        // below it, and "/" takes whatever else is left.
        server.addServlet("/op/list.html", new Named("file"));
        server.addServlet("/pre", new Named("prefix"));
        server.addServlet("/", new Named("default"));
        server.start();
        try
        {
            assertEquals("file", get(port, "/op/list.html"));
            // "list.html2" is not the exact mapped path, so it falls through to the default.
            assertEquals("default", get(port, "/op/list.html2"));
            assertEquals("default", get(port, "/op/other.html"));
            assertEquals("prefix", get(port, "/pre/Page.html"));
            assertEquals("prefix", get(port, "/pre/a/b"));
            // "/prefix" only shares letters with "/pre" and is not below it, so the default
            // answers.
            assertEquals("default", get(port, "/prefix"));
            assertEquals("default", get(port, "/"));
        }
        finally { server.server.stop(); }
    }

    @Test
    public void replace_puts_values_in_literally()
    {
        // "$1" and the backslash are special in regex replacement strings; replace must insert
        // them literally at every occurrence.
        assertEquals("a $1 \\x b $1 \\x", Server.replace("a _M_ b _M_", "_M_", "$1 \\x"));
    }
}
