package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * A tree of nodes with lookups by id or predicate; it builds the tree view's nodes and is kept in the page
 * cache between requests.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TreeModel<T extends ITreeNode> implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_KEY = "bcm_treemodel";
    private final T root;

    public TreeModel(T root) {
        this.root = root;
    }

    public T getRoot() {
        return root;
    }

    /** The tree kept in the page cache under the key, or null when none is kept. */
    public static <T extends ITreeNode> TreeModel<T> toTreeModel(IPageCache pageCache, String key) {
        String serial = pageCache.get(key);
        return serial == null || serial.isEmpty() ? null : (TreeModel<T>) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /** The tree kept in the page cache under the default key. */
    public static <T extends ITreeNode> TreeModel<T> toTreeModel(IPageCache pageCache) {
        return toTreeModel(pageCache, DEFAULT_KEY);
    }

    /** Keeps the tree in the page cache under the default key. */
    public void ache2page(IPageCache pageCache) {
        ache2page(pageCache, DEFAULT_KEY);
    }

    /** The same as ache2page(pageCache): some callers spell it so. */
    public void cache2page(IPageCache pageCache) {
        ache2page(pageCache, DEFAULT_KEY);
    }

    /** Keeps the tree in the page cache under the key. */
    public void ache2page(IPageCache pageCache, String key) {
        pageCache.put(key, ObjectSerialUtil.toByteSerialized(this));
    }

    public T searchByNodeId(String id) {
        return searchByNodeAttribute(n -> n.getId() != null && n.getId().equals(id));
    }

    /** The first node, in depth-first order from the root, that passes the test; null when none does. */
    public T searchByNodeAttribute(Predicate<T> test) {
        if (root == null) {
            return null;
        }
        Deque<T> stack = new ArrayDeque<>();
        stack.push(root);
        while (!stack.isEmpty()) {
            T node = stack.pop();
            if (test.test(node)) {
                return node;
            }
            List<T> children = node.getChildren();
            for (int i = children.size() - 1; i >= 0; i--) {
                stack.push(children.get(i));
            }
        }
        return null;
    }

    /** All descendants of the node of that id (not the node itself) that pass the test, depth first. */
    public List<T> seekAllChildrenIf(String id, Predicate<T> test) {
        List<T> result = new ArrayList<>();
        T node = searchByNodeId(id);
        if (node != null) {
            collect(node, test, result);
        }
        return result;
    }

    /** The node of that id and all its descendants that pass the test, depth first. */
    public List<T> seekAllChildren(String id, Predicate<T> test) {
        List<T> result = new ArrayList<>();
        T node = searchByNodeId(id);
        if (node != null) {
            if (test.test(node)) {
                result.add(node);
            }
            collect(node, test, result);
        }
        return result;
    }

    /** The first descendant of the node of that id that passes the test, or null. */
    public T seekChildIf(String id, Predicate<T> test) {
        List<T> found = seekAllChildrenIf(id, test);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The direct children of the node of that id that pass the test, with the node itself first if asked. */
    public List<T> seekChildrenIf(String id, boolean includeSelf, Predicate<T> test) {
        List<T> result = new ArrayList<>();
        T node = searchByNodeId(id);
        if (node == null) {
            return result;
        }
        if (includeSelf) {
            result.add(node);
        }
        for (Object child : node.getChildren()) {
            if (test.test((T) child)) {
                result.add((T) child);
            }
        }
        return result;
    }

    /** All descendants of the node of that id, with the node itself first if asked. */
    public List<T> seekChildrenByGivenNode(String id, boolean includeSelf) {
        List<T> result = new ArrayList<>();
        T node = searchByNodeId(id);
        if (node == null) {
            return result;
        }
        if (includeSelf) {
            result.add(node);
        }
        collect(node, n -> true, result);
        return result;
    }

    private void collect(T node, Predicate<T> test, List<T> result) {
        for (Object child : node.getChildren()) {
            if (test.test((T) child)) {
                result.add((T) child);
            }
            collect((T) child, test, result);
        }
    }

    /** Builds the view nodes from the root down, shows them in the tree view and returns the root's. */
    public TreeNode buildEntryTree(TreeView treeView) {
        TreeNode rootNode = toViewNode(root, null);
        treeView.addNode(rootNode);
        return rootNode;
    }

    private TreeNode toViewNode(T node, String parentId) {
        TreeNode viewNode = new TreeNode(parentId, node.getId(), node.getName());
        viewNode.setIsOpened(node.isOpened());
        List<T> children = node.getChildren();
        if (!children.isEmpty()) {
            List<TreeNode> viewChildren = new ArrayList<>(children.size());
            for (T child : children) {
                viewChildren.add(toViewNode(child, node.getId()));
            }
            viewNode.setChildren(viewChildren);
        }
        return viewNode;
    }
}
