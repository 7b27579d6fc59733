/*
 * Opens the FormulaList form as a child of a fixture parent, passing a cell's formula text and the
 * report's organisation, year and period. It checks that each ACCT call becomes one row of the
 * formulalist entry, with empty arguments filled from that context, and that btnok with no row
 * selected only shows a tip.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class FormulaListTest {
    @Test
    void eachLedgerFunctionOfTheCellIsListedWithTheReportsOrganisationYearAndPeriodFilledInAndOkNeedsARow() throws Exception {
        Fixtures.loadRegistry();
        FormShowParameter p = Host.showParameter("FormulaList");
        // The first ACCT leaves organisation, year and period empty, so row 0 expects ORG1, 2024
        // and 3, taken from ORG1, FY2024 and M03. The second ACCT already names ORG2, 2023 and 12,
        // so it comes back unchanged.
        p.setCustomParam("formulas", "ACCT(\"\",\"0\",\"1001\",\"Y\",\"\",\"\")+ACCT(\"ORG2\",\"0\",\"1002\",\"Y\",2023,12)");
        p.setCustomParam("cellValue", "150.00");
        p.setCustomParam("org", "ORG1");
        p.setCustomParam("year", "FY2024");
        p.setCustomParam("period", "M03");
        BaseView view = Fixtures.child(p, Fixtures.openParent());
        assertEquals("150.00", view.getModel().getValue("tracenumber"));
        assertEquals(2, view.getModel().getEntryRowCount("formulalist"));
        assertEquals("ACCT(\"ORG1\",\"0\",\"1001\",\"Y\",2024,3)", view.getModel().getValue("detail", 0));
        assertEquals("ACCT(\"ORG2\",\"0\",\"1002\",\"Y\",2023,12)", view.getModel().getValue("detail", 1));

        // Drops the messages shown while opening, so the check below sees only what btnok raised.
        view.drainShown();
        Host.click(view, "btnok");
        assertEquals(Collections.singletonList("tip: 请选择需要联查的明细信息"), view.drainShown());
    }
}
