/*
 * Runs a period-management form. For the selected model, scenario, year and period it lists an
 * organization tree in the treeentryentity grid, and lets the user open or close the data period
 * and the adjustment-entry period for each organization. Tree rows come from bcm_entitymembertree,
 * pruned by org version, member permission and merge rules. Each row's status columns are overlaid
 * from the bcm_periodmanageentity record that shares its org number. A toolbar action writes the
 * chosen status key and direction into the page cache, then either saves each selected row at once
 * or, when a parent row is selected, opens the bcm_confirm_copyhis dialog, whose callback applies
 * the change to the selected rows or to the organizations below them. Each save is mirrored back
 * into the grid by refreshView(Set) and logged through addOperationLog.
 */
package kd.fi.bcm.formplugin.prepare;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * @Description: 期间设置
 */
public class PeriodSettingPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener {

    private static final String MODEL = "model";
    private static final String SCENE = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String ENTITY = "entity";
    private static final String CSLSCHEME = "cslscheme";
    /**
     * Scenario, year and period get leaf-only single-member pickers in initialize, and a change to
     * any of them runs the dimension branch of propertyChanged.
     */
    private static List<String> dimKeys = Lists.newArrayList(SCENE, YEAR, PERIOD);
    /**
     * Keys whose pickers are set up with SingleF7TypeEnum.COMMON instead of LEAF; only the entity
     * field is listed.
     */
    private static List<String> noLeafKeys = Lists.newArrayList(ENTITY);
    /**
     * All four dimension keys, handed to propertyChangedModelUse when the model changes.
     */
    private static Set<String> allKeys = Sets.newHashSet(SCENE, YEAR, PERIOD, ENTITY);
    /**
     * Key of the tree grid and its entry; loadEntitymember deletes and rebuilds the entry, and
     * addChildRows inserts rows into it.
     */
    private static final String treeentryentity = "treeentryentity";
    /**
     * Page-cache key holding the model id used by addChildRows and getHavePermOrgSet; it is read
     * in this class but not written here.
     */
    private static final String modelCacheKey = "KEY_MODEL_ID";
    /**
     * Page-cache key for the JSON form of the ids from MemberPermHelper.getNoPermMembersIds;
     * getHavePermOrgSet fills it lazily and a model change removes it, so the next load recomputes
     * it for the new model.
     */
    private static final String key_noPermMembers = "noPermMembers";
    /**
     * Page-cache key removed by loadEntitymember whenever it is asked to clear the cache.
     */
    private static final String key_rowIndex = "rowIndex";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String ID = "id";

    /**
     * Show-once guards for two tips in savePeriodManagerEntity; neither is reset in this class, so
     * after the first tip the same plugin instance stays silent for that case.
     */
    private boolean openFlag = false;
    private boolean closeFlag = false;

    /**
     * Localized operation names; addOperationLog uses each both as the log text and as the start
     * of the notification.
     */
    private static String getOperationOpendataperiod() {
        return ResManager.loadKDString("打开数据期间", "PeriodSettingPlugin_0", "fi-bcm-formplugin");
    }

    private static String getOperationClosedataperiod() {
        return ResManager.loadKDString("关闭数据期间", "PeriodSettingPlugin_1", "fi-bcm-formplugin");
    }

    private static String getOperationOpenadjustperiod() {
        return ResManager.loadKDString("打开调整分录期间", "PeriodSettingPlugin_2", "fi-bcm-formplugin");
    }

    private static String getOperationCloseadjustperiod() {
        return ResManager.loadKDString("关闭调整分录期间", "PeriodSettingPlugin_3", "fi-bcm-formplugin");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Toolbar clicks go to itemClick, which dispatches the open, close and refresh items.
        this.addItemClickListeners("toolbarap");
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // Cell clicks go to this plugin's listener methods; row clicks go to rowClick, which
        // enables or disables the four open and close items.
        treeEntry.addCellClickListener(this);
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                rowClick(evt);
            }
        });
        // Field key to picker type: scenario, year and period map to LEAF and entity to COMMON,
        // and initSingleMemberF7 sets up the pickers from this map.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(noLeafKeys, SingleF7TypeEnum.COMMON, map);
        initSingleMemberF7(map);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getControl(ENTITY);
        // The entity control may be absent from the form, and then no before-select hook is added.
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // Only the entity picker is checked. It cannot open until year, period and scenario are
        // all set, since getF7CustomData passes those values to it.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("entity")) {
            if (this.getModel().getValue("year") == null || this.getModel().getValue("period") == null || this.getModel().getValue("scenario") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "PeriodSettingPlugin_23", "fi-bcm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("isShowCslScheme", "false");
            showParameter.setCustomParam("needSchemeFlag", "false");
        }
    }

    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Only the entity picker gets custom data. Year number and id, period id and scenario id
        // are each added only when chosen, so a missing dimension leaves its key out of the map.
        // Any other picker gets null.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = (DynamicObject) getModel().getValue(YEAR);
            DynamicObject scenarioDynamicObject = (DynamicObject) getModel().getValue(SCENE);
            String periodId = UserSelectUtil.getF7SelectId(getView(), PERIOD);
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString(NUMBER));
                customData.put("yearId", yearDy.getLong(ID));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDynamicObject != null) {
                customData.put("scenarioId", scenarioDynamicObject.getLong(ID));
            }
            return customData;
        }
        return null;
    }

    /**
     * Returns the id of the lowest-id bcm_cslscheme of the model whose nodetype is "1", or null
     * when there is none; the query is limited to one row, so a size of exactly one means a hit.
     */
    public static Object getDefaultCslSchemeId(Long modelId) {
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_cslscheme", "id",
                QFilter.of("model = ? and nodetype = ?", modelId, "1").toArray(), "id asc", 1);
        return query != null && query.size() == 1 ? query.get(0).getLong(ID) : null;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Ignores expand events whose row key is past the end of the entry, for example a rowKey
        // of 5 when only 5 rows (indexes 0 to 4) exist.
        if (this.getModel().getEntryEntity(treeentryentity).size() < evt.getRowKey() + 1) {
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        // addChildRows returns the indexes of the inserted rows, or null from any of its early
        // exits. Null, whatever its cause, shows the no-valid-children tip and folds the node
        // again.
        int[] re = this.addChildRows(evt.getRowKey());
        if (re == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "PeriodSettingPlugin_6", "fi-bcm-formplugin"));
            treeEntry.collapse(evt.getRowKey());
            return;
        }
        IClientViewProxy po = this.getView().getService(IClientViewProxy.class);
        // Asks the client grid to run collapseAllNode on the inserted row indexes, then reselects
        // the row that was expanded.
        po.invokeControlMethod(treeentryentity, "collapseAllNode", new Object[]{re});
        treeEntry.selectRows(evt.getRowKey());

    }

    /**
     * Loads the direct child organizations of one grid row and inserts them under it, returning
     * the inserted row indexes.
     */
    private int[] addChildRows(int rowKey) {
        DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, rowKey);
        if (obj == null) {
            return null;
        }
        // The row id is also the parent id that child rows carry in their pid column.
        long pid = (Long) obj.get(ID);
        try {
            // If the next row already has this row as pid and a non-blank number, an earlier
            // expand inserted the children, so nothing is added again.
            DynamicObject next = this.getModel().getEntryRowEntity(treeentryentity, rowKey + 1);
            if (next != null && next.getLong("pid") == pid && StringUtils.isNotEmpty(next.getString(NUMBER).trim()))
                // 已经添加子节点
                return null;
        } catch (Throwable t) {
            // Any failure while reading the following row is only logged, and loading goes on.
            log.error(String.format("PeriodSettingPlugin - addChildRows:\n%s", ThrowableHelper.toString(t)));
        }
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), SCENE);
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), YEAR);
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), PERIOD);

        // All four dimensions must be chosen; otherwise no children are loaded.
        if (modelId == null || sceneId == null || yearId == null || periodId == null) {
            return null;
        }

        IPageCache pageCache = this.getPageCache();
        // Children come from PeriodSettingHelper.getOrgChildren for the cached model id and this
        // parent. They are then pruned by org version for the year number and period, and by the
        // non-merge rules.
        DynamicObjectCollection orgChildren = PeriodSettingHelper.getOrgChildren(false, pageCache.get(modelCacheKey), pid, null, true);
        //过滤组织版本(剪枝)
        EntityVersioningUtil.filterVersionOrgTree(orgChildren, pageCache.get(modelCacheKey), ((DynamicObject) this.getModel().getValue(YEAR)).getString(NUMBER), periodId);
        //过滤被合并下级组织
        OrgServiceHelper.dealNoMergeOrgList(orgChildren, modelId, sceneId, yearId, periodId);
        // With no children the list stays empty and the plain "org" property set is used.
        // Otherwise the rows are rebuilt with their period statuses, and the full property list
        // (type null) applies.
        String entityType = "org";
        if (!orgChildren.isEmpty()) {
            entityType = null;
            orgChildren = queryPeriodManagementEntity(orgChildren, pageCache.get(modelCacheKey), sceneId, yearId, periodId);
        }
        List<String> properties = PeriodSettingHelper.getProperties(entityType);
        return TreeEntryEntityUtil.insertTreeEntry(this.getView(), orgChildren, properties, rowKey, pid, false);
    }

    /**
     * Turns organization rows into grid rows carrying period-management status for one model,
     * scenario, year and period.
     */
    private DynamicObjectCollection queryPeriodManagementEntity(DynamicObjectCollection orgTree, String model, String scenario, String year, String period) {
        EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(treeentryentity);
        DynamicObjectCollection result = new DynamicObjectCollection();
        Set<String> orgNumbers = new HashSet<>();
        for (DynamicObject org : orgTree) {
            orgNumbers.add(org.getString(NUMBER));
        }
        // One load fetches the status records for all given org numbers at once, instead of one
        // query per organization.
        QFBuilder qf = new QFBuilder();
        qf.add(SCENE, "=", ConvertUtil.convertStrToLong(scenario));
        qf.add(YEAR, "=", ConvertUtil.convertStrToLong(year));
        qf.add(PERIOD, "=", ConvertUtil.convertStrToLong(period));
        qf.add(MODEL, "=", ConvertUtil.convertStrToLong(model));
        qf.add("orgnumber", "in", orgNumbers);
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity", "id,datastatus,entrystatus,executeaction,operator,optime,org.number,orgnumber", qf.toArray());
        // Keyed by orgnumber; if two records share a number, the one loaded later replaces the
        // earlier one.
        Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
        for (DynamicObject mc : docs) {
            mcMap.put(mc.getString("orgnumber"), mc);
        }
        for (DynamicObject org : orgTree) {
            // Each output row is a new object of the grid entry type, so the input collection is
            // not modified, and a new collection in the same order is returned.
            DynamicObject rowObj = new DynamicObject(entityType);
            for (String col : PeriodSettingHelper.getProperties("org")) {
                rowObj.set(col, org.get(col));
            }
            // Defaults for an org with no record: data status C, entry status D for an
            // exchange-rate org (isexchangerate "true") or C otherwise, and execute action E. A
            // stored record then overwrites the "periodsetting" columns. So for orgs X and Y with
            // a record only for X, X shows its saved statuses while Y keeps C/C/E, or C/D/E as an
            // exchange-rate org.
            rowObj.set("datastatus", "C");
            rowObj.set("entrystatus", "true".equals(org.getString("isexchangerate")) ? "D" : "C");
            rowObj.set("executeaction", "E");
            if (mcMap.containsKey(org.getString("number"))) {
                DynamicObject mc = mcMap.get(org.getString("number"));
                for (String col : PeriodSettingHelper.getProperties("periodsetting")) {
                    rowObj.set(col, mc.get(col));
                }
            }
            // The row numbered "Entity" never shows statuses, operator or time, even if a record
            // exists for it; both save paths also skip that row.
            if ("Entity".equals(org.getString(NUMBER))) {
                rowObj.set("datastatus", null);
                rowObj.set("entrystatus", null);
                rowObj.set("executeaction", null);
                rowObj.set("operator", null);
                rowObj.set("optime", null);
            }
            result.add(rowObj);
        }
        return result;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the user's remembered scenario, year and period first, then the remembered
        // organization, so the tree built by refreshData uses both.
        super.afterCreateNewData(e);
        refreshBillByUserSelect(dimKeys, true);
        setDefaultEntityValue(Long.toString(getModelId()), getView());
        refreshData();
    }

    /**
     * 刷新/打开界面显示的数据
     */
    private void refreshData() {
        loadEntitymember(true, true);
        // After the rebuild, row 0 holds the first tree row, built from the selected or root
        // organization when it survives the filters, and its name replaces the display name of the
        // entity field value.
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        DynamicObject entryRowEntity = this.getView().getControl("treeentryentity").getModel().getEntryRowEntity("treeentryentity", 0);
        if (entity != null && entryRowEntity != null) {
            entity.set(NAME, entryRowEntity.getString(NAME));
            getView().updateView(ENTITY);
        }
    }

    /**
     * Presets the entity field from the current user's remembered selection for the CM
     * application.
     */
    private void setDefaultEntityValue(String modelId, IFormView iFormView) {
        IDataModel dataModel = iFormView.getModel();
        Object orgId = null;
        UserSelectModel userSelectByForm = UserSelectServiceHelper.getUserSelectByForm(RequestContext.get().getUserId(), // 当前用户id
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", // 要获取的表字段，默认为全字段，联查字段使用.来查询，例如entity.number,不带其他get后缀，尽量精准，过多容易降低性能
                ApplicationTypeEnum.CM,
                " "
                // 新建没有业务数据，传入空格
        );
        if (userSelectByForm != null) {
            orgId = userSelectByForm.getOrg();
        }
        // The assignment is wrapped in beginInit/endInit, the model's initialization bracket,
        // instead of being made as an ordinary edit.
        dataModel.beginInit();
        // The remembered organization is kept only if it is set, is not "0", and still exists in
        // this model's entity member tree; otherwise the field is set to null.
        if (orgId == null || "0".equals(orgId) || !existsOrg(orgId, Long.valueOf(modelId))) {
            orgId = null;
        }
        dataModel.setValue("entity", orgId);
        dataModel.endInit();
    }

    /**
     * True when bcm_entitymembertree has a member with this id, converted by LongUtil.toLong, in
     * the given model.
     */
    private boolean existsOrg(Object orgId, Long modelId) {
        return QueryServiceHelper.exists("bcm_entitymembertree",
                QFilter.of("id = ? and model = ? ",
                        LongUtil.toLong(orgId), modelId
                ).toArray());

    }

    /**
     * 新增一次，则清空缓存的折叠行数和状态，重新获取
     */
    private void loadEntitymember(boolean isClearCache, boolean isInit) {
        // Dropping rowIndex resets the remembered collapse state before a fresh build.
        if (isClearCache) {
            this.getPageCache().remove(key_rowIndex);
        }
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), SCENE);
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), YEAR);
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), PERIOD);
        String entityId = UserSelectUtil.getF7SelectId(this.getView(), ENTITY);
        // 未选组织时取模型的组织根节点
        if (entityId == null && modelId != null) {
            // getEntityRoot also writes the root id into the entity field, so an empty field is
            // filled as a side effect.
            entityId = this.getEntityRoot(modelId);
        }
        // Leaves the grid untouched while any dimension or the organization is still missing.
        if (modelId == null || sceneId == null || yearId == null || periodId == null || entityId == null) {
            return;
        }
        // The whole entry is cleared before rebuilding, so rows from a previous selection never
        // mix with the new tree.
        this.getModel().deleteEntryData(treeentryentity);
        QFilter qcf = new QFilter(MODEL, "=", ConvertUtil.convertStrToLong(modelId));
        QFilter qcf1 = new QFilter(ID, "=", ConvertUtil.convertStrToLong(entityId));
        // The selected organization becomes the first row. Its level L limits the child query to
        // level L+1 and is passed to createTreeEntryFp as the base level; for example, a root at
        // level 2 loads only level-3 members whose parent is that root.
        DynamicObject root = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodSettingHelper.getOrgSelectStr(), new QFilter[]{qcf, qcf1});
        int parentlevel = (int) root.get("level");
        // 过滤组织版本
        String yearNum = ((DynamicObject) this.getModel().getValue(YEAR)).getString(NUMBER);
        DynamicObjectCollection orgTree = new DynamicObjectCollection();
        orgTree.add(root);
        qcf.and("level", "=", parentlevel + 1);
        //过滤无权限组织
        if (getHavePermOrgSet() != null && getHavePermOrgSet().toArray().length != 0) {
            // The set from getHavePermOrgSet holds the ids returned by getNoPermMembersIds, and
            // they are excluded with "not in"; an empty or null set adds no filter. The method is
            // called up to three times here, but after the first call its value comes from the
            // page cache.
            qcf.and("id", "not in", getHavePermOrgSet().toArray());
        }
        qcf.and("parent", "=", ConvertUtil.convertStrToLong(entityId));
        qcf.and("cslscheme", "in", CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdNotRateScheme(modelId, true));
        // Only members whose cslscheme is in the set from
        // getCurrUserHavePermCslSchemeIdNotRateScheme are kept, sorted by dseq.
        QFilter[] memberFilters = new QFilter[]{qcf};
        orgTree.addAll(QueryServiceHelper.query("bcm_entitymembertree", PeriodSettingHelper.getOrgSelectStr(), memberFilters, "dseq"));
        // The version and non-merge filters run on the first row and its children together, so
        // they can remove the first row as well.
        EntityVersioningUtil.filterVersionOrgTree(orgTree, modelId, yearNum, periodId);
        //过滤被合并下级组织
        OrgServiceHelper.dealNoMergeOrgList(orgTree, modelId, sceneId, yearId, periodId);
        if (!orgTree.isEmpty()) {
            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            String entityType = "org";
            // On this path all dimensions are set, so statuses are merged in and the full property
            // list is used.
            if (sceneId != null && yearId != null && periodId != null) {
                entityType = null;
                orgTree = queryPeriodManagementEntity(orgTree, modelId, sceneId, yearId, periodId);
            }
            List<String> properties = PeriodSettingHelper.getProperties(entityType);
            // createTreeEntryFp returns the row indexes that are collapsed below.
            int[] re = TreeEntryEntityUtil.createTreeEntryFp(this.getView(), orgTree, properties, String.valueOf(parentlevel), false);

            // Only a cache-clearing reload collapses those rows and selects row 0.
            if (isClearCache) {
                treeEntry.setCollapse(false);
                treeEntry.collapse(re);
                treeEntry.selectRows(0);
            }
        }
        this.getView().updateView(treeentryentity);
    }

    /**
     * Finds the level-1 member of the model in bcm_entitymembertree. When found, it also sets the
     * entity field to that id; otherwise it returns null.
     */
    private String getEntityRoot(String model) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", ConvertUtil.convertStrToLong(model));
        qf.add("level", "=", 1);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", qf.toArray());
        if (dy != null) {
            this.getModel().setValue(ENTITY, dy.getString(ID));
        }
        return dy == null ? null : dy.getString(ID);
    }

    /**
     * Returns the no-permission member ids for the cached model. The ids are computed once and
     * stored as JSON in the page cache, and later calls parse that JSON back.
     */
    private Set<Long> getHavePermOrgSet() {
        Set<Long> noPermMembers = null;
        try {
            String noPermMembersStr = this.getPageCache().get(key_noPermMembers);
            if (noPermMembersStr == null) {
                noPermMembers = MemberPermHelper.getNoPermMembersIds("bcm_entitymembertree",
                        this.getPageCache().get(modelCacheKey));
                this.getPageCache().put(key_noPermMembers, JSONUtils.toString(noPermMembers));
            } else {
                noPermMembers = JSONUtils.cast(noPermMembersStr, Set.class);
            }
        } catch (IOException e) {
            log.error("获取无权限组织失败", e);
            noPermMembers = new HashSet<>();
        }
        return noPermMembers;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The current year, scenario and period are read up front. doc collects the organization
        // to validate in the dimension branch and stays empty in every other branch.
        String propName = e.getProperty().getName();
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue(YEAR);
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue(SCENE);
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue(PERIOD);
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // 不影响后面取组织的属性，直接返回。
        if (PeriodSettingHelper.getProperties(null).contains(propName)) {
            // Grid cell changes, such as those made by refreshView and savePeriodManagerEntity,
            // use names in this property list and must not start a reload.
            return;
        }
        //相同值返回
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // The changed value is cast to DynamicObject; reselecting a member with the same id does
        // nothing.
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        if (newValue != null && oldValue != null && newValue.getLong(ID) == oldValue.getLong(ID)) {
            return;
        }
        //组织由空变为有值时直接返回
        if (newValue != null && oldValue == null && ENTITY.equals(propName)) {
            // This also covers getEntityRoot filling an empty field inside loadEntitymember, if
            // the model reports that change, so no second load starts.
            return;
        }
        if (MODEL.equals(propName)) {
            // When chooseBackModel is cached, the method returns before the try, so the flag stays
            // set. Otherwise all four dimensions are reset, and the flag is removed even if the
            // reset throws.
            if (this.getPageCache().get("chooseBackModel") != null) {
                return;
            }
            try {
                propertyChangedModelUse(new ArrayList<>(allKeys));
            } finally {
                this.getPageCache().remove("chooseBackModel");
            }
            //变更模型时，清除无权限组织ID缓存
            this.getPageCache().remove(key_noPermMembers);
            // 清除组织树分录
            this.getModel().deleteEntryData(treeentryentity);
        } else if (dimKeys.contains(propName)) {
            //使用返回值较多，为了防止干扰，建议单独使用此方法，但改变维度成员，请记得使用此方法。
            Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
            // A false result from propertyChangedDimUse stops all further handling, including the
            // reload.
            if (!isSureReturn) {
                return;
            }
            // With any of year, scenario or period empty, the organization is cleared and no tree
            // is built.
            if (getModel().getValue(YEAR) == null || getModel().getValue(SCENE) == null || getModel().getValue(PERIOD) == null) {
                getModel().setValue(ENTITY, null);
                return;
            }
            // 校验单据组织，财年-期间,
            DynamicObject entityOld = (DynamicObject) this.getModel().getValue(ENTITY);
            if (entityOld == null) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "PeriodSettingPlugin_22", "fi-bcm-formplugin"));
                this.getModel().setValue(ENTITY, null);
                return;
            }
            doc.add(entityOld);
            EntityVersioningUtil.filterVersionOrgTree(doc, // 组织
                    ((DynamicObject) this.getModel().getValue(MODEL)).getString(ID), // 模型
                    ((DynamicObject) this.getModel().getValue(YEAR)).getString(NUMBER), // 财年
                    ((DynamicObject) this.getModel().getValue(PERIOD)).getString(ID) // 期间
            );
            if (doc == null || doc.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "PeriodSettingPlugin_22", "fi-bcm-formplugin"));
                this.getModel().setValue(ENTITY, null);
                return;
            }
            // 过滤父组织被合并组织
            OrgServiceHelper.getMergeOrgListByParentDisable(doc,
                    ((DynamicObject) this.getModel().getValue(MODEL)).getString(ID), // 模型
                    ((DynamicObject) this.getModel().getValue(YEAR)).getString(NUMBER), // 财年
                    ((DynamicObject) this.getModel().getValue(PERIOD)).getString(ID), // 期间
                    null);
            if (doc == null || doc.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "PeriodSettingPlugin_22", "fi-bcm-formplugin"));
                this.getModel().setValue(ENTITY, null);
                return;
            }
            // 查找在此期间不参与合并的组织并提示
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, getModelId(), scenarioDy.getLong(ID), yearDy.getLong(ID),
                    periodDy.getLong(ID));
            // Only the first organization not merged in this period is named in the tip. With
            // parameter CM030 off, the organization is also cleared and the reload skipped; with
            // it on, handling goes on.
            if (noMerge != null && noMerge.size() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s,在此期间不参与合并。", "PeriodSettingPlugin_24", "fi-bcm-formplugin"),
                        noMerge.get(0).getString("name")));
                if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM030")) {
                    // 清理组织
                    getModel().setValue(ENTITY, null);
                    return;
                }

            }
        } else if (CSLSCHEME.equals(propName)) {
            //选择了方案默认的成员，需要把之前存本单使用的成员干掉。保存成员新的值。
            // 同时清理之前用户记忆保存的用户选择表中的【组织成员】字段。
            saveUserChangedCslscheme(newValue);
            //切换方案，组织的层级变动非常大，最好的只能把其给干掉了。
            getModel().setValue(ENTITY, null);

        } else if (ENTITY.equals(propName)) {
            //直接切换用户选择中的数据，但是又不影响方案机智。其他维度未填的，暂时不影响。
            savetUserSelectWhenOtherChange(ENTITY, new UserSelectModel());
        }
        // Each branch that reaches this point rebuilds the tree with the collapse cache cleared.
        loadEntitymember(true, false);
        // Only the dimension branch fills doc, and then the checked organization's name labels the
        // entity field; otherwise the first grid row's name is used.
        if (!doc.isEmpty()) {
            OrgUtils.dealNoMergeOrgList(doc, getModel());
            DynamicObject entity = (DynamicObject) this.getModel().getValue(ENTITY);
            entity.set(NAME, doc.get(0).getString(NAME));
            getView().updateView(ENTITY);
        } else {
            DynamicObject entity = (DynamicObject) this.getModel().getValue(ENTITY);
            DynamicObject entryRowEntity = this.getView().getControl(treeentryentity).getModel().getEntryRowEntity(treeentryentity, 0);
            if (entity != null && entryRowEntity != null) {
                entity.set(NAME, entryRowEntity.getString(NAME));
                this.getView().updateView(ENTITY);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(treeentryentity);
        int[] selecRows = treeEntryGrid.getSelectRows();
        // Refresh works with no selection; every other item needs at least one selected row.
        if (selecRows.length == 0 && !"refresh".equals(key)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "PeriodSettingPlugin_7", "fi-bcm-formplugin"));
            return;
        }
        boolean res = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");

        // The four open and close items also require model parameter CM012 to be on.
        if ((!res)
                && (key.equals("opendataperiod") || key.equals("closedataperiod") || key.equals("openadjustperiod") || key.equals("closeadjustperiod"))) {
            this.getView().showTipNotification(ResManager.loadKDString("使用期间管理功能需要开启系统参数，请联系管理员在系统参数-参数列表中进行开启。", "PeriodSettingPlugin_8", "fi-bcm-formplugin"));
            return;
        }

        // Data-period items act on datastatus and adjustment items on entrystatus; true opens and
        // false closes.
        switch (key) {
            case "opendataperiod":
                refreshView(treeEntryGrid, "datastatus", true, key);
                break;
            case "closedataperiod":
                refreshView(treeEntryGrid, "datastatus", false, key);
                break;
            case "openadjustperiod":
                refreshView(treeEntryGrid, "entrystatus", true, key);
                break;
            case "closeadjustperiod":
                refreshView(treeEntryGrid, "entrystatus", false, key);
                break;
            case "refresh":
                refreshData();
                break;
            default:
                break;
        }
    }

    private void rowClick(RowClickEvent evt) {
        TreeEntryGrid treeentry = this.getControl(treeentryentity);
        // The four items are enabled only while at least one row is selected.
        int[] selects = treeentry.getSelectRows();
        if (selects.length > 0) {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"opendataperiod", "closedataperiod",
                    "openadjustperiod", "closeadjustperiod"});
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"opendataperiod", "closedataperiod",
                    "openadjustperiod", "closeadjustperiod"});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Handles only the confirmation dialog opened by refreshView. Its return map holds the
        // choice under "data" and the action under "operationKey".
        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_confirm_copyhis")) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) {
                return;
            }
            // "data" must parse as an int. 1 applies the change to each selected row alone, 2 to
            // the organizations below them, and any other value only clears the cached action.
            int result = Integer.parseInt(returnData.get("data").toString());
            String operationKey = returnData.get("operationKey").toString();
            TreeEntryGrid treeentry = this.getControl(treeentryentity);
            int[] selects = treeentry.getSelectRows();
            // With no row selected, nothing is done and the cached action stays in the page cache.
            if (selects.length == 0) {
                return;
            }
            switch (result) {
                // Case 1 runs the same per-row checks and save as the direct path in refreshView.
                case 1:
                    for (int i : selects) {
                        savePeriodManagerEntity(i, this.getPageCache().get("selectButton_period"),
                                Boolean.parseBoolean(this.getPageCache().get("switch_period")), operationKey);
                    }
                    break;
                // Case 2 pools the organizations found for every selected row, filters them
                // together, then checks and writes each one in a single batch.
                case 2:
                    Long modelId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), MODEL));
                    Long sceneId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), SCENE));
                    Long yearId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), YEAR));
                    Long periodId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), PERIOD));
                    String yearNum = ((DynamicObject) this.getModel().getValue(YEAR)).getString(NUMBER);
                    DynamicObjectCollection orgs = new DynamicObjectCollection();
                    for (int i : selects) {
                        DynamicObject selectDyc = this.getModel().getEntryRowEntity(treeentryentity, i);
                        // For each selected row, the helper returns organizations found through
                        // its longnumber; all are pooled before the version and non-merge filters
                        // run.
                        DynamicObjectCollection orgChildren = PeriodSettingHelper.getOrgChildren(true, UserSelectUtil.getF7SelectId(this.getView(), MODEL), 0L, selectDyc.getString("longnumber"), true);
                        orgs.addAll(orgChildren);
                    }
                    //组织版本过滤
                    EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, yearNum, periodId);
                    //下级组织中过滤不合并组织
                    OrgServiceHelper.dealNoMergeOrgList(orgs, modelId, sceneId, yearId, periodId);
                    // The "Entity" number is left out of the status-record query.
                    Set<String> orgNumbers = new HashSet<>();
                    for (DynamicObject org : orgs) {
                        if (!"Entity".equals(org.getString(NUMBER))) {
                            orgNumbers.add(org.getString(NUMBER));
                        }
                    }
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add(SCENE, "=", sceneId);
                    qfBuilder.add(YEAR, "=", yearId);
                    qfBuilder.add(PERIOD, "=", periodId);
                    qfBuilder.add(MODEL, "=", modelId);
                    qfBuilder.add("orgnumber", "in", orgNumbers);
                    DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_periodmanageentity", "id,datastatus,entrystatus,executeaction,operator,optime,org.id,org.number,orgnumber", qfBuilder.toArray());
                    Map<String, DynamicObject> mcMap = new HashMap<>(docs.length);
                    for (DynamicObject dmc : docs) {
                        mcMap.put(dmc.getString("orgnumber"), dmc);
                    }
                    // The status key and direction written by refreshView before the dialog
                    // opened.
                    String key = this.getPageCache().get("selectButton_period");
                    boolean swichFlag = Boolean.parseBoolean(this.getPageCache().get("switch_period"));
                    Date time = TimeServiceHelper.now();
                    // New records and existing ones are collected separately and written with save
                    // and update respectively.
                    List<DynamicObject> dynamicUpdateList = new ArrayList<>(orgs.size());
                    List<DynamicObject> dynamicSaveList = new ArrayList<>(orgs.size());
                    String msg1 = ResManager.loadKDString("数据期间", "PeriodSettingPlugin_9", "fi-bcm-formplugin");
                    String msg2 = ResManager.loadKDString("调整分录期间", "PeriodSettingPlugin_10", "fi-bcm-formplugin");
                    // Names the data period or the adjustment period in the not-opened and
                    // no-change tips.
                    String message = key.equals("datastatus") ? msg1 : msg2;
                    // From here on, orgNumbers holds the numbers actually changed; this also skips
                    // an organization listed twice once it has been handled.
                    orgNumbers.clear();
                    StringBuilder sbr = new StringBuilder();
                    StringBuilder sb = new StringBuilder();
                    StringBuilder sbf = new StringBuilder();
                    boolean flag = true;
                    for (DynamicObject org : orgs) {
                        if (orgNumbers.contains(org.getString("number"))
                                || "Entity".equals(org.getString("number"))) {
                            continue;
                        }
                        // With a stored record, checks run in order. Closing when already B, or
                        // opening when already A, goes to sbf (no change needed); closing when C
                        // goes to sb (not yet opened). An exchange-rate org in an adjustment
                        // action is skipped with one tip. An adjustment action on an org whose
                        // datastatus is not A goes to sbr. Without a record, any close goes to sb
                        // and an adjustment open to sbr, so only a data-period open creates a
                        // record.
                        DynamicObject mc = null;
                        if (mcMap.containsKey(org.getString("number"))) {
                            mc = mcMap.get(org.getString("number"));
                            String status = mc.getString(key);
                            if (!swichFlag && "B".equals(status)) {
                                sbf.append(mc.getString("orgnumber")).append(" ");
                                continue;
                            } else if (swichFlag && "A".equals(status)) {
                                sbf.append(mc.getString("orgnumber")).append(" ");
                                continue;
                            } else if (!swichFlag && "C".equals(status)) {
                                sb.append(mc.getString("orgnumber")).append(" ");
                                continue;
                            }
                            if ("true".equals(org.getString("isexchangerate")) && "entrystatus".equals(key)) {
                                //独立汇率组织 不折叠、禁材能、勾选
                                if (flag) {
                                    flag = false;
                                    String msg = String.format(ResManager.loadKDString("%1$s中汇率管理不适用期间管理。", "PeriodSettingPlugin_11", "fi-bcm-formplugin"), mc.getString("orgnumber"));
                                    getView().showTipNotification(msg);
                                }
                                continue;
                            }

                            if ("entrystatus".equals(key) && !"A".equals(mc.get("datastatus"))) {
                                sbr.append(mc.getString("orgnumber")).append(" ");
                                continue;
                            }
                        } else {
                            if (!swichFlag) {
                                sb.append(org.getString("number")).append(" ");
                                continue;
                            } else if ("entrystatus".equals(key)) {
                                sbr.append(org.getString("number")).append(" ");
                                continue;
                            }
                        }
                        // Example: opening the data period for P at status A, Q at B and R with no
                        // record. P goes to sbf, Q's record is updated to A, and R gets a new
                        // record with datastatus A and executeaction A.
                        DynamicObject dyo;
                        if (!mcMap.containsKey(org.getString("number"))) {
                            dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
                            dyo.set(MODEL, modelId);
                            dyo.set(SCENE, sceneId);
                            dyo.set(YEAR, yearId);
                            dyo.set(PERIOD, periodId);
                            dyo.set("orgnumber", mc == null ? org.getString(NUMBER) : mc.getString("orgnumber"));
                        } else {
                            dyo = mc;
                        }
                        orgNumbers.add(org.getString(NUMBER));
                        if (dyo != null) {
                            // A data-period action moves entrystatus the same way, except for an
                            // exchange-rate org, which gets D; executeaction becomes A or B. An
                            // adjustment action sets entrystatus, keeps the stored datastatus, and
                            // sets executeaction to C when opening or D when closing.
                            if ("datastatus".equals(key)) {
                                dyo.set("datastatus", swichFlag ? "A" : "B");
                                if ("false".equals(org.getString("isexchangerate"))) {
                                    dyo.set("entrystatus", swichFlag ? "A" : "B");
                                } else {
                                    // 表示不可勾选
                                    dyo.set("entrystatus", "D");
                                }
                                dyo.set("executeaction", swichFlag ? "A" : "B");
                            } else {
                                dyo.set("entrystatus", swichFlag ? "A" : "B");
                                dyo.set("datastatus", mc == null ? "C" : mc.getString("datastatus"));
                                dyo.set("executeaction", swichFlag ? "C" : "D");
                            }
                            dyo.set("optime", time);
                            // optime is the one timestamp taken before the loop, so every record
                            // of the batch shares it.
                            dyo.set("operator", RequestContext.getOrCreate().getUserId());
                        }
                        if (mcMap.containsKey(org.getString("number"))) {
                            dynamicUpdateList.add(dyo);
                        } else {
                            dynamicSaveList.add(dyo);
                        }
                    }
                    boolean showFlag = false;
                    StringBuilder notificationMessage = new StringBuilder();
                    // Each non-empty skip list adds one localized message, in the order:
                    // adjustment needs the data period open, not yet opened, no change needed.
                    if (sbr.length() > 0) {
                        String message1 = ResManager.loadKDString("组织的数据期间已经关闭，不能单独打开分录期间,如需操作请先打开数据期间。", "PeriodSettingPlugin_12", "fi-bcm-formplugin");
                        notificationMessage.append(message1);
                        showFlag = true;
                    }
                    if (sb.length() > 0) {
                        String message1 = String.format(ResManager.loadKDString("组织的%s为未开启，不能直接关闭，如需关闭请先打开后再关闭。", "PeriodSettingPlugin_13", "fi-bcm-formplugin"), message);
                        notificationMessage.append(message1);
                        showFlag = true;
                    }
                    if (sbf.length() > 0) {
                        String message1;
                        if (swichFlag) {
                            message1 = String.format(ResManager.loadKDString("组织的%s已经打开，不需要再打开。", "PeriodSettingPlugin_14", "fi-bcm-formplugin"), message);
                        } else {
                            message1 = String.format(ResManager.loadKDString("组织的%s已经关闭，不需要再关闭。", "PeriodSettingPlugin_15", "fi-bcm-formplugin"), message);
                        }
                        notificationMessage.append(message1);
                        showFlag = true;
                    }
                    // Writes happen only after every organization is checked, so a batch ends in
                    // at most one save call and one update call.
                    if (dynamicSaveList.size() > 0) {
                        SaveServiceHelper.save(dynamicSaveList.toArray(new DynamicObject[0]));
                    }
                    if (dynamicUpdateList.size() > 0) {
                        SaveServiceHelper.update(dynamicUpdateList.toArray(new DynamicObject[0]));
                    }
                    // Mirrors the written statuses into the grid rows of the changed
                    // organizations, then redraws the grid.
                    refreshView(orgNumbers);
                    this.getView().updateView(treeentryentity);
                    // showFlag is true whenever a message was built. So any skipped org ends with
                    // a tip; the operation log is written only when some org was saved, and the
                    // cached action is removed either way.
                    if (notificationMessage.length() > 0) {
                        if (showFlag) {
                            if (!orgNumbers.isEmpty()) {
                                addOperationLog(operationKey, ResultStatusEnum.SUCCESS, getView());
                            }
                            this.getView().showTipNotification(notificationMessage.toString());
                            break;
                        } else {
                            this.getView().showSuccessNotification(notificationMessage.toString());
                        }
                    }
                    // Reached only when no organization was skipped with a message, so the log and
                    // success tip appear even if nothing was saved, for example when the pooled
                    // list was empty.
                    addOperationLog(operationKey, ResultStatusEnum.SUCCESS, getView());
                    break;
                default:
                    break;
            }
            // The cached action is cleared after every callback from this dialog that gets past
            // the null-data and empty-selection checks.
            this.getPageCache().remove("selectButton_period");
            this.getPageCache().remove("switch_period");
        }
    }

    /**
     * Sets the grid rows whose number is in the set to match what was saved, using the cached
     * status key and direction.
     */
    private void refreshView(Set<String> orgNumbers) {
        String key = this.getPageCache().get("selectButton_period");
        boolean swichFlag = Boolean.parseBoolean(this.getPageCache().get("switch_period"));
        int size = this.getModel().getEntryEntity(treeentryentity).size();
        int count = 0;
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(treeentryentity);
        // For each matching row, all rows with the same memberid are set, so an organization
        // listed in several rows is updated everywhere; each match scans the whole entry.
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (orgNumbers.contains(dynamicObject.getString("number"))) {
                for (int i = 0; i < size; i++) {
                    if (dynamicObject.get("memberid").equals(this.getModel().getValue("memberid", i))) {
                        count = i;
                        // Same mapping as the save paths. Data-period actions set datastatus and
                        // executeaction to A or B, and entrystatus only for non-exchange-rate
                        // orgs. Adjustment actions set entrystatus to A or B and executeaction to
                        // C or D.
                        if ("datastatus".equals(key)) {
                            this.getModel().setValue("datastatus", swichFlag ? "A" : "B", count);
                            if ("false".equals(dynamicObject.getString("isexchangerate"))) {
                                this.getModel().setValue("entrystatus", swichFlag ? "A" : "B", count);
                            }
                            this.getModel().setValue("executeaction", swichFlag ? "A" : "B", count);
                        } else {
                            this.getModel().setValue("entrystatus", swichFlag ? "A" : "B", count);
                            this.getModel().setValue("executeaction", swichFlag ? "C" : "D", count);
                        }
                        // Operator and time are read again for each row, so the shown time can
                        // differ slightly from the stored optime.
                        this.getModel().setValue("operator", RequestContext.getOrCreate().getUserId(), count);
                        this.getModel().setValue("optime", TimeServiceHelper.now(), count);
                    }
                }
            }
        }
    }

    /**
     * Starts an open or close action for the selected rows.
     */
    private void refreshView(TreeEntryGrid treeEntryGrid, String key, boolean flag, String operationKey) {
        int[] selecRows = treeEntryGrid.getSelectRows();
        boolean existUnitOrg = false;
        for (int i : selecRows) {
            // A selected row with isleaf "false" is a parent organization, so the action goes
            // through the confirmation dialog.
            if (this.getModel().getEntryRowEntity(treeentryentity, i).get("isleaf").equals("false")) {
                existUnitOrg = true;
                break;
            }
        }
        // The key and direction are cached before either branch because closedCallBack and
        // refreshView(Set), which savePeriodManagerEntity calls, both read them back from the page
        // cache.
        this.getPageCache().put("selectButton_period", key);
        this.getPageCache().put("switch_period", Boolean.toString(flag));
        if (existUnitOrg) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_confirm_copyhis");
            param.setCustomParam("operationKey", operationKey);
            // isOnlyEntity is passed when the only selected row is the "Entity" row.
            if (selecRows.length == 1 && "Entity".equals(this.getModel().getEntryRowEntity(treeentryentity, selecRows[0]).get("number"))) {
                param.setCustomParam("isOnlyEntity", "true");
            }
            param.setCaption(ResManager.loadKDString("操作确认", "PeriodSettingPlugin_17", "fi-bcm-formplugin"));
            param.setCloseCallBack(new CloseCallBack(this, "bcm_confirm_copyhis"));
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(param);
        } else {
            // 不包含 父组织的情况
            for (int i : selecRows) {
                savePeriodManagerEntity(i, key, flag, operationKey);
            }
            // The direct path clears the cache right after the loop; the dialog path clears it in
            // closedCallBack.
            this.getPageCache().remove("selectButton_period");
            this.getPageCache().remove("switch_period");
        }

    }

    /**
     * Applies one action to one grid row, persisting the status record and updating that row.
     */
    private void savePeriodManagerEntity(int selecRow, String key, boolean swichFlag, String operationKey) {
        DynamicObject dyc = this.getModel().getEntryRowEntity(treeentryentity, selecRow);
        if ("Entity".equals(dyc.getString(NUMBER))) {
            return;
        }
        // status is the row's current value in the column being acted on, datastatus or
        // entrystatus.
        String status = dyc.getString(key);
        String msg1 = ResManager.loadKDString("数据期间", "PeriodSettingPlugin_9", "fi-bcm-formplugin");
        String msg2 = ResManager.loadKDString("调整分录期间", "PeriodSettingPlugin_10", "fi-bcm-formplugin");
        String message = "datastatus".equals(key) ? msg1 : msg2;
        // Three cases skip the save: closing a column still at C, any adjustment action on an
        // exchange-rate org, and opening the adjustment period while datastatus is B or C.
        // closeFlag and openFlag make the first and third tips show once per plugin instance; the
        // exchange-rate tip repeats for each row.
        if ("C".equals(status) && !swichFlag) {
            if (!closeFlag) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未开启，不能直接关闭，如需关闭请先打开后再关闭。", "PeriodSettingPlugin_18", "fi-bcm-formplugin"), message));
                closeFlag = true;
            }
        } else if ("entrystatus".equals(key) && "true".equals(dyc.getString("isexchangerate"))) {
            this.getView().showTipNotification(ResManager.loadKDString("分录期间不适用于汇率管理。", "PeriodSettingPlugin_19", "fi-bcm-formplugin"));
        } else if (swichFlag && "entrystatus".equals(key) && ("B".equals(dyc.get("datastatus")) || "C".equals(dyc.get("datastatus")))) {
            if (!openFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("数据期间已经关闭或未开启，不能单独打开分录期间,如需操作请先打开数据期间。", "PeriodSettingPlugin_20", "fi-bcm-formplugin"));
                openFlag = true;
            }
        } else {
            Long modelId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), MODEL));
            // The org number is looked up by the row's memberid within the model. The status
            // record is found by that number plus the four dimension ids; the first match is
            // reused, otherwise a new record is built.
            DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number", new QFilter[]{new QFilter(MODEL, "=", modelId), new QFilter(ID, "=", dyc.getLong("memberid"))});
            String orgNumber = orgObject.getString(NUMBER);
            Set<String> orgNumbers = new HashSet<>();
            orgNumbers.add(orgNumber);
            Long sceneId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), SCENE));
            Long yearId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), YEAR));
            Long periodId = ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), PERIOD));
            QFBuilder qf = new QFBuilder();
            qf.add(SCENE, "=", sceneId);
            qf.add(YEAR, "=", yearId);
            qf.add(PERIOD, "=", periodId);
            qf.add(MODEL, "=", modelId);
            qf.add("orgnumber", "=", orgNumber);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_periodmanageentity", PeriodSettingHelper.getSelectAllStr(), qf.toArray());
            DynamicObject dyo;
            if (null != dynamicObjects && dynamicObjects.length > 0) {
                dyo = dynamicObjects[0];
            } else {
                dyo = BusinessDataServiceHelper.newDynamicObject("bcm_periodmanageentity");
                dyo.set(MODEL, ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), MODEL)));
                dyo.set(SCENE, ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), SCENE)));
                dyo.set(YEAR, ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), YEAR)));
                dyo.set(PERIOD, ConvertUtil.convertStrToLong(UserSelectUtil.getF7SelectId(this.getView(), PERIOD)));
                dyo.set("orgnumber", orgNumber);
            }
            Date time = TimeServiceHelper.now();
            // The record and the grid row get the same values. On a data-period action, an
            // exchange-rate org's record gets entrystatus D while its grid cell is left as it was.
            if ("datastatus".equals(key)) {
                dyo.set("datastatus", swichFlag ? "A" : "B");
                if ("false".equals(dyc.getString("isexchangerate"))) {
                    this.getModel().setValue("entrystatus", swichFlag ? "A" : "B", selecRow);
                    dyo.set("entrystatus", swichFlag ? "A" : "B");
                } else {
                    // 表示不可已勾选
                    dyo.set("entrystatus", "D");
                }
                dyo.set("executeaction", swichFlag ? "A" : "B");
                this.getModel().setValue("datastatus", swichFlag ? "A" : "B", selecRow);
                this.getModel().setValue("executeaction", swichFlag ? "A" : "B", selecRow);
            } else {
                dyo.set("entrystatus", swichFlag ? "A" : "B");
                dyo.set("datastatus", dyc.get("datastatus"));
                dyo.set("executeaction", swichFlag ? "C" : "D");
                this.getModel().setValue("entrystatus", swichFlag ? "A" : "B", selecRow);
                this.getModel().setValue("executeaction", swichFlag ? "C" : "D", selecRow);
            }
            dyo.set("optime", time);
            dyo.set("operator", RequestContext.getOrCreate().getUserId());
            // An existing record is updated and a new one saved. Each row saved this way writes
            // its own log entry and success tip, then refreshView updates every grid row with this
            // org number.
            if (null != dynamicObjects && dynamicObjects.length > 0) {
                SaveServiceHelper.update(new DynamicObject[]{dyo});
            } else {
                SaveServiceHelper.save(new DynamicObject[]{dyo});
            }
            addOperationLog(operationKey, ResultStatusEnum.SUCCESS, getView());
            refreshView(orgNumbers);
        }
    }

    /**
     * Writes an operation log entry for the four known actions and shows a tip made of the
     * localized action name followed by the status name.
     */
    private void addOperationLog(String operationKey, ResultStatusEnum statusEnum, IFormView formView) {
        String tipMsg = "";
        switch (operationKey) {
            case "opendataperiod":
                writeOperationLog(getOperationOpendataperiod(), statusEnum.getName());
                tipMsg = getOperationOpendataperiod();
                break;
            case "closedataperiod":
                writeOperationLog(getOperationClosedataperiod(), statusEnum.getName());
                tipMsg = getOperationClosedataperiod();
                break;
            case "openadjustperiod":
                writeOperationLog(getOperationOpenadjustperiod(), statusEnum.getName());
                tipMsg = getOperationOpenadjustperiod();
                break;
            case "closeadjustperiod":
                writeOperationLog(getOperationCloseadjustperiod(), statusEnum.getName());
                tipMsg = getOperationCloseadjustperiod();
                break;
            // An unknown key writes no log entry, and the tip is only the status name.
            default:
                break;
        }
        tipMsg += statusEnum.getName();
        // SUCCESS shows a success notification; any other status shows an error notification.
        if (statusEnum == ResultStatusEnum.SUCCESS) {
            formView.showSuccessNotification(tipMsg);
        } else {
            formView.showErrorNotification(tipMsg);
        }
    }
}
