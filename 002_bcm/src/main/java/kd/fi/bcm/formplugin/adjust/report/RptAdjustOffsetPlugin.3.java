package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.compress.utils.Sets;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    /**
     * Recomputes the summary column. Rows whose rule expression is "BN()" receive their group's
     * balance, other expression rows are evaluated in one batch, and rows without an expression
     * keep their number.
     */
    private void recollectdata() {
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer sumIndex = createOrGetIndexMap().get("summoney");
        Integer groupIndex = createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell summoryCell = null;
        String ruleexpr = null;

        CalContext calContext = new CalContext(MemberReader.findModelNumberById(getAdjustModel().getModelId()),
            getAdjustModel().getModelId(),
            getAdjustModel().getYearId(),
            getAdjustModel().getPeriodId(),
            getAdjustModel().getScenarioId());
        CalculateService calcService = new CalculateService(calContext);

        // Row 0 is the header.
        for (int row = 1; row < maxRow; row++) {
            if (isEmptyRow(row) || isSeparateRow(getEffectiveSheet(), row))
                continue;

            summoryCell = getEffectiveSheet().getCell(row, sumIndex);
            ruleexpr = (String)summoryCell.getUserObject("ruleexpr");
            if (StringUtils.isEmpty(ruleexpr)) {
                value = InvestUtils.convertToBigDecimal(summoryCell.getValue());
            } else if ("BN()".equalsIgnoreCase(ruleexpr)) {
                value = ruleexpr;
            } else {
                value = calcService.addCalculateExpress(ruleexpr);
            }
            // The group value is turned into text, so rows without a group number all share the
            // group "null".
            calTable.put(getEffectiveSheet().getCell(row, groupIndex.intValue()).getValue() + "", row, value);

        }

        // Every expression is registered in the loop above and evaluated together here.
        // evalExpress below reads results from this batch, so this call must come first.
        calcService.batchCalculate();

        Integer cvtSumIndex = this.createOrGetIndexMap().get("cvtbeforesummoney");
        Integer deIndex = this.createOrGetIndexMap().get("debit");
        Integer ceIndex = this.createOrGetIndexMap().get("credit");

        calTable.rowMap().forEach((group, table) -> {
            Cell blCell = null;
            Cell cell = null;
            Object valueOb = null;
            // 当前分组的借贷值
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;
            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb = rowData.getValue();
                // The BN() row is left out of the debit and credit sums it balances. If a group
                // has several such rows, only the one visited last is set.
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    // With multi-currency save the result goes to the pre-conversion amount column
                    // instead of summoney.
                    blCell = getEffectiveSheet().getCell(rowData.getKey(), isMultiCurrencySave() ? cvtSumIndex : sumIndex);
                    continue;
                }

                if (valueOb instanceof ExpressStatus) {
                    cell = getEffectiveSheet().getCell(rowData.getKey(), isMultiCurrencySave() ? cvtSumIndex : sumIndex);
                    cell.setValue(InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus)valueOb)));
                    handleCellChainEnvent(cell);
                }
                // 每次都累加借贷求差
                debitSum = debitSum
                    .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), deIndex).getValue()));
                creditSum = creditSum
                    .add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), ceIndex).getValue()));

            }
            if (blCell != null) {
                // The sign depends on whether the balancing row has a debit cell. With debits of
                // 100 and credits of 30, the result is 70 when it has none and -70 when it has
                // one.
                blCell.setValue(getEffectiveSheet().getCell(blCell.getRow(), deIndex) == null ? debitSum.subtract(creditSum)
                    : debitSum.subtract(creditSum).negate());
                handleCellChainEnvent(blCell);
            }

        });

        doAfterSpreadEventHandle(false);

    }

    private void adddiffentry() {
        boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(Long.parseLong(getPageCache().get("KEY_MODEL_ID")));
        // The rate difference is only calculated when the entry already exists in bcm_rptadjust
        // and the model uses entry exchange rates. Otherwise a tip lists the possible causes.
        if (QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId()) && isEntryExchangeRate) {
            OperationResult op =
                AdjustConvertUtil.calRateDiff(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
                    getAdjustModel().getPeriodId(), Sets.newHashSet(getAdjustModel().getId()));
            // A failed result that covered no bills falls through to the reload branch just like a
            // success.
            if (!op.isSuccess() && op.getBillCount() != 0) {
                ShowOperationMsgUtil.showOperationResultMulti(op,
                    ResManager.loadKDString("汇率差计算", "RptAdjustOffsetPlugin_15", "fi-bcm-formplugin", new Object[0]), getView(),
                    null);
            } else {
                AdjustModel adjustModel = getAdjustModel();
                // Cached spread JSON and data are dropped before the sheet is cleared, so the
                // rebuild starts from an empty model.
                adjustModel.setSpreadJson(null);
                adjustModel.setData(null);
                SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());

                buildSpreadData();
                getView().showSuccessNotification(
                    ResManager.loadKDString("已更新汇差。", "RptAdjustOffsetPlugin_14", "fi-bcm-formplugin", new Object[0]));
                setModifyStatus(false);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                "分录更新汇差失败，可能原因 ： " + "1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。", "RptAdjustOffsetPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }



    /**
     * 后台读取分录的基本信息
     */
    private void refreshBaseData() {
        QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
        DynamicObject adjust =
            QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,journaltype,bussnesstype,balancetype,templatecatalog.id,description", qf.toArray());
        // When no entry with this id exists, the form fields are left unchanged.
        if (adjust != null) {
            IDataModel model = this.getModel();
            model.setValue("number", adjust.getString("number"));
            model.setValue("name", adjust.getString("name"));
            model.setValue("journaltype", adjust.getString("journaltype"));
            model.setValue("bussnesstype", adjust.getString("bussnesstype"));
            model.setValue("balancetype", adjust.getString("balancetype"));
            model.setValue("templatecatalog", adjust.getLong("templatecatalog.id"));
            model.setValue("description", adjust.getString("description"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("refreshSpreadData".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 刷新数据
                refreshBaseData();
                refreshSpreadData();
            }
        } else if ("save_comfirm_adddiffentry".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                setModifyStatus(false);
            }
            // This runs whatever the answer. Yes only validates and saves the sheet first.
            adddiffentry();
        }
    }



    private void showSetStyle() {
        AdjustModel adjustModel = getAdjustModel();
        // The model is stored in the page cache and passed to the dialog, both as Base64
        // serialisations taken at this moment; the "setstyle" close callback handles the result.
        getPageCache().put("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        // 弹出报表样式设置弹窗
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_spread_setstyle");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
        param.setCustomParam("adjustModel", SerializationUtils.serializeToBase64(adjustModel));
        param.setCaption(ResManager.loadKDString("设置样式", "RptAdjustOffsetPlugin_17", "fi-bcm-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setstyle");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);

    }



    private void showSortDc(boolean isDc) {
        String message = isDc ? ResManager.loadKDString("先借后贷", "RptAdjustOffsetPlugin_18", "fi-bcm-formplugin", new Object[0])
            : ResManager.loadKDString("先贷后借", "RptAdjustOffsetPlugin_19", "fi-bcm-formplugin", new Object[0]);
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        // 只有表头没有数据则直接返回，不需要排序
        if (sheetTable.size() == 1) {
            getView().showSuccessNotification(
                ResManager.loadKDString("无分录数据，请录入分录数据后再排序。", "RptAdjustOffsetPlugin_20", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 构建cell值队列list
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        List<Integer> sortDc = getSortDc(isDc);
        boolean sortFlag = false;
        // The rows are already in the wanted order when the sort list is exactly 1, 2, 3, ... for
        // the data rows; any other position triggers a rebuild.
        for (int a = 0; a < sortDc.size(); a++) {
            int index = a + 1;
            if (index == sortDc.get(a).intValue()) {
                continue;
            }
            sortFlag = true;
            break;
        }
        if (!sortFlag) {
            String msg = String.format(
                ResManager.loadKDString("分录数据已经按照%1$s排序了，不需要再排序。", "RptAdjustOffsetPlugin_21", "fi-bcm-formplugin", new Object[0]), message);
            getView().showSuccessNotification(msg);
            return;
        }
        // 查找entityId为debit，credit,groupnum数据的index
        Map<String, Integer> indexMap = this.createOrGetIndexMap();
        // The table is copied before clear() below so the old cells can still be read while the
        // sheet is refilled.
        List<List<Cell>> table = new ArrayList<>(getEffectiveSheet().getTable());
        // 要循环遍历数据的列数
        int maxcount = indexMap.size();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        // 行背景色队列
        List<Map<String, Object>> cellColors = new ArrayList<>(10);
        // 分录来源
        String entrysource = null;
        String entryrowtype = null;
        // 设置白色，清除之前设置的颜色，全部设置白色
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", 1, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount(), "#FFFFFF", false);

        getEffectiveSheet().clear();
        Cell entryRowTypeCell = null;
        Cell entrySourceCell = null;
        List<Cell> rowCells = null;
        for (int row = 0; row < maxRow; row++) {
            // New row r takes old row sortDc[r - 1], and the header stays at row 0. The sort list
            // must hold one index for every data row up to the max row count, or this lookup
            // fails.
            rowCells = table.get(row == 0 ? 0 : sortDc.get(row - 1));
            // Only as many columns as the index map holds are copied.
            for (int col = 0; col < maxcount; col++) {
                Cell oldcell = rowCells.get(col) == null ? new Cell() : rowCells.get(col);
                Cell newcell = getSpreadModel().getBook().getSheet(0).getCell(row, col);
                // Non-numeric values are copied as they are; BigDecimal and null values go through
                // setBigDecimalValue.
                if (oldcell.getValue() != null && !(oldcell.getValue() instanceof BigDecimal)) {
                    newcell.setValue(oldcell.getValue());
                } else {
                    AdjustModelUtil.setBigDecimalValue(newcell, (BigDecimal)oldcell.getValue());
                }
                newcell.setFormula(oldcell.getFormula());
                newcell.setChangeVal(oldcell.isChangeVal());
                newcell.setMdDataDomain(oldcell.isMdDataDomain());
                oldcell.getUserObject().forEach((k, v) -> newcell.setUserObject(k, v));
                // Only data rows are sent to the client as value updates. For the header, only the
                // first column dimension is carried over.
                if (row != 0) {
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null != oldcell ? oldcell.getValue() : null));
                } else { // 添加列维度
                    if (oldcell.getDimensions().size() > 0) {
                        newcell.addDimension((IDimension)oldcell.getDimensions().get(0));
                    }
                }
            }

            if (row != 0) {// 首行不变色

                entryRowTypeCell = rowCells.get(indexMap.get("entryrowtype"));
                entryrowtype = (entryRowTypeCell == null || entryRowTypeCell.getValue() == null ? "" : entryRowTypeCell.getValue().toString());
                // 行类型以=开头的行不设置颜色
                if (entryrowtype != null && entryrowtype.startsWith("=")) {
                    continue;
                }

                entrySourceCell = rowCells.get(indexMap.get("entrysource"));
                entrysource = (entrySourceCell == null || entrySourceCell.getValue() == null ? "" : entrySourceCell.getValue().toString());

                if ("2".equals(entrysource) || "4".equals(entrysource) || "6".equals(entrysource)) {
                    continue;
                }

                if ("1".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffff56"));
                } else if ("2".equals(entryrowtype)) {
                    cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#ffd4aa"));
                } else {
                    // Other row types are grey only on a linked page; otherwise they stay white.
                    if (isLinkPage())
                        cellColors.add(AdjustModelUtil.packedUpdateCellBackColorMap(row, 0, 1, maxcount, "#cccccc"));
                }
            }

        }

        cacheSpreadModel(getSpreadModel());
        cacheTrueOrFalseFlag("close_window", false);

        getPageCache().put("sortFlag", "1");
        // 设置行背景色
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", cellColors);
        // 设置cell值队列
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
        // 刷新sheet样式
        refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", null);
        SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
        loadSpreadTableDataAndLockCol();
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", 0, 0, sheet.getMaxRowCount() + 1,
            sheet.getMaxColumnCount() + 1, "#C0C0C0");
        SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, sheet.getMaxRowCount(),
            sheet.getMaxColumnCount());
        refreshSheetPermStyle();

    }

    /**
     * 获取分组后行数据
     * @param groupIndex 分组列
     * @param entityIndex 主体列
     * @return 分组行数据
     */
    private LinkedHashMap<String, List<Integer>> getGroupingData(int groupIndex, int entityIndex) {
        // Groups only consecutive rows. A run continues while the group number matches the first
        // row's and the entity value is empty on both rows or present on both; rows without a
        // group number join a run that also has none. A group number that reappears after another
        // run starts a new group. For example, rows 1-3 in group "A" with an entity and row 4 in
        // group "A" without one give "A1_false" -> [1,2,3] and "A4_true" -> [4].
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        // 单据行从1开始
        LinkedHashMap<String, List<Integer>> groupMap = new LinkedHashMap<>(sheetTable.size());
        int rowCount = 0;
        for (int i = 1; i < sheetTable.size(); i++) {
            List<Integer> list = new ArrayList<>(sheetTable.size());
            Cell groupCell = sheetTable.get(i).get(groupIndex);
            Cell entityCell = sheetTable.get(i).get(entityIndex);
            String groupName = "";
            String entity = "";
            boolean flag = false;
            if (null != groupCell && null != entityCell) {
                // Group and entity values are cast to String, so these columns must hold strings
                // or null.
                groupName = (String)groupCell.getValue();
                entity = (String)entityCell.getValue();
            } else if (null == groupCell && null == entityCell) {
                groupName = null;
                entity = null;
            } else if (null == groupCell && null != entityCell) {
                entity = (String)entityCell.getValue();
                groupName = null;
            } else {
                groupName = null;
                entity = null;
            }
            // 主体维度为空时设为true，否则为false
            flag = (null == entity);
            if (!list.contains(i)) {
                list.add(i);
            }
            for (int j = i + 1; j < sheetTable.size(); j++) {
                Cell groupCell2 = sheetTable.get(j).get(groupIndex);
                Cell entityCell2 = sheetTable.get(j).get(entityIndex);
                if (null != groupCell2 && null != entityCell2) {
                    // 当前行与起始行的分组号相同且主体是否为空一致
                    if (groupName != null && groupName.equals(groupCell2.getValue())
                            && flag == (null == entityCell2.getValue())) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 要判断flag是否相等
                        if (flag == (null == entityCell2.getValue())) {
                            // 分组号均为空
                            if (groupName == null && null == groupCell2.getValue()) {
                                if (!list.contains(j)) {
                                    list.add(j);
                                }
                            } else {
                                // 前一个节点分组结束
                                i = j - 1;
                                break;
                            }
                        } else {
                            // 前一个节点分组结束
                            i = j - 1;
                            break;
                        }
                    }
                } else if (null == groupCell2 && null == entityCell2) {
                    // groupName==null情况
                    if (groupName == null && entity == null) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 前一个节点分组结束
                        i = j - 1;
                        break;
                    }
                } else if (null == groupCell2 && null != entityCell2) {
                    // flag相等，分组号为空
                    if (groupName == null && flag == (null == entityCell2.getValue())) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 前一个节点分组结束
                        i = j - 1;
                        break;
                    }

                } else if (null != groupCell2 && null == entityCell2) {
                    // 起始行主体为空，分组号为空
                    if (groupName == null && flag) {
                        if (!list.contains(j)) {
                            list.add(j);
                        }
                    } else {
                        // 前一个节点分组结束
                        i = j - 1;
                        break;
                    }

                }
                // rowCount only reaches the table size when the inner loop reaches the last row
                // without breaking, which ends the outer loop early.
                rowCount = j + 1;
            }
            // The start row is part of the key, so the merge branch below only runs when two keys
            // read the same by chance, e.g. group "A1" starting at row 2 and group "A" starting at
            // row 12 both give "A12_false".
            groupName = (groupName == null ? "null" + i : groupName + i + "_" + flag);
            if (groupMap.containsKey(groupName)) {
                List<Integer> tempList = groupMap.get(groupName);
                tempList.addAll(list);
                groupMap.put(groupName, tempList);
            } else {
                groupMap.put(groupName, list);
            }
            /*
             * 判断是否已经遍历到最后一行，是的话跳出循环，不是的话从前一个节点之后继续遍历，确保标志对象只是当前分组的第一行
             */
            if (rowCount == sheetTable.size()) {
                break;
            }
        }
        return groupMap;
    }

    /**
     * 获取分组后排序下标序列
     * @param flag 是否先借后贷
     * @return 分组后的排序序列
     */
    private List<Integer> getSortDc(boolean flag) {
        // Column positions come from the header's "entitysign" user objects. A sign that is not
        // found leaves its index at 0, the first column.
        Sheet sheet = getEffectiveSheet();
        List<List<Cell>> sheetTable = sheet.getTable();
        int debitIndex = 0;
        int creditIndex = 0;
        int groupIndex = 0;
        int entityIndex = 0;
        List<Cell> cells = sheetTable.get(0);
        for (int a = 0; a < cells.size(); a++) {
            if (cells.get(a).getUserObject("entitysign") != null) {
                String entitysign = cells.get(a).getUserObject("entitysign").toString();
                switch (entitysign) {
                    case "debit":
                        debitIndex = a;
                        break;
                    case "credit":
                        creditIndex = a;
                        break;
                    case "groupnum":
                        groupIndex = a;
                        break;
                    case "bcm_entitymembertree":
                        entityIndex = a;
                        break;
                    default:
                        break;
                }
            }
        }
        List<Integer> sortList = new ArrayList<>(sheetTable.size());

        LinkedHashMap<String, List<Integer>> groupingData = getGroupingData(groupIndex, entityIndex);
        for (Map.Entry<String, List<Integer>> entry : groupingData.entrySet()) {
            List<Integer> debitList = new ArrayList<>(sheetTable.size());
            List<Integer> creditList = new ArrayList<>(sheetTable.size());
            List<Integer> valueList = entry.getValue();
            for (int k = 0; k < valueList.size(); k++) {
                Cell dcCell = sheetTable.get(valueList.get(k)).get(debitIndex);
                Cell cdCell = sheetTable.get(valueList.get(k)).get(creditIndex);
                // A row with neither a debit nor a credit cell goes to whichever side is placed
                // first.
                if (null == dcCell && null == cdCell) {
                    if (flag) {
                        debitList.add(valueList.get(k));
                    } else {
                        creditList.add(valueList.get(k));
                    }
                } else if (dcCell == null) {// 借为空放贷
                    creditList.add(valueList.get(k));
                } else { // 借方金额为空放贷方，否则放借方
                    Object value = dcCell.getValue();
                    if (null == value) {
                        // 放入贷方
                        creditList.add(valueList.get(k));
                    } else {
                        debitList.add(valueList.get(k));
                    }
                }
            }
            // Within each group both sides keep sheet order. For example, group [1,2,3] with a
            // debit only on row 2 yields [2,1,3] for debit first and [1,3,2] for credit first.
            if (flag) {
                sortList.addAll(debitList);
                sortList.addAll(creditList);
            } else {
                sortList.addAll(creditList);
                sortList.addAll(debitList);
            }
        }
        return sortList;
    }

}
