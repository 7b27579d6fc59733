/*
 * Drives a list view of the rows stored in bcm_datacomparisontable, narrowed by a chosen model,
 * one or more schemes, scenario, year, period and an optional target entity, and exports the same
 * rows to an xlsx file. Two bill lists exist; the modelType value cached from the model picks
 * which one is shown and refreshed, and both share the filter and column-caption handlers. The
 * filter combines the dimension values, the matched value set by toolbar buttons and the viewType
 * field, while a page-cache flag set on each field change makes the next list load return no rows.
 * On open, fields are filled from the caller's custom parameters before the first refresh.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 方案校验表界面
 */
public class ISSchemeCheckTableViewPlugin extends AbstractBaseListPlugin {

    /**
     * Bill list shown when the cached modelType is "1"; billlistap1 is shown for any other value.
     * initialize, getBiLLList and hiddenBillList all look the controls up by these two keys.
     */
    private static final String CTL_BILLLISTAP = "billlistap";
    private static final String CTL_BILLLISTAPC = "billlistap1";

    /**
     * Dimension fields that initialize sets up as single-member pickers restricted to leaf
     * members.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
    /**
     * Values of the matched column on data rows; matchedCheck always allows UNMATCHED and adds
     * MATCHED only when the form's matched value reads as empty.
     */
    private static final String MATCHED = "1";
    private static final String UNMATCHED = "0";

    /**
     * Page cache key of the flag kept per page. A field change sets it, and the next filter build
     * resets it.
     */
    private static final String KEY_CONDITION = "condition";

    /**
     * Row-kind selector read by viewFilter: 0 adds no condition, 1 keeps rows with a non-empty
     * entry number, 2 keeps rows whose entry number is empty. Only the four entry/collect toolbar
     * buttons change it.
     */
    private String viewType = "0";
    /**
     * Captions for FIN models, 20 entries. They serve both as list column captions by position and
     * as the export header row, so their order must follow the 20 fields that
     * getSelectorProperties selects for FIN.
     */
    private static String[] headArr1 = new String[]{"EntryNumber", "Batchname", "Entity", "EntityX", "Account", "AccountX", "ICP", "ICPX", "C1", "C1X", "C2", "C2X", "C3", "C3X", "C4", "C4X", "C5", "C5X", "Amount", "AmountX"};
    /**
     * Captions for LG models, 18 entries, paired with the 18 fields getSelectorProperties selects
     * for LG; in the list, the dim5 and md_dim5 columns are skipped so these captions still line
     * up.
     */
    private static String[] headArr2 = new String[]{"EntryNumber", "Location-Name", "Source-Company", "Entity", "Source-Account", "Account", "Source-Intercompany", "ICP", "Source-Department", "Custom1", "Source-Custom2", "Custom2", "Source-Custom3", "Custom3", "Source-Custom4", "Custom4", "Source-Amount", "Amount"};

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(CTL_BILLLISTAP);
        BillList billList_c = this.getControl(CTL_BILLLISTAPC);
        // Both lists get the same handlers, so whichever list is visible builds its filter and
        // captions from the same form values.
        billList.addSetFilterListener(this::setFilter);
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList_c.addSetFilterListener(this::setFilter);
        billList_c.addCreateListColumnsListener(this::beforeCreateListColumns);
        // Maps scenario, year and period to leaf-only selection and hands the map to the base
        // class to set up the single-member pickers.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    /**
     * 注册界面按钮事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit schemeF7 = this.getControl("scheme");
        BasedataEdit entityF7 = this.getControl("tarentity");
        BasedataEdit modelF7 = this.getControl("model");
        // Toolbar clicks reach itemClick; the three pickers reach beforeF7Select, which narrows
        // only scheme and tarentity, so model gets the base-class handling alone.
        this.addItemClickListeners("toolbarap");
        schemeF7.addBeforeF7SelectListener(this);
        entityF7.addBeforeF7SelectListener(this);
        modelF7.addBeforeF7SelectListener(this);
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each button branch except export ends with a refresh of the visible list. The filter
        // buttons set matched to 0 so only unmatched rows pass, the others clear it, and the
        // entry/collect buttons also set viewType to 1 or 2.
        switch (evt.getItemKey()) {
            case "btn_export":
                String url = "";
                // handleExportData throws when no model is chosen or the model type is unknown; a
                // non-empty result is handed to the client as a download action.
                url = this.handleExportData();
                if (StringUtils.isNotEmpty(url)) {
                    this.getClientViewProxy().addAction("download", url);
                }
                break;
            case "btn_query":
                this.refreshBillList();
                break;
            case "btn_filter":
                this.getModel().setValue("matched", 0);
                this.refreshBillList();
                break;
            case "btn_unfilter":
                this.getModel().setValue("matched", null);
                this.refreshBillList();
                break;
            case "all_collect":
                this.getModel().setValue("matched", null);
                this.viewType = "2";
                this.refreshBillList();
                break;
            case "all_entry":
                this.getModel().setValue("matched", null);
                this.viewType = "1";
                this.refreshBillList();
                break;
            case "filter_entry":
                this.getModel().setValue("matched", 0);
                this.viewType = "1";
                this.refreshBillList();
                break;
            case "filter_collect":
                this.getModel().setValue("matched", 0);
                this.viewType = "2";
                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller passes the model id as a custom parameter; it is kept in the page cache under
        // the same key when present, then the fields are filled from the other parameters and the
        // visible list is loaded.
        String modelid = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelid)) {
            getPageCache().put("KEY_MODEL_ID", modelid);
        }
        initF7FromParent();
        refreshBillList();
    }

    /*
     * 按体系类型设置列表列标题
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Captions depend on the model's type, so without a model the list keeps its default
        // captions.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
            List<IListColumn> listColumns = args.getListColumns();
            handleColumnsFieldKeys(listColumns, modelType);
        }
    }

    /**
     * 根据模型类型 处理字段名称
     *
     * @param listColumns
     */
    private void handleColumnsFieldKeys(List<IListColumn> listColumns, String modelType) {
        // Captions are assigned by column position, and any type other than FIN or LG makes
        // getColNames throw before any caption is set. For FIN each column takes the caption at
        // its own index, so at most 20 columns fit. For LG, temp counts the dim5 and md_dim5
        // columns passed so far; e.g. with dim5 at column 15 and md_dim5 at 16, column 17 takes
        // colNames.get(15), keeping the 18 captions aligned.
        List<String> colNames = this.getColNames(modelType);
        int temp = 0;
        if (HWModelTypeEnum.FIN.getNumber().equals(modelType)) {
            for (int i = 0; i < listColumns.size(); i++) {
                listColumns.get(i).setCaption(new LocaleString(colNames.get(i - temp)));
            }
            // FIN lists show dim5 and md_dim5; the LG branch hides both.
            this.getView().setVisible(true, new String[]{"dim5"});
            this.getView().setVisible(true, new String[]{"md_dim5"});
        } else if (HWModelTypeEnum.LG.getNumber().equals(modelType)) {
            for (int i = 0; i < listColumns.size(); i++) {
                if (listColumns.get(i).getListFieldKey().equals("dim5") || listColumns.get(i).getListFieldKey().equals("md_dim5")) {
                    temp++;
                } else {
                    listColumns.get(i).setCaption(new LocaleString(colNames.get(i - temp)));
                    this.getView().setVisible(false, new String[]{"dim5"});
                    this.getView().setVisible(false, new String[]{"md_dim5"});
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // A new model clears every dimension field, recomputes modelType and switches to the
            // matching list before refreshing.
            case "model":
                this.clearF7Select();
                this.getPageCache().put(KEY_CONDITION, "true");
                this.cacheStatus();
                this.hiddenBillList();
                this.refreshBillList();
                break;
            // Scenario also clears period and then falls through to the shared steps below.
            case "scenario":
                this.getModel().setValue("period", null);
            case "scheme":
            case "year":
            case "period":
            case "tarentity":
                // Every key but scheme clears the picked schemes, since beforeF7Select narrows the
                // scheme choices by model, scenario, year and period.
                if (!"scheme".equals(key)) {
                    this.getModel().setValue("scheme", null);
                }
                // The flag makes the refresh triggered here load no rows; the next refresh, e.g.
                // from the query button, can load them.
                this.getPageCache().put(KEY_CONDITION, "true");
                this.refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 清空选择
     */
    private void clearF7Select() {
        this.getModel().setValue("scenario", null);
        this.getModel().setValue("scheme", null);
        this.getModel().setValue("year", null);
        this.getModel().setValue("period", null);
        this.getModel().setValue("tarentity", null);
    }

    /**
     * 刷新当前显示的单据列表
     */
    private void refreshBillList() {
        // The hidden list is not refreshed.
        BillList billList = null;
        billList = this.getBiLLList();
        billList.refresh();
    }

    private BillList getBiLLList() {
        // Same test as hiddenBillList, so the list refreshed is the one shown: "1" picks
        // billlistap, and any other value, including none before a model is chosen, picks
        // billlistap1.
        Object modelType = this.getModel().getValue("modelType");
        if ("1".equals(modelType)) {
            return this.getControl(CTL_BILLLISTAP);
        } else {
            return this.getControl(CTL_BILLLISTAPC);
        }
    }

    /**
     * True only when model, at least one scheme, scenario, year and period are set and the
     * condition flag is not "true". The flag is removed on both paths, so after a field change the
     * first filter build fails and a later one can pass.
     */
    private boolean validateConditionNoTip() {
        DynamicObjectCollection scheme = (DynamicObjectCollection) this.getModel().getValue("scheme");
        boolean condition = "true".equals(this.getPageCache().get(KEY_CONDITION));
        if (this.getModel().getValue("model") != null && scheme.size() != 0 && this.getModel().getValue("scenario") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null && !condition) {
            this.getPageCache().remove(KEY_CONDITION);
            return true;
        }
        this.getPageCache().remove(KEY_CONDITION);
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // The model id comes from the model picker's current selection; with none, neither picker
        // is narrowed here.
        String modelid = UserSelectUtil.getF7SelectId(this.getView(), "model");
        if (key.equals("scheme") && !StringUtils.isEmpty(modelid)) {
            // Scheme choices start from all bcm_isscheme records of the model.
            QFilter filter = new QFilter("model", "=", modelid);
            QFilter[] filters = new QFilter[]{filter};
            String selectFields = "id, name, number,templatecatalog,versionnumber";
            List<Long> result = new ArrayList<>();
            DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
            // 设置了维度值得情况
            if (this.getModel().getValue("scenario") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
                // With scenario, year and period all set, the scheme ids go to IntegrationUtil
                // together with those numbers, and result keeps the queried ids still present in
                // schemeIds after that call, in query order. The picker's filter parameter is then
                // replaced as a whole.
                List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
                schemeEntityNew.forEach(schemeDyn -> schemeIds.add(schemeDyn.getLong("id")));
                String scenarioNum = ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
                String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
                String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
                IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
                schemeEntityNew.forEach(scheme -> {
                    if (schemeIds.contains(scheme.getLong("id"))) {
                        result.add(scheme.getLong("id"));
                    }
                });
                QFilter f7filter = new QFilter("id", "in", result);
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(f7filter), null));
            } else {
                // Without all three dimensions, all schemes of the model are offered, and the
                // filter is set on the picker's existing filter parameter instead of replacing it.
                List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
                schemeEntityNew.forEach(schemeDyn -> schemeIds.add(schemeDyn.getLong("id")));
                QFilter f7filter = new QFilter("id", "in", schemeIds);
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().setFilter(f7filter);
            }

        } else if (key.equals("tarentity") && StringUtils.isNotEmpty(modelid)) {
            // Target entity choices are the model's members in bcm_entitymembertree.
            QFilter filter = new QFilter("model", "=", modelid);
            String selectFields = "id,name,number";
            DynamicObjectCollection entityNew = QueryServiceHelper.query("bcm_entitymembertree", selectFields, filter.toArray());
            List<Long> entityIds = new ArrayList<>(entityNew.size());
            entityNew.forEach(entity -> entityIds.add(entity.getLong("id")));
            QFilter f7filter = new QFilter("id", "in", entityIds);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(f7filter);
        }
    }

    private void initF7FromParent() {
        // Without a model id from the caller nothing is filled. Otherwise year, period and
        // scenario are set from the custom parameters keyed by the dimension numbers, while target
        // entity and schemes start empty, so a scheme must still be picked before rows show.
        if (StringUtils.isEmpty(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            return;
        }
        long modelId = Long.parseLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        Object yearId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.YEAR.getNumber());
        Object periodId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.PERIOD.getNumber());
        Object sceneId = this.getView().getFormShowParameter().getCustomParams().get(DimTypesEnum.SCENARIO.getNumber());
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("scenario", sceneId);
        this.getModel().setValue("year", yearId);
        this.getModel().setValue("period", periodId);
        this.getModel().setValue("tarentity", null);
        this.getModel().setValue("scheme", null);
        // modelType must be cached before hiddenBillList, which reads it to pick the list to show.
        this.cacheStatus();
        this.hiddenBillList();
    }

    /**
     * 记录体系的第一个自定义维度是否显示
     */
    private void cacheStatus() {
        // The stored value selects the visible list, the list that refreshes and, together with
        // the model type, the export field layout. Without a model the previous value is kept.
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            return;
        }
        String isView = HWModelParamUtil.getFirstCustomDimIsView(model.getLong("id"));

        // 0否 1是
        this.getModel().setValue("modelType", isView);
    }

    /**
     * Shows exactly one of the two lists, by the same test as getBiLLList.
     */
    private void hiddenBillList() {
        Object modelType = this.getModel().getValue("modelType");

        if ("1".equals(modelType)) {
            this.getView().setVisible(false, new String[]{CTL_BILLLISTAPC});
            this.getView().setVisible(true, new String[]{CTL_BILLLISTAP});
        } else {
            this.getView().setVisible(false, new String[]{CTL_BILLLISTAP});
            this.getView().setVisible(true, new String[]{CTL_BILLLISTAPC});
        }
    }

    private QFilter viewFilter() {
        // Starts from an always-true condition so the and() calls have something to extend; any
        // viewType other than 1 or 2 adds nothing.
        QFilter qfBuilder = new QFilter("1", "=", 1);
        switch (viewType) {
            case "0":
                //默认无条件
                break;
            case "1":
                qfBuilder.and("entrynumber", "!=", "");
                break;
            case "2":
                qfBuilder.and("entrynumber", "=", "");
                break;
            default:
                break;
        }
        return qfBuilder;
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("校验表", "ISSchemeCheckTableViewPlugin_0", "fi-bcm-formplugin"));
    }

    /**
     * 获取需要导出的字段
     *
     * @param modelType
     * @return
     */
    private String getSelectorProperties(String modelType) {
        // The layout depends on both the model type and the cached flag: FIN yields 20 fields and
        // LG 18, matching the caption arrays. With the flag at "1" each md_dimN is paired with
        // dim(N+1), e.g. md_dim1 with dim2; with "0" md_dimN pairs with dimN. Any other
        // combination, including a missing flag, throws.
        Object isview = this.getModel().getValue("modelType");
        if (HWModelTypeEnum.FIN.getNumber().equals(modelType) && "1".equals(isview)) {
            return "entrynumber,batchname,md_entity,entity,md_account,account,md_internalcompany,internalcompany,md_dim1,dim2,md_dim2,dim3,md_dim3,dim4,md_dim4,dim5,md_dim5,dim6,md_amount,amount";
        } else if (HWModelTypeEnum.LG.getNumber().equals(modelType) && "0".equals(isview)) {
            return "entrynumber,batchname,md_entity,entity,md_account,account,md_internalcompany,internalcompany,md_dim1,dim1,md_dim2,dim2,md_dim3,dim3,md_dim4,dim4,md_amount,amount";
        } else if (HWModelTypeEnum.LG.getNumber().equals(modelType) && "1".equals(isview)) {
            return "entrynumber,batchname,md_entity,entity,md_account,account,md_internalcompany,internalcompany,md_dim1,dim2,md_dim2,dim3,md_dim3,dim4,md_dim4,dim5,md_amount,amount";
        } else if (HWModelTypeEnum.FIN.getNumber().equals(modelType) && "0".equals(isview)) {
            return "entrynumber,batchname,md_entity,entity,md_account,account,md_internalcompany,internalcompany,md_dim1,dim1,md_dim2,dim2,md_dim3,dim3,md_dim4,dim4,md_dim5,dim5,md_amount,amount";
        } else {
            throw new KDBizException(ResManager.loadKDString("获取“体系类型”参数失败，请在“参数管理-示例客户参数设置”中配置相关参数信息后重试", "ISSchemeCheckTableViewPlugin_1", "fi-bcm-formplugin"));
        }
    }

    /**
     * 数据导出
     *
     * @return String
     */
    private String handleExportData() {

        // A model is needed both for its type and for the filter.
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model == null) {
            throw new KDBizException(ResManager.loadKDString("请选择体系", "ISSchemeCheckTableViewPlugin_2", "fi-bcm-formplugin"));
        }
        String modelType = HWModelParamUtil.getModelType(model.getLong("id"));

        String selectFields = this.getSelectorProperties(modelType);

        // This runs validateConditionNoTip and resets the page's flag. While the flag is still
        // set, the filter matches nothing and the export holds only headers.
        QFilter qFilter = this.getDimsQilter();

        // 每个 sheet 最多写入 200 批数据（每批 5000 行），之后新建 sheet
        long lastBatchMaxId = 0L;
        // The streaming workbook keeps at most 50000 rows in memory and flushes older ones to
        // temporary storage; try-with-resources closes it after the file is written.
        try (SXSSFWorkbook workBook = new SXSSFWorkbook(50000)) {
            // style is applied to every data cell, headerStyle to the header row of each sheet.
            CellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            headerStyle.setFillForegroundColor((short) 0);
            headerStyle.setBottomBorderColor((short) 0);
            headerStyle.setLocked(true);
            int rowNum = 0;

            List<String> headerList = this.getColNames(modelType);

            SXSSFSheet sheet = null;
            // The dimension filter in the first slot stays fixed, while the second slot is
            // replaced on each pass with the id cursor.
            QFilter[] qFilters = new QFilter[]{qFilter, null};
            int cnt = 0;
            while (true) {
                // After 200 batches cnt returns to 0 and a new sheet starts with its own header.
                // At 5000 rows per batch a sheet holds at most 1,000,000 data rows plus the
                // header, below the 1,048,576-row limit of xlsx.
                cnt = cnt == 200 ? 0 : cnt;
                if (cnt == 0) {
                    rowNum = 0;
                    sheet = workBook.createSheet();
                    SXSSFRow headerRow1 = sheet.createRow(rowNum);
                    for (int i = 0; i < headerList.size(); i++) {
                        SXSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                        cell.setCellValue(headerList.get(i));
                        cell.setCellStyle(headerStyle);
                    }
                    rowNum++;
                }

                // Keyset paging: each query takes the next 5000 rows with id above the last one
                // written, in ascending id order, so no offset is needed; e.g. if a batch ends at
                // id 9042, the next one starts after 9042.
                qFilters[1] = new QFilter("id", ">", lastBatchMaxId);
                // id必加，用于排序
                DynamicObjectCollection toExportData = QueryServiceHelper.query("bcm_datacomparisontable", "id," + selectFields, qFilters, "id asc", 5000);

                // An empty batch ends the export. The first sheet's header is written before the
                // first query, so a filter matching nothing still yields one sheet holding only
                // headers.
                if (null == toExportData || toExportData.size() == 0) {
                    break;
                }
                String[] split = selectFields.split(",");
                // fieldList holds the field keys used to read each row; headerList keeps the
                // captions for the header row of every sheet.
                List<String> fieldList = new ArrayList<>(split.length);
                Collections.addAll(fieldList, split);
                // 迭代赋值
                for (DynamicObject rowData : toExportData) {
                    // Values are read in field order, so column j of each row lines up with header
                    // j; the id added for paging is not written.
                    List<Object> row = Lists.newArrayListWithExpectedSize(fieldList.size());
                    fieldList.forEach(e -> row.add(rowData.get(e)));
                    if (null != sheet) {
                        SXSSFRow sxssfRow = sheet.createRow(rowNum);
                        for (int j = 0; j < row.size(); j++) {
                            SXSSFCell cell = sxssfRow.createCell(j);
                            Object obj = row.get(j);
                            cell.setCellStyle(style);
                            cell.setCellValue(obj.toString());
                        }
                    }
                    rowNum++;
                    // Rows arrive in ascending id order, so the last row's id is the batch maximum
                    // and becomes the next cursor.
                    lastBatchMaxId = rowData.getLong("id");
                }
                cnt++;
            }

            String fileName = ResManager.loadKDString("校验表列表", "ISSchemeCheckTableViewPlugin_3", "fi-bcm-formplugin");
            // The return value is the URL that itemClick hands to the client for download.
            return ImportAndExportUtil.writeFile(workBook, fileName);
        } catch (IOException ex) {
            // IO errors are rethrown as a system-error KDException.
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Each list load calls this, so each refresh runs validateConditionNoTip once and clears
        // the condition flag; the row-kind filter from viewType is added after the dimension
        // filter.
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        QFilter dimFilter = this.getDimsQilter();
        filterList.add(dimFilter);
        filterList.add(this.viewFilter());

    }

    /**
     * 获取过滤器
     */
    private QFilter getDimsQilter() {
        // When the conditions fail, 1=0 is appended so the query returns no rows instead of
        // loading rows that ignore the chosen dimensions.
        QFilter filter = new QFilter("1", "=", 1);
        if (!this.validateConditionNoTip()) {
            filter.and(new QFilter("1", "=", 0));
            return filter;
        }
        DynamicObject modelObj = (DynamicObject) getModel().getValue("model");
        DynamicObjectCollection schemes = (DynamicObjectCollection) getModel().getValue("scheme");
        DynamicObject scenarioObj = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) getModel().getValue("period");
        DynamicObject tarentityObj = (DynamicObject) getModel().getValue("tarentity");

        // Scheme is a multi-select field; each entry holds the picked scheme under fbasedataid,
        // and null entries or entries without it are skipped.
        List<Long> schemeIds = new ArrayList<>(10);
        schemes.forEach(scheme -> {
            if (scheme == null) {
                return;
            }
            Object schemeBaseData = scheme.get("fbasedataid");
            if (schemeBaseData != null) {
                schemeIds.add(((DynamicObject) schemeBaseData).getLong("id"));
            }
        });
        // Target entity is optional and matched by number, as are scenario, year and period, while
        // model and schemes are matched by id.
        if (tarentityObj != null) {
            filter.and(new QFilter("entity", "=", tarentityObj.getString("number")));
        }
        this.matchedCheck(filter);
        filter.and(new QFilter("modelid", "=", modelObj.getLong("id")));
        filter.and(new QFilter("scheme", "in", schemeIds));
        filter.and(new QFilter("scenario", "=", scenarioObj.getString("number")));
        filter.and(new QFilter("fy", "=", yearObj.getString("number")));
        filter.and(new QFilter("period", "=", periodObj.getString("number")));
        return filter;
    }

    /**
     * Unmatched rows are always allowed, and matched rows are added only when the value's text is
     * empty; e.g. if it reads as 0, as after btn_filter, the condition becomes matched in ("0").
     */
    private void matchedCheck(QFilter filter) {
        Object matched = getModel().getValue("matched");
        String val = matched.toString();
        List<String> objects = new ArrayList<>();
        objects.add(UNMATCHED);
        if (StringUtils.isEmpty(val)) {
            objects.add(MATCHED);
        }
        filter.and("matched", "in", objects);
    }

    /**
     * 列名
     *
     * @param modelType
     * @return
     */
    private List<String> getColNames(String modelType) {
        // Returns the captions for FIN or LG; any other model type throws the same parameter error
        // as getSelectorProperties.
        if (HWModelTypeEnum.FIN.getNumber().equals(modelType)) {
            // A new mutable list is returned on each call so callers may change it.
            ArrayList<String> headList = new ArrayList<>(headArr1.length);
            Collections.addAll(headList, headArr1);
            return headList;
        } else if (HWModelTypeEnum.LG.getNumber().equals(modelType)) {
            ArrayList<String> headList = new ArrayList<>(headArr2.length);
            Collections.addAll(headList, headArr2);
            return headList;
        } else {
            throw new KDBizException(ResManager.loadKDString("获取“体系类型”参数失败，请在“参数管理-示例客户参数设置”中配置相关参数信息后重试", "ISSchemeCheckTableViewPlugin_1", "fi-bcm-formplugin"));
        }
    }

}
