/*
 * Tests the period-management step of a schedule plan, run directly with
 * IntelligentSchedulePlan.process. The first test gives the plan a period offset of -12 and two
 * steps, and expects both to fail. One fails because the shift leaves the fiscal year its
 * parameters name. The other fails because the shifted period is not among the scenario's
 * applicable periods. The second test names a group with scope 50. It expects period-manage rows
 * for the group and both children to end with data and entry status A, including the row that
 * started at B.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class PeriodManageOperatorTest {
    /**
     * execoperation "5" selects the period step. operationname only labels the row, and the row
     * persists only when the plan is saved again.
     */
    private static void step(DynamicObject plan, int seq, DynamicObject param) {
        DynamicObject row = plan.getDynamicObjectCollection("intelscheduleentry").addNew();
        row.set("seq", seq);
        row.set("execoperation", "5");
        row.set("operationname", "Open period " + seq);
        row.set("execparamid", param.getLong("id"));
    }

    @Test
    void aPlannedPeriodStepRefusesAnOffsetLeavingTheNamedYearOrAPeriodOutsideTheScenario() {
        RequestContext.getOrCreate();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "PMO_M");
        // FY for the current calendar year is seeded alongside FY2023 and FY2024. This gives the
        // model members for the year the run happens in, the named year and the year before it.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        DynamicObject fy2024 = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2023");
        Fixtures.save("bcm_fymembertree", "model", model, "number", "FY" + thisYear);
        DynamicObject[] months = new DynamicObject[12];
        // Twelve periods M_M01 to M_M12, zero-padded by %02d. months[m - 1] holds month m, so
        // months[2] is M_M03.
        for (int m = 1; m <= 12; m++) {
            months[m - 1] = Fixtures.save("bcm_periodmembertree", "model", model, "number", String.format("M_M%02d", m));
        }
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "PMO_Actual");
        // The scenario's applicable periods hold only M_M01. March, or any other month an offset
        // lands on, falls outside this list.
        scenario.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", months[0]);
        SaveServiceHelper.save(new DynamicObject[] {scenario});
        // This parameter set names FY2024 but no period. Moving back 12 periods from any month
        // always lands in the year before, for example M_M05 of FY2024 becomes M_M05 of FY2023.
        // The step is therefore refused for crossing the named year.
        DynamicObject inNamedYear = Fixtures.save("bcm_dspparamentity", "year", fy2024, "optype", "1", "entity", "[]", "resulttype", "", "sendtype", "");
        // This set names March and the scenario but no year, so the shift is checked against the
        // scenario's periods and fails there.
        DynamicObject inMarch = Fixtures.save("bcm_dspparamentity", "period", months[2], "scenario", scenario, "optype", "1", "entity", "[]",
                "resulttype", "", "sendtype", "");
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "scenario", scenario, "isenable", "1", "yearoffset", 0, "periodoffset", -12);
        step(plan, 1, inNamedYear);
        step(plan, 2, inMarch);
        SaveServiceHelper.save(new DynamicObject[] {plan});

        new IntelligentSchedulePlan().process(plan.getLong("id"), true, null);

        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_intelschedule_log", "execstatus, desc",
                new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))}, "id");
        // Neither step sets a strategy, so step 2 still runs after step 1 fails and both steps log
        // a row.
        assertEquals(2, logs.size());
        assertEquals("0", logs.get(0).getString("execstatus"));
        assertEquals("已指定财年时期间偏移不能跨财年。", logs.get(0).getString("desc"));
        assertEquals("0", logs.get(1).getString("execstatus"));
        assertEquals("偏移计算后的期间不存在于情景的适用期间。", logs.get(1).getString("desc"));
    }

    @Test
    void aPlannedPeriodStepOpensThePeriodForEveryOrganisationInItsRange() {
        RequestContext.getOrCreate();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "PMO_M2", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree");
        // The group is a non-leaf at level 1. Its two children carry parent references and long
        // numbers joined with "!", which is how the scope below reaches them.
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "PMO_G", "longnumber", "PMO_G",
                "level", 1, "dseq", 1, "storagetype", "2", "isleaf", false);
        DynamicObject a = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "PMO_A", "parent", group,
                "longnumber", "PMO_G!PMO_A", "level", 2, "dseq", 1, "storagetype", "2", "isleaf", true);
        Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "PMO_B", "parent", group,
                "longnumber", "PMO_G!PMO_B", "level", 2, "dseq", 2, "storagetype", "2", "isleaf", true);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M05");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "PMO_Actual2");
        // Only PMO_A starts with a period row, set to B for data, entry and action status. PMO_B
        // and PMO_G have none, so the three rows expected afterwards mean the step created the
        // missing two.
        Fixtures.save("bcm_periodmanageentity", "model", model.getLong("id"), "scenario", scenario.getLong("id"), "year", year.getLong("id"),
                "period", period.getLong("id"), "orgnumber", "PMO_A", "datastatus", "B", "entrystatus", "B", "executeaction", "B");
        // Scope 50 on the group is expected to cover the group and both children, which gives
        // three rows.
        DynamicObject param = Fixtures.save("bcm_dspparamentity", "year", year, "period", period, "optype", "1",
                "entity", "[{\"id\":" + group.getPkValue() + ",\"scope\":50}]", "resulttype", "", "sendtype", "");
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "scenario", scenario, "isenable", "1", "yearoffset", 0, "periodoffset", 0);
        step(plan, 1, param);
        SaveServiceHelper.save(new DynamicObject[] {plan});

        new IntelligentSchedulePlan().process(plan.getLong("id"), true, null);

        DynamicObject log = QueryServiceHelper.queryOne("bcm_intelschedule_log", "execstatus, desc", new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))});
        // The log description is used as the failure message, so a refused step shows why it was
        // refused.
        assertEquals("1", log.getString("execstatus"), log.getString("desc"));
        // Ordering by orgnumber returns PMO_A, PMO_B, PMO_G, the order the loop checks them in.
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_periodmanageentity", "orgnumber, datastatus, entrystatus",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("period", "=", period.getLong("id"))}, "orgnumber");
        assertEquals(3, rows.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"PMO_A", "PMO_B", "PMO_G"}[i], rows.get(i).getString("orgnumber"));
            assertEquals("A", rows.get(i).getString("datastatus"));
            assertEquals("A", rows.get(i).getString("entrystatus"));
        }
    }
}
