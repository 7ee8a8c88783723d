/*
 * Draws a pie chart whose slices come from query columns rather than rows: each column name is a
 * slice label and that column's value is the slice size. exportChart builds the dataset and stores
 * it, then createChart reads the field, and the PNG is saved. SQL and IO errors are printed or
 * logged, and no file is written.
 */
package charts;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class ClassicDatasetPieChart extends BaseChart {

    private DefaultPieDataset dataset;

    public ClassicDatasetPieChart(Properties props, String outputFolder) {
        super(props, outputFolder);
    }

    @Override
    PieDataset createDataset() throws SQLException {
        DefaultPieDataset datas = new DefaultPieDataset();
        ResultSet data = connection.executeQuery(sqlQuery);
        // Column names are taken from the metadata; the loop reads each row's values by the same
        // column index.
        ResultSetMetaData metaData = data.getMetaData();
        while (data.next()) {
            int totalColumns = data.getMetaData().getColumnCount();
            for (int i = 1; i <= totalColumns; i++) {
                // setValue on an existing key replaces its value, so with several rows each slice
                // ends up with the last row's value. For example, rows (3, 5) and (4, 1) under
                // columns a and b give a=4 and b=1.
                datas.setValue(metaData.getColumnName(i), data.getDouble(i));
            }
        }
        return datas;
    }

    @Override
    JFreeChart createChart() {
        chart = ChartFactory.createPieChart(title, dataset, false, true, true);
        PiePlot pieConfigurator = (PiePlot) chart.getPlot();
        // Only a slice keyed exactly "Shell Script" is pulled out, by 30% of the radius; other
        // keys are unaffected.
        pieConfigurator.setExplodePercent("Shell Script", 0.30);
        // {0} is the key, {1} the value and {2} the percentage of the total, so a=4, b=1 labels a
        // as "a:4 (80%)".
        pieConfigurator.setLabelGenerator(new StandardPieSectionLabelGenerator("{0}:{1} ({2})"));
        pieConfigurator.setLabelBackgroundPaint(Color.WHITE);
        pieConfigurator.setBackgroundPaint(Color.WHITE);
        pieConfigurator.setOutlinePaint(null);

        return chart;
    }

    @Override
    void exportChart() {

        try {
            // The cast holds because createDataset always returns a DefaultPieDataset.
            dataset = (DefaultPieDataset) createDataset();
            chart = createChart();
            ChartUtilities.saveChartAsPNG(new File(outputFolder + "/" + outputFile), this.chart, width, height);
        } catch (SQLException ex) {
            System.out.println("[ERROR] SQL Error while generating chart in termplate ");
            System.out.println(ex);
        } catch (IOException ex) {
            System.out.println("[ERROR] IO Exception whiel generating Pie Chart");
            Logger.getLogger(ClassicDatasetPieChart.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
