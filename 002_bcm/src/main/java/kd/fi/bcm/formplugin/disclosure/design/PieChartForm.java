/*
 * Chart form for a pie chart that adds category labels and numeric values to the ChartForm titles.
 */
package kd.fi.bcm.formplugin.disclosure.design;

public class PieChartForm extends ChartForm{

    /**
     * data - X axis
     */
    private String[] bottomData;
    /**
     * data - Y axis
     */
    private Number[] leftData;

    /**
     * The Integer array is stored in a Number field, which Java array covariance permits.
     */
    public PieChartForm( String title, String bottomTitle, String leftTitle, String[] bottomData, Integer[] leftData) {
        super(title, bottomTitle, leftTitle);
        this.bottomData = bottomData;
        this.leftData = leftData;
    }

    public PieChartForm(String title, String bottomTitle, String leftTitle) {
        super(title, bottomTitle, leftTitle);

    }

    /**
     * Sets only width, height and alignment; the label and value arrays stay null until their
     * setters are called.
     */
    public PieChartForm( int width,int height,String alignment) {
        this.setWidth(width);
        this.setHeight(height);
        this.setAlignment(alignment);
    }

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
