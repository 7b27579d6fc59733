/*
 * Drives the template move dialog from start to finish. The test saves a model with a root
 * catalog, a child catalog and three templates under the root. It opens a list form with one row
 * selected, then opens the move dialog with that list as its parent, focuses the child catalog and
 * presses bar_add. The asserts check that the dialog closed, that the parent received the target
 * catalog id, and that only the selected template's catalog changed.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class TemplateMovePluginTest {
    /**
     * Reloads the template from storage, so each assertion sees the persisted catalog instead of
     * the fixture object that was built before the move.
     */
    private static long catalogOf(DynamicObject template) {
        return BusinessDataServiceHelper.loadSingle(template.getPkValue(), "bcm_templateentity").getLong("templatecatalog.id");
    }

    @Test
    void movingPutsTheSelectedReportTemplatesOfTheModelUnderTheFocusedCatalogAndReturnsIt() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix keeps this model's number distinct from any model saved by another
        // run or test.
        DynamicObject model = Fixtures.save("bcm_model", "number", "TMV_M" + System.nanoTime());
        DynamicObject root = Fixtures.save("bcm_templatecatalog", "model", model, "number", "root", "name", "All", "parent", 0L);
        DynamicObject target = Fixtures.save("bcm_templatecatalog", "model", model, "number", "C2", "name", "Quarterly", "parent", root);
        DynamicObject fixed = Fixtures.save("bcm_templateentity", "model", model, "number", "T1", "templatetype", "0", "templatecatalog", root);
        // paper shares number T1 with fixed and differs only in templatetype. Leaving it under
        // root proves that the selected primary key decides what moves, not the number.
        DynamicObject paper = Fixtures.save("bcm_templateentity", "model", model, "number", "T1", "templatetype", "2", "templatecatalog", root);
        DynamicObject other = Fixtures.save("bcm_templateentity", "model", model, "number", "T2", "templatetype", "0", "templatecatalog", root);
        Host.register(new FormSpec("test_template_list").setKind("list").setEntityId("bcm_templateentity")
                .addPlugin(Fixtures.Parent.class.getName()).addControl("billlistap", BillList.class.getName()));
        BaseView list = Host.open("test_template_list");
        ((BillList) list.getControl("billlistap")).selectRows(new Object[] {fixed.getPkValue()});

        FormShowParameter p = Host.showParameter("TemplateMovePlugin");
        // Each custom param is a string or value the move plugin reads: the model id, a recombined
        // filter that limits catalogs to this model, the template and catalog entity names, and
        // the list plugin class.
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setCustomParam("cataLogType", new QFilter("model", "=", model.getLong("id")).recombine());
        p.setCustomParam("entryentity", "bcm_templateentity");
        p.setCustomParam("cataLogEntryentity", "bcm_templatecatalog");
        p.setCustomParam("pluginName", TemplateListPlugin.class.getName());
        // The close callback targets the list's parent plugin under action id bcm_templatemove.
        // That is why the dialog's return value lands in Fixtures.parentOf(list).returned.
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(Fixtures.parentOf(list), "bcm_templatemove"));
        BaseView view = Host.open(p, list);
        ((TreeView) view.getControl("templatecatalog")).fireTreeNodeClick(root.getPkValue(), target.getPkValue());
        Host.click(view, "bar_add");

        assertTrue(view.isClosed());
        // The dialog returns the target id as a string, not as a long.
        assertEquals(target.getString("id"), Fixtures.parentOf(list).returned);
        assertEquals(target.getLong("id"), catalogOf(fixed));
        assertEquals(root.getLong("id"), catalogOf(paper));
        assertEquals(root.getLong("id"), catalogOf(other));
    }
}
