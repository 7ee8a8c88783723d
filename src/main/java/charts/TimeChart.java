/*
 * Draws a time-series line chart with one line per name in column 2 of the query. Next to the PNG
 * it writes a text report listing each line's latest point, its maximum and minimum points, and
 * points at or over the threshold. createDataset builds the series and the report in one pass, and
 * exportChart stores the result in the field that createChart reads before saving the image.
 * Optional threshold markers are drawn on the value axis when set.
 */
package charts;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

/**
 * @class=TimeChart 
 *     query=select DATE_TRUNC('minute',timestamp) as tstamp,callName,((sum(erlang)/60)*100)::numeric(36,2) from strongswantelemetrypicrc.callinfo  group by tstamp,callName order by tstamp,callName
 *     title=Channel Utilization per Flow
 *     rangeText=Channel Utilization(%)
 *     width=1024
 *     height=768
 *     outputFile=ch_unit.png
 * 
 */
public class TimeChart extends BaseChart {

    /**
     * Filled by exportChart before createChart uses it.
     */
    private XYDataset dataset;

   

    public TimeChart(Properties props, String outputFolder) {
        super(props, outputFolder);

    }

    @Override
    XYDataset createDataset() throws SQLException {
        PrintWriter escritor = null;
        TimeSeriesCollection series = new TimeSeriesCollection();
        try {
            ResultSet data = connection.executeQuery(sqlQuery);
            while (data.next()) {
                // Linear search by key; null means no series with that name exists yet.
                Integer serIndex = isSerieOnCollection(data.getString(2), series);
                if (serIndex == null) {
                    // A series is created only together with its first point, so every series
                    // holds at least one item, which the report below relies on.
                    TimeSeries s = new TimeSeries(data.getString(2));
                    /**                     
                     * Timestampt value the measurement was taken
                     * data.getTimeStamp(1) ->"yyyy-mm-dd HH:mm:ss.SSSSSS"
                     * Minute value comes with "yyyy-mm-dd HH:mm"
                    **/
                    s.addOrUpdate(new Minute(data.getTimestamp(1)), data.getDouble(3));
                    series.addSeries(s);
                } else {
                    // Minute drops the seconds, and addOrUpdate replaces an existing period. Two
                    // rows for the same name at 10:05:10 and 10:05:40 therefore leave only the
                    // second value.
                    series.getSeries(serIndex.intValue()).addOrUpdate(new Minute(data.getTimestamp(1)), data.getDouble(3));
                }
            }
            //write an out file with interesting stuff (min/max/latest values & threshold crossover)
            escritor = new PrintWriter(new FileWriter(new File(outputFolder + "/" + outputFile + ".txt")));
            List<TimeSeriesDataItem> events = new LinkedList<TimeSeriesDataItem>();
            for (int i = 0; i < series.getSeriesCount(); i++) {
                TimeSeries s = series.getSeries(i);
                // Computed across all items of the series, so the scan below can match them by
                // exact equality.
                double min = s.getMinY();
                double max = s.getMaxY();
                // Items are kept in time order, so the last index holds the newest minute.
                escritor.println("Latest Measurement:\t"+s.getKey()+"\t"+s.getDataItem(s.getItemCount()-1).getPeriod()+"\t"+s.getDataItem(s.getItemCount()-1).getValue());
                int ic = s.getItemCount();
                for (int j = 0; j < ic; j++) {
                    //scan every item to report the ones at the max, the min or over the threshold
                    TimeSeriesDataItem dataItem = s.getDataItem(j);
                    // The branches are exclusive: a point equal to the max is listed only as
                    // MaxValue, even when it is also over the threshold. A max or min of 0 or
                    // below is never listed.
                    if (dataItem.getValue().doubleValue() == max && max > 0) {
                        escritor.println("MaxValue:\t"+s.getKey() + "\t" + dataItem.getPeriod() + "\t" + dataItem.getValue());
                    } else if (dataItem.getValue().doubleValue() == min && min > 0) {
                        escritor.println("MinValue:\t"+s.getKey() + "\t" + dataItem.getPeriod() + "\t" + dataItem.getValue());
                    } else if (threshold > 0 && dataItem.getValue().intValue() >= threshold) {
                        escritor.println("Over Threshold:\t"+s.getKey() + "\t" + dataItem.getPeriod() + "\t" + dataItem.getValue());
                    }
                }
            }
            escritor.close();
        } catch (IOException ex) {
            Logger.getLogger(TimeChart.class.getName()).log(Level.SEVERE, null, ex);
        }
        return series;
    }

    @Override
    JFreeChart createChart() {
       chart = ChartFactory.createTimeSeriesChart(title, "", rangeText, dataset);
       XYPlot plot = (XYPlot) chart.getPlot();
       plot.setBackgroundPaint(Color.WHITE);
       plot.setRangeMinorGridlinePaint(Color.GRAY);
       plot.setRangeGridlinePaint(Color.DARK_GRAY); 

       // 0 stands for an absent property, so no marker is drawn in that case.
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
            dataset = createDataset();           
            chart = createChart();
            ChartUtilities.saveChartAsPNG(new File(outputFolder + "/" + outputFile), this.chart, width, height);
        } catch (SQLException ex) {
            System.out.println("[ERROR] SQL Issue for chart: "+title);            
            Logger.getLogger(TimeChart.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TimeChart.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private Integer isSerieOnCollection(String key, TimeSeriesCollection series) {
        List<TimeSeries> s = series.getSeries();
        for (int i = 0; i < s.size(); i++) {
            // Keys are compared by their string form, exactly and case-sensitively.
            if (s.get(i).getKey().toString().contentEquals(key)) {
                return i;
            }
        }
        // The boxed Integer return lets null signal "not found", which the caller tests before
        // creating a new series.
        return null;
    }

    public static void main(final String[] args) {

    }

}
