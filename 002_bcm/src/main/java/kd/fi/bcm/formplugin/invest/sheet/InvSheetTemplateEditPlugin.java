/*
 * Drives the spreadsheet designer for an investment sheet template: it lays out a header and a
 * strip of extension-dimension account cells, guards that strip while rows and columns are edited,
 * opens formula and F7 pickers for cells, and stores the template together with one layout row per
 * account cell. Toolbar clicks and dialog close callbacks are dispatched through the static
 * ITEM_CLICK and CLOSED_CALL_BACK maps, and close handlers read their event from the thread-local
 * CALL_BACK_PARAM. Saving is a three-step round trip with the browser: callSpreadJSToSave asks the
 * client for formulas, updateFormula merges them and then asks for the spread JSON, and actionSave
 * writes the template. Page-cache flags carry the change, enable and entry-set state between these
 * separate requests. The sheet user objects START_ROW and START_COL anchor the layout that most
 * other methods read.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.ToIntBiFunction;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetAccountConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.SharescaleTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.formula.validate.FTicket;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;
import kd.fi.bcm.formplugin.intergration.formula.validate.IValidate;
import kd.fi.bcm.formplugin.intergration.formula.validate.NotNullValidate;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.invest.sheet.formula.InvestFormulaRegisterHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.jetbrains.annotations.NotNull;

/**
 * 投资表单设计器
 */
public class InvSheetTemplateEditPlugin extends AbstractTemplateBasePlugin {
    /**
     * Application id passed to ResManager by every localized message getter at the end of the
     * class.
     */
    protected static final String CUR_APP = "fi-bcm-formplugin";
    /**
     * Action id used only for the close callback of the P formula dialog, so its return can be
     * wrapped back into P(...) before it reaches the cell.
     */
    private static final String FORMULA_PICKER_P_BACK = "formulaPickerPBack";
    /**
     * Page-cache key set to "true" by setChange after edits; only its presence is checked, by the
     * unsaved-change prompts on close and refresh.
     */
    private static final String CHANGE_FLAG = "changeFlag";
    /**
     * Page-cache flag that makes actionSave open the entry settings page after a save started from
     * the entry-set button; actionSave clears it in its finally block.
     */
    private static final String OPEN_ENTRY_SET_PAGE = "openEntrySetPage";
    /**
     * Sheet user-object key holding the zero-based row where the layout header starts; START_COL
     * holds the matching column.
     */
    private static final String START_ROW = "startRow";
    private static final String START_COL = "startCol";
    /**
     * Hands the ClosedCallBackEvent from closedCallBack to the parameterless handlers in
     * CLOSED_CALL_BACK; it is removed in a finally block so a reused thread never sees an old
     * event.
     */
    private static final ThreadLocal<Object> CALL_BACK_PARAM = new ThreadLocal<>();
    private static final String HEAD_FONT = "normal normal bold 14px 宋体";
    /**
     * Background colours for the header and relation cells, the search range and the entry range
     * that initAccount paints.
     */
    private static final String INV_RELATION_RANGE_BACK_COLOR = "#b9b9b9";
    private static final String SEARCH_RANGE_BACK_COLOR = "#9bc2e6";
    private static final String ENTRY_RANGE_BACK_COLOR = "#FFE699";
    private static final String BORDER_COLOR = "#000000";
    private static final String BORDER_STYLE = "thin";
    private static final String AREA_BORDER_STYLE = "medium";
    /**
     * Confirm-callback id of the leave-without-saving prompt raised in beforeClosed.
     */
    private static final String DATA_CHANGE = "datachange";
    /**
     * Confirm-callback id of the discard-and-refresh prompt raised by the refresh button.
     */
    private static final String DATA_REFRESH = "dataRefresh";
    /**
     * Page-cache flag set by enable(); while present, fillTemplateModel stores ENABLE status and
     * doSave reloads the existing row without the modifier fields.
     */
    private static final String ENABLE_FLAG = "enable";

    @Override
    public void registerListener(EventObject evt) {
        // Base listeners are registered first, because registerAllAfterEvent below replaces the
        // after-listeners already present and wraps them.
        super.registerListener(evt);
        this.addItemClickListeners(ToolBarAp.TAG);
        // Structural edits keep their existing after-listener but now also set the change flag.
        registerAllAfterEvent(EventConstant.ActionName.ADD_ROW,
                EventConstant.ActionName.REMOVE_ROW,
                EventConstant.ActionName.ADD_COL,
                EventConstant.ActionName.REMOVE_COL,
                EventConstant.ActionName.INSERT_COPIED_CELL);
        // Adjusts the client context menu once per registration; see setViewSpreadJs.
        setViewSpreadJs();
        //动态标记变化
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
            Cell cell = (Cell) e.getSource();
            //投资科目清值-清除删除的部分
            if (cell.getValue() == null) {
                cell.setFormula(null);
                cell.clearAllUserObject();
            }
            setChange();
        });
        //科目单元格编辑-手工输入科目
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
            Cell cell = (Cell) e.getSource();
            TemplateModel templateModel = getTemplateModel();
            String spreadType = (String) templateModel.get("spreadtype");
            Object newValue = e.getParam();
            //布局类型为空/手工输入值为空，放行
            if (StringUtils.isBlank(spreadType) || newValue == null)
                return;
            boolean floatRow = isFloatRow(spreadType);
            if (isAccCellArea(cell, floatRow)) {
                String value = String.valueOf(newValue);
                initAccCellByValue(cell, value);
                e.setCancel(true);
            }
        });
        //删除行
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, (e) -> {
            try {
                freshStartPosition(e, START_ROW, (startPosition, changeRows) -> newStartPositionAfterRemove(startPosition, changeRows, !isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getInvSheetTemplateEditPlugin14(ex.getMessage()));
                e.setCancel(true);
            }
        });
        //新增行
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, (e) -> {
            try {
                freshStartPosition(e, START_ROW, (startPosition, changeRows) -> newStartPositionAfterAdd(startPosition, changeRows, !isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getInvSheetTemplateEditPlugin15(ex.getMessage()));
                e.setCancel(true);
            }
        });
        //删除列
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, (e) -> {
            try {
                freshStartPosition(e, START_COL, (startPosition, changeRows) -> newStartPositionAfterRemove(startPosition, changeRows, isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getInvSheetTemplateEditPlugin16(ex.getMessage()));
                e.setCancel(true);
            }
        });
        //新增列
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, (e) -> {
            try {
                freshStartPosition(e, START_COL, (startPosition, changeRows) -> newStartPositionAfterAdd(startPosition, changeRows, isPresentFloatRow()));
            } catch (NotificationException ex) {
                getView().showTipNotification(getInvSheetTemplateEditPlugin17(ex.getMessage()));
                e.setCancel(true);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom investment formulas are registered in the client before the spread JSON is loaded
        // into it.
        registerFormula();
        // 加载模板
        TemplateModel template = getTemplateModel();
        // 重置id
        resetExtDimId(template);
        SpreadManager spreadManager = getSpreadModel();
        // A template with no stored spread JSON, such as a new one, is shown from the current
        // book's JSON instead.
        String json = template.getSpreadJson() != null ? template.getSpreadJson() : spreadManager.getBook().toJSon();
        reCacheTemplateModel(template);
        // Toolbar buttons are shown or enabled to match the template status before the sheet is
        // pushed to the client.
        intViewByStatus();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", json);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            // The base handler runs first; then the item key is looked up in ITEM_CLICK and the
            // mapped method runs on this instance.
            super.itemClick(evt);
            Consumer<? super InvSheetTemplateEditPlugin> consumer = ITEM_CLICK.get(evt.getItemKey());
            if (consumer != null) {
                consumer.accept(this);
            }
        } catch (NotificationException e) {
            getView().showTipNotification(e.getMessage());
        } catch (DataDeletedException ex) {
            closeAndShowError(ex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        try {
            // The event is parked in the thread-local because the mapped handlers take no
            // arguments; the action id equals the key given to CloseCallBack when the dialog was
            // opened.
            CALL_BACK_PARAM.set(evt);
            String actionId = evt.getActionId();
            Consumer<? super InvSheetTemplateEditPlugin> consumer = CLOSED_CALL_BACK.get(actionId);
            if (consumer != null) {
                consumer.accept(this);
            }
        } catch (NotificationException e) {
            getView().showTipNotification(e.getMessage());
        } finally {
            CALL_BACK_PARAM.remove();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // The flag is removed before closing so beforeClosed, which runs again for this close,
        // does not prompt a second time and cancel it.
        if (DATA_CHANGE.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            //清除标识
            getPageCache().remove(CHANGE_FLAG);
            getView().close();
        }
        // Accepting the refresh prompt discards unsaved edits by reloading the stored template.
        if (DATA_REFRESH.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            try {
                doRefresh();
            } catch (DataDeletedException ex) {
                closeAndShowError(ex);
            }
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
        try {
            Cell focusCell = getEffectiveSheet().getCell(row, col);
            // A cell with an account id is part of the account strip and takes members only
            // through F7, not formulas.
            KDAssert.assertTrue(focusCell.getUserObject("id") == null, () -> new NotificationException(getInvSheetTemplateEditPlugin3()));
            TemplateModel templateModel = getTemplateModel();
            String spreadType = (String) templateModel.get("spreadtype");
            KDAssert.assertTrue(StringUtils.isNotEmpty(spreadType), () -> new NotificationException(getInvSheetTemplateEditPlugin4()));
            // Formula cells sit beside the account strip: in the float-row layout the account is
            // in the row above, otherwise in the column to the left. Example: a non-float focus at
            // (10,4) checks the cell at (10,3).
            if (isFloatRow(spreadType)) {
                row--;
            } else {
                col--;
            }
            //分录区不能打开公式编辑器
            if (row > -1 && col > -1) {
                Cell cell = getEffectiveSheet().getCell(row, col);
                String accountType = (String) cell.getUserObject("dpropertyid1");
                KDAssert.assertFalse(InvSheetAccountConstant.TypeEnum.ENTRY_RANGE.getCode().equals(accountType), () -> new NotificationException(getInvSheetTemplateEditPlugin5()));
            }
            String formula = focusCell.getFormula();
            try {
                if (kd.bos.util.StringUtils.isNotEmpty(formula)) {
                    // Strips Unicode "other" category characters (controls and invisible format
                    // marks) before parsing, so text pasted from outside still parses.
                    formula = formula.replaceAll("\\p{C}", "");
                    Expression e = ExcelFormulaPaserHelper.parse(formula);
                    showFormulaList(e, formula);
                } else {
                    showFormulaList(formula);
                }
            } catch (Exception ee) {
                throw new KDBizException(getInvSheetTemplateEditPlugin12());
            }
        } catch (NotificationException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With unsaved changes in an editable template the close is canceled and a confirm shown;
        // its Yes answer closes again through confirmCallBack.
        if (changeNotViewStatus()) {
            getView().showConfirm(getInvSheetTemplateEditPlugin6(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_CHANGE, this));
            e.setCancel(true);
            return;
        }
        // Only a row in PRE_SAVE status with this id is deleted, so a template stored just to open
        // the entry settings page does not outlive the designer.
        QFilter[] aFilters = new QFBuilder("status", "=", InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode())
                .and("id", "=", getTemplateModel().getId()).toArray();
        DeleteServiceHelper.delete("bcm_papertemplate", aFilters);
    }

    @Override
    public boolean isViewStatus() {
        TemplateModel templateModel = getTemplateModel();
        String status = (String) templateModel.get("status");
        // An enabled template is read-only even when the base plugin would allow editing.
        return super.isViewStatus() || InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode().equals(status);
    }

    //前端返回表格json后保存模板
    public void actionSave(String spreadJson) {
        try {
            // 保存模板
            TemplateModel template = fillTemplateModel(spreadJson);
            doSave(template);
            // After the first successful insert the model counts as an old template, so later
            // saves update the row and entrySet opens the page directly.
            template.setIsOldTemplate(true);
            // Exactly one follow-up runs: opening entry settings, reporting an enable, or
            // reporting a plain save; the change flag is kept when entry settings open.
            if (getPageCache().get(OPEN_ENTRY_SET_PAGE) != null) {
                openEntrySetPage();
            } else if (getPageCache().get(ENABLE_FLAG) != null) {
                removeChange();
                getView().showSuccessNotification(getInvSheetTemplateEditPlugin26());
                writeOperationLog(getInvSheetTemplateEditPlugin33(), ResultStatusEnum.SUCCESS.getName());
            } else {
                removeChange();
                getView().showSuccessNotification(getInvSheetTemplateEditPlugin8());
                writeOperationLog(getInvSheetTemplateEditPlugin29(), ResultStatusEnum.SUCCESS.getName());
            }
            intViewByStatus();
            // Reloaded with the modifier fields so the cached model shows the stored modifier and
            // modify time.
            DynamicObject dyna = loadById((Long) template.get("id"), true);
            TemplateModel templateModel = TemplateModel.genTemplateModelBy(dyna);
            // 更新修改时间和修改人
            reCacheTemplateModel(templateModel);
        } catch (NotificationException e) {
            // A failed save must not open the entry page on a later, unrelated save.
            getPageCache().remove(OPEN_ENTRY_SET_PAGE);
            getView().showTipNotification(e.getMessage());
        } catch (DataDeletedException e) {
            closeAndShowError(e);
        } finally {
            getPageCache().remove(ENABLE_FLAG);
            getPageCache().remove(OPEN_ENTRY_SET_PAGE);
        }
    }

    /**
     * Opens the generic investment formula picker with the current formula text; the result
     * returns to showFormulaPanelBack through the "bcm_formulapicker_invest" callback.
     */
    public void showFormulaList(String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker_invest");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("invrelationtype", getTemplateModel().get("invrelationtype"));
        parameter.setCustomParam("txtadvance", formula);
        // isFromInv marks the picker call as coming from this designer.
        parameter.setCustomParam("isFromInv", true);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_formulapicker_invest");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Opens the extension-dimension member F7 only for cells in the account strip; the chosen
     * member returns through the "bcm_invsheetaccountlist" callback to spreadF7ClickBack.
     */
    public void spreadF7Click(int r, int c) {
        Cell cell = getEffectiveSheet().getCell(r, c);
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        if (isAccCellArea(cell, isFloatRow(spreadType))) {
            // The dimension is looked up by the number "Extends" within the current model.
            QFilter numberFilter = new QFilter("number", "=", "Extends");
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension_ext", "id", new QFilter[]{getQFilterByModelID(), numberFilter});
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7(getView(), this.getModel(), getModelId(),
                    dimObj.getLong("id"), this.extDimensionF7Key(), null, Boolean.TRUE, SingleF7TypeEnum.EXT_DIM, Boolean.TRUE);
            f7.setCallBackClassName(getClass().getName());
            Map<String, Object> customData = new HashMap<>();
            customData.put("f7Click", "true");
            customData.put("enableScheme", false);
            f7.setCustomData(customData);
            // Starts from the level-3 children of the INVEST member and adds an or-condition on
            // the number INVEST; each resulting filter is then and-ed onto a model filter.
            QFBuilder extDimMemberQfBuilder = getExtDimMemberQfBuilder();
            extDimMemberQfBuilder.or(new QFilter("number", "=", "INVEST"));
            QFilter[] qFilters = extDimMemberQfBuilder.toArray();
            QFilter qFilter = new QFilter("model", "=", getModelId());
            for (QFilter filter : qFilters) {
                qFilter.and(filter);
            }
            f7.setCustomFilter(qFilter);
            f7.click();
        } else {
            getView().showTipNotification(getInvSheetTemplateEditPlugin13());
        }
    }

    private boolean isPresentFloatRow() {
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        return isFloatRow(spreadType);
    }

    /**
     * Shifts the stored header anchor for a row or column insert/remove; with no anchor there is
     * no layout and nothing to move.
     */
    private void freshStartPosition(NotifyEvent e, String rowOrColStart, ToIntBiFunction<Integer, List<Integer>> action) {
        //起始位置不存在无需操作
        Object startPositionObj = getEffectiveSheet().getUserObject(rowOrColStart);
        if (startPositionObj == null) return;
        int startPosition = (Integer) startPositionObj;
        AskExcuteInfo sourceInfo = (AskExcuteInfo) e.getSource();
        List<Integer> changeRows = sourceInfo.getOperationdata();
        // The action throws NotificationException before the anchor is written, so a rejected edit
        // leaves the anchor and cache unchanged.
        startPosition = action.applyAsInt(startPosition, changeRows);
        getEffectiveSheet().putUserObject(rowOrColStart, startPosition);
        cacheSpreadModel();
    }

    /**
     * With a three-deep header the protected indexes are start to start+2; otherwise only start
     * itself. Example: start 5, removing [2, 6] flags 6 and fails with "7"; removing [1, 2] gives
     * a new start of 3.
     */
    private int newStartPositionAfterRemove(Integer startPosition, List<Integer> changeRows, boolean oneHeadMore) {
        if (oneHeadMore) {
            //表头所占的三行不允删除
            return calculateStartPosition(startPosition, startPosition + 3, -1, changeRows);
        }
        return calculateStartPosition(startPosition, startPosition, -1, changeRows);
    }

    /**
     * Insertion checks against start+1, so an insert at or above the header's first index shifts
     * it down, and the result is moved back by one. Example: start 5, inserting at 5 gives 7-1=6;
     * inserting at 6 fails with "7"; inserting at 8 keeps 5.
     */
    private int newStartPositionAfterAdd(Integer startPosition, List<Integer> changeRows, boolean oneHeadMore) {
        if (oneHeadMore) {
            //不允在表头内部插入，以免表头拆分
            return calculateStartPosition(startPosition + 1, startPosition + 3, 1, changeRows) - 1;
        }
        //单行表头：紧邻表头的下一行插入不视为拆分表头
        List<Integer> addRowList = new ArrayList<>(changeRows.size());
        addRowList.addAll(changeRows);
        addRowList.removeIf(a -> startPosition + 1 == a);
        // Since min equals max and that index was filtered out, this single-header path never
        // throws.
        return calculateStartPosition(startPosition + 1, startPosition + 1, 1, addRowList) - 1;
    }

    /**
     * Counts each index below min as shifting start by factor and collects every index from min up
     * to, but excluding, max as a conflict; conflicts are reported as 1-based positions joined
     * with commas. When max equals min only min itself conflicts.
     */
    private int calculateStartPosition(int min, int max, int factor, List<Integer> removeRows) {
        int start = min;
        StringJoiner msg = new StringJoiner(",");
        // The result does not depend on order; the scan only accumulates shifts and conflicts.
        for (int i = removeRows.size() - 1; i >= 0; i--) {
            Integer removeRow = removeRows.get(i);
            if (removeRow == min || removeRow > min && removeRow < max) {
                msg.add(removeRow + 1 + "");
            }
            if (removeRow < min) {
                start += factor;
            }
        }
        if (msg.length() > 0) {
            throw new NotificationException(msg.toString());
        }
        return start;
    }

    /**
     * Accepts typed text only as exactly two space-separated parts, "number name", whose number
     * exists in the model and whose text equals the rebuilt value; anything else leaves the cell
     * empty both on the server and, through the final update, in the client.
     */
    private void initAccCellByValue(Cell cell, String value) {
        String newValue = null;
        // The cell is cleared before hadChangeAccounts runs, so the account this cell held before
        // is not counted as a duplicate of itself.
        cell.setValue(null);
        cell.setFormula(null);
        cell.clearAllUserObject();
        String[] split = value.split(" ");
        //满足切分条件才进行值写入
        if (split.length == 2) {
            String number = split[0];
            DynamicObject dynamicObject = queryAccByNumber(number);
            //编码不存在时仅清空单元格
            if (dynamicObject != null) {
                String name = dynamicObject.getString("name");
                long accId = dynamicObject.getLong("id");
                String cellValue = buildAccCellValue(number, name);
                Map<Long, String> hadChangeAccounts = hadChangeAccounts();
                String position = hadChangeAccounts.get(accId);
                if (StringUtils.isNotEmpty(position)) {
                    // The account already sits at another position; a tip is shown and the cell
                    // stays empty.
                    getView().showTipNotification(getInvSheetTemplateEditPlugin11(cellValue, position));
                }
                if (StringUtils.isEmpty(position) && StringUtils.equals(cellValue, value)) {
                    cell.setUserObject("name", name);
                    cell.setUserObject("number", number);
                    cell.setUserObject("id", accId);
                    //投管属性
                    cell.setUserObject("dpropertyid1", dynamicObject.getString("dpropertyid1.number"));
                    newValue = cellValue;
                    cell.setValue(newValue);
                    // Accepted cells become F7 cells in the client, matching the cells built by
                    // initAccount.
                    cellF7Enable(cell.getRow(), cell.getCol());
                }
            }
        }
        // Always pushed, so rejected input is replaced by an empty cell in the browser.
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread",
                Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), newValue)));
    }

    /**
     * Looks up one extension-structure member by number within the current model; the caller
     * treats null as an unknown number.
     */
    private DynamicObject queryAccByNumber(String number) {
        String selectFields = buildAccSelectFields();
        QFilter[] filters = new QFBuilder("number", "=", number)
                .and("model", "=", getModelId()).toArray();
        return QueryServiceHelper.queryOne("bcm_structofextend", selectFields, filters);
    }

    /**
     * Example: with the anchor at row 2, column 1, a non-float layout's account cells are rows 5
     * and below in column 1, while a float-row layout's are columns 4 and beyond in row 2.
     */
    private boolean isAccCellArea(Cell cell, boolean floatRow) {
        int startRow = (Integer) getEffectiveSheet().getUserObject(START_ROW);
        int startCol = (Integer) getEffectiveSheet().getUserObject(START_COL);
        //非浮动行：表头下方、起始列上的单元格为科目区域
        if (!floatRow) {
            int startAccCellArea = startRow + 3;
            return cell.getRow() >= startAccCellArea && cell.getCol() == startCol;
        }
        //浮动行：表头右侧、起始行上的单元格为科目区域
        int startAccCellArea = startCol + 3;
        return cell.getCol() >= startAccCellArea && cell.getRow() == startRow;
    }

    /**
     * Each key gets a wrapper around the listener registered before it; when none existed the
     * wrapper does nothing, not even set the change flag.
     */
    private void registerAllAfterEvent(EventConstant.ActionName... keys) {
        for (EventConstant.ActionName key : keys) {
            NotifyListener notifyListener = unregisterAfterEvent(key);
            registerAfterEvent(key, event -> {
                if (Objects.nonNull(notifyListener)) {
                    notifyListener.doNotify(event);
                    setChange();
                }
            });
        }
    }

    /**
     * First turns context-menu hiding off, then hides the paste variants, cut, sort, filter,
     * hide/unhide and insert-copied/cut entries; insert and delete rows or columns remain and pass
     * through the before-event guards.
     */
    private void setViewSpreadJs() {
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "template_spread",
                MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        List<Map<String, Object>> menuItems = new ArrayList<>();
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), getSpreadKey(), menuItems);
    }

    /**
     * Toolbar key and button keys, used both by ITEM_CLICK and by the visibility switches in
     * intViewByStatus.
     */
    static class ToolBarAp {
        public static final String TAG = "toolbarap";
        public static final String BTN_ENTRY_SET = "btn_entryset";
        public static final String BTN_SAVE = "btn_save";
        public static final String BTN_BASE_INFO = "btn_baseinfo";
        public static final String BTN_DIM_SETTING = "btn_dimsetting";
        public static final String BTN_ENABLE = "btn_enable";
        public static final String BTN_DISABLE = "btn_disable";
        public static final String BTN_REFRESH = "btn_refresh";
        public static final String BTN_CLOSE = "btn_close";
    }

    /**
     * Dispatch table from button key to a method run on the current plugin; filled once in the
     * static block below and only read afterwards.
     */
    protected static final Map<String, Consumer<? super InvSheetTemplateEditPlugin>> ITEM_CLICK = new HashMap<>();

    static {
        ITEM_CLICK.put(ToolBarAp.BTN_SAVE, InvSheetTemplateEditPlugin::save);
        ITEM_CLICK.put(ToolBarAp.BTN_BASE_INFO, InvSheetTemplateEditPlugin::baseInfo);
        ITEM_CLICK.put(ToolBarAp.BTN_DIM_SETTING, InvSheetTemplateEditPlugin::dimSetting);
        ITEM_CLICK.put(ToolBarAp.BTN_ENTRY_SET, InvSheetTemplateEditPlugin::entrySet);
        ITEM_CLICK.put(ToolBarAp.BTN_ENABLE, InvSheetTemplateEditPlugin::enable);
        ITEM_CLICK.put(ToolBarAp.BTN_DISABLE, InvSheetTemplateEditPlugin::disable);
        ITEM_CLICK.put(ToolBarAp.BTN_REFRESH, InvSheetTemplateEditPlugin::refresh);
        ITEM_CLICK.put(ToolBarAp.BTN_CLOSE, InvSheetTemplateEditPlugin::close);
    }

    private void save() {
        TemplateModel templateModel = getTemplateModel();
        // A plain save always stores DISABLE status; enabling goes through the ENABLE_FLAG path
        // instead.
        templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
        reCacheTemplateModel(templateModel);
        callSpreadJSToSave();
    }

    private void baseInfo() {
        openBaseInfoPage();
    }

    private void dimSetting() {
        getSelectorStartRow();
        // Opens the layout dialog, whose result is handled by dimSettingBack.
        openRank();
    }

    private void entrySet() {
        TemplateModel templateModel = getTemplateModel();
        // A new template has no row for the entry page to attach to, so it is first saved in
        // PRE_SAVE status and actionSave opens the page afterwards; beforeClosed deletes that row
        // if the designer closes.
        if (templateModel.isOldTemplate()) {
            openEntrySetPage();
        } else {
            getPageCache().put(OPEN_ENTRY_SET_PAGE, "true");
            templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode());
            reCacheTemplateModel(templateModel);
            callSpreadJSToSave();
        }
    }

    private void enable() {
        // Status is not changed here: fillTemplateModel sets ENABLE during the save round trip, so
        // enabling always saves the current sheet first.
        getPageCache().put(ENABLE_FLAG, "true");
        callSpreadJSToSave();
    }

    private void disable() {
        // Writes only the status column to the stored row, without saving the sheet, then mirrors
        // it in the cached model and toolbar.
        updateStatus(InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
        TemplateModel templateModel = getTemplateModel();
        templateModel.put("status", InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode());
        reCacheTemplateModel(templateModel);
        intViewByStatus();
        getView().showSuccessNotification(getInvSheetTemplateEditPlugin25());
        writeOperationLog(getInvSheetTemplateEditPlugin34(), ResultStatusEnum.SUCCESS.getName());
    }

    private void refresh() {
        // Asks before discarding unsaved edits; otherwise reloads at once.
        if (changeNotViewStatus()) {
            getView().showConfirm(getInvSheetTemplateEditPlugin20(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DATA_REFRESH, this));
        } else {
            doRefresh();
        }
    }

    private void close() {
        getView().close();
    }

    /**
     * Close-callback dispatch table keyed by the action id given to CloseCallBack when each dialog
     * was opened.
     */
    protected static final Map<String, Consumer<? super InvSheetTemplateEditPlugin>> CLOSED_CALL_BACK = new HashMap<>();

    static {
        CLOSED_CALL_BACK.put(FORMULA_PICKER_P_BACK, InvSheetTemplateEditPlugin::showFormulaPanelPBack);
        CLOSED_CALL_BACK.put("bcm_formulapicker_invest", InvSheetTemplateEditPlugin::showFormulaPanelBack);
        CLOSED_CALL_BACK.put("bcm_invsheetaccountlist", InvSheetTemplateEditPlugin::spreadF7ClickBack);
        CLOSED_CALL_BACK.put("bcm_invsheet_rank", InvSheetTemplateEditPlugin::dimSettingBack);
        CLOSED_CALL_BACK.put("bcm_papertemplate", InvSheetTemplateEditPlugin::baseInfoBack);
    }

    /**
     * The P dialog returns only the inner text in a "formula" map entry; it is wrapped as P(...)
     * and written to the selected cell.
     */
    private void showFormulaPanelPBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) InvSheetTemplateEditPlugin.CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) return;
        Map<String, String> data = (Map<String, String>) returnData;
        String formula = String.format("P(%s)", data.get("formula"));
        handleCallBackFormula(formula);
        cacheSpreadModel();
        setChange();
    }

    private void showFormulaPanelBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) InvSheetTemplateEditPlugin.CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) return;
        // The picker may return either the formula string or a map holding it under "formula".
        String formula = returnData.toString();
        if (returnData instanceof Map) {
            formula = (String) ((Map<?, ?>) returnData).get("formula");
        }
        handleCallBackFormula(formula);
        cacheSpreadModel();
        setChange();
    }

    private void spreadF7ClickBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) InvSheetTemplateEditPlugin.CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) return;
        // The F7 returns the chosen member as a DynamicObject, written into the selected cell.
        handleCallBackCellF7((DynamicObject) returnData);
        cacheSpreadModel();
        setChange();
    }

    private void dimSettingBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) InvSheetTemplateEditPlugin.CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) return;
        // The layout dialog returns a serialized map with the chosen spreadtype and
        // invrelationtype.
        Map<String, String> result = (Map<String, String>) ObjectSerialUtil.deSerializedBytes((String) returnData);
        // deleteRank reads the old spreadtype from the cached model, so it must run before the
        // model is updated below; initAccount builds the new layout from the returned map instead.
        deleteRank();
        initAccount(result);
        TemplateModel templateModel = getTemplateModel();
        templateModel.put("spreadtype", result.get("spreadtype"));
        templateModel.put("invrelationtype", result.get("invrelationtype"));
        reCacheTemplateModel(templateModel);
        cacheSpreadModel();
        setChange();
        writeOperationLog(getInvSheetTemplateEditPlugin31(), ResultStatusEnum.SUCCESS.getName());
    }

    private void baseInfoBack() {
        ClosedCallBackEvent evt = (ClosedCallBackEvent) InvSheetTemplateEditPlugin.CALL_BACK_PARAM.get();
        Object returnData = evt.getReturnData();
        if (returnData == null) return;
        // Base info returns a serialized map; only model fields change, so the spread model is not
        // re-cached.
        Map<String, Object> dy = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes((String) returnData);
        // 更新模型
        handleCallBackBaseInfo(dy);
        setChange();
        writeOperationLog(getInvSheetTemplateEditPlugin30(), ResultStatusEnum.SUCCESS.getName());
    }

    private void registerFormula() {
        // Sends one client registration call per investment formula of the model.
        InvestFormulaRegisterHelper.getRegisterInvestFormulaList(getModelId()).forEach(formula -> {
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
        });
    }

    /**
     * Builds a fresh layout at the current selection: the anchor is stored on sheet 0, the header
     * labels are written, then one F7 account cell per member, and the search, entry, header and
     * border styles are painted.
     */
    private void initAccount(Map<String, String> map) {
        String spreadType = map.get("spreadtype");
        int row = getSelectorStartRow();
        int col = getSelectorStartCol();
        // The anchor is stored before the account query, so it is set even when loading fails or
        // returns nothing.
        this.getSpreadModel().getBook().getSheet(0).putUserObject(START_ROW, row);
        this.getSpreadModel().getBook().getSheet(0).putUserObject(START_COL, col);
        DynamicObject[] accounts;
        try {
            String selectFields = buildAccSelectFields();
            QFBuilder qfBuilder = getExtDimMemberQfBuilder();
            qfBuilder.add(new QFilter("model", "=", getModelId()));
            // Members are ordered by property and then number, so accounts sharing a property are
            // contiguous, which the span calculation below relies on.
            accounts = BusinessDataServiceHelper.load(
                    "bcm_structofextend",
                    selectFields, qfBuilder.toArray(),
                    String.join(",", "dpropertyid1", "number")
            );
        } catch (Exception e) {
            log.error(getInvSheetTemplateEditPlugin24(), e);
            getView().showErrorNotification(getInvSheetTemplateEditPlugin24());
            return;
        }
        if (accounts == null || accounts.length < 1) {
            getView().showTipNotification(getInvSheetTemplateEditPlugin23());
            return;
        }
        SpreadCellStyleEntity allRange;
        SpreadCellStyleEntity headRange;
        SpreadCellStyleEntity invRelationRange;
        //按布局清除重置
        if (!isFloatRow(spreadType)) {
            deleteCellValue(row, col, 3 + accounts.length, 2);
            allRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 3 + accounts.length, 2);
            // Both header and relation ranges are sized for three header cells: the header in the
            // anchor line, the relation cells beside it.
            headRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 3, 1);
            invRelationRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col + 1, 3, 1);
        } else {
            deleteCellValue(row, col, 2, 3 + accounts.length);
            allRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 2, 3 + accounts.length);
            headRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row, col, 1, 3);
            invRelationRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), row + 1, col, 1, 3);
        }
        allRange.clearCellsStyle();
        // 生成表头
        List<Map<String, Object>> updateList = new ArrayList<>(3);
        // Each header label advances the position, so after the loop row or col points at the
        // first account cell.
        for (String org : InvestConstant.getInvSheetHead()) {
            Cell cell = getEffectiveSheet().getCell(row, col);
            cell.setValue(org);
            updateList.add(packedUpdateCellMap(row, col, org));
            if (!isFloatRow(spreadType)) {
                row++;
            } else {
                col++;
            }
        }
        // Set to the last index i > 0 where the property number differs from the one before. The
        // search range covers that many accounts after the header, and the entry range covers the
        // rest of accounts.length. Example: properties [A, A, B, B, C] give changes at 2 and 4, so
        // the span is 4 and the entry range is 1.
        int searchRangeColSpan = 0;
        for (int i = 0; i < accounts.length; i++) {
            DynamicObject account = accounts[i];
            DynamicObject dfField = (DynamicObject) account.get("dpropertyid1");
            //未定义的不作展示(防止部分遗漏数据)
            if (Objects.nonNull(dfField)) {
                // Members whose property is missing do not take a cell and do not advance the
                // position.
                if (i > 0) {
                    DynamicObject dfFieldNext = (DynamicObject) accounts[i - 1].get("dpropertyid1");
                    if (Objects.nonNull(dfFieldNext) && !dfField.get("number").equals(dfFieldNext.get("number"))) {
                        searchRangeColSpan = i;
                    }
                }
                Cell cell = getEffectiveSheet().getCell(row, col);
                cellF7Enable(row, col);
                String name = account.getString("name");
                String number = (String) account.get("number");
                Long id = (Long) account.get("id");
                cell.setUserObject("name", name);
                cell.setUserObject("number", number);
                cell.setUserObject("id", id);
                cell.setUserObject("dpropertyid1", dfField.get("number"));
                String accCellValue = buildAccCellValue(number, name);
                cell.setValue(accCellValue);
                updateList.add(packedUpdateCellMap(row, col, accCellValue));
                if (!isFloatRow(spreadType)) {
                    row++;
                } else {
                    col++;
                }
            }
        }
        // All header and account values go to the client in one batched update.
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), updateList);
        SpreadCellStyleEntity searchRange;
        SpreadCellStyleEntity entryRange;
        if (!isFloatRow(spreadType)) {
            // Non-float: the search range starts right under the header and runs
            // searchRangeColSpan rows; the entry range takes the remaining accounts below it; only
            // the account column is auto-fitted.
            int rowStart = headRange.getRowStart() + headRange.getRowSpan();
            int colStart = headRange.getColStart();
            int rowSpan = searchRangeColSpan;
            int colSpan = 1;
            searchRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), rowStart, colStart, rowSpan, colSpan);
            entryRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), searchRange.getRowStart() + searchRange.getRowSpan(), colStart, accounts.length - searchRange.getRowSpan(), 1);
            //自适应列宽
            Map<String, Object> featureMap = new HashMap<>();
            featureMap.put(SpreadProperties.AutoFitColumns.C.k(), Lists.newArrayList(colStart));
            SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
        } else {
            // Float-row: the same split runs rightwards from the header along the anchor row.
            int rowStart = headRange.getRowStart();
            int colStart = headRange.getColStart() + headRange.getColSpan();
            int rowSpan = 1;
            int colSpan = searchRangeColSpan;
            searchRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), rowStart, colStart, rowSpan, colSpan);
            entryRange = new SpreadCellStyleEntity(getClientViewProxy(), getSpreadKey(), rowStart, searchRange.getColStart() + searchRange.getColSpan(), 1, accounts.length - searchRange.getColSpan());
            // colStart is the anchor column plus three, so this auto-fits from the anchor column
            // to the last account column; example anchor 1 with 5 accounts: columns 1 to 8.
            for (int i = colStart - 3; i < colStart + accounts.length; i++) {
                Map<String, Object> featureMap = new HashMap<>();
                featureMap.put(SpreadProperties.AutoFitColumns.C.k(), Lists.newArrayList(i));
                SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), getSpreadKey(), featureMap);
            }
        }
        // Fills are applied first, then thin borders on every cell of the block, and the medium
        // outline on the whole area last.
        headRange.setFont(HEAD_FONT);
        headRange.setCellBackColor(INV_RELATION_RANGE_BACK_COLOR);
        headRange.doBuildCellsStyle();
        invRelationRange.setCellBackColor(INV_RELATION_RANGE_BACK_COLOR);
        invRelationRange.doBuildCellsStyle();
        searchRange.setCellBackColor(SEARCH_RANGE_BACK_COLOR);
        searchRange.doBuildCellsStyle();
        entryRange.setCellBackColor(ENTRY_RANGE_BACK_COLOR);
        entryRange.doBuildCellsStyle();
        allRange.setBorder(BORDER_COLOR, BORDER_STYLE);
        allRange.doBuildCellsStyle();
        allRange.setAreaBorder(BORDER_COLOR, AREA_BORDER_STYLE);
    }

    /**
     * Looks up the INVEST member of the current model and returns a filter for its level-3
     * children; callers add their own model filter.
     */
    private QFBuilder getExtDimMemberQfBuilder() {
        QFilter qFilter = new QFilter("model", "=", getModelId());
        QFilter numFilter = new QFilter("number", "=", "INVEST");
        // Assumes the model has an INVEST member; queryOne's result is read directly.
        DynamicObject investDy = QueryServiceHelper.queryOne("bcm_structofextend", "id",
                new QFilter[]{qFilter, numFilter});
        QFBuilder qfBuilder = new QFBuilder("parent", "=", investDy.get("id"));
        qfBuilder.and("level", "=", 3);
        return qfBuilder;
    }

    /**
     * The dotted field reads the number of the referenced property, which is stored in each cell's
     * "dpropertyid1" user object.
     */
    private String buildAccSelectFields() {
        return new StringJoiner(",")
                .add("id")
                .add("name")
                .add("dpropertyid1.number")
                .add("number").toString();
    }

    /**
     * Clears formulas and then values of an rc by cc block starting at (r,c) in the client with
     * two batched calls; server-side cells are left as they are.
     */
    private void deleteCellValue(int r, int c, int rc, int cc) {
        List<Map<String, Object>> formulaList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        for (int i = 0; i < rc; i++) {
            for (int j = 0; j < cc; j++) {
                Map<String, Object> formula = new HashMap<>();
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), r + i);
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), c + j);
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                formulaList.add(formula);
                updateList.add(packedUpdateCellMap(r + i, c + j, null));
            }
        }
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), getSpreadKey(), formulaList);
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), updateList);
    }

    /**
     * Any other spreadtype, including null, counts as the non-float layout.
     */
    private boolean isFloatRow(String spreadType) {
        return InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
    }

    private void openRank() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId("bcm_invsheet_rank");
        // The dialog receives the cached template model as stored in the page cache.
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getPageCache().get(KEY_TEMPLATE_MODEL));
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_invsheet_rank");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    private void openBaseInfoPage() {
        TemplateModel templateModel = getTemplateModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        //预存或新建的模板以新增状态打开
        formShowParameter.setStatus(isPreSaveOrNew(templateModel) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        formShowParameter.setFormId("bcm_papertemplate");
        formShowParameter.setCustomParam("KEY_MODEL_ID", templateModel.get("model"));
        formShowParameter.setCustomParam("KEY_SCENARIO_ID", templateModel.get("scenario"));
        formShowParameter.setCustomParam("id", templateModel.get("id"));
        formShowParameter.setCustomParam("templatecatalog", templateModel.get("templatecatalog"));
        formShowParameter.setCustomParam("permclass", templateModel.get("permclass"));
        formShowParameter.setCustomParam("number", templateModel.get("number"));
        // A multilingual name is reduced to the current locale's text.
        formShowParameter.setCustomParam("name", getLocaleValue(templateModel));
        formShowParameter.setCustomParam("group", templateModel.get("group"));
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(getInvSheetTemplateEditPlugin7());
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_papertemplate");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Returns the current-locale text of a multilingual name, or the name itself when it is a
     * plain string.
     */
    private String getLocaleValue(TemplateModel templateModel) {
        Object name = templateModel.get("name");
        if (name instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) name).getLocaleValue();
        }
        return (String) name;
    }

    /**
     * Writes the template row, checks its number, saves its permission class, and replaces every
     * layout row of the template within one transaction; any exception removes "status" from the
     * cached model, rolls back and is rethrown.
     */
    private void doSave(TemplateModel template) {
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject dynamicObject;
                if (template.isOldTemplate()) {
                    // Existing rows are loaded with the modifier fields except during an enable,
                    // then overwritten from the model.
                    dynamicObject = loadById((Long) template.get("id"), getPageCache().get(ENABLE_FLAG) == null);
                    genDynamicObject(template, dynamicObject);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                } else {
                    // New rows get creator and create time here and are written directly through
                    // BusinessDataWriter.
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject(template.getDataEntityNumber());
                    genDynamicObject(template, dynamicObject);
                    dynamicObject.set("creator", getUserId());
                    dynamicObject.set("createtime", new Date());
                    BusinessDataWriter.save(dynamicObject.getDataEntityType(), new DynamicObject[]{dynamicObject});
                }
                // The number check runs after the write but inside the transaction, so a duplicate
                // rolls the insert or update back.
                checkRepeatSave(dynamicObject);
                PermClassEntityHelper.savePermClass(dynamicObject);
                // 保存分录
                long id = dynamicObject.getLong("id");
                // 修改过的行/分录需要全部删除原来的分录重新插入(原数据是否变动未扫描，选择清除暴力插入)
                DeleteServiceHelper.delete("bcm_invsheetacclayout",
                        new QFilter[]{new QFilter("template", "=", id)});
                // Building the layout also validates duplicate accounts and entry rules; their
                // exceptions roll back the whole save.
                List<DynamicObject> list = getSheetAccLayouts(id);
                BusinessDataWriter.save(
                        MetadataServiceHelper.getDataEntityType("bcm_invsheetacclayout"),
                        list.toArray());
            } catch (Exception e) {
                template.remove("status");
                tx.markRollback();
                throw e;
            }
        }
    }

    // 投资目录下其他分组的模板编码不可重复
    private void checkRepeatSave(DynamicObject dynamicObject) {
        String longNumber = "root.InvElim"; //投资根目录
        String[] split = longNumber.split("\\.");
        String number = dynamicObject.getString("number");
        QFBuilder qfBuilder = new QFBuilder("model", "=", dynamicObject.getLong("model"))
                .and("templatecatalog.longnumber", "like", split[0] + "." + split[1] + "%")
                .and("group","!=",dynamicObject.getLong("group"))
                .and("number", "=", number);
        boolean exists = QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray());
        KDAssert.assertFalse(exists, () -> new NotificationException(getInvSheetTemplateEditPlugin27(number)));
    }

    /**
     * Copies every entity property by name from the model; nulls, and zero Long values on
     * base-data properties, are stored as null so a zero id is never saved as a reference.
     * Properties the model lacks are set to null as well.
     */
    private DynamicObject genDynamicObject(TemplateModel template, DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();//id、name、status
            Object value = template.get(name);
            if (value != null && !(property instanceof BasedataProp && (value instanceof Long && (Long.class.cast(value)) == 0L)))
                dynamicObject.set(name, value);
            else dynamicObject.set(name, null);
        }
        return dynamicObject;
    }

    private TemplateModel fillTemplateModel(String spreadJson) {
        TemplateModel template = getTemplateModel();
        // 必须选择一个布局方式
        KDAssert.assertTrue(template.get("spreadtype") != null, () -> new NotificationException(getInvSheetTemplateEditPlugin9()));
        // Keeps the client spread JSON for display and the serialized server spread model as
        // "data"; doRefresh restores both.
        template.put("spreadjson", spreadJson);
        SpreadManager spreadManager = getSpreadModel();
        // 表模板的Excel默认0等级
        Sheet sheet = spreadManager.getBook().getSheet(0);
        sheet.putUserObject("dataunit", 0);
        String data = JsonSerializerUtil.toJson(spreadManager);
        template.put("data", data);
        template.getGroup();
        // The effective date is filled only when the model has none, using the model's begin date.
        template.putIfAbsent("effectivedate", EntityVersioningUtil.getModelBeginDate(getModelId()));
        // During an enable the ENABLE status overrides the DISABLE status set by save().
        if (getPageCache().get(ENABLE_FLAG) != null) {
            template.put("status", InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode());
        }
        template.put("modifier", getUserId());
        template.put("modifytime", new Date());
        template.setDataEntityNumber("bcm_papertemplate");
        return template;
    }

    private boolean isPreSaveOrNew(TemplateModel template) {
        // True for rows stored in PRE_SAVE status and for templates never saved.
        return InvSheetTemplateConstant.BillStatusEnum.PRE_SAVE.getCode().equals(template.get("status")) || !template.isOldTemplate();
    }

    /**
     * Turns each account cell into a layout row with the template id, the column label for col+1
     * followed by row+1, and the account id; header cells have no id and are skipped.
     */
    private List<DynamicObject> getSheetAccLayouts(Long id) {
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        if (StringUtils.isEmpty(spreadType)) {
            return Collections.emptyList();
        }
        List<Cell> cells = getAccCells(spreadType);
        List<DynamicObject> list = new ArrayList<>(16);
        Set<Long> extDims = new HashSet<>(16);
        for (Cell cell1 : cells) {
            Object accId = cell1.getUserObject("id");
            if (accId == null) continue;
            //按单元格写入投资科目分录
            Long extDimId = Long.class.cast(accId);
            String accName = (String) cell1.getUserObject("name");
            // Set.add returns false on a repeat, so the same account in two cells aborts the save
            // with that account's name.
            KDAssert.assertTrue(extDims.add(extDimId),
                    () -> new KDBizException(getInvSheetTemplateEditPlugin21(accName)));
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invsheetacclayout");
            int col = cell1.getCol();
            int row = cell1.getRow();
            dynamicObject.set("template", id);
            dynamicObject.set("position", ExportUtil.getColumnLabel(col + 1) + (row + 1));
            dynamicObject.set("extdimid", extDimId);
            list.add(dynamicObject);
        }
        // Checked after the cell scan so entry rules are compared with the complete set of account
        // ids.
        validateExtDim(id, extDims);
        return list;
    }

    /**
     * Every entry-settings row of this template whose rule expressions name an account id must
     * find that id on the sheet; a zero id means unset. Offending entries are listed as "number
     * name" in one KDBizException.
     */
    private void validateExtDim(Long id, Set<Long> extDims) {
        String ruleExprPro = "invelimtplentry.ruleexpr";
        String ruleExprDeptPro = "invelimtplentry.ruleexprdept";
        TemplateModel templateModel = getTemplateModel();
        QFBuilder qfBuilder = new QFBuilder("sheettemplate", "=", id)
                .and("model", "=", templateModel.getModelId());
        String selectFields = new StringJoiner(",").add("number").add("name")
                .add(ruleExprPro).add(ruleExprDeptPro).toString();
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invsheetttplentrys", selectFields, qfBuilder.toArray());
        Set<String> validateResult = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            long ruleExpr = dynamicObject.getLong(ruleExprPro);
            long ruleExprDept = dynamicObject.getLong(ruleExprDeptPro);
            if (ruleExpr != 0L && !extDims.contains(ruleExpr)) {
                validateResult.add(dynamicObject.getString("number") + " " + dynamicObject.getString("name"));
            }
            if (ruleExprDept != 0L && !extDims.contains(ruleExprDept)) {
                validateResult.add(dynamicObject.getString("number") + " " + dynamicObject.getString("name"));
            }
        }
        KDAssert.assertTrue(validateResult.isEmpty(), () -> new KDBizException(getInvSheetTemplateEditPlugin22(validateResult)));
    }

    /**
     * Returns the whole anchor row in the float-row layout or the whole anchor column otherwise,
     * header cells included; callers skip cells without an id.
     */
    private List<Cell> getAccCells(String spreadType) {
        Sheet sheet = getEffectiveSheet();
        if (Objects.isNull(spreadType)) {
            return Collections.emptyList();
        }
        List<Cell> cells;
        if (isFloatRow(spreadType)) {
            Object startRow = sheet.getUserObject(START_ROW);
            cells = sheet.getRow(Integer.class.cast(startRow));
        } else {
            Object startCol = sheet.getUserObject(START_COL);
            cells = sheet.getCol(Integer.class.cast(startCol));
        }
        return cells;
    }

    /**
     * Turns the single cell at (r,c) into an F7 cell in the client.
     */
    private void cellF7Enable(int r, int c) {
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        Map<String, Object> feature = new HashMap<>(16);
        feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
        feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
        items.add(feature);
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 1);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getClientViewProxy(), "template_spread", features);
    }

    /**
     * Erases the current layout: from the anchor to the furthest row and column of any cell
     * holding user objects, two lines wide across the layout direction, styles and client values
     * are cleared, then every server cell is cleared and the spread model re-cached.
     */
    private void deleteRank() {
        Sheet sheet = getEffectiveSheet();
        List<Cell> cells = new ArrayList<>();
        sheet.iteratorCells(cells::add);
        // Without an anchor no layout has been built, so nothing is erased.
        if (sheet.getUserObject(START_ROW) == null) return;
        int minRow = (Integer) sheet.getUserObject(START_ROW);
        int maxRow = Integer.MIN_VALUE;
        int minCol = (Integer) sheet.getUserObject(START_COL);
        int maxCol = Integer.MIN_VALUE;
        for (Cell cell : cells) {
            if (cell.getUserObject().size() == 0) continue;
            maxRow = Math.max(maxRow, cell.getRow());
            maxCol = Math.max(maxCol, cell.getCol());
        }
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        if (!isFloatRow(spreadType)) {
            SearchHelper.clearCellsStyle(getClientViewProxy(), this.getSpreadKey(), minRow, minCol, maxRow - minRow + 1, 2);
            deleteCellValue(minRow, minCol, maxRow - minRow + 1, 2);
        } else {
            SearchHelper.clearCellsStyle(getClientViewProxy(), this.getSpreadKey(), minRow, minCol, 2, maxCol - minCol + 1);
            deleteCellValue(minRow, minCol, 2, maxCol - minCol + 1);
        }
        sheet.clear();
        cacheSpreadModel(this.getSpreadModel());
    }

    private void handleCallBackBaseInfo(Map<String, Object> returnData) {
        // Copies only number, name, catalog and permission class from the returned map into the
        // cached model.
        TemplateModel template = getTemplateModel();
        template.put("number", returnData.get("number"));
        template.put("name", returnData.get("name"));
        template.put("templatecatalog", returnData.get("templatecatalog"));
        template.put("permclass", returnData.get("permclass"));
        reCacheTemplateModel(template);
    }

    /**
     * When the top-level expression is a function listed in FormulaConfig, opens its guided
     * dialog; V, ESP and P get their own forms and parameters, other listed functions use the form
     * chosen by ShowFormulaUtil.selectGuidePage. Anything else falls back to the generic picker.
     */
    private void showFormulaList(Expression e, String formula) {
        if (e instanceof FunctionExpr) {
            // Function names are compared case-insensitively through lower-casing with a fixed
            // locale.
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            if (exitformula) {
                FormShowParameter parameter = new FormShowParameter();
                Formula formula1 = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCaption(formula1.getNumber() + getInvSheetTemplateEditPlugin18());
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_formulapicker_invest");
                parameter.setCloseCallBack(closeCallBack);
                if (formula1.getNumber().equalsIgnoreCase("v")) {
                    parameter.setFormId("bcm_invvformula");
                    // The V form gets a serialized ticketer describing the model's dimensions.
                    FormulaTicketer<DynamicObject> ticketer = buildTicketer();
                    parameter.setCustomParam("FormulaTicketer", toByteSerialized(ticketer));
                    parameter.setCustomParam("is_draft", true);
                } else if (formula1.getNumber().equalsIgnoreCase("esp")) {
                    parameter.setCustomParam("sharescaletype", SharescaleTypeEnum.direct.getIndex());
                    parameter.setCustomParam("is_draft", true);
                    parameter.setFormId("bcm_espfunctionset");
                } else if (formula1.getNumber().equalsIgnoreCase("p")) {
                    Set<String> disableBtn = Sets.newHashSet("inv", "bn");
                    parameter.setCustomParam("is_draft", true);
                    parameter.setCustomParam("disable_btn", disableBtn);
                    parameter.setFormId("bcm_invchangeformula");
                    // P uses its own callback so the returned inner text is wrapped back into
                    // P(...); the substring below strips the wrapper, e.g. "P(x)" becomes "x".
                    parameter.setCloseCallBack(new CloseCallBack(this, FORMULA_PICKER_P_BACK));
                    if (formula != null) {
                        parameter.setCustomParam("formula",
                                ShowFormulaUtil.formula2LowerCase(formula.substring(2, formula.length() - 1)));
                    }
                }
                getView().showForm(parameter);
                return;
            }
        }
        showFormulaList(formula);
    }

    /**
     * Adds one ticket per dimension of the model, keyed by member-model entity for the
     * fixed-member groups and by sugarF7Key for account, change type, user-defined, audit trail
     * and any other entity; only the sugarF7Key groups get the not-null validator. The boolean
     * flags are passed to FTicket as they stand.
     */
    private FormulaTicketer buildTicketer() {
        FormulaTicketer</*Dim number*/DynamicObject> ticketer = new FormulaTicketer<>();
        IValidate<DynamicObject> notnull = IValidate.build(NotNullValidate.class);
        DynamicObjectCollection alldims = QueryDimensionServiceHelper.getDimensionBaseInfos(this.getModelId());
        for (DynamicObject obj : alldims) {
            String entity = obj.getString("membermodel");
            String number = obj.getString("number");
            String name = obj.getString("name");
            if ("bcm_entitymembertree".equals(entity)                //主体
                    || "bcm_icmembertree".equals(entity)             //公司间
                    || "bcm_mycompanymembertree".equals(entity)      //我的公司
                    || "bcm_currencymembertree".equals(entity)) {    //币别
                ticketer.addTicket(entity,
                        new FTicket<>(entity, name, null, false, false));
            } else if ("bcm_accountmembertree".equals(entity)
                    || "bcm_changetypemembertree".equals(entity)
                    || "bcm_userdefinedmembertree".equals(entity)
                    || "bcm_audittrialmembertree".equals(entity)) {
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign,
                        new FTicket<>(entity, name, notnull, true, true, true));
            } else if ("bcm_scenemembertree".equals(entity)
                    || "bcm_fymembertree".equals(entity)
                    || "bcm_periodmembertree".equals(entity)
                    || "bcm_processmembertree".equals(entity)) {
                ticketer.addTicket(entity,
                        new FTicket<>(entity, name, null, true, true));
            } else {
                String sign = sugarF7Key(entity, number);
                ticketer.addTicket(sign,
                        new FTicket<>(entity, name, notnull, true, true, true));
            }
        }
        return ticketer;
    }

    private void handleCallBackCellF7(DynamicObject returnData) {
        // Writes into the current selection, so the selection must still be the clicked cell when
        // the F7 closes.
        int r = getSelectorStartRow();
        int c = getSelectorStartCol();
        Cell cell = getEffectiveSheet().getCell(r, c);
        Map<Long, String> hadChangeAccounts = hadChangeAccounts();
        long accId = returnData.getLong("id");
        String name = returnData.getString("name");
        String number = returnData.getString("number");
        String position = hadChangeAccounts.get(accId);
        String accCellValue = buildAccCellValue(number, name);
        // An account already present anywhere in the strip is rejected with a tip instead of being
        // written.
        KDAssert.assertTrue(StringUtils.isEmpty(position),
                () -> new NotificationException(getInvSheetTemplateEditPlugin11(position, accCellValue)));
        cell.setUserObject("name", name);
        cell.setUserObject("number", number);
        cell.setUserObject("id", accId);
        cell.setUserObject("dpropertyid1", returnData.getString("dpropertyid1"));
        cell.setValue(accCellValue);
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), accCellValue);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(valMap);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread",
                Lists.newArrayList(cellValues));
    }

    /**
     * Builds the "number name" text that initAccCellByValue expects typed input to match exactly.
     */
    private String buildAccCellValue(String number, String name) {
        return number + " " + name;
    }

    private void handleCallBackFormula(String returnData) {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        cell.setFormula(returnData);
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returnData);
        // The formula is sent with isUndo set, so the client records it as an undoable change.
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
    }

    /**
     * Maps each account id in the strip to its position, the column label for col+1 followed by
     * row+1; when an id appears twice the later cell wins. Empty without a layout.
     */
    private Map<Long, String> hadChangeAccounts() {
        TemplateModel templateModel = getTemplateModel();
        String spreadType = (String) templateModel.get("spreadtype");
        if (StringUtils.isEmpty(spreadType)) {
            return Collections.emptyMap();
        }
        List<Cell> accCells = getAccCells(spreadType);
        Map<Long, String> accounts = new HashMap<>(accCells.size());
        for (Cell cell : accCells) {
            Object id = cell.getUserObject("id");
            if (id == null) continue;
            accounts.put(Long.class.cast(id), ExportUtil.getColumnLabel(cell.getCol() + 1) + (cell.getRow() + 1));
        }
        return accounts;
    }

    /**
     * Re-reads each account cell's id from the extension structure by number within the current
     * model; numbers with no match keep their previous id. The result is stored back into the page
     * cache as the serialized spread model.
     */
    private void resetExtDimId(TemplateModel templateModel) {
        String spreadType = (String) templateModel.get("spreadtype");
        List<Cell> accCells = getAccCells(spreadType);
        Map<String, Cell> number2Cell = new HashMap<>(accCells.size());
        for (Cell cell : accCells) {
            Object number = cell.getUserObject("number");
            if (number == null) continue;
            number2Cell.put((String) number, cell);
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId())
                .and("number", "in", number2Cell.keySet());
        DynamicObjectCollection extDys = QueryServiceHelper.query("bcm_structofextend", "id,number",
                qfBuilder.toArray());
        for (DynamicObject extDy : extDys) {
            Cell cell = number2Cell.get(extDy.getString("number"));
            cell.setUserObject("id", extDy.getLong("id"));
        }
        // 更新缓存
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
    }

    private String extDimensionF7Key() {
        return "bcm_invsheetaccountlist";
    }

    private void openEntrySetPage() {
        // In view status the template must already have entry settings before the page opens.
        enableStatusEntryShouldNotNull();
        TemplateModel templateModel = getTemplateModel();
        HashMap<String, Object> openParameter = new HashMap<>();
        openParameter.put("type", "base");
        openParameter.put("formId", "bcm_invsheetttplentrys");
        BaseShowParameter formShowParameter = (BaseShowParameter) FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter
                .setStatus(getOpenFormStatus());
        formShowParameter.setFormId("bcm_invsheetttplentrys");
        // The page id is derived from this designer's page id, so each designer has at most one
        // entry page; an existing one is activated before showForm.
        formShowParameter.setPageId(getView().getPageId() + "bcm_invsheetttplentrys");
        formShowParameter.setCaption(getInvSheetTemplateEditPlugin10());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("scenario", templateModel.get("scenario"));
        formShowParameter.setCustomParam("id", templateModel.get("id"));
        formShowParameter.setCustomParam("templatecatalog", templateModel.get("templatecatalog"));
        formShowParameter.setCustomParam("number", templateModel.get("number"));
        if (getView().getMainView() != null) {
            IFormView view = getView().getMainView().getView(getView().getPageId() + "bcm_invsheetttplentrys");
            if (view != null) {
                view.activate();
            }
        }
        getView().showForm(formShowParameter);
        writeOperationLog(getInvSheetTemplateEditPlugin32(), getInvSheetTemplateEditPlugin36());
    }

    /**
     * Add-new for PRE_SAVE or unsaved templates, view for read-only ones, edit otherwise; the
     * PRE_SAVE check comes first.
     */
    private OperationStatus getOpenFormStatus() {
        if (isPreSaveOrNew(getTemplateModel())) {
            return OperationStatus.ADDNEW;
        }
        if (isViewStatus()) {
            return OperationStatus.VIEW;
        }
        return OperationStatus.EDIT;
    }


    private void enableStatusEntryShouldNotNull() {
        if (isViewStatus()) {
            TemplateModel templateModel = getTemplateModel();
            long id = templateModel.getId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_papertemplate", "count");
            // The stored "count" must be positive for a read-only template to show its entry
            // settings.
            int count = dynamicObject.getInt("count");
            KDAssert.assertTrue(count > 0, () -> new NotificationException(getInvSheetTemplateEditPlugin19()));
        }
    }

    private void setChange() {
        getPageCache().put(CHANGE_FLAG, "true");
    }

    private void removeChange() {
        getPageCache().remove(CHANGE_FLAG);
    }

    /**
     * Converts the 1-based column numbers of a guard message into column labels, e.g. "3,7" into
     * the labels for 3 and 7.
     */
    private String colNumbersToColName(String msg) {
        String[] split = msg.split(",");
        StringJoiner colMsg = new StringJoiner(",");
        for (String col : split) {
            colMsg.add(ExportUtil.getColumnLabel(Integer.parseInt(col)));
        }
        return colMsg.toString();
    }

    private void updateStatus(String status) {
        TemplateModel templateModel = getTemplateModel();
        // Loads without the modifier fields and saves the row with only its status changed.
        long id = templateModel.getId();
        DynamicObject dynamicObject = loadById(id, false);
        dynamicObject.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private void reCacheTemplateModel(TemplateModel templateModel) {
        // Report data and the inherited template reference are cleared before the model is cached.
        templateModel.setRptData(null);
        template = null;
        cacheTemplateModel(templateModel);
    }


    /**
     * First step of the save round trip: asks the client for every formula of sheet 0 and to call
     * updateFormula back through invokeAction.
     */
    private void callSpreadJSToSave() {
        Map<String, String> params = new HashMap<>();
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        SpreadClientInvoker.invokeGetFormulaMethod(this.getClientViewProxy(),
                "template_spread", params);
    }

    /**
     * Second step: applies the client's compressed formula list to the server sheet, then asks the
     * client for its spread JSON, which calls actionSave; that request is sent even when no
     * formulas arrive.
     */
    public void updateFormula(Object formulaJson) {
        if (formulaJson instanceof String && kd.bos.util.StringUtils.isNotEmpty(formulaJson.toString())) {
            // 将公式更新到spreadModel
            JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            Sheet sheet = getSpreadModel().getBook().getSheet(0);
            // Records every server cell so those the client did not report can be found
            // afterwards.
            ArrayListMultimap<Integer, Integer> multimap = ArrayListMultimap.create();
            sheet.iteratorCells((cell) -> {
                multimap.put(cell.getRow(), cell.getCol());
            });
            for (int i = 0; i < objArray.size(); i++) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
                // Removes only this one row and column pair, leaving other cells of the row in the
                // map.
                multimap.remove(r, c);
            }
            //清除无效公式
            multimap.forEach((r, c) -> {
                Cell cell = sheet.getCell(r, c);
                if (Objects.nonNull(cell.getFormula())) {
                    cell.setFormula(null);
                    cell.setValue(null);
                }
            });
            cacheSpreadModel();
        }
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(),
                this.getSpreadKey(), params);
    }

    private void intViewByStatus() {
        TemplateModel templateModel = getTemplateModel();
        String status = (String) templateModel.get("status");
        // All buttons are shown first, then narrowed by status.
        getView().setVisible(true, ToolBarAp.BTN_SAVE, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
        // Read-only: save hidden, enable disabled, disable enabled, and enable hidden when the
        // base plugin itself is in view status.
        if (isViewStatus()) {
            getView().setVisible(true, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
            getView().setVisible(false, ToolBarAp.BTN_SAVE);
            getView().setEnable(false, ToolBarAp.BTN_ENABLE);
            getView().setEnable(true, ToolBarAp.BTN_DISABLE);
            getView().setVisible(!super.isViewStatus(), ToolBarAp.BTN_ENABLE);
        } else if (InvSheetTemplateConstant.BillStatusEnum.DISABLE.getCode().equals(status)) {
            getView().setVisible(true, ToolBarAp.BTN_SAVE, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE, ToolBarAp.BTN_REFRESH);
            getView().setEnable(false, ToolBarAp.BTN_DISABLE);
            getView().setEnable(true, ToolBarAp.BTN_ENABLE);
        } else {
            // New or pre-saved templates show only save and the buttons not listed here.
            getView().setVisible(false, ToolBarAp.BTN_REFRESH, ToolBarAp.BTN_DISABLE, ToolBarAp.BTN_ENABLE);
        }
    }

    /**
     * True only when the change flag is set and the template is editable, so read-only templates
     * never prompt.
     */
    private boolean changeNotViewStatus() {
        return getPageCache().get(CHANGE_FLAG) != null && !isViewStatus();
    }

    /**
     * Reloads the stored row, replaces the cached spread model with its stored data, refreshes
     * account ids, pushes the stored JSON to the client, and clears the change flag; a deleted row
     * raises DataDeletedException.
     */
    private void doRefresh() {
        // 刷新
        TemplateModel template = getTemplateModel();
        Long id = (Long) template.get("id");
        DynamicObject dyna = loadById(id, true);
        TemplateModel templateModel = TemplateModel.genTemplateModelBy(dyna);
        String json = templateModel.getSpreadJson();
        spread = null;
        getPageCache().put(KEY_SPREAD_MODEL, dyna.getString("data"));
        // 重置id
        resetExtDimId(templateModel);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", json);
        reCacheTemplateModel(templateModel);
        cacheSpreadModel();
        removeChange();
        intViewByStatus();
        writeOperationLog(getInvSheetTemplateEditPlugin35(), ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * Loads the template by id with the shared field list, plus modifier and modify time when
     * changeModify is true.
     */
    private DynamicObject loadById(Long id, boolean changeModify) {
        String selectProperties = InvSheetTemplateConstant.allSelectFields();
        if (changeModify) {
            selectProperties = new StringBuilder(selectProperties)
                    .append(",")
                    .append("modifier")
                    .append(",")
                    .append("modifytime")
                    .toString();
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_papertemplate", selectProperties,
                new QFBuilder("id", "=", id).toArray());
        // The message uses the part of the form caption after the first "-", e.g. caption "A-B"
        // gives "B".
        KDAssert.assertFalse(dynamicObjects.length == 0, () -> new DataDeletedException(getInvSheetTemplateEditPlugin28(getView().getFormShowParameter().getCaption().split("-")[1])));
        return dynamicObjects[0];
    }

    /**
     * Unchecked signal that the template row is gone; itemClick, confirmCallBack and actionSave
     * catch it and close the designer.
     */
    static class DataDeletedException extends RuntimeException {
        public DataDeletedException(String message) {
            super(message);
        }
    }

    private void closeAndShowError(DataDeletedException ex) {
        log.error(ex);
        // The error goes to the parent view because this view is closed right after.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            parentView.showErrorNotification(ex.getMessage());
        }
        getView().close();
    }

    /**
     * Each getter below loads a localized message by key under CUR_APP; getters with arguments
     * pass them as format arguments.
     */
    private String getInvSheetTemplateEditPlugin3() {
        return ResManager.loadKDString("当前位置为表头，请通过F7选择项目。", "InvSheetTemplateEditPlugin_3", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin4() {
        return ResManager.loadKDString("请先指定页面布局。", "InvSheetTemplateEditPlugin_4", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin5() {
        return ResManager.loadKDString("当前位置为分录区，请通过本工作表单元格关系取数。", "InvSheetTemplateEditPlugin_5", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin6() {
        return ResManager.loadKDString("存在未保存的操作，是否退出？", "InvSheetTemplateEditPlugin_6", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin7() {
        return ResManager.loadKDString("基本信息", "InvSheetTemplateEditPlugin_7", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin8() {
        return ResManager.loadKDString("保存成功。", "InvSheetTemplateEditPlugin_8", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin9() {
        return ResManager.loadKDString("请设置页面布局。", "InvSheetTemplateEditPlugin_9", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin10() {
        return ResManager.loadKDString("权益底稿模板分录", "InvSheetTemplateEditPlugin_10", CUR_APP,
                new Object[0]);
    }

    /**
     * Formats the loaded text with two positional arguments, the account text and the position
     * where it already appears.
     */
    private String getInvSheetTemplateEditPlugin11(String cellValue, String position) {
        return String.format(ResManager.loadKDString("%1$s已选择项目——%2$s，不能重复。", "InvSheetTemplateEditPlugin_11", CUR_APP,
                new Object[0]), cellValue, position);
    }

    private String getInvSheetTemplateEditPlugin12() {
        return ResManager.loadKDString("公式解析错误！", "InvSheetTemplateEditPlugin_12", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin13() {
        return ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的项目区域内，请检查！", "InvSheetTemplateEditPlugin_13", CUR_APP,
                new Object[0]);
    }

    /**
     * Takes the comma-joined 1-based row numbers produced by calculateStartPosition.
     */
    @NotNull
    private String getInvSheetTemplateEditPlugin14(String msg) {
        return ResManager.loadKDString("第%s行为表头，不能删除。", "InvSheetTemplateEditPlugin_14", CUR_APP,
                new Object[]{msg});
    }

    @NotNull
    private String getInvSheetTemplateEditPlugin15(String msg) {
        return ResManager.loadKDString("第%s行为表头，不能添加使表头分裂。", "InvSheetTemplateEditPlugin_15", CUR_APP,
                new Object[]{msg});
    }

    /**
     * Column messages turn the 1-based numbers into column labels before formatting.
     */
    @NotNull
    private String getInvSheetTemplateEditPlugin16(String msg) {
        return ResManager.loadKDString("第%s列为表头，不能删除。", "InvSheetTemplateEditPlugin_16", CUR_APP,
                new Object[]{colNumbersToColName(msg)});
    }

    @NotNull
    private String getInvSheetTemplateEditPlugin17(String msg) {
        return ResManager.loadKDString("第%s列为表头，不能添加使表头分裂。", "InvSheetTemplateEditPlugin_17", CUR_APP,
                new Object[]{colNumbersToColName(msg)});
    }

    private String getInvSheetTemplateEditPlugin18() {
        return ResManager.loadKDString("公式向导", "InvSheetTemplateEditPlugin_18", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin19() {
        return ResManager.loadKDString("无分录设置记录。", "InvSheetTemplateEditPlugin_19", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin20() {
        return ResManager.loadKDString("是否放弃修改刷新？", "InvSheetTemplateEditPlugin_20", CUR_APP,
                new Object[0]);
    }

    @NotNull
    private String getInvSheetTemplateEditPlugin21(String accName) {
        return ResManager.loadKDString("%s,项目重复选择，请检查。", "InvSheetTemplateEditPlugin_21", CUR_APP,
                new Object[]{accName});
    }

    /**
     * The set of "number name" entries is inserted through its string form.
     */
    @NotNull
    private String getInvSheetTemplateEditPlugin22(Set<String> validateResult) {
        return ResManager.loadKDString("分录设置模板分录%s所选项目匹配报表表样项目失败，请检查。", "InvSheetTemplateEditPlugin_22", CUR_APP,
                new Object[]{validateResult});
    }

    private String getInvSheetTemplateEditPlugin23() {
        return ResManager.loadKDString("无拓展维科目信息,请前往维度管理设置。", "InvSheetTemplateEditPlugin_23", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin24() {
        return ResManager.loadKDString("获取拓展维信息失败,请到维度界面新增拓展维后重试！", "InvSheetTemplateEditPlugin_24", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin25() {
        return ResManager.loadKDString("禁用成功。", "InvSheetTemplateEditPlugin_25", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin26() {
        return ResManager.loadKDString("启用成功。", "InvSheetTemplateEditPlugin_26", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin27(String number) {
        return ResManager.loadKDString("%s:模板编码已存在。", "InvSheetTemplateEditPlugin_27", CUR_APP,
                new Object[]{number});
    }

    private String getInvSheetTemplateEditPlugin28(String template) {
        return ResManager.loadKDString("%s：模板已被删除。", "InvSheetTemplateEditPlugin_28", CUR_APP,
                new Object[]{template});
    }

    private String getInvSheetTemplateEditPlugin29() {
        return ResManager.loadKDString("保存", "InvSheetTemplateEditPlugin_29", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin30() {
        return ResManager.loadKDString("基本信息", "InvSheetTemplateEditPlugin_30", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin31() {
        return ResManager.loadKDString("页面布局", "InvSheetTemplateEditPlugin_31", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin32() {
        return ResManager.loadKDString("分录设置", "InvSheetTemplateEditPlugin_32", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin33() {
        return ResManager.loadKDString("启用", "InvSheetTemplateEditPlugin_33", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin34() {
        return ResManager.loadKDString("禁用", "InvSheetTemplateEditPlugin_34", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin35() {
        return ResManager.loadKDString("刷新", "InvSheetTemplateEditPlugin_35", CUR_APP,
                new Object[0]);
    }

    private String getInvSheetTemplateEditPlugin36() {
        return ResManager.loadKDString("打开", "InvSheetTemplateEditPlugin_36", CUR_APP,
                new Object[0]);
    }
}
