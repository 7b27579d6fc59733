package kd.fi.bcm.formplugin.tree.dimension;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;

/**
 * Builds the tree of member rows (id, name, number, parent, isleaf, storagetype, level, dseq; in
 * level order) such as the intercompany or extended dimension members shown in a left tree.
 */
public final class ICEntityTreeBuilder {

    private ICEntityTreeBuilder() {
    }

    /** The root (the first row whose parent is not among the rows) with the rows below it; null without rows. */
    public static AbstractTreeNode<Object> getICEntityTreeNode(DynamicObjectCollection doc) {
        Map<String, DimensionTreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject row : doc) {
            String id = row.getString("id");
            nodes.put(id, new DimensionTreeNode(id, row.getString("name"), row.getString("number"), row.getString("storagetype"),
                    null, id, 0, row.getInt("level"), row.getInt("dseq"), row.getBoolean("isleaf"), false, false, null));
        }
        DimensionTreeNode root = null;
        for (DynamicObject row : doc) {
            DimensionTreeNode node = nodes.get(row.getString("id"));
            Object parentValue = row.get("parent");
            String parentId = parentValue instanceof DynamicObject ? ((DynamicObject) parentValue).getString("id") : String.valueOf(parentValue);
            DimensionTreeNode parent = nodes.get(parentId);
            if (parent != null && parent != node) {
                node.setParent(parent);
                parent.addChild(node);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
