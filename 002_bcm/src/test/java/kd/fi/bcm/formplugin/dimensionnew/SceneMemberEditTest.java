/*
 * Tests two member forms that add a member under a dimension root. openAddUnderRoot stores the
 * model, dimension and root, hands them back through the caller's three-slot array, and opens the
 * form in add-sub mode anchored on the root. The scenario test saves first without a name and
 * expects a tip, then adds the name and checks the stored member. The entity test checks the saved
 * member's model, dimension and parent ids.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class SceneMemberEditTest {
    @Test
    void aNewScenarioIsRefusedWithoutANameAndThenSavedAsAChildOfTheChosenMember() throws Exception {
        // Filled by openAddUnderRoot: index 0 the model, 1 the dimension, 2 the root.
        DynamicObject[] made = new DynamicObject[3];
        BaseView view = openAddUnderRoot("SceneMemberEdit", "bcm_scenemembertree", "Scenario", "SME", made);
        DynamicObject model = made[0];
        DynamicObject root = made[2];
        Host.setValue(view, "number", "SME_Budget", -1);
        // The save result is not checked here; the refusal shows as the tip asking for a name.
        Host.invokeOperation(view, "save");
        assertTrue(view.drainShown().contains("tip: 请输入名称"));

        Host.setValue(view, "name", "Budget plan", -1);
        // The second save runs on the same view, now with a name set.
        Host.invokeOperation(view, "save");

        // The query is keyed on model and number, so only this test's member can match.
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_scenemembertree", "name,parent,level,longnumber",
                new QFilter("model", "=", model.getPkValue()).and("number", "=", "SME_Budget").toArray());
        // One string checks three values at once: level 2 is the root's 1 plus one, and the long
        // number is the root's number, "!", then the new number.
        assertEquals("Budget plan 2 Scenario!SME_Budget", saved.getString("name") + " " + saved.getInt("level") + " " + saved.getString("longnumber"));
        assertEquals(root.getLong("id"), saved.getLong("parent"));
    }

    /** The Entity member page (bcm_entitymembertree, opened by the dimension list) saves a new organisation in its model and dimension. */
    @Test
    void aNewOrganisationAddedUnderAMemberIsSavedWithItsModelDimensionAndParent() throws Exception {
        DynamicObject[] made = new DynamicObject[3];
        // Here the form id and the tree are both bcm_entitymembertree, whereas the scenario test
        // opens the form SceneMemberEdit on its own tree.
        BaseView view = openAddUnderRoot("bcm_entitymembertree", "bcm_entitymembertree", "Entity", "EME", made);
        Host.setValue(view, "number", "EME_C1", -1);
        Host.setValue(view, "name", "Company", -1);
        Host.invokeOperation(view, "save");

        DynamicObject saved = QueryServiceHelper.queryOne("bcm_entitymembertree", "model,dimension,parent",
                new QFilter("number", "=", "EME_C1").toArray());
        // The ids are joined in model, dimension, parent order on both sides, so a mismatch shows
        // which id differs.
        assertEquals(made[0].getLong("id") + " " + made[1].getLong("id") + " " + made[2].getLong("id"),
                saved.getLong("model") + " " + saved.getLong("dimension") + " " + saved.getLong("parent"));
    }

    /** Opens the member page to add a member under the root of a new model's dimension; made holds model, dimension, root. */
    private static BaseView openAddUnderRoot(String formId, String tree, String dimNumber, String prefix, DynamicObject[] made) throws Exception {
        // Each test loads the registry through this call before it stores any fixtures.
        Fixtures.loadRegistry();
        made[0] = Fixtures.save("bcm_model", "number", prefix + "_M", "shownumber", prefix + "_M", "name", prefix + " model");
        made[1] = Fixtures.save("bcm_dimension", "model", made[0], "number", dimNumber, "name", dimNumber, "issysdimension", true,
                "membermodel", tree, "dseq", 2);
        // The root's number, name and long number all equal the dimension number, at level 1 and
        // marked non-leaf.
        made[2] = Fixtures.save(tree, "model", made[0], "dimension", made[1], "number", dimNumber, "name", dimNumber,
                "longnumber", dimNumber, "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        FormShowParameter p = Host.showParameter(formId);
        p.setCustomParam("KEY_MODEL_ID", made[0].getPkValue().toString());
        p.setCustomParam("dimensionId", made[1].getPkValue().toString());
        // The root's id is the anchor, and with baritemaddsub it becomes the new member's parent.
        p.setCustomParam("id", made[2].getPkValue().toString());
        p.setCustomParam("actionName", "baritemaddsub");
        return Host.open(p, Fixtures.openParent());
    }
}
