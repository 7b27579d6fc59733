/*
 * Covers the two stages of the base data import queue for customers. createTempData runs for a
 * save of three customers and writes a bcm_basedataimport row for each audited and enabled one.
 * Each row carries an isintercompany flag that says whether the customer is itself an internal
 * company. importBaseData then works through the queue: it adds the outside customer as a member
 * under ICOEntity in the InternalCompany dimension and in the cube, and it marks the internal
 * customer as refused with a message. execstatus starts at 0, becomes 1 after a successful import
 * and 2 after a refusal.
 */
package kd.fi.bcm.formplugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BaseDataImportHelperTest {
    /**
     * Reads the queue row for one customer of type bd_customer, or null when none was written;
     * used before and after the import to follow its status.
     */
    private static DynamicObject queued(DynamicObject customer) {
        return QueryServiceHelper.queryOne("bcm_basedataimport", "id,number,isintercompany,execstatus,errormsg",
                new QFilter[] {new QFilter("basedataid", "=", customer.getLong("id")), new QFilter("type", "=", "bd_customer")});
    }

    @Test
    void savedCustomersAreQueuedWhenAuditedAndEnabledAndImportedAsIntercompanyMembersUnlessThemselvesInternal() throws Exception {
        Fixtures.loadRegistry();
        // The clock-based suffix gives every number in this test its own prefix, so they do not
        // collide with rows already stored under the same numbers.
        String tag = "BDI" + System.nanoTime() % 1_000_000;
        DynamicObject model = Fixtures.save("bcm_model", "number", tag + "_M", "shownumber", tag + "_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "InternalCompany", "membermodel", "bcm_icmembertree");
        DynamicObject ico = Fixtures.save("bcm_icmembertree", "model", model, "dimension", dim, "number", "ICOEntity", "name", "Outside",
                "status", "C", "level", 1, "longnumber", "InternalCompany!ICOEntity", "isleaf", true);
        DynamicObject config = Fixtures.save("bos_entityobject", "number", "bd_customer");
        DynamicObject mapping = Fixtures.save("bcm_bdmapping", "model", model, "status", "1");
        DynamicObjectCollection entries = mapping.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entries.addNew();
        entry.set("config", config);
        entry.set("dimension", dim);
        entry.set("member", "");
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        // The helper caches mappings under BD_CACHE_KEY; dropping that entry makes it read the
        // mapping just saved.
        GlobalCacheServiceHelper.invalidateCacheByKey(BaseDataImportHelper.BD_CACHE_KEY);
        DynamicObject outside = Fixtures.save("bd_customer", "number", tag + "_C1", "name", "Acme", "status", "C", "enable", "1");
        DynamicObject internal = Fixtures.save("bd_customer", "number", tag + "_C2", "name", "Own shop", "status", "C", "enable", "1",
                "internal_company", model);
        // enable is 0, so no queue row is expected for this customer.
        DynamicObject disabled = Fixtures.save("bd_customer", "number", tag + "_C3", "name", "Gone", "status", "C", "enable", "0");

        new BaseDataImportHelper("bd_customer", "save", Arrays.asList(outside.getString("id"), internal.getString("id"),
                disabled.getString("id"))).createTempData();
        assertEquals("0", queued(outside).getString("isintercompany"));
        assertEquals("1", queued(internal).getString("isintercompany"));
        assertEquals(0, queued(outside).getInt("execstatus"));
        assertNull(queued(disabled));

        new BaseDataImportHelper().importBaseData();
        DynamicObject member = QueryServiceHelper.queryOne("bcm_icmembertree", "id,name,longnumber,parent,level,isleaf",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", tag + "_C1")});
        assertEquals("Acme", member.getString("name"));
        // Example: the parent's long number InternalCompany!ICOEntity plus "!" plus the customer
        // number; the level is the parent's 1 plus one, and the parent stops being a leaf.
        assertEquals("InternalCompany!ICOEntity!" + tag + "_C1", member.getString("longnumber"));
        assertEquals(2, member.getInt("level"));
        assertEquals(false, BusinessDataServiceHelper.loadSingle(ico.getPkValue(), "bcm_icmembertree").getBoolean("isleaf"));
        // The new member must also reach the cube: getFactors on InternalCompany,ICOEntity is
        // expected to return its number followed by " 1".
        assertEquals(tag + "_C1 1", OlapServiceHelper.excuteCustomFunction(tag + "_M", "getFactors", "InternalCompany,ICOEntity").trim());
        assertEquals(1, queued(outside).getInt("execstatus"));
        assertEquals(2, queued(internal).getInt("execstatus"));
        assertEquals("Base data is internal company.", queued(internal).getString("errormsg"));
        assertNull(QueryServiceHelper.queryOne("bcm_icmembertree", "id",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", tag + "_C2")}));
    }
}
