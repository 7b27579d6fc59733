/*
 * Opens the inner-trade report list form for a model the current user has just selected, and
 * checks two refusals. A model with no Currency dimension or default currency member only gets a
 * tip. A model that has them opens with itself preset in the "model" field and a tip about missing
 * organisation permission, and its submit toolbar item throws until the search condition is
 * complete. chosenModel stores both the model and the bcm_userselect row that points at it.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class IntrReportListPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        // The registry is loaded once for the class, before both chosenModel calls and the two
        // form openings.
        Fixtures.loadRegistry();
    }

    /**
     * Stores a model whose number gets a nanoTime suffix, so the two calls and repeated runs never
     * clash. It also stores a CM selection row for the current user, with a modifydate one
     * millisecond ahead, so each new selection is dated after the ones before it.
     */
    private static DynamicObject chosenModel(String number) {
        DynamicObject model = Fixtures.save("bcm_model", "number", number + System.nanoTime(), "reporttype", "1");
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        return model;
    }

    @Test
    void thePaperListRefusesAModelWithoutADefaultCurrencyAndAStatusChangeNeedsTheWholeSearchCondition() {
        // This model has no Currency dimension and no currency member, so opening the list shows
        // only the no-default-currency tip.
        chosenModel("IRL_M");
        BaseView noCurrency = Host.open("IntrReportListPlugin");
        assertEquals(Collections.singletonList("tip: 当前体系没有默认币, 请升级体系。"), noCurrency.drainShown());

        DynamicObject model = chosenModel("IRL_N");
        // A Currency dimension with one member, DC, is enough to get past the currency check for
        // this second model.
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Currency", "name", "Currency");
        Fixtures.save("bcm_currencymembertree", "model", model, "dimension", dim, "number", "DC", "name", "Default");
        BaseView view = Host.open("IntrReportListPlugin");
        assertEquals(Collections.singletonList("tip: 当前用户没有任何组织成员权限。"), view.drainShown());
        // The form still opens with the newest selection, IRL_N, in its model field, even though
        // it also showed the permission tip.
        assertEquals(model.getPkValue(), ((DynamicObject) view.getModel().getValue("model")).getPkValue());

        // The refusal comes back as a KDBizException out of itemClick, not as a shown message.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(view, "toolbarap", "baritemap_submit"));
        assertEquals("请补全搜索条件。", refused.getMessage());
    }
}
