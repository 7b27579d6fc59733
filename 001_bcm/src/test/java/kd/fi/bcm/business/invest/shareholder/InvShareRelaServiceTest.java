/*
 * Tests how shareholder relations are grouped by invest date, summed, marked as controlling and
 * given change scales. groupCollectBeforeCheckControlAndSumShareScale hands the grouped rows to
 * the callback. buildControlSumAndShareScaleSumThenCheck then reports one control count and one
 * share sum per date to its two consumers and writes iscontrol back onto the rows.
 */
package kd.fi.bcm.business.invest.shareholder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvShareRelaServiceTest {
    /**
     * Builds an unsaved relation row for a holder on a yyyy-MM-dd date, with the share given as
     * decimal text.
     */
    private static DynamicObject rela(DynamicObject holder, String date, String scale) throws Exception {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_invsharerela");
        o.set("shareholder", holder);
        o.set("investdate", new SimpleDateFormat("yyyy-MM-dd").parse(date));
        o.set("sharescale", new BigDecimal(scale));
        return o;
    }

    private static DynamicObject holder(long id, String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        o.set("id", id);
        o.set("number", number);
        return o;
    }

    @Test
    void withoutAnyControlFlagTheLargestHolderOfEachDateBecomesControlAndChangesFollowTheHistory() throws Exception {
        DynamicObject s1 = holder(1L, "S1");
        DynamicObject s2 = holder(2L, "S2");
        DynamicObject a = rela(s1, "2023-01-01", "30");
        DynamicObject b = rela(s2, "2023-01-01", "40");
        DynamicObject c = rela(s1, "2023-06-30", "55");
        List<BigDecimal> sums = new ArrayList<>();
        List<Integer> controls = new ArrayList<>();

        // The rows go in out of date order, so the grouping is what orders the dates.
        InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(Arrays.asList(c, a, b), (map, util) ->
                InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(map, util, controls::add, sums::add));

        // January sums 30 + 40 = 70, and June gives 95 rather than 55 because S2 keeps its January
        // 40 beside S1's new 55.
        assertEquals(Arrays.asList(new BigDecimal("70"), new BigDecimal("95")), sums);
        assertEquals(Arrays.asList(0, 0), controls);
        // The largest holder of each date is marked: b with 40 over 30 in January, and c with 55
        // over 40 in June.
        assertEquals(Arrays.asList("0", "1", "1"), Arrays.asList(a.getString("iscontrol"), b.getString("iscontrol"),
                c.getString("iscontrol")));

        InvShareRelaService.calculateChangeScale(Arrays.asList(c, a, b));
        assertEquals(0, new BigDecimal("30").compareTo(a.getBigDecimal("changescale")));
        // c's change is its 55 less S1's earlier 30, while the first holdings a and b change by
        // their whole scale.
        assertEquals(0, new BigDecimal("25").compareTo(c.getBigDecimal("changescale")));
        assertEquals(0, new BigDecimal("40").compareTo(b.getBigDecimal("changescale")));
    }

    @Test
    void aGivenControlFlagIsCountedOnItsDateAndNoHolderIsPromoted() throws Exception {
        DynamicObject a = rela(holder(1L, "S1"), "2023-01-01", "30");
        a.set("iscontrol", "1");
        DynamicObject b = rela(holder(2L, "S2"), "2023-01-01", "60");
        List<Integer> controls = new ArrayList<>();
        InvShareRelaService.groupCollectBeforeCheckControlAndSumShareScale(Arrays.asList(a, b), (map, util) ->
                InvShareRelaService.buildControlSumAndShareScaleSumThenCheck(map, util, controls::add, s -> { }));
        // The single date yields one count of 1 from a's flag, and b stays unmarked although its
        // 60 is larger.
        assertEquals(Arrays.asList(1), controls);
        assertEquals("0", b.getString("iscontrol"));
    }
}
