/*
 * Declares the OR function by name and marks it as supported in Excel.
 */
package kd.fi.bcm.business.formula.model.excelformula;

public class ORFormula extends NormalFormula{

	@Override
	public String getName() {
		return "OR";
	}

	@Override
	public boolean isExcelSupport() {
		return true;
	}

}
