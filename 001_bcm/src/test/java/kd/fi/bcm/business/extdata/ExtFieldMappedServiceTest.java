package kd.fi.bcm.business.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

class ExtFieldMappedServiceTest {
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void extensionColumnsAndDimensionsResolveToTheirStorageFieldsInTheGroupOfTheModel() {
        long model = 7_100_001L;
        DynamicObject group = save("bcm_structofextend", "model", model, "number", "EXG1");
        DynamicObject other = save("bcm_structofextend", "model", model, "number", "EXG2");
        save("bcm_structofextend", "model", model, "parent", group.getLong("id"), "number", "amount", "fieldmapped", "fnumber1");
        save("bcm_structofextend", "model", model, "parent", group.getLong("id"), "number", "memo", "fieldmapped", "ftext1");
        save("bcm_structofextend", "model", model, "parent", other.getLong("id"), "number", "rate", "fieldmapped", "fnumber2");
        save("bcm_dimension", "model", model, "number", "Account", "fieldmapped", "faccount9");
        ExtFieldMappedService service = new ExtFieldMappedService(model, "EXG1");

        Map<String, String> cols = service.getColsFieldMapped(new String[] {"memo", "amount", "rate"});
        assertEquals(Arrays.asList("memo", "amount", "rate"), new ArrayList<>(cols.keySet()));
        assertEquals(Arrays.asList("ftext1", "fnumber1", null), new ArrayList<>(cols.values()));

        Map<String, String> dims = service.getDimsFieldMapped(new String[] {"Account", "Entity"});
        assertEquals("faccount9", dims.get("Account"));
        assertEquals(SysDimensionEnum.Entity.getSign(), dims.get("Entity"));
    }
}
