/*
 * Opens the model edit form under a parent, checks that btn_edit refuses to act before a number is
 * entered, then fills shownumber and name and runs save. After saving, the form must be closed and
 * a bcm_model row with that shownumber must exist with the entered name.
 */
package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ModelEditTest {
    @Test
    void aNewModelIsSavedAsAModelAndTheFormCloses() throws Exception {
        Fixtures.loadRegistry();
        BaseView view = Host.open(Host.showParameter("ModelEdit"), Fixtures.openParent());
        // With no field set, the click throws a KDBizException whose message asks for the number.
        assertEquals("请填写编码", assertThrows(KDBizException.class, () -> Host.click(view, "btn_edit")).getMessage());
        Host.setValue(view, "shownumber", "MED_M2", -1);
        Host.setValue(view, "name", "Second model", -1);
        Host.invokeOperation(view, "save");

        assertTrue(view.isClosed());
        // The row is found by shownumber, and its name and number are joined so that one assertion
        // checks both; the number is expected to equal the shownumber "MED_M2".
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_model", "name,number", new QFilter("shownumber", "=", "MED_M2").toArray());
        assertEquals("Second model MED_M2", saved.getString("name") + " " + saved.getString("number"));
    }
}
