/*
 * Holds the settings shared by every chart type, read from one template's properties, plus a new
 * SQLConnection for each chart. Subclasses supply createDataset, createChart and exportChart;
 * exportChart is the entry point and calls the other two in that order.
 */
package charts;

import java.sql.SQLException;
import java.util.Properties;

import org.jfree.chart.JFreeChart;
import org.jfree.data.general.Dataset;

import ixberia.SQLConnection;

public abstract class BaseChart {

    protected String sqlQuery;
    protected SQLConnection connection;
    protected String title;
    protected String rangeText;
    protected int width;
    protected int height;
    protected String outputFile;
    protected JFreeChart chart;
    /**
     * Both thresholds stay 0 when their property is absent, and subclasses treat 0 as "no marker".
     */
    protected int criticalThresshold;
    protected int threshold;
    protected String eventsMarkers;
    protected String outputFolder;

    /**
     * Fields are set in order inside one try. A failure, such as a missing or non-integer width,
     * is printed and thrown on, so no chart is built.
     */
    public BaseChart(Properties props, String outputFolder) {
        try {
            sqlQuery = props.getProperty("query");
            connection = new SQLConnection();
            title = props.getProperty("title");
            rangeText = props.getProperty("rangeText");
            // Width and height are required: a missing value makes parseInt throw
            // NumberFormatException, which the first catch reports.
            width = Integer.parseInt(props.getProperty("width"));
            height = Integer.parseInt(props.getProperty("height"));
            outputFile = props.getProperty("outputFile");
            // Subclasses build the output path as outputFolder + "/" + outputFile.
            this.outputFolder = outputFolder;
            if (props.getProperty("threshold") != null) {
                threshold = Integer.parseInt(props.getProperty("threshold"));
            }
            if (props.getProperty("criticalThreshold") != null) {
                criticalThresshold = Integer.parseInt(props.getProperty("criticalThreshold"));
            }
            eventsMarkers = props.getProperty("events");
        } catch (NumberFormatException e) {
            System.out.println("[Error] width, heigth, thresshold and criticalThresshold must be integer values");
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            System.out.println("[ERROR] problem loading properties: " + props);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Each subclass narrows the return type to the dataset kind its chart needs.
     */
    abstract Dataset createDataset() throws SQLException;

    abstract JFreeChart createChart();

    abstract void exportChart();
}
