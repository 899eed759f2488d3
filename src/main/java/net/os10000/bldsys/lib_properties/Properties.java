/*
 * Keeps one process-wide set of settings: load reads a properties file into it, and get looks a
 * value up under the class's full name, a dot and the key, giving the default when it is absent.
 */
package net.os10000.bldsys.lib_properties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Properties
{
 private static java.util.Properties settings=new java.util.Properties();

 public static void load (String fn)
 {
  try
    {
     FileInputStream fis=new FileInputStream(fn);
     try { settings.load(fis); }
     finally { fis.close(); }
    }
  catch (FileNotFoundException ex) {}   // without the file every value keeps its default
  catch (Exception ex) { ex.printStackTrace(); }
 }


 public static String get (Class cls, String key, String dflt)
 {
  // For example, key "port" asked for by net.os10000.bldsys.mod_webserver.Server is looked up as
  // "net.os10000.bldsys.mod_webserver.Server.port".
  return settings.getProperty(cls.getName()+"."+key, dflt);
 }
}
