/*
 * Tests the report-conversion dialog for one org. The model has a Currency dimension with CNY, USD
 * and EC, an entity tree Entity > RCP_G (USD) > RCP_A (CNY), and an auto-convert base formula. The
 * dialog therefore opens with the org currency CNY locked as the source and the parent's USD as
 * the target. OK is then tried with EC, with the source currency, with no currency and with the
 * target's process status submitted, and each attempt raises a KDBizException. Once that status is
 * changed, OK closes the dialog and returns the conversion path as pairs of currency id and
 * number.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.Fixtures;

class ReportConvertPluginTest {
    static final String FORM = "bcm_reportconvert";

    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    private static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /**
     * Reads the primary key of a base-data field, or null when the field is empty.
     */
    private static Object pk(BaseView view, String key) {
        DynamicObject v = (DynamicObject) view.getModel().getValue(key);
        return v == null ? null : v.getPkValue();
    }

    /**
     * Saves a leaf currency member of the model's Currency dimension.
     */
    private static DynamicObject currency(DynamicObject model, DynamicObject dim, String number) {
        return Fixtures.save("bcm_currencymembertree", "model", model, "dimension", dim, "number", number, "isleaf", true);
    }

    @Test
    void autoConvertLocksTheOrgCurrencyAndOkRefusesGenericOrSameCurrenciesBeforeReturningThePath() {
        DynamicObject m = Fixtures.save("bcm_model", "number", "RCP_M" + System.nanoTime());
        long model = m.getLong("id");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Currency", "membermodel",
                "bcm_currencymembertree");
        DynamicObject cny = currency(m, dim, "CNY");
        DynamicObject usd = currency(m, dim, "USD");
        DynamicObject ec = currency(m, dim, "EC");
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "number", "Entity", "level", 1);
        // The level-2 parent of the org carries USD, which the dialog shows as the default target
        // currency.
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "number", "RCP_G", "parent", root,
                "level", 2, "currency", usd);
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "RCP_A", "parent", group,
                "level", 3, "currency", cny, "isleaf", true);
        // A base formula for scenario 0 with isautoconvert true; with it in place the dialog opens
        // with the source field disabled.
        Fixtures.save("bcm_basecvtformula", "model", model, "scenario", 0L, "isautoconvert", true);
        DynamicObject scene = Fixtures.save("bcm_scenemembertree", "model", model, "number", "MRpt");
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M03");

        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("bcm_scenemembertree", id(scene));
        p.setCustomParam("bcm_fymembertree", id(year));
        p.setCustomParam("bcm_periodmembertree", id(period));
        p.setCustomParam("bcm_entitymembertree", id(org));
        BaseView parent = Fixtures.openParent();
        BaseView view = Fixtures.child(p, parent);
        assertEquals(cny.getPkValue(), pk(view, "curr1"));
        assertEquals(usd.getPkValue(), pk(view, "curr2"));
        // The source field curr1 is disabled and the third currency field curr3 is hidden.
        assertFalse(view.getEnableStates().get("curr1"));
        assertFalse(view.getVisibleStates().get("curr3"));

        // EC as the target is refused with the message asking for a specific currency.
        Host.setValue(view, "curr2", id(ec), -1);
        assertEquals("请选择具体币别", assertThrows(KDBizException.class, () -> Host.click(view, "btn_ok")).getMessage());
        // A target equal to the source CNY is refused because there would be nothing to convert.
        Host.setValue(view, "curr2", id(cny), -1);
        assertEquals("折算前后币别相同，不执行折算，如需折算，请检查并修改折算币别。",
                assertThrows(KDBizException.class, () -> Host.click(view, "btn_ok")).getMessage());
        // An empty target is refused as an unset currency.
        Host.setValue(view, "curr2", null, -1);
        assertEquals("存在未设置的币别。", assertThrows(KDBizException.class, () -> Host.click(view, "btn_ok")).getMessage());

        Host.setValue(view, "curr2", id(usd), -1);
        // A status record for RCP_A and USD in this scenario, year and period with flowstatus C
        // blocks the conversion.
        DynamicObject pcStatus = Fixtures.save("bcm_mergecontrolstatus", "model", model, "scenario", id(scene), "year", id(year),
                "period", id(period), "orgnumber", "RCP_A", "currencynumber", "USD", "flowstatus", "C");
        assertEquals("当前折算币在智能合并折算币别流程状态已提交，不允许折算。",
                assertThrows(KDBizException.class, () -> Host.click(view, "btn_ok")).getMessage());
        // Changing flowstatus to A and saving lifts the block, so the next OK succeeds.
        pcStatus.set("flowstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {pcStatus});
        Host.click(view, "btn_ok");
        assertTrue(view.isClosed());
        @SuppressWarnings("unchecked")
        List<Pair<Long, String>> path = (List<Pair<Long, String>>) Fixtures.parentOf(parent).returned;
        // Each pair is compared as id followed by number: first the source CNY, then the target
        // USD.
        assertEquals(Arrays.asList(id(cny) + "CNY", id(usd) + "USD"),
                Arrays.asList(path.get(0).p1 + path.get(0).p2, path.get(1).p1 + path.get(1).p2));
    }
}
