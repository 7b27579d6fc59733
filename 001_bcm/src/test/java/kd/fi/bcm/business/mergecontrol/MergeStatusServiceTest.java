/*
 * Checks that batchUpdateCalcStatus resets the calculate status of the given orgs for one model,
 * scenario, year and period. Rows of those orgs move from C to B unless their flow status is C.
 * Such rows keep C and are written to bcm_error_log under biztype ResetMCStatus. Rows of other
 * orgs or other periods are left alone.
 */
package kd.fi.bcm.business.mergecontrol;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class MergeStatusServiceTest {
    /**
     * Every status row shares scenario 1 and year 2, so only period, org, currency and the two
     * statuses vary between rows.
     */
    private static DynamicObject status(long model, long period, String org, String currency, String calc, String flow) {
        return save("bcm_mergecontrolstatus", "model", model, "scenario", 1L, "year", 2L, "period", period,
                "orgnumber", org, "currencynumber", currency, "calculatestatus", calc, "flowstatus", flow);
    }

    /**
     * Reloads the row from storage so the assertion sees what the batch update saved rather than
     * the in-memory copy.
     */
    private static String calc(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), "bcm_mergecontrolstatus").getString("calculatestatus");
    }

    @Test
    void changedOrgsFallBackToNeedingCalculationExceptSubmittedRowsWhichAreLogged() {
        long model = save("bcm_model", "number", "MSS_M").getLong("id");
        long a = save("bcm_entitymembertree", "model", model, "number", "MSA").getLong("id");
        long b = save("bcm_entitymembertree", "model", model, "number", "MSB").getLong("id");
        // MSC exists in the model but is not passed in, so its row must stay as it was.
        save("bcm_entitymembertree", "model", model, "number", "MSC");
        DynamicObject aEc = status(model, 3L, "MSA", "CNY", "C", "A");
        DynamicObject aPc = status(model, 3L, "MSA", "USD", "C", "C");
        DynamicObject bEc = status(model, 3L, "MSB", "CNY", "C", "B");
        DynamicObject cEc = status(model, 3L, "MSC", "CNY", "C", "A");
        DynamicObject aOtherPeriod = status(model, 4L, "MSA", "CNY", "C", "A");

        // Org a appears twice, and the single log row asserted below shows the duplicate adds no
        // second entry.
        MergeStatusService.getInstance().batchUpdateCalcStatus(model, 1L, 2L, 3L, Arrays.asList(a, b, a));

        assertEquals("B", calc(aEc));
        assertEquals("C", calc(aPc));
        assertEquals("B", calc(bEc));
        assertEquals("C", calc(cEc));
        assertEquals("C", calc(aOtherPeriod));
        List<DynamicObject> logs = QueryServiceHelper.query("bcm_error_log", "message",
                new QFilter[] {new QFilter("model", "=", model), new QFilter("biztype", "=", "ResetMCStatus")});
        assertEquals(1, logs.size());
        // The log message opens with "command:", then the primary key of the skipped row and a
        // newline.
        assertEquals(true, logs.get(0).getString("message").startsWith("command:" + aPc.getPkValue() + "\n"));
    }
}
