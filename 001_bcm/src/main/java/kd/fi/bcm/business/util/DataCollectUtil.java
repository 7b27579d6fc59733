/*
 * Reads, builds and saves bcm_datacollect records, keyed by organization and template.
 * setCaculateStatus also keys them by model, scenario, year and period. The class also builds
 * per-template maps from dimension number to member number. Each map starts from the template's
 * viewpoint and page dimensions, is overlaid with an organization's saved bcm_pageselect choices,
 * and falls back to fixed member numbers where nothing is chosen. A caller first groups
 * organizations by template with addOrgNumToMap. assembleDataCollectModel then runs
 * setTemppalteDim, which calls getTemplateVewPage and then catalogByTemOrg for each template, and
 * stores the filled maps on the model. collectPageSelect does the same work for one organization
 * with a single batched query.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * bcm_datacollect 数据收集情况表操作
 */
public class DataCollectUtil {

	/**
	 * Returns an unsaved bcm_datacollect object for the org and template pair, with status, modify
	 * date and current user set. It is a new object when no row matches, otherwise the full stored
	 * row; the caller must save it.
	 */
	public static DynamicObject assemDataCollect(long orgid, long templateid, String collectStatus) {
		// The organization is loaded even when a row already exists, but it is only used to set
		// the reference on a new object.
		DynamicObject org = BusinessDataServiceHelper.loadSingle(orgid, "bcm_entitymembertree");
		QFilter filter1 = new QFilter("org.id", "=", orgid);
		QFilter filter2 = new QFilter("template.id", "=", templateid);
		// Only the id is selected here as a cheap existence check, so an existing row is reloaded
		// in full below before fields are changed.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "id", new QFilter[] { filter1, filter2 });
		if (dynamicObject == null) {//若是第一次操作
			dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
			dynamicObject.set("org", org);
			dynamicObject.set("template", templateid);
		} else { //之前操作过，加载完整数据
			dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "bcm_datacollect");
		}
		dynamicObject.set("collectstatus", collectStatus);
		dynamicObject.set("modifydate", TimeServiceHelper.now());
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		return dynamicObject;
	}

	/**
	 * 批量把行数据分配给每一行组装dys
	 */
	public static DynamicObject assemDataCollects(QFBuilder qfBuilder,List<DataCollectRowModel> dataCollectRows){
        // Loads every row matching the caller's filter with the listed fields. Each row model then
        // gets, through setDataCollect, either the loaded object whose org and template ids both
        // equal its own or a new unsaved object carrying those two ids; the method itself returns
        // null.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datacollect", "id,org,template,collectstatus,modifydate,modifier,scenario,fy,period,model", qfBuilder.toArray());
        DynamicObject dynamicObject;
        if (null != dys && dys.length > 0) {
            for (DataCollectRowModel row : dataCollectRows) {
        		boolean isExit = false;
            	// Linear scan where the first match wins; with 3 rows and 50 loaded objects it
            	// makes at most 150 comparisons.
            	for(int i=0;i<dys.length;i++){
            		if(row.getOrgid() == dys[i].getLong("org.id") && row.getTemplateid() == dys[i].getLong("template.id")){
            			isExit = true;
            			row.setDataCollect(dys[i]);
            			break;
            		}
            	}
            	if (!isExit) {
                    dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
                    dynamicObject.set("org", row.getOrgid());
                    dynamicObject.set("template", row.getTemplateid());
            		row.setDataCollect(dynamicObject);
                }
            }
        } else {
            //之前没有采集的数据
            for (DataCollectRowModel row : dataCollectRows) {
            	dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
                dynamicObject.set("org", row.getOrgid());
                dynamicObject.set("template", row.getTemplateid());
                row.setDataCollect(dynamicObject);
            }
        }
        return null;
	}

	/**
	 * 把关系加入到Map中
	 */
    public static void addOrgNumToMap(Long templateId, String orgNum, Map<Long, List<String>> relation) {
        // Groups org numbers by template id and creates the list the first time a template is
        // seen; duplicates are kept. For example (5,"A"), (5,"B"), (7,"A") gives {5:[A,B], 7:[A]}.
        // The map passed in must be mutable.
        List<String> list = relation.get(templateId);
        if (list != null) {
            list.add(orgNum);
        } else {
            List<String> orgNums = new ArrayList<String>(10);
            orgNums.add(orgNum);
            relation.put(templateId, orgNums);
        }
    }

	/**
	 * 新增和更新的数据分两批保存
	 */
	public static void saveDataCollects(List<DynamicObject> list) {
		// An empty list saves nothing.
		if (!list.isEmpty()) {
			List<DynamicObject> updateList = new ArrayList<DynamicObject>(10);
			List<DynamicObject> newList = new ArrayList<DynamicObject>(10);
			for (DynamicObject dynamicObject : list) {
				// An id of 0 marks an object that has not been stored yet; new and existing
				// objects go to separate save calls.
				if (dynamicObject.getLong("id") == 0) {
					newList.add(dynamicObject);
					continue;
				}
				updateList.add(dynamicObject);
			}
			if (newList.size() > 0) {
				// The entity type is taken from the first element, so every object in a batch must
				// be of the same type.
				SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray());
			}
			if (updateList.size() > 0) {
				SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
			}
		}
	}

	/**
	 * Fills idRowCols and idMap for every template in reports, then stores them, dcs, the list and
	 * relation on the model. Every id in reports must be a key of relation, because
	 * catalogByTemOrg iterates relation.get(templateId).
	 */
	public static void assembleDataCollectModel(Map<Long, List<String>> relation, List<DynamicObject> dataCollectList, DynamicObject[] dcs,
			Map<Long, List<String>> idRowCols, Map<String, Map<String, String>> idMap, DataCollectModel dataCollectModel, List<Long> reports) {
		setTemppalteDim(idRowCols, idMap, reports, relation);
		dataCollectModel.setDcs(dcs);
		dataCollectModel.setIdMaps(idMap);
		dataCollectModel.setIdRowCols(idRowCols);
		dataCollectModel.setList(dataCollectList);
		dataCollectModel.setRelation(relation);
	}

	/**
	 * 获取模板的公共维度,存放在Map里
	 * @param idRowCols 报表列
	 * @param idMap 存放所有共同公共维度
	 * @param reports 报表集合
	 * @param relation 报表关系
	 */
	public static void setTemppalteDim(Map<Long, List<String>> idRowCols, Map<String, Map<String, String>> idMap, List<Long> reports, Map<Long, List<String>> relation) {
		// The template's own dimension map is computed once and then copied for each organization
		// related to that template.
		for (long templateId : reports) {
			// This list is never filled, so each template id is mapped to an empty list.
			List<String> rowcols = new ArrayList<String>(10);
			Map<String, String> map = getTemplateVewPage(templateId);
			catalogByTemOrg(idMap, relation, templateId, map);
			idRowCols.put(templateId, rowcols);
		}
	}

	/**
	 * 根据报表模板获取其公共维度
	 */
	public static Map<String, String> getTemplateVewPage(long templateId) {
		// Builds a map from dimension number to member number. Viewpoint dimensions with a member
		// map to that member; entries without a member are left out. Every page dimension is then
		// put with a null value, so it overrides a viewpoint entry for the same dimension. A null
		// model gives an empty map.
		TemplateModel model = TemplateServiceHelper.getTemplateModelById(templateId);
		Map<String, String> map = new HashMap<String, String>(16);
		if (model != null) {
			List<ViewPointDimensionEntry> viewDimension = model.getViewPointDimensionEntries();//获取所有的公共维度
			if (!viewDimension.isEmpty()) {
				for (ViewPointDimensionEntry dimEntry : viewDimension) {
					if (null == dimEntry.getMember()) {
						continue;
					}
					String memNum = dimEntry.getMember().getNumber();
					map.put(dimEntry.getDimension().getNumber(), memNum);
				}
			}

			List<PageDimensionEntry> pageDimension = model.getPageDimensionEntries();//获取所有的页面维度
			if (!pageDimension.isEmpty()) {
				for (PageDimensionEntry dimEntry : pageDimension) {
					String memNum = null;
					String dimnum = dimEntry.getDimension().getNumber();
					// The null value marks a dimension that callers fill from a page selection or
					// a fallback member.
					map.put(dimnum, null);
					// ChangeType is the only page dimension given a default here, the first of its
					// listed members, and only when it has at least one.
					if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum) && dimEntry.getMembers().size() > 0){
						memNum = dimEntry.getMembers().get(0).getNumber();
						map.put(dimnum, memNum);
					}
				}
			}
		}
		return map;
	}

	/**
	 * 根据模板和组织 把其公共维度找到
	 */
    private static void catalogByTemOrg(Map<String, Map<String, String>> idMap, Map<Long, List<String>> relation, long templateId, Map<String, String> map) {
        // One builder is reused for every organization and cleared after each query, so the
        // template and org conditions never accumulate across iterations.
        QFBuilder qfBuilder = new QFBuilder();
        for (String orgNum : relation.get(templateId)) {
            Map<String, String> orgTemMap = new HashMap<String, String>(16);
            // Each organization works on its own copy, so its selections do not leak into the
            // template map or into other organizations.
            orgTemMap.putAll(map);
            qfBuilder.add("template.id", "=", templateId);
            qfBuilder.add("org.number", "=", orgNum);
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_pageselect", "dimension,member", qfBuilder.toArray());
            qfBuilder.clear();
            // Each stored selection with a member overwrites its dimension. The member number is
            // loaded by id from the entity named in dimension.membermodel, one load per selection.
            if (dys != null && dys.length > 0) {
                for (DynamicObject dy : dys) {
                    if (dy.getString("member") != null) {
                        orgTemMap.put(dy.getString("dimension.number"), getMem(dy.getString("dimension.membermodel"), dy.getLong("member")).getString("number"));
                    }
                }
            } else {
                // The fallback applies only when the organization has no selection rows at all.
                // Scenario comes from the model's default scenario for the template, four other
                // dimensions get fixed numbers, and any other null dimension stays null.
                Set<Map.Entry<String, String>> set = orgTemMap.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    if (entry.getValue() == null) {
                        if (DimTypesEnum.SCENARIO.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), DimensionServiceHelper.getDefaultScenarioNumber(0L,templateId));
                        } else if (DimTypesEnum.PROCESS.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "IRpt");
                        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EntityInput");
                        } else if (DimTypesEnum.MULTIGAAP.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "PRCGAAP");
                        } else if (DimTypesEnum.DATASORT.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "Actual");
                        }
                    }
                }
            }
            // The key joins template id and org number, for example 12 and "ORG01" give
            // "12||ORG01".
            idMap.put(templateId + "||" + orgNum, orgTemMap);
        }
    }

	/**
	 * 关联组织和其对应的公共维度
	 */
    public static Map<Long, Map<String, String>> collectPageSelect(String modelNum, String orgNum, List<Long> allExcuteTempIds) {
        // Handles one organization across many templates and returns a map from template id to
        // dimension-to-member map. Each map is the template's defaults overlaid with the
        // organization's page selections, or with fixed fallback members when it has none.
        Map<Long, Map<String, String>> comMemMaps = new HashMap<Long, Map<String, String>>(16);
        Map<String, String> dimShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Inverts the short number to number map so a dimension number can find its short number;
        // toMap throws IllegalStateException if two short numbers share one dimension number.
        Map<String, String> dimNum2shortNum = dimShortNumber2NumberMap.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("template.id", "in", allExcuteTempIds);
        qfBuilder.add("org.number", "=", orgNum);
        // One query covers all templates; the rows are then grouped by template id so each
        // template only loops over its own selections.
        DynamicObject[] dysAll = BusinessDataServiceHelper.load("bcm_pageselect", "template.id,dimension,member", qfBuilder.toArray());
        //数据按照报表分类,优化数据循环
        HashMultimap<Long, DynamicObject> tempPageSelectMap = HashMultimap.create();
        for (DynamicObject dy : dysAll) {
            tempPageSelectMap.put(dy.getLong("template.id"), dy);
        }
        for (long templateId : allExcuteTempIds) {
            //获取公共维度以及维度
            Map<String, String> map = getTemplateVewPage(templateId);
            // Copied so that selections are not written into the map returned by
            // getTemplateVewPage.
            Map<String, String> orgTemMap = new HashMap<String, String>(map);
            if (tempPageSelectMap.containsKey(templateId) && tempPageSelectMap.get(templateId).size() > 0) {
                for (DynamicObject dy : tempPageSelectMap.get(templateId)) {
                    if (dy.getString("member") != null) {
                        String dimnum = dy.getString("dimension.number");
                        // Members go through getDefautMem, which sets process and audit trail to
                        // fixed members whatever was chosen, and maps currency id 0 to "DC".
                        String memnum = getDefautMem(modelNum, dimnum, dy.getLong("member")).getNumber();
                        orgTemMap.put(dimnum, memnum);
                    }
                }
            } else {
                // This fallback differs from catalogByTemOrg: process gets "EIRpt" instead of
                // "IRpt", scenario is not filled, and currency, intercompany and user-defined
                // dimensions are added.
                Set<Map.Entry<String, String>> set = orgTemMap.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    if (entry.getValue() == null) {
                        if (DimTypesEnum.PROCESS.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EIRpt");
                        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EntityInput");
                        } else if (DimTypesEnum.MULTIGAAP.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "PRCGAAP");
                        } else if (DimTypesEnum.DATASORT.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "Actual");
                        } else if (DimTypesEnum.CURRENCY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "DC");
                        } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "ICNone");
                        } else if (DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()).equalsIgnoreCase("bcm_userdefinedmembertree")) {
                            // A user-defined dimension gets its short number followed by "None",
                            // for example short number "UD1" gives "UD1None".
                            orgTemMap.put(entry.getKey(), dimNum2shortNum.get(entry.getKey()) + "None");
                        }
                    }
                }
            }
            comMemMaps.put(templateId, orgTemMap);
        }
        return comMemMaps;
    }

    private static DynamicObject getMem(String memberModel, long id) {
        // Loads only the number field of the member with this id from the given entity.
        return BusinessDataServiceHelper.loadSingle(id, memberModel, "number");
    }


    /**
	 * 为维度idmember指定聚合成员
	 */
    public static IDNumberTreeNode getDefautMem(String modelnumber, String dimnum, long memId) {
        // A currency id of 0 resolves to "DC". Process and audit trail always resolve to fixed
        // members regardless of memId. Any other dimension is looked up by id in the member entity
        // mapped from its number.
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && memId == 0) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "DC");
        } else if (DimTypesEnum.PROCESS.getNumber().equals(dimnum)) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EIRpt");
        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimnum)) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EntityInput");
        }
        return MemberReader.findMemberById(modelnumber, DimEntityNumEnum.getEntieyNumByNumber(dimnum), memId);
    }

    /**
     * 获取异常明细
     */
    public static String getErrorMsg(Exception res) {
        String msg;
        //自定义异常就直接显示
        if ((res.getMessage() != null && res.getMessage().contains("KDBizException")) || (res instanceof KDBizException) || res instanceof EvalException) {
            msg = res.getMessage();
        } else {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(res, 10);
        }
        return msg;
    }

    /**
     * 记录执行状态
     *
     * @param status     执行状态
     * @param modelId    模型
     * @param scenarioId 场景
     */
    public static void setCaculateStatus(char status, long modelId, long scenarioId, long fyId, long periodId, long orgId, long templateId, long group) {
        // Updates the row for these model, scenario, year, period, org and template keys, or
        // inserts one when none exists, and saves it at once.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("template.id", "=", templateId);
        // Only the fields this method changes are selected.
        DynamicObject collect = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
                "collectstatus,modifydate,modifier,starttime,group", qfBuilder.toArray());
        if (collect != null) {
            collect.set("collectstatus", status);
            collect.set("modifydate", TimeServiceHelper.now());
            collect.set("modifier", RequestContext.get().getUserId());
            collect.set("group",group);
            // The start time is refreshed each time the EXCUTING status is written; other statuses
            // leave an existing start time as it was.
            if(status == DataCollectRecordEnum.EXCUTING.index){
                collect.set("starttime",TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{collect});
        } else {
            // A new row also stores the key fields, so the next call with the same keys finds and
            // updates it.
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            dynamicObject.set("org", orgId);
            dynamicObject.set("template", templateId);
            dynamicObject.set("scenario", scenarioId);
            dynamicObject.set("fy", fyId);
            dynamicObject.set("period", periodId);
            dynamicObject.set("model", modelId);
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("collectstatus", status);
            dynamicObject.set("group",group);
            if(status == DataCollectRecordEnum.EXCUTING.index){
                dynamicObject.set("starttime",TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }
}
