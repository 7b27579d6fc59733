/*
 * Checks the task catalog's distribution detail view. Users assigned directly and through a user
 * group are merged into one row per user, sorted by name, with phone and email taken from the user
 * record.
 */
package kd.fi.bcm.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class TaskListDisDetailsPluginTest {
    /**
     * Adds one userdisentry row; etype holds the entity name of the assignee, either a user or a
     * user group.
     */
    private static void assign(DynamicObject distribution, String type, DynamicObject who) {
        DynamicObject row = distribution.getDynamicObjectCollection("userdisentry").addNew();
        row.set("etype", type);
        row.set("eusers", who);
    }

    @Test
    void theCatalogsUsersAreListedOnceEachByNameWithGroupsExpanded() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject zoe = Fixtures.save("bos_user", "name", "Zoe", "phone", "301", "email", "zoe@x");
        DynamicObject amy = Fixtures.save("bos_user", "name", "Amy", "phone", "302", "email", "amy@x");
        DynamicObject bob = Fixtures.save("bos_user", "name", "Bob", "phone", "303", "email", "bob@x");
        Fixtures.save("bos_user", "name", "Cid", "phone", "304", "email", "cid@x");
        DynamicObject group = Fixtures.save("bos_usergroup", "name", "Closers");
        // Group membership rows refer to the group by its long id and to the user by object.
        Fixtures.save("bos_usergroupstaff", "usergroup", group.getLong("id"), "user", amy);
        Fixtures.save("bos_usergroupstaff", "usergroup", group.getLong("id"), "user", bob);
        DynamicObject catalog = Fixtures.save("bcm_tasklist", "number", "TLD_CAT");
        DynamicObject distribution = BusinessDataServiceHelper.newDynamicObject("bcm_userdistribute");
        distribution.set("taskcatalog", catalog.getLong("id"));
        // Bob is assigned both directly and through the group, and Cid is in no assignment, so
        // three rows are expected: Amy, Bob and Zoe.
        assign(distribution, "bos_user", zoe);
        assign(distribution, "bos_usergroup", group);
        assign(distribution, "bos_user", bob);
        SaveServiceHelper.save(new DynamicObject[] {distribution});

        FormShowParameter p = Host.showParameter("TaskListDisDetailsPlugin");
        p.setCustomParam("catalogid", catalog.getLong("id"));
        p.setCustomParam("modelid", "1");
        BaseView view = Host.open(p, null);

        // The catalogid parameter loads the catalog into the tasklist field.
        assertEquals(catalog.getPkValue(), ((DynamicObject) view.getModel().getValue("tasklist")).getPkValue());
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        // Rows are in name order, not assignment order: Zoe was assigned first but appears last.
        String[][] expected = {{"Amy", "302", "amy@x"}, {"Bob", "303", "bob@x"}, {"Zoe", "301", "zoe@x"}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], view.getModel().getValue("user", i));
            assertEquals(expected[i][1], view.getModel().getValue("phone", i));
            assertEquals(expected[i][2], view.getModel().getValue("email", i));
        }
    }
}
