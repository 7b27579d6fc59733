/*
 * Evaluates IF(condition, whenTrue, whenFalse) with exactly three parameters. The condition is
 * tested with the inherited calcPredicateExpr and only the chosen branch is computed with
 * calcExpr. An error recorded on a parameter becomes a KDBizException on the formula instead of a
 * value.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class IFCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
	    
	    ParamList pl = f.getParamList();
        if (pl.size() != 3) {
            f.setException(new InvalidParamException(String.format(
                ResManager.loadKDString("IF函数需要3个参数，但当前设置仅提供了%d个",
                        "IFCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
            return;
        }
        
        Object param = pl.get(0).getParam();
		// A condition that carries an error and whose text contains REF yields the true branch
		// without being tested; any other condition error fails the formula.
		if (pl.get(0).getErrorMsg() != null && pl.get(0).getParam().toString().contains("REF")) {
			getValue(pl, f, 1);
			return;
		}
		if (pl.get(0).getErrorMsg() != null) {
			f.setException(new KDBizException(pl.get(0).getErrorMsg().toString()));
			return;
		}
    		boolean b = calcPredicateExpr(param);
    		/**
    		 *  如果bool 为 true, IF判定为真值=pl.get(1),否则为假值=pl.get(2)
    		 */
    		int i = b ? 1 : 2; 
    		getValue(pl, f, i);
    	
	
	}

	/**
	 * Only the chosen branch is checked for errors, so an error in the unused branch does not fail
	 * the formula.
	 */
	private void getValue(ParamList pl, IFormula f, int i) {
		if (pl.get(i).getErrorMsg() != null) {
			f.setException(new KDBizException(pl.get(i).getErrorMsg().toString()));
			return;
		}
    		f.setValue(calcExpr(pl.get(i)));
	}

}
