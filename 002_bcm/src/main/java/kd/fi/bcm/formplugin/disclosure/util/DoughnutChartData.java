package kd.fi.bcm.formplugin.disclosure.util;

import org.apache.poi.xddf.usermodel.chart.XDDFChart;
import org.apache.poi.xddf.usermodel.chart.XDDFDoughnutChartData;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDoughnutChart;

/** The doughnut chart data of a chart, over a doughnut element already in its plot area. */
public class DoughnutChartData extends XDDFDoughnutChartData {

    public DoughnutChartData(XDDFChart parent, CTDoughnutChart chart) {
        super(parent, chart);
    }
}
