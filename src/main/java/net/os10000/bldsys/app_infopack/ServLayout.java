/*
 * Builds a graph of links between all pages and returns DBGraph.write's string output as bytes,
 * ignoring the request URI. A first pass adds an edge for each CamelCase word found on a page's
 * non-property lines. A second pass sets each page's label and bg, br and fg colours from its
 * property lines.
 */
package net.os10000.bldsys.app_infopack;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;
import net.os10000.bldsys.lib_rgb.Rgb;
import net.os10000.bldsys.mod_layout.DBGraph;

public class ServLayout extends Serv
{
 /**
  * Passed to DBGraph.write; read from the "hscale" property, default 66.
  */
 int     hscale;
 protected final static String [] my_options={};
 protected Pattern ignore_line;

 public  ServLayout (Logger logger, String jar_prefix)
 {
  super(logger, jar_prefix, "Layout", "_TITLE_", my_options);
  Class cls=this.getClass();
  hscale=Integer.parseInt(Properties.get(cls, "hscale", "66"));
  // Matches a lowercase word, a colon and a space at the start of a line, such as "label: MyPage",
  // so property values add no edges; "MyPage: x" is not matched because it starts uppercase.
  ignore_line=Pattern.compile("^[a-z]+: ");
 }


 public byte[] make_page(HttpServletRequest req, String [] options) throws ServletException, IOException 
 {
  return  render_page("", options);
 }


 /**
  * For which "bg", reads the "bgcolour: " line, converts it with Rgb.get_colour to three ints and
  * stores them as bg_r, bg_g and bg_b. A name that does not convert is logged and skipped.
  */
 public void do_colour (DBGraph dg, String page, String which, String content)
 {
  String colour =get_colour(which, content);
  if (colour != null)
    {
     int[] c=Rgb.get_colour(colour, logger);
     if (c == null)
        logger.logln("page '"+page+"', unknown colour: '"+colour+"'");
     else
       {
        dg.set_colour(page, which+"_r", Integer.toString(c[0]));
        dg.set_colour(page, which+"_g", Integer.toString(c[1]));
        dg.set_colour(page, which+"_b", Integer.toString(c[2]));
       }
    }

 }


 public byte[] render_page (String title, String [] options)
 {
  String pdf="";
  String content;
  String label, sub_label;

  try
    {
     DBGraph dg=new DBGraph(logger, null);
     Set page_list=page_list();
     Iterator i=page_list.iterator();
     String pi;
     
     while (i.hasNext())
       {
        pi=(String)i.next();
        content=read_page(pi);
        LineNumberReader lnr=new LineNumberReader(new StringReader(content));
        Matcher    m1, m2;
        double     strength;
        String     lbl;
        String     va, vb;
        String     line=lnr.readLine();
        while (line != null)
          {
           m1=ignore_line.matcher(line);
           if (!m1.find())
             {
              m2=CamelCase.matcher(line);
              while (m2.find())
                {
                 va=pi;
                 vb=m2.group();
                 // Self-references are skipped; both vertices are added before the edge that joins
                 // them.
                 if (va.compareTo(vb) != 0)
                   {
                    strength=1.0;
                    lbl="";
                    dg.add_v(va, va);
                    dg.add_v(vb, vb);
                    dg.add_e(va, vb, strength, lbl);
                   }
                }
             }
           line=lnr.readLine();
          }
       
        lnr.close();

       }

     i=page_list.iterator();
     while (i.hasNext())
       {
        pi=(String)i.next();
        content=read_page(pi);
        label    = get_label(content);
        sub_label= get_sub_label(content);
        if (label != null)
          {
           // A sub-label is shown on a second line under the label and is ignored when there is no
           // label.
           if (sub_label != null) label += "\n" + sub_label;
           dg.set_label(pi, label);
          }
        do_colour(dg, pi, "bg", content);
        do_colour(dg, pi, "br", content);
        do_colour(dg, pi, "fg", content);
       }

     // Zero is passed for the two size arguments that ServLayoutSearch takes from its form.
     pdf=dg.write(0,0,hscale);
    }
  catch (Exception ex)
    {
     logger.log_stacktrace(ex);
     // Failures are logged and rethrown unchecked, so no partial output is returned.
     throw new RuntimeException(ex);
    }

  return pdf.getBytes();
 }
}
