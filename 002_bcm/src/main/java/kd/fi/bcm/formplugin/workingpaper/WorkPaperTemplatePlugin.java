/*
 * Runs the work-paper template designer, keeping a TemplateModel and a server-side SpreadManager
 * in step with the client spreadsheet "template_spread" and re-caching both after each change. The
 * layout dialog returns a model and spread whose areas are written into the sheet as a header row,
 * row-dimension member columns and column headers from the base64 column list stored on sheet 0.
 * Row and column edits are first screened by before-handlers and then replayed into area ranges
 * and column indexes. Saving, like opening the layout dialog, first asks the client for its JSON
 * and continues in the method named in that callback.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.UpgradeWorkPaperTemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.template.DefaultDimSettingEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Its only own instance field is isNeedClear; the model and spread are reached through inherited
 * getters and cache methods, so code that changes them calls cacheTemplateModel or
 * cacheSpreadModel afterwards.
 */
public class WorkPaperTemplatePlugin extends AbstractTemplateBasePlugin {
    /**
     * Page-cache key under which getPointEntry stores the JSON list of dimension maps, so the
     * dimension query runs once per page.
     */
    private static final String ALL = "allPoint";
    /**
     * Panel values written into each dimension map by getPointEntry; ROW doubles as the page-cache
     * key for the row-dimension number list, which closedCallBack removes after a new layout so it
     * is recomputed.
     */
    private static final String GENERAL = "general";
    private static final String COL = "col";
    private static final String ROW = "row";
    private static final String btn_save = "btn_save";
    private static final String btn_dimsetting = "btn_dimsetting";
    /**
     * Shared key for the work-paper type number, stored both in the page cache and as a sheet-0
     * user object; after loading, the cache value is copied from the sheet, and after the layout
     * dialog it comes from the returned tuple.
     */
    private static final String type = "type";
    /**
     * Page-cache key for a map from the current base64 column list to its set of header names,
     * used to reject duplicate column names.
     */
    private static final String colBase64headNameMap = "colBase64headNameSet";
    private static final String INSERT_COMPONENT = "insertComponent";
    private static final String INSERT_FORMULA_COL = "insertFormulaCol";
    private static final String ENTITY = "entity";
    private static final String PANEL = "panel";
    private static final String NUMBER = "number";
    private static final String COLUMN_LIST = "column_list";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String COL_HEADER = "colHeader";
    private static final String SAVED_NUM = "savednum";
    private static final String SHORT_NUMBER = "shortnumber";
    /**
     * Number prefix of user-defined columns; fillDataToSpread renumbers these by position and
     * rewrites the formula references that use them.
     */
    private static final String COL_DEFINED = "col_defined_";
    private static final String STR_MODEL = "model";
    private static final String INSERT_COMPONENT_FORMULA_COL = "insertComponentFormulaCol";
    /**
     * Page-cache keys holding the row and column of the cell whose report-info formula dialog was
     * opened, read back in handleCallBackFormula.
     */
    private static final String sfr = "sfr";
    private static final String sfc = "sfc";

    /**
     * Default row dimensions for a template without areas when the model has a change-type
     * dimension; otherwise only account is used.
     */
    private static final List<String> rownumbers = Arrays.asList("account", "changetype");
    /**
     * Set by the UPDATE_VALUE before-handler when a typed value in a data area is discarded, so
     * afterSpreadEventHandle shows one tip for the whole batch and then resets it.
     */
    private boolean isNeedClear = false;

    /**
     * Dimensions that getPointEntry puts on the column panel; those neither in the row list nor
     * here fall on the general panel.
     */
    private static final Set<String> colnumbers = Sets.newHashSet("entity", "process", "audittrail", "currency");

    /**
     * Localized operation name written to the operation log on the first save of a new template;
     * the next method gives the status text for the same entry.
     */
    private static String getOperationSave() {
        return ResManager.loadKDString("新增保存", "WorkPaperTemplatePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "WorkPaperTemplatePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Listeners are registered right after base initialization so spread events are handled from
     * the first load.
     */
    @Override
    public void initialize() {
        super.initialize();
        initSpreadListener();
    }

    /**
     * Before-handlers for the four row and column actions run operationCheck, which may cancel the
     * action; the after-handlers run invokeAddOrRemove, which replays the action on the client and
     * shifts the areas. A new row or column action needs both registrations.
     */
    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        // Limits the permission-class F7 to the current model.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getModelId());

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        // Sets the sheet's clipboard option to 1 on the client.
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        // Cells inside a data area accept only formulas: a typed value is removed from the server
        // cell, the event is cancelled, the client cell is blanked and the flag is set so one tip
        // appears after the batch.
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
            Cell cell = (Cell) event.getSource();
            String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
            if (SpreadAreaUtil.isInArea(pos, getMdDataDomain())) {
                if (!cell.hasFormula()) {
                    cell.setValue(null);
                    isNeedClear = true;
                    event.setCancel(true);
                    SpreadClientInvoker
                            .invokeUpdataValueMethod(getClientViewProxy(),
                                    "template_spread",
                                    Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                }
            }
        });

        // Runs only for events that were not cancelled, so values rejected in the data area never
        // reach the member lookup.
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
            if(!event.isCancel()){
                Cell cell = (Cell) event.getSource();
                handleUpdateValueEvent(cell);
            }

        });


    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {

        super.afterSpreadEventHandle(actionName);
        // The tip waits until the spread event batch is handled, so many rejected cells yield one
        // notification.
        if(EventConstant.ActionName.UPDATE_VALUE == actionName && isNeedClear){
            getView().showTipNotification(ResManager.loadKDString("数据区域不能录入数值。", "WorkPaperTemplatePlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));
            isNeedClear = false;
        }

    }

    /**
     * Returns the range strings of all area positions, such as "C3:F10", for the data-area test in
     * the before-handler; an empty set gives an empty list.
     */
    private List<String> getMdDataDomain() {
       Set<PositionInfo> infos = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        List<String> areaRangs = new ArrayList<>(infos.size());
        if (infos == null || infos.isEmpty())
            return areaRangs;

        infos.forEach(e->areaRangs.add(e.getAreaRange()));
        return areaRangs;



    }

    /**
     * Resolves text typed into a row-dimension column as a member of that column's dimension,
     * matching name or number within the model. A unique match replaces the cell's member and
     * shows the member name; no match, or more than one, blanks the client and server cell. For
     * example, typing a member number in the account column turns the cell text into that member's
     * name.
     */
    private void handleUpdateValueEvent(Cell cell) {
        // A null value becomes an empty string so the name and number filters still get a string.
        String input = cell.getValue() == null ? "" : cell.getValue().toString();
        Pair<Boolean,String> f7AndDimInfo = this.isF7Cell(cell);
        if(!f7AndDimInfo.p1) return;

        // The old member is dropped before the lookup, so a failed lookup leaves the cell without
        // a member rather than with a stale one.
        cell.clearMembersOfUserObject();
        String dimNum = f7AndDimInfo.p2;
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);


        // Suppliers defer filter construction to buildDimMemberGroup; the member filter accepts
        // either a name or a number equal to the input.
        boolean isValidate = buildDimMemberGroup(
                () -> new QFilter(NUMBER, "=", dimNum).and(getQFilterByModelID()),
                () -> new QFilter("name", "=", input).or(new QFilter(NUMBER, "=", input)).and(getQFilterByModelID()),
                entity, cell);

        if (!isValidate) {
           mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
           cell.setValue(null);
        }else

            mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getMemberFromUserObject().get(0).getName())));

    }

    /**
     * Decides whether a cell lies in the row-dimension columns and, if so, which dimension it
     * edits. Across all areas it takes the smallest start row and the largest end row; the start
     * column comes from the first area iterated. The row-dimension columns are the rowDimSize
     * columns directly left of it. Example: start column 5 and two row dimensions give columns 3
     * and 4; column 4 maps to index 4 - 3 = 1, the second row dimension.
     */
    private Pair<Boolean,String> isF7Cell(Cell cell) {
        Set<PositionInfo> infos = this.getSpreadModel().getAreaManager().getPostionInfoSet();

        // Recorder holders let the lambda update the values; -1 means no area has been seen yet.
        Recorder<Integer> startRow = new Recorder<>(-1), endRow = new Recorder<>(-1), startCol = new Recorder<>(-1);
        infos.forEach(e->{
            String area = e.getAreaRange();
            RangeModel range = new RangeModel(area);

            if(startRow.getRecord() > range.getY_start() || startRow.getRecord() < 0) {
                startRow.setRecord(range.getY_start());}

            if (endRow.getRecord() < range.getY_end()) endRow.setRecord(range.getY_end());

            if (startCol.getRecord() < 0) startCol.setRecord(range.getX_start());
        });

        // No areas means no row-dimension cells.
        if (startCol.getRecord() == -1) {
            return Pair.onePair(false,null);
        }

        TemplateModel templateModel = getTemplateModel();
        // The first area's row-dimension count is used for every area.
        int rowDimSize = templateModel.getAreaRangeEntries().get(0).getRowDimEntries().size();
        int firstCol = startCol.getRecord() - rowDimSize;

        boolean isF7 = (cell.getRow() <= endRow.getRecord() && cell.getRow() >= startRow.getRecord() &&
                cell.getCol() < startCol.getRecord() && cell.getCol() >= firstCol);
        if (!isF7) return Pair.onePair(false, null);

        String dimNum = templateModel.getAreaRangeEntries().get(0)
                .getRowDimEntries().get(cell.getCol() - firstCol)
                .getDimension().getNumber();


        return Pair.onePair(true, dimNum);
    }

    /**
     * Loads the dimension, then the non-shared members of that dimension matching the member
     * filter. Exactly one match adds it to the cell's members and returns true; zero or several
     * matches, for example when one member's name equals another member's number, clear the cell's
     * members and return false.
     */
    private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter,
                                        String entityNum, Cell cell) {
        boolean isValidate = true;
        DynamicObject dimDyna = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
        DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
                new QFilter[]{membFilter.get().and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())),
                        new QFilter("dimension.id", "=", dimDyna.get("id"))});


        if (membDyna != null && membDyna.length == 1) {
            IDimension dim = ObjectConvertUtils.toIDimension(dimDyna);
            IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
            cell.addDim2UserObject(memb);

        } else {
            isValidate = false;
            cell.clearMembersOfUserObject();
        }
        return isValidate;
    }

    /**
     * When the cached model is flagged as old it is upgraded by WorkPaperUpdataService and
     * reloaded from bcm_templateentity; on success the spread is rebuilt from the report data and
     * pushed to the client with selection, F7 cells, context menu and type reset. The reload runs
     * whether or not the upgrade succeeded, and the method returns the inherited template field.
     */
    @Override
    public TemplateModel getTemplateModel() {
        if (super.getTemplateModel().isOldTemplate()) {
            boolean isSuccess = WorkPaperUpdataService
                    .updateWorkPaperTemplate(template);
            template = ModelDataProvider.getTemplateModel(template.getId());
            DynamicObject templateDy = BusinessDataServiceHelper
                    .loadSingle(template.getId(),
                            "bcm_templateentity");
            template = new TemplateModel();
            template.loadDynaObj2Model(templateDy);
            if (isSuccess) {
                // A successful upgrade that leaves empty report data is treated as damaged data
                // and stops with an exception.
                if (StringUtils.isEmpty(template.getRptData())) {
                    throw new KDBizException(ResManager.loadKDString("数据已损坏。", "WorkPaperTemplatePlugin_101", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                SpreadManager spreadManager = JsonSerializerUtil
                        .toSpreadManager(template.getRptData());
                this.cacheSpreadModel(spreadManager);
                this.cacheTemplateModel(template);
                SpreadClientInvoker
                        .invokeSetSpreadJsonMethod(this.getClientViewProxy(),
                                "template_spread", template.getSpreadJson());
                setSelectCell(0, 0, 1, 1);
                setF7TypeCellOnSpreadJS(spreadManager, template);
                setViewSpreadJs();
                // The type is read from sheet 0 of the rebuilt spread so the cache matches the
                // upgraded template.
                getPageCache().put(type,
                        (String) spreadManager.getBook().getSheet(0)
                                .getUserObject(type));
            }

        }

        return template;
    }

    /**
     * Fills the form for a new or existing template. Without areas the template is new: catalog
     * from the custom parameter, default dimension settings, type EASY and isnew true. With areas,
     * a read-only warning may show, missing row cells are rebuilt, and data unit and type are
     * copied from sheet 0's user objects. Both paths then copy basic fields to the form, send the
     * JSON, show row members, lock the header and add the move menu items.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TemplateModel template = getTemplateModel();
        SpreadManager spreadManager = getSpreadModel();
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        if (areas.isEmpty()) {
            // Makes defaultIfNull return null when no catalog record was found.
            Predicate<Object> p = t -> null == t;
            setCatalog2Model(p, template);
            initTemplate(template);
            cacheTemplateModel();
            getPageCache().put(type, WorkPaperEnum.EASY.getNumber());
            getPageCache().put("isnew", "true");
        } else {
            if (getFormCustomParam("read") != null){
                getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。", "WorkPaperTemplatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            Sheet sheet = spreadManager.getBook().getSheet(0);
            resetCellStyle(template, spreadManager, (String) sheet.getUserObject(type));
            // The sheet must carry a dataunit user object; its text becomes the model's data unit,
            // which is parsed as an int further down.
            this.getTemplateModel().setDataUnit(sheet.getUserObject("dataunit").toString());
            getPageCache().put(type,
                    (String) sheet.getUserObject(type));

            getPageCache().put("isnew", "false");
        }
        getModel().setValue(NUMBER, template.getNumber());
        // SAVED_NUM keeps the persisted number so handleSaveEvent only checks uniqueness when the
        // user changed it.
        getPageCache().put(SAVED_NUM, template.getNumber());
        getModel().setValue("name", template.getName());
        getModel().setValue("permclass", template.getPermClass());
        getModel().setValue("dataunit", Integer.parseInt(template.getDataUnit()));

        getModel().setValue("description", template.getDescription());
        cacheTemplateModel();
        // Stored spread JSON wins; otherwise the book is serialized.
        String json = template.getSpreadJson() != null
                ? template.getSpreadJson()
                : spreadManager.getBook().toJSon();
        // Failures while registering formulas are only logged, so the form still opens.
        try {
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }
        SpreadClientInvoker.invokeSetSpreadJsonMethod(
                this.getClientViewProxy(), "template_spread", json);
        buildRowData(template, spreadManager);

        cacheSpreadModel();

        // Locks the header row above the areas on the client.
        dealLockSysHead(true);
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(
                this.getClientViewProxy(), "template_spread");
        spreadEasyInvoker.addContextMenuItem("moveForwards", ResManager.loadKDString("左移", "WorkPaperTemplatePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[]{COL_HEADER});
        spreadEasyInvoker.addContextMenuItem("moveBackwards", ResManager.loadKDString("右移", "WorkPaperTemplatePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[]{COL_HEADER});
        // Templates without layout get these menu changes later, when the layout dialog returns.
        if (!areas.isEmpty()) {
            setViewSpreadJs();
        }

        registSpreadShortcutKey();

    }

    /**
     * Registers the key U with three boolean flags set; the client then calls upgradeWpHistoryData
     * by name.
     */
    @Override
    protected void registSpreadShortcutKey() {
        SpreadClientInvoker
                    .invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "upgradeWpHistoryData", "U",
                            true, true, true);

    }

    /**
     * Upgrades every work-paper template of the current model through the utility and then reports
     * success; public because the client calls it by name.
     */
    public void upgradeWpHistoryData(){
       UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(this.getModelId());
         getView().showSuccessNotification(ResManager.loadKDString("工作底稿历史数据升级成功。", "WorkPaperTemplatePlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
    }


    /**
     * Locks or unlocks the header row of the areas on the client, from the first row-dimension
     * column to the end column of the lowest area. Example: start point (5, 4), end x 9 and two
     * row dimensions give c = 3, so row 3 is changed for columns 3 to 9, a width of 9 - 3 + 1 = 7.
     * Returns early when there are no areas or positions.
     */
    private void dealLockSysHead(boolean isLock){
        MultiAreaPositionsManager areaManager = this.getSpreadModel().getAreaManager();
        List<AreaRangeEntry> areaRangeEntries = this.getTemplateModel().getAreaRangeEntries();

        if(areaManager == null || areaManager.getPostionInfoSet() == null || areaRangeEntries == null || areaRangeEntries.isEmpty())
            return;

        int rowDimSize = areaRangeEntries.get(0).getRowDimEntries().size();

        Pair<Point,Point> pair = this.getAreaRange(areaManager.getPostionInfoSet());
        Point startPoint = pair.p1;
        Point endPoint = pair.p2;

        if(startPoint == null || endPoint == null) return;

        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(),"template_spread");

        int c = startPoint.x - rowDimSize;
        if(isLock){
            easyInvoker.lockCell(startPoint.y - 1, c , 1, endPoint.x - c + 1);
        }else {
            easyInvoker.unlockCell(startPoint.y - 1, c , 1, endPoint.x - c + 1);
        }

    }


    /**
     * Dispatches toolbar items. Save requires that no read parameter is set; the three display
     * buttons store the show type and rewrite the row cells; bar_info opens the basic information
     * dialog; btn_newrptinfo opens the report-info editor.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (btn_save.equals(key)) {
            if (getFormCustomParam("read") != null){
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "WorkPaperTemplatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            handleSaveEvent();
        } else if (btn_dimsetting.equals(key)) {
            openFormPage();
        } else if (key.matches("btn_name|btn_number|btn_numname")) {
            this.getModel().setValue("showtype", key);
            changeDisplay();
            cacheSpreadModel();
        } else if ("bar_info".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_templateentity");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            TemplateModel templateModel = getTemplateModel();
            QFilter filter2 = new QFilter("id", "!=",
                    templateModel.getId());
            QFilter filter = new QFilter("group", "=",
                    templateModel.getGroup());
            QFilter[] filters = new QFilter[]{filter2, filter};
            // Checks for another template in the same group; the dialog's "exist" parameter
            // receives the negation.
            boolean flag = QueryServiceHelper.exists(
                    "bcm_templateentity", filters);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCustomParam("exist", !flag);
            formShowParameter.setCaption(ResManager.loadKDString("基本信息", "WorkPaperTemplatePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
            formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL,
                    this.getTemplateModelSerial());
            formShowParameter.setCustomParam("templatetype", TemplateCatalogEnum.MERGE_WP.getNumber());
            // Its result comes back through callBack4BaseSetting in closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this,
                    "callBack4BaseSetting");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);

        } else if ("btn_newrptinfo".equals(key)) {
            showFormula();
        }
    }

    /**
     * "confirm" reopens the layout dialog on Yes. "save_comfirm" comes from beforeClosed:
     * close_window is set first, so a Yes save closes the form after success and a later close is
     * not asked again; No closes at once.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("confirm")) {
            if (Objects.equal(event.getResult(), MessageBoxResult.Yes))
                openFormPage();
        } else if (event.getCallBackId().equals("save_comfirm")) {
            this.cacheTrueOrFalseFlag("close_window", true);
            if(Objects.equal(event.getResult(), MessageBoxResult.Yes)){
                if (getFormCustomParam("read") != null){
                    throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "WorkPaperTemplatePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
                }else
                  handleSaveEvent();
            }else
                getView().close();
        }


    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Asks only when the spread was modified and the user has not yet answered the save
        // question; the close is cancelled and confirmCallBack decides.
        if (getSpreadModel().hasModified(false) && !isTrueFlagInCache("close_window")){
            this.getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "WorkPaperTemplatePlugin_32", FI_BCM_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        } else
            super.beforeClosed(e);

    }


    /**
     * Checks in order: number, name, number uniqueness when it changed since the last save,
     * enabled status and existing layout; the first failure shows a tip and stops. On success it
     * only requests the client JSON; the save itself happens in actionSave when the client answers
     * through invokeAction.
     */
    private void handleSaveEvent() {
        if (StringUtils.isEmpty((String) this.getModel().getValue(NUMBER))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先输入编码。", "WorkPaperTemplatePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (StringUtils.isEmpty((String) this.getModel().getValue("name"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先输入名称。", "WorkPaperTemplatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // Uniqueness is checked against templates of the same model and MSN type; an unchanged
        // number skips the query.
        if (this.getPageCache().get(SAVED_NUM) != null) {
            if (!this.getModel().getValue(NUMBER).toString().equals(this.getPageCache().get(SAVED_NUM))) {
                QFilter qFilter = new QFilter(STR_MODEL, "=",
                        this.getModelId());
                qFilter.and(NUMBER, "=",
                        this.getModel().getValue(NUMBER).toString());
                qFilter.and("templatetype", "=",
                        String.valueOf(TemplateTypeEnum.MSN.getType()));
                if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{qFilter})) {
                    this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "WorkPaperTemplatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
            }
        }
        if (checkStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("已启用的工作底稿模板，只能查看，不允许编辑。", "WorkPaperTemplatePlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (checkExistArea()) {

            Map<String, String> params = new HashMap<>();
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSave");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(
                    this.getClientViewProxy(), "template_spread", params);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先进行页面布局。", "WorkPaperTemplatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * Returns true when the stored status of this template is "1", which blocks editing. Otherwise
     * it sets the model status to "0" and caches the model, so calling it has that side effect.
     */
    private boolean checkStatus() {
        Long templateId = this.getTemplateModel().getId();
        Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(new Object[]{templateId});
        if (templateStatus.get(templateId) != null && "1".equals(templateStatus.get(templateId).getString("status"))) {
            return true;
        }
        this.getTemplateModel().setStatus("0");
        this.cacheTemplateModel(this.getTemplateModel());
        return false;
    }

    /**
     * Layout exists once the model has at least one area.
     */
    private boolean checkExistArea() {
        TemplateModel model = this.getTemplateModel();
        return !model.getAreaRangeEntries().isEmpty();
    }

    /**
     * Completes a save with the JSON sent by the client. Form fields are copied into the model,
     * data-area values are stripped from the JSON, the spread is serialized as data and a built
     * report copy as report data. If the number clashes with another group, only a tip is shown;
     * otherwise members are scanned, the record is replaced in one transaction, logs are written
     * and both models are re-cached.
     */
    public void actionSave(String spreadJson) {
        TemplateModel template = this.getTemplateModel();
        this.getEffectiveSheet().setSheetName(template.getName());
        // Clearing the old flag keeps getTemplateModel from upgrading the saved template again.
        template.setIsOldTemplate(false);
        template.setIsOnlyRead(true);
        template.setNumber((String) this.getModel().getValue(NUMBER));
        template.setName((String) this.getModel().getValue("name"));
        template.setDescription((String) this.getModel().getValue("description"));
        template.setPermClass(this.getModel().getValue("permclass"));
        Object dataUnit = this.getModel().getValue("dataunit");

        spreadJson = new TemplateVerification(this, "template_spread").clearValueOfDataArea(spreadJson);

        // A null data unit is stored as 0.
        this.getEffectiveSheet().putUserObject("dataunit", dataUnit == null ? 0 : Integer.parseInt(dataUnit.toString()));
        String showType = getShowType();
        // The show type is stored with the prefix "btn_row_", which getShowType strips again;
        // "btn_number" is stored as "btn_row_number".
        this.getEffectiveSheet().putUserObject("wb_showType",
                showType.replace("btn_", "btn_row_"));
        template.setModifierId(this.getUserId());
        template.setModifyTime(this.getCurrentSysTime());
        // An empty JSON keeps the JSON already held by the model.
        if (StringUtils.isNotEmpty(spreadJson)) {
            template.setSpreadJson(spreadJson);
        }
        template.setRptSpreadJson(template.getSpreadJson());
        template.setData(this.getSpreadModelSerial());
        // The builder works on the spread from getCopyOfSpread, and that spread's serialization
        // becomes the report data that getTemplateModel later reads; the cached spread was
        // serialized separately just above.
        SpreadManager spreadCopy = this.getCopyOfSpread();
        FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(
                spreadCopy, template);
        builder.doBuildReport(true, false);
        template.setRptData(this.getSpreadModelSerial(spreadCopy));
        QFilter filter = new QFilter(STR_MODEL, "=", template.getModelId());
        filter.and(NUMBER, "=", template.getNumber());
        // The clash check looks only at templates of other groups in the same model, so templates
        // of one group can share a number.
        filter.and("group", "!=", template.getGroup());
        filter.and("templatetype", "=",
                String.valueOf(TemplateTypeEnum.MSN.getType()));

        // The current permission class is read before saving so the data-permission log can record
        // the old value next to the new one.
        QFilter permClassFilter = new QFilter(STR_MODEL, "=", template.getModelId());
        permClassFilter = permClassFilter.and(new QFilter("entityname", "=", "bcm_templateentity"));
        permClassFilter.and(new QFilter("entityid", "=", template.getId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_permclass_entity",
                "permclass.id,permclass.number", new QFilter[]{permClassFilter});

        if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{filter})) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("同一体系下已经存在编码为%s的模板!", "WorkPaperTemplatePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]),
                    template.getNumber()));
        } else {

            ScanSpreadMemberFill2TemplateModel(spreadCopy);
            template.setTemplateType(TemplateTypeEnum.MSN.getType());
            DynamicObject t = template.genDynamicObject();
            // A null status is written as '0'.
            t.set("status", template.getStatus() == null ? '0' : template.getStatus().getStatuValue());
            TemplateServiceHelper.cacheTemplateWholeModel(template);
            // Delete and save run in one transaction; any throwable marks rollback and is
            // rethrown, so the delete is not kept without the save.
            try (TXHandle tx = TX.required("bcm_template_save")) {
                try {
                    BusinessDataWriter.delete(t.getDataEntityType(),
                            new Object[]{t.getPkValue()});
                    BusinessDataWriter.save(t.getDataEntityType(),
                            new Object[]{t});
                    PermClassEntityHelper.savePermClass(t);
                } catch (Throwable ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
            SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);
            // The operation log entry is written only on the first save of a new template; isnew
            // then turns false.
            if ("true".equals(this.getPageCache().get("isnew"))) {
                this.getPageCache().put("isnew", "false");
                this.writeOperationLog(getOperationSave(),
                        template.getNumber(), template.getName(),
                        getOperationStstusSuccess());

            }

            String bizAppId = "cm";
            DataPermLogHelper.saveDataPermissionLogs(template.getModelId(),
                    template.getNumber(), (DynamicObject) template.getPermClass(), dynamicObject,
                    DataPermLogMultiLangEnum.DistributeObject_WORK_PAPER_TEMPLATE, log, bizAppId);

            this.cacheTemplateModel();
            this.cacheSpreadModel();
            this.getPageCache().put(SAVED_NUM,
                    (String) this.getModel().getValue(NUMBER));

            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WorkPaperTemplatePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
            // Set when saving was confirmed while closing, so the form closes after a successful
            // save.
            if (isTrueFlagInCache("close_window")){
                getView().close();
            }

        }
    }

    /**
     * Scans the cached spread for members into the template model and then updates rules on the
     * saved copy.
     */
    private void ScanSpreadMemberFill2TemplateModel(SpreadManager spreadCopy) {
        TemplateScanMemberService service = new TemplateScanMemberService(this.getSpreadModel(), this.getTemplateModel());
        service.scan();
        service.updaterule(spreadCopy);

    }

    /**
     * First step of opening the layout dialog: the client returns its JSON through invokeAction to
     * actionGetSpreadJson.
     */
    public void openFormPage() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionGetSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(
                this.getClientViewProxy(), "template_spread", params);
    }

    /**
     * Second step: stores the client JSON in the model and opens bcm_paper_pagesetting with the
     * serialized model, column list, type and selection start; the result comes back through
     * callBack4DimSetting.
     */
    public void actionGetSpreadJson(String spreadJson) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_paper_pagesetting");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("页面布局", "WorkPaperTemplatePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
        if (StringUtils.isNotEmpty(spreadJson)) {
            this.getTemplateModel().setSpreadJson(spreadJson);
        }
        this.getTemplateModel().setRptSpreadJson(this.getTemplateModel().getSpreadJson());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL,
                this.getTemplateModelSerial());
        formShowParameter.setCustomParam("columns", this.getSpreadModel()
                .getBook().getSheet(0).getUserObject(COLUMN_LIST));
        formShowParameter.setCustomParam(type,
                this.getPageCache().get(type));
        formShowParameter.setCustomParam("startrow", getSelectorStartRow());
        formShowParameter.setCustomParam("startcol", getSelectorStartCol());
        CloseCallBack callBack = new CloseCallBack(this, "callBack4DimSetting");
        formShowParameter.setCloseCallBack(callBack);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Grows the client sheet when the lowest area row or the end column passes 2000 rows or 52
     * columns. Example: end y 2100 with at most 2000 rows appends 2100 - 2000 - 1 = 99 rows at
     * index 1999; end x 60 with at most 52 columns appends 60 - 52 - 1 = 7 columns.
     */
    private void autoMaxRowOrCol(TemplateModel template) {
        Pair<Point,Point> areaRange = getAreaRange(template);
        if (areaRange == null || areaRange.p2 == null)  return;

        Sheet sheet = getEffectiveSheet();
        if (sheet.getMaxRowCount() <= 2000 && areaRange.p2.y - 2000  - 1 > 0) {
            SpreadClientInvoker.appendRows(this.getClientViewProxy(), "template_spread",
                    1999,  areaRange.p2.y - 2000  - 1);
        }

        if (sheet.getMaxColumnCount() <= 52 && areaRange.p2.x - 52  - 1 > 0) {
            LinkedHashMap<String,Object>count = new LinkedHashMap<>(16);
            count.put("count",areaRange.p2.x - 52  - 1);
            SpreadClientInvoker.invokeAppendCols(this.getClientViewProxy(), "template_spread", count);
        }
    }

    /**
     * Routes dialog results by action id; unknown ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // Applies a new layout. The returned spread is filled first, then the old header is
            // unlocked and old formulas and F7 cells are cleared while the cached old model still
            // describes them; resetSpreadJson compares the cached old areas with the new ones
            // before the new model and spread are cached. Afterwards F7 cells, header lock and
            // menu items are set up for the new layout.
            case "callBack4DimSetting": {
                if (closedCallBackEvent.getReturnData() != null) {
                    Tuple<TemplateModel, SpreadManager, String> pair = ObjectSerialUtil
                            .deSerializedBytes(
                                    (String) closedCallBackEvent.getReturnData());
                    TemplateModel template = pair.p1;
                    SpreadManager spreadManager = pair.p2;
                    String type = pair.p3;
                    fillData2SpreadModel(template, spreadManager, type);
                    spreadManager.getBook().getSheet(0).setSheetName(template.getName());

                    //清除原来标题内容，清除spread_json数据标记
                    dealLockSysHead(false);
                    clearFormula();
                    clearF7TypeCellOnSpreadJS();
                    autoMaxRowOrCol(template);
                    resetSpreadJson(spreadManager);
                    buildRowData(template, spreadManager);
                    cacheTemplateModel(template);
                    this.cacheSpreadModel(spreadManager);
                    // Drops the inherited references to the previous model and spread once the new
                    // ones are cached.
                    this.template = null;
                    spread = null;
                    // Removing the cached row list makes getRowCacheList recompute it from the new
                    // layout.
                    getPageCache().remove(ROW);
                    setF7TypeCellOnSpreadJS(spreadManager, template);
                    dealLockSysHead(true);
                    setViewSpreadJs();
                    getPageCache().put(WorkPaperTemplatePlugin.type, type);

                }
                break;
            }
            case "cellF7": {
                handleCellF7ReturnValues(closedCallBackEvent);
                cacheSpreadModel();
                break;
            }
            case INSERT_COMPONENT_FORMULA_COL:
                fillBackSheet(closedCallBackEvent);
                break;
            // Copies the returned basic information into the form fields; the data unit must parse
            // as an int.
            case "callBack4BaseSetting":
                cacheReturnTemplateSerial(closedCallBackEvent);
                getModel().setValue(NUMBER, this.getTemplateModel().getNumber());
                getModel().setValue("name", this.getTemplateModel().getName());
                getModel().setValue("permclass", this.getTemplateModel().getPermClass());
                getModel().setValue("dataunit", Integer.parseInt(this.getTemplateModel().getDataUnit()));
                getModel().setValue("description", this.getTemplateModel().getDescription());
                break;
            case "setFormula": {
                if (closedCallBackEvent.getReturnData() != null) {
                    handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
                }
                break;
            }
            default:
                break;

        }

    }

    /**
     * Builds one batch of client cell updates when a layout replaces another: old header cells and
     * the old row-dimension block, header row included, are blanked, and new headers are taken
     * from the returned spread. Rows and columns are then inserted or deleted by the difference
     * between old and new last rows and between the end columns of the first area each set yields.
     */
    private void resetSpreadJson(SpreadManager spreadManager) {
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        AtomicReference<Integer> oldLastRow = new AtomicReference<>();
        AtomicReference<Integer> oldStartCol = new AtomicReference<>();
        AtomicReference<Integer> oldStartRow = new AtomicReference<>();
        if (!postionInfoSet.isEmpty()) {
            // The first area's row-dimension count gives the width of the blanked block for every
            // area.
            int size = this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
            postionInfoSet.forEach(positionInfo -> {
                String startRange = positionInfo.getAreaRange().split(":")[0];
                String endRange = positionInfo.getAreaRange().split(":")[1];
                Point startPoint = ExcelUtils.pos2Point(startRange);
                Point endPoint = ExcelUtils.pos2Point(endRange);
                //标题置空
                for (int i = startPoint.x; i <= endPoint.x; i++) {
                    Map<String, Object> e = new HashMap<>(10);
                    e.put("r", startPoint.y - 1);
                    e.put("c", i);
                    e.put("v", null);
                    cellValues.add(e);
                }
                //区域置空
                for (int i = startPoint.x - size; i < startPoint.x; i++) {
                    for (int j = startPoint.y - 1; j <= endPoint.y; j++) {
                        Map<String, Object> e = new HashMap<>(10);
                        e.put("r", j);
                        e.put("c", i);
                        e.put("v", null);
                        cellValues.add(e);
                    }
                }
                //记录行列
                if (oldStartRow.get() == null || oldStartRow.get() > startPoint.y) {
                    oldStartRow.set(startPoint.y);
                }

                // Only the first area iterated sets this value, and it takes that area's larger x,
                // which is its end column.
                if (oldStartCol.get() == null) {
                    oldStartCol.set(Math.max(endPoint.x, startPoint.x));
                }

                int lastRow = Math.max(endPoint.y, startPoint.y);
                if (oldLastRow.get() == null || oldLastRow.get() < lastRow) {
                    oldLastRow.set(lastRow);
                }

            });
        }
        // The same scan over the returned spread collects the new header values and the new top
        // row, end column and last row.
        AtomicReference<Integer> newLastRow = new AtomicReference<>();
        AtomicReference<Integer> newStartCol = new AtomicReference<>();
        AtomicReference<Integer> newStartRow = new AtomicReference<>();
        postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        if (!postionInfoSet.isEmpty()) {
            postionInfoSet.forEach(positionInfo -> {
                String startRange = positionInfo.getAreaRange().split(":")[0];
                String endRange = positionInfo.getAreaRange().split(":")[1];
                Point startPoint = ExcelUtils.pos2Point(startRange);
                Point endPoint = ExcelUtils.pos2Point(endRange);
                //标题补上
                for (int i = startPoint.x; i <= endPoint.x; i++) {
                    Map<String, Object> e = new HashMap<>(10);
                    e.put("r", startPoint.y - 1);
                    e.put("c", i);
                    e.put("v", spreadManager.getBook().getSheet(0).getCell(startPoint.y - 1, i).getValue());
                    cellValues.add(e);
                }
                //记录行列
                if (newStartRow.get() == null || newStartRow.get() > startPoint.y) {
                    newStartRow.set(startPoint.y);
                }

                if (newStartCol.get() == null) {
                    newStartCol.set(endPoint.x);
                }

                int lastRow = endPoint.y > startPoint.y ? endPoint.y : startPoint.y;
                if (newLastRow.get() == null || newLastRow.get() < lastRow) {
                    newLastRow.set(lastRow);
                }

            });
        }
        //新旧的补差行列

        boolean isAdd;
        //补差行
        if (oldLastRow.get() != null && newLastRow.get() != null && oldLastRow.get() - newLastRow.get() != 0) {
            //传index，传count:差值
            Map<String, Integer> map = new HashMap<>(10);
            // Example: old last row 20 and new 25 insert 5 rows at index 20 with direction bottom;
            // a new last row of 15 deletes 5 rows starting at index 16.
            isAdd = oldLastRow.get() < newLastRow.get();
            map.put("index", isAdd ? oldLastRow.get() : newLastRow.get() + 1);
            map.put("count", Math.abs(oldLastRow.get() - newLastRow.get()));
            frontRowOrColOperation(map, isAdd, true);
        }
        //补差列
        if (oldStartCol.get() != null && newStartCol.get() != null && oldStartCol.get() - newStartCol.get() != 0) {
            Map<String, Integer> map = new HashMap<>(10);
            // Example: old end column 8 and new 10 insert 2 columns after index 8; a new end
            // column of 6 deletes 2 columns starting at index 7.
            isAdd = oldStartCol.get() < newStartCol.get();
            map.put("index", isAdd ? oldStartCol.get() : newStartCol.get() + 1);
            map.put("count", Math.abs(oldStartCol.get() - newStartCol.get()));
            frontRowOrColOperation(map, isAdd, false);
            // After adding columns, if the top rows differ, the cell on the old header row at the
            // new end column is blanked as well.
            if (isAdd && oldStartRow.get() - newStartRow.get() != 0) {
                Map<String, Object> e = new HashMap<>(10);
                e.put("r", oldStartRow.get() - 1);
                e.put("c", newStartCol.get());
                e.put("v", null);
                cellValues.add(e);
            }
        }

        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),
                "template_spread", cellValues);

    }

    /**
     * Wraps the index and count map as a one-item "data" list; inserts add direction bottom for
     * rows or after for columns, deletes send no direction.
     */
    @SuppressWarnings("rawtypes")
    private void frontRowOrColOperation(Map map, boolean isAdd, boolean isRow) {
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(10);
        linkedHashMap.put("data", Collections.singletonList(map));
        if (isAdd) {
            if (isRow) {
                linkedHashMap.put("dir", "bottom");
                SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "template_spread", linkedHashMap);
            } else {
                linkedHashMap.put("dir", "after");
                SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "template_spread", linkedHashMap);
            }
        } else {
            if (isRow) {
                SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), "template_spread", linkedHashMap);
            } else {
                SpreadClientInvoker.invokeDelCol(this.getClientViewProxy(), "template_spread", linkedHashMap);
            }
        }


    }

    /**
     * Caches the model returned by the basic information dialog and keeps it in the inherited
     * field; null data leaves the model unchanged.
     */
    private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
        if(closedCallBackEvent.getReturnData() == null) return;
        TemplateModel template = (TemplateModel) this.getReturnData(closedCallBackEvent);
        if (template != null) {
            this.cacheTemplateModel(template);
            this.template = template;
        }
    }

    /**
     * Resets client cell settings of the row-dimension block over the rows from the top area start
     * to the lowest area end; the width comes from the first area that has row dimensions.
     */
    private void clearF7TypeCellOnSpreadJS() {
        MultiAreaPositionsManager areaManager = this.getSpreadModel().getAreaManager();
        List<AreaRangeEntry> areaRangeEntries = this.getTemplateModel().getAreaRangeEntries();

        if(areaManager == null || areaManager.getPostionInfoSet().isEmpty() || areaRangeEntries.isEmpty()) {
            return;
        }

        int wpRowDimSize = 0;

        for(AreaRangeEntry areaRangeEntry : areaRangeEntries){
            List<RowDimensionEntry> rowDimEntries = areaRangeEntry.getRowDimEntries();
            if(!rowDimEntries.isEmpty()){
                wpRowDimSize = rowDimEntries.size();
                break;
            }
        }

        Set<PositionInfo> postionInfoSet = areaManager.getPostionInfoSet();
        Pair<Point,Point> pair = this.getAreaRange(postionInfoSet);
        // Example: start (5, 4), end y 10 and two row dimensions reset 7 rows from row 4 in
        // columns 3 and 4.
        setCellFormat(pair.p1.y, pair.p1.x - wpRowDimSize,  pair.p2.y - pair.p1.y + 1, wpRowDimSize);
    }


    /**
     * Sends one range, start row and column plus row and column counts, to the client reset
     * method.
     */
    private void setCellFormat(int r, int c ,int rc, int cc) {
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.ResetCellMethod.R.k(), r);
        rangeMap.put(SpreadProperties.ResetCellMethod.C.k(), c);
        rangeMap.put(SpreadProperties.ResetCellMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.ResetCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        SpreadClientInvoker.invokeResetCellMethod(getClientViewProxy(), "template_spread", features);
    }

    /**
     * Finds the vertical extent of all areas: the start point of the area starting highest and the
     * end point of the area ending lowest. The x values come from those same points, not from a
     * column minimum or maximum; ties keep the first area iterated, and an empty set gives two
     * nulls.
     */
    private Pair<Point,Point> getAreaRange(Set<PositionInfo> postionInfoSet) {
        Point startPoint = null, endPoint = null;
        for (PositionInfo ps : postionInfoSet) {
            String areaRange = ps.getAreaRange();
            String[] split = areaRange.split(":");

            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);

            if (startPoint == null || endPoint == null) {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            }else {
                if (startPoint.y > currentStartPoint.y) startPoint = currentStartPoint;
                if (endPoint.y < currentEndPoint.y) endPoint = currentEndPoint;
            }
        }
        return Pair.onePair(startPoint, endPoint);
    }




    /**
     * For every area overlapping a template area, marks each row-dimension column left of the area
     * start as an F7 cell on the client, one call per column.
     */
    private void setF7TypeCellOnSpreadJS(SpreadManager sm,
                                         TemplateModel template) {
        sm.getAreaManager().forEach(area -> {

            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);

            AreaRangeEntry entry = getOverlapAreaRange(area.getKey()
                    .getAreaRange(), template);

            if (entry != null) {
                for (int i = 0; i < entry.getRowDimEntries().size(); i++) {
                    constructF7TypeFeature(1, startXY, endXY, i + 1);
                }
            }
        });

    }

    /**
     * Returns the first template area whose range overlaps the given range, or null.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea,
                                               TemplateModel template) {
        for (AreaRangeEntry e : template.getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(),
                    tarArea)) {
                return e;

            }
        }

        return null;
    }

    /**
     * Marks the cells of one column, offset columns left of the area start, for every area row.
     * Example: start (5, 4), end row 10 and offset 2 mark column 3, rows 4 to 10.
     */
    private void constructF7TypeFeature(int selectType, int[] startXY,
                                        int[] endXY, int offset) {

        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);

        for (int r = startXY[1]; r <= endXY[1]; r++) {
            Map<String, Object> feature = new HashMap<>(16);
            feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
            feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(),
                    startXY[0] - offset);
            items.add(feature);
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(),
                selectType);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(
                this.getClientViewProxy(), "template_spread", features);
    }

    /**
     * Called by the client for an F7 cell. A null dimension number means the cell is outside the
     * row-dimension columns, so only a tip shows; otherwise a single-member picker opens whose
     * result comes back as "cellF7".
     */
    public void spreadF7Click(int r, int c) {
        String dimNum = this.findEntityNum(r, c);
        if (dimNum == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("不可编辑拖拽方式生成的单元格。", "WorkPaperTemplatePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        QFilter numberFilter = new QFilter(NUMBER, "=", dimNum);

        // The dimension is looked up by number within the current model; its id scopes the picker.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true);

        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayAllFyOrPeriodMemb(true);
        f7.click();
    }

    /**
     * Writes a layout into a spread. The header row, one row above the first area, gets the
     * row-dimension names and then the column headers. Each area's rows are the cartesian product
     * of its row dimensions' members, and areas are stacked one below another. Example: members a1
     * and a2 for one dimension and b1, b2, b3 for another give 6 rows; the next area starts 6 rows
     * lower.
     */
    private void fillData2SpreadModel(TemplateModel template,
                                      SpreadManager spreadManager, String type) {

        String firstStartPosition = template.getAreaRangeEntries().get(0)
                .getStartPosition();
        int[] xy = ExcelUtils
                .pos2XY(firstStartPosition);
        // 填值
        int rowDimAmount = template.getAreaRangeEntries().get(0)
                .getRowDimEntries().size();

        int areaRowSum = 0;
        for (AreaRangeEntry areaRangeEntry : template.getAreaRangeEntries()) {
            int areaRowAmount = SpreadAreaUtil
                    .calcAreaRowAmount(areaRangeEntry.getAreaRange());
            areaRowSum = areaRowAmount + areaRowSum;

        }

        Sheet sheet = spreadManager.getBook().getSheet(0);
        // Stores the type on sheet 0 so it travels with the serialized spread.
        sheet.putUserObject(WorkPaperTemplatePlugin.type, type);

        int startCellRowIdx = xy[1] - 1;// 设置录入行
        // Row-dimension columns are placed directly left of the first area's start column.
        int startCellColIdx = xy[0] - rowDimAmount;// 偏移rowD区的行列位置
        // 录入行维度
        for (int i = 0; i < rowDimAmount; i++) {
            Cell cell = sheet.getCell(startCellRowIdx,
                    i + startCellColIdx);
            cell.setValue(template.getAreaRangeEntries().get(0).getRowDimEntries()
                    .get(i).getDimension().getName());// 行维度
        }
        List<Column> headerList = getColumnList(spreadManager);
        List<Column> headerListCopy = new ArrayList<>();
        for(int i = 0 ;  i <  headerList.size(); i++){
            Column column = headerList.get(i);
            // A debit/credit column yields two header cells: the original Column is renamed with
            // the debit suffix and a new one with the credit suffix follows; the renamed objects
            // are not written back to the column list here.
            if(column.getLoanShow()){
                String headerName = column.getHeaderName();
                column.setHeaderName(String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]), headerName));
                headerListCopy.add(column);
                Column column1 = new Column(column.getNumber(), headerName, column.getColIndex(), column.getDisplayChild(), column.getFormula(), column.getLoanShow());
                column1.setHeaderName(String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]), headerName));
                headerListCopy.add(column1);
            }else{
                headerListCopy.add(column);
            }
        }
        // 录入列维度
        for (int i = 0; i < headerListCopy.size(); i++) {
            Cell cell = sheet.getCell(startCellRowIdx,
                    i + rowDimAmount + startCellColIdx);
            String headerName = headerListCopy.get(i).getHeaderName();
            cell.setValue(headerName);

        }
        // 录入行维度成员
        List<AreaRangeEntry> areaRangeEntries = template.getAreaRangeEntries();
        int areaLenth = 0;
        for (AreaRangeEntry areaRangeEntry : areaRangeEntries) {
            List<List<Member>> matrix = new ArrayList<>(10);
            for (RowDimensionEntry rowDimensionEntry : areaRangeEntry.getRowDimEntries()) {
                List<Member> list = WorkPaperUtil
                        .analyzRowEntryMember(rowDimensionEntry, template.getModelId());
                matrix.add(list);

            }

            // Guava's cartesianProduct gives one list per combination, in row-dimension order.
            List<List<Member>> result = Lists.cartesianProduct(matrix);

            for (int i = 0; i < result.size(); i++) {
                List<Member> row = result.get(i);
                for (int j = 0; j < row.size(); j++) {
                    // Row index: header row plus one, plus the combination index, plus the rows of
                    // earlier areas.
                    int r = (i + 1 + startCellRowIdx) + areaLenth;
                    int c = j + startCellColIdx;
                    Cell cell = sheet.getCell(r, c);
                    Member member = row.get(j);
                    cell.addDim2UserObject(getEasyIDimMember(member));

                    cell.setValue(member.getName());
                }
            }

            areaLenth += result.size();

        }
    }

    /**
     * Keeps only names and numbers of the member and its dimension; the remaining constructor
     * arguments are null.
     */
    private IDimMember getEasyIDimMember(Member member) {
        IDimension dimension = new Dimension(member.getDimension().getName(), member.getDimension().getNumber(), null);
        return new DimMember(member.getName(), member.getNumber(), null, dimension);
    }

    /**
     * Reads the column list from the base64 user object of sheet 0; changes become visible to
     * other calls only after the list is serialized back.
     */
    private static List<Column> getColumnList(SpreadManager spreadManager) {
        return (List<Column>) SerializationUtils
                .deSerializeFromBase64((String) spreadManager.getBook().getSheet(0)
                        .getUserObject(COLUMN_LIST));
    }

    /**
     * Sets the catalog named by the custom parameter, or null when the record is not found, and
     * always re-caches the serialized model under KEY_TEMPLATE_MODEL.
     */
    private void setCatalog2Model(Predicate<Object> p, TemplateModel template) {
        if (null != getFormCustomParam("catalog")) {
            QFilter filter = new QFilter("id", "=",
                    getFormCustomParam("catalog"));
            DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(
                    "bcm_templatecatalog",
                    "id,name", new QFilter[]{filter});
            template.setTemplateCatalog(
                    defaultIfNull(p, log, null, value -> {
                        TemplateCatalog catalog = new TemplateCatalog();
                        DynamicObject v = (DynamicObject) value;
                        catalog.setId(v.getLong("id"));
                        catalog.setName(v.getString("name"));
                        return catalog;
                    }));
        }
        getPageCache().put(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
    }

    /**
     * Returns the default when the predicate accepts the object, otherwise the mapped value.
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object obj,
                                R defaultValue, Function<Object, R> f) {
        if (p.test(obj))
            return defaultValue;
        else
            return f.apply(obj);
    }

    /**
     * Writes default dimension members into the page and model, then empties the view-point
     * entries.
     */
    private void initTemplate(TemplateModel template) {
        setDefaultValue2cache(this, template);
        fillBack2TemplateModel(this, template);
        template.getViewPointDimensionEntries().clear();
    }

    /**
     * Picks a default member number for each general-panel dimension: from DefaultDimSettingEnum
     * when one matches the entity, with range 10 for ICNone and MCNone; otherwise PRCGAAP for
     * multigaap, Actual for datasort, and the short number plus "None" for the rest, so short
     * number "X" gives "XNone".
     */
    private void setDefaultValue2cache(AbstractTemplateBasePlugin page,
                                       TemplateModel tem) {
        List<Map<String, String>> list = getPointEntry(page,
                tem);
        for (Map<String, String> map : list) {
            DefaultDimSettingEnum dimSetting = DefaultDimSettingEnum
                    .getDefaultDimSettingEnumByEntity(map.get(ENTITY), page.getBizAppId());
            if (GENERAL.equals(map.get(PANEL))) {
                if (dimSetting != null) {
                    String number = dimSetting.getNumber();
                    if ("ICNone".equals(number) || "MCNone".equals(number)) {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"),
                                map.get(ENTITY), number, 10, page,
                                tem);
                    } else {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"),
                                map.get(ENTITY), number, dimSetting.getRange(),
                                page, tem);
                    }
                } else {
                    if ("multigaap".equals(map.get("sign"))) {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"),
                                map.get(ENTITY), "PRCGAAP", 10, page,
                                tem);
                    } else if ("datasort".equals(map.get("sign"))) {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"),
                                map.get(ENTITY), "Actual", 10, page,
                                tem);
                    } else {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"),
                                map.get(ENTITY), map.get(SHORT_NUMBER) + "None", 10, page,
                                tem);
                    }

                }
            }
        }

    }

    /**
     * Passes the general-panel dimension maps to the utility that fills them into the model.
     */
    public static void fillBack2TemplateModel(
            final AbstractTemplateBasePlugin page, final TemplateModel tem) {
        TemplateModel template = tem;
        List<Map<String, String>> general = new ArrayList<>();
        List<Map<String, String>> allponit = getPointEntry(page, tem);
        for (Map<String, String> map : allponit) {
            if (GENERAL.equals(map.get(PANEL)))
                general.add(map);
        }

        TemplateDimSettingUtil.handlePageEntryFilltoTemplateModel(template,
                general, page);
    }

    /**
     * Returns the lowercased row-dimension numbers, cached under ROW. Without areas they are
     * account and changetype when the model has a change-type dimension, else account only; with
     * areas they come from the first area's row dimensions.
     */
    public static List<String> getRowCacheList(IPageCache pageCache,
                                               TemplateModel template) {
        List<String> result = new ArrayList<>();
        if (pageCache.get(ROW) == null) {
            List<AreaRangeEntry> areas = template.getAreaRangeEntries();
            if (areas.isEmpty()) {
                if (template.getModelId() != 0 && MemberReader
                        .isExistChangeTypeDimension(template.getModelId())) {
                    result = rownumbers;
                } else {
                    result = Collections.singletonList("account");
                }
            } else {
                List<RowDimensionEntry> rowDims = areas.get(0)
                        .getRowDimEntries();
                for (RowDimensionEntry e : rowDims) {
                    result.add(e.getDimension().getNumber()
                            .toLowerCase(Locale.ENGLISH));
                }

            }
            pageCache.put(ROW, ObjectSerialUtil.toByteSerialized(result));

        } else {
            result = ObjectSerialUtil
                    .deSerializedBytes(pageCache.get(ROW));
        }

        return result;
    }


    /**
     * Builds one map per model dimension with name, member entity, lowercased sign, sequence,
     * number, short number and panel. Row dimensions are appended last in row-list order; the
     * others keep query order. The JSON list is cached under ALL and reused, so later layout
     * changes are not reflected while that cached list exists.
     */
    public static List<Map<String, String>> getPointEntry(
            AbstractTemplateBasePlugin page, TemplateModel tem) {
        IPageCache pageCache = page.getPageCache();
        if (pageCache.get(ALL) == null) {
            long modelid = tem.getModelId();
            List<Map<String, String>> allPoint = new ArrayList<>(10);
            List<String> row = getRowCacheList(pageCache, tem);
            DynamicObjectCollection dims = QueryDimensionServiceHelper
                    .getDimensionBaseInfos(modelid);
            Map<String, Map<String, String>> rowPointMap = Maps.newHashMap();
            for (DynamicObject dot : dims) {
                Map<String, String> map = new HashMap<>(16);
                String number = dot.getString(NUMBER)
                        .toLowerCase(Locale.ENGLISH);
                map.put("name", dot.getString("name"));
                map.put(ENTITY, dot.getString("membermodel"));
                map.put("sign", number);
                map.put("seq", String.valueOf(dot.getInt("dseq")));
                map.put(NUMBER, dot.getString(NUMBER));
                map.put(SHORT_NUMBER, dot.getString("shortnumber"));
                if (row.contains(number)) {
                    map.put(PANEL, ROW);
                    rowPointMap.put(number, map);
                    continue;
                }
                if (colnumbers.contains(number)) {
                    map.put(PANEL, COL);
                } else
                    map.put(PANEL, GENERAL);
                allPoint.add(map);

            }
            for (String rowNumber : row) {
                allPoint.add(rowPointMap.get(rowNumber));
            }
            pageCache.put(ALL, SerializationUtils.toJsonString(allPoint));
            return allPoint;
        } else {
            return (List<Map<String, String>>) SerializationUtils.fromJsonString(
                    pageCache.get(ALL), List.class);
        }
    }


    /**
     * Writes the member picked in the F7 dialog into the selected cell. The returned record's id
     * becomes a one-row selection; the dimension comes from the selected column, and two queries
     * on the member entity read its dimension fields and its own fields. The cell's members are
     * replaced, then its text is rewritten for the current show type.
     */
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {

        if (closedCallBackEvent.getReturnData() == null)
            return;

        String entityNum = findEntityNum(getSelectorStartRow(), getSelectorStartCol());
        Object result = closedCallBackEvent.getReturnData();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(((DynamicObject)result).get("id")));
        result = rows;



        if (result instanceof ListSelectedRowCollection) {

            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimMember> members = new ArrayList<>();
            int row = this.getSelectorStartRow(), col = this.getSelectorStartCol();
            Sheet sheet = this.getEffectiveSheet();
            if (coll.size() == 0) {
                sheet.getCell(row, col).clearMembersOfUserObject();
                invokeJsupdateCellValues(row, col);
            } else {
                DynamicObject dynaObj = QueryServiceHelper.queryOne(
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(entityNum),
                        "dimension.id,dimension.name,dimension.number",
                        new QFilter[]{new QFilter("id", "=", coll.get(0).getPrimaryKeyValue())});
                IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
                dynaObj = QueryServiceHelper.queryOne(DimensionServiceHelper.getDimMembEntityNumByDimNum(entityNum),
                        "id,name,number",
                        new QFilter[]{new QFilter("id", "=", coll.get(0).getPrimaryKeyValue())});
                IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                members.add(member);

                if (!members.isEmpty()) {
                    sheet.getCell(row, col).clearMembersOfUserObject();
                    sheet.getCell(row, col).addDims2UserObject(members);
                    invokeJsupdateCellValues(row, col);
                }

                if (dynaObj != null) {
                    List<Map<String, Object>> cellValues = new ArrayList<>();
                    // Overwrites the plain name written just before with the display text for the
                    // current show type.
                    buildSingleCellData(cellValues, sheet.getCell(row, col), member.getName(), member.getNumber());
                    SpreadClientInvoker
                            .invokeUpdataValueMethod(this.getClientViewProxy(),
                                    "template_spread",
                                    Lists.newArrayList(cellValues));
                }

            }
        }

    }

    /**
     * Shows the first member's name on the server cell and the client.
     */
    @Override
    protected void invokeJsupdateCellValues(int r, int c) {
        String msg = (getEffectiveSheet().getCell(r, c).getMemberFromUserObject().get(0)).getName();
        getEffectiveSheet().getCell(r, c).setValue(msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * Returns the dimension number for a row-dimension column. The first area whose rows include r
     * is chosen, and c is counted back from its start column. Example: start column 5 and three
     * row dimensions, c = 3 gives index 3 - (5 - 3) = 1, the second dimension. Rows outside every
     * area, or an index out of range, give null.
     */
    private String findEntityNum(int r, int c) {
        AreaRangeEntry area = null;
        for (AreaRangeEntry e : this.getTemplateModel().getAreaRangeEntries()) {
            Point start = ExcelUtils.pos2Point(e.getAreaRange().split(":")[0]);
            Point end = ExcelUtils.pos2Point(e.getAreaRange().split(":")[1]);
            if (start.y <= r && r <= end.y) {
                area = e;
                break;
            }
        }

        try {
            if (area == null) return null;
            int col = ExcelUtils.pos2X(area.getStartPosition());
            List<String> dimNums = new ArrayList<>();
            area.getRowDimEntries().forEach(e -> dimNums.add(e.getDimension().getNumber()));
            return dimNums.get((dimNums.size() - (col - c)));

        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Caches float state, then cancels operation code 1 with a tip when isAllowDo refuses the
     * indexes.
     */
    private void operationCheck(NotifyEvent notifyEvent){
        MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        if (info.getOperation() == 1 && !isAllowDo(info)) {
            notifyEvent.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("数据区域和行维区域不允许增删列。", "WorkPaperTemplatePlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

    }


    /**
     * Applies an allowed row or column action: column list indexes are moved first, the method is
     * sent to the client, areas shift, the float model is recomputed and both models are cached.
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("data", info.getOperationdata());
        adjustHeadList(info);
        this.getView().getService(IClientViewProxy.class).invokeControlMethod(
                "template_spread", info.getMethod().getMethod(), map);
        adjustPosition(info);

        TemplateFloatUtil.setRightFloatModel(this.getSpreadModel(),
                this.getTemplateModel());

        cacheTemplateModel();
        cacheSpreadModel();
    }

    /**
     * The protected span runs from the first row-dimension column to the last column index. The
     * first index that is the span start or lies outside it decides: the start allows only
     * ADD_COL, outside allows the action; if all indexes lie inside, or there are no areas, it is
     * refused. Example with span 3 to 8: [5] refused, [10] allowed, [3] allowed only for ADD_COL.
     */
    private boolean isAllowDo(final AskExcuteInfo info) {
        if (this.getTemplateModel().getAreaRangeEntries() == null || this
                .getTemplateModel().getAreaRangeEntries().size() <= 0) {
            return false;
        }

        List<Integer> data = info.getOperationdata();

        SpreadManager spreadModel = getSpreadModel();
        List<Column> columnList = getColumnList(spreadModel);
        List<RowDimensionEntry> rowDimEntries = this.getTemplateModel()
                .getAreaRangeEntries().get(0).getRowDimEntries();
        int start = columnList.get(0).getColIndex() - rowDimEntries.size();
        int end = columnList.get(columnList.size() - 1).getColIndex();

        for (Integer index : info.getOperationdata()) {

            if (index == start) {
                return EventConstant.ActionName.ADD_COL == info.getActionname();
            }
            if (index >= start && index <= end) {
                continue;
            }
            return true;
        }

        return false;
    }

    /**
     * Shifts every area position for each index: -1 for deletes, +1 for inserts. An insert of
     * operation 1 at the shifted start column moves the start one column further right. Template
     * areas are matched by their range before the shift and given the new range and start.
     */
    private void adjustPosition(AskExcuteInfo info) {
        boolean deleteOrAdd = info.getMethod() == RowColExcuteEnum.DELETECOL
                || info.getMethod() == RowColExcuteEnum.DELETEROW;
        info.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata,
                    info.getOperation(), deleteOrAdd ? -1 : 1);
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
                String adjustBeforePos = pos.getAreaRange();
                pos.adjustRange(adjust);
                String startPosition = pos.getStartPosition();
                String areaRange = pos.getAreaRange();
                Point point = ExcelUtils.pos2Point(startPosition);
                if(dealdata.intValue() == point.x && adjust.getOperation() == 1 && adjust.getOffSet() == 1) {
                    startPosition = ExcelUtils.xy2Pos(point.x + 1, point.y);
                    pos.setStartPosition(startPosition);
                    areaRange = startPosition + ":" + areaRange.split(":")[1];
                    pos.setAreaRange(areaRange);
                }

                // 更新模板中对应的区域
                AreaRangeEntry result = this.getTemplateModel()
                        .findAreaByArea(adjustBeforePos);
                if (result != null) {
                    result.setAreaRange(areaRange);
                    result.setStartPosition(startPosition);
                }
            });
        });

    }

    /**
     * Rebuilds the row cells, F7 marks and cached spread when the cell left of the first area's
     * start holds no member list.
     */
    private void resetCellStyle(TemplateModel template, SpreadManager spread, String type) {
        Point startXy = ExcelUtils
                .pos2Point(template.getAreaRangeEntries().get(0)
                        .getAreaRange().split(":")[0]);
        if ((spread.getBook().getSheet(0).getCell(startXy.y, startXy.x - 1).getMemberFromUserObject()) == null) {
            fillData2SpreadModel(template, spread, type);
            setF7TypeCellOnSpreadJS(spread, template);
            cacheSpreadModel(spread);
        }

    }

    /**
     * Context-menu action; moves the selected columns one place left.
     */
    public void moveForwards() {
        moveColnumn2SpreadModel(-1);

    }

    /**
     * Context-menu action; moves the selected columns one place right.
     */
    public void moveBackwards() {
        moveColnumn2SpreadModel(1);
    }

    /**
     * Refused with a tip while debit/credit columns exist. The selection must lie within the
     * columns of every area; the column list is rearranged, the selection follows the block when
     * it moved, indexes are renumbered, and the list is written back and sent to the client.
     */
    private void moveColnumn2SpreadModel(int moveStep) {
        if (isExistLoanCol()) {
            getView().showTipNotification(ResManager.loadKDString("存在借贷列，需在页面布局中调整组件顺序。", "WorkPaperTemplatePlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        SpreadManager spreadManager = getSpreadModel();
        TemplateModel template = this.getTemplateModel();
        if (template.getAreaRangeEntries() == null
                || template.getAreaRangeEntries().isEmpty())
            return;
        if (!isInRange()) {
            return;
        }
        int selectorStartCol = this.getSpreadSelector().getStartCol();
        int selectorEndCol = this.getSpreadSelector().getEndCol();
        int selectorStartRow = this.getSpreadSelector().getStartRow();
        int selectorEndRow = this.getSpreadSelector().getEndRow();
        List<Column> headerList = getColumnList(spreadManager);
        boolean isMoved = false;
        isMoved = moveCol(moveStep, selectorStartCol, selectorEndCol,
                headerList);
        if (isMoved) {
            // Keeps the selection size while shifting it by the step.
            int rowCount = (selectorEndRow - selectorStartRow) + 1;
            int colRount = (selectorEndCol - selectorStartCol) + 1;
            setSelectCell(selectorStartRow, selectorStartCol + moveStep, rowCount,
                    colRount);
        }
        // 重新计算列的索引
        reSizeColsIndex(headerList);
        setCacheAndUpdateClientCell(headerList);

    }

    private boolean isExistLoanCol() {
        List<Column> columnList = getColumnList(getSpreadModel());
        for(Column column : columnList){
            if(column.getLoanShow()){
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the client selection and caches a selector with inclusive ends. Example: (2, 5, 1, 3)
     * ends at row 2, column 7.
     */
    private void setSelectCell(int rowIndex, int colIndex, int rowCount, int colRount) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), rowIndex);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), colIndex);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rowCount);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), colRount);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
        SpreadSelector selector = new SpreadSelector(rowIndex, colIndex, (rowIndex + rowCount - 1), (colIndex + colRount - 1));
        this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));

    }

    /**
     * Rearranges headerList in place and rewrites the header cells on the sheet. Positions are
     * relative to the first area's start column. A left move reverses the list so the right-move
     * routine applies, mirroring indexes with size - index - 1. Example: five columns with
     * relative selection 2 to 3 moving left becomes 1 to 2 in the reversed list.
     */
    private boolean moveCol(int moveStep, int selectorStartCol, int selectorEndCol,
                            List<Column> headerList) {
        SpreadManager spreadManager = getSpreadModel();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        TemplateModel template = this.getTemplateModel();
        if (template.getAreaRangeEntries() == null
                || template.getAreaRangeEntries().isEmpty())
            return false;
        boolean isMoved = false;
        String firstStartPosition = template.getAreaRangeEntries().get(0)
                .getStartPosition();
        int[] xy = ExcelUtils
                .pos2XY(firstStartPosition);
        int rowDimAmount = template.getAreaRangeEntries().get(0)
                .getRowDimEntries().size();
        int startCellRowIdx = xy[1] - 1;// 设置录入列维度区域的行索引
        int startCellColIdx = xy[0] - rowDimAmount;// 偏移行维区域的行列位置
        int size = headerList.size();
        //选择项相对于列位置
        int relativeStartIndex = -1;
        int relativeEndIndex = -1;
        if (moveStep > 0) {
            relativeStartIndex = selectorStartCol - xy[0];
            relativeEndIndex = selectorEndCol - xy[0];
            isMoved = moveItemForList(moveStep, relativeStartIndex, relativeEndIndex, headerList);
            // 把表头名称重新放到表单上
            resetHeadName2Form(sheet, rowDimAmount, startCellRowIdx, startCellColIdx, headerList);
        } else if (moveStep < 0) {
            Collections.reverse(headerList);
            relativeStartIndex = size - (selectorEndCol - xy[0]) - 1;
            relativeEndIndex = size - (selectorStartCol - xy[0]) - 1;
            isMoved = moveItemForList(-moveStep, relativeStartIndex, relativeEndIndex, headerList);
            Collections.reverse(headerList);
            resetHeadName2Form(sheet, rowDimAmount, startCellRowIdx, startCellColIdx, headerList);
        }
        return isMoved;
    }

    /**
     * True when both selection ends lie within the start and end columns of every area; with no
     * areas it is true.
     */
    private boolean isInRange() {
        SpreadManager spreadManager = getSpreadModel();
        int selectorStartCol = this.getSpreadSelector().getStartCol();
        int selectorEndCol = this.getSpreadSelector().getEndCol();
        int startcol = -1;
        int endcol = -1;

        for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
            String[] area = ps.getAreaRange().split(":");
            startcol = ExcelUtils.pos2X(area[0]);
            endcol = ExcelUtils.pos2X(area[1]);

            if (startcol != -1 && endcol != -1) {
                if (selectorStartCol < startcol || selectorStartCol > endcol) {
                    return false;
                }
                if (selectorEndCol < startcol || selectorEndCol > endcol) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Serializes the list back to sheet 0, caches the spread and sends the sheet's client value
     * list when it is not empty.
     */
    private void setCacheAndUpdateClientCell(List<Column> headerList) {
        // 更新缓存中的数据
        SpreadManager spreadManager = getSpreadModel();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        sheet.putUserObject(COLUMN_LIST, SerializationUtils.serializeToBase64(headerList));
        cacheSpreadModel(spreadManager);
        // 更新spread中的数据
        List<Map<String, Object>> cellValues = sheet.createClientValuesConfig();
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", cellValues);
        }

    }

    /**
     * Numbers the columns consecutively from the first area's start column: start 5 gives 5, 6, 7.
     */
    private void reSizeColsIndex(List<Column> headerList) {
        TemplateModel template = this.getTemplateModel();
        if (template == null || template.getAreaRangeEntries() == null || template.getAreaRangeEntries().isEmpty())
            return;
        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        for (int i = 0; i < headerList.size(); i++) {
            headerList.get(i).setColIndex(xy[0] + i);
        }
    }

    /**
     * 根据开始列，结束列，偏移位置，对headerList中的项根据偏移值重新排列
     */
    private boolean moveItemForList(int moveStep, int startCol, int endCol, List<Column> headerList) {
        // Moves the block in one go: the moveStep items after the block are saved, the block is
        // shifted right and the saved items fill its old start. Example: [A, B, C, D], block 0 to
        // 1, step 1 gives [C, A, B, D]. Returns false without change when the block would pass the
        // list end.
        if ((endCol +  moveStep +  1) > headerList.size()) return false;
        // 暂存将被覆盖的项
        List<Column> tmpList = new ArrayList<>(headerList.subList(endCol + 1, endCol + moveStep + 1));
        // 移动开始列到结束行列之前的{moveStep}个元素后移
        for (int i = endCol + moveStep; i >= startCol + moveStep; i--) {
            headerList.set(i, headerList.get(i - moveStep));
        }
        // 被移动项加入到headlist
        int tmpIndex = 0;
        for (int i = startCol; i <= startCol + moveStep - 1; i++) {
            headerList.set(i, tmpList.get(tmpIndex));
            tmpIndex++;
        }
        return true;
    }

    /**
     * 填充表头
     */
    private void resetHeadName2Form(Sheet sheet, int rowDimAmount, int startCellRowIdx, int startCellColIdx, List<Column> headerList) {
        // Writes the header names into the header row starting after the row-dimension columns; an
        // empty or null list writes nothing.
        if (headerList == null || headerList.isEmpty())
            return;
        for (int i = 0; i < headerList.size(); i++) {
            Cell cell = sheet.getCell(startCellRowIdx, i + rowDimAmount + startCellColIdx);
            cell.setValue(headerList.get(i).getHeaderName());
        }
    }

    /**
     * Only column inserts and deletes change the column list and the first area's column entries;
     * row actions change nothing here.
     */
    private void adjustHeadList(final AskExcuteInfo info) {
        TemplateModel template = this.getTemplateModel();
        if (template == null || template.getAreaRangeEntries() == null || template.getAreaRangeEntries().isEmpty()) {
            return;
        }

        String method = info.getMethod().getMethod();
        boolean isRow = true;
        boolean isAdd = true;

        switch (method) {
            case "deleteCol":
                isRow = false;
                isAdd = false;
                break;

            case "insertCol":
                isRow = false;
                isAdd = true;
                break;

            case "deleteRow":
                isRow = true;
                isAdd = false;
                break;

            case "insertRow":
                isRow = true;
                isAdd = true;
                break;

            default:
                break;
        }

        if (!isRow) {
            List<Integer> delIndex = new ArrayList<>(info.getOperationdata());
            List<Column> headerList = getColumnList(getSpreadModel());
            boolean finalIsAdd = isAdd;
            delIndex.forEach(integer -> modifyColIndex(integer, finalIsAdd, headerList));

            getEffectiveSheet().putUserObject(COLUMN_LIST, SerializationUtils.serializeToBase64(headerList));
            cacheSpreadModel();
        }
    }

    /**
     * Shifts by one, up for inserts and down for deletes, the first column at or after the index
     * and every column after it in list order. Example: indexes 5, 6, 7 with an insert at 6 become
     * 5, 7, 8. The first area's column entries are handled the same way after sorting by index;
     * the sorted list holds the same entry objects, so the changes reach the model.
     */
    private List<Column> modifyColIndex(int integer, boolean isAdd, List<Column> headerList) {
        int counts = isAdd ? 1 : -1;
        boolean isFlag = Boolean.FALSE;
        for (Column column : headerList) {
            int colIndex = column.getColIndex();
            if (integer > colIndex && !isFlag) {
                continue;
            }
            column.setColIndex(colIndex + counts);
            isFlag = Boolean.TRUE;
        }
        isFlag = Boolean.FALSE;
        List<ColDimensionEntryExt> colDimEntriesExts = this.getTemplateModel().getAreaRangeEntries().get(0).getColDimEntriesExt();
        colDimEntriesExts = colDimEntriesExts.stream().sorted(Comparator.comparingInt(ColDimensionEntryExt::getIndex)).collect(Collectors.toList());
        for (ColDimensionEntryExt colDimEntriesExt : colDimEntriesExts) {
            Integer index = colDimEntriesExt.getIndex();
            if (integer > index && !isFlag) {
                continue;
            }
            colDimEntriesExt.setIndex(index + counts);
            isFlag = Boolean.TRUE;
        }
        return headerList;
    }

    /**
     * Hides the built-in insert-column menu items and adds the insertComponent and
     * insertFormulaCol items on column headers; the keys match the public methods of those names.
     */
    private void setViewSpreadJs() {

        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "insertColMany",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), super.getSpreadKey(), MenuItems);

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(
                this.getClientViewProxy(), "template_spread");
        spreadEasyInvoker.addContextMenuItem(INSERT_COMPONENT, ResManager.loadKDString("插入组件", "WorkPaperTemplatePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[]{COL_HEADER});
        spreadEasyInvoker.addContextMenuItem(INSERT_FORMULA_COL, ResManager.loadKDString("插入公式列", "WorkPaperTemplatePlugin_17", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[]{COL_HEADER});

    }


    /**
     * Opens the column component dialog after checking layout, a selection inside the first area's
     * columns and the position relative to debit/credit columns. It passes the column types left
     * after filtering against the current columns, the current columns and a sign from the column
     * count; the result returns through fillBackSheet.
     */
    public void insertComponent() {
        // 步骤1: 检查是否已经进行布局
        if (isEmptyAreaRange()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先进行页面布局。", "WorkPaperTemplatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // 步骤2: 判断选择项是否位于列维区域
        if (!inAreaRange(getSelectorStartCol(), getTemplateModel().getAreaRangeEntries().get(0))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请在列维区域中插入。", "WorkPaperTemplatePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        // 步骤3: 判断选择项是否在借贷列前面或者最后
        if (!isDebitCol()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("存在借贷列，选择借方插入或选择贷方后一列插入，不能在借贷列中间插入。", "WorkPaperTemplatePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // 步骤4: 弹出列组件选择页面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Column> column_List = getColumnList(getSpreadModel());
        List<Column4Cache> columnList = getColList(column_List);

        /* 过滤当前列表 */
        List<WorkPaperTypeEnum> elements = WorkPaperUtil.filterPreWorkEnum(columnList);
        // 向弹出列组件页面传递需要的参数
        parameter.setCustomParam("type", getPageCache().get(type));
        // Example: three columns give the sign "col_defined_3".
        parameter.setCustomParam("sign", COL_DEFINED + column_List.size());
        parameter.setCustomParam(INSERT_COMPONENT, INSERT_COMPONENT);
        parameter.setCustomParam("cloumn_elements",
                ObjectSerialUtil.toByteSerialized(elements));
        parameter.setCustomParam("collist",
                ObjectSerialUtil.toByteSerialized(columnList));
        parameter.setCustomParam("isAddCol", true);
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getTemplateModel().getModelId()));

        CloseCallBack closeCallBack = new CloseCallBack(this,
                INSERT_COMPONENT_FORMULA_COL);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Same checks as insertComponent, but the dialog opens in formula-column mode without the
     * filtered type list; the insert type is cached as formulaCol.
     */
    public void insertFormulaCol() {
        if (isEmptyAreaRange()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先进行页面布局。", "WorkPaperTemplatePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // 步骤2: 判断选择项是否位于列维区域
        if (!inAreaRange(getSelectorStartCol(), getTemplateModel().getAreaRangeEntries().get(0))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请在列维区域中插入。", "WorkPaperTemplatePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        // 步骤3: 判断选择项是否在借贷列前面或者最后
        if (!isDebitCol()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("存在借贷列，选择借方插入或选择贷方后一列插入，不能在借贷列中间插入。", "WorkPaperTemplatePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        String type = getPageCache()
                .get(WorkPaperTemplatePlugin.type);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Column> column_List = getColumnList(getSpreadModel());
        List<Column4Cache> columnList = getColList(column_List);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("collist",
                ObjectSerialUtil.toByteSerialized(columnList));
        parameter.setCustomParam("sign", COL_DEFINED + column_List.size());
        parameter.setCustomParam("InsertFormulaCol", "InsertFormulaCol");
        parameter.setCustomParam("isAddCol", true);

        CloseCallBack closeCallBack = new CloseCallBack(this,
                INSERT_COMPONENT_FORMULA_COL);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
        getPageCache().put("insert_type", "formulaCol");
    }

    /**
     * Converts columns for the dialog, numbering them 0, 1, 2 by position and passing process,
     * audit-trail and currency member numbers or null.
     */
    private List<Column4Cache> getColList(List<Column> list) {
        List<Column4Cache> columnList = new ArrayList<>(
                list.size());
        int colnum = 0;
        for (Column col : list) {
            Column4Cache column = new Column4Cache(col.getNumber(),
                    col.getHeaderName(), colnum, col.getDisplayChild(), "",
                    col.getProcess().p2 == null ? null
                            : col.getProcess().p2.getNumber(),
                    col.getAuditTrial().p2 == null ? null
                            : col.getAuditTrial().p2.getNumber(),
                    col.getCurrency().p2 == null ? null
                            : col.getCurrency().p2.getNumber(),
                    col.getFormula(),
                    col.getLoanShow());
            column.setUseDefault(col.isUseDefault());
            colnum++;
            columnList.add(column);
        }
        return columnList;
    }

    /**
     * True when the column lies between the area's start and end columns, both inclusive.
     */
    private boolean inAreaRange(int selectColIndex, final AreaRangeEntry areaRangeEntry) {
        String areaRange = areaRangeEntry.getAreaRange();
        String splitArr[] = areaRange.split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        if (selectColIndex >= startcol && selectColIndex <= endcol) {
            return true;
        }
        return false;
    }

    private boolean isEmptyAreaRange() {
        return getTemplateModel().getAreaRangeEntries().isEmpty();
    }

    /**
     * Handles the component or formula column dialog. The server sheet gets one column at the
     * selection, two for a debit/credit column, plus the header text; a header name already in the
     * list then shows a tip and stops. Otherwise the column is added to model and list, both
     * models are cached and the header is locked again.
     */
    private void fillBackSheet(ClosedCallBackEvent closedCallBackEvent) {
        TemplateModel template = this.getTemplateModel();
        SpreadManager spreadManager = getSpreadModel();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null)
            return;
        Pair<String, Column4Cache> pair = ObjectSerialUtil
                .deSerializedBytes(returnData.toString());
        Column4Cache col4Cache = pair.p2;
        if (col4Cache == null)
            return;
        String header = col4Cache.getHeaderName();
        if (StringUtils.isEmpty(header))
            return;

        String columnSerializeBase64 = (String) spreadManager.getBook().getSheet(0)
                .getUserObject(COLUMN_LIST);

        // The header row is taken from the first position the set yields.
        PositionInfo positionInfo = spreadManager.getAreaManager().getPostionInfoSet().iterator().next();
        Point start = ExcelUtils.pos2Point(positionInfo.getStartPosition());
        int row = start.y - 1;
        spreadManager.getBook().getSheet(0).insertColumn(getSelectorStartCol());

        if(col4Cache.getLoanShow()){
            spreadManager.getBook().getSheet(0).insertColumn(getSelectorStartCol() + 1);
            spreadManager.getBook().getSheet(0).getCell(row, getSelectorStartCol())
                    .setValue(String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]), header));
            spreadManager.getBook().getSheet(0).getCell(row, getSelectorStartCol() + 1)
                    .setValue(String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]), header));
        }else{
            spreadManager.getBook().getSheet(0).getCell(row, getSelectorStartCol())
                    .setValue(header);
        }

        Map<String, Set<String>> headNameMap = getCacheHeadNameMap();
        if (headNameMap != null) {
            Set<String> headNameSet = headNameMap.get(columnSerializeBase64);

            if (headNameSet.contains(header)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("列名称已经存在，不允许重复添加", "WorkPaperTemplatePlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        fillDataToSpread(col4Cache, template, spreadManager,
                this.getPageCache().get(type));
        this.cacheTemplateModel(template);
        this.cacheSpreadModel(spreadManager);
        this.dealLockSysHead(true);
    }

    /**
     * Returns header names keyed by the current serialized column list. The cached map is reused
     * only while it holds that key, so any change to the column list rebuilds it; a missing list
     * clears the cache and gives null.
     */
    private Map<String, Set<String>> getCacheHeadNameMap() {
        Map<String, Set<String>> headNameMap = null;
        SpreadManager spreadManager = getSpreadModel();
        String columnSerializeBase64 = (String) spreadManager.getBook()
                .getSheet(0).getUserObject(COLUMN_LIST);

        if (StringUtils.isEmpty(columnSerializeBase64)) {
            if (this.getPageCache().get(colBase64headNameMap) != null) {
                this.getPageCache().remove(colBase64headNameMap);
            }
            return headNameMap;
        }

        String colMapBase64 = this.getPageCache().get(colBase64headNameMap);
        if (StringUtils.isEmpty(colMapBase64)) {
            headNameMap = initheadNameMap(columnSerializeBase64);
        } else {

            headNameMap = (Map<String, Set<String>>) SerializationUtils
                    .deSerializeFromBase64(colMapBase64);
            if (!headNameMap.isEmpty()) {
                if (!headNameMap.containsKey(columnSerializeBase64)) {
                    headNameMap.clear();
                    headNameMap = initheadNameMap(columnSerializeBase64);
                }
            } else {
                headNameMap = initheadNameMap(columnSerializeBase64);
            }


        }
        return headNameMap;
    }

    /**
     * Builds and caches the name set for the current list; an empty list gives null and nothing is
     * cached.
     */
    private Map<String, Set<String>> initheadNameMap(String columnSerializeBase64) {
        Map<String, Set<String>> headNameMap = new HashMap<>(
                16);
        SpreadManager spreadManager = getSpreadModel();
        List<Column> headerList = getColumnList(spreadManager);
        Set<String> haderNameSet = new HashSet<>(
                headerList.size());
        headNameMap.put(columnSerializeBase64, haderNameSet);

        if (headerList.isEmpty()) {
            return null;
        }
        for (Column column : headerList) {
            haderNameSet.add(column.getHeaderName());
        }
        this.getPageCache().put(colBase64headNameMap,
                SerializationUtils.serializeToBase64(headNameMap));
        return headNameMap;
    }


    /**
     * Loads a dimension of the current model by number and converts it for column entries.
     */
    private kd.fi.bcm.business.template.model.Dimension getDimensionByNumber(String number) {
        QFilter filter = new QFilter(NUMBER, "=", number);
        filter.and(STR_MODEL, "=", getModelId());
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_dimension",
                "id,number,name,membermodel,dseq", new QFilter[]{filter});
        return TemplateDimSettingUtil.convertDynaObj2Dimension(object);
    }

    /**
     * Loads a member by number from the given member entity within the current model.
     */
    private Member getMemberByNumber(String number, String entityNumber) {
        QFilter filter = new QFilter(NUMBER, "=", number);
        filter.and(STR_MODEL, "=", getModelId());
        DynamicObject object = BusinessDataServiceHelper.loadSingle(entityNumber,
                "id,number,name", new QFilter[]{filter});
        return TemplateDimSettingUtil.convertDynaObj2Member(object);
    }

    /**
     * Builds a column entry with four dimension slots in order: entity with no member, then
     * process, audit trail and currency, each with a member only when a number is given.
     * fillDataToSpread reads them back by iterator in this order.
     */
    private ColDimensionEntryExt setColumnInfo(
            final AreaRangeEntry areaRangeEntry, final String processNum, final String auditTrailNum,
            final String currenyNum) {
        ColDimensionEntryExt colDimensionEntryExt = new ColDimensionEntryExt(areaRangeEntry);
        colDimensionEntryExt.addDimMember(getDimensionByNumber(DimTypesEnum.ENTITY.getNumber()), null);
        colDimensionEntryExt.addDimMember(getDimensionByNumber(DimTypesEnum.PROCESS.getNumber()),
                StringUtils.isEmpty(processNum) ? null
                        : getMemberByNumber(processNum, "bcm_processmembertree"));
        colDimensionEntryExt.addDimMember(getDimensionByNumber(DimTypesEnum.AUDITTRIAL.getNumber()),
                StringUtils.isEmpty(auditTrailNum) ? null
                        : getMemberByNumber(auditTrailNum, "bcm_audittrialmembertree"));
        colDimensionEntryExt.addDimMember(getDimensionByNumber(DimTypesEnum.CURRENCY.getNumber()),
                StringUtils.isEmpty(currenyNum) ? null
                        : getMemberByNumber(currenyNum, "bcm_currencymembertree"));
        return colDimensionEntryExt;
    }

    /**
     * Inserts the dialog column at the selected sheet column. A column entry is added to the first
     * area, a new column list is built with the column in place, user-defined numbers are
     * renumbered by position and formula references rewritten through numberMap. Then indexes are
     * made consecutive, the list is stored, client columns and headers are inserted, and areas
     * shift by one or two columns.
     */
    private void fillDataToSpread(Column4Cache col4Cache,
                                  TemplateModel template, SpreadManager spreadManager, final String type) {
        // 定位行索引
        String firstStartPosition = template.getAreaRangeEntries().get(0)
                .getStartPosition();
        int[] xy = ExcelUtils
                .pos2XY(firstStartPosition);
        int startCellRowIdx = xy[1] - 1;// 设置标题行
        int startCellColIdx = xy[0];
        int insertIndex = this.getSelectorStartCol();
        List<Column> headerList = getColumnList(spreadManager);
        List<Column> new_headerList = new ArrayList<>(headerList.size() + 1);

        String header = col4Cache.getHeaderName();
        WorkPaperTypeEnum typeEnum = WorkPaperTypeEnum
                .getEnumByName(header);
        // A header matching a WorkPaperTypeEnum name takes that type's number; otherwise the
        // dialog number is kept.
        String number = typeEnum == null ? col4Cache.getNumber()
                : typeEnum.getNumber();
        String formula = col4Cache.getFormula();

        // 在column_list列中插入元素
        AreaRangeEntry firstArea = template.getAreaRangeEntries().get(0);
        ColDimensionEntryExt colDimensionEntryExt = setColumnInfo(
                firstArea, col4Cache.getProcess(),
                col4Cache.getAuditTrial(), col4Cache.getCurrency());
        colDimensionEntryExt.setHeader(header);
        colDimensionEntryExt.setIndex(insertIndex);
        colDimensionEntryExt.setDisplayChild(col4Cache.getDisplayChild());
        colDimensionEntryExt.setFormula(formula);
        colDimensionEntryExt.setUseDefault(col4Cache.isUseDefault());
        firstArea.addColDimEntryExt(colDimensionEntryExt);
        Column column = new Column(number, header,
                insertIndex, col4Cache.getDisplayChild(), formula, col4Cache.getLoanShow());
        Iterator<Pair<kd.fi.bcm.business.template.model.Dimension, Member>> iterator = colDimensionEntryExt
                .getDimMembers().iterator();
        column.setOrg(iterator.next());
        column.setProcess(iterator.next());
        column.setAuditTrial(iterator.next());
        column.setCurrency(iterator.next());
        column.setUseDefault(col4Cache.isUseDefault());
        Map<String, String> numberMap = Maps.newHashMap();
        // x tracks the sheet column of each existing column, advancing two for debit/credit
        // columns since they take two cells; when x reaches the insert column the new column goes
        // before the current one.
        int x = startCellColIdx;
        int index = 0;
        for (Column col : headerList) {
            if (x != insertIndex) {
                col.setColIndex(x);
                new_headerList.add(col);
            } else {
                // 对于自定义列需要重新生成number（比column_list还要多1）
                if(WorkPaperEnum.USERDEFINED.getNumber().equals(type) && !column.getNumber().startsWith(COL_DEFINED)){
                    // For a user-defined template a non-custom number becomes
                    // col_defined_<position>@<old number>.
                    String oldnNmber = column.getNumber();
                    column.setNumber(COL_DEFINED + index  +"@" + oldnNmber);
                }

                new_headerList.add(column);
                // 用map存储原来的number值为键，新number为值
                if (column.getNumber().startsWith(COL_DEFINED)
                        && !column.getNumber().contains("@")) {
                    // A plain custom number is renumbered to its position and the old number is
                    // mapped to the new one.
                    String oldnNmber = column.getNumber();
                    column.setNumber(COL_DEFINED + index);
                    numberMap.put(oldnNmber, column.getNumber());
                }
                x++;
                col.setColIndex(x);
                new_headerList.add(col);
                index++;
            }

            // Existing custom columns are renumbered to their new position and keep any "@"
            // suffix; the map records the old prefix against the new number. Example:
            // col_defined_2 now at position 3 becomes col_defined_3, mapped from col_defined_2.
            if (col.getNumber().startsWith(COL_DEFINED)) {
                //注意这里必须考虑存在插入的number为@形式
                String preNumber = col.getNumber();
                String lastNumber = "";
                if(preNumber.contains("@")){
                    lastNumber = preNumber.substring(preNumber.indexOf("@"));
                    preNumber = preNumber.split("@")[0];
                }
                col.setNumber(COL_DEFINED + index + lastNumber);
                //加入numberMap
                numberMap.put(preNumber, COL_DEFINED + index);
            }

            x++;
            if(col.getLoanShow()){
                x++;
            }

            index++;
        }

        // Final indexes are consecutive from the area start and count each column once, even a
        // debit/credit one.
        for (int i = 0; i < new_headerList.size(); i++) {
            new_headerList.get(i).setColIndex(startCellColIdx + i);
        }
        // 对于每一列，如果存在公式，注意，需要更新公式中引用列number（如果插入列在被引用列之前）
        for (Column col : new_headerList) {
            // Formulas referring to custom columns get their references renumbered; a result still
            // containing "@" is then trimmed by setFormula.
            String oldFormula = col.getFormula();
            // 可能存在为col_defined_0@1xxx的为插入列
            if (oldFormula != null && oldFormula.contains("col_defined_")) {
                StringBuilder sb = new StringBuilder();
                replaceFormulaNumber(sb, oldFormula, numberMap);
                String newFormula = sb.toString();
                if (sb.length() > 0 && newFormula.contains("@")) {
                    sb.setLength(0);
                    setFormula(sb, newFormula);
                    newFormula = sb.toString();
                }
                col.setFormula(newFormula);
            }
        }

        // 刷新表头
        refreshColumnList(spreadManager, new_headerList);
        // Sends the insert and header text to the client before the areas shift.
        upgradeData(spreadManager, startCellRowIdx, insertIndex, column.getHeaderName(), column.getLoanShow());
        adjustPositionAfterInsertCol(insertIndex, column.getLoanShow());
    }


    /**
     * Tells whether the selected column may take an insert. Debit/credit columns are expanded into
     * a debit ("0") and a credit ("1") entry, and the selection's offset from the first area's
     * start indexes this list. Example: columns A, L (debit/credit), B from column 5: column 7 is
     * L's credit half and is refused; 6 (debit) and 8 (B) are allowed.
     */
    private boolean isDebitCol(){
        String firstStartPosition = this.getTemplateModel().getAreaRangeEntries().get(0)
                .getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int startCellColIdx = xy[0];
        int insertIndex = this.getSelectorStartCol();
        List<Column> columnList = getColumnList(getSpreadModel());
        int index = insertIndex - startCellColIdx;

        List<Column> newColumnList = new ArrayList<>();
        for (Column column : columnList) {
            if (column.getLoanShow()) {
                Column column1 =
                        new Column(column.getNumber(), column.getHeaderName(), column.getColIndex(), column.getDisplayChild(),
                                column.getFormula(), column.getLoanShow());
                Column column2 =
                        new Column(column.getNumber(), column.getHeaderName(), column.getColIndex(), column.getDisplayChild(),
                                column.getFormula(), column.getLoanShow());
                //借方
                column1.setDebitCredit("0");
                //贷方
                column2.setDebitCredit("1");
                newColumnList.add(column1);
                newColumnList.add(column2);
            } else {
                newColumnList.add(column);
            }
        }

        if (newColumnList.get(index).getLoanShow() && "1".equals(newColumnList.get(index).getDebitCredit())) {
            return false;
        }
        return true;
    }


    /**
     * Copies the formula, replacing each col_defined_ token with its mapped number in one pass, so
     * chained renames do not cascade. Example: "=col_defined_1+col_defined_3" with col_defined_1
     * mapped to col_defined_2 gives "=col_defined_2+col_defined_3". The pattern also matches the
     * bare prefix with no digits.
     */
    private void replaceFormulaNumber(StringBuilder sb, String formula,
                                      Map<String, String> numberMap) {
        int index = formula.indexOf("col_defined_");
        sb.append(formula.substring(0, index));
        String lastFormula = formula.substring(index);
        Pattern p = Pattern.compile("col_defined_[0-9]*");
        Matcher m = p.matcher(lastFormula);
        if (m.find()) {
            String cvt = m.group();
            if (numberMap.containsKey(cvt)) {
                sb.append(numberMap.get(cvt));
            } else {
                sb.append(cvt);
            }
            lastFormula = lastFormula.substring(cvt.length());
            if (lastFormula.contains(COL_DEFINED)) {
                this.replaceFormulaNumber(sb, lastFormula, numberMap);
            } else {
                sb.append(lastFormula);
            }
        } else {
            sb.append(lastFormula);
        }
    }

    /**
     * Removes the text from each "@" up to the next quote-and-parenthesis. Example:
     * f("col_defined_0@abc") becomes f("col_defined_0"). After the last "@", the text from the
     * next quote-and-parenthesis is kept when the remainder opens another quoted argument;
     * otherwise only a closing quote and parenthesis are appended.
     */
    private void setFormula(StringBuilder sb, String formula) {

        String preStr = formula.substring(0, formula.indexOf("@"));
        String lastStr = formula.substring(formula.indexOf("@") + 1);
        sb.append(preStr);
        if (lastStr.contains("@")) {
            lastStr = lastStr.substring(lastStr.indexOf("\")"));
            setFormula(sb, lastStr);
        } else {
            if (lastStr.contains("(\"")) {
                sb.append(lastStr.substring(lastStr.indexOf("\")")));
                return;
            } else {
                sb.append("\")");
                return;
            }
        }

    }

    /**
     * Inserts one client column at the index, two for a debit/credit column, and writes the header
     * text, with debit and credit suffixes for the pair.
     */
    private void upgradeData(SpreadManager spreadManager,
                             int insertRowIndex, int insertColIndex, String columnName, Boolean loanShow) {
        List<Integer> insertCols = new ArrayList<>(10);
        insertCols.add(insertColIndex);
        if(loanShow){
            insertCols.add(insertColIndex + 1);
        }

        LinkedHashMap<String, Object> map = new LinkedHashMap<>(
                16);
        map.put("data", insertCols);
        SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "template_spread", map);

        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        if(loanShow){
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex, String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]), columnName)));
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex + 1, String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]), columnName)));
        }else{
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex, columnName));
        }

        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),
                "template_spread", cellValues);

    }

    /**
     * Shifts all areas for an insert of one or two columns at the index and copies the new ranges
     * into the matching template areas.
     */
    private void adjustPositionAfterInsertCol(int colIndex, Boolean loanShow) {
        AdjustRangeEvent adjust;
        if(loanShow){
            adjust = new AdjustRangeEvent(
                    colIndex,
                    1, 2);
        }else{
            adjust = new AdjustRangeEvent(
                    colIndex,
                    1, 1);
        }

        this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
            String adjustBeforePos = pos.getAreaRange();
            pos.adjustRange(adjust);
            AreaRangeEntry result = this.getTemplateModel()
                    .findAreaByArea(adjustBeforePos);
            if (result != null) {
                result.setAreaRange(pos.getAreaRange());
                result.setStartPosition(pos.getStartPosition());
            }
        });
    }

    /**
     * Stores the list as base64 on sheet 0; the spread is cached by the caller.
     */
    private void refreshColumnList(SpreadManager spreadManager,
                                   List<Column> new_headerList) {
        spreadManager.getBook().getSheet(0).putUserObject(COLUMN_LIST,
                SerializationUtils.serializeToBase64(new_headerList));
    }

    /**
     * Rewrites the row cells for the show type just chosen.
     */
    private void changeDisplay() {
        TemplateModel tmplate = this.getTemplateModel();
        buildRowData(tmplate, this.getSpreadModel());
    }


    /**
     * Chooses the display text: the number for btn_number, "number name" for btn_numname, the name
     * otherwise. Example: number 1001 and name Cash show "1001 Cash". Sets the server cell and
     * adds a client update.
     */
    private void buildSingleCellData(List<Map<String, Object>> cellValues, Cell cell, String name, String number) {
        String showType = getShowType();
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        String displayContent = name;
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent = number;
        } else if ("btn_numname".equalsIgnoreCase(showType)) {
            displayContent = (number + " " + name);
        }
        cell.setValue(displayContent);
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
    }

    /**
     * An empty show type falls back to the one stored on the sheet, with "btn_row_" turned back
     * into "btn_", then to btn_numname, and is written to the form.
     */
    private String getShowType() {
        String showType = this.getModel().getValue("showtype").toString();
        if (showType.isEmpty()) {
            showType = (String) this.getEffectiveSheet()
                    .getUserObject("wb_showType");
            if (showType != null) {
                showType = showType.replace("btn_row_", "btn_");
            } else
                showType = "btn_numname";
            this.getModel().setValue("showtype", showType);
        }
        return showType;
    }

    /**
     * Rewrites the row-dimension header names and every member cell of the row-dimension columns
     * with the current display text, in one client update. Columns are walked right to left from
     * the top area's start: i = 0 is the column directly left of it and takes the last row
     * dimension.
     */
    private void buildRowData(TemplateModel template, SpreadManager spreadManager) {
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        if (!areas.isEmpty()) {
            Pair<Point,Point> areaRange = getAreaRange(template);
            if (areaRange == null)  return;
            /*
             *          1       2	 3	    4     5    6
             *      1  CM		                        1 维度内未初始化成员
             *      2	 成员8	  成员8 成员8	1	2	1
             *       3	 成员6	12	  成员6	1	2	1
             *        4	 成员7	  成员7 成员7	1	2	1
             *       5	 成员9	      成员9	1	2	1
             * 经计算得到结束行数是5，结束列数是6
             * 循环维度
             *
             */

            Point spoint = areaRange.p1;
            List<Map<String, Object>> cellValues = new ArrayList<>();
            List<RowDimensionEntry> rowDims = areas.get(0)
                    .getRowDimEntries();
            int rsz = rowDims.size();
            for (int i = 0; i < rsz; i++) {
                Cell headcell = sheet.getCell((spoint.y - 1), (spoint.x - i - 1));
                kd.fi.bcm.business.template.model.Dimension dimension = rowDims.get(
                        rsz - i - 1).getDimension();
                String dname = dimension.getName();
                String dnumber = dimension.getNumber();
                // 仅用初始化左上角维度名称，原行维度名称此时为空
                this.buildSingleCellData(cellValues, headcell, dname, dnumber);
                // 循环每维度上的数据
                List<Cell> cols = sheet.getCol((spoint.x - i - 1));
                cols.forEach(cell -> {

                    List<IDimMember> uobj = cell.getMemberFromUserObject();
                    if (uobj != null) {
                        IDimMember member;
                        member = uobj.get(0);
                        if (uobj.size() == 2) {
                            uobj.remove(member);
                        }

                        String name = member.getName();
                        String number = member.getNumber();
                        // A member without a name is looked up by model, dimension and number, and
                        // the name is stored on it.
                        if (name == null || StringUtils.isEmpty(name)) {
                            name = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()),
                                    dnumber, number).getName();
                            member.setName(name);
                        }
                        this.buildSingleCellData(cellValues, cell, name, number);
                    }

                });
            }

            SpreadClientInvoker.invokeUpdataValueMethod(
                    this.getClientViewProxy(), "template_spread",
                    Lists.newArrayList(cellValues));

        }
    }

    /**
     * Same vertical extent as the position-set version, read from the template areas; no areas
     * gives null.
     */
    private Pair<Point,Point> getAreaRange(final TemplateModel tmplate) {
        List<AreaRangeEntry> areas = tmplate.getAreaRangeEntries();
        Point startPoint = null, endPoint = null;
        if (areas.isEmpty()) {
            return null;
        }
        for (AreaRangeEntry area : areas) {
            String[] split = area.getAreaRange().split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint == null || endPoint == null) {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            }else {
                if (startPoint.y > currentStartPoint.y) startPoint = currentStartPoint;
                if (endPoint.y < currentEndPoint.y) endPoint = currentEndPoint;
            }

        }


        return Pair.onePair(startPoint, endPoint);
    }


    /**
     * Formula editing from the panel is turned off for templates.
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        this.getView().showTipNotification(ResManager.loadKDString("不支持公式编辑。", "WorkPaperTemplatePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * Opens the report-info editor for the selected cell unless it lies in the data and
     * row-dimension block. Invisible control characters are stripped before parsing, a parse
     * failure becomes a business exception, and the cell is cached in sfr and sfc for the
     * callback.
     */
    public void showFormula() {
        int row = getSelectorStartRow();
        int col = getSelectorStartCol();
        if (checkPosition(row, col)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据区域不能录入报表信息。", "WorkPaperTemplatePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (this.getEffectiveSheet() != null && row >= 0 && col >= 0) {
            Cell cell = this.getEffectiveSheet().getCell(row, col);
            String formula = cell.getFormula();
            if (StringUtils.isEmpty(formula)) {
                this.openFormula(null, formula);
            } else {
                try {
                    formula = formula.replaceAll("\\p{C}", "");
                    Expression e = ExcelFormulaPaserHelper.parse(formula);
                    openFormula(e, formula);
                } catch (Exception ee) {
                    throw new KDBizException(ResManager.loadKDString("公式解析错误。", "WorkPaperTemplatePlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
                }

            }
            this.getPageCache().put(sfr, String.valueOf(row));
            this.getPageCache().put(sfc, String.valueOf(col));
        }

    }

    /**
     * True when the cell falls in the block from the first row-dimension column and the header row
     * to the end point; false when there are no areas.
     */
    private boolean checkPosition(int row, int col) {
        String pos = ExcelUtils.xy2Pos(col, row);
        MultiAreaPositionsManager areaManager = this.getSpreadModel().getAreaManager();
        TemplateModel templateModel = getTemplateModel();
        if (areaManager == null || areaManager.getPostionInfoSet().isEmpty() || templateModel.getAreaRangeEntries().isEmpty()) {
            return false;
        }

        int wpRowDimSize = 0;

        for(AreaRangeEntry areaRangeEntry : templateModel.getAreaRangeEntries()){
            List<RowDimensionEntry> rowDimEntries = areaRangeEntry.getRowDimEntries();
            if(!rowDimEntries.isEmpty()){
                wpRowDimSize = rowDimEntries.size();
                break;
            }
        }

         Pair<Point,Point> pair = this.getAreaRange(areaManager.getPostionInfoSet());
         // Example: start (5, 4), end (9, 10) and two row dimensions give the block from (3, 3) to
         // (9, 10).
         String startStr = ExcelUtils.xy2Pos((pair.p1.x - wpRowDimSize), pair.p1.y - 1);
         String endStr = ExcelUtils.xy2Pos(pair.p2.x , pair.p2.y);

         return SpreadAreaUtil.isInArea(pos, (startStr + ":" + endStr));

    }

    /**
     * An empty formula opens the newrptinfo editor; a function whose lowercased name is in the
     * registered list opens its own editor; anything else opens nothing.
     */
    private void openFormula(Expression e, String formula) {
        if (e == null) {
            openFormulaEdit(formula, "newrptinfo");
        } else {
            if (e instanceof FunctionExpr) {
                String selectedNodeNumber = ((FunctionExpr) e).getFuncionName()
                        .toLowerCase(Locale.ENGLISH);
                boolean exitformula = FormulaConfig.getInstance()
                        .getFormulaList()
                        .stream().anyMatch(f -> selectedNodeNumber
                                .equals(f.get(NUMBER).toLowerCase(Locale.ENGLISH)));
                if (exitformula)
                    openFormulaEdit(formula, selectedNodeNumber);
            }
        }

    }


    /**
     * Opens the guide page for the formula number; an existing formula is passed lowercased, and
     * the result comes back as "setFormula".
     */
    private void openFormulaEdit(String formula, String selectedNodeNumber) {
        FormShowParameter parameter = new FormShowParameter();
        ShowFormulaUtil.selectGuidePage(
                ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("accttype", selectedNodeNumber);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        if (!(formula == null || BCMStringUtil.trim(formula).isEmpty()))
            parameter.setCustomParam("formula",
                    ShowFormulaUtil.formula2LowerCase(formula));
        parameter.setCaption(ResManager.loadKDString("报表信息编辑", "WorkPaperTemplatePlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * The cached cell wins over the current selection, which may have changed while the dialog was
     * open; the formula is set on the server and on the client with the undo flag set.
     */
    private void handleCallBackFormula(String returndata) {
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(),
                this.getSelectorStartCol());
        if (this.getPageCache().get(sfr) != null) {
            int row = Integer.parseInt(this.getPageCache().get(sfr));
            int col = Integer.parseInt(this.getPageCache().get(sfc));
            cell = this.getEffectiveSheet().getCell(row, col);
        }

        cell.setFormula(returndata);
        Map<String, Object> formula = new HashMap<>(4);
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),
                "template_spread", Lists.newArrayList(formula));
        this.cacheSpreadModel();
    }

    /**
     * Registers only the newrptinfo formula as a client custom function, with its parameter count,
     * return type 1, name and parameter descriptions.
     */
    private void registerFormula() {
        for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
            Formula f = ResourcesLoaderUtil
                    .getFormulaByNumber(fm.get(NUMBER));
            if ("newrptinfo".equalsIgnoreCase(f.getNumber())) {
                Map<String, Object> formula = new HashMap<>(4);
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(),
                        f.getNumber());
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(),
                        f.getParam().size());
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
                Map<String, Object> description = new HashMap<>(2);
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(),
                        f.getName());
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(),
                        f.getParam());
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
                SpreadClientInvoker.invokeRegisterCustomFormulaMethod(
                        this.getClientViewProxy(), "template_spread",
                        Lists.newArrayList(formula));
            }
        }

    }

    /**
     * Removes every formula from the server sheet and from the client in one call.
     */
    private void clearFormula() {
        List<Map<String, Object>> list = new ArrayList<>(16);
        this.getSpreadModel().getBook().getSheet(0).iteratorCells((cell) -> {
            if (cell.getFormula() != null) {
                Map<String, Object> formula = new HashMap<>(4);
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                list.add(formula);
                cell.setFormula(null);
            }

        });
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread", list);
    }

}
