package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Offset adjustment report plugin: handles the results of closed dialogs (currency conversion,
 * rate changes, dimension settings, sharing) and the F7 lookup filters for spread cells.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    /**
     * Handles the data returned by the dialogs opened from this page, including the
     * member F7 dialogs of the spread cells.
     *
     * @param evt event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // These ids come from the member F7 dialogs. An empty return means nothing was chosen, so
        // the sheet is left unchanged.
        if (actionId.endsWith("process") || actionId.endsWith("entity") || actionId.equals("org")) {
            if (ObjectUtils.isEmpty(evt.getReturnData())) {
                return;
            }

            setModifyStatus(true);// record data editing
            String input;
            // Only the first selected list row is used. It is passed on as "name|number", while a
            // single object passes its id.
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + '|' + rows.getNumber();
            } else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getString("id");
            }

            // The start of the current selection is taken as the cell the dialog was opened for.
            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();

            // The dimension sign is read from the header cell, row 0, of the selected column.
            String entitysign = getEffectiveSheet().getCell(0, col).getUserObject("entitysign").toString();

            Cell selectCell = getEffectiveSheet().getCell(row, col);

            handleUpdateDimensionValueEvent(selectCell, entitysign, input);

            // reset relative column value
            afterF7ValueChanged(selectCell);
            doAfterSpreadEventHandle(false);

        } else if ("btn_copy".equals(actionId)) {
            // A missing return value counts as not confirmed. The notice is shown only for the
            // string "true".
            String isSure = evt.getReturnData() == null ? "false" : (String) evt.getReturnData();
            if ("true".equals(isSure)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "RptAdjustOffsetPlugin_37", "fi-bcm-formplugin", new Object[]{}));
            }
        } else if ("btn_cvtcurrencyset".equals(actionId)) {
            DynamicObject foreignCurrency = (DynamicObject) evt.getReturnData();
            if (foreignCurrency != null) {
                // Without a matching currency configuration, the chosen currency is not applied to
                // the model at all.
                if (!isExistMultipleCurrencyConfig()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无法在分录折算币别设置中，通过表所属组织和业务类型找到对应的币别。", "RptAdjustOffsetPlugin_38", "fi-bcm-formplugin", new Object[]{}) );
                    return;
                }
                getAdjustModel().setCvtBeforeCurrencyId(foreignCurrency.getLong("id"));
                String cvtCurrNum = getCvtCurrencyNum();
                setColumnVisble();
                Sheet sheet = getEffectiveSheet();
                List<Integer> effectiveRows = new ArrayList<>(10);
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int accountIndex = indexmap.get("Account");
                int entryRowTypeIndex = indexmap.get("entryrowtype");
                boolean isLinkPage = isLinkPage();
                int entrySourceIndex = indexmap.get("entrysource");

                // Row 0 is the header, so body rows start at 1. Rows are gathered into groups. A
                // row whose entry-row-type is set and is not "0" starts a new group, so reaching
                // it first applies rates and recalculates amounts for the rows collected before
                // it. Only rows with an account member are collected.
                for (int i = 1; i < sheet.getMaxRowCount(); i++) {
                    // On a linked page, rows whose entry source is "3" are skipped entirely.
                    if (isLinkPage) {
                        String rowEntrySource = String.valueOf(sheet.getCell(i, entrySourceIndex).getValue());
                        if ("3".equals(rowEntrySource)) {
                            continue;
                        }
                    }
                    Object membid = sheet.getCell(i, accountIndex).getUserObject("membid");//表身行
                    Object entryRowValue = sheet.getCell(i, entryRowTypeIndex).getValue();
                    if (entryRowValue != null && !"0".equals(String.valueOf(entryRowValue))) {//表头行
                        Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                        getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate);
                        rateSethandle(row2Rate, sheet, null);
                        if (isMultipleCurrency()) {
                            AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"), cvtCurrNum, getClientViewProxy(), "adjustreport");
                        }
                        calMoney();
                        effectiveRows.clear();
                    } else if (membid != null) {
                        effectiveRows.add(i);
                    }
                }
                AdjustModelUtil.setCvtBeforeColText(sheet, createOrGetIndexMap(), foreignCurrency.getString("name"), getPageCache().get("currencyName"), getClientViewProxy(), "adjustreport");
                // The last group has no header row after it, so it is processed here once the loop
                // ends. If no body rows follow the last header, the work stops after the column
                // text is set.
                if (effectiveRows.size() == 0) {
                    return;
                }
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate);
                rateSethandle(row2Rate, sheet, null);
                if (isMultipleCurrency()) {
                    AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"), cvtCurrNum, getClientViewProxy(), "adjustreport");
                }
                calMoney();
            }
        } else if ("btn_modifyrate".equals(actionId)) {//modify rate
            String rateNumber = (String) evt.getReturnData();
            if (rateNumber != null) {
                String selectRowsStr = getPageCache().get("spread_selectrows");
                // The selected rows are read from the page cache. If nothing was stored, no rate
                // is changed.
                if (selectRowsStr != null) {
                    Map<String, Integer> indexMap = createOrGetIndexMap();
                    List<Integer> selectRows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(selectRowsStr);
                    Map<Integer, String> row2Rate = new HashMap<>(16);
                    Sheet sheet = getEffectiveSheet();
                    List<Long> accountIds = new ArrayList<>(10);
                    int entryRowTypeIndex = indexMap.get("entryrowtype");
                    for (Integer row : selectRows) {
                        Object entryRowValue = sheet.getCell(row, entryRowTypeIndex).getValue();
                        // Only rows whose entry-row-type cell is empty get a new rate. Rows
                        // holding any value, even "0", are left as they are.
                        if (entryRowValue != null) {
                            continue;
                        }
                        // For "SuitRate" the map first holds the account id of each row. It is
                        // then replaced by the rate named in that account's "exchange" field: "1"
                        // becomes ClosingRate, "2" AverageRate, "3" UserdefinedRate, and any other
                        // value becomes "1".
                        if ("SuitRate".equals(rateNumber)) {//set suit case
                            Integer accountIndex = indexMap.get("Account");
                            Long accountId = (Long) sheet.getCell(row, accountIndex).getUserObject("membid");
                            if (accountId != null) {
                                accountIds.add(accountId);
                                row2Rate.put(row, accountId.toString());
                            }
                        } else {
                            row2Rate.put(row, rateNumber);
                        }
                    }
                    // This is empty unless "SuitRate" was chosen and at least one selected row has
                    // an account. Otherwise row2Rate keeps the chosen rate number.
                    if (!accountIds.isEmpty()) {
                        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "exchange", new QFBuilder("id", "in", accountIds.toArray(new Long[]{})).toArray());
                        Map<Integer, String> row2SuitRate = new HashMap<>(16);
                        row2Rate.forEach((row1, rate) -> {
                            String exchange = accounts.get(Long.parseLong(rate)).getString("exchange");
                            switch (exchange) {
                                case "1":
                                    row2SuitRate.put(row1, "ClosingRate");
                                    break;
                                case "2":
                                    row2SuitRate.put(row1, "AverageRate");
                                    break;
                                case "3":
                                    row2SuitRate.put(row1, "UserdefinedRate");
                                    break;
                                default:
                                    row2SuitRate.put(row1, "1");
                                    break;
                            }
                        });
                        row2Rate = row2SuitRate;
                    }
                    // The "modifyrate" flag is set only while rateSethandle runs, so the rate
                    // handling can tell that a manual rate change started it.
                    getPageCache().put("modifyrate", String.valueOf(true));
                    rateSethandle(row2Rate, sheet, null);
                    getPageCache().remove("modifyrate");
                }
            }
        } else if ("btn_sharesetting".equals(actionId)) {
            showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {
            openShareAdjustPage(evt);
        } else if ("saveAsTmp".equals(actionId)) {
            if (evt.getReturnData() != null) {
                DynamicObject obj = (DynamicObject) evt.getReturnData();
                FormShowParameter fs = new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model", ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model", getModelId());
                fs.setCustomParam("maxgroup", 0);
                fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(getAdjustModel()));
                fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fs);
            }
        } else if ("dim_setting".equals(actionId)) {
            dealDimSetting(evt);
            refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", null);
        } else if ("setstyle".equals(actionId)) {
            Map<String, Object> reData = (Map<String, Object>) evt.getReturnData();
            refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport", reData);
            refreshSheetPermStyle();
        }
    }

    private void dealDimSetting(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            // 设置为编辑模板调用
            getPageCache().put("DIM_SETTING", "dimsetting");
            AdjustModel oldAdjustModel = getAdjustModel();
            Sheet oldSheet = getEffectiveSheet();
            getPageCache().put("otherCurrencyMap", null);
            // 批量加载新的表样 赋值和样式处理
            batchLoadAfterDimSettingSheet(oldAdjustModel, oldSheet, (AdjustModel) evt.getReturnData());
            this.showFromView("bottom_template", "bcm_adjustoffset_template");
            getPageCache().remove("DIM_SETTING");
        }
    }

    /*
     * 维度设置之后，重新加载页面表样，并给对应的单元格赋值
     */
    protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel) {
        // This is a snapshot of the old common-dimension members, keyed by dimension number; the
        // merge node uses the key "bcm_mergenode". A member that is missing is stored as 0, and a
        // repeated key keeps the later entry.
        Map<String, Long> oldComMap = new HashMap(16);
        oldAdjustModel.getCommDimensionEntries().stream().forEach(p -> {
            Long l = oldComMap.put(p.getNumber().equals("bcm_mergenode") ? "bcm_mergenode" : p.getDimension().getNumber(), p.getMember() == null ? 0L : p.getMember().getId());
        });

        int maxRow = oldSheet.getMaxRowCount();
        List<Integer> effectRows = getEffectRows();

        // Non-empty rows must be recorded now, while the old sheet is still in place. After
        // initPage the checks would read the new sheet.
        for (int i = 1; i <= maxRow; i++) {
            if (!isEmptyRow(i)) {
                effectRows.add(i);
            }
        }
        // Clearing the saved spread and data, and dropping the cached spread model, makes initPage
        // build the sheet from the new model's layout instead of restoring the old one.
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        this.adjust = newAdjustModel;
        this.spread = null;
        this.indexMap = null;
        getPageCache().remove(KEY_SPREAD_MODEL);
        initPage();
        // 取新旧表样中较大的最大行，避免新表样比旧表样小，导致数据丢失
        maxRow = Math.max(maxRow, getEffectiveSheet().getMaxRowCount());
        // Old entries are read before any cell is overwritten. They are keyed by the row number as
        // a string, for example "3" for row 3.
        LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        indexMap = createOrGetIndexMap();
        Map<String, Integer> oldIndexMap = AdjustModelUtil.createOrGetIndexMap(oldSheet);
        oldIndexMap.remove("Currency");
        // The merge node, Entity and Account are written first. The set then adds the other new
        // columns, and each column is written only once.
        Set<String> newCol = new LinkedHashSet(16);
        if (indexMap.containsKey("bcm_mergenode")) {
            newCol.add("bcm_mergenode");
        }
        newCol.add("Entity");
        newCol.add("Account");
        newCol.addAll(indexMap.keySet());
        // 给行赋值
        for (int row = 1; row <= maxRow; row++) {
            for (String col : newCol) {
                if ("Currency".equals(col)) {
                    continue;
                }
                // 公共维度取旧表样的成员，其余取旧分录的值
                Cell cell = getEffectiveSheet().getCell(row, indexMap.get(col));
                // Common dimensions are filled only on rows that held data before. Other columns
                // copy the old entry value when the old sheet had that column. Every other cell is
                // cleared.
                if (effectRows.contains(row) && oldComMap.containsKey(col)) {
                    cell.setValue(oldComMap.get(col));
                } else if (entryList.containsKey(row + "") && oldIndexMap.containsKey(col)) {
                    if (entryList.get(row + "").get(col) instanceof BigDecimal) {
                        AdjustModelUtil.setBigDecimalValue(cell, (BigDecimal) entryList.get(row + "").get(col));
                    } else {
                        cell.setValue(entryList.get(row + "").get(col));
                    }

                } else {
                    cell.setValue(null);
                }
                // These bookkeeping columns are written straight to the sheet handler and skip the
                // value-change and scale handling.
                if ("groupnum".equals(col) || "dseq".equals(col) || "entrysource".equals(col)) {
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
                    continue;
                }
                handleUpdateValueEvent(cell);
                handleCurrencyScale(cell);
            }
        }
        doAfterSpreadEventHandle(false);
        // 在更改相关维度时，可能存在合并主体发生改变，此时需要重置合并主体
        Optional<CommDimensionEntry> op = adjust.getCommDimensionEntries().stream().filter(comEntry -> comEntry.getNumber().equals("bcm_mergenode")).findFirst();

        // Changing dimensions can change the merge node. The model's merge id and the "entity"
        // field are moved to follow it.
        if (op.isPresent() && adjust.getMergeId() != op.get().getMember().getId()) {
            adjust.setMergeId(op.get().getMember().getId());
            getModel().setValue("entity", op.get().getMember().getId());
        }
        // 缓存模型
        cacheAdjustModel(adjust);
        cacheSpreadModel();
    }


    /**
     * spread 单元格F7，过滤成员
     *
     * @param args    F7入参
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell header = getHeader(args.getC());
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        IDimension dimension = (IDimension) header.getDimensions().get(0);
        String number = dimension.getNumber();
        String entitysign = (String) header.getUserObject("entitysign");
        // This always-true filter is a base that the conditions below are and-ed onto.
        QFilter filtdetail = new QFilter("1", "=", Integer.valueOf(1));
        // Shared entities are left out of every lookup except the entity and merge-node lookups.
        if (!entitysign.equals("bcm_entitymembertree") && !entitysign.equals("bcm_mergenode")) {
            // 单元格F7 弹窗除去共享实体
            filtdetail.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
        }
        String yearNum = null;
        String periodId = null;
        if (entitysign.equals("bcm_entitymembertree") || entitysign.equals("bcm_mergenode")) {
            // 过滤数据范围
            for (QFilter qf : getOrgFilterList(parseOrgScope(), args.getR(), entitysign)) {
                filtdetail.and(qf);
            }
            // Merge-node lookups search the entity member tree.
            entitysign = "bcm_entitymembertree";
        } else if (entitysign.equals("bcm_processmembertree")) {
            // Process members are limited only when the form was opened with "opentype". If the
            // row cannot tell whether only reports are involved, the filter uses the adjust type
            // named by that parameter.
            String value = (String) getFormCustomParam("opentype");
            if (value != null) {
                Boolean isonlyirpt = ifProcessOnlyIRpt(args.getR());
                if (isonlyirpt != null) {
                    if (isonlyirpt) {
                        filtdetail.and(new QFilter("number", "in", AdjustTypeEnum.RPTLEAF.getNumbers().toArray()));// 只有报表之间
                    } else {
                        filtdetail.and(new QFilter("number", "in", AdjustTypeEnum.RPTNOLEAF.getNumbers().toArray()));// 除报表之间
                    }
                } else {
                    QFilter filter = new QFilter("number", "in", AdjustTypeEnum.getAdjustTypeByVal(value).getNumbers().toArray());
                    filtdetail.and(filter);
                }
            }
        } else if (entitysign.equals("bcm_accountmembertree")) {
            // 科目过滤年份和期间有数据内容
            DynamicObject tempFy = (DynamicObject) getModel().getValue("bcm_fymembertree_year");
            if (tempFy != null) {
                yearNum = tempFy.getString("number");
            }
            DynamicObject tempPeriod = (DynamicObject) getModel().getValue("bcm_periodmembertree_period");
            if (tempPeriod != null) {
                periodId = tempPeriod.getString("id");
            }
        } else if (entitysign.equals("bcm_audittrialmembertree")) {
            QFilter qf = new QFilter("datasource", "=", "3");
            qf.and("isleaf", "=", "1");
            qf.and("model", "=", getModelId());
            filtdetail.and(qf);
        } else if (entitysign.equals("bcm_currencymembertree")) {
            QFilter qf = new QFilter("isleaf", "=", "1");
            qf.and("number", "not in", new String[]{"EC", "DC"});
            filtdetail.and(qf);
        } else {// 过滤非末级成员
            filtdetail.and(new QFilter("isleaf", "=", "1"));// isleaf 1 true
        }
        // 自定义过滤参数
        spreadF7LookUpDataFilter(filtdetail, args);
        // Each lookup request returns at most 10 rows.
        args.setCountEnd(10);// 设置过滤请求的行数
        SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "adjustreport", entitysign, number, args,
                getModelId(), filtdetail, yearNum, periodId, true);
    }

    /**
     * opens the returned share adjustment when it is not the current one
     *
     * @param evt event
     */
    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // The return value is the id of the chosen adjustment. The chosen adjustment is opened
        // only when it is not the one already shown.
        if (returnData != null && ((Long) returnData).longValue() != getAdjustModel().getId()) {
            new OpenAdjustPage(returnData).openPage();
        }
    }

    /**
     * shows the operation result of the share setting
     *
     * @param evt event
     */
    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", getView(), null);
        }
    }


}
