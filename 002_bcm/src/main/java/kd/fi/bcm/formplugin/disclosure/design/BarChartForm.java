/*
 * Holds the data and Apache POI chart options for a bar chart, on top of the shared titles, size
 * and legend settings from ChartForm. It keeps category labels, one numeric array per series,
 * colour titles, and POI's bar grouping, overlap and direction. ColorCheck pairs a POI XDDFColor
 * with an integer so callers can attach colours to numbered entries in the list field. All values
 * are stored exactly as the setters receive them.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.BarGrouping;

public class BarChartForm extends ChartForm {


    public BarChartForm(String title,String bottomTitle,String leftTitle){
        super(title,bottomTitle,leftTitle);
    }
    public BarChartForm(){

    }
    /**
     * X轴坐标
     */
    private String[] categories;


    /**
     * Y轴坐标
     */
    private List<Number[]> tableData;


    /**
     * 颜色集合
     */
    private List<String> colorTitles;


    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public List<Number[]> getTableData() {
        return tableData;
    }

    public void setTableData(List<Number[]> tableData) {
        this.tableData = tableData;
    }

    public List<String> getColorTitles() {
        return colorTitles;
    }

    public void setColorTitles(List<String> colorTitles) {
        this.colorTitles = colorTitles;
    }



    private BarGrouping grouping; // 分组
    /**
     * Kept as a byte because POI's bar overlap is a percentage from -100 to 100, which fits a
     * byte.
     */
    private byte newOverlap; // 重叠


    public BarGrouping getGrouping() {
        return this.grouping;
    }

    public void setGrouping(BarGrouping grouping) {
        this.grouping = grouping;
    }

    public byte getNewOverlap() {
        return this.newOverlap;
    }

    public void setNewOverlap(byte newOverlap) {
        this.newOverlap = newOverlap;
    }

    /**
     * Starts as an empty list, so getList returns a usable list until setList replaces it.
     */
    private List<ColorCheck> list = new ArrayList<>();

    public List<ColorCheck> getList() {
        return this.list;
    }

    public void setList(List<ColorCheck> list) {
        this.list = list;
    }

    private BarDirection direction;

    public BarDirection getDirection() {
        return this.direction;
    }

    public void setDirection(BarDirection direction) {
        this.direction = direction;
    }

    /**
     * Only stores a colour and a number; any meaning of num depends on whoever fills the list.
     */
    public static class ColorCheck{
        private XDDFColor xddfColor;
        private int num;

        public XDDFColor getXddfColor() {
            return xddfColor;
        }

        public int getNum() {
            return num;
        }

        public void setXddfColor(XDDFColor xddfColor) {
            this.xddfColor = xddfColor;
        }

        public void setNum(int num) {
            this.num = num;
        }
    }

}
