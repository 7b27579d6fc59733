/*
 * Holds the data for an area chart on top of the titles and layout options inherited from
 * ChartForm. It keeps category labels for the horizontal axis, one numeric array per series for
 * the vertical axis, and the series titles. Values are stored as given by the setters.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.List;

public class AreaChartForm  extends ChartForm{





    public AreaChartForm(String title,String bottomTitle,String leftTitle){
        super(title,bottomTitle,leftTitle);
    }

    /**
     * Leaves the inherited titles null; callers fill everything through setters.
     */
    public AreaChartForm(){

    }

    /**
     * X轴坐标
     */
    private String[] bottomData;
    /**
     * Y轴坐标
     */
    private List<Number[]> leftData;

    public String[] getBottomData() {
        return bottomData;
    }

    public List<Number[]> getLeftData() {
        return leftData;
    }

    public void setBottomData(String[] bottomData) {
        this.bottomData = bottomData;
    }

    public void setLeftData(List<Number[]> leftData) {
        this.leftData = leftData;

    }


    private List<String> serieTitles;

    /**
     * 获取 名称
     *
     * @return serieTitles
     */
    public List<String> getSerieTitles() {
        return this.serieTitles;
    }

    /**
     * 设置 名称
     *
     * @param serieTitles 名称
     */
    public void setSerieTitles(List<String> serieTitles) {
        this.serieTitles = serieTitles;
    }
}
