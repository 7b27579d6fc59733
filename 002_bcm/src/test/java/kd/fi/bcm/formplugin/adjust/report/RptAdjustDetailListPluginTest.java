/*
 * Checks how bcm_rptadjust_list_dt handles a saved per-user column setting for bcm_rptadjust_dt in
 * which the dseq column is hidden. The setting is written as JSON through UserConfigServiceHelper.
 * Opening the form must show a tip about the hidden sequence column and store visible 63 on the
 * first column while the second stays 0. After the hidden setting is written again,
 * btn_detail_link must throw KDBizException with the same text and again store 63. The setting is
 * cleared at the end.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class RptAdjustDetailListPluginTest {
    @Test
    void aHiddenSequenceColumnIsShownAgainWithATipOnOpeningAndRefusedOnALaterRefresh() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "RDL_M" + System.nanoTime());
        // The setting is keyed by the current request user's id, the same user the opened form
        // runs as.
        long user = Long.parseLong(RequestContext.get().getUserId());
        JSONArray setting = new JSONArray();
        // Two columns are written in order, dseq then number, each with visible 0; the checks read
        // them back by index 0 and 1.
        for (String key : new String[] {"dseq", "number"}) {
            JSONObject column = new JSONObject();
            column.put("listFieldKey", key);
            column.put("visible", 0);
            setting.add(column);
        }
        UserConfigServiceHelper.setSetting(user, "bcm_rptadjust_dt", setting.toJSONString());

        FormShowParameter p = Host.showParameter("bcm_rptadjust_list_dt");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("cslscheme", 0L);
        p.setCustomParam("scenario", 0L);
        p.setCustomParam("year", 0L);
        p.setCustomParam("period", 0L);
        p.setCustomParam("orgId", 0L);
        p.setCustomParam("key", "btn_detailed");
        p.setCustomParam("isnewopen", "btn_detailed");
        BaseView view = Host.open(p, null);
        assertTrue(view.drainShown().contains("tip: 请不要隐藏详细分列第一列：序号。"));
        JSONArray saved = JSONArray.parseArray(UserConfigServiceHelper.getSetting(user, "bcm_rptadjust_dt"));
        assertEquals(63, saved.getJSONObject(0).getIntValue("visible"));
        assertEquals(0, saved.getJSONObject(1).getIntValue("visible"));

        // Writing the hidden setting again makes the toolbar click meet a hidden first column a
        // second time.
        UserConfigServiceHelper.setSetting(user, "bcm_rptadjust_dt", setting.toJSONString());
        KDBizException e = assertThrows(KDBizException.class, () -> Host.itemClick(view, "toolbarap", "btn_detail_link"));
        assertEquals("请不要隐藏详细分列第一列：序号。", e.getMessage());
        saved = JSONArray.parseArray(UserConfigServiceHelper.getSetting(user, "bcm_rptadjust_dt"));
        assertEquals(63, saved.getJSONObject(0).getIntValue("visible"));
        UserConfigServiceHelper.clearSetting(user, "bcm_rptadjust_dt");
    }
}
