/*
 * Base form plugin for an adjustment-entry spreadsheet. It keeps two models: an AdjustModel and a
 * SpreadManager whose first sheet holds the entries. Each is loaded lazily from a field, then the
 * page cache, then a fallback source, and is written back to the page cache after changes. Spread
 * event handlers block row and column edits on audited or committed entries and on header or
 * property cells. Value updates pass through overridable hooks and debit/credit validation, and
 * are queued in an AdjustSheetHandler until doAfterSpreadEventHandle flushes them. Helpers build
 * QFilter lists for process and organisation pickers, and look up dimension members through a
 * per-dimension cache.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.formplugin.adjust.model.AdjustSheetHandler;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Not abstract despite its name: every hook has an empty or null-returning default, so subclasses
 * override only the steps they need.
 */
public class AbstractAdjustBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    /**
     * Key used both for the serialized AdjustModel in the page cache and for the form custom
     * parameter that getAdjustModel falls back to.
     */
    protected String KEY_ADJUST_MODEL = "adjust_model";// 调整模型

    /**
     * Page-cache key under which the serialized SpreadManager is stored by buildSpread and the
     * cacheSpreadModel methods.
     */
    protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";// 报表模型

    /**
     * In-memory copy returned by getAdjustModel. The page cache holds the serialized form it is
     * rebuilt from when this is null.
     */
    protected AdjustModel adjust;
    /**
     * In-memory copy returned by getSpreadModel, set by getSpreadModel and buildSpread.
     */
    protected SpreadManager spread;
    protected AdjustErrorCatcher errorCatcher;
    protected AdjustSheetHandler adjustSheetHandler;

    /**
     * Built on the first call to getSpreadValidatorExecute and reused afterwards.
     */
    private AdjustSpreadValidatorExecute spreadValidatorExecute;

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * User-object key on header cells holding the column's field sign or basedata entity name.
     * Header lookups and column-removal checks scan cells for it.
     */
    private static final String ENTITY_SIGN = "entitysign";

    private static final String STORAGE_TYPE = "storagetype";

    // 打开方式
    private static final String OPEN_TYPE = "opentype";

    private static final String NUMBER = "number";

    private static final String CSLSCHEME = "cslscheme";

    private static final String IS_LEAF = "isleaf";

    protected static final String LONG_NUMBER = "longnumber";

    /**
     * Page-cache key for the rows reported as affected by the last validation run.
     */
    protected static final String key_effectRow = "effectRow";

    /**
     * Memo from "dimension|member" to whether that member is a label member. It is filled by
     * checkLable, together with errorMsg, which collects the label messages; both are created
     * lazily.
     */
    private HashMap<String, Boolean> lableMem;
    private List<String> errorMsg;

    @Override
    public void initialize() {
        super.initialize();
    }

    /** The rows last selected in the sheet, as cached under "spread_selectrows"; none before a selection. */
    protected List<Integer> getSelectRows() {
        String rows = getPageCache().get("spread_selectrows");
        return rows == null ? new ArrayList<>(0) : ObjectSerialUtil.deSerializedBytes(rows);
    }

    /**
     * Created on first use from the current adjust model, spread model and spread key, then reused
     * for all later cell writes and command flushing.
     */
    public AdjustSheetHandler getAdjustSheetHandler() {
        if (adjustSheetHandler == null)
            adjustSheetHandler = new AdjustSheetHandler(this.getView(), getAdjustModel(), getSpreadModel(), getSpreadKey());
        return adjustSheetHandler;
    }

    /**
     * Lazily created, and shared by the validator executor and afterCollectError so both see the
     * same collected errors.
     */
    public AdjustErrorCatcher getErrorCatcher() {
        if (errorCatcher == null) {
            this.errorCatcher = new AdjustErrorCatcher(getView());
        }
        return this.errorCatcher;
    }

    /**
     * The executor itself is created once. Every call then copies all form custom parameters into
     * its context as user objects, so validators can read them.
     */
    public AdjustSpreadValidatorExecute getSpreadValidatorExecute() {
        if (spreadValidatorExecute == null) {
            spreadValidatorExecute = new AdjustSpreadValidatorExecute(getErrorCatcher(), getAdjustModel(), getEffectiveSheet());
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.size() > 0) {
            customParams.forEach((k, v) -> spreadValidatorExecute.getCtx().addUserObject(k, v));
        }
        return spreadValidatorExecute;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        spreadValidate(evt.getItemKey());
    }

    /**
     * Order matters: the operation key must be set before subclasses register validators and
     * before execution. afterCollectError throws when errors were collected, so effect rows are
     * cached only for a run that produced no blocking error.
     */
    protected void spreadValidate(String itemKey) {
        getSpreadValidatorExecute().setOperationKey(itemKey);
        this.initSpreadValidators(getSpreadValidatorExecute());
        getSpreadValidatorExecute().excute();
        afterCollectError();

        List<Integer> effectRowList = getSpreadValidatorExecute().getEffectRows();
        if (effectRowList != null)
            getPageCache().put(key_effectRow, toByteSerialized(effectRowList));
    }

    /**
     * Hook for subclasses to register validators; does nothing by default.
     */
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
    }

    /**
     * Throws through the catcher only when it reports that collected errors must stop the
     * operation.
     */
    protected void afterCollectError() {
        if (getErrorCatcher().needThrow())
            getErrorCatcher().throwError();
    }

    @Override
    public void checkPerm(String opkey) {
        if ("btn_cancel_submit".equals(opkey))//如果是取消上报，则验证上报的操作权限
            opkey = "btn_submit";
        else if ("btn_cancel_ratify".equals(opkey))//如果是取消审核，验证审核权限
            opkey = "btn_ratify";

        super.checkPerm(opkey, this.getView().getEntityId());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Registers the before and after handlers for cell selection, value updates and row/column
     * insertion or removal. The handlers take effect only once this method is called.
     */
    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
            // Stores the selected rows so that getSelectRows can return them on later requests.
            this.getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(data.getSelRows()));
            handleCellSelectEvent(data);
        });
        // The same guard runs before every add or remove of a row or column, and cancels the event
        // when the entry status or the target forbids it.
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::RemoveOrAddRowCol);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            RemoveOrAddRowCol(e);
            AskExcuteInfo source = (AskExcuteInfo) e.getSource();
            dealRemoveRow(source.getOperationdata());
        });
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::RemoveOrAddRowCol);
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::RemoveOrAddRowCol);

        // 处理单元格更新
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            // Copies the value posted from the client into the cell at the same row and column of
            // the cached sheet, so server-side logic reads the new value.
            Cell cell = getEffectiveSheet().getCell(((Cell) e.getSource()).getRow(), ((Cell) e.getSource()).getCol());
            cell.setValue(((Cell) e.getSource()).getValue());
            Map<String, Integer> indexMap = createOrGetIndexMap();
            Integer seq = indexMap.get("dseq");//分录序号
            Integer group = indexMap.get("groupnum");//分录组号
            if (cell.getCol() == seq || cell.getCol() == group) {
                // 当前修改的是分录组号或者分录序号，清空单元格的数值
                cell = getEffectiveSheet().getCell(cell.getRow(), cell.getCol());
                AdjustModelUtil.setBigDecimalValue(cell, null);
                // Sends a null value for the same cell through the sheet handler, and the return
                // skips the chained hooks for group and sequence columns.
                this.mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                // 需要将sheet中的数据缓存起来后生效
                this.cacheSpreadModel();
                return;
            }
            // 处理与当前单元格关联的数据
            handleCellChainEnvent(cell);
            // 处理最终（全部）结束的数据进行赋值
            doAfterSpreadEventHandle(false);
        });

        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // Operation data containing -1 means a whole row was selected for a column insert or
            // the reverse; such operations are skipped with a tip.
            if (rowColExcuteBeforeCheck(excuteinfo))
                updateRowAndCol(excuteinfo);
        });
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // New rows additionally get F7 picker styling on their basedata columns before the
            // subclass hook runs.
            if (rowColExcuteBeforeCheck(excuteinfo)) {
                updateRowAndCol(excuteinfo);
                updateStyle(excuteinfo);
                handleAddRowAfterEvent(excuteinfo);
            }
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            if (rowColExcuteBeforeCheck(excuteinfo))
                updateRowAndCol(excuteinfo);
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            if (rowColExcuteBeforeCheck(excuteinfo)) {
                List<Integer> opts = excuteinfo.getOperationdata();
                // Row 0 holds the entry header. If it is among the removed rows, only a tip is
                // shown and the row/column update and dealRemoveRow are skipped.
                if (opts.contains(0)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("删除时不能包含分录头。", "AbstractAdjustBasePlugin_0", FI_BCM_FORMPLUGIN));
                    return;
                }
                updateRowAndCol(excuteinfo);
                dealRemoveRow(excuteinfo.getOperationdata());
            }
        });
    }

    /**
     * Fixed order: value hook, currency scale, special-value handling, then debit/credit
     * validation. Only cells that pass validation reach dealUpdateValue.
     */
    protected void handleCellChainEnvent(Cell cell) {
        handleUpdateValueEvent(cell);
        handleCurrencyScale(cell);
        dealSpecialCellValue(cell);
        if (checkInputValueValid(cell)) {
            dealUpdateValue(cell);
        }
    }

    // 标记指定行的数据已变更
    protected void addChangeDataSign(Integer... rows) {
        // Writes "1" into the ischanged column of each given row, then caches the spread model
        // once after all rows are marked.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        for (Integer row : rows) {
            this.getEffectiveSheet().getCell(row, indexmap.get("ischanged")).setValue("1");
        }
        this.cacheSpreadModel();
    }

    @Override
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> e) {
        getAdjustSheetHandler().setCellValue((Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()),
                (Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()),
                e.get(SpreadProperties.UpdataValueMethod.V.k()));
    }

    @Override
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        item.forEach(e -> getAdjustSheetHandler().setCellValue((Integer) e.get(SpreadProperties.UpdataValueMethod.R.k()),
                (Integer) e.get(SpreadProperties.UpdataValueMethod.C.k()), e.get(SpreadProperties.UpdataValueMethod.V.k())));
    }

    // 增删行列前的校验：已审核、已提交的分录及表头、分录属性列不允许操作
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Status is checked first: an AUDIT or COMMIT entry cancels any row or column operation
        // before the target is inspected. A null adjust model skips these checks.
        if (getAdjustModel() != null) {
            String status = getAdjustModel().getStatus();
            if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前分录已审核，不能进行此项操作。",
                        "AbstractAdjustBasePlugin_1", FI_BCM_FORMPLUGIN));
                return;
            }
            if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前分录已提交，不能进行此项操作。",
                        "AbstractAdjustBasePlugin_2", FI_BCM_FORMPLUGIN));
                return;
            }
        }
        AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
        List<Integer> nums = excuteinfo.getOperationdata();
        EventConstant.ActionName actionname = excuteinfo.getActionname();
        // Only the first target index is tested, and only for row operations. Inserting above or
        // removing row 0, the header, is cancelled, while column operations at index 0 pass this
        // check.
        if (CollectionUtils.isNotEmpty(nums) && nums.get(0) == 0
                && (EventConstant.ActionName.ADD_ROW == actionname || EventConstant.ActionName.REMOVE_ROW == actionname)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。",
                    "AbstractAdjustBasePlugin_3", FI_BCM_FORMPLUGIN));
            return;
        }
        Sheet sheet = this.getEffectiveSheet();
        // A column is protected when any of its cells, in any row, carries ENTITY_SIGN, which
        // marks a property column. Columns without such a cell may be removed.
        if (EventConstant.ActionName.REMOVE_COL == actionname) {
            int maxRows = sheet.getMaxRowCount();
            for (Integer col : nums) {
                for (int i = 0; i < maxRows; i++) {
                    Cell cell = sheet.getCell(i, col);
                    if (cell != null && cell.getUserObject(ENTITY_SIGN) != null) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("当前列不可删除。",
                                "AbstractAdjustBasePlugin_4", FI_BCM_FORMPLUGIN));
                        return;
                    }
                }
            }
        }
    }

    //处理insert行列前的检查
    private boolean rowColExcuteBeforeCheck(AskExcuteInfo excuteinfo) {
        List<Integer> check = excuteinfo.getOperationdata();
        if (check.contains(-1)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "插行插列操作有误,选中整行请不要插入列，选中整列请不要插入行。", "AbstractAdjustBasePlugin_5", FI_BCM_FORMPLUGIN));
            return false;
        }
        return true;
    }

    /**
     * The empty methods below are subclass hooks called from the spread event handlers; the base
     * versions do nothing.
     */
    protected void handleCellSelectEvent(SpreadPostDataInfo data) {

    }

    protected void dealUpdateValue(Cell selectCell) {
    }

    protected void dealSpecialCellValue(Cell selectCell) {
    }

    protected void handleAddRowAfterEvent(AskExcuteInfo excuteinfo) {
    }

    protected void dealRemoveRow(List<Integer> list) {
    }

    /**
     * First step of handleCellChainEnvent, called before currency scale and validation.
     */
    protected void handleUpdateValueEvent(Cell cell) {
    }

    protected void handleCurrencyScale(Cell cell) {
    }

    /**
     * Returns false as soon as any dimension member in the map is a label member (storage type
     * "1"), and true otherwise. Results are memoised per "dimension|member", e.g. "Account|1001".
     * A memoised label hit returns false again without adding a second message to errorMsg.
     */
    protected boolean checkLable(Map<String, String> dimMemeberNumberMap, Map<String, String> dimEntityNumbermap) {
        if (lableMem == null)
            lableMem = new HashMap<>(16);
        if (errorMsg == null)
            errorMsg = new ArrayList<>(10);
        Set<Map.Entry<String, String>> dimentry = dimMemeberNumberMap.entrySet();
        for (Map.Entry<String, String> entry : dimentry) {
            String dimNum = entry.getKey();
            String key = entry.getKey() + "|" + entry.getValue();
            if (lableMem.containsKey(key)) {
                if (lableMem.get(key)) {
                    return false;
                } else {
                    continue;
                }
            } else {
                //是否是标签类成员
                Map<String, Object> number = this.getMemberMsgByInput(entry.getValue(), dimEntityNumbermap.get(dimNum), dimNum);
                // A member that cannot be found gives a null storage type, so it is memoised as
                // not a label member.
                String storageType = number == null ? null : String.valueOf(number.get("storagetype"));
                if ("1".equals(storageType)) {
                    lableMem.put(key, true);
                    errorMsg.add(String.format("%1$s%2$s%3$s%4$s", dimNum,
                            ResManager.loadKDString("维度中", "AbstractAdjustBasePlugin_6", FI_BCM_FORMPLUGIN),
                            entry.getValue(), ResManager.loadKDString(
                            "是标签类成员，不可编辑当前借贷方单元格。\n", "AbstractAdjustBasePlugin_7", FI_BCM_FORMPLUGIN)));
                    return false;
                } else {
                    lableMem.put(key, false);
                }
            }

        }
        return true;
    }

    /**
     * Read only by doAfterSpreadEventHandle: the paste success tip needs a value above 1. It is
     * not changed in this class.
     */
    protected int pasteNum = 0;
    /**
     * Column-sign to column-index map, built lazily by createOrGetIndexMap; getOrgFilterList also
     * assigns it.
     */
    protected Map<String, Integer> indexMap;

    /**
     * Pending errors are thrown before invokeCommands, so queued cell updates are not flushed when
     * validation failed. The success tip needs a paste, an empty or absent errorMsg list and
     * pasteNum above 1.
     */
    protected void doAfterSpreadEventHandle(boolean isPaste) {
        // 将window标识重新设置为false
        cacheTrueOrFalseFlag("close_window", false);
        this.afterCollectError();
        // 数据操作
        this.getAdjustSheetHandler().invokeCommands();
        // 只有粘贴成功了再弹出提示信息
        if (isPaste && CollectionUtils.isEmpty(errorMsg) && pasteNum > 1)
            this.getView().showSuccessNotification(ResManager.loadKDString("粘贴完成。", "AbstractAdjustBasePlugin_8", FI_BCM_FORMPLUGIN));
    }

    /**
     * 校验输入的借贷方
     *
     * @return
     */
    protected boolean checkInputValueValid(Cell selectCell) {
        // 获取列索引map
        Map<String, Integer> indexMap = createOrGetIndexMap();
        Sheet sheet = this.getEffectiveSheet();
        return AdjustOffsetHelper.checkInputValueValid(selectCell, indexMap, sheet, this.getSpreadKey(), this.getClientViewProxy(), this.getView());
    }

    /**
     * 清空单元格所在行的借方、贷方、分录组号、分录序号。
     *
     * @param cell
     */
    protected void clearData(Cell cell) {
        List<String> clears = new ArrayList<>(10);
        clears.add("debit");
        clears.add("credit");
        clears.add("groupnum");
        clears.add("dseq");
        Cell de;
        Sheet effectiveSheet = this.getEffectiveSheet();
        for (String sign : clears) {
            de = this.getHeaderBySign(sign);
            if (de != null) {
                effectiveSheet.getCell(cell.getRow(), de.getCol()).setValue(null);
                this.mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), de.getCol(), null)));
            }
        }
    }

    /**
     * 根据属性项获取对应的表头单元格
     *
     * @param sign
     * @return
     */
    protected Cell getHeaderBySign(String sign) {
        Sheet sheet = getEffectiveSheet();
        int maxRow = sheet.getMaxRowCount();
        int maxCol = sheet.getMaxColumnCount();
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < maxCol; col++) {
                Cell cell = sheet.getCell(row, col);
                if (sign.equals(cell.getUserObject(ENTITY_SIGN)))
                    return cell;
            }
        }
        return null;
    }

    private void updateStyle(AskExcuteInfo excuteinfo) {
        List<Integer> nums = excuteinfo.getOperationdata();
        // The operation data holds the indexes of the inserted rows, and those rows receive the F7
        // styling.
        this.setF7Cell(nums);
    }

    /**
     * 将指定行中基础资料列的单元格设置为F7样式
     */
    protected void setF7Cell(List<Integer> nums) {
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        int maxCol = this.getEffectiveSheet().getMaxColumnCount();
        for (Integer integer : nums) {
            for (int j = 0; j < maxCol; j++) {
                Cell cell = this.getHeader(j);
                if (cell != null && ((String) cell.getUserObject(ENTITY_SIGN)).startsWith("bcm_")) {
                    Map<String, Object> feature = new HashMap<>(16);
                    feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), integer);
                    feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), j);
                    items.add(feature);
                }
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getClientViewProxy(), this.getSpreadKey(), features);
    }

    /**
     * Lookup order: field, then page cache, then form custom parameter, then a new empty
     * AdjustModel. The result is always written back to the page cache, so later calls find it
     * there even when it was created empty.
     */
    protected AdjustModel getAdjustModel() {
        if (adjust != null)
            return adjust;
        String serial = getPageCache().get(KEY_ADJUST_MODEL);
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        if (p.test(serial)) {
            serial = (String) getFormCustomParam(KEY_ADJUST_MODEL);
        }
        if (!p.test(serial)) {
            adjust = getAdjustModelFromSerial(serial);
        } else {
            adjust = new AdjustModel();
        }
        this.getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(adjust));
        return adjust;
    }

    /**
     * Overridable so subclasses can change how the cached model is decoded; must match
     * toSerialAdjustModel.
     */
    protected AdjustModel getAdjustModelFromSerial(String serial) {
        return (AdjustModel) deSerializedBytes(serial);
    }

    protected String toSerialAdjustModel(AdjustModel model) {
        return toByteSerialized(model);
    }

    /**
     * Updates only the page cache; the in-memory adjust field is left as it is.
     */
    protected void cacheAdjustModel(AdjustModel model) {
        this.getPageCache().put(KEY_ADJUST_MODEL, toSerialAdjustModel(model));
    }

    /**
     * Only sheet 0 of the book is read or changed by this plugin.
     */
    protected Sheet getEffectiveSheet() {
        return getSpreadModel().getBook().getSheet(0);
    }

    @Override
    public SpreadManager getSpreadModel() {
        if (spread != null)
            return spread;
        String schema = this.getPageCache().get(KEY_SPREAD_MODEL);
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        boolean hasCache = true;
        if (p.test(schema)) {
            schema = getAdjustModel().getData();
            hasCache = false;
        }
        if (!p.test(schema)) {
            spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(schema);
        } else {
            spread = buildSpread(false);
        }
        if (!hasCache) {
            // 未从页面缓存取得模型时，将单元格状态重置为未变更并缓存
            SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
            cacheSpreadModel();
        }
        return spread;
    }

    /**
     * With hasSpread true, the current model is reused and only its filter view is replaced.
     * Otherwise a new SpreadManager is created, named after the adjust model or a default label
     * when the name is empty. Either way it becomes the field value and is cached.
     */
    protected SpreadManager buildSpread(boolean hasSpread) {
        SpreadManager spread;
        if (hasSpread) {
            spread = this.getSpreadModel();
            spread.setFilter(builderFiltView());
        } else {
            String name = getAdjustModel().getName();
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractAdjustBasePlugin_9", FI_BCM_FORMPLUGIN);
            }
            spread = new SpreadManager(name, builderFiltView());
        }
        this.spread = spread;
        this.getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
        return spread;
    }

    /**
     * Default filter view is null; subclasses supply one for new or refreshed spreads.
     */
    protected FilterView builderFiltView() {
        return null;
    }

    /**
     * 序列化
     *
     * @param spread
     * @return
     */
    public String toSerialSpreadModel(SpreadManager spread) {
        return toByteSerialized(spread);
    }

    /**
     * Serializes the current model, loading it through getSpreadModel first if needed.
     */
    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(this.getSpreadModel());
    }

    /**
     * 设置到页面缓存中
     */
    public void cacheSpreadModel() {
        // Must be called after changing the sheet so that later requests, which rebuild the model
        // from the page cache, see the change.
        this.getPageCache().put(KEY_SPREAD_MODEL, this.getSpreadModelSerial());
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        this.getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(sm));
    }

    // 根据打开类型设置过程成员的过滤条件
    protected void setPrcessDefaultFilter(BasedataEdit ed, int row) {
        // Without an open type, only the permission filter is applied. With one, the process
        // number is limited to that adjust type's numbers and the current model. It is further
        // narrowed to RPTLEAF or RPTNOLEAF when ifProcessOnlyIRpt returns true or false; null adds
        // no extra filter.
        String value = (String) getFormCustomParam(OPEN_TYPE);
        List<QFilter> filters = new ArrayList<>(10);
        if (value != null) {
            QFilter filter = new QFilter(NUMBER, "in", AdjustTypeEnum.getAdjustTypeByVal(value).getNumbers().toArray());
            filters.add(new QFilter("model", "=", this.getModelId()));
            filters.add(filter);
            Boolean isOnlyIrpt = ifProcessOnlyIRpt(row);
            if (isOnlyIrpt != null) {
                if (isOnlyIrpt) {
                    filters.add(new QFilter(NUMBER, "in", AdjustTypeEnum.RPTLEAF.getNumbers().toArray()));
                } else {
                    filters.add(new QFilter(NUMBER, "in", AdjustTypeEnum.RPTNOLEAF.getNumbers().toArray()));
                }
            }
        }
        // Process members the user has no permission for are excluded in every case.
        Set<Long> nopermId = MemberPermHelper.getNoPermMembers("bcm_processmembertree", this.getModelId());
        filters.add(new QFilter("id", "not in", nopermId));
        ed.setQFilters(filters);
    }

    /**
     * Maps the adjust process to an organisation scope: 2 for CCADJ, EJE, ADJ and CADJ, 1 for DADJ
     * and DEJE, 0 for anything else. getOrgFilterList consumes this value.
     */
    protected int parseOrgScope() {
        int orgScopeType = 0;
        switch (getAdjustModel().getProcess()) {
            case "CCADJ":
            case "EJE":
            case "ADJ":
            case "CADJ":
                orgScopeType = 2;
                break;
            case "DADJ":
            case "DEJE":
                orgScopeType = 1;
                break;
        }
        return orgScopeType;
    }

    protected void setOrgFilter(BasedataEdit ed, int row, String entitysign) {
        ed.setQFilters(getOrgFilterList(parseOrgScope(), row, entitysign));
    }

    /**
     * The parent long number starts from the form's entity. For a real row in a non-merge-node
     * column, it is replaced by that row's merge-node cell, or null when the cell has none. A row
     * of -1 or the merge-node column itself forces scope 1.
     */
    protected List<QFilter> getOrgFilterList(int orgScopeType, int row, String entitysign) {
        String value = (String) getFormCustomParam(OPEN_TYPE);
        QFBuilder orgQFb = new QFBuilder("model", "=", getAdjustModel().getModelId());
        if (value != null) {
            orgQFb.add("isexchangerate", "=", "0");
        }
        String plongnumber = ((DynamicObject) getModel().getValue("entity")).getString(LONG_NUMBER);
        if (row != -1 && !entitysign.equals("bcm_mergenode")) {
            indexMap = this.createOrGetIndexMap();
            Integer mergeIndex = indexMap.get("bcm_mergenode");
            if (mergeIndex != null) {
                if (getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER) != null) {
                    plongnumber = (String) getEffectiveSheet().getCell(row, mergeIndex).getUserObject(LONG_NUMBER);
                } else {
                    plongnumber = null;
                }
            }
        } else {
            orgScopeType = 1;
        }
        // Three cases. With no parent, descendants of the default organisation are used. Scope 2
        // excludes the parent and takes its direct children, or all descendants when the merge
        // node is not in the spread. Otherwise the parent and its descendants apply. For example,
        // parent "A!B" with scope 2 gives longnumber != "A!B" and like "A!B!%".
        if (plongnumber == null) {
            DynamicObject org = getDefaultCslOrg();
            plongnumber = org.getString(LONG_NUMBER);
            orgQFb.and(LONG_NUMBER, "like", plongnumber + "!%");
        } else if (orgScopeType == 2) {
            orgQFb.and(LONG_NUMBER, "!=", plongnumber);
            if (getAdjustModel().isMergeinspread()) {//合并节点在表格中时，只取合并节点的直接下级
                orgQFb.and("parent.longnumber", "=", plongnumber);
            } else {
                orgQFb.and(new QFilter(LONG_NUMBER, "like", plongnumber + "!%"));
            }
        } else {
            orgQFb.and(new QFilter(LONG_NUMBER, "like", plongnumber + "!%").or(LONG_NUMBER, "=", plongnumber));
        }
        // Scope 1 limits the choice to non-leaf organisations.
        if (orgScopeType == 1) {
            orgQFb.add(IS_LEAF, "=", "0");
        }
        orgQFb.and(CSLSCHEME, "=", getModel().getValue("cslscheme_id"));
        orgQFb.and(STORAGE_TYPE, "!=", "1");// 不能选择标签类成员
        // 成员权限范围
        Set<Long> nopermId = MemberPermHelper.getNoPermMembers("bcm_entitymembertree", this.getAdjustModel().getModelId());
        orgQFb.add("id", "not in", nopermId);
        return orgQFb.toList();
    }

    /**
     * 获取默认的合并方案组织
     *
     * @return
     */
    protected DynamicObject getDefaultCslOrg() {
        // The consolidation scheme id comes from the custom parameter, or else from the entity's
        // scheme. The query result is kept in ThreadCache under the scheme id joined with the
        // model id, so repeated calls in one thread do not query again.
        Object cslid = this.getView().getFormShowParameter().getCustomParam(CSLSCHEME);
        if (cslid == null) {
            cslid = ((DynamicObject) this.getValue("entity")).getLong("cslscheme.id");
        }
        Object finalCslid = cslid;
        return (DynamicObject) ThreadCache.get(finalCslid.toString() + this.getAdjustModel().getModelId(), () -> {
            // Returns the entity member whose parent number is "Entity", within the current model
            // and scheme.
            return QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber",
                    new QFilter[]{new QFilter("model", "=", this.getAdjustModel().getModelId()),
                            new QFilter(CSLSCHEME, "=", LongUtil.toLong(finalCslid)),
                            new QFilter("parent.number", "=", "Entity")});
        });
    }

    /**
     * Returns null unless the open type is "rpt". Otherwise it returns the isleaf flag of the
     * entity member that applies: true for a leaf, false for a non-leaf, or null when none is
     * found.
     */
    protected Boolean ifProcessOnlyIRpt(int row) {
        Boolean have = null;
        String openType = (String) getFormCustomParam(OPEN_TYPE);
        if ("rpt".equals(openType)) {
            // 通用维度成员
            boolean originCom = false;
            // An entity common dimension marks originCom even without a member. A common dimension
            // without a member throws for rows above 0 and is ignored for row 0 or below.
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber())) {
                    originCom = true;
                }
                if (com.getMember() == null) {
                    if (row > 0) {
                        throw new KDBizException(ResManager.loadKDString("请先选择通用维度成员。",
                                "AbstractAdjustBasePlugin_10", FI_BCM_FORMPLUGIN));
                    } else {
                        continue;
                    }
                } else {
                    if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber())) {
                        Map<String, Object> member = this.getMemberMsgByInput(com.getMember().getNumber(),
                                "bcm_entitymembertree", com.getDimension().getNumber());
                        if (member != null) {
                            have = (Boolean) member.get(IS_LEAF);
                        }
                    }
                }
            }
            // When no entity common dimension exists, the first cell in the row whose first
            // user-object member belongs to the entity dimension decides the result.
            if (!originCom && row > 0) {
                int maxCol = this.getEffectiveSheet().getMaxColumnCount();
                for (int i = 0; i < maxCol; i++) {
                    Cell cell = this.getEffectiveSheet().getCell(row, i);
                    if (CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
                        IDimMember mem = cell.getMemberFromUserObject().get(0);
                        if (DimTypesEnum.ENTITY.getNumber().equals(mem.getDimension().getNumber())) {
                            Map<String, Object> member = this.getMemberMsgByInput(mem.getNumber(),
                                    "bcm_entitymembertree", mem.getDimension().getNumber());
                            if (member != null) {
                                have = (Boolean) member.get(IS_LEAF);
                            }
                            break;
                        }
                    }
                }
            }
        }
        return have;
    }

    /**
     * 判断组织维度是否能发生变化,若固定列没有组织,组织可以选择任意的组织,有组织的话该维度就不能发生变化
     *
     * @return
     */
    protected boolean ifComCanChange() {
        Sheet sheet = this.getEffectiveSheet();
        for (int i = 0; i < sheet.getMaxColumnCount(); i++) {
            for (int j = 0; j < sheet.getMaxRowCount(); j++) {
                Cell cell = sheet.getCell(j, i);
                if (CollectionUtils.isNotEmpty(cell.getMemberFromUserObject())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the first cell, from the top of the column, that carries ENTITY_SIGN, or null when
     * the column has none.
     */
    protected Cell getHeader(int col) {
        int maxRow = this.getEffectiveSheet().getMaxRowCount();
        for (int i = 0; i < maxRow; i++) {
            Cell cell = this.getEffectiveSheet().getCell(i, col);
            if (cell.getUserObject(ENTITY_SIGN) != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Built from the working sheet by AdjustModelUtil on first use or while empty; later calls
     * return the same map.
     */
    protected Map<String, Integer> createOrGetIndexMap() {
        if (indexMap != null && !indexMap.isEmpty())
            return indexMap;
        indexMap = AdjustModelUtil.createOrGetIndexMap(getEffectiveSheet());
        return indexMap;
    }

    /**
     * Keeps the index of every key not in the exclusion list; the remaining keys are the dimension
     * member columns. Prefix tests cover variants such as any key starting with "debit". The
     * result follows the map's iteration order.
     */
    protected List<Integer> getDimensionCol(Map<String, Integer> indexmap) {
        // 获取所有维度成员所在的列
        List<Integer> hasEntityCol = new ArrayList<>(10);
        for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
            String key = entry.getKey();
            if ("groupnum".equals(key)
                    || "dseq".equals(key)
                    || "description".equals(key)
                    || key.startsWith("debit")
                    || key.startsWith("credit")
                    || key.startsWith("summoney")
                    || key.startsWith("rate")
                    || "cvtbeforedebit".equals(key)
                    || "cvtbeforecredit".equals(key)
                    || "cvtbeforesummoney".equals(key)
                    || "entryrowtype".equals(key)
                    || "entrysource".equals(key)
                    || "ischanged".equals(key)
                    || "linksource".equals(key)
                    || "calculatecontent".equals(key)) {
                continue;
            }
            hasEntityCol.add(entry.getValue());
        }
        return hasEntityCol;
    }

    /**
     * 隐藏分录行类型列
     *
     * @param indexmap
     */
    protected void hideEntryRowTypeColumn(Map<String, Integer> indexmap) {
        int colArray[] = new int[1];
        // The map must contain "entryrowtype": its Integer is unboxed into the array.
        colArray[0] = indexmap.get("entryrowtype");
        SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), this.getSpreadKey(), colArray, false);
    }

    /**
     * 按维度缓存成员信息：维度编码 -> (编码/名称/id -> 成员列表)
     */
    private Map<String, Map<String, List<Map<String, Object>>>> allDimmembers = null;

    /**
     * Input is "name|number" or just a number, e.g. "Cash|1001" gives number "1001" and name
     * "Cash". Returns null for empty input or an unknown key. Because the index also holds
     * upper-cased names and ids, a bare "cash" can match a member named Cash.
     */
    protected List<Map<String, Object>> batchGetMsgByInput(String input, String entitysign, String dimNumber) {
        if ((input == null || input.isEmpty())) {
            return null;
        }
        // 输入格式为"名称|编码"或仅编码
        String ins[] = {"", input};
        if (input.contains("|")) {
            ins = input.split("\\|");
        }
        String number = ins[1];
        String name = ins[0];
        Map<String, List<Map<String, Object>>> members = null;
        if (allDimmembers != null) {
            members = allDimmembers.get(dimNumber);
            if (members == null) {
                members = getCacheMembers(entitysign, dimNumber);
            }
        } else {
            // Must be created before getCacheMembers runs, because that method stores the
            // dimension's index into this map.
            allDimmembers = new HashMap<>(16);
            members = getCacheMembers(entitysign, dimNumber);
        }
        List<Map<String, Object>> memberList = members.get(number.toUpperCase(Locale.ENGLISH));
        if (memberList != null && !memberList.isEmpty()) {
            // The cached list is copied before filtering, so removeIf does not alter the shared
            // index.
            memberList = new ArrayList<>(memberList);
            // With a "|" in the input, only members whose trimmed name equals the given name are
            // kept. Without one, every member under the key is returned.
            memberList.removeIf(member -> {
                if (input.contains("|") && member != null && member.get("name") != null) {
                    return !member.get("name").toString().trim().equals(name.trim());
                } else {
                    return false;
                }
            });
        }
        return memberList;
    }

    protected Map<String, Object> getMemberMsgByInput(String input, String entitysign, String dimNumber) {
        List<Map<String, Object>> members = batchGetMsgByInput(input, entitysign, dimNumber);
        // Returns the first match, or null when the lookup gives null or an empty list.
        return members != null && !members.isEmpty() ? members.get(0) : null;
    }

    /**
     * Loads every member of the dimension except the dimension root (number equal to the dimension
     * number) for the current model. The result is indexed by upper-cased number, upper-cased name
     * and id, each pointing to the same member maps, and is stored in allDimmembers.
     */
    protected Map<String, List<Map<String, Object>>> getCacheMembers(String entitysign, String dimNumber) {
        Map<String, List<Map<String, Object>>> members = new HashMap<>(16);
        QFilter fmodelid = new QFilter("model", "=", this.getModelId());
        QFilter fdim = new QFilter("dimension.number", "=", dimNumber);
        fdim.and(NUMBER, "!=", dimNumber);
        fdim.and("dimension.model", "=", this.getModelId());
        // The entity tree with a consolidation scheme is filtered by scheme. All other cases
        // exclude storage type 3 and add tree-specific rules: audit-trial members must be leaves
        // with datasource 3, and currency excludes EC and DC.
        if (entitysign.equals("bcm_entitymembertree") && this.getModel().getProperty(CSLSCHEME) != null && this.getModel().getValue(CSLSCHEME) != null) {
            long id = ((DynamicObject) this.getModel().getValue(CSLSCHEME)).getLong("id");
            fdim.and(CSLSCHEME, "=", id);
        } else {
            fdim.and(STORAGE_TYPE, "!=", "3");
            if (entitysign.equals("bcm_audittrialmembertree")) {
                fdim.and(IS_LEAF, "=", "1");
                fdim.and("datasource", "=", "3");
            } else if (entitysign.equals("bcm_currencymembertree")) {
                fdim.and(NUMBER, "not in", new String[]{"EC", "DC"});
            }
        }
        String selectStr = "id,number,name,isleaf,longnumber,storagetype,parent";
        if (entitysign.equals("bcm_accountmembertree")) {
            selectStr += ",drcrdirect,datatype,";
        } else if (entitysign.equals("bcm_entitymembertree")) {
            selectStr += ",currency,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate,currencychangerds.currencyrds";
        }
        Map<Object, DynamicObject> obj = BusinessDataServiceHelper.loadFromCache(entitysign,
                selectStr, new QFilter[]{fmodelid, fdim}, "level asc");
        DynamicObjectCollection allData = doEntityVersion(entitysign, obj.values());
        String name = null;
        for (DynamicObject dy : allData) {
            String key = dy.getString(NUMBER).toUpperCase(Locale.ENGLISH);
            Map<String, Object> member = new HashMap<>(16);
            member.put("id", dy.getLong("id"));
            member.put(NUMBER, dy.getString(NUMBER));
            // The localized name is used when present, with the plain name as fallback; the index
            // keys below use the plain name.
            name = dy.getLocaleString("name").getLocaleValue();
            if (name == null)
                name = dy.getString("name");
            member.put("name", name);
            member.put(IS_LEAF, dy.getBoolean(IS_LEAF));
            member.put(LONG_NUMBER, dy.getString(LONG_NUMBER));
            member.put(STORAGE_TYPE, dy.getString(STORAGE_TYPE));
            if (entitysign.equals("bcm_entitymembertree")) {
                //针对组织单独处理部分逻辑
                Date periodLastDate = PeriodUtils.getPeriodLastDate(this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId());
                String currencyNumber = AdjustSheetHandler.resolveEc(dy, periodLastDate);
                Map<String, Object> currencyMap = this.getMemberMsgByInput(currencyNumber, "bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber());
                member.put(DimTypesEnum.CURRENCY.getNumber(), currencyMap);
                String parentNumber = dy.getString("parent.number");
                // The parent is the parent's member map when it is not the root "Entity" and is
                // already indexed. Otherwise the member points to itself.
                member.put("parent", parentNumber != null && !"Entity".equals(parentNumber) && members.get(parentNumber.toUpperCase(Locale.ENGLISH)) != null ? members.get(parentNumber.toUpperCase(Locale.ENGLISH)).get(0) : member);
            } else if (entitysign.equals("bcm_accountmembertree")) {
                member.put("drcrdirect", dy.getString("drcrdirect"));
                member.put("datatype", dy.getString("datatype"));

            }
            members.computeIfAbsent(key, k -> new ArrayList<>(10));
            members.computeIfAbsent(dy.getString("name").toUpperCase(Locale.ENGLISH), k -> new ArrayList<>(10));
            members.computeIfAbsent(dy.getString("id"), k1 -> new ArrayList<>(10));
            members.get(key).add(member);
            members.get(dy.getString("name").toUpperCase(Locale.ENGLISH)).add(member);
            members.get(dy.getString("id")).add(member);
        }
        allDimmembers.put(dimNumber, members);
        return members;
    }

    /**
     * Copies the members into a new collection. For the entity tree, it filters them by
     * organisation version with the year pair's second value and the period pair's first value.
     */
    protected DynamicObjectCollection doEntityVersion(String entitysign, Collection<DynamicObject> dys) {
        Map<String, Pair<Long, String>> yearScenarioPeriod = getYearAndScenAndPeriod();
        DynamicObjectCollection allData = new DynamicObjectCollection();
        for (DynamicObject value : dys) {
            allData.add(value);
        }
        if (entitysign.equals("bcm_entitymembertree")) {
            EntityVersioningUtil.filterVersionOrgTree(allData, getModelId(), yearScenarioPeriod.get("Year").p2, yearScenarioPeriod.get("Period").p1);
        }
        return allData;
    }

    private Map<String, Pair<Long, String>> getYearAndScenAndPeriod() {
        return AdjustOffsetHelper.getYearAndScenAndPeriod(this.getAdjustModel());
    }

    @Override
    public long getModelId() {
        // When the base returns null or 0, the id comes from the "model" custom parameter. A
        // non-zero value is written to the data model's "model" field when it exists, and to the
        // page cache under KEY_MODEL_ID. 0 is returned when no id is found.
        Long modelId = super.getModelId();
        if (modelId == null || modelId == 0) {
            modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
            if (modelId != null && modelId != 0) {
                if (getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
                    this.getModel().setValue("model", modelId);
                }
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            }
        }
        if (modelId == null) {
            return 0;
        }
        return modelId;
    }
}
