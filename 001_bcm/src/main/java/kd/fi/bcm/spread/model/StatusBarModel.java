/*
 * Serializable holder of four status-bar strings, each with a getter and setter. It has no logic
 * or checks, so any value, null included, is stored and returned as given, and the caller must
 * fill every field it wants shown.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;

/** What the status bar under a report shows: the selected cell, its formula, the data status and the conversion status. */
public class StatusBarModel implements Serializable {

    /**
     * Declared explicitly so Java serialization does not compute a version from the class shape.
     */
    private static final long serialVersionUID = 1L;
    private String cellNameStr;
    private String cellFormulaStatus;
    private String status;
    private String convertStatus;

    public String getCellNameStr() {
        return cellNameStr;
    }

    public void setCellNameStr(String cellNameStr) {
        this.cellNameStr = cellNameStr;
    }

    public String getCellFormulaStatus() {
        return cellFormulaStatus;
    }

    public void setCellFormulaStatus(String cellFormulaStatus) {
        this.cellFormulaStatus = cellFormulaStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }
}
