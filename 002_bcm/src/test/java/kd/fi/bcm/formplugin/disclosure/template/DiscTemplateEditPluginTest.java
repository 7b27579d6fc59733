/*
 * Drives the template list form as a user would: it opens the list for a new disclosure model,
 * clicks the root catalog node, presses the add button, fills in number and name in the editor
 * that opens, and runs the editor's save operation. The stored row is then queried by number. The
 * model and catalog on that row must come from the list's state, since the editor fields only set
 * number and name, and the editor must be closed after saving.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DiscTemplateEditPluginTest {
    @Test
    void aTemplateAddedUnderACatalogIsSavedThroughItsSaveOperationIntoThatCatalogAndModel() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "DTE_DM", "modeltype", "4").getLong("id");
        DynamicObject root = Fixtures.save("fidm_tmplcatalog", "model", dm, "number", "root", "name", "Templates", "catalogtype", "1");
        FormShowParameter p = Host.showParameter("DiscTemplateListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView list = Host.open(p, null);
        // Selecting the catalog node before pressing add gives the add action a catalog to pass
        // on; the templatecatalog assertion below depends on this click.
        list.<TreeView>getControl("treeview").fireTreeNodeClick(null, root.getPkValue());
        Host.itemClick(list, "toolbarap", "bar_add");
        List<BaseView> open = Host.views();
        // The newest open view is taken as the editor, so the add action must leave the editor as
        // the last view opened.
        BaseView editor = open.get(open.size() - 1);
        assertEquals("fidm_template", editor.getFormShowParameter().getFormId());

        Host.setValue(editor, "number", "DTE_T03", -1);
        Host.setValue(editor, "name", "Quarter report", -1);
        assertTrue(Host.invokeOperation(editor, "save").isSuccess());

        DynamicObject saved = QueryServiceHelper.queryOne("fidm_template", "id,model,templatecatalog",
                new QFilter("number", "=", "DTE_T03").toArray());
        assertEquals(dm, saved.getLong("model"));
        assertEquals(root.getLong("id"), saved.getLong("templatecatalog"));
        assertTrue(editor.isClosed());
    }
}
