/*
 * Drives the chapter editor and the outline designer through the test host against stored
 * fixtures. The first test seeds two templates of one disclosure model with one chapter each and
 * opens the editor as a child of a parent view, given the model and one template. It then tries
 * three numbers in turn and checks the two rejections, the closed view, the id handed back to the
 * parent and the stored row. The second test opens the designer with no parent and checks that its
 * printed output names the seeded chapter.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ChapterPluginTest {
    @Test
    void aNewChapterNeedsAWellFormedNumberUnusedInItsTemplateAndIsSavedAfterTheLastChapter() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "CHP_DM", "modeltype", "4").getLong("id");
        long template = Fixtures.save("fidm_template", "model", dm, "number", "CHP_T", "name", "Annual").getLong("id");
        long otherTemplate = Fixtures.save("fidm_template", "model", dm, "number", "CHP_T2", "name", "Interim").getLong("id");
        // C01 sits in the editor's template with sequence 3, and C05 sits in the other template
        // with sequence 8. So only C01 collides, and the new row's sequence is derived from 3, not
        // 8.
        Fixtures.save("fidm_chapter", "model", dm, "template", template, "number", "C01", "sequence", 3);
        Fixtures.save("fidm_chapter", "model", dm, "template", otherTemplate, "number", "C05", "sequence", 8);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("ChapterPlugin");
        p.setCustomParam("KEY_MODEL_ID", dm);
        p.setCustomParam("templateId", template);
        BaseView view = Fixtures.child(p, parent);
        // The template passed under the custom parameter templateId is already in the form's
        // template field when it opens.
        assertEquals(template, ((DynamicObject) view.getModel().getValue("template")).getLong("id"));

        // A leading underscore fails the number format check, so the save is refused with a tip
        // and the view stays open.
        Host.setValue(view, "number", "_C02", -1);
        Host.invokeOperation(view, "save");
        assertTrue(view.drainShown().get(0).startsWith("tip: _C02: “编码” 不可包含"));
        // C01 is well formed but already used in this template, so the save is refused with the
        // duplicate tip.
        Host.setValue(view, "number", "C01", -1);
        Host.invokeOperation(view, "save");
        assertEquals("tip: C01: “编码” 已存在。", view.drainShown().get(0));
        assertFalse(view.isClosed());

        // C05 is accepted because the existing C05 belongs to the other template, which shows that
        // uniqueness is checked per template.
        Host.setValue(view, "number", "C05", -1);
        Host.setValue(view, "name", "Cash", -1);
        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        // On success the view closes and returns the new chapter's id to its parent view.
        Object id = Fixtures.parentOf(parent).returned;
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "fidm_chapter");
        assertEquals("C05", stored.getString("number"));
        // The sequence is the template's highest sequence plus one: 3 + 1 = 4. The other
        // template's 8 plays no part.
        assertEquals(4, stored.getInt("sequence"));
        assertEquals(template, stored.getDynamicObject("template").getLong("id"));
    }

    /** The outline designer (far_analysisdesign) reads the template id the template list hands it (templateID): its chapter tree shows the chapters. */
    @Test
    void theDesignerOpenedAsTheListOpensItShowsTheTemplatesChapters() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "CHP_DM2", "modeltype", "4").getLong("id");
        long template = Fixtures.save("fidm_template", "model", dm, "number", "CHP_T3", "name", "Annual").getLong("id");
        Fixtures.save("fidm_chapter", "model", dm, "template", template, "number", "C01", "name", "ChpNotes", "sequence", 1);
        FormShowParameter p = Host.showParameter("far_analysisdesign");
        p.setCustomParam("KEY_MODEL_ID", dm);
        // The designer takes templateID with a capital D, unlike the templateId parameter the
        // chapter editor takes above.
        p.setCustomParam("templateID", template);
        String shown = Host.print(Host.open(p, null));
        assertTrue(shown.contains("ChpNotes"), shown);
    }
}
