/*
 * Serves the search page. The words parameter is compiled as a case-insensitive, multiline regular
 * expression and run over every stored page. Each match is shown in bold with up to show_chars
 * characters of text on either side, and all user and page text goes through html_escape before
 * output. The result ends with a form that posts the same expression to the layout-search PDF
 * operation, and make_page fills the shared template's placeholders around it.
 */
package net.os10000.bldsys.app_infopack;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class ServSearch extends Serv
{
    /**
     * Read once in the constructor from the properties for this class, with a default of 50; a
     * value that is not a number makes parseInt throw NumberFormatException.
     */
    int show_chars;       // add SOME characters before/after

    protected static final String[] my_options = { "ZIP",
                                                   "search" };

    public ServSearch( Logger logger,
                       String pfx_data )
    {
        super(logger, pfx_data, "Search", "_TITLE_", my_options);

        Class cls = this.getClass();

        show_chars = Integer.parseInt(Properties.get(cls, "show_chars", "50"));
    }

    // escape HTML special characters so user input is shown as text
    static String html_escape(String s)
    {
        if (s == null) return(null);

        StringBuilder sb = new StringBuilder();

        // Each of the five special characters is replaced by its entity and every other character
        // is copied unchanged, so a<b becomes a&lt;b.
        for (int k = 0; k < s.length(); k++)
        {
            char ch = s.charAt(k);

            if      (ch == '&')  sb.append("&amp;");
            else if (ch == '<')  sb.append("&lt;");
            else if (ch == '>')  sb.append("&gt;");
            else if (ch == '"')  sb.append("&quot;");
            else if (ch == '\'') sb.append("&#39;");
            else sb.append(ch);
        }

        return(sb.toString());
    }

    String do_find(String exp)
    {
        int flags = Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
        // An invalid pattern makes Pattern.compile throw PatternSyntaxException, which is not
        // caught here.
        Pattern p = Pattern.compile(exp, flags);
        String body = "<p>You are searching for the expression: <b class=\"bold\">" + html_escape(exp) + "</b></p>\n";
        Set page_list = page_list();
        Iterator i = page_list.iterator();

        while (i.hasNext())
        {
            String pg = (String)i.next();
            // The page name is prepended so that titles can match too, and snippets near the start
            // of a page include the name.
            String content = pg + "\n" + read_page(pg);
            int max = content.length();
            Matcher m = p.matcher(content);

            while (m.find())
            {
                int beg = m.start();
                int len = m.group().length();
                // Example with show_chars 50: a 4-character match at offset 10 gives bfr of -40,
                // clipped to 0, and aft of 64, clipped to the content length if that is shorter.
                // a, b and c are then the text before the match, the match itself and the text
                // after it.
                int bfr = beg - show_chars; if (bfr < 0) bfr=0;
                int aft = beg + len + show_chars; if (aft > max) aft=max;
                String a = content.substring(bfr, beg);
                String b = content.substring(beg, beg + len);
                String c = content.substring(beg + len, aft);

                body += "<hr>\n" +
                        "<p><a href=\"../render/" + html_escape(pg) + ".html\">" + html_escape(pg) + "</a>:<br></p>\n" +
                        "<p>" + html_escape(a) +
                        "<b class=\"bold\">" + html_escape(b) + "</b>" +
                        html_escape(c) + "</p>" +
                        "\n";
            }
        }

        // The words field is pre-filled with the escaped expression so the layout request searches
        // the same terms.
        body += "<hr>\n" +
                "produce layout from selected articles: " +
                "<form action=\"../operations/layout-search.pdf\" method=\"post\" enctype=\"application/x-www-form-urlencoded\">" +
                "<ul>\n" +
                "<li>font: <select name=\"font\"><option>4pt</option><option>5pt</option><option>6pt</option><option>7pt</option><option>8pt</option><option>9pt</option><option selected>10pt</option><option>11pt</option><option>12pt</option></select></li>" +
                "<li>paper: <select name=\"paper\"><option>A4</option><option>A3</option><option>A2</option><option>A1</option><option>A0</option></select></li>" +
                "<li>links: <select name=\"inclusion\"><option selected>include dangling links</option><option>exclude dangling links</option></select></li>" +
                "<li>words: <input type=\"text\" name=\"words\" value=\"" + html_escape(exp) + "\"></input></li>" +
                "<li>include pages: <input type=\"text\" name=\"inc\" value=\"\"></input></li>" +
                "<li>exclude pages: <input type=\"text\" name=\"exc\" value=\"\"></input></li>" +
                "<li><input type=\"submit\" name=\"s\" value=\"make PDF\"></input></li>" +
                "</ul>\n" +
                "</form>";

        return(body);
    }

    public byte[] make_page(HttpServletRequest req, String[] options) throws ServletException, IOException
    {
        String w[] = req.getParameterValues("words");
        String words = (w == null) ? null : w[0];
        // Without a words parameter no search runs, and the page shows only its header and footer
        // around an empty body.
        String body = (words == null) ? "" : do_find(words);
        String header = make_header("Search", options);

        String title = "Search";
        String footer = make_footer();
        // page is the template held by the superclass. Each placeholder is replaced with the
        // mod_webserver helper, and _STATUS_ is cleared.
        String out_page = page;

        out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_HEADER_", header);
        out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_FOOTER_", footer);
        out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_TITLE_", title);
        out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_BODY_", body);
        out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_PAGE_", title);
        out_page = net.os10000.bldsys.mod_webserver.Server.replace(out_page, "_STATUS_", "");

        // getBytes encodes with the platform default charset.
        return(out_page.getBytes());
    }
}
