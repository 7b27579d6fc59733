package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * Base of the spreadsheet functions, calculated from their parameters alone.
 */
public class NormalFormula extends Formula {

    private static final long serialVersionUID = 1L;
}
