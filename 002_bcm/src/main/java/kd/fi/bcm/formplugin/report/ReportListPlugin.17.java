package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

	/**
	 * 刷新列表
	 */
	@Override
	public void refreshList() {
		// Reloads the list with the F7 ids currently selected on the page.
		refreshBillList(getF7id(null));
	}

	private boolean withoutOrgTree = false;

	private Map<Long, List<String>> getChklogMessageMap() {
        List<Object> selectIdList = new ArrayList<>(); //list集合，存储的选择行的Id
        BillList billlistap  = (BillList) this.getView().getControl("billlistap"); //取列表控件，获取选中行
        ListSelectedRowCollection cos  = billlistap.getSelectedRows();
        for(ListSelectedRow listSelectedRow:cos){
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        String selectFields = "entity.name,template.number,template.name,report.id,template.id";
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),selectFields,
                new QFilter[] {new QFilter("id", "in", selectIdList)});
        // Keyed by template.id, so a later row with the same template replaces an earlier one, and
        // LinkedHashMap keeps query order. Each value holds entity name, template number, template
        // name and report id, in that order.
        Map<Long, List<String>> map = new LinkedHashMap<>(load.size());
        for (DynamicObject dynamicObject : load) {
            List<String> list=new ArrayList<>();
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getLong("template.id"),list);
        }
		return map;
	}

	private HashMap<String,ArrayList<Object>> getlogMessageMap() {
		ArrayList selectIdList = new ArrayList(); //list集合，存储的选择行的Id
		BillList billlistap  = (BillList) this.getView().getControl("billlistap"); //取列表控件，获取选中行
		ListSelectedRowCollection cos  = billlistap.getSelectedRows();
		for(ListSelectedRow listSelectedRow:cos){
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
		// Values here are ordered entity name, report id, number, name, which differs from
		// getChklogMessageMap.
		HashMap<String, ArrayList<Object>> map = new HashMap<>();
		for (DynamicObject dynamicObject : load) {
			ArrayList<Object> list=new ArrayList<>();
			list.add(dynamicObject.getString("entity.name"));
			list.add(dynamicObject.getString("report.id"));
			// In the cycle-table view, a row with template.id 0 is a cycle-table row. It is keyed
			// by cycletable.id and gets a fifth element, "cycletable", as a marker.
			if (isCycleTablesView() && dynamicObject.getLong("template.id") == 0){
				//cycle tables
				list.add(dynamicObject.getString("cycletable.number"));
				list.add(dynamicObject.getString("cycletable.name"));
				list.add("cycletable");
				map.put(dynamicObject.getString("cycletable.id"), list);

				// Each template picked under that cycle table also gets its own entry, keyed by
				// its tree node id. These entries have four elements and no marker.
				Set<Long> templateIdSet = getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));
				if (templateIdSet != null && !templateIdSet.isEmpty()) {
					TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
					if (treeModel != null) {
						templateIdSet.forEach(id -> {
							ArrayList<Object> list1 = new ArrayList<>(10);
							list1.add(dynamicObject.getString("entity.name"));
							list1.add(dynamicObject.getString("report.id"));
							TemplateTreeNode nodeId = (TemplateTreeNode) treeModel.searchByNodeId(Long.toString(id));
							list1.add(nodeId.getNumber());
							list1.add(nodeId.getName());
							map.put(nodeId.getId(), list1);
						});
					}
				}
			} else {
				list.add(dynamicObject.getString("template.number"));
				list.add(dynamicObject.getString("template.name"));
				map.put(dynamicObject.getString("template.id"), list);
			}

		}
		return map;

	}


	/**
	 * 列表行双击事件，打开报表处理页面
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// 弹出页面
		openMultTabReportProcessPage(getSelectTemplates(true));
		// Cancelled so only the report processing page opens on double-click.
		evt.setCancel(true);
	}

	/**
	 * 选择列表时对相关按钮的控制
	 */
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		Object[] PKS = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		// The selected keys are kept in the page cache so later requests can read them.
		this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
		// 是否包含只读组织
		boolean isContainReadOnlyOrg = false;
		boolean hasCommit = false;
		boolean hasPCCommit = false;
		BillList billList = (BillList) this.getView().getControl("billlistap");
		Set<Long> ids =
				ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
		if (evt.getListSelectedRowCollection().size() > 0) {
			QFilter filter = new QFilter("id", "in", ids);
			DynamicObject[] tpls = QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(),
					new QFilter[] {filter}).toArray(new DynamicObject[0]);
			if (tpls != null && tpls.length > 0) {
				for (DynamicObject dy : tpls) {
					// One read-only org is enough to disable the buttons, so the scan stops at the
					// first one.
					if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
						isContainReadOnlyOrg = true;
						break;
					}
				}
				Set<Long> orgIds = new HashSet<>(16);
				for (DynamicObject dy : tpls) {
					orgIds.add(dy.getLong("entity.id"));
				}
				HashMap<String, Long> F7idMap = getF7id(null);
				if (null != F7idMap) {
					Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"), orgIds,
							F7idMap.get("scenariof7id"), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// hasCommit is true if any selected org's flow is submitted, and hasPCCommit
					// likewise for the PC flow.
					hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getFlow().isSubmit()){
							return true;
						}
						return false;
					});
					hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getPcFlow().isSubmit()){
							return true;
						}
						return false;
					});

					DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
					String currencyNum = currencyF7model.getString("number");
					Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id").longValue(), orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// Only the org the HashSet yields first is compared. With several orgs
					// selected, set order decides which currency that is.
					String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");

					// For DC, EC or the org's own currency, the buttons follow the org's submit
					// status.
					if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
						this.getView().setEnable(!hasCommit,
								new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_return",
										"baritemap_submit", "baritemap_checkup", "btn_delete", "btn_ybcarried",
										"btn_copyhis", "onekeymerge", "btn_report_merge" });
					}
					// 上级币种与当前币种一致时，按上级提交状态控制按钮
					DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]),
							F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// This check runs after the one above. When both apply, the parent-currency
					// submit status decides the final state. It applies only when level is 3 or
					// more.
					if(org.getInt("level") >= 3){
						String parentCurrencyNum = org.getString("currency.number");
						if (parentCurrencyNum.equals(currencyNum)) {
							this.getView()
									.setEnable(!hasPCCommit,
											new String[] { "baritemap_ok", "baritemap_cancel", "baritemap_return",
													"baritemap_submit", "baritemap_checkup", "btn_delete",
													"btn_ybcarried", "btn_copyhis", "onekeymerge",
													"btn_report_merge" });
						}
					}
				}
			}
		}
		// Skipped once something is submitted, so buttons disabled above are not enabled again.
		if (!hasCommit) {
			setBtnEnable(!isContainReadOnlyOrg);
		}
		// 存在组织分配只读按钮
		if (evt.getListSelectedRowCollection().size() > 0) {
			// ids holds list-row keys, not org ids. Only one row's org is checked for versioning
			// read-only.
			Optional<Long> orgId = ids.stream().findFirst();
			if (orgId.isPresent()) {
				QFilter filter = new QFilter("id", "=", orgId.get());
				DynamicObject tpl = QueryServiceHelper.queryOne(billList.getEntityType().getName(), "entity.id",
						new QFilter[] {filter});
				if (tpl == null) {
					return;
				}
				DynamicObject org = BusinessDataServiceHelper.loadSingle(tpl.getLong("entity.id"),
						"bcm_entitymembertree");
				// 是否是版本分配只读
				if (!hasCommit && !isContainReadOnlyOrg && org != null) {
					boolean isReadOnlyByOrgVersioning = EntityVersioningUtil.isLiquidation(org, this.getModelId(),
							((DynamicObject) this.getModel().getValue("year")).getString("id"),
							((DynamicObject) this.getModel().getValue("period")).getString("id"));
					setBtnEnable(!isReadOnlyByOrgVersioning);
				}
			}
		}
	}

	/**
	 * 校验所选项目是否满足要求
	 */
	private void checkmodel() {
		checkmodel(true);
	}

	/**
	 * 单据检验
	 * 
	 * @param needOrg
	 *            是否需要验证组织
	 */
	private void checkmodel(boolean needOrg) {
		// Checks run in a fixed order: model, scenario, year, period, then org. The first missing
		// value throws.
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		if (kd.bos.dataentity.utils.StringUtils.isEmpty(modelid)) {
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
		}
		IDataModel dataModel = this.getModel();
		DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
		if (scenceDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
		}

		DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
		if (yearDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择财年。", "ReportListPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}

		DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
		if (periodDyn == null) {
			throw new KDBizException(ResManager.loadKDString("请选择期间。", "ReportListPlugin_80", "fi-bcm-formplugin", new Object[0]));
		}

		if (needOrg) {
			DynamicObject orgDyn = getSelectedEntity();
			if (orgDyn == null) {
				throw new KDBizException(ResManager.loadKDString("请选择组织。", "ReportListPlugin_81", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 按名称搜索树节点并定位
	 *
	 */
	private void searchMember(String text, boolean isentity) {
		List<String> list = new ArrayList<>(10);
		TreeView  treeView;
		TreeModel<? extends AbstractTreeNode<Object>> treeModel;
		if (isentity) {
			treeView = this.getControl("treeview_entity");
			treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		} else if (isCycleTablesView()) {
			treeView = this.getControl("treeview_cycletables");
			treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		} else {
			treeView = this.getControl("treeview_template");
			treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treetemplate");
		}
		if (treeModel == null) {
			return;
		}

		ITreeNode root = (ITreeNode) treeModel.getRoot();
		List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
				p -> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
		for (AbstractTreeNode<Object> node : lists) {
			list.add(node.getId());
		}
		if (list.size() > 0) {
			if (isentity) {
				// Stores the matching ids for this tree and resets the focus index to the first
				// match.
				this.getPageCache().put("llist", SerializationUtils.toJsonString(list));
				this.getPageCache().put("lfocus", "0");
			} else if (isCycleTablesView()) {
				this.getPageCache().put("clist", SerializationUtils.toJsonString(list));
				this.getPageCache().put("cfocus", "0");
			} else {
				this.getPageCache().put("rlist", SerializationUtils.toJsonString(list));
				this.getPageCache().put("rfocus", "0");
			}
			String focusnode = list.get(0);
			ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
			String parentId = parent == null ? null : parent.getId();
			treeView.focusNode(new TreeNode(parentId, focusnode, ""));
			treeView.treeNodeClick(parentId, focusnode);

			// 逐级展开上级节点
			while (parentId != null) {
				String temp = parentId;
				treeView.expand(temp);
				if(treeModel.searchByNodeId(temp).getParent() == null){
					break;
				}
				parentId = treeModel.searchByNodeId(temp).getParent().getId();
			}
		} else {
			this.getPageCache().remove("llist");
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 遍历树获取树节点
	 */
	public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		Queue<ITreeNode<Object>> result = new LinkedList<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			result.add(node);
			List<ITreeNode<Object>> children = node.getChildren();
			if (children.size() != 0) {
				for (ITreeNode<Object> child : children) {
					queue.add(child);
				}
			}
		}
		return result;
	}

	/**
	 * 删除分配表中不属于组织范围内的成员
	 */
	private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
		// Entries with a null or empty set are dropped. retainAll changes the caller's sets in
		// place, and a kept entry may end up empty.
		Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
		distributeMap.forEach((p, v) -> {
			if (v == null || v.size() == 0) {
				return;
			}
			v.retainAll(orgRangeBaseMember);
			distributeMapTemp.put(p, v);
		});
		return distributeMapTemp;
	}

	/**
	 * 取当前公司下的基础成员id
	 */
	private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds) {
		// Never returns null. When no member of the range is in allOrgIds, the result is an empty
		// set.
		Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
		// if empty then null pointer
		if (realOrgIdSet == null) {
			return new HashSet(16);
		}
		return realOrgIdSet;
	}

	/**
	 * 取当前公司下的基础成员id
	 */
	private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds) {
		// The cache key is fixed and does not include allOrgIds. Within one thread cache, a second
		// call with other ids gets the first result. Returns null when nothing matches.
		return (Set<Long>) ThreadCache.get("getOrgRangeBaseMember", () -> {
			Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
			Set<Long> realOrgIdSet = new HashSet<>(16);
			for (Long orgId : selectOrgIdSet) {
				if (allOrgIds.contains(orgId)) {
					realOrgIdSet.add(orgId);
				}
			}
			if (realOrgIdSet.isEmpty()) {
				return null;
			}
			return realOrgIdSet;
		});
	}

	private Set<Long> getOrgRange() {
		// Without an org tree, the range is just the selected entity.
		if (withoutOrgTree) {
			return Sets.newHashSet(getSelectedEntity().getLong("id"));
		}
		Set<Long> orgRange = new HashSet<>();

		String scope_cache = (String) this.getValue("combofield");

		TabInfo orgTabInfo = this.getTabInfo("orgTabInfo");
		long selectOrgId = orgTabInfo.id; // 存入的是组织 member Id
		// Scope "me" takes only the selected org, "alllevel" the node and all its descendants, and
		// "allleaf" only its leaf descendants. Any other scope takes the direct children only.
		if (StringUtil.equals("me", scope_cache)) {
			orgRange.add(selectOrgId);
			return orgRange;
		}
		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		OrgTreeNode root = (OrgTreeNode) tm.getRoot();

		ITreeNode<Object> treeNode = root.getTreeNode(selectOrgId + "", 99);
		if ("alllevel".equals(scope_cache)) {
			if (treeNode != null) {
				getAllChildren(treeNode, orgRange);
			}
		} else if ("allleaf".equals(scope_cache)) {
			if (treeNode != null) {
				getAllLeafChildren(treeNode, orgRange);
			}
		} else {
			List<ITreeNode<Object>> children = treeNode.getChildren();
			children.forEach(e -> {
				orgRange.add(ConvertUtil.convertStrToLong(e.getId()));
			});
		}
		return orgRange;
	}

	public void getAllChildren(ITreeNode<Object> root, Set<Long> set) {
		// Adds every visited node and its direct children. Overlaps are absorbed by the Set.
		root.iterate(999, v -> {
			set.add(ConvertUtil.convertStrToLong(v.getId()));
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					set.add(ConvertUtil.convertStrToLong(child.getId()));
				}
			}
		});
	}

	public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set) {
		// Collects leaves only. The start node counts as well if it is itself a leaf.
		root.iterate(999, v -> {
			if (v.isLeaf()) {
				set.add(ConvertUtil.convertStrToLong(v.getId()));
			}
			if (!v.isLeaf()) {
				List<ITreeNode<Object>> children = v.getChildren();
				for (Iterator<ITreeNode<Object>> iterator = children.iterator(); iterator.hasNext();) {
					ITreeNode<Object> child = iterator.next();
					if (child.isLeaf()) {
						set.add(ConvertUtil.convertStrToLong(child.getId()));
					}
				}
			}
		});

	}

	public TabInfo getTabInfo(String tabKey) {
		String tabCache = this.getPageCache().get(tabKey);
		if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(tabCache)) {
			return (TabInfo) SerializationUtils.fromJsonString(tabCache, TabInfo.class);
		}
		// With nothing cached for this tab, a fresh TabInfo is built for the current view.
		return new TabInfo(isCycleTablesView());
	}

	private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
		// 缓存选中状态
		boolean isSelectRoot;
		if ("treeview_template".equals(treeviewId) || "treeview_cycletables".equals(treeviewId)) {
			Map<String, String> tabMap = getTabMap("treeview_template".equals(treeviewId) ?
					"tabpageap_template" :  "tabpageap_cycletables");
			TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(getPageCache(), tabMap.get("cache_key"));
			AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
			// For template trees the stored flag is the negation of isIstemplate. For the org tree
			// it is whether the node has no parent.
			isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
			if (isSelectRoot && isShowCTStatus()) {
				// show template status when a template node is selected
				this.getModel().setValue("combofield_ct", "templatestatus");
			}
			// The id "root" is stored as 0, since Long.parseLong would throw on it.
			this.getPageCache().put("treeview_template".equals(treeviewId) ? "tempTabInfo" : "ctTabInfo", SerializationUtils
					.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0 : Long.parseLong(selectedNodeId),
					tempNode.getName(), !isSelectRoot)));
		} else {
			TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
			OrgTreeNode orgNode = (OrgTreeNode)orgTreeModel.searchByNodeId(selectedNodeId);
			// A node missing from the cached org tree leaves orgTabInfo unchanged.
			if (orgNode == null) {
				return;
			}
			isSelectRoot = orgNode.getParent() == null;
			this.getPageCache().put("orgTabInfo", SerializationUtils
					.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0
							: Long.parseLong(selectedNodeId),
							orgNode.getFinalname(), isSelectRoot)));

		}

	}

}
