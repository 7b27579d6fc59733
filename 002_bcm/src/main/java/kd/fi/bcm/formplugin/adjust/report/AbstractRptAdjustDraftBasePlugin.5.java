package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {
    /**
     * Sends one lock entry to the adjustreport spread control.
     */
    protected void lockCell(int r, int c, int rc, int cc) {
        List<Map<String, Object>> cells = new ArrayList<>(10);
        Map<String, Object> cel = new HashMap<>(16);
        cel.put(SpreadProperties.LockCellMethod.R.k(), r);
        cel.put(SpreadProperties.LockCellMethod.C.k(), c);
        cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
        cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
        cells.add(cel);
        SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "adjustreport", cells);
    }

    /**
     * Only a numbered adjustment is locked. Returns the message from the mutex request when
     * another holder has it, otherwise null.
     */
    protected String isMutexLocked() {
        String number = this.getModel().getValue("number").toString();
        if (!StringUtils.isEmpty(number)) {
            Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(this.getAdjustModel().getId());
            if (mutexPair.p2 != null) {
                return (String) mutexPair.p2;
            }
        }
        return null;
    }


    /**
     * 设置是否具备操作权限
     */
    public void setOperationPerm(boolean hasPerm) {
        this.getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
    }

    /**
     * 是否具备操作权限
     */
    public boolean getOperationPerm() {
        // Operation requires both read-write data permission and the flag set to "1". An unset
        // flag means no permission.
        return PermEnum.READWRITE.getValue() == getDataPerm() && "1".equals(this.getPageCache().get("OperationPermControl"));
    }

    /**
     * 设置数据权限
     */
    public void setDataPerm(int dataPerm) {
        this.getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }

    /**
     * 获取数据权限，未设置时为读写
     */
    public int getDataPerm() {
        String dataPerm = this.getPageCache().get("DataPermControl");
        // An unset cache entry counts as read-write.
        return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Yes saves and lets the window close afterwards. Any other answer drops the modified flag
        // so closing does not prompt again.
        if ("save_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", false);
            } else {
                setModifyStatus(false);
                this.getView().close();
            }
        } else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = this.getAdjustModel().getId();
                // Sending back deletes the records that extend this adjustment and still have
                // status "1" or "0". The set removes duplicate ids.
                QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1", "0"))).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                if (query.size() > 0) {
                    Object[] array = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet()).toArray();
                    OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", array, OperateOption.create());
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
        } else if ("rebuildlinkage_createlinkage".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            doRebuildLinkage(true);
        }
    }

    private List<DynamicObject> beforeStatusOperation(final OperationResult operationResult, final Long adjustId) {
        DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query(
                "bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust.id", "=", adjustId)});
        if (rptAdjustDatas.size() == 0) {
            final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(
                    ResManager.loadKDString("不存在分录记录，不允许进行状态相关操作。",
                            "AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));

            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return null;
        }

        return rptAdjustDatas;
    }

    private String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        long id = this.getAdjustModel().getId();
        DynamicObject one = this.getRptAdjustById(id);
        if (one != null) {
            {
                // 提交=调整单本身的业务状态更新为 已提交，调整单本身的自定义字段的审核状态更新为刚刚点击的提交类型状态，同时提交人和提交时间更新为当前操作人和当前时间，并清除取消提交人和取消提交时间。
                OperationResult operationResult = new OperationResult();
                // A null result means the adjustment has no entry rows. The reason has already
                // been added to the operation result and is read below.
                List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
                if (rptAdjustDatas != null) {
                    // 设置内存对象值
                    this.getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                    this.getAdjustModel().setCheckStatus(checkStatus.getStatus());
                    this.getAdjustModel().setSubmitterId(this.getUserId());
                    this.getAdjustModel().setSubmitTime(this.getCurrentSysTime());
                    this.getAdjustModel().setCancelSubmitterId(0L);
                    this.getAdjustModel().setCancelSubmitTime(null);
                    // 设置数据库对象值
                    one.set("submitter", this.getUserId());
                    one.set("submittime", this.getCurrentSysTime());
                    one.set("cancelsubmitter", null);
                    one.set("cancelsubmittime", null);
                    one.set("status", RptAdjustStatusEnum.COMMIT.status());
                    one.set("checkstatus", checkStatus.getStatus());
                    SaveServiceHelper.save(new DynamicObject[]{one});
                } else {
                    writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), false);
                    String error = ResManager.loadKDString("提交失败：", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0])
                            .concat(((OperateErrorInfo) operationResult.getAllErrorInfo().get(0)).getMessage());
                    this.getView().showErrorNotification(error);
                    return null;
                }
            }
            afterSubmit();
            writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), true);
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));
            // Returns the display text of the new status, or null when the record is missing or
            // submit failed.
            return ResManager.loadKDString("已提交", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin", new Object[0]);
        }
        return null;
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    protected void afterSubmit() {
    }

    /**
     * 设置界面不可改（即使有权限）包含界面的按钮，抬头，分录
     */
    public void setEnable() {
    }

    private DynamicObject getRptAdjustById(long id) {
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject(this.getAdjustModel().getDataEntityNumber());
        // Loads the stored record through the adjustment's own entity type. If it has been deleted
        // meanwhile, the user is told to reopen the page.
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), id)) {
            return BusinessDataServiceHelper.loadSingle(id, one.getDynamicObjectType());
        } else {
            throw new KDBizException(String.format("%1$s%2$s%3$s", ResManager.loadKDString("编码为", "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]),
                    this.getAdjustModel().getNumber(),
                    ResManager.loadKDString("的分录已不存在，请重新打开页面。", "AbstractRptAdjustDraftBasePlugin_58", "fi-bcm-formplugin", new Object[0])));
        }
    }

    protected void invokeSaveEvent(String saveStatus) {
        IPageCache pageCache = this.getPageCache();
        if (getEffectRows().isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无分录明细数据，请先维护明细数据。", "", "", new Object[0]));
            return;
        }
        // 设置序号
        if (!setSeq()) {
            afterCollectError();
            return;
        }
        List<Integer> effectRow = getEffectRows();
        boolean isSuccess = true;
        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {
            String isGroupingSuccess = pageCache.get("isGroupingSuccess");
            // Grouping that has already succeeded on this page skips the check. The flag is
            // removed below so the next save checks again.
            if (isGroupingSuccess == null || "false".equals(isGroupingSuccess)) {
                String balanceType = this.getModel().getValue("balancetype").toString();
                // Precedence is (!CM017 && link page) || check. On link pages with CM017 off the
                // balance and grouping check is skipped and the save counts as successful.
                isSuccess = !isCM017() && isLinkPage() || this.checkBalanceAndGroupingForSave(effectRow, balanceType);
                // 判断借贷是否平衡
                if (!isSuccess) {
                    // 借贷不平衡时改为暂存
                    saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                    cacheSpreadModel();
                }
                //若借贷平衡，则补全所有需要分组组号的分组
                if (isSuccess) {
                    // 设置分组
                    Sheet effectiveSheet = getEffectiveSheet();
                    Map<String, Integer> indexMap = createOrGetIndexMap();
                    int groupNumIndex = indexMap.get("groupnum");
                    List<Integer> noGroupNumber = new ArrayList<>(10);
                    for (int i = 0; i < effectRow.size(); i++) {
                        int rowIndex = effectRow.get(i);
                        Cell groupCell = effectiveSheet.getCell(rowIndex, groupNumIndex);
                        Object groupNum = groupCell.getValue();
                        if (groupNum == null) {
                            noGroupNumber.add(rowIndex);
                        }
                    }
                    //复制粘贴后按照空行分组时,需要给空行补全分组号
                    if (noGroupNumber.size() > 0) {
                        List<Map<String, Object>> cellValues = new ArrayList<>(10);
                        setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, "G" + getMaxGroupNum());
                        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                        cacheSpreadModel();
                    }
                }
            }
            pageCache.remove("isGroupingSuccess");
        }
        // 暂存内容
        pageCache.put("saveStatus", saveStatus);
        pageCache.put("isSuccess", String.valueOf(isSuccess));
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        this.getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * 判断是否为联查页面
     */
    public boolean isLinkPage() {
        // An absent parameter means this is not a link page.
        return this.getFormCustomParam("isLinkPage") == null ? Boolean.FALSE : (Boolean) this.getFormCustomParam("isLinkPage");
    }

    /**
     * 判断体系参数 CM017 开关状态
     */
    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(Long.valueOf(this.getAdjustModel().getModelId()), "CM017");
    }

    /**
     * 判断分录是否有折算前币别
     */
    protected boolean isConvert() {
        // A zero id means no pre-conversion currency is set.
        return this.getAdjustModel().getCvtBeforeCurrencyId() != 0L;
    }

    /**
     * 设置有效行的序号
     */
    protected boolean setSeq() {
        List<Integer> effectRowList = getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        //获取各个字段所在的列索引
        int indexGroupNum = createOrGetIndexMap().get("groupnum");
        int indexSeq = createOrGetIndexMap().get("dseq");
        int indexEntryRowType = createOrGetIndexMap().get("entryrowtype");
        int indexEntrySource = createOrGetIndexMap().get("entrysource");

        //临时保存最大组合分组号，G0001算顺序，序号算顺序
        int maxGroupNum = getMaxGroupNum();

        //补充分组号
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());

        //保留上一条被计算分录（如：原分录，普通分录）的分组号、序号，用于匹配间接确认分录的分组号、序号
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        // 记录序号调整前后映射
        Map<String, String> old2NewSeq = new HashMap<>(16);
        // 记录分组号下,序号最大值
        Map<String, AtomicInteger> group2MaxSeq = new HashMap<>(16);
        for (Integer integer : effectRowList) {
            int row = integer;
            currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            // A row without a group joins the last source row's group. Failing that, it joins a
            // new group one past the maximum.
            if (StringUtils.isEmpty(currentRowGroupStr)) {
                //引入上一被计算的分录的组号，无则主动取一个最大组号
                currentRowGroupStr = StringUtils.isEmpty(lastSrcRowGroupStr) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

            boolean isLinkRow = EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            boolean isRateDiffRow = AdjustEntryRowTypeEnum.ENTRYROWTYPE_RATE_DIFF.getValue().equals(getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));

            currentRowSeqStr = getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);
            // 联查分录序号要从上一行继承[源序号-02]
            if (isLinkRow) {
                if (StringUtils.isEmpty(currentRowSeqStr)) {
                    // 序号为空时沿用源分录序号
                    currentRowSeqStr = lastSrcRowSeqStr;
                    // Both values are equal here, so this fires when no source row has been
                    // recorded. On a non-link page that is always so, because line 364 only runs
                    // on link pages. The row is reported to the error catcher and skipped, but the
                    // method still returns true.
                    if (StringUtils.isEmpty(lastSrcRowSeqStr) || StringUtils.isEmpty(currentRowSeqStr)) {
                        this.getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("找不到对应的源分录序号，请检查数据的准确性。", "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                }

                // 汇率差分录单独处理，联查分录序号改成原分录抬头序号，且汇率差序号与联查序号一致
                // 原分录：1-02，汇率差：1-01，生成联查1-03，汇率差替换为：1-02
                // 原分录：1-03，汇率差：1-01，生成联查1-03，汇率差替换为：1-03

                if (isRateDiffRow) {
                    // Rate-difference link rows need a hyphen in their sequence. The base is the
                    // part before the last hyphen, e.g. "1-02" gives "1", and the map from line
                    // 356 supplies the renumbered base for the same group.
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr.replaceFirst(linkSeqStr, old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr)));
                } else {
                    // Link rows are numbered per group and source sequence, starting at 1. With
                    // source "1" in G01, successive link rows get "1-01", "1-02". The old-to-new
                    // mapping lets later rate-difference rows follow the renumbering.
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }

                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);
            }
            // 联查页面：记录源分录的分组号、序号
            else if (isLinkPage()) {
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
            } else {
                // Ordinary rows restart their sequence per group. A group of the form G followed
                // by digits is rebuilt at the width of the current maximum group number, so groups
                // compare consistently.
                currentRowGroupStr = getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                if (StringUtils.isEmpty(currentRowGroupStr)) {
                    currentRowGroupStr = maxGroupNumStr;
                } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                    currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)), Integer.toString(maxGroupNum).length());
                }
                getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowGroupStr);

                int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1)).getAndIncrement();
                // Sequence width follows the count of effective rows, e.g. 12 rows give width 2,
                // so the third row of a group becomes "03".
                int rowSeqLength = Integer.toString(effectRowList.size()).length();
                getAdjustSheetHandler().setCellValue(row, indexSeq, String.format("%0" + rowSeqLength + "d", currentRowSeq));
            }
        }
        doAfterSpreadEventHandle(false);
        return true;
    }

    protected boolean isEmptyRow(int rowIndex) {
        // A row is empty only when it has neither dimension members nor values.
        if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        Cell cell = effectiveSheet.getCell(row, 0);
        // A separator row has first-column text made only of "=", "|" and "-" characters.
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 维度列是否为空
     */
    protected boolean isEmpty4DimensionCol(int rowIndex) {
        List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();
        for (int j = 0; j < hasEntityCol.size(); j++) {
            int col = hasEntityCol.get(j);
            Cell cell = effectiveSheet.getCell(rowIndex, col);
            // 存在维度成员即不为空
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }
        }
        return true;
    }

}
