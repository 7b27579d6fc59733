/*
 * Models one dimension member as a mutable node whose id, number and name are fixed at
 * construction, while every other attribute is set afterwards. Links are wired from outside:
 * MemberReader.loadTree sets parent and base and appends to the children and shareNodes lists. So
 * a newly built node is a lone leaf with no parent. Traversals walk children depth-first, and
 * storage-aware lookups resolve a shared copy through getBaseTreeNode to the member it copies.
 */
package kd.fi.bcm.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/** A member of a dimension, read from its member entity, linked to its parent, children and shared copies. */
public class IDNumberTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What a lookup returns when no member matches: id -1, no parent, no children. */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(-1L, "NotFoundTreeNode", "");

    private final Long id;
    private final String number;
    private final String name;
    private String longNumber = "";
    private int level;
    /**
     * loadTree links members in ascending dSeq order, so every children and shareNodes list it
     * fills follows this order.
     */
    private int dSeq;
    private boolean leaf = true;
    private StorageTypeEnum storageType = StorageTypeEnum.DEFAULT;
    /**
     * Zero until set. loadTree links a parent or base only when a member with this id was loaded
     * in the same call.
     */
    private Long copyfromId = 0L;
    private Long parentId = 0L;
    private Long modelId = 0L;
    private String modelNumber = "";
    private Long dimId = 0L;
    private String dimNumber = "";
    private String dataEntityNumber = "";
    private String aggOprt;
    private String currency;
    /**
     * Transient: a node that was serialized and read back has no row, so getProperty gives null
     * for every key.
     */
    private transient DynamicObject data;
    /**
     * Parent, children, share and base links are all serialized, so writing one node writes every
     * node it can reach.
     */
    private IDNumberTreeNode parent;
    private final List<IDNumberTreeNode> children = new ArrayList<>();
    private final List<IDNumberTreeNode> shareNodes = new ArrayList<>();
    private IDNumberTreeNode baseTreeNode;

    public IDNumberTreeNode(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageTypeEnum storageType) {
        this.storageType = storageType;
    }

    /**
     * Only the SHARE storage type counts. loadTree links a base member only for such nodes.
     */
    public boolean isShare() {
        return StorageTypeEnum.SHARE == storageType;
    }

    public Long getCopyfromId() {
        return copyfromId;
    }

    public void setCopyfromId(Long copyfromId) {
        this.copyfromId = copyfromId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getModelNum() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public void setAggOprt(String aggOprt) {
        this.aggOprt = aggOprt;
    }

    /** Number of the entity's currency member. */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /** A property of the stored member, by name or dotted path. */
    public Object getProperty(String key) {
        // Null both when the property is null and when no row is attached.
        return data == null ? null : data.get(key);
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
    }

    public String getParent_SonNumber() {
        // Joins the immediate parent with '!': member A under P gives "P!A", and a root A gives
        // "A".
        return parent == null ? number : parent.getNumber() + "!" + number;
    }

    /** The org as its data is kept for parent-child processes: "parent_number", or the number at the root. */
    public String getVirtualEntity() {
        // Only the immediate parent is used: A under P under R gives "P_A".
        return parent == null ? number : parent.getNumber() + "_" + number;
    }

    public String getVirtualEntityForSearch() {
        return getVirtualEntity();
    }

    /**
     * The live list, so changing it, as addChild does, alters the tree directly.
     */
    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    public int getChildSize() {
        return children.size();
    }

    public void addChild(IDNumberTreeNode child) {
        children.add(child);
    }

    /** All descendants, parents before their children. */
    public List<IDNumberTreeNode> getAllChildren() {
        // A new list built by pre-order recursion. P with children A (whose child is A1) and B
        // yields A, A1, B.
        List<IDNumberTreeNode> all = new ArrayList<>();
        for (IDNumberTreeNode c : children) {
            all.add(c);
            all.addAll(c.getAllChildren());
        }
        return all;
    }

    /** The children (scope 1) or all descendants (any other scope). */
    public List<IDNumberTreeNode> getAllChildren(int scope) {
        // Both branches give a fresh list, so the caller may change it without touching the tree.
        return scope == 1 ? new ArrayList<>(children) : getAllChildren();
    }

    /** The other children of this node's parent. */
    public List<IDNumberTreeNode> getBrother() {
        if (parent == null) {
            // A root has no siblings, and the empty list returned here cannot be modified.
            return Collections.emptyList();
        }
        // Works on a copy of the parent's list. remove drops the first element identical to this
        // node, since this class does not override equals.
        List<IDNumberTreeNode> brothers = new ArrayList<>(parent.getChildren());
        brothers.remove(this);
        return brothers;
    }

    /**
     * Ids of the children (scope 1) or of all descendants (any other scope); with toStorage a shared
     * member gives the id of the member it shares.
     */
    public Set<Long> getStorageAllChildrenIds(int scope, boolean toStorage) {
        Set<Long> ids = new HashSet<>();
        // The set removes duplicates. Children A (id 10) and its linked shared copy (id 20) give
        // {10} with toStorage and {10, 20} without.
        for (IDNumberTreeNode c : scope == 1 ? children : getAllChildren()) {
            ids.add(toStorage ? c.getBaseTreeNode().getId() : c.getId());
        }
        return ids;
    }

    /** The members that share this one. */
    public List<IDNumberTreeNode> getShareNodes() {
        // The live list that loadTree appends to, in dSeq order.
        return shareNodes;
    }

    /** For a shared member the member it shares, else itself. */
    public IDNumberTreeNode getBaseTreeNode() {
        // A shared node whose base was not in the same load keeps a null base, so it resolves to
        // itself.
        return baseTreeNode == null ? this : baseTreeNode;
    }

    public void setBaseTreeNode(IDNumberTreeNode baseTreeNode) {
        this.baseTreeNode = baseTreeNode;
    }

    @Override
    public String toString() {
        // Only the number, so string joins and logs show members by number.
        return number;
    }
}
