/*
 * Starts a collection task for chosen organizations and schemes in one model, scenario, year and
 * period. doCollect resolves the members, loads scheme assignments, expands each assignment's
 * organization range into a scheme-by-organization table and drops cells that fall outside the
 * date and scenario check, the requested ids or the wanted collect statuses. It then builds an
 * IntegrateEntity from the remaining cells and submits it. collectRecordStatus supplies the
 * current status per scheme and organization.
 */
package kd.fi.bcm.business.integrationnew.servicehelper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class IntegrateServiceHelper {

	public static void doCollect(boolean isSync, Long modelId, List<Long> orgIds, Long scenarioId, Long yearId,
			Long periodId, List<Long> schemeIds, Set<String> tarCollectStatus) {
		// A lone space entry is removed so that it does not count as a status filter in the size
		// check below.
		tarCollectStatus.remove(" ");
		String modelNum = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode scenario = MemberReader.findScenaMemberById(modelNum, scenarioId);
		IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, yearId);
		IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, periodId);

		DynamicObject[] schemeAssigns = getSchemeAssignRecords(modelId, schemeIds);
		Map<String, Long> orgMap = new HashMap<>();
		orgIds.forEach(e -> {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNum, e);
			orgMap.put(org.getNumber(), e);
		});
		// The table holds only organizations whose numbers are in orgMap, so ranges never add
		// organizations the caller did not pass.
		Table<Long, Long, DynamicObject> schemeOrgIdTable = IntegrateServiceHelper.getSchemeOrgIdTable(modelId, orgMap, schemeAssigns);
		List<Long> schemes = new ArrayList<>(schemeOrgIdTable.rowKeySet());
		// The scheme list is filtered in place; cells whose scheme drops out here are removed in
		// the loop below.
		IntegrationUtil.filterSchemeByScenarioAndDate(modelId, scenario.getNumber(), period.getNumber(), year.getNumber(), schemes);
		Map<String, String> recordStatusMap = collectRecordStatus(modelId, orgIds, scenarioId, yearId, periodId, schemeIds);
		List<String> needRemove = Lists.newArrayList();
		for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
			final String key = cell.getRowKey() + "_" + cell.getColumnKey();
			// A cell survives only if its scheme passed the scenario and date filter, its scheme
			// was requested, and its organization was requested.
			if(!(schemes.contains(cell.getRowKey()) && schemeIds.contains(cell.getRowKey()) && orgIds.contains(cell.getColumnKey()))) {
				needRemove.add(key);
				continue;
			}
			if(tarCollectStatus.size() > 0) {
				// A pair with no execution record counts as READY, so a filter containing READY's
				// value keeps cells that were never collected.
				if(tarCollectStatus.stream().noneMatch(status -> status.equals( recordStatusMap.getOrDefault(key, Integer.toString(CollectStatusEnum.READY.getValue())) ))) {
					needRemove.add(key);
				}
			}
		}
		// Removal is deferred until after the loop because cellSet is a view of the table that is
		// being iterated.
		for (String s : needRemove) {
			String[] idArray = s.split("_");
			schemeOrgIdTable.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
		}


		IntegrateEntity intEntity = new IntegrateEntity();
		intEntity.setModel(modelId, modelNum);
		intEntity.setScene(scenario.getId(), scenario.getNumber());
		intEntity.setYear(year.getId(), year.getNumber());
		intEntity.setPeriod(period.getId(), period.getNumber());
		// The run currency is always the member numbered "EC" of this model.
		intEntity.setCurrency(MemberReader.findCurrencyMemberByNum(modelNum, "EC").getId(),"EC");
		intEntity.putCustomParam("isEntryIntegrate", false);

		List<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdList(modelId);
		for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdTable.cellSet()) {
			Long orgId = cell.getColumnKey();
			Long schemeId = cell.getRowKey();
			String orgNum = MemberReader.findEntityMemberById(modelNum,orgId).getNumber();
			String schemeNum = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "bcm_isscheme").getString("number");
			// For organizations in the rate list, the pair is added once per entry then held in
			// the entity's rate-currency list, a list shared by all cells of this run.
			if (rateOrgIdList.contains(orgId)) {
				IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, schemeId, orgNum);
				List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
				for (int i = 0 ; i < currency4Rate.size() ; i++) {
					intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
				}
			} else {
				intEntity.addOrgSchemePair(orgId, orgNum, schemeId, schemeNum);
			}
		}
		// The null third argument and isSync are passed through unchanged to the dispatcher.
		IntegrateDispatcher2.submitTask2(intEntity, isSync, null);
	}

	/**
	 * 查询方案归集状态
	 * @param modelId 模型ID
	 * @param orgIds 组织ID集合
	 * @param scenarioId 场景ID
	 * @param yearId 年ID
	 * @param periodId 期间ID
	 * @param schemeIds 方案ID集合
	 * @return 方案ID_组织ID 到归集状态的映射
	 */
	private static Map<String, String> collectRecordStatus(Long modelId, List<Long> orgIds, Long scenarioId, Long yearId, Long periodId, List<Long> schemeIds) {
		QFBuilder qf = new QFBuilder("model", "=", modelId);
		qf.add("scenario","=",scenarioId);
		qf.add("fy","=",yearId);
		qf.add("period","=",periodId);
		qf.add("scheme", "in", schemeIds);
		// Organization ids are turned into member numbers because the records are filtered on the
		// organization number.
		qf.add("org.number", "in", MemberReader.change2MemberNumsById(modelId.longValue(), "bcm_entitymembertree", orgIds));
		Map<String, String> result = new HashMap<>(16);
		// The DataSet is closed by try-with-resources; a repeated scheme and organization pair
		// keeps the last row's status.
		try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_isschemeexecuterec", "scheme,org,collectstatus", qf.toArray(), null)) {
			ds.forEachRemaining(row -> {
				result.put(row.getString("scheme") + "_" + row.getString("org"), row.getString("collectstatus"));
			});
		}
		return result;
	}

	/**
	 * 方案和组织对应数据集
	 *
	 * @param modelId       模型id
	 * @param schemeIds     方案id集合
	 * @return 方案分配记录
	 */
	public static DynamicObject[] getSchemeAssignRecords(Long modelId, List<Long> schemeIds) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", modelId);
		// A null list means no scheme filter, so all assignments of the model are loaded.
		if (schemeIds != null) {
			qfBuilder.add("scheme", "in", schemeIds);
		}
		// Only enabled schemes whose target number is "NG" are returned.
		qfBuilder.add(QFilter.of("scheme.enable = ?", new Object[] { Boolean.valueOf(true) }));
		qfBuilder.add(QFilter.of("scheme.istarg.number = ?", new Object[] { "NG" }));
		String selectProperties = "scheme,entity,property,propertyvalue,range";
		return BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties,
                qfBuilder.toArray());
	}


	/**
	 * 方案和组织对应的cross table
	 *
	 * @param modelId       模型id
	 * @param orgMap        组织编码到组织id的映射
	 * @param assignRecords 方案分配记录
	 * @return 方案id、组织id到方案对象的表
	 */
	public static Table<Long, Long, DynamicObject> getSchemeOrgIdTable(Long modelId, Map<String, Long> orgMap,
			DynamicObject[] assignRecords) {
		Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();

		for (DynamicObject schemeAssign : assignRecords) {
			// 获取组织（实体或自定义维度）
			DynamicObject entity = schemeAssign.getDynamicObject("entity");
			long id;
			String number;
			boolean isCustom = false;
			// With no entity the assignment points at a custom-dimension member through
			// propertyvalue; an empty one is skipped.
			if (entity == null) {
				isCustom = true;
				DynamicObject propertyValue = schemeAssign
						.getDynamicObject("propertyvalue");
				if (ObjectUtils.isEmpty(propertyValue)) {
					continue;
				}
				id = propertyValue.getLong("id");
				number = propertyValue.getString("number");
			} else {
				id  = entity.getLong("id");
				number = entity.getString("number");
			}
			//获取组织范围
			MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree",
					id, number, schemeAssign.getInt("range"), isCustom, modelId);
			// The callback runs for each member the range yields; putting the same scheme and
			// organization again overwrites the cell with the same scheme.
			rangItem.matchItems(c -> {
				if (orgMap.containsKey(c.number)) {
					DynamicObject scheme = schemeAssign.getDynamicObject("scheme");
					if (scheme != null) {
						schemeOrgIdMaps.put(scheme.getLong("id"), orgMap.get(c.number), scheme);
					}
				}
			});
		}
		return schemeOrgIdMaps;
	}

}
