/*
 * Finds chart templates and turns each one into a PNG. A run loads the global properties to get
 * the output folder, then loads each template's properties, picks a chart class by the template's
 * class value and calls exportChart. exportChartsInTemplateFolder handles every .tpl file in the
 * configured folder, while exportChartTemplate handles a single named template.
 */
package charts;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixberia.ParsingBatch;
import ixberia.SQLConnection;

public class ChartUtils {

    public static File[] getChartTemplatesInFolder(Properties init) throws Exception {
        FileFilter cfgfilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The suffix test is case-sensitive, so "a.TPL" is skipped.
                if (file.getName().endsWith(".tpl")) {
                    return true;
                }
                return false;
            }
        };
        // A missing chartTemplate_folder property makes new File throw before the directory check
        // is reached.
        File folder = new File(init.getProperty("chartTemplate_folder"));
        if (folder.isDirectory()) {
            return folder.listFiles(cfgfilter);
        }
        // Reached for a path that does not exist as well as for a plain file.
        throw new Exception(folder.getPath() + " is not a folder");
    }

    public static void exportChartsInTemplateFolder(String props) throws FileNotFoundException, IOException, Exception {
        Properties gProps = SQLConnection.loadProperties(props);
        String oF = gProps.getProperty("chartOutput_folder");
        if (oF == null) {
            throw new Exception("No Value for chartOutput_folder property in running.properties");
        }
        // Called before templates are listed, so the output folder is prepared for this run.
        ParsingBatch.clearFolderIfExists(oF);
        File[] tplFiles = getChartTemplatesInFolder(gProps);
        System.out.println("[INFO] Procesing Chart Templates found in " + props);
        // A failure inside the try below is reported and the loop moves on to the next template.
        // An IOException from loading a template is outside that try and ends the whole run.
        for (File tplFile : tplFiles) {
            System.out.println("[INFO] generating graph for " + tplFile.getName());
            Properties prop = SQLConnection.loadProperties(tplFile.getPath());
            try {
                String classProp = prop.getProperty("class");
                // A missing class property makes equals throw NullPointerException, which is
                // caught below. An unknown value matches no branch and writes nothing, yet the
                // completion line still prints.
                if (classProp.equals("TimeChart")) {
                    new TimeChart(prop, oF).exportChart();
                } else if (classProp.equals("BarChart")) {
                    new BarChart(prop, oF).exportChart();
                } else if (classProp.equals("PieChart")) {
                    new PieChart(prop, oF).exportChart();
                } else if (classProp.equals("ClassicDatasetPieChart")) {
                    (new ClassicDatasetPieChart(prop, oF)).exportChart();
                }
            } catch (Exception e) {
                System.out.println("[ERROR] problem foud while generating chart for " + tplFile.getName() + " please check template format");
                e.printStackTrace();
            } finally {
                // Printed whether the chart succeeded or failed.
                System.out.println("[INFO] graph generation completed for " + tplFile.getName());
            }
        }
    }

    public static void exportChartTemplate(String templatePath, String globalProperties) throws Exception {
        try {
            Properties gProps = SQLConnection.loadProperties(globalProperties);
            String oF = gProps.getProperty("chartOutput_folder");
            if (oF == null) {
                throw new Exception("No Value for chartOutput_folder property in running.properties");
            }
            // Unlike the folder-wide run, this creates the output folder when it is missing and
            // leaves existing files in place.
            File test = new File(oF);
            if (!test.exists()) {
                test.mkdirs();
            }
            System.out.println("[INFO] generating graph for " + templatePath);
            Properties prop = SQLConnection.loadProperties(templatePath);
            // Errors from the chart constructors, such as a non-integer width, land in this inner
            // catch and are not rethrown.
            try {
                String classProp = prop.getProperty("class");
                if (classProp.equals("TimeChart")) {
                    new TimeChart(prop, oF).exportChart();
                } else if (classProp.equals("BarChart")) {
                    new BarChart(prop, oF).exportChart();
                } else if (classProp.equals("PieChart")) {
                    new PieChart(prop, oF).exportChart();
                } else if (classProp.equals("ClassicDatasetPieChart")) {
                    (new ClassicDatasetPieChart(prop, oF)).exportChart();
                }
            } catch (Exception e) {
                System.out.println("[ERROR] problem foud while generating chart for " + templatePath + " please check template format (class property is mandatory)");
                e.printStackTrace();
            } finally {
                System.out.println("[INFO] graph generation completed for " + templatePath);
            }

        } catch (FileNotFoundException ex) {
            System.out.println("[ERROR] File " + templatePath + " Not Found");
        } catch (IOException ex) {
            System.out.println("[ERROR] problem while reading file " + templatePath);
        }
    }

    public static void main(String[] args) {
        try {

            // The path is relative and resolves against the working directory.
            ChartUtils.exportChartsInTemplateFolder("./running.properties");
        } catch (Exception ex) {
            Logger.getLogger(ChartUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
