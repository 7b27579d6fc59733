/*
 * Checks that the view-scheme list, with a category picked in its catalog tree, opens a new edit
 * form and that saving the form stores the new view beneath that category and lists it. The model,
 * a permission record naming the current user, and the category are saved first. The list is then
 * scoped to the model and the category node is clicked before the toolbar's new button is pressed.
 */
package kd.fi.bcm.formplugin.cslscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CslSchemeEditPluginTest {
    @Test
    void aViewAddedUnderACategoryIsSavedBelowItAndListedThereWhenTheEditFormCloses() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The nanoTime suffix gives each run a model number no earlier run has used.
        DynamicObject model = Fixtures.save("bcm_model", "number", "CSE_M" + System.nanoTime(), "reporttype", "1");
        DynamicObject admin = Fixtures.save("bcm_modelperm", "model", model);
        // The permission entry is added after Fixtures.save has already stored the record, so the
        // record has to be saved a second time to keep the current user.
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject category = Fixtures.save("bcm_cslscheme", "model", model, "number", "CSE_G", "name", "Views", "nodetype", "0",
                "longnumber", "CSE_G");
        ListView list = (ListView) Host.open("CslSchemeListPlugin");
        Host.setValue(list, "model", model.getPkValue(), -1);
        ((TreeView) list.getControl("templatecatalog")).fireTreeNodeClick(null, category.getString("id"));

        Host.itemClick(list, "toolbarap", "btn_new");
        // reduce((a, b) -> b) keeps the last matching view, which is the edit form the new button
        // has just opened.
        BaseView edit = Host.views().stream().filter(v -> "bcm_cslscheme".equals(v.getFormId())).reduce((a, b) -> b).get();
        Host.setValue(edit, "number", "CSE_V", -1);
        Host.setValue(edit, "name", "New view", -1);
        assertTrue(Host.invokeOperation(edit, "save").isSuccess());

        // A successful save is expected to close the edit form.
        assertTrue(edit.isClosed());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_cslscheme", "id, model, parent, nodetype, longnumber",
                new QFilter("number", "=", "CSE_V").toArray());
        assertEquals(model.getLong("id"), saved.getLong("model"));
        assertEquals(category.getLong("id"), saved.getLong("parent"));
        // One assertion covers both fields: nodetype must be "1", a view, where the category used
        // "0", and longnumber must be the category's longnumber joined to the new number by a dot
        // ("CSE_G" + "." + "CSE_V").
        assertEquals("1 CSE_G.CSE_V", saved.getString("nodetype") + " " + saved.getString("longnumber"));
        // The new id has to appear among the list's current rows, so the list must refresh once
        // the edit form closes; the long id is compared with the unboxed row key.
        assertTrue(list.getBillList().getCurrentListAllRowCollection().stream()
                .anyMatch(row -> saved.getLong("id") == (Long) row.getPrimaryKeyValue()));
    }
}
