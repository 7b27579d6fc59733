/*
 * Stores one model, a scenario, an Entity dimension and a leaf org. It then saves two paper
 * templates, of types "1" and "3", each assigned to the org with range 10 and not excepted. The
 * test checks that asking for one type returns only that type's template.
 */
package kd.fi.bcm.business.adjust.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.Fixtures;

class AdjustTemplateHelperTest {
    /**
     * Returns the id of the saved row.
     */
    private static long save(String entity, Object... kv) {
        return Fixtures.save(entity, kv).getLong("id");
    }

    @Test
    void eachTemplateTypeGetsItsOwnAssignments() {
        long model = save("bcm_model", "number", "ATH_M");
        long scenario = save("bcm_scenemembertree", "model", model, "number", "ATH_S");
        long dim = save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "fieldmapped", "entity",
                "membermodel", "bcm_entitymembertree", "dseq", 1);
        long org = save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "ATH_E01", "isleaf", true);
        long[] templates = new long[2];
        String[] types = {"1", "3"};
        for (int i = 0; i < 2; i++) {
            templates[i] = save("bcm_papertemplate", "model", model, "scenario", scenario, "templatetype", types[i],
                    "status", "1");
            save("bcm_templateassignrecord", "model", model, "template", templates[i], "entity", org, "range", 10,
                    "isexcept", "0");
        }

        // Comparing as sets ignores order and duplicates; a lookup that ignored the type would
        // return both ids and fail.
        for (int i = 0; i < 2; i++) {
            assertEquals(Collections.singleton(templates[i]), new HashSet<>(AdjustTemplateHelper
                    .getAssignOrgNumToTempIdCache(model, scenario, "ATH_E01", types[i])));
        }
    }
}
