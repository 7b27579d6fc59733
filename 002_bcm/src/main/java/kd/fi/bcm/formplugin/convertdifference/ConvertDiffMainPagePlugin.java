/*
 * The page cache carries state between events: "baseinfo" holds the current base information as
 * JSON, and "pkid" holds the stored difference's id, which is absent until the first save.
 * afterCreateNewData fills the cache, showBaseInfo mirrors the JSON into the fields, and the info
 * dialog's return replaces it. save reads names and formulas from the model, but templates and
 * effective periods from the cached JSON. Because the new id is cached after a save, a second save
 * updates the same record instead of creating another.
 */
package kd.fi.bcm.formplugin.convertdifference;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

/**
 * Plug-in of the conversion difference main page (bcm_convertdiffmainpage); its list logs under this class.
 * The list opens it for a new difference with the info dialog's "baseinfo" (name, number, priority, unbizrule,
 * description, multitemplate, effective, periodtxt, fromchkupid) or for a stored one with "pkid" and type "edit".
 * The page shows the base information and the difference's formulas (lformulatemp, rformulatemp; a new one made
 * from a check formula, fromchkupid, starts from that formula's); "bar_base" reopens the info dialog on them and
 * "bar_save" saves the difference (bcm_convertdiffentity) in the list's model and scenario, as
 * ConvertDiffImportPlugin builds one (a new one disabled, status "0").
 */
public class ConvertDiffMainPagePlugin extends AbstractBaseFormPlugin {
    private static final String ENTITY = "bcm_convertdiffentity";
    private static final String BASEINFO = "baseinfo";
    private static final String PKID = "pkid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Edit mode needs both a pkid and type "edit"; any other opening reads the base
        // information from the baseinfo parameter instead.
        String pkid = (String) getFormCustomParam(PKID);
        JSONObject base;
        if (pkid != null && "edit".equals(getFormCustomParam("type"))) {
            DynamicObject diff = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkid), ENTITY);
            // With pkid cached, save loads and updates this record rather than creating a new one.
            getPageCache().put(PKID, pkid);
            base = new JSONObject();
            base.put("name", diff.getString("name"));
            base.put("number", diff.getString("number"));
            base.put("priority", diff.getString("priority"));
            base.put("unbizrule", diff.getBoolean("unbizrule"));
            base.put("description", diff.getString("description"));
            JSONArray templates = new JSONArray();
            // Only the template ids go into the JSON; save later reads them back as numbers.
            diff.getDynamicObjectCollection("multitemplate").forEach(t -> templates.add(t.getLong("fbasedataid_id")));
            base.put("multitemplate", templates);
            getModel().setValue("lformulatemp", diff.getString("lformulatemp"));
            getModel().setValue("rformulatemp", diff.getString("rformulatemp"));
        } else {
            base = JSON.parseObject((String) getFormCustomParam(BASEINFO));
            // getLongValue gives 0 when fromchkupid is missing, so 0 means there is no source
            // check formula and the formulas are not set.
            long fromchkupid = base.getLongValue("fromchkupid");
            if (fromchkupid != 0L) {
                DynamicObject chk = QueryServiceHelper.queryOne("bcm_chkformulasetting", "lformulatemp,rformulatemp",
                        new QFilter[]{new QFilter("id", "=", fromchkupid)});
                // A source check formula that is no longer found leaves the formulas unset instead
                // of failing.
                if (chk != null) {
                    getModel().setValue("lformulatemp", chk.getString("lformulatemp"));
                    getModel().setValue("rformulatemp", chk.getString("rformulatemp"));
                }
            }
        }
        // Both paths end here, so the cache and the fields start from the same base JSON.
        showBaseInfo(base);
    }

    private void showBaseInfo(JSONObject base) {
        // The cache keeps the whole JSON, including multitemplate, effective and periodtxt, which
        // have no fields on this page and which save reads from here.
        getPageCache().put(BASEINFO, base.toJSONString());
        getModel().setValue("number", base.getString("number"));
        getModel().setValue("name", base.getString("name"));
        getModel().setValue("priority", base.getString("priority"));
        getModel().setValue("unbizrule", base.getBooleanValue("unbizrule"));
        getModel().setValue("description", base.getString("description"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_save".equals(evt.getItemKey())) {
            save();
        } else if ("bar_base".equals(evt.getItemKey())) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_convertdiffinfo");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("KEY_MODEL_ID", getModelId());
            param.setCustomParam("KEY_SCENARIO_ID", getFormCustomParam("KEY_SCENARIO_ID"));
            // The dialog gets the cached base JSON and the id, which is null until the first save.
            param.setCustomParam(BASEINFO, getPageCache().get(BASEINFO));
            param.setCustomParam(PKID, getPageCache().get(PKID));
            param.setCustomParam("type", "edit");
            param.setCloseCallBack(new CloseCallBack(this, "bcm_convertdiffinfo"));
            getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // A dialog closed without return data leaves the base information as it was.
        if ("bcm_convertdiffinfo".equals(evt.getActionId()) && evt.getReturnData() != null) {
            // The return data is a string that deSerializedBytes decodes into the JSON text of the
            // new base information.
            showBaseInfo(JSON.parseObject((String) deSerializedBytes((String) evt.getReturnData())));
        }
    }

    @SuppressWarnings("unchecked")
    private void save() {
        String pkid = getPageCache().get(PKID);
        JSONObject base = JSON.parseObject(getPageCache().get(BASEINFO));
        DynamicObject diff;
        // A missing cached id means a new record. Only then are model, scenario, status "0",
        // creator and create time set, so an update keeps the stored ones.
        if (pkid == null) {
            diff = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            diff.set("model", getModelId());
            diff.set("scenario", getFormCustomParam("KEY_SCENARIO_ID"));
            diff.set("status", "0");
            diff.set("creator", RequestContext.get().getCurrUserId());
            diff.set("createtime", TimeServiceHelper.now());
        } else {
            diff = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkid), ENTITY);
        }
        diff.set("number", getModel().getValue("number"));
        diff.set("name", getModel().getValue("name"));
        diff.set("priority", getModel().getValue("priority"));
        diff.set("unbizrule", getModel().getValue("unbizrule"));
        diff.set("description", getModel().getValue("description"));
        diff.set("lformulatemp", getModel().getValue("lformulatemp"));
        diff.set("rformulatemp", getModel().getValue("rformulatemp"));
        diff.set("modifier", RequestContext.get().getCurrUserId());
        diff.set("modifytime", TimeServiceHelper.now());
        // The template rows are cleared and rebuilt from the cached ids, so removed templates do
        // not remain; with no ids the collection stays empty.
        DynamicObjectCollection templates = diff.getDynamicObjectCollection("multitemplate");
        templates.clear();
        JSONArray ids = base.getJSONArray("multitemplate");
        if (ids != null) {
            // Each id is read through Number, because fastjson may give an Integer or a Long for a
            // JSON number.
            ids.forEach(id -> templates.addNew().set("fbasedataid_id", ((Number) id).longValue()));
        }
        // the effective years and periods the info dialog gave; a stored difference keeps its own otherwise
        Map<String, ?> effective = base.getObject("effective", Map.class);
        if (effective != null) {
            EffectiveYearPeriodUtil.saveEffectiveInfo(diff, (Map) effective);
            diff.set("periodtxt", base.getString("periodtxt"));
        }
        DynamicObject saved = SaveServiceHelper.save(new DynamicObject[]{diff})[0];
        // Caching the saved id turns the next save into an update of this same record.
        getPageCache().put(PKID, saved.getPkValue().toString());
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ConvertDiffMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
    }
}
