/*
 * Tests the user-defined member form through a hand-built spec. newMemberUnder registers the spec
 * and opens an add-new form under a given member. member stores a level-1 leaf with a chosen isseq
 * flag. The tests cover three things: the rule of at most one sequenced member per model, the
 * enumeration data type's need for enum items of the dimension, and an edited sequenced member
 * showing its stored cusseq.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class UserDefinedMemberEditTest {
    static final String TREE = "bcm_userdefinedmembertree";

    private static BaseView newMemberUnder(DynamicObject model, DynamicObject dim, DynamicObject parent) {
        // The spec is registered again on every call, so each opened form, including the edit form
        // in the last test, resolves to this same definition.
        FormSpec spec = new FormSpec(TREE).setKind("base").addPlugin(UserDefinedMemberEdit.class.getName())
                .addControl("value", ComboEdit.class.getName()).addControl("cusseq", DecimalEdit.class.getName())
                .addControl("permclass", BasedataEdit.class.getName()).addOperation("save", "save");
        for (String f : new String[] {"number", "name", "storagetype", "longnumber", "datatype", "aggoprt"}) {
            spec.addField(f, "text");
        }
        spec.addField("model", "basedata:bcm_model").addField("dimension", "basedata:bcm_dimension").addField("parent", "basedata:" + TREE)
                .addField("level", "integer").addField("isleaf", "boolean").addField("dseq", "integer").addField("issysmember", "integer")
                .addField("isseq", "boolean").addField("cusseq", "integer").addField("isoriginalcur", "boolean").addField("value", "combo")
                .addField("enumitem", "basedata:bcm_enumitem");
        Host.register(spec);
        BaseShowParameter p = (BaseShowParameter) Host.showParameter(TREE);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("id", parent.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        p.setCustomParam("actionName", "baritemaddsub");
        return Host.open(p, Fixtures.openParent());
    }

    /**
     * The number doubles as name and long number, and every stored member is a level-1 leaf; only
     * isseq varies.
     */
    private static DynamicObject member(DynamicObject model, DynamicObject dim, String number, boolean seq) {
        return Fixtures.save(TREE, "model", model, "dimension", dim, "number", number, "name", number, "longnumber", number,
                "level", 1, "isleaf", true, "storagetype", "2", "datatype", "1", "issysmember", 0, "isseq", seq);
    }

    @Test
    void onlyOneMemberOfAModelMayBeSequenced() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "UDM_M1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "UD1", "membermodel", TREE);
        // No sequenced member exists yet in model UDM_M1, so isseq is offered as editable.
        BaseView free = newMemberUnder(model, dim, member(model, dim, "UDM_P1", false));
        assertTrue(free.getEnableStates().get("isseq"));

        // Once a sequenced member is stored in the same model, isseq is disabled on the next form
        // opened, even though that form is anchored on a different member.
        member(model, dim, "UDM_S1", true);
        BaseView taken = newMemberUnder(model, dim, member(model, dim, "UDM_P2", false));
        assertFalse(taken.getEnableStates().get("isseq"));
        // Forcing isseq on anyway is reverted to false by the form, which shows the
        // one-sequenced-member-per-model tip.
        Host.setValue(taken, "isseq", true, -1);
        assertEquals(false, taken.getModel().getValue("isseq"));
        assertTrue(taken.drainShown().contains("tip: 一个体系只允许一个自定义成员开启序号。"));
    }

    @Test
    void anEnumerationTypeNeedsEnumItemsOfTheDimensionAndTakesTheFirst() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "UDM_M2");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "UD2", "membermodel", TREE);
        BaseView view = newMemberUnder(model, dim, member(model, dim, "UDM_P3", false));
        // Setting "2" first gives a known prior value, so the refused switch to "6" can be seen as
        // a return to "2".
        Host.setValue(view, "datatype", "2", -1);
        // The dimension has no enum items yet, so "6" is refused with the tip asking to maintain
        // enumerations first.
        Host.setValue(view, "datatype", "6", -1);
        assertEquals("2", view.getModel().getValue("datatype"));
        assertTrue(view.drainShown().contains("tip: 当前维度不存在任何枚举，请先维护枚举。"));

        // The enum items are stored after the form is already open; the next switch to "6" still
        // finds them, so the lookup happens when the value changes.
        DynamicObject high = Fixtures.save("bcm_enumitem", "dimension", dim, "name", "High");
        Fixtures.save("bcm_enumitem", "dimension", dim, "name", "Low");
        Host.setValue(view, "datatype", "6", -1);
        assertEquals("6", view.getModel().getValue("datatype"));
        // One combo item per enum item of the dimension: High and Low give 2.
        List<ComboItem> items = (List<ComboItem>) ((ComboEdit) view.getControl("value")).getClientState().get("comboItems");
        assertEquals(2, items.size());
        // The first offered value "1" is selected, and enumitem points at High, the first item
        // stored.
        assertEquals("1", view.getModel().getValue("value"));
        assertEquals(high.getPkValue(), ((DynamicObject) view.getModel().getValue("enumitem")).getPkValue());
    }

    /** A sequenced member opened for edit shows the sequence number it was saved with, not its child count. */
    @Test
    void aSequencedMemberOpenedForEditKeepsItsSavedSequenceNumber() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "UDM_M3");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "UD3", "membermodel", TREE);
        DynamicObject seq = Fixtures.save(TREE, "model", model, "dimension", dim, "number", "UDM_S3", "name", "UDM_S3", "longnumber", "UDM_S3",
                "level", 1, "isleaf", true, "storagetype", "2", "datatype", "1", "issysmember", 0, "isseq", true, "cusseq", 7);
        newMemberUnder(model, dim, seq); // registers the member form
        BaseShowParameter p = (BaseShowParameter) Host.showParameter(TREE);
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(seq.getPkValue());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        // The stored member has no children, so 7 can only come from its saved cusseq.
        assertEquals(7, view.getModel().getValue("cusseq"));
    }
}
