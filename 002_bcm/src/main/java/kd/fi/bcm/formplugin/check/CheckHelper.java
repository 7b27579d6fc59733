/*
 * Shared helpers of the check (reconciliation) pages. The spread helpers build style maps and send
 * them through a SpreadEasyInvoker. getColumnConfig decides the columns of the check detail from
 * what the model has; buildTableHead then writes the two header rows for that config and returns
 * the column of each field sign. isStatusAllOpen and checkAssign are guards that return false and
 * name the records or templates that block the action. openAdjustPage opens the adjustment entry
 * of a check record, and exportBillList writes the check records to an Excel workbook and hands it
 * to the client as a download.
 */
package kd.fi.bcm.formplugin.check;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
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
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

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
        // Codes with no colour, such as "2" or an unknown code, give an empty style map, so the
        // style call changes nothing.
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
        // The border colour and style each go as a one-element list inside a border map, which is
        // then set under the BORDER style key.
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
        // One query fetches all the records with an "in" filter; the period of each is then
        // checked one by one. Ids that no longer match a record are not returned and so block
        // nothing.
        for (DynamicObject record : QueryServiceHelper.query("bcm_checkrecord", "id,number,entity.number,scene.id,year.id,period.id",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, record.getString("entity.number"), record.getLong("scene.id"),
                    record.getLong("year.id"), record.getLong("period.id"), "datastatus")) {
                // Every closed record is collected, so the tip lists all of them rather than only
                // the first.
                closed.add(record.getString("number"));
            }
        }
        if (!closed.isEmpty()) {
            // The collected record numbers are joined with commas into the single message.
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
        // A removed entry only shows a tip; no page opens.
        if (adjustDy == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("该记录已经不存在。", "CheckHelper_1", "fi-bcm-formplugin"));
            return;
        }
        AdjustModel am = new AdjustModel();
        am.loadDynaObj2Model(adjustDy);
        // A check record id of 0 means the entry was not created by a check, so its members and
        // flags are left unchanged.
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
        // The model, with the members and flags set above, goes to the entry page in serialized
        // form.
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
        // When the entry page closes, the calling plugin is called back with the key "openPage".
        param.setCloseCallBack(new CloseCallBack(plugin, "openPage"));
        plugin.getView().showForm(param);
    }

    /** The entry page's open type of a Process member, as the adjustment lists give it. */
    private static String openType(String process) {
        // Comparisons ignore case. Any Process outside both lists, null included, opens as "elim".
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
            // The Process member is always replaced by the model's Process; the Currency member is
            // filled only when the entry has none.
            if ("Process".equals(entry.getDimension().getNumber())) {
                memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(), "bcm_processmembertree");
            } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                // The currency of the organisation for the merge node, year and period is looked
                // up, then its member is found by number within the model.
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
        // The flags are stored on the model as the strings "true" and "false".
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");
    }
    /**
     * The columns of the check detail, by column index: (field sign, title). Record head, the entry's
     * dimensions (audit trail and change type when the model has them, then the model's custom
     * dimensions), amounts (original currency when the model keeps it), difference, the adjustment
     * columns (not for records created by checking alone), modifier, time and mark.
     */
    public static Map<Integer, Pair<String, String>> getColumnConfig(long modelId, String createType) {
        // The order of this list decides the column indices. A model with no change type or audit
        // trail dimension, no custom dimensions and no original currency, with records created by
        // checking, gives 13 columns: 0-4 head, 5-7 amounts, 8 elimination, 9 difference, 10-12
        // modifier, time and mark.
        List<Pair<String, String>> cols = new ArrayList<>(32);
        cols.add(Pair.onePair("checktmpl", ResManager.loadKDString("对账模板", "CheckHelper_2", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("entity", ResManager.loadKDString("组织", "CheckHelper_3", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("myentity", ResManager.loadKDString("本方组织", "CheckHelper_4", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("oppositeentity", ResManager.loadKDString("往来组织", "CheckHelper_5", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("entryaccount", ResManager.loadKDString("科目", "CheckHelper_6", "fi-bcm-formplugin")));
        if (MemberReader.isExistChangeTypeDimension(modelId)) {
            // Change type is added before audit trail when a model has both.
            cols.add(Pair.onePair("entrychangetype", ResManager.loadKDString("变动类型", "CheckHelper_7", "fi-bcm-formplugin")));
        }
        if (MemberReader.isExistAuditTrailDimension(modelId)) {
            cols.add(Pair.onePair("entryaudittrail", ResManager.loadKDString("审计线索", "CheckHelper_8", "fi-bcm-formplugin")));
        }
        // Custom dimensions come in fieldmapped order, each with the sign "entry" followed by its
        // mapped field.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "name,fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", "0")}, "fieldmapped")) {
            cols.add(Pair.onePair("entry" + dim.getString("fieldmapped"), dim.getString("name")));
        }
        cols.add(Pair.onePair("entryecmoney", ResManager.loadKDString("本位币金额", "CheckHelper_9", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("entrycvtpath", ResManager.loadKDString("折算路径", "CheckHelper_10", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("entrycvtmoney", ResManager.loadKDString("对账金额", "CheckHelper_11", "fi-bcm-formplugin")));
        if (isOpenOC(modelId)) {
            cols.add(Pair.onePair("entryocmoney", ResManager.loadKDString("原币金额", "CheckHelper_12", "fi-bcm-formplugin")));
        }
        cols.add(Pair.onePair("entryelimmoney", ResManager.loadKDString("抵销金额", "CheckHelper_13", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("cvtdifmoney", ResManager.loadKDString("对账差异", "CheckHelper_14", "fi-bcm-formplugin")));
        // Every create type except check-only records gets the four adjustment columns.
        if (!CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            cols.add(Pair.onePair("adjustnumber", ResManager.loadKDString("调整单号", "CheckHelper_15", "fi-bcm-formplugin")));
            cols.add(Pair.onePair("diffmode", ResManager.loadKDString("差异处理方式", "CheckHelper_16", "fi-bcm-formplugin")));
            cols.add(Pair.onePair("status", ResManager.loadKDString("状态", "CheckHelper_17", "fi-bcm-formplugin")));
            cols.add(Pair.onePair("isautoelim", ResManager.loadKDString("自动抵销", "CheckHelper_18", "fi-bcm-formplugin")));
        }
        cols.add(Pair.onePair("modifier", ResManager.loadKDString("修改人", "CheckHelper_19", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("modifytime", ResManager.loadKDString("修改时间", "CheckHelper_20", "fi-bcm-formplugin")));
        cols.add(Pair.onePair("mark", ResManager.loadKDString("备注", "CheckHelper_21", "fi-bcm-formplugin")));
        // A LinkedHashMap keeps the columns in index order, 0 to size-1.
        Map<Integer, Pair<String, String>> config = new LinkedHashMap<>(cols.size());
        for (int i = 0; i < cols.size(); i++) {
            config.put(i, cols.get(i));
        }
        return config;
    }

    /**
     * Writes the two header rows of the detail sheet for the column config, as the detail export does: head and
     * dimension columns span both rows, amount columns sit under a group title; returns field sign to column.
     */
    public static Map<String, Integer> buildTableHead(long modelId, Sheet sheet, Map<Integer, Pair<String, String>> indexSignConfig,
            SpreadEasyInvoker invoker) {
        Map<String, Integer> signIndexConfig = new LinkedHashMap<>(16);
        // Field keys in this set, HEADER_1 plus the model's custom dimension signs, span both
        // header rows.
        Set<String> header1 = new HashSet<>(CheckDetailExport.HEADER_1);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "fieldmapped",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("issysdimension", "=", "0")})) {
            header1.add("entry" + dim.getString("fieldmapped"));
        }
        Map<String, List<Integer>> groups = new LinkedHashMap<>(4);
        for (Map.Entry<Integer, Pair<String, String>> entry : indexSignConfig.entrySet()) {
            int col = entry.getKey();
            String sign = entry.getValue().p1;
            // For a sign with an underscore, the key is the second segment and the side is "op"
            // only for an "op_" prefix. "op_entrycvtmoney" gives key "entrycvtmoney" and side
            // "op". A sign without an underscore is its own key, on side "my".
            String key = sign.contains("_") ? sign.split("_")[1] : sign;
            String side = sign.startsWith("op_") ? "op" : "my";
            signIndexConfig.put(sign, col);
            if (header1.contains(key)) {
                setHeadValue(sheet, invoker, 0, col, entry.getValue().p2);
                // Spans 2 rows by 1 column, so the title fills both header rows.
                invoker.setSpan(0, col, 2, 1);
                continue;
            }
            // Every other column has its own title in row 1; the branches below fill row 0 above
            // it.
            setHeadValue(sheet, invoker, 1, col, entry.getValue().p2);
            if ("myentity".equals(key)) {
                setHeadValue(sheet, invoker, 0, col, ResManager.loadKDString("本方单位", "CheckDetailPlugin_7", "fi-bcm-formplugin"));
            } else if ("oppositeentity".equals(key)) {
                setHeadValue(sheet, invoker, 0, col, ResManager.loadKDString("对方单位", "CheckDetailPlugin_8", "fi-bcm-formplugin"));
            } else if ("cvtdifmoney".equals(key)) {
                setHeadValue(sheet, invoker, 0, col, ResManager.loadKDString("对账差异", "CheckDetailPlugin_9", "fi-bcm-formplugin"));
                setHeadValue(sheet, invoker, 1, col, ResManager.loadKDString("对账金额", "CheckDetailPlugin_10", "fi-bcm-formplugin"));
            } else if (CheckDetailExport.HEADER_2.contains(key)) {
                groups.computeIfAbsent(side + "_cvt", k -> new ArrayList<>()).add(col);
            } else if (CheckDetailExport.HEADER_3.contains(key)) {
                groups.computeIfAbsent(side + "_elim", k -> new ArrayList<>()).add(col);
            }
        }
        // When no "op_" group exists, groupTitle drops the three-character side prefix and the
        // titles name no side.
        boolean twoSides = groups.containsKey("op_cvt") || groups.containsKey("op_elim");
        for (Map.Entry<String, List<Integer>> group : groups.entrySet()) {
            List<Integer> cols = group.getValue();
            int min = cols.stream().min(Integer::compareTo).orElse(0);
            int max = cols.stream().max(Integer::compareTo).orElse(0);
            setHeadValue(sheet, invoker, 0, min, groupTitle(group.getKey(), twoSides));
            // A group is spanned only when its columns are contiguous and there is more than one;
            // [7, 8, 9] spans three columns, while [7, 9] gets the title on column 7 only.
            if (max - min + 1 == cols.size() && cols.size() > 1) {
                invoker.setSpan(0, min, 1, cols.size());
            }
        }
        // The header colour and centring cover columns 0 to size-1, which matches the indices
        // getColumnConfig gives.
        if (!indexSignConfig.isEmpty()) {
            invoker.setStyle(0, 0, 2, indexSignConfig.size(), getColorStyleMap("1"));
            setSpreadCenter(0, 0, 2, indexSignConfig.size(), true, true, invoker);
        }
        return signIndexConfig;
    }

    private static void setHeadValue(Sheet sheet, SpreadEasyInvoker invoker, int row, int col, String value) {
        // Writes both the sheet model and the client, so the model's header text matches what is
        // shown.
        sheet.getCell(row, col).setValue(value);
        invoker.updataValue(row, col, value);
    }

    private static String groupTitle(String group, boolean twoSides) {
        // With twoSides false, "my_cvt" becomes "cvt" and "my_elim" becomes "elim". The default
        // covers "elim" and any other group.
        switch (twoSides ? group : group.substring(3)) {
            case "my_cvt":
                return ResManager.loadKDString("本方对账货币", "CheckDetailPlugin_13", "fi-bcm-formplugin");
            case "my_elim":
                return ResManager.loadKDString("本方抵销货币", "CheckDetailPlugin_14", "fi-bcm-formplugin");
            case "op_cvt":
                return ResManager.loadKDString("对方对账货币", "CheckDetailPlugin_15", "fi-bcm-formplugin");
            case "op_elim":
                return ResManager.loadKDString("对方抵销货币", "CheckDetailPlugin_16", "fi-bcm-formplugin");
            case "cvt":
                return ResManager.loadKDString("对账货币", "CheckDetailPlugin_11", "fi-bcm-formplugin");
            default:
                return ResManager.loadKDString("抵销货币", "CheckDetailPlugin_12", "fi-bcm-formplugin");
        }
    }

    /**
     * Whether the check template may be saved as assigned: no other enabled template of the model and scenario is
     * assigned to an organisation this template is assigned to while checking one of its accounts; else the message.
     */
    public static Pair<Boolean, String> checkAssign(long modelId, long scenId, DynamicObject tmpl) {
        long tmplId = LongUtil.toLong(tmpl.getPkValue());
        Set<Long> orgs = new HashSet<>();
        // The organisations this template is assigned to.
        for (DynamicObject row : QueryServiceHelper.query("bcm_checktmplassignentry", "entity.id",
                new QFilter[]{new QFilter("template", "=", tmplId)})) {
            orgs.add(row.getLong("entity.id"));
        }
        Set<Long> accounts = accountsOf(tmpl);
        // A template with no organisations or no accounts cannot overlap another, so it passes.
        if (orgs.isEmpty() || accounts.isEmpty()) {
            return Pair.onePair(Boolean.TRUE, "");
        }
        Set<Long> others = new HashSet<>();
        // Other templates assigned to any of the same organisations, whatever their model or
        // state; the load below narrows them.
        for (DynamicObject row : QueryServiceHelper.query("bcm_checktmplassignentry", "template.id",
                new QFilter[]{new QFilter("entity", "in", orgs), new QFilter("template", "!=", tmplId)})) {
            others.add(row.getLong("template.id"));
        }
        List<String> conflicts = new ArrayList<>();
        // Templates are loaded with their entry rows, because the accounts come from those rows.
        // Only enabled templates of the same model and scenario count.
        for (DynamicObject other : BusinessDataServiceHelper.load("bcm_checktmpl", "number,name,entryentity,entryentity.account",
                new QFilter[]{new QFilter("id", "in", others), new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenId),
                        new QFilter("isenable", "=", "1")})) {
            // One shared account is enough for a conflict; the template names are collected for
            // the message.
            if (accountsOf(other).stream().anyMatch(accounts::contains)) {
                conflicts.add(other.getString("name"));
            }
        }
        if (conflicts.isEmpty()) {
            return Pair.onePair(Boolean.TRUE, "");
        }
        return Pair.onePair(Boolean.FALSE, String.format(ResManager.loadKDString("对账模板%s已分配到相同的组织并包含相同的科目，不能保存。", "CheckHelper_22",
                "fi-bcm-formplugin"), String.join(",", conflicts)));
    }

    private static Set<Long> accountsOf(DynamicObject tmpl) {
        Set<Long> accounts = new HashSet<>();
        for (DynamicObject row : tmpl.getDynamicObjectCollection("entryentity")) {
            // Entry rows with no account are skipped.
            if (row.get("account") != null) {
                accounts.add(LongUtil.toLong(row.get("account")));
            }
        }
        return accounts;
    }

    /** Downloads the check records as an Excel file with the list's columns, organisations and templates shown in the show style. */
    public void exportBillList(IClientViewProxy proxy, DynamicObjectCollection records, String showStyle, String createType) throws IOException {
        // Fixed column order of the export. Records created by checking alone drop the four
        // adjustment columns, as getColumnConfig does.
        List<String> keys = new ArrayList<>(Arrays.asList("checktmpl", "entity", "myentity", "oppositeentity", "myecmoney", "mycvtpath", "mycvtmoney",
                "opecmoney", "opcvtpath", "opcvtmoney", "cvtdifmoney", "adjustnumber", "diffmode", "status", "isautoelim", "modifier", "modifytime"));
        if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
            keys.removeAll(Arrays.asList("adjustnumber", "diffmode", "status", "isautoelim"));
        }
        Map<String, String> titles = new HashMap<>(32);
        titles.put("checktmpl", ResManager.loadKDString("对账模板", "CheckHelper_2", "fi-bcm-formplugin"));
        titles.put("entity", ResManager.loadKDString("组织", "CheckHelper_3", "fi-bcm-formplugin"));
        titles.put("myentity", ResManager.loadKDString("本方组织", "CheckHelper_4", "fi-bcm-formplugin"));
        titles.put("oppositeentity", ResManager.loadKDString("往来组织", "CheckHelper_5", "fi-bcm-formplugin"));
        titles.put("myecmoney", ResManager.loadKDString("本方本位币金额", "CheckHelper_23", "fi-bcm-formplugin"));
        titles.put("mycvtpath", ResManager.loadKDString("本方折算路径", "CheckHelper_24", "fi-bcm-formplugin"));
        titles.put("mycvtmoney", ResManager.loadKDString("本方对账金额", "CheckHelper_25", "fi-bcm-formplugin"));
        titles.put("opecmoney", ResManager.loadKDString("对方本位币金额", "CheckHelper_26", "fi-bcm-formplugin"));
        titles.put("opcvtpath", ResManager.loadKDString("对方折算路径", "CheckHelper_27", "fi-bcm-formplugin"));
        titles.put("opcvtmoney", ResManager.loadKDString("对方对账金额", "CheckHelper_28", "fi-bcm-formplugin"));
        titles.put("cvtdifmoney", ResManager.loadKDString("对账差异", "CheckHelper_14", "fi-bcm-formplugin"));
        titles.put("adjustnumber", ResManager.loadKDString("调整单号", "CheckHelper_15", "fi-bcm-formplugin"));
        titles.put("diffmode", ResManager.loadKDString("差异处理方式", "CheckHelper_16", "fi-bcm-formplugin"));
        titles.put("status", ResManager.loadKDString("状态", "CheckHelper_17", "fi-bcm-formplugin"));
        titles.put("isautoelim", ResManager.loadKDString("自动抵销", "CheckHelper_18", "fi-bcm-formplugin"));
        titles.put("modifier", ResManager.loadKDString("修改人", "CheckHelper_19", "fi-bcm-formplugin"));
        titles.put("modifytime", ResManager.loadKDString("修改时间", "CheckHelper_20", "fi-bcm-formplugin"));
        String fileName = ResManager.loadKDString("对账记录", "CheckMainPagePlugin_43", "fi-bcm-formplugin");
        // try-with-resources closes the workbook once the file has been written.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            XSSFSheet sheet = wb.createSheet(fileName);
            XSSFRow head = sheet.createRow(0);
            for (int c = 0; c < keys.size(); c++) {
                // Titles go in row 0, and record r goes in row r+1.
                head.createCell(c).setCellValue(titles.get(keys.get(c)));
            }
            for (int r = 0; r < records.size(); r++) {
                DynamicObject record = records.get(r);
                XSSFRow row = sheet.createRow(r + 1);
                for (int c = 0; c < keys.size(); c++) {
                    String key = keys.get(c);
                    Object value = billValue(record, key, showStyle);
                    // Amounts are written as numbers through double, other values as text; a null
                    // value leaves the cell blank.
                    if (value instanceof BigDecimal) {
                        row.createCell(c).setCellValue(((BigDecimal) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue(String.valueOf(value));
                    }
                }
            }
            // The value writeFile returns is sent to the client as the "download" action; the
            // export task also uses it as "fileUrl".
            proxy.addAction("download", ImportAndExportUtil.writeFile(wb, fileName));
        }
    }

    private static Object billValue(DynamicObject record, String key, String showStyle) {
        switch (key) {
            case "checktmpl":
            case "entity":
            case "myentity":
            case "oppositeentity":
                // "number" shows the number, "numbername" shows "number - name", and any other
                // style, null included, shows the name.
                if ("number".equals(showStyle)) {
                    return record.getString(key + ".number");
                }
                if ("numbername".equals(showStyle)) {
                    return record.getString(key + ".number") + " - " + record.getString(key + ".name");
                }
                return record.getString(key + ".name");
            case "diffmode":
                // An empty code gives an empty text; otherwise the int code is mapped to its enum
                // name.
                return StringUtils.isNotEmpty(record.getString(key)) ? DiffModeEnum.getEnum(record.getInt(key)).getName() : "";
            case "status":
                return StringUtils.isNotEmpty(record.getString(key)) ? CheckStatusEnum.getEnum(record.getInt(key)).getName() : "";
            case "isautoelim":
                // One of two fixed marks, for automatic elimination on or off.
                return record.getBoolean(key) ? "\u221a" : "\u00d7";
            case "modifier":
                return record.getString("modifier.name");
            case "modifytime":
                // A missing modify time gives an empty text.
                return record.getDate(key) == null ? "" : DateTimeUtils.format(record.getDate(key));
            case "myecmoney":
            case "mycvtmoney":
            case "opecmoney":
            case "opcvtmoney":
            case "cvtdifmoney":
                return record.getBigDecimal(key);
            default:
                return record.getString(key);
        }
    }
}
