/*
 * Checks two guards on the cube query form: clicking excute with no model shows a tip, and
 * clearing a model that has been set shows a tip while the form keeps the earlier model.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class OlapQueryDataPluginTest {
    @Test
    void theCubeQueryNeedsAModelAndKeepsItsModelWhenTheUserClearsIt() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "OQD_M", "shownumber", "OQD_M");
        Fixtures.save("bcm_dimension", "model", model.getLong("id"), "number", "Entity", "name", "Org", "dseq", 1);
        Fixtures.save("bcm_dimension", "model", model.getLong("id"), "number", "Account", "name", "Acct", "dseq", 2);
        FormShowParameter p = Host.showParameter("OlapQueryDataPlugin");
        p.setCustomParam("hidesql", "true");
        BaseView view = Host.open(p, null);
        // Discards messages from opening the form so the next check sees exactly one tip.
        view.drainShown();
        Host.click(view, "excute");
        assertEquals(Collections.singletonList("tip: 请选择体系。"), view.drainShown());

        Host.setValue(view, "model", model.getLong("id"), -1);
        // Setting null is the user clearing the field; the form then shows the empty-value tip.
        Host.setValue(view, "model", null, -1);
        assertTrue(view.drainShown().contains("tip: 体系值不能为空！"));
        // The model value still holds the model set before the clear, so the null did not stick.
        assertEquals(model.getPkValue(), ((DynamicObject) view.getModel().getValue("model")).getPkValue());
    }
}
