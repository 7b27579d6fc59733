/*
 * Holds the title, the category labels and one numeric series for a doughnut chart on top of
 * ChartForm; it stores values without checking or copying them.
 */
package kd.fi.bcm.formplugin.disclosure.design;

public class DoughnutChartForm extends ChartForm {
    /**
     * Category labels; each label pairs by position with a leftData value, though nothing checks
     * the lengths.
     */
    private String[] bottomData;
    private Number[] leftData;

    /**
     * The Integer array is kept as the Number array field without copying.
     */
    public DoughnutChartForm(String title, String bottomTitle, String leftTitle,
                              String[] bottomData, Integer[] leftData) {
        super(title, bottomTitle, leftTitle);
        this.bottomData = bottomData;
        this.leftData = leftData;
    }

    public DoughnutChartForm(String title, String bottomTitle, String leftTitle) {
        super(title, bottomTitle, leftTitle);
    }
    /**
     * Sets only size and alignment, leaving titles and data unset.
     */
    public DoughnutChartForm(int width,int height,String alignment){
        this.setWidth(width);
        this.setHeight(height);
        this.setAlignment(alignment);
    }
    public DoughnutChartForm(){}

    public String[] getBottomData() {
        return bottomData;
    }

    public Number[] getLeftData() {
        return leftData;
    }

    public void setBottomData(String[] bottomData) {
        this.bottomData = bottomData;
    }

    public void setLeftData(Number[] leftData) {
        this.leftData = leftData;
    }
}
