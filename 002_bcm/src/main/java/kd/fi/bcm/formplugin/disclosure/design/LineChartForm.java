/*
 * Holds the data and styling of one line chart as plain mutable fields; setters store what they
 * get without checks or copies, so callers own the arrays and lists and keep them consistent.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.List;

import org.apache.poi.xddf.usermodel.chart.MarkerStyle;

/** Line chart model: category labels on the X axis, one array of values per line and the line titles, with the marker look. */
public class LineChartForm extends ChartForm {
    private String[] bottomData;
    private List<Number[]> leftData;
    private List<String> titles;
    /**
     * Marker shape from Apache POI's XDDF chart API; null until set.
     */
    private MarkerStyle style;
    /**
     * Zero until set, just as smooth and varyColors stay false until set.
     */
    private short markerSize;
    private boolean smooth;
    private boolean varyColors;

    public String[] getBottomData() {
        return bottomData;
    }

    public void setBottomData(String[] bottomData) {
        this.bottomData = bottomData;
    }

    public List<Number[]> getLeftData() {
        return leftData;
    }

    public void setLeftData(List<Number[]> leftData) {
        this.leftData = leftData;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public MarkerStyle getStyle() {
        return style;
    }

    public void setStyle(MarkerStyle style) {
        this.style = style;
    }

    public short getMarkerSize() {
        return markerSize;
    }

    public void setMarkerSize(short markerSize) {
        this.markerSize = markerSize;
    }

    public boolean getSmooth() {
        return smooth;
    }

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public boolean getVaryColors() {
        return varyColors;
    }

    public void setVaryColors(boolean varyColors) {
        this.varyColors = varyColors;
    }
}
