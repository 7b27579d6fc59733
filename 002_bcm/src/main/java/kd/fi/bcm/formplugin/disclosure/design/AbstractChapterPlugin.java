/*
 * Drives the chapter trees of a disclosure template design page. After the page data is created,
 * it caches the template id and the current tab, builds that tab's tree and enables the chapter
 * panel only while a real chapter is focused. Every read of the chosen chapter goes through the
 * focused node of the current tab's tree. The page cache keeps the last confirmed node and tab, so
 * subclasses can compare them with checkChangeChapter and checkChangeChapterTab. The template id
 * comes from the cache first and from the form parameter otherwise; the model id comes from the
 * form parameter or the base plugin.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.util.DesignChapterHelper;

/**
 * The chapter outline of a disclosure template being designed: one chapter tree per tab (all, not committed,
 * committed), the chosen chapter and tab remembered in the page cache so a switch can wait for a confirmation.
 */
public abstract class AbstractChapterPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractChapterPlugin.class);
    protected static final String CTL_CHAPTER_TAB = "tabap";
    protected static final String TAB_ALL = "chapter_all";
    protected static final String TAB_NOTCOMMIT = "chapter_notcommit";
    protected static final String TAB_COMMIT = "chapter_commit";
    private static final String CTL_CHAPTER_PANEL = "chapter_panel";
    private static final String KEY_TEMPLATE_ID = "KEY_DESIGN_TEMPLATE_ID";
    private static final String KEY_SELECTNODE = "KEY_DESIGN_SELECTNODE";
    private static final String KEY_SELECTNODE_NEW = "KEY_DESIGN_SELECTNODE_NEW";
    private static final String KEY_SELECTTAB = "KEY_DESIGN_SELECTTAB";
    private static final String KEY_SELECTTAB_NEW = "KEY_DESIGN_SELECTTAB_NEW";

    /** Removes the chosen chapter (after the user confirmed). */
    public abstract void deleteChapterInfo();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of the three tabs has its own tree control, and a tree missing from the form is
        // skipped rather than failing.
        for (String tab : new String[]{TAB_ALL, TAB_NOTCOMMIT, TAB_COMMIT}) {
            TreeView tree = getControl(getChapterTreeName(tab));
            if (tree != null) {
                tree.addTreeNodeClickListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object templateId = getFormCustomParam("templateID");
        // A missing template id is stored as "0", which getTemplateId treats the same as an empty
        // cache entry.
        getPageCache().put(KEY_TEMPLATE_ID, templateId == null ? "0" : templateId.toString());
        // The tab is cached before the tree is built, so checkChangeChapterTab starts out true.
        setSelectTabCache(getCurrentTab());
        refreshTree(getCurrentTab());
        displayChapterInfo();
        // the page's disclosure model is the one its opener hands (as ReportCatViewPlugin fills its own)
        getModel().setValue("model", getDmModelId());
    }

    public Long getDmModelId() {
        Object modelId = getFormCustomParam("KEY_MODEL_ID");
        // The model handed by the opener wins; without it, the base plugin's model id is used.
        return modelId == null ? getDMModelId() : Long.valueOf(modelId.toString());
    }

    public Long getTemplateId() {
        String cached = getPageCache().get(KEY_TEMPLATE_ID);
        // Only a real id from the cache is used; an empty value or "0" falls back to the form
        // parameter, which can give null.
        if (StringUtils.isNotEmpty(cached) && !"0".equals(cached)) {
            return Long.valueOf(cached);
        }
        Object templateId = getFormCustomParam("templateID");
        return templateId == null ? null : Long.valueOf(templateId.toString());
    }

    /** The template's name changed (edited in its base information): the tree's root shows it. */
    protected void updateTemplateName(Long templateId) {
        if (templateId != null) {
            // Caching the id first makes getTemplateName, called from refreshTree, read this
            // template for the root text.
            getPageCache().put(KEY_TEMPLATE_ID, templateId.toString());
        }
        refreshTree(getCurrentTab());
    }

    protected String getCurrentTab() {
        Tab tab = getControl(CTL_CHAPTER_TAB);
        String current = tab == null ? null : tab.getCurrentTab();
        // With no tab control or no active tab, the all-chapters tab is assumed.
        return StringUtils.isEmpty(current) ? TAB_ALL : current;
    }

    protected String getSelectTab() {
        return getCurrentTab();
    }

    protected void activeTab(String tabKey) {
        Tab tab = getControl(CTL_CHAPTER_TAB);
        tab.activeTab(tabKey);
    }

    protected String getChapterTreeName(String tabKey) {
        if (TAB_NOTCOMMIT.equals(tabKey)) {
            return "chapter_treeview_notcommit";
        } else if (TAB_COMMIT.equals(tabKey)) {
            return "chapter_treeview_commit";
        }
        // Any other key, TAB_ALL included, maps to the all-chapters tree.
        return "chapter_treeview_all";
    }

    /** The number of chapters of the template in the current tab. */
    protected int getChapterSize() {
        return DesignChapterHelper.getChapterSize(getDmModelId(), getTemplateId(), getCurrentTab());
    }

    /** Rebuilds the chapter tree of the tab; the first chapter is chosen, else the root (id "0"). */
    protected void refreshTree(String tabKey) {
        List<Map<String, String>> treeList = DesignChapterHelper.getChapterTreeList(getDmModelId(), getTemplateId(), tabKey, getUserId());
        TreeView tree = getControl(getChapterTreeName(tabKey));
        // The root carries id "0" and no parent, and getSelectChapterId reads "0" as no chapter
        // chosen.
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", "0", getTemplateName());
        BCMTreeUtils.setEntryNode(root, treeList, root.getId());
        BCMTreeUtils.spreadAllNode(root);
        tree.addNode(root);
        if (treeList.isEmpty()) {
            tree.focusNode(root);
            setSelectNodeCache(root);
        } else {
            // The first entry is copied into a Map<String, Object> for focusTreeNode, which also
            // caches it as the chosen node.
            focusTreeNode(new HashMap<>(treeList.get(0)));
        }
    }

    /** The trees again, with the rights the user has now. */
    protected void refreshTreeByPermChange() {
        refreshTree(getCurrentTab());
        displayChapterInfo();
    }

    private String getTemplateName() {
        Long templateId = getTemplateId();
        DynamicObject template = templateId == null ? null
                : QueryServiceHelper.queryOne("fidm_template", "name", new QFilter[]{new QFilter("id", "=", templateId)});
        // Without a template id or a matching row, the root shows a fixed localized caption.
        return template == null ? ResManager.loadKDString("报告章节", "AbstractChapterPlugin_0", "fi-bcm-formplugin", new Object[0])
                : template.getString("name");
    }

    /** The chapter page of the design is open only while a chapter is chosen. */
    protected void displayChapterInfo() {
        getView().setEnable(getSelectChapterId() != null, CTL_CHAPTER_PANEL);
    }

    protected Long getSelectChapterId() {
        String nodeId = getSelectNodeId(getChapterTreeName(getCurrentTab()));
        // For example, a focus of "1024" gives 1024L, while the root "0" or no focus gives null.
        return StringUtils.isNotEmpty(nodeId) && !"0".equals(nodeId) ? Long.valueOf(nodeId) : null;
    }

    /** Whether a chapter is chosen; tells the user when not. */
    protected boolean checkSelectChapter() {
        if (getSelectChapterId() == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "ReportDesignPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /** Whether the user may change the chosen chapter; tells the user when not. */
    protected boolean checkPerm() {
        Long chapterId = getSelectChapterId();
        // Only a committed chapter is refused; with no chapter chosen the check passes, so callers
        // pair it with checkSelectChapter.
        if (chapterId != null && DesignChapterHelper.COMMIT_STATUS_COMMIT.equals(
                DesignChapterHelper.getChapterInfo(chapterId).getString("commitstatus"))) {
            getView().showTipNotification(ResManager.loadKDString("章节已提交，不能修改。", "AbstractChapterPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected Map<String, Object> getSelectNode() {
        return getSelectNode(getChapterTreeName(getCurrentTab()));
    }

    protected Map<String, Object> getSelectNode(String controlKey) {
        TreeView tree = getControl(controlKey);
        return tree.getTreeState().getFocusNode();
    }

    protected String getSelectNodeId(String controlKey) {
        TreeView tree = getControl(controlKey);
        return tree.getTreeState().getFocusNodeId();
    }

    protected void focusTreeNode(Map<String, Object> selectNode) {
        TreeNode node = new TreeNode();
        // The casts need String values, which the tree lists built by refreshTree provide.
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        focusTreeNode(node);
    }

    protected void focusTreeNode(TreeNode selectNode) {
        TreeView tree = getControl(getChapterTreeName(getCurrentTab()));
        tree.focusNode(selectNode);
        // Focusing and caching together keep the cached node equal to the focus, so
        // checkChangeChapter then returns true.
        setSelectNodeCache(selectNode);
    }

    /** Whether the chosen chapter is the one whose document is open. */
    protected boolean checkChangeChapter() {
        TreeNode oldNode = getSelectNodeCache();
        Long newChapterId = getSelectChapterId();
        // The root is cached with id "0", so a focused root compares equal through the "0"
        // fallback; for example, a cached "12" with a focus of "15" gives false.
        return Objects.equals(oldNode == null ? null : oldNode.getId(), newChapterId != null ? newChapterId.toString() : "0");
    }

    /** Whether the current tab is the one last worked in. */
    protected boolean checkChangeChapterTab() {
        return Objects.equals(getSelectTabCache(), getSelectTab());
    }

    protected void setSelectNodeCache(Object selectNode) {
        getPageCache().put(KEY_SELECTNODE, JacksonUtils.toJson(selectNode));
    }

    protected TreeNode getSelectNodeCache() {
        return JacksonUtils.fromJson(getPageCache().get(KEY_SELECTNODE), TreeNode.class);
    }

    protected void setSelectNodeNewCache(Object selectNode) {
        // The _NEW keys are kept apart from the current node and tab, so writing them leaves
        // checkChangeChapter and checkChangeChapterTab unaffected.
        getPageCache().put(KEY_SELECTNODE_NEW, JacksonUtils.toJson(selectNode));
    }

    protected TreeNode getSelectNodeNewCache() {
        return JacksonUtils.fromJson(getPageCache().get(KEY_SELECTNODE_NEW), TreeNode.class);
    }

    protected void setSelectTabCache(String selectTab) {
        getPageCache().put(KEY_SELECTTAB, selectTab);
    }

    protected String getSelectTabCache() {
        return getPageCache().get(KEY_SELECTTAB);
    }

    protected void setSelectTabNewCache(String selectTab) {
        getPageCache().put(KEY_SELECTTAB_NEW, selectTab);
    }

    protected String getSelectTabNewCache() {
        return getPageCache().get(KEY_SELECTTAB_NEW);
    }
}
