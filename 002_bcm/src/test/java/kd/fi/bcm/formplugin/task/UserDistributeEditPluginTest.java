/*
 * Opens the user distribution form for a task catalog, adds users and groups through picker lists,
 * then saves. The test checks that repeated picks add no duplicates and that delete needs a
 * selected row. It also checks that saving stores the rows, closes the form, returns a completion
 * message to the parent and writes an app log entry.
 */
package kd.fi.bcm.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.host.AppLogs;
import kd.bos.host.Host;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class UserDistributeEditPluginTest {
    /**
     * Clicks a toolbar item, takes the most recently opened view as the picker list, selects the
     * given rows and returns them to the form.
     */
    private static void pick(BaseView view, String item, Object... pks) {
        Host.itemClick(view, "advcontoolbarap", item);
        List<BaseView> open = Host.views();
        ListView list = (ListView) open.get(open.size() - 1);
        list.getBillList().selectRows(pks);
        Host.returnSelection(list);
    }

    @Test
    void pickedUsersAndGroupsAreAddedOnceAndTheSavedAssignmentIsReportedAndLogged() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject amy = Fixtures.save("bos_user", "name", "UDE Amy");
        DynamicObject bob = Fixtures.save("bos_user", "name", "UDE Bob");
        DynamicObject group = Fixtures.save("bos_usergroup", "name", "UDE closers");
        DynamicObject model = Fixtures.save("bcm_model", "number", "UDE_M", "shownumber", "UDE_M");
        DynamicObject catalog = Fixtures.save("bcm_taskcatalog", "name", "UDE month end", "model", model);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("UserDistributeEditPlugin");
        p.setCustomParam("catalogid", catalog.getLong("id"));
        p.setCustomParam("model", model.getPkValue().toString());
        BaseView view = Fixtures.child(p, parent);

        pick(view, "adduser", amy.getPkValue(), bob.getPkValue());
        // Bob is picked a second time, but the entry keeps a single row for him, so three rows are
        // expected in pick order.
        pick(view, "adduser", bob.getPkValue());
        pick(view, "addusergroup", group.getPkValue());
        String[][] expected = {{"bos_user", "UDE Amy"}, {"bos_user", "UDE Bob"}, {"bos_usergroup", "UDE closers"}};
        assertEquals(3, view.getModel().getEntryRowCount("userdisentry"));
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], view.getModel().getValue("etype", i));
            assertEquals(expected[i][1], ((DynamicObject) view.getModel().getValue("eusers", i)).getString("name"));
        }
        // Earlier messages are drained so that the first message after delete is the delete tip,
        // which asks the user to select a row first.
        view.drainShown();
        Host.itemClick(view, "advcontoolbarap", "delentry");
        assertEquals("tip: 请先选择操作数据行。", view.drainShown().get(0));
        assertEquals(3, view.getModel().getEntryRowCount("userdisentry"));

        Host.invokeOperation(view, "save");
        assertTrue(view.isClosed());
        assertEquals("分配完成。", ((LocaleString) Fixtures.parentOf(parent).returned).getLocaleValue());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bcm_userdistribute", "taskcatalog, userdisentry",
                new QFilter[] {new QFilter("taskcatalog", "=", catalog.getLong("id"))});
        assertEquals(3, saved.getDynamicObjectCollection("userdisentry").size());
        // The log description is the model's shownumber and the catalog name, followed by 分配成功.
        assertTrue(AppLogs.INSTANCE.getLogs().stream().map(AppLogInfo::getOpDescription).anyMatch("UDE_M UDE month end 分配成功"::equals));
    }
}
