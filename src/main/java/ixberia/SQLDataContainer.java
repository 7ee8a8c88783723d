package ixberia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

public class SQLDataContainer {
	String folder;
	HashMap<String, Writer> files = new HashMap<String, Writer>();

	public SQLDataContainer(String folder) {
		this.folder = folder;
		ParsingBatch.clearFolderIfExists(folder);
	}

	/**
	 * Appends colValue to the data file of tableData; the first entry of a
	 * tableData creates its file and adds its LOAD DATA statement to
	 * ./sqlInsertionScript.sql.
	 */
	public synchronized void insertEntry(String tableData, String colValue)
			throws IOException {
		Writer escritor = files.get(tableData);
		if (escritor == null) {
			File data = new File(folder, tableData.split(" ")[3] + "_"
					+ files.size() + ".txt");
			escritor = new FileWriter(data);
			files.put(tableData, escritor);
			FileWriter script = new FileWriter("./sqlInsertionScript.sql", true);
			script.write("LOAD DATA LOCAL INFILE '" + data.getAbsolutePath()
					+ "' " + tableData + ";\n");
			script.close();
		}
		escritor.write(colValue + "\n");
		escritor.flush();
	}
}
