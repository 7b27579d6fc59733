/*
 * Checks the dimension sync page on a fresh model with an account root and two child members.
 * Choosing the model fills the page's entry grid with the members missing in the cube. Syncing a
 * ticked row removes that member from the grid. unsynced reads the grid's member numbers in row
 * order.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class DimMemberSycnPluginTest {
    private static List<String> unsynced(BaseView view) {
        // Maps each grid row to its relationmembernum value, keeping row order, so the lists below
        // can be compared as sequences.
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("relationmembernum")).collect(Collectors.toList());
    }

    /** The dimension sync page (bcm_sycndimensionmember) lists the model's members missing in its cube; a ticked one is synced and leaves the list. */
    @Test
    void membersMissingInTheCubeAreListedAndATickedOneIsSynced() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix makes the model number differ on every run.
        DynamicObject model = Fixtures.save("bcm_model", "number", "DMS_M" + System.nanoTime(), "shownumber", "DMS_M", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "issysdimension", true,
                "membermodel", "bcm_accountmembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "Account", "name", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        for (String number : new String[] {"DMS_A1", "DMS_A2"}) {
            Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", number, "name", number, "parent", root,
                    "longnumber", "Account!" + number, "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2", "aggoprt", "1");
        }
        BaseView view = Host.open("bcm_sycndimensionmember");
        // The grid is only read after the model is set on the page.
        Host.setValue(view, "model", model.getPkValue(), -1);
        List<String> before = unsynced(view);
        // The root is listed too, in row order root, DMS_A1, DMS_A2.
        assertEquals(java.util.Arrays.asList("Account", "DMS_A1", "DMS_A2"), before);
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {1});
        Host.itemClick(view, "toolbarap", "bar_sycn");
        // After the sync DMS_A1 is gone and the remaining rows keep their order.
        assertEquals(java.util.Arrays.asList("Account", "DMS_A2"), unsynced(view));
    }
}
