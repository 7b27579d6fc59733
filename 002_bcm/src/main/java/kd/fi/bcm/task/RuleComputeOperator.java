/*
 * Runs business-rule computation for a task step. It reads the step's parameters, checks
 * permission, resolves year and period, and gathers entity ids from the parameters. If warnings
 * exist after the period-status check, it returns false; otherwise it runs the rules for those
 * entities and the process ids, then returns true.
 */
package kd.fi.bcm.task;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;

import org.apache.commons.collections.CollectionUtils;

public class RuleComputeOperator extends Operator {

	@Override
	public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
		DynamicObject param = getExecParams(operator);

		checkPermission(getModelId(), "bcm_form_list", "4730fc9f000025ae");
		calYearAndPeriod(param);

		String entityJson = param.getString("entity");
		List<Long> entityIds = getEntityIds(entityJson, "bcm_entitymembertree").stream().collect(Collectors.toList());

		checkPeriodStatus(entityIds);
		// Any warning stops the step before process ids are read or rules execute, so false means
		// nothing was computed.
		if (CollectionUtils.isNotEmpty(getWarningMsg())) {
			return false;
		}

		String processJson = param.getString("process");
		List<Long> processIds = getEntityIds(processJson, "bcm_processmembertree").stream()
				.collect(Collectors.toList());

		BizRuleExecuteHelper.executeBizRule(getModelId(), entityIds, getScenarioId(), this.getYearId(),
				this.getPeriodId(), processIds);

		return true;
	}

}
