/*
 * Validation helpers for an analytics solution form. They check that every page filter has a value
 * and that each row and column dimension resolves to at least one member. They also check that
 * spreadsheet header cells are filled, whether a solution's member selections changed, whether a
 * cell lies in an inserted row or source-data column, and whether a drill-down depth is allowed.
 * The page cache is the shared state: checkRowColDimension writes or clears the "saveDataFlag"
 * key, and checkDimComplete later reads it to report the gap, so the former must run first.
 * Failures are reported to the form view as tip or error notifications.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AnalyticsCheckService {
    /**
     * Declared volatile so that, under double-checked locking, other threads see a fully
     * constructed instance rather than a partly initialised one.
     */
    private static volatile AnalyticsCheckService analyticsCheckService;
    private AnalyticsCheckService(){

    }
    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from creating two instances.
     */
    public static AnalyticsCheckService getCheckService() {
        if (analyticsCheckService == null) {
            synchronized (AnalyticsCheckService.class) {
                if (analyticsCheckService == null) {
                    analyticsCheckService = new AnalyticsCheckService();
                }
            }
        }
        return analyticsCheckService;
    }

    public boolean checkPageDimAllSelect(AnalyticsSolutionDataPlugin plugin, boolean isShowMsg) {
        IFormView view = plugin.getView();
        Page page = plugin.getPage(view);
        List<Element> elementList = page.findAreaBySign("pagedimpanel").getElementListList();
        // A filter counts as unselected when the plugin holds a null value under its element sign;
        // with no elements, anyMatch is false and the check passes.
        boolean isNotSelectDim = elementList.stream().anyMatch(element -> Objects.isNull(plugin.getValue(element.getSign())));
        if(isNotSelectDim) {
            if(isShowMsg) {
                view.showTipNotification(ResManager.loadKDString("请给所有的过滤条件选择过滤内容！", "AnalyticsCheckService_0", "fi-bcm-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    public boolean checkRowColDimHasMember(AnalyticsSolutionDataPlugin plugin){
        // When no serialized solution is cached, both dimension loops are skipped and the method
        // returns true.
        String serialFromCache = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionSerialFromCache(plugin.getPageCache());
        if(!StringUtil.isEmptyString(serialFromCache)){
            DynamicObject solution = (DynamicObject) ObjectSerialUtil.deSerializedBytes(serialFromCache);

            long modelId = plugin.getModelId();
            IFormView view = plugin.getView();
            AnalyticsDimMemService analyticsDimMemService =AnalyticsDimMemService.getAnalyticsDimMemService();
            //判断行维度
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            // The message reads rowDimList.get(i), so result position i is taken to match row
            // entry i; the first dimension with an empty member list stops the method before
            // column dimensions are examined.
            List<IDNumberTreeNode>[] rowDimAndMember =analyticsDimMemService.getAllDimMemberInfo(rowDimList, "rowdimid", "rowmenberid", modelId,plugin);
            for (int i = 0; i < rowDimAndMember.length; i++) {
                if (rowDimAndMember[i].size() < 1) {
                    // 没找到成员,提示返回
                    view.showTipNotification(String.format(
                            ResManager.loadKDString("维度：%s，没找到成员，请重新设置。","AnalyticsCheckService_1", "fi-bcm-formplugin", new Object[0]),
                            rowDimList.get(i).getDynamicObject("rowdimid").getString("name")));
                    return false;
                }
            }

            //判断列维度
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
            // Column dimensions are checked the same way, with the column field names.
            List<IDNumberTreeNode>[] colDimAndMember =analyticsDimMemService.getAllDimMemberInfo(colDimList, "columndimid", "columnmenberid", modelId,plugin);
            for (int i = 0; i < colDimAndMember.length; i++) {
                if (colDimAndMember[i].size() < 1) {
                    // 没找到成员,提示返回
                    view.showTipNotification(String.format(
                            ResManager.loadKDString("维度：%s，没找到成员，请重新设置。","AnalyticsCheckService_1", "fi-bcm-formplugin", new Object[0]),
                            colDimList.get(i).getDynamicObject("columndimid").getString("name")));
                    return false;
                }
            }
        }
        return true;
    }

    /**
      *@Description 判断是否设置完整
      *@param: * @param view
     * @param: * @param pageCache
    */
    public boolean checkDimComplete(IFormView view, IPageCache pageCache) {
        // The flag has the form "row_N" or "col_N", as written by checkRowColDimension; for
        // "row_0", parseInt gives 0, plus 1 is 1, then concatenation yields "1行" for the message.
        if(pageCache.get("saveDataFlag") != null) {
            String saveDataFlag = pageCache.get("saveDataFlag");
            String[] typeRowCol = saveDataFlag.split("_");
            String type = "row".equals(typeRowCol[0]) ? ResManager.loadKDString("行", "AnalyticsCheckService_3", "fi-bcm-formplugin", new Object[0]) :
                    ResManager.loadKDString("列", "AnalyticsCheckService_4", "fi-bcm-formplugin", new Object[0]);
            view.showErrorNotification(String.format(ResManager.loadKDString("第%s维度没有录入完整",
                    "AnalyticsCheckService_5", "fi-bcm-formplugin", new Object[0]),
                    Integer.parseInt(typeRowCol[1]) + 1 + type));
            return false;
        }
        return true;
    }
    /**
      *@Description 检测行维度或列维度的值
      *@param: * @param pageCache
     * @param: * @param sheet
     * @param: * @param isRow
     * @param: * @param row
     * @param: * @param col
     * @param: * @param rowDimSize
     * @param: * @param colDimSize
    */
    public void checkRowColDimension(IPageCache pageCache, Sheet sheet, boolean isRow, int row, int col, int rowDimSize, int colDimSize) {
        // For a row, columns 0 to colDimSize-1 of that row are scanned; for a column, rows 0 to
        // rowDimSize-1 are scanned. With a size of zero the cache is left untouched, so an earlier
        // flag survives.
        if(isRow) {
            for (int i = 0; i < colDimSize; i++) {
                Cell cell1 = sheet.getCell(row, i);
                if (cell1.getValue() == null) {
                    // The first empty cell sets the flag and ends the scan, so the flag names only
                    // this row.
                    pageCache.put("saveDataFlag", "row_" + row);
                    break;
                }
                // Each filled cell clears the flag, so after a full scan with no empty cell none
                // remains.
                pageCache.remove("saveDataFlag");
            }
        } else {
            for (int i = 0; i < rowDimSize; i++) {
                Cell cell1 = sheet.getCell(i, col);
                if (cell1.getValue() == null) {
                    pageCache.put("saveDataFlag", "col_" + col);
                    break;
                }
                pageCache.remove("saveDataFlag");
            }
        }

    }

    public boolean checkSolutionIsChange(String solutionSerial, DynamicObject oldSolution) {
        DynamicObject newSolution = (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);

        DynamicObjectCollection newRowDimList = newSolution.getDynamicObjectCollection("rowdim");
        DynamicObjectCollection newColDimList = newSolution.getDynamicObjectCollection("coldim");
        DynamicObjectCollection oldRowDimList = oldSolution.getDynamicObjectCollection("rowdim");
        DynamicObjectCollection oldColDimList = oldSolution.getDynamicObjectCollection("coldim");
        // Any difference in the number of row or column dimensions counts as a change without
        // comparing members.
        if(newRowDimList.size() == oldRowDimList.size() && newColDimList.size() == oldColDimList.size()) {
            int rowSize = newRowDimList.size();
            // Members are compared by position, so the same members in a different order also
            // count as a change.
            for (int i = 0; i < rowSize; i++) {
                if(!newRowDimList.get(i).getString("rowmenberid").equals(oldRowDimList.get(i).getString("rowmenberid"))) {
                    return true;
                }
            }

            int colSize = newColDimList.size();
            for (int i = 0; i < colSize; i++) {
                if(!newColDimList.get(i).getString("columnmenberid").equals(oldColDimList.get(i).getString("columnmenberid"))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
      *@Description 判断单元格, 是整体输入，还是逐个单元格输入数据
      *@param: * @param pageCache
     * @param: * @param rowNumber
     * @param: * @param colNumber
    */
    public boolean checkIsIntegrateCell(IPageCache pageCache, int rowNumber, int colNumber) {
        String insertRow = pageCache.get("insertrow");
        if(insertRow != null) {
            // The cached value is JSON; rowNumber is boxed to Integer for the contains lookup.
            List<Integer> rows = SerializationUtils.fromJsonString(insertRow, List.class);
            if (rows.contains(rowNumber)) {
                return true; // 插入行
            }
        }
        String srcDataCol = pageCache.get("srcdatacol");
        if(srcDataCol != null) {
            Set<Integer> cols = SerializationUtils.fromJsonString(srcDataCol, Set.class);
            // A cell in either an inserted row or a source-data column counts as integrated; with
            // neither key present the result is false.
            if (cols.contains(colNumber)) {
                return true; // 数据源列
            }
        }
        return false;
    }

    public boolean checkCellAndX(IFormView view, Long modelId, Cell selectCell, int x, int rowNumber, int colNumber){
        // Checks run in order: a cell carrying dimension-member data, not a leaf, depth within the
        // deepest level, then positive depth; the first failure shows its tip and returns false.
        if (selectCell.getUserObject("selfDimMem") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择一个有效单元格。",
                    "AnalyticsCheckService_8", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 是否叶子成员
        if (selectCell.getUserObject("isleaf") != null) {
            view.showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。",
                    "AnalyticsCheckService_9", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // The cell's dimension number selects which entity the member query loads.
        String dimName = (String) selectCell.getUserObject("dimNum");
        // 按层级倒序查询维度成员
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        // All members of the dimension in this model are loaded with the highest level first, so
        // array[0] holds the deepest level; for a deepest level of 5, x = 6 is rejected and x = 5
        // passes.
        DynamicObject[] array = BusinessDataServiceHelper.load(DimEntityNumEnum.getEntieyNumByNumber(dimName),
                "id,number,name,level", qfBuilder.toArray(), "level desc");
        if (x > Integer.parseInt(array[0].getString("level"))) {
            view.showTipNotification(String.format(ResManager.loadKDString("超过最大下级%s级，请重新输入。",
                    "AnalyticsCheckService_10", "fi-bcm-formplugin", new Object[0]), array[0].getString("level")));
            return false;
        }
        // x 不大于0，且不是 -9999
        if (x <= 0 && x != -9999) {
            view.showTipNotification(ResManager.loadKDString("请输入大于0的整数。",
                    "AnalyticsCheckService_12", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
