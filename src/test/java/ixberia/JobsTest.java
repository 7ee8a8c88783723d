/*
 * End-to-end tests of the command-line jobs. Before each test, setUp copies the example folder
 * into a fresh temporary directory and drops the mos database. Each test then launches main
 * classes in a child JVM whose working directory is that copy, and checks three things: the merged
 * console log, the rows and tables read back through the db connection, and the files the jobs
 * leave in the copy. The tests depend on the example fixture's configs, bulkstats, counters and
 * templates.
 */
package ixberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/** Runs the program's jobs as a user does: a child JVM in a copy of example/, against the local MariaDB. */
public class JobsTest {
	/**
	 * A new temporary copy for each test; because child JVMs run there, relative paths such as
	 * running.properties and sqlInsertionScript.sql resolve inside it.
	 */
	Path dir;
	SQLConnection db;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("bulkstats");
		Path example = Paths.get("example").toAbsolutePath();
		try (Stream<Path> files = Files.walk(example)) {
			// Files.walk yields a directory before its contents, so each directory is created
			// before files are copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// what the jobs write into example/ (git-ignored) is not copied
				if (p.startsWith(example.resolve("charts")) || p.startsWith(example.resolve("sqlFiles"))
						|| p.endsWith("sqlInsertionScript.sql"))
					continue;
				// The path relative to example is rebuilt under dir.
				Path target = dir.resolve(example.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target);
			}
		}
		// The properties are read from the test's own working directory rather than the copy;
		// dropping mos means every test starts with no tables.
		db = new SQLConnection(SQLConnection.loadProperties("example/running.properties"));
		db.executeUpdate("DROP DATABASE IF EXISTS mos");
	}

	String start(String mainClass, String... args) throws Exception {
		// The child uses this JVM's classpath, and headless mode lets chart drawing run without a
		// display.
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		File log = dir.resolve("out.log").toFile();
		// Standard error is merged into out.log, and waitFor blocks until the child exits; the log
		// becomes the failure message when the exit code is not 0.
		int rc = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start().waitFor();
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertEquals(out, 0, rc);
		return out;
	}

	String run(String mainClass, String... args) throws Exception {
		// Also fails when the log contains SEVERE or Exception; start alone is used where error
		// output is expected.
		String out = start(mainClass, args);
		assertFalse(out, out.contains("SEVERE") || out.contains("Exception"));
		return out;
	}

	String query(String sql) throws Exception {
		ResultSet rs = db.executeQuery(sql);
		StringBuilder s = new StringBuilder();
		int cols = rs.getMetaData().getColumnCount();
		// One output line per row with columns separated by spaces; an SQL NULL prints as null,
		// because getString returns null and StringBuilder appends it as that word.
		while (rs.next())
			for (int i = 1; i <= cols; i++)
				s.append(rs.getString(i)).append(i == cols ? "\n" : " ");
		return s.toString();
	}

	List<String> lines(String file) throws IOException {
		return Files.readAllLines(dir.resolve(file));
	}

	@Test
	public void helpListsTheFourOptions() throws Exception {
		String out = run("ixberia.IO");
		for (String option : new String[] { "create-db", "insert-bulkstats", "run-inserts", "create-charts" })
			assertTrue(out, out.contains(option + "\t"));
	}

	@Test
	public void createDbMakesNodesAndSchemaTablesTwiceWithoutError() throws Exception {
		run("ixberia.IO", "create-db");
		run("ixberia.IO", "create-db");
		assertEquals("gw-a 192.0.2.10\ngw-b 192.0.2.20\n", query("SELECT * FROM mos.node ORDER BY hostname"));
		assertEquals("EMS_card_cardSch1\nEMS_port_portSch1\nEMS_system_sysSch1\nmiscSch1\nnode\n",
				query("SELECT table_name FROM information_schema.tables WHERE table_schema='mos' ORDER BY table_name"));
		assertEquals("node_hostname varchar(64)\nepochtime bigint(20)\nport varchar(64)\nbytes bigint(20)\nbytes2 bigint(20)\n",
				query("SELECT column_name, column_type FROM information_schema.columns"
						+ " WHERE table_schema='mos' AND table_name='EMS_port_portSch1' ORDER BY ordinal_position"));
	}

	@Test
	public void createDbForOneConfig() throws Exception {
		// Given one config, only that node's row and its schema tables are created; gw-a has no
		// port or misc schema.
		run("ixberia.IO", "create-db", "configs/gw-a.cfg");
		assertEquals("gw-a 192.0.2.10\n", query("SELECT * FROM mos.node"));
		assertEquals("EMS_card_cardSch1\nEMS_system_sysSch1\nnode\n",
				query("SELECT table_name FROM information_schema.tables WHERE table_schema='mos' ORDER BY table_name"));
	}

	@Test
	public void insertBulkstatsWritesOneFilePerTableAndTheScript() throws Exception {
		// a line cut short is not loaded
		Files.write(dir.resolve("bulkstats/gw-a/gw-a_cut.csv"), "EMS,gw-a,20200913\nEMS,system,sysSch1,1600000900,20200913\n".getBytes());
		run("ixberia.IO", "create-db");
		run("ixberia.IO", "insert-bulkstats");
		// The checks use the second run's output, and the script still holds four statements, so
		// rerunning does not add statements to those of the first run.
		String out = run("ixberia.IO", "insert-bulkstats");
		assertTrue(out, out.contains("Line not supported: EMS,gtpc,gtpcSch1,1600000000,5"));
		assertTrue(out, out.contains("Line not supported: EMS,system,sysSch1,1600000900,20200913"));
		List<String> script = lines("sqlInsertionScript.sql");
		assertEquals(4, script.size());
		List<String> data = new ArrayList<>();
		for (String statement : script) {
			// The data file path is the text between the first pair of single quotes.
			String path = statement.split("'")[1];
			assertTrue(statement, statement.startsWith("LOAD DATA LOCAL INFILE '" + dir.resolve("sqlFiles").toFile().getCanonicalPath()));
			data.addAll(Files.readAllLines(Paths.get(path)));
		}
		// Sorting makes the comparison independent of table order and of which file each row came
		// from; \N is the NULL marker that LOAD DATA reads.
		data.sort(null);
		assertEquals(Arrays.asList("gw-a,1600000000,1,20,\\N", "gw-a,1600000000,20200913,351,12.5",
				"gw-a,1600000300,1,\\N,512", "gw-a,1600000300,20200913,356,85", "gw-a,1600000600,20200913,361,82",
				"gw-b,1600000000,1/10,1000,2000", "gw-b,1600000000,1005", "gw-b,1600000000,20200913,1000,40",
				"gw-b,1600000300,20200913,1005,95"), data);
	}

	@Test
	public void processOnlyAndProcessExceptFilterLines() throws Exception {
		try (FileWriter w = new FileWriter(dir.resolve("running.properties").toFile(), true)) {
			// Appended after the fixture's own properties; together the two filters leave only the
			// system table's statement.
			w.write("process_only=EMS,system;EMS,card\nprocess_except=card\n");
		}
		run("ixberia.IO", "create-db");
		run("ixberia.IO", "insert-bulkstats");
		List<String> script = lines("sqlInsertionScript.sql");
		assertEquals(1, script.size());
		assertTrue(script.get(0), script.get(0).contains("INTO TABLE mos.EMS_system_sysSch1 "));
	}

	@Test
	public void runInsertsLoadsTheRows() throws Exception {
		run("ixberia.IO", "create-db");
		run("ixberia.IO", "insert-bulkstats");
		run("ixberia.IO", "run-inserts");
		// 20.00 shows the DECIMAL(5,2) type from counters.txt, and null comes from a loaded \N.
		assertEquals("gw-a 1600000000 1 20.00 null\ngw-a 1600000300 1 null 512\n",
				query("SELECT * FROM mos.EMS_card_cardSch1 ORDER BY epochtime"));
		assertEquals("gw-b 1600000000 1/10 1000 2000\n", query("SELECT * FROM mos.EMS_port_portSch1"));
		assertEquals("5\n", query("SELECT COUNT(*) FROM mos.EMS_system_sysSch1"));
	}

	@Test
	public void parsingBatchMainCreatesTablesAndLoadFiles() throws Exception {
		// ParsingBatch's main both inserts the two node rows and writes the four load statements.
		run("ixberia.ParsingBatch");
		assertEquals("2\n", query("SELECT COUNT(*) FROM mos.node"));
		assertEquals(4, lines("sqlInsertionScript.sql").size());
	}

	/**
	 * Fills the database so the chart tests have rows to draw.
	 */
	void load() throws Exception {
		run("ixberia.IO", "create-db");
		run("ixberia.IO", "insert-bulkstats");
		run("ixberia.IO", "run-inserts");
	}

	void assertPng(String name, int width, int height) throws IOException {
		// ImageIO.read must decode the file as an image for its size to be checked.
		BufferedImage png = ImageIO.read(dir.resolve("charts").resolve(name).toFile());
		assertEquals(width, png.getWidth());
		assertEquals(height, png.getHeight());
	}

	@Test
	public void createChartsDrawsEveryTemplateAndTheReport() throws Exception {
		load();
		// A template with only query, size and output keys must be reported as an error while the
		// other templates are still drawn; start is used so this error output does not fail the
		// check.
		Files.write(dir.resolve("templates/noclass.tpl"), "query=SELECT 1\nwidth=10\nheight=10\noutputFile=x.png\n".getBytes());
		String out = start("ixberia.IO", "create-charts");
		assertTrue(out, out.contains("[ERROR] problem foud while generating chart for noclass.tpl please check template format"));
		assertPng("cpu_time.png", 800, 600);
		assertPng("uptime_bar.png", 640, 480);
		assertPng("cpu_pie.png", 500, 400);
		assertPng("port_bytes.png", 500, 400);
		List<String> report = new ArrayList<>();
		for (String l : lines("charts/cpu_time.png.txt")) {
			String[] f = l.split("\t");
			// The report is tab-separated; fields 0, 1 and 3 are joined so each line reads as
			// label, host and value.
			report.add(f[0] + f[1] + " " + f[3]);
		}
		report.sort(null);
		assertEquals(Arrays.asList("Latest Measurement:gw-a 82.0", "Latest Measurement:gw-b 95.0", "MaxValue:gw-a 85.0",
				"MaxValue:gw-b 95.0", "MinValue:gw-a 12.5", "MinValue:gw-b 40.0", "Over Threshold:gw-a 82.0"), report);
	}

	@Test
	public void createChartsForOneTemplateMakesTheOutputFolder() throws Exception {
		load();
		run("ixberia.IO", "create-charts", "templates/uptime_bar.tpl");
		assertPng("uptime_bar.png", 640, 480);
		// The charts folder is created on demand and holds only this one output.
		assertEquals(1, new File(dir.toFile(), "charts").list().length);
	}

	@Test
	public void chartUtilsMainDrawsEveryTemplate() throws Exception {
		load();
		run("charts.ChartUtils");
		// Five entries in charts after drawing every template.
		assertEquals(5, new File(dir.toFile(), "charts").list().length);
	}
}
