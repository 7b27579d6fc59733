package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    /**
     * 加载Spread数据.
     *
     * @param sheet the sheet
     */
    @SuppressWarnings("unchecked")
    private void loadSpreadData(final Sheet sheet, boolean isControlLocked) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        // rc and cc are the sizes of the data area below the column headers and right of the row
        // headers. For example, 20 rows with 2 column-header rows gives rc = 18.
        int rc = sheet.getMaxRowCount() - colDimSize;
        int cc = sheet.getMaxColumnCount() - rowDimSize;
        // Data is loaded only when every page dimension has a selection. Otherwise the data cells
        // are locked and no query runs.
        if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
            // 可改格式
            AnalyticsSheetService.getService().setDataCellLockStatus(this.getClientViewProxy(), "report", getModelId(), colDimSize, rowDimSize, rc, cc);
            try {
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, isControlLocked);
            } catch (MDQueryException exception) {
                String msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(exception, 10);
                int strStartIndex = msg.indexOf(ResManager.loadKDString("在", "AnalyticsSolutionDataPlugin_22", "fi-bcm-formplugin", new Object[0]));
                int strEndIndex = msg.indexOf(ResManager.loadKDString("元素", "AnalyticsSolutionDataPlugin_23", "fi-bcm-formplugin", new Object[0]));
                String result = exception.getMessage();
                if (strStartIndex != -1  && strEndIndex != -1) {
                    // The message is trimmed from the start marker through the end marker. The +2
                    // keeps the two characters of the default end marker. If either marker is
                    // missing, the plain exception message is shown.
                    result = msg.substring(strStartIndex, strEndIndex + 2);
                }
                this.getView().showTipNotification(result);
            }
        } else {
            // 不可改
            AnalyticsSheetService.getService().lockOrUnlockDataCell(this.getClientViewProxy(), "report", true, colDimSize, rowDimSize, rc, cc);
            cacheSpreadModel();
        }
    }

    /**
     * 给sheet设置初始值
     * @param sheet
     */
    public void setSpreadInitValue(Sheet sheet) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        List<Map<String, Object>> cellDataValues = new ArrayList<>(10);
        for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
            for (int j = rowDimSize; j < sheet.getMaxColumnCount(); j++) {
                // Only the innermost header cells are read: the last row-header column and the
                // last column-header row. The key is "rowMember,colMember". Both sizes must be at
                // least 1, or the column or row index becomes -1.
                Cell rowCell = sheet.getCell(i, rowDimSize - 1);
                Cell colCell = sheet.getCell(colDimSize - 1, j);
                Cell cell = sheet.getCell(i, j);
                // If either header cell lacks a dimMember, the data cell gets no key and no client
                // update.
                if (rowCell.getUserObject("dimMember") == null || colCell.getUserObject("dimMember") == null) {
                    continue;
                } else {
                    cell.setUserObject("dimMember", rowCell.getUserObject("dimMember") + "," + colCell.getUserObject("dimMember"));
                }
                cellDataValues.add(packedUpdateCellMap(i, j, null));
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellDataValues));
    }

    /**
     * 构建Spread数据
     *
     * @param beginRow
     *            开始行
     * @param maxRowCount
     *            最大行数
     * @param sheet
     *            sheet
     */
    @SuppressWarnings("unchecked")
    private void buildSpreadData(int beginRow, int maxRowCount, Sheet sheet, boolean isControlLocked) {
        // This must run before the value loop, because it writes the dimMember keys that the loop
        // reads.
        setSpreadInitValue(sheet);
        Map<String, Object> cellValueMap = getDataFromOLAP(sheet);
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache()); //行维度个数
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        List<String> rowColDims = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        Map<String, Object> updateBeforeValueMap = getUpdateBeforeValueFromCache();
        // 修改行列插入行或列后的格式数据(可改动数据格式)
        modifySheet(sheet, rowDimSize, colDimSize, sheet.getMaxRowCount());
        Pair<List<Integer>, List<Integer>> pair = getMoreRowOrMoreCol();
        // The outer loop walks columns and the inner loop walks rows, so getCell takes (j, i).
        // Rows and columns marked as inserted are skipped entirely and keep their current
        // contents.
        for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
            if (pair.p2.contains(i))
                continue;
            for (int j = beginRow; j < maxRowCount; j++) {
                if (pair.p1.contains(j))
                    continue;
                Cell cell = sheet.getCell(j, i);
                cell.setMdDataDomain(true);
                String userObject = (String) cell.getUserObject("dimMember");
                if (userObject != null) {
                    // handler row/column both single entity dim and single process dim
                    if (rowColDims.contains(PresetConstant.ENTITY_DIM) && rowColDims.contains(PresetConstant.PROCESS_DIM)) {
                        // The key built in setSpreadInitValue is split on commas and indexed by
                        // the position of each dimension in rowColDims. This assumes the key parts
                        // follow the same order as the row and column dimension list.
                        String[] split = userObject.split(",");
                        if (split.length > 1) {
                            int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
                            int index1 = rowColDims.indexOf(PresetConstant.PROCESS_DIM);
                            if (split.length > index && split.length > index1) {
                                String proess = split[index1];
                                // it's not relaprocess
                                if (!OrgRelaProcessMembPool.isRelaProcess(proess)) {
                                    // The entity part is shortened only when it holds exactly one
                                    // underscore, keeping the text after it; "A_B" becomes "B".
                                    // Any other shape is left as it is.
                                    if (split[index].split("_").length == 2) {
                                        split[index] = split[index].split("_")[1];
                                    }
                                    userObject = String.join(",", split);
                                }
                            }
                        }
                    }
                    // The lookup below is only the first try. A miss falls through to a second
                    // attempt that shortens the entity part even when Process is not on an axis.
                    Object value = cellValueMap.get(userObject);
                    // handler row or column only single entity dim
                    if (value == null) {
                        if (rowColDims.contains(PresetConstant.ENTITY_DIM)) {
                            String[] split = userObject.split(",");
                            int index = rowColDims.indexOf(PresetConstant.ENTITY_DIM);
                            if (split.length > 1 && split.length > index) {
                                if (split[index].split("_").length == 2) {
                                    split[index] = split[index].split("_")[1];
                                }
                                userObject = String.join(",", split);
                            }
                        }
                        // userObject may already have been shortened by the block above. In that
                        // case this is a second shortening of the same key, not a fresh one from
                        // the original key.
                        value = cellValueMap.get(userObject);
                    }
                    if (value != null) {
                        cellValues.add(packedUpdateCellMap(j, i, value));
                        // 缓存更新前的值
                        updateBeforeValueMap.put(j + "," + i, value);
                        cell.setValue(value);
                    } else {
                        cellValues.add(packedUpdateCellMap(j, i, null));
                        updateBeforeValueMap.put(j + "," + i, null);
                        cell.setValue(null);
                    }
                }
            }
        }
        SearchHelper.setObjectCache(getView(), "updateBeforeValueMap", updateBeforeValueMap);
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        Map<String, Object> updateMap = new HashMap<>(16);
        // The edit map is reset to empty after every reload, so edits made before the reload are
        // not carried over.
        SearchHelper.setObjectCache(getView(), "updateDataMap", updateMap);
        AnalyticsSheetService.getService().setTwoPoint(getClientViewProxy(), "report", getView(), getPageCache(), sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        for (Map<String, Object> cellValue : cellValues) {
            Object value = cellValue.get(SpreadProperties.UpdataValueMethod.V.k());
            // Styles are cleared one cell at a time, and only for non-empty String values.
            if (value != null && value.toString().length() > 0) {
                if (value instanceof String) {
                    int r = (int) cellValue.get(SpreadProperties.UpdataValueMethod.R.k());
                    int c = (int) cellValue.get(SpreadProperties.UpdataValueMethod.C.k());
                    SearchHelper.clearCellsStyle(getClientViewProxy(), "report", r, c, 1, 1);
                }
            }
        }
        SearchHelper.setSpreadBorder(getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        if (isControlLocked) {
            AnalyticsSolutionStyleHandle styleHandle = new AnalyticsSolutionStyleHandle(this);
            styleHandle.statusControl();
            // An absent data unit counts as "btn_unit0". Unit conversion is applied only for any
            // other key, and only when isControlLocked is set.
            String key = getPageCache().get("dataunit") == null ? "btn_unit0" : getPageCache().get("dataunit");
            if (!"btn_unit0".equals(key)) {
                AnalyticsSheetService.getService().changeDataUnit(this.getClientViewProxy(), "report", this.getView(),
                        this.getPageCache(), key, this.getEffectiveSheet(), this.getSpreadModel(), this.getTemplateModel(), false);
            }
        }
        // The model is cached last, after all cell values and styles have been applied.
        cacheSpreadModel();
    }

    /**
     * 获取标记为插入的行号和列号
     */
    private Pair<List<Integer>, List<Integer>> getMoreRowOrMoreCol() {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        List<Integer> rows = new ArrayList<Integer>(16);
        List<Integer> cols = new ArrayList<Integer>(16);
        sheet.iteratorRangeCells(colDimSize, sheet.getMaxRowCount() - 1, 0, rowDimSize - 1, cell -> {
            // A missing flag reads as 0. Any non-zero value marks the row or column as inserted. A
            // row is added once per flagged header cell, so the list can hold duplicates; callers
            // only use contains.
            Integer currentCell = (Integer) cell.getUserObject("solution_currentcell", 0);
            if (currentCell != 0)
                rows.add(cell.getRow());
        });
        sheet.iteratorRangeCells(0, colDimSize - 1, rowDimSize, sheet.getMaxColumnCount() - 1, cell -> {
            Integer currentCell = (Integer) cell.getUserObject("solution_currentcell", 0);
            if (currentCell != 0)
                cols.add(cell.getCol());
        });
        Pair<List<Integer>, List<Integer>> pair = Pair.onePair(rows, cols);
        return pair;
    }

    /**
     * 获取选择插入的单元格的值
     */
    private String[] getNumForDisableCell(Sheet sheet, int rowDimSize, int pos, int row, int col, String dimNum) {
        String[] num = new String[3];
        // A position of -1 means the dimension is not on an axis, so it is read from the page
        // field. The result is always [number, id, name]. In the axis case, an entry stays null
        // when the header cell lacks it.
        if (pos == -1) {
            DynamicObject obj = (DynamicObject) getValue(dimNum);
            num[0] = obj.getString("number");
            num[1] = obj.getString("id");
            num[2] = obj.getString("name");
        } else {
            Cell tempCell;
            // Positions at or above rowDimSize are column dimensions, whose header row is pos -
            // rowDimSize. Lower positions are row-header columns.
            if (pos >= rowDimSize)
                tempCell = sheet.getCell(pos - rowDimSize, col);
            else
                tempCell = sheet.getCell(row, pos);

            if (tempCell.getUserObject("selfDimMem") != null)
                num[0] = tempCell.getUserObject("selfDimMem").toString();
            if (tempCell.getUserObject("id") != null)
                num[1] = tempCell.getUserObject("id").toString();
            if (tempCell.getValue() != null)
                num[2] = tempCell.getValue().toString();
        }
        return num;
    }

    /**
     * 获取年或者期间信息
     */
    private void buildYearOrPeriodInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos,
            List<String> list, List<Long> memIdList, String dimNum) {
        if (pos == -1) {
            DynamicObject obj = (DynamicObject) getValue(dimNum);
            String number = obj.getString("number");
            // The page member's number is listed only for a year starting with "FY", for "preiod"
            // or for "entity". Its id is always added.
            if (("year".equals(dimNum) && number.startsWith("FY")) || "preiod".equals(dimNum)
                    || "entity".equals(dimNum))
                list.add(number);
            memIdList.add(obj.getLong("id"));
        } else
            getRowOrColDimInfoList(sheet, rowDimSize, colDimSize, pos, list, memIdList);
    }

    /**
     * 获取行维度或者列维度的信息
     */
    private void getRowOrColDimInfoList(Sheet sheet, int rowDimSize, int colDimSize, int pos,
            List<String> memList, List<Long> memIdList) {
        if (pos < rowDimSize) {
            for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                Cell rowCell = sheet.getCell(i, pos);
                if (rowCell.getUserObject("selfDimMem") != null) {
                    memList.add(rowCell.getUserObject("selfDimMem").toString());
                    // A header cell with a selfDimMem must also carry an id, or this line fails.
                    // Members are appended in sheet order and duplicates are kept.
                    memIdList.add(Long.valueOf(rowCell.getUserObject("id").toString()));
                }
            }
        } else {
            int colPos = pos - rowDimSize;
            for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                Cell colCell = sheet.getCell(colPos, i);
                if (colCell.getUserObject("selfDimMem") != null) {
                    memList.add(colCell.getUserObject("selfDimMem").toString());
                    memIdList.add(Long.valueOf(colCell.getUserObject("id").toString()));
                }
            }
        }
    }

    /**
     * 从OLAP获取数据
     *
     * @param sheet
     *            Sheet
     * @return 数据集
     */
    private Map<String, Object> getDataFromOLAP(final Sheet sheet) {
        Map<String, Object> cellValues = new HashMap<>(16);
        List<String> dimNumberList = getDimNumberList(true);
        // 构建sql
        SQLBuilder sql = new SQLBuilder(getModelNumber());
        sql.addMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        boolean isNeedCurrency = isNeedCurrency(sql, dimNumberList);
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        sql.addSelectField(rowColDimNumberList.toArray(new String[0]));
        int orgPos = -1;
        int processPos = -1;
        // Entity and Process are matched here without regard to case. Their positions stay -1 when
        // they are not on an axis.
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i)))
                orgPos = i;
            else if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i)))
                processPos = i;
        }
        boolean isRemoveEntity = false;
        if (orgPos == -1) {
            DynamicObject entity = (DynamicObject) getValue("entity");
            String entityNum = entity.getString("number");
            String newEntityNum = entityNum;
            // handler entity is not leaf member
            if ("entity".equalsIgnoreCase(entityNum)) {
                sql.addFilter("Entity", new String[] { newEntityNum });
            } else if (processPos == -1) {
                DynamicObject process = (DynamicObject) getValue("process");
                if (process != null && OrgRelaProcessMembPool.isRelaProcess(process.getString("number"))) {
                    OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum,
                            getModelId());
                    newEntityNum = supplier.access(entityNum);
                }
                sql.addFilter("Entity", new String[] { newEntityNum });
            } else {
                // When Process is on an axis but Entity is not, both the entity and its mapped
                // relation entity are filtered. Entity is then added to the select list, and
                // isRemoveEntity is passed on to flag that extra column.
                Set<String> set = new HashSet<>(16);
                set.add(entityNum);
                OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(entity.getLong("id"), entityNum,
                        getModelId());
                newEntityNum = supplier.access(entityNum);
                set.add(newEntityNum);
                sql.addFilter("Entity", set.toArray(new String[0]));
                sql.addSelectField(new String[] { "Entity" });
                isRemoveEntity = true;
            }
        } else {
            setRowOrColOrgFilter(sql, orgPos, processPos);
        }
        if (isNeedCurrency) {
            sql.addSelectField(new String[] { "Currency" });
        }
        // This runs after the Entity filters are set. Because setRowColFilter skips dimensions
        // that already have a filter, those filters are kept.
        setRowColFilter(sql);
        MDResultSet set = OlapServiceHelper.queryData(sql);
        // A null result leaves the map empty, so every data cell is cleared.
        if (set != null) {
            int columnSize = set.getMetaData().getMetaDatas().size() - 1;
            dealOlapDataForSpread(cellValues, isNeedCurrency, orgPos, processPos, set, columnSize, isRemoveEntity);
        }
        return cellValues;
    }

    private void setRowColFilter(SQLBuilder sql) {
        List<Pair<String, String[]>> filters = sql.getFilters();
        Set<String> hasKey = new HashSet<String>(16);
        for (Pair<String, String[]> filter : filters) {
            hasKey.add(filter.p1);
        }
        Map<String, Set<String>> rowColFilterMap = getRowColDimFilter();
        for (Map.Entry<String, Set<String>> entry : rowColFilterMap.entrySet()) {
            String dimNumber = entry.getKey();
            if ("Currency".equals(dimNumber)) {
                continue;
            }
            Set<String> filter = entry.getValue();
            // An empty member set adds no filter at all rather than an empty one. Currency is
            // never filtered here.
            if (filter == null || filter.size() <= 0) {
                continue;
            }
            if (hasKey.contains(dimNumber)) {
                continue;
            }
            sql.addFilter(dimNumber, filter.toArray(new String[0]));
        }
    }

    /**
     * for get row/col dim filter
     */
    private Map<String, Set<String>> getRowColDimFilter() {
        Map<String, Set<String>> rowColFilterMap = new HashMap<>(16);
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        for (int i = 0; i < rowColDimNumberList.size(); i++) {
            String dimNumber = rowColDimNumberList.get(i);
            if ("Entity".equals(dimNumber)) {
                continue;
            }
            Set<String> set = new HashSet<String>(16);
            // Indexes below rowDimSize are row dimensions read from column i. The rest are column
            // dimensions read from header row i - rowDimSize. The sets drop duplicate members.
            if (i < rowDimSize) {
                for (int rowIndex = colDimSize; rowIndex < sheet.getMaxRowCount(); rowIndex++) {
                    Cell cell = sheet.getCell(rowIndex, i);
                    if (cell.getUserObject("selfDimMem") != null) {
                        set.add(cell.getUserObject("selfDimMem").toString());
                    }
                }
                rowColFilterMap.put(dimNumber, set);
            } else {
                for (int colIndex = rowDimSize; colIndex < sheet.getMaxColumnCount(); colIndex++) {
                    Cell cell = sheet.getCell(i - rowDimSize, colIndex);
                    if (cell.getUserObject("selfDimMem") != null) {
                        set.add(cell.getUserObject("selfDimMem").toString());
                    }
                }
                rowColFilterMap.put(dimNumber, set);
            }
        }
        return rowColFilterMap;
    }
    
    /**
     * 行或列设置组织过滤
     */
    private void setRowOrColOrgFilter(SQLBuilder sql, int orgPos, int processPos) {
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
        Sheet sheet = getEffectiveSheet();
        Set<String> orgNumberSet = new HashSet<>(16);
        // Without Process on an axis, the page process is used for every entity. Otherwise the
        // entity numbers from each process on the axis are merged into one set.
        if (processPos == -1) {
            DynamicObject process = (DynamicObject) getValue("process");
            // setRowOrColOrgFilter row org
            if (orgPos < rowDimSize)
                setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), colDimSize,
                        sheet.getMaxRowCount(), orgPos, true);
            else
                setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, process.getString("number"), rowDimSize,
                        sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
        } else {
            // set filter for org and process是行或列
            Set<String> processNumberSet;
            if (processPos < rowDimSize)
                processNumberSet = getProcessNumberForRowOrColDim(sheet, colDimSize, sheet.getMaxRowCount(), processPos,
                        true);
            else
                processNumberSet = getProcessNumberForRowOrColDim(sheet, rowDimSize, sheet.getMaxColumnCount(),
                        processPos - rowDimSize, false);
            // set org filter for every process
            for (String processNumber : processNumberSet) {
                if (orgPos < rowDimSize)
                    setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, colDimSize,
                            sheet.getMaxRowCount(), orgPos, true);
                else
                    setOLAPOrgFilterForRowOrColDim(orgNumberSet, sheet, processNumber, rowDimSize,
                            sheet.getMaxColumnCount(), orgPos - rowDimSize, false);
            }
        }
        // "Entity_RateEntity" is always dropped before the filter is added. If no members are
        // collected, the Entity filter is added with an empty array.
        orgNumberSet.remove("Entity_RateEntity");
        sql.addFilter("Entity", orgNumberSet.toArray(new String[0]));
    }

    private Set<String> getProcessNumberForRowOrColDim(Sheet sheet, int beginCount, int endCount, int processPos,
            boolean isRow) {
        Set<String> processNumberSet = new HashSet<>(16);
        for (int i = beginCount; i < endCount; i++) {
            Cell cell;
            // With isRow, the scan runs down column processPos; otherwise it runs across header
            // row processPos. Empty members are skipped, and the set drops duplicates.
            if (isRow)
                cell = sheet.getCell(i, processPos);
            else
                cell = sheet.getCell(processPos, i);
            String processNumber = (String) cell.getUserObject("selfDimMem");
            if (!StringUtil.isEmptyString(processNumber))
                processNumberSet.add(processNumber);
        }
        return processNumberSet;
    }
}
