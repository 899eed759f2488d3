/*
 * Starts one wiki server for the whole class on a free local port, with its page and attachment
 * folders in a temporary directory, and drives it over HTTP. start writes a properties file with
 * host, port and both folders and loads it into the shared settings before the server is built.
 * call sends one request without following redirects and keeps status, content type, Location
 * header and body; get, post and save are built on it. All tests share this server and its
 * folders, so pages saved by one test can appear in another test's lists, layouts and archive.
 */
package net.os10000.bldsys.app_infopack;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WikiTest
{
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static String base;
    static File pages, files;

    @BeforeClass
    public static void start() throws Exception
    {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // server can bind that port itself.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        pages = new File(tmp.getRoot(), "pages");
        files = new File(tmp.getRoot(), "files");
        File settings = tmp.newFile("app_infopack.properties");
        FileWriter fw = new FileWriter(settings);
        // Backslashes are turned into slashes because the properties format treats a backslash as
        // an escape, which would mangle Windows paths.
        fw.write("net.os10000.bldsys.mod_webserver.Server.host=127.0.0.1\n" +
                 "net.os10000.bldsys.mod_webserver.Server.port=" + port + "\n" +
                 "net.os10000.bldsys.app_infopack.Serv.pages=" + pages.getPath().replace("\\", "/") + "\n" +
                 "net.os10000.bldsys.app_infopack.Serv.files=" + files.getPath().replace("\\", "/") + "\n");
        fw.close();
        // The settings must be loaded before the server is constructed, since the server's host,
        // port and folders come from them.
        Properties.load(settings.getPath());
        new Server(new Logger("InfoPack test"), "net/os10000/bldsys/app_infopack/data").start();
        base = "http://127.0.0.1:" + port;
    }

    /**
     * One HTTP response as read by call; text() decodes the body with the platform's default
     * charset.
     */
    static class Answer
    {
        int status;
        String type, location;
        byte[] bytes;

        String text() { return(new String(bytes)); }

        InputStream asStream() { return(new java.io.ByteArrayInputStream(bytes)); }
    }

    static Answer call(String path, String type, byte[] body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
        // Redirects are not followed, so a test can check the 302 status and the Location header
        // itself.
        c.setInstanceFollowRedirects(false);
        if (body != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        a.type = c.getContentType();
        a.location = c.getHeaderField("Location");
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the body
        // of an error answer is read from the error stream.
        InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Copies the body one byte at a time until read returns -1 at its end.
        for (int b = in.read(); b > -1; b = in.read()) buf.write(b);
        a.bytes = buf.toByteArray();
        return(a);
    }

    static Answer get(String path) throws Exception { return(call(path, null, null)); }

    // a url-encoded form: name, value, name, value, ...
    static Answer post(String path, String... fields) throws Exception
    {
        String form = "";
        // Only values are URL-encoded, names go in as they are; for example ("words", "a b",
        // "inc", "") gives "words=a+b&inc=". An odd number of fields runs past the array's end.
        for (int i = 0; i < fields.length; i += 2) form += (i > 0 ? "&" : "") + fields[i] + "=" + URLEncoder.encode(fields[i + 1], "UTF-8");
        return(call(path, "application/x-www-form-urlencoded", form.getBytes()));
    }

    static void save(String page, String content) throws Exception
    {
        // A successful save answers with a redirect, so anything but 302 fails the calling test at
        // once.
        assertEquals(302, post("/save/" + page + ".html", "content", content).status);
    }

    static String read(File f) throws Exception { return(new String(Files.readAllBytes(f.toPath()))); }

    @Test
    public void redirects_and_jar_resources() throws Exception
    {
        // The root and the favicon are answered with redirects, to the welcome page and to the
        // bundled GIF respectively.
        assertTrue(get("/").location.endsWith("/render/WelcomePage.html"));
        assertTrue(get("/favicon.ico").location.endsWith("/jar/copyleft.gif"));
        Answer css = get("/jar/format.css");
        assertEquals(200, css.status);
        assertTrue(css.type.startsWith("text/css"));
        // "GIF89a" is the standard header of a GIF file, so the image bytes arrive unaltered.
        assertTrue(get("/jar/copyleft.gif").text().startsWith("GIF89a"));
    }

    @Test
    public void view_a_page() throws Exception
    {
        Answer a = get("/render/WelcomePage.html");
        assertTrue(a.type.startsWith("text/html"));
        String html = a.text();
        // Page names in CamelCase become links relative to the current path, hence the
        // "../render/" prefix.
        assertTrue(html.contains("<a href=\"../render/HowToEdit.html\">HowToEdit</a>"));
        assertTrue(html.contains("<a href=\"../modify/WelcomePage.html\">Edit Page</a>"));
        String[] header = { "List Pages", "Layout Pages", "One Page", "ZIP Pages", "name=\"words\"", "action=\"../attach/WelcomePage.html\"" };
        for (int i = 0; i < header.length; i++) assertTrue(header[i], html.contains(header[i]));
        // A page without a file is still rendered, with a placeholder text instead of an error.
        assertTrue(get("/render/NoSuchPage.html").text().contains("This page has no text yet."));

        // each read of a page's file closes it again
        File fds = new File("/proc/self/fd");
        // Skips the rest on systems without /proc/self/fd, where open descriptors can't be
        // counted.
        org.junit.Assume.assumeTrue(fds.isDirectory());
        int open = fds.list().length;
        for (int i = 0; i < 100; i++) get("/render/WelcomePage.html");
        // A leak of one descriptor per request would add about 100; the margin of 10 leaves room
        // for descriptors the JVM opens for other reasons.
        assertTrue(fds.list().length < open + 10);
    }

    @Test
    public void edit_and_save_a_page() throws Exception
    {
        // The text holds "$1" and a backslash, which are special in regex replacement strings,
        // plus HTML tags, so it checks that content is stored and shown literally.
        String text = "Costs $1 \\ or <b>more</b>\nsee OtherPage";
        assertTrue(get("/modify/EditMe.html").text().contains("name=\"content\""));
        Answer saved = post("/save/EditMe.html", "content", text);
        assertEquals(302, saved.status);
        assertTrue(saved.location.endsWith("/render/EditMe.html"));
        assertEquals(text, read(new File(pages, "EditMe.txt")));
        // In the edit form the tags come back escaped as entities inside the textarea, while "$1"
        // and the backslash stay as they are.
        assertTrue(get("/modify/EditMe.html").text().contains(">Costs $1 \\ or &lt;b&gt;more&lt;/b&gt;\nsee OtherPage</textarea>"));
        // A post without a "content" field still redirects but leaves the stored page unchanged.
        Answer empty = post("/save/EditMe.html", "other", "x");
        assertEquals(302, empty.status);
        assertEquals(text, read(new File(pages, "EditMe.txt")));
    }

    @Test
    public void backlinks_list_the_pages_that_mention_a_page() throws Exception
    {
        save("SourcePage", "links TargetPage");
        save("UnrelatedPage", "nothing");
        String html = get("/backlinks/TargetPage.html").text();
        assertTrue(html.contains("<li><a href=\"../render/SourcePage.html\">SourcePage</a></li>"));
        assertFalse(html.contains("UnrelatedPage"));
    }

    @Test
    public void attach_a_file_and_fetch_it() throws Exception
    {
        save("AttachPage", "has a file");
        // A hand-built multipart body with boundary XyZ and CRLF line ends carrying one file part
        // named "attachment".
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"attachment\"; filename=\"My Notes.txt\"\r\n" +
                      "Content-Type: text/plain\r\n\r\nnote bytes\r\n--XyZ--\r\n";
        String html = call("/attach/AttachPage.html", "multipart/form-data; boundary=XyZ", body.getBytes()).text();
        // The stored name is the page name and the upload's file name, both lowercased, joined by
        // an underscore, with the space in "My Notes" turned into an underscore.
        assertTrue(html, html.contains("<a href=\"../files/attachpage_my_notes.txt\">attachpage_my_notes.txt</a>"));
        // Attaching also appends a "%attach=name%" mark on a new line of the page's text, which
        // rendering turns into the file link.
        assertTrue(read(new File(pages, "AttachPage.txt")).endsWith("\n%attach=attachpage_my_notes.txt%"));
        assertEquals("note bytes", get("/files/attachpage_my_notes.txt").text());
    }

    @Test
    public void list_onepage_and_search() throws Exception
    {
        save("ZzzLast", "last");
        save("AaaFirst", "first");
        String list = get("/operations/list.html").text();
        // The page list is sorted by name, so AaaFirst comes before WelcomePage and WelcomePage
        // before ZzzLast.
        assertTrue(list.indexOf("AaaFirst") < list.indexOf("WelcomePage"));
        assertTrue(list.indexOf("WelcomePage") < list.indexOf("ZzzLast"));

        // WelcomePage names HowToEdit twice: it is still opened in the outline
        save("HowToEdit", "read OutlineChild");
        String one = get("/operations/onepage.html").text();
        assertTrue(one.contains("<li><a href=\"../render/OutlineChild.html\">OutlineChild</a>"));
        // In the one-page view each page's heading links to its backlinks rather than to the page.
        assertTrue(one.contains("<h1><a href=\"../backlinks/AaaFirst.html\">AaaFirst</a></h1>"));

        save("FindMe", "a needle in here");
        String found = post("/operations/search.html", "words", "needle").text();
        assertTrue(found.contains("<a href=\"../render/FindMe.html\">FindMe</a>"));
        // Search results show each match in a bold tag, and the results page offers a form that
        // lays out the same search as a PDF.
        assertTrue(found.contains("a <b class=\"bold\">needle</b> in here"));
        assertTrue(found.contains("action=\"../operations/layout-search.pdf\""));

        save("MarkupPage", "<i>needle</i>");
        found = post("/operations/search.html", "words", "needle").text();
        // The page's own markup is escaped before the match is made bold, so only the highlight is
        // real HTML.
        assertTrue(found, found.contains("&lt;i&gt;<b class=\"bold\">needle</b>&lt;/i&gt;"));
        // A search page fetched without any words still answers 200.
        assertEquals(200, get("/operations/search.html").status);
    }

    @Test
    public void layout_of_all_pages() throws Exception
    {
        // Lines starting "label:", "sub-label:" and "bgcolour:" style the page's box in the
        // layout; "yellow" shows up as the PDF fill colour 1.0 1.0 0.0.
        save("BoxPage", "label: Nice Label\nsub-label: below\nbgcolour: yellow\nlinks WelcomePage");
        Answer a = get("/operations/layout.pdf");
        assertEquals("application/pdf", a.type);
        String pdf = a.text();
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("(Nice Label) Tj"));
        assertTrue(pdf.contains("(below) Tj"));
        assertTrue(pdf.contains("1.0 1.0 0.0 rg"));
        assertTrue(pdf.contains("(HowToEdit) Tj"));
    }

    @Test
    public void layout_of_search_results_with_included_and_excluded_pages() throws Exception
    {
        save("LsOne", "keyword, links LsTwo");
        save("LsTwo", "keyword, links LsOne and LsThree");
        save("LsThree", "links LsTwo");
        String pdf = post("/operations/layout-search.pdf", "words", "keyword", "paper", "A3", "font", "12pt",
                          "inclusion", "exclude dangling links", "inc", "", "exc", "").text();
        // A3 is 842 by 1191 points, which is the media box asked for here.
        assertTrue(pdf.contains("/MediaBox [0 0 842.0 1191]"));
        assertTrue(pdf.contains("% Search for 'keyword'"));
        // LsThree holds no "keyword" and is only linked from a hit, so excluding dangling links
        // leaves it out.
        assertTrue(pdf.contains("(LsOne) Tj") && pdf.contains("(LsTwo) Tj") && !pdf.contains("(LsThree) Tj"));

        pdf = post("/operations/layout-search.pdf", "words", "keyword", "paper", "A4", "font", "10pt",
                   "inclusion", "exclude dangling links", "inc", "LsThree", "exc", "LsOne").text();
        assertTrue(pdf.contains("(LsTwo) Tj") && pdf.contains("(LsThree) Tj") && !pdf.contains("(LsOne) Tj"));
    }

    @Test
    public void zip_of_the_whole_wiki() throws Exception
    {
        save("ZipPage", "in the zip");
        ZipInputStream zs = new ZipInputStream(get("/operations/infopack.zip").asStream());
        Set names = new HashSet();
        for (ZipEntry e = zs.getNextEntry(); e != null; e = zs.getNextEntry()) names.add(e.getName());
        String[] want = { "jar/format.css", "jar/copyleft.gif", "index.html", "render/ZipPage.html", "backlinks/ZipPage.html",
                          "operations/list.html", "operations/layout.pdf", "operations/onepage.html" };
        // Every entry sits under the "infopack/" folder, with pages under render/ and backlinks/
        // as in the live site.
        for (int i = 0; i < want.length; i++) assertTrue(want[i], names.contains("infopack/" + want[i]));

        // an attachment that can't be read fails the archive instead of cutting it short
        File unreadable = new File(files, "a_folder");
        // A folder among the attachments can't be read as a file, which makes building the archive
        // fail; the finally removes it so later tests get a working archive again.
        unreadable.mkdir();
        try { assertEquals(500, get("/operations/infopack.zip").status); }
        finally { unreadable.delete(); }
    }
}
