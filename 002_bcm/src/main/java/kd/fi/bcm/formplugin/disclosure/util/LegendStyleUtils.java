/*
 * Maps stored legend settings onto Apache POI legends for charts in Word documents.
 * setCommonChartLegendFields copies the visibility flag, overlay flag and position code from a
 * module's special-property map onto a ChartForm. getLegendPosition turns that position code into
 * a LegendPosition, and setLegendStyle applies the flags and position to an XWPFChart.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.util.Objects;

import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;
import kd.fi.bcm.formplugin.disclosure.design.ChartForm;

import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xwpf.usermodel.XWPFChart;

/**
 * 图例样式工具类
 */
public class LegendStyleUtils {

    /**
     * Codes "1" to "5" select top, bottom, left, right and top-right. A null code or any other
     * string falls back to TOP, so "4" gives RIGHT and "7" gives TOP.
     */
    public static LegendPosition getLegendPosition(String position) {
        LegendPosition p = LegendPosition.TOP;
        if (Objects.nonNull(position)) {
            switch (position) {
                case "1":
                    p = LegendPosition.TOP;
                    break;
                case "2":
                    p = LegendPosition.BOTTOM;
                    break;
                case "3":
                    p = LegendPosition.LEFT;
                    break;
                case "4":
                    p = LegendPosition.RIGHT;
                    break;
                case "5":
                    p = LegendPosition.TOP_RIGHT;
                    break;
                default:
                    p = LegendPosition.TOP;
            }
        }
        return p;
    }

    /**
     * Does nothing when the legend is not visible or the chart is null. Otherwise the legend is
     * fetched or created, so repeated calls reuse one legend, and the overlay flag reaches
     * setOverlay negated.
     */
    public static void setLegendStyle(XWPFChart chart, boolean visiable, boolean overlay, LegendPosition position){
        if (visiable && Objects.nonNull(chart)) {
            XDDFChartLegend chartLegend = chart.getOrAddLegend();
            chartLegend.setPosition(position);
            chartLegend.setOverlay(!overlay);
        }
    }

    /**
     * 设置通用图例字段
     * @param chatForm
     * @param property
     */
    public static void setCommonChartLegendFields(ChartForm chatForm, ModuleProperty property) {
        // The special property must be non-null; when its map is null, none of the form's legend
        // fields is set.
        SpecialProperty specialProperty = property.getSpecialProperty();
        if (Objects.nonNull(specialProperty.getSpecialMap())) {
            // A missing key defaults to false for both flags and to null for the position. A
            // present flag is cast to Boolean, and the position is kept in its string form for
            // getLegendPosition.
            chatForm.setLegendVisibale(Objects.isNull(specialProperty.getSpecialMap().get("legendvisiable")) ? false : (Boolean) specialProperty.getSpecialMap().get("legendvisiable"));
            chatForm.setLegendOverlay(Objects.isNull(specialProperty.getSpecialMap().get("legendoverlay")) ? false : (Boolean) specialProperty.getSpecialMap().get("legendoverlay"));
            chatForm.setLegendPosition(Objects.isNull(specialProperty.getSpecialMap().get("legendposition")) ? null : specialProperty.getSpecialMap().get("legendposition").toString());
        }
    }
}
