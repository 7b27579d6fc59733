/*
 * Prepares the combination-editing tab. Combined members are built into a copy of the
 * SpreadManager, while editable cells are highlighted from the live model. The client is then
 * given combination names or member text, blanked variable cells and cleared formulas. The sheet
 * is locked, and the cross_nums entries are copied from the copy back into the live model. The
 * copy is fetched once and shared by every step, so builder output reaches the live model only
 * through that cross_nums sync. The build step must therefore run before the display and sync
 * steps read the copy.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MembCrossViewHandle extends AbstractViewHandle {

    /*编辑组合页签显示时，执行特殊处理，这里需要先备份一份SpreadManager激活单纯显示作用的SpreadManager*/
   private SpreadManager copySpread;

    @Override
    public void doHandleView() {
        displayStyle();
        controlWholeToolBarItems(true);//锁定整个工具栏
        // Must come before displayCrossMemberInfo and the sync, which read the userObjects that
        // the build writes into the copy.
        buildCrossMember();// 构建组合成员
        drawEditCrossColor();//画出可编辑的组合单元格
        displayCrossMemberInfo();// 多成员组合单元格显示
        // Locking follows the value and formula updates so the pushed content is what ends up
        // locked.
        lockSheet();
        syncroCopySpread2copyOriginalSpread();//保证校验成功，需要把处理过的cell userobject 同步到未修改过的spreadmanager中
        lockOrUnlockSpreadMenuItem(true);
        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey, false);
    }

    /**
     * Lazily fetched on first use, then reused, so the build, display and sync steps all see the
     * same copy.
     */
    private SpreadManager getCopySpreadManager() {
        if (copySpread == null) {
            copySpread = plugin.getCopyOfSpread();
        }
        return copySpread;
    }

    /**
     * 多成员进行特殊处理
     */
    private void displayCrossMemberInfo() {
        SpreadManager sm = getCopySpreadManager();
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Object>> cellValues = new ArrayList<>();// 要更新的单元格项及其值（包含多成员名称和公式）
        List<Map<String, Object>> formulas = new ArrayList<>();// 清空单元格公式
        // A mutable holder is used because the lambda below cannot assign a local variable.
        Recorder<Boolean> hasFormula = new Recorder<>(false);
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            // Arguments are passed as start row, end row, start column, end column, with rows
            // taken from index 1 of pos2XY.
            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
                if (cell.isMdDataDomain()) {// 多成员数据区
                    // Cells flagged not_cross show their cross_name, or localized fallback text
                    // when that name is absent.
                    if ((boolean) cell.getUserObject("not_cross", false)) {
                        cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getUserObject("cross_name", ResManager.loadKDString("找不到组合名称", "MembCrossViewHandle_0", "fi-bcm-formplugin", new Object[0]))));  //将未组合的单元格名称显示
                    } else {
                        // 更新多成员的名字
                        Map<String, Object> map = updateMemberMessage(cell);
                        if (!map.isEmpty()) {
                            cellValues.add(map);
                        }
                    }
                } else if (cell.getVariant() != null && !cell.getVariant().isEmpty()) {
                    // Variable-area cells that are not multi-member cells have their displayed
                    // value set to null.
                    cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), null));// 可变区
                }

                // The formula is cleared only in the client's display; the cell object in the copy
                // keeps it.
                if (StringUtils.isNotEmpty(cell.getFormula())) {// 清除公式
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                    formulas.add(formula);
                    hasFormula.setRecord(true);
                }
            });
        });
        if(!formulas.isEmpty()){
            SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }
        // The plugin's model is re-cached only when at least one formula was cleared.
        if(hasFormula.getRecord()){
            plugin.cacheSpreadModel();
        }
    }

    /**
     * 把副本中多成员单元格的组合成员信息同步到原spreadmanager中
     */
    private void syncroCopySpread2copyOriginalSpread() {
        SpreadManager copySpread = getCopySpreadManager();
        Sheet copySheet = copySpread.getBook().getSheet(0);
        Sheet sheet = getEffectiveSheet();
        copySpread.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            copySheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
                if (cell.isMdDataDomain()) {// 多成员数据区
                    // Multi-member cells get the copy's cross_nums value, while every other cell
                    // in the area loses the entry. Stale values from an earlier build therefore do
                    // not remain. Cells outside the copy's areas are not touched.
                    sheet.getCell(cell.getRow(), cell.getCol()).setUserObject("cross_nums", cell.getUserObject("cross_nums"));
                } else {
                    sheet.getCell(cell.getRow(), cell.getCol()).removeUserObject("cross_nums");
                }
            });
        });
        // Re-caches the plugin's model after the userObject changes made to the live sheet.
        plugin.cacheSpreadModel();
    }

    private void buildCrossMember() {
        FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(getCopySpreadManager(), plugin.getTemplateModel());
        builder.doBuildReport(false, true);
    }

    /**
     * 编辑组合页签需要高亮可编辑单元格
     */
    private void drawEditCrossColor() {
        // Reads edit_cross from the live model, not from the built copy.
        SpreadManager sm = plugin.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Object>> rangeList = new ArrayList<>();
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
                if ((boolean) cell.getUserObject("edit_cross", false)) {
                    // Stored as column then row to match pos2XY order; constructRangeFeature reads
                    // index 1 as the row.
                    int[] xy = {cell.getCol(), cell.getRow()};
                    rangeList.add(constructRangeFeature(xy));
                }
            });
        });
        if (!rangeList.isEmpty()) {
            Map<String, Object> features = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            // Every flagged cell shares this one style, so a single client call colours them all.
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#AAD4FF");
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
        }
    }

    /**
     * Builds a one-cell range. For a cell at row 4, column 2, xy is {2, 4}, giving R=4, C=2, RC=1,
     * CC=1.
     */
    private Map<String, Object> constructRangeFeature(int[] startXY) {
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startXY[1]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startXY[0]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        return rangeMap;
    }

    @Override
    protected String getViewTabKey() {
        return "tab_cross";
    }

    @Override
    protected String[] getVisibleCtrlKeys() {
        // These three keys are also in the base class's hide list, so they are hidden first and
        // then shown again for this tab.
        return new String[]{"btn_clearcross", "btn_restorecross", "btn_modifycross"};
    }
}
