package kd.fi.bcm.formplugin.util;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

/**
 * Search in one tree of a view whose nodes are kept as JSON under a page cache key: finds the
 * nodes whose text contains the search text and steps through them (see SearchUtil).
 */
public class TreeNodeSearchUtil {
    private static final String[] BTNS = {"searchbefore", "searchnext"};
    private final IFormView view;
    private final String treeKey;
    private final String treeCacheKey;

    public TreeNodeSearchUtil(IFormView view, String treeKey, String treeCacheKey) {
        this.view = view;
        this.treeKey = treeKey;
        this.treeCacheKey = treeCacheKey;
    }

    public void searchMember(String text) {
        SearchUtil.searchMember(text, true, view, view.getPageCache(), tree(), treeCacheKey);
    }

    public void searchBefore() {
        SearchUtil.getLeftOrRight(view.getPageCache(), view, BTNS[0], tree(), BTNS, treeCacheKey);
    }

    public void searchNext() {
        SearchUtil.getLeftOrRight(view.getPageCache(), view, BTNS[1], tree(), BTNS, treeCacheKey);
    }

    private TreeView tree() {
        return view.getControl(treeKey);
    }
}
