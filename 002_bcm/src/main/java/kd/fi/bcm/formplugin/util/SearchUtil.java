/*
 * Searches a tree held as JSON in the page cache and steps a highlight through the matches.
 * searchMember rebuilds the tree, collects matching nodes depth-first, and stores them
 * base64-serialised with the focus index "0". getLeftOrRight reads that list and index back, moves
 * the index by one and refocuses. focus shares a third cache entry holding the last highlighted
 * node, so each call can clear the previous highlight before marking the new node blue.
 * getLeftOrRight always reads the default keys, so it steps through lists stored by the
 * six-argument overload.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * Searching a tree shown in a TreeView whose nodes are kept as JSON in the page cache: the matches
 * (text containing the search text, case-insensitive) are kept in the page cache and stepped
 * through with the previous/next buttons; the focused match is highlighted and its parents opened.
 */
public final class SearchUtil {
    /**
     * These are page-cache keys for the match list, the focused index as a decimal string, and the
     * last highlighted node.
     */
    private static final String RESULTLIST = "resultlist";
    private static final String RESULTFOCUS = "resultfocus";
    private static final String OLDNODE = "oldnode";

    private SearchUtil() {
    }

    /**
     * Stores results under the same default keys that getLeftOrRight reads.
     */
    public static void searchMember(String text, boolean includeRoot, IFormView view, IPageCache pageCache, TreeView tree, String treeCacheKey) {
        searchMember(text, includeRoot, view, pageCache, tree, treeCacheKey, RESULTLIST, RESULTFOCUS);
    }

    /** Finds the matching nodes, keeps them under listKey (focus index under focusKey) and focuses the first. */
    public static void searchMember(String text, boolean includeRoot, IFormView view, IPageCache pageCache, TreeView tree,
            String treeCacheKey, String listKey, String focusKey) {
        String cached = pageCache.get(treeCacheKey);
        // The tree is rebuilt from its cached JSON on each call. With no cached tree there are no
        // matches, and the not-found tip is shown.
        TreeNode root = cached == null ? null : SerializationUtils.fromJsonString(cached, TreeNode.class);
        List<TreeNode> matches = new ArrayList<>();
        // Both sides are lower-cased with a fixed locale, so matching ignores case, e.g. "org"
        // finds "ORG01". text must not be null. An empty text matches every node whose text is not
        // null.
        String search = text.toLowerCase(Locale.ENGLISH);
        if (root != null) {
            collect(root, search, includeRoot, matches);
        }
        if (matches.isEmpty()) {
            pageCache.put(listKey, null);
            view.showTipNotification(ResManager.loadKDString("没有找到符合条件的成员。", "SearchUtil_0", "fi-bcm-formplugin"));
            return;
        }
        pageCache.put(listKey, SerializationUtils.serializeToBase64(matches));
        // The index is kept as a string and parsed back by getLeftOrRight.
        pageCache.put(focusKey, "0");
        focus(pageCache, tree, root, matches.get(0));
    }

    /** Moves the focus to the previous (btns[0]) or next (btns[1]) match. */
    @SuppressWarnings("unchecked")
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String key, TreeView tree, String[] btns, String treeCacheKey) {
        String list = pageCache.get(RESULTLIST);
        if (list == null) {
            view.showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "SearchUtil_1", "fi-bcm-formplugin"));
            return;
        }
        List<TreeNode> matches = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(list);
        String focus = pageCache.get(RESULTFOCUS);
        // A missing index counts as the first match.
        int index = focus == null ? 0 : Integer.parseInt(focus);
        // Any key other than btns[0] is treated as next, so btns[1] is never compared.
        if (btns[0].equals(key)) {
            if (index == 0) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "SearchUtil_2", "fi-bcm-formplugin"));
                return;
            }
            index--;
        } else {
            // With 3 matches the index stays in 0..2. At 2, next only shows the tip and the cached
            // index is left unchanged.
            if (index >= matches.size() - 1) {
                view.showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "SearchUtil_3", "fi-bcm-formplugin"));
                return;
            }
            index++;
        }
        pageCache.put(RESULTFOCUS, String.valueOf(index));
        String cached = pageCache.get(treeCacheKey);
        // root may be null if the tree is no longer cached. expand then does nothing, but the
        // match is still highlighted and focused.
        TreeNode root = cached == null ? null : SerializationUtils.fromJsonString(cached, TreeNode.class);
        focus(pageCache, tree, root, matches.get(index));
    }

    /** Opens every node from the root down to the node with that id. */
    public static void expand(String nodeId, TreeView treeView, TreeNode root) {
        if (root == null || nodeId == null) {
            return;
        }
        // Nodes are opened root first, then along the path from getChildPathNodes, then the given
        // node. focus passes the match's parent id, so every ancestor of the match ends up open.
        treeView.expand(root.getId());
        List<TreeNode> path = root.getChildPathNodes(nodeId);
        if (path != null) {
            for (TreeNode node : path) {
                treeView.expand(node.getId());
            }
        }
        treeView.expand(nodeId);
    }

    private static void focus(IPageCache pageCache, TreeView tree, TreeNode root, TreeNode node) {
        String old = pageCache.get(OLDNODE);
        if (old != null) {
            // The previous match is restored from its stored copy and updated with an empty
            // colour, which removes its highlight.
            TreeNode oldNode = (TreeNode) SerializationUtils.deSerializeFromBase64(old);
            oldNode.setColor("");
            tree.updateNode(oldNode);
        }
        node.setColor("blue");
        tree.updateNode(node);
        expand(node.getParentid(), tree, root);
        tree.focusNode(node);
        // The node is saved only after it is highlighted, so the next focus call clears exactly
        // this node.
        pageCache.put(OLDNODE, SerializationUtils.serializeToBase64(node));
    }

    private static void collect(TreeNode node, String search, boolean include, List<TreeNode> matches) {
        // include is false only for the root, when includeRoot is false. Children always pass
        // true. Matches come in pre-order, which is the order previous and next step through.
        if (include && node.getText() != null && node.getText().toLowerCase(Locale.ENGLISH).contains(search)) {
            matches.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, search, true, matches);
            }
        }
    }
}
