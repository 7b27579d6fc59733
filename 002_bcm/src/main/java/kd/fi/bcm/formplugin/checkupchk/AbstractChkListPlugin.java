package kd.fi.bcm.formplugin.checkupchk;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * The common part of the check formula lists: the organisation and template trees on the left, the chosen nodes
 * (page cache "entityselectedNodeId"/"orgTabInfo", "templateselectedNodeNumber"/"tempTabInfo") and the list
 * filtered by them and by the user's selection.
 */
public abstract class AbstractChkListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {
    protected static final String BILL_LIST = "billlistap";
    protected static final String ENTITY_TREE = "treeview_entity";
    protected static final String TEMPLATE_TREE = "treeview_template";
    protected TabInfo orgTabInfo;
    protected TabInfo tempTabInfo;

    abstract boolean isRefreshBilllist();

    abstract void billistOrderBy(BillList billList);

    public abstract QFilter getUserSelectF7Filter();

    public abstract String getFyNum();

    public abstract long getPeriodId();

    /** The selection fields whose change refreshes the list. */
    public abstract List<String> getDimKeys();

    /** The selection fields that filter the list. */
    public abstract List<String> getUserSelectDimKeys();

    public abstract void setDefaultProcess();

    /** Whether the selection fields take one member each. */
    public boolean isSingleF7() {
        return false;
    }

    /** The extra template condition of the list; all rows when the list has none. */
    public QFilter getTmpSpecialHandleQfilter() {
        return new QFilter("1", "=", 1);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(BILL_LIST);
        if (billList != null) {
            billList.addListHyperLinkClickListener(this::hyperLinkClick);
        }
        for (String key : new String[]{ENTITY_TREE, TEMPLATE_TREE}) {
            TreeView tree = getControl(key);
            if (tree != null) {
                tree.addTreeNodeClickListener(this);
            }
        }
    }

    /**
     * The list opens on the model it is handed (KEY_MODEL_ID) and the user's scheme of it (else the model's default
     * scheme), with its trees built and their roots as the chosen organisation and template.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getModel().getValue(getModelSign()) == null && getModelId() != 0L) {
            getModel().setValue(getModelSign(), getModelId());
        }
        initCslschemeValue(String.valueOf(getModelId()), false);
        initLeftTree();
    }

    /** The rows of the chosen organisation and of the selected members of the selection fields, with the template condition. */
    public QFilter getQFilter() {
        QFilter filter = new QFilter("model", "=", getModelId());
        String orgId = getPageCache().get("entityselectedNodeId");
        // the rows of the organisation chosen (opened with org= or clicked); the tree's root shows every organisation's
        if (orgId != null && orgId.matches("-?\\d+") && MemberReader.findEntityMemberById(getModelId(), Long.parseLong(orgId)).getParent() != null) {
            filter.and(new QFilter("org", "=", Long.parseLong(orgId)));
        }
        for (String key : getUserSelectDimKeys()) {
            Object value = getModel().getValue(key);
            if (value instanceof DynamicObject) {
                filter.and(new QFilter(key, "=", ((DynamicObject) value).getLong("id")));
            }
        }
        return filter.and(getTmpSpecialHandleQfilter());
    }

    /** Rows whose formula belongs to no template while the template tree's "no template" node is chosen. */
    protected void setNoneTempalteFilter(QFilter filter) {
        if (tempTabInfo != null && tempTabInfo.getId() == 1L && !tempTabInfo.isIfSelectRoot()) {
            filter.and(new QFilter("template", "=", 0L));
        }
    }

    /** Shows the rows the filter and the chosen nodes select. */
    protected void refreshBillList(QFilter filter) {
        BillList billList = getControl(BILL_LIST);
        billistOrderBy(billList);
        billList.setFilter(filter);
        billList.refresh();
    }

    /**
     * Builds the organisation and template trees of the model, the chosen nodes kept (the roots when none is chosen);
     * the organisations' names by number go to the page cache.
     */
    protected void initLeftTree() {
        if (getModelId() == 0L) {
            return;
        }
        QFilter model = new QFilter("model", "=", getModelId());
        TreeView entityTree = getControl(ENTITY_TREE);
        if (entityTree != null) {
            entityTree.deleteAllNodes();
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,number,name",
                    new QFilter[]{model}, "dseq");
            HashMap<String, String> realNames = new HashMap<>(orgs.size());
            orgs.forEach(org -> realNames.put(org.getString("number"), org.getString("name")));
            getPageCache().put("orgrealnames", ObjectSerialUtil.toByteSerialized(realNames));
            TreeNode root = buildTree(orgs, getPageCache().get("entityselectedNodeId"));
            entityTree.addNode(root);
            if (getPageCache().get("orgTabInfo") == null) {
                orgTabInfo = new TabInfo(root.getId().matches("-?\\d+") ? Long.parseLong(root.getId()) : 0L, root.getId(), true);
                getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(orgTabInfo));
            }
        }
        TreeView templateTree = getControl(TEMPLATE_TREE);
        if (templateTree != null) {
            templateTree.deleteAllNodes();
            TreeNode root = new TreeNode("", "root", TabInfo.getRootName());
            root.setIsOpened(true);
            for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id,number,name",
                    new QFilter[]{model, new QFilter("status", "=", "1")}, "sequence")) {
                root.addChild(new TreeNode("root", t.getString("id"), t.getString("number") + " " + t.getString("name"), t.getString("number")));
            }
            templateTree.addNode(root);
            if (getPageCache().get("tempTabInfo") == null) {
                tempTabInfo = new TabInfo(0L, TabInfo.getRootName(), true);
                getPageCache().put("tempTabInfo", SerializationUtils.toJsonString(tempTabInfo));
            }
        }
    }

    private TreeNode buildTree(List<DynamicObject> members, String selected) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>(members.size());
        TreeNode root = null;
        for (DynamicObject m : members) {
            nodes.put(m.getString("id"), new TreeNode(m.getString("parent.id"), m.getString("id"), m.getString("name")));
        }
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        if (root == null) {
            root = new TreeNode("", "root", TabInfo.getRootName());
        }
        root.setIsOpened(true);
        if (selected == null) {
            getPageCache().put("entityselectedNodeId", root.getId());
        }
        return root;
    }

    /** A click in a hyperlink column of the list; the list pages handle it. */
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        getPageCache().put("hyperLinkRow", String.valueOf(e.getIndex()));
    }

    /** A node of a tree was clicked: it becomes the chosen organisation or template and the list follows. */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String nodeId = String.valueOf(treeNodeEvent.getNodeId());
        boolean root = treeNodeEvent.getParentNodeId() == null || "".equals(treeNodeEvent.getParentNodeId());
        long id = nodeId.matches("-?\\d+") ? Long.parseLong(nodeId) : 0L;
        boolean template = treeNodeEvent.getSource() instanceof TreeView
                && TEMPLATE_TREE.equals(((TreeView) treeNodeEvent.getSource()).getKey());
        if (template) {
            DynamicObject t = id == 0L ? null : QueryServiceHelper.queryOne("bcm_templateentity", "number,name",
                    new QFilter[]{new QFilter("id", "=", id)});
            tempTabInfo = new TabInfo(id, t == null ? TabInfo.getRootName() : t.getString("name"), root);
            getPageCache().put("tempTabInfo", SerializationUtils.toJsonString(tempTabInfo));
            getPageCache().put("templateselectedNodeId", nodeId);
            getPageCache().put("templateselectedNodeNumber", t == null ? "root" : t.getString("number"));
        } else {
            orgTabInfo = new TabInfo(id, nodeId, root);
            getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(orgTabInfo));
            getPageCache().put("entityselectedNodeId", nodeId);
        }
        if (isRefreshBilllist()) {
            refreshBillList(getQFilter());
        }
    }

    /** Whether the user may see the organisation member (read or write permission on it). */
    protected boolean isOrgMemberHavePerm(String orgId) {
        return checkOrgMemberIsReadWrite(orgId);
    }
}
