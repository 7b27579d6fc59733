/*
 * Adds shared copies of dimension members under a chosen parent. The left grid lazily loads
 * non-share members, filtered by consolidation scheme when a scheme tree is shown. The right tree
 * shows the target hierarchy and is mirrored by a serialized TreeModel kept in the page cache
 * under "righttree", which every handler re-reads and re-caches after a change. "btngo" validates
 * the selection and appends unsaved share nodes with fresh ids to both the view and that model;
 * "btnremove" takes them out again. "bar_add" walks the model breadth-first and saves the new
 * share records and related OLAP members in one transaction. afterCreateNewData must run
 * cacheParam first, because almost every other method reads the model, dimension and member-entity
 * values it stores.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 新增共享树形插件。
 *
 */
public class NewSharingTree extends AbstractFormPlugin implements TreeNodeQueryListener, RowClickEventListener, BCMBaseFunction {

    protected static final Log LOG = LogFactory.getLog(NewSharingTree.class);
    /**
     * Page-cache keys for the model id, dimension id and member entity name that cacheParam
     * stores. Nearly every handler reads these back, so the key strings must match between writer
     * and readers.
     */
    private static String modelCacheKey = "defaultModel";
    private static String dimensionCacheKey = "select";
    private static String memberCacheKey = "memberCache";
    /**
     * Cache key for a JSON set of left-grid member ids shown after a search. It grows as the user
     * steps down through search hits.
     */
    private static String allshowrowid = "allshowrowid";
    /**
     * Cache key for a JSON map from member id to permission value. When no value is cached, the
     * permission checks pass.
     */
    private static final String permMapCacheId = "permMap";// 成员权限缓存
    /**
     * LLIST and RLIST hold JSON lists of search hit ids for the left grid and right tree. LFOCUS
     * and RFOCUS hold the index of the current hit within those lists.
     */
    private static final String LLIST = "lrowlist";
    private static final String RLIST = "rrowlist";
    private static final String LFOCUS = "lfocus";
    private static final String RFOCUS = "rfocus";
    private static final String treeentryentity = "treeentryentity";
    /**
     * Cache key for the id of the right-tree node that new shares are added under. It is set on
     * tree clicks, on the rate-scheme redirect, on removal and when the root is built.
     */
    private static final String rightFocusNodeId = "rightFocusNodeId";
    private static final String cslschemetree = "cslschemetree";
    private static final String CACHEKEY_cslSchemeID = "cslschemeid";
    /**
     * Cache key under which the serialized right-side TreeModel lives. cacheTree writes it and
     * TreeModel.toTreeModel reads it back.
     */
    private static final String rightTree = "righttree";
    private static final String dimensionNumberCacheKey = "dimensionnumber";
    /**
     * Cache key for the scheme id that filters left-side searches. initLeftTree writes the same
     * key using a string literal.
     */
    private static final String CSLTREENODECLICK = "csltreenodeclick";
    /**
     * Field names on the business-change records that setOrgVersionInfo copies from the last
     * record into the single kept record.
     */
    private static final String BIZEFFDATE = "bizeffdate";
    private static final String BIZMODIFIER = "bizmodifier";
    private static final String BIZMODIFYTIME = "bizmodifytime";

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The four vectorap buttons step up and down through search hits: vectorap and vectorap1
        // act on the left grid, vectorap2 and vectorap11 on the right tree.
        this.addClickListeners("bar_cancel", "bar_add", "btngo", "btnremove", "btnallremove",// 按钮事件
                "vectorap", "vectorap1", "vectorap2", "vectorap11");
        Search sl = this.getControl("searchapleft");
        Search sr = this.getControl("searchapright");

        sl.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                // Clearing the hit list on an empty search means the left up/down buttons report
                // that no search has been run, instead of stepping through stale hits.
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put(LLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    // The search text is lower-cased with the English locale and trimmed before
                    // matching, so a match ignores case and surrounding spaces.
                    searchLeftMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                }
            }
        });

        sr.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put(RLIST, null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                } else {
                    // searchRightMember compares this lower-cased text as a substring of each
                    // member's lower-cased number and name.
                    searchRightMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                }
            }
        });

        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        // Registers this plugin for cell clicks on the left grid. Row expansion on the same grid
        // arrives through queryTreeNodeChildren, which this class also implements.
        treeEntry.addCellClickListener(this);
        // 树形控件增加树节点点击事件监听
        TreeView rightTreeV = (TreeView) getView().getControl("treeright");
        rightTreeV.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                rightTreeNodeClick(evt);
            }
        });
        // The right tree loads children lazily: expanding a node fetches its direct children from
        // the database and adds them to both the view and the cached model.
        rightTreeV.addTreeNodeQueryListener(new TreeNodeQueryListener() {

            @Override
            public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
                TreeView treeView = (TreeView) treeNodeEvent.getSource();
                final String curNodeId = (String) treeNodeEvent.getNodeId();
                pullRightTreeNextLevel(treeView, curNodeId);
            }
        });
        String dimenNum = (String)getView().getFormShowParameter().getCustomParam("dimensionnumber");
        // The consolidation-scheme tree exists only for the Entity dimension in a consolidation
        // app. afterCreateNewData uses the same condition to decide whether to show its panel.
        if (isCM() && dimenNum.equals("Entity")) {
            TreeView schemeTree = (TreeView) getView().getControl(cslschemetree);
            schemeTree.addTreeNodeClickListener(new TreeNodeClickListener() {

                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    cslschemeTreeNodeClick(evt);
                }
            });
        }
    }

    private void rightTreeNodeClick(TreeNodeEvent evt) {
        // The clicked node becomes the share target stored under rightFocusNodeId, except in the
        // rate-scheme branch below.
        String nodeId = evt.getNodeId().toString();
        // For the default rate scheme, only the RateEntity member may be a target. A click on any
        // other node shows a tip and moves the focus and cached target back to RateEntity.
        if (getView().getFormShowParameter().getCustomParam("schemeName") != null
                && "DefaultRateScheme".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("schemeName"))) {
            QFBuilder range = new QFBuilder("model", "=", getPageCache().get(modelCacheKey));
            range.and("number", "=", "RateEntity");
            DynamicObject single = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number", range.toArray());
            if (single != null && single.getLong("id") != Long.parseLong(nodeId)) {
                getView().showTipNotification(ResManager.loadKDString("汇率组织只能在RateEntity下新增共享。", "NewSharingTree_0", "fi-bcm-formplugin"));
                TreeView treeright = (TreeView) getControl("treeright");
                treeright.focusNode(new TreeNode("", single.getString("id"), ""));
                getPageCache().put(rightFocusNodeId, single.getString("id"));
            }
        } else {
            getPageCache().put(rightFocusNodeId, nodeId);
        }
    }

    private void cslschemeTreeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        // Choosing a scheme rebuilds the left grid from that scheme's root, which discards any
        // rows expanded earlier.
        initLeftTree(nodeId);
        this.getView().updateView(treeentryentity);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化页面
        cacheParam();
        safeCombox();
        SplitContainer spContainer = (SplitContainer) getControl("splitcontainerap");
        String dimenNum = (String) getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        if (isCM() && dimenNum.equals("Entity")) {
            // The CM Entity case shows the scheme panel. It remembers the default scheme and the
            // caller's scheme, which searchRightMember uses as "userSelectOfRightCsl".
            spContainer.hidePanel(SplitDirection.left, false);
            String cslschemeId = (String) getView().getFormShowParameter().getCustomParam("cslscheme");
            String defaultScheme = initSchemeTree();
            getPageCache().put("defaultCsl", defaultScheme);
            getPageCache().put("userSelectOfRightCsl", cslschemeId);
            // The left grid opens on the scheme chosen by initSchemeTree. It falls back to the
            // passed cslscheme only when that returns null.
            initLeftTree(defaultScheme == null ? cslschemeId : defaultScheme);
        } else {
            spContainer.hidePanel(SplitDirection.left,true);
            /**
             * 组织树左侧初始化数据 展开树右侧节点.
             */
            initLeftTree(null);
        }
        TreeView treeRight = (TreeView) getView().getControl("treeright");
        // A null node id makes pullRightTreeNextLevel clear the tree, rebuild the root, cache a
        // fresh model and load the root's children.
        pullRightTreeNextLevel(treeRight, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // All button handlers share these page-cache values. The cached right-tree model must
        // exist, or the click is ignored for every key.
        String dimensionid = getPageCache().get(dimensionCacheKey);
        String modelId = getPageCache().get(modelCacheKey);
        String entityname = getPageCache().get(memberCacheKey);
        String dimensionnumber = getPageCache().get(dimensionNumberCacheKey);
        String cslschemeId = (String) this.getView().getFormShowParameter().getCustomParam("cslscheme");// 报表口径
        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
        if (Objects.isNull(treeModel)) {
            return;
        }
        TreeView treeright = (TreeView) getControl("treeright");
        DimensionTreeNode root = (DimensionTreeNode) treeModel.getRoot();
        String rightFocusId = getPageCache().get(rightFocusNodeId);
        // searchByNodeId returns null when the focused id is not in the cached model. btngo and
        // btnremove both guard against that case.
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(rightFocusId);
        switch (key) {
            case "btngo":
                TreeView rightTreeV = (TreeView) getView().getControl("treeright");
                // 加个树形节点查看下级
                rightTreeV.queryTreeNodeChildren(null, rightFocusId);
                List<DynamicObject> leftChoseNodes = getCurrentSelectIds();
                // 左侧树形是否有选中成员
                if (leftChoseNodes == null || leftChoseNodes.size() < 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择需要共享的维度成员。", "NewSharingTree_1",
                            "fi-bcm-formplugin"));
                    return;
                }

                // 右侧树形需选中目标节点
                if (rightFocusId == null || rightFocusNode == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("不可创建根节点的共享成员", "NewSharingTree_2", "fi-bcm-formplugin"));
                    return;
                }

                // 右侧树形选中的成员是共享
                if (StorageTypeEnum.SHARE.index.equals(rightFocusNode.getStoragetype())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("共享节点下级不允许新增共享。", "NewSharingTree_3", "fi-bcm-formplugin"));
                    return;
                }

                // 管控组织不能成为下级
                if (checkCtrlorg(rightFocusId)) {
                    return;
                }
                // 校验olap数据
                if (checkHasOlapData(treeModel)) {
                    return;
                }

                // 校验禁用共享
                if(checkStorageType(rightFocusNode) || checkLeftStorageType(leftChoseNodes)) {
                    return;
                }

                // 检查系统默认成员
                if (!checkDefaultMember(rightFocusId, entityname, modelId, dimensionnumber)) {
                    return;
                }
                // 校验内置成员
                if (checkPreset(dimensionnumber, entityname, rightFocusNode)) {
                    return;
                }

                // Saved direct children of the target are loaded from the database. Numbers are
                // compared against them, so a share cannot clash with an existing child.
                DynamicObjectCollection child = listTreeLevelMembers(Long.parseLong(dimensionid),
                        entityname,
                        Long.parseLong(modelId),
                        StringUtils.isEmpty(cslschemeId) ? null : Long.valueOf(Long.parseLong(cslschemeId)),
                        rightFocusId);

                Set<Long> selectLeftIds = new HashSet<>(16);
                // Every selected row must have the same pid as the first one. For example, picking
                // one member under A and another under B stops at the first mismatch.
                long sameParentId = (Long) leftChoseNodes.get(0).get("pid");
                for (DynamicObject leftChoseNode : leftChoseNodes) {
                    final String leftNodeNum = leftChoseNode.getString("number");
                    if (sameParentId != ((Long) leftChoseNode.get("pid")).longValue()) {
                        getView().showTipNotification(ResManager.loadKDString("批量共享仅支持同一父级下的成员进行操作。",
                                "NewSharingTree_5", "fi-bcm-formplugin"));
                        return;
                    }
                    // This checks the saved children loaded above; the next check also covers
                    // unsaved shares already added under the target in this session.
                    if (child.stream().map(x -> x.getString("number")).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        getView().showTipNotification(ResManager.loadKDString("在目标节点下已经存在相同编码的成员，不能共享。",
                                "NewSharingTree_6", "fi-bcm-formplugin"));
                        return;
                    }

                    if (rightFocusNode.getChildren().stream().map(x -> ((DimensionTreeNode) x).getNumber()).filter(x -> leftNodeNum.equals(x)).findAny().isPresent()) {
                        getView().showTipNotification(ResManager.loadKDString("不能重复共享。",
                                "NewSharingTree_7", "fi-bcm-formplugin"));
                        return;
                    }

                    Long selectLeftId = leftChoseNode.getLong("id");
                    //校验循环共享/相互共享
                    Optional<String> conflictNumber = DimensionCircleCheckAlgorithm.check(Long.parseLong(modelId), entityname, selectLeftId, Long.parseLong(rightFocusId));
                    if (conflictNumber.isPresent()) {
                        String message = ResManager.loadKDString("存在相互共享或循环共享,不可共享成为下级成员。", "NewSharingTree_8", "fi-bcm-formplugin");
                        getView().showTipNotification(message);
                        return;
                    }
                    selectLeftIds.add(selectLeftId);
                }
                // Re-reads the selected members from the database, ordered by dseq, so the new
                // share nodes get full member fields in sibling order.
                DynamicObjectCollection leftNodeDys = ReportListUtil.getOrgCollectionForShare(entityname,
                        new QFilter("id", "in", selectLeftIds).toArray(), "dseq");
                // Setting oper_key lets updateRightTreeModel store the new-share-id to source-id
                // map in "temp_ids". Later expansion of an unsaved share uses that map to show its
                // source's children.
                getView().getPageCache().put("oper_key", key);
                // Passing isChildForShare=true makes each appended node get a new global id, share
                // storage type, copyfrom set to the source id, and the needsave flag.
                updateRightTreeModel(rightFocusId, leftNodeDys, true, false);
                treeright.expand(rightFocusId);
            break;
            case "btnremove":
                // Only nodes flagged needsave, meaning shares added in this dialog and not yet
                // saved, can be removed. Saved members are rejected.
                if (Objects.isNull(rightFocusNode) || !rightFocusNode.isNeadsave()) {
                    getView().showTipNotification(ResManager.loadKDString("不可删除非本次操作新增节点。",
                            "NewSharingTree_9", "fi-bcm-formplugin"));
                    return;
                }
                String focusNodeParentId = rightFocusNode.getParent().getId();
                /* Removes the specified child from this node. */
                Set<DimensionTreeNode> nodes = new HashSet<>(16);
                // deleteChild returns the updated root and fills nodes with every removed node.
                // The model is re-cached before the view is patched.
                root = DimensionTreeNode.deleteChild(rightFocusNode, root, nodes);
                cacheTree(root);
                for (DimensionTreeNode node : nodes) {
                    ITreeNode<Object> parent = (ITreeNode) node.getParent();
                    // A parent left with no children is redrawn as a non-expandable node; an id of
                    // "0" stands in when it has no parent.
                    if (parent.getChildren().size() == 0) {
                        String parentId = parent.getParent() == null ? "0" : parent.getParent().getId();
                        TreeNode treeNode = new TreeNode(parentId, parent.getId(), parent.getName(), false);
                        treeright.updateNode(treeNode);
                    }
                    treeright.deleteNode(node.getId());
                }
                // Focus and the cached target move to the removed node's former parent, so the
                // next btngo still has a valid target.
                treeright.focusNode(new TreeNode("0", focusNodeParentId, ""));
                getPageCache().put(rightFocusNodeId, focusNodeParentId);
                break;
            case "btnallremove":
                TreeView treeRight = (TreeView) getView().getControl("treeright");
                // Rebuilding from the root replaces the cached model with a root-only tree, which
                // drops every unsaved share added in this dialog.
                pullRightTreeNextLevel(treeRight, null);
                break;
            case "bar_add":
                // 保存新增的共享节点
                Set<Long> parents = new HashSet<>(16);
                Set<String> derivenumlist = new HashSet<>(16);
                List<DynamicObject> listobj = new ArrayList<>(10);
                // Breadth-first traversal, so each parent is handled before its children and the
                // needsave and ischanged flags are cleared as nodes are visited.
                Queue<DimensionTreeNode> queue = new LinkedList<>();
                queue.add(root);
                Map<String, Integer> parentToChildrenSize = new HashMap<>(16);
                while (!queue.isEmpty()) {
                    DimensionTreeNode node = queue.poll();
                    if (node.getIschanged()) {
                        // A parent marked changed has its stored isleaf cleared at once through
                        // alterIsleaf. This save happens before the transaction below is opened.
                        alterIsleaf(node.getId(), entityname);
                        node.setIschanged(false);
                    }
                    if (node.isNeadsave()) {
                        node.setNeadsave(false);
                        // The new record starts from the source member named by copyfrom and is
                        // re-parented under the share's parent.
                        DynamicObject sourceDy = BusinessDataServiceHelper.loadSingle(node.getCopyfrom(), entityname);
                        String parentId = node.getParent().getId();
                        DynamicObject shareParentDy = BusinessDataServiceHelper.loadSingle(parentId, entityname);
                        Map<Lang, String> trans = LanguageUtil.getTranslate(sourceDy.getString("name"), "","fi-bcm-business");
                        sourceDy.set("name", LanguageUtil.getName(sourceDy.getString("name"), trans));
                        // Long number is the parent's long number plus "!" plus the source number.
                        // For example, parent "A!B" and source "C" give "A!B!C", and the level is
                        // the parent level plus one.
                        sourceDy.set("longnumber",shareParentDy.getString("longnumber") + '!'+ sourceDy.getString("number"));
                        sourceDy.set("level", shareParentDy.getInt("level") + 1);

                        // dseq per parent: the first new share under a parent takes the count of
                        // distinct child ids in the model, and each further one adds one. With 2
                        // saved and 2 new children, the new ones get 4 and 5.
                        Integer tempSeq = parentToChildrenSize.get(node.getParent().getId());

                        if (tempSeq == null) {
                            Set<String> noRepeatChildren = new HashSet<>(16);
                            for (ITreeNode<Object> objectITreeNode : node.getParent().getChildren()) {
                                noRepeatChildren.add(objectITreeNode.getId());
                            }
                            parentToChildrenSize.put(node.getParent().getId(), noRepeatChildren.size());
                        } else {
                            parentToChildrenSize.put(node.getParent().getId(), tempSeq + 1);
                        }
                        sourceDy.set("dseq", parentToChildrenSize.get(node.getParent().getId()));
                        sourceDy.set("storagetype", 3);
                        sourceDy.set("issysmember", 4);
                        Date createTime = TimeServiceHelper.now();
                        sourceDy.set("modifytime", createTime);
                        sourceDy.set("createtime", createTime);
                        DynamicObject modifierDy = BusinessDataServiceHelper.newDynamicObject("bos_user");
                        modifierDy.set("id", RequestContext.get().getUserId());
                        sourceDy.set("modifier", modifierDy);
                        sourceDy.set("creator", modifierDy);
                        sourceDy.set("share", node.getShare()); // 共享关系
                        // The parent is referenced by id only. Its id also goes into parents,
                        // which drives the model repair call after the save.
                        DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(entityname);
                        parents.add(Long.parseLong(parentId));
                        parent.set("id", parentId);
                        sourceDy.set("parent", parent);
                        sourceDy.set("isleaf", node.getIsleaf());
                        // The clone becomes the new record. It is then pointed back at its source
                        // through copyfrom and given the node id generated when the share was
                        // added.
                        DynamicObject newShareDy = (DynamicObject) OrmUtils.clone(sourceDy, sourceDy.getDataEntityType(), true, true);
                        DynamicObject copyfrom = new DynamicObject(newShareDy.getDynamicObjectType());
                        copyfrom.set("id", sourceDy.getLong("id"));
                        newShareDy.set("copyfrom", copyfrom);
                        newShareDy.set("id", node.getId());
                        // 组织树新增共享时，如果是默认汇率方案，则标记为汇率组织
                        if ("bcm_entitymembertree".equals(entityname)) {
                            if (getView().getFormShowParameter().getCustomParam("schemeName") != null
                                    && "DefaultRateScheme".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("schemeName"))) {
                                newShareDy.set("isexchangerate", true);
                            }
                            DimensionTreeNode parentNode = node.getParent();
                            // 父节点非共享时生成衍生成员编码
                            if(!parentNode.getStoragetype().equals("3")) {
                                DynamicObject dynaparent = BusinessDataServiceHelper.loadSingle(parentNode.getId(), entityname);
                                String deriveNum = OlapPresetHelper.getDeriveNum(sourceDy, dynaparent.getString("number"));
                                derivenumlist.add(deriveNum);
                            }
                            DynamicObject cslscheme = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_cslscheme"));
                            // Entity shares are stamped with the scheme passed in the form
                            // parameter, not with the scheme picked in the left tree.
                            cslscheme.set("id", cslschemeId);
                            newShareDy.set("cslscheme",cslscheme);
                        }
                        listobj.add(newShareDy);
                    }
                    // Children are queued after their parent is handled, which keeps the
                    // breadth-first order.
                    node.getChildren().forEach(e2 -> queue.add((DimensionTreeNode) e2));
                }
                // Both lists fill only inside the needsave branch, so an empty result means no
                // unsaved shares exist. When this check passes, listobj is never empty.
                if (derivenumlist.isEmpty() && listobj.isEmpty()) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前没有未保存数据。", "NewSharingTree_10", "fi-bcm-formplugin"));
                    return;
                }

                if ("bcm_entitymembertree".equals(entityname)) {
                    // Sets the org change type on each new record and collapses its change history
                    // before the records are written.
                    setOrgVersionInfo(listobj); // 生成组织变更信息
                }

                // 增加一个事务，后续操作报错时回滚。
                DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(modelId), "bcm_model");
                // Creating OLAP members, writing the operation log, clearing parent isleaf, saving
                // the records and repairing the model all run in a new transaction. Any exception
                // marks rollback and is rethrown as KDBizException.
                try (TXHandle th = TX.requiresNew()) {
                    try {
                        if (!derivenumlist.isEmpty()) {
                            OlapServiceHelper.batchCreateDimensionMembers(model.getString("number"), dimensionnumber,
                                    derivenumlist.toArray(new String[0]));
                        }
                        SaveDimMemberHelper.saveLog(listobj, DimMemberOperateTypeEnum.NEW_SHARE);
                        this.updateOriginParentIsLeafProperty(entityname,parentToChildrenSize.keySet());
                        BusinessDataWriter.save(listobj.get(0).getDataEntityType(), listobj.toArray());
                        DynamicComputingServiceHelper.repairModelByParents(model.getString("number"), dimensionnumber, false, parents);
                    } catch (Exception e1) {
                        th.markRollback();
                        // An error text containing this command name is turned into a message that
                        // a dynamic-computing parent's children may only aggregate with +, - or ~.
                        if (StringUtils.contains(e1.getMessage(), "AggFactorMetadataCommand300")) {
                            throw new KDBizException(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "NewSharingTree_11", "fi-bcm-formplugin"));

                        }
                        throw new KDBizException(e1.getMessage());
                    }
                }
                // The share-structure resync runs asynchronously after the transaction closes.
                // Only then is success shown and the dialog closed.
                BatchProcessHelper.handleAsync(() -> ShareNodeStructSyncHelper.resyncShareNodeStructure(entityname, Long.parseLong(modelId), Long.parseLong(dimensionid)));
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "NewSharingTree_12", "fi-bcm-formplugin"));
                getView().close();
                break;
            // Left-grid navigation: vectorap falls through to vectorap1, so both share this code
            // and differ only on the key test below.
            case "vectorap":
                // 左侧树形上移
            case "vectorap1":
                // 左侧树形下移
                String rowcache = this.getPageCache().get(LLIST);
                if (rowcache == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "NewSharingTree_13", "fi-bcm-formplugin"));
                    return;
                }
                // rowList is the ordered hit list from searchLeftMember, and LFOCUS is the index
                // of the current hit within it.
                List<Long> rowList = SerializationUtils.fromJsonString(rowcache, List.class);
                int rowCount = Integer.parseInt(getPageCache().get(LFOCUS));
                Set<String> beforeshowRow = SerializationUtils.fromJsonString(getPageCache().get(allshowrowid), Set.class);
                if ("vectorap".equals(key)) {
                    // Moving up stops at index 0. Rows for earlier hits are already in the shown
                    // set, so the grid is refilled with it unchanged.
                    if (0 == rowCount) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin"));
                        return;
                    }
                    rowCount = rowCount - 1;
                    getPageCache().put(LFOCUS, String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    insertAndRefreshTreeEntry(beforeshowRow, entityname, focusID, false);
                } else {
                    // Moving down stops at the last index. It adds the next hit's ancestor and
                    // sibling rows to the shown set and caches the set before refilling.
                    if (rowList.size() - 1 == rowCount) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin"));
                        return;
                    }
                    rowCount = rowCount + 1;
                    getPageCache().put(LFOCUS, String.valueOf(rowCount));
                    Long focusID = rowList.get(rowCount);
                    Set<String> allShowRowid = getAllShowRowID(String.valueOf(modelId), dimensionid, String.valueOf(focusID), entityname);
                    beforeshowRow.addAll(allShowRowid);
                    getPageCache().put(allshowrowid, SerializationUtils.toJsonString(beforeshowRow));
                    insertAndRefreshTreeEntry(beforeshowRow, entityname, focusID, false);
                }
                break;
            case "vectorap2":
                // 右侧树形上移
                if (getPageCache().get(RLIST) == null) {
                    return;
                }
                List<String> rs = SerializationUtils.fromJsonString(getPageCache().get(RLIST), List.class);
                int row = Integer.parseInt(getPageCache().get(RFOCUS));
                if (rs.size() > 0) {
                    if (0 == row) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前选中的是第一条内容。", "NewSharingTree_14", "fi-bcm-formplugin"));
                        return;
                    }
                    // Selects the previous hit, then walks up from its parent through the cached
                    // model, expanding each ancestor until the root, so the hit is visible.
                    String focusnode = (row - 1 < 0) ? rs.get(0) : rs.get(row - 1);
                    getPageCache().put(RFOCUS, row - 1 < 0 ? "0" : String.valueOf(row - 1));

                    // The walk ends when a node has no parent in the model. A hit id not present
                    // in the cached model would fail this lookup.
                    String tempId, parentId = treeModel.searchByNodeId(focusnode).getParent().getId();
                    treeright.focusNode(new TreeNode(parentId, focusnode, ""));
                    while (!Objects.isNull(parentId)) {
                        tempId = parentId;
                        treeright.expand(tempId);
                        if (Objects.isNull(treeModel.searchByNodeId(tempId).getParent())) {
                            break;
                        }
                        parentId = treeModel.searchByNodeId(tempId).getParent().getId();
                    }
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin"));
                    return;
                }
                break;
            case "vectorap11":
                // 右侧树形下移
                if (getPageCache().get(RLIST) == null) {
                    return;
                }
                List<String> rrs = SerializationUtils.fromJsonString(getPageCache().get(RLIST), List.class);
                int rrow = Integer.parseInt(getPageCache().get(RFOCUS));
                if (rrs.size() > 0) {
                    if (rrs.size() - 1 == rrow) {
                        getView().showTipNotification(
                                ResManager.loadKDString("当前选中的是最后一条内容。", "NewSharingTree_15", "fi-bcm-formplugin"));
                        return;
                    }
                    // Selects the next hit and expands its ancestors, the same way as the up
                    // button.
                    String focusnode = (rrow + 1 >= rrs.size()) ? rrs.get(rrow) : rrs.get(rrow + 1);
                    getPageCache().put(RFOCUS, rrow + 1 >= rrs.size() ? String.valueOf(rrow) : String.valueOf(rrow + 1));

                    String tempId, parentId = treeModel.searchByNodeId(focusnode).getParent().getId();
                    treeright.focusNode(new TreeNode(parentId, focusnode, ""));
                    while (!Objects.isNull(parentId)) {
                        tempId = parentId;
                        treeright.expand(tempId);
                        if (Objects.isNull(treeModel.searchByNodeId(tempId).getParent())) {
                            break;
                        }
                        parentId = treeModel.searchByNodeId(tempId).getParent().getId();
                    }
                } else {
                    getView().showTipNotification(
                            ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin"));
                    return;
                }
                break;
        }
    }

    /**
     * <p>
     * 判断共享目标节点为内置成员时，是否允许发生共享关系
     *
     * @param dimensionNumber 维度编码
     * @param entityName 目标节点entity
     * @param rightFocusNode 展示树选中的节点
     * @return boolean
     */
    private boolean checkPreset(String dimensionNumber, String entityName, DimensionTreeNode rightFocusNode) {
        // Only the AuditTrail and ChangeType dimensions are checked. A target that is a system
        // member (issysmember 1) and a leaf cannot take shares.
        boolean bol = DimEntityNumEnum.AUDITTRIAL.getNumber().equals(dimensionNumber) || DimEntityNumEnum.CHANGETYPE.getNumber().equals(dimensionNumber);
        if (bol) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName,
                    "name,longnumber,issysmember,isleaf", new QFilter("id", "=", LongUtil.toLong(rightFocusNode.getId())).toArray());
            boolean isSysBol = dynamicObject.getInt("issysmember") == 1;
            boolean isLeaf = dynamicObject.getBoolean("isleaf");
            if (isSysBol && isLeaf) {
                getView().showTipNotification(
                        ResManager.loadKDString("该成员不可新增下级或新增共享！", "NewSharingTree_17", "fi-bcm-formplugin"));
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * <p>
     * 共享后修改父级的 【是否末级】 字段
     *
     * @param entityName 实体id
     * @param keySet keySet
     */
    protected void updateOriginParentIsLeafProperty(String entityName, Set<String> keySet) {
        // Called inside the save transaction with the ids of every parent that received a new
        // share. It sets isleaf to "0" on each parent found.
        Set<Long> ids = keySet.stream().map(Long::valueOf).collect(Collectors.toSet());
        QFilter idQf = new QFilter("id", "in", ids);
        DynamicObject[] needChangeDy = BusinessDataServiceHelper.load(entityName, "id, isleaf", new QFilter[]{idQf});
        for (DynamicObject dynamicObject : needChangeDy) {
            dynamicObject.set("isleaf", "0");
        }
        if (needChangeDy.length > 0) {
            SaveServiceHelper.update(needChangeDy);
        }
    }

    private boolean checkHasOlapData(TreeModel treeModel) {
        // Blocks a share under a target that is a leaf and already has multidimensional data. A
        // non-leaf target passes even when data exists.
        String rightFocusId = getPageCache().get(rightFocusNodeId);
        String entityname = getPageCache().get(memberCacheKey);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(rightFocusId, entityname, "isleaf,number,name,storagetype,dimension.number,model.number");
        boolean hasOlapData = QueryDimensionServiceHelper.isExitHasOlapData(dy.getString("number"), dy.getString("dimension.number"), dy.getString("model.number"),
                entityname);
        if (hasOlapData && dy.getBoolean("isleaf")) {
            getView().showTipNotification(
                    ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增共享失败。", "NewSharingTree_18", "fi-bcm-formplugin"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recursively collects into newShareNodesTop each unsaved node whose parent is not a share,
     * without descending into it. It records the ids of saved children with share 1 in oldNodeIds
     * while still descending.
     */
    public void getShareNode(DimensionTreeNode root, List<DimensionTreeNode> newShareNodesTop, List<String> oldNodeIds) {
        if (!root.isLeaf()) {
            root.getChildren().forEach(e -> {
                DimensionTreeNode childNode = (DimensionTreeNode) e;
                if (childNode.isNeadsave()) {
                    if (!childNode.getParent().getStoragetype().equals("3")) {
                        newShareNodesTop.add(childNode);
                    }
                } else if (childNode.getShare() == 1) {
                    oldNodeIds.add(childNode.getId());
                    getShareNode(childNode, newShareNodesTop, oldNodeIds);
                } else {
                    getShareNode(childNode, newShareNodesTop, oldNodeIds);
                }
            });
        }
    }

    /**
     * 共享后，更新组织变更方式和生效日期等变更信息
     *
     * @param newOrgList 新增的共享组织
     */
    private void setOrgVersionInfo(List<DynamicObject> newOrgList) {
        // The change type defaults to newly added. It becomes same-control-range added when the
        // first two segments of the source long number appear in the new long number; for example
        // source "G!A!X" gives "G!A", which "G!A!B!X" contains.
        List<Long> copyfromIds = new ArrayList<>(10);
        newOrgList.forEach(n -> copyfromIds.add(n.getLong("copyfrom.id")));
        Map<String, String> map = new HashMap<>(16);
        DynamicObjectCollection copyfromDocs = QueryServiceHelper.query("bcm_entitymembertree", "id, longnumber",
                new QFilter[]{new QFilter("id", "in", copyfromIds.toArray())});
        copyfromDocs.forEach(c -> map.put(c.getString("id"), c.getString("longnumber")));
        for (DynamicObject dyc : newOrgList) {
            String copyLongnumber = map.get(dyc.getString("copyfrom.id"));
            String changetype = OrgBizChangeTypeEnum.initNewlyAdded.getValue();

            if (copyLongnumber != null) {
                // 若新增个共享,则为 同控制范围新增
                String[] split = copyLongnumber.split("!");
                if (dyc.getString("longnumber").contains(split[0].concat("!").concat(split[1]))) {
                    changetype = OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue();
                }
            }
            // A non-empty change history is replaced by one record with seq 1. That record takes
            // the chosen change type and the last record's effective date, modifier and modify
            // time.
            DynamicObjectCollection bizRecords = dyc.getDynamicObjectCollection("bizchangerds");
            if (bizRecords != null && bizRecords.size() > 0) {
                // 变更记录保存一条数据
                DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
                bizRecord.set("changetype", changetype);
                int lastOperateSize = bizRecords.size() - 1;
                bizRecord.set(BIZEFFDATE, bizRecords.get(lastOperateSize).getDate(BIZEFFDATE));
                bizRecord.set(BIZMODIFIER, bizRecords.get(lastOperateSize).get(BIZMODIFIER));
                bizRecord.set(BIZMODIFYTIME, bizRecords.get(lastOperateSize).getDate(BIZMODIFYTIME));
                bizRecord.set("seq", 1);
                bizRecords.clear();
                bizRecords.add(bizRecord);
            }
        }
    }

    /**
     * Returns the last selected left row, or null when none is selected or the user lacks
     * permission on it.
     */
    private DynamicObject getCurrentSelectId() {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return null;
        }
        int selectIndex = selectIndexs[selectIndexs.length - 1];
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(treeentryentity);
        DynamicObject selectDynamicObject = dyc.get(selectIndex);
        if (!isHavePerm(treeEntry, selectDynamicObject)) {
            return null;
        }
        return selectDynamicObject;
    }

    /**
     * 初始化维度下拉框并默认选中当前维度
     */
    private void safeCombox() {
        // The current dimension is listed first and preselected; the others follow. The field is
        // then disabled, so the dimension cannot be changed here.
        ComboEdit edit = (ComboEdit) this.getControl("selectdimension");
        List<ComboItem> items = new ArrayList<>(10);
        String selectName = (String) getView().getFormShowParameter().getCustomParam("dimensionname");
        items.add(new ComboItem(new LocaleString(selectName), selectName));

        DynamicObjectCollection dcs = QueryDimensionServiceHelper.getDimensionBaseInfos(getPageCache().get(modelCacheKey));
        for (DynamicObject entry : dcs) {
            String entryname = entry.get("name").toString();
            if (!selectName.equals(entryname)) {
                items.add(new ComboItem(new LocaleString(entryname), entryname));
            }
        }
        edit.setComboItems(items);
        if (items.size() > 0) {
            edit.selectedStore(items.get(0));
            this.getModel().getDataEntity().set("selectdimension", items.get(0).getValue());
        }
        getView().setEnable(false, "selectdimension");
    }

    /**
     * 按关键字搜索左侧树形成员
     *
     * @param text 搜索关键字
     */
    protected void searchLeftMember(String text) {
        // Searches the left side among non-share members of the model and dimension, ordered by
        // level and dseq. Entity members also exclude rate orgs and, in CM, members outside the
        // clicked scheme.
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        String dimensionid = getPageCache().get(dimensionCacheKey);
        String modelid = getPageCache().get(modelCacheKey);
        String entityname = getPageCache().get(memberCacheKey);

        QFilter qcf = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelid));
        QFilter qcd = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionid));
        if ("bcm_entitymembertree".equals(entityname)) {
            // 汇率组织默认不展示
            qcd.and(new QFilter("isexchangerate", "!=", "1"));
            if (isCM()) {
                qcd.and("cslscheme", "=", ConvertUtil.convertStrToLong(getPageCache().get(CSLTREENODECLICK)));
            }
        }
        QFilter qcd3 = new QFilter("storagetype", "!=", "3");
        QFilter[] memberFilters = new QFilter[]{qcf, qcd, qcd3};
        String selectMemberFields = getSelectMemberFields(entityname);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), entityname,
                selectMemberFields, memberFilters, "level,dseq");
        if (members.size() == 0) {
            return;
        }

        TreeMap<Integer, Long> rowTreeMapAll = new TreeMap<>();
        // SearchHelper returns the matching member ids in order; the first one becomes the focus
        // and LFOCUS starts at 0.
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, members, rowTreeMapAll,
                members.get(0).getLong("parent"));
        // 判断是否有数据
        if(rowTreeMap.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin"));
            // 这里table列表兜底
            treeEntry.selectRows(0);
            return;
        }
        List<Long> rowList = new ArrayList<>(rowTreeMap.values());
        getPageCache().put(LLIST, SerializationUtils.toJsonString(rowList));

        long focusID = rowList.get(0);
        getPageCache().put(LFOCUS, "0");
        // The rows shown are the hit plus the members under each of its ancestors, which gives a
        // path from the top level down to the hit.
        Set<String> allShowRowid = getAllShowRowID(modelid, dimensionid, String.valueOf(focusID), entityname);
        getPageCache().put(allshowrowid, SerializationUtils.toJsonString(allShowRowid));
        // 刷新左侧树形并定位到匹配成员
        insertAndRefreshTreeEntry(allShowRowid, entityname, focusID, true);
    }

    private Set<String> getAllShowRowID(String model, String dimension, String focusID, String entityname) {
        // Each id in the parent list, plus "0" for the top level, is queried for its children. For
        // a focus F under P, the result holds F plus the children of P, of P's ancestors and of 0.
        List<String> parentlist = SearchHelper.getOrgParentNodeList(model, dimension, focusID, entityname);
        parentlist.add("0");
        Set<String> allShowRowid = new HashSet<>(16);
        allShowRowid.add(String.valueOf(focusID));
        // 收集各级父节点下的同级成员
        if (parentlist.size() > 0) {
            QFilter qcd = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimension));
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                String parentid = parentlist.get(i);
                QFilter qf1 = new QFilter("parent", "=", ConvertUtil.convertStrToLong(parentid));
                if ("bcm_entitymembertree".equals(entityname)) {
                    qf1.and(new QFilter("isexchangerate", "!=", "1"));
                    if (isCM()) {
                        qf1.and("cslscheme", "=", ConvertUtil.convertStrToLong(getPageCache().get(CSLTREENODECLICK)));
                    }
                }

                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id", new QFilter[] {qcd, qf1});
                if(theSameLevel != null && theSameLevel.size() > 0) {
                    for(DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
        }
        return allShowRowid;
    }

    private void insertAndRefreshTreeEntry(Set<String> allShowRowid, String entityname, long focusID, boolean col) {
        // Refills the whole left grid with the given ids, dropping share members and ordering by
        // level. It then focuses the row that holds focusID.
        QFilter qf2 = new QFilter("id", "in", ConvertUtil.convertListToLong(allShowRowid).toArray());
        QFilter nonShare = new QFilter("storagetype", "!=", "3");
        DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname,
                getSelectMemberFields(entityname), new QFilter[] { qf2, nonShare }, "level");
        if (membercolls.size() == 0) {
            return;
        }
        List<String> properties = getPropertiesAndLeaf(entityname);
        this.getModel().deleteEntryData(treeentryentity);
        // The returned value is the grid row of the focused member. TreeEntryEntityUtil.focus
        // supplies the ancestor rows to expand so that row is visible.
        int focusrow = SearchHelper.fillTreeEntryEntityUserSeq(this.getModel(), membercolls, properties, String.valueOf(focusID),
                membercolls.get(0).getLong("parent"));
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        this.getView().updateView(treeentryentity);
        int[] eids = TreeEntryEntityUtil.focus(this.getModel(), focusrow);
        // 一开始进来的时候第一层树折叠起来
        if (col) {
            treeEntry.collapse(0);
        }

        treeEntry.expandOne(eids);
        treeEntry.selectRows(focusrow);
    }

    private List<String> getPropertiesAndLeaf(String menberentityid) {
        List<String> list = this.getProperties(menberentityid);
        // isleaf is appended so the grid fill can tell group rows from leaf rows.
        list.add("isleaf");
        return list;
    }

    protected void searchRightMember(String text) {
        // For entity members, the search uses the scheme the caller passed, not the one picked in
        // the left tree.
        String entityName = getPageCache().get(memberCacheKey);

        QFilter modelFilter = new QFilter("model", "=", Long.valueOf(getPageCache().get(modelCacheKey)));
        QFilter dimFilter = new QFilter("dimension", "=", Long.valueOf(getPageCache().get(dimensionCacheKey)));
        if ("bcm_entitymembertree".equals(entityName)) {
            dimFilter.and(new QFilter("isexchangerate", "!=", "1"));
            dimFilter.and("cslscheme", "=", ConvertUtil.convertStrToLong(getPageCache().get("userSelectOfRightCsl")));
        }
        QFilter storagetypeFilter = new QFilter("storagetype", "!=", "3");
        QFilter[] memberFilters = new QFilter[] { modelFilter, dimFilter, storagetypeFilter };
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), entityName,
                "id,number,name,parent", memberFilters,"level,dseq");
        // Takes only the first member, in level then dseq order, whose number or name contains the
        // text.
        Optional<DynamicObject> matchMember = members.stream().filter(
                x -> x.getString("number").toLowerCase(Locale.ENGLISH).contains(text) || x.getString("name").toLowerCase(Locale.ENGLISH).contains(text)).findFirst();
        if (matchMember.isPresent()) {
            /**
             * 树形且选中折叠，以下代码解决 右侧展示树形选中成员后树形折叠
             */
            TreeView rightTreeV = (TreeView) getControl("treeright");
            DynamicObject targetMember = matchMember.get();
            Long targetMemberId = targetMember.getLong("id");
            // 用户选中一个节点，而这一个节点可能没有加载在树内，理论上树只能加载第一层
            // 所以首先尝试获取树内的节点，前提有可能树外的节点已经初始化过。
            TreeModel<?> rightTreeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
            List<DynamicObject> parentPath = new ArrayList<>(8);
            parentPath.add(targetMember);
            int curRecursive;
            DimensionTreeNode treeNode = (DimensionTreeNode)rightTreeModel.searchByNodeId(targetMemberId.toString());
            DynamicObject parentMember;
            // The target may not be loaded in the lazily filled model yet. Its parents are queried
            // one by one until one is found in the cached model, for at most 101 lookups, or until
            // a parent is missing.
            for (curRecursive = 0;
                 Objects.isNull(treeNode) && curRecursive <= 100;
                 treeNode = (DimensionTreeNode)rightTreeModel.searchByNodeId(parentMember.getString("id")), curRecursive++) {
                DynamicObject curMember = parentPath.get(parentPath.size() - 1);
                Long parentId = curMember.getLong("parent");
                parentMember = QueryServiceHelper.queryOne(entityName, "id,parent",
                        new QFilter("id", "=", parentId).toArray());
                if (Objects.isNull(parentMember)) {
                    break;
                }
                parentPath.add(parentMember);
            }
            if (Objects.isNull(treeNode)) {
                // 未能在树中定位到成员
                getView().showTipNotification(ResManager.loadKDString("查询异常", "NewSharingTree_19", "fi-bcm-formplugin"));
                return;
            } else {
                // 先展开，后聚焦
                if (parentPath.size() > 1) {
                    // Expands from the topmost loaded ancestor down to the target's parent; index
                    // 0 is the target itself. Each level is loaded before its child is expanded.
                    for (int i = parentPath.size() - 1; i > 0; i--) {
                        DynamicObject ancestorMember = parentPath.get(i);
                        String expandNodeId = ancestorMember.getString("id");
                        rightTreeV.queryTreeNodeChildren(null, expandNodeId);
                        rightTreeV.expand(expandNodeId);
                    }
                }
            }
            // Clicking the node goes through rightTreeNodeClick, so the found member also becomes
            // the cached share target.
            rightTreeV.focusNode(new TreeNode(null, targetMemberId.toString(), ""));
            rightTreeV.treeNodeClick(null, targetMemberId.toString());
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "NewSharingTree_16", "fi-bcm-formplugin"));
        // 没有匹配信息时右侧树形不做改变
    }

    private String initSchemeTree() {
        // Fills the scheme tree and picks the model's default scheme. If none exists, it takes the
        // first scheme row found.
        long modelId = (Long.parseLong((String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        TreeView treeView = (TreeView) getControl(cslschemetree);
        CslSchemeServiceHelper.addTreeNode2TreeView(modelId,true,treeView,true);
        // 默认选中默认方案
        QFilter filter = new QFilter("number", "=", CslSchemeEnum.Default.getNumber());
        filter.and("model", "=", modelId);
        DynamicObject defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[] { filter });
        if (defaultScheme == null) {
            defaultScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id,parent", new QFilter[] { new QFilter("1", "=", 1) });
        }
        String dimenNum = (String) getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        // 需要在树中选中传入方案对应的节点
        String cslschemeId = (String) getView().getFormShowParameter().getCustomParam("cslscheme");
        // For the CM Entity form, the id is replaced by the passed cslscheme, so that scheme is
        // focused and returned. The parent id still comes from the looked-up scheme.
        if (isCM() && dimenNum.equals("Entity")) {
            defaultScheme.set("id", cslschemeId);
        }
        TreeNode node1 = new TreeNode(defaultScheme.getString("parent"), defaultScheme.getString("id"), "");
        treeView.focusNode(node1);
        treeView.treeNodeClick(node1.getParentid(),node1.getId());
        return defaultScheme.getString("id");
    }

    private void cacheTree(DimensionTreeNode root) {
        // Wraps the root in a new TreeModel and stores it in the page cache. Every change to the
        // right model must be followed by this, or the next request reads the old tree.
        TreeModel<DimensionTreeNode> treemodel = new TreeModel((ITreeNode) root);
        treemodel.ache2page(getPageCache(), rightTree);
    }

    /**
     * 校验目标成员是否允许新增下级
     *
     * @param selectMemberId
     * @param entityname
     * @param modelid
     * @param dimensionnumber
     * @return
     */
    private boolean checkDefaultMember(String selectMemberId, String entityname, String modelid, String dimensionnumber) {
        // Returns false and shows a tip when DimemberBaseAction reports that a child cannot be
        // added under the target member. For AuditTrail in a CM app the message is cleared, so the
        // check always passes.
        QFilter qnumber = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
        QFilter[] qnumbers = new QFilter[] { qnumber };
        DynamicObjectCollection dnumber = QueryServiceHelper.query(entityname, "number,issysmember", qnumbers);
        String message = "";
        if (dnumber != null && dnumber.size() != 0) {
            String fnumber = dnumber.get(0).getString("number");
            DimemberBaseAction daction = new DimemberBaseAction("", "", entityname, "", modelid);
            message = daction.checkAddEnable(fnumber, modelid, dimensionnumber, entityname, "baritemaddsub",
                    dnumber.get(0).getString("issysmember"), false);
        }
        // AuditTrail维度在CM应用下不做提示
        if ("AuditTrail".equals(dimensionnumber) && ApplicationTypeEnum.CM == ModelUtil.queryApp(getView())) {
            message = "";
        }
        if (!StringUtils.isEmpty(message)) {
            getView().showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 校验不能将管控组织成为下级
     *
     * @param parentselectid
     * @return
     */
    private boolean checkCtrlorg(String parentselectid) {
        // Fails when any entity member names the target as its controlling org, and the tip names
        // that controlling org.
        QFilter filter = new QFilter("ctrlorg", "=", LongUtil.toLong(parentselectid));
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg.name, ctrlorg.number",
                new QFilter[] { filter });
        if (Objects.nonNull(org)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s %2$s”已被其他组织成员设置为控股组织，不可新增该组织成员的下级。",
                    "NewSharingTree_20", "fi-bcm-formplugin"), org.getString("ctrlorg.number"), org.getString("ctrlorg.name")));
            return true;
        }
        return false;
    }

    /**
     * 校验禁用共享
     *
     * @param rightNode
     * @return
     */
    private boolean checkStorageType(DimensionTreeNode rightNode) {
        // A share target (type "3") cannot take children, and a target with storage type "4"
        // cannot take shares.
        String rightType = rightNode.getStoragetype();
        if (rightType.equals("3")) {
            getView().showTipNotification(
                    ResManager.loadKDString("不可创建共享成员的下级成员。", "NewSharingTree_21", "fi-bcm-formplugin"));
            return true;
        }
        if (rightType.equals("4")) {
            getView().showTipNotification(
                    ResManager.loadKDString("存储类型为不共享，不可新增共享成员。", "NewSharingTree_22", "fi-bcm-formplugin"));
            return true;
        }
        return false;
    }

    private boolean checkLeftStorageType(List<DynamicObject> leftNodes) {
        // Any selected member with storage type "4" blocks the whole batch.
        for (DynamicObject leftNode : leftNodes) {
            if ("4".equals(leftNode.getString("storagetype"))) {
                getView().showTipNotification(
                        ResManager.loadKDString("存储类型“不共享”的成员不能被共享。", "NewSharingTree_27", "fi-bcm-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * 取左侧已选中的
     *
     * @return
     */
    private List<DynamicObject> getCurrentSelectIds() {
        // Returns every selected left row, or null when nothing is selected or any row lacks
        // permission.
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs == null || selectIndexs.length == 0) {
            return null;
        }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(treeentryentity);
        List<DynamicObject> selectDys = new ArrayList<>(10);
        for (int index : selectIndexs) {
            selectDys.add(dyc.get(index));
        }
        if (!isAllHavePerm(selectDys)) {
            return null;
        }
        return selectDys;
    }

    /**
     * 校验填报权限
     *
     * @param selectRowEntries
     * @return
     */
    private boolean isAllHavePerm(List<DynamicObject> selectRowEntries) {
        // An empty list fails. A missing permission cache or a root user passes; otherwise the
        // first member with the no-permission value fails the whole list.
        if (selectRowEntries.size() < 1) {
            return false;
        }
        List<Object> memIds = new ArrayList<>(16);
        for (DynamicObject selectRowEntry : selectRowEntries) {
            memIds.add(selectRowEntry.get("memberid"));
        }

        String permMapCache = getPageCache().get(permMapCacheId);
        if (permMapCache == null || Boolean.parseBoolean(getPageCache().get("rootuser"))) {
            return true;
        }

        Map<Object, Integer> permMap = SerializationUtils.fromJsonString(permMapCache, Map.class);
        for (Object memId : memIds) {
            if (PermEnum.NOPERM.getValue() == permMap.get(memId).intValue()) {
                getView().showTipNotification(
                        ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "NewSharingTree_24", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验填报权限
     *
     * @param treeEntry,selectRowEntry
     * @return
     */
    private boolean isHavePerm(TreeEntryGrid treeEntry, DynamicObject selectRowEntry) {
        // Single-row form of isAllHavePerm: a missing cache or a root user passes without looking
        // up the member.
        Object memId = selectRowEntry.get("memberid");
        String permMapCache = getPageCache().get(permMapCacheId);
        if (permMapCache != null && (!Boolean.parseBoolean(getPageCache().get("rootuser")))) {
            Map<Object, Integer> permMap = SerializationUtils.fromJsonString(permMapCache, Map.class);
            if (PermEnum.NOPERM.getValue() == permMap.get(memId).intValue()) {
                getView().showTipNotification(
                        ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "NewSharingTree_24", "fi-bcm-formplugin"));
                return false;
            }
        }
        return true;
    }

    private void cacheParam() {
        // Copies the form parameters into the page cache, so later requests can read them under
        // the shared keys.
        String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionId");
        String memberKey = (String) getView().getFormShowParameter().getCustomParam("memberentity");
        String dimensionnumber = (String) getView().getFormShowParameter().getCustomParam(dimensionNumberCacheKey);
        getPageCache().put(dimensionNumberCacheKey, dimensionnumber);
        getPageCache().put(modelCacheKey, modelId);
        getPageCache().put(dimensionCacheKey, dimensionId);
        getPageCache().put(memberCacheKey, memberKey);
    }

    /**
     * 单体报表是否存在其他组织视图下的共享节点
     *
     * @param entityNum entityNum
     * @param rightFocusNode rightFocusNode
     * @param needMove needMove
     * @return boolean
     */
    private boolean checkOtherOrgTree(String entityNum, DimensionTreeNode rightFocusNode, List<String> needMove) {
        // Applies only to entity members in CM. It finds schemes holding a member with the
        // target's number and share 1, takes the member values in those schemes, and reports a
        // conflict when any also belongs to a node in needMove.
        if (isCM() && entityNum.equals("bcm_entitymembertree")) {
            QFilter filter = new QFilter("model", "=", getModelId());
            DynamicObjectCollection col = QueryServiceHelper.query("bcm_entitymembertree",
                    "id,number,member,cslscheme,share", new QFilter[] { filter });
            List<Long> schemes = new ArrayList<>(10);
            for (DynamicObject dot : col) {
                if (dot.getString("number").equals(rightFocusNode.getNumber()) && dot.getInt("share") == 1) {
                    /** 存在共享组织的 上级组织*/
                    schemes.add(Long.valueOf(dot.getLong("cslscheme")));
                }
            }
            if (schemes.isEmpty()) {
                /** 不存在共享上级组织 则无影响*/
                return false;
            }
            List<Long> orgMemberIds = new ArrayList<>(10);
            for (DynamicObject dot : col) {
                if (schemes.contains(dot.getLong("cslscheme"))) {
                    // 上级共享组织的成员
                    orgMemberIds.add(Long.valueOf(dot.getLong("member")));
                }
            }
            List<Long> needMoveMemberIds = new ArrayList<>(10);
            for (DynamicObject dot : col) {
                if (needMove.contains(dot.getString("id"))) {
                    // 共享节点成员
                    needMoveMemberIds.add(Long.valueOf(dot.getLong("member")));
                }
            }
            orgMemberIds.retainAll(needMoveMemberIds);
            if (!orgMemberIds.isEmpty()) {
                String message = ResManager.loadKDString("当前操作对其他组织视图下的组织树有影响", "NewSharingTree_25",
                        "fi-bcm-formplugin");
                getView().showTipNotification(message);
                return true;
            }
        }
        return false;
    }

    public void initLeftTree(String cslschemeIdStr) {
        // Records the scheme for left searches, then rebuilds the grid with a root row and that
        // root's first level. With no root found, the grid is simply left empty.
        this.getPageCache().put("csltreenodeclick", cslschemeIdStr);
        Long dimensionId = Long.valueOf(getPageCache().get(dimensionCacheKey));
        Long modelid = Long.valueOf(getPageCache().get(modelCacheKey));
        Long cslschemeId = StringUtils.isEmpty(cslschemeIdStr) ? null : Long.valueOf(cslschemeIdStr);
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                new QFilter("id", "=", dimensionId).toArray());
        String entityName = dimension.getString("membermodel");
        this.getModel().deleteEntryData("treeentryentity");
        Optional<DynamicObject> root = listTreeLevelRoot(dimensionId, entityName, modelid, cslschemeId);
        if (root.isPresent()) {
            IDataModel model = this.getModel();
            model.deleteEntryData("treeentryentity");
            model.getDataEntity(true);
            model.beginInit();
            model.batchCreateNewEntryRow("treeentryentity", 1);
            model.endInit();
            DynamicObject rootNodeV = model.getEntryRowEntity(treeentryentity, 0);
            rootNodeV.set("number", root.get().getString("number"));
            rootNodeV.set("name", root.get().getString("name"));
            rootNodeV.set("storagetype", root.get().getString("storagetype"));
            rootNodeV.set("id", root.get().getLong("id"));
            // The root row's pid is 0; child rows get their parent's id as a string in
            // updateLeftTreeView.
            rootNodeV.set("pid", Integer.valueOf(0));
            rootNodeV.set("isgroupnode", !root.get().getBoolean("isleaf"));
            updateLeftViewNextLevel(cslschemeId, 0);
            getPageCache().put(CACHEKEY_cslSchemeID, cslschemeIdStr);
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
            treeEntry.expandOne(0);
            this.getView().updateView(treeentryentity);
        }
    }

    private void updateLeftViewNextLevel(Long cslSchemeId, int appendEntryIndex) {
        Long dimensionId = Long.valueOf(getPageCache().get(dimensionCacheKey));
        Long modelid = Long.valueOf(getPageCache().get(modelCacheKey));
        // Under the default rate scheme, the scheme argument is replaced by the cached default
        // scheme, which initSchemeTree supplies when none is cached.
        if (getView().getFormShowParameter().getCustomParam("schemeName") != null
                && "DefaultRateScheme".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("schemeName"))) {
            String defaultScheme = getPageCache().get("defaultCsl");
            if (defaultScheme == null) {
                defaultScheme = initSchemeTree();
            }
            cslSchemeId = Long.valueOf(defaultScheme);
        }
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "membermodel",
                new QFilter("id", "=", dimensionId).toArray());
        String entityName = dimension.getString("membermodel");
        // The row at appendEntryIndex is the parent whose direct children are loaded. Rows that
        // come back as group rows are collapsed so their own children load on demand.
        long parentId = this.getModel().getEntryRowEntity("treeentryentity", appendEntryIndex).getLong("id");
        DynamicObjectCollection child = listLeftTreeLevelMembers(modelid, dimensionId, cslSchemeId, entityName, parentId);
        List<Integer> groupIndexes = updateLeftTreeView(child, parentId, appendEntryIndex, entityName);
        if (!groupIndexes.isEmpty()) {
            int[] indexes = new int[groupIndexes.size()];
            for (int j = 0; j < groupIndexes.size(); j++) {
                indexes[j] = groupIndexes.get(j);
            }
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(treeentryentity);
            treeEntry.collapse(indexes);
        }

    }

    /**
     * 修改左侧树形的视图格式
     * @param childMembers 维度成员
     * @param parentId 组织树形父节点ID
     * @param appendEntryIndex 组织树形父节点所在的行索引
     * @param entityName 维度成员实体
     * @return 数据
     */
    private List<Integer> updateLeftTreeView(DynamicObjectCollection childMembers, long parentId, int appendEntryIndex, String entityName) {
        IDataModel model = getModel();
        // A parent with no non-share children is turned into a leaf row and nothing is inserted.
        if (childMembers.isEmpty()) {
            DynamicObject parentNodeV = model.getEntryRowEntity(treeentryentity, appendEntryIndex);
            parentNodeV.set("isgroupnode", false);
            return Collections.EMPTY_LIST;
        }
        int realSize = childMembers.size();
        // 加载树形个数限制
        int maxCount = BCMTreeUtils.getMaxCount(getModelId());
        // When the model sets a positive maximum, only that many children are inserted; for
        // example, a maximum of 200 with 350 children gives 200 rows.
        if(maxCount > 0 && childMembers.size() > maxCount) {
            realSize = maxCount;
        }
        model.beginInit();
        // The new rows are inserted after the parent row, and their indexes are used to fill each
        // row in query order.
        int[] newEntries = model.batchInsertEntryRow(treeentryentity, appendEntryIndex, realSize);
        model.endInit();
        List<Integer> groupLineIndexes = new ArrayList<>(8); //新增组行
        for (int i = 0; i < realSize; i++) {
            int entryIndex = newEntries[i];
            DynamicObject rootNodeV = model.getEntryRowEntity(treeentryentity, entryIndex);
            DynamicObject member = childMembers.get(i);
            rootNodeV.set("number", member.getString("number"));
            rootNodeV.set("name", member.getString("name"));
            rootNodeV.set("storagetype", member.getString("storagetype"));
            rootNodeV.set("id", member.getLong("id"));
            rootNodeV.set("pid", String.valueOf(parentId));
            boolean isGroup = false;
            // 存在非共享下级时作为分组节点
            IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), entityName, member.getLong("id"));
            for (IDNumberTreeNode groupLineIndex : memberById.getChildren()) {
                if (!groupLineIndex.isShare()) {
                    isGroup = true;
                    break;
                }
            }
            rootNodeV.set("isgroupnode", isGroup);
            if (isGroup) {
                groupLineIndexes.add(entryIndex);
            }
        }
        return groupLineIndexes;

    }

    private DynamicObjectCollection listLeftTreeLevelMembers(long modelid, long dimensionId, Long cslschemeId, String entityName, Long parentId) {
        // A null parent is rejected before any query is run.
        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }

        QFilter memberFilter = new QFilter("model.id", "=", modelid);
        memberFilter.and(new QFilter("dimension.id", "=", dimensionId));
        // Share members are excluded, so the left side offers only stored members as sources.
        // Entity members also exclude rate orgs and, in CM, other schemes.
        memberFilter.and(new QFilter("storagetype", "!=", "3"));
        if ("bcm_entitymembertree".equals(entityName)) {
            memberFilter.and("isexchangerate", "!=", "1");
            if (isCM()) {
                memberFilter.and("cslscheme", "=", cslschemeId);
            }
        }
        memberFilter.and("parent", "=", parentId);
        return ReportListUtil.getOrgCollectionForShare(entityName, memberFilter.toArray(), "level,dseq");
    }

    /**
     * <p>
     * 返回树形分录需要填充的成员属性
     * @param menberentityid 成员实体编码
     * @return 成员属性
     */
    private List<String> getProperties(String menberentityid) {
        List<String> properties = new ArrayList<>(10);
        properties.add("number");
        properties.add("name");
        properties.add("memberid");
        properties.add("storagetype");
        return properties;
    }

    private String getSelectMemberFields(String menberentityid) {
        // Selects the fields for member queries; the "id as memberid" alias feeds the grid's
        // memberid column. For bcm_structofextend the aggoprt field is left out.
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        if (menberentityid.equals("bcm_changetypemembertree")) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }
        if ("bcm_structofextend".equals(menberentityid)) {
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,storageType,modifier.name as modifier,modifyTime,level,isleaf";
        }
        return selectMemberFields;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Handles expansion of a left grid row: the event row key is the entry index, and its
        // children are inserted under it.
        String cslSchemeId = this.getPageCache().get(CACHEKEY_cslSchemeID);
        updateLeftViewNextLevel(StringUtils.isEmpty(cslSchemeId) ? null : Long.valueOf(cslSchemeId), evt.getRowKey());
        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl(treeentryentity);
        treeEntry.expandOne(evt.getRowKey());
        treeEntry.selectRows(evt.getRowKey());
        treeEntry.focusCell(evt.getRowKey(), "number");
        this.getView().updateView(treeentryentity, evt.getRowKey());
        // Refreshes and reselects the expanded row, so it stays selected after its children are
        // inserted.
        treeEntry.selectRows(new int[] {evt.getRowKey()}, evt.getRowKey());
    }

    /**
     * 父级下添加孩子后 若父级isleaf为true 改成false
     *
     * @param parentselectid
     * @param entityname
     */
    protected void alterIsleaf(String parentselectid, String entityname) {
        // Saves the member only when it is currently a leaf, clearing isleaf so it can hold
        // children.
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(parentselectid, entityname);
        boolean isleaf = dot.getBoolean("isleaf");
        if (isleaf) {
            dot.set("isleaf", "0");
            BusinessDataServiceHelper.save(dot.getDataEntityType(), new Object[] { dot });
        }
    }

    // ------------------------- 树形控件-----------------------------------------
    private static String buildNodeName(DynamicObject dy, boolean isChildForShare, boolean isNew) {
        // The label is number, a space, name, then the storage-type text. New or unsaved nodes
        // always show the share type's text.
        String storageTypeName = (isChildForShare || isNew) ? DimensionTreeNode.getStorage("3")
                : DimensionTreeNode.getStorage(dy.getString("storagetype"));
        return dy.getString("number") + " " + dy.getString("name") + storageTypeName;
    }

    /**
     * 上级树点击节点查看下级
     */
    private void pullRightTreeNextLevel(TreeView treeView, String clickNodeId) {
        FormShowParameter parameters = getView().getFormShowParameter();
        // The scheme, dimension and model come from the form parameters here, while the member
        // entity comes from the page cache.
        Long cslschemeId = StringUtils.isEmpty((String) parameters.getCustomParam("cslscheme")) ? null
                : Long.valueOf((String) parameters.getCustomParam("cslscheme"));
        Long dimensionId = Long.valueOf((String) parameters.getCustomParam("dimensionId"));
        Long modelId = Long.valueOf((String) parameters.getCustomParam("KEY_MODEL_ID"));
        String entitynumber = getPageCache().get(memberCacheKey);
        // An empty id rebuilds the view and the cached model from the root; the root then becomes
        // both the cached target and the node whose children are loaded.
        if (StringUtils.isEmpty(clickNodeId)) {
            treeView.deleteAllNodes();
            Optional<DynamicObject> root = listTreeLevelRoot(dimensionId, entitynumber, modelId, cslschemeId);
            if (!root.isPresent()) {
                getView().showTipNotification(ResManager.loadKDString("缺少根节点进行新增共享。", "NewSharingTree_26", "fi-bcm-formplugin"));
                return;
            }
            TreeNode rootNode = new TreeNode("", root.get().getString("id"),
                    buildNodeName(root.get(), false, false),
                    !root.get().getBoolean("isleaf"));
            rootNode.setIsOpened(true);
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
            clickNodeId = root.get().getString("id");
            getPageCache().put(rightFocusNodeId, clickNodeId);
            DimensionTreeNode rootTemp = new DimensionTreeNode("root", "all");
            DynamicObjectCollection rootCollectionWrap = new DynamicObjectCollection();
            rootCollectionWrap.add(0, root.get());
            DimensionTreeNode rootTree = TreeBuilder.getDimensionTree(rootCollectionWrap, rootTemp, root.get().getString("parent"));
            cacheTree(rootTree);
        }

        String parentId = clickNodeId;
        DynamicObjectCollection child = listTreeLevelMembers(dimensionId, entitynumber, modelId, cslschemeId, parentId);

        // 新增的共享节点没有下级时，取其来源成员的下级
        if (child.isEmpty()) {
            String temp_ids = getView().getPageCache().get("temp_ids");
            if (!StringUtil.isEmpty(temp_ids)) {
                Map<String, String> idMaps = (Map<String, String>) SerializationUtils.deSerializeFromBase64(temp_ids);
                String id = idMaps.get(parentId);
                if (StringUtil.isNotEmpty(id)) {
                    child = listTreeLevelMembers(dimensionId, entitynumber, modelId, 0L, id);
                }
            }
        }

        // 未保存节点的下级同样标记为新增
        TreeModel treeModel = TreeModel.toTreeModel(getPageCache(), rightTree);
        DimensionTreeNode rightFocusNode = (DimensionTreeNode) treeModel.searchByNodeId(clickNodeId);
        // Children of an unsaved node, or of any descendant of one, are also drawn in blue with
        // the share label.
        boolean isNew = isNeedSave(rightFocusNode);
        updateRightTreeModel(parentId, child, false, isNew);
    }

    private boolean isNeedSave(DimensionTreeNode node) {
        if(node == null) {
            return false;
        }
        if (node.isNeadsave()) {
            return true;
        }
        if(node.getParent() != null) {
            return isNeedSave(node.getParent());
        }
        return false;
    }


    /**
     * 向右侧树形及其缓存的树模型追加下级节点
     * @param treeViewParentId 组织树形父节点ID
     * @param childMembers 组织树形子节点
     * @param isChildForShare 是否是父节点增加的共享成员
     * @param isNew 是否是新增未保存的节点
     */
    private void updateRightTreeModel(String treeViewParentId, DynamicObjectCollection childMembers, boolean isChildForShare, boolean isNew) {
        // An empty collection leaves both the view and the cached model unchanged.
        if (childMembers.isEmpty()) {
            return;
        }
        Map<String, String> sourceIdShareIdMap = new HashMap<>(8);
        Map<String, String> idMap = new HashMap<>();
        String oper_key = getView().getPageCache().get("oper_key");
        List<TreeNode> childNodes =
                childMembers.stream().map(x -> {
                    String nodeId = x.getString("id");
                    // For shares, each node gets a new global id; idMap and sourceIdShareIdMap
                    // link that id to its source member so the model nodes below get the same id.
                    if (isChildForShare) {
                        nodeId = String.valueOf(GlobalIdUtil.genGlobalLongId());
                        idMap.put(nodeId, x.getString("id"));
                    }
                    sourceIdShareIdMap.put(x.getString("id"), nodeId);
                    boolean isParent = !x.getBoolean("isleaf");
                    TreeNode oneNode = new TreeNode(treeViewParentId, nodeId, buildNodeName(x, isChildForShare, isNew), isParent);
                    if (isParent) {
                        oneNode.setChildren(new ArrayList<>(1));
                    }
                    oneNode.setIsOpened(false);
                    if (isChildForShare || isNew) {
                        oneNode.setColor("blue");// 标识新增及未保存的节点
                    }
                    return oneNode;
                }).collect(Collectors.toList());

        TreeView rightTreeView = (TreeView) getView().getControl("treeright");
        // 加载树形个数限制
        int maxCount = BCMTreeUtils.getMaxCount(getModelId());
        // The maximum-count limit shortens only the view nodes; the model below still receives
        // every member.
        if(maxCount > 0 && childNodes.size() > maxCount) {
            childNodes = childNodes.subList(0, maxCount);
        }
        rightTreeView.addNodes(childNodes);

        TreeModel<?> treeModel = (TreeModel<?>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(rightTree));
        DimensionTreeNode treeModelRoot = (DimensionTreeNode) treeModel.getRoot();
        // The parent is searched up to depth 999. If it is not in the model, the view keeps the
        // new nodes but the model is not changed or re-cached.
        DimensionTreeNode targetNode =
                (DimensionTreeNode) treeModelRoot.getTreeNode(String.valueOf(treeViewParentId), 999);
        if (Objects.isNull(targetNode)) {
            return;
        }

        List<DimensionTreeNode> dimensionChild =
                childMembers.stream().map(x -> {
                    DimensionTreeNode treeNode = TreeBuilder.buildDimensionTreeNode(x, null, false);
                    if (isChildForShare) {
                        treeNode.setCopyfrom(treeNode.getId());
                        treeNode.setId(sourceIdShareIdMap.get(treeNode.getId()));
                        treeNode.setStoragetype(StorageTypeEnum.SHARE.index);
                        treeNode.setNeadsave(true);
                    }
                    return treeNode;
                }).collect(Collectors.toList());
        dimensionChild.stream().forEach(x -> {
            // A child whose number already exists under the target is skipped, so expanding the
            // same node again or re-adding a share does not duplicate model nodes.
            if (!targetNode.getChildren().stream().map(t -> ((DimensionTreeNode) t).getNumber()).filter(t -> x.getNumber().equals(t)).findAny().isPresent()) {
                targetNode.addChild((ITreeNode) x);
            }
        });
        cacheTree(treeModelRoot);

        // Only after btngo has set oper_key, and only when shares were added.
        if (StringUtil.isNotEmpty(oper_key) && !idMap.isEmpty()) {
            getView().getPageCache().put("temp_ids", SerializationUtils.serializeToBase64(idMap));
        }
    }

    /**
     * 查询树形根节点定义 节点ID及parent
     *
     * @param dimensionid
     * @param entityName
     * @param modelid
     * @param cslschemeId
     * @return
     */
    private Optional<DynamicObject> listTreeLevelRoot(long dimensionid, String entityName, long modelid,
                                                      Long cslschemeId) {
        // For entity members, the root is a level 1 non-rate org in report apps and a level 2 node
        // otherwise; CM also filters by scheme. For other members it is the parent 0 row with the
        // lowest id.
        QFilter filterdimension = new QFilter("dimension", "=", Long.valueOf(dimensionid));
        if ("bcm_entitymembertree".equals(entityName)) {
            if (isCM()) {
                filterdimension.and("cslscheme", "=", cslschemeId);
            }
        }

        DynamicObjectCollection root = null;
        if ("bcm_entitymembertree".equals(entityName)) {
            if (isRPT()) {
                // 报表应用取第一层节点
                filterdimension.and("level", "=", 1);
                // 排除汇率组织
               filterdimension.and("isexchangerate", "=", '0');
            } else {
             // 组织默认2 层业务节点
                filterdimension.and("level", "=", 2);
            }
            root = QueryServiceHelper.query(this.getClass().getName(), entityName, "id", filterdimension.toArray(),
                    null, 1);
        } else {
            filterdimension.and("parent", "=", 0L);
            root = QueryServiceHelper.query(this.getClass().getName(), entityName, "id", filterdimension.toArray(),
                    "id asc", 1);
        }
        Long parentId = null;
        if (root.isEmpty()) {
            return Optional.empty();
        } else {
            parentId = root.get(0).getLong("id");
        }
        // The root id is re-read through ReportListUtil, so the root carries the same fields as
        // the child rows used to build tree nodes.
        return Optional
                .of(ReportListUtil.getOrgCollectionForShare(entityName, new QFilter("id", "=", parentId).toArray(),
                        "level,dseq").get(0));
    }

    private DynamicObjectCollection listTreeLevelMembers(long dimensionid, String entityName, long modelId, Long cslschemeId, String parentId) {

        if (Objects.isNull(parentId)) {
            throw new IllegalArgumentException("this method requires the param parentId");
        }

        QFilter filters = new QFilter("dimension", "=", Long.valueOf(dimensionid));
        filters.and("model", "=", Long.valueOf(modelId));
        if ("bcm_entitymembertree".equals(entityName)) {
            // 报表应用排除汇率组织
            if(isRPT()) {
                filters.and("isexchangerate", "!=", "1");
            }
            // A scheme id of 0 skips the scheme filter; the "temp_ids" lookup in
            // pullRightTreeNextLevel passes 0 to reach a source member's children in any scheme.
            if (isCM() && cslschemeId != 0L) {
                filters.and("cslscheme", "=", cslschemeId);
            }
        }
        // 查询该父节点的直接下级
        filters.and("parent", "=", Long.valueOf(parentId));
        return ReportListUtil.getOrgCollectionForShare(entityName, filters.toArray(),
                "level,dseq");
    }

}
