/*
 * Drives a beginning-of-year carry list form: a tree of organisation members for the chosen model,
 * scenario, year, period and consolidation scheme on one side, and a grid on the other with one
 * row per organisation under the focused tree node, showing carry status and the default or
 * special source accounts. Clicking a tree node records it in the page cache ("focusnodeid" and
 * "selectorgs"). refreshEntryEntity reads those keys through getOrgNumbers, then loads saved
 * bcm_carryentity records or builds placeholder rows. Permission checks on tree and row clicks
 * hide the carry button or drop read-only rows from the selection. The carry button opens a modal
 * confirm form for the selected organisations, and the parameter button opens the carry map
 * settings in a tab. A name search over the cached tree keeps a match list and a cursor in the
 * page cache for previous/next stepping.
 */
package kd.fi.bcm.formplugin.carry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class BeginYearCarryListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, RowClickEventListener{
	
	private static final String ctl_treeviewap = "treeviewap";         //树容器
	private static final String entryentity = "entryentity";          //创建的实体
	private static final String ctl_model = "model";           //模型
	private static final String ctl_scene = "scenario";           //场景
	private static final String ctl_year = "year";           //年
	private static final String ctl_period = "period";           //期间
	private static final String ctl_alllevel = "alllevel";           //所有层级
	private static final String ctl_directlevel = "directlevel";           //一级下级
	private static final String cache_showorgtype = "showorgtype";
	private static final String selectorgs = "selectorgs";           // ，缓存选择的组织
	private static final String cache_treeorg = "cache_treeentity";         // 树组织的pagecache
	/**
	 * Model plus the three dimensions; afterCreateNewData reads the user's current F7 selection
	 * for each of these keys.
	 */
	private static final List<String> f7KEYS= Arrays.asList(ctl_model,ctl_scene,ctl_year,ctl_period);
	/**
	 * Dimensions that default to single leaf-member F7s and whose changes are first passed to
	 * propertyChangedDimUse.
	 */
	private static final List<String> dimKeys= Arrays.asList(ctl_scene,ctl_year,ctl_period);
	/**
	 * Page-cache key for the JSON map of F7 key to selected id, written once in
	 * afterCreateNewData.
	 */
	private static final String f7CACHEKEY="f7Cache";
	/**
	 * Page-cache key for the JSON list of node ids matched by the last search; LFOCUS holds the
	 * current index into that list as a string.
	 */
	protected static final String ROWLLIST="llist";
	protected static final String LFOCUS="lfocus";
	/**
	 * Action id given to the carry map tab's close callback; closedCallBack only reacts to
	 * "carry_confirm".
	 */
	private static final String CARRYYEAR_CALLBACK = "carry_callback";
	/**
	 * Page-cache flag set to "1" by getOrgNumbers when a non-manager's org list contains a
	 * read-only member; entryRowClick reads it to refuse select-all.
	 */
	private static final String HAVE_ONLY_READ_ORG = "hasOnlyReadOrg";
    
	@Override
	public void initialize() {
		super.initialize();
		// Scenario, year and period are all mapped to LEAF, so their F7 pickers offer single leaf
		// members only.
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		//以下维度默认供选单值
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar clicks go to itemClick; the two search arrow buttons are handled in click.
		addItemClickListeners("toolbarap");
		TreeView treeView = this.getControl(ctl_treeviewap);
		treeView.addTreeNodeClickListener(this);
		addClickListeners("searchbefore","searchnext");
		Search sl = this.getControl("searchap");
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// An empty query also clears the stored match list, so the previous/next buttons
				// then ask for a search first.
				if (event.getText() == null || "".equals(event.getText())) {
					getPageCache().put(ROWLLIST, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				// The text is lowercased and trimmed here; searchMember lowercases again when
				// comparing against node names.
				searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true);
			}
		});
		EntryGrid entryGrid = this.getControl(entryentity);
		entryGrid.addRowClickListener(this);//点击分录监听
		// Lets packageData rewrite the display text of grid cells before they are sent to the
		// client.
		EntryGrid billList = this.getView().getControl(entryentity);
		billList.addPackageDataListener(this::packageData);
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		// Only the "orgname" basedata column is rewritten: its display text is looked up by the
		// row's org number in "treeCacheMap", which initTree copies from the thread cache
		// "orgrealnames".
		if (BasedataEdit.class.isAssignableFrom(e.getSource().getClass())) {
			String key = ((BasedataEdit) e.getSource()).getKey();
			if ("orgname".equals(key)) {
				Map<String,String> treeCacheMap = (Map)ObjectSerialUtil.deSerializedBytes(getPageCache().get("treeCacheMap"));
				DynamicObject org = (DynamicObject) e.getRowData().get("orgnumber");
				if(null != org) {
					e.setFormatValue(treeCacheMap.get(org.getString("number")));
				}
			}
		}
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Restores the user's last scenario, year and period before the tree is built, because the
		// tree and grid depend on them.
		this.refreshBillByUserSelect(dimKeys, false);
		Map<String,Object> f7KeyMap=new HashMap<>();
		/*
		 * 构建f7缓存数据
		 */
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if(!StringUtils.isEmpty(modelId)) {
			// Fills the consolidation scheme value for the model before the tree is built from it.
			initCslschemeValue(modelId,false);
			for(String key:f7KEYS) {
				String f7id = UserSelectUtil.getF7SelectId(getView(), key);
				if(!StringUtils.isEmpty(f7id)) {
					f7KeyMap.put(key, f7id);
				}
			}
		}
		/*
		 * 缓存单选的下拉选择数据
		 */
		getPageCache().put(f7CACHEKEY,SerializationUtils.toJsonString(f7KeyMap));
		this.refreshTree(modelId);
		checkGradeOrgScheme();
		// refreshTree has just stored the focused node; the carry button is shown only when that
		// org is read-write and not read-only.
		String orgNodeId = getPageCache().get("focusnodeid");
		if(!StringUtil.isEmptyString(orgNodeId)){
			if(this.checkOrgMemberIsReadWrite(orgNodeId) && !this.checkOrgMemberIsOnlyRead(orgNodeId)){
				this.setBtnVisible(true);
			}else{
				this.setBtnVisible(false);
			}
		}
		// Carrying is enabled only when the model has both the audit-trail and the change-type
		// dimension; propertyChanged repeats this check after each change.
		if(isExistAuditTrailDimension() && isExistChangeTypeDimension()){
			this.getView().setEnable(true,"btn_carry");
		}else{
			this.getView().setEnable(false,"btn_carry");
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String selectId = evt.getNodeId().toString();
		// Without member permission the method stops before touching the cache, so the grid keeps
		// showing the previously focused organisation.
		if(!this.checkOrgMemberIsReadWrite(selectId)){
			this.setBtnVisible(false);
			this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "BeginYearCarryListPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<String> selectnodes = new ArrayList<>();
		if(getPageCache().get(selectorgs)!=null) {
			selectnodes= (List<String>)ObjectSerialUtil
					.deSerializedBytes(getPageCache().get(selectorgs));
		}
		// Every clicked id is appended, duplicates included; findCacheNode refocuses the last one
		// and expandAllSelected expands the path to each one after a tree rebuild.
		selectnodes.add(selectId);
		getPageCache().put(selectorgs, ObjectSerialUtil.toByteSerialized(selectnodes));
		getPageCache().put("focusnodeid", selectId);
		// The grid is rebuilt for the new focus first, and button visibility then follows the
		// clicked org's read-only state.
		this.refreshEntryEntity();
		if(this.checkOrgMemberIsOnlyRead(selectId)){
			this.setBtnVisible(false);
		}else{
			this.setBtnVisible(true);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		DynamicObjectCollection dynCol = this.getModel().getEntryEntity(entryentity);
		if (null != dynCol && !dynCol.isEmpty()){
			int row = evt.getRow();
			EntryGrid entryGrid = this.getControl(entryentity);
			int[] nowSelectRows = entryGrid.getSelectRows();
			List<Integer> selectRowList = new ArrayList<>(nowSelectRows.length);
			for(int selectRow : nowSelectRows){
				selectRowList.add(selectRow);
			}
			// Handles a single clicked row when not every row is selected. Clicking a read-only
			// org removes just that row from the selection. Example: rows {0,2,3} selected and row
			// 2 is read-only, so {0,3} is reselected with row 0 focused; if no rows remain, the
			// selection is cleared.
			if(row >= 0 && nowSelectRows.length != dynCol.size()){
				String orgId = ((DynamicObject) dynCol.get(row).get("orgnumber")).getString("id");
				if(this.checkOrgMemberIsOnlyRead(orgId)){
					this.setBtnVisible(false);
					List<Integer> newSelectRowList = new ArrayList<>(selectRowList);
					newSelectRowList.removeIf(rowIndex -> rowIndex == row);
					if(newSelectRowList.size() > 0){
						int[] selectRowArray = new int[newSelectRowList.size()];
						for(int i=0;i<selectRowArray.length;i++){
							selectRowArray[i] = newSelectRowList.get(i);
						}
						entryGrid.selectRows(selectRowArray, selectRowArray[0]);
					}else{
						entryGrid.selectRows(-1);
					}
					this.getView().showTipNotification(ResManager.loadKDString("当前成员为只读权限，请重新选择。", "BeginYearCarryListPlugin_11", "fi-bcm-formplugin", new Object[0]));
				}else{
					this.setBtnVisible(true);
				}
			}
			// A full selection is undone when getOrgNumbers flagged a read-only org, so a
			// select-all can never include read-only members.
			if(nowSelectRows.length == dynCol.size() && this.getPageCache().get(HAVE_ONLY_READ_ORG) != null){
				int[] selectRowArray = new int[0];
				entryGrid.selectRows(selectRowArray, -1);
				this.getView().showTipNotification(ResManager.loadKDString("有部分成员为只读权限，无法全选。", "BeginYearCarryListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 设置按钮是否可见的属性
	 * @param visible
	 */
	private void setBtnVisible(boolean visible){
		this.getView().setVisible(visible,"btn_carry");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "btn_carry":
				this.showCarryMap();
				break;
			case "btn_refresh":
				// Rebuilds the tree and, through initTree, the grid, keeping the cached focus.
				this.refreshTree(String.valueOf(this.getModelId()));
				break;
			case "btn_param":
				this.showParamForm();
			default:
				break;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Selection cache written in afterCreateNewData; a model change clears this deserialized
		// copy.
		Map<String,Object> f7KeyMap= (Map<String,Object>)SerializationUtils.fromJsonString(this.getPageCache().get(f7CACHEKEY), Map.class);
		// A false result from propertyChangedDimUse ends handling here, so neither the refresh
		// below nor the carry-button check runs.
		if(dimKeys.contains(key)) {
			ChangeData []data = e.getChangeSet();
			DynamicObject newValue = (DynamicObject)data[0].getNewValue();
			Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, true);
			if(!isSureReturn){
				return;
			}
		}
		switch (key) {
			case ctl_model:
				// Resets the dimension fields for the new model and drops the click history, so
				// nodes of the old model are not refocused when the tree is rebuilt.
				propertyChangedModelUse(dimKeys);
				f7KeyMap.clear();
				getPageCache().put(selectorgs, null);
				String modelid = this.getPageCache().get("KEY_MODEL_ID");
				initCslschemeValue(modelid,false);
				this.refreshTree(modelid);
				this.refreshEntryEntity();
				break;
			case ctl_period:
			case ctl_year:
			case ctl_scene:
				refreshTree(this.getPageCache().get("KEY_MODEL_ID"));
				this.refreshEntryEntity();
				break;
			case ctl_alllevel:
				// All-levels and direct-level are kept mutually exclusive; getOrgNumbers checks
				// all-levels first, and when neither is set it returns no organisations.
				if((boolean) this.getModel().getValue(ctl_alllevel)) {
					this.getModel().setValue(ctl_directlevel, false);
				}
				this.refreshEntryEntity();
				break;
			case ctl_directlevel:
				if((boolean) this.getModel().getValue(ctl_directlevel)) {
					this.getModel().setValue(ctl_alllevel, false);
				}
				this.refreshEntryEntity();
				break;
			case cache_showorgtype:
				// Stored in the page cache because initTree reads the show type from there rather
				// than from the model.
				String showType = (String) this.getModel().getValue(cache_showorgtype);
				getPageCache().put(cache_showorgtype, showType);
				this.refreshTree(this.getPageCache().get("KEY_MODEL_ID"));
				break;
			case "cslscheme":
				// Persists the user's scheme choice before the tree, which depends on it, is
				// rebuilt.
				this.saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
				this.refreshTree(this.getPageCache().get("KEY_MODEL_ID"));
				this.refreshEntryEntity();
			default:
				break;
		}
		if(this.isExistAuditTrailDimension() && this.isExistChangeTypeDimension()){
			this.getView().setEnable(true,"btn_carry");
		}else{
			this.getView().setEnable(false,"btn_carry");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void searchMember(String text, boolean isentity) {
		TreeView treeView = this.getControl(ctl_treeviewap);
		// Restores the tree model that initTree stored with ache2page; it is null before any tree
		// has been built.
		TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel
				.toTreeModel(getPageCache(), cache_treeorg);
		if (treeModel == null) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		ITreeNode root = treeModel.getRoot();
        // Case-insensitive substring match on node names across every descendant of the root, in
        // the order seekAllChildrenIf returns them.
        List<? extends AbstractTreeNode<Object>> lists = treeModel.seekAllChildrenIf(root.getId(),
                p-> p.getName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));

        List<String> list = new ArrayList<>(lists.size());
        for(AbstractTreeNode<Object> node : lists) {
        	list.add(node.getId());
        }

		// Stores the matches and resets the cursor to 0, then focuses and clicks the first match
		// so the grid follows it.
		if (list.size() > 0) {
			getPageCache().put(ROWLLIST, SerializationUtils.toJsonString(list));
			getPageCache().put(LFOCUS, "0");
			String focusnode = list.get(0);
			ITreeNode<Object> parent = ((AbstractTreeNode) treeModel.searchByNodeId(focusnode)).getParent();
			String parentId = parent == null ? null : parent.getId();
			treeView.focusNode(new TreeNode(parentId, focusnode, ""));
			treeView.treeNodeClick(parentId, focusnode);
			String temp;
			// Walks from the match's parent up to the top node, expanding each ancestor so the
			// focused node is visible.
			while (parentId != null) {
				temp = parentId;
				treeView.expand(temp);
				if (((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent() == null)
					break;
				parentId = ((AbstractTreeNode) treeModel.searchByNodeId(temp)).getParent().getId();
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Moves the search cursor one step back or forward through the stored match list. Example:
		// with 3 matches and the cursor at 2, "next" only shows the last-item tip and leaves the
		// cursor unchanged.
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			String parentId = null;
			String temp = null;
			int rowCount = 0;
			TreeView treeView = this.getControl(ctl_treeviewap);
			TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
			String rowcache = getPageCache().get(ROWLLIST);
			String count = getPageCache().get(LFOCUS);
			if (count != null)
				rowCount = Integer.parseInt(count);
			if (rowcache == null) {
				getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "BeginYearCarryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// The ids are written as strings by searchMember; String.valueOf below handles either
			// element type.
			List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
			if ("searchbefore".equals(key)) {
				if (0 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "BeginYearCarryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					--rowCount;
				}
			} else if ("searchnext".equals(key)) {
				if (rowList.size() - 1 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "BeginYearCarryListPlugin_3", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					++rowCount;
				}
			}

			String focusnode = String.valueOf(rowList.get(rowCount));
			ITreeNode focusTreeNode = treeModel == null ? null : treeModel.searchByNodeId(focusnode);
			// The match may no longer exist once the tree has been rebuilt for other settings; the
			// stale list is then dropped and a new search is requested.
			if (focusTreeNode == null) {
				getPageCache().put(ROWLLIST, null);
				getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "BeginYearCarryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			if ("searchbefore".equals(key) || "searchnext".equals(key)) {
				// The cursor is saved only once the target node is known to exist.
				this.getPageCache().put(LFOCUS, String.valueOf(rowCount));
			}
			ITreeNode<Object> parent = focusTreeNode.getParent();
			parentId = parent == null ? null : parent.getId();

			treeView.focusNode(new TreeNode(parentId, focusnode, ""));
			treeView.treeNodeClick(parentId, focusnode);
			// Same ancestor expansion as in searchMember, so the stepped-to node is visible.
			while (parentId != null) {
				temp = parentId;
				treeView.expand(temp);
				if (treeModel.searchByNodeId(temp).getParent() == null)
					break;
				parentId = treeModel.searchByNodeId(temp).getParent().getId();
			}

			return;
		}
	}
	/**
	 * Delegates to initTree, which takes the model from getModelId().
	 */
	public void refreshTree(String modelId) {
		this.initTree();
	}


	private void initTree() {
		// getOrgNodes fills need2RemoveNodes, and createRootOrgTreeNode uses it together with the
		// cached show type to build the permitted tree; a null root means the user has no org
		// permission in this view.
		long modelId = this.getModelId();
		Map<String, List<Long>> need2RemoveNodes = new HashMap<>();
		List<IDNumberTreeNode> orgNodes = this.getOrgNodes(modelId, null, need2RemoveNodes);
		String showType = this.getPageCache().get(cache_showorgtype);
		OrgTreeNode rootTreeNode = this.createRootOrgTreeNode(modelId, need2RemoveNodes, orgNodes, showType, false, false);
		if(rootTreeNode == null){
			this.getView().showTipNotification(ResManager.loadKDString("在该组织视图下,当前用户没有任何组织成员权限。", "BeginYearCarryListPlugin_5", "fi-bcm-formplugin", new Object[0]));
			this.clearTree();
			return;
		}
		// Caches the display names that packageData substitutes in the grid's org name column.
		if(ThreadCache.exists("orgrealnames")) {
			this.getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
		}
		rootTreeNode.SetIsOpened(true);
		TreeView tree = this.getControl(ctl_treeviewap);
		TreeModel<AbstractTreeNode<Object>> treemodel =  new TreeModel((ITreeNode)rootTreeNode);
		((TreeModel) treemodel).buildEntryTree(tree);
		// The focus must be stored and the tree model cached before refreshEntryEntity runs,
		// because getOrgNumbers reads both "focusnodeid" and the cached tree.
		TreeNode findCacheNode = this.findCacheNode((AbstractTreeNode) rootTreeNode);
		tree.focusNode(findCacheNode);
		this.getPageCache().put("focusnodeid", findCacheNode.getId());
		treemodel.ache2page(getPageCache(), cache_treeorg);
		this.refreshEntryEntity();
		// Expands the paths to previously clicked nodes; the root itself is hidden afterwards.
		this.expandAllSelected(treemodel,tree);
		tree.setRootVisible(false);
	}
	
	private TreeView clearTree() {
		TreeView tree = this.getControl(ctl_treeviewap);
		if(tree != null) {
			tree.deleteAllNodes();
		}
		return tree;
	}

	
	private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
		// Focus priority: the last clicked id in "selectorgs" overrides "focusnodeid", which
		// overrides the org saved for the user in guide-page settings.
		String selectnode= this.getPageCache().get("focusnodeid");
		if(StringUtil.isEmptyString(selectnode)) {
			selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), getUserId(), getModelId(), false, false);
		}
		if(getPageCache().get(selectorgs)!=null) {
			List<String> selects= (List<String>)ObjectSerialUtil
					.deSerializedBytes(getPageCache().get(selectorgs));
			selectnode = selects.get(selects.size()-1);
		}
		// With no selection, or when the root itself is selected, the root is returned with "0" as
		// its parent id.
		if(selectnode == null || selectnode.equals(root.getId())) {
			return new TreeNode("0", root.getId(), root.getName());
		}
		// Breadth-first search for the selected id; the returned node carries its parent id so the
		// view can locate it.
		Queue<ITreeNode<Object>> queue = new LinkedList<>();
		// 首先把根节点添加进入队列
		queue.add(root);
		while (!queue.isEmpty()) {
			// 每一次从队头拿一个节点，如果有子节点就把子节点入队，队尾
			ITreeNode<Object> node = queue.poll();
			if(node.getId().equals(selectnode)) {
				return new TreeNode(node.getParent().getId(), node.getId(), "");
			}
			List<ITreeNode<Object>> children = node.getChildren();
			if(children.size()!=0) {
				queue.addAll(children);
			}
		}
		// An id that is not in the rebuilt tree, for example from another scheme, falls back to
		// the root.
		return new TreeNode("0", root.getId(), root.getName());
	}

	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel,TreeView treeView){
		// Gathers the click history plus the current focus; ids missing from the tree are skipped
		// and the root needs no expansion.
		List<String> selects = new ArrayList<>();
		if(getPageCache().get(selectorgs)!=null) {
			selects= (List<String>)ObjectSerialUtil
					.deSerializedBytes(getPageCache().get(selectorgs));
		}
		String focusid = getPageCache().get("focusnodeid");
		if(!StringUtil.isEmptyString(focusid)) {
			selects.add(focusid);
		}
		OrgTreeNode root = (OrgTreeNode)treemodel.getRoot();
		for(String nodeid : selects) {
			OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
			if (node != null && node.getId() != null) {
				if (node.getId().equals(root.getId())){
					continue;
				}
				String parentid = node.getParent().getId();
				// Expands each ancestor below the root, climbing one level per pass until the
				// parent is the root.
				while (!parentid.equals(root.getId())) {
					treeView.expand(parentid);
					node = (OrgTreeNode) node.getParent();
					parentid = node.getParent().getId();
				}
			}
		}
	}

	private void refreshEntryEntity() {
		// Without all four of model, scenario, year and period the grid is emptied and the focus
		// cleared, so getOrgNumbers is never called with missing conditions.
		if(this.getModel().getValue(ctl_model) == null ||
				this.getModel().getValue(ctl_scene) == null ||
				this.getModel().getValue(ctl_year) == null ||
				this.getModel().getValue(ctl_period) == null){
			this.getPageCache().put("focusnodeid",null);
			this.getModel().deleteEntryData(entryentity);
			return;
		}
		// getOrgNumbers throws a business exception when no tree node is focused.
		List<String> selectorgs = this.getOrgNumbers();
		if(selectorgs.size() == 0){
			this.getModel().deleteEntryData(entryentity);
		} else {
			DynamicObject[] carryRows = buildCarryRows();
			// beginInit/endInit keep the bulk row fill from firing field change events; the view
			// is then updated once.
			this.getModel().beginInit();
			this.getModel().deleteEntryData(entryentity);
			this.getModel().batchCreateNewEntryRow(entryentity, carryRows.length);
			String defaultScene = ((DynamicObject) this.getModel().getValue(ctl_scene)).getString("name");
			String yearNumber = ((DynamicObject) this.getModel().getValue(ctl_year)).getString("number");
			String modelNum=MemberReader.findModelNumberById(this.getModelId());
			// Account text needs the previous fiscal year and its last period, both resolved by
			// number within the model.
			Optional<String> lastYear = PeriodUtils.getLastYear(modelNum, yearNumber);
			
			Optional<String> endPeriod = PeriodUtils.getLastPeriod(modelNum,yearNumber, "M_M01", true);
			for(int i=0; i < carryRows.length; i++){
				DynamicObject dyObj = carryRows[i];
				Object org = dyObj.get("org");
				this.getModel().setValue("orgnumber",org,i);
				this.getModel().setValue("orgname", org, i);
				this.getModel().setValue("carrystatus", dyObj.get("carrystatus"),i);
				this.getModel().setValue("modifier", dyObj.get("modifier"),i);
				this.getModel().setValue("modifydate", dyObj.get("modifydate"),i);
				// Status "0" marks placeholder rows from buildCarryRows that have never been
				// carried; they get no account text.
				if(dyObj.getString("carrystatus").equals("0")){
					continue;
				}
				// Without a previous year no account text is written; without a last period the
				// default period stays null unless the record stores one.
				if(lastYear.isPresent()) {
					String defaultPeriod = null;
					if (endPeriod.isPresent()) {
						defaultPeriod= MemberReader.findPeriodMemberByNum(modelNum, endPeriod.get()).getName();
					}
					setAccountStr(defaultScene, MemberReader.findFyMemberByNum(modelNum, lastYear.get()).getName(), defaultPeriod, dyObj, i);
				}
			}
			this.getModel().endInit();
			this.getView().updateView(entryentity);
		}
	}

	private void setAccountStr(String defaultScene, String year, String defaultPeriod, DynamicObject dyObj, int i) {
		// Builds the grid's account summary. Example: scene "S", year "FY1", period "P12" and no
		// special entries give "默认：S_FY1_P12;"; each special entry adds the account name with its
		// scope, then "_" and its period, with entries joined by commas.
		StringBuilder sb = new StringBuilder();
		DynamicObjectCollection dyns = dyObj.getDynamicObjectCollection("entryentity");
		// Scene and period saved on the carry record replace the defaults passed in.
		if (StringUtils.isNotEmpty(dyObj.getString("lastscene.name"))) {
			defaultScene = dyObj.getString("lastscene.name");
		}
		if (StringUtils.isNotEmpty(dyObj.getString("lastperiod.name"))) {
			defaultPeriod = dyObj.getString("lastperiod.name");
		}
		sb.append(ResManager.loadKDString("默认：", "BeginYearCarryListPlugin_14", "fi-bcm-formplugin", new Object[0]))
				.append(defaultScene).append("_").append(year).append("_")
				.append(defaultPeriod).append(";");
		if (dyns.size() != 0) {
			sb.append(ResManager.loadKDString("特殊：", "BeginYearCarryListPlugin_15", "fi-bcm-formplugin", new Object[0]));
			for (DynamicObject dyn : dyns) {
				IDNumberTreeNode member = MemberReader.findMemberById(this.getModelId(),
						"bcm_accountmembertree", dyn.getLong("account.id"));
				RangeEnum.buildScopeShowName(sb, member.getName(), dyn.getInt("scope"));
				// Drops the final character that buildScopeShowName leaves, so the period can be
				// appended straight after the scope text.
				sb = new StringBuilder(sb.substring(0, sb.length() - 1));
				String entryPeriod = defaultPeriod;
				if (dyn.getDynamicObject("sourceperiod") !=  null) {
					// The source period applies to this entry only; entries without one use the
					// row default.
					entryPeriod = dyn.getDynamicObject("sourceperiod").getString("name");
				}
				sb.append("_").append(entryPeriod).append(",");
			}
			// Removes the trailing comma after the last special entry.
			sb = new StringBuilder(sb.substring(0, sb.length() - 1));
		}
		this.getModel().setValue("account", sb.toString(), i);
	}
	
	private  DynamicObject[] getCarriedData() {
		// Sorted newest first; buildCarryRows relies on this order to keep only the most recent
		// record per org.
		return BusinessDataServiceHelper.load("bcm_carryentity", getSelector(), getCarryFilter().toArray(), "modifydate desc");
	}

	private DynamicObject[] buildCarryRows(){
		DynamicObject[] carried = getCarriedData();

		// Maps org id to the index of its first, and therefore newest, carry record. Example:
		// records 0 and 1 both for org 5 keep index 0.
		Map<String, Integer> orgindexMap = new HashMap<>(carried.length);

		for(int y=0; y < carried.length; y++){
			String orgId = ((DynamicObject)carried[y].get("org")).getString("id");
			/*
			 * 数据错误导致同一成员有多条时，只取第一条（最近修改）的数据
			 */
			if(StringUtils.isNotEmpty(orgId)&&orgindexMap.get(orgId)!=null) {
				continue;
			}
			orgindexMap.put(orgId, y);
		}

		// The grid order follows the org list, not the order of the loaded records.
		List<String> allOrgids = getOrgNumbers();
		Map<String, String> map = getCondition();
		DynamicObject[] dyns = new DynamicObject[allOrgids.size()];
		int i = 0;
		for(String orgid : allOrgids){
			Integer temp = orgindexMap.get(orgid);//index temp
			if(temp != null)
				dyns[i] = carried[temp];
			else {
				// Organisations with no saved record get an unsaved placeholder with the current
				// conditions and status "0".
				DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
				carryObj.set("model",map.get("model"));
				carryObj.set("scene", map.get("scene"));
				carryObj.set("year", map.get("year"));
				carryObj.set("period",map.get("period"));
				carryObj.set("org", BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", 
						new QFilter("id", "=", LongUtil.toLong(orgid)).toArray()));

				carryObj.set("carrystatus","0");  
				dyns[i] = carryObj;
			}
			i++;
		}
		return dyns;
	}

	private QFBuilder getCarryFilter() {
		// Loads carry records for the current model, scenario, year and period, restricted to the
		// organisations shown in the grid.
		Map<String, String> map = getCondition();
		QFBuilder qfb = new QFBuilder();
		qfb.add("model", "=", LongUtil.toLong(map.get("model")));
		qfb.add("scene", "=", LongUtil.toLong(map.get("scene")));
		qfb.add("year", "=", LongUtil.toLong(map.get("year")));
		qfb.add("period", "=", LongUtil.toLong(map.get("period")));
		qfb.add("org", "in", LongUtil.toLongList(getOrgNumbers()));
		return qfb;
	}


	private List<String> getOrgNumbers() {
		// Returns the ids of the organisations the grid should list for the focused node; an empty
		// focus is a user error.
		String focusNodeId = this.getPageCache().get("focusnodeid");
		if(StringUtils.isEmpty(focusNodeId)) {
			throw new KDBizException(ResManager.loadKDString("请选择需要年结的组织行。", "BeginYearCarryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
		}
		// The member lookup is memoised in the thread cache under the node id.
		DynamicObject focusOrg = (DynamicObject) ThreadCache.get(focusNodeId, () -> {
			return QueryDimensionServiceHelper.getMemMsgById(focusNodeId, "bcm_entitymembertree");
		});
		// The entity dimension's own top member, or an unknown id, lists no organisations.
		if(null == focusOrg
				|| DimTypesEnum.ENTITY.getNumber().equals(focusOrg.getString("number"))) {
			return new ArrayList<>();
		}
		TreeModel<? extends AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), cache_treeorg);
		if (treeModel == null) {
			getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
			return new ArrayList<>();
		}
		List<? extends AbstractTreeNode<Object>> treeNodes = null;
		// All-levels uses seekChildrenByGivenNode and direct-level uses seekChildrenIf with an
		// always-true predicate; with neither box checked the list is empty.
		if((boolean) this.getModel().getValue(ctl_alllevel)) {
			treeNodes = treeModel.seekChildrenByGivenNode(focusNodeId, true);
		} else if ((boolean) this.getModel().getValue(ctl_directlevel)) {
			treeNodes = treeModel.seekChildrenIf(focusNodeId, true, node -> true);
		}
		if (treeNodes == null || treeNodes.isEmpty()) {
			return new ArrayList<>();
		}
		List<String> orgIds = new ArrayList<>(treeNodes.size());
		// Model managers get every id without a permission check, and the read-only flag is left
		// as it is.
		if (this.isModelManager(this.getModelId())){
			for (AbstractTreeNode<Object> treeNode : treeNodes) {
				String orgId = treeNode.getId();
				if(null != orgId && !orgId.isEmpty()){
					orgIds.add(orgId);
				}
			}
			return orgIds;
		}
		// Read-only organisations are still listed so they show in the grid; only the flag records
		// that one exists.
		boolean hasOnlyReadOrg = false;
		Map<String, Integer> permMapFromCache = this.getPermMapFromCache();
		for (AbstractTreeNode<Object> treeNode : treeNodes) {
			String orgId = treeNode.getId();
			if(null != orgId && !orgId.isEmpty()){
				Integer permNum = permMapFromCache.get(orgId);
				if(permNum != null && permNum.equals(PermEnum.READONLY.getValue())){
					hasOnlyReadOrg = true;
				}
				orgIds.add(orgId);
			}
		}
		if(hasOnlyReadOrg){
			this.getPageCache().put(HAVE_ONLY_READ_ORG, "1");
		}else{
			this.getPageCache().remove(HAVE_ONLY_READ_ORG);
		}
		return orgIds;
	}

	private String getSelector() {
		// Fields loaded for each carry record, including the sub-entry used by setAccountStr for
		// special accounts.
		List<String> selector = new ArrayList<>();
		selector.add("model");
		selector.add("scene");
		selector.add("lastscene");
		selector.add("year");
		selector.add("period");
		selector.add("lastperiod");
		selector.add("org");
		selector.add("carrystatus");
		selector.add("modifier");
		selector.add("modifydate");
		selector.add("entryentity.account");
		selector.add("entryentity.scope");
		selector.add("entryentity.sourceperiod");
		return String.join(",", selector);
	}
	

	private Map<String, String> getCondition() {
		// Ids are returned as strings and converted with LongUtil by callers; callers run only
		// after refreshEntryEntity has checked that all four values are set.
		Map<String,String>  map =  new HashMap<>();
		map.put("model", ((DynamicObject)this.getModel().getValue(ctl_model)).getString("id"));
		map.put("scene", ((DynamicObject)this.getModel().getValue(ctl_scene)).getString("id"));
		map.put("year", ((DynamicObject)this.getModel().getValue(ctl_year)).getString("id"));
		map.put("period", ((DynamicObject)this.getModel().getValue(ctl_period)).getString("id"));
		return map;
	}

	/**
	 * Matches rows by org number rather than id, and only those whose given status field equals
	 * "A".
	 */
	public QFilter[] getPeriodQFilter(Long model, List<String> orgNumbers, Long scenario, Long year, String statusField) {
		QFilter qfModel = new QFilter("model", "=", model);
		QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
		QFilter qfScenario = new QFilter("scenario", "=", scenario);
		QFilter qfYear = new QFilter("year", "=", year);
		QFilter qfStatus = new QFilter(statusField, "=", "A");
		return new QFilter[]{qfModel, qfOrg, qfScenario, qfYear, qfStatus};
	}

	
	private void showCarryMap() {
		// Validates the selection, finds the previous fiscal year and opens the modal carry
		// confirm form for the selected rows.
		EntryGrid grid = this.getView().getControl(entryentity);
		if(getModel().getValue(ctl_scene) == null || getModel().getValue(ctl_year) == null ||
				getModel().getValue(ctl_period) == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景、财年和期间。", "BeginYearCarryPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}
		Long year = ((DynamicObject)this.getModel().getValue(ctl_year)).getLong("id");
		// The year's dseq orders fiscal years; the previous year is the FY-numbered member of this
		// model with the largest dseq below it.
		DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] {new QFilter("id","=",year)});
		if(yearobj==null) {
			throw new KDBizException(ResManager.loadKDString("当前所选财年不存在。", "BeginYearCarryPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
		QFilter  seqqfilter = new QFilter("dseq","<",yearobj.get("dseq"));
		QFilter  modelqfilter = new QFilter("model","=",this.getModelId());
		QFilter  numberqf = new QFilter("number","like","FY%");
		DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id",
				new QFilter[] {seqqfilter,modelqfilter,numberqf}, "dseq desc",1);
		if (lastyearobj == null || lastyearobj.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// At least one grid row must be selected.
		int[] rows = grid.getSelectRows();
		if (rows.length == 0){
			throw new KDBizException(ResManager.loadKDString("请选择需要年结的组织行。", "BeginYearCarryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
		}
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity(entryentity);
		List<String> orgids = new ArrayList<>(rows.length);
		List<String> orgNumbers = new ArrayList<>(rows.length);
		if(dyncol.isEmpty()) {
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		Map<String, String> orgIdMap = new HashMap<>(16);
		Map<String, String> orgNumberMap = new HashMap<>(16);
		// Collects id, number and name of each selected row's org; the name maps go to the confirm
		// form Base64-serialized.
		for(int row : rows) {
			String orgId = ((DynamicObject) dyncol.get(row).get("orgnumber")).getString("id");
			String orgNumber = ((DynamicObject) dyncol.get(row).get("orgnumber")).getString("number");
			String orgName = ((DynamicObject) dyncol.get(row).get("orgnumber")).getString("name");
			orgids.add(orgId);
			orgNumbers.add(orgNumber);
			orgIdMap.put(orgId, orgName);
			orgNumberMap.put(orgNumber, orgName);
		}
		// Numbers are de-duplicated only for the period query.
		orgNumbers = orgNumbers.stream().distinct().collect(Collectors.toList());
		Long model = ((DynamicObject) this.getModel().getValue(ctl_model)).getLong("id");
		Long scenario = ((DynamicObject)this.getModel().getValue(ctl_scene)).getLong("id");
		QFilter[] qFilters = getPeriodQFilter(model, orgNumbers, scenario, year, "datastatus");
		// Only when model parameter CM012 is on are the selectable periods limited to those open
		// in every selected organisation.
		boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity", "id, orgnumber, datastatus, entrystatus, period.number", qFilters);
		if (isEnable) {
			// 取所选组织共同开启的期间
			Map<String, Set<String>> orgPeriodNums = new HashMap<>(16);
			// Groups the open period numbers by org number.
			for (DynamicObject periodDyn : doc) {
				String orgNumber = periodDyn.getString("orgnumber");
				orgPeriodNums.putIfAbsent(orgNumber, new HashSet<>());
				orgPeriodNums.get(orgNumber).add(periodDyn.getString("period.number"));
			}


			// Every selected organisation must have at least one open period row, otherwise the
			// operation stops.
			if (orgPeriodNums.size() != orgNumbers.size()) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的组织中不存在开启的期间，无法进行操作。", "BeginYearCarryListPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Set<String> includes = new HashSet<>();
			boolean isStartCal = false;
			// Intersects the sets: the first set seeds the result and each later one is retained
			// into it, stopping early once it is empty. Example: {M01,M02} and {M02,M03} give
			// {M02}.
			for (Set<String> value : orgPeriodNums.values()) {
				if (isStartCal && includes.size() == 0) {
					break;
				}
				if (!isStartCal) {
					includes = value;
					isStartCal = true;
					continue;
				}
				includes.retainAll(value);
			}

			if (includes.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("选择的组织中不存在开启的期间，无法进行操作。", "BeginYearCarryListPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			formShowParameter.setCustomParam("periods", SerializationUtils.toJsonString(includes));
		}
		formShowParameter.setFormId("bcm_carryconfirm_multi");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID",this.getModelId());
		formShowParameter.setCustomParam("bcm_scenemembertree", scenario);
		formShowParameter.setCustomParam("bcm_fymembertree", year);
		formShowParameter.setCustomParam("bcm_periodmembertree", ((DynamicObject)this.getModel().getValue(ctl_period)).getLong("id"));
		formShowParameter.setCustomParam("orgids", orgids);
		formShowParameter.setCustomParam("orgIdMap", SerializationUtils.serializeToBase64(orgIdMap));
		formShowParameter.setCustomParam("orgNumberMap", SerializationUtils.serializeToBase64(orgNumberMap));
		formShowParameter.setCustomParam("lastyearid", lastyearobj.get(0).getLong("id"));
		// For a single organisation the confirm form also receives the cached "account" value and
		// that row's account summary text.
		if(orgids.size()==1) {
			formShowParameter.setCustomParam("account", this.getPageCache().get("account"));
			formShowParameter.setCustomParam("accountStr", this.getModel().getValue("account", rows[0]));
		}
		// closedCallBack refreshes the grid when this form returns data.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
		this.getView().showForm(formShowParameter);
	}
	  
	private void showParamForm() {
		// Opens the carry map settings for the model, scenario and year, reusing an open settings
		// tab when there is one.
		if(this.getModel().getValue(ctl_scene) == null || this.getModel().getValue(ctl_year) == null) {
			throw new KDBizException(ResManager.loadKDString("请选择情景和财年。", "BeginYearCarryPlugin_12", "fi-bcm-formplugin", new Object[0]));
		}
		Long model =  ((DynamicObject)this.getModel().getValue(ctl_model)).getLong("id");
		Long scenario =  ((DynamicObject)this.getModel().getValue(ctl_scene)).getLong("id");
		Long year = ((DynamicObject)this.getModel().getValue(ctl_year)).getLong("id");
		// Finds the previous fiscal year the same way showCarryMap does; the first fiscal year has
		// none.
		DynamicObject yearObj = BusinessDataServiceHelper.loadSingle("bcm_fymembertree", "dseq", 
				new QFilter[] {new QFilter("id","=",year)});
		QFBuilder builder = new QFBuilder("model","=",getModelId());
		builder.and("dseq","<",yearObj.get("dseq")).and("number","like","FY%");
		DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree", "id",
				builder.toArray(), "dseq desc",1);
		if(lastyearobj==null || lastyearobj.size()== 0) {
			this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		IFormView childView=null;
		String pageId ="";
		// Without a main view a random page id is used; with one, the id is tied to the main page
		// so a single settings tab is reused per main page.
		pageId = "carrymap"+UUID.randomUUID().toString().replaceAll("-", "");
		if(mainPageView!=null) {
			 pageId = "carrymap"+mainPageView.getPageId();
			 childView=mainPageView.getView(pageId);
		}

		// An already open tab is activated instead of opening a second one.
		if(childView != null) {
			childView.activate();
			this.getView().sendFormAction(childView);
		}else {
			QFilter qfmodel = new QFilter("model", "=", model);
			QFilter qfscenario = new QFilter("scenario", "=", scenario);
			QFilter qfyear = new QFilter("year", "=", year);
			// An existing carry map for this model, scenario and year opens in edit mode,
			// otherwise a new one is created.
			DynamicObject carryobj = QueryServiceHelper.queryOne("bcm_carrymap", "id",
					new QFilter[] {qfmodel,qfscenario, qfyear });
			BaseShowParameter basecarrymap= new BaseShowParameter();
			basecarrymap.setFormId("bcm_carrymap");
			if(carryobj != null) {
				basecarrymap.setPkId(carryobj.getLong("id"));
				basecarrymap.setStatus(OperationStatus.EDIT);
			}else {
				basecarrymap.setStatus(OperationStatus.ADDNEW);
			}
			basecarrymap.setCaption(ResManager.loadKDString("年初结转设置", "BeginYearCarryListPlugin_13", "fi-bcm-formplugin", new Object[0]));        
			basecarrymap.setCustomParam("KEY_MODEL_ID", model);
			basecarrymap.setCustomParam("scenario", scenario);
			basecarrymap.setCustomParam("year", year);
			basecarrymap.setCustomParam("lastyear", lastyearobj.get(0).getLong("id"));
			basecarrymap.setPageId(pageId);
			basecarrymap.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			basecarrymap.getOpenStyle().setTargetKey("_submaintab_");
			basecarrymap.setCloseCallBack(new CloseCallBack(this, CARRYYEAR_CALLBACK));
			
			// Without a main view the form is shown from this view; otherwise it is shown from the
			// parent view and the action is sent to the parent.
			if(mainPageView==null) {
				this.getView().showForm(basecarrymap);
			}else {
				parentView.showForm(basecarrymap); 
				this.getView().sendFormAction(parentView);
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Only a confirm form that returned data counts as a completed carry; the grid is then
		// reloaded so the new status shows.
		if ("carry_confirm".equals(actionId) && evt.getReturnData() != null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "BeginYearCarryPlugin_9", "fi-bcm-formplugin", new Object[0]));
			this.refreshEntryEntity();
		}
	}
}
