/*
 * Renders wiki text with a radeox engine built on Server.myContext and checks the links it adds:
 * CamelCase words link to pages, %attach=…% marks link to files, radeox's own markup still works,
 * and CamelCase inside a URL stays part of that URL.
 */
package net.os10000.bldsys.mod_wiki_render;

import static org.junit.Assert.*;

import org.radeox.engine.BaseRenderEngine;
import org.radeox.engine.context.BaseRenderContext;

import org.junit.Test;

public class ServerTest
{
    static String render(String text)
    {
        return(new BaseRenderEngine(new Server.myContext()).render(text, new BaseRenderContext()));
    }

    @Test
    public void camel_case_words_link_to_pages_and_attach_marks_to_files()
    {
        String html = render("See OtherPage, not lowercase or Single.\n%attach=otherpage_a_b.txt%");
        // "lowercase" and "Single" have no second capital letter, so they stay plain text.
        assertTrue(html, html.contains("See <a href=\"../render/OtherPage.html\">OtherPage</a>, not lowercase or Single."));
        assertTrue(html, html.contains("<a href=\"../files/otherpage_a_b.txt\">otherpage_a_b.txt</a>"));
        assertTrue("radeox's own markup stays", render("__bold__ text").contains("<b class=\"bold\">bold</b>"));
    }

    @Test
    public void camel_case_inside_a_url_stays_part_of_the_url()
    {
        String html = render("http://example.org/SomePage");
        assertTrue(html, html.contains("href=\"http://example.org/SomePage\""));
        assertFalse(html, html.contains("../render/"));
    }
}
