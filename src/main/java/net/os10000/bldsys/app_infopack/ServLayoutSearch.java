/*
 * Draws the link graph for a search. Pages whose name or text matches the "words" regular
 * expression are selected, and with "inclusion" the CamelCase names they mention are added too.
 * Names from "inc" are then added and names from "exc" removed. Edges are drawn only between
 * selected pages, and paper and font sizes from the form are passed to DBGraph.write.
 */
package net.os10000.bldsys.app_infopack;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.mod_layout.DBGraph;

public class ServLayoutSearch extends Serv
{
 int     hscale;
 protected final static String [] my_options={};

 public  ServLayoutSearch (Logger logger, String jar_prefix)
 {
  super(logger, jar_prefix, "LayoutSearch", "_TITLE_", my_options);
  Class cls=this.getClass();
  hscale=Integer.parseInt(Properties.get(cls, "hscale", "66"));
 }


 byte[] do_find (String exp, boolean inclusion, int pagesize, int fontsize, String inc, String exc)
 {
  String             pdf="";
  String             content;
  String             pg;
  String             va, vb;

  // MULTILINE makes ^ and $ match at line boundaries. Because the name is prepended as its own
  // line, "^Welcome" selects the page WelcomePage by its name. The pattern is compiled outside the
  // try, so an invalid expression throws PatternSyntaxException to the caller.
  int                flags=Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;
  Pattern            p=Pattern.compile(exp, flags);
  Matcher            m;
  Set                page_list=page_list();
  Set                selected=new HashSet();
  Iterator           i=page_list.iterator();

  while (i.hasNext())
  {
    pg=(String)i.next();
    content=pg + "\n" + read_page(pg);
    m=p.matcher(content);
    if (m.find())
      {
       selected.add(pg);
       if (inclusion)
         {
          // Adds every CamelCase word in the page, its name line included, even when no such page
          // exists; in the second pass such names read the NoPageYet text.
          m = CamelCase.matcher(content);
          while (m.find()) selected.add(m.group());
         }
      }
  }

  // Names are split on spaces and commas, so "FooPage, BarPage" gives two tokens. Exclusions are
  // applied after inclusions, so a name in both lists ends up removed.
  StringTokenizer st=new StringTokenizer(inc==null ? "" : inc, " ,");
  while (st.hasMoreTokens()) selected.add(st.nextToken());
  st=new StringTokenizer(exc==null ? "" : exc, " ,");
  while (st.hasMoreTokens()) selected.remove(st.nextToken());

  try
    {
     DBGraph dg=new DBGraph(logger, "Search for '"+exp+"'");
     i = selected.iterator();
     double strength;
     String lbl;
     
     while (i.hasNext())
       {
        pg=(String)i.next();
        content=read_page(pg);
        m = CamelCase.matcher(content);
        while (m.find())
          {
           va=pg;
           vb=m.group();
           if (va.compareTo(vb) != 0)
             {
              // Both ends must be selected. A selected page with no edge to another selected page
              // gets no vertex.
              if (selected.contains(vb))
                {
                 strength=1.0;
                 lbl="";
                 dg.add_v(va, va);
                 dg.add_v(vb, vb);
                 dg.add_e(va, vb, strength, lbl);
                }
             }
          }
       }

     pdf=dg.write(pagesize,fontsize,hscale);
    }
  catch (Exception ex)
    {
     logger.log_stacktrace(ex);
     throw new RuntimeException(ex);
    }

  return pdf.getBytes();
 }


 /**
  * Reads only the first value of each form field. A missing "words" field becomes the empty
  * pattern, which finds a match in every page, so all pages are selected.
  */
 public byte[] make_page(HttpServletRequest req, String [] options) throws ServletException, IOException 
 {
  String    words;
  String    paper;
  String    font;
  String    inclusion;
  String    inc;
  String    exc;
  String [] tmp;

  tmp        = req.getParameterValues("words")    ; words     = tmp==null ? ""   : tmp[0];
  tmp        = req.getParameterValues("inclusion"); inclusion = tmp==null ? null : tmp[0];
  tmp        = req.getParameterValues("paper")    ; paper     = tmp==null ? null : tmp[0];
  tmp        = req.getParameterValues("font")     ; font      = tmp==null ? null : tmp[0];
  tmp        = req.getParameterValues("inc")      ; inc       = tmp==null ? null : tmp[0];
  tmp        = req.getParameterValues("exc")      ; exc       = tmp==null ? null : tmp[0];

  boolean include=false;
  if (inclusion==null)
    logger.logln("form argument 'inclusion' not sent.");
  else
    {
     // Any value starting with "include" turns inclusion on; anything else, or no value, leaves it
     // off.
     include=inclusion.startsWith("include");
     logger.logln("inclusion="+include);
    }

  // paper is sent like "A4", font like "10pt"; missing or malformed values keep the defaults
  int papersize=4;
  try
    {
     papersize=Integer.parseInt(paper.substring(1));
    }
  catch (Exception ex) {}
  int fontsize=10;
  try
    {
     // "12pt" drops its last two chars to give 12.
     fontsize=Integer.parseInt(font.substring(0, font.length()-2));
    }
  catch (Exception ex) {}

  logger.logln("search-layout(exp="+words+", inc="+include+", papersize="+papersize+", fontsize="+fontsize+")");
  
  return do_find(words, include, papersize, fontsize, inc, exc);
 }
}
