/*
 * Opens the extraction push bill for a model that has Entity and Account system dimensions. A new
 * bill starts with isextractdata set. Both the scheme export and the save toolbar items stop with
 * the same single tip while organisation, account, year and period are all unset.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class EADataPushBillPluginTest {
    @Test
    void exportAndSaveOfANewExtractionWaitForOrganisationAccountYearAndPeriod() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "EAP_M" + System.nanoTime(), "shownumber", "EAP").getLong("id");
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1, "issysdimension", true, "membermodel", "bcm_entitymembertree");
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2, "issysdimension", true, "membermodel", "bcm_accountmembertree");
        FormShowParameter p = Host.showParameter("EADataPushBillPlugin");
        p.setCustomParam("modelIdCust", model);
        BaseView view = Host.open(p, Fixtures.openParent());
        assertEquals(Boolean.TRUE, view.getModel().getValue("isextractdata"));
        // Discards the messages from opening, so each loop check sees only its own click's output.
        view.drainShown();

        // The drain in each pass keeps the two items' tips apart, so each must show exactly one
        // tip on its own.
        for (String item : new String[] {"btn_exp_scheme", "btn_save"}) {
            Host.itemClick(view, "toolbarap", item);
            assertEquals(Collections.singletonList("tip: 请选择组织、科目、财年、期间。"), view.drainShown());
        }
    }
}
