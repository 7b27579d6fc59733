/*
 * Maps a model's cycle tables to the base organizations they dispense to, and to the enabled
 * templates linked to them. getCycleTablesDisOrg is the shared loader: it turns each dispense
 * record into a member range item on the entity tree, keyed by cycle table id. getCycleTablesToOrg
 * and getCycleTables2OrgMapOfDispense expand those ranges into base organization ids through the
 * thread cache. getCycleTablesSetDisByOrg and getCycleTablesDisByOrg call getAllCycleTables and
 * then getCycleTablesToOrg, and search the result by organization. The remaining methods read the
 * template-to-cycle-table link entity directly.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class CycleTablesServiceHelper {

	/*获取周期表列表*/
	public static Collection<Long> getAllCycleTables(Long modelId){
		QFilter qFilter = new QFilter("model","=",modelId);
		// Only the keys are read, ordered by the "sequence" field, and each key is converted to a
		// Long.
		List<Object> objects = QueryServiceHelper.queryPrimaryKeys("CycleTablesServiceHelper_getAllCycleTables", "bcm_cycletable", qFilter.toArray(), "sequence", -1);
		List<Long> idList;
		if(objects != null && objects.isEmpty() == false){
			idList = new ArrayList<>(objects.size());
			objects.forEach(o -> idList.add(LongUtil.toLong(o)));
			return idList;
		}
		// The method returns null rather than an empty list when the model has no cycle tables.
		// Callers in this class pass that null to getCycleTablesToOrg, where a null id collection
		// adds no cycle-table filter, so every dispense record of the model is loaded.
		return null;
	}

	public static HashMultimap<Long,MembRangeItem> getCycleTablesDisOrg(Collection<Long> cycleTableIds,Long modelId){
		HashMultimap<Long, MembRangeItem> dispenses = HashMultimap.create();
		String selectFields = "id, entity.id, entity.number,cycletable, range";
		QFilter filter1 = new QFilter("model", "=", modelId);

		// A null collection means no restriction by table. An empty collection still adds the "in"
		// condition.
		if(cycleTableIds!=null){
			filter1.and(new QFilter("cycletable", "in", cycleTableIds));
		}

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_cycletabledisentity", selectFields, filter1.toArray());
		if(dynamicObjects != null && dynamicObjects.length > 0) {
			for(DynamicObject dis : dynamicObjects) {
				DynamicObject dyna = dis.getDynamicObject("entity");
				long org = dyna.getLong("id");
				// Each record becomes a range item on the entity member tree, with the range scope
				// taken from the stored integer through RangeEnum.
				MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", org, dyna.getString("longnumber"), dyna.getString("number"), RangeEnum.getRangeByVal(dis.getInt("range")), false, modelId);
				// Several records for the same cycle table gather under one multimap key.
				dispenses.put(dis.getLong("cycletable.id"), membRangeItem);
			}
		}
		return dispenses;
	}

	/**
	 * 获取周期表中包含的组织合集
	 *
	 * @param modelId		模型
	 * @param cycleTableIds	周期表合集 Id
	 * @return 周期表中包含的组织合集
	 */
	public static Map<Long, Set<Long>> getCycleTablesToOrg(Long modelId, Collection<Long> cycleTableIds){
		/* 获取所有组织 */
		Map<Long, IDNumberTreeNode> orgMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree", modelId);
		/* 基础组织，周期表关联组织合集 */
		Map<Long,Set<Long>> map = new HashMap<>(orgMap.size());
		// orgMap is used only to size the result map. Tables with no dispense records get no
		// entry.
		HashMultimap<Long,MembRangeItem> dispenses =  getCycleTablesDisOrg(cycleTableIds, modelId);
		dispenses.entries().forEach(e->{
			if(!map.containsKey(e.getKey())){
				map.put(e.getKey(),new HashSet<>(10));
			}
			Set<Long> temp = map.get(e.getKey());
			// The expanded id set is computed once per thread for each generated range key and
			// reused on later calls. On a cache miss, matchItems collects the member ids in the
			// range and change2BaseMember maps them to base members. The union over all of a
			// table's range items becomes that table's set.
			temp.addAll((Collection<Long>)ThreadCache.get(e.getValue().genKey(null),()->{
				Set<Long> ids = new HashSet<>();
				e.getValue().matchItems(c -> ids.add((Long) c.id));
				return MemberReader.change2BaseMember(modelId,"bcm_entitymembertree",ids);
			}));
		});
		return map;
	}

	public static Set<Long> getCycleTablesSetDisByOrg(Long modelId, Set<Long> orgIds ){
		Map<Long, Set<Long>> tablesToOrg = getCycleTablesToOrg(modelId,getAllCycleTables(modelId));
		// The result is null when orgIds is empty or no table has any organization.
		if(orgIds != null && !orgIds.isEmpty() && tablesToOrg != null && !tablesToOrg.isEmpty()){
			Set<Long> ctSet = new HashSet<>(10);
			for(Object id : orgIds){
				long orgId = LongUtil.toLong(id);
				// Each requested organization adds every table whose set contains it. Example:
				// tables 1→{10,11} and 2→{11} with orgIds {11} give {1,2}.
				tablesToOrg.entrySet().forEach(e ->{
					if(e.getValue().contains(orgId)){
						ctSet.add(e.getKey());
					}
				});
			}
			return ctSet;
		}
		return null;
	}

	/**
	 * 获取基础组织关联在周期表的集合
	 *
	 * @param modelId 	模型
	 * @param orgIds	基础组织合集
	 * @return 基础组织关联在周期表的集合
	 */
	public static Map<Long, Set<Long>> getCycleTablesDisByOrg(Long modelId, Set<Long> orgIds ){
		Map<Long, Set<Long>> tablesToOrg = getCycleTablesToOrg(modelId,getAllCycleTables(modelId));
		if(orgIds != null && !orgIds.isEmpty() && tablesToOrg != null && !tablesToOrg.isEmpty()){
			// The result is keyed by organization id.
			Map<Long,Set<Long>> map = new HashMap<>(orgIds.size());
			for(Object id : orgIds){
				long orgId = LongUtil.toLong(id);
				tablesToOrg.entrySet().forEach(e ->{
					Set<Long> value = e.getValue();
					// Every requested organization gets an entry, even when no table contains it.
					// Example: tables 1→{10,11} and orgIds {10,12} give 10→{1} and 12→{}.
					if(!map.containsKey(orgId)){
						map.put(orgId,new HashSet<>(10));
					}
					Set<Long> temp = map.get(orgId);
					if(value.contains(orgId)){
						temp.add(e.getKey());
					}
				});
			}
			return map;
		}
		// On this path the method returns the table-keyed map unchanged, not a map keyed by
		// organization.
		return tablesToOrg;
	}
	/**
	 * 获取周期表中指定分摊组织的HashMap
	 * @param modelId		模型
	 * @param cycleTableIds	周期表合集 Id
	 * @return key:周期表id，value:分摊组织ids
	 */
	public static Map<Long,Set<Long>> getCycleTables2OrgMapOfDispense(Long modelId, Collection<Long> cycleTableIds){
		// Expansion matches getCycleTablesToOrg, with the same per-thread cache keys, but the map
		// is sized by the number of dispense entries and no organization tree is loaded.
		HashMultimap<Long,MembRangeItem> dispenses =  getCycleTablesDisOrg(cycleTableIds, modelId);
		Map<Long,Set<Long>> map = new HashMap<>(dispenses.size());
		dispenses.entries().forEach(e->{
			if(!map.containsKey(e.getKey())){
				map.put(e.getKey(),new HashSet<>(10));
			}
			Set<Long> temp = map.get(e.getKey());
			temp.addAll((Collection<Long>)ThreadCache.get(e.getValue().genKey(null),()->{
				Set<Long> ids = new HashSet<>(10);
				e.getValue().matchItems(c -> ids.add((Long) c.id));
				return MemberReader.change2BaseMember(modelId,"bcm_entitymembertree",ids);
			}));
		});
		return map;
	}

	/**
	 * 周期表分摊模板详细信息
	 *
	 * @param modelId 模型id
	 * @param cycleTableIds 周期表id集合
	 * @return map key:周期表id ，value:分摊模板ids
	 */
	public static Map<Long,Set<Long>> getTmplDisCycleTablesDetail(Object modelId, Set<Long> cycleTableIds){
		DynamicObjectCollection collection;
		QFilter qFilter = new QFilter("model","=", modelId);
		// All link rows of the model are read. The cycleTableIds restriction is applied after
		// grouping.
		collection =  QueryServiceHelper.query("bcm_tempdiscycletable","cycletable,template,template.status", qFilter.toArray());
		if(collection != null && !collection.isEmpty()){
			Map<Long,Set<Long>> map = new HashMap<>(collection.size());
			collection.forEach(dynamicObject ->{
				// Only templates whose status equals the enabled status value are kept. The map
				// can therefore be empty even when link rows exist.
				if(TemplateModel.TplStatus.ENABLE.getStatuValue().equals(dynamicObject.getString("template.status"))){
					long cycletableId = dynamicObject.getLong("cycletable");
					long templateId = dynamicObject.getLong("template");
					if(!map.containsKey(cycletableId)){
						map.put(cycletableId,new HashSet<>(10));
					}
					Set<Long> temp = map.get(cycletableId);
					temp.add(templateId);
				}
			});
			// Requested ids without enabled templates are left out. A null or empty cycleTableIds
			// returns the whole grouped map.
			if(cycleTableIds!=null&&!cycleTableIds.isEmpty()&&map!=null&&!map.isEmpty()){
				Map<Long,Set<Long>> cycletableMap = new HashMap<>(cycleTableIds.size());
				for(Object id : cycleTableIds){
					long tableId = LongUtil.toLong(id);
					if(map.containsKey(tableId)){
						cycletableMap.put(tableId,map.get(tableId));
					}
				}
				return cycletableMap;
			}
			return map;
		}
		// Null is returned only when the model has no link rows at all.
		return null;
	}

	/**
	 * 周期表模板分摊信息
	 * @param modelId 模型id
	 * @return map key:模板id，value:周期表名称
	 */
	public static  Map<Long,String> getTmplDisCtDetail(Object modelId){
		Map<Long,String> map = new HashMap<>(16);
		QFilter qFilter = new QFilter("model","=", modelId);
		DynamicObjectCollection collection =  QueryServiceHelper.query("bcm_tempdiscycletable","cycletable,cycletable.name,template", qFilter.toArray());
		// Each template maps to one cycle table name. If a template is linked to several tables,
		// the last row read wins.
		if(!collection.isEmpty())collection.forEach(dyo->map.put(dyo.getLong("template"),dyo.getString("cycletable.name")));
		return map;
	}

	public static boolean isExitTmplDisCycleTables(Long modelId, Long ctId){
		QFilter qFilter = new QFilter("model","=",modelId);
		// A null or zero ctId checks for any link in the whole model.
		if(ctId != null&&ctId!=0L){
			qFilter.and("cycletable","=",ctId);
		}
		return QueryServiceHelper.exists("bcm_tempdiscycletable",qFilter.toArray());
	}



}
