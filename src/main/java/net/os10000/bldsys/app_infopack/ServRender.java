/*
 * Turns stored wiki text into HTML with a Radeox render engine and places it under a heading that
 * links to the page's backlinks view. Other servlets, such as the one-page and ZIP exports, reuse
 * this output through make_body and render_page.
 */
package net.os10000.bldsys.app_infopack;

import net.os10000.bldsys.lib_logger.Logger;

import org.radeox.api.engine.RenderEngine;
import org.radeox.api.engine.context.RenderContext;
import org.radeox.engine.BaseRenderEngine;
import org.radeox.engine.context.BaseRenderContext;

public class ServRender extends Serv
{
    RenderEngine engine;

    public String wiki_markup(String x)
    {
        // A fresh context is built on every call, while the engine is created once in the
        // constructor and shared.
        RenderContext context = new BaseRenderContext();
        return(engine.render(x, context));
    }

    protected static final String[] my_options = { "edit",
                                                   "attach",
                                                   "ZIP",
                                                   "search" };

    public ServRender( Logger logger,
                       String pfx_data )
    {
        super(logger, pfx_data, "Render", "_TITLE_", my_options);

        net.os10000.bldsys.mod_wiki_render.Server.myContext ctx = new net.os10000.bldsys.mod_wiki_render.Server.myContext();
        engine = new BaseRenderEngine(ctx);
    }
    
    public String make_body(String title, String page)
    {
        String text = read_page(title);
        String body = "<h1><a href=\"../backlinks/" + title + ".html\">" + title + "</a></h1>" +
                      "<br>" +
                      wiki_markup(text);
        return(body);
    }
}
