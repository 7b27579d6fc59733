/*
 * Registers a list form spec for the initial-period list, with InitPeriodListPlugin, its grid,
 * toolbar, header fields and entry fields. It then opens the list and checks which child orgs of a
 * chosen entity appear under each status filter. rows renders each entry row as orgnumber,
 * initperiod and initstatus joined by spaces. IPL_A holds an initial period of year 2020, period
 * 12, and IPL_B holds none. Status "2" lists both, "0" lists only IPL_B and "1" lists only IPL_A;
 * the stored period shows as 2020-12, and an org without one shows "-".
 */
package kd.fi.bcm.formplugin.initperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class InitPeriodListPluginTest {
    /**
     * One string per row, in grid order, so a whole listing can be compared with a single list.
     */
    private static List<String> rows(BaseView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("orgnumber") + " " + r.getString("initperiod") + " " + r.getString("initstatus"))
                .collect(Collectors.toList());
    }

    @Test
    void theOrgsUnderTheChosenEntityAreListedWithTheirInitialPeriodBySetStatus() {
        // The spec defines the form in place: list kind over bcm_initperiod, with basedata header
        // fields pointing at the model, scenario and entity member trees.
        FormSpec spec = new FormSpec("bcm_initperiodlist").setKind("list").setEntityId("bcm_initperiod")
                .addPlugin(InitPeriodListPlugin.class.getName()).addControl("billlistap", BillList.class.getName())
                .addControl("entryentity", EntryGrid.class.getName()).addControl("selectstatus", Toolbar.class.getName())
                .addField("model", "basedata:bcm_model").addField("scenario", "basedata:bcm_scenemembertree")
                .addField("entity", "basedata:bcm_entitymembertree").addField("selectstatus", "text");
        for (String f : new String[] {"orgnumber", "orgname", "storagetype", "initperiod", "initstatus"}) {
            spec.addEntryField("entryentity", f, "text");
        }
        // orgid and modifier are typed long and modifytime is a date; the other entry fields are
        // text.
        Host.register(spec.addEntryField("entryentity", "orgid", "long").addEntryField("entryentity", "modifier", "long")
                .addEntryField("entryentity", "modifytime", "date"));
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "IPL_M", "reporttype", "1");
        DynamicObject scenario = Fixtures.save("bcm_scenemembertree", "model", model, "number", "IPL_S", "isleaf", true);
        // IPL_G is the level-1 group; IPL_A and IPL_B are its level-2 children with dseq 1 and 2,
        // and the assertions expect A to be listed before B.
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model, "number", "IPL_G", "level", 1, "dseq", 1,
                "isexchangerate", "0", "storagetype", "2");
        DynamicObject a = Fixtures.save("bcm_entitymembertree", "model", model, "number", "IPL_A", "parent", group, "level", 2,
                "dseq", 1, "isexchangerate", "0", "storagetype", "2");
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "IPL_B", "parent", group, "level", 2, "dseq", 2,
                "isexchangerate", "0", "storagetype", "2");
        // Only IPL_A gets an initial-period row; its year and period are stored as separate
        // strings.
        Fixtures.save("bcm_initperiod", "model", model, "scenario", scenario, "org", a, "inityear", "2020", "initperiod", "12");
        // Grants the current user a model permission entry for this model.
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        // The list opens on the user's last chosen model: make that this one, not one another test chose with its members.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(), "application",
                ApplicationTypeEnum.CM.index, "formid", " ", "modifydate", new Date(System.currentTimeMillis() + 1));
        // Drops values cached on this thread before the list opens.
        ThreadCache.clear();
        BaseView view = Host.open("bcm_initperiodlist");

        Host.setValue(view, "model", model.getPkValue(), -1);
        Host.setValue(view, "scenario", scenario.getPkValue(), -1);
        // The entity is the group, so its children make up the grid.
        Host.setValue(view, "entity", group.getPkValue(), -1);
        // Each selectstatus change rebuilds the grid; "2" lists both orgs whatever their status.
        Host.setValue(view, "selectstatus", "2", -1);
        assertEquals(Arrays.asList("IPL_A 2020-12 1", "IPL_B - 0"), rows(view));
        Host.setValue(view, "selectstatus", "0", -1);
        assertEquals(Arrays.asList("IPL_B - 0"), rows(view));
        Host.setValue(view, "selectstatus", "1", -1);
        assertEquals(Arrays.asList("IPL_A 2020-12 1"), rows(view));
    }
}
