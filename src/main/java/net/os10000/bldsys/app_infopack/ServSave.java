/*
 * Stores the posted content of a wiki page, taking the title from the last path segment of the
 * URI. service handles GET, POST and HEAD, answers any other method with 501, and after saving
 * redirects the browser to the rendered page. make_page saves the same way but returns the Render
 * servlet's output instead.
 */
package net.os10000.bldsys.app_infopack;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;

public class ServSave extends Serv
{
    private static final String[] my_options = { "ZIP",
                                                 "search" };

    public ServSave( Logger logger,
                     String pfx_data )
    {
        super(logger, pfx_data, "Save", "_TITLE_", my_options);
    }

    public byte[] make_page(HttpServletRequest req, String[] options) throws ServletException, IOException
    {
        String uri = req.getRequestURI();

        if (uri.endsWith(".html") == false) throw(new ServletException("uri=" + uri + ", should end on '.html'!"));

        // Example: for /save/FooBar.html, beg is 6 and end is the length minus the five characters
        // of .html, so title is FooBar.
        int beg = uri.lastIndexOf('/') + 1;
        int end = uri.length() - 5;
        String title = uri.substring(beg, end);
        String c[] = req.getParameterValues("content");
        // Only the first content value is used; a missing parameter passes null to write_page.
        String content = (c == null) ? null : c[0];

        write_page(title, content);

        Serv render = (ServRender)servlets.get("Render");
        return(render.make_page(req, render.my_options));
    }

    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        String method = req.getMethod();
        boolean headOnly;

        if      (method.equalsIgnoreCase("get"))  headOnly = false;
        else if (method.equalsIgnoreCase("post")) headOnly = false;
        else if (method.equalsIgnoreCase("head")) headOnly = true;
        else
        {
            res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }

        String uri = req.getRequestURI();

        if (uri.endsWith(".html") == false) throw(new ServletException("uri=" + uri + ", should end on '.html'!"));

        int beg = uri.lastIndexOf('/') + 1;
        int end = uri.length() - 5;
        String title = uri.substring(beg, end);
        String c[] = req.getParameterValues("content");
        String content = (c == null) ? null : c[0];

        write_page(title, content);
        // The relative target resolves against the /save/ path to the matching /render/ page.
        res.sendRedirect("../render/" + title + ".html");
    }
}
