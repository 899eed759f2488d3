/*
 * Answers every request, whatever its method or path, with a redirect to one fixed target.
 */
package net.os10000.bldsys.mod_webserver;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet
{
    String target;

    public RedirectServlet(String target)
    {
        this.target = target;
    }

    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        // The container resolves a relative target against the request URL.
        res.sendRedirect(target);
    }
}
