/*
 * Loads named RGB colours from a text resource on the classpath and adds a generated palette,
 * caching both in one static map that get_colour fills on first use. fetch reads a resource as
 * text, and read_colours parses each line into a name and three integers. add_structured_colours
 * then adds names of the form ccNNx, computed on circles around the grey axis of the unit colour
 * cube. res_to_file stands apart: it copies a resource byte for byte into a directory.
 */
package net.os10000.bldsys.lib_rgb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class Rgb {

        /**
         * Cache from colour name to int[3]. It is null until the first get_colour call, which
         * builds it once.
         */
        private static Map colours = null;

    /**
     * Resolves jar_prefix/fn through the context class loader and reads it in 10000-char chunks. A
     * missing resource gives a null URL, so openStream throws and ends up in the catch like any
     * read error. There the error is logged with its stack trace before loop_indefinitely is
     * called.
     */
    public static String fetch(String jar_prefix, String fn, Logger logger) {
        StringBuffer res = new StringBuffer();
        String filename = jar_prefix + "/" + fn;
	char[] buf = new char[10000];

        try {
            URL u = Thread.currentThread().getContextClassLoader().getResource(filename);
	    InputStreamReader in = new InputStreamReader(u.openStream());
	    int cnt = in.read(buf, 0, 10000);

	    while(cnt > -1) {
		res.append(new String(buf, 0, cnt));
		cnt = in.read(buf, 0, 10000);
	    }
	    in.close();
        } catch (Exception e) {
            logger.logln("Rgb.java/fetch(" + filename + "): exception (streamreader didn't work).");
            logger.log_stacktrace(e);
            logger.loop_indefinitely();
        }
        return res.toString();
    }

	/**
	 * Copies resource jar_prefix/fn to dir/fn, replacing any existing file. A missing resource is
	 * only logged, but a failure to open the target or to read throws IOException to the caller.
	 */
	public static void res_to_file(String jar_prefix, String fn, Logger l, String dir) throws IOException, FileNotFoundException {
	    String src = jar_prefix + "/" + fn;
	    URL resource = Thread.currentThread().getContextClassLoader().getResource(src);

	    if(resource != null) {
		InputStream is = resource.openStream();
		String dst = dir + File.separator + fn;
	        FileOutputStream fos = new FileOutputStream(dst);

	        if(fos != null) {
		    byte[] buf = new byte[10000];
		    int cnt = is.read(buf, 0, 10000);

		    while(cnt > -1) {
		        fos.write(buf, 0, cnt);
		        cnt = is.read(buf, 0, 10000);
		    }

		    is.close();
	        } else {
		    l.logln("cannot write file '" + dst + "'.");
		}

		fos.close();
	    } else {
		l.logln("cannot find resource '" + src + "'.");
	    }
	}

    /**
     * Returns 0 for text that is not an int, after logging the stack trace, so a bad component
     * reads as 0 rather than failing the line.
     */
    private static int parse(String c, Logger logger) {
        int res = 0;
        try {
            res = Integer.parseInt(c);
        } catch(Exception e) {
            logger.log_stacktrace(e);
        }
        return res;
    }

    /**
     * Needs exactly three space-separated fields: "255 0 128" gives [255, 0, 128], while any other
     * count gives [0, 0, 0].
     */
    private static int[] parse_colour(String c, Logger logger) {
        int[] res = new int[3];
        String[] vals = c.split(" ");

        for(int i = 0; i < 3; i ++) {
            res[i] = parse(vals.length == 3 ? vals[i] : "0", logger);
        }

        return res;
    }

    private static Map read_colours(Logger logger) {
        Map res = new HashMap();
        String f = fetch("net/os10000/bldsys/lib_rgb/data", "rgb.txt", logger);

        try {
            // Three integers, then the rest of the line as the name, which may contain spaces.
            Pattern p = Pattern.compile("([0-9]+ [0-9]+ [0-9]+) (.+)");
            LineNumberReader lnr = new LineNumberReader(new StringReader(f));
            String line = lnr.readLine();

            while(line != null) {
                // Tabs and line breaks become spaces, runs of spaces collapse to one, and one
                // leading and one trailing space are removed, so "  255\t250 250   snow" becomes
                // "255 250 250 snow".
                line = line.replace('\t', ' ');
                line = line.replace('\n', ' ');
                line = line.replace('\r', ' ');
                line = line.replaceAll("  *", " ");
                line = line.replaceFirst("^ ", "");
                line = line.replaceFirst(" $", "");
                Matcher m = p.matcher(line);

                // Lines that don't match are skipped, and a name seen twice keeps the later
                // values; the example above gives key "snow" -> [255, 250, 250].
                if(m.find()) {
                    String cols = m.group(1);
                    int[] c = parse_colour(cols, logger);
                    String which = m.group(2);
                    res.put(which, c);
            }

                line = lnr.readLine();
            }

            lnr.close();
        } catch(Exception e) {
            // Any failure stops reading, but the colours parsed so far are still returned.
            logger.log_stacktrace(e);
        }

        return res;
    }

    /**
     * Adds hues × shades generated colours, 26 × 6 unless Properties says otherwise, named "cc" +
     * two-digit hue index + shade letter; hue 3 at the first shade is "cc03a".
     */
    private static void add_structured_colours(Map m) {
        char[] n = new char[1];
        double sq2 = Math.sqrt(2);
        double sq6 = Math.sqrt(6);
        Class cls = Rgb.class;

        int hues = 26;

        try {
            // A value that fails to parse leaves the default.
            hues = Integer.parseInt(Properties.get(cls, "hues", "26"));
        } catch(Exception e) {
        }

        // two extra shades bracket the range; only the inner ones are generated below
        int shades = 6;

        try {
            shades = Integer.parseInt(Properties.get(cls, "shades", "6"));
        } catch(Exception e) {
        }

        shades += 2;

        // Splits the shade scale: for r0 up to 0.5 a point lies between black and this vector,
        // above that between this vector and white.
        double vmx = Math.sqrt(3) / 2;
        double vmy = 0;
        double vmz = Math.sqrt(3) / 2;

        for(int i = 1; i < shades - 1; i ++) {
            n[0] = (char)('a' + i - 1);
            // With the default 8 after the increment, i = 1 gives r0 = 1 - 2/8 = 0.75 and the
            // last, i = 6, gives 0.125.
            double r0 = 1 - (double)(i + 1) / (double)shades;
            double vbx, vby, vbz, vex, vey, vez;

            if(0.5 >= r0) {
                vbx = 0;
                vby = 0;
                vbz = 0;
                vex = vmx;
                vey = vmy;
                vez = vmz;
            } else {
                vbx = vmx;
                vby = vmy;
                vbz = vmz;
                vex = 1;
                vey = 1;
                vez = 1;
            }

            // p0 is the shade point, p is its projection onto the grey diagonal (every component
            // is their mean r1), and r2 is its distance from that diagonal, the radius of the hue
            // circle. For i = 1, p0 ≈ (0.900, 0.25, 0.900), r1 ≈ 0.683, r2 ≈ 0.530 and alpha =
            // asin(-0.217 / 0.530) ≈ -0.42.
            double p0x = r0 * vbx + (1 - r0) * vex;
            double p0y = r0 * vby + (1 - r0) * vey;
            double p0z = r0 * vbz + (1 - r0) * vez;
            double r1 = (p0x + p0y + p0z) / 3;
            double px = r1;
            double py = r1;
            double pz = r1;
            double p0sq = p0x * p0x + p0y * p0y + p0z * p0z;
            double psq = px * px + py * py + pz * pz;
            double r2 = Math.sqrt(p0sq - psq);
            double alpha = Math.asin((r1 - p0x) / r2);

            for(int j = 0; j < hues; j ++) {
                double beta = (((double)j) / ((double)hues)) * 2 * Math.PI - alpha;
                double cos = Math.cos(beta);
                double sin = Math.sin(beta);
                // (0, 1/√2, -1/√2) and (-2/√6, 1/√6, 1/√6) are orthonormal and both perpendicular
                // to (1,1,1). Each point therefore stays r2 from the grey axis at mean brightness
                // r1, while j steps the angle in equal fractions of a full turn.
                double p1x = px + r2 * (0 * cos + (-2 / sq6) * sin);
                double p1y = py + r2 * ((1 / sq2) * cos + (1 / sq6) * sin);
                double p1z = pz + r2 * ((-1 / sq2) * cos + (1 / sq6) * sin);
                int[] l = new int[3];
                // Components are scaled by 256 and truncated toward zero.
                l[0] = ((int)(p1x * 256));
                l[1] = ((int)(p1y * 256));
                l[2] = ((int)(p1z * 256));
                String cn = Integer.toString(j);

                if(cn.length() < 2) {
                    cn = "0" + cn;
                }

                cn = "cc" + cn + new String(n);
                m.put(cn, l);
            }
        }
    }

    /**
     * Builds the cache on the first call, file colours first and generated ones second, so a
     * generated name replaces a file entry of the same name. Returns null for an unknown name. The
     * array returned is the one held in the cache, so writing to it changes later lookups.
     */
    public static int[] get_colour(String which, Logger logger) {

        if(colours == null) {
            colours = read_colours(logger);
            add_structured_colours(colours);
        }

        int[] res = (int[])colours.get(which);

        return res;
    }
}
