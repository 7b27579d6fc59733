/*
 * Checks the multi-member name text of a DimensionScope. Member names are joined with a comma, and
 * only the last member's range label is appended, once, at the end.
 */
package kd.fi.bcm.business.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;

class DimensionScopeTest {
    /**
     * Builds a row in the column layout the scope reads: member id, number, name and range value,
     * each column name ending in 1.
     */
    private static DynamicObject row(long id, String number, String name, int scope) {
        DynamicObject row = new DynamicObject();
        row.set("mid1", id);
        row.set("mnum1", number);
        row.set("mname1", name);
        row.set("filltypevalue1", scope);
        return row;
    }

    @Test
    void theNameDisplayKeepsTheLastMembersRange() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row(1L, "E01", "North", 10));
        rows.add(row(2L, "E02", "South", 40));
        DimensionScope scope = new DimensionScope("1", new Dimension("Entity", "Entity", 7L, "fentity"), rows);
        // Only South's range 40 shows in the text; North's range 10 does not.
        assertEquals("North,South的所有子级", scope.toMultiPersonalString(MenuShowTypeEnum.NAME));
    }
}
