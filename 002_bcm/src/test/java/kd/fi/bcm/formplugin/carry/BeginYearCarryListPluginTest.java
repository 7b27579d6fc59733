/*
 * Checks the year-end carry list: the test builds a model with a consolidation scheme, a
 * three-level organisation tree, two fiscal years, one period and a scenario, grants the current
 * user model permission, and opens the list. After a group with all levels is selected the grid
 * holds two organisation rows, and the carry button is exercised against each refusal in turn.
 * Once an open period exists for the selected organisation, the multi-period confirm form opens
 * with its parameters and first row set. The model field is shared by the helpers, so it must be
 * assigned before any of them is called.
 */
package kd.fi.bcm.formplugin.carry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class BeginYearCarryListPluginTest {
    /**
     * Set at the start of the test; member and org both read it.
     */
    private DynamicObject model;

    /**
     * Saves a new dimension for each call and a leaf member of the given tree under it, using the
     * number as name as well.
     */
    private DynamicObject member(String tree, String dimension, String number, int dseq) {
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", dimension, "membermodel", tree);
        return Fixtures.save(tree, "model", model, "dimension", dim, "number", number, "name", number, "dseq", dseq, "isleaf", true);
    }

    /**
     * Saves an organisation one level below parent, or at level 1 with none; the long number joins
     * parent and child with "!", for example Entity!BYL_G.
     */
    private DynamicObject org(String number, DynamicObject parent, DynamicObject scheme, boolean leaf) {
        return Fixtures.save("bcm_entitymembertree", "model", model, "number", number, "name", number, "parent", parent,
                "level", parent == null ? 1 : 2, "isleaf", leaf, "isexchangerate", false, "cslscheme", scheme, "storagetype", "2",
                "longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
    }

    @Test
    void theCarryOfTheFirstYearOrWithoutASelectedRowOrAnOpenPeriodIsRefusedElseTheConfirmOpensOnTheOpenPeriods()
            throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        model = Fixtures.save("bcm_model", "number", "BYL_M" + System.nanoTime(), "reporttype", "1");
        DynamicObject admin = Fixtures.save("bcm_modelperm", "model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject scheme = Fixtures.save("bcm_cslscheme", "model", model, "number", "DefaultScheme", "nodetype", "1", "isenable", true);
        DynamicObject group = org("BYL_G", org("Entity", null, scheme, false), scheme, false);
        DynamicObject leaf = org("BYL_A", group, scheme, true);
        // A saved user selection for the current user under the CM application, with a modify date
        // just after now.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(), "application",
                ApplicationTypeEnum.CM.index, "formid", " ", "modifydate", new Date(System.currentTimeMillis() + 1));
        DynamicObject fy2024 = member("bcm_fymembertree", "Year", "FY2024", 1);
        // FY2025 reuses FY2024's dimension and has dseq 2, putting it after FY2024 in that
        // dimension.
        DynamicObject fy2025 = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2025", "name", "FY2025", "dseq", 2,
                "dimension", fy2024.get("dimension"), "isleaf", true);
        DynamicObject jan = member("bcm_periodmembertree", "Period", "M_M01", 1);
        BaseView view = Host.open("BeginYearCarryListPlugin");
        Host.setValue(view, "model", model.getPkValue(), -1);
        // The scenario is created after the form opens and gets January as its only scene period.
        DynamicObject scenario = member("bcm_scenemembertree", "Scenario", "BYL_S", 1);
        scenario.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", jan);
        SaveServiceHelper.save(new DynamicObject[] {scenario});
        Host.setValue(view, "scenario", scenario.getPkValue(), -1);
        Host.setValue(view, "year", fy2024.getPkValue(), -1);
        Host.setValue(view, "period", jan.getPkValue(), -1);
        Host.setValue(view, "alllevel", true, -1);
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, group.getString("id"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // Row order is not assumed; a is the index of the BYL_A row, whichever of the two it is.
        int a = ((DynamicObject) view.getModel().getValue("orgnumber", 0)).getString("number").equals("BYL_A") ? 0 : 1;
        view.drainShown();

        Host.itemClick(view, "toolbarap", "btn_carry");
        // FY2024 is the year with dseq 1, and carrying it is refused with a tip rather than an
        // exception.
        assertTrue(view.drainShown().contains("tip: 所选财年为当前体系的第一个财年，请选择其他财年后重试。"));
        Host.setValue(view, "year", fy2025.getPkValue(), -1);
        // With a later year chosen the next check is the row selection, which throws instead of
        // showing a tip.
        assertEquals("请选择需要年结的组织行。",
                assertThrows(KDBizException.class, () -> Host.itemClick(view, "toolbarap", "btn_carry")).getMessage());

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {a}, a);
        // Config CM012 set to "1" is saved here, before the open-period check is exercised.
        Fixtures.save("bcm_configsetting", "model", model.getLong("id"), "number", "CM012", "config", "1");
        Host.itemClick(view, "toolbarap", "btn_carry");
        // No period-management record exists yet, so the selected organisation has no open period.
        assertTrue(view.drainShown().contains("tip: 选择的组织中不存在开启的期间，无法进行操作。"));
        // Status "A" on FY2025 January for BYL_A is the open period that lets the carry proceed.
        Fixtures.save("bcm_periodmanageentity", "model", model.getLong("id"), "orgnumber", "BYL_A", "scenario",
                view.getModel().getValue("scenario"), "year", fy2025, "period", jan, "datastatus", "A");
        Host.itemClick(view, "toolbarap", "btn_carry");
        // The confirm form is found among all open views by its form id.
        BaseView confirm = Host.views().stream().filter(v -> "bcm_carryconfirm_multi".equals(v.getFormId())).findFirst().get();
        // Periods arrive as a JSON array string and last year as a number, whose id is FY2024's.
        assertEquals("[\"M_M01\"]", confirm.getFormShowParameter().getCustomParam("periods"));
        assertEquals(fy2024.getLong("id"), ((Number) confirm.getFormShowParameter().getCustomParam("lastyearid")).longValue());
        assertEquals(leaf.getString("id"), String.valueOf(((java.util.List<?>) confirm.getFormShowParameter().getCustomParam("orgids")).get(0)));
        // the confirm form (registered as bcm_carryconfirm_multi) lists the open period against last year's
        assertEquals("FY2024 M_M01 -> FY2025 M_M01", ((DynamicObject) confirm.getModel().getValue("lastyear", 0)).getString("number") + " "
                + ((DynamicObject) confirm.getModel().getValue("lastperiod", 0)).getString("number") + " -> "
                + ((DynamicObject) confirm.getModel().getValue("year", 0)).getString("number") + " "
                + ((DynamicObject) confirm.getModel().getValue("period", 0)).getString("number"));
    }
}
