/*
 * Drives a consolidation console list form: the user picks model, scenario, year, period and
 * entity through single-member F7 fields, and the plugin loads the organisation rows for that
 * context into a tree entry grid, or into a flat table when the page cache holds the table display
 * mode. After each load it fills each row's "ismerge" and "adjuststatus" columns, and it enables
 * toolbar buttons to match the selected rows. Toolbar items go to MergeControlService, either at
 * once or through a modal dialog whose close callback, identified by the item key, returns a
 * MergeCondition or result map to closedCallBack. All handlers share the F7 values read through
 * getCtrl/getCtrlId, the grid selection and the cached display mode. loadEntityMember must run
 * before loadEcCalStatus, because the latter only decorates rows already in the entry.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FlowStepServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeStatusHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description: 合并控制台,负责合并状态的显示和合并任务的下发<br>
 */
public class MergeControlListPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener, HyperLinkClickListener {
    /** 合并工具栏 */
    private static final String TOOLBAR_AP = "mergetoolbarap";
    /** 树形维度 */
    private static final String TREE_ENTITY = "treeentryentity";
    /** 一键合并 */
    private static final String ITEM_KEYMERGE = "onekeymerge";
    /** 智能合并 */
    private static final String ITEM_ALLMERGE = "allmerge";
    /** 计算按钮 */
    private static final String ITEM_CAL = "execcalculate";
    /** 报表折算按钮 */
    private static final String ITEM_CONVERT = "execconvert";

    /** 系统合并-折抵 */
    private static final String ITEM_CONTRIBUTE = "execcontribution";

    /** 阶段审核 */
    private static final String ITEM_STAGEAPPR = "stageappr";
    /** 阶段提交 */
    private static final String ITEM_STAGECOMMIT = "stagecommit";
    /** 阶段驳回 */
    private static final String ITEM_STAGEBACK = "stageback";
    /** 归档 */
    private static final String ITEM_ARCHIVE = "archive";
    /** 取消归档 */
    private static final String ITEM_CANCELARCHIVE = "cancelarchive";
    /** 强制提交 */
    private static final String ITEM_FORCECOMMIT = "forcecommit";
    /** 勾稽核查 */
    private static final String ITEM_CHKCHECK = "chkcheck";

    /**
     * 阶段操作，传递tab参数
     */
    private static final String ITEM_STAGEOP = "stageop";

    /** 显示配置 */
    private static final String ITEM_SHOWCONFIG = "showconfig";

    /** 校验流程状态 */
    private static final String CHECK_FLOWSTATUS = "checkflowstatus";

    /** 流程 */
    private static final String PROCESS = "process";

    /** 显示配置 */
    private static final String PAGE_ITEM = "pageItem";

    /** 名称字段 */
    private static final String FIELD_NAME = "name";
    /** 维度 */
    private static final List<String> DIM_KEYS = Lists.newArrayList("scenario", "year", "period");
    /** 维度 */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    /** key */
    private static final Set<String> ALL_KEYS = Sets.newHashSet("scenario", "year", "period", "entity");
    /** 层级禁用键 */
    private static final String[] SINGLE_OPTION_KEYS = new String[]{ITEM_KEYMERGE, ITEM_ALLMERGE,
            "showprogress", "showoperationlog", ITEM_CONTRIBUTE, "chkrecord", "showworkpaper", "showadjustlist"};
    /** 校验审核状态 */
    private static final List<String> CHECK_PERIOD_KEYS = Lists.newArrayList(ITEM_KEYMERGE, ITEM_ALLMERGE,
            ITEM_CAL, ITEM_CONVERT, ITEM_CONTRIBUTE,
            "stagestart", ITEM_STAGEAPPR, ITEM_STAGECOMMIT, ITEM_STAGEBACK,
            ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_CHKCHECK, ITEM_FORCECOMMIT);
    /** 合并控制台服务 */
    private final MergeControlService mergeService;


    /**
     * Takes the shared service instance once; every handler below calls the service through this
     * final field.
     */
    public MergeControlListPlugin() {
        this.mergeService = MergeControlService.getInstance();
    }

    /**
     * Registers the toolbar and grid listeners, limits scenario, year and period F7 pickers to
     * leaf members while entity uses the common picker, and hides columns or buttons when
     * BlackListUtils reports the listed feature codes.
     */
    @Override
    public void initialize() {
        super.initialize();
        //工具栏事件注册
        this.addItemClickListeners(MergeControlListPlugin.TOOLBAR_AP);
        // 树形事件注册
        TreeEntryGrid treeEntry = this.getControl(MergeControlListPlugin.TREE_ENTITY);
        treeEntry.addHyperClickListener(this);
        treeEntry.addCellClickListener(this);
        // Runs on every row click. Exactly one selected row re-evaluates enablement from that
        // row's level and leaf flag. Several selected rows disable the single-option keys. An
        // empty selection changes nothing.
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // 会导致多选界面闪烁
                int[] rows = getTreeSelectedRows();
                if (rows.length == 1) {
                    resetStatusOnEntryClick(rows[0]);
                }
                if (rows.length > 1) {
                    resetStatusMultiSelect();
                }
            }
        });
        //基础F7
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Both calls fill the same map, so the four F7 keys end up in one initSingleMemberF7 call;
        // entity is the only key that is not leaf-restricted.
        asMapF7toType(MergeControlListPlugin.DIM_KEYS, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(MergeControlListPlugin.NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        super.initSingleMemberF7(map);

        // The first call hides the report-conversion button together with the two per-org columns,
        // "pccalstatus" and "pcflowstatus", that belong to that path.
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            getView().setVisible(false, new String[]{MergeControlListPlugin.ITEM_CONVERT, "pccalstatus", "pcflowstatus"});
        }
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            getView().setVisible(false, new String[]{"mergedatasource"});
        }

    }

    /**
     * Restores the user's remembered selection, builds the tree and fills its status columns. The
     * order matters: the dimensions are restored first so the entity lookup and the tree query
     * have a complete context.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //默认值，如果是已存储的得另外做处理
        refreshBillByUserSelect(DIM_KEYS, true);
        // An org chosen on the guide page takes precedence over the remembered entity; the
        // remembered entity is only restored in the else branch when this string is blank.
        String entityId = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(), false, false);
        if (StringUtils.isNotBlank(entityId)) {
            DynamicObject modelDy = this.getCtrl("model");
            if (modelDy != null) {
                // The guide-page org id is only applied if the member cache finds it under the
                // current model's number with an id other than -1. Otherwise the entity F7 stays
                // as restored so far.
                IDNumberTreeNode root = MemberReader.findEntityMemberById(modelDy.getString("number"), Long.valueOf(entityId));
                if (root != null && root.getId() != -1L) {
                    this.getModel().setValue("entity", Long.valueOf(entityId));
                    // Persists the new entity into the selection memory, so the next open of this
                    // form starts from the guide-page org.
                    saveUserSelect();
                }
            }
        } else {
            // The second argument differs from the call above; the entity is restored without the
            // leaf-only treatment used for scenario, year and period.
            refreshBillByUserSelect(NO_LEAF_KEYS, false);
        }
        // Visibility depends on the model, so it runs after the model has been restored and before
        // the tree is filled.
        setVisible();
        // Passing true resets button states and leaves the freshly built tree collapsed with row 0
        // selected.
        this.loadEntityMember(true);
        this.loadEcCalStatus();
        //根据组织树默认设置组织
        DynamicObject entityDyn = this.getCtrl("entity");
        // Row 0 is the top row of the tree just loaded; its name is copied onto the entity F7
        // value so the field shows the same caption as the grid.
        DynamicObject entryRowEntity = this.getView().getControl(TREE_ENTITY).getModel().getEntryRowEntity(TREE_ENTITY, 0);
        if (entityDyn != null && entryRowEntity != null) {
            entityDyn.set(FIELD_NAME, entryRowEntity.getString("name"));
            this.getView().updateView("entity");
        }

    }

    /**
     * Called when the user expands a node. It inserts the node's child rows on demand, collapses
     * them, reselects the expanded row and recomputes the status columns for the whole entry.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Ignores stale row keys: with 3 rows, keys 0 to 2 pass and key 3 returns here, because 3
        // + 1 is greater than 3.
        if (getModel().getEntryEntity(MergeControlListPlugin.TREE_ENTITY).size() < evt.getRowKey() + 1) {
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(MergeControlListPlugin.TREE_ENTITY);
        // addChildRows returns an empty array when the row is missing, its children are already
        // present or the context is incomplete. Only a null result is treated as a node without
        // children.
        int[] re = this.addChildRows(evt.getRowKey());
        // 没有子节点返回null，收缩节点，并返回
        if (re == null) {
            // The tip refers to the current year and period, because children are queried for that
            // context only.
            this.getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "MergeControlListPlugin_7", "fi-bcm-formplugin"));
            treeEntry.collapse(evt.getRowKey());
            return;
        }
        IClientViewProxy po = this.getView().getService(IClientViewProxy.class);
        // Collapses the newly inserted child rows on the client so each appears as an unexpanded
        // node; an empty array collapses nothing.
        po.invokeControlMethod(MergeControlListPlugin.TREE_ENTITY, "collapseAllNode", new Object[]{re});
        treeEntry.selectRows(evt.getRowKey());
        // Recomputes "ismerge" and "adjuststatus" for all rows, including the children just added.
        this.loadEcCalStatus();
    }


    /**
     * Opens a detail form for the clicked cell, chosen by the cell's field name. The flow-status
     * links show processing details for the row's merge data, the adjustment link opens the
     * adjustment list, and the check link opens a check summary whose close callback leads to the
     * check report list.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        DynamicObjectCollection orgTree = this.getModel().getEntryEntity(MergeControlListPlugin.TREE_ENTITY);
        // The event's row index addresses the full entry collection, so it must match the grid's
        // row order.
        DynamicObject selectRow = orgTree.get(evt.getRowIndex());
        // A prefix test, so any field whose name starts with "flowstatus" lands here;
        // "pcflowstatus" does not start with it and reaches the next branch.
        if (key.startsWith("flowstatus")) {
            MergeData mcData = MergeStatusService.getInstance().getMergeData(modelId, sceneId, yearId, periodId,
                    selectRow.getLong("memberid"));
            FormShowParameter parameter = new FormShowParameter();
            // When the merge data has no EC part, bizid is sent as 0L. The PC branch below falls
            // back to Integer 0 instead.
            parameter.setCustomParam("bizid", mcData.getEcData() == null ? 0L : mcData.getEcData().getLong("id"));
            parameter.setFormId("bcm_viewdealinfo");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        } else if (key.startsWith("pcflowstatus")) {
            MergeData mcData = MergeStatusService.getInstance().getMergeData(modelId, sceneId, yearId, periodId,
                    selectRow.getLong("memberid"));
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("bizid", mcData.getPcData() == null ? Integer.valueOf(0) : mcData.getPcData().get("id"));
            parameter.setFormId("bcm_viewdealinfo");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        } else if ("adjuststatus".equals(key)) {
            // Only this branch checks the four F7 values, because it passes their ids into the new
            // tab and also needs a non-null model.
            if (this.getCtrl("model") == null || this.getCtrl("scenario") == null
                    || this.getCtrl("year") == null || this.getCtrl("period") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "MergeControlListPlugin_2", "fi-bcm-formplugin"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("enterType", "mergeView");
            parameter.setCustomParam("selectedOrgid", selectRow.getLong("memberid"));
            // The row's current adjust status (0 or 1 as set by dealAdjustAuditStatus) is
            // forwarded so the list can open filtered to match.
            parameter.setCustomParam("adjustStatus", selectRow.getInt("adjuststatus"));
            parameter.setCustomParam("modelId", modelId);
            parameter.setCustomParam("scenarioId", sceneId);
            parameter.setCustomParam("yearId", yearId);
            parameter.setCustomParam("perioId", periodId);
            // The process value is expanded by the service into the set of real processes before
            // being handed to the adjustment list.
            parameter.setCustomParam("realProcess", mergeService.getRealProcessSet(getProcess()));
            //显示在调整列表页签
            parameter.setFormId("bcm_rptadjust_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if ("chkstatus".equals(key)) {
            DynamicObject modeldo = this.getCtrl("model");
            DynamicObject scenariodo = this.getCtrl("scenario");
            DynamicObject yeardo = this.getCtrl("year");
            DynamicObject perioddo = this.getCtrl("period");
            //构造标题
            StringBuilder title = new StringBuilder();
            // Builds a title such as "scenario：name | year：name | period：name | entity：name", with
            // the entity taken from the clicked row rather than the entity F7.
            title.append(DimTypesEnum.SCENARIO.getName()).append("：").append(scenariodo.getString(FIELD_NAME)).append(" | ");
            title.append(DimTypesEnum.YEAR.getName()).append("：").append(yeardo.getString(FIELD_NAME)).append(" | ");
            title.append(DimTypesEnum.PERIOD.getName()).append("：").append(perioddo.getString(FIELD_NAME)).append(" | ");
            title.append(DimTypesEnum.ENTITY.getName()).append("：").append(selectRow.getString(FIELD_NAME));
            FormShowParameter parameter = new FormShowParameter();
            // Each dimension is passed as an id-number pair; the clicked row's memberid and number
            // are stored under "org", not the entity F7 value.
            Map<String, Pair<Long, String>> mergedim = new HashMap<>(8);
            mergedim.put("model", Pair.onePair(modeldo.getLong("id"), modeldo.getString("number")));
            mergedim.put("scenario", Pair.onePair(scenariodo.getLong("id"), scenariodo.getString("number")));
            mergedim.put("year", Pair.onePair(yeardo.getLong("id"), yeardo.getString("number")));
            mergedim.put("period", Pair.onePair(perioddo.getLong("id"), perioddo.getString("number")));
            mergedim.put("org", Pair.onePair(selectRow.getLong("memberid"),
                    selectRow.getString("number")));

            // The map is passed in serialized form through the inherited helper; the dialog must
            // read it the same way.
            parameter.setCustomParam("mergedim", toByteSerialized(mergedim));
            // An empty process field falls back to the ERPT adjust type value.
            parameter.setCustomParam("bpType", getProcess() != null ? getProcess() : AdjustTypeEnum.ERPT.getValue());
            parameter.setCustomParam("title", title);
            parameter.setFormId("bcm_mergecheckshowbybp");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id equals the form id, so closedCallBack recognises the dialog's return
            // by that string and opens the check report list from it.
            parameter.setCloseCallBack(new CloseCallBack(this, "bcm_mergecheckshowbybp"));
            this.getView().showForm(parameter);
        }
    }


    /**
     * 基本属性变化时
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        String yearNumber = this.getCtrlNumber("year");
        // Used as a one-element working set: the helpers below are judged by checking whether this
        // same collection is empty after each call.
        DynamicObjectCollection dynColl = new DynamicObjectCollection();
        // 过程
        if (PROCESS.equals(propName)) {
            // A process change is ignored with a tip unless all four dimensions are set, because
            // the reload queries by them.
            if (modelId == null || sceneId == null || yearId == null || periodId == null) {
                getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "MergeControlListPlugin_2", "fi-bcm-formplugin"));
                return;
            }
            // Reloading keeps the user's expanded nodes, unlike the full reset done for dimension
            // changes; adjust status is refreshed again afterwards.
            this.reloadAllData();
            this.dealAdjustAuditStatus();
            return;
        }
        // 新值不是基础资料时，直接返回
        if (e.getChangeSet()[0].getNewValue() != null
                && !(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {
            return;
        }
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        // Re-selecting the same member, compared by id, causes no reload. When either side is null
        // the change always proceeds.
        if (newValue != null && oldValue != null) {
            // 新值和旧值相同，不处理
            if (newValue.getLong("id") == oldValue
                    .getLong("id")) {
                return;
            }
        }
        if ("model".equals(propName)) {
            // Hands all four dependent keys to the inherited handler for a model switch. The tree
            // is then emptied and every toolbar action disabled until an entity is chosen again.
            this.propertyChangedModelUse(new ArrayList<>(ALL_KEYS));
            this.getModel().deleteEntryData(MergeControlListPlugin.TREE_ENTITY);
            this.setVisible();
            this.setBtnEnableStatus(false);
        } else if ("entity".equals(propName)) {
            // The old and new scheme names are looked up by entity id. A success note is shown for
            // 10 seconds only when the new name is non-blank and differs from the old one.
            DynamicObject oldEntity = (DynamicObject) e.getChangeSet()[0].getOldValue();
            String oldSchemeName = null;
            if (oldEntity != null) {
                oldSchemeName = mergeService.getSchemeNameById(oldEntity.getLong("id"));
            }
            DynamicObject newEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newEntity != null) {
                String schemeName = mergeService.getSchemeNameById(newEntity.getLong("id"));
                if (StringUtils.isNotBlank(schemeName) && !schemeName.equals(oldSchemeName)) {
                    String msg = String.format(MergeMessage.TIP_SCHEMA.getText(), schemeName);
                    this.getView().showSuccessNotification(msg, 10000);
                }
            }
        } else if (DIM_KEYS.contains(propName)) {
            // Only an explicit FALSE stops processing; TRUE or null continue to the entity checks.
            Boolean isSureReturn = this.propertyChangedDimUse(propName, newValue, false, false);
            if (Boolean.FALSE.equals(isSureReturn)) {
                return;
            }
            // Without model, scenario or year the entity cannot be validated, so it is cleared.
            // The period is not checked here; loadEntityMember handles a missing period later.
            if (modelId == null || sceneId == null || yearId == null) {
                this.getModel().setValue("entity", null);
                return;
            } else {
                //检查是否存在父节点失效情况
                DynamicObject entityOld = this.getCtrl("entity");
                // An empty entity has nothing to revalidate and is cleared again explicitly before
                // returning.
                if (entityOld == null) {
                    this.getModel().setValue("entity", null);
                    return;
                } else {
                    dynColl.add(entityOld);
                    //排除不在版本范围内的组织
                    EntityVersioningUtil.filterVersionOrgTree(dynColl, modelId, yearNumber, periodId);

                    if (CollectionUtils.isEmpty(dynColl)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重选择组织成员。", "MergeControlListPlugin_3", "fi-bcm-formplugin"));
                        this.getModel().setValue("entity", null);
                        return;
                    }
                    //检查是否被清理，需要在此排除被清理的组织
                    OrgServiceHelper.getMergeOrgListByParentDisable(dynColl, modelId, yearNumber, periodId, null);
                    if (CollectionUtils.isEmpty(dynColl)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重选择组织成员。", "MergeControlListPlugin_3", "fi-bcm-formplugin"));
                        this.getModel().setValue("entity", null);
                        return;
                    }
                    //在此期间不参与合并的组织
                    DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(dynColl, this.getModelId(), sceneId,
                            yearId, periodId);
                    if (CollectionUtils.isNotEmpty(noMerge)) {
                        // Only the first no-merge org's name is shown, although the collection
                        // could hold more than one.
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s,在此期间不参与合并。", "MergeControlListPlugin_4", "fi-bcm-formplugin"),
                                noMerge.get(0).getString(FIELD_NAME)));
                        // Config CM030 decides whether an org that does not take part in the merge
                        // may stay selected. When it is false the entity is cleared and nothing is
                        // reloaded.
                        if (!ConfigServiceHelper.getBoolParam(this.getModelId(), "CM030")) {
                            this.getModel().setValue("entity", null);
                            return;
                        }

                    }
                }
            }
        }
        // Reached by model and entity changes, and by dimension changes that passed every check.
        // The selection is saved before the tree is rebuilt, so the memory matches what is
        // displayed.
        this.saveUserSelect();
        this.loadEntityMember(true);
        this.loadEcCalStatus();
    }

    /**
     * 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The items in the first switch only open views or reload, and need no selected row or
        // complete context. Every later item needs all five F7 values and at least one selected
        // row.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("exit")) {
            return;
        }
        // 刷新 需要在拿取选中行之前执行
        switch (itemKey) {
            case "refresh":
                // Reloads while keeping expanded nodes, then refreshes adjust status once more.
                this.reloadAllData();
                this.dealAdjustAuditStatus();
                return;
            case "showprogress":
                // Null opens the progress form for the whole context without focusing a particular
                // run.
                this.showMergeProgress(null);
                return;
            case "showoperationlog":
                this.openOperationLog();
                return;
            case "showchkrecord":
                this.openChkReport();
                return;
            case "showadjustlist":
                this.openAdjustList();
                return;
            case "showworkpaper":
                this.openWorkPaperList();
                return;
            case "showcolumnconfig":
                return;
            case "showconfig":
                this.openShowConfig();
                return;
            case "elicitdata":
                // Export is delegated to a hidden button's click; the success log entry is written
                // right after the click and does not wait for the export to finish.
                Button button = getControl("elicit_data_real");
                button.click();
                writeLog(OpItemEnum.EXPORT.getName(), OpItemEnum.EXPORT.getName() + ResultStatusEnum.SUCCESS.getName());
                return;
            default:
                break;
        }
        Long modelId = this.getCtrlId("model");
        Long scenarioId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        Long entityId = this.getCtrlId("entity");
        // The entity must be set here as well, because getFixedItem reads all five F7 values
        // without null checks.
        if (modelId == null || scenarioId == null || yearId == null || periodId == null || entityId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织不能为空。", "MergeControlListPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        // When config CM012 is on, the items in CHECK_PERIOD_KEYS are blocked unless the first
        // selected org's data period is open. getSelectRow throws a KDBizException with the
        // select-one message if no row is selected.
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012")) {
            if (CHECK_PERIOD_KEYS.contains(itemKey)) {
                String orgNumber = getSelectRow().getString("number");
                if (!checkPeriodStatus(getModelId(), orgNumber, scenarioId, yearId, periodId, "datastatus")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，请前往期间管理进行开启。", "MergeControlListPlugin_23", "fi-bcm-formplugin"));
                    return;
                }
            }
        }

        List<DynamicObject> selectRows = this.getSelectRows();
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin"));
            return;
        }
        //除勾稽核查外，多选时只允许选择明细组织
        if (!MergeControlListPlugin.ITEM_CHKCHECK.equals(itemKey) && !this.onlySelectedLeafChk()) {
            return;
        }
        // The first selected row becomes the primary org, using the row's "id". The full selection
        // goes into the org list for batch operations.
        long orgId = selectRows.get(0).getLong("id");
        String orgNumber = selectRows.get(0).getString("number");
        FixedItem fixedItem = this.getFixedItem();
        fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
        List<SimpleItem> orgList = selectRows.stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // 合并操作
        switch (itemKey) {
            case MergeControlListPlugin.ITEM_KEYMERGE:
                // 一键合并，二次确认
                ResultBox keyResult = mergeService.checkKeyMerge(fixedItem);
                if (keyResult.isSuccess()) {
                    Set<String> unCommitNumbers = this.mergeService.getUnCommitNumbers(fixedItem);
                    if (CollectionUtils.isNotEmpty(unCommitNumbers)) {
                        StringBuilder msg = new StringBuilder();
                        for (String number : unCommitNumbers) {
                            msg.append(number).append("\n");
                        }
                        this.oneKeyMergeConfirm(msg.toString(), unCommitNumbers.size());
                    } else {
                        this.showConfirmDialog("bcm_mergeoneconfirm", MergeControlListPlugin.ITEM_KEYMERGE);
                    }
                } else {
                    this.getView().showTipNotification(keyResult.getMessageText());
                }
                break;
            case MergeControlListPlugin.ITEM_ALLMERGE:
                // 智能合并
                ResultBox allResult = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_ALLMERGE);
                if (allResult.isSuccess()) {
                    // 执行合并
                    Long mergeProgressId = mergeService.execAllMerge(fixedItem);
                    if (mergeProgressId != null) {
                        this.showMergeProgress(mergeProgressId);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("所选组织的计算状态未满足执行“智能合并”的条件。", "MergeControlService_10", "fi-bcm-formplugin"));
                    }

                } else {
                    this.getView().showTipNotification(allResult.getMessageText());
                }
                break;
            case MergeControlListPlugin.ITEM_CAL:
                // 执行计算
                ResultBox result = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
                if (result.isSuccess()) {
                    this.showConfirmDialog("bcm_mergecalconfirm", MergeControlListPlugin.ITEM_CAL);
                } else {
                    this.getView().showTipNotification(result.getMessageText());
                }
                break;
            case MergeControlListPlugin.ITEM_CONVERT:
                // 报表折算
                ResultBox convResult = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CONVERT);
                if (convResult.isSuccess()) {
                    this.showConfirmDialog("bcm_mergecalconfirm", MergeControlListPlugin.ITEM_CONVERT);
                } else {
                    this.getView().showTipNotification(convResult.getMessageText());
                }
                break;
            case ITEM_CONTRIBUTE:
                // 顺加公式折抵
                ResultBox contResult = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CONTRIBUTION);
                if (contResult.isSuccess()) {
                    // Contribution runs without a confirmation dialog, and the tip only says it is
                    // running; its result has to be seen by refreshing or in the execution log.
                    mergeService.execContribution(fixedItem);
                    String msg = String.format(ResManager.loadKDString("%s执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。", "MergeControlListPlugin_10", "fi-bcm-formplugin"), OpItemEnum.EXEC_CONTRIBUTION.getName());
                    this.getView().showSuccessNotification(msg, 3000);
                } else {
                    this.getView().showTipNotification(contResult.getMessageText());
                }
                break;
            case ITEM_STAGEAPPR:
                // 阶段审核
                this.openSelectStepForm(StageOpTypeEnum.APPR);
                break;
            case ITEM_STAGECOMMIT:
                // 阶段提交
                this.openSelectStepForm(StageOpTypeEnum.COMMIT);
                break;
            case ITEM_STAGEBACK:
                // 阶段驳回
                this.openSelectStepForm(StageOpTypeEnum.BACK);
                break;
            case ITEM_ARCHIVE:
                // 归档
                this.archive();
                break;
            case ITEM_CANCELARCHIVE:
                // 取消归档
                this.cancelArchive();
                break;
            case ITEM_FORCECOMMIT:
                // 强制提交
                this.openForceSelectStepForm();
                break;
            case ITEM_CHKCHECK:
                // 勾稽核查
                this.chkCheck();
                break;
            default:
                break;
        }

    }

    /**
     * 关窗回调事件，树形数据更新
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Routes dialog results by return type first and then by action id. String results only
        // carry the display config, MergeCondition results start the confirmed operation, and the
        // stage-operation and check-summary ids are tested separately.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData instanceof String) {
            String data = (String) evt.getReturnData();
            // An empty string result, as well as a null result, leads to no action.
            if (StringUtils.isEmpty(data)) {
                return;
            }
            if (MergeControlListPlugin.ITEM_SHOWCONFIG.equals(actionId)) {
                // 树形表格显示转换
                this.showPageByConfig(data);
            }
        } else if (returnData instanceof MergeCondition) {
            MergeCondition condition = (MergeCondition) evt.getReturnData();
            // A dialog closed without confirming returns a MergeCondition whose confirmed flag is
            // false; nothing runs in that case.
            if (!condition.isConfirmed()) {
                return;
            }
            switch (actionId) {
                case MergeControlListPlugin.ITEM_KEYMERGE:
                    this.executeCslInOne(condition);
                    break;
                case MergeControlListPlugin.ITEM_CAL:
                    this.executeCalculate(condition);
                    break;
                case MergeControlListPlugin.ITEM_CONVERT:
                    this.executeConvert(condition);
                    break;
                case ITEM_CHKCHECK:
                    // 勾稽核查带提示
                    if (1 == condition.getCheckCondition()) {
                        this.checkUpChk(false, "0");
                    } else if (2 == condition.getCheckCondition()) {
                        this.checkUpChk(true, "0");
                    }
                    break;
                default:
                    break;
            }
        }
        // This test is not part of the type branches above, so it runs for every callback; the map
        // cast relies on the step form returning a map under this action id.
        if (MergeControlListPlugin.ITEM_STAGEOP.equals(actionId)) {
            Map<String, Object> resultMap = (Map<String, Object>) evt.getReturnData();
            if (resultMap == null) {
                return;
            }
            this.stageOp(resultMap);
        }
        if ("bcm_mergecheckshowbybp".equals(actionId) && evt.getReturnData() != null) {
            // The check summary dialog returns a serialized FormShowParameter. Its custom params
            // are reused, with the model id added as a string, to open the check report list in a
            // new main tab under this view's parent.
            FormShowParameter parameter = (FormShowParameter) deSerializedBytes(evt.getReturnData().toString());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setParentPageId(this.getView().getParentView().getPageId());
            showParameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
            Map<String, Object> customParams = parameter.getCustomParams();
            customParams.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("bcm_chkspeechlist");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 询问框回调
     *
     * @param mbce
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Only the message box for uncommitted lower-level orgs is handled here. A result value of
        // 6 continues to the one-key merge options dialog; any other result drops the merge.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // 先检查流程状态(提示信息 是否继续)
        if (Objects.equals(callBackId, CHECK_FLOWSTATUS)) {
            int result = mbce.getResult().getValue();

            if (result == 6) {
                this.showConfirmDialog("bcm_mergeoneconfirm", MergeControlListPlugin.ITEM_KEYMERGE);
            }
        }
    }

    /**
     * 获取合并环境
     *
     * @return
     */
    private FixedItem getFixedItem() {
        DynamicObject modelDy = this.getCtrl("model");
        DynamicObject scenarioDy = this.getCtrl("scenario");
        DynamicObject yearDy = this.getCtrl("year");
        DynamicObject periodDy = this.getCtrl("period");
        DynamicObject entityDy = this.getCtrl("entity");

        FixedItem ctx = FixedItem.newOne(
                SimpleItem.newOne(modelDy.getLong("id"), modelDy.getString("number")),
                SimpleItem.newOne(scenarioDy.getLong("id"), scenarioDy.getString("number")),
                SimpleItem.newOne(yearDy.getLong("id"), yearDy.getString("number")),
                SimpleItem.newOne(periodDy.getLong("id"), periodDy.getString("number")),
                SimpleItem.newOne(entityDy.getLong("id"), entityDy.getString("number")));
        return ctx;
    }

    /**
     * 按钮的显示逻辑
     */
    private void setVisible() {
        // Each doCheckPermission call signals a denied permission by throwing KDBizException. The
        // second permission is only tried when the first is denied, and "calculate" stays visible
        // unless both are denied.
        boolean mergePerm = true;
        boolean rptPerm = true;
        try {
            doCheckPermission("bcm_mergecontrollist", "/=NALZ=PRF4B");
        } catch (KDBizException e) {
            mergePerm = false;
        }
        if (!mergePerm) {
            try {
                // 合并没有权限时
                doCheckPermission("bcm_mergecontrollist", "/=NAJMRI3LY0");
            } catch (KDBizException e) {
                rptPerm = false;
            }
        }
        this.getView().setVisible(rptPerm, new String[]{"calculate"});

        // 强制提交是否显示
        boolean boolParam = ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM025.getNumber());
        // Force commit is shown only when config CM025 is on for the model.
        this.getView().setVisible(boolParam, ITEM_FORCECOMMIT);
        // 阶段审核 有流程出现 ITEM_STAGEAPPR
        Long modelId = this.getCtrlId("model");
        // Stage approval is visible only when the model has flow steps from getBeforeFlowSteps.
        // Without a model its visibility is left as it was.
        if (modelId != null) {
            DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);
            this.getView().setVisible(flowSteps.isEmpty() ? false : true, ITEM_STAGEAPPR);
        }
    }

    /**
     * 控制按钮状态
     */
    private void setBtnEnableStatus(boolean enabled) {
        // Switches the listed operation keys on or off together. Callers pass false after a reload
        // or a model change, so actions stay off until a row click re-enables them.
        this.getView().setEnable(enabled, new String[]{MergeControlListPlugin.ITEM_KEYMERGE,
                MergeControlListPlugin.ITEM_ALLMERGE, "showprogress", "showoperationlog",
                "calculate", MergeControlListPlugin.ITEM_CAL,
                ITEM_CONVERT, ITEM_CONTRIBUTE,
                // 校验区
                ITEM_CHKCHECK, "showchkrecord",
                "showworkpaper", "showadjustlist",
                // 已提交，已审核才可以查询流程详情
                "flowstatus", "flowcommit", "flowappr", "flowback", "flowstart",
                ITEM_ARCHIVE, ITEM_CANCELARCHIVE
        });
    }

    /**
     * 多选时
     */
    private void resetStatusMultiSelect() {
        // Disables only the keys in SINGLE_OPTION_KEYS; all other buttons keep the state set by
        // the last single-row click.
        this.getView().setEnable(false, SINGLE_OPTION_KEYS);
    }

    /**
     * 点击行时
     *
     * @param rowidx
     */
    private void resetStatusOnEntryClick(int rowidx) {
        // Chooses one of three button sets from the clicked row: level "1" disables everything, a
        // non-leaf row enables everything, and a leaf row enables all but the two merge actions.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MergeControlListPlugin.TREE_ENTITY);
        // A click reported past the end of the entry, for example row 5 of 5 rows, leaves the
        // buttons unchanged.
        if (entryEntity.size() < rowidx + 1) {
            return;
        }
        DynamicObject selectRow = entryEntity.get(rowidx);
        // 如果数据级别等于1则设置菜单按钮为disable
        if ("1".equals(selectRow.getString("level"))) {
            this.setBtnEnableStatus(false);
        } else if (!selectRow.getBoolean("isleaf")) {
            // 上层主体可以勾稽检查
            this.setBtnEnableStatus(true);
        } else {
            // 明细
            this.getView().setEnable(false, new String[]{MergeControlListPlugin.ITEM_KEYMERGE,
                    MergeControlListPlugin.ITEM_ALLMERGE});
            this.getView().setEnable(true, new String[]{"calculate", ITEM_CAL, ITEM_CONVERT, ITEM_CONTRIBUTE,
                    ITEM_CHKCHECK, "showchkrecord", "refresh",
                    ITEM_ARCHIVE, ITEM_CANCELARCHIVE,
                    ITEM_STAGECOMMIT, ITEM_STAGEAPPR, ITEM_STAGEBACK, "stagestart",
                    "showprogress", "showoperationlog",
                    "showworkpaper", "showadjustlist"});
        }
    }

    /**
     * 打开操作确认对话框
     *
     * @param formId
     * @param itemName
     */
    private void showConfirmDialog(String formId, String itemName) {
        // Opens the confirm form for one operation and routes its result back through
        // closedCallBack using itemName as the action id. The header context is passed as separate
        // params.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        // Only report conversion gets its own caption; the other items keep the form's default
        // caption.
        if (itemName.equals(MergeControlListPlugin.ITEM_CONVERT)) {
            showParameter.setCaption(ResManager.loadKDString("报表折算操作确认", "MergeControlListPlugin_11", "fi-bcm-formplugin"));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dialogtype", itemName);
        showParameter.setCustomParam("modelId", this.getCtrlId("model"));
        showParameter.setCustomParam("scenarioId", this.getCtrlId("scenario"));
        showParameter.setCustomParam("yearId", this.getCtrlId("year"));
        showParameter.setCustomParam("yearNum", this.getCtrlNumber("year"));
        showParameter.setCustomParam("periodId", this.getCtrlId("period"));
        DynamicObject selectRow = this.getSelectRow();
        // For a non-leaf first selected row, its number and memberid are passed so the dialog can
        // offer options for that parent; leaf rows send no org.
        if (!selectRow.getBoolean("isleaf")) {
            showParameter.setCustomParam("selectOrgNumber", selectRow.getString("number"));
            showParameter.setCustomParam("selectOrgId", selectRow.getLong("memberid"));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, itemName);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 一键合并提示
     */
    private void oneKeyMergeConfirm(String detailMsg, int count) {
        // The count of uncommitted orgs fills the %1$s placeholder, and the detail text carries
        // their numbers one per line; e.g. two orgs give a count of 2 and two detail lines.
        String msg = String.format(ResManager.loadKDString("%1$s家下级组织流程状态未提交，是否继续智能合并?", "MergeControlListPlugin_33", "fi-bcm-formplugin"), count);
        this.getView().showConfirm(msg, detailMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CHECK_FLOWSTATUS, this));
    }

    /**
     * 显示合并进度
     *
     * @param mergeProgressId
     */
    private void showMergeProgress(Long mergeProgressId) {
        // Opens the progress form for the header context; a non-null run id, as returned by an
        // executed merge, is added so the form can show that run.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showprogress");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", this.getCtrlId("model"));
        param.setCustomParam("scenario", this.getCtrlId("scenario"));
        param.setCustomParam("year", this.getCtrlId("year"));
        param.setCustomParam("period", this.getCtrlId("period"));
        if (mergeProgressId != null) {
            param.setCustomParam("mergeProgressId", mergeProgressId);
        }
        this.getView().showForm(param);
    }

    /**
     * 树形列表 和表格展示的转换
     */
    private void showPageByConfig(String data) {
        // The showconfig form returns JSON that must contain the pageItem key; its value becomes
        // the display mode read by loadEntityMember and reloadAllData.
        HashMap<String, Object> returnData = SerializationUtils.fromJsonString(data, HashMap.class);
        String pageItem = returnData.get(PAGE_ITEM).toString();
        //存入页面缓存，并刷新界面
        this.getPageCache().put(PAGE_ITEM, pageItem);
        // Rebuilds the entry in the new mode with a full reset, then writes a log entry naming the
        // tree or table display.
        this.loadEntityMember(true);
        this.loadEcCalStatus();
        String opName = OpItemEnum.SHOW_TREE.getName();
        if (OpItemEnum.SHOW_TABLE.getCode().equals(pageItem)) {
            opName = OpItemEnum.SHOW_TABLE.getName();
        }
        writeLog(OpItemEnum.SHOWCONFIG.getName(), opName + ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * 打开操作日志列表
     */
    private void openOperationLog() {
        // The page id is derived from this view's page id, so a second click finds the open log
        // tab in the main view and activates it instead of opening a duplicate.
        String pageId = this.getView().getPageId() + "mergeoperationlog";
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IFormView mainPageView = view.getMainView();
        IFormView childView = null;
        if (null != mainPageView) {
            childView = mainPageView.getView(pageId);
        }
        if (childView == null) {
            Long modelId = this.getCtrlId("model");
            // The model is only required when a new log page has to be opened; an existing tab is
            // activated without it.
            if (modelId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择体系。", "MergeControlListPlugin_0", "fi-bcm-formplugin"));
                return;
            }
            FormShowParameter param = new FormShowParameter();
            param.setPageId(pageId);
            param.setFormId("bcm_mergeoperationlog");
            param.setCustomParam("fromMerge", true);
            param.setCustomParam("model", modelId);
            param.setCustomParam("scenario", this.getCtrlId("scenario"));
            param.setCustomParam("year", this.getCtrlId("year"));
            param.setCustomParam("period", this.getCtrlId("period"));
            //命名的,customparam避免使用member，非动态字段
            DynamicObject selectedRow = this.getSelectRow();
            // This passes the row's "id" as a string, while the adjustment and work paper lists
            // below pass "memberid".
            param.setCustomParam("selectedOrgid", selectedRow.getString("id"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The log opens through the parent view when there is one. sendFormAction pushes the
            // pending client action of that view.
            if (null != parentView) {
                parentView.showForm(param);
                view.sendFormAction(parentView);
            } else {
                this.getView().showForm(param);
            }

        } else {
            childView.activate();
            view.sendFormAction(childView);
        }
    }

    /**
     * 打开选择流程步骤的表单
     *
     * @param opEnum
     */
    private void openSelectStepForm(StageOpTypeEnum opEnum) {
        // Opens the step selector for one stage action; the caption comes from the enum text and
        // the action code tells the form which step list to offer.
        Long modelId = this.getCtrlId("model");
        FormShowParameter param = new FormShowParameter();
        param.setCaption(opEnum.getText());
        param.setFormId("bcm_selectflowstep");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("stageaction", opEnum.getCode());
        param.setCloseCallBack(new CloseCallBack(this, MergeControlListPlugin.ITEM_STAGEOP));
        this.getView().showForm(param);
    }

    /**
     * 强制提交
     */
    private void openForceSelectStepForm() {
        // Reuses the commit stage code with the "forcecommit" flag, so the same step form and the
        // same stageOp path handle it.
        StageOpTypeEnum opEnum = StageOpTypeEnum.COMMIT;
        Long modelId = this.getCtrlId("model");
        FormShowParameter param = new FormShowParameter();
        param.setCaption(OpItemEnum.FORCE_COMMIT.getName());
        param.setFormId("bcm_selectflowstep");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("stageaction", opEnum.getCode());
        param.setCustomParam("forcecommit", true);
        param.setCloseCallBack(new CloseCallBack(this, MergeControlListPlugin.ITEM_STAGEOP));
        this.getView().showForm(param);
    }

    /**
     * 打开审核报告
     */
    private void openChkReport() {
        // Reuses an open check-report tab for this page if one exists; otherwise opens a new one
        // in a main tab, through the parent view when available.
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + "openChkReport";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            this.getView().sendFormAction(pageView);

        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_chkspeechlist");
            showParameter.setPageId(pageId);
            IFormView pageView = this.getView().getParentView();
            if (pageView != null) {
                showParameter.setParentPageId(this.getView().getParentView().getPageId());
            }
            // Ids are read as strings through UserSelectUtil here, unlike the Long ids used by
            // most other forms opened from this class.
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
            String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
            showParameter.setCustomParam("page", "MergeControl");
            showParameter.setCustomParam("model", modelId);
            showParameter.setCustomParam("scenario", sceneId);
            showParameter.setCustomParam("year", yearId);
            showParameter.setCustomParam("period", periodId);
            int[] selectRows = this.<TreeEntryGrid>getControl(MergeControlListPlugin.TREE_ENTITY).getSelectRows();
            // Uses the first selected row, or row 0 when nothing is selected, so this view opens
            // even without a selection.
            DynamicObject treeEntity = this.getModel().getEntryEntity(MergeControlListPlugin.TREE_ENTITY).get(selectRows != null && selectRows.length != 0 ? selectRows[0] : 0);
            showParameter.setCustomParam("entity", treeEntity.getString("id"));
            // 方案没有从树上取，需要捞一把
            long treeEntityId = 0;
            // A row numbered "Entity" or without a number looks up the scheme with org id 0; any
            // other row uses its own id.
            if (treeEntity.get("number") != null && !"Entity".equals(treeEntity.get("number"))) {
                treeEntityId = treeEntity.getLong("id");
            }
            String cslScheme = mergeService.getSchemeById(this.getCtrlId("model"),
                    treeEntityId);
            showParameter.setCustomParam("cslscheme", cslScheme);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            if (pageView == null) {
                pageView = this.getView();
            }
            pageView.showForm(showParameter);
            this.getView().sendFormAction(pageView);
        }

    }

    /**
     * 调整列表查看
     */
    private void openAdjustList() {
        IFormView mainPageView = this.getView().getMainView();
        DynamicObject selectedRow = this.getSelectRow();
        // The page id includes the org's memberid, so each org gets its own adjustment-list tab,
        // and a repeated click activates the existing one.
        String pageId = this.getView().getPageId() + "adjust" + selectedRow.getString("memberid");
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            this.getView().sendFormAction(pageView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_rptadjust_list");
            formShowParameter.setPageId(pageId);
            // The list opens in edit status with the selected org and its current adjust status,
            // the same params the adjuststatus hyperlink sends.
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCustomParam("enterType", "mergeView");
            //命名的,customparam避免使用member，非动态字段
            formShowParameter.setCustomParam("selectedOrgid", selectedRow.getLong("memberid"));
            formShowParameter.setCustomParam("adjustStatus", selectedRow.getInt("adjuststatus"));
            formShowParameter.setCustomParam("modelId", this.getCtrlId("model"));
            formShowParameter.setCustomParam("scenarioId", this.getCtrlId("scenario"));
            formShowParameter.setCustomParam("yearId", this.getCtrlId("year"));
            formShowParameter.setCustomParam("perioId", this.getCtrlId("period"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            IFormView pageView = this.getView().getParentView();
            if (pageView == null) {
                pageView = this.getView();
            }
            pageView.showForm(formShowParameter);
            this.getView().sendFormAction(pageView);
        }
    }

    /**
     * Opens or reactivates a per-org work paper list tab, with a page id built like the adjustment
     * list's. The guide-page flag of this form is forwarded to the list.
     */
    private void openWorkPaperList() {
        DynamicObject selectedRow = this.getSelectRow();
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + "workpaper" + selectedRow.getString("memberid");
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            this.getView().sendFormAction(pageView);
        } else {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bcm_workpaper_list");
            formShowParameter.setPageId(pageId);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getCtrlId("model"));
            formShowParameter.setCustomParam("model", getCtrlId("model"));
            formShowParameter.setCustomParam("scenario", getCtrlId("scenario"));
            formShowParameter.setCustomParam("year", getCtrlId("year"));
            formShowParameter.setCustomParam("period", getCtrlId("period"));
            formShowParameter.setCustomParam("common_guide_page", this.getView().getFormShowParameter().getCustomParam("common_guide_page"));
            formShowParameter.setCustomParam("selectedOrgid", selectedRow.getString("memberid"));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadKDString("工作底稿列表", "MergeControlPlugin_156", "fi-bcm-formplugin"));
            IFormView pageView = this.getView().getParentView();
            if (pageView == null) {
                pageView = this.getView();
            }

            pageView.showForm(formShowParameter);

            this.getView().sendFormAction(pageView);
        }

    }

    /**
     * 显示配置，需要先选取完财年组织，否则给出提示信息
     */
    private void openShowConfig() {
        //未选择财年组织期间的提示
        if (!checkSelectParam(true)) {
            return;
        }
        // The current display mode is passed into the config form so it opens on the active
        // choice; with no cached mode, nothing is passed.
        FormShowParameter showParameter = new FormShowParameter();
        if (this.getPageCache().get(PAGE_ITEM) != null) {
            showParameter.setCustomParam(PAGE_ITEM, this.getPageCache().get(PAGE_ITEM));
            // 导出按钮与表格显示一致
            this.getView().setVisible("show_table".equals(this.getPageCache().get(PAGE_ITEM)), "elicit_data");
        }
        showParameter.setFormId("bcm_showconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_SHOWCONFIG);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 按钮重置查询提示
     *
     * @param showTips
     * @return
     */
    private boolean checkSelectParam(boolean showTips) {
        // Checks the four dimensions only; the entity is not required. Returns false, and shows a
        // tip only when asked, if any of them is missing.
        DynamicObject modelDyn = this.getCtrl("model");
        DynamicObject sceneDyn = this.getCtrl("scenario");
        DynamicObject yearDyn = this.getCtrl("year");
        DynamicObject periodDyn = this.getCtrl("period");
        if (modelDyn == null || sceneDyn == null || yearDyn == null || periodDyn == null) {
            if (showTips) {
                this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "MergeControlListPlugin_2", "fi-bcm-formplugin"));
            }
            return false;
        }
        return true;
    }

    /**
     * 根据用户选项加载合并控制台的数据
     *
     * @param isClearCache 是否重置按钮状态及树的展开状态
     */
    private void loadEntityMember(boolean isClearCache) {
        // Rebuilds the entry from the header context. Without model or scenario the old rows stay;
        // without year, period or entity the entry is left empty.
        if (isClearCache) {
            this.setBtnEnableStatus(false);
        }
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        Long entityId = this.getCtrlId("entity");
        // This return comes before the delete, so the existing rows stay on screen when model or
        // scenario is missing.
        if (modelId == null || sceneId == null) {
            return;
        }
        // 清除合并控制台原来的数据
        this.getModel().deleteEntryData(MergeControlListPlugin.TREE_ENTITY);
        if (yearId == null || periodId == null || entityId == null) {
            return;
        }
        // A null page item means the default tree mode; only "show_table" switches to the flat
        // insert below.
        String pageItem = this.getPageCache().get(PAGE_ITEM);
        EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities()
                .get(MergeControlListPlugin.TREE_ENTITY);
        // 获取合并控制台的数据
        DynamicObjectCollection orgTree = mergeService.queryMergeControlEntity(getFixedItem(), entityId, entityType,
                pageItem, true, getProcess());
        // 添加数据到BillFormModel
        if (CollectionUtils.isNotEmpty(orgTree)) {
            List<String> properties = mergeService.getProperties(null);
            if (!"show_table".equals(pageItem)) {
                TreeEntryGrid treeEntry = this.getControl(MergeControlListPlugin.TREE_ENTITY);
                // The first returned row's level is taken as the parent level for the whole tree
                // build; e.g. a first row at level 2 builds every row relative to level 2.
                int parentLevel = orgTree.get(0).getInt("level");
                int[] re = TreeEntryEntityUtil.createTreeEntry(this.getView(), orgTree,
                        properties, String.valueOf(parentLevel), false);
                // After a reset the grid is expanded and then the created rows are collapsed
                // again, so only the top row shows, selected as row 0.
                if (isClearCache) {
                    treeEntry.setCollapse(false);
                    treeEntry.collapse(re);
                    treeEntry.selectRows(0);
                }
            } else {
                BatchInsertService<DynamicObject> bs = new BatchInsertService<>(TREE_ENTITY, properties.toArray(new String[]{}));
                bs.batchCreateNewEntryRow(this.getView(), orgTree, (mcData) -> {
                    List<Object> mcRowData = new ArrayList<>(10);
                    // Values are added in the order of the properties list, so each array lines up
                    // with the column keys given to BatchInsertService.
                    properties.forEach(p -> mcRowData.add(mcData.get(p)));
                    return mcRowData.toArray();
                });

            }
        }

        // The export button belongs to the table mode only and is hidden in tree mode.
        this.getView().setVisible("show_table".equals(pageItem), new String[]{"elicitdata"});
        this.getView().updateView(TREE_ENTITY);
    }

    /**
     * 设置是否合并列的值，并刷新调整审核状态
     */
    private void loadEcCalStatus() {
        // Sets each row's "ismerge" from the non-merge org set, then refreshes adjust status. Rows
        // must already be loaded; an empty entry skips straight to the adjust refresh.
        DynamicObjectCollection orgTree = this.getModel().getEntryEntity(MergeControlListPlugin.TREE_ENTITY);
        // TreeEntry 装换是否合并列的值
        if (CollectionUtils.isNotEmpty(orgTree)) {
            List<String> orgNumber = orgTree.stream().map(dy1 -> dy1.getString("number")).collect(Collectors.toList());
            Set<String> nonMergeOrgs = this.getNonMergeOrgs(orgNumber);
            for (int i = 0; i < orgTree.size(); i++) {
                DynamicObject dy = orgTree.get(i);
                String longNumber = dy.getString("longnumber");
                // The longnumber is split on "!". A single segment, the top row, always counts as
                // merged. Otherwise only the last two segments are looked up; e.g. "A!B!C" becomes
                // "B!C", while "A!B" is used as is.
                String[] split = longNumber.split("!");
                if (split.length == 1) {
                    this.getModel().setValue("ismerge", true, i);
                } else {
                    if (split.length != 2) {
                        longNumber = split[split.length - 2] + "!" + split[split.length - 1];
                    }
                    // 将得到非合并的值取反判断
                    this.getModel().setValue("ismerge", !nonMergeOrgs.contains(longNumber), i);
                }
            }
        }
        this.dealAdjustAuditStatus();
    }

    /**
     * 刷新重新加载数据
     */
    private void reloadAllData() {
        // Reloads without a reset, so the button states stay as they were, then re-expands the
        // nodes the grid reports as expanded, so the user's view survives a refresh.
        TreeEntryGrid treeEntry = this.getControl(MergeControlListPlugin.TREE_ENTITY);
        this.loadEntityMember(false);
        this.getView().setVisible(false, "elicit_data");
        // In table mode there is no tree to re-expand: the export button is shown, the status
        // columns refreshed and the method ends.
        if ("show_table".equals(this.getPageCache().get(PAGE_ITEM))) {
            this.getView().setVisible(true, "elicit_data");
            this.loadEcCalStatus();
            return;
        }
        List<Integer> rows = new ArrayList<>(10);
        // 1.获取已展开的TreeEntry
        List<String> exids = new ArrayList<>(10);
        Object expandNodes = treeEntry.getExpandNodes();
        if (Objects.nonNull(expandNodes)) {
            exids.addAll((List<String>) expandNodes);
        }
        // Each pass rereads the entry, because expanding a node inserts rows and shifts later
        // indexes. It finds one expanded id, removes it and expands that row. E.g. ids [X, Y] with
        // Y a child of X: pass 1 expands X and inserts Y, and pass 2 expands Y.
        while (CollectionUtils.isNotEmpty(exids)) {
            DynamicObjectCollection objs = this.getModel().getEntryEntity(MergeControlListPlugin.TREE_ENTITY);
            // Scanning starts at row 1, so row 0 is never re-expanded by id.
            for (int i = 1; i < objs.size(); i++) {
                // 2.通过id在objs中获得行号
                if (exids.contains(objs.get(i).getString("id"))) {
                    rows.add(i);
                    exids.remove(objs.get(i).getString("id"));
                    break;
                }
            }
            // Stops when a pass finds none of the remaining ids, for example nodes that no longer
            // exist in this period; those ids are left unexpanded.
            if (CollectionUtils.isEmpty(rows)) {
                break;
            }
            // 3.展开对应行的下级节点
            for (Integer rid : rows) {
                this.addChildRows(rid);
            }
            rows.clear();
        }
        this.loadEcCalStatus();
    }

    /**
     * 显示子节点
     *
     * @return 新增的子节点行
     */
    private int[] addChildRows(int rowKey) {
        // 1.通过rowkey获得实体
        // 当迅速双击一个节点的前后两个节点时，获取的rowKey是随机的
        DynamicObject obj = this.getModel().getEntryRowEntity(MergeControlListPlugin.TREE_ENTITY, rowKey);
        if (obj == null) {
            return new int[]{};
        }
        // The row's "id" serves as the parent id both for the duplicate check and for the child
        // query.
        long pid = (Long) obj.get("id");
        // 2.加载子节点，若已存在下级节点数据则直接返回。
        // 通过获取当前节点的下一个节点的pid来判断
        try {
            DynamicObject next = this.getModel().getEntryRowEntity(MergeControlListPlugin.TREE_ENTITY, rowKey + 1);
            // If the next row already has this row as pid and a non-blank number, the children
            // were loaded earlier. Returning empty avoids inserting them twice.
            if (next != null && (next.getLong("pid") == pid)
                    && StringUtils.isNotBlank(next.getString("number"))) {
                return new int[]{};
            }
        } catch (Exception t) {
            log.error(String.format("MergeControlListPlugin - addChildRows:%n%s", ThrowableHelper.toString(t)));
        }
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        if (modelId == null || sceneId == null || yearId == null || periodId == null) {
            return new int[]{};
        }
        EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities()
                .get(MergeControlListPlugin.TREE_ENTITY);
        // Children are queried without a display mode and with the initial-load flag off; the
        // process filter matches the one used for the top-level load.
        DynamicObjectCollection orgChildren = mergeService.queryMergeControlEntity(getFixedItem(), pid, entityType,
                null, false, getProcess());
        List<String> properties = mergeService.getProperties(null);
        // The inserted row indexes are returned for collapsing; queryTreeNodeChildren treats a
        // null result as a node without children.
        return TreeEntryEntityUtil.insertTreeEntry(this.getView(), orgChildren, properties,
                rowKey, pid, false);
    }

    /**
     * 查询不参与合并的组织
     *
     * @return 不参与合并的组织
     */
    private Set<String> getNonMergeOrgs(Collection<String> orgNumber) {
        Long modelId = this.getCtrlId("model");
        Long scenarioId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");

        // With an incomplete context an empty set is returned, which makes loadEcCalStatus mark
        // every row as merged.
        if (modelId == null || scenarioId == null || yearId == null || periodId == null) {
            return new HashSet<>();
        }
        return mergeService.getNonMergeOrgs(modelId, scenarioId, yearId, periodId, orgNumber);
    }

    /**
     * 标识存在未审核调整的组织
     */
    private void dealAdjustAuditStatus() {
        // Sets "adjuststatus" to 1 for every row whose org has unaudited adjustments in the
        // current context and process, and 0 otherwise; it does nothing without the four
        // dimensions or rows.
        DynamicObject modelDyn = this.getCtrl("model");
        DynamicObject scenarioDyn = this.getCtrl("scenario");
        DynamicObject yearDyn = this.getCtrl("year");
        DynamicObject periodDyn = this.getCtrl("period");
        if (modelDyn == null || scenarioDyn == null || yearDyn == null || periodDyn == null) {
            return;
        }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(MergeControlListPlugin.TREE_ENTITY);
        if (CollectionUtils.isEmpty(dyc)) {
            return;
        }
        // 查询调整没有审核的数据
        Map<Long, Set<Object>> unAuditMap = AdjustmentServiceHelper.collectUnauditAdjust(modelDyn.getLong("id"),
                scenarioDyn.getLong("id"), yearDyn.getLong("id"), periodDyn.getLong("id"), dyc,
                this.mergeService.getRealProcessIds(getProcess(), modelDyn.getLong("id")));

        for (int i = 0; i < dyc.size(); i++) {
            DynamicObject dyn = dyc.get(i);
            // Rows numbered "Entity", in any letter case, are skipped and keep their previous
            // value.
            if ("Entity".equalsIgnoreCase(dyn.getString("number"))) {
                continue;
            }
            // A missing or empty set for the row id gives 0; any unaudited adjustment gives 1.
            int status = (CollectionUtils.isEmpty(unAuditMap.get(dyn.getLong("id")))) ? 0 : 1;
            this.getModel().setValue("adjuststatus", status, i);
        }
    }

    /**
     * 保存用户选择记忆
     */
    private void saveUserSelect() {
        // Saves the five current F7 ids as the user's remembered selection; when any of them is
        // blank nothing is saved, so a partial selection never replaces the stored one.
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        String entityId = UserSelectUtil.getF7SelectId(this.getView(), "entity");

        if (StringUtils.isBlank(modelId) || StringUtils.isBlank(sceneId) || StringUtils.isBlank(yearId)
                || StringUtils.isBlank(periodId) || StringUtils.isBlank(entityId)) {
            return;
        }
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(this.getView()));
        userModel.setModel(modelId);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        // The modifier is the current request user, so the memory is stored per user.
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        UserSelectUtil.savetUserSelect(userModel);
    }

    /**
     * 多选时只允许选择明细组织
     *
     * @return 单选或全部为明细时返回true
     */
    private boolean onlySelectedLeafChk() {
        // Returns true for zero or one selected row whatever its type. With two or more, any
        // non-leaf row produces a tip and a false result.
        boolean result = true;
        List<DynamicObject> rows = this.getSelectRows();
        if (rows.size() < 2) {
            rows.clear();
            return true;
        }
        long count = rows.stream().filter(t -> !t.getBoolean("isleaf")).count();
        if (count > 0) {
            result = false;
            this.getView().showTipNotification(ResManager.loadKDString("请选择明细组织。", "MergeControlListPlugin_22", "fi-bcm-formplugin"));
        }
        rows.clear();
        return result;
    }

    /**
     * 获取选中的数据
     *
     * @return
     */
    private DynamicObject getSelectRow() {
        // Returns the first selected row, or throws a KDBizException with the select-one message;
        // callers that run without a selection therefore abort with that message.
        if (CollectionUtils.isNotEmpty(this.getSelectRows())) {
            return this.getSelectRows().get(0);
        }
        throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin"));
    }

    /**
     * 获取组织列表
     *
     * @return the rows
     */
    private List<DynamicObject> getSelectRows() {
        // Builds a new list on each call by mapping grid indexes to entry rows, in the order the
        // grid reports them.
        List<DynamicObject> rows = new ArrayList<>(10);
        int[] rs = this.getTreeSelectedRows();
        if (rs.length > 0) {
            for (int r : rs) {
                rows.add(this.getModel().getEntryRowEntity(MergeControlListPlugin.TREE_ENTITY, r));
            }
        }
        return rows;
    }

    /**
     * 获取选中的树形数据
     *
     * @return
     */
    private int[] getTreeSelectedRows() {
        // Reads the selection from the grid control; callers treat the result as non-null.
        TreeEntryGrid treeEntry = this.getControl(MergeControlListPlugin.TREE_ENTITY);
        return treeEntry.getSelectRows();
    }

    /**
     * 获取流程
     *
     * @return
     */
    private String getProcess() {
        // Null when no process is chosen; the service calls and the check-summary fallback handle
        // that case.
        return (String) this.getModel().getValue(PROCESS);
    }

    /**
     * 获取下拉值
     *
     * @param ctl
     * @return
     */
    private DynamicObject getCtrl(String ctl) {
        // The F7 value is the base data object itself, or null when the field is empty.
        return (DynamicObject) this.getModel().getValue(ctl);
    }

    /**
     * 获取下拉值
     *
     * @param ctl
     * @return
     */
    private Long getCtrlId(String ctl) {
        // Returns the id as a boxed Long so callers can test an empty field for null.
        DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl);
        return obj != null ? obj.getLong("id") : null;
    }

    /**
     * 获取下拉值
     *
     * @param ctl
     * @return
     */
    private String getCtrlNumber(String ctl) {
        // Returns null for an empty field, as getCtrlId does.
        DynamicObject obj = (DynamicObject) this.getModel().getValue(ctl);
        return obj != null ? obj.getString("number") : null;
    }

    /**
     * <p>执行合并方法</p>
     *
     * @param condition 合并条件
     */
    private void executeCslInOne(MergeCondition condition) {
        // 封装参数
        DynamicObject selectRow = this.getSelectRow();
        long orgId = selectRow.getLong("id");
        String orgNumber = selectRow.getString("number");
        FixedItem fixedItem = this.getFixedItem();
        fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
        // 智能合并可操作性判断逻辑
        ResultBox result = mergeService.checkCanAllInOne(fixedItem);
        if (result.isSuccess()) {
            // 执行合并
            Long mergeProgressId = mergeService.executeCslInOne(fixedItem, condition);
            if (mergeProgressId != null) {
                this.showMergeProgress(mergeProgressId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织的计算状态未满足执行“智能合并”的条件。", "MergeControlService_10", "fi-bcm-formplugin"));
            }
        } else {
            this.getView().showTipNotification(result.getMessageText());
        }
    }

    /**
     * <p>执行计算方法</p>
     *
     * @param condition 合并条件
     */
    private void executeCalculate(MergeCondition condition) {
        // 封装参数
        FixedItem fixedItem = this.getFixedItem();
        // Calculation covers every selected row. It runs asynchronously, so the tip only says it
        // has started.
        List<SimpleItem> orgList = this.getSelectRows().stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        mergeService.executeCalculate(fixedItem, condition);
        String msg = String.format(ResManager.loadKDString("%s执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。", "MergeControlListPlugin_10", "fi-bcm-formplugin"), OpItemEnum.EXEC_CALCULATE.getName());
        this.getView().showSuccessNotification(msg, 3000);
    }

    /**
     * <p>执行报表折算方法</p>
     *
     * @param condition 合并条件
     */
    private void executeConvert(MergeCondition condition) {
        // 封装参数
        FixedItem fixedItem = this.getFixedItem();
        // Conversion has the same shape as calculation, but calls the conversion service and names
        // EXEC_CONVERT in the tip.
        List<SimpleItem> orgList = this.getSelectRows().stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        mergeService.executeConvert(fixedItem, condition);
        String msg = String.format(ResManager.loadKDString("%s执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。", "MergeControlListPlugin_10", "fi-bcm-formplugin"), OpItemEnum.EXEC_CONVERT.getName());
        this.getView().showSuccessNotification(msg, 3000);
    }

    /**
     * 阶段操作
     *
     * @param resultMap 命令参数
     */
    private void stageOp(Map<String, Object> resultMap) {
        // 封装参数
        FixedItem fixedItem = this.getFixedItem();
        // Executes the stage action picked in the step dialog for all selected orgs, reports the
        // outcome, writes a log entry and reloads the tree with its expansion.
        List<SimpleItem> orgList = this.getSelectRows().stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // 获得参数
        String opType = (String) resultMap.get("stageoptype");
        String includeson = (String) resultMap.get("includeson");
        // An unknown code leaves the text and item empty; the action still runs, but no log entry
        // is written.
        StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
        String opTypeText = "";
        String opTypeItem = "";
        if (opEnum != null) {
            opTypeText = opEnum.getText();
            opTypeItem = opEnum.getItem();
        }
        // The stage operation runs through MethodOpProxy, keyed by app id, model number, this
        // class and the action's item.
        ResultBox result = MethodOpProxy.createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opTypeItem).executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
        // 提示信息
        StringBuilder message = new StringBuilder();
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString("name");
        message.append(number).append(" ").append(name);
        // The log text starts with the first org's number and name. With more than one selection,
        // e.g. 3 rows, the count template is appended with 3.
        if (this.getSelectRows().size() > 1) {
            message.append(" ").append(String.format(ResManager.loadKDString("等%d家所选组织", "MergeControlListPlugin_34", "fi-bcm-formplugin"), this.getSelectRows().size()));
        }
        // Include-children code "2" adds the direct-subordinates text and "3" the all-subordinates
        // text; other values add nothing.
        if ("2".equals(includeson)) {
            message.append(ResManager.loadKDString("直接下级", "MergeControlListPlugin_35", "fi-bcm-formplugin"));
        } else if ("3".equals(includeson)) {
            message.append(ResManager.loadKDString("所有下级", "MergeControlListPlugin_36", "fi-bcm-formplugin"));
        }

        // Success shows a notification. Failure shows a message box with each returned message on
        // its own line, and the same text goes into the log entry.
        if (result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("[%s]已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin"), opTypeText);
            this.getView().showSuccessNotification(msg);
            message.append(msg);
        } else {
            String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录", "MergeControlListPlugin_32", "fi-bcm-formplugin"), opTypeText);
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
            message.append(title).append(" ");
            message.append(Joiner.on("\n").join(msgs));
        }

        if (opEnum != null) {
            writeLog(opTypeText, message.toString());
        }
        this.reloadAllData();
    }

    /**
     * 归档
     */
    private void archive() {
        // 封装数据
        FixedItem fixedItem = this.getFixedItem();
        // Archives all selected orgs, builds the same org-and-count log text as stageOp and
        // reloads afterwards; the log entry is written whether archiving succeeded or not.
        List<SimpleItem> orgList = this.getSelectRows().stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        ResultBox result = mergeService.archive(fixedItem);

        // 提示信息
        StringBuilder message = new StringBuilder();
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString("name");
        message.append(number).append(" ").append(name);
        if (this.getSelectRows().size() > 1) {
            message.append(" ").append(String.format(ResManager.loadKDString("等%d家所选组织", "MergeControlListPlugin_34", "fi-bcm-formplugin"), this.getSelectRows().size()));
        }
        // 归档全量提示
        if (result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("[%s]已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin"), OpItemEnum.ARCHIVE.getName());
            this.getView().showSuccessNotification(msg);
            message.append(msg);
        } else {
            String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录", "MergeControlListPlugin_32", "fi-bcm-formplugin"), OpItemEnum.ARCHIVE.getName());
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
            message.append(title).append(" ");
            message.append(Joiner.on("\n").join(msgs));
        }
        // 添加日志
        writeLog(OpItemEnum.ARCHIVE.getName(), message.toString());
        this.reloadAllData();
    }

    /**
     * 取消归档
     */
    private void cancelArchive() {
        // 封装数据
        FixedItem fixedItem = this.getFixedItem();
        // The same flow as archive, calling the cancel-archive service and naming CANCEL_ARCHIVE
        // in the tips and log.
        List<SimpleItem> orgList = this.getSelectRows().stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        ResultBox result = mergeService.cancelArchive(fixedItem);

        // 提示信息
        StringBuilder message = new StringBuilder();
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString("name");
        message.append(number).append(" ").append(name);
        if (this.getSelectRows().size() > 1) {
            message.append(" ").append(String.format(ResManager.loadKDString("等%d家所选组织", "MergeControlListPlugin_34", "fi-bcm-formplugin"), this.getSelectRows().size()));
        }
        // 取消归档全量提示
        if (result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("[%s]已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin"), OpItemEnum.CANCEL_ARCHIVE.getName());
            this.getView().showSuccessNotification(msg);
            message.append(msg);
        } else {
            String title = String.format(ResManager.loadKDString("[%s]存在未处理的记录", "MergeControlListPlugin_32", "fi-bcm-formplugin"), OpItemEnum.CANCEL_ARCHIVE.getName());
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
            message.append(title).append(" ");
            message.append(Joiner.on("\n").join(msgs));
        }
        writeLog(OpItemEnum.CANCEL_ARCHIVE.getName(), message.toString());
        this.reloadAllData();
    }


    /**
     * 勾稽核查, 流程已提交的组织不允许检查
     */
    private void chkCheck() {
        // Before checking, the flow status of every selected org is read in one batch; a single
        // submitted org aborts the whole check with an exception.
        boolean containsParent = false;

        FixedItem fixedItem = this.getFixedItem();
        // This org list feeds only the status query; checkUpChk builds its own list when it runs.
        List<SimpleItem> orgList = this.getSelectRows().stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());

        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(
                fixedItem.getModelId(), fixedItem.getScenarioId(), fixedItem.getFyId(),
                fixedItem.getPeriodId(),
                orgList.stream().map(o -> o.getId()).collect(Collectors.toList()));

        boolean hasFlowSubmit = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSubmit());
        if (hasFlowSubmit)
            throw new KDBizException(ResManager.loadKDString(
                    "ERpt-默认币报表“已提交”或“已归档”，不允许勾稽检查。",
                    "MergeControlListPlugin_41", "fi-bcm-formplugin"));

        // 1. 是否选择父节点
        for (DynamicObject row : this.getSelectRows()) {
            // 非明细
            if (!row.getBoolean("isleaf")) {
                containsParent = true;
                break;
            }
        }
        // 单选明细时直接校验,父节点 弹出确认框
        if (this.getSelectRow().getBoolean("isleaf") && !containsParent) {
            this.checkUpChk(false, "0");
        } else {
            // 2. 新增询问框
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_checkconfirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_CHKCHECK);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * <p>勾稽核查方法</p>
     *
     * @param containsChild 包含子代
     * @param autoCalFlag   源单计算
     */
    private void checkUpChk(boolean containsChild, String autoCalFlag) {
        // Sends all selected orgs to the asynchronous check. Every caller in this class passes "0"
        // as the auto-calculation flag, and only the child flag varies.
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream()
                .map(r -> SimpleItem.newOne(r.getLong("id"), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        mergeService.checkUpChk(fixedItem, containsChild, autoCalFlag);
        String msg = String.format(ResManager.loadKDString("%s执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。", "MergeControlListPlugin_10", "fi-bcm-formplugin"), OpItemEnum.EXEC_CHKCHECK.getName());
        this.getView().showSuccessNotification(msg, 3000);
    }


}
