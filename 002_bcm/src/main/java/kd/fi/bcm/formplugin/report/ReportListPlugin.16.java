package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList {
    private static final String entity = "entity";
    private static final Set<String> dimKeys = Sets.newHashSet(new String[]{"scenario", "year", "period", "currency", "entity"});
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

    //结转
    private void executeCopyHis(int type) {
        DynamicObject obj = getSelectedEntity();
        Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
        Pair<Long, String> modelPair = getPair("model");
        Pair<Long, String> scenePair = getPair("scenario");
        Pair<Long, String> yearPair = getPair("year");
        Pair<Long, String> periodPair = getPair("period");
        Pair<Long, String> currencyPair = getPair("currency");

        // The set starts with every exchange-rate member of the model that is valid in the chosen
        // year and period. The single-org or subtree numbers are added on top of that.
        Set<String> entities = new HashSet<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getPair("model").p1);
        qf.add("isexchangerate", "=", "1");
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", qf.toArray());
        EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1);
        dcs.forEach(e -> entities.add(e.getString("number")));
        // A type of 1 carries only the selected org; any other value carries its whole subtree,
        // matched by long number prefix.
        if (type == 1) {//单组织
            entities.add(entityPair.p2);
        } else {
            DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(), "bcm_entitymembertree");
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", new QFilter[]{new QFilter("longnumber", "like", org.getString("longnumber") + "%"), new QFilter("model", "=", getPair("model").p1)});
            EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1);
            result.forEach(e -> {
                entities.add(e.getString("number"));
                // Besides each member's own number, a "parent_child" key is added for every member
                // of the subtree, so virtual merge nodes under each parent are carried too.
                entities.add(e.getString("parent.number") + "_" + e.getString("number"));//虚拟合并
            });
        }
        OperationResult operationResult = new OperationResult();
        Set<Long> templateids = new HashSet<>(10);
        qf.clear();
        qf.add("id", "in", getSelectedPks());
        // The bill count is the number of selected rows, not the number of reports found, so the
        // result summary counts skipped rows as well.
        operationResult.setBillCount(getSelectedPks().length);
        QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray()).forEach(e -> templateids.add(e.getLong("template")));
        qf.clear();
        qf.add("template.id", "in", templateids);
        qf.and("entity.number", "in", entities);
        qf.add("model", "=", modelPair.p1);
        qf.and("fyear", "=", yearPair.p1);
        qf.and("scene", "=", scenePair.p1);
        qf.and("period", "=", periodPair.p1);
        // EC、DC 币种时不按币种过滤
        if(! "EC".equals(currencyPair.p2) && ! "DC".equals(currencyPair.p2))
            qf.and("currency", "=", currencyPair.p1);
        // Only reports that are complete or committed are fetched. Each one becomes an error entry
        // and marks its org as confirmed, so it is excluded from the carry below.
        qf.and("reportstatus", "in", new String[] {ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "id, template,template.name,template.id,entity.number, reportstatus", qf.toArray());
        DynamicObjectCollection error = new DynamicObjectCollection();
        col.forEach(e -> {
            if(e.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status()) || e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。",
                        "ReportRecordHelper_5", "fi-bcm-business")
                        , e.getString("template.name")));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error.add(e);
            }});
        qf.clear();
        Set<String> changetypes = new HashSet<>();
        qf.add("model", "=", modelPair.p1);
        qf.add("ismerge", "=", false);
        qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray()).forEach(e -> changetypes.add(e.getString("number")));
        // With no non-merge change type that has a data source in the model, nothing is carried,
        // but the selected-row count and the error messages are still shown.
        if(changetypes.size() > 0) {
            Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
            col.forEach(e -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(e.getLong("template"));
                if (confirmedOrgs == null) {
                    confirmedOrgs = new HashSet<>();
                    confirmedOrgsMap.put(e.getLong("template"), confirmedOrgs);
                }
                confirmedOrgs.add(e.getString("entity.number"));
            });
            templateids.forEach(templateid -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
                Set<String> orgs = new HashSet<>();
                entities.forEach(entity -> {
                    // An entity is carried only if its number does not end with the number of any
                    // org whose report for this template is already complete or committed. This
                    // drops both the plain "C" and the virtual "P_C" key when "C" is confirmed.
                    if((confirmedOrgs == null || ! confirmedOrgs.stream().anyMatch(org -> entity.endsWith(org)))) orgs.add(entity);
                });
                if(orgs.size() > 0) {
                    carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair, periodPair, currencyPair, changetypes, orgs);
                }
            });
        }
        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error.size());
        HashMap<String, ArrayList<Object>> map = null;
        // The carry has already run and its messages are shown, so a failure while writing logs is
        // only logged.
        try {
            map = getlogMessageMap();
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                String orgName = (String) value.get(0);
                String number = (String) value.get(2);
                String name = (String) value.get(3);
                writeLog(ResManager.loadKDString("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s %3$s,获取上年同期数成功", "ReportListPlugin_71", "fi-bcm-formplugin"), orgName, number, name));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair, Pair<Long, String> scenePair,
                                 Pair<Long, String> yearPair, Pair<Long, String> periodPair, Pair<Long, String> currencyPair, Set<String> changetypes, Set<String> orgs) {
        Set<String> accounts = new HashSet<>(16);
        Set<String> cts = new HashSet<>(16);
        TemplateModel templateModel = TemplateUtil.getTempModel(templateid);
        List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateid), TemplateUtil.getTempModel(templateid), new String[] {DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
        scope.forEach(e -> {
            // Only sheet areas that hold at least one of the model's carry change types contribute
            // their accounts and change types.
            if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
            }
        });
        // Change types are narrowed to the carry set, but accounts are not: every account from a
        // qualifying area stays in scope.
        cts.removeIf(e -> changetypes.stream().noneMatch(e::equals));
        // 折算币别时按模板的流程成员换算币别
        Pair<Long, String> processedCurrencyPair = null;
        // For a translated currency, the target currency comes from the template's process member.
        // "EIRpt" is used when the template's view point has no process dimension.
        if(CurrencyTool.isTransCurrency(currencyPair.p2)) {
            String process = null;
            for(ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
                if(DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
                    process = viewPointDimensionEntry.getMember().getNumber();
                    break;
                }
            }
            if(process == null) {
                process = "EIRpt";
            }
            Pair<String, String> transCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), entityPair.p1, process, currencyPair.p2, 0L, 0L);
            // The translated pair carries only a currency number; its id is null.
            processedCurrencyPair = Pair.onePair(null, transCurrencyPair.p2);
        } else {
            processedCurrencyPair = currencyPair;
        }
        // The carry runs only when at least one change type is left after filtering.
        if (! cts.isEmpty())
            CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, processedCurrencyPair, orgs, accounts, cts));
    }

    private Pair<Long, String> getPair(String field) {
        DynamicObject obj = ((DynamicObject) getModel().getValue(field));
        // Every header filter read through here is required. A missing one stops the action before
        // any query runs.
        if(obj == null)
            throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。", "ReportListPlugin_49", "fi-bcm-formplugin" , new Object[0]));
        return Pair.onePair(obj.getLong("id"), obj.getString("number"));
    }

    private String getModelNumber(){
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(getModelId()), "bcm_model");
        return model.getString("number");
    }

    /**
     * Year, period and currency come from the page header; entity, model and template come from
     * the given row. If several records match, the first id is returned. 0L means no record
     * exists.
     */
    private Long getNoFinanaialPK(DynamicObject template){

        // 按年、期间、币种、组织、体系、模板查询
        DynamicObject dobyear = (DynamicObject)(getModel().getDataEntity()).getDynamicObject("year");
        DynamicObject dobperiod = (DynamicObject)(getModel().getDataEntity()).getDynamicObject("period");
        DynamicObject dobcurrency = (DynamicObject)(getModel().getDataEntity()).getDynamicObject("currency");
        Long entityid = template.getLong("entity.id");
        Long modelid = template.getLong("model.id");
        Long templateid = template.getLong("template.id");
        QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
        QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
        QFilter qf3 = new QFilter("currency", "=", dobcurrency.getLong("id"));
        QFilter qf4 = new QFilter("entity", "=", entityid);
        QFilter qf5 = new QFilter("model", "=", modelid);
        QFilter qf6 = new QFilter("template", "=", templateid);
        DynamicObjectCollection dyob = QueryServiceHelper.query(
                "bcm_nofinancialentity", "id", new QFilter[] { qf1, qf2, qf3,qf4 ,qf5, qf6 });
        if((dyob!=null)&&(dyob.size()>0)){
            return dyob.get(0).getLong("id");
        }
        return 0L;
    }


    /**
     * Builds a JSON key from the header's scenario, year, period and currency ids plus the row's
     * entity id. The model id is stored as a string, not a number.
     */
    private String getDimensionPK(DynamicObject template){
        List<String> dimKeys = Lists.newArrayList("scenario", "year", "period","currency");
        JSONObject dimInfoMap = new JSONObject();
        for (String key : dimKeys) {
            DynamicObject dimObj = (DynamicObject)(getModel().getDataEntity()).getDynamicObject(key);
            dimInfoMap.put(key, dimObj.getLong("id"));
        }
        dimInfoMap.put("entity", template.getLong("entity.id"));
        dimInfoMap.put("model", template.getString("model.id"));
        return dimInfoMap.toJSONString();
    }

    /**
     * Returns null when nothing is cached as selected. The "select a row first" tip is shown only
     * if isCanNoSelect is true.
     */
    private DynamicObject[] getSelectTemplates(boolean isCanNoSelect){
        if (getPageCache().get("PKS") != null) {
            Object[] PKS = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            if (PKS != null && PKS.length != 0) {
                QFilter filter = new QFilter("id", "in", PKS);
                BillList billList = this.getControl("billlistap");
                DynamicObject[] dynamicObjects = (DynamicObject[])QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(), new QFilter[]{filter}).toArray(new DynamicObject[0]);
                // In the cycle-table view with CT status shown, the selection is replaced by the
                // reports generated for the selected rows' cycle tables. Otherwise an empty list
                // comes back and the original rows are returned.
                List<DynamicObject> objectList = ctTransformReport(dynamicObjects);
                if (objectList != null && !objectList.isEmpty()) {
                    List<Long> pkList = new ArrayList(objectList.size());
                    objectList.forEach(dyo -> {
                        pkList.add(dyo.getLong("id"));
                    });
                    // The same selector is used as for the first query, so callers get rows of one
                    // shape either way.
                    return (DynamicObject[])QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(), (new QFilter("id", "in", pkList)).toArray()).toArray(new DynamicObject[0]);
                }
                return dynamicObjects;
            }
        }
        if (isCanNoSelect) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。",
                    "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
        return null;
    }

    /**
     * Returns null for empty input and an empty list when the cycle-table view or its CT status is
     * off; callers must treat both as "no transformation".
     */
    private List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length != 0) {
            List<DynamicObject> dynamicObjectList = new ArrayList(10);
            if (!this.isCycleTablesView() || !this.isShowCTStatus()) {
                return dynamicObjectList;
            } else {
                Set<Long> selectTemplateIdSet = new HashSet(dynamicObjects.length);
                Set<Long> orgrange = new HashSet(dynamicObjects.length);

                for (DynamicObject dynamicObject : dynamicObjects) {
                    orgrange.add(dynamicObject.getLong("entity.id"));
                    selectTemplateIdSet.addAll(this.getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")));
                }

                // The report list is built from every template reachable through the selected
                // cycle tables, limited to the selected rows' entities.
                dynamicObjectList = this.updateReportList(this.createReportList(this.getF7id((HashMap) null), selectTemplateIdSet, orgrange), false);
                return dynamicObjectList;
            }
        } else {
            return null;
        }
    }

    private String getSelector() {
        String selectFiled = "id,template.id,template.number,template.name,report.id,report.template.number,model.number,model.id,reportstatus,model.reporttype,entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,template.isfintemplate,template.isoldtemplate,scene.id,fyear.id,period.id,currency.id,currency.number,checkresult,cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
        return selectFiled;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The description column opens only the description dialog and skips the data-source
        // check.
        if ("description".equals(args.getFieldName())){
            this.ShowDescription();
            args.setCancel(true);
            return;
        }
        // The model's data source must be reachable before any report page opens; otherwise the
        // click fails with an error.
        if (!OlapServiceHelper.checkConnection(getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。",
                    "ReportListPlugin_124", "fi-bcm-formplugin", new Object[0]));
        }
        openMultTabReportProcessPage(getSelectTemplates(true));
        // Cancelling stops the list's default open from running after the report pages are opened
        // here.
        args.setCancel(true);
        BillList billlistap = this.getControl("billlistap");
        billlistap.clearSelection();
        HashMap<String, ArrayList<Object>> map = getlogMessageMap();
        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            ArrayList<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String name = (String) value.get(2);
            // Rows without an org name are not written to the success log.
            if (orgName != null)
                writeSuccessLog(ResManager.loadKDString("查看", "ReportListPlugin_75", "fi-bcm-formplugin"), String.format(ResManager.loadKDString(
                        "%1$s %2$s %3$s,查看成功", "ReportListPlugin_76", "fi-bcm-formplugin"), orgName, number, name));
        }
    }

    private void ShowDescription() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_showdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // The description form gets the clicked row's key; the current row, not the
        // multi-selection, decides what is shown.
        formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
        String entityId = getView().getEntityId();
        formShowParameter.setCustomParam("entityId", entityId);
        DynamicObject currency = (DynamicObject)(getModel().getValue("currency"));
        // The currency object is passed as Base64 text, since custom parameters carry plain values
        // to the other form.
        formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
        DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
        boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
        boolean isSubmit = checkMCStatus();
        // The description is treated as committed if either the record's status is COMMIT or
        // checkMCStatus reports it as submitted.
        formShowParameter.setCustomParam("isCommit",reportstatus||isSubmit);
        getView().showForm(formShowParameter);
    }
}
