/*
 * Exercises the delete button of the variable list for global variables. Four variables are saved
 * across two models and two scopes, and a dataset uses one of them. The list opened for the first
 * model shows only that model's scope 1 variables. Deleting the used one must be refused with a
 * tip naming the dataset. Deleting the free one asks for confirmation and, once answered Yes,
 * removes the record and shrinks the list.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class VariableListPluginTest {
    /** The disclosure model id is kept in the thread cache, which the platform clears after each request. */
    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    @Test
    void aGlobalVariableIsDeletedAfterConfirmationUnlessADatasetUsesIt() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "VLP_DM", "modeltype", "4").getLong("id");
        long otherDm = Fixtures.save("fidm_model", "number", "VLP_DM2", "modeltype", "4").getLong("id");
        DynamicObject used = Fixtures.save("fidm_disc_variable", "model", dm, "scope", "1", "number", "VLP_RATE", "name", "Rate");
        DynamicObject free = Fixtures.save("fidm_disc_variable", "model", dm, "scope", "1", "number", "VLP_YEAR", "name", "Year");
        // Same model but scope 2; of the three variables in dm only the two with scope 1 are
        // counted in the list below.
        Fixtures.save("fidm_disc_variable", "model", dm, "scope", "2", "number", "VLP_CHAP", "name", "Chapter only");
        // Scope 1 but in the other model, so it must not show in this model's list either.
        Fixtures.save("fidm_disc_variable", "model", otherDm, "scope", "1", "number", "VLP_ELSE", "name", "Elsewhere");
        DynamicObject dataset = Fixtures.save("fidm_dataset", "number", "DS01", "name", "Cash");
        // This link row is what makes VLP_RATE count as used by dataset Cash(DS01).
        Fixtures.save("fidm_dataset_variable", "dataset", dataset, "variable", used);
        FormShowParameter p = Host.showParameter("VariableListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView view = Host.open(p, null);
        BillList list = view.getControl("billlistap");
        assertEquals(2, list.getCurrentListAllRowCollection().size());

        list.selectRows(new Object[] {used.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_delete");
        // Exactly one tip is shown and no confirmation is asked, and the record can still be
        // loaded afterwards.
        assertEquals(Collections.singletonList("tip: 变量已被数据集 Cash(DS01)使用，不可删除。"), view.drainShown());
        assertNotNull(BusinessDataServiceHelper.loadSingle(used.getPkValue(), "fidm_disc_variable"));

        list.selectRows(new Object[] {free.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_delete");
        // The earlier messages were drained, so the first message now is the confirmation naming
        // the free variable's number and name.
        assertTrue(view.drainShown().get(0).contains("您正在删除编码为“VLP_YEAR”，名称为“Year”的全局变量，是否继续？"));
        // Answering the pending confirmation is what performs the delete; the success message and
        // the missing record only follow this step.
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), "fidm_disc_variable"));
        // Example: two rows before, one deleted, one left.
        assertEquals(1, list.getCurrentListAllRowCollection().size());
    }
}
