/*
 * Base holder for chart settings that every chart form shares. It keeps the chart title, the
 * bottom and left axis titles, size, horizontal alignment, data label text, legend text and legend
 * visibility, overlay and position, plus an axis-display flag. Subclasses pass the titles through
 * the three-argument constructor and add their own series data. Setters store values without
 * validation.
 */
package kd.fi.bcm.formplugin.disclosure.design;

public class ChartForm {

    /**
     * Used by the subclass constructors; the one-argument form below sets only the title and
     * leaves both axis titles null.
     */
    public ChartForm(String title,String bottomTitle,String leftTitle){
        this.title=title;
        this.bottomTitle=bottomTitle;
        this.leftTitle=leftTitle;
    }

    public ChartForm(String title){
        this.title=title;
    }
    public ChartForm(){

    }


    /**
     * 标题
     */
    protected String title;

    /**
     * Bottom-axis title; leftTitle below is the left-axis title, and both stay null unless set.
     */
    private String bottomTitle;

    private String leftTitle;
    public String getTitle() {
        return title;
    }

    public String getBottomTitle() {
        return bottomTitle;
    }

    public String getLeftTitle() {
        return leftTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBottomTitle(String bottomTitle) {
        this.bottomTitle = bottomTitle;
    }

    public void setLeftTitle(String leftTitle) {
        this.leftTitle = leftTitle;
    }


    /** 宽度 */
    protected int width = 0;
    /** 高度 */
    protected int height = 0;
    /** 水平对齐 */
    protected String alignment = "2";

    /**
     * Width and height above start at 0 and alignment at the string "2" until setters change them;
     * dataLabel and legend start null.
     */
    private String dataLabel;

    /**
     * 图例
     */
    private String legend;

    /**
     * 获取 宽度
     *
     * @return width
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * 设置 宽度
     *
     * @param width 宽度
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 获取 高度
     *
     * @return height
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * 设置 高度
     *
     * @param height 高度
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * 获取 水平对齐
     *
     * @return alignment
     */
    public String getAlignment() {
        return this.alignment;
    }

    /**
     * 设置 水平对齐
     *
     * @param alignment 水平对齐
     */
    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getLegend() {
        return legend;
    }

    public void setLegend(String legend) {
        this.legend = legend;
    }

    public String getDataLabel() {
        return dataLabel;
    }

    public void setDataLabel(String dataLabel) {
        this.dataLabel = dataLabel;
    }

    /**
     * Primitive booleans default to false, so legend visibility, overlay and axis display are off
     * until set.
     */
    private boolean legendVisibale;

    private boolean legendOverlay;
    /**
     * Null until set; the position codes are plain strings chosen by callers.
     */
    private String legendPosition;

    private boolean appearAxis;

    public void setLegendVisibale(boolean visibale){
        this.legendVisibale=visibale;
    }
    public boolean getLegendVisibale(){
        return this.legendVisibale;
    }
    public void setLegendOverlay(boolean legendOverlay){
        this.legendOverlay=legendOverlay;
    }

    public boolean getLegendOverlay(){
        return this.legendOverlay;
    }
    public void setLegendPosition(String legendPosition){
        this.legendPosition=legendPosition;
    }

    public String getLegendPosition(){
        return this.legendPosition;
    }

    public boolean isAppearAxis() {
        return appearAxis;
    }

    public void setAppearAxis(boolean appearAxis) {
        this.appearAxis = appearAxis;
    }
}
