/*
 * Checks whether formula text uses a registered function, loading the registered list once and
 * making a fresh FormulaCheckModel for each check.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.List;

import kd.fi.bcm.business.formula.register.FormulaRegister;

public class FormulaChecker {
	private List<String> formulaList;

	public FormulaChecker() {
		formulaList = FormulaRegister.getRegistFormula();
	}

	public boolean checkFormulaExits(String formula) {
		return new FormulaCheckModel(formulaList).isPass(formula);
	}

}
