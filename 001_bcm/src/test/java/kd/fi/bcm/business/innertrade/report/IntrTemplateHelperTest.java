/*
 * Saves two versions of one template group whose effective ranges follow each other. It checks
 * that getRightTplIdByVersioned maps a given template id to the version in force in the period:
 * version 1 in January 2024 and version 2 in March, even though only version 1's id is passed. An
 * empty id set gives an empty map.
 */
package kd.fi.bcm.business.innertrade.report;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;


class IntrTemplateHelperTest {
    /**
     * Saves one version with status "1"; a null end date leaves expiringdate empty, which the
     * March lookup treats as still in force.
     */
    private static long version(long model, long group, int number, String from, String to) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return save("bcm_papertemplate", "model", model, "group", group, "status", "1", "versionnumber", number,
                "effectivedate", day.parse(from), "expiringdate", to == null ? null : day.parse(to)).getLong("id");
    }

    @Test
    void aPaperTemplateResolvesToTheVersionInForceInThePeriod() throws Exception {
        long model = save("bcm_model", "number", "ITH_M").getLong("id");
        long year = save("bcm_fymembertree", "model", model, "number", "FY2024").getLong("id");
        long jan = save("bcm_periodmembertree", "model", model, "number", "M_M01", "effmonth", 1, "effday", 1,
                "expmonth", 1, "expday", 31).getLong("id");
        long mar = save("bcm_periodmembertree", "model", model, "number", "M_M03", "effmonth", 3, "effday", 1,
                "expmonth", 3, "expday", 31).getLong("id");
        long group = 90_001L;
        // Worked: January 1-31 of FY2024 lies within 2023-01-01 to 2024-02-29; in March 1-31
        // version 1 has already expired and version 2 starts on 2024-03-15, so March resolves to
        // version 2 although it begins mid-month.
        long v1 = version(model, group, 1, "2023-01-01", "2024-02-29");
        long v2 = version(model, group, 2, "2024-03-15", null);

        Map<Long, Long> inJan = IntrTemplateHelper.getRightTplIdByVersioned(model, year, jan, Collections.singleton(v1));
        Map<Long, Long> inMar = IntrTemplateHelper.getRightTplIdByVersioned(model, year, mar, Collections.singleton(v1));

        assertEquals(Collections.singletonMap(v1, v1), inJan);
        assertEquals(Collections.singletonMap(v1, v2), inMar);
        assertEquals(0, IntrTemplateHelper.getRightTplIdByVersioned(model, year, mar, Collections.emptySet()).size());
    }
}
