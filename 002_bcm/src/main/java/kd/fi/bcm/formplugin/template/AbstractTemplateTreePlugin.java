package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * A list of templates beside the tree of their catalogs: the tree (its rows kept as "treelist",
 * its root as "headnodeid") is built for the page's model, and a click on a catalog
 * ("focusnodeid") reloads the list.
 */
public class AbstractTemplateTreePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    protected static final String TREE_VIEW = "treeviewap";
    protected static final String BILL_LIST_KEY = "billlistap";
    protected static final String HEAD_NODE_ID = "headnodeid";
    protected static final String FOCUS_NODE = "focusnodeid";
    protected static final String TREE_LIST = "treelist";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    /** Listens to the catalog tree; subclasses add their list's listeners. */
    protected void addListeners() {
        TreeView tree = getControl(TREE_VIEW);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refrushTree();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        getPageCache().put(FOCUS_NODE, String.valueOf(e.getNodeId()));
        refrushBillList();
    }

    protected String getRootName() {
        return ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin");
    }

    /** Which catalogs the tree shows: those of report templates. */
    protected QFilter getCatalogtypeQFilter() {
        return TemplateCatalogTypeEnum.getTemplateCalcog();
    }

    protected String getTemplateCataLogEntryEntity() {
        return "bcm_templatecatalog";
    }

    protected String getSelectFields() {
        return "id,name,number,parent,catalogtype";
    }

    /** The entity of the templates the list shows. */
    protected String getEntryEntity() {
        return "bcm_templateentity";
    }

    /** Lets a page narrow the list's filter of the chosen catalogs further. */
    protected QFilter getTemplateIdsQFilter(QFilter qFilter) {
        return qFilter;
    }

    protected void refrushBillList() {
        BillList billList = getControl(BILL_LIST_KEY);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /** Rebuilds the catalog tree of the model, keeping its rows and its root in the page cache. */
    protected void refrushTree() {
        TreeView tree = getControl(TREE_VIEW);
        long modelId = getModelId();
        TreeNode root = new TreeNode("", "0", getRootName());
        root.setIsOpened(true);
        List<Map<String, String>> treeList = new ArrayList<>();
        Map<String, String> rootRow = new HashMap<>(4);
        rootRow.put("id", "0");
        rootRow.put("parentid", "");
        rootRow.put("name", getRootName());
        treeList.add(rootRow);
        if (modelId != 0L) {
            Map<String, TreeNode> nodes = new LinkedHashMap<>();
            nodes.put("0", root);
            List<DynamicObject> catalogs = QueryServiceHelper.query(getTemplateCataLogEntryEntity(), getSelectFields(),
                    new QFilter[]{new QFilter("model", "=", modelId), getCatalogtypeQFilter()}, "number");
            for (DynamicObject catalog : catalogs) {
                String id = catalog.getString("id");
                String parent = catalog.getString("parent");
                parent = parent == null || parent.isEmpty() ? "0" : parent;
                nodes.put(id, new TreeNode(parent, id, catalog.getString("name")));
                Map<String, String> row = new HashMap<>(4);
                row.put("id", id);
                row.put("parentid", parent);
                row.put("name", catalog.getString("name"));
                row.put("number", catalog.getString("number"));
                treeList.add(row);
            }
            for (TreeNode node : nodes.values()) {
                TreeNode parent = node == root ? null : nodes.getOrDefault(node.getParentid(), root);
                if (parent != null) {
                    parent.addChild(node);
                }
            }
        }
        getPageCache().put(TREE_LIST, SerializationUtils.toJsonString(treeList));
        getPageCache().put(HEAD_NODE_ID, root.getId());
        if (getPageCache().get(FOCUS_NODE) == null) {
            getPageCache().put(FOCUS_NODE, root.getId());
        }
        if (tree != null) {
            tree.deleteAllNodes();
            tree.addNode(root);
            tree.focusNode(root);
        }
        refrushBillList();
    }

    /** Adds to the list the ids of all catalogs below the one of that id. */
    protected void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> children) {
        for (Map<String, String> row : treeList) {
            if (nodeId.equals(row.get("parentid")) && !children.contains(row.get("id"))) {
                children.add(row.get("id"));
                queryAllChildNodeList(row.get("id"), treeList, children);
            }
        }
    }

    protected DynamicObject[] getSelectedTempDynaObjs() {
        return getSelectedTempDynaObjs(ResManager.loadKDString("请选择模板记录。", "AbstractTemplateTreePlugin_1", "fi-bcm-formplugin"));
    }

    /** The templates selected in the list; with none selected, the message is shown and null returned. */
    protected DynamicObject[] getSelectedTempDynaObjs(String emptyMessage) {
        BillList billList = getControl(BILL_LIST_KEY);
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        if (ids.length == 0) {
            getView().showTipNotification(emptyMessage);
            return null;
        }
        String entity = billList.getBillFormId() != null ? billList.getBillFormId() : getEntryEntity();
        return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType());
    }
}
