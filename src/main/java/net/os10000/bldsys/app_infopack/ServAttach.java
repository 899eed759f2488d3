/*
 * Handles the multipart POST from the attach form. It parses the request with commons-fileupload
 * and saves the first file part into the files directory, but only if the page named by the URI
 * has a stored text file. It then appends an %attach=<name>% line to that page. Afterwards it
 * renders the same URI through the servlet registered as "Render", which must be a ServRender.
 */
package net.os10000.bldsys.app_infopack;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;

public class ServAttach extends Serv
{
 private static final String[] my_options = {};


 public  ServAttach (Logger logger, String jar_prefix)
 {
  super(logger, jar_prefix, "Attach", "_TITLE_", my_options);
 }
 

 /**
  * Keeps only the part of the client's file name after its last '/' or '\' and turns spaces into
  * underscores. The stored name is the lowercased "<title>_<name>", so title "MyPage" with
  * "C:\docs\My File.PDF" gives "mypage_my_file.pdf". If the page has no text file, nothing is
  * written and "successfully." is still returned.
  */
 public String write_attachment (String title, String filename, FileItem attachment)
 {
  String       status;

  status="successfully.";

  int off = filename.lastIndexOf('/');
  if (off >= 0) filename = filename.substring(off+1);
  off = filename.lastIndexOf('\\');
  if (off >= 0) filename = filename.substring(off+1);

  filename=filename.replaceAll(" ","_");

  try
    {
     String fn    = pfx_pages+File.separator+title+".txt";
     String pg;
     pg = read_textfile(fn);

     if (pg != null)
       {
        String aname = (title + "_" + filename).toLowerCase();
        fn = pfx_files+File.separator+aname;
        attachment.write(new File(fn));
        // The page is rewritten with the attach marker on a new last line; write_page's result
        // becomes the status.
        status=write_page(title, pg+"\n%attach="+aname+"%");
       }
    }
  catch (Exception ex)
    {
     status="un-successfully";
     logger.log_stacktrace(ex);
    }

  return status;
 }


 public byte[] make_page(HttpServletRequest req, String [] options) throws ServletException, IOException 
 {
  String status="successfully.";
  try
    {
     String uri   = req.getRequestURI();
     
     if (!uri.endsWith(".html"))        // we can only service .html file requests
       {
        throw new ServletException("uri="+uri+", should end on '.html'!");
       }
     
     int beg,end;
     beg         = uri.lastIndexOf('/')+1;
     end         = uri.length()-5;
     String title= uri.substring(beg,end);
     
     FileUpload.isMultipartContent(req);
     
     DiskFileUpload upload = new DiskFileUpload();
     List items = upload.parseRequest(req);
     FileItem       item;
     String         name;
     String         value;
     String         fn;
     int            count = 0;
     Iterator       iter = items.iterator();
     while (iter.hasNext())
       {
        item = (FileItem) iter.next();

        if (item.isFormField())
          {
           name  = item.getFieldName();
           value = item.getString();
           logger.logln("there shouldn't be any fields here, but I got name="+name+", value="+value);
          }
        else
          {
           fn = item.getName();
           logger.logln("I'm asked to write the '"+fn+"' file.");
           // Only the first file part is written; any later file parts are just logged.
           if (count++ < 1)
               status=write_attachment(title, fn, item);
           else
             logger.logln("there should only be one file!");
          }
       }
    }
  catch (Exception ex)
    {
     logger.log_stacktrace(ex);
    }
  // Any status other than the exact "successfully." becomes a ServletException, for example "the
  // attachment was written un-successfully".
  if (!status.equals("successfully.")) throw new ServletException("the attachment was written "+status);

  // The response is the rendered page for the same URI, since the Render servlet's make_page
  // derives the same title from it.
  Serv render=(ServRender) servlets.get("Render");
  return render.make_page(req, render.my_options);
 }
}
