/*
 * Packs a static copy of the wiki into an in-memory ZIP under an infopack/ folder. It holds the
 * webroot stylesheet, image and index, a render page and a backlinks page for every stored page,
 * every attachment, and the list, layout PDF and one-page operations. Each generated entry comes
 * from the matching servlet, looked up by name in servlets. Entry paths mirror the server's URL
 * layout, so relative links keep working once the archive is unpacked.
 */
package net.os10000.bldsys.app_infopack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

public class ServZIPpages extends Serv
{
    protected static final String[] my_options = {  };

    public ServZIPpages( Logger logger,
                         String pfx_data )
    {
        super(logger, pfx_data, "ZIPpages", "_TITLE_", my_options);
    }

    void write_jar_entry(ZipOutputStream zs, String src, String dst) throws IOException
    {
        // The resource is fetched as a String and re-encoded with getBytes in the platform
        // charset.
        String data = fetch("webroot/" + src);
        zs.putNextEntry(new ZipEntry("infopack/" + dst));
        zs.write(data.getBytes());
    }

    /**
     * Entries under jar/ hold the stylesheet and image, while index.html sits directly under
     * infopack/.
     */
    void write_jar_entries(ZipOutputStream zs) throws IOException
    {
        write_jar_entry(zs, "format.css",    "jar/format.css");
        write_jar_entry(zs, "copyleft.gif",  "jar/copyleft.gif");
        write_jar_entry(zs, "index.html",    "index.html");
    }

    void write_render_pages(ZipOutputStream zs) throws IOException
    {
        Serv render;
        Set ps;
        Iterator i;

        render = (Serv)servlets.get("Render");
        ps = page_list();
        i = ps.iterator();

        while (i.hasNext())
        {
            String tl = (String)i.next();

            zs.putNextEntry(new ZipEntry("infopack/render/" + tl + ".html"));
            // Render is given this servlet's empty option list, not its own.
            zs.write(render.render_page(tl, my_options));
        }
    }

    void write_backlink_pages(ZipOutputStream zs) throws IOException
    {
        Serv backlinks;
        Set ps;
        Iterator i;

        backlinks = (Serv)servlets.get("Backlinks");
        ps = page_list();
        i = ps.iterator();

        while (i.hasNext())
        {
            String tl = (String)i.next();

            zs.putNextEntry(new ZipEntry("infopack/backlinks/" + tl + ".html"));
            zs.write(backlinks.render_page(tl, my_options));
        }
    }

    void write_attachments(ZipOutputStream zs) throws IOException
    {
        Set fs = file_list();
        Iterator i = fs.iterator();

        while (i.hasNext())
        {
            String fn = (String)i.next();

            zs.putNextEntry(new ZipEntry("infopack/files/" + fn));
            // Attachments are streamed from pfx_files in 4096-byte chunks, and the finally block
            // closes each input stream even if a write fails.
            FileInputStream fis = new FileInputStream(pfx_files + File.separator + fn);
            byte[] buf = new byte[4096];
            int bytes;

            try { for (bytes = fis.read(buf); bytes > -1; bytes = fis.read(buf)) zs.write(buf, 0, bytes); }
            finally { fis.close(); }
        }
    }

    void write_list_page(ZipOutputStream zs) throws IOException
    {
        Serv list = (Serv)servlets.get("List");

        zs.putNextEntry(new ZipEntry("infopack/operations/list.html"));
        zs.write(list.render_page("", my_options));
    }

    void write_layout_page(ZipOutputStream zs) throws IOException
    {
        Serv layout = (Serv)servlets.get("Layout");

        zs.putNextEntry(new ZipEntry("infopack/operations/layout.pdf"));
        zs.write(layout.render_page("", my_options));
    }

    void write_one_page(ZipOutputStream zs) throws IOException
    {
        Serv onepage = (Serv)servlets.get("Onepage");

        zs.putNextEntry(new ZipEntry("infopack/operations/onepage.html"));
        zs.write(onepage.render_page("", my_options));
    }

    /**
     * The whole archive is held in memory, so its size grows with all pages and attachments
     * together. Any exception is logged with its stack trace and rethrown as a ServletException.
     */
    public byte[] make_page(HttpServletRequest req, String[] options) throws ServletException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            ZipOutputStream zs = new ZipOutputStream(baos);

            write_jar_entries(zs);
            write_render_pages(zs);
            write_backlink_pages(zs);
            write_attachments(zs);
            write_list_page(zs);
            write_layout_page(zs);
            write_one_page(zs);

            // Closing writes the archive's central directory; calling toByteArray before this
            // would give an incomplete ZIP.
            zs.close();
        }
        catch (Exception e) { logger.log_stacktrace(e); throw new ServletException(e); }

        return(baos.toByteArray());
    }
}
