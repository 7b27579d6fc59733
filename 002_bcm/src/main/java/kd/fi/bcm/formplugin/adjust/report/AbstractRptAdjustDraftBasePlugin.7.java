package kd.fi.bcm.formplugin.adjust.report;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    /**
     * Saves the adjustment header and its data rows in one transaction, then runs the
     * reconciliation check, which can turn a commit into a plain save.
     */
    public void actionSave(String spreadJson) {
        // Read before the status is overwritten from the page cache below; createLink compares
        // against it.
        String oldStatus = getAdjustModel().getStatus();
        // 页面缓存
        IPageCache pageCache = this.getPageCache();
        // 调整记录实体
        AdjustModel model = getAdjustModel();
        boolean isNewAdd = Boolean.FALSE;

        // 新增调整记录
        Long adjustid = null;
        // 已经保存过调整记录
        if (model.getId() != 0) {
            adjustid = model.getId();
        } else {
            adjustid = GlobalIdUtil.genGlobalLongId();
            isNewAdd = Boolean.TRUE;
        }
        // 拼接主键ID
        model.setId(adjustid);

        // 调整数据实体
        DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");

        // 拼接数据表外键
        model.setModelId(((DynamicObject) getModel().getValue("model")).getLong("id"));
        datetmp.set("model", model.getModelId());
        datetmp.set("adjust", adjustid);

        String opentype = (String) this.getFormCustomParam("opentype");
        AdjustTypeEnum  type = AdjustTypeEnum.getAdjustTypeByVal(opentype);

        // 拼接数据和维度
        for (CommDimensionEntry com : model.getCommDimensionEntries()) {
            // Any common dimension without a member stops the save. Without an entity the message
            // asks for a consolidation node, except on the RPT open type.
            if (com.getMember() == null) {
                if(getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
                    getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点","AbstractRptAdjustDraftBasePlugin_60",
                            "fi-bcm-formplugin",new Object[0]));
                }else {
                    getErrorCatcher().collectMsg(-1, String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName(),
                            ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
                }
                getErrorCatcher().throwError();
                return;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                model.setYearId(com.getMember().getId());
                datetmp.set("year", model.getYearId());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                model.setPeriodId(com.getMember().getId());
                datetmp.set("period", model.getPeriodId());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
                model.setScenarioId(com.getMember().getId());
                datetmp.set("scenario", model.getScenarioId());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                model.setAudittrail(com.getMember().getId());
                datetmp.set("audittrail", model.getAudittrail());
                continue;
            }
            if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                // Process is kept as the member number on the model but as the member id in the
                // data row.
                model.setProcess(com.getMember().getNumber());
                datetmp.set("process", com.getMember().getId());
                continue;
            }

            if (com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
                continue;
            }

            // User-defined dimensions map to a field name resolved per model. All other dimensions
            // use the lower-cased dimension number as the field.
            if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                String field = this.getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
                datetmp.set(field, com.getMember().getId());
                continue;
            }
            datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
        }

        // 拼接模型属性
        model.setNumber(getModel().getValue("number").toString());
        model.setName(getModel().getValue("name").toString());
        model.setBalancetype(Integer.parseInt(getModel().getValue("balancetype").toString()));
        model.setJournaltype(Integer.parseInt(getModel().getValue("journaltype").toString()));
        model.setInputMode(getModel().getValue("inputmode").toString());
        model.setDescription(getModel().getValue("description").toString());
        RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
        model.setStatus(saveStatus.status());
        // Committing does not overwrite the last modifier or modify time.
        if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
            model.setModifierId(getUserId());
            model.setModifyTime(getCurrentSysTime());
        }
        // The check status is reset on every save; the check result is written back only after the
        // transaction.
        model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        model.setIsContinuous("");
        // An empty link-create type falls back to automatic creation.
        String linkcreatetype = null == getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : getValue("linkcreatetype").toString();
        model.setLinkCreateType(linkcreatetype);

        model.setBussnesstype(getModel().getValue("bussnesstype").toString());
        model.setUpdatecycle(getModel().getValue("updatecycle").toString());

        // 调整记录“录入方式”取界面当前值
        model.setEntrySource((String) getModel().getValue("entrysource"));

        // 调整数据
        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {
            datalist = getData2Save(datetmp);
        } else {
            List<DimMember> multipleCurrency = this.getMultipleCurrency(false);
            Map<String, Integer> muitlCurrencyIndexMap = this.getMuitlCurrencyIndexMap();
            datalist = getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        }

        // 如果是联动调整不保存
        if (!this.isLinkPage()) {
            model.setData(this.getSpreadModelSerial());
            model.setSpreadJson(spreadJson);
        }

        // 清空分录主键，保存时重新生成
        model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
        model.getCommDimensionEntries().forEach(p -> p.setId(0L));

        // 拼接调整记录实体主键
        DynamicObject t = model.genDynamicObject();
        t.set("id", adjustid);

        //拷贝过来的调整记录，保存时拷贝保存原调整记录的分录信息、分录来源  扩展、扩展来源
        DynamicObject adjust=null;
        // A failed load is treated the same as no stored record, and the save proceeds as for a
        // new one.
        try{
            adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
        }catch (Exception e){
            adjust = null;
        }

        // Errors collected while building the data leave the record as a temporary save, refresh
        // the form and return before anything is written.
        if (getErrorCatcher().needThrow()) {
            this.getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
            this.cacheAdjustModel(this.getAdjustModel());
            setEnable();
            setVisible();
            afterCollectError();
            return;
        }

        // Every delete and save below shares this transaction. Any exception rolls it back and is
        // rethrown, keeping the message of a KDBizException.
        try(TXHandle tx = TX.required()){
            long linkagelinksourceId = 0L;
            try{
                if(null != adjust){
                    linkagelinksourceId = adjust.getLong("linkagelinksource");
                    t.set("extend",adjust.get("extend"));
                    t.set("extendfrom",adjust.get("extendfrom"));
                    // For a record already stored, the stored entry source replaces the value
                    // taken from the form above.
                    t.set("entrysource",adjust.get("entrysource"));
                    t.set("allshareorg",adjust.get("allshareorg"));
                    // The source type is kept only for the types in NOCHANGESOURCETYPESET. Any
                    // other stored type becomes manual.
                    if(AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))){
                        t.set("sourcetype",adjust.get("sourcetype"));
                    }else{
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
                    DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
                    shareEntry.forEach(s->{
                        DynamicObject addNew = newEntry.addNew();
                        addNew.set("shareorg",s.get("shareorg.id"));
                        addNew.set("shareadjust",s.get("shareadjust.id"));
                    });
                }
                t.set("templatecatalog",getModel().getValue("templatecatalog_id"));
                // 保存调整记录实体
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", model.getModelId());
                qf.add("adjust", "=", adjustid);
                // Each page replaces only its own data rows: the linkage page owns entry sources
                // 2, 4 and 6, and other pages own 1, 3, 5 and 7. Rows of the other group for the
                // same adjustment survive.
                if(isLinkPage()){
                    t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
                    qf.add("entrysource", "in", new String[]{"2", "4", "6"});
                }else{
                    if (null == t.get("sourcetype")) {
                        t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
                    }
                    qf.add("entrysource", "in", new String[]{"1", "3", "5", "7"});
                }
                // Delete-then-save: the header goes by id and the data rows by the filter above.
                // With an empty data list, only the header is written back.
                DeleteServiceHelper.delete(t.getDataEntityType(), new Object[]{adjustid});
                DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

                SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
                // Set after the header save; savePermClassAndLog persists it and logs the change.
                t.set("permission", getModel().getValue("permclass"));
                PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");

                if (null != datalist && datalist.size() > 0) {
                    SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
                }
                if (isNewAdd) {
                    this.writeOperationLogForConsole(ResManager.loadKDString("新增保存","AbstractRptAdjustDraftBasePlugin_64",
                            "fi-bcm-formplugin",new Object[0]), true);
                }
                Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t,EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
                // The first key is the source adjustment id and the first value is the linkage id.
                // A linkage id of 0 means there is no linkage record.
                long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
                long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
                if(isLinkPage()){
                    if (isCM017()) {
                        //联动调整点击打开，赋值联动调整id
                        if(newLinkid==0L){
                            throw new KDBizException(ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。","AbstractRptAdjustDraftBasePlugin_66",
                                    "fi-bcm-formplugin",new Object[0]));
                        }
                        model.setId(newLinkid==0L?newSourceid:newLinkid);
                        model.setLinkagelinksourceId(newSourceid);
                        //如果关联的源调整有联动日记账，则联动调整关联联动日记账
                        QFBuilder linkageTournalQF = new QFBuilder();
                        linkageTournalQF.add("model","=",adjust.getLong("model.id"));
                        linkageTournalQF.and("number","=","LinkageJournal");
                        // When the model has a "LinkageJournal" audit-trail member, the linkage
                        // record uses it. Otherwise the linkage record takes this page's audit
                        // trail and the form shows the source's.
                        DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                                "id",linkageTournalQF.toArray());
                        if(null !=atDy){
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid,"bcm_rptadjust");
                            linkAdjust.set("audittrail",atDy);
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(atDy.getLong("id"));
                        }else{
                            DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid,"bcm_rptadjust");
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid,"bcm_rptadjust");
                            linkAdjust.set("audittrail",model.getAudittrail());
                            SaveServiceHelper.update(linkAdjust);
                            model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
                        }
                    }else{
                        model.setId(newSourceid);
                        model.setLinkagelinksourceId(0L);
                        // When the record was linked, the model is reloaded from the source
                        // record.
                        if(linkagelinksourceId != 0){
                            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid,"bcm_rptadjust");
                            List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
                            model.getSpreadDimensionEntries().clear();
                            model.loadDynaObj2Model(sourceAdjust);
                            model.getSpreadDimensionEntries().clear();
                            model.getSpreadDimensionEntries().addAll(sdes);
                        }
                        // The check after the transaction then runs against the source record.
                        adjustid = newSourceid;
                    }
                }else{
                    model.setId(newSourceid);
                    model.setLinkagelinksourceId(newLinkid);
                    if(!isCM017()) {
                        // createLink may change the status that the check and the commit below
                        // use.
                        saveStatus = createLink(oldStatus,saveStatus,newSourceid,pageCache,model,t);
                    }
                }
                this.removeCache("showNumber");
            }catch(Exception e){
                tx.markRollback();
                throw new KDBizException(e instanceof KDBizException ? e.getMessage() : ThrowableHelper.toString(e));
            }
        }

        RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
        Map<String, String> checkResultMap = null;
        // A temporary save skips the check. A null check result counts as a pass.
        if(RptAdjustStatusEnum.TEMPSAVE != saveStatus){
            // The second argument is true only when the record has no merge id.
            checkResultMap = ChkCheckServiceHelper.adjustCheck(adjustid,!(getAdjustModel().getMergeId() != 0));
            if(checkResultMap != null){
                // A failed check blocks commit. A passed check with a non-empty message still
                // allows commit.
                if("false".equals(checkResultMap.get("isPass"))){
                    checkStatus = RptAdjustCheckStatusEnum.FAIL;
                    this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”","AbstractRptAdjustDraftBasePlugin_67",
                            "fi-bcm-formplugin",new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                }else if(checkResultMap.get("msg").length()>0){
                    checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
                    this.getView().showMessage(ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”","AbstractRptAdjustDraftBasePlugin_68",
                            "fi-bcm-formplugin",new Object[0]), checkResultMap.get("msg"), MessageTypes.Default);
                }else{
                    checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
                }
            }else{
                checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
            }
        }
        //提交的时候校验不通过改为保存
        if(RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus ){
            saveStatus = RptAdjustStatusEnum.SAVE;
        }
        if (RptAdjustStatusEnum.COMMIT == saveStatus) {
            actionSubmit(checkStatus);
        } else {
            if (RptAdjustStatusEnum.SAVE == saveStatus) {
                model.setCheckStatus(checkStatus.getStatus());
                // Written outside the transaction, so the header saved above stays even if this
                // update fails.
                DynamicObject one = this.getRptAdjustById(adjustid);
                one.set("status", RptAdjustStatusEnum.SAVE.status());
                one.set("checkstatus", checkStatus.getStatus());
                SaveServiceHelper.save(new DynamicObject[] { one });
            }
            model.setStatus(saveStatus.status());
            if (!isNewAdd) {
                this.writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
            }
            // The notification appears only when the page cache flag is the string "true".
            if("true".equals(pageCache.get("isSuccess"))){
                this.getView().showSuccessNotification(saveStatus.text().concat(ResManager.loadKDString("成功。","AbstractRptAdjustDraftBasePlugin_69",
                        "fi-bcm-formplugin",new Object[0])));
            }
        }
        this.setDisplayContent(saveStatus.text());
        cacheTrueOrFalseFlag("close_window", true);
        cacheAdjustModel(model);
        this.lockAuditedSheet();
        setEnable();
        this.resetMoney();
        this.setTitle();
        setModifyStatus(false);
        // Raised after the form state is cached, so collected messages appear on a refreshed form.
        this.getErrorCatcher().throwError();
        
        if (this.isAddNew()) {
            // The mutex key is the model id followed by the record number. For example, model id
            // 100 and number "ADJ01" give "100ADJ01".
            String number = this.getAdjustModel().getModelId() + this.getAdjustModel().getNumber();
            MutexServiceHelper.request(number, "bcm_rptadjust", ResManager.loadKDString("修改","AbstractRptAdjustDraftBasePlugin_21",
                    "fi-bcm-formplugin",new Object[0]));
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

}
