/*
 * Drives the edit page of a general adjustment entry template: it creates or loads a
 * RptAdjustTemplateModel, shows one F7 field per common dimension on a fieldset panel, and lays
 * out a spreadsheet. On a new template the sheet columns are group number, description, one column
 * per spread dimension, then debit and credit. Spread events for values, pasted ranges, formulas
 * and selection go to handlers that resolve typed text to dimension members, check formulas and
 * amounts, and queue sheet commands. doAfterSpreadEventHandle sends those commands to the client
 * and sets the modified flag. The model, the permission flags and the modified flag live in the
 * page cache between requests, so every change to the model is cached again. Saving first asks the
 * client for the spread JSON, and the client answers through actionSave, which writes the template
 * in a transaction. A mutex on the template id is requested after binding and released when the
 * page closes or is released.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.adjust.CommonAdjustOrgScopeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.AdjustFormulaRegisterHelper;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustPaperTemplateCheckValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.poi.util.StringUtil;

/**
 * desc:调整表模板编辑页
 */
public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {
    /**
     * Working copy of the template model. getRptAdjustTemplateModel fills it lazily from the page
     * cache, and later requests read only what cacheAdjustPaperTemplateModel stored, so each
     * change must be cached again.
     */
    private RptAdjustTemplateModel rptAdjustTemplateModel;


    /**
     * 页面操作权限控制
     */
    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";

    /**
     * Page cache key for a JSON map from lower-case dimension number to dimension id. addF7Items
     * writes it and onGetControl reads it to build each header F7.
     */
    protected final static String f7MapCACHEKEY = "f7KeyValueMap";
    /**
     * Keys of dynamic F7 fields and entity signs of dimension columns start with this prefix.
     * onGetControl, handleUpdateValueEvent and propertyChanged use it to tell dimension fields
     * from other fields.
     */
    protected static final String f7KeyPrefix = "bcm_";
    protected static final String SPREAD_KEY = "adjustreport";
    /**
     * Page cache key for the list of previously non-empty rows that getEffectRows deserializes
     * while the layout is rebuilt.
     */
    protected static final String key_effectRow = "effectRow";
    private static final String ENTITY = "entity";
    /**
     * Page cache key under which the serialized RptAdjustTemplateModel is kept between requests.
     */
    private static final String KEY_RPTADJUST_PARPER_TEMPLATE_MODEL = "rptadjust_parpertmp_model";

    /**
     * Function numbers passed, joined with commas, as the filter of the formula picker opened by
     * showFormulaList.
     */
    private final static String[] formulaNumbers = {"acct", "acctcf", "acctage", "v", "bn"};

    /**
     * Dimensions that initEmptyAdjustTemplateModel always puts in the header (common) area instead
     * of the sheet, in addition to those the user-defined setting flags.
     */
    private static final List<String> commonDimNumList = Collections.unmodifiableList(Arrays.asList(
            DimTypesEnum.SCENARIO.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.DATASORT.getNumber(),
            DimTypesEnum.AUDITTRIAL.getNumber(),
            DimTypesEnum.CURRENCY.getNumber()
    ));


    /**
     * Dimension numbers skipped by checkCommDimDataPermStyle and handed to the member permission
     * validator on save, so these header members are never checked against member permissions.
     */
    public static final Set<String> noCheckDimSet = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("Year");
            add("Period");
            add("Scenario");
            add("Entity");
        }
    });


    /**
     * Runs on every request. It registers the spread data service and listeners and re-adds the F7
     * fields that initPageViewPanel created at runtime to the entity type, so later events can
     * read them. The entity F7 is set to accept non-leaf members.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initSpreadListener();
        bindCtrlMapping();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * The base class works on the adjust model through this hook, so all shared logic sees the
     * template model.
     */
    @Override
    protected AdjustModel getAdjustModel() {
        return getRptAdjustTemplateModel();
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }


    /**
     * Wires the spread client events to this page's handlers. Single-cell events are handled one
     * by one, and multi-cell events send their queued commands once at the end, so a paste or a
     * batch of formulas reaches the client in one round.
     */
    @Override
    protected void initSpreadListener() {
        // Before a multi-cell update such as a paste, each posted cell that lies in a column known
        // to the index map and has no formula is set again through the sheet handler. Formula
        // cells and unmapped columns are left as they are.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
            List<LinkedHashMap<String, Object>> value = data.getValues();
            for (LinkedHashMap<String, Object> map : value) {
                Cell cell = getEffectiveSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
                if (createOrGetIndexMap().containsValue(cell.getCol()) && !cell.hasFormula()) {
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue(), true);
                }
            }
        });
        // After a single-cell edit in a mapped column, the cell is first resolved (member or plain
        // value), then scaled for currency and special values are handled. dealUpdateValue runs
        // only when checkInputValueValid passes. Any throwable is caught and collected for that
        // row with a 1-based column number, so one bad cell does not stop the event. For example,
        // a failure at column index 3 is reported as cell 4.
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            if (createOrGetIndexMap().containsValue(cell.getCol())) {
                try {
                    handleUpdateValueEvent(cell);
                    handleCurrencyScale(cell);
                    dealSpecialCellValue(cell);
                    if (checkInputValueValid(cell)) {
                        dealUpdateValue(cell);
                    }
                } catch (Throwable ex) {
                    getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("单元格%1$d更新失败，请检查:%2$s", "RptAdjustTemplateEditPlugin_1", "fi-bcm-formplugin",
                                    new Object[]{cell.getCol() + 1, AdjustmentServiceHelper.toString_Adj(ex)}));
                }
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e ->
                doAfterSpreadEventHandle(false)
        );
        // A single formula edit goes through dealFormulaCell, which may rewrite or clear the
        // formula before the commands are sent.
        registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> dealFormulaCell((Cell) e.getSource()));
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e ->
                doAfterSpreadEventHandle(false)
        );
        // The selected rows are cached in serialized form under "spread_selectrows" before
        // selection handling, so later requests can read the current selection.
        registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
            getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(data.getSelRows()));
            handleCellSelectEvent(data);
        });
    }

    /**
     * Checks a typed or chosen formula and rewrites it into its stored form. Among mapped columns
     * only debit and credit may hold formulas. The parsed expression is walked: a BN call marks
     * the cell as a balance line, any other function must be registered for the model, and any
     * node that is neither a reference nor a function must read as a number. Any failure clears
     * the formula and reports the original text for the row.
     */
    private void dealFormulaCell(Cell cell) {
        if (cell.hasFormula()) {
            String formula = cell.getFormula();

            try {
                Integer creIndex = createOrGetIndexMap().get("credit");
                Integer deIndex = createOrGetIndexMap().get("debit");
                // The limit applies only to mapped columns other than debit and credit. For
                // example, with debit at 5 and credit at 6, a formula in mapped column 3 is
                // rejected, while a formula in a column missing from the index map passes this
                // check.
                if ((creIndex != (cell.getCol())) && (deIndex != (cell.getCol())) && createOrGetIndexMap().containsValue(cell.getCol())) {
                    throw new KDBizException(ResManager.loadKDString("数据区域只有借贷方允许录入公式。", "RptAdjustTemplateEditPlugin_3", "fi-bcm-formplugin"));

                }
                // All user objects are cleared first so that a balance-line marker left by an
                // earlier formula in this cell cannot survive into the new one.
                cell.clearAllUserObject();
                Expression exr = AdjustFormulaParseHelper.walkExpress(ExcelFormulaPaserHelper.parse(formula), p -> {
                    if (!(p instanceof ReferenceExpr)) {
                        if (p instanceof FunctionExpr) {
                            String funcName = ((FunctionExpr) p).getFuncionName();
                            if ("BN".equalsIgnoreCase(funcName)) {
                                cell.setUserObject("isBlanceLine", "1");
                            } else if (!AdjustFormulaRegisterHelper.checkFormulaValid(funcName, getModelId())) {
                                throw new KDBizException(ResManager.loadKDString("包含不合法的公式:%s", "RptAdjustTemplateEditPlugin_2", "fi-bcm-formplugin", p.toString()));
                            }
                        } else {

                            try {
                                // Any other node must parse as a BigDecimal. For example "100.5"
                                // passes, while a text token throws and ends in the
                                // clear-and-report branch.
                                new BigDecimal(p.toString());
                            } catch (Exception t1) {
                                throw new KDBizException(ResManager.loadKDString("包含不合法的公式:%s", "RptAdjustTemplateEditPlugin_2", "fi-bcm-formplugin", p.toString()));
                            }
                        }
                    }
                    return p;
                });

                // Once any BN call appears, the whole formula is replaced by "BN()", so other
                // terms combined with it are dropped. Otherwise the expression is rendered again
                // from the parse tree.
                if (cell.getUserObject().containsKey("isBlanceLine")) {
                    getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), "BN()");
                } else {
                    getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), exr == null ? null : exr.toString());
                }

                // Debit and credit exclude each other within a row. A formula in one of them
                // clears both the value and the formula of the other cell in the same row.
                if (creIndex == (cell.getCol()) || deIndex == (cell.getCol())) {
                    Integer clearCol = (cell.getCol() == creIndex) ? deIndex : creIndex;
                    getAdjustSheetHandler().setCellValue(cell.getRow(), clearCol, null);
                    getAdjustSheetHandler().setFormula(cell.getRow(), clearCol, null);
                }
            } catch (Throwable t) {
                // On any failure the cell's formula is cleared, and the message quotes the formula
                // text as it was entered.
                getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
                getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("公式%s不合法解析失败已自动清空，请检查。", "RptAdjustTemplateEditPlugin_4", "fi-bcm-formplugin", new Object[]{formula}));
            }
        }
    }

    /**
     * Hides or shows the lower split panel. Showing it also loads the bottom template form into
     * the container, so the panel never shows without content.
     */
    private void setReportPanel(boolean isHidden) {
        SplitContainer bottomTemplate = getControl("splitcontainerap2");
        bottomTemplate.hidePanel(SplitDirection.down, isHidden);
        if (!isHidden) {
            showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        }
    }


    /**
     * Delegates to AdjustPaperTemplateHelper with the current column index map and sheet;
     * dealUpdateValue runs only when this returns true.
     */
    @Override
    protected boolean checkInputValueValid(Cell selectCell) {
        Map<String, Integer> indexMap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        return AdjustPaperTemplateHelper.checkInputValueValid(selectCell, indexMap, sheet, getSpreadKey(), getClientViewProxy(), getView());

    }


    /**
     * Supplies single-member F7 controls for the dynamic header fields, whose keys start with the
     * prefix. The dimension number is the text after the last underscore, and its id comes from
     * the cached map; a zero id stops with an error. The audit trail field gets a tree limited to
     * leaf members with datasource 3 plus all their ancestors. Other dimensions use getDimQFilter
     * with row -1, which applies no account validity limit.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith(f7KeyPrefix)) {
            String dimNum = splitDimNumByF7key(ctrlKey);
            Map<String, Object> f7map = SerializationUtils.fromJsonString(getPageCache().get(f7MapCACHEKEY), Map.class);
            // The map was written as JSON, so the id is read back through its string form before
            // parsing as a long.
            long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            if (dimId == 0L) {
                throw new KDBizException("not found dimension number ->" + dimNum);
            }
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimId, ctrlKey, this, false, SingleF7TypeEnum.LEAF);
            if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)) {
                QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
                qf.and("isleaf", "=", "1");
                qf.and("datasource", "=", "3");
                sf7.setCustomFilter(qf);
                QFilter[] filters = new QFilter[]{qf};
                // Every leaf member that matches is loaded, and then each is walked up to the root
                // so the F7 can show a connected tree.
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree", "id,parent", filters);

                List<Long> idList = new ArrayList<>(10);
                if (null != data && data.size() > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        getALLParent(idList, data.get(i));
                    }
                }

                Map<String, Object> customParam = new HashMap<>(16);
                // getALLParent adds a shared ancestor once for each descendant, so the ids are put
                // into a set before they become the filter list.
                Set<Long> result = new HashSet<>(idList);
                customParam.put("fifterId", new ArrayList<>(result));
                customParam.put("ifFifterDataSource", "true");
                sf7.setCustomData(customParam);
            } else {
                sf7.setCustomFilter(getDimQFilter(-1, dimNum, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum)));
            }
            // Both branches use the same title and hand the finished control to the framework.
            sf7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustTemplateEditPlugin_5", "fi-bcm-formplugin"));
            e.setControl(sf7);


        }
    }


    /**
     * 获取所有父节点
     *
     * @param idList 收集的id列表
     * @param data   当前节点
     */
    private void getALLParent(List<Long> idList, DynamicObject data) {
        // Collects the id of the node and of each ancestor, using one query per level, until the
        // parent id is 0. A parent is added before the recursive call and added again as that
        // call's own id, so ids repeat. For example, leaf 30 with parent 20 and root 10 (parent 0)
        // gives 30, 20, 20, 10, 10, and callers remove the duplicates.
        Long id = data.getLong("id");
        Long parentId = data.getLong("parent");
        idList.add(id);
        if (parentId != 0L) {
            idList.add(parentId);
            QFilter qf = new QFilter("id", "=", parentId);
            QFilter[] filters = new QFilter[]{qf};
            DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", filters);
            getALLParent(idList, parentData);
        }
    }


    /**
     * The steps run in order. setDefaultValue fills the model from form parameters or the saved
     * record. Formulas are registered on the client and the bottom form is shown. A new template
     * then has its dimensions split. Finally the page and spread are built, and styles and
     * permissions are applied. For an existing template, the freshly loaded spread must not count
     * as a user change, so the modified flag is cleared after this first rendering.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        setDefaultValue();
        registerFormula();

        // 显示底稿
        showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        if (isAddNew()) {
            initEmptyAdjustTemplateModel();
        }
        initPage();
        refreshSheetStyle();
        // 下面这个初始化化报调状态为false
        if (!isAddNew()) {
            setModifyStatus(false);
        }

    }

    /**
     * Each entry names a context menu item and a hide flag. Paste-formula and the two
     * paste-with-formatting variants stay visible (flag false). The other paste options, column
     * insert and delete, multi-column insert and rich text are hidden. Copying Excel styles
     * through paste is also turned off for the workbook.
     */
    private void hideContextMenuItems() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // 隐藏富文本
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));

    }

    /**
     * Registers the model's custom formula list with the client spread so those functions can be
     * typed into cells.
     */
    private void registerFormula() {
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), SPREAD_KEY, AdjustFormulaRegisterHelper.getRegisterFormulaList(getModelId()));
    }


    /**
     * 初始化默认值
     */
    protected void setDefaultValue() {
        // A new template takes every header value from the form's custom parameters. The process
        // is derived from the business type, the journal type is normal, the status is "0", and
        // the template type and catalog come from the catalog record; a missing or zero catalog id
        // aborts the page. An existing template is loaded by template_id, and its spread data is
        // cached under KEY_SPREAD_MODEL.
        if (isAddNew()) {
            getRptAdjustTemplateModel().setBussnesstype((String) getFormCustomParam("bussnesstype"));
            getRptAdjustTemplateModel().setProcess(BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype()).getProcessNumber());
            getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(JournalTypeEnum.NORMAL.getKey()));
            getRptAdjustTemplateModel().setModelId((Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            getRptAdjustTemplateModel().setStatus("0");
            getRptAdjustTemplateModel().setName((String) getFormCustomParam("name"));
            getRptAdjustTemplateModel().setNumber((String) getFormCustomParam("number"));
            getRptAdjustTemplateModel().setLinkCreateType((String) getFormCustomParam("linkcreatetype"));
            // balancetype arrives as a string and is parsed, so the caller must pass a numeric
            // text here.
            getRptAdjustTemplateModel().setBalancetype(Integer.parseInt((String) getFormCustomParam("balancetype")));
            getRptAdjustTemplateModel().setScenarioId((Long) getFormCustomParam("scenario"));
            JSONObject permClass = (JSONObject) getFormCustomParam("permclass");
            if (permClass != null) {
                getRptAdjustTemplateModel().setPermClass(permClass);
            }
            Long templatecatalog = (Long) getFormCustomParam("templatecatalog");
            if (templatecatalog == null || templatecatalog == 0L) {
                throw new KDBizException(ResManager.loadKDString("模板分类不存在。", "RptAdjustTemplateEditPlugin_6", "fi-bcm-formplugin"));
            }
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalog, catalog.getDataEntityNumber());
            catalog.setId(templatecatalog);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            getRptAdjustTemplateModel().setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            getRptAdjustTemplateModel().setTemplateCatalog(catalog);
            getRptAdjustTemplateModel().setMultiplecurrency((String)getFormCustomParam("multiplecurrency"));
            // A missing foreign currency parameter is stored as 0 rather than null.
            Long foreigncurrency= LongUtil.toLong((Object) getFormCustomParam("foreigncurrency"));
            getRptAdjustTemplateModel().setCvtBeforeCurrencyId(foreigncurrency==null?0:foreigncurrency);
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(getFormCustomParam("template_id"), "bcm_papertemplate");
            getRptAdjustTemplateModel().loadDynaObj2Model(dy);
            getPageCache().put(KEY_SPREAD_MODEL, getRptAdjustTemplateModel().getData());

        }

        // Both branches then copy the model into the form fields. The model id is also cached as
        // text, because later requests read it from the page cache.
        getModel().setValue("model", getRptAdjustTemplateModel().getModelId());
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getRptAdjustTemplateModel().getModelId()));
        // 业务类型
        BusinessTypeEnum bussType = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
        getModel().setValue("bussnesstype", bussType.getName());
        getModel().setValue("businesstypetext", bussType.getText());
        getModel().setValue("name", getRptAdjustTemplateModel().getName());
        getModel().setValue("number", getRptAdjustTemplateModel().getNumber());
        getModel().setValue("balancetype", getRptAdjustTemplateModel().getBalancetype());
        // The balance type index is turned into its display name through BalanceTypeEnum.
        getModel().setValue("balancetext", BalanceTypeEnum.getEnumByIndex(getRptAdjustTemplateModel().getBalancetype()).getName());
        getModel().setValue("linkcreatetype", getRptAdjustTemplateModel().getLinkCreateType());
        getModel().setValue("journaltype", JournalTypeEnum.NORMAL.getKey());
        getModel().setValue("description", getRptAdjustTemplateModel().getDescription());
        getModel().setValue("multiplecurrency",getRptAdjustTemplateModel().getMultiplecurrency());
        getModel().setValue("foreigncurrency",getRptAdjustTemplateModel().getCvtBeforeCurrencyId());
        // The permission class is held as a JSON object in the model, and only its id is written
        // to the permclass field.
        if (getRptAdjustTemplateModel().getPermClass() != null) {
            getModel().setValue("permclass", ((JSONObject) getRptAdjustTemplateModel().getPermClass()).get("id"));
        }
        getView().setFormTitle(new LocaleString(ResManager.loadKDString("通用分录模板-%s", "RptAdjustTemplateEditPlugin_7", "fi-bcm-formplugin", getRptAdjustTemplateModel().getName())));
        // The setters above changed the model, so it is cached again for later requests.
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());

    }


    /**
     * 初始化基础模板
     */
    private void initEmptyAdjustTemplateModel() {
        // 获取业务流程
        BusinessTypeEnum bussEnum = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
        // Splits the model's dimensions into common entries (header F7s) and spread entries (sheet
        // columns). A dimension is common when the user-defined setting flags it or when it is
        // listed in commonDimNumList. Year, Scenario and Period get no default member. Process
        // gets the member for the business type's process number. Currency gets DC for RADJ and EC
        // otherwise. Any other common dimension takes its member id from the setting's second
        // value.
        if (bussEnum == null) {
            throw new KDBizException(ResManager.loadKDString("业务类型不能为空。", "RptAdjustTemplateEditPlugin_8", "fi-bcm-formplugin"));
        }
        RptAdjustTemplateModel temp = getRptAdjustTemplateModel();
        SchemeContext dimSctx = new SchemeContext(temp.getModelId());
        String modelNum = MemberReader.findModelNumberById(temp.getModelId());
        // 初始化公共部分
        dimSctx.getDimensions().forEach(dim -> {
            Pair<Boolean, String> dimSet = queryUserDefineDimSet(dim.getNumber());
            if (dimSet.p1 || commonDimNumList.contains(dim.getNumber())) {
                Long memId = null;
                switch (dim.getNumber()) {
                    case "Year":
                    case "Scenario":
                    case "Period":
                        break;
                    case "Process":
                        memId = MemberReader.findProcessMemberByNum(modelNum, bussEnum.getProcessNumber()).getId();
                        break;
                    case "Currency":
                        // Only the RADJ business type defaults to DC; every other business type
                        // defaults to EC.
                        memId = MemberReader.findCurrencyMemberByNum(modelNum, BusinessTypeEnum.RADJ == bussEnum ? "DC" : "EC").getId();
                        break;
                    default:
                        memId = LongUtil.toLong(dimSet.p2);
                        break;
                }
                temp.getCommDimensionEntries().add(AdjustModelUtil.createCommomEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject(), memId));
            } else {
                temp.getSpreadDimensionEntries().add(AdjustModelUtil.createSpreadEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject()));

            }
        });
        // The new entry lists exist only in this instance until they are cached.
        cacheAdjustPaperTemplateModel(temp);

    }


    /**
     * Builds the header F7s first and then the spread; refreshSpreadData reads the column layout
     * taken from the model entries.
     */
    protected void initPage() {
        initCommonF7();
        refreshSpreadData();
    }


    /**
     * The order matters. The panel metadata must exist before bindCtrlMapping adds its fields to
     * the entity type, and those fields must exist before default members are set into them.
     */
    protected void initCommonF7() {
        initPageViewPanel();
        bindCtrlMapping();
        initDefaultFirstMemberFromModel();
    }

    /**
     * Builds a fieldset panel with one F7 per common dimension and sends its metadata to the view.
     * The F7 keys are stored, joined by ';', under "f7MapFields" so bindCtrlMapping can add the
     * fields again on later requests.
     */
    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap, getRptAdjustTemplateModel(), false);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith(f7KeyPrefix)) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing separator; for example "a;b;" becomes "a;b". An empty builder
            // stays empty.
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
        getView().updateView("fieldsetpanelap");
    }


    /**
     * Adds one F7 field per common dimension and caches the map from dimension number to id.
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, RptAdjustTemplateModel amodel, boolean locked) {
        BasedataField basedata = null;
        Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());
        List<String> lockedF7 = getLockedF7();
        for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
            // By operator precedence, merge node entries are always skipped, and the intercompany
            // dimension is skipped only when checkIcEnt reports false for the model.
            if ("bcm_mergenode".equals(e.getNumber()) || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getRptAdjustTemplateModel().getModelId())) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            // locked works as a one-shot flag and is reset after each use. It locks only the first
            // field when the caller passes true, or any field whose lower-case dimension number is
            // in the getLockedF7 list.
            if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                locked = true;
            }
            // The key is the lower-cased "entity_dimension" form, which onGetControl and
            // propertyChanged later split at the last underscore.
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber().toLowerCase()));
            f7Field.setLabelDirection("h");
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
            if (locked) {
                f7Field.setLock("new,edit,view");
                locked = false;
            }
            // Dimensions flagged by the user-defined setting keep their field for binding but are
            // hidden.
            if (queryUserDefineDimSet(e.getDimension().getNumber()).p1) {
                f7Field.setVisible(false);
            }
            basedata.setDisplayProp("name,number");
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);
            // The map key is lower-cased to match the suffix that splitDimNumByF7key takes from
            // the field key.
            f7KeyValueMap.put(e.getDimension().getNumber().toLowerCase(), e.getDimension().getId());
            pageviewpanel.getItems().add(f7Field);
        }
        getPageCache().put(f7MapCACHEKEY, SerializationUtils.toJsonString(f7KeyValueMap));
    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Gives the data model a clone of the original entity type, and bindCtrlMapping adds the
        // runtime F7 properties to that clone.
        try {
            e.setNewEntityType(e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * 将字段和实体的绑定关系加入到元数据中，这样可以在页面上调用。 这里在contianer里面添加basedata主要是为了动态的改变实体的数据结构。
     * 如果静态的结构，也就是在新增页面上直接添加了contianer,然后添加了basedata。
     */
    private void bindCtrlMapping() {
        // Reads the cached F7 keys and adds a base-data property for each key the entity type
        // lacks. The entity number is the text before the last underscore. Keys already present
        // are skipped, so calling this on every request adds nothing twice.
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
                DataEntityUtils.addBasedataF7ToMainEntity(getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), getModel(), getView());
            }
        }
    }

    /**
     * 先设置默认的维度。 这个时候基础的维度数据才有。
     */
    private void initDefaultFirstMemberFromModel() {
        // Puts each common dimension's stored member into its F7 field. Scenario, Year and Period
        // members are dropped. A leaf member is shown, with a shared node replaced by its base
        // node except in the entity tree. A non-leaf default is dropped and reported, so the user
        // must pick a leaf.
        for (CommDimensionEntry e : getRptAdjustTemplateModel().getCommDimensionEntries()) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getRptAdjustTemplateModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() != null) {
                // The tree node is looked up before the Scenario/Year/Period check, so the stored
                // member must be readable even for dimensions whose member is then dropped.
                IDNumberTreeNode tree = MemberReader.findMemberById(getRptAdjustTemplateModel().getModelId(), entityNum, e.getMember().getId());
                if (Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()).contains(e.getDimension().getNumber())) {
                    e.setMember(null);
                    continue;
                }
                if (tree.isLeaf()) {
                    if (tree.isShare() && !"bcm_entitymembertree".equals(entityNum)) {
                        tree = tree.getBaseTreeNode();
                    }
                    // The F7 needs a DynamicObject, so a new object of the member entity carries
                    // just id, number and name.
                    DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                    memberDyna.set("id", tree.getId());
                    memberDyna.set("number", tree.getNumber());
                    memberDyna.set("name", tree.getName());
                    getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
                } else {
                    e.setMember(null);
                    getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("维度%s设置的维度默认值为非明细节点，需设置明细节点为默认值。", "RptAdjustTemplateEditPlugin_9", "fi-bcm-formplugin"), e.getDimension().getNumber()));

                }
            }
        }
        // Errors collected in the loop, such as non-leaf defaults, are shown once after the panel
        // refresh.
        getView().updateView("fieldsetpanelap");
        afterCollectError();
    }


    /**
     * 刷新spread格式数据
     */
    protected void refreshSpreadData() {
        // Without saved JSON the header row is built from the model. Otherwise the saved JSON is
        // loaded and older layouts are completed. The Entity column is hidden in both cases, so
        // the index map must contain an Entity column.
        String sjs = getRptAdjustTemplateModel().getSpreadJson();
        if (sjs == null) {
            buildSpreadHead();
        } else {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, sjs);
            repaireHistoryCellModel();
        }
        getAdjustSheetHandler().setColumnVisible(new int[]{createOrGetIndexMap().get("Entity")}, false);
        doAfterSpreadEventHandle(false);
        getView().updateView("fieldsetpanelap");

    }

    private void repaireHistoryCellModel() {
        // A saved layout without a description column has group number and description inserted at
        // columns 1 and 2, and those header cells are painted grey like the rest of the header.
        if (!createOrGetIndexMap().containsKey("description")) {
            getAdjustSheetHandler().addColumn(1, "groupnum", ResManager.loadKDString("分组号", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin"), false, null, true);
            getAdjustSheetHandler().addColumn(2, "description", ResManager.loadKDString("摘要", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin"), false, null, true);
            getAdjustSheetHandler().setCellColorStyle(0, 1, 1, 2, "#b2b2b2", 1);
        }
    }

    /**
     * 构建headers
     */
    private void buildSpreadHead() {
        // Columns are appended left to right: group number, description, each spread dimension,
        // then debit and credit. The Entity column was just appended, so it is the current max
        // column when it gets the F7 style.
        getAdjustSheetHandler().addColumnAutoCalColNum("groupnum", ResManager.loadKDString("分组号", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin"), false, null);
        getAdjustSheetHandler().addColumnAutoCalColNum("description", ResManager.loadKDString("摘要", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin"), false, null);
        getRptAdjustTemplateModel().getSpreadDimensionEntries().forEach(spreadDim -> {
            getAdjustSheetHandler().addColumnAutoCalColNum(spreadDim.getNumber(), spreadDim.getName(), false, spreadDim.getDimension());
            if ("Entity".equals(spreadDim.getDimension().getNumber())) {
                getAdjustSheetHandler().setColumnF7Style(getAdjustSheetHandler().getCurrentMaxCol(), 1, 1);
            }
        });

        // When multiple currency is "1", the debit and credit titles get a "before conversion"
        // prefix.
        getAdjustSheetHandler().addColumnAutoCalColNum("debit", (isMultipleCurrency() ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("借方", "RptAdjustTemplateEditPlugin_13", "fi-bcm-formplugin")), false, null);
        getAdjustSheetHandler().addColumnAutoCalColNum("credit", (isMultipleCurrency() ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("贷方", "RptAdjustTemplateEditPlugin_14", "fi-bcm-formplugin")), false, null);

        // maxCol is one past the last column index, so the grey colour and the lock cover the
        // whole header row.
        int maxCol = getAdjustSheetHandler().getCurrentMaxCol() + 1;

        getAdjustSheetHandler().setCellColorStyle(0, 1, 0, maxCol, "#b2b2b2", 1);
        getAdjustSheetHandler().setCellLock(0, 1, 0, maxCol);
        // The empty sheet has at least 500 rows and five spare columns. For example, a last column
        // index of 6 gives an 11-column sheet.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, AdjustModelUtil.getEmptyJson(Math.max(getAdjustSheetHandler().getMaxRow(), 500),
                getAdjustSheetHandler().getCurrentMaxCol() + 5));
        doAfterSpreadEventHandle(false);
    }

    /**
     * Only the value "1" counts as multiple currency; null or any other value is single currency.
     */
    private boolean isMultipleCurrency() {
        return "1".equals(getRptAdjustTemplateModel().getMultiplecurrency());
    }

    /**
     * 调整对象f7帮助。
     */
    public void spreadF7Click(int row, int col) {
        // Opens a member picker for the dimension of the clicked column. Columns with no dimension
        // on their header are ignored. Process uses the page's base-data control of the same name.
        // Other dimensions open a single-member F7 under action id "cellF7", whose result
        // closedCallBack writes into the selected cell. Both use getDimQFilter with the row, so
        // the account in that row limits the choices.
        Cell header = getHeader(col);
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }

        String dimNum = header.getDimensions().get(0).getNumber();

        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);

        if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
            BasedataEdit bs = getControl(dimNum);
            bs.addBeforeF7SelectListener(this);

            bs.setQFilter(getDimQFilter(row, dimNum, entity));
            bs.click();
        } else {
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), MemberReader.getDimensionIdByNum(getModelId(), dimNum),
                    "cellF7", null, true, SingleF7TypeEnum.LEAF);
            f7.setCallBackClassName(this.getClass().getName());
            f7.setF7title(ResManager.loadKDString("成员选择_%s", "RptAdjustTemplateEditPlugin_15", "fi-bcm-formplugin", dimNum));
            f7.setDisplayAllFyOrPeriodMemb(true);
            f7.setCustomFilter(getDimQFilter(row, dimNum, entity));
            f7.click();
        }
    }


    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Answers the client's lookup while a dimension cell is typed into. The Entity column
        // offers the organisation scope options of the business type's process, with the key used
        // as both id and number. Other dimensions return up to ten members that pass the dimension
        // filter and the permission filter and, when text was typed, whose number contains that
        // text. The list goes back to the client with the row and column.
        Cell header = getHeader(args.getC());
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }

        String dimNum = header.getDimensions().get(0).getNumber();
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);

        Map<String, Object> data = new HashMap<>(16);
        List<Object> arrs = new ArrayList<>(10);

        if ("Entity".equals(dimNum)) {
            BusinessTypeEnum bussType = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
            if (bussType != null) {
                CommonAdjustOrgScopeEnum.createOrgScopeEnum(bussType.getProcessNumber()).forEach(enumvalue -> {
                    List<Object> arr = new ArrayList<>();
                    arr.add(enumvalue.getKey());
                    arr.add(enumvalue.getKey());
                    arr.add(enumvalue.getText());
                    arrs.add(arr);
                });
            }
        } else {
            QFBuilder detailFilter = new QFBuilder();
            detailFilter.add(getDimQFilter(args.getR(), dimNum, entity));
            if (StringUtils.isNotEmpty(args.getValue())) {
                detailFilter.and("number", "like", "%" + args.getValue().trim() + "%");
            }

            QFilter filtpermisson = SpreadUtils.getPermissonFilter(entity, dimNum, getModelId());
            detailFilter.add(filtpermisson);
            try (DataSet ds = QueryServiceHelper.queryDataSet("", entity, "id,number,name", detailFilter.toArray(), null, 10)) {
                ds.forEachRemaining(row -> {
                    List<Object> arr = new ArrayList<>();
                    arr.add(row.getString("id"));
                    arr.add(row.getString("number"));
                    arr.add(row.getString("name"));
                    arrs.add(arr);
                });
            }
        }


        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        getClientViewProxy().invokeControlMethod("adjustreport", "setLookupData", new Object[]{data});
    }

    /**
     * Builds the member filter for a dimension. It always limits to the model and excludes shared
     * storage. User-defined dimensions also match on the dimension number. AuditTrail requires
     * datasource 3, Currency excludes EC and DC, and only then do account members exclude nodes
     * that are both leaf and calculation type. Finally, when the row's account restricts this
     * dimension, only those ids are allowed; an empty list adds no limit.
     */
    private QFilter getDimQFilter(int r, String dimNum, String entityNumber) {
        QFilter detailFilter = new QFilter("model", "=", getModelId());
        detailFilter.and("storagetype", "not in", StorageTypeEnum.SHARE.index);
        if ("bcm_userdefinedmembertree".equals(entityNumber)) {
            detailFilter.and("dimension.number", "=", dimNum);
        }
        if (dimNum.equals("AuditTrail")) {
            detailFilter.and("datasource", "=", "3");
        } else if (dimNum.equals("Currency")) {
            detailFilter.and("number", "not in", new String[]{"EC", "DC"});
        } else if ("bcm_accountmembertree".equals(entityNumber)) {
            detailFilter.and(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
        }

        List<Long> dimVal = getAccountDimValMapWithRowIndex(r, dimNum);
        if (!dimVal.isEmpty()) {
            detailFilter.and("id", "in", dimVal);
        }
        return detailFilter;
    }


    @Override
    public void dealMsg(CommandParam com) {
        // Messages with the "returnEntry" operation carry an entry map as their first parameter.
        // It answers the "getEntry" request sent by the add-entry button.
        if ("returnEntry".equals(com.getOperation())) {
            addEntryToReport((Map) com.getParam().get(0));
        }
    }

    /**
     * Inserts the returned entries below the current selection, one row per entry. Nothing happens
     * until every required common dimension has a member. Each value is written into the column
     * with the same key, keys missing from the index map are ignored, and the Entity column gets
     * the default scope. For example, with the selection at row 3 and two entries, rows 4 and 5
     * are inserted and filled.
     */
    protected void addEntryToReport(Map<String, Map<String, Object>> entryList) {

        Sheet sheet = getEffectiveSheet();
        if (entryList.size() > 0) {
            if (!checkIfSpreadCanBeInput(1)) {
                return;
            }
            Map<String, Integer> indexmap = createOrGetIndexMap();
            int beginRow = getSelectorStartRow() + 1;
            // 插入行信息
            insertSpaceRow(sheet, beginRow, entryList.size());
            for (Object obj : entryList.values()) {
                Map<String, Object> map = (Map<String, Object>) obj;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    if (!indexmap.containsKey(key)) {
                        continue;
                    }
                    Cell cell = sheet.getCell(beginRow, indexmap.get(key));
                    cell.setValue(map.get(key));
                    handleUpdateValueEvent(cell);
                }
                Cell cell = sheet.getCell(beginRow, indexmap.get("Entity"));
                cell.setValue(gainEntityDefaultValue());
                handleUpdateValueEvent(cell);
                beginRow++;
            }
            doAfterSpreadEventHandle(false);
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustTemplateEditPlugin_16", "fi-bcm-formplugin"));
        }
    }


    /**
     * Processes in the related-process pool default to the BASE scope, and all other processes
     * default to SELF.
     */
    private String gainEntityDefaultValue() {
        BusinessTypeEnum buss = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
        return OrgRelaProcessMembPool.isRelaProcess(buss.getProcessNumber()) ? CommonAdjustOrgScopeEnum.BASE.getKey() : CommonAdjustOrgScopeEnum.SELF.getKey();
    }


    /**
     * Inserts insertCount rows, each at the same index, so every insert pushes the previous one
     * down and the client gets that index repeated. The selection moves to the last new row, the
     * new rows get F7 style, a white background and grey borders. For a process other than RAdj,
     * the currency column is locked for 4000 rows from row 0. For example, rowNumber 4 and count 2
     * send [4, 4], select row 5 and style rows 4 and 5.
     */
    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // The cached index map is refreshed before its Currency lookup below.
        this.indexMap = createOrGetIndexMap();

        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(getClientViewProxy(),SPREAD_KEY,map);
        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < rowNumber + insertCount; i++) {
            nums.add(i);
        }
        setF7Cell(nums);


        SearchHelper.setCellBackColor(getClientViewProxy(), SPREAD_KEY, rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(getClientViewProxy(), SPREAD_KEY, rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");
        Integer currIndex = indexMap.get("Currency");
        if (currIndex != null && !"RAdj".equals(getRptAdjustTemplateModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), SPREAD_KEY, Collections.singletonList(cel));
        }

        return insertCount;
    }

    /**
     * Sends one selection rectangle to the client: start row and column plus row count and column
     * count.
     */
    private void setSelectCell(int row, int col, int rc, int cc) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), SPREAD_KEY, params);
    }


    /**
     * Reads the account's validity map from the global cache and returns the allowed member ids of
     * one dimension. An empty list means the account puts no limit on that dimension.
     */
    protected List<Long> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        List<Long> result = new ArrayList<>(10);
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
        if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            if (accountDimValMap.get(dimnumber) instanceof List) {
                result = (List<Long>) accountDimValMap.get(dimnumber);
            } else {
                result = new ArrayList<>(accountDimValMap.get(dimnumber));
            }
        }

        return result;
    }

    /**
     * Only data rows (row > 0) and non-account dimensions are limited. The member id is read from
     * the account cell of the same row. A missing account member gives an empty list, and so does
     * row -1 from onGetControl.
     */
    protected List<Long> getAccountDimValMapWithRowIndex(int row, String dimnumber) {

        if (row > 0 && !"Account".equalsIgnoreCase(dimnumber)) {
            Map<String, Integer> indexMap = createOrGetIndexMap();
            int accountIndex = indexMap.get("Account");
            Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
            if (accountCell.getUserObject().getMemberFromUserObject() == null || accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                return new ArrayList<>(2);
            }

            Object membid = accountCell.getUserObject("membid");
            if (membid == null) {
                return new ArrayList<>(2);
            }
            Long accId = Long.valueOf(membid.toString());
            return getAccountDimValMapWithCache(accId, dimnumber);

        }
        return new ArrayList<>(2);
    }


    /**
     * 关闭之后的回调方法
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Sends each closed child form to its handler by action id after the permission check. A
        // layout result resets the cache and rebuilds the page. "cellF7" writes the chosen member
        // id into the selected cell and runs the resolution chain. Formula results into mapped
        // columns go through dealFormulaCell, and other columns get the formula directly. A
        // "dim_setting" result rebuilds the layout and refreshes the display.
        String actionId = closedCallBackEvent.getActionId();
        checkPerm(actionId);
        super.closedCallBack(closedCallBackEvent);
        if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (closedCallBackEvent.getReturnData() != null) {
                getPageCache().remove(KEY_SPREAD_MODEL);
                getRptAdjustTemplateModel().setData(null);
                getRptAdjustTemplateModel().setSpreadJson(null);
                spread = null;
                initPage();
            }
        } else if ("cellF7".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();
            Cell cell = getEffectiveSheet().getCell(row, col);
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            // The id is set as the cell's input text, so handleUpdateValueEvent resolves it like
            // typed input before the account-driven updates run.
            cell.setValue(result.get("id").toString());
            handleUpdateValueEvent(cell);
            afterF7ValueChanged(cell);
            doAfterSpreadEventHandle(false);
        } else if ("selectFormula".equals(actionId) || "setFormula".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                int row = getSpreadSelector().getStartRow();
                int col = getSpreadSelector().getStartCol();
                String formula = closedCallBackEvent.getReturnData().toString();
                if (createOrGetIndexMap().containsValue(col)) {
                    Cell formulaCell = getEffectiveSheet().getCell(row, col);
                    formulaCell.setFormula(formula);
                    dealFormulaCell(formulaCell);
                } else {
                    getAdjustSheetHandler().setFormula(row, col, formula);
                }
                doAfterSpreadEventHandle(false);
            }
        } else if ("dim_setting".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                dealDimSetting(closedCallBackEvent);
                // The call with null loads the saved show-name and show-number flags for the
                // display pass, and the second call then applies locks and permissions.
                refreshSheetStyle(null);
                refreshSheetStyle();
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "Yes" triggers the save button path and then preSaveClose; "No" closes the page without
        // saving.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 实际上就是Yes 保存
                ItemClickEvent itemClickEvent = new ItemClickEvent(getView().getControl("toolbarap"), "btn_save", null);
                itemClick(itemClickEvent);
                preSaveClose();
            } else {
                getView().close();
            }
        }

    }


    /**
     * 保存之后执行关闭需要执行两次才能关闭。
     */
    private void preSaveClose() {
        // The first call within a ThreadCache scope only sets a marker, and a second call finds
        // the marker and closes the view.
        if (ThreadCache.exists("templateEditSaveClose")) {
            getView().close();
        } else {
            ThreadCache.put("templateEditSaveClose", 1);
        }
    }


    /**
     * Sends every non-empty cell below the header to the client again. Member cells show
     * "name|number", or only the name or only the number, according to the spread style flags; a
     * missing flag counts as true. For example, show-name false and show-number true gives the
     * number only, while both false keeps "name|number". This reads the field directly, so the
     * model must already be loaded.
     */
    private void refreshSheetStyle(Map<String, Object> reData) {
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Map<String, Object> spreadStyleMap = new HashMap<>(10);
        QFilter modelQFilter = new QFilter("model", "=", rptAdjustTemplateModel.getModelId());
        if (reData != null) {
            spreadStyleMap = reData;
        } else {
            String selectFields = "id, dimension, dimension.number, dimension.membermodel, dimension.fieldmapped, dimension.name, isshowname, isshownumber, model, pagenumber";
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", selectFields, new QFilter[]{modelQFilter}, null);
            for (DynamicObject spreadStyle : spreadStyles) {
                spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshowname", spreadStyle.getBoolean("isshowname"));
                spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshownumber", spreadStyle.getBoolean("isshownumber"));
            }
        }
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            for (int col = 0; col < sheet.getMaxColumnCount(); col++) {

                Cell cell = sheet.getCell(row, col);
                if (cell.getValue() != null) {
                    UserObject userObject = cell.getUserObject();
                    List<IDimMember> memberFromUserObject = userObject.getMemberFromUserObject();
                    Object showValue = cell.getValue();
                    if (memberFromUserObject != null && memberFromUserObject.size() > 0) {
                        IDimMember iDimMember = memberFromUserObject.get(0);
                        IDimension dimension = iDimMember.getDimension();
                        String number = dimension.getNumber();
                        String showString = iDimMember.getName() + "|" + iDimMember.getNumber();
                        Object showname = spreadStyleMap.get(number + "isshowname");
                        boolean isshowname = true;
                        if (showname != null) {
                            isshowname = (Boolean) spreadStyleMap.get(number + "isshowname");
                        }
                        Object shownumber = spreadStyleMap.get(number + "isshownumber");
                        boolean isshownumber = true;
                        if (shownumber != null) {
                            isshownumber = (Boolean) spreadStyleMap.get(number + "isshownumber");
                        }
                        if (!isshowname || !isshownumber) {
                            if (isshowname) {
                                showString = iDimMember.getName();
                            } else if (isshownumber) {
                                showString = iDimMember.getNumber();
                            }
                        }
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showString));
                    } else {
                        cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showValue));
                    }
                }
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), cellValues);
    }

    /**
     * Applies menu limits, permissions and locks. The index map is cleared so it is rebuilt from
     * the current sheet. The data permission is computed first, because setOperationPerm and
     * getOperationPerm depend on it. An editable template with status "0" has its sheet and
     * toolbar unlocked and its bottom panel shown, otherwise both are locked and the panel is
     * hidden. The header row is locked in both cases.
     */
    private void refreshSheetStyle() {
        hideContextMenuItems();

        indexMap = null;
        refreshAdjustDataPermStyle();

        setOperationPerm(PermEnum.READWRITE.getValue() == getDataPerm() && getAdjustPermClassStyle());

        AdjustShowStyleController.refreshPaperTemplateEditStyle(getView(), getOperationPerm(), getRptAdjustTemplateModel());
        // 单元格的样式需要根据是否有权限进行判定。
        if (getOperationPerm() && "0".equals(getRptAdjustTemplateModel().getStatus())) {
            SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), SPREAD_KEY, Collections.singletonList(getEffectiveSheet().getSheetName()));
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), SPREAD_KEY, false);
            getAdjustSheetHandler().setCellLock(0, 1, 0, createOrGetIndexMap().size() + 1);
            //单据状态开启的时处理维度列单元格页面显示
            getEffectiveSheet().iteratorRangeCells(1, getEffectiveSheet().getMaxRowCount(), 0, getAdjustSheetHandler().getCurrentMaxCol(), false, this::handleDimCellShowStyle);
            setReportPanel(false);
        } else {
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), SPREAD_KEY, Collections.singletonList(getEffectiveSheet().getSheetName()));
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), SPREAD_KEY, true);
            setReportPanel(true);

        }
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), SPREAD_KEY, true, 0, 0, 1, getEffectiveSheet().getMaxColumnCount());
        doAfterSpreadEventHandle(false);

    }

    /**
     * 根据模板分类和权限类判断操作权限
     */
    private boolean getAdjustPermClassStyle() {

        // 模型全部权限默认改为不受权限模型的控制。
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
        // Users who manage the model always pass. Otherwise a catalog id found under key "1" or
        // "2" of the permission map denies editing. A template without a permission class passes.
        // In all other cases the user's data permission on that class must equal "3".
        if (modelManage) {
            return true;
        }


        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplatecatalog", String.valueOf(getModelId()), String.valueOf(getUserId()));

        // 无权限
        List<Long> noPermIds = map.get("1");
        if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }

        // 只能查看
        List<Long> readOnlyIds = map.get("2");
        if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }

        if (getRptAdjustTemplateModel().getPermClass() == null) {
            return true;
        }
        String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(), ((JSONObject) getRptAdjustTemplateModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
        //只有读写权限才可操作。
        return "3".equals(permission);
    }

    /**
     * 底稿数据权限
     */
    private void refreshAdjustDataPermStyle() {
        // New templates and model managers get read-write. Otherwise the result starts from the
        // header permission and each non-empty row is scanned. A row whose header permission is
        // no-perm, or where any non-Entity spread member is no-perm, has its amount columns masked
        // with asterisks and their formulas removed. A read-only member lowers the result to
        // read-only. The final value is the larger of the two, so a higher PermEnum value is
        // treated as more restrictive.
        if (isAddNew()) {
            setDataPerm(PermEnum.READWRITE.getValue());
            return;
        } else {
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
            if (modelManage) {
                setDataPerm(PermEnum.READWRITE.getValue());
            } else {
                Set<Integer> bigicmalColSet = getBigicmalColSet();
                int comPerm = checkCommDimDataPermStyle();
                int spreadPerm = PermEnum.READWRITE.getValue();
                List<SpreadDimensionEntry> spreadDims = getRptAdjustTemplateModel().getSpreadDimensionEntries();
                int maxRow = getEffectiveSheet().getMaxRowCount();
                for (int row = 1; row <= maxRow; row++) {
                    if (isEmptyRow(row)) {
                        continue;
                    }
                    final int finalRow = row;
                    // When the header permission is no-perm, every non-empty row is masked,
                    // whatever its own members are.
                    if (comPerm == PermEnum.NOPERM.getValue() || spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber())).anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.NOPERM))) {
                        bigicmalColSet.forEach(col -> {
                            getAdjustSheetHandler().setFormula(finalRow, col, null);
                            getAdjustSheetHandler().setCellValue(finalRow, col, "********************************************************************************", true);
                        });
                        spreadPerm = PermEnum.NOPERM.getValue();
                    } else if (spreadPerm == PermEnum.READWRITE.getValue() && spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber())).anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
                        spreadPerm = PermEnum.READONLY.getValue();
                    }
                }
                setDataPerm(Math.max(comPerm, spreadPerm));
            }
        }
        doAfterSpreadEventHandle(false);
    }


    /**
     * Looks up the member in this row's column for the dimension. Members missing from the
     * permission map count as read-write. For example, with map {101: NOPERM} and member 101 in
     * the cell, the check for NOPERM is true.
     */
    private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
        if ("Entity".equals(dimNum)) {
            return true;
        }
        return targetEnum.getValue() == getDimensionNoPermAndRead(dimNum).getOrDefault(LongUtil.toLong((Object) getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")), PermEnum.READWRITE.getValue());
    }

    /**
     * Collects the column indexes whose keys AdjustmentServiceHelper.isBigicmalCol accepts; these
     * are the cells masked for rows without permission.
     */
    private Set<Integer> getBigicmalColSet() {
        return createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
    }

    /**
     * Combines the member permissions of the header dimensions outside noCheckDimSet by taking the
     * largest value. A member without permission stays in its F7 but shows "***" as its number and
     * name.
     */
    private int checkCommDimDataPermStyle() {
        AtomicInteger perm = new AtomicInteger(PermEnum.READWRITE.getValue());
        getRptAdjustTemplateModel().getCommDimensionEntries().forEach(com -> {
            if (!noCheckDimSet.contains(com.getDimension().getNumber())) {
                int dimPerm = getDimensionNoPermAndRead(com.getDimension().getNumber()).getOrDefault(com.getMember().getId(), PermEnum.READWRITE.getValue());
                if (PermEnum.NOPERM.getValue() == dimPerm) {
                    DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
                    memberDyna.set("id", com.getMember().getId());
                    memberDyna.set("number", "***");
                    memberDyna.set("name", "***");
                    getModel().setValue(sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber()), memberDyna);
                }
                perm.set(Math.max(perm.get(), dimPerm));
            }

        });
        return perm.get();
    }


    @Deprecated
    private Map<Long, Integer> getDimensionMemPerm(String dimNum) {
        // Loads member permissions for one dimension and keeps them in ThreadCache under the
        // model, dimension and user.
        return (Map<Long, Integer>) ThreadCache.get(getModelId() + "_" + dimNum + "_" + getUserId(), () -> {
            String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
            long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
            return MemberPermHelper.getMemberPermission(entity, dimId, getModelId());
        });
    }

    private Map<Long, Integer> getDimensionNoPermAndRead(String dimNum) {
        // Maps member id to permission value for the dimension's limited members, using the same
        // model, dimension and user key. The map is loaded once per thread, so checking every row
        // costs one load.
        return (Map<Long, Integer>) ThreadCache.get(getModelId() + "_" + dimNum + "_" + getUserId(), () -> {
            String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
            long dimId = MemberReader.getDimensionIdByNum(getModelId(), dimNum);
            return MemberPermHelper.getNoPermAndReadPermission(entity, dimId, getModelId());
        });
    }

    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // For example, "bcm_accountmembertree" with "Account" gives
        // "bcm_accountmembertree_account"; splitDimNumByF7key and unpackEntityNumber split this
        // back at the last underscore.
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }


    /**
     * 根据选中的cell 执行处理逻辑。
     *
     * @param cell 单元格
     */
    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        // Resolves a changed cell according to its column header. Members are cleared first so an
        // old member does not remain when the new input fails. A header entity sign with the
        // prefix that is not in NOT_DIMENSION means a dimension column and member resolution.
        // Everything else is handled as a plain value. Cells in a column without a header are left
        // as they are.
        cell.clearMembersOfUserObject();
        Cell header = getHeader(cell.getCol());

        if (header == null) {
            return;
        }
        String entitysign = (String) header.getUserObject("entitysign");


        if (!AdjustModelUtil.NOT_DIMENSION.contains(entitysign) && entitysign.startsWith(f7KeyPrefix)) {
            handleUpdateDimensionValueEvent(cell, entitysign, cell.getValue() == null ? null : cell.getValue().toString());
        } else {
            handleUpdateNoDimensionValueEvent(cell, entitysign);
        }

    }

    private String unpackEntityNumber(String f7Key) {
        // For example, "bcm_accountmembertree_account" gives "bcm_accountmembertree".
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }


    /**
     * 处理维度，如果是维度成员直接找到维度成员的ID 这个是选择
     *
     * @param cell       单元格
     * @param entitysign 实体标识
     * @param input      输入值
     */
    protected void handleUpdateDimensionValueEvent(Cell cell, String entitysign, String input) {
        // Header cells are never resolved. Dimensions and user objects are cleared so the cell
        // holds only the outcome of this input. Empty input clears the cell. The Entity column
        // accepts only an organisation scope key, shows its text and keeps the key as "realscope".
        // Other columns go through resolveMemberMsgByInput, where failure clears the cell and
        // success writes the member and counts it in pasteNum.
        if (cell.getRow() == 0) {
            return;
        }
        String dimNumber = getHeader(cell.getCol()).getDimensions().get(0).getNumber();
        cell.getDimensions().clear();
        cell.getUserObject().clear();
        if (StringUtils.isEmpty(input)) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
        } else if ("Entity".equals(dimNumber)) {
            CommonAdjustOrgScopeEnum scope = CommonAdjustOrgScopeEnum.search(input);
            if (scope == null) {
                cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
            } else {
                cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), scope.getText());
                cell.setUserObject("realscope", scope.getKey());
            }
        } else {
            Map<String, Object> memberMap = resolveMemberMsgByInput(input, entitysign, dimNumber, cell.getRow());
            if (memberMap == null) {
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
            } else {
                handleDimCellValueStyle(cell, (Long) memberMap.get("id"));
                pasteNum++;
            }
        }
        // The hook runs whatever the outcome, including when the cell was cleared.
        afterSetSpreadF7Item(cell);

    }

    private void handleDimCellShowStyle(Cell cell) {
        // Only cells that already hold a member id are redrawn. Empty cells and plain-value cells
        // are skipped during the whole-sheet pass.
        if (cell.getUserObject() == null || cell.getUserObject("membid") == null) {
            return;
        }
        long membid = (Long) cell.getUserObject("membid");
        handleDimCellValueStyle(cell, membid);
    }

    /**
     * 处理维度单元格（样式更新）
     *
     * @param cell     单元格
     * @param memberId 成员id
     */
    protected void handleDimCellValueStyle(Cell cell, long memberId) {
        // Writes the member into the cell through a Dimension copy built from the header, and then
        // sets the display text. The show flags are read once per thread for each dimension and
        // model. The default is "name|number". Number-only or name-only display adds a trailing
        // space; for example, show-number only gives "1001 ". Without a style record both flags
        // are false and the default stays.
        IDimension dim = getHeader(cell.getCol()).getDimension(0);
        kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
        dimCopy.setName(dim.getName());
        dimCopy.setNumber(dim.getNumber());
        dimCopy.setShortNumber(dim.getUqCode());
        dimCopy.setMemberEntityNumber(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
        getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, memberId, null);
        Pair<Boolean, Boolean> showPair = (Pair<Boolean, Boolean>) ThreadCache.get(dim.getNumber() + getModelId() + "adjustShowtype", () -> {

            DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle",
                    "isshownumber, isshowname",
                    new QFilter[]{new QFilter("model", "=", getModelId()),
                            new QFilter("dimension.number", "=", dim.getNumber())});
            boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
            boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
            return Pair.onePair(isshownumber, isshowname);
        });

        getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
        if (showPair.p1 && !showPair.p2) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getUserObject("membnumber") + " ");
        } else if (showPair.p2 && !showPair.p1) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getUserObject("membname") + " ");
        }
    }

    /**
     * 解析输入的值。
     *
     * @param input 输入号
     */
    private Map<String, Object> resolveMemberMsgByInput(String input, String entitysign, String dimNumber, int row) {
        // Runs a chain of filters on the candidates matching the input. Merge node input is
        // searched in the entity tree. The first match is kept for messages. Candidates must pass
        // account validity, must not be labels, and, unless the user manages the model, must be
        // writable. The first survivor then meets dimension rules. Process must be among the open
        // type's numbers, and for RPT also among the leaf or non-leaf subset given by
        // ifProcessOnlyIRpt, which applies no extra limit when null. Currency must be a leaf other
        // than DC or EC. Account must be a leaf with a debit/credit direction, not storage type
        // "1", not text, date or enum data, and not calculation type. Other dimensions must be
        // leaves. Any failure returns null.
        boolean ischeck = true;
        List<Map<String, Object>> resultList = batchGetMsgByInput(input, entitysign.equals("bcm_mergenode") ? "bcm_entitymembertree" : entitysign
                , dimNumber);

        if (resultList == null || resultList.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "RptAdjustTemplateEditPlugin_17", "fi-bcm-formplugin"), dimNumber, input));
            return null;
        }

        Map<String, Object> dimmember = resultList.get(0);
        resultList = resultList.stream().filter(member -> checkAccountDimVal(row, dimNumber, member.get("id"))).collect(Collectors.toList());
        if (resultList.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "RptAdjustTemplateEditPlugin_18", "fi-bcm-formplugin"), dimNumber, (dimmember.get("number") + "|" + dimmember.get("name"))));
            return null;
        }
        resultList = resultList.stream().filter(member -> checkDimMemberStoragetype(dimNumber, (String) member.get("number"))).collect(Collectors.toList());
        if (resultList.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。", "RptAdjustTemplateEditPlugin_19", "fi-bcm-formplugin"), dimNumber, (dimmember.get("number") + "|" + dimmember.get("name"))));
            return null;
        }
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getRptAdjustTemplateModel().getModelId());
        // 判断成员权限
        if (!modelManage) {
            Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(DimensionServiceHelper.getDimMembEntityNumByDimNum(
                    dimNumber),
                    MemberReader.getDimensionIdByNum(getRptAdjustTemplateModel().getModelId(), dimNumber),
                    getRptAdjustTemplateModel().getModelId());
            resultList.removeIf(member -> !writePermissionIds.contains(LongUtil.toLong(member.get("id"))));
            if (resultList.isEmpty()) {
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "RptAdjustTemplateEditPlugin_20", "fi-bcm-formplugin"), dimNumber, (dimmember.get("number") + "|" + dimmember.get("name"))));
                return null;
            }
        }

        dimmember = resultList.get(0);
        // The candidate map must carry isleaf, because it is unboxed here.
        boolean isleaf = (Boolean) dimmember.get("isleaf");
        String number = dimmember.get("number").toString();
        if ("bcm_processmembertree".equals(entitysign)) {
            String opentype = (String) getFormCustomParam("opentype");
            AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
            if (type.getNumbers().contains(number)) {
                if (type == AdjustTypeEnum.RPT) {
                    Boolean onlyirpt = ifProcessOnlyIRpt(row);
                    if (onlyirpt != null) {
                        if (onlyirpt && AdjustTypeEnum.RPTLEAF.getNumbers().contains(number) || (!onlyirpt && AdjustTypeEnum.RPTNOLEAF.getNumbers().contains(number))) {
                            ischeck = true;
                        } else {
                            ischeck = false;
                        }
                    }
                }
            } else {
                ischeck = false;
            }
        } else if (entitysign.equals("bcm_currencymembertree")) {
            ischeck = (isleaf) && (!number.equalsIgnoreCase("DC")) && (!number.equalsIgnoreCase("EC"));
        } else if (entitysign.equals("bcm_accountmembertree")) {
            // The account checks do not stop at the first failure, so every failing rule adds its
            // own message for the row.
            if (!isleaf) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。", "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", dimNumber));

            }
            if (DrCRDirectEnum.NONE.getOIndex().equals(dimmember.get("drcrdirect"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
            }
            if ("1".equals(dimmember.get("storagetype"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。", "RptAdjustTemplateEditPlugin_22", "fi-bcm-formplugin", dimmember == null ? "" : dimmember.get("number")));
            }
            if (DataTypeEnum.TXT.index.equals(dimmember.get("datatype")) || DataTypeEnum.DATETP.index.equals(dimmember.get("datatype")) ||
                    DataTypeEnum.ENUMTP.index.equals(dimmember.get("datatype"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"), dimmember.get("number"), DataTypeEnum.getDataTypeEnumByIndex((dimmember.get("datatype").toString())).getName()));
            }
            IDNumberTreeNode accNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Account", dimmember.get("number").toString());
            if ((Boolean) accNode.getProperty("iscaltype")) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin"), dimmember.get("number"), ResManager.loadKDString("计算类", "RptAdjustTemplateEditPlugin_46", "fi-bcm-formplugin")));
            }
        } else if (!isleaf) {
            ischeck = false;
            getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。", "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", dimNumber));

        }

        return ischeck ? dimmember : null;
    }


    private boolean checkDimMemberStoragetype(String dimNumber, String number) {
        String modelNum = MemberReader.findModelNumberById(getRptAdjustTemplateModel().getModelId());
        IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
        // Members that cannot be found pass this check, so only a member that is found and is a
        // label is rejected.
        return (IDNumberTreeNode.NotFoundTreeNode.equals(tree)) || tree.getStorageType() != StorageTypeEnum.LABEL;
    }


    private boolean checkAccountDimVal(int row, String dimNumber, Object memeberid) {
        // An empty list means the row's account sets no limit, so every candidate passes.
        List<Long> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
        return dimValList.isEmpty() || dimValList.contains(memeberid);
    }


    /**
     * 设置非维度或者其他特殊的列的处理
     *
     * @param cell       单元格
     * @param entitysign 实体标识
     */
    protected void handleUpdateNoDimensionValueEvent(Cell cell, String entitysign) {

        // Handles cells outside dimension columns. A null value clears both value and formula.
        // Debit and credit cells with a formula are left alone, otherwise the value is converted
        // to a BigDecimal, a tip is shown when conversion fails, and the result is stored without
        // a formula. The group number must be at most six digits and loses its leading zeros, so
        // "007" becomes "7"; "1234567" or "A1" is reported and cleared. Other columns keep the
        // value as it is.
        if (cell == null) {
            return;
        }
        if (cell.getValue() == null) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
        } else if (entitysign.startsWith("credit") || entitysign.startsWith("debit")) {
            if (cell.hasFormula()) {
                return;
            }
            BigDecimal realValue = InvestUtils.convertToBigDecimal(cell.getValue());
            if (realValue == null) {
                getView().showTipNotification(ResManager.loadKDString("请填入合法的数值。", "RptAdjustTemplateEditPlugin_24", "fi-bcm-formplugin"));
            }
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), realValue);
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
        } else if ("groupnum".equals(entitysign)) {
            if (cell.getValue() != null && cell.getValue().toString().matches("^[0-9]{0,6}$")) {
                String value = cell.getValue().toString().startsWith("0") ? String.valueOf(Integer.parseInt(cell.getValue().toString())) : cell.getValue().toString();
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), value);
            } else {
                getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("分组号不符合要求，请按照正确格式；长度不超过6位的数值；如：1,2,3,4,5..。", "RptAdjustTemplateEditPlugin_25", "fi-bcm-formplugin"));
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
            }
        } else {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        }
    }

    /**
     * Data rows can be edited only when every header dimension except Year, Scenario and Period
     * has a member. The tip names the first one missing, and isCanAddTipNotification shows it once
     * per dimension within a ThreadCache scope.
     */
    protected boolean checkIfSpreadCanBeInput(int row) {
        for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
            if ("Year".equals(com.getDimension().getNumber()) || "Scenario".equals(com.getDimension().getNumber())
                    || "Period".equals(com.getDimension().getNumber())) {
                continue;
            }
            if (com.getMember() == null && row > 0) {
                if (isCanAddTipNotification(com.getNumber())) {
                    getView().showTipNotification(String.format("%1$s%2$s%3$s",
                            ResManager.loadKDString("请先给通用维度 ", "RptAdjustTemplateEditPlugin_26", "fi-bcm-formplugin"),
                            com.getDimension().getName(),
                            ResManager.loadKDString(" 选择成员。", "RptAdjustTemplateEditPlugin_27", "fi-bcm-formplugin")));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only on the first call for a key within a ThreadCache scope, so repeated checks
     * during one batch do not pile up tips.
     */
    private boolean isCanAddTipNotification(String key) {
        if (ThreadCache.exists(key)) {
            return false;
        }
        ThreadCache.put(key, 1);
        return true;
    }


    /**
     * 处理f7帮助的选择
     *
     * @param arg f7回填参数
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // The filled-back number becomes the cell's input and is resolved like typed text. The
        // commands are then sent to the client.
        int row = arg.getR();
        int col = arg.getC();
        Cell cell = getEffectiveSheet().getCell(row, col);
        cell.setValue(arg.getNumber());
        handleUpdateValueEvent(cell);
        afterSetSpreadF7Item(cell);
        doAfterSpreadEventHandle(false);
    }

    /**
     * Empty hook for subclasses. After an F7 fill-back it runs twice: once inside
     * handleUpdateDimensionValueEvent and once from setSpreadF7Item.
     */
    protected void afterSetSpreadF7Item(Cell cellD) {

    }

    protected void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 下面两个函数是虚拟容器的ID和要显示的体
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        // 复用缓存的页面ID
        formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_adjusttemplate_tmp", true));
        formShowParameter.setCustomParam("frompage", "bcm_adjustpapertempedit");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("model", getRptAdjustTemplateModel().getModelId());
        //不显示组织页签
        formShowParameter.setCustomParam("notshoworgtab", false);
        //跨期分录传参
        formShowParameter.setCustomParam("iscross", true);
        getView().showForm(formShowParameter);
    }


    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
        // Callers use p1 to decide whether a dimension goes to the header or is hidden there, and
        // p2 as the default member id.
        return AdjustmentServiceHelper.getUserDefineDimSet(getRptAdjustTemplateModel().getModelId(), dimNum, getRptAdjustTemplateModel().getPermClass());
    }

    private String splitDimNumByF7key(String f7key) {
        // For example, "bcm_entitymembertree_entity" gives "entity", which callers compare without
        // case or through the lower-cased F7 map.
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }


    private List<String> getLockedF7() {
        String process = getRptAdjustTemplateModel().getProcess();
        // Templates of the listed processes also lock the currency F7. The names are lower case
        // because addF7Items compares them with lower-cased dimension numbers.
        boolean isLockCurrency = "ERAdj".equals(process)
                || "ADJ".equals(process)
                || "EJE".equals(process)
                || "CADJ".equals(process)
                || "EICA".equals(process)
                || "EIT".equals(process)
                || "EOE".equals(process)
                || "ECF".equals(process)
                || "EOther".equals(process)
                || "DADJ".equals(process)
                || "DEJE".equals(process)
                || "CCADJ".equals(process);

        if (isLockCurrency) {
            return Arrays.asList("scenario", "year", "period", "process", "currency");
        } else {
            return Arrays.asList("scenario", "year", "period", "process");
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // The mutex is requested only after binding, and only when a template model exists.
        super.afterBindData(e);
        if (getRptAdjustTemplateModel() == null) {
            return;
        }
        requestMutexLock();
    }

    @Override
    public Map<String, Integer> getButtonsPerm(String... buttons) {

        // Users with root permission on the model get an empty map, and callers read a missing
        // button as allowed through getOrDefault(..., 1).
        if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
            return Collections.emptyMap();
        }
        Map<String, Integer> base = getButtonsPermByPage("bcm_adjustpapertempedit", buttons);
        if (base == null) {
            base = Collections.emptyMap();
        }

        return base;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A template with status "0" and unsaved changes asks to save when the user may save. The
        // modified flag is cleared before asking, so the next close attempt after the answer does
        // not ask again. The close is cancelled, and confirmCallBack then saves or closes. In
        // every other case the mutex is released here.
        super.beforeClosed(e);
        if (getRptAdjustTemplateModel() == null) {
            return;
        }
        if ("0".equals(getRptAdjustTemplateModel().getStatus()) && isModifyStatus()) {

            boolean hasSavePerm = getOperationPerm() && getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;

            if (hasSavePerm) {
                setModifyStatus(false);
                getView().showConfirm(ResManager.loadKDString("底稿发生了变化，是否进行保存？", "RptAdjustTemplateEditPlugin_28", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("save_comfirm", this));
                e.setCancel(true);
            } else {
                releaseMutexLock();
            }
        } else {
            releaseMutexLock();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // The lock is also released when the page is freed without a normal close.
        releaseMutexLock();
    }

    /**
     * 申请互斥锁, 如果已被锁定提示相关信息
     */
    private void requestMutexLock() {

        // New templates and those without an id are not locked. When the lock is refused and
        // another user holds it, a tip naming that user is shown for 3000 ms. Editing is not
        // blocked here.
        if (isAddNew()) {
            return;
        }
        Long id = getRptAdjustTemplateModel().getId();
        if (id == null || id == 0L) {
            return;
        }
        boolean mutex = MutexServiceHelper.request(id.toString(), "bcm_adjustpapertempedit", ResManager.loadKDString("修改", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin"));
        if (!mutex) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit", ResManager.loadKDString("修改", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin"));

            if (lockInfo != null && lockInfo.get("userid") != null && !lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                //锁定提示：{0} 已被 {1} 锁定，如需修改请到系统管理-网络互斥中解锁
                getView().showTipNotification(String.format("%1$s%2$s%3$s%4$s", getRptAdjustTemplateModel().getNumber(), ResManager.loadKDString("已被", "RptAdjustTemplateEditPlugin_30", "fi-bcm-formplugin"), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")), ResManager.loadKDString("锁定，如需修改请到系统管理-网络互斥中解锁。", "RptAdjustTemplateEditPlugin_31", "fi-bcm-formplugin")),
                        3000);
            }
        }
    }

    /**
     * 释放互斥锁
     */
    protected void releaseMutexLock() {
        // Only the user who holds the lock releases it, so closing a page that never got the lock
        // leaves the holder's lock in place.
        Long id = getRptAdjustTemplateModel().getId();
        // 模板id为零时未加锁，无需释放
        if (id == 0L) {
            return;
        }
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit", ResManager.loadKDString("修改", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin"));

        if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
            MutexServiceHelper.release(id.toString(), "bcm_adjustpapertempedit", ResManager.loadKDString("修改", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The permission class F7 is limited to classes of the model given in KEY_MODEL_ID.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_addentry":
                CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "getEntry");
                sendMsg(getView(), com);
                refreshSheetStyle();
                break;
            case "btn_save":
                invokeSaveEvent();
                break;
            case "btn_layout":
                openDimSettingPage();
                break;
            case "btn_enable":
                actionEnable(true);
                break;
            case "btn_disable":
                actionEnable(false);
                break;
            case "btn_group": {

                List<Integer> list = getSelectRows();
                List<Integer> rowList = list.stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList());
                if (rowList.size() > 0) {
                    int groupMaxNum = getMaxGroupNum();
                    Map<String, Integer> indexmap = createOrGetIndexMap();
                    int groupCol = indexmap.get("groupnum");
                    setGroupCellValue(rowList, groupCol, groupMaxNum + "");
                    doAfterSpreadEventHandle(Boolean.FALSE);
                    getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "RptAdjustTemplateEditPlugin_32", "fi-bcm-formplugin"));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择有效数据区域。", "RptAdjustTemplateEditPlugin_33", "fi-bcm-formplugin"));
                }
                break;
            }
            case "btn_cleargroup": {
                clearGroupNum(getSelectRows());
                break;
            }
            case "btn_clearallgroup": {
                List<Integer> allList = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
                for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
                    allList.add(i);
                }
                clearGroupNum(allList);
            }
            default:
                break;
        }


    }

    /**
     * 获取下一个分组号
     */
    private int getMaxGroupNum() {
        //处理分组号
        Map<String, Integer> indexmap = createOrGetIndexMap();
        // 分组号列
        int groupCol = indexmap.get("groupnum");
        // Scans every data row of the group column and returns one more than the largest number
        // found. For example, values 2 and 5 give 6, and a column with no numbers gives 1.
        int maxGroupNum = 0;
        Sheet sheet = getEffectiveSheet();
        for (int i = 1; i < sheet.getMaxRowCount(); i++) {
            Cell cell = sheet.getCell(i, groupCol);
            if (cell.getValue() != null) {
                String groupNumStr = cell.getValue().toString();
                if (!StringUtils.isEmpty(groupNumStr)) {
                    int groupNum = Integer.parseInt(groupNumStr);
                    if (groupNum > maxGroupNum) {
                        maxGroupNum = groupNum;
                    }
                }
            }
        }
        return maxGroupNum + 1;
    }


    /**
     * 清理分组号
     */
    private void clearGroupNum(List<Integer> list) {
        // Clears the sheet cells and sends all updates to the client in one batch. The spread
        // model is then cached. The modified flag is not set by this method.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        Map<String, Integer> indexmap = createOrGetIndexMap();
        // 分组号列
        int groupCol = indexmap.get("groupnum");
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
        for (int i : list) {
            Cell cell = sheet.getCell(i, groupCol);
            cell.setValue(null);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, cellValues);
        cacheSpreadModel();
        getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。", "RptAdjustTemplateEditPlugin_34", "fi-bcm-formplugin"));
    }


    private void actionEnable(boolean status) {
        // Refuses while there are unsaved changes, because the stored record is changed directly
        // rather than through actionSave. After saving status "1" or "0", the model is updated and
        // styles refreshed (status "0" unlocks editing). The distribution cache for the model and
        // scenario is cleared so it is rebuilt with the new status.
        if (isModifyStatus()) {
            getView().showTipNotification(ResManager.loadKDString("底稿发生了变化，需先保存。", "RptAdjustTemplateEditPlugin_35", "fi-bcm-formplugin"),
                    3000);
            return;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(getRptAdjustTemplateModel().getId(), "bcm_papertemplate");
        dy.set("status", status ? "1" : "0");
        dy.set("modifytime", TimeServiceHelper.now());
        dy.set("modifier", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{dy});
        String msg = status ?
                ResManager.loadKDString("启用成功。", "RptAdjustTemplateEditPlugin_36", "fi-bcm-formplugin") :
                ResManager.loadKDString("禁用成功。", "RptAdjustTemplateEditPlugin_37", "fi-bcm-formplugin");
        getView().showSuccessNotification(msg);
        getRptAdjustTemplateModel().setStatus(status ? "1" : "0");
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        refreshSheetStyle();
        setModifyStatus(false);
        AdjustTemplateHelper.clearDistributeMapFromAllCache(getModelId(), getRptAdjustTemplateModel().getScenarioId());
    }


    /**
     * 打开页面布局设置页。
     */
    private void openDimSettingPage() {
        // The layout page gets the serialized model and the current cached spread, and its result
        // returns under "dim_setting".
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        param.getOpenStyle().setShowType(ShowType.Modal);
        RptAdjustTemplateModel adjustModel = getRptAdjustTemplateModel();

        param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustTemplateEditPlugin_38", "fi-bcm-formplugin"));
        param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        param.setCustomParam("yearNum", null);
        param.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", null);
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        String openType = (String) getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }


    /**
     * 处理页面布局返回的信息。
     *
     * @param evt 关闭回调事件
     */
    private void dealDimSetting(ClosedCallBackEvent evt) {
        // A "DIM_SETTING" marker stays in the page cache only while the sheet is rebuilt.
        if (evt.getReturnData() != null) {
            getPageCache().put("DIM_SETTING", "dimsetting");
            RptAdjustTemplateModel oldAdjustModel = getRptAdjustTemplateModel();
            Sheet oldSheet = getEffectiveSheet();
            batchLoadAfterDimSettingSheet(oldAdjustModel, oldSheet, (RptAdjustTemplateModel) evt.getReturnData());
            // 显示底稿
            showFromView("bottom_template", "bcm_adjusttemplate_tmp");
            getPageCache().remove("DIM_SETTING");
        }
    }

    /**
     * Moves the data of the old layout into the new one. Old header members are kept by dimension
     * number, and the merge node by its own key. Rows that held data are added to the effect rows.
     * The new model, with JSON and data cleared, replaces the current one, and the page is
     * rebuilt. For each row and each new column, a dimension that was in the header now gets its
     * old header member in every row that held data. Otherwise an old cell value is copied, a
     * value with formula keeps the formula, and anything else is cleared. For example, if Account
     * was a header member 2001, each former data row gets 2001 in the new Account column.
     */
    protected void batchLoadAfterDimSettingSheet(RptAdjustTemplateModel oldAdjustModel, Sheet oldSheet, RptAdjustTemplateModel newAdjustModel) {
        Map<String, Long> oldComMap = new HashMap<>(16);
        oldAdjustModel.getCommDimensionEntries().stream().forEach(p -> {
            oldComMap.put(p.getNumber().equals("bcm_mergenode") ? "bcm_mergenode" : p.getDimension().getNumber(),
                    p.getMember() == null ? 0L : p.getMember().getId());
        });
        int maxRow = oldSheet.getMaxRowCount();
        List<Integer> effectRows = getEffectRows();
        for (int i = 1; i <= maxRow; i++) {
            if (isEmptyRow(i)) {
                continue;
            }
            effectRows.add(i);
        }
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        rptAdjustTemplateModel = newAdjustModel;
        spread = null;
        indexMap = null;
        getPageCache().remove(KEY_SPREAD_MODEL);
        initPage();
        // Both sheets are scanned to the larger row count, so old rows beyond the new sheet's size
        // are still carried over.
        maxRow = Math.max(maxRow, getEffectiveSheet().getMaxRowCount());
        LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(oldSheet, true);
        indexMap = createOrGetIndexMap();
        Map<String, Integer> oldIndexMap = AdjustModelUtil.createOrGetIndexMap(oldSheet);
        // Currency is removed from the old index, so old currency cells are never copied into the
        // new layout.
        oldIndexMap.remove("Currency");
        // The linked set keeps merge node, Entity and Account first and ignores repeats from the
        // index map, so those columns are handled before the others.
        Set<String> newCol = new LinkedHashSet<>(16);
        if (indexMap.containsKey("bcm_mergenode")) {
            newCol.add("bcm_mergenode");
        }
        newCol.add("Entity");
        newCol.add("Account");
        newCol.addAll(indexMap.keySet());

        for (int row = 1; row <= maxRow; row++) {
            for (String col : newCol) {
                if ("Currency".equals(col)) {
                    continue;
                }
                Cell cell = getEffectiveSheet().getCell(row, indexMap.get(col));
                if (effectRows.contains(row) && oldComMap.containsKey(col)) {
                    cell.setValue(oldComMap.get(col));
                } else if (entryList.containsKey(row + "") && oldIndexMap.containsKey(col)) {
                    if (entryList.get(row + "").get(col) instanceof BigDecimal) {
                        AdjustModelUtil.setBigDecimalValue(cell, (BigDecimal) entryList.get(row + "").get(col));
                    } else if (entryList.get(row + "").get(col) instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) entryList.get(row + "").get(col);
                        cell.setValue(map.get("value"));
                        if (map.get("formula") != null) {
                            getAdjustSheetHandler().setFormula(row, indexMap.get(col), map.get("formula").toString());
                        }
                    } else {
                        cell.setValue(entryList.get(row + "").get(col));
                    }
                } else {
                    cell.setValue(null);
                }
                //重新设置groupnum，dseq，entrysource的值
                if ("groupnum".equals(col) || "dseq".equals(col) || "entrysource".equals(col)) {
                    mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(
                            cell.getRow(), cell.getCol(), cell.getValue())));
                } else {
                    handleCellChainEnvent(cell);
                }
            }

        }
        doAfterSpreadEventHandle(false);
        Optional<CommDimensionEntry> op = rptAdjustTemplateModel.getCommDimensionEntries().stream()
                .filter(comEntry -> comEntry.getNumber().equals("bcm_mergenode"))
                .findFirst();
        // When the new layout's merge node member differs from the model's merge id, both the
        // model and the entity field are updated to match.
        if (op.isPresent() && rptAdjustTemplateModel.getMergeId() != op.get().getMember().getId()) {
            rptAdjustTemplateModel.setMergeId(op.get().getMember().getId());
            getModel().setValue(ENTITY, op.get().getMember().getId());
        }
        cacheAdjustPaperTemplateModel(newAdjustModel);
        cacheSpreadModel();
    }

    protected List<Integer> getEffectRows() {
        // No cached value gives a new empty list. Otherwise the cached list is deserialized, and
        // batchLoadAfterDimSettingSheet adds rows to it.
        String cache = getPageCache().get(key_effectRow);
        if (StringUtils.isEmpty(cache)) {
            return new ArrayList<>(10);
        }
        return (List<Integer>) deSerializedBytes(cache);
    }

    /**
     * 获取修改状态。
     */
    protected boolean isModifyStatus() {
        // The flag lives in the page cache as "1" and is absent when there are no changes.
        return "1".equals(getPageCache().get("modifyStatus"));
    }

    /**
     * 设置修改状态
     *
     * @param isModifyStatus 是否发生了修改
     */
    protected void setModifyStatus(boolean isModifyStatus) {
        // When the page was opened with nopermModify "true", every call also hides the editing
        // buttons, so they stay hidden after any change.
        if (isModifyStatus) {
            getPageCache().put("modifyStatus", "1");
        } else {
            getPageCache().remove("modifyStatus");
        }

        if (Objects.equals(getView().getFormShowParameter().getCustomParam("nopermModify"), "true")) {
            getView().setVisible(false, "btn_addentry", "btn_save", "btn_layout",
                    "btn_enable", "btn_disable");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Marks the data changed and keeps the model in step with the form. A change to a dynamic
        // F7 sets the member of the matching header dimension, and clearing the field clears the
        // member. Number and name are copied into the model. Any property change sets the modified
        // flag.
        super.propertyChanged(e);
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();

        if (changesign.startsWith(f7KeyPrefix)) {
            String number = splitDimNumByF7key(changesign);
            for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
                if (!com.getDimension().getNumber().equalsIgnoreCase(number)) {
                    continue;
                }
                DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
                Member member = null;
                if (temp != null) {
                    member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
                    member.setDimension(com.getDimension());
                }
                com.setMember(member);
                break;
            }
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());

        } else if ("number".equals(changesign)) {
            getRptAdjustTemplateModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("name".equals(changesign)) {
            getRptAdjustTemplateModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        }
        setModifyStatus(true);
    }

    @Override
    public long getModelId() {
        // Falls back to the KEY_MODEL_ID parameter when the base class has no model. The value is
        // also written into a "model" field when one exists, so later calls find it. Returns 0
        // when neither source has a model.
        Long modelId = super.getModelId();
        if (modelId == null || modelId == 0L) {
            modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            if (modelId != null && modelId != 0L && getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
                this.getModel().setValue("model", modelId);
            }
        }
        if (modelId == null) {
            return 0L;
        }
        return modelId;
    }

    /**
     * 设置操作权限
     *
     * @param hasPerm 是否有操作权限
     */
    public void setOperationPerm(boolean hasPerm) {
        // Stored as "1" or "0" in the page cache because each request builds a new plugin
        // instance.
        getPageCache().put(OPERATION_PERM_CONTROL, hasPerm ? "1" : "0");
    }

    /**
     * 获取操作权限
     *
     * @return 返回操作权限
     */
    public boolean getOperationPerm() {
        // Both conditions must hold: the data permission is read-write and the operation flag is
        // "1".
        return PermEnum.READWRITE.getValue() == getDataPerm() && "1".equals(getPageCache().get(OPERATION_PERM_CONTROL));
    }

    public void setDataPerm(int dataPerm) {
        getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }

    public int getDataPerm() {
        // A missing cache value counts as read-write.
        String dataPerm = getPageCache().get("DataPermControl");
        return null == dataPerm ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    /**
     * 点击保存按钮
     */
    protected void invokeSaveEvent() {
        // Saving has two phases. After the checks and group-number pre-fill, the client is asked
        // for the spread JSON with callback invokeAction/actionSave, so actionSave runs in a later
        // request with that JSON.
        if (checkActionsave()) {
            preGenerateGroupNum();
            Map<String, String> params = new HashMap<>(16);
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSave");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, params);
        }
    }


    private void preGenerateGroupNum() {
        // Rows that hold data but have no group number all get one shared new number, one more
        // than the largest existing number. This happens only when at least one row already has a
        // group number. For example, groups 1 and 2 with two ungrouped rows give both rows 3; with
        // no grouped row nothing changes.
        Sheet effectiveSheet = getEffectiveSheet();
        int maxRowCount = getEffectiveSheet().getMaxRowCount();
        Map<String, Integer> indexMap = createOrGetIndexMap();
        int groupNumColumn = indexMap.get("groupnum");
        List<Integer> noGroupNums = new ArrayList<>(10);
        int maxGroupNum = 0;
        for (int rowIndex = 1; rowIndex < maxRowCount; rowIndex++) {
            if (!isEmptyRow(rowIndex)) {
                String tempGroupNum = (String) effectiveSheet.getCell(rowIndex, groupNumColumn).getValue();
                if (StringUtils.isEmpty(tempGroupNum)) {
                    noGroupNums.add(rowIndex);
                } else {
                    maxGroupNum = maxGroupNum < Integer.parseInt(tempGroupNum) ? Integer.parseInt(tempGroupNum) : maxGroupNum;
                }
            }
        }
        if (!noGroupNums.isEmpty() && maxGroupNum > 0) {
            setGroupCellValue(noGroupNums, groupNumColumn, ++maxGroupNum + "");
            doAfterSpreadEventHandle(Boolean.FALSE);
        }
    }

    private void setGroupCellValue(List<Integer> group, int groupNumIndex, String s) {
        // Every listed row gets the same group value through the sheet handler, which queues the
        // client update.
        group.forEach(row -> {
            getAdjustSheetHandler().setCellValue(row, groupNumIndex, s);
        });
    }

    private boolean checkActionsave() {
        // Three checks run in order: operation permission, form field validation, and a unique
        // number within the model and template type, excluding this template. A duplicate number
        // throws an error instead of returning false.
        if (!getOperationPerm()) {
            //底稿已启用或不具备修改权限不允许保存。
            getView().showTipNotification(ResManager.loadKDString("已启用或者无权限不可操作。", "RptAdjustTemplateEditPlugin_39", "fi-bcm-formplugin"));
            return false;
        }

        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
        if (showTipMesg.isPresent()) {
            getView().showTipNotification(showTipMesg.get());
            return false;
        }

        QFBuilder qfBuilder = new QFBuilder("id", "!=", getRptAdjustTemplateModel().getId());
        qfBuilder.and("model", "=", getModelId()).and("number", "=", getModel().getValue("number"))
                .add("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if (QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray())) {
            throw new KDBizException(ResManager.loadKDString("编码已存在。", "RptAdjustTemplateEditPlugin_40", "fi-bcm-formplugin"));
        }
        return true;
    }

    @Override
    protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);
        switch (e.getOperationKey()) {
            case "btn_save":
                e.addValidator(new AdjustPaperTemplateCheckValidator());
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(noCheckDimSet));
                break;
            default:
                break;
        }
    }

    protected RptAdjustTemplateModel getRptAdjustTemplateModel() {
        // Without a cached copy, a new empty model is created and cached at once, so later
        // requests read the same instance data.
        if (rptAdjustTemplateModel == null) {
            String serial = getPageCache().get(KEY_RPTADJUST_PARPER_TEMPLATE_MODEL);
            if (serial == null) {
                rptAdjustTemplateModel = new RptAdjustTemplateModel();
                cacheAdjustPaperTemplateModel(rptAdjustTemplateModel);
            } else {
                rptAdjustTemplateModel = (RptAdjustTemplateModel) deSerializedBytes(serial);
            }
        }
        return rptAdjustTemplateModel;
    }

    protected void cacheAdjustPaperTemplateModel(RptAdjustTemplateModel model) {
        // Stores the model in serialized form; every change to the model must end with this call
        // to survive the request.
        getPageCache().put(KEY_RPTADJUST_PARPER_TEMPLATE_MODEL, toByteSerialized(model));
    }

    protected boolean isEmptyRow(int rowIndex) {
        // A row is empty only when no dimension column holds a member and both debit and credit
        // are null. For example, a row with only description text counts as empty.
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    protected boolean isEmpty4DimensionCol(int rowIndex) {
        // Any dimension column holding at least one member makes the row non-empty.
        List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();

        for (int j = 0; j < hasEntityCol.size(); j++) {
            int col = hasEntityCol.get(j);
            Cell cell = effectiveSheet.getCell(rowIndex, col);
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }
        }

        return true;
    }

    protected boolean isEmpty4Value(int rowIndex) {
        // Returns true only when both the debit cell and the credit cell have a null value; a zero
        // amount counts as filled.
        Boolean isCheck = true;
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int indexDebit = indexmap.get("debit");
        int indexCredit = indexmap.get("credit");
        Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
        Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
        if (isCheck && debit.getValue() == null && credit.getValue() == null) {
            isCheck = true;
        } else {
            isCheck = false;
        }
        return isCheck;
    }


    public void actionSave(String spreadJson) {
        // Copies the header fields into the model. Missing header members are filled with empty
        // Member objects so genDynamicObject has one for each dimension. The record is built with
        // the client spread JSON, the serialized sheet data, the permission class and the control
        // enum fields. Inside the transaction an unsaved template gets a new id, creator, create
        // time and group equal to its id. Any failure rolls back and is raised again as a
        // KDBizException. Afterwards the modified flag is cleared and the model is cached with its
        // id.
        getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(getValue("journaltype").toString()));
        getRptAdjustTemplateModel().setName(getValue("name").toString());
        getRptAdjustTemplateModel().setNumber(getValue("number").toString());
        if (getValue("description") != null) {
            getRptAdjustTemplateModel().setDescription(getValue("description").toString());
        }
        RptAdjustTemplateModel rptAdjustTemplateModel = getRptAdjustTemplateModel();
        rptAdjustTemplateModel.getCommDimensionEntries().stream().filter(e -> e.getMember() == null).forEach(e -> e.setMember(new Member()));
        DynamicObject dy = rptAdjustTemplateModel.genDynamicObject();
        dy.set("spreadjson", spreadJson);
        dy.set("data", getSpreadModelSerial());
        DynamicObject permclass = (DynamicObject) getModel().getValue("permclass");
        dy.set("permclass", permclass);

        Arrays.stream(AdjustTemplateControlEnum.values()).forEach(e -> dy.set(e.getNumber(), getModel().getValue(e.getNumber())));
        try (TXHandle tx = TX.required()) {
            try {
                // 判断是否存在。
                long id = getRptAdjustTemplateModel().getId();
                if (!QueryServiceHelper.exists("bcm_papertemplate", id)) {
                    id = GlobalIdUtil.genGlobalLongId();
                    getRptAdjustTemplateModel().setId(id);
                    getRptAdjustTemplateModel().setCreatorId(RequestContext.getOrCreate().getCurrUserId());
                    getRptAdjustTemplateModel().setCreateTime(TimeServiceHelper.now());
                    dy.set("id", id);
                    dy.set("creator", getRptAdjustTemplateModel().getCreatorId());
                    dy.set("createtime", getRptAdjustTemplateModel().getCreateTime());
                    dy.set("group", id);
                } else {
                    // An existing record is deleted and then saved again under the same id, so the
                    // whole template is replaced rather than updated field by field.
                    DeleteServiceHelper.delete(dy.getDataEntityType().getName(), new QFilter[]{new QFilter("id", "=", id)});
                }

                dy.set("modifytime", TimeServiceHelper.now());
                dy.set("modifier", RequestContext.getOrCreate().getCurrUserId());
                SaveServiceHelper.save(new DynamicObject[]{dy});
                // 处理权限类。
                PermClassEntityHelper.savePermClassAndLog(dy, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_ADJUST_COMMON_TEMPLATE);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin"));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(e));
            }
        }
        setModifyStatus(false);
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        preSaveClose();
    }

    /**
     * 成员改变过后。需要进行处理。
     *
     * @param newCell 变化后的单元格
     */
    protected void afterF7ValueChanged(Cell newCell) {
        // Runs after an F7 choice fills a cell: the change is marked, account-driven dimensions
        // are updated, and the commands are sent.
        setModifyStatus(true);
        accDimChanged(newCell);
        doAfterSpreadEventHandle(false);

    }


    private void accDimChanged(Cell newCell) {
        // When the changed cell holds an account, every column whose header dimension that account
        // limits is checked for the same row by updateCell. The spread model is cached and the
        // modified flag set in every case.
        UserObject userObject = newCell.getUserObject();
        String entitysign = (String) userObject.get("entitysign");
        if ("bcm_accountmembertree".equals(entitysign)) {
            Long accId = (Long) userObject.get("membid");
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), getPageCache());
            Sheet sheet = getEffectiveSheet();
            int maxCol = sheet.getMaxColumnCount();
            int row = newCell.getRow();

            for (int col = 0; col < maxCol; col++) {
                Cell headCell = sheet.getCell(0, col);
                String entityId = (String) headCell.getUserObject("entitysign");
                if (entityId == null) {
                    continue;
                }
                List<IDimension> dimensions = headCell.getDimensions();
                if (dimensions != null && dimensions.size() > 0) {
                    IDimension dimension = headCell.getDimension(0);
                    String number = dimension.getNumber();
                    Collection<Long> dimIds = accountDimValMap.get(number);
                    if (dimIds != null) {
                        Cell dimCell = sheet.getCell(row, col);
                        updateCell(dimension, dimCell, entityId, dimIds);
                    }
                }
            }


        }
        cacheSpreadModel();
        setModifyStatus(true);
    }

    private void updateCell(IDimension dimension, Cell cell, String entityId, Collection<Long> dimId) {


        // When exactly one allowed leaf exists, it is filled in automatically. Otherwise the
        // current member is cleared when it is not among the allowed ids. For example, with
        // allowed ids {11, 12} both leaves, nothing is filled, and a current member 13 is removed.
        QFilter idFilter = new QFilter("id", "in", dimId);
        QFilter leafFiler = new QFilter("isleaf", "=", "1");
        DynamicObjectCollection dync = QueryServiceHelper.query(entityId, "id,name,number,isleaf", new QFilter[]{idFilter, leafFiler});
        if (dync.size() == 1) {
            DynamicObject dyn = dync.get(0);
            kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
            dimCopy.setName(dimension.getName());
            dimCopy.setNumber(dimension.getNumber());
            dimCopy.setShortNumber(dimension.getUqCode());
            dimCopy.setMemberEntityNumber(entityId);
            cell.clearMembersOfUserObject();
            cell.getDimensions().clear();
            getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, dyn.getLong("id"), null);
        } else {
            // 当前成员不在科目有效性设置范围内时清空
            if (cell == null || cell.getUserObject() == null) {
                return;
            }
            UserObject userObject = cell.getUserObject();
            Long membid = (Long) userObject.get("membid");
            if (!dimId.contains(membid)) {
                cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                cell.clearMembersOfUserObject();
                cell.getDimensions().clear();
            }
        }
    }

    /**
     * 是否新增
     */
    protected boolean isAddNew() {
        // A template is new only when the form opens in ADDNEW status and no template_id is
        // passed.
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()) && getFormCustomParam("template_id") == null;
    }


    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent evt) {
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The audit trail F7 shows only leaf, non-shared members with datasource 3 of the model.
        // An empty filter list is created first when the event has none.
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
            QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
            qf.and("isleaf", "=", "1");
            qf.and("datasource", "=", "3");
            qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
            if (evt.getCustomQFilters() == null) {
                evt.setCustomQFilters(new ArrayList<>());
            }

            evt.getCustomQFilters().add(qf);

        }

    }

    @Override
    protected ISpreadAction getSpreadDataModelService() {
        // A new SpreadDataModel bound to this plugin is registered as the spread action service in
        // initialize.
        return new SpreadDataModel(this);
    }

    /**
     * 功能：单元格公式设置界面
     *
     * @param row 行
     * @param col 列
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        // Opens the formula editor for one cell. A multi-cell selection is refused. An empty
        // formula opens the picker. An existing formula has invisible characters removed, is
        // parsed, and then opens a matching editor; a parse failure is reported as an error.
        if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单个单元格。", "RptAdjustTemplateEditPlugin_42", "fi-bcm-formplugin"));
            return;
        }

        if (getEffectiveSheet() != null && row >= 0 && col >= 0) {
            Cell cell = getEffectiveSheet().getCell(row, col);
            if (checkCanAddFormula(row, col)) {
                String formula = cell.getFormula();
                if (StringUtils.isEmpty(formula)) {
                    showFormulaList(formula);

                } else {
                    try {
                        // 去除不可见字符后再解析
                        formula = formula.replaceAll("\\p{C}", "");
                        Expression e = ExcelFormulaPaserHelper.parse(formula);
                        openFormulaEdit(e, formula);
                    } catch (Exception ee) {
                        throw new KDBizException(ResManager.loadKDString("公式解析错误。", "RptAdjustTemplateEditPlugin_43", "fi-bcm-formplugin"));
                    }
                }
            }
        }
    }


    private boolean checkCanAddFormula(int row, int col) {
        // A cell with a formula may be edited unless the formula starts with a weave info prefix
        // (unit, date or currency). A cell without a formula is refused when it lies in a mapped
        // column other than debit or credit.
        String formula = getEffectiveSheet().getCell(row, col).getFormula();
        if (formula != null) {
            if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua())
                    || formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                getView().showTipNotification(ResManager.loadKDString("此单元格已包含编制信息，不可添加公式。", "RptAdjustTemplateEditPlugin_44", "fi-bcm-formplugin"));
                return false;
            }
            return true;
        }
        Integer debitIndex = createOrGetIndexMap().get("debit");
        Integer creditIndex = createOrGetIndexMap().get("credit");
        if (debitIndex != col && creditIndex != col && createOrGetIndexMap().containsValue(col)) {
            getView().showTipNotification(ResManager.loadKDString("此单元格，不可添加公式。", "RptAdjustTemplateEditPlugin_45", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 显示公式列表
     */
    public void showFormulaList(String formula) {
        // The picker is limited to formulaNumbers and includes BN. The current formula is passed
        // for editing, and the choice returns as "selectFormula".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("filter", StringUtil.join(formulaNumbers, ","));
        parameter.setCustomParam("containsbn", true);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * 打开公式编辑界面，根据指定的表达式，进行节点自动定位
     *
     * @param e : 表达式
     */
    private void openFormulaEdit(Expression e, String formula) {
        // A function whose name is in the formula configuration opens its own guide page with the
        // formula in lower case, returning as "setFormula". Binary operations, unknown functions
        // and any other expression open the general picker.
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));

            if (exitformula) {
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);
                getView().showForm(parameter);
            } else {
                showFormulaList(formula);
            }

        } else {
            showFormulaList(formula);
        }
    }


    /*
     * 对于底稿模板的时候，他的模型一定是所有的了。
     */
    @Override
    protected DynamicObjectCollection doEntityVersion(String entitysign, Collection<DynamicObject> dys) {
        // Returns all given objects in a new collection without version filtering, so every member
        // version is available to template cells.
        DynamicObjectCollection allData = new DynamicObjectCollection();
        allData.addAll(dys);
        return allData;
    }


    @Override
    protected void doAfterSpreadEventHandle(boolean isPaste) {
        // Sends the queued sheet commands. The page is marked modified only when commands were
        // actually sent, and collected errors are then shown.
        if (getAdjustSheetHandler().invokeCommands()) {
            setModifyStatus(true);
        }
        afterCollectError();
    }

    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        // Row and column insertions or removals that were not cancelled count as changes.
        super.RemoveOrAddRowCol(e);
        if (!e.isCancel()) {
            setModifyStatus(true);
        }
    }
}
