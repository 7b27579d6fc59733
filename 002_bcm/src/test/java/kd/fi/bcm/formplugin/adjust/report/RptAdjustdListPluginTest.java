/*
 * Tests the RptAdjustdListPlugin list of report adjustments against one model that seed builds
 * once for the whole class. The model has scenario, year and period dimensions with one leaf
 * member each (ids in dims), an entity tree with leaf organisation G under a root and tied to a
 * scheme, a process member RAdj, an internal-company member and an EC currency. Views open in one
 * of two ways: open passes merge-view params directly, while openOnOrg sets the model, scheme,
 * scenario, year and period fields and then clicks G's tree node. Each test clicks a toolbar item
 * and checks the form it opened, found as the newest view or the last view with a given form id.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class RptAdjustdListPluginTest {
    /**
     * Set in seed and shared by every test and helper.
     */
    private static DynamicObject model;
    /**
     * Member ids of scenario, year and period, at indexes 0, 1 and 2, used by adjust, open and
     * openOnOrg.
     */
    private static long[] dims = new long[3];
    /**
     * Leaf organisation G; its cslscheme feeds the list's scheme field and its id is every
     * adjustment's entity.
     */
    private static DynamicObject org;
    /**
     * Process member RAdj, stored on each adjustment's data row; the entry editor's process param
     * is expected to be its number.
     */
    private static DynamicObject process;

    @BeforeAll
    static void seed() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        model = Fixtures.save("bcm_model", "number", "RAL_M" + System.nanoTime(), "name", "Adjust list");
        // Each row holds the dimension number, the field it maps to, its member entity and the
        // number of its single leaf member.
        String[][] d = {{"Scenario", "scenario", "bcm_scenemembertree", "S1"}, {"Year", "year", "bcm_fymembertree", "FY2026"},
            {"Period", "period", "bcm_periodmembertree", "M01"}};
        for (int i = 0; i < d.length; i++) {
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", d[i][0], "fieldmapped", d[i][1], "membermodel", d[i][2], "dseq", i + 1);
            dims[i] = Fixtures.save(d[i][2], "model", model, "number", d[i][3], "name", d[i][3], "dimension", dim, "isleaf", true).getLong("id");
        }
        // The entity dimension comes fourth in dseq, after scenario, year and period.
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "fieldmapped", "entity", "membermodel", "bcm_entitymembertree", "dseq", 4);
        DynamicObject scheme = Fixtures.save("bcm_cslscheme", "model", model, "number", "CS1", "name", "Scheme");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "number", "Entity", "name", "Entity", "dimension", entity,
                "longnumber", "Entity");
        // G sits under root with longnumber Entity!G and carries the scheme, which openOnOrg reads
        // back through cslscheme.id.
        org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "G", "name", "Group", "dimension", entity, "longnumber", "Entity!G",
                "isleaf", true, "parent", root.getLong("id"), "cslscheme", scheme, "dseq", 1);
        process = Fixtures.save("bcm_processmembertree", "model", model, "number", "RAdj", "name", "RAdj");
        DynamicObject ic = Fixtures.save("bcm_dimension", "model", model, "number", "InternalCompany", "fieldmapped", "internalcompany",
                "membermodel", "bcm_icmembertree", "dseq", 5);
        Fixtures.save("bcm_icmembertree", "model", model, "number", "ICNone", "name", "ICNone", "dimension", ic);
        // the entry page's template panel takes the model's EC currency
        Fixtures.save("bcm_currencymembertree", "model", model, "number", "EC", "name", "EC");
    }

    @Test
    void theMergeViewListsTheOrganisationsAdjustmentsOfItsPeriodAuditedOrNotAsAsked() {
        // RAL-1 (status 1) and RAL-2 (status 3) are on the seeded period, and RAL-3 (status 1) is
        // on a new period M02. adjustStatus 1 must list only RAL-1, adjustStatus 0 only RAL-2, and
        // RAL-3 must never show.
        Object saved = adjust("RAL-1", "1", dims[2]);
        Object audited = adjust("RAL-2", "3", dims[2]);
        adjust("RAL-3", "1", Fixtures.save("bcm_periodmembertree", "model", model, "number", "M02").getLong("id"));

        BillList list = open(org, 1).getControl("billlistap");
        assertEquals(Collections.singletonList(saved), list.getCurrentListAllRowCollection().stream().map(r -> r.getPrimaryKeyValue())
                .collect(Collectors.toList()));
        list = open(org, 0).getControl("billlistap");
        assertEquals(Collections.singletonList(audited), list.getCurrentListAllRowCollection().stream().map(r -> r.getPrimaryKeyValue())
                .collect(Collectors.toList()));
    }

    /**
     * Saves a bcm_rptadjust header on org and the given coordinates, plus one bcm_rptadjustdata
     * row linked to it with the same coordinates and the shared process. Returns the header's pk
     * for comparison with list rows.
     */
    private static Object adjust(String number, String status, long period) {
        DynamicObject adjust = Fixtures.save("bcm_rptadjust", "model", model, "number", number, "name", number, "status", status, "entity", org,
                "scenario", dims[0], "year", dims[1], "period", period);
        Fixtures.save("bcm_rptadjustdata", "model", model.getLong("id"), "adjust", adjust, "scenario", dims[0], "year", dims[1], "period", period,
                "entity", org.getLong("id"), "process", process, "isdefaultcurrency", "1");
        return adjust.getPkValue();
    }

    /**
     * Opens the list in mergeView on the seeded period dims[2]; the period param key is spelled
     * perioId.
     */
    private static BaseView open(DynamicObject org, int adjustStatus) {
        FormShowParameter p = Host.showParameter("RptAdjustdListPlugin");
        p.setCustomParam("enterType", "mergeView");
        p.setCustomParam("modelId", model.getLong("id"));
        p.setCustomParam("scenarioId", dims[0]);
        p.setCustomParam("yearId", dims[1]);
        p.setCustomParam("perioId", dims[2]);
        p.setCustomParam("selectedOrgid", org.getLong("id"));
        p.setCustomParam("adjustStatus", adjustStatus);
        return Host.open(p, null);
    }

    /** The list as a user opens it: the scheme, scenario, year and period picked, then the organisation node. */
    private static BaseView openOnOrg(long period) {
        BaseView list = Host.open(Host.showParameter("RptAdjustdListPlugin"), null);
        Host.setValue(list, "model", model.getLong("id"), -1);
        // The scheme value is G's own cslscheme id, so the scheme chosen matches the one the
        // organisation was saved with.
        Host.setValue(list, "cslscheme", org.getLong("cslscheme.id"), -1);
        Host.setValue(list, "scenario", dims[0], -1);
        Host.setValue(list, "year", dims[1], -1);
        Host.setValue(list, "period", period, -1);
        // The node click comes last, after every filter field is set, and uses the organisation's
        // pk as a string.
        list.<TreeView>getControl("treeview_entity").fireTreeNodeClick(null, org.getPkValue().toString());
        return list;
    }

    /**
     * The most recently opened view; tests call this right after a click to reach the form that
     * click opened.
     */
    private static BaseView newest() {
        return Host.views().get(Host.views().size() - 1);
    }

    @Test
    void addNewTakesTheBasicInfoAndOpensTheEntryEditorWithIt() {
        BaseView list = openOnOrg(dims[2]);
        Host.itemClick(list, "toolbarap", "btn_addnew");
        BaseView info = newest();
        assertEquals("bcm_adjust_basicinfo", info.getFormShowParameter().getFormId());
        // The basic-info dialog must start on the list's period, dims[2].
        assertEquals(dims[2], info.getModel().getDataEntity().getDynamicObject("period").getLong("id"));
        Host.setValue(info, "number", "RAL-NEW", -1);
        Host.setValue(info, "name", "New one", -1);
        // Business type RADJ; the editor opened next is expected to show its text in
        // businesstypetext and carry process RAdj.
        Host.setValue(info, "bussnesstype", "RADJ", -1);
        Host.click(info, "btn_ok");

        // The editor this add-new opened: the last one (other tests' editors stay among the views).
        BaseView editor = Host.views().stream().filter(v -> "bcm_adjustoffset_entry".equals(v.getFormShowParameter().getFormId()))
                .reduce((a, b) -> b).get();
        FormShowParameter entry = editor.getFormShowParameter();
        // The editor's title label must begin with the name typed in the dialog.
        assertTrue(editor.<Label>getControl("title").getClientState().get("text").toString().startsWith("名称：New one"));
        assertEquals("报表调整", editor.getModel().getValue("businesstypetext"));
        assertEquals("RAdj", entry.getCustomParam("process"));
        assertEquals((Object) dims[2], entry.getCustomParam("perioId"));
        // its template panel (bcm_adjustoffset_template, RptAdjustOffsetTemplatePlugin) shows the organisation's tree
        BaseView panel = Host.views().stream().filter(v -> "bcm_adjustoffset_template".equals(v.getFormShowParameter().getFormId()))
                .reduce((a, b) -> b).get();
        // The tree's string form must contain G's id followed by a space.
        assertTrue(panel.getControl("treeview_entity").toString().contains(org.getString("id") + " "), panel.getControl("treeview_entity").toString());
    }

    @Test
    void submitRunsTheSubmitOfTheSelectedAdjustmentAndShowsItsProgress() {
        // A new leaf period M03 in the same dimension as dims[2] keeps this adjustment off the
        // seeded period that the other tests list.
        long period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M03", "name", "M03", "isleaf", true,
                "dimension", BusinessDataServiceHelper.loadSingle(dims[2], "bcm_periodmembertree").get("dimension")).getLong("id");
        Object saved = adjust("RAL-S", "1", period);
        BaseView list = openOnOrg(period);
        // The adjustment is selected by its pk before submitting.
        list.<BillList>getControl("billlistap").selectRows(new Object[] {saved});
        Host.itemClick(list, "toolbarap", "btn_submit");

        BaseView progress = newest();
        assertEquals("bcm_adjust_process", progress.getFormShowParameter().getFormId());
        // The progress form must carry operationtype 16.
        assertEquals((Object) 16, progress.getFormShowParameter().getCustomParam("operationtype"));
    }

    @Test
    void autoGenerateOpensItsSettingsOnTheListsModelAndAsksForABusinessType() {
        BaseView list = openOnOrg(dims[2]);
        Host.itemClick(list, "toolbarap", "bcm_createautoelim");
        BaseView settings = newest();
        assertEquals("bcm_createautoelimset", settings.getFormShowParameter().getFormId());
        assertEquals(model.getLong("id"), settings.getModel().getDataEntity().getDynamicObject("model").getLong("id"));
        // With orgscope 1, both create options off and no business type set, btnok must answer
        // with the empty business-type tip.
        Host.setValue(settings, "orgscope", "1", -1);
        Host.setValue(settings, "createadjust", false, -1);
        Host.setValue(settings, "createelim", false, -1);
        Host.click(settings, "btnok");
        assertTrue(settings.drainShown().contains("tip: 业务类型不能为空。"));
    }

    @Test
    void theTemplateListListsTheAdjustmentTemplates() {
        // A template is saved on the shared model so the template list opened from the toolbar has
        // a known row to find.
        Object template = Fixtures.save("bcm_adjusttemplate", "model", model, "number", "RAL-T", "name", "Template").getPkValue();
        BaseView list = openOnOrg(dims[2]);
        Host.itemClick(list, "toolbarap", "showadjusttemplatelist");
        BaseView templates = newest();
        assertEquals("bcm_adjusttemplatelist", templates.getFormShowParameter().getFormId());
        assertTrue(templates.<BillList>getControl("billlistap").getCurrentListAllRowCollection().stream()
                .anyMatch(r -> template.equals(r.getPrimaryKeyValue())));
    }

    @Test
    void theDetailedButtonOpensTheDetailListOnThePagesModelPeriodAndOrganisation() {
        // Opened through open with adjustStatus 1. The detail form must take the page's model and
        // period, store G's id as a string in selectedNodeId, and set display_flag to detail.
        BaseView view = open(org, 1);
        Host.itemClick(view, "toolbarap", "btn_detailed");
        BaseView detail = Host.views().get(Host.views().size() - 1);
        assertEquals("bcm_rptadjust_list_dt", detail.getFormShowParameter().getFormId());
        assertEquals(model.getLong("id"), detail.getModel().getDataEntity().getDynamicObject("model").getLong("id"));
        assertEquals(dims[2], detail.getModel().getDataEntity().getDynamicObject("period").getLong("id"));
        assertEquals(String.valueOf(org.getLong("id")), detail.getPageCache().get("selectedNodeId"));
        assertEquals("detail", detail.getPageCache().get("display_flag"));
    }
}
