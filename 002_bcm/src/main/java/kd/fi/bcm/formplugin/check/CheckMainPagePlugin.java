package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 内部往来对账
 */
public class CheckMainPagePlugin extends AbstractTemplateBasePlugin implements DynamicPage, HyperLinkClickListener, IListPlugin{

    /**
     * Key inside the saved user-selection config JSON under which the remembered own organizations
     * are stored. setUserSelectF7Value reads it back, and propertyChanged writes it with at most
     * ten entries.
     */
    public static final String MY_ORG_LIST_KEY = "check-myorglist";
    /**
     * Negative operators. For these, setFilter joins the extra number condition with AND, so a row
     * must fail on both name and number; for positive operators it uses OR, so a match on either
     * is enough.
     */
    private static final Set<String> AND_CONDITION_SET = Sets.newHashSet("<>", "not like", "is not null");
    /**
     * Config JSON key for the remembered consolidation scheme. propertyChanged writes it and
     * setUserSelectF7Value passes it to initCslScheme.
     */
    public static final String CHECK_CSLSCHEME = "check-cslscheme";
    /**
     * Key of the spreadsheet control that every SpreadClientInvoker and SpreadEasyInvoker call in
     * the matrix view targets.
     */
    private static String spreadKey = "report";
    private static final String ctl_billlistap = "billlistap";
    /**
     * Order matters: index 0 is scenario, 1 is year and 2 is period. openCheckDetailPage,
     * actionDiffProcess and getCheckEntity read the dimensions by these positions. initialize also
     * makes these three fields leaf-only F7s.
     */
    private final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Page-cache key for the display style of organization and template columns. Its values are
     * "number", "name" or "numbername"; afterCreateNewData sets the default "numbername" and the
     * show-style toolbar buttons switch it.
     */
    private static String SHOW_STYLE = "showstyle";
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";
    private static final String KEY_ADMINUSERBOL = "adminUserBol";
    /**
     * Page-cache keys for template permissions written by initCheckTmplPerm: an
     * id-to-permission-class map plus one JSON id list per class (no permission, read-only,
     * read-write).
     */
    private static final String KEY_ALLCHECKTMPLPERMMAP = "allCheckTmplPermMap";
    private static final String KEY_NOPERMCHECKTMPL = "nopermchecktmpl";
    private static final String KEY_READONLYCHECKTMPL = "readonlychecktmpl";
    private static final String KEY_READWRITEHECKTMPL = "readwritechecktmpl";
    /**
     * Set to "true" by cacheOrgPerms when the current model is in the user's limited model list.
     * getOrgMemberPerm then grants read-write without looking at member permissions.
     */
    private static final String KEY_ISROOT = "isroot";
    /**
     * Page-cache keys for organization permissions: KEY_PERMMAP holds member id to PermEnum value,
     * and KEY_PERMCLASSORG holds member id to permission-class value. Both are passed on to the
     * detail page.
     */
    private static final String KEY_PERMMAP = "permMap";
    private static final String KEY_PERMCLASSORG = "permclassorg";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String NUMBER = "number";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckMainPagePlugin.class);
    
    /**
     * Registers scenario, year and period as single-member F7s restricted to leaf members before
     * the base plugin's own initialisation runs.
     */
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16); 
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        bcmInit();
    }
    
    /**
     * Wires every listener the page relies on. The org text fields open the multi-member selector
     * on click, the toolbar goes to itemClick, and the currency F7 is filtered in beforeF7Select.
     * On the bill list, packData formats names and amounts, beforeCreateListColumns drops
     * adjustment columns, the custom data provider rescales summaries, and setFilter widens name
     * searches to numbers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("myorg", "opporg");
        addItemClickListeners("toolbarap");
        
        // 获取币别相关的F7
        BasedataEdit currencyEdit = (BasedataEdit) this.getControl("currency");
        currencyEdit.addBeforeF7SelectListener(this);
        
        BillList billList = getControl(ctl_billlistap);
        billList.addHyperClickListener(this);
        
         //打包数据
        billList.addPackageDataListener(evt -> packData(evt));
        
        //绑定数据后
        billList.addCreateListColumnsListener(this::afterBindData);
        
        //查询创建列
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        
        //设置列表中数值字段的精度
        addBillCreateListDataProviderListener(billList);
        
        //设置过滤
        billList.addSetFilterListener(this::setFilter);
    }
    
    // 自定义查询提供器，按用户精度设置汇总结果的精度
    private void addBillCreateListDataProviderListener(BillList billList) {
        billList.addCreateListDataProviderListener(evt -> 
            evt.setListDataProvider(new AbstractBaseListPlugin.LangListDataProvider(){
                @Override
                public QueryResult getQueryResult() {
                    QueryResult qr = super.getQueryResult();
                    List<SummaryResult> sumResults = qr.getSummaryResults();
                    
                    if (sumResults != null) {
                        // The scale comes from the "checkScale" value in the page cache, accepted
                        // only in 0..10. Otherwise summaries fall back to 2 decimals; for example
                        // "4" gives 4 decimals and "12" gives 2.
                        Integer scale = CheckMainPagePlugin.this.getUserDefineScale();
                        scale = (scale == null) ? 2 : scale;
                        
                        for (SummaryResult sumResult : sumResults) {
                            // Only summaries that carry a precision object are touched; the others
                            // keep their default formatting.
                            if (sumResult.getNumberPrecision() != null) {
                                sumResult.getNumberPrecision().setPrecision(scale);
                            }
                        }
                    }
                    
                    return qr;
                }
            })
        );
    }
    
    /**
     * Widens quick searches on the four name columns so the same comparison is also applied to the
     * matching number column. Only the filter at index 1 is inspected, and only when the event
     * carries more than one filter. Example: "entity.name like A%" becomes name OR "entity.number
     * like A%", while "entity.name <> X" becomes name AND "entity.number <> X".
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters.size() > 1) {
            QFilter qFilter = qFilters.get(1);
            String property = qFilter.getProperty();
            String cp = qFilter.getCP();
            Object value = qFilter.getValue();
            if("checktmpl.name".equals(property) || "entity.name".equals(property) || "myentity.name".equals(property) || "oppositeentity.name".equals(property) ){
                // Derives the number property from the name property, e.g. "myentity.name" becomes
                // "myentity.number".
                property = property.replace(".name", ".number");
                if(AND_CONDITION_SET.contains(cp)){
                    // The combined condition is applied to the filter object already held in the
                    // event's list, since the result is not reassigned.
                    qFilter.and(property, cp, value);
                }else{
                    qFilter.or(property, cp, value);
                }
            }
        }
    }
    
    //查询创建列
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        Object createtype = getModel().getValue("createtype");
        // 校验_调整 隐藏对账字段
        if(Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype) ){
            args.getListColumns().removeIf(e->Arrays.asList("adjustnumber","diffmode","status","isautoelim").contains(e.getListFieldKey()));
        }
    }
    
    /**
     * Initialises the page on its two entry paths. When custom params carry "myorg", the page was
     * opened by drill-through: header values come from the params, and the given check template is
     * looked up by name. Otherwise the last saved user selection is restored and all templates are
     * offered. In both paths initCheckTmplPerm and cacheOrgPerms run right after the model is set,
     * because the template combo and every permission lookup depend on them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Restores the page size the user saved when the page was last closed (see beforeClosed).
        loadPageRowFromDB();

        getPageCache().put(SHOW_STYLE, "numbername");

        // The list view is the default; the matrix panel is shown only when reporttype changes
        // away from "1".
        getView().setVisible(false, "matrixshow");
        
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 判断是否是穿透过来的
        if (customParams.containsKey("myorg")) {
            getModel().setValue("model", LongUtil.toLong(customParams.get("modelId")));
            initCheckTmplPerm();
            cacheOrgPerms();
            getModel().setValue("cslscheme", LongUtil.toLong(customParams.get("cslscheme")));
            getModel().setValue("scenario", LongUtil.toLong(customParams.get("scenarioId")));
            getModel().setValue("year", LongUtil.toLong(customParams.get("yearId")));
            getModel().setValue("period", LongUtil.toLong(customParams.get("periodId")));
            // The drill-through org arrives as a JSON object, and only its zh_CN name is used for
            // display.
            JSONObject myorg = (JSONObject) customParams.get("myorg");
            String myorgName = myorg.getJSONObject("name").getString("zh_CN");
            // Builds the same structure closedCallBack stores for a single-member pick with scope
            // "10", so setMyEntityFilter and getMyOrgIds read it the same way. For example id 1001
            // becomes cache text "1001;10".
            List<Map<String, String>> list = new ArrayList<>(1);
            Map<String, String> map = new HashMap<>(4);
            map.put(ID, myorg.getString("id"));
            map.put("scope", "10");
            map.put(NUMBER, myorg.getString("number"));
            map.put(NAME, myorgName);
            list.add(map);
            getPageCache().put("myorg", SerializationUtils.toJsonString(list));
            getPageCache().put("myorgCache", myorg.getString("id") + ";10");
            getModel().setValue("myorg", myorgName);
            // Drill-through always works on the post-adjustment process, which also enables the
            // adjustment and difference buttons in itemClick.
            getModel().setValue("process", "ARPT");

            // Fills the catalog combo and the template combo first; the template found below then
            // overrides the combo's default selection.
            setOffsetType();
            changeCheckTmpByOffsetType();

            QFilter qf = new QFilter("model", "=", LongUtil.toLong(customParams.get("modelId")));
            qf.and("scenario", "=", LongUtil.toLong(customParams.get("scenarioId")));
            qf.and("name", "=", customParams.get("checkImpName"));
            // Finds the named template within the same model and scenario. When no match is found,
            // the default picked by changeCheckTmpByOffsetType stays.
            DynamicObject checkImp = QueryServiceHelper.queryOne("bcm_checktmpl", "id,templatecatalog.number", new QFilter[] { qf });
            if (checkImp != null) {
                getModel().setValue("offsettype", checkImp.get("templatecatalog.number"));
                getModel().setValue("checktmp", checkImp.get("id"));
            }
            // Refreshes with messages on, so the user is told about any header field that is still
            // missing.
            refreshData(true);
        } else {
            // 设置体系
            String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
            // With no remembered or default model the page stays empty. The checkScale cache below
            // is then not written either, so amounts use the unscaled pattern until refreshData
            // stores it.
            if (modelId == null) {
                return;
            }
            getModel().setValue("model", modelId);
            initCheckTmplPerm();
            cacheOrgPerms();
            // 设置体系之外自选汇总的取值
            this.setUserSelectF7Value(modelId);

            // 设置对账模板_调整
            setOffsetType();
            // "all" means no catalog restriction; setOffsetAndTmpl and changeCheckTmpByOffsetType
            // both skip the filter for it.
            getModel().setValue("offsettype", "all");
            changeCheckTmpByOffsetType();
            // 按生成类型设置界面
            changeCreateType();

            // Silent refresh: if required fields are still empty, the list is shown empty without
            // a tip.
            refreshBillList(false);
        }
        // Caches the model's "checkScale" parameter, which getUserDefineScale reads for amount
        // formatting.
        getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(this.getModelId(),"checkScale"));
    }

    /**
     * 列表点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList list = (BillList) hyperLinkClickEvent.getSource();
        Object pkId = list.getFocusRowPkId();
        DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,number,adjustnumber", new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pkId)) });
        if (checkRecord == null) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        String fieldName = hyperLinkClickEvent.getFieldName();
        String opDesc = ResManager.loadKDString("查看明细报告成功", "CheckMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]);

        switch (fieldName) {
            case "adjustnumber":
                openAdjustPage(checkRecord.getString("adjustnumber"));
                opDesc = ResManager.loadKDString("查看对账分录成功", "CheckMainPagePlugin_87", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                // 打开明细页面
                openCheckDetailPage(Lists.newArrayList(LongUtil.toLong(pkId)));
                break;
        }
        writeSuccessLog(ResManager.loadKDString("查看", "CheckMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]), opDesc);
    }

    /**
     * 打开调整分录界面
     * 
     * @param adjustNumber
     *            调整单编号
     */
    private void openAdjustPage(String adjustNumber) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_rptadjust", "id", 
            new QFilter[] { new QFilter("model", "=", getModelId()), 
                            new QFilter("scenario", "=", getModel().getValue("scenario_id")), 
                            new QFilter("year", "=", getModel().getValue("year_id")), 
                            new QFilter("period", "=", getModel().getValue("period_id")),
                            new QFilter("number", "=", adjustNumber) });

        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        CheckHelper.openAdjustPage(this.getModelId(), object.getLong("id"), this);
    }

    /**
     * Formats list cells as they are packed. For the organization and template name columns, the
     * shown text follows the cached show style: with number "E01" and name "North", "number" shows
     * "E01", "name" shows "North" and "numbername" shows "E01 - North"; any other style keeps the
     * default value. For the five amount columns, a valid user scale gives HALF_UP rounding to
     * exactly that many decimals.
     */
    private void packData(PackageDataEvent e) {
        String showStyle = getPageCache().get(SHOW_STYLE);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("myentity.name".equals(key) || "oppositeentity.name".equals(key) || "entity.name".equals(key) || "checktmpl.name".equals(key)) {
                // Takes the field prefix, e.g. "oppositeentity" from "oppositeentity.name", to
                // read both the number and the name from the row data.
                String preffix = key.split("\\.")[0];
                if ("number".equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".number"));
                } else if ("name".equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".name"));
                } else if ("numbername".equals(showStyle)) {
                    e.setFormatValue(e.getRowData().getString(preffix + ".number") + " - " + e.getRowData().getString(preffix + ".name"));
                }
            } else if ("cvtdifmoney".equals(key) || "opcvtmoney".equals(key) || "opecmoney".equals(key) || "mycvtmoney".equals(key)
                    || "myecmoney".equals(key)) {
                // 金额类型的字段：
                // 用户指定的精度在0-10之间时按该精度四舍五入显示，
                // 否则按原值显示
                BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                Integer scale = getUserDefineScale();
                DecimalFormat decimalFormat = null;
                if (scale != null) {
                    // A scale of 2 turns 1234.5678 into 1234.57 and 5 into 5.00, with grouping
                    // from the default locale pattern.
                    decimalFormat = new DecimalFormat();
                    decimalFormat.setMinimumFractionDigits(scale);
                    decimalFormat.setMaximumFractionDigits(scale);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                } else {
                    // Without a valid scale the value keeps up to 15 decimals and drops trailing
                    // zeros: 1234.50 is shown as 1,234.5.
                    decimalFormat = new DecimalFormat("#,###.###############");
                }
                e.setFormatValue(decimalFormat.format(bigDecimal));
            }
        }
    }
    
    /**
     * Parses the cached "checkScale" into a scale in 0..10 inclusive. Blank gives null; " 3 "
     * gives 3; "11" or "-1" gives null; a non-numeric value is logged and gives null. Callers
     * choose their own fallback: 2 decimals for summaries and the matrix, and the unscaled pattern
     * for list cells.
     */
    private Integer getUserDefineScale() {
        String scaleStr = getPageCache().get("checkScale");
        if (StringUtils.isBlank(scaleStr)) {
            return null;
        }
        try {
            Integer scale = Integer.valueOf(StringUtils.trim(scaleStr));
            if ((scale >= 0) & (scale <= 10)) {
                return scale;
            }
        } catch (Exception e) {
            logger.error("获取用户自定义的精度出现异常。", e);
        }
        return null;
    }

    /**
     * 打开对账明细界面
     * 
     * @param ids
     *            对账明细记录id组
     */
    private void openCheckDetailPage(List<Long> ids) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number", new QFilter[] { new QFilter("id", "in", ids) });
        // Any id missing from the query result means a record was deleted since it was selected,
        // so the whole open is refused.
        if (dynamicObjects.size() != ids.size()) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
        }
        String obId = String.join("_",ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String pageId = getView().getPageId() + "_" + getBizAppId() + "_" + this.getUserId() + "_" + obId.hashCode();
        // The existing tab is only reused when a parent view is present; otherwise a new tab is
        // opened even if one with this id exists.
        if(mainPageView != null && mainPageView.getView(pageId) != null && parentView!=null){
        	IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();	//激活child页面
            getView().sendFormAction(childFormView);	//激活后还需要将父页面传递过去
        }else{
        	mainPageView = mainPageView == null?this.getView():mainPageView;
        	FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCustomParam("id", ids);
            param.setPageId(pageId);	
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("model", this.getModelId());
            param.setCustomParam("createtype", getModel().getValue("createtype"));
            param.setCustomParam("KEY_ISROOT", getPageCache().get("isroot"));
            param.setCustomParam("KEY_PERMCLASSORG", getPageCache().get("permclassorg"));
            param.setCustomParam("KEY_PERMMAP", getPageCache().get("permMap"));
            param.setCustomParam("KEY_MODEL_ID", this.getModelId());
            // Scenario, year and period have to be selected here, because their F7 values are cast
            // and dereferenced directly.
            param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(dimKeys.get(0))).getString(ID));
            param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) getModel().getValue(dimKeys.get(1))).getString(ID));
            param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) getModel().getValue(dimKeys.get(2))).getString(ID));
            // The CheckParam is built from the first record's entity, with elimination generation
            // requested, even when the selected records belong to several entities.
            Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
            CheckParam checkParam = getCheckParam(org, true);
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));

            //用于计算显示名称的参数
            param.setCustomParam(SHOW_STYLE, getPageCache().get(SHOW_STYLE));

            // 设置关闭回调
            param.setCloseCallBack(new CloseCallBack(this, "openPage"));
            // Without a parent view, the form is shown from this view and the action is sent to
            // the main view, which falls back to this view.
            if(parentView==null){
                getView().showForm(param);
                getView().sendFormAction(mainPageView);
            }else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
        // Writes one log entry carrying the count of records that were viewed.
        if(ids != null && ids.size() > 0) {
            this.writeLog(OpItemEnum.DETIALREPORT.getName(), ids.size() + OpItemEnum.NUMOFLOG.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
        }

    }

    @Override
    public void afterBindData(EventObject e) {
   
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * Routes toolbar buttons. Difference processing and check-and-adjust require process "ARPT".
     * For check-and-adjust with another process, the code only switches the process and shows a
     * tip; propertyChanged then refreshes, and the user has to click again to run the check. The
     * three show-style buttons store the new style and then refresh, so packData and the matrix
     * headers re-render with it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String process = (String) getModel().getValue("process");
        switch (key) {
            case "btn_unaudit":
                this.actionUnAudit();
                break;
            case "btn_diffprocess":
                if ("ARPT".equals(process)) {
                    this.actionDiffProcess(this.getSelectEntry());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销", "CheckMainPagePlugin_2", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_check":
                this.actionCheck(false);
                break;
            case "btn_checkandadjust":
                if ("ARPT".equals(process)) {
                    this.actionCheck(true);
                } else {
                    getModel().setValue("process", ScenarioMemberEnum.ARPT);
                    this.getView().showTipNotification(ResManager.loadKDString("过程为合并调整后才可对账抵销,已自动调整过程为合并调整后。",
                        "CheckMainPagePlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_hidenodata":
                this.hideNoDataCell();
                break;
            case "btn_refresh":
                this.refreshData(true);
                break;
            case "btn_rev":
                this.refreshData(true);
                break;
            case "detail_report":
                //打开选中的明细报告
                List<Long> ids = getSelectRowIds();
                if (ids == null) return;
                this.openCheckDetailPage(ids);
                break;
            case "btn_export":
                this.actionExport();
                break;
            // Opens the record list page as a new main tab with no parameters.
            case "btn_oldcheck":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_checkrecordlist");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
                break;

            case "btn_shownumber":
                //切换成编号显示
                getPageCache().put(SHOW_STYLE, "number");
                refreshData(true);
                break;
            case "btn_showname":
                //切换成名称显示
                getPageCache().put(SHOW_STYLE, "name");
                refreshData(true);
                break;
            case "btn_shownumbername":
                //切换成编号+名称显示
                getPageCache().put(SHOW_STYLE, "numbername");
                refreshData(true);
                break;

            case "btn_batchfetchbig":
                this.actionBatchDiffProcess(DiffModeEnum.BIG);
                break;
            case "btn_batchfetchsmall":
                this.actionBatchDiffProcess(DiffModeEnum.SMALL);
                break;
            case "btn_batchfetchabsbig":
                this.actionBatchDiffProcess(DiffModeEnum.ABSBIG);
                break;
            case "btn_batchfetchsabsmall":
                this.actionBatchDiffProcess(DiffModeEnum.ABSSMALL);
                break;
            case "btn_exportdetail" :
                exportDetail();
                break;
            case "btn_exportdetailUnitTest" :
                exportDetailUnitTest();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the selected record ids as Longs. With nothing selected it shows a tip and returns
     * null. It throws when any selected id no longer exists, comparing the query count with the
     * number of selected keys.
     */
    private List<Long> getSelectRowIds() {
        BillList billlistap = getControl(ctl_billlistap);
        ListSelectedRowCollection idList = billlistap.getSelectedRows();
        if (null == idList || idList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择对账记录", "CheckMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        Object[] id = idList.getPrimaryKeyValues();
        DynamicObjectCollection checkRecord = QueryServiceHelper.query("bcm_checkrecord", "id", new QFilter[] { new QFilter("id", "in", id) });
        if (checkRecord.size() != id.length) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        return Arrays.stream(id).map(e->LongUtil.toLong(e)).collect(Collectors.toList());
    }

    // 在当前请求中直接导出明细
    private void exportDetailUnitTest() {
        List<Long> ids = getSelectRowIds();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        CheckDetailExport export = new CheckDetailExport(getModelId(), ids, getModel().getValue("createtype").toString(),
                getPageCache().get(SHOW_STYLE), getUserDefineScale());
        export.initService();
        export.exportDetail();
        
    }
    /**
     * Starts the detail export as a background job. The five parameters (model, ids, create type,
     * show style, user scale) are what the task class named in getTaskClassName receives.
     */
    private void exportDetail() {
        List<Long> ids = getSelectRowIds();
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>(5);
        params.put("modelId", getModelId());
        params.put("ids", ids);
        params.put("createType", getModel().getValue("createtype").toString());
        params.put("showStyle", getPageCache().get(SHOW_STYLE));
        params.put("userScale", getUserDefineScale());
        createTask(params);
    }

    // 创建任务
    private void createTask(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getTaskJobInfoName());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(getTaskClassName());
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * Shows the job progress form with this page as parent, a timeout value of 3600 and the option
     * to move the job to the background.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    public String getTaskClassName() {
        return "kd.fi.bcm.formplugin.check.CheckDetailExportTask";
    }

    public String getTaskJobInfoName() {
        return ResManager.loadKDString("导出明细对账报告", "CheckMainPagePlugin_84", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    /**
     * Returns the id of the "cm" application, or an empty string when its metadata is missing;
     * openCheckDetailPage puts it into the page id.
     */
    @Override
    public String getBizAppId() {
        String appId = "";
        AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        return appId;
    }

    /**
     * Saves the list's current page size for this bill form, which loadPageRowFromDB restores next
     * time, then clears this page's row cache.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BillList billList = getControl(ctl_billlistap);
        ListUserConfig listUserConfig = new ListUserConfig();
        listUserConfig.setPageRows(billList.getPageRow());
        listUserConfig.store(billList.getBillFormId());

        PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
    }

    /**
     * 币别F7：按体系过滤，只取末级成员并排除特殊币别
     *
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")) {
            Object model = getModel().getValue(getModelSign());
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "CheckMainPagePlugin_5", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(10);
                }
                // 排除特殊币别
                qFilterList.add(new QFilter("number", "not in", new Object[] { "EC", "PC", "Currency",
                        "DC", "OC" }));
                // 只取末级成员
                qFilterList.add(new QFilter("isleaf", "=", Boolean.TRUE));
                qFilterList.add(new QFilter("model", "=", ((DynamicObject) model).get(ID)));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    @Override
    public void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        if ("currency".equals(f7Key)) {
            f7.setCustomFilter(new QFilter("number", "!=", "EC"));
        }
    }

    /**
     * Only acts in matrix mode ("2"). It removes data rows and then columns whose cells all hold
     * "-", the placeholder buildMatrixSpreadData writes for pairs without a record, and then
     * caches the changed spread model.
     */
    private void hideNoDataCell() {
        Sheet sheet = getEffectiveSheet();
        String selectValue = (String) getModel().getValue("reporttype");
        if ("2".equalsIgnoreCase(selectValue)) {
            deleteNoDataRow(sheet);
            deleteNoDataCol(sheet);
            cacheSpreadModel();
        }
    }

    // 删除无数据行
    private void deleteNoDataRow(Sheet sheet) {
        List<Integer> noDataRow = new ArrayList<>(sheet.getMaxRowCount());
        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            boolean haveData = false;
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                noDataRow.add(rowNum);
            }
        }
        for (int i = noDataRow.size() - 1; i >= 0; i--) {
            sheet.delRow(noDataRow.get(i));
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        map.put("data", noDataRow);
        SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), spreadKey, map);
    }

    // 删除无数据列
    private void deleteNoDataCol(Sheet sheet) {
        List<Integer> noDataCol = new ArrayList<>(sheet.getMaxRowCount());
        for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
            boolean haveData = false;
            for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                if (!"-".equals(cell.getValue())) {
                    haveData = true;
                    break;
                }
            }
            if (!haveData) {
                noDataCol.add(colNum);
            }
        }
        for (int i = noDataCol.size() - 1; i >= 0; i--) {
            sheet.delColumn(noDataCol.get(i));
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        map.put("data", noDataCol);
        SpreadClientInvoker.invokeDelCol(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * 设置体系之外自选汇总的取值
     * 
     * @param modelId
     *            体系Id
     */
    private void setUserSelectF7Value(String modelId) {
        List<String> dimensions = new ArrayList<>(10);
        for (String key : dimKeys) {
            dimensions.add(UserSelectUtil.getDimensionByKey(key));  //维度.number
            dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel"); //维度.membermodel
            dimensions.add(key + ".isleaf");    //维度.isleaf
        }
        String selectFileds = UserSelectUtil.buildOtherSelectFileds(dimensions) + ",config";
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        DynamicObject userSelect = UserSelectUtil.getUserSelectById(modelId, selectFileds, application);
        if (userSelect == null) {
            return;
        }
        String configJsonStr = userSelect.getString("config");
        JSONObject jsonObject = null;
        if (StringUtils.isNotBlank(configJsonStr)) {
            jsonObject = JSONObject.parseObject(configJsonStr);
            initCslScheme(jsonObject.getLong(CHECK_CSLSCHEME));
        } else {
            initCslScheme(null);
        }

        for (String key : dimKeys) {
            // An id of 0 means the dimension was not saved, so the current value is kept.
            Long dimensionId = userSelect.getLong(key);
            if (dimensionId != 0L) {
                getModel().setValue(key, dimensionId);
            }
        }

        if (jsonObject != null) {
            this.initMyorgSelect(jsonObject.getJSONArray(MY_ORG_LIST_KEY));
        }
    }

    /**
     * 初始化合并方案
     */
    private void initCslScheme(Long cslschemeId) {
        if (cslschemeId != null) {
            getModel().setValue("cslscheme", cslschemeId);
        } else {
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            CslSchemeUtils.setDefaultCslSchemeValue(model.getString(ID), false, getView());
        }
        getView().updateView("cslscheme");
    }

    /**
     * 初始化本方单位选择值
     * 
     * @param myOrgList
     */
    private void initMyorgSelect(JSONArray myOrgList) {
        if (CollectionUtils.isNotEmpty(myOrgList)) {
            int myOrgListSize = myOrgList.size();
            List<Long> idList = new ArrayList<>(myOrgListSize);
            for (int i = 0; i < myOrgListSize; i++) {
                idList.add(myOrgList.getJSONObject(i).getLong(ID));
            }
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", ID + "," + NUMBER + "," + NAME,
                    new QFilter[] { new QFilter(ID, "in", idList) });
            Map<String, DynamicObject> orgMap = new HashMap<>(orgs.length);
            for (DynamicObject org : orgs) {
                orgMap.put(org.getString(ID), org);
            }
            JSONArray myorgListJson = new JSONArray();
            List<String> myorgCache = new ArrayList<>(myOrgListSize);
            List<String> myorg = new ArrayList<>(myOrgListSize);

            for (int i = 0; i < myOrgListSize; i++) {
                JSONObject item = new JSONObject();
                JSONObject temp = myOrgList.getJSONObject(i);
                String id = temp.getString(ID);

                DynamicObject orgObj = orgMap.get(id);
                if (orgObj != null) {
                    String scope = temp.getString("scope");
                    item.put(ID, id);
                    item.put("pid", temp.getString("pid"));
                    item.put("number", orgObj.getString("number"));
                    item.put("scope", scope);
                    // The stored name is a localized string, so it is wrapped before it is shown.
                    String orgName = new LocaleString(orgObj.getString("name")).toString();
                    item.put("name", orgName);
                    myorgListJson.add(item);
                    myorgCache.add(id + ";" + temp.getString("scope"));
                    // Scope 10 (RangeEnum.VALUE_10) shows the bare name; any other scope shows the
                    // name combined with that range's name through the localized "%1$s的%2$s"
                    // pattern.
                    if (RangeEnum.VALUE_10.getValue() == Integer.parseInt(scope)) {
                        myorg.add(orgName);
                    } else {
                        myorg.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin", new Object[0]),
                            orgName, RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()));
                    }
                }

            }
            this.getPageCache().put("myorg", myorgListJson.toJSONString());
            this.getPageCache().put("myorgCache", StringUtils.join(myorgCache, ","));
            this.getModel().setValue("myorg", StringUtils.join(myorg, ","));
            checkUnEffectOrg();
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        // 选择本方和对方单位
        if ("myorg".equals(key) || "opporg".equals(key)) {
            if ((this.getPairByCtl("year") == null) || (this.getPairByCtl("period") == null) || (this.getPairByCtl("scenario") == null)) {
                this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter para = new FormShowParameter();
            Map<String, Object> params = new HashMap<>(16);
            params.put("lockcslscheme", true);
            para.setCustomParams(params);
            showMulTiF7(key, "Entity");
        }
    }

    /**
     * Opens the modal multi-member selector for the dimension with the given number, matched
     * case-insensitively; nothing opens if the model lacks it. The close callback's action id is
     * the control key, which tells closedCallBack which side the result belongs to.
     */
    private void showMulTiF7(String key, String number) {
        long modelId = this.getModelId();

        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId, number);
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Map<String, Object> params = new HashMap<>(16);
        params.put("lockcslscheme", true);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        // In check-and-adjust mode the own side offers only scopes 10 and 110 and only non-leaf
        // members; in check mode it offers 10, 90 and 110. The opposite side is limited to scope
        // 10.
        if ("myorg".equals(key)) {
            // 如果创建类型是合并调整，不显示明细成员
            if (Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("createtype"))) {
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 110}));
                params.put("customFilter", new QFilter("isleaf", "=", false).toSerializedString());
            } else {
                params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90, 110}));
            }
        } else {
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10}));
        }
        DynamicObject cslscheme = (DynamicObject) getModel().getValue("cslscheme");
        if (cslscheme != null) {
            params.put("cslscheme", cslscheme.getLong(ID));
        }
        para.setCustomParams(params);
        Pair<Long, String> year = getPairByCtl("year");
        Pair<Long, String> period = getPairByCtl("period");
        if (year != null && period != null) {
            // Passes year, period and, when set, scenario so the selector can show the
            // organization tree valid for that period.
            Map<String, Object> customData = new HashMap<>();
            customData.put("yearNum", year.p2);
            customData.put("yearId", year.p1);
            customData.put("periodId", period.p1);
            Pair<Long, String> scene = getPairByCtl("scenario");
            if (scene != null) {
                customData.put("sceneId", scene.p1);
            }
            para.setCustomParam("customData", customData);
        }
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "CheckMainPagePlugin_6", "fi-bcm-formplugin", new Object[0]), dim.getString(NAME)));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();

        if ("taskcloseback".equals(key)) {
            Map<String, Object> result = (Map<String, Object>) cb.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isNotBlank(data)) {
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            if (dataObj.getBoolean("success")) {
                                this.getClientViewProxy().addAction("download", dataObj.getString("fileUrl"));
                                writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]),
                                        ResManager.loadKDString("导出明细对账报告成功。", "CheckMainPagePlugin_85", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                this.getView().showErrorNotification(dataObj.getString("message"));
                                writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]),
                                        ResManager.loadKDString("导出对账报告失败。", "CheckMainPagePlugin_46", "fi-bcm-formplugin",
                                                new Object[0]));
                            }
                        }
                    }
                }
            }
        } else {
            if (cb.getReturnData() == null) {
                return;
            }
            // Selected rows are read by position: index 2 number, 3 name, 4 id, 5 scope, 6 pid.
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();

            // For the two organization keys an empty selection is still processed, which stores
            // "[]" and empty strings and so clears that side.
            if (doc.size() > 0 || "myorg".equals(key) || "opporg".equals(key)) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                Object[] ids = new Object[doc.size()];
                StringBuilder idSb = new StringBuilder();
                boolean isIncludeRange90 = false;
                for (int i = 0; i < doc.size(); i++) {
                    ids[i] = doc.get(i).get(4);
                    Map<String, String> map = new HashMap<>(16);
                    map.put(ID, doc.get(i).get(4).toString());
                    map.put("scope", doc.get(i).get(5).toString());
                    map.put(NUMBER, doc.get(i).get(2).toString());
                    map.put(NAME, doc.get(i).get(3).toString());
                    map.put("pid", doc.get(i).get(6).toString());
                    // 权限判断
                    if (PermEnum.NOPERM.getValue() == getOrgMemberPerm(doc.get(i).get(4).toString())) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("当前用户对组织%1$s %2$s 无权，请选择其他组织。", "CheckMainPagePlugin_70",
                          "fi-bcm-formplugin", new Object[0]), doc.get(i).get(2).toString(), doc.get(i).get(3).toString()));
                        return;
                    }
                    // 范围包含“所有下级_仅明细成员”
                    if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_90) {
                        isIncludeRange90 = true;
                    }
                    
                    if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                        sb.append(doc.get(i).get(3).toString()).append(',');
                    } else {
                        sb.append(doc.get(i).get(3).toString())
                                .append(ResManager.loadKDString("的", "CheckMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]))
                                .append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                    }
                    list.add(map);
                    idSb.append(doc.get(i).get(4).toString()).append(';').append(doc.get(i).getInt(5)).append(',');
                }
                // 控制提示
                if (isIncludeRange90) {
                    getView().showTipNotification(ResManager.loadKDString("选择本方单位范围包含“所有下级_仅明细成员”时，只允许查询对账数据。",
                            "CheckMainPagePlugin_78", "fi-bcm-formplugin", new Object[0]), 5000);
                    getView().setEnable(false, "btn_check");
                } else {
                    getView().setEnable(true, "btn_check");
                }
                this.getPageCache().put(key, SerializationUtils.toJsonString(list));
                // Drops the trailing comma. Rows (1001, 10) and (1002, 90) give "1001;10,1002;90",
                // and an empty builder stays empty.
                this.getPageCache().put(key + "Cache", idSb.substring(0, StringUtils.isEmpty(idSb) ? idSb.length() : idSb.length() - 1));
                this.getModel().setValue(key,
                        sb.substring(0, StringUtils.isEmpty(sb) ? sb.length() : sb.length() - 1));
            }
        }
    }

    /**
     * 刷新数据
     * 
     * @param showMsg
     */
    private void refreshData(boolean showMsg) {
        // 体系
        if (this.getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(this.getModelId(),"checkScale"));
        
        String selectValue = (String) getModel().getValue("reporttype");
        if ("1".equalsIgnoreCase(selectValue)) {
            changeCreateType();
            refreshBillList(showMsg);
        } else {
            refreshSpread(showMsg);
        }

    }

    /**
     * 刷新对账列表
     * 
     * @param showMsg
     */
    private void refreshBillList(boolean showMsg) {
        BillList billList = this.getView().getControl(ctl_billlistap);
        FilterParameter fp = new FilterParameter();

        if (checkParams(showMsg)) {
            fp.setFilter(setBillListFilter());
            fp.setOrderBy("checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        } else {
            fp.setFilter(new QFilter("1", "=", 0));
        }
        billList.setFilterParameter(fp);
        billList.addPackageDataListener(e -> packData(e));
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Builds the record filter shared by the list, the matrix, export and the template combo. It
     * combines model, opposite organizations, own organizations, scenario, year, period, currency,
     * process, create type, template catalog, templates and, when showzero is "2", non-zero
     * differences. Model and process must be set, since both are dereferenced.
     */
    private QFilter setBillListFilter() {
        // 体系
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        long modelId = model.getLong(ID);
        QFilter filter = new QFilter("model", "=", modelId);
        // 对方单位
        setOrgFilterForBillList(filter, modelId);
        // 本方单位
        this.setMyEntityFilter(filter);
        // 情景
        this.setPageDimFilter(filter, "scene", "scenario");
        // 年
        this.setPageDimFilter(filter, "year", "year");
        // 期间
        this.setPageDimFilter(filter, "period", "period");
        // 币别
        this.setPageDimFilter(filter, "currency", "currency");
        // 过程
        List<String> processNums = new ArrayList<>(16);
        // Post-adjustment process matches records of both "ARPT" and "ADJ" and splits them by
        // create type. Any other process matches only "Rpt" and ignores create type.
        if ("ARPT".equals(getModel().getValue("process").toString())) {
            processNums.add("ARPT");
            processNums.add("ADJ");
            if(Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, getModel().getValue("createtype"))){
                filter.and("createtype", "=", CheckCreateTypeEnum.CHECK_CREATE.value);
            }else{
                filter.and("createtype", "!=", CheckCreateTypeEnum.CHECK_CREATE.value);
            }
        } else {
            processNums.add("Rpt");
        }
        filter.and("process.number", "in", processNums);
        // 对账模板_调整
        this.setOffsetAndTmpl(filter, "checktmpl.templatecatalog.number", "offsettype", false);
        // 对账模板
        this.setOffsetAndTmpl(filter, "checktmpl", "checktmp", true);
        // 为0的不显示
        if("2".equals(getModel().getValue("showzero"))){
            filter.and("cvtdifmoney", "!=", BigDecimal.ZERO);
        }

        return filter;
    }
    

    /**
     * Turns a comma-separated combo value into an "in" condition. Any "all" or "0" segment means
     * no restriction, and empty segments are skipped: "12,15," gives in [12, 15], while "all,12"
     * adds nothing. Template ids are converted to Long; catalog numbers stay strings.
     */
    private void setOffsetAndTmpl(QFilter filter, String filterName, String selectNumName, boolean isConvertToLong) {
        String selectNum ="";
        if(getModel().getValue(selectNumName) != null) {
            selectNum = (String) getModel().getValue(selectNumName);
        }
        if (selectNum.length() > 0) {
            String[] split = selectNum.split(",");
            List<String> filterLst = new ArrayList<>(10);
            for (String spt : split) {
                if ("all".equals(spt) || "0".equals(spt)) {
                    return;
                }
                if (!"".equals(spt)) {
                    filterLst.add(spt);
                }
            }
            if (isConvertToLong) {
                filter.and(filterName, "in", ConvertUtil.convertListToLong(filterLst));
            } else {
                filter.and(filterName, "in", filterLst);
            }
        }

    }

    /**
     * An empty dimension adds no condition, so records of every value match.
     */
    private void setPageDimFilter(QFilter filter, String filterName, String entity) {
        DynamicObject obj = (DynamicObject) getModel().getValue(entity);
        if (obj != null) {
            filter.and(filterName, "=", obj.getLong(ID));
        }

    }

    /**
     * Restricts records to the own organizations. Each cached selection is expanded by
     * MembRangeItem according to its scope, and members without permission are skipped. A leaf
     * member matches records where it is on either side, e.g. (myentity.number = E01 OR
     * oppositeentity.number = E01). A non-leaf member matches records whose entity is that node,
     * e.g. entity.number = G1. All conditions are ORed together and then tied to the selected
     * consolidation scheme.
     */
    private void setMyEntityFilter(QFilter filter) {
        String orgString = getPageCache().get("myorg");
        if (StringUtils.isNotEmpty(orgString)) {
            List<?> orgList = SerializationUtils.fromJsonStringToList(orgString, Map.class);
            QFilter qf0 = null;
            for (Object orgRow : orgList) {
                Set<Long> orgids = new HashSet<>(16);
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) orgRow;
                
                new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(map.get("id"))), map.get("number"),
                        Integer.parseInt(map.get("scope")), !StringUtils.isEmpty(map.get("pid")), this.getModelId()).matchItems(e -> {
                            // 无权组织直接跳过
                            if (PermEnum.NOPERM.getValue() != getOrgMemberPerm(e.id.toString())) {
                                orgids.add((Long) e.id);
                            }
                        });
                
                Collection<DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id,number,isleaf",
                        new QFBuilder().add("model", "=", this.getModelId()).add("id", "in", orgids).toArray()).values();

                for (DynamicObject e : orgs) {
                    String orgNumber = e.getString("number");
                    QFilter qf = null;
                    if (e.getBoolean("isleaf")) {
                        // 是明细
                        qf = new QFilter("myentity.number", "=", orgNumber);
                        qf.or("oppositeentity.number", "=", orgNumber);
                    } else {
                        qf = new QFilter("entity.number", "=", orgNumber);
                    }
                    if (qf0 == null) {
                        qf0 = qf;
                    } else {
                        qf0.or(qf);
                    }
                }
            }

            if (qf0 != null) {
                Long cslschemeid = getModel().getValue("cslscheme") == null ? null : ((DynamicObject) getModel().getValue("cslscheme")).getLong(ID);
                if (cslschemeid != null) {
                    qf0.and("entity.cslscheme", "=", cslschemeid);
                }
                filter.and(qf0);
            }

        }
    }

    /**
     * 按对方单位过滤（未选对方单位时不过滤）
     *
     * @param filter
     */
    private void setOrgFilterForBillList(QFilter filter, long modelId) {
        String[] innerComps = getInnerComps(modelId);
        if (innerComps != null) {
            QFilter qf = new QFilter("oppositeentity.number", "in", innerComps);
            qf.or("myentity.number", "in", innerComps);
            filter.and(qf);
        }
    }

    /**
     * Builds a style whose only margin is a 30px left indent.
     */
    public static Style getStyleForData() {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("30px");
        sl.setMargin(mg);
        return sl;
    }

    /**
     * Runs reconciliation for the permitted own organizations and, with isAdjust, also generates
     * elimination data, which requires parameter CM022. Check-and-adjust first clears the opposite
     * organizations so every counterpart is included. Organizations whose data period is not open
     * are removed before checking. A "fail" result stops the loop at once and shows its message,
     * leaving the remaining organizations unchecked. Finally the result tips are shown, the action
     * is logged and the view refreshed.
     */
    private void actionCheck(boolean isAdjust) {
        if (!checkParams(true))
            return;
        if (isAdjust && !ConfigServiceHelper.getBoolParam(this.getModelId(), "CM022")) {
            getView().showTipNotification(ResManager.loadKDString("参数CM022设置为否，无法生成抵销数据。", "CheckMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectMC = this.getPageCache().get("myorgCache");
        if (isAdjust) {
            // Removing the opposite side here also keeps getCheckParam from restricting the
            // counterparts.
            getPageCache().remove("opporgCache");
            getPageCache().remove("opporg");
            getModel().setValue("opporg", null);
        }
        if (selectMC == null) {
            refreshData(false);
            return;
        }
        // 校验 过滤本方单位权限，合并调整有只读
        Pair<List<Long>, StringBuilder> orgIdPair = filterMyCompanyByPerm(isAdjust);
        List<Long> orgIds = orgIdPair.p1;
        QFilter qf = new QFilter(ID, "in", orgIds);
        DynamicObjectCollection entityCollection = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,isleaf", qf.toArray());
        List<Tuple<Long, String, String>> entities = entityCollection.stream()
                .map(dyna -> Tuple.create(dyna.getLong(ID), dyna.getString(NUMBER), dyna.getString("longnumber")))
                .collect(Collectors.toList());
        // Descending longnumber puts members before their ancestors, since a string sorts after
        // its own prefix: "G1!E01" is checked before "G1".
        entities.sort((t1, t2) -> t2.p3.compareTo(t1.p3));

        // 校验返回的组织及状态
        Map<String, Set<Long>> phaSubGrpMap = new HashMap<>(10);

        // 检查期间是否关闭
        Set<String> numsSet = new HashSet<String>(entities.size());
        List<String> list = new ArrayList<>(10);
        List<String> orgNumber = new ArrayList<>(10);
        for (Tuple<Long, String, String> entity : entities) {
            numsSet.add(entity.p2);
        }
        // When CM012 is on, removes organizations whose data period is closed and collects their
        // numbers in list.
        getCheckEntity(entities, numsSet, list);
        for (Tuple<Long, String, String> entity : entities) {
            CheckResult checkResult = CheckServiceHelper.check(getCheckParam(Pair.onePair(entity.p1, entity.p2), isAdjust));
            if(checkResult ==null){
                continue;
            }
            if ("fail".equals(checkResult.getErrorCode())) {
                getView().showTipNotification(checkResult.getMessage());
                return;
            }
            if (checkResult.getData() instanceof Map) {
                // Result data maps an entity number to a set of group ids. The marker -1 below
                // means the workflow is already submitted, and -2 means the entry data period is
                // not open.
                phaSubGrpMap.putAll((Map<? extends String, ? extends Set<Long>>) checkResult.getData());
            }
        }

        // 提示校验结果
        if (phaSubGrpMap.size() > 0 || orgIdPair.p2.length() > 0) {
            StringBuilder sb = new StringBuilder();
            String modelNum = MemberReader.findModelNumberById(getModelId());
            phaSubGrpMap.forEach((entity, gropIdSet) -> {
                gropIdSet.forEach(grpId -> {
                    if (grpId == -1) {
                        sb.append(String.format(ResManager.loadKDString("合并节点 %1$s %2$s 智能合并默认币流程状态已提交，不允许生成对账数据。", "CheckMainPagePlugin_47", "fi-bcm-formplugin",
                                new Object[0]), entity, MemberReader.findEntityMemberByNum(modelNum, entity).getName()))
                                .append("\n");
                    } else if (grpId == -2) {
                        orgNumber.add(entity);
                    }
                });
            });
            sb.append(orgIdPair.p2);
            if (StringUtils.isNotEmpty(sb)) {
                getView().showMessage("", sb.toString(), MessageTypes.Default);
            }
        }
        if (list.size() > 0) {
            // At most five names are listed: with seven organizations the first five are joined
            // and "......" is appended.
            String notification = list.size() <= 5 ? Joiner.on(",").join(list) : Joiner.on(",").join(list.subList(0, 5)) + "......";
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("对账成功。部分组织没有开启数据期间不能进行对账： %s", "CheckMainPagePlugin_10", "fi-bcm-formplugin", new Object[0]),
                    notification));

        } else if (orgNumber.size() != 0){
            String notification = orgNumber.size() <= 5 ? Joiner.on(",").join(orgNumber) : Joiner.on(",").join(orgNumber.subList(0, 5)) + "......";
            getView().showTipNotification(
                    String.format(ResManager.loadKDString("对账成功。分录数据期间未开启 %s 组织节点不能生成抵销分录。", "CheckMainPagePlugin_68", "fi-bcm-formplugin", new Object[0]), notification));

        } else {
            getView().showSuccessNotification(ResManager.loadKDString("对账完成。", "CheckMainPagePlugin_12", "fi-bcm-formplugin", new Object[0]), 3000);
        }
        writeLog(ResManager.loadKDString("对账", "CheckMainPagePlugin_13", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("对账确认成功", "CheckMainPagePlugin_14", "fi-bcm-formplugin", new Object[0]));
        // 刷新页面
        refreshData(false);
    }

    
    /**
     * Expands every cached own-organization selection into (id, number) pairs through
     * MembRangeItem according to its scope. No permission filter is applied, and duplicates merge
     * through the set, so the result order is not defined. An empty cache gives an empty list.
     */
    private List<Pair<Long, String>> getMyOrgIds() {
        Set<Pair<Long, String>> orgids = new HashSet<>(16);
        String orgString = getPageCache().get("myorg");
        if (StringUtils.isNotEmpty(orgString)) {
            List<?> orgList = SerializationUtils.fromJsonStringToList(orgString, Map.class);
            for (Object orgRow : orgList) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) orgRow;
                new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(map.get("id"))), map.get("number"),
                        Integer.parseInt(map.get("scope")), !StringUtils.isEmpty(map.get("pid")), this.getModelId())
                                .matchItems(e -> orgids.add(Pair.onePair((Long) e.id, e.number)));
            }
        }
        return new ArrayList<>(orgids);
    }

    /**
     * 校验参数
     * 
     * @param showMsg
     * @return
     */
    private boolean checkParams(boolean showMsg) {
        Object model = getModel().getValue("model");
        Object scene = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        Object cslscheme = getModel().getValue("cslscheme");
        Object checkTmpl = getModel().getValue("checktmp");
        // 体系
        if (model == null) {
            if (showMsg)
                this.getView().showTipNotification(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (cslscheme == null) {
            if (showMsg)
                this.getView().showTipNotification(ResManager.loadKDString("请输入“视图”。", "CheckMainPagePlugin_69", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (scene == null) {
            if (showMsg)
                this.getView().showTipNotification(ResManager.loadKDString("请输入“情景”。", "CheckMainPagePlugin_16", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 财年
        if (year == null) {
            if (showMsg)
                this.getView().showTipNotification(ResManager.loadKDString("请输入“财年”。", "CheckMainPagePlugin_17", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 期间
        if (period == null) {
            if (showMsg)
                this.getView().showTipNotification(ResManager.loadKDString("请输入“期间”。", "CheckMainPagePlugin_18", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 本方单位
        if (this.getPageCache().get("myorgCache") == null) {
            if (showMsg)
                this.getView().showTipNotification(ResManager.loadKDString("请输入“本方单位”。", "CheckMainPagePlugin_19", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 对账模板
        if (checkTmpl == null) {
            if (showMsg)
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请输入“对账模板”。", "CheckMainPagePlugin_20", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验参数并获取CheckParams
     * 
     * @return
     */
    private CheckParam getCheckParam(Pair<Long, String> entity, boolean isGenerateElim) {
        // 体系
        Pair<Long, String> model = getPairByCtl("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请输入“体系”。", "CheckMainPagePlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
        // 情景
        Pair<Long, String> scene = getPairByCtl("scenario");
        // 财年
        Pair<Long, String> year = getPairByCtl("year");
        // 期间
        Pair<Long, String> period = getPairByCtl("period");
        // 币别
        Pair<Long, String> currency = getPairByCtl("currency");
        // 抵销类型
        String elimType = (String) getModel().getValue("offsettype");
        // 对账模板
        Pair<Long[], String> checkTmpl = this.getPairByCtlTmpl();
        // 对方单位
        String[] icNumbers = this.getInnerComps(model.p1);
        isGenerateElim = isGenerateElim && ConfigServiceHelper.getBoolParam(model.p1, "CM022");
        // 过程
        boolean isIncludeAdj = "ARPT".equals((String) getModel().getValue("process"));
        // 生成类型
        CheckCreateTypeEnum createTypeEnum = Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("createtype"))?CheckCreateTypeEnum.CHECKADJUST_CREATE:CheckCreateTypeEnum.CHECK_CREATE;

        return new CheckParam(model, scene, year, period, entity, currency, isIncludeAdj, isGenerateElim, icNumbers, elimType, checkTmpl, createTypeEnum);
    }

    /**
     * 根据页面输入，获得对方单位
     * 
     * @param modelId
     * @return 对方单位数组（number），未选择时为null
     */
    private String[] getInnerComps(Long modelId) {
        String selectOrg = this.getPageCache().get("opporgCache");
        Set<String> opOrgNums = null;
        if (!StringUtil.isEmptyString(selectOrg)) {
            String[] split = selectOrg.split(",");
            opOrgNums = new HashSet<>(split.length);
            for (String tmp : split) {
                String[] idAndScope = tmp.split(";");
                opOrgNums.addAll(this.getAllChildren(modelId, Long.valueOf(idAndScope[0])));
            }
            return opOrgNums.toArray(new String[0]);
        }
        return null;
    }

    /**
     * 获取当前成员所有子节点的集合（剔除非明细）
     * 
     * @param modelId
     * @param entityId
     * @return
     */
    private Set<String> getAllChildren(Long modelId, Long entityId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // 只取明细成员
        qFilter.and("isleaf", "=", true);

        if (entityId != null) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bcm_entitymembertree");
            QFilter qf2 = new QFilter("longnumber", "like", parent.getString("longnumber") + "!%");
            qf2.or("longnumber", "=", parent.getString("longnumber"));
            qFilter.and(qf2);
        }

        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[] { qFilter });
        return query.stream().map(dyna -> dyna.getString("number")).collect(Collectors.toSet());
    }

    /**
     * 获得单一成员F7的Pair类
     * 
     * @param ctl
     *            控件标识
     * @return
     */
    private Pair<Long, String> getPairByCtl(String ctl) {
        DynamicObject dynaObj = (DynamicObject) getModel().getValue(ctl);
        if (dynaObj != null) {
            return Pair.onePair(dynaObj.getLong(ID), dynaObj.getString(NUMBER));
        } else {
            return null;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();

        if ("cslscheme".equals(keyName) || "myorg".equals(keyName) || this.dimKeys.contains(keyName)) {
            UserSelectModel usm = new UserSelectModel();
            Map<String, Object> configObj = new HashMap<>(16);

            if ("myorg".equals(keyName)) {
                // 本方单位变化时，记录所选本方单位
                Object myorgName = getModel().getValue("myorg");
                if (myorgName != null && StringUtils.isNotBlank(myorgName.toString())) {
                    String orgListStr = this.getPageCache().get("myorg");
                    if (StringUtils.isNotBlank(orgListStr)) {
                        JSONArray orgListTemp = JSONArray.parseArray(orgListStr);
                        JSONArray orgList = new JSONArray();
                        // Saves at most the first ten own organizations, keeping only id, scope
                        // and pid; names are reloaded from the database on restore.
                        for (int i = 0; i < orgListTemp.size() && (i < 10); i++) {
                            JSONObject item = new JSONObject();
                            JSONObject temp = orgListTemp.getJSONObject(i);
                            item.put(ID, temp.getLong(ID));
                            item.put("scope", temp.getLong("scope"));
                            item.put("pid", temp.getString("pid"));
                            orgList.add(item);
                        }
                        configObj.put(MY_ORG_LIST_KEY, orgList);
                    }
                }
            }

            if ("cslscheme".equals(keyName)) {
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (obj != null && StringUtils.isNotBlank(obj.getString(ID))) {
                    configObj.put(CHECK_CSLSCHEME, obj.getLong(ID));
                    // 合并方案变化时，清空记录的本方单位
                    configObj.put(MY_ORG_LIST_KEY, new JSONArray());
                }
            }

            usm.setConfig(configObj);
            this.savetUserSelectWhenOtherChange(keyName, usm);
        }
        
        switch (keyName) {
            // 切换列表与矩阵显示
            case "reporttype":
                // Toggles the list and matrix panels and refreshes only the one now shown; the
                // general refresh at the end is skipped for this field.
                if ("1".equalsIgnoreCase(e.getChangeSet()[0].getNewValue().toString())) {
                    getView().setVisible(true, "threelist");
                    getView().setVisible(false, "matrixshow");
                    refreshBillList(false);
                } else {
                    getView().setVisible(false, "threelist");
                    getView().setVisible(true, "matrixshow");
                    refreshSpread(false);
                }
                break;
            case "model":
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (obj != null) {
                    // A new model invalidates everything: the page size is reloaded, the cached
                    // model id updated, the header cleared, permissions recomputed (organizations
                    // before templates), and the saved selection for the new model applied.
                    long modelId = obj.getLong(ID);
                    // 初始化表格行数
                    loadPageRowFromDB();
                    // 体系改变时，更新缓存中体系ID
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
                    // 清空所有数据
                    clearAllData();
                    cacheOrgPerms();
                    initCheckTmplPerm();
                    // 重新设置体系之外自选汇总的取值
                    setUserSelectF7Value(String.valueOf(modelId));
                    refreshBillList(false);
                    getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(modelId,"checkScale"));
                }
                break;
            case "cslscheme":
                // A new scheme changes the organization tree, so organizations and dependent
                // header values are cleared.
                if (e.getChangeSet()[0].getNewValue() != null) {
                    getModel().setValue("myorg", null);
                    getModel().setValue("opporg", null);
                    clearAllData();
                }
                break;
            case "scenario":
                // The catalog combo is rebuilt for the new scenario, and year, period and own
                // organization are cleared because they were chosen under the old one.
                setOffsetType();
                // 情景改变，清空年度、期间、本方单位
                getModel().setValue("year", null);
                getModel().setValue("period", null);
                getModel().setValue("myorg", null);
                getModel().setValue("offsettype", "all");
                changeCheckTmpByOffsetType();
                break;
            case "year":
                // Re-validates the remembered own organizations against the organization tree of
                // the new year or period.
                checkUnEffectOrg();
                changeCheckTmpByOffsetType();
                break;
            case "period":
                checkUnEffectOrg();
                changeCheckTmpByOffsetType();
                break;
            case "myorg":
                // 本方单位清空时，清空缓存
                if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().length() == 0) {
                    getPageCache().remove("myorgCache");
                    getPageCache().remove("myorg");
                }
                changeCheckTmpByOffsetType();
                break;
            case "opporg":
                if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue().toString().length() == 0) {
                    getPageCache().remove("opporgCache");
                    getPageCache().remove("opporg");
                }
                changeCheckTmpByOffsetType();
                break;
            case "process":
                changeCheckTmpByOffsetType();
                break;
            case "offsettype":
                changeCheckTmpByOffsetType();
                break;
            case "createtype":
                changeCreateType();
                changeCheckTmpByOffsetType();
                break;
            default:
                break;
        }
        if (!"reporttype".equals(keyName)) {
            pushCache();
            refreshData(false);
        }
    }

    /**
     * Adapts the page to the create type; a null value changes nothing. Check-and-adjust drops own
     * organizations that contain leaf members, since its selector offers only non-leaf ones, and
     * re-enables the check button that a scope-90 pick may have disabled. It also clears and locks
     * the opposite side, forces and locks process "ARPT", shows the adjust, difference and
     * unconfirm buttons and the four adjustment columns, and hides plain check. Check mode
     * reverses those switches. The data provider is then re-registered and the list view updated.
     */
    private void changeCreateType(){
        BillList billList = (BillList) this.getView().getControl(ctl_billlistap);
        Object createtype = getModel().getValue("createtype");
        if(createtype !=null){
            if(Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, createtype)){
                // 合并调整生成
                if(checkMyOrgContainsLeaf()){
                    // 本方单位包含明细成员时，清空本方单位
                    getPageCache().remove("myorgCache");
                    getPageCache().remove("myorg");
                    getModel().setValue("myorg", null);
                    // 恢复对账按钮可用
                    getView().setEnable(true, "btn_check");
                }
                // 清除对方单位
                getPageCache().remove("opporgCache");
                getPageCache().remove("opporg");
                getModel().setValue("opporg", null);
                this.getView().setEnable(false, "opporg");
                // 过程为合并调整后
                getModel().setValue("process", "ARPT");
                getView().setEnable(false, "process");
                getView().setVisible(true, new String[] {"btn_checkandadjust","btn_diffprocess","btn_unaudit"});
                getView().setVisible(false, new String[] {"btn_check"});
                
                // 显示调整分录列
                billList.getShowListColumns().forEach(e->{
                    if (Arrays.asList("adjustnumber","diffmode","status","isautoelim").contains(e.toString())) {
                        e.setVisible(1);
                    }
                });
            }else if(Objects.equals(CheckCreateTypeEnum.CHECK_CREATE.value, createtype)){
                // 对账生成
                this.getView().setEnable(true, "opporg");
                this.getView().setEnable(true, "process");
                getView().setVisible(false, new String[] {"btn_checkandadjust","btn_diffprocess","btn_unaudit"});
                getView().setVisible(true, new String[] {"btn_check"});
                
                // 隐藏调整分录列
                billList.getShowListColumns().forEach(e->{
                    if (Arrays.asList("adjustnumber","diffmode","status","isautoelim").contains(e.toString())) {
                        e.setVisible(0);
                    }
                });
            }
            // 更新查询提供器，重新设置金额精度
            addBillCreateListDataProviderListener(billList);
            this.getView().updateView(ctl_billlistap);
        }
    }
    
    /**
     * 清除所有数据
     */
    private void clearAllData() {
        for (String key : dimKeys) {
            getModel().setValue(key, null);
        }
        getModel().setValue("myorg", null);
        getModel().setValue("opporg", null);
        getModel().setValue("currency", null);
        getModel().setValue("offsettype", "all");
        getModel().setValue("checktmp", null);
    }

    /**
     * 设置可参与合并方案
     */
    private void setCslScheme(long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection cslscheme = QueryServiceHelper.query("bcm_cslscheme", ID + "," + NAME + "," + NUMBER, new QFilter[] { qFilter });
        if (cslscheme == null || cslscheme.size() == 0) {
            getModel().setValue("cslscheme", null);
            return;
        }
        long cslId = cslscheme.get(0).getLong(ID);
        for (DynamicObject csl : cslscheme) {
            if ("DefaultScheme".equalsIgnoreCase(csl.getString(NUMBER))) {
                cslId = csl.getLong(ID);
                break;
            }
        }
        getModel().setValue("cslscheme", cslId);

    }

    /**
     * Checks that the remembered own organizations are still valid for the chosen model, year and
     * period; without those or without a cached selection it does nothing. Each failed step shows
     * the same "organizations changed, please reselect" tip and clears the own-organization text.
     */
    private void checkUnEffectOrg() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String cslschemeId = UserSelectUtil.getF7SelectId(this.getView(), "cslscheme");
        String orgId = this.getPageCache().get("myorgCache");
        Map<Long, Integer> orgScopeMap = new HashMap<>();
        if (model != null && year != null && period != null && orgId != null) {
            List<Long> orgIdList = new ArrayList<>(16);
            for (String orgPart : orgId.split(",")) {
                String[] orgScope = orgPart.split(";");
                // Entries whose id part is not all digits are skipped; the others record their
                // scope for the display text built at the end.
                if (NumberUtils.isDigits(orgScope[0])) {
                    orgIdList.add(Long.valueOf(orgScope[0]));
                    orgScopeMap.put(Long.valueOf(orgScope[0]), Integer.valueOf(orgScope[1]));
                }
            }
            
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("id","in",orgIdList));
            
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,copyfrom,longnumber", qfBuilder.toArray());
            // The count is compared again after each helper call on doc, so any member missing or
            // removed by version or parent-disable filtering invalidates the selection.
            if (doc == null || doc.size() != orgIdList.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("myorg", null);
                return;
            }
            
            EntityVersioningUtil.filterVersionOrgTree(doc,model.getString("id"),year.getString("number"),period.getString("id"));
            if (doc == null || doc.size() != orgIdList.size()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("myorg", null);
                return;
            }
            
            OrgServiceHelper.getMergeOrgListByParentDisable(doc, model.getString("id"), year.getString("number"), period.getString("id"), cslschemeId);
            if (doc == null || doc.size() != orgIdList.size()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("myorg", null);
                return;
            }
            // Any organization the search helper reports as not effective for this year and period
            // also invalidates the selection.
            Map<String, DynamicObject> disableOrgMap = SearchHelper
                    .getUnEffectiveOrg(Collections.singletonList(year.getString("number")),
                            Collections.singletonList(period.getLong("id")), orgIdList, model.getLong("id"));
            if (disableOrgMap.size() > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重新选择组织成员。", "CheckMainPagePlugin_75", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("myorg", null);
                return;
            }
            
            // Organizations that do not take part in consolidation for this scenario, year and
            // period are reported. With CM030 off the selection is cleared; with it on their names
            // get the "(not in consolidation)" suffix.
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(doc, this.getModelId(), scene.getLong("id"), year.getLong("id"), period.getLong("id"));
            if (noMerge != null && noMerge.size() > 0) {
                Set<Long> noMergeIds = new HashSet<>(16);
                List<String> nameList = new ArrayList<>(noMerge.size());
                for (DynamicObject dy : noMerge) {
                    nameList.add(dy.getString(NAME));
                    noMergeIds.add(dy.getLong(ID));
                }

                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s在此期间不参与合并。", "CheckMainPagePlugin_77", "fi-bcm-formplugin", new Object[0]), StringUtils.join(nameList, ",")));

                if (!ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM030")) {
                    this.getModel().setValue("myorg", null);
                    return;
                }

                for (DynamicObject dyn : doc) {
                    if (noMergeIds.contains(dyn.getLong(ID))) {
                        dyn.set(NAME, String.format(ResManager.loadKDString("%s(不参与合并)", "OrgServiceHelper_1", "fi-bcm-business", new Object[0]), dyn.getString(NAME)));
                    }
                }
            }
            List<String> myOrgNameList = new ArrayList<>(doc.size());
            for(DynamicObject dy : doc) {
                Integer scope = orgScopeMap.get(dy.getLong(ID));
                if(RangeEnum.VALUE_10.getValue() == scope) {
                    myOrgNameList.add(dy.getString(NAME));
                }else {
                    myOrgNameList.add(String.format(ResManager.loadKDString("%1$s的%2$s", "CheckMainPagePlugin_81", "fi-bcm-formplugin", new Object[0]),dy.getString(NAME),RangeEnum.getRangeByVal(scope).getName()));
                }
            }
            // Rebuilds the display text in the same bare-name or name-with-range form as
            // initMyorgSelect.
            this.getModel().setValue("myorg", StringUtils.join(myOrgNameList, ","));
        }
    }
   
    /**
     * Rebuilds the matrix from scratch. When required fields are missing it returns silently and
     * the sheet keeps its old content. After building, the spread model is cached for later edits
     * such as hideNoDataCell.
     */
    private void refreshSpread(boolean showMsg) {
        Sheet sheet = this.getEffectiveSheet();
        if (!checkParams(showMsg)) {
            return;
        }
        SearchHelper.clearSheet(sheet, spreadKey, this.getClientViewProxy());
        this.buildMatrixSpreadAndData(sheet);
        cacheSpreadModel();
    }

    /**
     * 根据过程、调整单位标记，修改对账模板下拉项
     */
    private void changeCheckTmpByOffsetType() {
        // 情景
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        if (scene == null || this.getMyOrgIds().size() == 0) {
            // 情景或者本方单位为空，直接返回
            return;
        }
        
        String offsettype = getModel().getValue("offsettype") == null? "" : getModel().getValue("offsettype").toString();
        // Catalog "all" means every catalog; otherwise the value is split into catalog numbers.
        String[] numbers = offsettype.contains("all") ? null : offsettype.split(",");
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("scenario", "=", scene.getLong(ID));
        if (numbers != null) {
            qFilter.and(new QFilter("templatecatalog.number", "in", numbers));
        }
        
        DynamicObjectCollection checkTmpCollection = QueryServiceHelper.query("bcm_checktmpl", "id,name,number,elimtype", new QFilter[] { qFilter }, "sequence asc,id asc");
        Set<Long> allAccessTmplIds = new HashSet<>(16); // 记录所有可用的
        // 已分配到有权本方单位的模板
        Set<Long> orgAccessTmplIds = new HashSet<>(16);
        // In check-and-adjust mode read-only organizations are excluded as well; the skip message
        // is not used here.
        List<Long> myOrgIds = filterMyCompanyByPerm(Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, getModel().getValue("createtype"))).p1;
        if (myOrgIds.size() > 0 && checkTmpCollection.size() > 0) {
            Set<Long> tmplIds = checkTmpCollection.stream().map(e -> e.getLong(ID)).collect(Collectors.toSet());
            Set<String> orgnums = new HashSet<>(myOrgIds.size());
            for (Long id : myOrgIds) {
                IDNumberTreeNode memberNode = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", id);
                orgnums.add(memberNode.getNumber());
            }
            // Only templates dispensed to the permitted own organizations become selectable by
            // default.
            Set<Long> tmplIdSet = CheckUtil.queryDispensedTmpls(getModelId(), scene.getLong(ID), tmplIds, offsettype, orgnums);
            orgAccessTmplIds.addAll(tmplIdSet);
            allAccessTmplIds.addAll(tmplIdSet);
        }
        // 加入当前条件下已有对账记录的模板
        getModel().beginInit();
        // The temporary "all" makes setOffsetAndTmpl skip the template condition, so records of
        // every template under the current header are found. The value is then cleared, and both
        // assignments happen between beginInit and endInit.
        getModel().setValue("checktmp", "all");
        if(checkParams(false)) {
            Set<Long> recordTmplIds = QueryServiceHelper.query("bcm_checkrecord", "id, number, checktmpl.id", new QFilter[] {setBillListFilter()}).stream()
                    .map(e -> e.getLong("checktmpl.id")).collect(Collectors.toSet());
            allAccessTmplIds.addAll(recordTmplIds);
        }
        getModel().setValue("checktmp", null);
        getModel().endInit();
        // 合并有权限模板
        if(allAccessTmplIds.size() > 0) {
            // 过滤对账模板
            checkTmpCollection.removeIf(e -> !allAccessTmplIds.contains(e.getLong("id")));
        }else {
            checkTmpCollection.clear();
        }
        List<Long> noPermCheckTmpIds = getCheckTmplPermByType(KEY_NOPERMCHECKTMPL);
        // Non-administrators also lose templates whose permission class is "no permission".
        if(!getAdminUserBol()) {
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(noPermCheckTmpIds)) {
                // 过滤对账模板
                checkTmpCollection.removeIf(e -> noPermCheckTmpIds.contains(e.getLong(ID)));
            }
        }
        // 设置对账模板下拉框
        ComboEdit comboEdit = (ComboEdit) getControl("checktmp");
        List<ComboItem> data = new ArrayList<>(10);
        for (DynamicObject obj : checkTmpCollection) {
            data.add(new ComboItem(new LocaleString(obj.getString("name")), obj.getString("id")));
        }
        comboEdit.setComboItems(data);
        // 设置默认值
        if (checkTmpCollection == null || checkTmpCollection.size() <= 0) {
            getModel().setValue("checktmp", null);
        } else {
            StringBuilder ids = new StringBuilder();
            checkTmpCollection.forEach(e -> {
                if (orgAccessTmplIds.contains(e.getLong("id"))) {
                    ids.append(e.getLong("id")).append(",");
                }
            });
            if (ids.length() > 0) {
                getModel().setValue("checktmp", ids.toString());
            } else {
                getModel().setValue("checktmp", null);
            }
        }
        this.getView().updateView("checktmp");
    }

    /**
     * Builds the matrix of conversion differences: opposite organizations down column 0 from row
     * 2, own organizations across row 0 from column 1. Records share the list filter and sort
     * order. Records for the same own/opposite pair are summed into one. Headers, widths, styles,
     * freezing and spans are sent first, then every cell value in one batch, and finally the sheet
     * is locked.
     */
    private void buildMatrixSpreadAndData(Sheet sheet) {
        QFilter qFilter = this.setBillListFilter();
        DynamicObjectCollection record = QueryServiceHelper.query("bcm_checkrecord",
                "id,myentity,myentity.name,myentity.number,oppositeentity,oppositeentity.name,oppositeentity.number,cvtdifmoney", new QFilter[]
                { qFilter }, "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
        
        // 对账差异合并
        Map<String, DynamicObject> recordMap = new HashMap<>(16);
        // Walks backwards so removing a duplicate never shifts a record not yet visited. The
        // survivor is the pair's last record in sort order: three A:B records of 10, -3 and 5
        // leave one record of 12.
        for (int i = record.size() - 1; i >= 0; i--) {
            DynamicObject rec = record.get(i);
            String key = rec.getString("myentity") + ":" + rec.getString("oppositeentity");
            DynamicObject recIn = recordMap.get(key);
            if (recIn == null) {
                recordMap.put(key, rec);
            } else {
                recIn.set("cvtdifmoney", recIn.getBigDecimal("cvtdifmoney").add(rec.getBigDecimal("cvtdifmoney")));
                record.remove(i);
            }
        }
        
        // 获取矩阵表头行列
        List<String> myEntityList = new ArrayList<>(record.size());
        List<String> interEntityList = new ArrayList<>(record.size());
        Map<String, DynamicObject> recMap = new HashMap<>(16);
        String showstyle = getPageCache().get(SHOW_STYLE);
        for (DynamicObject rec : record) {
            String myEntity = rec.getString("myentity");
            String interEntity = rec.getString("oppositeentity");
            // Keyed "ownId,oppositeId", the same order buildMatrixSpreadData uses when it looks
            // cells up.
            recMap.put(myEntity + "," + interEntity, rec);
            // Each header entry is "id,label". The label follows the show style, with
            // "number-name" in numbername mode and the name by default. Duplicates are skipped, so
            // the first-seen order is kept.
            String myEntityEle = myEntity + "," + rec.getString("myentity.name");
            if ("number".equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number");
            } else if ("numbername".equals(showstyle)) {
                myEntityEle = myEntity + "," + rec.getString("myentity.number") + "-" + rec.getString("myentity.name");
            }
            if (!myEntityList.contains(myEntityEle)) {
                myEntityList.add(myEntityEle);
            }
            String interEntityEle = interEntity + "," + rec.getString("oppositeentity.name");
            if ("number".equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number");
            } else if ("numbername".equals(showstyle)) {
                interEntityEle = interEntity + "," + rec.getString("oppositeentity.number") + "-" + rec.getString("oppositeentity.name");
            }
            if (!interEntityList.contains(interEntityEle)) {
                interEntityList.add(interEntityEle);
            }
        }
        // 设置表头行列
        List<Map<String, Object>> cellValues = new ArrayList<>((interEntityList.size()+2)*(myEntityList.size()+1));
        cellValues.add(packedUpdateCellMap(0, 0, ResManager.loadKDString("本方单位", "CheckMainPagePlugin_22", "fi-bcm-formplugin", new Object[0])));
        cellValues.add(packedUpdateCellMap(1, 0, ResManager.loadKDString("对方单位", "CheckMainPagePlugin_23", "fi-bcm-formplugin", new Object[0])));
        // Opposite organizations become row headers from row 2, and own organizations become
        // column headers from column 1.
        this.buildTableHead(sheet, interEntityList, 2, cellValues, false);
        this.buildTableHead(sheet, myEntityList, 1, cellValues, true);
       
        this.setColumnWidth(sheet, 200);
        this.setTableHeadDisplay(sheet, 1);
        this.setFrozen();
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), spreadKey);
        spreadEasyInvoker.setBatch(true);
        // Merges rows 0 and 1 in every own-organization column into one header cell.
        for (int i = 1; i < sheet.getMaxColumnCount(); i++) {
            spreadEasyInvoker.setSpan(0, i, 2, 1);
        }
        spreadEasyInvoker.startToInvoke();
     // 设置数据
        this.buildMatrixSpreadData(sheet, recMap, cellValues);
        // 设置数据显示格式
        this.formatValue(sheet);
        // 设置值
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));

        // 设置锁定
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), spreadKey, Collections.singletonList(sheet.getSheetName()));
    }

    /**
     * 设置结果数据
     * 
     * @param sheet
     *            表
     * @param recMap
     *            结果集合
     */
    private void buildMatrixSpreadData(Sheet sheet, Map<String, DynamicObject> recMap, List<Map<String, Object>> cellValues) {
        // Fills every data cell by joining the column header's id (own) with the row header's id
        // (opposite). A missing pair gets "-", which hideNoDataCell looks for. The value is
        // written to the server-side sheet and queued for the client batch.
        for (int rowNum = 2; rowNum < sheet.getMaxRowCount(); rowNum++) {
            for (int colNum = 1; colNum < sheet.getMaxColumnCount(); colNum++) {
                Cell cell = sheet.getCell(rowNum, colNum);
                Cell rowCell = sheet.getCell(rowNum, 0);
                Cell colCell = sheet.getCell(0, colNum);
                String ids = colCell.getUserObject(ID) + "," + rowCell.getUserObject(ID);
                DynamicObject obj = recMap.get(ids);
                if (obj == null) {
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, "-"));
                    cell.setValue("-");
                } else {
                    cell.setValue(obj.get("cvtdifmoney"));
                    cellValues.add(packedUpdateCellMap(rowNum, colNum, obj.get("cvtdifmoney")));
                }
            }
        }
    }

    /**
     * 生成表头
     * 
     * @param sheet
     *            表
     * @param entityList
     *            实体list
     * @param num
     *            开始行列
     * @param isH
     *            是否为行列
     */
    private void buildTableHead(Sheet sheet, List<String> entityList, int num, List<Map<String, Object>> cellValues, boolean isH) {
        // 设置表头
        for (String entityText : entityList) {
            String[] entitys = entityText.split(",");
            Cell cell = sheet.getCell(num, 0);
            if (isH) {
                cell = sheet.getCell(0, num);
                cellValues.add(packedUpdateCellMap(0, num, entitys[1]));
            } else {
                cellValues.add(packedUpdateCellMap(num, 0, entitys[1]));
            }
            cell.setUserObject(ID, entitys[0]);
            num++;
        }
    }

    /**
     * 设置值格式
     * 
     * @param sheet
     *            表
     */
    private void formatValue(Sheet sheet) {
        // 设置范围
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), sheet.getMaxRowCount() - 2);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount() - 1);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);
        // 设置格式
        Integer scale = getUserDefineScale();
        if(scale == null) {
            scale = 2;
        }
        Map<String, Object> styleMap = new HashMap<>(16);
        StringBuilder sb = new StringBuilder("#,##0");
        if (scale > 0) {
            sb.append(".");
        }
        for (Integer i = 0; i < scale; i++) {
            sb.append("0");
        }
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());

        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(features));

    }

    /**
     * 设置列宽
     * 
     * @param sheet
     *            表
     */
    private void setColumnWidth(Sheet sheet, int width) {
        Map<String, Object> map = new HashMap<>(16);
        int[] colindex = new int[sheet.getMaxColumnCount()];
        for (int i = 0; i < colindex.length; i++) {
            colindex[i] = i;
        }
        map.put("index", colindex);
        map.put("num", width);
        SpreadClientInvoker.invokeSetColumsWidthMethod(this.getClientViewProxy(), spreadKey, map);
    }

    /**
     * 设置表头格式
     * 
     * @param sheet
     *            表
     */
    private void setTableHeadDisplay(Sheet sheet, int rowCount) {
        // 设置范围
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), rowCount);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), sheet.getMaxColumnCount());
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);
        // 设置背景色以及居中
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2");
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);

        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
    }

    /**
     * 设置冻结
     */
    private void setFrozen() {
        Map<String, Object> features = new HashMap<>(16);
        features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 2);
        features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 1);
        features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#000000");
        SpreadClientInvoker.invokeSetFrozenSheetMethod(this.getClientViewProxy(), spreadKey, features);
    }

    /**
     * Reverts confirmed records to unconfirmed. Everything is rejected up front when the header is
     * incomplete, nothing is selected, a period is closed under CM012, a record's entity is
     * read-only, or an organization's workflow is already submitted. Each remaining record is then
     * classified, and only confirmed ones (status 2) with an enabled template are reverted. A
     * combined tip explains the rejects, and one log entry is written per record.
     */
    private void actionUnAudit() {
        if (!checkParams(true))
            return;
        Long[] ids = getSelectEntry();
        if (ids == null) {
            throw new KDBizException(ResManager.loadKDString("请选择一条对账记录进行反确认。", "CheckMainPagePlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        // 控制期间状态
        boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if (periodManage && !CheckHelper.isStatusAllOpen(Arrays.asList(ids), this, this.getModelId())) {
            return;
        }
        DynamicObjectCollection dos = QueryServiceHelper.query("bcm_checkrecord",
                "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[] { new QFilter("id", "in", ids) });
        if (null == dos || dos.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
        }
        
        // Keeps own-organization name, record number and template name per record id for the log
        // entries written at the end.
        HashMap<String, ArrayList<Object>> map = new HashMap<>(16);   // 记录id:[本方单位名称, 编号, 对账模板名称]
        for (DynamicObject dy : dos) {
            // 权限判断
            if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]),
                        dy.getString("entity.number")));
            }
            ArrayList<Object> list = new ArrayList<>(10);
            list.add(dy.getString("myentity.name"));
            list.add(dy.getString("number"));
            list.add(dy.getString("checktmpl.name"));
            map.put(dy.getString(ID), list);
        }
        // 检查智能抵销单是否有已提交的
        this.checkAllInOneStatus(dos);
        
        List<Long> newIds = new ArrayList<>(10);
        List<String> errIds = new ArrayList<>(10);  // 记录操作失败的对账记录id
        List<String> isNotManualList = new ArrayList<>(10);
        List<String> isUnConfirmedList = new ArrayList<>(10);
        HashMultimap<String, DynamicObject> disableTmpls = HashMultimap.create();//不能反确认的对账模板
        for (DynamicObject d : dos) {
            // An auto-eliminated record whose diffmode is not 3 was not confirmed manually, so it
            // cannot be unconfirmed.
            if (d.getInt("diffmode") != 3 && d.getBoolean("isautoelim")) {
                isNotManualList.add(d.getString("number"));
                errIds.add(d.getString(ID));
                continue;
            }
            if (d.getInt("status") == 2) {
                if(d.getBoolean("checktmpl.isenable")){
                    newIds.add(Long.valueOf((d.getLong("id"))));
                }else{
                    disableTmpls.put(d.getString("checktmpl.number"),d);
                    errIds.add(d.getString(ID));
                }
            } else if (d.getInt("status") == 1) {
                isUnConfirmedList.add(d.getString("number"));
                errIds.add(d.getString(ID));
            }
        }
        
        if (newIds.size() > 0) {
            // 批量反确认
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
            Object[] col = BusinessDataServiceHelper.load((Object[]) newIds.toArray(new Long[0]), (IDataEntityType) rec.getDataEntityType());
            for (Object d : col) {
                DynamicObject recDyn = (DynamicObject) d;
                recDyn.set("status", 1);
                recDyn.set("isautoelim", true);
                recDyn.set("diffmode", 3);
                recDyn.set("adjustnumber", " ");
                recDyn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
                recDyn.set("modifytime", TimeServiceHelper.now());
                DynamicObjectCollection dynamicObjects = recDyn.getDynamicObjectCollection("entryentity");
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    dynamicObjects.forEach(e -> e.set("entrydiffmode", 3));
                }
            }
            List<Long> adjustids = new ArrayList<>(10);
            DynamicObjectCollection docAdjust = QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[] {new QFilter("checkrecord", "in", newIds)});
            docAdjust.forEach(e -> adjustids.add(e.getLong("id")));
            // The linked adjustment ids go to AdjustmentServiceHelper.sycToMDD (flag false, type
            // ELIM) before the records are saved and the adjustment data and headers are deleted,
            // data first.
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), adjustids, false, AdjustTypeEnum.ELIM);
            BusinessDataWriter.save(rec.getDynamicObjectType(), col);
            BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[] {new QFilter("adjust.checkrecord", "in", newIds)});
            BusinessDataWriter.delete("bcm_rptadjust", new QFilter[] {new QFilter("checkrecord", "in", newIds)});
            refreshData(true);
        }
        
        // Reasons are joined with "; " into one tip; when none apply a success message is shown
        // instead.
        StringBuilder msg = new StringBuilder();
        // 更新提示信息
        if (isNotManualList.size() > 0) {
            msg.append(ResManager.loadKDString("编号为", "CheckMainPagePlugin_28", "fi-bcm-formplugin", new Object[0])).append(String.join(", ", isNotManualList))
                    .append(ResManager.loadKDString("的对账记录不是手工确认方式，不允许反确认。", "CheckMainPagePlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
        if (isUnConfirmedList.size() > 0) {
            msg.append(msg.length() > 0 ? "; " : "");
            msg.append(ResManager.loadKDString("编号为", "CheckMainPagePlugin_28", "fi-bcm-formplugin", new Object[0])).append(String.join(", ", isUnConfirmedList))
                    .append(ResManager.loadKDString("的对账记录状态为未确认，不允许反确认。", "CheckMainPagePlugin_30", "fi-bcm-formplugin", new Object[0]));
        }
        if(disableTmpls.size()>0){
            msg.append(msg.length() > 0 ? "; " : "");
            msg.append(String.format(ResManager.loadKDString("对账模板 %s 为禁用状态，对应的对账记录不允许反确认。","CheckMainPagePlugin_82","fi-bcm-formplugin",new Object[0]),String.join(",",disableTmpls.keySet())));
        }
        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CheckMainPagePlugin_33", "fi-bcm-formplugin", new Object[0]));
        }
        
        // 记录日志
        for(Map.Entry<String, ArrayList<Object>> entry : map.entrySet() ) {
            ArrayList<Object> value = entry.getValue();
            String org = (String)value.get(0);
            String number = (String)value.get(1);
            String name = (String)value.get(2);
            if(errIds.contains(entry.getKey())) {
                writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]), 
                        org + " " + number + " " + name + " " + ResManager.loadKDString("反确认失败。","CheckMainPagePlugin_32","fi-bcm-formplugin",new Object[0]));
            }else {
                writeLog(ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]), 
                        org + " " + number + " " + name + " " + ResManager.loadKDString("反确认成功。","CheckMainPagePlugin_33","fi-bcm-formplugin",new Object[0]));
            }
        }
    }

    /**
     * 获得选中行的ID（去重）
     * 
     * @return
     */
    private Long[] getSelectEntry() {
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> values = new ArrayList<>();
        if (rows.size() > 0) {
            for (ListSelectedRow row : rows) {
                Long id = (Long) row.getPrimaryKeyValue();
                if (!values.contains(id)) {
                    values.add(id);
                }
            }
            return values.toArray(new Long[0]);
        } else {
            return null;
        }
    }

    /**
     * Opens the difference-processing tab for the selected records. The tab's page id is this page
     * id plus the first record id, so reopening from the same first record reuses the tab when a
     * parent view exists. The new tab receives the dimension ids, a CheckParam for the first
     * record's entity, the row ids, a per-record permission map, the selected rows' bill numbers
     * and the second-level longnumber of the first record's entity.
     */
    private void actionDiffProcess(Long... rows) {
        if (!checkParams(true))
            return;
        if (rows == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条对账记录进行差异处理。", "CheckMainPagePlugin_34", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 控制期间状态
        boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if (periodManage && rows != null && !CheckHelper.isStatusAllOpen(Arrays.asList(rows), this, this.getModelId())) {
            return;
        }
        if (rows != null && rows.length > 0) {
            
            List<Object> ids = new ArrayList<>(rows.length);
            Map<Long, Integer> perms = new HashMap<>(rows.length);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", "id,diffmode,entity,entity.number", new QFilter[] { new QFilter("id", "in", rows) });
            
            // 收集记录ID及组织权限
             dynamicObjects.forEach(e -> {
                 ids.add(e.get("id"));
                 // Stores each record's organization permission under its id so the opened page
                 // can apply it per row.
                 perms.put(e.getLong("id"), getOrgMemberPerm(e.getString("entity")));
             });

            // Fewer results than selected ids means some records were deleted since selection.
            if (ids.size() != rows.length) {
                // 有数据被删除
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
            } 

            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            String pageId = getView().getPageId() + rows[0];
            if(mainPageView != null && mainPageView.getView(pageId) != null && parentView!=null){
            	IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();	//激活child页面
                getView().sendFormAction(childFormView);	//激活后还需要将父页面传递过去
            }else {
            	mainPageView = mainPageView == null?this.getView():mainPageView;
            	FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_checkbalance");
                param.setPageId(pageId);	
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", this.getModelId());
                param.setCustomParam("KEY_SCENARIO_ID", ((DynamicObject) getModel().getValue(dimKeys.get(0))).getString(ID));
                param.setCustomParam(KEY_YEAR_ID, ((DynamicObject) getModel().getValue(dimKeys.get(1))).getString(ID));
                param.setCustomParam(KEY_PERIOD_ID, ((DynamicObject) getModel().getValue(dimKeys.get(2))).getString(ID));
                Pair<Long, String> org = Pair.onePair(dynamicObjects.get(0).getLong("entity"), dynamicObjects.get(0).getString("entity.number"));
                CheckParam checkParam = getCheckParam(org, true);
                param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
                param.setCustomParam("rows", rows);
                // 差异处理列表权限
                param.setCustomParam("perms", perms);
                
                param.setCustomParam("groupNums", getAllSelectedRows());
                param.setCustomParam("parentLongNumber", EntityServiceHelper
                        .getSecondLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0).getLong("entity"))));

                param.setCaption(ResManager.loadKDString("对账差异处理", "CheckMainPagePlugin_38", "fi-bcm-formplugin", new Object[0]));
                if(parentView==null){
                    getView().showForm(param);
                    getView().sendFormAction(mainPageView);
                }else {
                    parentView.showForm(param);
                    getView().sendFormAction(parentView);
                }
            }
            
        }
    }

    /**
     * Maps each selected row's string form to its bill number, keeping the first one seen.
     */
    private Map<String, String> getAllSelectedRows() {
        BillList billList = getControl(ctl_billlistap);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Map<String, String> rowMap = new HashMap<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            if (StringUtil.isEmptyString(rowMap.get(selectedRow.toString()))) {
                rowMap.put(selectedRow.toString(), selectedRow.getBillNo());
            }
        }
        return rowMap;
    }

    /**
     * 获得多个对账模板ID的Pair类(指没有""空时)
     * 
     * @return
     */
    private Pair<Long[], String> getPairByCtlTmpl() {
        List<Long> pkIds = getChecktmplFilterId();
        if (pkIds.size() > 0) {
            Long[] ids = new Long[pkIds.size()];
            int i = 0;
            for (Long id : pkIds) {
                ids[i] = id;
                i += 1;
            }
            return Pair.onePair(ids, null);
        } else {
            return null;
        }
    }

    /**
     * 获得对账模板的过滤条件
     * 
     * @return
     */
    private List<Long> getChecktmplFilterId() {
        String checktmpls = (String) getModel().getValue("checktmp");
        List<Long> pkIds = new ArrayList<>(10);
        if (!StringUtils.isEmpty(checktmpls)) {
            String[] checktmplsArray = checktmpls.split(",");
            for (String id : checktmplsArray) {
                if ("0".equals(id)) {
                    return new ArrayList<>(10);
                } else if (!"".equals(id)) {
                    pkIds.add(Long.parseLong(id));
                }
            }
        }
        return pkIds;
    }

    /**
     * 剔除未开启数据期间的组织
     * 
     * @param entities
     * @param numsSet
     * @param list
     *            收集被剔除的组织编号
     * @return
     */
    private Set<String> getCheckEntity(List<Tuple<Long, String, String>> entities, Set<String> numsSet, List<String> list) {

        Set<String> entrystatus = new HashSet<>(0);

        boolean periodManage = ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM012");
        if (periodManage) {
            // 期间参数：
            Long scene = ((DynamicObject) this.getModel().getValue(dimKeys.get(0))).getLong(ID);
            Long period = ((DynamicObject) this.getModel().getValue(dimKeys.get(2))).getLong(ID);
            Long year = ((DynamicObject) this.getModel().getValue(dimKeys.get(1))).getLong(ID);

            // 目标成员关闭校验
            entrystatus = PeriodSettingHelper.batchSelectPeriodStatusOpen(this.getModelId(), numsSet, scene, year, period, "datastatus");
            for (int i = entities.size() - 1; i >= 0; i--) {
                // 非OPEN状态跳过
                if (!entrystatus.contains(entities.get(i).p2)) {
                    list.add(entities.get(i).p2);
                    entities.remove(i);
                }

            }
        }

        return entrystatus;
    }
    
    /**
     * 判断用户是否为体系管理员，非管理员时缓存对账模板权限
     */
    private void initCheckTmplPerm() {
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));

      getPageCache().put(KEY_ADMINUSERBOL, adminUserBol.toString());
      if(!adminUserBol) {
          ArrayListMultimap<String, Long> checkTmplPermMap =
                  PermClassEntityHelper.getPermissionMapBatch("bcm_checktmpl", String.valueOf(this.getModelId()), RequestContext.get().getUserId());
          Map<String, String> allCheckTmplPermMap = new HashMap<>();
          for (String key: checkTmplPermMap.keySet()) {
              List<Long> ids = checkTmplPermMap.get(key);
              ids.forEach(id -> {
                  allCheckTmplPermMap.put(id.toString(), key);
              });
          }
          getPageCache().put(KEY_ALLCHECKTMPLPERMMAP, SerializationUtils.toJsonString(allCheckTmplPermMap));
          getPageCache().put(KEY_NOPERMCHECKTMPL, SerializationUtils.toJsonString(
                  checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()) == null ?
                          new ArrayList<Long>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())));
          getPageCache().put(KEY_READONLYCHECKTMPL, SerializationUtils.toJsonString(
                  checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()) == null ?
                          new ArrayList<Long>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue())));
          getPageCache().put(KEY_READWRITEHECKTMPL, SerializationUtils.toJsonString(
                  checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue()) == null ?
                          new ArrayList<Long>() : checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.READWRITE.getValue())));
      }
    }
    
    /**
     * A missing cache entry parses as false, so permissions are then treated as those of a
     * non-administrator.
     */
    private Boolean getAdminUserBol() {
        return Boolean.parseBoolean(this.getPageCache().get(KEY_ADMINUSERBOL));
    }
    
    /**
     * Reads a cached JSON list of template ids back as Longs; a missing entry gives an empty list.
     */
    private List<Long> getCheckTmplPermByType(String key) {
        List<Long> result = new ArrayList<>();
        String s = getPageCache().get(key);
        if(StringUtils.isNotEmpty(s)) {
            @SuppressWarnings("unchecked")
            List<Object> o = SerializationUtils.fromJsonString(s, List.class);
            o.forEach(e -> {
                result.add(LongUtil.toLong(e));
            });
        }
        return result;
    }
    
    /**
     * Reads back the template id to permission-class map, or an empty map when it is not cached.
     */
    private Map<String, String> getAllCheckTmplPermMap() {
        String s = getPageCache().get(KEY_ALLCHECKTMPLPERMMAP);
        if(StringUtils.isNotEmpty(s)) {
            return SerializationUtils.fromJsonString(s, Map.class);
        }
        return new HashMap<>();
    }

    /**
     * Applies one difference mode (big, small, absolute big, absolute small) to the selected
     * records, grouped by entity. Selection is required. Deleted records, read-only entities,
     * records with an empty diffmode, closed periods under CM012 and submitted workflows stop the
     * whole batch before anything changes. Only unconfirmed records (status 1) that are manual
     * (not auto-eliminated, or diffmode 3) and have an enabled template are processed.
     */
    private void actionBatchDiffProcess(DiffModeEnum checkMode) {
        Long[] rows = getSelectEntry();
        if (rows == null || rows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择对账记录。", "CheckMainPagePlugin_42", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        checkParams(true);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecord",
                "id, entity.id, entity.number, entity.name, number, status, diffmode, isautoelim,createtype,checktmpl.isenable,checktmpl.number", new QFilter[] { new QFilter("id", "in", rows) });
        if (doc.size() != rows.length) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin", new Object[0]));
        }
        for (DynamicObject dy : doc) {
            // 权限判断
            if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前用户对组织 %s 为只读权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin", new Object[0]),
                        dy.getString("entity.number")));
            }
        }
        boolean diffmode = doc.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("diffmode")));
        if (diffmode) {
            throw new KDBizException(ResManager.loadKDString("分录已被删除，请重新对账。", "CheckMainPagePlugin_66", "fi-bcm-formplugin", new Object[0]));
        }
        // 控制期间状态
        boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if (periodManage && rows != null && !CheckHelper.isStatusAllOpen(Arrays.asList(rows), this, this.getModelId())){
            return;
        }

        // 检查智能抵销单是否有已提交的
        this.checkAllInOneStatus(doc);
        
        // 按组织分组
        HashMultimap<Pair<Long, String>, Long> mulMap = HashMultimap.create();
        HashMultimap<String, DynamicObject> disableTmplCheckRecords = HashMultimap.create();//禁用模板对应的对账记录
        doc.forEach(e -> {
            // Records of disabled templates are collected only for the message; other ineligible
            // records are silently left out.
            if ((!e.getBoolean("isautoelim") || e.getInt("diffmode") == 3) && e.getInt("status") == 1) { // 手工确认方式且未确认
                if (e.getBoolean("checktmpl.isenable")) {
                    mulMap.put(Pair.onePair(e.getLong("entity.id"), e.getString("entity.number")), e.getLong("id"));
                } else {
                    disableTmplCheckRecords.put(e.getString("checktmpl.number"), e);
                }
            }
        });
        if (mulMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("只能对手工确认且启用状态的模板对应的对账记录进行批量差异处理。", "CheckMainPagePlugin_40", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        
        StringBuilder msg = new StringBuilder();
        mulMap.asMap().forEach((entityPair, ids) -> {
            if (!ids.isEmpty()) {
                // 根据组织校验参数
                CheckParam checkParam = getCheckParam(entityPair, true);
                checkParam.put("checkRecordIds", Sets.newHashSet(ids));
                // 传入组织及对账记录ID
                CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), checkMode);

                if (checkResult != null && "fail".equals(checkResult.getErrorCode())) {
                    msg.append(checkResult.getMessage());
                    msg.append("\n");
                }
            }

        });
        if(disableTmplCheckRecords.size()>0) {
            msg.append(String.format(ResManager.loadKDString("对账模板 %s 为禁用状态，对应的对账记录不允许进行批量差异处理。","CheckMainPagePlugin_83","fi-bcm-formplugin",new Object[0]),String.join(",",disableTmplCheckRecords.keySet())));
        }
        // The list is reloaded before the result tip, so rows show their new state even when some
        // entities failed.
        this.refreshBillList(true);
        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
            writeLog(OpItemEnum.BATCHACTION.getName() + checkMode.getName(), OpItemEnum.ERRORTIPS.getName());
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("批量差异处理完成", "CheckMainPagePlugin_41", "fi-bcm-formplugin", new Object[0]));
            // 记录日志
            if (rows != null && mulMap != null && rows.length > 0 && mulMap.size() > 0) {
                String log = "";
                // HashMultimap size counts record ids, so 5 selected records with 3 processed give
                // a log of 3 successes and 2 failures.
                if (rows.length > mulMap.size()) {
                    log = mulMap.size() + OpItemEnum.NUMOFLOG.getName() + ResultStatusEnum.SUCCESS.getName() + " " +
                            (rows.length - mulMap.size()) + OpItemEnum.NUMOFLOG.getName() +ResultStatusEnum.FAIL.getName();                                   
                } else {
                    log = mulMap.size() + OpItemEnum.NUMOFLOG.getName() + ResultStatusEnum.SUCCESS.getName();
                }

                writeLog(OpItemEnum.BATCHACTION.getName() + checkMode.getName(), log);
            }
        }
    }

    /**
     * 导出
     */
    private void actionExport() {
        String selectValue = (String) getModel().getValue("reporttype");
        try {
            if ("1".equalsIgnoreCase(selectValue)) {
                BillList billlista = getControl(ctl_billlistap);
                List<Long> idLists = billlista.getSelectedRows().stream().map(p -> (Long) p.getPrimaryKeyValue()).collect(Collectors.toList());
                if (idLists.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择对账记录", "CheckMainPagePlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                QFilter qFilter = this.setBillListFilter();
                qFilter.and("id", "in", idLists);
                DynamicObjectCollection record = QueryServiceHelper.query("bcm_checkrecord",
                        "checktmpl.name," + "entity.name," + "myentity.name," + "oppositeentity.name," + "myecmoney," + "mycvtpath," + "mycvtmoney,"
                                + "opecmoney," + "opcvtpath," + "opcvtmoney," + "cvtdifmoney," + "adjustnumber," + "diffmode," + "status,isautoelim,"
                                + "modifier.name,modifytime,"+"id," + "myentity.number," + "oppositeentity.number," + "entity.number,"
                                + "checktmpl.number", new QFilter[] { qFilter },
                        "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
                new CheckHelper().exportBillList(this.getClientViewProxy(), record, getPageCache().get(SHOW_STYLE),(String)getModel().getValue("createtype"));
            } else {
                Map<String, Object> map2 = new HashMap<>(16);
                map2.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("对账记录", "CheckMainPagePlugin_43", "fi-bcm-formplugin", new Object[0]));
                SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), spreadKey, map2);
            }
            writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("导出对账报告成功。", "CheckMainPagePlugin_45", "fi-bcm-formplugin", new Object[0]));
        } catch (Exception e) {
            writeLog(ResManager.loadKDString("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("导出对账报告失败。", "CheckMainPagePlugin_46", "fi-bcm-formplugin", new Object[0]));
            // Failures are logged and shown to the user.
            log.error(ThrowableHelper.toString(e));
            this.getView().showErrorNotification(ResManager.loadKDString("导出对账报告失败。", "CheckMainPagePlugin_46", "fi-bcm-formplugin", new Object[0]));
        }
    }
    
    /**
     * Fills the catalog combo with "all" first, followed by every template catalog of the model
     * except the one whose longnumber is "root".
     */
    private void setOffsetType() {
        ComboEdit offsettype = (ComboEdit) getControl("offsettype");
        List<ComboItem> offsettypes = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        qfBuilder.and("longnumber", "!=", "root");
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_checktmplcatalog", "number,name", qfBuilder.toArray());
        offsettypes.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "CheckMainPagePlugin_79", "fi-bcm-formplugin", new Object[0])), "all"));
        for (DynamicObject dn : query) {
            offsettypes.add(new ComboItem(new LocaleString(dn.getString("name")), dn.getString("number")));
        }
        offsettype.setComboItems(offsettypes);
    }

    /**
     * Returns true as soon as any member from the expanded own selection is a leaf; an empty
     * selection gives false.
     */
    private boolean checkMyOrgContainsLeaf() {
        // 判断当前所选本方单位是否包含明细成员
        List<Pair<Long, String>> orgIds = this.getMyOrgIds();
        if(!CollectionUtils.isEmpty(orgIds)) {
            for (Pair<Long, String> id : orgIds) {
                IDNumberTreeNode memberNode = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", id.p1);
                if (memberNode.isLeaf()) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 缓存权限map
     */
    private void cacheOrgPerms() {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(this.getModelId())) {
            this.getPageCache().put(KEY_ISROOT, "true");
            return;
        }
        // 组织维度ID
        Long entityDimensionId = MemberReader.getDimensionIdByNum(this.getModelId(), PresetConstant.ENTITY_DIM);
        Map<Long, Integer> permMap =
                MemberPermHelper.getMemberPermission("bcm_entitymembertree", entityDimensionId, this.getModelId());
        this.getPageCache().put(KEY_PERMMAP, SerializationUtils.toJsonString(permMap));
        if(!modelIds.contains(getModelId())) {
            ArrayListMultimap<String, Long> checkTmplPermMap =
                    PermClassEntityHelper.getPermissionMapBatch("bcm_entitymembertree", String.valueOf(this.getModelId()), RequestContext.get().getUserId());
            Map<String, String> allorgPermMap = new HashMap<>();
            for (String key: checkTmplPermMap.keySet()) {
                List<Long> ids = checkTmplPermMap.get(key);
                ids.forEach(id -> {
                    allorgPermMap.put(id.toString(), key);
                });
            }
            this.getPageCache().put(KEY_PERMCLASSORG, SerializationUtils.toJsonString(allorgPermMap));
        }
    }

    /**
     * Reads back the member id to permission-class map, or an empty map when it is not cached.
     */
    private Map<String, String> getAllOrgClassPermMap() {
        String s = getPageCache().get(KEY_PERMCLASSORG);
        if(StringUtils.isNotEmpty(s)) {
            return SerializationUtils.fromJsonString(s, Map.class);
        }
        return new HashMap<>();
    }
    
    /**
     * 获取缓存组织权限map
     * @return
     */
    private Map<String, Integer> getCachePermMap() {
        String permMap = this.getPageCache().get(KEY_PERMMAP);
        if(permMap == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(permMap, Map.class);
    }
    
    /**
     * 获取组织权限
     * @param memId
     * @return
     */
    private Integer getOrgMemberPerm(String memId) {
        // 缓存校验超管
        if(Boolean.parseBoolean(this.getPageCache().get(KEY_ISROOT))) {
            return PermEnum.READWRITE.getValue();
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if(permMap != null) {
            permNum = permMap.get(memId);
        }
        if(permNum != null) {
            Map<String, String> allOrgClassPermMap = getAllOrgClassPermMap();
            // 取成员权限与权限类权限中较严格的
            if(PermEnum.READONLY.getValue() == permNum && PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(allOrgClassPermMap.get(memId))) {
                return PermEnum.NOPERM.getValue();
            }
            if(PermEnum.READWRITE.getValue() == permNum) {
                if(PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(allOrgClassPermMap.get(memId))) {
                    return PermEnum.NOPERM.getValue();
                }
                if(PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(allOrgClassPermMap.get(memId))) {
                    return PermEnum.READONLY.getValue();
                }
            }
            return permNum;
        } else {
            return PermEnum.NOPERM.getValue();
        }
    }
   
    /**
     * Splits the expanded own organizations by permission. Members without permission are always
     * removed, while read-only ones are removed only when isAdjust is set. It returns the
     * remaining ids and a message naming the skipped numbers, ending with the "skipped" sentence;
     * the message stays empty when nothing was skipped.
     */
    private Pair<List<Long>, StringBuilder> filterMyCompanyByPerm(boolean isAdjust) {
        List<Pair<Long, String>> orgIds = this.getMyOrgIds();
        Set<Pair<Long, String>> noPermOrg = new HashSet<>(16);
        Set<Pair<Long, String>> readOnlyOrg = new HashSet<>(16);
        for(Pair<Long, String> orgId : orgIds) {
            Integer memberPerm = getOrgMemberPerm(orgId.p1.toString());
            if(PermEnum.NOPERM.getValue() == memberPerm) {
                noPermOrg.add(orgId);
                continue;
            }
            if(PermEnum.READONLY.getValue() == memberPerm) {
                readOnlyOrg.add(orgId);
            }
        }
        StringBuilder msg = new StringBuilder();
        // 去除无权组织
        if(noPermOrg.size() > 0) {
            orgIds.removeAll(noPermOrg);
            String nopermOrgNums = Joiner.on(",").join(noPermOrg.stream().map(e -> e.p2).collect(Collectors.toSet()));
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 无权,", "CheckMainPagePlugin_71", "fi-bcm-formplugin", new Object[0]), nopermOrgNums));
        }
        // 合并调整去除只读组织
        if(readOnlyOrg.size() > 0 && isAdjust) {
            orgIds.removeAll(readOnlyOrg);
            String readonlyOrgNums = Joiner.on(",").join(readOnlyOrg.stream().map(e -> e.p2).collect(Collectors.toSet()));
            msg.append(String.format(ResManager.loadKDString("当前用户对组织 %s 只读,", "CheckMainPagePlugin_72", "fi-bcm-formplugin", new Object[0]), readonlyOrgNums));
        }
        if(msg.length() > 0) {
            msg.append(ResManager.loadKDString("已跳过上述组织的对账操作。", "CheckMainPagePlugin_73", "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair(orgIds.stream().map(e -> e.p1).collect(Collectors.toList()), msg);
        
    }
    
    /**
     * Applies the page size saved by beforeClosed for this bill form, if any was stored.
     */
    private void loadPageRowFromDB() {
        BillList billList = this.getView().getControl(ctl_billlistap);
        ListUserConfig listUserConfig = ListUserConfig.retrieve(billList.getBillFormId());
        if (listUserConfig != null) {
            billList.setPageRow(listUserConfig.getPageRows());
        }
    }

    /**
     * Throws as soon as any organization of the given records has its workflow already submitted,
     * which stops the calling operation before any record changes. When year, period, scenario or
     * model is missing it only shows a tip and returns without checking. Names are looked up by
     * organization number, and for duplicates the later name wins.
     */
    private void checkAllInOneStatus(DynamicObjectCollection dos) {
        Pair<Long, String> year = this.getPairByCtl("year");
        Pair<Long, String> period = this.getPairByCtl("period");
        Pair<Long, String> scene = this.getPairByCtl("scenario");
        Pair<Long, String> model = this.getPairByCtl("model");
        if (year == null || period == null || scene == null || model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("未指定财年、情景、期间。", "CheckMainPagePlugin_76", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 检查智能抵销单是否有已提交的
        Map<String, String> nameMap =
                dos.stream().collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"), (k1, k2) -> k2));
        Map<String, Boolean> orgStatus =
                AllInOneUtils.isSubmittedBatch(model.p1, dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet()), scene.p1, year.p1, period.p1);
        for(Map.Entry<String, Boolean> entry : orgStatus.entrySet()) {
            if(entry.getValue()) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。", "CheckMainPagePlugin_80", "fi-bcm-formplugin", new Object[0]),
                                entry.getKey(), nameMap.get(entry.getKey())));
            }
        }
    }

}
