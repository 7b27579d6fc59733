package kd.fi.bcm.business.upgrade;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A tree of data keyed by K: each node holds its key, data, parent and children.
 */
public class DimensionTree<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;
    private final K key;
    private V data;
    private DimensionTree<K, V> parent;
    private final List<DimensionTree<K, V>> children = new ArrayList<>();

    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
    }

    /**
     * The members as a tree by their parent (the one member whose parent is not among them is the root);
     * null when they do not form one tree.
     */
    public static DimensionTree<String, DynamicObject> createTreeFromDyn(DynamicObject[] members) {
        Map<String, DimensionTree<String, DynamicObject>> nodes = new LinkedHashMap<>();
        for (DynamicObject m : members) {
            nodes.put(m.getString("id"), new DimensionTree<>(m.getString("id"), m));
        }
        DimensionTree<String, DynamicObject> root = null;
        for (DimensionTree<String, DynamicObject> node : nodes.values()) {
            DimensionTree<String, DynamicObject> parent = nodes.get(parentIdOf(node.getData()));
            if (parent == null) {
                if (root != null) {
                    return null;
                }
                root = node;
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }

    static String parentIdOf(DynamicObject member) {
        if (!member.containsProperty("parent")) {
            return null;
        }
        Object parent = member.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getString("id");
        }
        return parent == null ? null : parent.toString();
    }

    public K getKey() {
        return key;
    }

    public V getData() {
        return data;
    }

    public void setData(V data) {
        this.data = data;
    }

    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    public void addChild(DimensionTree<K, V> child) {
        child.parent = this;
        children.add(child);
    }

    /** Visits this node and all below it, depth first, parents before their children. */
    public void dfs(Consumer<DimensionTree<K, V>> visitor) {
        Deque<DimensionTree<K, V>> stack = new ArrayDeque<>();
        stack.push(this);
        while (!stack.isEmpty()) {
            DimensionTree<K, V> node = stack.pop();
            visitor.accept(node);
            for (int i = node.children.size() - 1; i >= 0; i--) {
                stack.push(node.children.get(i));
            }
        }
    }
}
