/*
 * Shows a model's organisation members as a tree, rebuilt when the year, period or cslscheme field
 * changes, and lets the user search the tree and step through the matches. buildTreeByCslschemeId
 * queries bcm_entitymembertree and filters the rows by version. It takes the first row as the
 * root, links the rest through expandNextLevel and assember, and stores the tree as JSON under
 * cacheTree in the page cache. The search box passes the cacheTree, treeList and treeFocus keys to
 * SearchUtil.searchMember. click reads treeList as a Base64 list of matches and treeFocus as the
 * current index, and highlights each step in blue. Rebuilding the tree clears treeList, so the
 * step buttons show a prompt until a new search is made.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.SearchUtil;

/**
 * <组织维度成员树视图>
 *
 */
public class DimensionOrgView extends AbstractBaseListPlugin {

	private static final String tree = "tree";
	private static final String cacheTree = "cacheTree";
	/**
	 * Year and period are set up in initialize as single-member F7 fields of the LEAF type.
	 */
	private final static List<String> dimKeys = Arrays.asList("year", "period");

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 将体系ID放入页面缓存
		getPageCache().put("KEY_MODEL_ID",
				(String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// Maps each key in dimKeys to SingleF7TypeEnum.LEAF before the F7 setup, so year and
		// period use the same picker type.
		Map<String, SingleF7TypeEnum> dimTypes = new HashMap<>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, dimTypes);
		initSingleMemberF7(dimTypes);
	}

	/**
	 * 注册事件监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册按钮点击事件
		addClickListeners("searchbefore", "searchnext");
		IFormView view = getView();
		IPageCache pageCache = getPageCache();
		TreeView treeView = (TreeView) getControl(tree);
		// 成员搜索功能
		final Search sl = (Search) getControl("searchap");
		sl.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				// An empty or null entry drops earlier matches from treeList, so the step buttons
				// then show their prompt instead of moving.
				if (event.getText() == null || "".equals(event.getText())) {
					pageCache.put("treeList", null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				} else {
					// The text is lower-cased with the English locale and trimmed, so " HQ "
					// becomes "hq"; the cacheTree, treeList and treeFocus keys let the helper work
					// on the same page-cache entries that click reads.
					SearchUtil.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), true,
							view, pageCache, treeView, cacheTree, treeList, treeFocus);
				}
			}

		});
		BasedataEdit scheme = (BasedataEdit) this.getControl("cslscheme");
		// Registers this plugin so that beforeF7Select can filter the scheme picker.
		scheme.addBeforeF7SelectListener(this);
	}

	/**
	 * 单选维度成员F7选择根据动态设置过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String cslSchemeKey = "cslscheme";
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(cslSchemeKey)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent
					.getFormShowParameter();
			// Limits the scheme picker to rows of the current model whose nodetype is '1'; other
			// F7 fields keep the base-class handling.
			QFilter filter = new QFilter("model", "=", getModelId());
			filter.and("nodetype", "=", '1');
			showParameter.getListFilterParameter().setFilter(filter);
		}
	}

	/**
	 * 已选中的TreeNode节点
	 */
	protected static final String treeList = "treeList";
	/**
	 * 点击上向和下向按钮的焦点
	 */
	protected static final String treeFocus = "treeFocus";

	/**
	 * 点击上一个查找、下一个查找
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			Object obj = getPageCache().get(treeList);
			if (obj == null) {
				getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。",
						"DimensionOrgView_0", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			List<TreeNode> rowList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64((String) obj);
			// treeFocus is the index of the highlighted match in rowList; with three matches and
			// focus 2, next shows the last-item tip, while previous moves the focus to 1.
			int rowCount = Integer.parseInt(getPageCache().get(treeFocus));
			if ("searchbefore".equals(key)) {
				if ((0 == rowCount)) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。",
							"DimensionOrgView_1", "fi-bcm-formplugin", new Object[0]));
					return;
				} else {
					rowCount = rowCount - 1;
				}
			} else {
				if (rowList.size() - 1 == rowCount) {
					getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。",
							"DimensionOrgView_2", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				rowCount = rowCount + 1;
			}
			// The new index is stored before the tree is updated, so the next click steps on from
			// it.
			getPageCache().put(treeFocus, String.valueOf(rowCount));
			// 从搜索缓存的树列表获取当前搜索的节点
			TreeNode focusNode = rowList.get(rowCount);
			// 树器所有节点
			TreeNode root = SerializationUtils
					.fromJsonString(getPageCache().get(cacheTree), TreeNode.class);
			TreeView treeView = (TreeView) getControl(tree);
			// 在页面缓存的上一个节点
			String oldnode = getPageCache().get("oldnode");
			// The previously highlighted node is kept as Base64 under oldnode; clearing its colour
			// first leaves only one node in blue.
			TreeNode old = (oldnode == null) ? null
					: (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
			if (old != null) {
				old.setColor("");
				treeView.updateNode(old);
			}
			focusNode.setColor("blue");
			treeView.updateNode(focusNode);
			treeView.focusNode(focusNode);
			// 缓存当前选中的节点
			getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
			// 展开到焦点节点
			SearchUtil.expand(focusNode.getParentid(), treeView, root);
		}
	}

	/**
	 * 创建实体数据填充事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId = (String) getView().getFormShowParameter()
				.getCustomParam("KEY_MODEL_ID");
		// Keeps the model id under a second cache key, model, next to KEY_MODEL_ID from
		// initialize.
		getPageCache().put("model", modelId);
	}

	/**
	 * 改变字段值的监听器
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);// 获得字段名存在大小写问题
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
		// Picking the same record again (same primary key) skips the rebuild; a change to or from
		// null still goes on.
		if (newValue != null && oldValue != null
				&& newValue.getPkValue().equals(oldValue.getPkValue())) {
			return;
		}
		// 监听变化的字段，并做相应的处理
		switch (key) {
		case "year":
		case "period":
		case "cslscheme": {
			// When propertyChangedDimUse returns false, the tree is left as it is.
			Boolean isSureReturn = propertyChangedDimUse(key, newValue, false, false);
			if (!isSureReturn) {
				return;
			}
			// 根据方案ID重构节点树
			buildTreeByCslschemeId();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 根据选中的维度成员，结合年度、期间维度的过滤情况，重构树结构
	 */
	private void buildTreeByCslschemeId() {
		DynamicObject dyCslScheme = (DynamicObject) getModel()
				.getValue("cslscheme");
		DynamicObject dyYear = (DynamicObject) getModel().getValue("year");
		DynamicObject dyPeriod = (DynamicObject) getModel().getValue("period");
		// Year and period are always required; the scheme is required only when isRPT() is false,
		// and when it is true the query is not filtered by scheme.
		if ((!isRPT() && dyCslScheme == null) || dyYear == null || dyPeriod == null) {
			return;

		}
		TreeView treeView = (TreeView) getControl(tree);
		// 只有当年度、期间、方案三个值都不为空时重构树
		treeView.deleteAllNodes();
		Long modelId = getModelId();
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		if (!isRPT()) {
			qf.add("cslscheme", "=",
					dyCslScheme.getLong("id"));
		}
		// Sorting by level and then dseq puts the row with the smallest level first, which is
		// taken as the root below, and keeps siblings in dseq order.
		DynamicObjectCollection orgs = QueryServiceHelper.query(
				"bcm_entitymembertree", getSelector(), qf.toArray(),
				"level, dseq");
		// Version filtering by year number and period id can remove rows, so emptiness is checked
		// only afterwards. When it is empty, the tree stays cleared and the cached tree and search
		// matches are dropped.
		EntityVersioningUtil.filterVersionOrgTree(orgs, getModelId(),
				dyYear.getString("number"), dyPeriod.getLong("id"));
		if (orgs.isEmpty()) {
			getPageCache().put(cacheTree, null);
			getPageCache().put(treeList, null);
			return;
		}
		// 获取根节点
		DynamicObject rootDy = orgs.get(0);
		String rootText = rootDy.getString("number") + " "
				+ rootDy.getString("name");
		// The root gets an empty parent id; its id string is the key assember looks up for its
		// children.
		TreeNode treeRoot = new TreeNode("", rootDy.getString("id"), rootText,
				rootDy);
		// 判断如果是共享节点，则需要拼接(s)在名称后面
		if (StorageTypeEnum.SHARE.getOIndex().equals(rootDy.getString("storagetype"))) {
			treeRoot.setText(getShareText(treeRoot.getText()));
		}
		// 构建子节点
		expandNextLevel(treeRoot, orgs);
		// 把根节点缓存在前端页面缓存中
		cacheTreeRoot(treeRoot);
		treeView.addNode(treeRoot);
		treeRoot.setIsOpened(true);
		Search sr = (Search) getControl("searchap");
		// 每次重建树的时候清空该成员搜索控件值
		sr.setSearchKey("");
		// 清空搜索缓存的树列表
		getPageCache().put(treeList, null);
	}

	/**
	 * 构建父节点下的子节点
	 * 
	 * @param parentNode 父节点
	 */
	private void expandNextLevel(TreeNode parentNode, DynamicObjectCollection orgs) {
		// 按父节点ID分组
		Map<Long, List<TreeNode>> result = new HashMap<>();
		if (orgs != null && orgs.size() > 0) {
			for (int i = 1; i < orgs.size(); i++) { // 跳过了第一个根节点
				DynamicObject task = orgs.get(i);
				// Rows are grouped by parent id: root 10, A (11, parent 10) and B (12, parent 11)
				// give {10:[A], 11:[B]}.
				long parentId = task.getLong("parent.id");
				List<TreeNode> children = result.get(parentId);
				if (children == null) {
					children = new ArrayList<>();
					result.put(parentId, children);
				}
				TreeNode node = new TreeNode();
				String text = task.getString("number") + " " + task.getString("name");
				if (StorageTypeEnum.SHARE.getOIndex().equals(task.getString("storagetype"))) {
					text = getShareText(text);
				}
				node.setText(text);
				node.setId(task.getString("id"));
				node.setData(task);
				children.add(node);
			}
		}
		// Only rows reachable from the root through parent ids are attached; other rows stay out
		// of the tree.
		assember(parentNode, result);
	}

	/**
	 * 共享节点，显示为... (S)
	 */
	private String getShareText(String text) {
		// Appends a full-width marker, so "1001 Head" becomes "1001 Head（S）".
		return text + "（S）";
	}

	/**
	 * 封装获取字段值
	 * 
	 * @return 字段
	 */
	private String getSelector() {
		// parent.id drives the grouping of children, storageType the share marker, and level and
		// dseq the sort order of the query.
		return "id,name,number,member,parent.id," + "dseq,level,longnumber,storageType,share,isleaf";
	}

	/**
	 * 封装树的节点关系
	 * 
	 * @param parentNode 父节点
	 * @param result 封装树节点
	 */
	private void assember(TreeNode parentNode, Map<Long, List<TreeNode>> result) {
		// Works depth-first: with the example map, the root gets A, then A gets B, and each
		// child's parentid is set to its parent's id for later expansion.
		Long rootid = Long.valueOf(parentNode.getId());
		List<TreeNode> realChildren = result.get(rootid);
		if (realChildren != null && realChildren.size() > 0) {
			for (TreeNode child : realChildren) {
				parentNode.addChild(child);
				child.setParentid(parentNode.getId());
				assember(child, result);
			}
		}
	}

	/**
	 * <缓存树根节点>
	 * 
	 * @param treeRoot 根节点
	 */
	private void cacheTreeRoot(TreeNode treeRoot) {
		// Stored as JSON, unlike treeList and oldnode, which use Base64; click reads it back with
		// fromJsonString.
		getPageCache().put(cacheTree, SerializationUtils.toJsonString(treeRoot));
	}

}
