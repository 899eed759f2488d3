/*
 * Builds a single HTML page that holds an outline of the wiki followed by each listed page
 * rendered in turn. The outline follows CamelCase links depth-first from WelcomePage through
 * make_outline_page. One seen set is shared across the whole walk, so a page is expanded at most
 * once. make_body then appends the Render servlet's body for each page in page_list.
 */
package net.os10000.bldsys.app_infopack;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import net.os10000.bldsys.lib_logger.Logger;

public class ServOnepage extends Serv
{
    protected static final String[] my_options = { "ZIP",
                                                   "search" };

    public ServOnepage( Logger logger,
                        String pfx_data )
    {
        super(logger, pfx_data, "Onepage", "_TITLE_", my_options);
    }

    /**
     * Returns every CamelCase match in the page text in order of appearance, duplicates included.
     */
    public List links(String page)
    {
        List res = new LinkedList();
        Matcher m = CamelCase.matcher(read_page(page));

        while (m.find())
        {
            String ref = m.group();
            res.add(ref);
        }

        return(res);
    }

    public String make_link(String page)
    {
        String content = read_page(page);
        String label = get_label(content);
        String desc = "";

        if (label != null)
        {
            String sub_label = get_sub_label(content);
            if (sub_label != null)
                label += " / " + sub_label;

            desc = " -- " + label;
        }

        return("<a href=\"../render/" + page + ".html\">" + page + desc + "</a>");
    }

    /**
     * Emits an li for page with a nested ul of its links. Links already in seen, or repeated later
     * in the same page, appear in parentheses and are not expanded. Example: WelcomePage linking
     * A, B, A expands A and B and shows the second A as (A).
     */
    public String make_outline_page(String indent, String page, Set seen)
    {
        seen.add(page);

        String res = "";
        List links = links(page);
        Set done = new HashSet();
        Iterator i = links.iterator();

        while (i.hasNext())
        {
            String link = (String)i.next();

            if (seen.contains(link))
                done.add(link);
        }

        // All links are claimed before any recursion. A child that links to one of its siblings
        // therefore shows that sibling in parentheses, which keeps each page expanded at most once
        // and lets the recursion end.
        seen.addAll(links);

        i = links.iterator();

        while (i.hasNext())
        {
            String link = (String)i.next();

            if (done.contains(link) == false) res += make_outline_page(indent + "    ", link, seen);
            else res += indent + "<li>(" + make_link(link) + ")</li>";

            done.add(link);
        }

        if (res.length() > 0) res = indent + "<ul>\n" + res + indent + "</ul>\n";

        return(indent + "<li>" + make_link(page) + "\n" + res + indent + "</li>\n");
    }

    public String make_outline()
    {
        Set seen = new HashSet();
        return("<h1>Outline</h1>\n" +
               "<ul>\n" +
               make_outline_page("", "WelcomePage", seen) +
               "</ul>\n" +
               "<hr>\n");
    }

    public String make_body(String title, String page)
    {
        Serv render = (Serv)servlets.get("Render");
        String body = make_outline(), sep = "";
        Set page_list = page_list();
        Iterator i = page_list.iterator();

        while (i.hasNext())
        {
            String tl = (String)i.next();
            String pg = render.make_body(tl, "");

            body += sep + pg;
            sep = "<hr>\n";
        }

        return(body);
    }
}
