/*
 * Creates and deletes automatic elimination adjustment records for one merge organization, using
 * internal-trade data and the adjustment templates that match the context's model, template and
 * scenario. generateAdjustInfo first checks the period. Then, in one transaction, it deletes the
 * records tied to those templates, turns the template rows into AdjustTmplSetting objects, sums
 * the internal-trade rows into amounts per seller, buyer, business type, field and join-key
 * values, builds one AdjustReportData per group and matching template, and saves the headers and
 * detail rows. deleteAdjustForBack runs only the check and the deletion. Every method reads the
 * model, organization, period, currency and dimension data from the AdjustICContext given to the
 * constructor, and both public methods turn any Exception into a code and message map.
 */
package kd.fi.bcm.business.innertrade.adjust;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustRecordService {
    /**
     * Watch logger: startWatch in each public method begins timing, and the later info and infoEnd
     * calls log the elapsed time for each step.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AdjustRecordService.class);
    /**
     * A template entry whose debit text (or, when debit is empty, credit text) equals this marker
     * reads no field amount. Its audit trail, data sort and multi-GAAP ids become the
     * template-level ids used for the header.
     */
    private static final String BN_FUN = "Bn()";
    private static final String ctl_fieldname = "fieldname";

    /**
     * Shared read-only context for every step: model, template, scenario, year, period, currency,
     * merge organization, entity version and the dimension map.
     */
    private AdjustICContext ac;

    public AdjustRecordService(AdjustICContext adjustICContext) {
        this.ac = adjustICContext;
    }

    /**
     * 生成分录数据
     */
    public Map<String, String> generateAdjustInfo() {
        // Starts the timer that the following log.info calls measure against.
        log.startWatch();
        Map<String, String> result = new HashMap<>(16);
        // Looked up outside the try block because the catch block also needs the organization
        // number for its log line.
        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(), "bcm_entitymembertree", ac.getMergeOrgId());
        //生成分录数量
        int count = 0;
        try {
            // 检查组织期间是否开启（期间管理和智能合并期间）
            checkOrgPeriodOpen(orgMember.getNumber());
            QFilter qFilter = new QFilter("model", "=", ac.getModelId());
            qFilter.and(new QFilter("templateid", "=", ac.getTemplateId()));
            qFilter.and(new QFilter("scenario", "=", ac.getScenarioId()));
            // Loads every field of the template entity. The key set is copied into a new set, so
            // adding entryentity.seq changes only this local set. The seq value later orders the
            // detail rows.
            Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_adjsetting").getAllFields().keySet();
            fields = new HashSet<>(fields);
            fields.add("entryentity.seq");
            DynamicObject[] adjsettings = BusinessDataServiceHelper.load("bcm_adjsetting", String.join(",", fields), new QFilter[]{qFilter});
            // With no matching template nothing is deleted or generated, and the call still
            // returns code 0.
            if (adjsettings != null && adjsettings.length > 0) {
                log.info(String.format("组织：%s，初始化AdjustICContext耗时", orgMember.getNumber()));
                // Deletion, generation and saving share one transaction. On any Throwable it is
                // marked for rollback, so the old records are removed only if the new ones are
                // saved. The rethrown error is reported by the outer catch.
                try (TXHandle tx = TX.required()) {
                    try {
                        // 删除原有调整单
                        deleteAdjustInfo(Arrays.stream(adjsettings).map(e -> e.getLong("id")).collect(Collectors.toSet()));
                        log.info(String.format("组织：%s，删除历史分录耗时", orgMember.getNumber()));

                        // 当前模板信息
                        List<AdjustTmplSetting> tempSettingList = changeDynamicObjectToEntity(adjsettings);
                        log.info(String.format("组织：%s，初始化模版耗时", orgMember.getNumber()));
                        // 生成调整单数据
                        List<AdjustReportData> adjustReportData = generateAdjustDataBytmpl(tempSettingList);
                        log.info(String.format("组织：%s，准备分录数据耗时", orgMember.getNumber()));
                        saveAdjustInfo(adjustReportData);
                        log.infoEnd(String.format("组织：%s，保存完分录数据耗时", orgMember.getNumber()));
                        // Counts the AdjustReportData objects built, one per group and template
                        // that kept at least one non-zero entry.
                        count = adjustReportData.size();
                    } catch (Throwable t) {
                        tx.markRollback();
                        throw t;
                    }
                }
            }
            // Code "0" means success, and the message carries the count. Failures below return
            // "-1" with the exception message.
            result.put("code", "0");
            result.put("message", String.format(ResManager.loadKDString("成功生成%s条分录。", "AdjustRecordHelper_01", "fi-bcm-business", new Object[0]), count));
        } catch (Exception e) {
            log.error(String.format("组织 %s，生成分录发生错误,\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("生成分录失败：%s", "AdjustRecordHelper_03", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
        return result;
    }

    /**
     * 删除分录数据
     */
    public Map<String, String> deleteAdjustForBack() {
        // Same period check and template query as generation, but only the ids are needed, so a
        // plain query replaces the full load. No transaction is opened here.
        log.startWatch();
        Map<String, String> result = new HashMap<>(16);
        IDNumberTreeNode orgMember = MemberReader.findMemberById(ac.getModelId(), "bcm_entitymembertree", ac.getMergeOrgId());
        try {
            // 检查组织期间是否开启（期间管理和智能合并期间）
            checkOrgPeriodOpen(orgMember.getNumber());
            QFilter qFilter = new QFilter("model", "=", ac.getModelId());
            qFilter.and(new QFilter("templateid", "=", ac.getTemplateId()));
            qFilter.and(new QFilter("scenario", "=", ac.getScenarioId()));
            DynamicObjectCollection adjsettings = QueryServiceHelper.query("bcm_adjsetting", "id,number", new QFilter[]{qFilter});
            // Without matching templates nothing is deleted, and the result is still success.
            if (adjsettings != null && adjsettings.size() > 0) {
                deleteAdjustInfo(adjsettings.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));
            }
            log.infoEnd(String.format("组织：%s，删除分录数据耗时", orgMember.getNumber()));
            result.put("code", "0");
            result.put("message", ResManager.loadKDString("删除分录成功。", "AdjustRecordHelper_05", "fi-bcm-business", new Object[0]));
        } catch (Exception e) {
            log.error(String.format("组织：%s，删除分录发生错误:\n%s", orgMember.getNumber(), ThrowableHelper.toString(e)));
            result.put("code", "-1");
            result.put("message", String.format(ResManager.loadKDString("删除分录失败：%s", "AdjustRecordHelper_04", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
        return result;
    }

    /**
     * 删除原有调整单
     */
    private void deleteAdjustInfo(Set<Long> adjSettingIds) {
        // Finds the adjustment headers of this model and merge organization that were created from
        // any of the given templates. It syncs them through AdjustmentServiceHelper.sycToMDD, then
        // deletes their detail rows and finally the headers.
        List<Long> adjustids = new ArrayList<>(10);
        DynamicObjectCollection docAdjust = QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter[]{
                new QFilter("model", "=", ac.getModelId()),
                new QFilter("entity", "=", ac.getMergeOrgId()),
                new QFilter("extend", "in", adjSettingIds)
        });
        docAdjust.forEach(e -> adjustids.add(e.getLong("id")));
        // An empty result skips the sync and both deletes.
        if (adjustids.size() > 0) {
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), adjustids, false, AdjustTypeEnum.ELIM);
            // Detail rows are matched through adjust.id, so they are removed while the header ids
            // still identify them.
            BusinessDataWriter.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust.id", "in", adjustids)});
            BusinessDataWriter.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", adjustids)});
        }
    }

    /**
     * 模板对象转实体
     */
    private List<AdjustTmplSetting> changeDynamicObjectToEntity(DynamicObject[] adjsettings) {
        // Copies the header fields of each template and takes year, period, merge organization and
        // currency from the context rather than from the template, so every setting describes the
        // current run.
        List<AdjustTmplSetting> result = new ArrayList<>(16);
        for (DynamicObject dy : adjsettings) {
            AdjustTmplSetting adjustTmplSetting = new AdjustTmplSetting();
            adjustTmplSetting.setId(dy.getLong("id"));
            adjustTmplSetting.setModelId(dy.getLong("model.id"));
            adjustTmplSetting.setTemplateId(dy.getLong("templateid"));
            adjustTmplSetting.setScenarioId(dy.getLong("scenario.id"));
            adjustTmplSetting.setStatus(dy.getString("status"));
            adjustTmplSetting.setNumber(dy.getString("number"));
            adjustTmplSetting.setName(dy.getString("name"));
            adjustTmplSetting.setBusinessType(dy.getString("businesstype"));
            adjustTmplSetting.setJournalType(dy.getString("journaltype"));
            adjustTmplSetting.setProcessId(dy.getLong("process.id"));
            adjustTmplSetting.setDescription(dy.getString("description"));
            adjustTmplSetting.setYearId(ac.getYearId());
            adjustTmplSetting.setPeriodId(ac.getPeriodId());
            adjustTmplSetting.setMergeOrgId(ac.getMergeOrgId());
            adjustTmplSetting.setCurrencyId(ac.getCurrencyId());

            // Entries are kept in a HashSet, so their order does not follow seq. The seq is copied
            // so buildAdjustEntry can sort the rows again.
            Set<AdjustTmplSetting.Entry> entrySet = new HashSet<>(16);
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            if (entryentity != null && entryentity.size() > 0) {
                for (DynamicObject entry : entryentity) {
                    AdjustTmplSetting.Entry tmplEntry = new AdjustTmplSetting.Entry();
                    tmplEntry.setId(entry.getLong("id"));
                    tmplEntry.setAccount(entry.getLong("account.id"));
                    tmplEntry.setAudittrail(entry.getLong("audittrail.id"));
                    tmplEntry.setDim1(entry.getLong("dim1.id"));
                    tmplEntry.setDim2(entry.getLong("dim2.id"));
                    tmplEntry.setDim3(entry.getLong("dim3.id"));
                    tmplEntry.setDim4(entry.getLong("dim4.id"));
                    tmplEntry.setDim5(entry.getLong("dim5.id"));
                    tmplEntry.setDim6(entry.getLong("dim6.id"));
                    tmplEntry.setDatasort(entry.getLong("datasort.id"));
                    tmplEntry.setMultigaap(entry.getLong("multigaap.id"));
                    tmplEntry.setChangetype(entry.getLong("changetype.id"));
                    tmplEntry.setEntity(entry.getString("entity"));
                    tmplEntry.setMycompany(entry.getString("mycompany"));
                    tmplEntry.setOpcompany(entry.getString("opcompany"));
                    // The debit text wins when both sides are filled. For example, debit "Bn()"
                    // with an empty credit makes the entry a Bn entry, and debit "101" makes "101"
                    // its field id.
                    String filed = StringUtils.isNotEmpty(entry.getString("debit")) ? entry.getString("debit") : entry.getString("credit");
                    tmplEntry.setDebit(entry.getString("debit"));
                    tmplEntry.setCredit(entry.getString("credit"));
                    tmplEntry.setBn(BN_FUN.equals(filed));
                    // Starts every entry with an empty field set. Bn entries keep it empty, which
                    // generateAdjustDataBytmpl treats as having no field to read.
                    tmplEntry.setFieldIds(Sets.newHashSet());
                    tmplEntry.setSeq(entry.getInt("seq"));
                    // A Bn entry sets the template-level audit trail, data sort and multi-GAAP
                    // ids. If several Bn entries exist, the last one iterated wins.
                    if (BN_FUN.equals(filed)) {
                        adjustTmplSetting.setAudittrailId(tmplEntry.getAudittrail());
                        adjustTmplSetting.setDatasortId(tmplEntry.getDatasort());
                        adjustTmplSetting.setMultigaapId(tmplEntry.getMultigaap());
                    } else {
                        // A non-Bn entry gets exactly one field id, which is compared later with
                        // the ids of the internal-trade table columns.
                        Set<String> fieldSet = new HashSet<>(16);
                        fieldSet.add(filed);
                        tmplEntry.setFieldIds(fieldSet);
                    }


                    entrySet.add(tmplEntry);
                }
            }
            adjustTmplSetting.setEntryCol(entrySet);
            result.add(adjustTmplSetting);
        }
        return result;
    }

    /**
     * 通过模板生成调整单明细数据
     */
    private List<AdjustReportData> generateAdjustDataBytmpl(List<AdjustTmplSetting> tempSettingList) {
        // 处理模板相关的字段集合
        Set<String> allFields = new HashSet<>(16);
        // Collects the field ids of all templates, so only those columns are summed below.
        tempSettingList.forEach(e -> {
            Set<AdjustTmplSetting.Entry> entrySet = e.getEntryCol();
            entrySet.forEach(entry -> allFields.addAll(entry.getFieldIds()));
        });
        // datas maps a key of seller, buyer, INTR_001 value, field id and join values to a summed
        // amount. groupDataIds maps the same key without the field id to a table row id.
        Map<String, BigDecimal> datas = new HashMap<>(16);
        Map<String, Long> groupDataIds = new HashMap<>(16);
        // 构建参数，开始查询数据
        IntrMergeParam param = new IntrMergeParam(ac.getModel(), ac.getTemplateId(), ac.getEntity(), ac.getScenario(), ac.getYear(), ac.getPeriod(), ac.getCurrency());
        IntrTable intrTable = QueryIntrDataHelper.queryIntrDataByParam(param);
        if (intrTable != null && intrTable.getRows() != null && intrTable.getRows().size() > 0) {
            // 分组数据汇总
            Set<IntrField> joinSet = intrTable.getHead().stream()
                    .filter(e -> e.isJoinKey() && !"entity".equals(e.getNumber())
                            && !"internalcompany".equals(e.getNumber()))
                    .collect(Collectors.toSet());
            for (IntrRow row : intrTable.getRows()) {
                // Rows with a null or empty INTR_001 value are skipped. That value becomes the
                // business type matched against the templates.
                if (row.getData().get("INTR_001") != null
                        && StringUtils.isNotEmpty((String) row.getData().get("INTR_001"))) {
                    List<String> groupKeyEle = new ArrayList<>(16);
                    groupKeyEle.add((String) row.getData().get("entity"));
                    groupKeyEle.add((String) row.getData().get("internalcompany"));
                    groupKeyEle.add((String) row.getData().get("INTR_001"));
                    for (IntrField join : joinSet) {
                        groupKeyEle.add(row.getData().get(join.getNumber()) == null ? "" : row.getData().get(join.getNumber()).toString());
                    }
                    // For example, the key "S01&B01&BT&x" maps to the row id. When several rows
                    // share a key, the id of the last row processed is kept.
                    groupDataIds.put(String.join("&", groupKeyEle), row.getId());
                    for (IntrField field : intrTable.getHead()) {
                        // Only columns whose id some template entry refers to are summed.
                        if (field.getId() != null && allFields.contains(field.getId().toString())) {
                            List<String> dataKeyEle = new ArrayList<>(16);
                            dataKeyEle.add((String) row.getData().get("entity"));
                            dataKeyEle.add((String) row.getData().get("internalcompany"));
                            dataKeyEle.add((String) row.getData().get("INTR_001"));
                            dataKeyEle.add(field.getId() + "");
                            for (IntrField join : joinSet) {
                                dataKeyEle.add(row.getData().get(join.getNumber()) == null ? "" : row.getData().get(join.getNumber()).toString());
                            }
                            String datakey = String.join("&", dataKeyEle);
                            // The field id is placed as the fourth key part. Amounts from rows
                            // sharing a key add up, and nulls count as zero: rows with 30 and 20
                            // in field 101 give "S01&B01&BT&101&x" = 50. A non-numeric value makes
                            // new BigDecimal throw, which ends the run with code -1.
                            datas.put(datakey, datas.getOrDefault(datakey, BigDecimal.ZERO).add(row.getData().get(field.getNumber()) == null ? BigDecimal.ZERO : new BigDecimal(row.getData().get(field.getNumber()).toString())));
                        }
                    }
                }
            }
        }

        // 封装调整单和调整单数据对象集合
        List<AdjustReportData> result = new ArrayList<>(16);
        // One group key gives one report per template of the same business type.
        for (Map.Entry<String, Long> groupEntry : groupDataIds.entrySet()) {
            String orgGroup = groupEntry.getKey();
            String[] split = orgGroup.split("&");
            String salerOrgNum = split[0];
            String buyerOrgNum = split[1];
            String businessType = split[2];
            // Leaves the join part of the key, for example "&x", or an empty string when there are
            // no join columns. It is appended after the field id to rebuild the data key used at
            // 324.
            String joinkey = orgGroup.replace(split[0] + "&" + split[1] + "&" + split[2], "");
            // 当前业务类型模板集合
            Set<AdjustTmplSetting> settings = tempSettingList.stream()
                    .filter(e -> e.getBusinessType().equals(businessType))
                    .collect(Collectors.toSet());
            for (AdjustTmplSetting adjustTmplSetting : settings) {
                AdjustReportData reportData = new AdjustReportData(adjustTmplSetting);
                // findOrgIdByNum throws when an organization is not in the entity version, which
                // aborts the whole generation and rolls back the deletion.
                reportData.setSalerOrgId(findOrgIdByNum(salerOrgNum));
                reportData.setSalerOrgNumber(salerOrgNum);
                reportData.setBuyerOrgId(findOrgIdByNum(buyerOrgNum));
                reportData.setBuyerOrgNumber(buyerOrgNum);
                // For example "Tmpl(BT_S01_B01)" for template name Tmpl, business type BT, seller
                // S01 and buyer B01.
                reportData.setAdjname(String.format("%s(%s_%s_%s)", adjustTmplSetting.getName(), businessType, salerOrgNum, buyerOrgNum));
                // The group's row id is later stored as the header's checkrecord.
                reportData.setReportRowId(groupEntry.getValue());
                List<AdjustReportData.Entry> entries = new ArrayList<>(16);
                Set<AdjustTmplSetting.Entry> tmplEntrySet = adjustTmplSetting.getEntryCol();
                tmplEntrySet.forEach(tmplEntry -> {
                    AdjustReportData.Entry entryData = new AdjustReportData.Entry(tmplEntry);
                    // 非Bn()行按字段取金额
                    if (!tmplEntry.isBn() && tmplEntry.getFieldIds() != null && tmplEntry.getFieldIds().stream().findFirst().isPresent()) {
                        String fieldId = tmplEntry.getFieldIds().stream().findFirst().get();
                        String Key = salerOrgNum + "&" + buyerOrgNum + "&" + businessType + "&" + fieldId + joinkey;
                        BigDecimal amount = datas.getOrDefault(Key, BigDecimal.ZERO);
                        // The amount goes to the debit side when the template filled debit, and
                        // otherwise to the credit side.
                        if (StringUtils.isNotEmpty(tmplEntry.getDebit())) {
                            entryData.setDebitAmount(new BigDecimal(amount.toString()));
                        } else {
                            entryData.setCreditAmount(new BigDecimal(amount.toString()));
                        }
                    }
                    entries.add(entryData);
                });
                if (entries.size() > 0) {
                    reportData.setEntries(entries);
                    // diffProcess runs on the full entry list before the filter, so the
                    // zero-amount entries are still there when it runs.
                    reportData.diffProcess();
                    // Drops entries whose debit and credit are both zero after diffProcess.
                    reportData.getEntries().removeIf(entry -> entry.getCreditAmount().doubleValue() == 0D && entry.getDebitAmount().doubleValue() == 0D);
                }
                // A report is kept only if at least one entry is left.
                if (reportData.getEntries() != null && reportData.getEntries().size() > 0) {
                    result.add(reportData);
                }
            }


        }
        return result;
    }

    /**
     * Resolves an entity number to a member id inside the context's entity version. It tries the
     * main node first, then its share nodes in order, and returns the first one whose long number
     * is in the version. If none matches it throws.
     */
    private Long findOrgIdByNum(String orgNum) {
        IDNumberTreeNode orgMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), DimTypesEnum.ENTITY.getNumber(), orgNum);
        if (orgMember != IDNumberTreeNode.NotFoundTreeNode) {
            if (ac.getEntityVersion().contains(orgMember.getLongNumber())) {
                return orgMember.getId();
            }
            for (IDNumberTreeNode shareNode : orgMember.getShareNodes()) {
                if (ac.getEntityVersion().contains(shareNode.getLongNumber())) {
                    return shareNode.getId();
                }
            }
        }

        throw new KDBizException(String.format(ResManager.loadKDString("未找到可生成分录的组织：%s", "AdjustRecordHelper_06", "fi-bcm-business", new Object[0]), orgNum));
    }

    /**
     * 保存分录数据
     */
    private void saveAdjustInfo(List<AdjustReportData> reportDataList) {
        // A null or empty list saves nothing.
        if (reportDataList != null && reportDataList.size() != 0) {
            List<DynamicObject> elimDynaObj = new ArrayList<>(reportDataList.size());
            List<DynamicObject> elimDataDynaObj = new ArrayList<>(16);
            // 批量获取编码，减少编码服务调用
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
            dy.set("createtime", TimeServiceHelper.now());
            String[] numbers = CodeRuleServiceHelper.getBatchNumber("bcm_rptadjust", dy, null, reportDataList.size());
            if (numbers == null || numbers.length != reportDataList.size()) {
                throw new KDBizException(ResManager.loadKDString("调用编码服务获取分录编码失败。", "AdjustRecordService_1", "fi-bcm-business", new Object[0]));
            }

            // The i-th number goes to the i-th report, so numbers follow the list order.
            for (int i = 0; i < reportDataList.size(); i++) {
                DynamicObject header = buildAdjustHeader(reportDataList.get(i), numbers[i]);
                DynamicObjectCollection entries = buildAdjustEntry(header, reportDataList.get(i));
                // Headers that end up with no detail rows are left out, and their numbers go
                // unused.
                if (entries.size() > 0) {
                    elimDynaObj.add(header);
                    elimDataDynaObj.addAll(entries);
                }
            }
            if (elimDynaObj.size() > 0 && elimDataDynaObj.size() > 0) {
                // Header ids are assigned in buildAdjustHeader, so they are known before the save
                // and can drive the linkage rebuild and the sync.
                List<Long> elimDynaPks = elimDynaObj.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                try (TXHandle tx = TX.required()) {
                    try {
                        DynamicObject elim = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                        // The entity type for the save is taken from a freshly created empty
                        // object of each entity.
                        SaveServiceHelper.save(elim.getDynamicObjectType(), elimDynaObj.toArray(new Object[0]));
                        DynamicObject elimdata = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                        SaveServiceHelper.save(elimdata.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
                        // 重建关联
                        LinkageMappingService.newObject(elimDynaPks, EntrySourceEnum.CHECKLINKAGECREATE).rebuildLinkage();
                        List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("linkagelinksource", "in", elimDynaPks).toArray(), null, -1);
                        if (!CollectionUtils.isEmpty(linkIds)) {
                            for (Object linkId : linkIds) {
                                elimDynaPks.add(Long.valueOf(linkId.toString()));
                            }
                        }
                        // 联查同步合并表
                        AdjustCheckServiceHelper.doSysToMdd(ac.getModelId(), ac.getScenarioId(), ac.getYearId(), ac.getPeriodId(), elimDynaPks, true);
                    } catch (Throwable t) {
                        tx.markRollback();
                        log.error("--AdjustRecordService.saveAdjustInfo--:\n" + ThrowableHelper.toString(t));
                        // Logs the full stack and rethrows as KDBizException carrying the
                        // throwable text, after the rollback is marked.
                        throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)), new Object[0]);
                    }
                }
            }
        }
    }

    /**
     * 构建调整单头
     */
    private DynamicObject buildAdjustHeader(AdjustReportData reportData, String adjustNum) {
        // The same user and time fill the creator, modifier, submitter, ratifier and reviewer
        // fields, and the status is set to AUDIT.
        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        Date nowTime = TimeServiceHelper.now();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        // The id is generated here so that the detail rows and saveAdjustInfo can refer to the
        // header before it is saved.
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        elimInfo.set("name", reportData.getAdjname());
        elimInfo.set("model", tmplSetting.getModelId());
        elimInfo.set("scenario", tmplSetting.getScenarioId());
        elimInfo.set("year", tmplSetting.getYearId());
        elimInfo.set("period", tmplSetting.getPeriodId());
        elimInfo.set("audittrail", tmplSetting.getAudittrailId());
        elimInfo.set("modifier", userId);
        elimInfo.set("modifytime", nowTime);
        elimInfo.set("creator", userId);
        elimInfo.set("createtime", nowTime);
        elimInfo.set("submitter", userId);
        elimInfo.set("submittime", nowTime);
        elimInfo.set("ratifier", userId);
        elimInfo.set("ratifytime", nowTime);
        elimInfo.set("reviewer", userId);
        elimInfo.set("reviewtime", nowTime);
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        // The process member's number is stored as the process and also decides the business type
        // at 455.
        IDNumberTreeNode processMember = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(tmplSetting.getModelId()), tmplSetting.getProcessId());
        elimInfo.set("process", processMember.getNumber());
        elimInfo.set("status", RptAdjustStatusEnum.AUDIT.status());
        elimInfo.set("balancetype", 1);
        elimInfo.set("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
        elimInfo.set("description", ResManager.loadKDString("抵销底稿生成", "AdjustRecordHelper_09", "fi-bcm-business", new Object[0]));
        elimInfo.set("entity", tmplSetting.getMergeOrgId());
        // Storing the template id here is what lets deleteAdjustInfo find these records again on
        // the next run.
        elimInfo.set("extend", tmplSetting.getId());
        elimInfo.set("extendfrom", null);
        elimInfo.set("checkrecord", reportData.getReportRowId());
        elimInfo.set("belongorg", tmplSetting.getMergeOrgId());
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(processMember.getNumber()));
        elimInfo.set("journaltype", tmplSetting.getJournalType());
        elimInfo.set("templatecatalog", null);
        elimInfo.set("checkstatus", "1");
        elimInfo.set("multiplecurrency", "0");
        elimInfo.set("cvtbeforecurrency", 0L);
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        elimInfo.set("number", adjustNum);
        elimInfo.set("entrysource", "0");
        elimInfo.set("linkagelinksource", 0);
        // 通用维度
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        // Common dimension rows get seq 0 to 4, and the data sort row gets 5 when it is added.
        int seq = 0;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.FY_DIM).getLong("id"), tmplSetting.getYearId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.PERIOD_DIM).getLong("id"), tmplSetting.getPeriodId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.SCENE_DIM).getLong("id"), tmplSetting.getScenarioId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.PROCESS_DIM).getLong("id"), tmplSetting.getProcessId(), seq++));
        commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.CURRENCY_DIM).getLong("id"), tmplSetting.getCurrencyId(), seq++));
        // 支持数据分类且模板指定了数据分类时才加入该维度
        if (ac.isSpptdatasort() && tmplSetting.getDatasortId() != 0L) {
            commembentry.add(getCommonDimDynamicObject(type, ac.getAllDims().get(PresetConstant.DATASORT_DIM).getLong("id"), tmplSetting.getDatasortId(), seq++));
        }
        // 表间维度
        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();
        // DATASORT_DIM is in this list, so data sort never appears among the spread dimensions,
        // even when the common entry left it out.
        List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.DATASORT_DIM);
        int seqspread = 0;
        for (String dim : ac.getAllDims().keySet()) {
            if (!commonDims.contains(dim)) {
                // Every remaining dimension of the context gets a spread row with a null member
                // and seq counted from 0.
                spreadmembentry.add(getSpreadDimDynamicObject(typespread, ac.getAllDims().get(dim).getLong("id"), null, seqspread++));
            }
        }

        return elimInfo;
    }

    /**
     * 构建调整单明细
     */
    private DynamicObjectCollection buildAdjustEntry(DynamicObject header, AdjustReportData reportData) {
        // Builds detail rows for the non-zero entries, sorts them by template seq and numbers
        // them.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObjectCollection col = new DynamicObjectCollection(entityType, null);
        BigDecimal sumMoney;
        boolean isDc;
        BigDecimal totalSumMoney = BigDecimal.ZERO;
        AdjustTmplSetting tmplSetting = reportData.getTmplSetting();
        for (AdjustReportData.Entry entryData : reportData.getEntries()) {
            AdjustTmplSetting.Entry tmplSettingEntry = entryData.getTmplSettingEntry();
            Long accoutId = tmplSettingEntry.getAccount();
            // isDc is true when the account's drcrdirect property equals the
            // BORROW_PLUS_lOAN_MINUS index.
            isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(ac.getModelId(), "bcm_accountmembertree", accoutId).getProperty("drcrdirect"));
            BigDecimal entrydebelimvalue = entryData.getDebitAmount();
            BigDecimal entrycreelimvalue = entryData.getCreditAmount();
            // Entries with both sides zero produce no row.
            if (entrydebelimvalue.compareTo(BigDecimal.ZERO) != 0 || entrycreelimvalue.compareTo(BigDecimal.ZERO) != 0) {
                // With isDc, debit 100 and credit 0 give summoney 100. Otherwise the sign flips to
                // -100.
                sumMoney = isDc ? entrydebelimvalue.subtract(entrycreelimvalue) : entrycreelimvalue.subtract(entrydebelimvalue);
                totalSumMoney = totalSumMoney.add(sumMoney);
                DynamicObject dyn = new DynamicObject(entityType, null);
                // Holds the template seq as an integer for now. It is used for sorting and then
                // replaced by a padded string.
                dyn.set("dseq", entryData.getTmplSettingEntry().getSeq());
                dyn.set("adjust", header.getLong("id"));
                dyn.set("model", tmplSetting.getModelId());
                dyn.set("scenario", tmplSetting.getScenarioId());
                dyn.set("year", tmplSetting.getYearId());
                dyn.set("period", tmplSetting.getPeriodId());
                dyn.set("process", tmplSetting.getProcessId());
                dyn.set("audittrail", tmplSettingEntry.getAudittrail());
                // Entity, my-company and internal-company ids are chosen per entry from the buyer
                // or the seller of the group.
                dyn.set("entity", getOrgIdByDimType(PresetConstant.ENTITY_DIM, reportData, entryData));
                dyn.set("merge", tmplSetting.getMergeOrgId());
                dyn.set("mycompany", getOrgIdByDimType(PresetConstant.MYCOMPANY_DIM, reportData, entryData));
                dyn.set("internalcompany", getOrgIdByDimType(PresetConstant.INTERNALCOMPANY_DIM, reportData, entryData));
                dyn.set("account", accoutId);
                dyn.set("changetype", tmplSettingEntry.getChangetype());
                dyn.set("currency", tmplSetting.getCurrencyId());
                dyn.set("multigaap", tmplSettingEntry.getMultigaap());
                dyn.set("datasort", tmplSettingEntry.getDatasort());
                dyn.set("dim1", tmplSettingEntry.getDim1());
                dyn.set("dim2", tmplSettingEntry.getDim2());
                dyn.set("dim3", tmplSettingEntry.getDim3());
                dyn.set("dim4", tmplSettingEntry.getDim4());
                dyn.set("dim5", tmplSettingEntry.getDim5());
                dyn.set("dim6", tmplSettingEntry.getDim6());
                dyn.set("description", tmplSetting.getName());
                dyn.set("entrysource", 1);
                dyn.set("checkrecordentry", tmplSettingEntry.getId());
                dyn.set("groupnum", "G1");
                dyn.set("debit", entrydebelimvalue);
                dyn.set("credit", entrycreelimvalue);
                dyn.set("summoney", sumMoney);
                dyn.set("differ", 0D);
                dyn.set("isdefaultcurrency", "1");
                dyn.set("linksource", 0);
                col.add(dyn);
            }
        }
        // Restores the template order that the HashSet of entries lost.
        col.sort(Comparator.comparing(e-> e.getInt("dseq")));
        int seq=1;
        for( DynamicObject d: col){
            // Numbers the rows from 1, zero-padded to the digit count of the row count. For
            // example, 12 rows give "01" to "12", and 9 rows give "1" to "9".
            d.set("dseq",String.format("%0"+(col.size()+"").length()+"d", seq++));
        }
        // Runs after dseq is final, using the SEQ_SORT rule.
        AdjustConvertUtil.setAdjustDataShowSeq(col, AdjustDataSortRuleEnum.SEQ_SORT);
        return col;
    }

    /**
     * The entity dimension returns the resolved buyer or seller id directly. My-company and
     * internal company are looked up by number in their own dimensions, and any other dimension
     * type returns 0.
     */
    private Long getOrgIdByDimType(String dimType, AdjustReportData reportData, AdjustReportData.Entry entryData) {
        // 按明细行配置取买方或卖方组织
        if (PresetConstant.ENTITY_DIM.equals(dimType)) {
            String entityType = entryData.getTmplSettingEntry().getEntity();
            // Entity setting "1" picks the buyer, and any other value picks the seller.
            return "1".equals(entityType) ? reportData.getBuyerOrgId() : reportData.getSalerOrgId();
        } else if (PresetConstant.MYCOMPANY_DIM.equals(dimType)) {
            // Models without a my-company dimension get 0 instead of a lookup.
            if (ac.isExistsMyCompanyDim()) {
                String myCompanyType = entryData.getTmplSettingEntry().getMycompany();
                String myCompanyNum = "1".equals(myCompanyType) ? reportData.getBuyerOrgNumber() : reportData.getSalerOrgNumber();
                IDNumberTreeNode mycompany = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), myCompanyNum);
                // An id of -1 marks a number not found in the dimension. It throws, which aborts
                // the save and its transaction.
                if (mycompany.getId() == -1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("我方组织维度未找到成员：%s", "AdjustRecordHelper_07", "fi-bcm-business", new Object[0]), myCompanyNum));
                }
                return mycompany.getId();
            } else {
                return 0L;
            }
        } else if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimType)) {
            String icCompanyType = entryData.getTmplSettingEntry().getOpcompany();
            // Opcompany "1" picks the buyer and "2" the seller. Any other value looks up the
            // member numbered "ICNone".
            String myCompanyNum = "1".equals(icCompanyType) ? reportData.getBuyerOrgNumber() : "2".equals(icCompanyType) ? reportData.getSalerOrgNumber() : "ICNone";
            IDNumberTreeNode icMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(ac.getModelId()), DimTypesEnum.INTERCOMPANY.getNumber(), myCompanyNum);
            if (icMember.getId() == -1) {
                throw new KDBizException(String.format(ResManager.loadKDString("往来组织维度未找到成员：%s", "AdjustRecordHelper_08", "fi-bcm-business", new Object[0]), myCompanyNum));
            }
            return icMember.getId();
        } else {
            return 0L;
        }
    }

    /**
     * 构建通用维度行
     */
    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        // Builds one common dimension row that pairs a dimension id with a member id at the given
        // seq.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Builds one spread dimension row. buildAdjustHeader always passes a null member here.
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * 检查组织期间是否开启（期间管理和智能合并期间）
     * @param orgNum 组织编码
     */
    private void checkOrgPeriodOpen(String orgNum) {
        // The period checks run only when the model's "CM012" parameter is true.
        boolean periodManage = ConfigServiceHelper.getBoolParam(ac.getModelId(), "CM012");
        if (periodManage) {
            // A null row means no open data period. An entrystatus of "B" gives the rejection
            // about the adjustment entry period.
            DynamicObject checkRows = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(ac.getModelId(),
                    orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId());
            if (checkRows == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "AdjustRecordService_2", "fi-bcm-business", new Object[0]), orgNum));
            } else if ("B".equals(checkRows.getString("entrystatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启调整分录期间，操作失败。", "AdjustRecordService_3", "fi-bcm-business", new Object[0]), orgNum));
            }
        }
        // 默认币流程已提交则不允许操作
        if (AllInOneUtils.isSubmitted(ac.getModelId(), orgNum, ac.getScenarioId(), ac.getYearId(), ac.getPeriodId())) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 对应的智能合并默认币流程已提交，操作失败。", "AdjustRecordService_4", "fi-bcm-business", new Object[0]), orgNum));
        }
    }
}
