package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Fills the member tree grid (treeentryentity) with members, a shared member showing below it the
 * children of the member it shares as virtual rows (read through the fetch). Each row gets the
 * given properties, id, pid, isgroupnode, longnumber and nodetype where the grid has them.
 */
public final class TreeEntryNewUtil {
    private static final String TREE_ENTRY = "treeentryentity";

    private TreeEntryNewUtil() {
    }

    /** Replaces the grid with the members' tree. */
    public static void newTreeEntry(IDataModel model, DynamicObjectCollection members, List<String> properties, StoredMemberFetch fetch) {
        model.deleteEntryData(TREE_ENTRY);
        if (members.isEmpty()) {
            return;
        }
        DimensionTree<String, DimensionNode> root = DimensionNode.createDimTreeWithShareRef(members.toArray(new DynamicObject[0]), fetch);
        if (root == null) {
            return;
        }
        DimensionNode.updateLongNumber(root);
        List<DimensionTree<String, DimensionNode>> ordered = new ArrayList<>();
        root.dfs(ordered::add);
        DataEntityPropertyCollection entryProps = model.getEntryEntity(TREE_ENTRY).getDynamicObjectType().getProperties();
        for (DimensionTree<String, DimensionNode> node : ordered) {
            int row = model.createNewEntryRow(TREE_ENTRY);
            DynamicObject rowObj = model.getEntryRowEntity(TREE_ENTRY, row);
            copyDynValue(properties, entryProps, node.getData(), rowObj);
            rowObj.set("id", node.getData().getDyn().get("id"));
            setMemberId(rowObj, node.getData().getDyn());
            rowObj.set("pid", node.getParent() == null ? 0L : node.getParent().getData().getDyn().get("id"));
            rowObj.set("isgroupnode", !node.getChildren().isEmpty() || !isLeaf(node.getData().getDyn()));
        }
    }

    /**
     * Inserts the children of the row rowKey (member pid) below it; children of a shared member are
     * virtual rows showing the stored member's children.
     */
    public static void insertTreeEntry(IDataModel model, DynamicObjectCollection members, List<String> properties, int rowKey, long pid,
            String storagetype, StoredMemberFetch fetch, String entity) {
        boolean underShare = StorageTypeEnum.SHARE.index.equals(storagetype);
        DataEntityPropertyCollection entryProps = model.getEntryEntity(TREE_ENTRY).getDynamicObjectType().getProperties();
        Set<Long> sharedIds = new HashSet<>();
        for (DynamicObject member : members) {
            if (StorageTypeEnum.SHARE.index.equals(member.getString("storagetype")) && member.containsProperty("copyfrom")) {
                sharedIds.add(member.getLong("copyfrom"));
            }
        }
        // A shared member shows its stored member's leaf state.
        Set<Long> storedNotLeaf = new HashSet<>();
        if (!sharedIds.isEmpty()) {
            for (DynamicObject stored : fetch.fetch(sharedIds)) {
                if (!isLeaf(stored)) {
                    storedNotLeaf.add(stored.getLong("id"));
                }
            }
        }
        int index = rowKey + 1;
        for (DynamicObject member : members) {
            if (member.getLong("id") == pid) {
                continue; // the caller's query returns the expanded member itself with its children
            }
            int row = model.insertEntryRow(TREE_ENTRY, index++);
            DynamicObject rowObj = model.getEntryRowEntity(TREE_ENTRY, row);
            DimNodeType type = underShare ? DimNodeType.SHARE_V
                    : StorageTypeEnum.SHARE.index.equals(member.getString("storagetype")) ? DimNodeType.SHARE_E : DimNodeType.STORE;
            copyDynValue(properties, entryProps, new DimensionNode(member, type), rowObj);
            rowObj.set("id", member.get("id"));
            setMemberId(rowObj, member);
            rowObj.set("pid", pid);
            boolean group = !isLeaf(member) || type == DimNodeType.SHARE_E && member.containsProperty("copyfrom")
                    && storedNotLeaf.contains(member.getLong("copyfrom"));
            rowObj.set("isgroupnode", group);
        }
    }

    /** Copies the member's values of the entry fields the row has, its long number and node type. */
    public static void copyDynValue(List<String> entryFields, DataEntityPropertyCollection properties, DimensionNode node, DynamicObject rowObj) {
        DynamicObject dyn = node.getDyn();
        for (String field : entryFields) {
            if ((properties == null || properties.containsKey(field) || rowObj.containsProperty(field)) && dyn.containsProperty(field)) {
                rowObj.set(field, dyn.get(field));
            }
        }
        if (rowObj.containsProperty("longnumber")) {
            rowObj.set("longnumber", node.getLongNumber());
        }
        if (rowObj.containsProperty("nodetype")) {
            rowObj.set("nodetype", node.getNodeType().getValue());
        }
    }

    /** The row's member, which the list reads to expand the row (memberid), where the grid has it. */
    private static void setMemberId(DynamicObject rowObj, DynamicObject member) {
        if (rowObj.containsProperty("memberid")) {
            rowObj.set("memberid", member.get("id"));
        }
    }

    private static boolean isLeaf(DynamicObject member) {
        return !member.containsProperty("isleaf") || member.getBoolean("isleaf");
    }
}
