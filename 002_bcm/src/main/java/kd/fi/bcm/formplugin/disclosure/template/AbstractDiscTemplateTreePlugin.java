/*
 * Backs a template list page whose left tree holds the template catalogs of the current model and
 * application. After the page data is created, the tree is rebuilt and the focused catalog kept in
 * the page cache. A click stores the new focus, reloads the user's read-only catalogs, records the
 * node's right under "nodeperm" and toggles the editing buttons before the subclass reloads the
 * templates. The read-only catalog ids stay cached as JSON under "readonlylist" until the next
 * click drops them.
 */
package kd.fi.bcm.formplugin.disclosure.template;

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
import kd.fi.bcm.business.disclosure.enums.DiscTemplateCatalogTypeEnum;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;

/**
 * The disclosure template list: the catalog tree of the application on the left (page cache "focusnodeid" the chosen
 * catalog, "treelist" the nodes), the templates of the chosen catalog on the right, buttons by the catalog's rights.
 */
public abstract class AbstractDiscTemplateTreePlugin extends AbstractBaseDMListPlugin implements TreeNodeClickListener, ListRowClickListener {
    protected static final String TREE_VIEW = "treeview";
    protected static final String CATALOG_ENTITY = "fidm_tmplcatalog";
    private static final String[] EDIT_BUTTONS = {"bar_delete", "bar_copy", "bar_enable", "bar_disable", "bar_baseinfo"};

    /** Reloads the templates of the chosen catalog. */
    protected abstract void refrushBillList();

    /** The template entity the list shows. */
    public String getBizEntityNumber() {
        return "fidm_template";
    }

    /** The catalogs of this application (report templates or performance analysis). */
    protected QFilter getCatalogtypeQFilter() {
        return DiscTemplateCatalogTypeEnum.getCatalogTypeQfByAppId(getBizAppId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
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

    /** Rebuilds the catalog tree; the chosen catalog stays chosen, else the root is. */
    protected void refrushTree() {
        // Catalogs come sorted by number, so siblings and roots keep that order through the
        // LinkedHashMap.
        DynamicObject[] catalogs = BusinessDataServiceHelper.load(CATALOG_ENTITY, "id,number,name,parent",
                new QFilter[]{new QFilter("model", "=", getDMModelId()), getCatalogtypeQFilter()}, "number");
        List<Map<String, String>> treeList = new ArrayList<>(catalogs.length);
        Map<String, TreeNode> nodes = new LinkedHashMap<>(catalogs.length);
        for (DynamicObject c : catalogs) {
            // A catalog without a parent gets "", which never matches a loaded id, so it becomes a
            // root.
            String parent = c.getDynamicObject("parent") == null ? "" : c.getDynamicObject("parent").getString("id");
            nodes.put(c.getString("id"), new TreeNode(parent, c.getString("id"), c.getString("name")));
            Map<String, String> item = new HashMap<>(4);
            item.put("id", c.getString("id"));
            item.put("parentid", parent);
            item.put("number", c.getString("number"));
            treeList.add(item);
        }
        // The flat list is kept for queryAllChildNodeList, which walks it by parentid.
        getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        TreeView tree = getControl(TREE_VIEW);
        tree.deleteAllNodes();
        // The first pass links every node under its loaded parent; the second adds to the tree
        // only nodes whose parent was not loaded.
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
                // The focus is reset only when missing or no longer loaded, and only to the first
                // root, since after that it matches a loaded id; for example, a deleted catalog
                // "88" cached as focus moves to the first root.
                if (getPageCache().get("focusnodeid") == null || !nodes.containsKey(getPageCache().get("focusnodeid"))) {
                    getPageCache().put("focusnodeid", node.getId());
                }
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        getPageCache().put("focusnodeid", String.valueOf(evt.getNodeId()));
        // Dropping the cache makes the read-only lookup below reload the user's rights on each
        // click.
        getPageCache().remove("readonlylist");
        boolean readOnly = isNodeReadOnly(String.valueOf(evt.getNodeId()));
        // "2" marks a read-only catalog and "3" an editable one.
        getPageCache().put("nodeperm", readOnly ? "2" : "3");
        setButtonEnable(!readOnly, Boolean.TRUE);
        refrushBillList();
    }

    /** The ids of all catalogs below the node, from the tree's nodes. */
    protected void queryAllChildNodeList(String nodeId, List<Map<String, String>> treeList, List<String> result) {
        for (Map<String, String> item : treeList) {
            // The walk is depth-first, and the contains check keeps each id once and stops a
            // parent loop from recursing forever; for example, A→B→C started from A gives [B, C].
            if (nodeId.equals(item.get("parentid")) && !result.contains(item.get("id"))) {
                result.add(item.get("id"));
                queryAllChildNodeList(item.get("id"), treeList, result);
            }
        }
    }

    /** Whether the user may only read the catalog. */
    protected boolean isNodeReadOnly(String catalogId) {
        return getReadOnlyCatalogs().contains(LongUtil.toLong(catalogId));
    }

    protected boolean isNodeReadOnly(Collection<String> catalogIds) {
        List<Long> readOnly = getReadOnlyCatalogs();
        // True as soon as any one of the catalogs is read-only.
        return catalogIds.stream().anyMatch(id -> readOnly.contains(LongUtil.toLong(id)));
    }

    private List<Long> getReadOnlyCatalogs() {
        String cached = getPageCache().get("readonlylist");
        if (cached != null) {
            List<Long> ids = new ArrayList<>();
            for (Object id : SerializationUtils.fromJsonString(cached, List.class)) {
                // A JSON round trip can return the ids as smaller number types, so each is turned
                // back into a Long for contains to match.
                ids.add(LongUtil.toLong(id));
            }
            return ids;
        }
        // Entry "2" of the permission map is taken as the read-only catalog ids.
        List<Long> ids = new ArrayList<>(PermClassEntityHelper.getFIDMPermissionMap(CATALOG_ENTITY, getDMModelId(), getUserId()).get("2"));
        getPageCache().put("readonlylist", SerializationUtils.toJsonString(ids));
        return ids;
    }

    /** Enables the buttons that change templates; on a catalog also the one that adds. */
    protected void setButtonEnable(Boolean enable, Boolean isCatalog) {
        getView().setEnable(enable, EDIT_BUTTONS);
        // Only for a catalog is the add button toggled too; otherwise it keeps its state.
        if (Boolean.TRUE.equals(isCatalog)) {
            getView().setEnable(enable, "bar_add");
        }
    }

    /** The selected templates; with none selected the tip is shown and null returned. */
    protected DynamicObject[] getSelectedTempDynaObjs(String tip) {
        BillList billList = getControl("billlistap");
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            getView().showTipNotification(tip);
            return null;
        }
        // The chosen primary keys are loaded as full template objects of the list's entity.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(getBizEntityNumber()));
    }
}
