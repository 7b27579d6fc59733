/*
 * Serves Excel add-in requests for formula-based data collection in one model, scenario, year and
 * period. It lists the org and template pairs a user may collect, runs collection on a batch of
 * pairs, reports collect status per pair, and saves the page-dimension members chosen for a
 * template and org. getDataCollectTemplate narrows templates by dispense, version, permission,
 * range, usage and catalog, and narrows orgs by permission. It then pairs each org with the
 * templates whose dispense range covers it, and fills page dimensions, execute status and flow
 * status. batchExcuteDataCollect runs the period, process and currency checks, drops pairs whose
 * report status is C or D, and passes the rest to DataCollectService. Every request value is read
 * from the inherited param map.
 */
package kd.fi.bcm.formplugin.excel.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;

import org.apache.commons.collections.CollectionUtils;

public class ExcelFormulaDataCollectAction extends AbstractExcelAction {
	
	protected WatchLogger log;

	/**
	 * A member looked up in fillPageDimension whose number equals this text is treated as not
	 * found, and its dimension keeps no default member.
	 */
	private static final String not_found = "not found";

	/**
	 * The logger is created per concrete class, so subclasses log under their own name.
	 */
	public ExcelFormulaDataCollectAction(Map<String, Object> param) {
		super(param);
		log = BcmLogFactory.getWatchLogInstance(this.getClass());
	}
	
	/**
	 * Page dimensions removed from a template that has no saved page selection for the org yet.
	 * With them gone, entity, year, period and scenario are never offered as fixed pages on first
	 * dispense. Only the else branch of fillPageDimension reads this set.
	 */
	private Set<String> excludeDims = Sets.newHashSet(PresetConstant.ENTITY_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM);

	/**
	 * Reads yearId, periodId, modelId, scenarioId, yearNumber, entityNumbers, templateIds and
	 * filterTempClassifications from param. templateIds must be a non-null list because its size
	 * is read. The result holds one node per base org, each carrying the templates that org can
	 * collect.
	 */
	public List<DataCollectTemplate> getDataCollectTemplate() {
		Long yearId = LongUtil.toLong(param.get("yearId"));
		Long periodId = LongUtil.toLong(param.get("periodId"));
		Long modelId = LongUtil.toLong(param.get("modelId"));
		Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
		String yearNumber = param.get("yearNumber").toString();
		List<String> entityNumbers = (List<String>) param.get("entityNumbers");
		List<Long> filterTemps = (List<Long>) param.get("templateIds");
		List<Long> filterTempClassifications = (List<Long>) param.get("filterTempClassifications");
		//查询有权限的模板
		Set<Long> templateIds = TemplateRangeService.getDispenseTemplateIds(modelId);
		// A dispensed template id is kept only when it appears among the values of the versioned
		// map for this year and period. The loop below keeps the order of templateIds.
		Collection<Long> rigntids = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, new HashSet<>(templateIds)).values();
		List<Long> newTemplateIds = new ArrayList<>(10);
		for (Long templateId : templateIds) {
			if(rigntids.contains(templateId)){
				newTemplateIds.add(templateId);
			}
		}
		// A user with root permission on the model skips both the per-template deny list below and
		// the catalog deny list further down.
		boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
		// getPerm returns the template ids this user is denied. It is always empty for a model
		// manager, so in that case nothing is removed.
		Set<Long> perm = getPerm(modelId);
		if(!perm.isEmpty() && !adminUserBol){
			newTemplateIds.removeAll(perm);
		}

		// An empty templateIds list means no template filter. A non-empty list keeps only the ids
		// it contains.
		if (filterTemps.size() > 0) {
			newTemplateIds = newTemplateIds.stream().filter(x -> filterTemps.contains(x)).collect(Collectors.toList());
		}
		// 查询不能查看的模板分类
		List<Long> noPermsCatalog = new ArrayList<>(1);
		// noPermsCatalog stays an empty list for root users, so the catalog check in the loop
		// below never skips a template for them.
		if(!adminUserBol){
			ArrayListMultimap<String, Long> permissionMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(getModelId()), RequestContext.get().getUserId());
			noPermsCatalog = permissionMap.get(DataTypeEnum.NO.getIndex());
		}
		// 根据模板id获取模板实体集合
		List<TemplateModel> TemplateModels = ModelDataProvider.batchGetTemplateModel(newTemplateIds, modelId);
		// 过滤期间、情景、年度、模板使用类型
		List<TemplateModel> templateModelsByFilter = new ArrayList<>(10);
		TemplateModel templateModel = null;

		for (TemplateModel templateModelItem : TemplateModels) {
			// A template passes only if the requested year, scenario and period each fall inside
			// its configured ranges and its catalog is not in the denied list.
			if (TemplateRangeService.isInnerRange("bcm_fymembertree", templateModelItem, yearId, true) && TemplateRangeService.isInnerRange("bcm_scenemembertree", templateModelItem, scenarioId, true)
					&& TemplateRangeService.isInnerRange("bcm_periodmembertree", templateModelItem, periodId, true)) {
				// 过滤报表模板分类权限
				if(noPermsCatalog.contains(templateModelItem.getTemplateCatalog().getId())){
					continue;
				}
				templateModelsByFilter.add(templateModelItem);
			}
		}
		// 过滤使用类型，排除只读模板
		templateModelsByFilter = templateModelsByFilter.stream()
				.filter(template -> "1".equals(template.get("usage")) && Boolean.FALSE.equals(template.get("isonlyread"))).collect(Collectors.toList());

		// 查询有权限的组织成员
		DynamicObjectCollection orgs = TemplateRangeService.getHavePermOrgSetWithShare(modelId);
		// The copy is taken before orgs goes through the versioning and merge-org calls. baseOrgs
		// below is then picked from the full permitted set, so a source org reached through
		// copyfrom can still be found even if those calls took it out of orgs.
		DynamicObjectCollection orgsCopy = new DynamicObjectCollection();
		orgsCopy.addAll(orgs);
		EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, yearId, periodId);
		OrgServiceHelper.getMergeOrgListByParentDisable(orgs, modelId.toString(), yearNumber, periodId.toString(), null);
		OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, scenarioId, yearId, periodId);
		DynamicObjectCollection orgsList = new DynamicObjectCollection();

		// 过滤组织成员
		if (CollectionUtils.isNotEmpty(entityNumbers)&&CollectionUtils.isNotEmpty(orgs)) {
			for (String s : entityNumbers) {
				for (Iterator iterator = orgs.iterator(); iterator.hasNext();) {
					DynamicObject org = (DynamicObject) iterator.next();
					if(s.equals(org.getString("number"))) {
						orgsList.add(org);
					}
				}
			}
		}else {
			orgsList.addAll(orgs);
		}

		// 过滤组织所有成员对应的模板
		List<TemplateModel> tempList2 = new ArrayList<>(16);
		// Templates are collected in the order of filterTempClassifications, matched on the id of
		// the template's catalog. If the filter is set but no template passed earlier, tempList2
		// stays empty.
		if (CollectionUtils.isNotEmpty(filterTempClassifications) && CollectionUtils.isNotEmpty(templateModelsByFilter)) {
			int templateClassNameListSize = filterTempClassifications.size();
			int templatesSize = templateModelsByFilter.size();
			for (int i = 0; i < templateClassNameListSize; i++) {
				for (int j = 0; j < templatesSize; j++) {
					if (filterTempClassifications.get(i).equals(((DynaEntityObject) templateModelsByFilter.get(j).get("templatecatalog")).getId())) {
						tempList2.add(templateModelsByFilter.get(j));
					}
				}
			}
		}
		// No catalog filter given: every template that passed the earlier filters is kept.
		if (null == filterTempClassifications || filterTempClassifications.size() == 0) {
			tempList2.addAll(templateModelsByFilter);
		}
		// Copied orgs contribute their source org id, so status and page selections are looked up
		// under the source id.
		Set<Long> orgIdSet = getBaseId(orgsList);
		// 过滤组织成员
		List<DynamicObject> baseOrgs = orgsCopy.stream().filter(e -> orgIdSet.contains(e.getLong("id")))
				.sorted(Comparator.comparing(e -> e.getString("number"))).collect(Collectors.toList());
		// baseOrgDys holds the permitted orgs whose ids are in orgIdSet, sorted by number. Node
		// order in the result follows this sort. The page dimension fill further on receives every
		// dispensed template id, not only the filtered ones, and the id keys simply match or miss.
		DynamicObjectCollection baseOrgDys = new DynamicObjectCollection();
		baseOrgDys.addAll(baseOrgs);
		// 组装成员模板
		List<DataCollectTemplate> temps = buildCollectDataNodes(baseOrgDys, tempList2);
		// 填充固定页维度
		fillPageDimension(temps, new ArrayList<>(templateIds), orgIdSet);
		// 填充执行状态
		fillExecuteStatus(temps, orgIdSet);
		// 填充流程状态
		fillFlowStatus(temps);
		
		return temps;
	}
	
	/**
	 * Expects yearId, periodId, scenarioId, modelId, their numbers, isSort, isRecalculate and
	 * dataCollectTemps in param. The two flags are cast to boolean, so a missing value throws on
	 * unboxing. The three checks all run before the first return, so their messages come back
	 * together joined by newlines, and no collection starts if any check adds one.
	 */
	public ExcelApiOutput batchExcuteDataCollect() {
		Long yearId = LongUtil.toLong(param.get("yearId"));
		Long periodId = LongUtil.toLong(param.get("periodId"));
		Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
		Long modelId = LongUtil.toLong(param.get("modelId"));
		String yearNumber = param.get("yearNumber").toString();
		String periodNumber = param.get("periodNumber").toString();
		String scenarioNumber = param.get("scenarioNumber").toString();
		String modelNumber = param.get("modelNumber").toString();
		// 排序
		boolean isSort = (boolean) param.get("isSort");
		boolean isReCet = (boolean) param.get("isRecalculate");
		List<String> errorMessages = new ArrayList<>();
		// 检查期间状态
		checkPeriodStatus(errorMessages);
		// 检查流程状态
		checkMcStatus(errorMessages);
		// 货币校验
		checkCurrency(errorMessages);
		if (errorMessages.size() > 0) {
			return new ExcelApiOutput(false, errorMessages.stream().collect(Collectors.joining("\n")));
		}
		// Removes C and D report-status pairs from the list stored in param, in place. If nothing
		// is left, the call returns success without running a collection or writing a log.
		List<HashMap<String, Object>> dataCollectTemps = checkByReportStatus();
		if (dataCollectTemps.size() == 0) {
			return new ExcelApiOutput(true);
		}
		// 需要汇总的组织及其对应模板集合
		Multimap<Long, DataCollectRowModel> dataCollectRowsByOrg = HashMultimap.create();
		// Maps org id to template ids, and this is the map DCContext receives. A HashMultimap
		// stores a repeated org and template pair once, while opDescriptions still gets one line
		// per request entry.
		Multimap<Long, Long> organdtmp = HashMultimap.create();
		// 执行操作描述
		List<String> opDescriptions = new ArrayList<>();
		for (HashMap<String, Object> dataCollectTemplate : dataCollectTemps) {
			List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollectTemplate.get("Templates");
			for (HashMap<String, Object> template : templates) {
				Long templateId = LongUtil.toLong(template.get("Id"));
				Long orgId = LongUtil.toLong(dataCollectTemplate.get("EntityId"));
				String orgNum = dataCollectTemplate.get("EntityNumber").toString();
				DataCollectRowModel dataCollectModel = new DataCollectRowModel(orgId, templateId, orgNum);
				dataCollectRowsByOrg.put(orgId, dataCollectModel);
				organdtmp.put(orgId, templateId);
				// Each description holds org number, org name, template number and template name,
				// separated by spaces.
				opDescriptions.add(orgNum+" "+dataCollectTemplate.get("EntityName")+" "+ template.get("Number")+ " " +template.get("Name"));
			}
		}
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("scenario", "=", scenarioId);
		qfBuilder.add("fy", "=", yearId);
		qfBuilder.add("period", "=", periodId);
		qfBuilder.add("model", "=", modelId);
		DCContext _ctx = new DCContext(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scenarioId, scenarioNumber),
				SimpleItem.newOne(yearId, yearNumber), SimpleItem.newOne(periodId, periodNumber), organdtmp);
		_ctx.setSort(isSort);
		_ctx.setReCollect(isReCet);		
		// The collection runs in this call before the log is written, so an exception thrown here
		// leaves no operation log.
		new DataCollectService(_ctx).excute();
		if(opDescriptions.size()>0) {
			// Each description is wrapped in the localized success text. All of them are then
			// written as one batch under the data collection operation.
			opDescriptions =  opDescriptions.stream().map(desc-> String.format(ResManager.loadKDString("%1$s 数据采集执行成功", "DataCollectedNewPlugin_2", "fi-bcm-formplugin", new Object[0]), desc)).collect(Collectors.toList());
			ExcelActionHelper.batchWriteOperationLog(ResManager.loadKDString("执行数据采集", "DataCollectedNewPlugin_3", "fi-bcm-formplugin", new Object[0]), opDescriptions, getModelId(), "bcm_datacollection");
		}
		return new ExcelApiOutput(true);
	}

	/**
	 * 获取任务状态
	 */
	public Map<String, Integer> getTemplateExcuteStatus() {
		// Expects orgTempMap in param, mapping org id strings to template id lists. The result key
		// is "orgId|templateId" and the value is the collect status. Example: {"101":[7,8]} with a
		// record only for template 7 at status 3 gives {"101|7":3,"101|8":1}. Unlike
		// fillExecuteStatus, this query also filters by scenario.
		Long modelId = getModelId();
		Long fyId = LongUtil.toLong(param.get("yearId"));
		Long periodId = LongUtil.toLong(param.get("periodId"));
		Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
		Map<String, List<Long>> OrgAndTemp = (Map<String, List<Long>>) param.get("orgTempMap");
		QFBuilder filter = new QFBuilder();
		filter.add("model", "=", modelId);
		filter.and("fy", "=", fyId);
		filter.and("period", "=", periodId);
		filter.and("scenario", "=", scenarioId);
		// Keys are turned into Longs only for the query. Lookups further down go back through
		// String.valueOf, because the table is keyed by the string forms of org.id and
		// template.id.
		List<Long> orgs = OrgAndTemp.keySet().stream().map(x -> LongUtil.toLong(x)).collect(Collectors.toList());
		filter.and("org", "in", orgs);
		DynamicObjectCollection allstatus = QueryServiceHelper.query("bcm_datacollect",
				"org.id,template.id,collectstatus,modifydate,modifier.name", filter.toArray());
		// Keyed by org id string, then template id string. If two records share a pair, the one
		// read later replaces the earlier.
		Table<String, String, DynamicObject> statustable = HashBasedTable.create();
		for (DynamicObject obj : allstatus) {
			statustable.put(obj.getString("org.id"), obj.getString("template.id"), obj);
		}
		Map<String, Integer> resultMap = new HashMap<>();
		for (Map.Entry<String, List<Long>> entry : OrgAndTemp.entrySet()) {
			for (Long tempId : entry.getValue()) {
				DynamicObject s = statustable.get(String.valueOf(entry.getKey()), String.valueOf(tempId));
				// 无采集记录视为未执行
				resultMap.put(entry.getKey()+"|"+tempId.toString(), s == null ? 1 : s.getInt("collectstatus"));
			}
		}
		return resultMap;
	}
	
	/**
	 * 保存固定页
	 */
	public ExcelApiOutput savePageDimension() {
		// When any row exists for this template and org, each passed dimension updates the row
		// with the same dimension number, or gets a new row when none matches. When none exist, a
		// new row is created for every passed dimension.
		Long entityId = LongUtil.toLong(param.get("entityId"));
		// Expects entityId, templateId and pageDimensions in param. Each pageDimensions entry
		// needs memberId and dimNumber, and a missing dimNumber throws on toString.
		Long templateId = LongUtil.toLong(param.get("templateId"));
		List<Map<String, Object>> pageDims = (List<Map<String, Object>>) param.get("pageDimensions");
		List<DynamicObject> list = new ArrayList<>(10);
		Map<String, DynamicObject> map = new HashMap<>(16);
		// 查询选中固定页维度配置
		QFilter filter = new QFilter("template", "=", templateId);
		QFilter orgfilter = new QFilter("org", "=", entityId);
		// Existing rows are indexed by dimension number. If two rows share a dimension, the map
		// keeps the last one loaded.
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_pageselect", "id,dimension,member",
				new QFilter[] { filter, orgfilter });
		if (dys != null && dys.length > 0) {
			for (DynamicObject dyObj : dys) {
				map.put(dyObj.getString("dimension.number"), dyObj);
			}
		}
		if (pageDims != null && pageDims.size() > 0) {
			for (Map<String, Object> pagedim : pageDims) {
				Long memberId = LongUtil.toLong(pagedim.get("memberId"));
				String dimNumber = pagedim.get("dimNumber").toString();
				//如果存在更新，不存在，直接新增
				if (dys != null && dys.length > 0) {
					// The dimension is resolved from the member itself; dimNumber only picks the
					// member entity to search. The match against existing rows uses the resolved
					// dimension's number.
					DynamicObject dyDim = DataCollectUtil.getDim(memberId,
							DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber));
					DynamicObject dyObj = map.get(dyDim.getString("dimension.number"));
					if (dyObj == null) {
						dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
						dyObj.set("template", templateId);
						dyObj.set("org", entityId);
					}
					dyObj.set("dimension", dyDim.getDynamicObject("dimension"));
					dyObj.set("member", memberId);
					list.add(dyObj);
				} else {
					DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
					dyObj.set("dimension", DataCollectUtil.getDim(memberId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber)).getDynamicObject("dimension"));
					dyObj.set("member", memberId);
					dyObj.set("template", templateId);
					dyObj.set("org", entityId);
					list.add(dyObj);
				}
			}
			// Saved in one batch. The entity type comes from the first element, which exists
			// because each pageDims entry adds exactly one object. An empty or null pageDims saves
			// nothing and still reports success.
			BusinessDataServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
		}
		return new ExcelApiOutput(true);
	}

	// -----------------------------内部方法------------------------------------
	private List<DataCollectTemplate> buildCollectDataNodes(DynamicObjectCollection orgs, Collection<TemplateModel> templates) {
		// Both filters start with the same template-number condition. qf and groupQf are passed
		// separately to the user and group auth lookups, which fill the four sets by template
		// number.
		List<String> tempNums = templates.stream().map(t->t.getNumber()).collect(Collectors.toList());
		QFilter qf = new QFilter("template.number","in",tempNums);
		QFilter groupQf = new QFilter("template.number","in",tempNums);
		Set<String> hasAuthTmpNums = new HashSet<>(16), notHasAuthTmpNums = new HashSet<>(16);
		TemplateUtil.setUserAuth(getModelId(), Long.valueOf(RequestContext.get().getUserId()), hasAuthTmpNums, notHasAuthTmpNums, qf);
		Set<String> groupHasAuthTempNums = new HashSet<>(16);
		Set<String> groupNotHasAuthTempNums = new HashSet<>(16);
		TemplateUtil.setGroupAuth(getModelId(), Long.valueOf(RequestContext.get().getUserId()), groupHasAuthTempNums, groupNotHasAuthTempNums, groupQf);
		// The union of all four sets is passed to isFilter so it can tell whether a template
		// number appears in any auth configuration.
		Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
		allTempNums.addAll(notHasAuthTmpNums);
		allTempNums.addAll(groupHasAuthTempNums);
		allTempNums.addAll(groupNotHasAuthTempNums);
		
		Set<Long> groups = templates.stream().map(TemplateModel::getGroup).collect(Collectors.toSet());
		// Keyed by template number. A template with no entry here is never dropped by the auth
		// check in the loop below.
		Map<String,Boolean> maxVersionDefault = TemplateUtil.getMaxVersionDefault(groups);
		List<DataCollectTemplate> temInfoSet = new ArrayList<>(16);
		// Maps template id to its distribution rows for this model. A template with no rows fails
		// isInnerTemplateDispenseRange for every org, so it is never placed under any org.
		HashMultimap<Long,DynamicObject> dispenseMap = HashMultimap.create();
		List<Long> ids = templates.stream().map(x->x.getId()).collect(Collectors.toList());
		if(ids!=null) {
			QFBuilder qfb = new QFBuilder();
			qfb.add("model", "=", getModelId());
			qfb.add("template", "in", ids);
			DynamicObjectCollection coll = QueryServiceHelper.query("bcm_distributionentity",
					"template.id,entity.id,entity.number,entity.longnumber,"
					+ "definedpropertyvalue.number,definedpropertyvalue.id,definedpropertyvalue.longnumber,memrangdecombo",
					qfb.toArray());
			coll.forEach(e->dispenseMap.put(e.getLong("template.id"), e));
		}
		// Every org gets a node, even when no template matches it, so nodes with an empty template
		// list are possible. An empty template collection yields an empty result.
		if (orgs != null && !templates.isEmpty()) {
			orgs.forEach((e) -> {
				DataCollectTemplate pNode = new DataCollectTemplate();
				pNode.setEntityNumber(e.getString("number"));
				pNode.setEntityName(e.getString("name"));
				pNode.setEntityId(e.getLong("id"));
				templates.forEach((t) -> {
					if (isInnerTemplateDispenseRange(t, e.getLong("id"), dispenseMap)) {
						// 判断已发布最大版本是否有编辑权限
						if(maxVersionDefault.get(t.getNumber())!=null) {
							boolean isDefaultHasAuth = maxVersionDefault.get(t.getNumber());
							boolean isFilter = TemplateUtil.isFilter(t.getNumber(), isDefaultHasAuth, notHasAuthTmpNums, groupNotHasAuthTempNums, allTempNums);
							if (isFilter) {
								// Returning inside the lambda skips only this template for this
								// org. The other templates are still checked.
								return;
							}
						}
						pNode.getTemplates().add(getReportTemplate(t));
					}
				});
				temInfoSet.add(pNode);
			});
		}

		return temInfoSet;
	}

	/**
	 * 填充固定页维度
	 * @param billNodes
	 * @param templateIds
	 * @param orgIdList
	 */
	private void fillPageDimension(List<DataCollectTemplate> billNodes, List<Long> templateIds, Set<Long> orgIdList) {
		// Keys have the form "templateId_orgId". For example, template 7 saved for org 101 is
		// found under "7_101".
		Map<String, List<IDNumberTreeNode>> temOrgNameMap = getAllselectPagesByCondition(templateIds, orgIdList);
		for (DataCollectTemplate dataCollectTemplate : billNodes) {
			for (ReportTemplate template : dataCollectTemplate.getTemplates()) {
				// 保存后通过维度固定表页
				if (!template.isSaveByDim()) {
					template.getPagedimension().clear();
					continue;
				}
				
				// 新增的数据建模新增的维度无法找到需要从表取固定页维度
				if (temOrgNameMap.containsKey(template.getId() + "_" + dataCollectTemplate.getEntityId())) {
					template.getPagedimension().clear();
					List<IDNumberTreeNode> pageMembers = temOrgNameMap
							.get(template.getId() + "_" + dataCollectTemplate.getEntityId());
					
					// set固定页维度
					List<Dimension> dimensions = pageMembers.stream().map(x -> {
						Dimension dimension1 = new Dimension();
						dimension1.setId(x.getDimId());
						dimension1.setNumber(x.getDimNumber());
						// 添加成员
						DimMember member1 = new DimMember();
						member1.setLongNumber(x.getLongNumber());
						member1.setName(x.getName());
						member1.setId(x.getId());
						member1.setDimensionId(x.getDimId());
						member1.setNumber(x.getNumber());
						List<AbstractDimMember> members1 = new ArrayList<>();
						members1.add(member1);
						dimension1.setMembers(members1);
						return dimension1;
					}).collect(Collectors.toList());
					template.setPagedimension(dimensions);
					
				} else {
					// 初次下发默认屏蔽常用固定页
					template.getPagedimension().removeIf(x-> excludeDims.contains(x.getNumber()));
					for (Dimension dimension : template.getPagedimension()) {
						dimension.setMembers(null);
						// 查到默认维度
						IDNumberTreeNode memberNode = null;
						// Picks a default member by dimension number. Account gets none, so its
						// members stay null.
						switch (dimension.getNumber()) {
							case "AuditTrail":
							case "Currency":
							case "Process":
								memberNode = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(getModelNumber(), dimension.getNumber(), 0L);
								break;
							case "Account":
								break;
							case "InternalCompany":
								memberNode = MemberReader.findMemberByNumber(getModelNumber(),
										DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone");
								break;
							case "ChangeType":
								memberNode = MemberReader.findMemberByNumber(getModelNumber(),
										DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
								if (null == memberNode)
									memberNode = MemberReader.findMemberByNumber(getModelNumber(),
											DimTypesEnum.CHANGETYPE.getNumber(), "YTD");
								break;
							case "MultiGAAP":
								memberNode = MemberReader.findMemberByNumber(getModelNumber(),
										DimTypesEnum.MULTIGAAP.getNumber(), "PRCGAAP");
								break;
							case "DataSort":
								memberNode = MemberReader.findMemberByNumber(getModelNumber(),
										DimTypesEnum.DATASORT.getNumber(), "Actual");
								break;
							default:
								// Any other dimension looks up its short number followed by
								// "None"; for example, short number "X" gives "XNone".
								memberNode = MemberReader.findMemberByNumber(getModelNumber(), dimension.getNumber(),
										dimension.getShortNumber() + "None");
						}
						// A member is attached only if the lookup found one whose number is not
						// the not-found marker. Otherwise members stays null.
						if (null != memberNode && !memberNode.getNumber().equals(not_found)) {
							List<AbstractDimMember> members = new ArrayList<>();
							DimMember member = new DimMember();
							member.setLongNumber(memberNode.getLongNumber());
							member.setName(memberNode.getName());
							member.setId(memberNode.getId());
							member.setDimensionId(dimension.getId());
							member.setNumber(memberNode.getNumber());
							members.add(member);
							dimension.setMembers(members);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取保存过的固定页对照
	 * @param templateIds
	 * @param orgidList
	 * @return
	 */
	private Map<String, List<IDNumberTreeNode>> getAllselectPagesByCondition(List<Long> templateIds, Set<Long> orgidList) {
		// 查询选中固定页维度配置
		QFilter filter = new QFilter("template", "in", templateIds);
		// Loaded by template only. Orgs outside orgidList are dropped in the loop, so the query
		// returns rows for every org.
		DynamicObject[] selectPages = BusinessDataServiceHelper.load("bcm_pageselect",
				"dimension,member,template,org", new QFilter[] { filter });
		DynamicObject[] dynamicObjectsArray = null;
		// The capacity is only a size hint; the map grows as needed.
		Map<String, List<IDNumberTreeNode>> tempOrgMap = new HashMap<>(templateIds.size() * 2);
		if (null != selectPages && selectPages.length > 0) {
			for (DynamicObject dy : selectPages) {
				long oId = dy.getLong("org.id");
				if (!orgidList.contains(oId)) {
					continue;
				}
				long tempId = dy.getLong("template.id");
				long memId = dy.getLong("member");
				String dimnum = dy.getString("dimension.number");
				// Each saved member id is resolved to a tree node through the model number looked
				// up by model id.
				IDNumberTreeNode memberNode = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(MemberReader.findModelNumberById(getModelId()), dimnum, memId);
				String key = tempId + "_" + oId;
				// Members are grouped per template and org key in load order. put after add writes
				// back the same list.
				if (tempOrgMap.containsKey(key)) {
					List<IDNumberTreeNode> memberList = tempOrgMap.get(key);
					memberList.add(memberNode);
					tempOrgMap.put(key, memberList);
				} else {
					List<IDNumberTreeNode> memberList = new ArrayList<>();
					memberList.add(memberNode);
					tempOrgMap.put(key, memberList);
				}
			}

		}
		return tempOrgMap;
	}

	
	/**
	 * 获取模板任务状态
	 * @param billNodes
	 * @param orgIdSet
	 */
	private void fillExecuteStatus(List<DataCollectTemplate> billNodes, Set<Long> orgIdSet) {
		// Status is read for the model, year, period and orgs only; scenario is not part of this
		// filter. Each template gets its own status, and the org node gets an aggregate.
		Long modelId = getModelId();
		Long fyId = LongUtil.toLong(param.get("yearId"));
		Long periodId = LongUtil.toLong(param.get("periodId"));
		QFBuilder filter = new QFBuilder();
		filter.add("model", "=", modelId);
		filter.and("fy", "=", fyId);
		filter.and("period", "=", periodId);
		filter.and("org", "in", orgIdSet);
		DynamicObjectCollection allstatus = QueryServiceHelper.query("bcm_datacollect",
				"org.id,template.id,collectstatus,modifydate,modifier.name", filter.toArray());
		// Keyed by org id string, then template id string. A later record for the same pair
		// replaces the earlier one.
		Table<String, String, DynamicObject> statustable = HashBasedTable.create();
		for (DynamicObject obj : allstatus) {
			statustable.put(obj.getString("org.id"), obj.getString("template.id"), obj);
		}
		billNodes.forEach(n->{
			// 最新采集时间
			Date maxCollectTime = new Date(0);
			// 最新修改人
			String collectModifier = null;
			// 全是未执行状态汇总
			AtomicInteger allUnExecuting = new AtomicInteger(0);
			// 全是已执行状态汇总
			AtomicInteger allExecuted = new AtomicInteger(0);
			// 执行中状态汇总
			AtomicInteger allExecuting = new AtomicInteger(0);
			for (ReportTemplate c : n.getTemplates()) {
				DynamicObject s = statustable.get(String.valueOf(n.getEntityId()), String.valueOf(c.getId()));
				if(s != null) {
					c.setExecuteStatus(s.getInt("collectstatus"));
					switch (s.getInt("collectstatus")) {
					case 1:
						allUnExecuting.incrementAndGet();
						break;
					case 2:case 4:
						allExecuting.incrementAndGet();
						break;
					case 3:
						allExecuted.incrementAndGet();
						break;
					default:
					}
					// Status 1 is compared as a string here. Not-executed rows carry no collect
					// time or modifier, so they never take part in the latest-time pick.
					if(s.getString("collectstatus").equals("1")) {
						// 设置状态
						c.setCollectTime(null);
						c.setCollectModifier(null);
					}else {
						c.setCollectTime(s.getDate("modifydate"));
						c.setCollectModifier(s.get("modifier.name").toString());
					}
					if(c.getCollectTime()!=null && c.getCollectTime().compareTo(maxCollectTime)>0) {
						maxCollectTime = c.getCollectTime();
						collectModifier = c.getCollectModifier();
					}
				} else {
					c.setExecuteStatus(1);
					allUnExecuting.incrementAndGet();
				}
			}
			// 根据子的执行状态计算父
			if(allExecuted.get() == n.getTemplates().size()) {
				n.setExecuteStatus(DataCollectRecordEnum.EXECUTED.getValue());
				n.setCollectTime(maxCollectTime);
				n.setCollectModifier(collectModifier);
				
			}else if(allExecuted.get() == 0 && allExecuting.get() == 0) {
				n.setExecuteStatus(DataCollectRecordEnum.TOEXCUTE.getValue());
			} else {
				n.setExecuteStatus(DataCollectRecordEnum.EXCUTING.getValue());
				n.setCollectTime(maxCollectTime);
				n.setCollectModifier(collectModifier);
			}
		});
		
	}

	
	/**
	 * 获取批准状态
	 * @param billNodes
	 */
	private void fillFlowStatus(List<DataCollectTemplate> billNodes) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", getModelId()));
		builder.add(new QFilter("scene", "=", getScenarioId()));
		builder.add(new QFilter("fyear", "=", getYearId()));
		builder.add(new QFilter("period", "=", getPeriodId()));
		// Page selections per org number and template id decide which currency each pair's report
		// row is looked up under.
		Map<String, Map<Long, Map<String, String>>> comMemMapsMaps = getComMemMapsByNode(billNodes);
		QFBuilder orgbuilder = new QFBuilder();
		for (DataCollectTemplate dataCollectTemplate : billNodes) {
			for (ReportTemplate template : dataCollectTemplate.getTemplates()) {
				QFilter temp = new QFilter("template", "=", template.getId());
				temp.and(new QFilter("entity", "=", dataCollectTemplate.getEntityId()));
				Map<String, String> orgTempMap = comMemMapsMaps.get(dataCollectTemplate.getEntityNumber())
						.get(template.getId());
				// Defaults to "EC" unless the page selection for this org and template names a
				// currency. The value is then translated for the org through "EIRpt", and p2 of
				// the result is matched against currency.number.
				String curNum = "EC";
				if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
					curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
				}
				Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(),
						dataCollectTemplate.getEntityId(), "EIRpt", curNum, 0L, 0L);
				temp.and(new QFilter("currency.number", "=", msg.p2));
				// Each pair becomes its own template, entity and currency condition, OR-combined.
				// The whole group is ANDed with the model, scene, year and period filter.
				orgbuilder.or_null(temp);
			}
		}
		builder.and(orgbuilder);
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
				"entity,template,reportstatus", builder.toArray());
		// The first report row for the same template and entity sets the flow status. Pairs
		// without a row get UNWEAVE.
		for (DataCollectTemplate dataCollectTemplate : billNodes) {
			for (ReportTemplate template : dataCollectTemplate.getTemplates()) {
				Optional<DynamicObject> target = col.stream().filter(
						x -> x.getLong("template") == template.getId() && x.getLong("entity") == dataCollectTemplate.getEntityId())
						.findFirst();
				if (!target.isPresent()) {
					template.setFlowStatus(ReportStatusEnum.UNWEAVE.status());
					continue;
				}
				template.setFlowStatus(target.get().getString("reportstatus"));
			}
		}
	}
		
	/**
	 * 判断模板在组织层级下是否有下发范围
	 * @param t
	 * @param orgId
	 * @param dispenseMap
	 * @return
	 */
	private boolean isInnerTemplateDispenseRange(TemplateModel t, Long orgId,
			HashMultimap<Long, DynamicObject> dispenseMap) {
		// True when any distribution row of the template covers the org. A row with entity id 0
		// and a non-zero defined-property id is a custom range, and it uses the property value's
		// id, long number and number in place of the entity's. The range kind from memrangdecombo
		// picks the strategy that tests the org. No rows gives false.
		Set<DynamicObject> dispensese = dispenseMap.containsKey(t.getId()) ? dispenseMap.get(t.getId()) : new HashSet<>(0);
		boolean isInner = dispensese.stream().anyMatch(d->{
			boolean isCustom = d.getLong("entity.id") == 0L && d.getLong("definedpropertyvalue.id") != 0L;
			Long mId = isCustom ? d.getLong("definedpropertyvalue.id") : d.getLong("entity.id");
			String mLongNumber = isCustom ? d.getString("definedpropertyvalue.longnumber") : d.getString("entity.longnumber");
			String mnumber = isCustom ? d.getString("definedpropertyvalue.number") : d.getString("entity.number");
			RangeEnum range = RangeEnum.getRangeByVal(d.getInt("memrangdecombo"));
			MembBaseItem item = new MembBaseItem("bcm_entitymembertree", mId, mLongNumber, mnumber, range, isCustom, t.getModelId());
			return PermControlStrategy.getStrategy(range).isMatchPermission(item, orgId);
		});
		return isInner;
	}

	// 剔除报表状态为C、D的模板，返回可以采集的模板
	private List<HashMap<String, Object>> checkByReportStatus() {
		// Builds the same report-status query as fillFlowStatus, but from the raw request maps.
		// Each C or D row removes its template from the first org entry with that entity id, and
		// the org entry is removed once its template list is empty. The list in param is changed
		// in place. Example: org 5 with [7,8], rows (5,7,C) then (5,8,D), drops org 5 entirely.
		List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) param.get("dataCollectTemps");
		if (dataCollectTemps.isEmpty() || dataCollectTemps.size() == 0) {
			return dataCollectTemps;
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", getModelId()));
		builder.add(new QFilter("scene", "=", getScenarioId()));
		builder.add(new QFilter("fyear", "=", getYearId()));
		builder.add(new QFilter("period", "=", getPeriodId()));
		QFBuilder orgbuilder = new QFBuilder();
		Map<String, Map<Long, Map<String, String>>> comMemMapsMaps = getComMemMaps(dataCollectTemps);
		for (HashMap<String, Object> dataCollctTemplate : dataCollectTemps) {
			List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollctTemplate.get("Templates");
			Long entityId = LongUtil.toLong(dataCollctTemplate.get("EntityId"));
			String entityNumber = dataCollctTemplate.get("EntityNumber").toString();
			for (HashMap<String, Object> template : templates) {
				Long templateId = LongUtil.toLong(template.get("Id"));
				QFilter temp = new QFilter("template", "=", templateId);
				temp.and(new QFilter("entity", "=", entityId));
				// Throws if collectPageSelect returned no entry for this org number or template
				// id, because get is called on the result directly.
				Map<String, String> orgTempMap = comMemMapsMaps.get(entityNumber).get(templateId);
				String curNum = "EC";
				if (!StringUtil.isEmptyString(orgTempMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
					curNum = orgTempMap.get(DimTypesEnum.CURRENCY.getNumber());
				}
				Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), entityId, "EIRpt",
						curNum, 0L, 0L);
				temp.and(new QFilter("currency.number", "=", msg.p2));
				orgbuilder.or_null(temp);
			}
		}
		builder.and(orgbuilder);
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
				"entity,template,reportstatus", builder.toArray());
		for (DynamicObject dot : col) {
			// Only C and D rows lead to removal; rows with any other status leave the pair in
			// place.
			if (!dot.get("reportstatus").equals("C") && !dot.get("reportstatus").equals("D")) {
				continue;
			}
			Optional<HashMap<String, Object>> dataCollctTemplate = dataCollectTemps.stream()
					.filter(x -> LongUtil.toLong(x.get("EntityId")) == dot.getLong("entity")).findFirst();
			if (!dataCollctTemplate.isPresent()) {
				continue;
			}
			List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollctTemplate.get()
					.get("Templates");
			Optional<HashMap<String, Object>> target = templates.stream()
					.filter(x -> LongUtil.toLong(x.get("Id")) == dot.getLong("template")).findFirst();
			if (!target.isPresent()) {
				continue;
			}
			templates.remove(target.get());
			if (templates.isEmpty()) {
				dataCollectTemps.remove(dataCollctTemplate.get());
			}
		}
		return dataCollectTemps;
	}

	private Map<String, Map<Long, Map<String, String>>> getComMemMaps(
			List<HashMap<String, Object>> dataCollctTemplates) {
		// Groups template ids by org number, so collectPageSelect runs once per org instead of
		// once per pair.
		Map<String, List<Long>> orgNumTempIdMap = Maps.newHashMap();
		for (HashMap<String, Object> dataCollctTemplate : dataCollctTemplates) {
			List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollctTemplate.get("Templates");
			for (HashMap<String, Object> template : templates) {
				List<Long> tempIDList = orgNumTempIdMap.get(dataCollctTemplate.get("EntityNumber").toString());
				if (CollectionUtils.isEmpty(tempIDList)) {
					// The first template for an org starts a new mutable list. Later templates are
					// appended to it, and put stores the same list again.
					tempIDList = Lists.newArrayList(LongUtil.toLong(template.get("Id")));
				} else {
					tempIDList.add(LongUtil.toLong(template.get("Id")));
				}
				orgNumTempIdMap.put(dataCollctTemplate.get("EntityNumber").toString(), tempIDList);
			}
		}
		Map<String, Map<Long, Map<String, String>>> result = Maps.newHashMapWithExpectedSize(16);
		for (Map.Entry<String, List<Long>> entry : orgNumTempIdMap.entrySet()) {
			Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil
					.collectPageSelect(getModelNumber(), entry.getKey(), entry.getValue());
			result.put(entry.getKey(), comMemMaps);
		}
		return result;
	}

	/**
	 * Same grouping as getComMemMaps, but read from built nodes. A node with no templates
	 * contributes no key, so it gets no page-selection map.
	 */
	private Map<String, Map<Long, Map<String, String>>> getComMemMapsByNode(List<DataCollectTemplate> billNodes) {
		Map<String, List<Long>> orgNumTempIdMap = Maps.newHashMap();
		for (DataCollectTemplate dataCollctTemplate : billNodes) {
			for (ReportTemplate template : dataCollctTemplate.getTemplates()) {
				List<Long> tempIDList = orgNumTempIdMap.get(dataCollctTemplate.getEntityNumber());
				if (CollectionUtils.isEmpty(tempIDList)) {
					tempIDList = Lists.newArrayList(LongUtil.toLong(template.getId()));
				} else {
					tempIDList.add(LongUtil.toLong(template.getId()));
				}
				orgNumTempIdMap.put(dataCollctTemplate.getEntityNumber(), tempIDList);
			}
		}
		Map<String, Map<Long, Map<String, String>>> result = Maps.newHashMapWithExpectedSize(16);
		for (Map.Entry<String, List<Long>> entry : orgNumTempIdMap.entrySet()) {
			Map<Long, Map<String, String>> comMemMaps = kd.fi.bcm.business.util.DataCollectUtil
					.collectPageSelect(getModelNumber(), entry.getKey(), entry.getValue());
			result.put(entry.getKey(), comMemMaps);
		}
		return result;
	}

	/**
	 * 检查汇率
	 * 
	 * @param errorMessages
	 */
	private void checkCurrency(List<String> errorMessages) {
		// Gathers org names and template names from the request. An org or template listed more
		// than once keeps the last name read.
		List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) param.get("dataCollectTemps");
		// 组织id, 组织名称
		Map<Long, String> orgIdAndNameMap = new HashMap<>(16);
		Map<Long, String> templateIdAndName = new HashMap<>(16);

		for (HashMap<String, Object> dataCollectTemp : dataCollectTemps) {
			List<HashMap<String, Object>> templates = (List<HashMap<String, Object>>) dataCollectTemp.get("Templates");
			for (HashMap<String, Object> template : templates) {
				Long templateId = LongUtil.toLong(template.get("Id"));
				templateIdAndName.put(templateId, template.get("Name").toString());
				String orgName = dataCollectTemp.get("EntityName").toString();
				Long orgId = LongUtil.toLong(dataCollectTemp.get("EntityId"));
				orgIdAndNameMap.put(orgId, orgName);
			}
		}
		// 组织id, 模板id
		Map<Long, Set<Long>> orgAndTemplates = getOrgIdAndNotEc(getModelNumber(), orgIdAndNameMap.keySet(),
				templateIdAndName.keySet());
		List<String> orgNameList = new ArrayList<>(16);

		// Only orgs that have a currency page selection differing from EC, DC and their own
		// currency are checked. If the org's rate settings have auto-convert on, the org's name is
		// collected for the error.
		for (Long id : orgAndTemplates.keySet()) {
			Map<String, Object> orgRate = ExchangeQueryService.queryOrgRate(getModelId(), id, getScenarioId(),
					getYearId(), getPeriodId());
			// The value is cast to boolean, so queryOrgRate must return isautoconvert, or unboxing
			// throws.
			boolean isAutoConvert = (boolean) orgRate.get("isautoconvert");
			if (isAutoConvert) {
				orgNameList.add(orgIdAndNameMap.get(id));
			}
		}
		if (orgNameList.size() > 0) {
			errorMessages.add(String.format(ResManager.loadKDString("%s组织,折算币不能执行公式取数！", "DataCollectedNewPlugin_23", "fi-bcm-formplugin", new Object[0]), orgNameList.stream().collect(Collectors.joining(","))));
		}
	}

	private Map<Long, Set<Long>> getOrgIdAndNotEc(String cube, Set<Long> orgIds, Set<Long> templatIds) {
		// EC and DC member ids are read once. Selections of either member are excluded by the
		// query below.
		Long dcId = MemberReader.findCurrencyMemberByNum(cube, "DC").getId();
		Long ecId = MemberReader.findCurrencyMemberByNum(cube, "EC").getId();
		QFilter filter = new QFilter("template", "in", templatIds);
		// The template and org conditions are applied as independent sets. A selection for any
		// requested template under any requested org matches, even if the request did not pair
		// that org with that template.
		filter.and("dimension.number", "=", "Currency").and("org", "in", orgIds).and("member", "not in", new long[] {ecId, dcId});
		Map<Object, DynamicObject> pageSelects = BusinessDataServiceHelper.loadFromCache("bcm_pageselect", "org, template, member", new QFilter[] { filter });
		List<Long> orgs = pageSelects.values().stream().map(e -> e.getLong("org.id")).distinct().collect(Collectors.toList());
		QFilter qFilter = new QFilter("id", "in", orgs);
		Map<Long, String> orgAndCurrency = QueryServiceHelper
				.query("bcm_entitymembertree", "id, currency.number", qFilter.toArray()).stream()
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("currency.number")));
		Map<Long, Set<Long>> orgAndTemplates = new HashMap<>();
		for (DynamicObject pageSelect : pageSelects.values()) {
			Long currencyMemberId = pageSelect.getLong("member");
			Long org = pageSelect.getLong("org.id");
			// A selection equal to the org's own currency is skipped. What remains, grouped by org
			// into template id sets, are currencies other than EC, DC and the org's own.
			if (currencyMemberId.equals(MemberReader.findCurrencyMemberByNum(cube, orgAndCurrency.get(org)).getId())) {
				continue;
			}
			Long orgId = pageSelect.getLong("org.id");
			if (orgAndTemplates.containsKey(orgId)) {
				orgAndTemplates.get(orgId).add(pageSelect.getLong("template.id"));
			} else {
				Set<Long> templates = new HashSet<>();
				templates.add(pageSelect.getLong("template.id"));
				orgAndTemplates.put(orgId, templates);
			}
		}
		return orgAndTemplates;
	}

	/**
	 * 检查期间状态
	 * 
	 * @param errorMessages
	 */
	private void checkPeriodStatus(List<String> errorMessages) {
		// The period check runs only when model parameter CM012 is true; otherwise nothing is
		// added.
		boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
		if (isEnable) {
			List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) param.get("dataCollectTemps");
			List<String> orgNumbers = new ArrayList<>(16);
			// 组织编码，组织名称
			Map<String, String> orgNumberMap = new HashMap<>(16);
			for (HashMap<String, Object> dataCollectTemp : dataCollectTemps) {
				String orgNumber = dataCollectTemp.get("EntityNumber").toString();
				String orgName = dataCollectTemp.get("EntityName").toString();
				orgNumbers.add(orgNumber);
				orgNumberMap.put(orgNumber, orgName);
			}
			// Duplicates are removed, because one org can appear in several request entries and
			// the row count is compared with this list's size.
			orgNumbers = orgNumbers.stream().distinct().collect(Collectors.toList());
			QFilter qfModel = new QFilter("model", "=", getModelId());
			QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
			QFilter qfScenario = new QFilter("scenario", "=", getScenarioId());
			QFilter qfYear = new QFilter("year", "=", getYearId());
			QFilter qfPeriod = new QFilter("period", "=", getPeriodId());
			// Only period rows with datastatus "A" count as present for the org.
			QFilter qfStatus = new QFilter("datastatus", "=", "A");
			QFilter[] qFilters = new QFilter[] { qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus };
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity",
					"id, orgnumber, datastatus, entrystatus", qFilters);
			List<String> orgName = new ArrayList<>(16);
			// When fewer rows than distinct orgs come back, each org number found in a row is
			// removed, and the names of the orgs left are reported. Example: orgs A, B, C with
			// rows for A and C report B's name.
			if (doc.size() < orgNumbers.size()) {
				for (DynamicObject periodDyn : doc) {
					String orgNumber = periodDyn.getString("orgnumber");
					orgNumbers.remove(orgNumber);
				}
				for (int i = 0; i < orgNumbers.size(); i++) {
					orgName.add(orgNumberMap.get(orgNumbers.get(i)));
				}
				orgName = orgName.stream().distinct().collect(Collectors.toList());
				errorMessages.add(String.format(ResManager.loadKDString("%s期间数据期间已关闭或未开启，无法进行操作。", "DataCollectedNewPlugin_7", "fi-bcm-formplugin", new Object[0]), String.join(",", orgName)));
			}
		}
	}

	/**
	 * 检查流程状态
	 * 
	 * @param errorMessages
	 */
	private void checkMcStatus(List<String> errorMessages) {
		Set<Long> orgIds = new HashSet<>(16);
		Map<Long, String> orgMap = new HashMap<>(16);
		List<HashMap<String, Object>> dataCollectTemps = (List<HashMap<String, Object>>) param.get("dataCollectTemps");
		for (HashMap<String, Object> dataCollectTemp : dataCollectTemps) {
			Long orgId = LongUtil.toLong(dataCollectTemp.get("EntityId"));
			String orgName = dataCollectTemp.get("EntityName").toString();
			orgIds.add(orgId);
			orgMap.put(orgId, orgName);
		}
		// One batch lookup covers all requested orgs. Any org whose flow status is submitted goes
		// into the error message.
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), orgIds, getScenarioId(), getYearId(),
				getPeriodId());
		List<String> orgNameList = new ArrayList<>(16);
		for (Map.Entry<Long, McStatus> entry : mcStatusMap.entrySet()) {
			if (entry.getValue().getFlow().isSubmit()) {
				orgNameList.add(orgMap.get(entry.getKey()));
			}
		}
		if (orgNameList.size() > 0) {
			errorMessages.add(String.format(ResManager.loadKDString("%s组织已经提交或者归档，不允许进行公式取数。", "DataCollectedNewPlugin_8", "fi-bcm-formplugin", new Object[0]), String.join(",", orgNameList)));
		}
	}
	
	/**
	 * A copyfrom of 0 marks an org that is not a copy. Example: org 200 with copyfrom 100
	 * contributes 100, and org 300 with copyfrom 0 contributes 300. Two copies of the same source
	 * collapse into one id.
	 */
	private Set<Long> getBaseId(DynamicObjectCollection orgs) {
		// 有复制来源的组织取其来源组织id
		Set<Long> orgIdSet = new HashSet<>(16);
		for (DynamicObject org : orgs) {
			if (org.getLong("copyfrom") == 0) {
				orgIdSet.add(org.getLong("id"));
			} else {
				orgIdSet.add(org.getLong("copyfrom"));
			}
		}
		return orgIdSet;
	}
	
	/**
	 * Returns the template ids listed under the NO permission index for the current user. Model
	 * managers always get an empty set, so nothing is removed for them.
	 */
	private Set<Long> getPerm(Long modelId) {
		boolean modelManager = MemberPermHelper.isModelManager(modelId);
		Set<Long> set = new HashSet<>();
		if (modelManager) {
			return set;
		}
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(modelId), String.valueOf(RequestContext.get().getUserId()));
		Collection<Map.Entry<String, Long>> entries = map.entries();
		for (Map.Entry<String, Long> entrie : entries) {
			if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
				set.add(entrie.getValue());
			}
		}
		return set;
	}

	/**
	 * Read directly from param, so a missing modelNumber throws a NullPointerException on
	 * toString.
	 */
	private String getModelNumber() {
		return param.get("modelNumber").toString();
	}
}
