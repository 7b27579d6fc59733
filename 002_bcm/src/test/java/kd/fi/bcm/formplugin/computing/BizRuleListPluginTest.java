/*
 * Drives the business-rule list, opened in app cm for one model. Clicking a process leaf in the
 * catalog tree lists the rules allocated to it. Toolbar buttons then disable a rule, create one
 * through a type dialog and open the allocation page. rule saves a rule and links it to a process
 * member with an execution sort; status and calculateStatus reload a rule's status and a
 * merge-control row's calculation status, so the tests see what was stored.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleListPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Returns the bcm_bizrulealloprocess link row, not the rule; status reaches the rule through
     * the row's bizrule field.
     */
    private static DynamicObject rule(DynamicObject model, long process, String number, int status, int sort) {
        DynamicObject rule = Fixtures.save("bcm_bizruleentity", "model", model, "number", number, "name", number, "status", status,
                "deletestatus", false);
        return Fixtures.save("bcm_bizrulealloprocess", "model", model, "member", process, "bizrule", rule, "execsort", sort);
    }

    private static String status(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getDynamicObject("bizrule").getPkValue(), "bcm_bizruleentity").getString("status");
    }

    private static String calculateStatus(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), "bcm_mergecontrolstatus").getString("calculatestatus");
    }

    @Test
    void disablingAnEnabledRuleSendsTheModelsCalculatedOrganisationsBackToCalculationUnlessCommitted() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRL_M", "reporttype", "1");
        long leaf = Fixtures.save("bcm_processmembertree", "model", model, "number", "BRL_Leaf", "name", "Leaf", "parent", 0L,
                "isleaf", true, "isbizrule", true, "dseq", 1).getLong("id");
        DynamicObject enabled = rule(model, leaf, "BRL_R1", 1, 1);
        DynamicObject other = rule(model, leaf, "BRL_R2", 1, 2);
        // Both rows are calculated ("C") and differ only in flowstatus. The row with flowstatus
        // "C" is the committed one and must keep its status.
        DynamicObject calculated = Fixtures.save("bcm_mergecontrolstatus", "model", model.getLong("id"), "calculatestatus", "C", "flowstatus", "A");
        DynamicObject committed = Fixtures.save("bcm_mergecontrolstatus", "model", model.getLong("id"), "calculatestatus", "C", "flowstatus", "C");
        FormShowParameter p = Host.showParameter("BizRuleListPlugin");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        // A null parent opens the list as a top-level view.
        ListView view = (ListView) Host.open(p, null);
        ((TreeView) view.getControl("bizrulecatalog")).treeNodeClick("0", String.valueOf(leaf));
        assertEquals(2, view.getBillList().getCurrentListAllRowCollection().size());

        // With no row selected, disable only shows a tip, and the rule keeps status "1".
        Host.itemClick(view, "toolbarap", "bar_disable");
        assertTrue(view.drainShown().contains("tip: 请选择要执行的数据。"));
        assertEquals("1", status(enabled));

        // List rows are keyed by the link row, so the pk returned by rule selects it.
        view.getBillList().selectRows(new Object[] {enabled.getPkValue()});
        Host.itemClick(view, "toolbarap", "bar_disable");
        assertTrue(view.drainShown().contains("success: 操作成功。"));
        // Only the selected rule goes to status "2". The uncommitted calculated row drops from "C"
        // to "B", while the committed one stays "C".
        assertEquals("2", status(enabled));
        assertEquals("1", status(other));
        assertEquals("B", calculateStatus(calculated));
        assertEquals("C", calculateStatus(committed));
    }

    /** New asks the rule type first (bcm_ruleconfigtype, BizRuleConfigTypePlugin); its OK hands the type back and the list opens that type's editor. */
    @Test
    void newOpensTheEditorOfTheTypePickedInTheTypeDialog() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRL_T", "reporttype", "1");
        Fixtures.save("bcm_bizrulecatalog", "model", model, "number", "IRpt");
        Fixtures.save("bcm_bizrulecatalog", "model", model, "number", "Normal");
        long leaf = Fixtures.save("bcm_processmembertree", "model", model, "number", "BRL_TLeaf", "name", "Leaf", "parent", 0L,
                "isleaf", true, "isbizrule", true, "dseq", 1).getLong("id");
        FormShowParameter p = Host.showParameter("BizRuleListPlugin");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        ListView view = (ListView) Host.open(p, null);
        ((TreeView) view.getControl("bizrulecatalog")).treeNodeClick("0", String.valueOf(leaf));
        Host.itemClick(view, "toolbarap", "bar_add");
        // The type dialog is the newest bcm_ruleconfigtype view still open; reduce keeps the last
        // match.
        BaseView type = Host.views().stream().filter(v -> "bcm_ruleconfigtype".equals(v.getFormShowParameter().getFormId()) && !v.isClosed())
                .reduce((a, b) -> b).get();
        Host.setValue(type, "ruletype", "1", -1);
        // Draining here clears earlier messages, so the check below sees only what OK caused.
        view.drainShown();
        Host.click(type, "btnok");
        String shown = view.drainShown().toString();
        // The shown text doubles as the assertion message, so a failure prints what was actually
        // shown.
        assertTrue(shown.contains("form shown: bcm_bizruleentity "), shown);
    }

    /** Allocate opens the allocation page (bcm_brallocate, BizRuleAllocatePlugin) with the list's model: it lists that model's report templates. */
    @Test
    void allocateListsTheModelsReportTemplates() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRL_A", "reporttype", "1");
        long leaf = Fixtures.save("bcm_processmembertree", "model", model, "number", "BRL_ALeaf", "name", "Leaf", "parent", 0L,
                "isleaf", true, "isbizrule", true, "dseq", 1).getLong("id");
        // The single financial template sits under a root catalog of the model and is the only row
        // the allocation page should list.
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "root", "name", "Templates", "parent", 0L);
        DynamicObject t = Fixtures.save("bcm_templateentity", "model", model, "number", "BRL_TBS", "name", "Balance sheet", "usage", "1",
                "isfintemplate", "1", "versionstatus", "0", "versionnumber", 1, "templatecatalog", catalog);
        FormShowParameter p = Host.showParameter("BizRuleListPlugin");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        ListView view = (ListView) Host.open(p, null);
        ((TreeView) view.getControl("bizrulecatalog")).treeNodeClick("0", String.valueOf(leaf));
        Host.itemClick(view, "toolbarap", "bar_allocate");
        BaseView allocate = Host.views().stream().filter(v -> "bcm_brallocate".equals(v.getFormShowParameter().getFormId()) && !v.isClosed())
                .reduce((a, b) -> b).get();
        assertEquals(1, allocate.getModel().getEntryRowCount("template_entryentity"));
        // The oid of row 0 is read through Number, so any numeric type compares as the template's
        // long id.
        assertEquals(t.getLong("id"), ((Number) allocate.getModel().getValue("oid", 0)).longValue());
    }
}
