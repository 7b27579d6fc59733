/*
 * Checks that batchQueryCheckNumber maps a check record's id to the next number of the
 * "bcm_checkrecord" code rule.
 */
package kd.fi.bcm.business.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.CodeRules;
import kd.fi.bcm.business.check.model.CheckRecord;

class CheckRecordHelperTest {
    @Test
    void checkRecordsAreNumberedByTheCheckRecordRule() {
        CheckRecord rec = new CheckRecord();
        rec.setId(7L);
        // The expected number is read before the helper runs, so the assertion holds only if both
        // reads of the rule give the same value.
        String next = CodeRules.INSTANCE.readNumber("bcm_checkrecord", null, null);

        assertEquals(Collections.singletonMap(7L, next),
                CheckRecordHelper.batchQueryCheckNumber(null, Collections.singletonList(rec)));
    }
}
