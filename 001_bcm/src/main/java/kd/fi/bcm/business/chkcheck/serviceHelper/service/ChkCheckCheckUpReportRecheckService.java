/*
 * Recheck form of the check-report service, used through one shared instance. It removes earlier
 * reports for the context's orgs, period, year, model and scenario on the formulas resolved from
 * the context's reports, and removes those passed-in reports that the recheck did not keep. Every
 * report it rewrites or passes has its note and forced-pass fields cleared. The flow check stops
 * the run when the real org's flow is submitted, and the process mode is MIX only when ecCurrency
 * and pcCurrency differ.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;

/**
 * @Description 更新复核上报前校验业务类
 */
public class ChkCheckCheckUpReportRecheckService extends AbstractChkCheckService {

	/**
	 * Created once when the class loads; with the private constructor, getInstance is the only way
	 * to reach it.
	 */
	private static final ChkCheckCheckUpReportRecheckService CHK_CHECK_CHECK_UP_REPORT_SERVICE = new ChkCheckCheckUpReportRecheckService();

	private ChkCheckCheckUpReportRecheckService() {
	}

	public static ChkCheckCheckUpReportRecheckService getInstance() {
		return CHK_CHECK_CHECK_UP_REPORT_SERVICE;
	}

	@Override
	protected void deleteLastCheckReports(ICalContext ctx) {
		// Deletion is limited to formulas that ChkCheckServiceHelper resolves from the context, so
		// reports of other formulas in the same orgs and period stay in place.
		List<QFilter> fl = new ArrayList<>();
		fl.add(new QFilter("org", "in", ctx.getProperty("orgIds")));
		fl.add(new QFilter("period", "=", ctx.getProperty("periodId")));
		fl.add(new QFilter("year", "=", ctx.getProperty("yearId")));
		fl.add(new QFilter("model", "=", ctx.getProperty("modelId")));
		fl.add(new QFilter("scenario", "=", ctx.getProperty("scenarioId")));
		List<Long> ids = ChkCheckServiceHelper.getFormulaIdByReportId(ctx);
		fl.add(new QFilter("chkformula", "in", ids));

		DeleteServiceHelper.delete("bcm_chkreport", fl.toArray(new QFilter[0]));
	}

	@Override
	protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
		List<QFilter> fl = new ArrayList<>();
		// Old results are looked up only among the passed-in reportIds.
		fl.add(new QFilter("id", "in", ctx.getProperty("reportIds")));
		return fl;
	}

	@Override
	protected String getCurrency(ICalContext ctx, String process) {
		// The base currency is passed to the helper together with the process, which gives the
		// final value.
		String currency = super.getCurrency(ctx, process);
		return ChkCheckServiceHelper.getCurrency(ctx, process, currency);
	}

	@Override
	protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId) {
		// Only the currency is filled here; the process mode is set in fillReportProcessProperty.
		fillCurrency(ctx, modelId);
	}

	@Override
	protected void checkPass(DynamicObject report, ChkResultModel resultModel) {
		// A report that passes on recheck keeps no earlier note or forced pass.
		report.set("note", null);
		report.set("forcedpasser", null);
		report.set("forcedpasstime", null);
	}

	@Override
	protected void deleteInvalidReports(ICalContext ctx, List<DynamicObject> oldReportAfterRecheck) {
		QFilter qFilters = new QFilter("id", "in", ctx.getProperty("reportIds"));
		// Ids of the reports the recheck kept; the not-in condition below spares them, so only
		// unused passed-in reports are deleted.
		List<Long> oldReportId = oldReportAfterRecheck.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
		qFilters.and(new QFilter("id", "not in", oldReportId));

		DeleteServiceHelper.delete("bcm_chkreport", qFilters.toArray());
	}

	@Override
	protected void fillRepProperty(String fulllformula, boolean excuteResult, ChkResultModel resultModel, ICalContext ctx, DynamicObject rep,
			String processNum) {
		// The base fill runs first, so clearing the three fields below is the last write to them.
		super.fillRepProperty(fulllformula, excuteResult, resultModel, ctx, rep, processNum);

		// 清空复核说明及强制通过信息
		rep.set("note", null);
		rep.set("forcedpasser", null);
		rep.set("forcedpasstime", null);
	}

	@Override
	protected CheckResultenum dealResult(CheckResultenum issuccess, boolean excuteResult, ChkResultModel resultModel, DynamicObject rep, ICalContext ctx) {
		// tempResult stays 1 on every path, so the final test turns any result whose index is
		// below 1 into FAIL. A failed formula with TipAndReport is marked UNPASSBUTNOTEFFECT but
		// leaves issuccess as it came in.
		int tempResult = 1;
		if (excuteResult) {
			rep.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
		} else if (CHKCheckEffectEnum.TipAndReport == resultModel.getCheckEffect()) {
			rep.set("chkresulttype", ChkResultTypeEnum.UNPASSBUTNOTEFFECT.getIndex());
		} else {
			rep.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
			issuccess = CheckResultenum.FAIL;
		}

		// Under NoteAndReport a non-empty note outranks the run: a failed formula with note "x"
		// becomes PASS and SUCCESS, though the index test below still applies.
		String note = rep.getString("note");
		if (CHKCheckEffectEnum.NoteAndReport == resultModel.getCheckEffect() && StringUtils.isNotEmpty(note)) {
			rep.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
			issuccess = CheckResultenum.SUCCESS;
			tempResult = 1;
		}

		if (tempResult > issuccess.getIndex()) {
			issuccess = CheckResultenum.FAIL;
		}
		return issuccess;
	}

	@Override
	protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {
		// Formula settings come from the context's reports, through a different helper call than
		// the plain check-up service uses.
		return ChkCheckServiceHelper.getFormulaListByReportIdExcludeProcess(ctx);
	}

	@Override
	protected void checkFlowStatus(ICalContext ctx) {
		// Only the real org's status for the context's model, scenario, year and period is read; a
		// submitted flow raises KDBizException and stops the check.
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(ctx.getModelId(),
				Collections.singletonList(ChkCheckServiceHelper.getRealOrgId(ctx)), ctx.getScenarioId(), ctx.getYearId(),
				ctx.getPeriodId());

		McStatus mcStatus = mcStatusMap.get(ChkCheckServiceHelper.getRealOrgId(ctx));
		if (mcStatus.getFlow().isSubmit()) {
			throw new KDBizException(ResManager.loadKDString("ERpt-默认币报表“已提交”或“已归档”，不能执行勾稽检查。",
					"ChkCheckServiceHelper_7", "fi-bcm-business"));
		}
	}

	@Override
	protected void fillReportProcessProperty(ICalContext ctx) {
		super.fillReportProcessProperty(ctx);
		// 默认币报表
		if (!ctx.getProperty("ecCurrency").equals(ctx.getProperty("pcCurrency"))) {
			ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.MIX.getMode());
		} else {
			ctx.setProperty("report_process_mode", ChkCheckReportModeEnum.ONLY_ERPT.getMode());
		}
	}

	@Override
	protected void valid(ICalContext ctx) {
	}
}
