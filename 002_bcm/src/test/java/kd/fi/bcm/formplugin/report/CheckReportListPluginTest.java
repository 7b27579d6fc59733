/*
 * Saves check-report rows for two entities under one model and formula. It opens the check list as
 * a child of a report page, filtered to one entity and keyed to a tab, and reads the rendered
 * cells from the list's client state. Through a page that is not query-only, only the entity's
 * type 2 and type 3 rows are expected. Through a query-only page, all three of that entity's rows
 * are expected. The other entity's row is filtered out in both cases.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.mvc.list.ListView;
import kd.fi.bcm.formplugin.Fixtures;

class CheckReportListPluginTest {
    /**
     * The registry loads once for the whole class, before any save.
     */
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Every row shares the right result "90", the calculated result "1234.500" and the full
     * formulas; only type, note, left result and Chinese formula vary. The type is stored as its
     * string form.
     */
    private static DynamicObject report(DynamicObject model, DynamicObject formula, DynamicObject org, int type, String note, String left,
            String chinese) {
        return Fixtures.save("bcm_chkreport", "model", model, "chkformula", formula, "org", org, "chkresulttype", String.valueOf(type),
                "leftresult", left, "rightresult", "90", "calcresultexpr", "1234.500", "fulllformula", "V(\"@TMP.T1\")", "fullrformula", "",
                "note", note, "chineseformula", chinese);
    }

    /** Opens the check list under a report page as that page does: its model, the page's filter, the tab. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> shown(DynamicObject model, DynamicObject org, String onlyQuery) {
        // The org filter is a JSON array of property/operator/value objects, matching on the
        // entity id.
        JSONObject byOrg = new JSONObject();
        byOrg.put("property", "org");
        byOrg.put("cp", "=");
        byOrg.put("value", org.getLong("id"));
        JSONArray qfilter = new JSONArray();
        qfilter.add(byOrg);
        // The fixture parent is opened first so the "test_parent" page can be shown under it; the
        // page carries the isonlyquery flag the list reads.
        Fixtures.openParent();
        FormShowParameter page = Host.showParameter("test_parent");
        page.setCustomParam("isonlyquery", onlyQuery);
        FormShowParameter p = Host.showParameter("CheckReportListPlugin");
        p.setCustomParam("modelid", model.getLong("id"));
        p.setCustomParam("qfilter", qfilter);
        // The tab key joins a fixed prefix, the org id and the onlyQuery text, for example
        // "crl-tab-7true" for org 7.
        p.setCustomParam("currrentreport", "crl-tab-" + org.getLong("id") + onlyQuery);
        // The list opens as a child of the report page, and its rendered rows come back as a list
        // of column-to-value maps.
        ListView list = (ListView) Host.open(p, Host.open(page, null));
        return (List<Map<String, Object>>) list.getBillList().getClientState().get("cells");
    }

    @Test
    void aReportsCheckListShowsItsEntitysFailingAndForcePassedRowsWithBothResultColumnsAndAQueryPageShowsAll() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CRL_M1", "name", "Check list model");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "number", "CRL_E1", "name", "Sub one", "model", model);
        DynamicObject otherOrg = Fixtures.save("bcm_entitymembertree", "number", "CRL_E2", "name", "Sub two", "model", model);
        DynamicObject f = Fixtures.save("bcm_chkformulasetting", "number", "CRL_F1", "name", "Assets", "model", model,
                "chineseformula", "Assets = Liabilities", "allowamount", BigDecimal.ZERO);
        // The left result holds an exception class name and a colon before the message; the list
        // is expected to show only "no member X".
        report(model, f, org, 2, "", "kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: no member X", "");
        report(model, f, org, 3, "checked", "100", "Assets of Sub one = Liabilities");
        // A type 1 row of the same entity, expected to be hidden unless the page is query-only.
        report(model, f, org, 1, "", "100", "");
        // This row belongs to the other entity and is expected to be excluded by the org filter.
        report(model, f, otherOrg, 2, "", "100", "");

        List<Map<String, Object>> cells = shown(model, org, "false");

        // Only the failing row and the forced row are expected, in that order.
        assertEquals(2, cells.size());
        // The key set fixes the column order the list renders.
        assertEquals("[chkformula.number, chkformula.chineseformula, org.name, chkresulttype, leftresultcol, rightresultcol, calcresultexpr, "
                + "chkformula.allowamount, note]", cells.get(0).keySet().toString());
        Map<String, Object> failed = cells.get(0);
        Map<String, Object> forced = cells.get(1);
        assertEquals("2", failed.get("chkresulttype"));
        // The left result column is a template item, and only its text is compared.
        assertEquals("no member X", ((TemplateTextItem) failed.get("leftresultcol")).getTem());
        assertEquals("", ((TemplateTextItem) failed.get("rightresultcol")).getTem());
        // "1234.500" is expected with a thousands separator and no trailing zeros: "1,234.5".
        assertEquals("1,234.5", failed.get("calcresultexpr"));
        // A zero allowed amount is expected with six decimals.
        assertEquals("0.000000", failed.get("chkformula.allowamount"));
        // An empty note is expected to show this fixed placeholder text.
        assertEquals("无", failed.get("note"));
        // An empty Chinese formula on the row is expected to fall back to the formula setting's
        // text; a row with its own text shows that instead.
        assertEquals("Assets = Liabilities", failed.get("chkformula.chineseformula"));
        assertEquals("checked", forced.get("note"));
        assertEquals("Assets of Sub one = Liabilities", forced.get("chkformula.chineseformula"));

        // A query-only page adds the type 1 row, giving all three of this entity's rows.
        assertEquals(3, shown(model, org, "true").size());
    }
}
