/*
 * Holds a graph of named vertices and weighted, labelled edges, lays it out in the plane and
 * renders it as a PDF string. add_v, add_e, set_label and set_colour fill the vertex list, the
 * name map and the edge list; write then runs layout, which turns shortest path lengths into
 * target distances for stress majorisation, scales the coordinates to keep boxes apart or to fit
 * an A-series page, and hands edges and then vertex boxes to write_image. Each vertex's idx equals
 * its position in vertices and indexes the distance and coordinate matrices.
 */
package net.os10000.bldsys.mod_layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_majorise.majorise;
import net.os10000.bldsys.lib_matrix.matrix;

public class DBGraph
	{
	final int BORDER = 20;

	Logger my_logger;
	String title;

	Vector vertices;
	Map vertex_names;
	Vector edges;

	class vertex
		{
		int idx;
		String label;
		/**
		 * RGB triples of 0..255 set by set_colour: c_fg for text, c_br for the box border and for
		 * edge lines at this vertex, c_bg for the fill.
		 */
		int [] c_fg = { 0, 0, 0 };
		int [] c_br = { 0, 0, 0 };
		int [] c_bg = { 255, 255, 255 };
		/**
		 * x and y are layout units set by layout; w and h are box sizes set by write.
		 */
		double x, y, w, h;

		vertex(int idx, String label)
			{
			this.idx = idx;
			this.label = label;
			}
		}

	class edge
		{
		vertex from, to;
		double strength;
		String label;

		edge(vertex from, vertex to, double strength, String label)
			{
			this.from = from;
			this.to = to;
			this.strength = strength;
			this.label = label;
			}
		}

	public DBGraph(Logger my_logger, String title)
		{
		this.my_logger = my_logger;
		this.title = title;
		vertices = new Vector();
		vertex_names = new HashMap();
		edges = new Vector();
		}

	public void add_v(String name, String label)
		{
		// A name already present keeps its first label, so add_e's default label never overwrites
		// one given earlier.
		if (!vertex_names.containsKey(name))
			{
			vertex v = new vertex(vertices.size(), label);
			vertices.add(v);
			vertex_names.put(name, v);
			}
		}

	public void add_e(String from, String to, double strength, String label)
		{
		add_v(from, from);
		add_v(to, to);
		// Self-loops are dropped; parallel edges are all kept and drawn.
		if (from.compareTo(to) != 0)
			edges.add(new edge((vertex) vertex_names.get(from), (vertex) vertex_names.get(to), strength, label));
		}

	public void set_label(String name, String label)
		{
		vertex v = (vertex) vertex_names.get(name);
		if (v != null)
			v.label = label;
		}

	/* which is bg_r, bg_g, bg_b, br_r, ... fg_b; value a decimal 0..255 */
	public void set_colour(String name, String which, String value)
		{
		vertex v = (vertex) vertex_names.get(name);
		if (v == null)
			return;
		// Any which not starting with fg or br selects the background.
		int [] colour = which.startsWith("fg") ? v.c_fg : which.startsWith("br") ? v.c_br : v.c_bg;
		// The fourth character picks the channel, e.g. "br_g" gives index 1.
		colour["rgb".indexOf(which.charAt(3))] = Integer.parseInt(value);
		}

	/* shortest paths, each edge 1/strength long; vertices that no path joins get one longer distance */
	matrix distances()
		{
		int cnt = vertices.size();
		matrix d = new matrix(cnt, cnt, Double.POSITIVE_INFINITY);
		int i, j;
		for (i = 0; i < cnt; i++)
			d.set(i, i, 0.0);
		Iterator it = edges.iterator();
		while (it.hasNext())
			{
			edge e = (edge) it.next();
			// Edge length is 1/strength, e.g. strength 4 gives 0.25; min keeps the shortest of
			// repeated edges and both directions are set, so the graph counts as undirected.
			double len = Math.min(d.get(e.from.idx, e.to.idx), 1.0 / e.strength);
			d.set(e.from.idx, e.to.idx, len);
			d.set(e.to.idx, e.from.idx, len);
			}
		matrix.warshall(d);
		double max = 0.0;
		for (i = 0; i < cnt; i++)
			for (j = 0; j < cnt; j++)
				if (d.get(i, j) != Double.POSITIVE_INFINITY)
					max = Math.max(max, d.get(i, j));
		// Unreachable pairs sit at the longest finite distance plus 1, e.g. max 3 gives 4, keeping
		// separate parts apart with no infinities.
		for (i = 0; i < cnt; i++)
			for (j = 0; j < cnt; j++)
				if (d.get(i, j) == Double.POSITIVE_INFINITY)
					d.set(i, j, max + 1.0);
		return d;
		}

	/* stress majorisation from a start on a circle, the same on every run */
	void layout()
		{
		int cnt = vertices.size();
		// With fewer than two vertices coordinates stay at 0.
		if (cnt < 2)
			return;
		matrix d = distances();
		majorise.normalise(d);
		matrix x = new matrix(cnt, 2);
		int i;
		// Start points are evenly spaced on the unit circle, e.g. four vertices at (1,0), (0,1),
		// (-1,0), (0,-1).
		for (i = 0; i < cnt; i++)
			{
			x.set(i, 0, Math.cos(2 * Math.PI * i / cnt));
			x.set(i, 1, Math.sin(2 * Math.PI * i / cnt));
			}
		majorise.majorise_stress(my_logger, x, d, 1.0, 10, 1000);
		for (i = 0; i < cnt; i++)
			{
			vertex v = (vertex) vertices.get(i);
			v.x = x.get(i, 0);
			v.y = x.get(i, 1);
			}
		}

	/* paper A n in points, portrait: A0 is 841 x 1189 mm, each next size halves the longer side */
	static int [] paper(int pagesize)
		{
		// Each pass swaps sides and halves the old longer one: pagesize 4 gives 210 x 297 mm,
		// which round to 595 x 842 points.
		int w = 841, h = 1189;
		for (int i = 0; i < pagesize; i++)
			{
			int t = w;
			w = h / 2;
			h = t;
			}
		int [] res = { (int) Math.round(w * 72 / 25.4), (int) Math.round(h * 72 / 25.4) };
		return res;
		}

	/* the width and height of write_image's box around a text */
	static int [] box_size(String text, int fontsize, int hscale)
		{
		String [] lines = text.split("\n");
		int maxlen = 0;
		for (int i = 0; i < lines.length; i++)
			maxlen = Math.max(maxlen, lines[i].length());
		// A character is taken as 11/18 of fontsize wide, scaled by hscale percent in integer
		// steps: ten characters at fontsize 10 and hscale 100 give 1100/18 = 61, plus 3 is 64; one
		// line is 12 high.
		int [] res = { maxlen * fontsize * 11 / 18 * hscale / 100 + 3, lines.length * fontsize + 2 };
		return res;
		}

	/* write_image sets a text from its left end and its box from the last line: place the box's centre at cx, cy */
	static void add_box(write_image wi, String text, int cx, int cy, int fontsize, int hscale, int [] fg, int [] br, int [] bg)
		{
		int [] size = box_size(text, fontsize, hscale);
		int lines = text.split("\n").length;
		int x = cx - size[0] / 2 + fontsize * 2 / 9 + 1;
		// At fontsize 10 a single line gives y = cy - 6 + 2 + 1 = cy - 3; three lines add 10 * (3
		// - 1 - 1), moving the start one line down.
		int y = cy - size[1] / 2 + fontsize * 2 / 9 + 1 + fontsize * (lines - 1 - lines / 2);
		wi.add_text(text, x, y, fontsize, hscale, fg, br, bg);
		}

	public String write(int pagesize, int fontsize, int hscale)
		{
		if (fontsize == 0)
			fontsize = 10;
		layout();

		int cnt = vertices.size();
		double max_w = 0, max_h = 0;
		double xmin = 0, xmax = 0, ymin = 0, ymax = 0;
		int i, j;
		// Sizes every box and finds the layout's bounding box, the first vertex seeding the
		// extremes.
		for (i = 0; i < cnt; i++)
			{
			vertex v = (vertex) vertices.get(i);
			int [] size = box_size(v.label, fontsize, hscale);
			v.w = size[0];
			v.h = size[1];
			max_w = Math.max(max_w, v.w);
			max_h = Math.max(max_h, v.h);
			xmin = (i == 0) ? v.x : Math.min(xmin, v.x);
			xmax = (i == 0) ? v.x : Math.max(xmax, v.x);
			ymin = (i == 0) ? v.y : Math.min(ymin, v.y);
			ymax = (i == 0) ? v.y : Math.max(ymax, v.y);
			}

		double scale = 0;
		double width, height;
		if (pagesize == 0)
			{
			/* as large as it takes for no two boxes to overlap */
			for (i = 0; i < cnt; i++)
				for (j = i + 1; j < cnt; j++)
					{
					vertex a = (vertex) vertices.get(i);
					vertex b = (vertex) vertices.get(j);
					// fit compares layout distance to the room a pair needs, the larger box plus
					// fontsize as gap, on each axis; 1/fit separates the pair on one axis and the
					// maximum over pairs separates all. Pairs at the same point give fit 0 and are
					// skipped.
					double fit = Math.max(Math.abs(a.x - b.x) / (Math.max(a.w, b.w) + fontsize),
						Math.abs(a.y - b.y) / (Math.max(a.h, b.h) + fontsize));
					if (fit > 0)
						scale = Math.max(scale, 1 / fit);
					}
			// The widest box is added so the half-boxes at both ends stay inside.
			width = scale * (xmax - xmin) + max_w;
			height = scale * (ymax - ymin) + max_h;
			}
		else
			{
			int [] p = paper(pagesize);
			// The drawable area is the page less BORDER on each side.
			width = p[0] - 2 * BORDER;
			height = p[1] - 2 * BORDER;
			// Leaves room for the largest box and lets the tighter axis win; 1e-9 prevents
			// division by zero when all points share a coordinate, and boxes wider than the page
			// give a negative scale, clamped to 0.
			scale = Math.min((width - max_w) / Math.max(xmax - xmin, 1e-9), (height - max_h) / Math.max(ymax - ymin, 1e-9));
			scale = Math.max(scale, 0);
			}

		/* centre of each box, the drawing centred on the page */
		double xoff = (width - scale * (xmax - xmin)) / 2;
		double yoff = (height - scale * (ymax - ymin)) / 2;
		int [] xs = new int[cnt];
		int [] ys = new int[cnt];
		for (i = 0; i < cnt; i++)
			{
			vertex v = (vertex) vertices.get(i);
			// The offsets centre the scaled extent; with pagesize 0 they are half the largest box.
			xs[i] = (int) (xoff + scale * (v.x - xmin));
			ys[i] = (int) (yoff + scale * (v.y - ymin));
			}

		int [] black = { 0, 0, 0 };
		int [] white = { 255, 255, 255 };
		write_image wi = new write_image(BORDER, width, (int) Math.ceil(height), black, black, white);
		if (title != null)
			wi.add_comment(title);

		Iterator it = edges.iterator();
		while (it.hasNext())
			{
			edge e = (edge) it.next();
			int x1 = xs[e.from.idx], y1 = ys[e.from.idx], x2 = xs[e.to.idx], y2 = ys[e.to.idx];
			// Each line joins the two box centres and takes the border colours of both end
			// vertices; a label goes in a black-on-white box at the midpoint.
			wi.add_line(x1, y1, x2, y2, 1.0, e.from.c_br, e.to.c_br);
			if (e.label.length() > 0)
				add_box(wi, e.label, (x1 + x2) / 2, (y1 + y2) / 2, fontsize, hscale, black, black, white);
			}

		for (i = 0; i < cnt; i++)
			{
			vertex v = (vertex) vertices.get(i);
			add_box(wi, v.label, xs[i], ys[i], fontsize, hscale, v.c_fg, v.c_br, v.c_bg);
			}

		return wi.write_image_pdf(my_logger);
		}
	}
