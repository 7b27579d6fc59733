package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

/** A calculated column of an extension area: the column's field and its formula. */
public class CalculateInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String calcol;
    private String formula;

    public CalculateInfo(String calcol, String formula) {
        this.calcol = calcol;
        this.formula = formula;
    }

    public String getCalcol() {
        return calcol;
    }

    public String getFormula() {
        return formula;
    }
}
