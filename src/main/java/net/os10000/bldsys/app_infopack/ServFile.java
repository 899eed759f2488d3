/*
 * Returns the raw bytes of the attachment named by the last URI segment, extension included, read
 * from the files directory without using the template. A missing file makes FileInputStream throw
 * FileNotFoundException out of make_page.
 */
package net.os10000.bldsys.app_infopack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import net.os10000.bldsys.lib_logger.Logger;

public class ServFile extends Serv
{
 protected final static String [] my_options={};

 public  ServFile (Logger logger, String jar_prefix)
 {
  super(logger, jar_prefix, "File", "_TITLE_", my_options);
 }


 public byte[] make_page(HttpServletRequest req, String [] options) throws ServletException, IOException 
 {
  String uri   = req.getRequestURI();

  int beg,end;
  beg         = uri.lastIndexOf('/')+1;
  end         = uri.length();
  String  filename = uri.substring(beg,end);

  String fn=pfx_files+File.separator+filename;
  File   f  =new File(fn);
  FileInputStream fis = new FileInputStream(f);
  int    off = 0;
  int    len = (int)f.length();
  // The buffer is sized to the file length and filled by repeated reads until read returns zero or
  // -1.
  byte[] buf = new byte[len];

  int bytes  = fis.read(buf);

  while (bytes > 0)
   {
    off += bytes;
    bytes = fis.read(buf, off, len-off);
   }

  fis.close();

  return buf;
 }
}
