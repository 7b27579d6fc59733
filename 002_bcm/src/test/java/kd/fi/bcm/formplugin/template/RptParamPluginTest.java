/*
 * Opens the report parameter form as a child, with its settings passed as custom params, including
 * two unchecked orgs as a JSON array. It then checks how the form loads those settings, edits the
 * org rows and returns them. With issavebydim false, the IC box is expected to be off and locked,
 * even though isallowaddic is passed as true. Deleting the first org and confirming returns a map
 * of settings whose uncheckentity is JSON again, holding only the second org.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class RptParamPluginTest {
    @Test
    void withoutSavingByDimensionICIsOffAndConfirmReturnsTheSettingsWithTheOrgsLeftUnchecked() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "RPP_M" + System.nanoTime()).getLong("id");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("RptParamPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("isallowaddic", true);
        p.setCustomParam("isautocalculate", true);
        p.setCustomParam("accountreclass", "1");
        p.setCustomParam("issavebydim", false);
        p.setCustomParam("ischeckstatus", true);
        p.setCustomParam("uncheckentity", "[{\"oid\":\"11\",\"entity\":\"North\",\"rangevalue\":\"10\",\"pid\":\"1\",\"number\":\"N\"},"
                + "{\"oid\":\"12\",\"entity\":\"South\",\"rangevalue\":\"10\",\"pid\":\"1\",\"number\":\"S\"}]");
        p.setCustomParam("isdefaulthasauth", false);
        BaseView view = Fixtures.child(p, parent);
        // isallowaddic was passed as true, but it loads as false and cannot be changed while
        // issavebydim is false.
        assertEquals(false, view.getModel().getValue("isallowaddic"));
        assertFalse(view.getEnableStates().get("isallowaddic"));
        // Both JSON entries become rows of the dentity entry.
        assertEquals(2, view.getModel().getEntryRowCount("dentity"));

        // Delete with no row selected is refused with a message and leaves both rows.
        Host.click(view, "deleterow");
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("请先选择操作数据行。")));
        ((EntryGrid) view.getControl("dentity")).selectRows(new int[] {0}, 0);
        // Row 0 (North) is selected, so this delete leaves South as the only org.
        Host.click(view, "deleterow");
        Host.click(view, "confirm");

        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, Object> back = (Map<String, Object>) Fixtures.parentOf(parent).returned;
        // The other settings come back as they were passed in.
        assertEquals(false, back.get("isallowaddic"));
        assertEquals(true, back.get("isautocalculate"));
        assertEquals("1", back.get("accountreclass"));
        // uncheckentity comes back as a JSON string, not a list, so it is parsed before the rows
        // are checked.
        List<Map> orgs = JSON.parseArray((String) back.get("uncheckentity"), Map.class);
        assertEquals(1, orgs.size());
        assertEquals("12", orgs.get(0).get("oid"));
        assertEquals("South", orgs.get(0).get("entity"));
    }
}
