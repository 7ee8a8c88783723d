/*
 * Loads node configurations from a folder, keeping one node per hostname, and turns each node's
 * bulkstat CSV files into SQL statements. createDBTables and insertNodeData prepare the database,
 * and insertBulkstats then schedules one ParsingWorker per bulkstat file on a thread pool. Each
 * worker calls the static insertFile, which filters lines by processOnly prefixes and
 * schemaExceptions and builds a statement with createSqlInsert. That statement is split by sqlP
 * into a table part and a value part for the shared SQLDataContainer. The instance insertFile
 * instead executes each statement straight through con, so it needs a constructor that sets con.
 */
package ixberia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsingBatch {
	/**
	 * Nodes to process, at most one per hostname, in the order their config files were listed.
	 */
	LinkedList<StarOSNode> nodeBatch;
	String cfgPath, bsPath;
	String counterReference;
	SQLConnection con;
	/**
	 * Bulkstat lines whose second field is in schemaExceptions are skipped. When processOnly is
	 * non-empty, only lines starting with one of its entries are kept.
	 */
	LinkedList<String> schemaExceptions, processOnly;
	int maxThreads;
	LinkedList<ParsingWorker> workers;
	SQLDataContainer sqlData;
	/**
	 * Splits a generated statement at its last " VALUES (" because the first group is greedy. For
	 * example, "IGNORE INTO TABLE mos.t (`a`) VALUES (h,1);" gives tableData "IGNORE INTO TABLE
	 * mos.t (`a`)" and colValue "h,1".
	 */
	Pattern sqlP = Pattern.compile("^(?<tableData>.*) VALUES \\((?<colValue>.*)\\);$");
	int fileIndex;

	/**
	 * Uses the literal file index 3 and 16 threads instead of properties. It reads the schema
	 * exceptions from a file with one name per line, and it does not open a database connection.
	 */
	public ParsingBatch(String cfgPath, String bsPath, String counterReference,
			String exceptionsPath) throws Exception {
		nodeBatch = new LinkedList<StarOSNode>();
		this.cfgPath = cfgPath;
		this.bsPath = bsPath;
		this.counterReference = counterReference;
		sqlData = new SQLDataContainer("./sqlFiles");
		maxThreads = 16;
		processOnly = new LinkedList<>();

		File[] cfgs = Parsing.getStarOScfgFiles(cfgPath);
		LinkedList<String> loadedHostnames = new LinkedList<String>();

		for (int i = 0; i < cfgs.length; i++) {
			StarOSNode nodo = Parsing.getStarOSNodes(cfgs[i].getAbsolutePath());
			if (!loadedHostnames.contains(nodo.getHostname())) {
				nodo.setFileDefinitions(Parsing.getFileConfig(3, cfgs[i])
						.split("\n"));
				nodeBatch.add(nodo);
				System.out.println("[INFO] base info loaded for node "
						+ nodo.getHostname() + " from file " + cfgs[i]);
				loadedHostnames.add(nodo.getHostname());
			} else {
				System.out.println("[INFO D] cfg already loaded for node "
						+ nodo.getHostname() + " file " + cfgs[i]
						+ " will be discarded");
			}
		}

		loadSchemaExceptions(exceptionsPath);
	}

	/**
	 * Integer.parseInt throws NumberFormatException if max_threads or bulkstats_file_index is
	 * missing or is not a number.
	 */
	public ParsingBatch(String init_properties) throws Exception {
		Properties init = SQLConnection.loadProperties(init_properties);
		nodeBatch = new LinkedList<>();
		cfgPath = init.getProperty("configs_folder");
		bsPath = init.getProperty("bulkstats_folder");
		counterReference = init.getProperty("counter_reference_file");
		sqlData = new SQLDataContainer(init.getProperty("sql_folder"));
		maxThreads = Integer.parseInt(init.getProperty("max_threads"));
		fileIndex = Integer.parseInt(init.getProperty("bulkstats_file_index"));

		File cfgs[] = Parsing.getStarOScfgFiles(cfgPath);
		LinkedList<String> loadedHostnames = new LinkedList<String>();

		for (int i = 0; i < cfgs.length; i++) {
			StarOSNode nodo = Parsing.getStarOSNodes(cfgs[i].getAbsolutePath());
			// The first config file seen for a hostname wins. Later files for the same hostname
			// are reported and discarded, so which file is kept depends on the order of the
			// listing.
			if (!loadedHostnames.contains(nodo.getHostname())) {
				nodo.setFileDefinitions(Parsing.getFileConfig(fileIndex, cfgs[i]).
						split("\n"));
				nodeBatch.add(nodo);
				System.out.println("[INFO] base info loaded for node "
						+ nodo.getHostname() + " from file " + cfgs[i]);
				loadedHostnames.add(nodo.getHostname());
			} else {
				System.out.println("[INFO D] cfg already loaded for node "
						+ nodo.getHostname() + " file " + cfgs[i]
						+ " will be discarded");
			}
		}
		con = new SQLConnection(init);
		// Both lists are semicolon-separated properties. A missing property gives an empty list,
		// so the filter does not apply.
		schemaExceptions = loadSchemasInList(init.getProperty("process_except"));
		processOnly = loadSchemasInList(init.getProperty("process_only"));
	}
        
        /**
         * Loads exactly one config file. Because loadedHostnames starts empty, the hostname check
         * always passes and that file's node is the only entry in nodeBatch.
         */
        public ParsingBatch(String init_properties, String fileConfig) throws Exception {
		Properties init = SQLConnection.loadProperties(init_properties);
		nodeBatch = new LinkedList<>();
		cfgPath = init.getProperty("configs_folder");
		bsPath = init.getProperty("bulkstats_folder");
		counterReference = init.getProperty("counter_reference_file");
		sqlData = new SQLDataContainer(init.getProperty("sql_folder"));
		maxThreads = Integer.parseInt(init.getProperty("max_threads"));
		fileIndex = Integer.parseInt(init.getProperty("bulkstats_file_index"));

		File cfg = new File(fileConfig);
		LinkedList<String> loadedHostnames = new LinkedList<String>();

		StarOSNode nodo = Parsing.getStarOSNodes(cfg.getAbsolutePath());
                if (!loadedHostnames.contains(nodo.getHostname())) {
                    nodo.setFileDefinitions(Parsing.getFileConfig(fileIndex, cfg).
                                    split("\n"));
                    nodeBatch.add(nodo);
                    System.out.println("[INFO] base info loaded for node "
                                    + nodo.getHostname() + " from file " + cfg);
                    loadedHostnames.add(nodo.getHostname());
                } else {
                        System.out.println("[INFO D] cfg already loaded for node "
                                + nodo.getHostname() + " file " + cfg
                                + " will be discarded");
                }
		con = new SQLConnection(init);
		schemaExceptions = loadSchemasInList(init.getProperty("process_except"));
		processOnly = loadSchemasInList(init.getProperty("process_only"));
	}

	/**
	 * Replaces schemaExceptions with every line of the file, read until end of input.
	 */
	public void loadSchemaExceptions(String filePath)
			throws FileNotFoundException, IOException {
		BufferedReader lector = Parsing.getReader(filePath);
		schemaExceptions = new LinkedList<String>();
		String l = "";
		while (true) {
			l = lector.readLine();
			if (l == null)
				break;
			schemaExceptions.add(l);

		}

	}

	/**
	 * Splits on semicolons. For example, "card;port" gives [card, port], and null gives an empty
	 * list.
	 */
	public static LinkedList<String> loadSchemasInList(String line) {
		LinkedList<String> list = new LinkedList<String>();
		if (line != null) {
			String[] ld = line.split(";");
			for (int i = 0; i < ld.length; i++) {
				list.add(ld[i]);
			}
		}
		return list;
	}

	/**
	 * Builds table statements from the definitions of all config files in cfgPath at fileIndex,
	 * then runs them as one script through con.
	 */
	public void createDBTables() throws Exception {
		LinkedList<String> tablas = Parsing.createDBTables(Parsing
				.unifyFileConfig(fileIndex, cfgPath), counterReference);
		System.out.println("[INFO] Executing DB Creation Script");
		con.executeUpdateScript(tablas);
		System.out.println("[INFO] DB Creation Script EXECUTED");
	}

        /**
         * Same as the no-argument form, but the definitions come from the single given file.
         */
        public void createDBTables(String fileConfig) throws Exception {
		LinkedList<String> tablas = Parsing.createDBTables(Parsing.getFileConfig(fileIndex,new File(fileConfig)).split("\n"), 
                        counterReference);
		System.out.println("[INFO] Executing DB Creation Script for fileConfig "+fileConfig);
		con.executeUpdateScript(tablas);
		System.out.println("[INFO] DB Creation Script EXECUTED");
	}

	/**
	 * INSERT IGNORE makes the database skip rows that would duplicate an existing unique key, so
	 * running this again does not fail on nodes that are already stored.
	 */
	public void insertNodeData() throws SQLException {
		for (int i = 0; i < nodeBatch.size(); i++) {
			StarOSNode nodo = nodeBatch.get(i);
			con.executeUpdate("INSERT IGNORE INTO mos.node (hostname,mgmt_ip) VALUES ('"
					+ nodo.getHostname() + "','" + nodo.getIp() + "');");
		}
	}

	/**
	 * Matches by substring and returns the first hit. A hostname contained in another folder's
	 * name can therefore match that folder, depending on listing order.
	 */
	public static File searchName(File[] files, String name) {
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName() == null ? name == null : files[i].getName()
					.contains(name)) {
				return files[i];
			}
		}
		return null;
	}

	/**
	 * Deletes any earlier insertion script first. Tasks are scheduled with no delay, and shutdown
	 * lets the queued tasks finish, but this method returns without waiting for them.
	 */
	public void insertBulkstats() throws IOException, FileNotFoundException,
			SQLException {
		File f = new File("./sqlInsertionScript.sql");
		if (f.exists())
			f.delete();
		ScheduledExecutorService ses = Executors
				.newScheduledThreadPool(maxThreads);
		for (int i = 0; i < nodeBatch.size(); i++) {
			File folder = new File(bsPath);
			if (folder.isDirectory()) {
				File bs[] = folder.listFiles();

				StarOSNode node = nodeBatch.get(i);
				// Each node's bulkstats must be in a subfolder of bsPath whose name contains the
				// hostname.
				File nodeBsFolder = searchName(bs, node.getHostname());

				if (nodeBsFolder != null && nodeBsFolder.isDirectory()) {
					File bsF[] = nodeBsFolder.listFiles();
					System.out.println("[INFO] " + bsF.length
							+ " Files Found in " + nodeBsFolder.getPath());
					for (int j = 0; j < bsF.length; j++) {
						ses.schedule(new ParsingWorker(this, node, bsF[j]), 0,
								TimeUnit.SECONDS);
					}

				} else {
					System.out.println("Bulkstat Folder for "
							+ node.getHostname() + " not Found");
				}
			} else {
				System.out.println("File: " + folder.getName()
						+ " is not a directory");
			}
		}
                    ses.shutdown();
	}

	/**
	 * Deletes depth-first, because File.delete removes a directory only once it is empty.
	 */
	public static void deleteFolder(File fold) {
		for (File f : fold.listFiles()) {
			if (f.isDirectory())
				deleteFolder(f);
			else {
				f.delete();
			}
		}
		fold.delete();
	}

	/**
	 * Empties an existing directory but keeps the directory itself, and creates the directory if
	 * the path does not exist. A path that exists as a regular file is left untouched.
	 */
	public static void clearFolderIfExists(String folder) {
		File fold = new File(folder);

		if (fold.exists()) {
			if (fold.isDirectory()) {
				for (File f : fold.listFiles()) {
					if (f.isDirectory())
						deleteFolder(f);
					else {
						f.delete();
					}
				}
			}
		} else {
			fold.mkdirs();
		}
	}

	public static void clearFileIfExists(String file) {
		File f = new File(file);
		if (f.exists())
			f.delete();
	}

	public static void insertFile(StarOSNode node, File bsFile,
			LinkedList<String> schemaExceptions, String counterReference,
			Pattern sqlP, SQLDataContainer sqlData,
			LinkedList<String> processOnly) throws FileNotFoundException,
			IOException, SQLException {

		try (BufferedReader lector = new BufferedReader(new FileReader(bsFile))) {
			String dataln = "";

			// The first line of each bulkstat file is read and discarded as a header.
			dataln = lector.readLine();
			System.out.println("[INFO] Inserting "
					+ bsFile.getName()
					+ " @"
					+ (new SimpleDateFormat("HHmmss")).format(new Date(System
							.currentTimeMillis())));

			while (true) {
				dataln = lector.readLine();

				if (dataln == null) {
					System.out.println("[INFO] Insertion Complete for "
							+ bsFile.getName());
					break;
				}
				if (dataln.equals("EndOfFile") || dataln.length() == 0)
					continue;
				if (processOnly.size() == 0) {
					// The limit of -1 keeps trailing empty fields, so field positions stay aligned
					// with the file definitions. A non-blank line with no comma makes ld[1] throw,
					// which ends processing of the rest of the file.
					String ld[] = dataln.split(",", -1);
					if (!schemaExceptions.contains(ld[1])) {
						String sql = createSqlInsert(node, ld, dataln,
								counterReference);
						if (sql == null) {
							System.out.println("Line not supported: " + dataln);
						}
						else {
							insertInSQLContainer(sql, sqlP, sqlData);
						}
					}
				} else {
					for (int i = 0; i < processOnly.size(); i++) {
						if (dataln.startsWith(processOnly.get(i))) {
							String ld[] = dataln.split(",", -1);
							if (!schemaExceptions.contains(ld[1])) {
								String sql = createSqlInsert(node, ld, dataln,
										counterReference);
								if (sql == null) {
									System.out
											.println("Line not supported: "
													+ dataln);
								} else {
									insertInSQLContainer(sql, sqlP, sqlData);
								}
							}
							// A line is processed at most once, even when it starts with several
							// processOnly prefixes.
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Statements that do not fit sqlP are reported and dropped instead of being stored.
	 */
	public static void insertInSQLContainer(String sql, Pattern sqlP,
			SQLDataContainer sqlData) throws IOException {
		Matcher m = sqlP.matcher(sql);
		if (m.matches()) {
			sqlData.insertEntry(m.group("tableData"), m.group("colValue"));
		} else {
			System.out.println("[ERROR] No Match on sql section: " + sql);
		}

	}

	public void insertFile(StarOSNode node, File bsFiles[])
			throws FileNotFoundException, IOException, SQLException {

		for (int i = 0; i < bsFiles.length; i++) {
			try (BufferedReader lector = new BufferedReader(
					new FileReader(bsFiles[i]))) {
				String dataln = "";

				dataln = lector.readLine();
				System.out.println("[INFO] Inserting "
						+ bsFiles[i].getName()
						+ " @"
						+ (new SimpleDateFormat("HHmmss")).format(new Date(System
								.currentTimeMillis())));

				while (true) {
					dataln = lector.readLine();

					if (dataln == null) {
						System.out.println("[INFO] Insertion Complete for "
								+ bsFiles[i].getName());
						break;
					}
					if (dataln.equals("EndOfFile") || dataln.length() == 0)
						continue;
					// The split here keeps no trailing empties, but field 1 is the same as with -1
					// whenever the line has a comma.
					if (schemaExceptions.contains(dataln.split(",")[1]))
						continue;
					String sql = createSqlInsert(node, dataln.split(",", -1),
							dataln, counterReference);
					if (sql == null) {
						System.out.println("Line not supported: " + dataln);
						continue;
					}
					con.executeUpdate(sql);

				}
			}
		}
	}

	/**
	 * Builds "IGNORE INTO TABLE mos.<table> FIELDS ... (`node_hostname`,cols) VALUES
	 * (host,vals);". The fields before fCol name the table: with fCol 2 and the line "card,1,5,7",
	 * the table is card_1. It returns null when the node has no definition for the line or the
	 * line has fewer fields than the definition.
	 */
	public static String createSqlInsert(StarOSNode node, String[] ld,
			String line, String counterReference) throws IOException {
		String sql = "IGNORE INTO TABLE mos.";
		int fCol = Parsing.getFirstDataColumn(line);

		String tableName;
		if (fCol > 0) {
			tableName = ld[0];
			for (int i = 1; i < fCol; i++) {
				tableName += "_" + ld[i];
			}
		} else {
			// Lines with no leading key field, where fCol is 0 or less, all go to one fixed table.
			tableName = "miscSch1";
		}

		sql += tableName;
		sql += " FIELDS TERMINATED BY ',' LINES TERMINATED BY '\\n'";

		String fileDefConfig = node.getFileCfgForData(fCol, line);
		if (fileDefConfig == null)
			return null;
		String fileDefs[] = fileDefConfig.split(",");
		LinkedList<Integer> nullColumns = new LinkedList<Integer>();
		String colNames = "";
		// Empty definition names are recorded so their values are skipped later. A repeated name
		// gets the suffix 2, so a second `rx` becomes `rx2`; a third `rx` would also become `rx2`.
		for (int i = fCol; i < fileDefs.length; i++) {
			if (fileDefs[i].length() == 0)
				nullColumns.add(i);
			else if (!colNames.contains("`" + fileDefs[i] + "`,"))
				colNames += "`" + fileDefs[i] + "`,";
			else
				colNames += "`" + fileDefs[i] + 2 + "`,";
		}

		// Needs at least one named column. With none, substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		sql += " (`node_hostname`," + colNames.substring(0,
				colNames.length() - 1)
				+ ") VALUES ("
				+ node.getHostname()
				+ ",";
		for (int i = fCol; i < fileDefs.length; i++) {
			if (nullColumns.contains(i))
				continue;
			try {
				// Empty values and values containing % are written as \N, the NULL marker used
				// with FIELDS TERMINATED BY input. This overwrites entries in the caller's array.
				if (ld[i].length() == 0 || ld[i].contains("%")) {
					ld[i] = "\\N";
				}
				sql += ld[i] + ",";
			} catch (ArrayIndexOutOfBoundsException e) {

				System.out
						.println("---------------------------------------------------------------");
				System.out.println(node.getHostname());
				System.out.println(line);
				System.out.println(fileDefConfig);
				return null;
			}
		}

		// Drops the trailing comma left by the value loop.
		sql = sql.substring(0, sql.length() - 1) + ");";

		return sql;
	}

	/**
	 * Runs the whole pipeline in order: tables, then node rows, then scheduled bulkstat parsing.
	 * Any failure is logged and stops the remaining steps.
	 */
	public static void main(String args[]) {
		try {
			ParsingBatch pb = new ParsingBatch("./running.properties");
			pb.createDBTables();
			pb.insertNodeData();
			pb.insertBulkstats();
		} catch (Exception ex) {
			Logger.getLogger(ParsingBatch.class.getName()).log(Level.SEVERE,
					null, ex);
		}

	}
}
