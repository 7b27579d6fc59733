/*
 * Covers how a schedule plan chains its steps by execution strategy and notifies the receivers of
 * failed steps. The step helper builds entry rows that are saved with the plan. The first test
 * runs the plan through the command-line host via run. The second calls
 * IntelligentSchedulePlan.process directly. Both read bcm_intelschedule_log ordered by id, one row
 * per step, and bcm_sentmessage for notices. The expectations show that a strategy "1" step is
 * skipped after a failed step and a strategy "2" step runs after one. A strategy "2" step is
 * skipped after a successful step, and a skipped step counts as failed.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class IntelligentSchedulePlanTest {
    /**
     * Appends an entry row with execoperation "2", which the notices render as 计算. The row
     * persists only when the plan is saved afterwards. The name Rules<seq> lets the notice query
     * match every step with "%Rules%".
     */
    private static void step(DynamicObject plan, int seq, String strategy, long param) {
        DynamicObject row = plan.getDynamicObjectCollection("intelscheduleentry").addNew();
        row.set("seq", seq);
        row.set("execoperation", "2");
        row.set("execstrategy", strategy);
        row.set("operationname", "Rules" + seq);
        row.set("execparamid", param);
    }

    /**
     * The command registry is loaded before each host run. The host is fed one task CALCULATE line
     * and then quit, and everything it printed is returned as a UTF-8 string. planId is
     * concatenated as text, so a Long primary key works.
     */
    private static String run(Object planId) throws Exception {
        Fixtures.loadRegistry();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        new Start(new PrintStream(buf, true, "UTF-8")).run(new BufferedReader(new StringReader("task CALCULATE planId=" + planId + "\nquit\n")));
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void aFailedStepStopsTheNextOnSuccessRunsTheNextOnFailureAndNotifiesTheFailures() throws Exception {
        RequestContext.getOrCreate();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The user's primary key and email serve as the receiver addresses: the yzj notice goes to
        // the id, the email notice to isp@x.
        DynamicObject me = Fixtures.save("bos_user", "name", "ISP planner", "phone", "555", "email", "isp@x");
        DynamicObject model = Fixtures.save("bcm_model", "number", "ISP_M");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "number", "Actual", "model", model);
        // sendtype "1,,3" is a comma list with an empty middle entry, and the test expects two
        // channels per notified step, yzj then email. With resulttype "0" the tests expect notices
        // only for steps logged with status 0. Empty entity and process lists leave no year or
        // period to run in.
        DynamicObject param = Fixtures.save("bcm_dspparamentity", "entity", "[]", "process", "[]", "resulttype", "0", "sendtype", "1,,3");
        param.getDynamicObjectCollection("receiver").addNew().set("fbasedataid", me);
        SaveServiceHelper.save(new DynamicObject[] {param});
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "scenario", scenario, "isenable", "1", "yearoffset", 0, "periodoffset", 0);
        // Step seq 1 has no strategy and fails for lack of a year or period. Seq 2 (strategy "1")
        // is then skipped with the "previous state not satisfied" text. Seq 3 (strategy "2") runs
        // and fails with the same error as seq 1.
        step(plan, 1, "", param.getLong("id"));
        step(plan, 2, "1", param.getLong("id"));
        step(plan, 3, "2", param.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {plan});

        assertTrue(run(plan.getPkValue()).contains("task CALCULATE: plan " + plan.getPkValue() + " ran"));

        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_intelschedule_log", "operationname, execoperation, execstatus, desc",
                new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))}, "id");
        assertEquals(3, logs.size());
        String[] desc = {"财年或期间不存在。", "前一执行操作状态不满足,本次任务不执行", "财年或期间不存在。"};
        for (int i = 0; i < 3; i++) {
            assertEquals("Rules" + (i + 1), logs.get(i).getString("operationname"));
            assertEquals("2", logs.get(i).getString("execoperation"));
            assertEquals("0", logs.get(i).getString("execstatus"));
            assertEquals(desc[i], logs.get(i).getString("desc"));
        }
        DynamicObjectCollection sent = QueryServiceHelper.query("bcm_sentmessage", "channel, receivers, content",
                new QFilter[] {new QFilter("content", "like", "%Rules%")}, "id");
        // Three status-0 rows times two channels gives six notices. Each step's pair comes out yzj
        // first, so index 2 is the first notice for Rules2, the skipped step.
        assertEquals(6, sent.size());
        assertEquals("yzj", sent.get(0).getString("channel"));
        assertEquals(me.getPkValue().toString(), sent.get(0).getString("receivers"));
        assertEquals("email", sent.get(1).getString("channel"));
        assertEquals("isp@x", sent.get(1).getString("receivers"));
        // The notice format pads the outcome to three characters ("%3s").
        assertEquals("【Rules2】-【计算】执行 失败。", sent.get(2).getString("content"));

        // After the plan is disabled, a second run must add no log rows, so the count stays at the
        // three from the first run.
        plan.set("isenable", "0");
        SaveServiceHelper.save(new DynamicObject[] {plan});
        run(plan.getPkValue());
        assertEquals(3, QueryServiceHelper.query("bcm_intelschedule_log", "id", new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))}).size());
    }

    @Test
    void aStepSkippedAfterASuccessfulStepIsNotifiedAsFailed() {
        RequestContext.getOrCreate();
        DynamicObject me = Fixtures.save("bos_user", "name", "ISP skipper");
        DynamicObject model = Fixtures.save("bcm_model", "number", "ISP_M2", "shownumber", "ISP_M2");
        // Unlike the first test, no entity or process lists are set. sendtype "1" alone gives a
        // single channel, so one notice per notified step.
        DynamicObject param = Fixtures.save("bcm_dspparamentity", "resulttype", "0", "sendtype", "1");
        param.getDynamicObjectCollection("receiver").addNew().set("fbasedataid", me);
        SaveServiceHelper.save(new DynamicObject[] {param});
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "isenable", "1");
        DynamicObject sync = plan.getDynamicObjectCollection("intelscheduleentry").addNew();
        sync.set("seq", 1);
        // The execoperation "7" step is expected to succeed with status 1. The following strategy
        // "2" step is then skipped and logged with status 0.
        sync.set("execoperation", "7");
        sync.set("operationname", "Sync");
        sync.set("execparamid", param.getLong("id"));
        step(plan, 2, "2", param.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {plan});

        new IntelligentSchedulePlan().process(plan.getLong("id"), true, null);

        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_intelschedule_log", "execstatus",
                new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))}, "id");
        assertEquals("1", logs.get(0).getString("execstatus"));
        assertEquals("0", logs.get(1).getString("execstatus"));
        DynamicObjectCollection sent = QueryServiceHelper.query("bcm_sentmessage", "content",
                new QFilter[] {new QFilter("receivers", "=", me.getPkValue().toString())}, "id");
        // Filtering by this user's id isolates this test's notices. Only the skipped step is
        // notified, and its text reads as a failure, just like a step that ran and failed.
        assertEquals(1, sent.size());
        assertEquals("【Rules2】-【计算】执行 失败。", sent.get(0).getString("content"));
    }
}
