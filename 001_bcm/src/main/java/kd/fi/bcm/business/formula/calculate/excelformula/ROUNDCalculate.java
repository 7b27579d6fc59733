/*
 * Evaluates ROUND(value, digits): it requires two parameters, parses the second as an integer
 * scale, computes the first through the context's calculate engine, and rounds a BigDecimal result
 * half up to that scale. A null first parameter is treated as zero.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class ROUNDCalculate extends ExcelFormulaCalculate {

	public ROUNDCalculate() {
		super();
	}

	@Override
	protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        
        if (pl.size() != 2) {
            f.setException(new InvalidParamException(String.format(
                ResManager.loadKDString("round函数需要2个参数，但当前设置仅提供了%d个",
                        "ROUNDCalculate_0", "fi-bcm-business", new Object[0]), pl.size())));
            return;
        }
        
        int scale = 0;
        try {
          // Any failure here, including a null second parameter or a value such as "1.5", is
          // reported as the InvalidParamException below.
          scale = Integer.parseInt(pl.get(1).getParam().toString());
        } catch(Exception e) {
            f.setException(new InvalidParamException(
                ResManager.loadKDString("round函数的第2个参数必须是整数。", "ROUNDCalculate_1",
                        "fi-bcm-business", new Object[0])));
            return;
        }
        
        Object v;
        
        Object param = pl.get(0).getParam();
        if(param == null) {
            v = BigDecimal.ZERO;
        } else {
            v = this._ctx.getCalculateService().getCalculateEngine()
                .calculate(param.toString().replace("NULL", "0"));
        }

        // 计算结果为null时不设置值
        if (v != null) {
            if (v instanceof BigDecimal) {
                // Half up at scale 2 turns 2.345 into 2.35 and -2.345 into -2.35; a negative scale
                // rounds left of the point, so 1250 at scale -2 becomes 1.3E+3.
                f.setValue(((BigDecimal) v).setScale(scale, BigDecimal.ROUND_HALF_UP));
            } else {
                // Results that are not BigDecimal, such as an Integer, are stored unrounded.
                f.setValue(v);
            }
        }
    }

}
