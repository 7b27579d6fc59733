/*
 * Tests member synchronisation between model rows and the OLAP cube of the same name. The first
 * test saves entity and account members and adds one member to the cube only. It then runs an
 * intelligent schedule plan whose single step has execoperation 7 and checks the log, the cube's
 * members and the list of unsynced members. The second test checks the unsynced list for a
 * dimension whose membermodel is empty.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BaseDataOperatorTest {
    @Test
    void aPlannedBaseDataStepCreatesTheMembersTheCubeLacksWithTheOrganisationsParentKeys() {
        RequestContext.getOrCreate();
        // The model number BDO_M is also the cube name passed to every OlapServiceHelper and
        // DimensionServiceHelper call below.
        DynamicObject model = Fixtures.save("bcm_model", "number", "BDO_M", "shownumber", "BDO_M", "name", "BDO");
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "shortnumber", "E", "membermodel", "bcm_entitymembertree", "dseq", 1);
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Acct", "shortnumber", "A", "membermodel", "bcm_accountmembertree", "dseq", 2);
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "BDO_G", "storagetype", "2");
        // Two BDO_A rows sit under BDO_G, one with storagetype 2 and one with storagetype 3. After
        // the sync the cube holds BDO_A and also BDO_G_BDO_A, the parent number joined to the
        // member number by an underscore.
        Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "BDO_A", "parent", root, "storagetype", "2");
        Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "BDO_A", "parent", root, "storagetype", "3");
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", account, "number", "BDO_1001", "storagetype", "2");
        // BDO_9999 exists only in the cube and has no member row, which is why it stays unsynced
        // at the end.
        OlapServiceHelper.addMember("BDO_M", "Account", "BDO_9999");
        // The step's parameter row has empty resulttype and sendtype.
        DynamicObject param = Fixtures.save("bcm_dspparamentity", "resulttype", "", "sendtype", "");
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "isenable", "1");
        DynamicObject step = plan.getDynamicObjectCollection("intelscheduleentry").addNew();
        step.set("seq", 1);
        step.set("execoperation", "7");
        step.set("operationname", "Sync members");
        step.set("execparamid", param.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {plan});

        // Runs the saved plan by id, with true as the second argument and null as the third.
        new IntelligentSchedulePlan().process(plan.getLong("id"), true, null);

        DynamicObject log = QueryServiceHelper.queryOne("bcm_intelschedule_log", "execstatus, desc",
                new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))});
        // The log's desc is used as the assertion message, so a failed step shows its reason.
        assertEquals("1", log.getString("execstatus"), log.getString("desc"));
        assertEquals(new HashSet<>(Arrays.asList("BDO_G", "BDO_A", "BDO_G_BDO_A")),
                new HashSet<>(OlapServiceHelper.getMemberNumbers("BDO_M", "Entity")));
        assertEquals(new HashSet<>(Arrays.asList("BDO_1001", "BDO_9999")),
                new HashSet<>(OlapServiceHelper.getMemberNumbers("BDO_M", "Account")));
        // after the sync only the cube's own account is left unsynced; the organisations' parent keys are theirs
        List<Map<String, String>> unsynced = DimensionServiceHelper.getNotSyncDimensionMember("BDO_M", model.getLong("id"));
        assertEquals(1, unsynced.size(), String.valueOf(unsynced));
        // Each unsynced entry is a map; the olapMember key holds the cube's member number.
        assertEquals("BDO_9999", unsynced.get(0).get("olapMember"));
    }

    @Test
    void aDimensionWithoutMemberModelIsCheckedThroughItsNumber() {
        RequestContext.getOrCreate();
        DynamicObject model = Fixtures.save("bcm_model", "number", "BDO_M2", "shownumber", "BDO_M2", "name", "BDO2");
        // membermodel is saved as an empty string, yet the account member saved under this
        // dimension is still found.
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Acct", "shortnumber", "A", "membermodel", "", "dseq", 1);
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", account, "number", "BDO_2001", "storagetype", "2");

        List<Map<String, String>> unsynced = DimensionServiceHelper.getNotSyncDimensionMember("BDO_M2", model.getLong("id"));
        // A null result counts as zero entries, so the size assertion fails cleanly instead of
        // throwing.
        assertEquals(1, unsynced == null ? 0 : unsynced.size(), String.valueOf(unsynced));
        // Here the entry's member number is under the relationMemberNum key.
        assertEquals("BDO_2001", unsynced.get(0).get("relationMemberNum"));
    }
}
