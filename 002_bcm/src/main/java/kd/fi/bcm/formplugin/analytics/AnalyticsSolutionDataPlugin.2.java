package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSheetService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	private void unfoldAllCol(Sheet sheet, int rowNumber, int colNumber, Cell selectCell, int rowDimSize,
			int colDimSize, int x) {
		Integer isMerge = (Integer) selectCell.getUserObject("isMerge");
		Integer mergeCount = (Integer) selectCell.getUserObject("mergeCount");
		if (mergeCount == null) {
			mergeCount = 0;
		}
		if (isMerge != null && isMerge.equals(1)) {
			// For a merged header, insertion starts after the whole merged span.
			colNumber += mergeCount;
		}
		if (selectCell.getUserObject().get("level") != null) {
			int x_selectCell = Integer.parseInt(selectCell.getUserObject().get("level").toString());
			int insertColCount = addNewCol(rowNumber, colNumber, rowDimSize, colDimSize, sheet, selectCell, false, true, x);
			int insertColCountSum = insertColCount;
			Cell x_cell = selectCell;
			if (insertColCount > 0) {
				int maxOpeColCount = colNumber + insertColCount;
				// Step by mergeCount + 1 so each merged span is visited once. The bound grows as
				// nested cells expand, so newly inserted children are also scanned. Example:
				// colNumber 5, insertColCount 3, mergeCount 0 visits 6 to 8; if column 6 adds 2
				// more, the bound becomes 10.
				for (int i = colNumber + 1; i < maxOpeColCount + 1; i = i + mergeCount + 1) {
					Cell cell = sheet.getCell(rowNumber, i);
					// Leading ASCII and full-width spaces are stripped before testing for the "+
					// " marker that buildSingleCellData puts on non-leaf members.
					String tempValues = cell.getValue().toString().replaceAll("^[　 ]+", "");
					// With x equal to -9999 every collapsed cell is expanded; otherwise only cells
					// whose level is below x, so such cells must carry a level.
					if ((tempValues.startsWith("+  "))
							&& (x == -9999
									|| (x != -9999 && Integer.parseInt(cell.getUserObject().get("level").toString()) < x))) {
						int insertCount = addNewCol(rowNumber, i + mergeCount, rowDimSize, colDimSize, sheet, cell, false, false, x);
						x_cell = cell;
						if (insertCount > 0) {
							maxOpeColCount += insertCount;
							insertColCountSum += insertCount;
						}
					}
				}
			}
			// Parent open counts and this cell's openCount are only kept when x is neither -9999
			// nor -8888.
			if (x != -9999 && x != -8888) {
				SearchHelper.updateParenOpenRowCount(sheet, x_cell, insertColCountSum, true, 0, colDimSize, rowDimSize, sheet.getMaxColumnCount());
				// One level above x records only its own inserted columns; otherwise the total
				// including nested expansions is recorded.
				if (x_selectCell == x-1) {
					selectCell.setUserObject("openCount", insertColCount);
				} else {
					selectCell.setUserObject("openCount", insertColCountSum);
				}
			}
			AnalyticsSheetService.getService().setTableHeadDisplay(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(),
					sheet, false);
			AnalyticsSheetService.getService().setTableHeadAutoWordWrap(this.getClientViewProxy(), "report", this.getView(), this.getPageCache(),
					sheet);
			SearchHelper.setSpreadBorder(this.getClientViewProxy(), "report", 0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount()); // 加边框
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch (callBackId) {
		//手动保存
		case "confirm_save":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				RequestContext.getOrCreate().getUserId();
				// Manual saving is allowed only when model parameter CM008 is true.
				boolean canSaveData = ConfigServiceHelper.getBoolParam(getModelId(), "CM008");
				if (!canSaveData) {
					getView().showTipNotification(
							ResManager.loadKDString("当前用户没有权限，无法修改数据", "AnalyticsSolutionDataPlugin_9", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				saveDataEvent();
			}
			break;
		case "refresh_cf":
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				checkPerm("btn_savedata");
				saveDataEvent();
			} else {
				refreshData(true, true);
			}
			// The form is marked unmodified after either a save or a refresh.
			this.setModified(false);
			break;
		case "btn_close_cf":
			// The form is marked unmodified before closing so the close does not count as having
			// unsaved changes.
			this.setModified(false);
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				checkPerm("btn_savedata");
				saveDataEvent();
			} else {
				this.getView().close();
			}
			break;
		}
	}
	
	private void saveDataEvent() {
		// Saving is refused while the Entity page dimension is set to the member numbered
		// "Entity".
		for (Element e : getPage(this.getView()).findAreaBySign("pagedimpanel").getElementListList()) {
			if ("Entity".equalsIgnoreCase(e.getSign())) {
				DynamicObject col = (DynamicObject) getValue(e.getSign());
				if ("Entity".equalsIgnoreCase(col.getString("number"))) {
					getView().showTipNotification(
							ResManager.loadKDString(" 组织根节点不能修改数据。", "AnalyticsSolutionDataPlugin_10", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
		}
		// The result of saveData tells refreshData whether to reload.
		boolean isRefresh = saveData();
		refreshData(false, isRefresh);
		cacheSpreadModel();
	}
	
	/**
	 * Builds one combined filter on model, org numbers, years and periods, with statusField equal
	 * to "A".
	 */
	public QFilter[] getPeriodQFilter(long model, List<String> orgIdList, List<Long> yearIdList, List<Long> periodIdList,String statusField) {
		QFilter qFilter = new QFilter("model", "=", model);
		qFilter.and("orgnumber", "in", orgIdList);
		qFilter.and("year", "in", yearIdList);
		qFilter.and("period", "in", periodIdList);
		qFilter.and(statusField, "=", "A");
		return new QFilter[] { qFilter };
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("cellf7callback".equals(actionId)) {
			SpreadSelector selector = this.getSpreadSelector();
			int row = selector.getStartRow();
			int col = selector.getStartCol();
			Sheet sheet = this.getEffectiveSheet();
			List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
			int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
			if (closedCallBackEvent.getReturnData() != null) {
				DynamicObject coll = (DynamicObject) closedCallBackEvent.getReturnData();
				if (coll == null) {
					return;
				}
				Long memberId = coll.getLong("id");
				String dimName;
				boolean isRow = true;
				// Rows from colDimSize down are row-header rows, so the dimension is picked by
				// column. Above that, column dimensions follow the row dimensions in the list.
				// Example: rowDimSize 2, a cell in header row 1 maps to list index 3.
				if (row >= colDimSize) {
					dimName = rowColDimNumberList.get(col);
				} else {
					dimName = rowColDimNumberList.get(rowDimSize + row);
					isRow = false;
				}
				showF7CellValue(this.getModelId(),row,col, sheet, colDimSize, memberId, dimName, isRow);
				buildOrgCurrencyMap(sheet);
				cacheSpreadModel();
				AnalyticsCheckService.getCheckService().checkRowColDimension(this.getPageCache(), sheet, isRow, row, col, rowDimSize, colDimSize);
			}
		}else if ("selectNewSolutionCallback".equals(actionId)|| "save_other".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				long newModelId = 0;
				// When the chosen model differs from the cached one, the form switches model,
				// cache and toolbar before the solution is loaded.
				if(LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("model"))){
					newModelId =  (Long) this.getView().getFormShowParameter().getCustomParam("model");
				}
				long modelid = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
				// 假如另存方案时，确定保存到另外的模型
				if (newModelId != 0 && newModelId != modelid) {
					this.getModel().setValue("model", newModelId);
					String newModelNumber = (String) this.getView().getFormShowParameter().getCustomParam("modelNumber");
					this.getPageCache().put("KEY_MODEL_ID", String.valueOf(newModelId));
					this.getPageCache().put("KEY_MODEL_NUMBER", newModelNumber);
					showToolBtn(newModelId);
				}
				Long solutionId = (Long) closedCallBackEvent.getReturnData();
				changeAnalytisSolutionScheme(solutionId);
				cacheSpreadModel();
				if ("save_other".equals(actionId)) {
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AnalyticsSolutionDataPlugin_11", "fi-bcm-formplugin", new Object[0]));
				}
			}
		} 
		else if ("save_other_info".equals(actionId)) {  
			Long solutionId = (Long) closedCallBackEvent.getReturnData();
			changeAnalytisSolutionScheme(solutionId);
		}else if("openPageDim".equals(actionId)) {
			getPageCache().remove("POV");
			showPageDim(false);
		}else if ("unfoldtox".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				int x = (Integer) closedCallBackEvent.getReturnData();
				getPageCache().put("unfoldtox", String.valueOf(x));
				// The unfold level is kept in the page cache across the client round trip. The
				// client sends back the spread JSON, which arrives in unfoldtox.
				invokeSaveEvent();
			}
			
		}
	}
	
	private void invokeSaveEvent() {
		Map<String,String> params=new HashMap<String,String>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "unfoldtox");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
	}
	
	/**
	 * json is the sheet as it was before unfolding and is sent back to the client if unfolding
	 * throws KDBizException.
	 */
	public void unfoldtox(String json) {
		try {
			int x = Integer.parseInt(getPageCache().get("unfoldtox"));
			this.unfoldAllDescendants(x);
			this.invokeHideRC();
		} catch (KDBizException e) {
			this.getView().showErrorNotification(e.getMessage());
			SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "report", json);			
		}
	}
	
	private void changeAnalytisSolutionScheme(Long solutionId) {
		if (solutionId != null) {
			// The queryData marker is present only while a solution is being loaded.
			this.getPageCache().put("queryData", "queryData");
			SearchHelper.setObjectCache(this.getView(), "solutionId", solutionId);
			DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "bcm_analyticssoluentry");
			AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solution);
			try {
				this.buildAllData();
			} catch (KDBizException e) {
				this.getView().showErrorNotification(e.getMessage());
			} 
			// The designer cache entry is dropped so that showDimDesigner rebuilds it.
			this.getPageCache().remove("designer");
			this.showDimDesigner();
			this.getPageCache().remove("queryData");
		}
	}
	
	private void showF7CellValue(long modelId, int row, int col, Sheet sheet, int colDimSize, Long memberId, String dimName,
			boolean isRow) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("id", "=", memberId);
		DynamicObject memDim = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimName),
				"id,name,number,isleaf,level,copyfrom", new QFilter[] { qFilter });
		if (memDim != null) {
			// A copy member is shown through its original member; if the original is not found,
			// nothing is written.
			long copyFrom = memDim.getLong("copyfrom");
			//该成员是副本成员，获取原始成员来显示
			if (copyFrom != 0) {
				QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
				qfBuilder.and("id", "=", copyFrom);
				memDim = BusinessDataServiceHelper.loadSingle(DimEntityNumEnum.getEntieyNumByNumber(dimName),
						"id,number,name,isleaf,level,copyfrom", qfBuilder.toArray());
				if(memDim == null){
					return;
				}
			}
			List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(10);
			Cell cell = sheet.getCell(row, col);
			Integer mergeCount = (Integer) cell.getUserObject("mergeCount");
			if (mergeCount == null) {
				mergeCount = 0;
			}
			if (isRow) {
				buildSingleCellData(cellValues, row, memDim, col, sheet, dimName);
			} else {
				// Every column of a merged column header receives the same member.
				for (int i = 0; i <= mergeCount; i++) {
					buildSingleCellData(cellValues, row, memDim, col + i, sheet, dimName);
				}
			}

			if (isRow) {
				setF7NewRowShowDimMember(sheet, row, 1, cellValues); // 设置新增的行显示维度
			} else {
				setF7NewColShowDimMember(sheet, col, 1+mergeCount, cellValues);// 设置新增的列显示的维度；
			}

			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			if(isRow){
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1);
			}else{
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, col, 1, 1+mergeCount);
			}
			
			buildOrgCurrencyMap(sheet);
			// Data is only reloaded once every page dimension has a selection.
			if (AnalyticsCheckService.getCheckService().checkPageDimAllSelect(this, true)) {
				this.buildSpreadData(colDimSize, sheet.getMaxRowCount(), sheet, true);
			}
		}
	}
	private void setF7NewRowShowDimMember(Sheet sheet, int rowNumber, int inserCount, List<Map<String, Object>> cellValues) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
		// With a single row dimension the whole sheet is reinitialised instead of the row being
		// updated.
		if (rowDimSize == 1) {
			this.setSpreadInitValue(sheet);
			return;
		}
		for (int j = rowNumber; j < (rowNumber + inserCount); j++) {
			StringBuilder dimMember = new StringBuilder();// 统计维度组合
			boolean isFullMem = true; // 成员是否存在空，如果存在空的话，那么后续的设置也是不符合逻辑的。
			for (int i = 0; i < rowDimSize; i++) { // 对一行设置不同的维度
				Cell cell = sheet.getCell(j, i);
				if (cell.getUserObject("selfDimMem") == null) {
					isFullMem = false;
					break;
				}
				// Each cell after the first stores the combination up to itself. Example: A, B, C
				// gives "A,B" on the second cell and "A,B,C" on the third; the first keeps its own
				// number.
				if (i == 0) {
					dimMember.append((Object) cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append((Object) cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}

			if (isFullMem) {
				AnalyticsSheetService.getService().unLockTableHead(this.getClientViewProxy(), "report", j, rowDimSize, 1, sheet.getMaxColumnCount() - rowDimSize);
				Cell rowDimCell = sheet.getCell(j, rowDimSize - 1);
				for (int col = rowDimSize; col < sheet.getMaxColumnCount(); col++) {
					boolean isFullCol = true;// 判断列维度
					Cell colDimCell = sheet.getCell(colDimSize - 1, col);
					if(colDimCell.getUserObject("dimMember") != null){
						String colDimMem = colDimCell.getUserObject("dimMember").toString();
						String[] colDimMems = colDimMem.split(",");
						// A data cell gets a combined key only when the column header holds all
						// colDimSize members; otherwise that cell is locked.
						if (colDimSize == colDimMems.length) {
							Cell dataCell = sheet.getCell(j, col);
							dataCell.setUserObject("dimMember", rowDimCell.getUserObject("dimMember") + "," + colDimCell.getUserObject("dimMember"));
							cellValues.add(packedUpdateCellMap(j, col, ""));
						} else {
							isFullCol = false;
						}
					} else {
						isFullCol = false;
					}
						
					if (!isFullCol) {
						AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", j, col, 1, 1);
					}
				}
			} else {
				// An incomplete row header locks the entire data part of the row.
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", j, rowDimSize, 1, sheet.getMaxColumnCount() - rowDimSize);
			}
		}
	}
	
	private void setF7NewColShowDimMember(Sheet sheet, int rowColNumber, int inserCount, List<Map<String, Object>> cellValues) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
		// With a single column dimension the whole sheet is reinitialised instead of the column
		// being updated.
		if (colDimSize == 1) {
			this.setSpreadInitValue(sheet);
			return;
		}
		for (int j = rowColNumber; j < (rowColNumber + inserCount); j++) {
			StringBuilder dimMember = new StringBuilder();// 统计维度组合
			boolean isFullMem = true; // 成员是否存在空，如果存在空的话，那么后续的设置也是不符合逻辑的。
			for (int i = 0; i < colDimSize; i++) { // 对一列设置不同的维度
				Cell cell = sheet.getCell(i, j);
				if (cell.getUserObject("selfDimMem") == null) {
					isFullMem = false;
					break;
				}
				if (i == 0) {
					dimMember.append((Object) cell.getUserObject("selfDimMem"));
				} else {
					dimMember.append(",").append((Object) cell.getUserObject("selfDimMem"));
					cell.setUserObject("dimMember", dimMember.toString());
				}
			}

			if (isFullMem) {
				Cell colDimCell = sheet.getCell(colDimSize - 1, j);
				AnalyticsSheetService.getService().unLockTableHead(this.getClientViewProxy(), "report", colDimSize, j, sheet.getMaxRowCount() - colDimSize, 1);
				for (int row = colDimSize; row < sheet.getMaxRowCount(); row++) {
					boolean isFullRow = true;// 判断行维度
					Cell rowDimCell = sheet.getCell(row, rowDimSize-1);
					if(rowDimCell.getUserObject("dimMember") != null){
						String rowDimMem = rowDimCell.getUserObject("dimMember").toString();
						String[] rowDimMems = rowDimMem.split(",");
						// A data cell gets a combined key only when the row header holds all
						// rowDimSize members; otherwise that cell is locked.
						if (rowDimSize == rowDimMems.length) {
							Cell dataCell = sheet.getCell(row, j);
							dataCell.setUserObject("dimMember", rowDimCell.getUserObject("dimMember") + "," + colDimCell.getUserObject("dimMember"));
							cellValues.add(packedUpdateCellMap(row, j, ""));
						} else {
							isFullRow = false;
						}
					} else {
						isFullRow = false;
					}
						
					if (!isFullRow) {
						AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", row, j, 1, 1);
					}
				}
			} else {
				// An incomplete column header locks the entire data part of the column.
				AnalyticsSheetService.getService().lockTableHead(this.getClientViewProxy(), "report", colDimSize, j, sheet.getMaxRowCount() - colDimSize, 1);
			}
		}
	}
	
	private void buildSingleCellData(List<Map<String, Object>> cellValues,int rowNum, DynamicObject dim, int colNum, Sheet sheet, String dimName) {
		String showType = this.getModel().getValue("showtype").toString();
		Cell cell = sheet.getCell(rowNum, colNum);
		String displayContent = dim.getString("name");
		if ("btn_number".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number");
		} else if ("btn_numname".equalsIgnoreCase(showType)) {
			displayContent = dim.getString("number") + " " + dim.getString("name");
		}
		if (dim.getBoolean("isleaf")) {
			cell.setUserObject("isleaf", 1);
		} else {
			// The "+  " prefix marks a non-leaf member and is what unfoldAllCol looks for.
			displayContent = "+  " + displayContent;
			cell.setUserObject("isleaf", null);
		}
		// Only an empty cell gets a new cellFlag and isData 0; filled cells keep theirs.
		if (cell.getValue() == null) {
			cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
			cell.setUserObject("isData", 0);
		}
		cell.setValue(displayContent);
		cell.setUserObject("number", dim.getString("number"));
		cell.setUserObject("id", dim.getLong("id"));
		cell.setUserObject("level", dim.getInt("level"));
		cell.setUserObject("selfDimMem", dim.getString("number"));
		cell.setUserObject("memName", dim.getString("name"));
		cell.setUserObject("dimMember", dim.getString("number"));
		cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
	}
}
