/*
 * Drives the member list page for the intercompany and entity dimensions, on top of the shared
 * DimensionDisplayList behaviour. When the intercompany dimension is chosen, it builds a left tree
 * of intercompany members. The id of the focused tree node is kept in the page cache as a
 * serialized string. Every list load then filters rows by that node, taking either its direct
 * children or its whole subtree, as the "includesubordinates" field says. Deleting intercompany
 * members is checked first, then confirmed, then run in one transaction that removes tree rows,
 * base members and OLAP members together. Other dimensions fall back to the superclass, and only
 * the visible panels differ.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;

/**
 * className: ICEntityDisplayList
 * description:内部实体列表页面
 *
 */
public class ICEntityDisplayList extends DimensionDisplayList {
    private static final String TREELEFT = "treeleft";
    /**
     * Page cache key for the focused left-tree node id, stored via toByteSerialized. buildLeftTree
     * and addICEntityFilter read it back with deSerializedBytes, so both sides must use the same
     * serialization.
     */
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) getControl(BILLLISTAP);
        TreeView tree = getView().getControl(TREELEFT);
        // Each node click re-caches the focused id and reloads the list through treenodeClick.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treenodeClick(tree);
            }
        });
        // The hyperlink handler looks up the focused row in bcm_icmembertree so it can pass the
        // member and its parent's number on to onhyperLinkClick.
        billList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                long id = (long) billList.getFocusRowPkId();
                DynamicObject curMember = QueryServiceHelper.queryOne("bcm_icmembertree", "id,number,name,parent.number", new QFilter[]{new QFilter("id", "in", new long[]{id})});
                onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"), false);
            }
        });

        // This runs on every list data load, not just on tree clicks, so paging and refresh keep
        // the same node filter as treeRefresh. Ordering by longnumber puts each member directly
        // before its descendants, because a prefix sorts first.
        billList.addSetFilterListener(new SetFilterListener() {

            @Override
            public void setFilter(SetFilterEvent event) {
                QFilter qFilter = addICEntityFilter((boolean) getModel().getValue("includesubordinates"));
                event.getQFilters().add(qFilter);
                event.setOrderBy("longnumber");
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Opens the dimension modify log list in a new main tab, filtered to the current model.
        if ("dimensionmodifylog".equals(itemKey)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("bcm_dimensionmodifylog");
            parameter.setHasRight(true);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(new QFilter("model", "=", getModelId()));
            parameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(parameter);
        } else if ("setmapping".equals(itemKey)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("bcm_bdmapping");
            // The page id is this page's id plus the form id, which ties the mapping list page to
            // the page that opened it.
            parameter.setPageId(getView().getPageId() + "bcm_bdmapping");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 树形结构点击时间和刷新
     *
     * @param tree
     */
    private void treenodeClick(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        // With no focused node, the previously cached id stays, so the refresh below keeps the
        // last filter.
        if (state.getFocusNode() != null) {
            // Tree node ids are strings; a non-numeric id would throw NumberFormatException here.
            long id = Long.parseLong((String) state.getFocusNode().get("id"));
            getPageCache().put(TREELEFTNODECLICK, toByteSerialized(id));
        }
        treeRefresh();
    }

    /**
     * Applies the node filter directly to the list and reloads it. setFilter adds the same filter
     * again on load, so the two must stay consistent.
     */
    private void treeRefresh() {
        BillList billList = (BillList) getControl(BILLLISTAP);
        boolean includeSubordinates = (boolean) getModel().getValue("includesubordinates");
        QFilter qFilter = addICEntityFilter(includeSubordinates);
        // Clearing the selection stops rows picked under the previous filter from reaching a later
        // delete.
        billList.setClearSelection(true);
        billList.getFilterParameter().setFilter(qFilter);
        billList.setOrderBy("longnumber");
        billList.refresh();
    }

    /**
     * 树上节点切换时调用
     *
     * @param tree
     */
    @Override
    protected void treeOnClick(TreeView tree) {
        String dimensionID = getSelectDimensionId(tree);
        // An empty id stops the switch with a business error, before any cache or view state
        // changes.
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin"));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String dimensionNumber = dimension.getString("number");
        handleOnClickCommonEvent(dimensionNumber);
        getPageCache().put(dimensionCacheKey, dimensionID);
        // Intercompany mode: later delete logic checks memberformCacheKey for "bcm_icmembertree".
        // Subordinates are switched on by default, and only splitcontainerap1, which holds the
        // left member tree, stays visible.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
            getPageCache().put(memberformCacheKey, "bcm_icmembertree");
            getModel().setValue("includesubordinates", true);
            initLeftTree();
            getView().setVisible(false, "splitcontainerap2");
            getView().setVisible(true, "splitcontainerap1");
            getView().setVisible(false, "splitcontainerap3");
        } else if (isCM()) {
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                getPageCache().put("dimensionNum", dimensionNumber);
                String pageItem = getPageCache().get("pageItem");
                if ("show_table".equals(pageItem)) {
                    super.treeOnClick(tree);
                    getView().setVisible(true, "flexpanelap7");
                    getView().setVisible(false, "splitcontainerap1", "splitcontainerap2", "splitcontainerap3", "flexpanelap3");
                } else {
                    buildCslTree();
                    getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
                    getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                    SplitContainer container = getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, false);
                }
            } else {
                super.treeOnClick(tree);
                getView().setVisible(true, "splitcontainerap2");
                getView().setVisible(false, "splitcontainerap1");
                getView().setVisible(false, "splitcontainerap3");
                getView().setVisible(false, "flexpanelap7");

                //隐藏左侧面板
                SplitContainer container = getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }


        } else {
            // Outside consolidation mode, the entity dimension's table view matches the branch
            // above. Its tree view, though, uses the superclass handling with the left panel
            // hidden, like every other dimension, and does not call buildCslTree.
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                getPageCache().put("dimensionNum", dimensionNumber);
                String pageItem = getPageCache().get("pageItem");
                if ("show_table".equals(pageItem)) {
                    super.treeOnClick(tree);
                    getView().setVisible(true, "flexpanelap7");
                    getView().setVisible(false, "splitcontainerap1", "splitcontainerap2", "splitcontainerap3");
                } else {
                    super.treeOnClick(tree);
                    getView().setVisible(true, "splitcontainerap2");
                    getView().setVisible(false, "splitcontainerap1");
                    getView().setVisible(false, "splitcontainerap3");
                    getView().setVisible(false, "flexpanelap7");

                    //隐藏左侧面板
                    SplitContainer container = getControl("splitcontainerap2");
                    container.hidePanel(SplitDirection.left, true);
                }
            } else {
                super.treeOnClick(tree);
                getView().setVisible(true, "splitcontainerap2");
                getView().setVisible(false, "splitcontainerap1");
                getView().setVisible(false, "splitcontainerap3");
                getView().setVisible(false, "flexpanelap7");

                //隐藏左侧面板
                SplitContainer container = getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    /**
     * 监听属性值是改变
     * 列表会根据该属性刷新
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //监听"includesubordinates"值改变，刷新列表
        if ("includesubordinates".equals(e.getProperty().getName())) {
            TreeView tree = getView().getControl(TREELEFT);
            treenodeClick(tree);
        }
    }

    /**
     * 初始化左侧树
     */
    public void initLeftTree() {
        // The filter draws on three things: the current model, non-leaf rows, and the three listed
        // member numbers. Rows are ordered by level and then dseq before being handed to
        // ICEntityTreeBuilder.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("isleaf", "=", "0")).or(new QFilter("number", "in", new String[]{"ICOEntity", "ICEntity", "ICNone"}));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(), "level,dseq");
        AbstractTreeNode<Object> root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // When the builder returns no root, the existing tree nodes are left as they are.
        if (root != null) {
            TreeView tree = (TreeView) getControl(TREELEFT);
            tree.deleteAllNodes();
            buildLeftTree(root);
        }
    }

    private void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView) getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // Expands every node, starting from depth 0, so the whole hierarchy is open after a
            // rebuild.
            nodeRoot.iterate(0, v -> v.setIsOpened(true));
            // A root without children stops here, so no node is focused and the list is not
            // refreshed.
            if (root.getChildren() == null) {
                return;
            }
            // 设置默认单据根节点 、第一个激活的节点
            long clickId;
            // A focus id cached from an earlier click wins over the root. Otherwise the root id
            // becomes the default and is cached, so addICEntityFilter has a node to filter by.
            String serial = getPageCache().get(TREELEFTNODECLICK);
            if (StringUtils.isNotEmpty(serial)) {
                clickId = (Long) deSerializedBytes(serial);
            } else {
                clickId = Long.parseLong(root.getId());
                getPageCache().put(TREELEFTNODECLICK, toByteSerialized(clickId));
            }

            // Finds the node by id, searching down to a depth of 999.
            TreeNode node = nodeRoot.getTreeNode(String.valueOf(clickId), 999);
            tree.focusNode(node);
            treeRefresh();
        }
    }

    /**
     * 删除成员
     *
     * @param olapCheck 是否检查olap状态
     */
    @Override
    protected void deleteMember(boolean olapCheck) {
        // These extra checks apply only when the intercompany member form is active. Other
        // dimensions go straight to the superclass delete.
        if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
            BillList billList = (BillList) getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.size() < 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择行。", "ICEntityDisplayList_2", "fi-bcm-formplugin"));
                return;
            }
            // 如果选择成员含内部实体，则不允许删除
            List<String> membNums = new ArrayList<>(10);
            for (ListSelectedRow selectedRow : selectedRows) {
                membNums.add(selectedRow.getNumber());
            }

            // The checks run in a fixed order: empty selection, then internal-entity members, then
            // existing multidimensional data. The first failure shows a tip and returns without
            // deleting.
            boolean isICEEntity = checkIsICEEntity(selectedRows);
            if (isICEEntity) {
                getView().showTipNotification(ResManager.loadKDString("所选成员或下级成员含内部组织，删除失败。", "ICEntityDisplayList_4", "fi-bcm-formplugin"));
                return;
            }
            //如果选择成员存在多维数据，则不允许删除
            boolean exitData = checkHasDataB4DelMemb(membNums, DimTypesEnum.INTERCOMPANY.getNumber());
            if (exitData) {
                getView().showTipNotification(ResManager.loadKDString("所选成员或者下级成员存在多维数据，删除失败。", "ICEntityDisplayList_5", "fi-bcm-formplugin"));
                return;
            }
        }
        super.deleteMember(olapCheck);
    }

    /**
     * 校验所选成员中是否含有内部实体 内部实体longnumber存储固定值
     *
     * @param selectedRows 选中的内部实体成员
     * @return 是否是内部实体
     */
    private boolean checkIsICEEntity(ListSelectedRowCollection selectedRows) {
        // Only the selected ids are queried, limited to the current model. A row matches when its
        // longnumber contains the fixed segment followed by '!'. For example,
        // "InternalCompany!ICTotal!ICEntity!E01" matches, but a longnumber that ends at "ICEntity"
        // does not.
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter idFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        QFilter isICEFilter = new QFilter("longnumber", "like", "%InternalCompany!ICTotal!ICEntity!%");
        DynamicObjectCollection icEntity = QueryServiceHelper.query("bcm_icmembertree", "id", new QFilter[]{modelFilter, idFilter, isICEFilter});
        return !icEntity.isEmpty();
    }

    /**
     * The real intercompany delete runs only after the "delete_close" dialog returns Yes while the
     * intercompany form is active. Every other callback goes to the superclass.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 删除关闭的事件处理
        if ("delete_close".equals(closedCallBackEvent.getActionId()) && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())
                && "bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
            deleteICMember();
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    /**
     * 删除内部体系成员
     */
    private void deleteICMember() {
        BillList billList = (BillList) getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // membIds drives the queries, memIdStrings feeds the delete log, and the remaining
        // collections are filled from the final row set for base-member and OLAP deletion.
        Set<Object> membIds = new HashSet<>(16);
        Set<String> memIdStrings = new HashSet<>(16);
        Set<String> membNums = new HashSet<>(16);
        Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
        Set<Object> baseMembIds = new HashSet<>(16);
        // The model number is what the OLAP calls use to find the cube.
        String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
        for (ListSelectedRow selectedRow : selectedRows) {
            membIds.add(selectedRow.getPrimaryKeyValue());
            memIdStrings.add(String.valueOf(selectedRow.getPrimaryKeyValue()));
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", "in", membIds));

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,issysmember,isleaf,longnumber,number,member.id,parent.number,aggoprt", qfBuilder.toArray());
        // 如果选中的成员不为叶子，连同其下级一起删除
        String parentLongNumber = "";
        List<String> parentLongNumbers = new ArrayList<>(16);
        // A single preset member (issysmember = 1) aborts the whole delete before anything is
        // removed. Each non-leaf row's longnumber is collected so its subtree can be added to the
        // delete.
        for (DynamicObject object : doc) {
            if (object.getInt("issysmember") == 1) {
                getView().showErrorNotification(ResManager.loadKDString("不可删除预置成员。", "ICEntityDisplayList_6", "fi-bcm-formplugin"));
                return;
            }
            if (!object.getBoolean("isleaf")) {
                parentLongNumber = object.getString("longnumber");
                parentLongNumbers.add(parentLongNumber);
            }
        }
        if (StringUtils.isNotEmpty(parentLongNumber)) {
            // The query widens to the selected ids OR the descendants of every non-leaf member,
            // scoped to the current model. parentLongNumbers holds the longnumbers of the
            // non-leaf rows in the loop above. The same builder is reused for the tree delete at
            // the end.
            for (String longNumber : parentLongNumbers) {
                // For example, parent longnumber "A!B" gives the pattern "A!B!%". That matches
                // "A!B!C" but not "A!BX".
                qfBuilder.or(new QFilter("longnumber", "like", longNumber + '!' + "%").and(new QFilter("model", "=", getModelId())));
            }
            // The requery returns the selected rows plus all descendants of the non-leaf rows, and
            // the loop below reads from this result.
            doc = QueryServiceHelper.query("bcm_icmembertree", "id,isleaf,longnumber,number,member.id,parent.number,aggoprt", qfBuilder.toArray());
        }

        for (DynamicObject object : doc) {
            baseMembIds.add(object.getLong("member.id"));
            membNums.add(object.getString("number"));
            // Groups each deleted member under its parent's number, together with its aggoprt
            // value, for batchDropAggFactor.
            multimap.put(object.getString("parent.number"), Pair.onePair(object.getString("number"), object.getInt("aggoprt")));
        }
        QFBuilder baseFilter = new QFBuilder();
        baseFilter.add(new QFilter("id", "in", baseMembIds));


        // The delete log records only the selected ids, not the descendants that were added. Base
        // intercompany members are removed by their member.id. Any Throwable marks the transaction
        // for rollback and is rethrown as a KDBizException that carries only the message.
        try (TXHandle tx = TX.required()) {
            try {
                SaveDimMemberHelper.saveDeleteLog("bcm_icmembertree", memIdStrings, getUserId());
                DeleteServiceHelper.delete("bcm_intercompanymember", baseFilter.toArray());
                DeleteServiceHelper.delete("bcm_icmembertree", qfBuilder.toArray());

                OlapServiceHelper.batchDropAggFactor(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), multimap);
                OlapServiceHelper.batchDropDimensionMembers(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), membNums);
                // Only clears the selection here; the list is reloaded by treeRefresh once the
                // transaction ends.
                refreshBillist();
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        String dimensionID = getPageCache().get(dimensionCacheKey);

        // Runs after the transaction ends, using the dimension id cached by treeOnClick. It
        // resyncs the storage type of shared intercompany nodes.
        ShareNodeStructSyncHelper.syncICNodeStorageType(getModelId(), LongUtil.toLong(dimensionID));
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ICEntityDisplayList_7", "fi-bcm-formplugin"));
        treeRefresh();
    }

    /**
     * Clears the list selection without reloading; callers call treeRefresh when they need the
     * rows reloaded.
     */
    private void refreshBillist() {
        BillList billList = (BillList) getControl(BILLLISTAP);
        billList.clearSelection();
    }

    /**
     * Builds the list filter from the cached node. With no node cached, it returns just the
     * current-model condition.
     */
    private QFilter addICEntityFilter(boolean includeSubordinates) {
        String serial = getPageCache().get(TREELEFTNODECLICK);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if (StringUtils.isNotEmpty(serial)) {
            // The member is loaded again on each call. If it no longer exists, dy is null: the
            // subtree pattern becomes "%!%", and the children branch adds no condition.
            long id = (Long) deSerializedBytes(serial);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_icmembertree", "id,number,longnumber");
            String number = dy == null ? "" : dy.getString("number");
            // 如果含下级成员
            if (includeSubordinates) {
                // With subordinates, rows whose longnumber starts with the selected member's
                // longnumber followed by '!' are its descendants. The OR branch adds the selected
                // member itself and repeats the model condition, so that row is still limited to
                // the current model.
                qFilter.and(new QFilter("longnumber", "like", (dy == null ? "%" : dy.getString("longnumber")) + '!' + "%"));
                qFilter.or(new QFilter("number", "=", number).and(new QFilter("model", "=", getModelId())));
            } else {
                if (dy != null) {
                    // Without subordinates, only direct children are listed, by parent id, and the
                    // selected member itself is left out.
                    qFilter.and(new QFilter("parent.id", "=", dy.getLong("id")));
                }
            }
        }
        return qFilter;
    }
}
