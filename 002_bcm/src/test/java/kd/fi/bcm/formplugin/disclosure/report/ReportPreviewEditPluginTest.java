/*
 * Opens a template preview from the template list and checks the required-dimension check on the
 * preview form. The disclosure model is linked to a consolidation model with three dimensions. The
 * template only parameterizes Entity and Scenario. The preview asks for the scenario first and
 * then for the entity, and it stays open while any value is missing. The user's selected
 * disclosure model is saved before the list opens.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

class ReportPreviewEditPluginTest {
    /**
     * Clears the thread cache around each test so cached data from one simulated request does not
     * carry over.
     */
    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    @Test
    void previewOfTheUsersModelAsksForTheTemplatesDimensionsScenarioFirstThenInDimensionOrder() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject bcmModel = Fixtures.save("bcm_model", "number", "RPE_M", "name", "Group");
        long model = bcmModel.getLong("id");
        // modeltype 1 with a link to the consolidation model, whose dimensions the template
        // parameters refer to.
        long dm = Fixtures.save("fidm_model", "number", "RPE_DM", "model", bcmModel, "modeltype", "1").getLong("id");
        // Dimension order by dseq: Entity 1, Account 2, Scenario 3. Only Entity and Scenario
        // become template parameters, so Account is never asked for.
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "组织", "dseq", 1);
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "科目", "dseq", 2);
        DynamicObject scenario = Fixtures.save("bcm_dimension", "model", model, "number", "Scenario", "name", "情景", "dseq", 3);
        long root = Fixtures.save("fidm_tmplcatalog", "model", dm, "number", "root", "name", "Templates", "catalogtype", "1").getLong("id");
        // The template is built directly so that its parammembentry rows can each reference one
        // dimension.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("fidm_template");
        template.set("model", dm);
        template.set("number", "RPE_T");
        template.set("templatecatalog", root);
        template.getDynamicObjectCollection("parammembentry").addNew().set("paramdimension", entity);
        template.getDynamicObjectCollection("parammembentry").addNew().set("paramdimension", scenario);
        SaveServiceHelper.save(new DynamicObject[] {template});
        Fixtures.save("fidm_chapter", "model", dm, "template", template.getLong("id"), "number", "RPE_C1");
        // Records dm as the current user's selected FIDM model.
        UserSelectUtil.savetUserDiscSelectModel(String.valueOf(dm), ApplicationTypeEnum.FIDM);
        // A scenario member of the consolidation model, used later to fill the scenario field.
        long actual = Fixtures.save("bcm_scenemembertree", "model", model, "number", "Actual", "name", "Actual").getLong("id");
        FormShowParameter p = Host.showParameter("DiscTemplateListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        p.setAppId("fidm");
        BaseView list = Host.open(p, null);
        ((BillList) list.getControl("billlistap")).selectRows(new Object[] {template.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_preview");
        // The preview is found as the fidm_report_preview view whose parent page is this list, and
        // it must carry the template id.
        BaseView view = Host.views().stream().filter(v -> "fidm_report_preview".equals(v.getFormId())
                && list.getPageId().equals(v.getFormShowParameter().getParentPageId())).findFirst().get();
        assertEquals(template.getPkValue(), view.getFormShowParameter().getCustomParam("templateId"));
        // Discards messages raised while opening so that only the preview checks are asserted.
        view.drainShown();

        Host.click(view, "btnpreview");
        // Scenario is reported first even though its dseq is 3, higher than Entity's 1.
        assertEquals(Collections.singletonList("tip: 情景不能为空。"), view.drainShown());
        Host.setValue(view, "scenario", actual, -1);
        Host.click(view, "btnpreview");
        // Once the scenario is set, the entity becomes the missing value, and the form still does
        // not close.
        assertEquals(Collections.singletonList("tip: 组织不能为空。"), view.drainShown());
        assertFalse(view.isClosed());
    }
}
