/*
 * Sets up the field view of an inner-trade paper template spreadsheet. When the template has a
 * field area, its extension columns become F7 selection cells, the whole area is coloured and
 * filled with seller, buyer and extension field captions, and the sheet is locked except for the
 * extension cells. The area bounds parsed in setF7CellByArea are kept in row, startCol and endCol,
 * which every later step reads. Field entries of the template model are rebuilt from the extension
 * data model when the page cache holds the initField flag; otherwise the cells' stored fields are
 * checked against that model.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class FieldPaperViewHandle extends AbstractPaperViewHandle {

	/**
	 * 字段域行
	 */
	private int row;
	/**
	 * 字段域起始列
	 */
	private int startCol;
	
	/**
	 * Last column of the field area, inclusive; columns from startCol + 2 up to here hold
	 * extension fields.
	 */
	private int endCol;

	@Override
	protected String getViewTabKey() {
		return PaperViewSwitchers.TAB_FIELD_VIEW;
	}

	/**
	 * Mirrors StylePaperViewHandle but passes true to controlWholeToolBarItems, hides rather than
	 * shows the context menu, and shows rather than hides the same three buttons.
	 */
	@Override
	protected void doHandleView() {
		//显示页签样式
		displayStyle();
		//控制工具栏
		controlWholeToolBarItems(true);
		//隐藏右键菜单
		hideWholeContextMenuItem();
		//检查字段域
		checkFieldArea();
		//显示工具栏按钮组
		showToolButton("btn_filed_area", "btn_formula_setting", "btn_check_setting");
	}
	
	/**
	 * 检查字段域
	 */
	private void checkFieldArea() {
		// Order matters below: setF7CellByArea fills row, startCol and endCol for the colouring,
		// caption and lock steps, and unlockFieldCell must follow lockSheet so the extension cells
		// stay editable.
		String areaPoint = plugin.getTemplateModel().getAreaPoint();
		// Without a stored area nothing below runs, so the sheet is neither coloured nor locked.
		if(StringUtil.isEmptyString(areaPoint)) {
			return;
		}
		//设置F7样式
		setF7CellByArea(areaPoint);
		//设置数据域背景颜色
		setCellColorByArea();
		//显示数据模型字段信息
        displayDataModelFiledInfo();
        //锁定报表,禁止编辑
        lockSheet();
        //解锁字段域
        unlockFieldCell();
	}
	
	/**
	 * 根据字段域设置F7类型单元格
	 * @param areaPoint
	 */
	private void setF7CellByArea(String areaPoint) {
		
		// The area is a range such as "C5:G5"; only the start cell's row is used, so the area is
		// treated as a single row.
		String start = areaPoint.split(":")[0];
		String end = areaPoint.split(":")[1];
		row = ExcelUtils.pos2Y(start);
		startCol = ExcelUtils.pos2X(start);
		endCol = ExcelUtils.pos2X(end);
        constructF7TypeFeature();
	}
	
	/**
	 * 设置F7类型
	 */
	@SuppressWarnings("unchecked")
	private void constructF7TypeFeature() {
		
		Map<String, Object> features = new HashMap<>();
		// One F7 entry per extension column, skipping the seller and buyer columns: with startCol
		// 2 and endCol 6 the loop covers columns 4, 5 and 6, matching the capacity endCol -
		// startCol - 1 = 3.
		List<Map<String, Object>> items = new ArrayList<>(endCol - startCol - 1);
		for(int c = startCol + 2; c <= endCol; c++) {
			Map<String, Object> feature = new HashMap<>();
			feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), row);
			feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), c);
			
			items.add(feature);
		}
		
		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);
		
		SpreadClientInvoker.invokeSetF7TypeCellMethod(plugin.getClientViewProxy(), spreadKey, features);
		
	}
	
	/**
	 * 设置数据域背景颜色
	 */
	@SuppressWarnings("unchecked")
	private void setCellColorByArea() {
		
		List<Map<String, Object>> rangeList = new ArrayList<>();
		Map<String, Object> rangeMap = new HashMap<>();
		rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), row);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), startCol);
		rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
		// The coloured range spans the whole area including seller and buyer: with startCol 2 and
		// endCol 6 that is 5 columns on one row.
		rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), endCol - startCol + 1);
		rangeList.add(rangeMap);
		
		Map<String, Object> features = new HashMap<>();
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#66CDAA");
		features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
		
		SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey, Lists.newArrayList(features));
				
	}
	
	/**
	 * 解锁字段域
	 */
	@SuppressWarnings("unchecked")
	protected void unlockFieldCell() {
		List<Map<String, Object>> cells = new ArrayList<>();
		Map<String, Object> cell = new HashMap<>();
		cell.put(SpreadProperties.LockCellMethod.R.k(), row);
		// Unlocks only the extension columns, starting at startCol + 2 with count endCol -
		// startCol - 1, e.g. columns 4 to 6 for an area from 2 to 6.
		cell.put(SpreadProperties.LockCellMethod.C.k(), startCol + 2);
		cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
		cell.put(SpreadProperties.LockCellMethod.CC.k(), endCol - startCol - 1);
		cells.add(cell);
		SpreadClientInvoker.invokeUnLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
	}
	
	/**
	 * 锁定报表
	 */
	@SuppressWarnings("unchecked")
	protected void lockSheet() {
		Sheet sheet = getEffectiveSheet();
		// Locks one block from the top-left corner spanning the effective sheet's maximum row and
		// column counts.
		int maxRow = sheet.getMaxRowCount();
		List<Map<String, Object>> cells = new ArrayList<>();
		Map<String, Object> cell = new HashMap<>();
		cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
		cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
		cell.put(SpreadProperties.LockCellMethod.RC.k(), maxRow);
		cell.put(SpreadProperties.LockCellMethod.CC.k(), sheet.getMaxColumnCount());
		cells.add(cell);
		SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(), spreadKey, cells);
	}
	
	
	/**
	 * 显示数据模型字段信息
	 */
    private void displayDataModelFiledInfo() {
    	//填充卖方名称，买方名称，扩展字段
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) plugin.getTemplateModel();
        List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
        // Built before the list is cleared below, so entries that already carry formula settings
        // are found by field number and reused when the area is rebuilt.
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = new HashMap<>(16);
        for (PaperTemplateFieldEntry fieldEntry : paperTemplateField) {
            fieldFormulaInfoMap.put(fieldEntry.getExtModelFieldNumber(), fieldEntry);
        }
        SpreadManager sm = plugin.getSpreadModel();
        Sheet sheet = sm.getBook().getSheet(0);

        // The initField flag asks for a full rebuild: the sheet and the field list are cleared and
        // the extension columns are refilled from the data model; the flag is removed at the end
        // so the rebuild happens once.
        boolean initFiled = plugin.getPageCache().get("initField") != null;
        if (initFiled) {
            sheet.clear();
            paperTemplateField.clear();
        }

        // Extension fields of the template's merge node, ordered by sequence; this order decides
        // which column each field lands in.
        DynamicObject[] extModelFields = BusinessDataServiceHelper.load("bcm_extmodelfield",
                "id,extfield.number,extfield.name",
                new QFilter("extmodelid", "=", templateModel.getMergeNode()).toArray(), "sequence");
        Map<String, DynamicObject> currentExtDataModelFieldMap = new HashMap<>(extModelFields.length);
        Map<String, String> hasDeleteField = new HashMap<>(16);
        for (DynamicObject field : extModelFields) {
            currentExtDataModelFieldMap.put(field.getString("extfield.number"), field);
        }
        //更新单元格信息
        List<Map<String, Object>>  cellValues = new ArrayList<>(endCol - startCol + 1);
        int seq = 1;
        // Walks each column of the area once; cellShow stays null for cells that get no caption,
        // and those cells are not sent to the client.
        for (int i = startCol; i <= endCol; i++) {
            Cell cell = sheet.getCell(row, i);
            String cellShow = null;
            if (cell.getCol() == startCol) {
                cellShow = IntrConstant.getSellerName();
            }
            if (cell.getCol() == startCol + 1) {
                cellShow = IntrConstant.getBuyerName();
            }

            //从左往右添加扩展字段
            if (i > startCol + 1) {
                if (initFiled) {
                    // Column startCol + 2 takes the first loaded field, startCol + 3 the second,
                    // and so on.
                    DynamicObject extModelField = extModelFields[i - startCol - 2];
                    cellShow = extModelField.getString("extfield.name");
                    cell.setUserObject("fieldId", extModelField.getLong("id"));
                    cell.setUserObject("number", extModelField.getString("extfield.number"));
                    cell.setUserObject("name", cellShow);

                    PaperTemplateFieldEntry fieldEntry = fieldFormulaInfoMap.get(cell.getUserObject("number"));
                    // A field with no earlier entry gets a new one with execute sequence 1; reused
                    // entries keep theirs.
                    if (fieldEntry == null) {
                        fieldEntry = new PaperTemplateFieldEntry(templateModel);
                        fieldEntry.setExecuteSeq(1);
                    }
                    fieldEntry.setExtModelId(templateModel.getMergeNode());
                    fieldEntry.setExtModelField((Long) cell.getUserObject("fieldId"));
                    fieldEntry.setExtModelFieldNumber((String) cell.getUserObject("number"));
                    // seq numbers the rebuilt entries 1, 2, 3 from left to right.
                    fieldEntry.setSeq(seq);
                    seq++;
                    paperTemplateField.add(fieldEntry);
                } else {
                    // Without a rebuild the caption comes from the number and name stored on the
                    // cell; a number missing from the current data model is collected as deleted.
                    if (cell.getUserObject("number") != null && cell.getUserObject("name") != null) {
                        cellShow = cell.getUserObject("name").toString();
                        if (!currentExtDataModelFieldMap.containsKey(cell.getUserObject("number"))) {
                            hasDeleteField.put((String) cell.getUserObject("number"),cellShow);
                        }
                    }
                }
            }
            cell.setChangeVal(false);
            if (cellShow != null){
            	cellValues.add(plugin.packedUpdateCellMap(cell.getRow(), cell.getCol(), cellShow));
            }
        }
        //更新单元格内容
        if (!cellValues.isEmpty()) {
        	SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }

        // After a rebuild the new field list and the spread model are written back to the cache;
        // otherwise the user is only told to reset the area when a stored field no longer exists.
        if (initFiled) {
            plugin.getPageCache().remove("initField");
            templateModel.setPaperTemplateField(paperTemplateField);
            plugin.cacheTemplateModel(templateModel);
            plugin.cacheSpreadModel();
        } else if (!hasDeleteField.isEmpty()) {
        	plugin.getView().showTipNotification(ResManager.loadKDString("数据模型已变更，请重新设置拓展数据区域。", "FieldPaperViewHandle_0", "fi-bcm-formplugin", new Object[0]));
        }
    }
 
}
