/*
 * Runs the cube query form end to end on a model that has Entity and Account dimensions and a
 * three-level entity chain. Export is refused until a query has run. Picking the middle entity and
 * querying then opens the result form in a container, and the test checks the custom parameters
 * handed to that form.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class OlapQueryDataPluginQueryTest {
    @Test
    void aCubeQueryOpensItsResultWithThePickedEntityItsParentAndChildCombinations() throws Exception {
        Fixtures.loadRegistry();
        String number = "OQQ_M" + System.nanoTime();
        DynamicObject model = Fixtures.save("bcm_model", "number", number, "shownumber", number);
        DynamicObject entityDim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "dseq", 1);
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Acct", "dseq", 2);
        DynamicObject top = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entityDim, "number", "OQQ_E0", "isleaf", false);
        DynamicObject mid = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entityDim, "number", "OQQ_E1", "parent", top,
                "isleaf", false);
        Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entityDim, "number", "OQQ_E11", "parent", mid, "isleaf", true);
        FormShowParameter p = Host.showParameter("OlapQueryDataPlugin");
        p.setCustomParam("hidesql", "true");
        BaseView view = Host.open(p, null);
        Host.setValue(view, "model", model.getLong("id"), -1);

        // Exporting before any query throws a KDBizException carrying the tip that a query must be
        // run first.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(view, "toolbarap", "btn_export"));
        assertEquals("请先执行查询", refused.getMessage());

        DynamicObjectCollection picked = new DynamicObjectCollection();
        // The multi-entity field takes rows whose fbasedataid holds the picked member, built from
        // the collection's own row type.
        DynamicObject row = new DynamicObject(picked.getDynamicObjectType());
        row.set("fbasedataid", mid);
        picked.add(row);
        Host.setValue(view, "mutilentity", picked, -1);
        // Messages from setup are discarded so the assertion below sees only what the query itself
        // shows.
        view.drainShown();
        Host.itemClick(view, "toolbarap", "btn_query");
        assertEquals(Arrays.asList("form shown: bcm_query_result (InContainer)"), view.drainShown());
        Map<String, Object> params = Host.views().stream().filter(v -> "bcm_query_result".equals(v.getFormShowParameter().getFormId()))
                .reduce((a, b) -> b).get().getFormShowParameter().getCustomParams();
        // Picking OQQ_E1 yields the member itself, its parent pair "OQQ_E0_OQQ_E1" and its child
        // pair "OQQ_E1_OQQ_E11", each pair joined by an underscore. The key is the dimension's
        // number and name joined by "=".
        assertEquals(Arrays.asList("OQQ_E1", "OQQ_E0_OQQ_E1", "OQQ_E1_OQQ_E11"), params.get("Entity=Org"));
        // No Account member was picked, so its list is empty; the model parameter carries the
        // model number, not its id.
        assertEquals(Arrays.asList(), params.get("Account=Acct"));
        assertEquals(Arrays.asList("Entity", "Account"), params.get("dimensionKey"));
        assertEquals(number, params.get("model"));
    }
}
