/*
 * Validates each checked row of an adjustment spreadsheet against dimension-member rules and adds
 * an error message to the row for the first rule it breaks. beforeValidate must run first, because
 * it loads the data type of every account in the sheet into acctDatatypeMap, which
 * checkAccountType reads. For each row, dealValidate builds a map of dimension number to member
 * id: the common members, overlaid with the row's own members. It then runs the checks in a
 * short-circuit chain. Most checks are protected so that subclasses can reuse them in their own
 * order.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 
 * 调整单明细校验维度数据
 *
 */
public class AdjustCheckDimMemSpreadValidator extends AbstractSpreadValidator {

    /**
     * Maps an account member id to its datatype string and is filled once by beforeValidate; an
     * account missing from it falls back to DataTypeEnum.DEFAULT in checkAccountType.
     */
    private Map<Long, String> acctDatatypeMap = new HashMap<>(50);

    protected String getValidatorKey() {
        return "AdjustCheckDimMemSpreadValidator";
    }

    protected void beforeValidate() {
        // Only the account ids found in the sheet's Account column are queried, so one query
        // covers every row.
        QFBuilder qb = new QFBuilder("id", "in", this.getSpreadMemIdSetByDimNumFromCache("Account"));
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AdjustCheckDimMemSpreadValidator_account",
                "bcm_accountmembertree", "id,datatype", qb.toArray(), null)) {
            ds.forEachRemaining(row -> this.acctDatatypeMap.put(row.getLong("id"), row.getString("datatype")));
        }

    }

    protected void dealValidate() {

        this.iterator(row -> {
            if (this.needCheck(row)) {
                // Each row gets a fresh copy, so putAll does not change the common map, and row
                // values win where both hold a dimension; for example, a row's Entity replaces the
                // common Entity.
                Map<String, Long> dimMemMap = new HashMap<>(this.getCommonMemMap());
                dimMemMap.putAll(getRowDimDataFromCache(row));
                // && short-circuits: once a check fails and adds its message, the later checks are
                // not run, so this chain reports at most one error per row.
                boolean isSuccess = this.checkDimLabel(row, dimMemMap) && this.checkAccountType(row, dimMemMap.get("Account"))
                        && this.checkAccountDimVal(row, dimMemMap) && this.checkDimMemIsLeaf(row, dimMemMap)
                        && this.checkOrgMatchMerge(row, dimMemMap.get("bcm_mergenode"), dimMemMap.get("Entity"))
                        && this.checkAccountCalc(row, dimMemMap.get("Account"));
            }
        });

    }

    // 校验各维度成员是否满足科目有效性配置
    protected boolean checkAccountDimVal(Integer row, Map<String, Long> dimMemMap) {
        // The account id is read from the row's Account cell rather than from dimMemMap.
        Long accId = (Long) this.getCell(row, "Account").getUserObject("membid");
        IDNumberTreeNode accTree = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", accId);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
            // The allowed member numbers are cached in ThreadCache under "<validatorKey>-<accId>",
            // for example "AdjustCheckDimMemSpreadValidator-1001", so rows that share an account
            // build them once per thread.
            Map<String, Set<String>> accountDimValMap = (Map<String, Set<String>>) ThreadCache
                    .get(this.getValidatorKey().concat("-").concat(accId.toString()), () -> {
                        Map<String, Set<String>> accResult = new HashMap<>(16);
                        // The configured ids per dimension are turned into member numbers so they
                        // can be compared with the row members' numbers; a null or empty
                        // configuration yields an empty map.
                        Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
                        if (acc != null && acc.size() > 0) {
                            acc.forEach((dimNum, ids) -> {
                                accResult.put(dimNum, ids.stream()
                                        .map(id -> MemberReader
                                                .findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), id)
                                                .getNumber())
                                        .collect(Collectors.toSet()));
                            });
                        }
                        return accResult;
                    });
            // An empty configuration means the account restricts no dimension, so the row passes.
            if (accountDimValMap.size() > 0) {
                Set<String> noCheckDimSet = new HashSet<>(accountDimValMap.size());
                accountDimValMap.forEach((dimnum, numbers) -> {
                    // A dimension configured on the account but absent from the row's map is not
                    // checked.
                    if (dimMemMap.containsKey(dimnum)) {
                        if (!numbers.contains(
                                MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnum), dimMemMap.get(dimnum))
                                        .getNumber()))
                            noCheckDimSet.add(this.getSctx().getDimensionByNumber(dimnum).getName());
                    }
                });
                // The names of all failing dimensions go into one message instead of one error per
                // dimension.
                if (noCheckDimSet.size() > 0) {
                    this.addErrorMessage(row,
                            ResManager.loadKDString("以下维度%s不满足科目有效性配置，请检查。", "AdjustCheckDimMemSpreadValidator_0",
                                    "fi-bcm-formplugin", new Object[] {noCheckDimSet}));
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean checkDimLabel(Integer row, Map<String, Long> dimMemMap) {
        // Walks every dimension of the scheme context; the first member with LABEL storage type
        // fails the row, and members that are not found are skipped here.
        for (Dimension dim : getSctx().getDimensions()) {
            Long membid = dimMemMap.get(dim.getNumber());
            IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(), dim.getMembermodel(), membid);
            if (IDNumberTreeNode.NotFoundTreeNode != dimTree && StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                this.addErrorMessage(row, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName()));
                return false;
            }
        }
        return true;
    }

    /**
     * Text, date and enumeration accounts are rejected first; any other account whose drcrdirect
     * property equals NONE is rejected next. An account that is not found passes this check.
     */
    protected boolean checkAccountType(Integer row, Long accId) {
        IDNumberTreeNode accTree = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", accId);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
            DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex(this.acctDatatypeMap.getOrDefault(accId, DataTypeEnum.DEFAULT.getOIndex()));
            if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
                this.addErrorMessage(row, ResManager.loadKDString("科目是%s成员，不可进行操作。", "AdjustCheckDimMemSpreadValidator_1", "fi-bcm-formplugin",
                        new Object[] {accountType.getName()}));
                return false;
            } else if (DrCRDirectEnum.NONE.getOIndex().equals(accTree.getProperty("drcrdirect"))) {
                this.addErrorMessage(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The merge node is exempt. Non-leaf members fail for every dimension except Entity. Under the
     * DADJ or DEJE process a leaf Entity fails instead, so those processes need a non-leaf
     * organization.
     */
    protected boolean checkDimMemIsLeaf(Integer row, Map<String, Long> dimMemMap) {
        String processNum = this.getAdjustModel().getProcess();
        for (Map.Entry<String, Long> enrty : dimMemMap.entrySet()) {
            String dimNum = enrty.getKey();
            if ("bcm_mergenode".equals(dimNum))
                continue;
            IDNumberTreeNode dimTree =
                    MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), enrty.getValue());
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                // 维度成员为空存在其他校验
                continue;
            }
            if (!dimTree.isLeaf()) {
                if (!"Entity".equals(dimNum)) {
                    this.addErrorMessage(row, String
                            .format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustSaveOperation_12", "fi-bcm-formplugin", new Object[0]),
                                    new Object[] {dimNum, dimTree.getName()}));
                    return false;
                }
            } else if ("Entity".equals(dimNum) && ("DADJ".equals(processNum) || "DEJE".equals(processNum))) {
                this.addErrorMessage(row, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AdjustSaveOperation_11", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only for processes that OrgRelaProcessMembPool.isRelaProcess accepts. The entity's long
     * number must contain the merge node's number between "!" marks; for example, long number
     * A!B!C contains !B!, so merge node B matches.
     */
    private boolean checkOrgMatchMerge(Integer row, final Long mergeId, final Long orgId) {
        if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
            IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(getModelNum(), orgId);
            IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(), mergeId);
            if (!orgTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
                this.addErrorMessage(row, String.format(
                        ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。",
                                "AdjustCheckDimMemValidator_4", "fi-bcm-formplugin", new Object[0]),
                        orgTree.getLongNumber(), mergeTree.getLongNumber()));
                return false;
            }
        }
        return true;
    }

    /**
     * An account whose iscaltype property reads "1" or "true" as text counts as a calculated
     * account and fails.
     */
    protected boolean checkAccountCalc(Integer row, Long accId) {
        IDNumberTreeNode accTree = MemberReader.findMemberById(getModelNum(), "bcm_accountmembertree", accId);
        boolean flag;
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
            // Comparing the toString form accepts either a numeric or a boolean stored value.
            flag = "1".equals(accTree.getProperty("iscaltype").toString()) || "true".equals(accTree.getProperty("iscaltype").toString());
            if (flag) {
                this.addErrorMessage(row, AdjustCheckDimMemValidator.calAcctTextMessage());
                return false;
            }
        }

        return true;
    }
}
