/*
 * Prepares the member tab of a template spread on the client. It loads the spread JSON, colours
 * and unlocks the first row and first column of each area, and shows member info in those header
 * cells while blanking values and formulas elsewhere in the areas. It then sets F7 picker cells
 * and locks float rows and columns. Every step walks plugin.getSpreadModel().getAreaManager() and
 * sends its result through SpreadClientInvoker under spreadKey. doHandleView locks the whole
 * sheet, then unlocks header cells, then locks float cells, so the last lock calls can re-close
 * header cells lying in float rows or columns.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Description: 成员格式：解锁绘制颜色和填充数据，浮动行列锁定  <br>
 *
 */
public class MemberViewHandle extends AbstractViewHandle {

    @Override
    public void doHandleView() {
        //1.样式展示 2.控制 3.维创建区域绘制颜色 4.维度创建区域成员信息和公式信息 5.F7控制 6.锁定sheet 7.解锁维创建成员区域 8.锁定浮动行列
        displayStyle();
        // The same true flag goes to lockOrUnlockSpreadMenuItem below; StyleViewHandle passes
        // false to both.
        controlWholeToolBarItems(true);
        drawDimMemAreaColor();
        displayMemberInfo();
        setF7TypeCellOnSpreadJS();
        lockSheet();
        unlockDimCell();
        //8锁定：浮动行列和浮动区域
        lockFloatColOrRow();
        lockOrUnlockSpreadMenuItem(true);
        // 绘制标注点
        MarkSpecialCell.drawMarkPoint(plugin.getPageCache(), plugin.getView(), plugin.getSpreadModel(), spreadKey, false);
    }

    /**
     * Sends two unlock entries per area, its first row and its first column. This covers every
     * area, including those with extend info that drawDimMemAreaColor and setF7TypeCellOnSpreadJS
     * skip. Nothing is sent when there are no areas.
     */
    private void unlockDimCell() {
        SpreadManager sm = plugin.getSpreadModel();
        List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
        sm.getAreaManager().forEach(area -> {
            // Ranges are read as "start:end"; pos2XY yields the column at index 0 and the row at
            // index 1, as the R and C keys below show.
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            cells.add(constructUnlockCellParam(startXY, endXY, true));
            cells.add(constructUnlockCellParam(startXY, endXY, false));
        });
        if (!cells.isEmpty()) {
            SpreadClientInvoker.invokeUnLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
        }
    }

    /**
     * Prefers the template model's spread JSON and falls back to serialising the book, without
     * calling the base displayStyle. It then replays value updates stored as serialized bytes
     * under the sheet 0 user object key; the key stays in place here, while StyleViewHandle
     * removes it after replaying.
     */
    @Override
    protected void displayStyle() {
        // 按照模板展示JSSpread
        String json = plugin.getTemplateModel().getSpreadJson() != null ? plugin.getTemplateModel().getSpreadJson() : plugin.getSpreadModel().getBook().toJSon();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
        Object userObject = plugin.getSpreadModel().getBook().getSheet(0).getUserObject("ext_memberviewhandle_updatevalues");
        if (userObject != null) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey,
                (List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(userObject.toString()));
        }
    }

    /**
     * Gives the area's first row (one row high, area wide) or first column (one column wide, area
     * tall). With start {1,1} and end {3,4}, the row form is R=1, C=1, RC=1, CC=3 and the column
     * form is R=1, C=1, RC=4, CC=1, so the corner cell is in both.
     */
    private Map<String, Object> constructUnlockCellParam(int[] startXY, int[] endXY, boolean isRow) {
        Map<String, Object> cell = new HashMap<>();
        cell.put(SpreadProperties.LockCellMethod.R.k(), startXY[1]);
        cell.put(SpreadProperties.LockCellMethod.C.k(), startXY[0]);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), isRow ? 1 : endXY[1] - startXY[1] + 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), isRow ? endXY[0] - startXY[0] + 1 : 1);
        return cell;
    }

    /**
     *    绘制维成员创建区域（首行和首列）颜色为 #66CDAA
     */
    private void drawDimMemAreaColor() {
        // Only areas without extend info are coloured; all their header ranges share one style
        // request, and no call is made when none exist.
        SpreadManager sm = plugin.getSpreadModel();
        List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        sm.getAreaManager().forEach(area -> {
            PositionInfo positionInfo = area.getKey();
            if (positionInfo.getExtendInfo() == null) {
                String[] areaRange = positionInfo.getAreaRange().split(":");
                int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
                int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
                rangeList.add(constructRangeFeature(startXY, endXY, true));
                rangeList.add(constructRangeFeature(startXY, endXY, false));
            }
        });
        if (!rangeList.isEmpty()) {
            Map<String, Object> features = new HashMap<>();
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA");
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
        }
    }

    private Map<String, Object> constructRangeFeature(int[] startXY, int[] endXY, boolean isDrawRow) {
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), startXY[1]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startXY[0]);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), isDrawRow ? 1 : endXY[1] - startXY[1] + 1);
        rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), isDrawRow ? endXY[0] - startXY[0] + 1 : 1);
        return rangeMap;
    }

    /**
     * 维度创建区域：首行首列展示成员信息，其余单元格清空显示值，公式单元格清空公式显示
     */
    private void displayMemberInfo() {
        SpreadManager sm = plugin.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);
        List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> formulas = new ArrayList<Map<String, Object>>();
        // Despite its name, this flag is set both for header cells carrying a member and for
        // formula cells; it only decides whether the model is cached at the end.
        Recorder<Boolean> hasFormula = new Recorder<Boolean>(false);
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
                if (null != c.getMemberFromUserObject() && !c.getMemberFromUserObject().isEmpty()) {
                    // Header cells get text from the inherited updateMemberMessage, and an empty
                    // result sends nothing. setChangeVal(false) alters the server-side model,
                    // which is why it is cached afterwards.
                    if (c.getRow() == startXY[1] || c.getCol() == startXY[0]) {
                        Map<String, Object> map = updateMemberMessage(c);
                        if (!map.isEmpty()) {
                            cellValues.add(map);
                        }
                        c.setChangeVal(false);
                        hasFormula.setRecord(true);
                    } else {
                        // Member cells in the body are blanked with a null value; cells with only
                        // a non-empty variant are blanked too, and cells with neither are
                        // untouched.
                        cellValues.add(plugin.packedUpdateCellMap(c.getRow(), c.getCol(), null));
                    }
                } else if (c.getVariant() != null && !c.getVariant().isEmpty()) {
                    cellValues.add(plugin.packedUpdateCellMap(c.getRow(), c.getCol(), null));
                }
                // Checked apart from the branches above, so a header cell with a formula shows its
                // member and also has its formula set to an empty string.
                if (StringUtils.isNotEmpty(c.getFormula())) {
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), c.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), c.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), "");
                    formulas.add(formula);
                    hasFormula.setRecord(true);
                }
            });
        });
        // Formulas are cleared before values are updated, each as one batched call skipped when
        // empty.
        if (!formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }
        if (hasFormula.getRecord()) {
            plugin.cacheSpreadModel();
        }
    }

    /*F7控制：区域首行（列头）、首列（行头）及交叉位置*/
    private void setF7TypeCellOnSpreadJS() {
        SpreadManager sm = plugin.getSpreadModel();
        sm.getAreaManager().forEach(area -> {
            // 多个区域设置
            if (area.getKey().getExtendInfo() == null) {
                String[] areaRange = area.getKey().getAreaRange().split(":");
                int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
                int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
                // Areas with no entry whose range string matches exactly get no F7 setup.
                AreaRangeEntry entry = getOverlapAreaRange(area.getKey().getAreaRange());
                // selectType is 0 when the column axis has exactly one dimension entry and 1
                // otherwise; the row axis uses its row entries the same way. The third call passes
                // startXY as both ends, so it covers only the corner cell, which both earlier
                // calls included, and sends it with selectType 1. Each call is a separate client
                // request.
                if (entry != null) {
                    //横向：列维轴是否多行
                    constructF7TypeFeature(entry.getColDimEntries().size() == 1 ? 0 : 1, startXY, endXY, true);
                    //纵向：行维轴是否多列
                    constructF7TypeFeature(entry.getRowDimEntries().size() == 1 ? 0 : 1, startXY, endXY, false);
                    //交汇位置单独处理
                    constructF7TypeFeature(1, startXY, startXY, false);
                }
            }
        });
    }

    /**
     * Returns the first entry whose range equals tarArea exactly, or null.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea) {
        for (AreaRangeEntry e : plugin.getTemplateModel().getAreaRangeEntries()) {
            if (tarArea.equals(e.getAreaRange()))
                return e;
        }
        return null;
    }

    /**
     * With isRow it lists columns startXY[0]..endXY[0] on row startXY[1]; otherwise rows
     * startXY[1]..endXY[1] on column startXY[0]. endXY is only the loop bound, so passing startXY
     * twice yields one cell.
     */
    private void constructF7TypeFeature(int selectType, int[] startXY, int[] endXY, boolean isRow) {
        Map<String, Object> features = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        if (isRow) {
            for (int c = startXY[0]; c <= endXY[0]; c++) {
                Map<String, Object> feature = new HashMap<>();
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), startXY[1]);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
                items.add(feature);
            }
        } else {
            for (int r = startXY[1]; r <= endXY[1]; r++) {
                Map<String, Object> feature = new HashMap<>();
                feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
                feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), startXY[0]);
                items.add(feature);
            }
        }
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), spreadKey, features);
    }

    @Override
    protected String getViewTabKey() {
        return "tab_memb";
    }

    /**
     * A circular-defined template gets five buttons including btn_circularsetting and none of the
     * three extension buttons; otherwise the four base buttons, plus the extension buttons when
     * plugin.isCM() is true.
     */
    @Override
    protected String[] getVisibleCtrlKeys() {
        if (plugin.getTemplateModel().getIsCircularDefine())
            return new String[] {"btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_circularsetting"};
        else {
            List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting");
            if(plugin.isCM()){
                list.add("btn_extendareasetting");
                list.add("btn_extdatasetting");
                list.add("btn_extdatacalsetting");
            }
            return list.toArray(new String[] {});
        }
    }

    //锁定：浮动行列和浮动区域
    private void lockFloatColOrRow() {
        // Runs after unlockDimCell, so these float locks are applied last.
        for (PositionInfo ps : plugin.getSpreadModel().getAreaManager().getPostionInfoSet()) {
            TemplateFloatUtil.setFloatAreaCellLock(plugin.getView(), spreadKey, ps, null);
        }
    }

}
