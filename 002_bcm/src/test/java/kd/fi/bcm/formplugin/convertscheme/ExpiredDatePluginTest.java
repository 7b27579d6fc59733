/*
 * Tests the effective-range dialog of a conversion rule. An effective map holds one group of two
 * periods in 2025 and an empty group for 2024, and it is passed in with the entry id. The dialog
 * shows one row per period, or one row for an empty group, which makes three rows. Confirm closes
 * the dialog and hands back serialized JSON with a period text, the entry id and the rebuilt map.
 * That map is compared with the input after the sequence prefix of each key is removed.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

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

class ExpiredDatePluginTest {
    static final String FORM = "ExpiredDatePlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void theRuleEffectiveRangeIsShownAsRowsAndComesBackAsTextAndRangeOnConfirm() {
        long model = Fixtures.save("bcm_model", "number", "EXD_M" + System.nanoTime()).getLong("id");
        DynamicObject y2024 = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "name", "2024");
        DynamicObject y2025 = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025", "name", "2025");
        DynamicObject jan = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01", "name", "Jan");
        DynamicObject feb = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M02", "name", "Feb");
        // keyed as ConvertSettingPlugin builds and splits it: seq@yearId@applytype@yearscope
        String effective = "{\"1@" + y2025.getLong("id") + "@1@1\":[" + jan.getLong("id") + "," + feb.getLong("id") + "],\"2@"
                + y2024.getLong("id") + "@1@2\":[]}";
        BaseView setting = Fixtures.openParent();
        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("entryId", "entryentity1");
        p.setCustomParam("effective", effective);
        BaseView view = Fixtures.child(p, setting);
        // Three rows: Jan and Feb of 2025, plus one row for 2024, whose empty list stands for all
        // periods.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));

        Host.click(view, "btn_confirm");
        assertTrue(view.isClosed());
        // the setting form reads the return serialized (ConvertSettingPlugin:1083)
        JSONObject returned = JSON.parseObject((String) ObjectSerialUtil.deSerializedBytes((String) Fixtures.parentOf(setting).returned));
        // The texts are split on ";" and compared as a set, so their order does not matter. The
        // 2024 group, with yearscope 2, is shown with a suffix after the year name.
        assertEquals(new HashSet<>(Arrays.asList("2025:Jan", "2025:Feb", "2024起:所有期间")),
                new HashSet<>(Arrays.asList(returned.getString("text").split(";"))));
        // entryId is passed back unchanged, naming which entry of the parent the range belongs to.
        assertEquals("entryentity1", returned.getString("entryId"));
        JSONObject expected = JSON.parseObject(effective);
        JSONObject actual = returned.getJSONObject("effective");
        // the groups are numbered in the order they come back: compared without their number
        assertEquals(withoutSeq(expected), withoutSeq(actual));
    }

    /**
     * Drops everything up to the first "@" of each key and turns each period list into a set, so
     * 1@Y@1@1 becomes Y@1@1 and period order is ignored. The keys left must stay distinct for no
     * group to be lost.
     */
    private static java.util.Map<String, HashSet<Object>> withoutSeq(JSONObject effective) {
        java.util.Map<String, HashSet<Object>> groups = new java.util.HashMap<>();
        effective.forEach((k, v) -> groups.put(k.substring(k.indexOf('@') + 1), new HashSet<>((java.util.Collection<?>) v)));
        return groups;
    }
}
