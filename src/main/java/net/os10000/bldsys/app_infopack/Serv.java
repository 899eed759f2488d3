/*
 * Base servlet for the wiki views. service accepts GET, POST and HEAD and calls make_page, which
 * takes the page title from the last URI segment and hands it to render_page. render_page fills
 * the placeholders of an HTML template with a header, a footer, an attach form, the title and the
 * body from make_body, which subclasses override. Pages are stored as <title>.txt files under the
 * pages directory and attachments under the files directory. Those two paths and the servlets
 * registry are static: the first constructor sets them up and every later instance shares them.
 * Subclasses that produce other output override make_page or render_page instead.
 */
package net.os10000.bldsys.app_infopack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.lib_rgb.Rgb;
import net.os10000.bldsys.mod_webserver.Server;

public abstract class Serv extends HttpServlet
{
 protected String   prefix;
 /**
  * Options given to the constructor; service passes them to make_page, and make_header and
  * render_page use them to decide which links and forms are active.
  */
 protected String[] my_options;
 /**
  * Template HTML loaded from the jar at webroot/<fn>.html; render_page fills in its _HEADER_,
  * _FOOTER_, _ATTACH_, _TITLE_, _BODY_, _PAGE_ and _STATUS_ tokens.
  */
 protected String   page;
 protected String   jar_prefix;
 protected Logger   logger;
 /**
  * Matches page-name links: an uppercase letter, at least one lowercase letter, digit or
  * underscore, another uppercase letter, then at least one more letter, digit or underscore.
  * "WelcomePage" matches, but "Welcome" and "WELCOME" do not.
  */
 protected Pattern  CamelCase;

 /**
  * Static, so set once by whichever servlet is constructed first; null means not yet initialised.
  */
 protected static  String pfx_pages = null;
 protected static  String pfx_files = null;
 /**
  * Maps each servlet's fn name to its instance, so one servlet can hand a request to another
  * (ServAttach looks up "Render").
  */
 protected static  Map    servlets  = null;

 static protected final String quote          = "\"";
 /**
  * Posts the upload as multipart to ../attach/<page>.html. The _PAGE_ token inside is filled only
  * because render_page replaces _ATTACH_ before _PAGE_.
  */
 static        final String attach_form       = "<form action=\"../attach/_PAGE_.html\"" +
                                                       " method=\"post\""               +
                                                       " enctype=\"multipart/form-data\">" +
                                                "attach file: "                           +
                                                "<input type="+quote+"file"       +quote+
                                                       " name="+quote+"attachment"+quote+"></input>"              +
                                                "<input type="+quote+"submit"     +quote+
                                                       " value="+quote+"Upload Attachment"+quote+" />"            +
                                                "</form>";


 /**
  * Reads the whole file in chunks of up to 4096 chars using the platform default charset. Any
  * exception, such as a missing file, makes it return null instead of throwing.
  */
 String read_textfile (String fn)
 {
  String res=null;
  try
    {
     StringBuffer sb=new StringBuffer();
     FileReader fr=new FileReader(fn);
     int chars;
     char [] buf=new char [4096];
     chars=fr.read(buf);
     while (chars > -1)
       {
        sb.append(buf, 0, chars);
        chars=fr.read(buf);
       }
     fr.close();
     res=sb.toString();
    }
  catch (Exception ex) {}

  return res;
 }


 /**
  * A title maps to <pages>/<title>.txt. A page with no file gets the jar's NoPageYet.txt text, so
  * callers can display or scan a page before it exists.
  */
 String read_page (String title)
 {
  String res;

  res=read_textfile(pfx_pages+File.separator+title+".txt");
  if (res == null) res=fetch("NoPageYet.txt");

  return res;
 }


 /**
  * Returns the page titles, taken from the .txt file names with the extension removed;
  * "WelcomePage.txt" gives "WelcomePage" and other files are skipped. If the directory is missing,
  * File.list returns null; the resulting exception is logged and an empty set is returned.
  */
 protected Set page_list ()
 {
  Set      res=new HashSet();

  try
    {
     File     fdir  = new File(pfx_pages);
     String[] files = fdir.list();
     int      j     = files.length;
     String   file;
     for (int i=0; i<j; i++)
       {
        file=files[i];
        if (file.endsWith(".txt")) res.add(file.substring(0, file.length()-4));
       }
    }
  catch (Exception ex)
    {
     logger.log_stacktrace(ex);
    }

  return res;
 }


 /**
  * Same as page_list but over the attachments directory, keeping every entry name unfiltered.
  */
 protected Set file_list ()
 {
  Set      res=new HashSet();

  try
    {
     File     fdir  = new File(pfx_files);
     String[] files = fdir.list();
     int      j     = files.length;
     String   file;
     for (int i=0; i<j; i++)
       {
        file=files[i];
        res.add(file);
       }
    }
  catch (Exception ex)
    {
     logger.log_stacktrace(ex);
    }

  return res;
 }


 public String fetch (String fn)
 {
  return Rgb.fetch(jar_prefix, fn, logger);
 }


 /**
  * Returns the remainder of the first line that starts with marker, or null if none does. For
  * marker "label: ", the line "label: Home" gives "Home". Setting line to null stops the scan at
  * the first match, so later lines with the same marker are ignored.
  */
 public String get_line (String content, String marker)
 {
  String              res=null;
  LineNumberReader    lnr;
  String              line;

  try
    {
     lnr=new LineNumberReader(new StringReader(content));
     line=lnr.readLine();
     while (line != null)
       {
        if (line.startsWith(marker))
          {
           res=line.substring(marker.length());
           line=null;
          }
        else
          line=lnr.readLine();
       }

     lnr.close();
    }
  catch (Exception ex)
    {
     logger.log_stacktrace(ex);
    }

  return res;
 }


 public String get_label (String content)
 {
  return get_line(content, "label: ");
 }


 public String get_sub_label (String content)
 {
  return get_line(content, "sub-label: ");
 }


 /**
  * which prefixes the marker, so "bg" looks for a line starting "bgcolour: ".
  */
 public String get_colour (String which, String content)
 {
  return get_line(content, which+"colour: ");
 }


 /**
  * Exact, case-sensitive match, so "zip" does not enable the "ZIP" option.
  */
 private boolean find_option (String [] options, String option)
 {
  int     j=options.length;

  for (int i=0; i<j; i++)
  {
    if (options[i].compareTo(option)==0) return true;
  }

  return false;
 }


 /**
  * Each of edit, ZIP and search becomes a link or form only when its option is present, and plain
  * text otherwise. The edit link keeps a _PAGE_ token for render_page to fill.
  */
 protected String make_header (String title, String [] options)
 {
  String edit;
  String zipf;
  String srch;

  edit = find_option(options, "edit")   ? "<a href=\"../modify/_PAGE_.html\">Edit Page</a>" : "Edit Page";
  zipf = find_option(options, "ZIP")    ? "<a href=\"../operations/infopack.zip\">ZIP Pages</a>" : "ZIP Pages";
  srch = find_option(options, "search") ? "<form action=\"../operations/search.html\""                 +
                                                  " method=\"post\""                                    +
                                                  " enctype=\"application/x-www-form-urlencoded\">"     +
                                                  "<input type=\"text\" name=\"words\"></input>"        +
                                                  "<input type=\"submit\" name=\"s\" value=\"Search Pages\"></input>" +
                                                  "</form>"
                                        : "no search";


  return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">"                                                     + "\n" +
         "<html>"                                                                                                   + "\n" +
         "<head>"                                                                                                   + "\n" +
         "<meta http-equiv=\"expires\" content=\"0\">"                                                              + "\n" +
         "<title> " + title + " </title>"                                                                           + "\n" +
         "<link rel=\"stylesheet\" type=\"text/css\" href=\"../jar/format.css\">"                                   + "\n" +
         "</head>"                                                                                                  + "\n" +
         "<body>"                                                                                                   + "\n" +
         "<table width=\"100%\">"                                                                                   + "\n" +
         "        <tr>"                                                                                             + "\n" +
         "\t\t<td align=\"center\"><a href=\"http://www.wiki-home.example/fs/java/app_infopack/index.html\"><img src=\"../jar/copyleft.gif\"></img></a></td>" + "\n" +
         "\t\t<td align=\"center\"><h1>The InfoPack Wiki</h1></td>"                                              + "\n" +
         "                <td align=\"center\">" + edit + "</td>"                                                   + "\n" +
         "                <td align=\"center\"><a href=\"../operations/list.html\">List Pages</a></td>"             + "\n" +
         "                <td align=\"center\"><a href=\"../operations/layout.pdf\">Layout Pages</a></td>"          + "\n" +
         "                <td align=\"center\"><a href=\"../operations/onepage.html\">One Page</a></td>"            + "\n" +
         "                <td align=\"center\">" + zipf + "</td>"                                                   + "\n" +
         "                <td align=\"center\">" + srch + "</td></tr>"                                              + "\n" +
         "</table>"                                                                                                 + "\n" +
         "<hr>"                                                                                                     + "\n" +

         "";
 }


 protected String make_footer ()
 {
  return "<hr>" + "\n" +
         "</body>" + "\n" +
         "</html>" + "\n";
 }


 /**
  * Normalises text before overwriting the file: carriage returns are dropped, trailing tabs and
  * spaces are cut from each line, and trailing newlines are removed. For example, "a \r\nb\n\n"
  * becomes "a \nb\n\n", then "a\nb\n\n", then "a\nb". The returned word is meant to complete a
  * status sentence.
  */
 public String write_page (String title, String content)
 {
  String status;

  status="successfully.";
  try
    {
     content=content.replaceAll("\r", "");
     content=content.replaceAll("[\t ]*\n", "\n");
     content=content.replaceFirst("\n*$", "");
     FileOutputStream fos=new FileOutputStream(pfx_pages+File.separator+title+".txt");
     // Written in the platform default charset, matching what read_textfile reads back.
     fos.write(content.getBytes());
     fos.close();
    }
  catch (Exception ex)
    {
     status="un-sucessfully!";
    }

  return status;
 }


 /**
  * Sets up the shared static state on first use, loads this servlet's template and registers it
  * under fn. Properties are looked up with Serv.class, so every subclass gets the same directory
  * settings.
  */
 public  Serv (Logger logger, String jar_prefix, String fn, String title, String[] options)
 {  
  Class  cls=Serv.class;

  this.logger      = logger;
  this.jar_prefix  = jar_prefix;
  this.my_options  = options;

  if (servlets == null) servlets=new HashMap();

  if (pfx_files == null)
    {
     // Property "files", defaulting to a relative "files" directory.
     pfx_files=Properties.get(cls, "files", "files");
     try
       {
        //  FIXME: Could we check if it is already a directory?
        File dir=new File(pfx_files);
        dir.mkdir();
       }
     catch (Exception ex)
       {
        logger.log_stacktrace(ex);
       }
    }

  if (pfx_pages == null)
    {
     pfx_pages=Properties.get(cls, "pages", "pages");
     try
       {
        File dir=new File(pfx_pages);
        // mkdir returns true only when it creates the directory, so the WelcomePage text from the
        // jar is seeded only into a freshly made pages directory.
        if (dir.mkdir())
          {
           // FIXME: If it is already a directory, it won't come with a WelcomePage.
           String welcome=fetch("WelcomePage.txt");
           write_page("WelcomePage", welcome);
          }
       }
     catch (Exception ex)
       {
        logger.log_stacktrace(ex);
       }
    }

  page=fetch("webroot/"+fn+".html");
  CamelCase=Pattern.compile("([A-Z][a-z0-9_]+[A-Z][a-zA-Z0-9_]+)");
  // Registration happens last, after the template and pattern are set. A second servlet with the
  // same fn replaces the first in the map.
  servlets.put(fn, this);
 }
 

 public String getServletInfo()
 {
  return "servlet to provide Infopack Wiki functionality";
 }


 /**
  * GET and POST are handled the same way. HEAD sends only the headers, and any other method gets
  * 501. When make_page returns null, no status or body is set here. The content type comes from
  * the container's mapping of the request URI's extension.
  */
 public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
 {
  byte              [] output;
  OutputStream         out;
  long                  lastMod;
  boolean              headOnly;

  String method=req.getMethod();
  if      (method.equalsIgnoreCase("get" )) headOnly=false;
  else if (method.equalsIgnoreCase("post")) headOnly=false ; 
  else
    if    (method.equalsIgnoreCase("head")) headOnly=true;
    else
      {
       res.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
       return;
      }

  output=make_page(req, my_options);

  if (output != null)
    {
     lastMod=System.currentTimeMillis();
     res.setStatus( HttpServletResponse.SC_OK ); 
     // Content length is the byte count of the rendered output, which HEAD also reports without
     // sending the body.
     res.setContentLength(output.length);
     res.setHeader("Cache-Control","no-cache"); 
     res.setDateHeader("Last-modified", lastMod);
     res.setContentType(getServletContext().getMimeType(req.getRequestURI()));
     if (!headOnly)
       {
        out = res.getOutputStream();
        out.write(output);
        out.close();
       }
    }
 }


 /**
  * The order of substitution matters: header and attach form go in before _PAGE_ is replaced, so
  * the _PAGE_ tokens they carry are filled too. _STATUS_ is always cleared here.
  */
 public byte[] render_page (String title, String [] options)
 {
  byte              [] output;
  String                body;

  body   = make_body  (title, page);

  String out_page = page;
    out_page = Server.replace(out_page, "_HEADER_", make_header(title,options));
    out_page = Server.replace(out_page, "_FOOTER_", make_footer());
    out_page = Server.replace(out_page, "_ATTACH_", find_option(options, "attach") ? attach_form : "no attachments");
    out_page = Server.replace(out_page, "_TITLE_",  title);
    out_page = Server.replace(out_page, "_BODY_",   body);
    out_page = Server.replace(out_page, "_PAGE_",   title);
    out_page = Server.replace(out_page, "_STATUS_", "");

  output=out_page.getBytes();
  return output;
 }


 /**
  * The title is the last path segment without ".html": for /render/WelcomePage.html, beg points
  * just past the last '/', end is length minus 5, and the title is "WelcomePage". Any URI not
  * ending in .html is rejected with ServletException.
  */
 public byte[] make_page(HttpServletRequest req, String [] options) throws ServletException, IOException 
 {
  byte              [] output;
  String uri   = req.getRequestURI();
  if (!uri.endsWith(".html"))               // we can only service .html file requests
    {
     throw new ServletException("uri="+uri+", should end on '.html'!");
    }

  int beg,end;
  beg         = uri.lastIndexOf('/')+1;
  end         = uri.length()-5;
  String  title = uri.substring(beg,end);

  output=render_page(title, options);

  return output;
 }


 /**
  * Default body; the view servlets override this to supply the page-specific content.
  */
 public String make_body (String title, String page)
 {
  return "you should never get here!" ;
 }
}
