/*
 * Backs a list page of investment share relations for one consolidation model, with an
 * organisation tree on the left, a tab strip, and a bill list of relation rows. The page cache is
 * the shared state between handlers: KEY_MODEL_ID holds the model, nodeSelected holds the current
 * tree node, tabSelected holds the active tab, and selectorgs holds the recently selected node ids
 * with the newest last. When the model, scheme or display type changes, the tree is rebuilt and
 * the list is emptied. A tree click or tab switch then filters the list by the node's number, as
 * shareholder or as investee company. Toolbar items open the editor, import, export, delete,
 * refresh and report forms, and their callbacks refresh the list again.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.upgrade.InvChangeTypeUpgradeService;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * <h1>投资关系查询列表插件</h1>
 */
public class InvShareRelaListPlugin extends AbstractInvShareBasePlugin implements HyperLinkClickListener, TabSelectListener, TreeNodeClickListener, IRefreshList, ListRowClickListener {



	/**
	 * Page-cache key under which the active tab key is kept. tabSelected writes it, and list
	 * refresh, export and validation read it.
	 */
	private static final String TAB_SELECTED = "tabSelected";
	private static final String TAB_AP = "tabap";
	private static final String TAB_SHARE_HOLDER = "tab_shareholder";
	private static final String TAB_INVESTEE_COMPANY = "tab_investeecompany";
	private static final String BILLLIST_STAP = "billlistap";
	private static final String NUMBER = "number";
	private static final String NAME  = "name";

	/**
	 * Localized operation names. The delete and view labels are passed to writeOperationLog as the
	 * operation text.
	 */
	private String getOperationDel(){
		return ResManager.loadKDString("删除", "InvShareRelaListPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationView(){
		return ResManager.loadKDString("查看", "InvShareRelaListPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationDisable(){
		return ResManager.loadKDString("禁用", "InvShareRelaListPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationEnable(){
		return ResManager.loadKDString("启用", "InvShareRelaListPlugin_3", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationBtnShowall(){
		return ResManager.loadKDString("显示所有版本", "InvShareRelaListPlugin_4", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationShowlatest(){
		return ResManager.loadKDString("显示最新版本", "InvShareRelaListPlugin_5", "fi-bcm-formplugin", new Object[0]);
	}

	@Override
	public void refreshList() {

	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// Runs first, so switching tabs with no model chosen throws before the tab key is cached
		// or the list is touched.
		checkmodel();
		String tabKey = evt.getTabKey();
		this.getPageCache().put(TAB_SELECTED, tabKey);
		String selectedNodeId = this.getPageCache().get("nodeSelected");
		// Re-filters the list for the node already selected in the tree, so switching tabs never
		// needs a new tree click.
		refreshBillListByTabKey(tabKey, selectedNodeId);
		lockBtn(tabKey);
	}


	/**
	 * Add and delete work on investee companies only, so both buttons are enabled on the investee
	 * tab and disabled on every other tab.
	 */
	private void lockBtn(String tabKey) {
		IFormView view = getView();
		if (TAB_INVESTEE_COMPANY.equals(tabKey)) {
			view.setEnable(true, new String[]{"btn_addnew",
					"btn_delete"});

		} else {
			view.setEnable(false, new String[]{"btn_addnew",
					"btn_delete"});
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * Guard used by tabSelected; the model id must already be cached under KEY_MODEL_ID, or a
	 * business exception is raised.
	 */
	private void checkmodel() {
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelid)) {
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "InvShareRelaListPlugin_8", "fi-bcm-formplugin", new Object[0]));
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = this.getView().getControl("billlistap");
		// Clears the selection after the base handling, so a single click or double click leaves
		// no rows selected in the list.
		billList.clearSelection();
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		BillList billList = this.getView().getControl("billlistap");
		billList.clearSelection();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Tab item clicks, tab selection, the two search buttons, and list row clicks, double
		// clicks and hyperlinks are all routed to this plugin.
		Tab tap = (Tab) this.getControl(TAB_AP);
		tap.addItemClickListener(this);
		tap.addTabSelectListener(this);
		addClickListeners("searchbefore", "searchnext");
		BillList billList = this.getView().getControl("billlistap");
		billList.addListRowClickListener(this);
		billList.addListRowDoubleClickListener(this);
		billList.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Takes the model that UserSelectUtil restores for the "model" field. When one is found,
		// it is written to the field and the cache, and the scheme is initialised for it.
		String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		if (modelId != null) {
			this.getModel().setValue("model", modelId);
			this.getPageCache().put("KEY_MODEL_ID", modelId);
			initCslschemeValue(modelId, false);
		}
		IPageCache pageCache = this.getPageCache();
		String currentTab = pageCache.get(TAB_SELECTED);
		// Only on the first load is the tab read from the control, so a tab already cached in the
		// page is kept.
		if (currentTab == null) {
			Tab tab = (Tab) this.getControl(TAB_AP);
			currentTab = tab.getCurrentTab();
			pageCache.put(TAB_SELECTED, currentTab);
		}
		// This runs unless the id is an empty string. A null id makes refreshTree clear the tree.
		// The filter comparing 1 with 1 is never true, so the list stays empty until a node is
		// chosen.
		if (modelId == null || !StringUtils.isEmpty(modelId)) {
			refreshTree(modelId);
			refreshBillList(new QFilter("1", "!=", 1));
		}
		checkGradeOrgScheme();
		// Set after the tree is built here, so the value applies to later rebuilds until the
		// showorgtype field changes it.
		this.getPageCache().put("showorgtype", "4");
		// getModelId gives 0 when no model is set, so the debug-flag lookup still gets a number.
		boolean ishowdebug = ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isDebugInv");
		// The debug toolbar item is shown only when the model's isDebugInv parameter is true.
		this.getView().setVisible(ishowdebug, new String[]{"bar_invdebug"});

	}

	/**
	 * A non-null id rebuilds the tree for that model; a null id removes every node.
	 */
	private void refreshTree(String modelid) {
		if (modelid != null) {
			buildLeftTree(Long.valueOf(modelid));
		} else {
			TreeView tree = (TreeView) this.getControl("tree_org");
			tree.deleteAllNodes();
		}

	}

	/**
	 * 构建左侧树
	 */
	private void buildLeftTree(Long modelid) {
		// A model with no permitted members gets an empty tree instead of a root with no children.
		DynamicObjectCollection rootNodecollection = getTreeListORM(modelid);
		if (rootNodecollection == null || rootNodecollection.size() == 0) {
			TreeView tree = (TreeView) this.getControl("tree_org");
			tree.deleteAllNodes();
			return;
		}
		String showType = this.getPageCache().get("showorgtype");
		AbstractTreeNode<Object> root = null;
		root = new OrgTreeNode("root", ResManager.loadKDString("全部", "InvShareRelaListPlugin_9", "fi-bcm-formplugin", new Object[0]));
		// The root comes from TreeBuilder.getOrgCslTree, using the member rows and the cached
		// display type, and is then opened so its first level shows.
		root = TreeBuilder.getOrgCslTree(rootNodecollection, showType, false);
		root = TreeBuilder.setOpen(root);
		root.SetIsOpened(true);
		initTree(root);
	}

	/**
	 * Draws the tree, then restores the focus. The focused node id is stored both as nodeSelected
	 * and as entityselectedNodeId. The nodes along the recent-selection path are expanded, and the
	 * model is cached under cache_treeentity.
	 */
	private void initTree(AbstractTreeNode<Object> root) {
		TreeView tree = (TreeView) this.getControl("tree_org");
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
			treemodel.buildEntryTree(tree);
			// With no children there is nothing to focus, so nodeSelected keeps its earlier value.
			if (root.getChildren() == null) {
				return;
			}
			TreeNode selectnode = findCacheNode(root);
			tree.focusNode(selectnode);
			this.getPageCache().put("nodeSelected", selectnode.getId());
			this.getPageCache().put("entityselectedNodeId", selectnode.getId());
			expandAllSelected(treemodel, tree);
			treemodel.ache2page(getPageCache(), "cache_treeentity");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// A model change caches the new id, initialises the scheme and saves the user's choice. A
		// cleared model passes an empty list to propertyChangedModelUse and leaves the tree as it
		// was.
		if ("model".equals(propertyName)) {
			ChangeData[] changeSet = e.getChangeSet();
			Object newValue = changeSet[0].getNewValue();
			String modelId = null;
			if (newValue != null) {
				modelId = ((DynamicObject) newValue).getString("id");
				initCslschemeValue(modelId, false);
				this.getPageCache().put("KEY_MODEL_ID", modelId);
				UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
			} else {
				propertyChangedModelUse(new ArrayList(0));
			}
			// Only a real new model id rebuilds the tree and empties the list.
			if (StringUtils.isNotEmpty(modelId)) {
				refreshTree(modelId);
				refreshBillList(new QFilter("1", "!=", 1));
			}
		} else if ("cslscheme".equals(propertyName)) {
			// A scheme change is saved as the user's choice, and the tree is rebuilt for the
			// current model, because the tree is built per scheme.
			saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
			this.refreshTree(String.valueOf(getModelId()));
			refreshBillList(new QFilter("1", "!=", 1));
		} else if ("showorgtype".equals(propertyName)) {
			// The new display type is cached first, because buildLeftTree reads it from the cache
			// and not from the field.
			String showType = (String) getModel().getValue("showorgtype");
			getPageCache().put("showorgtype", showType);
			String modelId = getPageCache().get("KEY_MODEL_ID");
			refreshTree(modelId);
		}
	}

	private DynamicObjectCollection getTreeListORM(Long modelid) {
		// The member rows are filtered by delOrgMenberPerm before they are used. The cache entry
		// is removed first, so an empty result leaves no list from an earlier load behind.
		DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
		delOrgMenberPerm(doc, modelid);
		getPageCache().remove("delOrgMenberPerm");
		if (doc != null && doc.size() != 0) {
			// Only member numbers are cached, as a serialized list of strings.
			getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(toList(doc)));
		}
		return doc;
	}

	private List<String> toList(DynamicObjectCollection docs) {
		List<String> temp = new ArrayList<>();
		for (DynamicObject doc : docs) {
			temp.add(doc.getString("number"));
		}
		return temp;
	}

	/**
	 * Picks the node to focus. It starts from the entity saved for the user. If selectorgs is
	 * cached, the last id in that list wins instead. The chosen id is then moved to the end of
	 * selectorgs, for example from [A, B, C] with B chosen to [A, C, B]. The tree is searched
	 * breadth first for that id. A missing id, or the root's own id, falls back to the root node.
	 */
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		List<String> selects = new ArrayList<>();
		String selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
		if (this.getPageCache().get("selectorgs") != null) {
			selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
			selectnode = selects.get(selects.size() - 1);
		}
		if (!StringUtil.isEmptyString(selectnode)) {
			selects.remove(selectnode);
			selects.add(selectnode);
			this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selects));
		}
		if (selectnode == null || selectnode.equals(root.getId())) {
			return new TreeNode("0", root.getId(), root.getName());
		}
		Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
		queue.add(root);
		while (!queue.isEmpty()) {
			ITreeNode<Object> node = queue.poll();
			if (node.getId().equals(selectnode)) {
				// The parent id is passed so the view can locate the node; the text is left empty
				// because focusing needs only the ids.
				return new TreeNode(node.getParent() == null ? "" : node.getParent().getId(), node.getId(), "");
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if (children.size() == 0) {
				continue;
			}
			for (ITreeNode<Object> child : children) {
				queue.add(child);
			}
		}
		return new TreeNode("0", root.getId(), root.getName());
	}

	/**
	 * 获取所有下级成员
	 */
	public DynamicObjectCollection getChildOrgs(Long orgid) {
		QFilter qf = new QFilter("id", "=", orgid);
		DynamicObject currentOrg = QueryServiceHelper.queryOne("bcm_entitymembertree",
				"id,number,name,model,longnumber", qf.toArray());
		if (currentOrg == null) {
			return null;
		}
		String currentLongNumber = currentOrg.getString("longnumber");
		Long modelId = currentOrg.getLong("model");
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
				.and(currentAndAllSubFilter(currentLongNumber));

		return QueryServiceHelper.query("bcm_entitymembertree",
				"id,number,name,longnumber", qfBuilder.toArray(), "level");
	}

	/**
	 * Long numbers join ancestor numbers with "!". For example, "A!B" matches "A!B" itself through
	 * the equality and "A!B!C" through the prefix "A!B!%". It does not match "A!BC", because the
	 * "!" is required.
	 */
	private QFilter currentAndAllSubFilter(String longNumber) {
		return new QFilter("longnumber", "like", longNumber + "!%").or("longnumber", "=", longNumber);
	}

	/**
	 * For each recently selected id, every ancestor below the root is expanded. For example, with
	 * the chain root > X > Y > Z and Z selected, Y and X are expanded. Ids that are missing or
	 * equal to the root are skipped.
	 */
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		if (this.getPageCache().get("selectorgs") != null) {
			List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
			OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
			for (String nodeid : selects) {
				OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
				if (node == null || node.getId() == null || node.getId().equals(root.getId())) {
					continue;
				}
				String parentid = node.getParent().getId();
				while (!parentid.equals(root.getId())) {
					treeView.expand(parentid);
					node = (OrgTreeNode) node.getParent();
					parentid = node.getParent().getId();
				}
			}

		}
	}

	/**
	 * Every list filter is scoped to the cached model, and the caller's filter is added with AND.
	 * A null filter shows all rows of the model. The selection is cleared before the new filter is
	 * applied.
	 */
	private void refreshBillList(QFilter qf) {
		String model = this.getPageCache().get("KEY_MODEL_ID");
		QFilter filter = new QFilter("model", "=", LongUtil.toLong(model));
		if (qf != null) {
			filter.and(qf);
		}
		BillList billList = this.getView().getControl(BILLLIST_STAP);
		billList.clearSelection();
		billList.setFilterParameter(new FilterParameter(filter, null));
		billList.refresh();
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String selectedNodeId = (String) evt.getNodeId();
		// Without read/write rights on the clicked member, a tip is shown and the focus goes back
		// to the previously cached node. The cache and the list are left unchanged.
		if(!checkOrgMemberIsReadWrite(selectedNodeId)){
			this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限。",
					"InvRelationSearchPlugin_12",
					"fi-bcm-formplugin", new Object[0]));
			TreeView tree = (TreeView)this.getControl("tree_org");
			String nodeBeforeChange = this.getPageCache().get("nodeSelected");
			tree.focusNode(new TreeNode("", nodeBeforeChange, ""));
			return;
		}
		this.getPageCache().put("nodeSelected", selectedNodeId);
		List<String> selectnodes = new ArrayList<>();
		if (this.getPageCache().get("selectorgs") != null) {
			selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selectorgs"));
		}
		// Keeps selectorgs as a most-recent-last list with no duplicates. A re-clicked id is moved
		// to the end, which is the entry findCacheNode focuses after a rebuild.
		if (!selectnodes.contains(selectedNodeId)) {
			selectnodes.add(selectedNodeId);
		} else {
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
		}
		this.getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
		// An empty node id shows no rows; 1 is never equal to 0.
		if (selectedNodeId.isEmpty()) {
			refreshBillList(new QFilter("1", "=", 0));
			return;
		}
		String tabKey = getPageCache().get(TAB_SELECTED);
		// The clicked entity is saved as the user's choice.
		UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
		refreshBillListByTabKey(tabKey, selectedNodeId);
	}

	/**
	 * Maps the node id to its member number. On the shareholder tab the list filters on
	 * shareholder.number, and on the investee tab it filters on investeecompany.number. Any other
	 * tab adds no filter, so every row of the model is shown. An id that matches no member empties
	 * the list.
	 */
	private void refreshBillListByTabKey(String tabKey, String orgId) {
		QFilter qf = null;
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
				new QFilter("id", "=", LongUtil.toLong(orgId)).toArray());
		if (queryOne == null) {
			refreshBillList(new QFilter("1", "!=", 1));
			return;
		}
		String orgNumber = queryOne.getString("number");
		if (TAB_SHARE_HOLDER.equals(tabKey)) {
			qf = new QFilter("shareholder.number", "=", orgNumber);

		} else if (TAB_INVESTEE_COMPANY.equals(tabKey)) {
			qf = new QFilter("investeecompany.number", "=", orgNumber);
		}
		refreshBillList(qf);
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("btn_delete".equals(itemKey)) {
			delRecord();
		} else if ("btn_addnew".equals(itemKey)) {
			addNewEvent();
		} else if ("btn_conf".equals(itemKey)) {
			// Opens the change-account settings as a modal dialog and passes the cached model id.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_invchangeacctset");
			showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(showParameter);
		} else if ("btn_importinvsharerela".equals(itemKey)) {
			// Both imports are handed to invokeOperation in the base class, with the target
			// entity, the import plugin class, a title and the callback id importdataback.
			super.invokeOperation("bcm_invsharerela",
					"kd.fi.bcm.formplugin.invest.InvShareRelaImportNewPlugin",
					ResManager.loadKDString("股权关系", "InvShareRelaListPlugin_10", "fi-bcm-formplugin", new Object[0]), "importdataback");
		} else if ("btn_importinvchange".equals(itemKey)) {
			super.invokeOperation("bcm_invchangeentry", "kd.fi.bcm.formplugin.invest.InvChangeAcctImportPlugin",
					ResManager.loadKDString("权益变动", "InvShareRelaListPlugin_11", "fi-bcm-formplugin", new Object[0]), "importdataback");
		} else if (itemKey.startsWith("btn_export")) {
			// Export covers the selected node and every member below it. The cached tab key loses
			// its "tab_" prefix to become the field name, so "tab_shareholder" gives "shareholder"
			// and "tab_investeecompany" gives "investeecompany". The first number of the
			// level-sorted list is cached as export_orgnum.
			String nodeid = this.getPageCache().get("nodeSelected");
			Long orgid = LongUtil.toLong(nodeid);
			Map<String, Object> shareholder = new HashMap<>();
			DynamicObjectCollection allchilds = getChildOrgs(orgid);
			if (allchilds != null) {
				List<String> orgnumbers = allchilds.stream().map(d -> d.getString(NUMBER)).collect(Collectors.toList());
				shareholder.put(this.getPageCache().get(TAB_SELECTED).substring(4), orgnumbers);
				this.getPageCache().put("export_orgnum", orgnumbers.get(0));
			}
			// Change entries go through getInvChangeentryQFilter, which rewrites a shareholder
			// filter. Any other item starting with btn_export exports share relations.
			if ("btn_exportinvchange".equals(itemKey)) {
				super.exportData("bcm_invchangeentry", getInvChangeentryQFilter(shareholder));
			} else {
				super.exportData("bcm_invsharerela", getInvSharerelaQFilter(shareholder));
			}

		} else if ("btn_refresh".equals(itemKey)) {
			// Rebuilds the tree first. The node the tree reports as focused is then preferred over
			// the cached one for filtering the list.
			String nodeId = this.getPageCache().get("nodeSelected");
			refreshTree(getPageCache().get("KEY_MODEL_ID"));
			TreeView treeView = getControl("tree_org");
			Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
			if (Objects.nonNull(focusNode))
				nodeId = (String)focusNode.get("id");
			if (nodeId == null || nodeId.isEmpty()) {
				refreshBillList(new QFilter("1", "=", 0));
				return;
			}
			String tabKey = getPageCache().get(TAB_SELECTED);
			refreshBillListByTabKey(tabKey, nodeId);
 		} else if ("btn_ctset".equals(itemKey)) {
			// Opens the change-type list filtered to the current model. Nothing happens when no
			// model is chosen.
			DynamicObject modeldyn = (DynamicObject) this.getModel().getValue("model");
			if(modeldyn == null){
				return;
			}
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("model", modeldyn.get("id"));
			FormShowUtil.openListPage(this.getView(), "bcm_invchangetype", param);
		} else if ("bar_invdebug".equals(itemKey)){
 			// Runs InvChangeTypeUpgradeService.upgrade directly. The item is visible only when
 			// isDebugInv is on.
 			InvChangeTypeUpgradeService invChangeTypeUpgradeService = new InvChangeTypeUpgradeService();
 			invChangeTypeUpgradeService.upgrade();
		} else if ("btn_report".equals(itemKey)) {
 			// 判断是否已打开主页面
			IFormView mainPageView = this.getView().getMainView();
			// The report page id joins this page id and the model id, so each model gets one
			// report tab. If that tab already exists under the main view, it is activated instead
			// of opening a second one.
			String pageId = this.getView().getPageId()+"_"+getModelId();
			if(mainPageView != null && mainPageView.getView(pageId) != null){
				IFormView childFormView = mainPageView.getView(pageId);
				childFormView.activate();
				this.getView().sendFormAction(childFormView);
			}else{
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bcm_invereport");
				showParameter.setPageId(pageId);
				showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
				// Passes the id of the chosen scheme; the cslscheme field must hold a value at
				// this point.
				showParameter.setCustomParam("cslscheme", ((DynamicObject)this.getModel().getValue("cslscheme")).getLong("id"));
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// 获取父页面接口
				IFormView parentView = this.getView().getParentView();
				// The report opens through the parent view when there is one. sendFormAction is
				// then called so the parent processes the request in this round trip.
				if(parentView == null){
					this.getView().showForm(showParameter);
				}else{
					parentView.showForm(showParameter);
					this.getView().sendFormAction(parentView);
				}
			}
		}
	}

	/**
	 * Builds "model = current" and adds, for each map entry, "<key>.number in <numbers>". For
	 * example, {"shareholder": ["S1","S2"]} becomes model AND shareholder.number in (S1, S2).
	 */
	private QFilter[] getInvSharerelaQFilter(Map<String, Object> filterParams) {
		QFilter filterModel = new QFilter("model", "=", this.getModelId());
		for (Map.Entry<String, Object> entry : filterParams.entrySet()) {
			filterModel.and(new QFilter(entry.getKey() + ".number", "in", entry.getValue()));
		}
		return new QFilter[]{filterModel};
	}

	/**
	 * Change entries are always exported per investee company. For an investee key the numbers are
	 * filtered directly. For a shareholder key, the investee companies of the entries held by
	 * those shareholders are queried first, and their ids become the filter. Only the last map
	 * entry decides the second filter.
	 */
	private QFilter[] getInvChangeentryQFilter(Map<String, Object> filterParams) {
		QFilter filterModel = new QFilter("model", "=", this.getModelId());
		QFilter filter = null;
		for (Map.Entry<String, Object> entry : filterParams.entrySet()) {
			String key = entry.getKey();
			filter = new QFilter(key + ".number", "in", entry.getValue());
			if ("shareholder".equals(key)) {
				DynamicObjectCollection investeecompany = QueryServiceHelper.query("bcm_invchangeentry",
						"investeecompany", new QFilter[]{filter, filterModel});
				List<String> param = new ArrayList<>();
				for (DynamicObject temp : investeecompany) {
					param.add(temp.getString("investeecompany"));
				}
				filter = new QFilter("investeecompany", "in", param);
			}
		}
		return new QFilter[]{filterModel, filter};
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
	{
		super.closedCallBack(closedCallBackEvent);

		// Only the editor opened by addNewEvent uses this action id. When it closes, the list is
		// re-filtered for the cached node and tab.
		if(StringUtils.equalsIgnoreCase(closedCallBackEvent.getActionId(),"bcm_invsharechange"))
		{
			String nodeId = this.getPageCache().get("nodeSelected");
			if (nodeId.isEmpty()) {
				refreshBillList(new QFilter("1", "=", 0));
				return;
			}
			String tabKey = getPageCache().get(TAB_SELECTED);
			refreshBillListByTabKey(tabKey, nodeId);
		}

	}
	/**
	 * 新增按钮点击触发
	 */
	private void addNewEvent() {
		// Validation may set this recorder to true, and that switches the editor to view-only.
		Recorder<Boolean> isOnlyView = new Recorder(false);
		if (!validatorNode(isOnlyView)) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		// The page id joins this page id, the model id and the node id, giving one editor page per
		// model and company.
		showParameter.setPageId(getView().getPageId()+getPageCache().get("KEY_MODEL_ID")+getPageCache().get("nodeSelected"));
		showParameter.setFormId("bcm_invsharechange");
		showParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		showParameter.setCustomParam("investeecompany", getPageCache().get("nodeSelected"));
		showParameter.setCloseCallBack(new CloseCallBack(this,"bcm_invsharechange"));
		Long icId = Long.valueOf(getPageCache().get("nodeSelected"));
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "storagetype,copyfrom",
				new QFBuilder("id", "=", icId).toArray());
		String storagetype = dy.getString("storagetype");
		// A shared member stores its data under the member it was copied from, so existence checks
		// use copyfrom. A copyfrom of 0 means there is no base member, and a business exception is
		// raised.
		if (StorageTypeEnum.SHARE.index.equals(storagetype)) {
			icId = dy.getLong("copyfrom");
			if (icId == 0L) {
				throw new KDBizException(ResManager.loadKDString("该成员不存在存储类型为存储或者动态计算的基本成员，请检查维度信息。",
						"InvShareRelaListPlugin_13", "fi-bcm-formplugin", new Object[0]));
			}
		}
		boolean isInvestDataExit = QueryServiceHelper.exists("bcm_invsharerela",
				new QFilter[]{new QFilter("investeecompany", "=", icId)});
		boolean isInvestCTDataExit = QueryServiceHelper.exists("bcm_invchangeentry",
				new QFilter[]{new QFilter("investeecompany", "=", icId)});
		// Read-only rights force VIEW. Otherwise the status is ADDNEW when neither share relations
		// nor change entries exist for the company, and EDIT when either exists.
		if (isOnlyView.getRecord()) {
			showParameter.setStatus(OperationStatus.VIEW);
		} else {
			if (!isInvestDataExit && !isInvestCTDataExit) {
				showParameter.setStatus(OperationStatus.ADDNEW);
			} else {
				showParameter.setStatus(OperationStatus.EDIT);
			}
		}
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);

	}

	/**
	 * Checks run in order: a model must be cached, then a node must be cached. The shareholder tab
	 * is refused. The member must be an independent legal entity whose number is not "Entity".
	 * Failing any check shows a tip and returns false. Read-only rights do not fail the check;
	 * they only mark the recorder.
	 */
	private boolean validatorNode(Recorder<Boolean> isOnlyView) {
		IPageCache cache = this.getPageCache();
		String model = cache.get("KEY_MODEL_ID");
		String node = cache.get("nodeSelected");
		String tab = cache.get(TAB_SELECTED);
		if (model == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvShareRelaListPlugin_14", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (node == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择被投资单位。", "InvShareRelaListPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree",
				"id,isleaf,number,storagetype,isindependentorg",
				new QFilter("id", "=", LongUtil.toLong(node)).toArray());
		if (TAB_SHARE_HOLDER.equals(tab)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择被投资单位。", "InvShareRelaListPlugin_15", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (!queryOne.getBoolean("isindependentorg") || queryOne.getString(NUMBER).equals("Entity")) {
			this.getView().showTipNotification(ResManager.loadKDString("被投资公司必须为独立法人公司！", "InvShareRelaListPlugin_16", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (checkOrgMemberIsOnlyRead(this.getPageCache().get("nodeSelected"))) {
			isOnlyView.setRecord(true);
		}
		return true;
	}

	/**
	 * 删除所有投资关系
	 */
	private void delRecord() {
		// Only asks for confirmation; the deletion happens in confirmCallBack under the btn_delete
		// callback id.
		this.getView().showConfirm(ResManager.loadKDString("确定删除当前节点所有投资关系？", "InvShareRelaListPlugin_17", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("btn_delete"));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
			case "btn_delete":
				MessageBoxResult result = evt.getResult();
				// After a Yes, the share relations and the change entries are deleted where the
				// investee company's number equals the selected member's number, within the
				// current model only. The deletion is then logged, and the list is redrawn.
				if (result == MessageBoxResult.Yes) {
					String selectId = this.getPageCache().get("nodeSelected");
					DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name",
							new QFilter("id", "=", LongUtil.toLong(selectId)).toArray());
					// A cached node id that matches no member raises an error before anything is
					// deleted.
					if (queryOne == null) {
						throw new KDBizException(ResManager.loadKDString("无操作记录。", "InvShareRelaListPlugin_18", "fi-bcm-formplugin", new Object[0]));
					}
					QFilter modelQF = new QFilter("model", "=", this.getModelId());
					DeleteServiceHelper.delete("bcm_invsharerela",
							new QFilter("investeecompany.number", "=", queryOne.get(NUMBER)).and(modelQF).toArray());
					DeleteServiceHelper.delete("bcm_invchangeentry",
							new QFilter("investeecompany.number", "=", queryOne.get(NUMBER)).and(modelQF).toArray());
					writeOperationLog(getOperationDel(), queryOne.getString(NUMBER), queryOne.getString(NAME), getOperationStstusSuccess());
					this.getView().updateView("billlistap");
				}
				break;
			default:

		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Opens the editor for the node cached in the tree, not for the clicked row. The clicked
		// row's shareholder is used only for the view log entry.
		addNewEvent();
		ListSelectedRow currentRow = ((BillListHyperLinkClickEvent)event).getCurrentRow();
		QFilter qcf =new QFilter("id", "=", currentRow.getPrimaryKeyValue());
		DynamicObject data = QueryServiceHelper.queryOne("bcm_invsharerela", "shareholder.name,shareholder.number", new QFilter[] {qcf});
		if (null != data) {
			writeOperationLog(getOperationView(), data.getString("shareholder.number"), data.getString("shareholder.name"),
					getOperationStstusSuccess());
		}
	}

	@Override
	public long getModelId() {
		DynamicObject modelDyn = (DynamicObject)this.getModel().getValue("model");
		return modelDyn == null ? 0L : modelDyn.getLong("id");
	}
}
