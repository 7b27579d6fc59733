package kd.fi.bcm.business.upgrade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A member as a node of a member tree: its data, its long number in the tree, and whether it is stored,
 * shared, or a virtual node under a shared member (which shows the children of the member it shares).
 */
public class DimensionNode implements Serializable {

    private static final long serialVersionUID = 1L;
    private final DynamicObject dyn;
    private final DimNodeType nodeType;
    private String longNumber;

    public DimensionNode(DynamicObject dyn, DimNodeType nodeType) {
        this.dyn = dyn;
        this.nodeType = nodeType;
        this.longNumber = dyn.containsProperty("longnumber") ? dyn.getString("longnumber") : dyn.getString("number");
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public DimNodeType getNodeType() {
        return nodeType;
    }

    public String getStorageType() {
        return dyn.getString("storagetype");
    }

    public String getLongNumber() {
        return longNumber;
    }

    /**
     * The members as a tree by parent; under each shared member the children of the member it shares
     * (copyfrom) are shown as virtual nodes, read through fetch.
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] members, StoredMemberFetch fetch) {
        Map<String, DimensionTree<String, DimensionNode>> nodes = new LinkedHashMap<>();
        for (DynamicObject m : members) {
            DimNodeType type = StorageTypeEnum.SHARE.index.equals(m.getString("storagetype")) ? DimNodeType.SHARE_E : DimNodeType.STORE;
            nodes.put(m.getString("id"), new DimensionTree<>(m.getString("id"), new DimensionNode(m, type)));
        }
        DimensionTree<String, DimensionNode> root = null;
        List<DimensionTree<String, DimensionNode>> shared = new ArrayList<>();
        for (DimensionTree<String, DimensionNode> node : nodes.values()) {
            DimensionTree<String, DimensionNode> parent = nodes.get(DimensionTree.parentIdOf(node.getData().getDyn()));
            if (parent == null) {
                if (root == null) {
                    root = node;
                }
            } else {
                parent.addChild(node);
            }
            if (node.getData().getNodeType() == DimNodeType.SHARE_E) {
                shared.add(node);
            }
        }
        Map<String, List<String>> childIds = new LinkedHashMap<>();
        for (DynamicObject m : members) {
            childIds.computeIfAbsent(DimensionTree.parentIdOf(m), k -> new ArrayList<>()).add(m.getString("id"));
        }
        for (DimensionTree<String, DimensionNode> share : shared) {
            addVirtualChildren(share, share.getData().getDyn().getString("copyfrom"), childIds, fetch, new HashSet<>());
        }
        return root;
    }

    /** Adds under a node, as virtual nodes, the children of the stored member (read through fetch), and theirs. */
    private static void addVirtualChildren(DimensionTree<String, DimensionNode> under, String storedId,
            Map<String, List<String>> childIds, StoredMemberFetch fetch, Set<String> seen) {
        List<String> ids = storedId == null ? null : childIds.get(storedId);
        if (ids == null || ids.isEmpty() || !seen.add(storedId)) {
            return;
        }
        Set<Long> keys = new HashSet<>();
        ids.forEach(id -> keys.add(Long.valueOf(id)));
        for (DynamicObject child : fetch.fetch(keys)) {
            DimensionTree<String, DimensionNode> node = new DimensionTree<>(child.getString("id"), new DimensionNode(child, DimNodeType.SHARE_V));
            under.addChild(node);
            addVirtualChildren(node, child.getString("id"), childIds, fetch, seen);
        }
    }

    /** Sets each node's long number from its place in the tree: parent's long number "!" own number. */
    public static void updateLongNumber(DimensionTree<String, DimensionNode> tree) {
        tree.dfs(node -> {
            DimensionTree<String, DimensionNode> parent = node.getParent();
            String number = node.getData().getDyn().getString("number");
            node.getData().longNumber = parent == null ? number : parent.getData().getLongNumber() + "!" + number;
        });
    }
}
