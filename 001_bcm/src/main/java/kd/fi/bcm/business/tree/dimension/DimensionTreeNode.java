/*
 * Holds one dimension member's tree data and offers two static helpers. getStorage turns a
 * storage-type code into the text suffix shown after the member's name. deleteChild detaches a
 * member from its parent and gathers it, with everything below it, into the caller's set. Most
 * fields are set only by the long constructor, and the setters cover just the storage type,
 * copyfrom and the two edit flags.
 */
package kd.fi.bcm.business.tree.dimension;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * A member in a dimension member tree: number, storage type, the member it shares (copyfrom), level,
 * sequence, leaf flag, long number, and whether it was changed or must be saved in the sharing editor.
 */
public class DimensionTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;
    private String number;
    private String storagetype;
    private String copyfrom;
    private String memberId;
    private int share;
    private int level;
    private int dseq;
    private boolean isleaf;
    private boolean ischanged;
    private boolean neadsave;
    private String longnumber;
    /**
     * Extra values by key, one map per node. A key never set reads back as null, and a second put
     * under the same key replaces the first.
     */
    private final Map<String, Object> properties = new HashMap<>();

    public DimensionTreeNode(String id, String name) {
        super(id, name);
    }

    /**
     * Fills every field at once. The two-argument constructor leaves the strings null, the numbers
     * zero and the flags false.
     */
    public DimensionTreeNode(String id, String name, String number, String storagetype, String copyfrom, String memberId,
            int share, int level, int dseq, boolean isleaf, boolean ischanged, boolean neadsave, String longnumber) {
        super(id, name);
        this.number = number;
        this.storagetype = storagetype;
        this.copyfrom = copyfrom;
        this.memberId = memberId;
        this.share = share;
        this.level = level;
        this.dseq = dseq;
        this.isleaf = isleaf;
        this.ischanged = ischanged;
        this.neadsave = neadsave;
        this.longnumber = longnumber;
    }

    /** The storage type as the suffix shown after a member's name; unknown types give null. */
    public static String getStorage(String storagetype) {
        // A null code has to return before the switch, because switching on a null String throws
        // NullPointerException.
        if (storagetype == null) {
            return null;
        }
        // The code must match exactly, so a value such as "04" or " 4" falls to the default.
        switch (storagetype) {
            case "4":
                return ResManager.loadKDString("（不共享）", "TreeBuilder_0", "fi-bcm-formplugin", new Object[0]);
            case "1":
                return ResManager.loadKDString("（标签）", "TreeBuilder_1", "fi-bcm-formplugin", new Object[0]);
            case "2":
                return ResManager.loadKDString("（存储）", "TreeBuilder_2", "fi-bcm-formplugin", new Object[0]);
            case "3":
                return ResManager.loadKDString("（共享）", "TreeBuilder_3", "fi-bcm-formplugin", new Object[0]);
            case "5":
                return ResManager.loadKDString("（动态计算）", "TreeBuilder_4", "fi-bcm-formplugin", new Object[0]);
            default:
                return null;
        }
    }

    /**
     * Removes the node from its parent in the tree; the node and all below it are collected in removed.
     * Returns the root.
     */
    public static DimensionTreeNode deleteChild(DimensionTreeNode node, DimensionTreeNode root, Set<DimensionTreeNode> removed) {
        ITreeNode<Object> parent = node.getParent();
        if (parent != null) {
            // Drops every child that is this very node or has the same non-null id, so duplicates
            // sharing the id are dropped too. A node with a null id is matched only by identity.
            parent.getChildren().removeIf(c -> c == node || (c.getId() != null && c.getId().equals(node.getId())));
        }
        // Runs even when the node has no parent, so deleting the root leaves the tree as it was
        // but still lists the root. Example: deleting B, whose child is C, under root A leaves A
        // without B, puts B and C in removed, and returns A.
        collect(node, removed);
        return root;
    }

    /**
     * Adds the node before its children. A child of another node type is skipped together with
     * everything below it.
     */
    private static void collect(DimensionTreeNode node, Set<DimensionTreeNode> removed) {
        removed.add(node);
        for (ITreeNode<Object> child : node.getChildren()) {
            if (child instanceof DimensionTreeNode) {
                collect((DimensionTreeNode) child, removed);
            }
        }
    }

    /** The parent, a member of the same tree. */
    @Override
    public DimensionTreeNode getParent() {
        // The cast throws ClassCastException when the parent is another kind of node. A null
        // parent comes back as null.
        return (DimensionTreeNode) super.getParent();
    }

    public String getNumber() {
        return number;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getCopyfrom() {
        return copyfrom;
    }

    public void setCopyfrom(String copyfrom) {
        this.copyfrom = copyfrom;
    }

    public String getMemberId() {
        return memberId;
    }

    public int getShare() {
        return share;
    }

    public int getLevel() {
        return level;
    }

    public int getDseq() {
        return dseq;
    }

    public boolean getIsleaf() {
        return isleaf;
    }

    public boolean getIschanged() {
        return ischanged;
    }

    public void setIschanged(boolean ischanged) {
        this.ischanged = ischanged;
    }

    public boolean isNeadsave() {
        return neadsave;
    }

    public void setNeadsave(boolean neadsave) {
        this.neadsave = neadsave;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
