/*
 * Drives the spreadsheet page for editing one adjustment entry of a consolidation model. It builds
 * the sheet from an AdjustModel and reacts to cell edits, pastes, row inserts and deletions,
 * keeping rates, converted amounts and group balances in step. Member pickers and typeahead
 * lookups are filtered by dimension and row, and account-mapped dimensions are narrowed or
 * auto-filled when the account changes. State is shared through the page cache and the cached
 * adjustment and spread models, so handlers re-cache after changes. Data permission, the mutex
 * lock, status and link-page mode decide which cells, rows and buttons stay editable.
 */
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
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.model.IDimension;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.LinkedHashMap;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import org.apache.commons.compress.utils.Sets;
import com.google.common.collect.Maps;
import java.util.EventObject;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.spread.model.Dimension;
import org.apache.commons.lang3.BooleanUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.UserObject;
import java.util.Arrays;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import java.util.LinkedHashSet;
import java.util.Optional;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import java.math.RoundingMode;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.model.DimMember;
import java.util.Collection;
import java.util.Locale;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import com.google.common.collect.HashMultimap;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.common.util.ConvertScopeUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;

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

    /**
     * Page-cache key for the more-currencies toggle. The literal with this value is what
     * itemClick, setColumnVisble and setDefaultBtnShowMoreCurrency read and write: "1" means the
     * extra currency columns are shown, anything else means hidden.
     */
    private static final String SHOW_MORE_CURRENCY_VALUE = "showMoreCurrencyValue";

    /** 维度数值未展示*/
    private static final String UN_DISPLAY = "0";
    /** 维度数值展示*/
    private static final String DISPLAY = "1";
    /** 系统模板前缀*/
    private static final String PREFIX_TEMPLATE = "Prefix_Template_";

    /**
     * Same text as the literal key under which viewDimensionInfo caches the serialized list of
     * linkage mappings when a row is linked to more than one mapping.
     */
    private static final String MAPPINGLIST_KEY = "dyList";
    /**
     * Same text as the literal key holding the id of the linkage mapping currently shown in the
     * tabs, used together with the cached mapping list.
     */
    private static final String MAPPING_CURRENTID = "currentID";

    private static final String PERMISSION_CLASS = "permclass";

    /**
     * Key of the merge-entity header field; initialize registers it as a single-member F7 that
     * offers non-leaf members only.
     */
    private static final String ENTITY = "entity";

    /**
     * Resource project name passed to ResManager.loadKDString together with each message key of
     * this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * 方案
     */
    private static final String SCENARIO_ID = "scenarioId";
    /**
     * 模板目录
     */
    private static final String TEMPLATE_CATALOG = "templatecatalog";

    /**
     * Same text as the page-cache key set while a manual rate change runs. While it is present,
     * rateSethandle queries the merge organisation's rates and skips the entry-level account and
     * change-type rate rules.
     */
    private static final String MODIFY_RATE  ="modifyrate";

    /**
     * Toolbar item key for share setting; the same text is used as the close-callback id of the
     * share dialog, so closedCallBack can route its result.
     */
    private static final String btn_sharesetting = "btn_sharesetting";

    /**
     * Toolbar item key for the share search list; the same text is the close-callback id under
     * which the chosen adjustment id comes back.
     */
    private static final String btn_shareentrysearch = "btn_shareentrysearch";


    /**
     * Runs on every request before the view is used. bindCtrlMapping re-adds the dynamic dimension
     * fields whose keys initPageViewPanel stored in the page cache, and the merge entity header
     * field is set up as a single-member F7 restricted to non-leaf members.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * 有模型管理权限、未设置权限类或权限类数据权限为全部操作时返回true，否则返回false
     */
    private boolean getAdjustPermClassStyle() {
        // Users who manage the model skip the permission-class check, and an adjustment without a
        // permission class also passes. Otherwise the current user's data permission on the class
        // decides; refreshSheetPermStyle combines this result with row data permission to set
        // operation permission.
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        //modelManage = true 不走后面 直接返回true
        if (!modelManage && getAdjustModel().getPermClass() != null) {
            String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(), ((DynamicObject) getAdjustModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
            /**
             * permission为3 表示什么都可以操作
             */
            return "3".equals(permission);
        }
        return true;
    }

    /**
     * 调整分录报表通用，初始化调整分录报表通用校验器
     * @param e
     */
    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        // The parent registers the shared validators first. For buttons under data-permission
        // control on the report page, a mutex-lock check, member data permission and archive
        // status validators are added ahead of the operation-specific ones below.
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
                    // isMutexLocked returns a message or an empty string; a non-empty message is
                    // added as an error with row index -1, so it is not tied to a particular sheet
                    // row.
                    String mutexLocked = RptAdjustOffsetPlugin.this.isMutexLocked();
                    if (StringUtils.isNotEmpty(mutexLocked)) {
                        this.addErrorMessage(-1, mutexLocked);
                    }
                }

                @Override
                protected String getValidatorKey() {
                    // Key under which this anonymous validator is registered among the others in
                    // the executor.
                    return "mutexLocked#AbstractSpreadValidator";
                }
            });

            // 成员数据权限
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator());
            // 模型是否归档校验器
            e.addValidator(new AdjustCheckArchiveStatusSpreadValidator());
        }


        // Save and submit get common, not-null and member-row checks; temporary save only the
        // common check; diff-entry and linkage creation skip the common check; save-as-template
        // only checks member rows. Any other operation key adds nothing here.
        switch (e.getOperationKey()) {
            case "btn_tempsave":
                e.addValidator(new AdjustCheckCommonSpreadValidator());
                break;
            // Save and submit pass showSortDc's flag ("1" after a debit/credit sort, null
            // otherwise) to the validators through the context user objects before the validators
            // run.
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

        // Before a formula is stored in a cell: when getHeader returns a header for the column,
        // the formula is cleared on the client, the update is canceled and the cell's value is
        // written back through the sheet handler, so the cell keeps a plain value. Columns for
        // which getHeader returns null accept formulas unchanged.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
            Cell cell = (Cell) e.getSource();
            Cell header = getHeader(cell.getCol());
            if (header != null) {
                this.getView().showTipNotification(ResManager.loadKDString("调整分录借贷、金额单元格不允许设置公式，已自动去除相应格式。", "RptAdjustOffsetPlugin_1", FI_BCM_FORMPLUGIN));
                Map<String, Object> formula = new HashMap<>();
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), this.getSpreadKey(), Lists.newArrayList(formula));
                e.setCancel(true);
                this.getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
                this.doAfterSpreadEventHandle(false);
            }
        });

        // After a multi-cell update such as a paste: rows with an account member and no entry row
        // type get missing rates filled when a before-conversion currency is set, then converted
        // amounts are recomputed for every ordinary row below the group header, the model is
        // re-cached, totals recalculated and the page marked modified.
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE,e->{
            Object postDataObj = e.getSource();
            if (!(postDataObj instanceof SpreadPostDataInfo)) {
                return;
            }
            SpreadPostDataInfo postDataInfo = (SpreadPostDataInfo) postDataObj;
            // Row indexes come from the "r" entry of each posted value; entries without an Integer
            // row are ignored and repeated rows collapse in the set.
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
            int accountIndex = indexmap.get("Account");
            int entryRowTypeIndex = indexmap.get("entryrowtype");
            Cell grouphead = this.getHeaderBySign("groupnum");
            // Rows with an entry row type are computed rows and are not rated; rows whose account
            // cell has no membid have nothing to look a rate up for.
            for (int rowindex : rowIndexSet) {
                Object membid = sheet.getCell(rowindex, accountIndex).getUserObject("membid");
                Object entryRowValue = sheet.getCell(rowindex, entryRowTypeIndex).getValue();
                if (entryRowValue == null && membid != null) {
                    effectiveRows.add(rowindex);
                }
            }
            if (effectiveRows.size() == 0) {
                return;
            }
            Long sourceCurrencyId = this.getAdjustModel().getCvtBeforeCurrencyId();

            // With a before-conversion currency id of 0 the rate lookup is skipped and only the
            // amount recalculation below runs.
            if (sourceCurrencyId.longValue() != 0L) {
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                //获取行到汇率的对应关系
                AdjustOffsetHelper.getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate, modelId, pageCache);
                // Only rate cells that do not yet hold a number are filled, so rates the user
                // typed in pasted rows are kept (see reSetRate).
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
                // Scanning starts one row below the group-number header cell. For each non-empty
                // ordinary row the before-conversion credit drives the recalculation when it is a
                // BigDecimal, otherwise the before-conversion debit; rows with neither number are
                // left alone.
                Cell creditBeforeCell = sheet.getCell(row, indexMap.get("cvtbeforecredit"));
                Cell debitBeforeCell = sheet.getCell(row, indexMap.get("cvtbeforedebit"));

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
            // calMoney runs after caching so the totals read the recalculated cells.
            calMoney();
            // 设置单据状态为已修改
            setModifyStatus(true);
        });

        //删除行，参数为行信息
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            // Deleting any range that includes row 0, the header, is refused. On link pages each
            // deleted row's entry source must be empty or one of "2", "4", "6"; any other value
            // cancels the whole deletion before RemoveOrAddRowCol runs.
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            if (excuteinfo.getOperationdata().contains(0)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。", "RptAdjustOffsetPlugin_2", FI_BCM_FORMPLUGIN));
                e.setCancel(true);
                return;
            }
            if (isLinkPage()) {
                Map<String, Integer> indexMap = this.createOrGetIndexMap();
                for (int rowNum : excuteinfo.getOperationdata()) {
                    Cell cell = this.getEffectiveSheet().getCell(rowNum, indexMap.get("entrysource"));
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
            // After rows are added on the client, updateRowAndCol shifts the server-side sheet and
            // the new block is painted white with grey borders, starting at the first reported row
            // and spanning the reported count.
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            List<Integer> rowNumList = excuteinfo.getOperationdata();
            if (rowNumList.size() > 0) {
                updateRowAndCol(excuteinfo);
                Sheet sheet = this.getEffectiveSheet();
                SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNumList.get(0), 0, rowNumList.size(), sheet.getMaxColumnCount(), "#FFFFFF", false);
                SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNumList.get(0), 0, rowNumList.size(), sheet.getMaxColumnCount(), "#C0C0C0");

            }
            RemoveOrAddRowCol(e);


            //加行要记下脏单元格，用于删除单个行时，加到变更数据中参与校验
            if(EventConstant.ActionName.ADD_ROW == excuteinfo.getActionname()){
                // Each new row is marked dirty so later validation includes it. The offset grows
                // by one per entry, so data [5,5,5] marks rows 5, 6 and 7, while data [5,6] marks
                // 5 and 7.
                List<Integer> nums = excuteinfo.getOperationdata();
                int diff = 0;
                for(int num:nums){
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
        // Builds "row_col" keys for every rate column (index key starting with "rate", so both
        // "rate" and "rate_<currency>") whose cell on a candidate row holds no BigDecimal.
        // Example: row 3 with an empty rate cell in column 12 gives "3_12". Empty and computed
        // rows add nothing, and rateSethandle writes only the listed cells.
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
                if (entry.getKey() == null || !entry.getKey().startsWith("rate")) {
                    continue;
                }
                int rateColIndex = entry.getValue();
                Cell rateCell = sheet.getCell(rowindex, rateColIndex);
                if (!(rateCell.getValue() instanceof BigDecimal)) {
                    fillColIndexSet.add(rowindex + "_" + rateColIndex);
                }
            }
        }
        rateSethandle(row2Rate, sheet, fillColIndexSet);
    }
	
	@Override
	public void spreadF7Click(int row, int col) {
		// Opens the member picker for a clicked sheet cell; the dimension is the first one on the
		// column header. Headers without a dimension, and rows rejected by
		// checkIfSpreadCanBeInput, open nothing.
		Cell header = getHeader(col);
		if(header == null || CollectionUtils.isEmpty(header.getDimensions())) {
			return;
		}
		String number = header.getDimensions().get(0).getNumber();
		if(!checkIfSpreadCanBeInput(row)) {
			return;
		}
		// Process cells reuse the header's process F7 control, which is preset for the row by
		// setPrcessDefaultFilter and limited to this model.
		if (DimTypesEnum.PROCESS.getNumber().equals(number)) {
			BasedataEdit bs = (BasedataEdit)(getControl(number));
			bs.addBeforeF7SelectListener(this);
			setPrcessDefaultFilter(bs, row);
			bs.setQFilter(new QFilter("model", "=", getAdjustModel().getModelId()));
			bs.click();
		} else if (DimTypesEnum.ACCOUNT.getNumber().equals(number)) {
			// Account cells get a leaf-only single-member picker that shows members of all years
			// and periods, receives the adjustment's year and period ids as custom data and hides
			// shared-storage members; beforeSingleMemberF7Select then adds the account-specific
			// filter.
			QFilter numberFilter = new QFilter("number","=",DimTypesEnum.ACCOUNT.getNumber());
			numberFilter.and("model", "=", getModelId());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel",
						new QFilter[] { numberFilter});
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),this.getModel(),getModelId(),
						dimObj.getLong("id"), "cellF7", null, true,SingleF7TypeEnum.LEAF);
			f7.setCallBackClassName(this.getClass().getName());
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setDisplayAllFyOrPeriodMemb(true);
			Map<String, Object> customData = new HashMap<>(16);
			customData.put("yearId",getAdjustModel().getYearId());
			customData.put("periodId",getAdjustModel().getPeriodId());
			f7.setCustomData(customData);
			f7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7,row,dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		} else if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
			String entitysign = (String) getHeader(col).getUserObject("entitysign");

			int scope = parseOrgScope();
			// The picker type is COMMON only when the column is not the merge-node column and the
			// scope from parseOrgScope is not 1; otherwise NOLEAF, which matches the non-leaf
			// condition getOrgFilter adds for scope 1.
			SingleF7TypeEnum f7TypeEnum = !entitysign.equals("bcm_mergenode") && 1 != scope  ? SingleF7TypeEnum.COMMON : SingleF7TypeEnum.NOLEAF;
			QFilter numberFilter = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
			numberFilter.and("model", "=", getModelId());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
					"id,number,name,dseq,membermodel,fieldmapped", new QFilter[] { numberFilter });
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util
					.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(),
							dimObj.getLong("id"), "org", null, true, f7TypeEnum);
			f7.setCallBackClassName(this.getClass().getName());
			f7.setF7title(
					ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setDisplayAllFyOrPeriodMemb(true);
			f7.addBeforeF7SelectListener(this);
			Map<String, Object> customParam = new HashMap<>(16);
			// The organisation picker needs the year number rather than its id, so it is read from
			// the fiscal year tree by the adjustment's year id.
			DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
					new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
			customParam.put("periodId", getAdjustModel().getPeriodId());
			customParam.put("yearNum", year.getString("number"));
			customParam.put("enableScheme", false);
			customParam.put("cslscheme",UserSelectUtil.getF7SelectId(getView(),"cslscheme"));
			f7.setCustomData(customParam);
			// getOrgFilter limits the organisations to the subtree that applies to this row and
			// column.
			f7.setCustomFilter(this.getOrgFilter(parseOrgScope(), row, entitysign));
			f7.click();
		} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
			QFilter numberFilter = new QFilter("number","=",number);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel,fieldmapped", 
					new QFilter[] {new QFilter("model", "=", getModelId()),numberFilter});
			
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(),this.getModel(),getModelId(),
					dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
	        f7.setCallBackClassName(this.getClass().getName());
	        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7,row,dimObj);
			beforeSingleMemberF7Select(evt);
			// Only leaf audit-trail members with datasource "3" are offered; their ids go to the
			// picker as the "filter" custom parameter, which is left out when the query finds
			// none.
			QFilter qf = new QFilter("model","=",getAdjustModel().getModelId());
			qf.and("isleaf","=","1");
			qf.and("datasource","=","3");
			QFilter[] filters = {qf};
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_audittrialmembertree", filters, null, -1);
			Map<String, Object> customParam = new HashMap<>(16);
			if(!idList.isEmpty()) {
				customParam.put("filter", idList.stream().map(p->(Long) p).collect(Collectors.toList()));
			}
			f7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			f7.setCustomData(customParam);
			f7.click();
		}else {
			// Every other dimension gets a leaf-only picker without shared-storage members, and
			// beforeSingleMemberF7Select adds any account-mapping filter for the row.
			QFilter numberFilter = new QFilter("number","=",number);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel,fieldmapped", 
					new QFilter[] {new QFilter("model", "=", getModelId()),numberFilter});
			
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(),this.getModel(),getModelId(),
					dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setCallBackClassName(this.getClass().getName());
			f7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7,row,dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		}
	}
	
	/**
	 * Builds the organisation filter on long numbers, where descendants of "A!B" look like
	 * "A!B!...": the pattern plongnumber + "!%" matches descendants and the equality adds the node
	 * itself. An "opentype" parameter also excludes exchange-rate organisations.
	 */
	protected QFilter getOrgFilter(int orgScopeType,int row,String entitysign) {
		String value = (String) this.getFormCustomParam("opentype");
		QFilter orgQFb = new QFilter("model","=",getAdjustModel().getModelId());
		if(value!=null) {
			orgQFb.and("isexchangerate","=","0");
		}
		// Starts from the header entity's long number. For non-merge columns under a relation
		// process, the row's merge-node member replaces it when that column exists and the member
		// is found; for other processes it is set to null so the default consolidation org is
		// used.
		String plongnumber = ((DynamicObject)getModel().getValue("entity")).getString("longnumber");
		// Merge-node columns always use scope 1, which adds the non-leaf condition at the end.
		if(entitysign.equals("bcm_mergenode")) {
			orgScopeType = 1;
		} else {
			indexMap = createOrGetIndexMap();
			if(OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
				Integer mergeIndex = indexMap.get("bcm_mergenode");
				if(mergeIndex != null) {
					IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(
							MemberReader.findModelNumberById(getAdjustModel().getModelId()), (Long)getEffectiveSheet().getCell(row,mergeIndex).getUserObject("membid"));
					if(!IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
						plongnumber = mergeTree.getLongNumber();
					}
				}
			} else {
				plongnumber = null;
			}
		}
		// Null long number: default consolidation org and its subtree. Scope 2: descendants
		// without the node, or only direct children when merging in the spread. Otherwise node
		// plus descendants. Example: "G!H" with scope 2 and no spread merge gives longnumber !=
		// "G!H" and longnumber like "G!H!%".
		if(plongnumber == null) {
			DynamicObject org = getDefaultCslOrg();
			plongnumber = org.getString("longnumber");
			orgQFb.and(new QFilter("longnumber", "like" , plongnumber+"!%").or("longnumber","=",plongnumber));
		} else if (orgScopeType == 2) {
			orgQFb.and("longnumber","!=",plongnumber);
			if(this.getAdjustModel().isMergeinspread()) {
				orgQFb.and("parent.longnumber","=",plongnumber);
			} else {
				orgQFb.and(new QFilter("longnumber", "like" , plongnumber+"!%"));
			}
		} else {
			orgQFb.and(new QFilter("longnumber", "like" , plongnumber+"!%").or("longnumber","=",plongnumber));
		}
		if (orgScopeType == 1)
			orgQFb.and("isleaf","=","0");
		
		return orgQFb;
	}
	
	/**
	 * Appends the node id and walks up parent links with one query per level until parent 0. Each
	 * parent is added twice, once as the child's parent and once as its own id: C under B under A
	 * gives [C,B,B,A,A], so the caller in onGetControl dedupes with a HashSet.
	 */
	void getALLParent(List<Long> idList,DynamicObject data) {
		Long id = data.getLong("id");
		Long parentId = data.getLong("parent");
		idList.add(id);
		if(parentId !=0) {
			idList.add(parentId);
			QFilter qf = new QFilter("id","=",parentId);
			QFilter[] filters = {qf};
			DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", filters);
			getALLParent(idList,parentData);
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		// The parent handles shared toolbar items first; each branch below is keyed by item key
		// and does nothing for unknown keys.
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_addentry".equalsIgnoreCase(key)) {
			// Asks the bottom template page for its entry data; the answer comes back through
			// dealMsg as "returnEntry", and the sheet's member texts are redrawn meanwhile.
			CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "getEntry");
			sendMsg(getView(), com);
			this.refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport",null);
		} else if ("btn_inputmode".equalsIgnoreCase(key)) {
			// Toggles between "summoney" (amount) and "debit" (debit/credit) input. The user
			// preference is saved first, then the field is set, and the caption is set to the name
			// of the other mode, which the next click switches to; column visibility follows the
			// new mode.
			String inputMode = getModel().getValue("inputmode").toString();
			Map<String, Object> captionInfo2 = new HashMap<>(16);
			if ("summoney".equals(inputMode)) {
				setInputMode(false);
				getModel().setValue("inputmode", "debit");
				captionInfo2.put("text",new LocaleString(ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0])));
			} else {
				setInputMode(true);
				getModel().setValue("inputmode", "summoney");
				captionInfo2.put("text", new LocaleString(ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])));
			}
			getView().updateControlMetadata("btn_inputmode", captionInfo2);
			this.setColumnVisble();
		} else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
			resetMoney();
			this.setVisible();
		} else if ("btn_cancel_submit".equals(key)) {
			// Cancelling a submit resets money display, refreshes visibility and enabling, and
			// shows the bottom template panel again; cancelling a ratify hides that panel.
			resetMoney();
			setVisible();
			this.setEnable();
			this.setReportPanel(false);
		} else if ("btn_cancel_ratify".equals(key)) {
			this.setReportPanel(true);
		} else if ("btn_sharesetting".equals(key)) {
			this.openShareSettingPage();
		} else if ("btn_shareentrysearch".equals(key)) {
			this.openShareSearchPage();
		} else if ("btn_saveastmp".equals(key)) {
			// Row 1 is used for the input check. The template dialog gets the header's business,
			// balance and journal types and the scheme, and its result comes back through
			// closedCallBack under "saveAsTmp".
			if(!checkIfSpreadCanBeInput(1)) {
				return;
			}
			BaseShowParameter bs = new BaseShowParameter();
			bs.setFormId("bcm_adjusttemplate");
			bs.setCustomParam("KEY_MODEL_ID", getModelId());
			bs.setCustomParam("bussnesstype", getModel().getValue("bussnesstype"));
			bs.setCustomParam("balancetype", getModel().getValue("balancetype"));
			bs.setCustomParam("journaltype", getModel().getValue("journaltype"));
			bs.setCustomParam("cslscheme", getView().getFormShowParameter().getCustomParam("cslscheme"));
			bs.getOpenStyle().setShowType(ShowType.Modal);
			bs.setCloseCallBack(new CloseCallBack(this,"saveAsTmp"));
			this.getView().showForm(bs);
		} else if ("btn_adddiffentry".equals(key)) {
			// With unsaved changes the user is asked to save first; confirmCallBack under
			// "save_comfirm_adddiffentry" then runs adddiffentry whichever answer is given.
			if (isModifyStatus()) {
				this.getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "RptAdjustOffsetPlugin_7", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo,new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
			} else {
				adddiffentry();
			}
		} else if ("btn_showmorecurrency".equals(key)) {
			// A cached "0" means hidden, so the click shows the extra currency columns and stores
			// "1". "1" or no cached value hides them and stores "0", and the caption names the
			// next action.
			String showValue = getPageCache().get("showMoreCurrencyValue");
			boolean isShow = "0".equals(showValue) ? true : false;
			Map<String, Object> captionInfo = new HashMap<>(16);
			if (isShow) {
				getPageCache().put("showMoreCurrencyValue", "1");
				captionInfo.put("text", new LocaleString(ResManager.loadKDString("隐藏其他币别", "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin", new Object[0])));
				this.setMultiCurrencyColumnVisble(true);
			} else {
				getPageCache().put("showMoreCurrencyValue", "0");
				captionInfo.put("text",new LocaleString(ResManager.loadKDString("显示其他币别", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
				this.setMultiCurrencyColumnVisble(false);
			}
			getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
		} else if ("btn_layout".equals(key)) {
			openDimSettingPage();
		} else if ("dcsort".equals(key)) {
			showSortDc(true);
		} else if("cdsort".equals(key)) {
			showSortDc(false);
		} else if("btn_set_style".equals(key)) {
			showSetStyle();
		} else if("btn_refresh_style".equals(key)) {
			// Without changes the header and sheet are refreshed at once; otherwise the user
			// confirms under "refreshSpreadData" and confirmCallBack refreshes on a Yes result.
			if(!isModifyStatus()) {
				refreshBaseData();
				refreshSpreadData();
			} else {
				this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel,new ConfirmCallBackListener("refreshSpreadData", this));
			}
		}else if ("btn_viewcheckrecord".equals(key)) {
			// Two lookups: the check record id stored on the adjustment, then that record for its
			// scheme. A missing adjustment row, a zero id and a missing check record all give the
			// same notice; otherwise the check page opens in a new main tab with the adjustment's
			// dimensions.
			QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
			DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
					"checkrecord", new QFilter[] { qf });
			if (adjust == null || adjust.getLong("checkrecord") == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qfCheck = new QFilter("id", "=", adjust.getLong("checkrecord"));
			DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,entity.cslscheme",
					new QFilter[] { qfCheck });
			if (null == checkRecord) {
				this.getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_checkmainpage");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("modelId", getAdjustModel().getModelId());
			showParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
			showParameter.setCustomParam("yearId", getAdjustModel().getYearId());
			showParameter.setCustomParam("periodId", getAdjustModel().getPeriodId());
			showParameter.setCustomParam("checkImpName", getAdjustModel().getName());
			showParameter.setCustomParam("cslscheme", checkRecord.getLong("entity.cslscheme"));
			DynamicObject entity = (DynamicObject) getModel().getValue("entity");
			if(entity != null) {
				showParameter.setCustomParam("myorg", entity);
			}
			this.getView().showForm(showParameter);
		} else if ("btn_checkTarLinkRepeat".equals(key)) {
			// The loading mask is removed in finally, so it clears even when the duplicate-link
			// check throws; results of every bill are shown through ShowOperationMsgUtil.
			try {
				this.getView().showLoading(
						ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
				AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(
						getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
						getAdjustModel().getPeriodId(), Collections.singletonList(getAdjustModel().getId()));
				tarLinkCheckService.excute();
				OperationResult result = tarLinkCheckService.getOperationResult();
				ShowOperationMsgUtil.showOperationResultMulti(result, "", this.getView(), null);
			} finally {
				this.getView().hideLoading();
			}
		} else if ("btn_recollectdata".equals(key)) {
			try {
				this.getView().showLoading(
						ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
				recollectdata();
			} finally {
				this.getView().hideLoading();
			}
		} else if ("btn_attachment".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_adjustattchemt");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("pkId", getAdjustModel().getId());
			this.getView().showForm(showParameter);
		}
	}

    private void recollectdata() {
        // Recomputes amounts from rule expressions stored on the amount cells. Pass one registers
        // each non-empty, non-separator row under its group: plain numbers as they are, "BN()" as
        // a marker, other expressions with the CalculateService, which returns an ExpressStatus;
        // batchCalculate then evaluates all of them in one go.
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer sumIndex = createOrGetIndexMap().get("summoney");
        Integer groupIndex = createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell summoryCell = null;
        String ruleexpr = null;

        CalContext calContext = new CalContext(MemberReader.findModelNumberById(getAdjustModel().getModelId()),
            getAdjustModel().getModelId(),
            getAdjustModel().getYearId(),
            getAdjustModel().getPeriodId(),
            getAdjustModel().getScenarioId());
        CalculateService calcService = new CalculateService(calContext);

        // Row 0 is the header. The group key is the group cell's value as text, so a missing group
        // value becomes "null" and such rows share one group.
        for (int row = 1; row < maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row))
                continue;

            summoryCell = getEffectiveSheet().getCell(row, sumIndex);
            ruleexpr = (String)summoryCell.getUserObject("ruleexpr");
            if (StringUtils.isEmpty(ruleexpr)) {
                value = InvestUtils.convertToBigDecimal(summoryCell.getValue());
            } else if ("BN()".equalsIgnoreCase(ruleexpr)) {
                value = ruleexpr;
            } else {
                value = calcService.addCalculateExpress(ruleexpr);
            }
            calTable.put(getEffectiveSheet().getCell(row, groupIndex.intValue()).getValue() + "", row, value);

        }

        calcService.batchCalculate();

        Integer cvtSumIndex = this.createOrGetIndexMap().get("cvtbeforesummoney");
        Integer deIndex = this.createOrGetIndexMap().get("debit");
        Integer ceIndex = this.createOrGetIndexMap().get("credit");

        // Per group, each evaluated row gets its result in the before-conversion amount column
        // when saving multiple currencies, otherwise in the amount column, and fires the chain
        // event for dependent cells. Debit and credit of each non-marker row are read afterwards,
        // so the sums see the new values.
        calTable.rowMap().forEach((group, table) -> {
            Cell blCell = null;
            Cell cell = null;
            Object valueOb = null;
            // 当前分组的借贷值
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;
            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb = rowData.getValue();
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    blCell = getEffectiveSheet().getCell(rowData.getKey(), isMultiCurrencySave() ? cvtSumIndex : sumIndex);
                    continue;
                }

                if (valueOb instanceof ExpressStatus) {
                    cell = getEffectiveSheet().getCell(rowData.getKey(), isMultiCurrencySave() ? cvtSumIndex : sumIndex);
                    cell.setValue(InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus)valueOb)));
                    handleCellChainEnvent(cell);
                }
                // 每次都累加借贷求差
                debitSum = debitSum
                    .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), deIndex).getValue()));
                creditSum = creditSum
                    .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), ceIndex).getValue()));

            }
            // The last "BN()" row of the group receives the difference. With summed debits 100 and
            // credits 60 it gets 40 when getCell returns null for its debit column, and -40
            // otherwise. The marker rows' own debit and credit are not part of the sums, because
            // the loop continues before adding them.
            if (blCell != null) {
                blCell.setValue(getEffectiveSheet().getCell(blCell.getRow(), deIndex) == null ? debitSum.subtract(creditSum)
                    : debitSum.subtract(creditSum).negate());
                handleCellChainEnvent(blCell);
            }

        });

        doAfterSpreadEventHandle(false);

    }

    private void adddiffentry() {
        // Rate differences are computed only when the adjustment already exists in bcm_rptadjust
        // and the model uses entry-level exchange rates; otherwise a notice lists possible
        // reasons.
        boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        if (QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId()) && isEntryExchangeRate) {
            OperationResult op =
                AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
                    getAdjustModel().getPeriodId(), Sets.newHashSet(getAdjustModel().getId()));
            // A failed result with at least one bill shows the per-bill errors. Otherwise the
            // cached spread JSON and data are dropped, the sheet cleared on the client and rebuilt
            // by buildSpreadData, and the page marked unmodified.
            if (!op.isSuccess() && op.getBillCount() != 0) {
                ShowOperationMsgUtil.showOperationResultMulti(op,
                    ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]), getView(),
                    null);
            } else {
                AdjustModel adjustModel = getAdjustModel();
                adjustModel.setSpreadJson(null);
                adjustModel.setData(null);
                SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());

                buildSpreadData();
                getView().showSuccessNotification(
                    ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
                setModifyStatus(false);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                "分录更新汇差失败，可能原因 ： " + "1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }



    /**
     * 后台读取分录的基本信息
     */
    private void refreshBaseData() {
        // Re-reads the header fields from the stored record by id; when the record no longer
        // exists nothing changes.
        QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
        DynamicObject adjust =
            QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
        if (adjust != null) {
            IDataModel model = this.getModel();
            model.setValue("number", adjust.getString("number"));
            model.setValue("name", adjust.getString("name"));
            model.setValue("journaltype", adjust.getString("journaltype"));
            model.setValue("bussnesstype", adjust.getString("bussnesstype"));
            model.setValue("balancetype", adjust.getString("balancetype"));
            model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
            model.setValue("description", adjust.getString("description"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("refreshSpreadData".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 刷新数据
                refreshBaseData();
                refreshSpreadData();
            }
        } else if ("save_comfirm_adddiffentry".equals(callBackId)) {
            // On Yes the entry is validated as for the save button and saved with the SAVE status
            // before the difference is computed; on any other answer adddiffentry still runs.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                setModifyStatus(false);
            }
            adddiffentry();
        }
    }



    private void showSetStyle() {
        // The adjustment model is serialized to Base64 both into the page cache and into the
        // dialog parameters. The dialog's return data reaches closedCallBack under "setstyle" and
        // is used directly as the style map for refreshSheetStyle.
        AdjustModel adjustModel = getAdjustModel();
        getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        // 弹出报表样式设置弹窗
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_spread_setstyle");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
        param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        param.setCaption(ResManager.loadKDString("设置样式", "RptAdjustOffsetPlugin_17", "fi-bcm-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);

    }



    /**
     * Reorders entry rows so debits precede credits (isDc true) or the reverse, within each
     * consecutive group, and repaints them. A sheet with only the header row gives a notice and
     * stops.
     */
    private void showSortDc(boolean isDc) {
        String message = isDc ? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0])
            : ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19", "fi-bcm-formplugin", new Object[0]);
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        // 只有表头没有数据则直接返回，不需要排序
        if (sheetTable.size() == 1) {
            getView().showSuccessNotification(
                ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 构建cell值队列list
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Integer> sortDc = getSortDc(isDc);
        boolean sortFlag = false;
        // getSortDc returns old row numbers in the new order; if it equals 1, 2, 3, ... the rows
        // are already in place and a notice is shown. Example: [1,2,3] needs no sort, [2,1,3]
        // does.
        for (int a = 0; a < sortDc.size(); a++) {
            int index = a + 1;
            if (index == sortDc.get(a).intValue()) {
                continue;
            }
            sortFlag = true;
            break;
        }
        if (!sortFlag) {
            String msg = String.format(
                ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。", "RptAdjustOffsetPlugin_21", "fi-bcm-formplugin", new Object[0]), message);
            getView().showSuccessNotification(msg);
            return;
        }
        // 查找entityId为debit，credit,groupnum数据的index
        Map<String, Integer> indexMap = this.createOrGetIndexMap();
        // The table is copied before the sheet is cleared, because the loop below reads old rows
        // from the copy while writing the new cells.
        List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
        // 要循环遍历数据的列数
        int maxcount = indexMap.size();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        // 行背景色队列
        List<Map<String, Object>> cellColors = new ArrayList<>(10);
        // 分录来源
        String entrysource = null;
        String entryrowtype = null;
        // 设置白色，清除之前设置的颜色，全部设置白色
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount(), "#FFFFFF", false);

        getEffectiveSheet().clear();
        Cell entryRowTypeCell = null;
        Cell entrySourceCell = null;
        List<Cell> rowCells = null;
        // Row 0 keeps the header and its first column dimension; new row r takes old row
        // sortDc[r-1]. Example: with [2,1,3], new row 1 is old row 2. Numbers go through
        // setBigDecimalValue, other values through setValue, and formula, change flags and user
        // objects are copied too.
        for (int row = 0; row < maxRow; row++) {
            rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
            for (int col = 0; col < maxcount; col++) {
                Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);
                Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);
                if (oldcell.getValue() != null && !(oldcell.getValue() instanceof BigDecimal)) {
                    newcell.setValue(oldcell.getValue());
                } else {
                    AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal)oldcell.getValue());
                }
                newcell.setFormula(oldcell.getFormula());
                newcell.setChangeVal(oldcell.isChangeVal());
                newcell.setMdDataDomain(oldcell.isMdDataDomain());
                oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
                if (row != 0) {
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null != oldcell ? oldcell.getValue() : null));
                } else { // 添加列维度
                    if (oldcell.getDimensions().size() > 0) {
                        newcell.addDimension(oldcell.getDimensions().get(0));
                    }
                }
            }

            // The header row is not coloured. Rows whose type starts with "=" or whose source is
            // "2", "4" or "6" stay white; type "1" turns yellow, type "2" orange, and other rows
            // grey on link pages only.
            if (row != 0) {// 首行不变色

                entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
                entryrowtype = (entryRowTypeCell == null || entryRowTypeCell.getValue() == null ? "" : entryRowTypeCell.getValue().toString());
                // 行类型以=开头的行不设置颜色
                if (entryrowtype != null && entryrowtype.startsWith("=")) {
                    continue;
                }

                entrySourceCell = rowCells.get(indexMap.get("entrysource"));
                entrysource = (entrySourceCell == null || entrySourceCell.getValue() == null ? "" : entrySourceCell.getValue().toString());

                if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
                    continue;
                }

                if ("1".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
                } else if ("2".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
                } else {
                    if (isLinkPage())
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
                }
            }

        }

        cacheSpreadModel(getSpreadModel());
        cacheTrueOrFalseFlag("close_window", false);

        // "sortFlag" = "1" is handed to the save validators and makes handleCellSelectEvent keep
        // link pages read-only until a refresh.
        getPageCache().put("sortFlag", "1");
        // 设置行背景色
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
        // 设置cell值队列
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
        // 刷新sheet样式
        refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", null);
        // Because the client rows were rewritten, cell states, locks, borders and permission
        // styles are redone, and the whole sheet range is locked before permission styles are
        // applied.
        SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
        loadSpreadTableDataAndLockCol();
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,
            sheet.getMaxColumnCount() + 1, "#C0C0C0");
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount());
        refreshSheetPermStyle();

    }

    /**
     * 获取分组后行数据
     * @param groupIndex 分组列
     * @param entityIndex 主体列
     * @return 分组行数据
     */
    private LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
        // Splits data rows into consecutive runs. A run starts at row i and takes following rows
        // while their group value equals the start row's (or both are empty) and their entity
        // value is empty exactly when the start row's is; the first row that differs ends the run
        // and the outer loop resumes there.
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        // 单据行从1开始
        LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
        int rowCount = 0;
        for (int i = 1; i < sheetTable.size(); i++) {
            List<Integer> list = new ArrayList<>(sheetTable.size());
            Cell groupCell = sheetTable.get(i).get(groupIndex);
            Cell entityCell = sheetTable.get(i).get(entityIndex);
            String groupName = "";
            String entity = "";
            boolean flag = false;
            // Missing cells count as empty; when only the group cell exists, the start row is
            // treated as having neither a group nor an entity.
            if (null != groupCell && null != entityCell) {
                groupName = (String)groupCell.getValue();
                entity = (String)entityCell.getValue();
            } else if (null == groupCell && null == entityCell) {
                groupName = null;
                entity = null;
            } else if (null == groupCell && null != entityCell) {
                entity = (String)entityCell.getValue();
                groupName = null;
            } else {
                groupName = null;
                entity = null;
            }
            // 主体维度为空时设为true，否则为false
            flag = (null == entity);
            if (!list.contains(i)) {
                list.add(i);
            }
            for (int j = i + 1; j < sheetTable.size(); j++) {
                Cell groupCell2 = sheetTable.get(j).get(groupIndex);
                Cell entityCell2 = sheetTable.get(j).get(entityIndex);
                if (null != groupCell2 && null != entityCell2) {
                    // 当前行与起始行的分组号相同且主体是否为空一致
                    if (groupName != null && groupName.equals(groupCell2.getValue())
                            && flag == (null == entityCell2.getValue())) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 要判断flag是否相等
                        if (flag == (null == entityCell2.getValue())) {
                            // 分组号均为空
                            if (groupName == null && null == groupCell2.getValue()) {
                                if (!list.contains(j)) {
                                    list.add(j);
                                }
                            } else {
                                // 前一个节点分组结束
                                i = j - 1;
                                break;
                            }
                        } else {
                            // 前一个节点分组结束
                            i = j - 1;
                            break;
                        }
                    }
                } else if (null == groupCell2 && null == entityCell2) {
                    // groupName==null情况
                    if (groupName == null && entity == null) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 前一个节点分组结束
                        i = j - 1;
                        break;
                    }
                } else if (null == groupCell2 && null != entityCell2) {
                    // flag相等，分组号为空
                    if (groupName == null && flag == (null == entityCell2.getValue())) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 前一个节点分组结束
                        i = j - 1;
                        break;
                    }

                } else if (null != groupCell2 && null == entityCell2) {
                    // 起始行主体为空，分组号为空
                    if (groupName == null && flag) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 前一个节点分组结束
                        i = j - 1;
                        break;
                    }

                }
                // rowCount records the last row the inner loop accepted; reaching the table size
                // means the run hit the end and no rows are left to group.
                rowCount = j + 1;
            }
            // The key is the group value plus start row plus the entity flag: group "G1" starting
            // at row 4 with an entity gives "G14_false", an empty group starting at row 7 gives
            // "null7". Example: rows 1-3 in group "A" and row 4 in "B" give runs "A1_false"
            // [1,2,3] and "B4_false" [4].
            groupName = (groupName == null ? "null" + i : groupName + i + "_" + flag);
            if (groupMap.containsKey(groupName)) {
                List<Integer> tempList = groupMap.get(groupName);
                tempList.addAll(list);
                groupMap.put(groupName, tempList);
            } else {
                groupMap.put(groupName, list);
            }
            /*
             * 判断是否已经遍历到最后一行，是的话跳出循环，不是的话从前一个节点之后继续遍历，确保标志对象只是当前分组的第一行
             */
            if (rowCount == sheetTable.size()) {
                break;
            }
        }
        return groupMap;
    }

    /**
     * 获取分组后排序下标序列
     * @param flag 是否先借后贷
     * @return 分组后的排序序列
     */
    private List<Integer> getSortDc(boolean flag) {
        // Locates the debit, credit, group-number and entity columns through the header's
        // entitysign markers; a missing marker leaves its index at 0.
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        int debitIndex = 0;
        int creditIndex = 0;
        int groupIndex = 0;
        int entityIndex = 0;
        List<Cell> cells = sheetTable.get(0);
        for (int a = 0; a < cells.size(); a++) {
            if (cells.get(a).getUserObject("entitysign") != null) {
                String entitysign = cells.get(a).getUserObject("entitysign").toString();
                switch (entitysign) {
                    case "debit":
                        debitIndex = a;
                        break;
                    case "credit":
                        creditIndex = a;
                        break;
                    case "groupnum":
                        groupIndex = a;
                        break;
                    case "bcm_entitymembertree":
                        entityIndex = a;
                        break;
                    default:
                        break;
                }
            }
        }
        List<Integer> sortList = new ArrayList<>(sheetTable.size());

        LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
        // Within each run a row goes to the debit list when its debit cell has a value, to the
        // credit list when the debit cell is missing or empty, and to the first side when both
        // cells are missing. Example: run [1,2,3] with a debit only in row 2 gives [2,1,3]
        // debit-first and [1,3,2] credit-first.
        for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
            List<Integer> debitList = new ArrayList<>(sheetTable.size());
            List<Integer> creditList = new ArrayList<>(sheetTable.size());
            List<Integer> valueList = entry.getValue();
            for (int k = 0; k < valueList.size(); k++) {
                Cell dcCell = sheetTable.get(valueList.get(k)).get(debitIndex);
                Cell cdCell = sheetTable.get(valueList.get(k)).get(creditIndex);
                if (null == dcCell && null == cdCell) {
                    if (flag) {
                        debitList.add(valueList.get(k));
                    } else {
                        creditList.add(valueList.get(k));
                    }
                } else if (dcCell == null) {// 借为空放贷
                    creditList.add(valueList.get(k));
                } else { // 借方金额为空放贷方，否则放借方
                    Object value = dcCell.getValue();
                    if (null == value) {
                        // 放入贷方
                        creditList.add(valueList.get(k));
                    } else {
                        debitList.add(valueList.get(k));
                    }
                }
            }
            if (flag) {
                sortList.addAll(debitList);
                sortList.addAll(creditList);
            } else {
                sortList.addAll(creditList);
                sortList.addAll(debitList);
            }
        }
        return sortList;
    }




    /**
     * 打开维度设置
     */
    private void openDimSettingPage() {
        // Before serializing, the merge-node entry's member is set to the merge id so the layout
        // dialog receives the current node; this changes the cached model's entry object in place.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        param.getOpenStyle().setShowType(ShowType.Modal);
        AdjustModel adjustModel = getAdjustModel();
        for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(cd.getNumber())) {
                Member member = new Member();
                member.setId(adjustModel.getMergeId());
                cd.setMember(member);
            }
        }
        param.setCaption(ResManager.loadKDString("页面布局","RptAdjustOffsetPlugin_22","fi-bcm-formplugin",new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
                new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
        param.setCustomParam("periodId", getAdjustModel().getPeriodId());
        param.setCustomParam("yearNum", year.getString("number"));
        param.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", adjustModel.getMergeId());
        // The serialized spread from the page cache is passed as "effectSheet"; the dialog's
        // result returns under "dim_setting" and is handled by dealDimSetting.
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        String openType = (String) this.getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }

    /**
     * 设置多币种相关字段列显示
     */
    private void setMultiCurrencyColumnVisble(boolean isShow) {
        // Only multi-currency entries have extra currency columns; the helper shows or hides them
        // according to input mode and whether conversion applies.
        if (!isMultipleCurrency()) {
            return;
        }
        String inputMode = getModel().getValue("inputmode").toString();
        Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
        AdjustOffsetHelper.setColumnVisble4MultiCurrency(inputMode, muitlCurrencyIndexMap,"adjustreport",getClientViewProxy(), isConvert(), isShow);
    }

    /**
     * 打开分录单共享查询界面
     */
    private void openShareSearchPage() {
        // The list is limited to this adjustment's id; a chosen row comes back under
        // "btn_shareentrysearch" and openShareAdjustPage opens it when it is another adjustment.
        QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bcm_adjustsharesearch");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getAdjustModel().getModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
        getView().showForm(formShowParameter);
    }

    /**
     * 分录单共享设置
     */
    private void openShareSettingPage() {
        AdjustModel adjustModel = getAdjustModel();
        // Sharing is offered only for audited adjustments; other statuses get a notice.
        String status = adjustModel.getStatus();
        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Object[] primaryKeyValues = {adjustModel.getId()};
            long modelId = getModelId();
            Map<String, Object> formParameter = prepareProperty(primaryKeyValues, modelId);
            showShareOrgPage(this,modelId,new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 准备分录单共享所需参数
     * @param primaryKeyValues 主键
     * @param modelId 模型
     * @return 参数
     */
    private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
        // Reads scenario, year and period from the form's dimension fields: commonDim carries
        // model, scenario, year and period ids, customData their numbers plus the period id, and
        // "ids" the given primary keys as a set.
        Map<String, Long> commonDim = Maps.newHashMap();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        commonDim.put("model",dataEntity.getDynamicObject("model").getLong("id"));
        DynamicObject scenarioDyn = dataEntity.getDynamicObject("bcm_scenemembertree_scenario");
        commonDim.put("scenario",scenarioDyn.getLong("id"));
        DynamicObject yearDyn = dataEntity.getDynamicObject("bcm_fymembertree_year");
        commonDim.put("year",yearDyn.getLong("id"));
        DynamicObject periodDyn = dataEntity.getDynamicObject("bcm_periodmembertree_period");
        long periodId = periodDyn.getLong("id");
        commonDim.put("period",periodId);

        Map<String, Object> customData = Maps.newHashMap();
        customData.put("periodId",periodId);
        customData.put("scenarioNum",scenarioDyn.getString("number"));
        customData.put("periodNum",periodDyn.getString("number"));
        customData.put("yearNum",yearDyn.getString("number"));

        Map<String, Object> formParameter = Maps.newHashMap();
        formParameter.put("commonDim",commonDim);
        formParameter.put("customData",customData);
        formParameter.put("ids", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
        formParameter.put("model",modelId);
        return formParameter;
    }

    @Override
    public boolean getOperationPerm() {
        // Pages opened as a copy never get operation permission, whatever the parent class allows.
        return !isCopyFrom() && super.getOperationPerm();
    }


    /**
     * Opens another adjustment, given by primary key, in a main-page sub-tab whose page id is this
     * page's id plus the key, so a second request for the same key activates the existing tab.
     */
    private class OpenAdjustPage {

        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }

        /**
         * 打开调整单
         */
        private void openPage() {
            // Inside this class getAdjustModel means the loader below, so it reads the target
            // record from the database; the call for selectedNodeId reads it again.
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            String pageId = getView().getPageId() + pkId;
            if (mainPageView.getView(pageId) == null) {
                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process", sProcess);
                param.setCustomParam("multiplecurrency", am != null ? am.getMultiplecurrency() : null);
                // A non-zero check record id fills the process and currency members and marks the
                // model view-only before it is serialized into the parameters.
                if (am.getCheckrecordId() != 0) {
                    setCheckrecordInfo(am);
                }
                // Linkage rows are excluded for the opened page, and the highest group number of
                // the stored entry is passed as maxgroup.
                am.put("isIncludeLinkage", false);
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup", maxgroup);
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        /**
         * 取得调整模型
         *
         * @return AdjustModel
         */
        private AdjustModel getAdjustModel() {
            // Throws a business exception when the record no longer exists; otherwise copies it
            // into a fresh AdjustModel.
            AdjustModel am = new AdjustModel();
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            if (dy == null) {
                throw new KDBizException(ResManager.loadKDString("记录已不存在","RptAdjustOffsetPlugin_24", "fi-bcm-formplugin" ,new Object[0]));
            }
            am.loadDynaObj2Model(dy);
            return am;
        }

        /**
         * 根据流程获取打开类型
         *
         * @param sProcess 流程
         * @return String
         */
        protected String getOpenTypeByProcess(String sProcess) {
            // Case-insensitive mapping: IRpt, CS, DADJ and DEJE open as "rpt"; ADJ, CCADJ, CADJ
            // and EJE as "adjust"; every other process as "elim".
            String opentype;
            if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("DADJ") ||
                    sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") ||
                    sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ") ||
                    sProcess.equalsIgnoreCase("EJE")) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        /**
         * 补全审计证据记录的流程和币种维度成员，并设为只读查看
         *
         * @param am 调整模型
         */
        public void setCheckrecordInfo(AdjustModel am) {
            // The Process entry gets the member whose number equals the model's process. The
            // Currency entry is filled only when empty, with the merge org's currency looked up by
            // number in this model. The view-only and linkage flags are stored as strings.
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for (CommDimensionEntry entry : commDimensionEntries) {
                if ("Process".equals(entry.getDimension().getNumber())) {
                    DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(),
                            am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                } else if ("Currency".equals(entry.getDimension().getNumber())) {
                    if (entry.getMember() == null) {
                        DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                        DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                                new QFilter("number", "=", currency.getString("currency.number"))
                                        .and("model", "=", am.getModelId()).toArray());
                        Member member = new Member();
                        member.setId(currencyDim.getLong("id"));
                        member.setName(currencyDim.getString("name"));
                        member.setNumber(currencyDim.getString("number"));
                        entry.setMember(member);
                    }
                }
            }
            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }
    }


    @Override
    public void dealMsg(CommandParam com) {
        // Handles messages from the bottom template page; unknown operations are ignored.
        if ("returnEntry".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            // Param 0 is the entry map keyed by row, each value a field-to-value map, added below
            // the current selection by addEntryToReport.
            LinkedHashMap<String, Map<String, Object>> entryList = (LinkedHashMap<String, Map<String, Object>>) param.get(0);
            addEntryToReport(entryList);
        } else if ("changeOrg".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            // changeOrg stores the chosen org id first, because buildOrgCache reads it back from
            // the page cache.
            String entryOrgId = (String) param.get(0);
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            // Tab keys are joined with a leading ";" and the first character dropped: keys k1 and
            // k2 give "k1;k2". With no tabs nothing is cached.
            StringBuilder repTemplateIds = new StringBuilder();
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            String cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        }
    }

    /**
     * 添加报表分录
     *
     * @param entryList 返回的分录数据
     */
    protected void addEntryToReport(Map<String, Map<String, Object>> entryList) {
        // Inserts one blank row per returned entry just below the current selection and fills them
        // in map order; an empty map gives a notice instead.
        Sheet sheet = getEffectiveSheet();
        if (entryList.size() > 0) {
            if (!checkIfSpreadCanBeInput(1)) {
                return;
            }
            Map<String, Integer> indexmap = createOrGetIndexMap();
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());
            List<Integer> effectiveRows = new ArrayList<>(10);
            for (Object obj : entryList.values()) {
                Map<String, Object> rowData = (Map<String, Object>) obj;
                // Entity comes from the org chosen in the bottom page (cached "entryOrgId").
                // Account is removed from the map after use, so the loops below do not write it
                // again.
                Cell tempcell = sheet.getCell(beginRow, indexmap.get("Entity"));
                tempcell.setValue(getPageCache().get("entryOrgId"));
                handleCellChainEnvent(tempcell);
                tempcell = sheet.getCell(beginRow, indexmap.get("Account"));
                tempcell.setValue(rowData.remove("Account"));
                handleCellChainEnvent(tempcell);
                // The description is overwritten with the manual-entry text whatever the template
                // returned.
                rowData.put("description", ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25", "fi-bcm-formplugin", new Object[0]));
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    if (indexmap.containsKey(entry.getKey())) {
                        tempcell = sheet.getCell(beginRow, indexmap.get(entry.getKey()));
                        tempcell.setValue(entry.getValue());
                        handleCellChainEnvent(tempcell);
                    }
                }
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    String fieldKey = entry.getKey();
                    if (indexmap.containsKey(fieldKey)) {
                        tempcell = sheet.getCell(beginRow, indexmap.get(fieldKey));
                        tempcell.setValue(entry.getValue());
                        handleCellChainEnvent(tempcell);
                    }
                }
                // When converting, summoney goes into the before-conversion amount column instead
                // of the amount column.
                if (rowData.get("summoney") != null) {
                    Cell sumMoneyCell = sheet.getCell(beginRow, isConvert() ? indexmap.get("cvtbeforesummoney") : indexmap.get("summoney"));
                    sumMoneyCell.setValue(rowData.get("summoney"));
                    handleCellChainEnvent(sumMoneyCell);
                }
                effectiveRows.add(beginRow++);
            }
            // New rows are marked dirty for validation. When converting, their rates are looked up
            // and written with no fill set, so existing rate values are overwritten.
            addChangeDataSign(effectiveRows.toArray(new Integer[0]));
            if (isConvert()) {
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate);
                rateSethandle(row2Rate, sheet, null);
            }
            doAfterSpreadEventHandle(false);
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    /**
     * 取得有效行对应的汇率
     * @param sheet sheet
     * @param indexmap 列索引对应
     * @param effectiveRows effectiveRows
     * @param row2Rate row2Rate
     */
    private void getRow2RateMap(Sheet sheet, Map<String, Integer> indexmap, List<Integer> effectiveRows, Map<Integer, String> row2Rate) {
        // Fills row2Rate in place, row index to rate code, through the helper using this model and
        // page cache.
        long modelId = getModelId();
        IPageCache pageCache =getPageCache();
        AdjustOffsetHelper.getRow2RateMap(sheet, indexmap,effectiveRows,row2Rate,modelId,pageCache);
    }

    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        // Queues a lock command for one cell (a one-by-one range); callers send the whole list in
        // one client call.
        Map<String, Object> cell = new HashMap<>(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cell);
    }


    /**
     * 设置表格焦点位置
     *
     * @param row row
     * @param col col
     * @param rc  rc
     * @param cc  cc
     */
    private void setSelectCell(int row, int col, int rc, int cc) {
        // Moves the client selection to the given range; the caller uses it to put the cursor on
        // the last inserted row.
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * 插入空行
     *
     * @param insertCount 插入行数
     * @param rowNumber   数据插入的位置
     * @return 插入行数
     */
    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // Inserts insertCount rows at the same index, each pushing the earlier ones down, and
        // sends the client the same index list. Example: row 5 with count 3 gives [5,5,5], new
        // rows 5 to 7, and the selection moves to row 7.
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        setSelectCell(rowNumber + insertCount - 1 ,getSelectorStartCol(),1,1);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "adjustreport", map);
        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < (rowNumber + insertCount); i++) {
            nums.add(i);
        }
        // The new rows get F7 cells, white fill and grey borders across all columns.
        setF7Cell(nums);
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");

        //非RAdj流程时锁定币种列
        Integer currIndex = indexMap.get("Currency");
        // Outside the RAdj process the Currency column is locked from row 0 over 4000 rows, so
        // currencies cannot be typed into the new rows.
        if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(),"adjustreport",Collections.singletonList(cel));
        }
        return insertCount;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBtnVisibleStatus();
        setDefaultValue();
        showFromView("bottom_template", "bcm_adjustoffset_template");
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
    }

    private void registSpreadShortcutKey() {
        // F10 and F9 call showAdjustRecomputeLog and showVervsionView by their names, so those
        // method names must stay as they are.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(),"adjustreport","showAdjustRecomputeLog"
                ,"F10",true,true,true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(),"adjustreport","showVervsionView"
                ,"F9",true,true,true);
    }

    public void showAdjustRecomputeLog(){
        // Opens the error log list for this model, newest first by create time, in a new main tab
        // with quick filters.
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        listShowParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter2.setCustomParam("model",getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志",
                "RptAdjustOffsetPlugin_27","fi-bcm-formplugin",new Object[0]));
        listShowParameter2.setListFilterParameter(new ListFilterParameter(
                Collections.singletonList(new QFilter("model","in",getModelId())),"createtime desc"));
        listShowParameter2.setShowQuickFilter(true);
        getView().showForm(listShowParameter2);
    }

	public void showVervsionView() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_version_view");
		param.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(param);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only warns once data is bound; operations are blocked by the mutex validator registered
		// in initSpreadValidators.
		tryMutexLock();

	}

	private void tryMutexLock() {
		String mutexLocked = isMutexLocked();
		if (StringUtils.isNotEmpty(mutexLocked)) {
			getView().showTipNotification(mutexLocked);
		}
	}

	// 新增时按编码规则控制编号字段的显示与可编辑
	private void initCodeRuleData() {
		// Runs only for new records that use a code rule. The shown number and flag are cached so
		// pageRelease can recycle the number; the number field is hidden when isAddView is false,
		// else disabled when isModifiable is false.
		if (!isAddNew()) {
			return;
		}
		Object isUseCodeRule = getView().getFormShowParameter().getCustomParam("isUseCodeRule");
		if (null != isUseCodeRule && BooleanUtils.toBoolean(isUseCodeRule.toString())) {
			Object isAddView = getView().getFormShowParameter().getCustomParam("isAddView");
			Object isModifiable = getView().getFormShowParameter().getCustomParam("isModifiable");
			String showNumber = getView().getFormShowParameter().getCustomParam("showNumber").toString();
			getPageCache().put("showNumber", showNumber);
			getPageCache().put("isUseCodeRule", isUseCodeRule.toString());
			if (Boolean.FALSE.equals(isAddView)) {
				getView().setVisible(false, "number");
			} else if (Boolean.FALSE.equals(isModifiable)) {
				getView().setEnable(false, "number");
			}
		}
	}

	@Override
	public boolean isOpenZoomChange() {
		return true ;
	}


	private void setBtnVisibleStatus(){
	}

	/**
	 * 根据状态判断是否锁定审批之前的网格单元
	 */
	private void loadSpreadTableDataAndLockCol() {
		// Existing records lock audited parts first. Then the entry-row-type column is hidden,
		// computed rows get their dimension cells locked, and on link pages every row whose source
		// is not "2", "4" or "6" is locked across all columns.
		if (!getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
			lockAuditedSheet();
		}
		Map<String, Integer> indexmap = createOrGetIndexMap();
		hideEntryRowTypeColumn(indexmap);
		setCellLockForCvtDiffRow();
		if (isLinkPage()) {
			Sheet sheet = getEffectiveSheet();
			for (int i = 1; i < sheet.getMaxRowCount(); i++) {
				Cell cell = sheet.getCell(i, indexmap.get("entrysource").intValue());
				if (!(("2").equals(cell.getValue()) || ("4").equals(cell.getValue()) || ("6").equals(cell.getValue()))) {
					// 联查页面禁用行
					SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport",
							true, i, 0, 1, sheet.getMaxColumnCount());
				}
			}
		}
		restAjustLockCell();
	}

	private void setCellLockForCvtDiffRow() {
		// Locks dimension cells on rows that have an entry row type. Type "1" locks account and
		// change type; type "2" also locks intercompany and every user-defined dimension column.
		// Rows without a type stay open, and all locks go to the client in one call.
		Sheet sheet = getEffectiveSheet();
		int size = getEffectiveSheet().getMaxRowCount();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		Integer entryRowTypeColIndex = indexmap.get("entryrowtype");

		Integer accountColIndex = indexmap.get(DimTypesEnum.ACCOUNT.getNumber());
		Integer changeTypeColIndex = indexmap.get(DimTypesEnum.CHANGETYPE.getNumber());
		Integer interComanyColIndex = indexmap.get(DimTypesEnum.INTERCOMPANY.getNumber());

		List<Integer> useDefinedDimensionColindexs = new ArrayList<Integer>(10);
		// A user-defined dimension column is one whose key maps to the user-defined member entity
		// and is not a listed non-dimension, rate, credit, debit or amount column.
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String  dimNumber= entry.getKey();
			if ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber)) && ! AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) &&
					!dimNumber.startsWith("rate")  &&
					!dimNumber.startsWith("credit")
					&& !dimNumber.startsWith("debit")
					&& !dimNumber.startsWith("summoney")
			) {
				useDefinedDimensionColindexs.add(entry.getValue());
			}
		}

		List<Map<String, Object>> cells = new ArrayList<>(10);
		for (int i = 1; i < size; i++) {
			Cell entryRowTypeCell = sheet.getCell(i, entryRowTypeColIndex);
			if (entryRowTypeCell.getValue() == null) {
				continue;
			}
			String entryRowType = String.valueOf((Object) entryRowTypeCell.getValue());
			if ("1".equals(entryRowType)) {
				getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					getlockCell(i, changeTypeColIndex, cells);
				}

			} else if ("2".equals(entryRowType)) {

				getlockCell(i, accountColIndex, cells);
				if (changeTypeColIndex != null) {
					getlockCell(i, changeTypeColIndex, cells);
				}
				if (interComanyColIndex != null) {
					getlockCell(i, interComanyColIndex, cells);
				}
				if (useDefinedDimensionColindexs != null && ! useDefinedDimensionColindexs.isEmpty()) {
					for (Integer colIndex : useDefinedDimensionColindexs) {
						getlockCell(i, colIndex, cells);
					}
				}
			}
		}
		if (cells != null && cells.size() > 0) {
			SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
		}

	}

	protected void showFromView(String tab, String form) {
		// Embeds the given form in the named container and passes the context it needs; the page
		// id is taken from the page cache so the same embedded page is reused.
		FormShowParameter formShowParameter;
		formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey(tab);
		formShowParameter.setFormId(form);
		formShowParameter.setPageId(getPageIdAndCache(getPageCache(),form,true));
		formShowParameter.setCustomParam("model", getModelId());
		Long mergeid = getAdjustModel().getMergeId();
		// When merging inside the spread, the default consolidation org replaces the stored merge
		// id.
		if (getAdjustModel().isMergeinspread()) {
			mergeid = getDefaultCslOrg().getLong("id");
		}
		formShowParameter.setCustomParam("selectOrgId", Long.toString(mergeid));
		Object selectedNodeId = this.getView().getFormShowParameter().getCustomParam("selectedNodeId");
        // For existing records the loop overwrites selectedNodeId on every row until it finds an
        // entity member; if no row has one, it ends as null rather than keeping the form
        // parameter.
        if(!isAddNew()) {
            Integer maxRow = getEffectiveSheet().getMaxRowCount();
            Integer entityIndex = createOrGetIndexMap().get("Entity");
            for (int row = 1; row <= maxRow; row++) {
                Cell cell = getEffectiveSheet().getCell(row, entityIndex);
                selectedNodeId = cell.getUserObject("membid");
                if(selectedNodeId != null) break;
            }
        }
		formShowParameter.setCustomParam("selectedNodeId", selectedNodeId == null ? null : selectedNodeId.toString());
		formShowParameter.setCustomParam("yearId", getAdjustModel().getYearId());
		formShowParameter.setCustomParam("perioId", getAdjustModel().getPeriodId());
		formShowParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
		formShowParameter.setCustomParam("cslscheme", getValue("cslscheme_id"));
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
            if (com.getDimension().getNumber().equals(DimTypesEnum.CURRENCY.getNumber())){
                formShowParameter.setCustomParam("currencyId", com.getMember() == null ? null : com.getMember().getId());
                break;
			}
		}
		// The template is locked when the adjustment is committed or audited.
		formShowParameter.setCustomParam("isLock", RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()));
		formShowParameter.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
		formShowParameter.setCustomParam("bussinessTypeName", getValue("businesstypetext"));
		formShowParameter.setCustomParam("mergeinSpread", getAdjustModel().isMergeinspread());
		getView().showForm(formShowParameter);
	}
	@Override
	protected void initPage() {
		// initCommonF7 runs before buildSpreadData because it builds the header fields and the
		// page-cache keys that later steps read.
		initCommonF7();
		buildSpreadData();
		hideContextMenuItems();
	}


	protected void initCommonF7() {
		// Order matters: initPageViewPanel caches f7MapFields, bindCtrlMapping reads that cache to
		// add the fields to the entity type, and only then can default members be written into
		// them.
		initPageViewPanel();
		bindCtrlMapping();
		initDefaultFirstMemberFromModel();
	}


	@Override
	protected void buildSpreadData() {
		// On link pages the cached JSON and data are dropped and the sheet cleared first, so it is
		// rebuilt from the model.
		if (isLinkPage()) {
			getAdjustModel().setSpreadJson(null);
			getAdjustModel().setData(null);
			SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		}
		refreshSheetData();
		refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", null);
		SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
		SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");

		// Copy-paste with Excel styles is switched off for this workbook.
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
		// 处理状态
		if (isAddNew()) {
			// New records get the model's process, the DC currency for RAdj or EC otherwise, and
			// full operation permission. Existing ones are upgraded with missing columns, reset
			// from the debit column, permission-styled, and get entity member info refreshed when
			// editable.
			setProcessValue(getAdjustModel().getProcess());
			setCurrencyValue("RAdj".equals(getAdjustModel().getProcess()));
			setOperationPerm(true);
			setVisible();
			setEnable();
		} else {
			updateOldSheet();
			invokeJsReSetCellMethod();
			refreshSheetPermStyle();
			if(getOperationPerm()) updateEntityCellCurrency();
		}
		// Afterwards column visibility, totals, caching, locks and the row-count snapshot
		// "oldSheetRowCount" follow; a "read" parameter locks the whole sheet, and the dimension
		// columns after description are formatted as text.
		setColumnVisble();
		setMultipleColumnVisble();
		calMoney();
		cacheSpreadModel();
		this.getView().updateView("fieldsetpanelap");
		setLock();
		getPageCache().put("oldSheetRowCount", String.valueOf(this.getEffectiveSheet().getMaxRowCount()));
		loadSpreadTableDataAndLockCol();
		if(getFormCustomParam("read") != null) lockCell(0, 0, getEffectiveSheet().getMaxRowCount(),getEffectiveSheet().getMaxColumnCount());// 只读打开时锁定全部单元格
		formatCells(getAdjustModel());
		setTitle();
	}

	// 表页刷新
	protected void refreshSheetData() {

		// Pages opened with loadType "addByTemplate" keep the rows already in the sheet and
		// reapply them to a fresh layout; others build the sheet from the model.
		if ("addByTemplate".equals(getView().getFormShowParameter().getCustomParam("loadType"))) {
			refreshSheetDataBySm(getEffectiveSheet());
		} else {
			AdjustModelUtil.buildSpread(this, getAdjustModel(), getSpreadModel(), "adjustreport", isMultipleCurrency());
		}
	}

	protected void refreshSheetDataBySm(Sheet sheet) {
		// Rows are read out keyed by row number before the clear, then written back column by
		// column with update events so dependent cells react.
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(sheet, false);
		this.getEffectiveSheet().clear();
		AdjustModelUtil.buildSpreadNoLoadData(this, this.getAdjustSheetHandler(), false);
		// 将list的数据填写到sheeet
		Cell cell = null;
		int row = 0;
		for (Map.Entry<String, Map<String, Object>> entry : entryList.entrySet()) {
			row = Integer.parseInt(entry.getKey());
			for (Map.Entry<String, Object> cellSet : entry.getValue().entrySet()) {
				if (createOrGetIndexMap().get(cellSet.getKey()) != null) {
					cell = getEffectiveSheet().getCell(row, createOrGetIndexMap().get(cellSet.getKey()));
					cell.setValue(cellSet.getValue());
					handleUpdateValueEvent(cell);
				}
			}
			// 当行是合并行时，置灰
			if ("2".equals(entry.getValue().getOrDefault("entryrowtype", "0"))) {
				this.getAdjustSheetHandler().setCellColorStyle(row, 1, 0, this.getAdjustSheetHandler().getMaxRow(), "#ffd4aa", 0);
				this.getAdjustSheetHandler().setCellLock(row, 1, 0, this.getAdjustSheetHandler().getMaxRow());
			}
		}
		doAfterSpreadEventHandle(false);
	}
	private void updateEntityCellCurrency() {
		// Refreshes each entity cell's member info by member id, and the same row's merge-node
		// cell by member number when that column exists. Cells without a member number are left
		// alone, and merge cells are updated only when the entity lookup returned data.
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer entityCol =  indexMap.get("Entity");
		Integer merageCol =  indexMap.get("bcm_mergenode");
		Cell cell = null;
		Dimension dim = (Dimension) getHeader(entityCol).getDimension(0);
		int maxRow = getEffectiveSheet().getMaxRowCount();
		Map<String, Object> memberMap = null;
		Cell mergeCell = null;
		for(int i = 1; i < maxRow; i++) {
			cell = getEffectiveSheet().getCell(i, entityCol);
			if(cell.getUserObject("membnumber") != null) {
				memberMap = this.getMemberMsgByInput(cell.getUserObject("membid").toString(),
						"bcm_entitymembertree", "Entity");
				if (memberMap != null) {
					updateDimCell2UserObject(cell, "bcm_entitymembertree", dim, memberMap);
					if (merageCol != null) {
						mergeCell = getEffectiveSheet().getCell(i, merageCol);
						if (mergeCell.getUserObject("membnumber") != null) {
							memberMap = this.getMemberMsgByInput(mergeCell.getUserObject("membnumber").toString(),
									"bcm_mergenode", "Entity");
							updateDimCell2UserObject(mergeCell, "bcm_mergenode", dim, memberMap);
						}
					}
				}
			}
		}


	}


	private void refreshSheetPermStyle() {
		// The index map is dropped so it is rebuilt for the current columns.
		indexMap = null;
		indexMap = createOrGetIndexMap();
		refreshAdjustDataPermStyle();
		boolean hasOperationPerm = true;
		Integer entrySource = indexMap.get("entrysource");
		// Operation permission needs row 1's entry source not to be "8", read-write data
		// permission and a passing permission-class check. Without it the whole sheet and the
		// toolbar are locked on the client.
		if (entrySource != null) {
			hasOperationPerm = !"8".equals(getEffectiveSheet().getCell(1, entrySource).getValue() + "");
		}
		setOperationPerm(hasOperationPerm && getDataPerm() == PermEnum.READWRITE.getValue() && getAdjustPermClassStyle());
		if (!getOperationPerm()) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport", Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "adjustreport", true);
		}
		setVisible();
		setEnable();
	}


	private void refreshAdjustDataPermStyle() {
		// Model managers get read-write. Others start from the common-dimension permission; a row
		// with a no-permission member has every amount column masked with asterisks and sets the
		// spread permission to no permission, otherwise a read-only member lowers read-write to
		// read-only, which is never raised back.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
		if (modelManage) {
			setDataPerm(PermEnum.READWRITE.getValue());
		} else {
			Set<Integer> bigicmalColSet = getBigicmalColSet();
			int comPerm = checkCommDimDataPermStyle();
			int spreadPerm = PermEnum.READWRITE.getValue();
			List<SpreadDimensionEntry> spreadDims = getAdjustModel().getSpreadDimensionEntries();
			int maxRow = getEffectiveSheet().getMaxRowCount();
			for (int row = 1; row <= maxRow; row++) {
				if (isEmptyRow(row)) {
					continue;
				}
				int finalRow = row;
				if (comPerm == PermEnum.NOPERM.getValue() || spreadDims.stream().anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.NOPERM))) {
					for (int col : bigicmalColSet) {
						getAdjustSheetHandler().setCellValue(row, col, "********************************************************************************", true);
					}
					spreadPerm = PermEnum.NOPERM.getValue();
				} else {
					if (spreadPerm == PermEnum.READWRITE.getValue() && spreadDims.stream().anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
						spreadPerm = PermEnum.READONLY.getValue();
					}
				}
			}
			// The larger PermEnum value of the two is kept, and the masked cells are sent to the
			// client in one batch.
			setDataPerm(Math.max(comPerm, spreadPerm));
			getAdjustSheetHandler().invokeCommands(false);

		}
	}

	private Set<Integer> getBigicmalColSet() {
		// Columns whose key AdjustmentServiceHelper.isBigicmalCol accepts are the ones masked for
		// rows without permission.
		return createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey()))
				.map(indexEntry -> indexEntry.getValue()).collect(Collectors.toSet());
	}

	private boolean checkCellPerm(int row, String dimNum, final PermEnum targetEnum) {
		// The member id comes from the cell's membid; members missing from the permission map
		// count as read-write.
		return targetEnum.getValue() == getDimensionNoPermAndRead(dimNum)
				.getOrDefault(LongUtil.toLong((Object) getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")), PermEnum.READWRITE.getValue());
	}

	private int checkCommDimDataPermStyle() {
		// Common members without permission are shown as "***" in their header field while keeping
		// the real id; the merge node is checked by merge id under the "entity" field. Only
		// no-permission entries go into permMap, so the result is no permission or read-write.
		Map<String, Integer> permMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
		getAdjustModel().getCommDimensionEntries().forEach(com -> {
			if (com.getMember() != null) {
				int dimPerm;
				String key = null;
				if (com.getNumber().equals("bcm_mergenode")) {
					dimPerm = getDimensionNoPermAndRead(com.getDimension().getNumber())
							.getOrDefault(getAdjustModel().getMergeId(), PermEnum.READWRITE.getValue());
					key = "entity";
				} else {
					dimPerm = getDimensionNoPermAndRead(com.getDimension().getNumber())
							.getOrDefault(com.getMember().getId(), PermEnum.READWRITE.getValue());
					key = sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber());
				}
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", Long.valueOf(com.getMember().getId()));
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					getModel().setValue(key, memberDyna);
					permMap.put(key, dimPerm);
				}
			}
		});
		int perm = PermEnum.READWRITE.getValue();
		if (permMap.containsValue(PermEnum.NOPERM.getValue())) {
			perm = PermEnum.NOPERM.getValue();
		} else if (permMap.containsValue(PermEnum.READONLY.getValue())) {
			perm = PermEnum.READONLY.getValue();
		}
		return perm;
	}

	@Deprecated
	private Map<Long, Integer> getDimensionMemPerm(String dimNum) {
		// Results are cached per model, dimension and user for the current thread.
		return (Map<Long, Integer>) ThreadCache.get(getAdjustModel().getModelId() + "_" + dimNum + "_" + getUserId(), () -> {
			String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			Long dimId = MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNum);
			return MemberPermHelper.getMemberPermission(entity, dimId, getAdjustModel().getModelId());
		});
	}

	private Map<Long, Integer> getDimensionNoPermAndRead(String dimNum) {
		// Returns member id to permission value for the dimension's member entity; ids missing
		// from the map are treated as read-write by the callers.
		String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
		Long dimId = MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNum);
		return MemberPermHelper.getNoPermAndReadPermission(entity, dimId, getAdjustModel().getModelId());
	}




	// 多币种时控制更多币种按钮及多币种列的显示
	private void setMultipleColumnVisble(){
		// The more-currencies button appears for multi-currency entries except those with entry
		// source "1" or "3"; the toggle starts at "0" and the extra columns start hidden.
		if(isMultipleCurrency() && !"1".equals(adjust.getEntrySource())
				 && !"3".equals(adjust.getEntrySource())){
			setBtnShowMultiCurrency(true);
			setDefaultBtnShowMoreCurrency();
			setMultiCurrencyColumnVisble(false);
		}else {
			setBtnShowMultiCurrency(false);
		}
	}

    /**
     * 刷新表格样式
     *
     * @param view
     */
    private void refreshSheetStyle(AbstractBaseFormPlugin view, AdjustModel adjustModel, SpreadManager spreadModel, String type, Map<String, Object> datas) {
        // Rewrites the displayed text of every non-empty data cell: cells carrying a dimension
        // member show name and number according to the spread style, others their raw value.
        // Settings come from datas when given (the style dialog's result) or from bcm_spreadstyle
        // for the model.
        Sheet sheet = spreadModel.getBook().getSheet(0);
        Map<String, Object> spreadStyleMap = new HashMap<>(10);

        QFilter dimpar2View = new QFilter("model", "=", Long.valueOf(adjustModel.getModelId()));
        if (datas != null) {
            spreadStyleMap = datas;
        } else {
            //查询表格显示设置数据
            String spreadSql = "id, dimension, dimension.number, dimension.membermodel, dimension.fieldmapped, dimension.name, isshowname, isshownumber, model, pagenumber";
            DynamicObjectCollection spreadCollection = QueryServiceHelper.query("bcm_spreadstyle", spreadSql, new QFilter[]{dimpar2View}, null);
            for (DynamicObject spread : spreadCollection) {
                spreadStyleMap.put(spread.getString("dimension.number") + "isshowname", spread.getBoolean("isshowname"));
                spreadStyleMap.put(spread.getString("dimension.number") + "isshownumber", spread.getBoolean("isshownumber"));
            }
        }

        List<Map<String, Object>> orgNewCellValue = new ArrayList<>(10);

        for (int i = 1; i < sheet.getMaxRowCount(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                if (null == cell.getValue()) {
                    continue;
                }
                UserObject obj = cell.getUserObject();

                List<IDimMember> member = obj.getMemberFromUserObject();
                Object value = cell.getValue();
                if (member != null && member.size() > 0) {
                    IDimMember iDimMember = member.get(0);
                    IDimension dimension = iDimMember.getDimension();
                    String dimensionNumber = dimension.getNumber();
                    String oldValue = iDimMember.getName() + "|" + iDimMember.getNumber();
                    Object isshownamet = spreadStyleMap.get(dimensionNumber + "isshowname");
                    boolean isshowname = true;
                    if (null != isshownamet) {
                        isshowname = (boolean) spreadStyleMap.get(dimensionNumber + "isshowname");
                    }
                    Object isshownumbert = spreadStyleMap.get(dimensionNumber + "isshownumber");
                    boolean isshownumber = true;
                    if (null != isshownumbert) {
                        isshownumber = (boolean) spreadStyleMap.get(dimensionNumber + "isshownumber");
                    }
                    // Missing settings count as true. Only when exactly one flag is true does the
                    // text shrink: name only shows the name, number only shows the number, and
                    // both false keep "name|number".
                    if (!(isshowname && isshownumber)) {
                        if (isshowname) {
                            oldValue = iDimMember.getName();
                        } else if (isshownumber) {
                            oldValue = iDimMember.getNumber();
                        }
                    }
                    orgNewCellValue.add(AdjustModelUtil.packedUpdateCellMap(i, j, oldValue));
                } else {
                    orgNewCellValue.add(AdjustModelUtil.packedUpdateCellMap(i, j, value));
                }


            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), orgNewCellValue);
    }

    /**
     * 设置以原币显示按钮
     */
    private void setDefaultBtnShowMoreCurrency() {
        // Resets the toggle to hidden ("0") and the caption to the show text, matching the state
        // itemClick expects.
        Map<String, Object> buttonNameInfo = new HashMap<>(16);
        //调整单据默认不显示其他币别，0:不显示，1:显示
        getPageCache().put("showMoreCurrencyValue", "0");
        buttonNameInfo.put("text", new LocaleString(ResManager.loadKDString("显示其他币别", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
        getView().updateControlMetadata("btn_showmorecurrency", buttonNameInfo);
    }

    /**
     * 设置底部面板
     *
     * @param isHidden
     */
    private void setReportPanel(boolean isHidden) {
        // Hides or shows the lower split panel; showing it reloads the template page so it
        // receives current context.
        SplitContainer container = getControl("splitcontainerap2");
        container.hidePanel(SplitDirection.down, isHidden);
        if (!isHidden) {
            showFromView("bottom_template", "bcm_adjustoffset_template");
        }
    }

    /**
     * 是否显示多币别
     */
    private void setBtnShowMultiCurrency(boolean visible) {
        getView().setVisible(visible, "btn_showmorecurrency");
        getView().setEnable(visible, "btn_showmorecurrency");
    }

    /**
     * 给"过程"维度赋值
     *
     * @param processNumber
     */
    private void setProcessValue(String processNumber) {
        // Looks up the process member by number in the form's model. A missing member gives a
        // notice and nothing is set; otherwise both process fields and the Process common entry
        // are set and the model cached.
        QFilter filter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
        filter.and("number", "=", processNumber);
        DynamicObject processObj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"), "id,number,name", new QFilter[]{filter});
        if (processObj == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在过程成员:%1$s，请先升级体系。", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]), processNumber));
            return;
        }
        this.getModel().setValue("bcm_processmembertree_process", processObj.getLong("id"));
        this.getModel().setValue("process", processObj.getLong("id"));
        List<CommDimensionEntry> commDimensionEntries = getAdjustModel().getCommDimensionEntries();
        for (CommDimensionEntry commDimensionEntry : commDimensionEntries) {
            if (!DimTypesEnum.PROCESS.getNumber().equals(commDimensionEntry.getDimension().getNumber())) {
                continue;
            }
            Member member = TemplateDimSettingUtil.convertDynaObj2Member(processObj);
            member.setDimension(commDimensionEntry.getDimension());
            commDimensionEntry.setMember(member);
            cacheAdjustModel(getAdjustModel());
            break;
        }
    }

    /**
     * 设置本/外币赋值
     *
     * @param isDC
     */
    private void setCurrencyValue(boolean isDC) {
        // Sets the Currency common entry to the member numbered "DC" when isDC, else "EC", in this
        // model, and caches the model after the loop.
        for (CommDimensionEntry commDimensionEntry : getAdjustModel().getCommDimensionEntries()) {
            if (!DimTypesEnum.CURRENCY.getNumber().equals(commDimensionEntry.getDimension().getNumber())) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", getAdjustModel().getModelId());
            filter.and("number", "=", isDC ? "DC" : "EC");
            DynamicObject currencyObj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("currency"), "id,number,name", new QFilter[]{filter});
            getModel().setValue(sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()), currencyObj.get("id"));
            Member member = TemplateDimSettingUtil.convertDynaObj2Member(currencyObj);
            member.setDimension(commDimensionEntry.getDimension());
            commDimensionEntry.setMember(member);
        }
        cacheAdjustModel(getAdjustModel());
    }

    /**
     * 从借方列起重置单元格区域，并重新初始化列标题
     */
    private void invokeJsReSetCellMethod() {
        // Finds the first header cell marked "debit" (column 0 if none), resets 2000 rows of that
        // single column from row 1 on the client, then rewrites the column titles.
        Sheet sheet = getEffectiveSheet();
        int debitColumn = 0;
        for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
            Cell tempCell = sheet.getCell(0, j);
            if (tempCell.getUserObject("entitysign") != null) {
                String entitysign = tempCell.getUserObject("entitysign").toString();
                if ("debit".equals(entitysign)) {
                    debitColumn = j;
                    break;
                }
            }
        }

        Map<String, List<Map<String, Object>>> features = new HashMap<>(16);
        List<Map<String, Object>> rangeValues = new ArrayList<>(10);
        Map<String, Object> rc = new HashMap<>(16);
        rc.put(SpreadProperties.ResetCellMethod.R.k(), 1);
        rc.put(SpreadProperties.ResetCellMethod.C.k(), debitColumn);
        rc.put(SpreadProperties.ResetCellMethod.RC.k(), 2000);
        rc.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
        rangeValues.add(rc);
        features.put(SpreadProperties.ResetCellMethod.RANGE.k(), rangeValues);
        SpreadClientInvoker.invokeResetCellMethod(getClientViewProxy(), "adjustreport", features);
        AdjustModelUtil.initColText(getAdjustModel(), getEffectiveSheet(), createOrGetIndexMap(), getClientViewProxy(), "adjustreport");
    }

    /**
     * 兼容原先的Sheet
     */
    private void updateOldSheet() {
        // Sheets saved before some columns existed get them added: before-conversion money columns
        // ahead of debit plus a "rate" column at debit index + 4 with four decimals, then amount,
        // row type, source, linkage and manual-change columns at the end.
        indexMap = createOrGetIndexMap();
        if (!indexMap.containsKey("rate")) {
            Integer debitIndex = indexMap.get("debit");
            getAdjustSheetHandler().addBeforeCvtMoneyColumn(debitIndex, null);
            getAdjustSheetHandler().addColumn(debitIndex + 4, "rate", ResManager.loadKDString("汇率", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]), false, null);
            getAdjustSheetHandler().setColumnFormat(debitIndex + 4, 1, "#,##0.0000");
        }

        if (!indexMap.containsKey("summoney")) {
            //增加金额列
            getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("金额", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]), false, null);
            getAdjustSheetHandler().setColumnFormat(adjustSheetHandler.getCurrentMaxCol(), 1, "#,##0.00");
        }

        if (!indexMap.containsKey("entryrowtype")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("分录行类型", "RptAdjustOffsetPlugin_31", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        if (!indexMap.containsKey("entrysource")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("entrysource", ResManager.loadKDString("分录来源", "RptAdjustOffsetPlugin_32", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        if (!indexMap.containsKey("linksource")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("linksource", ResManager.loadKDString("关联主附联动", "RptAdjustOffsetPlugin_33", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        if (!indexMap.containsKey("ischanged")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("ischanged", ResManager.loadKDString("是否手工修改", "RptAdjustOffsetPlugin_34", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        // Commands are sent, then the index map is cleared so the next lookup sees the new
        // columns.
        getAdjustSheetHandler().invokeCommands();
        indexMap = null;

    }

    private void setLock() {

        // View-only models, as set by setCheckrecordInfo, disable the merge entity field and the
        // whole header panel.
        if (getAdjustModel().get("isAdjustOnlyView") != null) {
            getView().setEnable(false, new String[]{"entity"});

            getView().setEnable(false, "fieldsetpanelap");
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Each view works on its own clone of the entity type, which bindCtrlMapping extends
            // with dimension F7 fields at runtime.
            MainEntityType entityType = e.getOriginalEntityType().clone();
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    //填充字段默认值
    protected void setDefaultValue() {
        // Fills the header and the adjustment model when the page opens. A non-zero model id is
        // written to the field and cached as KEY_MODEL_ID at the end.
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        Map<String, String> pageCache = new HashMap<>(16);
        if (modelId != 0) {
            getModel().setValue("model", modelId);
            pageCache.put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        if (isAddNew()) {
            // 新增时按页面参数初始化调整单模型
            getAdjustModel().setYearId((Long) getView().getFormShowParameter().getCustomParam("yearId"));
            getAdjustModel().setPeriodId((Long) getView().getFormShowParameter().getCustomParam("perioId"));
            getAdjustModel().setScenarioId((Long) getView().getFormShowParameter().getCustomParam("scenarioId"));
            getAdjustModel().setLinkCreateType((String) getView().getFormShowParameter().getCustomParam("linkcreatetype"));
            getAdjustModel().setBussnesstype((String) getView().getFormShowParameter().getCustomParam("bussnesstype"));
            getAdjustModel().setName((String) getView().getFormShowParameter().getCustomParam("name"));
            getAdjustModel().setNumber((String) getView().getFormShowParameter().getCustomParam("number"));
            getAdjustModel().setProcess((String) getView().getFormShowParameter().getCustomParam("process"));
            getAdjustModel().setTemplatecatalog(getView().getFormShowParameter().getCustomParam("templatecatalog") == null ? "0" : getView().getFormShowParameter().getCustomParam("templatecatalog").toString());
            getAdjustModel().setDescription((String) getView().getFormShowParameter().getCustomParam("description"));
            //合并主体ID值，未传入时取默认合并主体
            long mergeid = (getView().getFormShowParameter().getCustomParam("mergeid") == null ? getDefaultCslOrg().getLong("id") : Long.parseLong(getView().getFormShowParameter().getCustomParam("mergeid").toString()));
            getAdjustModel().setMergeId(mergeid);
            getAdjustModel().setBelongOrg(mergeid);
            //分录来源
            getAdjustModel().setEntrySource("0");
            getAdjustModel().setBalancetype(Integer.parseInt(getView().getFormShowParameter().getCustomParam("balancetype").toString()));
            getAdjustModel().setUpdatecycle("0");
            getAdjustModel().setSourceType(ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
            getAdjustModel().setMultiplecurrency((String) getFormCustomParam("multiplecurrency"));
            getAdjustModel().setPermClass(getView().getFormShowParameter().getCustomParam("permclass"));
        }
        // A zero merge id falls back to the default consolidation org. Otherwise the org's scheme
        // is written to the field and the form parameters, which are re-cached so later requests
        // see it.
        if (getAdjustModel().getMergeId() == 0L) {
            // 合并主体为空时设置默认值
            getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
        } else {
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme", new QFilter("id", "=", getAdjustModel().getMergeId()).toArray());
            if (cslScheme != null) {
                getModel().setValue("cslscheme", cslScheme.getLong("cslscheme"));
                getView().getFormShowParameter().setCustomParam("cslscheme", cslScheme.getLong("cslscheme"));
                getView().cacheFormShowParameter();
            }
        }

        //原币名称
        String foreigncurrencytext = "";
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        // The before-conversion currency name comes from the "foreigncurrencyName" parameter when
        // no id is set, otherwise from the currency tree; a missing row leaves it empty.
        if (cvtBeforeCurrencyId == 0) {
            foreigncurrencytext = !StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) ? ((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) : "";
        } else {
            QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_currencymembertree", "name", new QFilter[]{filter});
            if (dynamicObject != null) {
                foreigncurrencytext = dynamicObject.getString("name");
            }
        }

        // Link pages always use balance type 2.
        if (isLinkPage()) {
            getAdjustModel().setBalancetype(2);
        }
        getModel().setValue("foreigncurrencytext", foreigncurrencytext);
        getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
        getModel().setValue("templatecatalog", getAdjustModel().getTemplatecatalog());
        getModel().setValue("number", getAdjustModel().getNumber());
        getModel().setValue("name", getAdjustModel().getName());
        getModel().setValue("journaltype", getAdjustModel().getJournaltype());
        getModel().setValue("description", getAdjustModel().getDescription());
        getModel().setValue("entity", getAdjustModel().getMergeId());
        getModel().setValue("updatecycle", getAdjustModel().getUpdatecycle());
        getModel().setValue("entrysource", getAdjustModel().getEntrySource());
        getModel().setValue("balancetype", getAdjustModel().getBalancetype());
        getModel().setValue("permclass", getAdjustModel().getPermClass());
        getModel().setValue("bussnesstype", getAdjustModel().getBussnesstype());

        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        getModel().setValue("businesstypetext", bizTypeShow.get(getAdjustModel().getBussnesstype()));
        // The business type combo offers only the sub-level and layer-level adjustment types, with
        // captions from the model's business type map.
        ComboEdit combo = (ComboEdit) getView().getControl("bussnesstype");
        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())), BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())), BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
        combo.setComboItems(comboItems);

        String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
        getModel().setValue("multiplecurrencytext", "1".equals(getAdjustModel().getMultiplecurrency()) ? strYes : strNo);

        // The caption names the mode a click switches to, as in itemClick.
        String inputMode = getInputMode();
        String inputModeName = "summoney".equalsIgnoreCase(inputMode) ? ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
        Map<String, Object> buttonNameInfo = new HashMap<>(16);
        buttonNameInfo.put("text", new LocaleString(inputModeName));
        getView().updateControlMetadata("btn_inputmode", buttonNameInfo);
        getModel().setValue("inputmode", inputMode);
        // combofield is "1" for pages opened as a copy.
        getModel().setValue("combofield", isCopyFrom() ? "1" : Character.valueOf('0'));
        getPageCache().put(pageCache);
        cacheSpreadModel();
        // Committed entries cannot change the permission class. The setValue calls above go
        // through propertyChanged, which marks the page modified, so the status is reset last.
        String status = getAdjustModel().getStatus();
        if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            getView().setEnable(false, new String[]{"permclass"});
        }
        //重置修改状态为：false
        setModifyStatus(false);
    }

    /**
     * 判断是否为复制新增页面
     */
    private boolean isCopyFrom() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // Copy pages are recognised by a parent page id starting with "copyFrom".
        return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
    }

    private String getInputMode() {
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(getView()));
        // Without a stored user selection the amount mode is used; otherwise the saved summary
        // flag picks amount or debit/credit.
        return userSelectModel == null ? "summoney" : userSelectModel.isSummury() ? "summoney" : "debit";

    }

    /**
     * 设置输入模式
     *
     * @param isSummury 是否汇总模式
     */
    private void setInputMode(boolean isSummury) {
        // Saves the preference; with no stored selection nothing is saved. The only-model flag is
        // cleared before saving.
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(getView()));
        if (userSelectModel == null) {
            return;
        }
        userSelectModel.setOnlyModel(false);
        userSelectModel.setIsSummury(isSummury);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    private void buildOrgCache() {
        // Reads the org chosen in the bottom page for the adjustment's year and period and caches
        // its name and number; when a currency member with the org's currency number exists in
        // this model, its id and number are cached too.
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        Long orgId = Long.parseLong(getPageCache().get("entryOrgId"));
        AdjustModel am = getAdjustModel();
        DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
        getPageCache().put("entryOrgName", mem.getString("name"));
        getPageCache().put("entryOrgNumber", mem.getString("number"));

        QFilter filter1 = new QFilter("number", "=", mem.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", modelId);
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[]{filter1, filter2});
        if (currency != null) {
            getPageCache().put("entryOrgCurrency", currency.getString("id"));
            getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
        }
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));

        String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
        getModel().setValue("multiplecurrencytext", "1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);
        String foreigncurrencytext ="";
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        if (cvtBeforeCurrencyId == 0L){
            //从传入参数中获取币种名称
            foreigncurrencytext = !StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) ?
                    (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName") : "";
        }else{
            QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
            DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name", new QFilter[]{filter});
            if(currencyObj != null){
                foreigncurrencytext = currencyObj.getString("name");
            }
        }

        getModel().setValue("foreigncurrencytext",foreigncurrencytext);
    }

    /**
     * 设置列是否可见
     *
     */
    private void setColumnVisble() {
        // The source, linkage-source and manual-change columns are always hidden; the helper then
        // shows debit/credit or amount columns for the input mode, plus conversion and extra
        // currency columns as requested.
        String inputMode = getModel().getValue("inputmode").toString();
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "adjustreport", new int[]{indexmap.get("entrysource"), indexmap.get("linksource"), indexmap.get("ischanged")}, false);
        boolean isShow = false;
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if (isMultipleCurrency()) {
            String showValue = getPageCache().get("showMoreCurrencyValue");
            isShow = "1".equals(showValue);
            muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
        }
        AdjustOffsetHelper.setColumnVisble(inputMode, indexmap, "adjustreport", getClientViewProxy(), this.isConvert(), isShow, muitlCurrencyIndexMap);
    }

    @Override
    public void setVisible() {
        AdjustShowStyleController.refreshSpreadShowStyle(this.getView(), this.getOperationPerm(), this.isLinkPage(), this.getAdjustModel());
        // Ratified, committed and audited entries, and users without operation permission, get the
        // bottom panel hidden.
        boolean isHiden = Arrays.asList(RptAdjustStatusEnum.RATIFY.status(), RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status()).contains(getAdjustModel().getStatus());
        setReportPanel(isHiden || !this.getOperationPerm());
        //CMLink 特性受限时隐藏联动相关按钮
        if(BlackListUtils.hasFeatureInCm("CMLink")){
            this.getView().setVisible(false, "btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any field change marks model data changed; the branches below keep the adjustment model
        // in step with the header fields.
        super.propertyChanged(e);
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        if ("inputmode".equalsIgnoreCase(changesign)) {
            return;
        } else if (changesign.startsWith("bcm_")) {
            // The dimension number is the part after the last '_':
            // "bcm_currencymembertree_currency" gives "currency", matched to entries ignoring
            // case. A cleared field sets the entry member to null.
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (com.getDimension().getNumber().equalsIgnoreCase(number)) {
                    DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
                    Member member = null;
                    if (null != temp){
                        member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
                        member.setDimension(com.getDimension());
                    }
                    com.setMember(member);
                    cacheAdjustModel(adjust);
                    break;
                }
            }
            // 如果是场景，校验场景下期间
            if ("bcm_scenemembertree_scenario".equals(changesign)) {
                DimensionServiceHelper.checkSPConfig(false, (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario"), this.getModelId(), this.getModel(), "bcm_periodmembertree_period");
            }
            if ("bcm_currencymembertree_currency".equals(changesign)) {
                // While dealDimSetting reloads the page (DIM_SETTING present), currency changes
                // are ignored.
                String dimSetting = getPageCache().get("DIM_SETTING");
                // 对于打开维度设置界面改变币种不影响前台界面
                if (dimSetting != null) {
                    return;
                }
                DynamicObject obj = (DynamicObject) (e.getChangeSet()[0].getNewValue());
                // Clearing the currency is undone: the old value is restored between beginInit and
                // endInit so no further change event fires.
                if (obj == null) {
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    getModel().beginInit();
                    getModel().setValue(changesign, oldValue);
                    getModel().endInit();
                    return;
                }
                getPageCache().put("currencyId", obj.getString("id"));
                // Tells the bottom template page about the new currency.
                CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "changeCurrency");
                sendMsg(getView(),com);
                Object scenarioId = getView().getFormShowParameter().getCustomParam("scenarioId");

                // 获取当前场景下币种精度
                String selectFields = "scaleentry.currency.id as id,scaleentry.currency.name as name,scaleentry.currency.number as number,scaleentry.scale as scale";
                DynamicObjectCollection scenarioColl = QueryServiceHelper.query("bcm_scenemembertree", selectFields, new QFilter("id", "=", scenarioId).toArray());
                // Scale defaults to 2 when the scenario has no entry for the currency; the format
                // gets that many zeros, so scale 3 gives "#,##0.000".
                int scale = 2;
                for (DynamicObject dy : scenarioColl) {
                    if (dy.getLong("id") == obj.getLong("id")) {
                        scale = dy.getInt("scale");
                        break;
                    }
                }
                // 按精度设置金额列格式
                StringBuilder sb = new StringBuilder("#,##0.");
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
                Map<String, Object> features = new HashMap<>(16);
                List<Map<String, Object>> rangeList = new ArrayList<>(10);
                Map<String, Object> rangeMap = new HashMap<>(16);
                Map<String, Object> styleMap = new HashMap<>(16);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int size = indexmap.size();
                // The format is applied from column index-map size minus 3 over three columns and
                // 2000 rows from row 0.
                rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), size - 3);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 2000);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 3);
                rangeList.add(rangeMap);
                styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
                features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
                features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
                SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", Lists.newArrayList(new Map[]{features}));
                //重置转换前金额、转换前币别显示状态
                AdjustModelUtil.setCvtBeforeColText(getEffectiveSheet(), createOrGetIndexMap(), null, null, this.getClientViewProxy(), "adjustreport");
                // The before-conversion currency is reset to 0 and its column titles cleared
                // before visibility is recomputed.
                this.getAdjustModel().setCvtBeforeCurrencyId(0L);
                this.setColumnVisble();
                cacheSpreadModel();
            }
        } else if (changesign.equals("entity")) {
            // A new merge entity refreshes entity cell member info and re-caches both models.
            this.updateEntityCellCurrency();
            cacheAdjustModel(getAdjustModel());
            cacheSpreadModel();
        } else if (changesign.equals("bussnesstype")) {
            // Clearing the business type restores the old value. Layer-level sets process CADJ,
            // sub-level ADJ; any other value restores the old one.
            if (e.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
                return;
            }
            String processNumber = null;
            BusinessTypeEnum newValue = BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                getAdjustModel().setProcess(processNumber);
            } else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                getAdjustModel().setProcess(processNumber);
            } else{
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            //同步业务类型显示文本及调整单业务类型
            if(null!=newValue){
                getModel().setValue("businesstypetext",newValue.getText());
                getAdjustModel().setBussnesstype(newValue.getName());
            }
            //切换业务维度下的过程维度
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,name,number", new QFilter[]{new QFilter("model", "=", this.getAdjustModel().getModelId()), new QFilter("number", "=", processNumber)});
            if (process != null) {
                getAdjustModel().getCommDimensionEntries().stream().filter(com -> com.getDimension().getNumber().equals("Process")).forEach(com -> {
                    com.getMember().setId(process.getLong("id"));
                    com.getMember().setNumber(process.getString("number"));
                    com.getMember().setName(process.getString("name"));
                });
                cacheAdjustModel(getAdjustModel());
                adjust = null;
                getModel().setDataChanged(false);
                getModel().setValue(sugarF7Key("bcm_processmembertree", "Process"), process);
                getModel().setDataChanged(false);
            }
        } else if ("number".equals(changesign)) {
            getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        } else if ("name".equals(changesign)) {
            getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        }
        // Linkage display fields and the multi-currency text are set by code (initTag,
        // viewDimensionInfo, buildOrgCache), so they do not mark the entry modified.
        if(!"linkagename".equals(changesign) && !"linkagenumber".equals(changesign) && !"multiplecurrencytext".equals(changesign)){
            this.setModifyStatus(true);
        }
    }

    private void bindCtrlMapping() {
        // f7MapFields holds ';'-separated field keys written by initPageViewPanel; each key
        // missing from the entity type is added as a base data field inside the header panel, with
        // the member entity taken from the key.
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {

                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), getModel(),getView());
            }

        }
    }

    private String unpackEntityNumber(String f7Key){
        // Drops the part after the last '_': "bcm_accountmembertree_account" gives
        // "bcm_accountmembertree".
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Resolves dynamic header field keys to controls. Keys ending in "process" reuse the
        // "process" control under the new key; keys ending in "entity" other than "entity" itself
        // reuse "org" with the merge-node org filter.
        String ctrlKey = e.getKey();
        if (ctrlKey.endsWith("process")) {
            BasedataEdit ed = (BasedataEdit) this.getControl("process");
            ed.setKey(ctrlKey);
            this.setPrcessDefaultFilter(ed, -1);
            ed.addBeforeF7SelectListener(this);
            e.setControl(ed);
        } else if (ctrlKey.endsWith("entity") && (!ctrlKey.equals("entity"))) {
            BasedataEdit ed = (BasedataEdit) this.getControl("org");
            ed.setKey(ctrlKey);
            setOrgFilter(ed, -1, "bcm_mergenode");
            ed.addBeforeF7SelectListener(this);
            e.setControl(ed);
        } else if (ctrlKey.startsWith("bcm_")) {
            // 维度成员F7控件
            String dimNum = splitDimNumByF7key(ctrlKey);
            // The dimension id comes from f7KeyValueMap (written by addF7Items) under the
            // lowercase dimension number; 0 means not found and throws.
            long dimId = 0L;
            Map<String, Object> f7map = SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            if (dimId == 0L) {
                throw new KDBizException("not found dimension number ->" + dimNum);
            }
            //真实的member对象
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimId, ctrlKey, this, false, SingleF7TypeEnum.LEAF);
            // 期间维度按场景过滤
            if ("bcm_periodmembertree_period".equals(ctrlKey)) {
                DynamicObject scenarioDy = (DynamicObject)this.getModel().getValue("bcm_scenemembertree_scenario");
                if (null != scenarioDy){
                    //按场景预设搜索下期间
                    DimensionServiceHelper.hazySearch(this.getModelId(),scenarioDy.getLong("id"),sf7);
                }
            }

            if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)){
                //审计轨迹过滤
                QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
                qf.and("isleaf","=","1");
                qf.and("datasource","=","3");
                sf7.setCustomFilter(qf);

                QFilter[] filters = new QFilter[]{qf};
                // All leaf datasource-3 members plus their ancestors are passed, so the tree can
                // show their parents; the set removes the duplicates getALLParent adds.
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree","id,parent",filters);
                List<Long> idList = new ArrayList<>(10);
                if (null != data && data.size()>0){
                    for (int i = 0; i < data.size(); i++) {
                        getALLParent(idList,data.get(i));
                    }
                }
                Map<String,Object> customParam = new HashMap<>(16);
                // 去重处理
                Set<Long> result = new HashSet<>(idList);
                customParam.put("fifterId", new ArrayList<>(result));
                customParam.put("ifFifterDataSource", "true");
                sf7.setCustomData(customParam);
            } else if (!"Entity".equalsIgnoreCase(dimNum)) {
                // Every dimension except Entity and Audit Trail excludes members with shared storage.
                sf7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
            }
            e.setControl(sf7);
        }
    }

    /**
     * Handles the data returned by the dialogs opened from this page, including the
     * member F7 dialogs of the spread cells.
     *
     * @param evt event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Org and process picker results: list selections become "name|number", a base data object
        // its id. The value goes to the sheet's selected start cell under the column's entitysign,
        // and afterF7ValueChanged then updates account-mapped columns.
        if (actionId.endsWith("process") || actionId.endsWith("entity") || actionId.equals("org")) {
            if (ObjectUtils.isEmpty(evt.getReturnData())) {
                return;
            }

            setModifyStatus(true);// record data editing
            String input;
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + '|' + rows.getNumber();
            } else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getString("id");
            }

            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();

            String entitysign = getEffectiveSheet().getCell(0, col).getUserObject("entitysign").toString();

            Cell selectCell = getEffectiveSheet().getCell(row, col);

            handleUpdateDimensionValueEvent(selectCell, entitysign, input);

            // reset relative column value
            afterF7ValueChanged(selectCell);
            doAfterSpreadEventHandle(false);

        } else if ("btn_copy".equals(actionId)) {
            // Copy reports success only when the dialog returns the string "true".
            String isSure = evt.getReturnData() == null ? "false" : (String) evt.getReturnData();
            if ("true".equals(isSure)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "RptAdjustOffsetPlugin_37", "fi-bcm-formplugin", new Object[]{}));
            }
        } else if ("btn_cvtcurrencyset".equals(actionId)) {
            DynamicObject foreignCurrency = (DynamicObject) evt.getReturnData();
            if (foreignCurrency != null) {
                // A before-conversion currency chosen without a multi-currency configuration gives
                // a notice and changes nothing.
                if (!isExistMultipleCurrencyConfig()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法在分录折算币别设置中，通过表所属组织和业务类型找到对应的币别。", "RptAdjustOffsetPlugin_38", "fi-bcm-formplugin", new Object[]{}) );
                    return;
                }
                getAdjustModel().setCvtBeforeCurrencyId(foreignCurrency.getLong("id"));
                String cvtCurrNum = getCvtCurrencyNum();
                setColumnVisble();
                Sheet sheet = getEffectiveSheet();
                List<Integer> effectiveRows = new ArrayList<>(10);
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int accountIndex = indexmap.get("Account");
                int entryRowTypeIndex = indexmap.get("entryrowtype");
                boolean isLinkPage = isLinkPage();
                int entrySourceIndex = indexmap.get("entrysource");

                // Rows with a non-zero entry row type end a block: rates for rows collected so far
                // are written and totals updated, then collection restarts. Example: data rows
                // 1-2, type row 3, data rows 4-5 handle [1,2] at row 3 and [4,5] after the loop.
                // Link pages skip source "3" rows.
                for (int i = 1; i < sheet.getMaxRowCount(); i++) {
                    if (isLinkPage) {
                        String rowEntrySource = String.valueOf(sheet.getCell(i, entrySourceIndex).getValue());
                        if ("3".equals(rowEntrySource)) {
                            continue;
                        }
                    }
                    Object membid = sheet.getCell(i, accountIndex).getUserObject("membid");//表身行
                    Object entryRowValue = sheet.getCell(i, entryRowTypeIndex).getValue();
                    if (entryRowValue != null && !"0".equals(String.valueOf(entryRowValue))) {//表头行
                        Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                        getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate);
                        rateSethandle(row2Rate, sheet, null);
                        if (isMultipleCurrency()) {
                            AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"), cvtCurrNum, getClientViewProxy(), "adjustreport");
                        }
                        calMoney();
                        effectiveRows.clear();
                    } else if (membid != null) {
                        effectiveRows.add(i);
                    }
                }
                AdjustModelUtil.setCvtBeforeColText(sheet, createOrGetIndexMap(), foreignCurrency.getString("name"), getPageCache().get("currencyName"), getClientViewProxy(), "adjustreport");
                // Rows after the last block end are handled here; none means nothing more to do.
                if (effectiveRows.size() == 0) {
                    return;
                }
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate);
                rateSethandle(row2Rate, sheet, null);
                if (isMultipleCurrency()) {
                    AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"), cvtCurrNum, getClientViewProxy(), "adjustreport");
                }
                calMoney();
            }
        } else if ("btn_modifyrate".equals(actionId)) {//modify rate
            String rateNumber = (String) evt.getReturnData();
            if (rateNumber != null) {
                // Selected rows are read from the serialized "spread_selectrows" cache entry;
                // computed rows are skipped.
                String selectRowsStr = getPageCache().get("spread_selectrows");
                if (selectRowsStr != null) {
                    Map<String, Integer> indexMap = createOrGetIndexMap();
                    List<Integer> selectRows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(selectRowsStr);
                    Map<Integer, String> row2Rate = new HashMap<>(16);
                    Sheet sheet = getEffectiveSheet();
                    List<Long> accountIds = new ArrayList<>(10);
                    int entryRowTypeIndex = indexMap.get("entryrowtype");
                    for (Integer row : selectRows) {
                        Object entryRowValue = sheet.getCell(row, entryRowTypeIndex).getValue();
                        if (entryRowValue != null) {
                            continue;
                        }
                        // SuitRate maps each row to its account id first; the account's exchange
                        // setting then picks the rate type: "1" ClosingRate, "2" AverageRate, "3"
                        // UserdefinedRate, anything else "1". Rows without an account are dropped.
                        if ("SuitRate".equals(rateNumber)) {//set suit case
                            Integer accountIndex = indexMap.get("Account");
                            Long accountId = (Long) sheet.getCell(row, accountIndex).getUserObject("membid");
                            if (accountId != null) {
                                accountIds.add(accountId);
                                row2Rate.put(row, accountId.toString());
                            }
                        } else {
                            row2Rate.put(row, rateNumber);
                        }
                    }
                    if (!accountIds.isEmpty()) {
                        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "exchange", new QFBuilder("id", "in", accountIds.toArray(new Long[]{})).toArray());
                        Map<Integer, String> row2SuitRate = new HashMap<>(16);
                        row2Rate.forEach((row1, rate) -> {
                            String exchange = accounts.get(Long.parseLong(rate)).getString("exchange");
                            switch (exchange) {
                                case "1":
                                    row2SuitRate.put(row1, "ClosingRate");
                                    break;
                                case "2":
                                    row2SuitRate.put(row1, "AverageRate");
                                    break;
                                case "3":
                                    row2SuitRate.put(row1, "UserdefinedRate");
                                    break;
                                default:
                                    row2SuitRate.put(row1, "1");
                                    break;
                            }
                        });
                        row2Rate = row2SuitRate;
                    }
                    // The modifyrate flag makes rateSethandle use merge-org rates and skip
                    // entry-level rules; it is removed right after.
                    getPageCache().put("modifyrate", String.valueOf(true));
                    rateSethandle(row2Rate, sheet, null);
                    getPageCache().remove("modifyrate");
                }
            }
        } else if ("btn_sharesetting".equals(actionId)) {
            showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {
            openShareAdjustPage(evt);
        } else if ("saveAsTmp".equals(actionId)) {
            // Saving as template opens the common page in a new tab with the chosen template, the
            // serialized sheet and model, and maxgroup 0.
            if (evt.getReturnData() != null) {
                DynamicObject obj = (DynamicObject) evt.getReturnData();
                FormShowParameter fs = new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model", getModelId());
                fs.setCustomParam("maxgroup", 0);
                fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(getAdjustModel()));
                fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fs);
            }
        } else if ("dim_setting".equals(actionId)) {
            // After a layout change the sheet is rebuilt and member texts redrawn; after a style
            // change the returned map is applied and permission styles redone.
            dealDimSetting(evt);
            refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", null);
        } else if ("setstyle".equals(actionId)) {
            Map<String, Object> reData = (Map<String, Object>) evt.getReturnData();
            refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", reData);
            refreshSheetPermStyle();
        }
    }

    /**
     * DIM_SETTING stays set while the page reloads so propertyChanged ignores the currency changes
     * it causes; the other-currency map is cleared and the template page reloaded.
     */
    private void dealDimSetting(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            // 设置为编辑模板调用
            getPageCache().put("DIM_SETTING", "dimsetting");
            AdjustModel oldAdjustModel = getAdjustModel();
            Sheet oldSheet = getEffectiveSheet();
            getPageCache().put("otherCurrencyMap", null);
            // 批量加载新的表样 赋值和样式处理
            batchLoadAfterDimSettingSheet(oldAdjustModel, oldSheet, (AdjustModel) evt.getReturnData());
            this.showFromView("bottom_template", "bcm_adjustoffset_template");
            getPageCache().remove("DIM_SETTING");
        }
    }

    /*
     * 维度设置之后，重新加载页面表样，并给对应的单元格赋值
     */
    protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel) {
        // Common dimension members of the old model, keyed by dimension number (merge node under
        // "bcm_mergenode"), with 0 for empty members.
        Map<String, Long> oldComMap = new HashMap(16);
        oldAdjustModel.getCommDimensionEntries().stream().forEach(p -> {
            oldComMap.put(p.getNumber().equals("bcm_mergenode") ? "bcm_mergenode" : p.getDimension().getNumber(), p.getMember() == null ? 0L : p.getMember().getId());
        });

        int maxRow = oldSheet.getMaxRowCount();
        List<Integer> effectRows = getEffectRows();

        // Non-empty old rows are remembered; only these get common members copied into new sheet
        // columns.
        for (int i = 1; i <= maxRow; i++) {
            if (!isEmptyRow(i)) {
                effectRows.add(i);
            }
        }
        // The new model replaces the current one with cached spread, JSON and data dropped, so
        // initPage builds a fresh sheet for the new layout.
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        this.adjust = newAdjustModel;
        this.spread = null;
        this.indexMap = null;
        getPageCache().remove(KEY_SPREAD_MODEL);
        initPage();
        // 取新旧表样中较大的最大行，避免新表样比旧表样小，导致数据丢失
        maxRow = Math.max(maxRow, getEffectiveSheet().getMaxRowCount());
        LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        indexMap = createOrGetIndexMap();
        Map<String, Integer> oldIndexMap = AdjustModelUtil.createOrGetIndexMap(oldSheet);
        oldIndexMap.remove("Currency");
        // Merge node, Entity and Account are written first, then all other new columns; Currency
        // is never copied.
        Set<String> newCol = new LinkedHashSet(16);
        if (indexMap.containsKey("bcm_mergenode")) {
            newCol.add("bcm_mergenode");
        }
        newCol.add("Entity");
        newCol.add("Account");
        newCol.addAll(indexMap.keySet());
        // 给行赋值
        for (int row = 1; row <= maxRow; row++) {
            for (String col : newCol) {
                if ("Currency".equals(col)) {
                    continue;
                }
                // 公共维度取旧表样的成员，其余取旧分录的值
                Cell cell = getEffectiveSheet().getCell(row, indexMap.get(col));
                // A column that was a common dimension before gets the old member id on non-empty
                // rows; other columns take the old row's value when the old sheet had that column;
                // everything else is cleared. Example: a dimension moved from header to sheet
                // fills each old data row with the old header member.
                if (effectRows.contains(row) && oldComMap.containsKey(col)) {
                    cell.setValue(oldComMap.get(col));
                } else if (entryList.containsKey(row + "") && oldIndexMap.containsKey(col)) {
                    if (entryList.get(row + "").get(col) instanceof BigDecimal) {
                        AdjustModelUtil.setBigDecimalValue(cell, (BigDecimal) entryList.get(row + "").get(col));
                    } else {
                        cell.setValue(entryList.get(row + "").get(col));
                    }

                } else {
                    cell.setValue(null);
                }
                // Group number, sequence and entry source are stored without update events; other
                // cells fire them and get currency scale formatting.
                if ("groupnum".equals(col) || "dseq".equals(col) || "entrysource".equals(col)) {
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
                    continue;
                }
                handleUpdateValueEvent(cell);
                handleCurrencyScale(cell);
            }
        }
        doAfterSpreadEventHandle(false);
        // 在更改相关维度时，可能存在合并主体发生改变，此时需要重置合并主体
        Optional<CommDimensionEntry> op = adjust.getCommDimensionEntries().stream().filter(comEntry -> comEntry.getNumber().equals("bcm_mergenode")).findFirst();

        // If the layout changed the merge node, the model and the entity field follow it before
        // both models are cached.
        if (op.isPresent() && adjust.getMergeId() != op.get().getMember().getId()) {
            adjust.setMergeId(op.get().getMember().getId());
            getModel().setValue("entity", op.get().getMember().getId());
        }
        // 缓存模型
        cacheAdjustModel(adjust);
        cacheSpreadModel();
    }


    /**
     * spread 单元格F7，过滤成员
     *
     * @param args    F7入参
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Serves typeahead lookups in a sheet cell: builds a filter from the column's dimension
        // and row, then asks SpreadUtils for at most 10 matches.
        Cell header = getHeader(args.getC());
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        IDimension dimension = header.getDimensions().get(0);
        String number = dimension.getNumber();
        String entitysign = (String) header.getUserObject("entitysign");
        QFilter filtdetail = new QFilter("1", "=", Integer.valueOf(1));
        if (!entitysign.equals("bcm_entitymembertree") && !entitysign.equals("bcm_mergenode")) {
            // 单元格F7 弹窗除去共享实体
            filtdetail.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
        }
        String yearNum = null;
        String periodId = null;
        // Org columns use the same scope filter as the picker and are searched in the entity tree,
        // merge-node columns included.
        if (entitysign.equals("bcm_entitymembertree") || entitysign.equals("bcm_mergenode")) {
            // 过滤数据范围
            for (QFilter qf : getOrgFilterList(parseOrgScope(), args.getR(), entitysign)) {
                filtdetail.and(qf);
            }
            entitysign = "bcm_entitymembertree";
        } else if (entitysign.equals("bcm_processmembertree")) {
            // Process lookups are narrowed only when the page has an opentype: report-only,
            // non-report, or the open type's processes, according to ifProcessOnlyIRpt for the
            // row.
            String value = (String) getFormCustomParam("opentype");
            if (value != null) {
                Boolean isonlyirpt = ifProcessOnlyIRpt(args.getR());
                if (isonlyirpt != null) {
                    if (isonlyirpt) {
                        filtdetail.and(new QFilter("number", "in", AdjustTypeEnum.RPTLEAF.getNumbers().toArray()));// 只有报表之间
                    } else {
                        filtdetail.and(new QFilter("number", "in", AdjustTypeEnum.RPTNOLEAF.getNumbers().toArray()));// 除报表之间
                    }
                } else {
                    QFilter filter = new QFilter("number", "in", AdjustTypeEnum.getAdjustTypeByVal(value).getNumbers().toArray());
                    filtdetail.and(filter);
                }
            }
        } else if (entitysign.equals("bcm_accountmembertree")) {
            // 科目过滤年份和期间有数据内容
            DynamicObject tempFy = (DynamicObject) getModel().getValue("bcm_fymembertree_year");
            // Year number and period id go to the lookup only when those header fields are set.
            if (tempFy != null) {
                yearNum = tempFy.getString("number");
            }
            DynamicObject tempPeriod = (DynamicObject) getModel().getValue("bcm_periodmembertree_period");
            if (tempPeriod != null) {
                periodId = tempPeriod.getString("id");
            }
        } else if (entitysign.equals("bcm_audittrialmembertree")) {
            QFilter qf = new QFilter("datasource", "=", "3");
            qf.and("isleaf", "=", "1");
            qf.and("model", "=", getModelId());
            filtdetail.and(qf);
        } else if (entitysign.equals("bcm_currencymembertree")) {
            // Currency lookups show leaf members except EC and DC.
            QFilter qf = new QFilter("isleaf", "=", "1");
            qf.and("number", "not in", new String[]{"EC", "DC"});
            filtdetail.and(qf);
        } else {// 过滤非末级成员
            filtdetail.and(new QFilter("isleaf", "=", "1"));// isleaf 1 true
        }
        // 自定义过滤参数
        spreadF7LookUpDataFilter(filtdetail, args);
        args.setCountEnd(10);// 设置过滤请求的行数
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "adjustreport", entitysign, number, args,
                getModelId(), filtdetail, yearNum, periodId, true);
    }

    /**
     * opens the returned share adjustment when it is not the current one
     *
     * @param evt event
     */
    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Opens the chosen adjustment only when it differs from the current one; the return value
        // is expected to be a Long.
        if (returnData != null && ((Long) returnData).longValue() != getAdjustModel().getId()) {
            new OpenAdjustPage(returnData).openPage();
        }
    }

    /**
     * shows the operation result of the share setting
     *
     * @param evt event
     */
    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", getView(), null);
        }
    }

	/**
	 * 按传入行列集合维护汇率，无集合维护所有
	 * @param row2Rate 行号 -》 汇率编码
	 * @param effectiveSheet 页面 sheet 
	 * @param fillColIndexSet 要填写汇率的单元列表  "rowindex_colindex"
	 */
	private void rateSethandle(Map<Integer, String> row2Rate, Sheet effectiveSheet, Set<String> fillColIndexSet) {
		// Writes rate cells for the given rows and recalculates converted amounts. For each row
		// and each target currency (main first, then extra currencies in multi-currency mode) it
		// finds the rate column, skips cells outside fillColIndexSet when one is given, and
		// derives the rate.
		List<String> dimensionNumList = DimensionServiceHelper.getDimensionNumListByModel(this.getModelId());
		IPageCache pageCache = getPageCache();
		String srcCurrencyNum = getSrcCurrencyNum(pageCache);
		String cvtCurrNum = getCvtCurrencyNum();
		Long sourceCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		long modelId = this.getModelId();
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		boolean notExistRate = false;
		boolean existPartRate = false;
		// A manual rate change (modifyrate present) uses merge-org rates.
		boolean isFromModifyRate = pageCache.get("modifyrate") == null ? false : true;
		Map<String, RateModel> orgRateModel = new HashMap<>(16);
		try {
			Map<String, Integer> indexmap = this.createOrGetIndexMap();
			boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(getModelId());
			RateModel rateModel = null;
			BigDecimal rateAnnexed = null ;
			Map acctTypeAndChangeWay = null;
			Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter = null;
			Map<String, Pair<Long, String>> yearAndScenAndPeriod = getYearAndScenAndPeriod();
			// Entry-level rates outside a manual change need account types, change ways and
			// user-defined groups, loaded once for all rows.
			if(!isFromModifyRate && isEntryExchangeRate ) {
				//取分录行汇率时，从分录中取科目和变动方式
				acctTypeAndChangeWay = getAccAndChange(row2Rate, effectiveSheet, indexmap);
				seqUserDefGroupNotFilter = RptAdjustEntryCopyHelper.getSeqGroupNotFilter(modelId, yearAndScenAndPeriod);
			}
			
			
			List<String> cvtCurrencyNumbers = getCvtCurrencyNumberList(cvtCurrNum);
			for(Map.Entry<Integer, String> entry : row2Rate.entrySet()) {

				for(String cvtCurrencyNumber : cvtCurrencyNumbers){
					Integer rowIndex = entry.getKey();
					String rateNumber = entry.getValue();
					String realCvtCurrencyNumber = resloveRowCurrency(rowIndex, cvtCurrencyNumber).p2;
					int orgCol = indexmap.get("Entity");
					int col = indexmap.get("rate");
					if( !cvtCurrNum.equals(cvtCurrencyNumber)){
						col = indexmap.get(getCvtColumnKey("rate", cvtCurrencyNumber));
					}

					// 不填写未勾选的行
					if(fillColIndexSet != null && !fillColIndexSet.contains(rowIndex + "_" + col))continue;

					boolean isMultiply = true;
					BigDecimal rateValue = BigDecimal.ZERO;
					realCvtCurrencyNumber = resloveRowCurrency(rowIndex, realCvtCurrencyNumber).p2;
					// In multi-currency mode a target equal to the source currency gets rate 1
					// without a lookup.
					if(isMultipleCurrency() && srcCurrencyNum.equals(realCvtCurrencyNumber)){
						rateValue = BigDecimal.ONE;
					}else {
						Cell orgCell = effectiveSheet.getCell(rowIndex, orgCol);
						// Rows without an entity member are skipped for this currency.
						if(orgCell == null || orgCell.getUserObject("membid") == null)continue;
						String orgId = String.valueOf(orgCell.getUserObject("membid"));
						// Rate tables are cached per row org and currency; the key uses the row's
						// org even when the merge org is queried, so rows of different orgs query
						// again.
						String orgRateModelKey = orgId + "_" + cvtCurrencyNumber;
						if(orgRateModel.containsKey(orgRateModelKey)) {
							rateModel = orgRateModel.get(orgRateModelKey);
						}else {
							//当取值取分录行汇率，则汇率种类取分录设置的汇率种类，否则取合并实体汇率
							if ( !isEntryExchangeRate  || isFromModifyRate ) {
								orgId = Long.toString(getAdjustModel().getMergeId());
							}

							try {
								// 获取对应汇率值
								rateModel = ExchangeQueryService.queryExchange(modelId, getAdjustModel().getScenarioId(),
										getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),Long.parseLong(orgId), srcCurrencyNum,
										realCvtCurrencyNumber);
							} catch (Exception e1) {
								// A failed lookup clears the cell, flags the missing-rate notice
								// and moves on.
								notExistRate = true;
								setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap,cvtCurrencyNumber, rowIndex, col);
								continue;
							}
							orgRateModel.put(orgRateModelKey, rateModel);
						}

						isMultiply = rateModel.isMultiply();
						// rateNumber is the rate code from row2Rate, such as ClosingRate.
						rateValue = rateModel.getRateByNumber(rateNumber);
						if(!isFromModifyRate && isEntryExchangeRate ) {

							int accCol = indexmap.get("Account");
							int changeCol = indexmap.get("ChangeType");
							Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
							Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);
							String orgNumber = null;
							// Entity cells without a member number fall back to the merge org's id
							// and number.
							if(orgCell.getUserObject("membnumber") == null) {
								orgId = Long.toString(getAdjustModel().getMergeId());
								QFilter filter = new QFilter("id", "=", orgId);
								DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[] {filter});
								orgNumber = member.getString("number");
							}else {
								orgNumber = String.valueOf(orgCell.getUserObject("membnumber"));
							}


							// Without account and change type members the row gets no rate for
							// this currency.
							if(accCell == null || changeCell == null || accCell.getUserObject("membnumber") == null || changeCell.getUserObject("membnumber") == null) {
								continue;
							}

							String accNumber = String.valueOf(accCell.getUserObject("membnumber"));
							String changeTypeNumber = String.valueOf(changeCell.getUserObject("membnumber"));
							//  获取成员维度范围
							Map<String, String[]> scopeMap = getScope(effectiveSheet, dimensionNumList, indexmap, rowIndex);

							//  获取可追溯汇率
							String rateAnnexedNumber = RptAdjustEntryCopyHelper.getConvertRateNumber4UserDef(modelId, yearAndScenAndPeriod, scopeMap,
									orgId, orgNumber, seqUserDefGroupNotFilter, sourceCurrencyId, srcCurrencyNum, Long.parseLong(getCvtCurrencyId(realCvtCurrencyNumber)), realCvtCurrencyNumber);

							// A traceable rate number from user-defined rules wins; "hasCvtNumber"
							// keeps the base rate, and an empty result falls back to the rate for
							// the account type and change way.
							if(!"hasCvtNumber".equals(rateAnnexedNumber) ) {
								if(StringUtils.isEmpty(rateAnnexedNumber) ) {
									try {
										//  获取科目变动方式汇率
										rateAnnexed = RptAdjustEntryCopyHelper.getAdaptiveRate(rateModel, acctTypeAndChangeWay, accNumber, changeTypeNumber);
									} catch (Exception e) {
										notExistRate = true;
										setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap,cvtCurrencyNumber, rowIndex, col);
										continue;
									}
								}else {
									rateAnnexed = rateModel.getRateByNumber(rateAnnexedNumber);
								}
								if(rateAnnexed != null) {
									rateValue = new BigDecimal( rateAnnexed.toString() );
								}
							}
						}
					}

					// A zero rate clears the cell and flags the notice.
					if(BigDecimal.ZERO.compareTo(rateValue) == 0){
						notExistRate = true;
						setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber, rowIndex, col);
						continue;
					}

					// 获取页面对应乘除方式的汇率
					BigDecimal rate = isMultiply ? rateValue : BigDecimal.ONE.divide(rateValue, 16, RoundingMode.HALF_UP);
					// Divide-style rates are stored as their inverse to 16 decimals, HALF_UP: a
					// rate of 8 becomes 0.125. The helper then recomputes the row's amounts, in
					// the extra currency's columns when it is not the main one.
					this.getAdjustSheetHandler().setCellValue(rowIndex, col , rate);
					AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues, rate, cvtCurrNum.equals(cvtCurrencyNumber) ?null:cvtCurrencyNumber);
				}

				
			}
			
		} catch (Exception e) {
			// Any other exception stops the loops, but values collected so far are still sent and
			// the notice shown.
			notExistRate = true;
		}
		// All queued cell values go to the client in one batch before totals are recalculated.
		this.mergeInvokeUpdateValueCommands( cellValues);
		this.calMoney();
		//刷新后再提示
		if (notExistRate) {
			String msg = ResManager.loadKDString("无相关汇率，请先在汇率管理中维护，或者直接输入汇率。","RptAdjustOffsetPlugin_39","fi-bcm-formplugin",new Object[] {});
			String partRateTip = ResManager.loadKDString("部分分录行的科目","RptAdjustOffsetPlugin_40","fi-bcm-formplugin",new Object[] {});
			if(existPartRate)
				msg = partRateTip + msg;
			this.getView().showTipNotification(msg);
		}
		
	}


	private void setNullRate( Sheet effectiveSheet, String cvtCurrNum, List<Map<String, Object>> cellValues,
			Map<String, Integer> indexmap, String cvtCurrencyNumber , Integer rowIndex, int col ) {
		// Only a cell holding a value is cleared; the cleared rate and recomputed amounts are sent
		// at once and the spread re-cached.
		Cell cell = effectiveSheet.getCell(rowIndex, col);
		if(cell.getValue() != null){
			AdjustModelUtil.setBigDecimalValue(cell, null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex,col,null));
			AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues, null, cvtCurrNum.equals(cvtCurrencyNumber) ?null:cvtCurrencyNumber);
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),"adjustreport", cellValues);
			cacheSpreadModel();
		}

	}


	private List<String> getCvtCurrencyNumberList(String cvtCurrencyNum) {
		// Main currency first; extra currencies come from column keys via getMultipleCurrency,
		// without repeating the main one.
		List<String> cvtCurrencyNumbers = new ArrayList<>(10);
		if(isMultipleCurrency()){
			cvtCurrencyNumbers.add(cvtCurrencyNum);
			List<DimMember> multipleCurrency = getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String cvtCurrNum = dimMember.getNumber();
				if( !cvtCurrencyNum.equals(cvtCurrNum) )cvtCurrencyNumbers.add(cvtCurrNum);
			}

		}else {
			cvtCurrencyNumbers.add(cvtCurrencyNum);
		}
		return cvtCurrencyNumbers;
	}


	private String getCvtColumnKey(String key, String cvtCurrencyNumber) {

		// "rate" and "USD" give "rate_USD", the key of that currency's rate column.
		return key + "_" + cvtCurrencyNumber;
	}


	/**
	 * 获取最终货币
	 */
	private String getCvtCurrencyNum() {
		// When the sheet has a Currency column the target is "EC"; otherwise the header currency's
		// number.
		Map<String, Integer> indexMap = this.createOrGetIndexMap();
		Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
		String cvtCurrencyNum;
		if( currIndex == null ) {
			DynamicObject curr = (DynamicObject) this.getModel().getValue("bcm_currencymembertree_currency");
			cvtCurrencyNum = curr.getString("number");
		}else {
			cvtCurrencyNum = "EC";
		}
		return cvtCurrencyNum;
	}

	private String getCvtCurrencyId(String number) {
		// The id is cached per currency number, under the key "<number>_id".
		String cvtCurrencyId = getPageCache().get(number + "_id");
		if (cvtCurrencyId == null) {
			QFilter idFilter = new QFilter("number", "=", number);
			QFilter modelFilter = new QFilter("model", "=", getModelId());
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id",
					new QFilter[] { idFilter, modelFilter });
			cvtCurrencyId = currency.getString("id");
			getPageCache().put(number + "_id", cvtCurrencyId);
		}
		return cvtCurrencyId;
	}

	private String getSrcCurrencyNum(IPageCache pageCache) {
		// Number of the before-conversion currency, found in the model's member cache by id.
		return MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById( getAdjustModel().getModelId() )
				, getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
	}

	/**
	 *  弹出F7选择框表头组织过滤共享成员
	 * @param event
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String key = event.getProperty().getName();
		if(key.startsWith("bcm_")) {
			// Header dimension fields cannot change while the sheet has content: the picker is
			// canceled with a notice.
			if(!ifComCanChange()){
				this.getView().showTipNotification(ResManager.loadKDString("表格有内容，不允许修改通用维度。","RptAdjustOffsetPlugin_41","fi-bcm-formplugin",new Object[] {}));
				event.setCancel(true);
				return;
			}
		}

		FormShowParameter formShowParameter = event.getFormShowParameter();
		// Process pickers report back through closedCallBack under the field key; the caption
		// names the open type.
		if (key.endsWith("process")) {
			// 过程成员
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCaption(String.format(ResManager.loadKDString("过程成员-%s","RptAdjustOffsetPlugin_42","fi-bcm-formplugin",new Object[] {}),AdjustTypeEnum.getAdjustTypeByVal((String) getFormCustomParam("opentype")).getName()));

		} else if (key.equals("entity")) {
			// The merge entity cannot change once an Entity common member is set or the sheet has
			// content; both cases throw.
			for (CommDimensionEntry dimEntry : this.getAdjustModel().getCommDimensionEntries()) {
				if (DimTypesEnum.ENTITY.getNumber().equals(dimEntry.getDimension().getNumber()) && dimEntry.getMember() != null) {
					throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。","RptAdjustOffsetPlugin_43","fi-bcm-formplugin",new Object[] {}));
				}
			}
			if(!ifComCanChange()){
				throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。","RptAdjustOffsetPlugin_43","fi-bcm-formplugin",new Object[] {}));
			}
		} else if (key.endsWith("entity") || key.equals("org") ) {
			// 组织成员
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			// Org pickers also report back by key, get the model and scheme and ask for distinct
			// numbers.
			FormShowParameter showParameter = formShowParameter;
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCaption(ResManager.loadKDString("组织成员-","RptAdjustOffsetPlugin_44","fi-bcm-formplugin",new Object[] {}));
			showParameter.setCustomParam("modelId", this.getModelId());
			DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
			if( cslScheme != null )showParameter.setCustomParam("cslscheme" ,cslScheme.getLong("id"));
			showParameter.setCustomParam("isAdjustOrg","1");
			showParameter.setCustomParam("needDistinctNumber", "true");
		} else if (key.endsWith("period")) {
			// Period pickers check the scenario setup and are filtered by the scenario's periods.
			DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario");
			DimensionServiceHelper.checkSPConfig(true,scenarioDy,this.getModelId(),this.getModel(),"bcm_periodmembertree_period");
			DimensionServiceHelper.buildPeriodFilter(this.getModelId(), scenarioDy.getLong("id"), formShowParameter);
		} else if(!"permclass".equals(key)){
			// Every other picker except permclass hides shared-storage members.
			formShowParameter.setCaption(ResManager.loadKDString("成员选择","RptAdjustOffsetPlugin_4","fi-bcm-formplugin",new Object[] {}));
			if (event.getCustomQFilters() == null) {
				event.setCustomQFilters(new ArrayList<QFilter>());
			}
			event.getCustomQFilters().add(new QFilter("storagetype","!=", StorageTypeEnum.SHARE.index));
		}

		// Rule and user-defined dimension pickers also filter on the control itself; user-defined
		// ones are limited to this model and dimension number.
		if(key.startsWith("bcm_rulemembertree")){
			BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7)this.getControl(key);
			bdEdit.getQFilters().add(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));

			if(formShowParameter instanceof ListShowParameter){
				((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));
			}
		}

		if(key.startsWith("bcm_userdefinedmembertree")){
			String number = splitDimNumByF7key(key);
			BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7)event.getSource();
			bdEdit.getQFilters().add(new QFilter("model","=",getAdjustModel().getModelId()));
			bdEdit.getQFilters().add(new QFilter("dimension.number","=", number));
			bdEdit.getQFilters().add(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));
		}


		//按权限过滤模板目录
		if(key.equalsIgnoreCase("templatecatalog")){
			// Template catalogs: model members of catalog type "3" or top level, and for
			// non-admins only ids permitted by the permission cache; no permitted ids gives the
			// always-false filter 1=0.
			PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
			QFilter model = new QFilter("model", "=", this.getModelId());
			QFilter catalogFilter = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);

			//判断若是管理员则不加权限过滤
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
			QFilter finalFilters = model.and(catalogFilter);
			if(!isAdmin){
				Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, parent.id", finalFilters.toArray(), "level");
				Set<Long> ids = PermClassCache.getPermissionIds(this.getPageCache(), maps.values());
				if(CollectionUtils.isEmpty(ids)){
					finalFilters.and("1","=",0);
				}else{
					finalFilters.and("id" , "in" ,ids);
				}
			}
			event.setCustomQFilters(Collections.singletonList(finalFilters));
		}

		if("permclass".equalsIgnoreCase(key)){
			// Permission classes are limited to the model passed in the form parameters.
			QFilter modelFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
			if(formShowParameter instanceof ListShowParameter){
				((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(modelFilter);
			}
		}

		if("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)){
			// Audit-trail pickers show leaf datasource-3 members of this model without shared
			// storage.
			QFilter auditFilter = new QFilter("model","=",this.getAdjustModel().getModelId());
			auditFilter.and("isleaf","=","1");
			auditFilter.and("datasource","=","3");
			auditFilter.and(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));

			if (event.getCustomQFilters() == null) {
				event.setCustomQFilters(new ArrayList<QFilter>());
			}

			event.getCustomQFilters().add(auditFilter);
		}
	}

	@Override
	protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs e) {
		// 添加前置自定义过滤条件
		Cell cell = getHeader(e.getC());
		if(cell.getDimensions().size() == 0){
			// 如果表头没有维度则不处理
			return;
		}
		// Dimensions mapped from accounts are narrowed to the ids mapped for this row's account;
		// accounts show only non-calculated members.
		String dimNumber = (cell.getDimensions().get(0)).getNumber();
		String entitysign = (String) cell.getUserObject("entitysign");
		// 处理默认条件
		if (AccountMemberUtil.dimMapEntityIds.contains(entitysign)) {

			int row = e.getR();

			QFilter qFilter = getDimMapFilter(dimNumber, row);

			if (qFilter != null) {
				filter.and(qFilter);
			}
		} else if("bcm_accountmembertree".equals(entitysign)){
			// 仅查询非计算项
			filter.and(new QFilter("iscaltype", "=", false));
		}
	}

	@Override
	protected void afterSetSpreadF7Item(Cell cell) {
		this.accDimChanged(cell);
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent evt) {
		// Only single-member pickers whose original value is a dimension object are adjusted.
		Object source = evt.getSource();
		if(!(source instanceof BasedataEditSingleMemberF7)){
			// 仅处理单成员F7
			return;
		}
		
		Object orgVal = evt.getOriginalValue();
		if(!(orgVal instanceof DynamicObject)){
			return;
		}
		DynamicObject dimByDyn = (DynamicObject) orgVal;
		String dimNumber = dimByDyn.getString("number");
		if("Account".equals(dimNumber)){
			BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
			// 设置过滤条件 1.仅显示非共享成员 2.仅显示非计算科目（计算科目不允许进行调整比对）
			f7.setCustomFilter(QFilter.of(" isleaf = '0' or iscaltype = '0'").and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index)));
		} else if("Currency".equals(dimNumber)){
			BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
			// 设置过滤条件 排除EC、DC币种
			f7.setCustomFilter(new QFilter("number", "not in", new String[] { "EC", "DC" }));
		} else {
			// Other dimensions mapped from accounts, or with a mapped field, get the row account's
			// member ids; Intercompany adds a leaf-only condition.
			String fieldmapped = dimByDyn.getString("fieldmapped");
			if (AccountMemberUtil.dimMapNumbers.contains(dimNumber)
					|| !StringUtils.isEmpty(fieldmapped)) {
				BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;

				int row = evt.getRow();
				QFilter qFilter = getDimMapFilter(dimNumber, row);

				if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)){
					// 内部往来维度仅显示明细成员
					if(qFilter == null){
						qFilter = new QFilter("isleaf", "=", "1");
					}else{
						qFilter.and("isleaf", "=", "1");
					}
				}
				
				if (qFilter != null) {
					f7.setCustomFilter(qFilter);
				}
			}
		}
	}

	/**
	 * Reads the row's account member and its cached dimension mapping; returns an id filter, or
	 * null when the row has no account cell or the dimension is not mapped.
	 */
	private QFilter getDimMapFilter(String dimNumber, int row) {
		QFilter qFilter = null;
		// 获取对应的行科目和映射
		Cell header = this.getHeaderBySignAndRow("bcm_accountmembertree",
				row);
		if (header != null) {
			UserObject userObject = header.getUserObject();
			Long membid = (Long) userObject.get("membid");
			long modelId = this.getModelId();
			// 获取映射的维度值
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil
					.getAccountDimValMapWithCache(membid, modelId, getPageCache());
			Collection<Long> dimIds = accountDimValMap.get(dimNumber);

			if (dimIds != null) {
				qFilter = new QFilter("id", "in", dimIds);
			}
		}
		return qFilter;
	}

	@Override
	protected void afterF7ValueChanged(Cell c) {
		// An F7 change marks the page modified, then account-mapped columns are updated.
		setModifyStatus(true);
		this.accDimChanged(c);
	}
	
	/**
	 * When the account changes, every header column with a dimension mapped from that account has
	 * its cell updated; the row is marked dirty in all cases.
	 */
	private void accDimChanged(Cell c){
		UserObject userObject = c.getUserObject();
		String entitysign = (String) userObject.get("entitysign");
		if("bcm_accountmembertree".equals(entitysign)){
			Long accId = (Long) userObject.get("membid");
			// 获取科目维度上映射值
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil
					.getAccountDimValMapWithCache(accId, this.getModelId(),getPageCache());

			Sheet sheet = getEffectiveSheet();
			int maxCol = sheet.getMaxColumnCount();
			int row = c.getRow();
			for (int col = 0; col < maxCol; col++) {
				Cell headCell = sheet.getCell(0, col);
				String entityId = (String)headCell.getUserObject("entitysign");
				
				if(entityId == null){
					continue;
				}
				
				List<IDimension> dimensions = headCell.getDimensions();
				if (dimensions == null || dimensions.size() <= 0) {
					continue;
				} else {
					IDimension dimension = headCell.getDimension(0);
					String number = dimension.getNumber();
					Collection<Long> dimIds = accountDimValMap.get(number);
					if (dimIds != null) {
						Cell dimCell = sheet.getCell(row, col);
						this.updateCell(dimension, dimCell, entityId, dimIds);
					}
				}
			}
		}
		
		addChangeDataSign(c.getRow());
	}

	/**
	 * 更新单元格
	 *
	 * @param dimension
	 * @param cell
	 * @param entityId
	 * @param dimId
	 */
	private void updateCell(IDimension dimension, Cell cell, String entityId, Collection<Long> dimId) {
		// Exactly one leaf member among the mapped ids fills the cell with it. Display follows
		// bcm_spreadstyle: only number, only name, or "name|number" otherwise, including when no
		// style row exists. Example: a mapping to member P1 named Prod shows "Prod|P1" by default.
		QFilter idFilter = new QFilter("id", "in", dimId);
		QFilter leafFiler = new QFilter("isleaf", "=", "1");
		DynamicObjectCollection dync = QueryServiceHelper.query(entityId, "id,name,number,isleaf",
				new QFilter[] { idFilter, leafFiler });
		// 获取单元格样式
		DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
				new QFilter[] { new QFilter("model", "=", this.getModelId()),
						new QFilter("dimension.number", "=", dimension.getNumber()) });
		// 对应的样式
		boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
		boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");

		if (dync.size() == 1) {
			DynamicObject dyn = dync.get(0);
			DimMember member = new DimMember(dyn.getString("name"), dyn.getString("number"), null, dimension);
			cell.clearMembersOfUserObject();
			cell.getDimensions().clear();
			cell.addDim2UserObject(member);
			cell.setUserObject("membid", dyn.get("id"));
			cell.setUserObject("membnumber", dyn.get("number"));
			cell.setUserObject("membname", dyn.get("name"));
			cell.setUserObject("isleaf", dyn.get("isleaf"));
			cell.setUserObject("entitysign", entityId);

			if (isshownumber && !isshowname)
				cell.setValue(cell.getUserObject("membnumber"));
			else if (isshowname && !isshownumber)
				cell.setValue(cell.getUserObject("membname"));
			else if (isshowname && isshownumber)
				cell.setValue(cell.getUserObject("membname") + "|"
						+ cell.getUserObject("membnumber"));
			else
				cell.setValue(cell.getUserObject("membname") + "|"
						+ cell.getUserObject("membnumber"));

			mergeInvokeUpdateValueCommands(Lists.newArrayList(
					AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
		} else if (cell != null && cell.getUserObject() != null) {
			UserObject userObject = cell.getUserObject();
			Long membid = (Long) userObject.get("membid");
			// With zero or several candidates, a cell whose member is not among the mapped ids is
			// cleared on server and client.
			if (!dimId.contains(membid)) {
				cell.clearMembersOfUserObject();
				cell.getDimensions().clear();
				AdjustModelUtil.setBigDecimalValue(cell, null);
				mergeInvokeUpdateValueCommands(Lists.newArrayList(
						AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			}
		}
	}

	/**
	 * 初始化页面过滤条件区
	 */
	private void initPageViewPanel() {
		// 创建容器
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		// Rebuilds the header filter panel from the model's common dimensions and records the bcm_
		// field keys ';'-joined without a trailing separator, e.g. "bcm_a_x;bcm_b_y", for
		// bindCtrlMapping.
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0); // 面板高度自适应内容区
		addF7Items((ContainerAp) fieldsetpanelap, this.getAdjustModel(), false);
		this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
		StringBuilder sb = new StringBuilder();
		// 收集F7字段
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (ap.getKey().startsWith("bcm_")) {
				sb.append(ap.getKey()).append(';');
			}
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		this.getPageCache().put("f7MapFields", sb.toString());
		this.getView().updateView("fieldsetpanelap");
	}

	/**
	 * 初始化维度默认值
	 */
	private void initDefaultFirstMemberFromModel() {
		/** 对维度成员进行赋默认值 */
		boolean check = true;
		// Writes each common entry's default member into its header field. Intercompany is skipped
		// when disabled for the model, and the merge node always.
		for (CommDimensionEntry e : this.getAdjustModel().getCommDimensionEntries()) {
			/** 1.如果维度为内部单位，且内部单位启用开关为否则，则跳过 2.如果是合并节点则跳过 */
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
					&& !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())
					|| "bcm_mergenode".equals(e.getNumber())) {
				continue;
			}
			String entityNum = e.getDimension().getMemberEntityNumber();
			if (e.getMember() != null) {
				IDNumberTreeNode tree = MemberReader.findMemberById(this.getAdjustModel().getModelId(), entityNum,
						e.getMember().getId());
				// A non-leaf default is dropped and reported through the error catcher, shown by
				// afterCollectError.
				if (!tree.isLeaf()) {
					e.setMember(null);
					getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("维度%s设置的维度默认值为非明细节点，需设置明细节点为默认值。", "RptAdjustOffsetPlugin_45", "fi-bcm-formplugin", new Object[0]), e.getDimension().getNumber()));
					continue;
				}
				// 非实体维度的共享节点取其基础节点
				if (tree.isShare() && !"bcm_entitymembertree".equals(entityNum)) {
					tree = tree.getBaseTreeNode();
				}
				DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
				memberDyna.set("id", tree.getId());
				memberDyna.set("number", tree.getNumber());
				memberDyna.set("name", tree.getName());
				this.getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
			}
		}
		afterCollectError();
	}

	/**
	 * 添加F7维度字段
	 *
	 * @param pageviewpanel
	 * @param amodel
	 */
	private void addF7Items(ContainerAp<Container> pageviewpanel, AdjustModel amodel, boolean locked) {
		// Adds one base data field per shown common dimension; keys are "<member
		// entity>_<dimension number>" in lowercase, and f7KeyValueMap maps dimension number to
		// dimension id for onGetControl.
		BasedataField basedata = null;
		Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());
		// 被锁定的F7节点
		List<String> lockedF7 = getLockedF7();
		for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
			/** 不显示系统默认合并节点；内部单位未启用时不显示*/
			if ("bcm_mergenode".equals(e.getNumber()) || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
					&& !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())) {
				continue;
			}
			EntryFieldAp f7Field = new EntryFieldAp();
			basedata = new BasedataField();
			basedata.setViewDetail(false); // 是否查看基础资料详情.
			f7Field.setName(new LocaleString(e.getDimension().getName()));

			// Fields listed by getLockedF7 are locked in every mode; the flag is reset after each
			// field.
			if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
				locked = true;
			}
			// 这里控件的key中传入基础方法返回的键值，为了方法中能用该key获取控件上设置的值
			String f7key = (e.getDimension().getMemberEntityNumber() + '_' + e.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
			f7Field.setKey(f7key);
			f7Field.setLabelDirection("h"); // 标签位置
			f7Field.setField(basedata);
			f7Field.setQuickAddNew(false);
			f7Field.setFieldTextAlign("left");
			f7Field.setAlignSelf("left");
			f7Field.setTextAlign("left");
			f7Field.setFontSize(12);
			Style style = new Style();
			Margin margin = new Margin();
			margin.setBottom("10px");
			margin.setRight("0px");
			style.setMargin(margin);
			f7Field.setStyle(style);

			//过滤条件隐藏逻辑
			f7Field.setHidden(isConmmonF7Hidden());
			if (locked) {
				f7Field.setLock("new,edit,view");
				locked = false;
			}
				
			// 按用户自定义维度设置控制可见性
			Pair<Boolean, String> userDefineDimSet = this.queryUserDefineDimSet(e.getDimension().getNumber());
			// User-defined dimension settings can hide a field; it still exists and keeps its
			// value.
			if(userDefineDimSet.p1){
				f7Field.setVisible(false);
			}
			basedata.setDisplayProp("name,number");
			basedata.setKey(e.getDimension().getMemberEntityNumber());
			// 基础资料类型为维度成员实体
			basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
			f7Field.setField(basedata);
			f7KeyValueMap.put(splitDimNumByF7key(f7key), e.getDimension().getId());
			pageviewpanel.getItems().add(f7Field);
		}
		this.getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
	}

	protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum){
		return AdjustmentServiceHelper.getUserDefineDimSet(this.getAdjustModel().getModelId(), dimNum, this.getAdjustModel().getPermClass());
	}
	
	protected boolean isConmmonF7Hidden() {
		return false;
	}
	
	@Override
	protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
		// "bcm_currencymembertree" and "Currency" give "bcm_currencymembertree_currency".
		return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
	}

	private String splitDimNumByF7key(String f7key) {
		// Returns the lowercase dimension number after the last '_'.
		return f7key.substring(f7key.lastIndexOf('_') + 1);
	}

	@Override
	protected boolean isUserDefineDimension(String memberEntityNumber) {
		return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
	}

	/**
	 * 获取页面缩放
	 */
	public BigDecimal getZoom() {
		String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
		// Defaults to 1 when no zoomChange parameter is set.
		return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
	}
	
	/**
	 * 设置页面缩放
	 */
	@Override
	public void zoomChange(BigDecimal zoomChange) {
		// Zoom changes are forwarded to the bottom template page.
		CommandParam com = new CommandParam("bcm_adjustoffset_entry",
				"bcm_adjustoffset_template",
				"zoomChange",
				zoomChange);
		sendMsg(this.getView(), com);
	}
	
	/**
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		BasedataEdit bdEdit = (BasedataEdit) this.getControl("templatecatalog");
		if(bdEdit != null){
			bdEdit.addBeforeF7SelectListener(this);
		}
		
		// 上、下页
		if (this.isLinkPage()) {
        	// Pager buttons exist only on link pages, one pair for each of the ten linkage tabs.
        	this.addClickListeners("pageup1", "pageup2", "pageup3", "pageup4","pageup5",
					  			   "pageup6", "pageup7", "pageup8", "pageup9", "pageup10",
    				  			   "pagedown1", "pagedown2", "pagedown3", "pagedown4", "pagedown5",
					  			   "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");
        }
		
		// 权限分类
		BasedataEdit permissionClass = (BasedataEdit) this.getControl("permclass");
		if(permissionClass != null){
			permissionClass.addBeforeF7SelectListener(this);
		}
	}
	
	/**
	 * 删除行后的处理
	 */
	@Override
	protected void dealRemoveRow(List<Integer> removeRowIndexs) {
		calMoney();
		setModifyStatus(true);
	}
	
	/**
	 * 处理更新值
	 */
	@Override
	protected void dealUpdateValue(Cell selectCell) {
		// The helper derives the cell values that depend on the edited cell; they are stored in
		// the sheet handler, amounts recalculated for the row from cache, and the row marked
		// dirty.
		Map<String, Integer> indexmap = createOrGetIndexMap();

		// 获取前端的列与对应值
		Sheet sheet = this.getEffectiveSheet();
		List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(this.getAdjustModel(), selectCell,
				indexmap, sheet, "adjustreport", this.getClientViewProxy(), null);

		cellValues.forEach(cell -> getAdjustSheetHandler().setCellValue(
				(Integer) cell.get(SpreadProperties.UpdataValueMethod.R.k()),
				(Integer) cell.get(SpreadProperties.UpdataValueMethod.C.k()),
				cell.get(SpreadProperties.UpdataValueMethod.V.k())));
		recalMoneyFromCache(indexmap, selectCell, 1, new ArrayList<>(10));
		addChangeDataSign(selectCell.getRow());
	}
	
	@Override
	protected void RemoveOrAddRowCol(NotifyEvent e) {
		super.RemoveOrAddRowCol(e);
		AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
		setModifyStatus(true);
	}
	
	@Override
	protected void dealSpecialCellValue(Cell selectCell) {
		// On link pages edits to control columns are overridden: entry source becomes 4, row type
		// 0, and group number or sequence are cleared with the row repainted white.
		setModifyStatus(true);
		if (this.isLinkPage()) {
			Sheet sheet = this.getEffectiveSheet();
			Integer rowNum = selectCell.getRow();
			Integer colNum = selectCell.getCol();
			Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());

			if (colNum.equals(indexMap.get("entrysource"))) {
				cell.setValue(4);
			} else if (colNum.equals(indexMap.get("entryrowtype"))) {
				cell.setValue(0);
			} else if (colNum.equals(indexMap.get("groupnum"))
					|| colNum.equals(indexMap.get("dseq"))) {
				cell.setValue(null);
				List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(8);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),
						"adjustreport", cellValues);
			
				SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNum,
						0, 1, sheet.getMaxColumnCount(), "#FFFFFF", false);
				SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNum,
						0, 1, sheet.getMaxColumnCount(), "#C0C0C0");// 行边框
			}
			
			addChangeDataSign(selectCell.getRow());
		}
	}
	
	/**
	 * 提交之后的逻辑
	 */
	@Override
	protected void afterSubmit() {
		// Submitting hides the bottom panel and tells the template page to lock; afterBack
		// reverses both.
		setReportPanel(true);
		CommandParam com = new CommandParam("bcm_adjustoffset_entry",
				"bcm_adjustoffset_template",
				"islock",
				true);
		sendMsg(this.getView(), com);
	}
	
	/**
	 * 退回之后的逻辑
	 */
	@Override
	protected void afterBack() {
		setReportPanel(false);
		CommandParam com = new CommandParam("bcm_adjustoffset_entry",
				"bcm_adjustoffset_template",
				"islock",
				false);
		sendMsg(this.getView(), com);
	}
	
	/**
	 * 审核之后的逻辑
	 */
	@Override
	protected void afterRatify() {
		setReportPanel(true);
	}

	@Override
	public void setEnable() {
		super.setEnable();
	}
    private List<String> getLockedF7() {
        // Listed processes also lock the currency field; matching is case-sensitive.
        String process = (String) getView().getFormShowParameter().getCustomParam("process");
        boolean isLockCurrency = "ERAdj".equals(process) || "ADJ".equals(process) ||
                "EJE".equals(process) || "CADJ".equals(process) || "EICA".equals(process) ||
                "EIT".equals(process) || "EOE".equals(process) || "ECF".equals(process) ||
                "EOther".equals(process) || "DADJ".equals(process) || "DEJE".equals(process) ||
            "CCADJ".equals(process);
        if (isLockCurrency) {
            return Arrays.asList("scenario", "year", "period", "process", "currency");
        } else {
            return Arrays.asList("scenario", "year", "period", "process");
        }
    }
    private Map getAccAndChange(Map<Integer, String> row2Rate, Sheet effectiveSheet, Map<String, Integer> indexmap) {
        // Collects account and change type numbers of rows having both members; duplicates stay.
        // The result feeds getAdaptiveRate.
        List<String> changeTypeNums = new ArrayList<>(10);
        List<String> acctNums = new ArrayList<>(10);
        for (Map.Entry<Integer, String> entry : row2Rate.entrySet()) {
            Integer rowIndex = entry.getKey();
            int accCol = indexmap.get("Account");
            int changeCol = indexmap.get("ChangeType");
            Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
            Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);
            if (accCell == null || changeCell == null || accCell.getUserObject("membnumber") == null || changeCell.getUserObject("membnumber") == null) {
                continue;
            }
            String accNumber = String.valueOf(accCell.getUserObject("membnumber"));
            String changeTypeNumber = String.valueOf(changeCell.getUserObject("membnumber"));
            if (!StringUtils.isEmpty(changeTypeNumber)) {
                changeTypeNums.add(changeTypeNumber);
            }
            if (!StringUtils.isEmpty(accNumber)) {
                acctNums.add(accNumber);
            }
        }
        return RptAdjustEntryCopyHelper.getAcctTypeAndChangeWay(getModelId(), acctNums, changeTypeNums);
    }
    private Map<String, String[]> getScope(Sheet effectiveSheet, List<String> dimensionNumList, Map<String, Integer> indexmap, Integer rowIndex) {
        // 核心：Multimap使用：dimNumber为key，memNumber为value，同key可有多个memNumber
        HashMultimap<String, String> multiMap = HashMultimap.create();
        // For each dimension column except Entity, included are the ones ConvertScopeUtil accepts
        // for adjustments and user-defined dimensions other than rate, credit and debit columns; a
        // missing member gives the text "null".
        Map<String, String[]> scopeMap = new HashMap<>(16);
        for (String dimNumber : dimensionNumList) {
            if ("Entity".equals(dimNumber) || !indexmap.containsKey(dimNumber)) {
                continue;
            }
            Integer colIndex = indexmap.get(dimNumber);
            Cell cell = effectiveSheet.getCell(rowIndex, colIndex);
            String memNumber = String.valueOf(cell.getUserObject("membnumber"));
            if (!StringUtils.isEmpty(dimNumber) && ConvertScopeUtil.isIncludeDim4Adjust(dimNumber)
                    || ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber)) && !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate")
                        && !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit"))) {
                multiMap.put(dimNumber, memNumber);
            }
        }
        multiMap.asMap().entrySet().forEach(e -> scopeMap.put(e.getKey(), e.getValue().toArray(new String[0])));
        return scopeMap;
    }
    private Map<String, Pair<Long, String>> getYearAndScenAndPeriod() {
        return AdjustOffsetHelper.getYearAndScenAndPeriod(getAdjustModel());
    }
    @Override
    protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
        // Single-currency entries calculate every row; multi-currency ones only rows with an empty
        // row type.
        if (!isMultipleCurrency()) {
            return true;
        }
        if (!indexmap.containsKey("entryrowtype")) {
            return true;
        }
        int entryRowTypeColIndex = indexmap.get("entryrowtype");
        Cell cell = effectiveSheet.getCell(rowIndex, entryRowTypeColIndex);
        return cell.getValue() == null;
    }
    private boolean isMultipleCurrency() {
        Map<String, Integer> indexMap = createOrGetIndexMap();
        // True when the process is not RAdj or the sheet has no Currency column, and either the
        // form parameter or the model marks multiple currencies with "1".
        return (!"RAdj".equals(getAdjustModel().getProcess()) || indexMap.get("Currency") == null) &&
                ("1".equals(getFormCustomParam("multiplecurrency")) && isEntryRate()
                        || "1".equals(getAdjustModel().getMultiplecurrency()));
    }
    private boolean isEntryRate() {
        // Returns true, so the form parameter alone decides the first alternative in
        // isMultipleCurrency.
        return true;
    }

    @Override
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        // Currency numbers are read from column keys like "rate_USD" or "summoney_USD" (text after
        // the first '_'); the matching members of this model become DimMembers.
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<String> numberSet = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
            String key = item.getKey();
            if (key == null ||
                    !(key.startsWith("rate_")
                            || key.startsWith("credit_")
                            || key.startsWith("debit_")
                            || key.startsWith("summoney_"))) {
                continue;
            }
            String[] split = key.split("_");
            if (split == null || split.length <= 1) {
                continue;
            }
            numberSet.add(key.split("_")[1]);

        }
        List<DimMember> memberList = new ArrayList<>(10);
        if (!numberSet.isEmpty()) {
            QFilter idFilter = new QFilter("number", "in", numberSet.toArray(new String[0]));
            QFilter modelFilter = new QFilter("model", "=", getModelId());
            DynamicObjectCollection colls = QueryServiceHelper.query("bcm_currencymembertree", "id,name,number", new QFilter[]{idFilter, modelFilter});
            if (colls != null && !colls.isEmpty()) {
                for (DynamicObject dynamicObject : colls) {
                    String id = dynamicObject.getString("id");
                    String name = dynamicObject.getString("name");
                    String number = dynamicObject.getString("number");
                    Dimension dim = new Dimension(null, "Currency", null);
                    DimMember memb = new DimMember(name, number, null, dim);
                    memb.setId(Long.parseLong(id));
                    memberList.add(memb);
                }
            }
        }
        // The default currency is the org's currency for the cached org, year and period ids,
        // added at the end.
        if (isIncludeDefaultCurrency) {
            DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.parseLong(getPageCache().get("selectOrgId")),
                    Long.parseLong(getPageCache().get("yearId"))
                    , Long.parseLong(getPageCache().get("perioId")));
            String id = defaultCurrency.getString("id");
            String name = defaultCurrency.getString("name");
            String number = defaultCurrency.getString("number");
            Dimension dim = new Dimension(null, "Currency", null);
            DimMember memb = new DimMember(name, number, null, dim);
            memb.setId(Long.parseLong(id));
            memberList.add(memb);
        }

        return memberList;
    }
    private String getBusinessType() {
        String businessType = null;
        // New records take the business type from the form parameters, existing ones from the
        // model.
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            businessType = (String) getView().getFormShowParameter().getCustomParam("bussnesstype");
        } else {
            businessType = getAdjustModel().getBussnesstype();
        }
        return businessType;
    }

    @Override
    protected boolean isCalcBefore() {
        return isMultipleCurrency();
    }

    @Override
    protected boolean isMultiCurrencySave() {
        return isMultipleCurrency();
    }

    private boolean isExistMultipleCurrencyConfig() {
        // Non-multi-currency entries always pass; others need a configured currency list for the
        // merge org and business type.
        if (isMultipleCurrency()) {
            List<DimMember> multipleCurrency = RptAdjustEntryCopyHelper.getMultipleCurrency(
                    getModelId(), getAdjustModel().getMergeId(), getBusinessType());
            return multipleCurrency != null && multipleCurrency.size() > 0;
        }
        return true;

    }
    @Override
    protected void handleCellSelectEvent(SpreadPostDataInfo data) {
        // Only link pages react: after a sort they warn and stop; otherwise the selected cell may
        // be locked and linkage info shown.
        if (isLinkPage()) {
            if ("1".equals(getPageCache().get("sortFlag"))) {
                getView().showTipNotification(ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46", "fi-bcm-formplugin"));
                return;
            }
            lockSingleSelectCell(data);
            viewDimensionInfo(data.getSelRows(), data.getSelCols());

        }
    }
    private void lockSingleSelectCell(SpreadPostDataInfo data) {
        // Looks at column 1 of the first selected row; a value without "-" or containing the "="
        // run locks the selected cell.
        int rowIdx = data.getSelRows().get(0);
        Cell cell = getEffectiveSheet().getCell(rowIdx, 1);
        if (cell.getValue() != null) {
            String value = cell.getValue().toString();
            if (!value.contains("-") || value.contains("===============")) {
                List<Map<String, Object>> cells = new ArrayList<>(10);
                Map<String, Object> cel = new HashMap<>(16);
                cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
                cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
                cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cel);
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
            }
        }
    }
    private void viewDimensionInfo(List<Integer> rowList, List<Integer> colList) {
        // Clears the ten linkage tab entries, then reads linkageInfo from column 0 of the first
        // selected row.
        Cell cell = getEffectiveSheet().getCell(rowList.get(0), 0);
        Integer entrySourceIndex = createOrGetIndexMap().get("entrysource");
        Integer seqIndex = createOrGetIndexMap().get("dseq");
        getEffectiveSheet().getCell(rowList.get(0), entrySourceIndex);
        getEffectiveSheet().getCell(rowList.get(0), seqIndex);

        getModel().deleteEntryData("entity1");
        getModel().deleteEntryData("entity2");
        getModel().deleteEntryData("entity3");
        getModel().deleteEntryData("entity4");
        getModel().deleteEntryData("entity5");
        getModel().deleteEntryData("entity6");
        getModel().deleteEntryData("entity7");
        getModel().deleteEntryData("entity8");
        getModel().deleteEntryData("entity9");
        getModel().deleteEntryData("entity10");
        getModel().setValue("linkagedescription", null);

        Map<String, Object> linkageInfo = (Map<String, Object>) cell.getUserObject("linkageInfo");
        if (linkageInfo != null) {
            getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
            getView().setVisible(Boolean.FALSE, new String[]{"picflex"});
            // Mapping entry ids are collected from the stored data row, then their mappings
            // loaded; none hides the tabs and clears the fields.
            DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata", "id,entryentity.mappingentry,account", new QFilter("id", "=", linkageInfo.get("id")).toArray());
            long mappingentryId = 0;
            Set<Long> sourceSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dataColl) {
                mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
                sourceSet.add(mappingentryId);
            }
            DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping", "id,name,number,description,entryentity.id",
                    new QFilter("entryentity.id", "in", sourceSet).toArray());
            if (mappingColl.isEmpty()) {
                for (int i = 1; i <= 10; i++) {
                    getView().setVisible(Boolean.FALSE, new String[]{"tag" + i});
                }
                getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
                getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
                IDataModel model = getModel();
                model.setValue("linkagenumber", null);
                model.setValue("linkagename", null);
                model.setValue("linkagedescription", null);
                return;
            }
            DynamicObject mappingObj = mappingColl.get(0);
            boolean single = false;
            // More than one mapping caches the list and the current id for paging.
            if (mappingColl.size() == 1) {
                single = true;
            } else {
                IPageCache pageCache = getPageCache();
                List<DynamicObject> dyList = new ArrayList<>(10);
                for (DynamicObject dynamicObject : mappingColl) {
                    dyList.add(dynamicObject);
                }
                pageCache.put("dyList", toByteSerialized(dyList));
                pageCache.put("currentID", mappingObj.get("id").toString());
            }
            initTag(mappingObj, single);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
            getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
            IDataModel model = getModel();
            model.setValue("linkagenumber", null);
            model.setValue("linkagename", null);
            model.setValue("linkagedescription", null);
        }
    }
    private void initTag(DynamicObject mappingObj, boolean single) {
        // Shows the mapping header, adding a disabled suffix when status is "0", and loads all
        // mappings with the same number in this model and scenario, grouped by group number.
        IDataModel model = getModel();
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping", "id,name,number,description,status", new QFilter("id", "=", mappingObj.get("id")).toArray());
        model.setValue("linkagename", queryOne.get("name"));
        model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status")) ? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin") : ""));
        model.setValue("linkagedescription", queryOne.get("description"));
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("scenario", "=", getScenarioId());
        qf.add("number", "=", queryOne.get("number"));
        DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping", LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
        HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
        HashMap<Long, String> groupNameMap = new HashMap<>(16);
        List<DynamicObject> dataSet = new ArrayList<>(10);
        // 构造分组
        for (int i = 0; i < viewData.size(); i++) {
            DynamicObject toViewSource = viewData.get(i);
            long groupnum = toViewSource.getLong("entryentity.groupnum");
            String groupName = toViewSource.getString("entryentity.groupname");
            groupNameMap.put(groupnum, groupName);
            if ((dataSet = groupMap.get(groupnum)) == null) {
                dataSet = new ArrayList<>(10);
            }
            // The entry that led here goes to the front of its group and its tab is activated.
            if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
                dataSet.add(0, toViewSource);
                Tab tab = getControl("tabap");
                tab.activeTab("tag" + groupnum);
            } else {
                dataSet.add(toViewSource);
            }
            groupMap.put(groupnum, dataSet);
        }
        // Tabs 1 to 10 show only when their group exists; pager buttons are enabled only when
        // several mappings were found.
        for (int i = 1; i <= 10; i++) {
            if (!groupMap.containsKey((long) i)) {
                getView().setVisible(Boolean.FALSE, new String[]{"tag" + i});
                getView().setEnable(!single, new String[]{"pageup" + i, "pagedown" + i});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"tag" + i});
                getView().setVisible(Boolean.TRUE, new String[]{"pageup" + i, "pagedown" + i});
                getView().setEnable(!single, new String[]{"pageup" + i, "pagedown" + i});
            }
        }
        //设置预设名称
        for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
            TabPage page = getControl("tag" + entry.getKey());
            page.setText(new LocaleString(entry.getValue()));
        }
        fillEntryDataForTag(groupMap);
    }

    private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
        // Rewrites entry grid "entity<n>" for each group n, one row per mapping entry with fields
        // suffixed by n.
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> valueSet = entry.getValue();
            int rowCount = 0;
            Long groupKey = entry.getKey();
            getModel().deleteEntryData("entity" + groupKey);
            for (DynamicObject rowData : valueSet) {
                getModel().createNewEntryRow("entity" + groupKey);
                DynamicObject entryRow = getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
                entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
                entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
                entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
                entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
            }
            getView().updateView("entity" + groupKey);
        }
    }

    @Override
    public void actionSave(String spreadJson) {
        // Visibility is refreshed after saving because status may have changed.
        super.actionSave(spreadJson);
        this.setVisible();
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // When a code-rule number was shown (cached by initCodeRuleData), it is given back to the
        // rule for bcm_rptadjust on release.
        if (getPageCache().get("isUseCodeRule") != null && Boolean.parseBoolean(getPageCache().get("isUseCodeRule")) && getPageCache().get("showNumber") != null)
            CodeRuleUtil.recycleCodeRuleNumber("bcm_rptadjust", getPageCache().get("showNumber"));
    }
    private void formatCells(AdjustModel adjust) {
        // Formats columns from description over the spread dimension count as text for 2000 rows;
        // description at 5 with 3 dimensions gives columns 5 to 7.
        Map<String, Integer> indexMap = createOrGetIndexMap();
        Integer startCol = indexMap.get("description");
        Integer size = adjust.getSpreadDimensionEntries() == null ? 0 : adjust.getSpreadDimensionEntries().size();
        Integer endCol = startCol + size - 1;
        Integer maxrow = 2000;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, startCol, maxrow, endCol, styleMap);
    }

    private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback, Map<String, Object> commonDim) {
        // Needs the model's Entity dimension; without it a notice replaces the dialog.
        IFormView view = plugin.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multif7_adjshareorg");
        formShowParameter.setCustomParams(commonDim);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id", QFilter.of("model = ? and number = ?", modelId, "Entity").toArray());
        if (queryOne == null) {
            view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin"));
            return;
        }
        formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(callback);
        view.showForm(formShowParameter);
    }
}
