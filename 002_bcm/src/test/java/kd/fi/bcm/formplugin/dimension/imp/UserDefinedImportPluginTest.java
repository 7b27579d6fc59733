/*
 * Drives the system import page for user-defined dimension members end to end. Each test builds a
 * model, a user-defined dimension and that dimension's root member, then opens the page through
 * openImport. The first test picks a customer row in the bill list, targets the root in the right
 * tree, moves the row with btngo and confirms. It then queries the member store for the new child.
 * The second test clicks the select-all label and reads the left tree's checked node ids.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class UserDefinedImportPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        // Runs once before any test in the class, so every form opened below can be resolved from
        // the loaded registry; JUnit requires this method to be static.
        Fixtures.loadRegistry();
    }

    /** The system import into the model's user-defined dimension, its source switched to the customers (2). */
    private static BaseView openImport(DynamicObject model, DynamicObject dim) {
        FormShowParameter p = Host.showParameter("bcm_import_userdefinedmem");
        p.setAppId("cm");
        // The page reads the model and dimension from these custom parameters, each given as its
        // primary key in string form.
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        // The source is switched on the view Host.open returned, so the switch is applied to the
        // page that is already open.
        Host.setValue(view, "source", "2", -1);
        return view;
    }

    /** System import into a user-defined dimension (bcm_import_userdefinedmem): a customer moved under the root is saved there on confirm. */
    @Test
    void aCustomerMovedUnderTheRootIsSavedThereOnConfirm() throws Exception {
        DynamicObject model = Fixtures.save("bcm_model", "number", "UDI_M", "shownumber", "UDI_M", "reporttype", "3");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "UD1", "name", "Product", "issysdimension", false,
                "membermodel", "bcm_userdefinedmembertree", "dseq", 6);
        DynamicObject root = Fixtures.save("bcm_userdefinedmembertree", "model", model, "dimension", dim, "number", "UD1", "name", "Product",
                "longnumber", "UD1", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2", "aggoprt", "+", "datatype", "1");
        DynamicObject customer = Fixtures.save("bd_customer", "number", "UDI_CUS01", "name", "Acme Ltd", "status", "C", "enable", "1");
        BaseView view = openImport(model, dim);
        BillList list = view.getControl("billlistap");
        // Walks the list's current rows until one carries the customer's primary key; there is no
        // bound, so an absent customer ends the test with an exception from get rather than a
        // failed assertion.
        int row = 0;
        while (!customer.getPkValue().equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
            row++;
        }
        // A one-element index array selects just the customer's row.
        list.fireRowClick(new int[] {row});
        ((TreeView) view.getControl("treeright")).fireTreeNodeClick(null, root.getString("id"));
        // The order matters: btngo moves the selected row under the tree node clicked above, and
        // only then does the confirm save what was moved.
        Host.click(view, "btngo");
        Host.click(view, "baritemconfirm");
        // All three filters must hold at once: same model, the customer's number, and the root as
        // parent.
        assertTrue(QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[] {new QFilter("model", "=", model.getPkValue()),
                new QFilter("number", "=", "UDI_CUS01"), new QFilter("parent", "=", root.getPkValue())}));
    }

    /** The left tree's "select all" label (allchoose) on the user-defined import page ticks the tree's root. */
    @Test
    void selectAllTicksTheLeftTreesRoot() throws Exception {
        DynamicObject model = Fixtures.save("bcm_model", "number", "UDL_M", "shownumber", "UDL_M", "reporttype", "3");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "UD1", "name", "Product", "issysdimension", false,
                "membermodel", "bcm_userdefinedmembertree", "dseq", 6);
        Fixtures.save("bcm_userdefinedmembertree", "model", model, "dimension", dim, "number", "UD1", "name", "Product",
                "longnumber", "UD1", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2", "aggoprt", "+", "datatype", "1");
        BaseView view = openImport(model, dim);
        Host.click(view, "allchoose");
        // The node id "0" is the one this check treats as the left tree's root.
        assertTrue(((TreeView) view.getControl("treeleft")).getTreeState().getCheckedNodeIds().contains("0"));
    }
}
