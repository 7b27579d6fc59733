/*
 * Turns the dimension page into an extended-dimension editor whenever the page cache flag isExtDim
 * is "true", and otherwise hands events to ICEntityDisplayList. A tree shows the level-1 and
 * level-2 bcm_structofextend nodes of the model, and the bill list shows the rows under the
 * clicked node, including the level-3 field members. The page cache is the shared state.
 * EXTDIMTREENODECLICK holds the clicked node used for filtering, adding and refreshing, while
 * allcutmember, id2Mapping and delIds carry a cut-and-paste or a delete across the confirm dialog.
 * The stored data changes only in confirmCallBack branches, inside transactions, and the tree is
 * rebuilt afterwards.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.export.strategy.ExtendsPropertyExportStrategy;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class ExtDimDisplayList extends ICEntityDisplayList {

    /**
     * Control keys of the member list and the ext tree, the page-cache key that stores the clicked
     * tree node id, the close-callback action id and the include-subordinates checkbox field.
     */
    private static final String EXTDIMBILLLISTAP = "extdimbilllistap";
    private static final String EXTDIMTREEVIEW = "extdimtreeview";
    private static final String EXTDIMTREENODECLICK = "extdimtreenodeclick";
    private static final String EXTDIMTREEREFRESH = "extDimTreeRefresh";
    private static final String INCLUDEEXTSUBORDINATES = "includeextsubordinates";
    /**
     * Toolbar item keys handled in itemClick. addNewExtDim compares against the two add keys to
     * decide whether the new member becomes a child of the chosen row or a sibling of it.
     */
    private static final String BARITEMADDSUB = "baritemaddsub";
    private static final String BARITEMADDLEVEL = "baritemaddlevel";
    private static final String BARITEMDEL = "baritemdel";
    private static final String BARITEMCLOSE = "baritemclose";
    /**
     * Branch tags used only inside extDimDataCheck to remember which datatype family the current
     * cut member belongs to.
     */
    private static final String EXTFIELD_NUM = "ExtField_Num";
    private static final String EXTFIELD_TEXT = "ExtField_Text";
    private static final String EXTFIELD_DATE = "ExtField_Date";
    /**
     * Column-name prefixes. extDimDataCheck appends a 1-based index, so index 2 with the numeric
     * prefix gives numext2, and pasteUpdate writes the result into a member's fieldmapped.
     */
    private static final String textPrefix = "textext";
    private static final String numPrefix = "numext";
    private static final String datePrefix = "dateext";

    @Override
    public void initialize() {
        super.initialize();
        // The listener is attached on every initialize, so each node click updates the cached node
        // id and then reloads the list under that node.
        TreeView treeEntry = this.getView().getControl(EXTDIMTREEVIEW);
        treeEntry.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // The id is stored before the refresh because the list's filter listener,
                // addNewExtDim, refreshExtDimTreeView and the tree rebuilds all read the clicked
                // node from this cache entry rather than from the event.
                getPageCache().put(EXTDIMTREENODECLICK, evt.getNodeId() + "");
                extDimTreeRefresh(evt);
            }

        });
        // These feature checks hide the mapping-setup button and the extends-model button when
        // BlackListUtils reports the named features.
        if (BlackListUtils.hasFeatureInCm("CMApp")) {
            getView().setVisible(false, new String[]{"setmapping"});
        }
        if (BlackListUtils.hasFeatureInCm("CMMerge")) {
            getView().setVisible(false, new String[]{"extendsmodel"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = getControl(EXTDIMBILLLISTAP);
        billList.addHyperClickListener(hyperLinkClickEvent -> extDimHyperLinkClick(hyperLinkClickEvent));
        // Runs on every list load. It adds the node-based filter from addExtEntityFilter and
        // orders by level, then dseq, so group rows come before field rows. The checkbox value is
        // cast to a primitive boolean, so the field must hold a value whenever the list loads.
        billList.addSetFilterListener(event -> {
            boolean includeextsubordinates = (boolean) this.getModel().getValue(INCLUDEEXTSUBORDINATES);
            QFilter qFilter = addExtEntityFilter(includeextsubordinates);
            event.getQFilters().add(qFilter);
            event.setOrderBy("level,dseq");
        });
    }

    /**
     * Reloads the member list for a clicked tree node. A node with a non-empty parent id is a
     * business group. With the checkbox on, the list shows that group plus its children (node 100
     * gives parent=100 or id=100); with it off, only the children. The root has an empty parent id
     * and gets a level filter instead: levels 1 to 3 with the checkbox on, level 2 only with it
     * off.
     */
    private void extDimTreeRefresh(TreeNodeEvent evt) {
        BillList extDimBillListAp = getControl(EXTDIMBILLLISTAP);
        QFilter qf = new QFilter("model", "=", getModelId());
        // 直接子级检索条件为【上级】等于当前点击节点，包含子级检索条件为【上级】为当前点击节点或【ID】为当前点击节点
        boolean includeextsubordinates = (boolean) this.getModel().getValue(INCLUDEEXTSUBORDINATES);
        if (includeextsubordinates) {
            if (evt.getParentNodeId() != null && !"".equals(evt.getParentNodeId())) {
                qf.and(new QFilter("parent", "=", Long.parseLong((String) evt.getNodeId())).or(new QFilter("id", "=", Long.parseLong((String) evt.getNodeId()))));
            } else {
                qf.and(new QFilter("level", "in", Arrays.asList(1, 2, 3)));
            }
        } else {
            if (evt.getParentNodeId() != null && !"".equals(evt.getParentNodeId())) {
                qf.and(new QFilter("parent", "=", Long.parseLong((String) evt.getNodeId())));
            } else {
                qf.and(new QFilter("level", "=", 2));
            }
        }
        // The old selection is cleared because getSelectMembers and the toolbar actions read the
        // selected rows, which could otherwise refer to rows outside the new filter.
        extDimBillListAp.setClearSelection(Boolean.TRUE);
        extDimBillListAp.setOrderBy("level,dseq");
        extDimBillListAp.setFilter(qf);
        extDimBillListAp.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        switchExtendsModelBtnMode();
    }

    @Override
    protected void treeOnClick(TreeView tree) {
        // Extended-dimension mode. The tree is rebuilt from the root and the member form key is
        // set to bcm_structofextend, the value that getSelectMembers, deleteMember and
        // datapermission test. The dimension id is also cached for the dialogs opened later.
        if (Boolean.TRUE.toString().equals(getPageCache().get("isExtDim"))) {
            String dimensionID = getSelectDimensionId(tree);
            DynamicObject dimension = getDimension(dimensionID);
            String dimensionNumber = dimension.getString("number");
            handleOnClickCommonEvent(dimensionNumber);
            // Passing null makes buildExtDimTree click the root when the root has children, which
            // replaces the clicked-node entry left over from the previous dimension.
            this.initExtDimTreeView(null);
            getPageCache().put(memberformCacheKey, "bcm_structofextend");
            getPageCache().put(dimensionCacheKey, dimensionID);
            // Sync, search and image up/down actions are disabled in extended mode. The else
            // branch re-enables the same five keys, so both lists must change together.
            getView().setEnable(false, new String[]{"barsycn", "barsycnbymember", "searchap", "imageup", "imagedown"});
            getView().setVisible(false, new String[]{"splitcontainerap2"});
            getView().setVisible(false, new String[]{"splitcontainerap1"});
            getView().setVisible(true, new String[]{"splitcontainerap3"});
            getView().setVisible(false, new String[]{"baritemaddscheme"});
            getView().setVisible(true, new String[]{"datatype"});
            // 回填代码
            getModel().setValue(INCLUDEEXTSUBORDINATES, true);
        } else {
            // Leaving extended mode drops the cached ext node, so later list filters and add
            // actions cannot reuse an id from the previous dimension.
            getPageCache().remove(EXTDIMTREENODECLICK);
            getView().setEnable(true, new String[]{"barsycn", "barsycnbymember", "searchap", "imageup", "imagedown"});
            super.treeOnClick(tree);
        }
    }

    /**
     * Rebuilds the tree from every structure row of the model except level 3, so the tree holds
     * only the root and the business groups, while field members appear only in the list. Rows are
     * ordered by dseq, which sets the order of siblings. clickId, when given, is the node to
     * reselect after the rebuild.
     */
    private void initExtDimTreeView(String clickId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("level", "!=", 3));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend",
                "id,name,number,parent,storagetype,dseq", qfBuilder.toArray(), "dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // When no root can be built, the existing nodes are kept and no click is issued, so the
        // cached node and the list stay as they were.
        if (root != null) {
            TreeView tree = this.getControl(EXTDIMTREEVIEW);
            tree.deleteAllNodes();
            buildExtDimTree(root, clickId);
        }

    }

    private void buildExtDimTree(AbstractTreeNode<Object> root, String clickId) {
        TreeView tree = this.getControl(EXTDIMTREEVIEW);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // 全部折叠，只展开root
            nodeRoot.iterate(999, v -> {
                v.setIsOpened(false);
            });
            nodeRoot.iterate(0, v -> {
                v.setIsOpened(true);
            });
            // A root without children returns before any click, so neither the cached node nor the
            // list is updated.
            if (root.getChildren() == null) {
                return;
            }
            // The parent id passed to treeNodeClick decides the branch in extDimTreeRefresh.
            // "root" is non-empty, so the remembered group is filtered by parent. The root itself
            // is clicked with an empty parent to get the level filter, and a clickId equal to the
            // root id also takes that path.
            if (StringUtils.isNotEmpty(clickId) && !clickId.equals(root.getId())) {
                getPageCache().put(EXTDIMTREENODECLICK, clickId);
                tree.treeNodeClick("root", clickId);
                tree.focusNode(new TreeNode(root.getId(), clickId, ""));
            } else {
                getPageCache().put(EXTDIMTREENODECLICK, root.getId());
                tree.treeNodeClick("", root.getId());
                tree.focusNode(new TreeNode("0", root.getId(), root.getName()));
            }
        }
    }

    /**
     * Opens the member form in new mode. The reference row is the clicked tree node when no row is
     * selected, the selected row when one is selected, and the action is refused for more. Adding
     * a sibling uses the reference row's parent as the new parent; adding a child uses the
     * reference row itself. For example, a selected field 500 under group 100 with add-level opens
     * a level-3 form whose parent is 100.
     */
    private void addNewExtDim(String key) {
        if (StringUtils.isEmpty(getPageCache().get(EXTDIMTREENODECLICK))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务分组行。", "ExtDimEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Long> selectMembers = getSelectMembers();
        // getSelectMembers returns null only when the cached member form key is not
        // bcm_structofextend. An empty list means no row is selected and falls back to the clicked
        // tree node.
        if (selectMembers == null) {
            throw new KDBizException("selectMembers is null, method:addNewExtDim, class:ExtDimDisplayList");
        }
        QFilter qf = new QFilter("id", "=", Long.valueOf(getPageCache().get(EXTDIMTREENODECLICK))); // 默认取当前点击的树节点
        if (selectMembers.size() == 1) {
            qf = new QFilter("id", "=", selectMembers.get(0));
        } else if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,level,parent.id", qf.toArray());
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("成员不存在，请联系管理员。", "ExtDimEditPlugin_184", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // Level 1 is the root group, so it cannot take a sibling, and level 3 is a field member,
        // so it cannot take children. After these checks, level 1 reaches the form only through
        // add-child and level 3 only through add-sibling.
        if (1 == dynamicObject.getInt("level") && BARITEMADDLEVEL.equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("根业务分组不能新增平级成员", "ExtDimEditPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (dynamicObject.getInt("level") == 3 && BARITEMADDSUB.equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("字段成员节点不允许新增下级", "ExtDimEditPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long extDimMemId = BARITEMADDLEVEL.equals(key) ? dynamicObject.getLong("parent.id") : dynamicObject.getLong("id");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_structofextend");
        showParameter.setCustomParam("isExtDim", getPageCache().get("isExtDim"));
        showParameter.setCustomParam("modelnumber", getCurModelNumber());
        showParameter.setCustomParam("entityId", "bcm_structofextend");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");// 传递模型
        showParameter.setCustomParam("dimensionID", getPageCache().get(dimensionCacheKey) + ""); // 传递维度id
        //用于判断是编辑还是新增状态; “new” 新增
        showParameter.setCustomParam("opType", "new");
        showParameter.setCustomParam("pageId", this.getView().getPageId());
        showParameter.setCustomParam("nodeId", getPageCache().get(dimensionCacheKey));
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务分组行。", "ExtDimEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (selectMembers.size() != 0 && (BARITEMADDLEVEL.equals(key) && dynamicObject.getInt("level") == 3)) {
            showParameter.setCustomParam("level", "3");
            showParameter.setCustomParam("parent", extDimMemId);
            showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
        } else if ((selectMembers.size() != 0 && (BARITEMADDLEVEL.equals(key) && dynamicObject.getInt("level") == 2)) || 1 == dynamicObject.getInt("level")) {
            showParameter.setCustomParam("parent", extDimMemId);
            showParameter.setCustomParam("level", "2");
            showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
        } else if ((2 == dynamicObject.getInt("level"))) {
            if (BARITEMADDSUB.equals(key)) {
                showParameter.setCustomParam("level", "3");
                showParameter.setCustomParam("parent", extDimMemId);
                showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
            } else {
                showParameter.setCustomParam("parent", extDimMemId);
                showParameter.setCustomParam("level", "2");
                showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ((3 == dynamicObject.getInt("level"))) {
            showParameter.setCustomParam("level", "3");
            showParameter.setCustomParam("parent", extDimMemId);
            showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("业务错误，请联系管理员。", "ExtDimEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Opens in a main tab with the EXTDIMTREEREFRESH callback, so closedCallBack rebuilds the
        // tree on the same clicked node when the form closes.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        CloseCallBack closeCallBack = new CloseCallBack(this, EXTDIMTREEREFRESH);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The tree is rebuilt on the cached clicked node only when the model has at least one
        // bcm_dimension_ext row. Other action ids, including dimenRefreshKey and isfileimport, go
        // to the superclass.
        if (EXTDIMTREEREFRESH.equals(closedCallBackEvent.getActionId())) {
            // 须判断有无拓展维，若有则更新
            if (QueryServiceHelper.exists("bcm_dimension_ext", new QFilter[]{
                    new QFilter("model", "=", getModelId())})) {
                initExtDimTreeView(getPageCache().get(EXTDIMTREENODECLICK));
            }
        } else {
            super.closedCallBack(closedCallBackEvent);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Handled before the isExtDim test, so this button works for any dimension. Permission is
        // checked only when isEPM() is false.
        if (itemKey.equals("extendsmodel")) {
            if (!isEPM()) {
                checkPerm(itemKey);
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_extendsmodel_list");
            parameter.setPageId(this.getView().getPageId() + "bcm_extendsmodel_list");
            parameter.setCustomParam("KEY_MODEL_ID", getModelId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
            return;
        }
        if (Boolean.TRUE.toString().equals(getPageCache().get("isExtDim"))) {
            if (!isEPM()) {
                checkPerm(itemKey);
            }
            // A missing model id, or the value "0", stops every extended toolbar action before any
            // lookup uses it.
            if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
                this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
                return;
            }
            switch (itemKey) {
                case BARITEMADDSUB:
                case BARITEMADDLEVEL:
                    addNewExtDim(itemKey);
                    break;
                // Delete takes two steps. deleteMember(false) validates and asks for confirmation,
                // and the rows are removed only from confirmCallBack.
                case BARITEMDEL:
                    this.deleteMember(false);
                    break;
                case "newenumtype":
                    this.enumEvent();
                    break;
                case "definedproperty":
                    this.definedproperty();
                    break;
                // Member permissions are refused while the member form key is bcm_structofextend,
                // the value treeOnClick sets for extended dimensions.
                case "datapermission":
                    if ("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该维度不支持此操作", "ExtDimEditPlugin_21", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                    this.showMemberPermView();
                    break;
                case "baritemaddshare":
                    this.addShare();
                    break;
                // Cut and paste share one method. The key chooses between recording the cut ids
                // and validating the paste target.
                case "baritemcut":
                case "baritempaste":
                    this.memberCutAndPaste(itemKey);
                    break;
                case "baritemdowm":
                case "baritemup":
                    this.downAndUpMember(itemKey);
                    break;
                case "barimportcc":
                    this.barimportcc();
                    break;
                case "barexportcc":
                    this.barexportcc();
                    break;
                case "baritemsysimp":
                    this.getView().showTipNotification(ResManager.loadKDString("该维度不支持此操作", "ExtDimEditPlugin_21", "fi-bcm-formplugin", new Object[0]));
                    break;
                case BARITEMCLOSE:
                    this.getView().close();
                    break;
                // Refresh clears the pending cut list, so a paste after a refresh needs a new cut.
                case "baritemrefresh":
                    baritemrefresh();
                    // 刷新后新增按钮恢复可用
                    getView().setEnable(Boolean.valueOf(true), new String[]{BARITEMADDSUB, BARITEMADDLEVEL});
                    break;
                default:
                    this.getView().showTipNotification(ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    break;
            }
        } else {
            super.itemClick(evt);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Toggling the include-subordinates checkbox rebuilds the tree and reselects the cached
        // node, so the list reloads with the filter for the new checkbox value.
        if (INCLUDEEXTSUBORDINATES.equals(e.getProperty().getName())) {
            this.initExtDimTreeView(getPageCache().get(EXTDIMTREENODECLICK));
        }
    }

    /**
     * Opens the editor for the clicked list row, loaded by primary key within the current model. A
     * level-1 row edits the extended dimension itself in the same modal as the btnedit button. Any
     * other row opens the bcm_structofextend form in edit mode with its stored values, and the
     * form closes back through EXTDIMTREEREFRESH.
     */
    private void extDimHyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow();
        if (currentRow == null) {
            return;
        }
        getPageCache().get(EXTDIMTREENODECLICK);
        // The model filter keeps the lookup inside the current model. extDimMem is read without a
        // null check, so the row must exist.
        QFilter qf = new QFilter("id", "=", currentRow.getPrimaryKeyValue());
        qf.and(new QFilter("model", "=", getModelId()));
        String selectFields = "id,name,number,simplename,enumitem,permclass,parent.id,member.id,exchange,entryrate,datatype,fieldmapped,level,description,grouptype,isparticipmerge,isaccountoffset,storagetype";
        DynamicObject extDimMem = BusinessDataServiceHelper.loadSingle("bcm_structofextend", selectFields, qf.toArray());
        // 根节点
        if (1 == extDimMem.getInt("level")) {
            DynamicObject extDim = getDimension(getPageCache().get(dimensionCacheKey));
            FormShowParameter param = new FormShowParameter();
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCaption(ResManager.loadKDString("拓展维度-编辑", "ExtDimEditPlugin_183", "fi-bcm-formplugin", new Object[0]));
            param.setFormId("bcm_extdimedit");
            param.setCustomParam("id", extDim.get("id"));
            param.setCustomParam("model", getModelId());
            param.setCustomParam("name", extDim.get("name"));
            param.setCustomParam("number", extDim.get("number"));
            param.setCustomParam("shortnumber", extDim.get("shortnumber"));
            param.setCustomParam("isuseddataperm", extDim.get("isuseddataperm"));
            param.setCustomParam("description", extDim.get("description"));
            param.setCustomParam("isExtDim", getPageCache().get("isExtDim"));
            param.setCustomParam("status", "btnedit");
            // dimenRefreshKey is not matched in this class's closedCallBack, so it is passed on to
            // the superclass.
            CloseCallBack callBack = new CloseCallBack(this, dimenRefreshKey);
            param.setCloseCallBack(callBack);
            this.getView().showForm(param);
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_structofextend");
        showParameter.setCustomParam("id", currentRow.getPrimaryKeyValue() + "");
        showParameter.setCustomParam("dimensionID", getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("member", extDimMem.get("member.id"));
        showParameter.setCustomParam("name", extDimMem.get("name"));
        showParameter.setCustomParam("number", extDimMem.get("number"));
        showParameter.setCustomParam("simplename", extDimMem.get("simplename"));
        showParameter.setCustomParam("description", extDimMem.get("description"));
        showParameter.setCustomParam("datatype", extDimMem.get("datatype"));
        showParameter.setCustomParam("modelnumber", getCurModelNumber());
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");// 传递模型
        showParameter.setCustomParam("isExtDim", getPageCache().get("isExtDim"));
        showParameter.setCustomParam("entityId", "bcm_structofextend");
        showParameter.setCustomParam("parent", extDimMem.get("parent.id"));
        showParameter.setCustomParam("storagetype", extDimMem.get("storagetype"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setStatus(OperationStatus.EDIT);
        CloseCallBack closeCallBack = new CloseCallBack(this, EXTDIMTREEREFRESH);
        showParameter.setCloseCallBack(closeCallBack);
        // Level 1 has already returned above, so this branch serves level-2 groups and passes
        // their grouping flags.
        if (2 == extDimMem.getInt("level") || 1 == extDimMem.getInt("level")) {
            showParameter.setCustomParam("grouptype", extDimMem.get("grouptype"));
            showParameter.setCustomParam("isparticipmerge", extDimMem.get("isparticipmerge"));
            showParameter.setCustomParam("isaccountoffset", extDimMem.get("isaccountoffset"));
            showParameter.setCustomParam("level", "2");
            showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
        } else if (3 == extDimMem.getInt("level")) {
            // Datatype "6" is the enum case, as in checkMaxMappingField. The enum item id is
            // passed both as value and as enumitem, so enumitem must be set on such a row.
            if ("6".equals(extDimMem.get("datatype"))) {
                showParameter.setCustomParam("value", ((DynamicObject) extDimMem.get("enumitem")).getLong("id"));
                showParameter.setCustomParam("enumitem", ((DynamicObject) extDimMem.get("enumitem")).getLong("id"));
            }
            showParameter.setCustomParam("fieldmapped", extDimMem.get("fieldmapped"));
            showParameter.setCustomParam("exchange", extDimMem.get("exchange"));
            showParameter.setCustomParam("entryrate", extDimMem.get("entryrate"));
            showParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
            showParameter.setCustomParam("level", "3");
            showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Opens the same dimension-edit modal as a level-1 hyperlink, from the btnedit button and
        // only in extended mode. The literal "true" matches the Boolean.TRUE.toString() value
        // tested elsewhere.
        if ("btnedit".equals(key) && "true".equals(getPageCache().get("isExtDim"))) {
            DynamicObject extDim = getDimension(getPageCache().get(dimensionCacheKey));
            FormShowParameter param = new FormShowParameter();
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCaption(ResManager.loadKDString("拓展维度-编辑", "ExtDimEditPlugin_183", "fi-bcm-formplugin", new Object[0]));
            param.setFormId("bcm_extdimedit");
            param.setCustomParam("id", extDim.get("id"));
            param.setCustomParam("model", getModelId());
            param.setCustomParam("name", extDim.get("name"));
            param.setCustomParam("number", extDim.get("number"));
            param.setCustomParam("shortnumber", extDim.get("shortnumber"));
            param.setCustomParam("isuseddataperm", extDim.get("isuseddataperm"));
            param.setCustomParam("description", extDim.get("description"));
            param.setCustomParam("isExtDim", getPageCache().get("isExtDim"));
            param.setCustomParam("status", "btnedit");
            CloseCallBack callBack = new CloseCallBack(this, dimenRefreshKey);
            param.setCloseCallBack(callBack);
            this.getView().showForm(param);
        } else {
            super.click(evt);
        }

    }

    /**
     * Builds the list filter from the cached clicked node, loaded again to read its level. The
     * level-1 root gives levels 1 to 3 with subordinates and levels 2 and 3 without. Any other
     * node gives its children plus itself with subordinates, or only its children without. With no
     * cached node, or an id that no longer loads, only the model filter applies and the whole
     * model is listed.
     */
    private QFilter addExtEntityFilter(boolean includeextsubordinates) {
        String serial = getPageCache().get(EXTDIMTREENODECLICK);
        QFilter qFilter = new QFilter("model", "=", getModelId());
        if (StringUtils.isNotEmpty(serial)) {
            long id = serial != null ? Long.parseLong(serial) : 0L;
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bcm_structofextend",
                    "id,level");
            // 参数节点包含子级勾选情况
            if (includeextsubordinates) {
                if (dy != null && "1".equals(dy.getString("level"))) {
                    qFilter.and(new QFilter("level", "in", Arrays.asList(1, 2, 3)));
                } else {
                    if (dy != null) {
                        qFilter.and(new QFilter("parent.id", "=", dy.getLong("id"))
                                .or(new QFilter("id", "=", dy.getLong("id"))));
                    }
                }
            } else if (dy != null && "1".equals(dy.getString("level"))) {
                qFilter.and(new QFilter("level", "in", Arrays.asList(2, 3)));
            } else {
                if (dy != null) {
                    qFilter.and(new QFilter("parent.id", "=", dy.getLong("id")));
                }
            }

        }
        return qFilter;
    }

    /**
     * Returns null when the member form key is not bcm_structofextend, an empty list when nothing
     * is selected, and otherwise the selected primary keys in the order the list reports them.
     * Callers rely on telling null apart from empty.
     */
    private List<Long> getSelectMembers() {
        if ("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))) {
            BillList billList = getControl(EXTDIMBILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return new ArrayList<Long>(10);
            } else {
                return selectedRows.stream().map(row -> {
                    return (Long) row.getPrimaryKeyValue();
                }).collect(Collectors.toList());
            }
        }
        return null;
    }

    @Override
    protected void deleteMember(boolean olapCheck) {
        if ("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))) {
            BillList billList = getControl(EXTDIMBILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows == null || selectedRows.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "ExtDimEditPlugin_22", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Long> ids = selectedRows.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
            checksuperiors(ids);
        } else {
            super.deleteMember(olapCheck);
        }
    }

    private void addShare() {
        // Opens the sharing list for the current extended dimension after reading its number and
        // name. An unknown dimension id shows the select-row tip. The search cache is cleared
        // first, and the EXTDIMTREEREFRESH callback rebuilds the tree when the dialog closes.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelkey = getPageCache().get("KEY_MODEL_ID");
        String menberentityid = getPageCache().get(memberformCacheKey);
        // 获取维度编码和名称
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);
        if (dcs == null || dcs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "ExtDimEditPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionNumber = dcs.get(0).getString("number");
        String dimensionName = dcs.get(0).getString("name");
        this.DeleteSearchCache();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("opType", "new");
        showParameter.setFormId("bcm_sharinglist");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
        showParameter.setCustomParam("memberentity", menberentityid);
        showParameter.setCustomParam("dimensionname", dimensionName);
        showParameter.setCustomParam("dimensionnumber", dimensionNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, EXTDIMTREEREFRESH);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void enumEvent() {
        // Opens the enum editor for the current dimension. Anything other than exactly one
        // bcm_dimension_ext match returns without a message. The caption fills %s in the loaded
        // text with the dimension name.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelid = getPageCache().get("KEY_MODEL_ID");// 传递模型
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);
        if (dcs2 == null || dcs2.size() != 1) {
            return;
        }
        String dimensionName = dcs2.get(0).getString("name");
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bcm_enumedit");
        showParameter.setBillFormId("bcm_enumvalue");
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("dimensionID", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s",
                "DimensionDisplayList_55", "fi-bcm-formplugin", new Object[0]), dimensionName));
        this.getView().showForm(showParameter);
    }

    private void definedproperty() {
        // Same lookup pattern as enumEvent, opening the custom property editor. There is no close
        // callback, so the tree is not rebuilt afterwards.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelid = getPageCache().get("KEY_MODEL_ID");// 传递模型
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);
        if (dcs == null || dcs.size() != 1) {
            return;
        }
        String dimensionName = dcs.get(0).getString("name");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_definedpropertyedit");
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("dimensionID", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s",
                "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]), dimensionName));

        this.getView().showForm(showParameter);
    }

    private void baritemrefresh() {
        // Clears the search cache. When a member form is active, it also drops the pending cut
        // list, re-enables delete and rebuilds the tree on the cached node, which reloads the
        // list.
        this.DeleteSearchCache();

        String memberId = getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(memberId)) {
            return;
        }

        getPageCache().put("allcutmember", null);
        getView().setEnable(true, new String[]{BARITEMDEL});
        this.initExtDimTreeView(getPageCache().get(EXTDIMTREENODECLICK));
    }

    private void memberCutAndPaste(String key) {
        // Cut records the selected ids after per-member checks and a same-parent rule. Paste
        // validates a single target, reserves data columns and leaves the write to
        // confirmCallBack. Between the two steps the ids live in page cache entry allcutmember as
        // a comma list; members 11 and 12 become "11,12".
        List<Long> selectMemberIds = this.getSelectMembers();
        if (selectMemberIds == null || selectMemberIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String memberFormKey = getPageCache().get(memberformCacheKey);
        if ("baritemcut".equals(key)) {
            // 剪切是否有权限
            for (Long selectMemberId : selectMemberIds) {
                // 剪切校验，无粘贴目标节点
                DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", memberFormKey, "", getPageCache().get("KEY_MODEL_ID"), 0L);
                String message = action.checkCutOperation(selectMemberId, null);
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
            }
            String entityId = getPageCache().get(memberformCacheKey);
            QFilter qcf = new QFilter("id", "in", selectMemberIds);
            DynamicObjectCollection datas = QueryServiceHelper.query(entityId, "id,number,name,storagetype,parent", new QFilter[]{qcf});
            Set<Long> parents = new HashSet<>();
            datas.forEach(x -> parents.add(x.getLong("parent")));
            // All cut members must share one parent. pasteUpdate recomputes isleaf only for the
            // parent of the first id in the list.
            if (parents.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一业务分组下的成员。", "ExtDimEditPlugin_69", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            StringBuilder sb = new StringBuilder();
            if (selectMemberIds != null && selectMemberIds.size() > 0) {
                for (int i = 0; i < selectMemberIds.size(); i++) {
                    sb.append(selectMemberIds.get(i));
                    if (i != selectMemberIds.size() - 1) {
                        sb.append(",");
                    }
                }
            }
            getPageCache().put("allcutmember", sb.toString());
        } else if ("baritempaste".equals(key)) {
            // 先校验多行情况，粘贴要求只能单行粘贴
            if (selectMemberIds.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行。", "ExtDimEditPlugin_62", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The paste target is a group row. The cached target level is "2", and
            // assemTreeDataEntities makes every moved member level 3.
            Long selectMemberId = selectMemberIds.get(0);
            Map<Long, String> id2Mapping = new HashMap<>(16);
            DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", memberFormKey, "", getPageCache().get("KEY_MODEL_ID"), 0L);
            if (StringUtils.isEmpty(getPageCache().get("allcutmember"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // 粘贴校验
            String message = action.checkPasteOperation(selectMemberId, getPageCache().get("allcutmember").split(","));
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            } else {
                // 粘贴校验下级数据是否超限
                List<Long> allcutmember = Arrays.asList(getPageCache().get("allcutmember").split(","))
                        .stream().map(x -> Long.parseLong(x)).collect(Collectors.toList());
                if(!checkMaxMappingField(allcutmember, id2Mapping, selectMemberId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。", "NewExtSharingTree_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
            getPageCache().put("selectedpastelevel", "2");
            // The mapping is kept across the confirm dialog as fastjson text. pasteUpdate parses
            // it back and then removes it.
            getPageCache().put("id2Mapping", JSONObject.toJSONString(id2Mapping));
            String confirmMessage = ResManager.loadKDString("是否确定将剪切选择的成员编码？", "ExtDimEditPlugin_73", "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("ext_paste_comfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        String callBackId = mbce.getCallBackId();
        if ("ext_paste_comfirm".equals(callBackId)) {
            // After a confirmed paste, the cut state is cleared, the ext tree is rebuilt from its
            // root, and the dimension node in the main tree is clicked again. A clear-all message
            // for the DimMemberCache type is also published.
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                pasteUpdate();
                getPageCache().put("cutmember", null);
                getPageCache().put("allcutmember", null);
                this.DeleteSearchCache();

                initExtDimTreeView(null);
                String nodeID = getPageCache().get(dimensionCacheKey);
                final TreeView tree = this.getView().getControl("treeviewap");
                tree.treeNodeClick("root", nodeID);
                MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.DimMemberCache);
            }
        } else if ("delete_close".equals(callBackId)) {
            // A confirmed delete runs the no-argument deleteMember, which reads the delIds
            // prepared by checksuperiors.
            if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                deleteMember();
            }
        } else {
            super.confirmCallBack(mbce);
        }
    }

    /**
     * Moves the cut members under the chosen group. The first cut member is loaded before any
     * change, so its parent.id is still the old group, which updateNoChildTree needs; its entity
     * type also drives the batch load in assemTreeDataEntities. New dseq values continue after the
     * target's current maximum: with a maximum of 4, two members get 5 and 6.
     */
    private void pasteUpdate() {
        // 修改数据
        String pk = getPageCache().get("allcutmember");
        String[] pk2 = pk.split(",");
        Map<Long, String> id2Mapping = (Map<Long, String>) JSONObject.parse(getPageCache().get("id2Mapping"));
        Long[] pks = LongUtil.toLongList(Arrays.asList(pk2)).toArray(new Long[pk2.length]);
        DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(pk2[0],
                getPageCache().get(memberformCacheKey));
        DynamicObject pasteDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get("selectedpasteId"),
                getPageCache().get(memberformCacheKey));
        int dseq = getMaxDSeq(Long.parseLong(getPageCache().get("selectedpasteId")));
        String longnumber = pasteDyTree.getString("longnumber");
        dyTree.set("dseq", dseq + 1);
        // One extra slot holds the target group, saved with isleaf 0 now that it has children. The
        // notNull filter below drops any slot that assemTreeDataEntities left empty.
        DynamicObject[] treeDataEntities = new DynamicObject[pks.length + 1];
        assemTreeDataEntities(pks, dyTree, treeDataEntities, getPageCache().get("selectedpasteId"), dseq, longnumber, id2Mapping);
        getPageCache().remove("id2Mapping");
        pasteDyTree.set("isleaf", 0);
        treeDataEntities[pks.length] = pasteDyTree;

        Predicate<DynamicObject> notNull = entity -> {
            return (entity != null);
        };
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject treeDataEntity : treeDataEntities) {
            if (notNull.test(treeDataEntity)) {
                list.add(treeDataEntity);
            }
        }
        // 开启事务(切换维度成员操作)
        try (TXHandle tx = TX.required("bcm_memberPaste")) {
            try {
                updateNoChildTree(dyTree.getString("parent.id"), pks);
                // 保存后清除模板分发缓存
                String modelid = getPageCache().get("KEY_MODEL_ID");
                saveModelNumCache(Long.parseLong(modelid));
                // modelNum is read from the page cache right after saveModelNumCache, and the
                // template-dispense cache for it is removed only after the save succeeds.
                String modelNum = getPageCache().get("modelNum");
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);

            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Recomputes the old parent's isleaf after a move. It counts that parent's children in the
     * model chosen in the model F7, leaving out the ids being moved. If group 100 has children 101
     * and 102 and both move, none remain and isleaf becomes 1; if only 101 moves, 102 keeps it at
     * 0.
     */
    private DynamicObject updateNoChildTree(String parentId, Long[] pks) {
        DynamicObject[] collection = BusinessDataServiceHelper
                .load("bcm_structofextend", "id", new QFilter[]{new QFilter("model", "=",
                        LongUtil.toLong(UserSelectUtil.getF7SelectId(this.getView(), "model"))),
                        new QFilter("parent", "=", LongUtil.toLong(parentId)),
                        new QFilter("id", "not in", Arrays.stream(pks).map(x -> LongUtil.toLong(x))
                                .collect(Collectors.toSet()))});
        DynamicObject parentTree = BusinessDataServiceHelper.loadSingle(parentId, "bcm_structofextend");
        if (collection != null && collection.length > 0) {
            parentTree.set("isleaf", 0);
        } else {
            parentTree.set("isleaf", 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{parentTree});
        return parentTree;
    }

    /**
     * Rewrites each loaded member for its new place. longnumber becomes the target's longnumber
     * plus "!" plus the member number, level becomes 3, parent becomes the target, fieldmapped
     * becomes the column looked up by member id in id2Mapping, and dseq runs on after the target's
     * maximum. assemSysField sets the system fields, and only empty slots of the output array are
     * filled.
     */
    private void assemTreeDataEntities(Long[] pks, DynamicObject dyTree, DynamicObject[] treeDataEntities, String parentId, int dseq, String longnumber, Map<Long, String> id2Mapping) {
        DynamicObject[] dys = BusinessDataServiceHelper.load(pks, dyTree.getDynamicObjectType());
        for (int i = 0; i < dys.length; i++) {
            DynamicObject dysubTree = dys[i];
            dysubTree.set("longnumber", longnumber + '!' + dysubTree.getString("number"));
            dysubTree.set("level", 3);
            dysubTree.set("parent", parentId);
            dysubTree.set("fieldmapped", id2Mapping.get(dysubTree.getLong("id")));
            dysubTree.set("dseq", dseq + i + 1);
            this.assemSysField(dysubTree);
            if (treeDataEntities[i] == null) {
                treeDataEntities[i] = dysubTree;
            }
        }
    }

    /**
     * Moves one selected member up or down among its siblings. It then reloads the list through
     * the tree, reselects the moved row at its new index, and invalidates common cache keys that
     * start with the model number. indexOf gives -1 when the moved row is not in the reloaded
     * list.
     */
    private void downAndUpMember(String key) {
        List<Long> selectMemIds = getSelectMembers();
        if (selectMemIds == null || selectMemIds.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (selectMemIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单行。", "ExtDimEditPlugin_62", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        this.DeleteSearchCache();

        Long clickId = selectMemIds.get(0);
        if ("baritemup".equals(key)) {
            moveUpMember(clickId);
        } else if ("baritemdowm".equals(key)) {
            moveDownMember(clickId);
        }
        // 对树节点可能有影响
        this.refreshExtDimTreeView();
        ListSelectedRowCollection billlistap = ((BillList) this.getControl(EXTDIMBILLLISTAP))
                .getCurrentListAllRowCollection();
        List<Long> ids = new ArrayList<Long>();
        for (ListSelectedRow obj : billlistap) {
            ids.add((Long) obj.getPrimaryKeyValue());
        }
        int fo = ids.indexOf(clickId);
        BillList billList = getControl(EXTDIMBILLLISTAP);
        billList.selectRows(fo, true);
        // 清除缓存(切换维度成员操作)
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
    }

    /**
     * Swaps dseq with the nearest earlier sibling, found by querying the same parent for the
     * highest dseq below the member's own. A member at 3 with siblings at 1 and 2 trades places
     * with the one at 2. A getDSeq result of 0 counts as already first, and an empty query result
     * shows the same tip.
     */
    private void moveUpMember(long id) {
        DynamicObject dyTree = BusinessDataServiceHelper
                .newDynamicObject(getPageCache().get(memberformCacheKey));
        dyTree = BusinessDataReader.loadSingle(id,
                EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = this.getDSeq(id);
        if (seq == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        QFilter qf1 = new QFilter("dseq", "<", dyTree.getInt("dseq"));
        String parentId = queryParentId(String.valueOf(id), getPageCache().get(memberformCacheKey));
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{qf1, filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq desc", 1);
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                    EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            String enityName = getPageCache().get(memberformCacheKey);
            int selectseq = dyTree.getInt("dseq");
            int movedseq = dyTree2 != null ? dyTree2.getInt("dseq") : 0;
            if (dyTree2 != null) {
                dyTree2.set("dseq", selectseq);
            }
            dyTree.set("dseq", movedseq);
            // Both rows are saved in one call, carrying the swapped values.
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});

            List<Long> selectMembers = this.getSelectMembers();
            if (selectMembers != null && selectMembers.size() > 0) {
                Set<String> ls = getpks(Collections.singletonList(selectMembers.get(0)));
                long[] longs = ls.stream().mapToLong(LongUtil::toLong).toArray();
                QFilter qcf = new QFilter("id", "in", longs);
                QueryServiceHelper.query(enityName, "number,name", new QFilter[]{qcf});
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Mirror of moveUpMember. The member is already last when its dseq equals the parent's maximum
     * from getMaxDSeq; otherwise it swaps dseq with the sibling that has the lowest dseq above its
     * own.
     */
    private void moveDownMember(long id) {
        DynamicObject dyTree = BusinessDataServiceHelper
                .newDynamicObject(getPageCache().get(memberformCacheKey));
        dyTree = BusinessDataReader.loadSingle(id,
                EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        int seq = getDSeq(id);
        int maxseq = getMaxDSeq(Long.parseLong(queryParentId(String.valueOf(id), getPageCache().get(memberformCacheKey))));
        List<Long> selectMembers = this.getSelectMembers();
        if (seq == maxseq) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        QFilter qf1 = new QFilter("dseq", ">", dyTree.getInt("dseq"));
        String parentId = queryParentId(String.valueOf(id), getPageCache().get(memberformCacheKey));
        QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[]{filter, qf1};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
                getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq", 1);
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
                    EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            String enityName = getPageCache().get(memberformCacheKey);
            int selectseq = dyTree.getInt("dseq");
            int movedseq = dyTree2.getInt("dseq");
            dyTree2.set("dseq", selectseq);
            dyTree.set("dseq", movedseq);
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[]{dyTree, dyTree2});

            if (selectMembers != null && selectMembers.size() > 0) {
                Set<String> ls = getpks(Collections.singletonList(selectMembers.get(0)));
                long[] longs = ls.stream().mapToLong(LongUtil::toLong).toArray();
                QFilter qcf = new QFilter("id", "in", longs);
                QueryServiceHelper.query(enityName, "number,name", new QFilter[]{qcf});
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));

        }

    }

    // 检查上级及下级成员
    protected void checksuperiors(List<Long> selectMembers) {
        // Collects everything a delete would remove and asks for confirmation. Selected level-2
        // groups pull in their field members, and any preset member (issysmember 1) stops the
        // delete. Field members referenced by reports or holding data also stop it. Share members
        // copied from the fields are added: group 100 with fields 101 and 102 and share 300 copied
        // from 101 gives delIds 100, 101, 102 and 300.
        QFilter qf = new QFilter("id", "in", selectMembers);
        String selectFields = "id, number, name, level, issysmember, storagetype";
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[]{qf});

        // 判断选中删除的成员是否存在业务分组
        List<DynamicObject> bizMem = results.stream()
                .filter(x -> 2 == x.getInt("level"))
                .collect(Collectors.toList());
        if (bizMem.size() > 0) {
            // 查询该业务分组下的字段成员
            List<Long> childIds = bizMem.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("parent", "in", childIds);
            DynamicObjectCollection childMems = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[]{qFilter});
            // Children are appended even if they were also selected. The id set built from results
            // below removes the repeats.
            results.addAll(childMems);
        }
        // 预置成员
        if (results.stream().anyMatch(x -> (1 == x.getInt("issysmember")))) {
            this.getView().showTipNotification(ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 判断有无报表引用
        Set<Long> fieldIds = results.stream()
                .filter(x -> 3 == x.getInt("level"))
                .map(x -> x.getLong("id"))
                .collect(Collectors.toSet());
        // 模型shownumber
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter[]{new QFilter("id", "=", getModelId())});
        // Only level-3 ids go to the reference and data checks, so a group is blocked only through
        // its fields. The data check uses the model's shownumber.
        if (ExtDataServiceHelper.isExistReportQuoteOfExtMem(getModelId(), new ArrayList<>(fieldIds)) || ExtDataServiceHelper.isExistDataOfExtMem(dynamicObject.getString("shownumber"), new ArrayList<>(fieldIds))) {
            this.getView().showTipNotification(ResManager.loadKDString("已被模型引用或有数据的成员不可删除。", "ExtDimEditPlugin_70", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 判断下级是否有共享数据
        QFilter shareQf1 = new QFilter("model", "=", getModelId());
        QFilter shareQf2 = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
        DynamicObjectCollection shareMems = QueryServiceHelper
                .query("bcm_structofextend", "id, copyfrom", new QFilter[]{shareQf1, shareQf2});
        // Lists the copyfrom ids of the model's share members. retainAll then reduces fieldIds to
        // the fields that have shares, and a non-empty result switches the confirm text.
        List<Long> shareCopys = shareMems.stream().filter(x -> (0 != x.getLong("id")))
                .map(x -> x.getLong("copyfrom")).collect(Collectors.toList());

        String message = ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32", "fi-bcm-formplugin", new Object[0]);
        fieldIds.retainAll(shareCopys);
        if (fieldIds.size() > 0) {
            message = ResManager.loadKDString("所删除的成员有共享成员，确认是否删除？", "ExtDimEditPlugin_71", "fi-bcm-formplugin", new Object[0]);
        }
        // delIds merges the structure rows found above with the share members copied from the
        // remaining fields. It is the full set the confirmed delete removes.
        Set<Long> delIds = results.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        Set<Long> shareIds = shareMems.stream().filter(x -> fieldIds.contains(x.getLong("copyfrom")))
                .map(x -> x.getLong("id")).collect(Collectors.toSet());
        delIds.addAll(shareIds);

        List<Long> ids = new ArrayList<>(delIds);
        // The ids are joined with commas into page cache entry delIds, which deleteMember() reads
        // back when the confirmation returns Yes.
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            st.append(ids.get(i));
            if (i != ids.size()) {
                st.append(",");
            }
        }
        getPageCache().put("delIds", st.toString());
        this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delete_close", this));
    }

    /**
     * Runs after the delete confirmation. In one transaction it writes an operation log entry per
     * found member, deletes the linked bcm_membofextend rows and the structure rows, rechecks
     * isleaf for every level-2 group of the model, and removes member permissions. Any failure
     * rolls back and is rethrown as KDBizException. Ids in delIds that no longer load are skipped
     * for logging and for the member delete.
     */
    private void deleteMember() {
        String delIds = getPageCache().get("delIds");
        String[] memIds = delIds.split(",");
        List<String> ls2 = new ArrayList<>();
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        try (TXHandle tx = TX.required()) {
            try {
                String selectFields = "id,name,member,model,dimension,number,parent.id,level";
                DynamicObjectCollection docs = QueryServiceHelper.query(
                        "bcm_structofextend",selectFields,
                        new QFilter[]{new QFilter("id", "in", LongUtil.toLongList(Arrays.asList(memIds)))});
                Map<String, DynamicObject> memmap = new HashMap<>(16);
                docs.forEach(d -> memmap.put(d.getString("id"), d));
                List<String> opDescriotions = new ArrayList<>(10);
                for (int i = 0; i < memIds.length; i++) {
                    DynamicObject obj = memmap.get(memIds[i]);
                    if (obj != null) {
                        // ls2为删除编码所在实体中的id
                        ls2.add(obj.getString("member"));
                        String number = obj.getString("number");
                        String name = obj.getString("name");
                        opDescriotions.add(number + "  " + name);
                    }
                }
                if (opDescriotions.size() > 0) {
                    opDescriotions = opDescriotions
                            .stream().map(
                                    desc -> String
                                            .format(
                                                    ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94",
                                                            "fi-bcm-formplugin", new Object[0]),
                                                    desc))
                            .collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(this.getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), opDescriotions, getModelId());
                }
                // 删除维度成员
                BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("bcm_membofextend"), ls2.toArray());
                // 删除树节点
                Set<String> treeMemIds = new HashSet<>(Arrays.asList(memIds));
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_structofextend")
                        .getDataEntityType(), memIds);
                // 遍历拓展维业务分组，将leaf刷到目前是否leaf的实时值
                QFilter qFilter = new QFilter("model", "=", Long.valueOf(modelId));
                qFilter.and(new QFilter("level", "=", 2));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_structofextend", "id", new QFilter[]{qFilter});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    UpdateParentIsLeafByParent(dynamicObject.getLong("id"), "bcm_structofextend");
                }
                // 删除memberperm
                deleteMemberPerm(treeMemIds, dimensionID, modelId);
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
        // This runs after the transaction block closes, so the success tip appears only when
        // nothing was thrown.
        this.DeleteSearchCache();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));

        // 点击的树节点已被删除时清除缓存
        if (StringUtils.isNotEmpty(getPageCache().get(EXTDIMTREENODECLICK))) {
            QFilter qf = new QFilter("id", "=", Long.parseLong(getPageCache().get(EXTDIMTREENODECLICK)));
            if (!QueryServiceHelper.exists("bcm_structofextend", qf.toArray())) {
                getPageCache().remove(EXTDIMTREENODECLICK);
            }
        }
        this.initExtDimTreeView(getPageCache().get(EXTDIMTREENODECLICK));
    }

    /**
     * 根据父级id，更新父级是否叶子属性
     */
    private void UpdateParentIsLeafByParent(long parentId, String entityName) {
        // 查询维度下的下一级
        QFilter filter = new QFilter("parent", "=", parentId);
        // Only the no-children case is written; a node that still has children keeps its stored
        // isleaf.
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "number", filters);
        // 如果没有下级，则将父级置为叶子
        if (dcs == null || dcs.size() == 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
            dynamicObject.set("isleaf", 1);
            SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
        }
    }

    /**
     * Clicks the cached node again with the parent id that makes extDimTreeRefresh pick the same
     * branch as a real click: empty for the level-1 root, "root" otherwise. The cached id must
     * exist, since Long.valueOf and queryOne are used without checks.
     */
    private void refreshExtDimTreeView() {
        TreeView tree = getControl(EXTDIMTREEVIEW);
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(getPageCache().get(EXTDIMTREENODECLICK)));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "level", new QFilter[]{qFilter});
        // 点击的是根节点
        if (1 == dynamicObject.getInt("level")) {
            tree.treeNodeClick("", getPageCache().get(EXTDIMTREENODECLICK));
        } else {
            tree.treeNodeClick("root", getPageCache().get(EXTDIMTREENODECLICK));
        }
    }

    /*********************************** 导入导出 ***********************************/
    private void barimportcc() {
        // Opens the batch import start form for template bcm_extmemberimp. The plugin entry is a
        // map with Type, _Type_, ClassName and Enabled. The class name depends on whether the app
        // is an EB/BGMD/BGBD/BGM app and on whether it is BGMD. The isfileimport close callback
        // falls through to the superclass in closedCallBack.
        String entityName = getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");

        String appId = getBizAppId();
        boolean isEPMapp = ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appId);
        boolean isBGMD = ApplicationTypeEnum.BGMD.appnum.equals(appId);

        Map<String, Object> parameter = new HashMap<>();

        List<Object> plugins = new ArrayList<>();
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", Integer.valueOf(0));
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", getPluginClassName(isEPMapp, isBGMD));
        plugin.put("Enabled", Boolean.valueOf(true));
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        showParameter.setCustomParams(parameter);

        // The dimension name only sets the title. A dimension that does not load leaves ListName
        // unset, while dimensionId is still parsed from the cache.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getPageCache().get(dimensionCacheKey), "bcm_dimension_ext");
        // 用于标题展示
        if (dynamicObject != null) {
            showParameter.setCustomParam("ListName", dynamicObject.getLocaleString("name").getLocaleValue());
        }
        showParameter.setCustomParam("BillFormId", "bcm_extmemberimp");
        showParameter.setCustomParam("ServiceAppId", getBizAppId());
        showParameter.setCustomParam("modelid", getModelId());
        showParameter.setCustomParam("BcmModelId", getModelId());
        showParameter.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(dimensionCacheKey)));
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isfileimport", "1");
        showParameter.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
        this.getView().showForm(showParameter);
    }


    private void barexportcc() {
        // Exports with the focused node of the main dimension tree (treeviewap), not the ext tree,
        // passed as userDimId.
        String entityName = getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        TreeView treeView = getControl("treeviewap");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        exportData(entityName, focusNodeId);
    }

    /**
     * Requires a preset import template for bcm_extmemberimp whose template type is IMPT or empty,
     * and uses the first one found. Selected rows are passed as selectData only for a partial
     * selection: 3 of 10 loaded rows exports those 3, while 0 or all 10 exports everything. The
     * strategy returns a download url, and the log entry is written only when rows were selected.
     */
    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp ="bcm_extmemberimp";
        List<Long> selectTreeNode = this.getSelectTreeNodeID();
        int entryRowCount = ((BillList) getControl(EXTDIMBILLLISTAP)).getCurrentListAllRowCollection().size();
        int size = selectTreeNode.size();
        long modelId = getModelId();

        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "",
                -1);
        if (pkIds.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            Map<String, Object> outputParams = new HashMap<>();

            outputParams.put("modelId", modelId);
            outputParams.put("userDimId", focusNodeId);
            if (size > 0 && size < entryRowCount) {
                outputParams.put("selectData", selectTreeNode);
            }
            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new ExtendsPropertyExportStrategy());
            String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp, entityName, outputParams);
            if (StringUtils.isNotEmpty(url)) {
                getClientViewProxy().addAction("download", url);
            }
            if (selectTreeNode.size() > 0) {
                OperationLogUtil.writeOperationLog(getView(),
                        ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]),
                        ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), getModelId());
            }
        } catch (IOException ex) {
            // IO errors from the export are rethrown as KDBizException carrying the original
            // message.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }

    }
    /**
     * Reads the primary keys of the rows selected in the member list, converted through
     * LongUtil.toLong.
     */
    private List<Long> getSelectTreeNodeID() {
        List<Long> dynamicIds = new ArrayList<>(16);
        BillList billlistap = getControl(EXTDIMBILLLISTAP);
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        for (Object o : primaryKeyValues) {
            dynamicIds.add(LongUtil.toLong(o));
        }

        return dynamicIds;
    }
    // 判断目标业务分组下最大值
    private boolean checkMaxMappingField(List<Long> leftChoseNodes, Map<Long, String> id2Mapping, Long parentId) {
        // 查询右侧子集数据
        QFilter qfr = new QFilter("parent", "=", parentId);
        // Loads the target group's current children, whose fieldmapped values are the columns
        // already taken, and the cut members.
        DynamicObjectCollection rightChildDy = QueryServiceHelper.query("bcm_structofextend",
                "id, parent, datatype, enumitem, fieldmapped", new QFilter[] { qfr });
        // 查询左侧选中节点
        QFilter qfl = new QFilter("id", "in", leftChoseNodes);
        DynamicObjectCollection leftFocusDy = QueryServiceHelper.query("bcm_structofextend", "id, parent, datatype, enumitem",
                new QFilter[] { qfl });
        boolean flag = true;
        for (DynamicObject leftDy : leftFocusDy) {
        	// 如果是枚举，取枚举项的数据类型
            if( "6".equals(leftDy.getString("datatype"))) {
            	QFilter qFilter = new QFilter("id", "=", leftDy.get("enumitem"));
            	leftDy.set("datatype", QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[] {qFilter}).getString("datatype"));
            }
        }
    	// extDimDataCheck also fills id2Mapping, which memberCutAndPaste stores for pasteUpdate.
    	flag = extDimDataCheck(leftFocusDy, id2Mapping, rightChildDy, parentId);
    	return flag;
    }

    /**
     * Reserves one free data column per cut member in the target group, returning false as soon as
     * a family is full. Each member's datatype picks a family: text, numeric or date. The used
     * count is the target children in that family, plus enum children whose item type is in it,
     * plus columns already handed out in this run. With a text cap of 3 and two columns used, the
     * first cut text member gets a free column and a second fails.
     */
    private boolean extDimDataCheck(DynamicObjectCollection leftChoseNodes, Map<Long, String> id2Mapping,
    		DynamicObjectCollection rightChildDy, Long parentId) {
    	List<String> dataFieldArray = new ArrayList<>();
    	String type = "";
    	// list临时存复制的字段成员值
    	List<String> txts = new ArrayList<>(16);
		List<String> nums = new ArrayList<>(16);
		List<String> dates = new ArrayList<>(16);
		//从config获取上限数量
		String sumMax = ConfigServiceHelper.getStringParamNoModel("ExtFieldNum");
		// json解析取出n， t, d
		JSONObject jsonObject = JSONObject.parseObject(sumMax);
		// The caps come from the ExtFieldNum parameter as JSON with keys n, t and d. Each key must
		// be present, because each cap is unboxed when compared.
		Integer numMax = jsonObject.getInteger("n");
		Integer textMax = jsonObject.getInteger("t");
		Integer dateMax = jsonObject.getInteger("d");
    	for(DynamicObject leftDy: leftChoseNodes) {
    		List<String> dataTypeEnums = new ArrayList<>(8);
    		String datatype = leftDy.getString("datatype");
    		// A TXT member counts target children of TXT, DEFAULT and ENUMTP types. A member whose
    		// own type is DEFAULT falls to the next test and is placed in the numeric family.
    		if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
    			dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.TXT.getOIndex(),DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.ENUMTP.getOIndex()));
    			dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax);
    			type = EXTFIELD_TEXT;
    		} else if(datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
    				|| datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
    			dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(),DataTypeEnum.UNCURRENCY.getOIndex(),
    					DataTypeEnum.PROPORTION.getOIndex(), DataTypeEnum.DEFAULT.getOIndex()));
    			dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax);
    			type = EXTFIELD_NUM;
    		} else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
    			dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
    			dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax);
    			type = EXTFIELD_DATE;
    		}
    		// This filter runs before calcEnumDatatypeAmount, which removes "0" from the same
    		// list, so plain children are matched against the full family.
    		List<DynamicObject> results = rightChildDy.stream().filter(x -> (dataTypeEnums.contains(x.getString("datatype"))))
    				.collect(Collectors.toList());
    		DynamicObjectCollection dynamicObjects = calcEnumDatatypeAmount(parentId, dataTypeEnums);
    		List<String> fieldmapped = results.stream().map(x -> (String)x.get("fieldmapped")).collect(Collectors.toList());
    		// 放入id2mapping
			int sum = results.size();
			// Enum children are counted separately by their item's datatype, because their own
			// datatype is "6" and the filter above does not match them.
			if( dynamicObjects != null && dynamicObjects.size() > 0) {
				sum += dynamicObjects.size();
				fieldmapped.addAll(dynamicObjects.stream().map(x -> (String)x.get("fieldmapped")).collect(Collectors.toList()));
			}
    		if( EXTFIELD_TEXT.equals(type)) {
				// Columns handed out earlier in this run are not saved yet. They are added to both
				// the count and the taken list so two cut members cannot get the same column.
				if (txts.size() > 0) {
					sum += txts.size();
					fieldmapped.addAll(txts);
				}
				// 按类型求和后与上限比较
				if(sum >= textMax) {
					// A sum equal to the cap means every slot of the family is already used, so
					// this member has no room.
					return false;
				}
				// Picks the lowest index whose candidate column is not taken and maps the member
				// to the prefix plus that index. If every candidate is taken, no entry is added
				// for this member.
				for (int i = 1; i <= dataFieldArray.size(); i++) {
					if (!fieldmapped.contains(dataFieldArray.get(i -1))) {
						id2Mapping.put(leftDy.getLong("id"), textPrefix + i);
						txts.add(textPrefix + i);
						break;
					}
				}
    		} else if(EXTFIELD_NUM.equals(type)) {
    			if (nums.size() > 0) {
    				sum += nums.size();
    				fieldmapped.addAll(nums);
    			}
    			// The numeric family follows the same count, cap and first-free-slot rules as the
    			// text branch, using the n cap.
    			if(sum >= numMax) {
    				return false;
    			}
    			for (int i = 1; i <= dataFieldArray.size(); i++) {
					if (!fieldmapped.contains(dataFieldArray.get(i -1))) {
						id2Mapping.put(leftDy.getLong("id"), numPrefix + i);
						nums.add(numPrefix + i);
						break;
					}
    			}
    		} else {
    			// Any type other than text or numeric lands here, including an empty type, and
    			// uses the d cap.
    			if (dates.size() > 0) {
    				sum += dates.size();
    				fieldmapped.addAll(dates);
    			}
				if(sum >= dateMax) {
					return false;
				}
				for (int i = 1; i <= dataFieldArray.size(); i++) {
					if(!fieldmapped.contains(dataFieldArray.get(i -1))) {
						id2Mapping.put(leftDy.getLong("id"), datePrefix + i);
						dates.add(datePrefix + i);
						break;
					}
    			}
    		}
    	}
    	return true;
    }

    /**
     * Returns the fieldmapped values of the target's enum children whose enum item datatype is in
     * the family. Removing "0" changes the caller's own list, because the same list object is
     * passed in.
     */
    private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId, List<String> dataTypeEnums) {
    	if (dataTypeEnums.contains("0")) {
    		dataTypeEnums.remove("0");
    	}
    	// 查询右侧子级的枚举类型占用数据
    	QFilter qf = new QFilter("parent", "=", parentId);
    	qf.and(new QFilter("datatype", "=", "6"));
    	qf.and(new QFilter("enumitem.datatype", "in", dataTypeEnums));
        // The filter reaches the enum item's type through the enumitem.datatype path.
        return QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());
    }

}
