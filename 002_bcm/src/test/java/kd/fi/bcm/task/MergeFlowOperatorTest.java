/*
 * Checks that a plan with one merge-flow step, sent to the command-line host as "task MERGE", logs
 * a single row with status 1. The model, two organisations, year, period, step parameters and plan
 * are seeded from JSON with fixed ids. The host's output is discarded, and only the plan's
 * schedule log is read back.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Start;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class MergeFlowOperatorTest {
    /** A plan whose one step commits the merge flow of two organisations (optype: the stage commit code C). */
    private static final String SEED = "{"
            + "'bcm_model': [{'id': 7701, 'number': 'MFO_M', 'reporttype': '1'}],"
            + "'bcm_dimension': [{'id': 7710, 'model': {'id': 7701}, 'number': 'Entity', 'membermodel': 'bcm_entitymembertree'},"
            + " {'id': 7711, 'model': {'id': 7701}, 'number': 'Scenario', 'membermodel': 'bcm_scenemembertree'},"
            + " {'id': 7712, 'model': {'id': 7701}, 'number': 'Year', 'membermodel': 'bcm_fymembertree'},"
            + " {'id': 7713, 'model': {'id': 7701}, 'number': 'Period', 'membermodel': 'bcm_periodmembertree'}],"
            + "'bcm_entitymembertree': [{'id': 7720, 'model': {'id': 7701}, 'dimension': {'id': 7710}, 'number': 'MFO_A', 'longnumber': 'MFO_A', 'level': 1, 'storagetype': '2', 'isleaf': true},"
            + " {'id': 7721, 'model': {'id': 7701}, 'dimension': {'id': 7710}, 'number': 'MFO_B', 'longnumber': 'MFO_B', 'level': 1, 'storagetype': '2', 'isleaf': true}],"
            + "'bcm_fymembertree': [{'id': 7730, 'model': {'id': 7701}, 'dimension': {'id': 7712}, 'number': 'FY2024', 'isleaf': true}],"
            + "'bcm_periodmembertree': [{'id': 7740, 'model': {'id': 7701}, 'dimension': {'id': 7713}, 'number': 'M_M06', 'isleaf': true}],"
            + "'bcm_scenemembertree': [{'id': 7750, 'model': {'id': 7701}, 'dimension': {'id': 7711}, 'number': 'Actual', 'isleaf': true}],"
            + "'bcm_dspparamentity': [{'id': 7760, 'year': {'id': 7730}, 'period': {'id': 7740},"
            + " 'entity': '[{\\\"id\\\":7720,\\\"scope\\\":10},{\\\"id\\\":7721,\\\"scope\\\":10}]', 'mergeflowstatus': '', 'optype': 'C', 'resulttype': '', 'sendtype': ''}],"
            + "'bcm_intelschedule': [{'id': 7770, 'model': {'id': 7701}, 'scenario': {'id': 7750}, 'isenable': '1', 'yearoffset': 0, 'periodoffset': 0,"
            + " 'intelscheduleentry': [{'id': 7771, 'seq': 1, 'execoperation': '9', 'execstrategy': '', 'operationname': 'Flow', 'execparamid': 7760}]}]}";

    @Test
    void theFlowStepCommitsTheFlowOfThePlansOrganisations() throws Exception {
        RequestContext.getOrCreate();
        Fixtures.loadRegistry();
        // After the quote swap, entity becomes a JSON string holding escaped quotes. The "\\\"" in
        // the source is \" in the text, so the store receives the array of two {id, scope} objects
        // as text, the same form the other tests save.
        Store.loadJson(new StringReader(SEED.replace('\'', '"')));
        // Output goes to a throwaway buffer because only the log row matters here.
        new Start(new PrintStream(new ByteArrayOutputStream(), true, "UTF-8")).run(new BufferedReader(new StringReader("task MERGE planId=7770\nquit\n")));

        // Log rows are filtered in memory by the plan column read as a string. Each row is turned
        // into "status desc" so one string carries both.
        List<String> logs = QueryServiceHelper.query("bcm_intelschedule_log", "plan, execstatus, desc", new QFilter[0]).stream()
                .filter(l -> "7770".equals(l.getString("plan"))).map(l -> l.getString("execstatus") + " " + l.getString("desc"))
                .collect(Collectors.toList());
        assertEquals(1, logs.size());
        // Only the first character, the status, is compared. The whole list is passed as the
        // failure message, so a failed run shows the step's description.
        assertEquals("1", logs.get(0).substring(0, 1), logs.toString());
    }
}
