package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 分析方案-数据录入态
 *
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements  DynamicPage, MainPage {

    /**
     * 过滤出打开的数据
     */
    private Map<String,Object> periodIsOpen(Map<String, Object> updateMap) {
        Map<String, Object> isOpenMap = new HashMap<String, Object>(10);
        // With CM012 off, the result is always an empty map.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            Sheet sheet = getEffectiveSheet();
            List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            int orgPos = -1, yearPos = -1, periodPos = -1;
            // A position stays -1 when that dimension is neither a row nor a column dimension.
            for (int i = 0; i < rowColDimNumberList.size(); i ++) {
                if (PresetConstant.ENTITY_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                    orgPos = i;
                } else if (PresetConstant.FY_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                    yearPos = i;
                } else if (PresetConstant.PERIOD_DIM.equalsIgnoreCase(rowColDimNumberList.get(i))) {
                    periodPos = i;
                }
            }
            List<String> yearList = new ArrayList<String>(10);
            List<String> periodList = new ArrayList<String>(10);
            List<String> orgList = new ArrayList<String>(10);
            List<Long> yearIdList = new ArrayList<Long>(10);
            List<Long> periodIdList = new ArrayList<Long>(10);
            List<Long> orgIdList = new ArrayList<Long>(10);
            buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, yearPos, yearList, yearIdList, "year");
            buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, periodPos, periodList, periodIdList, "period");
            buildYearOrPeriodInfoList(sheet, rowDimSize, colDimSize, orgPos, orgList, orgIdList, "entity");
            // Loads the period status rows for the entities, years and periods found on the sheet,
            // ordered by period.
            QFilter[] qFilters = getPeriodQFilter(getModelId(), orgList, yearIdList, periodIdList, "datastatus");
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity", "id, orgnumber, period, datastatus, entrystatus", qFilters, "period");
            for (Map.Entry<String,Object> entry : updateMap.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                String[] rowcol = k.split(",");
                int row = Integer.parseInt(rowcol[0]), col = Integer.parseInt(rowcol[1]);
                String[] orgInfo = getNumForDisableCell(sheet,rowDimSize,orgPos,row,col,"entity");
                String[] periodInfo = getNumForDisableCell(sheet,rowDimSize,periodPos,row,col,"period");
                // A cell is kept on its first matching entity and period row. Cells with no match
                // are left out of the result.
                for(DynamicObject period : doc) {
                    if(period.getString("orgnumber").equalsIgnoreCase(orgInfo[0]) && period.getString("period").equalsIgnoreCase(periodInfo[1])) {
                        isOpenMap.put(k, v);
                        break;
                    }
                }
            }
        }
        return isOpenMap;
    }

    /**
     * 保存数据
     */
    private boolean saveData() {
        // 校验维度完整性
        if (!AnalyticsCheckService.getCheckService().checkDimComplete(getView(), getPageCache())) {
            return false;
        }
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        // 普通维度
        List<String> dimNumberList = getDimNumberList(true);
        Map<String, Object> updateMap = getUpdateMapFromCache();
        Sheet sheet = getEffectiveSheet();
        // saveMap starts as the same map object as updateMap, so removing entries below also
        // removes them from the cached update map.
        Map<String, Object> saveMap = updateMap;
        // Keys are "row,col", for example "5,3". Only cells that are data cells with a non-empty
        // user object survive this filter.
        Iterator<Map.Entry<String, Object>> it = saveMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> item = it.next();
            String[] rowcol = item.getKey().split(",");
            int row = Integer.parseInt(rowcol[0]), col = Integer.parseInt(rowcol[1]);
            Cell cell = sheet.getCell(row, col);
            if (!cell.isMdDataDomain() || cell.getUserObject().size() == 0) {
                it.remove();
            }
        }
        if (saveMap.size() == 0) {
            return true;
        }
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012")) {
            // When CM012 is on, only edits whose entity and period match a row of
            // bcm_periodmanageentity are saved. updateMap has already been filtered above because
            // it is the same map.
            saveMap = periodIsOpen(updateMap);
            if (saveMap.size() == 0) {
                return true;
            }
        }
        StringBuilder dimMemberInfo = new StringBuilder();
        // One slot per entry to save. buildSaveCellSet fills the slots from index 0 in order.
        DynamicObject[] logInfoList = new DynamicObject[saveMap.size()];
        // 处理公共固定维度
        dealCommonDim(dimNumberList, info, dimMemberInfo);
        // 处理行列维度
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        info.setDimensions(rowColDimNumberList);
        int orgPos = -1, proPos = -1, curPos = -1;
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                orgPos = i;
            }
            if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                proPos = i;
            }
            if ("Currency".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                curPos = i;
            }
        }
        // Currency, then Entity, are appended when they are not row or column dimensions. This
        // order must match the order in which dealSpecialCurrencySave and dealSpecialEntitySava
        // append members to each cell's member array.
        if (curPos == -1) {
            rowColDimNumberList.add("Currency");
        }
        if (orgPos == -1) {
            rowColDimNumberList.add("Entity");
        }
        CellSet cellSet = new CellSet(rowColDimNumberList.toArray(new String[0]),
                new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        cellSet.setFromQuery(false);
        Map<String, Object> updateBeforeValueMap = getUpdateBeforeValueFromCache();
        buildSaveCellSet(saveMap, dimMemberInfo, logInfoList, rowColDimNumberList, orgPos, proPos, curPos, cellSet, sheet, updateBeforeValueMap, info);
        // The OLAP data is written before the log rows, so if that save throws, no log is stored.
        OlapServiceHelper.saveData(info, cellSet, getModelNumber(), true);
        SaveServiceHelper.save(logInfoList);
        // By now buildSaveCellSet has put the new values in this map, so the next save logs them
        // as old values.
        SearchHelper.setObjectCache(getView(), "updateBeforeValueMap", updateBeforeValueMap);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionDataPlugin_11", "fi-bcm-formplugin", new Object[0]));

        // Clearing and caching the emptied map discards all pending edits. Under CM012 this also
        // drops the edits that periodIsOpen filtered out, even though they were not saved.
        saveMap.clear();// 移除

        SearchHelper.setObjectCache(getView(), "updateDataMap", saveMap);
        writeLog(ResManager.loadKDString("保存数据", "AnalyticsSolutionDataPlugin_43", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_44", "fi-bcm-formplugin", new Object[0]));
        return true;
    }

    private List<String> buildSaveCellSet(Map<String, Object> saveMap, StringBuilder dimMemberInfo,
                                          DynamicObject[] logInfoList, List<String> rowColDimNumberList, int orgPos,
                                          int proPos, int curPos, CellSet cellSet, Sheet sheet, Map<String, Object> updateBeforeValueMap,
                                          SaveCommandInfo info) {
        List<String> updateCellInfo = new ArrayList<>(10);
        // Advances only for detail cells, so filled log slots stay contiguous.
        int pos = 0;
        for (Map.Entry<String, Object> entry : saveMap.entrySet()) {
            String k = entry.getKey();
            String[] rowcol = k.split(",");
            int row = Integer.parseInt(rowcol[0]), col = Integer.parseInt(rowcol[1]);
            Cell cell = sheet.getCell(row, col);
            // Only detail cells are stored: cells with no isData marker and a non-empty dimMember
            // list.
            Object obj = cell.getUserObject("isData");
            if (obj == null && cell.getUserObject("dimMember") != null
                    && StringUtils.isNotEmpty(cell.getUserObject("dimMember").toString())) {// 只存明细层级
                String[] dimMenber = cell.getUserObject("dimMember").toString().split(",");
                // 处理行列上的动态维度
                int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),
                        getPageCache());
                String proNum = "", actualCurNum = "";
                Long orgId = 0L;
                // 拿到动态维度值
                if (orgPos >= 0) {
                    Cell orgCell = null;
                    // A position at or past rowDimSize is a column dimension. For example, with
                    // rowDimSize 2 and orgPos 3, the entity is read from header row 1 in this
                    // cell's column. Otherwise it is read from header column orgPos in this cell's
                    // row.
                    if (orgPos >= AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(),
                            getPageCache())) {// 动态列维度
                        orgCell = sheet.getCell(orgPos - rowDimSize, cell.getCol());
                    } else {// 动态行维度
                        orgCell = sheet.getCell(cell.getRow(), orgPos);
                    }
                    orgId = (Long) orgCell.getUserObject("id");
                } else {
                    // Falls back to the page-level entity when Entity is neither a row nor a
                    // column dimension.
                    DynamicObject org = (DynamicObject) getValue("entity");
                    orgId = org.getLong("id");
                }
                if (proPos >= 0) {
                    proNum = dimMenber[proPos];
                } else {
                    DynamicObject process = (DynamicObject) getValue("process");
                    proNum = process.getString("number");
                }
                if (curPos >= 0) {
                    actualCurNum = dimMenber[curPos];
                } else {
                    DynamicObject process = (DynamicObject) getValue("currency");
                    actualCurNum = process.getString("number");
                }
                // 按组织转换出实际保存的组织与币种
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, proNum,
                        actualCurNum, 0L, 0L);
                // The order is currency, then entity, then process. The appended currency and
                // entity members must line up with the dimension names appended in saveData.
                dimMenber = dealSpecialCurrencySave(pair, curPos, dimMenber, info);
                dimMenber = dealSpecialEntitySava(pair, orgPos, dimMenber, info);
                // The three E-prefixed processes are saved under their single-level counterparts.
                if ("ERpt".equalsIgnoreCase(proNum) || "EIRpt".equalsIgnoreCase(proNum)
                        || "ERAdj".equalsIgnoreCase(proNum)) {// 业务流程在此特殊处理
                    dimMenber = dealSpecialProcessSava(proNum, proPos, dimMenber, info);
                }
                cellSet.set(dimMenber, FacTabFieldDefEnum.FIELD_MONEY.getField(), entry.getValue());
                StringBuilder tempInfo = new StringBuilder();
                // Builds text such as "Entity(A)-Account(B)-". The trailing dash is then dropped.
                for (int i = 0; i < dimMenber.length; i++) {
                    tempInfo.append(rowColDimNumberList.get(i)).append('(').append(dimMenber[i]).append(")-");
                }
                // The log is built before the map update below, so oldvalue holds the value from
                // before this edit.
                logInfoList[pos] = buildSingleSaveLog(updateBeforeValueMap, entry, row, col,
                        String.format("%s%s", dimMemberInfo, tempInfo.deleteCharAt(tempInfo.length() - 1)));
                // A null value is cached as "" so later logs show an empty old value.
                updateBeforeValueMap.put(row + "," + col, entry.getValue() == null ? "" : entry.getValue());
                updateCellInfo.add(row + "," + col);
                pos++;
            }
        }
        return updateCellInfo;
    }

    /**
     * For entity member tree objects, keeps only the part after the first underscore, for example
     * "P_1001" becomes "1001" and "A_B_C" becomes "B". The object is changed in place, so repeated
     * reads of the same object keep cutting it down.
     */
    @Override
    public Object getValue(String sign) {
        Object value = super.getValue(sign);
        if (value != null) {
            DynamicObject object = (DynamicObject) value;
            if ("bcm_entitymembertree".equalsIgnoreCase(object.getDynamicObjectType().getName())) {
                String number = object.getString("number");
                String[] codes = number.split("_");
                if (codes.length > 1) {
                    number = codes[1];
                }
                object.set("number", number);
            }
            return object;
        }
        return null;
    }

    /**
     * 处理特殊币种保存
     */
    private String[] dealSpecialCurrencySave(Pair<String, String> pair, int curPos, String[] dimMenber,
                                             SaveCommandInfo info) {
        if (curPos >= 0) {// 币种在行列维度上
            dimMenber[curPos] = pair.p2;
        } else {
            // Currency varies per cell here, so the page-level Currency fixed dimension is removed
            // and the converted currency is carried in the member array instead.
            Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
            while (iterator.hasNext()) {
                FixedDimension next = iterator.next();
                if ("Currency".equalsIgnoreCase(next.getName())) {// 固定维度去除
                    iterator.remove();
                }
            }
            // The converted currency is appended only when isNeedAddCurrency() returns false.
            if (!isNeedAddCurrency()) {
                String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
                temDimMember[dimMenber.length] = pair.p2;
                dimMenber = temDimMember;
            }
        }
        return dimMenber;
    }

    /**
     * 处理特殊实体保存
     */
    private String[] dealSpecialEntitySava(Pair<String, String> pair, int orgPos, String[] dimMenber,
                                           SaveCommandInfo info) {
        if (orgPos >= 0) {// 组织在行列维度上
            dimMenber[orgPos] = pair.p1;
        } else {
            Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
            while (iterator.hasNext()) {
                FixedDimension next = iterator.next();
                if ("Entity".equalsIgnoreCase(next.getName())) {// 去除entity固定维度
                    iterator.remove();
                }
            }
            // Unlike currency, the converted entity is always appended when Entity is off the row
            // and column axes.
            String[] temDimMember = Arrays.copyOf(dimMenber, dimMenber.length + 1);
            temDimMember[dimMenber.length] = pair.p1;
            dimMenber = temDimMember;
        }
        return dimMenber;
    }

    /**
     * 业务流程保存特殊处理，减业务流程转为单层
     */
    private String[] dealSpecialProcessSava(String processNum, int proPos, String[] dimMenber, SaveCommandInfo info) {
        // Maps ERpt to Rpt, EIRpt to IRpt and ERAdj to RAdj. Any other process gives an empty
        // target.
        String tarProNum = "";
        if ("ERpt".equalsIgnoreCase(processNum)) {
            tarProNum = "Rpt";
        } else if ("EIRpt".equalsIgnoreCase(processNum)) {
            tarProNum = "IRpt";
        } else if ("ERAdj".equalsIgnoreCase(processNum)) {
            tarProNum = "RAdj";
        }
        if (proPos >= 0) {
            dimMenber[proPos] = tarProNum;
        } else {
            Iterator<FixedDimension> iterator = info.getFixedDimensions().iterator();
            FixedDimension fixedDimension = null;
            while (iterator.hasNext()) {
                FixedDimension next = iterator.next();
                if ("Process".equalsIgnoreCase(next.getName())) {// 去除固定维度
                    iterator.remove();
                    // The replacement is added only after iteration ends, so the fixed dimension
                    // list is not changed while the iterator is open.
                    fixedDimension = new FixedDimension("Process",tarProNum);
                }
            }
            if (fixedDimension != null) {// 重新添加进去
                info.getFixedDimensions().add(fixedDimension);
            }
        }
        return dimMenber;
    }

    /**
     * 组装单个保存日志
     */
    private DynamicObject buildSingleSaveLog(Map<String, Object> updateBeforeValueMap, Map.Entry entry, int row, int col,
                                             String modifyitem) {
        DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("bcm_analyticsavelog_entry");
        logInfo.set("modifyitem", modifyitem);
        logInfo.set("oldvalue", updateBeforeValueMap.get(row + "," + col));
        logInfo.set("newvalue", entry.getValue() == null ? "" : entry.getValue());
        logInfo.set("createuserid", getUserId());
        logInfo.set("createtime", TimeServiceHelper.now());
        logInfo.set("model", getModelId());
        return logInfo;
    }

    /**
     * 处理公共固定普通维
     */
    private void dealCommonDim(List<String> dimNumberList, SaveCommandInfo info, StringBuilder dimMemberInfo) {
        for (String dimNumber : dimNumberList) {
            // Page values are keyed by the lower-case dimension number, for example "Scenario" is
            // read from "scenario".
            DynamicObject obj = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            info.addfixedDimension(new String[] { dimNumber, obj.getString("number") });
            // This "Dim(member)-" prefix is later joined with each cell's row and column member
            // text to form the log's modified item.
            dimMemberInfo.append(dimNumber).append('(').append(obj.getString("number")).append(")-");
        }
    }

    /**
     * 查询成功后构建展示表页信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the report context menu before the base class builds the page.
        AnalyticsSheetService.getService().hideContextMenu(getClientViewProxy(), "report");
        super.afterCreateNewData(e);
        getPageCache().put("mainpageid", getView().getPageId());
        // 重设体系
        Long solutionId = (Long) getView().getFormShowParameter().getCustomParam("key_analyid");
        Long modelId;
        if(solutionId != null) {
            modelId = getModelId();
        }else {
            String modelIdStr = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
            if (StringUtil.isEmptyString(modelIdStr)) {
                getView().showTipNotification(ResManager.loadKDString("请选择一个体系", "AnalyticsSolutionDataPlugin_12", "fi-bcm-formplugin", new Object[0]));
                hidePageDim();
                return;
            }
            modelId = (Long) getFormCustomParam("model");
            if (modelId == null) {
                modelId = Long.parseLong(modelIdStr);
            }
        }
        lockToolbarItems();
        getModel().setValue("model", modelId);
        updateModelCache(modelId);
        showToolBtn(modelId);
        getModel().setValue("showtype", "btn_numname");// 默认展示成员号+名称
        initParam();
        buildAllData();
        showDimDesigner();
        settingControlIsVisibleByConfigParam();
        Object openFirstOrg = getFormCustomParam("openFirstOrg");
        if (openFirstOrg != null) {
            // This flag is set only for the duration of the simulated double click and is cleared
            // right after.
            getPageCache().put("openFirstOrg", "open");
            SearchHelper.setObjectCache(getView(), "cellSelectRow", 1);
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            doubleClickLockedCell(colDimSize, 0);
            getPageCache().put("openFirstOrg", null);
            Sheet sheet = getEffectiveSheet();
            // This is the first data row under the column headers, in the last row header column.
            Cell ATCell = sheet.getCell(colDimSize, rowDimSize - 1);
            String number = ATCell.getUserObject("selfDimMem").toString();
            if ("ATTotal".equals(number)) {
                unfoldAllRow(sheet, colDimSize, rowDimSize - 1, ATCell, rowDimSize, colDimSize, -9999);
                buildOrgCurrencyMap(sheet);
                if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
                    buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
                }
            }
        }
        if (solutionId != null) {
            changeAnalytisSolutionScheme(solutionId);
        }
        // The save log button starts hidden on every open.
        getView().setVisible(false, "btn_savelog");
        writeLog(ResManager.loadKDString("查询", "AnalyticsSolutionDataPlugin_13", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("查询成功", "AnalyticsSolutionDataPlugin_14", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 在打开page页面时，提前锁定单元格中的功能条中的颜色设置与背景颜色设置
     */
    private void lockToolbarItems() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.ForeAndBackColor, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "report", toolbarItems);
    }

    /**
     * 更新模型缓存
     */
    private void updateModelCache(long modelId) {
        // Model id and number are cached as strings under KEY_MODEL_ID and KEY_MODEL_NUMBER.
        QFilter qfilter = new QFilter("id", "=", modelId);
        DynamicObject md = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[] { qfilter });
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        getPageCache().put("KEY_MODEL_NUMBER", md.getString("number"));
    }

    /**
     * 根据动态参数设置控件是否可见
     */
    private void settingControlIsVisibleByConfigParam() {
        if (!ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, "btn_querysrcdata");
        }
    }

    /**
     * 显示跨维动态信息
     */
    public void fetchCellInfo() {
        // Shows nothing when the selected cell has no cross-dimension info.
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null) {
            return;
        }
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);
    }
}
