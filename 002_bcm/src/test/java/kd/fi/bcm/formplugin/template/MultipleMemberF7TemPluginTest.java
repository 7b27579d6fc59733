/*
 * Exercises the multiple-member picker on an Entity dimension and checks the rows it hands back
 * when OK is clicked. The pick helper seeds a model, its Entity dimension and members, opens the
 * picker as a child, then clicks each member in the tree and adds it, in order. The picker view
 * comes back through a one-element array and the saved members through the caller's array, so each
 * test can both drive the picker and know the member ids.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class MultipleMemberF7TemPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /** The openers (CheckMainPagePlugin, CheckTmplEditPlugin, EADataPushBillPlugin) read the picked rows by position. */
    /** Opens the picker on a model with the given Entity members and picks them in order; returns the parent. */
    private static BaseView pick(BaseView[] picker, DynamicObject[] members, String... numbers) {
        // Every call seeds a fresh model, so the member numbers shared between tests never meet in
        // one tree.
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "MF7_" + System.nanoTime(), "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "dseq", 1,
                "issysdimension", true, "membermodel", "bcm_entitymembertree");
        // members must be exactly as long as numbers: extra slots stay null and would break the
        // click loop below, and fewer slots would overflow here.
        for (int i = 0; i < numbers.length; i++) {
            // Each numbers entry is "number name", split on the space; an entry with no space
            // throws on index 1.
            members[i] = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", numbers[i].split(" ")[0],
                    "name", numbers[i].split(" ")[1]);
        }
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_mulmemberf7base_tem");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        p.setCustomParam("dimension", "1");
        p.setCustomParam("sign", "Entity");
        // The picker view is stored in picker[0] for the caller, while the method itself returns
        // the parent that receives the result.
        picker[0] = Fixtures.child(p, parent);

        for (DynamicObject e : members) {
            // Clicking a node focuses that member, and addoneb then adds it, so the picked rows
            // follow the order of members.
            picker[0].<TreeView>getControl("membertreeap").fireTreeNodeClick(null, e.getString("id"));
            Host.click(picker[0], "addoneb");
        }
        return parent;
    }

    @Test
    void twoMembersPickedComeBackWithNumberNameIdAndScopeWhereTheOpenersReadThem() {
        BaseView[] picker = new BaseView[1];
        DynamicObject[] e = new DynamicObject[2];
        BaseView parent = pick(picker, e, "MF7_E1 Head", "MF7_E2 Branch");
        Host.click(picker[0], "btnok");

        // The parent receives a DynamicObjectCollection, one row per picked member, in picking
        // order.
        DynamicObjectCollection rows = (DynamicObjectCollection) Fixtures.parentOf(parent).returned;
        assertEquals(2, rows.size());
        DynamicObject second = rows.get(1);
        // Columns 2 to 5 of the second row must hold its number, name, member id and a scope value
        // of 10, joined here with spaces for a single comparison.
        assertEquals("MF7_E2 Branch " + e[1].getLong("id") + " 10", second.get(2) + " " + second.get(3) + " " + second.get(4) + " " + second.get(5));
    }

    /** Moving the focused row up, to the top or down keeps every picked member, in the new order. */
    @Test
    void movingAPickedRowKeepsEveryOtherPickedRow() {
        BaseView[] picker = new BaseView[1];
        BaseView parent = pick(picker, new DynamicObject[3], "MF7_A A", "MF7_B B", "MF7_C C");
        EntryGrid grid = picker[0].getControl("entryentity1");
        // Trace from [A, B, C]: row 2 (C) up gives [A, C, B]; row 1 (C) down gives [A, B, C]; row
        // 1 (B) to the top gives [B, A, C]. Three rows must remain, with none lost or duplicated.
        grid.selectRows(2);
        Host.click(picker[0], "btnup");
        grid.selectRows(1);
        Host.click(picker[0], "btndown");
        grid.selectRows(1);
        Host.click(picker[0], "btntop");
        Host.click(picker[0], "btnok");

        DynamicObjectCollection rows = (DynamicObjectCollection) Fixtures.parentOf(parent).returned;
        assertEquals("[MF7_B, MF7_A, MF7_C]", rows.stream().map(r -> r.get(2)).collect(Collectors.toList()).toString());
    }
}
