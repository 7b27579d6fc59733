/*
 * Holds one parsed template row: dimension values keyed by header, the debit/credit direction, a
 * balance-line flag, and either a fixed amount or a formula. hasFormula starts as true, so an
 * entry whose debit and credit cells were both empty still reports a formula, with orginFormula
 * left null.
 */
package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.DrCRDirectEnum;

public class CommonTemplateEntry implements Serializable{
    private boolean isBalanceLine;
    private DrCRDirectEnum dc;
    private boolean hasFormula=true;
    private String orginFormula;
    private BigDecimal value;
    private List<String> floatFormulas;
    /**
     * Created up front so callers can put into getRowData() without a null check; setRowData
     * replaces the whole map.
     */
    private Map<String,Object> rowData=Maps.newHashMap();
    public boolean isBalanceLine() {
        return isBalanceLine;
    }
    public void setBalanceLine(boolean isBalanceLine) {
        this.isBalanceLine = isBalanceLine;
    }
    public DrCRDirectEnum getDc() {
        return dc;
    }
    public void setDc(DrCRDirectEnum dc) {
        this.dc = dc;
    }
    public Map<String,Object> getRowData() {
        return rowData;
    }
    public void setRowData(Map<String,Object> rowData) {
        this.rowData = rowData;
    }
    public boolean isHasFormula() {
        return hasFormula;
    }
    public void setHasFormula(boolean hasFormula) {
        this.hasFormula = hasFormula;
    }
    public String getOrginFormula() {
        return orginFormula;
    }
    public void setOrginFormula(String orginFormula) {
        this.orginFormula = orginFormula;
    }
    public BigDecimal getValue() {
        return value;
    }
    public void setValue(BigDecimal value) {
        this.value = value;
    }
    /**
     * With no float formulas set, the original formula is returned as a one-element list, which
     * holds null when no formula was set either.
     */
    public List<String> getFloatFormulas() {
        if(floatFormulas==null){
            return Collections.singletonList(orginFormula);
        }
        return floatFormulas;
    }
    public void setFloatFormulas(List<String> floatFormulas) {
        this.floatFormulas = floatFormulas;
    }
}
