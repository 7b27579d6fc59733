/*
 * Base for view handlers that drive a spread control from a template plugin. handleView stores the
 * plugin and spread key, which every helper reads, then runs the subclass's doHandleView, applies
 * button visibility and hides the whole context menu, in that order. Helpers build maps keyed by
 * SpreadProperties constants and send them to the client through SpreadClientInvoker. They lock
 * cells, auto-fit rows and columns, load the sheet JSON and refresh member text in cells.
 */
package kd.fi.bcm.formplugin.template.multiview.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

public abstract class AbstractViewHandle implements IViewHandle {

    /**
     * Null until handleView assigns it, so any helper called before handleView dereferences null.
     */
    protected AbstractTemplateBasePlugin plugin;

    protected String spreadKey;

    @Override
    public void handleView(AbstractTemplateBasePlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
        // The subclass view work runs before visibility is applied, and the context menu is hidden
        // after both.
        doHandleView();
        handleButtonDisplayStrategy();
        hideWholeContextMenuItem(true);
    }

    /**
     * 按钮显示/隐藏
     */
    protected void handleButtonDisplayStrategy() {
        // Hiding every key first and then showing the subclass keys lets a key in both lists end
        // up visible. Reversing the two calls would hide it again.
        setVisible(getAllHideCtrlKeys(), false);
        setVisible(getVisibleCtrlKeys(), true);
    }

    /*锁定表格*/
    protected void lockSheet() {
        boolean isDynaTemplate = DynamicUtils.isDynamicReport(plugin.getSpreadModel());
        Sheet sheet = getEffectiveSheet();
        // Dynamic reports cap the locked rows at 100, so a sheet with 500 rows locks 100 and one
        // with 50 locks 50. Other templates lock every row.
        int maxRow = isDynaTemplate ? Math.min(100, sheet.getMaxRowCount()) : sheet.getMaxRowCount();
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>();
        // One lock range is sent: it starts at row 0, column 0 and spans maxRow rows and all
        // columns.
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), maxRow);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), sheet.getMaxColumnCount());
        cells.add(cell);
        SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
    }

    /**
     * 控制整个工具栏按钮
     */
    protected void controlWholeToolBarItems(boolean isLock) {
        SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(plugin.getClientViewProxy(), spreadKey, isLock);
    }

    /**
     * 隐藏整个右键菜单
     */
    protected void hideWholeContextMenuItem(boolean isHide) {
        SpreadClientInvoker.invokeHideContextMenuItems(plugin.getClientViewProxy(), spreadKey, MapInitHelper.ofMap("isHide", isHide));
    }


    /**
     * 设置表处理列宽和行高自适应内容
     */
    protected void setAutoExtendColWidth() {
        List<Integer> cols = new ArrayList<>();
        List<Integer> rows = new ArrayList<>();
        // Each area range is split on the colon into start and end positions. Index 0 of pos2XY's
        // result is taken as the column and index 1 as the row. The +1 makes both ends inclusive.
        plugin.getSpreadModel().getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            // Indices from overlapping areas are added again, not deduplicated.
            cols.addAll(IntStream.range(startXY[0], endXY[0] + 1).boxed().collect(Collectors.toList()));
            rows.addAll(IntStream.range(startXY[1], endXY[1] + 1).boxed().collect(Collectors.toList()));
        });
        // With no areas both lists stay empty and no client call is sent.
        if (!cols.isEmpty()) {
            Map<String, Object> featureMap = new HashMap<>();
            featureMap.put(SpreadProperties.AutoFitColumns.C.k(), cols);
            SpreadClientInvoker.invokeAutoFitColumns(plugin.getClientViewProxy(), spreadKey, featureMap);
        }
        if (!rows.isEmpty()) {
            Map<String, Object> featureMap = new HashMap<>();
            featureMap.put(SpreadProperties.AutoFitRows.R.k(), rows);
            SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(), spreadKey, featureMap);
        }
    }

    private String[] getAllHideCtrlKeys() {
        return new String[]{"btn_baseinfo", "btn_weaveexplain", "btn_weaveinfo", "btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_circularsetting", "btn_clearcross", "btn_restorecross", "btn_modifycross", "btn_clearformula", "btn_restoreformula", "btn_modifyformula", "bar_formulaview", "btn_rptparam", "btn_extdatasetting", "btn_extdatacalsetting", "btn_extendareasetting"};
    }

    private void setVisible(String[] ctrlKeys, boolean v) {
        plugin.getView().setVisible(v, ctrlKeys);
    }


    /*初始化spread表格前端样式信息*/
    protected void displayStyle() {
        // The stored template JSON takes priority; the book is serialised only when that JSON is
        // null.
        String json = plugin.getTemplateModel().getSpreadJson() != null ? plugin.getTemplateModel().getSpreadJson() : plugin.getSpreadModel().getBook().toJSon();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), spreadKey, json);
    }


    /*设置单元格值*/
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * 锁定右键菜单并隐藏指定的菜单
     */
    protected void lockOrUnlockSpreadMenuItem(boolean isLocked) {
        if (isLocked) {// 锁定spread的右键菜单
            SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(plugin.getClientViewProxy(), spreadKey);
        } else {
            SpreadClientInvoker.invokeUnLockOrShowSpreadMenuItems(plugin.getClientViewProxy(), spreadKey);
        }
    }

    /**
     * Rebuilds each member of the cell from the model's dimension and member caches. It drops
     * members whose dimension is not in the model map or whose number is not found. If any
     * survive, the formatted text is written into the server-side cell and returned as an update
     * map for the client. Otherwise the cell is left unchanged.
     */
    public Map<String, Object> updateMemberMessage(Cell cell) {
        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        if (!memberFromUserObject.isEmpty()) {
            //更新编码和名称
            Map<String, DynamicObject> dimDyoMap = MemberReader.getDimDyoByModelId(plugin.getModelId());
            List<IDimMember> members = new ArrayList<>(16);
            memberFromUserObject.forEach(iDimMember -> {
                String dimNumber = iDimMember.getDimension().getNumber();
                if (dimDyoMap.containsKey(dimNumber)) {
                    DynamicObject dimDyo = dimDyoMap.get(dimNumber);
                    IDimension iDimension = ObjectConvertUtils.toIDimension(dimDyo);
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(plugin.getModelId()), dimNumber, iDimMember.getNumber());
                    // NotFoundTreeNode is the sentinel returned for a member number with no match.
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(member)) {
                        IDimMember memberDim = ObjectConvertUtils.toDimMember(member, iDimension);
                        members.add(memberDim);
                    }
                }
            });
            if (!members.isEmpty()) {
                cell.setValue(Cell.formatDimMsg(members));
                return packedUpdateCellMap(cell.getRow(), cell.getCol(), Cell.formatDimMsg(members));
            }
        }
        // An empty map tells callers there is nothing to send; they check isEmpty before adding
        // it.
        return new HashMap<>(16);
    }

    /**
     * 获取一个有效的sheet
     */
    protected Sheet getEffectiveSheet() {
        // Only sheet 0 of the book is ever treated as the working sheet.
        return plugin.getSpreadModel().getBook().getSheet(0);
    }

    /**
     * 获取视图对应的按钮容器 tab 的key
     */
    protected abstract String getViewTabKey();

    /**
     * 处理视图
     */
    protected abstract void doHandleView();

    /**
     * 针对此页签设置可见的按钮
     */
    protected abstract String[] getVisibleCtrlKeys();

}
