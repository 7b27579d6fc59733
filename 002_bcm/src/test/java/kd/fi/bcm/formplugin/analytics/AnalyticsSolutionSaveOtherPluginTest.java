/*
 * Checks editing an existing analytics solution: the form opens in edit status on one solution and
 * must show its stored name and explanation. Renaming it to a name held by another solution of the
 * same model is refused and leaves the stored row as it was. A name used only in a different model
 * is accepted and saved together with the changed explanation.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class AnalyticsSolutionSaveOtherPluginTest {
    @Test
    void editingASolutionRefusesANameTakenInTheModelAndStoresAFreeOne() throws Exception {
        // The registry is loaded inside the test because this class has no BeforeAll hook.
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "ASO_M").getLong("id");
        long otherModel = Fixtures.save("bcm_model", "number", "ASO_M2").getLong("id");
        DynamicObject solution = Fixtures.save("bcm_analyticssoluentry", "model", model, "solutionname", "Plan A", "scope", "1",
                "explanation", "monthly");
        // Plan B shares the model and so blocks the rename; Plan C sits in the other model and
        // does not.
        Fixtures.save("bcm_analyticssoluentry", "model", model, "solutionname", "Plan B", "scope", "1");
        Fixtures.save("bcm_analyticssoluentry", "model", otherModel, "solutionname", "Plan C", "scope", "1");
        FormShowParameter p = Host.showParameter("AnalyticsSolutionSaveOtherPlugin");
        // Edit status plus the solutionId custom parameter make the form load the existing row
        // instead of starting blank.
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("model", model);
        p.setCustomParam("solutionId", solution.getLong("id"));
        BaseView view = Host.open(p, Fixtures.openParent());
        assertEquals("Plan A", view.getModel().getValue("solutionname"));
        assertEquals("monthly", view.getModel().getValue("explanation"));

        Host.setValue(view, "solutionname", "Plan B", -1);
        Host.click(view, "btn_save");
        assertEquals(Collections.singletonList("tip: 方案名称已存在。"), view.drainShown());
        // Reloading from storage shows the refused rename never reached the database.
        assertEquals("Plan A", BusinessDataServiceHelper.loadSingle(solution.getPkValue(), "bcm_analyticssoluentry").getString("solutionname"));

        Host.setValue(view, "solutionname", "Plan C", -1);
        Host.setValue(view, "explanation", "quarterly", -1);
        Host.click(view, "btn_save");
        // Saving may raise several messages, so only the presence of the success message is
        // checked.
        assertTrue(view.drainShown().contains("success: 保存成功。"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(solution.getPkValue(), "bcm_analyticssoluentry");
        assertEquals("Plan C", stored.getString("solutionname"));
        assertEquals("quarterly", stored.getString("explanation"));
    }
}
