/*
 * Shows links to every stored page, sorted by String natural order, which is case-sensitive so
 * uppercase names come before lowercase ones. Edit, ZIP and search are all enabled in its header.
 */
package net.os10000.bldsys.app_infopack;

import java.util.Arrays;
import java.util.Set;

import net.os10000.bldsys.lib_logger.Logger;

public class ServList extends Serv
{
 private static final String [] options={"edit", "ZIP", "search"};

 public  ServList (Logger logger, String jar_prefix)
 {
  super(logger, jar_prefix, "List", "_TITLE_", options);
 }


 public String make_body ( String title, String page )
 {
  String pg, body;

  Set page_list=page_list();
  Object[] page_list_a=page_list.toArray();
  Arrays.sort(page_list_a);

  body = "<ul>" + "\n";

  int i, j=page_list_a.length;
  for (i=0; i<j; i++)
    {
     pg  = (String) page_list_a[i];
     body += "<li><a href=\"../render/" + pg + ".html\">" + pg + "</a></li>" + "\n";
    }

  body += "</ul>" + "\n";

  return body;
 }
}
