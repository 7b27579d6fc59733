/*
 * Adds a template catalog through the catalog edit form opened as a child in ADDNEW status. The
 * model, parent and catalog type come from custom parameters. The new catalog's sequence follows
 * its siblings under the same parent and model: siblings 2 and 5 give 6, and a sibling with 9
 * under another model is ignored. Saving closes the form and hands a list with the new id to the
 * parent. The stored catalog has status C and catalogtype 1.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DiscTemplateCatalogEditPluginTest {
    @Test
    void aNewCatalogIsNumberedAfterItsSiblingsAndSavedAsCheckedThenHandedToTheTree() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "DTC_DM", "modeltype", "4").getLong("id");
        long root = Fixtures.save("fidm_tmplcatalog", "model", dm, "number", "DTC_ROOT", "name", "Templates").getLong("id");
        Fixtures.save("fidm_tmplcatalog", "model", dm, "parent", root, "number", "DTC_A", "sequence", 2);
        Fixtures.save("fidm_tmplcatalog", "model", dm, "parent", root, "number", "DTC_B", "sequence", 5);
        long other = Fixtures.save("fidm_model", "number", "DTC_DM2", "modeltype", "4").getLong("id");
        // Same parent but another model; its sequence 9 would give 10 if it were counted.
        Fixtures.save("fidm_tmplcatalog", "model", other, "parent", root, "number", "DTC_X", "sequence", 9);
        BaseView parent = Fixtures.openParent();
        BillShowParameter p = (BillShowParameter) Host.showParameter("DiscTemplateCatalogEditPlugin");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("model", dm);
        p.setCustomParam("parent", root);
        p.setCustomParam("catcalogType", "1");
        BaseView view = Fixtures.child(p, parent);
        // 6 is one more than the highest sequence, 5, among this model's children of root.
        assertEquals(6, ((Number) view.getModel().getValue("sequence")).intValue());

        Host.setValue(view, "number", "DTC_NEW", -1);
        Host.setValue(view, "name", "Quarterly", -1);
        // Saving runs through the form's save operation rather than a button click.
        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        Object id = view.getModel().getDataEntity().getPkValue();
        // The parent receives the new id wrapped in a single-element list.
        assertEquals(Collections.singletonList(id), Fixtures.parentOf(parent).returned);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "fidm_tmplcatalog");
        assertEquals("C", stored.getString("status"));
        assertEquals("Quarterly", stored.getString("name"));
        assertEquals(6, stored.getInt("sequence"));
        // The catalog type comes from the catcalogType parameter "1".
        assertEquals("1", stored.getString("catalogtype"));
        assertEquals(dm, stored.getDynamicObject("model").getLong("id"));
        assertEquals(root, stored.getDynamicObject("parent").getLong("id"));
    }
}
