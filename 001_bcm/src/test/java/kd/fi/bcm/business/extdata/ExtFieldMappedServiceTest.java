/*
 * Saves two extension groups of one model, each with column rows that point to storage fields, and
 * a dimension row with its own storage field. It then resolves names through a service bound to
 * group EXG1. Columns map to the field of their row in that group, and dimensions map to their
 * row's field or to the sign of the system dimension.
 */
package kd.fi.bcm.business.extdata;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Resolves column names against the extension group EXG1 of the model.
 */
class ExtFieldMappedServiceTest {
    @Test
    void extensionColumnsAndDimensionsResolveToTheirStorageFieldsInTheGroupOfTheModel() {
        // The model id is a fixed number; no bcm_model record is saved for it.
        long model = 7_100_001L;
        DynamicObject group = save("bcm_structofextend", "model", model, "number", "EXG1");
        DynamicObject other = save("bcm_structofextend", "model", model, "number", "EXG2");
        save("bcm_structofextend", "model", model, "parent", group.getLong("id"), "number", "amount", "fieldmapped", "fnumber1");
        save("bcm_structofextend", "model", model, "parent", group.getLong("id"), "number", "memo", "fieldmapped", "ftext1");
        save("bcm_structofextend", "model", model, "parent", other.getLong("id"), "number", "rate", "fieldmapped", "fnumber2");
        save("bcm_dimension", "model", model, "number", "Account", "fieldmapped", "faccount9");
        ExtFieldMappedService service = new ExtFieldMappedService(model, "EXG1");

        // The result keeps the requested order memo, amount, rate.
        Map<String, String> cols = service.getColsFieldMapped(new String[] {"memo", "amount", "rate"});
        assertEquals(Arrays.asList("memo", "amount", "rate"), new ArrayList<>(cols.keySet()));
        // "rate" belongs to group EXG2, so it maps to null while the EXG1 columns map to ftext1
        // and fnumber1.
        assertEquals(Arrays.asList("ftext1", "fnumber1", null), new ArrayList<>(cols.values()));

        // Account has a dimension row and resolves to faccount9; Entity has none and resolves to
        // the sign of SysDimensionEnum.Entity.
        Map<String, String> dims = service.getDimsFieldMapped(new String[] {"Account", "Entity"});
        assertEquals("faccount9", dims.get("Account"));
        assertEquals(SysDimensionEnum.Entity.getSign(), dims.get("Entity"));
    }
}
