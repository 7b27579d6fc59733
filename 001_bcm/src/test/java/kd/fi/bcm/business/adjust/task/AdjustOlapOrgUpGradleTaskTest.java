/*
 * Runs the scheduled adjustment upgrade task over stored bcm_rptadjustdata entries and checks
 * which storage orgs (folaporg) it fills. The helpers store member rows and entries under scenario
 * 11, year 12 and period 13, the same values the task parameters name. The test then reads the
 * column straight from t_bcm_rptadjustdata, so the assertions see what was actually saved.
 */
package kd.fi.bcm.business.adjust.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Tasks;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AdjustOlapOrgUpGradleTaskTest {
    /**
     * longnumber gives the member's path from the root, separated by '!'.
     */
    private static DynamicObject named(String entity, String number, String longNumber) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("longnumber", longNumber);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Each entry is a default-currency entry ("1") with a freshly saved process member of the
     * given number; the saved id is returned.
     */
    private static long entry(long model, String process, DynamicObject merge, DynamicObject entity, String olaporg) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        o.set("model", model);
        o.set("scenario", 11L);
        o.set("year", 12L);
        o.set("period", 13L);
        o.set("isdefaultcurrency", "1");
        o.set("process", named("bcm_processmembertree", process, process));
        o.set("merge", merge);
        o.set("entity", entity);
        o.set("olaporg", olaporg);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getLong("id");
    }

    /**
     * Returns "missing" when no row has the id, so a lost entry fails an assertEquals instead of
     * throwing.
     */
    private static Object olapOrg(long id) {
        return DB.query(DBRoute.of("bcm"), "select folaporg from t_bcm_rptadjustdata where fid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : "missing");
    }

    @Test
    void theScheduledUpgradeFillsEmptyStorageOrgsOfDefaultCurrencyEntriesAndReportsSuccess() {
        long model = 8_200_001L;
        DynamicObject merge = named("bcm_entitymembertree", "GRP", "ROOT!GRP");
        DynamicObject leaf = named("bcm_entitymembertree", "SUB2", "ROOT!GRP!SUB1!SUB2");
        // The three starting storage orgs are null, empty and already set.
        long rela = entry(model, "EIT", merge, leaf, null);
        long detail = entry(model, "IRpt", merge, leaf, "");
        long done = entry(model, "EIT", merge, leaf, "KEPT");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", model);
        params.put("yearIds", Arrays.asList(12L));
        params.put("periodIds", Arrays.asList(13L));
        params.put("scenarioIds", Arrays.asList(11L));

        // The assertions below rely on the returned TaskInfo describing the finished run.
        TaskInfo info = Tasks.run(AdjustOlapOrgUpGradleTask.class.getName(), "job1", params, RequestContext.getOrCreate());

        assertEquals("COMPLETED", info.getStatus());
        assertTrue(info.getData().contains("\"success\":true"), info.getData());
        // For process EIT, GRP_SUB1 is the merge number GRP joined by '_' to SUB1, the member that
        // follows GRP in the leaf's longnumber ROOT!GRP!SUB1!SUB2.
        assertEquals("GRP_SUB1", olapOrg(rela));
        // For IRpt, the entity's own number SUB2 is expected, even though the stored value was an
        // empty string.
        assertEquals("SUB2", olapOrg(detail));
        assertEquals("KEPT", olapOrg(done));
    }
}
