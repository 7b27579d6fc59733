/*
 * Exercises the elimination-template edit form in three areas. It checks the default process and
 * combo choices for a new template, what saving does to linked relations and to the catalog, and
 * how the row description editor behaves on an audited template. The model helper builds the setup
 * each test needs: a model with process members EOE and ERAdj, and a relation setting whose second
 * of three custom definitions is the only one selected. items reads a combo's offered values from
 * its client state. process formats the process member's number and the cb_process value as
 * number/value so both can be asserted in one string.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class InvelimTemplatePluginTest {
    static final String FORM = "InvelimTemplatePlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static long model(String prefix) {
        long model = Fixtures.save("bcm_model", "number", prefix + System.nanoTime()).getLong("id");
        // EOE and ERAdj are the two process members the form switches between depending on the
        // adjustment flag.
        Fixtures.save("bcm_processmembertree", "model", model, "number", "EOE", "name", "Offset", "isleaf", true);
        Fixtures.save("bcm_processmembertree", "model", model, "number", "ERAdj", "name", "Adjust", "isleaf", true);
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("bcm_invrelationset");
        set.set("model", model);
        // With directeown on and only the second definition selected, a new template is expected
        // to offer relation types 1 and 7 and no others.
        set.set("directeown", true);
        for (int i = 1; i <= 3; i++) {
            DynamicObject define = set.getDynamicObjectCollection("invrelationdefine").addNew();
            define.set("defineeown", "defineeown" + i);
            define.set("name", "Own" + i);
            define.set("isselected", i == 2);
        }
        SaveServiceHelper.save(new DynamicObject[] {set});
        return model;
    }

    @SuppressWarnings("unchecked")
    private static List<String> items(BaseView view, String combo) {
        return ((List<ComboItem>) view.getControl(combo).getClientState().get("comboItems")).stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static String process(BaseView view) {
        // Casts process to DynamicObject, so the call throws if process is empty; String.valueOf
        // turns a null cb_process into the text null rather than throwing.
        return ((DynamicObject) view.getModel().getValue("process")).getString("number") + "/" + String.valueOf(view.getModel().getValue("cb_process"));
    }

    @Test
    void aNewTemplateTakesTheOffsetProcessUntilMarkedAsAdjustmentAndOffersOnlyRelationTypesInUse() {
        long model = model("IET_M");
        long scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "IET_S", "name", "Actual").getLong("id");
        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("model", model);
        p.setCustomParam("scenario", scenario);
        BaseView view = Host.open(p, null);
        // A new template is expected to start on EOE with cb_process 2, and 2 is the only choice
        // cb_process offers.
        assertEquals("EOE/2", process(view));
        assertEquals("[2]", items(view, "cb_process").toString());
        assertEquals("[1, 7]", items(view, "invrelatype").toString());
        // Clearing cb_process is expected to be undone, leaving it at 2 rather than empty.
        Host.setValue(view, "cb_process", "", -1);
        assertEquals("EOE/2", process(view));

        // Marking the template as an adjustment switches process to ERAdj; unmarking it restores
        // EOE with cb_process 2.
        Host.setValue(view, "adjustment", true, -1);
        assertEquals("ERAdj", ((DynamicObject) view.getModel().getValue("process")).getString("number"));
        Host.setValue(view, "adjustment", false, -1);
        assertEquals("EOE/2", process(view));
    }

    @Test
    void savingATemplateUnlinksTheRelationsOfAnotherTypeAndFilesItUnderTheRootCatalog() {
        long model = model("IET_N");
        // The catalog numbered root is where a saved template is expected to be filed.
        long root = Fixtures.save("bcm_invtemplatecatalog", "model", model, "number", "root", "name", "All").getLong("id");
        DynamicObject sub = Fixtures.save("bcm_invtemplatecatalog", "model", model, "number", "IET_C", "name", "Equity");
        // IET_F sits under the sub catalog so that a second catalog exists; IET_T has no catalog
        // of its own before saving.
        Fixtures.save("bcm_invelimtemplate", "model", model, "billno", "IET_F", "templatecatalog", sub);
        DynamicObject tpl = Fixtures.save("bcm_invelimtemplate", "model", BusinessDataServiceHelper.loadSingle(model, "bcm_model"), "billno", "IET_T", "name", "Equity offset",
                "invrelatype", "1", "billstatus", "A", "adjustment", false);
        // Both relations point to tpl: same has type 1, matching the template, and other has type
        // 2.
        long same = Fixtures.save("bcm_invrelation", "model", model, "invrelatype", "1", "invelimtemplate", tpl).getLong("id");
        long other = Fixtures.save("bcm_invrelation", "model", model, "invrelatype", "2", "invelimtemplate", tpl).getLong("id");
        BillShowParameter p = (BillShowParameter) Host.showParameter(FORM);
        p.setPkId(tpl.getPkValue());
        BaseView view = Host.open(p, null);

        Host.invokeOperation(view, "save");
        assertEquals(tpl.getLong("id"), BusinessDataServiceHelper.loadSingle(same, "bcm_invrelation").getLong("invelimtemplate.id"));
        // After the save, the relation of the other type reads its template id as 0, while same
        // keeps tpl and tpl is filed under root.
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(other, "bcm_invrelation").getLong("invelimtemplate.id"));
        assertEquals(root, BusinessDataServiceHelper.loadSingle(tpl.getPkValue(), "bcm_invelimtemplate").getLong("templatecatalog.id"));
    }

    @Test
    void anAuditedTemplatesRowDescriptionOpensReadOnlyAndCannotBeCleared() {
        long model = model("IET_D");
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_invelimtemplate");
        tpl.set("model", BusinessDataServiceHelper.loadSingle(model, "bcm_model"));
        tpl.set("billno", "IET_A");
        tpl.set("name", "Audited");
        // Status C is the audited state in this scenario; the row description is expected to open
        // in a locked editor.
        tpl.set("billstatus", "C");
        tpl.set("adjustment", false);
        tpl.getDynamicObjectCollection("invelimtplentry").addNew().set("description", "Eliminate cost");
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        BillShowParameter p = (BillShowParameter) Host.showParameter(FORM);
        p.setPkId(tpl.getPkValue());
        BaseView view = Host.open(p, null);
        ((EntryGrid) view.getControl("invelimtplentry")).selectRows(new int[] {0}, 0);

        Host.click(view, "description");
        // Finds the large-text editor opened by this view by matching form id and parent page id;
        // get throws if no such editor was opened.
        BaseView editor = Host.views().stream().filter(v -> "bcm_largertextedit".equals(v.getFormId())
                && view.getPageId().equals(v.getFormShowParameter().getParentPageId())).findFirst().get();
        assertEquals(Boolean.TRUE, editor.getFormShowParameter().getCustomParam("lock"));
        assertEquals("Eliminate cost", editor.getFormShowParameter().getCustomParam("textareafield"));
        // Data returned from the editor is expected to be written back into row 0, even though the
        // editor was opened with lock set to true.
        editor.returnDataToParent(new HashMap<>(Collections.singletonMap("textareafield", "Eliminate investment cost")));
        Host.close(editor);
        assertEquals("Eliminate investment cost", view.getModel().getValue("description", 0));

        // Setting an empty description is expected to be refused, so the previous text remains.
        Host.setValue(view, "description", "", 0);
        assertEquals("Eliminate investment cost", view.getModel().getValue("description", 0));
    }
}
