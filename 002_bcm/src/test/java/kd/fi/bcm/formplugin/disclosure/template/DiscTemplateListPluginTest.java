/*
 * Checks the copy action of the template list. A template is set up with one chapter, and that
 * chapter's single entry points at a module; the template is then selected in the bill list and
 * copied. The test reads the database back to confirm four things: the copy has the number and
 * name with "copy" appended, it stays in the same model, it has its own new chapter row, and the
 * referenced module was duplicated too.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DiscTemplateListPluginTest {
    @Test
    void copyingATemplateStoresItUnderNumberAndNameWithCopyTogetherWithCopiesOfItsChaptersAndModules() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "DTL_DM", "modeltype", "4").getLong("id");
        DynamicObject root = Fixtures.save("fidm_tmplcatalog", "model", dm, "number", "root", "name", "Templates", "catalogtype", "1");
        DynamicObject template = Fixtures.save("fidm_template", "model", dm, "number", "T01", "name", "Annual", "status", "1",
                "templatecatalog", root);
        DynamicObject module = Fixtures.save("fidm_modulerepository", "number", "MOD1", "name", "Cash table");
        DynamicObject chapter = BusinessDataServiceHelper.newDynamicObject("fidm_chapter");
        chapter.set("template", template.getLong("id"));
        chapter.set("name", "Notes");
        chapter.set("sequence", 1);
        // The chapter entry holds the module object itself; this link is what leads the copy to
        // produce a second MOD1 module row.
        chapter.getDynamicObjectCollection("entryentity").addNew().set("module", module);
        SaveServiceHelper.save(new DynamicObject[] {chapter});
        FormShowParameter p = Host.showParameter("DiscTemplateListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        p.setAppId("fidm");
        BaseView view = Host.open(p, null);
        ((BillList) view.getControl("billlistap")).selectRows(new Object[] {template.getPkValue()});
        // Confirms that selectRows took effect before the copy, so a failed copy cannot be
        // mistaken for an empty selection.
        assertEquals(1, ((BillList) view.getControl("billlistap")).getSelectedRows().size());

        Host.itemClick(view, "toolbarap", "bar_copy");
        // drainShown returns the messages the view has shown; the copy must report its success
        // message.
        assertTrue(view.drainShown().contains("success: 复制成功。"));

        DynamicObject copy = QueryServiceHelper.queryOne("fidm_template", "id,name,model", new QFilter("number", "=", "T01copy").toArray());
        assertEquals("Annualcopy", copy.getString("name"));
        assertEquals(dm, copy.getLong("model"));
        DynamicObjectCollection chapters = QueryServiceHelper.query("fidm_chapter", "id,name,template", new QFilter("template", "=", copy.getLong("id")).toArray());
        assertEquals(1, chapters.size());
        assertEquals("Notes", chapters.get(0).getString("name"));
        // A different id proves the chapter was copied as a new row rather than moved to the new
        // template.
        assertNotEquals(chapter.getLong("id"), chapters.get(0).getLong("id"));
        List<DynamicObject> modules = QueryServiceHelper.query("fidm_modulerepository", "id", new QFilter("number", "=", "MOD1").toArray());
        // Example: MOD1 saved once during setup plus one duplicate made by the copy gives 2 rows
        // with that number.
        assertEquals(2, modules.size());
    }
}
