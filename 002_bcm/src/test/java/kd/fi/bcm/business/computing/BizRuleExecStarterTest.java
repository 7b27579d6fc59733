/*
 * Runs business rules in the test's own process against a store filled through Fixtures and checks
 * what each run persisted. The first test builds eight system dimensions, each with a root and one
 * leaf, runs a script that opens a Journal and inserts one entry, then reads back the execution
 * record, the adjustment head and its single entry. The second saves three cube cells for year
 * FY2023, runs a rule that assigns one cell reference from another, and reads the FY2024 result
 * through a script query. Both tests set up the request context and load the registry before
 * saving anything.
 */
package kd.fi.bcm.business.computing;

import static kd.fi.bcm.formplugin.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleExecStarterTest {
    @Test
    void aRuleScriptWritesAdjustingEntriesThroughJournal() throws Exception {
        RequestContext.getOrCreate();
        Fixtures.loadRegistry();
        DynamicObject model = save("bcm_model", "number", "BRS_M");
        // Each row is a dimension number, its short number and the entity that holds its members;
        // the dimension's dseq is its 1-based place in this array.
        String[][] dims = {{"Entity", "E", "bcm_entitymembertree"}, {"Scenario", "S", "bcm_scenemembertree"},
            {"Year", "Y", "bcm_fymembertree"}, {"Period", "P", "bcm_periodmembertree"},
            {"Process", "PR", "bcm_processmembertree"}, {"Currency", "C", "bcm_currencymembertree"},
            {"AuditTrail", "AT", "bcm_audittrialmembertree"}, {"Account", "A", "bcm_accountmembertree"}};
        Map<String, DynamicObject> members = new HashMap<>();
        for (int i = 0; i < dims.length; i++) {
            DynamicObject dim = save("bcm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0],
                    "shortnumber", dims[i][1], "issysdimension", true, "dseq", i + 1, "membermodel", dims[i][2],
                    "memberform", dims[i][2], "fieldmapped", dims[i][0].toLowerCase());
            // Each dimension gets a level-1, non-leaf root with parent 0, kept by dimension number
            // for the leaves below.
            DynamicObject root = save(dims[i][2], "model", model, "dimension", dim, "number", dims[i][0],
                    "name", dims[i][0], "parent", 0L, "level", 1, "isleaf", false);
            members.put(dims[i][0], root);
        }
        // One leaf member per dimension; the test expects these numbers inside the journal's
        // generated number.
        Object[][] leaves = {{"Entity", "BRS_E1"}, {"Scenario", "Actual"}, {"Year", "FY2024"}, {"Period", "M_M05"},
            {"Process", "RAdj"}, {"Currency", "CNY"}, {"AuditTrail", "AT1"}, {"Account", "A1"}};
        Map<String, DynamicObject> leaf = new HashMap<>();
        for (Object[] l : leaves) {
            DynamicObject root = members.get(l[0]);
            // The leaf is created from the root's entity type so it is stored in the same member
            // table as its root.
            DynamicObject m = BusinessDataServiceHelper.newDynamicObject(root.getDataEntityType().getName());
            m.set("model", model);
            m.set("dimension", root.get("dimension"));
            m.set("number", l[1]);
            m.set("name", l[1]);
            // The parent is held as the root's id, not as an object, and the leaf sits one level
            // below at 2.
            m.set("parent", root.getLong("id"));
            m.set("level", 2);
            m.set("isleaf", true);
            // Only the Process leaf RAdj gets datasource "2" and the isbizrule flag.
            if ("Process".equals(l[0])) {
                m.set("datasource", "2");
                m.set("isbizrule", true);
            }
            // Only the Account leaf A1 gets a drcrdirect of "1".
            if ("Account".equals(l[0])) {
                m.set("drcrdirect", "1");
            }
            SaveServiceHelper.save(new DynamicObject[] {m});
            leaf.put((String) l[0], m);
        }
        save("bcm_templatecatalog", "model", model, "number", "root", "name", "root");
        // The script opens journal J1 on audit trail AT1, inserts one line of 100 on Account A1
        // with 1.5 as its next argument, and submits.
        DynamicObject rule = save("bcm_bizruleentity", "model", model, "number", "BRS_R1", "name", "Journal rule",
                "content", "var jl = new Journal(ctx);\n"
                        + "jl.open('J1', 'Rule journal', 'AT1', '', 'by rule');\n"
                        + "jl.insert(100, 'Account@A1', 1.5, 'moved', '1');\n"
                        + "jl.submit();");
        // Six dimensions are fixed by the parameters; AuditTrail and Account are left to the
        // script, which names them itself.
        BizRuleExecParam param = new BizRuleExecParam("BRS_M");
        for (String dim : new String[] {"Entity", "Scenario", "Year", "Period", "Process", "Currency"}) {
            param.addCommonParamPair(dim, leaf.get(dim).getLong("id"), leaf.get(dim).getString("number"));
        }

        BizRuleExecStarter.execBizRule(Collections.singletonList(rule.getLong("id")), param, true, false);

        // The execution record must say SUCCESS; its reason text becomes the failure message.
        DynamicObject record = QueryServiceHelper.queryOne("bcm_brexecuteinfoentity", "execstatus, reason",
                new QFilter("bizrule", "=", rule.getLong("id")).toArray());
        assertEquals(BRExecStatusEnum.SUCCESS.getIndex(), record.getString("execstatus"), record.getString("reason"));
        DynamicObject head = QueryServiceHelper.queryOne("bcm_rptadjust", "id, number",
                new QFilter("model", "=", model.getLong("id")).toArray());
        // The head number must start with the process and entity numbers, R_JL_RAdj_BRS_E1_, and
        // end with 05 and the journal number J1.
        assertTrue(head.getString("number").startsWith("R_JL_RAdj_BRS_E1_") && head.getString("number").endsWith("05_J1"));
        DynamicObjectCollection entries = QueryServiceHelper.query("bcm_rptadjustdata", "account, debit, entrysource",
                new QFilter("adjust", "=", head.getLong("id")).toArray());
        assertEquals(1, entries.size());
        assertEquals(leaf.get("Account").getLong("id"), entries.get(0).getLong("account"));
        // The single entry is on the A1 leaf with a debit of 150, which equals the 100 passed to
        // insert times 1.5; compareTo ignores scale, so 150.00 also passes.
        assertEquals(0, new BigDecimal("150").compareTo(entries.get(0).getBigDecimal("debit")));
    }

    @Test
    void aCellReferenceTakesTheDimensionsItLeavesOpenFromTheLeftSide() throws Exception {
        RequestContext.getOrCreate();
        Fixtures.loadRegistry();
        DynamicObject model = save("bcm_model", "number", "BRS_M2");
        // Each row is a dimension, its member entity and the one member the test saves in it;
        // there is no AuditTrail here.
        String[][] dims = {{"Entity", "bcm_entitymembertree", "BRS_E2"}, {"Scenario", "bcm_scenemembertree", "Actual"},
            {"Year", "bcm_fymembertree", "FY2024"}, {"Period", "bcm_periodmembertree", "M01"},
            {"Process", "bcm_processmembertree", "EIRpt"}, {"Currency", "bcm_currencymembertree", "CNY"},
            {"Account", "bcm_accountmembertree", "A2"}};
        BizRuleExecParam param = new BizRuleExecParam("BRS_M2");
        for (int i = 0; i < dims.length; i++) {
            DynamicObject dim = save("bcm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0],
                    "issysdimension", true, "dseq", i + 1, "membermodel", dims[i][1]);
            DynamicObject m = save(dims[i][1], "model", model, "dimension", dim, "number", dims[i][2], "name", dims[i][2], "isleaf", true);
            // The first six dimensions, Entity to Currency, become parameters, so the rule runs in
            // FY2024; Account is left to the rule.
            if (i < 6) {
                param.addCommonParamPair(dims[i][0], m.getLong("id"), dims[i][2]);
            }
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        String[] names = {"Entity", "Scenario", "Year", "Period", "Process", "Currency", "Account"};
        CellSet cells = new CellSet(names, new String[] {measure});
        cells.setFromQuery(false);
        // Three prior-year cells differ only in Account: A1 holds 50, A2 holds 7, A3 holds 9.
        cells.set(new String[] {"BRS_E2", "Actual", "FY2023", "M01", "EIRpt", "CNY", "A1"}, measure, new BigDecimal("50"));
        cells.set(new String[] {"BRS_E2", "Actual", "FY2023", "M01", "EIRpt", "CNY", "A2"}, measure, new BigDecimal("7"));
        cells.set(new String[] {"BRS_E2", "Actual", "FY2023", "M01", "EIRpt", "CNY", "A3"}, measure, new BigDecimal("9"));
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(Arrays.asList(names));
        info.setMeasures(new String[] {measure});
        OlapServiceHelper.saveData(info, cells, "BRS_M2");
        // The left side fixes only Account A2 and the right side fixes only Year FY2023;
        // everything else comes from the parameters.
        long rule = save("bcm_bizruleentity", "model", model, "number", "BRS_R2", "name", "Prior year",
                "content", "run({}, \"v('Account@A2')=v('Year@FY2023')\")").getLong("id");

        BizRuleExecStarter.execBizRule(Collections.singletonList(rule), param, true, false);

        Object a2 = OlapServiceHelper.excuteScriptNew("BRS_M2", "v('Entity@BRS_E2','Scenario@Actual','Year@FY2024','Period@M01',"
                + "'Process@EIRpt','Currency@CNY','Account@A2')", null);
        // The FY2024 A2 cell must hold 7, the FY2023 value of A2: the right side took Account A2
        // from the left, and a result of 50 or 9 would mean it took another account.
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) a2), String.valueOf(a2));
    }
}
