/*
 * Exercises the graph layout code end to end: a DBGraph is filled with vertices and edges, and its
 * write method returns PDF text that the tests inspect with regular expressions. count counts a
 * literal string, boxes pulls out the filled rectangles drawn behind labels, and assert_apart
 * checks that no two of them overlap. Other tests run the layout Server as a separate program,
 * load an edge file, write SVG through write_image, check the majorise helpers and look up colours
 * in Rgb.
 */
package net.os10000.bldsys.mod_layout;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_majorise.majorise;
import net.os10000.bldsys.lib_matrix.matrix;
import net.os10000.bldsys.lib_rgb.Rgb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayoutTest
	{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Logger logger = new Logger(null);

	static int count(String s, String what)
		{
		// Quoting makes characters such as "(" literal, and limit -1 keeps empty pieces at the
		// ends, so n occurrences always give n+1 pieces; "(a) Tj(a) Tj" with "(a) Tj" gives 3
		// pieces, so 2.
		return s.split(Pattern.quote(what), -1).length - 1;
		}

	/* the boxes behind the texts: x, y, width, height */
	static List boxes(String pdf)
		{
		List res = new ArrayList();
		// "x y w h re f" adds a rectangle and fills it; width and height are matched as
		// non-negative integers only.
		Matcher m = Pattern.compile("(-?\\d+) (-?\\d+) (\\d+) (\\d+) re f").matcher(pdf);
		while (m.find())
			res.add(new int [] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)) });
		return res;
		}

	static void assert_apart(List boxes)
		{
		for (int i = 0; i < boxes.size(); i++)
			for (int j = i + 1; j < boxes.size(); j++)
				{
				int [] a = (int []) boxes.get(i), b = (int []) boxes.get(j);
				// Two boxes are apart when one ends at or before the other begins on either axis,
				// so boxes that only touch at an edge pass.
				boolean apart = a[0] + a[2] <= b[0] || b[0] + b[2] <= a[0] || a[1] + a[3] <= b[1] || b[1] + b[3] <= a[1];
				assertTrue("boxes " + i + " and " + j + " overlap", apart);
				}
		}

	@Test(timeout = 120000)
	public void server_main_writes_layout_pdf_and_waits() throws Exception
		{
		File dir = tmp.newFolder();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs Server's main in a new JVM with the same class path, inside a fresh folder so its
		// layout.pdf lands there.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Server.class.getName())
			.directory(dir).redirectErrorStream(true).start();
		try
			{
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = out.readLine();
			// Reads output until the "done." line; if the process ends first, line is null and the
			// next assertion fails.
			while (line != null && !line.equals("done."))
				line = out.readLine();
			assertEquals("done.", line);
			Thread.sleep(500);
			assertTrue("it waits until it is stopped", p.isAlive());
			}
		finally
			{
			p.destroy();
			}
		String pdf = new String(Files.readAllBytes(new File(dir, "layout.pdf").toPath()));
		assertTrue(pdf.startsWith("%PDF-1.3\n"));
		assertTrue(pdf.endsWith("%%EOF\n"));
		for (int i = 0; i < 50; i++)
			assertEquals(1, count(pdf, "(" + i + ") Tj"));
		// 50 vertices labelled 0 to 49 appear once each, with 49 edges, each labelled "-" and
		// drawn as one line.
		assertEquals(49, count(pdf, "(-) Tj"));
		assertEquals(49, count(pdf, " l S\n"));
		}

	@Test
	public void load_values_fills_the_graph() throws Exception
		{
		File f = tmp.newFile();
		FileWriter fw = new FileWriter(f);
		// "e from to weight label" adds an edge and "v name label" a vertex; here the edge creates
		// a before "v a Alpha", so a keeps its name as label, while b is declared first and shows
		// Beta.
		fw.write("e a c 2 a to c\nv a Alpha\nv b Beta\ne a b 1.0 ab\n");
		fw.close();
		DBGraph dg = new DBGraph(logger, null);
		Server.load_values(logger, f.getPath(), dg);
		String pdf = dg.write(0, 0, 100);
		assertEquals(1, count(pdf, "(a) Tj"));
		assertEquals(0, count(pdf, "(Alpha) Tj"));
		assertEquals(1, count(pdf, "(Beta) Tj"));
		assertEquals(1, count(pdf, "(c) Tj"));
		assertEquals(1, count(pdf, "(a to c) Tj"));
		assertEquals(1, count(pdf, "(ab) Tj"));
		assertEquals(2, count(pdf, " l S\n"));
		}

	@Test
	public void write_image_svg_writes_the_elements() throws Exception
		{
		int [] black = { 0, 0, 0 }, white = { 255, 255, 255 };
		// The first argument acts as a border added on every side: the line from 0,0 to 10,20
		// lands at 5,5 to 15,25, and the 100 by 50 image grows to 110 by 60.
		write_image wi = new write_image(5, 100, 50, black, black, white);
		wi.add_line(0, 0, 10, 20, 1.0);
		// Each line of the text becomes its own text element, the second 10 below the first.
		wi.add_text("hello\nworld", 10, 20, 10, 100);
		File f = new File(tmp.getRoot(), "x.svg");
		wi.write_image_svg(f.getPath());
		String svg = new String(Files.readAllBytes(f.toPath()));
		assertTrue(svg, svg.contains("<line x1=\"5\" y1=\"5\" x2=\"15\" y2=\"25\""));
		assertTrue(svg, svg.contains("viewBox=\"0 0 110.0 60\" width=\"110.0px\""));
		assertTrue(svg, svg.contains("<text x=\"15\" y=\"15\" "));
		assertTrue(svg, svg.contains(">hello</text>"));
		assertTrue(svg, svg.contains("<text x=\"15\" y=\"25\" "));
		assertTrue(svg, svg.contains(">world</text>"));
		wi.add_text("a < b & c", 10, 20, 10, 100);
		wi.write_image_svg(f.getPath());
		svg = new String(Files.readAllBytes(f.toPath()));
		// "<" and "&" are written as entities, so the SVG stays well-formed.
		assertTrue(svg, svg.contains(">a &lt; b &amp; c</text>"));
		}

	@Test
	public void majorise_stress_normalise_and_lz() throws Exception
		{
		matrix m = new matrix(2, 2, 0.0);
		m.set(0, 1, 4.0);
		m.set(1, 0, 2.0);
		majorise.normalise(m);
		assertEquals("made symmetric, then scaled to 1", 1.0, m.get(0, 1), 0.0);
		assertEquals(1.0, m.get(1, 0), 0.0);

		matrix x = new matrix(2, 2, 0.0);
		x.set(1, 0, 3.0);
		// Vertex 1 sits 3 from vertex 0 but the target is 1, so (3-1)^2 gives 4, counted once for
		// the pair.
		assertEquals("the pair of vertex 0 and 1 counts", 4.0, majorise.stress(x, m, 1.0), 1e-12);

		matrix lz = majorise.make_lz(x, new matrix(2, 2, 0.0), 1.0);
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 2; j++)
				assertEquals("two vertices meant to be 0 apart", 0.0, lz.get(i, j), 0.0);
		}

	@Test
	public void unconnected_parts_are_laid_out_without_overlapping_labels()
		{
		DBGraph dg = new DBGraph(logger, "parts");
		dg.add_e("a", "b", 1.0, "");
		dg.add_e("b", "c", 1.0, "");
		dg.add_e("d", "e", 1.0, "");
		dg.add_v("lonely", "lonely vertex");
		dg.add_e("c", "c", 1.0, "");
		// The title "parts" is written as a PDF comment after the header.
		String pdf = dg.write(0, 0, 66);
		assertTrue(pdf.startsWith("%PDF-1.3\n% parts\n"));
		assertFalse(pdf.contains("NaN"));
		assertEquals("the self-edge adds no line", 3, count(pdf, " l S\n"));
		List b = boxes(pdf);
		// Six boxes: one for each of a to e and one for the lone vertex.
		assertEquals(6, b.size());
		assert_apart(b);
		assertEquals("the same on every run", pdf, dg.write(0, 0, 66));
		}

	@Test
	public void add_v_again_and_unknown_names_change_nothing()
		{
		DBGraph dg = new DBGraph(logger, null);
		dg.add_v("a", "first");
		// Adding a vertex that exists keeps the first label, and labels or colours set on names
		// that are not in the graph are ignored.
		dg.add_v("a", "second");
		dg.add_e("a", "b", 1.0, "");
		dg.set_label("x", "unknown");
		dg.set_colour("x", "bg_r", "1");
		dg.set_label("b", "two\nlines");
		dg.set_colour("b", "bg_g", "255");
		dg.set_colour("b", "bg_b", "0");
		String pdf = dg.write(0, 0, 100);
		assertEquals(1, count(pdf, "(first) Tj"));
		assertEquals(0, count(pdf, "(second) Tj") + count(pdf, "(unknown) Tj") + count(pdf, "(x) Tj"));
		assertEquals(1, count(pdf, "(two) Tj"));
		assertEquals(1, count(pdf, "(lines) Tj"));
		assertEquals(2, boxes(pdf).size());
		// Colour parts are divided by 255, so green 255 and blue 0 give 1.0 and 0.0; the red part,
		// never set, must already be 255 to give 1.0.
		assertTrue("b's background is yellow", pdf.contains("1.0 1.0 0.0 rg\n"));
		}

	@Test
	public void paper_sizes_and_small_graphs()
		{
		DBGraph dg = new DBGraph(logger, null);
		// 595 by 842 points is A4, so argument 4 picks A4 even for an empty graph; 3 below gives
		// A3 and 1 gives A1 at 1684 by 2384.
		assertTrue("no vertex", dg.write(4, 0, 66).contains("/MediaBox [0 0 595.0 842]"));
		dg.add_v("one", "the only one");
		String pdf = dg.write(0, 12, 66);
		assertEquals(1, count(pdf, "(the only one) Tj"));
		// A font size of 12 appears as the font operator "/F1 12 Tf".
		assertTrue(pdf.contains("/F1 12 Tf"));
		assertTrue(pdf.endsWith("%%EOF\n"));
		for (int i = 0; i < 30; i++)
			dg.add_e("one", "v" + i, 1.0, "");
		assertTrue(dg.write(3, 0, 66).contains("/MediaBox [0 0 842.0 1191]"));
		assertTrue(dg.write(1, 0, 66).contains("/MediaBox [0 0 1684.0 2384]"));
		assert_apart(boxes(dg.write(0, 0, 66)));
		}

	@Test
	public void rgb_knows_named_and_generated_colours()
		{
		assertArrayEquals(new int [] { 255, 165, 0 }, Rgb.get_colour("orange", logger));
		assertArrayEquals(new int [] { 211, 211, 211 }, Rgb.get_colour("light grey", logger));
		// A name outside the table can still give a colour of three parts, while an unknown name
		// gives null.
		int [] c = Rgb.get_colour("cc03b", logger);
		assertEquals(3, c.length);
		assertNull(Rgb.get_colour("no such colour", logger));
		}
	}
