/*
 * Reads and maintains merge-control status records of the bcm_mergecontrolstatus entity, keyed by
 * model, scenario, year, period, organization number and currency number. The records of one
 * organization are split into an entity-currency record (its own currency), a parent-currency
 * record (its parent's currency, or a currency passed in), and every record whose currency differs
 * from the entity currency; these three are wrapped in MergeData. getOrInitMcData creates and
 * saves any missing records with calculate status "B" and then reloads them. The update methods
 * reset calculate status "C" to "B", except where flow status is also "C"; those record ids are
 * written to the error log instead. Organization ids are turned into numbers through MemberReader,
 * because the records store organization numbers.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.serviceHelper.ErrorLogServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.ArrayUtils;

public class MergeStatusService {
    private static final Log logger = LogFactory.getLog(MergeStatusService.class);

    /**
     * Instances are obtained through getInstance.
     */
    private MergeStatusService() {
    }

    /**
     * A new instance is returned on every call; the class has no instance fields, so any instance
     * behaves the same.
     */
    public static MergeStatusService getInstance() {
        return new MergeStatusService();
    }

    /**
     * Loads every currency record of one organization in one period. With no parent node,
     * pcCurrency stays null, so pcData is found only if a record's currency number is also null.
     * When the parent currency equals the entity currency, ecData and pcData are the same object.
     */
    public MergeData getMergeData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();
        QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "=", orgNumber);
        DynamicObject[] mcs = BusinessDataServiceHelper.load(
                "bcm_mergecontrolstatus", MergeConstant.getSelectFields(), qcf.toArray());

        String ecCurrency = orgNode.getCurrency();
        String pcCurrency = null;
        if (orgNode.getParent() != null) {
            pcCurrency = orgNode.getParent().getCurrency();
        }

        DynamicObject ecData = Stream.of(mcs)
                .filter(m -> Objects.equals(ecCurrency, m.getString("currencynumber")))
                .findFirst()
                .orElse(null);

        String finalPcCurrency = pcCurrency;
        DynamicObject pcData = Stream.of(mcs)
                .filter(m -> Objects.equals(finalPcCurrency, m.getString("currencynumber")))
                .findFirst()
                .orElse(null);

        // For example, with entity currency CNY, parent currency USD and stored records CNY, USD
        // and HKD, ecData is the CNY record, pcData is USD, and allConvertData is [USD, HKD].
        List<DynamicObject> allConvertData = Stream.of(mcs)
                .filter(m -> !Objects.equals(ecCurrency, m.getString("currencynumber")))
                .collect(Collectors.toList());

        return new MergeData(ecData, pcData, allConvertData, orgNode);
    }

    /**
     * 查看合并状态
     */
    public Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        // Passes isManual as false, so each parent currency comes from the organization tree.
        return batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, false, null);
    }

    /**
     * 查看合并状态
     */
    public Map<Long, McStatus> batchGetMcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId,
                                                Collection<Long> orgIds, boolean isManual, String currencyNumber) {
        // The result has one entry per distinct id in orgIds, including organizations with no
        // stored records, whose status comes from an empty MergeData.
        Map<Long, MergeData> mcDataMap = batchGetMcData(modelId, scenarioId, yearId, periodId, orgIds, isManual, currencyNumber);
        Map<Long, McStatus> mcMap = new HashMap<>(mcDataMap.size());
        for (Map.Entry<Long, MergeData> entry : mcDataMap.entrySet()) {
            mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
        }

        return mcMap;
    }

    /**
     * Unlike getMergeData, the returned data reflects stored records after any missing entity- or
     * parent-currency record has been created.
     */
    public MergeData getOrInitMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
        // 查看合并状态
        MergeData mergeData = getMergeData(modelId, scenarioId, yearId, periodId, orgId);
        // 缺失的状态记录在此补建
        mergeData = initMcData(modelId, scenarioId, yearId, periodId, orgId, mergeData);

        return mergeData;
    }

    /**
     * 查看合并状态
     */
    public Map<String, McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds,
                                                          Collection<Long> periodIds, Collection<Long> orgIds) {
        // Keys have the form scenarioId_yearId_periodId_orgNumber, as built in
        // batchGetMcData4Periods.
        Map<String, MergeData> mcDataMap = batchGetMcData4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
        Map<String, McStatus> mcMap = new HashMap<>(mcDataMap.size());
        for (Map.Entry<String, MergeData> entry : mcDataMap.entrySet()) {
            mcMap.put(entry.getKey(), entry.getValue().getMergeStatus());
        }

        return mcMap;
    }

    /**
     * Runs one query for all organizations instead of one per organization. A root organization
     * falls back to its own currency as parent currency, which makes pcDyn the same record as
     * ecDyn. In manual mode the given currency is used for every organization, and a null currency
     * throws KDBizException.
     */
    private Map<Long, MergeData> batchGetMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds,
                                                boolean isManual, String currencyNumber) {
        Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);

        QFBuilder qcf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "in", orgNumbers);
        DynamicObject[] mcs = BusinessDataServiceHelper.load(
                "bcm_mergecontrolstatus", MergeConstant.getSelectFields(), qcf.toArray());

        // Two ids resolving to the same organization number would share this list.
        Map<String, List<DynamicObject>> orgMap = Stream.of(mcs).collect(Collectors.groupingBy(m -> m.getString("orgnumber")));

        Map<Long, MergeData> map = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();

            String ecCurrency = orgNode.getCurrency();
            String pcCurrency;
            if (isManual) {
                if (currencyNumber == null) {
                    throw new KDBizException("Currency is null");
                }
                pcCurrency = currencyNumber;
            } else {
                if (orgNode.getParent() != null) {
                    pcCurrency = orgNode.getParent().getCurrency();
                } else {
                    pcCurrency = ecCurrency;
                }
            }

            DynamicObject ecDyn = null;
            DynamicObject pcDyn = null;
            List<DynamicObject> allConvertList = new ArrayList<>();

            // Null when the organization has no stored record; it then keeps null ec and pc
            // records and an empty convert list.
            List<DynamicObject> dynList = orgMap.get(orgNumber);
            if (dynList != null) {
                ecDyn = dynList.stream()
                        .filter(m -> Objects.equals(ecCurrency, m.getString("currencynumber")))
                        .findFirst()
                        .orElse(null);

                pcDyn = dynList.stream()
                        .filter(m -> Objects.equals(pcCurrency, m.getString("currencynumber")))
                        .findFirst()
                        .orElse(null);

                allConvertList = dynList.stream()
                        .filter(m -> !Objects.equals(ecCurrency, m.getString("currencynumber")))
                        .collect(Collectors.toList());
            }

            map.put(orgId, new MergeData(ecDyn, pcDyn, allConvertList, orgNode));
        }

        return map;
    }

    /**
     * Covers many scenarios, years and periods in one query. QueryServiceHelper returns plain rows
     * with the relation fields, so scenario.id, year.id and period.id can be read for grouping.
     */
    private Map<String, MergeData> batchGetMcData4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds,
                                                          Collection<Long> periodIds, Collection<Long> orgIds) {
        Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);

        QFBuilder qcf = new QFBuilder("model", "=", modelId)
                .and("scenario", "in", scenarioIds)
                .and("year", "in", yearIds)
                .and("period", "in", periodIds)
                .and("orgnumber", "in", orgNumbers);
        DynamicObjectCollection mcs = QueryServiceHelper.query(
                "bcm_mergecontrolstatus", MergeConstant.getSelectFields() + "," + MergeConstant.getRelFields(), qcf.toArray());

        // Example: scenario 1, year 2, period 3 and organization A01 give the key "1_2_3_A01"; the
        // key built further down must use the same order and separator, or no lookup would match.
        Map<String, List<DynamicObject>> orgMap = mcs.stream()
                .collect(Collectors.groupingBy(m -> String.join("_", m.getString("scenario.id"), m.getString("year.id"),
                        m.getString("period.id"), m.getString("orgnumber"))));

        Map<String, MergeData> map = new HashMap<>(orgIds.size());

        // Produces an entry for every combination of scenario, year, period and organization,
        // whether or not records exist for it.
        for (Long scenarioId : scenarioIds) {
            for (Long yearId : yearIds) {
                for (Long periodId : periodIds) {
                    for (Long orgId : orgIds) {
                        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                        String orgNumber = orgNode.getNumber();

                        String ecCurrency = orgNode.getCurrency();
                        String pcCurrency;
                        if (orgNode.getParent() != null) {
                            pcCurrency = orgNode.getParent().getCurrency();
                        } else {
                            pcCurrency = ecCurrency;
                        }

                        DynamicObject ecDyn = null;
                        DynamicObject pcDyn = null;
                        List<DynamicObject> allConvertList = new ArrayList<>();

                        String key = String.join("_", String.valueOf(scenarioId), String.valueOf(yearId), String.valueOf(periodId), orgNumber);
                        List<DynamicObject> dynList = orgMap.get(key);
                        if (dynList != null) {
                            ecDyn = dynList.stream()
                                    .filter(m -> Objects.equals(ecCurrency, m.getString("currencynumber")))
                                    .findFirst()
                                    .orElse(null);

                            pcDyn = dynList.stream()
                                    .filter(m -> Objects.equals(pcCurrency, m.getString("currencynumber")))
                                    .findFirst()
                                    .orElse(null);

                            allConvertList = dynList.stream()
                                    .filter(m -> !Objects.equals(ecCurrency, m.getString("currencynumber")))
                                    .collect(Collectors.toList());
                        }

                        map.put(key, new MergeData(ecDyn, pcDyn, allConvertList, orgNode));
                    }
                }
            }
        }

        return map;
    }


    /**
     * Returns the given mergeData unchanged when nothing is missing. Otherwise the missing records
     * are saved, and the data is reloaded in the finally block. The result therefore shows what is
     * actually stored, even if the save failed and was only logged.
     */
    private MergeData initMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId, MergeData mergeData) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        String orgNumber = orgNode.getNumber();

        DynamicObject ecData = mergeData.getEcData();
        DynamicObject pcData = mergeData.getPcData();
        List<DynamicObject> allConvertData = mergeData.getAllConvertData();

        String ecCurrency = orgNode.getCurrency();
        // Without a parent this stays null, and the parent check below then prevents a
        // parent-currency record.
        String pcCurrency = null;
        if (orgNode.getParent() != null) {
            pcCurrency = orgNode.getParent().getCurrency();
        }

        List<DynamicObject> dyns = new ArrayList<>();
        if (ecData == null) {
            ecData = buildNewMcData(modelId, scenarioId, yearId, periodId, orgNumber);
            ecData.set("currencynumber", ecCurrency);
            ecData.set("calculatestatus", "B");
            dyns.add(ecData);
        }

        // 上级不是根节点 Entity、且父币与本币不同时，补建父币记录
        if (orgNode.getParent() != null
                && !"Entity".equals(orgNode.getParent().getNumber())
                && pcData == null && !Objects.equals(ecCurrency, pcCurrency)) {
            pcData = buildNewMcData(modelId, scenarioId, yearId, periodId, orgNumber);
            pcData.set("currencynumber", pcCurrency);
            pcData.set("calculatestatus", "B");
            dyns.add(pcData);
            // This also modifies the convert list of the MergeData passed in; the reload below
            // replaces that object anyway.
            allConvertData.add(pcData);
        }

        if (!dyns.isEmpty()) {
            try {
                SaveServiceHelper.save(dyns.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                logger.error("Init MergeStatus Error: ", ex);
            } finally {
                // Runs after a successful save as well as after a logged failure.
                mergeData = getMergeData(modelId, scenarioId, yearId, periodId, orgId);
            }
        }

        return mergeData;
    }

    /**
     * Sets only the key fields; callers set currency and calculate status, and nothing is saved
     * here.
     */
    private DynamicObject buildNewMcData(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_mergecontrolstatus");
        dynamicObject.set("model", modelId);
        dynamicObject.set("scenario", scenarioId);
        dynamicObject.set("year", yearId);
        dynamicObject.set("period", periodId);
        dynamicObject.set("orgnumber", orgNumber);
        return dynamicObject;
    }

    /**
     * Only records whose calculate status is "C" are loaded. Those with flow status "C" keep it
     * and their ids are logged; the rest become "B". The records are saved first, then the parent
     * organizations are reset, then the log is written.
     */
    public void updateCalcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber) {
        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "=", orgNumber).and("calculatestatus", "=", "C");

        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,calculatestatus,flowstatus", qf.toArray());

        // With nothing to reset, parent records are left untouched too.
        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }

        List<String> info = new ArrayList<>();

        for (DynamicObject dyn : mergeObjs) {
            if ("C".equals(dyn.getString("flowstatus"))) {
                info.add(dyn.getString("id"));
            } else {
                dyn.set("calculatestatus", "B");
            }
        }

        // Every loaded record is saved, including those left unchanged because their flow status
        // is "C".
        SaveServiceHelper.update(mergeObjs);

        // Reached whenever at least one "C" record exists, even if all of them were skipped
        // because of their flow status.
        updateParentStatus(modelId, scenarioId, yearId, periodId, orgNumber);

        if (!info.isEmpty()) {
            ErrorLogServiceHelper.saveErrorLog(modelId, "ResetMCStatus", String.join(",", info), ThrowableHelper.getThreadTrace());
        }
    }

    /**
     * Batch form for several organizations. It differs in two ways: parent organizations are not
     * reset, and the error log is written before the update.
     */
    public void batchUpdateCalcStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, Collection<Long> orgIds) {
        Collection<String> orgNumbers = getOrgNumber4Id(modelId, orgIds);

        QFBuilder qf = new QFBuilder("model", "=", modelId).and("scenario", "=", scenarioId).and("year", "=", yearId).and("period", "=", periodId)
                .and("orgnumber", "in", orgNumbers).and("calculatestatus", "=", "C");

        DynamicObject[] mergeObjs = BusinessDataServiceHelper.load("bcm_mergecontrolstatus",
                "id,calculatestatus,flowstatus,orgnumber", qf.toArray());

        if (ArrayUtils.isEmpty(mergeObjs)) {
            return;
        }

        List<String> info = new ArrayList<>();

        for (DynamicObject dyn : mergeObjs) {
            if ("C".equals(dyn.getString("flowstatus"))) {
                info.add(dyn.getString("id"));
            } else {
                dyn.set("calculatestatus", "B");
            }
        }

        if (!info.isEmpty()) {
            ErrorLogServiceHelper.saveErrorLog(modelId, "ResetMCStatus", String.join(",", info), ThrowableHelper.getThreadTrace());
        }

        SaveServiceHelper.update(mergeObjs);
    }

    /**
     * Sets every existing entity- and parent-currency record of the organizations returned by
     * MergeControlHelper to "B", whatever their flow status is. Missing records are not created.
     * For a root organization, ecData and pcData are one object, so it is added to the save list
     * twice.
     */
    private void updateParentStatus(Long modelId, Long scenarioId, Long yearId, Long periodId, String orgNumber) {

        DynamicObjectCollection parentOrgs = MergeControlHelper.searchNeedDealOrgs(modelId, scenarioId, yearId, periodId, orgNumber,
                false);

        Map<Long, MergeData> mcStatusMap = batchGetMcData(modelId, scenarioId, yearId, periodId,
                (Collection<Long>) parentOrgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));

        List<DynamicObject> dynList = new ArrayList<>();
        for (MergeData mcData : mcStatusMap.values()) {
            DynamicObject ecData = mcData.getEcData();
            DynamicObject pcData = mcData.getPcData();
            if (ecData != null) {
                ecData.set("calculatestatus", "B");
                dynList.add(ecData);
            }
            if (pcData != null) {
                pcData.set("calculatestatus", "B");
                dynList.add(pcData);
            }
        }

        SaveServiceHelper.save(dynList.toArray(new DynamicObject[0]));
    }

    /**
     * The set removes duplicate numbers, so the result can be shorter than orgIds; it is used only
     * for the "in" filters.
     */
    private Collection<String> getOrgNumber4Id(Long modelId, Collection<Long> orgIds) {
        Collection<String> orgNumbers = new HashSet<>(orgIds.size());

        for (Long orgId : orgIds) {
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
            String orgNumber = orgNode.getNumber();

            orgNumbers.add(orgNumber);
        }

        return orgNumbers;
    }

}
