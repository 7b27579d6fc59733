/*
 * Tests the operation log written when parameters are deleted from a list. A list form over
 * bcm_configsetting is registered with the plugin and a delete operation, and two of three
 * parameters are selected and deleted. The test checks that only the selected records are gone. It
 * also checks that exactly two new log entries were added, each naming its parameter's number and
 * name.
 */
package kd.fi.bcm.formplugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.AppLogs;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BgConfigListPluginTest {
    @Test
    void deletingParametersFromTheListLogsEachWithItsNumberAndName() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject model = Fixtures.save("bcm_model", "number", "BGC_M");
        DynamicObject a = Fixtures.save("bcm_configsetting", "number", "CM006", "name", "Allow offset", "model", model);
        DynamicObject b = Fixtures.save("bcm_configsetting", "number", "CM019", "name", "Period view", "model", model);
        DynamicObject kept = Fixtures.save("bcm_configsetting", "number", "CM020", "name", "Other", "model", model);
        // The list form is registered in place, so its only plugin is the one under test and its
        // only operation is delete.
        Host.register(new FormSpec("test_configlist").setKind("list").setEntityId("bcm_configsetting")
                .addPlugin(BgConfigListPlugin.class.getName()).addOperation("delete", "delete"));
        ListView list = (ListView) Host.open("test_configlist");
        list.getBillList().selectRows(new Object[] {a.getPkValue(), b.getPkValue()});
        // Log entries already present are counted so that only the entries added by the delete are
        // examined afterwards.
        int before = AppLogs.INSTANCE.getLogs().size();

        assertTrue(Host.invokeOperation(list, "delete").isSuccess());

        assertFalse(QueryServiceHelper.exists("bcm_configsetting", a.getPkValue()));
        assertFalse(QueryServiceHelper.exists("bcm_configsetting", b.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_configsetting", kept.getPkValue()));
        // The new entries are sorted by description because the test does not fix the order in
        // which the two deletions are logged; after sorting, CM006 comes before CM019.
        List<String> logged = AppLogs.INSTANCE.getLogs().subList(before, AppLogs.INSTANCE.getLogs().size()).stream()
                .map(l -> l.getOpDescription()).sorted().collect(Collectors.toList());
        assertEquals(2, logged.size(), logged.toString());
        assertTrue(logged.get(0).contains("CM006 Allow offset,删除成功"), logged.get(0));
        assertTrue(logged.get(1).contains("CM019 Period view,删除成功"), logged.get(1));
    }
}
