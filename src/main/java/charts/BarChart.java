/*
 * Builds a vertical bar chart PNG from one SQL query. exportChart drives the work: createDataset
 * turns each result row into a bar value and the result is stored in the field, then createChart
 * reads that field, so the two must run in that order. Styling adds labels above bars and optional
 * horizontal markers for the threshold values that BaseChart parsed. SQL and file errors are
 * logged, and the chart is skipped without throwing to the caller.
 */
package charts;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class BarChart extends BaseChart {
    /**
     * Set by exportChart before createChart reads it; null until then.
     */
    private DefaultCategoryDataset dataset;

    public BarChart(Properties props, String outputFolder) {
        super(props, outputFolder);
    }

    @Override
    Dataset createDataset() throws SQLException {
        DefaultCategoryDataset series = new DefaultCategoryDataset();
        // The query runs on this chart's own connection, created in the BaseChart constructor.
        ResultSet data = connection.executeQuery(sqlQuery);
        while (data.next()) {
            // Column 1 is the bar height, column 2 the row key (series) and column 3 the category
            // on the x axis. Adding the same series and category pair twice keeps only the later
            // value.
            series.addValue(data.getDouble(1), data.getString(2),data.getString(3));
        }
        return series;
    }

    @Override
    JFreeChart createChart() {
     // The flags after the orientation turn the legend off, tooltips on and URLs off.
     chart = ChartFactory.createBarChart(title, "", rangeText, dataset,PlotOrientation.VERTICAL,false, true, false);
     CategoryPlot plot = (CategoryPlot) chart.getPlot();
     plot.setBackgroundPaint(Color.WHITE);
     plot.setRangeMinorGridlinePaint(Color.GRAY);
     plot.setRangeGridlinePaint(Color.DARK_GRAY);
     CategoryItemRenderer renderer = plot.getRenderer();
     
     // In this generator {0} stands for the series key, so each bar is labelled with its column-2
     // text, not its number.
     CategoryItemLabelGenerator generator
             = new StandardCategoryItemLabelGenerator(
                     "{0}",
                     NumberFormat.getInstance());
     renderer.setBaseItemLabelGenerator(generator);
     renderer.setBaseItemLabelsVisible(true);
     // OUTSIDE12 places the label just above the top of a positive bar, centred on it.
     renderer.setBasePositiveItemLabelPosition(
             new ItemLabelPosition(
                     ItemLabelAnchor.OUTSIDE12, TextAnchor.BASELINE_CENTER));
     
     // Only the first series gets a fixed colour; any further series use the renderer's defaults.
     renderer.setSeriesPaint(0, Color.BLUE);
     
     CategoryAxis axis = plot.getDomainAxis();
     // Rotates the category labels on the x axis upward so long names do not overlap.
     axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(45.0));
     // Zero means the property was absent (BaseChart's default), so no marker is drawn; a
     // threshold of exactly 0 is therefore never shown.
     if (threshold != 0) {
     Marker th = new ValueMarker(threshold);
     th.setPaint(Color.ORANGE);
     th.setLabel("Threshold: " + threshold);
     th.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
     th.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
     plot.addRangeMarker(th);
     }
     if (criticalThresshold != 0) {
     Marker cth=new ValueMarker(criticalThresshold);
     cth.setPaint(Color.RED);
     cth.setLabel("Critical Value: "+criticalThresshold);
     cth.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
     cth.setLabelTextAnchor(TextAnchor.TOP_RIGHT);
     plot.addRangeMarker(cth);
     }
        return chart;
    }

    @Override
    void exportChart() {
        try {
            // The cast holds because createDataset here always returns a DefaultCategoryDataset.
            dataset = (DefaultCategoryDataset) createDataset();
            chart = createChart();
            ChartUtilities.saveChartAsPNG(new File(outputFolder + "/" + outputFile), this.chart, width, height);
        } catch (SQLException ex) {
            System.out.println("[ERROR] SQL Issue for chart: "+title);
            Logger.getLogger(TimeChart.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TimeChart.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void main(final String[] args) {

    }

}
