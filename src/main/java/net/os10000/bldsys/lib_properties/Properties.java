package net.os10000.bldsys.lib_properties;

import java.io.FileInputStream;

public class Properties
{
 private static java.util.Properties settings=new java.util.Properties();

 public static void load (String fn)
 {
  try
    {
     FileInputStream fis=new FileInputStream(fn);
     settings.load(fis);
     fis.close();
    }
  catch (Exception ex) {}               // without the file every value keeps its default
 }


 public static String get (Class cls, String key, String dflt)
 {
  return settings.getProperty(cls.getName()+"."+key, dflt);
 }
}
