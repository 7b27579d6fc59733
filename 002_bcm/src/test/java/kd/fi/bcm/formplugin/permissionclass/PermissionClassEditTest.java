/*
 * Checks PermissionClassEdit in add-new mode. With class PC1 already stored under model 501,
 * confirming number PC1 keeps the form open and shows an error. Confirming PC2 instead closes the
 * form, returns "success" to the parent, and stores the class under model 501.
 */
package kd.fi.bcm.formplugin.permissionclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class PermissionClassEditTest {
    @Test
    void aNewClassNumberMustBeUniqueInTheModelBeforeItIsSaved() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // This stored class has the number that the first attempt repeats.
        Fixtures.save("bcm_permclass", "number", "PC1", "model", 501L);
        // The form is registered as a base form with only the confirm button and the fields the
        // test fills or passes in.
        Host.register(new FormSpec("bcm_permclass").setKind("base").addPlugin(PermissionClassEdit.class.getName())
                .addControl("confirm", Button.class.getName()).addField("number", "text").addField("model", "long")
                .addField("fidmmodel", "long").addField("modifier", "long").addField("modifytime", "date"));
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_permclass");
        p.setStatus(OperationStatus.ADDNEW);
        p.setAppId("cm");
        // The model ids reach the form as custom parameters; 501 matches the stored class, so PC1
        // clashes.
        p.setCustomParam("model", 501L);
        p.setCustomParam("fidmmodel", 601L);
        BaseView view = Fixtures.child(p, parent);

        Host.setValue(view, "number", "PC1", -1);
        Host.click(view, "confirm");
        // A duplicate number keeps the form open.
        assertFalse(view.isClosed());
        assertTrue(view.drainShown().stream().anyMatch(s -> s.startsWith("error: ")));

        Host.setValue(view, "number", "PC2", -1);
        Host.click(view, "confirm");
        assertTrue(view.isClosed());
        // The parent receives "success" as the child's return value.
        assertEquals("success", Fixtures.parentOf(parent).returned);
        assertTrue(QueryServiceHelper.exists("bcm_permclass",
                new QFilter[] {new QFilter("model", "=", 501L), new QFilter("number", "=", "PC2")}));
    }
}
