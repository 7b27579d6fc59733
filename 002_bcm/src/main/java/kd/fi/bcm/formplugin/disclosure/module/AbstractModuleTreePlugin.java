package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

/**
 * A list of disclosure objects with their catalog tree on the left (page cache "focusnodeid" the chosen catalog,
 * "treelist" the nodes, "treenodeperm" whether it is read-only); the subclasses name the entities and catalogs.
 */
public abstract class AbstractModuleTreePlugin extends AbstractBaseDMListPlugin implements TreeNodeClickListener, ListRowClickListener {
    protected static final String TREE_VIEW = "treeview";
    private static final String[] EDIT_BUTTONS = {"bar_delete", "bar_enable", "bar_disable"};

    /** The text of the tree's root. */
    protected abstract String getRootName();

    /** The catalogs of this application. */
    protected abstract QFilter getCatalogTypeQFilter();

    /** The catalog fields read for the tree (id, name, number, parent at least). */
    protected abstract String getSelectFields();

    public abstract String getBizEntityNumber();

    /** The entity whose rows the catalogs hold. */
    protected abstract String getEntryEntity();

    /** The catalog type of this application. */
    protected abstract String getCatalogType();

    protected abstract void refreshBillList();

    /** The catalog entity. */
    protected abstract String getCatalogEntryEntity();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(TREE_VIEW);
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.addListRowClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refrushTree();
    }

    /** Rebuilds the catalog tree; the chosen catalog stays chosen, else the root is. */
    protected void refrushTree() {
        DynamicObject[] catalogs = BusinessDataServiceHelper.load(getCatalogEntryEntity(), getSelectFields(),
                new QFilter[]{new QFilter("model", "=", getDMModelId()), getCatalogTypeQFilter()}, "number");
        List<Map<String, String>> treeList = new ArrayList<>(catalogs.length);
        Map<String, TreeNode> nodes = new LinkedHashMap<>(catalogs.length);
        for (DynamicObject c : catalogs) {
            String parent = c.getDynamicObject("parent") == null ? "" : c.getDynamicObject("parent").getString("id");
            String name = "root".equals(c.getString("number")) ? getRootName() : c.getString("name");
            nodes.put(c.getString("id"), new TreeNode(parent, c.getString("id"), name));
            Map<String, String> item = new HashMap<>(4);
            item.put("id", c.getString("id"));
            item.put("parentid", parent);
            item.put("number", c.getString("number"));
            treeList.add(item);
        }
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        TreeView tree = getControl(TREE_VIEW);
        tree.deleteAllNodes();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
        for (TreeNode node : nodes.values()) {
            if (!nodes.containsKey(node.getParentid())) {
                node.setIsOpened(true);
                tree.addNode(node);
                if (getPageCache().get("focusnodeid") == null || !nodes.containsKey(getPageCache().get("focusnodeid"))) {
                    getPageCache().put("focusnodeid", node.getId());
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        getPageCache().put("focusnodeid", nodeId);
        controlButtonEnable(!cacheTreeNodePerm(nodeId));
        refreshBillList();
    }

    /** Keeps in the page cache ("treenodeperm") whether the catalog is read-only for the user; returns it. */
    protected boolean cacheTreeNodePerm(String nodeId) {
        boolean readOnly = nodeId != null && isNodeReadOnly(nodeId);
        getPageCache().put("treenodeperm", String.valueOf(readOnly));
        return readOnly;
    }

    /** The ids of all catalogs below the node, from the tree's nodes. */
    protected void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> result) {
        for (Map<String, String> item : treeList) {
            if (nodeId.equals(item.get("parentid")) && !result.contains(item.get("id"))) {
                result.add(item.get("id"));
                queryAllChildNodeList(item.get("id"), treeList, result);
            }
        }
    }

    /** Whether the user may only read the catalog. */
    protected boolean isNodeReadOnly(String catalogId) {
        return readOnlyCatalogs().contains(LongUtil.toLong(catalogId));
    }

    /** Whether the user may only read one of the catalogs. */
    protected boolean isNodeReadOnly(Collection<String> catalogIds) {
        List<Long> readOnly = readOnlyCatalogs();
        return catalogIds.stream().anyMatch(id -> readOnly.contains(LongUtil.toLong(id)));
    }

    /** The catalogs the user may only read, kept in the page cache ("readOnlyList") until dropped. */
    private List<Long> readOnlyCatalogs() {
        String cached = getPageCache().get("readOnlyList");
        List<Long> ids = new ArrayList<>();
        if (cached != null) {
            for (Object id : SerializationUtils.fromJsonString(cached, List.class)) {
                ids.add(LongUtil.toLong(id));
            }
            return ids;
        }
        ids.addAll(PermClassEntityHelper.getFIDMPermissionMap(getCatalogEntryEntity(), getDMModelId(), getUserId()).get("2"));
        getPageCache().put("readOnlyList", SerializationUtils.toJsonString(ids));
        return ids;
    }

    /** Enables the buttons that change the rows. */
    protected void controlButtonEnable(Boolean enable) {
        getView().setEnable(enable, EDIT_BUTTONS);
    }

    /** The selected rows; with none selected the tip is shown and null returned. */
    protected DynamicObject[] getSelectedTempDynaObjs(String tip) {
        BillList billList = getControl("billlistap");
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(tip);
            return null;
        }
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(getEntryEntity()));
    }
}
