/*
 * Builds a cell-by-cell mapping between each report template's grid and the matching sheet of the
 * Excel attachment stored on an integration scheme, and saves that mapping as JSON.
 * batchSheetCellMapping loads the sheet mappings and their templates, opens the attachment with
 * Apache POI, and walks the template rows and columns of every workbook sheet whose name matches a
 * mapping. getFloatArea and getFloatAreaInt turn the template areas into float, fixed and all
 * ranges. These decide which cells are read and, through getTrueJqJ, how a template row shifts to
 * a workbook row. Values are normalised by getFixValue, cached under "row#col" keys, grouped into
 * ordered g_/f_ blocks by getOrderData and written by saveMappingCell, which also sets each sheet
 * mapping's status.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @des 科目与单元格的映射
 */
public class CellMappingHandle {
	/**
	 * Joins a row and a column into one key, e.g. row 20 and column 2 give "20#2", for both
	 * template and workbook positions.
	 */
	private static String KEY_SPLIT  ="#";
	/**
	 * Group key prefixes in the ordered output: g_ numbers runs of fixed cells and f_ numbers
	 * float areas.
	 */
	private static String G_PRE  ="g_";
	private static String F_PRE  ="f_";
	
	/**
     * @param ids
     * @return 未产生映射的sheet名称，以“;”分隔
     * @Description 根据sheet映射主键批量单元格映射
     */
	public static String batchSheetCellMapping(Long schemeId, List<Long> ids) {
	    QFilter idFilter = new QFilter("id", "in", ids);
	    DynamicObject[] sheetMappings = BusinessDataServiceHelper.load("bcm_issheetmapping", "id,sheetname,template", new QFilter[] { idFilter });
	    Map<String, Long> sheetTemplateMap = new HashMap<>();
	    Map<String, Long> sheetMappingMap = new HashMap<>();
	    // Fills sheet name to template id and sheet name to mapping id. A sheet name listed twice
	    // keeps the later record.
	    List<Long> templateIds = getTemplateIdsAndMap(sheetMappings, sheetTemplateMap, sheetMappingMap);
	    QFilter templateIdsFilter = new QFilter("id", "in", templateIds);
	    DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "rptdata,id", new QFilter[] { templateIdsFilter });
	    Map<Long, String> templateIdDataMap = getTemplateIdDataMap(templates);
	    // The attachment's file extension picks the POI workbook class; an unknown extension
	    // throws here, before any sheet is read.
	    String url = getTempUrl(schemeId);
	    int workbookType = getWorkbookType(url);
	    Workbook xwb = getWorkbook(url, workbookType);
	    boolean isFromJq = isFromJq(schemeId);
	    int sheetCount = xwb.getNumberOfSheets();
	    String innerSheetName =null;
	    Long templateId =null;
	    Long sheetMappingId = null;
	    String rptData = null;
	    SpreadManager spread = null;
	    Map<String, Object> dataCacheMap = null;
	    int isInFloatArea = 0;
	    int isInFixedArea = 0;
	    boolean hasMapping = false;
	    StringBuilder sb = new StringBuilder();
	    for (int k = 0; k < sheetCount; k++) {
	        if (workbookType == 1) {
	        	innerSheetName = ((HSSFWorkbook) xwb).getSheetName(k);
	        } else {
	        	innerSheetName = ((XSSFWorkbook) xwb).getSheetName(k);
	        }
	        // Sheets with no mapping are ignored. Matched names are removed at the end of this
	        // block, so whatever is left afterwards is a mapping with no sheet of that name.
	        if (sheetTemplateMap.containsKey(innerSheetName)) {
	        	templateId = sheetTemplateMap.get(innerSheetName);
	        	sheetMappingId = sheetMappingMap.get(innerSheetName);
	        	rptData = templateIdDataMap.get(templateId);
	        	spread = JsonSerializerUtil.toSpreadManager(rptData);
	            // Only the template's first sheet gives the grid size and the position of each
	            // cell.
	            Sheet bcmSheet = spread.getBook().getSheet(0);
	            org.apache.poi.ss.usermodel.Sheet jqSheet = null;
	            Object sheet;
	            if (workbookType == 1) {
	                sheet = ((org.apache.poi.hssf.usermodel.HSSFWorkbook)xwb).getSheet(innerSheetName);
	            } else {
	                sheet = ((org.apache.poi.xssf.usermodel.XSSFWorkbook)xwb).getSheet(innerSheetName);
	            }
	            int maxRowCount = bcmSheet.getMaxRowCount();
	            int maxColumnCount = bcmSheet.getMaxColumnCount();
	            dataCacheMap = new HashMap<String, Object>();
	            Cell jqCell = null;
	            String fixValue =null;
	            Map<String, List<String>> areaMap = getFloatArea(spread);
	            List<String> floatArea = areaMap.get("float");
	            List<String> fixedArea = areaMap.get("fixed");
	            List<String> allArea = areaMap.get("all");
	            // Float areas come sorted by row from getFloatArea. getTrueJqJ needs that order.
	            List<Integer[]> floatAreaInt = getFloatAreaInt(floatArea);
	            List<Integer[]> fixedAreaInt = getFloatAreaInt(fixedArea);
	            List<Integer[]> allAreaInt = getFloatAreaInt(allArea);
	            Row row = null;
	            int jqI=0;
	            for (int i = 0; i < maxRowCount; ++i) {
	                for (int j = 0; j < maxColumnCount; ++j) {
	                    // Both checks share the all-areas list. For the fixed list, 1 or 2 means
	                    // the cell is inside a fixed area. For the float list, 1 is the first row
	                    // of a float area, 2 a later float row, and 3 means no float area covers
	                    // the cell but some area does.
	                    isInFloatArea = isInFloatArea(i, j, floatAreaInt, allAreaInt);
	                    isInFixedArea = isInFloatArea(i, j, fixedAreaInt, allAreaInt);
	                    // Later rows of a float area and cells outside every area are skipped
	                    // unless a fixed area covers them, so each float area is read only from
	                    // its first row.
	                    if (isInFixedArea == 1 || isInFixedArea == 2 || isInFloatArea == 1 || isInFloatArea == 3) {
	                    	// Float areas above this row each shrink to one workbook row, so the
	                    	// workbook row can be smaller than i.
	                    	jqI = getTrueJqJ(i,floatAreaInt);
	                        row= ((org.apache.poi.ss.usermodel.Sheet)sheet).getRow(jqI);
	                        // A missing workbook row still produces an entry, with an empty value.
	                        // A missing cell in an existing row produces none.
	                        if (row == null) {
	                        	caCheBcmData(i, j, jqI, j, "", dataCacheMap);
	                        } else {
	                            jqCell = row.getCell(j);
	                            if (jqCell != null) {
	                                // For JQ or JQONLINE sources only bracketed cells are mapped.
	                                // Other sources map every present cell, and a value
	                                // getFixValue cannot read is cached as null.
	                                if (!isFromJq || checkNotStandardContent(jqCell)) {
	                                	fixValue = getFixValue(jqCell, (org.apache.poi.ss.usermodel.Sheet)sheet, jqI);
	                                	caCheBcmData(i, j, jqI, j, fixValue, dataCacheMap);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	            // Runs even when nothing was cached. The record is then rewritten with empty data,
	            // the status goes to 0 and the sheet name is reported.
	            hasMapping = saveMappingCell(dataCacheMap, sheetMappingId, schemeId, spread, floatArea);
	            if(!hasMapping) {
	            	sb.append(innerSheetName).append(";");
	            }
	            sheetTemplateMap.remove(innerSheetName);
	        }
	      
	    }
	    
	    // Adds the names of mappings whose sheet is not in the workbook. The result ends with ";"
	    // when it is not empty.
	    for(Map.Entry<String, Long> map:sheetTemplateMap.entrySet()) {
	    	sb.append(map.getKey()).append(";");
	    }
	    return sb.toString();
	}
	
	/**
     * @param jqCell
     * @Des 指标处理--检验非标准的单元格内容.
     */
    private static boolean checkNotStandardContent(Cell jqCell) {
        String jqCellValue = getJqCellValue(jqCell);
        if (jqCellValue == null){
            return false;
        }
        // A value counts as non-standard when it is wrapped in square brackets, e.g. "[5]" or
        // "[7,abc]". A cell of any type other than numeric, boolean or string gives null and is
        // rejected.
        if (jqCellValue.startsWith("[") && jqCellValue.endsWith("]")) {
            return true;
        }
        return false;
    }

    /**
     * Loads the scheme and checks the number of its source, which must be JQ or JQONLINE.
     */
    private static boolean isFromJq(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        String srcNumber = scheme.getString("issrc.number");
        return "JQ".equals(srcNumber) || "JQONLINE".equals(srcNumber);
    }
    
    public static int isInFloatArea(int i, int j, List<Integer[]> floatAreaInt,List<Integer[]> allAreaInt) {
        // 在第一组区域内返回1（起始行）或2（其余行），仅在所有区域内返回3，否则返回4
        for (Integer[] area : floatAreaInt) {
            // Bounds are inclusive on both ends. The first matching area in list order decides the
            // result.
            if (area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
                if (area[0] == i) {
                	// 区域起始行
                    return 1;
                }
                else {
                	// 区域其余行
                	return 2;
                }
            }
        }
        for (Integer[] area : allAreaInt) {
            if (area[0] <= i && area[1] <= j && area[2] >= i && area[3] >= j) {
            	// 位于所有区域中
                return 3;
            }
        }
        // 以上均不符合
        return 4;
    }
	
	/**
	 * 返回模板状态动态区域（已排序）、固定区域、所有区域<br>
	 * {<br>
	 * float:{Arr<String>"A12:B17"},<br>
	 * fixed:{Arr<String>"A3:E9"},<br>
	 * all:{Arr<String>"A3:E9"}<br>
	 * }
	 * @param spread
	 */
	public static Map<String, List<String>> getFloatArea(SpreadManager spread){
		Map<String, List<String>> areaMap = new HashMap<>();
		List<String> areaRangeList = new LinkedList<>();
		List<String> areaFixedList = new LinkedList<>();
		List<String> areaAllList = new LinkedList<>();
		areaMap.put("float", areaRangeList);
		areaMap.put("fixed", areaFixedList);
		areaMap.put("all", areaAllList);
		// If the area manager has no positions, all three lists come back empty.
		Set<PositionInfo> postionInfoSet=spread.getAreaManager().getPostionInfoSet();
		if (postionInfoSet ==null || postionInfoSet.size() == 0) return areaMap;
		String areaRangeName=null;
		String areaRangeOut=null;
		List<BasePointInfo> basePoints=null;
		// Matches the column letters of a cell reference. What is left after removing them is the
		// row number.
		Pattern p = Pattern.compile("[A-Z]+");
		Matcher m= null;
		String needCol =null;
		String needRow =null;
		String needPre = null;
		String[] split =null;
		Map<Integer,String> floatMap =new HashMap<>();
		List<Integer> floatIndexList =new LinkedList<>();
		Integer needRowInt = null;
		for (PositionInfo positionInfo : postionInfoSet) {
			areaRangeOut= positionInfo.getAreaRange();
			if (areaRangeOut == null) continue;
			// Every position that has a range goes into "all", whether it is float or fixed.
			areaAllList.add(areaRangeOut);
			// Keeps the end column of the whole area, e.g. "E" for "A3:E20", as the right edge of
			// every float range in it.
			m = p.matcher(areaRangeOut.split(":")[1]);
			if (m.find()) {
				needCol =m.group();
			}
			basePoints = positionInfo.getBasePoints();
			// A position with no base points is a fixed area.
			if(basePoints==null||basePoints.size()==0) {
				areaFixedList.add(areaRangeOut);
				continue;
			}
			for (BasePointInfo basePointInfo : basePoints) {
				areaRangeName = basePointInfo.getDynaRange();
				if (StringUtils.isEmpty(areaRangeName)) {
					continue;
				}
				// The float range is built from the dynamic range's start cell, the area's end
				// column and the dynamic range's end row. For example, area "A3:E20" with dynamic
				// range "A12:C12" gives "A12:E12".
				split = areaRangeName.split(":");
				needPre = split[0];
				m = p.matcher(split[1]);
				if(m.find()) {
					needRow =split[1].replace(m.group(), "");
				}
				needRowInt = Integer.valueOf(needRow);
				// Keyed by end row. Two dynamic ranges ending on the same row share one key, and
				// the later string replaces the earlier one.
				floatMap.put(needRowInt,needPre+":"+needCol+needRow);
				floatIndexList.add(needRowInt);
			}
		}
		// With no usable dynamic range, "float" stays the empty list put in at the start.
		if(floatIndexList.size()>0) {
			areaRangeList=sortAreaRangeList(floatIndexList,floatMap);
			areaMap.put("float", areaRangeList);
		}
		return areaMap;
	}
	
	 /**
	  * Sorts the end rows ascending and swaps each one for its range string, so float areas come
	  * out top to bottom. A repeated row gives the same string twice.
	  */
	 private static List<String> sortAreaRangeList(List<Integer> areaRangeList, Map<Integer, String> floatMap) {
	        Collections.sort((List)areaRangeList);
	        List<String> newList = new LinkedList<String>();
	        for(int i=0;i<areaRangeList.size();i++) {
	            newList.add(floatMap.get((int)areaRangeList.get(i)));
	        }
	        return newList ;
	    }
	
	public static boolean saveMappingCell(Map<String, Object> dataCacheMap,Long id,Long schemeId,SpreadManager spread,List<String> floatArea) {
		boolean hasMapping = false;
		QFilter filter = new QFilter("sheetmappingid", "=", id);
		DynamicObject[] data = BusinessDataServiceHelper.load("bcm_iscellmappingdata", "id", new QFilter[] { filter });
		DynamicObject saveData = null;
		Map<String, Object> mappingdata = new HashMap<>();
		long userId = Long.parseLong(RequestContext.get().getUserId());
		// Keeps one mapping-data record per sheet mapping. A new one gets scheme, sheet mapping
		// and creator; otherwise the first record found is loaded in full and overwritten.
		if(data.length == 0) {
			saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iscellmappingdata");
			saveData.set("scheme", schemeId);
			saveData.set("sheetmappingid", id);
			saveData.set("creater", userId);
		}else {
			saveData = BusinessDataServiceHelper.loadSingle(data[0].get("id"), "bcm_iscellmappingdata");
		}
		List<Map<String, Object>> orderData = getOrderData(dataCacheMap,spread,floatArea);
		mappingdata.put("data", orderData);
		mappingdata.put("floatArea", floatArea);
		// Stored as {"data": ordered groups, "floatArea": float range strings}. An f_k group
		// refers to the k-th string in floatArea.
		saveData.set("mappingjson", JSONObject.toJSONString(mappingdata));
		saveData.set("modifydate", new Date());
		saveData.set("modifier", userId);
		SaveServiceHelper.save(new DynamicObject[]{saveData});
		DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(id, "bcm_issheetmapping");
		// Status 1 marks a sheet with at least one mapped cell, 0 one with none, and the return
		// value follows the same rule.
		if(orderData.size()==0) {
			sheetMapping.set("mappingstatus", 0);
		}else {
			hasMapping =true;
			sheetMapping.set("mappingstatus", 1);
		}
		SaveServiceHelper.save(new DynamicObject[]{sheetMapping});
		return hasMapping;
	}
	
	/**
	 * @param bcmSelRowInt 单元格 bcm 行号
	 * @param bcmSelColInt 单元格 bcm 列号
	 * @param jqSelRowInt 单元格 jq 中真实行号（用于跳过浮动区域浮动的行）
	 * @param jqSelColInt 单元格 jq 中真实列号
	 * @param cellValue 单元格 jq 中数据
	 * @param dataCacheMap 存入映射关系缓存
	 */
	private static void caCheBcmData(Integer bcmSelRowInt,
									 Integer bcmSelColInt, 
								     Integer jqSelRowInt, 
								     Integer jqSelColInt,
								     Object cellValue, 
								     Map<String, Object> dataCacheMap) {
		// For example, template cell (20,2) read from workbook row 15 gives key "20#2" and value
		// ["15#2", "[-1,1200.0]"]. A second call for the same template cell replaces the entry.
		String key = bcmSelRowInt + KEY_SPLIT + bcmSelColInt;
		List<Object> value = new LinkedList<>();
		value.add(jqSelRowInt + KEY_SPLIT + jqSelColInt);
		value.add(cellValue);
		dataCacheMap.put(key, value);
	}
	
	/**
	 * 顺序存储数据
	 * <br>顺序存储数据，固定区域赋值为g_1,g_2,浮动区域为f_1，f_2分列
	 * @param dataCacheMap|spreadManager|floatArea
	 */
	private static List<Map<String, Object>>getOrderData(Map<String, Object> dataCacheMap,SpreadManager spreadModel,List<String> floatArea){
		Sheet sheet = spreadModel.getBook().getSheet(0);
		int maxRowCount = sheet.getMaxRowCount();
		int maxColumnCount = sheet.getMaxColumnCount();
		List<Map<String, Object>> orderList = new LinkedList<>();
		Map<String, Object> tempValue=null;
		// A template with no size has no grid to walk, so every cached cell goes into one g_1
		// group in the map's iteration order.
		if(maxRowCount==0&&maxColumnCount==0) {
			boolean isFirst =true;
			String currentLocation = G_PRE+"1";
            for (Map.Entry<String, Object> map : dataCacheMap.entrySet()) {
            	tempValue = new HashMap<>();
            	tempValue.put(map.getKey(), (List)map.getValue());
            	if(isFirst) {
            		setOrderValue(orderList,currentLocation,tempValue);
            		isFirst =false;
            	}else {
            		setOrderValueAsPre(orderList,currentLocation,tempValue);
            	}
            }
            return orderList;
		}
		String key = null;
		List<Object> value = null;
		List<Integer[]> floatAreaInt = getFloatAreaInt(floatArea);
		int fixedCurrent=0;
		int floatCurrent=0;
		int typeCurren=0;
		// The bounds are inclusive, so one extra row and column are probed. Keys with no cached
		// cell are skipped.
		for (int i = 0; i <= maxRowCount; ++i) {
			for (int j = 0; j <= maxColumnCount; ++j) {
				key= i+KEY_SPLIT+j;
				value= (List)dataCacheMap.get(key);
				if(value==null) continue;
				tempValue = new HashMap<>();
            	tempValue.put(key, value);
				// Gives the 1-based position in floatArea of the area holding the cell, or 0 for a
				// cell outside every float area.
				floatCurrent=getFloatIndex(i,j,floatAreaInt);
				// Fixed cells keep joining the current g group until a float cell comes in
				// between; after that the next fixed cell opens a new group. For example, fixed
				// rows 0-5, float area rows 11-16 and fixed row 18 give g_1, f_1, g_2.
				if(floatCurrent==0) {
					if(fixedCurrent==0&&floatCurrent==0) {
						typeCurren=0;
						fixedCurrent++;
						setOrderValue(orderList,G_PRE+fixedCurrent,tempValue);
					}else {
						if(typeCurren==0) {
							setOrderValueAsPre(orderList,G_PRE+fixedCurrent,tempValue);
						}else if(typeCurren==1) {
							typeCurren=0;
							fixedCurrent++;
							setOrderValue(orderList,G_PRE+fixedCurrent,tempValue);
						}
					}
				}else {
					// Float cells gather by area, however many fixed cells come between them.
					typeCurren=1;
					setOrderValueFloat(orderList,F_PRE+floatCurrent,tempValue);
				}
            }
        }
		return orderList;
	}
	
	/**
	 * Appends to every group with this key and does nothing if none exists. Callers only use it
	 * once the group has been opened.
	 */
	private static void setOrderValueAsPre(List<Map<String, Object>> orderList,
			String indexKey,Map<String, Object> value) {
		Map<String, Object> indexMap = null; 
		LinkedList<Map<String, Object>> mapList =null;
		for(int i=0;i<orderList.size();i++) {
			indexMap = orderList.get(i);
			if(indexMap.containsKey(indexKey)) {
				mapList=(LinkedList)indexMap.get(indexKey);
				mapList.add(value);
			}
		}
	}
	
	/**
	 * Always opens a new single-key group at the end of the list, holding this cell.
	 */
	private static void setOrderValue(List<Map<String, Object>> orderList,
			String indexKey,Map<String, Object> value) {
		Map<String, Object> indexMap =new HashMap<String, Object>();  
		orderList.add(indexMap);
		LinkedList<Map<String, Object>> mapList = new LinkedList<Map<String, Object>>(); 
		indexMap.put(indexKey, mapList);
		mapList.add(value);
	}
	
	/**
	 * Appends to an existing group for this float area. Otherwise it opens one at the end, so a
	 * float group's place in the order is set by its first cell.
	 */
	private static void setOrderValueFloat(List<Map<String, Object>> orderList,
			String indexKey,Map<String, Object> value) {
		Map<String, Object> indexMap =null; 
		LinkedList<Map<String, Object>> mapList = null;
		boolean isSave =false;
		for(int i=0;i<orderList.size();i++) {
			indexMap = orderList.get(i);
			if(indexMap.containsKey(indexKey)) {
				mapList= (LinkedList)indexMap.get(indexKey);
				mapList.add(value);
				isSave =true;
			}
		}
		if(!isSave) {
			indexMap = new HashMap<String, Object>(); 
			orderList.add(indexMap);
			 mapList = new LinkedList<Map<String, Object>>(); 
			indexMap.put(indexKey, mapList);
			mapList.add(value);
		}
	}
	
	/**
	 * Returns k+1 for the first area containing the cell and 0 when none does. Null entries are
	 * skipped, but the positions after them still count.
	 */
	private static int getFloatIndex(int i,int j,List<Integer[]> floatAreaInt) {
        Integer[] areaArr=null;
        for(int k=0;k<floatAreaInt.size();k++) {
            areaArr = floatAreaInt.get(k);
            if(areaArr==null) {
            	continue;
            }
            if(areaArr[0]<=i&&areaArr[2]>=i&&areaArr[1]<=j&&areaArr[3]>=j) {
                return k+1;
            }
        }
        return 0;
    }

	/**
	 * 获取浮动区域大小
	 * @param floatArea
	 * @return 
	 * List{
	 *  Arr{
	 *  开始行0开始
	 *  开始列0开始
	 *  结束行0开始
	 *  结束列0开始
	 *  }
	 * }
	 */
	public static List<Integer[]> getFloatAreaInt(List<String> floatArea) {
	    Pattern p = Pattern.compile("[A-Z]+");
        Matcher m = null;
        String areaStr =null;
        String[] areaArr=null;
        String startCol=null;
        String endCol=null;
        String startRow=null;
        String endRow=null;
        List<Integer[]> floatAreaIntList = new LinkedList<>();
        Integer[] areaIntArr = null;
        // Used alike for float, fixed and all lists. For "A12:E17" the rows become 11 and 16, and
        // the columns are the TurnSystem26Util values of "A" and "E" minus one.
        for(int i=0;i<floatArea.size();i++) {
        	areaStr = floatArea.get(i);
        	areaArr = areaStr.split(":");
        	m =p.matcher(areaArr[0]);
        	if(m.find()) {
        		startCol =m.group();
        		startRow = areaArr[0].replace(startCol, "");
        	}
        	m =p.matcher(areaArr[1]);
        	if(m.find()) {
        		endCol =m.group();
        		endRow = areaArr[1].replace(endCol, "");
        	}
        	areaIntArr = new Integer[] {Integer.parseInt(startRow)-1,TurnSystem26Util.FromNumberSystem26(startCol)-1,
        			Integer.parseInt(endRow)-1,TurnSystem26Util.FromNumberSystem26(endCol)-1};
        	floatAreaIntList.add(areaIntArr);
        }
        return floatAreaIntList;
    }
	
	/**
	 * 生成 jq 单元格的映射值<br>
	 * 空值原样返回；形如“[x,y]”的值原样返回；形如“[x]”的值去掉方括号。<br>
	 * 若同一行中有形如“[n,...]”的单元格，返回“[n,value]”，否则返回“[-1,value]”
	 * @param jqCell
	 */
	private static String getFixValue(Cell jqCell,org.apache.poi.ss.usermodel.Sheet jqSheet,Integer row) {
		CellType cellType = jqCell.getCellType();
        String jqCellValue= getJqCellValue(jqCell);
        // Null and blank values come back unchanged, with no row reference added.
        if (jqCellValue ==null || jqCellValue.trim().equals("")) return jqCellValue;
        // "[7,abc]" is returned as it is. "[5]" becomes "5" and then gets a row reference from the
        // scan below.
        if(jqCellValue.startsWith("[")&&jqCellValue.endsWith("]")) {
        	if(jqCellValue.contains(",")) {
        		return jqCellValue;
        	}
        	jqCellValue=jqCellValue.split("\\[")[1].split("\\]")[0];
        }
        // Scans every cell of the same workbook row for a marker like "[n,...]". The row is not
        // null here, because the caller only passes rows it has already read.
        int maxColumnCount = Integer.parseInt(""+jqSheet.getRow(row).getLastCellNum());
        Cell cell = null;
        String valueToString =null;
        String realRow=null;
        for(int i= 0;i<maxColumnCount;i++) {
        	cell =  jqSheet.getRow(row).getCell(i);
        	if(cell==null) continue;
        	cellType = cell.getCellType();
        	
        	if(CellType.NUMERIC.equals(cellType)) {
        		valueToString = String.valueOf(cell.getNumericCellValue());
        	}else if(CellType.BOOLEAN.equals(cellType)){
        		valueToString = String.valueOf(cell.getBooleanCellValue());
        	}else if(CellType.STRING.equals(cellType)){
        		valueToString = cell.getStringCellValue();
        	}
        	if(StringUtils.isEmpty(valueToString)|| valueToString==null) continue;
        	if(valueToString.startsWith("[")
        			&&valueToString.endsWith("]")&&valueToString.contains(",")) {
        		// Takes the text between "[" and the first comma. For example, a marker "[7,abc]"
        		// in the row turns the value "1200.0" into "[7,1200.0]".
        		realRow =valueToString.split(",")[0].substring(1);
        		return "["+realRow+","+jqCellValue+"]";
        	}
        }

        // With no marker in the row, -1 stands in the row slot, e.g. "[-1,1200.0]".
        return "[-1,"+jqCellValue+"]";
	}

	private static String getJqCellValue(Cell jqCell) {
		CellType cellType = jqCell.getCellType();
		String jqCellValue =null;
		// Numbers are written as double text, so 12 becomes "12.0". Formula, blank and error cells
		// give null.
		if(CellType.NUMERIC.equals(cellType)) {
			jqCellValue = String.valueOf(jqCell.getNumericCellValue());
		}else if(CellType.BOOLEAN.equals(cellType)){
			jqCellValue = String.valueOf(jqCell.getBooleanCellValue());
		}else if(CellType.STRING.equals(cellType)){
			jqCellValue = jqCell.getStringCellValue();
		}
		
		return jqCellValue;
	}
	  
	public static int getWorkbookType(String url) {
	        // The order of the checks does not matter, since a name ending in "xlsx" does not end
	        // in "xls".
	        if (url.endsWith("xls")) {
	            return 1;
	        }
	        if (url.endsWith("xlsx")) {
	            return 2;
	        }
	        throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
	}
	  
	public static Workbook getWorkbook(String url, int type) {
	        FileService fileService = FileServiceFactory.getAttachmentFileService();
	        // Type 1 builds an HSSFWorkbook and type 2 an XSSFWorkbook. A read failure or any
	        // other type raises the same attachment read error.
	        InputStream ins = fileService.getInputStream(url);
	        Object o =null;
	        try {
	            if (type == 1) {
	                o= new HSSFWorkbook(ins);
	            }
	            else if (type == 2) {
	                o= new XSSFWorkbook(ins);
	            }
	        }
	        catch (IOException e1) {
	            throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
	        }
	        if (o==null) {
	            throw new KDBizException(ResManager.loadKDString("附件读取错误", "SheetMappingPlugin_9", "fi-bcm-formplugin", new Object[0]));
	        }
	        return (Workbook)o;
	}
	  
	public static String getTempUrl(Long schemeId) {
	        // Only the first attachment filed under the scheme is used. Having none is an error.
	        DynamicObjectCollection dynObj = QueryServiceHelper.query("bos_attachment", "fFileId", new QFilter[] { new QFilter("fbilltype", "=", "bcm_scheme"), new QFilter("fInterID", "=", String.valueOf(schemeId)) });
	        if (dynObj.size() == 0) {
	            throw new KDBizException(String.format(ResManager.loadKDString("方案无附件，请上传附件后再进行操作。", "SheetMappingPlugin_18", "fi-bcm-formplugin", new Object[0]), new Object[] { schemeId }));
	        }
	        String fFileId = dynObj.get(0).getString("fFileId");
	        // An id without an Excel extension is turned into a real file path through the
	        // attachment service extension.
	        if (!fFileId.endsWith(".xls") && !fFileId.endsWith(".xlsx")) {
	            fFileId = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fFileId);
	        }
	        return fFileId;
	}
	  
	private static Map<Long, String> getTemplateIdDataMap(DynamicObject[] templates) {
	        String rptdata = null;
	        Long id = null;
	        // A template id that appears twice keeps the later rptdata.
	        Map<Long, String> templateIdDataMap = new HashMap<>(templates.length);
	        for (DynamicObject dynamicObject : templates) {
	            rptdata = dynamicObject.getString("rptdata");
	            id = dynamicObject.getLong("id");
	            templateIdDataMap.put(id, rptdata);
	        }
	        return templateIdDataMap;
	}
	  
	private static List<Long> getTemplateIdsAndMap(DynamicObject[] sheetMappings, Map<String, Long> sheetTemplateMap, Map<String, Long> sheetMappingMap) {
	        String sheetname = null;
	        Long templateId = null;
	        Long id = null;
	        List<Long> templateIds = new ArrayList<>(sheetMappings.length);
	        // Fills both maps keyed by sheet name and returns the template ids, which may repeat
	        // when sheets share a template.
	        for (DynamicObject dynamicObject : sheetMappings) {
	            sheetname = dynamicObject.getString("sheetname");
	            templateId = dynamicObject.getLong("template.id");
	            id = dynamicObject.getLong("id");
	            sheetTemplateMap.put(sheetname, templateId);
	            templateIds.add(templateId);
	            sheetMappingMap.put(sheetname, id);
	        }
	        return templateIds;
	}
	  
    public static int getTrueJqJ(int j,
			List<Integer[]> floatAreaInt) {
		// 减去该行之前各浮动区域多出的行数，得到 jq 中的行号
    	Integer[] integers =null;
    	int diff =0;
		for(int i=0;i<floatAreaInt.size();i++) {
			integers = floatAreaInt.get(i);
			// For example, with one float area on rows 11-16, template row 20 gives 20 - 5 = 15,
			// while rows up to 16 are not shifted by it.
			if(j<=integers[2]) {
				break;
			}
			diff+=(integers[2]-integers[0]);
		}
		return j-diff;
	}
}
