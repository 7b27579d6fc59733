/*
 * Drives a dataset preview form. On creation it loads the data-model record into the page cache
 * and reads the dataset type. From that it builds a dynamic page with one text field per dataset
 * variable and one member picker per dimension named with a ".$Cur" keyword. If no fields are
 * built, it previews straight away. Pressing OK sends the chosen dimension members to
 * DataSetService and opens the result in an embedded list form. All methods share state through
 * serialized page-cache entries: the variable list, dimension-number map, picker dimension ids,
 * dataset type and chapter id. getDimMap must have filled the picker ids before onGetControl or
 * beforeF7Select can build or filter a picker.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.report.DmSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 数据集预览界面 DataSetPreviewPlugin
 */
public class DataSetPreviewPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

    private static final String btn_ok = "btnok";
    private static final String btn_close = "btnclose";
    private static final String btn_cancel = "btncancel";
    private static final String VAR_PANEL = "varpanel";
    private static final String DIM_PANEL = "dimpanel";
    /**
     * Cache key for a serialized map from lowercase dimension number to dimension id. getDimMap
     * writes it, and onGetControl and beforeF7Select read it to bind pickers.
     */
    private static final String DIMF7MAP = "dimf7map";
    private static final String REAL_MODEL_ID = "realModelId";
    private static final String MODEL_TYPE = "modelType";
    private static final String DATASET_TYPE_CACHE = "datasetType";
    private static final String VARIABLE_LIST_CACHE = "variableList";
    private static final String ALL_DIM_MAP_CACHE = "allDimMap";
    /**
     * Cache key for a serialized map from dimension number to uppercase short number, with one
     * entry per picker added. While the key exists, the form has dimension pickers and every one
     * needs a value before preview.
     */
    private static final String DIMENSION_NUMBER_MAP_CACHE = "dimension_number_map_cache";
    private static final String DATASET_CHAPTERID_CACHE = "datasetChapterId";
    /**
     * Marker put on every field change and removed after each preview, so its presence means
     * something changed since the last preview.
     */
    private static final String PROPERTY_CHANGED = "propertyChanged";
    /**
     * Marker put after a preview call returns without throwing; nothing in this class removes it.
     */
    private static final String PREVIEW_AGAIN_CACHE = "preview_again";

    /**
     * Only the OK button gets a click listener, so click handles just that key; close and cancel
     * are left to the base form.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(btn_ok);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The model type and the underlying model id are cached as strings because the page cache
        // holds strings. onGetControl and beforeF7Select parse them back to bind and filter member
        // pickers.
        DynamicObject fidmModel = BusinessDataServiceHelper.loadSingleFromCache(getModelId(), "fidm_model");
        getPageCache().put(MODEL_TYPE, fidmModel.getString("modeltype"));
        getPageCache().put(REAL_MODEL_ID, fidmModel.getLong("model.id") + StringUtils.EMPTY);
        // Runs after the two puts above so the cache entries exist before any picker is requested.
        this.initPanel();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Each variable field's key is the variable number (see buildVarPanel), so each default
        // value lands in its own field. Nothing is set when there are no variables.
        List<Map<String, Object>> varList = getVariableList();
        if (varList != null && !varList.isEmpty()) {
            for (Map<String, Object> varMap : varList) {
                this.getModel().setValue(varMap.get("number").toString(), varMap.get("defaultvalue")
                        .toString());
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The marker is written after the base handling so isNeedChangeDimensinF7OnPreviewAgain
        // sees an edit made since the last preview.
        bcmProChange(e);
        getPageCache().put(PROPERTY_CHANGED, StringUtils.EMPTY);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // A page exists only when initPanel stored one, which happens when there are fields to
        // show. Without it the default control is kept.
        if (this.getPage(this.getView()) != null) {
            Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (element == null) {
                return;
            }

            // Keys are lowercase dimension numbers, and pickers were created with the same
            // lowercase number as their sign, so the control key finds its dimension id. A key
            // missing from the map, or an empty map, leaves the default control.
            @SuppressWarnings("unchecked")
            Map<String, Long> f7DimMap = (Map<String, Long>) this.deSerializedBytes(getPageCache().get(DIMF7MAP));
            if (f7DimMap == null || f7DimMap.isEmpty()) {
                return;
            }

            Long dimId = f7DimMap.get(e.getKey());
            String modelType = getPageCache().get(MODEL_TYPE);
            if (dimId == null || modelType == null) {
                return;
            }
            // Binds a single-member picker to the underlying model and this dimension. The model
            // type string must be numeric, or Integer.parseInt throws NumberFormatException.
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(),
                    this.getModel(),
                    (LongUtil.toLong(getPageCache().get(REAL_MODEL_ID))),
                    dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
            f7.setDisplayProp("name");
            // Registers this plugin so that beforeF7Select narrows the member list each time the
            // picker opens.
            f7.addBeforeF7SelectListener(this);
            e.setControl(f7);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The source is a BasedataEdit whose key is the lowercase dimension number used when the
        // picker was created.
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();

        @SuppressWarnings("unchecked")
        Map<String, Long> f7DimMap = (Map<String, Long>) this.deSerializedBytes(getPageCache().get(DIMF7MAP));
        if (f7DimMap == null || f7DimMap.isEmpty()){
            return;
        }
        Long dimId = f7DimMap.get(dimKey);
        String realModelId = getPageCache().get(REAL_MODEL_ID);
        if (dimId == null || realModelId == null) {
            return;
        }
        Long modelId = LongUtil.toLong(realModelId);

        // Limits members to the underlying model and the picker's own dimension. The same filter
        // is set on the control and passed in the event's filter list.
        QFilter qFilter = new QFilter("model", "=", modelId);

        qFilter.and("dimension", "=", dimId);
        BasedataEditSingleMemberF7 basedataEditSingleMemberF7 = (BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource();
        basedataEditSingleMemberF7.setCustomFilter(qFilter);

        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // The key is compared case-insensitively because getDimMap lowercases dimension numbers.
        // The year and period dimensions drop the listed relative members from the selectable
        // list.
        if(DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)){
            filterList.add(new QFilter("number", "not in",
                    Arrays.asList("LastYear",
                            "CurrentYear",
                            "Year",
                            "AllYear")));
        }else  if(DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)){
            filterList.add(new QFilter("number", "not in",
                    Arrays.asList("LastPeriod",
                            "CurrentPeriod")));
        }
        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if(btn_ok.equals(key)){
            try {
                // showDatasetResults shows most errors as notifications and returns normally, so
                // the preview marker is also set after an error notice. Only a thrown exception
                // skips it, while the finally block still clears the change marker.
                this.showDatasetResults();
                this.getPageCache().put(PREVIEW_AGAIN_CACHE, StringUtils.EMPTY);
            } finally {
                this.getPageCache().remove(PROPERTY_CHANGED);
            }

            // With no dimension pickers there is nothing left to change, so OK and Cancel are
            // hidden and Close is shown. With pickers the user can pick other members and preview
            // again.
            if (getPageCache().get(DIMENSION_NUMBER_MAP_CACHE) == null) {
                this.getView().setVisible(false, btn_ok, btn_cancel);
                this.getView().setVisible(true, btn_close);
            }
        }
    }

    /**
     * 已点击过"预览", 存在维度变量F7, 且之后属性没有改动过
     * @return true - 需要让维度变量F7重新生成
     *         false - 不需要重新生成
     */
    private boolean isNeedChangeDimensinF7OnPreviewAgain() {
        // Because PROPERTY_CHANGED is removed after every preview, "no change" here means no field
        // edit since the most recent preview.
        boolean dimensionF7Present = this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE) != null;
        boolean propertyNoChanged = this.getPageCache().get(PROPERTY_CHANGED) == null;
        return isPreviewAgain() && dimensionF7Present && propertyNoChanged;
    }

    /**
     * 点击过"预览", 判断点击过的依据是: 预览后留下的缓存
     * @return true - 点击过"预览"
     */
    private boolean isPreviewAgain() {
        return this.getPageCache().get(PREVIEW_AGAIN_CACHE) != null;
    }

    /**
     * 显示数据集预览结果
     */
    private void showDatasetResults(){
        // The service may hand back an exception object instead of throwing, so the result is
        // checked in order. The order is null, then InvalidParamException, then other
        // RuntimeException, then any other Exception. Only non-exception data reaches
        // showTableView.
        Object result = null;

        try {
            // getDefaultMemberParams is evaluated here and throws when any dimension picker is
            // empty, so the service is not called without every member chosen.
            result = new DataSetService().getDataByDataSet(
                    getDatasetId(),
                    new HashMap<>(2),
                    true,
                    getDefaultMemberParams());
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        if (result == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("查询不到结果。", "DataSetPreviewPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // InvalidParamException is checked before the general exception cases so it is shown as a
        // notification with its message rather than rethrown.
        if(result instanceof InvalidParamException){
            Exception ex = (Exception) result;
            this.getView().showErrorNotification(String
                    .format(ResManager.loadKDString("无法获取数据：%s",
                            "DataSetPreviewPlugin_11", "fi-bcm-formplugin", new Object[0]),
                            ex.getMessage()));
            return;
        }

        if(result instanceof RuntimeException){
            throw new KDBizException(((RuntimeException)result).getMessage());
        }

        if(result instanceof Exception){
            throw new KDBizException(((Exception)result).getMessage());
        }

        //显示列表
        showTableView(result);

    }

    /**
     * 数据集预览
     * @param result
     */
    private void showTableView(Object result) {
        // Opens the preview list form inside the "previewtable" container and passes the rows as a
        // serialized "result" parameter along with the model id.
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("previewtable");

        String formId = "fidm_preview_multi_line";
        fsp.setFormId(formId);
        // Every preview gets a new page id, recorded in the page pool, so each preview opens a
        // fresh embedded page.
        fsp.setPageId(getPageIdAndCache(getPageCache(), formId));
        fsp.setFormId("fidm_preview_multi_line");

        fsp.setParentPageId(this.getView().getPageId());
        fsp.setCustomParam("dmmodelid", getModelId() + StringUtils.EMPTY);
        String type = getDatasetType();
        List<Map<String, Object>> dataList;

        // The caller has already handled null and exception results, so this only returns without
        // opening anything.
        if (result instanceof Exception || Objects.isNull(result)) {
            // 异常不额外处理
            return;
        } else {
            // 正常数据集结果
            if ("1".equals(type)) {
                dataList = new ArrayList<>(1);
                Map<String, Object> ele = new HashMap<>(2);
                ele.put("FMONEY", result.toString());
                dataList.add(ele);
                fsp.setCustomParam("result", toByteSerialized(dataList));
            } else if ("2".equals(type)) {
                // Type "2" results are serialized as returned. For dataset types other than "1" to
                // "3", the form opens with no result parameter.
                fsp.setCustomParam("result", toByteSerialized(result));
            } else if ("3".equals(type)) {
                // A type "3" result must be a map of column number to value; otherwise nothing is
                // shown. The map becomes one row, reordered to the configured column order.
                if (!(result instanceof Map)) {
                    return;
                }
                Map<String, Object> resultMap = (Map<String, Object>) result;
                dataList = new ArrayList<>(4);
                dataList.add(sortByOriginalOrder(resultMap));
                fsp.setCustomParam("result", toByteSerialized(dataList));
            }
        }

        this.getView().showForm(fsp);

    }

    /**
     * 获取所有维度变量所选的成员
     * key: 维度简码, value: 所选维度成员编码
     *
     * @return {@link Map<String, String> 维度简码, 维度成员编码}
     */
    private Map<String, String> getDefaultMemberParams() {
        // Builds a map from uppercase short number to the chosen member number. For example, a
        // cached map {"dimx": "DX"} with member "M01" picked in field "dimx" gives {"DX": "M01"}.
        // With no dimension pickers it returns an empty map.
        Map<String, String> contextParams = new HashMap<>(16);

        String s = this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        if (s == null) {
            // 没有维度变量
            return contextParams;
        }

        // key为维度的number, value为维度简码
        @SuppressWarnings("unchecked")
        Map<String, String> dimensionNumberMap = (Map<String, String>) this.deSerializedBytes(s);
        if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
            return contextParams;
        }

        for (Map.Entry<String, String> dimensionNumberEntry : dimensionNumberMap.entrySet()) {
            String dimNumber = dimensionNumberEntry.getKey();
            String displayName = dimensionNumberEntry.getValue();

            // The field key is the dimension number, which is also the picker's sign.
            Object dyn = this.getModel().getValue(dimNumber);
            if (dyn == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("请选择维度变量 %s 的值",
                                "DataSetPreviewPlugin_4", "fi-bcm-formplugin", new Object[0]), displayName));
            }

            // Values that are not DynamicObject are skipped without adding a parameter.
            if (!(dyn instanceof DynamicObject)) continue;
            String memberValue = ((DynamicObject) dyn).getString("number");
            contextParams.put(displayName, memberValue);
        }

        return contextParams;
    }

    private void initPanel() {

        // Both areas are always created. Types "1" and "2" fill them from the dataset itself, type
        // "3" from its multi-value entries, and any other type leaves them empty.
        Area varPanel = new Area(VAR_PANEL);
        Area dimPanel = new Area(DIM_PANEL);

        String type = getDatasetType();
        if ("1".equals(type) || "2".equals(type)) {

            this.initPanelSingleValue(varPanel, dimPanel);

        } else if ("3".equals(type)) {
            this.initPanelMultiValue(varPanel, dimPanel);
        }

        // isShowPanel reads cache entries written while the areas were built, so this check must
        // come after building. If there are no variables and no dimension keywords, the panels are
        // hidden and the preview runs at once.
        if (isShowPanel()) {
            Page page = new Page();
            page.addArea(varPanel);
            page.addArea(dimPanel);
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
            this.getView().setVisible(true, btn_ok, btn_cancel);
            this.getView().setVisible(false, btn_close);

        } else {
            this.getView().setVisible(false, "contentpanel", "contentpanel1");
            this.getView().setVisible(false, btn_ok, btn_cancel);
            this.getView().setVisible(true, btn_close);

            // 相当于点了预览按钮
            this.showDatasetResults();
        }
    }

    /**
     * 为单值字段建设变量面板
     *
     * @param varPanel varPanel
     * @param dimPanel dimPanel
     */
    @SuppressWarnings("unchecked")
    private void initPanelSingleValue(Area varPanel, Area dimPanel) {
        // getVariableList also caches a non-empty list, which isShowPanel later uses to decide
        // whether to show the panels.
        List<Map<String, Object>> variableList = getVariableList();
        buildVarPanel(varPanel, variableList);

        // The expression is resolved with this dataset's own variables. Only one containing a
        // ".$Cur" keyword is passed on to make dimension pickers.
        String expression = getExpression(getDatasetId());
        if (isContainKeyword(expression)) {
            this.buildDimPanel(dimPanel, Collections.singletonList(expression));
        }
    }

    @SuppressWarnings("unchecked")
    private void initPanelMultiValue(Area varPanel, Area dimPanel) {
        // Each multi-value entry either points to one single-value dataset (formula type "1") or
        // holds a formula naming datasets by number (type "2"). Variables and keyword expressions
        // are gathered from every dataset reached either way.
        QFilter qFilter = new QFilter("dataset", "=", getDatasetId());
        DynamicObject[] multiValueEntrys = BusinessDataServiceHelper.load(
                "fidm_dataset_multivalue",
                "formulatype" + ","
                        + "single.dataset.id" + ","
                        + "formulatext",
                qFilter.toArray());
        // A multi-value dataset with no entries has nothing to preview and is rejected.
        if (multiValueEntrys == null || multiValueEntrys.length <= 0) {
            throw new KDBizException(ResManager.loadKDString("无可预览数据。",
                    "DataSetPreviewPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }

        List<Map<String, Object>> variableList = new ArrayList<>(32);
        List<String> expressionList = new ArrayList<>(16);
        for (DynamicObject multiValueEntry : multiValueEntrys) {
            String formulaType = multiValueEntry.getString("formulatype");
            if ("1".equals(formulaType)) {

                // 数据集变量
                List<Map<String, Object>> varList = DatasetServiceHelper.getDatasetVariableList(multiValueEntry.getLong("single.dataset.id"));
                if (varList != null && !varList.isEmpty()) {
                    variableList.addAll(varList);
                }

                // 维度关键字.$Cur
                String expression = getExpression(multiValueEntry.getLong("single.dataset.id"));
                if (isContainKeyword(expression)) {
                    expressionList.add(expression);
                }

            } else if ("2".equals(formulaType)){

                // FORMULA
                List<String> datasetNumberList = extractVariablesFrom(multiValueEntry.getString("formulatext"));
                // A formula with no piece that passes the dataset number check adds nothing and is
                // skipped.
                if (datasetNumberList == null || datasetNumberList.isEmpty()) {
                    continue;
                }

                // Numbers are looked up within this model and the dataset's chapter. No match at
                // all is reported with the whole list.
                DynamicObjectCollection dyns = DatasetServiceHelper.getDatasetsByNumber(getModelId(), datasetNumberList, getChapterId());
                if (dyns == null || dyns.size() == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别数据集编码 %s。",
                            "DataSetPreviewPlugin_9", "fi-bcm-formplugin", new Object[0]), datasetNumberList));
                }

                // On a partial match, the first empty number or number not returned is reported.
                // For example, [A, B, C] with only A and C found throws for B. A repeated number
                // such as [A, A] with one row found passes the loop without error.
                if (dyns.size() != datasetNumberList.size()) {
                    Set<String> queryNumbers = dyns.stream().map(dyn -> dyn.getString("number")).collect(Collectors.toSet());
                    for (String datasetNumber : datasetNumberList) {
                        if (!StringUtils.isEmpty(datasetNumber)) {
                            if (queryNumbers.contains(datasetNumber)) continue;
                        }
                        throw new KDBizException(String.format(ResManager.loadKDString("请检查数据集 %s 是否可用。",
                                "DataSetPreviewPlugin_10", "fi-bcm-formplugin", new Object[0]), datasetNumber));
                    }
                }

                for (DynamicObject dyn : dyns) {
                    // 数据集变量
                    List<Map<String, Object>> varList = DatasetServiceHelper.getDatasetVariableList(dyn.getLong("id"));
                    if (varList != null && !varList.isEmpty()) {
                        variableList.addAll(varList);
                    }

                    // 维度关键字.$Cur
                    String expression = getExpression(dyn.getLong("id"));
                    if (isContainKeyword(expression)) {
                        expressionList.add(expression);
                    }
                }
            }
        }

        // The merged list replaces the cached variable list only when non-empty. getVariableList,
        // beforeBindData and isShowPanel then work on the variables of all referenced datasets.
        if (variableList.size() > 0) {
            // 缓存可用的变量列表
            this.getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
        }

        buildVarPanel(varPanel, variableList);
        buildDimPanel(dimPanel, expressionList);
    }

    /**
     * 获取数据集的表达式, 其中的变量已用变量列表解析替换
     *
     * @return 解析后的表达式
     */
    private String getExpression(long datasetId) {
        // For the previewed dataset the cached variable list is reused; any other dataset's
        // variables are loaded afresh.
        if (datasetId == getDatasetId()) {
            List<Map<String, Object>> variableList = this.getVariableList();
            return getExpression(datasetId, variableList);
        } else {
            List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(datasetId);
            return getExpression(datasetId, variableList);
        }
    }

    private String getExpression(long datasetId, List<Map<String, Object>> variableList) {
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        // Reads the single-value expression of the dataset. A missing row throws a data error
        // instead of returning null.
        DynamicObject entry = QueryServiceHelper.queryOne("fidm_dataset_single",
                "expression", qFilter.toArray());
        if (entry == null) {
            throw new KDBizException(ResManager.loadKDString("数据错误。",
                    "DatasetSingleNewPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        String expression = entry.getString("expression");
        // The raw expression and variable list are handed to
        // DatasetServiceHelper.variableResolveOf, and its output is what the keyword check sees.
        return DatasetServiceHelper.variableResolveOf(expression, variableList);
    }

    /**
     * 建设变量panel
     *
     * @param varPanel     varPanel
     * @param variableList 变量list
     */
    private void buildVarPanel(Area varPanel, List<Map<String, Object>> variableList) {
        if (variableList == null || variableList.isEmpty()) {
            return;
        }
        // One text field is added per variable, labelled with its name and keyed by its number,
        // the key beforeBindData fills.
        for (Map<String, Object> dataMap : variableList) {
            TextEditElement textEditElement = createTextEditElement(dataMap.get("name").toString(),
                    dataMap.get("number").toString());
            varPanel.addElement(textEditElement);
        }
    }

    /**
     * 根据expressionList中含有维度关键字的表达式创建panel, 例如"BcmPeriod.$Cur"
     *
     * @param dimPanel dimPanel
     */
    private void buildDimPanel(Area dimPanel, List<String> expressionList) {
        if (expressionList == null || expressionList.isEmpty()) {
            return;
        }

        // shortnumber<String>-dimInfo<map>
        Map<String, Map<String, String>> allDimMap = this.getDimMap();
        // getDimMap returns null only when the data-model record is not found.
        if (allDimMap == null) {
            throw new KDBizException(ResManager.loadKDString("查询不到当前体系的维度信息。",
                    "DataSetPreviewPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }

        // The expressions are joined and split on commas, so each comma-separated part of any
        // expression is checked alone. "BcmPeriod.$Cur,BcmAccount.$cur" yields two parts, each
        // getting a picker, while parts without the keyword are skipped.
        String expression = String.join(",", expressionList);
        if(!isContainKeyword(expression)){
            return;
        }

        // "BcmPeriod.$Cur,BcmAccount.$cur"
        String[] exps = expression.split(",");
        for(String exp : exps){
            if(isContainKeyword(exp)){
                addBaseEditElement(dimPanel, exp, allDimMap);
            }
        }
    }

    /**
     * 为维度变量添加BaseEdit组件
     * 组件名称为"维度名称(维度简码)", 组件key为维度number
     * @param dimPanel dimPanel
     * @param dimExpression "BcmPeriod.$Cur"维度变量表达式
     * @param allDimMap 当前模型下所有维度[shortnumber<String>-dimInfo<Map>]的信息
     */
    private void addBaseEditElement(Area dimPanel, String dimExpression, Map<String, Map<String, String>> allDimMap) {
        // Takes the text before the first dot, trimmed and uppercased, so " BcmPeriod.$Cur" gives
        // "BCMPERIOD". A dot always exists here because callers pass only parts containing ".$Cur"
        // or ".$cur".
        String shortNumber = dimExpression.substring(0, dimExpression.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
        Map<String, String> dimMap = allDimMap.get(shortNumber);
        // The short number must match a dimension of the underlying model, since allDimMap is
        // keyed by uppercase short number.
        if(dimMap == null){
            throw new KDBizException(String.format(ResManager.loadKDString("不存在维度 %s。",
                    "DataSetPreviewPlugin_2", "fi-bcm-formplugin", new Object[0]), shortNumber));
        }

        String s = this.getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        // The first picker starts the cached map, and later pickers are added to it.
        if (s == null) {
            // 该数据集的第一个维度变量
            BaseEditElement baseEditElement = createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")",
                    dimMap.get("number"),
                    dimMap.get("membermodel")
            );
            dimPanel.addElement(baseEditElement);

            // 初始化维度变量的number
            Map<String, String> dimensionNumberMap = new HashMap<>(16);
            dimensionNumberMap.put(dimMap.get("number"), shortNumber);
            this.getPageCache().put(DIMENSION_NUMBER_MAP_CACHE, toByteSerialized(dimensionNumberMap));
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, String> dimensionNumberMap = (Map<String, String>) this.deSerializedBytes(s);
        // An empty stored map makes this return without adding the picker.
        if (dimensionNumberMap == null || dimensionNumberMap.isEmpty()) {
            return;
        }

        // Only one picker is made per dimension number, so "BcmPeriod.$Cur" and "BcmPeriod.$cur"
        // together give a single picker.
        if (dimensionNumberMap.containsKey(dimMap.get("number"))) {
            // 已经有同名的维度变量了不用重复添加
            return;
        }

        BaseEditElement baseEditElement = createBaseEditElement(dimMap.get("name") + "(" + shortNumber + ")",
                dimMap.get("number"),
                dimMap.get("membermodel")
        );
        dimPanel.addElement(baseEditElement);

        // number
        dimensionNumberMap.put(dimMap.get("number"), shortNumber);
        this.getPageCache().put(DIMENSION_NUMBER_MAP_CACHE, toByteSerialized(dimensionNumberMap));
    }

    /**
     * 创建 text Edit Element
     *
     * @param name name
     * @param sign 字段标识
     * @return TextEditElement
     */
    private TextEditElement createTextEditElement(String name, String sign) {

        // The field key is the variable number, and the label is the variable name sized by
        // addStyle.
        TextEditElement ele = new TextEditElement(name, sign, "");
        addStyle(ele);
        ele.setEditStyle(1);
        ele.setLock("new,edit,view");

        return ele;
    }

    private static void addStyle(TextEditElement ele) {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("30px");
        mg.setRight("0");
        mg.setLeft("20px");

        sl.setMargin(mg);
        String name = ele.getName();
        // Label width is 12px for each character plus one more, so a 4-character name gets (4 + 1)
        // * 12 = 60px.
        String LabelLength = ((name.length() + 1) * 12) + "px";
        ele.setLabelWidth(new LocaleString(LabelLength));
        ele.setHeight(new LocaleString("40px"));
        ele.setStyle(sl);
        ele.setWidth(new LocaleString("185px"));
        ele.setFontSize(12);
        ele.setFieldTextAlign("left");
        ele.setLabelDirection("v");
        ele.setMustInput(false);

    }

    /**
     * 创建单值f7
     * @param name name
     * @param sign sign
     * @param entity entity
     * @return BaseEditElement
     */
    private BaseEditElement createBaseEditElement(String name, String sign, String entity) {
        // The entity is the member entity from getDimMap's membermodel mapping.
        // DmSingleF7ServiceHelper.BuildF7Style sets the picker's type and label before the width
        // is fixed.
        BaseEditElement baseEdit = new BaseEditElement(name, sign, entity);

        //设置基础资料的类型和标签
        DmSingleF7ServiceHelper.BuildF7Style(baseEdit);

        baseEdit.setWidth(new LocaleString("185px"));
        return baseEdit;
    }

    @Override
    public long getModelId() {
        // The page cache is checked first, then the form's custom parameter. An empty value from
        // both throws, and a non-numeric value makes Long.parseLong throw NumberFormatException.
        String modelId = getPageCache().get("dmmodelid");
        if (StringUtils.isEmpty(modelId)) {
            modelId = (String) getFormCustomParam("dmmodelid");
        }

        if (StringUtils.isEmpty(modelId)) {
            throw new KDBizException(ResManager.loadKDString("“体系”不能为空。", "DatasetSingleNewPlugin_14", "fi-bcm-formplugin", new Object[0]));
        }

        return Long.parseLong(modelId);
    }

    private long getDatasetId() {
        // The parameter must be a Long. Both missing and zero ids are rejected.
        Long datasetId = (Long) getFormCustomParam("dataset_id");
        if (datasetId == null || datasetId == 0L) {
            throw new KDBizException(ResManager.loadKDString("“数据集ID”不能为空。", "DataSetPreviewPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        return datasetId;
    }

    /**
     * 获取数据集类型
     *
     * @return 数据集类型
     */
    private String getDatasetType() {
        // Only the first call queries. getDataset caches both type and chapter id as a side
        // effect.
        String type = getPageCache().get(DATASET_TYPE_CACHE);
        if (type != null) {
            return type;
        }

        DynamicObject dataset = getDataset();
        type = dataset.getString("type");

        getPageCache().put(DATASET_TYPE_CACHE, type);

        return type;
    }

    private long getChapterId() {
        String chapterId = getPageCache().get(DATASET_CHAPTERID_CACHE);
        if (chapterId != null) {
            // getDataset stores the chapter id through getLong, so the cached string is always
            // numeric and parses back.
            return Long.parseLong(chapterId);
        }

        DynamicObject dataset = getDataset();
        chapterId = dataset.getString("chapterid");

        getPageCache().put(DATASET_CHAPTERID_CACHE, chapterId);

        return Long.parseLong(chapterId);
    }

    private DynamicObject getDataset() {
        long datasetId = getDatasetId();
        QFilter filter = new QFilter("id", "=", datasetId);
        // Only the type and chapter id fields are loaded. A missing dataset throws with its id in
        // the message.
        DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset",
                "type" + "," + "chapterid", filter.toArray());

        if (dataset == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("查询不到数据集 %s。",
                    "DataSetPreviewPlugin_1", "fi-bcm-formplugin", new Object[0]), datasetId));
        }
        getPageCache().put(DATASET_TYPE_CACHE, dataset.getString("type"));
        getPageCache().put(DATASET_CHAPTERID_CACHE, dataset.getLong("chapterid") + StringUtils.EMPTY);
        return dataset;
    }

    /**
     * 查询本次预览数据集所对应的变量列表
     * @return 本次预览数据集所对应的变量列表
     */
    private List<Map<String, Object>> getVariableList() {
        // When a list is cached it is returned as is. In the multi-value case it is the merged
        // list written by initPanelMultiValue, not only this dataset's variables.
        String s = getPageCache().get(VARIABLE_LIST_CACHE);
        if(s != null) {
            return (List<Map<String, Object>>) this.deSerializedBytes(s);
        }

        List<Map<String, Object>> variableList = DatasetServiceHelper.getDatasetVariableList(getDatasetId());
        // An empty result is neither cached nor returned as a list, so callers get null and each
        // later call queries again.
        if (variableList == null || variableList.isEmpty()) {
            return null;
        }

        getPageCache().put(VARIABLE_LIST_CACHE, toByteSerialized(variableList));
        return variableList;
    }

    /**
     * 查询数据集所对应的模型上所有维度的信息
     * @return 当前模型下维度信息Map; key: 维度shortnumber, value: 维度信息map(id/name/shortnumber/number/membermodel)
     */
    private Map<String, Map<String, String>> getDimMap() {
        String s = getPageCache().get(ALL_DIM_MAP_CACHE);
        if(s != null){
            // 之前已经查过了
            return (Map<String, Map<String, String>>) this.deSerializedBytes(s);
        }

        // The dimension entity depends on the model type: "2" uses epm_dimension, any other value
        // bcm_dimension.
        QFilter filter = new QFilter("id", "=", getDMModelId());
        DynamicObject fidmModel = QueryServiceHelper.queryOne("fidm_model", "model,modeltype", filter.toArray());
        if(fidmModel == null){
            return null;
        }
        long realModelId = fidmModel.getLong("model");
        String modelType = fidmModel.getString("modeltype");

        String dimEntity = "bcm_dimension";
        if(Objects.equals("2", modelType)){
            dimEntity = "epm_dimension";
        }

        // Dimensions are read in dseq order. Short numbers are uppercased and numbers lowercased,
        // so lookups elsewhere ignore the case used in expressions and control keys.
        DynamicObjectCollection dyns = QueryServiceHelper.query(dimEntity,
                "id,shortnumber,number,name,membermodel,issysdimension",
                new QFilter("model", "=", realModelId).toArray(), "dseq");
        Map<String, Map<String, String>> allDimMap = new HashMap<>(32);
        Map<String, Long> dimF7Map = new HashMap<>(32);
        for(DynamicObject dyn : dyns){
            String dimensionId = dyn.getString("id");
            String shortNumber = dyn.getString("shortnumber").toUpperCase(Locale.ENGLISH);
            String dimNumber = dyn.getString("number").toLowerCase(Locale.ENGLISH);
            Map<String, String> dimMap = new HashMap<>(16);
            dimMap.put("id", dimensionId);
            dimMap.put("name", dyn.getString("name"));
            dimMap.put("shortnumber", shortNumber);
            dimMap.put("number", dimNumber);
            dimMap.put("membermodel", DmDimMemberEntityEnum.getNewEntityNum(dyn.getString("membermodel")));
            allDimMap.put(shortNumber, dimMap);
            dimF7Map.put(dimNumber, Long.parseLong(dimensionId));
        }

        // The id map is written each time the query runs and is what onGetControl and
        // beforeF7Select use to bind pickers.
        getPageCache().put(DIMF7MAP, toByteSerialized(dimF7Map));
        return allDimMap;
    }

    /**
     * 按运算符和括号拆分公式, 取出其中符合数据集编码格式的部分
     */
    private List<String> extractVariablesFrom(String expression) {
        if (expression == null) {
            return Collections.emptyList();
        }

        // Splits on runs of characters in the class, so "DS1 + DS2*(DS3)" gives "DS1 ", " DS2" and
        // "DS3". Each piece is trimmed and kept only if checkDatasetNumberFormat does not throw.
        String[] arr = expression.split("[+-/<>=!=\\|\\*\\^()&]+");

        List<String> varList = new ArrayList<>(16);
        for (String s : arr) {
            try {
                s = s.trim();

                // 允许的数据集名称
                DatasetServiceHelper.checkDatasetNumberFormat(s);
                varList.add(s);
            } catch (Exception ignored) {}
        }

        return varList;
    }

    private boolean isContainKeyword(String expression) {
        if(expression == null){
            return false;
        }
        // Only ".$Cur" and ".$cur" are recognised; other casings such as ".$CUR" do not count as
        // keywords.
        if(!(expression.contains(".$Cur") || expression.contains(".$cur"))){
            return false;
        }
        return true;
    }

    /**
     * 按多值字段的原始顺序转为 LinkedHashMap.
     * @param map map
     * @return 排序后的map
     */
    private Map<String, Object> sortByOriginalOrder(Map<String, Object> map) {
        // A LinkedHashMap already carries an order and is returned unchanged, as is the map for
        // any type other than "3".
        if (map == null || map instanceof LinkedHashMap) {
            return map;
        }

        if (!"3".equals(getDatasetType())) {
            return map;
        }

        QFilter qFilter = new QFilter("dataset", "=", getDatasetId());
        DynamicObjectCollection dyns = QueryServiceHelper.query(
                "fidm_dataset_multivalue",
                "number",
                qFilter.toArray(),
                "desq");

        if (dyns == null || dyns.isEmpty()) {
            return map;
        }

        List<String> originalOrderNumberList = dyns.stream()
                .map(e -> e.getString("number"))
                .collect(Collectors.toList());

        // Keys follow the queried number order, and keys not listed there are dropped. For
        // example, {b: 2, a: 1} with order [a, b, c] gives {a: 1, b: 2}.
        Map<String, Object> linkedHashMap = new LinkedHashMap<>(map.size());
        for (String number : originalOrderNumberList) {
            if (!map.containsKey(number)) {
                continue;
            }
            linkedHashMap.put(number, map.get(number));
        }

        return linkedHashMap;
    }

    private String getPageIdAndCache(IPageCache pageCache, String formId) {

        // The page id is the form id plus 10 random alphanumeric characters. The JSON "pagePool"
        // map from page id to form id grows with each call.
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        return pageId;
    }

    private boolean isShowPanel() {
        String dimension = getPageCache().get(DIMENSION_NUMBER_MAP_CACHE);
        String variable = getPageCache().get(VARIABLE_LIST_CACHE);

        // Panels are shown when at least one dimension picker or one cached variable exists.
        return dimension != null || variable != null;
    }
}
