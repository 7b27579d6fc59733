/*
 * Implements the conversion hooks for the standard case. Before conversion it clears
 * target-currency data for the converting organization, period and scopes through a run script.
 * After conversion it generates conversion differences, calls the aggregation step and the
 * IRpt/RAdj business rules, and updates the conversion status when the whole scope was converted.
 * isBeforeConvertFlag is set only during the pre-conversion aggregation call, and buildAggScript
 * reads it to choose currencies.
 */
package kd.fi.bcm.business.convert;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 折算服务：折算前清除折算币数据，折算后生成折算差额并执行业务规则
 */
public class ConvertService extends AbstractConvertService {

	public ConvertService(ICvtContext ctx) {
		super(ctx);
	}

	@Override
	protected void beforeConvert() {
		// The flag is raised only around the pre-conversion aggregation call and lowered again
		// before the data is cleared.
		isBeforeConvertFlag = true;
		executeAggScript(false);
		isBeforeConvertFlag = false;
		this.clearCvtData();
	}

	protected void clearCvtData() {
		// A null target currency, or one equal to the source currency, returns without clearing
		// anything.
		if (ctx.getCvtCurrencyVo().number == null
				|| ctx.getCvtCurrencyVo().number.equals(ctx.getSrcCurrencyVo().number)) {
			return;
		}
		// The script assigns null to the scenario member within the dimension scopes added below,
		// so only those cells are affected.
		RunScriptBuilder run = new RunScriptBuilder(ctx.getModelVo().number);
		run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, ctx.getScenarioVo().number));
		run.appendEqualSign();
		run.appendStr("null");
		run.endRunExpress();
		run.addDimensionScope(PresetConstant.CURRENCY_DIM, ctx.getCvtCurrencyVo().number);
		// Process ADJ clears TADJ; any other process, including null, clears IRpt.
		if("ADJ".equals(ctx.getProcess())){
			run.addDimensionScope(PresetConstant.PROCESS_DIM, "TADJ");
		}else {
			run.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
		}
		run.addDimensionScope(PresetConstant.ENTITY_DIM, ctx.getCvtOrgVo().number);
		run.addDimensionScope(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
		run.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);

		// Other scopes from the context are copied only for dimensions that are not already set
		// here; see willBeAddDimensionScope.
		ctx.getScopes().iterator().forEachRemaining(e -> {
			if (willBeAddDimensionScope(e.p1)) {
				run.addDimensionScope(e.p1, e.p2);
			}
		});

		// Change types are the intersection of the scoped types and the exchange type filter:
		// scope [A, B] with filter [B, C] gives {B}.
		Pair<String, String[]> changeType = (Pair<String, String[]>) ctx.get("scopes_" + PresetConstant.CHANGETYPE_DIM);
		String[] changetypes = changeType == null ? new String[0] : changeType.p2;
		Set<String> changeSet = Sets.newHashSet();
		if (changetypes != null && changetypes.length > 0) {
			for (String ct : ctx.getExchangeTypeFilter()) {
				for (String c : changetypes) {
					if (ct.equals(c)) {
						changeSet.add(ct);
						break;
					}
				}
			}
		}

		// An empty intersection, such as scope [A] with filter [B, C], falls back to the whole
		// filter {B, C}.
		if (changeSet.isEmpty()) {
			changeSet.addAll(Sets.newHashSet(ctx.getExchangeTypeFilter()));
		}
		// The change-type scope is added only when the model has that dimension.
		if (MemberReader.isExistChangeTypeDimension(ctx.getModelVo().number))
			run.addDimensionScope(PresetConstant.CHANGETYPE_DIM, changeSet.toArray(new String[] {}));
		run.runScript();
	}

	/**
	 * These dimensions are either scoped explicitly in clearCvtData or handled by the change-type
	 * logic, so context scopes on them are not copied, apart from the audit-trail case.
	 */
	public static final Set<String> canAddDimensionScopeDimSet = Sets.newHashSet(PresetConstant.ENTITY_DIM,
			PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.CURRENCY_DIM,
			PresetConstant.CHANGETYPE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.AUDITTRIAL_DIM);

	/**
	 * Example: a dimension outside the set returns true, Entity returns false, and the audit-trail
	 * dimension returns true only when the context has no conversion audit trail.
	 */
	protected boolean willBeAddDimensionScope(String dim) {
		return !canAddDimensionScopeDimSet.contains(dim) || (dim.equals(PresetConstant.AUDITTRIAL_DIM)
				&& ctx.getConvertAudittrial() == null);
	}

	private boolean isBeforeConvertFlag = false;

	@Override
	protected void afterConvert() {
		// Differences are generated before the aggregation and rule calls that follow.
		new ConvertDifferenceHandle(ctx).generate();
		// 折算过程中模板会引用折算后的汇总值，汇总、业务规则、汇总
		executeAggScript(true);
		executeAggScript(true);
		this.getBizRuleExecuteService().executeRule(Arrays.asList("IRpt","RAdj"), ctx.getCvtCurrencyVo().number);
		executeAggScript(true);

		// The status update runs only for a full conversion and is keyed by model, scenario, year,
		// period, organization, source currency, process and target currency.
		if (ctx.isConvertAll()) {
			ConvertServiceHelper.updateConvertStatus(ctx.getModelVo().number, ctx.getScenarioVo().number,
					ctx.getCvtYearVo().number, ctx.getCvtPeriodVo().number, ctx.getCvtOrgVo().number,
					ctx.getSrcCurrencyVo().number, ctx.getProcess(), ctx.getCvtCurrencyVo().number);
		}
	}

	protected void executeAggScript(final boolean isCvted) {
	}

	private AggScriptBuilder buildAggScript(final boolean isCvted) {

		// scope
		AggScriptBuilder ss = new AggScriptBuilder("scope4convert", getAggDims());
		// The entity scope also passes the context's relation to parent members.
		ss.addDimensionScope(PresetConstant.ENTITY_DIM, ctx.getCvtOrgVo().number, ctx.getRelaWithParentMemb());
		ss.addDimensionScope(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
		ss.addDimensionScope(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);
		ss.addDimensionScope(PresetConstant.SCENE_DIM, ctx.getScenarioVo().number);
		// During the pre-conversion call both target and source currencies are in scope; otherwise
		// only the target after conversion, or only the source before it.
		if (isBeforeConvertFlag) {
			ss.addDimensionScope(PresetConstant.CURRENCY_DIM, ctx.getCvtCurrencyVo().number,
					ctx.getSrcCurrencyVo().number);
		} else {
			ss.addDimensionScope(PresetConstant.CURRENCY_DIM,
					isCvted ? ctx.getCvtCurrencyVo().number : ctx.getSrcCurrencyVo().number);
		}
		ss.addDimensionScope(PresetConstant.PROCESS_DIM, "IRpt");
		return ss;
	}

	/**
	 * Returns one currency: the target when isCvted is true, otherwise the source.
	 */
	protected String[] getAggCurrency(final boolean isCvted) {
		return new String[] { isCvted ? ctx.getCvtCurrencyVo().number : ctx.getSrcCurrencyVo().number };
	}

	protected PairList<String, String> getAggDims() {
		// The audit trail is paired with its own name, and change type is paired with BBOY only
		// when the model has a change-type dimension.
		PairList<String, String> aggDims = new PairList();
		aggDims.addPair(PresetConstant.AUDITTRIAL_DIM, PresetConstant.AUDITTRIAL_DIM);
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(ctx.getModelVo().id))) {
			aggDims.addPair(PresetConstant.CHANGETYPE_DIM, "BBOY");
		}
		return aggDims;
	}

	@Override
	protected void handleExceptions(Set<String> errorMsgs) {
		// Messages come from all convertors; an empty set logs nothing.
		if (!errorMsgs.isEmpty())
			log.error("折算找不到的汇率详情--->" + ToStringHelper.deepToString(errorMsgs));
	}

}
