/*
 * Runs the processing of one node's bulkstat file on the thread pool by calling ParsingBatch's
 * static insertFile with the batch's shared filters, pattern and SQLDataContainer. Any exception
 * is logged and not rethrown, so one bad file does not stop the other scheduled tasks.
 */
package ixberia;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ParsingWorker implements Runnable {
	ParsingBatch batch;
	boolean executed;
	File bs;
	StarOSNode node;

	public ParsingWorker(ParsingBatch batch, StarOSNode node, File bs) {
		this.batch = batch;
		this.bs = bs;
		this.node = node;
	}

	@Override
	public void run() {
		try {
			ParsingBatch.insertFile(node, bs, batch.schemaExceptions,
					batch.counterReference, batch.sqlP, batch.sqlData,
					batch.processOnly);
                        System.out.println("[INFO] File "+bs.getName()+" loaded to SQL Global Data @"+(new SimpleDateFormat("HHmmss")).format(new Date(System
						.currentTimeMillis())));
		} catch (Exception ex) {
			Logger.getLogger(ParsingWorker.class.getName()).log(Level.SEVERE,
					null, ex);
		}
	}

	
}
