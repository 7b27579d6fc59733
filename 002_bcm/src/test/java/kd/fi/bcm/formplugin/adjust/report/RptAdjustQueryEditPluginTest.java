package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class RptAdjustQueryEditPluginTest {
    private static DynamicObject model;

    /** Stores plan P1 of a new model: a member of each of scenario, year and period, and the account row (a common field) when given. */
    private static DynamicObject plan(String accountCommonField) throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        model = Fixtures.save("bcm_model", "number", "RAQ_M", "name", "Adjust model");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustqueryplan");
        plan.set("model", model);
        plan.set("number", "P1");
        plan.set("name", "Plan one");
        String[][] dims = {{"Scenario", "bcm_scenemembertree"}, {"Year", "bcm_fymembertree"}, {"Period", "bcm_periodmembertree"}, {"Account", "bcm_accountmembertree"}};
        for (int i = 0; i < dims.length; i++) {
            DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", dims[i][0], "name", dims[i][0], "membermodel", dims[i][1], "dseq", i + 1);
            if (i == 3 && accountCommonField == null) {
                break;
            }
            DynamicObject row = plan.getDynamicObjectCollection("commembentry").addNew();
            row.set("comdimension", dim);
            row.set("range", 10);
            row.set("pid", 0L);
            row.set("commembid", i < 3 ? Fixtures.save(dims[i][1], "model", model, "number", dims[i][0] + "1", "name", dims[i][0], "dimension", dim).getLong("id") : 0L);
            row.set("commonfield", i < 3 ? null : accountCommonField);
        }
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return plan;
    }

    private static BaseView open(DynamicObject plan) {
        FormShowParameter p = Host.showParameter("RptAdjustQueryEditPlugin");
        p.setCustomParam("model", model.getLong("id"));
        p.setCustomParam("pageopentype", "EDIT");
        p.setCustomParam("pkId", plan.getLong("id"));
        return Host.open(p, null);
    }

    /** Saves the plan again under its number and name (the base-information dialog), and returns its stored member rows. */
    private static List<String> save(BaseView view) {
        Host.itemClick(view, "toolbarap", "btn_base");
        BaseView base = Host.views().get(Host.views().size() - 1);
        Map<String, String> entered = new HashMap<>();
        entered.put("number", "P1");
        entered.put("name", "Plan one");
        base.returnDataToParent(entered);
        Host.close(base);
        DynamicObject[] saved = BusinessDataServiceHelper.load("bcm_rptadjustqueryplan", "id,commembentry.commonfield,commembentry.commembid",
                new QFilter[] {new QFilter("number", "=", "P1"), new QFilter("model", "=", model.getLong("id"))});
        assertEquals(1, saved.length);
        return saved[0].getDynamicObjectCollection("commembentry").stream()
                .map(r -> r.getString("commonfield") == null ? "member " + r.getLong("commembid") : r.getString("commonfield") + "@" + r.getLong("commembid"))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    @Test
    void aPlansCommonFieldPicksAreExpandedToEveryMemberOfTheirNumbersOnReopenAndKeptAsNumbersOnSave() throws Exception {
        // Numbers no other test stores: the picks are labelled by the first member of each number in the store.
        String n1 = "RAQ_A1_" + System.nanoTime();
        String n2 = "RAQ_A2_" + System.nanoTime();
        DynamicObject plan = plan(n1 + ";" + n2);
        long a1 = Fixtures.save("bcm_accountmembertree", "model", model, "number", n1, "name", "Cash").getLong("id");
        long a1shared = Fixtures.save("bcm_accountmembertree", "model", model, "number", n1, "name", "Cash").getLong("id");
        long a2 = Fixtures.save("bcm_accountmembertree", "model", model, "number", n2, "name", "Bank").getLong("id");
        Fixtures.save("bcm_accountmembertree", "model", 1L, "number", n2, "name", "Bank elsewhere");
        BaseView view = open(plan);

        assertEquals("Cash,Bank", view.getModel().getValue("bcm_accountmembertree_account_4"));
        Map<String, Set<Long>> picked = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(view.getPageCache().get("f7MapCacheKey"));
        assertEquals(new HashSet<>(Arrays.asList(a1, a1shared, a2)), picked.get("bcm_accountmembertree_account_4"));
        List<String> rows = save(view);
        assertEquals(n1 + ";" + n2 + "@0", rows.get(3));
        assertEquals(4, rows.size());
    }

    @Test
    void pickedCommonFieldsAreSavedJoinedInOneRowAndPickedMembersEachInTheirOwn() throws Exception {
        BaseView view = open(plan(null));
        long a3 = Fixtures.save("bcm_accountmembertree", "model", model, "number", "A3", "name", "Loans").getLong("id");
        DynamicObjectType type = new DynamicObjectType("f7row");
        for (String column : new String[] {"c0", "c1", "number", "name", "id", "scope", "pid"}) {
            type.registerProperty(column, String.class);
        }
        DynamicObjectCollection picks = new DynamicObjectCollection();
        for (String[] pick : new String[][] {{"A1", "Cash", "7"}, {"A3", "Loans", String.valueOf(a3)}, {"A2", "Bank", "8"}}) {
            DynamicObject row = new DynamicObject(type);
            row.set("number", pick[0]);
            row.set("name", pick[1]);
            row.set("id", pick[2]);
            row.set("scope", "10");
            row.set("pid", "");
            picks.add(row);
        }
        Host.click(view, "bcm_accountmembertree_account_4");
        BaseView f7 = Host.views().get(Host.views().size() - 1);
        assertEquals("bcm_multiplememberf7_adj", f7.getFormShowParameter().getFormId());
        f7.returnDataToParent(picks);
        Host.close(f7);

        List<String> rows = save(view);
        assertEquals(Arrays.asList("member " + a3, "A1;A2@0"), rows.subList(3, rows.size()));
    }

    @Test
    void theQueryFindsTheAdjustmentRowsOfEveryMemberOfThePlansCommonFields() throws Exception {
        DynamicObject plan = plan("A1");
        long a1 = Fixtures.save("bcm_accountmembertree", "model", model, "number", "A1", "name", "Cash").getLong("id");
        long a1shared = Fixtures.save("bcm_accountmembertree", "model", model, "number", "A1", "name", "Cash").getLong("id");
        long a2 = Fixtures.save("bcm_accountmembertree", "model", model, "number", "A2", "name", "Bank").getLong("id");
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("commembentry");
        long[] accounts = {a1, a1shared, a2};
        DynamicObject adjust = Fixtures.save("bcm_rptadjust", "model", model, "number", "ADJ-1");
        DynamicObject currency = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY");
        Object[] found = new Object[2];
        for (int i = 0; i < accounts.length; i++) {
            DynamicObject data = Fixtures.save("bcm_rptadjustdata", "model", model.getLong("id"), "scenario", rows.get(0).getLong("commembid"),
                    "year", rows.get(1).getLong("commembid"), "period", rows.get(2).getLong("commembid"), "account", accounts[i],
                    "adjust", adjust, "currency", currency);
            if (i < 2) {
                found[i] = data.getPkValue();
            }
        }
        BaseView view = open(plan);

        Host.itemClick(view, "toolbarap", "btn_query");
        BaseView diff = Host.views().get(Host.views().size() - 1);
        assertEquals("bcm_adjustdatadiff", diff.getFormShowParameter().getFormId());
        Object[] pkids = ObjectSerialUtil.deSerializedBytes((String) diff.getFormShowParameter().getCustomParam("pkids"));
        assertEquals(new HashSet<>(Arrays.asList(found)), new HashSet<>(Arrays.asList(pkids)));
    }
}
