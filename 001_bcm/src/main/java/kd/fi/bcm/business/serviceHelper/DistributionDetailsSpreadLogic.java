/*
 * Works out which members of a member tree fall inside a numbered range code, where 10 is self, 20
 * direct children, 40 all descendants, 60 siblings, 90 leaves and 110 non-leaf members, all
 * anchored on one member. Two backends give these answers: the cached business-data loaders with
 * filters and recursion, and the in-memory IDNumberTreeNode maps from TreeStructureServiceHelper.
 * Rows of bcm_distributionentity tie a template to a range code and to an anchor, which is either
 * an entity member or a defined-property value. getDistributionDetails and
 * getDistributionDetailsByTemplate expand those rows forward into entity member ids.
 * getTemplateIdSet and getTemplateIdSetMap go the other way, testing one organisation against
 * every row with the boolean chooseMethodByRange to find which templates cover it.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 分摊明细逻辑处理类
 */
public class DistributionDetailsSpreadLogic {

	/**
	 * Shared by all instances and replaced on every construction; only getBaseMembId writes to it,
	 * and because that is an instance method the constructor has always run first.
	 */
	protected static WatchLogger log;

	public DistributionDetailsSpreadLogic() {
		log = BcmLogFactory.getWatchLogInstance(getClass());
	}

	/**
	 * Builds the filter list for "strict descendants of one member". The model filter is added
	 * only when modelid is non-null, and the leaf filter only when iDetail is non-null;
	 * includeSelf does not change the list.
	 */
	public List<QFilter> buildQueryAllChildFilter(String entity, Object entityid, String modelid, Integer iDetail, boolean needQueryLongNumber, boolean needAddDelExchangeRatePlanFilter, boolean includeSelf) {
		List<QFilter> filterList = new ArrayList<QFilter>();
		if (modelid != null) filterList.add(new QFilter("model", QCP.equals, LongUtil.toLong(modelid)));
		if (needQueryLongNumber) {
			Object longNumber = getOrgMemLongNumber(entity, entityid);
			// The trailing "!" limits the match to members below the anchor: for long number "A!B"
			// the pattern "A!B!%" matches "A!B!C" but neither "A!B" itself nor a sibling "A!BC".
			// If the anchor is not found, longNumber is null and Java concatenation gives the
			// pattern "null!%".
			filterList.add(new QFilter("longnumber", "like", longNumber + "!" + "%"));
		}
		if (needAddDelExchangeRatePlanFilter) {
			// Exchange-rate members are dropped from the entity tree and actual ("1") members from
			// the version tree; any other entity gets no extra filter here.
			if ("bcm_entitymembertree".equals(entity)) {
				filterList.add(new QFilter("isexchangerate", QCP.equals, false));
			} else if ("bcm_eb_versionmembertree".equals(entity)) {
				filterList.add(new QFilter("isactual", QCP.not_equals, "1"));
			}
		}
		// isleaf is compared as text, so 1 keeps only rows stored as "1" and 0 only rows stored as
		// "0".
		if (iDetail != null) filterList.add(new QFilter("isleaf", QCP.equals, String.valueOf(iDetail)));

		return filterList;

	}

	/**
	 * Loads just the longnumber field from cache and returns null when no row has that id.
	 */
	protected Object getOrgMemLongNumber(String entity, Object entityid) {
		final DynamicObject orgmen = BusinessDataServiceHelper.loadSingleFromCache(entityid, entity, "longnumber");
		return orgmen != null ? orgmen.get("longnumber") : null;
	}

	/**
	 * Strict descendants of one member with the optional leaf filter; the deprecated and
	 * number-based range methods call it with 1 for leaves and 0 for non-leaves.
	 */
	List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid, Integer iDetail) {
		final List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, iDetail, true, true, true);
		return new ArrayList<>(
				BusinessDataServiceHelper.loadFromCache(entity, "id,number,name, copyfrom", filters.toArray(new QFilter[]{})).values());
	}

	/**
	 * Walks the tree one level per call: it loads members whose parent field is in entityIds, then
	 * recurses on the ids just found, and stops when a level comes back empty. The isleaf filter
	 * is applied at every level, so the walk only descends through members that themselves pass
	 * it.
	 */
	Set<Long> queryAllChild(String entity, Set<Long> entityIds, String modelid, String parent, Integer iDetail) {
		QFilter filter1 = new QFilter("model", QCP.equals, LongUtil.toLong(modelid));
		filter1.and(new QFilter(parent, "in", entityIds));

		if (iDetail != null)
			filter1.and(new QFilter("isleaf", QCP.equals, String.valueOf(iDetail)));

		// 已删除的汇率方案，其子级成员不参与
		ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entity);
		Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(entity, "id", filter1.toArray());

		Set<Long> ids = new HashSet<>(dynMap.size());
		for (DynamicObject dyn : dynMap.values()) {
			ids.add(dyn.getLong("id"));
		}

		// This empty check is the only thing that ends the recursion.
		if (!ids.isEmpty()) {
			ids.addAll(queryAllChild(entity, ids, modelid, parent, iDetail));
		}

		return ids;
	}

	/**
	 * Loads strict descendants together with parent, level and dseq, ordered by dseq, so that
	 * chooseMethodColByRange can rebuild the subtree from the rows.
	 */
	List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid) {
		final List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, null, true, true, true);
		return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id,number,name,isleaf,copyfrom,parent,level,dseq", filters.toArray(new QFilter[] {}), "dseq")
				.values());
	}

	/**
	 * Loads the anchor row with the same fields as the descendant query; it returns null when the
	 * id does not belong to the given model.
	 */
	DynamicObject querySelf(String entity, Long entityid, String modelid) {
		QFilter filter = new QFilter("model", QCP.equals, LongUtil.toLong(modelid));
		QFilter filter1 = new QFilter("id", QCP.equals, entityid);
		return BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number,name,isleaf,copyfrom,parent,level,dseq", new QFilter[] { filter, filter1 });
	}

	List<DynamicObject> queryAllChild4Dim(String entity, Object memberId, Object dimensionId) {
		// Passes a null modelid, so no model filter is applied; the dimension filter added next
		// takes its place.
		List<QFilter> filters = buildQueryAllChildFilter(entity, memberId, null, null, true, true, true);
		
		filters.add(new QFilter("dimension", QCP.equals,dimensionId));

		return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id, number, name, isleaf", filters.toArray(new QFilter[] {})).values());
	}

	/**
	 * Direct-children filters. When parent is null, no parent condition is added, and the query
	 * then covers every member of the entity apart from the exchange-rate exclusions.
	 */
	public List<QFilter> buildQueryDirectChild(String entity, Collection<?> entityIds, String parent, boolean needAddDelExchangeRatePlanFilter) {
		List<QFilter> filterList = new ArrayList<QFilter>();
		if (parent != null) filterList.add(new QFilter(parent, "in", entityIds));
		if (needAddDelExchangeRatePlanFilter) {
			if ("bcm_entitymembertree".equals(entity)) {
				filterList.add(new QFilter("isexchangerate", QCP.equals, false));
			} else if ("bcm_eb_versionmembertree".equals(entity)) {
				filterList.add(new QFilter("isactual", QCP.not_equals, "1"));
			}
		}
		return filterList;

	}

	/**
	 * Ids of the direct children of any of the given members, with one batch query for the whole
	 * set.
	 */
	private Set<Long> queryDirectChild(String entity, Set<Long> entityIds, String parent) {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject dyn : BusinessDataServiceHelper.loadFromCache(entity, "id", buildQueryDirectChild(entity, entityIds, parent, true).toArray(new QFilter[] {}))
				.values())
			ids.add(dyn.getLong("id"));
		return ids;
	}

	/**
	 * Direct children of a single member with the fields the per-member range methods read,
	 * requested in dseq order.
	 */
	private List<DynamicObject> queryDirectChild(String entity, Long entityid, String parent) {
		return new ArrayList<>(BusinessDataServiceHelper
				.loadFromCache(entity, "id, number, name, isleaf, copyfrom", buildQueryDirectChild(entity, Collections.singletonList(entityid), parent, true).toArray(new QFilter[] {}),
						"dseq")
				.values());
	}

	/**
	 * Finds siblings in two queries: first it reads the parent value of each given member, then it
	 * selects every member of the model under any of those parents. The given members therefore
	 * appear in the result themselves, and callers that want siblings only must remove them.
	 */
	protected List<QFilter> buildQueryAllBrothersFilters(String entity, Collection<?> entityIds, String modelid, String parent) {
		QFilter filter = new QFilter("id", "in", entityIds);
		Set<Object> parentIds = new HashSet<>();
		for (DynamicObject dyn : QueryServiceHelper.query(entity, parent, filter.toArray())) {
			parentIds.add(dyn.get(parent));
		}

		List<QFilter> filterList = new ArrayList<QFilter>();
		filter = new QFilter("model", QCP.equals, LongUtil.toLong(modelid));
		ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, entity); // 已删除的汇率方案，其兄弟成员不参与
		filterList.add(filter);
		filterList.add(new QFilter(parent, "in", parentIds));
		filterList.add(new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber()));// 排除公司顶层节点
		return filterList;
	}

	/**
	 * Sibling ids for a batch of anchors; the anchors themselves are included.
	 */
	private Set<Long> queryAllBrothers(String entity, Set<Long> entityIds, String modelid, String parent) {
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject dyn : BusinessDataServiceHelper
				.loadFromCache(entity, "id", buildQueryAllBrothersFilters(entity, entityIds, modelid, parent).toArray(new QFilter[] {})).values()) {
			ids.add(dyn.getLong("id"));
		}
		return ids;
	}

	/**
	 * Sibling rows of one anchor, the anchor included, requested in dseq order.
	 */
	private List<DynamicObject> queryAllBrothers(String entity, Long entityId, String modelid, String parent) {
		return new ArrayList<>(BusinessDataServiceHelper
				.loadFromCache(entity, "id, number, name, isleaf, copyfrom", buildQueryAllBrothersFilters(entity, Collections.singletonList(entityId), modelid, parent).toArray(new QFilter[] {}),
						"dseq")
				.values());
	}

	/**
	 * Loads the range rows of a model. A null template collection drops the template filter and
	 * returns every row of the model.
	 */
	public DynamicObject[] queryDistributeCollectionByTemplate(Collection<Long> tempalteIds, Object modelid) {
		String selectFields = "id, template, entity, memrangdecombo, definedproperty, definedpropertyvalue";
		QFilter filter1 = new QFilter("model", QCP.equals, ConvertUtil.convertObjToLong(modelid));
		if (tempalteIds != null) {
			filter1.and(new QFilter("template", QCP.in, tempalteIds));
		}

		return BusinessDataServiceHelper.loadFromCache("bcm_distributionentity", selectFields, filter1.toArray()).values().toArray(new DynamicObject[0]);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public DynamicObject[] queryDistributeCollectionByModelId(Object modelId) {
		// Same as passing null templates: all rows of the model.
		return queryDistributeCollectionByTemplate(null, modelId);
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	private List<DynamicObject> queryDistributeCollection(String modelId) {
		// Wraps the all-rows array in a fixed-size list.
		return Arrays.asList(queryDistributeCollectionByTemplate(null, modelId));
	}

	/**
	 * Expands every range row of the model into entity member ids, using the in-memory trees.
	 * Entity anchors are expanded directly. Property-value anchors are first expanded inside the
	 * property-value tree, then turned into entity members whose property column holds one of the
	 * expanded values.
	 */
	Set<Long> getDistributionDetails(String modelid, boolean isCheckPerm) {
		Set<Long> orgSet = new HashSet<>();
		Map<Long, IDNumberTreeNode> orgMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree", modelid);
		Map<Long, IDNumberTreeNode> propEntityMap = TreeStructureServiceHelper.getAllNode("bcm_definedpropertyvalue", modelid);

		Map<Long, Set<Long>> propsValueIdsMap = new HashMap<>();

		for (DynamicObject dd : queryDistributeCollectionByTemplate(null, modelid)) {
			// memrangdecombo holds the range code (10, 20, …, 110) that selects the branch in
			// chooseMethodByRange.
			int range = dd.getInt("memrangdecombo");
			long org;
			// An entity id of 0 means the row has no entity anchor, and the property-value branch
			// is tried next.
			if ((org = dd.getLong("entity.id")) != 0) {
				orgSet.addAll(chooseMethodByRange(orgMap, range, org, DetailTypeEnum.TEMPLATEDIS));
			} else if (dd.getLong("definedpropertyvalue.id") != 0) {
				long valueId = dd.getLong("definedpropertyvalue.id");
				// Expanded values are grouped by the original anchor value id, so that each group
				// can be queried against that anchor's property column.
				Set<Long> propIds = propsValueIdsMap.computeIfAbsent(valueId, k -> new HashSet<>());
				propIds.addAll(chooseMethodByRange(propEntityMap, range, valueId, DetailTypeEnum.TEMPLATEDIS));
			}
		}

		// Maps each anchor value id to its property's propertyn, which names the entity-tree
		// column that stores that property's value.
		Map<Long, String> definedPropertyMap = getDefinedPropertyByIds(propsValueIdsMap.keySet());
		for (Entry<Long, Set<Long>> en : propsValueIdsMap.entrySet()) {
			for (DynamicObject mem : queryMemberIdsByProperty("bcm_entitymembertree", definedPropertyMap.get(en.getKey()), en.getValue())) {
				orgSet.add(mem.getLong("id"));
			}
		}

		change2BaseMember(orgSet);
		if (!isCheckPerm)
			return orgSet;

		return orgSet;
	}

	/**
	 * Same expansion as getDistributionDetails, but keyed by template id. Rows are grouped per
	 * template and then per range code, so each template's entity anchors go through one tree
	 * load. Property values are collected across all templates, so their property names are
	 * fetched in one batch.
	 */
	Map<Long, Set<Long>> getDistributionDetailsByTemplate(Collection<Long> tempalteIds, Object modelid, boolean isCheckPerm) {
		Map<Long, Set<Long>> resultOrgMap = new HashMap<>(); // 返回值
		Map<Long, Map<Integer, Set<Long>>> rangOrgMap = new HashMap<>(); // 按范例类型组织的公司id.收集所有公司的方式
		Map<Long, Map<Integer, Set<Long>>> propValMap = new HashMap<>(); // 按范例类型组织的 自定义维度值id.收集所有自定义维度的方式
		Set<Long> propBatchLookupValIds = new HashSet<>(); // 为了批量查询自定义属性 而收集的自定义属性值

		// 以模版为维度，计算出范围
		for (DynamicObject dd : queryDistributeCollectionByTemplate(tempalteIds, modelid)) {
			Long templateId = dd.getLong("template.id");
			int range = dd.getInt("memrangdecombo");
			Long entity;
			if ((entity = dd.getLong("entity.id")) != 0) { // 公司范例
				Map<Integer, Set<Long>> templateBufMap = rangOrgMap.computeIfAbsent(templateId, k -> new HashMap<>());
				Set<Long> entitySet = templateBufMap.computeIfAbsent(range, k -> new HashSet<>());
				entitySet.add(entity);
			} else { // 自定义属性范例
				Long valueid = dd.getLong("definedpropertyvalue.id");
				if (valueid != 0) {
					Map<Integer, Set<Long>> templateBufMap = propValMap.computeIfAbsent(templateId, k -> new HashMap<>());
					Set<Long> entitySet = templateBufMap.computeIfAbsent(range, k -> new HashSet<>());
					entitySet.add(valueid);
					// This set feeds the single getDefinedPropertyByIds call below.
					propBatchLookupValIds.add(valueid); // 收集属性值id. 为了批量查询自定义属性
				}
			}
		}

		// 收集所有公司的方式
		for (Entry<Long, Map<Integer, Set<Long>>> en : rangOrgMap.entrySet()) {
			Set<Long> entitySet = resultOrgMap.computeIfAbsent(en.getKey(), k -> new HashSet<>());
			// The map overload loads the entity tree once and unions the results of every range
			// code and anchor in this template.
			entitySet.addAll(chooseMethodByRange("bcm_entitymembertree", modelid, en.getValue(), DetailTypeEnum.TEMPLATEDIS));
		}

		// 收集所有自定义维度的方式
		if (!propBatchLookupValIds.isEmpty()) { // 查询自定义属性
			Map<Long, String> props = getDefinedPropertyByIds(propBatchLookupValIds);
			Map<String, Set<Long>> propLookupMap = new HashMap<>();
			Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode("bcm_definedpropertyvalue", modelid);
			for (Entry<Long, Map<Integer, Set<Long>>> en : propValMap.entrySet()) {
				// The lookup map is reused across templates and must be emptied, or one template's
				// values would leak into the next.
				propLookupMap.clear();
				for (Entry<Integer, Set<Long>> propVal : en.getValue().entrySet()) {
					for (Long entityId : propVal.getValue()) {
						// Values are grouped by their property column name, so each column is
						// queried once per template with all of its expanded values.
						Set<Long> entitySet = propLookupMap.computeIfAbsent(props.get(entityId), k -> new HashSet<>());
						entitySet.addAll(chooseMethodByRange(entityTree, propVal.getKey(), entityId, DetailTypeEnum.TEMPLATEDIS));
					}
				}

				Set<Long> entitySet = resultOrgMap.computeIfAbsent(en.getKey(), k -> new HashSet<>());
				for (Entry<String, Set<Long>> propEn : propLookupMap.entrySet()) {
					// A null key comes from an anchor value id that had no entry in props; such
					// groups are skipped rather than queried.
					if (propEn.getValue() == null || propEn.getKey() == null) {
						continue;
					}

					for (DynamicObject mem : queryMemberIdsByProperty("bcm_entitymembertree", propEn.getKey(), propEn.getValue())) {
						entitySet.add(mem.getLong("id"));
					}
				}

				// Only templates that have property-value rows reach this call; templates with
				// entity anchors alone are returned as collected above.
				change2BaseMember(entitySet);
			}
		}

		return resultOrgMap;
	}

	/**
	 * Resolves a member to the row with the same dimension and number whose storagetype is not
	 * "3". If either lookup finds nothing, the following getString or getLong call throws
	 * NullPointerException.
	 */
	Long getBaseMemberId(Long mid, String membermodel) {
		DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(mid, membermodel, "number,dimension.id");
		// 取本成员中进行了成员复制的基础成员
		QFilter filter = new QFilter("dimension", "=", member.get("dimension.id")).and(new QFilter("number", "=", member.getString("number")))
				.and(new QFilter("storagetype", "!=", "3"));
		member = BusinessDataServiceHelper.loadSingleFromCache(membermodel, "id", filter.toArray());
		return member.getLong("id");
	}

	/**
	 * Same lookup as getBaseMemberId, but it returns the matched row with the requested fields, or
	 * null when no row matches the second query.
	 */
	DynamicObject getBaseMember(Long mid, String membermodel, String[] selectedFields) {
		DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(mid, membermodel, "number,dimension.id");
		// 取本成员中进行了成员复制的基础成员
		QFilter filter = new QFilter("dimension", "=", member.get("dimension.id")).and(new QFilter("number", "=", member.getString("number")))
				.and(new QFilter("storagetype", "!=", "3"));
		member = BusinessDataServiceHelper.loadSingleFromCache(membermodel, String.join(",", selectedFields), filter.toArray());
		return member;
	}

	/**
	 * colname is a column of the entity holding a property value id; the method returns the
	 * members whose value in that column is one of the given ids.
	 */
	List<DynamicObject> queryMemberIdsByProperty(String entity, String colname, Set<Long> list) {
		QFilter filter = new QFilter(colname, "in", list);
		return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id,number,name", filter.toArray()).values());
	}

	
	/**
	 * Fields for the typed load in change2ShareMember: own id, storage type and the linked member
	 * id.
	 */
	private static final String[] selectFields1 = {"id","storagetype","member.id"};
	/**
	 * Returns mid together with, when mid is not itself of storagetype "3", the storagetype-"3"
	 * row linked to the same member.id. For example, member 100 with storagetype "1" and member.id
	 * 7, plus a row 200 with storagetype "3" and member.id 7, gives {100, 200}. A member of type
	 * "3", or one without such a partner, gives {mid}.
	 */
	Set<Object> change2ShareMember(Object mid) {
		Set<Object> mids = new HashSet<>();
		mids.add(mid);
		DynamicObjectType dtType=EntityMetadataCache.getSubDataEntityType("bcm_entitymembertree", Arrays.asList(selectFields1));
		final DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(mid,dtType);
		if (!"3".equals(obj.getString("storagetype"))) {
			QFilter filter1 = new QFilter("member.id", QCP.equals, obj.getLong("member.id"));
			QFilter filter2 = new QFilter("storagetype", QCP.equals, "3");

			DynamicObject basemember = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id", new QFilter[] {filter1, filter2});
			if (basemember != null) {
				mids.add(basemember.getLong("id"));
			}

		}
		return mids;
	}

	Set<Long> change2BaseMember(Set<Long> mids) {
		// Delegates to MemberReader for the entity member tree.
		return MemberReader.change2BaseMember("bcm_entitymembertree", mids);
	}

	/**
	 * Maps each property-value id to its property's propertyn column name, in the form that
	 * getDistributionDetails and queryMemberIdsByProperty use as a filter field.
	 */
	private Map<Long, String> getDefinedPropertyByIds(Collection<?> ids) {
		Map<Long, String> props = new HashMap<>(16);
		for (DynamicObject dyn : getDefinedPropertyDynObjectByIds(ids)) {
			props.put(dyn.getLong("id"), dyn.getString("propertyid.propertyn"));
		}
		return props;

	}
	/**
	 * Property fields read through the value's propertyid reference.
	 */
	private static final String[] selectFields2 = {"propertyid","propertyid.name","propertyid.number","propertyid.propertyn"};

	List<DynamicObject> getDefinedPropertyDynObjectByIds(Collection<?> ids) {
		// Builds a sub-entity type that carries only these fields, so the cached load does not
		// fetch the whole property-value row.
		DynamicObjectType dtType=EntityMetadataCache.getSubDataEntityType("bcm_definedpropertyvalue",Arrays.asList(selectFields2));
		return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(ids.toArray(),dtType).values());
	}

	/**
	 * Returns the first loaded row, or null when the id matched nothing.
	 */
	DynamicObject getDefinedPropertyById(Object id) {
		List<DynamicObject> list = getDefinedPropertyDynObjectByIds(Collections.singletonList(id));
		if (list != null && list.size() > 0) return list.get(0);
		return null;
	}

	/**
	 * // 根据范围类型获取
	 * 
	 * @param value
	 *          范围类型
	 * @param org
	 *          当前组织
	 * @param entity
	 *          分摊明细
	 * @param parent
	 *          父字段
	 * @param isDp
	 *          是否是自定义
	 * @return
	 */
	public boolean chooseMethodByRange(int value, DynamicObject org, DynamicObject entity, String parent, boolean isDp) {
		// Exchange-rate anchors never match on the entity path. When parent is "parentid", the
		// property-value path, isexchangerate is not read at all.
		if (!"parentid".equals(parent) && entity.getBoolean("isexchangerate")) {
			return false;
		}
		String orgLongNumber = org.getString("longnumber");
		// Adds "!" so that the indexOf(...) == 0 tests below mean "org lies below the anchor".
		// Anchor "A!B" gives the prefix "A!B!", which matches "A!B!C" but not "A!B" or "A!BC".
		String longNumber = entity.getString("longnumber") + "!";
		// Property values have no leaf flag here, so they are treated as leaves; this makes case
		// 90 accept every descendant value and case 110 rely on isDp alone.
		final boolean isleaf = isDp ? true : org.getBoolean("isleaf");

		// org is the candidate being tested and entity is the range anchor; each case reports
		// whether the candidate lies within the anchor's range.
		switch (value) {
			case 10:
				/* 自身 */
				return !"parentid".equals(parent) && DimTypesEnum.ENTITY.getNumber().equals(entity.getString("number"))
						? false : org.getLong("id") == entity.getLong("id");
			case 20:
				/* 直接子级 */ return entity.getLong("id") == org.getLong(parent);
			case 30:
				/* 自身&直接子级 */
				return entity.getLong("id") == org.getLong(parent) || entity.getLong("id") == org.getLong("id");
			case 40:
				/* 所有子级 */ return orgLongNumber.indexOf(longNumber) == 0 && entity.getLong("id") != org.getLong("id");
			case 50:
				/* 自身&所有子级 */ return orgLongNumber.indexOf(longNumber) == 0 || entity.getLong("id") == org.getLong("id");
			case 60:
				/* 所有同级 */ return entity.getLong(parent) == org.getLong(parent) && entity.getLong("id") != org.getLong("id");
			case 70:
				/* 自身&所有同级 */ return entity.getLong(parent) == org.getLong(parent);
			case 80:
				/* 一级部门 */ return false;
			case 90:
				/* 末级部门 */ return orgLongNumber.indexOf(longNumber) == 0 && entity.getLong("id") != org.getLong("id") && isleaf;
			case 100:
				/* 叶级自身及一级部门 */ return false;
			case 110:
				/* 非末级自身及子级部门 */ return (orgLongNumber.indexOf(longNumber) == 0 || entity.getLong("id") == org.getLong("id")) && (isDp || !isleaf);
		}
		// Any code outside the listed ones matches nothing.
		return false;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public Set<Long> chooseMethodByRange(String entity, int value, Set<Long> entityIds, String modelid, String parent, DetailTypeEnum type) {
		// Batch form backed by database queries. The self ranges go through getNotOrgRootMember,
		// which yields ids only for TEMPLATEDIS, so for other types these cases add no anchors.
		switch (value) {
			case 10:
				/* 自身 */
				return getNotOrgRootMember(entityIds, type);
			case 20:
				/* 直接子级 */ return queryDirectChild(entity, entityIds, parent);
			case 30: {
				/* 自身&直接子级 */
				Set<Long> templateSet = getNotOrgRootMember(entityIds, type);
				templateSet.addAll(queryDirectChild(entity, entityIds, parent));
				return templateSet;
			}
			case 40:
				/* 所有子级 */ return queryAllChild(entity, entityIds, modelid, parent, null);
			case 50: {
				/* 自身&所有子级部门 */
				Set<Long> templateSet = getNotOrgRootMember(entityIds, type);
				templateSet.addAll(queryAllChild(entity, entityIds, modelid, parent, null));
				return templateSet;
			}
			case 60: {
				/* 所有同级 */
				Set<Long> templateSet = queryAllBrothers(entity, entityIds, modelid, parent);
				// queryAllBrothers includes the anchors themselves, so they are removed to leave
				// only siblings.
				templateSet.removeAll(entityIds);
				return templateSet;
			}
			case 70:
				/* 自身&所有同级 */ return queryAllBrothers(entity, entityIds, modelid, parent);
			case 80:
				/* 一级部门 */
				return new HashSet<>(16);
			case 90:
				/* 末级部门 */ return queryAllChild(entity, entityIds, modelid, parent, 1);
			case 100:
				/* 叶级自身及一级部门 */ return new HashSet<>(16);
			case 110: {
				/* 非末级自身及子级部门 */
				Set<Long> templateSet = getNotOrgRootMember(entityIds, type);
				templateSet.addAll(queryAllChild(entity, entityIds, modelid, parent, 0));
				return templateSet;
			}
		}
		return new HashSet<>();
	}

	/**
	 * Returns full rows rather than ids. For the descendant ranges, the rows come back in
	 * parent-before-children order, taken from a tree rebuilt from self and its descendants.
	 */
	public List<DynamicObject> chooseMethodColByRange(String entity, int scope, Long entityid, String modelid, String parent, DetailTypeEnum type) {
		List<DynamicObject> result = new ArrayList<>();
		List<DynamicObject> temp = new ArrayList<>();
		DynamicObject self = querySelf(entity, entityid, modelid);
		switch (scope) {
			case 10: { // 自身
				if (!isOrgRootMember(entityid, type)) {
					result.add(self);
				}
			}
			break;
			case 20: {// 直接子级
				result.addAll(queryDirectChild(entity, entityid, parent));
			}
			break;
			case 30: {// 自身&直接子级
				if (!isOrgRootMember(entityid, type)) {
					result.add(self);
				}
				result.addAll(queryDirectChild(entity, entityid, parent));
			}
			break;
			case 40: { // 所有子级部门
				// The anchor is added first, so the rebuilt tree has it as root and scope 40 can
				// later drop it with remove(0).
				temp.add(self);
				temp.addAll(queryAllChild(entity, entityid, modelid));
				// The tree builder takes rows whose parent id equals this value as roots. Among
				// self and its descendants, only self has that parent, and a member with no parent
				// becomes a root because of its null parent.
				String parentId = self.getDynamicObject("parent") == null ? "" : self.getDynamicObject("parent").getString("id");
				getMemberListByLevelAndDseq(result, temp, parentId, 40);
			}
			break;
			case 50: { // 自身&所有子级部门
				temp.add(self);
				temp.addAll(queryAllChild(entity, entityid, modelid));
				// Uses "0" instead of "" when there is no parent; either way, a row with a null
				// parent is taken as a root.
				getMemberListByLevelAndDseq(result, temp, self.getDynamicObject("parent") != null ? self.getDynamicObject("parent").getString("id") : "0", 50);
			}
			break;
			case 60: { // 所有同级

				result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
				// queryAllBrothers returns the anchor too, so it is removed from the list here.
				removeSelf(result, entityid);
			}
			break;
			case 70: { // 自身&所有同级
				result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
			}
			break;
			case 80: { // 一级部门
			}
			break;
			case 90: { // 末级部门
				temp.add(self);
				temp.addAll(queryAllChild(entity, entityid, modelid));
				String parentId = self.getDynamicObject("parent") == null ? "" : self.getDynamicObject("parent").getString("id");
				getMemberListByLevelAndDseq(result, temp, parentId, 90);
			}
			break;
			case 100: { // 叶级自身及一级部门

			}
			break;
			case 110: { // 非末级自身及子级部门
				temp.add(self);
				temp.addAll(queryAllChild(entity, entityid, modelid));
				String parentId = self.getDynamicObject("parent") == null ? "" : self.getDynamicObject("parent").getString("id");
				getMemberListByLevelAndDseq(result, temp, parentId, 110);
			}
			break;
		}
		return result;
	}

	/**
	 * 
	 * @param entityName        维度模型名
	 * @param modelid           模型id
	 * @param lookupSourceMap   需要查询的成员 根据类型分组
	 * @param type              维度类型
	 * @return
	 */
	public Set<Long> chooseMethodByRange(String entityName, Object modelid, Map<Integer, Set<Long>> lookupSourceMap, DetailTypeEnum type) {
		Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode(entityName, modelid); // 拿到缓存的树
		Set<Long> resultList = new HashSet<>();
		// Iterates range code → anchor ids and unions every expansion into one set, reusing the
		// single tree loaded above.
		for (Entry<Integer, Set<Long>> en : lookupSourceMap.entrySet()) {
			for (Long entityId : en.getValue()) {
				resultList.addAll(chooseMethodByRange(entityTree, en.getKey(), entityId, type));
			}
		}
		return resultList;
	}

	/**
	 * In-memory expansion over a cached id→node map. An anchor missing from the map contributes no
	 * children or siblings. Codes 80, 100 and any unknown code leave the result empty, because no
	 * case sets addSelf for them.
	 */
	public Set<Long> chooseMethodByRange(Map<Long, IDNumberTreeNode> entityTree, int scope, Long entityId, DetailTypeEnum type) {
		Set<Long> resultList = new HashSet<>();
		boolean addSelf = false;
		switch (scope) {
			case 10: { // 自身
				addSelf = true;
				break;
			}
			case 20: {// 直接子级
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
				}
				break;
			}
			case 30: { // 自身&直接子级
				addSelf = true;
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
				}

				break;
			}
			case 40: { // 所有子级部门
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
				}
				break;
			}
			case 50: { // 自身&所有子级部门
				addSelf = true;
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
				}
				break;
			}
			case 60: { // 所有同级
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
				}
				break;
			}
			case 70: { // 自身&所有同级
				// Adds the anchor directly, so "self and siblings" bypasses the root-node check at
				// the end.
				resultList.add(entityId);
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
				}
				break;
			}
			case 90: { // 末级部门
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(2)));
				}

				break;
			}
			case 110: { // 非末级自身及子级部门

				addSelf = true;
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(1)));
				}

				break;
			}
		}

		// 如果分摊是公司维度,则剔除公司根节点
		if (addSelf && !entityTree.isEmpty()
				&& !TreeStructureServiceHelper.isRootEntityNodeId(entityTree.values().iterator().next().getModelId(), entityId, type)) {
			resultList.add(entityId);
		}
		return resultList;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public Set<Long> chooseMethodByRange(String entity, int value, Long entityid, String modelid, String parent, DetailTypeEnum type) {
		// Per-anchor version of the batch method above, collecting ids from the query rows;
		// isOrgRootMember keeps the entity root out of the self ranges only for TEMPLATEDIS.
		Set<Long> templateSet = new HashSet<>();
		switch (value) {
			case 10: { // 自身
				if (!isOrgRootMember(entityid, type)) {
					templateSet.add(entityid);
				}
				break;
			}
			case 20: {// 直接子级
				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					templateSet.add(mem.getLong("id"));
				}
				break;
			}
			case 30: { // 自身&直接子级
				if (!isOrgRootMember(entityid, type)) {
					templateSet.add(entityid);
				}
				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					templateSet.add(mem.getLong("id"));
				}
				break;
			}
			case 40: { // 所有子级部门
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					templateSet.add(mem.getLong("id"));
				}
				break;
			}
			case 50: { // 自身&所有子级部门
				if (!isOrgRootMember(entityid, type)) {
					templateSet.add(entityid);
				}
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					templateSet.add(mem.getLong("id"));
				}
				break;
			}
			case 60: { // 所有同级
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					templateSet.add(mem.getLong("id"));
				}
				// The sibling query returns the anchor too, so it is removed here.
				templateSet.remove(entityid);
				break;
			}
			case 70: { // 自身&所有同级
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					templateSet.add(mem.getLong("id"));
				}
				break;
			}
			case 80: { // 一级部门

			}
			break;
			case 90: { // 末级部门
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 1)) {
					templateSet.add(mem.getLong("id"));
				}
				break;
			}

			case 100: { // 叶级自身及一级部门

			}
			break;
			case 110: { // 非末级自身及子级部门
				if (!isOrgRootMember(entityid, type)) {
					templateSet.add(entityid);
				}
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 0)) {
					templateSet.add(mem.getLong("id"));
				}
				break;
			}
		}
		return templateSet;
	}

	/**
	 * Counts how often each id is produced. Each hit runs putIfAbsent(id, 0) and then adds 1, so
	 * an id seen once maps to 1 and an id seen twice maps to 2.
	 */
	public Map<Long, Integer> chooseMethodMapByRange(String entity, int value, Long entityid, String modelid, String parent, DetailTypeEnum type) {
		Map<Long, Integer> templateMap = new HashMap<>();
		Long id = null;
		switch (value) {
			case 10: { // 自身
				if (!isOrgRootMember(entityid, type)) {
					templateMap.putIfAbsent(entityid, 0);
					templateMap.computeIfPresent(entityid, (k, v) -> v + 1);
				}
				break;
			}
			case 20: {// 直接子级
				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				break;
			}
			case 30: { // 自身&直接子级
				if (!isOrgRootMember(entityid, type)) {
					templateMap.putIfAbsent(entityid, 0);
					templateMap.computeIfPresent(entityid, (k, v) -> v + 1);
				}
				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				break;
			}
			case 40: { // 所有子级部门
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				break;
			}
			case 50: { // 自身&所有子级部门
				if (!isOrgRootMember(entityid, type)) {
					templateMap.putIfAbsent(entityid, 0);
					templateMap.computeIfPresent(entityid, (k, v) -> v + 1);
				}
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				break;
			}
			case 60: { // 所有同级
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				// Drops the anchor's count, because the sibling query includes it.
				templateMap.remove(entityid);
				break;
			}
			case 70: { // 自身&所有同级
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				break;
			}
			case 80: { // 一级部门

			}
			break;
			case 90: { // 末级部门
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 1)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				break;
			}

			case 100: { // 叶级自身及一级部门

			}
			break;
			case 110: { // 非末级自身及子级部门
				if (!isOrgRootMember(entityid, type)) {
					templateMap.putIfAbsent(entityid, 0);
					templateMap.computeIfPresent(entityid, (k, v) -> v + 1);
				}
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 0)) {
					id = mem.getLong("id");
					templateMap.putIfAbsent(id, 0);
					templateMap.computeIfPresent(id, (k, v) -> v + 1);
				}
				break;
			}
		}
		return templateMap;
	}

	public Set<String> chooseMethodByRange4Number(String entity, int scope, Long entityId, String number, String modelid, String parent, DetailTypeEnum type) {

		// The cache key leaves out number and parent, so calls that differ only in those get the
		// same set back. For example, entity "bcm_entitymembertree", scope 50, id 123 and model
		// "456" give "bcm_entitymembertree|50|123|456|" followed by the type's string form.
		String key = entity + "|" + scope + "|" + entityId + "|"  + modelid + "|" + type;
		Set<String> resultList = (Set<String>) ThreadCache.get(key);
		if (resultList == null) {
			resultList = new HashSet<>();
			// The empty set is cached before it is filled and then filled in place. Later calls in
			// the same thread receive this same mutable instance.
			ThreadCache.put(key, resultList);
			Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode(entity, modelid); // 拿到缓存的树
			boolean addSelf = false;
			switch (scope) {
			case 10: { // 自身
				addSelf = true;
				break;
			}
			case 20: {// 直接子级
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
				}
				break;
			}
			case 30: { // 自身&直接子级
				addSelf = true;
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
				}

				break;
			}
			case 40: { // 所有子级部门
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
						resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
				}
				break;
			}
			case 50: { // 自身&所有子级部门
				addSelf = true;
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
				}
				break;
			}
			case 60: { // 所有同级
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
				}

				break;
			}
			case 70: { // 自身&所有同级
				// number is added directly, with no root-node check, for "self and siblings".
				resultList.add(number);
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
				}
				break;
			}
			case 90: { // 末级部门
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(2)));
				}

				break;
			}
			case 110: { // 非末级自身及子级部门

				addSelf = true;
				IDNumberTreeNode treeNodeBuf;
				if ((treeNodeBuf = entityTree.get(entityId)) != null) {
					resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(1)));
				}

				break;
			}
			}

			// 如果分摊是公司维度,则剔除公司根节点
			if (addSelf && !TreeStructureServiceHelper.isRootEntityNodeId(Long.parseLong(modelid), entityId, type)) {
				resultList.add(number);
			}
			return resultList;
		} else {
			return resultList;
		}
	}

	/**
	 * Maps member number to base member id, which is copyfrom when set and the member's own id
	 * otherwise. Most branches keep only rows whose isleaf is true; if the anchor id is not found,
	 * an empty map is returned.
	 */
	public HashMap<String, Long> chooseMethodByRange4NumberDetail(String entity, int value, Long entityid, String modelid, String parent, DetailTypeEnum type) {
		HashMap<String, Long> hashMap = new HashMap<String, Long>();
		DynamicObject doc = null;
		String selectFields = "id, number, isleaf, copyfrom";
		doc = BusinessDataServiceHelper.loadSingleFromCache(entityid, entity, selectFields);
		if (doc != null) {
			String number = doc.getString("number");
			Long id = doc.getLong("id");
			switch (value) {
			case 10: { // 自身
				if (doc.getBoolean("isleaf")) {
					hashMap.put(number, getBaseMembId(doc));
				}
				break;
			}
			case 20: {// 直接子级
				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
					}
				}
				break;
			}
			case 30: { // 自身&直接子级
				hashMap.put(number, getBaseMembId(doc));
				for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
					}
				}
				break;
			}
			case 40: { // 所有子级部门
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
					}
				}
				break;
			}
			case 50: { // 自身&所有子级部门
				if (doc.getBoolean("isleaf")) {
					hashMap.put(number, getBaseMembId(doc));
				}
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
					}
				}
				break;
			}
			case 60: { // 所有同级
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
					}
				}
				// Siblings are keyed by number, so removing the anchor's number drops the anchor
				// itself.
				hashMap.remove(number);
				break;
			}
			case 70: { // 自身&所有同级
				for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
					if (mem.getBoolean("isleaf")) {
						hashMap.put(mem.getString("number"), getBaseMembId(mem));
					}
				}
				break;
			}
			case 80: { // 一级部门
				break;
			}
			case 90: { // 末级部门
				// No isleaf check is needed here, because queryAllChild with 1 already keeps
				// leaves only.
				for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 1)) {
					hashMap.put(mem.getString("number"), getBaseMembId(mem));
				}				
				break;
			}
			case 100: { // 叶级自身及一级部门
				break;
			}
			case 110: { // 非末级自身及子级部门
				if (doc.getBoolean("isleaf")) {
					hashMap.put(number, getBaseMembId(doc));
				}
				break;
			}
			}
		}
		return hashMap;
	}
	
	/**
	 * Returns copyfrom.id when it is non-zero and the row's own id otherwise. If reading copyfrom
	 * throws, for instance because the row was loaded without that field, the error is logged and
	 * the own id is returned.
	 */
	private Long getBaseMembId(DynamicObject dynaObj) {
		try {
			Long copyfrom = dynaObj.getLong("copyfrom.id");
			if (copyfrom != null && copyfrom != 0) {
				return copyfrom;
			} else {
				return dynaObj.getLong("id");
			}
		} catch(Throwable t) {
			log.error("--getBaseMembId--\n:" + ThrowableHelper.toString(t));
			return dynaObj.getLong("id");
		}
	}

	/**
	 * Number-based ranges over the database queries. The given number is added as "self" with no
	 * root-node check, and codes 80 and 100 return an empty set.
	 */
	public Set<String> chooseMethodByRange(String entity, int rangeValue, Long selectMemberId, String selectMemberNumber, String modelid, String parent) {
		Set<String> memberNumberSet = new HashSet<>();
		switch (rangeValue) {
			case 10: { // 自身
				memberNumberSet.add(selectMemberNumber);
				break;
			}
			case 20: {// 直接子级
				for (DynamicObject mem : queryDirectChild(entity, selectMemberId, parent)) {
					memberNumberSet.add(mem.getString("number"));
				}
				break;
			}
			case 30: { // 自身&直接子级
				memberNumberSet.add(selectMemberNumber);
				for (DynamicObject mem : queryDirectChild(entity, selectMemberId, parent)) {
					memberNumberSet.add(mem.getString("number"));
				}
				break;
			}
			case 40: { // 所有子级部门
				for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid)) {
					memberNumberSet.add(mem.getString("number"));
				}
				break;
			}
			case 50: { // 自身&所有子级部门
				for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid)) {
					memberNumberSet.add(mem.getString("number"));
				}
				// Self is added after the descendants; the set ignores order, so the result is the
				// same either way.
				memberNumberSet.add(selectMemberNumber);
				break;
			}
			case 60: { // 所有同级
				for (DynamicObject mem : queryAllBrothers(entity, selectMemberId, modelid, parent)) {
					memberNumberSet.add(mem.getString("number"));
				}
				// The anchor is removed by number, because the sibling query includes it.
				memberNumberSet.remove(selectMemberNumber);
				break;
			}
			case 70: { // 自身&所有同级
				for (DynamicObject mem : queryAllBrothers(entity, selectMemberId, modelid, parent)) {
					memberNumberSet.add(mem.getString("number"));
				}
				break;
			}
			case 80: { // 一级部门
				break;
			}
			case 90: { // 末级部门
				for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid, 1)) {
					memberNumberSet.add(mem.getString("number"));
				}
				break;
			}
			case 100: { // 叶级自身及一级部门
				break;
			}
			case 110: { // 非末级自身及子级部门
				for (DynamicObject mem : queryAllChild(entity, selectMemberId, modelid, 0)) {
					memberNumberSet.add(mem.getString("number"));
				}
				memberNumberSet.add(selectMemberNumber);
				break;
			}
		}
		return memberNumberSet;
	}

	/**
	 * 获取根据组织成员去匹配范例的结果
	 * 
	 * @param modelid
	 * @param orgId 组织
	 * @return
	 */
	Set<Long> getTemplateIdSet(Object modelid, Long orgId) {
		// Works in two passes over the same rows: the first collects anchor ids so that anchors
		// load in batches, and the second tests the organisation against each row's range.
		Set<Long> templateIds = new HashSet<>();
		final DynamicObject[] distColl = queryDistributeCollectionByTemplate(null, modelid);
		Set<Long> entityIds = new HashSet<>();
		Set<Long> propValIds = new HashSet<>();
		for (final DynamicObject dd : distColl) {
			Long valueId;
			// A row with an entity anchor is filed as an entity row even if it also carries a
			// property value.
			if ((valueId = dd.getLong("entity.id")) != 0l) {
				entityIds.add(valueId);
			} else if ((valueId = dd.getLong("definedpropertyvalue.id")) != 0l) {
				propValIds.add(valueId);
			}
		}
		Map<Long, DynamicObject> entitys = new HashMap<>();

		// Loads the organisation with all fields, since the boolean range test reads longnumber,
		// isleaf, id and parent.id from it.
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree");

		if (!entityIds.isEmpty()) {
			// Only the fields the boolean range test reads on the anchor are loaded: longnumber,
			// parent, isleaf, isexchangerate and number.
			for (DynamicObject entity : BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,longnumber,parent,isleaf,isexchangerate", new QFilter("id", QCP.in, entityIds).toArray()).values()) {
				entitys.put(entity.getLong("id"), entity);
			}
		}

		Map<Long, DynamicObject> propVals = new HashMap<>();
		List<DynamicObject> propValColl = null;

		// 查找组织付属的自定义维度的值.属性名.
		if (!propValIds.isEmpty()) {
			// Fills propVals with the anchor values and returns the property values attached to
			// the organisation or its storagetype-"3" partner.
			propValColl = getPropValColl(orgId, propValIds, propVals);
		}

		for (final DynamicObject dd : distColl) {
			int range = dd.getInt("memrangdecombo");
			Long valueId;
			if ((valueId = dd.getLong("entity.id")) != 0) {
				// The organisation is the candidate and the anchor row comes from entitys. The
				// parent field is "parent.id" because the entity tree stores its parent as a
				// reference.
				if (chooseMethodByRange(range, org, entitys.get(valueId), "parent.id", false) 
						&& dd.getLong("template.id") != 0) {
					templateIds.add(dd.getLong("template.id"));
				}
			} else if ((valueId = dd.getLong("definedpropertyvalue.id")) != 0 && propValColl != null) {
				DynamicObject propVal = propVals.get(valueId);

				// The template counts when any of the organisation's property values lies in range
				// of the anchor value; "parentid" selects the property-value rules in the boolean
				// test.
				for (DynamicObject orgPropVal : propValColl) {
					if (chooseMethodByRange(range, orgPropVal, propVals.get(propVal.getLong("id")), "parentid", true) && dd.getLong("template.id") != 0)
						templateIds.add(dd.getLong("template.id"));
				}
			}
		}

		return templateIds;
	}
	
	/**
	 * Batch form of getTemplateIdSet. Range rows and entity anchors are loaded once for all
	 * organisations, while property values are looked up per organisation because each has its own
	 * attached values.
	 */
	Map<Long, Set<Long>> getTemplateIdSetMap(Object modelid, Set<Long> orgIds) {
		Map<Long, Set<Long>> templateIdsMap = new HashMap<>(16);
		final DynamicObject[] distColl = queryDistributeCollectionByTemplate(null, modelid);
		Set<Long> entityIds = new HashSet<>(16);
		Set<Long> propValIds = new HashSet<>(16);
		for (final DynamicObject dd : distColl) {
			Long valueId;
			if ((valueId = dd.getLong("entity.id")) != 0l) {
				entityIds.add(valueId);
			} else if ((valueId = dd.getLong("definedpropertyvalue.id")) != 0l) {
				propValIds.add(valueId);
			}
		}
		Map<Long, DynamicObject> entitys = new HashMap<>();

		// Loads every requested organisation in one cached call; an id without a row gives a null
		// org below.
		Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bcm_entitymembertree");

		if (!entityIds.isEmpty()) {
			for (DynamicObject entity : BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,longnumber,parent,isleaf,isexchangerate", new QFilter("id", QCP.in, entityIds).toArray()).values()) {
				entitys.put(entity.getLong("id"), entity);
			}
		}
		
		Long valueId;
		for (Long orgId : orgIds) {
			DynamicObject org = orgMap.get(orgId); 
			Set<Long> templateIds = new HashSet<>(16);
		
			Map<Long, DynamicObject> propVals = new HashMap<>();
			List<DynamicObject> propValColl = null;

			// 查找组织付属的自定义维度的值.属性名.
			if (!propValIds.isEmpty()) {
				// propVals is rebuilt for each organisation because getPropValColl refills it as a
				// side effect.
				propValColl = getPropValColl(orgId, propValIds, propVals);
			}

			for (final DynamicObject dd : distColl) {
				int range = dd.getInt("memrangdecombo");
				if ((valueId = dd.getLong("entity.id")) != 0) {
					if (chooseMethodByRange(range, org, entitys.get(valueId), "parent.id", false) 
							&& dd.getLong("template.id") != 0) {
						templateIds.add(dd.getLong("template.id"));
					}
				} else if ((valueId = dd.getLong("definedpropertyvalue.id")) != 0 && propValColl != null) {
					DynamicObject propVal = propVals.get(valueId);

					for (DynamicObject orgPropVal : propValColl) {
						if (chooseMethodByRange(range, orgPropVal, propVals.get(propVal.getLong("id")), "parentid", true) && dd.getLong("template.id") != 0)
							templateIds.add(dd.getLong("template.id"));
					}
				}
			}
			
			// Every requested organisation gets an entry, even one with an empty set.
			templateIdsMap.put(orgId, templateIds);
		}

		return templateIdsMap;
	}
	
	/**
	 * Runs in three steps. First it loads the anchor values into propVals and notes each value's
	 * property column as "<propertyn>.id". Then it reads those columns from the organisation and
	 * its partner member. Finally it loads the property values found there, with the longnumber
	 * and parentid fields the range test needs.
	 */
	private List<DynamicObject> getPropValColl(Object orgId, Set<Long> propValIds, Map<Long, DynamicObject> propVals) {
		Set<String> fields = new HashSet<>(16);
		if (!propValIds.isEmpty()) {
			final QFilter[] filters = { new QFilter("id", QCP.in, propValIds) };
			final String selectFields = "id,number,longnumber,parentid,propertyid.propertyn";
			QueryServiceHelper.query("bcm_definedpropertyvalue", selectFields, filters).forEach(propVal -> {
				propVals.put(propVal.getLong("id"), propVal);
				fields.add(propVal.getString("propertyid.propertyn") + ".id");
			});
		}

		// Includes the storagetype-"3" partner, so values attached through it also count for this
		// organisation.
		final Set<Object> orgMemIds = change2ShareMember(orgId);// 先找出附属到本组织,同时也在定义的维度的值中存在的自定义属性结构.
		fields.add("id");
		DynamicObjectType dtType=EntityMetadataCache.getSubDataEntityType("bcm_entitymembertree", fields);
		Set<Long> fieldIds = new HashSet<>(16);
		for (DynamicObject orgMem : BusinessDataServiceHelper.loadFromCache(orgMemIds.toArray(), dtType).values()) {
			for (String field : fields) { // 对应的是自定义属性值的type(一般有多个),拿到自定义属性值对应的节点
				// Only the "dpropertyid" columns carry property values; the "id" field added above
				// is excluded by this prefix check.
				if (field.startsWith("dpropertyid"))
					fieldIds.add(orgMem.getLong(field));
			}
		}
		// An empty list, not null, is returned, so callers run their matching loop zero times.
		if (fieldIds.isEmpty())
			return new ArrayList<>(16);

		final DynamicObjectCollection propValColl = QueryServiceHelper
				.query("bcm_definedpropertyvalue", "id,number,longnumber,parentid", new QFilter[] { new QFilter("id", QCP.in, fieldIds) });
		
		return new ArrayList<>(propValColl);
	}
	
	/**
	 * Only TEMPLATEDIS excludes the root: it reports whether the id is the entity tree's top node,
	 * numbered like the entity dimension. Every other type gets false, so the root is kept.
	 */
	private boolean isOrgRootMember(Long entityid, DetailTypeEnum type) {
		if (DetailTypeEnum.TEMPLATEDIS == type) {
			QFilter filter = new QFilter("id", QCP.equals, entityid);
			QFilter filter2 = new QFilter("number", QCP.equals, DimTypesEnum.ENTITY.getNumber());
			return QueryServiceHelper.exists("bcm_entitymembertree", new QFilter[] {filter, filter2});
		}
		return false;
	}
	
	/**
	 * For TEMPLATEDIS it returns the given ids that exist in the entity tree, minus the top node.
	 * For any other type it returns an empty set.
	 */
	private Set<Long> getNotOrgRootMember(Set<Long> entityIds, DetailTypeEnum type) {
		Set<Long> idSet = new HashSet<>();
		if (DetailTypeEnum.TEMPLATEDIS == type) {
			QFilter filter = new QFilter("id", QCP.in, entityIds);
			QFilter filter2 = new QFilter("number", QCP.not_equals, DimTypesEnum.ENTITY.getNumber());
			for (DynamicObject dyn : BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id", new QFilter[] {filter, filter2}).values()) {
				idSet.add(dyn.getLong("id"));
			}
		}
		return idSet;
	}
	
	private void removeSelf(List<DynamicObject> result, Long id) {
		// Removes the first matching row and stops. The break is required, because continuing a
		// for-each loop after List.remove would throw ConcurrentModificationException.
		for (final DynamicObject dot : result) {
			if (id.equals(dot.getLong("id"))) {
				result.remove(dot);
				break;
			}
		}
	}
	
	/**
	 * Rebuilds the subtree from the rows and walks it according to scope. Scope 40 walks all nodes
	 * and drops the first one visited, which is the root. Scope 50 keeps all nodes. Scopes 90 and
	 * 110 keep only nodes without, or with, children in the rebuilt tree.
	 */
	private void getMemberListByLevelAndDseq(List<DynamicObject> result, final List<DynamicObject> dots, String rootId, final int scope) {
		TreeNode root = new TreeNode("root", null);
		root = getTree(dots, root, rootId);
		if (scope == 40) {
			scan(root, result);
			// The pre-order walk visits the root first, so index 0 is the anchor that the "all
			// children" scope leaves out.
			result.remove(0);
		} else if (scope == 50) {
			scan(root, result);
		} else if (scope == 90) {
			scanOnlyLeaf(root, result, true);
		} else if (scope == 110) {
			scanOnlyLeaf(root, result, false);
		}
	}
	
	/**
	 * Pre-order walk: each node is added before its children, and the children follow the order of
	 * the row list.
	 */
	private void scan(final TreeNode b, List<DynamicObject> result) {
		result.add(b.getData());
		for (TreeNode child : b.getChildren()) {
			scan(child, result);
		}
	}
	
	/**
	 * "Leaf" means no children in the rebuilt tree, not the isleaf field. With onlyLeaf false,
	 * only nodes that have children are collected.
	 */
	private void scanOnlyLeaf(final TreeNode b, List<DynamicObject> result, boolean onlyLeaf) {
		if (onlyLeaf) {
			if (b.getChildren().size() == 0) {
				result.add(b.getData());
			}
		} else {
			if (!b.getChildren().isEmpty()) {
				result.add(b.getData());
			}
		}
		for (TreeNode child : b.getChildren()) {
			scanOnlyLeaf(child, result, onlyLeaf);
		}
	}

	/**
	 * Node of a temporary tree rebuilt from member rows. id is the member id as text, matched
	 * against each row's parent id, and data is the row itself.
	 */
	static class TreeNode {
		private String id;
		private TreeNode parent;
		private List<TreeNode> children = new ArrayList<>();
		private DynamicObject data;

		public TreeNode(String id, DynamicObject data) {
			this.id = id;
			this.data = data;
		}

		public String getId() {
			return id;
		}

		public TreeNode getParent() {
			return parent;
		}

		public void setParent(TreeNode parent) {
			this.parent = parent;
		}

		public List<TreeNode> getChildren() {
			return children;
		}

		/**
		 * Keeps both links in step, so callers need not call setParent separately.
		 */
		public void addChild(TreeNode child) {
			children.add(child);
			child.setParent(this);
		}

		public DynamicObject getData() {
			return data;
		}
	}
	
	/**
	 * When no row qualifies as a root, the passed-in node is returned unchanged; the caller's
	 * placeholder then stays as the tree and carries no data.
	 */
	public TreeNode getTree(List<DynamicObject> rootNodeList, TreeNode parent, String rootId) {
		return getDimensionTreeRoot(false, rootNodeList, parent, rootId);
	}

	/**
	 * Has two modes. With ishaveroot false, it looks for root rows, meaning those with a null
	 * parent or a parent id equal to rootId, and builds each one's subtree. With ishaveroot true,
	 * it attaches every row whose parent id equals the current node's id and recurses. Each call
	 * scans the whole list, so building takes about rows × nodes steps. Example: S (parent P), C
	 * (parent S) and G (parent C) with rootId P give the chain S→C→G.
	 */
	private TreeNode getDimensionTreeRoot(boolean ishaveroot, List<DynamicObject> rootNodeList, TreeNode parent, String rootId) {
		Iterator<DynamicObject> iter = rootNodeList.iterator();
		while (iter.hasNext()) {
			DynamicObject map = iter.next();
			if (!ishaveroot) { // 开始查找节点
				if (map.getDynamicObject("parent") != null && !map.getDynamicObject("parent").getString("id").equals(rootId)) {
					continue;
				}
				parent = new TreeNode(map.getString("id"), map);
				parent.setParent(null);
				// Children are attached in place through addChild, so the return value of the
				// recursive call is not needed. When several rows qualify as roots, the last one
				// found is returned.
				getDimensionTreeRoot(true, rootNodeList, parent, rootId);
			} else {
				if (map.getDynamicObject("parent") != null && map.getDynamicObject("parent").getString("id").equals(parent.getId())) {
					TreeNode child = new TreeNode(map.getString("id"), map);
					child.setParent(parent);
					parent.addChild(child);
					getDimensionTreeRoot(true, rootNodeList, child, rootId);
				}
			}
		}
		return parent;
	}
}
