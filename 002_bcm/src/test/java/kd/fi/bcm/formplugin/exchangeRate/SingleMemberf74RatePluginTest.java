/*
 * Checks the single-member picker over an account member tree. All four stored accounts are
 * listed, and OK accepts only a leaf that is neither a calculated account nor a shared copy of a
 * non-leaf member. pickRow finds a row by number, makes it current and clicks OK. A refused pick
 * throws KDBizException out of the click and leaves the form open, while an accepted pick closes
 * it and returns the member to the stub parent.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class SingleMemberf74RatePluginTest {
    static final String FORM = "SingleMemberf74RatePlugin";
    /**
     * Entry name of the member grid that pickRow scans.
     */
    static final String TREE = "treeentryentity";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Scans rows from the top and acts on the first one whose number matches, throwing
     * AssertionError when none matches. It returns the number only after the OK click has run
     * without throwing.
     */
    private static String pickRow(BaseView view, String number) {
        for (int row = 0; row < view.getModel().getEntryRowCount(TREE); row++) {
            if (number.equals(view.getModel().getValue("number", row))) {
                view.getModel().setEntryCurrentRowIndex(TREE, row);
                Host.click(view, "btnok");
                return number;
            }
        }
        throw new AssertionError("no row " + number);
    }

    @Test
    void onlyLeafAccountsThatAreNotCalculatedOrSharedFromAParentCanBePicked() {
        // The nanoTime suffix keeps the model number distinct for each run.
        long model = Fixtures.save("bcm_model", "number", "SMR_M" + System.nanoTime()).getLong("id");
        // SMR_T is the non-leaf parent; each child's longnumber joins SMR_T and its own number
        // with '!'.
        DynamicObject total = Fixtures.save("bcm_accountmembertree", "model", model, "number", "SMR_T", "longnumber", "SMR_T",
                "isleaf", false);
        Fixtures.save("bcm_accountmembertree", "model", model, "number", "SMR_CAL", "longnumber", "SMR_T!SMR_CAL", "isleaf", true,
                "iscaltype", true, "parent", total);
        // SMR_SH is a leaf but copies from SMR_T, a non-leaf, which is the shared case refused
        // below.
        Fixtures.save("bcm_accountmembertree", "model", model, "number", "SMR_SH", "longnumber", "SMR_T!SMR_SH", "isleaf", true,
                "copyfrom", total, "parent", total);
        DynamicObject cash = Fixtures.save("bcm_accountmembertree", "model", model, "number", "SMR_CASH", "longnumber",
                "SMR_T!SMR_CASH", "isleaf", true, "parent", total);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("entity", "bcm_accountmembertree");
        p.setCustomParam("modelId", model);
        BaseView view = Fixtures.child(p, parent);
        // Four rows: the parent and its three children.
        assertEquals(4, view.getModel().getEntryRowCount(TREE));
        // cslscheme starts disabled in this picker.
        assertFalse(view.getEnableStates().get("cslscheme"));

        assertEquals("请选择明细节点。", assertThrows(KDBizException.class, () -> pickRow(view, "SMR_T")).getMessage());
        assertEquals("不能选择计算类科目", assertThrows(KDBizException.class, () -> pickRow(view, "SMR_CAL")).getMessage());
        assertEquals("该成员是共享成员，其存储型成员为非明细成员，不能选择。",
                assertThrows(KDBizException.class, () -> pickRow(view, "SMR_SH")).getMessage());
        // The three refused picks leave the picker open.
        assertFalse(view.isClosed());

        pickRow(view, "SMR_CASH");
        assertTrue(view.isClosed());
        assertEquals(cash.getPkValue(), ((DynamicObject) Fixtures.parentOf(parent).returned).getPkValue());
    }
}
