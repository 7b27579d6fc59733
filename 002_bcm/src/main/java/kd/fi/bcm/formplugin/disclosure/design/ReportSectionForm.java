/*
 * Holds the data of a report section on top of the ChartForm titles: a spreadsheet Sheet, a map
 * form of the sheet, a column type and a width ratio. Only plain getters and setters are present,
 * and no constructor sets either sheet field.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.Sheet;

/**
 *  section
 */
public class ReportSectionForm extends ChartForm {

    private Sheet sheet;

    private Map<String, Object> sheetMap;

    /**
     * 列类型
     */
    private String columntype ="1";

    /**
     *宽度比例
     */
    private BigDecimal widthrate = new BigDecimal("1.0");

    /**
     * @param title      Chart Title
     * @param bottomTitle X AxisTitle
     * @param leftTitle   Y AxisTitle
     */
    public ReportSectionForm(String title, String bottomTitle, String leftTitle) {
        super(title, bottomTitle, leftTitle);

    }

    /**
     * Leaves the titles and the sheet data unset, while columntype stays "1" and widthrate stays
     * 1.0 until the setters change them.
     */
    public ReportSectionForm() {

    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }


    public void setSheetMap(Map<String, Object> sheetMap) {
        this.sheetMap = sheetMap;
    }

    public Map<String, Object> getSheetMap() {
        return sheetMap;
    }

    public void setColumntype(String columntype) {
        this.columntype = columntype;
    }

    public String getColumntype() {
        return columntype;
    }

    public void setWidthrate(BigDecimal widthrate) {
        this.widthrate = widthrate;
    }

    public BigDecimal getWidthrate() {
        return widthrate;
    }


}
