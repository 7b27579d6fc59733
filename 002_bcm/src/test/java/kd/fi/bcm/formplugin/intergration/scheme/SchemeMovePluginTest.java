/*
 * Tests the move dialog that reassigns schemes selected in an opener list to another catalog. A
 * search moves focus among the catalogs whose names match. The up and down images step through the
 * matches, with a tip at each end. Confirm writes the focused catalog into the templatecatalog
 * field of every selected scheme and closes the dialog. The dialog is opened with the scheme list
 * as its parent, so the selection made there must come first.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class SchemeMovePluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void theSearchStepsThroughMatchingCatalogsAndConfirmMovesTheSelectedSchemeToTheFocusedOne() throws Exception {
        // Loads the registry again even though the BeforeAll hook has already loaded it.
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "SMV_M" + System.nanoTime()).getLong("id");
        // The root catalog has parent 0, and the three catalogs below it are its children.
        long root = save("bcm_schemecatalog", model, "ALL", "All schemes", 0L);
        save("bcm_schemecatalog", model, "LA", "Ledger A", root);
        // Only Ledger A and Ledger B match the search below; Reports does not, so there are two
        // matches.
        long ledgerB = save("bcm_schemecatalog", model, "LB", "Ledger B", root);
        save("bcm_schemecatalog", model, "RP", "Reports", root);
        DynamicObject scheme = Fixtures.save("bcm_isscheme", "model", model, "number", "SMV_S" + System.nanoTime(),
                "name", "Ledger import", "templatecatalog", root);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_list");
        lp.setBillFormId("bcm_isscheme");
        ListView list = (ListView) Host.open(lp, null);
        // The dialog reads the selected rows from this list, so the selection is made before the
        // dialog opens.
        list.getBillList().selectRows(new Object[] {scheme.getPkValue()});
        FormShowParameter p = Host.showParameter("SchemeMovePlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model));
        // Passing the list as parent links the dialog to the list whose selection it moves.
        BaseView view = Host.open(p, list);

        ((Search) view.getControl("searchap")).fireSearch("ledger");
        Host.click(view, "imageup");
        // Up from the first match shows the first-item tip and does not move.
        assertEquals(Collections.singletonList("tip: 当前选中的是第一条内容。"), view.drainShown());
        Host.click(view, "imagedown");
        Host.click(view, "imagedown");
        // The first down moves to Ledger B; the second finds no later match and shows the
        // last-item tip.
        assertEquals(Collections.singletonList("tip: 当前选中的是最后一条内容。"), view.drainShown());

        Host.click(view, "bar_confirm");
        assertTrue(view.isClosed());
        // The scheme now points at Ledger B, the match that had focus when confirm was clicked.
        assertEquals(ledgerB, QueryServiceHelper.queryOne("bcm_isscheme", "templatecatalog",
                new QFilter("id", "=", scheme.getPkValue()).toArray()).getLong("templatecatalog"));
    }

    /**
     * With two schemes selected, one confirm must move both to the focused catalog.
     */
    @Test
    void confirmMovesEverySelectedScheme() {
        long model = Fixtures.save("bcm_model", "number", "SMV_M" + System.nanoTime()).getLong("id");
        long root = save("bcm_schemecatalog", model, "ALL", "All schemes", 0L);
        long ledger = save("bcm_schemecatalog", model, "LA", "Ledger A", root);
        long first = Fixtures.save("bcm_isscheme", "model", model, "number", "SMV_A" + System.nanoTime(), "name", "GL import",
                "templatecatalog", root).getLong("id");
        long second = Fixtures.save("bcm_isscheme", "model", model, "number", "SMV_B" + System.nanoTime(), "name", "AR import",
                "templatecatalog", root).getLong("id");
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_list");
        lp.setBillFormId("bcm_isscheme");
        ListView list = (ListView) Host.open(lp, null);
        list.getBillList().selectRows(new Object[] {first, second});
        FormShowParameter p = Host.showParameter("SchemeMovePlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model));
        BaseView view = Host.open(p, list);

        ((Search) view.getControl("searchap")).fireSearch("ledger");
        // Confirms right after the search, so the target is the first match, Ledger A.
        Host.click(view, "bar_confirm");
        for (long scheme : new long[] {first, second}) {
            assertEquals(ledger, QueryServiceHelper.queryOne("bcm_isscheme", "templatecatalog",
                    new QFilter("id", "=", scheme).toArray()).getLong("templatecatalog"));
        }
    }

    /**
     * Saves a catalog row with the given model, number, name and parent, and returns its id.
     */
    private static long save(String entity, long model, String number, String name, long parent) {
        return Fixtures.save(entity, "model", model, "number", number, "name", name, "parent", parent).getLong("id");
    }
}
