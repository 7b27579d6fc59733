/*
 * Decides whether formula text uses functions from a given name list by parsing it and walking its
 * expression tree. isPass walks with the instance itself as the handler: handle records that a
 * function appeared and stops at the first one whose lowercase name is in the list. isOnlyExcel
 * stops at the first function that the Excel-unsupported list contains. The flags are fields that
 * are never reset, so each instance should check a single formula, as FormulaChecker does.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.List;
import java.util.Locale;

import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IBreakableExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class FormulaCheckModel implements IBreakableExpressionHandler {
	private boolean pass;
	private boolean hasfunction;
	private boolean onlyExcel = true;
	private List<String> formulaList;

	public FormulaCheckModel() {
		formulaList = FormulaRegister.getRegistFormula();
	}

	public FormulaCheckModel(List<String> formulaList) {
		this.formulaList = formulaList;
	}

	/**
	 * True when a listed function appears or the formula has no function at all; false on any
	 * parse or walk exception. Example: "A1+B1" passes, while "SUM(A1)" fails if "sum" is not
	 * listed.
	 */
	public boolean isPass(String formula) {
		Expression e;
		try {
			e = ExcelFormulaPaserHelper.parse(formula);
			ExcelFormulaPaserHelper.walk(e, FormulaCheckModel.this);
		} catch (Exception ex) {
			return false;
		}
		return pass || !hasfunction;
	}

	/**
	 * True unless some function name, lowercased, is in the Excel-unsupported list; a parse error
	 * gives false.
	 */
	public boolean isOnlyExcel(String formula) {
		Expression e;
		try {
			e = ExcelFormulaPaserHelper.parse(formula);
			ExcelFormulaPaserHelper.walk(e, (IBreakableExpressionHandler) expr -> {
				if (expr instanceof FunctionExpr) {
					String funmame = ((FunctionExpr) expr).getFuncionName();
					if (FormulaRegister.getExcelNotSupportFormulas().contains(funmame.toLowerCase(Locale.ENGLISH))) {
						onlyExcel = false;
						return false;
					}
				}
				return true;
			});
		} catch (Exception ex) {
			return false;
		}
		return onlyExcel;
	}

	@Override
	public boolean handle(Expression expr) {
		if (pass) {
			return false;
		}
		if (expr instanceof FunctionExpr) {
			hasfunction = true;
			String funmame = ((FunctionExpr) expr).getFuncionName();
			if (formulaList.contains(funmame.toLowerCase(Locale.ENGLISH))) {
				pass = true;
				return false;
			}
		}
		return true;
	}

}
