/*
 * Opens or closes the period state for a set of organizations as a dispatched task. It checks the
 * menu permission matching the operation type, resolves year and period, and turns the
 * organization scope into member numbers. It then passes these to the period setting helper.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class PeriodManageOperator extends Operator {

	@Override
	public boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
		DynamicObject param = getExecParams(operator);
		String opType = param.getString("optype");
		// An optype of "1" selects one permission item; any other value selects the other.
		checkPermission(getModelId(),"bcm_periodsetting","1".equals(opType)?"13X5X/B5GMEL":"13X5Z+VF3JD+");
		calYearAndPeriod(param);
		String entityJson = param.getString("entity");
		Set<String> numbers = getEntitySet(entityJson,getModelId());
		// The operation fails rather than running on an empty set after filtering.
		if (CollectionUtils.isEmpty(numbers)){
			throw new KDBizException(ResManager.loadKDString("组织不能为空", "IntelligentSchedulePlan_6", "fi-bcm-business"));
		}
		PeriodSettingHelper.intelDispatchPeriodManage(getModelId(),numbers,getScenarioId(),getYearId(),getPeriodId(),opType);
		return true;
	}

	/**
	 * Unlike the base getEntitySet, this skips the period status check and returns organization
	 * numbers instead of ids.
	 */
	private Set<String> getEntitySet(String entityStr, Long modelId) {
		JSONArray parseArray = JSONObject.parseArray(entityStr);
		Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
		for (Object object : parseArray) {
			orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
		}
		DimensionScope ds = new DimensionScope(Long.toString(modelId),
				new SchemeContext(getModelId()).getDimensionByNumber("Entity"), orgIdScopeMap);
		Set<Long> resSet = getEffectiveEntity(ds.getResolveScopeIds());

		dealNoPermOrg(resSet);

		// 所有组织节点
		Map<Long, IDNumberTreeNode> allNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getModelId());
		Set<String> numbers = new HashSet<>(resSet.size());
		for (Long id : resSet) {
			// Ids missing from the member cache are skipped without any warning.
			if(Objects.isNull(allNodes.get(id))){
				continue;
			}
			numbers.add(allNodes.get(id).getNumber());
		}
		return numbers;
	}
}
