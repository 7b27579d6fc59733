/*
 * Checks the analytics solution list: five solutions differing in scope, owner, status and age are
 * saved, and the list is opened with one of them marked as the solution in use. The expected list
 * keeps the current user's own published solutions and another user's shared one, while hiding
 * another user's private solution and a draft. The private delete helper selects a row by name and
 * confirms the prompt; deleting the solution in use or the default one is refused, and deleting
 * the shared one removes it from the grid and storage.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class AnalyticsSolutionsListPluginTest {
    /**
     * Create and update times are set age minutes in the past; for example age 3 gives now minus
     * 180000 ms, so a larger age means an older row.
     */
    private static DynamicObject solution(long model, String name, char scope, long user, String status, long age) {
        Date at = new Date(System.currentTimeMillis() - age * 60_000L);
        return Fixtures.save("bcm_analyticssoluentry", "model", model, "solutionname", name, "scope", scope, "createuserid", user,
                "updateuserid", user, "turnstatus", status, "createtime", at, "updatetime", at);
    }

    private static List<String> names(BaseView view) {
        return view.getModel().getEntryEntity("solutionslist").stream().map(r -> r.getString("solutionname")).collect(Collectors.toList());
    }

    /**
     * Finds the row by its visible name, selects it, clicks delete and answers Yes to the
     * confirmation; a name not in the grid gives index -1.
     */
    private static void delete(BaseView view, String name) {
        int row = names(view).indexOf(name);
        ((EntryGrid) view.getControl("solutionslist")).selectRows(new int[] {row}, row);
        Host.click(view, "btn_delete");
        Host.answer(view, MessageBoxResult.Yes);
    }

    @Test
    void theSolutionListShowsSharedAndOwnSolutionsAndDeletesOnlyOnesNeitherInUseNorTheDefault() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "ASL_M").getLong("id");
        long me = RequestContext.get().getCurrUserId();
        // Any id other than the current user's serves as a second owner.
        long other = me + 7002;
        DynamicObject inUse = solution(model, "ASL mine", '1', me, "1", 1);
        solution(model, "默认方案", '0', me, "1", 2);
        DynamicObject shared = solution(model, "ASL shared", '0', other, "1", 3);
        solution(model, "ASL hidden", '1', other, "1", 4);
        solution(model, "ASL draft", '1', me, "2", 5);
        FormShowParameter p = Host.showParameter("bcm_analyticssolutionlist");
        p.setCustomParam("model", model);
        p.setCustomParam("solutionId", inUse.getLong("id"));
        BaseView view = Host.open(p, Fixtures.openParent());
        // The other user's scope-1 row and the status-2 draft are left out, and the rest appear
        // newest first in the order of their ages 1, 2 and 3.
        assertEquals("[ASL mine, 默认方案, ASL shared]", names(view).toString());

        Host.click(view, "btn_delete");
        // Clicking delete with no row selected only gives a tip.
        assertEquals(Collections.singletonList("tip: 请选择要删除的方案。"), view.drainShown());
        delete(view, "ASL mine");
        assertTrue(view.drainShown().contains("tip: 不可删除当前使用的方案。"));
        delete(view, "默认方案");
        assertTrue(view.drainShown().contains("tip: 不可删除默认方案。"));
        // Both refused deletions leave all three rows in place.
        assertEquals(3, names(view).size());

        delete(view, "ASL shared");
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        assertEquals("[ASL mine, 默认方案]", names(view).toString());
        // The deleted solution must be gone from storage, not only from the grid.
        assertFalse(QueryServiceHelper.exists("bcm_analyticssoluentry", new QFilter[] {new QFilter("id", "=", shared.getLong("id"))}));
    }
}
