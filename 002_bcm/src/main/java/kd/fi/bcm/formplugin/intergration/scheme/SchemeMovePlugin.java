/*
 * Dialog that moves the schemes selected in the parent list into a catalog node picked from a
 * tree. When the form binds data, initTree loads the catalog entries of the model in
 * "KEY_MODEL_ID", builds the tree and caches the serialized root under "treeroot". Search and the
 * up/down buttons rebuild their match list from that cached tree, not from the tree control, and
 * share the current search key and match index through "cur_search_focus". For that reason the
 * up/down buttons do nothing until a search has been run with the text now in the box. On confirm,
 * the focused node's id is written as "templatecatalog" into each selected scheme, which is then
 * saved and logged before the dialog closes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 *
 * @Description 方案移动 功能
 */
@Deprecated
public class SchemeMovePlugin extends AbstractBaseFormPlugin {

	private static final String ROWLIST = "rowlist";
	private static final String FOCUS = "focus";
	private static final String TREEROOT = "treeroot";
	private static final String SCHEMECATALOG = "schemecatalog";
	private static final String CUR_SEARCH_FOCUS = "cur_search_focus";

	// 移动
	private String getOperationMove() {
		return ResManager.loadKDString("移动", "SchemeMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
	}

	// 成功
	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "SchemeMovePlugin_1", "fi-bcm-formplugin", new Object[0]);
	}

	// 失败
	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "SchemeMovePlugin_2", "fi-bcm-formplugin", new Object[0]);
	}
        
    @Override
    public void initialize() {
        super.initialize();
        Search se = (Search) this.getControl("searchap");
        // Text that is only whitespace passes this check and is trimmed to "", which matches every
        // node, so the first node gets the focus.
        se.addEnterListener(en -> {
        	if (en.getText() != null && !"".equals(en.getText())) {
                searchMember(en.getText().trim());
            }else{
                getPageCache().put(ROWLIST, null);
                getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bar_confirm","bar_cancel", "imageup", "imagedown");
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTree();
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){   
        case "bar_confirm":
			moveScheme();
			break;
        case "imageup":
            selectNext(1);
            break;
        case "imagedown":
            selectNext(2);
            break;
        }	       
    }

    /**
     * 查找上一个或下一个
     * @param type  1 上一个 2下一个
     */
    private void selectNext(int type){
    	Search se = (Search) this.getControl("searchap");
        String searchKey = se.getSearchKey();
        // A blank search box means there is nothing to step through.
        if(searchKey == null || StringUtils.isEmpty(searchKey.trim())){
            return;
        }
        searchKey = searchKey.trim();
        // 获取当前焦点
        String curSearchFocus = this.getPageCache().get(CUR_SEARCH_FOCUS);
        if (StringUtils.isEmpty(curSearchFocus)){
            return;
        }
        Map<String,Object> searchFocusMap = JSONObject.parseObject(curSearchFocus, Map.class);
        String key = (String)searchFocusMap.get("key");
        // The search box text must equal the key of the last search. Text typed after the last
        // Enter disables stepping until it is searched again.
        if (!searchKey.equals(key)){
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        List<TreeNode> treeNodes=new ArrayList<TreeNode>();
        // Matches are rebuilt with the same depth-first walk as searchMember, so the cached index
        // still points at the same node.
        treeNodes = getTreeNodeListByText(root, treeNodes, searchKey);
        Integer indexStr = (Integer)searchFocusMap.get("index");
        // Example: with 3 matches, index 0 plus "previous" and index 2 plus "next" only show a
        // boundary tip, while index 1 plus "next" moves to index 2.
        if (indexStr == 0 && type == 1){
            this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "SchemeMovePlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (indexStr == treeNodes.size()-1 && type == 2){
            this.getView().showTipNotification(
            		ResManager.loadKDString("当前选中的是最后一条内容。", "SchemeMovePlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (type == 1){
            indexStr = indexStr - 1;
        }else{
            indexStr = indexStr + 1;
        }
        TreeView mTree = this.getControl(SCHEMECATALOG);
        TreeNode node = treeNodes.get(indexStr);
        mTree.updateNode(node);
        mTree.focusNode(node);
        // The new index is cached so that the next click steps on from this node.
        caCheCurSearchFocus(treeNodes, indexStr, searchKey);
    }

    // 初始化数据
    private void initTree() {

        TreeNode schemecatalog = new TreeNode();
		String algoKey = this.getClass().getName();

		String modelID = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		String entityName = "bcm_schemecatalog";
		String selectFields = "id,name,number,parent";
		QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelID));
		QFilter[] filters = { fmodelid };
		String orderBys = "id";
		Long rootid = null;

		// Catalog entries of the model are read ordered by id. Each row is flattened into a string
		// map for the tree builder, so every row must have a non-null "parent" value for toString.
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		List<Map<String, String>> treeList = new ArrayList<Map<String, String>>();
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("id", task.get("id").toString());
				memberMap.put("number", (String) task.get("number"));
				memberMap.put("name", (String) task.get("name"));
				memberMap.put("parentid", (task.get("parent").toString()));
				treeList.add(memberMap);
				// A row whose parent is "0" is the root. If there are several such rows, the last
				// one in id order wins, and its id is cached as both "focusnodeid" and
				// "headnodeid".
				if ("0".equals(task.get("parent").toString())) {
					rootid = task.getLong("id");
					getPageCache().put("focusnodeid", rootid.toString());
					getPageCache().put("headnodeid", rootid.toString());
				}
			}
		}
		// With no root row, the root node gets an empty id. Its text is always the fixed "scheme
		// category" label, not the root row's name.
		schemecatalog.setId(rootid != null ? rootid.toString() :"");
		schemecatalog.setParentid("");
		schemecatalog.setText(ResManager.loadKDString("方案分类", "SchemeMovePlugin_3", "fi-bcm-formplugin", new Object[0]));
		getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
		BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid != null ? rootid.toString() :"");
		BCMTreeUtils.spreadAllNode(schemecatalog);
		TreeView tree = this.getControl(SCHEMECATALOG);
		tree.addNode(schemecatalog);
		tree.focusNode(schemecatalog);// 设置焦点

		// The fully built tree is cached so that searchMember and selectNext can rebuild it
		// without querying again.
		getPageCache().put(TREEROOT, SerializationUtils.toJsonString(schemecatalog));
    }

    /**
     * 查询功能
     * 
     * @param text
     */
    private void searchMember(String text){
    	TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = this.getControl(SCHEMECATALOG);
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<TreeNode>();
        // An empty string is contained in every text, so this collects every node. All nodes are
        // opened so that a match deep in the tree is visible when it gets the focus.
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
		for (TreeNode treeNode : alltreeNodes) {
			treeNode.setIsOpened(true);
		}
		mTree.updateNodes(alltreeNodes);
        // The first match gets the focus, and its index 0 is cached for the up/down buttons.
        if (treeNodes.size() > 0) {
            this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode node = treeNodes.get(0);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
            mTree.updateNode(node);// 数据打开
            mTree.focusNode(node);// 设置焦点
            caCheCurSearchFocus(treeNodes,0,text);
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "SchemeMovePlugin_4", "fi-bcm-formplugin", new Object[0]));

        }
    }

    /**
     * 记录当前查询的树节点以及结果,以及当前页面树节点的index
     * @param treeNodes list
     * @param index index
     * @param seachKey seachKey
     */
    private void caCheCurSearchFocus(List<TreeNode> treeNodes, Integer index, String seachKey){
        Map<String,Object> searchFocusMap = new HashMap<>();
        searchFocusMap.put("key", seachKey);
        searchFocusMap.put("treeNodes",treeNodes);
        searchFocusMap.put("index",index);
        this.getPageCache().put(CUR_SEARCH_FOCUS, JSONObject.toJSONString(searchFocusMap));
    }
    /**
     * 查询功能的迭代
     * @param node  节点信息
     * @param treeNodes 查询到的树节点集合
     * @param text 输入的字符
     * @return
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node,
												 List<TreeNode> treeNodes, String text) {
        // Both sides are lowercased with the English locale, so the match is case-insensitive and
        // does not depend on the server's default locale. Example: "Bank" contains "an".
        if(node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))){
            treeNodes.add(node);
        }
        // Pre-order walk: a node is added before its children, and children in their own order.
        // The same list is filled in place and also returned.
        if (node.getChildren() != null) {
            for(TreeNode child:node.getChildren()){
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }
    
	// 移动方案
	private void moveScheme() {
		TreeView tree = (TreeView) getControl(SCHEMECATALOG);
		Map<String, Object> map = tree.getTreeState().getFocusNode();
		// The target catalog is the node that has the focus in the tree. After initTree, that is
		// the root unless the user picked another node.
		String newnodeId = (String) map.get("id");

		// The dialog must be opened from a view that has a "billlistap" list, because the
		// selection is read from there.
		BillList billList = (BillList) this.getView().getParentView().getControl("billlistap");
		DynamicObject[] dynamicObjects;
		// For bcm_isscheme, every selected row is reloaded, by model and number. For
		// other lists, every selected row is loaded by primary key.
		if (billList.getBillFormId().equals("bcm_isscheme")) {
			// 按体系和编码加载集成方案
			List<String> numbers = new ArrayList<String>();
			for (int i = 0; i < billList.getSelectedRows().size(); i++) {
				// For scheme lists, the selected rows are matched again by number within the model
				// of this dialog, not by their primary keys.
				numbers.add(billList.getSelectedRows().get(i).getNumber());
			}
			QFBuilder qfb = new QFBuilder("model", "=", LongUtil.toLong((String) getFormCustomParam("KEY_MODEL_ID")));
			qfb.add("number", "in", numbers);
			dynamicObjects = BusinessDataServiceHelper.load("bcm_isscheme",
					"id, number, templatecatalog",
					qfb.toArray());
		} else {
			// 方案列表
			dynamicObjects = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
					billList.getEntityType());
		}
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Every loaded record gets the same target node id. The id is set as the node's string
			// id.
			dynamicObject.set("templatecatalog", newnodeId);
		}
		// At least one row must be selected in the parent list, or get(0) below throws.
		SaveServiceHelper.save(dynamicObjects);
		
		// The operation log names only the first selected row, even when several schemes were
		// moved.
		writeOperationLog(getOperationMove(), billList.getSelectedRows().get(0).getNumber(),
				billList.getSelectedRows().get(0).getName(), getOperationStstusSuccess());
		getView().close();
	}
}
