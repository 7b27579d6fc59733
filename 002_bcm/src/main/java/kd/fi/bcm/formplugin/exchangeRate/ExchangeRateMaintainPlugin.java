/*
 * Maintains currency exchange rates for each model, scenario, year, period and rate plan, with the
 * plans shown as tree nodes and the rates as rows of an entry grid. The page cache holds the
 * working state: the focused plan, the selected row indexes, the ids loaded from the database, the
 * indexes of edited rows and a JSON snapshot of the grid. Before any navigation, that snapshot is
 * compared with the live grid to decide whether to offer a save. refreshEntryEntity rebuilds the
 * grid and resets the snapshot. When a period has no nonzero rates, copy pulls in the previous
 * period's rates and saves them. actionSave recomputes triangle rates, replaces the stored
 * records, updates the multidimensional store and logs added, changed and deleted rows, while
 * edits keep reciprocal rows (marked by fromid) in step with their originals.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ModelServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.sql.util.QCfilterUtils;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.graph.Edge;
import kd.fi.bcm.common.graph.ListDGraph;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 *汇率管理界面插件
 *
 */
public class ExchangeRateMaintainPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener,
        RowClickEventListener, CellClickListener, TreeNodeClickListener, EntryGridBindDataListener {

    /**
     * Shared logger; writeExportLog sends failures here instead of letting a logging error break
     * the export.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExchangeRateMaintainPlugin.class);
    //模型
    private static final String model = "model";
    //情景
    private static final String scene = "scenario";
    //会计年度
    private static final String year = "year";
    //期间
    private static final String period = "period";
    /**
     * The three dimension fields below the model; all must hold a member before the row toolbar
     * buttons are enabled, and initialize registers them as leaf-only single-member selectors.
     */
    private static final List<String> dimKeys = Lists.newArrayList(scene, year, period);
    /**
     * Key of the rate grid, reused as the page-cache key for the JSON snapshot of the grid;
     * getEntryEntityDataChange compares the live grid with that snapshot to decide whether to
     * offer a save.
     */
    private static final String entryentity = "entryentity";

    /**
     * Page-cache key for the plan node focused before the latest tree click or plan button click,
     * so a save confirmed afterwards can still write to the plan being left.
     */
    private String treeNode_CacheOldId = "focusnode_oldid";
    /**
     * Page-cache key for the id of the focused rate plan node; getFilter, checkPeriodIsOpen and
     * the plan buttons all read the plan from here.
     */
    private String treeNode_CacheId = "focusnodeid";
    //缓存系统汇率方案的id
    private String sysNode_CacheId = "sysnodeid";
    //汇率数据id集合
    private String source_rate = "sourcerate";
    //存储修改的行
    private String change_rowId = "changeid";

    /**
     * Copy of the edited row indexes taken when a save starts, read by writeDetailLog to tag rows
     * as modified and removed once the log is written.
     */
    private static final String CHANGE_DATA_INDEX = "change_data_index";
    /**
     * Byte-serialized grid rows as they stood when the save started, used as the new side of the
     * save log.
     */
    private static final String NEW_ENTRY_DATA_KEY = "new_entry_data_key";
    /**
     * Holds the whole stored rate records for the ids loaded into the grid, not only their ids.
     * They are read before the database changes, so writeDetailLog can tell added, changed and
     * deleted rows apart.
     */
    private static final String DATABASE_IDS_KEY = "database_ids_key";

    /**
     * These four return localized operation and status words written into operation log entries,
     * for example view with success when a plan node is opened.
     */
    public static String getOperationView() {
        return ResManager.loadKDString("查看", "ExchangeRateMaintainPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    public static String getOperationImport() {
        return ResManager.loadKDString("导入", "ExchangeRateMaintainPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    public static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "ExchangeRateMaintainPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }
    /**
     * Every rate column the grid edits: a beginning-of-year group and a period group, each with
     * its own ten numbered user-defined rates. getAllrateColumns appends the lowercased numbers of
     * any custom rate accounts the model has.
     */
    private String[] rateColumns = {"beginyear","boyaveragerate","boyuserdefinedrate","boyuserdefinedrate1",
            "boyuserdefinedrate2","boyuserdefinedrate3","boyuserdefinedrate4","boyuserdefinedrate5","boyuserdefinedrate6",
            "boyuserdefinedrate7","boyuserdefinedrate8","boyuserdefinedrate9","boyuserdefinedrate10","periodend","average",
            "userdefine","userdefinedrate1","userdefinedrate2","userdefinedrate3",
            "userdefinedrate4","userdefinedrate5","userdefinedrate6","userdefinedrate7","userdefinedrate8",
            "userdefinedrate9","userdefinedrate10"};

    /**
     * The rate columns written to the multidimensional store by saveOlap4Rows and tested by
     * checkHasRealData and copy. Model-specific custom columns only join through
     * getAllrateColumns.
     */
    private String[] rateColumns4Olap = {"beginyear","boyaveragerate","boyuserdefinedrate","periodend","average","userdefine"};

    /**
     * Fields copied one to one between grid rows and bcm_exchagerate records when loading, copying
     * and saving. A nonzero fromid links a reciprocal row to its original, and a non-empty
     * triangle marks a triangle-derived row.
     */
    private String[] allColumns = {"id","source","target","beginyear","boyaveragerate","boyuserdefinedrate","periodend","average","userdefine","precision","mutual","modifytime","modifier","fromid","triangle"};

    /**
     * Select list for loading stored rates; getSearchrateColumns appends the model's custom rate
     * columns. It includes source.id and target.id because copy matches rows across periods by
     * that pair.
     */
    private String searchColumns = "id,source.id,target.id,source.number,target.number,source.name,target.name,beginyear,boyaveragerate,boyuserdefinedrate,periodend,average,userdefine,precision,mutual,modifytime,modifier.id,modifier.name,fromid,triangle";

    /**
     * When true, actionSave shows no success notification. copy sets it and shows its own message
     * instead; the save confirmed before a dimension switch also sets it.
     */
    private boolean isCopy = false;
    private static final String IMPORT_CALLBACK = "import_callback";
    /**
     * Beginning-of-year columns whose editability for all rows follows the model parameter CM009
     * (editable when true). This is applied on opening and again on every grid bind.
     */
    private final static String[] BEGINRATE_TYPE={"beginyear","boyaveragerate","boyuserdefinedrate","boyuserdefinedrate1",
            "boyuserdefinedrate2","boyuserdefinedrate3","boyuserdefinedrate4","boyuserdefinedrate5","boyuserdefinedrate6",
            "boyuserdefinedrate7","boyuserdefinedrate8","boyuserdefinedrate9","boyuserdefinedrate10"};


    /**
     * Toolbar items that are enabled only while the model and all dimension fields have a member;
     * afterCreateNewData, filterChange and resetElementStatus toggle them.
     */
    private static final String[] btns = new String[] { "bar_addrow", "bar_delrow", "save" };

    /**
     * Registers listeners for the toolbar, the plan buttons, grid row and cell clicks, the
     * currency selectors and the plan tree. It then makes scenario, year and period single-member
     * selectors limited to leaf members.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap_entryentity");
        this.addClickListeners("source","target","btnadd","btnedit","btndel");
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryentity);
        entryGrid.addRowClickListener(this);
        entryGrid.addCellClickListener(this);

        BasedataEdit source = (BasedataEdit) getControl("source");
        source.addBeforeF7SelectListener(this);
        BasedataEdit target = (BasedataEdit) getControl("target");
        target.addBeforeF7SelectListener(this);

        TreeView tv = this.getControl("treeviewap");
        tv.addTreeNodeClickListener(this);

        Map<String, SingleF7TypeEnum>  map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * Before a currency selector opens, checkmodel requires a model and throws otherwise. The
     * caption and a close callback id are then set, so closedCallBack can write the picked member
     * into the current grid row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);

        checkmodel();

        switch (evt.getProperty().getName()) {
            case "source":
                evt.getFormShowParameter().setCaption(ResManager.loadKDString("原币", "ExchangeRateMaintainPlugin_4", "fi-bcm-formplugin", new Object[0]));
                evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "sourcef7"));
                break;
            case "target":
                evt.getFormShowParameter().setCaption(ResManager.loadKDString("目标币", "ExchangeRateMaintainPlugin_5", "fi-bcm-formplugin", new Object[0]));
                evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "targetf7"));
                break;
            default:
                break;
        }

    }

    /**
     * Throws KDBizException, which aborts the event being handled, when the page cache holds no
     * model id under KEY_MODEL_ID.
     */
    private void checkmodel() {
        String modelid = this.getPageCache().get("KEY_MODEL_ID");

        if (StringUtils.isEmpty(modelid)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。","ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * The data-bind listener is attached here, so entryGridBindData runs each time the grid is
     * bound.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryentity);
        entryGrid.addDataBindListener(this);
    }

    /**
     * Row index -1 applies the state to every row. After each bind, the beginning-of-year columns
     * are therefore editable across the grid exactly when CM009 is true for the current model.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        IFormView view = this.getView();

        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM009");
        if (isUpdateRate) {
            view.setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        } else {
            view.setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }
    }

    /**
     * Moves the current node into the old-node key before storing the clicked one, and sets
     * propName to entity. If the user then confirms a save, actionSave and Param.resetInfo use the
     * old node, so the edits land in the plan being left. With no unsaved edits it logs a view and
     * reloads the grid for the new plan.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        this.getPageCache().put(treeNode_CacheOldId, this.getPageCache().get(treeNode_CacheId));
        this.getPageCache().put(treeNode_CacheId, String.valueOf(evt.getNodeId()));
        this.getPageCache().put("propName", "entity");
        if (getEntryEntityDataChange()) {
            this.getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？","ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("treeNodeClick_save_confirm", this));

        } else {
            this.writeOperationLog(getOperationView(), getOperationStstusSuccess());
            refreshEntryEntity();
        }
    }

    /**
     * 数据行单击事件
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Stores the selected row indexes byte-serialized under selected; most row handlers treat
        // element 0 as the row being worked on.
        RowClickEventListener.super.entryRowClick(evt);
        int[] selected = ((EntryGrid)evt.getSource()).getSelectRows();
        this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(selected));
    }

    /**
     * Sets one row's enabled state for each named column. row is a zero-based index, which callers
     * derive from seq minus one.
     */
    private void setCellEnable(String[] columns, boolean enable, int row) {
        for (String property : columns) {
            FieldEdit fieldEdit = (FieldEdit) this.getView().getControl(property);
            fieldEdit.setEnable("", enable, row);
        }
    }

    /**
     * Re-applies row locks after each grid refresh. Original rows (fromid 0, empty triangle) keep
     * editable rates. Their currencies lock while mutual is on, because a reciprocal row was built
     * from them, and mutual stays locked until both currencies exist. Derived rows lose rate,
     * currency, precision and mutual editing and are grayed.
     */
    private void setAllEnable() {
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
        List<Integer> colorRow = new ArrayList<>();
        for (DynamicObject row : entryentitycolls) {
            // Double negation: this branch runs for rows with no fromid and an empty triangle,
            // that is rows entered by hand or imported.
            if (row.getLong("fromid") == 0L && !StringUtils.isNotEmpty(row.getString("triangle"))) {
                if (row.getBoolean("mutual")) {
                    setCellEnable(new String[] { "source", "target" }, false, row.getInt("seq")-1);
                }
                DynamicObject sourceObject = (DynamicObject)row.get("source");
                DynamicObject targetObject = (DynamicObject)row.get("target");
                if (sourceObject == null || targetObject == null) {
                    setCellEnable(new String[] { "mutual" }, false, row.getInt("seq")-1);
                    continue;
                }
                setCellEnable(new String[] { "mutual" }, true, row.getInt("seq")-1);
                continue;
            }
            // Reaching here means the row is reciprocal (fromid set) or triangle-derived, so its
            // values change only through the rows it comes from.
            setCellEnable(rateColumns, false, row.getInt("seq")-1);
            setCellEnable(new String[] { "source", "target","precision","mutual" }, false, row.getInt("seq")-1);
            colorRow.add(row.getInt("seq")-1);
        }
        EntryGrid control = this.getControl(entryentity);
        // setRowBackcolor takes a primitive array, so the collected indexes are copied out; an
        // empty array colors nothing.
        int[] rows = new int[colorRow.size()];
        for(int i = 0 ; i < rows.length;i++){
            rows[i] = colorRow.get(i);
        }
        control.setRowBackcolor("#e5e5e5",rows);
    }

    /**
     * Refreshes the grid view, then re-applies locks through setAllEnable. With true, the model's
     * current row first becomes the single cached selection, so later handlers act on it.
     */
    private void updateEntry(Boolean updateSelected) {
        if (updateSelected) {
            this.getPageCache().put("selected", ObjectSerialUtil
                    .toByteSerialized(new int[] { this.getModel().getEntryCurrentRowIndex(entryentity) }));
        }
        this.getView().updateView(entryentity);
        setAllEnable();
    }

    /**
     * Queues one client action of type u that changes a single cell. k names the grid, and the
     * field state carries row r, value v and field k. The value reaches the browser without
     * redrawing the whole grid.
     */
    private void updateCell(IClientViewProxy proxy, String entryKey, String propertyName, Object val, int i) {

        Map<String, Object> dataMap = new HashMap();
        dataMap.put("k", entryKey);
        Map<String, Object> state = new HashMap();
        state.put("r", i);
        state.put("v", val);
        state.put("k", propertyName);
        dataMap.put("fieldstates", Collections.singletonList(state));
        proxy.addAction("u", dataMap);
    }

    /**
     * Rounds every rate column of the row half-up to the given scale, addressing the row as seq
     * minus one. Example: 6.12345 at precision 2 becomes 6.12.
     */
    private void setRatePrecision(DynamicObject rowObj, int precision) {
        List<String> allRateColumns = getAllrateColumns(rateColumns);
        for (String property : allRateColumns) {
            this.getModel().setValue(property, rowObj.getBigDecimal(property).setScale(precision, RoundingMode.HALF_UP),
                    rowObj.getInt("seq") - 1);
        }
    }

    /**
     * Handles the plan buttons add, edit and delete. The button key is cached under
     * ratePlanOperate, so the same action can resume from confirmCallBack after the user answers
     * the save prompt. The current node is copied to the old-node key, so that save targets the
     * plan being left.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The currency fields are also registered for clicks in initialize, but they are not
        // buttons, so their clicks return here without action.
        if (!(evt.getSource() instanceof Button))
            return;
        checkmodel();
        // 主要以“新增方案”、“编辑方案”、“删除方案”三个按钮为主
        this.getPageCache().put(treeNode_CacheOldId, this.getPageCache().get(treeNode_CacheId));
        this.getPageCache().put("propName", "entity");
        this.getPageCache().put("ratePlanOperate",((Control)evt.getSource()).getKey());
        if (getEntryEntityDataChange()) {
            this.getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？","ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("ratePlanOperate_save_confirm", this));
        }else{
            ratePlanOperate();
        }
    }

    /**
     * Performs the cached plan action. Adding needs the model's system rate entity member. Edit
     * and delete refuse the preset plan whose id initRateTree cached. Delete also refuses a plan
     * that conversion settings reference or that holds rate data, then asks for confirmation,
     * answered under deleterate_confirm.
     */
    private void ratePlanOperate(){
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        switch(this.getPageCache().get("ratePlanOperate")){
            case "btnadd":
                if (checkRateEntity()) {
                    getView().showTipNotification(ResManager.loadKDString("请先进入【体系管理列表】升级体系。",
                            "ExchangeRateMaintainPlugin_8", "fi-bcm-formplugin", new Object[0]));

                    return;
                }
                // Id 0 tells the plan edit form that a new plan is being created.
                params.put("ids", 0L);
                openEditForm(params, OperationStatus.ADDNEW);
                break;
            case "btnedit":
                // The preset plan id is cached by initRateTree under sysnodeid when it meets the
                // node numbered RatePreset.
                if (this.getPageCache().get(treeNode_CacheId).equals(this.getPageCache().get(sysNode_CacheId))) {
                    getView().showTipNotification(ResManager.loadKDString("预置的汇率方案不允许编辑。",
                            "ExchangeRateMaintainPlugin_9", "fi-bcm-formplugin", new Object[0]));

                    return;
                }
                params.put("ids", Long.parseLong(this.getPageCache().get(treeNode_CacheId)));
                openEditForm(params, OperationStatus.EDIT);
                break;
            case "btndel":
                if (this.getPageCache().get(treeNode_CacheId).equals(this.getPageCache().get(sysNode_CacheId))) {
                    getView().showTipNotification(ResManager.loadKDString("预置的汇率方案不允许删除。",
                            "ExchangeRateMaintainPlugin_10", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if(isRateHaveReference(this.getPageCache().get(treeNode_CacheId))){
                    getView().showTipNotification(ResManager.loadKDString("当前汇率方案已被折算设置引用，不允许删除。",
                            "ExchangeRateMaintainPlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if(isRateHaveDatas(this.getPageCache().get(treeNode_CacheId))){
                    getView().showTipNotification(ResManager.loadKDString("已存在相关汇率数据，不允许删除。",
                            "ExchangeRateMaintainPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("确认删除当前汇率方案？",
                                "ExchangeRateMaintainPlugin_13", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleterate_confirm", this));
                break;
            default:
                break;
        }
    }
    /**
     * 校验是否创建体系
     * @return
     */
    private boolean checkRateEntity(){
        // True when the model has no system member whose long number is Entity!RateEntity; plans
        // cannot be added until the model is upgraded.
        QFilter qf = new QFilter("longnumber","=","Entity!RateEntity").and(model, "=", this.getModelId()).and("issysmember", "=", Integer.valueOf(1));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model", new QFilter[] { qf });
        return dy==null;
    }

    /**
     * The callback id equals the form id, so closedCallBack's bcm_exchangerateplan_edit case
     * handles the result of both add and edit.
     */
    private void openEditForm(Map<String, Object> params, OperationStatus status) {
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_exchangerateplan_edit");
        showForm("bcm_exchangerateplan_edit", params, closeCallBack, ShowType.Modal, status);
    }

    /**
     * Continues actions that were paused for a confirmation. The tree, dimension, plan and refresh
     * cases check the permission and save only on Yes. They then carry on with the paused action
     * either way, so answering No continues without saving.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();

        switch (callBackId) {
            case "deleterate_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    delelteExchangeRatePlan();
                }
                break;

            case "delete_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    deleterows();
                }
                break;
            //互算覆盖换算
            case "mutualcover_confirm":
                // The selected row is the one whose mutual box was just ticked while a reverse row
                // already existed.
                int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // On Yes the existing reverse row is removed and the index is corrected for
                    // the shift. A fresh reciprocal row is then inserted right after the source
                    // row.
                    int rowIndex = deleteRelateRow(selected[0]);
                    DynamicObject row = this.getModel().getEntryRowEntity(entryentity, rowIndex);
                    DynamicObject sourceObject = (DynamicObject)row.get("source");
                    DynamicObject targetObject = (DynamicObject)row.get("target");
                    if (sourceObject == null || targetObject == null) {
                        break;
                    }
                    insertRow(rowIndex, row, sourceObject, targetObject);
                } else {
                    // On No the mutual flag is reset inside beginInit and endInit, so
                    // propertyChanged does not react, and only that cell is redrawn.
                    this.getModel().beginInit();
                    this.getModel().setValue("mutual", Boolean.valueOf(false),selected[0]);
                    this.getModel().endInit();
                    this.getView().updateView("mutual",selected[0]);
                }
                break;
            case "close_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // When the period is closed the save is abandoned, and the return also keeps
                    // the form open.
                    if(!checkPeriodIsOpen()){
                        getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                                "ExchangeRateMaintainPlugin_14", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    actionSave(false);
                }
                this.getView().close();
                break;
            case "treeNodeClick_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // Permission check before the save; the dimension, plan and refresh
                    // confirmations below run the same check.
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    actionSave(true);
                }
                refreshEntryEntity();
                break;
            case "propertyChanged_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    // Suppresses actionSave's success notice for this save.
                    isCopy = true;
                    actionSave(true);
                }
                // Applies the dimension change that propertyChanged recorded in the cache, then
                // snapshots the reloaded grid as the new unchanged state.
                filterChange();
                this.getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
                break;
            case "ratePlanOperate_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    actionSave(true);
                }
                // Resumes the plan button action cached by click, whether or not a save was made.
                ratePlanOperate();
                this.getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
                break;
            case "refresh_save_confirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
                    actionSave(false);
                }
                refreshEntryEntity();
                break;
            default:
                break;
        }


    }
    /**
     * 删除汇率方案
     */
    private void delelteExchangeRatePlan(){
        // Deletes the focused plan in one transaction: the tree node, the entity member with the
        // same number, and its aggregation factor and member in the multidimensional store. Any
        // failure rolls everything back and shows a message instead of rethrowing. On success the
        // cached node is cleared, so initRateTree falls back to the preset plan.
        try (TXHandle tx = TX.required("bcm_delelteExchangeRatePlan")) {
            try {
                QFilter filter = new QFilter("id", "=", Long.parseLong(this.getPageCache().get(treeNode_CacheId)));
                QFilter[] filters = new QFilter[]{filter};
                DynamicObject ratePlan = QueryServiceHelper.queryOne("bcm_entitymembertree", "model.number,number", filters);
                // The plan number is the shared key for the member record and the multidimensional
                // member.
                String number = ratePlan.getString("number");
                DeleteServiceHelper.delete("bcm_entitymembertree", filters);
                QFilter filter2 = new QFilter("number", "=", number);
                DeleteServiceHelper.delete("bcm_entitymember", new QFilter[] { filter2 });

                OlapServiceHelper.dropAggFactor(ratePlan.getString("model.number"), DimTypesEnum.ENTITY.getNumber(), number,5, "Entity");
                OlapServiceHelper.dropDimensionMemberForce(ratePlan.getString("model.number"), DimTypesEnum.ENTITY.getNumber(), number);
                super.writeSuccessLog(ResManager.loadKDString("删除", "ExchangeRateMaintainPlugin_15", "fi-bcm-formplugin", new Object[0]), ratePlan.getString("number"));
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ExchangeRateMaintainPlugin_16", "fi-bcm-formplugin", new Object[0]));
                this.getPageCache().remove(treeNode_CacheId);
                refreshRateTree();
                refreshEntryEntity();
            } catch (Throwable e) {
                getView().showErrorNotification(ResManager.loadKDString("暂不支持删除维度成员。", "ExchangeRateMaintainPlugin_17", "fi-bcm-formplugin", new Object[0]));
                tx.markRollback();
            }
        }
    }

    /**
     * 检查汇率方案是否被引用
     */
    private boolean isRateHaveReference(Object rid){
        // Looks for conversion formulas or special rates whose exchangerate field points at the
        // plan; the plan id is read from the cached focused node.
        QFilter filter = new QFilter("exchangerate", "=", LongUtil.toLong(this.getPageCache().get(treeNode_CacheId)));
        return QueryServiceHelper.exists("bcm_basecvtformula",new QFilter[] {filter}) || QueryServiceHelper.exists("bcm_specialrate",new QFilter[] {filter});
    }
    /**
     * 检查是否存在相关的汇率数据
     */
    private boolean isRateHaveDatas(Object rid){
        // True when any stored rate record uses the focused plan as its entity.
        QFilter filter = new QFilter("entity", "=", LongUtil.toLong(this.getPageCache().get(treeNode_CacheId)));
        return QueryServiceHelper.exists("bcm_exchagerate",new QFilter[] {filter});
    }
    /**
     * 打开浮动层
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType, OperationStatus status) {
        // Opens a form with the given display style and status; custom parameters and the close
        // callback are set only when supplied.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setStatus(status);
        param.setFormId(formId);
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

    /**
     * 返回true 表示发生变化
     */
    private Boolean getEntryEntityDataChange() {
        // Compares the live grid's JSON with the snapshot taken at the last load or save. It
        // returns false, so no save is offered, when the period cannot be edited or when a
        // dimension or the plan is missing.
        if(!checkPeriodIsOpen()){
            return false;
        }
        String old = this.getPageCache().get(entryentity);
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
        return !old.equals(SerializationUtils.toJsonString(entryentitycolls));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        List<String> itemKeys = Lists.newArrayList("save", "btn_import", "bar_addrow", "bar_delrow");

        if (itemKeys.contains(key)) {
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), period);
            if (periodId == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择期间。",
                        "ExchangeRateMaintainPlugin_18", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if(!checkPeriodIsOpen()){
                getView().showTipNotification(ResManager.loadKDString("当前汇率方案的汇率期间未开启或已关闭，请前往期间管理选择汇率视图进行开启。",
                        "ExchangeRateMaintainPlugin_19", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }

        if ("close".equals(key)) {
            int is = BcmBasePluginUtil.checkPermission(this.getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), this.getView().getEntityId(), "4715a0df000000ac");
            if(getEntryEntityDataChange() && is!=0){
                getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？","ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("close_save_confirm", this));
            }else{
                this.getView().close();
            }
        } else {
            checkmodel();
        }
        if ("bar_addrow".equals(key)) {
            // A new row gets a global id at once, so it has an id for the save and the log before
            // it is stored. Its mutual cell stays locked until both currencies are chosen.
            int row = this.getModel().createNewEntryRow(entryentity);
            DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, row);
            rowObj.set("id", GlobalIdUtil.genGlobalLongId());
            setCellEnable(new String[] { "mutual" }, false, row);
            this.getPageCache().put("selected", ObjectSerialUtil
                    .toByteSerialized(new int[] { this.getModel().getEntryCurrentRowIndex(entryentity) }));
        } else if ("bar_delrow".equals(key)) {

            // Deletion needs both a grid selection and a cached selection whose first index is not
            // -1.
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String select = this.getPageCache().get("selected");
            if (StringUtils.isEmpty(select)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
            if (selected.length <= 0 || selected[0] == -1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                        "ExchangeRateMaintainPlugin_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            deleterows();
        } else if ("save".equals(key)) {
            actionSave(false);
        } else if ("btn_import".equals(key)) {
            // Import runs as an operation using the import plugin; the callback id makes
            // closedCallBack reload the grid afterwards.
            super.invokeOperation("bcm_exchagerate", ExchangeRateMaintainImportPlugin.class.getName(), ResManager.loadKDString("汇率管理","ExchangeRateMaintainPlugin_21", "fi-bcm-formplugin", new Object[0]), IMPORT_CALLBACK);

        } else if ("btn_export".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择记录","ExchangeRateMaintainPlugin_22", "fi-bcm-formplugin", new Object[0]));
                this.writeOperationLog(ResManager.loadKDString("导出","ExchangeRateMaintainPlugin_24", "fi-bcm-formplugin", new Object[0]), getOperationStstusFail());
                return;
            }
            // Collects the ids of the selected rows for the export filter and the rows themselves
            // for the export log. An export failure is logged as failed and wrapped in a
            // KDBizException asking to check the export template.
            long[] selectRowsId = new long[selectRows.length];
            List<DynamicObject> list = new ArrayList<>(16);

            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryentity, selectRows[i]);
                selectRowsId[i] = entryRowEntity.getLong("id");
                list.add(entryRowEntity);
            }
            try {
                super.exportData("bcm_exchagerate", new QFilter("id", "in", selectRowsId).toArray(),
                        ResManager.loadKDString("汇率管理导出", "ExchangeRateMaintainPlugin_48", "fi-bcm-formplugin", new Object[0]));
                writeExportLog(list, getOperationStstusSuccess());
            } catch (Exception e) {
                writeExportLog(list, getOperationStstusFail());
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！","ExchangeRateMaintainPlugin_23", "fi-bcm-formplugin", new Object[0])));
            }
        } else if ("btn_triangleratesetting".equals(key)) {
            showTriangleForm();
        } else if ("btn_triangleratecalc".equals(key)) {
            // true makes calcTriangleRate report its results to the user and write an operation
            // log.
            calcTriangleRate(true);
        } else if ("reflesh".equals(key)) {
            // With unsaved edits, refreshing asks first; refresh_save_confirm saves to the current
            // plan and dimensions, then reloads.
            if (getEntryEntityDataChange()) {
                this.getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？","ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("refresh_save_confirm", this));
            } else {
                refreshEntryEntity();
            }
        }
    }

    /**
     * Writes one log line per exported row in a single batch. Exceptions only go to logger, so a
     * logging problem does not fail the export.
     */
    private void writeExportLog(List<DynamicObject> list, String result) {
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        try {
            if (list.size() > 0) {
                List<String> listMsg = new ArrayList<>(16);
                list.forEach(dynamic -> getDetailMessage(allFields, dynamic, listMsg,
                        ResManager.loadKDString("导出","ExchangeRateMaintainPlugin_24", "fi-bcm-formplugin", new Object[0]), result));
                String operationName = ResManager.loadKDString("导出","ExchangeRateMaintainPlugin_24", "fi-bcm-formplugin", new Object[0]);
                OperationLogUtil.batchWriteOperationLog(getView(), operationName, listMsg, getModelId());
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 批量计算三角汇率
     * @param showmessage 是不是要日志提示
     */
    private void calcTriangleRate(boolean showmessage){
        // Computes triangle rates for each configured source and target pair of the model, in sort
        // order, against the rows currently in the grid. A pair can therefore use a rate produced
        // by an earlier pair. Failure reasons are collected; when showmessage is false, as in
        // actionSave, they are dropped silently.
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObject[] triangleBaseInfos = BusinessDataServiceHelper.load("bcm_trianglebaseinfo", "source,target", filter.toArray(),"sort");

        // With no configured pairs there is nothing to do and nothing is reported.
        if (triangleBaseInfos == null || triangleBaseInfos.length == 0) {
            return;
        }
        // 逐条处理
        List<String> failinfo = new ArrayList<>(10);
        for (int i = 0; i < triangleBaseInfos.length; i++) {
            doTriangleTran(triangleBaseInfos[i],failinfo);
        }
        if(showmessage){
            if(failinfo.size()==0){
                getView().showSuccessNotification(ResManager.loadKDString("已完成","ExchangeRateMaintainPlugin_25", "fi-bcm-formplugin", new Object[0]));
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算","ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("成功","ExchangeRateMaintainPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }else{
                StringBuilder message = new StringBuilder() ;
                failinfo.stream().forEach(s -> message.append(s).append("\r\n"));
                getView().showMessage(ResManager.loadKDString("三角汇率计算结果","ExchangeRateMaintainPlugin_27", "fi-bcm-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
                this.writeOperationLog(ResManager.loadKDString("三角汇率-计算","ExchangeRateMaintainPlugin_26", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("失败","ExchangeRateMaintainPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }
    /**
     * Derives one triangle rate. If the source process member has a lock currency, the rate goes
     * through it and replaces any existing source-to-target row. Otherwise an existing
     * hand-entered row is kept, and intermediate currencies are searched. One candidate is used
     * directly; several are narrowed to the lowest positive priority. Some missing legs add a
     * failure message, others end silently.
     */
    private void doTriangleTran(DynamicObject triangleBaseInfo,List<String> failinfo){
        // 获取原币的锁定币及原币、目标币编码
        Long sourceid = triangleBaseInfo.getLong("source_id");
        // Only lockcurr is needed from the source member; whether it is set decides the lock
        // branch.
        DynamicObject sourceProcess = BusinessDataServiceHelper.loadSingle(sourceid,"bcm_processmembertree","id,lockcurr");
        String sourcenumber = triangleBaseInfo.getString("source.number");
        String targetnumber = triangleBaseInfo.getString("target.number") ;

        DynamicObject defineRate = getDefineRateFromEntity(sourcenumber, targetnumber);
        if (sourceProcess.getDynamicObject("lockcurr")!=null) {
            //存在锁定汇率，优先转换
            String lockcurrNumber = sourceProcess.getString("lockcurr.number");

            // source到锁定列的汇率和锁定列到target的汇率
            DynamicObject lockRate1 = getDefineRateFromEntity(sourcenumber, lockcurrNumber);
            // Both legs must already be grid rows: source to lock currency, and lock currency to
            // target.
            DynamicObject lockRate2 = getDefineRateFromEntity(lockcurrNumber, targetnumber);

            if (lockRate1==null || lockRate2 == null) {
                failinfo.add(String.format(ResManager.loadKDString("%1$s 已锁定 %2$s 不存在 %3$s 到 %4$s 锁定方向的三角汇率","ExchangeRateMaintainPlugin_28", "fi-bcm-formplugin", new Object[0]),sourcenumber,lockcurrNumber,sourcenumber,targetnumber));
                return;
            }
            // 进行转换
            insertTriangleRate(lockRate1, lockRate2, defineRate, sourcenumber, targetnumber, true);

        } else {
            // 已存在非三角计算的汇率则不覆盖
            if (defineRate != null && StringUtil.isEmptyString(defineRate.getString("triangle"))) {
                // A row without triangle text was entered by hand, so it is kept over a computed
                // rate.
                failinfo.add(String.format(ResManager.loadKDString("%1$s到%2$s已经存在汇率，非锁定不覆盖","ExchangeRateMaintainPlugin_29", "fi-bcm-formplugin", new Object[0]), sourcenumber, targetnumber));
                return;
            }
            // 查找中间币
            List<String> mediumnumbers = getMediumNum(getAllSourceStartRate(sourcenumber), getAllTargetEndRate(targetnumber),
                    sourcenumber, targetnumber);
            // No intermediate currency links the pair in the grid, so no rate is produced and no
            // failure is recorded.
            if (null == mediumnumbers || mediumnumbers.size() == 0) {
                return;
            } else if (mediumnumbers.size() == 1) {
                // 只存在一个中间币
                String mediumnum = mediumnumbers.get(0);
                // With one candidate, both legs are looked up directly; if either is missing the
                // pair is skipped.
                DynamicObject rate1 = getDefineRateFromEntity(sourcenumber, mediumnum);
                DynamicObject rate2 = getDefineRateFromEntity(mediumnum, targetnumber);
                if (rate1 == null || rate2 == null) {
                    return;
                }
                // 通过中间币计算三角汇率
                insertTriangleRate(rate1, rate2, defineRate, sourcenumber, targetnumber, false);
            } else {
                // Narrows the candidates to children of TCF in this model with a priority above 0,
                // sorted ascending and limited to one, so the smallest positive priority wins.
                QFilter modelFilter = new QFilter("model", "=", getModelId());
                QFilter sourceFilter = new QFilter("parent.number", "=", "TCF");
                QFilter numberFilter = new QFilter("number", "in", mediumnumbers);
                QFilter priorityFilter = new QFilter("priority", ">", 0);
                QFilter currencyFilter = modelFilter.and(sourceFilter).and(numberFilter).and(priorityFilter);
                // 找到优先级最小的中间币
                DynamicObject[] currencys = BusinessDataServiceHelper.load("bcm_processmembertree",
                        "id,name,number,priority", new QFilter[] { currencyFilter }, "priority asc",
                        1);
                if (currencys == null || currencys.length == 0) {
                    failinfo.add(ResManager.loadKDString("存在多个中间币汇率，但没有指定优先级","ExchangeRateMaintainPlugin_30", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                String mediumnum = currencys[0].getString("number");
                DynamicObject rate1 = getDefineRateFromEntity(sourcenumber, mediumnum);
                DynamicObject rate2 = getDefineRateFromEntity(mediumnum, targetnumber);
                if (rate1 == null || rate2 == null) {
                    return;
                }
                insertTriangleRate(rate1, rate2, defineRate, sourcenumber, targetnumber, false);
            }
        }
    }

    /**
     * Builds a directed graph of currency numbers. Its edges are the grid rows leaving the source
     * currency and the rows entering the target currency. It returns whatever ListDGraph.visit
     * finds between the two numbers, and doTriangleTran uses each returned number as an
     * intermediate currency.
     */
    private static List<String> getMediumNum(List<DynamicObject> sourceDynamics,
                                             List<DynamicObject> targetDynamics, String srcCurrencyNum, String cvtCurrencyNum) {
        Set<String> nodeSet = new HashSet<>(10);
        sourceDynamics.stream().forEach(dy->{nodeSet.add(((DynamicObject)dy.get("source")).getString("number"));nodeSet.add(((DynamicObject)dy.get("target")).getString("number"));});
        targetDynamics.stream().forEach(dy->{nodeSet.add(((DynamicObject)dy.get("source")).getString("number"));nodeSet.add(((DynamicObject)dy.get("target")).getString("number"));});

        ListDGraph graph = new ListDGraph();
        for (String number : nodeSet) {
            graph.add(number);
        };
        sourceDynamics.stream().forEach(dy-> graph.add(new Edge(((DynamicObject)dy.get("source")).getString("number"),((DynamicObject)dy.get("target")).getString("number"))));
        targetDynamics.stream().forEach(dy-> graph.add(new Edge(((DynamicObject)dy.get("source")).getString("number"),((DynamicObject)dy.get("target")).getString("number"))));
        return graph.visit(srcCurrencyNum, cvtCurrencyNum);
    }

    /**
     * Writes the source-to-target triangle rate into the existing row or a new one. Each rate
     * column is normally the product of the two legs, at the larger of their precisions. When a
     * leg is itself a reciprocal row, its original row is used and the math divides instead.
     * Example: legs 0.14 (precision 4) and 7.8 (precision 2) give precision 4 and 0.14 × 7.8 =
     * 1.0920.
     */
    private void insertTriangleRate(DynamicObject rate, DynamicObject rate2, DynamicObject defineRate,
                                    String sourcenumber, String targetnumber,boolean lock){

        // With an empty operation, getReversionRow only returns a reverse row whose mutual flag is
        // set, that is the original a reciprocal leg was built from.
        DynamicObject rateRevert = getReversionRow(rate.getInt("seq") - 1, "");
        DynamicObject rateRevert2  = getReversionRow(rate2.getInt("seq") - 1, "");
        int precision = Math.max(rate.getInt("precision"), rate2.getInt("precision"));
        // Changes made between beginInit and endInit do not raise propertyChanged, so the computed
        // values are not handled as user edits or recorded as edited rows.
        getModel().beginInit();
        DynamicObject rowObj;
        if (defineRate == null) {
            int newrow = this.getModel().createNewEntryRow(entryentity);
            rowObj = this.getModel().getEntryRowEntity(entryentity, newrow);
            rowObj.set("id", GlobalIdUtil.genGlobalLongId());
        } else {
            rowObj = defineRate;
        }

        // Currencies are reloaded by number within this model: the source from the process member
        // tree and the target from the currency member tree, the same entities the two selectors
        // use.
        rowObj.set("source", BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number",
                new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("number", "=", sourcenumber) }));
        rowObj.set("target", BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
                new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("number", "=", targetnumber) }));

        List<String> allRateColumns = getAllrateColumns(rateColumns);
        for (String property : allRateColumns) {
            // Both legs are reciprocal rows whose originals run the opposite way. The rate is 1
            // divided by the product of the originals, or 0 if either original is 0.
            if(rate.getLong("fromid")!=0L && rateRevert!=null && rate2.getLong("fromid")!=0L && rateRevert2!=null) {
                rowObj.set(property, rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO)!=0 && rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO)!=0 ? BigDecimal.ONE
                        .divide(rateRevert.getBigDecimal(property).multiply(rateRevert2.getBigDecimal(property)), precision,RoundingMode.HALF_UP) : BigDecimal.ZERO );
            } else if(rate.getLong("fromid") == 0L && rate2.getLong("fromid")!=0L && rateRevert2!=null){
                rowObj.set(property, rateRevert2.getBigDecimal(property).compareTo(BigDecimal.ZERO)== 0 ? BigDecimal.ZERO : rate.getBigDecimal(property).divide(rateRevert2.getBigDecimal(property), precision,RoundingMode.HALF_UP));
            } else if(rate2.getLong("fromid") == 0L &&  rate.getLong("fromid")!=0L && rateRevert!=null){
                rowObj.set(property, rateRevert.getBigDecimal(property).compareTo(BigDecimal.ZERO)== 0 ? BigDecimal.ZERO : rate2.getBigDecimal(property).divide(rateRevert.getBigDecimal(property), precision,RoundingMode.HALF_UP));
            } else {
                rowObj.set(property, rate.getBigDecimal(property).multiply(rate2.getBigDecimal(property)).setScale(precision, RoundingMode.HALF_UP));
            }
        }
        rowObj.set("precision", precision);
        // Records the path, for example CNY -> USD -> HKD. A non-empty triangle is what marks the
        // row as derived for locking, cellClick and save.
        rowObj.set("triangle", rate.getDynamicObject("source").getString("number")+" -> "+rate.getDynamicObject("target").getString("number")
                +" -> "+rate2.getDynamicObject("target").getString("number"));
        // A lock-currency result overwrites the row, so a reverse row built from it no longer
        // matches. Mutual is cleared and the first row running from target to source is deleted.
        if (lock && rowObj.getBoolean("mutual")) {
            rowObj.set("mutual",false);
            DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
            for (DynamicObject temprow : entryentitycolls) {
                DynamicObject sourceObj = (DynamicObject)temprow.get("source");
                DynamicObject targetObj = (DynamicObject)temprow.get("target");
                if (sourceObj==null || targetObj == null) {
                    continue;
                }
                if (targetnumber.equals(sourceObj.getString("number"))
                        && sourcenumber.equals(targetObj.getString("number"))) {
                    this.getModel().deleteEntryRow(entryentity, temprow.getInt("seq")-  1);
                    break;
                }
            }
        }
        getModel().endInit();
        // false leaves the cached selection as it was.
        updateEntry(false);
    }

    /**
     * 查找原币到目标币的汇率行
     * @return
     */
    private DynamicObject getDefineRateFromEntity(String sourcenumber, String targetnumber) {
        // Returns the first grid row running from sourcenumber to targetnumber by member number,
        // skipping rows that lack a currency; null when there is none.
        DynamicObjectCollection rates = this.getModel().getEntryEntity(entryentity);
        for (int i = 0; i < rates.size(); i ++) {
            DynamicObject temprate = rates.get(i);
            DynamicObject sourceObj = (DynamicObject)temprate.get("source");
            DynamicObject targetObj = (DynamicObject)temprate.get("target");
            if (sourceObj==null || targetObj == null) {
                continue;
            }
            if (sourceObj.getString("number").equals(sourcenumber) && targetObj.getString("number").equals(targetnumber)) {
                return temprate;
            }
        }
        return null;
    }

    /**
     * 返回所有原币是source的数据
     * @param source
     * @return
     */
    private List<DynamicObject> getAllSourceStartRate(String source) {
        // Lists the grid rows whose source currency number equals source; rows missing either
        // currency are skipped.
        List<DynamicObject> result = new ArrayList<>(10);
        DynamicObjectCollection rates = this.getModel().getEntryEntity(entryentity);
        for (int i = 0; i < rates.size(); i ++) {
            DynamicObject temprate = rates.get(i);
            DynamicObject sourceObj = (DynamicObject)temprate.get("source");
            DynamicObject targetObj = (DynamicObject)temprate.get("target");
            if (sourceObj==null || targetObj == null) {
                continue;
            }
            if (sourceObj.getString("number").equals(source) && targetObj!=null) {
                result.add(temprate);
            }
        }
        return result;
    }
    /**
     * 返回所有目标币是target的数据
     * @param target
     * @return
     */
    private List<DynamicObject> getAllTargetEndRate(String target) {
        // Lists the grid rows whose target currency number equals target; rows missing either
        // currency are skipped.
        List<DynamicObject> result = new ArrayList<>(10);
        DynamicObjectCollection rates = this.getModel().getEntryEntity(entryentity);
        for (int i = 0; i < rates.size(); i ++) {
            DynamicObject temprate = rates.get(i);
            DynamicObject sourceObj = (DynamicObject)temprate.get("source");
            DynamicObject targetObj = (DynamicObject)temprate.get("target");
            if (sourceObj==null || targetObj == null) {
                continue;
            }
            if (targetObj.getString("number").equals(target) && sourceObj!=null) {
                result.add(temprate);
            }
        }
        return result;
    }

    /**
     * 校验期间状态
     * @return
     */
    private boolean checkPeriodIsOpen() {
        // Decides whether the selected period may be edited for the focused plan. A missing
        // dimension returns false, and a missing plan also shows a tip. When model parameter CM012
        // is false no status is checked and the answer is true. Otherwise the plan's data status
        // for the scenario, year and period decides.
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        if (sceneId == null || yearId == null || periodId == null) {
            return false;
        }
        String orgNodeId = this.getPageCache().get(treeNode_CacheId);
        if(StringUtils.isEmpty(orgNodeId)){
            getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。",
                    "ExchangeRateMaintainPlugin_64", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        long orgId = Long.parseLong(orgNodeId);
        DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number, model",new QFilter[]{new QFilter("id", "=",orgId)});

        long modelId = this.getModelId();
        // The isChangeModel flag set by propertyChanged is used once: right after a model switch,
        // the model is taken from the plan record rather than from getModelId.
        if (this.getPageCache().get("isChangeModel") != null) {
            modelId = orgObject.getLong("model");
            this.getPageCache().remove("isChangeModel");
        }

        boolean isopen = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM012");
        if(!isopen){
            return true;
        }
        String orgNumber = orgObject.getString("number");

        return checkPeriodStatus(modelId, orgNumber, Long.parseLong(sceneId), Long.parseLong(yearId), Long.parseLong(periodId),"datastatus");
    }

    /**
     * 显示三角汇率设置窗口
     */
    private void showTriangleForm(){
        // Opens the triangle rate settings for the current model in a modal window.
        String modelid = String.valueOf(this.getModelId());
        if(StringUtil.isEmptyString(modelid))
            throw new KDBizException(ResManager.loadKDString("请先选择体系。",
                    "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_trianglerate");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParam("modelid", this.getModelId());
        this.getView().showForm(formParameter);
    }

    /**
     * 保存
     */
    private void actionSave(boolean isLeave) {
        // 先计算三角汇率再保存
        calcTriangleRate(false);
        // 需要获取缓存数据
        DynamicObjectCollection rateColl = this.getModel().getEntryEntity(entryentity);
        // Saving runs in a fixed order. Triangle rates are recomputed, the log inputs are captured
        // before any database change, and the rows are validated and built. One transaction then
        // deletes the previously loaded records, inserts the current rows, updates the
        // multidimensional store and writes the log. On success the grid reloads, which also
        // resets the unchanged snapshot.
        saveCacheDataOfLog(rateColl);

        // 取出来的数据
        Set<String> sourceIDs = SerializationUtils.fromJsonString(this.getPageCache().get(source_rate), Set.class);
        Set<String> sourceIDsCopy = SerializationUtils.fromJsonString(this.getPageCache().get(source_rate), Set.class);
        Set<Integer> modifyRow = null;
        // Edited row indexes are copied to CHANGE_DATA_INDEX, so writeDetailLog can read them
        // after change_rowId is cleared.
        if (this.getPageCache().get(change_rowId)!=null) {
            modifyRow = SerializationUtils.fromJsonString(this.getPageCache().get(change_rowId), Set.class);
            this.getPageCache().put(CHANGE_DATA_INDEX, ObjectSerialUtil.toByteSerialized(modifyRow));
        }
        // 保存的数据
        Set<String> rateIDs = new HashSet<>();
        List<DynamicObject> entry = new ArrayList<>();
        int i = 0;
        String treeNodeId = this.getPageCache().get(treeNode_CacheId);
        // isLeave marks a save made while leaving a selection. When a plan node is being left, the
        // cache already holds the new tree node, so the node stored before the click is used instead.
        if (isLeave && "entity".equals(this.getPageCache().get("propName")) && this.getPageCache().get(treeNode_CacheOldId)!=null) {
            treeNodeId = this.getPageCache().get(treeNode_CacheOldId);
        }
        // Dimension ids come from the current selections. resetInfo then swaps in the previous
        // scenario, year, period or plan when the save is made while leaving that selection.
        Param param = new Param(UserSelectUtil.getF7SelectId(this.getView(), "model"),
                UserSelectUtil.getF7SelectId(this.getView(), "scenario"),
                UserSelectUtil.getF7SelectId(this.getView(), "year"),
                UserSelectUtil.getF7SelectId(this.getView(), "period"),treeNodeId, isLeave);
        param.resetInfo(this);
        DynamicObject user = getUser();
        int changeMutualRow = -1;
        // Rows whose rate columns are all zero or empty are skipped and, since the old records are
        // deleted, no longer exist afterwards. i counts only saved rows and serves both as eseq
        // and as the row number in validation messages.
        for (DynamicObject row : rateColl) {
            if (isSkipRow(row)) {
                continue;
            }
            boolean keepModifytime = false;
            Date modifytime = null;
            // Rows that were not edited keep their stored modifier and modification time; edited
            // rows get the current user and time.
            if (modifyRow== null || (modifyRow!=null && !modifyRow.contains(row.getInt("seq")-1))) {
                keepModifytime = true;
                modifytime = (Date) row.get("modifytime");
            } else {
                if (row.getBoolean("mutual") && row.getLong("fromid") == 0L) {
                    changeMutualRow = row.getInt("seq");
                }
            }
            // The first row missing a currency stops the whole save with a tip. This happens
            // before the transaction starts, so nothing is written.
            String msg = checkRow(row, i);
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
            rate.set("model", param.modelId);
            rate.set("scene", param.sceneid);
            rate.set("fy", param.fyId);
            rate.set("period", param.periodid);
            rate.set("entity", param.entityId);
            List<String> allRatAallColumns = getAllrateColumns(allColumns);
            for (String property : allRatAallColumns) {
                rate.set(property, row.get(property));
            }
            rate.set("modifier", changeMutualRow != i && keepModifytime ? row.get("modifier") : user);
            rate.set("modifytime", changeMutualRow != i && keepModifytime ? modifytime:TimeServiceHelper.now());
            //如果存在三角属性，则重新计算
            if (StringUtils.isNotEmpty(row.getString("triangle"))) {
                // Triangle rows are recomputed on every save, so they always carry the current
                // user and time.
                rate.set("modifier", user);
                rate.set("modifytime", TimeServiceHelper.now());
            }
            // eseq is the saved order; refreshEntryEntity and copy sort by it, so the grid keeps
            // its order after reloading.
            rate.set("eseq", i);
            entry.add(rate);
            String id = row.getString("id");
            rateIDs.add(id);

            i++;
        }

        // What remains in sourceIDs afterwards are ids that were loaded but are no longer in the
        // grid, i.e. deleted rows.
        Iterator<String> sourceSet = sourceIDs.iterator();
        while (sourceSet.hasNext()) {
            if (rateIDs.contains(sourceSet.next())) {
                sourceSet.remove();
            }
        }

        try (TXHandle tx = TX.required("bcm_actionSave")) {
            try {
                if (sourceIDs.size() > 0) {
                    // 从多维数据中删除已移除行的汇率
                    QFilter[] delFilter = { new QFilter("id", "in", LongUtil.toLongList(sourceIDs)) };
                    // The removed rows are loaded again for their currency numbers, which
                    // saveOlap4Rows needs to clear their values from the multidimensional store.
                    String selectFields = "source,source.number,target,target.number";
                    DynamicObject[] delArray = BusinessDataServiceHelper.load("bcm_exchagerate",selectFields, delFilter);
                    if (delArray.length > 0) {
                        DynamicObjectCollection delColl = new DynamicObjectCollection(delArray[0].getDynamicObjectType(), null);
                        for (DynamicObject deldy : delArray) {
                            delColl.add(deldy);
                        }
                        saveOlap4Rows(delColl, true, param);
                    }
                }

                if (sourceIDsCopy.size() > 0) {
                    // Deletes every record loaded for this view; the kept rows are written back
                    // below with their existing ids.
                    DeleteServiceHelper.delete("bcm_exchagerate", new QFilter[] { new QFilter("id", "in", LongUtil.toLongList(sourceIDsCopy)) });
                }



                if (entry.size() > 0) {
                    SaveServiceHelper.save(entry.toArray(new DynamicObject[0]));
                    // Reciprocal rows are saved to the database but not sent to the
                    // multidimensional store. removeIf runs after the save, so it only narrows the
                    // list passed to saveOlap4Rows.
                    entry.removeIf(e -> e.getLong("fromid") != 0);
                    saveOlap4Rows(entry, false, param);
                }
                // The saved ids become the loaded set for the next save's delete and compare
                // steps.
                this.getPageCache().put(source_rate, SerializationUtils.toJsonString(rateIDs));
                if (!isCopy) {
                    // Fewer saved ids than grid rows means isSkipRow dropped empty rows, which the
                    // message mentions.
                    if(rateColl.size() != rateIDs.size()){
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，已略过部分空行。",
                                "ExchangeRateMaintainPlugin_31", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功，已重新计算三角汇率。",
                                "ExchangeRateMaintainPlugin_32", "fi-bcm-formplugin", new Object[0]));
                    }


                }
                //清除记录的修改行
                this.getPageCache().remove(change_rowId);
                // Logs against the captured inputs, then marks conversion status for this model,
                // scenario, year and period through ConvertServiceHelper.
                writeDetailLog(getOperationStstusSuccess());
                ConvertServiceHelper.updateConvertStatusBatch(Long.valueOf(param.modelId), Long.valueOf(param.sceneid), Long.valueOf(param.fyId), Long.valueOf(param.periodid));
            } catch (Throwable e) {
                // On failure the save log is written with a failed result, the transaction is
                // rolled back and the error is rethrown, so the grid is not reloaded.
                writeDetailLog(getOperationStstusFail());
                this.getView().showErrorNotification(ResManager.loadKDString("内部异常!","ExchangeRateMaintainPlugin_33", "fi-bcm-formplugin", new Object[0]));
                tx.markRollback();
                throw e;
            }
        }
        refreshEntryEntity();
    }

    /**
     * 缓存输出日志的数据
     * @param rateColl
     */
    private void saveCacheDataOfLog(DynamicObjectCollection rateColl){
        // Captures the log inputs: the grid rows, and the stored records for the loaded ids under
        // the selected model, year, scenario and period. It must run before actionSave deletes
        // records, or the stored side would already be gone.
        this.getPageCache().put(NEW_ENTRY_DATA_KEY, ObjectSerialUtil.toByteSerialized(rateColl));
        String selectFields = "id,source,target,periodend,average,precision,userdefine";
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and(new QFilter("fy", "=", year.getLong("id")));
        qFilter.and(new QFilter("scene", "=", scenario.getLong("id")));
        qFilter.and(new QFilter("period", "=", period.getLong("id")));
        Set<String> loadedIds = SerializationUtils.fromJsonString(this.getPageCache().get(source_rate), Set.class);
        qFilter.and(new QFilter("id", "in", LongUtil.toLongList(loadedIds)));
        DynamicObject[] newData = BusinessDataServiceHelper.load("bcm_exchagerate",selectFields, qFilter.toArray());
        this.getPageCache().put(DATABASE_IDS_KEY, ObjectSerialUtil.toByteSerialized(newData));
    }
    /**
     * 记录保存的日志
     * @param result
     */
    private void writeDetailLog(String result) {
        // Builds the save log from the captured inputs. With no stored records, every grid row is
        // an addition. Otherwise a row whose id was stored is logged as modified only if its grid
        // index was edited. A row with a new id is an addition if checkVal finds values. Stored
        // ids no longer matched by any row are deletions.
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        List<String> list = new ArrayList<>(16);
        DynamicObjectCollection dynamicCollection = (DynamicObjectCollection) ObjectSerialUtil
                .deSerializedBytes(getPageCache().get(NEW_ENTRY_DATA_KEY));
        DynamicObject[] newData = (DynamicObject[]) ObjectSerialUtil
                .deSerializedBytes(getPageCache().get(DATABASE_IDS_KEY));
        List<String> sourceIdlist = new ArrayList<>(16);
        if (newData.length > 0) {
            for (DynamicObject dynamicObject : newData) {
                sourceIdlist.add(dynamicObject.getString("id"));
            }
        }
        List<String> excuteId = new ArrayList<>(16);
        for (int i = 0;i< dynamicCollection.size();i++) {
            DynamicObject dynamic = dynamicCollection.get(i);
            String id = dynamic.getString("id");
            if (sourceIdlist.isEmpty()) {
                getDetailMessage(allFields, dynamic, list, ResManager.loadKDString("新增","ExchangeRateMaintainPlugin_34", "fi-bcm-formplugin", new Object[0]), result);
            } else if (sourceIdlist.contains(id)) {
                excuteId.add(id);
                String changeIndexStr = this.getPageCache().get(CHANGE_DATA_INDEX);
                if (!StringUtils.isEmpty(changeIndexStr)) {
                    // i is the row's position in the whole grid, skipped rows included, matching
                    // the indexes collected in change_rowId.
                    Set<Integer> changeIndex = (Set<Integer>) ObjectSerialUtil.deSerializedBytes(changeIndexStr);
                    if (changeIndex.contains(i)) {
                        getDetailMessage(allFields, dynamic, list, ResManager.loadKDString("修改","ExchangeRateMaintainPlugin_35", "fi-bcm-formplugin", new Object[0]), result);
                    }
                }
            } else {
                // 有值存新增，没有值忽略
                if (checkVal(dynamic)) {
                    getDetailMessage(allFields, dynamic, list, ResManager.loadKDString("新增","ExchangeRateMaintainPlugin_34", "fi-bcm-formplugin", new Object[0]), result);
                }
            }
        }
        // Stored ids matched by a grid row are dropped, leaving only the ones logged as deleted.
        sourceIdlist.removeAll(excuteId);
        if (newData.length > 0) {
            for (DynamicObject dynamicObject : newData) {
                String id = dynamicObject.getString("id");
                if (sourceIdlist.contains(id)) {
                    getDetailMessage(allFields, dynamicObject, list, ResManager.loadKDString("删除","ExchangeRateMaintainPlugin_15", "fi-bcm-formplugin", new Object[0]), result);
                }
            }
        }
        this.getPageCache().remove(CHANGE_DATA_INDEX);
        String operationName = ResManager.loadKDString("保存","ExchangeRateMaintainPlugin_36", "fi-bcm-formplugin", new Object[0]);
        if (list.size() > 0) {
            OperationLogUtil.batchWriteOperationLog(this.getView(), operationName, list, this.getModelId());
        }
    }

    /**
     * Adds up the signs of the period-end, average and user-defined rates and requires a positive
     * total. Example: 7.1, 0 and 0 give 1 + 0 + 0 = 1, so the row is logged as added.
     */
    private boolean checkVal(DynamicObject dy) {
        BigDecimal periodend = dy.getBigDecimal("periodend").stripTrailingZeros();
        BigDecimal average = dy.getBigDecimal("average").stripTrailingZeros();
        BigDecimal userdefine = dy.getBigDecimal("userdefine").stripTrailingZeros();
        return periodend.compareTo(BigDecimal.ZERO) + average.compareTo(BigDecimal.ZERO)
                + userdefine.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * 拼接日志信息
     * @param allFields 所有属性
     * @param dynamic 实体
     * @param list 日志集合
     * @param op 操作
     */
    private void getDetailMessage(Map<String, IDataEntityProperty> allFields, DynamicObject dynamic, List<String> list,
                                  String op, String result) {
        // Appends one log line: the operation, the source and target captions with member names,
        // then period-end, average, user-defined and precision with their captions, and finally
        // the result. Captions and names use the zh_CN values whatever the user's locale; a
        // missing currency leaves a blank.
        StringBuilder sb = new StringBuilder();
        // 新增：
        sb.append(op).append('：');
        // 原币
        DynamicObject sourceTmp = dynamic.getDynamicObject("source");
        String sourceTitle = allFields.get("source").getDisplayName().getLocaleValue_zh_CN();
        sb.append(sourceTitle).append(" ");
        if (sourceTmp != null) {
            OrmLocaleValue source = (OrmLocaleValue) sourceTmp.get("name");
            sb.append(source.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        // ->
        sb.append(" -> ");
        // 目标币
        DynamicObject targetTmp = dynamic.getDynamicObject("target");
        String targetTitle = allFields.get("target").getDisplayName().getLocaleValue_zh_CN();
        sb.append(targetTitle).append(" ");
        if (targetTmp != null) {
            OrmLocaleValue target = (OrmLocaleValue) targetTmp.get("name");
            sb.append(target.getLocaleValue_zh_CN());
        } else {
            sb.append(" ");
        }
        sb.append("，");
        // 期末
        String periodend = dynamic.getBigDecimal("periodend").stripTrailingZeros().toPlainString();
        // stripTrailingZeros and toPlainString turn 7.1000 into 7.1 without exponent notation.
        String periodendTitle = allFields.get("periodend").getDisplayName().getLocaleValue_zh_CN();
        sb.append(periodendTitle).append(" ").append(periodend).append('，');
        // 平均价
        String average = dynamic.getBigDecimal("average").stripTrailingZeros().toPlainString();
        String averageTitle = allFields.get("average").getDisplayName().getLocaleValue_zh_CN();
        sb.append(averageTitle).append(" ").append(average).append('，');
        // 自定义
        String userdefine = dynamic.getBigDecimal("userdefine").stripTrailingZeros().toPlainString();
        String userdefineTitle = allFields.get("userdefine").getDisplayName().getLocaleValue_zh_CN();
        sb.append(userdefineTitle).append(" ").append(userdefine).append("，");
        // 精度
        String precision = dynamic.getBigDecimal("precision").stripTrailingZeros().toPlainString();
        String precisionTitle = allFields.get("precision").getDisplayName().getLocaleValue_zh_CN();
        sb.append(precisionTitle).append(" ").append(precision);

        sb.append("，").append(result);
        list.add(sb.toString());

    }

    /**
     * Requires a model and ignores header clicks. On derived rows it caches the row as selected
     * and refuses edits to any field key other than 0. For currency cells it blocks rows with
     * mutual on; otherwise it narrows the selector. Source is limited to TCF children in the
     * process member tree, and target to leaf currency members other than CNone, EC and PC, both
     * within dimension permission.
     */
    @Override
    public void cellClick(CellClickEvent evt) {

        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtil.isEmptyString(modelid))
            throw new KDBizException(ResManager.loadKDString("请先选择体系。",
                    "ExchangeRateMaintainPlugin_6", "fi-bcm-formplugin", new Object[0]));
        QFilter modelFilter = new QFilter("model", "=", modelid);
        // A negative row index means no data row was clicked, so nothing happens.
        if (evt.getRow() < 0) {
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, evt.getRow());
        if (row == null) {
            return;
        }
        if ((row.getLong("fromid") != 0L || StringUtils.isNotEmpty(row.getString("triangle")))
                && !"0".equals(evt.getFieldKey())) {
            this.getPageCache().put("selected",
                    ObjectSerialUtil.toByteSerialized(new int[] { evt.getRow() }));
            this.getView().showTipNotification(ResManager.loadKDString("不可修改互算或三角计算得到的汇率值。",
                    "ExchangeRateMaintainPlugin_37", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        switch (evt.getFieldKey()) {
            case "source":
                if (row.getBoolean("mutual")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。",
                            "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                modelFilter = getDimPermissonFilter(modelid, "bcm_processmembertree");
                BasedataEdit source = (BasedataEdit) this.getControl("source");
                QFilter sourceFilter = new QFilter("parent.number", "=", "TCF");
                source.setQFilter(modelFilter.and(sourceFilter));
                break;
            case "target":
                if (row.getBoolean("mutual")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前汇率记录已互算得到其他汇率记录，不可修改当前汇率记录的原币和目标币。",
                            "ExchangeRateMaintainPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                modelFilter = getDimPermissonFilter(modelid, "bcm_currencymembertree");
                BasedataEdit target = (BasedataEdit) this.getControl("target");
                QFilter targetFilter = new QFilter("isleaf", "=", "1");
                QFilter filter = new QFilter("number", "not in", new String[] {"CNone","EC","PC" });
                target.setQFilter(modelFilter.and(targetFilter).and(filter));
                break;
            case "mutual":
                DynamicObject sourceObject = (DynamicObject)row.get("source");
                DynamicObject targetObject = (DynamicObject)row.get("target");
                if (sourceObject == null || targetObject == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("原币或目标币为空，不可执行汇率互算。",
                                    "ExchangeRateMaintainPlugin_39", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Double clicks are not used.
     */
    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    /**
     * Starts from the model filter. When a dimension of this model uses entityid as its member
     * form, it adds the permission filter SingleMemberF7Util returns for that dimension; otherwise
     * only the model filter applies.
     */
    private QFilter getDimPermissonFilter(String modelid, String entityid) {
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(modelid));
        QFilter filter = new QFilter("memberform", "=", entityid);
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,memberform",
                new QFilter[] { modelFilter, filter });
        if (dimObj != null) {
            QFilter permissonFilter = SingleMemberF7Util.getPermissonFilter(entityid, dimObj.getLong("id"), modelid);
            if (permissonFilter != null) {
                modelFilter = modelFilter.and(permissonFilter);
            }
        }
        return modelFilter;
    }

    /**
     * 浮动弹窗 回调选择的返回值
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Receives popup results. Picked currencies are written to the model's current row by
        // primary key after clearing isCurrencyActive, so propertyChanged runs checkAndSave on
        // them. A saved plan refreshes the tree; a new plan is also focused and clicked so its
        // rates load. An import reloads the grid.
        super.closedCallBack(evt);
        switch (evt.getActionId()) {
            case "sourcef7":
                ListSelectedRowCollection rows = ((ListSelectedRowCollection) evt.getReturnData());
                if (rows == null || rows.size() <= 0) {
                    return;
                }
                this.getPageCache().remove("isCurrencyActive");
                // 赋值
                this.getModel().setItemValueByID("source", rows.get(0).getPrimaryKeyValue(),
                        this.getModel().getEntryCurrentRowIndex(entryentity));
                break;
            case "targetf7":

                rows = ((ListSelectedRowCollection) evt.getReturnData());
                if (rows == null || rows.size() <= 0) {
                    return;
                }
                this.getPageCache().remove("isCurrencyActive");
                // 赋值
                this.getModel().setItemValueByID("target", rows.get(0).getPrimaryKeyValue(),
                        this.getModel().getEntryCurrentRowIndex(entryentity));
                break;

            case "bcm_exchangerateplan_edit":
                // The plan form returns its operation status; null means it closed without saving.
                Object status = evt.getReturnData()== null ? null : evt.getReturnData();
                if (status != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ExchangeRateMaintainPlugin_40", "fi-bcm-formplugin", new Object[0]));
                    refreshRateTree();
                    if (OperationStatus.ADDNEW.equals(status)) {
                        TreeView tv = this.getControl("treeviewap");
                        // The new plan is taken to be the one with the highest dseq.
                        String nodeid = getLastRatePlan().getString("id");
                        this.getPageCache().put(treeNode_CacheId, nodeid);
                        tv.focusNode(new TreeNode("", nodeid, ""));
                        tv.treeNodeClick("root", nodeid);
                    }
                }
                break;

            case IMPORT_CALLBACK:
                refreshEntryEntity();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the selected row after a currency change. If source equals target, or another row
     * has the same pair, the field is set back to the cached old value and a message explains why.
     * isCurrencyActive is set first, so the propertyChanged raised by that restore does not call
     * this method again.
     */
    private void checkAndSave(String entity,Object key){
        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
        this.getPageCache().put("isCurrencyActive", "true");
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
        DynamicObject sourceObject = (DynamicObject)row.get("source");
        DynamicObject targetObject = (DynamicObject)row.get("target");
        if (sourceObject == null || targetObject == null) {
            return;
        }
        // Currencies are compared by member number, so USD against USD counts as the same.
        if (sourceObject.getString("number").equals(targetObject.getString("number"))) {
            this.getModel().setValue(entity, this.getPageCache().get("f7oldvalue"), selected[0]);
            updateEntry(false);
            this.getView().showMessage(
                    ResManager.loadKDString("原币和目标币不可相同，请选择其他成员后重试。",
                            "ExchangeRateMaintainPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkRepetition(sourceObject.getLong("id"), targetObject.getLong("id"), selected[0])) {
            this.getModel().setValue(entity, this.getPageCache().get("f7oldvalue"), selected[0]);
            updateEntry(false);
            this.getView().showMessage(
                    ResManager.loadKDString("已存在相同的记录，请选择其他成员后重试。",
                            "ExchangeRateMaintainPlugin_42", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        updateEntry(true);
    }
    /**
     * 检测原币和目标币是否存在
     *
     * @param sourceid
     * @param targetid
     * @return
     */
    private Boolean checkRepetition(Long sourceid, Long targetid, int currentrow) {
        // True when a row other than currentrow has the same source and target ids; the current
        // row is recognised by seq equal to currentrow + 1.
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
        for (DynamicObject rowObj : entryentitycolls) {
            DynamicObject sourceObj = (DynamicObject)rowObj.get("source");
            DynamicObject targetObj = (DynamicObject)rowObj.get("target");
            if (sourceObj == null || targetObj == null) {
                continue;
            }
            if (sourceid.equals(sourceObj.getLong("id"))
                    && targetid.equals(targetObj.getLong("id")) && (currentrow + 1 != rowObj.getInt("seq"))) {
                return true;
            }
        }
        return false;
    }
    /**
     * 通过行号获取逆转的行
     * @param rowIndex
     * @return
     */
    private DynamicObject getReversionRow(int rowIndex, String operation) {
        // Finds the row whose currencies are swapped relative to rowIndex. insertMutual accepts
        // any such row, deleteRelateRow also accepts one with fromid 0, and deleterows also
        // accepts one with fromid set. Otherwise, as with an empty operation, only a row with
        // mutual on qualifies. Returns null if rowIndex lacks a currency or nothing matches.
        DynamicObject row = this.getModel().getEntryRowEntity(entryentity, rowIndex);
        DynamicObject sourceObject = (DynamicObject)row.get("source");
        DynamicObject targetObject = (DynamicObject)row.get("target");

        if (sourceObject == null || targetObject == null) {
            return null;
        }
        DynamicObjectCollection entryentitycolls = this.getModel().getEntryEntity(entryentity);
        for (DynamicObject rowObj : entryentitycolls) {
            DynamicObject sourceObj = (DynamicObject)rowObj.get("source");
            DynamicObject targetObj = (DynamicObject)rowObj.get("target");


            if (sourceObj == null || targetObj == null) {
                continue;
            }
            Boolean flag = Objects.nonNull(operation) && "insertMutual".equals(operation) ? true : false;
            Boolean flag2 = Objects.nonNull(operation) && "deleteRelateRow".equals(operation) ? true : false;
            // Numbers are compared crosswise, so for a USD -> CNY row this matches a CNY -> USD
            // row.
            if (sourceObject.getString("number").equals(targetObj.getString("number"))
                    && targetObject.getString("number").equals(sourceObj.getString("number"))
                    && (flag || (flag2 && rowObj.getLong("fromid") == 0L) || rowObj.getBoolean("mutual") || (Objects.nonNull(operation) && "deleterows".equals(operation) && rowObj.getLong("fromid") != 0L))) {
                return rowObj;
            }
        }

        return null;
    }

    /**
     * On opening, restores the user's last dimension choices, builds the plan tree and loads
     * rates. When no nonzero rate exists, the previous period is copied. Row buttons are disabled,
     * then enabled again only when every dimension has a member.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(dimKeys, true);
        refreshRateTree();
        DynamicObject[] result = refreshEntryEntity();
        resetElementStatus(true);

        if (!checkHasRealData(result)) {
            copy();
        }

        boolean isUpdateRate = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM009");
        if (isUpdateRate) {
            getView().setEnable(Boolean.TRUE, -1, BEGINRATE_TYPE);
        } else {
            getView().setEnable(Boolean.FALSE, -1, BEGINRATE_TYPE);
        }

        this.getView().setEnable(false, btns);
        for (String dimKey : dimKeys) {
            String id = UserSelectUtil.getF7SelectId(this.getView(), dimKey);
            if (StringUtils.isEmpty(id)) {
                return;
            }
        }
        this.getView().setEnable(true, btns);
    }

    /**
     * Fills the tree with the model's exchange-rate plans under a root node, skipping the
     * RateEntity member. The RatePreset plan's id is cached as the preset plan and, when no node
     * is focused yet, becomes the focused plan. Nothing is built when no model id is cached.
     */
    private void initRateTree(TreeView tv) {

        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId != null) {
            QFilter filter1 = new QFilter(model, "=", LongUtil.toLong(modelId));
            QFilter filter2 = new QFilter("isexchangerate", "=", true);
            DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_entitymembertree",
                    "id,name,number", new QFilter[] { filter1, filter2 });
            TreeNode root = new TreeNode("", "root", "");
            TreeNode defaultNode = null;
            for (DynamicObject dd : dcs) {
                if ("RateEntity".equals(dd.getString("number")))
                    continue;
                TreeNode Node = new TreeNode("root", dd.getString("id"), dd.getString("name"));
                if ("RatePreset".equals(dd.getString("number"))) {
                    String nodeId = this.getPageCache().get(treeNode_CacheId);
                    if (nodeId == null) {
                        defaultNode = Node;
                        nodeId = dd.getString("id");
                    } else {
                        defaultNode = new TreeNode("", nodeId, "");
                    }
                    this.getPageCache().put(treeNode_CacheId, nodeId);
                    this.getPageCache().put(sysNode_CacheId, dd.getString("id"));
                }
                root.addChild(Node);
            }
            root.setIsOpened(true);
            tv.addNode(root);

            tv.focusNode(defaultNode);
        }
    }

    /**
     * Newest plan by highest dseq; used right after a plan is created.
     */
    private DynamicObject getLastRatePlan() {
        QFilter filter1 = new QFilter(model, "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
        QFilter filter2 = new QFilter("isexchangerate", "=", true);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree",
                "id,dseq", new QFilter[] { filter1, filter2 }, "dseq desc");
        return dcs.get(0);
    }

    /**
     * 刷新汇率数据树型结构
     */
    private void refreshRateTree() {
        // Clears and rebuilds the tree; initRateTree keeps the cached focused node when there is
        // one.
        TreeView tv = this.getControl("treeviewap");
        tv.deleteAllNodes();
        initRateTree(tv);
    }

    /**
     * Applies a dimension change recorded by propertyChanged. A model change resets the other
     * dimensions, empties the grid and its snapshot, resets the custom rate columns and rebuilds
     * the tree. Other dimensions go through propertyChangedDimUse, which may stop here, then
     * reload and copy the previous period when nothing real exists. Buttons end enabled only when
     * all dimensions have members.
     */
    private void filterChange() {
        resetElementStatus(false);
        String newValueJson = this.getPageCache().get("newValue");
        DynamicObject newValue = null;
        if (!StringUtils.isEmpty(newValueJson)) {
            // The new member is rebuilt from its JSON using the entity number stored beside it.
            newValue = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(this.getPageCache().get("entityNumber"),
                    this.getPageCache().get("newValue"));
        }
        switch (this.getPageCache().get("propName")) {
            case model:
                propertyChangedModelUse(dimKeys);
                if (newValue != null) {
                    this.getModel().deleteEntryData(entryentity);
                    this.getPageCache().put(entryentity,
                            SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
                    setUserdefinedrateVisible();
                    this.getPageCache().remove(treeNode_CacheId);
                    refreshRateTree();
                }

                break;
            default:
                Boolean isSureReturn = propertyChangedDimUse(this.getPageCache().get("propName"), newValue, true, false);
                if (!isSureReturn)
                    return;
                DynamicObject[] result = refreshEntryEntity();
                if (!checkHasRealData(result)) {
                    copy();
                }
                break;
        }

        for (String dimKey : dimKeys) {
            String id = UserSelectUtil.getF7SelectId(this.getView(), dimKey);
            if (StringUtils.isEmpty(id)) {
                getView().setEnable(false, btns);
                return;
            }
        }
        refreshEntryEntity();
        getView().setEnable(true, btns);
    }

    /**
     * 查找列表中是否有真实的数据存在
     */
    private boolean checkHasRealData(DynamicObject[] result) {
        // True as soon as any record has a nonzero value in one of the multidimensional-store rate
        // columns or the model's custom columns; null input yields false.
        if (result == null) {
            return false;
        }
        String[] allRateColumnsOlap = getAllrateColumns(rateColumns4Olap).toArray(new String[0]);
        for (DynamicObject dy : result) {
            BigDecimal value = null;
            for (int i = 0; i < allRateColumnsOlap.length; i++) {
                value = (BigDecimal)dy.get(allRateColumnsOlap[i]);
                if (value.compareTo(BigDecimal.ZERO) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * 通过主键id查找编码
     */
    private String getEntityNumber(String key, Long dimId) {
        // Entity number used to deserialize a dimension member: bcm_model for the model, otherwise
        // the membermodel of the member's dimension.
        if ("model".equals(key)) {
            return "bcm_model";
        } else {
            DynamicObject dy = QueryDimensionServiceHelper.getMsgByDimId(dimId);
            return dy.getString("membermodel");
        }
    }

    /**
     * Branches on the changed field. Dimension changes are cached and applied by filterChange,
     * possibly after a save prompt. Currency changes are validated. Rate and precision edits are
     * rounded and mirrored to the reciprocal row, and mutual adds or removes that row. Every
     * non-dimension change then records the selected row index as edited.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("model".equals(propName) || "scenario".equals(propName) || "year".equals(propName)
                || "period".equals(propName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Consumes the flag set just below when an emptied dimension is restored, so the event
            // raised by that restore is ignored.
            if (this.getPageCache().get("newValueIsNull") != null) {
                this.getPageCache().remove("newValueIsNull");
                return;
            }
            // Clearing a dimension is not allowed. The previous member is set back through the
            // model.
            if (newValue == null && oldValue != null) {
                this.getPageCache().put("newValueIsNull", "true");
                this.getModel().setValue(propName, oldValue);
                return;
            }
            this.getPageCache().put("propName", propName);
            if ("model".equals(propName)) {
                this.getPageCache().put("isChangeModel", "true");
                // Stored so filterChange can deserialize the new member.
                this.getPageCache().put("entityNumber", (newValue == null) ? null : "bcm_model");
            } else {
                this.getPageCache().put("entityNumber",
                        (newValue == null) ? null
                                : getEntityNumber(propName, Long.valueOf(newValue.getLong("dimension.id"))));
            }
            this.getPageCache().put("newValue", (newValue == null) ? null : ObjectSerialUtil.toSerializedToDynaObj(newValue));
            // The old member id and number let Param report the previous dimension when a save is
            // made while leaving.
            if (!"model".equals(propName) && oldValue != null) {
                this.getPageCache().put("oldValue_id", oldValue.getString("id"));
                this.getPageCache().put("oldValue_number", oldValue.getString("number"));
            }
            if (getEntryEntityDataChange()) {
                this.getView().showConfirm(ResManager.loadKDString("当前页面汇率数据已经发生变化，是否需要保存？","ExchangeRateMaintainPlugin_7", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("propertyChanged_save_confirm", this));
            } else {
                filterChange();
            }
        } else if ("source".equals(propName) || "target".equals(propName)) {
            this.getPageCache().put("currecyentity", propName);

            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject rowNew = (DynamicObject) changeData.getNewValue();
            DynamicObject rowOld = (DynamicObject) changeData.getOldValue();
            String type = this.getPageCache().get("isCurrencyActive");
            if (rowNew == null) {
                // 清空情况下只更新不保存
                updateEntry(false);
            } else if (type == null) {
                String oldValue = rowOld == null ? null : rowOld.getString("id");
                this.getPageCache().put("f7oldvalue", oldValue);
                try {
                    checkAndSave(propName, rowNew.get("id"));
                } finally {
                    this.getPageCache().remove("isCurrencyActive");
                }
            }
        } else if (getAllrateColumns(rateColumns).contains(propName)) {
            // A rate edit is rounded to the row's precision. For an original row with mutual on,
            // the reverse row gets the reciprocal both in the model and in the browser cell.
            // Example: 7.12345 at precision 4 becomes 7.1235, and the reverse row gets 1 / 7.1235
            // = 0.1404.
            int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
            if (selected.length > 0) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
                this.getModel().beginInit();
                this.getModel().setValue(propName, row.getBigDecimal(propName).setScale(row.getInt("precision"), RoundingMode.HALF_UP),
                        row.getInt("seq") - 1);
                // 互算时同步更新反向汇率
                if (row.getBoolean("mutual")) {
                    // With an empty operation the reverse row is found only if its own mutual flag
                    // is on.
                    DynamicObject reversionRow = getReversionRow(selected[0], "");
                    if (row.getLong("fromid") == 0L && reversionRow != null) {
                        this.getModel().setValue(propName,
                                getReciprocal(row.getBigDecimal(propName), row.getInt("precision")),
                                reversionRow.getInt("seq") - 1);
                        updateOnlyOneCell(getView().getService(IClientViewProxy.class), entryentity, propName,
                                getReciprocal(row.getBigDecimal(propName), row.getInt("precision")),
                                reversionRow.getInt("seq") - 1);
                    }
                }

                this.getModel().endInit();
            }
        } else if ("precision".equals(propName)) {
            int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
            if (selected.length > 0) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
                // A new precision re-rounds every rate in the row. For an original row, the
                // reverse row takes the same precision and fresh reciprocals at that scale, and
                // updateEntry then redraws the grid.
                int newprecision = (Integer) e.getChangeSet()[0].getNewValue();
                this.getModel().beginInit();

                setRatePrecision(row, newprecision);
                DynamicObject reversionRow = getReversionRow(selected[0], "");
                if (row.getLong("fromid") == 0L && reversionRow != null) {
                    this.getModel().setValue(propName, newprecision, reversionRow.getInt("seq") - 1);
                    List<String> allRateColumns = getAllrateColumns(rateColumns);
                    for (String property : allRateColumns ) {
                        this.getModel().setValue(property, getReciprocal(row.getBigDecimal(property), newprecision), reversionRow.getInt("seq") - 1);
                    }
                }
                this.getModel().endInit();
                updateEntry(true);
            }
        } else if ("mutual".equals(propName)) {
            // Turning mutual on inserts the reciprocal row just after the selected one, or asks
            // before replacing an existing reverse row. Turning it off deletes the reverse row and
            // unlocks the currencies.
            Boolean isMutual = (Boolean) e.getChangeSet()[0].getNewValue();
            int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
            if (selected.length > 0) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[0]);
                DynamicObject sourceObject = (DynamicObject)row.get("source");
                DynamicObject targetObject = (DynamicObject)row.get("target");
                if (sourceObject == null || targetObject == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择原币和目标币。",
                                    "ExchangeRateMaintainPlugin_44", "fi-bcm-formplugin", new Object[0]));
                } else {
                    DynamicObject reversionRow = getReversionRow(selected[0], "insertMutual");
                    if (isMutual) {
                        if (reversionRow == null) {
                            insertRow(selected[0], row, sourceObject, targetObject);
                            // 如果存在转移的行，则索引加1
                            String json = this.getPageCache().get(change_rowId);
                            // Inserting at selected + 1 shifts later rows, so cached edited
                            // indexes above selected move up by one. Example: edited {2, 5} with
                            // selected 3 become {2, 6}.
                            if (json!=null) {
                                Set<Integer> newIdSet = new HashSet<>();
                                Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                idSet.forEach(id -> {
                                    if (id > selected[0]) {
                                        id = id + 1;
                                        newIdSet.add(id);
                                    } else {
                                        newIdSet.add(id);
                                    }
                                });
                                this.getPageCache().put(change_rowId, SerializationUtils.toJsonString(newIdSet));
                            }

                        } else {
                            this.getView().showConfirm(
                                    ResManager.loadKDString("将目标币对原币的汇率替换为互算得到的汇率，是否继续？",
                                            "ExchangeRateMaintainPlugin_43", "fi-bcm-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("mutualcover_confirm", this));
                        }
                    } else {

                        if (reversionRow != null) {
                            this.getModel().deleteEntryRow(entryentity, reversionRow.getInt("seq")-1);
                            // 如果存在转移的行，则索引减1
                            String json = this.getPageCache().get(change_rowId);
                            // Deleting the reverse row moves later indexes down by one. Example:
                            // edited {2, 5} with selected 3 become {2, 4}.
                            if (json!=null) {
                                Set<Integer> newIdSet = new HashSet<>();
                                Set<Integer> idSet = SerializationUtils.fromJsonString(json, Set.class);
                                idSet.forEach(id -> {
                                    if (id > selected[0]) {
                                        id = id - 1;
                                        newIdSet.add(id);
                                    } else {
                                        newIdSet.add(id);
                                    }
                                });
                                this.getPageCache().put(change_rowId, SerializationUtils.toJsonString(newIdSet));
                            }
                        }
                        setCellEnable(new String[] { "source", "target" }, true, row.getInt("seq") - 1);

                    }
                }
            }
        }
        // Dimension changes are not row edits, so they stop here.
        if ("model".equals(propName) || "scenario".equals(propName) || "year".equals(propName)
                || "period".equals(propName)) {
            return;
        }
        // Records the selected row as edited. actionSave uses the set to decide modifier and time,
        // and writeDetailLog uses it to log modifications.
        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
        if (selected == null || selected.length <= 0) {
            return;
        }
        if (selected[0] == -1) {
            return;
        }
        int currentRowIndex = selected[0];
        String json;
        Set<Integer> idSet;
        if ((json = getPageCache().get(change_rowId))!=null) {
            idSet = SerializationUtils.fromJsonString(json, Set.class);
        } else {
            idSet = new HashSet<>();
        }
        idSet.add(currentRowIndex);
        getPageCache().put(change_rowId, SerializationUtils.toJsonString(idSet));
    }

    /**
     * Pushes one cell value to the browser, then resets the cached selection to the model's
     * current row.
     */
    private void updateOnlyOneCell(IClientViewProxy proxy, String entryKey, String propertyName, Object val, int i) {
        updateCell(proxy, entryKey, propertyName, val, i);
        this.getPageCache().put("selected",
                ObjectSerialUtil.toByteSerialized(new int[] { this.getModel().getEntryCurrentRowIndex(entryentity) }));
    }

    /**
     * 获取倒数
     * @param rate 汇率
     * @return 倒数
     */
    private BigDecimal getReciprocal(BigDecimal rate, int precision) {
        // Reciprocal rounded half-up to precision; zero maps to zero at that scale instead of
        // dividing. Example: 8 at precision 4 gives 0.1250.
        return rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO.setScale(precision) : BigDecimal.ONE.divide(rate, precision, RoundingMode.HALF_UP);
    }

    /**
     * 插入互算反转数据
     * @param oldrow 数据模型焦点行
     * @param row 源数据实体
     * @param sourceObject 原币对象
     * @param targetObject 目标币对象
     */
    private void insertRow(int oldrow, DynamicObject row, DynamicObject sourceObject, DynamicObject targetObject) {
        // Inserts the reverse of row directly below oldrow. Currencies are swapped and reloaded by
        // number from the process and currency member trees, and each rate is replaced by its
        // reciprocal. The new row keeps the precision, has mutual on and has fromid set to the
        // original's id. It then becomes the cached selection.
        this.getModel().beginInit();
        int newrow = this.getModel().insertEntryRow(entryentity, oldrow + 1);
        DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, newrow);
        rowObj.set("id", GlobalIdUtil.genGlobalLongId());

        rowObj.set("source", BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number",
                new QFilter[] { new QFilter("model", "=", getModelId()),
                        new QFilter("number", "=", targetObject.getString("number")) }));
        rowObj.set("target", BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number",
                new QFilter[] { new QFilter("model", "=", getModelId()),
                        new QFilter("number", "=", sourceObject.getString("number")) }));
        List<String> allRateColumns = getAllrateColumns(rateColumns);
        for (String property : allRateColumns) {
            rowObj.set(property,
                    getReciprocal(row.getBigDecimal(property), row.getInt("precision")));

        }
        rowObj.set("precision", row.getInt("precision"));
        rowObj.set("mutual", true);
        rowObj.set("fromid", row.getLong("id"));
        this.getModel().endInit();
        this.getPageCache().put("selected", ObjectSerialUtil.toByteSerialized(new int[] { newrow }));
        updateEntry(false);
    }


    /**
     * Deletes the selected rows, walking the selection from the end. An original row takes its
     * reverse row with it; deleting a reciprocal row turns mutual off on its original. Keying the
     * map by index deletes each row once, even when it is both selected and found as a reverse
     * row.
     */
    private void deleterows() {
        int[] selected = (int[]) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("selected"));
        Map<Integer, DynamicObject> map = new HashMap<>();
        IntStream.Builder deletes = IntStream.builder();
        for (int i = selected.length - 1; i >= 0; i--) {
            DynamicObject row = this.getModel().getEntryRowEntity(entryentity, selected[i]);
            if (row == null) {
                continue;
            }
            DynamicObject reversionRow = getReversionRow(selected[i], "deleterows");
            map.put(selected[i], row);
            if (row.getLong("fromid") == 0L) {
                if (reversionRow != null) {
                    map.put(reversionRow.getInt("seq") - 1, reversionRow);
                }
            } else {
                this.getModel().beginInit();
                if (reversionRow != null) {
                    this.getModel().setValue("mutual", false, reversionRow.getInt("seq") - 1);
                }
                this.getModel().endInit();
            }
        }

        if (!map.isEmpty()) {
            map.keySet().forEach(deletes::add);
            this.getModel().deleteEntryRows(entryentity, deletes.build().toArray());
        }

        updateEntry(true);
    }

    /**
     * Removes the reverse row of rowIndex and returns where rowIndex now sits. Example: rowIndex 5
     * with the reverse at seq 3 (index 2) returns 4; with the reverse at seq 7 it stays 5. Returns
     * -1 when no reverse row exists.
     */
    private int deleteRelateRow(int rowIndex) {
        DynamicObject row = getReversionRow(rowIndex, "deleteRelateRow");
        if (row == null) {
            return -1;
        }
        this.getModel().deleteEntryRow(entryentity, row.getInt("seq") - 1);
        return rowIndex < row.getInt("seq") ? rowIndex : rowIndex - 1;
    }

    /**
     * A user reference holding only the current user's id, used as the modifier of saved rows.
     */
    private DynamicObject getUser() {
        RequestContext tx = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getUserId());
        return user;
    }

    /**
     * 构造汇率数据的查询条件
     *
     * @return
     */
    private QFilter getFilter(boolean isLastPeriod) {
        // Builds the rate query from the model, scenario, year and period selections, taking the
        // previous period when isLastPeriod is true, plus the focused plan as entity. A missing
        // model or dimension yields 1 = 0, which matches nothing, so an incomplete selection loads
        // an empty grid.
        QFilter filter = null;
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelid)) {
            return new QFilter("1", "=", 0);
        }
        // 根据模型过滤
        filter = new QFilter("model", "=", LongUtil.toLong(modelid));

        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        // 过滤维度成员
        if (StringUtils.isEmpty(sceneId) || StringUtils.isEmpty(yearId) || StringUtils.isEmpty(periodId)) {
            return new QFilter("1", "=", 0);
        }
        filter = filter.and(new QFilter("scene", "=", LongUtil.toLong(sceneId)));
        String type = PeriodTypeEnum.CURRENT.getIndex();
        if (isLastPeriod) {
            // 取上一期间
            type = PeriodTypeEnum.PRE.getIndex();
        }
        QFBuilder builder = QCfilterUtils.getFyAndPeriodFilter(modelid, yearId, periodId, type);
        QFilter[] qfs = builder.toArray();
        for (QFilter qf : qfs) {
            filter.and(qf);
        }
        // 树型结构过滤
        String treenodeid = this.getPageCache().get(treeNode_CacheId);
        // The plan's tree node id is what rate records store in their entity field.
        filter = filter.and(new QFilter("entity", "=", LongUtil.toLong(treenodeid)));

        return filter;
    }
    /**
     * 刷新分录数据
     */
    private DynamicObject[] refreshEntryEntity() {
        // Reloads the grid from the database in eseq order, inside beginInit and endInit. It then
        // records the loaded ids under source_rate and snapshots the grid as the unchanged state.
        // Returns the loaded records, which callers test with checkHasRealData.
        this.getModel().beginInit();
        setUserdefinedrateVisible();
        this.getModel().deleteEntryData(entryentity);
        DynamicObject[] sourceRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchColumns+getSearchrateColumns(),
                new QFilter[] { getFilter(false) }, "eseq");
        Set<String> ids = new HashSet<>();

        if (sourceRates != null && sourceRates.length > 0) {
            String[] sourceNums = new String[sourceRates.length];
            String[] targetNums = new String[sourceRates.length];

            for (int i = 0; i < sourceRates.length; i++) {
                DynamicObject object = sourceRates[i];
                sourceNums[i] = object.getString("source.number");
                targetNums[i] = object.getString("target.number");
            }
            // Rows are created in one batch and then filled by index, so grid order equals load
            // order.
            this.getModel().batchCreateNewEntryRow(entryentity, sourceRates.length);
            int i = 0;
            List<String> allRatAallColumns = getAllrateColumns(allColumns);
            for (i = 0; i < sourceRates.length; i++) {
                DynamicObject object = sourceRates[i];
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, i);
                for (String column : allRatAallColumns) {
                    rowObj.set(column, object.get(column));
                }
                ids.add(object.getString("id"));
            }
        }
        this.getModel().endInit();
        updateEntry(true);
        this.getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        this.getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
        return sourceRates;
    }

    /**
     * Writes or deletes the given rows' rates in the multidimensional store. Each value's
     * coordinates are the scenario, year, period and plan numbers from param. Every other
     * dimension the model has is set to its preset None or default member. There is one call per
     * rate column in rateColumns4Olap plus the model's custom columns.
     */
    private void saveOlap4Rows(List<DynamicObject> rows, boolean isDelete, Param param) {
        List<Pair<String, String>> pairs = new ArrayList<>();

        Pair<String, String> scene = Pair.onePair(DimTypesEnum.SCENARIO.getNumber(), param.get(this, DimTypesEnum.SCENARIO.getNumber()));
        Pair<String, String> fy = Pair.onePair(DimTypesEnum.YEAR.getNumber(), param.get(this, DimTypesEnum.YEAR.getNumber()));
        Pair<String, String> period = Pair.onePair(DimTypesEnum.PERIOD.getNumber(), param.get(this, DimTypesEnum.PERIOD.getNumber()));
        Pair<String, String> entity = Pair.onePair(DimTypesEnum.ENTITY.getNumber(), param.get(this, DimTypesEnum.ENTITY.getNumber()));
        Pair<String, String> interCompany = Pair.onePair(DimTypesEnum.INTERCOMPANY.getNumber(),PresetConstant.INTERNALCOMPANY_MEMS.get(2));

        pairs.add(scene);
        pairs.add(fy);
        pairs.add(period);
        pairs.add(entity);


        // Audit trail and change type are added only when the model has those dimensions.
        if (isExistAuditTrailDimension()) {
            Pair<String, String> at = Pair.onePair(DimTypesEnum.AUDITTRIAL.getNumber(), "ATNone");
            pairs.add(at);
        }
        if (isExistChangeTypeDimension()) {
            Pair<String, String> ct = Pair.onePair(DimTypesEnum.CHANGETYPE.getNumber(), PresetConstant.CHANGETYPE_MEMS.get(1));
            pairs.add(ct);
        }
        pairs.add(interCompany);

        QFilter modelFilter = new QFilter("id", "=",LongUtil.toLong(param.modelId));
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model",  "isspptmultrule, isspptdatasort, defineddim", new QFilter[] { modelFilter });
        if (model.getBoolean("isspptmultrule")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MULTIGAAP.getNumber(), PresetConstant.RULE_MEMS.get(1));
            pairs.add(rule);
        }
        if (model.getBoolean("isspptdatasort")) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.DATASORT.getNumber(), "Actual");
            pairs.add(rule);
        }

        //如果存在我司维度，保存为无我司维度
        if (DimensionServiceHelper.existsMyCompanyDim(Long.parseLong(param.modelId))) {
            Pair<String, String> rule = Pair.onePair(DimTypesEnum.MYCOMPANY.getNumber(), "MCNone");
            pairs.add(rule);
        }

        ApplicationTypeEnum app = ModelServiceHelper.getModelApp(Long.parseLong(param.modelId));

        // For these application types, defineddim flags optional dimensions: 1 adds project, 2
        // business partner and 3 multibook, each at its None member.
        if (app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.UNRPT || app == ApplicationTypeEnum.PUB) {
            String defineddim = model.getString("defineddim");
            if (defineddim.contains("1")) {
                pairs.add(Pair.onePair(SysDimensionEnum.Project.getNumber(),
                        SysDimensionEnum.Project.getShortnumber() + "None"));
            }
            if (defineddim.contains("2")) {
                pairs.add(
                        Pair.onePair(SysDimensionEnum.BusinessPartner.getNumber(),
                                SysDimensionEnum.BusinessPartner.getShortnumber() + "None"));
            }
            if (defineddim.contains("3")) {
                pairs.add(Pair.onePair(SysDimensionEnum.MultiBook.getNumber(),
                        SysDimensionEnum.MultiBook.getShortnumber() + "None"));
            }
        }
        // Each user-defined dimension is set to its system member at level 2 whose number ends in
        // None.
        List<DynamicObject> userDefines = QueryDimensionServiceHelper.getUserDefineDim(Long.valueOf(param.modelId));
        Set<Long> dimIDs = new HashSet<>();
        userDefines.forEach(u->dimIDs.add(u.getLong("id")));
        QFilter dimFilter = new QFilter("dimension","in",dimIDs);
        QFilter modelFilter4Define = new QFilter("model", "=",LongUtil.toLong(param.modelId));
        QFilter levelFilter = new QFilter("level", "=",2);
        QFilter isSysFilter = new QFilter("ISSYSMEMBER", "=",1);
        QFilter numberFilter = new QFilter("number", "like","%None");
        DynamicObjectCollection dimMembers = QueryServiceHelper.query("bcm_userdefinedmembertree", "dimension,number", new QFilter[] {modelFilter4Define,dimFilter,numberFilter,levelFilter,isSysFilter});
        Map<Long, String> dimMap = new HashMap<>();
        for (DynamicObject member : dimMembers) {
            Long dimID = member.getLong("dimension");
            String number = member.getString("number");
            dimMap.put(dimID, number);
        }
        userDefines.forEach(u->{
            Long dimID = u.getLong("id");
            String dimNumber = u.getString("number");
            Pair<String, String> userDefineP = Pair.onePair(dimNumber, dimMap.get(dimID));
            pairs.add(userDefineP);
        });
        List<String> allRateColumnsOlap = getAllrateColumns(rateColumns4Olap);
        for (String property : allRateColumnsOlap) {
            ExchageRateServiceHelper.saveExchangeRate4Rows(pairs, rows, property,
                    ((DynamicObject) this.getModel().getValue("model")).getString("number"), isDelete);
        }
    }

    /**
     * 检测行的数据是否存在
     * @return
     */
    private boolean isSkipRow(DynamicObject row) {
        // True when every rate column, custom ones included, is null or zero; actionSave skips
        // such rows.
        boolean isSlip = true;
        List<String> allRateColumns = getAllrateColumns(rateColumns);
        for (String property : allRateColumns) {
            if (row.get(property) != null && ((BigDecimal)row.get(property)).doubleValue() != 0d) {
                return false;
            }
        }
        return isSlip;
    }

    /**
     * 验证行数据
     * @param row
     * @param i
     * @return
     */
    private String checkRow(DynamicObject row, int i) {
        // Only checks that both currencies are set; i + 1 is the row number shown, so i = 0 reads
        // as row 1.
        if (row.get("source") == null || row.get("target") == null) {
            return new StringBuffer(ResManager.loadKDString("第","ExchangeRateMaintainPlugin_45", "fi-bcm-formplugin", new Object[0])).append(i + 1).append(ResManager.loadKDString("行：原币或目标币为空。",
                    "ExchangeRateMaintainPlugin_46", "fi-bcm-formplugin", new Object[0])).toString();
        }
        return "";
    }

    /**
     * 重置界面相关参数
     * @param isInit
     */
    private void resetElementStatus(boolean isInit) {
        // Enables row buttons only while the dimension chain is complete. On init, a missing
        // model, scenario or year disables them. Otherwise an empty new value clears the grid, and
        // three entries starting at the changed field's position are checked. infos repeats its
        // four values so the window wraps; a year change checks period, model and scenario.
        Object modelDy = this.getModel().getValue(model);
        Object sceneDy = this.getModel().getValue(scene);
        Object fyDy = this.getModel().getValue(year);
        Object periodDy = this.getModel().getValue(period);
        Object[] infos = new Object[] { modelDy, sceneDy, fyDy, periodDy, modelDy, sceneDy, fyDy, periodDy };
        if (isInit) {
            for (int k = 0; k < 3; k++) {
                if (infos[k] == null) {
                    this.getView().setEnable(false, btns);
                }
            }
            return;
        }
        String propName = this.getPageCache().get("propName");
        String newValueJson = this.getPageCache().get("newValue");
        DynamicObject newValue = null;
        if (!StringUtils.isEmpty(newValueJson)) {
            newValue = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(this.getPageCache().get("entityNumber"),
                    this.getPageCache().get("newValue"));
        }
        if (newValue == null) {
            // 模型数字实体值变空，所有后续都空，直接关闭并清空所有界面数据
            this.getModel().beginInit();
            this.getModel().deleteEntryData(entryentity);
            this.getModel().endInit();
            this.getView().setEnable(false, btns);
            return;
        }

        int i = 0;
        // 找到上层数据进行查找
        if (model.equals(propName)) {
            i = 1;
        } else if (scene.equals(propName)) {
            i = 2;
        } else if (year.equals(propName)) {
            i = 3;
        } else if (period.equals(propName)) {
            i = 4;
        }

        for (int k = i; k < i + 3; k++) {
            if (infos[k] == null) {
                this.getModel().beginInit();
                this.getModel().deleteEntryData(entryentity);
                this.getModel().endInit();
                this.getView().setEnable(false, btns);
                return;
            }
        }
        this.getView().setEnable(true, btns);
    }

    /**
     * 复制上期汇率
     */
    private DynamicObject[] copy() {
        // Copies the previous period's rates when it has any nonzero value. Current rows with the
        // same currency pair take each non-null store column from the previous period; missing
        // pairs are added with new ids. The grid is filled from the merged rows and saved at once,
        // with its own message. Returns the previous records, or null when the period is closed.
        if(!checkPeriodIsOpen())
            return null;
        this.getModel().beginInit();
        String searchFields = searchColumns+getSearchrateColumns();
        DynamicObject[] sourceRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields,
                new QFilter[] { getFilter(true) }, "eseq");
        DynamicObject[] currentRates = BusinessDataServiceHelper.load("bcm_exchagerate", searchFields,
                new QFilter[] { getFilter(false) }, "eseq");

        Set<String> ids = new HashSet<>();
        if (checkHasRealData(sourceRates)) {
            // Keyed by source id and target id, such as 101:202, so a currency pair is matched
            // across periods.
            Map<String, DynamicObject> currentRatesMap = new HashMap<>(currentRates.length);
            for (int i = 0; i < currentRates.length; i++) {
                String key =  currentRates[i].getString("source.id")+":"+currentRates[i].getString("target.id");
                currentRatesMap.put(key, currentRates[i]);
            }
            Object value = null;
            List<DynamicObject> addRows = new ArrayList<>();
            String[] allRateColumnsOlap = getAllrateColumns(rateColumns4Olap).toArray(new String[0]);
            for (int j = 0; j < sourceRates.length; j++) {
                String key = sourceRates[j].getString("source.id") + ":" + sourceRates[j].getString("target.id");
                DynamicObject dy = currentRatesMap.get(key);
                if (dy != null) {
                    for (int i = 0; i < allRateColumnsOlap.length; i++) {
                        value = sourceRates[j].get(allRateColumnsOlap[i]);
                        if (value != null) {
                            dy.set(allRateColumnsOlap[i], value);
                        }
                    }
                } else {
                    addRows.add(sourceRates[j]);
                }
            }
            if (addRows.size() > 0) {
                // Only the added pairs need new grid rows, because the grid was just loaded with
                // the current rows.
                this.getModel().batchCreateNewEntryRow(entryentity, addRows.size());
            }

            int rowNum = 0;
            List<String> allRateCopyColumns = getAllrateColumns(allColumns);
            for (DynamicObject object : currentRatesMap.values()) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, rowNum++);
                for (String column : allRateCopyColumns) {
                rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());
                ids.add(rowObj.getString("id"));
            }

            for (int i = 0; i < addRows.size(); i++) {
                DynamicObject object = addRows.get(i);
                Long id = GlobalIdUtil.genGlobalLongId();
                for (int j = 0; j < addRows.size(); j++) {
                    // New ids break reciprocal links, so each added row's old id is replaced in
                    // the fromid of any other added row. Example: a row with id 100 and its
                    // reciprocal with fromid 100; the first gets id 555 and the second's fromid
                    // becomes 555.
                    if (object.getLong("id") == addRows.get(j).getLong("fromid")) {
                        addRows.get(j).set("fromid", id);
                    }
                }
                object.set("id", id);
                DynamicObject rowObj = this.getModel().getEntryRowEntity(entryentity, rowNum++);
                for (String column : allRateCopyColumns) {
                rowObj.set(column, object.get(column));
                }
                rowObj.set("modifier", getUser());
                rowObj.set("modifytime", TimeServiceHelper.now());
                ids.add(rowObj.getString("id"));
            }
            // Suppresses actionSave's notice; the copy message below replaces it.
            isCopy = true;
            actionSave(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("复制并保存成功，当前汇率从上一期复制得到。",
                    "ExchangeRateMaintainPlugin_47", "fi-bcm-formplugin", new Object[0]));
            this.getPageCache().put(entryentity, SerializationUtils.toJsonString(this.getModel().getEntryEntity(entryentity)));
            this.getPageCache().put(source_rate, SerializationUtils.toJsonString(ids));
        }
        this.getModel().endInit();
        updateEntry(true);
        return sourceRates;
    }


    /**
     * Dimension ids used by a save. resetInfo and get read the page cache, so a save made while
     * leaving a selection uses the previous scenario, year, period or plan rather than the new
     * one.
     */
    private class Param {
        private String modelId;

        private String fyId;

        private String sceneid;

        private String periodid;

        private boolean isLeave;

        private String entityId;

        Param(String modelId, String sceneid, String fyid, String periodid, String entityid, boolean isLeave) {
            this.modelId = modelId;
            this.sceneid = sceneid;
            this.fyId = fyid;
            this.periodid = periodid;
            this.isLeave = isLeave;
            this.entityId = entityid;
        }

        /**
         * Only when leaving: the dimension named by propName gets the old id stored by
         * propertyChanged, and for a plan switch the entity becomes the previous tree node.
         */
        void resetInfo(ExchangeRateMaintainPlugin plugin) {
            if (isLeave) {
                String propName = plugin.getPageCache().get("propName");

                String oldId = plugin.getPageCache().get("oldValue_id");
                if (oldId != null) {
                    if (scene.equals(propName)) {
                        sceneid = oldId;
                    } else if (year.equals(propName)) {
                        fyId = oldId;
                    } else if (period.equals(propName)) {
                        periodid = oldId;
                    }
                }

                if ("entity".equals(propName)) {
                    this.entityId = plugin.getPageCache().get(treeNode_CacheOldId);
                }
            }
        }

        /**
         * Returns a dimension's member number for the multidimensional store. The entity is looked
         * up by plan id. When leaving, the dimension that changed reports its old number; the
         * others come from the form fields by lowercased name.
         */
        String get(ExchangeRateMaintainPlugin plugin, String prop4Name) {
            if (isLeave) {
                String propName = plugin.getPageCache().get("propName");

                if (prop4Name.equalsIgnoreCase("entity")) {
                    QFilter entityFilter = new QFilter("id", "=", LongUtil.toLong(entityId));
                    DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_entitymembertree",
                            "number", new QFilter[] { entityFilter });
                    return entityDy.getString("number");
                } else if (prop4Name.equalsIgnoreCase(propName) && plugin.getPageCache().get("oldValue_number") != null) {
                    return plugin.getPageCache().get("oldValue_number");
                }
                return ((DynamicObject) plugin.getModel().getValue(prop4Name.toLowerCase(Locale.ENGLISH)))
                        .getString("number");
            } else {
                if (prop4Name.equalsIgnoreCase("entity")) {
                    QFilter entityFilter = new QFilter("id", "=", LongUtil.toLong(entityId));
                    DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_entitymembertree",
                            "number", new QFilter[] { entityFilter });
                    return entityDy.getString("number");
                }
                return ((DynamicObject) plugin.getModel().getValue(prop4Name.toLowerCase(Locale.ENGLISH)))
                        .getString("number");
            }
        }
    }

    /**
     * Twenty column names, userdefinedrate1 to 10 and boyuserdefinedrate1 to 10, in lowercase as
     * field keys or capitalized as account numbers.
     */
    private List<String> getUserdefinedrateList(boolean lowcase) {
        List<String> result = new ArrayList<>(20);
        String userdefinedrate = lowcase?"userdefinedrate":"UserdefinedRate";
        String BOYUserdefinedRate = lowcase?"boyuserdefinedrate":"BOYUserdefinedRate";
        for (int j = 1; j <= 10; j++) {
            result.add(userdefinedrate + j);
        }
        for (int i = 1; i <= 10; i++) {
            result.add(BOYUserdefinedRate+ i);
        }
        return result;
    }
    /**
     * Hides all twenty numbered custom rate columns, then shows each one the model defines as an
     * account, using the account name as the column header.
     */
    private void setUserdefinedrateVisible(){
        getUserdefinedrateList(true).forEach(item -> this.getView().setVisible(false,item));

        DynamicObject[] defineDyc = getUserdefinedrateAccount();
        if(defineDyc!=null && defineDyc.length>0){
            Stream.of(defineDyc).forEach(item -> {
                this.getView().setVisible(true,item.getString("number").toLowerCase(Locale.ENGLISH));
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl(entryentity);
                entryGrid.setColumnProperty(item.getString("number").toLowerCase(Locale.ENGLISH), "header",new LocaleString(item.getString("name")));
            });
        }
    }

    /**
     * Loads the model's rate accounts under ExchangeRate whose numbers start with UserdefinedRate
     * or BOYUserdefinedRate, excluding those two exact numbers. Returns null when no model is
     * selected.
     */
    private DynamicObject[] getUserdefinedrateAccount()  {
        Object model = this.getModel().getValue("model");
        if (model != null) {
            String modelId = ((DynamicObject) model).getString("id");
            if (modelId != null) {
                QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(modelId));
                List<String> notInNumber = Lists.newArrayList("UserdefinedRate", "BOYUserdefinedRate");
                QFilter notPresetf = new QFilter("number", "not in", notInNumber);
                QFilter numf = new QFilter("number", "like", "UserdefinedRate%").or(QFilter.of("number like ?", new Object[] { "BOYUserdefinedRate%" }));
                QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");
                return BusinessDataServiceHelper.load("bcm_accountmembertree", "id,name,number", new QFilter[] {filter1, notPresetf, numf, pnumf });
            }
        }
        return null;
    }
    /**
     * Returns the given columns plus the lowercased numbers of the model's custom rate accounts,
     * which are queried again on each call. A null array yields only the custom columns.
     */
    private List<String> getAllrateColumns(String[] rateColumns) {
        DynamicObject[] defineDyc = getUserdefinedrateAccount();
        List<String> allRateColumns = new ArrayList<>(Arrays.asList(rateColumns==null?new String[0]:rateColumns));
        if(defineDyc!=null && defineDyc.length>0){
            allRateColumns.addAll(Stream.of(defineDyc).map(item -> item.getString("number").toLowerCase(Locale.ENGLISH)).collect(Collectors.toList()));
        }
        return allRateColumns;
    }

    /***
     * 拼接自定义汇率的查询字段
     * @return
     */
    private String getSearchrateColumns() {
        // Builds the extra select fields for the custom rate columns, for example
        // ",userdefinedrate1,boyuserdefinedrate1", or an empty string when the model has none.
        String result = "";
        String[] columns = getAllrateColumns(null).toArray(new String[0]);
        if(columns!=null && columns.length>0){
            result = (new StringBuilder()).append(",").append(StringUtils.join(columns,",")).toString();
        }
        return result;
    }
}
