/*
 * Runs a schedule plan through the command-line host and checks what its copy step writes. The
 * whole model is seeded from JSON with fixed ids. The host is then sent a "task COPYINVEST"
 * command for plan 8470. Afterwards the test reads back the plan's schedule log and the investment
 * relations stored under period 8440. The step's parameters name period 8440 (M_M05) with a period
 * offset of -1. The only seeded relation sits in period 8441 (M_M04), so any relation found under
 * 8440 afterwards was written by the step.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CopyInvestOperatorTest {
    /** A group with one subsidiary, its April relation, and a plan whose step copies the relations (set "3") from the month before. */
    private static final String SEED = "{"
            + "'bcm_model': [{'id': 8401, 'number': 'CIO_M', 'reporttype': '1'}],"
            + "'bcm_dimension': [{'id': 8410, 'model': {'id': 8401}, 'number': 'Entity', 'membermodel': 'bcm_entitymembertree'},"
            + " {'id': 8411, 'model': {'id': 8401}, 'number': 'Scenario', 'membermodel': 'bcm_scenemembertree'},"
            + " {'id': 8412, 'model': {'id': 8401}, 'number': 'Year', 'membermodel': 'bcm_fymembertree'},"
            + " {'id': 8413, 'model': {'id': 8401}, 'number': 'Period', 'membermodel': 'bcm_periodmembertree'}],"
            + "'bcm_entitymembertree': [{'id': 8420, 'model': {'id': 8401}, 'dimension': {'id': 8410}, 'number': 'CIO_G', 'longnumber': 'CIO_G', 'level': 1, 'storagetype': '2', 'isleaf': false},"
            + " {'id': 8421, 'model': {'id': 8401}, 'dimension': {'id': 8410}, 'number': 'CIO_A', 'parent': {'id': 8420}, 'longnumber': 'CIO_G!CIO_A', 'level': 2, 'storagetype': '2', 'isleaf': true}],"
            + "'bcm_fymembertree': [{'id': 8430, 'model': {'id': 8401}, 'dimension': {'id': 8412}, 'number': 'FY2024', 'isleaf': true}],"
            + "'bcm_periodmembertree': [{'id': 8440, 'model': {'id': 8401}, 'dimension': {'id': 8413}, 'number': 'M_M05', 'isleaf': true},"
            + " {'id': 8441, 'model': {'id': 8401}, 'dimension': {'id': 8413}, 'number': 'M_M04', 'isleaf': true}],"
            + "'bcm_scenemembertree': [{'id': 8450, 'model': {'id': 8401}, 'dimension': {'id': 8411}, 'number': 'Actual', 'isleaf': true}],"
            + "'bcm_dspparamentity': [{'id': 8460, 'year': {'id': 8430}, 'period': {'id': 8440}, 'mergeentity': {'id': 8420}, 'yearoffset': 0, 'periodoffset': -1,"
            + " 'effectiverange': '1', 'mergeset': '3', 'resulttype': '', 'sendtype': ''}],"
            + "'bcm_intelschedule': [{'id': 8470, 'number': 'CIO_P', 'model': {'id': 8401}, 'scenario': {'id': 8450}, 'isenable': '1', 'yearoffset': 0, 'periodoffset': 0,"
            + " 'intelscheduleentry': [{'id': 8471, 'seq': 1, 'execoperation': '10', 'execstrategy': '', 'operationname': 'CopyInvest', 'execparamid': 8460}]}],"
            + "'bcm_invrelation': [{'id': 8480, 'model': {'id': 8401}, 'scenario': {'id': 8450}, 'year': {'id': 8430}, 'period': {'id': 8441},"
            + " 'orgunit': {'id': 8420}, 'shareholder': {'id': 8420}, 'investeecompany': {'id': 8421}}]}";

    /**
     * The assertions need exactly one success log for the plan and exactly one relation in the
     * target period. This means the step ran once and copied the single source relation without
     * duplicating it.
     */
    @Test
    void theCopyStepCopiesTheRelationsItsCopySetNamesFromTheSourcePeriod() throws Exception {
        RequestContext.getOrCreate();
        Fixtures.loadRegistry();
        // The seed uses single quotes so it stays readable as a Java literal. Swapping every ' for
        // " turns it into JSON before the store loads it, so no value in the seed may contain an
        // apostrophe.
        Store.loadJson(new StringReader(SEED.replace('\'', '"')));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The script holds one task line followed by quit. The PrintStream has autoflush on and
        // writes into a byte buffer, so everything the host printed can be read back as a UTF-8
        // string. planId must match the seeded plan id 8470.
        new Start(new PrintStream(buf, true, "UTF-8")).run(new BufferedReader(new StringReader("task COPYINVEST planId=8470\nquit\n")));
        assertTrue(new String(buf.toByteArray(), StandardCharsets.UTF_8).contains("task COPYINVEST: plan 8470 ran"));

        // An empty QFilter array reads every log row. The rows are then narrowed in memory by
        // comparing the plan column, read as a string, with "8470".
        List<String> logs = QueryServiceHelper.query("bcm_intelschedule_log", "plan, desc", new QFilter[0]).stream()
                .filter(l -> "8470".equals(l.getString("plan"))).map(l -> l.getString("desc")).collect(Collectors.toList());
        // A single-element list means the plan logged exactly one step outcome, and that outcome
        // carries the copy-succeeded text.
        assertEquals(Collections.singletonList("复制成功。"), logs);
        // period_id compares the stored id of the period reference. The model filter keeps rows
        // from other tests' models out of the count.
        DynamicObjectCollection copied = QueryServiceHelper.query("bcm_invrelation", "shareholder.number, investeecompany.number",
                new QFilter[] {new QFilter("model", "=", 8401L), new QFilter("period_id", "=", 8440L)});
        assertEquals(1, copied.size());
        // The copied row keeps the investee CIO_A of the April relation, which shows the relation
        // was copied and not merely created.
        assertEquals("CIO_A", copied.get(0).getString("investeecompany.number"));
    }
}
