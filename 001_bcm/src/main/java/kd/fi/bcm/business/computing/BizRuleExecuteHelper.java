/*
 * Runs business rules for a scheduled batch: it maps each process to the rule ids allocated to it,
 * then builds an execution param for each org and process. First, findBizRuleIdListMapByProcess
 * loads the enabled, undeleted allocations of the model for the given processes and groups their
 * rule ids by process. For each existing org, the entity, scenario, year, period, currency and
 * process members are resolved by id or number and added to a new BizRuleExecParam. Rules are then
 * started asynchronously through BizRuleExecStarter.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * 智能调度专用。按过程找规则并执行
 */
public class BizRuleExecuteHelper {



	private static final Log log = LogFactory.getLog(BizRuleExecuteHelper.class);

	public static void executeBizRule(long modelId, List<Long> orgIdList, long sceneId, long yearId, long periodId, List<Long> processIdList) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		Map<Long,List<Long>> process2ruleIdMap = findBizRuleIdListMapByProcess(modelId, processIdList);
		for (Long orgId : orgIdList) {
			IDNumberTreeNode entityMemberNode = MemberReader.findEntityMemberById(modelNumber, orgId);
			// An id of -1 means the org was not found; it is logged and skipped.
			if (entityMemberNode.getId() == -1) {
				log.error("BCM_Intelligent_scheduling_ORG, org is not exit, continue next, orgId = {}", orgId);
				continue;
			}
			String entityNumber = entityMemberNode.getNumber();
			// The currency is the entity's own currency, looked up by number to get its member id.
			String currencyNumber = entityMemberNode.getCurrency();
			IDNumberTreeNode currencyMemberNode = MemberReader.findCurrencyMemberByNum(modelNumber, currencyNumber);
			// Scenario, year and period do not depend on the org, but they are resolved again for
			// each org.
			IDNumberTreeNode sceneMemberNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
			String sceneNumber = sceneMemberNode.getNumber();
			IDNumberTreeNode yearMemberNode = MemberReader.findFyMemberById(modelNumber, yearId);
			String yearNumber = yearMemberNode.getNumber();
			IDNumberTreeNode periodMemberNode = MemberReader.findPeriodMemberById(modelNumber, periodId);
			String periodNumber = periodMemberNode.getNumber();
			for (Long processId : processIdList) {
				List<Long> bizRuleIds = process2ruleIdMap.get(processId);
				// A process with no allocated rules is logged and skipped.
				if (bizRuleIds == null) {
					log.error("BCM_Intelligent_scheduling_PROCESS, process no biz rules, continue next, processId = {}", processId);
					continue;
				}
				// A new param is built for each org and process pair, so runs share no param
				// state.
				BizRuleExecParam param = new BizRuleExecParam(modelNumber);
				param.addCommonParamPair(PresetConstant.ENTITY_DIM, orgId, entityNumber);
				param.addCommonParamPair(PresetConstant.SCENE_DIM, sceneId, sceneNumber);
				param.addCommonParamPair(PresetConstant.FY_DIM, yearId, yearNumber);
				param.addCommonParamPair(PresetConstant.PERIOD_DIM, periodId, periodNumber);
				param.addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyMemberNode.getId(), currencyNumber);
				IDNumberTreeNode processMemberNode = MemberReader.findProcessMemberById(modelNumber, processId);
				param.addCommonParamPair(PresetConstant.PROCESS_DIM, processId, processMemberNode.getNumber());
				// This overload runs asynchronously without debug, so the loop does not wait for
				// any rule to finish.
				BizRuleExecStarter.execBizRule(bizRuleIds, param, false);
			}
		}
	}

	private static Map<Long, List<Long>> findBizRuleIdListMapByProcess(long modelId, List<Long> processIdList) {
		// A rule allocated to two processes appears in both lists.
		Map<Long, List<Long>> process2ruleIdMap = new HashMap<>(16);
		QFBuilder qf = new QFBuilder();
		qf.add("model.id", QCP.equals, modelId);
		qf.add("bizrule.status", QCP.equals, "1");
		qf.add("member", QCP.in, processIdList);
		qf.add(new QFilter("bizrule.deletestatus", QCP.equals, false));
		Collection<DynamicObject> rules = BusinessDataServiceHelper.loadFromCache("bcm_bizrulealloprocess", "member, bizrule.id", qf.toArray()).values();
		for (DynamicObject rule : rules) {
			long processId = rule.getLong("member");
			// The list is created on first sight of a process; put stores it again each time,
			// which keeps the same list.
			List<Long> ruleIds = process2ruleIdMap.get(processId);
			if (ruleIds == null) {
				ruleIds = new ArrayList<>(10);
			}
			ruleIds.add(rule.getLong("bizrule.id"));
			process2ruleIdMap.put(processId, ruleIds);
		}
		return process2ruleIdMap;
	}

}
