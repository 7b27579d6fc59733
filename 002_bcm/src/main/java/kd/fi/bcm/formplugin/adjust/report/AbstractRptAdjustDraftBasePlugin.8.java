package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * @description:报表分录抽象基类
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle,
        BeforeF7SelectListener, IAfterEventHandle {

    /**
     * 判断是否要创建联动分录
     */
    private RptAdjustStatusEnum createLink(String oldStatus,
                                           RptAdjustStatusEnum saveStatus,
                                           long newSourceid,
                                           IPageCache pageCache,
                                           AdjustModel model, DynamicObject t) {
        String linkCreateType = getAdjustModel().getLinkCreateType();

        // An empty link-create type is treated the same as automatic creation.
        boolean mustCondition = StringUtils.isEmpty(linkCreateType) || linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());

        if (!mustCondition) {
            return saveStatus;
        }

        //判断是否已有联动分录
        QFBuilder sourceQF = new QFBuilder();
        // The lookup covers both the new source id and the model's linkage source id, so a linkage
        // entry on either counts as existing.
        sourceQF.add("adjust", "in", new Long[]{newSourceid, model.getLinkagelinksourceId()});
        sourceQF.add("entrysource", "in", new String[]{EntrySourceEnum.MANUALLINKAGECREATE.getValue() + "",
                EntrySourceEnum.CHECKLINKAGECREATE.getValue() + "",
                EntrySourceEnum.INVLINKAGECREATE.getValue() + ""});
        if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
            //状态变化且不是提交，或处于编辑状态时，重新生成联动分录
            boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT != saveStatus;
            boolean isAutoCreateLink = flag || isModifyStatus();
            if (!isAutoCreateLink) {
                return saveStatus;
            }
        }


        //重新生成联动分录
        LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), getAdjustModel().getYearId(), getAdjustModel().getScenarioId(), getAdjustModel().getPeriodId(), Collections.singletonList(newSourceid), true);
        LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();

        //如果联动分录生成报错维度成员不完整，应该暂存，并将来源单据状态改为暂存，并给出相应的提示信息。
        if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
            getView().showTipNotification(ResManager.loadKDString("\u751f\u6210\u7684\u8054\u52a8\u5206\u5f55\u6709\u7ef4\u5ea6\u6210\u5458\u4e0d\u5b8c\u6574\uff0c\u8bf7\u5728\u8054\u52a8\u5206\u5f55\u754c\u9762\u7ef4\u62a4\u518d\u91cd\u65b0\u4fdd\u5b58\u6216\u63d0\u4ea4\u3002", "AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]), 5000);
            //如果联动分录有错，不能提交
            pageCache.put("isSuccess", "false");
            //修改调整单状态
            saveStatus = RptAdjustStatusEnum.TEMPSAVE;
            DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
            sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
            //重新保存
            SaveServiceHelper.update(new DynamicObject[]{sourceAdjust});
            //更新页面上的调整单状态
            model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
        }
        return saveStatus;
    }
    /**
     * @param operation 操作名称
     * @param isSuc     是否成功
     * @Description 控制台写日志
     */
    private void writeOperationLogForConsole(String operation, boolean isSuc) {
        StringJoiner sj = new StringJoiner(" ");
        String modelnumber = MemberReader.findModelNumberById(getAdjustModel().getModelId());
        sj.add(getAdjustModel().getNumber());
        // The merge entity name is added only for a related process.
        if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()))
            sj.add(MemberReader.findEntityMemberById(getAdjustModel().getModelId(), getAdjustModel().getMergeId()).getName());
        sj.add(MemberReader.findFyMemberById(modelnumber, getAdjustModel().getYearId()).getName())
                .add(MemberReader.findPeriodMemberById(modelnumber, getAdjustModel().getPeriodId()).getName());
        String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        // Log text is the joined number, optional entity, year and period, then the operation
        // followed by its result name.
        writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_adjustoffset_entry";
    }

    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        return null;
    }

    /**
     * 获取多币种数据
     */
    private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp,
                                                         List<DimMember> multipleCurrency,
                                                         Map<String, Integer> muitlCurrencyIndexMap) {

        List<DynamicObject> datalist = null;
        //多货币需要先获得单币种数据
        List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
        // A null or empty result leaves datalist null, so callers get null rather than an empty
        // list.
        if (null != singleCurrcydatalist && !singleCurrcydatalist.isEmpty()) {
            datalist = new ArrayList<>(10);
            datalist.addAll(singleCurrcydatalist);
        }
        return datalist;
    }

    /**
     * 根据缓存的借贷合计刷新状态栏
     */
    public void resetMoney() {
        // Relies on recalMoneyFromCache having stored both totals, since the cached strings are
        // parsed directly as BigDecimal.
        String debtor = getPageCache().get("debtorTo");
        String lender = getPageCache().get("lenderTo");
        setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
    }

    /**
     * 借贷合计
     */
    protected void calMoney() {
        recalMoneyFromCache(null, null, 0, new ArrayList<>(10));
    }

    protected void recalMoneyFromCache(Map<String, Integer> indexmap, Cell selectCell, int recalType, List<Integer> list) {
        // 根据最新值直接计算借贷
        int row = 0;
        if (selectCell != null) {
            row = selectCell.getRow();
        }
        if (indexmap == null) {
            indexmap = createOrGetIndexMap();
        }
        // Unboxing requires the index map to hold "debit" and "credit" (and the pre-conversion
        // keys when isCalcBefore is true).
        int debtorIndex = indexmap.get("debit");
        int lenderIndex = indexmap.get("credit");

        // Switches the totals to the pre-conversion debit and credit columns; the base version
        // never does.
        if (isCalcBefore()) {
            debtorIndex = indexmap.get("cvtbeforedebit");
            lenderIndex = indexmap.get("cvtbeforecredit");
        }
        int size = getEffectiveSheet().getMaxRowCount();
        Sheet effectiveSheet = getEffectiveSheet();
        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        // Row 0 is never summed; scanning starts at row 1.
        for (int i = 1; i < size; i++) {
            // Operator precedence groups this as (i == row && recalType == 2) || list.contains(i),
            // so the selected row is skipped only for recalType 2, while rows in the list are
            // always skipped.
            if (i == row && recalType == 2 || list.contains(i)) {
                //数据变化更新，取消更新
                continue;
            }
            boolean isCalcCurrentRow = isCalcCurrentRow(indexmap, effectiveSheet, i);
            if (isCalcCurrentRow) {
                Cell temp1Debit = effectiveSheet.getCell(i, debtorIndex);
                Cell temp1Credit = effectiveSheet.getCell(i, lenderIndex);
                // A row adds to the credit total only when its debit cell is not a BigDecimal, so
                // a row holding numbers in both cells counts only its debit.
                if (temp1Debit.getValue() instanceof BigDecimal) {
                    debtor = debtor.add((BigDecimal) temp1Debit.getValue());
                } else if (temp1Credit.getValue() instanceof BigDecimal) {
                    lender = lender.add((BigDecimal) temp1Credit.getValue());
                }
            }
        }
        // 控制设置状态栏范围
        getPageCache().put("debtorTo", debtor.toString());
        getPageCache().put("lenderTo", lender.toString());
        setReportStausBar(debtor, lender);
    }

    /**
     * 是否先转前计算平衡
     */
    protected boolean isCalcBefore() {
        return false;
    }

    /**
     * @Description: 给状态栏赋值
     */
    private void setDisplayContent(String status) {
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
        }
    }

    /**
     * 平衡校验出错结果
     */
    private void dealBanlanceError(int groupNumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues, boolean needSetGroupCellValue, String balanceType) {
        // 获取选中的掉平范围
        int rc = group.size();

        // Worked example: group [3, 4, 7] starts rc at 3, and the gap 7 - 4 adds 2 more, so rc is
        // 5 and the selection covers rows 3 to 7. This assumes the group is non-empty and sorted
        // ascending; a descending step adds nothing.
        for (int z = 0; z < group.size(); z++) {
            if (z + 1 < group.size()) {
                int row = group.get(z);
                int nextRow = group.get(z + 1);
                if ((nextRow - row) > 1) {
                    rc = rc + (nextRow - row) - 1;//如果有跳行，选中区域也要把它加上
                }
            }
        }

        // Selects from the first group row, column 0, for rc rows across the full sheet width.
        Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc, effectiveSheet.getMaxColumnCount());
        SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);
        // Balance type "3" gets its own message; every other type shares one.
        if ("3".equals(balanceType)) {
            getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u533a\u57df\u6570\u636e\u5404\u7ec4\u7ec7\u501f\u8d37\u4e0d\u5e73\u8861\uff0c\u8bf7\u68c0\u67e5\u5404\u7ec4\u7ec7\u7684\u501f\u8d37\u662f\u5426\u5e73\u8861\uff0c\u6216\u8005\u4fee\u6539\u5e73\u8861\u7c7b\u578b\u3002", "AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u533a\u57df\u6570\u636e\u7684\u501f\u8d37\u4e0d\u5e73\u8861\uff0c\u8bf7\u68c0\u67e5\u5206\u7ec4\u8bbe\u7f6e\uff0c\u6216\u8005\u91cd\u65b0\u6307\u5b9a\u5206\u7ec4\uff0c\u6216\u8005\u4fee\u6539\u5e73\u8861\u7c7b\u578b\u3002", "AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
        }

        // The selected rows are kept serialized in the page cache, and "canCloseWindow" is set to
        // "false".
        getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
        getPageCache().put("canCloseWindow", "false");
        // 将分组号置空
        if (needSetGroupCellValue) {
            setGroupCellValue(group, groupNumIndex, effectiveSheet, cellValues, null);
        }
    }
    private void setGroupCellValue(List<Integer> group, int groupNumIndex, Sheet effectiveSheet, List<Map<String, Object>> cellValues, String s) {
        for (Integer integer : group) {
            int row = integer;
            Cell groupCell = effectiveSheet.getCell(row, groupNumIndex);
            groupCell.setValue(s);
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupNumIndex, s));
        }
    }

    /**
     * 获取要保存的数据
     */
    private List<DynamicObject> getData2Save(DynamicObject datetmp) {
        return getData2Save(datetmp, null, null);
    }

    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {// 不是多币种
            datalist = new ArrayList<>(effectRow.size());
        } else if (null != effectRow && null != multipleCurrency) {
            // Initial capacity is rows times currencies, e.g. 10 rows and 3 currencies gives 30;
            // the list grows past that as needed.
            datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
        }
        Sheet effectiveSheet = getEffectiveSheet();
        String currrntOrgCurNumber = null;
        String orgid = Long.toString(getAdjustModel().getMergeId());
        if (null != effectRow) {
            for (int i = 0; i < effectRow.size(); i++) {
                int realRow = effectRow.get(i);
                // On a linkage page only rows whose entry source is in the linkage list are saved.
                if (isLinkPage() && !EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler().getCellValue(realRow, createOrGetIndexMap().get("entrysource"), Integer.class))) {
                    continue;
                }
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(realRow);
                Pair<String, String> currPair = resloveRowCurrency(realRow, defaultCurrMap.get("number").toString());
                // An id resolved from the row wins; otherwise the id from the default currency is
                // used.
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;
                currrntOrgCurNumber = curnumber;
                if (isMultiCurrencySave()) {
                    // In multi-currency mode each row is first saved in its own currency, then
                    // once more per extra currency using the multi-currency index map.
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    for (DimMember currMember : multipleCurrency) {
                        curnumber = currMember.getNumber();
                        curid = String.valueOf(currMember.getId());
                        singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, true, currrntOrgCurNumber, i, false);
                    }
                } else {
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                }
            }
        }
        return datalist;
    }

    /**
     * 解析行数据中的币种信息
     *
     * @param row Spread行索引
     * @return 返回币种ID与币种number
     * @see #resloveRowCurrency(int, String)
     */
    protected Pair<String, String> resloveRowCurrency(int row) {
        indexMap = createOrGetIndexMap();
        String currNum = null;
        // A missing currency column means the currency comes from the card field rather than the
        // sheet.
        Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
        if (currIndex == null) {
            // 币种不在Spread维度上面，说明是通过卡片输入的币种与默认币种
            DynamicObject curr = ((DynamicObject) this.getValue(sugarF7Key("bcm_currencymembertree", "Currency")));
            if (curr != null) {
                currNum = curr.getString("number");
            } else {
                // With no currency on the sheet or the card, process "RAdj" defaults to "DC" and
                // every other process to "EC".
                currNum = "RAdj".equals(getAdjustModel().getProcess()) ? "DC" : "EC";
            }
        } else {
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            if (currCell.getUserObject("membnumber") != null) {
                currNum = (String) currCell.getUserObject("membnumber");
            }
        }
        return resloveRowCurrency(row, currNum);
    }


    /**
     * 解析行数据中的币种信息
     *
     * @param row            Spread行索引
     * @param cvtCurrencyNum 默认币种编码
     * @return 返回币种ID与币种number
     */
    protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {

        boolean isRAdj = "ERAdj".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess());

        boolean isDc = "DC".equals(cvtCurrencyNum);
        boolean isEc = "EC".equals(cvtCurrencyNum);
        // The "pc" user object is read instead of "ec" only when the requested code is "DC" and
        // the process is one of these five.
        boolean isPc = isDc && ("CCADJ".equals(getAdjustModel().getProcess()) || "EJE".equals(getAdjustModel().getProcess())
                || "CADJ".equals(getAdjustModel().getProcess()) || "ADJ".equals(getAdjustModel().getProcess())
                || "RAdj".equals(getAdjustModel().getProcess()));// PC:本位币
        String currid = null;
        String curr = null;
        // Codes other than "EC" or "DC" pass through unchanged with a null id, so the caller falls
        // back to the default currency id.
        if (isEc || isDc) {
            indexMap = createOrGetIndexMap();
            // 合并通用处理
            if (isRAdj || AdjustModelUtil.NOT_MERGE.contains(getAdjustModel().getProcess())) {
                Cell oegCell = getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber()));
                curr = (String) oegCell.getUserObject(isPc ? "pc" : "ec");
                if (curr != null) {
                    // The user object is stored as "id_number", e.g. "42_XYZ" yields id "42" and
                    // number "XYZ"; the number replaces the incoming code only when the object is
                    // present.
                    cvtCurrencyNum = curr.split("_")[1];
                    currid = curr.split("_")[0];
                }
            } else {
                if (getAdjustModel().isMergeinspread()) {
                    // 合并节点在表格中
                    Cell mergeCell = getEffectiveSheet().getCell(row, indexMap.get("bcm_mergenode"));
                    curr = (String) mergeCell.getUserObject(isPc ? "pc" : "ec");
                    if (curr != null) {
                        cvtCurrencyNum = curr.split("_")[1];
                        currid = curr.split("_")[0];
                    }
                } else {
                    Long mergeid = getAdjustModel().getMergeId();
                    // The lookup is cached per thread under the merge id and the PC flag, so every
                    // row of one save reuses a single service call.
                    DynamicObject currDy = (DynamicObject) ThreadCache.get("adjustMergeId" + mergeid + isPc, () -> OrgCurrencyServiceHelper.getAdjustCurrencyDynByDc(mergeid, getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), isPc));
                    if (currDy != null) {
                        cvtCurrencyNum = currDy.getString("number");
                        currid = currDy.getString("id");
                    }
                }
            }
        }
        return Pair.onePair(currid, cvtCurrencyNum);
    }

    /**
     * 根据录入行坐标索引，获取默认币种
     *
     * @param row 录入行号
     * @return 返回币种id、number与name
     */
    protected Map<String, Object> getDefaultCurrByRowIndex(int row) {
        Map<String, Object> member = new HashMap<>(16);
        if (isCurrInSpread()) {
            // Reads the indexMap field refreshed by isCurrInSpread just before.
            Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
            Cell currCell = getEffectiveSheet().getCell(row, currIndex);
            if (currCell != null) {
                member.put("id", currCell.getUserObject("membid"));
                member.put("number", currCell.getUserObject("membnumber"));
                member.put("name", currCell.getUserObject("membname"));
            }
        } else {
            DynamicObject currDy = getModel().getDataEntity().getDynamicObject(sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()));
            if (currDy == null) {
                // Outside the sheet the card currency is mandatory; saving stops with a business
                // error when it is empty.
                throw new KDBizException(ResManager.loadKDString("\u901a\u7528\u7ef4\u8f93\u5165\u5e01\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AbstractRptAdjustDraftBasePlugin_73", "fi-bcm-formplugin", new Object[0]));
            }
            member.put("id", currDy.getLong("id"));
            member.put("number", currDy.getString("number"));
            member.put("name", currDy.getString("name"));

        }
        return member;
    }
    /**
     * 当前币种是否在spread中
     */
    protected boolean isCurrInSpread() {
        // Also refreshes the shared indexMap field as a side effect.
        indexMap = createOrGetIndexMap();
        return indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }
}
