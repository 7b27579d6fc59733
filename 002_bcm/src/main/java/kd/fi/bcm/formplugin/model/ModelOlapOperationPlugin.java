/*
 * Drives a form that either builds a plan to copy or clear a model's multidimensional data, or,
 * when opened with isClearData, edits a clear configuration kept in the parent form's page cache.
 * Member selections come back through closedCallBack and are stored as DimensionScope values on
 * the scheme, which is then cached. A run click first resolves them through getMultiF7Param, which
 * throws on an empty or self-identical plan. Clearing passes a confirm dialog and dealDataCheck
 * before batchExcute, while copying calls batchExcute at once. batchExcute marks the model busy in
 * the global cache, saves a run record through doneHandle and runs the generated scripts on a
 * model-olap thread.
 */
package kd.fi.bcm.formplugin.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @description 多维库数据复制、多维库数据清除 共用插件
 */
public class ModelOlapOperationPlugin extends AbstractModelOlapOperation {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private final static String BTN_CLEAR ="btn_clear";
    private final static String BTN_OK ="btn_ok";
    private final static String BTN_RESET ="btn_reset";
    private final static String BTN_SAVE="btn_save";
    private final static String BTN_CHANGE="btn_change";
    /**
     * Parent page cache key for a JSON map from dimension number to its chosen members (dimList)
     * and a "name|scope" description; written by cacheClearConfig and pruned by
     * finalSetClearConfig.
     */
    private final static String CACHECLEARCONFIG = "cacheClearConfig";
    /**
     * Parent page cache key for a JSON map from dimension number to a map of member id to fill
     * type value, kept in step with CACHECLEARCONFIG.
     */
    private static final String PREDIMENSIONSCOPE = "preDimensionScope";
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,ModelOlapOperationPlugin.class);
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Boolean isClearData = (Boolean)this.getView().getFormShowParameter().getCustomParam("isClearData");
        if (Objects.nonNull(isClearData) && isClearData) {
            this.getView().setVisible(false, BTN_CLEAR, BTN_RESET, BTN_SAVE, BTN_CHANGE);
            this.initPassValue();
            this.hidePreDimension();
        }else {
            this.getView().setVisible(false, BTN_OK);
        }
    }

    /**
     * Hides the clear fields of dimensions the configuration must not set: the dimension named by
     * the replacedimension custom parameter, plus entity, year, period, scenario, currency and
     * process. replacedimension must be passed, because a null value throws on toLowerCase.
     */
    private void hidePreDimension() {
        String replacedimension=(String)this.getView().getFormShowParameter().getCustomParam("replacedimension");
        this.getView().setVisible(false, "clear_"+replacedimension.toLowerCase());
        this.getView().setVisible(false, "clear_"+ DimEntityNumEnum.ENTITY.getNumber().toLowerCase());
        this.getView().setVisible(false, "clear_"+ DimEntityNumEnum.YEAR.getNumber().toLowerCase());
        this.getView().setVisible(false, "clear_"+ DimEntityNumEnum.PERIOD.getNumber().toLowerCase());
        this.getView().setVisible(false, "clear_"+ DimEntityNumEnum.SCENARIO.getNumber().toLowerCase());
        this.getView().setVisible(false, "clear_"+ DimEntityNumEnum.CURRENCY.getNumber().toLowerCase());
        this.getView().setVisible(false, "clear_"+ DimEntityNumEnum.PROCESS.getNumber().toLowerCase());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if(StringUtil.equals(key, BTN_CLEAR)||StringUtil.equals(key, "btn_copy")||StringUtil.equals(key, BTN_SAVE)||StringUtil.equals(key, BTN_OK)) {
            // getMultiF7Param can throw KDBizException for an empty plan or identical source and
            // target, and that aborts the click before any dialog or script runs; rundetails is
            // the scheme text listed in the confirm message.
            getModelOlapScheme().setResolveParams(getMultiF7Param());
            String rundetails = getModelOlapScheme().toString();

            switch(key) {
                case BTN_CLEAR:
                    cacheModelOlapScheme(); //清除请求确认挽留
                    ConfirmCallBackListener confirmCallBacks =
                            new ConfirmCallBackListener(BTN_CLEAR);
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("此操作不可逆，将清除已选成员的所有多维数据，仍要进行？\n所有已选成员如下:" + "\n" +"%s","ModelOlapOperationPlugin_0",FI_BCM_FORMPLUGIN, new Object[0]),rundetails),
                            MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
                    break;
                // After batchExcute the field modelOlapScheme is null only when the run reached
                // its success notification, so the success log is written only in that case and
                // every error path leaves the field set.
                case "btn_copy":
                    batchExcute();
                    if (modelOlapScheme != null) {
                        break;
                    }
                    String number = ((DynamicObject)this.getModel().getValue("model")).getString("shownumber");
                    String name = ((DynamicObject)this.getModel().getValue("model")).getString("name");
                    String msg = number+" "+name;
                    this.writeLog(ResManager.loadKDString("复制数据","ModelOlapOperationPlugin_1",FI_BCM_FORMPLUGIN, new Object[0]),String.format(ResManager.loadKDString("%s，复制数据成功。","ModelOlapOperationPlugin_2",FI_BCM_FORMPLUGIN, new Object[0]),msg));
                    break;
                case BTN_SAVE:
                    // Storage type "1" is set before the scheme is serialized into the save-as
                    // form; doneHandle sets "0" on schemes saved as run records.
                    getModelOlapScheme().setStoragetype("1");
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("bcm_modelolap_record");
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCaption(ResManager.loadKDString("方案另存为","ModelOlapOperationPlugin_3",FI_BCM_FORMPLUGIN, new Object[0]));
                    formShowParameter.setCustomParam("model", getModelId());
                    // The whole scheme goes to the record form as a Base64 serialized string, and
                    // the "saveTemplate" callback later shows a success notice when that form
                    // returns data.
                    formShowParameter.setCustomParam("scheme", SerializationUtils.serializeToBase64(getModelOlapScheme()));
                    CloseCallBack closeCallBack = new CloseCallBack(this, "saveTemplate");
                    formShowParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(formShowParameter);
                    break;
                case BTN_OK:
                    this.finalSetClearConfig();
                    this.getView().close();
                    break;

            }
        } else if (StringUtil.equals(key, BTN_CHANGE)) {
            // Opens the scheme picker in copy or clear flavour; its close callback, under the id
            // btn_change, returns the primary key of the chosen bcm_modelolap_record.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_modelolap_temp");
            formShowParameter.setCaption( isCopy() ? ResManager.loadKDString("体系多维数据复制方案","ModelOlapOperationPlugin_4",FI_BCM_FORMPLUGIN, new Object[0]) :ResManager.loadKDString("体系多维数据清除方案", "ModelOlapOperationPlugin_5",FI_BCM_FORMPLUGIN, new Object[0]));
            formShowParameter.setCustomParam("isCopy", isCopy());
            formShowParameter.setCustomParam("isShowLog", false);
            formShowParameter.setCustomParam("model", getModelId());
            CloseCallBack closeCallBack = new CloseCallBack(this, key);

            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        } else if (StringUtil.equals(key, BTN_RESET)) {
            resetForm();
        }
    }

    /**
     * Commits the configuration to the parent: both cached maps are read back and each dimension
     * whose clear field is now empty is dropped from both, so the parent keeps only dimensions
     * still selected here. For example, if Account and Entity were cached and the Account field
     * has since been cleared, only Entity is written back.
     */
    private void finalSetClearConfig() {
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        String clearConfig = this.getView().getParentView().getPageCache().get(CACHECLEARCONFIG);
        if (StringUtils.isNotEmpty(clearConfig)) {
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        String preDimensionScopeStr = this.getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
        if (StringUtils.isNotEmpty(preDimensionScopeStr)) {
            dataMap = JSONObject.parseObject(preDimensionScopeStr, LinkedHashMap.class);
        }
        for (Dimension dim : getSchemeContext().getDimensions()) {
            String value = (String) this.getModel().getValue("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
            if(StringUtils.isEmpty(value)){
                cacheMap.remove(dim.getNumber());
                dataMap.remove(dim.getNumber());
            }
        }
        this.getView().getParentView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
        this.getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && (actionId.startsWith("from_") || actionId.startsWith("to_") || actionId.startsWith("clear_"))) {
            DynamicObjectCollection returnDatas = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
            // The dimension number is the part after the first underscore, for example
            // "from_account" gives "account".
            Dimension dim = getSchemeContext().getDimensionByNumber(actionId.split("\\_")[1]);
            DimensionScope dimensionScope = new DimensionScope(Long.toString(getModelId()), dim, returnDatas);
            Boolean isClearData = (Boolean)this.getView().getFormShowParameter().getCustomParam("isClearData");
            // In configuration mode every selection is also mirrored into the parent's page cache,
            // so the parent sees it even if OK is never pressed.
            if (Objects.nonNull(isClearData) && isClearData) {
                this.cacheClearConfig(dim,returnDatas,dimensionScope);
            }
            if (isCopy()) {
                // A selection with more than one member (or none) is a range, so source and target
                // get the same scope, the target with the extra false argument; a single member is
                // a point that pairs with a single member on the opposite side.
                if (dimensionScope.size() != 1) {
                    this.setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimensionScope);
                    this.setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimensionScope, false);
                } else {
                    // When this field already held a member, the opposite field is cleared and
                    // both are enabled again, so a new single source or target does not stay
                    // paired with an old counterpart.
                    DimensionScope oldValue = this.getDimensionRange(actionId);
                    if (oldValue != null && oldValue.size() >= 1) {
                        this.setDimensionRange((actionId.startsWith("from_") ? "to_" : "from_") + dim.getNumber().toLowerCase(Locale.ENGLISH), null);
                        this.getView().setEnable(Boolean.TRUE, "to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), "from_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
                    }

                    this.setDimensionRange(actionId, dimensionScope);
                }
            } else {
                // Clear mode stores the selection through the variant that keeps member numbers.
                this.setDimensionRangeContainNumber(actionId, dimensionScope);
            }

            // The scheme is cached after each change so later requests, such as a button click,
            // work on the updated selection.
            cacheModelOlapScheme();
        } else if (StringUtil.equals(actionId, BTN_CHANGE)) {
            this.resetForm();
            // The picker's return value is the record id, loaded from cache to rebuild the scheme;
            // resetForm runs first so fields absent from the stored scheme are left empty.
            long pkid = (Long)closedCallBackEvent.getReturnData();
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(pkid, "bcm_modelolap_record");
            this.modelOlapScheme = new ModelOlapScheme(this.getModelId(), dy);
            cacheModelOlapScheme();
            if (isCopy()) {
                // Scheme detail "0" holds source scopes, "1" target scopes and "2" clear scopes.
                // For each source dimension the target gets the same scope when it is a range, or
                // the stored target scope when it is a single member, and the target field is
                // editable only in the single-member case.
                this.getSchemeDetails().get("0").forEach((dim, dimscope) -> {
                    this.setDimensionRange("from_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope);
                    boolean isScope = dimscope.size() != 1;
                    this.setDimensionRange("to_" + dim.getNumber().toLowerCase(Locale.ENGLISH), isScope ? dimscope : (DimensionScope)((Map)this.getSchemeDetails().get("1")).get(dim), isScope);
                    this.getView().setEnable(!isScope, "to_" + dim.getNumber().toLowerCase(Locale.ENGLISH));
                });
            } else {
                this.getSchemeDetails().get("2").forEach((dim, dimscope) -> {
                    this.setDimensionRange("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH), dimscope);
                });
            }
        } else if (StringUtil.equals(actionId, "saveTemplate") && closedCallBackEvent.getReturnData() != null) {
            this.getView().showSuccessNotification(ResManager.loadKDString("方案保存成功。","ModelOlapOperationPlugin_6",FI_BCM_FORMPLUGIN, new Object[0]));
        }

    }

    /**
     * Updates both parent cache entries for one dimension, replacing any earlier entry with the
     * same dimension number; a LinkedHashMap keeps the first insertion position of each dimension
     * in the JSON.
     */
    private void cacheClearConfig(Dimension dim,DynamicObjectCollection returnDatas,DimensionScope dimensionScope) {
        LinkedHashMap<String, Map<String, Object>> cacheMap = new LinkedHashMap<>();
        String clearConfig = this.getView().getParentView().getPageCache().get(CACHECLEARCONFIG);
        if (StringUtils.isNotEmpty(clearConfig)) {
            cacheMap = JSONObject.parseObject(clearConfig, LinkedHashMap.class);
        }
        Map<String, Object> innerMap = new HashMap<>();
        innerMap.put("dimList", getDimList(returnDatas));
        innerMap.put("dimDescription",dim.getName()+ "|" +dimensionScope.toString() );

        cacheMap.put(dim.getNumber(), innerMap);
        this.getView().getParentView().getPageCache().put(CACHECLEARCONFIG, JSONObject.toJSONString(cacheMap));
       Map<String, Map<Long, Integer>> dataMap = getDataMap(dim.getNumber(), returnDatas);
        this.getView().getParentView().getPageCache().put(PREDIMENSIONSCOPE, JSONObject.toJSONString(dataMap));
    }

    /**
     * Rebuilds the member map of one dimension from the selector rows (mid1 as id, filltypevalue1
     * as fill type) and merges it into the existing cached map, replacing that dimension's old
     * members and keeping the others.
     */
    private Map<String, Map<Long, Integer>> getDataMap(String dimtype, DynamicObjectCollection returnDatas) {
        String dimensionScopeStr = this.getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
        Map<String, Map<Long, Integer>> dataMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(dimensionScopeStr)) {
            dataMap=  turnDataMap(dimensionScopeStr);
        }
        Map<Long, Integer> dimMembers = new HashMap<>();
        for (DynamicObject dynamicObject : returnDatas) {
            dimMembers.put(Long.parseLong(String.valueOf(dynamicObject.getLong("mid1"))), dynamicObject.getInt("filltypevalue1"));
        }
        dataMap.put(dimtype, dimMembers);
        return dataMap;
    }

    /**
     * fastjson parses object keys as strings and numbers as Integer or Long, so each key and value
     * goes through String.valueOf and is parsed again into a Long key and an Integer value. The
     * inner map is created only when a member is seen, so a dimension stored with an empty map
     * does not appear in the result.
     */
    private Map<String, Map<Long, Integer>> turnDataMap(String dimensionScopeStr) {
        getModelOlapScheme().getSchemeDetails();
        Map<String, Map<Long, Integer>> dataMap=JSONObject.parseObject(dimensionScopeStr,Map.class);
        Map<String, Map<Long, Integer>> newDataMap = new HashMap<>();
        Map<Long, Integer> newMapInner = null;
        for (Entry<String, Map<Long, Integer>> map : dataMap.entrySet()) {
            for (Entry<Long, Integer> mapInner :map.getValue().entrySet()) {
                newMapInner = newDataMap.computeIfAbsent(map.getKey(), k -> new HashMap<>());
                newMapInner.put(Long.parseLong(String.valueOf(mapInner.getKey())),Integer.parseInt(String.valueOf(mapInner.getValue())));
            }
        }
        return newDataMap;
    }

    /**
     * One JSON object per selected row, with id from mid1, number from mnum1 and scope from
     * filltypevalue1 as a string.
     */
    private JSONArray getDimList(DynamicObjectCollection returnDatas) {
        JSONArray ja = new JSONArray();
        JSONObject jo = null;
        for(DynamicObject dynamicObject:returnDatas){
            jo = new JSONObject();
            jo.put("id",dynamicObject.getLong("mid1"));
            jo.put("number",dynamicObject.getString("mnum1"));
            jo.put("scope",dynamicObject.getString("filltypevalue1"));
            ja.add(jo);
        }
        return ja;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (BTN_CLEAR.equals(callBackId)) {
            if ("No".equals(messageBoxClosedEvent.getResultValue())) {
                return;
            }
            // dealDataCheck shows its own tip when it refuses, so returning here needs no further
            // message.
            if (!dealDataCheck()) {
                return;
            }

            batchExcute();
            // As in the copy branch, a non-null field means batchExcute stopped early, and the
            // success log is skipped.
            if (modelOlapScheme != null) {
                return;
            }
            String number = ((DynamicObject)this.getModel().getValue("model")).getString("shownumber");
            String name = ((DynamicObject)this.getModel().getValue("model")).getString("name");
            String msg = number+" "+name;
            this.writeLog(ResManager.loadKDString("清除数据","ModelOlapOperationPlugin_7",FI_BCM_FORMPLUGIN, new Object[0]),
                    String.format(ResManager.loadKDString("%s，清除数据成功。","ModelOlapOperationPlugin_8",FI_BCM_FORMPLUGIN, new Object[0]),msg));
        }

    }
    /**
     * Refuses a clear, with a tip, in three cases checked in this order: some chosen
     * organization/scenario/year/period combination has a data period that is not open, some
     * matching adjustment row belongs to an adjustment with status "3", or some combination has a
     * submitted report flow. It also gathers the ids used by those checks.
     */
    public boolean dealDataCheck()  {
        Set<String> orgNumbers =new HashSet<>(16);
        Set<Long> orgIds =new HashSet<>(16);
        Set<Long> sceneIds =new HashSet<>(16);
        Set<Long> yearIds =new HashSet<>(16);
        Set<Long> periodIds =new HashSet<>(16);
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        long modelId = model.getLong("id");
        QFilter qf = new QFilter("model","=",((DynamicObject)this.getModel().getValue("model")).getLong("id"));
        Map<String, Map<Dimension, DimensionScope>> schemeDetails = getSchemeDetails();
        Map<Dimension, DimensionScope> dimensionDimensionScopeMap = schemeDetails.get("2");
        if(dimensionDimensionScopeMap.size()>0){
            for(Map.Entry<Dimension, DimensionScope> entry : dimensionDimensionScopeMap.entrySet()){
                Dimension dimension = entry.getKey();
                // The entity tree dimension supplies organization numbers for the period check,
                // while the "Entity" branch below supplies organization ids for the flow check.
                if(dimension.getEntity().equals("bcm_entitymembertree")){
                    orgNumbers = entry.getValue().getResolveScopes();

                }
                List<AbstractDimensionMember> dimensionMembers = dimensionDimensionScopeMap.get(dimension).getDimensionMembers();
                List<Long> collect = new ArrayList<>(dimensionMembers.size());
                for(AbstractDimensionMember dim : dimensionMembers){
                    // Each selected member is expanded by its scope into the matching member ids,
                    // so a parent chosen with a descendants scope adds all matched members to
                    // collect.
                    new MembRangeItem(dimension.getEntity(), dim.getId(),dim.getNumber(), dim.getScope(), false,getModelId()).matchItems(item->{
                        collect.add(LongUtil.toLong(item.id));
                    });
                }
                // Dimension numbers are matched without regard to case to pick the
                // bcm_rptadjustdata field; a dimension outside this list adds no condition, so it
                // does not narrow the adjustment query.
                if(dimension.getNumber().equalsIgnoreCase("Account")) {
                    qf.and(new QFilter("account","in",collect));
                }
                else if(dimension.getNumber().equalsIgnoreCase("Period")) {
                    qf.and(new QFilter("period","in",collect));
                    periodIds.addAll(collect);
                }
                else if(dimension.getNumber().equalsIgnoreCase("Scenario")) {
                    qf.and(new QFilter("scenario","in",collect));
                    sceneIds.addAll(collect);
                }
                else if(dimension.getNumber().equalsIgnoreCase("Year")) {
                    qf.and(new QFilter("year","in",collect));
                    yearIds.addAll(collect);
                }
                else if(dimension.getNumber().equalsIgnoreCase("Entity")) {
                    qf.and(new QFilter("entity","in",collect));
                    orgIds.addAll(collect);
                }
                else if(dimension.getNumber().equalsIgnoreCase("AuditTrail")) {
                    qf.and(new QFilter("audittrail","in",collect));
                }
                else if(dimension.getNumber().equalsIgnoreCase("Process")) {
                    qf.and(new QFilter("process","in",collect));
                }
                else if(dimension.getNumber().equalsIgnoreCase("Changetype")) {
                    qf.and(new QFilter("changetype","in",collect));
                }
                else if(dimension.getNumber().equalsIgnoreCase("Currency")) {
                    qf.and(new QFilter("currency","in",collect));
                }
                else if(dimension.getNumber().equalsIgnoreCase("Datasort")) {
                    qf.and(new QFilter("datasort","in",collect));
                }
                else if(dimension.getNumber().equalsIgnoreCase("Multigaap")) {
                    qf.and(new QFilter("multigaap","in",collect));
                }
                else if(dimension.getNumber().equalsIgnoreCase("Internalcompany")) {
                    qf.and(new QFilter("internalcompany","in",collect));
                }
            }
        }
        // realDims returns the combinations whose period is not open, and an empty list means the
        // check passed or is switched off for the model.
        List<String> dimsList = realDims(orgNumbers, sceneIds, yearIds, periodIds);
        if(dimsList.size()>0){
            getView().showTipNotification(ResManager.loadKDString("存在未开启数据期间的维度组合，请检查。","ModelOlapOperationPlugin_16",FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        // Only adjustment ids are fetched from the data rows, then a second query asks whether any
        // of those adjustments has status "3".
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_rptadjustdata", "adjust", new QFilter[] {qf});
        if (CollectionUtils.isNotEmpty(data)){
            List<Long> dataList = data.stream().map(d -> d.getLong("adjust")).collect(Collectors.toList());
            QFilter qsf = new QFilter("id", "in", dataList);
            qsf.and(new QFilter("status", "=", "3"));
            if (QueryServiceHelper.exists("bcm_rptadjust",new QFilter[]{qsf})){
                getView().showTipNotification(ResManager.loadKDString("存在有效数据，不允许删除！","ModelOlapOperationPlugin_15",FI_BCM_FORMPLUGIN, new Object[0]));
                return false;
            }
        }
        log.startWatch();
        // Checks the full product of the four id sets, for example 2 scenarios × 10 organizations
        // × 1 year × 12 periods gives 240 status lookups. An empty set skips the loop, and a
        // combination with no status object passes.
        for(Long sceneId :sceneIds){
            for(Long orgId : orgIds){
                for(Long yearId:yearIds){
                    for(Long periodId:periodIds){
                        McStatus mc= McStatus.getMcStatus(modelId, orgId, sceneId, yearId, periodId);
                        if(mc == null) {
                            continue;
                        }else if (mc.getFlow().isSubmit()){
                            log.info(String.format("组织[%s]在[%s]年[%s]期[%s]情景存在已提交的报表流程，数据不允许清除。",orgId,yearId,periodId,sceneId));
                            getView().showTipNotification(ResManager.loadKDString("存在已提交的报表流程，数据不允许清除。","ModelOlapOperationPlugin_17",FI_BCM_FORMPLUGIN, new Object[0]));
                            return false;
                        }
                    }
                }
            }
        }

        return  true;
    }

    /**
     * Largest entity set sent to one script run; larger sets are split by groupList.
     */
    private static int  excutelimit = 1000;
    /**
     * Prefix of the global cache key, followed by the model number, whose value is the number of
     * the run in progress for that model; it acts as a per-model busy marker.
     */
    private static final String MODELOLAP_KEY = "MODEL_OLAP_THREAD_";
    /**
     * Runs the current scheme in the background unless another run for the same model is still in
     * progress. On success the field modelOlapScheme ends as null; on every early return it keeps
     * the scheme, which the callers test.
     */
    private void batchExcute() {
        modelOlapScheme = getModelOlapScheme();
        String modelnumber =((DynamicObject)this.getModel().getValue("model")).getString("number");
        Object ob = GlobalCacheServiceHelper. getCommonCache().getIfPresent(MODELOLAP_KEY+modelnumber);
        if(Objects.isNull(ob)) {
            // Each run gets a number from the code rule of bcm_analyticssoluentry, and without
            // that rule nothing is started.
            String number = CodeRuleUtil.getCodeRuleNumber( "bcm_analyticssoluentry","createtime" );
            if (number == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("分析方案实体编码规则为空，请在配置工具中配置该规则。","ModelOlapOperationPlugin_14",FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            } else {
                modelOlapScheme.setNumber(number);
                // The record is saved with status "0" and the busy marker is set before the thread
                // starts, so a second request for the same model finds the marker.
                doneHandle("0", modelOlapScheme, null);
                GlobalCacheServiceHelper. getCommonCache().replaceCache(MODELOLAP_KEY+modelnumber, modelOlapScheme.getNumber());
                // The thread works on this local copy, because the field is set to null at the end
                // of the method, which may happen before the thread finishes.
                ModelOlapScheme runScheme = modelOlapScheme;
                ThreadPoolService.runInModelOlapThread(() -> {
                    try {

                        // Parameters are resolved again inside the thread; only an unprefixed
                        // "entity" key, which getMultiF7Param writes in copy mode when just one
                        // side of Entity is set, is split into chunks of at most 1000 members, and
                        // each chunk is run as its own script.
                        Map<String, Set<String>> mos = this.getMultiF7Param();
                        Set<String> entityScope = mos.get("entity");
                        if (entityScope != null && entityScope.size() > excutelimit) {
                            Map<String, List<String>> listMap = groupList(new ArrayList<>(entityScope));
                            listMap.values().forEach(p -> {
                                mos.put("entity", new HashSet<>(p));
                                excute(modelnumber, mos);
                            });
                        } else {
                            excute(modelnumber, mos);
                        }
                        // The run number is read back from the cache key before the final status
                        // is written, and the finally block below clears the marker whether the
                        // run succeeded or threw.
                        runScheme.setNumber((String) GlobalCacheServiceHelper. getCommonCache().getIfPresent(MODELOLAP_KEY + modelnumber));
                        doneHandle("1", runScheme, null);
                    } catch (Exception e) {
                        doneHandle("2", runScheme, e.getMessage());
                    } finally {
                        GlobalCacheServiceHelper.getCommonCache().invalidateByKey(MODELOLAP_KEY + modelnumber);
                    }
                });
            }
        } else {
            // A marker is present, so the record with that number decides: status "1" or "2" means
            // that run has ended and the marker is stale, while a missing record or any other
            // status means it is still running.
            DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache( "bcm_modelolap_record",new QFilter[]{new QFilter("model", "=", modelOlapScheme.getModel()),new QFilter("number", "=", ob.toString())});
             // While busy, the current scheme gets a status "2" record whose remark tells the user
             // to wait, and the same remark is shown as a tip.
             if(record==null||(!"2".equalsIgnoreCase(record.getString("status"))&&!"1".equalsIgnoreCase(record.getString("status")))){
                 doneHandle("2", getModelOlapScheme(), ResManager.loadKDString("该体系正在进行多维库数据复制或者清除操作，要等其结束方可操作","ModelOlapOperationPlugin_9",FI_BCM_FORMPLUGIN, new Object[0]));
                 getView().showTipNotification(getModelOlapScheme().getRemark());
                 return;
             }else {
                 // The stale marker is removed and the method calls itself once more; that call
                 // finds no marker and starts the run.
                 GlobalCacheServiceHelper.getCommonCache().invalidateByKey(MODELOLAP_KEY+modelnumber);
                 batchExcute();
                 return;
             }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("方案已执行，执行情况请查看日志。","ModelOlapOperationPlugin_10",FI_BCM_FORMPLUGIN, new Object[0]));
        modelOlapScheme = null;
    }
    /**
     * Splits the list into consecutive slices of excutelimit elements, keyed by their start index.
     * For 2500 items and a limit of 1000 the keys are 0, 1000 and 2000 with slices 0–1000,
     * 1000–2000 and 2000–2500; the slices are subList views, and HashMap iteration does not
     * promise key order.
     */
    public Map<String, List<String>> groupList(List<String> list) {
        int listSize = list.size();
        int toIndex= excutelimit;
        Map<Integer, List<String>> map = new HashMap<>(16);
        for (int i = 0; i < list.size(); i += excutelimit) {
            // Only the last slice can be short, so toIndex is reduced to the remaining count just
            // once.
            if (i + excutelimit> listSize) {
                toIndex= listSize - i;
            }
            List newList = list.subList(i, i + toIndex);
            map.put(i, newList);
        }
        return (Map)map;
    }
    /**
     * Builds one script for the model and runs it. Copy mode writes a single assignment between
     * two member tuples, while clear mode writes one null assignment for each member of a chosen
     * dimension, both limited by the multi-member dimension scopes.
     */
    private void excute(String modelnumber, Map<String,Set<String>> resolveParams){

        RunScriptBuilder run = new RunScriptBuilder(modelnumber);
        if (isCopy()){
            PairList  leftpairList = new PairList();
            PairList rightpairList = new PairList();
            resolveParams.forEach((key,dimmemnums)->{
                // In copy mode each key with more than one member limits where the assignment
                // applies, while each single-member key becomes one coordinate: to_ keys form the
                // left tuple and all others the right, so the script reads target = source.
                if (dimmemnums.size()>1) {
                    run.addDimensionScope(getSchemeContext().getDimensionByNumber(key).getNumber(), dimmemnums.toArray(new String[0]));
                } else {
                    (key.startsWith("to_")?leftpairList:rightpairList).addPair(getDimensionByFieldKey(key).getNumber(), dimmemnums.iterator().next());
                }
            });
            run.appendV(leftpairList) ;
            run.appendEqualSign();
            run.appendV(rightpairList) ;
            run.endRunExpress();
        } else {
            // Clear mode takes the first map entry, in HashMap iteration order, as the dimension
            // whose members are cleared one by one; every other entry only limits the scope.
            Entry<String, Set<String>> scope = resolveParams.entrySet().iterator().next();
            String dimennum = getDimensionByFieldKey(scope.getKey()).getNumber();
            resolveParams.forEach((key,dimmemnums)->{
                if (!key.equalsIgnoreCase(scope.getKey())) {
                    run.addDimensionScope(getDimensionByFieldKey(key).getNumber(), dimmemnums.toArray(new String[0]));
                }
            });
            // Each member gives one expression of the form V(dimension=member) = null, so a
            // three-member dimension produces three expressions in the same script.
            scope.getValue().forEach((dim)->{
                run.appendV(PairList.newWithParam(dimennum, dim)) ;
                run.appendEqualSign();
                run.appendStr(null);
                run.endRunExpress();
            });
        }
        run.runScript();
    }


    /**
     * Turns the selections into a map from field key to resolved member numbers. Copy mode uses
     * from_ and to_ keys, plus an unprefixed key when only one side is set; clear mode uses clear_
     * keys. It throws when the plan is empty outside pageFrom "IsScheme", or when a copy would
     * write data onto itself.
     */
    private Map<String, Set<String>> getMultiF7Param() {
        Map<String, Set<String>> result = new HashMap<>();
        boolean isAllEqual = true;
        for (Dimension dimension : getSchemeContext().getDimensions()) {
            if (isCopy()) {
                DimensionScope fromDS = getSchemeDetails().get("0").get(dimension);
                DimensionScope toDS = getSchemeDetails().get("1").get(dimension);
                // Exactly one side set is accepted only as a range of several members, which is
                // stored under the bare dimension number; a single member or an empty scope on one
                // side only is rejected.
                if (fromDS == null ^ toDS == null) {
                    DimensionScope ds = fromDS == null ?  toDS : fromDS;
                    if (ds.isEmpty() || ds.size() ==1) {
                        throw new KDBizException(String.format(ResManager.loadKDString( "源维度和目标维度不应存在一方为空一方有值的场景，请检查维度%s。","ModelOlapOperationPlugin_11",FI_BCM_FORMPLUGIN, new Object[0]), dimension.getName()));
                    } else {
                        result.put(dimension.getNumber().toLowerCase(Locale.ENGLISH), ds.getResolveScopes());
                    }
                } else  if (fromDS != null && toDS != null) {
                    result.put("from_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), fromDS.getResolveScopes());
                    result.put("to_" + dimension.getNumber().toLowerCase(Locale.ENGLISH), toDS.getResolveScopes());
                    isAllEqual = isAllEqual && toDS.getResolveScopes().iterator().next().equalsIgnoreCase(fromDS.getResolveScopes().iterator().next());
                }
            } else {
                String clearKey  = "clear_" + dimension.getNumber().toLowerCase(Locale.ENGLISH);
                DimensionScope clearDS = getDimensionRange(clearKey);
                if (clearDS != null) {
                    Set<String> scopes =clearDS.getResolveScopes();
                    // The Process dimension is resolved, then EIRpt and ERAdj are mapped by
                    // replaceProcess before the set is stored.
                    if ("Process".equals(dimension.getNumber())) {
                        replaceProcess(scopes);
                    }
                    result.put(clearKey, scopes);
                }
            }
        }

        String pageFrom = (String)this.getView().getFormShowParameter().getCustomParam("pageFrom");
        // pageFrom "IsScheme" lets an empty plan through, for example when only a scheme is being
        // saved.
        if (result.isEmpty() && !"IsScheme".equals(pageFrom)) {
            throw new KDBizException(ResManager.loadKDString("方案不能为空。","ModelOlapOperationPlugin_12",FI_BCM_FORMPLUGIN, new Object[0]));
        } else if (isCopy() && isAllEqual) {
            throw new KDBizException(ResManager.loadKDString("源维度和目标维度不能完全相同。","ModelOlapOperationPlugin_13",FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
            return result;
        }
    }

    /**
     * Mutates the given set in place: EIRpt is replaced by IRpt and ERAdj by RAdj, and each
     * replacement happens only when the original member was present.
     */
    private void replaceProcess(Set<String> process) {
        if (CollectionUtils.isNotEmpty(process)) {
            if (process.remove("EIRpt")) {
                process.add("IRpt");
            }

            if (process.remove("ERAdj")) {
                process.add("RAdj");
            }
        }

    }

    /**
     * Writes the run state of a scheme to its bcm_modelolap_record row, found by model and scheme
     * number and built from the scheme when absent. batchExcute calls it with "0" before starting,
     * "1" after success and "2" on failure or when another run is busy.
     */
    private void doneHandle(String status, ModelOlapScheme mos, String remark)  {
        // Storage type "0" marks the record as a run entry, unlike the "1" set for schemes saved
        // through the save-as form.
        mos.setStoragetype("0");
        mos.setStatus(status);
        mos.setRemark(remark);
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache( "bcm_modelolap_record",new QFilter[]{new QFilter("model", "=", mos.getModel()),new QFilter("number", "=", mos.getNumber())});
        if(record==null){
            record = mos.toDy();
        }
        // Status "1" sets status and modify date, then falls through to also write the remark.
        // Status "2" writes the status and the remark. Status "0" changes no field, so an existing record is
        // saved unchanged and a new one carries the values of mos.
        switch (status) {
            case "1":
                record.set("status", status);
                record.set("modifydate", TimeServiceHelper.now());
            case "2":
                record.set("status", status);
                record.set("remark", remark);
                break;
            default:
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 字符串以下划线连接的笛卡尔积
     */
    private List<String> descartes(List<String>... lists) {
        // The first list is taken as it is; a list met while the result is still empty also
        // replaces it, so leading empty lists are skipped, while a later empty list empties the
        // product. For ["A","B"], ["1"], ["Y"] and ["P1","P2"] the result is A_1_Y_P1, A_1_Y_P2,
        // B_1_Y_P1, B_1_Y_P2.
        List<String> tempList = new ArrayList<>(16);
        for (List<String> list : lists) {
            if (tempList.isEmpty()) {
                tempList = list;
            } else {
                tempList = tempList.stream()
                        .flatMap(item -> list.stream().map(item2 -> item + "_"+item2))
                        .collect(Collectors.toList());
            }
        }
        return tempList;
    }

    /**
     * Lists the organization_scenario_year_period combinations that fall in a scenario's
     * configured periods but are not reported as open. It returns an empty list, so the check
     * passes, when model parameter CM012 is off.
     */
    private List<String> realDims(Set<String> orgNumbers,  Set<Long> sceneIds, Set<Long> yearIds, Set<Long> periodIds){
        if (!ConfigServiceHelper.getBoolParam(modelOlapScheme.getModel(),"CM012")){
           return Lists.newArrayList();
        }
        List<String> MRPTlist =new ArrayList<>();
        List<String> QRPTlist =new ArrayList<>();
        List<String> SRPTlist =new ArrayList<>();
        List<String> ARptlist =new ArrayList<>();
        List<String> FRptlist =new ArrayList<>();
        List<String> FAlist =new ArrayList<>();
        List<String> YDRptlist = new ArrayList<>();
        List<String> PeriodIdByMRPT =new ArrayList<>();
        List<String> PeriodIdByQRPT =new ArrayList<>();
        List<String> PeriodIdBySRPT =new ArrayList<>();
        List<String> PeriodIdByARpt =new ArrayList<>();
        List<String> PeriodIdByFRpt =new ArrayList<>();
        List<String> PeriodIdByFA =new ArrayList<>();
        List<String> PeriodIdByYDRpt =new ArrayList<>();
        // Each chosen scenario is classified by its member number into one of seven report types,
        // and the period ids from its sceneperiod entries are pooled per type. A scenario of
        // another type, or one with no scenemembertree row, takes no part in the check.
        for (Long id : sceneIds) {
            IDNumberTreeNode node = MemberReader.findScenaMemberById( MemberReader.findModelNumberById(getModelId()), id);
            QFBuilder filter = new QFBuilder("model", "=", getModelId());
            filter.and("id", "=", id);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,sceneperiod", filter.toArray());
            if(dy == null) continue;
            DynamicObjectCollection coll = (DynamicObjectCollection) dy.get("sceneperiod");
            if(node.getNumber().equals(ScenarioMemberEnum.MRPT.number)){
                MRPTlist.add(id.toString());
                coll.forEach(c -> PeriodIdByMRPT.add(c.getString("fbasedataid_id")));
            }else if(node.getNumber().equals(ScenarioMemberEnum.QRPT.number)){
                QRPTlist.add(id.toString());
                coll.forEach(c -> PeriodIdByQRPT.add(c.getString("fbasedataid_id")));
            }else if(node.getNumber().equals(ScenarioMemberEnum.SRPT.number)){
                SRPTlist.add(id.toString());
                coll.forEach(c -> PeriodIdBySRPT.add(c.getString("fbasedataid_id")));
            }else if(node.getNumber().equals(ScenarioMemberEnum.ARPT.number)){
                ARptlist.add(id.toString());
                coll.forEach(c -> PeriodIdByARpt.add(c.getString("fbasedataid_id")));
            }else if(node.getNumber().equals(ScenarioMemberEnum.FRPT.number)){
                FRptlist.add(id.toString());
                coll.forEach(c -> PeriodIdByFRpt.add(c.getString("fbasedataid_id")));
            }else if(node.getNumber().equals(ScenarioMemberEnum.FA.number)){
                FAlist.add(id.toString());
                coll.forEach(c -> PeriodIdByFA.add(c.getString("fbasedataid_id")));
            }else if(node.getNumber().equals(ScenarioMemberEnum.YDRPT.number)){
                YDRptlist.add(id.toString());
                coll.forEach(c -> PeriodIdByYDRpt.add(c.getString("fbasedataid_id")));
            }
        }
        // Asks for the data status of every combination at once; the keys of the result use the
        // same underscore-joined form as the Cartesian product below.
        Map<String ,Boolean> isOpenMap= PeriodSettingHelper.batchCheckPeriodStatus(getModelId(), orgNumbers, sceneIds,yearIds,periodIds,"datastatus");
        List<String> orglist =new ArrayList<>(orgNumbers);
        List<String> sceneIdlist =new ArrayList<>(sceneIds.size());
        sceneIds.forEach(c-> sceneIdlist.add(c.toString()));
        List<String> yearIdlist =new ArrayList<>(yearIds.size());
        yearIds.forEach(c-> yearIdlist.add(c.toString()));
        List<String> periodIdlist =new ArrayList<>(periodIds.size());
        periodIds.forEach(c-> periodIdlist.add(c.toString()));
        // Organization numbers, scenario ids, year ids and period ids are combined in this order,
        // so index 1 of a split key is the scenario id and index 3 the period id.
        List<String> descartesList = descartes(orglist,sceneIdlist,yearIdlist,periodIdlist);
        List<String> openKey =new ArrayList<>(isOpenMap.keySet());
        List<String> dimlist =new ArrayList<>();
        for(int i=0;i<descartesList.size();i++){
            String[] idstr = descartesList.get(i).split("_");
            if(idstr.length>=4){
                String sceneid = idstr[1];
                String peroidid = idstr[3];
                // A combination counts only when its period is among the periods pooled for its
                // scenario's type; periods are pooled per type, not per single scenario.
                if((MRPTlist.contains(sceneid)&&PeriodIdByMRPT.contains(peroidid))||(QRPTlist.contains(sceneid)&&PeriodIdByQRPT.contains(peroidid))
                        ||(SRPTlist.contains(sceneid)&&PeriodIdBySRPT.contains(peroidid))||(ARptlist.contains(sceneid)&&PeriodIdByARpt.contains(peroidid))
                        ||(FRptlist.contains(sceneid)&&PeriodIdByFRpt.contains(peroidid))||(FAlist.contains(sceneid)&&PeriodIdByFA.contains(peroidid))
                        ||(YDRptlist.contains(sceneid)&&PeriodIdByYDRpt.contains(peroidid))){
                    dimlist.add(descartesList.get(i));
                }
            }
        }
        // Every combination present as a key in the status map is removed, whatever its Boolean
        // value, and the rest are reported as not open.
        dimlist.removeAll(openKey);
        return dimlist;
    }

}
