/*
 * Builds an entity tree with a Group root and leaves East and West, plus two templates in one
 * catalog. Balance is assigned to the root with range 40 and has an exception record for East;
 * Profit is assigned to West with range 10. The detail form opens with the ids of the two
 * non-exception assignments. It must list each template once against West, and the temororgcombo
 * choice "1" must switch the visible entry from entryentity2 to entryentity1.
 */
package kd.fi.bcm.formplugin.papertemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class TemplateAssignDetailPluginTest {
    @Test
    void eachAssignedTemplateIsListedAgainstTheBaseOrganisationsItReachesLessItsExceptions() throws Exception {
        Fixtures.loadRegistry();
        // A nanoTime suffix keeps member and model numbers unique across runs.
        String n = String.valueOf(System.nanoTime());
        long model = Fixtures.save("bcm_model", "number", "TAD_M" + n).getLong("id");
        long dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity").getLong("id");
        // The root has parent 0 and is not a leaf; East and West are leaves under it.
        DynamicObject root = member(model, dim, "TADROOT" + n, "Group", 0L, false);
        DynamicObject east = member(model, dim, "TADE" + n, "East", root.getLong("id"), true);
        DynamicObject west = member(model, dim, "TADW" + n, "West", root.getLong("id"), true);
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "SH", "name", "Sheets");
        DynamicObject balance = Fixtures.save("bcm_templateentity", "model", model, "number", "T01", "name", "Balance", "templatecatalog", catalog);
        DynamicObject profit = Fixtures.save("bcm_templateentity", "model", model, "number", "T02", "name", "Profit", "templatecatalog", catalog);
        // Balance is assigned to the root with range 40, which is meant to reach the leaves below
        // it.
        DynamicObject toGroup = Fixtures.save("bcm_templateassignrecord", "model", model, "template", balance, "entity", root, "range", 40);
        // This exception record, with isexcept "1", takes East out of Balance's reach. It is not
        // among the ids passed to the form.
        Fixtures.save("bcm_templateassignrecord", "model", model, "template", balance, "entity", east, "range", 10, "isexcept", "1");
        // Profit is assigned to West alone, with range 10.
        DynamicObject toWest = Fixtures.save("bcm_templateassignrecord", "model", model, "template", profit, "entity", west, "range", 10);
        FormShowParameter p = Host.showParameter("TemplateAssignDetailPlugin");
        // The ids are passed as a bracketed, comma-separated string, and the model id as a String.
        p.setCustomParam("ids", "[" + toGroup.getLong("id") + "," + toWest.getLong("id") + "]");
        p.setCustomParam("modelid", String.valueOf(model));
        BaseView view = Host.open(p, Fixtures.openParent());

        DynamicObjectCollection byTemplate = view.getModel().getEntryEntity("entryentity1");
        // Two rows, one per template, both at West: Balance because East is excepted, Profit
        // because it was assigned only to West.
        assertEquals(2, byTemplate.size());
        // the rows come in the order of a map keyed by template id
        assertEquals(new HashSet<>(Arrays.asList("T01 Balance Sheets West", "T02 Profit Sheets West")), byTemplate.stream()
                .map(d -> d.getString("tempnumber1") + " " + d.getString("template1") + " " + d.getString("tempcatalog1") + " " + d.getString("entity1"))
                .collect(Collectors.toSet()));
        // entryentity2 is visible before the combo is changed.
        assertTrue(view.getVisibleStates().get("entryentity2"));
        // Choosing "1" shows entryentity1 and hides entryentity2.
        Host.setValue(view, "temororgcombo", "1", -1);
        assertTrue(view.getVisibleStates().get("entryentity1"));
        assertFalse(view.getVisibleStates().get("entryentity2"));
    }

    /**
     * Saves one entity member under the given dimension with its parent id and leaf flag.
     */
    private static DynamicObject member(long model, long dim, String number, String name, long parent, boolean leaf) {
        return Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", number, "name", name, "parent", parent, "isleaf", leaf);
    }
}
