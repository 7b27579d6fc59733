/*
 * Drives the template-assign form end to end: it creates a model, grants the current user a model
 * permission row, saves two paper templates with different business types and one organisation,
 * then opens the form on that model. It checks which tree node each template lands under, that
 * checking templates from two categories is refused, and that assigning needs a selected template.
 * The private pick helper stands in for the member selector by returning one organisation row to
 * the parent. Assigning the same template and organisation twice must store exactly one record.
 */
package kd.fi.bcm.formplugin.adjust.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class AdjustPaperTemplateAssignPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** Picks the organisation in the member selector the assign button opened and confirms it. */
    private static void pick(BaseView view, String button, DynamicObject org) {
        Host.click(view, button);
        assertEquals(Collections.singletonList("form shown: bcm_mulmemberf7base_dis (Modal)"), view.drainShown());
        // The selector is taken as the most recently opened view, so pick must run right after the
        // click that opens it.
        BaseView selector = Host.views().get(Host.views().size() - 1);
        assertEquals("bcm_mulmemberf7base_dis", selector.getFormShowParameter().getFormId());
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_mulmemberf7base_dis");
        row.set("mid1", org.getLong("id"));
        row.set("pid1", "0");
        row.set("mname1", org.getString("name"));
        // This fill-type value comes back as the stored range, so the final assertion expects 10.
        row.set("filltypevalue1", 10);
        rows.add(row);
        selector.returnDataToParent(rows);
        Host.close(selector);
    }

    @Test
    void templatesOfOneCategoryAreAssignedToThePickedOrganisationOnce() {
        // The nanoTime suffix keeps the model number distinct each run, because saved rows outlive
        // the test.
        DynamicObject model = Fixtures.save("bcm_model", "number", "APA_M" + System.nanoTime());
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        // The cache is cleared after the permission save so nothing cached earlier on this thread
        // is read in place of the new row.
        ThreadCache.clear();
        DynamicObject adjust = Fixtures.save("bcm_papertemplate", "model", model, "number", "APA_T1", "name", "Adjust",
                "templatetype", "1", "bussnesstype", "RADJ");
        DynamicObject offset = Fixtures.save("bcm_papertemplate", "model", model, "number", "APA_T2", "name", "Offset",
                "templatetype", "1", "bussnesstype", "OFFSETEOE");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "APA_O", "name", "Branch");
        FormShowParameter p = Host.showParameter("AdjustPaperTemplateAssignPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        BaseView view = Host.open(p, null);
        TreeView tree = view.getControl("temcatalogtree");
        // Both templates share templatetype "1"; the test expects the OFFSETEOE template alone
        // under node "1" and the RADJ template alone under node "2".
        assertEquals(Collections.singletonList(offset.getString("id")),
                tree.getShownChildren("1").stream().map(n -> n.getId()).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(adjust.getString("id")),
                tree.getShownChildren("2").stream().map(n -> n.getId()).collect(Collectors.toList()));

        tree.fireTreeNodeCheck("2", adjust.getString("id"), true);
        tree.fireTreeNodeCheck("1", offset.getString("id"), true);
        // Checking a node in a second category is refused with a tip, and the checked set keeps
        // only the node checked first.
        assertEquals(Collections.singletonList("tip: 不可跨分类选择模板。"), view.drainShown());
        assertEquals(Collections.singletonList(adjust.getString("id")), tree.getTreeState().getCheckedNodeIds());

        Host.click(view, "btn_selectentity");
        // A checked box alone is not enough: assigning needs a clicked tree node, so the click
        // below comes before the real pick.
        assertEquals(Collections.singletonList("tip: 请选择左树模板。"), view.drainShown());
        tree.fireTreeNodeClick("2", adjust.getString("id"));
        pick(view, "btn_selectentity", org);
        assertEquals(Collections.singletonList("success: 分配成功。"), view.drainShown());
        pick(view, "btn_selectentity", org);
        // The second identical pick finds nothing new to assign, so a tip replaces the success
        // message and no second record is written.
        assertEquals(Collections.singletonList("tip: 无可用分配记录。"), view.drainShown());

        // Each stored record is flattened to "template/entity/range/isexcept" so the whole table
        // can be compared to one expected line.
        List<String> stored = QueryServiceHelper.query("bcm_templateassignrecord", "template.id,entity.id,range,isexcept",
                new QFilter[] {new QFilter("model", "=", model.getLong("id"))}).stream()
                .map(r -> r.getLong("template.id") + "/" + r.getLong("entity.id") + "/" + r.getInt("range") + "/" + r.getString("isexcept"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(adjust.getLong("id") + "/" + org.getLong("id") + "/10/0"), stored);
    }
}
