/*
 * Serves the adjustment lists by building adjustment models and opening the entry form for them. A
 * model is either loaded from a saved record, filled with defaults from the page cache or a
 * parameter map, or taken from a template. Both open methods share createEntryParameter for the
 * form id, new-tab style, process, open type and close callback. Both pass the model to the page
 * serialized as bytes under adjust_model and show it through showEntry. The list's model id comes
 * from getModelId, and the page's KEY_MODEL_ID is copied from the page cache.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/** Base of the adjustment entry lists: loads adjustment models and opens the entry page for them. */
public class AbstractAdjustBaseListPlugin extends AbstractBaseListPlugin {

    /**
     * Form id of the entry page shown by both open methods.
     */
    protected static final String ENTRY_FORM = "bcm_adjustoffset_entry";

    /** IRpt, CS, DADJ and DEJE open as "rpt"; ADJ, CCADJ, CADJ and EJE as "adjust"; any other process as "elim". */
    protected String getOpenTypeByProcess(String sProcess) {
        // Matching ignores case, so "cadj" gives adjust and "irpt" gives rpt. sProcess must not be
        // null, and createEntryParameter only calls this with a non-null process.
        if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")
                || sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
            return "rpt";
        }
        if (sProcess.equalsIgnoreCase("ADJ") || sProcess.equalsIgnoreCase("CCADJ")
                || sProcess.equalsIgnoreCase("CADJ") || sProcess.equalsIgnoreCase("EJE")) {
            return "adjust";
        }
        return "elim";
    }

    /** The adjustment (bcm_rptadjust) with key pkId as a model; null when the record no longer exists. */
    protected AdjustModel getAdjustModel(Object pkId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        if (dy == null) {
            return null;
        }
        AdjustModel am = new AdjustModel();
        am.loadDynaObj2Model(dy);
        return am;
    }

    protected AdjustModel buildDefaultAdjustModel() {
        // Without a parameter map, the organisation comes from the page cache's selectedNodeId,
        // and year, period and scenario stay unset.
        return buildDefaultAdjustModel(null, new AdjustModel());
    }

    /** Fills am with the list's model, the selected organisation and, when given, the year, period and scenario of params. */
    protected AdjustModel buildDefaultAdjustModel(Map<String, Object> params, AdjustModel am) {
        am.setModelId(getModelId());
        Object merge = params == null ? getPageCache().get("selectedNodeId") : params.get("selectedNodeId");
        // A missing or blank node id gives 0, which leaves the merge party and owning organisation
        // unset; non-numeric text throws NumberFormatException from toLong.
        long mergeId = toLong(merge);
        if (mergeId != 0L) {
            am.setMergeId(mergeId);
            am.setBelongOrg(mergeId);
        }
        if (params != null) {
            // Keys are read as written here (yearId, perioId, scenarioId), and an absent key sets
            // 0.
            am.setYearId(toLong(params.get("yearId")));
            am.setPeriodId(toLong(params.get("perioId")));
            am.setScenarioId(toLong(params.get("scenarioId")));
        }
        return am;
    }

    /** A check-record entry opens read-only, with its Process member and (when empty) its Currency member filled. */
    public void setCheckrecordInfo(AdjustModel am) {
        // Process always takes the model's member for the adjustment's process. Currency is filled
        // only when it has no member, using the currency of the merge party's organisation for the
        // year and period. Other dimensions keep their member.
        for (CommDimensionEntry entry : am.getCommDimensionEntries()) {
            DynamicObject memberDy = null;
            if ("Process".equals(entry.getDimension().getNumber())) {
                memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
            } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                memberDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                        new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", am.getModelId()).toArray());
            }
            // When no member is found, the entry is left unchanged.
            if (memberDy != null) {
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            }
        }
        // Both flags are stored as the strings true and false, not as booleans.
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");
    }

    public boolean isCM017() {
        // Reads the boolean parameter CM017 of the list's model.
        return ConfigServiceHelper.getBoolParam(getModelId(), "CM017");
    }

    /** Opens the entry page of an existing adjustment (a tip when it no longer exists); a page already open for it is activated. */
    protected void openRptAdjustEntry(OperationStatus status, AdjustModel am) {
        if (am == null) {
            getView().showTipNotification(ResManager.loadKDString("该记录已经不存在。", "AbstractAdjustBaseListPlugin_0", "fi-bcm-formplugin"));
            return;
        }
        IFormView mainView = getView().getMainView();
        // The page id joins the list's page id and the adjustment id, e.g. "p1" and 42 give
        // "p142", so reopening the same adjustment from this list finds its open tab.
        String pageId = getView().getPageId() + am.getId();
        // Without a main view, the page is always opened anew.
        if (mainView != null && mainView.getView(pageId) != null) {
            IFormView child = mainView.getView(pageId);
            child.activate();
            getView().sendFormAction(child);
            return;
        }
        FormShowParameter param = createEntryParameter(status, am.getProcess());
        param.setPageId(pageId);
        param.setCustomParam("model", am.getModelId());
        param.setCustomParam("selectedNodeId", String.valueOf(am.getBelongOrg()));
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "cslscheme.id,entity.cslscheme.id", new QFilter[]{new QFilter("id", "=", am.getId())});
        // A scheme id of 0 on the adjustment falls back to its organisation's scheme, and a
        // missing record gives 0.
        long cslscheme = adjust == null ? 0L : adjust.getLong(adjust.getLong("cslscheme.id") != 0L ? "cslscheme.id" : "entity.cslscheme.id");
        param.setCustomParam("cslscheme", cslscheme == 0L ? null : cslscheme); // the adjustment's scheme, else its organisation's (none without), read by the page's getDefaultCslOrg
        param.setCustomParam("templatecatalog", am.getTemplatecatalog());
        param.setCustomParam("multiplecurrency", am.getMultiplecurrency());
        // This runs before serialization so the filled members and flags travel inside
        // adjust_model.
        if (am.getCheckrecordId() != 0L) {
            setCheckrecordInfo(am);
        }
        param.setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(am.getId()));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
        showEntry(param);
    }

    /**
     * Opens the entry page for a new adjustment: the page parameters are params, and with a template its spread
     * is loaded into the new entry.
     */
    protected void openAdjustOffsetEntry(OperationStatus status, AdjustModel am, Map<String, Object> params, Long templateId) {
        // params must be non-null here, since it is read directly below even when am is given;
        // with am null, the defaults come from params.
        AdjustModel adjust = am == null ? buildDefaultAdjustModel(params, new AdjustModel()) : am;
        Object process = params.get("process");
        FormShowParameter param = createEntryParameter(status, process == null ? adjust.getProcess() : process.toString());
        // Every parameter is copied first, so model, mergeid, loadType and template set below
        // override same-named entries of params.
        params.forEach(param::setCustomParam);
        param.setCustomParam("model", getModelId());
        // merge wins over selectedNodeId, and with neither the page gets no mergeid.
        Object merge = params.get("merge") != null ? params.get("merge") : params.get("selectedNodeId");
        if (merge != null) {
            param.setCustomParam("mergeid", merge.toString());
        }
        // A null or 0 template id, or one whose record is gone, opens a plain new entry without
        // loadType addByTemplate.
        if (templateId != null && templateId.longValue() != 0L) {
            DynamicObject tmp = BusinessDataServiceHelper.loadSingle(templateId, EntityMetadataCache.getDataEntityType("bcm_adjusttemplate"));
            if (tmp != null) {
                AdjustTemplateModel template = new AdjustTemplateModel();
                template.loadDynaObj2Model(tmp);
                adjust.setData(template.getData());
                adjust.setSpreadJson(template.getSpreadJson());
                template.getCommDimensionEntries().forEach(adjust::addCommDimensionEntries);
                template.getSpreadDimensionEntries().forEach(adjust::addSpreadDimensionEntries);
                for (String key : new String[]{"name", "bussnesstype", "balancetype"}) {
                    if (params.get(key) == null && template.get(key) != null) {
                        param.setCustomParam(key, template.get(key).toString()); // a new entry from a template takes its basic info
                    }
                }
                if (params.get("number") == null) {
                    param.setCustomParam("number", ""); // not numbered yet: the page reads the number unguarded
                }
                param.setCustomParam("loadType", "addByTemplate");
                param.setCustomParam("template", templateId);
            }
        }
        if (adjust.getSpreadDimensionEntries().isEmpty()) {
            AdjustModelUtil.fillBack2AdjustModel(this, adjust); // without a template the model's dimensions are its columns
        }
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        showEntry(param);
    }

    /** Writes one operation log per pair (operation name, description) of the model in one batch. */
    protected void writeBatchLogs(PairList<String, String> logs, long modelId) {
        // Each pair goes to its own batch call with a one-element description list, so n pairs
        // make n calls.
        for (Pair<String, String> log : logs) {
            List<String> descriptions = new ArrayList<>(1);
            descriptions.add(log.getP2());
            OperationLogUtil.batchWriteOperationLog(getView(), log.getP1(), descriptions, modelId);
        }
    }

    private FormShowParameter createEntryParameter(OperationStatus status, String process) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(ENTRY_FORM);
        param.setStatus(status);
        // Opens as a new main-window tab inside the tab container keyed _submaintab_.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        // A null process leaves both process and opentype unset.
        if (process != null) {
            param.setCustomParam("process", process);
            param.setCustomParam("opentype", getOpenTypeByProcess(process));
        }
        // The entry page's close reaches this plugin under action id openPage.
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        return param;
    }

    private void showEntry(FormShowParameter param) {
        IFormView parentView = getView().getParentView();
        // A list embedded in a parent view lets the parent show the entry and sends the parent's
        // actions; a top-level list shows it itself.
        if (parentView == null) {
            getView().showForm(param);
        } else {
            parentView.showForm(param);
            getView().sendFormAction(parentView);
        }
    }

    private static long toLong(Object value) {
        // Trims before parsing, so " 42 " gives 42 and null or blank gives 0; other non-numeric
        // text throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }
}
