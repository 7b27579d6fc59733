package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class RptAdjustQueryEditPluginTest {
    private static DynamicObject row(DynamicObject plan, DynamicObject dim, Object member, String commonfield) {
        DynamicObject r = plan.getDynamicObjectCollection("commembentry").addNew();
        r.set("comdimension", dim);
        r.set("commembid", member);
        r.set("range", 10);
        r.set("pid", 0L);
        r.set("commonfield", commonfield);
        return r;
    }

    @SuppressWarnings("unchecked")
    @Test
    void aPlanKeepsItsCommonFieldPicksAsNumbersAndReopeningExpandsThemToTheirMembers() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject model = Fixtures.save("bcm_model", "number", "RAQ_M", "name", "Adjust model");
        Object[][] dims = {{"Scenario", "bcm_scenemembertree", 1}, {"Year", "bcm_fymembertree", 2}, {"Period", "bcm_periodmembertree", 3},
                {"Account", "bcm_accountmembertree", 4}};
        Map<String, DynamicObject> dim = new HashMap<>();
        Map<String, DynamicObject> member = new HashMap<>();
        for (Object[] d : dims) {
            dim.put((String) d[0], Fixtures.save("bcm_dimension", "model", model, "number", d[0], "name", d[0], "membermodel", d[1], "dseq", d[2]));
            member.put((String) d[0], Fixtures.save((String) d[1], "model", model, "number", d[0] + "1", "name", d[0] + " one",
                    "dimension", dim.get(d[0]), "isleaf", true));
        }
        long a1 = Fixtures.save("bcm_accountmembertree", "model", model, "number", "A1", "name", "Cash", "dimension", dim.get("Account")).getLong("id");
        long a1shared = Fixtures.save("bcm_accountmembertree", "model", model, "number", "A1", "name", "Cash", "dimension", dim.get("Account")).getLong("id");
        long a2 = Fixtures.save("bcm_accountmembertree", "model", model, "number", "A2", "name", "Bank", "dimension", dim.get("Account")).getLong("id");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustqueryplan");
        plan.set("model", model);
        plan.set("number", "P1");
        plan.set("name", "Plan one");
        for (String d : new String[] {"Scenario", "Year", "Period"}) {
            row(plan, dim.get(d), member.get(d).getLong("id"), null);
        }
        row(plan, dim.get("Account"), 0L, "A1;A2");
        SaveServiceHelper.save(new DynamicObject[] {plan});

        FormShowParameter p = Host.showParameter("RptAdjustQueryEditPlugin");
        p.setCustomParam("model", model.getLong("id"));
        p.setCustomParam("pageopentype", "EDIT");
        p.setCustomParam("pkId", plan.getLong("id"));
        BaseView view = Host.open(p, null);
        String account = "bcm_accountmembertree_account_4";

        assertEquals("Cash,Bank", view.getModel().getValue(account));
        Map<String, Set<Long>> picked = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(view.getPageCache().get("f7MapCacheKey"));
        assertEquals(new HashSet<>(Arrays.asList(a1, a1shared, a2)), picked.get(account));

        Host.itemClick(view, "toolbarap", "btn_save");
        List<BaseView> views = Host.views();
        BaseView base = views.get(views.size() - 1);
        Map<String, String> entered = new HashMap<>();
        entered.put("number", "P1");
        entered.put("name", "Plan one");
        base.returnDataToParent(entered);
        Host.close(base);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle("bcm_rptadjustqueryplan", "id,commembentry.commonfield,commembentry.commembid",
                new QFilter("number", "=", "P1").toArray());
        List<String> common = new ArrayList<>();
        for (DynamicObject r : saved.getDynamicObjectCollection("commembentry")) {
            if (r.getString("commonfield") != null && !r.getString("commonfield").isEmpty()) {
                common.add(r.getString("commonfield") + "@" + r.getLong("commembid"));
            }
        }
        assertEquals(4, saved.getDynamicObjectCollection("commembentry").size());
        assertEquals(Arrays.asList("A1;A2@0"), common);
    }
}
