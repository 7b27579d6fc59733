/*
 * Evaluates SUM over any mix of cell ranges, numeric literals and binary arithmetic expressions,
 * adding everything into one BigDecimal that starts at zero. Range cells and expression references
 * are resolved through the inherited getRefValue. Numbers pass through
 * FelCalculateEngine.formatNumberString before conversion. Any other parameter kind aborts the
 * calculation with an EvalException that is thrown rather than stored on the formula.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.util.AreaReference;
import kd.fi.bcm.spread.formula.util.CellReference;

public class SumCalculate extends ExcelFormulaCalculate {

	public SumCalculate() {
		super();
	}
	
	@Override
	protected void calculateFormula(IFormula f) { // sum(v1,v2,v3,v4) sum(k1:k7,j1:j7)
		ParamList pList = f.getParamList();
		BigDecimal sum = new BigDecimal("0");
		for (ParamItem item : pList) {
			if (item.getParam() instanceof AreaReference) {
				AreaReference ref = (AreaReference) item.getParam();
				CellReference[] area = ref.getCells();
				Object v = null;
				String cellName = "";
				// Walks the rectangle row by row between the two corners, so corners at rows 1-2
				// and columns 1-2 visit four cells; a first corner below or right of the second
				// yields no cells, and non-numeric cells are skipped.
				for (int r = area[0].getRow(); r <= area[1].getRow(); r++)
					for (int c = area[0].getCol(); c <= area[1].getCol(); c++) {
						cellName = ExcelUtils.xy2Pos(c, r);
						v = getRefValue(cellName, new ParamItem(cellName));
						if (v instanceof Number)
							sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(v)));
					}
			} else if (item.getParam() instanceof Number) {
				sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(item.getParam())));
			} else if (item.getParam() instanceof BinaryOperationExpr) {
				// A separate engine is built whose resolver wraps each referenced cell's value in
				// a Value; a non-numeric result fails the whole sum.
				Object va = FelCalculateEngine.engine(ele -> {
					return new Value(getRefValue(ele, new ParamItem(ele)));
				}).calculate(item.getParam().toString());
				if (va instanceof Number) {
					sum = sum.add(new BigDecimal(FelCalculateEngine.formatNumberString(va.toString())));
				} else {
					throw new EvalException("not support sum function format:" + f);
				}
			} else {
				throw new EvalException("not support sum function format:" + f);
			}
		}
		f.setValue(sum);
	}

}
