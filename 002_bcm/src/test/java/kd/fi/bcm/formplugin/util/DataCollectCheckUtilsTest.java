package kd.fi.bcm.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.formplugin.Fixtures;

class DataCollectCheckUtilsTest {
    @Test
    void aCollectionOfAnOrganisationsTemplateThatNoCheckRefusesIsAllowedAndAnEmptyOneIsRefused() {
        RequestContext.getOrCreate();
        DynamicObject model = Fixtures.save("bcm_model", "number", "DCC_M", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "DCC_A", "name", "Org A",
                "longnumber", "DCC_A", "level", 1, "dseq", 1, "storagetype", "2", "isleaf", true);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M05");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "DCC_Actual");
        DynamicObject template = Fixtures.save("bcm_templateentity", "model", model, "number", "DCC_T", "status", "1", "versionnumber", 1);
        Multimap<Long, Long> rows = HashMultimap.create();
        rows.put(org.getLong("id"), template.getLong("id"));

        ApiResponseModel allowed = DataCollectCheckUtils.check("DCC_M", model.getLong("id"), scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), rows);
        assertTrue(allowed.isSuccess(), allowed.getBackData());

        ApiResponseModel empty = DataCollectCheckUtils.check("DCC_M", model.getLong("id"), scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), HashMultimap.create());
        assertFalse(empty.isSuccess());
        assertEquals("无可用的组织模板,不能执行公式取数。", empty.getBackData());
    }
}
