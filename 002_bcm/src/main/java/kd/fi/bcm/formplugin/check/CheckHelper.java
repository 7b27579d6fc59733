package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/** Helpers of the check (reconciliation) pages: original currency switch, sheet styles, period status of check records. */
public class CheckHelper {

    /** Fill colours of the detail sheet by style code: 1 header, 3 subtotal, 4 and 5 the alternating groups, 6 total (as the detail export). */
    private static final Map<String, String> COLORS = new HashMap<>(8);

    static {
        COLORS.put("1", "#dfdfdf");
        COLORS.put("3", "#d9d9d9");
        COLORS.put("4", "#ffffff");
        COLORS.put("5", "#d9e1f2");
        COLORS.put("6", "#c2c2c2");
    }

    /** Whether the model keeps original currency amounts (parameter CM031). */
    public static boolean isOpenOC(long modelId) {
        return ConfigServiceHelper.getBoolParam(modelId, "CM031");
    }

    /** The cell style of a style code: its fill colour. */
    public static Map<String, Object> getColorStyleMap(String code) {
        Map<String, Object> style = new HashMap<>(2);
        if (COLORS.containsKey(code)) {
            style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), COLORS.get(code));
        }
        return style;
    }

    /** Alignment style: centred (else right-aligned), vertically centred, wrapped when wordWrap. */
    public static Map<String, Object> getCenterStyleMap(boolean wordWrap, boolean center) {
        Map<String, Object> style = new HashMap<>(4);
        style.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), center ? 1 : 2);
        style.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
        style.put(SpreadProperties.SetCellStyleMethod.WW.k(), wordWrap);
        return style;
    }

    public static void setSpreadCenter(int r, int c, int rc, int cc, boolean wordWrap, boolean center, SpreadEasyInvoker invoker) {
        invoker.setStyle(r, c, rc, cc, getCenterStyleMap(wordWrap, center));
    }

    /** Thin grey borders round every cell of the range. */
    public static void setSpreadBorder(int r, int c, int rc, int cc, SpreadEasyInvoker invoker) {
        List<Object> borderColor = new ArrayList<>(1);
        borderColor.add("#CCCCCC");
        List<Object> borderStyle = new ArrayList<>(1);
        borderStyle.add("thin");
        Map<String, Object> border = new HashMap<>(2);
        border.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        border.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        Map<String, Object> style = new HashMap<>(1);
        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), border);
        invoker.setStyle(r, c, rc, cc, style);
    }

    /**
     * Whether the data period of every check record (its organisation, scenario, year and period) is open; tells the
     * records whose period is closed when not.
     */
    public static boolean isStatusAllOpen(Collection<?> ids, AbstractFormPlugin plugin, long modelId) {
        List<String> closed = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query("bcm_checkrecord", "id,number,entity.number,scene.id,year.id,period.id",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, record.getString("entity.number"), record.getLong("scene.id"),
                    record.getLong("year.id"), record.getLong("period.id"), "datastatus")) {
                closed.add(record.getString("number"));
            }
        }
        if (!closed.isEmpty()) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("对账记录%s所在期间的数据状态未打开，不能操作。", "CheckHelper_0",
                    "fi-bcm-formplugin"), String.join(",", closed)));
            return false;
        }
        return true;
    }

    /**
     * Opens the adjustment entry (bcm_rptadjust) a check record created, read-only with the check record's
     * Process and Currency members, in the entry page the adjustment lists open.
     */
    public static void openAdjustPage(long modelId, long adjustId, AbstractFormPlugin plugin) {
        DynamicObject adjustDy = BusinessDataServiceHelper.loadSingle(adjustId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        if (adjustDy == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该记录已经不存在。", "CheckHelper_1", "fi-bcm-formplugin"));
            return;
        }
        AdjustModel am = new AdjustModel();
        am.loadDynaObj2Model(adjustDy);
        if (am.getCheckrecordId() != 0L) {
            setCheckrecordInfo(am);
        }
        String process = adjustDy.getString("process");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("opentype", openType(process));
        param.setCustomParam("model", modelId);
        param.setCustomParam("selectedNodeId", adjustDy.getString("entity.id"));
        param.setCustomParam("multiplecurrency", adjustDy.getString("multiplecurrency"));
        param.setCustomParam("process", process);
        param.setCustomParam("maxgroup", AdjustModelUtil.getMaxGroupIndex(am.getId()));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
        param.setCloseCallBack(new CloseCallBack(plugin, "openPage"));
        plugin.getView().showForm(param);
    }

    /** The entry page's open type of a Process member, as the adjustment lists give it. */
    private static String openType(String process) {
        if ("IRpt".equalsIgnoreCase(process) || "CS".equalsIgnoreCase(process) || "DADJ".equalsIgnoreCase(process) || "DEJE".equalsIgnoreCase(process)) {
            return "rpt";
        }
        if ("ADJ".equalsIgnoreCase(process) || "CCADJ".equalsIgnoreCase(process) || "CADJ".equalsIgnoreCase(process) || "EJE".equalsIgnoreCase(process)) {
            return "adjust";
        }
        return "elim";
    }

    /** A check-record entry opens read-only, with its Process member and (when empty) its Currency member filled. */
    private static void setCheckrecordInfo(AdjustModel am) {
        for (CommDimensionEntry entry : am.getCommDimensionEntries()) {
            DynamicObject memberDy = null;
            if ("Process".equals(entry.getDimension().getNumber())) {
                memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
            } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                memberDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                        new QFilter("number", "=", currency.getString("currency.number")).and("model", "=", am.getModelId()).toArray());
            }
            if (memberDy != null) {
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            }
        }
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");
    }
}
