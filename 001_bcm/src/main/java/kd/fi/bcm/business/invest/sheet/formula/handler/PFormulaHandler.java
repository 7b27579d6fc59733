/*
 * Expands the function's single formula argument into a text sum of one term for the current
 * period and one for each earlier period, with the line's two period cursors set before each
 * walkExpress call. It then appends subtracted terms for pairs of neighbouring periods and parses
 * the combined text back into an expression.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Optional;

import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * P 公式：按期间逐期展开参数公式并累加，再逐期减去上一期间对应的值
 */
public class PFormulaHandler extends AbstractFormulaHandler{
	
	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {

		 FunctionExpr newFunc = (FunctionExpr) expr;

		 String formula = newFunc.getParameters().get(0).toString();
		 
		 // A string result from parsing is returned unchanged, with no period expansion.
		 Expression expr_Temp = parseFormula(formula);
		 
		 if (expr_Temp instanceof StringExpr) {
			 return expr_Temp;
		 }
		 line.setLastPeriod4V(ctx.getPeriodNum());
		 line.setLaspPeriod4Esp(ctx.getPeriodNum());
		 expr_Temp = walkExpress(ctx, expr_Temp, line);
		 
		 StringBuilder sectionFormulas = new StringBuilder(expr_Temp.toString());
		 // 计算过去区间值 所有区间值
		 
		 line.setLastPeriod4V(ctx.getPeriodNum());
		 Optional<String> p;
		 // Steps back one period at a time until it reaches the first period or finds no
		 // predecessor. With periods M1 to M3 and current M3, this appends terms for M2 and then
		 // M1. Each term reparses the formula so that it is walked on a fresh tree.
		 while (!PeriodUtils.isFirstPeriod(ctx.getModelNum(), line.getLastPeriod4V())
				 && (p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), false)).isPresent()) {
			 line.setLastPeriod4V(p.get());
			 line.setLaspPeriod4Esp(p.get());
			 expr_Temp = parseFormula(formula);
			 expr_Temp = walkExpress(ctx, expr_Temp, line);
			 sectionFormulas.append("+(").append(expr_Temp.toString()).append(')');
		 }
		 String tmpPeriod;
		 // When the current period is the first period or has no period before it, only the sum is
		 // returned.
		 if (!(p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), false)).isPresent()
				 || PeriodUtils.isFirstPeriod(ctx.getModelNum(), tmpPeriod = ctx.getPeriodNum()))
			 return parseFormula(sectionFormulas.toString());

		 // 减去不属于 展示区间的值
		 do {
			 // Each subtracted term walks with V set to the earlier period and Esp set to the
			 // later one. For current M3 the pairs are (M2, M3) and then (M1, M2), and the loop
			 // stops once the later period reached is the first period.
			 line.setLastPeriod4V(p.get());
			 line.setLaspPeriod4Esp(tmpPeriod);
			 expr_Temp = parseFormula(formula);
			 expr_Temp = walkExpress(ctx, expr_Temp, line);
			 tmpPeriod = p.get();
			 sectionFormulas.append("-(").append(expr_Temp.toString()).append(')');
		 } while ((p = PeriodUtils.getLastPeriod(ctx.getModelNum(), ctx.getFyNum(), line.getLastPeriod4V(), false)).isPresent()
				 && !PeriodUtils.isFirstPeriod(ctx.getModelNum(), tmpPeriod));



		 return parseFormula(sectionFormulas.toString());
	}

	@Override
	public String getName() {
		 return "P";
	}

}
