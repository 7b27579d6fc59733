package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PermLogAutoCleanPluginTest {
    @Test
    void deletesExactlyTheGivenLogsAcrossFullAndPartialBatches() {
        DynamicObject[] logs = new DynamicObject[4100];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_functionpermlog");
            logs[i].set("number", "PLC" + i);
        }
        SaveServiceHelper.save(logs);
        Set<Long> doomed = new HashSet<>();
        for (int i = 0; i < 4050; i++) {
            doomed.add(logs[i].getLong("id"));
        }
        PermLogAutoCleanPlugin.batchDeleteDataPermLog(doomed);
        assertEquals(50, QueryServiceHelper.query("bcm_functionpermlog", "id",
                new QFilter[] {new QFilter("number", "like", "PLC%")}).size());
        assertEquals(false, QueryServiceHelper.exists("bcm_functionpermlog", new QFilter[] {new QFilter("id", "in", doomed)}));
    }
}
