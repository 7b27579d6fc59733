/*
 * Evaluates MID(text, start, count) with a 1-based start, storing the substring, or on any parse
 * or index failure the caught exception, on the formula.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;

public class MIDCalculate extends ExcelFormulaCalculate {

	@Override
	protected void calculateFormula(IFormula f) {
		ParamList pList = f.getParamList();
		if (pList.size() != 3) {
			f.setException(new InvalidParamException(String
					.format(ResManager.loadKDString("MID函数只能有3个参数，但当前设置了%1$s个。", "MIDCalculate_0", "fi-bcm-business", new Object[0]), pList.size())));
			return;
		}
		try {
			String v = pList.get(0).toString();
			Object startIndex = pList.get(1);
			Object charSum = pList.get(2);
			int beginIndex = Integer.parseInt(startIndex.toString());
			int cSum = Integer.parseInt(charSum.toString());
			
			String result = "";
			// When start+count runs past the end the rest of the text is taken: "ABCDE",2,3 gives
			// substring(1,4) = "BCD", while "ABCDE",4,5 gives substring(3) = "DE".
			if ((beginIndex + cSum) > v.length()) {
				result = v.substring(beginIndex - 1);
			} else {
				result = v.substring(beginIndex - 1, beginIndex + cSum - 1);
			}
			f.setValue(result);
		} catch (Exception e) {
			f.setException(e);
		}
	}
}
