/*
 * Command-line entry point that picks a ParsingBatch, SQLConnection or ChartUtils action from the
 * argument count and the first argument. Most actions read their settings from
 * ./running.properties in the working directory.
 */
package ixberia;

import charts.ChartUtils;

public class IO {

	public static void printHelp() {
		System.out
				.println("Options: \n"
						+ "create-db\t\treads configuration folder and creates corresponding SQL DB\n"
						+ "insert-bulkstats\tLoads Bulkstats in Folder to SQL DB\n"
						+ "run-inserts\t\tRuns SQL Insert Script to Load BulkStats to DB\n"
						+"create-charts\t\tcreates charts based on templates\n");

	}

	public static void printCreateChartHelp() {
		System.out.println("");
	}
        
        
	public static void main(String args[]) throws Exception{
            
            // Only zero, one or two arguments are handled. Any other count, or an unrecognised
            // first argument, ends without output or error.
            switch(args.length){
                case 0:
                    IO.printHelp();
                    break;
                case 1:
                    if (args[0].equals("create-db")){
                        // Table creation runs first, and then one row is written for each loaded
                        // node.
                        ParsingBatch pb = new ParsingBatch("./running.properties");
                        pb.createDBTables();
			pb.insertNodeData();
                    }else if (args[0].equals("insert-bulkstats")){
                        ParsingBatch pb = new ParsingBatch("./running.properties");
                        pb.insertBulkstats();
                    }else if(args[0].equals("run-inserts")){
                        SQLConnection database = new SQLConnection();
                        // Executes the script at ./sqlInsertionScript.sql, which is the same path
                        // that insertBulkstats deletes when it starts.
                        database.executeUpdateScript("./sqlInsertionScript.sql");
                    }else 
                        if(args[0].equals("create-charts")){
                        ChartUtils.exportChartsInTemplateFolder("./running.properties");
                    }
                break;
                case 2:
                    // The second argument is passed to exportChartTemplate as the template to
                    // export.
                    if (args[0].equals("create-charts"))
                        ChartUtils.exportChartTemplate(args[1],
                                "./running.properties");
                    else
                        if(args[0].equals("create-db")){
                            // With a second argument, create-db loads only that one configuration
                            // file and builds tables from its definitions alone.
                            ParsingBatch pBatch = new ParsingBatch("./running.properties",args[1]);
                            pBatch.createDBTables(args[1]);
                            pBatch.insertNodeData();
                        }
                break;
            }
            
            
		 
	}

}
