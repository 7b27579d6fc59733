/*
 * Static shortcuts to the shared MergeStatusService instance for reading and updating the
 * consolidation status of organisations; each call fetches the instance and passes its arguments
 * through.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.Map;

import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;

/**
 * The merge (consolidation) status of organisations in a scenario, year and period.
 */
public class MergeStatusHelper {

    private static MergeStatusService service() {
        return MergeStatusService.getInstance();
    }

    public static McStatus getMcStatus(long modelId, long scenarioId, long yearId, long periodId, long orgId) {
        // Reads the organisation's merge data first and returns only its status.
        return service().getMergeData(modelId, scenarioId, yearId, periodId, orgId).getMergeStatus();
    }

    public static Map<Long, McStatus> batchGetMcStatus(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> orgIds) {
        // Batch read for one scenario, year and period; the last two arguments are always passed
        // as false and null.
        return service().batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgIds, false, null);
    }

    public static Map<String, McStatus> batchGetMcStatus4Periods(Long modelId, Collection<Long> scenarioIds, Collection<Long> yearIds,
                                                                 Collection<Long> periodIds, Collection<Long> orgIds) {
        // The same read across several scenarios, years and periods at once; the result is keyed
        // by string rather than by organisation id.
        return service().batchGetMcStatus4Periods(modelId, scenarioIds, yearIds, periodIds, orgIds);
    }

    /** Marks the organisation (and its parents) as needing calculation again. */
    public static void updateCalcStatus(long modelId, long scenarioId, long yearId, long periodId, String orgNumber) {
        service().updateCalcStatus(modelId, scenarioId, yearId, periodId, orgNumber);
    }

    public static void batchUpdateCalcStatus(long modelId, long scenarioId, long yearId, long periodId, Collection<Long> orgIds) {
        // Batch form of updateCalcStatus that takes organisation ids instead of a number.
        service().batchUpdateCalcStatus(modelId, scenarioId, yearId, periodId, orgIds);
    }
}
