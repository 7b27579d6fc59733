package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * 多维调整表-分录页
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener,
        IAfterEventHandle {

    /**
     * 查看联动分录
     */
    private void actionViewLinkage() {
        if (!hasLinkage()) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        AdjustModel adjustModel = this.getAdjustModel();
        if (adjustModel.getLinkagelinksourceId() != 0) {
            AdjustModel linkageAdjust = new AdjustModel();
            // If the source adjustment cannot be loaded, the exception is swallowed and the
            // current adjustment is shown as the linkage page instead.
            try {
                DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(), EntityMetadataCache
                        .getDataEntityType("bcm_rptadjust"));
                linkageAdjust.loadDynaObj2Model(dy);
                adjustModel = linkageAdjust;
            } catch (Exception e) {
                // 不处理
            }
        }
        adjustModel.put("isIncludeLinkage", "true");
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The page id is the part of the current page id before the first "-", then the adjustment
        // id, then "link". For example, "abc-7" with adjustment 42 gives "abc-42link", so a second
        // request finds and activates the open tab instead of opening another.
        String pageId = getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";

        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_adjustoffset_entry");
            param.setCustomParam("isLinkPage", true);
            param.setStatus(OperationStatus.EDIT);
            param.setCaption(ResManager.loadKDString("联动分录", "AbstractRptAdjustDraftBasePlugin_79", "fi-bcm-formplugin", new Object[0]));
            param.setPageId(pageId);
            param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            // Long.valueOf throws if the model id is missing from the page cache, so the cache
            // must hold it before a linkage page is opened.
            param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
            param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
            DynamicObject scenario = (DynamicObject)getModel().getValue("bcm_scenemembertree_scenario");
            // The scenario id is passed only when a scenario with an id is selected.
            if ((scenario != null) && (scenario.get("id") != null)) {
                param.setCustomParam("KEY_SCENARIO_ID",
                        String.valueOf(scenario.getLong("id")));
            }
            param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
            param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
            param.setCustomParam("frompage",
                    "editpage");
            param.setCustomParam("mergeid", this.getFormCustomParam("mergeid"));
            param.setCustomParam("opentype", this.getFormCustomParam("opentype"));
            // 方案id
            param.setCustomParam("cslscheme", getFormCustomParam("cslscheme"));
            param.setCustomParam("yearNum",((DynamicObject)getModel().getValue("bcm_fymembertree_year")).getString("number"));
            param.setCustomParam("periodId",getAdjustModel().getPeriodId());
            param.setCustomParam("pageNumber",getView().getFormShowParameter().getFormId());
            param.setCustomParam("multiplecurrency",adjustModel!=null?adjustModel.getMultiplecurrency():null);
            // Without a parent view the form opens from this view. Otherwise the parent opens it,
            // and its actions are sent back to the client.
            if (parentView == null) {
                getView().showForm(param);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 查看源分录
     */
    private void actionViewSourcePage() {
        long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
        AdjustModel soruceAdjust = new AdjustModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // Uses the same prefix rule as the linkage page, with the suffix "source". It falls back
        // to this adjustment's own id when there is no linkage source.
        String pageId = getView().getPageId().split("-")[0] + "-"
                + (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId,
                    EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            soruceAdjust.loadDynaObj2Model(dy);
            String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());
            long modelId = getModelId();
            FormShowParameter param = new FormShowParameter();
            param.setPageId(pageId);
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", modelId);
            param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
            param.setCustomParam("isLinkPage",
                    false);
            param.setCustomParam("opentype", opentype);
            param.setCustomParam("model", modelId);
            param.setCustomParam("mergeid", this.getFormCustomParam("mergeid"));
            param.setCustomParam("process", soruceAdjust.getProcess());
            param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
            param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
            param.setFormId("bcm_adjustoffset_entry");
            int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId);
            param.setCustomParam("maxgroup", maxgroup);
            param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));
            if (parentView == null) {
                getView().showForm(param);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * Groups the effective rows by the balance type and checks that every group balances.
     */
    private boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balanceType) {
        // An empty selection is rejected here so that the grouping below always has at least one
        // row.
        if (effectRow.size() < 1) {
            throw new KDBizException(
                    ResManager.loadKDString("无组织成员，不能保存或暂存。", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin", new Object[0]));
        }
        // balance type 1 groups rows by group number, 3 by organization; other types are not checked
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int groupNumIndex = indexmap.get("groupnum");
        int entityIndex = indexmap.get("Entity");
        int size = effectRow.size();
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, List<Integer>> groupMap = new HashMap<>(16);
        if ("1".equals(balanceType)) {
            for (int j = 0; j < size; j++) {
                int i = effectRow.get(j);
                Cell groupCell = effectiveSheet.getCell(i, groupNumIndex);
                // Every row without a group number goes into one bucket, which is balanced as a
                // whole and numbered later in checkAllBalance.
                if (groupCell.getValue() == null) {
                    setGroupMap(groupMap, i, "noGroupNum");
                } else {
                    setGroupMap(groupMap, i, groupCell.getValue().toString());
                }
            }
        } else if ("3".equals(balanceType)) {
            for (int j = 0; j < size; j++) {
                int i = effectRow.get(j);
                Cell orgCell = effectiveSheet.getCell(i, entityIndex);
                if (orgCell.getValue() == null) {
                    setGroupMap(groupMap, i, "noOrgInfo");
                } else {
                    // Only the first member on the entity cell is used as the grouping key, so
                    // rows are grouped by that organization's number.
                    String orgNumber = ((IDimMember)orgCell.getMemberFromUserObject().get(0)).getNumber();
                    setGroupMap(groupMap, i, orgNumber);
                }
            }
        } else {
            return true;
        }
        return checkAllBalance(groupNumIndex, effectiveSheet, groupMap);
    }

    /**
     * Stops at the first unbalanced group and returns false, but values already queued for earlier
     * groups are still pushed to the client and amounts are recalculated. If the map is empty, the
     * result stays false.
     */
    private boolean checkAllBalance(int groupNumIndex, Sheet effectiveSheet,
            Map<String, List<Integer>> groupMap) {
        boolean result = false;
        List<Map<String, Object>> cellValues = new ArrayList(10);
        for (Map.Entry<String, List<Integer>> entry : groupMap.entrySet()) {
            List<Integer> tempGroup = entry.getValue();
            if (!checkBalance(tempGroup, cellValues)) {
                result = false;
                break;
            }
            // The balance check runs before the group number is assigned, so an unbalanced
            // ungrouped set never gets a number.
            if ("noGroupNum".equals(entry.getKey())) {
                // Rows that had no group number all receive one shared new group, "G" plus the
                // current maximum group number, so they count as a single group once saved.
                setGroupCellValue(tempGroup, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
            }
            result = true;
        }
        // 更新到客户端
        cacheSpreadModel();
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
        // 重新计算金额
        calMoney();
        return result;
    }

    /**
     * Creates the list the first time a key is seen. Row indexes keep the order in which they are
     * added.
     */
    protected void setGroupMap(Map<String, List<Integer>> groupMap, int i, String groupNum) {
        List<Integer> tempGroup = groupMap.get(groupNum);
        if (tempGroup == null) {
            tempGroup = new ArrayList(10);
        }
        tempGroup.add(i);
        groupMap.put(groupNum, tempGroup);
    }

    /**
     * In the pattern, "#,###" groups thousands and each "#" after the point allows up to 15
     * fraction digits without trailing zeros. For example, 1234567.50 is shown as "1,234,567.5",
     * and debit 100 minus credit 350 is shown as "-250". Both totals must be non-null because
     * their difference is always computed.
     */
    protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
        StatusBarModel statusBarModel = new StatusBarModel();
        String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
        statusBarModel.setStatus(reportStatus);
        StringBuilder info = new StringBuilder();
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        int dataPerm = getDataPerm();
        if (this.isCalcBefore()) {
            info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83", "fi-bcm-formplugin", new Object[0]));
            // Without data permission the amounts are shown as "***", but the page cache below
            // still receives the real values.
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        } else {
            info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        }
        info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin", new Object[0]));
        info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total.subtract(credit_total)));
        statusBarModel.setCellNameStr(info.toString());
        // These are stored through BigDecimal.toString, so they are unformatted and unmasked.
        this.getPageCache().put("debit_total", String.valueOf(debit_total));
        this.getPageCache().put("credit_total", String.valueOf(credit_total));
        this.getPageCache().put("debit_credit_sub", String.valueOf(debit_total.subtract(credit_total)));
        invokeSetDisplayContentMethod(statusBarModel);
    }

    /**
     * 更新显示内容
     */
    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        // "adjustreport" is the spread control key, the same one used when pushing cell values in
        // checkAllBalance.
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
    }

    /**
     * Only the three button keys change the journal type. Any other key leaves the type empty, so
     * nothing is saved and no button visibility changes.
     */
    private void changeJournalType(String itemKey) {
        AdjustModel adjustModel = this.getAdjustModel();
        DynamicObject rptAadjust = this.getRptAdjustById(adjustModel.getId());
        String toJournalType = "";
        switch (itemKey) {
            case "btn_normal_to_period":
                toJournalType = JournalTypeEnum.PERIOD.getKey();
                // Visibility is switched before saving, so it changes even when the adjustment
                // record is not found.
                this.getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                this.getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_normal_to_year":
                toJournalType = JournalTypeEnum.YEAR.getKey();
                this.getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                this.getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_continue_to_normal":
                toJournalType = JournalTypeEnum.NORMAL.getKey();
                this.getView().setVisible(true, "btn_normal_to_period", "btn_normal_to_year");
                this.getView().setVisible(false, "btn_continue_to_normal");
                break;
            default:
                break;
        }

        // The record is saved first, and only then are the form value and the cached model
        // updated.
        if (rptAadjust != null && !"".equals(toJournalType)) {
            rptAadjust.set("journaltype", toJournalType);
            rptAadjust.set("modifier", getUserId());
            rptAadjust.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] {rptAadjust});
            this.getModel().setValue("journaltype", toJournalType);
            // The journal type key is parsed as an integer, so it must be numeric.
            adjustModel.setJournaltype(Integer.parseInt(toJournalType));
            cacheAdjustModel(adjust);
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("变更成功", "AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Defaults to false. Subclasses that save multi-currency data return true.
     */
    protected boolean isMultiCurrencySave() {
        return false;
    }

    /**
     * The column map is built once per page and cached under "otherCurrencyMap". Later calls reuse
     * it even if the sheet's columns change.
     */
    protected Map<String, Integer> getMuitlCurrencyIndexMap() {
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if (getPageCache().get("otherCurrencyMap") != null) {
            muitlCurrencyIndexMap = (Map)ObjectSerialUtil.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
        }
        if (muitlCurrencyIndexMap == null) {
            muitlCurrencyIndexMap = new HashMap<>(16);
            Sheet effectiveSheet = getEffectiveSheet();
            for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
                Cell cell = getHeader(i);
                if (cell != null) {
                    String sign = (String)cell.getUserObject("entitysign");
                    // A column counts only if its header has a non-empty entity sign that does not
                    // start with "bcm_" and is not listed in NOT_DIMENSION. If two headers share a
                    // sign, the later column index wins.
                    if (StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_")
                            && !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
                        muitlCurrencyIndexMap.put(sign, i);
                    }
                }
            }
            getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
        }
        return muitlCurrencyIndexMap;
    }

    /**
     * The title shows the Year and Period member names from the common dimension entries, and an
     * empty string where one is missing. If two entries share a dimension number, the later one
     * wins.
     */
    protected void setTitle() {
        Map<String, String> dim = new HashMap<>(16);
        for (CommDimensionEntry comm : this.getAdjustModel().getCommDimensionEntries()) {
            if (comm.getDimension() != null && comm.getMember() != null) {
                String dimNumber = comm.getDimension().getNumber();
                String memberName = comm.getMember().getName();
                dim.put(dimNumber, memberName);
            }
        }
        Label title = this.getControl("title");
        StringJoiner sj = new StringJoiner(" | ");
        sj.add(ResManager.loadKDString("名称：", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0])
                .concat(this.getAdjustModel().getName()))
                .add(ResManager.loadKDString("财年：", "AbstractRptAdjustDraftBasePlugin_88", "fi-bcm-formplugin", new Object[0])
                        .concat(dim.getOrDefault("Year", "")))
                .add(ResManager.loadKDString("期间：", "AbstractRptAdjustDraftBasePlugin_89", "fi-bcm-formplugin", new Object[0])
                        .concat(dim.getOrDefault("Period", "")))
                .add(ResManager.loadKDString("业务类型：", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0])
                        .concat((String)AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(), "")));
        title.setText(sj.toString());
    }

    /**
     * 报表调整表-审核
     */
    private void audit(OperationResult operationResult, List<Long> pks) {
        long id = pks.get(0);
        DynamicObject one = getRptAdjustById(id);
        if (one != null) {
            // 1.执行审核操作
            if (operationResult.getAllErrorInfo().size() == 0) {
                // Step 1 runs only when the incoming result has no errors. Step 2 then reads
                // either that incoming result or the flow operation's result, so earlier errors
                // are reported as an audit failure.
                pks.add(id);
                AdjustFlowOperation adjustFlowOperation = new AdjustFlowOperation(getModelId(), pks, AdjustOperTypeEnum.AUDITOPERATION);
                adjustFlowOperation.setOpenMutex(false);
                adjustFlowOperation.excute();
                // The flow result replaces the incoming one, so only its errors decide success
                // from here on.
                operationResult = adjustFlowOperation.getOperationResult();
            }
            // 2.审核操作成功
            if (operationResult.getAllErrorInfo().size() == 0) {
                updateAuditStatus(one, RptAdjustStatusEnum.AUDIT.status(), RptAdjustStatusEnum.AUDIT.text());
                this.getView().showSuccessNotification(ResManager.loadKDString("审核成功。",
                        "AbstractRptAdjustDraftBasePlugin_77", "fi-bcm-formplugin", new Object[0]));
            } else {
                String error = ((OperateErrorInfo)operationResult.getAllErrorInfo().get(0)).getMessage();
                this.writeOperationLogForConsole(RptAdjustStatusEnum.AUDIT.text(), false);
                this.getView().showErrorNotification(ResManager.loadKDString("审核失败：", "AbstractRptAdjustDraftBasePlugin_93", "fi-bcm-formplugin", new Object[0]) + (error == null ? "" : error));
            }
        }
    }

    /**
     * 更新审核状态
     */
    private void updateAuditStatus(DynamicObject one, String auditStatus, String auditStatusText) {
        // Only the cached adjustment model is updated here. The audit itself has already been
        // executed by the flow operation in audit.
        getAdjustModel().setStatus(auditStatus);
        getAdjustModel().setReviewerId(getUserId());
        getAdjustModel().setReviewTime(TimeServiceHelper.now());
        cacheAdjustModel(adjust);
        this.writeOperationLogForConsole(auditStatusText, true);
        setDisplayContent(auditStatusText);
        // The sheet is locked after the status is cached and shown, so the page reflects the
        // audited state.
        lockAuditedSheet();
    }
}
