/*
 * Opens the report edit page by report id and checks its chapter tree. The report is saved with
 * two entry rows, each pointing at one chapter of its template. The tree should then label each
 * chapter as number.name.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ReportEditPluginTest {
    @Test
    void theReportEditPageOpenedByItsUrlIdListsTheReportsChapters() throws Exception {
        Fixtures.loadRegistry();
        // A nanoTime suffix keeps the model number unique across runs.
        long dm = Fixtures.save("fidm_model", "number", "REP_DM" + System.nanoTime(), "modeltype", "4").getLong("id");
        long template = Fixtures.save("fidm_template", "model", dm, "number", "REP_T", "name", "Annual report", "status", "1").getLong("id");
        DynamicObject cash = Fixtures.save("fidm_chapter", "model", dm, "template", template, "number", "C01", "name", "Cash", "sequence", 1);
        DynamicObject revenue = Fixtures.save("fidm_chapter", "model", dm, "template", template, "number", "C02", "name", "Revenue", "sequence", 2);
        // The report is built directly so that its entryentity can hold one row per chapter before
        // it is saved.
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("fidm_report");
        report.set("model", dm);
        report.set("template", template);
        report.set("number", "R2024");
        report.set("name", "Report 2024");
        report.set("status", "A");
        report.getDynamicObjectCollection("entryentity").addNew().set("chapter", cash);
        report.getDynamicObjectCollection("entryentity").addNew().set("chapter", revenue);
        SaveServiceHelper.save(new DynamicObject[] {report});

        FormShowParameter p = Host.showParameter("fidm_report_edit");
        // The model id is passed both as KEY_MODEL_ID and as dmmodelid, and the report id as
        // report_id.
        p.setCustomParam("KEY_MODEL_ID", dm);
        p.setCustomParam("report_id", report.getLong("id"));
        p.setCustomParam("dmmodelid", dm);
        p.setCustomParam("appId", "bcm");
        BaseView edit = Host.open(p, Fixtures.openParent());
        // The tree control's text is searched for the labels; on failure the whole text appears in
        // the message.
        String tree = edit.getControl("chapter_treeview_all").toString();
        assertTrue(tree.contains("C01.Cash") && tree.contains("C02.Revenue"), tree);
    }
}
