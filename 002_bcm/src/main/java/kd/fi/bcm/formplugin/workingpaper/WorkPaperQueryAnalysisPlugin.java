/*
 * Drives a read-only, multi-tab work paper query view on a spreadsheet control. When a tab is
 * selected, it evaluates the sheet's formulas on the server, pushes the values to the client, and
 * hides rows and columns whose cells are all empty or zero. The hidden indices, the per-tab
 * display mode and the fold header texts live in the page cache, and every handler here reads and
 * writes that shared state. Changing a filter member validates the template and period, rewrites
 * the cached filter JSON, drops the hide caches and reloads the report. Header columns that share
 * a number fold into spans that a double-click on the header row collapses or expands.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.MemberTreeNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.util.WorkPaperQueryUnit;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * 工作底稿查询分析
 */
public class WorkPaperQueryAnalysisPlugin extends AbstractMultiReportPlugin {
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String YEAR_ID = "yearId";
	private static final String PERIOD_ID = "periodId";
	private static final String SIMPLE_NAME = "simplename";
	private static final String NUMBER = "number";
	private static final String COLUMN_LIST = "column_list";
	/**
	 * Prefix of the page cache key for the row display mode; the selected tab key is appended so
	 * each tab keeps its own mode.
	 */
	private static final String CACHE_SHOWTYPE = "cache_showtype";
	/**
	 * Page cache key for a JSON list of hidden column indices; it is merged across clears and
	 * removed on restore.
	 */
	private static final String CACHE_HIDECOL = "hidecol";
	/**
	 * Page cache key for a JSON list of hidden row indices; a new non-empty set replaces the old
	 * one.
	 */
	private static final String CACHE_HIDEROW = "hiderow";
	/**
	 * Page cache key for a JSON list of single-entry maps, each from a column index string to fold
	 * header text whose first character is the "+" or "-" marker.
	 */
	private static final String CACHE_PLUSCELL ="pluscell";
	@Override
	protected void reportTabSelected(TabSelectEvent evt) {
		// The base class loads the tab first. Then formulas are evaluated and sent to the client,
		// earlier hidden columns and rows are shown again, and only after that is the empty-row
		// and empty-column set recomputed for the new data.
		super.reportTabSelected(evt);
		calculateFormulas();
		refreshClientRptValue();
		restoreNoDataRowCol();
		//处理无数据行列
		clearNoDataRowCol(getSpreadModel());
	}

	/**
	 * calculate sheet
	 */
	private void calculateFormulas(){

		// The calculation context is built from the current report's common dimension numbers, so
		// entity, year, period, scenario and currency must all be present. The currency number is
		// first resolved through getConcreteCY.
		Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam(NUMBER);
		String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
		cur = getConcreteCY(cur);
		String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		ICalContext ctx = new CalContext(getModelNumber(), orgnum
				, numbers.get(DimTypesEnum.YEAR).toString()
				, numbers.get(DimTypesEnum.PERIOD).toString()
				, numbers.get(DimTypesEnum.SCENARIO).toString()
				, cur);
		Map<String, String> errorMsg = new HashMap<>(16);
		Map<String, String> errorformulas = new HashMap<>(16);
		// layout sheet calculation
		List<String> cellAxis = ReportCalculateHelper.calculateSheet(this.getEffectiveSheet(), ctx, cell -> {
			// 过滤excel函数或非取值函数的单元
			if(TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())
					|| "newrptinfo".equals(cell.getFormula().toLowerCase(Locale.ENGLISH))){
				// The filter answers true for cells whose formula uses only Excel functions or
				// equals "newrptinfo". The comparison is lower-cased with the English locale, so
				// "NewRptInfo" also matches.
				return true;
			}
			return false;
		}, error -> {
			// Errors are keyed by their dimension string, so a second error for the same dims
			// replaces the first.
			errorMsg.put(error.getDims(),error.getError());
			errorformulas.put(error.getDims(),error.getFormula());
		});
		// Each returned address such as "C5" is turned into a point (x column, y row). A cell
		// whose computed value is an Exception gets its message recorded under that address and
		// its value set to null, so the exception object is not shown as a value.
		if(!cellAxis.isEmpty()) {
			cellAxis.forEach(axis ->{
				Point p = ExcelUtils.pos2Point(axis);
				Cell c = getEffectiveSheet().getCell(p.y, p.x);
				Object v = c.getValue();
				if(v instanceof Exception) {
					errorMsg.put(axis, DataCollectUtil.getErrorMsg((Exception)v));
					errorformulas.put(axis, c.getFormula());
					c.setValue(null);
				}
			});
		}
		if(!errorMsg.isEmpty()) {
			// All collected messages are joined with ";" into one tip notification.
			this.getView().showTipNotification(String.join(";", errorMsg.values()));
		}
	}

	@Override
	protected void afterLoadReport4WorkPaper() {
		super.afterLoadReport4WorkPaper();
		// The spread model is cached right after the base load so later requests on this page work
		// from the loaded model.
		cacheSpreadModel();
	}

	@Override
	protected String updateWorkPaperSheetName(String spreadStr){
		String year = (String) this.getFormCustomParam("yearNum");
		String period = (String) this.getFormCustomParam("periodNum");
		// The sheet name is entity number, year, period and entity name joined by "_". %S
		// upper-cases the year, so "E01", "fy1", "M01", "Head" gives "E01_FY1_M01_Head".
		String name = String.format("%s_%S_%s_%s", this.getFormCustomParam("entityNumber")
				, year, period, this.getFormCustomParam("entityName"));
		// The input is Base64 of gzip-compressed spread JSON; dealBase64Str prepares the string
		// before decoding.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(TempFormulaUtil.dealBase64Str(spreadStr))));
		// OrderedField keeps the JSON key order, so the "first" sheet is the first in the text and
		// the re-serialized JSON keeps its property order.
		JSONObject ssjsonObject = JSON.parseObject(ssjson, Feature.OrderedField);
		// Only the first sheet is kept. It is renamed and becomes the sole entry of a new "sheets"
		// object under the new name, so any other sheets are dropped.
		JSONObject sheet = (JSONObject) ssjsonObject.getJSONObject("sheets").values().iterator().next();
		sheet.put("name",name);
		JSONObject sheets = new JSONObject();
		sheets.put(name,sheet);
		ssjsonObject.put("sheets",sheets);
		String spreadjson = new String(Base64.getEncoder().encode(GZIPUtils.compress(JSON.toJSONString(ssjsonObject))));
		// 添加上base64, 以便SS可以解压
		return "base64" + spreadjson;
	}


	@Override
	protected void initReportTabInfoByPostman(AbstractReportPostman postman){
		super.initReportTabInfoByPostman(postman);
		// Every tab's template is checked, and those in the old template format are upgraded
		// through WorkPaperUpdataService.
		for(ReportTabInfo repTab : getReportTabInfoManager().getTabs()){
			TemplateModel template = ModelDataProvider.getTemplateModel(repTab.getTemplateId());
			if (template.isOldTemplate()) {
				WorkPaperUpdataService.updateWorkPaperTemplate(template);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Marks this thread's cache so permission checks run during the reload below.
		ThreadCache.put("needCheckPerm", true);
		// 实时的模板状态校验
		DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(getTemplateId(), "bcm_templateentity");
		// The template is re-read on each change, so a template deleted or disabled (status 0)
		// after the page opened stops the change with an error.
		if (template == null) {
			throw new KDBizException(ResManager.loadKDString("当前模板已被删除", "MultiTabWorkPaperPlugin_0",FI_BCM_FORMPLUGIN, new Object[0]));
		}
		if (template.getInt("status") == 0) {
			throw new KDBizException(ResManager.loadKDString("当前模板已被禁用", "MultiTabWorkPaperPlugin_1",FI_BCM_FORMPLUGIN, new Object[0]));
		}

		// 若填写了非法的成员，则自动取消修改
		if (e.getChangeSet()[0].getNewValue() == null) {
			// A null new value means the typed member was not accepted. The old member is written
			// back and the method returns before any reload.
			DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
			this.getModel().getDataEntity().set(e.getProperty().getName(), member);
			return;
		}
		String propertyName = e.getProperty().getName();
		// For year or period changes, the organisation must be effective in the chosen year and
		// period, otherwise the change is undone.
		if ("bcm_periodmembertree".equals(propertyName) || "bcm_fymembertree".equals(propertyName)) {
			boolean isEffect = checkEffivePeriod();
			if (!isEffect) {
				this.getView().showTipNotification(ResManager.loadKDString("当前组织在所选财年期间未生效。",
						"MultiTabWorkPaperPlugin_2",FI_BCM_FORMPLUGIN, new Object[0]));
				DynamicObject member = (DynamicObject) e.getChangeSet()[0].getOldValue();
				// The revert is wrapped in beginInit/endInit with the data-changed flag cleared,
				// so putting the old member back is treated as initialization rather than a new
				// user edit. The view is then refreshed for that field.
				this.getModel().beginInit();
				this.getModel().setDataChanged(false);
				this.getModel().getDataEntity().set(e.getProperty().getName(), member);
				this.getView().updateView(propertyName);
				this.getModel().endInit();
				return;
			}
		}
		// The base handler runs only after the template and period checks have passed.
		super.propertyChanged(e);
		switch (propertyName) {
		case "bcm_fymembertree":
			// The new year or period id is written into the form show parameter and cached. Later
			// getFormCustomParam(YEAR_ID/PERIOD_ID) reads, such as the log and display methods
			// here, then see the new value.
			this.getPlugin().getView().getFormShowParameter().setCustomParam(YEAR_ID, ((DynamicObject) this.getModel().getValue(propertyName)).getLong("id"));
			this.getView().cacheFormShowParameter();
			break;
		case "bcm_periodmembertree":
			this.getPlugin().getView().getFormShowParameter().setCustomParam(PERIOD_ID, ((DynamicObject) this.getModel().getValue(propertyName)).getLong("id"));;
			this.getView().cacheFormShowParameter();
			break;
		default:
			break;
		}

		// The filter dimension JSON maps property names to {name, number, id}. Only the entry
		// whose key equals the changed property is updated with the new member; an empty cache
		// gives an empty object.
		DynamicObject newMember = (DynamicObject) e.getChangeSet()[0].getNewValue();
		String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
		JSONObject dims = new JSONObject();
		if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
			dims = JSONObject.parseObject(commonFilterDimensionInfo);
		}
		for (Entry<String, Object> entry : dims.entrySet()) {
			JSONObject dimItem = (JSONObject) entry.getValue();
			if (propertyName.equals(entry.getKey())) {
				dimItem.put("name", newMember.getString("name"));
				dimItem.put(NUMBER, newMember.getString(NUMBER));
				dimItem.put("id", newMember.getLong("id"));
			}
		}
		// clear peccellDim Info
		this.clearCommonDimensionInfo();
		getPageCache().put("FilterDimensinInfo", dims.toJSONString());
		// Hidden rows, columns and fold texts belong to the old data, so they are dropped before
		// the report is reloaded and pushed.
		deleteHideCache();		
		loadReport();
		this.forcePushCache();
	}

	private void deleteHideCache() {
		getPageCache().remove(CACHE_HIDECOL);
		getPageCache().remove(CACHE_HIDEROW);
		getPageCache().remove(CACHE_PLUSCELL);		
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "btn_refresh":
			// The report is refreshed, the permission-check flag is set, and then the recomputed
			// values are pushed to the client.
			refreshReport();
			ThreadCache.put("needCheckPerm", true);
			updateClientSpreadValues();
			break;
		case "btn_datatrace":
			openDataTrace();
			break;
		case "btn_name":
			changeOrgDisplay("name");
			break;
		case "btn_number":
			changeOrgDisplay(NUMBER);
			break;
		case "btn_simple":
			changeOrgDisplay("simple");
			break;
		case "btn_numname":
			changeOrgDisplay("numname");
			break;
		case "btn_numsimple":
			changeOrgDisplay("numsimple");
			break;
		case "btn_clear":
			// The same text, "clear" plus "no data row", is logged as both the operation name and
			// its description.
			clearNoDataRowCol(getSpreadModel());
			String opNameDes = OpItemEnum.CLEAR.getName()+OpItemEnum.NODATAROW.getName();
			writeClearRestoreLog(opNameDes, opNameDes);
			break;
		case "btn_restore":
			restoreNoDataRowCol();
			writeClearRestoreLog(OpItemEnum.RESTORE.getName(),OpItemEnum.RESTORE.getName()+OpItemEnum.NODATAROW.getName());
			break;
		case "btn_close":
			this.getView().close();
			break;
		// The three row display buttons store the item key as the selected tab's mode.
		// changeDisplay then reads it back through getShowtype.
		case "btn_row_name":
		case "btn_row_number":
		case "btn_row_numname":
			cacheShowtype(itemKey);
			changeDisplay();
			writeDisplayLog(itemKey);
			break;
		default:
			break;
		}
	}
	
	private void writeDisplayLog(String type) {
		// btn_row_numname and any other key fall to the default, which logs the number-and-name
		// label.
		String btnName;
		switch (type) {
		case "btn_row_name":
			btnName = OpItemEnum.NAME.getName();
			break;
		case "btn_row_number":
			btnName = OpItemEnum.NUMBER.getName();
			break;
		default:
			btnName = OpItemEnum.NUMNAME.getName();
			break;
		}
		Long yearId = (Long) getFormCustomParam(YEAR_ID);
		Long periodId = (Long) getFormCustomParam(PERIOD_ID);
		Long schemeId = (Long) getFormCustomParam("schemeId");

		// The org tree for this model, scheme, year and period also loads currency number,
		// currency name and simple name per node. Here it is only used to find the current org's
		// name for the log.
		Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(),
				schemeId, yearId, periodId, Pair.onePair(() -> "currency.number, currency.name, simplename,", obj -> {
					Map<String, Object> map = new HashMap<>();
					map.put("currency.name", obj.getString("currency.name"));
					map.put("currency.number", obj.getString("currency.number"));
					map.put(SIMPLE_NAME, obj.getString(SIMPLE_NAME));
					return map;
				}));
		writeDisplayOpLog(OpItemEnum.DISPALYSTYLE.getName(), btnName, orgCache);
		
	}

	private void writeDisplayOpLog(String opName, String btnName, Map<Long, MemberTreeNode> orgCache) {
		TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
		String templateNumber = templateModel.getNumber();
		String templateName = templateModel.getName();
		// The current org id (p1 of getCurrentOrgInfo) must be in orgCache; the log names that org
		// and the current tab's template.
		MemberTreeNode memberTreeNode = orgCache.get(this.getCurrentOrgInfo().p1);
		String orgName = memberTreeNode.getName();
		// The localized template takes six arguments in order: org name, template number, template
		// name, the "change" label, the button label and the success status.
		String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s显示%6$s",
				"MultiTabWorkPaperPlugin_7",FI_BCM_FORMPLUGIN, new Object[0]),
				orgName, templateNumber, templateName, OpItemEnum.CHANGE.getName(), btnName, ResultStatusEnum.SUCCESS.getName());
		this.writeLog(opName, logs);
	}

	private void changeDisplay() {
		// Row display changes go to WorkPaperQueryUnit on the "report" control with the current
		// template and spread model. The org flag is false and no org cache is passed.
		WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", this.getTemplateModel(), this.getSpreadModel());
		DimensionMemberDisplayTypeEnum displayType;
		String showType = getShowtype();
		switch (showType) {
		case "btn_row_number":
			displayType = DimensionMemberDisplayTypeEnum.NUMBER;
			break;
		case "btn_row_numname":
			displayType = DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
			break;
		case "btn_row_name":
			displayType = DimensionMemberDisplayTypeEnum.NAME;
			break;
		// An unknown mode falls back to name display, the same as btn_row_name.
		default:
			displayType = DimensionMemberDisplayTypeEnum.NAME;
			break;
		}
		workPaperQueryUnit.dealDisplayType(displayType, false,null);
	}

	/**
	 * 获取显示类型
	 */
	private String getShowtype() {
		// Resolution order: the page cache key for the selected tab, then the sheet user object
		// "wb_showType", then "btn_row_numname". The result is written back so later calls skip
		// the sheet lookup.
		String tabid = getPageCache().get("tabkey_selected");
		String showtype = getPageCache().get(CACHE_SHOWTYPE+tabid);
		if (showtype == null) {
			Object showtypeobj = this.getEffectiveSheet().getUserObject("wb_showType");
			if (showtypeobj != null) {
				showtype = showtypeobj.toString();
			} else {
				showtype = "btn_row_numname";
			}
			cacheShowtype(tabid, showtype);
		}
		return showtype;
	}

	private void cacheShowtype(String showtype) {
		String tabid = getPageCache().get("tabkey_selected");
		cacheShowtype(tabid, showtype);
	}

	private void cacheShowtype(String tabid, String showtype) {
		getPageCache().put(CACHE_SHOWTYPE+tabid, showtype);
	}

	private void restoreNoDataRowCol() {
		// Hidden rows are shown again, but the hiderow key stays, so a later clear with no empty
		// rows leaves the old list in the cache.
		String row = getPageCache().get(CACHE_HIDEROW);
		if(row != null) {
			List<Integer> hideRow = (List<Integer>)SerializationUtils.fromJsonString(row, List.class);
			SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", hideRow.stream().mapToInt(Integer::intValue).toArray(), true);
		}
		String col = getPageCache().get(CACHE_HIDECOL);
		if(col != null) {
			List<Integer> hideCol = (List<Integer>)SerializationUtils.fromJsonString(col, List.class);
			SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(),"report", hideCol.stream().mapToInt(Integer::intValue).toArray(), true);
			// The fold headers are reset to "-" before the hidecol key is removed, because every
			// column is visible again after this step.
			changePlusCellSymbol4Restore();
			getPageCache().remove(CACHE_HIDECOL);		
		}
	}

	private void changePlusCellSymbol4Restore() {
		if(null ==getPageCache().get(CACHE_PLUSCELL)) {
			return;
		}
		// Each entry maps a column index string to header text, for example {"3":"+Assets"}, which
		// becomes "-Assets" at row (first area start row - 1), column 3.
		List<Map<Object,Object>> plusCell = (List<Map<Object, Object>>) SerializationUtils.fromJsonString(getPageCache().get(CACHE_PLUSCELL), List.class);
		AreaRangeEntry firstArea = this.getTemplateModel().getAreaRangeEntries().get(0);
		Point start = ExcelUtils.pos2Point(firstArea.getStartPosition());
		// Fold headers sit on the row directly above the start of the first template area;
		// isInFoldArea uses the same row.
		int row = start.y - 1;
		List<Map<String, Object>> plus = new ArrayList<>();
		List<Map<Object,Object>> plusCell2 = new ArrayList<>();
		for(Map<Object, Object> cell: plusCell) {
			for (java.util.Map.Entry<Object, Object> entry :cell.entrySet()) {
				Object key = entry.getKey();
				String name = (String)entry.getValue();
				name = "-"+name.substring(1);
				int keyNum = Integer.parseInt((String) key);
				plus.add(constructUpdateCellMap(row, keyNum, name));
				HashMap<Object, Object> map = Maps.newHashMap();
				map.put(key, name);
				plusCell2.add(map);
			}
		}
		// For a span (2,3) the trailing columns are [3, 4], and the fold flag is stored under the
		// key "[3, 4]". Removing it makes getVisiable return false, so the next double-click
		// collapses the span again.
		List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
		for(Pair<Integer, Integer> pair: spanInfo) {
			int[] array = new int[pair.p2-1];//记录了跨了几列
			for (int i = 1; i < pair.p2; i++) {
				array[i-1] = pair.p1+i;
			}
			String key = Arrays.toString(array);
			getPageCache().remove(key);
		}
		// The client headers are updated first. The cache is then rewritten with the "-" texts so
		// changePlusCellSymbol starts from the expanded state.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", plus);
		getPageCache().put(CACHE_PLUSCELL,SerializationUtils.toJsonString(plusCell2));
	}

	private List<Pair<Integer,Integer>> getSpanInfo(){
		// Groups consecutive cached columns with equal numbers into (first colIndex, run length)
		// spans; runs of one column are not spans. Example: numbers A,A,A,B,C,C at colIndex 2..7
		// give (2,3) and (6,2); a missing column cache gives no spans.
		List<Pair<Integer,Integer>> spanInfo = new ArrayList<>();
		Stack<Column> stack = new Stack<>();
		for(Column column : getColumnListFromCache()) {
			// The stack holds the current run. A column with the same number extends it, and the
			// first column starts it.
			if(stack.isEmpty() || column.getNumber().equals(stack.peek().getNumber())) {
				stack.push(column);
			}
			if(!column.getNumber().equals(stack.peek().getNumber())) {
				// A single-column run is dropped and the new column starts the next run.
				if(stack.size() == 1) {
					stack.clear();
					stack.push(column);
					continue;
				}
				if(stack.size() >=2) {
					int colLenth = stack.size();
					for(int i = 0; i < colLenth -1; i++) {
						stack.pop();
					}
					// After popping all but the bottom element, the bottom is the run's first
					// column, whose index becomes the span start.
					Column start = stack.pop();
					int colStart = start.getColIndex();
					spanInfo.add(Pair.onePair(colStart, colLenth));
					stack.push(column);
				}
			}
		}
		// The run still open when the loop ends is recorded here, so a span at the right edge is
		// not lost.
		if(stack.size()>=2) {
			int colLenth = stack.size();
			for(int i = 0; i < colLenth -1; i++) {
				stack.pop();
			}
			Column start = stack.pop();
			int colStart = start.getColIndex();
			spanInfo.add(Pair.onePair(colStart, colLenth));
		}
		return spanInfo;
	}

	private void writeClearRestoreLog(String opName, String opDes) {
		Long yearId = (Long) getFormCustomParam(YEAR_ID);
		Long periodId = (Long) getFormCustomParam(PERIOD_ID);
		Long schemeId = (Long) getFormCustomParam("schemeId");

		Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(),
				schemeId, yearId, periodId, Pair.onePair(() -> "currency.number, currency.name, simplename,", obj -> {
					Map<String, Object> map = new HashMap<>();
					map.put("currency.name", obj.getString("currency.name"));
					map.put("currency.number", obj.getString("currency.number"));
					map.put(SIMPLE_NAME, obj.getString(SIMPLE_NAME));
					return map;
				}));
		TemplateModel templateModel = this.getCurrentTabModel().getTemplateModel();
		String templateNumber = templateModel.getNumber();
		String templateName = templateModel.getName();
		MemberTreeNode memberTreeNode = orgCache.get(this.getCurrentOrgInfo().p1);
		String orgName = memberTreeNode.getName();
		// Unlike the display log, this message uses a fixed format: org name, template number and
		// name, then the operation text and success status with no separators.
		String logs = String.format("%s %s %s%s%s", orgName, templateNumber, templateName
				, opDes, ResultStatusEnum.SUCCESS.getName());
		this.writeLog(opName, logs);
	}
	/**
	 * get the area range
	 */
	private Pair<Point, Point> getAreaRange(SpreadManager spreadManager) {
		// Takes the smallest start row and the largest end row over all areas. The start column
		// comes from the area with the smallest start row, and the end column from the one with
		// the largest end row. With no areas both points stay null.
		Point startPoint = null;
		Point endPoint = null;
		for(PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
			String areaRange = ps.getAreaRange();
			String[] split = areaRange.split(":");
			Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
			Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
			if(startPoint != null && endPoint != null) {
				if(startPoint.y > currentStartPoint.y) {
					startPoint = currentStartPoint;
				}
				if(endPoint.y < currentEndPoint.y) {
					endPoint = currentEndPoint;
				}
			}else {
				startPoint = currentStartPoint;
				endPoint = currentEndPoint;
			}
		}

		if(startPoint != null && endPoint != null) {
			// Both corners are clamped to the size of the first sheet.
			Sheet sheet = spreadManager.getBook().getSheet(0);
			startPoint = correnctAreaRange(sheet, startPoint);
			endPoint = correnctAreaRange(sheet, endPoint);
		}
		return Pair.onePair(startPoint, endPoint);
	}

	private Point correnctAreaRange(Sheet sheet, Point point) {
		if(point != null) {
			int row = point.y;
			int col = point.x;
			int maxRowCount = sheet.getMaxRowCount();
			int maxColumnCount = sheet.getMaxColumnCount();
			boolean isNeedCo = false;
			// Points past the last row or column are pulled back to the last index. For example,
			// with 100 rows a start row of 150 becomes 99, and the point is rebuilt through an
			// address round trip.
			if(row  > maxRowCount - 1) {
				row = maxRowCount - 1;
				isNeedCo = true;
			}

			if(col  > maxColumnCount - 1) {
				col = maxColumnCount - 1;
				isNeedCo = true;
			}

			if(isNeedCo) {
				return ExcelUtils.pos2Point(ExcelUtils.xy2Pos(col, row));
			}

		}
		return point;
	}
	/**
	 * 任何一个格子有数据就不隐藏
	 */
	private void clearNoDataRowCol(SpreadManager spreadManager) {
		Sheet sheet = spreadManager.getBook().getSheet(0);
		Pair<Point, Point> pair = getAreaRange(spreadManager);
		Point start = pair.p1;
		Point end = pair.p2;
		Set<Integer> hideRow = new HashSet<>(16);
		Set<Integer> hideCol = new HashSet<>(16);
		// A row is hidden only if every cell from start.x to end.x is absent, has a null value, or
		// holds a BigDecimal equal to zero.
		for(int r = start.y; r <= end.y; r++) {
			AtomicInteger nodata = new AtomicInteger();
			sheet.iteratorRangeCells(r, r, start.x, end.x, false, true, cell -> {
				if (cell != null) {
					Variant v = cell.getVariant();
					if (cell.getValue() == null
							|| ((v.getValue() instanceof BigDecimal) && ((BigDecimal)v.getValue()).compareTo(BigDecimal.ZERO) == 0)) {
						nodata.getAndIncrement();
					}
				}else {
					nodata.getAndIncrement();
				}
			});
			// The count must equal the range width. For columns 2..5 that is 4, so a row of null,
			// 0, 0.00 and an absent cell is hidden.
			if(nodata.get() == end.x - start.x + 1) {
				hideRow.add(r);
			}
		}
		// Columns use the same test over the rows start.y..end.y.
		for(int c = start.x; c <= end.x; c++) {
			AtomicInteger nodata = new AtomicInteger();
			sheet.iteratorRangeCells(start.y, end.y, c, c, false, true, cell -> {
				if (cell != null) {
					Variant v = cell.getVariant();
					if (cell.getValue() == null
							|| ((v.getValue() instanceof BigDecimal) && ((BigDecimal)v.getValue()).compareTo(BigDecimal.ZERO) == 0)) {
						nodata.getAndIncrement();
					}
				}else {
					nodata.getAndIncrement();
				}
			});
			if(nodata.get() == end.y - start.y + 1) {
				hideCol.add(c);
			}
		}
		if(!hideRow.isEmpty()) {
			// The row list replaces any earlier one, while the column list below is merged with
			// columns already hidden, such as collapsed fold spans.
			getPageCache().put(CACHE_HIDEROW, SerializationUtils.toJsonString(hideRow));
		}
		if(!hideCol.isEmpty()) {
			String col = getPageCache().get(CACHE_HIDECOL);
			if(col != null) {
				List<Integer> oldHideCol = (List<Integer>)SerializationUtils.fromJsonString(col, List.class);
				hideCol.addAll(oldHideCol);
			}
			getPageCache().put(CACHE_HIDECOL, SerializationUtils.toJsonString(hideCol));
		}
		int[] row = hideRow.stream().mapToInt(Integer::intValue).toArray();
		int[] col = hideCol.stream().mapToInt(Integer::intValue).toArray();
		// The client hides exactly the rows and columns found in this pass; nothing is unhidden
		// here.
		SpreadEasyInvoker.setRowsVisble(this.getClientViewProxy(), "report", row, false);
		SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", col, false);
	}


	private void changeOrgDisplay(String type) {
		Long yearId = (Long) getFormCustomParam(YEAR_ID);
		Long periodId = (Long) getFormCustomParam(PERIOD_ID);
		Long schemeId = (Long) getFormCustomParam("schemeId");

		// The org tree with currency and simple name fields is passed to WorkPaperQueryUnit so org
		// members can be shown by simple name.
		Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(),
				schemeId, yearId, periodId, Pair.onePair(() -> "currency.number, currency.name, simplename,", obj -> {
					Map<String, Object> map = new HashMap<>();
					map.put("currency.name", obj.getString("currency.name"));
					map.put("currency.number", obj.getString("currency.number"));
					map.put(SIMPLE_NAME, obj.getString(SIMPLE_NAME));
					return map;
				}));
		WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", this.getTemplateModel(), this.getSpreadModel());
		DimensionMemberDisplayTypeEnum displayTypeEnum;
		switch (type) {
		case NUMBER:
			displayTypeEnum = DimensionMemberDisplayTypeEnum.NUMBER;
			break;
		case "simple":
			displayTypeEnum = DimensionMemberDisplayTypeEnum.SIMPLE;
			break;
		case "numname":
			displayTypeEnum =  DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
			break;
		case "numsimple":
			displayTypeEnum =  DimensionMemberDisplayTypeEnum.NUMBERANDSIMPLE;
			break;
		// Types other than number, simple, numname and numsimple, such as "name", give name
		// display.
		default:
			displayTypeEnum =  DimensionMemberDisplayTypeEnum.NAME;
			break;
		}
		// Unlike changeDisplay, this call passes true and the org tree, so the change applies to
		// org members.
		workPaperQueryUnit.dealDisplayType(displayTypeEnum, true, orgCache);
		writeOrgDisplayLog(type, orgCache);
	}




	/**
	 * Builds one client cell update from row, column and value, keyed with the spreadsheet
	 * update-method property keys; lists of these are sent with invokeUpdataValueMethod.
	 */
	public static  Map<String ,Object> constructUpdateCellMap(int r, int c , Object value){
		Map<String ,Object> valMap = new HashMap<>();
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}

	private void writeOrgDisplayLog(String type, Map<Long, MemberTreeNode> orgCache) {
		String btnName;
		switch (type) {
		case NUMBER:
			btnName = OpItemEnum.NUMBER.getName();
			break;
		case "simple":
			btnName = OpItemEnum.SIMPLE.getName();
			break;
		case "numname":
			btnName = OpItemEnum.NUMNAME.getName();
			break;
		case "numsimple":
			btnName = OpItemEnum.NUMSIMPLE.getName();
			break;
		default:
			btnName = OpItemEnum.NAME.getName();
			break;
		}

		writeDisplayOpLog(OpItemEnum.ORGDISPLAY.getName(), btnName, orgCache);
	}


	private List<Column> getColumnListFromCache() {
		// The column list is stored as a Base64 serialized object under "column_list"; a missing
		// or empty entry yields an empty list, and then no fold spans exist.
		String cache = getPageCache().get(COLUMN_LIST);
		if(StringUtils.isNotEmpty(cache)) {
			return (List<Column>) SerializationUtils.deSerializeFromBase64(cache);
		}else {
			return new ArrayList<>();
		}
	}


	@Override
	public void dealSpreadManagerForWp() {
		ReportTabModel reportTabModel = super.getCurrentTabModel();
		TemplateModel templateModel = reportTabModel.getTemplateModel();
		// The template's model id is stored in the page cache under "KEY_MODEL_ID" before the
		// spread manager is prepared.
		this.getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
		SpreadManager spreadManager = reportTabModel.getSpreadModel();

		WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", templateModel, spreadManager);
		// WorkPaperQueryUnit prepares the tab's spread manager for work paper display. The tab
		// manager is then cached so the prepared state is kept for the page.
		workPaperQueryUnit.initSpreadManagerForWp();
		templateModel = workPaperQueryUnit.getTemplate();
		spreadManager = workPaperQueryUnit.getSm();
		cacherReportTabManager();
	}

	@Override
	public void doubleClickLockedCell(int row, int col) {
		// Only a double-click on the fold header row inside a span acts; other locked cells are
		// ignored.
		if(isInFoldArea(row, col)) {
			List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
			for(Pair<Integer, Integer> pair: spanInfo) {
				// A span covers p1 to p1+p2-1. For span (2,3), double-clicking columns 2, 3 or 4
				// toggles columns [3, 4], and the first column always stays.
				if(pair.p1 <= col && (pair.p1+pair.p2) > col) {
					int[] array = new int[pair.p2-1];//记录了跨了几列
					for (int i = 1; i < pair.p2; i++) {
						array[i-1] = pair.p1+i;
					}
					// A false flag means the trailing columns are shown: they are added to hidecol
					// and hidden, and the header gets "+". A true flag shows them, removes them
					// from hidecol and sets "-".
					boolean isVisiable = getVisiable(array);
					String hidecolStr = getPageCache().get(CACHE_HIDECOL);
					List<Integer> hidecol = Lists.newArrayList();
					if(StringUtils.isNotEmpty(hidecolStr)) {
						hidecol = (List<Integer>) SerializationUtils.fromJsonString(hidecolStr, List.class);
					}
					List<Integer> arrayList = Arrays.stream(array).boxed().collect(Collectors.toList());
					if(!isVisiable) {
						hidecol.addAll(arrayList);
					}else {
						hidecol.removeAll(arrayList);
					}
					getPageCache().put(CACHE_HIDECOL, SerializationUtils.toJsonString(hidecol));
					SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", array, isVisiable);
					// The flag is flipped after it has been read above, so the next double-click
					// does the opposite.
					cacheVisiable(array);
					changePlusCellSymbol(pair, isVisiable, row);
					// 展开同级过程中，有部分原本隐藏的不复原，此处再次处理
					String colstr = getPageCache().get(CACHE_HIDECOL);
					if (StringUtils.isNotEmpty(colstr)) {
						List<Integer> hideCol = (List<Integer>) SerializationUtils.fromJsonString(colstr, List.class);
						// The span's own first column is shown again if it is still listed in
						// hidecol.
						if (hideCol.contains(pair.p1)) {
							SpreadEasyInvoker.setColumnVisble(this.getClientViewProxy(), "report", new int[] {pair.p1}, true);
						}
					}
				}
			}
		}
	}

	private void changePlusCellSymbol(Pair<Integer, Integer> pair, boolean isVisiable,int row) {
		// Only the first entry holding the span start column is updated, and only on the client.
		// The cached text keeps its old prefix, which is why only its first character is replaced.
		List<Map<Object, Object>> plusCell = (List<Map<Object, Object>>) SerializationUtils.fromJsonString(getPageCache().get(CACHE_PLUSCELL), List.class);
		for(Map<Object, Object> cell:plusCell) {
			String name = (String) cell.get(String.valueOf(pair.p1));
			if(name != null) {
				if(isVisiable) {
					name = "-"+name.substring(1);
				}else {
					name = "+"+name.substring(1);
				}
				List<Map<String,Object>> plus = new ArrayList<>(16);
				plus.add(constructUpdateCellMap(row, pair.p1, name));
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", plus);
				return;
			}
		}
	}

	private void cacheVisiable(int[] array) {
		// The fold flag key is the array text, for example "[3, 4]", and the stored value is the
		// negation of the current flag.
		String key = Arrays.toString(array);
		this.cacheTrueOrFalseFlag(key, !getVisiable(array));
	}

	private boolean getVisiable(int[] array) {
		// A missing flag reads as false, meaning the span's columns are shown.
		String key =  Arrays.toString(array);
		return this.isTrueFlagInCache(key);
	}


	private boolean isInFoldArea(int row, int col) {
		// The fold header row is the row just above the start of the first template area.
		Point point = ExcelUtils.pos2Point(this.getTemplateModel().getAreaRangeEntries().get(0).getStartPosition());
		if((point.y-1) == row) {
			List<Pair<Integer, Integer>> spanInfo = getSpanInfo();
			for(Pair<Integer, Integer> pair: spanInfo) {
				if(pair.p1 <= col && (pair.p1+pair.p2) > col) {
					return true;
				}
			}
			return false;
		}else {
			return false;
		}
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Sets the permission-check flag for this thread before the report environment is built.
		ThreadCache.put("needCheckPerm", true);
		if(this.isMockCreateNewData()){
			return;
		}
		// The form must be opened with a serialized report postman in the "reportpostman"
		// parameter. Without it the page fails; with it the tab environment is built from that
		// postman.
		String postmanSerial = (String)this.getFormCustomParam("reportpostman");
		if(StringUtils.isEmpty(postmanSerial)) {
			throw new KDBizException("not found ReportPostman Info!");
		}
		AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
		this.initReportTabEnv(postman);
		List<Map<String,Object>> MenuItems = new ArrayList<>(10);
		// The copy, cut and clear-contents context menu items are hidden on the spreadsheet
		// control.
		MenuItems.add( MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.copy,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add( MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cut,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add( MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(),  getSpreadKey(), MenuItems);
	}
	@Override
	protected boolean isView() {
		return true;
	}

	@Override
	protected boolean isReportStyleShow() {
		return true;
	}


	@Override
	protected void afterRefreshData() {
	}

	@Override
	protected void checkDimensionMembers() {
		// For each area, row dimension members whose numbers no longer exist in this model are
		// removed from the area's dimensions. Sheet cells tagged with such a member are then
		// detached from the multidimensional data.
		Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return;
		}
		postionInfoSet.forEach(positionInfo -> {
			RowDimDomain rowDimDoman = getSpreadModel().getAreaManager().getRowDimDoman(positionInfo);
			//行标签维度 - 不存在成员number 集合
			Map<String,List<String>> noExistMember = new HashMap<>(16);

			List<IDimension> dimensions = rowDimDoman.getDimensions();

			Map<String,List<IDimMember>> noExistIDimMember = new HashMap<>(16);
			dimensions.forEach(d -> {
				String number = d.getNumber();
				List<String> noExistNumbers = new ArrayList<>(16);
				List<IDimMember> iDimMemberList = new ArrayList<>(16);
				for (IDimMember iDimMember : d.getMembers()) {
					// Each member is looked up by model number, dimension number and member
					// number; a null result marks it as missing.
					IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(this.getModelNumber(), number, iDimMember.getNumber());
					if(memberByNumber == null){
						noExistNumbers.add(iDimMember.getNumber());
						iDimMemberList.add(iDimMember);
					}
				}
				// Missing members are collected per dimension number, so repeated dimensions in
				// one area add to the same list.
				if(noExistIDimMember.get(number) == null){
					noExistIDimMember.put(number,new ArrayList<>(16));
				}
				List<IDimMember> dimMemberList = noExistIDimMember.get(number);
				dimMemberList.addAll(iDimMemberList);
				if(noExistMember.get(number) == null){
					noExistMember.put(number,new ArrayList<>(16));
				}
				List<String> list = noExistMember.get(number);
				list.addAll(noExistNumbers);
			});
			if(!noExistIDimMember.isEmpty()){
				for(Entry<String,List<IDimMember>> idImMembers : noExistIDimMember.entrySet()){
					List<IDimMember> members = idImMembers.getValue();
					if(!members.isEmpty()){
						Iterator<IDimension> iterator = dimensions.iterator();
						while(iterator.hasNext()){
							IDimension dimension = iterator.next();
							if(dimension.getNumber().equals(idImMembers.getKey())){
								// Missing members are removed from the first dimension with a
								// matching number.
								dimension.getMembers().removeAll(members);
								break;
							}
						}
					}
				}
			}
			// Every cell of the first sheet carrying "KEY_DIM_FLAG" members is checked. A missing
			// member clears the flag, resets the cached member list and marks the cell outside the
			// data domain.
			getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
				if(cell.getMemberFromUserObject() != null){
					List<DimMember> members = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
					for(DimMember dimMember : members){
						if(noExistMember.containsKey(dimMember.getDimension().getNumber())
								&&  noExistMember.get(dimMember.getDimension().getNumber()).contains(dimMember.getNumber())){
							cell.removeUserObject("KEY_DIM_FLAG");
							cell.resetCachedMemberList();
							cell.setMdDataDomain(false);
						}
					}
				}
			});
		});
	}

	@Override
	protected void handleDebitCreditColum(){
		WorkPaperQueryUnit workPaperQueryUnit = new WorkPaperQueryUnit(this, "report", this.getTemplateModel(), this.getSpreadModel());
		// The unit adjusts the debit and credit columns, and the spread manager it returns is
		// cached as the page model.
		workPaperQueryUnit.handleDebitCreditColum();
		cacheSpreadModel(workPaperQueryUnit.getSm());
	}

	@Override
	protected String getCorrectOrgName(IDimMember dimMember,long periodId,long yearId) {
		// Looks up the Entity member in this model's entity member tree. A non-empty par_SonNum
		// such as "P01_E02" filters by parent "P01" and number "E02"; otherwise a number
		// containing "_" is cut to its second part.
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id","=", getModelId());
		qfBuilder.add("dimension.number","=","Entity");
		String memberNum = dimMember.getNumber();
		String par_SonNum = dimMember.getPar_SonNum();
		if(!StringUtil.isEmptyString(par_SonNum)) {
			String[] nums = par_SonNum.split("_");
			qfBuilder.add("parent.number","=",nums[0]);
			qfBuilder.add("number","=",nums[1]);
		}else {
			if (dimMember.getNumber().contains("_")) {
				memberNum = memberNum.split("_")[1];
			}
			qfBuilder.add("number","=", memberNum);
		}
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "dimension.name,number,name",qfBuilder.toArray());
		// The org name comes from EntityVersioningUtil, which uses the loaded member together with
		// the year and period ids.
		return EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
	}

	@Override
	protected DynamicObject queryReportRecord(Map<String, Long> filterMap,String select) {
		// Always returns null for any filter and select list.
		return null;
	}
}
