/*
 * Opens the member permission detail form with a JSON-style list of bcm_memberperm ids and checks
 * two views of the result: rows per user and rows per member. Each row carries the highest
 * permission a user reaches on a member, directly or through a user group. Helpers build a small
 * account member tree, write permission rows and flatten an entry into one comparable string. The
 * second test puts a permission on a shared member and expects it listed under its base member's
 * number.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class MemberPermDetailPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Saves an account member whose longnumber is the parent's number and its own joined by !. A
     * member counts as a leaf exactly when it has a parent. For example, MPD_C1 under MPD_P gets
     * MPD_P!MPD_C1.
     */
    private static DynamicObject member(DynamicObject model, DynamicObject dim, String number, DynamicObject parent, int level, int dseq) {
        // A root sets no parent: the store takes a property's kind from its first value, and parent is a reference.
        DynamicObject m = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", number, "name", number + " name",
                "longnumber", parent == null ? number : parent.getString("number") + "!" + number,
                "level", level, "dseq", dseq, "storagetype", "2", "isleaf", parent != null);
        // The parent is attached by a second save, after the record has been stored once without
        // it.
        if (parent != null) {
            m.set("parent", parent);
            SaveServiceHelper.save(new DynamicObject[] {m});
        }
        return m;
    }

    /**
     * Writes one permission row for a user or user group on a member and returns the row id. range
     * and permission are stored exactly as given.
     */
    private static long perm(String userType, DynamicObject user, DynamicObject member, int range, int permission) {
        return Fixtures.save("bcm_memberperm", "usertype", userType, "users", user, "member", member.getLong("id"), "range", range,
                "permission", permission, "iscustomprop", false).getLong("id");
    }

    /**
     * Flattens an entry: the given fields of each row are separated by spaces, and each row ends
     * with "; ". For example, fields user1 and member1 give "Amy MPD_P name; Amy MPD_C1 name;".
     */
    private static String rows(BaseView view, String entry, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getModel().getEntryRowCount(entry); i++) {
            for (String f : fields) {
                // A row ends after the field whose name equals the last one given, so the field
                // names passed here must be distinct.
                sb.append(view.getModel().getValue(f, i)).append(f.equals(fields[fields.length - 1]) ? "; " : " ");
            }
        }
        // trim drops the last trailing space, so a non-empty result ends with ";".
        return sb.toString().trim();
    }

    @Test
    void eachUserGetsTheHighestPermissionOnEveryMemberItsRowsAndGroupsReach() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "MPD_M", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "membermodel", "bcm_accountmembertree");
        DynamicObject top = member(model, dim, "MPD_P", null, 1, 1);
        DynamicObject c1 = member(model, dim, "MPD_C1", top, 2, 1);
        DynamicObject c2 = member(model, dim, "MPD_C2", top, 2, 2);
        DynamicObject amy = Fixtures.save("bos_user", "number", "MPD_A", "name", "Amy");
        DynamicObject bob = Fixtures.save("bos_user", "number", "MPD_B", "name", "Bob");
        DynamicObject group = Fixtures.save("bos_usergroup", "number", "MPD_G", "name", "Closers");
        Fixtures.save("bos_usergroupstaff", "usergroup", group, "user", bob);
        // Amy has permission 1 on MPD_P with range 50 and permission 2 on MPD_C1 with range 10.
        // The group, which contains Bob, has permission 1 on MPD_C2 with range 10.
        long[] ids = {perm("bos_user", amy, top, 50, 1), perm("bos_user", amy, c1, 10, 2), perm("bos_usergroup", group, c2, 10, 1)};

        FormShowParameter p = Host.showParameter("MemberPermDetailPlugin");
        p.setCustomParam("ids", "[" + ids[0] + "," + ids[1] + "," + ids[2] + "]");
        p.setCustomParam("modelid", model.getString("id"));
        p.setCustomParam("membertype", "bcm_accountmembertree");
        BaseView view = Host.open(p, null);

        // Amy reaches all three members through her range-50 row on MPD_P, and her own row raises
        // MPD_C1 to 2. Bob appears only on MPD_C2, through his group.
        assertEquals("Amy MPD_P name 1 MPD_A; Amy MPD_C1 name 2 MPD_A; Amy MPD_C2 name 1 MPD_A; Bob MPD_C2 name 1 MPD_B;",
                rows(view, "userentry", "user1", "member1", "permission1", "number1"));
        assertEquals("MPD_P name Amy 1 MPD_A; MPD_C1 name Amy 2 MPD_A; MPD_C2 name Amy 1 MPD_A; MPD_C2 name Bob 1 MPD_B;",
                rows(view, "memberentry", "member2", "user2", "permission2", "number2"));
        // The member view is shown first and the user view is hidden.
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("memberentry"));
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("userentry"));

        // Setting viewcombo to "1" switches to the user view.
        Host.setValue(view, "viewcombo", "1", -1);
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("memberentry"));
        assertEquals(Boolean.TRUE, view.getVisibleStates().get("userentry"));
    }

    @Test
    void aPermissionOnASharedMemberIsListedUnderItsBaseMember() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "MPD_S", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "membermodel", "bcm_accountmembertree");
        DynamicObject top = member(model, dim, "MPD_SP", null, 1, 1);
        member(model, dim, "MPD_SC1", top, 2, 1);
        // The shared member reuses MPD_SC1's number one level deeper, under MPD_SC2. Storage type
        // 3 is then saved on it.
        DynamicObject shared = member(model, dim, "MPD_SC1", member(model, dim, "MPD_SC2", top, 2, 2), 3, 1);
        shared.set("storagetype", "3");
        SaveServiceHelper.save(new DynamicObject[] {shared});
        DynamicObject bob = Fixtures.save("bos_user", "number", "MPD_SB", "name", "Bob");

        FormShowParameter p = Host.showParameter("MemberPermDetailPlugin");
        p.setCustomParam("ids", "[" + perm("bos_user", bob, shared, 10, 2) + "]");
        p.setCustomParam("modelid", model.getString("id"));
        p.setCustomParam("membertype", "bcm_accountmembertree");
        BaseView view = Host.open(p, null);

        // Although the permission sits on the shared copy, it is listed once, under MPD_SC1 with
        // permission 2.
        assertEquals("Bob MPD_SC1 name 2 MPD_SB;", rows(view, "userentry", "user1", "member1", "permission1", "number1"));
        assertEquals("MPD_SC1 name Bob 2 MPD_SB;", rows(view, "memberentry", "member2", "user2", "permission2", "number2"));
    }
}
