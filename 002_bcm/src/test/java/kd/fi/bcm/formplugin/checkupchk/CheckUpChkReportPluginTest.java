/*
 * Tests the check report list opened for a subsidiary the way the export opens it. Page saves a
 * model with scheme, group and subsidiary, the page members and three processes. Its helpers save
 * a formula carrying name, number and mixed texts, and a report for the subsidiary under ERpt. The
 * tests cover switching the display between names, numbers and both, force pass with its note
 * dialog, recovering force-passed reports, the refusals of manual check, and limiting the list to
 * the opened org's reports; firstRow reads the first row the list sends to the client.
 */
package kd.fi.bcm.formplugin.checkupchk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class CheckUpChkReportPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** A model with a group and its subsidiary, one page's members, the three default processes and a formula. */
    private static final class Page {
        final String u = "CUR" + System.nanoTime() % 1000000;
        final DynamicObject model = Fixtures.save("bcm_model", "number", u, "name", "Check model");
        final DynamicObject scheme = Fixtures.save("bcm_cslscheme", "number", u + "CS", "name", "Scheme", "model", model);
        final DynamicObject root = Fixtures.save("bcm_entitymembertree", "number", u + "_G", "name", "Group", "model", model,
                "longnumber", u + "_G", "dseq", 1);
        final DynamicObject sub = Fixtures.save("bcm_entitymembertree", "number", u + "_S", "name", "Sub", "model", model, "parent", root,
                "longnumber", u + "_G!" + u + "_S", "dseq", 2);
        final DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "number", "Actual", "name", "Actual", "model", model);
        final DynamicObject year = Fixtures.save("bcm_fymembertree", "number", "FY2026", "name", "2026", "model", model);
        final DynamicObject period = Fixtures.save("bcm_periodmembertree", "number", "M_M06", "name", "June", "model", model);
        final DynamicObject eirpt = Fixtures.save("bcm_processmembertree", "number", "EIRpt", "name", "Entity input", "model", model);
        final DynamicObject eradj = Fixtures.save("bcm_processmembertree", "number", "ERAdj", "name", "Entity adjust", "model", model);
        final DynamicObject erpt = Fixtures.save("bcm_processmembertree", "number", "ERpt", "name", "Entity report", "model", model);

        DynamicObject formula(String number, String effect) {
            // Each formula holds three texts of one rule, chineseformula, vformula and mformula,
            // which the list shows in name, number and mixed mode; chkeffecttype is passed in so
            // that tests can vary it.
            return Fixtures.save("bcm_chkformulasetting", "number", number, "name", "Formula " + number, "model", model, "status", "1",
                    "chkeffecttype", effect, "allowamount", BigDecimal.ONE, "chineseformula", "资产=负债", "vformula", "A=L",
                    "mformula", "资产A=负债L");
        }

        DynamicObject report(DynamicObject formula, int type, String note) {
            // Every report is for the subsidiary under ERpt; type sets chkresulttype, which the
            // tests treat as "1" passed and "2" failed, with force pass turning "2" into "3".
            return Fixtures.save("bcm_chkreport", "model", model, "chkformula", formula, "org", sub, "process", erpt, "scenario", scenario,
                    "year", year, "period", period, "cslscheme", scheme, "chkresulttype", String.valueOf(type), "calcresultexpr", "2",
                    "note", note, "leftresult", "1", "rightresult", "3");
        }

        /** Opens the check report list as the check report export does (sourceFrom excel): the page's members and the org. */
        ListView open() {
            FormShowParameter p = Host.showParameter("CheckUpChkReportPlugin");
            p.setCustomParam("sourceFrom", "excel");
            p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
            p.setCustomParam("model", model.getLong("id"));
            p.setCustomParam("cslscheme", scheme.getLong("id"));
            p.setCustomParam("scenario", scenario.getLong("id"));
            p.setCustomParam("year", year.getLong("id"));
            p.setCustomParam("period", period.getLong("id"));
            p.setCustomParam("org", sub.getLong("id"));
            return (ListView) Host.open(p, Fixtures.openParent());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstRow(ListView list) {
        // Rows come from the list's client state under "cells" as maps keyed by field, so the
        // assertions see the text the client would display.
        return ((List<Map<String, Object>>) list.getBillList().getClientState().get("cells")).get(0);
    }

    @Test
    void theListShowsOrgsProcessesAndFormulasByNameNumberOrBoth() {
        Page page = new Page();
        // The list starts in name mode, showing names and chineseformula.
        page.report(page.formula("F1", "1"), 2, "");
        ListView list = page.open();
        assertEquals("Sub", firstRow(list).get("org.name"));
        assertEquals("Entity report", firstRow(list).get("process.name"));
        assertEquals("资产=负债", firstRow(list).get("chkformula.chineseformula"));

        // Number mode shows the org and process numbers and vformula, and makes btn_show1 visible.
        Host.itemClick(list, "toolbarap", "btn_shownumber");
        assertEquals(page.u + "_S", firstRow(list).get("org.name"));
        assertEquals("ERpt", firstRow(list).get("process.name"));
        assertEquals("A=L", firstRow(list).get("chkformula.chineseformula"));
        assertEquals(Boolean.TRUE, list.getVisibleStates().get("btn_show1"));

        Host.itemClick(list, "toolbarap", "btn_showmix");
        // Mixed mode joins name and number with "-", giving "Sub-" followed by the sub's number,
        // and shows mformula.
        assertEquals("Sub-" + page.u + "_S", firstRow(list).get("org.name"));
        assertEquals("Entity report-ERpt", firstRow(list).get("process.name"));
        assertEquals("资产A=负债L", firstRow(list).get("chkformula.chineseformula"));
    }

    @Test
    void forcePassNeedsAFailedReportSelectedAndStoresTheDialogsNote() {
        Page page = new Page();
        DynamicObject f = page.formula("F2", "2");
        DynamicObject passed = page.report(f, 1, "");
        DynamicObject failed = page.report(f, 2, "");
        ListView list = page.open();
        list.drainShown();
        // With nothing selected, and then with only a passed report, force pass stops with a tip
        // and opens no dialog.
        Host.itemClick(list, "toolbarap", "bar_pass");
        assertTrue(list.drainShown().contains("tip: 请先选择操作数据行。"));
        list.getBillList().selectRows(new Object[] {passed.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_pass");
        assertTrue(list.drainShown().contains("tip: 所选报告未包含“不通过”状态的数据，无需进行强制通过操作。"));

        list.getBillList().selectRows(new Object[] {passed.getPkValue(), failed.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_pass");
        // A selection with at least one failed report opens the note dialog modally, and the test
        // fetches it as the last open view.
        assertTrue(list.drainShown().contains("form shown: bcm_chkforcepassnote (Modal)"));
        BaseView dialog = Host.views().get(Host.views().size() - 1);
        // The note goes back serialized, and closing the dialog triggers the update: only the
        // failed report becomes "3" with the note, while the passed one stays "1".
        dialog.returnDataToParent(ObjectSerialUtil.toByteSerialized("Agreed with the auditor"));
        Host.close(dialog);

        DynamicObject forced = BusinessDataServiceHelper.loadSingle(failed.getPkValue(), "bcm_chkreport");
        assertEquals("3", forced.getString("chkresulttype"));
        assertEquals("Agreed with the auditor", forced.getString("note"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(passed.getPkValue(), "bcm_chkreport").getString("chkresulttype"));
        assertTrue(list.drainShown().contains("success: 强制通过成功,此操作仅对状态为“不通过”的报告生效。"));
    }

    @Test
    void recoveringForcePassedReportsPassesOnlyANotedNoteAndReportFormula() {
        Page page = new Page();
        // The three force-passed reports each differ in one factor: noted has effect "3" and a
        // note, tip has effect "2", and bare has an empty note; only noted returns to passed, the
        // others become failed.
        DynamicObject noted = page.report(page.formula("F3", "3"), 3, "explained");
        DynamicObject tip = page.report(page.formula("F4", "2"), 3, "explained");
        DynamicObject bare = page.report(page.formula("F5", "3"), 3, "");
        ListView list = page.open();
        list.getBillList().selectRows(new Object[] {noted.getPkValue(), tip.getPkValue(), bare.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_recover");

        assertTrue(list.drainShown().contains("success: 恢复成功。"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(noted.getPkValue(), "bcm_chkreport").getString("chkresulttype"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(tip.getPkValue(), "bcm_chkreport").getString("chkresulttype"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(bare.getPkValue(), "bcm_chkreport").getString("chkresulttype"));
    }

    @Test
    void aManualCheckNeedsASelectedReportAndAnOrgBelowTheRoot() {
        Page page = new Page();
        DynamicObject failed = page.report(page.formula("F6", "2"), 2, "");
        ListView list = page.open();
        list.drainShown();
        // bar_check with no selection gives the select-rows tip.
        Host.itemClick(list, "toolbarap", "bar_check");
        assertTrue(list.drainShown().contains("tip: 请先选择操作数据行。"));

        // After clicking the root node, whose parent argument is empty, a recheck is refused with
        // a tip and the report stays failed.
        list.<TreeView>getControl("treeview_entity").fireTreeNodeClick("", page.root.getString("id"));
        list.getBillList().selectRows(new Object[] {failed.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_recheck");
        assertTrue(list.drainShown().contains("tip: 不允许在组织的根节点上执行勾稽检查。"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(failed.getPkValue(), "bcm_chkreport").getString("chkresulttype"));
    }

    @Test
    void theListOpenedForAnOrgShowsThatOrgsReportsOnly() {
        Page page = new Page();
        DynamicObject f = page.formula("F7", "1");
        DynamicObject own = page.report(f, 1, "");
        DynamicObject other = page.report(f, 2, "");
        // Moving the second report to the group org and saving it leaves only the first one on the
        // subsidiary the list is opened for.
        other.set("org", page.root);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {other});
        ListView list = page.open();
        // The rows client state holds the listed primary keys, so a single own report prints as
        // "[id]".
        assertEquals("[" + own.getPkValue() + "]", String.valueOf(list.getBillList().getClientState().get("rows")));
    }
}
