/*
 * Declares the IF function by name and marks it as supported in Excel.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class IFFormula extends NormalFormula {

	@Override
	public String getName() {
		return "IF";
	}

	@Override
	public boolean isExcelSupport() {
		return true;
	}

}
