/*
 * Drives the report base-information dialog opened as a child of a parent view. The reportperm
 * parameter decides what the user may do. With "2" the dialog shows a no-write tip on opening and
 * again on OK, stays open, and changes nothing. With "3" it shows the template name, report name
 * and permission class. On OK it stores the new name, points the existing permission link at the
 * chosen class, and hands a serialized "success" back to the parent.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class ReportBaseInforPluginTest {
    /**
     * Opens the dialog as a child of parent, passing the model id, the permission level and the
     * report id as custom parameters.
     */
    private BaseView open(BaseView parent, long dm, long report, String perm) {
        FormShowParameter p = Host.showParameter("ReportBaseInforPlugin");
        p.setCustomParam("modelId", dm);
        p.setCustomParam("reportperm", perm);
        p.setCustomParam("report_id", report);
        return Fixtures.child(p, parent);
    }

    @Test
    void renamingAReportStoresItsNameAndPermissionClassUnlessTheUserMayOnlyReadIt() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "RBI_DM", "modeltype", "4").getLong("id");
        DynamicObject template = Fixtures.save("fidm_template", "model", dm, "number", "RBI_T", "name", "Annual template");
        // The report carries no model; the dialog finds the template name through the template
        // reference.
        long report = Fixtures.save("fidm_report", "name", "Annual 2024", "template", template).getLong("id");
        DynamicObject secret = Fixtures.save("bcm_permissionclass", "number", "RBI_SECRET");
        DynamicObject open = Fixtures.save("bcm_permissionclass", "number", "RBI_OPEN");
        // Links the report to the secret class; the dialog should show this class first and update
        // this same row on save.
        DynamicObject perm = Fixtures.save("bcm_permclass_entity", "fidmmodel", dm, "entityid", report, "entityname", "fidm_report",
                "permclass", secret);
        BaseView parent = Fixtures.openParent();

        BaseView readOnly = open(parent, dm, report, "2");
        // The tip is shown as soon as a read-only dialog opens.
        assertEquals(Collections.singletonList("tip: 您没有该报告的读写权限。"), readOnly.drainShown());
        Host.setValue(readOnly, "report_name", "Changed", -1);
        Host.click(readOnly, "btnok");
        assertEquals(Collections.singletonList("tip: 您没有该报告的读写权限。"), readOnly.drainShown());
        assertFalse(readOnly.isClosed());
        // Neither the stored name is changed nor is the dialog closed.
        assertEquals("Annual 2024", BusinessDataServiceHelper.loadSingle(report, "fidm_report").getString("name"));

        BaseView view = open(parent, dm, report, "3");
        assertEquals("Annual template", view.getModel().getValue("report_templatename"));
        assertEquals("Annual 2024", view.getModel().getValue("report_name"));
        assertEquals(secret.getLong("id"), ((DynamicObject) view.getModel().getValue("permclass")).getLong("id"));
        Host.setValue(view, "report_name", "Annual report 2024", -1);
        Host.setValue(view, "permclass", open.getLong("id"), -1);
        Host.click(view, "btnok");
        assertTrue(view.isClosed());
        // The parent receives a serialized string, which ObjectSerialUtil decodes back to
        // "success".
        assertEquals("success", ObjectSerialUtil.deSerializedBytes((String) Fixtures.parentOf(parent).returned));
        assertEquals("Annual report 2024", BusinessDataServiceHelper.loadSingle(report, "fidm_report").getString("name"));
        DynamicObject storedPerm = BusinessDataServiceHelper.loadSingle(perm.getPkValue(), "bcm_permclass_entity");
        // The link row is updated in place rather than replaced: the same primary key now points
        // at open.
        assertEquals(open.getLong("id"), storedPerm.getDynamicObject("permclass").getLong("id"));
    }
}
