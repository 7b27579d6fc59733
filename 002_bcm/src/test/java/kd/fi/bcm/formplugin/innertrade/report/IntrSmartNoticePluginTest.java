/*
 * Checks the notice dialog, which is opened as a child of a parent view with KEY_MODEL_ID. A model
 * with no saved selection starts with the default greeting text. A model whose bcm_userselect
 * config holds intrNoticeContent loads its two send flags and its content. Confirming checks that
 * at least one side is chosen and that the content is not blank. Only then does it close and hand
 * the parent a map with the same three keys as the stored config.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class IntrSmartNoticePluginTest {
    private static BaseView open(BaseView parent, long model) {
        FormShowParameter p = Host.showParameter("IntrSmartNoticePlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        return Fixtures.child(p, parent);
    }

    @Test
    void theNoticeStartsFromTheUsersSavedTextAndNeedsARecipientAndContentBeforeItIsReturned() throws Exception {
        Fixtures.loadRegistry();
        long saved = Fixtures.save("bcm_model", "number", "ISN_M1").getLong("id");
        long fresh = Fixtures.save("bcm_model", "number", "ISN_M2").getLong("id");
        // The config JSON stored here for the saved model is what the second dialog shows: seller
        // true, buyer false, content "Please check".
        Fixtures.save("bcm_userselect", "model", saved, "modifier", RequestContext.getOrCreate().getCurrUserId(), "application", "1",
                "formid", " ", "modifydate", new Date(),
                "config", "{\"intrNoticeContent\":{\"isSendSeller\":true,\"isSendBuyer\":false,\"content\":\"Please check\"}}");
        BaseView parent = Fixtures.openParent();

        // The fresh model has no selection row, so its content falls back to the default greeting,
        // which starts with five spaces.
        assertTrue(String.valueOf(open(parent, fresh).getModel().getValue("content")).startsWith("     你好，你已填报的"));

        BaseView view = open(parent, saved);
        assertEquals("Please check", view.getModel().getValue("content"));
        assertEquals(true, view.getModel().getValue("issendseller"));
        assertEquals(false, view.getModel().getValue("issendbuyer"));

        // With both flags false, the first btnok click gives the choose-at-least-one-side message.
        Host.setValue(view, "issendseller", false, -1);
        Host.click(view, "btnok");
        Host.setValue(view, "issendbuyer", true, -1);
        // Content made only of spaces counts as empty, so the second click gives the enter-content
        // message.
        Host.setValue(view, "content", "   ", -1);
        Host.click(view, "btnok");
        List<String> shown = view.drainShown();
        // Both messages are drained together, in the order of the two clicks, and neither click
        // closed the dialog.
        assertEquals(2, shown.size(), shown.toString());
        assertTrue(shown.get(0).contains("至少选择其中一方发送通知。"), shown.get(0));
        assertTrue(shown.get(1).contains("请输入通知内容。"), shown.get(1));
        assertFalse(view.isClosed());

        Host.setValue(view, "content", "Fix the gap", -1);
        Host.click(view, "btnok");
        assertTrue(view.isClosed());
        // The returned map uses the config's key names isSendSeller, isSendBuyer and content, not
        // the field keys.
        Map<?, ?> returned = (Map<?, ?>) Fixtures.parentOf(parent).returned;
        assertEquals(false, returned.get("isSendSeller"));
        assertEquals(true, returned.get("isSendBuyer"));
        assertEquals("Fix the gap", returned.get("content"));
    }
}
