/*
 * Checks that the integration scheme list and the RPA task list list their entities when opened
 * the way their openers open them. The scheme list gets a model filter and a modelid custom param
 * and must show both of that model's schemes. The RPA task list is opened from a plain form show
 * parameter that names its bill form through a billFormId custom param and carries the model and
 * scheme ids. Row ids are compared as sets, so order does not matter.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.Fixtures;

/** The integration scheme list and the RPA task list, opened as their openers open them, list their entities. */
class SchemeListsOpenedByIdTest {
    /**
     * Loads the form registry once, before any test opens a form by plugin name.
     */
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Collects primary keys into a set, because these tests check which rows appear, not their
     * order.
     */
    private static Set<Long> rows(ListView list) {
        return list.getBillList().getCurrentListAllRowCollection().stream()
                .map(row -> Long.valueOf(String.valueOf(row.getPrimaryKeyValue()))).collect(Collectors.toSet());
    }

    @Test
    void theSchemeListOpenedWithItsModelShowsTheModelsSchemes() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "SLO_M", "name", "SLO model");
        long gl = Fixtures.save("bcm_isscheme", "model", model, "number", "SLO_GL", "name", "GL").getLong("id");
        long added = Fixtures.save("bcm_isscheme", "model", model, "number", "SLO_NEW", "name", "Ledger import").getLong("id");
        ListShowParameter p = (ListShowParameter) Host.showParameter("ISSchemeListSelfPlugin");
        // Sets both the model filter and the modelid custom param, as the opener does.
        p.getListFilterParameter().setFilter(new QFilter("model", "=", model.getLong("id")));
        p.setCustomParam("modelid", model.getLong("id"));
        ListView list = (ListView) Host.open(p, null);
        assertEquals(new HashSet<>(Arrays.asList(gl, added)), rows(list));
    }

    @Test
    void theRpaTaskListOpenedFromTheReportListShowsTheModelsTasks() {
        long model = Fixtures.save("bcm_model", "number", "SLO_RM").getLong("id");
        DynamicObject scheme = Fixtures.save("bcm_isrpascheme", "model", model, "number", "SLO_RPA");
        // The model is stored under the field key modeid as it stands in the entity.
        long task = Fixtures.save("bcm_rpaschemetask", "rpascheme", scheme, "modeid", model, "number", "SLO_TK").getLong("id");
        // A plain FormShowParameter is used, not a ListShowParameter, yet Host.open must still
        // return a ListView.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bcm_rpaschemetasklist");
        // The bill form id is passed only as a custom param, the way the report list passes it.
        p.setCustomParam("billFormId", "bcm_rpaschemetasklist");
        p.setCustomParam("model", String.valueOf(model));
        p.setCustomParam("schemeid", scheme.getString("id"));
        ListView list = (ListView) Host.open(p, null);
        assertEquals(new HashSet<>(Arrays.asList(task)), rows(list));
    }
}
