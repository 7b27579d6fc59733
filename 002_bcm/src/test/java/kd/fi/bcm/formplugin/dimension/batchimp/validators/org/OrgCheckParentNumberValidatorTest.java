/*
 * Runs OrgCheckParentNumberValidator on rows naming a number, a parent number and an organisation
 * view (cslscheme). check sets a fresh import context with the given operate type on every call.
 * On a pass it reports the parent number the validator attached to the row, so a pass also shows
 * which parent was resolved. The tree is Entity at the top, OCP_G1 under it in view OCP_S1, and
 * OCP_S2ROOT in view OCP_S2 saved without a parent. clear drops the context and batch cache after
 * each test.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;

class OrgCheckParentNumberValidatorTest {
    private static final String TREE = "bcm_entitymembertree";
    private DynamicObject model;
    private DynamicObject dim;

    /**
     * Parent and view references are objects carrying only a number, as the validator receives
     * them on the row.
     */
    private static JSONObject ref(String number) {
        JSONObject o = new JSONObject();
        o.put("number", number);
        return o;
    }

    /** The validator's answer for a row (number, parent number, organisation view number); "ok" when it passes. */
    private String check(ImportOperateType type, String number, String parent, String scheme) {
        // Clearing the batch cache before each call keeps lookups from an earlier check out of
        // this one, whose operate type may differ.
        ImportContextHolder.clearBatchCache();
        ImportContextHolder.setImportContext(new DimensionImportContext(model, dim, TREE, type, "cm", true, null, false));
        JSONObject row = new JSONObject();
        row.put("number", number);
        row.put("parent", ref(parent));
        row.put("cslscheme", ref(scheme));
        ImportBillData bill = new ImportBillData(row, 1, 1);
        String answer = new OrgCheckParentNumberValidator().validate(bill).orElse("ok");
        // For example, a row under Entity that passes returns "ok:Entity"; a refusal returns the
        // message unchanged.
        return "ok".equals(answer) ? "ok:" + RowDataExtUtil.getParent(bill).get().getString("number") : answer;
    }

    @AfterEach
    void clear() {
        ImportContextHolder.clearBatchCache();
        ImportContextHolder.removeCurrent();
    }

    @Test
    void anOrganisationViewHasOneRootAndAParentFromItsOwnView() {
        model = Fixtures.save("bcm_model", "number", "OCP_M" + System.nanoTime());
        dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "membermodel", TREE);
        DynamicObject s1 = Fixtures.save("bcm_cslscheme", "model", model, "number", "OCP_S1");
        DynamicObject s2 = Fixtures.save("bcm_cslscheme", "model", model, "number", "OCP_S2");
        DynamicObject entity = Fixtures.save(TREE, "model", model, "dimension", dim, "number", "Entity", "longnumber", "Entity",
                "storagetype", "2", "level", 1);
        Fixtures.save(TREE, "model", model, "dimension", dim, "number", "OCP_G1", "longnumber", "Entity!OCP_G1", "parent", entity,
                "cslscheme", s1, "storagetype", "2", "level", 2);
        Fixtures.save(TREE, "model", model, "dimension", dim, "number", "OCP_S2ROOT", "longnumber", "Entity!OCP_S2ROOT",
                "cslscheme", s2, "storagetype", "2", "level", 2);

        String oneRoot = "\u5f53\u524d\u7ec4\u7ec7\u89c6\u56fe\u4e0b\u7ec4\u7ec7\u6811\u53ea\u80fd\u6709\u4e00\u4e2a\u6839\u8282\u70b9!";
        // OCP_S1 already has OCP_G1 under Entity, so a new OCP_G2 there is refused with oneRoot.
        // OCP_G3 under Entity in OCP_S2 passes, since that view's only member has no parent saved.
        assertEquals(oneRoot, check(ImportOperateType.NEW, "OCP_G2", "Entity", "OCP_S1"));
        assertEquals("ok:Entity", check(ImportOperateType.NEW, "OCP_G3", "Entity", "OCP_S2"));
        // Overriding OCP_G1 itself passes, but overriding an unknown OCP_G4 under Entity in OCP_S1
        // is still refused with oneRoot.
        assertEquals("ok:Entity", check(ImportOperateType.OVERRIDE, "OCP_G1", "Entity", "OCP_S1"));
        assertEquals(oneRoot, check(ImportOperateType.OVERRIDE, "OCP_G4", "Entity", "OCP_S1"));
        // A child of OCP_G1 passes in OCP_S1 but is refused in OCP_S2, the view OCP_G1 does not
        // belong to. An unknown parent number is refused outright.
        assertEquals("ok:OCP_G1", check(ImportOperateType.NEW, "OCP_C1", "OCP_G1", "OCP_S1"));
        assertEquals("\u4e0a\u7ea7\u7f16\u7801\u4e0d\u5728\u5f53\u524d\u7ec4\u7ec7\u89c6\u56fe\u4e0b\uff01", check(ImportOperateType.NEW, "OCP_C2", "OCP_G1", "OCP_S2"));
        assertEquals("上级编码不存在!", check(ImportOperateType.NEW, "OCP_C3", "OCP_NONE", "OCP_S1"));
    }
}
