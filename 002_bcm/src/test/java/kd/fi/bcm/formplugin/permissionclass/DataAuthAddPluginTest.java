/*
 * Grants permission classes to users through DataAuthAddPlugin, opened as a child of a parent view
 * with the model id as its custom parameter. The test walks the confirm button's checks in order.
 * With no users it tips for users, and with users but no class it tips for a class. With both it
 * closes the form, writes one application log naming the grant, and stores one auth row per user,
 * adding none for a user who already holds the class. Picking goes through pick, which returns the
 * selection list so the test can inspect it before Host.returnSelection hands the rows back.
 */
package kd.fi.bcm.formplugin.permissionclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.host.AppLogs;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DataAuthAddPluginTest {
    /** The user picks rows of the selection list that the item opened. */
    private static ListView pick(BaseView view, String item, Object... pks) {
        // Each toolbar item opens its own selection list, and the newest open view is taken as
        // that list.
        Host.itemClick(view, "advcontoolbarap", item);
        List<BaseView> open = Host.views();
        ListView f7 = (ListView) open.get(open.size() - 1);
        // Selecting rows only marks them; nothing reaches the form until the list is returned.
        f7.getBillList().selectRows(pks);
        return f7;
    }

    @Test
    void permissionClassesAreGrantedToThePickedUsersOnceEach() {
        FormSpec spec = new FormSpec("bcm_data_auth_new").addPlugin(DataAuthAddPlugin.class.getName());
        // Every toolbar key of the form is registered as a Toolbar control, and the confirm
        // button, pickers and entry grids follow.
        for (String bar : new String[] {"advcontoolbarap", "advcontoolbarap1", "addusergroup", "adduser", "deluser", "selectauth", "delauth"}) {
            spec.addControl(bar, Toolbar.class.getName());
        }
        Host.register(spec.addControl("btn_ok", Button.class.getName()).addControl("baseuser", MulBasedataEdit.class.getName())
                .addControl("baseusergroup", MulBasedataEdit.class.getName()).addControl("baseauth", MulBasedataEdit.class.getName())
                .addControl("userentry", EntryGrid.class.getName()).addControl("authentry", EntryGrid.class.getName())
                .addField("baseuser", "mulbasedata:bos_user").addField("baseusergroup", "mulbasedata:bos_usergroup")
                .addField("baseauth", "mulbasedata:bcm_permissionclass").addEntryField("userentry", "etype", "text")
                .addEntryField("userentry", "eusers", "basedata:bos_user").addEntryField("authentry", "number", "text")
                .addEntryField("authentry", "remark", "text").addEntryField("authentry", "mid", "long"));
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "DAA_M", "shownumber", "DAA_M");
        DynamicObject ann = Fixtures.save("bos_user", "number", "daa_ann", "name", "Ann");
        DynamicObject bob = Fixtures.save("bos_user", "number", "daa_bob", "name", "Bob");
        DynamicObject pc = Fixtures.save("bcm_permissionclass", "number", "DAA_PC", "remark", "r", "model", model.getLong("id"));
        // This class is stored under another model id, one more than this model's, and is picked
        // together with DAA_PC. Only one of the two picks stays selected, and no grant of this
        // class appears afterwards.
        DynamicObject elsewhere = Fixtures.save("bcm_permissionclass", "number", "DAA_PCX", "model", model.getLong("id") + 1);
        // Ann already holds DAA_PC with data_auth 1, so the grant must not add a second row for
        // her.
        Fixtures.save("bcm_auth_info", "model", model.getLong("id"), "users", ann.getLong("id"), "usertype", "bos_user",
                "authclass", pc.getLong("id"), "data_auth", 1);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_data_auth_new");
        p.setCustomParam("model", model.getLong("id"));
        BaseView view = Fixtures.child(p, parent);

        Host.click(view, "btn_ok");
        assertTrue(view.drainShown().contains("tip: 请选择要分配的用户组/用户。"));
        Host.returnSelection(pick(view, "adduser", ann.getPkValue(), bob.getPkValue()));
        Host.click(view, "btn_ok");
        assertTrue(view.drainShown().contains("tip: 请选择要分配的权限类。"));
        ListView classes = pick(view, "selectauth", pc.getPkValue(), elsewhere.getPkValue());
        assertEquals(1, classes.getSelectedRows().size());
        Host.returnSelection(classes);
        // The picked class fills the first row of the class entry with its number.
        assertEquals("DAA_PC", view.getModel().getValue("number", 0));

        // The log count is taken before confirming, so the single new entry can be read by index.
        int logs = AppLogs.INSTANCE.getLogs().size();
        Host.click(view, "btn_ok");
        assertTrue(view.isClosed());
        assertEquals(logs + 1, AppLogs.INSTANCE.getLogs().size());
        // The spaces around the class number keep DAA_PCX from matching, since " 权限类DAA_PC " is
        // not found inside " 权限类DAA_PCX ".
        assertTrue(AppLogs.INSTANCE.getLogs().get(logs).getOpDescription().contains(" 用户Bob 权限类DAA_PC "));
        List<DynamicObject> granted = QueryServiceHelper.query("bcm_auth_info", "users, usertype, data_auth",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("authclass", "=", pc.getLong("id"))});
        // Two rows are expected: Ann's seeded row plus Bob's new one. A repeated grant to Ann
        // would make three.
        assertEquals(2, granted.size());
        assertTrue(granted.stream().anyMatch(g -> g.getLong("users") == bob.getLong("id") && "bos_user".equals(g.getString("usertype"))));
        assertFalse(QueryServiceHelper.exists("bcm_auth_info", new QFilter[] {new QFilter("authclass", "=", elsewhere.getLong("id"))}));
    }
}
