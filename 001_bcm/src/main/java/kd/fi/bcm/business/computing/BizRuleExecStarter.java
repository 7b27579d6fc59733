/*
 * Finds business rules to run and records each run in bcm_brexecuteinfoentity, starting with an
 * EXECUTING record per rule. The template entry points find rules through allocations to the
 * template, keep those whose execute type matches the trigger, and run their scripts synchronously
 * via OlapServiceHelper. Each record then gets SUCCESS or FAILED, an end time and a reason. The
 * id-based entry points load rules directly and hand them to BizRuleExecutor, either inline or on
 * a shared cached thread pool. getRuleByTmp returns the enabled, undeleted rule ids allocated to
 * the templates' numbers when the model's global switch is on.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;

public class BizRuleExecStarter {

	// 填充
	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool("bcm_BizRuleExecuteThreadPool");

	/**
	 * 底表保存后，执行填充
	 */
	public static boolean execBizRuleWhenSave(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
		// The property name is also a boolean field on the allocation entity, so only allocations
		// flagged for saving are used.
		return execBizRule(templateId, param, "execwhensave", app);
	}

	public static boolean execBizRuleWhenExtData2Olap(Object templateId, BizRuleExecParam param,
			ApplicationTypeEnum app) {
		// This trigger adds no field filter; it keeps only XSYN_ONLY rules instead.
		return execBizRule(templateId, param, "extdata2olap", app);
	}

	public static boolean execBizRuleWhenOpen(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
		return execBizRule(templateId, param, "execwhenopen", app);
	}

	public static boolean execBizRule(Object templateId, BizRuleExecParam param, ApplicationTypeEnum app) {
		// With a null property, no allocation flag is checked, and rules of type ALL or RPT_ONLY
		// are kept.
		return execBizRule(templateId, param, null, app);
	}

	private static boolean execBizRule(Object templateId, BizRuleExecParam param, String property,
			ApplicationTypeEnum app) {
		// Returns false whenever nothing runs; true only after the records have been saved.
		if (param == null) {
			return false;
		}
		Collection<DynamicObject> allocateRecords;
		// With no positive template id, every rule of the model for the param's process number is
		// taken; templateId is cast to Long, so it must be a Long.
		if (templateId == null || ((Long) templateId) <= 0) {
			allocateRecords = BizRuleServiceHelper.getBizRule(param.getModelNum(), null,
					new String[] { param.getProcessNumber() });
		} else {
			// Allocations are looked up against the template's first version id, not the id passed
			// in.
			templateId = TemplateUtils.getTemplateFirstVersionId(((Long) templateId));
			QFilter filter = new QFilter("template", QCP.equals, templateId);
			if (StringUtils.isNotEmpty(property) && !"extdata2olap".equals(property)) {
				filter.and(property, QCP.equals, true);
			}
			allocateRecords = BusinessDataServiceHelper
					.loadFromCache("bcm_brallocateentity", "bizrule.id", new QFilter[] { filter }).values();
			if (allocateRecords.isEmpty()) {
				return false;
			}
			// The allocation rows supply only rule ids; the full rules are reloaded through
			// getBizRule, limited to those ids and the param's process number.
			Set<Long> dispenseRuleIds = new HashSet<>(allocateRecords.size());
			allocateRecords.forEach(e -> dispenseRuleIds.add(e.getLong("bizrule.id")));
			allocateRecords = BizRuleServiceHelper.getBizRule(param.getModelNum(),
					f -> f.add("bizrule.id", "in", dispenseRuleIds), new String[] { param.getProcessNumber() });
			if (allocateRecords.isEmpty()) {
				return false;
			}
		}
		// 按执行类型过滤规则
		if ("extdata2olap".equals(property)) {
			// Rules whose execute type does not match are dropped; for example, an RPT_ONLY rule
			// is skipped on the extdata2olap trigger.
			allocateRecords = allocateRecords.stream()
					.filter(rule -> BizRuleExecuteTypeEnum.XSYN_ONLY.getCode()
							.equals(rule.getString("bizrule.executetype")))
					.collect(Collectors.toList());
		} else {
			allocateRecords = allocateRecords.stream()
					.filter(rule -> BizRuleExecuteTypeEnum.ALL.getCode().equals(rule.getString("bizrule.executetype"))
							|| BizRuleExecuteTypeEnum.RPT_ONLY.getCode()
									.equals(rule.getString("bizrule.executetype")))
					.collect(Collectors.toList());
		}
		if (allocateRecords.isEmpty()) {
			return false;
		}
		// Only rules with non-empty content go into the script list, but execution records are
		// created below for every rule that passed the type filter.
		List<Pair<Long, String>> bizRuleList = new ArrayList<>();
		allocateRecords.forEach(e -> {
			String content = e.getString("bizrule.content");
			if (StringUtils.isNotEmpty(content)) {
				bizRuleList.add(Pair.onePair(e.getLong("bizrule.id"), content));
			}
		});
		if (bizRuleList.isEmpty()) {
			return false;
		}
		DynamicObject[] records = createExecRecord(allocateRecords.toArray(new DynamicObject[0]), param,
				param.getModelId());
		param.setBizRuleList(bizRuleList);
		List<BizRuleExecParam> excuteParams = new ArrayList<>();
		excuteParams.add(param);

		// The result maps a rule id to a failure reason; a missing or empty reason marks that rule
		// as a success.
		Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), excuteParams, app);

		// 更新脚本执行状态
		for (DynamicObject record : records) {
			long bizRuleId = record.getLong("bizrule");
			// ThreadCache holds debug log entries keyed by the rule id string; only LOG-level
			// entries are kept, joined with commas into the reason.
			List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>)ThreadCache.get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
			if(CollectionUtils.isNotEmpty(infolist)){
			    executeInfoMsg = infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG)
                        .map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            }
			String reason = result.get(bizRuleId);
			if (StringUtils.isNotEmpty(reason)) {
				record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
				record.set("endtime", System.currentTimeMillis());
				record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
			} else {
				record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
				record.set("endtime", System.currentTimeMillis());
				record.set("reason", executeInfoMsg);
			}
		}
		// All records are saved in one call after their statuses are set.
		SaveServiceHelper.save(records);
		return true;
	}

	public static List<Long> getRuleByTmp(List<Long> templateIds) {
		// Used as the deletestatus filter value, so only undeleted rules are returned.
		boolean isFalse = false;
		List<Long> bizRuleIdList = new ArrayList<>();
		Map<Object, DynamicObject> tmp = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "number, model.id", new QFBuilder("id", QCP.in, templateIds).toArray());
		long modelId = 0;
		// The model comes from the first template id that was found; if none was found, modelId
		// stays 0.
		for (Long tid : templateIds) {
			if (tmp.get(tid) != null) {
				modelId = tmp.get(tid).getLong("model.id");
				break;
			}
		}
		// When the model's global switch is off, the list is returned empty.
		boolean globalEnable = BizRuleUtil.checkGlobalEnableByModel(modelId);
		if (globalEnable) {
			// Allocations are matched by template number within the model rather than by id, so
			// any template sharing a number counts.
			Set<String> numbers = tmp.values().stream().map(e->{return e.getString("number");}).collect(Collectors.toSet());
			QFilter filter = new QFilter("model.id", QCP.equals, modelId);
	        filter.and("template.number", QCP.in, numbers);
	        List<Object> bizRuleIdListTemp = new ArrayList<>();
	        BusinessDataServiceHelper
	        .loadFromCache("bcm_brallocateentity", "bizrule.id", new QFilter[] { filter })
	        .values().forEach(e->{ bizRuleIdListTemp.add(e.getLong("bizrule.id"));});
	        if (!bizRuleIdListTemp.isEmpty()) {
	        	QFilter filter11 = new QFilter("id", QCP.in, bizRuleIdListTemp.toArray());
				filter11.and(new QFilter("deletestatus", QCP.equals, isFalse));
				filter11.and(new QFilter("status", QCP.equals, "1"));
	            // Only enabled rules (status "1") are kept, and they are requested in executeseq
	            // order.
	            BusinessDataServiceHelper.loadFromCache("bcm_bizruleentity","id", new QFilter[] { filter11 }, "executeseq").keySet().forEach(e->{bizRuleIdList.add(Long.valueOf(e.toString()));});
			}
		}
		return bizRuleIdList;
	}

	/**
	 * 执行指定的业务规则
	 * 
	 * @param ids      规则id
	 * @param param    执行参数
	 * @param isSync   是否同步执行 false:异步
	 * @param isDebug  是否调试
	 */
	public static void execBizRule(List<Long> ids, BizRuleExecParam param, boolean isSync, boolean isDebug) {
		// Debug runs load the debug field instead of content.
		String properties = isDebug ? "id, name, number, debug, model, processcatalog" : "id, name, number, content, model, processcatalog";
		DynamicObject[] rules = BusinessDataServiceHelper.load("bcm_bizruleentity", properties,
				new QFilter[] { new QFilter("id", QCP.in, ids.toArray()) });
		if (rules.length == 0) {
			return;
		}
		// The first rule's model id is written to every record.
		DynamicObject[] records = createExecRecord(rules, param, rules[0].getDynamicObject("model").getLong("id"));
		if (!isSync) {
			// Asynchronous runs return at once; the records are already saved as EXECUTING and are
			// updated by the executor.
			threadPool.execute(new BizRuleExecutor(rules, records, param, isDebug));
		} else {
			new BizRuleExecutor(rules, records, param, isDebug).run();
		}
	}

	/**
	 * 执行eb_bizruleentity中的业务规则
	 * 
	 * @param ids      规则id
	 * @param param    执行参数
	 * @param isSync   是否同步执行 false:异步
	 * @param isDebug  是否调试
	 */
	public static void execEBBizRule(List<Long> ids, BizRuleExecParam param, boolean isSync, boolean isDebug) {
		String properties = isDebug ? "id, name, number, debug, model" : "id, name, number, content, model";
		DynamicObject[] rules = BusinessDataServiceHelper.load("eb_bizruleentity", properties,
				new QFilter[] { new QFilter("id", QCP.in, ids.toArray()) });
		if (rules.length == 0) {
			return;
		}
		// Records are built from the requested ids, not the loaded rules, so they carry no
		// dimension values and an id with no matching rule still gets a record.
		DynamicObject[] records = createExecRecord(ids.toArray(), rules[0].getDynamicObject("model").getLong("id"));
		if (!isSync) {
			threadPool.execute(new BizRuleExecutor(rules, records, param, isDebug));
		} else {
			new BizRuleExecutor(rules, records, param, isDebug).run();
		}
	}
	
	public static void execBizRule(List<Long> bizRuleIds, BizRuleExecParam param, boolean isDebug) {
		// This overload always runs asynchronously.
		execBizRule(bizRuleIds, param, false, isDebug);
	}

	public static DynamicObject[] createExecRecord(Object[] bizRuleIds, Object modelId) {
		DynamicObject[] execInfos = new DynamicObject[bizRuleIds.length];
		for (int i = 0; i < bizRuleIds.length; i++) {
			execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
			setExecRecord(execInfos[i], modelId, bizRuleIds[i]);
		}
		// The saved objects are returned so callers can update the same records later.
		return SaveServiceHelper.save(execInfos);
	}

	public static DynamicObject[] createExecRecord(DynamicObject[] bizRules, BizRuleExecParam param, Object modelId) {
		DynamicObject[] execInfos = new DynamicObject[bizRules.length];
		long entityId = param.getEntityId();
		long fyId = param.getFyId();
		long periodId = param.getPeriodId();
		long currencyId = param.getCurrencyId();
		long scenarioId = param.getScenarioId();
		long processid = param.getProcessId();

		// 带bizrule_id属性时取规则id，否则取id
		String rulePropertyName = bizRules[0].getDataEntityType().getProperties().containsKey("bizrule_id") ? "bizrule_id"
				: "id";
		for (int i = 0; i < bizRules.length; i++) {
			execInfos[i] = BusinessDataServiceHelper.newDynamicObject("bcm_brexecuteinfoentity");
			setExecRecord(execInfos[i], modelId, bizRules[i].getLong(rulePropertyName), entityId, scenarioId, fyId, periodId,
					currencyId, processid);
		}
		return SaveServiceHelper.save(execInfos);

	}
	
	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId) {
		execInfo.set("bizrule", bizRuleId);
		execInfo.set("model", modelId);
		execInfo.set("starttime", System.currentTimeMillis());
		execInfo.set("execstatus", BRExecStatusEnum.EXECUTING.getIndex());
		// The executor is the current request's user, and the start time is the moment the record
		// is built.
		execInfo.set("executor", RequestContext.get().getUserId());
	}
	
	private static void setExecRecord(DynamicObject execInfo, Object modelId, Object bizRuleId, Long entity,
			Long scenario, Long year, Long period, Long currency, Long processid) {
		// Base fields are set first, then the dimension ids copied from the execution param.
		setExecRecord(execInfo, modelId, bizRuleId);
		execInfo.set("entity", entity);
		execInfo.set("scenario", scenario);
		execInfo.set("year", year);
		execInfo.set("period", period);
		execInfo.set("currency", currency);
		execInfo.set("process", processid);
	}

}
