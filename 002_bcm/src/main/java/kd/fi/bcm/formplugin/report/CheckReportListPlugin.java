/*
 * Shows a list of check-report rows filtered by a JSON "qfilter" and by a check-result-type
 * filter. That type filter's value is cached per report tab under the "currrentreport" parameter
 * and read back on later binds and refreshes. Two template-text columns are added for the left and
 * right formula results, and packageData formats every cell of the grid. Clicking a result item
 * parses the row's formula, resolves dimension member ids, and finds the display template and
 * report. It then opens a multi-report tab in the grandparent view, or activates the matching tab
 * in the parent view and selects the matching spreadsheet cell. The spread model, short-number map
 * and member cache are filled lazily and reused across calls.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListColumnContext;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.CheckedFormulaUtil;
import kd.fi.bcm.formplugin.checkupchk.util.NumberQuantileValueUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.FormulaAnalyseUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ParseException;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 勾稽项列表
 */
public class CheckReportListPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener, CreateListColumnsListener {

    private static final String PREFIX_ENT = "Prefix_Ent_";
    protected static final String BILL_LISTAP = "billlistap";
    protected static final String SPREAD_KEY = "report";
    /**
     * Keys of this list's own show parameter; the getters below read the same literal strings
     * rather than these constants.
     */
    protected static final String QFILTER = "qfilter";
    protected static final String MODEL_ID = "modelid";
    protected static final String REPORT_PERIOD_ID = "report_period_id";
    protected static final String REPORT_PERIOD_NUMBER = "report_period_number";
    protected static final String REPORT_YEAR_ID = "report_year_id";
    protected static final String REPORT_YEAR_NUMBER = "report_year_number";
    protected static final String REPORT_ENTITY = "report_entity";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * List field restricted with an "in" filter; when no value is cached for the tab, the defaults
     * are ("2","3") on bind, ("2") after note editing, and ("1".."4") in query-only note editing.
     */
    private static final String CHK_RESULT_TYPE = "chkresulttype";
    /**
     * Must match the row field read here and in packageData ("fulllformula"); a column id starting
     * with "l" selects this field, and any other id selects FULL_RIGHT_FORMULA.
     */
    private static final String FULL_FORMULA = "fulllformula";
    private static final String FULL_RIGHT_FORMULA = "fullrformula";
    private static final String GROUP = "group";
    private static final String NUMBER = "number";
    private static final String MODEL = "model";
    protected TemplateModel template;
    /**
     * Cached by getSpreadModel after the first successful lookup in the parent view; it stays null
     * until a supplier plugin is found.
     */
    protected SpreadManager spread;
    /**
     * Filled on the first "mapdim" cell and filled again whenever it is empty, so an empty result
     * from the service is re-queried for every such cell.
     */
    private Map<Long, String> id2ShortNum = new HashMap<>();
    /**
     * Created once per plugin instance for the current model on the first "mapdim" cell, then
     * shared by all later rows.
     */
    private MemberMsgCache memCache;

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getView().getControl(BILL_LISTAP);
        // The columns and packageData hooks are only attached when the grid control exists on the
        // form.
        if (billList != null) {
            billList.addCreateListColumnsListener(this);
            billList.addPackageDataListener(this::packageData);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = (BillList) this.getView().getControl(BILL_LISTAP);
        JSONArray filter = getQFilter();
        if (filter != null && filter.size() != 0) {
            // setFilter replaces the whole filter parameter, so it must run before the type filter
            // below is appended or that filter would be lost.
            billList.getFilterParameter().setFilter(ReportListUtil.fromJsonArrayToQFilter(filter));
        }
        if (!isOnlyQuery()) {
            // The cache key is the "currrentreport" parameter, or "nokey" when it is absent; the
            // value is the cached type list, or ("2","3") when nothing is cached.
            billList.getFilterParameter().getQFilters().add(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("currrentreport")).orElseGet(() -> "nokey").toString())).orElseGet(() -> Arrays.asList("2", "3"))));
        }
    }

    /**
     * Mirrors the server-side type filter in the client grid filter, so the filter panel shows the
     * same condition that beforeBindData applied.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (!isOnlyQuery()) {
            List<Object> feature = new ArrayList<>();
            Map<String, Object> item = new HashMap<>();
            item.put("fieldName", CHK_RESULT_TYPE);
            item.put("value", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("currrentreport")).orElseGet(() -> "nokey").toString())).orElseGet(() -> Arrays.asList("2", "3")));
            // The "17" compare code and the filter item's field names are passed to the client
            // command unchanged.
            item.put("compare", Collections.singletonList("17"));
            feature.add(item);
            this.getView().executeClientCommand("setGridFilter", new Object[]{BILL_LISTAP, feature});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getView().getControl(BILL_LISTAP);
        // The tab key and the query-only flag are captured once here and reused by every later
        // filter event of this list.
        String currentselecttab = this.getView().getFormShowParameter().getCustomParam("currrentreport");
        boolean isOnlyQuery = isOnlyQuery();
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent e) {
                JSONArray filter = CheckReportListPlugin.this.getQFilter();
                // Extra conditions are only added when a JSON filter was passed in; with an empty
                // one, the event's own filters are left as they are.
                if (filter != null && filter.size() != 0) {
                    if (e.getQFilters() != null) {
                        // The default type filter is only injected when the event carries no
                        // filters at all and the list is not query-only; otherwise the user's own
                        // conditions are kept.
                        if (e.getQFilters() == null || e.getQFilters().size() == 0 && !isOnlyQuery) {
                            //默认的勾稽结果类型查询条件
                            e.getQFilters().add((new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(currentselecttab).orElseGet(() -> "nokey"))).orElseGet(() -> Arrays.asList("2", "3")))));
                        }
                        e.getQFilters().add(ReportListUtil.fromJsonArrayToQFilter(filter));
                    }
                }
                // Every type filter now in the event, including one the user picked, is written to
                // the app cache under the tab key with a timeout argument of 1800. Bind, note
                // editing and refresh then reuse that choice.
                e.getQFilters().stream().filter(qFilter -> CHK_RESULT_TYPE.equals(qFilter.getProperty())).forEach(qFilter -> {
                    if (StringUtils.isNotEmpty(currentselecttab)) {
                        //缓存当前页签的勾稽结果类型过滤值
                        AppCacheServiceHelper.put(currentselecttab, qFilter.getValue(), 1800);
                    }
                });
            }
        });
        // Plain hyperlinks go to the note handler below, and list hyperlinks on template-text
        // items go to the cell-locating overload.
        billList.addHyperClickListener(this);
        billList.addListHyperLinkClickListener(this::hyperLinkClick);
    }

    /**
     * Only the "note" column reacts; other plain hyperlinks are ignored.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        // 处理备注超链接事件
        if (arg.getFieldName().equals("note")) {
            String currentselecttab = this.getView().getFormShowParameter().getCustomParam("currrentreport");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit");
            // 当前选择单据id
            formShowParameter.setCustomParam("id", ((BillList) arg.getSource()).getSelectedRows().get(0).getPrimaryKeyValue());
            if (!isOnlyQuery()) {
                // Combines the passed JSON filter with the tab's cached type filter; when nothing
                // is cached, only type "2" is used outside query-only mode.
                formShowParameter.setCustomParam("filter", ReportListUtil.fromJsonArrayToQFilter(getQFilter()).and(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(currentselecttab).orElseGet(() -> "nokey"))).orElseGet(() -> Collections.singletonList("2")))).recombine());
            } else {
                // In query-only mode the fallback type list is the wider ("1","2","3","4").
                formShowParameter.setCustomParam("filter", ReportListUtil.fromJsonArrayToQFilter(getQFilter()).and(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(currentselecttab).orElseGet(() -> "nokey"))).orElseGet(() -> Arrays.asList("1", "2", "3", "4")))).recombine());
            }
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            // The action id "bcm_chknoteedit" is matched in closedCallBack to refresh the grid
            // after editing.
            CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
            formShowParameter.setCloseCallBack(cb);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Inserts the two result columns at positions 4 and 5. List insertion throws if fewer than
     * four columns exist before this call, and packageData fills both columns because they are
     * ListTemplateTextColumnDesc sources.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        TemplateTextListColumn leftResultColumn = new TemplateTextListColumn();
        leftResultColumn.setListFieldKey("leftresultcol");
        leftResultColumn.setKey("leftresultcol");
        leftResultColumn.setCaption(new LocaleString(ResManager.loadKDString("左等式结果", "CheckReportListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0])));
        leftResultColumn.setContext(new ListColumnContext(null, false));
        TemplateTextListColumn rightResultColumn = new TemplateTextListColumn();
        rightResultColumn.setListFieldKey("rightresultcol");
        rightResultColumn.setKey("rightresultcol");
        rightResultColumn.setCaption(new LocaleString(ResManager.loadKDString("右等式结果", "CheckReportListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0])));
        rightResultColumn.setContext(new ListColumnContext(null, false));
        // Inserting left at 4 first and then right at 5 keeps them adjacent in left-right order.
        e.getListColumns().add(4, leftResultColumn);
        e.getListColumns().add(5, rightResultColumn);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        // The item key is a formula UUID matched against the parsed sub-formulas, and the column
        // id decides whether the left or right formula is used.
        getfixCellPosition(e.getKey(), e.getColId(), e.getIndex());
    }

    /**
     * Formats one cell per call: first by column descriptor type, then by column key through the
     * checks after the type branches. Because those checks run last, they override earlier
     * formatting; for example, an allowed amount of 0 is first formatted without trailing zeros
     * and then replaced by "0.000000".
     */
    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListTemplateTextColumnDesc) {
            TemplateTextItem templateTextItem = new TemplateTextItem();
            List<Map<String, Object>> data = new ArrayList<>(10);
            String fieldKey = ((ListTemplateTextColumnDesc) e.getSource()).getFieldKey();
            String result = FormulaAnalyseUtil.getResult(e, fieldKey);
            String formula = FormulaAnalyseUtil.getFullFormula(e, fieldKey);
            // A row with no formula gets an empty template and one placeholder item with key "r",
            // so the column renders blank instead of failing.
            if (StringUtils.isEmpty(formula)) {
                templateTextItem.setTem("");
                Map<String, Object> map = new HashMap<>();
                map.put("key", "r");
                map.put("id", "rid");
                map.put("text", "");
                data.add(map);
            } else if (result.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")) {
                // A failed calculation is stored as the result text; only the message is shown,
                // with the exception class prefix stripped, and no data items are added.
                templateTextItem.setTem(result.replace("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ", ""));
            } else if (!CheckedFormulaUtil.isJudgeFormula(formula.toUpperCase(Locale.ENGLISH)) && StringUtils.isNotEmpty(e.getRowData().getString("resultmap"))) {
                String resultMap = e.getRowData().getString("resultmap");
                FormulaAnalyseUtil.packageFormulaResult(e, data, result, resultMap, fieldKey, templateTextItem);
            } else {
                // Splits the formula into an expression template with keyed slots plus one value
                // per slot; each slot becomes a data item tied to the row id.
                ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
                templateTextItem.setTem(mapFormulaModel.getFormulaExpression());
                for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", entry.getKey());
                    map.put("id", e.getRowData().getLong("id"));
                    // A slot with no value shows the whole result string; otherwise its number is
                    // reformatted by change2QuantileValue.
                    if (StringUtils.isEmpty(entry.getValue())) {
                        map.put("text", result);
                    } else {
                        map.put("text", NumberQuantileValueUtil.change2QuantileValue(entry.getValue()));
                    }
                    data.add(map);
                }
            }
            templateTextItem.setData(data);
            e.setFormatValue(templateTextItem);
        } else if (e.getSource() instanceof BaseDataColumnDesc) {
            BaseDataColumnDesc bac = (BaseDataColumnDesc) e.getSource();
            // The two numeric columns are formatted without trailing zeros; other base-data
            // columns keep their default text.
            if ("chkformula.allowamount".equals(bac.getKey()) || "calcresultexpr".equals(bac.getKey())) {
                String value = NumberQuantileValueUtil.change2QuantileValueNoEndZero(e.getRowData().get(bac.getKey()).toString());
                e.setFormatValue(value);
            }
        } else if (e.getSource() instanceof TextColumnDesc) {
            TextColumnDesc bac = (TextColumnDesc) e.getSource();
            if ("calcresultexpr".equals(bac.getKey())) {
                String value = NumberQuantileValueUtil.change2QuantileValueNoEndZero(e.getRowData().get(bac.getKey()).toString());
                e.setFormatValue(value);
            }
        }
        // Every source is cast to ColumnDesc here, so a packaged source of any other type would
        // fail with ClassCastException.
        String key = ((ColumnDesc) e.getSource()).getKey();
        //备注为空时显示“无”
        if ("note".equals(key) && StringUtils.isEmpty(e.getFormatValue().toString())) {
            e.setFormatValue(ResManager.loadKDString("无", "CheckReportListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        //优先显示行上的中文公式
        if ("chkformula.chineseformula".equals(key)) {
            // The formula text stored on the row wins over the linked formula's own text, but only
            // when it is not empty.
            String chineseFormula = e.getRowData().getString("chineseformula");
            if (StringUtils.isNotEmpty(chineseFormula)) {
                e.setFormatValue(chineseFormula);
            }
        }
        //0不处理精度
        if ("chkformula.allowamount".equals(key) && e.getRowData().getBigDecimal("chkformula.allowamount").compareTo(BigDecimal.ZERO) == 0) {
            e.setFormatValue("0.000000");
        }
        if ("mapdim".equals(key)) {
            if (id2ShortNum == null || id2ShortNum.isEmpty()) {
                // The lookup from id to short number and the member cache are loaded lazily, once
                // the first mapdim cell needs them.
                id2ShortNum = ChkCheckServiceHelper.getId2ShortNum(getModelId());
            }
            if (memCache == null) {
                memCache = new MemberMsgCache(getModelId());
            }
            long chkid = e.getRowData().getLong("chkformula.id");
            // The shown dimensions are derived from the row's left full formula only, never from
            // the right one.
            e.setFormatValue(ChkCheckServiceHelper.getShowDimByFullFormula(e.getRowData().getString("fulllformula"), chkid, id2ShortNum, memCache));
        }
    }

    /**
     * Locates the spreadsheet cell behind a clicked formula item. It loads the selected row, picks
     * the left or right formula, and routes special formulas nowhere and XDM formulas to their own
     * path. For other formulas it resolves entity, scenario, year, period and currency ids, finds
     * the display template, and hands over to handleFinTemplate.
     */
    private void getfixCellPosition(String fkey, String colKey, int index) {
        //根据勾稽公式定位到对应报表的单元格
        BillList billList = (BillList) this.getView().getControl(BILL_LISTAP);
        DynamicObject dy = null;
        try {
            long selectPK = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // A missing row surfaces as a business error asking the user to refresh, because the
            // report may have been regenerated since the list was loaded.
            dy = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");
        } catch (Exception e) {
            log.error("勾稽报告点击超链接定位单元格错误！", e);
            throw new KDBizException(ResManager.loadKDString("勾稽报告已重新生成，请刷新勾稽报告，重新选择行。", "CheckReportListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        long modelId = getModelId();
        String modelNum = QueryServiceHelper.queryOne("bcm_model", NUMBER, new QFilter[]{new QFilter("id", "=", modelId)}).getString(NUMBER);
        String vformula = "";
        if (colKey.startsWith("l")) {
            vformula = dy.getString(FULL_FORMULA);
        } else {
            vformula = dy.getString(FULL_RIGHT_FORMULA);
        }
        try {
            // Special formulas have no cell to locate, so the click does nothing.
            if (ChkCheckServiceHelper.isSpecialFormula(vformula)) {
                return;
            } else if (ChkFormulaServiceHelper.isXdmFormula(vformula)) {
                // The XDM path throws KDBizException on failure, which the generic catch below
                // logs and rethrows with the same message.
                xdmFormulaJump2TemplateReport(vformula, dy);
                return;
            }
            VTFormula vtFormula = new VTFormula(vformula);
            String formula = "";
            // Only the right part of the parsed pair is searched; if no UUID matches, formula
            // stays empty and the template check below reports that nothing can be located.
            for (IFormula iFormula : vtFormula.getPair().p2) {
                if (iFormula.getUUID().equals(fkey)) {
                    formula = iFormula.toString();
                    break;
                }
            }
            if (formula.indexOf("V(\"@TMP.") < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);
            Map<String, String> sNumToMems = fs.getDimToMem_Num();
            String entityMemeberNumber = sNumToMems.get(DimTypesEnum.ENTITY.getShortNumber());
            // An entity that is missing or contains "_" is replaced by the row's own org number,
            // both for the id lookup and in the member map.
            if (StringUtils.isEmpty(entityMemeberNumber) || entityMemeberNumber.contains("_")) {
                entityMemeberNumber = dy.getDynamicObject("org").getString("number");
                sNumToMems.put(DimTypesEnum.ENTITY.getShortNumber(), entityMemeberNumber);
            }
            QFilter qfilter = new QFilter(MODEL, "=", getModelId());
            qfilter.and("number", "=", entityMemeberNumber);
            DynamicObject entityMemberDy = MemberServiceHelper.getBaseMember("bcm_entitymembertree", "id", qfilter);
            long entityId = entityMemberDy.getLong("id");
            long senid = DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber())).getLong("id");
            long fyid = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            String yearNum = sNumToMems.get(DimTypesEnum.YEAR.getShortNumber());
            long periodid = 0L;
            // A fixed period is looked up directly. For "CurrentPeriod" or "LastPeriod" the id
            // passed on is the report's own period id in both cases, while the member number in
            // the map is translated to a specific period when the translation succeeds.
            if (!sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("CurrentPeriod") && !sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("LastPeriod")) {
                periodid = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
            } else {
                periodid = this.getRptPeriodId();
                String periodRuntimeNum = this.getRptPeriodNumber();
                Optional<String> oPeriod = PeriodUtils.trans2SpecificPeriod(modelNum, periodRuntimeNum, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()), true);
                oPeriod.ifPresent(s -> {
                    sNumToMems.put(DimTypesEnum.PERIOD.getShortNumber(), s);
                });
            }
            // Same rule for the year: a fixed year is looked up, while a relative year takes the
            // report's year id and, when possible, a translated year number.
            if (!sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("CurrentYear") && !sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("LastYear")) {
                fyid = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            } else {
                fyid = this.getRptYearId();
                String yearRuntimeNum = this.getRptYearNumber();
                Optional<String> oYear = PeriodUtils.trans2SpecificFy(modelNum, yearRuntimeNum, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()));
                oYear.ifPresent(s -> {
                    sNumToMems.put(DimTypesEnum.YEAR.getShortNumber(), s);
                });
            }
            long currencyId = DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");
            // Re-keys the map from short dimension numbers to dimension numbers in the iteration
            // order of the parsed map; fixCellPosition compares these keys with each cell member's
            // dimension number.
            Map<String, String> linkMap = new LinkedHashMap<>(16);//保留维度的排列顺序
            for(Map.Entry<String, String> entry : sNumToMems.entrySet()){
                linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(), modelId), entry.getValue());
            }
            // Falls back to the row's own template when the formula names no template or no
            // versioned match exists; 0 only results when neither gives an id.
            long tempId = getShowTemplateId(dy, fyid, periodid, modelId, fs.getTempNum());
            if (tempId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            Map<String, Long> map = new HashMap<>();
            map.put("entity", entityId);
            map.put("scene", senid);
            map.put("fyear", fyid);
            map.put("period", periodid);
            map.put("currency", currencyId);
            map.put("model", this.getModelId());
            map.put("tem", tempId);
            // A missing "isselectentitytab" parameter counts as true, so tabs are keyed by
            // template unless the caller says otherwise.
            boolean isSortByEntity = (Boolean) this.getView().getFormShowParameter().getCustomParam("isselectentitytab") != null ? (Boolean) this.getView().getFormShowParameter().getCustomParam("isselectentitytab") : true;
            AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
            handleFinTemplate(linkMap, postman, tempId, entityId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()), periodid);
        } catch (ParseException p) {
            // An unparsable formula ends the click silently, with no message to the user.
            return;//公式解析失败时不处理
        } catch (Exception ext) {
            log.error("勾稽报告点击超链接定位单元格错误！", ext);
            // Other failures keep their own message, or show a generic formula error when they
            // have none.
            throw new KDBizException(StringUtils.isEmpty(ext.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckReportListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]) : ext.getMessage());
        }
    }

    /**
     * 按 XDM 公式跳转到对应的模板报表
     */
    private void xdmFormulaJump2TemplateReport(String vformula, DynamicObject dy) {
        // Resolves each dimension id from the deserialized formula model, falling back to the
        // row's own value when the formula does not set that dimension. For example, no entity in
        // the formula means the row's org.id is used.
        try {
            CommonFormulaModel xdmFormulaBuilder =
                    (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(vformula));
            long entityId = xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.ENTITY.getNumber()) == null
                    ? dy.getLong("org.id") :
                    xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.ENTITY.getNumber());
            long scenarioId = xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber()) == null
                    ? dy.getLong("scenario.id") :
                    xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber());
            long yearId = xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.YEAR.getNumber()) == null
                    ? dy.getLong("year.id") :
                    xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.YEAR.getNumber());
            long periodId = xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.PERIOD.getNumber()) == null
                    ? dy.getLong("period.id") :
                    xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.PERIOD.getNumber());
            long currencyId = xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber()) == null
                    ? dy.getLong("currency.id") :
                    xdmFormulaBuilder.getDimId(this.getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber());
            //判断取的是哪个模板，获取对应的展示模板
            long tempId = getShowTemplateId(dy, yearId, periodId, this.getModelId(), (String) xdmFormulaBuilder.getCondition("template"));
            if (tempId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            Map<String, String> linkMap = new LinkedHashMap<>();
            // Only the extension field and the entity are passed on. fixCellPosition matches
            // non-data cells by the extension field, and handleFinTemplate compares the entity
            // with the current report's entity.
            linkMap.put("extendsfield", (String) xdmFormulaBuilder.getCondition("extendsfield"));
            // The entity number always comes from the row's org, even when the formula supplies
            // its own entity id.
            linkMap.put(DimTypesEnum.ENTITY.getNumber(), dy.getString("org.number"));
            jump2TemplateReport(entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId, dy.getLong("orgparent.id"));
        } catch (Exception e) {
            log.error("deSerializedBytes error!" + e);
            throw new KDBizException(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckReportListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]) : e.getMessage());
        }
    }

    /**
     * Builds the same id map as the normal path, plus the parent org, and converts the year id
     * back to a year number for the caption and org-tree filter.
     */
    private void jump2TemplateReport(long entityId, long scenarioId,
                                     long yearId, long periodId, long currencyId,
                                     Map<String, String> linkMap, long tempId, long orgParentId) {
        Map<String, Long> map = new HashMap<>();
        map.put("entity", entityId);
        map.put("scene", scenarioId);
        map.put("fyear", yearId);
        map.put("period", periodId);
        map.put("currency", currencyId);
        map.put("model", this.getModelId());
        map.put("tem", tempId);
        map.put("orgparent", orgParentId);
        Boolean isselectentitytab = (Boolean) this.getView().getFormShowParameter().getCustomParam("isselectentitytab");
        boolean isSortByEntity = isselectentitytab == null || isselectentitytab.booleanValue();
        AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
        handleFinTemplate(linkMap, postman, tempId, entityId, MemberReader.findFyMemberById(getCurModelNumber(), yearId).getNumber(), periodId);
    }

    /**
     * Starts from the row's template id and only overrides it when tempNum is not empty. Templates
     * with that number in the model, excluding the MSN and OTHERWP types, are mapped to the
     * versioned template for the given year and period, and the value of the last map entry
     * iterated is kept. An empty map leaves the row's template.
     */
    private long getShowTemplateId(DynamicObject dy, long fyid, long periodid, long modelid, String tempNum) {
        QFBuilder qfBuilder = new QFBuilder();
        long tempId = dy.getLong("template.id");
        if (!StringUtil.isEmptyString(tempNum)) {
            qfBuilder.add(NUMBER, "=", tempNum);
            qfBuilder.add(MODEL, "=", this.getModelId());
            qfBuilder.add("templatetype", "not in", Lists.newArrayList(new String[]{TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + ""}));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
            Set<Long> ids = (Set) doc.stream().map((d) -> {
                return d.getLong("id");
            }).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);
            Iterator entryIterator = id2Right.entrySet().iterator();
            while(entryIterator.hasNext()) {
                Map.Entry<Long, Long> entry = (Map.Entry)entryIterator.next();
                tempId = entry.getValue();
            }
        }
        return tempId;
    }

    /**
     * Finds the report matching every dimension of the postman plus the entity and template; 0
     * means no report exists yet, and that 0 is still paired into the postman.
     */
    private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
        QFBuilder qf = new QFBuilder();
        qf.add(MODEL, "=", postman.getModelPK());
        qf.add("fyear", "=", postman.getYearPK());
        qf.add("period", "=", postman.getPeriodPK());
        qf.add("scene", "=", postman.getScenarioPK());
        qf.add("currency", "=", postman.getCurrencyPK());
        qf.add("entity", "=", orgid);
        qf.add("template", "=", temId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
        return report == null ? 0L : report.getLong("id");
    }

    private void handleFinTemplate(Map<String, String> linkMap, AbstractReportPostman postman, Long temId, Long orgId, String yearNum, long periodId) {
        // The pair key follows the tab sort mode: the template when sorted by entity, the org
        // otherwise; the value is always the report id.
        if (postman.isSortByEntity()) {
            postman.addPair(temId, this.getReportId(postman, orgId, temId));
        } else {
            postman.addPair(orgId, this.getReportId(postman, orgId, temId));
        }

        String entityNum = this.getRptEntity();
        IFormView view = this.getView().getParentView();
        boolean isFromGuide = GuidePageUtils.isFromGuide(this.getView());
        // A different entity than the one this list belongs to opens a new multi-report page in
        // the grandparent's "_submaintab_" area. No cell is focused here; the member map travels
        // as the "numtomems" parameter.
        if (!entityNum.equals(linkMap.get(DimTypesEnum.ENTITY.getNumber()))) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_multireportprocess");
            formShowParameter.setParentPageId(view.getParentView().getPageId());
            formShowParameter.setParentFormId(view.getParentView().getEntityId());
            // Guide-page callers get "number name" of the template as the caption; others get the
            // name of the postman's sort-view object.
            if (isFromGuide) {
                TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(temId);
                formShowParameter.setCaption(templateModel.getNumber() + " " + templateModel.getName());
            } else {
                formShowParameter.setCaption(this.getOpenFormCaption(postman, yearNum, periodId));
            }

            formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
            formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
            formShowParameter.setCustomParam("numtomems", linkMap);
            formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            view.getParentView().showForm(formShowParameter);
            this.getView().sendFormAction(view.getParentView());
        } else {
            IFormView childFormView = this.getView().getParentView();
            // The same entity reuses the parent report view. The member map is stored both in its
            // show parameter and in ThreadCache, so fixCellPosition can read it even if the cached
            // parameter is not visible yet.
            childFormView.getFormShowParameter().setCustomParam("numtomems", linkMap);
            ThreadCache.put("numtomems", linkMap);
            childFormView.cacheFormShowParameter();
            childFormView.activate();
            FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
            //将报表加入页签并激活对应页签
            AbstractReportPostman pm = postman;
            // Each parent plugin that can add report tabs receives the postman. The tab search
            // below also runs once per plugin, activating the first existing tab whose first two
            // "|"-separated key parts match the postman's first pair.
            pluginProxy.getPlugIns().forEach(e -> {
                if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                    IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                }
                String[] selectStrs = pm.getTabKey((Pair) pm.getPairs().get(0)).split("\\|");
                ReportCacheService cacheService = new ReportCacheService(this.getView().getParentView().getService(IPageCache.class));
                Iterator tabIterator = cacheService.getReportTabInfoManager().getTabs().iterator();
                while (tabIterator.hasNext()) {
                    ReportTabInfo tab = (ReportTabInfo) tabIterator.next();
                    String[] strs = tab.getTabKey().split("\\|");
                    if (selectStrs[0].equals(strs[0]) && selectStrs[1].equals(strs[1])) {
                        Tab tabCtrl = (Tab) childFormView.getControl("reporttab");
                        tabCtrl.activeTab(tab.getTabKey());
                        break;
                    }
                }
            });
            this.getView().sendFormAction(childFormView);
            // Runs only after the tab is activated and the actions are sent, so the spread model
            // it reads belongs to the shown report.
            this.fixCellPosition();
        }

    }

    private void fixCellPosition() {
        Map<String, String> map;
        // Reads the parent view's parameter first and falls back to the map that handleFinTemplate
        // put in ThreadCache.
        if (this.getFormCustomParam("numtomems") == null) {
            map = (Map<String, String>) ThreadCache.get("numtomems");
        } else {
            map = this.getFormCustomParam("numtomems");
        }
        SpreadManager spreadModel = this.getSpreadModel();
        // In the non-XDM path the map has no "extendsfield" key, so this value is null there.
        String extFieldNumber = map.get("extendsfield");
        Sheet sheet = this.getEffectiveSheet();
        // Walks the first sheet until the predicate returns true and focuses the first matching
        // cell.
        sheet.iteratorCellsByPredicateBreak(c -> {
            if (c.isMdDataDomain()) {
                boolean flag = true;

                // A data cell matches when every one of its members whose dimension number is a
                // key of the map has the mapped member number; dimensions absent from the map are
                // ignored. For example, with the map {X: a}, a cell holding member a of X matches,
                // and one holding b of X does not.
                for (IDimMember dimMember : c.getMemberFromUserObject()) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (entry.getKey().equals(dimMember.getDimension().getNumber()) && !entry.getValue().equals(dimMember.getNumber())) {
                            flag = false;
                        }
                    }
                }

                if (flag) {
                    this.focusCell(c);
                    return true;
                } else {
                    return false;
                }
            } else {
                // Non-data cells match by their extension header column value instead of by
                // members.
                if (spreadModel.getExtHeadCol2(c.getRow(), c.getCol()).equals(extFieldNumber)) {
                    this.focusCell(c);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Selects a one-row, one-column range at the cell on the parent's "report" spread control,
     * after activating the parent so the selection is visible.
     */
    private void focusCell(Cell c) {
        Map<String, Object> params = new HashMap<>();
        params.put(SpreadProperties.FieldInsertMethod.R.k(), c.getRow());
        params.put(SpreadProperties.FieldInsertMethod.C.k(), c.getCol());
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
        this.getView().getParentView().activate();
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getView().getParentView().getService(IClientViewProxy.class), "report", params);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    private boolean isOnlyQuery() {
        // Read from the parent view's parameters through the getFormCustomParam override; an
        // absent value parses as false.
        return Boolean.parseBoolean((String) this.getFormCustomParam("isonlyquery"));
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        // Spread client calls are routed to the parent view that hosts the report, not to this
        // list.
        return this.getView().getParentView().getService(IClientViewProxy.class);
    }

    protected Sheet getEffectiveSheet() {
        return this.getSpreadModel().getBook().getSheet(0);
    }

    /**
     * Takes the spread model from the first parent-view plugin that implements
     * ISpreadModelSupplier and caches it in spread; with no such plugin it returns null and looks
     * again on the next call.
     */
    public SpreadManager getSpreadModel() {
        if (this.spread == null) {
            FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
            Iterator pluginIterator = pluginProxy.getPlugIns().iterator();

            while(pluginIterator.hasNext()) {
                IFormPlugin plugin = (IFormPlugin)pluginIterator.next();
                if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
                    this.spread = ISpreadModelSupplier.class.cast(plugin).getSpreadModel();
                    break;
                }
            }
        }
        return this.spread;
    }

    @Override
    public <T> T getFormCustomParam(String key) {
        // Reads from the parent view's show parameter, unlike getQFilter and the report getters,
        // which read this list's own parameter.
        return (T) getView().getParentView().getFormShowParameter().getCustomParam(key);
    }

    private String getOpenFormCaption(AbstractReportPostman pm, String yearNum, long periodid) {
        // Looks up the postman's sort-view object by its pk in that object's entity and returns
        // its name; the org-tree version filter runs on a one-element collection built around it.
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        EntityVersioningUtil.filterVersionOrgTree(dys, this.getModelId(), yearNum, periodid);
        return entity.getString("name");
    }

    private JSONArray getQFilter() {
        return (JSONArray) this.getView().getFormShowParameter().getCustomParam("qfilter");
    }

    @Override
    public long getModelId() {
        // Unboxing a missing "modelid" parameter throws NullPointerException; the same applies to
        // the two id getters below.
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
    }

    private long getRptPeriodId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("report_period_id");
    }

    private String getRptPeriodNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("report_period_number");
    }

    private long getRptYearId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("report_year_id");
    }

    private String getRptYearNumber() {
        return (String) this.getView().getFormShowParameter().getCustomParam("report_year_number");
    }

    private String getRptEntity() {
        return (String) this.getView().getFormShowParameter().getCustomParam("report_entity");
    }

    private String getMenuPagePrefix() {
        return PREFIX_ENT;
    }

    /**
     * Only the note editor's close is handled: the type and JSON filters are added again to the
     * current filter parameter, the selection is cleared and the grid is refreshed so edited notes
     * show.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "bcm_chknoteedit":
                BillList billList = (BillList) this.getView().getControl(BILL_LISTAP);
                JSONArray filter = getQFilter();
                String currentselecttab = this.getView().getFormShowParameter().getCustomParam("currrentreport");
                List<QFilter> qFilters = billList.getFilterParameter().getQFilters();
                if (!isOnlyQuery()) {
                    // Outside query-only mode the cached type filter for the tab is reused,
                    // falling back to type "2" when nothing is cached.
                    qFilters.add(new QFilter(CHK_RESULT_TYPE, "in", Optional.ofNullable(AppCacheServiceHelper.get(Optional.ofNullable(currentselecttab).orElseGet(() -> "nokey"))).orElseGet(() -> Collections.singletonList("2"))));
                }
                if (filter != null && filter.size() != 0) {
                    qFilters.add(ReportListUtil.fromJsonArrayToQFilter(filter));
                }
                billList.clearSelection();
                billList.refresh();
                break;
            default:
                break;
        }
    }
}
