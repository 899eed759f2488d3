/*
 * Builds a padding string once and right-pads strings with pieces of it.
 */
package net.os10000.bldsys.lib_logger;

public class FastPad
{
 String padding;

 public  FastPad (int width, String pad)
 {
  StringBuffer sb=new StringBuffer();
  while (sb.length() < width) sb.append(pad);
  padding=sb.toString();
 }


 /**
  * Strings already at width return unchanged; each step appends at most the missing count.
  */
 public String rpad (String s, int width)
 {
  while (s.length() < width) s += padding.substring(0, Math.min(padding.length(), width - s.length()));
  return s;
 }
}
