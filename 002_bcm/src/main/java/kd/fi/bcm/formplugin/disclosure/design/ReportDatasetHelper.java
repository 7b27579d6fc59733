/*
 * Supports the disclosure report designer: it opens the dataset filter dialog, lists a dataset's
 * columns tagged as measure or dimension, fetches dataset rows and runs them through a calculation
 * service for a component, and resolves the dimension context of a report-section component. Data
 * fetches report failures as an "errorMsg" entry in the returned map instead of throwing, so
 * callers must check that key. Context for a report section is built by getDefaultMemberId, which
 * fills one map from the module's own dimension settings, then the report header, then the
 * report's dimension rows, then the template defaults, each step only adding keys not yet present.
 * getDimensionParam then turns that string map into the Long parameters the component query needs.
 * The remaining helpers save a new report-section module, look up member names by number and read
 * a dataset's single-table record.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.DataSetService;
import kd.fi.bcm.business.disclosure.ModulePropertyModelHelper;
import kd.fi.bcm.business.disclosure.calculate.CalculateHelper;
import kd.fi.bcm.business.disclosure.calculate.ICalculate;
import kd.fi.bcm.business.disclosure.calculate.MemberHelper;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.CommonProperty;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;
import kd.fi.bcm.business.disclosure.template.DefaultDimensionEntry;
import kd.fi.bcm.business.disclosure.template.DiscTemplateModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.dataconfig.FidmDataTypeEnum;
import kd.fi.bcm.formplugin.disclosure.util.ComponentUtil;

import org.apache.commons.collections4.CollectionUtils;

public class ReportDatasetHelper {
    private static final Log log = LogFactory.getLog(ReportDatasetHelper.class);
    public static final String KEY_DATASET_FILTER_COLUMN = "KEY_DATASET_FILTER_COLUMN";


    public static final String COLUMNTYPE_DIM = "1"; //维度类型
    public static final String COLUMNTYPE_MONEY = "2"; //度量类型
    /**
     * Key that invokeDatasetFilterColumn adds to each column map it tags, holding COLUMNTYPE_MONEY
     * or COLUMNTYPE_DIM; the overloads that take a type filter on it.
     */
    public static final String COLTYPE = "col_type"; //数据集列类型



    public static Long modelIdTest=1489156729286438912L;

    public static Long templateTest=1505090559084069888L;

    /**
     * 打开模型筛选弹框
     *
     * @param plugin
     * @param modelId
     * @param datasetId
     */
    public static void openEdit(AbstractFormPlugin plugin, Long modelId, Long datasetId, String filterSerial) {
        // Opens fidm_dsfilter_entry as a modal child of the plugin's page. The close callback uses
        // the form id as its action id, so the plugin's close handler can recognise this dialog's
        // result. The model id, dataset id and serialized filter go in as custom parameters under
        // KEY_MODEL_ID, datasetId and filter.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fidm_dsfilter_entry");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置弹框回调对象
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "fidm_dsfilter_entry"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("datasetId", datasetId);
        formShowParameter.setCustomParam("filter", filterSerial);
        plugin.getView().showForm(formShowParameter);

    }

    /**
     * Same as the three-argument overload with ignoreOrderby set to false.
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId) {
        return invokeDatasetFilterColumn(modelId, datasetId, false);
    }

    /**
     * 调用 数据集获取数据列方法
     * 目的：返回数据集的所有列集合
     *
     * @param modelId
     * @return
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, boolean ignoreOrderby) {
        // 取数据集返回的所有列数据
        List<Map<String, Object>> columnMapList = new DatasetServiceHelper().getDimList(datasetId);
        // When getDimList gives null or an empty list, it is returned as is with no col_type tags.
        // Each entry's "type" is compared with the DM, LEM and REM types of FidmDataTypeEnum: a
        // match is tagged as a measure column, anything else, including a missing type, as a
        // dimension column. The maps are changed in place, so the returned list is the very list
        // getDimList produced.
        if (CollectionUtils.isNotEmpty(columnMapList)) {
            //列信息不为空,区分度量列与维度列
            columnMapList.forEach(e -> {
                String type = (String) e.get("type");
                if (Objects.equals(type, FidmDataTypeEnum.DM.getType())
                        || Objects.equals(type, FidmDataTypeEnum.LEM.getType())
                        || Objects.equals(type, FidmDataTypeEnum.REM.getType())) {
                    e.put(COLTYPE, COLUMNTYPE_MONEY);
                    // A measure column with an empty id takes its number as id, so measures can be
                    // keyed by id later; for example {number:"amount", id:""} ends up with id
                    // "amount".
                    if (StringUtils.isEmpty((String) e.get("id"))) {
                        e.put("id", e.get("number"));
                    }
                } else {
                    //非数值类型即为维度
                    e.put(COLTYPE, COLUMNTYPE_DIM);
                }

            });
        }

        return columnMapList;
    }

    /**
     * True when the type string contains an upper-case L anywhere; "LEM" gives true and "DM" gives
     * false.
     */
    public static boolean isLocal(String type) {
        return type.contains("L");
    }


    /**
     * 获取数据集返回列
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(AbstractFormPlugin plugin, Long modelId, Long datasetId) {
        // Delegates to the plugin-less overload; the plugin argument does not affect the result.
        return invokeDatasetFilterColumn(modelId, datasetId);
    }

    /**
     * 获取数据集返回列
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(AbstractFormPlugin plugin, Long modelId, Long datasetId, String type) {
        // Delegates to the plugin-less filtered overload; the plugin argument does not affect the
        // result.
        return invokeDatasetFilterColumn(modelId, datasetId, type);
    }


    /**
     * 获取度量列或维度列表
     *
     * @param modelId
     * @param datasetId
     * @param type
     * @return
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, String type) {
        // Keeps only the columns whose col_type equals the given type, so COLUMNTYPE_MONEY ("2")
        // yields measure columns and COLUMNTYPE_DIM ("1") dimension columns; any other type gives
        // an empty list.
        return invokeDatasetFilterColumn(modelId, datasetId).stream()
                .filter(e -> Objects.equals(e.get(COLTYPE), type))
                .collect(Collectors.toList());
    }

    /**
     * 获取度量列或维度列表
     *
     * @param modelId
     * @param datasetId
     * @param type
     * @return
     */
    public static List<Map<String, Object>> invokeDatasetFilterColumn(Long modelId, Long datasetId, String type, boolean ignoreOrderby) {
        // Same filtering as the three-argument overload, but ignoreOrderby is passed through to
        // the column lookup.
        return invokeDatasetFilterColumn(modelId, datasetId, ignoreOrderby).stream()
                .filter(e -> Objects.equals(e.get(COLTYPE), type))
                .collect(Collectors.toList());
    }


    private static Map<String, DynamicObject> getDimensionList(Long dmmodelId) {
        Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(dmmodelId);
        if (Objects.isNull(sourcePair)) {
            return new HashMap<>();//无法获取来源模型或类型的，直接返回空集合
        }
        String entityName = sourcePair.p1;
        Long sourceModelId = sourcePair.p2;
        QFilter filter = new QFilter("model", "=", sourceModelId);
        DynamicObjectCollection list = QueryServiceHelper.query(entityName,
                "id,number,name,shortnumber,dseq", new QFilter[]{filter}, "dseq");
        Map<String, DynamicObject> map = new HashMap<>(list.size());
        list.forEach(e -> {
            map.put(e.getString("shortnumber"), e);
        });
        return map;
    }


    public static DynamicObject getSourceModelInfo(Tuple<String, Long, String> sourcePair) {
        return MemberHelper.getSourceModelInfo(sourcePair);
    }

    /**
     * 根据数据集模型获取其来源模型ID和类型
     *
     * @param dmmodelId
     * @return
     */
    public static Tuple<String, Long, String> getSourceModelId(Long dmmodelId) {
        return MemberHelper.getSourceModelId(dmmodelId);
    }

    /**
     * 取数
     */
    public static Map<String, Object> getDataByDataSet(Long modelId, Long reportId, String moduleType, Long datasetId, String datasetType, Object property, CommonProperty commonProperty) {
        // Fetches the dataset's raw rows for the report and feeds them to the calculation service
        // that CalculateHelper picks for the module type and dataset type. Every failure becomes
        // an "errorMsg" entry. Fetch errors carry the exception message, while calculation errors
        // carry only a fixed text, and in both cases the rest of the map stays empty. The
        // logParams string is used only in these log lines.
        Map<String, Object> returnData = new HashMap<>();
        Map<String, Object> varParams = commonProperty.getVarParams();
        // Each variable whose value is a Map is collapsed to that map's "number" entry before
        // being sent to the dataset service. Putting to a key that already exists replaces the
        // value without a structural change, so the loop over entrySet can go on. The map returned
        // by getVarParams is rewritten in place; when it is null, a new empty map is used instead.
        if (Objects.nonNull(varParams)) {
            for (Map.Entry<String, Object> e : varParams.entrySet()) {
                if (e.getValue() instanceof Map) {
                    varParams.put(e.getKey(), ((Map) e.getValue()).get("number"));
                }
            }
        } else {
            varParams = new HashMap<>(2);
        }
        StringBuilder logParams = new StringBuilder()
                .append("datasetId=").append(datasetId)
                .append(",reportId=").append(reportId)
                .append(",varParams=").append(varParams);

        Boolean isWithName = true;
        Object sourceData = new Object();
        try {
            DataSetService dataSetService = new DataSetService();
            sourceData = dataSetService.getDataByDataSet(datasetId, reportId, varParams, isWithName);
            // The dataset service can signal failure either by returning a RuntimeException as its
            // result or by throwing; both paths end in returnDataError and an early return, so the
            // calculation never runs on an error object.
            if (sourceData instanceof RuntimeException) {
                returnDataError(returnData, (RuntimeException) sourceData, logParams.toString());
                return returnData;
            }
        } catch (Exception e) {
            returnDataError(returnData, e, logParams.toString());
            return returnData;
        }
        ICalculate calculateService;
        Set<String> moneyKeySet = null;
        // Only a measure dataset (type "2") needs the set of measure column numbers; for any other
        // dataset type moneyKeySet is handed to the calculation as null.
        if (Objects.equals(COLUMNTYPE_MONEY, datasetType)) {
            //度量类型，需要获取金额字段集合
            moneyKeySet = getMoneyKeySet(null, modelId, datasetId);
        }
        try {
            calculateService = CalculateHelper.calInstance(modelId, moduleType, datasetType, sourceData, property, commonProperty, moneyKeySet, isWithName);
            // On success returnData is replaced by the calculation's own map; if calculate throws,
            // the earlier empty map is kept and receives only the error text.
            returnData = calculateService.calculate();
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("组件数据计算异常", "ReportDatasetHelper_1", "fi-bcm-formplugin", new Object[0]);
            log.error(errorMsg + ":" + logParams, e);
            returnData.put("errorMsg", errorMsg);
        }
        return returnData;
    }

    /**
     * 组件取数异常处理
     *
     * @param returnData
     * @param e
     * @param logParams
     */
    private static void returnDataError(Map<String, Object> returnData, Exception e, String logParams) {
        // Loads the localized fetch-error text and logs it with the dataset, report and variable
        // parameters plus the stack trace. It then stores that text, followed by ":" and the
        // exception message, under errorMsg; a null exception message appears as "null" in that
        // text.
        String excepMsg = ResManager.loadKDString("组件数据集取数异常", "ReportDatasetHelper_0", "fi-bcm-formplugin", new Object[0]);
        log.error(excepMsg + ":" + logParams, e);
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append(excepMsg).append(":").append(e.getMessage());
        returnData.put("errorMsg", errorMsg.toString());
    }

    /**
     * Returns the "number" of each measure column of the dataset as a set; measure columns
     * numbered "amount" and "qty", for example, give {"amount","qty"}. Both branches end in the
     * same plugin-less lookup, so passing a null plugin is allowed. A measure column without a
     * number adds null to the set.
     */
    public static Set<String> getMoneyKeySet(AbstractFormPlugin plugin, Long modelId, Long datasetId) {
        List<Map<String, Object>> columnMapList = null;
        if (Objects.nonNull(plugin) && plugin instanceof AbstractBaseFormPlugin) {
            columnMapList = invokeDatasetFilterColumn(plugin, modelId, datasetId, COLUMNTYPE_MONEY);
        } else {
            columnMapList = invokeDatasetFilterColumn(modelId, datasetId, COLUMNTYPE_MONEY);
        }
        return columnMapList.stream().map(e -> (String) e.get("number")).collect(Collectors.toSet());
    }

    /**
     * 取数据源的数据
     *
     * @param moduleDyn
     * @param property
     * @param commonProperty
     */
    public static Map<String, Object> getDataByDataSet(Long reportId, DynamicObject moduleDyn, Object property, CommonProperty commonProperty) {
        // Returns an empty map when the common property has no dataset id or the id is 0, so
        // callers get no data rather than an error. Otherwise it reads the dataset's discmodel and
        // type and the module's module.type, then hands over to the full getDataByDataSet.
        Map<String, Object> returnMap = new HashMap<>();
        Long datasetId = commonProperty.getDatasetId();
        if (Objects.isNull(datasetId) || datasetId.longValue() == 0L) {
            return returnMap;
        }
        DynamicObject dataset = DatasetServiceHelper.getDataSetById(datasetId);
        Long modelId = dataset.getLong("discmodel");
        String datasetType = dataset.getString("type");
        String moduleType = moduleDyn.getString("module.type");
        return getDataByDataSet(modelId, reportId, moduleType, datasetId,
                datasetType, property, commonProperty);
    }

    /**
     * 取数据源的数据:报表切片专用
     *
     * @param property
     * @param specialProperty
     */
    public static Map<String, Object> getDataByReportSection(Long reportId, Object property, SpecialProperty specialProperty) {
        // Resolves the report-section parameters and asks ComponentUtil for the component with its
        // data. A missing context dimension shows up as the errorMsg that getDimensionParam writes
        // into returnData; that message is logged and the map is returned as is. Any exception,
        // including one thrown while building params, produces a fixed error text; params is
        // logged with it and may still be null at that point.
        Map<String, Object> returnData = new HashMap<>();
        Map<String, Long> params = null;
        try {
            params = getDimensionParam(reportId, (CommonProperty) property, specialProperty, returnData);
            if (returnData.containsKey("errorMsg")) {
                log.error(String.valueOf(returnData.get("errorMsg")));
                return returnData;
            }
            return ComponentUtil.getComponentWithData(params);
        } catch (Exception e) {
            String errorMsg = ResManager.loadKDString("报表切片取数异常", "ReportDatasetHelper_2", "fi-bcm-formplugin", new Object[0]);
            log.error(errorMsg + ":" + params, e);
            returnData.put("errorMsg", errorMsg);
        }
        return returnData;

    }

    /**
     * 获取参数
     *
     * @param reportId
     * @param commonProperty
     * @param specialProperty
     * @param returnData
     * @return
     */
    public static Map<String, Long> getDimensionParam(Long reportId, CommonProperty commonProperty, SpecialProperty specialProperty, Map<String, Object> returnData) {
        // Builds the Long parameters for a report-section query: model, entity, year, period,
        // scene (taken from the Scenario dimension), currency, and component (from the special
        // property's componentId). The five context dimensions are checked in the order entity,
        // year, period, scenario, currency. The first empty one writes a localized errorMsg naming
        // it into returnData, and the method returns an empty map, so callers must check
        // returnData rather than the result. With entity and year set but period missing, for
        // example, errorMsg names the period and params is {}.
        Map<String, Long> params = new HashMap<>();
        Long componentId = (Long) specialProperty.getSpecialMap().get("componentId");
        Map<String, String> contextMap = getDefaultMemberId(reportId, commonProperty);
        // modelId is not checked here. getDefaultMemberId returns an empty map for every model
        // type except "1", and on that branch always puts modelId, so a passing entity check
        // implies modelId is present.
        String model = contextMap.get("modelId");
        String entity = contextMap.get(SysDimensionEnum.Entity.getNumber());
        String year = contextMap.get(SysDimensionEnum.Year.getNumber());
        String period = contextMap.get(SysDimensionEnum.Period.getNumber());
        String scenario = contextMap.get(SysDimensionEnum.Scenario.getNumber());
        String currency = contextMap.get(SysDimensionEnum.Currency.getNumber());
        String excepMsg = ResManager.loadKDString("报表切片参数异常:“%s”维度成员为空，请先在模板默认维指定参数。", "ReportDatasetHelper_3", "fi-bcm-formplugin", new Object[0]);
        if (StringUtils.isEmpty(entity)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("组织", "ReportDatasetHelper_4", "fi-bcm-formplugin", new Object[0])));
            return params;
        } else if (StringUtils.isEmpty(year)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("财年", "ReportDatasetHelper_5", "fi-bcm-formplugin", new Object[0])));
            return params;
        } else if (StringUtils.isEmpty(period)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("期间", "ReportDatasetHelper_6", "fi-bcm-formplugin", new Object[0])));
            return params;
        } else if (StringUtils.isEmpty(scenario)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("情景", "ReportDatasetHelper_7", "fi-bcm-formplugin", new Object[0])));
            return params;
        } else if (StringUtils.isEmpty(currency)) {
            returnData.put("errorMsg", String.format(excepMsg, ResManager.loadKDString("币别", "ReportDatasetHelper_8", "fi-bcm-formplugin", new Object[0])));
            return params;
        }
        // Every value is a member id held as a string, so Long.valueOf throws
        // NumberFormatException on anything non-numeric; in getDataByReportSection that ends in
        // its general error.
        params.put("model", Long.valueOf(model));
        params.put("year", Long.valueOf(year));
        params.put("period", Long.valueOf(period));
        params.put("scene", Long.valueOf(scenario));
        params.put("currency", Long.valueOf(currency));
        params.put("entity", Long.valueOf(entity));
        params.put("component", componentId);

        return params;
    }

    /**
     * Replaces the entity member id with the id it was copied from, when the member tree reports a
     * valid copyfrom id; with no entity key the map is left as is. The modelId entry must already
     * be present, which getCMDefaultMemberId ensures before this runs in getDefaultMemberId.
     */
    private static void convertEntityId(Map<String, String> dimMembers) {
        if (!dimMembers.containsKey(SysDimensionEnum.Entity.getNumber())) {
            return;
        }
        String modelId = dimMembers.get("modelId");
        String entityId = dimMembers.get(SysDimensionEnum.Entity.getNumber());
        IDNumberTreeNode memberNumber = MemberReader.findMemberById(Long.parseLong(modelId), "bcm_entitymembertree", Long.valueOf(entityId));
        Long copyfromId = memberNumber.getCopyfromId();
        if (LongUtil.isvalidLong(copyfromId)) {
            dimMembers.put(SysDimensionEnum.Entity.getNumber(), copyfromId.toString());
        }
    }

    /**
     * Creates and saves a new fidm_modulerepository record of the report-section type from the
     * values in moduleMap. The template is always 0, and the component id is kept only inside the
     * serialized properties. A missing scope defaults to "1"; status, applytype and comefrom are
     * fixed at "1", "1" and "2"; the current user is recorded as both creator and modifier.
     */
    public static void saveModuleByReportSection(Map<String, Object> moduleMap) {
        Long dmmodelId = (Long) moduleMap.get("fidmmodelId");
        String number = (String) moduleMap.get("number");
        String name = (String) moduleMap.get("name");
        String description = (String) moduleMap.get("description");
        Long templateId = 0L;
        Long catalogId = (Long) moduleMap.get("catalogId");
        String scope = (String) moduleMap.get("scope");
        Long permclassId = (Long) moduleMap.get("permclassId");
        Long componentId = (Long) moduleMap.get("componentId");
        List<Map<String, String>> reportDims = (List<Map<String, String>>) moduleMap.get("reportDims");
        // With no catalog given, the first catalog of the model with status C is used, ordered by
        // level and then sequence; if the model has no such catalog, catalogId stays null.
        if (Objects.isNull(catalogId)) {
            QFilter filter = new QFilter("model", "=", dmmodelId);
            filter.and("status", "=", "C");
            DynamicObjectCollection catalogList = QueryServiceHelper.query("fidm_modulecatalog", "id,number,name",
                    new QFilter[]{filter}, "level,sequence");
            if (CollectionUtils.isNotEmpty(catalogList)) {
                catalogId = catalogList.get(0).getLong("id");
            }
        }

        String type = ModuleEnum.REPORT_SECTION.getType();
        Map<String, Object> specialMap = new HashMap<>();
        specialMap.put("componentId", componentId);
        // The special property carries only componentId. The common property is built from the
        // whole moduleMap and then given the report dimension list, the same list
        // getSettingMemberId reads from a CommonProperty.
        SpecialProperty specialProperty = ModulePropertyModelHelper.getSpecialProperty(type, specialMap);
        CommonProperty commonProperty = ModulePropertyModelHelper.getCommonPropertyObject(moduleMap);

        commonProperty.setReportDims(reportDims);
        ModuleProperty moduleProperty = new ModuleProperty(commonProperty, specialProperty);
        String properties = ModulePropertyModelHelper.toPropertiesStr(moduleProperty);
        DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        module.set("model", dmmodelId);
        module.set("number", number);
        module.set("name", name);
        module.set("type", type);
        module.set("description", description);
        module.set("template", templateId);
        module.set("catalog", catalogId);
        module.set("modifier", RequestContext.get().getCurrUserId());
        module.set("creator", RequestContext.get().getCurrUserId());
        module.set("scope", StringUtils.isNotEmpty(scope) ? scope : "1");
        module.set("status", "1");
        module.set("applytype", "1");
        module.set("permclass", permclassId);
        module.set("properties", properties);
        module.set("comefrom", "2");
        // The permission class is recorded through PermClassEntityHelper after the save, on the
        // same object.
        SaveServiceHelper.save(new DynamicObject[]{module});
        PermClassEntityHelper.savePermClass(module, "fidmmodel");
    }


    /***
     * 获取报表的维度默认成员id。
     * @param reportId
     * @return
     */
    public static Map<String, String> getDefaultMemberId(Long reportId, CommonProperty commonProperty) {
        // Resolves a report's default member id for each dimension, as a map from dimension number
        // to member id string plus a "modelId" entry. Only a source model whose modeltype is "1"
        // is resolved; for any other type the map comes back empty, which getDimensionParam then
        // reports as a missing entity. Sources are merged in priority order: module settings,
        // report header, report dimension rows, template defaults. convertEntityId then runs last
        // on the merged entity.
        Map<String, String> dimDefaultMembers = new HashMap<>();
        QFilter reportQF = new QFilter("id", "in", reportId);
        // The report is loaded with every fidm_report field, because getCMDefaultMemberId later
        // reads several of its fields and its id.
        DynamicObject report = BusinessDataServiceHelper.loadSingle(
                "fidm_report", String.join(",", EntityMetadataCache.getDataEntityType("fidm_report").getAllFields().keySet()), new QFilter[]{reportQF});
        //来源模型id 财务模型或管报模型
        Long dmModelId = report.getLong("model_id");
        QFilter filter = new QFilter("id", "in", dmModelId);
        DynamicObject dmModel = BusinessDataServiceHelper.loadSingle("fidm_model", "model,modeltype,modelsourcetype", new QFilter[]{filter});
        String modelType = dmModel.getString("modeltype");
        if ("1".equalsIgnoreCase(modelType)) {
            dimDefaultMembers = getSettingMemberId(dmModel.getLong("model_id"), commonProperty);
            //管报模型
            getCMDefaultMemberId(report, dmModel.getLong("model_id"), dimDefaultMembers);
            convertEntityId(dimDefaultMembers);
            return dimDefaultMembers;
        } else {
            //财务模型
            return dimDefaultMembers;
        }
    }

    /**
     * 管报上下文参数
     */
    private static Map<String, String> getCMDefaultMemberId(DynamicObject report, Long bcmModelID, Map<String, String> dimDefaultMembers) {
        // Fills dimDefaultMembers in place and returns that same map. Entity, year, period and
        // scenario are each taken from the report header only when no earlier source has set them
        // and the header id is not 0. The value stored is the id of the member found in the tree,
        // as a string.
        dimDefaultMembers.put("modelId", bcmModelID.toString());
        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Entity.getNumber())) {
            if (report.getLong("bcmentity_id") != 0l) {
                IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_entitymembertree", Long.valueOf(report.getLong("bcmentity_id")));
                dimDefaultMembers.put(SysDimensionEnum.Entity.getNumber(), memberNumber.getId().toString());
            }
        }

        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Year.getNumber())) {
            if (report.getLong("year_id") != 0l) {
                IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_fymembertree", Long.valueOf(report.getLong("year_id")));
                dimDefaultMembers.put(SysDimensionEnum.Year.getNumber(), memberNumber.getId().toString());
            }
        }
        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Period.getNumber())) {
            if (report.getLong("period_id") != 0l) {
                IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_periodmembertree", Long.valueOf(report.getLong("period_id")));
                dimDefaultMembers.put(SysDimensionEnum.Period.getNumber(), memberNumber.getId().toString());
            }
        }
        if (!dimDefaultMembers.containsKey(SysDimensionEnum.Scenario.getNumber())) {
            if (report.getLong("scenario_id") != 0l) {
                IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, "bcm_scenemembertree", Long.valueOf(report.getLong("scenario_id")));
                dimDefaultMembers.put(SysDimensionEnum.Scenario.getNumber(), memberNumber.getId().toString());
            }
        }
        // Report dimension rows come next. A row is used only when its dimension number is not
        // already a key, so header and module values win. The member lookup still runs for every
        // row, including rows that are then skipped.
        QFilter reportFilter = new QFilter("report", "in", report.getLong("id"));
        DynamicObject[] reportDims = BusinessDataServiceHelper.load("fidm_report_dim",
                String.join(",", EntityMetadataCache.getDataEntityType("fidm_report_dim").getAllFields().keySet()), new QFilter[]{reportFilter});
        for (DynamicObject dim : reportDims) {
            String dimensionNumber = getDimensionNumById(dim.getLong("dimid_id"));
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(bcmModelID, getDimensionModelById(dim.getLong("dimid_id")), Long.valueOf(dim.getLong("dimmemberid")));
            if (!dimDefaultMembers.containsKey(dimensionNumber)) {
                dimDefaultMembers.put(dim.getDynamicObject("dimid").getString("number"), memberNumber.getId().toString());
            }
        }
        // Template default dimensions fill whatever is still missing; the template's member id is
        // stored as is, with no member tree lookup.
        DiscTemplateModel discTemplateModel = DiscTemplateModel.genTemplateModelById(report.getLong("template_id"));
        for (DefaultDimensionEntry d : discTemplateModel.getDefaultDimensionEntries()) {
            if (dimDefaultMembers.containsKey(d.getDimension().getNumber())) {
                continue;
            }
            String dimensionNum = getDimensionNumById(d.getDimension().getId());
            Long memberId = d.getMember().getId();
            dimDefaultMembers.put(dimensionNum, String.valueOf(memberId));

        }

        return dimDefaultMembers;
    }

    /**
     * Returns the cached bcm_dimension record's membermodel, or an empty string when no record is
     * found; the result is used as the member entity name for the tree lookup.
     */
    private static String getDimensionModelById(long dimId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension", "membermodel");
        return dy != null ? dy.getString("membermodel") : "";
    }


    /**
     * Returns the cached bcm_dimension number, or an empty string when no record is found.
     */
    private static String getDimensionNumById(long dimId) {

        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension", "number");
        return dy != null ? dy.getString("number") : "";
    }

    /**
     * 报表切片模块上维度维值
     *
     * @param modelId
     * @param commonProperty
     * @return
     */
    private static Map<String, String> getSettingMemberId(Long modelId, CommonProperty commonProperty) {
        // Each setting entry supplies dim_number, member_id and memberentitynumber, and entries
        // without a member id are skipped. The member id is looked up in the tree named by
        // memberentitynumber, and that member's id string is stored under the dimension number.
        // For example, {dim_number:"D1", member_id:"101", memberentitynumber:T} stores under "D1"
        // the id of member 101 found in tree T.
        List<Map<String, String>> dimList = commonProperty.getReportDims();
        if (CollectionUtils.isEmpty(dimList)) {
            // 调用方会继续写入，需返回可修改的集合
            return new HashMap<>();
        }
        Map<String, String> dimDefaultMembers = new HashMap<>(dimList.size());
        for (Map<String, String> dim : dimList) {
            String dimNumber = dim.get("dim_number");
            String memberId = dim.get("member_id");
            String entityNmber = dim.get("memberentitynumber");
            if (StringUtils.isEmpty(memberId)) {
                continue;
            }
            IDNumberTreeNode memberNumber = MemberReader.findMemberById(modelId, entityNmber, Long.valueOf(memberId));
            dimDefaultMembers.put(dimNumber, memberNumber.getId().toString());
        }
        return dimDefaultMembers;
    }

    /**
     * 获取成员名称
     *
     * @param modelType       模型类型
     * @param sourceModelDyn
     * @param dimensionNumber
     * @param memberNumber
     * @param extendsModelId
     * @return
     */
    public static String getMemberName(String modelType, DynamicObject sourceModelDyn,String dimensionNumber, String memberNumber, Long extendsModelId) {
        // Falls back to the member number itself when there is no source model, or when the model
        // type is neither of the two that MemberHelper recognizes. Otherwise the lookup runs
        // against the source model's id, with the bcm or epm dimension table chosen by type.
        String name = memberNumber;
        if (Objects.isNull(sourceModelDyn)) {
            return name;
        }
        if (MemberHelper.isBcmModel(modelType)) {
            name = getMemberName(sourceModelDyn.getLong("id"), true, dimensionNumber, memberNumber, null);
        } else if (MemberHelper.isEpmModel(modelType)) {
            name = getMemberName(sourceModelDyn.getLong("id"), false, dimensionNumber, memberNumber, null);
        }
        return name;
    }

    /**
     * 根据成员编码找名称。
     *
     * @param modelId         模型id
     * @param isbcm           是否管报模型
     * @param memberNumber    成员编码
     * @param dimensionNumber 维度编码
     * @return
     */
    public static String getMemberName(Long modelId, Boolean isbcm, String dimensionNumber, String memberNumber, Long extendsModelId) {
        // Finds the dimension by number in bcm_dimension or epm_dimension, according to isbcm. It
        // then queries that dimension's member entity for a member with the given number,
        // dimension and model, and returns the first match's name. With no match the member number
        // comes back unchanged; an unknown "M99", for example, returns "M99".
        String name = memberNumber;
        //维度成员entity
        String entity = kd.fi.bcm.business.disclosure.DatasetServiceHelper.getDimMembEntityNumByDimNum(dimensionNumber, isbcm);
        DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimensionNumber, modelId, isbcm ? "bcm_dimension" : "epm_dimension");
        QFBuilder qf = new QFBuilder("number", "=", memberNumber);
        qf.and("dimension", "=", dim.getLong("id"));
        qf.and("model", "=", modelId);
        DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name", qf.toArray());
        if (CollectionUtils.isNotEmpty(allmembers)) {
            name = allmembers.get(0).getString("name");
        }
        return name;

    }

    /**
     * 根据数据集获得数据集单表记录
     *
     * @param datasetId
     * @return
     */
    public static DynamicObject getDatasetSingle(Long datasetId) {
        // Returns the dataset's fidm_dataset_single record only when there is exactly one; none or
        // several give null.
        QFilter qFilter = new QFilter("dataset", "=", datasetId);
        DynamicObject[] entrys = BusinessDataServiceHelper.load("fidm_dataset_single", "orderby,value,expression,datasrctype,datasrcid,extendsmodelid", qFilter.toArray());
        if (entrys == null || entrys.length != 1) {
            return null;
        }
        return entrys[0];
    }

    /**
     * 根据数据集获得数据集单表中的模型扩展属性
     *
     * @param datasetId
     * @return
     */
    public static Long getExtendsModelId(Long datasetId) {
        // Null when the dataset has no single record or more than one; otherwise the record's
        // extendsmodelid.
        Long extendsModelId = null;
        DynamicObject dyn = getDatasetSingle(datasetId);
        if (Objects.nonNull(dyn)) {
            extendsModelId = dyn.getLong("extendsmodelid");
        }
        return extendsModelId;
    }

}
