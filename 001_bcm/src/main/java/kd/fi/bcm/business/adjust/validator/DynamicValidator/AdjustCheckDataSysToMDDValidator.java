/*
 * Checks adjustment entries against the period status and the intelligent-consolidation flow
 * status of the organizations they post to, adding one error per failing adjustment.
 * beforeValidate walks every adjustment's default-currency rows and resolves each row to an
 * organization id. For relational processes it uses the merge dimension, falling back to
 * adjust.entity; otherwise it uses entity. It keeps only ids found in the entity member tree, then
 * batch-loads period status (only when CM012 is on) and McStatus for all of them in one go.
 * validateSingle reads these shared maps, so they must be filled first; afterValidate clears them.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * description: 对接系统为MDD统一主数据时校验
 */
public class AdjustCheckDataSysToMDDValidator extends AbstractValidator {

    public static final List<String> submitProcessList = Arrays.asList("ADJ", "ARPT", "CADJ", "PRPT", "EJE", "CC", "CCADJ", "CCTotal");

    /**
     * One adjustment can hold rows for several organizations, so ids are grouped per adjustment;
     * the set semantics drop duplicates from repeated rows.
     */
    private final HashMultimap<Long, Long> adjustId2OrgId = HashMultimap.create();
    /**
     * Organization id to member number, used both for the period lookup by number and for the
     * error text.
     */
    private final Map<Long, String> orgMap = new HashMap<>(100);
    /**
     * Stays null when CM012 is off, which is how checkPeriodStatus knows to skip the period check.
     */
    private Set<String> periodStatusOpenOrgNum;
    private Map<Long, McStatus> org2MC;
    @Override
    protected void beforeValidate() {
        iterator((adjust, adjustDataList) -> {
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
            adjustDataList.forEach(adjustData -> {
                // Only default-currency rows contribute organizations; rows in other currencies
                // never reach either check.
                if (adjustData.getBoolean("isdefaultcurrency")) {
                    Long orgId = 0L;
                    if (hasMerge) {//关联处理
                        orgId = AdjustmentServiceHelper.transformDimid(adjustData, "merge");
                        // A relational row with no merge member (null or 0) is checked against the
                        // adjustment's own entity instead.
                        if (orgId == null || orgId == 0){
                            orgId = AdjustmentServiceHelper.transformDimid(adjustData, "adjust.entity");
                        }
                    } else {
                        orgId = AdjustmentServiceHelper.transformDimid(adjustData, "entity");
                    }
                    IDNumberTreeNode node = MemberReader.findMemberById(getCtx().getModelId(), "bcm_entitymembertree", orgId);
                    // Ids missing from the member tree are dropped here, so they take part in
                    // neither check.
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                        adjustId2OrgId.put(adjust.getLong("id"), orgId);
                        orgMap.put(orgId, node.getNumber());
                    }
                }
            });
        });
        //CM012 = false 期间状态不校验
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")){
            // Numbers in the returned key set count as open; any collected organization whose
            // number is absent fails checkPeriodStatus.
            periodStatusOpenOrgNum = PeriodSettingHelper.batchCheckPeriodStatus(getModelId(), new HashSet<>(orgMap.values()), getScene(), getYear(), getPeriod(), "entrystatus").keySet();
        }
        org2MC = McStatus.batchGetMcStatus(getModelId(), orgMap.keySet(), getScene(), getYear(), getPeriod());
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // A return on an adjustment that is not yet audited skips both checks.
        if (AdjustOperTypeEnum.BACKOPERATION == getCtx().getOperTypeEnum() && !RptAdjustStatusEnum.AUDIT.status().equals(adjust.getString("status"))) {// 非审核状态的打回不做校验
            return;
        }
        // The period check runs first and stops the flow check, so an adjustment gets at most one
        // of the two errors.
        if (!checkPeriodStatus(adjust, adjustDataList)){
            return;
        }
        if (!checkFlowStatus(adjust, adjustDataList)){
            return;
        }
    }

    private boolean checkPeriodStatus(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        if (periodStatusOpenOrgNum != null) {
            // An adjustment with no recorded organization gets an empty set from the multimap, so
            // it passes.
            Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
            // Example: organizations A and B with open set {A} give {B}, and the error lists [B].
            Set<String> periodStatusColsed = orgIdSet.stream()
                    .filter(orgId -> !periodStatusOpenOrgNum.contains(orgMap.get(orgId)))
                    .map(orgMap::get)
                    .collect(Collectors.toSet());
            if (periodStatusColsed.size() > 0) {
                addErrorMessage(adjust, String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。", "AdjustCheckDataSysToMDDValidator_8", "fi-bcm-business"), periodStatusColsed));
                return false;
            }
        }
        return true;
    }

    private boolean checkFlowStatus(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        String process = adjust.getString("process");
        Set<Long> orgIdSet = adjustId2OrgId.get(adjust.getLong("id"));
        Set<String> flowNoCheckSet = new HashSet<>(org2MC.size());
        orgIdSet.forEach(orgId -> {
            McStatus mcstatus = org2MC.get(orgId);
            IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(getModelNum(), orgId);
            // An organization with no McStatus passes. Otherwise its flow must be submitted to
            // fail, and for RAdj its PC flow must also be submitted.
            if (mcstatus != null && mcstatus.getFlow().isSubmit()) {
                if ("RAdj".equals(process)) {
                    if (mcstatus.getPcFlow().isSubmit()) {
                        // Labelled as number[name] so the message identifies each blocking
                        // organization.
                        flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
                    }
                } else {
                    if (mcstatus.getFlow().isSubmit()) {
                        flowNoCheckSet.add(orgTree.getNumber() + "[" + orgTree.getName() + "]");
                    }
                }
            }
        });
        if (flowNoCheckSet.size() > 0) {
            addErrorMessage(adjust, String.format(ResManager.loadKDString("%s在智能合并中对应的状态不是处理中，无法进行审核以及审核后的打回操作。", "AdjustCheckDataSysToMDDValidator_5", "fi-bcm-business"), flowNoCheckSet));
            return false;
        }
        return true;
    }

    @Override
    protected void afterValidate() {
        // Clearing the state keeps a later batch from reading organizations or statuses left from
        // this one.
        super.afterValidate();
        adjustId2OrgId.clear();
        orgMap.clear();
        periodStatusOpenOrgNum = null;
        org2MC = null;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataSysToMDDValidator";
    }
}
