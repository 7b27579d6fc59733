/*
 * Turns a V function's arguments into one argument per dimension, in the order of the scheme's
 * dimensions. Each dim.member string argument is converted according to its dimension type, and
 * other expressions are walked. The results are collected in a map keyed by dimension short
 * number, and any dimension left out gets a default member. The entity step can also add an audit
 * trail entry to the same map, and the period default can come from the period cursor that the P
 * handler sets on the line.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * V(f,dim.memb,...) 处理：按体系维度顺序重组参数，
 * 指定的维度成员做转换，未指定的维度取默认成员
 */
public class VFormulaHandler  extends AbstractFormulaHandler {

	@Override
	public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
		
		FunctionExpr newFunc = (FunctionExpr)expr;
	    List<Object> params = newFunc.getParameters();
	    Map<String,Object> paramMap = new LinkedHashMap<String, Object>(16);
		
		// A later argument for the same dimension overwrites an earlier one. String arguments that
		// do not split into exactly two parts are dropped.
		params.stream().filter(Objects::nonNull).forEach(param -> {
			if(param instanceof StringExpr) {
				String[] splitArr = VFormula.splitDimAndMemb(handelParam(param));
				if(splitArr.length == 2) {
					paramMap.put(splitArr[0], dealNotEmptyFormula(ctx, splitArr[0], handelParam(splitArr[1]), line, paramMap));
				}
			}else {

				// For a non-string argument, the dimension key is the text before the first match
				// of any character followed by a quote and a plus, passed through handelParam.
				String[] splitArr = param.toString().split(".\"\\+");
				if (param instanceof Expression) {
					paramMap.put(handelParam(splitArr[0]), walkExpress(ctx, (Expression) param, line));
				}
			}
		});
		
		// The function's own parameter list is cleared and refilled, so the same expression object
		// is returned. Map keys that are not scheme dimensions are discarded.
		params.clear();
		for (Dimension dim: ctx.getSctx().getDimensions()) {
			if (paramMap.containsKey(dim.getShortnum())) {
				params.add(paramMap.get(dim.getShortnum()));
			} else {
				params.add(packDimAndMemb(dim.getShortnum(), dealEmptyFormula(ctx, dim.getShortnum(), line)));
			}
		}
		return expr;
	}
	
	/**
	 * 参数非空处理
	 *
	 * @param dimShortNum
	 * @param value
	 */
	private StringExpr dealNotEmptyFormula(InvestFormulaContext ctx, String dimShortNum, String value, InvCalcLine line, Map<String,Object> paramMap) {
		// Period and year members are converted relative to the current period or year. If the
		// conversion yields nothing, the dimension falls back to its default member.
		if (DimTypesEnum.PERIOD.getShortNumber().equals(dimShortNum)) {
			//期间转换为指定期间
			Optional<String> op = PeriodUtils.trans2SpecificPeriod(ctx.getModelNum(), ctx.getPeriodNum(), value, true);
			if (op.isPresent()) {
				value = op.get();
			} else {
				return packDimAndMemb(dimShortNum, dealEmptyFormula(ctx, dimShortNum, line));
			}
		} else if (DimTypesEnum.YEAR.getShortNumber().equals(dimShortNum)) {
			Optional<String> op = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), value);
			if (op.isPresent()) {
				value = op.get();
			} else {
				return packDimAndMemb(dimShortNum, dealEmptyFormula(ctx, dimShortNum, line));
			}
		} else if (DimTypesEnum.ENTITY.getShortNumber().equals(dimShortNum)) {
			// The $INVESTORG check is made on the raw text, because value is reassigned from
			// walkSpecialExpress on the next line.
			boolean isInvestOrg = "$INVESTORG".equalsIgnoreCase(value);
			value = walkSpecialExpress(ctx, value, line);

			if (isInvestOrg) {
				// When a controlling holding company is found, it replaces the entity and the
				// audit trail is set to ATTotal. This is skipped if an audit trail argument is
				// already mapped, and one appearing later still overwrites it.
				String ctrlOrg = getHoldingCompanyMap(ctx).searchCtrlHoldingCompany(value);
				if (StringUtils.isNotEmpty(ctrlOrg)) {
					value = ctrlOrg;

					if (!paramMap.containsKey(DimTypesEnum.AUDITTRIAL.getShortNumber())) {
						paramMap.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), packDimAndMemb(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal"));
					}
				}
			}
		} else {
			value = walkSpecialExpress(ctx, value, line);
		}

		return packDimAndMemb(dimShortNum, handelParam(value));
	}

	private CtrlHoldingCompanyScheme getHoldingCompanyMap(InvestFormulaContext ctx) {

		// The cache key is fixed, so within a thread the scheme built from the first context's
		// model, scheme, year and period is reused for every later call.
		return (CtrlHoldingCompanyScheme) ThreadCache.get("getHoldingCompanyMap", () -> {

			CtrlHoldingCompanyScheme ctrlHoldingCompanyScheme = new CtrlHoldingCompanyScheme(ctx.getModelId(), ctx.getCslschemeId());
			ctrlHoldingCompanyScheme.setYearId(ctx.getFyId());
			ctrlHoldingCompanyScheme.setPeriodId(ctx.getPeriodId());

			return ctrlHoldingCompanyScheme;
		});
	}
	
	/**
	 * 参数空处理：取维度默认成员
	 * 
	 * @param dimShortNum
	 */
	private String dealEmptyFormula(InvestFormulaContext ctx, String dimShortNum, InvCalcLine line) {
		
		DimTypesEnum dimTypesEnum = DimTypesEnum.getDimTypesEnumByShowNumber(dimShortNum);
		
		if (dimTypesEnum != null) {
			switch (dimTypesEnum) {
			    //期间优先取行上记录的期间，否则取当前期间
				case PERIOD:
					// A period cursor left on the line, for example by the P handler, takes
					// precedence over the context's period.
					if(StringUtils.isNotEmpty(line.getLastPeriod4V())) {
						return line.getLastPeriod4V();
					}
					return ctx.getPeriodNum();

				// 币种取合并组织币种
				case CURRENCY:
					return ctx.queryMergeOrg().getCurrency();
				// 年度取当年
				case YEAR:
					return ctx.getFyNum();
				//情景取当前情景
				case SCENARIO:
					return ctx.getScenariodNum();
				case PROCESS:
					return "Rpt";
				case DATASORT:
					return "Actual";
				case INTERCOMPANY:
					return "ICNone";
				case MULTIGAAP:
					return "PRCGAAP";
				case AUDITTRIAL:
					return "EntityInput";
				// Any other dimension, or an unknown one, gives null, which packDimAndMemb turns
				// into the text "dim.null" through string concatenation.
				default:
					return null;
				}
		}
		
		return null;
	}	
	
	/**
	 * 维度成员组装为 维度.成员
	 * 
	 * @param dim
	 * @param memb
	 */
	private StringExpr packDimAndMemb(String dim, String memb) {
		// For dimension X and member Y, the text X.Y is passed through handelParam before it is
		// wrapped.
		return new StringExpr(handelParam(dim+ '.'+ memb));
	}

	@Override
	public String getName() {
		return "V";
	}

}
