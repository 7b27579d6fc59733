/*
 * Checks the collection screen's plans dialog. The dialog lists only plans created by the current
 * user. OK writes the grid back as that user's plans: kept rows are updated in place, new rows
 * inserted and removed rows deleted, other users' plans are left alone, and the dialog closes
 * returning TRUE. OK also refuses a row with no name, a repeated name, or no organisation,
 * template catalog or template. Each refusal shows one error and stores nothing. me supplies the
 * creator id used for every plan.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DataScreenPlanPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static long me() {
        // The user id comes as text and is parsed, so it can be compared with the stored creator.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /** The collection screen's plans dialog, as the data collection list opens it with its model. */
    private static BaseView open(BaseView parent, long model) {
        FormShowParameter p = Host.showParameter("DataScreenPlanPlugin");
        p.setCustomParam("model", Collections.singletonMap("id", model));
        return Fixtures.child(p, parent);
    }

    @Test
    void okStoresTheGridAsTheUsersPlansAddingRenamingAndDroppingRemovedOnes() {
        long model = Fixtures.save("bcm_model", "number", "DSP_M" + System.nanoTime()).getLong("id");
        long org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "E01").getLong("id");
        long tpl = Fixtures.save("bcm_templateentity", "model", model, "number", "T01").getLong("id");
        // The ranges are stored as bracketed id text such as "[id]". The third plan is created by
        // me() + 1, so it belongs to another user and must not be listed or touched.
        DynamicObject kept = Fixtures.save("bcm_datacollectplan", "model", model, "planname", "A plan", "mulentity", "[" + org + "]", "creator", me());
        DynamicObject dropped = Fixtures.save("bcm_datacollectplan", "model", model, "planname", "B plan", "multemplate", "[" + tpl + "]", "creator", me());
        DynamicObject others = Fixtures.save("bcm_datacollectplan", "model", model, "planname", "C plan", "mulentity", "[" + org + "]", "creator", me() + 1);
        BaseView parent = Fixtures.openParent();
        BaseView view = open(parent, model);
        // Only the current user's two plans are listed, with "A plan" in row 0 and "B plan" in row
        // 1.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("A plan", view.getModel().getValue("planname", 0));

        Host.setValue(view, "planname", "A plan renamed", 0);
        // Deleting row 1 removes "B plan" from the grid, which OK turns into deleting its stored
        // row.
        view.getModel().deleteEntryRow("entryentity", 1);
        int row = view.getModel().createNewEntryRow("entryentity");
        Host.setValue(view, "planname", "New plan", row);
        // The template multi-select takes an Object array of ids and is stored as "[tpl]".
        Host.setValue(view, "template", new Object[] {tpl}, row);
        Host.click(view, "btn_ok");

        assertTrue(view.isClosed());
        assertEquals(Boolean.TRUE, Fixtures.parentOf(parent).returned);
        DynamicObjectCollection mine = QueryServiceHelper.query("bcm_datacollectplan", "id,planname,mulentity,multemplate",
                new QFilter("model", "=", model).and("creator", "=", me()).toArray(), "planname");
        assertEquals(2, mine.size());
        // The renamed plan keeps its id, so OK updated it instead of replacing it.
        assertEquals(kept.getLong("id"), mine.get(0).getLong("id"));
        assertEquals("A plan renamed", mine.get(0).getString("planname"));
        assertEquals("[" + org + "]", mine.get(0).getString("mulentity"));
        assertEquals("New plan", mine.get(1).getString("planname"));
        assertEquals("[" + tpl + "]", mine.get(1).getString("multemplate"));
        assertFalse(QueryServiceHelper.exists("bcm_datacollectplan", dropped.getLong("id")));
        assertTrue(QueryServiceHelper.exists("bcm_datacollectplan", others.getLong("id")));
    }

    @Test
    void okRefusesARowWithoutANameARepeatedNameOrNoRangeAndStoresNothing() {
        long model = Fixtures.save("bcm_model", "number", "DSP_N" + System.nanoTime()).getLong("id");
        long org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "E01").getLong("id");
        BaseView view = open(Fixtures.openParent(), model);
        int first = view.getModel().createNewEntryRow("entryentity");
        // The first row has an organisation range but no name, so only the empty-name error
        // appears.
        Host.setValue(view, "entity", new Object[] {org}, first);
        Host.click(view, "btn_ok");
        assertEquals(Collections.singletonList("error: 方案名称不能为空。"), view.drainShown());

        Host.setValue(view, "planname", "Same", first);
        int second = view.getModel().createNewEntryRow("entryentity");
        Host.setValue(view, "planname", "Same", second);
        Host.click(view, "btn_ok");
        // The repeated-name error starts with the clashing name itself.
        assertEquals(Collections.singletonList("error: Same方案名称重复。"), view.drainShown());

        // After the rename, the second row is unique but has no organisation, catalog or template.
        Host.setValue(view, "planname", "Other", second);
        Host.click(view, "btn_ok");
        assertEquals(Collections.singletonList("error: 组织、模板分类和模板不能全为空。"), view.drainShown());
        assertFalse(view.isClosed());
        // None of the three refused clicks stored a plan for this model.
        assertFalse(QueryServiceHelper.exists("bcm_datacollectplan", new QFilter("model", "=", model).toArray()));
    }
}
