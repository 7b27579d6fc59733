/*
 * Checks the adjustment difference query. The form receives serialised ids of bcm_rptadjustdata
 * rows and sums them into one entry per adjustment and currency, with debit, credit and their
 * difference. The model, year and period are created once and shared by both cases. The second
 * case follows the adjustment-number link. For a stored adjustment with its year, period,
 * organisation and entry groups, the link opens the adjustment editor with parameters taken from
 * that adjustment. For another adjustment, it shows a tip instead.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class ReportAdjustDiffQueryPluginTest {
    /**
     * Set once in registry() and shared by both cases, so each case gives its own adjustments
     * distinct numbers.
     */
    private static DynamicObject model;
    private static DynamicObject year;
    private static DynamicObject period;

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
        model = Fixtures.save("bcm_model", "number", "RDQ_M" + System.nanoTime());
        year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2026");
        period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M01");
    }

    /**
     * Stores one data row of the given adjustment and currency in the shared year and period, and
     * returns its primary key for open().
     */
    private static Object row(DynamicObject adjust, DynamicObject currency, String debit, String credit) {
        return Fixtures.save("bcm_rptadjustdata", "model", model.getLong("id"), "adjust", adjust, "currency", currency, "year", year,
                "period", period, "debit", new BigDecimal(debit), "credit", new BigDecimal(credit)).getPkValue();
    }

    private static BaseView open(Object... pkids) {
        FormShowParameter p = Host.showParameter("ReportAdjustDiffQueryPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        // The ids reach the form as one byte-serialised array under "pkids".
        p.setCustomParam("pkids", ObjectSerialUtil.toByteSerialized(pkids));
        return Host.open(p, null);
    }

    @Test
    void rowsAreSummedPerAdjustmentAndCurrencyIntoDebitCreditAndTheirDifference() {
        DynamicObject a = Fixtures.save("bcm_rptadjust", "model", model, "number", "RDQ-A", "name", "Elim A", "bussnesstype", "1");
        DynamicObject b = Fixtures.save("bcm_rptadjust", "model", model, "number", "RDQ-B", "name", "Elim B", "bussnesstype", "1");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY");
        // A has two CNY rows: debit 100 + 50 = 150, credit 0 + 120 = 120, difference 150 − 120 =
        // 30. B has one row without currency, giving a difference of 0 − 40 = −40.
        BaseView view = open(row(a, cny, "100", "0"), row(a, cny, "50", "120"), row(b, null, "0", "40"));

        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Entries are keyed by adjustment number, so the checks do not depend on entry order.
        Map<String, DynamicObject> byNumber = new TreeMap<>();
        rows.forEach(r -> byNumber.put(r.getString("adjustnumber"), r));
        DynamicObject ra = byNumber.get("RDQ-A");
        assertEquals(0, new BigDecimal("150").compareTo(ra.getBigDecimal("debit")));
        // The credit column of the entry is named "crebit".
        assertEquals(0, new BigDecimal("120").compareTo(ra.getBigDecimal("crebit")));
        assertEquals(0, new BigDecimal("30").compareTo(ra.getBigDecimal("diff")));
        assertEquals(cny.getLong("id"), ra.getDynamicObject("currency").getLong("id"));
        assertEquals("Elim A", ra.getString("adjustname"));
        DynamicObject rb = byNumber.get("RDQ-B");
        // A row without currency stays without currency in its summed entry.
        assertNull(rb.getDynamicObject("currency"));
        assertEquals(0, new BigDecimal("-40").compareTo(rb.getBigDecimal("diff")));
    }

    @Test
    void theNumberLinkOpensTheAdjustmentOfThatYearAndPeriodOrTellsItIsGone() {
        // The adjustment's merge organisation (of a consolidation scheme) is what its editor opens under.
        DynamicObject scheme = Fixtures.save("bcm_cslscheme", "model", model, "number", "RDQ-S");
        // The Entity dimension is mapped to the field "entity" and uses the entity member tree,
        // which the editor's organisation column refers to.
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "fieldmapped", "entity", "membermodel",
                "bcm_entitymembertree", "dseq", 1);
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "RDQ-O", "cslscheme", scheme, "dimension", dim);
        DynamicObject a = Fixtures.save("bcm_rptadjust", "model", model, "number", "RDQ-L", "name", "Linked", "year", year, "period", period,
                "process", "EJE", "bussnesstype", "ADJUSTOFFSETLEVEL", "entity", org, "mergenode", org.getLong("id"));
        // Its entry sheet has an organisation column, as every stored adjustment's has.
        DynamicObject column = a.getDynamicObjectCollection("spreadmembentry").addNew();
        column.set("spreaddimension", dim.getLong("id"));
        column.set("spreadentitysign", "bcm_entitymembertree");
        // Saved again so the added column is stored with the adjustment.
        SaveServiceHelper.save(new DynamicObject[] {a});
        // the editor's template panel takes the model's EC currency
        Fixtures.save("bcm_currencymembertree", "model", model, "number", "EC", "name", "EC");
        // Gone has no year, period, process or organisation, unlike Linked. Its link ends in the
        // tip checked at the end.
        DynamicObject gone = Fixtures.save("bcm_rptadjust", "model", model, "number", "RDQ-G", "name", "Gone");
        // its entries already fill groups G9 and G10, so the editor numbers new groups after G10
        Fixtures.save("bcm_rptadjustdata", "model", model.getLong("id"), "adjust", a, "groupnum", "G9");
        Fixtures.save("bcm_rptadjustdata", "model", model.getLong("id"), "adjust", a, "groupnum", "G10");
        BaseView view = open(row(a, null, "10", "0"), row(gone, null, "5", "0"));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        // Entry order is not fixed, so the row of RDQ-L is found by its number.
        int linked = "RDQ-L".equals(rows.get(0).getString("adjustnumber")) ? 0 : 1;
        EntryGrid grid = view.getControl("entryentity");

        grid.fireHyperLinkClick(linked, "adjustnumber");
        // The editor (it shows its own sub-pages after it); other tests' editors stay among the views.
        BaseView entry = Host.views().stream().filter(v -> "bcm_adjustoffset_entry".equals(v.getFormShowParameter().getFormId()))
                .reduce((x, y) -> y).get();
        // The editor's title starts with the adjustment's name.
        assertTrue(entry.<Label>getControl("title").getClientState().get("text").toString().startsWith("名称：Linked"));
        assertEquals("offsetSearchHyperLink", entry.getFormShowParameter().getCustomParam("OpenSource"));
        assertEquals("EJE", entry.getFormShowParameter().getCustomParam("process"));
        // maxgroup 10 comes from the higher of the stored groups G9 and G10.
        assertEquals(10, (int) entry.getFormShowParameter().getCustomParam("maxgroup"));

        // Clears messages shown so far, so only the tip from the next click is checked.
        view.drainShown();
        // 1 − linked is the index of the other row, the one for Gone.
        grid.fireHyperLinkClick(1 - linked, "adjustnumber");
        assertEquals(Collections.singletonList("tip: 分录已不存在，请检查数据。"), view.drainShown());
    }
}
