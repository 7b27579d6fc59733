/*
 * Tests the Esp function setting dialog, which builds an Esp formula string. The share-scale type
 * options come from the model's bcm_invrelationset. Choosing a type resets the number type, and
 * confirm is refused until an investing unit is chosen. Confirm returns a map with the formula and
 * a name to the parent. Passing a formula back in makes the dialog parse it and fill type, number
 * type, scenario, year and holder from the members those numbers match.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class EspFunctionSettingPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * A null formula opens the dialog blank; a non-null one opens it for editing that formula.
     */
    private static BaseView open(BaseView parent, long model, String formula) {
        FormShowParameter p = Host.showParameter("EspFunctionSettingPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        if (formula != null) {
            p.setCustomParam("formula", formula);
        }
        return Fixtures.child(p, parent);
    }

    @SuppressWarnings("unchecked")
    @Test
    void theRelationTypesComeFromTheModelsSettingTheHolderIsRequiredAndTheFormulaRoundTrips() {
        long model = Fixtures.save("bcm_model", "number", "ESP_M" + System.nanoTime()).getLong("id");
        // This relation setting turns on directeown and indireownsum and adds three custom
        // defines, with only the second one selected.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        set.set("model", model);
        set.set("directeown", true);
        set.set("indireownsum", true);
        for (int i = 1; i <= 3; i++) {
            DynamicObject define = set.getDynamicObjectCollection("invrelationdefine").addNew();
            define.set("defineeown", "defineeown" + i);
            define.set("isselected", i == 2);
        }
        SaveServiceHelper.save(new DynamicObject[] {set});
        Fixtures.save("bcm_scenemembertree", "model", model, "number", "ESP_S");
        Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        DynamicObject holder = Fixtures.save("bcm_icmembertree", "model", model, "number", "ESP_H");
        BaseView parent = Fixtures.openParent();

        BaseView view = open(parent, model, null);
        List<ComboItem> types = (List<ComboItem>) ((ComboEdit) view.getControl("sharescaletype")).getClientState().get("comboItems");
        // For this setting the combo must list exactly the values 1, 2 and 7, in that order.
        assertEquals(Arrays.asList("1", "2", "7"), types.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        Host.setValue(view, "sharescaletype", "2", -1);
        // Picking type 2 sets the number type to 1, and picking type 1 sets it to 2.
        assertEquals("1", view.getModel().getValue("numbertype"));
        Host.setValue(view, "sharescaletype", "1", -1);
        assertEquals("2", view.getModel().getValue("numbertype"));
        // The holder is still empty, so confirm throws instead of closing.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.click(view, "confirm"));
        assertEquals("请选择投资单位。", refused.getMessage());

        Host.setValue(view, "holderorg", holder.getLong("id"), -1);
        Host.setValue(view, "numbertype", "5", -1);
        Host.click(view, "confirm");
        assertTrue(view.isClosed());
        Map<?, ?> returned = (Map<?, ?>) Fixtures.parentOf(parent).returned;
        String formula = (String) returned.get("formula");
        // The formula has seven quoted arguments. Type 1 and number type 5 come first, the holder
        // number ESP_H is sixth, and the unset scenario, year and other slots are empty strings.
        assertEquals("Esp(\"1\",\"5\",\"\",\"\",\"\",\"ESP_H\",\"\")", formula);
        assertEquals("少数股东（加）", returned.get("name"));

        // Scenario ESP_S and year FY2024 in this formula must resolve to the members saved above.
        BaseView edit = open(parent, model, "Esp(\"1\",\"4\",\"ESP_S\",\"FY2024\",\"\",\"ESP_H\",\"\")");
        assertEquals("1", edit.getModel().getValue("sharescaletype"));
        assertEquals("4", edit.getModel().getValue("numbertype"));
        assertEquals("ESP_S", ((DynamicObject) edit.getModel().getValue("scenario")).getString("number"));
        assertEquals("FY2024", ((DynamicObject) edit.getModel().getValue("year")).getString("number"));
        assertEquals(holder.getPkValue(), ((DynamicObject) edit.getModel().getValue("holderorg")).getPkValue());
    }
}
