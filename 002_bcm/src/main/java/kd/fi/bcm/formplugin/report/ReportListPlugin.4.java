package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {

    private static final String entity = "entity";

    private Map<String,Integer> permMap;

    private static Map<String, ArrayList<Object>> logMessageMap = null;

    /**
     * 确认回调
     * Description:
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "allsubordinate_comfirm":// 全部下级
                // On Cancel, combofield goes back to the cached oldValue between beginInit and
                // endInit, so restoring it does not rerun the change handling. updateView then
                // pushes the restored value to the client.
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                }else {
                    refreshTreeAndBillList();
                }
                break;
            case "directLevel_comfirm": // 直属下级
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                }else {
                    refreshTreeAndBillList();
                }
                break;
            case "allleaf_comfirm": // 全部末级
                if (MessageBoxResult.Cancel.equals(evt.getResult())) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                }else {
                    refreshTreeAndBillList();
                }
                break;
            case "btn_delete"://删除报表提示
                switch (evt.getResult()) {
                    case Yes:
                        // Check status is reset after deletion, and the list is refreshed only
                        // after the result has been shown.
                        OperationResult operationResult = ReportRecordHelper.delReportRecord(getSelectedPks(),
                                this.getView());
                        resetChkCheckStatus();
                        // 显示结果并刷新
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
                        this.refreshList();break;
                    default:
                        break;
                }
                break;
            case "confirm_allcompletereport":
                if(!MessageBoxResult.Yes.equals(evt.getResult())){
                    return;
                }
                // A missing cache key falls back to "[]", so the list is empty instead of null.
                List<Object> arsuccessIds = SerializationUtils.fromJsonString((String) Optional.ofNullable(getPageCache().get("saveReportIds")).orElse("[]"), List.class);//存放成功编制的ID
                List<Object> arsuccessIdsForCt = SerializationUtils
                        .fromJsonString((String) Optional.ofNullable(getPageCache().get("saveReportIdsforct")).orElse("[]"),
                                List.class);//存放成功编制的周期表ID
                List<DynamicObject> NotSaveTemplate = (List) SerializationUtils
                        .deSerializeFromBase64(getPageCache().get("notSaveTemplate"));//未保存
                List<String> WrongStatusTemplateName = SerializationUtils
                        .fromJsonString((String) Optional.ofNullable(getPageCache().get("WrongStatusTemplateName")).orElse("[]"),
                                List.class);//状态错误的模板
                List<String> CheckErrorTemplateName = SerializationUtils
                        .fromJsonString((String) Optional.ofNullable(getPageCache().get("CheckErrorTemplateName")).orElse("[]"),
                                List.class);//检查错误的模板
                Set<String> wrongStatusCycleTableName = SerializationUtils.fromJsonString((String) Optional.ofNullable(
                        getPageCache().get("wrongStatusCycleTableName")).orElse("[]"), Set.class);//状态错误的周期表
                Set<String> failCtList = SerializationUtils
                        .fromJsonString((String) Optional.ofNullable(getPageCache().get("org_ctnumber_faillist")).orElse("[]"),
                                Set.class);

                Set<Long> orgSet = SerializationUtils.fromJsonString(
                        (String) Optional.ofNullable(getPageCache().get("org_select_list")).orElse("[]"), Set.class);

                /*CTCHECK*/
                Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = null;
                Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = null;
                Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = null;
                Map<Long, String> temNameMap = null;
                Map<Pair<Long, Long>, Set<Long>> pairMap = null;
                Map<Long,String> allCtNameMap = null;
                Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = null;
                // The cycle-table maps are read only when all three main keys are cached.
                // Otherwise they stay null and every cycle-table step below is skipped.
                if (getPageCache().get("org_ct_template_result") != null
                        && getPageCache().get("ct_org_rptstatusmap") != null
                        && getPageCache().get("org_ct_reportList") != null) {
                    orgCtCheckTemplateResult = (Map) SerializationUtils
                            .deSerializeFromBase64(getPageCache().get("org_ct_template_result"));
                    ctOrgRptStatusMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("ct_org_rptstatusmap"));
                    orgCtReportMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("org_ct_reportList"));
                    temNameMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("temNameMap"));
                    pairMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("pairMap"));
                    allCtNameMap = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("allCtNameMap"));
                    orgCtTemplateResult = (Map) SerializationUtils.deSerializeFromBase64(getPageCache().get("orgCtTemplateResult"));
                }

                // These keys are cleared only after they have been read above, so a second
                // confirmation cannot act on the same saved selection again.
                getPageCache().put("saveReportIds", null);
                getPageCache().put("notSaveTemplate", null);
                getPageCache().put("WrongStatusTemplateName", null);
                getPageCache().put("wrongStatusCycleTableName", null);
                List<Object> successIds = new ArrayList<>();
                OperationResult operationResult = new OperationResult();
                // A cached OperationResult keeps its own bill count. The count is only computed
                // when there is none.
                if (getPageCache().get("operationResult") != null) {
                    operationResult = (OperationResult) ObjectSerialUtil
                            .deSerializedBytes(getPageCache().get("operationResult"));
                } else {
                    // For example, 3 saved + 1 wrong status + 2 not saved + 0 check errors gives
                    // 6, plus one per entry of orgCtReportMap when that map is present.
                    int count = arsuccessIds.size() + WrongStatusTemplateName.size() +
                            NotSaveTemplate.size() + CheckErrorTemplateName.size();
                    if (orgCtReportMap != null) {
                        count += orgCtReportMap.size();
                    }
                    operationResult.setBillCount(count);
                }

                // Each template without a report gets its own try: a KDBizException records an
                // error for that template and the loop moves on. Any other failure, such as a null
                // year or period, rolls back every report saved in this loop and is rethrown as a
                // KDBizException.
                try (TXHandle tx = TX.required()) {
                    try {
                        for (DynamicObject notsave : NotSaveTemplate) {
                            List<Long> templateIds = new ArrayList<>();
                            templateIds.add(Long.valueOf(notsave.get("template.id").toString()));
                            // When copyfrom is "0" the entity's own id is used as the org id.
                            // Otherwise the copyfrom value is used.
                            String entity = notsave.get("entity.copyfrom").toString();
                            Long orgId = Long.valueOf(kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(entity, "0") ?
                                    notsave.get("entity.id").toString() : entity);
                            Long yearId = ((DynamicObject)this.getModel().getValue("year")).getLong("id");
                            Long periodId = ((DynamicObject)this.getModel().getValue("period")).getLong("id");
                            try {
                                // 编制报表
                                List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds,
                                        ((DynamicObject)this.getModel().getValue("model")).get("id"),
                                        DimensionUtil.getOrgCurrency((DynamicObject)this.getModel().getValue("currency"),
                                                orgId, yearId, periodId),
                                        orgId, ((DynamicObject)this.getModel().getValue("scenario")).get("id"), yearId, periodId,
                                        ReportStatusEnum.WEAVING, isCsl());
                                // Only one template id is passed in, so only the first returned
                                // report id is used.
                                successIds.add(savereports.get(0));
                                // The new report id is added to the p1 list of its org and
                                // cycle-table check result, so the cycle-table completion below
                                // also covers it. The lookup goes from (orgId, template id) to a
                                // status id, then to (orgId, status id).
                                if (orgCtCheckTemplateResult != null && ctOrgRptStatusMap != null && orgCtTemplateResult != null) {
                                    Pair<Object, Object> pair = Pair.onePair(orgId, notsave.get("template.id"));
                                    Long id = ctOrgRptStatusMap.get(pair);
                                    if (id != null) {
                                        Pair<Long, Long> onePair = Pair.onePair(orgId, id);
                                        if (orgCtCheckTemplateResult.get(onePair) != null
                                                && orgCtCheckTemplateResult.get(onePair).p1 != null) {
                                            orgCtCheckTemplateResult.get(onePair).p1.add(savereports.get(0));
                                        }
                                    }
                                }

                                // This entry is added even when saving succeeded. It uses Error
                                // level with the UNWEAVE code, so the user is told that the report
                                // was generated automatically before the status action ran on it.
                                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:报表未编制，已自动生成报表并执行对应操作。", "ReportListPlugin_11",
                                                "fi-bcm-formplugin", new Object[0]),
                                        notsave.get("template.name")));
                                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                                operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                                operationResult.addErrorInfo(operateErrorInfo);
                            } catch (KDBizException e) {
                                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:个性化模板状态异常，请检查并保存模板。", "ReportListPlugin_11",
                                                "fi-bcm-formplugin", new Object[0]),
                                        notsave.get("template.name")));
                                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                                operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                                operationResult.addErrorInfo(operateErrorInfo);
                            }
                        }
                    } catch (Throwable throwable) {
                        tx.markRollback();
                        throw new KDBizException(throwable.getMessage());
                    }
                }

                // Reports created just now come first, followed by those saved before the
                // confirmation.
                successIds.addAll(arsuccessIds);
                actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, ReportStatusEnum.COMPLETE,
                        "baritemap_ok", wrongStatusCycleTableName, failCtList, null);
                if (isShowCTStatus() && isCycleTablesView() && orgCtReportMap != null && orgCtCheckTemplateResult != null) {
                    // The cycle-table ids are appended after actionComplete has returned, so only
                    // the cycle-table completion receives them.
                    if (!arsuccessIdsForCt.isEmpty()) {
                        successIds.addAll(arsuccessIdsForCt);
                    }
                    actionCompleteForCtrpt(ReportStatusEnum.COMPLETE, orgCtCheckTemplateResult, orgCtReportMap,
                            successIds, orgSet, "baritemap_ok");
                    removeCtCache();
                } else {
                    // This field is static, so it is shared by every instance of this plugin in
                    // the JVM.
                    logMessageMap = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The tree is rebuilt only when the entity tab is selected and all five filter fields are set.
     * The bill list is always refreshed.
     */
    private void refreshTreeAndBillList() {
        String currentTab = getPageCache().get("tabSelected");
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(currentTab)
                && currentTab.equals("tabpageap_entity")
                && getF7id(null) != null){
            buildTreeCache(isCycleTablesView()?"tabpageap_cycletables":"tabpageap_template");
        }
        this.refreshBillList(getF7id(null));
    }

    private void removeCtCache() {
        getPageCache().put("ct_org_rptstatusmap", null);
        getPageCache().put("org_ct_reportList", null);
        getPageCache().put("org_ct_template_result", null);
        getPageCache().put("org_ctnumber_faillist", null);
        getPageCache().put("org_select_list", null);
        getPageCache().put("saveReportIdsforct", null);
        getPageCache().put("operationResult", null);
        getPageCache().put("pairMap", null);
        getPageCache().put("orgCtTemplateResult",null);
        getPageCache().put("temNameMap",null);
        getPageCache().put("allCtNameMap",null);

    }

    /**
     * 删除报表后，重置检查状态
     */
    private void resetChkCheckStatus() {
        // 只处理模型 情景 财年 期间 币别维
        List<String> dimId = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, Long> mapId = getCurrentFilterParamId(dimId);
        // If the filter ids cannot be resolved, the reset is skipped with a warning and the
        // deletion itself stands.
        if (mapId == null) {
            log.warn("getCurrentFilterParamId return null!");
            return;
        }
        ICalContext ctx = new CalContext(getModelNumber(), mapId.get("model"), mapId.get("year"), mapId.get("period"), mapId.get("scenario"));
        ctx.setProperty("currencyId", mapId.get("currency"));
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_reportlistentity", "template.number,entity.number,reportstatus",
                filter.toArray());
        // Template numbers are grouped by org number, leaving out completed and committed reports.
        // For example, org A with T1 and T2 gives {A: [T1, T2]}.
        Map<String, List<String>> org2TempNums = doc.values()
                .stream().filter(filterByReportStatus())
                .collect(Collectors.groupingBy(dy -> dy.getString("entity.number"),
                        Collectors.mapping(dy -> dy.getString("template.number"), Collectors.toList())));
        ctx.setProperty("org2TempNums", org2TempNums);
        List<String> dimNum = Lists.newArrayList("currency", "year", "period");
        Map<String, String> mapNum = getCurrentFilterParam(dimNum, "number");
        ctx.setProperty("currency", mapNum.get("currency"));
        ctx.setProperty("year", mapNum.get("year"));
        ctx.setProperty("period", mapNum.get("period"));
        // A failed reset is rolled back and only logged, not rethrown, so the deletion result is
        // still shown and the list still refreshes.
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckServiceHelper.resetCheckStatus(ctx);
            } catch (Throwable e) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!", e);
            }
        }

    }

    /**
     * Keeps only reports whose status is neither COMPLETE nor COMMIT.
     */
    private Predicate<DynamicObject> filterByReportStatus() {
        return dy -> !ReportStatusEnum.COMPLETE.status().equals(dy.getString("reportstatus"))
                && !ReportStatusEnum.COMMIT.status().equals(dy.getString("reportstatus"));
    }



    /**
     * 创建数据提供者构造器之前通知事件
     * Description:
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    /**
     * 根据树节点和视图已有数据查询以及变化的维度、成员等信息，将维度成员id存入Map中
     * @param dataChangeDim
     * @param newValue
     * @param otherDim
     * @return
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
        // 维度id(key)，成员id(value)
        HashMap<String, Long> dimensionMap = new HashMap<String, Long>(16);
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        if("year".equals(dataChangeDim)) {
            //年维度的树设置的树形维度成员属性还是bcm_fymembertree
            dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
        }
        else if("version".equals(dataChangeDim)) {
            dimensionMap.put("bcm_eb_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        }
        else{
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        }
        for (String key : otherDim) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            // An empty entity is skipped. Any other empty dimension makes the whole result null.
            if(dynamicObject == null) {
                if("entity".equals(key)) {
                    continue;
                }
                return null;
            }
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            if("year".equals(key)) {
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            }
            else if("model".equals(key)){
                if("version".equals(key)) {
                    dimensionMap.put("bcm_eb" + key + "membertree", dynamicObject.getLong("dimension.id"));
                }
            }
            else{
                dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }
        return dimensionMap;
    }

    /**
     * 根据维度和成员id，查询
     * Description:
     * @param f7IdMap
     */
    private HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
        // 判断Map非空
        if(f7IdMap != null) {
            return f7IdMap;
        }

        // 初始化f7
        DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDynamicObject = (DynamicObject) this.getModel().getValue("currency");
        // 判断，空指针
        if(modelDynamicObject == null || scenarioDynamicObject == null ||
                fyearDynamicObject == null || periodDynamicObject == null ||
                currencyDynamicObject == null) {
            return null;
        }
        // 初始化, key, value
        HashMap<String, Long> map = new HashMap<String, Long>(9);
        map.put("modelf7id", modelDynamicObject.getLong("id"));
        // scenario
        map.put("scenariof7id", scenarioDynamicObject.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        // year
        map.put("yearf7id", fyearDynamicObject.getLong("id"));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        // period
        map.put("periodf7id", periodDynamicObject.getLong("id"));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        // currency
        map.put("currencyf7id", currencyDynamicObject.getLong("id"));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
        return map;
    }

    /**
     * 根据选中的模型，对Filter添加上过滤参数
     */
    private QFilter getFilter(HashMap<String, Long> F7idMap) {
        // 判断非空
        if(F7idMap != null ) {
            // 过滤参数
            QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));
            QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));
            QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));
            QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));
            // 叠加过滤参数
            return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
        }
        return null;
    }

    /**
     * A root user always passes. A member missing from the map, or having no cached map at all,
     * also passes, so only an explicit NOPERM denies.
     */
    private boolean isOrgMemberHavePerm(String memId){
        if(Boolean.parseBoolean(this.getPageCache().get("isroot"))){
            return true;
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap!=null) {
            permNum = permMap.get(memId);
        }

        return permNum==null || PermEnum.NOPERM.getValue()!=permNum;
    }
    /**
     * The JSON is parsed once per plugin instance. Later changes to the cached "permMap" are not
     * picked up once the field is set.
     */
    private Map<String, Integer> getCachePermMap(){
        if(this.permMap!=null){
            return permMap;
        }
        String permMap = this.getPageCache().get("permMap");
        if (permMap==null) {
            return null;
        }
        this.permMap = SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }

    /**
     * Unlike isOrgMemberHavePerm, a member missing from the map, or a missing map, counts as
     * NOPERM here. A root user always gets READWRITE.
     */
    private Integer getOrgMemberPerm(String memId){
        if(Boolean.parseBoolean(this.getPageCache().get("isroot"))){
            return PermEnum.READWRITE.getValue();
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap!=null) {
            permNum = permMap.get(memId);
        }
        if (permNum!=null) {
            return permNum;
        }
        return PermEnum.NOPERM.getValue();
    }
    /**
     * 设置按钮是否可用
     * @param enabled
     */
    private void setBtnEnableByPerm(boolean enabled){
        this.getView().setEnable(enabled, "baritemap_ok","baritemap_cancel"
                ,"baritemap_return","baritemap_submit","baritemap_checkup"
                ,"btn_delete","btn_convert","btn_ybcarried","btn_copyhis","onekeymerge","btn_report_merge");
    }
}
