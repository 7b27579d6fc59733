/*
 * Opens the union permission form for one model and checks its entry. The entry has one row per
 * authorisation of that model, showing user type, user or group, permission class and the
 * organisations that class covers. The data adds a second model and an account member, so rows
 * from another model or of another entity kind must stay out. The test then presses save, answers
 * Yes and checks the refusal for an empty selection.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class BcmUnionPermPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void eachRightOfTheModelIsListedWithTheOrganisationsItsClassCoversThereAndSavingNeedsARow() {
        String n = "BUP" + System.nanoTime();
        long model = Fixtures.save("bcm_model", "number", n).getLong("id");
        long otherModel = Fixtures.save("bcm_model", "number", n + "X").getLong("id");
        DynamicObject org1 = Fixtures.save("bcm_entitymembertree", "model", model, "number", n + "_O1");
        DynamicObject org2 = Fixtures.save("bcm_entitymembertree", "model", model, "number", n + "_O2");
        // An organisation in otherModel and an account member are both linked to pc below. The
        // expected list of just O1 and O2 therefore shows that only entity members of this model
        // count.
        DynamicObject elsewhere = Fixtures.save("bcm_entitymembertree", "model", otherModel, "number", n + "_O3");
        DynamicObject pc = Fixtures.save("bcm_permissionclass", "number", n + "_PC", "model", model);
        // No class entries are linked to bare.
        DynamicObject bare = Fixtures.save("bcm_permissionclass", "number", n + "_BARE", "model", model);
        for (Object[] e : new Object[][] {{org1, model, "bcm_entitymembertree"}, {org2, model, "bcm_entitymembertree"},
                {elsewhere, otherModel, "bcm_entitymembertree"}, {Fixtures.save("bcm_accountmembertree", "number", n + "_A"), model,
                "bcm_accountmembertree"}}) {
            Fixtures.save("bcm_permclass_entity", "model", e[1], "permclass", pc, "entityname", e[2], "entityid", ((DynamicObject) e[0]).getLong("id"));
        }
        DynamicObject ann = Fixtures.save("bos_user", "number", n + "_ann", "name", "Ann");
        DynamicObject group = Fixtures.save("bos_usergroup", "number", n + "_g", "name", "Closers");
        Fixtures.save("bcm_auth_info", "model", model, "users", ann, "username", "Ann", "usertype", "bos_user", "authclass", pc, "data_auth", "1");
        Fixtures.save("bcm_auth_info", "model", model, "users", group, "username", "Closers", "usertype", "bos_usergroup", "authclass", bare,
                "data_auth", "1");
        // Ann's authorisation in otherModel must not add a third row, which the row count of 2
        // checks.
        Fixtures.save("bcm_auth_info", "model", otherModel, "users", ann, "username", "Ann", "usertype", "bos_user", "authclass", pc, "data_auth", "1");

        FormShowParameter p = Host.showParameter("BcmUnionPermPlugin");
        // The model id is passed as a string, not a long.
        p.setCustomParam("model_id", String.valueOf(model));
        BaseView view = Host.open(p, null);

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row order is not fixed, so Ann's row is found by name and the group's row is taken as
        // the other index.
        int a = "Ann".equals(view.getModel().getValue("user", 0)) ? 0 : 1;
        assertEquals("用户 " + n + "_PC", view.getModel().getValue("usertype", a) + " " + view.getModel().getValue("auth_class", a));
        // orgnumber holds the organisation numbers as one comma-separated string. Sorting the
        // split parts makes the comparison independent of their order.
        String[] orgs = ((String) view.getModel().getValue("orgnumber", a)).split(",");
        Arrays.sort(orgs);
        assertEquals(Arrays.asList(n + "_O1", n + "_O2"), Arrays.asList(orgs));
        assertEquals("用户组 Closers " + n + "_BARE", view.getModel().getValue("usertype", 1 - a) + " "
                + view.getModel().getValue("user", 1 - a) + " " + view.getModel().getValue("auth_class", 1 - a));

        // Draining first discards the messages from opening the form, so the next check sees only
        // what save shows.
        view.drainShown();
        Host.itemClick(view, "toolbarap", "bar_save");
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("是否保存")));
        Host.answer(view, MessageBoxResult.Yes);
        // After the Yes answer, the save is refused because no row was selected.
        assertTrue(view.drainShown().contains("tip: 请至少选择一个操作内容。"));
    }
}
