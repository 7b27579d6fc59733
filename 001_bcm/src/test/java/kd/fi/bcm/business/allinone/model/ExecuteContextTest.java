/*
 * Round-trips an ExecuteContext through the JSON text of toString and cast2Self, then checks each
 * member.
 */
package kd.fi.bcm.business.allinone.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.business.model.SimpleItem;

class ExecuteContextTest {
    /** A leaf org's merge gets its context as JSON (MsServiceHelper.invokeCslService) and casts its ids to Long. */
    @Test
    void theContextComesBackFromItsJsonWithItsMembersAndLongIds() {
        // The period id 3000000000 exceeds Integer.MAX_VALUE (2147483647), while the other ids fit
        // in an int. The Long casts below would throw ClassCastException if the parse left a small
        // id as Integer.
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(7L, "ECT_M"), SimpleItem.newOne(8L, "ECT_ORG"),
                SimpleItem.newOne(9L, "FY2024"), SimpleItem.newOne(3000000000L, "M_M01"), SimpleItem.newOne(11L, "Actual"), true);

        ExecuteContext back = ExecuteContext.cast2Self(ctx.toString());

        assertEquals(SimpleItem.newOne(7L, "ECT_M"), back.getModel());
        assertEquals(SimpleItem.newOne(8L, "ECT_ORG"), back.getOrg());
        assertEquals(Long.valueOf(9L), (Long) back.getFy().id);
        assertEquals(Long.valueOf(3000000000L), (Long) back.getPeriod().id);
        assertEquals("Actual", back.getScenario().getNumber());
    }
}
