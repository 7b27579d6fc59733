package kd.fi.bcm.formplugin.report;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener{
    private Map<String, Map<String, Map<String, String>>> result = new HashMap(8);


    /**
     * 回写报表状态（打回）
     * @param itemkey 操作的按钮key
     * @param data 描述data
     */
    private void actionBackReport(String itemkey, Map<String, String> data) {

        // Year, period and scenario come from the form field when the form has one. Otherwise the
        // id is taken from the command filter, which must then hold an entry for that key, and the
        // object is loaded from cache.
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy;
        if(properties.containsKey("bcm_fymembertree")){
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");

        }
        DynamicObject periodDy;
        if(properties.containsKey("bcm_periodmembertree")){
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");

        }
        DynamicObject scenarioDy;
        if(properties.containsKey("bcm_scenemembertree")){
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");

        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // The entity id must already be a Long for the cast. Year and period ids go through
        // toString, so any numeric type that prints as digits parses.
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        // Bundles entity and template id, number and name, plus the entity's isleaf flag, for the
        // status verifiers.
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        /***
         * 判断当前报表是否允许被打回
         */

        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            }else {
                // The first verification passes true and no cycle table name. The second call
                // below passes false with the name to word the cycle table warning.
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = (String) this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            // Back is refused while a related cycle table report is committed or complete.
            DynamicObject dynamicObject = checkCycleTableStatus(record, Arrays.asList(ReportStatusEnum.COMMIT.status(), ReportStatusEnum.COMPLETE.status()));
            if(dynamicObject != null){
                // This call passes false and the cycle table name so the returned warning names
                // that table. Its result is shown even if it is empty.
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                        scenarioDy, yearDy, periodDy, currencyDy, false, dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = (String) this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };

        executeUpdateStatus(p, ReportStatusEnum.BACK, itemkey, data);
    }

    


    /**
     * 回写 编制中
     * @param itemkey 操作的按钮key
     * @param data 描述data
     */
    private void actionWeavingReport(String itemkey, Map<String, String> data) {

        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy;
        if(properties.containsKey("bcm_fymembertree")){
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");

        }
        DynamicObject periodDy;
        if(properties.containsKey("bcm_periodmembertree")){
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");

        }
        DynamicObject scenarioDy;
        if(properties.containsKey("bcm_scenemembertree")){
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");

        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        /***
         * 判断当前报表是否允许变成编制中
         */

        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else {

                // A COMPLETE report skips the cancel verification. Its move back to weaving is
                // blocked only by a completed cycle table below.
                if(!ReportStatusEnum.COMPLETE.status()
                        .equals(record.getString("reportstatus"))){
                    //取消编制
                    warning =  ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                            scenarioDy, yearDy, periodDy, currencyDy, true, null);
                }

            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = (String) this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            // Only a completed cycle table blocks weaving. A committed one does not, unlike the
            // back check.
            DynamicObject dynamicObject = checkCycleTableStatus(record, Collections.singletonList(ReportStatusEnum.COMPLETE.status()));
            if(dynamicObject != null){
                warning =  ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                        scenarioDy, yearDy, periodDy, currencyDy, false, dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = (String) this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            return true;
        };


        executeUpdateStatus(p, ReportStatusEnum.WEAVING, itemkey, data);


    }

    /**
     * Finds a cycle table report in the same model, entity, scenario, year, period and currency
     * that includes this report's template and whose status is in values. The first match, or
     * null, is returned.
     */
    private DynamicObject checkCycleTableStatus(DynamicObject record, List<String> values) {
        // The dimensions are re-read from bcm_reportentity by the record id. If that row is
        // missing, null is returned and the caller treats it as no blocking cycle table.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_reportentity", "entity,scene,fyear,period,template,currency",
                new QFilter("id", "=", record.getLong("id")).toArray());
        if(dynamicObject == null)
            return null;
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("entity", "=", dynamicObject.getLong("entity"));
        qFilter.and("scene", "=", dynamicObject.getLong("scene"));
        qFilter.and("fyear", "=", dynamicObject.getLong("fyear"));
        qFilter.and("period", "=", dynamicObject.getLong("period"));
        qFilter.and("currency", "=", dynamicObject.getLong("currency"));
        qFilter.and("report_entry.template.id", "in", Collections.singletonList(dynamicObject.getLong("template")));
        qFilter.and("cycletabstatus", "in", values);
        return QueryServiceHelper.queryOne("bcm_cycletablereport", "id,cycletable,cycletable.name", qFilter.toArray());
    }


    /**
     * 执行编制完成操作
     *
     * @param itemkey 按钮key
     * @param data 描述data
     */
    protected void actionCompleteReport(String itemkey, Map<String, String> data) {
        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else if (!(ReportStatusEnum.UNWEAVE.status().equals(record.getString("reportstatus")) || ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) || ReportStatusEnum.BACK.status().equals(record.getString("reportstatus")))) {
                warning = ResManager.loadKDString("只可对状态为未编制、编制中和打回的报表执行编制完成的操作。", "AbstractMultiReportPlugin_110", "fi-bcm-formplugin", new Object[0]);
            } else if (CheckResultenum.FAIL == this.actionCheckUpChk(false)) {
                warning = ResManager.loadKDString("由于校验检查不通过，不能执行编制完成操作。", "AbstractMultiReportPlugin_111", "fi-bcm-formplugin", new Object[0]);
            } else if (this.checkECSubmitStatus()) {
                warning = ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不能执行编制完成操作。", "AbstractMultiReportPlugin_112", "fi-bcm-formplugin", new Object[0]);
            } else if(this.checkIsExcute()) {
                throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不能执行编制完成操作。", "AbstractMultiReportPlugin_836", "fi-bcm-formplugin",
                        new Object[0]));
            }

            if (StringUtils.isNotEmpty(warning)) {
                String opName = (String) this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                this.getView().showTipNotification(warning);
                return false;
            }
            return true;
        };
        executeUpdateStatus(p, ReportStatusEnum.COMPLETE, itemkey, data);
    }

    /**
     * 执行上报操作
     *
     * @param itemkey 按钮key
     * @param data 描述data
     */
    protected void actionCommitReport(String itemkey, Map<String, String> data) {

        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy;
        if(properties.containsKey("bcm_fymembertree")){
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");

        }
        DynamicObject periodDy;
        if(properties.containsKey("bcm_periodmembertree")){
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");

        }
        DynamicObject scenarioDy;
        if(properties.containsKey("bcm_scenemembertree")){
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");

        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。","AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else {
                // Submit has no cycle table check. Only the service-side verification decides.
                warning = ReportServiceHelper.verifySubmitStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                        scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = (String) this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };

        executeUpdateStatus(p, ReportStatusEnum.COMMIT, itemkey, data);


    }

    private Map<String, Object> getMap(Map<DimTypesEnum, Object> idMap, String entityNumber, Long templateId, String templateNumber) {
        Map<String, Object> temp = new HashMap<>(4);
        temp.put("entity.id", idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.number", entityNumber);
        temp.put("template.id", templateId);
        temp.put("template.number", templateNumber);
        temp.put("template.name", getTemplateModel().getName());
        // The org member is looked up by entity id to read isleaf. A missing member would fail on
        // the next line.
        DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.isleaf", dynamicObject.getBoolean("isleaf"));
        return temp;
    }

    /**
     * 统一的报表状态修改入口
     * @param verifyOperate 具体操作的前验证
     * @param reportStatusEnum 更新成功的状态
     * @param itemkey 操作的按钮key
     * @param data 描述data
     */
    private void executeUpdateStatus(Predicate<DynamicObject> verifyOperate,
                                     ReportStatusEnum reportStatusEnum, String itemkey, Map<String, String> data) {

        String tasktype = (String)getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);

        // The predicate runs before any write. On false it has already shown its own tip and
        // written the fail log, so this method just returns. All four predicates in this class
        // reject a null record.
        if (!verifyOperate.test(record)) {
            return;
        }

        // Status, descriptions and task sync share one transaction. Any Throwable marks it for
        // rollback and is rethrown as a KDBizException carrying only the message, so the local
        // record and tab state below are left untouched.
        try(TXHandle tx = TX.required()){
            try {
                if (record != null) {
                    ReportServiceHelper.updateReportStatus(reportStatusEnum, new Object[] {record.get("id")});
                    // Descriptions are stored only for the commit and back buttons, and only when
                    // data is non-null. Complete and weaving never write them.
                    if ((itemkey.equals("btn_commit") || itemkey.equals("btn_back")) && data != null) {
                        ReportServiceHelper.updateDescription(new Object[] {record.get("id")}, data);
                        ReportServiceHelper.saveDescriptionData(this.getModelId(), new Object[] {record.get("id")}, data, itemkey);
                    }
                }

                // For the BGM application the EB task status is updated. Every other application
                // synchronizes the task status from the record.
                if (ModelUtil.queryApp(this.getView()).appnum.equals(ApplicationTypeEnum.BGM.appnum)) {
                    this.updateEbTaskStatus(record, reportStatusEnum);
                } else {
                    MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] {record}, false);
                }
            } catch (Throwable e){
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // The in-memory record, tab status and buttons are updated only after the transaction
        // closes without an exception, so the page never shows a status that was rolled back.
        if (record != null) {
            record.set("reportstatus", reportStatusEnum.status());
        }

        this.getCurrentReportTabInfo().setReportListStatus(reportStatusEnum.status());
        this.cacherReportTabManager();
        this.execBtnDisplayStrategy(record);


        String opName = (String)this.getPageCache().get("opName");
        String result = (String)this.getPageCache().get("chkresult");
        // "REMIND" in chkresult means a weak check failed but the operation still went through. A
        // tip and a check log replace the success message and the report-list success log. The key
        // is then removed so the next operation reports normally.
        if (result != null && result.equals("REMIND")) {
            this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190", "fi-bcm-formplugin", new Object[0]));
            OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]), this.getModelId());
            this.removeCache("chkresult");
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AbstractMultiReportPlugin_90", "fi-bcm-formplugin", new Object[0]));
            this.writeReportListOpLog(opName, ResultStatusEnum.SUCCESS.getName());
        }
    }


    protected void refreshCell() {
        // Reloads the spread cells, which discards unsaved edits in the grid.
        new ReportDataRefleshService().reflesh(getSpreadModel(), this.getModelNumber(), getOrgRelaMembSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier());
    }

    protected void refresh() {
        // With unsaved changes the report is not reloaded directly. Either the edits are reverted
        // or the user is asked to save.
        if (this.isModified()) {
            // When parameter CM012 is on and the period cannot be saved, the cells are reloaded
            // from stored data instead of prompting, since the edits could not be kept.
            if(ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && this.checkPeriodCanNotSave()){
                this.refreshCell();
                this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                        "AbstractMultiReportPlugin_52", "fi-bcm-formplugin",
                        new Object[0]));
                return;
            }
            // Under read-only org versioning nothing happens, so the edits stay on screen unsaved.
            if(!isReadOnlyByOrgVersioning()){
                // The answer arrives through the "change_confirm" callback.
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                        "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
            }
        } else {
            // Business rules run on reload only when the page is not in view mode.
            if(!this.isView()){
                this.execBizRuleWhenOpen();
            }

            this.refreshReport();
            this.changeDataUnitDisplay();
            this.updateClientSpreadValues();
        }
    }
}
