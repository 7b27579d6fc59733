/*
 * Fills the external-data float areas of a spreadsheet report from query results and keeps the
 * sheet model, area ranges and client view in step. autoLoadExtReport runs one query for all
 * areas, then visits each area position that has extend info. For each one it clears the area's
 * cells, sorts the rows with ExtSorter, inserts sheet rows through insertRank, and writes values,
 * dimension members and an optional sum row. The positionInfo field holds the area being processed
 * and is read by most private methods, so it must be set before they run. Two ThreadCache keys
 * pass state between calls on the same thread: one collects FloatArea records, the other holds the
 * match of inserted rows to areas. Each insertion shifts the range of every registered position,
 * and the client's highlight marks are switched off and back on around that shift.
 */
package kd.fi.bcm.formplugin.report.extreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin.MatchBaseInfo;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl.FloatArea;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider.PinYinComparator;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider.SortSetting;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo.SortType;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

/**
 * Works on sheet 0 of the spread book only; every cell access below uses getSheet(0).
 */
public class ExtReportModelHandle {

	private long modelId;
	private String modelNumber;
	/**
	 * Filled by MemberReader.findModelNumberByShowNum from modelNumber in two constructors, and
	 * passed in directly by the four-argument one.
	 */
	private String cube;// show model number or model number
	private SpreadManager sm;
	private TemplateModel templateModel;
	private PositionInfo positionInfo;
	private ExtReportViewHandle viewHandle;
	/**
	 * When set through the setter, this overrides each float dimension's own display pattern in
	 * updataSheetExtModel; while null, the pattern from FloatDimInfo is used.
	 */
	private FloatMemDisplayPattern floatDisplayPattern = null;//外部报告浮动维显示样式，默认按设计时处理
	/**
	 * ThreadCache key under which checkAndLoadExt appends one FloatArea record per processed area;
	 * the list grows across calls on the same thread.
	 */
	public static final String floatarea="floatarea";
	/**
	 * Sets every collaborator, including the starting positionInfo.
	 */
	public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm, TemplateModel templateModel,
			PositionInfo positionInfo, ExtReportViewHandle viewHandle) {

		this.modelId = modelId;
		this.modelNumber = modelNumber;
		this.sm = sm;
		this.templateModel = templateModel;
		this.positionInfo = positionInfo;
		this.viewHandle = viewHandle;
		this.cube = MemberReader.findModelNumberByShowNum(modelNumber);

	}
	/**
	 * Leaves modelNumber, positionInfo and viewHandle unset, so every client update in this class
	 * is skipped for instances built this way.
	 */
	public ExtReportModelHandle(long modelId, String cube, SpreadManager sm, TemplateModel template) {
		this.modelId = modelId;
		this.cube = cube;
		this.sm = sm;
		this.templateModel = template;
	}

	/**
	 * Leaves positionInfo unset; autoLoadExtReport and clearExtReport assign it for each area
	 * before using it.
	 */
	public ExtReportModelHandle(long modelId, String modelNumber, SpreadManager sm, TemplateModel templateModel, ExtReportViewHandle viewHandle) {

		this.modelId = modelId;
		this.modelNumber = modelNumber;
		this.sm = sm;
		this.templateModel = templateModel;
		this.viewHandle = viewHandle;
		this.cube = MemberReader.findModelNumberByShowNum(modelNumber);
	}

	/**
	 * 自动加载外部系报
	 * 
	 */
	public void autoLoadExtReport(SpreadManager sm,IRelaMembSupplier<String, String> orgSupplier) {
		// One query returns the result sets for all areas, keyed by position, so the loop below
		// only looks them up.
		Map<PositionInfo, EDResultSet> setmap = ExtDataHandleService.queryExtData(sm,this.modelNumber,orgSupplier);// 一次查询
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		// Rows are inserted area by area, and each insertion shifts the ranges of all positions,
		// so a later area is read with its range already moved by the areas before it.
		for (Iterator iterator = FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), false).iterator(); iterator.hasNext();) {
			PositionInfo ps = (PositionInfo) iterator.next();
			if (ps.getExtendInfo() == null) {
				continue;
			}
			// Shared state: clearExtMemberAndValue, checkAndLoadExt, updataSheetExtModel and
			// showSumRow all read this field rather than taking the position as a parameter.
			positionInfo = ps;
			//查询数据并赋值
			EDResultSet edResultSet = setmap.get(ps);
			//清除扩展列数据，该列只显示列表数据内容，不需要默认已经设置的任何数据
			cellValues.addAll(clearExtMemberAndValue(positionInfo.getExtendInfo().getCols()));
			// add check方法，确定模型浮动 ,先对数据进行排序，后进行数据回显
			List<EDRow> rows = getRows(edResultSet);
			// 根据配置，对数据源进行排序
			List<SortSetting> sortSettings = new ArrayList<>(16);
			// Each configured sort becomes a SortSetting whose order is the SortType index and
			// whose key is the sort field.
			for (SortInfo sortInfo : positionInfo.getExtendInfo().getSortInfos()) {
				Integer orderby = sortInfo.getSortType().getIndex();
				sortSettings.add(new SortSetting(0, orderby, sortInfo.getSortField()));
			}
			// The sorter reorders the same list object in place, so sorter.rows is the list that
			// was passed in.
			ExtSorter sorter = new ExtSorter(sortSettings, rows, modelId, positionInfo);
			sorter.sortByStream();
			checkAndLoadExt(sorter.rows);
		}
		// The single client update for all areas is sent only when both a view handle and its view
		// exist.
		if (viewHandle != null) {
			if (viewHandle.getView() != null) {
				SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(),
						cellValues);
			}
		}
	}

	/**
	 * Clears every ext area the same way autoLoadExtReport does, without querying or inserting
	 * rows; unlike the load path, it checks only the handle and not its view before pushing.
	 */
	public void clearExtReport(SpreadManager sm) {
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		for (Iterator iterator = FloatLogicImpl.sortPositionInfo(sm.getAreaManager().getPostionInfoSet(), false).iterator(); iterator.hasNext();) {
			PositionInfo ps = (PositionInfo) iterator.next();
			if (ps.getExtendInfo() == null) {
				continue;
			}
			positionInfo = ps;
			cellValues.addAll(clearExtMemberAndValue(positionInfo.getExtendInfo().getCols()));
		}
		if (viewHandle != null) {
			SpreadClientInvoker.invokeUpdataValueMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(),
					cellValues);
		}
	}

	/**
	 * Drains the cursor into a list; the result set has been read to its end after this returns.
	 */
	private static List<EDRow> getRows(EDResultSet setmap) {
		List<EDRow> rows = new ArrayList<>(16);
		while (setmap.next()) {
			rows.add(setmap.getRow());
		}
		return rows;
	}

	/**
	 * Handed to each FloatArea record and cleared right after the record is cached.
	 */
	private List<Integer> deledata = new ArrayList<>();
	/**
	 * Member lookup built by collectMemMsg: dimension number, then member number, then a map with
	 * "name" and "number".
	 */
	private  Map<String, Map<String, Map<String, String>>> result;
	/**
	 * ThreadCache key for the list of MatchBaseInfo that adjustPositonInfo uses to switch
	 * highlights off and on.
	 */
	private final static String MATCHEXTWITHROWCOL="matchExtwithrowcol";
	/**
	 * Records the area in the floatarea cache and, if there are rows to show, inserts sheet rows
	 * for them and writes them in.
	 */
	private void checkAndLoadExt(List<EDRow> rows) {
		// sheetIndex
		String range = positionInfo.getAreaRange();
		// Row index of the area's first cell, taken from the start of a range such as "B5:F7".
		int rangestartindex = ExcelUtils.pos2Y(range.split(":")[0]);
		List<FloatArea> cache;
		// With no ext columns or no rows, nothing is inserted or written; the area is recorded
		// with its original bounds and an insert count of 0.
		if(positionInfo.getExtendInfo().getCols().size() == 0||rows.isEmpty()) {
			if(ThreadCache.get(floatarea)!=null) {
				cache=(List<FloatArea>)ThreadCache.get(floatarea);
			}else {
				cache= new ArrayList<>(16);
			}
			String originalRange = positionInfo.getOriginalAreaRange();
			int beginindex=ExcelUtils.pos2Y(originalRange.split(":")[0]);
			int endindex=ExcelUtils.pos2Y(originalRange.split(":")[1]);
			cache.add(new FloatArea(beginindex,endindex,0,false,positionInfo.getOriginalAreaRange(),this.positionInfo.getAreaRange(),deledata));
			ThreadCache.put(floatarea, cache);
			deledata.clear();
			return;
		}
		
		// Rows are inserted at the area's first row; insertRank moves a single insert that lands
		// on that row down by one.
		int start2insert = rangestartindex;
		int insertSum=insertRank(start2insert, rows.size(), range, false);
		// Built after insertRank, so it reflects the area's range after the insertion has shifted
		// it.
		RangeModel rangeModel=new RangeModel(positionInfo.getAreaRange());
		if(ThreadCache.get(floatarea)!=null) {
			cache=(List<FloatArea>)ThreadCache.get(floatarea);
		}else {
			cache= new ArrayList<>(16);
		}
		// Unlike the empty branch, the recorded bounds come from the range as it was before the
		// insertion, while the record also carries the current range.
		String originalRange = range;
		int beginindex=ExcelUtils.pos2Y(originalRange.split(":")[0]);
		int endindex=ExcelUtils.pos2Y(originalRange.split(":")[1]);
		cache.add(new FloatArea(beginindex,endindex,insertSum,false,positionInfo.getOriginalAreaRange(),this.positionInfo.getAreaRange(),deledata));
		ThreadCache.put(floatarea, cache);
		deledata.clear();
		// The dimension numbers of the area's float dimensions decide which result columns get a
		// member lookup in collectMemMsg.
		List<IDimension> floatDimNums = this.positionInfo.getExtendInfo().getFloatdims().stream().map(f->f.getDimension()).collect(Collectors.toList());
		List<String> fDimNums = floatDimNums.stream().map(f->f.getNumber()).collect(Collectors.toList());
		result=collectMemMsg(rows,fDimNums,modelId);
		updataSheetExtModel(rangeModel, rows, result);

	}
	
	/**
	 * Writes one sheet row per EDRow, starting at the area's first row, then writes the sum row
	 * just below the area.
	 */
	private void updataSheetExtModel(RangeModel rangeModel, List<EDRow> rows, Map<String, Map<String, Map<String, String>>> result) {
		int startRowIndex = rangeModel.getY_start();
		int endRowIndex=rangeModel.getY_end();
		int row = startRowIndex;
		List<IDimension> floatDimNums = this.positionInfo.getExtendInfo().getFloatdims().stream().map(f->f.getDimension()).collect(Collectors.toList());
		Map<String, FloatMemDisplayPattern> dimNum2DisplayEnums = new HashMap<>(16);
		for (FloatDimInfo floatDimInfo : this.positionInfo.getExtendInfo().getFloatdims()) {
				dimNum2DisplayEnums.put(floatDimInfo.getDimension().getNumber(), floatDimInfo.getFloatMemDisplayPattern());
		}
		List<String> fDimNums = floatDimNums.stream().map(f->f.getNumber()).collect(Collectors.toList());
		//向上找一行。找值行list。遍历，找到列号
		int headerCol = startRowIndex>=1?startRowIndex-1:startRowIndex;
		List<String> headCols= new ArrayList<>(16);
		List<Integer> headColIndexs= new ArrayList<>(16);
		// Only cells that carry an ext column number map a result field to a sheet column;
		// headCols and headColIndexs are parallel lists.
		for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
			if(!cell.getEXTColNumber().isEmpty()){
				headCols.add(cell.getEXTColNumber());
				headColIndexs.add(cell.getCol());
			}
		}
		for (EDRow edRow : rows) {
			for (int i=0;i< headCols.size();i++) {
				String colNum = headCols.get(i);
				int colIndex = headColIndexs.get(i);
				Object originalValue = edRow.getOriginalValue(colNum);
				Cell cell = this.sm.getBook().getSheet(0).getCell(row,colIndex);
				// Existing members are dropped and the cell is tagged with the source row's pk id,
				// which collectCell removes again on the next clear.
				cell.clearMembersOfUserObject();
				cell.getUserObject().put("extrowpkid", edRow.getPkId());
				// Entity values are looked up by number in the model and shown as number|name; for
				// example, a member numbered E01 and named Head shows as "E01|Head".
				if(colNum.equals(DimEntityNumEnum.ENTITY.getNumber())) {
					IDNumberTreeNode org = MemberReader.findMemberByNumber(cube,
		    				DimEntityNumEnum.ENTITY.getNumber(), edRow.getString(colNum));
					cell.setValue(org.getNumber()+"|"+org.getName());
					 IDimMember member = new DimMember(org.getName(),
							 org.getNumber(),
							 null,
							 new Dimension("",org.getDimNumber(),null));
					 cell.addDim2UserObject(member);
				}else {
					cell.setValue(originalValue);
					// For a float-dimension column the raw value stays in the cell when the member
					// is not in the lookup; when it is found, the member is attached and the
					// display is redone with the chosen pattern.
					if(fDimNums.contains(colNum)) {
						Map<String, Map<String, String>> mems = result.get(colNum);
						Map<String, String> membermsg = mems.get(originalValue);
						if(membermsg!=null) {
							 IDimMember member = new DimMember(membermsg.get("name"),
									 membermsg.get("number"),
									 null,
									 floatDimNums.get(fDimNums.indexOf(colNum)));
							 cell.addDim2UserObject(member);
							 // A pattern set through setFloatDisplayPattern wins over the
							 // per-dimension pattern.
							 FloatMemDisplayPattern display = this.floatDisplayPattern != null?this.floatDisplayPattern:dimNum2DisplayEnums.get(colNum);
							 cell.setValue(cell.displayDimMsg(display.getIndex()));
						}
					}
					
				}
			}
			row++;
		}
		//显示数值列汇总
		 this.showSumRow(rows, endRowIndex+1 , headCols, headColIndexs);
	}
	/**
	 * Adds up the numeric columns over all rows and writes each total into the matching header
	 * column of the given row; this does nothing unless the area has sum display switched on.
	 */
	private void showSumRow(List<EDRow> rows,int row,List<String> headCols,List<Integer> headColIndexs) {
		 if(!positionInfo.getExtendInfo().isNumShowSum()) {
			 return;
		 }
		 ExtendInfo extendInfo = positionInfo.getExtendInfo();
		 EdQueryComInfo edQueryComInfo = new EdQueryComInfo(this.modelNumber, extendInfo.getExtGroup(),extendInfo.getExtModelNumber());
		 if(!positionInfo.getExtendInfo().isNumShowSum()) {
			 return;
		 }
		// Maps each ext column to its underlying field; a column counts as numeric when its mapped
		// field name starts with "num", such as num3.
		Map<String, String> fieldMaps = edQueryComInfo.getFieldMappedForCols(positionInfo.getExtendInfo().getCols().toArray(new String[0]));
		List<String> numfields = new ArrayList<>(16);
		for (Entry<String, String> entry :fieldMaps.entrySet()) {
				if(entry.getValue() != null&&entry.getValue().startsWith("num")) {
					numfields.add(entry.getKey());
				}
		}
		// Every numeric column starts at zero, so an empty row list writes 0 into each sum cell.
		Map<String,BigDecimal> numCol2Sum= new HashMap<>(16);
		for (String col : numfields) {
			numCol2Sum.put(col, BigDecimal.ZERO);
		}
		// Totals use BigDecimal, so no precision is lost; for example, 10.5 and 2 give 12.5.
		for (EDRow edRow : rows) {
			for (String col : numfields) {
				BigDecimal num =  edRow.getBigDecimal(col);
				BigDecimal sum = numCol2Sum.get(col).add(num);
				numCol2Sum.put(col, sum);
			}
		}
		for (Entry<String, BigDecimal> entry : numCol2Sum.entrySet()) {
			// The target column is found through the column's position in headCols, which is the
			// header-row layout built by updataSheetExtModel.
			Cell scell = this.sm.getBook().getSheet(0).getCell(row,headColIndexs.get(headCols.indexOf(entry.getKey())));
			scell.setValue(entry.getValue());
		}
	}

	/**
	 * Packs one client cell update under the UpdataValueMethod protocol keys for row, column and
	 * value.
	 */
	public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
		Map<String, Object> valMap = new HashMap<>();
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
		return valMap;
	}
	/***
	 * 收集浮动维的成员映射	
	 */
	public static Map<String, Map<String, Map<String, String>>> collectMemMsg(List<EDRow> rows,List<String> fDimNums,long modelId) {
		// Result shape: dimension number, then member number, then a map of "name" and "number".
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>(16);
		//1分组抽取备用
		Map<String, Set<String>> dimnums = new HashMap<>(fDimNums.size());
		for (String fdim : fDimNums) {
			dimnums.put(fdim, new HashSet<>(16));
		}
		for (EDRow r : rows) {
			for (Entry<String, Set<String>> entry : dimnums.entrySet()) {
				String numbernum = r.getString(entry.getKey());
				entry.getValue().add(numbernum);
			}
		}
		for (Entry<String, Set<String>> entry : dimnums.entrySet()) {
			String dimnum = entry.getKey();
			// Matches the collected numbers within this model; for user-defined dimensions the
			// dimension number is also required, to tell apart members of different custom
			// dimensions.
			QFilter qf = new QFilter("number", "in", entry.getValue());
			QFilter qfmodel = new QFilter("model", "=", modelId);
			if(DimensionUtil.isUserDefinedDim(dimnum)) {
				qfmodel.and("dimension.number", "=", dimnum);
			}
			Map<String, Map<String, String>> map = new HashMap<>(16);
			// The entity queried depends on the dimension; when two objects share a number, the
			// later one replaces the earlier one in the map.
			for (DynamicObject obj : BusinessDataServiceHelper
					.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimnum), "name,number",new QFilter[] { qf,qfmodel }).values()) {
				String name = obj.getString("name");
				String number = obj.getString("number");
				Map<String, String> msg = new HashMap<>();
				msg.put("name", name);
				msg.put("number", number);
				map.put(number, msg);
			}
			result.put(dimnum, map);
		}
		return result;
	}

	/**
	 * Clears the current area and returns its null-value client updates; float-first cells keep
	 * their members except those of the given ext dimensions.
	 */
	private List<Map<String, Object>> clearExtMemberAndValue(List<String> extNumber) {
		TemplateScanMemberService service = new TemplateScanMemberService(this.sm, this.templateModel);
		Set<Point> points = service.getFloatFirst(sm);
		String areaRange = this.positionInfo.getAreaRange();
		RangeModel areaRangModel = SpreadAreaUtil.getRangModel(areaRange);
		String realRange ="";
		// Rebuilds the range as a plain start:end position string from the parsed coordinates
		// before scanning the cells.
		realRange= ExcelUtils.xy2Pos(areaRangModel.getX_start(), areaRangModel.getY_start())+":"+ExcelUtils.xy2Pos(areaRangModel.getX_end(), areaRangModel.getY_end());
		//移除扩展列上的成员
		return collectCell(points, SpreadAreaUtil.getRangModel(realRange), extNumber);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void clearNoValueRowOrCol() {
		RangeModel rangeModel=new RangeModel(positionInfo.getAreaRange());
		RangeModel originaldynaRange=new RangeModel(positionInfo.getOriginalAreaRange());
		List<Integer> deledata=new ArrayList<>(10);
		 List<Integer> insertdata=new ArrayList<>(10);
		 // Height of the original area; for example, rows 3 to 5 give 5-3+1 = 3.
		 int originacolorrow=(originaldynaRange.getY_end()-originaldynaRange.getY_start())+1;
		Predicate<List<Cell>> isBlankRow=cells ->{
			for (Cell cell : cells) {
				if(cell.getValue()!=null) {
					return false;
				}
			}
			return true;
		};
		// The last row of the area is not checked, because the loop stops before Y_end.
		for (int i = rangeModel.getY_start(); i < rangeModel.getY_end(); i++) {
			List<Cell> row = this.sm.getBook().getSheet(0).getRow(i);
			if(isBlankRow.test(row)) {
				deledata.add(Integer.valueOf(i));
			}
		}
		// Every collected blank-row index is below Y_end, so inserting at Y_end first does not
		// move the rows queued for deletion.
		int start2insert =rangeModel.getY_end();
		for (int i = 0; i < originacolorrow; i++) {
			 insertdata.add(Integer.valueOf(start2insert));
		}
		 AskExcuteInfo insexcuteinfo=new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		   insexcuteinfo.setCon(true);
		   adjustSheetModelAndJs(insexcuteinfo);
		AskExcuteInfo excuteinfo=new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
		adjustSheetModelAndJs(excuteinfo);
	}
	
	/**
	 * For each cell in the range: clears its value, row pk id, change flag and data-domain flag,
	 * and records a null update for the client.
	 */
	private List<Map<String, Object>> collectCell(Set<Point> points, RangeModel rangeModel,
			List<String> floatnumber) {
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		for (int rowIndex = rangeModel.getY_start(); rowIndex <= rangeModel.getY_end(); rowIndex++) {
			for (int colIndex = rangeModel.getX_start(); colIndex <= rangeModel.getX_end(); colIndex++) {
				// cell 清除
				Cell cell = this.sm.getBook().getSheet(0).getCell(rowIndex, colIndex);
				// Point takes the column first and the row second, the same order as the keys
				// returned by getFloatFirst.
				Point point = new Point(cell.getCol(), cell.getRow());
				cell.setValue(null);
				cell.removeUserObject("extrowpkid");
				cell.setChangeVal(false);
				Map<String,Object> e= new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", null);
                cellValues.add(e);
				cell.setMdDataDomain(false);
				// Float-first cells only lose members of the listed dimensions; all other cells
				// lose every member and their "ext" entry.
				if (points.contains(point)) {
					List<IDimMember> userObject = cell.getMemberFromUserObject();
					if (null != userObject) {
						Iterator<IDimMember> iterator = userObject.iterator();
						while (iterator.hasNext()) {
							IDimMember dimMember = iterator.next();
							if (floatnumber.contains(dimMember.getDimension().getNumber())) {
								iterator.remove();
							}
						}
					}
				} else {
					cell.clearMembersOfUserObject();
					if(cell.getUserObject().containsKey("ext")){
						cell.removeUserObject("ext");
					}
				}

			}

		}
		return cellValues;
	}
	/**
	 * Changes the sheet model first, then shifts the area ranges and refreshes the client to
	 * match.
	 */
	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
		SpreadDataModel.adjustSheet(excuteinfo, this.sm);
		this.adjustPositonInfo(excuteinfo);
	}

	/**调整模型上的区域坐标，以及js层的markSpecialsCell
	 * @param excuteinfo
	 */
	@SuppressWarnings("rawtypes")
	private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
		 // Reuses the match list stored under this key, for example by insertRank; if none is
		 // stored, it builds one, and building it also stores it.
		 @SuppressWarnings("unchecked")
		List<MatchBaseInfo> matchbaseinfos=(List<MatchBaseInfo>)ThreadCache.get(MATCHEXTWITHROWCOL, ()->matchBasePositonWithOperationdata(false,excuteinfo));
	   // Highlights are switched off while the old ranges still apply, so the client marks are
	   // cleared at the old cells.
	   matchbaseinfos.forEach(matchbaseinfo ->{
		   PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
		   if(currentPositinfo==null||viewHandle ==null||viewHandle.getView()==null) {
			 return; 
		   }
			// position 移除高亮区域
			MarkSpecialCell.markSpecialCells(currentPositinfo,false, viewHandle.getView(),viewHandle.getSpreadKey());
	   });
	   for (PositionInfo posInfo : this.sm.getAreaManager().getPostionInfoSet()) {
	   		    if(posInfo.getExtendInfo()!=null&&viewHandle !=null&&viewHandle.getView()!=null) {
						// position 移除高亮区域
	   			MarkSpecialCell.markSpecialCells(posInfo,false, viewHandle.getView(),viewHandle.getSpreadKey());
	   		    }
			}
		// The client receives the row and column change before the ranges are shifted.
		returndatatoView(excuteinfo);
		// Deletions shift ranges by -1 per index and insertions by +1.
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL
				|| excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW;

		// Each single index shifts every registered position by one.
		excuteinfo.getOperationdata().forEach(dealdata ->{
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(),
					deleteOrAdd ? -1 : 1);
			adjust.setCheck(excuteinfo.isCheck());
			this.sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
		});
		// A batch shifts by its size; for example, a batch of 4 inserted rows moves later ranges
		// by +4.
		excuteinfo.getBatchOperationData().forEach(dealdata ->{
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(),
					dealdata.getSize()*(deleteOrAdd ? -1 : 1));
			adjust.setCheck(excuteinfo.isCheck());
			this.sm.getAreaManager().getPostionInfoSet().forEach(pos -> pos.adjustRange(adjust));
		});
		 // Highlights are switched back on after the shift, so they follow the new ranges.
		 matchbaseinfos.forEach(matchbaseinfo ->{
			   PositionInfo currentPositinfo = matchbaseinfo.getPositioninfo();
			   if(currentPositinfo==null||viewHandle ==null||viewHandle.getView()==null) {
				 return; 
			   }
				// position 打开高亮显示
				MarkSpecialCell.markSpecialCells(currentPositinfo,true, viewHandle.getView(),viewHandle.getSpreadKey());
		   });
		   for (PositionInfo posInfo : this.sm.getAreaManager().getPostionInfoSet()) {
		   		    if(posInfo.getExtendInfo()!=null&&viewHandle !=null&&viewHandle.getView()!=null) {
								// position 打开高亮显示
							MarkSpecialCell.markSpecialCells(posInfo,true, viewHandle.getView(),viewHandle.getSpreadKey());
		   		    }
				}
		   // 将选中区域的后台公式，更新成前台公式
		updateFrontFormulaToData();
	}

	/**
	 * 将选中区域的后台公式，更新成前台公式
	 */
	private void updateFrontFormulaToData() {
		// Asks the client for the formulas of sheet 0 (option "all"), with the reply routed to
		// invokeAction and updateFormula.
		if (viewHandle == null || viewHandle.getView() == null) {
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), params);
	}
	/**
	 * Sends the row and column operation to the client only when a view is attached.
	 */
	private void returndatatoView( AskExcuteInfo excuteinfo) {
		if(viewHandle ==null||viewHandle.getView()==null) {
			 return; 
		   }
		SpreadBasePlugin.updateRowAndCol2View(viewHandle.getViewProxy(), viewHandle.getSpreadKey(), excuteinfo);
	}
	/**
	 * The matching overload removes the indices it matches from the list it receives; here it gets
	 * the list produced by a serialize and deserialize round trip of the operation data, not the
	 * operation data list itself.
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
		@SuppressWarnings("unchecked")
		List<Integer> operationdata = (List<Integer>) ObjectSerialUtil
				.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(direct, operationdata);
	}
	/**
	 * Assigns each index to the first position, in set order, whose row span contains it, removing
	 * it from the input list; the indices left over go into a final entry with no position.
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
		List<MatchBaseInfo> matchbaseinfos=new ArrayList<>();
		   this.sm.getAreaManager().getPostionInfoSet().forEach(position ->{
			   MatchBaseInfo matchbaseinfo=new MatchBaseInfo(position, null, new ArrayList<>());
			   RangeModel rangemodel=SpreadAreaUtil.getRangModel(position.getAreaRange());
			   Iterator<Integer> dataiterator=operationdata.iterator();
			   while(dataiterator.hasNext()) {
				   Integer data =dataiterator.next();
				   if(data.intValue()>=rangemodel.getY_start()&&data.intValue()<=rangemodel.getY_end()) {
					   matchbaseinfo.getRowOrcols().add(data);
					   dataiterator.remove();
				   }
				   // An area that spans a single row is flagged; the flag is set inside the loop,
				   // so only when there are indices left to examine.
				   if(rangemodel.getY_start()==rangemodel.getY_end()) {
					   matchbaseinfo.setOnlyOneRowCol(true);
				   }
			   }
			   if(matchbaseinfo.getRowOrcols().size()>0) {
				   matchbaseinfos.add(matchbaseinfo);
			   }
		   });
		   matchbaseinfos.add(new MatchBaseInfo(null,null,operationdata));
		   // Stores the result so that adjustPositonInfo picks it up instead of building its own.
		   ThreadCache.put(MATCHEXTWITHROWCOL, matchbaseinfos);
		   return matchbaseinfos;
	}
	/**
	 * Inserts rows (or columns) so that num data rows fit the area at range, applies the change,
	 * and returns the adjusted count.
	 */
	public  Integer insertRank(int start2insert, int num, String range, boolean isCol) {
		List<Integer> insertdata = new ArrayList<>();
		boolean ischeck = true;
		if (StringUtils.isNotEmpty(range)) {
			int beginindex=isCol?ExcelUtils.pos2X(range.split(":")[0]):ExcelUtils.pos2Y(range.split(":")[0]);
			int endindex=isCol?ExcelUtils.pos2X(range.split(":")[1]):ExcelUtils.pos2Y(range.split(":")[1]);
			// When the area ends at or after the insert point, the rows it already has are taken
			// off; for example, begin 4, end 5 and num 3 give 3-(5-4) = 2, and begin = end gives
			// num unchanged.
			num= endindex<start2insert?num:(num-(endindex-beginindex));
			// When inserting on the area's first or last row, a one-row match is precomputed and
			// cached, and range checking is turned off; an insert on the first row is moved one
			// row down.
			if (start2insert == beginindex || start2insert == endindex) {
				List<Integer> tem=new ArrayList<>();
				tem.add(Integer.valueOf(start2insert));
				if (start2insert == beginindex) {
					start2insert++;
				}
				AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
						: new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
				ThreadCache.put(MATCHEXTWITHROWCOL, matchBasePositonWithOperationdata(isCol, excuteinfo));
				ischeck = false;
			
			}
		}
		// A count of zero or less leaves the insert list empty, so only the range and view steps
		// run.
		if (num > 0) {
			for (int i = 0; i < num; i++) {
				insertdata.add(Integer.valueOf(start2insert));
			}
		}
		AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
				: new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCheck(ischeck);
		excuteinfo.setCon(true);
		// Moves a single insert that lands on the range's first row down by one.
		if(StringUtils.isNotEmpty(range)) {
			   adjustInsertIndex(excuteinfo, range); 
		}
		
		// Several inserts are sent as one batch at the first index; for example, [5,5,5] becomes
		// one batch at 5 of size 3, and the single-index list is emptied.
		if (excuteinfo.getOperationdata().size() > 1) {
			AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
			batch.addBatchOperationInfo(
					excuteinfo.getOperationdata().get(0),
					excuteinfo.getOperationdata().size());
			excuteinfo.getOperationdata().clear();
			excuteinfo.setBatchOperateData(batch);
		}
		SpreadDataModel.adjustSheet(excuteinfo,sm);
		this.adjustPositonInfo(excuteinfo);
		// Runs only for a single non-batched insert, and then blanks the area's last row on the
		// client.
		if(excuteinfo.getOperationdata().size()>0) {
			RangeModel rangeModel=new RangeModel(positionInfo.getAreaRange());
			 if(viewHandle ==null||viewHandle.getViewProxy()==null) {
				 return num;
			 }
			 List<Map<String,Object>> cellValues=new ArrayList<>(rangeModel.getX_start()+rangeModel.getColSize().intValue());
			 for (int i = rangeModel.getX_start(); i < rangeModel.getX_start()+rangeModel.getColSize().intValue(); i++) {
				 Map<String,Object> e= new HashMap<>(3);
					e.put("r", rangeModel.getY_end());
					e.put("c", i);
					e.put("v", null);
					cellValues.add(e);
			}
			 viewHandle.invokeUpdataValueMethod(cellValues);
		}
		return num;
	}
	/*比较是否需要改变开始位置
	 */
	private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		if(RowColExcuteEnum.DELETECOL==excuteinfo.getMethod()||RowColExcuteEnum.DELETEROW==excuteinfo.getMethod()) {
			return;
		}
		String startPoint=range.split(":")[0];
		int start=RowColExcuteEnum.INSERTCOL==excuteinfo.getMethod()?ExcelUtils.pos2X(startPoint):ExcelUtils.pos2Y(startPoint);
		if(excuteinfo.getOperationdata().size()==1&& excuteinfo.getOperationdata().get(0).intValue()==start) {
			excuteinfo.getOperationdata().clear();
			excuteinfo.getOperationdata().add(Integer.valueOf(start+1));
		}
	}
	/**
	 * Sorts result rows in place by a chain of sort settings; float dimensions sort by their
	 * display text, and other fields sort by value.
	 */
	public  static class ExtSorter {

		/**
		 * 排序配置项
		 */
		protected List<SortSetting> sortSettings;

		/**
		 * 所有的行数据
		 */
		protected List<EDRow> rows;
		/**
		 * 模型区域
		 */
		protected PositionInfo posInfo;

		protected long modelId;
		
		/**
		 * Holds the display index of the last float dimension that was sorted on.
		 */
		Integer sortByer;
		
		/**
		 * Member number-to-name maps, filled for each float dimension that sorts on names.
		 */
		Map<String, Map<String, String>> dim_Num2Names = new HashMap<String, Map<String, String>>(16);
		
		/**
		 * Float dimensions with a fixed member are left out of both this list and the display map
		 * below.
		 */
		List<String>  floatAllDim = new ArrayList<>(16);
		
		Map<String,Integer>  floatDim2Displays = new HashMap<>(16);

		/**
		 * The modelNum parameter is stored as the model id used for member-name lookups.
		 */
		public ExtSorter(List<SortSetting> dims, List<EDRow> rows, long modelNum,PositionInfo posInfo) {
			this.sortSettings = dims;
			this.rows = rows;
			this.posInfo = posInfo;
			this.modelId = modelNum;
			for (FloatDimInfo floatDimInfo : posInfo.getExtendInfo().getFloatdims()) {
				if(floatDimInfo.isFixMember()) {
					continue;
				}
				floatAllDim.add(floatDimInfo.getDimension().getNumber());
				floatDim2Displays.put(floatDimInfo.getDimension().getNumber(),
						floatDimInfo.getFloatMemDisplayPattern().getIndex());
			}
		}

		/**
		 * With no settings the row order stays as queried; otherwise the first setting is the main
		 * key and each later one breaks ties.
		 */
		public  void sortByStream() {
			if (this.sortSettings.isEmpty()) {
				return;
			}
			if (this.sortSettings.size() > 0) {
				Comparator<EDRow> rowComparator = null;
				// 使用拼音码比较字符串
				PinYinComparator pyComparator = new PinYinComparator();
				for (SortSetting sort : sortSettings) {
					// A float dimension compares by display text: the member name, unless its
					// pattern is NUMBER, in which case the raw number is used; text is ordered by
					// pinyin and negated for descending order.
					if (floatDim2Displays.containsKey(sort.getDimNum())) {
						
						sortByer = floatDim2Displays.get(sort.getDimNum());
						// 每个排序项使用自己的显示方式
						Integer displayIndex = sortByer;
						if (sortByer != FloatMemDisplayPattern.NUMBER.getIndex()	&& sort.getDimNum() != null) {
							// The name map is loaded only when the dimension displays names,
							// because the number pattern compares raw values.
							dim_Num2Names.put(sort.getDimNum(), MemberReader.getMemberNumber2NameMap(modelId,sort.getDimNum()));
						}
						Function<EDRow, String> function = s -> {
							return displayIndex != FloatMemDisplayPattern.NUMBER.getIndex() ? dim_Num2Names.get(sort.getDimNum())
									.get(s.getOriginalValue(sort.getDimNum())) : s.getOriginalValue(sort.getDimNum())
											+ "";
						};
						Comparator<String> keyComparator = (m1, m2) -> {
							return sort.getSortder() == SortType.ASC.getIndex() ? pyComparator.compare(m1, m2)
									: -pyComparator.compare(m1, m2);
						};
						rowComparator = (rowComparator != null) ? rowComparator.thenComparing(function, keyComparator)
								: Comparator.comparing(function, keyComparator);
					} else {
						// Other fields compare as Variant values; null values, and values equal to
						// zero, both count as zero.
						Function<EDRow, Variant> function = s -> {
							Object value = s.getOriginalValue(sort.getDimNum());
							if (value == null) {
								return Variant.zeroVariant;
							}
							if (Variant.zeroVariant.equals(new Variant(value))) {
								return Variant.zeroVariant;
							}
							return new Variant(value);
						};
						Comparator<Variant> dataComparator = (o1, o2) -> sort.getSortder() == SortType.ASC.getIndex()
								? o1.compareTo(o2)
								: -o1.compareTo(o2);
						// Ascending order uses the value comparator; any other order uses the
						// reverse natural order.
						Comparator<Variant> keyComparator = sort.getSortder() == SortType.ASC.getIndex() ? (o1, o2) -> {
							return dataComparator.compare(o1, o2);
						} : Comparator.reverseOrder();
						if (rowComparator != null) {
							rowComparator = rowComparator.thenComparing(function, keyComparator);
						} else {
							rowComparator = Comparator.comparing(function, keyComparator);
						}
					}
				}
				// List.sort is stable, so rows with equal keys keep their query order.
				rows.sort(rowComparator);
			}

		}
	}

	/**
	 * 外部报告选择粘贴时，区域内浮动成员的合法性验证
	 * @param modelId
	 * @param spread
	 * @param mulevt
	 */
	public static List<LinkedHashMap<String,Object>> pasteExtFloatMember(long modelId,SpreadManager spread,NotifyEvent mulevt) {
		// Takes the area from the first pasted cell; returns null when every pasted value is null
		// or the area has no extend info.
		SpreadPostDataInfo data=(SpreadPostDataInfo)mulevt.getParam();
		LinkedHashMap<String,Object> first = data.getValues().get(0);
		Integer pasterow = (Integer) first.get("r");
		Integer pastecol = (Integer) first.get("c");
		boolean hasvalue=false;
		for (LinkedHashMap<String, Object> map : data.getValues()) {
			if(map.get("v")!=null) {
				hasvalue=true;
				break;
			}
		}
            if(!hasvalue) {
            	return null;
            }
		PositionInfo posInfo = spread.getInAreaPositionByXY(pasterow,pastecol);
		if(posInfo.getExtendInfo()==null) {
			return null;
		}
		 List<LinkedHashMap<String,Object>> values = new ArrayList<>(16);
		 List<LinkedHashMap<String,Object>> clearvalues = new ArrayList<>(16);
		
		for (LinkedHashMap<String, Object> map : data.getValues()) {
           // Each pasted cell is checked against the member scope of the float dimension that
           // heads its column; cells in columns with no scope pass unchecked.
           QFilter qFilter = new QFilter("model", "=",modelId);
           Integer r = (Integer) map.get("r");
           Integer c = (Integer) map.get("c");
           String col_headDim = spread.getExtHeadCol(r, c);
           List<DynaMembScopeInfo> scopeInfos = posInfo.getExtendInfo().getFloatMemberScope(col_headDim);
			if (scopeInfos != null && !scopeInfos.isEmpty()) {
				Set<String>  numbers= new HashSet<>();
				for (DynaMembScopeInfo scinfo : scopeInfos) {
					MembRangeItem membRangeItem = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(),
							((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(), scinfo.isCustom(),
							modelId);
					// Gathers the numbers of every member that the scope's range items match.
					membRangeItem.matchItems(m->numbers.add(m.number));
				}
				Set<String>  name_nums= new HashSet<>(16);
				if(posInfo.getExtendInfo().getFloatMemberDisplay(col_headDim)==FloatMemDisplayPattern.NAME) {
					// For a name display, the accepted set becomes member names; the query result
					// is cached in ThreadCache under the dimension number plus the model id.
					name_nums=(Set<String>) ThreadCache.get(col_headDim+modelId,() ->
					{
						DynamicObjectCollection rangeDoc = QueryServiceHelper.query(
								DimEntityNumEnum.getEntieyNumByNumber(col_headDim), "number,name",
								new QFilter[] { qFilter.and(new QFilter("number", "in", numbers)) });
						return  rangeDoc.stream().map(d->d.getString("name")).collect(Collectors.toSet());
					});
				}else if(posInfo.getExtendInfo().getFloatMemberDisplay(col_headDim)==FloatMemDisplayPattern.NAMEANDNUMBER) {
					// For a name-and-number display, the accepted entries take the form
					// number|name.
					name_nums=(Set<String>) ThreadCache.get(col_headDim+modelId,() ->
					{
						DynamicObjectCollection rangeDoc = QueryServiceHelper.query(
								DimEntityNumEnum.getEntieyNumByNumber(col_headDim), "number,name",
								new QFilter[] { qFilter.and(new QFilter("number", "in", numbers)) });
						return  rangeDoc.stream().map(d->d.getString("number")+"|"+d.getString("name")).collect(Collectors.toSet());
					});
				}
				
				// A value passes if it is an in-scope member number or the matching display text;
				// a rejected cell gets a null value and goes into the returned list.
				if (numbers.contains(map.get("v"))||name_nums.contains(map.get("v"))) {
					values.add(map);
				} else {
					map.put("v", null);
					clearvalues.add(map);
				}

			} else {
				values.add(map);
			}
		}
		// The event's own value list is replaced, so only accepted cells remain in the paste.
		data.getValues().clear();
		data.getValues().addAll(values);
		return clearvalues;
	}
	/**
	 * Returns the override set through setFloatDisplayPattern, or null when none is set.
	 */
	public FloatMemDisplayPattern getFloatDisplayPattern() {
		return floatDisplayPattern;
	}
	/**
	 * Setting a pattern applies it to every float dimension when rows are next written; null
	 * restores the per-dimension patterns.
	 */
	public void setFloatDisplayPattern(FloatMemDisplayPattern floatDisplayPattern) {
		this.floatDisplayPattern = floatDisplayPattern;
	}
}
