/*
 * Writes plain and timestamped lines to the static out stream and stack traces to err; the
 * log_same variants begin with a carriage return, so a terminal overwrites its current line. Also
 * holds helpers that exit on fatal errors and sleep in one-second steps.
 */
package net.os10000.bldsys.lib_logger;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{
 // the real console; API.catch_std_streams keeps them here before it diverts System.out and System.err
 public static PrintStream out = System.out;
 public static PrintStream err = System.err;


 public  Logger (String name)
 {
  if (name != null) logln("--- " + name + " ---");
 }


 String timestamp ()
 {
  return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
 }


 public void log (String s)
 {
  out.print(s);
  // print ends no line, so flush makes partial progress text show at once.
  out.flush();
 }


 public void logln (String s)
 {
  out.println(s);
 }


 public void loglnts (String s)
 {
  logln(timestamp() + " " + s);
 }


 public void log_same (String s)
 {
  log("\r" + s);
 }


 public void log_samets (String s)
 {
  log("\r" + timestamp() + " " + s);
 }


 public void log_stacktrace (Exception ex)
 {
  ex.printStackTrace(err);
 }


 public void process_exception (Exception ex, boolean fatal)
 {
  log_stacktrace(ex);
  if (fatal) System.exit(1);
 }


 public void regular_sleep ()
 {
  // An interrupt is swallowed and ends only this one-second sleep.
  try
    {
     Thread.sleep(1000);
    }
  catch (InterruptedException ex) {}
 }


 public void loop_indefinitely ()
 {
  while (true) regular_sleep();
 }
}
