/*
 * Drives the check-report note editor through its toolbar. The tests cover stepping to the
 * previous and next report, the prompt shown when an edited note would be dropped, and saving
 * notes. Helpers save a check formula, and a check report on it with fixed scenario, year, period
 * and currency members. They open the editor with the report id, a filter on the model and the
 * model id, as the list's note link does. Each test builds its own model, formulas and
 * organisations, then reloads reports from the store to see what the editor saved.
 */
package kd.fi.bcm.formplugin.checkupchk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CheckedNoteEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Saves a check formula with compare type 1, an allowed amount of 5 and empty templates;
     * effect is stored as chkeffecttype, and the tests use "1" and "3".
     */
    private static DynamicObject formula(DynamicObject model, String number, String effect) {
        return Fixtures.save("bcm_chkformulasetting", "number", number, "name", "Formula " + number, "model", model,
                "chkeffecttype", effect, "comparetype", 1, "allowamount", new BigDecimal("5"), "lformulatemp", "", "rformulatemp", "");
    }

    /**
     * The left and right results are fixed at 100 and 90. The type is stored as a string, so 2
     * becomes "2", and calc is the expression the editor shows as its result.
     */
    private static DynamicObject report(DynamicObject model, DynamicObject formula, DynamicObject org, int type, String calc) {
        return Fixtures.save("bcm_chkreport", "model", model, "chkformula", formula, "org", org, "chkresulttype", String.valueOf(type),
                "scenario", member(model, "bcm_scenemembertree", "Actual"), "year", member(model, "bcm_fymembertree", "FY2026"),
                "period", member(model, "bcm_periodmembertree", "M_M06"), "currency", member(model, "bcm_currencymembertree", "CNY"),
                "leftresult", "100", "rightresult", "90", "calcresultexpr", calc, "fulllformula", "", "fullrformula", "", "note", "");
    }

    /**
     * Looks the member up by model id and number and saves one only when none is found, so all
     * reports of a model share one Actual, FY2026, M_M06 and CNY member.
     */
    private static DynamicObject member(DynamicObject model, String entity, String number) {
        DynamicObject m = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[] {new QFilter("model", "=", model.getLong("id")),
                new QFilter("number", "=", number)});
        return m != null ? m : Fixtures.save(entity, "number", number, "name", number, "model", model);
    }

    /** Opens the note editor as the check report list's note link does: the row, the list's filter, the model. */
    private static BaseView open(DynamicObject model, DynamicObject report) {
        FormShowParameter p = Host.showParameter("CheckedNoteEditPlugin");
        p.setCustomParam("id", report.getLong("id"));
        // The filter limits the reports the editor steps through to those of this model.
        p.setCustomParam("filter", new QFilter("model", "=", model.getLong("id")).recombine());
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        return Host.open(p, Fixtures.openParent());
    }

    @Test
    void previousAndNextStepThroughTheListsReportsByOrgAndAskBeforeDroppingAnEditedNote() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CNE_M1", "name", "Note model");
        DynamicObject f = formula(model, "F1", "1");
        DynamicObject a = report(model, f, Fixtures.save("bcm_entitymembertree", "number", "A", "name", "A org", "model", model), 2, "10");
        DynamicObject b = report(model, f, Fixtures.save("bcm_entitymembertree", "number", "B", "name", "B org", "model", model), 2, "10");
        report(model, formula(model, "F3", "1"), Fixtures.save("bcm_entitymembertree", "number", "C", "name", "C org", "model", model), 2, "10");
        // Reports a and b share formula F1 and the third is on F3; opening on a starts at the
        // first of them.
        BaseView view = open(model, a);
        assertEquals("F1", view.getModel().getValue("number"));
        assertEquals("10", view.getModel().getValue("result"));

        // On the first report, previous only shows a tip and stays put.
        Host.itemClick(view, "toolbarap", "bar_per");
        assertTrue(view.drainShown().contains("tip: 已经到达第一条。"));
        Host.itemClick(view, "toolbarap", "bar_next");
        // Changing the note makes the next step ask before it leaves the report.
        Host.setValue(view, "note", "explained", -1);
        Host.itemClick(view, "toolbarap", "bar_next");
        assertTrue(view.drainShown().toString().contains("当前批注已改变，是否需要保存？"));
        // The first next moved from a to b, both on F1; while the prompt is open the editor stays
        // on b.
        assertEquals("F1", view.getModel().getValue("number"));
        // No discards the edit and completes the move to the F3 report, so b's stored note stays
        // empty.
        Host.answer(view, MessageBoxResult.No);

        assertEquals("F3", view.getModel().getValue("number"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(b.getPkValue(), "bcm_chkreport").getString("note"));
        Host.itemClick(view, "toolbarap", "bar_next");
        // The F3 report is the last of the three, so another next only shows a tip.
        assertTrue(view.drainShown().contains("tip: 已经到达最后一条。"));
    }

    @Test
    void yesToTheSavePromptSavesTheNoteAndThenMovesOn() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CNE_M3", "name", "Note model");
        DynamicObject f = formula(model, "F6", "1");
        DynamicObject a = report(model, f, Fixtures.save("bcm_entitymembertree", "number", "E", "name", "E org", "model", model), 2, "10");
        report(model, formula(model, "F7", "1"), Fixtures.save("bcm_entitymembertree", "number", "F", "name", "F org", "model", model), 2, "10");
        BaseView view = open(model, a);
        // Yes on the prompt first saves the edited note on a, then moves to the F7 report.
        Host.setValue(view, "note", "explained", -1);
        Host.itemClick(view, "toolbarap", "bar_next");
        Host.answer(view, MessageBoxResult.Yes);

        assertEquals("explained", BusinessDataServiceHelper.loadSingle(a.getPkValue(), "bcm_chkreport").getString("note"));
        assertEquals("F7", view.getModel().getValue("number"));
    }

    @Test
    void aForcePassedReportKeepsANonEmptyNoteWhileANoteOnANoteAndReportFormulaPassesItsLinkedReports() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CNE_M2", "name", "Note model");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "number", "D", "name", "D org", "model", model);
        // Effect "3" with result type 3 gives a force-passed report whose note is empty, so saving
        // it is refused with a tip.
        DynamicObject forced = report(model, formula(model, "F4", "3"), org, 3, "10");
        BaseView view = open(model, forced);
        Host.itemClick(view, "toolbarap", "bar_save");
        assertTrue(view.drainShown().contains("tip: 强制通过的报告，批注不能为空。"));

        DynamicObject f = formula(model, "F5", "3");
        // failed and twin share formula F5 and the same organisation, so a note saved on one is
        // also written to the other.
        DynamicObject failed = report(model, f, org, 2, "10");
        DynamicObject twin = report(model, f, org, 2, "10");
        view = open(model, failed);
        Host.setValue(view, "note", "timing difference", -1);
        Host.itemClick(view, "toolbarap", "bar_save");

        assertTrue(view.drainShown().contains("success: 保存成功。"));
        for (DynamicObject r : new DynamicObject[] {failed, twin}) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(r.getPkValue(), "bcm_chkreport");
            assertEquals("timing difference", stored.getString("note"));
            // Saving a note on an effect-"3" formula turns result type 2 into 1 on both linked
            // reports.
            assertEquals("1", stored.getString("chkresulttype"));
        }
        // Clearing the note and saving again puts the linked twin back to result type 2.
        Host.setValue(view, "note", "", -1);
        Host.itemClick(view, "toolbarap", "bar_save");
        assertEquals("2", BusinessDataServiceHelper.loadSingle(twin.getPkValue(), "bcm_chkreport").getString("chkresulttype"));
    }
}
