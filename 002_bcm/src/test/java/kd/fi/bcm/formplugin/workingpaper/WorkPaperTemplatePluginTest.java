/*
 * Tests the work paper template editor, WorkPaperTemplatePlugin, opened the way the list opens it.
 * Each test builds a fresh model with an Account dimension, saves papers, and calls open(), which
 * serialises a TemplateModel loaded from the stored paper into the show parameter. Save is checked
 * on an enabled paper, a read-only paper, a blank name, a duplicate number and a missing page
 * layout. The layout test fetches the sheet, then drops columns in the page layout form and reads
 * the column order from its page cache.
 */
package kd.fi.bcm.formplugin.workingpaper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class WorkPaperTemplatePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
    }

    /** The editor of a stored work paper template, opened as the work paper template list opens it (read: a read-only row). */
    private static BaseView open(DynamicObject model, DynamicObject paper, String read) {
        // The editor receives the paper as a byte-serialised TemplateModel rather than as an id.
        // It therefore shows the stored row exactly as it was when loaded.
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(BusinessDataServiceHelper.loadSingle(paper.getPkValue(), "bcm_templateentity"));
        FormShowParameter p = Host.showParameter("WorkPaperTemplatePlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
        p.setCustomParam("List_entry", Boolean.TRUE);
        p.setCustomParam("read", read);
        return Host.open(p, Fixtures.openParent());
    }

    /**
     * Each call saves a new model number and gives it an Account dimension with shortnumber A.
     */
    private static DynamicObject model() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "WPT_M" + System.nanoTime());
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "membermodel", "bcm_accountmembertree",
                "dseq", 1, "shortnumber", "A");
        return model;
    }

    /**
     * Drains the shown messages and returns the last one, or "" when none was shown, so a check
     * never sees messages left by an earlier click.
     */
    private static String lastShown(BaseView view) {
        List<String> shown = view.drainShown();
        return shown.isEmpty() ? "" : shown.get(shown.size() - 1);
    }

    @Test
    void anEnabledPaperAndAReadOnlyOneAreNotSaved() {
        DynamicObject model = model();
        DynamicObject paper = Fixtures.save("bcm_templateentity", "model", model, "number", "WP1", "name", "Cash paper",
                "templatetype", "2", "status", "1", "dataunit", "1");
        BaseView view = open(model, paper, null);
        assertEquals("WP1", view.getModel().getValue("number"));
        Host.itemClick(view, "toolbarap", "btn_save");
        // A paper with status 1 is refused by a shown message, not by an exception.
        assertTrue(lastShown(view).contains("已启用的工作底稿模板，只能查看，不允许编辑。"));

        BaseView readOnly = open(model, paper, "true");
        // With read "true", btn_save throws a permission error instead of showing a message.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(readOnly, "toolbarap", "btn_save"));
        assertEquals("您没有此操作权限！", refused.getMessage());
    }

    @Test
    void aPaperIsNotSavedWithoutANameUnderANumberTakenByAnotherPaperOrBeforeItsPageLayout() {
        DynamicObject model = model();
        // WP2 exists only so that renaming the edited paper to WP2 clashes.
        Fixtures.save("bcm_templateentity", "model", model, "number", "WP2", "name", "Bank paper", "templatetype", "2", "status", "0");
        DynamicObject paper = Fixtures.save("bcm_templateentity", "model", model, "number", "WP1", "name", "Cash paper",
                "templatetype", "2", "status", "0", "dataunit", "1");
        BaseView view = open(model, paper, null);

        // The three saves are done in this order to reach each check: a blank name first, then the
        // name restored with a clashing number, then a valid name and number that reach the layout
        // check.
        Host.setValue(view, "name", "", -1);
        Host.itemClick(view, "toolbarap", "btn_save");
        assertTrue(lastShown(view).contains("请先输入名称。"));

        Host.setValue(view, "name", "Cash paper", -1);
        Host.setValue(view, "number", "WP2", -1);
        Host.itemClick(view, "toolbarap", "btn_save");
        assertTrue(lastShown(view).contains("编码已存在。"));

        Host.setValue(view, "number", "WP1", -1);
        Host.itemClick(view, "toolbarap", "btn_save");
        assertTrue(lastShown(view).contains("请先进行页面布局。"));
    }

    @Test
    void aColumnDroppedOntoItselfInThePageLayoutKeepsItsPlace() {
        DynamicObject model = model();
        // Process, AuditTrail and Currency get dseq 2 to 4 after Account. Only Process and
        // AuditTrail receive members; Currency has none.
        DynamicObject process = Fixtures.save("bcm_dimension", "model", model, "number", "Process", "name", "Process",
                "membermodel", "bcm_processmembertree", "dseq", 2, "shortnumber", "PR");
        Fixtures.save("bcm_processmembertree", "model", model, "dimension", process, "number", "Rpt", "name", "Report");
        Fixtures.save("bcm_processmembertree", "model", model, "dimension", process, "number", "CSTE", "name", "Consolidated");
        DynamicObject trail = Fixtures.save("bcm_dimension", "model", model, "number", "AuditTrail", "name", "AuditTrail",
                "membermodel", "bcm_audittrialmembertree", "dseq", 3, "shortnumber", "AT");
        Fixtures.save("bcm_audittrialmembertree", "model", model, "dimension", trail, "number", "ATTotal", "name", "Audit trail total");
        Fixtures.save("bcm_dimension", "model", model, "number", "Currency", "name", "Currency",
                "membermodel", "bcm_currencymembertree", "dseq", 4, "shortnumber", "C");
        DynamicObject paper = Fixtures.save("bcm_templateentity", "model", model, "number", "WP1", "name", "Cash paper",
                "templatetype", "2", "status", "0", "dataunit", "1");
        BaseView editor = open(model, paper, null);
        // btn_dimsetting asks the client for the sheet; its answer opens the page layout
        Host.inRequest(editor, () -> ((WorkPaperTemplatePlugin) editor.getPlugIns().get(0)).actionGetSpreadJson(null));
        List<BaseView> views = Host.views();
        BaseView layout = views.get(views.size() - 1);
        assertEquals("bcm_paper_pagesetting", layout.getFormShowParameter().getFormId());

        // Drops col_pre_1 onto itself and then col_pre_0 onto itself. After each drop, the order
        // read back must still be col_pre_0 and then col_pre_1.
        for (String col : new String[] {"col_pre_1", "col_pre_0"}) {
            // The drop payload is a JSON array holding the dragged column key and then the drop
            // target key. Here both are the same.
            Host.customEvent(layout, "colpanel", "drop", "[\"" + col + "\",\"" + col + "\"]");
            // colsigns in the layout's page cache holds a byte-serialised list of pairs, and p1 of
            // each pair is the column key.
            List<Pair<String, String>> signs = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(layout.getPageCache().get("colsigns"));
            assertEquals(Arrays.asList("col_pre_0", "col_pre_1"), signs.stream().map(sign -> sign.p1).collect(Collectors.toList()));
        }
    }
}
