// Checks the data stand-in: a saved row comes back through a query on a dotted path and through loadSingle.
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StoreTest {
    @Test
    void savedRowComesBackByDottedPathAndById() {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("number", "M1");
        SaveServiceHelper.save(new DynamicObject[] {model});

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        scheme.set("number", "S1");
        scheme.set("model", model);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        assertNotNull(scheme.getPkValue());

        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_cslscheme", "id, number, model.number as modelnum",
                new QFilter[] {new QFilter("model.number", "=", "M1")});
        assertEquals(1, rows.size());
        assertEquals("S1", rows.get(0).getString("number"));
        assertEquals("M1", rows.get(0).getString("modelnum"));
        assertEquals(scheme.getLong("id"), rows.get(0).getLong("id"));

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bcm_cslscheme");
        assertEquals("S1", loaded.getString("number"));
        assertEquals("M1", loaded.getDynamicObject("model").getString("number"));
    }
}
