/*
 * Evaluates an ABS formula: it requires exactly one parameter, computes it through the calculate
 * engine held by the context, and stores the absolute value on the formula. Wrong parameter counts
 * and non-numeric results are stored as an InvalidParamException instead of a value.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;
import java.math.BigInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class ABSCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 1) {
            f.setException(new InvalidParamException(String
                .format(ResManager.loadKDString("abs函数只能有1个参数，但当前设置了%d个。",
                        "ABSCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
            return;
        }
        
        Object v ;
        // A null parameter counts as zero; otherwise each literal NULL in the expression text
        // becomes 0 before evaluation, so "NULL-5" is evaluated as 0-5 = -5 and the formula gets
        // 5.
        Object param = pl.get(0).getParam();
        if(param == null) {
            v = BigDecimal.ZERO;
        } else {
            v = this._ctx.getCalculateService().getCalculateEngine()
                .calculate(param.toString().replace("NULL", "0"));
        }
        
        if (!(v instanceof Number)) {
            f.setException(new InvalidParamException(ResManager.loadKDString("abs函数里最终结果必须是数字类型。",
                "ABSCalculate_1", "fi-bcm-business", new Object[0])));
            return;
        }
        
        // Integer and BigInteger results keep their own type; every other Number is handled by the
        // BigDecimal branch.
        if(v instanceof BigInteger) {
            BigInteger b = (BigInteger)v;
            f.setValue(b.abs());
        }else if(v instanceof Integer) {
            Integer b = (Integer)v;
            f.setValue(Math.abs(b));
        } else {
            f.setValue(((BigDecimal)v).abs());
        }
        
    }

}
