/*
 * Follows the path from the initial-period list to the set form and back. With the list filtered
 * to one group, its only child row is selected, and the list's btn_initperiod item opens
 * bcm_setinitperiod. Saving there with year 2024 and period 6 reports success on the list and
 * refreshes its grid. First the test stores the model, its permission row and a user selection
 * dated just ahead of now, so the list opens on this model. It also stores the members FY2024 and
 * M_M06 alongside.
 */
package kd.fi.bcm.formplugin.initperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class InitPeriodSetFromListTest {
    @Test
    void theListsSetButtonOpensTheSetFormWhoseSaveSetsTheFirstPeriodOfTheSelectedOrg() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The nanoTime suffix keeps the model number unique across runs.
        DynamicObject model = Fixtures.save("bcm_model", "number", "IPF_M" + System.nanoTime(), "reporttype", "1");
        // Stored once to obtain a record, then saved again with the current user's permission
        // entry added.
        DynamicObject admin = Fixtures.save("bcm_modelperm", "model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(), "application",
                ApplicationTypeEnum.CM.index, "formid", " ", "modifydate", new Date(System.currentTimeMillis() + 1));
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "IPF_S", "isleaf", true);
        Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "dseq", 1);
        Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M06", "name", "June");
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "number", "IPF_G", "level", 1, "dseq", 1,
                "isexchangerate", "0", "storagetype", "2");
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "IPF_B", "parent", group, "level", 2, "dseq", 1,
                "isexchangerate", "0", "storagetype", "2");
        // Drops thread-cached values so the list opens after the rows just stored.
        ThreadCache.clear();
        BaseView list = Host.open("InitPeriodListPlugin");
        Host.setValue(list, "model", model.getPkValue(), -1);
        Host.setValue(list, "scenario", scenario.getPkValue(), -1);
        Host.setValue(list, "entity", group.getPkValue(), -1);
        Host.setValue(list, "selectstatus", "2", -1);
        ((EntryGrid) list.getControl("entryentity")).selectRows(new int[] {0}, 0);
        // Row 0 is IPF_B, the group's only child; the toolbar named selectstatus carries the
        // btn_initperiod item.
        Host.itemClick(list, "selectstatus", "btn_initperiod");
        // reduce keeps the last matching view, which is the set form opened by the click.
        BaseView set = Host.views().stream().filter(v -> "bcm_setinitperiod".equals(v.getFormId())).reduce((a, b) -> b).get();
        Host.setValue(set, "inityear", "2024", -1);
        Host.setValue(set, "initperiod", "6", -1);
        // Empties the list's message queue so only the save's result is checked below.
        list.drainShown();
        Host.itemClick(set, "toolbarap", "btn_save");

        assertTrue(list.drainShown().contains("success: 设置成功。"));
        // Rows are joined with ';', so a single row gives IPF_B 2024-6 1: year 2024 and period 6
        // shown as 2024-6, with status 1.
        assertEquals("IPF_B 2024-6 1", list.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("orgnumber") + " " + r.getString("initperiod") + " " + r.getString("initstatus"))
                .reduce((a, b) -> a + ";" + b).get());
    }
}
