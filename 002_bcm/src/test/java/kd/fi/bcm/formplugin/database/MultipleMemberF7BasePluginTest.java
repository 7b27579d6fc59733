/*
 * Opens the multi-member picker form "bcm_mulmemberf7base_tem" as a child of a parent view and
 * checks which members its tree offers and what it hands back. Each test passes the model id, the
 * dimension id and a row sign as custom parameters. The registry is loaded once for the whole
 * class, before any test runs.
 */
package kd.fi.bcm.formplugin.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.Fixtures;

class MultipleMemberF7BasePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** Opened as the check template opens its account picker (CheckTmplEditPlugin.showAccountMulTiF7): model id and dimension id as numbers, the row sign. */
    @Test
    void accountPickerNamedByDimensionIdListsTheDimensionAndHandsBackThePick() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "MBF7_" + System.nanoTime(), "reporttype", "1");
        // The dimension's membermodel names "bcm_accountmembertree", the entity the members below
        // are saved in.
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2,
                "issysdimension", true, "membermodel", "bcm_accountmembertree");
        DynamicObject a = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "MBF7_A2001", "name", "Payables");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_mulmemberf7base_tem");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("dimensionId", dim.getLong("id"));
        p.setCustomParam("sign", "row0accounttree");
        BaseView picker = Fixtures.child(p, parent);

        // Order matters: click the node, move it to the chosen list with addoneb, then confirm
        // with btnok.
        picker.<TreeView>getControl("membertreeap").fireTreeNodeClick(null, a.getString("id"));
        Host.click(picker, "addoneb");
        Host.click(picker, "btnok");

        // The pick is read from the parent. Columns 2, 3 and 4 of each row hold number, name and
        // id, which gives "MBF7_A2001 Payables <id>" here.
        DynamicObjectCollection rows = (DynamicObjectCollection) Fixtures.parentOf(parent).returned;
        assertEquals(1, rows.size());
        assertEquals("MBF7_A2001 Payables " + a.getLong("id"), rows.get(0).get(2) + " " + rows.get(0).get(3) + " " + rows.get(0).get(4));
    }

    /** The opener's customFilter, written by QFilter.toSerializedString (CheckTmplEditPlugin, AdjustPaperTemplateAssignPlugin), narrows the members offered. */
    @Test
    void theOpenersCustomFilterNarrowsTheMembersOffered() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "MBF7C_" + System.nanoTime(), "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 2,
                "issysdimension", true, "membermodel", "bcm_accountmembertree");
        // Only isleaf differs between the two members, so the filter isleaf != true must keep
        // MBF7C_GRP and drop MBF7C_LEAF.
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "MBF7C_GRP", "name", "Group", "isleaf", false);
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "MBF7C_LEAF", "name", "Leaf", "isleaf", true);
        FormShowParameter p = Host.showParameter("bcm_mulmemberf7base_tem");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("dimensionId", dim.getLong("id"));
        p.setCustomParam("sign", "row0accounttree");
        p.setCustomParam("customFilter", new QFilter("isleaf", "!=", true).toSerializedString());
        // The tree control's text form is searched for member numbers, and it is passed as the
        // failure message so a mismatch prints the whole tree.
        String tree = Fixtures.child(p, Fixtures.openParent()).getControl("membertreeap").toString();
        assertTrue(tree.contains("MBF7C_GRP"), tree);
        assertFalse(tree.contains("MBF7C_LEAF"), tree);
    }
}
