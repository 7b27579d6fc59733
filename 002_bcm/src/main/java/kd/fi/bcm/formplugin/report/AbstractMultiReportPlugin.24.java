package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.data.verify.VerifyResult;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {



    /**
     * 拆分数据处理，保存报表数据
     */
    public boolean saveData(String action, DynamicObject record) {
        String message = "";
        // 开启事务
        try (TXHandle tx = TX.required()) {
            try {
                // 按维度保存收起表格
                if (getTemplateModel().isSaveByDim()) {
                    getEffectiveSheet().shrinkSheetModel(false);
                }
                // 获取表格展示数据模型:SpreadModel
                SpreadManager sm = getSpreadModel();
                VerifyResult vr = null;
                // When the viewpoint range applies to the entity tree, members come from the
                // viewpoint supplier instead of the ordinary one.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
                if (isInner) {

                    OrgRelaMembSupplier s = getViewpointOrgRelaMembSupplier();
                    vr = MDDataHandleService.save(sm, this.getModelNumber(), (IRelaMembSupplier) s, getOrgTranECSupplier());
                } else {
                    vr = MDDataHandleService.save(sm, this.getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier());
                }
                // Verification messages are only shown as a tip. The save still continues and can
                // succeed.
                if (null != vr && !vr.isEmpty()) {
                    this.getView().showTipNotification(vr.toString());
                }
                EDFormulaUtil.calExtFormula(getModelNumber(), this.getSpreadModel());
                ExtDataHandleService service = new ExtDataHandleService();
                // The page cache holds the extended-data ids to delete as a JSON list. The entry
                // is removed only after a successful save, so after a rollback it is kept for the
                // next save.
                String str = getPageCache().get("delExts");
                if (!StringUtils.isEmpty(str)) {
                    service.setDelExtIds(SerializationUtils.fromJsonString(str, List.class));
                }
                service.saveExtData(sm, MemberReader.findModelSNumberById(this.getModelId()), getOrgRelaMembSupplier());
                getPageCache().remove("delExts");
                // Disabled extended models produce a warning message, but the rest of the save
                // still commits and the method returns true.
                if (!service.getMessage().isEmpty()) {
                    message = String.format(ResManager.loadKDString("%1$s\u62d3\u5c55\u6570\u636e\u533a\u57df\u6240\u5f15\u7528\u7684%2$s\u62d3\u5c55\u6570\u636e\u6a21\u578b\u5df2\u88ab\u7981\u7528\uff0c\u4e0d\u80fd\u8fdb\u884c\u6570\u636e\u4fee\u6539\u64cd\u4f5c\uff0c\u5176\u4ed6\u533a\u57df\u5185\u5bb9\u4fdd\u5b58\u6210\u529f\u3002", "AbstractMultiReportPlugin_830", "fi-bcm-formplugin", new Object[0]),
                            String.join("\u3001", service.getMessage().keySet()), String.join("\u3001", service.getMessage().values()));
                }
                updateCellValIsNotChangedState();
            } catch (KDBizException e) {
                tx.markRollback();
                this.getView().showTipNotification(e.getMessage());
                return false;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }

        }
        // The log is written only after the transaction closes without a business exception.
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
        writeLog(action, String.format(ResManager.loadKDString("%1$s %2$s %3$s\u62a5\u8868%4$s\u6210\u529f", "AbstractMultiReportPlugin_129", "fi-bcm-formplugin", new Object[0]), orgNumber, getTemplateModel().getNumber(), getTemplateModel().getName(), action));

        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
        } else if (getPageCache().get("afsa_cmp") == null) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s\u6210\u529f\u3002", "AbstractMultiReportPlugin_131", "fi-bcm-formplugin", new Object[0]), action));
        }
        return true;
    }


    /**
     * 判断当前报表的过滤维度中是否同时包含流程维和审计维，
     * 且流程、审计维成员与当前报表表单是否匹配
     *
     * @return 键值对：第一个值表示流程维和审计维是否均存在；第二个值表示成员与表单是否匹配
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = (SpreadManager) this.getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        // 默认情况下，流程维和审计维不都存在
        boolean dimInPageOrView = false;
        // 默认情况下，流程维和审计维度报表模板类型不匹配
        boolean bPmemberRight = false, aTmemberRight = false;
        String process = dimNumbers.get("Process");
        String auditTrail = dimNumbers.get("AuditTrail");
        // If either dimension is missing from the filters, both values stay false.
        if (process != null && auditTrail != null) {
            // 流程维和审计维均存在时才判断报表模板类型是否匹配
            dimInPageOrView = true;
            String formID = getView().getEntityId();
            boolean isCslReport = "bcm_cslreportprocess".equals(formID);
            boolean isCWPReport = "bcm_cwpportproces".equals(formID);
            // 判断维度匹配是否正确
            if ("EntityInput".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process)
                        || "CSTE".equals(process)
                        || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            } else if ("CWP".equals(auditTrail) && isCWPReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process)
                        || "ERAdj".equals(process)
                        || "CSTE".equals(process)
                        || "CS".equals(process)
                        || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            }
            // This is a separate if, not part of the else-if chain. The CWP audit trail on the
            // consolidated-report form accepts only the ERAdj and RAdj processes.
            if ("CWP".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("ERAdj".equals(process)
                        || "RAdj".equals(process)) {
                    bPmemberRight = true;
                }
            }
        }
        // The second value is true only when both the audit trail matches the form and the process
        // is in that pair's list. A matching audit trail alone is not enough.
        return Pair.onePair(dimInPageOrView, (bPmemberRight && aTmemberRight));
    }

    /**
     * 更新所有已打开标签页的报表状态
     *
     * @param from 更新前的预期状态
     * @param to   更新后的预期状态
     */
    private void allCompleteUpdateStatus(OperationResult operationResult, ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();//未保存的Tab页名称
        List<String> checkFailTabName = new ArrayList<>();//未通过校验的Tab页名称
        differSuccessOrFail(saveReportIds, notSaveTabName, checkFailTabName, from);
        // The status update and task synchronisation commit or roll back together. On failure,
        // only the message is rethrown, and tab states below are left unchanged.
        try (TXHandle tx = TX.required()) {
            try {
                ReportServiceHelper.updateReportStatus(to, saveReportIds.toArray());
                MyTaskStatusHelper.synchronizeTaskStatusForPK(saveReportIds.toArray(), false);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            // Report ids are normalised through toString to Long to match the saved list. Tabs
            // without a report id are skipped.
            if (e.getReportId() != null && saveReportIds.contains(Long.valueOf(e.getReportId().toString()))) {
                e.setReportListStatus(to.status());
                // 若执行的是编制完成按钮，更新状态的同时需要同步更新校验结果为2
                if (ReportStatusEnum.COMPLETE == to) {
                    e.setReportListInfo("checkresult", 2);
                }
            }
        });


        // The tab manager is cached after the statuses change so that the button state and the
        // page cache reflect the new statuses.
        cacherReportTabManager();
        initBtnState();
        String showmsg = null;
        // Only these four target statuses get a hint. Any other status leaves showmsg null.
        if (to == ReportStatusEnum.COMPLETE) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u5bf9\u72b6\u6001\u4e3a\u672a\u7f16\u5236\u3001\u7f16\u5236\u4e2d\u548c\u6253\u56de\u7684\u62a5\u8868\u6267\u884c\u7f16\u5236\u5b8c\u6210\u7684\u64cd\u4f5c\u3002", "AbstractMultiReportPlugin_132", "fi-bcm-formplugin", new Object[0]);
        } else if (to == ReportStatusEnum.WEAVING) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u5bf9\u72b6\u6001\u4e3a\u7f16\u5236\u5b8c\u6210\u7684\u62a5\u8868\u6267\u884c\u53d6\u6d88\u7f16\u5236\u5b8c\u6210\u7684\u64cd\u4f5c\u3002", "AbstractMultiReportPlugin_133", "fi-bcm-formplugin", new Object[0]);
        } else if (to == ReportStatusEnum.COMMIT) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u4e0a\u62a5\u7f16\u5236\u5b8c\u6210\u72b6\u6001\u7684\u62a5\u8868\u3002", "AbstractMultiReportPlugin_134", "fi-bcm-formplugin", new Object[0]);
        } else if (to == ReportStatusEnum.BACK) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u6253\u56de\u5df2\u4e0a\u62a5\u72b6\u6001\u7684\u62a5\u8868\u3002", "AbstractMultiReportPlugin_135", "fi-bcm-formplugin", new Object[0]);
        }
        String errmsg = null;
        // The error text is set only when at least one tab failed the check.
        if (!checkFailTabName.isEmpty()) {
            errmsg = ResManager.loadKDString(" :\u6821\u9a8c\u68c0\u67e5\u4e0d\u901a\u8fc7\uff0c\u4e0d\u80fd\u6267\u884c\u7f16\u5236\u5b8c\u6210\u64cd\u4f5c", "AbstractMultiReportPlugin_136", "fi-bcm-formplugin", new Object[0]);
        }

        ShowOperationMsgUtil.showOperationMsg(operationResult, saveReportIds, notSaveTabName, checkFailTabName, errmsg, showmsg, this.getView());
    }

    /**
     * 新增并保存不存在的报表记录
     */
    private void SaveNewReport(List<String> NotSaveTabName, List<Long> unsavereports, ReportStatusEnum status) {
        Map<String, Long> filterMap = commonFilterMap();//前端过滤值
        // Every tab whose name equals the listed name gets a record. A name shared by several tabs
        // creates one record per tab.
        for (String ss : NotSaveTabName) {
            getReportTabInfoManager().iterator().forEachRemaining(ee -> {
                if (ss.equals(ee.getTabName())) {
                    Object currency = null;
                    // A tab's own currency filter overrides the common filter value.
                    if (ee.containsFilterKey("bcm_currencymembertree")) {//取tab页自己的过滤值
                        currency = ee.getFilterVal("bcm_currencymembertree").get("id");
                    } else {
                        currency = filterMap.get("bcm_currencymembertree");
                    }
                    // The currency number and process come from the current report's parameters,
                    // not from the tab being saved.
                    Object cyNumber = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
                    Object process = getCurrentReportCommonParam("number").get(DimTypesEnum.PROCESS);
                    // 本位币或原币时，按组织转换出实际币种
                    if (CurrencyEnum.EC.getNumber().equals(cyNumber) || CurrencyEnum.DC.getNumber().equals(cyNumber)) {
                        cyNumber = CurrencyEnum.EC.getNumber();
                        Object orgId = filterMap.get("bcm_entitymembertree");
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), ((Long) orgId).longValue(), (String) process, (String) cyNumber, 0L, 0L);
                        QFilter numberFilter = new QFilter("number", "=", pair.p2);
                        QFilter modelFilter = new QFilter("model.id", "=", Long.valueOf(getModelId()));
                        DynamicObject cyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                                "id, name, number", new QFilter[]{numberFilter, modelFilter});
                        currency = cyDy.getLong("id");
                    }
                    // One template is passed per call, so each tab is saved as its own record.
                    List<Long> templates = new ArrayList<>(10);
                    templates.add(Long.valueOf(ee.getTemplateId().toString()));
                    List<Long> saveid = ReportRecordUtil.batchSaveNewReportRecords(templates, getModelId(), currency
                            , filterMap.get("bcm_entitymembertree"), filterMap.get("bcm_scenemembertree"),
                            filterMap.get("bcm_fymembertree"), filterMap.get("bcm_periodmembertree")
                            , status, isCsl());
                    // The new ids are accumulated into the caller's list.
                    unsavereports.addAll(saveid);
                }
            });
        }

    }

    protected BizRuleExecParam getBizRuleExecParam() {
        return this.getBizRuleExecParam(null);
    }

    protected BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(this.getModelNumber());
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        Object currency = map.get(DimTypesEnum.CURRENCY);
        Object orgId = idMap.get(DimTypesEnum.ENTITY);
        // A null process means "use the process on the current spread filter". Callers pass a
        // member number only to force a specific process.
        if (process == null) {
            process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        }
        boolean isADJCanEdit = false;
        String atNum = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        List<String> adjNums = DimensionServiceHelper.getAdjATMember(this.getModelId());
        isADJCanEdit = !StringUtils.isEmpty(atNum) && adjNums.contains(atNum);
        // An empty process from both the argument and the spread filter yields null.
        if (!StringUtils.isNotEmpty(process)) {
            return null;
        } else {
            // Only EIRpt, ERAdj, ERpt, CSTE, IRpt, RAdj and Rpt produce a param. Any other process
            // returns null, and callers treat that as "run no rules".
            if (process.equals("EIRpt") || process.equals("ERAdj") || process.equals("ERpt") || process.equals("CSTE") || process.equals("RAdj") && isADJCanEdit || process.equals("IRpt") || process.equals("RAdj") || process.equals("Rpt")) {
                p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, (MemberReader.findMemberByNumber(this.getModelNumber(), PresetConstant.PROCESS_DIM, process)).getId(), process);
                // The currency is translated by entity and process. Both maps are overwritten with
                // the result before the currency pair is added, so the param carries the
                // translated currency, not the filter's.
                Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), (Long)orgId, process, currency.toString(), 0L, 0L);
                IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), (String)OrgAndCurbyOrgId.p2);
                map.put(DimTypesEnum.CURRENCY, OrgAndCurbyOrgId.p2);
                idMap.put(DimTypesEnum.CURRENCY, currencyNode.getId());
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, (Long)orgId, ((Object)map.get(DimTypesEnum.ENTITY)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, (Long)idMap.get(DimTypesEnum.YEAR), ((Object)map.get(DimTypesEnum.YEAR)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, (Long)idMap.get(DimTypesEnum.PERIOD), ((Object)map.get(DimTypesEnum.PERIOD)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, (Long)idMap.get(DimTypesEnum.SCENARIO), ((Object)map.get(DimTypesEnum.SCENARIO)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, (Long)idMap.get(DimTypesEnum.CURRENCY), ((Object)map.get(DimTypesEnum.CURRENCY)).toString());
                return p;
            } else {
                return null;
            }
        }
    }

    /**
     * 打开执行业务规则
     */
    protected void execBizRuleWhenOpen() {
        // Rules are skipped entirely when rule execution is off, when the report is committed, or
        // when no param can be built.
        if (!this.willExecuteBizRule()) {
            return;
        }
        // 打开报表执行业务规则,[已上报]不执行业务规则
        if (this.isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = this.getBizRuleExecParam();
        if (param == null) {
            return;
        }
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        String processNumber = (String)processMemberPair.p2;
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId((Long)idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        // The two conditions split opening into three paths. If the process is EIRpt, ERAdj or
        // ERpt and the rule currency equals the entity's currency, rules run for EIRpt and then
        // ERAdj. If the process is IRpt, RAdj or Rpt and the currencies differ, rules run for IRpt
        // and then RAdj. Every other case runs once with the param built above. For example,
        // process ERpt with matching currencies never runs rules under ERpt itself.
        if (!processNumber.equals("EIRpt") && !processNumber.equals("ERAdj") && !processNumber.equals("ERpt") || !((String)currencyMemberPair.p2).equals(currencyDynaObj.getString("number"))) {
            if (!processNumber.equals("IRpt") && !processNumber.equals("RAdj") && !processNumber.equals("Rpt") || ((String)currencyMemberPair.p2).equals(currencyDynaObj.getString("number"))) {
                BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
            } else {
                log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
                // Each run rebuilds the param with the process forced, so the second run does not
                // reuse the first run's param. IRpt always runs before RAdj.
                param = this.getBizRuleExecParam("IRpt");
                log.info("Report_Open, IRpt exec start");
                BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                log.info("Report_Open, IRpt exec end");
                param = this.getBizRuleExecParam("RAdj");
                log.info("Report_Open, RAdj exec start");
                BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                log.info("Report_Open, RAdj exec end");
            }
        } else {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            // EIRpt always runs before ERAdj, each with a freshly built param.
            param = this.getBizRuleExecParam("EIRpt");
            log.info("Report_Open, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
            log.info("Report_Open, EIRpt exec end");
            param = this.getBizRuleExecParam("ERAdj");
            log.info("Report_Open, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
            log.info("Report_Open, ERAdj exec end");
        }
    }

    /**
     * Only the committed status suppresses rules on open. Every other status, including returned,
     * still runs them.
     */
    protected boolean isCommitNotExcuteRule() {
        return this.getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status());
    }

}
