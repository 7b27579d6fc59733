/*
 * Check-up service that works only on existing check reports named by the context's reportIds and
 * keeps earlier results. From those reports it builds a process list for each formula, the set of
 * all processes, and a mode telling whether the processes are all in ParamConstant.ERptProcess,
 * none of them, or mixed. valid and checkFlowStatus read the resulting report_process_list.
 * getReport limits the run to the allresultkey list and reuses stored reports whose left and right
 * formulas match, while checkReport flags stored reports whose formulas changed.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.chkcheck.ChkCheckReportModeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ChkCheckCheckUpReportService extends AbstractChkCheckService {
	/**
	 * Shared instance; the constructor is protected, so subclasses can still be created.
	 */
	private static final ChkCheckCheckUpReportService CHK_CHECK_CHECK_UP_REPORT_SERVICE = new ChkCheckCheckUpReportService();

	protected ChkCheckCheckUpReportService() {

	}

	public static ChkCheckCheckUpReportService getInstance() {
		return CHK_CHECK_CHECK_UP_REPORT_SERVICE;
	}

	@Override
	protected void deleteLastCheckReports(ICalContext ctx) {
		// 不清除历史校验结果
	}

	@Override
	protected List<QFilter> oldResultMapFilter(ICalContext ctx) {
		// Old results are looked up only among the passed-in reportIds.
		List<QFilter> fl = new ArrayList<>();
		fl.add(new QFilter("id", "in", ctx.getProperty("reportIds")));
		return fl;
	}

	@Override
	protected String getCurrency(ICalContext ctx, String process) {
		String currency = super.getCurrency(ctx, process);
		return ChkCheckServiceHelper.getCurrency(ctx, process, currency);
	}

	@Override
	protected void fillReportProcessProperty(ICalContext ctx) {
		// Reads formula id, process and currency of each passed-in report; these rows drive all
		// the context properties set below.
		QFilter qFilter = new QFilter("id", "in", ctx.getProperty("reportIds"));
		DynamicObjectCollection report = QueryServiceHelper.query("bcm_chkreport", "chkformula.id,process,currency", qFilter.toArray());
		// 填充公式id和过程
		Map<Long, Set<String>> map = new HashMap<>();
		Set<String> processes = new HashSet<>();
		List<String> erptProcesses = new ArrayList<>();
		List<String> nonErptProcesses = new ArrayList<>();
		report.forEach(dy -> {
			String process = MemberReader.findProcessMemberById(ctx.getCubeNumber(), dy.getLong("process")).getNumber();

			// Each formula gets an entry before the skip below, so a formula whose only processes
			// are skipped still appears in report_process with an empty list.
			if (!map.containsKey(dy.getLong("chkformula.id"))) {
				map.put(dy.getLong("chkformula.id"), new HashSet<>());
			}

			if (ChkCheckServiceHelper.pcNotInvolved(ctx) && ParamConstant.RptProcess.contains(process)) {
				// 不涉及PC币种时跳过Rpt过程
				return;
			}

			// Skipped processes also stay out of the ERpt counts and report_process_list; only
			// whether each list is empty matters below.
			map.get(dy.getLong("chkformula.id")).add(process);
			if (ParamConstant.ERptProcess.contains(process)) {
				erptProcesses.add(process);
			} else {
				nonErptProcesses.add(process);
			}

			processes.add(process);
		});

		// Sets become lists, so each formula lists a process once even if several of its reports
		// share it.
		Map<Long, List<String>> formulaId2Process = new HashMap<>();
		map.forEach((k, v) -> {
			formulaId2Process.put(k, new ArrayList<>(v));
		});

		ctx.setProperty("report_process", formulaId2Process);
		ctx.setProperty("report_process_list", processes);

		// Example: processes {ERpt member} alone give ONLY_ERPT; one ERpt and one other give MIX;
		// no rows, or all rows skipped, leave erptProcesses empty and give ONLY_NON_ERPT.
		int reportProcessMode = 0;
		if (erptProcesses.isEmpty()) {
			reportProcessMode = ChkCheckReportModeEnum.ONLY_NON_ERPT.getMode();
		} else if (nonErptProcesses.isEmpty()) {
			reportProcessMode = ChkCheckReportModeEnum.ONLY_ERPT.getMode();
		} else {
			reportProcessMode = ChkCheckReportModeEnum.MIX.getMode();
		}
		ctx.setProperty("report_process_mode", reportProcessMode);
	}

	@Override
	protected void checkFlowStatus(ICalContext ctx) {
		// 校验流程状态
		Set<String> processes = (Set<String>) ctx.getProperty("report_process_list");
		// A null or empty process set skips the flow check entirely.
		if (CollectionUtils.isEmpty(processes)) {
			return;
		}
		ChkCheckServiceHelper.checkFlowStatus(ctx);
	}

	@Override
	protected List<DynamicObject> getAllFormulaSettings(ICalContext ctx) {
		return ChkCheckServiceHelper.getFormulaListByReportId(ctx);
	}

	@Override
	protected void fillCurrencyAndProcess2Ctx(ICalContext ctx, long modelId) {
		fillCurrency(ctx, modelId);
	}

	@Override
	protected void valid(ICalContext ctx) {
		// Only a missing property fails; an empty set, as stored when every row is skipped,
		// passes.
		if (ctx.getProperty("report_process_list") == null) {
			throw new KDBizException(ResManager.loadKDString("勾稽校验报告列表传入的过程不能为空。", "AbstractChkCheckService_1", "fi-bcm-business"));
		}
	}

	@Override
	protected boolean checkReport(DynamicObject report, String fulllformula, String fullrformula) {
		// A missing report always counts as needing the check.
		if (report == null) {
			return true;
		}

		// A stored report with both formulas empty is treated as new, so changed formulas alone do
		// not flag it. Example: stored "A"/"B" against new "A"/"C" gives formulaDiff true and
		// returns true; stored empty/empty leaves the decision to the base check. fulllformula and
		// fullrformula must not be null, since equals is called on them.
		boolean isNewReport = StringUtils.isEmpty(report.getString("fulllformula"))
				&& StringUtils.isEmpty(report.getString("fullrformula"));
		boolean formulaDiff = !fulllformula.equals(report.getString("fulllformula"))
				|| !fullrformula.equals(report.getString("fullrformula"));
		return super.checkReport(report, fulllformula, fullrformula) || (formulaDiff && !isNewReport);
	}

	@Override
	protected DynamicObject getReport(CalculateService service, ICalContext ctx, List<DynamicObject> newReportAfterCheck,
			List<DynamicObject> oldReportAfterCheck, Map<String, List<DynamicObject>> oldresultmap, String resultkey, String fulllformula,
			String fullrformula, Map<String, Boolean> allChkResultModel) {

		// 只校验传入的报表
		List<String> allResultKey = null;
		// Without allresultkey every key is processed; with it, keys outside the list return null
		// and are not checked.
		if (ctx.getProperty("allresultkey") != null) {
			allResultKey = (List<String>) ctx.getProperty("allresultkey");

		}
		if (allResultKey != null && !allResultKey.contains(resultkey)) {
			return null;
		}

		List<DynamicObject> reports = oldresultmap.get(resultkey);
		// If the map is null or holds false for this key, the base lookup decides.
		if (allChkResultModel == null || !allChkResultModel.get(resultkey)) {
			return super.getReport(service, ctx, newReportAfterCheck, oldReportAfterCheck, oldresultmap, resultkey, fulllformula, fullrformula,
					allChkResultModel);
		}
		// 按左右公式匹配已有报告
		Optional<DynamicObject> matchedReport = reports.stream().filter(dy -> fulllformula.equals(dy.getString("fulllformula"))
				&& fullrformula.equals(dy.getString("fullrformula"))).findFirst();
		// The matched report moves from the old-result list to oldReportAfterCheck, so a later
		// call with the same key sees only unmatched reports; with no match, null is returned and
		// no report is created here.
		if (matchedReport.isPresent()) {
			DynamicObject report = matchedReport.get();
			oldReportAfterCheck.add(report);
			reports.remove(report);
			return report;
		}
		return null;
	}
}
