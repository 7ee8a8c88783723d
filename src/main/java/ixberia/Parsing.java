/*
 * Reads device configuration text files and turns their bulkstats schema definitions into SQL DDL.
 * Each file is read whole into a list of lines, and getBlock narrows that list by indentation.
 * getStarOSNodes takes the hostname and the local context's IP from it. getFileConfig nests two
 * blocks to reach one numbered file section, and unifyFileConfig merges that section across the
 * .cfg files of a folder. createDBTables parses each schema line through getSchemaFormat and varP
 * to build one table per schema; both patterns are package-visible, so StarOSNode matches data
 * lines against the same formats.
 */
package ixberia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parsing {
	/**
	 * Matches a whole trimmed line such as `X schema name format "..."`; the format group holds
	 * everything after format, with the surrounding quotes left out when they are present.
	 */
	static Pattern schemaP = Pattern
			.compile("^\\S+ schema \\S+ format \"?(?<format>[^\"]*)\"?$");
	/**
	 * A field that is entirely a %name% token; the var group is the name without the percent
	 * signs.
	 */
	static Pattern varP = Pattern.compile("^%(?<var>.+)%$");

	public static BufferedReader getReader(String filePath)
			throws FileNotFoundException {
		return new BufferedReader(new FileReader(filePath));
	}

	static List<String> readLines(File file) throws IOException {
		List<String> lines = new LinkedList<String>();
		try (BufferedReader lector = getReader(file.getPath())) {
			String l;
			while ((l = lector.readLine()) != null) {
				lines.add(l);
			}
		}
		return lines;
	}

	/**
	 * Only names ending in .cfg are kept, and sorting by path fixes the order in which
	 * unifyFileConfig meets lines that repeat across nodes.
	 */
	public static File[] getStarOScfgFiles(String folder) {
		File[] cfgs = new File(folder).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".cfg");
			}
		});
		Arrays.sort(cfgs);
		return cfgs;
	}

	/**
	 * Counts leading whitespace characters, so a tab counts as one, the same as a space.
	 */
	static int indent(String line) {
		int i = 0;
		while (i < line.length() && Character.isWhitespace(line.charAt(i)))
			i++;
		return i;
	}

	/** The lines indented under the first line that reads header. */
	static List<String> getBlock(List<String> lines, String header) {
		List<String> block = new LinkedList<String>();
		// Stays -1 until the header line is found. After that, deeper lines are kept, blank lines
		// are skipped, and the first non-blank line at the header's depth or shallower ends the
		// block. For example, with the header at depth 1, lines at depth 3 are kept and the next
		// depth-1 line stops the loop. If no header is found, the result is an empty list.
		int headerIndent = -1;
		for (String l : lines) {
			if (headerIndent < 0) {
				if (l.trim().equals(header))
					headerIndent = indent(l);
			} else if (indent(l) > headerIndent && l.trim().length() > 0) {
				block.add(l);
			} else if (l.trim().length() > 0) {
				break;
			}
		}
		return block;
	}

	public static StarOSNode getStarOSNodes(String cfgPath) throws IOException {
		List<String> lines = readLines(new File(cfgPath));
		String hostname = null, ip = null;
		for (String l : lines) {
			if (l.trim().startsWith("system hostname ")) {
				// Third whitespace-separated token: "system hostname gw-a" gives gw-a; hostname
				// stays null when no such line exists.
				hostname = l.trim().split("\\s+")[2];
				break;
			}
		}
		for (String l : getBlock(lines, "context local")) {
			if (l.trim().startsWith("ip address ")) {
				// Only the first ip address line inside the context local block is used; token 2
				// is the address itself, before any mask that follows.
				ip = l.trim().split("\\s+")[2];
				break;
			}
		}
		return new StarOSNode(hostname, ip);
	}

	public static String getFileConfig(int fileIndex, File cfg)
			throws IOException {
		String fileConfig = "";
		// The outer block limits the search to bulkstats mode, so a "file N" line elsewhere is
		// ignored; exact trimmed equality keeps "file 1" from matching "file 10".
		for (String l : getBlock(getBlock(readLines(cfg), "bulkstats mode"),
				"file " + fileIndex)) {
			// Lines are trimmed and joined with newlines; with no such block the result is the
			// empty string.
			fileConfig += (fileConfig.length() == 0 ? "" : "\n") + l.trim();
		}
		return fileConfig;
	}

	public static String[] unifyFileConfig(int fileIndex, String cfgFolder)
			throws IOException {
		// Insertion order keeps the first-seen order, and a line identical across several nodes'
		// configs appears only once.
		LinkedHashSet<String> lines = new LinkedHashSet<String>();
		for (File cfg : getStarOScfgFiles(cfgFolder)) {
			lines.addAll(Arrays.asList(getFileConfig(fileIndex, cfg).split("\n")));
		}
		// A cfg without the section contributes "" through split, which is dropped here.
		lines.remove("");
		return lines.toArray(new String[0]);
	}

	/** The format of a schema line, without quotes; null for other lines. */
	static String getSchemaFormat(String line) {
		Matcher m = schemaP.matcher(line.trim());
		return m.matches() ? m.group("format") : null;
	}

	public static LinkedList<String> createDBTables(String[] fileConfig,
			String counterReference) throws IOException {
		HashMap<String, String> types = new HashMap<String, String>();
		for (String l : readLines(new File(counterReference))) {
			// A limit of 2 keeps commas inside the type, as in cpubusy,DECIMAL(5,2).
			String c[] = l.trim().split(",", 2);
			if (c.length == 2)
				types.put(c[0], c[1]);
		}
		LinkedList<String> tablas = new LinkedList<String>();
		tablas.add("CREATE DATABASE IF NOT EXISTS mos");
		tablas.add("CREATE TABLE IF NOT EXISTS mos.node (hostname VARCHAR(64) PRIMARY KEY, mgmt_ip VARCHAR(64))");
		for (String l : fileConfig) {
			String format = getSchemaFormat(l);
			if (format == null)
				continue;
			String fields[] = format.split(",");
			String tableName = null;
			LinkedList<String> colNames = new LinkedList<String>();
			// Every table's first column is the node's hostname.
			String columns = "`node_hostname` VARCHAR(64)";
			for (String field : fields) {
				Matcher var = varP.matcher(field);
				if (var.matches()) {
					String col = var.group("var");
					// A repeated variable gets 2 appended: %bytes% twice gives bytes and bytes2,
					// and both take their type from the bytes entry because the lookup uses the
					// unrenamed name.
					if (colNames.contains(col))
						col += 2;
					colNames.add(col);
					String type = types.get(var.group("var"));
					columns += ", `" + col + "` "
							+ (type == null ? "VARCHAR(64)" : type);
				} else if (colNames.isEmpty()) {
					// Plain fields before the first variable form the table name, joined by _:
					// EMS,system,sysSch1 gives EMS_system_sysSch1. Plain fields after a variable,
					// such as rx, add no column.
					tableName = tableName == null ? field : tableName + "_"
							+ field;
				}
			}
			// A format that starts with a variable has no name prefix and becomes miscSch1.
			tablas.add("CREATE TABLE IF NOT EXISTS mos."
					+ (tableName == null ? "miscSch1" : tableName) + " ("
					+ columns + ")");
		}
		return tablas;
	}

	public static int getFirstDataColumn(String line) {
		// Returns the index of the first field that is an integer or decimal:
		// EMS,system,sysSch1,1600000000 gives 3. The result is 0 both when field 0 is numeric and
		// when no field is.
		String ld[] = line.split(",", -1);
		for (int i = 0; i < ld.length; i++) {
			if (ld[i].matches("-?\\d+(\\.\\d+)?"))
				return i;
		}
		return 0;
	}
}
