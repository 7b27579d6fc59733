/*
 * Exercises the value pickers used in business-rule conditions. One is a single-choice dialog
 * listing storage types or operator signs; the other is a multi-choice dialog listing a custom
 * property's values as a tree. open passes the condition, dimension entity, current value and a
 * dimId of 0, and shows the dialog as a child of a parent view. numbers joins the number column of
 * every tree row with spaces, so a whole list is checked in one comparison. OK hands the choice
 * back to the parent, where Fixtures.parentOf(parent).returned holds it.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleCheckValuePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static BaseView open(BaseView parent, String condition, String entity, String value) {
        FormShowParameter p = Host.showParameter("bcm_checkvalue");
        p.setCustomParam("condition", condition);
        p.setCustomParam("entity", entity);
        p.setCustomParam("value", value);
        p.setCustomParam("dimId", 0L);
        return Fixtures.child(p, parent);
    }

    private static String numbers(BaseView view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getModel().getEntryRowCount("treeentryentity"); i++) {
            sb.append(view.getModel().getValue("number", i)).append(' ');
        }
        // trim drops the space after the last number; with no rows the result is an empty string.
        return sb.toString().trim();
    }

    @Test
    void aScenarioStorageTypeIsPickedFromItsThreeTypesWithTheCurrentOnePreselected() {
        BaseView parent = Fixtures.openParent();
        // Condition "1" on the scenario tree lists three storage types, and UNSHARE is
        // preselected, so OK returns it without a row being clicked.
        BaseView view = open(parent, "1", "bcm_scenemembertree", "UNSHARE");

        assertEquals("LABEL STORAGE UNSHARE", numbers(view));
        Host.click(view, "btn_ok");

        assertTrue(view.isClosed());
        Map<?, ?> picked = (Map<?, ?>) Fixtures.parentOf(parent).returned;
        assertEquals("UNSHARE", picked.get("number"));
        assertEquals("不共享", picked.get("name"));
    }

    @Test
    void otherDimensionsOfferAllFiveStorageTypesAndOperatorsOfferFiveSigns() {
        BaseView parent = Fixtures.openParent();
        // Any other dimension entity under condition "1" gets all five storage types.
        assertEquals("LABEL STORAGE UNSHARE SHARE DYNAMIC", numbers(open(parent, "1", "bcm_accountmembertree", "SHARE")));
        BaseView view = open(parent, "2", "bcm_accountmembertree", "-");

        // Condition "2" lists operator signs instead of storage types.
        assertEquals("+ - * / ~", numbers(view));
        Host.click(view, "btn_ok");

        // The current value "-" is preselected and is what OK returns.
        assertEquals("-", ((Map<?, ?>) Fixtures.parentOf(parent).returned).get("number"));
    }

    @Test
    void customPropertyValuesArePickedSeveralAtATimeFromTheirTreeButNeverTheRoot() {
        DynamicObject dim = Fixtures.save("bcm_dimension", "number", "Product", "name", "Product");
        long property = Fixtures.save("bcm_definedproperty", "dimension", dim.getLong("id"), "number", "Colour").getLong("id");
        // The root value carries the property's own number and parentid 0; R and B hang below it
        // in dseq order.
        long root = Fixtures.save("bcm_definedpropertyvalue", "propertyid", property, "number", "Colour", "name", "Colour", "parentid", 0L, "dseq", 1).getLong("id");
        Fixtures.save("bcm_definedpropertyvalue", "propertyid", property, "number", "R", "name", "Red", "parentid", root, "dseq", 1);
        Fixtures.save("bcm_definedpropertyvalue", "propertyid", property, "number", "B", "name", "Blue", "parentid", root, "dseq", 2);
        // This value belongs to property id 1, so it stays out of the tree, which shows only
        // Colour R B.
        Fixtures.save("bcm_definedpropertyvalue", "propertyid", 1L, "number", "X", "name", "Other property", "parentid", 0L, "dseq", 1);
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_checkvalue_multi");
        p.setCustomParam("condition", "3");
        p.setCustomParam("properties", "properties");
        p.setCustomParam("dimId", dim.getLong("id"));
        // The value string preselects Colour and B, so the first OK includes the root and is
        // refused while the dialog stays open.
        p.setCustomParam("value", "Colour,B");
        p.setCustomParam("multi", "true");
        BaseView view = Fixtures.child(p, parent);

        assertEquals("Colour R B", numbers(view));
        Host.click(view, "btn_ok");
        assertTrue(view.drainShown().contains("tip: 自定义属性值不能为根节点。"));
        assertFalse(view.isClosed());

        ((TreeEntryGrid) view.getControl("treeentryentity")).selectRows(new int[] {1, 2}, 1);
        Host.click(view, "btn_ok");
        assertTrue(view.isClosed());
        assertEquals("[{name=Red, number=R}, {name=Blue, number=B}]", String.valueOf(Fixtures.parentOf(parent).returned));
    }
}
