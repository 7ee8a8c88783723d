/*
 * Draws a pie chart with one slice per query row and saves it as a PNG. exportChart builds the
 * dataset and stores it in the field that createChart reads, then writes the file. SQL and IO
 * failures are reported and leave no image.
 */
package charts;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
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

public class PieChart extends BaseChart {

    private DefaultPieDataset dataset;

    public PieChart(Properties props, String outputFolder) {
        super(props, outputFolder);
    }

    @Override
    PieDataset createDataset() throws SQLException {
        DefaultPieDataset datas = new DefaultPieDataset();
        ResultSet data = connection.executeQuery(sqlQuery);
        while (data.next()) {
            // Column 2 is the slice label and column 1 its size. A repeated label replaces the
            // earlier size rather than adding to it.
            datas.setValue(data.getString(2), data.getDouble(1));
        }
        return datas;
    }

    @Override
    JFreeChart createChart() {
        chart = ChartFactory.createPieChart(title, dataset, false, true, true);
        PiePlot pieConfigurator = (PiePlot) chart.getPlot();
        // Only a slice named "Shell Script" is exploded, by 30% of the radius; if no such slice
        // exists, nothing changes.
        pieConfigurator.setExplodePercent("Shell Script", 0.30);
        // The label shows key, value and share. Values 30 and 10 give "x:30 (75%)" for a first
        // slice named x.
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
            ChartUtilities.saveChartAsPNG(new File(outputFolder + "/" + outputFile), this.chart,
                    width, height);
        } catch (SQLException ex) {
            System.out.println("[ERROR] SQL Error while generating chart in termplate ");
            System.out.println(ex);
        } catch (IOException ex) {
            System.out.println("[ERROR] IO Exception whiel generating Pie Chart");
            Logger.getLogger(PieChart.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
