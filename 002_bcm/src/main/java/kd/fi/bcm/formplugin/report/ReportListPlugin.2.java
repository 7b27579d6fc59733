package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin
		implements TabSelectListener, TreeNodeClickListener, IRefreshList {

	/**
	 * Dimensions whose values are preset from the user's last selection when the form opens.
	 */
	private static final Set<String> dimKeys = Sets.newHashSet(
			"scenario",
			"year",
			"period",
			"currency",
			"entity");

	/**
	 * When true, the org tab is hidden and the entity field is shown instead.
	 */
	private boolean withoutOrgTree = false;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 区分有组织树和没有组织树两种情况
		if (withoutOrgTree) {
			// 隐藏组织树
			getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
			Tab tab = getControl("tabap");
			tab.selectTab(isCycleTablesView() ? "ctTabInfo" : "tabpageap_template");
		} else {
			// 隐藏组织字段
			getView().setVisible(false, "entity");
		}

		// 套表和模板只展示其中一个树，隐藏另外一个
		getView().setVisible(false, isCycleTablesView() ? "tabpageap_template" : "tabpageap_cycletables");

		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		// 获取显示模板分类类型
		String showType = (String) getModel().getValue("showtmptype");
		getPageCache().put("showtmptype", showType);

		if (StringUtils.isEmpty(modelId)) {
			// No model is available: clear the cached id and stop before any tree or list is
			// loaded.
			getPageCache().put("KEY_MODEL_ID", null);
			getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u4f53\u7cfb\u53ef\u4ee5\u4f7f\u7528\u3002", "ReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return;
		} else {

			if (isFromReportQuery()) {
				// 报表查询时隐藏操作按钮
				getView().setVisible(false,
						"baritemap_ok",
						"baritemap_cancel",
						"baritemap_submit",
						"baritemap_return",
						"btn_delete",
						"btn_convert",
						"initperiodlist",
						"btn_report_merge");
			}

			// 查询条件全选
			setAllCheckbox(true);
			setCheckbox("box_all", true);
			//设置默认值
			refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
			getPageCache().put("excludeRate", "true");
			// 初始化准则类型
			initCslschemeValue(modelId, false);

			// 隐藏版本
			getView().setVisible(false, "version");
			// 检查体系是否有默认币
			if (!dealCurrencyF7()) {
				getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6ca1\u6709\u9ed8\u8ba4\u5e01, \u8bf7\u5347\u7ea7\u4f53\u7cfb\u3002", "ReportListPlugin_5", "fi-bcm-formplugin",
						new Object[0]));
				return;
			}
			// Re-read the model id from the page cache, so the steps below use the id stored there
			// rather than the one read when the form opened.
			modelId = getPageCache().get("KEY_MODEL_ID");
			if (ApplicationTypeEnum.RPT.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
				// 隐藏一键合并
				getView().setVisible(false, "onekeymerge");
			}
			if (isRPT()) {
				// 隐藏一键合并、准则方案、RPA开始执行和查看日志
				getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa", "btn_rpa_log");
			}
			if (isCsl()) {
				// 隐藏一键合并和批量导出
				getView().setVisible(false, "onekeymerge");
				getView().setVisible(false, "btn_batchexport");
			}
			if (isFromReportQuery()) {
				// 报表查询时隐藏RPA导入、复制历史数据、多个报表合并
				getView().setVisible(false, "btn_rpadataimport", "btn_copyhis", "btn_report_merge");
			}
			getView().setVisible(isCycleTablesView(), "template_view");
			getView().setVisible(!isCycleTablesView(), "cycletable_view");
			String showOrgType = getModel().getValue("showorgtype").toString();
			getPageCache().put("showorgtype", showOrgType);
			if (!kd.bos.dataentity.utils.StringUtils.isEmpty(modelId)) {
				String currentTab = getPageCache().get("tabSelected");
				// Tab to prepare: the cached tab if any; otherwise the org tab, or, without an org
				// tree, the cycle table or template tab depending on the view.
				refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? (withoutOrgTree ? (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
						: "tabpageap_entity") : currentTab);
				refreshTree(Long.valueOf(modelId));
				refreshBillList(getF7id(null));
			}
		}
		checkGradeOrgScheme();
		// 设置导入按钮不可以用
		getView().setEnable(false, "btn_rpadataimport");
	}

	/**
	 * True only if the model has a currency member numbered "DC". Without it the form stops
	 * loading after a tip.
	 */
	private boolean dealCurrencyF7() {
		boolean dealStatus = true;
		QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", new Object[]
				{getModelId(), DimTypesEnum.CURRENCY.getNumber(),
				 "DC"});
		DynamicObject cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]
				{qf});
		if (cur == null) {
			dealStatus = false;
		}
		return dealStatus;
	}

	/**
	 * 是否是报表查询选择报表
	 */
	private boolean isFromReportQuery() {
		String used = (String) getView().getFormShowParameter().getCustomParam("used");
		return "queryreport".equals(used);
	}

	/**
	 * 是否由cwpreport场景打开
	 */
	private boolean isCWPReport() {
		String used = (String) getView().getFormShowParameter().getCustomParam("used");
		return "cwpreport".equals(used);
	}

	/**
	 * Requires a period to be set; a null period value fails here.
	 */
	protected boolean isLeafPeriod() {
		DynamicObject period = (DynamicObject) getValue("period");
		return period.getBoolean("isleaf");
	}

	private void refreshTree(Long modelid) {
		if (modelid == null) {
			DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
			if (modelDynamicObject != null) {
				modelid = modelDynamicObject.getLong("id");
			}
		}
		// On the first build, remember the current tab and its tree control key. Later calls,
		// including the empty-model branch, read the tree key from the cache.
		String currentTab = getPageCache().get("tabSelected");
		if (currentTab == null) {
			Tab tab = getControl("tabap");
			currentTab = tab.getCurrentTab();
			getPageCache().put("tabSelected", currentTab);
			getPageCache().put("treeEntity", getTabMap(currentTab).get("tree_key"));
		}
		if (modelid != null) {
			buildLeftTree(modelid, currentTab);
		} else {
			// Without a model, the tree of the current tab is emptied instead of built.
			TreeView tree = (TreeView) getControl(getPageCache().get("treeEntity"));
			tree.deleteAllNodes();
		}
	}

	private void buildLeftTree(Long modelid, String currentTab) {
		String formId = this.getView().getFormShowParameter().getFormId();
		AbstractTreeNode<Object> root = buildTreeCache(currentTab);
		if (root != null) {
			// Only these list forms store the org display names from the thread cache in the page
			// cache when the org tab is built.
			if ("tabpageap_entity".equals(currentTab) && formId != null && ("bcm_report_list".equals(formId)
					|| "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
				Map<String, String> treeCacheMap = ThreadCache.get("orgrealnames", HashMap::new);
				getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
			}
			initTree(root, currentTab);
		}
	}

	private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
		QFilter filterModel = new QFilter("model", "=", modelid);
		DynamicObjectCollection doc = null;
		if ("tabpageap_template".equals(currentTab)) {
			QFilter filterType = TemplateCatalogTypeEnum.getTemplateCalcog();
			// Users without root permission on the model get catalogs marked NO removed.
			// "permClass" is dropped first so the permission map is rebuilt for this entity rather
			// than reused from another one.
			if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid)) == false) {
				getPageCache().remove("permClass");
				PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
				List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
				filterType.and("id", "not in", noPerms);
			}
			doc = ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[]{filterModel, filterType}, "sequence");
		} else if ("tabpageap_cycletables".equals(currentTab)) {
			QFilter rootFilter = new QFilter("model", "=", modelid).and("number", "=", "root");
			// If the model check throws, only the root cycle table is returned, so the tree shows
			// just its root.
			try {
				checkmodel();
			} catch (Exception e) {
				return ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{rootFilter}, "sequence");
			}
			TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
			if (tm == null) {
				getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u6ca1\u6709\u4efb\u4f55\u7ec4\u7ec7\u6210\u5458\u6743\u9650\u3002", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
				return null;
			}

			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
			Set<Long> orgIds = getSelectedOrgIds(orgroot);
			Set<Long> orgrange = getOrgRangeBaseMember(orgIds);


			Set<Long> cycleTablesSetDisByOrg = CycleTablesServiceHelper.getCycleTablesSetDisByOrg(modelid, orgrange);
			// No cycle table is distributed to the selected org range, so return without a
			// collection (null at this point).
			if (cycleTablesSetDisByOrg == null || cycleTablesSetDisByOrg.isEmpty()) return doc;
			getExitCtReport(orgrange, cycleTablesSetDisByOrg);
			QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);


			// Same permission pruning as the template tab, but computed for cycle tables.
			if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelid)) == false) {
				getPageCache().remove("permClass");
				PermClassCache.cachePermission(getPageCache(), "bcm_cycletable", String.valueOf(getModelId()));
				List<Long> noPerms = PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex());
				qFilter.and("id", "not in", noPerms);
			}
			HashMap<String, Long> f7id = getF7id(null);
			if (f7id != null) {
				qFilter.and("scenario", "=", f7id.get("scenariof7id"));
			}
			// OR-ing the root filter keeps the root node in the result, even when permission or
			// scenario filters exclude every other cycle table.
			doc = ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{qFilter.or(rootFilter)}, "sequence");
		}
		return doc;
	}

	/**
	 * Adds to cycleTablesSetDisByOrg in place the cycle tables that already have reports for the
	 * selected orgs and scenario filter.
	 */
	private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
		HashMap<String, Long> f7id = getF7id(null);
		IDataModel dataModel = getModel();
		DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
		boolean isEcCurrency = false;
		if (currencyDyn != null) {
			// Same value as currencyDyn; only its number decides whether the currency is EC or DC.
			DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
			currencyF7model.getLong("id");
			isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		}
		Map<Long, Pair<Long, String>> orgId2CyDys = new HashMap<>(16);
		if (isEcCurrency) {
			orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(getModelId(), orgrange.stream().collect(Collectors.toList()));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[]{getFilter(f7id), new QFilter("entity", "in", orgrange)});
		if (dynamicObjects == null || dynamicObjects.isEmpty()) return;
		for (DynamicObject dyo : dynamicObjects) {
			long orgId = dyo.getLong("entity");
			if (isEcCurrency && !orgId2CyDys.isEmpty()) {
				// For EC or DC currency, skip report rows whose currency differs from the org's
				// own currency. Orgs missing from the map, or an empty map, keep every row.
				if (orgId2CyDys.containsKey(orgId) && dyo.getLong("currency") != orgId2CyDys.get(orgId).p1) {
					continue;
				}
			}
			cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
		}
	}

	private void initTree(AbstractTreeNode<Object> root, String currentTab) {
		String treeId = getPageCache().get("treeEntity");
		TreeView tree = (TreeView) getControl(treeId);
		if ("tabpageap_entity".equals(currentTab)) {
			tree.setRootVisible(false);
		} else {
			// 非组织树页签时禁用RPA导入
			getView().setEnable(false, "btn_rpadataimport");
		}
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
			treemodel.buildEntryTree(tree);
			// An empty tree is still rendered, but nothing is focused and no tab info or tree
			// cache is written.
			if (root.getChildren() == null || root.getChildren().size() == 0) {
				return;
			}
			TreeNode selectnode = findCacheNode(root, currentTab, treemodel);
			tree.focusNode(selectnode);
			// On the report list, a leaf selection disables one-key merge.
			if ("bcm_report_list".equals(getView().getEntityId()) && selectnode.isLeaf()) {
				getView().setEnable(Boolean.valueOf(false), new String[]{"onekeymerge"});
			}
			if ("tabpageap_entity".equals(currentTab)) {
				if (selectnode.isLeaf()) {
					// 组织树叶子节点才能点击RPA导入
					getView().setEnable(true, "btn_rpadataimport");
				}
				// The last TabInfo argument is true when the selected node's parent id is "0",
				// i.e. it is top level.
				getPageCache().put("orgTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
				getPageCache().put("entityselectedNodeId", selectnode.getId());
				expandAllSelected(treemodel, tree);
				// Cache the built tree under a key for each tab. The cycle table tab reads
				// "cache_treeentity" to get the org selection.
				treemodel.ache2page(getPageCache(), "cache_treeentity");
			} else if ("tabpageap_template".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treetemplate");
				getPageCache().put("tempTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_cycletables".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treecycletables");
				getPageCache().put("ctTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()), selectnode.getText(), "0".equals(selectnode.getParentid()))));
			}
		}
	}

	private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab, TreeModel<AbstractTreeNode<Object>> treemodel) {
		String selectnode = null;
		if ("tabpageap_entity".equals(currentTab)) {
			selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), isCsl(), false);
			// The selected org is the last entry of the "selectorgs" list. On first use the list
			// is seeded with the user's saved org, so later builds reuse it instead of asking
			// again.
			if (getPageCache().get("selectorgs") != null) {
				List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
				selectnode = selects.get(selects.size() - 1);
			} else {
				List<String> selectnodes = new ArrayList();
				selectnodes.add(selectnode);
				getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			}
		} else if ("tabpageap_template".equals(currentTab)) {
			selectnode = getPageCache().get("templateselectedNodeId");
		} else if ("tabpageap_cycletables".equals(currentTab)) {
			selectnode = getPageCache().get("ctselectedNodeId");
		}

		// With no remembered node, or with the root remembered, the org tab focuses the first
		// child of the root, because the root is hidden there. The other tabs focus the root
		// itself, whose parent id "0" marks it as top level.
		if (selectnode == null || selectnode.equals(root.getId())) {
			if (root.getChildren() != null && root.getChildren().size() > 0 && "tabpageap_entity".equals(currentTab)) {
				AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);

				return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
			} else {
				return new TreeNode("0", root.getId(), root.getName());
			}
		}

		// Breadth-first search for the remembered node id. The leaf flag is set from its children
		// so callers can enable leaf-only actions.
		Queue<ITreeNode<Object>> queue = new LinkedList();
		queue.add(root);

		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			List<ITreeNode<Object>> children = node.getChildren();
			if (node.getId().equals(selectnode)) {
				boolean isleaf = children == null || children.isEmpty();
				TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
				result.setLeaf(isleaf);
				return result;
			}

			if (children != null && children.size() != 0) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		// The remembered template or cycle table node is no longer in the tree, so reset the
		// cached selection to the root. The next build then starts from a node that exists.
		if (!"tabpageap_entity".equals(currentTab)) {
			getPageCache().put(isCycleTablesView() ? "ctselectedNodeId" : "templateselectedNodeId", root.getId());
		}
		return new TreeNode("0", root.getId(), root.getName());
	}

	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		if ("treeview_entity".equals(treeView.getKey()) && getPageCache().get("selectorgs") != null) {

			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
			if (treemodel.getRoot() instanceof OrgTreeNode) {
				OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
				for (String nodeid : selects) {
					OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
					if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
						// Walk up from each remembered org and expand every ancestor below the
						// root, so the selected node is visible. The root itself is never expanded
						// here, and the loop stops as soon as a parent id equals the root id.
						for (String parentid = node.getParent().getId(); !parentid.equals(root.getId()); parentid = node.getParent().getId()) {
							treeView.expand(parentid);
							node = (OrgTreeNode) node.getParent();
						}
					}
				}
			}

		} else if ("treeview_template".equals(treeView.getKey()) && getPageCache().get("templateselectedNodeId") != null
				|| "treeview_cycletables".equals(treeView.getKey()) && getPageCache().get("ctselectedNodeId") != null) {
			// The cache key follows the view type, so template and cycle table views each restore
			// their own selection.
			AbstractTreeNode<Object> treeNode = (AbstractTreeNode<Object>) treemodel
					.searchByNodeId(getPageCache().get(isCycleTablesView() ? "ctselectedNodeId" : "templateselectedNodeId"));
			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				AbstractTreeNode<Object> rootObj = (AbstractTreeNode<Object>) treemodel.getRoot();
				if (rootObj instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) rootObj;
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						// Same upward walk as for orgs: expand each ancestor of the remembered
						// template or cycle table node, stopping at the root.
						for (String parentid = tmplnode.getParent().getId(); !parentid.equals(root.getId()); parentid = tmplnode.getParent().getId()) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
						}
					}
				}
			}
		}
	}
}
