package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.common.AnalyticsSolutionDataConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 分析方案数据界面插件
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    private boolean isDoubleClick;

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form gets a clone rather than the original entity type instance. A clone failure
            // is rethrown unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change is checked. Clearing a field is undone by writing back the old
        // object's id, and no further handling runs.
        if (e.getChangeSet()[0].getNewValue() == null) {
            DynamicObject obj = (DynamicObject)e.getChangeSet()[0].getOldValue();
            if (obj != null) {
                this.setValue(e.getProperty().toString(), obj.getLong("id"));
            }
            return;
        }
        // 切换模型
        if ("model".equalsIgnoreCase(e.getProperty().getName())) {
            // The "queryData" marker holds back the rebuild in the else branch below while the
            // model switch runs. It is removed only after showDimDesigner, so property changes
            // raised by initParam or buildAllData do not each reload data.
            getPageCache().put("queryData", "queryData");   // 暂停数据构建事件
            DynamicObject newModel = (DynamicObject)getModel().getValue("model");
            long modelId = newModel.getLong("id");
            updateModelCache(modelId);
            showToolBtn(modelId);
            this.getView().getFormShowParameter().setCustomParam("solutionSerial", null);
            initParam();
            buildAllData();
            this.getPageCache().remove("designer");
            this.showDimDesigner();
            this.getPageCache().remove("queryData");
            this.forcePushCache();
        } else {
            forcePushCache();
            // 切换维度成员后清空数据区并重新取数
            if (this.getPageCache().get("queryData") == null && AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
                Sheet sheet = getEffectiveSheet();
                buildOrgCurrencyMap(sheet);
                int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
                AnalyticsSheetService.getService().clearDataAreaData(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet);
                buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
            }
        }
    }

    @Override
    public void doubleClickLockedCell(int rowNumber, int colNumber) {
        // Setting "cellSelectRow" to 1 makes addNewRow place its locked and loaded rows starting
        // just below the clicked row.
        ThreadCache.put("isDoubleClick", true);
        SearchHelper.setObjectCache(this.getView(), "cellSelectRow", 1);
        showLoading();
        try {
            // Early returns still pass through finally, so the loading mask is hidden and
            // isDoubleClick is reset.
            if (AnalyticsCheckService.getCheckService().checkIsIntegrateCell(this.getPageCache(), rowNumber, colNumber)) {
                return;
            }
            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
            Sheet sheet = getEffectiveSheet();
            Cell cell = sheet.getCell(rowNumber, colNumber);
            // 检查是否是数据单元格
            if (cell.isMdDataDomain()) {
                String msg = new AnalyticsSolutionStyleHandle(this).getLockMsg(cell);
                // The sheet must carry an Integer "dataunit", or this unboxing throws. Any
                // non-zero value replaces the lock message.
                int dataunit = (Integer) this.getEffectiveSheet().getUserObject("dataunit");
                if (dataunit != 0) {
                    msg = ResManager.loadKDString("请切换元表再录入数据。", "AnalyticsSolutionDataPlugin_37", "fi-bcm-formplugin",
                            new Object[0]);
                }
                this.getView().showTipNotification(msg);
                return;
            }
            AnalyticsSheetService.getService().restoreNoDataRowCol(getClientViewProxy(), "report", this.getPageCache());
            Integer isMerge = (Integer) cell.getUserObject("isMerge");

            Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
            mergeCount = mergeCount == null ? 0 : mergeCount;

            // Cells without "isleaf" are headers that can expand or collapse. Leaf cells only
            // reach invokeHideRC.
            if (cell.getUserObject("isleaf") == null) {// 非叶子单元格
                if (cell.getValue() == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AnalyticsSolutionDataPlugin_33", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                isDoubleClick = true;
                // 行头纵向添加行 双击单元格
                if (colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber < rowDimSize) {
                    // A value starting with "+  " is a "more" cell (see fillMoreCell) and is
                    // expanded by inserting members. Any other non-leaf header is collapsed. -8888
                    // makes addNewRow add the cell's own openCount to its parents.
                    if (cell.getValue().toString().startsWith("+  ")) {
                        this.addNewRow(rowNumber, colNumber, rowDimSize, colDimSize, sheet, cell, true, true, -8888, 0);
                    } else {
                        //该层级打开的下级维度个数
                        int openCount = SearchHelper.packUpRowOrCol(this.getClientViewProxy(), "report", rowNumber, colNumber, sheet, cell, false, false);
                        SearchHelper.updateParenOpenRowCount(sheet, cell, openCount, false, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
                    }
                } else if (rowDimSize <= colNumber && colNumber < sheet.getMaxColumnCount()
                        && rowNumber < colDimSize)//列头横向添加列 双击
                {
                    if (isMerge != null && isMerge.equals(1))//如果是合并弹出所选的下标
                    {
                        // A merged column header acts from its last column. For example, a merge
                        // starting at column 5 with mergeCount 2 inserts after column 7; addNewCol
                        // subtracts mergeCount again to address the clicked cell.
                        colNumber += mergeCount;
                    }
                    if (cell.getValue().toString().startsWith("+  ")) {
                        this.addNewCol(rowNumber, colNumber, rowDimSize, colDimSize, sheet, cell, true, true, -8888);
                    } else {
                        int openCount = SearchHelper.packUpRowOrCol(this.getClientViewProxy(), "report", rowNumber, colNumber, sheet, cell, true, false);
                        SearchHelper.updateParenOpenRowCount(sheet, cell, openCount, false, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
                    }
                }

                buildOrgCurrencyMap(sheet);
                SearchHelper.setSpreadBorder(this.getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
                AnalyticsSheetService.getService().setTableHeadDisplay(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet, false);
                AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet);
                AnalyticsSheetService.getService().lockSpreadData(this.getClientViewProxy(), "report", getView(), this.getPageCache(), sheet, this.getModelId());
                loadSpreadData(sheet, true);
                // lockMoreCell stores this range while rows or columns are added. It is applied
                // only after loadSpreadData and then removed, so it takes effect once.
                if (this.getPageCache().get("lock_more_cell") != null) {
                    Map<String, String> cellMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("lock_more_cell"));
                    SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", Collections.singletonList(cellMap));
                    this.getPageCache().remove("lock_more_cell");
                }
            }
            invokeHideRC();
        } finally {
            hideLoading();
            isDoubleClick = false;
        }
    }

    /**
     * This returns the number of inserted columns. It returns 0 if any column-header cell in this
     * column lacks a member or if no child members are found.
     */
    private int addNewCol(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta, boolean updateParent, int x) {
        for (int i = 0; i < colDimSize; i++) {
            Cell dimCell = sheet.getCell(i, colNumber);
            if (dimCell.getUserObject("dimMember") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("本列有部分维度没有设置成员，请先给所有维度设置成员。", "AnalyticsSolutionDataPlugin_26", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
        }

        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        int mergeCount = cell.getUserObject("mergeCount") == null ? 0
                : (Integer) cell.getUserObject("mergeCount");
        SearchHelper.updateSelectCellValues(rowNumber, colNumber - mergeCount, cell, cellValues);
        // 获取这列下级维度成员的信息
        boolean isMoreCell = ((Integer) cell.getUserObject("solution_currentcell", 0)) != 0;
        List<IDNumberTreeNode> col = this.getSonDataBySelectRow(cell, rowNumber + rowDimSize, false);
        if (col.size() < 1) {
            cell.setUserObject("openCount", 0);
            // 未能找到对应维度成员,写入缓存
            this.cacheSpreadModel();
            return 0;
        }
        List<IDNumberTreeNode>[] colDimMember = getAddColDimMember(rowNumber, rowDimSize, colDimSize, sheet, cell, col, colNumber);
        int currentCol = (Integer) cell.getUserObject("solution_currentcell", 0);
        boolean flag = currentCol == 0;
        // 在所选单元格所在列后插入空白列
        int insertCount = AnalyticsSheetService.getService().insertSpaceCol(this.getClientViewProxy(), "report", colNumber, col.size(), sheet, mergeCount, flag);
        // 填写新增列的表头
        if (mergeCount <= 0) {
            this.buildTableHead(colDimMember, 1 + colNumber, sheet, cellValues, true, 0, (String) cell.getUserObject("cellFlag"), null, cell);
        }
        if(!flag){
            fillMoreCell(sheet, cell, insertCount, colDimMember.length, cellValues,  false);
        }
        // 设置新增列的宽度
        AnalyticsSheetService.getService().setNewColWidth(this.getClientViewProxy(), "report",colNumber, insertCount);
        // 锁定行头、列头
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", 0, colNumber + 1, colDimSize, insertCount);
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", 0,  colNumber + 1, colDimSize, insertCount, "#D9D9D9", false);
        // 设置新增数据单元格状态
        this.setNewColDataCellStatus(colNumber +1, rowDimSize, colDimSize, sheet, insertCount);
        // 更新表格单元格值
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        if (cell.getUserObject().get("level") != null) {
            int x_cell = Integer.parseInt(cell.getUserObject().get("level").toString());
            if (updateParent) {
                // The sentinels -9999 and -8888 add the cell's stored openCount to its parents.
                // x_cell == x - 1 instead adds this insertCount. Without a "level" the parent
                // counts are left alone.
                if (x == -9999 || x == -8888) {
                    SearchHelper.updateParenOpenRowCount(sheet, cell, (Integer) cell.getUserObject("openCount"), true, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
                }
                if (x_cell == x - 1) {
                    // 需要更新父结点的openCount值
                    SearchHelper.updateParenOpenRowCount(sheet, cell, insertCount, true, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
                }
            }
        }
        if (isNeedLoadDta && AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
            buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
            // The "more" column range is cached only after data is built, so the lock is applied
            // over the loaded values.
            if(!flag){
                lockMoreCell(cell, insertCount, sheet, false);
            }
        }
        if (isMoreCell) {
            // The new columns were inserted after colNumber. Deleting the "more" column at
            // colNumber shifts them left by one, on the client and in the sheet alike.
            this.deleteMoreCell(false, rowNumber, colNumber, sheet);
        }
        return insertCount;
    }

    /**
     * 返回要插入的列信息
     */
    private List<IDNumberTreeNode>[] getAddColDimMember(int rowNumber, int rowDimSize, int colDimSize, Sheet sheet,
                                                        Cell cell, List<IDNumberTreeNode> col, int colNumber) {
        List<IDNumberTreeNode>[] result = new List[colDimSize];
        Integer isMerge = (Integer) cell.getUserObject("isMerge");
        Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
        for (int i = 0; i < result.length; i++) {
            if (i == cell.getRow()) {
                result[i] = col;
            } else {
                List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
                // In this list the row dimensions come first, so column dimension i is found at i
                // + rowDimSize.
                String dimName = rowColDimNumberList.get(i + rowDimSize);
                String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimName);
                List<IDNumberTreeNode> nodeList = new ArrayList<IDNumberTreeNode>();
                if (isMerge != null && isMerge.equals(1))//如果是合并弹出所选的下标
                {
                    for (int j = cell.getCol(); j <= cell.getCol() + mergeCount; j++) {
                        Cell tempCell = sheet.getCell(i, j);
                        nodeList.add(MemberReader.findMemberById(this.getModelId(), entityNumber, (Long) tempCell.getUserObject("id")));

                    }
                } else {
                    Cell tempCell = sheet.getCell(i, colNumber);
                    nodeList.add(MemberReader.findMemberById(this.getModelId(), entityNumber, (Long) tempCell.getUserObject("id")));
                }
                result[i] = nodeList;
            }
        }
        return result;
    }


    /**
     * This returns the number of inserted rows. It returns 0 if any row-header cell lacks a member
     * or if no insert data is found.
     */
    private int addNewRow(int rowNumber, int colNumber, int rowDimSize, int colDimSize, Sheet sheet, Cell cell, boolean isNeedLoadDta, boolean updateParent, int x, int insertRowCountSum) {
        for (int i = 0; i < rowDimSize; i++) {
            Cell dimCell = sheet.getCell(rowNumber, i);
            if (dimCell.getUserObject("dimMember") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("本行有部分维度没有设置成员，请先给所有维度设置成员。", "AnalyticsSolutionDataPlugin_27", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
        }
        // 储存更新值
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        // 更新选中单元格的值
        SearchHelper.updateSelectCellValues(rowNumber, colNumber, cell, cellValues);
        // 获取这行下级维度成员的信息
        boolean isMoreCell = ((Integer) cell.getUserObject("solution_currentcell", 0)) != 0;
        List<IDNumberTreeNode>[] dimAndMember = getInsertDimMemberInfo(colNumber, cell, sheet);
        if (dimAndMember == null) {
            cell.setUserObject("openCount", 0);
            return 0;
        }
        int cuurentRow = (Integer) cell.getUserObject("solution_currentcell", 0);
        boolean flag = cuurentRow == 0;
        // 在所选单元格下方插入空白行
        int insertCount = AnalyticsSheetService.getService().insertSpaceRow(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(), rowNumber, dimAndMember,
                sheet, this.getEffectiveSheet().getMaxColumnCount(), flag);
        this.setNewRowDim(rowNumber, colNumber, sheet, cell, dimAndMember, cellValues);
        if(!flag){
            fillMoreCell(sheet, cell, insertCount, dimAndMember.length, cellValues,  true);
        }
        if (updateParent) {
            // Unlike addNewCol, "level" is parsed without a null check. When updateParent is true
            // the cell must carry it, or this throws.
            int x_cell = Integer.parseInt(cell.getUserObject().get("level").toString());
            if (x == -9999 || x == -8888) {
                SearchHelper.updateParenOpenRowCount(sheet, cell, (Integer) cell.getUserObject("openCount"), true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            }
            if (x_cell == x - 1) {
                // 需要更新父结点的openCount值
                SearchHelper.updateParenOpenRowCount(sheet, cell, insertCount, true, colDimSize, sheet.getMaxRowCount(), 0, rowDimSize);
            }
        }
        // This reads the value that doubleClickLockedCell stores under "cellSelectRow" (1 for a
        // double click). The cache must hold an Integer, or the unboxing throws.
        int jumpCount = (Integer)SearchHelper.getObjectCache(this.getView(), "cellSelectRow");
        // 锁定行头、列头
        AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", rowNumber + jumpCount, 0, insertCount, rowDimSize);
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", rowNumber + jumpCount, 0, insertCount, rowDimSize, "#D9D9D9", false);
        // 设置新增数据单元格状态
        this.setNewRowDataCellStatus(rowNumber + jumpCount, rowDimSize, colDimSize, sheet, cellValues, insertCount);
        // 更新表格单元格值
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
        if (isNeedLoadDta && AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, false)) {
            // Loading starts at rowNumber + max(1, jumpCount) to match where the new rows were
            // locked. For example, rowNumber 10 with jumpCount 3 gives beginRow 13, loading
            // through row 13 + insertCount.
            int beginRow = rowNumber + 1;
            if ( jumpCount > 1 ) {
                beginRow += jumpCount -1;
            }
            buildSpreadData(beginRow , insertCount + beginRow, sheet, true);
            if(!flag){
                lockMoreCell(cell, insertCount, sheet, true);
            }
        }
        if (isMoreCell) {
            this.deleteMoreCell(true, rowNumber, colNumber, sheet);
        }
        return insertCount;
    }

    /**
     * 填充新增行或列后的“更多”单元格
     */
    private void fillMoreCell(Sheet sheet, Cell cell, int insertCount, int dimSize, List<Map<String,Object>> cellValues, boolean isRow){
        int colNumber = cell.getCol();
        int rowNumber = cell.getRow();
        int r = isRow ?  rowNumber + insertCount : rowNumber;
        int c = isRow ?  colNumber : colNumber + insertCount;
        for(int j = 0; j < dimSize; j++){
            String value = "+  " + AnalyticsSolutionDataConstant.getMoreMessage();
            Cell moreCell = sheet.getCell(isRow ? r : j, isRow ? j : c);
            if(j == rowNumber && !isRow || isRow && j == colNumber) {
                moreCell.setValue(value);
                cellValues.add(packedUpdateCellMap(r, c, value));
                Integer curCol = (Integer) cell.getUserObject("solution_currentcell");
                cell.removeUserObject("solution_currentcell");
                moreCell.setUserObject("solution_currentcell", curCol);
                moreCell.setUserObject("dimMember", cell.getUserObject("dimMember"));
                moreCell.setUserObject("id", cell.getUserObject("id"));
                moreCell.setUserObject("level", cell.getUserObject("level"));
                moreCell.setUserObject("ti", cell.getUserObject("ti"));
                moreCell.setUserObject("cellFlag", cell.getUserObject("cellFlag"));
                moreCell.setUserObject("openParent", cell.getUserObject("openParent"));
                moreCell.setUserObject("openCount", cell.getUserObject("openCount"));
            }else {
                Cell tabCell = sheet.getCell(isRow ? rowNumber : j, isRow ? j : colNumber);
                moreCell.setUserObject("dimMember", tabCell.getUserObject("dimMember"));
                moreCell.setUserObject("id", tabCell.getUserObject("id"));
                moreCell.setUserObject("level", tabCell.getUserObject("level"));
                moreCell.setUserObject("ti", tabCell.getUserObject("ti"));
            }
        }
    }

    /**
     * 锁定更多单元格
     */
    private void lockMoreCell(Cell cell, int insertCount, Sheet sheet , boolean isRow){
        int rowNumber = cell.getRow();
        int colNumber = cell.getCol();
        Map<String, Object> map = new HashMap<>(16);
        int r = isRow ? rowNumber + insertCount : 0;
        int c = isRow ? 0 : colNumber + insertCount;
        int rc = isRow? 1 : sheet.getMaxRowCount();
        int cc = isRow? sheet.getMaxColumnCount() : 1;
        map.put(SpreadProperties.UnlockCellMethod.R.k(), r);
        map.put(SpreadProperties.UnlockCellMethod.C.k(), c);
        map.put(SpreadProperties.UnlockCellMethod.RC.k(), rc);
        map.put(SpreadProperties.UnlockCellMethod.CC.k(), cc);
        this.getPageCache().put("lock_more_cell", ObjectSerialUtil.toByteSerialized(map));
        if(isRow) {
            SearchHelper.setIndent(this.getClientViewProxy(), "report", r, colNumber, 1, 1, (Integer)cell.getUserObject("ti", 0) + 2);
        }
        SearchHelper.setCellBackColor(this.getClientViewProxy(), "report", r, c, rc, cc, "#8594f0", false);
    }

    /**
     * 删除更多单元格
     */
    private void deleteMoreCell(boolean isRow, int rowNumber, int colNumber, Sheet sheet){
        // Rows and columns are deleted from both the client spread and the Sheet model so the two
        // keep the same indexes.
        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        if(isRow) {
            easyInvoker.batchDelRow(rowNumber ,1);
            sheet.delRow(rowNumber);
        }else {
            easyInvoker.batchDelCol(colNumber, 1);
            sheet.delColumn(colNumber);
        }

    }

}
