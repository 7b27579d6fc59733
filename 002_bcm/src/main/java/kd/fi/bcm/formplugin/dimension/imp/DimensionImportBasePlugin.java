/*
 * Base form plugin for importing dimension members from a base-data source. The left side shows
 * the source as a tree or a list, and the right side shows the dimension's member tree. Buttons
 * move source entries under the focused right node, take them back, or save. Both trees, and a map
 * of right node id to member number, are kept in the page cache as JSON; the handlers read them,
 * change them and write them back. Saving walks the right tree in one transaction and creates base
 * and tree members for nodes flagged isNew. It then runs subclass hooks, while subclasses supply
 * the left tree, the right root, the entities and the per-dimension fields.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

/**
 * 从基础资料引入维度成员：左侧为来源（树或列表），右侧为维度成员树；把来源移到右树后保存为新成员。
 * 树缓存于页面缓存（lefttree、righttree），右树节点 id 与编码的对照缓存于 rightIds。
 * 新节点的 data 为 Map，isNew 为 "1"；已有成员的 data 含 storagetype。
 */
public abstract class DimensionImportBasePlugin extends AbstractBaseFormPlugin implements ListRowClickListener, TreeNodeClickListener {
    protected static final String TREE_LEFT = "treeleft";
    protected static final String TREE_RIGHT = "treeright";
    protected static final String BILL_LIST = "billlistap";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String CACHE_LEFT = "lefttree";
    private static final String CACHE_RIGHT = "righttree";
    private static final String CACHE_RIGHT_IDS = "rightIds";
    private static final String IS_NEW = "isNew";

    @Override
    public void initialize() {
        super.initialize();
        // Runs only on the page's first initialize; later round trips find modelID already cached
        // and keep the stored values. The model id comes from the KEY_MODEL_ID custom parameter
        // and falls back to getModelId().
        if (getPageCache().get("modelID") == null) {
            Object modelParam = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            String modelId = modelParam != null ? String.valueOf(modelParam) : String.valueOf(getModelId());
            getPageCache().put("modelID", modelId);
            getPageCache().put("dimensionID", String.valueOf((Object) getView().getFormShowParameter().getCustomParam("dimensionId")));
            getPageCache().put("membermodel", getTreeModelType());
            // modelNum is cached only when the model row exists; otherwise it stays unset.
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", LongUtil.toLong(modelId)).toArray());
            if (model != null) {
                getPageCache().put("modelNum", model.getString("number"));
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These are exactly the keys dispatched in click.
        addClickListeners("btngo", "btnallgo", "btnback", "btnallback", "allchoose", "allclear", "allexpand", "allcollapse",
                "baritemconfirm", "baritemcancel");
        TreeView treeRight = getControl(TREE_RIGHT);
        // Right-tree clicks record the focused node that goRight and back read.
        treeRight.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initRightTree();
    }

    /** 右树：根为 getRightRoot，其下为体系维度中已有的成员 */
    protected void initRightTree() {
        TreeNode root = getRightRoot();
        // Root data may be a member object; it is flattened to a map so the tree can be serialized
        // into the page cache.
        root.setData(toNodeData(root.getData()));
        Map<String, TreeNode> nodes = new LinkedHashMap<>(64);
        nodes.put(root.getId(), root);
        // Maps node id to member number; addNewNode skips any source whose number is already a
        // value here, for saved members and new ones alike.
        Map<String, String> ids = new LinkedHashMap<>(64);
        ids.put(root.getId(), nodeNumber(root));
        // Largest dseq over all members of the dimension, root included; confirm numbers new
        // members after it.
        int maxSeq = 0;
        String modelId = getPageCache().get("modelID");
        // Ordering by level then dseq puts parents before children, and the insertion-ordered map
        // keeps that order, so siblings are attached in dseq order.
        for (DynamicObject member : QueryServiceHelper.query(getTreeModelType(), getRightSelector(), getRightFilter(modelId), "level,dseq")) {
            String id = member.getString("id");
            maxSeq = Math.max(maxSeq, member.getInt("dseq"));
            // The root row is already in the map; skipping it keeps the root node from being
            // replaced by a plain node.
            if (id.equals(root.getId())) {
                continue;
            }
            TreeNode node = new TreeNode(member.getString("parent"), id, "");
            setNodeText(member, node);
            node.setData(toNodeData(member));
            nodes.put(id, node);
            ids.put(id, member.getString("number"));
        }
        for (TreeNode node : nodes.values()) {
            // Nodes are linked by parent id only after all of them exist. A member whose parent is
            // not among the loaded rows stays unattached and is not shown, though its number is
            // still in ids.
            TreeNode parent = node == root ? null : nodes.get(node.getParentid());
            if (parent != null) {
                parent.addChild(node);
            }
        }
        getPageCache().put("maxSeq", String.valueOf(maxSeq));
        showRight(root, ids);
    }

    /** 缓存右树及其成员 id，并重绘右树 */
    private void showRight(TreeNode root, Map<String, String> ids) {
        // Replaces both caches, then rebuilds the whole right tree control from the root and
        // expands the root.
        cacheRightRoot(root);
        cacheRightIds(ids);
        TreeView treeRight = getControl(TREE_RIGHT);
        treeRight.deleteAllNodes();
        treeRight.addNode(root);
        treeRight.expand(root.getId());
    }

    /** registerListener 注册的按钮：移入/移回、左树全选/全清/展开/收起、确认保存与取消 */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read once for every branch; it is null when no left tree is cached, in which case
        // choose-all and clear-all do nothing.
        TreeNode leftRoot = getCacheLeftRoot();
        if ("btngo".equals(key) || "btnallgo".equals(key)) {
            goRight(key);
        } else if ("btnback".equals(key)) {
            back();
        } else if ("btnallback".equals(key)) {
            allback();
        } else if ("allchoose".equals(key) && leftRoot != null) {
            ((TreeView) getControl(TREE_LEFT)).checkNode(leftRoot);
        } else if ("allclear".equals(key) && leftRoot != null) {
            allClear(leftRoot, getControl(TREE_LEFT));
        } else if ("allexpand".equals(key)) {
            spreadAll();
        } else if ("allcollapse".equals(key)) {
            collapseAll();
        } else if ("baritemconfirm".equals(key)) {
            confirm();
        } else if ("baritemcancel".equals(key)) {
            getView().close();
        }
    }

    /** 移回右树当前节点：新增节点连同下级移除，已保存成员只移除其下新增节点 */
    private void back() {
        // The focused node id comes from treeNodeClick.
        String focusId = getPageCache().get("rightCurrentNode");
        TreeNode rightRoot = getCacheRightRoot();
        TreeNode node = StringUtils.isEmpty(focusId) ? null : rightRoot.getTreeNode(focusId, Integer.MAX_VALUE);
        // The root and share nodes cannot be taken back; an empty focus, or an id no longer in the
        // cached tree, gets the same tip.
        if (node == null || node == rightRoot || isShareNode(node)) {
            getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedImportPlugin_2", FI_BCM_FORMPLUGIN));
            return;
        }
        Map<String, String> cache = getCacheRightIds();
        // Captured before nodeBack. A saved member stays in place and only its new descendants go,
        // which is when the tip is shown.
        boolean skipped = !isNewNode(node);
        nodeBack(rightRoot, node, cache, true);
        showRight(rightRoot, cache);
        if (skipped) {
            getView().showTipNotification(getBackSlipMsg());
        }
    }

    /** 保存右树中的新增节点为成员，成功后关闭并向父页面返回成员树实体 */
    private void confirm() {
        String maxSeq = getPageCache().get("maxSeq");
        boolean hasException = false;
        // All creations run in one required transaction; the cached maxSeq, or 0 when absent,
        // seeds the dseq counter.
        try (TXHandle tx = TX.required()) {
            try {
                assembleRightNode(getCacheRightRoot(), null, 0, StringUtils.isEmpty(maxSeq) ? 0 : Integer.parseInt(maxSeq));
                afterOperator();
            } catch (KDBizException e) {
                hasException = true;
                tx.markRollback();
                throw e;
            } catch (Throwable e) {
                hasException = true;
                tx.markRollback();
                getView().showErrorNotification(ThrowableHelper.printError(e));
            } finally {
                // The parent view receives the tree entity name as return data whether or not the
                // save succeeded.
                getView().getParentView().setReturnData(getTreeModelType());
            }
        }
        // The page closes only when neither catch ran.
        if (!hasException) {
            getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (TREE_RIGHT.equals(((Control) evt.getSource()).getKey())) {
            // Stored as a string; goRight and back look it up in the cached right tree.
            getPageCache().put("rightCurrentNode", String.valueOf(evt.getNodeId()));
        }
    }

    /** 初始化左侧来源树 */
    protected abstract void initLeftTree();

    /** 左树根：已缓存的左树，未缓存时为“全部”节点 */
    protected TreeNode getLeftRoot() {
        TreeNode cached = getCacheLeftRoot();
        if (cached != null) {
            return cached;
        }
        // Synthetic root with id 0, so expandleftNextLevel on it queries records whose parent id
        // is 0.
        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("全部", "DimensionImportBasePlugin_0", FI_BCM_FORMPLUGIN));
        Map<String, String> data = new HashMap<>(4);
        data.put("id", "0");
        data.put("number", "all");
        root.setData(data);
        return root;
    }

    /** 展开来源树的下一级：来源实体中上级为该节点的记录；isAll 时逐级展开到底 */
    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {
        String source = getCacheSource();
        // With no source chosen, nothing is added.
        if (StringUtils.isEmpty(source)) {
            return;
        }
        // One query per expanded node, ordered by number. With isAll, a non-leaf record recurses
        // before it is attached, so a full expansion costs one query per non-leaf record.
        for (DynamicObject dy : QueryServiceHelper.query(source, "id,number,name,isleaf",
                new QFilter("parent.id", "=", LongUtil.toLong(parentNode.getId())).toArray(), "number")) {
            TreeNode child = new TreeNode(parentNode.getId(), dy.getString("id"), dy.getString("number") + " " + dy.getString("name"));
            Map<String, String> data = new HashMap<>(8);
            // Left nodes carry the isNew flag already, so data copied to the right tree counts as
            // new.
            data.put(IS_NEW, "1");
            data.put("id", dy.getString("id"));
            data.put("number", dy.getString("number"));
            data.put("name", dy.getString("name"));
            child.setData(data);
            if (isAll && !dy.getBoolean("isleaf")) {
                expandleftNextLevel(child, true);
            }
            parentNode.addChild(child);
        }
    }

    protected abstract TreeNode getRightRoot();

    /** 右树成员的过滤：当前体系、当前维度 */
    protected QFilter[] getRightFilter(String modelId) {
        return new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                new QFilter("dimension", "=", LongUtil.toLong(getPageCache().get("dimensionID")))};
    }

    protected String getRightSelector() {
        // Also the field list that toNodeData copies into node data; fields the entity lacks are
        // skipped there.
        return "id,number,name,parent,dseq,level,longnumber,storagetype,isleaf";
    }

    protected void setNodeText(DynamicObject member, TreeNode node) {
        node.setText(member.getString("number") + " " + member.getString("name"));
    }

    /** 成员树实体 */
    protected abstract String getTreeModelType();

    /** 基础成员实体 */
    protected abstract String getModelType();

    /** 新成员的维度特有字段，data 为来源节点数据 */
    protected abstract void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data);

    /** 单个成员保存后（如同步多维模型） */
    protected abstract void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException;

    /** 本次保存的全部成员保存后：默认逐个调用 afterSave */
    protected void afterSaveBatch(List<DimInfo> infos) {
        // Infos arrive in save order, which is depth-first over the right tree.
        for (DimInfo info : infos) {
            afterSave(info.getBaseDyn(), info.getTreeDyn(), info.getIndex(), info.getParentNumber());
        }
    }

    /** 保存完成后：记录日志并重建共享节点结构 */
    protected void afterOperator() throws KDBizException {
        // Called inside confirm's transaction, so a failure here rolls back the created members as
        // well.
        writeLog(ResManager.loadKDString("引入", "DimensionImportBasePlugin_1", FI_BCM_FORMPLUGIN),
                ResManager.loadKDString("引入成员成功", "DimensionImportBasePlugin_2", FI_BCM_FORMPLUGIN));
        afterTxResyncShareNode();
    }

    protected abstract void afterTxResyncShareNode() throws KDBizException;

    /** 移入右树时跳过已存在成员的提示 */
    protected String getSlipMsg() {
        return ResManager.loadKDString("已经跳过已存在的成员。", "DimensionImportBasePlugin_3", FI_BCM_FORMPLUGIN);
    }

    /** 移回时跳过已保存成员的提示 */
    protected String getBackSlipMsg() {
        return ResManager.loadKDString("已经跳过已保存的成员和共享成员。", "DimensionImportBasePlugin_4", FI_BCM_FORMPLUGIN);
    }

    /** 来源列表的过滤（列表 setFilter 事件），由子类按来源追加条件 */
    public void setFilter(SetFilterEvent e) {
    }

    /** 来源列表；页面无列表（如科目引入只有左树）时为 null */
    protected BillList getBillList() {
        // Returns null when the page has no such control or it is not a list, which switches
        // goRight to tree mode.
        Object billList = getControl(BILL_LIST);
        return billList instanceof BillList ? (BillList) billList : null;
    }

    /** 当前来源的基础资料实体 */
    protected String getCacheSource() {
        return getPageCache().get("presource");
    }

    protected void setBillListFormId() {
        // Needs a list on the page, because getBillList can return null; both ids are set to the
        // cached source entity.
        BillList billList = getBillList();
        billList.setBillFormId(getCacheSource());
        billList.setEntityId(getCacheSource());
    }

    /** 来源下拉（source）所选的来源 */
    protected BaseDataSource getSourceByIndex() {
        return DimensionImportHelper.getSourceByIndex((String) getModel().getValue("source"));
    }

    /** 分组及其全部下级分组的 id */
    protected Set<Long> getGroupIds(String groupId) {
        // Breadth-first walk over the group entity. Example: group 1 with children 2 and 3, and 2
        // with child 4, yields {1, 2, 3, 4}.
        String groupEntity = getSourceByIndex().getGroupEntityNum();
        Set<Long> result = new HashSet<>(16);
        Deque<Long> pending = new ArrayDeque<>();
        pending.add(LongUtil.toLong(groupId));
        while (!pending.isEmpty()) {
            Long id = pending.poll();
            // add returns false for an id already seen, so each group is queried once even if
            // parent links repeat or loop.
            if (result.add(id)) {
                QueryServiceHelper.query(groupEntity, "id", new QFilter("parent.id", "=", id).toArray())
                        .forEach(x -> pending.add(x.getLong("id")));
            }
        }
        return result;
    }

    /** 所选业务组织的 id，未选时为 0 */
    protected long getOrgUnit() {
        DynamicObject org = (DynamicObject) getModel().getValue("orgunit");
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 把来源移到右树当前节点下：btnallgo 移入全部来源，否则移入勾选的左树节点或列表所选行；
     * 编码已在右树中的跳过并提示
     */
    protected void goRight(String key) {
        TreeNode rightRoot = getCacheRightRoot();
        String focusId = getPageCache().get("rightCurrentNode");
        // The target is the focused right node, or the root when nothing is focused or the focused
        // id is no longer in the cached tree.
        TreeNode target = StringUtils.isEmpty(focusId) ? rightRoot : rightRoot.getTreeNode(focusId, Integer.MAX_VALUE);
        if (target == null) {
            target = rightRoot;
        }
        Map<String, String> ids = getCacheRightIds();
        boolean skipped = false;
        BillList billList = getBillList();
        // List mode applies only when the list exists and has a form id; otherwise entries come
        // from the cached left tree.
        if (billList != null && StringUtils.isNotEmpty(billList.getBillFormId())) {
            List<Map<String, String>> rows = new ArrayList<>(16);
            if ("btnallgo".equals(key)) {
                // btnallgo takes every record of the source entity that passes the status and
                // enable filter, ordered by number, not only the rows on screen.
                for (DynamicObject dy : QueryServiceHelper.query(getCacheSource(), "id,number,name",
                        new QFilter("status", "=", "C").and("enable", "=", "1").toArray(), "number")) {
                    rows.add(sourceData(dy.getString("id"), dy.getString("number"), dy.getString("name")));
                }
            } else {
                for (ListSelectedRow row : billList.getSelectedRows()) {
                    rows.add(sourceData(String.valueOf(row.getPrimaryKeyValue()), row.getNumber(), row.getName()));
                }
            }
            for (Map<String, String> data : rows) {
                // Each row becomes a direct child of target; a duplicate by number is skipped and
                // sets the flag.
                skipped |= !addNewNode(target, data, ids).isPresent();
            }
        } else {
            TreeNode leftRoot = getCacheLeftRoot();
            if (leftRoot != null) {
                TreeView treeLeft = getControl(TREE_LEFT);
                // Checked ids come from the left tree control's client state, not from the cached
                // tree.
                Set<String> checked = new HashSet<>(treeLeft.getTreeState().getCheckedNodeIds());
                skipped = moveChecked(leftRoot, target, checked, "btnallgo".equals(key), ids);
            }
        }
        // The changed tree and ids are written back before only the target node is refreshed in
        // the control.
        cacheRightRoot(rightRoot);
        cacheRightIds(ids);
        TreeView treeRight = getControl(TREE_RIGHT);
        treeRight.updateNode(target);
        treeRight.expand(target.getId());
        if (skipped) {
            getView().showTipNotification(getSlipMsg());
        }
    }

    /** 左树中勾选（all 时全部）的节点按原层级移到 target 下；返回是否有跳过 */
    @SuppressWarnings("unchecked")
    private boolean moveChecked(TreeNode leftNode, TreeNode target, Set<String> checked, boolean all, Map<String, String> ids) {
        boolean skipped = false;
        if (leftNode.getChildren() == null) {
            return false;
        }
        for (TreeNode child : leftNode.getChildren()) {
            TreeNode childTarget = target;
            // Example: if A is checked and its child B is checked, A goes under target and B under
            // A. If A is unchecked or skipped as a duplicate, B goes directly under target, so
            // hierarchy is kept only through nodes that were added.
            if (all || checked.contains(child.getId())) {
                // The copied map keeps the right node's data separate from the cached left node's.
                java.util.Optional<TreeNode> added = addNewNode(target, new HashMap<>((Map<String, String>) child.getData()), ids);
                skipped |= !added.isPresent();
                childTarget = added.orElse(target);
            }
            skipped |= moveChecked(child, childTarget, checked, all, ids);
        }
        return skipped;
    }

    private java.util.Optional<TreeNode> addNewNode(TreeNode target, Map<String, String> data, Map<String, String> ids) {
        String number = data.get("number");
        // Duplicates are checked by number against every right node, saved or new; containsValue
        // scans the map, so each add is linear in its size.
        if (ids.containsValue(number)) {
            return java.util.Optional.empty();
        }
        data.put(IS_NEW, "1");
        // The node gets a freshly generated id rather than the source record id; at save, only
        // number and name are read from its data.
        TreeNode node = new TreeNode(target.getId(), String.valueOf(GlobalIdUtil.genGlobalLongId()), number + " " + data.get("name"));
        node.setData(data);
        target.addChild(node);
        ids.put(node.getId(), number);
        return java.util.Optional.of(node);
    }

    private static Map<String, String> sourceData(String id, String number, String name) {
        Map<String, String> data = new HashMap<>(8);
        data.put("id", id);
        data.put("number", number);
        data.put("name", name);
        return data;
    }

    @SuppressWarnings("unchecked")
    protected boolean isNewNode(TreeNode node) {
        // A node counts as new only when its data is a map whose isNew is "1"; members loaded in
        // initRightTree have no such key.
        return node.getData() instanceof Map && "1".equals(((Map<String, Object>) node.getData()).get(IS_NEW));
    }

    @SuppressWarnings("unchecked")
    protected boolean isShareNode(TreeNode node) {
        if (!(node.getData() instanceof Map)) {
            return false;
        }
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // Shared when isShare is "1" or storagetype is "3"; String.valueOf lets either value be
        // stored as a string or a number.
        return "1".equals(String.valueOf(data.get("isShare"))) || "3".equals(String.valueOf(data.get("storagetype")));
    }

    /** 从右树 id 缓存中移除节点及其下级 */
    protected void removeRightCache(Map<String, String> cache, TreeNode node) {
        cache.remove(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(x -> removeRightCache(cache, x));
        }
    }

    /** 移除右树中与被移除节点（及其下级）同编码的新增共享节点 */
    protected void removeShareNodes(TreeNode rightRoot, TreeNode removed, Map<String, String> cache) {
        // Numbers of the removed node and all its descendants; a new share node with any of these
        // numbers is removed too.
        Set<String> numbers = new HashSet<>(8);
        collectNumbers(removed, numbers);
        List<TreeNode> shares = new ArrayList<>(4);
        rightRoot.iterate(Integer.MAX_VALUE, x -> {
            if (isNewNode(x) && isShareNode(x) && numbers.contains(nodeNumber(x))) {
                shares.add(x);
            }
        });
        TreeView treeRight = getControl(TREE_RIGHT);
        for (TreeNode share : shares) {
            // Each match is removed from the cached tree, the ids map and the control.
            rightRoot.deleteChildNode(share.getId());
            removeRightCache(cache, share);
            treeRight.deleteNode(share.getId());
        }
    }

    private void collectNumbers(TreeNode node, Set<String> numbers) {
        numbers.add(nodeNumber(node));
        if (node.getChildren() != null) {
            node.getChildren().forEach(x -> collectNumbers(x, numbers));
        }
    }

    /**
     * 移回：移除节点下全部新增节点（已保存的成员保留）；removeSelf 时节点本身为新增也一并移除
     */
    protected void nodeBack(TreeNode rightRoot, TreeNode node, Map<String, String> cache, boolean removeSelf) {
        // A new node goes with its whole subtree, its ids and any new share nodes with the same
        // numbers; no recursion is needed below it.
        if (removeSelf && isNewNode(node) && node != rightRoot) {
            rightRoot.deleteChildNode(node.getId());
            removeRightCache(cache, node);
            removeShareNodes(rightRoot, node, cache);
            return;
        }
        if (node.getChildren() == null) {
            return;
        }
        // Iterates a copy because removing a child changes the list being walked; children always
        // get removeSelf true.
        for (TreeNode child : new ArrayList<>(node.getChildren())) {
            nodeBack(rightRoot, child, cache, true);
        }
        // An emptied list is reset to null, so the node shows as a leaf and later null checks
        // treat it as childless.
        if (node.getChildren() != null && node.getChildren().isEmpty()) {
            node.setChildren(null);
        }
    }

    /** 全部移回 */
    protected void allback() {
        TreeNode rightRoot = getCacheRightRoot();
        Map<String, String> cache = getCacheRightIds();
        // removeSelf false keeps the root itself, so every new node goes and every saved member
        // stays.
        nodeBack(rightRoot, rightRoot, cache, false);
        showRight(rightRoot, cache);
    }

    /** 取消左树全部勾选 */
    protected void allClear(TreeNode leftRoot, TreeView treeLeft) {
        List<String> ids = new ArrayList<>(64);
        // Collects every id in the left tree, the root included.
        leftRoot.iterate(Integer.MAX_VALUE, x -> ids.add(x.getId()));
        treeLeft.uncheckNodes(ids);
    }

    /** 展开左树全部节点 */
    protected void spreadAll() {
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        // Every node is marked open, then the control is rebuilt from the cached tree.
        leftRoot.iterate(Integer.MAX_VALUE, x -> x.setIsOpened(true));
        TreeView treeLeft = getControl(TREE_LEFT);
        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftRoot);
    }

    /** 折叠左树：根保持展开 */
    protected void collapseAll() {
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeLeft = getControl(TREE_LEFT);
        // The root stays open, so its first level remains visible.
        leftRoot.setIsOpened(true);
        collapseChild(leftRoot, treeLeft);
        treeLeft.deleteAllNodes();
        treeLeft.addNode(leftRoot);
    }

    /** 折叠节点的全部下级 */
    protected void collapseChild(TreeNode node, TreeView treeView) {
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            child.setIsOpened(false);
            collapseChild(child, treeView);
        }
    }

    /**
     * 保存右树中的新增节点：逐级生成基础成员与成员树对象（序号接在 maxSeq 之后），再统一调用 afterSaveBatch
     */
    protected void assembleRightNode(TreeNode rightRoot, DynamicObject parentMember, int level, int maxSeq) {
        List<DimInfo> infos = new ArrayList<>(16);
        // With no parent given, the root member is loaded from the tree entity by the right root's
        // id, so the root must be a saved member.
        DynamicObject rootMember = parentMember != null ? parentMember
                : BusinessDataServiceHelper.loadSingle(LongUtil.toLong(rightRoot.getId()), getTreeModelType());
        // The one-element array lets the recursion share one counter. Example: with maxSeq 10 and
        // three new nodes, they get dseq 11, 12 and 13 in depth-first order.
        saveChildren(rightRoot, rootMember, new int[]{maxSeq}, infos);
        // The hooks run once, after every member is saved, and still inside confirm's transaction.
        afterSaveBatch(infos);
    }

    @SuppressWarnings("unchecked")
    private void saveChildren(TreeNode node, DynamicObject parentMember, int[] seq, List<DimInfo> infos) {
        if (node.getChildren() == null) {
            return;
        }
        // index counts every child, saved ones too, so it is the position among all siblings in
        // the right tree: a new node after two saved ones gets 2.
        int index = 0;
        for (TreeNode child : node.getChildren()) {
            DynamicObject childMember;
            if (isNewNode(child)) {
                Map<String, String> data = (Map<String, String>) child.getData();
                DynamicObject baseMem = BusinessDataServiceHelper.newDynamicObject(getModelType());
                baseMem.set("number", data.get("number"));
                baseMem.set("name", data.get("name"));
                // Model and dimension are copied from the parent member, so every new member stays
                // in the parent's model and dimension.
                baseMem.set("model", parentMember.get("model"));
                baseMem.set("dimension", parentMember.get("dimension"));
                DimensionServiceHelper.initCommonDyObject(baseMem);
                childMember = BusinessDataServiceHelper.newDynamicObject(getTreeModelType());
                childMember.set("number", data.get("number"));
                childMember.set("name", data.get("name"));
                childMember.set("model", parentMember.get("model"));
                childMember.set("dimension", parentMember.get("dimension"));
                childMember.set("parent", parentMember.getLong("id"));
                childMember.set("level", parentMember.getInt("level") + 1);
                // Example: parent long number A!B and number C give A!B!C.
                childMember.set("longnumber", parentMember.getString("longnumber") + "!" + data.get("number"));
                childMember.set("dseq", ++seq[0]);
                // Leaf status follows the right tree as it stands at save time.
                childMember.set("isleaf", child.getChildren() == null || child.getChildren().isEmpty());
                childMember.set("storagetype", "2");
                childMember.set("member", baseMem);
                DimensionServiceHelper.initCommonDyObject(childMember);
                assembleOtherInfo(childMember, data);
                // The base member is saved before the tree member that references it.
                SaveServiceHelper.save(new DynamicObject[]{baseMem});
                SaveServiceHelper.save(new DynamicObject[]{childMember});
                // A parent that was a leaf is flipped and saved once; its later children see
                // isleaf false and skip this.
                if (parentMember.getBoolean("isleaf")) {
                    parentMember.set("isleaf", false);
                    SaveServiceHelper.save(new DynamicObject[]{parentMember});
                }
                infos.add(new DimInfo(baseMem, childMember, parentMember.getString("number"), index));
            } else {
                // Saved members are reloaded so that their new descendants inherit the stored
                // model, dimension, level and long number.
                childMember = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(child.getId()), getTreeModelType());
            }
            index++;
            // Recurses with this child's member as the parent, sharing the same dseq counter and
            // info list.
            saveChildren(child, childMember, seq, infos);
        }
    }

    protected TreeNode getCacheLeftRoot() {
        String json = getPageCache().get(CACHE_LEFT);
        // Null when no left tree has been cached yet.
        return StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, TreeNode.class);
    }

    protected void cacheLeftRoot(TreeNode root) {
        getPageCache().put(CACHE_LEFT, SerializationUtils.toJsonString(root));
    }

    protected TreeNode getCacheRightRoot() {
        // Unlike the left tree there is no empty check; the handlers run after initRightTree has
        // cached the tree.
        return SerializationUtils.fromJsonString(getPageCache().get(CACHE_RIGHT), TreeNode.class);
    }

    protected void cacheRightRoot(TreeNode root) {
        getPageCache().put(CACHE_RIGHT, SerializationUtils.toJsonString(root));
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> getCacheRightIds() {
        String json = getPageCache().get(CACHE_RIGHT_IDS);
        // When nothing is cached, this returns an empty insertion-ordered map.
        return StringUtils.isEmpty(json) ? new LinkedHashMap<>(16) : SerializationUtils.fromJsonString(json, LinkedHashMap.class);
    }

    protected void cacheRightIds(Map<String, String> ids) {
        getPageCache().put(CACHE_RIGHT_IDS, SerializationUtils.toJsonString(ids));
    }

    @SuppressWarnings("unchecked")
    private static String nodeNumber(TreeNode node) {
        // Reads number from map data and returns null otherwise; removeShareNodes matches share
        // nodes by this value.
        return node.getData() instanceof Map ? String.valueOf(((Map<String, Object>) node.getData()).get("number")) : null;
    }

    /** 节点数据转为可缓存的 Map：成员对象取其字段值 */
    private Object toNodeData(Object data) {
        if (!(data instanceof DynamicObject)) {
            return data;
        }
        DynamicObject dy = (DynamicObject) data;
        Map<String, Object> map = new HashMap<>(16);
        // Only fields in the selector that the entity actually has are copied; a reference value
        // such as parent becomes its primary key, so the map holds plain values that serialize to
        // JSON.
        for (String field : getRightSelector().split(",")) {
            String key = field.trim();
            if (dy.getDataEntityType().getProperties().containsKey(key)) {
                Object value = dy.get(key);
                map.put(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return map;
    }
}
