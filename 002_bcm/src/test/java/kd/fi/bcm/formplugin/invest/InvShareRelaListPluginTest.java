/*
 * Drives the investment share relation list form through the in-process host and checks two
 * behaviours. First, the toolbar item bar_invdebug copies the enabled preset change types (saved
 * under model 0) into a model that has none of its own. Second, the org tree is built from entity
 * members, and clicking a node filters the bill list. Each test saves the user's last model choice
 * for the CM application, clears the thread cache and only then opens the list, because the list
 * opens on that stored choice. The changeTypes helper reads back a model's change-type numbers so
 * the effect of the upgrade can be compared.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class InvShareRelaListPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        // Loads the form registry once for the class; Host.open resolves form names such as
        // InvShareRelaListPlugin through it.
        Fixtures.loadRegistry();
    }

    /**
     * Queries bcm_invchangetype for rows whose model equals the given model's id and returns their
     * number values ordered by number; an empty list means the model holds no change types.
     */
    private static List<String> changeTypes(DynamicObject model) {
        return QueryServiceHelper.query("bcm_invchangetype", "number", new QFilter("model", "=", model.getLong("id")).toArray(), "number")
                .stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void theUpgradeButtonGivesModelsWithoutChangeTypesTheEnabledPresetsAndLeavesOthersAlone() {
        // Presets are stored under model id 0: two enabled and one disabled, so the upgrade can be
        // checked to copy only the enabled ones.
        Fixtures.save("bcm_invchangetype", "model", 0L, "number", "ISR_ADD", "name", "Add", "enable", "1");
        Fixtures.save("bcm_invchangetype", "model", 0L, "number", "ISR_SUB", "name", "Sub", "enable", "1");
        Fixtures.save("bcm_invchangetype", "model", 0L, "number", "ISR_OLD", "name", "Old", "enable", "0");
        DynamicObject bare = Fixtures.save("bcm_model", "number", "ISR_M1", "name", "ISR_M1", "reporttype", "1");
        // bare has no change types, while own already holds ISR_MINE and is expected to come
        // through the upgrade unchanged.
        DynamicObject own = Fixtures.save("bcm_model", "number", "ISR_M2", "name", "ISR_M2");
        Fixtures.save("bcm_invchangetype", "model", own.getLong("id"), "number", "ISR_MINE", "name", "Mine", "enable", "1");
        // The list opens on the user's last model of the application.
        UserSelectModel lastChoice = new UserSelectModel();
        lastChoice.setModel(bare.getString("id"));
        lastChoice.setOnlyModel(true);
        lastChoice.setApplication(ApplicationTypeEnum.CM);
        lastChoice.setModifier(String.valueOf(RequestContext.get().getCurrUserId()));
        UserSelectServiceHelper.saveUserSelect(lastChoice);
        // The user's choice is cached per thread; a choice read earlier on this thread must not stand in for this one.
        ThreadCache.clear();
        BaseView list = Host.open("InvShareRelaListPlugin");

        // After the click, bare must hold both enabled presets and not ISR_OLD, and own must still
        // hold exactly one row, so any copy into own breaks the last assertion.
        Host.itemClick(list, "toolbarap", "bar_invdebug");

        List<String> upgraded = changeTypes(bare);
        assertTrue(upgraded.contains("ISR_ADD") && upgraded.contains("ISR_SUB"), upgraded.toString());
        assertFalse(upgraded.contains("ISR_OLD"), upgraded.toString());
        assertEquals(Collections.singletonList("ISR_MINE"), changeTypes(own));
    }

    @Test
    void theOrgTreeIsBuiltFromTheMembersParentsAndAClickedShareholderListsItsRelations() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "ISR_M3", "name", "ISR_M3", "reporttype", "1");
        // Builds a three-level member chain root, group, sub with rising level and dseq; the
        // tree's text is expected to contain group's id followed by its number ISR_G.
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "number", "Entity", "name", "Entity", "level", 1, "dseq", 1);
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "number", "ISR_G", "name", "Group", "parent", root, "level", 2, "dseq", 2);
        DynamicObject sub = Fixtures.save("bcm_entitymembertree", "model", model, "number", "ISR_S", "name", "Sub", "parent", group, "level", 3, "dseq", 3, "isleaf", true);
        // The two relations point opposite ways; only the one with group as shareholder is
        // asserted to be listed after clicking group, and the reverse one is not checked either
        // way.
        DynamicObject relation = Fixtures.save("bcm_invsharerela", "model", model, "shareholder", group, "investeecompany", sub);
        Fixtures.save("bcm_invsharerela", "model", model, "shareholder", sub, "investeecompany", group);
        UserSelectModel lastChoice = new UserSelectModel();
        lastChoice.setModel(model.getString("id"));
        lastChoice.setOnlyModel(true);
        lastChoice.setApplication(ApplicationTypeEnum.CM);
        lastChoice.setModifier(String.valueOf(RequestContext.get().getCurrUserId()));
        UserSelectServiceHelper.saveUserSelect(lastChoice);
        ThreadCache.clear();
        BaseView list = Host.open("InvShareRelaListPlugin");

        TreeView tree = list.getControl("tree_org");
        assertTrue(tree.toString().contains(group.getPkValue() + " ISR_G"), tree.toString());
        // Clicking group's node, identified by its primary key as a string, is expected to reload
        // the bill list with that shareholder's relations.
        tree.fireTreeNodeClick(null, group.getPkValue().toString());

        BillList rows = list.getControl("billlistap");
        // Collects the primary keys of the rows currently loaded in the list.
        List<Object> shown = rows.getCurrentListAllRowCollection().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
        assertTrue(shown.contains(relation.getPkValue()), shown.toString());
    }
}
