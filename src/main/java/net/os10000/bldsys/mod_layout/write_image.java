/*
 * Collects line and text elements in drawing coordinates and renders them either as an SVG file or
 * as a one-page PDF returned as a string. The add_ methods must run before a write_ method, and
 * every coordinate is shifted by border on output. The default colours fill in for the short add_
 * overloads. The PDF writer tracks the current stroke colour and width so it only emits changes.
 */
package net.os10000.bldsys.mod_layout;

import java.io.FileWriter;
import java.util.Iterator;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;

public class write_image
	{
	final String UNITS = "px";
	
	Vector text_elems;
	Vector line_elems;
	
	String comments;
	
	public double width;
	public int border, height;
	
	/* Default colours */
	public int [] c_fg;
	public int [] c_br;
	public int [] c_bg;

	/**
	 * Last colour written to the PDF stream, as 0..1 fractions; write_image_pdf resets these to -1
	 * so the first colour is always emitted.
	 */
	double cur_red, cur_green, cur_blue;

	/**
	 * Each colour is an int array holding red, green and blue in that order.
	 */
	String make_rgb(int [] colour)
		{
		return "rgb(" + colour[0] + "," + colour[1] + "," + colour[2] + ")";
		}
	
	public void write_image_svg(String fn)
		{
		String image = "";
		int [] colour = new int[3];
		
		image += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		image += "<svg height=\"" + (2 * border + height) + UNITS + "\" viewBox=\"0 0 " + (2 * border + width) + " " + (2 * border + height) + "\" width=\"" + (2 * border + width) + UNITS + "\"\n";
		image += "    xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n";
		
		Iterator it = line_elems.iterator();
		while (it.hasNext())
			{
			line_elem line = (line_elem) it.next();
			int idx;
			for (idx = 0; idx < 3; idx++)
				colour[idx] = (line.c1[idx] + line.c2[idx]) / 2;
			image += "<line x1=\"" + (line.x1 + border) + "\" y1=\"" + (line.y1 + border) + "\" " +
				"x2=\"" + (line.x2 + border) + "\" y2=\"" + (line.y2 + border) + "\" " +
				"style=\"stroke:" + make_rgb(colour) + "; " +
				"stroke-width:" + line.width + UNITS + ";" +
				"\"/>\n";
			}
			
		it = text_elems.iterator();
		while (it.hasNext())
			{
			text_elem text = (text_elem) it.next();
			int line_count = text.text.length;
			int line;
			for (line = 0; line < line_count; line++)
				{
				// Ampersand is replaced first, so the entities inserted for < and > are not
				// escaped again.
				String txt = text.text[line].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				int fontsize = text.fontsize;
				int x = border + text.x;
				// Lines are centred vertically on text.y with SVG's downward y. For 3 lines,
				// fontsize 10, y 50 and border 5, they sit at 45, 55 and 65.
				int y = border + text.y - (fontsize * (line_count / 2)) + fontsize * line;
				image += "<text x=\"" + x + "\" y=\"" + y + "\" text-anchor=\"middle\" " +
					"style=\"fill:" + make_rgb(text.c_fg) + "; " +
					"font-family:Dialog,serif;font-style:normal;" +
					"font-weight:normal;" +
					"font-size:" + fontsize + "\">" +
					txt +
					"</text>\n";
				}
			}
			
		image += "</svg>\n";
		try
			{
			FileWriter fo = new FileWriter(fn);
			fo.write(image);
			fo.close();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			System.exit(1);
			}
		}
	
	/**
	 * Pads a byte offset to the ten digits an xref entry needs; 9 becomes "0000000009".
	 */
	String make_xref(int p)
		{
		String res = Integer.toString(p);
		while (res.length() < 10)
			res = "0" + res;
		return res;
		}
	
	/**
	 * Returns an empty string when the colour matches the last one written. Otherwise it sets both
	 * the stroke (RG) and the fill (rg) colour.
	 */
	String make_colour(int [] colour)
		{
		String res = "";
		double red = colour[0] / 255.0;
		double green = colour[1] / 255.0;
		double blue = colour[2] / 255.0;
		if ((red != cur_red) || (green != cur_green) || (blue != cur_blue))
			{
			cur_red = red;
			cur_green = green;
			cur_blue = blue;
			String cvals = cur_red + " " + cur_green + " " + cur_blue + " ";
			res = cvals + "RG\n" + cvals + "rg\n";
			}
		return res;
		}
	
	public String write_image_pdf(Logger my_logger)
		{
		StringBuffer draw = new StringBuffer();
		int [] colour = new int[3];
		double cur_width = -1;
		cur_red = -1;
		cur_green = -1;
		cur_blue = -1;
		
		Iterator it = line_elems.iterator();
		while (it.hasNext())
			{
			line_elem line = (line_elem) it.next();
			int idx;
			for (idx = 0; idx < 3; idx++)
				colour[idx] = (line.c1[idx] + line.c2[idx]) / 2;
			draw.append(make_colour(colour));
			// cur_width starts at -1, so the first line always writes its width with the w
			// operator.
			if (cur_width != line.width)
				{
				cur_width = line.width;
				draw.append(cur_width + " w\n");
				}
			draw.append((border + line.x1) + " " + (border + line.y1) + " m " +
					(border + line.x2) + " " + (border + line.y2) + " l S\n");
			}

		it = text_elems.iterator();
		while (it.hasNext())
			{
			text_elem text = (text_elem) it.next();
			draw.append(make_colour(text.c_fg));
			int maxlen = 0;
			int line_count = text.text.length;
			int line;
			for (line = 0; line < line_count; line++)
				{
				String txt = text.text[line];
				int len = txt.length();
				if (len > maxlen)
					maxlen = len;
				}
			// PDF y grows upward, so a later line gets a smaller y. The box is placed from the
			// last line, which is the lowest.
			line = line_count - 1;
			int fontsize = text.fontsize;
			int x = border + text.x;
			int y = border + text.y - (fontsize * (line - (line_count / 2)));
			/* Filled and outlined box behind the text, anchored at the last line */
			int box_width = maxlen * fontsize * 11 / 18 * text.hscale / 100 + 3;
			// For 3 lines at size 10, the box is 32 high. With the last line at y 45, box_y is 42,
			// so the box reaches 74 and covers the upper lines.
			int box_height = line_count * fontsize + 2;
			int box_x = x - fontsize * 2 / 9 - 1;
			int box_y = y - fontsize * 2 / 9 - 1;
			// The fill goes first and the outline second, then the foreground is restored so the
			// text paints over the box.
			draw.append(make_colour(text.c_bg));
			draw.append(box_x + " " + box_y + " " + box_width + " " + box_height + " re f\n");
			draw.append(make_colour(text.c_br));
			draw.append(box_x + " " + box_y + " " + box_width + " " + box_height + " re S\n");
			draw.append(make_colour(text.c_fg));
			for (line = 0; line < line_count; line++)
				{
				String txt = text.text[line];
				String q = "\\\\";
				/* Escape characters that are special in PDF strings as octal codes */
				try
					{
					// Backslash is escaped first so the backslashes added by later replacements
					// are kept. The replacement "\\\\" stands for one literal backslash in
					// replaceAll.
					txt = txt.replaceAll("[\\\\]", q + "134").replaceAll("/", q + "057").replaceAll("[\t\n\r]", ".").replaceAll("[\\?]", q + "077")
						.replaceAll("[\\(]", q + "050").replaceAll("[\\)]", q + "051")
						.replaceAll("[\\[]", q + "133").replaceAll("[\\]]", q + "135");
					}
				catch (Exception e)
					{
					my_logger.log_stacktrace(e);
					}
				x = border + text.x;
				y = border + text.y - (fontsize * (line - (line_count / 2)));
				draw.append("BT\n");
				draw.append("/F1 " + fontsize + " Tf\n");
				// Td starts the text at x and Tz applies the horizontal scale as a percent.
				draw.append(x + " " + y + " Td " + Integer.toString(text.hscale) + " Tz\n");
				draw.append("(" + txt + ") Tj\n");
				draw.append("ET\n");
				}
			}

		// Each comment line starts with "%", so PDF readers skip it.
		String header = "%PDF-1.3\n" + comments;
		String catalog = "1 0 obj\n" +
			"<< /Type /Catalog /Outlines 2 0 R /Pages 3 0 R >>\n" +
			"endobj\n";
		String outlines = "2 0 obj\n" +
			"<< /Type /Outlines /Count 0 >>\n" +
			"endobj\n";
		String pages = "3 0 obj\n" +
			"<< /Type /Pages /Kids [4 0 R] /Count 1 >>\n" +
			"endobj\n";
		// The MediaBox adds the border on both sides, matching the SVG canvas size.
		String page = "4 0 obj\n" +
			"<< /Type /Page /Parent 3 0 R /MediaBox [0 0 " + (2*border + width) + " " + (2*border + height) + "] " +
			"/Contents 5 0 R /Resources << /ProcSet 6 0 R /Font << /F1 7 0 R >> >> >>\n" +
			"endobj\n";
		String draw_string = draw.toString();
		String data = "5 0 obj\n" +
			"<< /Length " + draw_string.length() + " >>\n" +
			"stream\n" +
			draw_string + "\n" +
			"endstream\n" + 
			"endobj\n";
		String procset = "6 0 obj\n" +
			"[/PDF]\n" + 
			"endobj\n";
		String font = "7 0 obj\n" +
			"<< /Type /Font /Subtype /Type1 /Name /F1 /BaseFont /Courier /Encoding /MacRomanEncoding >>\n" +
			"endobj\n";
		String xref = "xref\n0 8\n0000000000 65535 f \n";
		String trailer = "trailer\n<< /Size 8 /Root 1 0 R >>\n";
		String pointer = "startxref\n";
		String eof = "%%EOF\n";
		
		// Each xref entry records the document length just before its object is appended, which is
		// that object's offset. This keeps entries for objects 1 to 7 in order after the free
		// entry 0.
		String doc = header;
		xref = xref + make_xref(doc.length()) + " 00000 n \n";
		doc = doc + catalog;
		xref = xref + make_xref(doc.length()) + " 00000 n \n";
		doc = doc + outlines;
		xref = xref + make_xref(doc.length()) + " 00000 n \n";
		doc = doc + pages;
		xref = xref + make_xref(doc.length()) + " 00000 n \n";
		doc = doc + page;
		xref = xref + make_xref(doc.length()) + " 00000 n \n";
		doc = doc + data;
		xref = xref + make_xref(doc.length()) + " 00000 n \n";
		doc = doc + procset;
		xref = xref + make_xref(doc.length()) + " 00000 n \n";
		doc = doc + font;
		// startxref must point at the xref table, which begins right after the font object.
		String pointer_ref = Integer.toString(doc.length()) + "\n";
		
		doc = doc + xref;
		doc = doc + trailer;
		doc = doc + pointer;
		doc = doc + pointer_ref;
		doc = doc + eof;
		
		return doc;
		}
	
	public class text_elem
		{
		public String[] text;
		public int bg_red, bg_green, bg_blue;
		public int x, y, fontsize, hscale;
		public int [] c_fg, c_br, c_bg;

		public text_elem(String text, int x, int y, int fontsize, int hscale, int [] c_fg, int [] c_br, int [] c_bg)
			{
			// The text is split at newlines into display lines. split drops trailing empty pieces,
			// so "a\n\n" becomes one line.
			this.text = text.split("\n");
			this.x = x;
			this.y = y;
			this.fontsize = fontsize;
			this.hscale = hscale;
			this.c_fg = c_fg;
			this.c_br = c_br;
			this.c_bg = c_bg;
			}
			
		}
		
	public class line_elem
		{
		public double width;
		public int x1, y1, x2, y2;
		public int [] c1, c2;
		
		public line_elem(int x1, int y1, int x2, int y2, double width, int [] c1, int [] c2)
			{
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.c1 = c1;
			this.c2 = c2;
			this.width = width;
			}
		}
	
	/**
	 * Colour arrays are kept as references, not copied.
	 */
	public write_image(int border, double width, int height, int [] c_fg, int [] c_br, int [] c_bg)
		{	
		this.border = border;
		this.width = width;
		this.height = height;
		this.comments = "";
		
		this.c_fg = c_fg;
		this.c_br = c_br;
		this.c_bg = c_bg;
		
		text_elems = new Vector();
		line_elems = new Vector();
		}

	public void add_text(String text, int x, int y, int fontsize, int hscale)
		{
		add_text(text, x, y, fontsize, hscale, c_fg, c_br, c_bg);
		}
	
	public void add_comment(String comment)
		{
		// Carriage return, tab and newline become dots so a comment stays on one "%" line of the
		// PDF header.
		char [] bad = { '\r', '\t', '\n' };
		int bad_len = bad.length;
		int idx;
		
		for (idx = 0; idx < bad_len; idx ++)
			comment = comment.replace(bad[idx], '.');
		
		comments += "% " + comment + "\n";
		}
	
	public void add_text(String text, int x, int y, int fontsize, int hscale, int [] c_fg, int [] c_br, int [] c_bg)
		{
		text_elems.add(new text_elem(text, x, y, fontsize, hscale, c_fg, c_br, c_bg));
		}
	
	public void add_line(int x1, int y1, int x2, int y2, double width)
		{
		// Using the foreground for both ends makes the averaged stroke equal to c_fg.
		add_line(x1, y1, x2, y2, width, c_fg, c_fg);
		}
	
	public void add_line(int x1, int y1, int x2, int y2, double width, int [] ca, int [] cb)
		{
		line_elems.add(new line_elem(x1, y1, x2, y2, width, ca, cb));
		}
	}
