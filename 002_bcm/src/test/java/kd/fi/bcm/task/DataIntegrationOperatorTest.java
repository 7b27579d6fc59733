/*
 * Checks a planned collection step run directly through IntelligentSchedulePlan.process. The plan
 * has two steps, and each step's parameters name a single organisation. The first step names
 * DIO_B, whose period-manage row has data status B. The second names DIO_A, with data status A.
 * The test expects one log row per step in step order. The first row should have status 0 and say
 * DIO_B's period is closed. The second should have status 1 but still warn that no integration
 * scheme was chosen.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DataIntegrationOperatorTest {
    /**
     * Saves a level-1 leaf organisation under the given entity dimension. With no parent, its long
     * number is just its number. dseq sets its order among the model's organisations.
     */
    private static DynamicObject org(DynamicObject model, DynamicObject dim, String number, int dseq) {
        return Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", number, "longnumber", number,
                "level", 1, "dseq", dseq, "storagetype", "2", "isleaf", true);
    }

    @Test
    void aPlannedCollectionDropsOrganisationsWhosePeriodIsClosedAndWarnsWhenNoSchemeIsChosen() {
        RequestContext.getOrCreate();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "DIO_M", "reporttype", "1");
        Fixtures.save("bcm_configsetting", "model", model.getLong("id"), "number", "CM012", "config", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree");
        DynamicObject open = org(model, dim, "DIO_A", 1);
        DynamicObject closed = org(model, dim, "DIO_B", 2);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M06");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "DIO_Actual");
        // Period-manage rows are keyed by organisation number rather than id. DIO_A is saved with
        // data status A and DIO_B with B. The expected message below shows that B counts as
        // closed.
        Fixtures.save("bcm_periodmanageentity", "model", model.getLong("id"), "scenario", scenario.getLong("id"), "year", year.getLong("id"),
                "period", period.getLong("id"), "orgnumber", "DIO_A", "datastatus", "A");
        Fixtures.save("bcm_periodmanageentity", "model", model.getLong("id"), "scenario", scenario.getLong("id"), "year", year.getLong("id"),
                "period", period.getLong("id"), "orgnumber", "DIO_B", "datastatus", "B");
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "scenario", scenario, "isenable", "1", "yearoffset", 0, "periodoffset", 0);
        // Order matters: closed comes first, so step seq 1 targets DIO_B and seq 2 targets DIO_A.
        // This matches the order of the logs checked below.
        DynamicObject[] orgs = {closed, open};
        for (int i = 0; i < 2; i++) {
            // entity holds a JSON array of {id, scope} objects built from the organisation's
            // primary key, here with a single element. No integration scheme is set, which
            // produces the warning on the step that passes the period check.
            DynamicObject param = Fixtures.save("bcm_dspparamentity", "year", year, "period", period, "collectstatus", "",
                    "entity", "[{\"id\":" + orgs[i].getPkValue() + ",\"scope\":10}]", "resulttype", "", "sendtype", "");
            DynamicObject row = plan.getDynamicObjectCollection("intelscheduleentry").addNew();
            row.set("seq", i + 1);
            row.set("execoperation", "3");
            row.set("operationname", "Collect " + i);
            row.set("execparamid", param.getLong("id"));
        }
        // Rows added through addNew are stored only when the plan itself is saved again.
        SaveServiceHelper.save(new DynamicObject[] {plan});

        new IntelligentSchedulePlan().process(plan.getLong("id"), true, null);

        // Ordering by id returns the log rows in the order the steps wrote them, which lets the
        // assertions index them by step.
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_intelschedule_log", "execstatus, desc",
                new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))}, "id");
        assertEquals(2, logs.size());
        assertEquals("0", logs.get(0).getString("execstatus"));
        assertEquals("[DIO_B]期间数据期间已关闭或未开启，无法进行操作。", logs.get(0).getString("desc"));
        assertEquals("1", logs.get(1).getString("execstatus"));
        assertEquals("集成方案不能为空。", logs.get(1).getString("desc"));
    }
}
