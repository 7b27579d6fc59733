/*
 * Covers deleting disclosure models from the model list and opening a model's card. adminOf makes
 * the current user an administrator of a model through a permission row for app fidm. The first
 * test opens the list under a current model and tries three deletes in turn: one without admin
 * rights, one on a model that holds a template, and one on a model of both apps. The second test
 * double-clicks a model's row and inspects the card that opens.
 */
package kd.fi.bcm.formplugin.disclosure.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DiscModelListPluginTest {
    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    private static DynamicObject adminOf(DynamicObject dm) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        // The permission is keyed by fidmmodel and app fidm, unlike the guide test's model field.
        perm.set("fidmmodel", dm);
        perm.set("app", "fidm");
        perm.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {perm});
        // The row is returned so the test can check later that deleting a shared model removes it.
        return perm;
    }

    @Test
    void onlyAnAdminDeletesAModelAndOnlyOnceItHoldsNoTemplatesAModelOfBothAppsGoesToTheOther() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject current = Fixtures.save("fidm_model", "number", "DML_CUR", "apptype", "1", "status", "1");
        DynamicObject foreign = Fixtures.save("fidm_model", "number", "DML_X", "apptype", "1", "status", "1");
        DynamicObject withTemplate = Fixtures.save("fidm_model", "number", "DML_T", "apptype", "1", "status", "1");
        // Apptype "3" marks the model shared by both apps. The other models use "1".
        DynamicObject shared = Fixtures.save("fidm_model", "number", "DML_S", "apptype", "3", "status", "1");
        Fixtures.save("fidm_template", "model", withTemplate.getLong("id"), "number", "DML_T01");
        // Only withTemplate and shared get admin rows. foreign has none.
        adminOf(withTemplate);
        DynamicObject sharedAdmin = adminOf(shared);
        FormShowParameter p = Host.showParameter("DiscModelListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(current.getLong("id")));
        p.setAppId("fidm");
        BaseView view = Host.open(p, null);
        // Discards whatever the list showed on opening, so later checks see only the delete
        // messages.
        view.drainShown();
        BillList list = view.getControl("billlistap");

        list.selectRows(new Object[] {foreign.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_delete");
        // A non-admin gets an error straight away, with no confirmation.
        assertEquals(Collections.singletonList("error: 您不是该体系管理员,无法操作。"), view.drainShown());

        list.selectRows(new Object[] {withTemplate.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_delete");
        assertTrue(view.drainShown().get(0).contains("确认是否删除"));
        Host.answer(view, MessageBoxResult.Yes);
        // The template check runs only after Yes, so the tip follows the confirmation and the
        // model stays stored.
        assertEquals(Collections.singletonList("tip: 该体系下存在模板，不可删除。"), view.drainShown());
        assertNotNull(BusinessDataServiceHelper.loadSingle(withTemplate.getPkValue(), "fidm_model"));

        list.selectRows(new Object[] {shared.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_delete");
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        // The shared model is not removed: its apptype becomes "2" and its admin row is deleted.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(shared.getPkValue(), "fidm_model").getString("apptype"));
        assertFalse(QueryServiceHelper.exists("bcm_modelperm", new QFilter("id", "=", sharedAdmin.getPkValue()).toArray()));
    }

    /** A double click opens the model card (fidm_model, DmModelFormPlugin): a consolidation-sourced model shows source bcm_model, number locked. */
    @Test
    void theCardOfAConsolidationSourcedModelShowsItsSourceAndLocksItsNumber() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject dm = Fixtures.save("fidm_model", "number", "DML_CARD", "name", "Card", "apptype", "1", "status", "1", "modeltype", "1");
        FormShowParameter p = Host.showParameter("DiscModelListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm.getLong("id")));
        p.setAppId("fidm");
        BillList list = Host.open(p, null).getControl("billlistap");
        int row = 0;
        // Scans for the model's row index. If the model is not listed, get throws and the test
        // fails.
        while (!dm.getPkValue().equals(list.getCurrentListAllRowCollection().get(row).getPrimaryKeyValue())) {
            row++;
        }
        list.fireRowDoubleClick(row);
        // The card is the latest fidm_model view opened.
        BaseView card = Host.views().stream().filter(v -> "fidm_model".equals(v.getFormShowParameter().getFormId())).reduce((a, b) -> b).get();
        assertEquals("bcm_model", card.getModel().getValue("modelsourcetype"));
        // For this modeltype "1" model the card reports source bcm_model and disables the number
        // field.
        assertEquals(Boolean.FALSE, card.getEnableStates().get("number"));
    }
}
