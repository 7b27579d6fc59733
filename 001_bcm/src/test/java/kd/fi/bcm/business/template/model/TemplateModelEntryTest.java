package kd.fi.bcm.business.template.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class TemplateModelEntryTest {
    @Test
    void aPageDimensionSavedWithNoMembersIsLoadedIntoItsTemplate() {
        DynamicObject dim = new DynamicObject();
        dim.set("id", 7L);
        dim.set("number", "Entity");
        dim.set("membermodel", "bcm_entitymembertree");
        DynamicObject row = new DynamicObject();
        row.set("id", 1L);
        row.set("pagedimension", dim);
        row.set("seq", 0);
        row.set("pagemembid", 0L);
        row.set("membbound", 10);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        TemplateModel template = new TemplateModel();

        TemplateModelEntry.setPageDimisionEntry(rows, Collections.singletonMap(5L, template), Collections.singletonMap(1L, 5L));

        assertEquals(1, template.getPageDimensionEntries().size());
        assertEquals("Entity", template.getPageDimensionEntries().get(0).getDimension().getNumber());
    }
}
