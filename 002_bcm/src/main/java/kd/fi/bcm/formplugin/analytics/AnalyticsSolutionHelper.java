/*
 * Builds a new in-memory analytics solution record (bcm_analyticssoluentry) for a model, laying
 * out its row, column and page dimensions from the caller's selected and common dimension members.
 * buildSolution fills the header fields and then, by type, puts Period, Year, or
 * Entity/Process/AuditTrail on rows. It then adds the remaining selected dimensions as columns
 * and, for some types, appends Year and/or Period columns. Every model dimension still unused
 * becomes a page dimension. The list rowColDimNumberList is shared by all these steps and records
 * each placed dimension, so that no dimension is placed twice. Row and column members are stored
 * as comma-joined "id;10" pairs, for example "101;10,102;10".
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AnalyticsSolutionHelper {
	/**
	 * Cap on the product of column member counts; a Year or Period column that would push the
	 * product past this gets only the common member.
	 */
	private final static int initMaxColumnCount = 150;

	/**
	 * 构造初始方案
	 * @param modelId 模型
	 * @param userId 用户id
	 * @param selectDimMemberInfoMap 维度成员数据集合
	 * @param commonMemberMap 公共维度成员
	 * @param type 类型
	 *             {Period：本组织本年各期数；
	 *             Year：本组织各年本期数；
	 *             ORG_PERIOD：各组织本年各期数；
	 *             ORG_YEAR：各组织各年本期数}
	 * @return
	 */
	public static DynamicObject buildSolution(long modelId,long userId,Map<String,Set<String>> selectDimMemberInfoMap,Map<String,String> commonMemberMap,String type){
		Date now= TimeServiceHelper.now();
		// Created in memory only; nothing in this class saves it.
		DynamicObject solutionDy = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
		solutionDy.set("createuserid",userId);
		solutionDy.set("createtime",now);
		solutionDy.set("updateuserid",userId);
		solutionDy.set("updatetime",now);
		solutionDy.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
		solutionDy.set("model",modelId);
		solutionDy.set("turnstatus",0);
		solutionDy.set("scope",'1');
		QFilter qFilter = new QFilter("model","=",modelId);
		// Sorted by number descending, and this order also decides the order of the page
		// dimensions at the end.
		DynamicObjectCollection allDimList = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[]{qFilter}, "number desc");
		// Keyed by dimension number; buildSaveDimOfDimInfo reads it to set each panel entry's
		// dimension reference.
		Map<String,DynamicObject> allDimMap = new HashMap(5);
		for (DynamicObject dim:allDimList){
			allDimMap.put(dim.getString("number"),dim);
		}
		// Shared record of dimensions already on rows or columns; each builder below adds to it so
		// later steps skip those dimensions.
		List<String> rowColDimNumberList = new ArrayList<>(10);
		if ("Period".equalsIgnoreCase(type)){
			solutionDy.set("solutionname", ResManager.loadKDString("本组织本年各期数","AnalyticsSolutionHelper_0", "fi-bcm-formplugin"));
			// A common Scenario member wins; otherwise the first selected one is used, so Scenario
			// must be present in one of the two maps.
			String sceneNumber = commonMemberMap.get("Scenario");
			if (StringUtil.isEmptyString(sceneNumber)){
				sceneNumber = selectDimMemberInfoMap.get("Scenario").iterator().next();
			}
			buildRowDimByPeriod(modelId,solutionDy,allDimMap,sceneNumber);
			rowColDimNumberList.add("Period");
		}else if ("Year".equalsIgnoreCase(type)){
			solutionDy.set("solutionname", ResManager.loadKDString("本组织各年本期数","AnalyticsSolutionHelper_1", "fi-bcm-formplugin"));
			//构造行维度--年
			buildRowDimByYear(modelId,solutionDy,allDimMap);
			// Recorded as a row dimension so the column loop below skips any Year selection.
			rowColDimNumberList.add("Year");
		}else if ("ORG_PERIOD".equalsIgnoreCase(type)){
			solutionDy.set("solutionname", ResManager.loadKDString( "各组织本年各期数","AnalyticsSolutionHelper_2", "fi-bcm-formplugin"));
			// 构造行维度--组织
			buildRowDimByOrg(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, rowColDimNumberList);
		}else if ("ORG_YEAR".equalsIgnoreCase(type)){
			solutionDy.set("solutionname", ResManager.loadKDString("各组织各年本期数","AnalyticsSolutionHelper_3", "fi-bcm-formplugin"));
			// 构造行维度--组织
			buildRowDimByOrg(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, rowColDimNumberList);
		}else if ("YEAR_PERIOD".equalsIgnoreCase(type)){
			// 构造行维度--年
			solutionDy.set("solutionname", ResManager.loadKDString("本组织各年各期数","AnalyticsSolutionHelper_4", "fi-bcm-formplugin"));
			buildRowDimByYear(modelId, solutionDy, allDimMap);
			rowColDimNumberList.add("Year");
		}else if ("ORG_YEAR_PERIOD".equalsIgnoreCase(type)){
			// 构造行维度--组织
			solutionDy.set("solutionname", ResManager.loadKDString("各组织各年各期数","AnalyticsSolutionHelper_5", "fi-bcm-formplugin"));
			buildRowDimByOrg(modelId, solutionDy, allDimMap, commonMemberMap, selectDimMemberInfoMap, rowColDimNumberList);
		}
		// total is the running product of selected member counts over the column dimensions placed
		// so far; orderCol is the next column position.
		int total = 1;
		int orderCol = 0;
		List<Map.Entry<String,Set<String>>> list = new ArrayList<>(
				selectDimMemberInfoMap.entrySet()
		);
		// Ascending by member count, so the dimension with the fewest members gets column order 0;
		// e.g. Currency {1 member}, Account {3} gives Currency 0, Account 1, total 3.
		list.sort(Comparator.comparingInt(o -> o.getValue().size()));

		for (Map.Entry<String,Set<String>> entry : list){
			if (rowColDimNumberList.contains(entry.getKey())){
				continue;
			}
			rowColDimNumberList.add(entry.getKey());
			buildColDim(modelId,solutionDy,allDimMap,entry.getKey(),entry.getValue(),orderCol);
			orderCol++;
			// Multiplies the size of the selected set, not the number of members the query finds.
			total *= entry.getValue().size();
		}
		if ("ORG_PERIOD".equalsIgnoreCase(type)){
			buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
		}else if ("ORG_YEAR".equalsIgnoreCase(type)){
			buildYearColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
		}else if ("YEAR_PERIOD".equalsIgnoreCase(type)){
			buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
		}else if ("ORG_YEAR_PERIOD".equalsIgnoreCase(type)){
			// Period follows Year in the column order, and its cap check includes the year count.
			if (!rowColDimNumberList.contains("Year")){
				// The year product is computed here because buildYearColDim changes only its own
				// copy of total.
				int yearTotal = total * getAllYear(modelId).length;
				buildYearColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
				// Keeps Period one position after Year.
				orderCol++;
				// Year was expanded only if this product stays within the cap; e.g. total 10 and
				// 15 years gives 150, so Period is checked against 150, while 16 years collapses
				// Year to one member and total stays 10.
				if (yearTotal <= initMaxColumnCount){
					total = yearTotal;
				}
			}
			buildPeriodColDim(modelId, solutionDy, allDimMap, rowColDimNumberList, commonMemberMap, orderCol, total);
		}


		//构造页维度
		int order = 0;
		// Page dimensions: every model dimension not already on rows or columns, in the
		// number-descending order of allDimList.
		for (DynamicObject dim:allDimList){
			String dimNum = dim.getString("number");
			if (rowColDimNumberList.contains(dimNum)){
				continue;
			}
			// null when the caller gave no common member for this dimension; buildPageDim then
			// finds no member and leaves menberid unset, except for Entity, where null is stored.
			String memberNumber = commonMemberMap.get(dimNum);
			buildPageDim(modelId,solutionDy,allDimMap,dimNum,memberNumber,order);
			order++;
		}
		return solutionDy;
	}

	private static void buildYearColDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList, Map<String, String> commonMemberMap, int orderCol, int total) {
		// Does nothing if Year is already on rows or columns.
		if (!rowColDimNumberList.contains("Year")){
			Set<String> yearSet = new HashSet();
			DynamicObject[] allYear = getAllYear(modelId);
			total *= allYear.length;
			// E.g. total 20 with 10 years gives 200 > 150, so only the common Year member is used.
			if (total > initMaxColumnCount){
				yearSet.add(commonMemberMap.get("Year"));
			}else{
				for (DynamicObject year:allYear){
					yearSet.add(year.getString("number"));
				}
			}
			buildColDim(modelId,solutionDy,allDimMap,"Year",yearSet,orderCol);
			rowColDimNumberList.add("Year");
		}
	}

	private static void buildPeriodColDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList, Map<String, String> commonMemberMap, int orderCol, int total) {
		if (!rowColDimNumberList.contains("Period")){
			// Reads only the common Scenario, unlike the Period row branch, which falls back to
			// the selected scenario.
			DynamicObjectCollection periodCollection = getAllPeriod(modelId, commonMemberMap.get("Scenario"));
			Set<String> periodSet = new HashSet();
			// If the scenario is not found or has no periods, an empty set reaches buildColDim.
			if (periodCollection != null && periodCollection.size()>0){
				total *= periodCollection.size();
				if (total > initMaxColumnCount){
					periodSet.add(commonMemberMap.get("Period"));
				}else{
					for (DynamicObject period:periodCollection){
						periodSet.add(period.getString("number"));
					}
				}
			}
			buildColDim(modelId,solutionDy,allDimMap,"Period",periodSet,orderCol);
			rowColDimNumberList.add("Period");
		}
	}

	private static void buildRowDimByPeriod(long modelId, DynamicObject obj, Map<String,DynamicObject> allDimMap,String sceneNumber) {
		// Period is the only row dimension here, at order 0, and its members are every period of
		// the scenario.
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", "Period", "rowdimid", "roworderindex", 0);
		DynamicObjectCollection periodCollection = getAllPeriod(modelId, sceneNumber);
		if (periodCollection!=null && periodCollection.size()>0){
			StringBuilder stringBuilder = new StringBuilder();
			for (DynamicObject member:periodCollection){
				stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
			}
			// Drops the trailing comma; e.g. "101;10,102;10," becomes "101;10,102;10".
			dimMember.set("rowmenberid",stringBuilder.substring(0,stringBuilder.length()-1));
		}
	}
	/**
	 * 构建行维度（组织）
	 * @param modelId
	 * @param obj
	 * @param allDimMap
	 */
	private static void buildRowDimByOrg(long modelId,DynamicObject obj,Map<String,DynamicObject> allDimMap,Map<String,String> commonMemberMap,Map<String,Set<String>> selectDimMemberInfoMap,List<String> rowColDimNumberList){
        //构造组织维度
		Set<String> entitySet = getValueSetByDimNumber("Entity",commonMemberMap,selectDimMemberInfoMap);
		// Entity, Process and AuditTrail take row orders 0, 1 and 2.
		buildRowDim(modelId,obj,allDimMap,"Entity",entitySet,0);
		rowColDimNumberList.add("Entity");
		//构造过程维度
		Set<String> processSet = getValueSetByDimNumber("Process",commonMemberMap,selectDimMemberInfoMap);
		buildRowDim(modelId,obj,allDimMap,"Process",processSet,1);
		rowColDimNumberList.add("Process");
		//构造审计日志维度
		if(MemberReader.isExistAuditTrailDimension(modelId)){
			Set<String> auditSet = getValueSetByDimNumber("AuditTrail",commonMemberMap,selectDimMemberInfoMap);
			buildRowDim(modelId,obj,allDimMap,"AuditTrail",auditSet,2);
			rowColDimNumberList.add("AuditTrail");
		}

	}

	private static Set<String> getValueSetByDimNumber(String key,Map<String,String> commonMemberMap,Map<String,Set<String>> selectDimMemberInfoMap){
        // A common member wins and is wrapped in a one-element set; otherwise the selected set is
        // returned, which is null if the key is absent.
        String value = commonMemberMap.get(key);
		if(value != null) {
			Set<String> valueSet= new HashSet<>(16);
			valueSet.add(value);
			return valueSet;
		}else {
            return selectDimMemberInfoMap.get(key);
		}
	}

	/**
	 * Resolves the scenario by number, collects the ids of its linked periods and loads those
	 * periods ordered by dseq; returns null when the scenario is not found.
	 */
	private static DynamicObjectCollection getAllPeriod(Long modelId,String sceneNumber) {
		QFilter qFilter = new QFilter("model", QCP.equals, modelId);
		qFilter.and("number", QCP.equals, sceneNumber);
		DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,sceneperiod", new QFilter[]{qFilter});
		if (sceneDy == null){
			return null;
		}
		DynamicObjectCollection periodCollection = sceneDy.getDynamicObjectCollection("sceneperiod");
		Set<Long> periodIdSet= new HashSet<>();
		if (periodCollection!=null && periodCollection.size() > 0 ) {
			for (DynamicObject member:periodCollection){
				// Each entry of the sceneperiod collection holds the linked period id in
				// fbasedataid_id.
				periodIdSet.add(member.getLong("fbasedataid_id"));
			}
		}
		QFilter filter = new QFilter("model",QCP.equals,modelId).and("id",QCP.in,periodIdSet);
		DynamicObject[] periodArray = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,number", new QFilter[]{filter}, "dseq" );
		DynamicObjectCollection collection = new DynamicObjectCollection();
		collection.addAll(Arrays.asList(periodArray));
		return collection;
	}

	/**
	 * 构建行维度（年）
	 * @param modelId
	 * @param obj
	 * @param allDimMap
	 */
	private static void buildRowDimByYear(long modelId,DynamicObject obj,Map<String,DynamicObject> allDimMap){
		// Year is the only row dimension here, at order 0, and its members are every year from
		// getAllYear.
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap,"rowdim","Year","rowdimid","roworderindex",0);
		DynamicObject[] members = getAllYear(modelId);
		if (members!=null && members.length>0){
			StringBuilder stringBuilder = new StringBuilder();
			for (DynamicObject member:members){
				stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
			}
			dimMember.set("rowmenberid",stringBuilder.substring(0,stringBuilder.length()-1));
		}
	}

	/**
	 * Leaf years only, without LastYear and CurrentYear, ordered by number; each call loads them
	 * again, so ORG_YEAR_PERIOD loads them twice.
	 */
	private static DynamicObject[] getAllYear(Long modelId) {
		QFilter qFilter = new QFilter("model",QCP.equals,modelId)
				.and("isleaf", QCP.equals,'1')
				.and("number", QCP.not_equals,"LastYear")
				.and("number", QCP.not_equals,"CurrentYear");
		return BusinessDataServiceHelper.load("bcm_fymembertree", "id,number", new QFilter[]{qFilter},"number");
	}

	/**
	 * 构建行维度
	 * @param modelId
	 * @param obj
	 * @param allDimMap
	 */
	private static void buildRowDim(long modelId,DynamicObject obj,Map<String,DynamicObject> allDimMap,String dimNumber,Set<String> memberNumberSet,int order){
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap,"rowdim",dimNumber,"rowdimid","roworderindex",order);
		//组织维度的成员是参数传进来的成员
		if ("Entity".equalsIgnoreCase(dimNumber)){
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(memberNumberSet.iterator().next()).append(';').append(10);
			dimMember.set("rowmenberid",stringBuilder);
		}else{
			QFilter qFilter = new QFilter("model",QCP.equals,modelId);
			qFilter.and("number",QCP.in,memberNumberSet);
			// Members whose storagetype is "3" are left out, as are numbers not found in the
			// dimension's member table.
			qFilter.and("storagetype",QCP.not_equals,"3");
			DynamicObject[] members = BusinessDataServiceHelper.load(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number", new QFilter[]{qFilter},"number");
			// If no member matches, rowmenberid stays unset.
			if (members!=null && members.length>0){
				StringBuilder stringBuilder = new StringBuilder();
				for (DynamicObject member:members){
					stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
				}
				dimMember.set("rowmenberid",stringBuilder.substring(0,stringBuilder.length()-1));
			}
		}
	}
	/**
	 * 构建指定列维度，构建维度成员
	 * @param modelId
	 * @param obj
	 * @param allDimMap
	 * @param dimNumber
	 * @param memberNumberSet
     * @param order
	 */
	private static void buildColDim(long modelId,DynamicObject obj,Map<String,DynamicObject> allDimMap,String dimNumber,Set<String> memberNumberSet,int order){
		// Works like buildRowDim, but writes to the coldim panel with the columndimid,
		// colorderindex and columnmenberid fields.
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap,"coldim",dimNumber,"columndimid","colorderindex",order);
		// 组织维度的成员是参数中选中的成员
		if ("Entity".equalsIgnoreCase(dimNumber)){
			StringBuilder stringBuilder = new StringBuilder();
			// Uses the first element of the set in iteration order; with several entities
			// selected, which one comes first is not fixed.
			stringBuilder.append(memberNumberSet.iterator().next()).append(';').append(10);
			dimMember.set("columnmenberid",stringBuilder);
		}else{
			QFilter qFilter = new QFilter("model",QCP.equals,modelId);
			qFilter.and("number",QCP.in,memberNumberSet);
			qFilter.and("storagetype",QCP.not_equals,"3");
			DynamicObject[] members = BusinessDataServiceHelper.load(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number", new QFilter[]{qFilter},"number");
			if (members!=null && members.length>0){
				StringBuilder stringBuilder = new StringBuilder();
				for (DynamicObject member:members){
					stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
				}
				dimMember.set("columnmenberid",stringBuilder.substring(0,stringBuilder.length()-1));
			}
		}
	}



	/**
	 * 构造页维度
	 * @param modelId
	 * @param obj
	 * @param allDimMap
	 * @param dimNumber
	 * @param memNumber 
	 */
	private static void buildPageDim(long modelId,DynamicObject obj,Map<String,DynamicObject> allDimMap,String dimNumber,String memNumber,int order){
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap,"pagedim",dimNumber,"dimid","orderindex",order);
		// The match is case-insensitive; Entity stores the member number, while other dimensions
		// store the id found through a cached lookup.
		if ("entity".equalsIgnoreCase(dimNumber)){
			dimMember.set("menberid",memNumber);
		}else{
			QFilter qFilter2 = new QFilter("model",QCP.equals,modelId);
			qFilter2.and("number",QCP.equals,memNumber);
			DynamicObject memDim = BusinessDataServiceHelper.loadSingleFromCache(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number", new QFilter[]{qFilter2});
			if (memDim != null){
				dimMember.set("menberid",memDim.getLong("id"));
			}
		}
	}

	/**
	 * Appends a new entry to the named panel collection and sets its dimension and order; a
	 * dimNumber missing from allDimMap leaves the dimension reference null.
	 */
	private static DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimPanel, String dimNumber, String dimIdName, String orderIndexName, int order) {
		DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
		DynamicObject dimMember = dimCol.addNew();
		DynamicObject dim = allDimMap.get(dimNumber);
		dimMember.set(dimIdName,dim);
		dimMember.set(orderIndexName,order);
		return dimMember;
	}

}
