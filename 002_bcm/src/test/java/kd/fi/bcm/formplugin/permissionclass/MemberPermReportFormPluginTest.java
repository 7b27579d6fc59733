/*
 * Drives the member permission report, MemberPermReportFormPlugin, on a new model in which the
 * current user is an administrator and the stored choice. The model has an Entity dimension with a
 * two-level member tree, plus a MyCompany and an Account dimension. Users Ann and Bob have model
 * access, and Bob belongs to group Closers. Two member rights exist: Ann holds one directly on the
 * top member, and the group holds one on child E1. The test checks which dimensions the member
 * type combo offers, that a query without a member type is refused, and which rows are reported
 * for E1.
 */
package kd.fi.bcm.formplugin.permissionclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class MemberPermReportFormPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        // The registry is loaded once for the class.
        Fixtures.loadRegistry();
    }

    /**
     * Saves one entity member. A member without a parent is level 1, not a leaf, and has its own
     * number as longnumber. A child is a leaf at level 2 with longnumber parent!number, for
     * example X_E!X_E1.
     */
    private static DynamicObject member(DynamicObject model, DynamicObject dim, String number, DynamicObject parent, int dseq) {
        return Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", number, "name", number + " name",
                "parent", parent, "longnumber", parent == null ? number : parent.getString("number") + "!" + number,
                "level", parent == null ? 1 : 2, "dseq", dseq, "storagetype", "1", "isleaf", parent != null);
    }

    @Test
    void whoHoldsAMemberIsListedWithTheRightEachReachesItByAndItsSourceAndAQueryNeedsAMemberType() throws Throwable {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // nanoTime keeps the model and all numbers built from it unique per run.
        String n = "MPR" + System.nanoTime();
        DynamicObject model = Fixtures.save("bcm_model", "number", n, "shownumber", n, "reporttype", "1");
        long me = RequestContext.get().getCurrUserId();
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("model", model);
        // The admin record gets one entry naming the current user.
        perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", me);
        SaveServiceHelper.save(new DynamicObject[] {perm});
        // This model becomes the current user's latest choice in CM; the report opens on it.
        Fixtures.save("bcm_userselect", "model", model, "modifier", me,
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Organisation", "dseq", 1,
                "membermodel", "bcm_entitymembertree");
        // MyCompany has no member model and is left out of the combo.
        Fixtures.save("bcm_dimension", "model", model, "number", "MyCompany", "name", "My company", "dseq", 2);
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 3);
        DynamicObject top = member(model, dim, n + "_E", null, 1);
        DynamicObject e1 = member(model, dim, n + "_E1", top, 1);
        DynamicObject e2 = member(model, dim, n + "_E2", top, 2);
        DynamicObject ann = Fixtures.save("bos_user", "number", n + "_ann", "name", "Ann");
        DynamicObject bob = Fixtures.save("bos_user", "number", n + "_bob", "name", "Bob");
        DynamicObject group = Fixtures.save("bos_usergroup", "number", n + "_G", "name", "Closers");
        // Bob reaches rights only through this group membership.
        Fixtures.save("bos_usergroupstaff", "usergroup", group, "user", bob);
        for (DynamicObject u : new DynamicObject[] {ann, bob}) {
            // Both users get access to the model.
            Fixtures.save("perm_userperm", "org", model.getLong("id"), "dimtype", "DIM_BCM_MODEL", "user", u);
        }
        // Ann's right sits on the top member, with range 50 and permission 1.
        Fixtures.save("bcm_memberperm", "model", model.getLong("id"), "membertype", "bcm_entitymembertree", "usertype", "bos_user",
                "users", ann, "member", top.getLong("id"), "range", 50, "permission", 1, "iscustomprop", false);
        // The group's right sits on E1 itself, with range 10 and permission 2.
        Fixtures.save("bcm_memberperm", "model", model.getLong("id"), "membertype", "bcm_entitymembertree", "usertype", "bos_usergroup",
                "users", group, "member", e1.getLong("id"), "range", 10, "permission", 2, "iscustomprop", false);

        try {
            BaseView view = Host.open("MemberPermReportFormPlugin");
            assertEquals(model.getPkValue(), ((DynamicObject) view.getModel().getValue("model")).getPkValue());
            @SuppressWarnings("unchecked")
            List<ComboItem> types = (List<ComboItem>) ((ComboEdit) view.getControl("membertype")).getClientState().get("comboItems");
            // Items come in the order Entity then Account, each with the dimension number as value
            // and its name as caption.
            assertEquals("Entity=Organisation, Account=Account", types.stream().map(i -> i.getValue() + "=" + i.getCaption().getLocaleValue())
                    .collect(Collectors.joining(", ")));
            Host.setValue(view, "queryselect", "1", -1);
            // queryReport returns null while the member type is empty, and shows a tip instead.
            assertNull(Host.queryReport(view));
            assertEquals(Arrays.asList("tip: 维度成员类型不能为空。"), view.drainShown());

            Host.setValue(view, "membertype", "Entity", -1);
            // memberid takes the member number and member takes its name; E1 is a child of Ann's
            // member.
            Host.setValue(view, "memberid", n + "_E1", -1);
            Host.setValue(view, "member", n + "_E1 name", -1);
            // Ann appears with state 3 from her direct grant, though her stored permission is 1
            // and sits on the parent. Bob appears with state 2 through the group, whose number
            // ends his row with a newline.
            assertEquals(Arrays.asList("Ann 3 成员权限分配 直接授权", "Bob 2 成员权限分配 " + n + "_G\n"), rows(Host.queryReport(view)));
        } finally {
            // Being this model's administrator, and its choice, would carry over to other tests.
            DeleteServiceHelper.delete("bcm_userselect", new QFilter("model", "=", model.getLong("id")).toArray());
            // Removing the admin record and the choice keeps them from carrying over to other
            // tests.
            DeleteServiceHelper.delete("bcm_modelperm", new Object[] {perm.getPkValue()});
        }
    }

    /**
     * Flattens each report row into "user state source group" and sorts the lines, so the
     * comparison does not depend on row order.
     */
    private static List<String> rows(DataSet ds) {
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            rows.add(r.getString("list_username") + " " + r.get("list_permstate") + " " + r.getString("list_permsource") + " "
                    + r.getString("list_permsourcegroup"));
        }
        rows.sort(null);
        return rows;
    }
}
