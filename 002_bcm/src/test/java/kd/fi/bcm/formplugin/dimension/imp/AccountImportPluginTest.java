/*
 * Opens the AccountImportPlugin form for a model's account dimension, chooses an organisation and
 * a book type, moves every offered account right and confirms. It then checks that the form closed
 * and that the model's level-2 account members are exactly the one imported account, placed under
 * the Account root. The fixtures link the organisation and book type, through an account book, to
 * a chart holding one account, AIP_1001.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class AccountImportPluginTest {
    @Test
    void theOrgsChartOfAccountsMovedRightIsSavedUnderTheAccountRootOnConfirm() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "AIP_M", "shownumber", "AIP_M", "name", "Import model");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "issysdimension", true,
                "membermodel", "bcm_accountmembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "Account", "name", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        DynamicObject org = Fixtures.save("bos_org", "number", "AIP_ORG", "name", "Head office");
        DynamicObject bookType = Fixtures.save("bd_accountbookstype", "number", "AIP_BT", "name", "Main book");
        DynamicObject chart = Fixtures.save("bd_accounttable", "number", "AIP_AT", "name", "Chart");
        // The account book ties the organisation and the book type to the chart's id; the account
        // view below is saved into the same chart.
        Fixtures.save("gl_accountbook", "org", org, "bookstype", bookType, "accounttable", chart.getLong("id"), "periodType", 1);
        Fixtures.save("bd_accountview", "number", "AIP_1001", "name", "Cash on hand", "accounttable", chart.getLong("id"), "dc", 1, "createorg", org);
        FormShowParameter p = Host.showParameter("AccountImportPlugin");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        BaseView view = Host.open(p, Fixtures.openParent());
        // Row index -1 sets the header fields, not an entry row.
        Host.setValue(view, "orgunit", org.getPkValue(), -1);
        Host.setValue(view, "accounttype", bookType.getPkValue(), -1);

        // All accounts are moved right before the confirm; the confirm is expected to save them
        // and close the form.
        Host.click(view, "btnallgo");
        Host.click(view, "baritemconfirm");

        assertTrue(view.isClosed());
        // Each level-2 member becomes "number name isUnderRoot", so the expected "AIP_1001 Cash on
        // hand true" means one member whose parent id is the root's id.
        List<String> imported = QueryServiceHelper.query("bcm_accountmembertree", "number,name,parent",
                new QFilter("model", "=", model.getPkValue()).and("level", "=", 2).toArray()).stream()
                .map(x -> x.getString("number") + " " + x.getString("name") + " " + (x.getLong("parent") == root.getLong("id")))
                .collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("AIP_1001 Cash on hand true"), imported);
    }
}
