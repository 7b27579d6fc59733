/*
 * Exercises the data rights main page, DataAuthMainPagePlugin, against a fresh model in each test.
 * Each model has four approval steps, one permission class, and two auth rows for that class: one
 * for user Ann, tied to the first and last steps, and one for group Closers, with no steps. Tests
 * open the page, find rows by user name with rowOf, change values and click toolbar items for
 * save, delete, batch or import. They then check the messages shown, the stored bcm_auth_info
 * rows, bcm_datapermlog entries and application logs. The stored user choice for the model is
 * removed after each test so later pages do not start on it.
 */
package kd.fi.bcm.formplugin.permissionclass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.AppLogs;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class DataAuthMainPagePluginTest {
    /**
     * Fresh in each test, set by seed.
     */
    private DynamicObject model;
    /**
     * steps[i] has sort i + 1, number "Si" and name "Step i".
     */
    private DynamicObject[] steps;
    /**
     * Ann's right: data_auth "1", level1 on steps[0] and level12 on steps[3].
     */
    private DynamicObject annAuth;
    /**
     * The group's right: data_auth "3", with no step set.
     */
    private DynamicObject groupAuth;

    @BeforeAll
    static void registry() throws Exception {
        // The registry is loaded once for all tests of the class.
        Fixtures.loadRegistry();
    }

    /** A consolidation model of four approval steps whose data rights an Ann and a group hold through one class. */
    @BeforeEach
    void seed() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // nanoTime makes the model number unique in each test, and the user, group and class
        // numbers built from it, so rows from earlier tests never match.
        String n = "DAM" + System.nanoTime();
        model = Fixtures.save("bcm_model", "number", n, "shownumber", n, "reporttype", "1");
        // This model is stored as the current user's choice in the CM application. A modifydate
        // one millisecond ahead of now makes it later than any choice saved before it.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        steps = new DynamicObject[4];
        for (int i = 0; i < 4; i++) {
            steps[i] = Fixtures.save("bcm_flowstep", "model", model.getLong("id"), "number", "S" + i, "name", "Step " + i, "sort", i + 1);
        }
        DynamicObject ann = Fixtures.save("bos_user", "number", n + "_ann", "name", "Ann");
        DynamicObject group = Fixtures.save("bos_usergroup", "number", n + "_g", "name", "Closers");
        DynamicObject pc = Fixtures.save("bcm_permissionclass", "number", n + "_PC", "model", model.getLong("id"));
        // Step ids are stored as strings in level1 and level12, the first and last step columns.
        annAuth = Fixtures.save("bcm_auth_info", "model", model.getLong("id"), "users", ann, "username", "Ann", "usertype", "bos_user",
                "authclass", pc, "data_auth", "1", "level1", steps[0].getString("id"), "level12", steps[3].getString("id"));
        groupAuth = Fixtures.save("bcm_auth_info", "model", model.getLong("id"), "users", group, "username", "Closers",
                "usertype", "bos_usergroup", "authclass", pc, "data_auth", "3");
    }

    /** The user's choices of this model (the page keeps one too) would carry over to the pages other tests open. */
    @AfterEach
    void forgetChoice() {
        DeleteServiceHelper.delete("bcm_userselect", new QFilter("model", "=", model.getLong("id")).toArray());
    }

    /**
     * Scans entryentity row by row on the user column and returns -1 when no row shows that name.
     */
    private static int rowOf(BaseView view, String user) {
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            if (user.equals(view.getModel().getValue("user", i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    void theRightsListShowsOneColumnPerApprovalStepAndSavingAChangedRightStoresItWithAModifyLog() {
        BaseView view = Host.open("DataAuthMainPagePlugin");
        int ann = rowOf(view, "Ann");
        int group = rowOf(view, "Closers");
        assertEquals("用户", view.getModel().getValue("usertype", ann));
        assertEquals("用户组", view.getModel().getValue("usertype", group));
        // With four steps, columns level1 and level2 take the first two steps and level11 and
        // level12 the last two. Ann's steps[0] therefore lands in level1 and her steps[3] in
        // level12.
        assertEquals(Boolean.TRUE, view.getModel().getValue("level1", ann));
        assertEquals(Boolean.FALSE, view.getModel().getValue("level2", ann));
        assertEquals(Boolean.TRUE, view.getModel().getValue("level12", ann));
        Map<String, Boolean> visible = view.getVisibleStates();
        assertTrue(visible.get("level1") && visible.get("level2") && visible.get("level11") && visible.get("level12"));
        // Columns level3 to level10 have no step and stay hidden; two of them are sampled here.
        assertFalse(visible.get("level3") || visible.get("level10"));
        Map<?, ?> columns = (Map<?, ?>) ((EntryGrid) view.getControl("entryentity")).getClientState().get("columns");
        // The header of level11 is the third step's name, Step 2.
        assertEquals("Step 2", ((LocaleString) ((Map<?, ?>) columns.get("level11")).get("header")).getLocaleValue());

        Host.setValue(view, "data_auth", "2", ann);
        Host.setValue(view, "level2", true, ann);
        Host.setValue(view, "level12", false, ann);
        // Messages from the edits are drained so that the save result is checked on its own.
        view.drainShown();
        Host.itemClick(view, "toolbarap", "bar_save");

        assertTrue(view.drainShown().contains("success: 保存成功。"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(annAuth.getPkValue(), "bcm_auth_info");
        assertEquals("2", saved.getString("data_auth"));
        // An unchanged tick keeps its step id and a newly ticked column stores its step, so level2
        // becomes steps[1]. An unticked column is stored as null.
        assertEquals(steps[0].getString("id"), saved.getString("level1"));
        assertEquals(steps[1].getString("id"), saved.getString("level2"));
        assertNull(saved.get("level12"));
        // The group's row was not edited and keeps its right.
        assertEquals("3", BusinessDataServiceHelper.loadSingle(groupAuth.getPkValue(), "bcm_auth_info").getString("data_auth"));
        List<DynamicObject> logs = QueryServiceHelper.query("bcm_datapermlog", "permission, username, permclassnumber",
                new QFilter("modelid", "=", model.getLong("id")).toArray());
        // Only the edited row is logged, and the log joins right, user name and class number.
        assertEquals(1, logs.size());
        assertEquals("2 Ann " + model.getString("number") + "_PC", logs.get(0).getString("permission") + " "
                + logs.get(0).getString("username") + " " + logs.get(0).getString("permclassnumber"));
    }

    @Test
    void aModelLeftWithOneApprovalStepStillListsAndSavesItsRights() {
        // Deletes every step with sort above 1, leaving only S0.
        DeleteServiceHelper.delete("bcm_flowstep", new QFilter("model", "=", model.getLong("id")).and("sort", ">", 1).toArray());
        BaseView view = Host.open("DataAuthMainPagePlugin");
        // The tip asking for approval steps appears, yet both rights are still listed.
        assertTrue(view.drainShown().contains("tip: 请先在审批环节新增数据"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // With one step left, level11 maps to no step, so ticking it stores nothing.
        Host.setValue(view, "level11", true, rowOf(view, "Ann"));
        Host.itemClick(view, "toolbarap", "bar_save");
        assertTrue(view.drainShown().contains("success: 保存成功。"));
        assertNull(BusinessDataServiceHelper.loadSingle(annAuth.getPkValue(), "bcm_auth_info").get("level11"));
    }

    @Test
    void deletingNeedsASelectedRowAndAConfirmationAndLogsTheRemovedRight() {
        BaseView view = Host.open("DataAuthMainPagePlugin");
        view.drainShown();
        Host.itemClick(view, "toolbarap", "bar_del");
        // Deleting with no selected row only shows a tip.
        assertTrue(view.drainShown().contains("tip: 请先选择需要删除的数据。"));

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {rowOf(view, "Ann")}, rowOf(view, "Ann"));
        Host.itemClick(view, "toolbarap", "bar_del");
        // With a row selected, a confirmation appears and the deletion waits for the answer.
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("确认删除选中行吗？")));
        Host.answer(view, MessageBoxResult.Yes);

        assertTrue(view.drainShown().contains("success: 删除成功。"));
        assertFalse(QueryServiceHelper.exists("bcm_auth_info", annAuth.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bcm_auth_info", groupAuth.getPkValue()));
        // The removed row also leaves the list, which keeps only the group.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        DynamicObject log = QueryServiceHelper.queryOne("bcm_datapermlog", "permission, username",
                new QFilter("modelid", "=", model.getLong("id")).toArray());
        // The deletion's log entry records permission "3" with the user's name, while Ann's stored
        // right was "1".
        assertEquals("3 Ann", log.getString("permission") + " " + log.getString("username"));
    }

    @Test
    void closingAfterAnUnsavedRightChangeAsksFirstAndClosesOnYes() {
        BaseView view = Host.open("DataAuthMainPagePlugin");
        Host.setValue(view, "data_auth", "2", rowOf(view, "Closers"));
        view.drainShown();

        // close returns false because the unsaved change makes the page ask before closing.
        assertFalse(Host.close(view));
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("数据发生了变化，是否退出")));
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.isClosed());
        // Answering Yes closes without saving, so the stored right stays "3".
        assertEquals("3", BusinessDataServiceHelper.loadSingle(groupAuth.getPkValue(), "bcm_auth_info").getString("data_auth"));
    }

    @Test
    void aBatchAssignmentSetsTheChosenRightAndStepsOnEverySelectedRowAndLeavesIgnoredStepsAlone() {
        BaseView view = Host.open("DataAuthMainPagePlugin");
        view.drainShown();
        Host.itemClick(view, "toolbarap", "bar_batch");
        // The batch item needs selected rows first.
        assertTrue(view.drainShown().contains("tip: 请选择要批量操作的数据。"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1}, 1);
        // Both rows are now selected, with focus on row 1.
        Host.itemClick(view, "toolbarap", "bar_batch");
        List<BaseView> open = Host.views();
        BaseView batch = open.get(open.size() - 1);
        // label2 names the step of column level2 (Step 1) and label12 that of level12 (Step 3).
        // level3 has no step and is hidden.
        assertEquals("Step 1", ((Label) batch.getControl("label2")).getClientState().get("text"));
        assertEquals("Step 3", ((Label) batch.getControl("label12")).getClientState().get("text"));
        assertFalse(batch.getVisibleStates().get("level3"));
        int logs = AppLogs.INSTANCE.getLogs().size();

        // radiogroup sets the right to "2" on every selected row; each radiogroupN acts on step
        // column levelN.
        Host.setValue(batch, "radiogroup", "2", -1);
        // Value "1" leaves the step as it was: Ann keeps steps[0] and the group keeps none.
        Host.setValue(batch, "radiogroup1", "1", -1);
        // Value "2" sets the step, so level2 becomes steps[1] and level11 becomes steps[2] on both
        // rows.
        Host.setValue(batch, "radiogroup2", "2", -1);
        Host.setValue(batch, "radiogroup11", "2", -1);
        // Value "3" clears the step, so level12 becomes null and Ann's steps[3] is removed.
        Host.setValue(batch, "radiogroup12", "3", -1);
        Host.click(batch, "confirm");

        assertTrue(batch.isClosed());
        assertTrue(view.drainShown().contains("success: 批量操作成功。"));
        // One application log is written per changed row, two in all.
        assertEquals(logs + 2, AppLogs.INSTANCE.getLogs().size());
        for (DynamicObject auth : new DynamicObject[] {annAuth, groupAuth}) {
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(auth.getPkValue(), "bcm_auth_info");
            assertEquals("2", saved.getString("data_auth"));
            assertEquals(auth.getString("level1"), saved.getString("level1"));
            assertEquals(steps[1].getString("id"), saved.getString("level2"));
            assertEquals(steps[2].getString("id"), saved.getString("level11"));
            assertNull(saved.get("level12"));
        }
    }

    /** The page's import (bar_import, DataAuthMainImport): a file row of this model gives its user the class's right; a row of an unknown model is refused. */
    @Test
    void anImportedRowGivesItsUserTheRightAndARowOfAnUnknownModelIsRefused() throws Exception {
        String n = model.getString("number");
        DynamicObject bob = Fixtures.save("bos_user", "number", n + "_bob", "name", "Bob");
        FormShowParameter p = Host.showParameter("DataAuthMainPagePlugin");
        // The page opens under the cm application, with no parent view.
        p.setAppId("cm");
        BaseView view = Host.open(p, null);
        Host.itemClick(view, "toolbarap", "bar_import");
        // The import start form is the last open view that Host.isImportStart accepts.
        BaseView importer = Host.views().stream().filter(Host::isImportStart).reduce((a, b) -> b).get();
        // These are the column keys of the file. The rows array repeats them twice as header rows
        // before the data.
        String[] keys = {"model_number", "users.number", "username", "usertype", "auth", "data_auth", "level1step", "level2step", "level11step", "level12step"};
        // Bob's row names this model and its class, with right "2" and all four step cells "1".
        String[][] rows = {keys, keys, {n, n + "_bob", "Bob", "bos_user", n + "_PC", "2", "1", "1", "1", "1"},
            {n + "_X", n + "_ann", "Ann", "bos_user", n + "_PC", "2", "1", "1", "1", "1"}};
        java.nio.file.Path file = Fixtures.xlsx("bcm_auth_info", rows);
        List<String> result = Host.runImport(importer, file.toString());
        List<DynamicObject> rights = QueryServiceHelper.query("bcm_auth_info", "data_auth",
                new QFilter("model", "=", model.getLong("id")).and("users", "=", bob.getLong("id")).toArray());
        // Exactly one right is expected for Bob, stored with data_auth "2"; the import result is
        // printed if this fails.
        assertEquals(1, rights.size(), result.toString());
        assertEquals("2", rights.get(0).getString("data_auth"));
        // Three rights in all: the two seeded ones and Bob's, so the refused row added nothing for
        // Ann.
        assertEquals(3, QueryServiceHelper.query("bcm_auth_info", "id", new QFilter("model", "=", model.getLong("id")).toArray()).size());
    }
}
