/*
 * Tests two ways bcm_functionpermlog rows are deleted. The static batch delete removes a given set
 * of ids. The task's execute keeps the newest fifty thousand rows by modify time and purges the
 * rest.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PermLogAutoCleanPluginTest {
    @Test
    void deletesExactlyTheGivenLogsAcrossFullAndPartialBatches() {
        // Of 4100 rows the first 4050 are deleted, a count the test name expects to span full and
        // partial batches. That leaves 50 rows.
        DynamicObject[] logs = new DynamicObject[4100];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_functionpermlog");
            logs[i].set("number", "PLC" + i);
        }
        // Saving assigns each row its id, and those ids are read back into the doomed set below.
        SaveServiceHelper.save(logs);
        Set<Long> doomed = new HashSet<>();
        for (int i = 0; i < 4050; i++) {
            doomed.add(logs[i].getLong("id"));
        }
        PermLogAutoCleanPlugin.batchDeleteDataPermLog(doomed);
        // The PLC prefix counts only this test's rows, and the exists check confirms no doomed id
        // is left.
        assertEquals(50, QueryServiceHelper.query("bcm_functionpermlog", "id",
                new QFilter[] {new QFilter("number", "like", "PLC%")}).size());
        assertEquals(false, QueryServiceHelper.exists("bcm_functionpermlog", new QFilter[] {new QFilter("id", "in", doomed)}));
    }

    @Test
    void theTaskKeepsTheNewestFiftyThousandLogsAndPurgesTheOldest() {
        // The table is emptied first because this test counts every row in it, not only its own.
        DeleteServiceHelper.delete("bcm_functionpermlog", new QFilter[0]);
        DynamicObject[] logs = new DynamicObject[50003];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_functionpermlog");
            logs[i].set("number", "PLT" + i);
            // Three rows are dated 2000-01-01 to 2000-01-03 and the rest 2099-06-01. So 50003 rows
            // minus the 50000 kept leaves exactly the three oldest to purge.
            logs[i].set("modifytime", java.sql.Timestamp.valueOf(i < 3 ? "2000-01-0" + (i + 1) + " 00:00:00" : "2099-06-01 00:00:00"));
        }
        SaveServiceHelper.save(logs);

        new PermLogAutoCleanPlugin().execute(RequestContext.get(), new HashMap<>());

        assertEquals(false, QueryServiceHelper.exists("bcm_functionpermlog", new QFilter[] {new QFilter("id", "in",
                java.util.Arrays.asList(logs[0].getPkValue(), logs[1].getPkValue(), logs[2].getPkValue()))}));
        assertEquals(50000, QueryServiceHelper.query("bcm_functionpermlog", "id", null).size());
    }
}
