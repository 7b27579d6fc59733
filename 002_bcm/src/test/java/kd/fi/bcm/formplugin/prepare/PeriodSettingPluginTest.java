/*
 * Tests PeriodSettingPlugin, which sets data and adjustment period states for the orgs of a model.
 * open builds a fresh model with the current user as administrator and an org tree Entity with
 * children A and G, where G has child C, all tied to DefaultScheme. It also creates scenario, year
 * and period members, then opens the page, selects them and refreshes. Its periodManagement flag
 * decides whether parameter CM012 is on from the start. Row actions go through click, which
 * selects one tree row and clicks a toolbar item, and stored reads an org's period record,
 * returning null when none exists.
 */
package kd.fi.bcm.formplugin.prepare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class PeriodSettingPluginTest {
    private DynamicObject model;
    private DynamicObject group;

    private BaseView open(String prefix, boolean periodManagement) throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The prefix plus nanoTime gives each test its own model number.
        model = Fixtures.save("bcm_model", "number", prefix + System.nanoTime(), "reporttype", "1");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        // CM012 with config "1" switches period management on; without it the open action only
        // shows a tip.
        if (periodManagement) {
            Fixtures.save("bcm_configsetting", "model", model.getLong("id"), "number", "CM012", "config", "1");
        }
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        // Saving this record makes the current user an administrator of the model.
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject scheme = Fixtures.save("bcm_cslscheme", "model", model, "number", "DefaultScheme", "nodetype", "1", "isenable", true);
        DynamicObject root = org("Entity", null, 1, false);
        org(prefix + "_A", root, 2, true);
        group = org(prefix + "_G", root, 2, false);
        org(prefix + "_C", group, 3, true);
        for (String n : new String[] {"Entity", prefix + "_A", prefix + "_G", prefix + "_C"}) {
            DynamicObject o = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter("model", "=", model.getPkValue()).and("number", "=", n).toArray());
            // Each org is loaded and saved again with the scheme set, since org stores members
            // without a scheme.
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(o.get("id"), "bcm_entitymembertree");
            stored.set("cslscheme", scheme);
            SaveServiceHelper.save(new DynamicObject[] {stored});
        }
        // The user's last choice: this model, no members yet.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(), "application",
                ApplicationTypeEnum.CM.index, "formid", " ", "modifydate", new Date(System.currentTimeMillis() + 1));
        BaseView view = Host.open("PeriodSettingPlugin");
        // The model is picked before the members, whose dimensions belong to it.
        Host.setValue(view, "model", model.getPkValue(), -1);
        Host.setValue(view, "scenario", member("bcm_scenemembertree", "Scenario", "PS_S"), -1);
        Host.setValue(view, "year", member("bcm_fymembertree", "Year", "FY2024"), -1);
        Host.setValue(view, "period", member("bcm_periodmembertree", "Period", "M01"), -1);
        // The refresh builds the org tree, and the messages from opening are drained.
        Host.itemClick(view, "toolbarap", "refresh");
        view.drainShown();
        return view;
    }

    /**
     * Saves a dimension of the model over the given member tree and one leaf member in it,
     * returning the member id for the view's field.
     */
    private Object member(String tree, String dimension, String number) {
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", dimension, "membermodel", tree);
        return Fixtures.save(tree, "model", model, "dimension", dim, "number", number, "isleaf", true).getPkValue();
    }

    /**
     * longnumber chains the parent's longnumber, for example Entity!PSL_G!PSL_C, and dseq equals
     * level.
     */
    private DynamicObject org(String number, DynamicObject parent, int level, boolean leaf) {
        return Fixtures.save("bcm_entitymembertree", "model", model, "number", number, "name", number, "parent", parent,
                "level", level, "isleaf", leaf, "isexchangerate", false, "longnumber",
                parent == null ? number : parent.getString("longnumber") + "!" + number, "dseq", level, "storagetype", "2");
    }

    /**
     * Returns the org's position in the tree entry by number, or -1 when it is absent.
     */
    private static int row(BaseView view, String number) {
        List<String> numbers = view.getModel().getEntryEntity("treeentryentity").stream().map(r -> r.getString("number"))
                .collect(Collectors.toList());
        return numbers.indexOf(number);
    }

    /**
     * A null result means no action has stored a period record for that org.
     */
    private DynamicObject stored(String orgNumber) {
        return QueryServiceHelper.queryOne("bcm_periodmanageentity", "datastatus,entrystatus,executeaction",
                new QFilter("model", "=", model.getPkValue()).and("orgnumber", "=", orgNumber).toArray());
    }

    private static void click(BaseView view, int row, String item) {
        ((EntryGrid) view.getControl("treeentryentity")).selectRows(new int[] {row}, row);
        Host.itemClick(view, "toolbarap", item);
    }

    @Test
    void aLeafOrgsDataPeriodOpensOnlyWithTheParameterOnAndClosesOnlyOnceOpened() throws Exception {
        BaseView view = open("PSL", false);
        int a = row(view, "PSL_A");
        // The entry list is printed if A is missing or sits in the first row.
        assertTrue(a > 0, view.getModel().getEntryEntity("treeentryentity").toString());

        click(view, a, "opendataperiod");
        assertTrue(view.drainShown().contains("tip: 使用期间管理功能需要开启系统参数，请联系管理员在系统参数-参数列表中进行开启。"));
        // Without the parameter, nothing is stored.
        assertNull(stored("PSL_A"));

        Fixtures.save("bcm_configsetting", "model", model.getLong("id"), "number", "CM012", "config", "1");
        // The parameter is saved as on and ConfigServiceHelper.remove is called for this model and
        // CM012. The next tip, about a period not yet opened, shows that the parameter check now
        // passes.
        ConfigServiceHelper.remove(model.getLong("id"), "CM012");
        click(view, a, "closedataperiod");
        // Closing a data period that was never opened is refused.
        assertTrue(view.drainShown().contains("tip: 数据期间未开启，不能直接关闭，如需关闭请先打开后再关闭。"));
        assertNull(stored("PSL_A"));

        click(view, a, "opendataperiod");
        DynamicObject opened = stored("PSL_A");
        // Opening stores A for data status, entry status and executed action, and the tree row
        // shows A.
        assertEquals("A A A", opened.getString("datastatus") + " " + opened.getString("entrystatus") + " " + opened.getString("executeaction"));
        assertEquals("A", view.getModel().getValue("datastatus", a));

        click(view, a, "closeadjustperiod");
        DynamicObject adjusted = stored("PSL_A");
        // Closing the adjustment period changes entry status to B and action to D, while data
        // status stays A.
        assertEquals("A B D", adjusted.getString("datastatus") + " " + adjusted.getString("entrystatus") + " " + adjusted.getString("executeaction"));
    }

    @Test
    void theOrgsOfTheModelsRateSchemeStayOutOfTheOrgTree() throws Exception {
        BaseView view = open("PSR", false);
        // A second scheme, DefaultRateScheme, is saved after opening; an org tied to it is added
        // under Entity and the tree is refreshed.
        DynamicObject rate = Fixtures.save("bcm_cslscheme", "model", model, "number", "DefaultRateScheme", "nodetype", "1", "isenable", true);
        DynamicObject root = QueryServiceHelper.queryOne("bcm_entitymembertree", "id",
                new QFilter("model", "=", model.getPkValue()).and("number", "=", "Entity").toArray());
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "PSR_R", "name", "PSR_R", "parent", root.getLong("id"), "level", 2,
                "isleaf", true, "isexchangerate", false, "longnumber", "Entity!PSR_R", "dseq", 2, "storagetype", "2", "cslscheme", rate);
        Host.itemClick(view, "toolbarap", "refresh");
        assertTrue(row(view, "PSR_A") > 0, view.getModel().getEntryEntity("treeentryentity").toString());
        // The rate scheme's org is absent, while the default scheme's org is listed.
        assertEquals(-1, row(view, "PSR_R"));
    }

    @Test
    void forAParentOrgTheUserMayApplyTheActionToItsWholeSubtreeExceptTheRoot() throws Exception {
        BaseView view = open("PSG", true);
        int g = row(view, "PSG_G");
        // For parent org G, the action opens bcm_confirm_copyhis with the operation key instead of
        // acting at once.
        click(view, g, "opendataperiod");
        BaseView confirm = Host.views().stream().filter(v -> "bcm_confirm_copyhis".equals(v.getFormId())).reduce((x, y) -> y).get();
        assertEquals("opendataperiod", confirm.getFormShowParameter().getCustomParam("operationKey"));
        Map<String, Object> choice = new HashMap<>();
        // data 2 chooses the whole subtree; the choice is returned and the confirm form closed,
        // which hands it to the page.
        choice.put("data", 2);
        choice.put("operationKey", "opendataperiod");
        confirm.returnDataToParent(choice);
        Host.close(confirm);

        assertEquals("A", stored("PSG_G").getString("datastatus"));
        assertEquals("A", stored("PSG_C").getString("datastatus"));
        // G and its child C are opened, while sibling A and root Entity are left untouched.
        assertNull(stored("PSG_A"));
        assertNull(stored("Entity"));
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("打开数据期间")));
    }
}
