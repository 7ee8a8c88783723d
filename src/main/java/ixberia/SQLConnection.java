/*
 * Holds one JDBC connection opened from the db_url, db_user and db_password properties. The
 * no-argument constructor reads ./running.properties relative to the process's working directory.
 */
package ixberia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public class SQLConnection {
	Connection con;

	public SQLConnection(Properties init) throws SQLException {
		con = DriverManager.getConnection(init.getProperty("db_url"),
				init.getProperty("db_user"), init.getProperty("db_password"));
	}

	public SQLConnection() throws IOException, SQLException {
		this(loadProperties("./running.properties"));
	}

	public static Properties loadProperties(String path) throws IOException {
		Properties init = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			init.load(in);
		}
		return init;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		// Each call creates a new Statement on the shared connection.
		return con.createStatement().executeQuery(sql);
	}

	public int executeUpdate(String sql) throws SQLException {
		return con.createStatement().executeUpdate(sql);
	}

	public void executeUpdateScript(List<String> script) throws SQLException {
		// Runs the statements in list order; the first SQLException stops the rest from running.
		for (String sql : script) {
			executeUpdate(sql);
		}
	}

	public void executeUpdateScript(String scriptPath) throws IOException,
			SQLException {
		// Each non-blank line is sent as a single statement, so a statement cannot span lines.
		for (String l : Parsing.readLines(new File(scriptPath))) {
			if (l.trim().length() > 0)
				executeUpdate(l);
		}
	}
}
