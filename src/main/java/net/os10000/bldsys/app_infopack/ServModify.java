package net.os10000.bldsys.app_infopack;

import net.os10000.bldsys.lib_logger.Logger;

/**
 * The body is the named page's stored text (or the NoPageYet text) passed through
 * ServSearch.html_escape for the Modify template.
 */
public class ServModify extends Serv
{
 protected final static String [] my_options={"ZIP", "search"};

 public  ServModify (Logger logger, String jar_prefix)
 {
  super(logger, jar_prefix, "Modify", "_TITLE_", my_options);
 }


 public String make_body (String title, String page)
 {
  return ServSearch.html_escape(read_page(title));
 }
}
