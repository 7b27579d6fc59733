package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class MergeFlowOperatorTest {
    @Test
    void aPlannedFlowStepSkipsOrganisationsNotInTheChosenStatusAndFailsWithTheirNamesWhenNoneIsLeft() {
        RequestContext.getOrCreate();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "MFO_M", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree");
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY");
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "MFO_G", "longnumber", "MFO_G",
                "level", 1, "dseq", 1, "storagetype", "2", "isleaf", false, "currency", cny);
        DynamicObject sub = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "MFO_A", "parent", group,
                "longnumber", "MFO_G!MFO_A", "level", 2, "dseq", 1, "storagetype", "2", "isleaf", true, "currency", cny);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M07");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MFO_Actual");
        Fixtures.save("bcm_mergecontrolstatus", "model", model.getLong("id"), "scenario", scenario.getLong("id"), "year", year.getLong("id"),
                "period", period.getLong("id"), "orgnumber", "MFO_A", "currencynumber", "CNY", "flowstatus", "C");
        DynamicObject param = Fixtures.save("bcm_dspparamentity", "year", year, "period", period, "mergeflowstatus", "A,B", "optype", "1",
                "entity", "[{\"id\":" + sub.getPkValue() + ",\"scope\":10}]", "resulttype", "", "sendtype", "");
        DynamicObject plan = Fixtures.save("bcm_intelschedule", "model", model, "scenario", scenario, "isenable", "1", "yearoffset", 0, "periodoffset", 0);
        DynamicObject step = plan.getDynamicObjectCollection("intelscheduleentry").addNew();
        step.set("seq", 1);
        step.set("execoperation", "9");
        step.set("operationname", "Submit");
        step.set("execparamid", param.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {plan});

        new IntelligentSchedulePlan().process(plan.getLong("id"), true, null);

        DynamicObject log = QueryServiceHelper.queryOne("bcm_intelschedule_log", "execstatus, desc", new QFilter[] {new QFilter("plan", "=", plan.getLong("id"))});
        assertEquals("0", log.getString("execstatus"));
        assertEquals("组织不能为空{[组织[MFO_A]的合并流程状态不满足执行前状态，未执行。]}", log.getString("desc"));
    }
}
