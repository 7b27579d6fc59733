/*
 * Drives a spreadsheet form for editing one report adjustment entry: cell edits become validated
 * dimension members or rounded amounts, rows get group and sequence numbers, debit and credit
 * totals feed the status bar, and the header with its data rows is persisted. Edits enter through
 * handleUpdateValueEvent or the F7 callbacks and reach the client as merged update commands.
 * Saving is split: invokeSaveEvent numbers rows, checks balance and asks the client for the spread
 * JSON, and the client's callback actionSave or actionTempSave rewrites the records in one
 * transaction. State shared between requests lives in the page cache and the cached AdjustModel.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import java.util.EventObject;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import com.google.common.collect.Sets;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import java.util.Locale;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageTypes;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import java.util.StringJoiner;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import java.text.DecimalFormat;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.JournalTypeEnum;

/**
 * desc: 调整日志报表抽象类
 */

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Page-cache key for the operation permission flag; setOperationPerm and getOperationPerm
     * write and read the same literal directly, so the literal and this constant must stay in
     * step.
     */
    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    /**
     * Marks F7 dimension columns: handleUpdateValueEvent resolves members only for header signs
     * that start with this prefix and are not in AdjustModelUtil.NOT_DIMENSION, and
     * getMuitlCurrencyIndexMap leaves such signs out of the currency column map.
     */
    protected static final String f7KeyPrefix = "bcm_";
    /**
     * Control key of the spread returned by getSpreadKey; most client calls below pass the same
     * literal adjustreport rather than this constant.
     */
    protected static final String SPREAD_KEY = "adjustreport";
    private static final String action_back = "action_back";
    private static final String action_audit = "action_audit";
    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
    protected static final String IS_ADD_VIEW = "isAddView";
    protected static final String IS_MODIFIABLE = "isModifiable";
    protected static final String SHOW_NUMBER = "showNumber";
    /**
     * Header fields that copyDyObject copies from the template data object into every new data
     * row; only non-null values are copied, so the common dimensions set on the template reach
     * each row while the row's own dimensions are set afterwards.
     */
    private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process", "audittrail",
            "entity", "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany",
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};
    /**
     * Toolbar item keys for journal type changes; itemClick and changeJournalType compare against
     * the same literals, which map to JournalTypeEnum PERIOD, YEAR and NORMAL.
     */
    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
    /**
     * Page-cache key under which getMuitlCurrencyIndexMap stores the serialized map from
     * currency-specific column sign to column index.
     */
    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";

    public static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";

    /**
     * Localized texts compared with the trimmed description cell in
     * handleUpdateNoDimensionValueEvent; a description equal to either text marks that row's
     * entryrowtype as 2.
     */
    private String getConvertDiffText() {
        return ResManager.loadKDString("折算差","AbstractRptAdjustDraftBasePlugin_1","fi-bcm-formplugin",new Object[0]);
    }
    private String getRateDiffText() {
        return ResManager.loadKDString("汇率差","AbstractRptAdjustDraftBasePlugin_2","fi-bcm-formplugin",new Object[0]);
    }

    /**
     * Page-cache key; refreshSpreadData removes the literal sortFlag after reloading the sheet.
     */
    public static final String CACHE_SORT_FLAG = "sortFlag";
	// 这些状态均按已审核显示
    protected static final List<String> interseq = Arrays.asList(new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i"});

    /**
     * Registers the spread action service from getSpreadDataModelService before initSpreadListener
     * runs, then hides the create-linkage button when the parent page id starts with copyFrom; the
     * parent view is null-checked because a page opened at top level has none.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initSpreadListener();
        //从复制页面打开时不显示关联事项工具栏按钮
        if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
            getView().setVisible(false, "btn_createlinkage");
        }
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * After the superclass handling, each changed row whose entrysource cell is still empty gets 4
     * on a link page or 3 otherwise; totals are then recalculated, the page is flagged modified
     * and after-event handling runs once for the whole batch. Example: pasting into rows 5 and 6
     * on a normal page writes entrysource 3 into both when blank.
     */
    @Override
    protected void addChangeDataSign(Integer... row) {
        super.addChangeDataSign(row);
        for (int r : row) {
            if (getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.class) == null) {
                getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.toString(isLinkPage() ? 4 : 3));
            }
        }
        // calMoney rescans every data row, so the status bar totals already reflect the new values
        // when the modified flag is set.
        calMoney();
        setModifyStatus(true);
        doAfterSpreadEventHandle(false);
    }

    /**
     * Row or column changes made through the spread also count as unsaved edits, which makes
     * beforeClosed offer to save.
     */
    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }

    /**
     * Normalizes a typed value; the header cell in row 0 of the same column decides the kind. Raw
     * columns (ischanged, any sign starting with rate, entrysource, description) are stored
     * unchanged, while numeric columns are range-checked and rounded to the scenario's scale for
     * the row's currency, overridden by a per-account scale when the row's account has one.
     */
    @Override
    protected void handleCurrencyScale(Cell cell) {
        int col = cell.getCol();
        Cell colCell = getEffectiveSheet().getCell(0, col);
        // A column whose header has no entitysign is not a data column, so the input is left
        // alone.
        if (colCell.getUserObject("entitysign") == null) {
            return;
        }
        // The rate prefix also matches currency-specific rate columns such as rate_ plus a
        // currency number, so rates are never rounded here.
        if ("ischanged".equals(colCell.getUserObject("entitysign")) || colCell.getUserObject("entitysign").toString().startsWith("rate") ||
                "entrysource".equals(colCell.getUserObject("entitysign")) || "description".equals(colCell.getUserObject("entitysign"))) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        } else {
            Variant val = cell.getVariant();
            // Blank or non-numeric input returns without rounding and stays as written.
            if (val.isNull() || val.isEmpty() || !val.isNumeric()) {
                return;
            }
            // Values outside the supported range are cleared rather than rounded, so an oversized
            // paste leaves an empty cell plus a tip.
            if (!AdjustmentServiceHelper.checkAmountOutOfRange(val.toBigDecimal().stripTrailingZeros())) {
                getView().showTipNotification(ResManager.loadKDString("最大支持15位整数，20位小数的数值。", "AbstractRptAdjustDraftBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
                // 去除错误的输入
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                return;
            }
            // The scale depends on both the scenario number and the row's currency number; when
            // either is missing the value stays unrounded.
            String scenarioMemberNumber = ((DynamicObject) getValue(sugarF7Key("bcm_scenemembertree", "Scenario"))).getString("number");
            if (scenarioMemberNumber == null) {
                return;
            }
            //每行的币种可能不同，按行取币种
            String currencyMemberNumber = resloveRowCurrency(cell.getRow()).p2;
            if(currencyMemberNumber==null) return;
            // Starts from the scenario scale for this currency, 2 when none is configured; an
            // account listed in CurrencyScaleHandler.getAccountScale wins. Example: scenario scale
            // 2 and the row's account mapped to 4 means input 1.23456 is rounded to four decimals.
            int scale = getCurrencyScale(scenarioMemberNumber, currencyMemberNumber);
            Map<String, Integer> accountScaleMap = CurrencyScaleHandler.getAccountScale(getAdjustModel().getModelId());
            // The account cell's membid user object, 0 when absent, identifies the account member;
            // no account cell or an unknown id keeps the currency scale.
            Cell accountCell = getEffectiveSheet().getCell(cell.getRow(), createOrGetIndexMap().get("Account"));
            IDNumberTreeNode tree = null;
            if (accountCell != null) {
                tree = MemberReader.findMemberById(getAdjustModel().getModelId(), "bcm_accountmembertree",
                        accountCell.getUserObject("membid", 0L));
            }
            if (tree != null && accountScaleMap.get(tree.getNumber()) != null) {
                scale = accountScaleMap.get(tree.getNumber());
            }
            // Rounding is delegated to CurrencyScaleHandler; the rounded BigDecimal replaces the
            // cell value through the sheet handler.
            BigDecimal result = CurrencyScaleHandler.handleByScaleEnum(val.toBigDecimal(), scale);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), result);
        }
    }

    /**
     * Looks up the scale entry of the scenario member numbered scenario for the given currency
     * number in the current model. Currency numbers Currency, EC and PC are excluded by the not-in
     * filter and always fall back to the default. Returns 2 when no row matches or the scale is
     * null. Example: a scenario with scale 4 for currency USD returns 4, while currency EC returns
     * 2.
     */
    private int getCurrencyScale(String scenario, String currency) {
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model", QCP.equals, getModelId());
        QFilter scenarioFilter = new QFilter("number", QCP.equals, scenario);
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", QCP.equals, currency);
        QFilter currencyNotInFilter = new QFilter("scaleentry.currency.number", QCP.not_in, new String[]{"Currency", "EC", "PC"});
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter, currencyNotInFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj == null || dimObj.get("scale") == null) {
            return 2;
        }
        int scale = dimObj.getInt("scale");

        return scale;

    }

    /**
     * Only UPDATE_VALUE actions trigger the follow-up handling and mark the page modified; other
     * spread actions are ignored here.
     */
    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            doAfterSpreadEventHandle(true);
            setModifyStatus(true);
        }
    }

    /**
     * Empty: no formula panel is shown from this sheet.
     */
    @Override
    public void showFormulaPanel(int row, int col) {
    }

    /**
     * Central handler for one edited cell. Members attached by an earlier edit are dropped first,
     * then the column header's entitysign picks the path: F7 dimension columns are resolved to
     * members, other columns are normalized as plain values. If a common dimension still lacks a
     * member the input is discarded. Afterwards the first attached member is checked against
     * member labels, and the sheet model is cached.
     */
    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        cell.clearMembersOfUserObject();
        Cell header = getHeader(cell.getCol());
        // No header cell means the column is not part of the entry layout, so nothing is processed
        // or cached.
        if (header == null) {
            return;
        }
        String entitysign = (String) header.getUserObject("entitysign");
        // checkIfSpreadCanBeInput fails for every data row while a common dimension has no member;
        // the cell is then blanked both in the server model and on the client.
        if (checkIfSpreadCanBeInput(cell.getRow())) {
            if (entitysign != null && !AdjustModelUtil.NOT_DIMENSION.contains(entitysign) && entitysign.startsWith(f7KeyPrefix)) {
                // 输入值若为F7类型，则进行处理，否则不处理
                handleUpdateDimensionValueEvent(cell, entitysign, cell.getValue() == null ? null : cell.getValue().toString());
            } else if (entitysign != null) {
                // 非F7类型(非维度类型的行项目也算)，更新普通类型的cell值
                handleUpdateNoDimensionValueEvent(cell, entitysign);
            }
        } else {
            cell.setValue(null);
            mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        }
        //成员标签校验不通过时清空数据
        List<IDimMember> members = cell.getMemberFromUserObject();
        // After dispatch the cell carries at most the newly resolved member; it is paired with the
        // column's entitysign for checkLable, and clearData empties the cell when the label check
        // fails.
        if (members != null && members.size() > 0) {
            IDimMember member = members.get(0);
            Map<String, String> dimMemberNumberMap = new HashMap<>(16);
            Map<String, String> dimEntityNumbermap = new HashMap<>(16);
            dimMemberNumberMap.put(member.getDimension().getNumber(), member.getNumber());
            dimEntityNumbermap.put(member.getDimension().getNumber(), entitysign);
            if (!checkLable(dimMemberNumberMap, dimEntityNumbermap)) {
                clearData(cell);
            }
        }
        // The sheet model is written back to the page cache so the next request sees this edit.
        cacheSpreadModel();
    }

    /**
     * Resolves typed or F7-chosen text into a dimension member for the cell. Empty input clears
     * the cell, and for the entity column also the row's currency; unresolvable input clears it
     * too, with the reasons already collected for the row. On success the member goes into user
     * objects, the display text follows the dimension's spread style, and the update is pushed to
     * the client together with any cells changed on the way.
     */
    protected void handleUpdateDimensionValueEvent(Cell cell, String entitysign, String input) {

        // Row 0 is the header row and is never treated as data.
        if(cell.getRow()==0)return;

        // Dimensions and user objects are wiped before resolution so a failed lookup cannot leave
        // the previous member attached.
        cell.getDimensions().clear();
        cell.getUserObject().clear();
        if (StringUtils.isEmpty(input)) { // 若输入框被清空，则进行处理
            // Clearing an entity also clears the row's currency through deleteCellEntity; any
            // other column only has its amount value reset.
            if ("bcm_entitymembertree".equals(entitysign)) {
                deleteCellEntity(cell.getRow());
            } else {
                // 设置借贷金额
                AdjustModelUtil.setBigDecimalValue(cell, null);
            }
            cell.setValue(null);
            cell.removeUserObject("entitysign");
            mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        } else { // 若输入了内容
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            String dimNumber = getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0).getNumber();
            // resolveMemberMsgByInput applies all validity rules and returns null after collecting
            // a message for this row whenever one fails.
            Map<String, Object> memberMap = resolveMemberMsgByInput(input, entitysign, dimNumber, cell.getRow());
            // On failure an entity column again clears the row's currency, matching the
            // empty-input branch.
            if (memberMap == null) {
                if ("bcm_entitymembertree".equals(entitysign)) {
                    deleteCellEntity(cell.getRow());
                }
                cell.setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                cell.removeUserObject("entitysign");
                return;
            }
            Dimension dim = (Dimension) getHeader(cell.getCol()).getDimension(0);
            // Entities go through dealEntityCell, which can also fill the merge node and currency
            // cells and adds their updates to cellValues.
            if ("bcm_entitymembertree".equals(entitysign)) {
                dealEntityCell(cell, memberMap, cellValues);
            } else {
                updateDimCell2UserObject(cell, entitysign, dim, memberMap);
                // Accounts keep their debit/credit direction as a user object. A merge node keeps
                // its longnumber, which resolveMemberMsgByInput reads when checking that the row's
                // entity lies under it, and the row's entity is cleared so it has to be chosen
                // again under the new node.
                if ("bcm_accountmembertree".equals(entitysign)) {
                    cell.setUserObject("drcrdirect", memberMap.get("drcrdirect"));
                } else if ("bcm_mergenode".equals(entitysign)) {
                    cell.setUserObject("longnumber", memberMap.get("longnumber"));
                    deleteCellEntity(cell.getRow());
                }
            }

            // Display settings per dimension are read once per request thread, keyed by dimension
            // number, model id and adjustShowtype; a missing bcm_spreadstyle row counts as neither
            // number nor name.
            Pair<Boolean, Boolean> showPair = (Pair<Boolean, Boolean>) ThreadCache.get(dim.getNumber() + getModelId() + "adjustShowtype", () -> {
                DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
                        new QFilter[]{new QFilter("model", QCP.equals, getModelId()), new QFilter("dimension.number", QCP.equals, dim.getNumber())});
                boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
                boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
                return Pair.onePair(isshownumber, isshowname);
            });
            // Display rule: number only gives the number plus a trailing space, name only gives
            // the name plus a trailing space, and both or neither give name|number. Example:
            // member 1001 named Cash with only isshownumber set shows 1001 followed by a space.
            if (showPair.p1 && !showPair.p2) {
                cell.setValue(cell.getUserObject("membnumber") + " ");
            } else if (showPair.p2 && !showPair.p1) {
                cell.setValue(cell.getUserObject("membname") + " ");
            } else if (showPair.p2 && showPair.p1) {
                cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
            } else {
                cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
            }
            // The cell's own update joins any merge node or currency updates so the client
            // receives them in one command; pasteNum counts only successful resolutions.
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            mergeInvokeUpdateValueCommands(cellValues);
            pasteNum++;
        }
    }

    /**
     * Completes an entity cell: stores the member, and when the merge node is maintained in the
     * sheet fills an empty merge node cell with the entity's parent. If the currency is a sheet
     * column it then sets the row's currency from the entity or, for adjustment processes, from
     * the merge node, calling handleUpdateDimensionValueEvent recursively so the currency passes
     * the same validation as typed input.
     */
    private void dealEntityCell(Cell cell, Map<String, Object> memberMap, List<Map<String, Object>> cellValues) {
        // Refreshes the inherited indexMap, which resloveRowCurrency and getDefaultCurrByRowIndex
        // also read.
        indexMap = createOrGetIndexMap();

        Dimension dim = (Dimension) getHeader(cell.getCol()).getDimension(0);
        updateDimCell2UserObject(cell, "bcm_entitymembertree", dim, memberMap);
        /**
         * 合并节点在分录中维护时，若该行合并节点为空，则以实体的父节点填入，并按实体维的展示设置显示
         */
        DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
                new QFilter[]{new QFilter("model", QCP.equals, getModelId()), new QFilter("dimension.number", QCP.equals, "Entity")});
        // Unlike the per-dimension display cache in handleUpdateDimensionValueEvent, the Entity
        // style is queried on every call.
        boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
        boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
        // Defaults to the header entity's number; replaced by the row's merge node number when the
        // merge node lives in the sheet.
        String mergeNum = ((DynamicObject) getValue("entity")).getString("number");
        if (getAdjustModel().isMergeinspread()) { // 合并节点在分录中维护
            Cell mergeCell = getEffectiveSheet().getCell(cell.getRow(), indexMap.get("bcm_mergenode"));
            // Only an empty merge node cell is filled, so a merge node already chosen is kept. If
            // both style flags are false the cell keeps the name|number text set by
            // updateDimCell2UserObject.
            if (StringUtils.isEmpty((String) mergeCell.getValue())) {
                updateDimCell2UserObject(mergeCell, "bcm_entitymembertree", dim, (Map<String, Object>) memberMap.get("parent"));
                if (isshownumber) {
                    mergeCell.setValue(mergeCell.getUserObject("membnumber"));
                } else if (isshowname) {
                    mergeCell.setValue(mergeCell.getUserObject("membname"));
                }
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(mergeCell.getRow(), mergeCell.getCol(), mergeCell.getValue()));
            }
            // The merge node number is read from the merge cell's membnumber user object.
            mergeNum = mergeCell.getUserObject("membnumber").toString();
        }

        if (isCurrInSpread()) {
            //调整类流程下按合并节点取币种信息
            boolean isAdj = "ADJ".equals(adjust.getProcess()) || "CADJ".equals(adjust.getProcess()) || "EJE".equals(adjust.getProcess())||"CCADJ".equals(adjust.getProcess());
            if(isAdj) memberMap = getMemberMsgByInput(mergeNum, "bcm_entitymembertree", "Entity");

            Cell currCell = getEffectiveSheet().getCell(cell.getRow(), indexMap.get("Currency"));
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>) memberMap.get("parent")).get(DimTypesEnum.CURRENCY.getNumber());
            // Process RAdj takes the parent's currency (PC), every other process the member's own
            // currency (EC). Example: with process RAdj and a parent currency numbered HKD, the
            // currency cell receives input HKD and is validated like typed text.
            handleUpdateDimensionValueEvent(currCell, "bcm_currencymembertree", "RAdj".equals(getAdjustModel().getProcess()) ? (String) pc.get("number") : (String) ec.get("number"));
        }
    }

    /**
     * Attaches a resolved member to the cell as a DimMember and mirrors id, name, number and
     * column sign into user objects that later steps read: membid for saving, membnumber for
     * currency, entitysign for the column kind. Entity and merge node cells also store their own
     * and their parent's currency as id_number strings, which resloveRowCurrency splits on the
     * underscore; orgCurrency is stored for entities only. Example: EC map with id 101 and number
     * EUR stores ec as 101_EUR.
     */
    protected void updateDimCell2UserObject(Cell cell, final String entitysign, Dimension dim, Map<String, Object> memberMap) {
        String name = memberMap.get("name").toString(),
                number = memberMap.get("number").toString();
        IDimMember member = new DimMember(name, number, null, dim);
        // The id arrives as an object; parsing its string form accepts both numeric and text
        // values.
        member.setId(Long.parseLong(memberMap.get("id").toString()));
        cell.addDim2UserObject(member);
        cell.setUserObject("membid", member.getId());
        cell.setUserObject("membname", name);
        cell.setUserObject("membnumber", number);
        cell.setUserObject("entitysign", entitysign);
        cell.setValue(name + "|" + number);
        if ("bcm_entitymembertree".equals(entitysign) || "bcm_mergenode".equals(entitysign)) {
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            // getOrDefault with an empty map lets a member without parent data pass; pc is then
            // simply not set.
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>)memberMap.getOrDefault("parent",Collections.emptyMap())).get(DimTypesEnum.CURRENCY.getNumber());
            if (ec != null) {
                cell.setUserObject("ec", ec.get("id") + "_" + ec.get("number"));
                if ("bcm_entitymembertree".equals(entitysign)) {
                    cell.setUserObject("orgCurrency", ec.get("id"));
                }
            }
            if (pc != null) {
                cell.setUserObject("pc", pc.get("id") + "_" + pc.get("number"));
            }
        }
    }

    /**
     * Tells whether the member numbered input in dimension dimNumber of the current model is a
     * calculation-type member, using the cached loader; an unknown member reports false. It is
     * used only after normal resolution found nothing, to give a more specific message.
     */
    private boolean checkAccountcaltype(String entitysign, String dimNumber, String input) {
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fdim = new QFilter("dimension.number", "=", dimNumber);
        fdim.and("number", "=", input).and("dimension.model", QCP.equals, getModelId());
        String selectStr = "id,number,iscaltype,";
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entitysign,
                selectStr, new QFilter[]{fmodelid, fdim});
        if (obj != null) {
            return obj.getBoolean("iscaltype");
        }
        return false;
    }


	/**
	 * 校验维度成员是否合法成员，合法时返回该成员，否则记录错误并返回 null
	 */
	private Map<String, Object> resolveMemberMsgByInput(String input, String entitysign, String dimNumber, int row) {
		// Validates input for one dimension column and returns the member map to store, or null
		// after collecting a row message. Candidates from batchGetMsgByInput are narrowed in
		// order: the row account's validity range, label members removed, and for non-managers
		// members without write permission removed. The first survivor then faces sign-specific
		// rules for entity, process, currency, account, merge node or any other dimension; ischeck
		// starts true and any failing rule turns it false.
		boolean ischeck = true;
		// A merge node is looked up in the entity tree because merge nodes are entity members.
		List<Map<String, Object>> resultList = batchGetMsgByInput(input, entitysign.equals("bcm_mergenode") ? "bcm_entitymembertree" : entitysign, dimNumber);
		if (resultList == null || resultList.isEmpty()) {
			// An unresolvable account may be a calculation-type member, which gets its own message
			// instead of the generic one.
			if ("Account".equals(dimNumber) && StringUtils.isNotEmpty(input)) {
				if (checkAccountcaltype(entitysign, dimNumber, input)) {
					// 计算类成员不可录入；
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。", "AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]), input));
					return null;
				}
			}
			getErrorCatcher()
					.collectMsg(row,
							String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]),
									dimNumber, input));
			return null;
		}
		// The first unfiltered candidate is kept so later messages can still name the member after
		// a filter emptied the list.
		Map<String, Object> dimmember = resultList.get(0);
		// 根据科目有效性设置（可用成员范围）过滤成员
		resultList = resultList.stream().filter(r -> checkAccountDimVal(row, dimNumber, r.get("number") + "")).collect(Collectors.toList());
		if (resultList.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]),
					dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
			return null;
		}
		// 成员不能是标签类成员
		resultList = resultList.stream().filter(r -> checkDimMemberStoragetype(dimNumber, (String) r.get("number"))).collect(Collectors.toList());
		if (resultList.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。", "AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
					dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
			return null;
		}
		// 管理员可以维护，非管理员不能维护无写权限和只读成员
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getAdjustModel().getModelId());
		if(!modelManage){
			Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(
					DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
					MemberReader.getDimensionIdByNum(getAdjustModel().getModelId(), dimNumber),
					getAdjustModel().getModelId());
			resultList.removeIf(r -> !writePermissionIds.contains(LongUtil.toLong(r.get("id"))));
			if (resultList.isEmpty()) {
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]),
						dimNumber, dimmember.get("number") + "|" + dimmember.get("name")));
				return null;
			}
		}

		// From here only the first candidate that survived every filter is used, except for
		// relation processes below, which may pick a different one.
		dimmember = resultList.get(0);
		boolean isleaf = (boolean) dimmember.get("isleaf");
		String number = dimmember.get("number").toString();
		if ("bcm_entitymembertree".equals(entitysign)) {
			dimmember = resultList.get(0);
			int orgScopeType = parseOrgScope();
			// Storage type 1 is rejected for entities with a dedicated message, independent of the
			// label filter above.
			if ("1".equals(dimmember.get("storagetype"))) {
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("不可选择存储类型为标签的成员。", "AbstractRptAdjustDraftBasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				ischeck = false;
			}
			// Currency and parent data are required because dealEntityCell and
			// updateDimCell2UserObject read the member's currency and parent currency maps.
			if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null || dimmember.get("parent") == null) {
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
				ischeck = false;
			}
			if (ischeck) {
				// For relation processes the entity must sit below the merge node: the first
				// candidate whose longnumber starts with the merge node's longnumber plus ! is
				// taken. Example: merge node A!B accepts A!B!C but rejects A!BX, since the
				// separator is part of the prefix.
				if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())){
					String rowPlongnumber = null;
					// With the merge node in the sheet, the row's merge cell longnumber, stored
					// when that merge node was resolved, is used; otherwise the header entity's
					// longnumber.
					if(getAdjustModel().isMergeinspread()){
						Integer mergeIndex = createOrGetIndexMap().get("bcm_mergenode");
						rowPlongnumber = (String)getEffectiveSheet().getCell(row,mergeIndex).getUserObject("longnumber");
					}
					String plongnumber = StringUtils.isEmpty(rowPlongnumber) ? ((DynamicObject) getModel()
							.getValue("entity"))
							.getString("longnumber") : rowPlongnumber;
					String plongnumberS = plongnumber + "!";
					Optional<Map<String, Object>> op = resultList.stream()
							.filter(p -> p.get("longnumber").toString().startsWith(plongnumberS)).findFirst();
					if (op.isPresent()) {
						dimmember = op.get();
						isleaf = (boolean) dimmember.get("isleaf");
					} else {
						ischeck = false;
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。", "AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
					}
				} else if(orgScopeType == 1){
					// For other processes an orgScopeType of 1 requires a non-leaf entity.
					ischeck = !isleaf;

					if (!ischeck) {
						getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点", "AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}
		} else if ("bcm_processmembertree".equals(entitysign)) {
			// A process member must be among the numbers of the AdjustTypeEnum given by the form's
			// opentype. For RPT the row's onlyirpt flag narrows it further to RPTLEAF or RPTNOLEAF
			// numbers; when that flag is null the member is accepted.
			String opentype = (String) getFormCustomParam("opentype");
			AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
			if (type.getNumbers().contains(number)) {
				if (type == AdjustTypeEnum.RPT) {
					// 报表录入按是否仅明细限制可录入的过程成员
					Boolean onlyirpt = ifProcessOnlyIRpt(row);
					if (onlyirpt != null) {
						if ((onlyirpt && AdjustTypeEnum.RPTLEAF.getNumbers().contains(number))
								|| (!onlyirpt && AdjustTypeEnum.RPTNOLEAF.getNumbers().contains(number))) {
							ischeck = true;
						} else {
							ischeck = false;
						}
					}
				}
			} else {
				ischeck = false;
			}
		} else if(entitysign.equals("bcm_currencymembertree")){
			// A currency must be a leaf and cannot be DC or EC, compared without regard to case.
			ischeck = isleaf && !number.equalsIgnoreCase("DC") && !number.equalsIgnoreCase("EC");
		} else if(entitysign.equals("bcm_accountmembertree")){
			// 科目需为明细成员
			if(!isleaf){
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNumber));
			}
			// Account rules are evaluated independently, so one input can collect several
			// messages: leaf only, a debit/credit direction other than NONE, not a label member,
			// and not a text, date or enum data type.
			if(DrCRDirectEnum.NONE.getOIndex().equals(dimmember.get("drcrdirect"))){
				ischeck = false;
				getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
			}
			if ("1".equals(dimmember.get("storagetype"))) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。", "AbstractRptAdjustDraftBasePlugin_14", "fi-bcm-formplugin", new Object[0]), dimmember == null ? "" : dimmember.get("number")));
			}
			if(DataTypeEnum.TXT.index.equals(dimmember.get("datatype")) || DataTypeEnum.DATETP.index.equals(dimmember.get("datatype")) || DataTypeEnum.ENUMTP.index.equals(dimmember.get("datatype"))){
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]), dimmember == null ? "" : dimmember.get("number"),DataTypeEnum.getDataTypeEnumByIndex(dimmember.get("datatype").toString()).getName()));
			}
		} else if ("bcm_mergenode".equals(entitysign)) {

			// A merge node needs currency and parent data like an entity and must be a non-leaf
			// member.
			if (dimmember.get(DimTypesEnum.CURRENCY.getNumber()) == null || dimmember.get("parent") == null) {
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。", "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
				ischeck = false;
			}
			// 父级组织需为非明细成员
			if (isleaf) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("父级组织维度请选择非明细成员。", "AbstractRptAdjustDraftBasePlugin_16", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			// Every other dimension accepts only leaf members.
			if(!isleaf) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s 维度请选择明细成员。", "AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNumber));

			}
		}
		return ischeck ? dimmember : null;

	}

	/**
	 * 校验成员的存储类型不是标签类（未找到成员时视为通过）
	 */
	private boolean checkDimMemberStoragetype(String dimNumber, String number) {
		// Returns true when the member is not found or its storage type is not LABEL, so unknown
		// numbers are left for the other checks to reject.
		String modelNum = MemberReader.findModelNumberById(getAdjustModel().getModelId());
		IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
		return IDNumberTreeNode.NotFoundTreeNode.equals(tree) || !StorageTypeEnum.LABEL.equals(tree.getStorageType());
	}

	/**
	 * 检查科目有效性，校验科目对应维度可选成员范围
	 */
	private boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
		// An empty allowed set means the row's account imposes no restriction on this dimension.
		Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
		return (dimValList.isEmpty()) || dimValList.contains(memeberNum);
	}

	/**
	 * Normalizes input in non-dimension columns according to the header sign. groupnum and dseq
	 * are always cleared because grouping and setSeq fill them; description may mark the row type;
	 * amount and rate columns become BigDecimal and are then rounded; entryrowtype keeps only 1 or
	 * 2; entrysource and ischanged are forced to fixed values whatever was typed.
	 */
	protected void handleUpdateNoDimensionValueEvent(Cell cell, String entitysign) {
		if(cell == null) {
			return;
		}
		if(cell.getValue() == null || "groupnum".equals(entitysign) || "dseq".equals(entitysign)) {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			return;
		}
		Map<String, Integer> indexmap = createOrGetIndexMap();
		String input = cell.getValue().toString();
		// A description matching the localized rate difference or conversion difference text,
		// ignoring surrounding spaces, sets entryrowtype to 2; the description itself is kept as
		// typed.
		if ("description".equals(entitysign)) {
			Cell entryRowTypeCell = getEffectiveSheet().getCell(cell.getRow(), indexmap.get("entryrowtype"));
			if (getRateDiffText().equals(input.trim())) {
				getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(), "2");
			} else if (getConvertDiffText().equals(input.trim())) {
				getAdjustSheetHandler().setCellValue(entryRowTypeCell.getRow(), entryRowTypeCell.getCol(), "2");
			}
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), input);
		}else if(entitysign.startsWith("credit")|| entitysign.startsWith("debit")|| entitysign.startsWith("summoney")||
						entitysign.startsWith("rate")||entitysign.startsWith("cvtbeforecredit") || entitysign.startsWith("cvtbeforedebit") || entitysign.startsWith("cvtbeforesummoney")){
			// The sign prefixes cover the base columns and the currency-suffixed columns such as
			// debit_ plus a currency number.
			boolean isValidity = true;
			// 金额类型单元格
			if(cell.getValue()==null) {
				isValidity = false;
			}else {
				// A null result from InvestUtils.convertToBigDecimal means the text is not a
				// number, so the cell is cleared and a tip shown; otherwise the parsed value is
				// written first so handleCurrencyScale rounds the stored value.
				BigDecimal bic = InvestUtils.convertToBigDecimal(cell.getValue());

				if (bic != null) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), bic);
					handleCurrencyScale(cell);
				} else {
					isValidity = false;
					getView().showTipNotification(ResManager.loadKDString("请填入合法的数值。", "AbstractRptAdjustDraftBasePlugin_17", "fi-bcm-formplugin", new Object[0]));
				}
			}
			if(!isValidity){
				getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			}
		} else if ("entryrowtype".equals(entitysign)) {
			// Only 1 and 2 are kept; any other row type is erased.
			if (input.equalsIgnoreCase("1") || input.equalsIgnoreCase("2")) {
			} else {
				getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			}
		} else if ("entrysource".equals(entitysign)) {
			// entrysource is not user-editable: it becomes 4 on a link page and 3 otherwise.
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), Integer.toString(isLinkPage()? 4: 3));
		} else if ("ischanged".equals(entitysign)) {
			// Any edit of ischanged stores 1.
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), "1");
		}
	}

	/**
	 * Clears the row's entity cell and, when the layout has a currency column, its currency cell:
	 * user objects, the data-domain flag and the value are reset, and both updates go to the
	 * client in one command. The Entity column must exist in the index map.
	 */
	private void deleteCellEntity(int row) {
		// 先清空主体维度值，清空币别维度值
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int column = indexmap.get("Entity");
		Integer currcolumn = indexmap.get("Currency");
		Cell cell = getEffectiveSheet().getCell(row, column);
		cell.clearAllUserObject();
		cell.setMdDataDomain(false);
		cell.setValue(null);
		cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, column, null));
		if (currcolumn != null) {
			cell = getEffectiveSheet().getCell(row, currcolumn);
			cell.clearAllUserObject();
			cell.setMdDataDomain(false);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, currcolumn, null));
		}
		mergeInvokeUpdateValueCommands(cellValues);
	}

	/**
	 * 判断通用维度是否全部设置
	 */
	protected boolean checkIfSpreadCanBeInput(int row) {

		// Returns false for any data row while a common dimension has no member; row 0, the
		// header, is always allowed. The tip for a given dimension is shown at most once per
		// request thread because isCanAddTipNotification records the dimension number in
		// ThreadCache.
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			if ((com.getMember() == null && row > 0)) {
				if (isCanAddTipNotification(com.getNumber())) {
					getView().showTipNotification(String.format("%1$s %2$s,%3$s",
							ResManager.loadKDString("请先给通用维度 ", "AbstractRptAdjustDraftBasePlugin_18", "fi-bcm-formplugin", new Object[0]),
							com.getDimension().getName(), ResManager.loadKDString(" 选择成员。", "AbstractRptAdjustDraftBasePlugin_19", "fi-bcm-formplugin", new Object[0]))
					);
				}
				return false;
			}
		}
		return true;
	}

	private boolean isCanAddTipNotification(String key) {
		// The key is the dimension number itself; the first call stores 1 and returns true, later
		// calls in the same thread return false, so a multi-cell paste shows one tip.
		if (ThreadCache.exists(key)) {
			return false;
		} else {
			ThreadCache.put(key, 1);
			return true;
		}
	}

	/**
	 * 获取某个科目在指定维度下的可选成员编码（基于全局缓存）
	 */
	protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
		// Turns the account's allowed member ids for dimnumber into member numbers through the
		// global cache. Returns an empty set when the account has no entry for that dimension,
		// which callers treat as no restriction.
		Set<String> result = new HashSet<>(10);
		Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
		if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
			accountDimValMap.get(dimnumber).forEach(p -> {
				IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
				result.add(memNode.getNumber());
			});
		}
		return result;
	}

	/**
	 * 按行取该行科目在指定维度下的可选成员编码
	 */
	protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
		// Only data rows of non-Account dimensions are restricted, and only when the row's account
		// cell holds a member with a membid; every other case returns an empty set, meaning
		// unrestricted.
		if (row != 0 && !"Account".equalsIgnoreCase(dimnumber)) {
			Map<String, Integer> indexMap = createOrGetIndexMap();
			int accountIndex = indexMap.get("Account");
			Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
			if (accountCell.getUserObject().getMemberFromUserObject() != null && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
				Object membid = accountCell.getUserObject("membid");
				if (membid != null) {
					return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
				}
			}
		}
		return new HashSet<>(2);
	}

	/**
	 * No-op at this level; no F7 opens from the spread and no lookup data is supplied or filtered
	 * here.
	 */
	public void spreadF7Click(int row, int col) {
		
	}

	public void spreadF7LookUpData(LookUpDataArgs args) {
		
	}


	protected void spreadF7LookUpDataFilter(QFilter treeFilter, LookUpDataArgs args) {
		
	}

	/**
	 * Fills back an F7 choice: the chosen number is written into the cell as if typed and runs
	 * through handleUpdateValueEvent for validation, then the afterSetSpreadF7Item hook and the
	 * after-event handling.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		int row = arg.getR();
		int col = arg.getC();
		Sheet sheet = getEffectiveSheet();
		Cell cell = sheet.getCell(row, col);
		cell.setValue(arg.getNumber());
		handleUpdateValueEvent(cell);
		afterSetSpreadF7Item(cell);
		this.doAfterSpreadEventHandle(false);
	}

	/**
	 * 设置后自定义扩展处理
	 * 
	 * @param cell
	 */
	protected void afterSetSpreadF7Item(Cell cell) {
	}

	/**
	 * 新建数据后重置模型并设置状态显示
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// The inherited adjust and spread fields are nulled before the superclass handler runs,
		// and the sheet model is cached afterwards. maxgroup keeps a value already in the page
		// cache and otherwise takes the form parameter. Without an adjustment model nothing is
		// displayed; otherwise the status bar shows the status text, with interseq statuses shown
		// as audited.
		adjust = null;
		spread = null;// 重置
		super.afterCreateNewData(e); 

		cacheSpreadModel();
		String maxgroup = getPageCache().get("maxgroup");
		if (maxgroup == null) {
			maxgroup = getFormCustomParam("maxgroup") == null ? null : getFormCustomParam("maxgroup").toString();
		}
		getPageCache().put("maxgroup", maxgroup);
		if (getAdjustModel() == null)
			return;

		if (interseq.contains(getAdjustModel().getStatus())) {
			setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
		} else {
			setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text());
		}
	}

	/**
	 * Hides client context menu items: paste variants, column insertion and deletion, copy-column
	 * insertion and rich text in every status, plus row insertion, paste-all and row deletion when
	 * the status is committed, ratified or audited. It also shows the spread toolbar and turns off
	 * extended paste ranges and Excel-style paste.
	 */
	protected void hideContextMenuItems() {
		List<Map<String, Object>> MenuItems = new ArrayList<>(10);
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//插入列
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//删除列
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//值和格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//公式和格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//插入复制列
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));//富文本

		if (getAdjustModel() != null && (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
				|| RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {// 已提交、已审批、已审核状态下隐藏行操作
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}

		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems); // 右键栏
		SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), "adjustreport", true); // 状态栏
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), false));
		SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		AdjustModel adjustModel = getAdjustModel();
		if (adjustModel == null) {
			return;
		}
	}

	/**
	 * When unsaved changes exist and the user may save (operation permission plus btn_save
	 * permission, which counts as 1 when not listed) in a back, saved or temp-saved status,
	 * closing is cancelled and a confirm with callback save_comfirm is shown. In every other case
	 * the record's mutex lock is released before the page closes.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if(getAdjustModel() == null){
			return;
		}
		if(isModifyStatus()){
			boolean hasSavePerm = getOperationPerm()&& ((int) getButtonsPerm("btn_save").getOrDefault("btn_save",1)==1);
			boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(),RptAdjustStatusEnum.SAVE.status(),RptAdjustStatusEnum.TEMPSAVE.status()).contains(getAdjustModel().getStatus());
			if(hasSavePerm && statusCanSave){
				// 分录发生了变化，是否进行保存？
				getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[]{}), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
				// Closing stops here; confirmCallBack either saves, or clears the modified flag
				// and closes again, and that second close then reaches the release branch.
				e.setCancel(true);
			} else {
				releaseMutexLock();
			}
		} else {
			releaseMutexLock();
		}
	}

	/**
	 * Releases the lock also when the page is dropped without a normal close.
	 */
	@Override
	public void pageRelease(EventObject e) {
		releaseMutexLock();
	}

	/**
	 * Releases the bcm_rptadjust adjustdata mutex keyed by the record id, but only when the lock's
	 * userid equals the current user, so another user's lock on the same record stays. Example:
	 * record 88 locked by the current user is released under key 88.
	 */
	protected void releaseMutexLock() {
		if (getAdjustModel() == null) {
			return;
		}
		String number = getAdjustModel().getId() + "";
		if (StringUtils.isNotEmpty(number)) {
			// 仅释放当前用户持有的锁
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust",
					"adjustdata");
			if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
				MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
			}
		}
	}

	/**
	 * Item clicks of the toolbarap toolbar are routed to itemClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * Toolbar dispatcher. beforeActionCheck runs first and can stop the action with a tip or an
	 * operation result; each key then maps to a save, workflow, export, linkage, grouping or
	 * journal-type action, and setEnable runs after every dispatched action.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		OperationResult operationResult = new OperationResult();
		// 操作前相关校验，校验不通过不允许进行操作
		if (!beforeActionCheck(key, operationResult)) {
			if (operationResult.getAllErrorInfo().size() > 0) {
				ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
			}
			return;
		}

		List<Long> pks = new ArrayList<>(10);
		// Temp save: in multi-currency mode it goes through invokeSaveEvent with TEMPSAVE, which
		// numbers rows first; otherwise the client is asked for the spread JSON directly and calls
		// back actionTempSave, skipping numbering and balance checks.
		if ("btn_tempsave".equals(key)) {
			if(isMultiCurrencySave()){
				invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
			}else{
				Map<String, String> params = new HashMap<>(16);
				params.put("callback", "invokeAction");
				params.put("invokemethod", "actionTempSave");
				SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
			}
		} else if ("btn_save".equals(key)) {
			// invokeSaveEvent only prepares the save and requests the spread JSON; the records are
			// written later in the actionSave callback, so the model cached here is the state
			// before saving.
			invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
			cacheAdjustModel(adjust);
		} else if ("btn_submit".equals(key)) {
			invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
		} else if ("btn_cancel_submit".equals(key)) {
			// Cancel submit and cancel ratify use the cancel operation class; ratify uses the
			// normal flow operation.
			flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
		} else if ("btn_cancel_ratify".equals(key)) {
			flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
			setEnable();
			setVisible();
		} else if ("btn_ratify".equals(key)) {
			flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
		} else if ("btn_audit".equals(key)) {
			// Audit goes through audit with a one-element id list; operationResult is still empty
			// here, so the flow operation runs.
			AdjustModel adjustModel = getAdjustModel();
			long id = adjustModel.getId();
			pks.add(id);
			audit(operationResult, pks);
		} else if ("btn_back".equals(key)) {
			// Back runs the cancel-type flow operation with its own mutex turned off. On success
			// the model becomes BACK with the current user and time, locking is refreshed and
			// afterBack runs; on failure the message is the result message followed by the first
			// error.
			long id = getAdjustModel().getId();
			DynamicObject one = getRptAdjustById(id);
			if(one != null){
				AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id),
						AdjustOperTypeEnum.BACKOPERATION);
				adSubOp.setOpenMutex(false);
				adSubOp.excute();
				operationResult = adSubOp.getOperationResult();
				if (operationResult.isSuccess()) {
					pks.add(id);
					// 更新分录模型
					getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					cacheAdjustModel(adjust);
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), true);
					setDisplayContent(RptAdjustStatusEnum.BACK.text());
					lockAuditedSheet();
					afterBack();
					getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[]{}));
				} else {
					String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
					if (!operationResult.getAllErrorInfo().isEmpty()) {
						error += operationResult.getAllErrorInfo().get(0).getMessage();
					}
					writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
					getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[]{}).concat(error));
				}
			}
		} else if ("btn_export".equals(key)) {
			// Exports the sheet under the adjustment's name, falling back to a localized default
			// when the name is empty.
			Map<String, Object> map = new HashMap<>(16);
			String name = getAdjustModel().getName();
			getModel().getValue("number");
			if (StringUtils.isEmpty(name)) {
				name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26", "fi-bcm-formplugin", new Object[]{});
			}
			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "adjustreport", map);
			writeOperationLogForConsole(ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", new Object[]{}), true);
		} else if ("btn_viewlinkage".equals(key)) {//查看联动分录
			actionViewLinkage();
		} else if ("btn_viewadjust".equals(key)) {//查看数据来源
			actionViewSourcePage();
		} else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
			// On a link page, or when linkage rows already exist, the bcm_confirm_creatlinkage
			// modal opens first, and its close callback confirm_creatlinkage decides whether edits
			// are kept. Otherwise linkage is rebuilt at once without keeping modified linkage
			// rows.
			if (isLinkPage() || hasLinkage()) {
				FormShowParameter parameter = new FormShowParameter();
				parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
				parameter.setFormId("bcm_confirm_creatlinkage");
				parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[]{}) : ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[]{}));
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				getView().showForm(parameter);
			} else {
				doRebuildLinkage(false);
			}
		} else if ("btn_group".equals(key)) {//分组
			// Manual grouping gives every selected non-empty data row the same new group number.
			// Example: with G3 the highest existing group, selecting rows 4 to 6 writes G4 into
			// each.
			List<Integer> rowList = getSelectRows().stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList());
			if (rowList.size() > 0) {
				int groupMaxNum = getMaxGroupNum();
				Map<String, Integer> indexmap = createOrGetIndexMap();
				int groupCol = indexmap.get("groupnum");
				Sheet sheet = getEffectiveSheet();
				List<Map<String, Object>> cellValues = new ArrayList<>(10);
				setGroupCellValue(rowList, groupCol, sheet, cellValues, "G" + groupMaxNum);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
				cacheSpreadModel();
				getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[]{}));
			} else {
				getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[]{}));
			}
		} else if ("btn_autogroup".equals(key)) {//自动分组
			// Auto grouping numbers the rows, then groups and balance-checks them by the model's
			// balance type; collected errors are shown in either case.
			boolean setSeq = setSeq();
			if (setSeq) {
				List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
				boolean isSuccess = checkBalanceAndGroupingForSave(effectRow, Integer.toString(getAdjustModel().getBalancetype()));
				if(isSuccess) {
					getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin", new Object[]{}));
				}
			}
			afterCollectError();
		} else if ("btn_cleargroup".equals(key)) {//清空分组
			List<Integer> list = getSelectRows();
			clearGroupNum(list);
		} else if ("btn_clearallgroup".equals(key)) {//清空全部分组
			// Clears group numbers of all data rows, from row 1 up to the last row index.
			List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
			for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
				list.add(i);
			}
			clearGroupNum(list);
		} else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || ("btn_continue_to_normal".equals(key))) {
			// Journal type keys switch the stored journal type and the visible buttons.
			changeJournalType(key);
		}
		setEnable();
	}

	/**
	 * Runs a workflow operation on this record and mirrors the outcome into the cached model;
	 * getRptAdjustById throws when the record is gone. Success means no error info: the model
	 * takes the target status plus the user and time fields matching the operation, except that
	 * cancel submit falls back to SAVE and cancel ratify to COMMIT. On failure only the first
	 * error message is shown.
	 */
	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		long id = getAdjustModel().getId();
		DynamicObject one = getRptAdjustById(id);
		if (one != null) {
			AdjustFlowOperation adSubOp = isCancelOpertaion
					? new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), operTypeEnum)
					: new AdjustFlowOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			adSubOp.excute();
			OperationResult operationResult = adSubOp.getOperationResult();
			String msg = null;
			if (operationResult.getAllErrorInfo().size() <= 0) {
				setDisplayContent(statusEnum.text());
				getAdjustModel().setStatus(statusEnum.status());
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION) {
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
				} else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				} else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime   (TimeServiceHelper.now());
					afterBack();
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
					// Cancel submit overrides the status set above, so both model and status bar
					// show SAVE rather than the cancel-submit status.
					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}
				getAdjustModel().setModifierId(getUserId());// 当前操作人
				getAdjustModel().setModifyTime(TimeServiceHelper.now());// 当前操作时间
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getName(), true);
				// Locking and menus are recomputed for the new status before the success notice.
				lockAuditedSheet();

				getView().showSuccessNotification(String.format(
						ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38",
								"fi-bcm-formplugin", new Object[0]), statusEnum.text()));
			} else {
				String error = operationResult.getAllErrorInfo().get(0).getMessage();
				writeOperationLogForConsole(operTypeEnum.getName(), false);
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("%s失败:", "AbstractRptAdjustDraftBasePlugin_39",
								"fi-bcm-formplugin", new Object[0]), operTypeEnum.getName())
						.concat(error == null ? "" : error));
			}
		}
	}

	/**
	 * Returns the effective entry row indexes serialized in the page cache under effectRow, or an
	 * empty list when nothing is cached.
	 */
	protected List<Integer> getEffectRows() {
		String cache = getPageCache().get("effectRow");
		if (StringUtils.isEmpty(cache)) {
			return new ArrayList<Integer>(10);
		}
		return (List) deSerializedBytes(cache);
	}

	// 检查
	private boolean beforeActionCheck(String key, OperationResult operationResult) {
		// Returns false to block the toolbar action. Without a model everything passes. Except for
		// btn_refresh_style and new records, a record missing from the database blocks all
		// actions. Creating linkage also needs a saved record, a linked entry that is neither
		// committed nor audited, and no unsaved changes; btn_adddiffentry needs no unsaved
		// changes.
		if (getAdjustModel() == null) {
			return true;
		}
		// 检查该分录是否被删除
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		if ((!"btn_refresh_style".equals(key)) && (!isAddNew()) && (!isExist)) {
			getView().showTipNotification(ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。",
					"AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if ((!isExist) && (("btn_createlinkage".equals(key)) || ("btn_createlinkage2".equals(key)))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。", "AbstractRptAdjustDraftBasePlugin_41",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// 检查联动分录是否已提交或已审核
		if (("btn_createlinkage".equals(key)) || ("btn_createlinkage2".equals(key))) {
			if ((checkLinkPageStatus(RptAdjustStatusEnum.COMMIT))
					|| (checkLinkPageStatus(RptAdjustStatusEnum.AUDIT))) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。",
						"AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;
			} else if (isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else if (("btn_adddiffentry".equals(key)) && (isModifyStatus())) {
			getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
					"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Tells whether the related entry has the given status. A linkage header (entrysource
	 * SOURCE_LINKAGE or SHARE_LINKAGE) checks itself; any other record with a non-zero
	 * linkagelinksource checks that linked record. A record without a link returns false when
	 * CM017 is on and otherwise checks its own status.
	 */
	private boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(Long.valueOf(getAdjustModel().getId()),
				"bcm_rptadjust");
		boolean isLinkageHeader = (adjust.getString("entrysource")
				.equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue()))
				|| (adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue()));

		long sourceAdjustId = adjust.getLong("linkagelinksource");
		if ((sourceAdjustId == 0L) && (isCM017())) {
			return false;
		}
		if ((!isLinkageHeader) && (sourceAdjustId != 0L)) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", Long.valueOf(sourceAdjustId)).toArray());
		}
		return (adjust != null) && (adjust.getString("status").equals(status.status()));
	}

	/**
	 * The modified flag lives in the page cache as modifyStatus equal to 1, so it survives between
	 * requests of the same page; setModifyStatus(false) removes the key.
	 */
	protected boolean isModifyStatus() {
		return "1".equals(getPageCache().get("modifyStatus"));
	}

	protected void setModifyStatus(boolean isModifyStatus) {
		if (isModifyStatus) {
			getPageCache().put("modifyStatus", "1");
		} else {
			getPageCache().remove("modifyStatus");
		}
	}

	/**
	 * True when the link create type equals COMMONADJUST; such entries never rebuild linkage.
	 */
	protected boolean isCommonAdjust() {
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	/**
	 * Rebuilds linkage entries for this record through LinkageMappingService, optionally keeping
	 * manually modified linkage data. The model's linkage id is taken from the result map, 0 when
	 * none was produced, and the model is cached; a link page also reloads its sheet. An
	 * incomplete result shows a tip for 5000 ms instead of the success notice.
	 */
	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		if (isCommonAdjust()) {
			return;
		}
		LinkageMappingService linkageMappingService = new LinkageMappingService(
				Long.valueOf(getModelId()), Long.valueOf(model.getYearId()), Long.valueOf(model.getScenarioId()), Long.valueOf(model.getPeriodId()),
				Sets.newHashSet(Long.valueOf(model.getId())), Boolean.valueOf(isKeepModified));
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		model.setModifyStatus("0");
		model.setLinkagelinksourceId(
				linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(Long.valueOf(model.getId()), Long.valueOf(0L)).longValue());
		if (!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(ResManager.loadKDString(
					"生成的联动分录有维度成员不完整，请在联动分录界面查看。", "AbstractRptAdjustDraftBasePlugin_44",
					"fi-bcm-formplugin", new Object[0]), Integer.valueOf(5000));
		} else {
			getView().showSuccessNotification(ResManager.loadKDString(
					"执行生成联动分录完成。", "AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin",
					new Object[0]));
		}
		cacheAdjustModel(model);
		if (isLinkPage()) {
			refreshSpreadData();
		}
		writeLog(ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30",
				"fi-bcm-formplugin", new Object[0]), ResManager.loadKDString(
						"执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46",
						"fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Reloads the sheet from the database: clears the client sheet and the cached spread model,
	 * copies status, spreadjson and data into the model, rebuilds through buildSpreadData, and
	 * resets the modified flag and sortFlag. A record that is missing or not yet saved only shows
	 * a tip.
	 */
	protected void refreshSpreadData() {
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
					"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		getPageCache().remove(KEY_SPREAD_MODEL);
		spread = null;
		QFilter qfilter = new QFilter("model", "=", getModelId());
		qfilter.and("id", "=", getAdjustModel().getId());
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data",
				new QFilter[]{qfilter});
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
		buildSpreadData();
		setModifyStatus(false);
		getPageCache().remove("sortFlag");
		cacheAdjustModel(adjust);
		setEnable();
	}

	/**
	 * Empties the group number cell of each listed row in the server model and on the client in
	 * one update, then caches the sheet.
	 */
	private void clearGroupNum(List<Integer> list) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum").intValue();
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList(list.size());
		for (Integer rowIndex : list) {
			int i = rowIndex.intValue();
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。",
				"AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Returns one more than the highest group number in the groupnum column of data rows. Only
	 * values of the form G followed by digits count, anything else counts as 0. Example: cells G2,
	 * G0010 and Gx give 11; an ungrouped sheet gives 1.
	 */
	private int getMaxGroupNum() {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum").intValue();
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}
		return maxGroupNum + 1;
	}

	/**
	 * Checks one group of rows for balance and always passes on a link page. Single-currency
	 * entries without conversion sum the debit and credit columns, others the pre-conversion
	 * columns; each row adds its debit when that cell holds a BigDecimal and otherwise its credit.
	 * The group balances when the absolute difference compares equal to the configured balance.
	 * Example: configured 0, debits 100 and 50, credit 150 give difference 0 and pass.
	 */
	private boolean checkBalance(List<Integer> effectRow, List<Map<String, Object>> cellValues) {
		if (isLinkPage()) {
			return true;
		}
		boolean result = true;
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupNumIndex = indexmap.get("groupnum").intValue();
		int debtorIndex = indexmap.get("debit").intValue();
		int lenderIndex = indexmap.get("credit").intValue();
		int beforeDebitIndex = indexmap.get("cvtbeforedebit").intValue();
		int beforeCreditIndex = indexmap.get("cvtbeforecredit").intValue();
		int size = effectRow.size();
		Sheet effectiveSheet = getEffectiveSheet();
		boolean isBanlance = false;
		BigDecimal debtor = new BigDecimal(0);
		BigDecimal lender = new BigDecimal(0);
		// 加入平衡检查配置表
		BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(getAdjustModel().getModelId());
		boolean isSingleCurrency = ("0".equalsIgnoreCase(getAdjustModel().getMultiplecurrency())) && (!isConvert());
		for (int i = 0; i < size; i++) {
			boolean isCalcCurrentRow = isCalcCurrentRow(indexmap, effectiveSheet, effectRow.get(i).intValue());
			if (!isCalcCurrentRow) {
				continue;
			}
			Cell debit = effectiveSheet.getCell(effectRow.get(i).intValue(),
					isSingleCurrency ? debtorIndex : beforeDebitIndex);
			Cell credit = effectiveSheet.getCell(effectRow.get(i).intValue(),
					isSingleCurrency ? lenderIndex : beforeCreditIndex);
			if ((debit.getValue() instanceof BigDecimal)) {
				debtor = debtor.add((BigDecimal) debit.getValue());
			} else if ((credit.getValue() instanceof BigDecimal)) {
				lender = lender.add((BigDecimal) credit.getValue());
			}
		}
		// compareTo ignores scale, so a difference of 0.00 equals a configured 0.
		if (debtor.subtract(lender).abs().compareTo(configBalance) == 0) {
			isBanlance = true;
		}
		// An unbalanced group is selected on the client with a tip; its group numbers are left as
		// they are.
		if (!isBanlance) {
			String balanceType = getModel().getValue("balancetype").toString();
			dealBanlanceError(groupNumIndex, effectRow, effectiveSheet, cellValues, false, balanceType);
			result = false;
		}
		return result;
	}

	/**
	 * Hook deciding whether a row counts toward balance and totals; every row counts by default.
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		// default:判断全部
		return true;
	}

	protected void afterBack() {

	}

	protected void afterRatify() {

	}

	/**
	 * Applies edit locking for the current status after hiding context menu items. Statuses 3, 4
	 * and 5 and the interseq statuses lock the whole sheet; otherwise a user with operation
	 * permission gets an unlocked sheet whose fixed cells are relocked by restAjustLockCell, and a
	 * user without it only has menu items hidden.
	 */
	protected void lockAuditedSheet() {
		hideContextMenuItems();
		if ((getAdjustModel() != null) && (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()))
				&& (RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus()))
				&& (RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus()))) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
		}
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			if (("3".equals(status)) || ("4".equals(status)) || ("5".equals(status)) || (interseq.contains(status))) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else if (getOperationPerm()) {
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				restAjustLockCell();
			} else {
				hideContextMenuItems();
			}
		}
	}

	/**
	 * Relocks cells users must not edit: the currency column for all data rows unless the process
	 * is RAdj, the header row across all columns, and the calculatecontent column when present,
	 * which is shown only when debug elimination mode is on.
	 */
	protected void restAjustLockCell() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");
		if ((currIndex != null) && (!"RAdj".equals(getAdjustModel().getProcess()))) {
			lockCell(1, currIndex.intValue(), getEffectiveSheet().getMaxRowCount(), 1);
		}
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
				getEffectiveSheet().getMaxColumnCount());
		Integer calculatecontentIndex = indexMap.get("calculatecontent");
		if (calculatecontentIndex != null) {
			SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 1, calculatecontentIndex.intValue(),
					getEffectiveSheet().getMaxRowCount(), 1);
			SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), getSpreadKey(), new int[]{calculatecontentIndex.intValue()},
					DebugServiceHelper.isDebugInvElim());
		}
	}
    /**
     * Locks the block starting at row r and column c spanning rc rows and cc columns. Example:
     * lockCell(1, 5, 100, 1) locks column 5 from row 1 for 100 rows.
     */
    protected void lockCell(int r, int c, int rc, int cc) {
        List<Map<String, Object>> cells = new ArrayList<>(10);
        Map<String, Object> cel = new HashMap<>(16);
        cel.put(SpreadProperties.LockCellMethod.R.k(), r);
        cel.put(SpreadProperties.LockCellMethod.C.k(), c);
        cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
        cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
        cells.add(cel);
        SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "adjustreport", cells);
    }

    /**
     * When the form has a number, requests the record mutex through AdjustmentServiceHelper and
     * returns the pair's second value if set, otherwise null.
     */
    protected String isMutexLocked() {
        String number = this.getModel().getValue("number").toString();
        if (!StringUtils.isEmpty(number)) {
            Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(this.getAdjustModel().getId());
            if (mutexPair.p2 != null) {
                return mutexPair.p2;
            }
        }
        return null;
    }


    /**
     * 设置是否具备操作权限
     */
    public void setOperationPerm(boolean hasPerm) {
        this.getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
    }

    /**
     * 是否具备操作权限
     */
    public boolean getOperationPerm() {
        // Operation rights need read-write data permission and the flag set to 1; a page that
        // never called setOperationPerm has no operation rights.
        return PermEnum.READWRITE.getValue() == getDataPerm() && "1".equals(this.getPageCache().get("OperationPermControl"));
    }

    /**
     * 设置数据权限
     */
    public void setDataPerm(int dataPerm) {
        this.getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }

    /**
     * 获取数据权限，未设置时为读写
     */
    public int getDataPerm() {
        // Without a cached value the data permission counts as read-write.
        String dataPerm = this.getPageCache().get("DataPermControl");
        return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
    }

    /**
     * Handles confirm dialogs. For save_comfirm, Yes validates and saves with SAVE status and sets
     * close_window false until actionSave sets it true; No drops the modified flag and closes, so
     * beforeClosed releases the lock. For action_back, Yes deletes records whose extend is this id
     * and whose status is 1 or 0 through the delete operation, and the back notice shows for
     * either answer. rebuildlinkage_createlinkage with Yes rebuilds linkage keeping modified
     * linkage data.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);
            } else {
                setModifyStatus(false);
                this.getView().close();
            }
        } else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = this.getAdjustModel().getId();
                QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1", "0"))).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query.size() > 0) {
                    Object[] array = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()).toArray();
                    OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", array, OperateOption.create());
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
        } else if ("rebuildlinkage_createlinkage".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            doRebuildLinkage(true);
        }
    }

    /**
     * Returns the record's data rows, or null after adding an Error-level message when the
     * adjustment has no data rows, since status changes need at least one row.
     */
    private List<DynamicObject> beforeStatusOperation(final OperationResult operationResult, final Long adjustId) {
        DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query(
                "bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust.id", "=", adjustId)});
        if (rptAdjustDatas.size() == 0) {
            final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(
                    ResManager.loadKDString("不存在分录记录，不允许进行状态相关操作。",
                            "AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));

            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return null;
        }

        return rptAdjustDatas;
    }

    /**
     * Submits the record: sets COMMIT, the given check status and the current user and time as
     * submitter, and clears the cancel-submit fields, both on the cached model and on the database
     * record. Returns the localized committed text, or null when the record has no data rows.
     */
    private String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        long id = this.getAdjustModel().getId();
        DynamicObject one = this.getRptAdjustById(id);
        if (one != null) {
            {
                // 提交=调整单本身的业务状态更新为 已提交，调整单本身的自定义字段的审核状态更新为刚刚点击的提交类型状态，同时提交人和提交时间更新为当前操作人和当前时间，并清除取消提交人和取消提交时间。
                OperationResult operationResult = new OperationResult();
                List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
                if (rptAdjustDatas != null) {
                    // 设置内存对象值
                    this.getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                    this.getAdjustModel().setCheckStatus(checkStatus.getStatus());
                    this.getAdjustModel().setSubmitterId(this.getUserId());
                    this.getAdjustModel().setSubmitTime(this.getCurrentSysTime());
                    this.getAdjustModel().setCancelSubmitterId(0L);
                    this.getAdjustModel().setCancelSubmitTime(null);
                    // 设置数据库对象值
                    one.set("submitter", this.getUserId());
                    one.set("submittime", this.getCurrentSysTime());
                    one.set("cancelsubmitter", null);
                    one.set("cancelsubmittime", null);
                    one.set("status", RptAdjustStatusEnum.COMMIT.status());
                    one.set("checkstatus", checkStatus.getStatus());
                    SaveServiceHelper.save(new DynamicObject[]{one});
                } else {
                    writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), false);
                    String error = ResManager.loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0])
                            .concat(operationResult.getAllErrorInfo().get(0).getMessage());
                    this.getView().showErrorNotification(error);
                    return null;
                }
            }
            afterSubmit();
            writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), true);
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));
            return ResManager.loadKDString("已提交", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin", new Object[0]);
        }
        return null;
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    protected void afterSubmit() {
    }

    /**
     * 设置界面不可改（即使有权限）包含界面的按钮，抬头，分录
     */
    public void setEnable() {
    }

    /**
     * Loads the record by id with the entity type of the model's data entity; a record that does
     * not exist raises a KDBizException naming the adjustment number.
     */
    private DynamicObject getRptAdjustById(long id) {
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject(this.getAdjustModel().getDataEntityNumber());
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), id)) {
            return BusinessDataServiceHelper.loadSingle(id, one.getDynamicObjectType());
        } else {
            throw new KDBizException(String.format("%1$s%2$s%3$s", ResManager.loadKDString("编码为", "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]),
                    this.getAdjustModel().getNumber(),
                    ResManager.loadKDString("的分录已不存在，请重新打开页面。", "AbstractRptAdjustDraftBasePlugin_58", "fi-bcm-formplugin", new Object[0])));
        }
    }

    /**
     * First half of a save. Requires effective rows, numbers them with setSeq, and for SAVE and
     * COMMIT checks balance and grouping unless an earlier run left isGroupingSuccess true. An
     * unbalanced entry is demoted to TEMPSAVE; a balanced one gets a shared new group number for
     * rows still without one. The chosen status and result go to the page cache and the client is
     * asked for the spread JSON, which calls back actionSave.
     */
    protected void invokeSaveEvent(String saveStatus) {
        IPageCache pageCache = this.getPageCache();
        if (getEffectRows().isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无分录明细数据，请先维护明细数据。", "", "", new Object[0]));
            return;
        }
        // 设置序号
        if (!setSeq()) {
            afterCollectError();
            return;
        }
        List<Integer> effectRow = getEffectRows();
        boolean isSuccess = true;
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {
            String isGroupingSuccess = pageCache.get("isGroupingSuccess");
            if (isGroupingSuccess == null || "false".equals(isGroupingSuccess)) {
                String balanceType = this.getModel().getValue("balancetype").toString();
                // Read as (not CM017 and link page) or balanced: a link page with CM017 off skips
                // the check entirely.
                isSuccess = !isCM017() && isLinkPage() || this.checkBalanceAndGroupingForSave(effectRow, balanceType);
                // 判断借贷是否平衡
                if (!isSuccess) {
                    // 借贷不平衡时改为暂存
                    saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                    cacheSpreadModel();
                }
                //若借贷平衡，则补全所有需要分组组号的分组
                if (isSuccess) {
                    // 设置分组
                    Sheet effectiveSheet = getEffectiveSheet();
                    Map<String, Integer> indexMap = createOrGetIndexMap();
                    int groupNumIndex = indexMap.get("groupnum");
                    List<Integer> noGroupNumber = new ArrayList<>(10);
                    for (int i = 0; i < effectRow.size(); i++) {
                        int rowIndex = effectRow.get(i);
                        Cell groupCell = effectiveSheet.getCell(rowIndex, groupNumIndex);
                        Object groupNum = groupCell.getValue();
                        if (groupNum == null) {
                            noGroupNumber.add(rowIndex);
                        }
                    }
                    //复制粘贴后按照空行分组时,需要给空行补全分组号
                    if (noGroupNumber.size() > 0) {
                        List<Map<String, Object>> cellValues = new ArrayList<>(10);
                        // All rows still lacking a group number receive the same new number.
                        // Example: with G4 the highest group, three ungrouped rows all become G5.
                        setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
                        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                        cacheSpreadModel();
                    }
                }
            }
            // The grouping flag is consumed here so the next save checks again.
            pageCache.remove("isGroupingSuccess");
        }
        // 暂存内容
        pageCache.put("saveStatus", saveStatus);
        // actionSave reads saveStatus and isSuccess back from the page cache once the client
        // returns the spread JSON.
        pageCache.put("isSuccess", String.valueOf(isSuccess));
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        this.getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * 判断是否为联查页面
     */
    public boolean isLinkPage() {
        // Reads the isLinkPage form parameter; absent means false.
        return this.getFormCustomParam("isLinkPage") == null ? Boolean.FALSE : (Boolean) this.getFormCustomParam("isLinkPage");
    }

    /**
     * 判断体系参数 CM017 开关状态
     */
    public boolean isCM017() {
        // Reads the boolean model parameter CM017 for this model.
        return ConfigServiceHelper.getBoolParam(Long.valueOf(this.getAdjustModel().getModelId()), "CM017");
    }

    /**
     * 判断分录是否有折算前币别
     */
    protected boolean isConvert() {
        // A non-zero pre-conversion currency id means the entry carries pre-conversion amounts,
        // which moves balance checks to the cvtbefore columns.
        return this.getAdjustModel().getCvtBeforeCurrencyId() != 0L;
    }

    /**
     * 设置有效行的序号
     */
    protected boolean setSeq() {
        // Assigns group and sequence numbers to effective rows in row order. A row without a group
        // inherits the last source row's group on a link page or gets the next free group number
        // (getMaxGroupNum, formatted by AdjustConvertUtil at the width of that number's digits).
        // Linkage rows derive their sequence from the preceding source row as source-nn; other
        // rows on a normal page are renumbered 1, 2, 3 within each group. Returns false when there
        // are no effective rows.
        List<Integer> effectRowList = getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        //获取各个字段所在的列索引
        int indexGroupNum = createOrGetIndexMap().get("groupnum");
        int indexSeq = createOrGetIndexMap().get("dseq");
        int indexEntryRowType = createOrGetIndexMap().get("entryrowtype");
        int indexEntrySource = createOrGetIndexMap().get("entrysource");

        //临时保存最大组合分组号，G0001算顺序，序号算顺序
        int maxGroupNum = getMaxGroupNum();

        //补充分组号
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());

        //保留上一条被计算分录（如：原分录，普通分录）的分组号、序号，用于匹配间接确认分录的分组号、序号
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        // 记录序号调整前后映射
        Map<String, String> old2NewSeq = new HashMap<>(16);
        // 记录分组号下,序号最大值
        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
        // old2NewSeq maps group_oldSeq to the renumbered linkage sequence so a following
        // rate-difference row can be renamed to match; group2MaxSeq holds the next counter per
        // group for normal rows and per group and source sequence for linkage rows.
        for (Integer integer : effectRowList) {
            int row = integer;
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            // An empty group falls back to the last source row's group, which is only set on a
            // link page, else to the new group number.
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                //引入上一被计算的分录的组号，无则主动取一个最大组号
                currentRowGroupStr = StringUtils.isEmpty(lastSrcRowGroupStr) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

            // A row is a linkage row when its entrysource is in EntrySourceEnum.getLinkList, and a
            // rate-difference row when its entryrowtype equals ENTRYROWTYPE_RATE_DIFF.
            boolean isLinkRow = EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            boolean isRateDiffRow = AdjustEntryRowTypeEnum.ENTRYROWTYPE_RATE_DIFF.getValue().equals(getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));

            currentRowSeqStr = getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);
            // 联查分录序号要从上一行继承[源序号-02]
            if (isLinkRow) {
                if (StringUtils.isEmpty(currentRowSeqStr)) {
                    // 序号为空时沿用源分录序号
                    currentRowSeqStr = lastSrcRowSeqStr;
                    if (StringUtils.isEmpty(lastSrcRowSeqStr) || StringUtils.isEmpty(currentRowSeqStr)) {
                        // Without a preceding source row the linkage row keeps its blank sequence
                        // and an error is collected for it.
                        this.getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。", "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                }

                // 汇率差分录单独处理，联查分录序号改成原分录抬头序号，且汇率差序号与联查序号一致
                // 原分录：1-02，汇率差：1-01，生成联查1-03，汇率差替换为：1-02
                // 原分录：1-03，汇率差：1-01，生成联查1-03，汇率差替换为：1-03

                if (isRateDiffRow) {
                    // The prefix before the last hyphen is replaced by the renumbered prefix
                    // recorded for the same group, or kept when none was recorded.
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr.replaceFirst(linkSeqStr, old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // Counter key is group_sourceSeq starting at 1. Example: source row 03 in
                    // group G5 makes the next two linkage rows 03-01 and 03-02, and each row's old
                    // sequence is remembered in old2NewSeq.
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }

                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
            }
            // 联查页面：记录源分录的分组号、序号
            else if (isLinkPage()) {
                // On a link page, non-linkage rows are the source rows; their numbers are kept and
                // remembered for the linkage rows that follow.
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
            } else {
                currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                if (StringUtils.isEmpty(currentRowGroupStr)) {
                    currentRowGroupStr = maxGroupNumStr;
                } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                    // A value like G7 is rebuilt by createNewGroupNum at the width of
                    // maxGroupNum's digits; other non-empty values are kept as they are.
                    currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)), Integer.toString(maxGroupNum).length());
                }
                getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

                // Per-group counter from 1, zero-padded to the digit count of the effective row
                // total. Example: 120 effective rows give width 3, so the third row of a group
                // gets 003.
                int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1)).getAndIncrement();
                int rowSeqLength = Integer.toString(effectRowList.size()).length();
                getAdjustSheetHandler().setCellValue(row, indexSeq, String.format("%0" + rowSeqLength + "d", currentRowSeq));
            }
        }
        // After-event handling runs once after all cells are written.
        doAfterSpreadEventHandle(false);
        return true;
    }

    protected boolean isEmptyRow(int rowIndex) {
        // A row is empty only when no dimension column holds a member and every amount and rate
        // cell is null.
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        // A separator row has column 0 made only of =, | or - characters, for example ===== or
        // ---; inside the character class the | is a literal.
        Cell cell = effectiveSheet.getCell(row, 0);
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 维度列是否为空
     */
    protected boolean isEmpty4DimensionCol(int rowIndex) {
        // Scans the dimension columns from getDimensionCol; any attached member makes the row
        // non-empty.
        List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();
        for (int j = 0; j < hasEntityCol.size(); j++) {
            int col = hasEntityCol.get(j);
            Cell cell = effectiveSheet.getCell(rowIndex, col);
            // 存在维度成员即不为空
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }
        }
        return true;
    }

	protected boolean isEmpty4Value(int rowIndex) {
		// Checks the seven base columns (debit, credit, summoney, rate and the three cvtbefore
		// columns) for null; in multi-currency mode each currency with a summoney_ column must
		// also have its four currency-suffixed cells null. All base keys must exist in the index
		// map.
		Boolean isCheck = true;
		Sheet effectiveSheet = getEffectiveSheet();
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexDebit = indexmap.get("debit");
		int indexCredit = indexmap.get("credit");
		int indexSummoney = indexmap.get("summoney");
		int indexRate = indexmap.get("rate");
		int indexbeforeDebit = indexmap.get("cvtbeforedebit");
		int indexbeforeCredit = indexmap.get("cvtbeforecredit");
		int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");
		Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
		Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
		Cell summeryCell = effectiveSheet.getCell(rowIndex, indexSummoney);
		Cell rateCell = effectiveSheet.getCell(rowIndex, indexRate);

		Cell beforeDebitCell = effectiveSheet.getCell(rowIndex, indexbeforeDebit);
		Cell beforeCreditCell = effectiveSheet.getCell(rowIndex, indexbeforeCredit);
		Cell beforeSummoneyCell = effectiveSheet.getCell(rowIndex, indexbeforeSummoney);

		if (isCheck && beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null
				&& beforeSummoneyCell.getValue() == null && debit.getValue() == null && credit.getValue() == null
				&& summeryCell.getValue() == null && rateCell.getValue() == null) {
			isCheck = true;
		} else {
			isCheck = false;
		}
		if (isMultiCurrencySave()) {
			List<DimMember> multipleCurrency = getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String key = "summoney_" + dimMember.getNumber();
				// Currencies without their own summoney column are skipped; when it exists the
				// credit_, debit_ and rate_ columns are expected as well.
				if (!indexmap.containsKey(key)) {
					continue;
				}
				int colIndex = indexmap.get("summoney_" + dimMember.getNumber());
				Cell debit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("credit_" + dimMember.getNumber());
				Cell credit4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("debit_" + dimMember.getNumber());
				Cell summeryCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				colIndex = indexmap.get("rate_" + dimMember.getNumber());
				Cell rateCell4MulCur = effectiveSheet.getCell(rowIndex, colIndex);
				if (isCheck && credit4MulCur.getValue() == null
						&& debit4MulCur.getValue() == null && summeryCell4MulCur.getValue() == null
						&& rateCell4MulCur.getValue() == null && beforeDebitCell.getValue() == null
						&& beforeCreditCell.getValue() == null && beforeSummoneyCell.getValue() == null
						&& debit.getValue() == null && credit.getValue() == null && summeryCell.getValue() == null
						&& rateCell.getValue() == null) {
					isCheck = true;
				} else {
					isCheck = false;
				}
			}
		}
		return isCheck;
	}

	/**
	 * Client callback for temp save with the spread JSON. Without numbering or balance checks it
	 * fills the model from common dimensions and header fields with status TEMPSAVE, builds data
	 * rows with getData2SaveNoCheck, then in one transaction deletes and re-saves the header and
	 * this side's data rows. A missing common dimension member stops with a collected message
	 * before anything is written.
	 */
	public void actionTempSave(String spreadJson) {
		AdjustModel model = getAdjustModel();
		// A new record receives its id before the rows are built, because every data row
		// references it through the template's adjust field.
		if (model.getId() == 0L) {
			model.setId(GlobalIdUtil.genGlobalLongId());
		}
		long adjustid = model.getId();

		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);
		String opentype = (String) this.getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		// Each common dimension is copied to the model and the template row: year, period,
		// scenario and audit trail as ids, process as number on the model and id on the row,
		// entity under its lower-case number, user-defined dimensions under their mapped field,
		// others under the lower-case dimension number.
		for (CommDimensionEntry com : model.getCommDimensionEntries()) {
			if (com.getMember() == null) {
				// Without a header entity, and outside RPT entries, the message asks for a merge
				// node instead of the dimension.
				if (getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
				} else {
					getErrorCatcher().collectMsg(-1, String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName(), ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
				}
				afterCollectError();
				return;
			}
			if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(com.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(com.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(com.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(com.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			}else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				model.setProcess(com.getMember().getNumber());
				datetmp.set("process", com.getMember().getId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber()) ) {
				datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
			} else {
				if(com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
					String field = getFiledNameByNumber(model.getModelId(),com.getDimension().getNumber());
					datetmp.set(field,com.getMember().getId());
				}
				else {
					datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
				}
			}
		}
		model.setNumber(getModel().getValue("number").toString());
		model.setName(getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
		model.setInputMode(getModel().getValue("inputmode").toString());
		model.setDescription(getModel().getValue("description").toString());
		model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		model.setIsContinuous("");
		model.setBussnesstype(getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle(getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) getModel().getValue("entrysource"));
		// Entry ids are zeroed before genDynamicObject so the entries are created anew when the
		// header is re-saved after deletion.
		model.getSpreadDimensionEntries().forEach(p -> p.setId(0));
		model.getCommDimensionEntries().forEach(p -> p.setId(0));
		// Temp save always records the entry as single currency.
		model.setMultiplecurrency("0");
		// A link page does not store the sheet data or JSON on the model.
		if (!isLinkPage()) {
			model.setData(getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		}

		cacheAdjustModel(model);

		List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);
		
		DynamicObject t = model.genDynamicObject();
		
		// For an existing record, fields the form does not edit (continuity, extension links,
		// source type, entry source, share settings, linkage link and share entries) are copied
		// onto the new header so re-saving keeps them.
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
		DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;


		try (TXHandle tx = TX.required()) {
			try {

				if (adjust != null) {
					t.set("iscontinuous", adjust.get("iscontinuous"));
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("sourcetype", adjust.get("sourcetype"));
					t.set("entrysource", adjust.get("entrysource"));
					t.set("allshareorg", adjust.get("allshareorg"));
					t.set("linkagelinksource", adjust.getLong("linkagelinksource"));
					DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					shareEntry.forEach(s -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", s.get("shareorg.id"));
						addNew.set("shareadjust", s.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", getModel().getValue("templatecatalog_id"));

				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				
				// Only this page's side is replaced: a link page owns data rows with entrysource
				// 2, 4 or 6 and deletes those, a normal page owns 1, 3, 5 and 7. A normal page
				// without a stored source type gets MANUAL.
				if(isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					qf.add("entrysource", "in", new String[]{"2","4","6"});
				}
				else {
					if (t.get("sourcetype") == null) {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", new String[]{"1","3","5","7"});
				}

				// 删除原来数据
				DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] {adjustid});
				// The header is deleted and saved again with the same id, so the save is a full
				// replace; a failure rolls back both deletes.
				DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

				setModifyStatus(false);
				// 保存单据头信息
				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] {t});
				// The permission class is set after the header save and stored with its log by
				// PermClassEntityHelper.
				t.set("permission", getModel().getValue("permclass"));
				PermClassEntityHelper.savePermClassAndLog(t, Long.valueOf(this.getModelId()), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");

				// 保存单据体信息
				if (datalist != null && datalist.size() > 0) {

					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());

				}
				this.removeCache("showNumber");

			} catch (Exception e) {
				// Any exception marks the transaction for rollback and is rethrown as a
				// KDBizException carrying the full text.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		setModifyStatus(false);
		getView().showSuccessNotification(
				ResManager.loadKDString("暂存成功。", "AbstractRptAdjustDraftBasePlugin_63",
						"fi-bcm-formplugin", new Object[0]));

	}

	/**
	 * Builds data rows for temp save from every sheet row from 1 through getMaxRowCount, skipping
	 * empty and separator rows, with no member or balance validation. Each row copies the
	 * template, takes members from the spread dimension columns, resolves its currency and copies
	 * amounts, sequence, description, group and flags, turning nulls into defaults.
	 */
	private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexSeq = indexmap.get("dseq").intValue();
		int indexEntryRowType = indexmap.get("entryrowtype").intValue();
		int indexEntrySource = indexmap.get("entrysource").intValue();

		List<DynamicObject> datalist = new ArrayList<DynamicObject>();
		Sheet effectiveSheet = getEffectiveSheet();
		int maxRow = effectiveSheet.getMaxRowCount();
		AdjustModel model = getAdjustModel();
		for (int row = 1; row <= maxRow; row++) {
			if (isEmptyRow(row) || isSeparateRow(effectiveSheet, row)) {
				continue;
			}
			String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
			String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();

			// 关联底稿调整的非数据分区行不保存
			if (isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null
					&& !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")) {
				// On a link page a row whose sequence has no hyphen is a source row and is skipped
				// unless its entryrowtype is 2 and entrysource 4. Example: 02-01 is kept, 02 is
				// dropped.
				if (!"2".equals(entryRowType) || !"4".equals(entrySource)) {
					continue;
				}
			}

			Cell cell = null;
			DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

			copyDyObject(datetmp, newDy);

			boolean isUse = true;
			for (SpreadDimensionEntry sp : getAdjustModel().getSpreadDimensionEntries()) {
				String sign = sp.getDimension().getMemberEntityNumber();
				int col = indexmap.get(sp.getDimension().getNumber()).intValue();
				cell = effectiveSheet.getCell(row, col);
				// A dimension cell containing = or -- marks a separator-like row, which is dropped
				// entirely.
				if (cell.getValue() != null && !StringUtils.isEmpty(cell.getValue().toString())
						&& (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
					isUse = false;
					break;
				}
				// A dimension cell without a member leaves that field unset on the row.
				if (cell.getMemberFromUserObject() == null) {
					continue;
				}
				IDimMember mem = cell.getMemberFromUserObject().get(0);
				Long memId = (Long) cell.getUserObject("membid");
				if ("bcm_userdefinedmembertree".equals(sign)) {
					newDy.set(sp.getDimension().getFieldmapped(), memId);
				} else if ("bcm_entitymembertree".equals(sign)) {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
					// The row's merge node comes from the merge column when the layout has one,
					// else from the model's merge id.
					Integer mergeNode = indexmap.get("bcm_mergenode");
					if(mergeNode!=null) {
						Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
						newDy.set("merge", mergeCell.getUserObject("membid"));
					}else {
						newDy.set("merge", getAdjustModel().getMergeId());
					}
					
				} else {
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
				}
				// Process numbers are collected into the model's process string separated by
				// semicolons; a number already contained in the string is not added again.
				if (("bcm_processmembertree").equals(sign)) {
					if (StringUtils.isEmpty(model.getProcess())) {
						model.setProcess(mem.getNumber());
					} else {
						if (!model.getProcess().contains(mem.getNumber()))
							model.setProcess(model.getProcess() + ";" + mem.getNumber());
					}
				}

			}
			if (isUse) {
				
				// Currency id from resloveRowCurrency for EC or DC, otherwise the row's default
				// currency id.
				Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
				String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
				newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
						StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
				
				newDy.set("isdefaultcurrency", "1");// 按币原录默认币
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit").intValue());
				newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit").intValue());
				newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney").intValue());
				newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
				cell = effectiveSheet.getCell(row, indexmap.get("dseq").intValue());
				newDy.set("dseq", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("description").intValue());
				newDy.set("description", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("groupnum").intValue());
				newDy.set("groupnum", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entrysource").intValue());
				// A null entrysource becomes 4 on a link page and 3 otherwise, a null ischanged
				// becomes 0 and a null linksource 0.
				newDy.set("entrysource", cell.getValue() == null ? (isLinkPage() ? 4 : 3) : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype").intValue());
				newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("ischanged").intValue());
				newDy.set("ischanged", cell.getValue() == null ? "0" :  cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("linksource").intValue());
				newDy.set("linksource", cell.getValue() == null ? Long.valueOf(0) : cell.getValue());
				// Remaining organization fields are filled by
				// AdjustOperationHelper.fillAdjustDataOfOlapOrg from the model number and the
				// inherited adjust's process.
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(
						MemberReader.findModelNumberById(model.getModelId()), adjust.getProcess(), newDy);
				datalist.add(newDy);
			}
		}
		return datalist;
	}

	public void setVisible() {
	}

    /**
     * Client callback for save and submit with the spread JSON. It fills the model from common
     * dimensions and header fields with the status chosen by invokeSaveEvent, builds data rows,
     * and in one transaction replaces the header and this side's data rows, resets linkage mapping
     * and, on a normal page without CM017, may regenerate linkage. Non-temp saves then run the
     * consistency check, where a failure demotes commit to save, and status, locking, totals,
     * title and mutex are refreshed.
     */
    public void actionSave(String spreadJson) {
        String oldStatus = getAdjustModel().getStatus();
        // 页面缓存
        IPageCache pageCache = this.getPageCache();
        // 调整记录实体
        AdjustModel model = getAdjustModel();
        // isNewAdd selects between the add-save log inside the transaction and the save log after
        // it.
        boolean isNewAdd = Boolean.FALSE;

        // 新增调整记录
        Long adjustid = null;
        // 已经保存过调整记录
        if (model.getId() != 0) {
            adjustid = model.getId();
        } else {
            adjustid = GlobalIdUtil.genGlobalLongId();
            isNewAdd = Boolean.TRUE;
        }
        // 拼接主键ID
        model.setId(adjustid);

        // 调整数据实体
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

        // 拼接数据表外键
        model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);

        String opentype = (String) this.getFormCustomParam("opentype");
        AdjustTypeEnum  type = AdjustTypeEnum.getAdjustTypeByVal(opentype);

        // 拼接数据和维度
        for (CommDimensionEntry com : model.getCommDimensionEntries()) {
            // A missing common member raises the collected errors at once through throwError;
            // nothing is written.
            if (com.getMember() == null) {
                if(getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点","AbstractRptAdjustDraftBasePlugin_60",
                            "fi-bcm-formplugin",new Object[0]));
                }else {
                    getErrorCatcher().collectMsg(-1, String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName(),
                            ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
                }
                getErrorCatcher().throwError();
                return;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(com.getMember().getId());
                datetmp.set("year", model.getYearId());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(com.getMember().getId());
                datetmp.set("period", model.getPeriodId());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(com.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(com.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                model.setProcess(com.getMember().getNumber());
                datetmp.set("process", com.getMember().getId());
                continue;
            }

            if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
                continue;
            }

            if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                String field = this.getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
                datetmp.set(field, com.getMember().getId());
                continue;
            }
            datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
        }

        // 拼接模型属性
        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        // saveStatus was stored by invokeSaveEvent and may already be TEMPSAVE after an unbalanced
        // check. Modifier and time are set for every status except COMMIT, whose submitter fields
        // are set by actionSubmit.
        RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
        model.setStatus(saveStatus.status());
        if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
            model.setModifierId(getUserId());
            model.setModifyTime(getCurrentSysTime());
        }
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        // A missing link create type defaults to AUTOCREATEADJUST, which createLink treats as
        // automatic creation.
        String linkcreatetype = null == getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : getValue("linkcreatetype").toString();
        model.setLinkCreateType(linkcreatetype);

        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());

        // 调整记录“录入方式”取界面当前值
        model.setEntrySource((String) getModel().getValue("entrysource"));

        // 调整数据
        List<DynamicObject> datalist = null;
        // Multi-currency saves produce, for each sheet row, one default-currency row plus one row
        // per extra currency.
        if (!isMultiCurrencySave()) {
            datalist = getData2Save(datetmp);
        } else {
            List<DimMember> multipleCurrency = this.getMultipleCurrency(false);
            Map<String, Integer> muitlCurrencyIndexMap = this.getMuitlCurrencyIndexMap();
            datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        }

        // 如果是联动调整不保存
        if (!this.isLinkPage()) {
            model.setData(this.getSpreadModelSerial());
            model.setSpreadJson(spreadJson);
        }

        // 清空分录主键，保存时重新生成
        model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        model.getCommDimensionEntries().forEach(p -> p.setId(0L));

        // 拼接调整记录实体主键
        DynamicObject t = model.genDynamicObject();
        t.set("id", adjustid);

        //拷贝过来的调整记录，保存时拷贝保存原调整记录的分录信息、分录来源  扩展、扩展来源
        DynamicObject adjust=null;
        // A failed load counts as no existing record, as for a freshly generated id.
        try{
            adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
        }catch (Exception e){
            adjust = null;
        }

        // Errors collected while building rows stop the save before the transaction; only the
        // in-memory model turns TEMPSAVE and the errors are shown.
        if (getErrorCatcher().needThrow()) {
            this.getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
            this.cacheAdjustModel(this.getAdjustModel());
            setEnable();
            setVisible();
            afterCollectError();
            return;
        }

        try(TXHandle tx = TX.required()){
            long linkagelinksourceId = 0L;
            try{
                if(null != adjust){
                    linkagelinksourceId = adjust.getLong("linkagelinksource");
                    t.set("extend",adjust.get("extend"));
                    t.set("extendfrom",adjust.get("extendfrom"));
                    t.set("entrysource",adjust.get("entrysource"));
                    t.set("allshareorg",adjust.get("allshareorg"));
                    // Source types in AdjustSaveOperation.NOCHANGESOURCETYPESET are kept; any
                    // other stored type becomes MANUAL.
                    if(AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))){
                        t.set("sourcetype",adjust.get("sourcetype"));
                    }else{
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    shareEntry.forEach(s->{
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg",s.get("shareorg.id"));
                        addNew.set("shareadjust",s.get("shareadjust.id"));
                    });
                }
                t.set("templatecatalog",getModel().getValue("templatecatalog_id"));
                // 保存调整记录实体
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                if(isLinkPage()){
                    t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    qf.add("entrysource", "in", new String[]{"2", "4", "6"});
                }else{
                    if (null == t.get("sourcetype")) {
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    qf.add("entrysource", "in", new String[]{"1", "3", "5", "7"});
                }
                // Same full replace as temp save: the header is deleted and re-saved under its id,
                // and only this side's data rows (2, 4, 6 on a link page, else 1, 3, 5, 7) are
                // removed first.
                DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

                SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
                t.set("permission", getModel().getValue("permclass"));
                PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");

                if (null != datalist && datalist.size() > 0) {
                    SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
                }
                if (isNewAdd) {
                    this.writeOperationLogForConsole(ResManager.loadKDString("新增保存","AbstractRptAdjustDraftBasePlugin_64",
                            "fi-bcm-formplugin",new Object[0]), true);
                }
                // resetHistoryLinkageAdjustData returns a map from source id to linkage id; only
                // its first entry is used, and the linkage id may be 0.
                Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t,EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
                long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
                long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
                // Link page with CM017: the linkage id must be non-zero or the save fails and
                // rolls back. The model then points at the linkage record; if the record's model
                // has an audit trail member numbered LinkageJournal the linkage record takes it,
                // otherwise the linkage record takes the model's audit trail and the model adopts
                // the source record's.
                if(isLinkPage()){
                    if (isCM017()) {
                        //联动调整点击打开，赋值联动调整id
                        if(newLinkid==0L){
                            throw new KDBizException(ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。","AbstractRptAdjustDraftBasePlugin_66",
                                    "fi-bcm-formplugin",new Object[0]));
                        }
                        model.setId(newLinkid==0L?newSourceid:newLinkid);
                        model.setLinkagelinksourceId(newSourceid);
                        //如果关联的源调整有联动日记账，则联动调整关联联动日记账
                        QFBuilder linkageTournalQF = new QFBuilder();
                        linkageTournalQF.add("model","=",adjust.getLong("model.id"));
                        linkageTournalQF.and("number","=","LinkageJournal");
                        DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                                "id",linkageTournalQF.toArray());
                        if(null !=atDy){
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid,"bcm_rptadjust");
                            linkAdjust.set("audittrail",atDy);
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(atDy.getLong("id"));
                        }else{
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid,"bcm_rptadjust");
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid,"bcm_rptadjust");
                            linkAdjust.set("audittrail",model.getAudittrail());
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
                        }
                    }else{
                        // Link page without CM017: the model points at the source record. If the
                        // saved record had a linkage link, the source record is loaded into the
                        // model while the current spread dimension entries are restored, and the
                        // check below runs on the source id.
                        model.setId(newSourceid);
                        model.setLinkagelinksourceId(0L);
                        if(linkagelinksourceId != 0){
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid,"bcm_rptadjust");
                            List<SpreadDimensionEntry> sdes = new ArrayList<>(model.getSpreadDimensionEntries());
                            model.getSpreadDimensionEntries().clear();
                            model.loadDynaObj2Model(sourceAdjust);
                            model.getSpreadDimensionEntries().clear();
                            model.getSpreadDimensionEntries().addAll(sdes);
                        }
                        adjustid = newSourceid;
                    }
                }else{
                    // Normal page: the model points at the source and remembers the linkage id;
                    // without CM017 createLink may rebuild linkage and demote the status to
                    // TEMPSAVE.
                    model.setId(newSourceid);
                    model.setLinkagelinksourceId(newLinkid);
                    if(!isCM017()) {
                        saveStatus = createLink(oldStatus,saveStatus,newSourceid,pageCache,model,t);
                    }
                }
                this.removeCache("showNumber");
            }catch(Exception e){
                tx.markRollback();
                // After marking rollback, business exceptions keep their message and others are
                // rethrown with the full stack text.
                throw new KDBizException(e instanceof KDBizException ? e.getMessage() : ThrowableHelper.toString(e));
            }
        }

        RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
        Map<String, String> checkResultMap = null;
        // Every status except TEMPSAVE runs the consistency check; its second argument is true
        // when the model has no merge id. isPass false gives FAIL, a non-empty msg otherwise gives
        // FAILCANCOMMIT, and no msg or no result gives SUCCESS; both failure variants show the
        // details in a message box.
        if(RptAdjustStatusEnum.TEMPSAVE != saveStatus){
            checkResultMap = ChkCheckServiceHelper.adjustCheck(adjustid,!(getAdjustModel().getMergeId() != 0));
            if(checkResultMap != null){
                if("false".equals(checkResultMap.get("isPass"))){
                    checkStatus = RptAdjustCheckStatusEnum.FAIL;
                    this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”","AbstractRptAdjustDraftBasePlugin_67",
                            "fi-bcm-formplugin",new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                }else if(checkResultMap.get("msg").length()>0){
                    checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
                    this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”","AbstractRptAdjustDraftBasePlugin_68",
                            "fi-bcm-formplugin",new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                }else{
                    checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
                }
            }else{
                checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
            }
        }
        //提交的时候校验不通过改为保存
        if(RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus ){
            saveStatus = RptAdjustStatusEnum.SAVE;
        }
        if (RptAdjustStatusEnum.COMMIT == saveStatus) {
            actionSubmit(checkStatus);
        } else {
            // A plain save reloads the record to write status SAVE and the check status, since the
            // header was saved with the model's NOTCHECKED value.
            if (RptAdjustStatusEnum.SAVE == saveStatus) {
                model.setCheckStatus(checkStatus.getStatus());
                DynamicObject one = this.getRptAdjustById(adjustid);
                one.set("status", RptAdjustStatusEnum.SAVE.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] { one });
            }
            model.setStatus(saveStatus.status());
            if (!isNewAdd) {
                this.writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
            }
            // The success notice needs isSuccess true; an unbalanced entry or failed linkage
            // generation leaves it false.
            if("true".equals(pageCache.get("isSuccess"))){
                this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("成功。","AbstractRptAdjustDraftBasePlugin_69",
                        "fi-bcm-formplugin",new Object[0])));
            }
        }
        this.setDisplayContent(saveStatus.text());
        // close_window becomes true only here, after a completed save; the save-before-close path
        // set it false.
        cacheTrueOrFalseFlag("close_window", true);
        cacheAdjustModel(model);
        this.lockAuditedSheet();
        setEnable();
        this.resetMoney();
        this.setTitle();
        setModifyStatus(false);
        // Any errors still collected are raised last, after the records and page state are already
        // updated.
        this.getErrorCatcher().throwError();
        
        // A newly added record takes the edit mutex and the form switches to EDIT, so
        // beforeActionCheck verifies the record's existence from now on.
        if (this.isAddNew()) {
            // The mutex key is the record id, the same key and operation that releaseMutexLock
            // frees.
            String number = this.getAdjustModel().getId() + "";
            MutexServiceHelper.request(number, "bcm_rptadjust", "adjustdata");
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * 判断是否要创建联动分录
     */
    private RptAdjustStatusEnum createLink(String oldStatus,
                                           RptAdjustStatusEnum saveStatus,
                                           long newSourceid,
                                           IPageCache pageCache,
                                           AdjustModel model, DynamicObject t) {
        // Decides whether a normal-page save regenerates linkage and returns the possibly changed
        // status. Only automatic creation (empty or AUTOCREATEADJUST link type) qualifies. When
        // linkage data rows already exist for the source or its linkage, regeneration needs a
        // status change that is not a commit, or unsaved edits. A generated linkage with
        // incomplete members turns the save into TEMPSAVE in the page cache, the source record and
        // the model.
        String linkCreateType = getAdjustModel().getLinkCreateType();

        boolean mustCondition = StringUtils.isEmpty(linkCreateType) || linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());

        if (!mustCondition) {
            return saveStatus;
        }

        //判断是否已有联动分录
        QFBuilder sourceQF = new QFBuilder();
        sourceQF.add("adjust", "in", new Long[]{newSourceid, model.getLinkagelinksourceId()});
        sourceQF.add("entrysource", "in", new String[]{EntrySourceEnum.MANUALLINKAGECREATE.getValue() + "",
                EntrySourceEnum.CHECKLINKAGECREATE.getValue() + "",
                EntrySourceEnum.INVLINKAGECREATE.getValue() + ""});
        if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
            //状态变化且不是提交，或处于编辑状态时，重新生成联动分录
            boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;
            boolean isAutoCreateLink = flag || isModifyStatus();
            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }


        //重新生成联动分录
        LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), getAdjustModel().getYearId(), getAdjustModel().getScenarioId(), getAdjustModel().getPeriodId(), Collections.singletonList(newSourceid), true);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();

        //如果联动分录生成报错维度成员不完整，应该暂存，并将来源单据状态改为暂存，并给出相应的提示信息。
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
            getView().showTipNotification(ResManager.loadKDString("\u751f\u6210\u7684\u8054\u52a8\u5206\u5f55\u6709\u7ef4\u5ea6\u6210\u5458\u4e0d\u5b8c\u6574\uff0c\u8bf7\u5728\u8054\u52a8\u5206\u5f55\u754c\u9762\u7ef4\u62a4\u518d\u91cd\u65b0\u4fdd\u5b58\u6216\u63d0\u4ea4\u3002", "AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]), 5000);
            //如果联动分录有错，不能提交
            pageCache.put("isSuccess", "false");
            //修改调整单状态
            saveStatus = RptAdjustStatusEnum.TEMPSAVE;
            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
            sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            //重新保存
            SaveServiceHelper.update(new DynamicObject[]{sourceAdjust});
            //更新页面上的调整单状态
            model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        }
        return saveStatus;
    }
    /**
     * @param operation 操作名称
     * @param isSuc     是否成功
     * @Description 控制台写日志
     */
    private void writeOperationLogForConsole(String operation, boolean isSuc) {
        // Writes an operation log whose text lists the adjustment number, the merge node name for
        // relation processes and the year and period names, followed by the operation and a
        // success or failure word.
        StringJoiner sj = new StringJoiner(" ");
        String modelnumber = MemberReader.findModelNumberById(getAdjustModel().getModelId());
        sj.add(getAdjustModel().getNumber());
        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()))
            sj.add(MemberReader.findEntityMemberById(getAdjustModel().getModelId(), getAdjustModel().getMergeId()).getName());
        sj.add(MemberReader.findFyMemberById(modelnumber, getAdjustModel().getYearId()).getName())
                .add(MemberReader.findPeriodMemberById(modelnumber, getAdjustModel().getPeriodId()).getName());
        String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_adjustoffset_entry";
    }

    /**
     * Returns null here; isMultiCurrencySave is false at this level, so the multi-currency paths
     * that read this list run only when both are overridden.
     */
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        return null;
    }

    /**
     * 获取多币种数据
     */
    private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp,
                                                         List<DimMember> multipleCurrency,
                                                         Map<String, Integer> muitlCurrencyIndexMap) {

        // Delegates to getData2Save with the currency list and column map, returning null rather
        // than an empty list when no rows are produced.
        List<DynamicObject> datalist = null;
        //多货币需要先获得单币种数据
        List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        if (null != singleCurrcydatalist && !singleCurrcydatalist.isEmpty()) {
            datalist = new ArrayList<>(10);
            datalist.addAll(singleCurrcydatalist);
        }
        return datalist;
    }

    /**
     * 根据缓存的借贷合计刷新状态栏
     */
    public void resetMoney() {
        // Redraws the status bar from the totals cached by recalMoneyFromCache under debtorTo and
        // lenderTo; both keys must be present, since new BigDecimal rejects null.
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
    }

    /**
     * 借贷合计
     */
    protected void calMoney() {
        // Recalculates totals over all data rows with no row excluded.
        recalMoneyFromCache(null, null, 0, new ArrayList<>(10));
    }

    /**
     * Sums debit and credit over data rows 1 to getMaxRowCount minus 1, using pre-conversion
     * columns when isCalcBefore. The selected cell's row is skipped when recalType is 2, and rows
     * in list are always skipped; each row adds its debit when it holds a BigDecimal and otherwise
     * its credit. Totals are cached as strings and shown. Example: row 1 debit 100 and row 2
     * credit 60 give 100 and 60, difference 40.
     */
    protected void recalMoneyFromCache(Map<String, Integer> indexmap, Cell selectCell, int recalType, List<Integer> list) {
        // 根据最新值直接计算借贷
        int row = 0;
        if (selectCell != null) {
            row = selectCell.getRow();
        }
        if (indexmap == null) {
            indexmap = createOrGetIndexMap();
        }
        int debtorIndex = indexmap.get("debit");
        int lenderIndex = indexmap.get("credit");

        if (isCalcBefore()) {
            debtorIndex = indexmap.get("cvtbeforedebit");
            lenderIndex = indexmap.get("cvtbeforecredit");
        }
        int size = getEffectiveSheet().getMaxRowCount();
        Sheet effectiveSheet = getEffectiveSheet();
        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        for (int i = 1; i < size; i++) {
            if (i == row && recalType == 2 || list.contains(i)) {
                //数据变化更新，取消更新
                continue;
            }
            boolean isCalcCurrentRow = isCalcCurrentRow(indexmap, effectiveSheet, i);
            if (isCalcCurrentRow) {
                Cell temp1Debit = effectiveSheet.getCell(i, debtorIndex);
                Cell temp1Credit = effectiveSheet.getCell(i, lenderIndex);
                if (temp1Debit.getValue() instanceof BigDecimal) {
                    debtor = debtor.add((BigDecimal) temp1Debit.getValue());
                } else if (temp1Credit.getValue() instanceof BigDecimal) {
                    lender = lender.add((BigDecimal) temp1Credit.getValue());
                }
            }
        }
        // 控制设置状态栏范围
        getPageCache().put("debtorTo", debtor.toString());
        getPageCache().put("lenderTo", lender.toString());
        setReportStausBar(debtor, lender);
    }

    /**
     * 是否先转前计算平衡
     */
    protected boolean isCalcBefore() {
        return false;
    }

    /**
     * @Description: 给状态栏赋值
     */
    private void setDisplayContent(String status) {
        // A null status leaves the status bar unchanged.
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
        }
    }

    /**
     * 平衡校验出错结果
     */
    private void dealBanlanceError(int groupNumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues, boolean needSetGroupCellValue, String balanceType) {
        // 获取选中的掉平范围
        int rc = group.size();

        // Selects the unbalanced rows on the client from the first row onward, counting skipped
        // rows in between. Example: rows 3, 4 and 7 give 3 plus 2 gap rows, selecting 5 rows from
        // row 3. Balance type 3 shows the per-organization message. The rows are cached under
        // spread_selectrows, canCloseWindow becomes false, and group cells are cleared only when
        // asked.
        for (int z = 0; z < group.size(); z++) {
            if (z + 1 < group.size()) {
                int row = group.get(z);
                int nextRow = group.get(z + 1);
                if ((nextRow - row) > 1) {
                    rc = rc + (nextRow - row) - 1;//如果有跳行，选中区域也要把它加上
                }
            }
        }

        Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc, effectiveSheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
        if ("3".equals(balanceType)) {
            getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u533a\u57df\u6570\u636e\u5404\u7ec4\u7ec7\u501f\u8d37\u4e0d\u5e73\u8861\uff0c\u8bf7\u68c0\u67e5\u5404\u7ec4\u7ec7\u7684\u501f\u8d37\u662f\u5426\u5e73\u8861\uff0c\u6216\u8005\u4fee\u6539\u5e73\u8861\u7c7b\u578b\u3002", "AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u533a\u57df\u6570\u636e\u7684\u501f\u8d37\u4e0d\u5e73\u8861\uff0c\u8bf7\u68c0\u67e5\u5206\u7ec4\u8bbe\u7f6e\uff0c\u6216\u8005\u91cd\u65b0\u6307\u5b9a\u5206\u7ec4\uff0c\u6216\u8005\u4fee\u6539\u5e73\u8861\u7c7b\u578b\u3002", "AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
        }

        getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
        getPageCache().put("canCloseWindow", "false");
        // 将分组号置空
        if (needSetGroupCellValue) {
            setGroupCellValue(group, groupNumIndex, effectiveSheet, cellValues, null);
        }
    }
    /**
     * Writes s, where null clears, into the group column of each row in the server model and
     * records the matching client update in cellValues; the caller sends them.
     */
    private void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String s) {
        for (Integer integer : group) {
            int row = integer;
            Cell groupCell = effectiveSheet.getCell(row, groupNumIndex);
            groupCell.setValue(s);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupNumIndex, s));
        }
    }

    /**
     * 获取要保存的数据
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp) {
        return getData2Save(datetmp, null, null);
    }

    /**
     * Builds save rows from the effective rows; on a link page only linkage rows are saved. Each
     * row's currency comes from resloveRowCurrency, falling back to the default currency id.
     * Single-currency mode adds one row per sheet row, multi-currency mode the default-currency
     * row plus one per entry of multipleCurrency. The effective-row position doubles as the
     * sequence number.
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {// 不是多币种
            datalist = new ArrayList<>(effectRow.size());
        } else if (null != effectRow && null != multipleCurrency) {
            datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
        }
        Sheet effectiveSheet = getEffectiveSheet();
        String currrntOrgCurNumber = null;
        String orgid = Long.toString(getAdjustModel().getMergeId());
        if (null != effectRow) {
            for (int i = 0; i < effectRow.size(); i++) {
                int realRow = effectRow.get(i);
                if (isLinkPage() && !EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler().getCellValue(realRow, createOrGetIndexMap().get("entrysource"), Integer.class))) {
                    continue;
                }
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                Pair<String, String> currPair = resloveRowCurrency(realRow, defaultCurrMap.get("number").toString());
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;
                // The row's own currency number is passed on so singleRptaAdjustData reads the
                // base columns for the currency that equals it.
                currrntOrgCurNumber = curnumber;
                if (isMultiCurrencySave()) {
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    for (DimMember currMember : multipleCurrency) {
                        curnumber = currMember.getNumber();
                        curid = String.valueOf(currMember.getId());
                        singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, true, currrntOrgCurNumber, i, false);
                    }
                } else {
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                }
            }
        }
        return datalist;
    }

    /**
     * 解析行数据中的币种信息
     *
     * @param row Spread行索引
     * @return 返回币种ID与币种number
     * @see #resloveRowCurrency(int, String)
     */
    protected Pair<String, String> resloveRowCurrency(int row) {
        // Finds the row's currency number: without a currency column, from the header currency F7,
        // or DC for process RAdj and EC otherwise when that is empty; with a column, from the
        // cell's membnumber, null when unresolved. The two-argument overload then supplies the id
        // and concrete number.
        indexMap = createOrGetIndexMap();
        String currNum = null;
        Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
        if (currIndex == null) {
            // 币种不在Spread维度上面，说明是通过卡片输入的币种与默认币种
            DynamicObject curr = ((DynamicObject) this.getValue(sugarF7Key("bcm_currencymembertree", "Currency")));
            if (curr != null) {
                currNum = curr.getString("number");
            } else {
                currNum = "RAdj".equals(getAdjustModel().getProcess()) ? "DC" : "EC";
            }
        } else {
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            if (currCell.getUserObject("membnumber") != null) {
                currNum = (String) currCell.getUserObject("membnumber");
            }
        }
        return resloveRowCurrency(row, currNum);
    }


    /**
     * 解析行数据中的币种信息
     *
     * @param row            Spread行索引
     * @param cvtCurrencyNum 默认币种编码
     * @return 返回币种ID与币种number
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {

        // Resolves the placeholder currencies EC and DC into a concrete id and number; any other
        // number is returned with a null id. DC counts as the parent currency for processes CCADJ,
        // EJE, CADJ, ADJ and RAdj. The source is the entity cell for RAdj, ERAdj and non-merge
        // processes, the merge node cell when the merge node is in the sheet, and the merge node's
        // currency service otherwise.
        boolean isRAdj = "ERAdj".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess());

        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        boolean isPc = isDc && ("CCADJ".equals(getAdjustModel().getProcess()) || "EJE".equals(getAdjustModel().getProcess())
                || "CADJ".equals(getAdjustModel().getProcess()) || "ADJ".equals(getAdjustModel().getProcess())
                || "RAdj".equals(getAdjustModel().getProcess()));// PC:本位币
        String currid = null;
        String curr = null;
        if (isEc || isDc) {
            indexMap = createOrGetIndexMap();
            // 合并通用处理
            if (isRAdj || AdjustModelUtil.NOT_MERGE.contains(getAdjustModel().getProcess())) {
                Cell oegCell = getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber()));
                // Cell user objects hold id_number; example: pc stored as 101_EUR yields id 101
                // and number EUR. Without the user object the input number is returned unchanged
                // with a null id.
                curr = (String) oegCell.getUserObject(isPc ? "pc" : "ec");
                if (curr != null) {
                    cvtCurrencyNum = curr.split("_")[1];
                    currid = curr.split("_")[0];
                }
            } else {
                if (getAdjustModel().isMergeinspread()) {
                    // 合并节点在表格中
                    Cell mergeCell = getEffectiveSheet().getCell(row, indexMap.get("bcm_mergenode"));
                    curr = (String) mergeCell.getUserObject(isPc ? "pc" : "ec");
                    if (curr != null) {
                        cvtCurrencyNum = curr.split("_")[1];
                        currid = curr.split("_")[0];
                    }
                } else {
                    Long mergeid = getAdjustModel().getMergeId();
                    // The service result is cached per request thread by merge id and the
                    // parent-currency flag.
                    DynamicObject currDy = (DynamicObject) ThreadCache.get("adjustMergeId" + mergeid + isPc, () -> OrgCurrencyServiceHelper.getAdjustCurrencyDynByDc(mergeid, getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), isPc));
                    if (currDy != null) {
                        cvtCurrencyNum = currDy.getString("number");
                        currid = currDy.getString("id");
                    }
                }
            }
        }
        return Pair.onePair(currid, cvtCurrencyNum);
    }

    /**
     * 根据录入行坐标索引，获取默认币种
     *
     * @param row 录入行号
     * @return 返回币种id、number与name
     */
    protected Map<String, Object> getDefaultCurrByRowIndex(int row) {
        // Returns the row's currency id, number and name: from the currency cell's user objects
        // when the layout has a currency column, values possibly null, otherwise from the header
        // currency F7, which must be set or a KDBizException is thrown. Relies on indexMap
        // refreshed by isCurrInSpread.
        Map<String, Object> member = new HashMap<>(16);
        if (isCurrInSpread()) {
            Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            if (currCell != null) {
                member.put("id", currCell.getUserObject("membid"));
                member.put("number", currCell.getUserObject("membnumber"));
                member.put("name", currCell.getUserObject("membname"));
            }
        } else {
            DynamicObject currDy = getModel().getDataEntity().getDynamicObject(sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()));
            if (currDy == null) {
                throw new KDBizException(ResManager.loadKDString("\u901a\u7528\u7ef4\u8f93\u5165\u5e01\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AbstractRptAdjustDraftBasePlugin_73", "fi-bcm-formplugin", new Object[0]));
            }
            member.put("id", currDy.getLong("id"));
            member.put("number", currDy.getString("number"));
            member.put("name", currDy.getString("name"));

        }
        return member;
    }
    /**
     * 当前币种是否在spread中
     */
    protected boolean isCurrInSpread() {
        // Refreshes the inherited indexMap and checks it for a Currency column.
        indexMap = createOrGetIndexMap();
        return indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }

    /**
     * Builds one data row for the effective row at effectRowIndex and appends it to datalist. Each
     * spread dimension member must still exist, and DADJ and DEJE processes reject leaf entities;
     * a failure collects a row message and adds nothing. Currency, pre-conversion amounts, base or
     * currency-specific amounts, sequence, description, group, source, row type and flags follow,
     * with null amounts stored as 0.
     */
    private void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap,
            Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow, AdjustModel model, String curNumber,
            String curid, List<DynamicObject> datalist, String orgid, Sheet effectiveSheet, int effectRowIndex,
            boolean isMultiCurrency, String currrntOrgCurNumber, Object seqNumber, boolean isDefaultCurr) {
        Cell cell = null;
        // 构建调整数据
        DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        copyDyObject(datetmp, newDy);
        int row = effectRow.get(effectRowIndex);
        IDimMember mem = null;
        Long memId = null;
        String sign = null;
        int col = -1;
        for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
            sign = sp.getDimension().getMemberEntityNumber();
            col = indexmap.get(sp.getDimension().getNumber());
            cell = effectiveSheet.getCell(row, col);
            mem = cell.getMemberFromUserObject().get(0);
            memId = (Long) cell.getUserObject("membid");
            if (MemberReader.findMemberById(getAdjustModel().getModelId(), sp.getDimension().getMemberEntityNumber(),
                    memId).equals(IDNumberTreeNode.NotFoundTreeNode)) {
                getErrorCatcher().collectMsg(row, String.format(
                        ResManager.loadKDString("%1$s维度下%2$s成员不存在或者已删除", "AbstractRptAdjustDraftBasePlugin_74",
                                "fi-bcm-formplugin", new Object[0]),
                        sp.getDimension().getName(), cell.getUserObject("membname")));
                return;
            }
            if ("bcm_userdefinedmembertree".equals(sign)) {
                newDy.set(sp.getDimension().getFieldmapped(), memId);
            } else if ("bcm_entitymembertree".equals(sign)) {
                // orgid follows the entity member, and the EC lookup below uses it instead of the
                // merge id.
                orgid = String.valueOf(memId);
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                // DADJ和DEJE不能挂明细组织
                if (("DADJ".equals(getAdjustModel().getProcess())
                        || "DEJE".equals(getAdjustModel().getProcess()))
                        && QueryServiceHelper.exists("bcm_entitymembertree",
                                new QFilter[] { new QFilter("id", "=", memId), new QFilter("isleaf", "=", "1") })) {
                    getErrorCatcher().collectMsg(row, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AbstractRptAdjustDraftBasePlugin_75", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 有合并节点列时取该列的成员，否则取模型上的合并节点
                Integer mergeNode = indexmap.get("bcm_mergenode");
                if (mergeNode != null) {
                    Cell mergeCell = this.getEffectiveSheet().getCell(row, mergeNode.intValue());
                    newDy.set("merge", mergeCell.getUserObject("membid"));
                } else {
                    newDy.set("merge", Long.valueOf(getAdjustModel().getMergeId()));
                }
            } else {
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
            }
            if ("bcm_processmembertree".equals(sign)) {
                if (StringUtils.isEmpty(model.getProcess())) {
                    model.setProcess(mem.getNumber());
                } else {
                    if (!model.getProcess().contains(mem.getNumber())) {
                        model.setProcess(model.getProcess() + ";" + mem.getNumber());
                    }
                }
            }
        }

        // 判断运行时汇率取值的情况（EC去组织默认币）
        if ("EC".equals(curNumber)) {
            // EC resolves to the organization's default currency for the model's year and period
            // and is marked default; other currencies use curid and are marked default only for
            // the row's own currency.
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.parseLong(orgid),
                    model.getYearId(), model.getPeriodId());
            if (cur == null) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("合并层组织的默认币找不到。", "AbstractRptAdjustDraftBasePlugin_76", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), cur.get("id"));
            newDy.set("isdefaultcurrency", "1");
        } else {
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), curid);
            newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
        }
        // 设置换算前的借贷信息
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
        newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
        newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
        newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
        if (!isMultiCurrency) {
            // 不启用多币种，不需要考虑币种维度，直接取值
            dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        } else {
            // 启用多币种
            if (currrntOrgCurNumber.equals(curNumber)) {
                // A currency equal to the row's own currency reads the base columns; any other
                // currency reads its suffixed columns.
                dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
            } else {

                // 根据币种处理指标和汇率
                multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
            }
        }

        // 处理单据分录
        cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
        // A link page keeps the sequence from the sheet; a normal page stores the padded sequence
        // from createSeqNumber and a one-based showseq. Example: seqNumber 4 gives dseq 05 and
        // showseq 5.
        if (isLinkPage()) {
            newDy.set("dseq", cell.getValue());
        }
        // 联动页签从行上获取分录号
        else {
            newDy.set("dseq", createSeqNumber((Integer) seqNumber));
            newDy.set("showseq", (Integer) seqNumber + 1);
        }
        // 处理说明
        cell = effectiveSheet.getCell(row, indexmap.get("description"));
        newDy.set("description", cell.getValue());
        // 处理分录的组号
        cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
        newDy.set("groupnum", cell.getValue());

        // 处理数据来源类型
        cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
        // An empty entrysource, or one longer than one character such as 12, falls back to 4 on a
        // link page and 3 otherwise.
        newDy.set("entrysource", (ObjectUtils.isEmpty(cell.getValue())
                || cell.getValue().toString().length() > 1) ? (isLinkPage() ? 4 : 3) : cell.getValue());

        // 处理分录行类型
        cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
        newDy.set("entryrowtype", cell.getValue());

        cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
        newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
        newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());

        // 填充Olap维编号组织
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), adjust.getProcess(),
                newDy);

        datalist.add(newDy);

    }

    /**
     * Copies rate, debit, credit and summoney from the columns suffixed with the currency number,
     * storing 0 for nulls and the cell value as it is otherwise.
     */
    private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber,
            Sheet effectiveSheet, DynamicObject newDy, int row) {
        Cell cell;
        int col = muitlCurrencyIndexMap.get("rate_" + curNumber);
        cell = effectiveSheet.getCell(row, col);
        newDy.set("rate", cell.getValue() == null ? 0 : cell.getValue());

        col = muitlCurrencyIndexMap.get("debit_" + curNumber);
        cell = effectiveSheet.getCell(row, col);
        newDy.set("debit", cell.getValue() == null ? 0 : cell.getValue());

        col = muitlCurrencyIndexMap.get("credit_" + curNumber);
        cell = effectiveSheet.getCell(row, col);
        newDy.set("credit", cell.getValue() == null ? 0 : cell.getValue());

        col = muitlCurrencyIndexMap.get("summoney_" + curNumber);
        cell = effectiveSheet.getCell(row, col);
        newDy.set("summoney", cell.getValue() == null ? 0 : cell.getValue());
    }

    /**
     * Turns a zero-based index into a one-based sequence: 0 gives 01, 8 gives 09, 9 gives the
     * integer 10; the result is a String below ten and an Integer from ten on.
     */
    private Object createSeqNumber(int seqIndex) {
        return seqIndex < 9 ? "0" + (seqIndex + 1) : (seqIndex + 1);
    }

    /**
     * Copies the base rate, debit, credit and summoney columns, converting each value through its
     * string form to BigDecimal and storing 0 for null.
     */
    private void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet,
            DynamicObject newDy, int row) {
        int col;
        Cell cell;
        col = indexmap.get("rate");
        cell = effectiveSheet.getCell(row, col);
        newDy.set("rate", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));

        col = indexmap.get("debit");
        cell = effectiveSheet.getCell(row, col);
        newDy.set("debit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));

        col = indexmap.get("credit");
        cell = effectiveSheet.getCell(row, col);
        newDy.set("credit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));

        col = indexmap.get("summoney");
        cell = effectiveSheet.getCell(row, col);
        newDy.set("summoney", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    }

    /**
     * Copies each field listed in pro that is non-null on temp into obj.
     */
    private void copyDyObject(DynamicObject temp, DynamicObject obj) {
        for (String s : pro) {
            if (temp.get(s) != null) {
                obj.set(s, temp.get(s));
            }
        }
    }

    /**
     * Close callbacks, with permission checked first. bcm_adjust_layout caches the returned model
     * and, when data came back, discards the cached sheet and rebuilds the page.
     * confirm_creatlinkage rebuilds linkage, keeping modified data when the result is 2. cellF7
     * writes the chosen member into the selected cell. action_audit shows the audit notice when
     * data came back.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String opkey = closedCallBackEvent.getActionId();
        checkPerm(opkey);
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            cacheReturnAdjustSerial(closedCallBackEvent);
            if (closedCallBackEvent.getReturnData() != null) {
                getPageCache().remove(KEY_SPREAD_MODEL);
                getAdjustModel().setData(null);
                getAdjustModel().setSpreadJson(null);
                spread = null;
                initPage();
            }
        } else if ("confirm_creatlinkage".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                String result = (String) closedCallBackEvent.getReturnData();
                doRebuildLinkage("2".equals(result));
            }
        } else if ("cellF7".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The target is the start cell of the current spread selection.
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            // 当前列关联的维度
            String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
            Cell cell = this.getEffectiveSheet().getCell(row, col);
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            String input = null;
            // 主体和合并节点取ID，其他维度取编码
            if ("Entity".equalsIgnoreCase(entitysign)
                    || "bcm_mergenode".equalsIgnoreCase(entitysign)) {
                // A header sign equal to Entity, in any case, or bcm_mergenode passes the chosen
                // id; any other sign passes the number to the same resolution used for typed
                // input.
                input = result.get("id").toString();
            } else {
                input = result.get("number").toString();
            }
            // 更新维度的值
            handleUpdateDimensionValueEvent(cell, entitysign, input);
            // F7选择后续处理
            afterF7ValueChanged(cell);
            // 表格事件的后续处理
            doAfterSpreadEventHandle(false);
            // 标记为已修改
            setModifyStatus(true);
        } else if ("action_audit".equals(actionId)) {
            Map<String, Long> yearPeriod = null;
            @SuppressWarnings("unchecked")
            Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            yearPeriod = returnData;
            if (yearPeriod != null) {
                // extend = 当前调整单id and iscontinuous = 1
                QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
                        .and(new QFilter("extend", "=", getAdjustModel().getId())).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query != null && query.size() > 0) {
                    getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
        }
    }

    protected void afterF7ValueChanged(Cell newCell) {

    }

    /**
     * True while the form is opened to add a record; actionSave switches it to EDIT after the
     * first save.
     */
    protected boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 缓存弹窗返回的调整单模型
     * 
     * @param closedCallBackEvent
     */
    private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
        // Caches the AdjustModel returned by the layout dialog and makes it the current adjust;
        // nothing happens when no data came back.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
        if (model != null) {
            cacheAdjustModel(model);
            adjust = model;
        }
    }

    /**
     * Empty hooks at this level for page initialization and sheet building.
     */
    protected void initPage() {

    }

    protected void buildSpreadData() {

    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
    }

    /**
     * Looks up the fieldmapped column of the dimension numbered number in model modelid; the
     * dimension row must exist.
     */
    private String getFiledNameByNumber(long modelid, String number) {
        String selectFields = "fieldmapped";
        QFilter fmodelid = new QFilter("model", "=", modelid);
        QFilter fmodelid2 = new QFilter("number", "=", number);
        String field = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[] { fmodelid, fmodelid2 })
                .getString("fieldmapped");
        return field;
    }

    /**
     * Scans row from the left and returns the first cell whose entitysign equals sign, or null
     * when none matches.
     */
    protected Cell getHeaderBySignAndRow(String sign, int row) {
        Sheet sheet = getEffectiveSheet();
        int maxcol = sheet.getMaxColumnCount();
        for (int col = 0; col < maxcol; col++) {
            Cell cell = sheet.getCell(row, col);
            if (sign.equals(cell.getUserObject("entitysign"))) {
                return cell;
            }
        }
        return null;
    }

    @Override
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    /**
     * Tells whether linkage data rows (entrysource 2, 4 or 6) exist under this record or its
     * linked record. As a side effect, in TEMPSAVE, SAVE or BACK status it resets historical
     * linkage data and stores the resulting linkage id, 0 when none, on the cached model.
     */
    private boolean hasLinkage() {
        boolean hasLinkPage = false;
        AdjustModel adjust = getAdjustModel();
        Long linkageAdjustId = adjust.getLinkagelinksourceId();
        QFBuilder linkBuilder = new QFBuilder();
        linkBuilder.add("model", "=", adjust.getModelId());
        if (linkageAdjustId.longValue() != 0) {
            linkBuilder.add("adjust", "in", Arrays.asList(adjust.getId(), linkageAdjustId));
        } else {
            linkBuilder.add("adjust", "=", adjust.getId());
        }
        linkBuilder.add("entrysource", "in", new String[] { "2", "4", "6" });
        if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
            // 暂存、保存、打回状态下重置历史联动数据
            if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {
                Map<Long, Long> source2LinkageMap = new LinkageMappingService(getModelId(), adjust.getYearId(),
                        adjust.getScenarioId(), adjust.getPeriodId(), Collections.singletonList(adjust.getId()))
                                .resetHistoryLinkageAdjustData();
                Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
                adjust.setLinkagelinksourceId(linkPageId);
                cacheAdjustModel(adjust);
            }
            hasLinkPage = true;
        }
        return hasLinkPage;
    }

    /**
     * 查看联动分录
     */
    private void actionViewLinkage() {
        // Opens the linkage entry. The linked record is loaded into a fresh model when one exists,
        // and a load failure keeps the current model. The page id is the current page id up to its
        // first hyphen, a hyphen, the record id and link; example: page abc-1 and id 55 give
        // abc-55link. An already open tab with that id is activated, otherwise a new tab opens as
        // a link page with the serialized model and context parameters.
        if (!hasLinkage()) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        AdjustModel adjustModel = this.getAdjustModel();
        if (adjustModel.getLinkagelinksourceId() != 0) {
            AdjustModel linkageAdjust = new AdjustModel();
            try {
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(), EntityMetadataCache
                        .getDataEntityType("bcm_rptadjust"));
                linkageAdjust.loadDynaObj2Model(dy);
                adjustModel = linkageAdjust;
            } catch (Exception e) {
                // 不处理
            }
        }
        adjustModel.put("isIncludeLinkage", "true");
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";

        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_adjustoffset_entry");
            param.setCustomParam("isLinkPage", true);
            param.setStatus(OperationStatus.EDIT);
            param.setCaption(ResManager.loadKDString("联动分录", "AbstractRptAdjustDraftBasePlugin_79", "fi-bcm-formplugin", new Object[0]));
            param.setPageId(pageId);
            param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            DynamicObject scenario = (DynamicObject)getModel().getValue("bcm_scenemembertree_scenario");
            if ((scenario != null) && (scenario.get("id") != null)) {
                param.setCustomParam("KEY_SCENARIO_ID",
                        String.valueOf(scenario.getLong("id")));
            }
            param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
            param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
            param.setCustomParam("frompage",
                    "editpage");
            param.setCustomParam("mergeid", this.getFormCustomParam("mergeid"));
            param.setCustomParam("opentype", this.getFormCustomParam("opentype"));
            // 方案id
            param.setCustomParam("cslscheme", getFormCustomParam("cslscheme"));
            param.setCustomParam("yearNum",((DynamicObject)getModel().getValue("bcm_fymembertree_year")).getString("number"));
            param.setCustomParam("periodId",getAdjustModel().getPeriodId());
            param.setCustomParam("pageNumber",getView().getFormShowParameter().getFormId());
            param.setCustomParam("multiplecurrency",adjustModel!=null?adjustModel.getMultiplecurrency():null);
            if (parentView == null) {
                getView().showForm(param);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 查看源分录
     */
    private void actionViewSourcePage() {
        // Opens the source entry, or this record when it has no linkage link, in a tab whose page
        // id ends in source, reusing an open tab with that id. The open type comes from
        // RptAdjustdListPlugin for the source process, and maxgroup from the source record's
        // highest group index.
        long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
        AdjustModel soruceAdjust = new AdjustModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = getView().getPageId().split("-")[0] + "-"
                + (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId,
                    EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            soruceAdjust.loadDynaObj2Model(dy);
            String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());
            long modelId = getModelId();
            FormShowParameter param = new FormShowParameter();
            param.setPageId(pageId);
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", modelId);
            param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
            param.setCustomParam("isLinkPage",
                    false);
            param.setCustomParam("opentype", opentype);
            param.setCustomParam("model", modelId);
            param.setCustomParam("mergeid", this.getFormCustomParam("mergeid"));
            param.setCustomParam("process", soruceAdjust.getProcess());
            param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
            param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
            param.setFormId("bcm_adjustoffset_entry");
            int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId);
            param.setCustomParam("maxgroup", maxgroup);
            param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));
            if (parentView == null) {
                getView().showForm(param);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Groups the effective rows by the balance type and checks that every group balances.
     */
    private boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balanceType) {
        // An empty row list raises an error instead of saving.
        if (effectRow.size() < 1) {
            throw new KDBizException(
                    ResManager.loadKDString("无组织成员，不能保存或暂存。", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
        }
        // balance type 1 groups rows by group number, 3 by organization; other types are not checked
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int groupNumIndex = indexmap.get("groupnum");
        int entityIndex = indexmap.get("Entity");
        int size = effectRow.size();
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, List<Integer>> groupMap = new HashMap<>(16);
        if ("1".equals(balanceType)) {
            for (int j = 0; j < size; j++) {
                int i = effectRow.get(j);
                Cell groupCell = effectiveSheet.getCell(i, groupNumIndex);
                // Rows without a group number share the noGroupNum group.
                if (groupCell.getValue() == null) {
                    setGroupMap(groupMap, i, "noGroupNum");
                } else {
                    setGroupMap(groupMap, i, groupCell.getValue().toString());
                }
            }
        } else if ("3".equals(balanceType)) {
            for (int j = 0; j < size; j++) {
                int i = effectRow.get(j);
                Cell orgCell = effectiveSheet.getCell(i, entityIndex);
                // Rows without an organization share the noOrgInfo group; the others are keyed by
                // the first attached member's number.
                if (orgCell.getValue() == null) {
                    setGroupMap(groupMap, i, "noOrgInfo");
                } else {
                    String orgNumber = orgCell.getMemberFromUserObject().get(0).getNumber();
                    setGroupMap(groupMap, i, orgNumber);
                }
            }
        } else {
            return true;
        }
        return checkAllBalance(groupNumIndex, effectiveSheet, groupMap);
    }

    /**
     * Checks every group with checkBalance and stops at the first unbalanced one; a balanced
     * noGroupNum group receives a fresh G number. The sheet is cached, pending cell updates pushed
     * and totals recalculated whatever the outcome, and an empty map returns false. Example:
     * groups G1 and noGroupNum both balanced turn the ungrouped rows into G2 when G1 is the
     * highest.
     */
    private boolean checkAllBalance(int groupNumIndex, Sheet effectiveSheet,
            Map<String, List<Integer>> groupMap) {
        boolean result = false;
        List<Map<String, Object>> cellValues = new ArrayList(10);
        // HashMap order is unspecified, so which unbalanced group is reported first can vary.
        for (Map.Entry<String, List<Integer>> entry : groupMap.entrySet()) {
            List<Integer> tempGroup = entry.getValue();
            if (!checkBalance(tempGroup, cellValues)) {
                result = false;
                break;
            }
            if ("noGroupNum".equals(entry.getKey())) {
                setGroupCellValue(tempGroup, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
            }
            result = true;
        }
        // 更新到客户端
        cacheSpreadModel();
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
        // 重新计算金额
        calMoney();
        return result;
    }

    /**
     * Appends row i to the list stored under groupNum, creating the list on first use.
     */
    protected void setGroupMap(Map<String, List<Integer>> groupMap, int i, String groupNum) {
        List<Integer> tempGroup = groupMap.get(groupNum);
        if (tempGroup == null) {
            tempGroup = new ArrayList(10);
        }
        tempGroup.add(i);
        groupMap.put(groupNum, tempGroup);
    }

    /**
     * Builds the status bar text: debit total, credit total and their difference, labelled as
     * pre-conversion when isCalcBefore, each shown as *** without data permission. Numbers use
     * grouping separators and up to 15 decimals; example: 1234567.5 shows as 1,234,567.5. The
     * totals are also cached under debit_total, credit_total and debit_credit_sub.
     */
    protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
        StatusBarModel statusBarModel = new StatusBarModel();
        String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
        statusBarModel.setStatus(reportStatus);
        StringBuilder info = new StringBuilder();
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        int dataPerm = getDataPerm();
        if (this.isCalcBefore()) {
            info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        } else {
            info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        }
        info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin", new Object[0]));
        info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total.subtract(credit_total)));
        statusBarModel.setCellNameStr(info.toString());
        this.getPageCache().put("debit_total", String.valueOf(debit_total));
        this.getPageCache().put("credit_total", String.valueOf(credit_total));
        this.getPageCache().put("debit_credit_sub", String.valueOf(debit_total.subtract(credit_total)));
        invokeSetDisplayContentMethod(statusBarModel);
    }

    /**
     * 更新显示内容
     */
    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
    }

    /**
     * Switches the journal type between normal and period or year continuation, toggling the
     * buttons so only the valid change stays visible, then saves the new type with modifier and
     * time on the record, the form and the model.
     */
    private void changeJournalType(String itemKey) {
        AdjustModel adjustModel = this.getAdjustModel();
        DynamicObject rptAadjust = this.getRptAdjustById(adjustModel.getId());
        String toJournalType = "";
        switch (itemKey) {
            case "btn_normal_to_period":
                toJournalType = JournalTypeEnum.PERIOD.getKey();
                this.getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                this.getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_normal_to_year":
                toJournalType = JournalTypeEnum.YEAR.getKey();
                this.getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                this.getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_continue_to_normal":
                toJournalType = JournalTypeEnum.NORMAL.getKey();
                this.getView().setVisible(true, "btn_normal_to_period", "btn_normal_to_year");
                this.getView().setVisible(false, "btn_continue_to_normal");
                break;
            default:
                break;
        }

        if (rptAadjust != null && !"".equals(toJournalType)) {
            rptAadjust.set("journaltype", toJournalType);
            rptAadjust.set("modifier", getUserId());
            rptAadjust.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] {rptAadjust});
            this.getModel().setValue("journaltype", toJournalType);
            adjustModel.setJournaltype(Integer.parseInt(toJournalType));
            cacheAdjustModel(adjust);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("变更成功", "AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Single currency by default; a subclass enabling it must also return the currency list from
     * getMultipleCurrency.
     */
    protected boolean isMultiCurrencySave() {
        return false;
    }

    /**
     * Maps each currency-specific column sign to its index: header signs that are non-empty, do
     * not start with bcm_ and are not in NOT_DIMENSION. Built once and then kept in the page cache
     * under otherCurrencyMap.
     */
    protected Map<String, Integer> getMuitlCurrencyIndexMap() {
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if (getPageCache().get("otherCurrencyMap") != null) {
            muitlCurrencyIndexMap = (Map)ObjectSerialUtil.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
        }
        if (muitlCurrencyIndexMap == null) {
            muitlCurrencyIndexMap = new HashMap<>(16);
            Sheet effectiveSheet = getEffectiveSheet();
            for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
                Cell cell = getHeader(i);
                if (cell != null) {
                    String sign = (String)cell.getUserObject("entitysign");
                    if (StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_")
                            && !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
                        muitlCurrencyIndexMap.put(sign, i);
                    }
                }
            }
            getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
        }
        return muitlCurrencyIndexMap;
    }

    protected void setTitle() {
        // Sets the title label to name, year, period and business type joined by a vertical bar,
        // with blanks for missing values; only common dimensions that have a member contribute
        // names.
        Map<String, String> dim = new HashMap<>(16);
        for (CommDimensionEntry comm : this.getAdjustModel().getCommDimensionEntries()) {
            if (comm.getDimension() != null && comm.getMember() != null) {
                String dimNumber = comm.getDimension().getNumber();
                String memberName = comm.getMember().getName();
                dim.put(dimNumber, memberName);
            }
        }
        Label title = this.getControl("title");
        StringJoiner sj = new StringJoiner(" | ");
        sj.add(ResManager.loadKDString("名称：", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0])
                .concat(this.getAdjustModel().getName()))
                .add(ResManager.loadKDString("财年：", "AbstractRptAdjustDraftBasePlugin_88", "fi-bcm-formplugin", new Object[0])
                        .concat(dim.getOrDefault("Year", "")))
                .add(ResManager.loadKDString("期间：", "AbstractRptAdjustDraftBasePlugin_89", "fi-bcm-formplugin", new Object[0])
                        .concat(dim.getOrDefault("Period", "")))
                .add(ResManager.loadKDString("业务类型：", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
                        .concat(AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(), "")));
        title.setText(sj.toString());
    }

    /**
     * 报表调整表-审核
     */
    private void audit(OperationResult operationResult, List<Long> pks) {
        // Runs the audit flow operation with its own mutex off when no earlier errors exist, then
        // marks the model audited or shows the first error and logs the failure.
        long id = pks.get(0);
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            // 1.执行审核操作
            if (operationResult.getAllErrorInfo().size() == 0) {
                AdjustFlowOperation adjustFlowOperation = new AdjustFlowOperation(getModelId(), pks, AdjustOperTypeEnum.AUDITOPERATION);
                adjustFlowOperation.setOpenMutex(false);
                adjustFlowOperation.excute();
                operationResult = adjustFlowOperation.getOperationResult();
            }
            // 2.审核操作成功
            if (operationResult.getAllErrorInfo().size() == 0) {
                updateAuditStatus(one, RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.AUDIT.text());
                this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。",
                        "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
            } else {
                String error = operationResult.getAllErrorInfo().get(0).getMessage();
                this.writeOperationLogForConsole(RptAdjustStatusEnum.AUDIT.text(), false);
                this.getView().showErrorNotification(ResManager.loadKDString("审核失败：", "AbstractRptAdjustDraftBasePlugin_93", "fi-bcm-formplugin", new Object[0]) + (error == null ? "" : error));
            }
        }
    }

    /**
     * 更新审核状态
     */
    private void updateAuditStatus(DynamicObject one, String auditStatus, String auditStatusText) {
        // Sets the model to the given audited status with the current user and time, caches it,
        // logs success, updates the status bar and relocks the sheet.
        getAdjustModel().setStatus(auditStatus);
        getAdjustModel().setReviewerId(getUserId());
        getAdjustModel().setReviewTime(TimeServiceHelper.now());
        cacheAdjustModel(adjust);
        this.writeOperationLogForConsole(auditStatusText, true);
        setDisplayContent(auditStatusText);
        lockAuditedSheet();
    }
}
