/*
 * Reports entry organisations that are archived in the consolidation. beforeValidate must run
 * first, since it fills orgIds from the entry rows. dealValidate then fetches the status of all of
 * them for the entry's scenario, year and period in one batch call. Every archived organisation is
 * listed in one message.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/** The entry's organisations (the merge node for relation processes) must not be archived in the consolidation. */
public class AdjustCheckArchiveStatusSpreadValidator extends AbstractSpreadValidator {

    /**
     * Insertion-ordered and free of duplicates, and cleared on each run so a reused validator
     * carries nothing over.
     */
    private final Set<Long> orgIds = new LinkedHashSet<>(16);

    @Override
    protected void beforeValidate() {
        orgIds.clear();
        // Relation processes take the organisation from the merge node column.
        boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess());
        iterator(row -> {
            Map<String, Long> dims = getRowDimDataFromCache(row);
            // Each row falls back in turn: merge node, then the row's Entity, then the header's
            // member. A relation row with merge node 0 and Entity 101 gives 101, and a row with
            // both 0 takes the header's merge node.
            Long orgId = hasMerge ? dims.get(AdjustModelUtil.MERGENODE) : dims.get("Entity");
            if (hasMerge && (orgId == null || orgId == 0L)) {
                orgId = dims.get("Entity");
            }
            if (orgId == null || orgId == 0L) {
                orgId = getCommonMemMap().get(hasMerge ? AdjustModelUtil.MERGENODE : "Entity");
            }
            if (orgId != null && orgId != 0L) {
                orgIds.add(orgId);
            }
        });
    }

    @Override
    protected void dealValidate() {
        // Without organisations no status query is made.
        if (orgIds.isEmpty()) {
            return;
        }
        Map<Long, McStatus> statusMap = McStatus.batchGetMcStatus(getModelId(), orgIds, getAdjustModel().getScenarioId(),
                getAdjustModel().getYearId(), getAdjustModel().getPeriodId());
        Set<String> archived = new LinkedHashSet<>(8);
        for (Long orgId : orgIds) {
            McStatus status = statusMap.get(orgId);
            // An organisation with no status entry counts as not archived.
            if (status != null && status.getArchive().isArchive()) {
                archived.add(MemberReader.findEntityMemberById(getModelNum(), orgId).getNumber());
            }
        }
        if (!archived.isEmpty()) {
            // The error goes to row -1, not to an entry row, and the archived numbers print as the
            // set, for example [A, B].
            addErrorMessage(-1, String.format("%1$s%2$s%3$s",
                    ResManager.loadKDString("当前操作失败，失败原因：", "AdjustCheckArchiveStatusSpreadValidator_0", "fi-bcm-formplugin"),
                    archived, ResManager.loadKDString("组织在智能合并中已归档。", "AdjustCheckArchiveStatusSpreadValidator_1", "fi-bcm-formplugin")));
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckArchiveStatusSpreadValidator";
    }
}
