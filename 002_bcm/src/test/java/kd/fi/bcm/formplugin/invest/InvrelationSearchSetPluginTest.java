/*
 * Checks the investment relation option form, which keeps one bcm_invrelationset per model. open
 * shows the form, sets the model field, which loads that model's setting or its defaults, and
 * drains the messages produced by that load. The test walks the save rules: at least one option
 * must be ticked, and a ticked custom relation needs a name. It then saves twice with different
 * options. Finally it checks that a single stored row holds the second choice and that reopening
 * restores it, with default names for the unused custom relations.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class InvrelationSearchSetPluginTest {
    static final String FORM = "InvrelationSearchSetPlugin";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static BaseView open(long model) {
        BaseView view = Host.open(FORM);
        // Setting model after opening triggers the load; the drain that follows discards anything
        // it showed so each later assertion sees only its own action's messages.
        Host.setValue(view, "model", model, -1);
        view.drainShown();
        return view;
    }

    @Test
    void theRelationOptionsNeedOneChoiceAndANamedCustomRelationAndReplaceTheModelsSetting() {
        long model = Fixtures.save("bcm_model", "number", "ISS_M" + System.nanoTime()).getLong("id");
        BaseView view = open(model);
        // A model with no saved setting starts with directeown off and a default name for custom
        // relation two.
        assertEquals(Boolean.FALSE, view.getModel().getValue("directeown"));
        assertEquals("自定义联合持股C2", view.getModel().getValue("defineeown2name"));

        Host.itemClick(view, "toolbarap", "btn_save");
        // Nothing is ticked yet, so the save is refused with the tip that at least one item must
        // be chosen.
        assertEquals(Collections.singletonList("tip: 不允许全空，至少需勾选1项"), view.drainShown());
        Host.setValue(view, "defineeown2", true, -1);
        // Ticking defineeown2 while blanking its name must be refused with the name-required tip.
        Host.setValue(view, "defineeown2name", "", -1);
        Host.itemClick(view, "toolbarap", "btn_save");
        assertEquals(Collections.singletonList("tip: 请填写名称。"), view.drainShown());

        Host.setValue(view, "defineeown2name", "Family", -1);
        Host.setValue(view, "directeown", true, -1);
        Host.itemClick(view, "toolbarap", "btn_save");
        assertEquals(Collections.singletonList("success: 保存成功。"), view.drainShown());
        // The second save changes the options for the same model; afterwards exactly one stored
        // row must exist, not two.
        Host.setValue(view, "directeown", false, -1);
        Host.setValue(view, "indireownsum", true, -1);
        Host.itemClick(view, "toolbarap", "btn_save");
        assertEquals(Collections.singletonList("success: 保存成功。"), view.drainShown());

        DynamicObject[] stored = BusinessDataServiceHelper.load("bcm_invrelationset", "directeown,indireownsum,invrelationdefine.name",
                new QFilter[] {new QFilter("model", "=", model)});
        assertEquals(1, stored.length);
        assertEquals(Arrays.asList(false, true), Arrays.asList(stored[0].getBoolean("directeown"), stored[0].getBoolean("indireownsum")));
        BaseView reopened = open(model);
        assertEquals(Boolean.TRUE, reopened.getModel().getValue("indireownsum"));
        assertEquals(Boolean.TRUE, reopened.getModel().getValue("defineeown2"));
        assertEquals(Boolean.FALSE, reopened.getModel().getValue("defineeown1"));
        // Only custom relation two keeps the user's name Family; relations one and three come back
        // with their default names.
        List<String> names = Arrays.asList("defineeown1name", "defineeown2name", "defineeown3name").stream()
                .map(k -> String.valueOf(reopened.getModel().getValue(k))).collect(Collectors.toList());
        assertEquals(Arrays.asList("自定义联合持股C1", "Family", "自定义联合持股C3"), names);
    }
}
