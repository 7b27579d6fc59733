/*
 * Tests the edit page for one conversion-difference entry, opened as a child with model, scenario
 * and an empty template id. The helper confirm sets number and name, presses confirm and requires
 * exactly one tip. This lets each refusal be checked in turn: a number already used in the model,
 * a name already used, and the multi-template switch on with no template chosen. With the switch
 * off, one effective-range row for a year is added, and confirm closes the page and hands the
 * parent a serialized JSON string of the entry.
 */
package kd.fi.bcm.formplugin.convertdifference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class ConvertDiffInfoEditPluginTest {
    static final String FORM = "bcm_convertdiffinfo";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static void confirm(BaseView view, String number, String name, String tip) {
        Host.setValue(view, "number", number, -1);
        Host.setValue(view, "name", name, -1);
        Host.click(view, "btn_confirm");
        // The shown messages must equal exactly this one tip, so any extra message also fails the
        // check.
        assertEquals(Collections.singletonList("tip: " + tip), view.drainShown());
    }

    @Test
    void confirmRefusesATakenNumberOrNameAndMissingTemplatesThenReturnsTheEntryAsJson() {
        long model = Fixtures.save("bcm_model", "number", "CDI_M" + System.nanoTime()).getLong("id");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "CDI_S");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025", "name", "2025");
        // An existing entry numbered CD1 and named Diff one, against which both uniqueness checks
        // are made.
        Fixtures.save("bcm_convertdiffentity", "model", model, "number", "CD1", "name", "Diff one");
        BaseView list = Fixtures.openParent();
        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("KEY_SCENARIO_ID", scenario.getLong("id"));
        p.setCustomParam("template_id", null);
        BaseView view = Fixtures.child(p, list);

        confirm(view, "CD1", "Diff new", "体系下已经存在编码为CD1的数据");
        confirm(view, "CD2", "Diff one", "体系下已经存在名称为Diff one的数据");
        Host.setValue(view, "untemp", true, -1);
        // Turning untemp on enables the multitemplate field, and turning it off disables it again.
        assertTrue(view.getEnableStates().get("multitemplate"));
        confirm(view, "CD2", "Diff two", "请选择模板。");
        Host.setValue(view, "untemp", false, -1);
        assertFalse(view.getEnableStates().get("multitemplate"));

        Host.itemClick(view, "advcontoolbarap", "addrow");
        Host.setValue(view, "yearcol", year.getLong("id"), 0);
        // Choosing a year fills the new row's yearscopecol with "1".
        assertEquals("1", view.getModel().getValue("yearscopecol", 0));
        Host.click(view, "btn_confirm");
        assertTrue(view.isClosed());
        // The parent receives a string that ObjectSerialUtil turns back into a JSON string, which
        // is parsed here.
        JSONObject returned = JSON.parseObject((String) ObjectSerialUtil.deSerializedBytes((String) Fixtures.parentOf(list).returned));
        assertEquals("CD2", returned.getString("number"));
        assertEquals("Diff two", returned.getString("name"));
        assertTrue(returned.getJSONArray("multitemplate").isEmpty());
        // periodtxt pairs the year name 2025 with the all-periods text. The effective key follows
        // seq@yearId@applytype@yearscope, here 1@id@1@1.
        assertEquals("2025:所有期间", returned.getString("periodtxt"));
        assertTrue(returned.getJSONObject("effective").containsKey("1@" + year.getLong("id") + "@1@1"));
    }
}
