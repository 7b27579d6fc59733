/*
 * Checks how setPageDimisionEntry attaches saved page-dimension rows to template models. It takes
 * the rows, a map from template id to model and a map from row id to template id. Each template
 * then gets a page dimension entry built from the Entity dimension object, with its members and
 * their scopes.
 */
package kd.fi.bcm.business.template.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.Fixtures;

class TemplateModelEntryTest {
    /**
     * One dimension object shared by every row, carrying the id, number and member entity that the
     * entry reads.
     */
    private static final DynamicObject DIM = new DynamicObject();

    static {
        DIM.set("id", 7L);
        DIM.set("number", "Entity");
        DIM.set("membermodel", "bcm_entitymembertree");
    }

    /**
     * Builds a page-dimension row with the given row id and member id, storing the member range in
     * membbound.
     */
    private static DynamicObject row(long id, long memberId, int scope) {
        DynamicObject row = new DynamicObject();
        row.set("id", id);
        row.set("pagedimension", DIM);
        row.set("seq", 0);
        row.set("pagemembid", memberId);
        row.set("membbound", scope);
        return row;
    }

    @Test
    void aPageDimensionSavedWithNoMembersIsLoadedIntoItsTemplate() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        // Member id 0 marks a row saved with no member picked.
        rows.add(row(1L, 0L, 10));
        TemplateModel template = new TemplateModel();

        // Row 1 maps to template 5, the only template.
        TemplateModelEntry.setPageDimisionEntry(rows, Collections.singletonMap(5L, template), Collections.singletonMap(1L, 5L));

        assertEquals(1, template.getPageDimensionEntries().size());
        // The entry still appears and carries the Entity dimension even without members.
        assertEquals("Entity", template.getPageDimensionEntries().get(0).getDimension().getNumber());
    }

    @Test
    void eachTemplateKeepsTheScopeItTakesASharedPageMemberWith() {
        DynamicObject member = Fixtures.save("bcm_entitymembertree", "number", "TME_C01");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row(1L, member.getLong("id"), 10));
        // Both rows point at the same member, with ranges 10 and 50, and each belongs to a
        // different template.
        rows.add(row(2L, member.getLong("id"), 50));
        Map<Long, TemplateModel> templates = new HashMap<>();
        templates.put(5L, new TemplateModel());
        templates.put(6L, new TemplateModel());
        Map<Long, Long> rowTemplates = new HashMap<>();
        rowTemplates.put(1L, 5L);
        rowTemplates.put(2L, 6L);

        TemplateModelEntry.setPageDimisionEntry(rows, templates, rowTemplates);

        // Each template's member keeps the scope of its own row, so one row's scope does not leak
        // into the other template.
        assertEquals(10, templates.get(5L).getPageDimensionEntries().get(0).getMembers().get(0).getScope());
        assertEquals(50, templates.get(6L).getPageDimensionEntries().get(0).getMembers().get(0).getScope());
    }
}
