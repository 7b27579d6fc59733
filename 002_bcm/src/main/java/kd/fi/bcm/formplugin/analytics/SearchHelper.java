/*
 * Utility methods for a spreadsheet-based analysis page. They build margin styles, keep serialized
 * objects in the form's page cache, and assemble range and style maps that are handed to
 * SpreadClientInvoker to lock, restyle, indent, border, resize, merge and rewrite cells, while
 * keeping a server-side Sheet in step with those client calls. Another group queries dimension,
 * account, entity and period data for a model to add missing dimensions, map organizations to
 * currencies, and find accounts and organizations not in effect for given years and periods.
 * Expand and collapse state is shared through cell user objects: openCount, openParent, cellFlag,
 * mergeCount and ti. All methods are static and hold no state, so callers pass the view, spread
 * key and sheet on each call.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ClearCellsStyleMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.LockCellMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.UpdataValueMethod;

/**
 * 深度分析工具类
 */
public class SearchHelper {
	
	/**
	 * Gives a 10px left margin and zero on the other sides; getStyleForData and
	 * getStyleForQueryPanel below build the same shape with all four margins zero. Each call
	 * returns a new Style instance.
	 */
	public static Style getStyle() {
		Style sl = new Style();
		Margin mg = new Margin();
        mg.setTop("0");
        mg.setBottom("0");
        mg.setRight("0");
        mg.setLeft("10px");
        sl.setMargin(mg);
        return sl;
	}

	public static Style getStyleForData() {
		Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
		return sl;
	}

	public static Style getStyleForQueryPanel() {
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("0");
		margin.setBottom("0");
		margin.setRight("0");
		margin.setLeft("0");
		style.setMargin(margin);
		return style;
	}

 	/**
 	 * 从页面缓存中获取对应的对象数据
 	 * @param curview
 	 * @param cacheKey
 	 * @return
 	 */
 	public static Object getObjectCache(IFormView curview, String cacheKey) {
 		// The page cache is fetched twice, once for the null check and once for the read; a view
 		// without a page cache yields null just as a missing key does.
 		if (getCache(curview) == null){
 			return null;
 		}
 		String cac = getCache(curview).get(cacheKey);
 		if(cac!=null){
 			// Values sit in the page cache as strings produced by
 			// ObjectSerialUtil.toByteSerialized in setObjectCache, so anything read here must have
 			// been written through that method.
 			return ObjectSerialUtil.deSerializedBytes(cac);
 		}else{
 			return null;
 		}
 	}
 	/**
 	 * 设置不可序列化对象到页面缓存
 	 * @param curview
 	 * @param cacheKey
 	 * @param obj
 	 */
 	public static void setObjectCache(IFormView curview, String cacheKey,Object obj) {
 		// With no page cache the object is dropped without an error.
 		if (getCache(curview) == null){
 			return;
 		}
 		// The object is turned into a string so it fits the string-valued page cache;
 		// getObjectCache reverses this. Writing to an existing key replaces the old value.
 		getCache(curview).put(cacheKey, ObjectSerialUtil.toByteSerialized(obj));
 	}
 	
 	public static void removeObjectCache(IFormView curview, String cacheKey) {
 		// Same null guard as the getter and setter, so all three can be called on views without a
 		// page cache.
 		if (getCache(curview) == null){
 			return;
 		}
 		getCache(curview).remove(cacheKey);
 	}
 	
	private static IPageCache getCache(IFormView curview){
        // All cache helpers go through this accessor, so a null view throws NullPointerException
        // here.
        return curview.getPageCache();
    }

	/**
	 * 动态对象排序比较器
	 * @param orderName
	 * @return
	 */
	public static Comparator<DynamicObject> getCompareMethod(final String orderName){
		return new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject obj1,DynamicObject obj2){
				// Orders ascending by the integer field named orderName: a row with 3 sorts before
				// one with 5. Equal values return 0, so a stable sort such as List.sort keeps
				// their prior order.
				if(obj1.getInt(orderName) > obj2.getInt(orderName)){
					return 1;
				}else if(obj1.getInt(orderName) == obj2.getInt(orderName)){
					return 0;
				}else{
					return -1;
				}
			}
		};
	}
    
	/**
	 * 如果添加了新维度，则重新处理维度集合
	 * @param pageDimList 页面维度集合
	 * @param rowDimList 行维度集合
	 * @param colDimList 列维度集合
	 * @param modelId 模型ID
	 */
	public static void dealNewDim(DynamicObjectCollection pageDimList,DynamicObjectCollection rowDimList,DynamicObjectCollection colDimList,long modelId){
		
		// Only dimensions of the given model are read; sorting by number descending fixes the
		// order in which missing dimensions are appended below.
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber,name,issysdimension", new QFilter[]{qFilter},
                "number desc");
		
		// New rows are added only when the model has more dimensions than the three lists hold
		// together. Example: 9 model dimensions against 3 page, 2 row and 3 column rows gives 9 >
		// 8, so every dimension not found in any list is appended. If the counts are equal,
		// nothing is added.
		if(col.size()>pageDimList.size()+rowDimList.size()+colDimList.size()){//维度数量变化
			for(DynamicObject obj : col){
				// Each list stores its dimension reference under a different field, dimid,
				// rowdimid or columndimid, and matching is by dimension number.
				if(checkDimIsInclude(pageDimList,obj,"dimid") 
						|| checkDimIsInclude(rowDimList,obj,"rowdimid") 
						|| checkDimIsInclude(colDimList,obj,"columndimid")){
					continue;
				}
				// Read before addNew so the new row follows the current last page row; pageDimList
				// must not be empty here or get(-1) fails.
				DynamicObject lastPageDim = pageDimList.get(pageDimList.size()-1);
				DynamicObject tempPageDim = pageDimList.addNew();
				
				String dimNumber = obj.getString("number");
				// User-defined dimensions get a default member looked up by the dimension's
				// shortnumber with None appended, in that dimension's member entity; other
				// dimensions get an empty member value.
				if(DimensionUtil.isUserDefinedDim(dimNumber)){
					String entity = DimensionUtil.getDimMembEntityNumByDimNum(dimNumber);
					long dimMemberId = DimensionUtil.getIdByNum(entity, modelId, obj.getString("shortnumber") + "None");
					tempPageDim.set("menberid", dimMemberId);
				}else{
					tempPageDim.set("menberid", "");
				}
				
				// The order index is the orderindex_id of the current last row plus one; a second
				// missing dimension reads the row added in the previous pass.
				tempPageDim.set("orderindex", lastPageDim.getInt("orderindex_id")+1);
				// The whole queried dimension row is stored as the reference, which
				// checkDimIsInclude later reads through dimid.
				tempPageDim.set("dimid", obj);
			}
		}
	}
	
	/**
	 * 判断集合中是否包含某个动态对象
	 * @param pageDimList
	 * @param obj
	 * @param dimId
	 * @return
	 */
	private static boolean checkDimIsInclude(DynamicObjectCollection pageDimList,DynamicObject obj,String dimId){
		boolean result = false;
		// Linear scan that stops at the first row whose referenced dimension has the same number
		// as obj; every row must have the dimId field filled, since a null reference fails on
		// getString.
		for(Object tempDim : pageDimList){
			DynamicObject dim = ((DynamicObject)tempDim).getDynamicObject(dimId);
			String number = dim.getString("number");
			if(obj.getString("number").equals(number)){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * 锁住或解锁单元格
	 * @param view
	 * @param spreadKey spread控件标识
	 * @param isLock
	 * @param r
	 * @param c
	 * @param rc
	 * @param cc
	 */
	public static void lockOrUnlockCell(IClientViewProxy view,String spreadKey,boolean isLock,int r,int c,int rc,int cc){
		// A single range is sent: start row r and column c, spanning rc rows and cc columns, keyed
		// by the LockCellMethod keys.
		List<Map<String,Object>> cells = new ArrayList<>(10);
		Map<String,Object> cel = new HashMap<>(16);
		cel.put(LockCellMethod.R.k(), r);
		cel.put(LockCellMethod.C.k(), c);
		cel.put(LockCellMethod.RC.k(), rc);
		cel.put(LockCellMethod.CC.k(), cc);
		cells.add(cel);
			
		// The same range map serves both directions; only the invoker method differs.
		if(isLock){
			SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
		}else{
			SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, cells);
		}
	}
	
	/**
	 * 更新选择器单元格的值，把+号改为-号
	 * @param rowNumber 单元格所在行
	 * @param colNumber 单元格所在列
	 * @param cell
	 */
	public static void updateSelectCellValues(int rowNumber,int colNumber,Cell cell,List<Map<String,Object>> cellValues){
		// Swaps a half-width plus followed by two spaces for a minus with two spaces, marking the
		// selector cell as expanded; packUpRowOrCol performs the reverse. The server Cell is
		// changed at once, but the client update is only appended to cellValues, leaving the
		// caller to send the batch.
		String newCellValue = cell.getValue().toString().replace("+  ","-  ");
		cell.setValue(newCellValue);
		cellValues.add(packedUpdateCellMap(rowNumber,colNumber,newCellValue));
	}
	
	/**
	 * 更新选择器单元格的值，把全角＋号改为全角－号
	 * @param rowNumber 单元格所在行
	 * @param colNumber 单元格所在列
	 * @param cell
	 */
	public static void updateSelectCellValue(int rowNumber,int colNumber,Cell cell,List<Map<String,Object>> cellValues){
		// Full-width variant with a single space after the sign; the spacing must match the cell
		// text exactly or replace changes nothing.
		String newCellValue = cell.getValue().toString().replace("＋ ","－ ");
		cell.setValue(newCellValue);
		cellValues.add(packedUpdateCellMap(rowNumber,colNumber,newCellValue));
	}
	
	/**
	 * 封装更新单元格时需要用到的map对象
	 * @param r
	 * @param c
	 * @param value
	 * @return
	 */
	private static Map<String,Object> packedUpdateCellMap(int r,int c,Object value){
		// Builds the row, column and value triple read by invokeUpdataValueMethod; a null value,
		// as clearSheet passes, is stored as is.
		Map<String,Object> valMap = new HashMap<>(16);
		valMap.put(UpdataValueMethod.R.k(), r);
		valMap.put(UpdataValueMethod.C.k(), c);
		valMap.put(UpdataValueMethod.V.k(), value);
		return valMap;
	}
	
	/**
	 * 刷新背景色
	 * @param view
	 * @param spreadKey
	 * @param r
	 * @param c
	 * @param rc
	 * @param cc
	 * @param color
	 * @param isCenter true，居中对齐
	 */
	public static void setCellBackColor(IClientViewProxy view,String spreadKey,
			                            int r, int c, int rc, int cc,String color,boolean isCenter) {
		// The range uses the same r, c, rc, cc layout as every style helper here.
		List<Map<String, Object>> rangeList = new ArrayList<>(10);
		Map<String, Object> rangeMap = new HashMap<>(16);
		rangeMap.put(SetCellStyleMethod.R.k(), r);
		rangeMap.put(SetCellStyleMethod.C.k(), c);
		rangeMap.put(SetCellStyleMethod.RC.k(), rc);
		rangeMap.put(SetCellStyleMethod.CC.k(), cc);
		rangeList.add(rangeMap);
		
		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SetCellStyleMethod.BACKCOLOR.k(),  color);
	    // A horizontal alignment entry is only sent when isCenter is true; the DIRECTIONALIGN
	    // entry with 1 is sent in both cases.
	    if(isCenter){
	    	styleMap.put(SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
	    }
	    styleMap.put(SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
		Map<String, Object> features = new HashMap<>(16);
		features.put(SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SetCellStyleMethod.STYLE.k(), styleMap);
		// Features are wrapped in a one-element list, unlike the six-argument setSpreadBorder,
		// which wraps them in a map under DATA.
		SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
	}
	
	/**
     * 修改数据溯源维度的打开行数
     * @param sheet sheet对象
     * @param cell 需要修改打开行的单元格
     * @param newOpenCount 新的打开行数
     * @param isAdd true 新的打开行数 = 原打开的行数 + 新打开的行数
     *              false 如果原打开的行数大于新的打开行，即删除了一部分打开行数时，
     *              新的打开行数 = 原打开的行数 - 新打开的行数
     * @param beginRow 开始刷新打开行的游标
     * @param endRow 结束刷新打开行的游标
     * @param beginCol 以某一行为开始，开始刷新这一行打开行的多个列游标
     * @param endCol 结束刷新打开行的多个列游标
     */
	public static void updateParenOpenRowCount(Sheet sheet,Cell cell,int newOpenCount,
			boolean isAdd,int beginRow, int endRow,int beginCol,int endCol){
		
		// Cells are linked by user objects: a child's openParent holds the cellFlag of the cell
		// that opened it, and openCount holds how many rows or columns a cell has opened.
		String openParent = (String) cell.getUserObject("openParent");//上父
		if(openParent != null){
			// Bounds are half-open, so endRow and endCol themselves are not searched. Every cell
			// in the window whose cellFlag matches is updated, so duplicate flags would each be
			// changed.
			for(int i=beginRow;i<endRow;i++){
				for(int j=beginCol;j<endCol;j++){
					Cell tempCell = sheet.getCell(i, j);
					if(openParent.equals(tempCell.getUserObject("cellFlag"))){
						//如果存在父单元格有打开行，递归当前单元格，并不递归当前单元格的后代
						if(tempCell.getUserObject("openParent") != null){
							updateSingleParentOpenRowCount(newOpenCount,tempCell,isAdd);
							updateDataTraceParenOpenRowCount(sheet,tempCell,newOpenCount,isAdd
									,beginRow, endRow,beginCol,endCol);
						}else{//如果父节点不打开，则只更新父节点的，并不递归
							updateSingleParentOpenRowCount(newOpenCount,tempCell,isAdd);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 把其它打开了的维度的打开行数更新到数据溯源维度中(向上递归)
	 * @param sheet sheet对象
	 * @param cell 需要修改打开行的单元格
	 * @param newOpenCount 新打开的行数
	 * @param isAdd true 新的打开行数 = 原打开的行数 + 新打开的行数
	 *              false 如果原打开的行数大于新的打开行，即删除了一部分打开行数时，
	 *              新的打开行数 = 原打开的行数 - 新打开的行数
	 * @param beginRow 开始刷新打开行的游标
	 * @param endRow 结束刷新打开行的游标
	 * @param beginCol 以某一行为开始，开始刷新这一行打开行的多个列游标
	 * @param endCol 结束刷新打开行的多个列游标
	 */
	public static void updateDataTraceParenOpenRowCount(Sheet sheet,Cell cell,int newOpenCount,
			boolean isAdd,int beginRow, int endRow,int beginCol,int endCol){
		
		// Same upward walk as updateParenOpenRowCount, which calls this method as its recursive
		// step; recursion depth equals the number of ancestors linked by openParent.
		String openParent = (String) cell.getUserObject("openParent");//上父
		if(openParent != null){
			for(int i=beginRow;i<endRow;i++){
				for(int j=beginCol;j<endCol;j++){
					Cell tempCell = sheet.getCell(i, j);
					if(openParent.equals(tempCell.getUserObject("cellFlag"))){
						//如果存在父单元格有打开行，递归当前单元格，并不递归当前单元格的后代
						if(tempCell.getUserObject("openParent") != null){
							updateSingleParentOpenRowCount(newOpenCount,tempCell,isAdd);
							updateDataTraceParenOpenRowCount(sheet,tempCell,newOpenCount,isAdd
									,beginRow, endRow,beginCol,endCol);
						}else{//如果父节点不打开，则只更新父节点的，并不递归
							updateSingleParentOpenRowCount(newOpenCount,tempCell,isAdd);
						}
					}
				}
			}
		}
	}
	
	/**
	 * 更新单个父维度的打开行数
	 * @param newOpenCount
	 * @param tempCell
	 * @param isAdd
	 */
	private static void updateSingleParentOpenRowCount(int newOpenCount,Cell tempCell,boolean isAdd){
		// A cell with no openCount starts from 0, so subtracting 3 from it leaves -3; nothing
		// clamps the result.
		int oldOpenRowCount = 0;
		if(tempCell.getUserObject("openCount") != null){
			oldOpenRowCount = (Integer) tempCell.getUserObject("openCount");
		}
		if(isAdd){
			tempCell.setUserObject("openCount", oldOpenRowCount + newOpenCount);
		}else{
			tempCell.setUserObject("openCount", oldOpenRowCount - newOpenCount);
		}
	}

    /**
     * 收起行或列
     * rowNumber 单元格所在行,colNumber 单元格所在列,sheet sheet,cell 收起的单元格,isH 为true时收起列，否则收起行
     * 如果当前单元格存在打开的行或列，则把打开的行数或列数都收起，并还原单元格的展开符号
     * @return 收起的行数或列数
     */
    public static int packUpRowOrCol(IClientViewProxy view,String spreadKey,int rowNumber,int colNumber,
    		Sheet sheet,Cell cell,boolean isH,boolean isCN){
    	// A cell with no openCount returns 0 without touching the sheet or client; a cell with
    	// openCount 0 still has its sign symbol reset below.
    	if(cell.getUserObject("openCount") != null){//如果存在打开的行或列，把这些都收起
    		int openCount = (Integer) cell.getUserObject("openCount");
    		// Opened rows or columns start right after the clicked cell, hence the offset of 1.
    		int jumpCount = 1;//如果开始列或行从0开始是，应该为0，否则为1
    		if(openCount > 0){
    			LinkedHashMap<String,Object> map = new LinkedHashMap<>(16);
        		map.put("status",true);	
        		List<Integer> delNumberList = new ArrayList<>(10);
        		List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>();
        		// Each delete shifts later columns left, so deleting the same index openCount
        		// times removes the whole block. Example: colNumber 4 and openCount 3 deletes
        		// column 5 three times, and the client receives the list 5, 5, 5.
        		if(isH){
        			for(int i=0;i<openCount;i++){
        				delNumberList.add(colNumber + jumpCount);
					    sheet.delColumn(colNumber + jumpCount);
					}
        			map.put("data",delNumberList);
	    			SpreadClientInvoker.invokeDelCol(view, spreadKey,map);
        		}else{
        			// Rows go to the client as one range, index rowNumber + 1 with count
        			// openCount, while the server Sheet deletes that index repeatedly. Example:
        			// rowNumber 7 and openCount 2 sends index 8, count 2.
        			Map<String, Object> data = new HashMap<String, Object>();
    			    data.put("index",rowNumber + jumpCount);
    			    data.put("count",openCount);
    			    rangeList.add(data);
    			    for(int i=0;i<openCount;i++){
	    			    sheet.delRow(rowNumber + jumpCount);
					}
    			    map.put("data",rangeList);
    			    SpreadClientInvoker.invokeDelRow(view, spreadKey, map);
        		}
    		}
    		List<Map<String,Object>> cellValues = new ArrayList<>(10);
		    // When isCN is true the text is rebuilt from the original value with only the
		    // full-width swap, so the half-width swap made just above is discarded.
		    String newCellValue = cell.getValue().toString().replace("-  ","+  ");
		    if(isCN){
		    	newCellValue = cell.getValue().toString().replace("－ ","＋ ");
		    }
		    // mergeCount moves the client update back to the top-left of a merged block: a row
		    // collapse at row 10 with mergeCount 2 writes the new text at row 8; for columns the
		    // column index is shifted instead.
		    int mergeCount = cell.getUserObject("mergeCount")==null?0:(int)cell.getUserObject("mergeCount");
		    if(isH){
		    	cellValues.add(packedUpdateCellMap(rowNumber,colNumber - mergeCount,newCellValue));
		    }else{
		    	cellValues.add(packedUpdateCellMap(rowNumber - mergeCount,colNumber,newCellValue));
		    }
		    // The server Cell gets the new text at its own position, while the client gets it at
		    // the shifted one.
		    cell.setValue(newCellValue);
		    SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
    		// Returns openCount as stored, which equals the number of rows or columns removed when
    		// positive.
    		return openCount;
    	}
    	return 0;
    }
    
    /**
     * 清除单元格数据
     * @param sheet sheet
     * @param spreadKey spread控件key
     * @param view IClientViewProxy控件
     */
    public static void clearSheet(Sheet sheet,String spreadKey, IClientViewProxy view){
    	// One update entry per cell of the full grid, so a 100 by 20 sheet sends 2000 entries in
    	// one call.
    	List<Map<String,Object>> cellValues = new ArrayList<>(10);
    	for(int i=0;i<sheet.getMaxRowCount();i++){
            for(int j=0;j<sheet.getMaxColumnCount();j++){
            	cellValues.add(packedUpdateCellMap(i,j,null));
            }
        }
    	SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, Lists.newArrayList(cellValues));
    	// Client clearing runs in three calls over the same grid: values to null, background to
    	// white, then styles removed. sheet.clear() runs last so every call above reads the grid
    	// size before the server Sheet is cleared.
    	setCellBackColor(view, spreadKey,0,0,sheet.getMaxRowCount(),sheet.getMaxColumnCount(),"#FFFFFF",false);
    	clearCellsStyle(view, spreadKey,0,0,sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    	sheet.clear();
    }
    
    /**
     * 根据组织或行列信息动态获取币种
     * @param sheet
     * @param orgId 组织id
     * @param modelId 模型ID
     * @return
     */
    public static Map<String,String> getCurrencyByOrg(Sheet sheet,long orgId,long modelId){
    	QFilter numberFilter = new QFilter("model","=",modelId);
    	// orgId 0 means the organizations come from the sheet: row 0 is skipped, since
    	// createColumnIndex reads its header user objects, and every other row adds the id of its
    	// Entity column cell.
    	if(orgId == 0){
    		Set<Long> orgSet = new HashSet<>(16);
	    	for(int i=1;i<sheet.getMaxRowCount();i++){//第1行是空的
				// The column index map is rebuilt for every row; the sheet needs a row 0 cell
				// whose number is Entity, or unboxing the null index fails.
				Cell orgCell = sheet.getCell(i, createColumnIndex(sheet).get("Entity"));
				if(orgCell.getUserObject("id") != null){
					orgSet.add(Long.valueOf(orgCell.getUserObject("id").toString()));
				}
	        }
    		// If no row carries an id, the in filter is given an empty set.
    		numberFilter.and("id", "in", orgSet);
    	}else{
    		numberFilter.and("id", "=", orgId);
    	}
    	DynamicObject[] col = BusinessDataServiceHelper.load("bcm_entitymembertree",
    			"id,number,currency", new QFilter[]{numberFilter});
    	Map<String,String> result = new HashMap<>(col.length);
    	for(DynamicObject obj : col){
    		// The result maps entity member number to currency number; members sharing a number
    		// overwrite each other.
    		result.put(obj.getString("number"), obj.getString("currency.number"));
    	}
    	return result;
    }
    
    /**
     * 返回生成空spread的json串
     * @param maxrow
     * @param maxcol
     * @return
     */
    public static String getEmptyJson(int maxrow,int maxcol){
    	// Row and column counts are written as quoted JSON strings, not numbers: getEmptyJson(30,
    	// 8) yields rowCount "30" and columnCount "8" in a single sheet named sheet1.
    	return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\""+maxrow+"\",\"columnCount\":\""+maxcol+"\"}}}";
    }
    
    /**
     * 在页面缓存中累加或扣减插入数
     * @param curview
     * @param cacheKey
     * @param insertCount
     * @param isAdd
     */
    public static void dealAllInsertCountCache(IFormView curview,String cacheKey,int insertCount,boolean isAdd){
    	// A missing key counts as 0. Example: stored 4 and insertCount 3 give 7 when isAdd is true
    	// and 1 when false; nothing stops the total from going below zero.
    	int oldCount = 0;
    	if(SearchHelper.getObjectCache(curview, cacheKey) != null){
    		oldCount = (Integer) SearchHelper.getObjectCache(curview, cacheKey);
    	}
    	int newInsertCount = oldCount + insertCount;
    	if(!isAdd){//收起列
    		newInsertCount = oldCount - insertCount;
    	}
    	// Stored back as a serialized Integer, so getObjectCache on this key must be cast to
    	// Integer, as done above.
    	SearchHelper.setObjectCache(curview, cacheKey, newInsertCount);
    }
    
    /**
     * 设置缩进
     */
    public static void setIndent(IClientViewProxy viewProxy, String spreadKey, 
            int r, int c, int rc, int cc, int ti) {
        // Only the text indent TI is set on the range; no other style keys are sent.
        Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(SetCellStyleMethod.R.k(), r);
        rangeMap.put(SetCellStyleMethod.C.k(), c);
        rangeMap.put(SetCellStyleMethod.RC.k(), rc);
        rangeMap.put(SetCellStyleMethod.CC.k(), cc);
        List<Map<String, Object>> rangeList = new ArrayList<>(10);
        rangeList.add(rangeMap);
        Map<String, Object> styleMap = new HashMap<>(16);
        styleMap.put(SetCellStyleMethod.TI.k(), ti);

        Map<String, Object> features = new HashMap<>(16);
        features.put(SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(features));
    }
    
    /**
     * 清除样式
     * @param viewProxy
     * @param spreadKey
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    public static void clearCellsStyle(IClientViewProxy viewProxy, String spreadKey, int r, int c, int rc, int cc){
    	// Uses the ClearCellsStyleMethod keys, and the invoker receives the bare list of ranges
    	// rather than a features map.
    	List<Map<String, Object>> cells = new ArrayList<>(10);
		Map<String, Object> rangeMap = new HashMap<>(16);
        rangeMap.put(ClearCellsStyleMethod.R.k(), r);
        rangeMap.put(ClearCellsStyleMethod.C.k(), c);
        rangeMap.put(ClearCellsStyleMethod.RC.k(), rc);
        rangeMap.put(ClearCellsStyleMethod.CC.k(), cc);
        cells.add(rangeMap);
        SpreadClientInvoker.clearCellsStyle(viewProxy, spreadKey, cells);

    }
    
    /**
     * 单元格设置右对齐
     * @param view
     * @param spreadKey
     * @param r
     * @param c
     * @param rc
     * @param cc
     */
    public static void setCellRight(IClientViewProxy view,String spreadKey,int r,int c,int rc,int cc ) {
		List<Map<String, Object>> rangeList = new ArrayList<>(10);
		Map<String, Object> rangeMap = new HashMap<>(16);
		rangeMap.put(SetCellStyleMethod.R.k(), r);
		rangeMap.put(SetCellStyleMethod.C.k(), c);
		rangeMap.put(SetCellStyleMethod.RC.k(), rc);
		rangeMap.put(SetCellStyleMethod.CC.k(), cc);
		rangeList.add(rangeMap);

		Map<String, Object> styleMap = new HashMap<>(16);
		// Horizontal alignment 2 is sent alone; setCellBackColor sends 1 when centering is asked
		// for.
		styleMap.put(SetCellStyleMethod.HORIZONTALALIGN.k(), 2);
		
		Map<String, Object> features = new HashMap<>(16);
		features.put(SetCellStyleMethod.RANGE.k(), rangeList);
		features.put(SetCellStyleMethod.STYLE.k(), styleMap);
		SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
	}
    
    /**
     * 设置单元格缩进
     * @param view
     * @param spreadKey
     * @param clickCell
     * @param cell
     */
 	public static void setCellIndent(IClientViewProxy view,String spreadKey,Cell clickCell,Cell cell){
		// The child indent is the clicked cell's indent plus 2, or 2 when unset: a click on a cell
		// with ti 4 indents the new cell to 6. ti is stored on the Cell so deeper levels keep
		// adding to it.
		int ti = 2;
		if(clickCell.getUserObject("ti") != null){
			ti = (Integer) clickCell.getUserObject("ti") + 2;
		}
		cell.setUserObject("ti", ti);
		// Only the single cell at the Cell's own row and column is styled.
		setIndent(view,spreadKey,cell.getRow(), cell.getCol(),1,1, ti);
	}
 	
 	/**
	 * 拖拽复制单元格，复制单元格的缩进
	 * @param view 视图视口
	 * @param spreadKey spread标识KEY
	 * @param oldCell 被复制入的目标单元格
	 * @param cell 新入的复制单元格   
	 */
	public static void copyCellIndent(IClientViewProxy view,String spreadKey,Cell oldCell,Cell cell) {
		// Unlike setCellIndent, no step is added: the copied cell takes the source indent
		// unchanged, or 0 when the source has none.
		int ti = 0;
		if(oldCell.getUserObject("ti") != null){
			ti = (Integer) oldCell.getUserObject("ti") ;
		}
		cell.setUserObject("ti", ti);
		setIndent(view,spreadKey,cell.getRow(), cell.getCol(),1,1, ti);
	}
	
	/**
	 * 设置行高
	 * @param view
	 * @param spreadKey
	 * @param colSize 从第0行起设置的行数
	 * @param height
	 */
	public static void setRowsHeight(IClientViewProxy view,String spreadKey, int colSize, int height) {

		Map<String, Object> setRowHeight = new HashMap<>(16);
		// Covers rows 0 to colSize - 1; colSize 0 sends an empty index array, and a negative value
		// makes the allocation throw.
		int[] rowIndex = new int[colSize];
		for(int i = 0;i < rowIndex.length;i++){
			rowIndex[i] = i;
		}
		setRowHeight.put("index", rowIndex);
		setRowHeight.put("num", height);
		SpreadClientInvoker.invokeSetRowsHeightMethod(view, spreadKey, setRowHeight);
	}
	
	/**
	 * 设置行高
	 * @param view
	 * @param spreadKey
	 * @param startRow
	 * @param endRow
	 * @param height
	 */
	public static void setRowsHeight(IClientViewProxy view,String spreadKey, int startRow,int endRow, int height) {

		Map<String, Object> setRowHeight = new HashMap<>(16);
		// Both ends are inclusive: startRow 3 and endRow 5 give indexes 3, 4 and 5. An endRow
		// below startRow - 1 gives a negative length and throws.
		int[] rowIndex = new int[endRow-startRow + 1];
		for(int i = 0;i < rowIndex.length;i++){
			rowIndex[i] = startRow + i;
		}
		setRowHeight.put("index", rowIndex);
		setRowHeight.put("num", height);
		SpreadClientInvoker.invokeSetRowsHeightMethod(view, spreadKey, setRowHeight);
	}
	
	
	/**
	 * 设置spread区域的边框，边框颜色#CCCCCC，线型thin
	 * @param view 视图视口
	 * @param spreadKey spread标识KEY
     * @param r 行位置
     * @param c 列位置
     * @param rc 行数
     * @param cc 列数
	 */
	public static void setSpreadBorder(IClientViewProxy view, String spreadKey, int r, int c, int rc, int cc) {
		// The border color and the thin line style are one-element lists inside a BORDER map.
		List<Map<String, Object>> rangeList = new ArrayList<>(10);
		Map<String, Object> range = new HashMap<>(16);
		range.put(SetCellStyleMethod.R.k(), r);
		range.put(SetCellStyleMethod.C.k(), c);
		range.put(SetCellStyleMethod.RC.k(), rc);
		range.put(SetCellStyleMethod.CC.k(), cc);
		rangeList.add(range);
		Map<String, Object> style = new HashMap<>(16);
		ArrayList<Object> borderColor = new ArrayList<>(10);
		borderColor.add("#CCCCCC");
		ArrayList<Object> borderStyle = new ArrayList<>(10);
		borderStyle.add("thin");
		HashMap<Object, Object> bl = new HashMap<>(16);
		bl.put(SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
		bl.put(SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
		style.put(SetCellStyleMethod.BORDER.k(), bl);
		List<Map<String, Object>> dataList = new ArrayList<>(10);
		Map<String, Object> dataMap = new HashMap<>(16);
		dataMap.put(SetCellStyleMethod.RANGE.k(), rangeList);
		dataMap.put(SetCellStyleMethod.STYLE.k(), style);
		dataList.add(dataMap);
		// Here the features go in a list under DATA inside a map, not in a plain list as in the
		// overload that takes a color.
		Map<String, Object> data = new HashMap<>(16);
		data.put(SetCellStyleMethod.DATA.k(), dataList);
		SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, data);
	}
	
	/**
	 * 合并左上角的单元格
	 * @param view 视图视口
	 * @param spreadKey spread标识KEY
	 * @param r 第一个合并单元格的行
     * @param c 第一个合并单元格的列
     * @param rc 连续行数（从上到下）
     * @param cc 连续列数（从左到右）
	 */
    public static void mergeLeftTop(IClientViewProxy view, String spreadKey, int r, int c, int rc, int cc) {
        // Merging goes through SpreadEasyInvoker.setSpan with the same r, c, rc, cc layout; the
        // server Sheet is not changed.
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(view, spreadKey);
        spreadEasyInvoker.setSpan(r, c, rc, cc);
    }
    
    /**
     * 设置整个spread的背景色和字体色
     * @param view
     * @param spreadKey
     * @param backColor
     * @param foreColor
     */
    public static void setSheetBackColor(IClientViewProxy view, String spreadKey, String backColor, String foreColor){
    	List<Map<String, Object>> rangeList = new ArrayList<>(10);
		Map<String, Object> range = new HashMap<>(16);
		// The range starts at row -1 and column -1 with a one by one extent rather than the
		// sheet's real bounds; back and fore color are set in one call.
		range.put(SetCellStyleMethod.R.k(), -1);
		range.put(SetCellStyleMethod.C.k(), -1);
		range.put(SetCellStyleMethod.RC.k(), 1);
		range.put(SetCellStyleMethod.CC.k(), 1);
		rangeList.add(range);
		Map<String, Object> style = new HashMap<>(16);
		style.put(SetCellStyleMethod.BACKCOLOR.k(), backColor);
		style.put(SetCellStyleMethod.FORECOLOR.k(), foreColor);
		List<Map<String, Object>> dataList = new ArrayList<>(10);
		Map<String, Object> dataMap = new HashMap<>(16);
		dataMap.put(SetCellStyleMethod.RANGE.k(), rangeList);
		dataMap.put(SetCellStyleMethod.STYLE.k(), style);
		dataList.add(dataMap);
		Map<String, Object> data = new HashMap<>(16);
		data.put(SetCellStyleMethod.DATA.k(), dataList);
		SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, data);
    }
    
    /**
     * 获取未生效成员
     * @param modelId 模型ID
     * @param yearList 年list
     * @param periodList 期间list
     * @param notComputeAccountMap 返回参数，非计算科目成员Map
     * @return Map
     * 
     */
    public static Map<Object, DynamicObject> getUnEffectiveNodes(long modelId, List<String> yearList, List<String> periodList, Map<String, DynamicObject> notComputeAccountMap) {
        // 加载所有科目
        Map<Object, DynamicObject> nodes = BusinessDataServiceHelper.loadFromCache(
                DimEntityNumEnum.ACCOUNT.getEntityNum(), "id,iscaltype,name,number,parentid", new QFilter[] {new QFilter("model.id", "=", modelId)});
        // Result keys join year, period and account number with underscores, so one account can
        // appear once per year and period pair.
        Map<Object, DynamicObject> unEffectiveNodes = new HashMap<>(16);
        // Change records are loaded once for all accounts of the model, and accounts without any
        // records are left out of the map, so such accounts are never reported as not in effect.
        DynamicObject[] bizchangerdsArray = BusinessDataServiceHelper.load("bcm_accountmembertree",
                "id, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate", new QFilter[] { new QFilter("model.id", "=", modelId)});
        Map<Long, DynamicObjectCollection> bizchangerdsMap = new HashMap<>(16);
        for (DynamicObject dyn : bizchangerdsArray) {
            if (dyn.getDynamicObjectCollection("bizchangerds").size() > 0) {
                bizchangerdsMap.put(dyn.getLong("id"), dyn.getDynamicObjectCollection("bizchangerds"));
            }
        }
        // 遍历所有年和期间
        for (String year : yearList) {
            for (String period : periodList) {
                // The second element of the returned pair is the period end date, and
                // effectiveness is judged at that date.
                Date expPeriodDate = PeriodUtils.calcStartAndEndDate(modelId, year,
                        period)[1]; // 结束日期
                // Work grows as years times periods times accounts, and the end date is recomputed
                // for each year and period pair.
                for (DynamicObject obj : nodes.values()) {
                    long nodeId = obj.getLong("id");
                    DynamicObjectCollection bizchangerds = bizchangerdsMap.get(nodeId);
                    if (bizchangerds != null) {
                        // 是否生效
                        if (!MemberReader.isEffective(expPeriodDate, bizchangerds)) {
                            // 对未生效的科目成员，记录其属于哪个年和期间
                            unEffectiveNodes.put(year + "_" + period + "_" + obj.getString("number"), obj);
                        }
                    }
                    // 记录iscaltype为真的科目
                    if (obj.getBoolean("iscaltype")) {
                        // Accounts with iscaltype true go into the caller's map keyed by id
                        // string; inside the year and period loops the same entries are put again,
                        // which leaves the map unchanged after the first pass. An empty yearList
                        // or periodList leaves both maps without entries.
                        notComputeAccountMap.put(String.valueOf(nodeId), obj);
                    }
                }
            }
        }
        return unEffectiveNodes;
    }
    
    /**
     * 获取未生效公司
     * @param yearList
     * @param periodIdList
     * @param orgIdList
     * @param modelId
     * @return
     */
    public static Map<String, DynamicObject> getUnEffectiveOrg(List<String> yearList, List<Long> periodIdList, List<Long> orgIdList, long modelId) {
        // Keys join year, period id and organization id with underscores.
        Map<String, DynamicObject> disableOrgMap = new HashMap<>(16);
        QFilter qcs = new QFilter("model", "=", modelId);
        qcs.and("id", "in", orgIdList);
        // The query flattens entry rows, so one organization can appear once per change record;
        // ordering by dseq and bizchangerds.seq puts later records of an organization later in the
        // scan.
        DynamicObjectCollection allData = QueryServiceHelper.query(
                "bcm_entitymembertree", "id,name,number,isleaf,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFilter[] {qcs },
                "dseq, bizchangerds.seq, namechangerds.seq");
        
        // The model row supplies beginyearofmonth, which getFilterDay uses together with each
        // period's effective and expiry month and day.
        DynamicObject modelDo = BusinessDataServiceHelper.loadSingleFromCache(modelId, "bcm_model",
                "id, beginyearofmonth");
        QFilter periodFilter = new QFilter("model", "=", modelId);
        periodFilter.and("id", "in", periodIdList);
        Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
                "id, effmonth, effday, expmonth, expday", new QFilter[] { periodFilter });
        
        for (String yearNum : yearList) {
            // Only periods found by id are used; ids with no matching row are skipped without
            // notice.
            for (DynamicObject periodDo : periodMap.values()) {
                String periodId = periodDo.getString("id");
                Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo); // 期间起始日期
                Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo); // 期间截止日期
                // A year and period pair with either boundary missing is skipped entirely.
                if (firstDate != null && lastDate != null) {
                    filterOrgByYearPeriod(disableOrgMap, allData, yearNum, periodId, firstDate, lastDate);
                }
            }   
        }
        return disableOrgMap;
    }
    
    /**
     * 从公司历史数据中过滤所有失效的公司版本
     */
    private static void filterOrgByYearPeriod(Map<String, DynamicObject> disableOrgMap,
            DynamicObjectCollection allData, String yearNum, String periodId, Date firstDate, Date lastDate) {
        for (DynamicObject tmp : allData) {
            // Rows without an effective date are ignored.
            Date bizeffdate = tmp.getDate("bizchangerds.bizeffdate");
            if (bizeffdate == null) {
                continue;
            }
            Date bizexpdate = tmp.getDate("bizchangerds.bizexpdate");
            // 筛选生效版本
            if (bizeffdate.compareTo(lastDate) <= 0 && (bizexpdate == null || bizexpdate.compareTo(lastDate) >= 0)) {
                // 筛选停用版本
                if (tmp.getString("bizchangerds.changetype").equals(OrgBizChangeTypeEnum.disable.getValue())) {
                    // put replaces any earlier entry with the same key, so the last matching
                    // record in scan order is the one kept.
                    disableOrgMap.put(yearNum + "_" + periodId + "_" + tmp.getLong("id"), tmp);
                } else if (tmp.getString("bizchangerds.changetype")
                        .equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || tmp
                        .getString("bizchangerds.changetype")
                        .equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) { // 过滤清算、同控处置生效的版本

                    // 报表期间大于"生效日期"的年才过滤
                    if (DateTimeUtils.getYear(firstDate) - DateTimeUtils.getYear(bizeffdate) > 0) {
                        disableOrgMap.put(yearNum + "_" + periodId + "_" + tmp.getLong("id"), tmp);
                    }
                } else if (tmp.getString("bizchangerds.changetype").
                        equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())) {
                    // 期间起始日期晚于生效日期时过滤
                    if (firstDate.compareTo(bizeffdate) > 0) {
                        disableOrgMap.put(yearNum + "_" + periodId + "_" + tmp.getLong("id"), tmp);
                    }
                }
            }
        }
    }
    
    /**
     * 特定位置的区域设置边框颜色
     * @param viewProxy
     * @param spreadKey
     * @param r
     * @param c
     * @param rc
     * @param cc
     * @param color 边框颜色
     */
    public static void setSpreadBorder(IClientViewProxy viewProxy, String spreadKey, int r, int c,
                                       int rc, int cc, String color) {
        // Same range and thin border layout as the other setSpreadBorder, but the color comes from
        // the caller and the features go in a one-element list.
        Map<String, Object> range = new HashMap<>(16);
        range.put(SetCellStyleMethod.R.k(), r);
        range.put(SetCellStyleMethod.C.k(), c);
        range.put(SetCellStyleMethod.RC.k(), rc);
        range.put(SetCellStyleMethod.CC.k(), cc);
        List<Map<String, Object>> ranges = new ArrayList<>(10);
        ranges.add(range);
        Map<String, Object> style = new HashMap<>(16);
        ArrayList<Object> borderColor = new ArrayList<>(10);
        borderColor.add(color);
        ArrayList<Object> borderStyle = new ArrayList<>(10);
        borderStyle.add("thin");
        HashMap<Object, Object> hash = new HashMap<>(16);
        hash.put(SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        hash.put(SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
        style.put(SetCellStyleMethod.BORDER.k(), hash);
        Map<String, Object> featureMap = new HashMap<>(16);
        featureMap.put(SetCellStyleMethod.RANGE.k(), ranges);
        featureMap.put(SetCellStyleMethod.STYLE.k(), style);
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(featureMap));
    }
    
    /**
     * 创建一个列索引
     * @param sheet
     * @return
     */
    public static Map<String,Integer> createColumnIndex(Sheet sheet){
        Map<String,Integer> indexMap = new HashMap<>(16);
        // Scans row 0 only, mapping each header cell's number user object to its column index; a
        // repeated number keeps the rightmost column, and cells without a number are left out.
        for(int i=0;i<sheet.getMaxColumnCount();i++){
            Cell cell = sheet.getCell(0, i);
            if(cell.getUserObject("number") != null){
                indexMap.put((String)cell.getUserObject("number"), i);
            }
        }
        return indexMap;
    }
}
