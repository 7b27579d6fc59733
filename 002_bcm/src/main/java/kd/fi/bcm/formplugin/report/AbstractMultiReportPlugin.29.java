package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {

    /**
     * Kept across requests in the page cache under "DataTypeAcctCacheKey" and loaded lazily.
     */
    private Map<String, DataTypeAcctCacheInfo> dimCacheInfo;
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    private List<Integer> updateenumindex;
    private long modelId = 0L;
    private boolean isForConvert = false;
    private boolean isCacheSpreadModel=false;


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        boolean byrowkey = false;
        String opName = "";
        switch (actionId) {
            case "bcm_confirm":
                Object rdata=evt.getReturnData();
                // An empty return only records a data-collect entry in the to-execute state.
                // Otherwise the return data is expected to be a DataCollectModel.
                if(rdata == null || StringUtils.isEmpty(String.valueOf(rdata))){
                    List<DynamicObject> dataCollectList = new ArrayList<>();
                    Map<String, Object> ids = getCurrentReportCommonParam4StringKey("id");
                    dataCollectList.add((kd.fi.bcm.formplugin.util.DataCollectUtil.assemDataCollect(getTemplateId(), getModelId(), ids, String.valueOf(DataCollectRecordEnum.TOEXCUTE.getIndex()))));
                    DataCollectUtil.saveDataCollects(dataCollectList);
                }else {
                    DataCollectModel msg = (DataCollectModel) evt.getReturnData();
                    // With dimensions, business rules run and the whole report is reloaded.
                    // Otherwise only formula values are patched into the model and client.
                    if (msg.isHasDim()) {
                        execBizRule();
                        refreshReport();
                        updateClientSpreadValues();
                    } else {
                        kd.fi.bcm.formplugin.util.DataCollectUtil.updataFormulaValue(this.getSpreadModel(), msg, this.getClientViewProxy(), this.getSpreadKey(), getCurrentTabModel().getSpreadJson());
                        this.refreshClientRptValue();
                    }
                    this.showCalculateTips(msg.getMsg());
                    // Both branches end by asking the client for its spread JSON, which is then
                    // saved through saveSpreadJsonAfterCalculate.
                    invokeSaveSpreadJsonAfterCalculate();
                }
                break;

            case "convert_confirm":
                //获取折算路径计算的范围数据
                if (data != null) {
                    Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
                    Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
                    Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
                    Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY), (String) numparam.get(DimTypesEnum.ENTITY));
                    Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR), (String) numparam.get(DimTypesEnum.YEAR));
                    Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD), (String) numparam.get(DimTypesEnum.PERIOD));
                    Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));

                    List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) data;
                    cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, (Long) entity.p1, (Long) fy.p1, (Long) period.p1);
                    //折算路径的源币种与目标币种相同时，不触发折算
                    if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                        return;
                    }
                    Set<String> errorMsgs = ConvertServiceHelper.convertByPath(cvtPaths, model, entity, fy, period, scene);
                    if (errorMsgs.isEmpty()) {
                        try {
                            // The extension-model conversion runs only when isConvertFinish
                            // returns false. Any exception from either call becomes one more entry
                            // in errorMsgs, so it is reported together with the others.
                            boolean needExcute = ConvertUtil.isConvertFinish((String) model.p2, (String) scene.p2, (String) fy.p2, (String) period.p2, (String) entity.p2, cvtPaths.get(0).p2, "IRpt", cvtPaths.get(1).p2);
                            if (!needExcute) {
                                List<ConvertExtParam> params = getConvertExtParams(cvtPaths, model, entity, fy, period, scene);
                                ExtConvertServiceHelper.convertByPathOfExtendModel(params);
                            }
                        } catch (Exception e) {
                            errorMsgs.add(e.getMessage());
                        }
                    }

                    // All errors are shown in one message, one per line. The return skips the
                    // success notice, both log entries and the save of the converted reports.
                    if (!errorMsgs.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        errorMsgs.forEach(e -> sb.append(e).append('\n'));
                        this.getView().showMessage(ResManager.loadKDString("折算存在以下问题", "AbstractMultiReportPlugin_153", "fi-bcm-formplugin", new Object[0]),
                                sb.toString(), MessageTypes.Default);
                        return;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "AbstractMultiReportPlugin_154", "fi-bcm-formplugin", new Object[0]));
                    //日志
                    writeLog(ResManager.loadKDString("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin", new Object[0])
                            , ResManager.loadKDString("折算操作成功", "AbstractMultiReportPlugin_156", "fi-bcm-formplugin", new Object[0]));
                    writeLog(ResManager.loadKDString("折算后倒挤", "AbstractMultiReportPlugin_157", "fi-bcm-formplugin", new Object[0])
                            , ResManager.loadKDString("折算后倒挤操作成功", "AbstractMultiReportPlugin_158", "fi-bcm-formplugin", new Object[0]));

                    // The report is reloaded only when no currency is set, or when the current
                    // currency is neither the path's first entry nor numbered "EC".
                    if (idparam.get(DimTypesEnum.CURRENCY) == null || ((idparam.get(DimTypesEnum.CURRENCY) != null) && (!idparam.get(DimTypesEnum.CURRENCY).equals(cvtPaths.get(0).p1) && !"EC".equals(numparam.get(DimTypesEnum.CURRENCY))))) {
                        refreshReport();
                        updateClientSpreadValues();
                    }
                    invokeSaveConvertReportEvent(cvtPaths);
                }
                break;

            // No break here on purpose: pasteFloat clears the "processing" flag, sets byrowkey to
            // true and falls through into the cellF7 handling. Adding a break would stop pasted
            // float rows from being filled.
            case "pasteFloat":
                this.getPageCache().remove("processing");
                byrowkey = true;
            case "cellF7":
                f7CallBack(evt, byrowkey);
                break;
            case "dimmemberadd":
                // This runs only when user-defined dimensions are cached. The map is read from the
                // page cache when it is not yet held, and the handler returns if neither exists.
                if (getPageCache().get("userdefineddim") != null) {
                    List<String> userdefined = CellDataTypeUtil.getUserDefined(this.getModelId(), this.getPageCache());
                    if (dimCacheInfo == null) {
                        String serial = (String) getPageCache().get("DataTypeAcctCacheKey");
                        if (StringUtils.isEmpty(serial)) {
                            return;
                        }
                        dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);

                    }
                    // Each user-defined dimension's entry is set to null, and the whole map is
                    // written back so later requests see it.
                    for (String dim : userdefined) {
                        dimCacheInfo.put(dim, null);
                    }
                    getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
                }
                break;
            case "carry_confirm":
                // The flag is put in the thread cache before refreshReport, so it applies to that
                // refresh within this request.
                ThreadCache.put("needCheckPerm", true);
                this.refreshReport();
                ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
                reportStyleHandle.statusControl(false);
                this.updateClientSpreadValues();
                break;
            case "bcm_tempformula_view":
                if (evt.getReturnData() == null) return;
                Table<Integer, Integer, String> formulas = (Table<Integer, Integer, String>) evt.getReturnData();
                // Each returned formula is written at its row and column key. The model is then
                // cached so the formulas survive to the next request.
                formulas.cellSet().forEach(c -> getEffectiveSheet().getCell(c.getRowKey(), c.getColumnKey()).setFormula(c.getValue()));
                cacheSpreadModel();
                break;
            case "datacollect_callback":
                boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
                // Progress is reset to "0" before any early return.
                this.getPageCache().put("datacollect_progress", "0");
                // The collect stores its spread model under "sm". Without it there is nothing to
                // reload. It is removed after reading so a later callback cannot reuse it.
                if (StringUtil.isEmptyString(getPageCache().get("sm"))) {
                    return;
                }
                this.spread = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("sm"));
                this.getPageCache().remove("sm");
                if (this.getTemplateModel().isSaveByDim()) {
                    ThreadCache.put("needCheckPerm", true);
                    // Business rules run only for templates saved by dimension, and not in staging
                    // mode.
                    if(!isCalStaging) execBizRule();
                }
                this.refreshReport();
                this.updateClientSpreadValues();
                String succnums = this.getPageCache().get("succnums");
                String failnums = this.getPageCache().get("failnums");
                this.showCalculateTips(succnums + "!" + failnums);
                writeDatacollectOpLog(succnums, failnums);
                this.setRefreshListFlag();
                // In staging mode the sheet's user object may carry "cic" (mark as modified) and
                // "cri" (a report id). Both are consumed and removed here. The break skips the
                // client JSON save done in the other mode.
                if(isCalStaging){
                    if(this.getEffectiveSheet().getUserObject().containsKey("cic"))
                    {
                        this.setModified(true);
                        this.getEffectiveSheet().getUserObject().remove("cic");
                        this.cacheSpreadModel();
                    }
                    if(this.getEffectiveSheet().getUserObject().containsKey("cri"))
                    {
                        long reportid=(long)this.getEffectiveSheet().getUserObject().get("cri");
                        Map<String, Long> filterMap = this.commonFilterMap();
                        DynamicObject record = this.queryReportRecord(filterMap, "modifytime");
                        if (record != null) {
                            this.getCurrentReportTabInfo().setReportListModifier(getUserId());
                            this.getCurrentReportTabInfo().setReportListModifytime(record.getDate("modifytime"));
                            this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
                            this.getCurrentReportTabInfo().setReportListInfo("report", reportid);
                            this.getCurrentReportTabInfo().setReportId(reportid);
                            this.cacherReportTabManager();
                        }
                        this.getEffectiveSheet().getUserObject().remove("cri");
                        this.cacheSpreadModel();
                    }
                    break;
                }
                this.invokeSaveSpreadJsonAfterCalculate();
                break;
            case "bcm_celldifference":
                if (evt.getReturnData() != null) {
                    kd.fi.bcm.common.Tuple<List<Map<String, Object>>, SpreadManager, String> result = (kd.fi.bcm.common.Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil.deSerializedBytes((String) evt.getReturnData());
                    String p3 = result.p3;
                    List<Map<String, Object>> maps = result.p1;
                    // "newentry" writes values into the server model with the change flag cleared,
                    // so they are not treated as user edits. "option" only pushes the values to
                    // the client.
                    if ("newentry".equals(p3)) {
                        maps.forEach(map -> {
                            Cell cell = this.getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
                            cell.setValue(map.get("v"));
                            cell.setChangeVal(false);
                        });
                        this.cacheSpreadModel();
                    }
                    if ("option".equals(p3)) {
                        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", maps);
                    }
                }
                break;
            case "commit_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    actionCommitReport("btn_commit", (Map) data);
                    setRefreshListFlag();
                    setReportStausBar(null);
                    controlSpreadStyle(null);
                }
                break;
            case "sendback_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    actionBackReport("btn_back", (Map) data);
                    setRefreshListFlag();
                    setReportStausBar(null);
                    //解锁
                    SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                    this.controlSpreadStyle(null);
                    getView().setEnable(Boolean.valueOf(true), new String[]{"btn_datacollect"});
                }
                break;
            default:
                break;
        }
    }

    private void writeDatacollectOpLog(String succnums, String failnums){
        //入口为报表列表则记录操作日志
        String entityNumber = getEntityNumber();
        // An operation log is written only when the report was opened from the report list.
        if (StringUtils.isNotEmpty(entityNumber) && "bcm_report_list".equals(entityNumber)) {
            String bizEntityNumber="bcm_report_list";
            String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
            TemplateModel templateModel = getTemplateModel();
            String templateNumber = templateModel.getNumber();
            String templateName = templateModel.getName();
            String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s%6$s条,%7$s%8$s条",
                    "AbstractMultiReportPlugin_205", "fi-bcm-formplugin", new Object[0]),
                    orgName, templateNumber, templateName, OpItemEnum.DATACOLLECT.getName(), ResultStatusEnum.SUCCESS.getName(),succnums,
                    ResultStatusEnum.FAIL.getName(),failnums);
            OperationLogUtil.writeOperationLog(OpItemEnum.DATACOLLECT.getName(), logs, modelId, bizEntityNumber);
        }
    }

    private void f7CallBack(ClosedCallBackEvent evt, boolean byrowkey) {
        // A cancelled selector clears the pending paste index.
        if (evt.getReturnData() == null) {
            this.getPageCache().remove("pasteindex");
            return;
        }
        Object result = evt.getReturnData();
        fillF7callBack(byrowkey, result);
    }

    private void fillF7callBack(boolean byrowkey, Object result) {
        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            // An empty selection is handled like a cancel.
            if (coll.size() == 0) {
                this.getPageCache().remove("pasteindex");
                return;
            }
        }
        List<String> numbers = this.dealExtCellF7CallBack(result, byrowkey);
        numbers.addAll(this.dealCellF7CallBack(result, byrowkey));
        if (updateenumindex != null) {
            PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), this.getSelectorStartRow(), this.getSelectorStartCol());
            if (ps != null) {
                FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
                this.controlFloatStyle(numbers, FloatLogicImpl.getRangeForF7Back(this.getSpreadModel(), this.getSpreadSelector(), result));
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), this.commands);
            }
        }
    }

    /**
     * The client returns the spread JSON by calling the method named in "invokemethod".
     * saveSpreadJsonAfterCalculate must stay public under that exact name.
     */
    public void invokeSaveSpreadJsonAfterCalculate() {
        Map<String, String> params = new HashMap<>(3);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "saveSpreadJsonAfterCalculate");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    public void saveSpreadJsonAfterCalculate(String json) {
        DynamicObject record = null;
        // The existing record is looked up only when it will be referenced. Otherwise null is
        // passed and saveReportRecord works without it.
        if (this.willBeReferenceReportRecord()) {
            Map<String, Long> filterMap = commonFilterMap();
            record = queryReportRecord(filterMap);
        }
        saveReportRecord(json, record);
        isCacheSpreadModel = true;
    }


    /**
     * @Description 显示公式取数结果的提示信息
     **/
    private void showCalculateTips(Object rdata) {
        // "0!0" means no rule succeeded or failed, so a plain tip replaces the confirm box with
        // the log link.
        if ("0!0".equals(String.valueOf(rdata))) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要进行公式取数的取数规则。", "AbstractMultiReportPlugin_159", "fi-bcm-formplugin", new Object[0]));
        } else {
            List<MessageBoxLink> msgLinkList = new ArrayList<>();
            MessageBoxLink msgLink = new MessageBoxLink();
            msgLink.setText(ResManager.loadKDString("点击此处", "AbstractMultiReportPlugin_160", "fi-bcm-formplugin", new Object[0]));
            msgLink.setValue("clickthis");
            msgLinkList.add(msgLink);
            String msg = setCollectTipMessage(rdata);
            this.getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait, new ConfirmCallBackListener("datacollectlog", this));
        }
    }

    /**
     * @Description 保存折算后各目标币种的报表
     **/
    private void invokeSaveConvertReportEvent(List<Pair<Long, String>> cvtPaths) {
        //排除源币种
        List<Long> convertIds = new ArrayList<>(cvtPaths.size() - 1);
        // Index 0 is the source currency and is skipped. For example, a path of 3 entries gives
        // the 2 ids from indexes 1 and 2. The path must not be empty, because an initial capacity
        // of -1 throws IllegalArgumentException.
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            convertIds.add(cvtPaths.get(i + 1).p1);
        }
        // The ids go through the page cache because actionSaveConvertReport may run later, from
        // the client callback, instead of in this call.
        getPageCache().put("convertIds", SerializationUtils.toJsonString(convertIds));
        //EC直接保存，否则先从前端获取spread json再保存
        if (isEC()) {
            this.actionSaveConvertReport(getCurrentTabModel().getSpreadJson());
        } else {
            Map<String, String> params = new HashMap<>(16);
            params.put("callback", "invokeAction");
            // Same callback mechanism: actionSaveConvertReport is reached by name from the client,
            // so renaming it breaks the non-EC save.
            params.put("invokemethod", "actionSaveConvertReport");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
        }
    }

    /**
     * Saves one report record per target currency held in the page cache. Existing records keep
     * their creator, create time and status. Missing records are created. Everything is saved in a
     * single call.
     */
    public void actionSaveConvertReport(String spreadJson) {
        String cas = getPageCache().get("convertIds");
        List<Long> convertIds = (List<Long>) SerializationUtils.fromJsonString(cas, List.class);
        List<DynamicObject> objs = new ArrayList<>(10);
        // isForConvert is true only while the target records are filled and saved, and is set back
        // to false after the save.
        isForConvert = true;
        for (long curid : convertIds) {
            Map<String, Long> filterMap = commonFilterMap();
            filterMap.put("bcm_currencymembertree", curid);
            DynamicObject record = queryReportRecord(filterMap);
            boolean isExists = true;
            String oldStatus = "";
            if (record == null) {
                isExists = false;
            } else {
                oldStatus = record.getString("reportstatus");
            }
            // An existing record is reloaded by its id as a full bcm_reportentity before filling.
            // A missing one starts as a new empty object.
            record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_reportentity");
            if (isExists) {
                record.set("creator", record.get("creator"));
                record.set("createtime", record.get("createtime"));
            }
            fillValue2Record(record, filterMap, isExists, spreadJson);
            // The status is written back after fillValue2Record, so whatever that call puts in
            // reportstatus is replaced by the previous status of an existing report.
            if (isExists) {
                record.set("reportstatus", oldStatus);
            }
            objs.add(record);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
        isForConvert = false;
    }

    /**
     * @Description 给采集模板设置提醒信息
     **/
    private String setCollectTipMessage(Object rdata) {
        // rdata must be "success!failure" with two integers, e.g. "3!1" gives 3 and 1. Any other
        // shape throws on parsing or indexing.
        int successSum = Integer.parseInt(String.valueOf(rdata).split("!")[0]);
        int failSum = Integer.parseInt(String.valueOf(rdata).split("!")[1]);
        String reportName = getTemplateModel().getName();
        // With "3!1" the third message is used. "0!0" never reaches here because showCalculateTips
        // handles it first. "#{0}" is passed as literal text and pairs with the single link built
        // in showCalculateTips.
        if (successSum == 0 && failSum != 0) {
            return String.format(ResManager.loadKDString("%1$s公式取数失败%2$s条,%3$s查看采集失败日志。", "AbstractMultiReportPlugin_161", "fi-bcm-formplugin", new Object[0]),
                    reportName, failSum, "#{0}");
        } else if (failSum == 0 && successSum != 0) {
            return String.format(ResManager.loadKDString("%s公式取数成功。", "AbstractMultiReportPlugin_164", "fi-bcm-formplugin", new Object[0]), reportName);
        } else {
            return String.format(ResManager.loadKDString("%1$s公式取数成功%2$s条、失败%3$s条,%4$s查看采集失败日志。", "AbstractMultiReportPlugin_165", "fi-bcm-formplugin", new Object[0])
                    , reportName, successSum, failSum, "#{0}");
        }
    }


}
