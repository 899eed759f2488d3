/*
 * Lists, as render links, every page whose stored text contains the requested title anywhere as a
 * plain substring, so "Home" also matches a page mentioning "HomePage". The list follows HashSet
 * order and is not sorted.
 */
package net.os10000.bldsys.app_infopack;

import java.util.Iterator;
import java.util.Set;

import net.os10000.bldsys.lib_logger.Logger;

public class ServBacklinks extends Serv
{
 protected final static String [] my_options={"ZIP", "search"};

 public  ServBacklinks (Logger logger, String jar_prefix)
 {
  super(logger, jar_prefix, "Backlinks", "_TITLE_", my_options);
 }


 public String make_body (String title, String page)
 {
  String content, pg, body;

  body = "<ul>" + "\n";

  Set page_list=page_list();
  Iterator i=page_list.iterator();
  
  while (i.hasNext())
    {
     pg=(String)i.next();
     content=read_page(pg);
     if (content.indexOf(title)>-1)
       {
        body += "<li><a href=\"../render/" + pg + ".html\">" + pg + "</a></li>" + "\n";
       }
    }

  body += "</ul>" + "\n";

  return body;
 }
}
