/*
 * Drives the progress cache for one merge id through init, set and remove. It checks the counts
 * with MergeProgressHelper.getFinishedCount, whose pair holds finished leaves (p1) and finished
 * orgs (p2).
 */
package kd.fi.bcm.business.allinone.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.common.Pair;

class ProgressCacheHelperTest {
    private static void assertCount(long id, int leaves, int orgs) {
        Pair<Integer, Integer> p = MergeProgressHelper.getFinishedCount(id);
        assertEquals(leaves, p.p1.intValue());
        assertEquals(orgs, p.p2.intValue());
    }

    @Test
    void mergeProgressCountsFinishedLeavesAndParentsUntilItIsCleared() {
        long id = 9_000_001L;
        // -1 for both counts means the id has no progress record.
        assertCount(id, -1, -1);
        ProgressCacheHelper.initProcess(id);
        assertCount(id, 0, 0);
        ProgressCacheHelper.setProcess(id, true);
        ProgressCacheHelper.setProcess(id, true);
        ProgressCacheHelper.setProcess(id, false);
        // A second init does not reset anything: the counts stay at two true calls and one false
        // call.
        ProgressCacheHelper.initProcess(id);
        assertCount(id, 2, 1);
        ProgressCacheHelper.removeProcess(id);
        assertCount(id, -1, -1);
        // After removal, setProcess alone starts a new record that counts from zero.
        ProgressCacheHelper.setProcess(id, false);
        assertCount(id, 0, 1);
    }
}
