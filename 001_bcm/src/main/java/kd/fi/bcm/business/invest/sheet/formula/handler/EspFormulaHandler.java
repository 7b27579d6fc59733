/*
 * Completes the seven parameters of an ESP call in place for one investment relation line. Blanks
 * are filled from the context or the line, and company placeholders are resolved through the base
 * class.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class EspFormulaHandler extends AbstractFormulaHandler {

	/**
	 * 补全ESP公式的7个参数：方案、财年、期间为空时取当前上下文，
	 * 第6、7个参数为空时分别取持有方与被投资方公司，其余占位符按需解析
	 * @param ctx
	 * @param expr
	 * @param line
	 * @return
	 */
	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
		// expr must be a FunctionExpr; its parameter list is changed in place and the same expr is
		// returned. Any count other than exactly seven parameters yields a localized message
		// expression instead.
		List<Object> params = ((FunctionExpr) expr).getParameters();
		if (params == null || params.size() != 7) {
			return new StringExpr(ResManager.loadKDString("参数格式不满足要求", "EspFormulaHandler_0", "fi-bcm-formplugin"));
		}
		boolean blank_0 = isBlank(params.get(0));
		boolean blank_1 = isBlank(params.get(1));
		boolean blank_2 = isBlank(params.get(2));//财报方案
		boolean blank_3 = isBlank(params.get(3));//财年
		boolean blank_4 = isBlank(params.get(4));//会计期间
		boolean blank_5 = isBlank(params.get(5));
		boolean blank_6 = isBlank(params.get(6));

		if (blank_0) {
		}
		if (blank_1) {
		}

		if (blank_2) {
			params.set(2, new StringExpr(ctx.getScenariodNum()));
		}

		if (blank_3) {
			params.set(3, new StringExpr(ctx.getFyNum()));
		}

		if (blank_4) {
			// A blank period uses the line's ESP period when its last period is set, otherwise the
			// context period.
			if (StringUtils.isNotEmpty(line.getLastPeriod4V()))
				params.set(4, new StringExpr(line.getLaspPeriod4Esp()));
			else
				params.set(4, new StringExpr(ctx.getPeriodNum()));
		} else {
			// A given period is converted against the current fiscal year; if PeriodUtils returns
			// empty, the text is kept as written.
			String param_period = handelParam(params.get(4));
			Optional<String> op = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), param_period);
			op.ifPresent(s -> params.set(4, new StringExpr(s)));

		}

		// A blank holder or investee defaults to the line's company through the placeholder.
		// String literals are stripped of quotes and then either resolved as placeholders or kept.
		// Nested expressions are walked, and other objects are left alone.
		if (blank_5) {
			params.set(5, new StringExpr(walkSpecialExpress(ctx, AbstractFormulaHandler.HOLDERORG, line)));
		} else if (params.get(5) instanceof Expression) {
			if (params.get(5) instanceof StringExpr) {
				params.set(5, new StringExpr(walkSpecialExpress(ctx, handelParam(params.get(5)), line)));
			} else {
				params.set(5, walkExpress(ctx, (Expression) params.get(5), line));
			}
		}

		if (blank_6) {
			params.set(6, new StringExpr(walkSpecialExpress(ctx,AbstractFormulaHandler.INVESTORG, line)));
		} else if (params.get(6) instanceof Expression) {
			if (params.get(6) instanceof StringExpr) {
				params.set(6, new StringExpr(walkSpecialExpress(ctx,handelParam(params.get(6)), line)));
			} else {
				params.set(6, walkExpress(ctx, (Expression) params.get(6), line));
			}
		}
		return expr;
	}

	@Override
	public String getName() {
		return "ESP";
	}
}
