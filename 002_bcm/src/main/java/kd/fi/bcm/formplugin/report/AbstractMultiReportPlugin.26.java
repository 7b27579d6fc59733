package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.InitPeriodServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.convert.ConvertUtils;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.util.DynamicUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

    protected boolean generateBeginPeriodCarry() {
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");

        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);

        Pair<Long, String> period = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.PERIOD),
                (String) numparam.get(DimTypesEnum.PERIOD));

        Pair<Long, String> model = Pair.<Long, String>onePair(this.getModelId(), this.getModelNumber());
        Pair<Long, String> entity = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.ENTITY),
                (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.YEAR),
                (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> scene = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
                (String) numparam.get(DimTypesEnum.SCENARIO));
        Pair<Long, String> currency;
        String ocurrency =  (String) numparam.get(DimTypesEnum.CURRENCY);
        if ("EC".equals(ocurrency)) {
            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.<Long, String>onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            // For "DC" the real currency is resolved through the process member. With no process
            // member, the filter's own id and "DC" are kept unchanged.
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                String cyNumber = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
        currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }

        // The first-period test uses the period number, not the id.
        boolean firstPeriod = PeriodUtils.isFirstPeriod((String)period.p2);
        // isExistBeginPeriodOfChangeType runs first, so the init-period lookup happens only when
        // BOP is present. The carry is generated for a non-initial period, or for the first period
        // even when it is an init period.
        if (isExistBeginPeriodOfChangeType() && (!InitPeriodServiceHelper.isInitPeriod(model.p1, entity.p1, scene.p1, (String) fy.p2, period.p1) || firstPeriod)) {
            return ConvertServiceHelper.generateBeginPeriodCarry(this.getTemplateModel(), model, entity, fy, period, scene, currency);
        }
        return false;
    }

    /**
     * 是否存在基期数据加载类型
     */
    private boolean isExistBeginPeriodOfChangeType() {
        // 模型是否存在变动类型维度
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()));
        // When the model has no change-type dimension, every anyMatch below yields false, so the
        // method returns false whatever members are chosen.
        boolean isExist = getSpreadModel().getFilter().getViewPointDomain().getAllMembers().stream()
                .anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        // 视点或页维度中选择了BOP
        isExist = isExist || getSpreadModel().getFilter().getPageDomain().getAllMembers().stream()
                .anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        // The viewpoint and page members are checked first, so the cells are scanned only when
        // neither holds BOP.
        Recorder<Boolean> r = new Recorder<Boolean>(false);
        if (isExist) {
            return isExist;
        }
        // The lambda cannot assign a local, so the Recorder carries the result out. The method
        // returns whatever the last visited cell yielded.
        getEffectiveSheet().iteratorCellsByPredicateBreak(cell -> {
            r.setRecord(cell.isMdDataDomain() && cell.getMemberFromUserObject()
                    .stream().anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP")));
            return r.getRecord();

        });
        return r.getRecord();
    }

    /**
     * Currency is resolved the same way as in generateBeginPeriodCarry. Dynamic reports convert
     * from the spread model, others from the template model.
     */
    protected boolean generateDataOfCurrPeriodOrYDT() {

        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
        Pair<Long, String> model = Pair.<Long, String>onePair(this.getModelId(), this.getModelNumber());
        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);

        Pair<Long, String> entity = Pair.<Long, String>onePair(orgId, (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.<Long, String>onePair(yearId, (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> period = Pair.<Long, String>onePair(periodId, (String) numparam.get(DimTypesEnum.PERIOD));
        Pair<Long, String> scene = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
                (String) numparam.get(DimTypesEnum.SCENARIO));
        Pair<Long, String> currency;
        String ocurrency =  (String) numparam.get(DimTypesEnum.CURRENCY);
        if ("EC".equals(ocurrency)) {

            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.<Long, String>onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                String cyNumber = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
            currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }
        if (DynamicUtils.isDynamicReport(this.getSpreadModel())) {
            return ConvertUtils.generateDataOfCurrPeriodOrYDT4Report(this.template, this.getSpreadModel(), model, entity, fy, period, scene, currency, true);

        }
        return ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(this.getTemplateModel(), model, entity, fy, period, scene, currency, true);
    }

    public boolean isTemplateStyleShow() {
        return false;
    }

    /**
     * The spread model is cached again so the cached copy carries the reset unchanged state.
     */
    private void updateCellValIsNotChangedState() {
        SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);
        this.cacheSpreadModel();
    }

    protected void syncDataAndSave() {
        // This flag is removed at the start of invokeSaveEvent, so setting and removing it must
        // stay paired.
        ThreadCache.put("saveupdate", 1);

        // Floating areas are hidden before the client data is pulled into the model. The sync must
        // precede the save callback so the save sees current cell values.
        FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_allfloat", this.getClientViewProxy(), true);

       SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
	   invoker.syncSpreadJsData2SpreadModel(this.getSpreadModel());
        this.getPageCache().put("syncSpreadJsData2SpreadModel", "1");
        invokeCallBack("invokeSaveEvent");
        getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_144", "fi-bcm-formplugin", new Object[0])));
    }

    public void invokeSaveEvent() {
        ThreadCache.remove("saveupdate");
        // Only dynamic templates clear member-less cells on the client before saving.
        if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) {
            List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(this.getSpreadModel());
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
		this.actionSave();
    }


    private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
        return saveReportRecord(spreadJson, record, true);
    }


    /**
     * Returns null and writes nothing when the report record is not referenced. Otherwise it
     * returns the writer's result. changeTask decides whether task status is synchronized.
     */
    protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
        if (!willBeReferenceReportRecord()) {
            return null;
        }
        Map<String, Long> filterMap = commonFilterMap();
        record = record == null ? queryReportRecord(filterMap) : record;
        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }
        // An existing record is loaded again by id as a full entity, because the query row has
        // only the selected fields and cannot be saved.
        record = record == null ? ORM.create().newDynamicObject("bcm_reportentity")
                : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_reportentity");
        if (isExists) {
            // 保留原有的创建信息
            record.set("creator", record.get("creator"));
            record.set("createtime", record.get("createtime"));
        } else {
            // A new record needs the list refreshed so it appears there.
            this.setRefreshListFlag();
        }
        StringUtils.isEmpty(record.getString("spreadjson"));
        fillValue2Record(record, filterMap, isExists, spreadJson);

        Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
        Object process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        // EC and DC are stored as the resolved currency member. When the template is not saved by
        // dimension, DC is treated as EC. The member with that number must exist in the model, or
        // getLong fails on null.
        if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
            if (!getTemplateModel().isSaveByDim()) {
                currency = CurrencyEnum.EC.getNumber();
            }
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Object orgId = ids.get(DimTypesEnum.ENTITY);

            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId, (String) process, (String) currency, 0L, 0L);
            QFilter numberFilter = new QFilter("number", "=", pair.p2);
            QFilter modelFilter = new QFilter("model.id", "=", getModelId());
            DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter, modelFilter});
            record.set("currency", currencyDynaObj.getLong("id"));
        }

        record.set("reporttype", MultiRecordImpl.getReportType(getSpreadModel()));
        // The saved record is passed to the task status sync, and its id is read only after the
        // save, so these steps must keep this order.
        Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
        if (changeTask) {
            MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);
        }
        this.setModified(false);

        // The tab info is updated from the saved record and then cached again, so the status bar
        // and tab model reflect the saved state.
        this.getCurrentReportTabInfo().setReportListModifier(getUserId());
        this.getCurrentReportTabInfo().setReportListModifytime(getCurrentSysTime());
        this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
        this.getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
        this.getCurrentReportTabInfo().setReportId(record.getString("id"));

        // 重置缓存与状态栏
        this.cacherReportTabManager();
        this.setReportStausBar(null);
        this.getCurrentTabModel().setSpreadJson(spreadJson, this.getSpreadModel());
        this.cacheCurrentTabModel();
        return result;
    }


    private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists, String spreadJson) {
        filterMap.entrySet().forEach(e -> {
            // The entity is stored as its base member id, not the raw filter id.
            if ("bcm_entitymembertree".equals(e.getKey())) {
                record.set(getPropertyName(e.getKey()), getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
            } else {
                record.set(getPropertyName(e.getKey()), getFilterVal(e.getKey(), filterMap));
            }
        });
        // This runs after the loop, so a tab-level entity from handleEntityFilter overwrites the
        // common entity value.
        handleEntityFilter(filterMap).ifPresent(e -> record.set(getPropertyName("bcm_entitymembertree"), getEntityBaseMemberId(e.getValue())));
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", getUserId());
        record.set("modifytime", getCurrentSysTime());
        record.set("template", getTemplateId());
        record.set("model", getModelId());
        record.set("spreadjson", spreadJson);
        FilterView filterView = getSpreadModel().getFilter();
        // The filter is detached so the JSON stored in "data" leaves out the filter view. It must
        // be put back right after, or the live spread model loses its filter.
        getSpreadModel().setFilter(null);
        record.set("data", JsonSerializerUtil.toJson(this.getSpreadModel()));
        getSpreadModel().setFilter(filterView);
        // Creator fields are written only for new records, so saving again never overwrites them.
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", getCurrentSysTime());
        }
    }


    protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
        return queryReportRecord(filterMap, null);
    }


    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
        // Returns null when no tab is selected or there is no entity, so callers treat the report
        // as unsaved.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null || noEntity()) {
            return null;
        }
        QFBuilder qf = new QFBuilder();
        filterMap.entrySet().forEach(e -> {
            if ("bcm_entitymembertree".equals(e.getKey())) {
                // In the inner viewpoint range the entity id comes straight from the common
                // filter. Otherwise getFilterVal resolves it.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", this.getTemplateModel());
                if (isInner) {
                    qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(filterMap.get("bcm_entitymembertree")));
                } else {
                    qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
                }
            } else {
                qf.add(getPropertyName(e.getKey()), "=", getFilterVal(e.getKey(), filterMap));
            }
        });
        handleEntityFilter(filterMap).ifPresent(e -> qf.add(getPropertyName("bcm_entitymembertree"), "=", getEntityBaseMemberId(e.getValue())));
        // The template is matched by number, not id, together with the model and report type.
        qf.add("template.number", "=", this.getCurrentTabModel().getTemplateModel().getNumber());
        qf.add("model", "=", getModelId());

        qf.add(MultiRecordImpl.getReportTypeFilter(getSpreadModel()));
        // An empty or null select falls back to the default field list.
        return QueryServiceHelper.queryOne("bcm_reportentity",
                StringUtils.isEmpty(select) ? "id,creator,createtime,reportstatus,template,spreadjson" : select, qf.toArray());
    }


    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> filtField;
        filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()), getDimNumberFromDynamic(e.getKey(), fieldSupplier)));
        // The selected tab's own entity filter overrides the common entity for the requested
        // field.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
        }
        if ("name".equals(filtField) && commonParam.containsKey(DimTypesEnum.ENTITY)) {
            // The effective name is looked up with the common entity id even when the tab
            // overrides the entity, using the year and period in effect for the tab.
            Long orgId = filterMap.get("bcm_entitymembertree");
            Long yearId = getYearOrPeriodBySign("bcm_fymembertree", filterMap);
            Long periodId = getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
            String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, getModelId(), yearId, periodId);
            commonParam.put(DimTypesEnum.ENTITY,orgName);
        }
        return commonParam;
    }

    /**
     * A tab override for year or period wins. Without one, the common filter value is used.
     */
    private Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
        if (filterVal == null) {
            // 没有覆盖则取公共的
            return parentCommonFilterMap.get(sign);
        }

        return (Long) filterVal.get("id");
    }

    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> filtField;
        filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(), getDimNumberFromDynamic(e.getKey(), fieldSupplier)));
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
        }
        return commonParam;
    }


    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Pair<Long, String>> commonParam = new HashMap<>(3);

        // Id and number are resolved by separate lookups, so each entry may query twice.
        filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),

                Pair.<Long, String>onePair((Long) getDimNumberFromDynamic(e.getKey(), () -> "id"),
                        (String) getDimNumberFromDynamic(e.getKey(), () -> "number"))));

        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(),
                    Pair.<Long, String>onePair((Long) map.get("id"), (String) map.get("number")));
        }
        return commonParam;
    }


    /**
     * Lookup order is the bound dynamic object, then a query by the "_id" field, then the default
     * dimension JSON. The result is null if all three miss.
     */
    private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        Object val = getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
                && getModel().getDataEntity().getDynamicObject(ctrlKey) != null
                ? getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;

        if (val == null) {
            if (getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                DynamicObject obj = queryDynamic(ctrlKey, getModel().getDataEntity().get(ctrlKey + "_id"));
                if (obj != null) {
                    val = obj.get(s.get());
                } else {
                    val = getDefaultDimInfoProp(ctrlKey, s);
                }
            } else {
                val = getDefaultDimInfoProp(ctrlKey, s);
            }
        }
        return val;
    }

    /**
     * Returns null when there is no default JSON or no entry for ctrlKey. A cached entry lacking
     * the field is completed by querying the entity by its cached id.
     */
    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            String entityNum = entry.getKey();
            if (entityNum.equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                // 没用缓存默认值, 取数据库
                if (item.get(s.get()) == null) {
                    return QueryServiceHelper.queryOne(ctrlKey, s.get(), new QFilter[]{new QFilter("id", "=", item.get("id"))}).get(s.get());
                }
                return item.get(s.get());
            }
        }
        return null;
    }

}
