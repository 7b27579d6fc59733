/*
 * Checks that the elimination-template list fills the relation-type column from the model's
 * relation settings. Type 1 is expected to show a fixed label. Custom type 7 is expected to show
 * the name the model gave its second custom definition. The test saves a bcm_invrelationset with
 * three custom definitions and two templates, opens the list for the model through KEY_MODEL_ID,
 * and reads the rendered cells from the bill list's client state.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class InvelimTemplateListPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theRelationTypeColumnShowsTheModelsOwnNamesForItsCustomTypes() {
        // A per-run prefix used both as the model number and as the start of each billno, so the
        // cells can be filtered to this run's rows.
        String u = "ITL" + System.nanoTime();
        long model = Fixtures.save("bcm_model", "number", u).getLong("id");
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        set.set("model", model);
        set.set("directeown", true);
        // Three definitions, Family1 to Family3, are saved and all selected; the expected cell
        // Family2 for type 7 ties type 7 to the second definition.
        for (int i = 1; i <= 3; i++) {
            DynamicObject define = set.getDynamicObjectCollection("invrelationdefine").addNew();
            define.set("defineeown", "defineeown" + i);
            define.set("name", "Family" + i);
            define.set("isselected", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {set});
        Fixtures.save("bcm_invelimtemplate", "model", model, "billno", u + "_1", "name", "Direct", "invrelatype", "1");
        Fixtures.save("bcm_invelimtemplate", "model", model, "billno", u + "_2", "name", "Family", "invrelatype", "7");

        FormShowParameter p = Host.showParameter("InvelimTemplateListPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        ListView list = (ListView) Host.open(p, Fixtures.openParent());
        List<Map<String, Object>> cells = (List<Map<String, Object>>) list.getBillList().getClientState().get("cells");
        // Keeps only this run's rows, joins name and displayed type as name:type, and sorts so the
        // comparison does not depend on row order.
        List<String> shown = cells.stream().filter(c -> String.valueOf(c.get("billno")).startsWith(u))
                .map(c -> c.get("name") + ":" + c.get("invrelatype")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("Direct:直接投资", "Family:Family2"), shown);
    }
}
