/*
 * Calls RuleComputeOperator.doOperation on entry rows that are never saved, after giving the
 * operator the plan through initParams. Three refusals are checked in order. First, the entry's
 * parameter id matches no saved parameters. Second, the current user is not a super user and lacks
 * the menu permission. Third, with permission restored, empty parameters leave no year or period
 * to run in.
 */
package kd.fi.bcm.task;

import static kd.fi.bcm.formplugin.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Settings;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RuleComputeOperatorTest {
    @Test
    void aPlannedCalculationStopsWithoutItsParametersItsMenuPermissionOrAPeriodToRunIn() {
        RequestContext.getOrCreate();
        save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = save("bcm_model", "number", "RCO_M");
        DynamicObject scenario = save("bcm_scenemembertree", "number", "Actual");
        DynamicObject plan = save("bcm_intelscheduleplan", "model", model, "scenario", scenario, "yearoffset", 0, "periodoffset", 0);
        DynamicObject noParams = BusinessDataServiceHelper.newDynamicObject("bcm_intelscheduleentry");
        noParams.set("operationname", "Nightly rules");
        // No bcm_dspparamentity has this id, which gives the message that no execution parameters
        // are set.
        noParams.set("execparamid", 424242L);
        Operator op = new RuleComputeOperator();
        op.initParams(plan);

        KDBizException missing = assertThrows(KDBizException.class, () -> op.doOperation(noParams, new HashMap<>()));
        assertEquals("执行操作[Nightly rules]没有设置执行参数。", missing.getMessage());

        DynamicObject operator = BusinessDataServiceHelper.newDynamicObject("bcm_intelscheduleentry");
        operator.set("operationname", "Nightly rules");
        operator.set("execparamid", save("bcm_dspparamentity", "entity", "[]", "process", "[]").getLong("id"));
        // With superusers set to -1, the current user is not among them, so the permission check
        // refuses. The finally block restores the current user id even if the assertion fails, so
        // the next check and later tests run with permission.
        Settings.set("superusers", "-1");
        try {
            KDBizException refused = assertThrows(KDBizException.class, () -> op.doOperation(operator, new HashMap<>()));
            assertEquals("无执行操作权限。", refused.getMessage());
        } finally {
            Settings.set("superusers", Long.toString(Settings.getUserId()));
        }
        // Permission is back, but the saved parameters name no year or period, so the last check
        // fails on the missing fiscal year or period.
        KDBizException noPeriod = assertThrows(KDBizException.class, () -> op.doOperation(operator, new HashMap<>()));
        assertEquals("财年或期间不存在。", noPeriod.getMessage());
    }
}
