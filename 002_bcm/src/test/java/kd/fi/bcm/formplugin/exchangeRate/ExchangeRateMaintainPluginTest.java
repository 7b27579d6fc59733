/*
 * Drives the exchange-rate maintenance form through Host and checks its behaviour against stored
 * records. The tests cover when a rate plan may be deleted, which rate rows may be saved, how
 * stored rates are listed for a chosen period, and which plan receives rates typed before a period
 * switch. Each test calls open first, which stores a fresh model, one plan with dseq 1 and a user
 * selection row, then opens the form on that model. member then adds a dimension and a leaf member
 * under the model. Shown messages are collected by drainShown, and tests drain before acting so
 * each assertion sees only what its own clicks produced.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ExchangeRateMaintainPluginTest {
    /**
     * Model stored by open; every fixture built later refers to it, so open must run before member
     * or any save that reads it.
     */
    private DynamicObject model;
    /**
     * Plan stored by open with dseq 1; the delete test checks that it survives, and the last test
     * checks that it gets no rates.
     */
    private DynamicObject preset;

    private BaseView open() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The System.nanoTime suffix gives each call's model a distinct number, so repeated opens
        // in one run do not collide.
        model = Fixtures.save("bcm_model", "number", "ERM_M" + System.nanoTime(), "reporttype", "1");
        preset = Fixtures.save("bcm_entitymembertree", "model", model, "number", "RatePreset", "name", "Preset",
                "isexchangerate", true, "dseq", 1);
        // Dated just ahead of now so it is the current user's latest CM selection, which lets the
        // form open on this model instead of one another test left behind.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(), "application",
                ApplicationTypeEnum.CM.index, "formid", " ", "modifydate", new Date(System.currentTimeMillis() + 1));
        BaseView view = Host.open("ExchangeRateMaintainPlugin");
        // Discards messages shown while opening, so each test starts with an empty queue.
        view.drainShown();
        return view;
    }

    /**
     * Stores a dimension with the given number whose membermodel names tree, then a leaf member of
     * that tree, and returns the member's primary key. Each call adds a new dimension row even
     * when the dimension number repeats.
     */
    private Object member(String tree, String dimension, String number) {
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", dimension, "membermodel", tree);
        return Fixtures.save(tree, "model", model, "dimension", dim, "number", number, "isleaf", true).getPkValue();
    }

    @Test
    void aRatePlanIsDeletedOnlyWhenNotPresetUnreferencedAndWithoutRates() throws Exception {
        BaseView view = open();
        long m = model.getLong("id");
        DynamicObject plan = Fixtures.save("bcm_entitymembertree", "model", model, "number", "ERM_P1", "name", "Plan one",
                "isexchangerate", true, "dseq", 2);
        // With the plan from open still selected, add and edit each show a tip instead of opening
        // a form.
        Host.click(view, "btnadd");
        assertTrue(view.drainShown().contains("tip: 请先进入【体系管理列表】升级体系。"));
        Host.click(view, "btnedit");
        assertTrue(view.drainShown().contains("tip: 预置的汇率方案不允许编辑。"));

        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick("root", plan.getString("id"));
        // Plan is now selected in the tree; a conversion formula pointing at it makes delete stop
        // at the reference tip.
        DynamicObject formula = Fixtures.save("bcm_basecvtformula", "model", m, "exchangerate", plan.getLong("id"));
        Host.click(view, "btndel");
        assertTrue(view.drainShown().contains("tip: 当前汇率方案已被折算设置引用，不允许删除。"));
        // Removing the formula clears the reference check, so the next delete can reach the
        // rate-data check.
        DeleteServiceHelper.delete("bcm_basecvtformula", new Object[] {formula.getPkValue()});
        // A rate row whose entity is the plan triggers the second refusal, which is about existing
        // rate data.
        DynamicObject rate = Fixtures.save("bcm_exchagerate", "model", m, "entity", plan);
        Host.click(view, "btndel");
        assertTrue(view.drainShown().contains("tip: 已存在相关汇率数据，不允许删除。"));
        DeleteServiceHelper.delete("bcm_exchagerate", new Object[] {rate.getPkValue()});

        // With no formula and no rate pointing at the plan, delete asks for confirmation, and the
        // Yes answer carries the delete through.
        Host.click(view, "btndel");
        Host.answer(view, MessageBoxResult.Yes);
        String shown = String.join("\n", view.drainShown());
        assertTrue(shown.contains("确认删除当前汇率方案？") && shown.contains("删除成功。"), shown);
        // Only the selected plan is removed; the plan stored by open remains.
        assertFalse(QueryServiceHelper.exists("bcm_entitymembertree", new QFilter("id", "=", plan.getPkValue()).toArray()));
        assertTrue(QueryServiceHelper.exists("bcm_entitymembertree", new QFilter("id", "=", preset.getPkValue()).toArray()));
    }

    @Test
    void aRateRowNeedsTwoDifferentCurrenciesBeforeItIsSaved() throws Exception {
        BaseView view = open();
        // A process member and a currency member both numbered CNY, so source and target share a
        // number even though they sit in different trees.
        Object sourceCny = member("bcm_processmembertree", "Process", "CNY");
        Object targetCny = member("bcm_currencymembertree", "Currency", "CNY");
        // Scenario, year and period are header fields (row -1) and are set before any row is
        // added.
        Host.setValue(view, "scenario", member("bcm_scenemembertree", "Scenario", "ERS"), -1);
        Host.setValue(view, "year", member("bcm_fymembertree", "Year", "FY2025"), -1);
        Host.setValue(view, "period", member("bcm_periodmembertree", "Period", "M_M03"), -1);
        view.drainShown();

        Host.itemClick(view, "toolbarap_entryentity", "bar_addrow");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0}, 0);
        // Setting the target to the same-numbered member raises the same-currency tip, and the
        // form clears target, leaving row 0 without one.
        Host.setValue(view, "source", sourceCny, 0);
        Host.setValue(view, "target", targetCny, 0);
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("原币和目标币不可相同，请选择其他成员后重试。")));
        assertNull(view.getModel().getValue("target", 0));

        // Save then refuses the row because its target is empty, naming it row 1 (one-based), and
        // nothing for this model reaches bcm_exchagerate.
        Host.setValue(view, "precision", 4, 0);
        Host.setValue(view, "periodend", new BigDecimal("0.14"), 0);
        Host.itemClick(view, "toolbarap_entryentity", "save");
        assertTrue(view.drainShown().contains("tip: 第1行：原币或目标币为空。"));
        assertFalse(QueryServiceHelper.exists("bcm_exchagerate", new QFilter("model", "=", model.getPkValue()).toArray()));
    }

    @Test
    void thePeriodsStoredRatesAreListedWhenThePeriodIsChosen() throws Exception {
        BaseView view = open();
        // Source and target of the stored rate are bd_currency records, while scenario, year and
        // period are member-tree keys.
        DynamicObject usd = Fixtures.save("bd_currency", "number", "USD", "name", "Dollar");
        DynamicObject cny = Fixtures.save("bd_currency", "number", "CNY", "name", "Yuan");
        Object scene = member("bcm_scenemembertree", "Scenario", "ERS");
        Object fy = member("bcm_fymembertree", "Year", "FY2025");
        Object period = member("bcm_periodmembertree", "Period", "M_M03");
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
        // These columns and the ten numbered rate columns are set to zero, so the saved row has a
        // value in each rate field next to periodend.
        for (String column : new String[] {"beginyear", "boyaveragerate", "boyuserdefinedrate", "average", "userdefine"}) {
            rate.set(column, BigDecimal.ZERO);
        }
        for (int i = 1; i <= 10; i++) {
            rate.set("boyuserdefinedrate" + i, BigDecimal.ZERO);
            rate.set("userdefinedrate" + i, BigDecimal.ZERO);
        }
        // Field name and value pairs; the loop below steps by two to set each pair on the rate.
        Object[] values = {"model", model.getLong("id"), "entity", preset, "scene", scene, "fy", fy, "period", period, "source", usd,
                "target", cny, "periodend", new BigDecimal("6.5"), "precision", 4};
        for (int i = 0; i < values.length; i += 2) {
            rate.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rate});
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick("root", preset.getString("id"));
        // With the first plan selected, setting scenario, year and period loads the one stored
        // row.
        Host.setValue(view, "scenario", scene, -1);
        Host.setValue(view, "year", fy, -1);
        Host.setValue(view, "period", period, -1);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // compareTo is used instead of equals so that 6.5 still matches if the loaded decimal has
        // a different scale, such as 6.5000.
        assertEquals(0, new BigDecimal("6.5").compareTo((BigDecimal) view.getModel().getValue("periodend", 0)));
    }
    @Test
    void ratesEnteredAfterSwitchingPlansAreSavedToTheShownPlanWhenThePeriodChanges() throws Exception {
        BaseView view = open();
        DynamicObject plan = Fixtures.save("bcm_entitymembertree", "model", model, "number", "ERM_P2", "name", "Plan two",
                "isexchangerate", true, "dseq", 2);
        // Source comes from the process tree and target from the currency tree, with different
        // numbers, so the row passes the same-currency check.
        Object cny = Fixtures.save("bcm_processmembertree", "model", model, "number", "CNY", "name", "Yuan").getPkValue();
        Object usd = Fixtures.save("bcm_currencymembertree", "model", model, "number", "USD", "name", "Dollar").getPkValue();
        Host.setValue(view, "scenario", member("bcm_scenemembertree", "Scenario", "ERS"), -1);
        Host.setValue(view, "year", member("bcm_fymembertree", "Year", "FY2025"), -1);
        Host.setValue(view, "period", member("bcm_periodmembertree", "Period", "M_M03"), -1);
        TreeView tree = view.getControl("treeviewap");
        // Clicking the first plan and then plan leaves plan as the shown plan before any row is
        // entered.
        tree.fireTreeNodeClick("root", preset.getString("id"));
        tree.fireTreeNodeClick("root", plan.getString("id"));
        view.drainShown();

        Host.itemClick(view, "toolbarap_entryentity", "bar_addrow");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0}, 0);
        Host.setValue(view, "source", cny, 0);
        Host.setValue(view, "target", usd, 0);
        Host.setValue(view, "precision", 4, 0);
        Host.setValue(view, "periodend", new BigDecimal("0.15"), 0);
        // Changing the period while the row has unsaved edits brings up a prompt; answering Yes
        // saves the row before the switch happens.
        Host.setValue(view, "period", member("bcm_periodmembertree", "Period", "M_M04"), -1);
        Host.answer(view, MessageBoxResult.Yes);

        // The saved rate belongs to plan, and none belongs to the plan from open.
        assertTrue(QueryServiceHelper.exists("bcm_exchagerate", new QFilter("entity", "=", plan.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("bcm_exchagerate", new QFilter("entity", "=", preset.getPkValue()).toArray()));
    }
}
