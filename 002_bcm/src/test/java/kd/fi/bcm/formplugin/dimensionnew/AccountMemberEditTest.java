/*
 * Tests the account member edit form. The first test registers its own form spec, stores an
 * ExchangeRate parent with two children, and opens new-member forms through addUnder, once under
 * the parent and once beside a child. Both forms must propose the same next rate number. The
 * second test loads the full registry and opens a stored account for edit, to see how the data
 * type switches the exchange field's enabled state.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class AccountMemberEditTest {
    static final String TREE = "bcm_accountmembertree";

    /**
     * Opens the member form in add-new mode anchored on an existing member; actionName decides
     * whether the new member goes under the anchor (baritemaddsub) or beside it (baritemaddlevel),
     * as the two calls in the first test use them.
     */
    private static BaseView addUnder(DynamicObject model, DynamicObject dim, DynamicObject anchor, String action) {
        BaseShowParameter p = (BaseShowParameter) Host.showParameter(TREE);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("id", anchor.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        p.setCustomParam("actionName", action);
        return Host.open(p, Fixtures.openParent());
    }

    @Test
    void aNewAccountUnderExchangeRateGetsTheNextUserDefinedRateNumberAndName() {
        // The form is built from this spec alone, so only the listed controls, fields and the save
        // operation exist on it.
        FormSpec spec = new FormSpec(TREE).setKind("base").addPlugin(AccountMemberEdit.class.getName())
                .addControl("value", ComboEdit.class.getName()).addControl("losscarryto", BasedataEdit.class.getName())
                .addControl("number", Control.class.getName()).addOperation("save", "save");
        // These are all plain text fields, so codes such as datatype are stored and read back as
        // strings, which is why "5" is compared as a string.
        for (String f : new String[] {"number", "name", "storagetype", "aggoprt", "exchange", "accounttype", "datatype",
                "drcrdirect", "isparticipmerge", "longnumber"}) {
            spec.addField(f, "text");
        }
        spec.addField("model", "basedata:bcm_model").addField("dimension", "basedata:bcm_dimension").addField("parent", "basedata:" + TREE)
                .addField("level", "integer").addField("isleaf", "boolean").addField("dseq", "integer").addField("accountuse", "integer")
                .addField("value", "combo").addField("enumitem", "basedata:bcm_enumitem").addField("accountpart", "basedata:bcm_structofaccountp");
        Host.register(spec);
        DynamicObject model = Fixtures.save("bcm_model", "number", "AME_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "membermodel", TREE);
        DynamicObject rate = Fixtures.save(TREE, "model", model, "dimension", dim, "number", "ExchangeRate", "name", "Rates",
                "longnumber", "ExchangeRate", "level", 1, "isleaf", false, "storagetype", "2", "aggoprt", "1", "accounttype", "7",
                "drcrdirect", "1", "datatype", "5", "exchange", "4", "isparticipmerge", false);
        // Shared key/value pairs for both stored children under the rate parent; with appends each
        // child's own number and name.
        Object[] member = {"model", model, "dimension", dim, "parent", rate, "level", 2, "isleaf", true, "storagetype", "2",
                "aggoprt", "1", "accounttype", "7", "drcrdirect", "1", "datatype", "5", "exchange", "4", "isparticipmerge", false};
        // The preset child has no numeric suffix, and it is the anchor used for the sibling case
        // below.
        DynamicObject preset = Fixtures.save(TREE, with(member, "number", "UserdefinedRate", "name", "Preset"));
        // The proposed number follows this stored suffix: UserdefinedRate7 leads to
        // UserdefinedRate8.
        Fixtures.save(TREE, with(member, "number", "UserdefinedRate7", "name", "R7"));

        BaseView child = addUnder(model, dim, rate, "baritemaddsub");
        // The proposed name carries the same suffix 8 as the number.
        assertEquals("UserdefinedRate8", child.getModel().getValue("number"));
        assertEquals("自定义汇率8", child.getModel().getValue("name"));
        assertEquals(4, child.getModel().getValue("accountuse"));
        // The proposed number is locked, so the user cannot change it on the form.
        assertFalse(child.getEnableStates().get("number"));

        // Anchoring on the preset child with baritemaddlevel puts the new member under the same
        // rate parent, so it gets the same proposal, 8, and the data type matches the stored
        // members' "5".
        BaseView sibling = addUnder(model, dim, preset, "baritemaddlevel");
        assertEquals("UserdefinedRate8", sibling.getModel().getValue("number"));
        assertEquals("5", sibling.getModel().getValue("datatype"));
    }

    /** A stored account switched to text and back to an amount may have its exchange method edited again. */
    @Test
    void exchangeIsEditableAgainWhenAStoredAccountReturnsFromTextToAnAmount() throws Exception {
        // Unlike the first test, this one uses the form from the loaded registry and opens it by
        // the id AccountMemberEdit.
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "AMX_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "membermodel", TREE);
        DynamicObject cash = Fixtures.save(TREE, "model", model, "dimension", dim, "number", "AMX_A1", "name", "Cash", "longnumber", "AMX_A1",
                "level", 1, "isleaf", true, "storagetype", "2", "aggoprt", "1", "accounttype", "1", "drcrdirect", "1", "datatype", "1", "exchange", "1");
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("AccountMemberEdit");
        p.setStatus(OperationStatus.EDIT);
        p.setPkId(cash.getPkValue());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        // Switching a stored amount account to data type "3" disables exchange; switching back to
        // "1" must enable it again.
        Host.setValue(view, "datatype", "3", -1);
        assertFalse(view.getEnableStates().get("exchange"));
        Host.setValue(view, "datatype", "1", -1);
        assertTrue(view.getEnableStates().get("exchange"));
    }

    /**
     * Builds a new array with base first and more after it, leaving both inputs untouched, so
     * member can be reused for each child.
     */
    private static Object[] with(Object[] base, Object... more) {
        Object[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }
}
