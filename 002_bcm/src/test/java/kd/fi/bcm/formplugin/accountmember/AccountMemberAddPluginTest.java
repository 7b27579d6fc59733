/*
 * Checks how AccountMemberAddPlugin handles a new account member added under an existing one. The
 * test registers a base form with the controls and fields the plugin touches, then stores a model,
 * an account dimension, a parent member and two account tables with their accounts. It opens the
 * form in add-new mode as a child of the Fixtures parent form and drives it by setting field
 * values. It checks that the account type sets the data source, that a formula of account numbers
 * is tidied and shown as names from the chosen table, that changing the table clears the formula,
 * and that saving without a parent name is refused.
 */
package kd.fi.bcm.formplugin.accountmember;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class AccountMemberAddPluginTest {
    static final String TREE = "bcm_accountmembertree";

    @Test
    void theFormulaShowsAccountNamesOfTheChosenTableAndSavingNeedsAParentName() {
        // The form is registered by hand rather than from the registry, so every control and field
        // the plugin reads or writes must be declared here.
        FormSpec spec = new FormSpec(TREE).setKind("base").addPlugin(AccountMemberAddPlugin.class.getName())
                .addControl("basedatafield", BasedataEdit.class.getName()).addControl("permclass", BasedataEdit.class.getName())
                .addControl("losscarryto", BasedataEdit.class.getName()).addControl("changetab", Tab.class.getName())
                .addControl("orgchangetoolbarap", Toolbar.class.getName())
                .addOperation("save", "save");
        // These four are both combo controls and combo fields, so a value set on them goes through
        // the combo path.
        for (String c : new String[] {"accounttype", "exchange", "entryrate", "value"}) {
            spec.addControl(c, ComboEdit.class.getName()).addField(c, "combo");
        }
        for (String f : new String[] {"number", "name", "storagetype", "aggoprt", "datatype", "drcrdirect", "longnumber",
                "parentname", "acctformula", "acctformulatxt", "dataresource"}) {
            spec.addField(f, "text");
        }
        // bizchangerds is an entry with a date column, which gives the form an entry entity
        // besides its header fields.
        spec.addField("model", "basedata:bcm_model").addField("dimension", "basedata:bcm_dimension").addField("parent", "basedata:" + TREE)
                .addField("level", "integer").addField("isleaf", "boolean").addField("dseq", "integer").addField("isparticipmerge", "boolean")
                .addField("accttableid", "basedata:bd_accounttable").addField("enumitem", "basedata:bcm_enumitem")
                .addField("accountpart", "basedata:bcm_structofaccountp").addEntryField("bizchangerds", "bizeffdate", "date");
        Host.register(spec);
        DynamicObject model = Fixtures.save("bcm_model", "number", "AMA_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "membermodel", TREE);
        // This stored member is passed as "id" below, so the new member is opened as a child of
        // AMA_ASSETS.
        DynamicObject assets = Fixtures.save(TREE, "model", model, "dimension", dim, "number", "AMA_ASSETS", "name", "Assets",
                "longnumber", "AMA_ASSETS", "level", 1, "isleaf", true, "storagetype", "2", "aggoprt", "1", "accounttype", "1",
                "drcrdirect", "1", "datatype", "1", "exchange", "1", "isparticipmerge", true);
        DynamicObject table = Fixtures.save("bd_accounttable", "number", "AMA_T");
        DynamicObject other = Fixtures.save("bd_accounttable", "number", "AMA_T2");
        // Number 1002 is stored under both tables with different names, so the name shown for it
        // must come from the table picked in accttableid.
        Fixtures.save("bd_accountview", "number", "1001", "name", "Cash", "accounttable", table);
        Fixtures.save("bd_accountview", "number", "1002", "name", "Bank", "accounttable", table);
        Fixtures.save("bd_accountview", "number", "1002", "name", "Bank elsewhere", "accounttable", other);
        BaseShowParameter p = (BaseShowParameter) Host.showParameter(TREE);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("id", assets.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        // With these four custom parameters the form opens with its model, dimension and parent
        // member known before any value is set.
        p.setCustomParam("actionName", "baritemaddsub");
        BaseView view = Host.open(p, Fixtures.openParent());

        // Account type 7 sets dataresource to "1", and setting type 1 afterwards sets it back to
        // "0".
        Host.setValue(view, "accounttype", "7", -1);
        assertEquals("1", view.getModel().getValue("dataresource"));
        Host.setValue(view, "accounttype", "1", -1);
        assertEquals("0", view.getModel().getValue("dataresource"));
        Host.setValue(view, "accttableid", table.getPkValue(), -1);
        // The spaces inside "[ 1001 ]" are dropped from the stored formula, 1001 and 1002 become
        // Cash and Bank in the text, and 9999, which is in no table, stays as a number.
        Host.setValue(view, "acctformula", "[ 1001 ]+[1002]-[9999]", -1);
        assertEquals("[Cash]+[Bank]-[9999]", view.getModel().getValue("acctformulatxt"));
        assertEquals("[1001]+[1002]-[9999]", view.getModel().getValue("acctformula"));
        // Switching to the other table empties the formula, even though 1002 also exists there.
        Host.setValue(view, "accttableid", other.getPkValue(), -1);
        assertEquals("", view.getModel().getValue("acctformula"));

        // Number and name are filled in but parentname never is, so save fails with the
        // empty-parent-name tip.
        Host.setValue(view, "number", "AMA_1", -1);
        Host.setValue(view, "name", "Cash and bank", -1);
        assertFalse(Host.invokeOperation(view, "save").isSuccess());
        assertTrue(view.drainShown().contains("tip: 父级名称不能为空。"));
    }
}
