package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Base page plugin for report adjustment drafts. It turns sheet rows into bcm_rptadjustdata
 * objects and handles the callbacks of the layout, linkage, cell F7 and audit dialogs.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {
    /**
     * Properties copied from the template object onto every new adjustment data row. Null values
     * are skipped, so the new object keeps its own default for them.
     */
    private final static String[] pro = { "adjust", "model", "scenario", "year", "period", "process", "audittrail",
            "entity", "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany",
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6" };

    /**
     * Builds one adjustment data row from sheet row effectRow[effectRowIndex] and appends it to
     * datalist. On the first problem it records a message against that row and returns, so the row
     * is not added.
     */
    private void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap,
            Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow, AdjustModel model, String curNumber,
            String curid, List<DynamicObject> datalist, String orgid, Sheet effectiveSheet, int effectRowIndex,
            boolean isMultiCurrency, String currrntOrgCurNumber, Object seqNumber, boolean isDefaultCurr) {
        Cell cell = null;
        // 构建调整数据
        DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        copyDyObject(datetmp, newDy);
        int row = effectRow.get(effectRowIndex);
        IDimMember mem = null;
        Long memId = null;
        String sign = null;
        int col = -1;
        for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
            sign = sp.getDimension().getMemberEntityNumber();
            // Unboxing: every spread dimension number must have a column in indexmap.
            col = indexmap.get(sp.getDimension().getNumber());
            cell = effectiveSheet.getCell(row, col);
            mem = (IDimMember) cell.getMemberFromUserObject().get(0);
            memId = (Long) cell.getUserObject("membid");
            // A member id that no longer resolves in the model's member tree stops the row, so
            // deleted members are never written.
            if (MemberReader.findMemberById(getAdjustModel().getModelId(), sp.getDimension().getMemberEntityNumber(),
                    memId).equals(IDNumberTreeNode.NotFoundTreeNode)) {
                getErrorCatcher().collectMsg(row, String.format(
                        ResManager.loadKDString("%1$s维度下%2$s成员不存在或者已删除", "AbstractRptAdjustDraftBasePlugin_74",
                                "fi-bcm-formplugin", new Object[0]),
                        sp.getDimension().getName(), cell.getUserObject("membname")));
                return;
            }
            if ("bcm_userdefinedmembertree".equals(sign)) {
                newDy.set(sp.getDimension().getFieldmapped(), memId);
            } else if ("bcm_entitymembertree".equals(sign)) {
                // orgid is replaced by the row's entity. The EC currency lookup below runs after
                // the loop and so uses this entity, not the value passed in.
                orgid = String.valueOf(memId);
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
                // DADJ和DEJE不能挂明细组织
                if (("DADJ".equals(getAdjustModel().getProcess())
                        || "DEJE".equals(getAdjustModel().getProcess()))
                        && QueryServiceHelper.exists("bcm_entitymembertree",
                                new QFilter[] { new QFilter("id", "=", memId), new QFilter("isleaf", "=", "1") })) {
                    getErrorCatcher().collectMsg(row, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AbstractRptAdjustDraftBasePlugin_75", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 有合并节点列时取该列的成员，否则取模型上的合并节点
                Integer mergeNode = indexmap.get("bcm_mergenode");
                if (mergeNode != null) {
                    Cell mergeCell = this.getEffectiveSheet().getCell(row, mergeNode.intValue());
                    newDy.set("merge", mergeCell.getUserObject("membid"));
                } else {
                    newDy.set("merge", Long.valueOf(getAdjustModel().getMergeId()));
                }
            } else {
                newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
            }
            if ("bcm_processmembertree".equals(sign)) {
                // Collects process numbers into the model as a ';'-joined list. A number already
                // contained in the string is not appended again.
                if (StringUtils.isEmpty(model.getProcess())) {
                    model.setProcess(mem.getNumber());
                } else {
                    if (!model.getProcess().contains(mem.getNumber())) {
                        model.setProcess(model.getProcess() + ";" + mem.getNumber());
                    }
                }
            }
        }

        // 判断运行时汇率取值的情况（EC去组织默认币）
        if ("EC".equals(curNumber)) {
            // EC means the entity's own default currency for the model's year and period. The row
            // is then flagged as default currency.
            DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.parseLong(orgid),
                    model.getYearId(), model.getPeriodId());
            if (cur == null) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("合并层组织的默认币找不到。", "AbstractRptAdjustDraftBasePlugin_76", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), cur.get("id"));
            newDy.set("isdefaultcurrency", "1");
        } else {
            newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), curid);
            newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
        }
        // 设置换算前的借贷信息
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
        // Values before conversion are stored as the cell holds them; an empty cell becomes 0.
        newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
        newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
        newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
        if (!isMultiCurrency) {
            // 不启用多币种，不需要考虑币种维度，直接取值
            dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
        } else {
            // 启用多币种
            if (currrntOrgCurNumber.equals(curNumber)) {
                dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
            } else {

                // 根据币种处理指标和汇率
                multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
            }
        }

        // 处理单据分录
        cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
        // On the link page the entry number is kept from the row as is.
        if (isLinkPage()) {
            newDy.set("dseq", cell.getValue());
        }
        // 联动页签从行上获取分录号
        else {
            // Other pages renumber from seqNumber, which must be a non-null Integer. For example,
            // seqNumber 2 gives dseq "03" and showseq 3.
            newDy.set("dseq", createSeqNumber((Integer) seqNumber));
            newDy.set("showseq", (Integer) seqNumber + 1);
        }
        // 处理说明
        cell = effectiveSheet.getCell(row, indexmap.get("description"));
        newDy.set("description", cell.getValue());
        // 处理分录的组号
        cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
        newDy.set("groupnum", cell.getValue());

        // 处理数据来源类型
        cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
        // An empty source, or one longer than one character, is replaced by 4 on the link page and
        // by 3 elsewhere. A one-character value is kept.
        newDy.set("entrysource", (ObjectUtils.isEmpty(cell.getValue())
                || cell.getValue().toString().length() > 1) ? (isLinkPage() ? 4 : 3) : cell.getValue());

        // 处理分录行类型
        cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
        newDy.set("entryrowtype", cell.getValue());

        cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
        // Missing change flag defaults to "0" and missing link source to 0L.
        newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
        cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
        newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());

        // 填充Olap维编号组织
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(model.getModelId()), adjust.getProcess(),
                newDy);

        // Only reached when no check above returned early.
        datalist.add(newDy);

    }

    /**
     * Reads rate, debit, credit and sum from the columns of one currency, keyed as prefix plus
     * currency number, e.g. "rate_USD". Values are stored as the cell holds them; empty cells
     * become 0.
     */
    private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber,
            Sheet effectiveSheet, DynamicObject newDy, int row) {
        Cell cell;
        int s1 = muitlCurrencyIndexMap.get("rate_" + curNumber);
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("rate", cell.getValue() == null ? 0 : cell.getValue());

        s1 = muitlCurrencyIndexMap.get("debit_" + curNumber);
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("debit", cell.getValue() == null ? 0 : cell.getValue());

        s1 = muitlCurrencyIndexMap.get("credit_" + curNumber);
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("credit", cell.getValue() == null ? 0 : cell.getValue());

        s1 = muitlCurrencyIndexMap.get("summoney_" + curNumber);
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("summoney", cell.getValue() == null ? 0 : cell.getValue());
    }

    /**
     * Turns a zero-based index into a one-based entry number. Below 10 it returns a zero-padded
     * string, e.g. 0 gives "01" and 8 gives "09". From index 9 on it returns the number itself,
     * e.g. 9 gives 10.
     */
    private Object createSeqNumber(int seqIndex) {
        return seqIndex < 9 ? "0" + (seqIndex + 1) : (seqIndex + 1);
    }

    /**
     * Reads rate and amounts from the base columns. A non-empty cell is parsed through its text
     * into BigDecimal, so text that is not a number throws NumberFormatException.
     */
    private void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet,
            DynamicObject newDy, int row) {
        int s1;
        Cell cell;
        s1 = indexmap.get("rate");
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("rate", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));

        s1 = indexmap.get("debit");
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("debit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));

        s1 = indexmap.get("credit");
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("credit", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));

        s1 = indexmap.get("summoney");
        cell = effectiveSheet.getCell(row, s1);
        newDy.set("summoney", cell.getValue() == null ? 0 : new BigDecimal(cell.getValue().toString()));
    }

    private void copyDyObject(DynamicObject temp, DynamicObject obj) {
        for (String s : pro) {
            if (temp.get(s) != null) {
                obj.set(s, temp.get(s));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String opkey = closedCallBackEvent.getActionId();
        // Permission is checked before the parent handler runs.
        checkPerm(opkey);
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // The returned model is cached and assigned first, so initPage below rebuilds from it.
            cacheReturnAdjustSerial(closedCallBackEvent);
            if (closedCallBackEvent.getReturnData() != null) {
                // Clears the cached spread and the model's data so initPage builds the sheet
                // afresh.
                getPageCache().remove(KEY_SPREAD_MODEL);
                getAdjustModel().setData(null);
                getAdjustModel().setSpreadJson(null);
                spread = null;
                initPage();
            }
        } else if ("confirm_creatlinkage".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                String result = (String) closedCallBackEvent.getReturnData();
                // A result of "2" passes true; any other string passes false.
                doRebuildLinkage("2".equals(result));
            }
        } else if ("cellF7".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The F7 applies to the top-left cell of the current selection.
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            // 当前列关联的维度
            String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
            Cell cell = this.getEffectiveSheet().getCell(row, col);
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            String input = null;
            // 主体和合并节点取ID，其他维度取编码
            if ("Entity".equalsIgnoreCase(entitysign)
                    || "bcm_mergenode".equalsIgnoreCase(entitysign)) {
                input = result.get("id").toString();
            } else {
                input = result.get("number").toString();
            }
            // 更新维度的值
            handleUpdateDimensionValueEvent(cell, entitysign, input);
            // F7选择后续处理
            afterF7ValueChanged(cell);
            // 表格事件的后续处理
            doAfterSpreadEventHandle(false);
            // 标记为已修改
            setModifyStatus(true);
        } else if ("action_audit".equals(actionId)) {
            Map<String, Long> yearPeriod = null;
            @SuppressWarnings("unchecked")
            Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            yearPeriod = returnData;
            if (yearPeriod != null) {
                // extend = 当前调整单id and iscontinuous = 1
                QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
                        .and(new QFilter("extend", "=", getAdjustModel().getId())).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query != null && query.size() > 0) {
                    getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Hook after a cell F7 value is written; empty by default.
     */
    protected void afterF7ValueChanged(Cell newCell) {

    }

    /**
     * True only when the form was opened for a new record.
     */
    protected boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 缓存弹窗返回的调整单模型
     * 
     * @param closedCallBackEvent
     */
    private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
        if (model != null) {
            cacheAdjustModel(model);
            adjust = model;
        }
    }

    /**
     * Empty by default; the layout callback calls it to rebuild the page.
     */
    protected void initPage() {

    }

    protected void buildSpreadData() {

    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
    }

    private String getFiledNameByNumber(long modelid, String number) {
        String selectFields = "fieldmapped";
        QFilter fmodelid = new QFilter("model", "=", modelid);
        QFilter fmodelid2 = new QFilter("number", "=", number);
        String field = QueryServiceHelper.queryOne("bcm_dimension", selectFields, new QFilter[] { fmodelid, fmodelid2 })
                .getString("fieldmapped");
        return field;
    }

    /**
     * Scans the given row left to right and returns the first cell whose "entitysign" equals sign,
     * or null when none does. sign must not be null.
     */
    protected Cell getHeaderBySignAndRow(String sign, int row) {
        Sheet sheet = getEffectiveSheet();
        int maxcol = sheet.getMaxColumnCount();
        for (int col = 0; col < maxcol; col++) {
            Cell cell = sheet.getCell(row, col);
            if (sign.equals(cell.getUserObject("entitysign"))) {
                return cell;
            }
        }
        return null;
    }

    @Override
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    private boolean hasLinkage() {
        boolean hasLinkPage = false;
        AdjustModel adjust = getAdjustModel();
        Long linkageAdjustId = adjust.getLinkagelinksourceId();
        QFBuilder linkBuilder = new QFBuilder();
        linkBuilder.add("model", "=", adjust.getModelId());
        if (linkageAdjustId.longValue() != 0) {
            linkBuilder.add("adjust", "in", Arrays.asList(adjust.getId(), linkageAdjustId));
        } else {
            linkBuilder.add("adjust", "=", adjust.getId());
        }
        linkBuilder.add("entrysource", "in", new String[] { "2", "4", "6" });
        if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
            // 暂存、保存、打回状态下重置历史联动数据
            if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {
                Map<Long, Long> source2LinkageMap = new LinkageMappingService(getModelId(), adjust.getYearId(),
                        adjust.getScenarioId(), adjust.getPeriodId(), Collections.singletonList(adjust.getId()))
                                .resetHistoryLinkageAdjustData();
                Long linkPageId = source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
                adjust.setLinkagelinksourceId(linkPageId);
                cacheAdjustModel(adjust);
            }
            hasLinkPage = true;
        }
        return hasLinkPage;
    }
}
