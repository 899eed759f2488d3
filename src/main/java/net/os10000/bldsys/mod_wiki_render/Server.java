/*
 * Supplies a radeox initial render context whose input and output locales are both the
 * language-only locale "infopack"; the outer class has no members of its own.
 */
package net.os10000.bldsys.mod_wiki_render;

import java.util.Locale;

import org.radeox.api.engine.context.RenderContext;
import org.radeox.engine.context.BaseInitialRenderContext;

public class Server
{
    // radeox's markup with the InfoPack rules of radeox_markup_infopack.properties
    public static class myContext extends BaseInitialRenderContext
    {
        public myContext()
        {
            Locale infopack = new Locale("infopack");

            set(RenderContext.INPUT_LOCALE, infopack);
            set(RenderContext.OUTPUT_LOCALE, infopack);
        }
    }
}
