/*
 * Tests DataCollectCheckUtils.check, which receives a multimap from organisation id to template
 * ids and returns an ApiResponseModel. The model(prefix) helper has to run first; it fills the
 * shared fields that org() and check() read. The second test relies on check editing the multimap
 * it is given.
 */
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
    /**
     * Every field is null until model(prefix) runs. org() and check() dereference these fields, so
     * each test calls model first.
     */
    private DynamicObject model;
    private DynamicObject dim;
    private DynamicObject year;
    private DynamicObject period;
    private DynamicObject scenario;
    private DynamicObject template;

    private void model(String prefix) {
        // Makes sure a request context exists before any fixture is saved.
        RequestContext.getOrCreate();
        model = Fixtures.save("bcm_model", "number", prefix + "_M", "reporttype", "1");
        dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree");
        year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024");
        period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M05");
        scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", prefix + "_Actual");
        // The template is saved with status 1 and version 1. The organisation rows in the tests
        // map to it.
        template = Fixtures.save("bcm_templateentity", "model", model, "number", prefix + "_T", "status", "1", "versionnumber", 1);
    }

    /** An organisation of the model; a copy (shared member) of another one when copyfrom is given. */
    private DynamicObject org(String number, DynamicObject copyfrom) {
        // Ordinary organisations get storagetype 2. Copies get storagetype 3 and point at their
        // base through copyfrom.
        return Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", number, "name", number,
                "longnumber", number, "level", 1, "dseq", 1, "storagetype", copyfrom == null ? "2" : "3", "isleaf", true,
                "copyfrom", copyfrom);
    }

    /**
     * Always checks against the same model, scenario, year and period that model(prefix) saved.
     */
    private ApiResponseModel check(Multimap<Long, Long> rows) {
        return DataCollectCheckUtils.check(model.getString("number"), model.getLong("id"), scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), rows);
    }

    @Test
    void aCollectionOfAnOrganisationsTemplateThatNoCheckRefusesIsAllowedAndAnEmptyOneIsRefused() {
        model("DCC");
        DynamicObject org = org("DCC_A", null);
        Multimap<Long, Long> rows = HashMultimap.create();
        rows.put(org.getLong("id"), template.getLong("id"));

        ApiResponseModel allowed = check(rows);
        // getBackData is used as the assertion message, so a refusal shows its reason.
        assertTrue(allowed.isSuccess(), allowed.getBackData());

        // An empty multimap is refused rather than treated as nothing to do.
        ApiResponseModel empty = check(HashMultimap.create());
        assertFalse(empty.isSuccess());
        assertEquals("无可用的组织模板,不能执行公式取数。", empty.getBackData());
    }

    @Test
    void aCopiedOrganisationsTemplateWhoseReportIsCommittedUnderItsBaseIsLeftOutOfTheCollection() {
        model("DCCS");
        DynamicObject base = org("DCCS_A", null);
        DynamicObject copy = org("DCCS_A_C", base);
        DynamicObject ec = Fixtures.save("bcm_currencymembertree", "model", model, "number", "EC", "name", "EC");
        // The report belongs to base, not copy, and matches the scenario, year and period that
        // check is given.
        Fixtures.save("bcm_reportentity", "model", model, "entity", base, "template", template, "scene", scenario, "fyear", year,
                "period", period, "currency", ec, "reportstatus", "D");
        Multimap<Long, Long> rows = HashMultimap.create();
        rows.put(copy.getLong("id"), template.getLong("id"));

        // The return value is ignored. The assertion reads rows afterwards, because check removes
        // the copy's entry from the multimap passed in.
        check(rows);
        assertFalse(rows.containsEntry(copy.getLong("id"), template.getLong("id")), rows.toString());
    }
}
