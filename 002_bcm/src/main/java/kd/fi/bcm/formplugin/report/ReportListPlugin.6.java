package kd.fi.bcm.formplugin.report;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.DimensionUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

	private boolean withoutOrgTree = false;

	private Map<String, Integer> permMap;

	private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean isSubordinate, boolean inDirect,
			Set<Long> templateIds) {
		if (templateTreeNode == null) {
			return;
		}
		if (templateTreeNode.isIstemplate()) {
			templateIds.add(Long.valueOf(templateTreeNode.getId()));
		} else {
			// Without the org tree, templates are not read from the tree's children. They are
			// queried from the database for every catalog in the subtree, so templates absent from
			// the loaded tree can still be found.
			if (withoutOrgTree) {
				List<ITreeNode<Object>> allChild = new ArrayList<>(4 << 2);
				getAllChildNode(templateTreeNode, allChild);
				QFilter filter = new QFilter("model", QCP.equals, getModelId());
				QFilter usage = new QFilter("usage", QCP.equals, '1');
				// The "queryreport" page lists templates of any usage. Other pages only list usage
				// '1'.
				if ("queryreport".equals(getFormCustomParam("used"))) {
					usage = null;
				}
				if (usage != null)
					filter.and(usage);
				QFilter templatetype = new QFilter("templatetype", QCP.in,
						Lists.newArrayList(TemplateTypeEnum.FIX.getType() + "", TemplateTypeEnum.DYNA.getType() + ""));
				filter.and(templatetype);
				filter.and(new QFilter("status", QCP.equals, '1'));
				filter.and(new QFilter("templatecatalog", QCP.in,
						DataTypeConvertUtil.convert(allChild.stream().map(n -> n.getId()).collect(Collectors.toList()))));
				GuidePageUtils.filterCatalogTree(getView(), filter);
				TemplateUtil.addFilterForUserAuth(filter, this.getModelId(),
						Long.valueOf(RequestContext.get().getUserId()));
				DynamicObjectCollection tempColls = TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[] { filter },
						null);
				templateIds.addAll(tempColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
				return;
			}
			// Direct template children are always taken. A catalog child is opened one level only
			// when isSubordinate or inDirect is set, and deeper catalogs are entered only with
			// isSubordinate. For example, with catalog A > B > C > template t, inDirect alone
			// stops at C, while isSubordinate recurses into C and reaches t.
			final List<ITreeNode<Object>> children = templateTreeNode.getChildren();
			for (ITreeNode<Object> node : children) {
				if (((TemplateTreeNode) node).isIstemplate()) {
					templateIds.add(Long.valueOf(node.getId()));
				} else if (isSubordinate || inDirect) {
					final List<ITreeNode<Object>> childrenNodes = node.getChildren();
					for (ITreeNode<Object> childNode : childrenNodes) {
						if (((TemplateTreeNode) childNode).isIstemplate()) {
							templateIds.add(Long.valueOf(childNode.getId()));
						} else {
							if (isSubordinate) {
								getTemplateIdsByTreeNode((TemplateTreeNode) childNode, isSubordinate, inDirect,
										templateIds);
							}
						}
					}
				}
			}
		}
	}

	// 获取所有后代结点
	private void getAllChildNode(ITreeNode<Object> node, List<ITreeNode<Object>> list) {
		// Every node in the subtree ends up in the list: leaves through the base case, and inner
		// nodes after each of their children, so an inner node appears once per child. The list
		// only feeds the "templatecatalog in" filter, where repeated ids make no difference.
		if (node.getChildren() == null || node.getChildren().isEmpty()) {
			list.add(node);
			return;
		}
		for (ITreeNode<Object> c : node.getChildren()) {
			getAllChildNode(c, list);
			list.add(node);
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only list column cells are rewritten. The entity name cell shows the value from the
		// cached tree map for the row's org number, or null when that number is missing.
		if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((ColumnDesc) e.getSource()).getKey();
			if ("entity.name".equals(key)) {
				Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil
						.deSerializedBytes(this.getPageCache().get("treeCacheMap"));
				String orgNumber = e.getRowData().getString("entity.number");
				e.setFormatValue(treeCacheMap.get(orgNumber));
			}
		}
	}


	private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
			Set<Long> orgrange) {
		Object modelId = f7IdMap.get("modelf7id");
		Set<Long> selectEntityIdSet = new HashSet<>(4 << 2);
		// 如果没有数据表
		if (selectTemplateIdSet == null) {
			// A null set means the ids are taken from the currently selected tab.
			selectTemplateIdSet = getSelectTemplateIdSet(null);
		}

		if (selectTemplateIdSet == null || selectTemplateIdSet.isEmpty()) {
			return null;
		}

		final List<DynamicObject> reportList = new ArrayList<>();

		DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
		long defCpId = currencyF7model.getLong("id");

		// 币别是本位币/记账本位币，数据源没有币别维度和币别信息。 币别是外币取外币。
		boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
				|| CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		QFilter currencyfilter;
		// For a foreign currency, reports are filtered by that currency. EC and DC data carry no
		// currency, so an always-true filter is used instead.
		if (!isEcCurrency) {
			currencyfilter = new QFilter("currency", QCP.equals, currencyF7model.getLong("id"));
		} else {
			currencyfilter = new QFilter("1", QCP.equals, 1);
		}
		TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
		if (tm == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return null;
		}
		Set<Long> orgIds = new HashSet<>(10);
		// With no org range given, it is taken from the permitted nodes of the cached org tree. A
		// given range is first turned into base members so that it matches the entity ids stored
		// on reports.
		if (orgrange == null) {
			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
			orgIds = getSelectedOrgIds(orgroot);
			orgrange = getOrgRangeBaseMember(orgIds);
		} else {
			// 委托分录ID是原始成员
			orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
			orgIds = orgrange;
		}
		QFilter orgPermFilter = new QFilter("entity", QCP.in, orgrange);

		// 查询数据表编号，可能会有版本。
		Map<String, Long> templateNumber2Id = TemplateUtil.getTemplateNumbersByIds(selectTemplateIdSet);
		QFilter templateFilter = new QFilter("template.number", QCP.in, templateNumber2Id.keySet());

		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
				"id,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
				new QFilter[] { templateFilter, // 数据表
						currencyfilter,
						orgPermFilter,//过滤组织
						getFilter(f7IdMap),
						getReportTypeFilter() }, 
				null);
		Set<Long> existReportIds = TemplateUtil.getExistReportIds(reportColls, templateNumber2Id);

		//获取历史版本的报表数据
		Set<Long> allReportAndTemps = new HashSet<>(selectTemplateIdSet.size() + existReportIds.size());
		allReportAndTemps.addAll(existReportIds);
		allReportAndTemps.addAll(selectTemplateIdSet);

		//预先转换旧版本的的数据表为空报表的数据表
		Map<Long, Long> allSource2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), allReportAndTemps);

		Map<Long, Long> existSource2Right = new HashMap<>(4 << 2);
		//过滤出已存在的报表，即sourceTemId和targetTemId都有值的数据
		Map<Long, Long> source2Right = new HashMap<>(4 << 2);
		for (Map.Entry<Long, Long> entry :
				allSource2Right.entrySet()) {
			if (existReportIds.contains(entry.getKey())) {
				existSource2Right.put(entry.getKey(), entry.getValue());
				//不是已经存在的报表，则过滤出需要新增的数据表
			} else if (selectTemplateIdSet.contains(entry.getKey())) {
				source2Right.put(entry.getKey(), entry.getValue());
			}
		}
		//要遍历的数据表替换为实际版本的数据表
		selectTemplateIdSet.clear();
		selectTemplateIdSet.addAll(existReportIds);
		selectTemplateIdSet.addAll(source2Right.values());

		//已经填报的数据表，以及实际使用历史版本的数据
		Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
				"id, number, versionnumber, group", new QFBuilder("id", QCP.in, selectTemplateIdSet).toArray())
				.values();

		TemplateUtil.filterVersionTemplateTree(templates);
		// This empties the set the caller passed in. From here on the method works on the fresh
		// set built on the next line, so a caller's set is left empty once the method gets this
		// far.
		selectTemplateIdSet.clear();
		selectTemplateIdSet = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
		// Collectors.toMap throws IllegalStateException on a duplicate key, so at this point
		// templates may hold at most one entry per group.
		Map<Long, Long> group2Id = templates.stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

		// 数据权限过滤
		TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, this.getModelId(),
				Long.valueOf(RequestContext.get().getUserId()));

		// A copy is passed so that the callee cannot change selectTemplateIdSet.
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<Long>(selectTemplateIdSet),
				orgrange); // 目标组织+数据表+币别+详细分配规则
		distributeMap = delNoOrgMember(distributeMap, orgrange);

		if (distributeMap == null || distributeMap.isEmpty()) {
			return null;
		}

		boolean isFromReportWeave = !isFromReportQuery();
		List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);

		Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId((Long) modelId, orgrange,
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"));

		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(selectTemplateIdSet,
				isFromReportWeave);
		boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number", "number", "CurrentYear",
				"bcm_fymembertree", String.valueOf(getModelId()));

		// With no consolidation scheme selected, 0 is passed as the scheme id.
		long cslschemeId = getModel().getValue("cslscheme") == null ? 0L
				: ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
		Map<String, Pair<Integer, Integer>> statusMap = ChkCheckServiceHelper.getChkStatusMap(
				f7IdMap.get("modelf7id").longValue(), orgrange, f7IdMap.get("yearf7id").longValue(),
				f7IdMap.get("scenariof7id").longValue(), f7IdMap.get("periodf7id").longValue(), org_curr, cslschemeId);

		//查询版本号为1的数据表
		DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity",
				"id,number,group", new QFilter[]{new QFilter("group", QCP.in, group2Id.keySet()), new QFilter("versionnumber", QCP.equals, BigDecimal.ONE)});
		HashMap<Long, Long> tmpId2FirVerTmpIdMap = new HashMap<>(firstVersionTmps.size());
		firstVersionTmps.forEach(t -> {
			// The key is the group's current template id, taken through group2Id, not the id of
			// the version-1 template. The value is the version-1 template id of the same group.
			tmpId2FirVerTmpIdMap.put(group2Id.get(t.getLong("group")), t.getLong("id"));
		});

		for (TemplateModel templateModel : templateModelList) {
			long templateId = templateModel.getId(); // 数据表
			long group = templateModel.getGroup();

			// 检查数据表是否有维度。
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, isNewModel);

			if (flag) {
				continue;
			}

			// 根据数据表过滤组织。
			Set<Long> entityIdSet = distributeMap.get(templateId);
			if (entityIdSet == null || entityIdSet.isEmpty()) {
				continue;
			}
			Map<String, Boolean> iscurrencyinner = new HashMap<>(4 << 2);
			for (Long entityId : entityIdSet) {
				// 组织数据权限过滤。
				if (!orgrange.contains(entityId)) {
					continue;
				}

				boolean istrue = true;

				// Only for EC and DC does doByCurrency decide whether this org and template pair
				// gets a row. For a foreign currency, every permitted org does.
				if (isEcCurrency) {
					istrue = doByCurrency(f7IdMap, reportColls, entityId, templateModel, iscurrencyinner, org_curr,
							defCpId);
				}
				if (istrue) {
					// This is false on consolidation, query and CWP report pages.
					boolean fromCompiling = !isCsl() && !isFromReportQuery() && !isCWPReport();
					getReportList(f7IdMap, entityId, templateId, group, reportColls, reportList, statusMap, org_curr,
							isEcCurrency, fromCompiling, existSource2Right, tmpId2FirVerTmpIdMap);
				}
			}
		}
		// 查询已删除并且配置已删除的报表列表
		getDeleteDistributionReportList(f7IdMap, selectTemplateIdSet, selectEntityIdSet, reportColls, reportList);

		return reportList;
	}

	/*
	 * 重新准备报表列表
	 */
	private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
		//每次重新构建都先重置无权限复选框
		setCheckBoxNum(null);

		final List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
		if (reportList == null || reportList.isEmpty()) {// 没有数据表的情况。
			return;
		}

		updateReportList(reportList, true);
	}

	private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
		// 设置流程名。
		setProcessName(reportList);

		// 归并下
		change2OriginalEntity(reportList);

		// 保存报表数据。
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		List<DynamicObject> dynamicObjects = new ArrayList<>(4 << 2);
		if (!reportList.isEmpty()) {
			int orm_maxobjects = 200000 >> 1;
			int fetchSize = orm_maxobjects;
			// Saves in batches of 100000 (200000 >> 1). For example, 250000 rows are saved as
			// 100000, 100000 and 50000. The loop then stops because fetchSize becomes 0 at pos ==
			// size, so an exact multiple never saves an empty batch.
			for (int pos = 0; pos <= reportList.size() && fetchSize > 0; pos += fetchSize) {
				fetchSize = orm_maxobjects;
				if (fetchSize > reportList.size() - pos) {
					fetchSize = reportList.size() - pos;
				}
				if (fetchSize > 0) {
					DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
							reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[0]));
					// The saved objects are returned only when statuses are not being set.
					// Otherwise an empty list is returned.
					if (!isSetStatus) {
						dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
					}
				}
			}
		}

		// 更新所有报表状态数据
		if (isSetStatus) {
			setAllReportStatus4Import(reportList);

			//设置无权限的复选框的值
			setCheckBoxNum(reportList);
		}

		return dynamicObjects;
	}

	private String getAddNewSelect() {
		// 多一个提交人列字段
		return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
	}

	private Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {
		Set<Long> orgIds = new HashSet<>();
		Set<Long> orgIdsWithoutShareNode = new HashSet<>();
		getPermOrg(orgroot, orgIds, orgIdsWithoutShareNode);

		// 查找可编辑组织的 仅限表内模型需要实现组织切面查询
		if (isCM() || isRPT()) {
			Map<String, Integer> permMap = getCachePermMap();

			if (permMap != null) {
				// Orgs whose cached permission value is 3 are dropped. When no permission map is
				// cached, nothing is dropped.
				Set<Long> permOrgs = permMap.entrySet().stream().filter(x -> x.getValue() != 3)
						.map(x -> Long.valueOf(x.getKey())).collect(Collectors.toSet());
				orgIds.retainAll(permOrgs);
			}
		}
		// The permission filter is applied before the conversion to base members, so it compares
		// the tree's own member ids.
		orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
		return orgIds;
	}



	private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
		List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair("scenario", "bcm_scenemembertree"),
				Pair.onePair("year", "bcm_fymembertree"), Pair.onePair("period", "bcm_periodmembertree"));

		if (withoutOrgTree) {
			return dimensionPairList;
		}
		// 币别非外币的时候，不检查币别
		if (!isEcCurrency) {
			dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
		}
		return dimensionPairList;
	}

	/**
	 * 
	 * @param cycleTablesId 周期表的id
	 * @return 获取数据表id列表
	 */
	private Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
		TabInfo tempTabInfo = getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo");
		Set<Long> selectTemplateIdSet = getTemplateIds(
				cycleTablesId == null ? tempTabInfo.id + "" : cycleTablesId, true, false);
		// 非模型管理员也要过滤
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		if (!modelManager) {
			// 是否无权限
			ArrayListMultimap<String, Long> map = PermClassEntityHelper
					.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
			// Ids under key "1" are removed from the selection. Model managers skip this check
			// entirely.
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds)&&selectTemplateIdSet!=null) {
					selectTemplateIdSet = selectTemplateIdSet.stream().filter(id -> !noPermIds.contains(id)).collect(Collectors.toSet());
					
			}
		}
		return selectTemplateIdSet;
	}

	// 将报表上的基础成员组织换回原始组织
	private void change2OriginalEntity(List<DynamicObject> reportList) {
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		Set<Long> originalOrgIds = getOrgRange();
		Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds);
		Map<Long, Long> base2OrginalMap = new HashMap<>();
		// This inverts the map to base → original. If two originals share one base member, the
		// last one put wins.
		mapIds.entrySet().forEach(e -> base2OrginalMap.put(e.getValue(), e.getKey()));
		for (DynamicObject r : reportList) {
			// Rows can carry the entity either as a property or as a nested id, and either as an
			// object or as a plain id, so every form is handled.
			String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity" : "entity.id";
			boolean isDynaObject = r.get(field) instanceof DynamicObject;
			Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
			if (base2OrginalMap.containsKey(tmpId)) {
				if (isDynaObject) {
					r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
				} else {
					r.set(field, base2OrginalMap.get(tmpId));
				}
			}
		}
	}

	protected QFilter getReportTypeFilter() {
		// Rows with an empty report type count as normal reports.
		return new QFilter("reporttype", QCP.equals, ReportType.NORMAL.index)
				.or(new QFilter("reporttype", QCP.equals, ""));
	}

	private void setProcessName(List<DynamicObject> reportList) {
		Long modelId = this.getModelId();
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model", "reporttype");
		String reporttype = model.getString("reporttype");
		ApplicationTypeEnum enumByIndex = ApplicationTypeEnum.getEnumByIndex(reporttype);
		String appNum = enumByIndex.getAppnum();
		switch (appNum) {
		case "rpt":
			for (DynamicObject dynamicObject : reportList) {
				dynamicObject.set("process", ResManager.loadKDString("个别报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "cm":
			Map<Long, Boolean> orgLeafInfo = queryOrgLeafInfo(getOrgRange());
			for (DynamicObject dyna : reportList) {
				// The containsKey check also keeps a missing entry from being unboxed as a null
				// Boolean. Orgs that are not leaves, or that are missing from the map, are named
				// as consolidated.
				if (orgLeafInfo.containsKey(dyna.getLong("entity")) && orgLeafInfo.get(dyna.getLong("entity"))) {
					dyna.set("process", ResManager.loadKDString("个别报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]));
				} else {
					dyna.set("process", ResManager.loadKDString("合并报表", "ReportListPlugin_15", "fi-bcm-formplugin", new Object[0]));
				}
			}
			break;
		// Other application types leave the process field unchanged.
		default:
			break;
		}
	}
}
