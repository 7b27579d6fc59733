/*
 * Carries the settings for a chart with bars and lines: a right-side title, category labels, lists
 * of numeric series for left and right with their series titles, and the POI XDDF bar direction
 * and grouping. It only stores and returns values, with no validation, defaults or copying, so any
 * rules on sizes come from the code that fills or reads it.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.List;

import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;

public class LineColumnarChartForm extends ChartForm {
    private String rightTitle;
    /**
     * Category labels shared by every series in leftData and rightData.
     */
    private String[] bottomData;
    /**
     * Each array is one series; nothing here makes its length match bottomData.
     */
    private List<Number[]> leftData;
    private List<Number[]> rightData;
    /**
     * Series names matched to leftData by position; nothing keeps the two lists the same size.
     */
    private List<String> leftTitles;
    /**
     * Series names matched to rightData by position, unchecked in the same way.
     */
    private List<String> rightTitles;
    /**
     * Both stay null until set, so readers must handle the unset case.
     */
    private BarDirection direction;
    private BarGrouping barGrouping;

    public String getRightTitle() {
        return rightTitle;
    }

    public void setRightTitle(String rightTitle) {
        this.rightTitle = rightTitle;
    }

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

    public List<Number[]> getRightData() {
        return rightData;
    }

    public void setRightData(List<Number[]> rightData) {
        this.rightData = rightData;
    }

    public BarDirection getDirection() {
        return direction;
    }

    public void setDirection(BarDirection direction) {
        this.direction = direction;
    }

    public BarGrouping getBarGrouping() {
        return barGrouping;
    }

    public void setBarGrouping(BarGrouping barGrouping) {
        this.barGrouping = barGrouping;
    }

    public List<String> getLeftTitles() {
        return leftTitles;
    }

    public void setLeftTitles(List<String> leftTitles) {
        this.leftTitles = leftTitles;
    }

    public List<String> getRightTitles() {
        return rightTitles;
    }

    public void setRightTitles(List<String> rightTitles) {
        this.rightTitles = rightTitles;
    }
}
