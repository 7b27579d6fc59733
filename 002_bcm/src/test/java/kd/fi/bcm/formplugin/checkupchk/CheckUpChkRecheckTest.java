/*
 * Tests rechecking failed check reports from the report list. Page saves a model with currency,
 * group and subsidiary, the page members, a template and the Account dimension. It then saves two
 * formulas over that template, each with a failed report for the subsidiary holding results 0 and
 * 3. cells writes account amounts into the model's cube for the same members, and open shows the
 * list for the subsidiary with both reports selected. The recheck must recompute each formula from
 * the cube and store the new results, and must be refused once the org's flow is submitted.
 */
package kd.fi.bcm.formplugin.checkupchk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CheckUpChkRecheckTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** A subsidiary's page with a template, two check formulas of it (cash = debt, cash = loan) and their failed reports. */
    private static final class Page {
        /**
         * Suffix shared by the model, entity and formula numbers; cells also uses it as the cube
         * connection name.
         */
        final String u = "CRC" + System.nanoTime() % 1000000;
        final DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", "Recheck model");
        final DynamicObject cny = Fixtures.save("bcm_currencymembertree", "number", "CNY", "name", "Yuan", "model", model);
        final DynamicObject root = Fixtures.save("bcm_entitymembertree", "number", u + "_G", "name", "Group", "model", model,
                "longnumber", u + "_G", "dseq", 1, "currency", cny);
        final DynamicObject sub = Fixtures.save("bcm_entitymembertree", "number", u + "_S", "name", "Sub", "model", model, "parent", root,
                "longnumber", u + "_G!" + u + "_S", "dseq", 2, "currency", cny, "isleaf", true);
        final DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "number", "Actual", "name", "Actual", "model", model);
        final DynamicObject year = Fixtures.save("bcm_fymembertree", "number", "FY2026", "name", "2026", "model", model);
        final DynamicObject period = Fixtures.save("bcm_periodmembertree", "number", "M_M06", "name", "June", "model", model);
        final DynamicObject erpt = Fixtures.save("bcm_processmembertree", "number", "ERpt", "name", "Entity report", "model", model,
                "storagetype", "2");
        final DynamicObject template = Fixtures.save("bcm_templateentity", "number", u + "_T", "name", "Balance sheet", "model", model);
        final DynamicObject account = Fixtures.save("bcm_dimension", "model", model.getLong("id"), "number", "Account", "name", "Account",
                "shortnumber", "A", "membermodel", "bcm_accountmembertree");
        /**
         * Field initializers run in declaration order, so u, model, the members, template and
         * account all exist before these two lines call formula and report, which read them.
         */
        final DynamicObject fixed = report(formula("F1", "V(\"A.CASH\")", "V(\"A.DEBT\")"), "V(\"A.CASH\")", "V(\"A.DEBT\")");
        final DynamicObject still = report(formula("F2", "V(\"A.CASH\")", "V(\"A.LOAN\")"), "V(\"A.CASH\")", "V(\"A.LOAN\")");

        DynamicObject formula(String number, String left, String right) {
            DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bcm_chkformulasetting");
            // Prefixing with u keeps formula numbers apart between models created by different
            // tests.
            f.set("number", u + number);
            f.set("model", model);
            f.set("status", "1");
            f.set("chkeffecttype", "2");
            f.set("allowamount", BigDecimal.ZERO);
            f.set("lformulatemp", left);
            f.set("rformulatemp", right);
            f.set("comparetype", 1);
            // The multitemplate entry ties the formula to the page's template.
            f.getDynamicObjectCollection("multitemplate").addNew().set("fbasedataid", template);
            SaveServiceHelper.save(new DynamicObject[] {f});
            return f;
        }

        DynamicObject report(DynamicObject formula, String left, String right) {
            // Each report starts failed ("2") with left 0, right 3 and difference -3, that is 0 -
            // 3; its resultkey joins the formula id, process and currency, as in "42|ERpt|CNY".
            return Fixtures.save("bcm_chkreport", "model", model, "chkformula", formula, "org", sub, "process", erpt, "currency", cny,
                    "scenario", scenario, "year", year, "period", period, "chkresulttype", "2", "note", "", "fulllformula", left,
                    "fullrformula", right, "resultkey", formula.getLong("id") + "|ERpt|CNY", "leftresult", "0", "rightresult", "3",
                    "calcresultexpr", "-3");
        }

        /** Opens the check report list for the subsidiary (as the check report export does), in the current org's scope. */
        ListView open() {
            FormShowParameter p = Host.showParameter("CheckUpChkReportPlugin");
            p.setCustomParam("sourceFrom", "excel");
            p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
            p.setCustomParam("model", model.getLong("id"));
            p.setCustomParam("scenario", scenario.getLong("id"));
            p.setCustomParam("year", year.getLong("id"));
            p.setCustomParam("period", period.getLong("id"));
            p.setCustomParam("org", sub.getLong("id"));
            ListView list = (ListView) Host.open(p, Fixtures.openParent());
            Host.setValue(list, "combofield", "me", -1);
            // Discards messages from opening, so the test's own drain sees only the recheck's
            // output.
            list.drainShown();
            list.getBillList().selectRows(new Object[] {fixed.getPkValue(), still.getPkValue()});
            return list;
        }

        /** Stores the accounts' amounts in the model's cube for the page's members. */
        void cells(String... accountAndAmount) {
            // Only Account varies per cell; the other six dimensions are fixed to the page's
            // members, so each pair lands in the subsidiary's Actual, FY2026, M_M06, CNY, ERpt
            // cell.
            String[] dims = {"Account"};
            SaveCommandInfo info = new SaveCommandInfo();
            info.setMeasures(new String[] {"fmoney"});
            info.setDimensions(dims);
            info.addfixedDimension(new String[] {"Entity", u + "_S"});
            info.addfixedDimension(new String[] {"Scenario", "Actual"});
            info.addfixedDimension(new String[] {"Year", "FY2026"});
            info.addfixedDimension(new String[] {"Period", "M_M06"});
            info.addfixedDimension(new String[] {"Currency", "CNY"});
            info.addfixedDimension(new String[] {"Process", "ERpt"});
            CellSet cells = new CellSet(dims, new String[] {"fmoney"});
            // Arguments come in account-amount pairs, so ("CASH", "100", "LOAN", "40") stores 100
            // and 40; an odd count throws ArrayIndexOutOfBoundsException on the last account.
            for (int i = 0; i < accountAndAmount.length; i += 2) {
                cells.set(new String[] {accountAndAmount[i]}, "fmoney", new BigDecimal(accountAndAmount[i + 1]));
            }
            // try-with-resources closes the writer after saving, and any failure is rethrown
            // unchecked so the test stops.
            try (OlapDataWriter writer = new OlapCommand(new OlapConnection(u), info).CreateWriter()) {
                cells.Save(writer);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        String result(DynamicObject report, String field) {
            return BusinessDataServiceHelper.loadSingle(report.getPkValue(), "bcm_chkreport").getString(field);
        }
    }

    @Test
    void recheckingFailedReportsRecalculatesTheirFormulasFromTheCubeAndStoresTheNewResults() {
        Page page = new Page();
        // With CASH 100 and DEBT 100 the first formula balances and passes ("1"); with CASH 100
        // and LOAN 40 the second stays failed, with 100 - 40 = 60 as its difference.
        page.cells("CASH", "100", "DEBT", "100", "LOAN", "40");
        ListView list = page.open();
        Host.itemClick(list, "toolbarap", "bar_recheck");

        List<String> shown = list.drainShown();
        assertTrue(shown.contains("success: 勾稽检查完成。"), shown.toString());
        assertEquals("1", page.result(page.fixed, "chkresulttype"));
        assertEquals("100", page.result(page.fixed, "rightresult"));
        assertEquals("2", page.result(page.still, "chkresulttype"));
        assertEquals("100", page.result(page.still, "leftresult"));
        assertEquals("40", page.result(page.still, "rightresult"));
        assertEquals("60", page.result(page.still, "calcresultexpr"));
    }

    @Test
    void aSubmittedFlowRefusesTheRecheckAndLeavesTheReports() {
        Page page = new Page();
        // A merge control status for the subsidiary and CNY on the page's members, with flow
        // status "C", makes the recheck throw instead of running.
        Fixtures.save("bcm_mergecontrolstatus", "model", page.model.getLong("id"), "scenario", page.scenario.getLong("id"),
                "year", page.year.getLong("id"), "period", page.period.getLong("id"), "orgnumber", page.u + "_S",
                "currencynumber", "CNY", "calculatestatus", "C", "flowstatus", "C");
        ListView list = page.open();

        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "bar_recheck"));
        assertEquals("流程已提交，不能执行勾稽检查。", refused.getMessage());
        // The refused recheck leaves the stored results as created: still failed, with a left
        // result of "0".
        assertEquals("2", page.result(page.fixed, "chkresulttype"));
        assertEquals("0", page.result(page.fixed, "leftresult"));
    }
}
