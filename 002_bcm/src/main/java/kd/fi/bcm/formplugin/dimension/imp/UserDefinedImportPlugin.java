/*
 * Drives a dialog that imports base-data records, by default customers, as members of a
 * user-defined dimension. The left tree shows the group hierarchy of the chosen source, and the
 * list shows that source's records, filtered by the clicked group, the org unit and status. The
 * right tree holds the dimension's members, to which the user moves items. State is shared through
 * the page cache under keys such as presource, leftClickNodeId, rightCurrentNode, righttree,
 * maxSeq, modelNum and dimensionID. On confirm, the cached right tree is saved in one transaction.
 * Unless the application is BGBD, the saved members are also created on the OLAP side.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @Description 自定义维度引入保存
 * kd.fi.bcm.formplugin.dimension.imp.UserDefinedImportPlugin
 */
public class UserDefinedImportPlugin extends DimensionImportBasePlugin implements TreeNodeClickListener, PagerClickListener {
    /**
     * The default source "bd_customer" is written only when no source is cached yet, so a source
     * chosen earlier is kept when the form initializes again. The list is bound to a form only if
     * it has none.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getBillList();
        if (this.getPageCache().get("presource") == null) {
            this.getPageCache().put("presource", "bd_customer");
        }
        if (StringUtils.isEmpty(billList.getBillFormId())) {
            setBillListFormId();
        }
        this.getView().setVisible(false, "searchflex");
    }

    /**
     * Wires this plugin to the left tree's node clicks and to the list's filter, pager, row-click
     * and double-click events. Each handler below depends on one of these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getBillList();
        TreeView treeleft = this.getView().getControl("treeleft");
        treeleft.addTreeNodeClickListener(this);
        billList.addSetFilterListener(this::setFilter);                 // 自定义字段，可见可用的过滤
        billList.addPagerClickListener(this::pagerClick);               // 增加pagerClick
        billList.addListRowClickListener(this);                         // 取消单击选中
        billList.addListRowDoubleClickListener(this);                   // 取消双击选中
    }

    /**
     * Limits the right tree's query to the current model and to the dimension id kept in the page
     * cache. Both cached strings are turned into longs by LongUtil.toLong.
     */
    @Override
    protected QFilter[] getRightFilter(String modelId) {
        QFilter fmodel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        QFilter userdefinemodel = new QFilter("dimension", QCP.equals, LongUtil.toLong(getPageCache().get("dimensionID")));
        return new QFilter[]{fmodel, userdefinemodel};
    }

    /**
     * Before a page is loaded, the list is rebound to the cached source if its form id is empty or
     * different. In that case the entry entity descriptors held in the list context are cleared,
     * and the entity id is switched to the same source.
     */
    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        BillList billList = getBillList();
        if (StringUtils.isEmpty(billList.getBillFormId()) || !billList.getBillFormId().equals(getCacheSource())) {
            billList.setBillFormId(getCacheSource());
            billList.getContext().getEntryEntityDtos().clear();
            billList.setEntityId(getCacheSource());
        }
    }

    /**
     * Builds the list filter in up to three parts. A group filter is added only when a left node
     * has been clicked and the source has a group entity, and then only if getGroupIds returns
     * ids. An org filter is added when the org unit is non-zero and the source is org-filtered. A
     * default status/enable condition is added last.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        String clickNodeId = getPageCache().get("leftClickNodeId");
        if (StringUtils.isNotEmpty(clickNodeId)
                && StringUtils.isNotEmpty(getSourceByIndex().getGroupEntityNum())) {
            Set<Long> groupIds = getGroupIds(clickNodeId); // 指标明细集合
            if (!groupIds.isEmpty()) {
                qFilters.add(new QFilter("group.id", QCP.in, groupIds));
            }
        }
        if (getOrgUnit() != 0L && DimensionImportHelper.isOrgFilter(getCacheSource())) {
            qFilters.add(new QFilter("org.id", QCP.equals, getOrgUnit()));
        }
        /*
        未指定状态过滤时，增加状态已审核、数据状态可用的过滤
         */
        QFilter qFilter = new QFilter("status", QCP.equals, "C").and
                (new QFilter("enable", QCP.equals, "1"));
        // The default "status C and enable 1" condition is skipped when any existing filter is on
        // status or on enable. A user filter on enable alone therefore also drops the status
        // condition.
        if (!qFilters.stream().anyMatch(q -> "status".equals(q.getProperty())
                || "enable".equals(q.getProperty()))) {
            qFilters.add(qFilter);
        }
    }

    /**
     * A click on the left tree caches the node id, rebinds the list and refreshes it, so setFilter
     * picks up the new group. A click on any other tree parses the node id as a Long, so a
     * non-numeric id throws here.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        String clickNodeId = (String) evt.getNodeId();
        //点击树左树关联过滤列表
        if (StringUtil.equals(key, "treeleft")) {
            BillList billList = this.getBillList();
            this.getPageCache().put("leftClickNodeId", clickNodeId);
            setBillListFormId();
            billList.refresh();
        } else {
            Long parent = Long.valueOf(clickNodeId);
            Boolean exists;
            String nodeId = getPageCache().get("rightCurrentNode");
            // With no right node recorded yet, there is nothing to refocus, and the click goes
            // straight to the base class.
            if (nodeId == null) {
                super.treeNodeClick(evt);
                return;
            }
            // Blocks selecting a member that is itself flagged isseq or whose parent is. This
            // check queries the stored member tree, so nodes that exist only in the dialog's
            // cached tree never match it.
            exists = QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[]{(new QFilter("id", QCP.equals, parent))
                    .and(new QFilter("isseq", QCP.equals, true).or(new QFilter("parent.isseq", QCP.equals, true)))});
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义维度序号不允许引入", "UserDefinedImportPlugin_0", "fi-bcm-formplugin", new Object[0]));

                TreeView treeright = this.getView().getControl("treeright");
                // Puts focus back on the previously selected right node. If that node is not yet
                // saved, it is taken from the cached right root, searching up to depth 10. A saved
                // node with a parent is rebuilt with its parent id, and a saved top-level node is
                // rebuilt with a null parent.
                DynamicObject query = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id, name, parent", new QFilter[]{new QFilter("id", QCP.equals, Long.valueOf(nodeId))});
                if (query == null) {
                    treeright.focusNode(getCacheRightRoot().getTreeNode(nodeId, 10));
                } else if (query.getLong("parent") != 0) {
                    treeright.focusNode(new TreeNode(query.getString("parent"), query.getString("id"), query.getString("name")));
                } else {
                    treeright.focusNode(new TreeNode(null, query.getString("id"), query.getString("name")));
                }

            } else {
                super.treeNodeClick(evt);
            }
        }
    }

    /**
     * Runs on every property change, not only a change of source. It drops the left selection and
     * caches the new source's entity number. It then rebuilds the left tree, rebinds the list,
     * clears the selection and refreshes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        getPageCache().remove("leftClickNodeId");
        getPageCache().put("presource", getSourceByIndex().getEntityNum());
        initLeftTree();
        setBillListFormId();
        BillList billList = getBillList();
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Rebuilds the left tree from scratch. The root is expanded fully, with isAll set to true,
     * before it is cached and added, so the cached copy already holds every loaded level.
     */
    @Override
    protected void initLeftTree() {
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        treeleft.deleteAllNodes();
        TreeNode rootleft = this.getLeftRoot();
        if (rootleft == null) {
            return;
        }
        expandleftNextLevel(rootleft, true);
        cacheLeftRoot(rootleft);
        treeleft.addNode(rootleft);
        treeleft.expand(rootleft.getId());
        this.getView().updateView("treeleft");
    }

    /**
     * The synthetic "all" root has id "0". expandleftNextLevel turns that id into the parent
     * filter when it loads the top-level groups.
     */
    @Override
    protected TreeNode getLeftRoot() {
        TreeNode rootleft = new TreeNode();
        rootleft.setId("0");
        rootleft.setText(ResManager.loadKDString("全部", "UserDefinedImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        Map<String, String> data = new HashMap();
        data.put("isNew", "1");
        data.put("name", ResManager.loadKDString("全部", "UserDefinedImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        data.put("number", "all");
        data.put("id", "0");
        rootleft.setData(data);
        return rootleft;
    }

    /**
     * Loads only the direct children of parentNode from the source's group entity. When the source
     * has no group entity, parentNode is left without children.
     */
    @Override
    protected void expandleftNextLevel(TreeNode parentNode, boolean isAll) {
        // 指标明细不需要加载左树
        if (StringUtils.isNotEmpty(getSourceByIndex().getGroupEntityNum())) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("parent.id", QCP.equals, LongUtil.toLong(parentNode.getId()));
            DynamicObject[] dys = BusinessDataServiceHelper.load(getSourceByIndex().getGroupEntityNum(), getLeftSelectProperties(), qfBuilder.toArray());
            for (DynamicObject dy : dys) {
                TreeNode orgLeft = new TreeNode();
                orgLeft.setId(dy.getString("id"));
                orgLeft.setText(dy.getString("number") + " " + dy.getString("name"));
                // A record with no parent id gets "0" as its parent id, tying it to the synthetic
                // root. Otherwise it takes the id of the node being expanded.
                orgLeft.setParentid(dy.getString("parent.id") == null ? "0" : parentNode.getId());
                Map<String, String> data = new HashMap();
                data.put("isNew", "1");
                data.put("name", dy.getString("name"));
                data.put("number", dy.getString("number"));
                data.put("id", dy.getString("id"));
                orgLeft.setData(data);
                // Children are considered only for non-leaf records of sources that are not
                // assistant data. With isAll set, the subtree is loaded by recursion. Otherwise an
                // empty child list is set so the node can still show as expandable.
                if (!DimensionImportHelper.isAssistantData(getSourceByIndex().getEntityNum()) && !dy.getBoolean("isleaf")) {
                    if (isAll) {
                        this.expandleftNextLevel(orgLeft, true);
                    } else {
                        List<TreeNode> tt = new ArrayList<>();
                        orgLeft.setChildren(tt); // 子节点添加为空
                    }
                }
                parentNode.addChild(orgLeft);
            }
        }
    }

    /**
     * Fields loaded for each group record. "isleaf" is needed by the recursion test in
     * expandleftNextLevel.
     */
    private String getLeftSelectProperties() {
        return "id,name,number,parent,isleaf";
    }

    /**
     * Fields loaded for the right tree's root member.
     */
    private String getRightSelectProperties() {
        return "id,name,number,member,parent,dseq,level,longnumber,storageType,share,isleaf";
    }

    /**
     * The right root is the level-1 member of the cached member entity for the cached dimension
     * and model. The whole loaded object is attached as the node's data. If no level-1 member
     * exists, loadSingle gives no object and reading its id fails.
     */
    @Override
    protected TreeNode getRightRoot() {
        TreeNode rootRight = new TreeNode();
        String membermodel = this.getPageCache().get("membermodel");
        String modelId = this.getPageCache().get("modelID");
        String dimensionId = this.getPageCache().get("dimensionID");
        QFilter fnumber = new QFilter("dimension.id", QCP.equals, LongUtil.toLong(dimensionId));
        QFilter fmodel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        QFilter flevel = new QFilter("level", QCP.equals, 1);
        QFilter[] filters = new QFilter[]{fnumber, fmodel, flevel};
        DynamicObject rightRootDy = BusinessDataServiceHelper.loadSingle(membermodel, this.getRightSelectProperties(), filters);
        String rightRootId = rightRootDy.getString("id");
        String name = rightRootDy.getString("name");
        rootRight.setId(rightRootId);
        rootRight.setText(rightRootDy.getString("number") + " " + name);
        rootRight.setData(rightRootDy);
        return rootRight;
    }

    @Override
    public void click(EventObject evt) {
        // The permission check runs before any branch, with the key of whichever control was
        // clicked.
        final Control btn = (Control) evt.getSource();
        String opkey = btn.getKey();
        checkPerm(opkey);
        //按钮点击
        if (evt.getSource() instanceof Button) {
            String key = btn.getKey();
            TreeView treeView = (TreeView) this.getView().getControl("treeright");
            //go按钮
            if ("btngo".equals(key) || "btnallgo".equals(key)) {
                goRight(key);
            } else if ("btnback".equals(((Button) evt.getSource()).getKey())) {
                //backBtn组件
                String rightFocusId = this.getPageCache().get("rightCurrentNode");
                if (StringUtils.isEmpty(rightFocusId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择右树节点。", "UserDefinedImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                TreeNode rightRoot = getCacheRightRoot();
                if (rightFocusId.equals(rightRoot.getId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可移除根节点。", "UserDefinedImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                TreeNode rightFocusNode = rightRoot.getTreeNode(rightFocusId, 10);
                if (isShareNode(rightFocusNode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可直接移除共享节点。", "UserDefinedImportPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                boolean hasSkip = false;
                Map<String, String> cache = getCacheRightIds();
                // A node added in this dialog is removed from the cached tree, the id cache and
                // the view, together with its share copies. A parent left with no children gets
                // null children so it shows as a leaf. The parent is then focused and clicked, so
                // the current-node state follows it.
                if (isNewNode(rightFocusNode)) {
                    TreeNode parentNode = rightRoot.deleteChildNode(rightFocusId);
                    removeRightCache(cache, rightFocusNode);
                    treeView.deleteNode(rightFocusId);
                    if (parentNode.getChildren() == null || parentNode.getChildren().size() == 0) {
                        parentNode.setChildren(null);
                    }
                    removeShareNodes(rightRoot, rightFocusNode, cache);
                    treeView.focusNode(parentNode);
                    treeView.treeNodeClick(null, parentNode.getId());
                    treeView.updateNode(parentNode);
                    treeView.expand(parentNode.getId());
                } else {
                    // A member that already exists is not deleted; nodeBack handles it and the
                    // node stays expanded in place. hasSkip makes sure the skip message is shown,
                    // but only after the caches are written.
                    nodeBack(rightRoot, rightFocusNode, cache, false);
                    rightFocusNode.setExpend(true);
                    treeView.updateNode(rightFocusNode);
                    treeView.expand(rightFocusId);
                    treeView.focusNode(rightFocusNode);
                    hasSkip = true;
                }
                // Both caches are written back before either return, so the cached tree and ids
                // match what the view now shows.
                cacheRightRoot(rightRoot);
                cacheRightIds(cache);
                if (hasSkip) {
                    this.getView().showTipNotification(getBackSlipMsg());
                    return;
                }
            } else if ("btnallback".equals(((Button) evt.getSource()).getKey())) {
                allback();
            }
        }
        // Label keys other than allchoose, allclear and allexpand all fall through to collapsing
        // the tree.
        if (evt.getSource() instanceof Label) {
            if ("allchoose".equals(((Label) evt.getSource()).getKey())) {
                //全选
                TreeNode leftRoot = this.getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
                treeleft.checkNode(leftRoot);
            } else if ("allclear".equals(((Label) evt.getSource()).getKey())) {
                //全清
                TreeNode leftRoot = this.getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
                allClear(leftRoot, treeleft);
            } else if ("allexpand".equals(((Label) evt.getSource()).getKey())) {
                //展开
                spreadAll();
            } else {
                //收起
                collapseAll();
            }
        }
        if ("baritemconfirm".equals(((Control) evt.getSource()).getKey())) {
            //保存按钮
            TreeNode rightRoot = SerializationUtils.fromJsonString(this.getPageCache().get("righttree"), TreeNode.class);
            int maxSeq = 0;
            if (!StringUtils.isEmpty(getPageCache().get("maxSeq"))) {
                maxSeq = Integer.parseInt(getPageCache().get("maxSeq"));
            }

            boolean hasException = false;
            // Saving and the follow-up operation share one required transaction. A KDBizException
            // marks the transaction for rollback and is rethrown, so the dialog stays open. Any
            // other error also rolls back but is only shown as a notification. In every case the
            // parent view receives the tree entity number as return data, and the dialog closes
            // only when nothing failed.
            try (TXHandle tx = TX.required()) {
                try {
                    this.assembleRightNode(rightRoot, null, 0, maxSeq);
                    afterOperator();
                } catch (KDBizException e1) {
                    hasException = true;
                    tx.markRollback();
                    throw e1;
                } catch (Throwable e) {
                    tx.markRollback();
                    hasException = true;
                    this.getView().showErrorNotification(ThrowableHelper.printError(e));
                } finally {
                    this.getView().getParentView().setReturnData(getTreeModelType());
                }
            }
            if (!hasException) {
                this.getView().close();
            }
        } else if ("baritemcancel".equals(((Control) evt.getSource()).getKey())) {
            this.getView().close();
        }
    }

    @Override
    protected String getTreeModelType() {
        return "bcm_userdefinedmembertree";
    }

    @Override
    protected String getModelType() {
        return "bcm_userdefinedmember";
    }

    @Override
    protected void afterSave(DynamicObject basemem, DynamicObject treeMem, int newIndex, String parentNumber) throws KDBizException {
        // The OLAP step is skipped for the BGBD application. The dimension number is the first
        // "!"-separated part of the member's longnumber, so "UD1!A!B" gives "UD1". Any failure is
        // rethrown as a KDBizException that carries the original message.
        if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.BGBD) {
            return;
        }
        try {
            String longnumber = treeMem.getString("longnumber");
            String dimensionNum = longnumber.split("!")[0];
            OlapServiceHelper.createMember(getPageCache().get("modelNum"), dimensionNum, treeMem.getString("number"), treeMem.getInt("aggoprt"), parentNumber);
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("olap侧处理失败：%s", "UserDefinedImportPlugin_9", "fi-bcm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    @Override
    protected void afterSaveBatch(List<DimInfo> infos) {
        if (ModelUtil.queryApp(this.getView()) == ApplicationTypeEnum.BGBD) {
            return;
        }
        // An empty list creates nothing. The dimension number is taken from the first item's
        // longnumber and used for every member in the batch. Each member is sent as number,
        // aggoprt and parent number.
        if (infos.size() > 0) {
            DynamicObject treeDyn = infos.get(0).getTreeDyn();
            String dimensionNum = treeDyn.getString("longnumber").split("!")[0];
            String modelNum = getPageCache().get("modelNum");
            List<Tuple<String, Integer, String>> list = new ArrayList<>(16);
            for (DimInfo info : infos) {
                String parentNumber = info.getParentNumber();
                DynamicObject td = info.getTreeDyn();
                list.add(Tuple.create(td.getString("number"), td.getInt("aggoprt"), parentNumber));
            }
            OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimensionNum, list);
        }
    }

    /**
     * 加入其他特有信息
     *
     * @param treeMem
     * @param data
     */
    @Override
    protected void assembleOtherInfo(DynamicObject treeMem, Map<String, String> data) {
        // Every imported member gets aggoprt and datatype set to "1". afterSave and afterSaveBatch
        // later read aggoprt back as an int.
        treeMem.set("aggoprt", "1");
        treeMem.set("datatype", "1");
    }

    @Override
    protected void afterOperator() throws KDBizException {
        super.afterOperator();
    }

    @Override
    protected void afterTxResyncShareNode() throws KDBizException {
        // The model and dimension ids come from the form's show parameters here, not from the page
        // cache used elsewhere in this class.
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        Long modelId = LongUtil.toLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_userdefinedmembertree", modelId, LongUtil.toLong(dimensionId));

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // The grid item at index 2 is removed on each row click whenever there are more than two
        // items. A grid with two or fewer items is left unchanged.
        List<Control> items = ((ListGridView) ((BillList) evt.getSource()).getItems().get(0)).getItems();
        if (items.size() > 2) {
            items.remove(2);
        }

    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Same handling as listRowClick, for double clicks.
        List<Control> items = ((ListGridView) ((BillList) evt.getSource()).getItems().get(0)).getItems();
        if (items.size() > 2) {
            items.remove(2);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // The source combo is refilled after every data binding, once the base class has bound its
        // data.
        super.afterBindData(e);
        setComboList();
    }

    @SDKMark(description = "")
    private void setComboList() {
        // The combo items start from the default sources. An extension source is added when its
        // entity number matches a current combo value, ignoring case. The TreeSet orders them by
        // BaseDataSource's own ordering and drops duplicates under that ordering. bos_org and
        // bd_accountview are then left out, and each item's value is the source's index.
        List<ComboItem> extCombo = new ArrayList<>(16);
        ComboEdit fieldEditor = getView().getControl("source");
        ComboProp prop = (ComboProp) fieldEditor.getProperty();
        List<ValueMapItem> valueMapItems = prop.getComboItems();
        Set<BaseDataSource> sourceSet = new TreeSet<>();
        sourceSet.addAll(DimensionImportHelper.getDefaultSource());
        if (!valueMapItems.isEmpty()) {
            valueMapItems.forEach(v -> {
                BaseDataSource extSource = DimensionImportHelper.getExtSource().stream().filter(e -> e.getEntityNum().equalsIgnoreCase(v.getValue())).findFirst().orElse(null);
                if (extSource != null) {
                    sourceSet.add(extSource);
                }
            });
        }
        // filter过滤掉bos_org 和bd_accountview
        sourceSet.stream().filter(f -> !f.getEntityNum().equals("bos_org") && !f.getEntityNum().equals("bd_accountview")).forEach(s -> {
            extCombo.add(new ComboItem(new LocaleString(s.getName()), s.getIndex()));
        });
        fieldEditor.setComboItems(extCombo);
    }
}
