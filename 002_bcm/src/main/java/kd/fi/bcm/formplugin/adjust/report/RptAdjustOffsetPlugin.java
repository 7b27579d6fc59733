package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.AdjustControlConstant;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AbstractSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckArchiveStatusSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckCommonSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDataNotNullSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * @Description 调整抵消报表插件
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage{

    /**
     * 继续按钮
     */
    private static final String BTN_CONTINUE = "btn_continue";
    /**
     * 复制按钮
     */
    private static final String BTN_COPY = "btn_copy";

    /**更新数值*/
    private static final int UPDATE_VALUE = 1;

    /**
     * 分录汇率折算差异
     */
    private static final String ENTRYRATECONVERTDIFF = "EntryRateConvertDiff";

    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";

    /** 维度数值未展示*/
    private static final String UN_DISPLAY = "0";
    /** 维度数值展示*/
    private static final String DISPLAY = "1";
    /** 系统模板前缀*/
    private static final String PREFIX_TEMPLATE = "Prefix_Template_";

    private static final String MAPPINGLIST_KEY = "dyList";
    private static final String MAPPING_CURRENTID = "currentID";

    private static final String PERMISSION_CLASS = "permclass";

    private static final String ENTITY = "entity";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * 方案
     */
    private static final String SCENARIO_ID = "scenarioId";
    /**
     * 模板目录
     */
    private static final String TEMPLATE_CATALOG = "templatecatalog";

    private static final String MODIFY_RATE  ="modifyrate";

    private static final String btn_sharesetting = "btn_sharesetting";

    private static final String btn_shareentrysearch = "btn_shareentrysearch";


    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        // The entity F7 is set to NOLEAF.
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * 有模型管理权限、未设置权限类或权限类数据权限为全部操作时返回true，否则返回false
     */
    private boolean getAdjustPermClassStyle() {
        // A model manager is never restricted by the permission class.
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        //modelManage = true 不走后面 直接返回true
        if (!modelManage && getAdjustModel().getPermClass() != null) {
            String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(), ((DynamicObject) getAdjustModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
            /**
             * permission为3 表示什么都可以操作
             */
            return "3".equals(permission);
        }
        // This is reached for model managers, or when the adjust model has no permission class.
        return true;
    }

    /**
     * 调整分录报表通用，初始化调整分录报表通用校验器
     * @param e
     */
    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);
        // 公共的页面 按照数据权限进行管控
        if (AdjustControlConstant.isBtnDataPermControl(AdjustControlConstant.ReportPage, e.getOperationKey())) {
            //互斥锁校验
            e.addValidator(new AbstractSpreadValidator() {
                @Override
                protected void beforeValidate() {

                }

                @Override
                protected void dealValidate() {
                    // A non-empty string is the lock message and is reported as a validation
                    // error. An empty or null result lets the operation continue.
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    if (StringUtils.isNotEmpty(mutexLocked)) {
                        this.addErrorMessage(-1, mutexLocked);
                    }
                }

                @Override
                protected String getValidatorKey() {
                    return "mutexLocked#AbstractSpreadValidator";
                }
            });

            // 成员数据权限
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator());
            // 模型是否归档校验器
            e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
        }


        // Operation keys not listed below get no validators beyond those added above.
        switch (e.getOperationKey()) {
            case "btn_tempsave":
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                break;
            case "btn_save":
            case "btn_submit":
                // 分录行顺序校验
                e.getCtx().addUserObject("sortFlag", this.getPageCache().get("sortFlag"));
                //通用校验
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                // 汇率、金额非空校验器
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                // 已保存成员增行失效校验器
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_adddiffentry":
            case "btn_createlinkage":
                // 汇率、金额非空校验器
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator());
                // 已保存成员增行失效校验器
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
            case "btn_saveastmp":
                // 已保存成员增行失效校验器
                e.addValidator(new AdjustCheckDimMemSpreadValidator());
                break;
        }
    }

    @Override
    protected void initSpreadListener() {
        super.initSpreadListener();

        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            Cell cell = (Cell) e.getSource();
            Cell header = getHeader(cell.getCol());
            // Only columns with a header cell from getHeader have their formula removed. Formulas
            // in other columns pass through unchanged.
            if (header != null) {
                this.getView().showTipNotification(ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。", "RptAdjustOffsetPlugin_1", FI_BCM_FORMPLUGIN));
                Map<String, Object> formula = new HashMap<>();
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                // A null formula clears the formula the client just set on this cell.
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), this.getSpreadKey(), Lists.newArrayList(formula));
                // The update is cancelled, and the cell's current value is written back to the
                // sheet handler so the model keeps a plain value.
                e.setCancel(true);
                this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
                this.doAfterSpreadEventHandle(false);
            }
        });

        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE,e->{
            Object postDataObj = e.getSource();
            if (!(postDataObj instanceof SpreadPostDataInfo)) {
                return;
            }
            SpreadPostDataInfo postDataInfo = (SpreadPostDataInfo) postDataObj;
            // A set is used so a row posted several times is handled once. Entries whose "r" is
            // not an Integer are ignored.
            Set<Integer> rowIndexSet = new HashSet<>(16);
            for (Map itemMap : postDataInfo.getValues()) {
                Object rowObj = itemMap.get("r");
                if (rowObj instanceof Integer) {
                    rowIndexSet.add((Integer) rowObj);
                }
            }
            Map<String, Integer> indexmap = this.createOrGetIndexMap();
            Sheet sheet = this.getEffectiveSheet();
            long modelId = getModelId();
            IPageCache pageCache = getPageCache();
            List<Integer> effectiveRows = new ArrayList<>(10);
            // Both lookups unbox the index map entry, so the "Account" and "entryrowtype" columns
            // must be present in it.
            int accountIndex = indexmap.get("Account");
            int entryRowTypeIndex = indexmap.get("entryrowtype");
            Cell grouphead = this.getHeaderBySign("groupnum");
            for (int rowindex : rowIndexSet) {
                Object membid = sheet.getCell(rowindex, accountIndex).getUserObject("membid");
                Object entryRowValue = sheet.getCell(rowindex, entryRowTypeIndex).getValue();
                // Only rows with no entry row type and with an account member id get a rate
                // lookup. Computed rows and rows without an account are left alone.
                if (entryRowValue == null && membid != null) {
                    effectiveRows.add(rowindex);
                }
            }
            // With no such row, the handler returns before any recalculation, caching or
            // modify-status change.
            if (effectiveRows.size() == 0) {
                return;
            }
            Long sourceCurrencyId = this.getAdjustModel().getCvtBeforeCurrencyId();

            // This unboxes getCvtBeforeCurrencyId, so that method must not return null here. Rates
            // are fetched and refilled only when the id is nonzero.
            if (sourceCurrencyId.longValue() != 0L) {
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                //获取行到汇率的对应关系
                AdjustOffsetHelper.getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate, modelId, pageCache);
                reSetRate(indexmap, sheet, entryRowTypeIndex, grouphead, row2Rate);
            }

            //原币金额重算
            for(int row = grouphead.getRow()+1; row < sheet.getMaxRowCount();row++){
                //判断是否为空行
                if(isEmptyRow(row)){
                    continue;
                }
                //是否是计算行
                Object entryRowValue = sheet.getCell(row, entryRowTypeIndex).getValue();
                if (entryRowValue != null) {
                    continue;
                }
                Cell creditBeforeCell = sheet.getCell(row, indexMap.get("cvtbeforecredit"));
                Cell debitBeforeCell = sheet.getCell(row, indexMap.get("cvtbeforedebit"));

                // Credit is checked first. If both the credit and debit cells hold a number, only
                // the credit cell is recalculated for that row.
                if(creditBeforeCell != null && creditBeforeCell.getValue() instanceof BigDecimal){
                    AdjustOffsetHelper.dealCellUpdateValue(this.getAdjustModel(), creditBeforeCell, indexmap,
                            sheet, "adjustreport", this.getClientViewProxy(), null);
                }else if(debitBeforeCell != null && debitBeforeCell.getValue() instanceof BigDecimal){
                    AdjustOffsetHelper.dealCellUpdateValue(this.getAdjustModel(), debitBeforeCell, indexmap,
                            sheet, "adjustreport", this.getClientViewProxy(), null);
                }
            }

            //缓存修改的值
            cacheSpreadModel();
            calMoney();
            // 设置单据状态为已修改
            setModifyStatus(true);
        });

        //删除行，参数为行信息
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // Row 0 is the header. Any operation touching it is cancelled before the link-page
            // check or the row bookkeeping runs.
            if (excuteinfo.getOperationdata().contains(0)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。", "RptAdjustOffsetPlugin_2", FI_BCM_FORMPLUGIN));
                e.setCancel(true);
                return;
            }
            if (isLinkPage()) {
                Map<String, Integer> indexMap = this.createOrGetIndexMap();
                for (int rowNum : excuteinfo.getOperationdata()) {
                    Cell cell = this.getEffectiveSheet().getCell(rowNum, indexMap.get("entrysource"));
                    // On a link page, a row can be deleted only if its entry source is empty, "2",
                    // "4" or "6". Any other value cancels the whole removal, even if the other
                    // selected rows qualify.
                    if (cell.getValue() != null && !"2".equals(cell.getValue()) && !"4".equals(cell.getValue()) && !"6".equals(cell.getValue())) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("不能删除源分录和折算分录。", "RptAdjustOffsetPlugin_3", FI_BCM_FORMPLUGIN));
                        return;
                    }
                }
            }
            RemoveOrAddRowCol(e);
        });

        //添加行，参数为行信息
        registerAfterEvent(EventConstant.ActionName.ADD_ROW,e->{
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            List<Integer> rowNumList = excuteinfo.getOperationdata();
            // Styling assumes the inserted rows are contiguous, starting at the first index and
            // spanning as many rows as were inserted.
            if (rowNumList.size() > 0) {
                updateRowAndCol(excuteinfo);
                Sheet sheet = this.getEffectiveSheet();
                SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNumList.get(0), 0, rowNumList.size(), sheet.getMaxColumnCount(), "#FFFFFF", false);
                SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNumList.get(0), 0, rowNumList.size(), sheet.getMaxColumnCount(), "#C0C0C0");

            }
            // This runs even when no row was inserted.
            RemoveOrAddRowCol(e);


            //加行要记下脏单元格，用于删除单个行时，加到变更数据中参与校验
            if(EventConstant.ActionName.ADD_ROW == excuteinfo.getActionname()){
                List<Integer> nums = excuteinfo.getOperationdata();
                int diff = 0;
                for(int num:nums){
                    // Each earlier insertion shifts later rows down by one, so the offset grows
                    // with each index. For example, operation data [5, 5, 5] marks rows 5, 6 and
                    // 7.
                    addChangeDataSign(num + diff++);
                }
            }
        });
    }

    /**
     * 重新设置汇率
     *
     * @param indexmap
     * @param sheet
     * @param entryRowTypeIndex
     * @param grouphead
     * @param row2Rate
     */
    private void reSetRate(Map<String, Integer> indexmap, Sheet sheet, int entryRowTypeIndex, Cell grouphead, Map<Integer, String> row2Rate) {
        Set<String> fillColIndexSet = new HashSet<>(16);
        for (int rowindex : row2Rate.keySet()) {
            if (isEmptyRow(rowindex)) {
                continue;
            }
            Object entryRowValue = sheet.getCell(rowindex, entryRowTypeIndex).getValue();
            //是否是计算行
            if (entryRowValue != null) {
                continue;
            }
            for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
                // Only index map keys starting with "rate" are treated as rate columns.
                if (entry.getKey() == null || !entry.getKey().startsWith("rate")) {
                    continue;
                }
                int rateColIndex = entry.getValue();
                Cell rateCell = sheet.getCell(rowindex, rateColIndex);
                // Any rate cell without a number is queued as "row_col", for example "12_7", so
                // that rateSethandle fills only those cells.
                if (!(rateCell.getValue() instanceof BigDecimal)) {
                    fillColIndexSet.add(rowindex + "_" + rateColIndex);
                }
            }
        }
        rateSethandle(row2Rate, sheet, fillColIndexSet);
    }
}
