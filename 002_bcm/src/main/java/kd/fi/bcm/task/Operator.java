/*
 * Operator is the abstract base for dispatched task operations. It holds the model, scenario, year
 * and period that the operation works on, plus a shared set of warning messages. A subclass first
 * calls initParams with the plan, then calYearAndPeriod with the loaded execution parameters.
 * calYearAndPeriod resolves the absolute year and period and checks write access to them. Entity
 * resolution then narrows an organization set in place: it keeps organizations effective in that
 * year and period, then those with write permission, then those whose period is open. Each
 * filtering step appends a warning to the same set for what it dropped, and subclasses implement
 * doOperation.
 */
package kd.fi.bcm.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;

public abstract class Operator {

	/**
	 * Set only by initParams; nearly every helper reads it through getModelId, so initParams must
	 * run first.
	 */
	private Long modelId;
	private Long scenarioId;
	/**
	 * Offsets come from the plan, and calYearAndPeriod may overwrite them with 0, so a second call
	 * on the same instance sees the changed values.
	 */
	private Integer yearOffset;
	private Integer periodOffset;
	protected ScenarioMemberEnum scenarioMemberEnum;
	protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Stays null until calYearAndPeriod runs; after it runs it holds either the explicit id or the
	 * offset-resolved one.
	 */
	private Long yearId;
	private Long periodId;
    /**
     * 业务警告信息
     */
    private final Set<String> warningMsg = new HashSet<>(16);


	/**
	 * Reads the plan's model, scenario and both offsets, and maps the scenario number to its enum
	 * for the period offset lookup.
	 */
	protected void initParams(DynamicObject plan){
		this.modelId = plan.getLong("model.id");
		this.scenarioId = plan.getLong("scenario.id");
		this.yearOffset = plan.getInt("yearoffset");
		this.periodOffset = plan.getInt("periodoffset");
		this.scenarioMemberEnum = ScenarioMemberEnum.getMemberByNumber(plan.getString("scenario.number"));
	}

	/**
	 * Offsets are applied only when the year id or the period id is 0; if both are given they are
	 * used as they are, and the offsets are ignored.
	 */
	protected void calYearAndPeriod(DynamicObject param){

		this.yearId = param.getLong("year.id");
		this.periodId = param.getLong("period.id");

		if(yearId==0||periodId==0) {

			// When only the year is given, yearOffset is forced to 0, so only periodOffset moves
			// the result; the check further down then rejects any result in another year.
			if(yearId != 0){
				this.yearOffset = 0;
			}
			if(periodId != 0){
				this.periodOffset = 0;
			}
			Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(modelId,scenarioMemberEnum,yearId,periodId,yearOffset,periodOffset);
			// An offset that lands outside the defined years or periods comes back as 0 in one
			// part of the tuple and is rejected.
			if(newPeriod.item1 == 0 || newPeriod.item2 == 0){
				throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "Operator_0", FI_BCM_FORMPLUGIN));
			}

			if(yearId != 0 && !(yearId.equals(newPeriod.item1))){
				throw new KDBizException(ResManager.loadKDString("已指定财年时期间偏移不能跨财年。", "Operator_1", FI_BCM_FORMPLUGIN));
			}
			DynamicObject scenario = param.getDynamicObject("scenario");
			if(scenario != null){
				String number = scenario.getString("number");
				List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId, Collections.singletonList(number)).get(number);
				// A null or empty list of applicable periods for the scenario means no
				// restriction; otherwise the resolved period must be in the list.
				if(periodIds != null && periodIds.size() > 0 && !periodIds.contains(newPeriod.item2)){
					throw new KDBizException(ResManager.loadKDString("偏移计算后的期间不存在于情景的适用期间。", "Operator_10", FI_BCM_FORMPLUGIN));
				}
			}
			yearId = newPeriod.item1;
			periodId = newPeriod.item2;
		}

		// Permission checks run only when the model is absent from the user's limited model list.
		if(!MemberPermHelper.getLimitedModelListByUser().contains(getModelId())){
			//1、获取情景权限
			Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_scenemembertree", MemberReader.getDimensionIdByNum(getModelId(), "Scenario"), getModelId());
			// getOrDefault with READWRITE means a member missing from the permission map counts as
			// writable; only an explicit lower permission throws. This check uses the plan's
			// scenarioId.
			if(PermEnum.READWRITE.getValue() != permMap.getOrDefault(scenarioId, PermEnum.READWRITE.getValue())){
				throw new KDBizException(ResManager.loadKDString("情景无写入权限。", "Operator_6", FI_BCM_FORMPLUGIN));
			}
			//2、获取财年权限
			permMap = MemberPermHelper.getMemberPermission("bcm_fymembertree", MemberReader.getDimensionIdByNum(getModelId(), "Year"), getModelId());
			if(PermEnum.READWRITE.getValue() != permMap.getOrDefault(yearId, PermEnum.READWRITE.getValue())){
				throw new KDBizException(ResManager.loadKDString("财年无写入权限。", "Operator_7", FI_BCM_FORMPLUGIN));
			}
			//3、获取期间权限
			permMap = MemberPermHelper.getMemberPermission("bcm_periodmembertree", MemberReader.getDimensionIdByNum(getModelId(), "Period"), getModelId());
			if(PermEnum.READWRITE.getValue() != permMap.getOrDefault(periodId, PermEnum.READWRITE.getValue())){
				throw new KDBizException(ResManager.loadKDString("期间无写入权限。", "Operator_8", FI_BCM_FORMPLUGIN));
			}
		}
	}

	/**
	 * 分配组织,关闭状态下过滤，数据录入状态下不过滤
	 * */
	protected void checkPeriodStatus(Collection<Long> entityIds) {
		// Runs only for a non-empty set and when model parameter CM012 is on; it removes ids from
		// the caller's collection, so that collection must be mutable.
		if(!CollectionUtils.isEmpty(entityIds) && ConfigServiceHelper.getBoolParam(getModelId(),"CM012")){
			Map<Long, IDNumberTreeNode> orgNodeMap = MemberReader.getAllNodeFromCache("bcm_entitymembertree",
					MemberReader.findModelNumberById(getModelId()));
			HashMultimap<String, Long> orgNumber2IdMap = HashMultimap.create();
			for (Long entityId : entityIds) {
				// Ids not found in the cache map to the NotFoundTreeNode's number, so several
				// unknown ids can share one key in the multimap.
				orgNumber2IdMap.put(orgNodeMap.getOrDefault(entityId,IDNumberTreeNode.NotFoundTreeNode).getNumber(), entityId);
			}
			//数据状态是关闭未开启的组织
			Map<String, Boolean> result = PeriodSettingHelper.batchCheckPeriodStatus(modelId, orgNumber2IdMap.keySet(),
					scenarioId, yearId, periodId,"datastatus");
			Set<String> periodClosed = new HashSet<>(orgNumber2IdMap.size());
			orgNumber2IdMap.forEach((num,id)->{
				// Only presence in the result map counts; any organization number missing from it
				// is treated as closed, and the Boolean value is not read.
				if (!result.containsKey(num)) {
					entityIds.remove(id);
					periodClosed.add(num);
				}
			});
			if(periodClosed.size()>0){
				getWarningMsg().add(String.format(ResManager.loadKDString("%s期间数据期间已关闭或未开启，无法进行操作。","Operator_2", FI_BCM_FORMPLUGIN),periodClosed));
			}
		}
	}

	/**
	 * 按派发策略及前序操作结果判断是否继续执行
	 */
	protected boolean checkOperationStatus(DispatchStrategyEnum strategyEnum,boolean preStatus,int seq) {
		// The first operation always runs. SUCCESS runs only after a successful predecessor, FAIL
		// only after a failed one, and any other strategy always runs.
		if(seq==1){
			return true;
		}
		if(DispatchStrategyEnum.SUCCESS.equals(strategyEnum) && !preStatus){
			return false;
		}
		if(DispatchStrategyEnum.FAIL.equals(strategyEnum) && preStatus){
			return false;
		}
		return true;
	}
	/**
	 * 检查操作模型下菜单权限
	 * */
	protected void checkPermission(long modelId,String entityNum,String permItemId){
		int permission = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", modelId,
				AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), entityNum,
				permItemId);
		// A result of 0 means no menu permission; a user with root permission on the model is
		// still let through.
		if (permission == 0) {
			// 当前有无根节点权限
			if(MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))){
				return;
			}
			throw new KDBizException(ResManager.loadKDString("无执行操作权限。","Operator_3", FI_BCM_FORMPLUGIN));
		}
	}

	/**
	 * Replaces shared node ids with the id they were copied from; since the result is a Set, a
	 * shared id and its source collapse to one, e.g. {3, 5} with 5 copied from 3 gives {3}.
	 */
	protected Set<Long> toBaseId(String entityNum,Set<Long> entitySet) {
		// 共享节点转换为其来源节点id
		Map<Long, IDNumberTreeNode> result = MemberReader.getAllNodeFromCache(entityNum,getModelId());
		return entitySet.stream()
				.map(p -> {
					//未进行初始化的节点不会查到，直接返回原值
					IDNumberTreeNode node = result.get(p);
					if (node!=null && node.isShare()) {
						return node.getCopyfromId();
					}
					return p;
				})
				.collect(Collectors.toSet());
	}

	// 解析组织范围，过滤无效、无写入权限及期间关闭的组织
	protected Set<Long> getEntitySet(String entityStr) {
		// Expects a JSON array of objects with id and scope; if an id repeats, the last scope
		// wins.
		JSONArray parseArray = JSONObject.parseArray(entityStr);
		Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
		for (Object object : parseArray) {
			orgIdScopeMap.put(((JSONObject) object).getLong("id"), ((JSONObject) object).getInteger("scope"));
		}
		DimensionScope ds = new DimensionScope(Long.toString(getModelId()),
				new SchemeContext(getModelId()).getDimensionByNumber("Entity"), orgIdScopeMap);
		// Filters in order: effectiveness, which returns a new set, then write permission and
		// period status, which both remove from that set in place.
		Set<Long> resSet = getEffectiveEntity(ds.getResolveScopeIds());
		dealNoPermOrg(resSet);
		checkPeriodStatus(resSet);
		return resSet;
	}

	/**
	 * Removes organizations without read-write permission from resSet itself and returns the same
	 * instance.
	 */
	protected Set<Long> dealNoPermOrg(Set<Long> resSet) {
		if(!MemberPermHelper.getLimitedModelListByUser().contains(getModelId())){
			//4、获取组织权限
			Map<Long, Integer> orgMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", MemberReader.getDimensionIdByNum(getModelId(), "Entity"), getModelId());
			//存储无写入权限组织编码
			Set<String> noWritePermSet = new HashSet<>(orgMap.size());
			resSet.removeIf(org -> {
				if (PermEnum.READWRITE.getValue() != orgMap.getOrDefault(org, PermEnum.READWRITE.getValue())) {
					//组织无写入权限
					noWritePermSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), org).getNumber());
					return true;
				}
				return false;
			});
			if (noWritePermSet.size() > 0) {
				//提示被过滤掉的无写入权限组织
				getWarningMsg().add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5", FI_BCM_FORMPLUGIN), noWritePermSet));
			}
		}
		return resSet;
	}

	/**
	 * 获取组织有效性，过滤当前财年期间已处置/禁用的组织
	 * */
	protected Set<Long> getEffectiveEntity(Set<Long> resSet) {
		// Builds the set of organization ids valid for the current year number and period id, and
		// keeps only input ids found in it; the input set is left unchanged.
		DynamicObject dyYear = getDynamicObject(getYearId(), "bcm_fymembertree");
		DynamicObject dyPeriod = getDynamicObject(getPeriodId(), "bcm_periodmembertree");
		Set<Long> saveRes = getResSave(dyYear, dyPeriod);
		// 按保存有效组织过滤
		Set<Long> res = new HashSet<>();
		Set<String> noEffectiveSet = new HashSet<>();
		resSet.forEach(e -> {
			if (saveRes.contains(e)) {
				res.add(e);
			}else{
				noEffectiveSet.add(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()),e).getNumber());
			}
		});
		if(noEffectiveSet.size() > 0){
			getWarningMsg().add(String.format(ResManager.loadKDString("组织成员%s在当前财年期间已被处置/禁用，无法执行操作。","Operator_9", FI_BCM_FORMPLUGIN),noEffectiveSet));
		}
		return res;
	}

	private Set<Long> getResSave(DynamicObject dyYear, DynamicObject dyPeriod) {
		Set<Long> res = new HashSet<>();
		// 查询已保存的组织
		QFilter modelQf = new QFilter("model", "=", getModelId());
		DynamicObjectCollection orgsSave = QueryServiceHelper.query("bcm_entitymembertree",getSelector(),
				new QFilter[]{modelQf},"level, dseq");
		// The versioning filter trims the queried rows to those valid for the given year and
		// period before their ids are collected.
		EntityVersioningUtil.filterVersionOrgTree(orgsSave, getModelId(), dyYear.getString("number"), dyPeriod.getLong("id"));
		orgsSave.forEach(e -> res.add(e.getLong("id")));
		return res;
	}

	private String getSelector() {
		return "id,name,number,member,parent.id,dseq,level,longnumber,storageType,share,isleaf";
	}

	protected void checkMemberPermission(String entity,List<Long> memberIds) {
		if(CollectionUtils.isEmpty(memberIds)){
			return;
		}
		Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
		Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission(entity, entityDimensionId,getModelId());
		// Drops members with an explicit permission other than READWRITE; unlisted members stay,
		// and the list must be mutable.
		memberIds.removeIf(memberId -> PermEnum.READWRITE.getValue() != permMap.getOrDefault(memberId, PermEnum.READWRITE.getValue()));
	}

	protected Set<Long> getEntityIds(String entityJson,String entity){
		// If the user lacks root permission on the model, the ids are copied into a list so
		// checkMemberPermission can remove entries. The result is returned as a LinkedHashSet to
		// keep the list's order.
		List<Map<String,String>> list = SerializationUtils.fromJsonStringToList(entityJson, Map.class);
		Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(getModelId(),entity,list);
		//校验当前操作人是否含有根节点权限
		if(!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()))){
			List<Long> permittedIds = memberIds.stream().collect(Collectors.toList());
			checkMemberPermission(entity,permittedIds);
			return new LinkedHashSet<>(permittedIds);
		}
		return memberIds;
	}

	protected DynamicObject getExecParams(DynamicObject operator){
		// 加载执行参数
		long execParamId = operator.getLong("execparamid");
		String operationName = operator.getString("operationname");
		// A missing parameter record gives null here, which is turned into a business error naming
		// the operation.
		DynamicObject execParam = BusinessDataServiceHelper.loadSingle(execParamId,"bcm_dspparamentity");
		if (Objects.isNull(execParam)){
			throw new KDBizException(String.format(ResManager.loadKDString("执行操作[%s]没有设置执行参数。","Operator_4", FI_BCM_FORMPLUGIN),operationName));
		}
		return execParam;
	}

	/**
	 * 按id加载指定实体的数据
	 * */
	protected DynamicObject getDynamicObject(long entityId,String entityType){
		return BusinessDataServiceHelper.loadSingle(entityId,entityType);
	}

	/**
	 * 执行操作
	 * paramMap:参数<key_name,<dynamicObject或object>>
	 */
	protected abstract boolean doOperation(DynamicObject operator, Map<String, Object> paramMap);

	public Long getModelId() {
		return modelId;
	}

	public Long getScenarioId() {
		return scenarioId;
	}

	public Long getYearId() {
		return yearId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public Set<String> getWarningMsg() {
		return warningMsg;
	}
}
