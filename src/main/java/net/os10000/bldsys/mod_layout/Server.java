/*
 * Builds a graph in a DBGraph and writes the rendered result to layout.pdf. load_values turns a
 * text file into add_v/add_e calls, add_values adds a small random graph, and main does the
 * generating and writing.
 */
package net.os10000.bldsys.mod_layout;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.os10000.bldsys.lib_logger.Logger;
import net.os10000.bldsys.lib_properties.Properties;

public class Server 
	{
	
	public static void load_values(Logger my_logger, String fn, DBGraph dg)
		{
		// idx counts lines read plus one, so an N-line file ends with N+1 logged, and a progress
		// mark is logged every hundredth step.
		int idx = 1;
		try
			{
			// Group 4 is the optional fraction inside the weight group, so the label is group 5.
			// For example, "e a b 2.5 road" gives a to b, weight 2.5, label road.
			Pattern edge_pattern = Pattern.compile("^e ([A-Za-z0-9_-]*) ([A-Za-z0-9_-]*) ([0-9]+(\\.[0-9]*)?) (.*)$");
			Pattern vertex_pattern = Pattern.compile("^v ([A-Za-z0-9_-]*) (.*)$");
			BufferedReader in = new BufferedReader(new FileReader(fn));
			String line = in.readLine();
			while (line != null)
				{
				Matcher matcher = edge_pattern.matcher(line);
				if (matcher.matches())
					{
					String from_name = matcher.group(1);
					String to_name = matcher.group(2);
					double weight = Double.parseDouble(matcher.group(3));
					String label = matcher.group(5);
					dg.add_e(from_name, to_name, weight, label);
					}
				else
					{
					matcher = vertex_pattern.matcher(line);
					if (matcher.matches())
						{
						String name = matcher.group(1);
						String label = matcher.group(2);
						dg.add_v(name, label);
						}
					}
				line = in.readLine();
				idx += 1;
				if ((idx % 100) == 0)
					my_logger.log(Integer.toString(idx) + " ");
				}
			in.close();
			}
		catch (Exception e)
			{
			my_logger.process_exception(e, true);
			}
		my_logger.logln(Integer.toString(idx));
		}

	public static void add_values(Logger my_logger, DBGraph dg)
		{
		int idx;
		for (idx = 0; idx < 50; idx++)
			{
			String name = Integer.toString(idx);
			dg.add_v(name, name);
			// Math.random() is below 1, so vertex idx links to an earlier vertex in 0..idx-1, or
			// to itself when idx is 0.
			double dest = Math.random() * idx;
			dg.add_e(name, Integer.toString((int)dest), 1.0, "-");
			}
		}
	
    public static void main(String[] args) 
		{
		Properties.load("app_layout.properties");
		
		Logger my_logger = new Logger("Layout Application");
		DBGraph dg = new DBGraph(my_logger, null);
		
		add_values(my_logger, dg);
		
		try
			{
			FileWriter fo = new FileWriter("layout.pdf");
			fo.write(dg.write(0, 0, 100));
			fo.close();
			}
		catch (Exception e)
			{
			e.printStackTrace();
			System.exit(1);
			}

		my_logger.logln("done.");
		my_logger.loop_indefinitely();
		}

	}
