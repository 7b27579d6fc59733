/*
 * Converts extended-data rows held in each organisation's own currency into a target currency, and
 * writes them back as new rows. getConvertExtParam builds a ConvertExtParam holding the field
 * mappings, the org-to-currency map, the per-org member rates and the audit-trail setting.
 * convertByPathOfExtendModel then handles each org in turn: it deletes existing target-currency
 * rows, reads the source-currency rows and hands them to generateConvertRow. generateConvertRow
 * groups rows with groupByNonNumFields and sums rate-multiplied values per group. The results are
 * renumbered by orderRowById and saved once at the end. convertIntrMergeData separately converts
 * internal-trade merge-node data using a queried exchange rate, with ROUND scales applied by
 * formatData.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.dimension.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang3.math.NumberUtils;

public class ExtConvertServiceHelper {

	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtConvertServiceHelper.class);
	/**
	 * One parser instance is held statically and reused by every formatData call.
	 */
	private static ExpressParser parser = new ExpressParser();

	/**
	 * These columns go into every query's field list and are copied from each group's first row
	 * into the output. They are also the only dimFilter keys that become query conditions.
	 */
	static List<String> fixDims = Lists.newArrayList("Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail");

	/**
	 * 通过扩展模型的路径来进行折算，按组织逐个处理。
	 *
	 * @param params
	 */
	public static void convertByPathOfExtendModel(List<ConvertExtParam> params) {
		// Rows from every param and org gather here per target table. Nothing is saved until all
		// orgs are processed, while each org's deletion runs immediately inside the loop.
		Map<String, DynamicObjectCollection> result = new HashMap<>(2);
		result.put("bcm_extenddata", new DynamicObjectCollection());
		result.put("bcm_extenddata_bus", new DynamicObjectCollection());
		for (ConvertExtParam param : params) {
			// Null entries, such as those getConvertExtParam returns for groups that do not take
			// part in a one-time merge, are skipped.
			if (param == null) continue;
			String extendEntity = "bcm_extenddata";
			// Only the COMMON group type writes to bcm_extenddata. Any other group type uses the
			// business table.
			if (ExtendDimGroupType.COMMON.getIndex().equals(param.getExtGroupType())) {
				extendEntity = "bcm_extenddata";
			} else {
				extendEntity = "bcm_extenddata_bus";
			}
			/*
			 * 按组织逐个处理：删除目标币的已有数据，取原始币的扩展数据，折算为目标币
			 */
			HashMap<String, String> orgCurrencyMap = param.getOrgCurrencyMap();
			// Each key is an org number and each value is that org's own currency, which serves as
			// the source currency for its query.
			for (Map.Entry<String, String> entry : orgCurrencyMap.entrySet()) {
				// The base filter uses the model number that getConvertExtParam set from the
				// model's shownumber, plus the extended model number.
				QFilter qFilter = new QFilter("modelnumber", "=",
						param.getModel().p2).and("datamodel",
						"=", param.getExtModelNumber());
				String orgNumber = entry.getKey();
				String orgCurNumberOfEc = entry.getValue();
				/*
				 * 取出固定维度的过滤条件，比如公司、年、期间、流程
				 */
				for (Map.Entry<String, String[]> dimFilter : param.getDimFilter().entrySet()) {
					// The operator depends on how many values the filter holds, but only the first
					// value is passed as the operand.
					String sqlOp = "";
					if (dimFilter.getValue().length <= 1) {
						sqlOp = "=";
					} else {
						sqlOp = "in";
					}
					if (fixDims.contains(dimFilter.getKey())) {
						// Process is always restricted to IRpt and RAdj, whatever the filter
						// holds. Entity uses the org of this loop iteration rather than the filter
						// value. Currency is skipped because the delete and the query each add
						// their own currency condition.
						if (dimFilter.getKey().equals(DimTypesEnum.PROCESS.getNumber())) {
							qFilter.and(new QFilter(DimTypesEnum.PROCESS.getNumber(), "in", Lists.newArrayList("IRpt", "RAdj")));
						} else if (dimFilter.getKey().equals(DimTypesEnum.ENTITY.getNumber())) {
							qFilter.and(new QFilter(DimTypesEnum.ENTITY.getNumber(), "=", orgNumber));
						} else if (!dimFilter.getKey().equals(DimTypesEnum.CURRENCY.getNumber())) {
							qFilter.and(dimFilter.getKey(), sqlOp, dimFilter.getValue()[0]);
						}
					}
				}

				// A set is used so that a field named both as a mapping and as a fixed dimension
				// is selected only once.
				Set<String> fieldList = new HashSet<String>(10);
				fieldList.add("id");
				fieldList.add("sid");
				fieldList.add("org");

				fieldList.addAll(param.getFieldMappedForCols().values());
				fieldList.addAll(param.getFieldMappedForDims().values());
				fieldList.addAll(fixDims);

				//删除目标币制的已有数据
				QFilter targetFilter = new QFilter(DimTypesEnum.CURRENCY.getNumber(), "=", param.getTargetCurrency());
				// Existing target-currency rows for this org are removed before reading, so a
				// rerun replaces earlier results instead of adding to them.
				DeleteServiceHelper.delete(extendEntity, new QFilter[]{qFilter, targetFilter});

				//原始币制的数据，
				QFilter originCurrencyFilter = new QFilter(DimTypesEnum.CURRENCY.getNumber(), "=", orgCurNumberOfEc);
				// Sorting by id lets the groups, and the ids taken from their first rows, follow
				// the source row order.
				DynamicObjectCollection extData = QueryServiceHelper.query(extendEntity, Joiner.on(",").join(fieldList), new QFilter[]{qFilter, originCurrencyFilter}, "id");
				DynamicObjectCollection rows = generateConvertRow(extData, param, extendEntity);
				if (rows.size() > 0) {
					DynamicObjectCollection mycollection = result.get(extendEntity);
					mycollection.addAll(rows);
					result.put(extendEntity, mycollection);
				}
			}
		}
		//按照id顺序排序，并重新生成id
		result.forEach((key, my) -> {
			// Each table's rows are reordered and given new ids before saving.
			DynamicObjectCollection ordered = orderRowById(my);
			result.put(key, ordered);
		});
		//保存扩展数据结果
		result.forEach((key, value) -> {
			// Each table is saved in one call. A table with no converted rows is saved as an empty
			// array.
			SaveServiceHelper.save(value.toArray(new DynamicObject[0]));
		});
	}

	/**
	 * Rows still carry the id of their source row at this point. Sorting by that id and then
	 * assigning freshly generated global ids makes the saved rows new records in source order. For
	 * example, source ids 30, 10, 20 are sorted to 10, 20, 30 and then take the generated ids in
	 * that order.
	 */
	private static DynamicObjectCollection orderRowById(DynamicObjectCollection mergeRows) {
		DynamicObjectCollection orderRows = mergeRows;
		if (mergeRows == null || mergeRows.size() == 0)
			return orderRows;
		// A null or empty input is returned unchanged. Otherwise the sorted rows go into a new
		// collection.
		orderRows = mergeRows.stream()
				.sorted(Comparator.comparing(dynamicObject -> dynamicObject.getLong("id")))
				.collect(Collectors.toCollection(DynamicObjectCollection::new));
		long[] longset = GlobalIdUtil.genGlobalLongIds(orderRows.size());
		for (int i = 0; i < orderRows.size(); i++) {
			orderRows.get(i).set("id", longset[i]);
		}
		return orderRows;
	}

	/**
	 * 生成转换后的行
	 *
	 * @param extData
	 * @param param
	 *            组织查询条件
	 * @param extendEntity
	 *            扩展数据表名称
	 * @return
	 */
	private static DynamicObjectCollection generateConvertRow(DynamicObjectCollection extData, ConvertExtParam param, String extendEntity) {
		// This holds the entity of the last row read in the current group. The output loop relies
		// on it, which is correct because every row in a group shares one entity through the
		// grouping key.
		String orgNumber = "";
		HashMap<String, String> orgCurrencyMap = param.getOrgCurrencyMap();
		// With no input rows, the same empty collection is returned, so the caller adds nothing.
		if (extData.isEmpty()) {
			return extData;
		}
		//1. 字段映射
		//存放维度的相关属性
		Map<String, String> fieldMappedForDims = param.getFieldMappedForDims();
		DynamicObjectCollection rows = new DynamicObjectCollection();
		//2. 组织 -> 成员 -> 汇率
		Map<String, Map<String, BigDecimal>> memberRateMap = param.getMemberRateMap();
		//每个组织需要折算的成员
		Map<String, Set<String>> orgSegs = new HashMap<String, Set<String>>(10);
		// Each org maps to the set of members that have a rate entry. The lookups below assume
		// every row's entity is a key of memberRateMap.
		memberRateMap.forEach((key, c) -> {
			orgSegs.put(key, c.keySet());
		});
		//从扩展数据来源取出来的数据，筛选掉币制字段与组织原始币制不相等的数据，此类数据不能参与转换
		DynamicObjectCollection filterdext = extData.stream().filter(s -> {
			return Objects.equals(s.getString("Currency"), orgCurrencyMap.get(s.getString("Entity")));
		}).collect(Collectors.toCollection(DynamicObjectCollection::new));
		//3. 将扩展数据来源的数据按照非数值字段分组
		LinkedHashMap<String, List<DynamicObject>> groupByNonNumMap = groupByNonNumFields(filterdext, param);
		// 创建字段名称和成员编码的映射关系
		Map<String, String> fieldMappedForCols = param.getFieldMappedForCols();
		// Each group becomes exactly one output object.
		for (Map.Entry<String, List<DynamicObject>> groupByNonNum : groupByNonNumMap.entrySet()) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(extendEntity);
			//分组之后的数据
			List<DynamicObject> queryValues = groupByNonNum.getValue();
			// resultmap按成员汇总折算后的数值
			HashMap<String, Object> resultmap = new HashMap<String, Object>(10);
			for (DynamicObject queryValue : queryValues) {
				// The group's rows are folded into resultmap, keyed by member number.
				orgNumber = queryValue.getString("entity");
				//fieldMapped的key是成员编码，value是扩展数据的字段名称
				for (Map.Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
					// The running sum for a member starts from the value already held, or from
					// zero if nothing usable is stored yet.
					Object firstValue = resultmap.get(fieldMapped.getKey());
					BigDecimal addedValue = new BigDecimal("0");
					if (Objects.nonNull(firstValue) && Objects.nonNull(ExtDataServiceHelper.getBigDecimal(firstValue))) {
						addedValue = ExtDataServiceHelper.getBigDecimal(firstValue);
					}
					// Only members with a rate entry for this org are accumulated. Other members
					// are filled from the first row below.
					if (orgSegs.get(orgNumber).contains(fieldMapped.getKey())) {
						// A null rate counts as 1. For example, with rate 0.5 and two rows of 100
						// and 50, the sum becomes 50 and then 75.
						BigDecimal rate = memberRateMap.get(orgNumber).get(fieldMapped.getKey()) == null ? new BigDecimal("1") : memberRateMap.get(orgNumber).get(fieldMapped.getKey());
						// A null or non-numeric value is stored as it is only when no value is held
						// for the member yet.
						if (!Objects.nonNull(queryValue.get(fieldMapped.getValue())) || !Objects.nonNull(ExtDataServiceHelper.getBigDecimal(queryValue.get(fieldMapped.getValue())))) {
							resultmap.putIfAbsent(fieldMapped.getKey(), queryValue.get(fieldMapped.getValue()));
						} else {
							//数值乘以汇率后累加
							BigDecimal currentRowValue = ExtDataServiceHelper.getBigDecimal(queryValue.get(fieldMapped.getValue()));
							addedValue = addedValue.add(currentRowValue.multiply(rate));
							resultmap.put(fieldMapped.getKey(), addedValue);
						}
					}
				}
			}
			//设置指标
			for (Map.Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
				// Rated members receive the converted sum, or the raw non-numeric value, or null
				// if no row supplied one. Unrated members outside numericcols copy the first row's
				// value. Unrated numeric members stay unset.
				if (orgSegs.get(orgNumber).contains(fieldMapped.getKey())) {
					obj.set(fieldMapped.getValue(), resultmap.get(fieldMapped.getKey()));
				} else if (!param.getNumericcols().containsKey(fieldMapped.getKey())) {
					obj.set(fieldMapped.getValue(), queryValues.get(0).get(fieldMapped.getValue()));
				}
			}
			//设置固定维度
			for (String dim : fixDims) {
				// For AuditTrail, the value "0" (set when the base rule has no audit trail) keeps
				// the source row's value. Any other non-empty value replaces it. An empty or null
				// value leaves the field unset.
				if (Objects.equals("AuditTrail", dim)) {
					if (Objects.equals("0", param.getAudittrail())) {
						obj.set(dim, queryValues.get(0).get(dim));
					} else if (StringUtils.isNotEmpty(param.getAudittrail())) {
						obj.set(dim, param.getAudittrail());
					}
				} else {
					obj.set(dim, queryValues.get(0).get(dim));
				}
			}
			//设置非数值型的dims
			for (String dim : fieldMappedForDims.values()) {
				// Non-numeric dimension fields are the same across the group because they form
				// part of the grouping key, so the first row's values stand for every row.
				obj.set(dim, queryValues.get(0).get(dim));
			}
			// These assignments overwrite the Process and Currency values copied from the fixed
			// dimensions, so every output row is IRpt in the target currency.
			obj.set(DimTypesEnum.PROCESS.getNumber(), "IRpt");
			obj.set(DimTypesEnum.CURRENCY.getNumber(), param.getTargetCurrency());
			obj.set("modelnumber", param.getModel().p2);
			obj.set("datamodel", param.getExtModelNumber());
			obj.set("extendsgroup", param.getExtGroup());
			//设置id关联原始行号
			obj.set("id", queryValues.get(0).get("id"));
			obj.set("sid", "TRA_" + queryValues.get(0).get("id"));
			obj.set("org", queryValues.get(0).get("org"));
			//将转换的结果保存
			rows.add(obj);
		}
		return rows;
	}

	/**
	 * 取出需要折算的组织及其币制
	 *
	 * @param allChildren
	 * @param targetCurrency
	 *            目标币
	 * @param noMergeOrg
	 *            不合并的组织
	 * @return HashMap<String,String>key为成员，value为币制
	 */
	private static HashMap<String, String> getAllOrgNums(List<IDNumberTreeNode> allChildren,
			String targetCurrency,
			Set<String> noMergeOrg) {
		// Orgs listed as not merged, and orgs already in the target currency, need no conversion
		// and are dropped. For example, with target USD, children A(EUR), B(USD) and C(EUR) where
		// C is not merged, only A→EUR remains.
		HashMap<String, String> orgCurrencyMap = new HashMap<String, String>(16);
		for (IDNumberTreeNode idNumberTreeNode : allChildren) {
			String number = idNumberTreeNode.getNumber();
			// 如果是不合并或者是和目标币制的成员则不需要进行处理
			if (noMergeOrg.contains(number) || Objects.equals(targetCurrency, idNumberTreeNode.getCurrency())) {
				continue;
			}
			orgCurrencyMap.put(number, idNumberTreeNode.getCurrency());
		}
		return orgCurrencyMap;
	}

	/**
	 * 构造转换参数
	 *
	 * @param cvtPaths
	 *            转换的路径
	 * @param map
	 *            维度过滤的值
	 * @param extGroup
	 *            扩展数据组
	 * @param extModelNumber
	 *            扩展模板编码
	 * @param model
	 *            模型
	 * @param entity
	 *            公司
	 * @param fy
	 *            年
	 * @param period
	 *            期间
	 * @param scene
	 *            场景
	 * @return
	 */
	public static ConvertExtParam getConvertExtParam(List<Pair<Long, String>> cvtPaths,
			Map<String, String[]> map, String extGroup, String extModelNumber,
			Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
			Pair<Long, String> period, Pair<Long, String> scene) {
		// Passing false means a param is built even when the group does not take part in merging.
		return getConvertExtParam(cvtPaths, map, extGroup, extModelNumber, model, entity, fy, period, scene, false);
	}

	/**
	 * @param cvtPaths
	 * @param map
	 * @param extGroup
	 * @param extModelNumber
	 * @param model
	 * @param entity
	 * @param fy
	 * @param period
	 * @param scene
	 * @param isOneMerge
	 *            是否是一次合并，如果是且扩展组不参与合并，则返回null
	 * @return
	 */
	public static ConvertExtParam getConvertExtParam(List<Pair<Long, String>> cvtPaths,
			Map<String, String[]> map, String extGroup, String extModelNumber,
			Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
			Pair<Long, String> period, Pair<Long, String> scene, boolean isOneMerge) {
		// The group's merge flag and group type are read from the extended group found by number
		// within the model.
		DynamicObject groupObj = ExtDimensionHelper.getExtGroupByNumber(model.p1, extGroup);
		boolean isBizGroupIfMerge = groupObj.getBoolean("isparticipmerge");
		// Null is returned only for a one-time merge whose group does not take part in merging.
		// convertByPathOfExtendModel skips such entries.
		if (isOneMerge && (isBizGroupIfMerge == false)) {
			// 如果是一次合并,并且这个扩展组不参与合并，则不需要执行转换
			return null;
		}
		// The model's shownumber replaces the number passed in, and that value later becomes the
		// modelnumber filter and the modelnumber of the output rows.
		DynamicObject modelobj = BusinessDataServiceHelper.loadSingle(model.p1, "bcm_model");
		Pair<Long, String> mymodel = new Pair<Long, String>(model.p1, modelobj.getString("shownumber"));
		ConvertExtParam param = new ConvertExtParam(extGroup, extModelNumber,
				mymodel, entity, fy, period, scene);
		param.setDimFilter(map);
		List<String> extselects = ExtDataServiceHelper.getExtselects(param);
		//设置扩展数据模板数值型
		param.setCols(extselects);
		//设置扩展数据表中非数值型字段
		List<String> dimselects = ExtDataServiceHelper.getExtMultiDimselects(param);

		// cvtPaths must have at least two entries: the first is the source currency and the second
		// is the target.
		String originCurrency = cvtPaths.get(0).p2;
		String targetCurrency = cvtPaths.get(1).p2;
		param.setOriginCurrency(originCurrency);
		param.setTargetCurrency(targetCurrency);

		//存放非数值型字段
		param.setDimselects(dimselects.toArray(new String[0]));
		//扩展数据和维度的字段进行映射，key为维度的number，value为扩展模板数据库中的字段名称
		ExtFieldMappedService mapService = new ExtFieldMappedService(param.getModel().p1, param.getExtGroup());
		//创建字段模型成员编码和表字段名称的映射关系
		Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped(param.getCols().toArray(new String[0]));
		//非数值型字段的映射关系
		Map<String, String> fieldMappedForDims = mapService.getDimsFieldMapped(param.getDimselects());
		param.setFieldMappedForCols(fieldMappedForCols);
		param.setFieldMappedForDims(fieldMappedForDims);

		//扩展组是否参与合并
		param.setBizGroupIfMerge(isBizGroupIfMerge);
		param.setExtGroupType(groupObj.getString("grouptype"));

		// The filter map must contain an Entity entry. Only its first value is looked up as a
		// member.
		String[] orgValue = map.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode currentEntity = MemberReader.findMemberByNumber(model.p2, DimTypesEnum.ENTITY.getNumber(), orgValue[0]);
		HashMap<String, String> orgCurrencyMap = new HashMap<String, String>(16);
		//如果是非叶子结点
		if (currentEntity.isLeaf() == false && isBizGroupIfMerge) {
			// The org node is resolved by id to obtain its long number, which the no-merge lookup
			// needs.
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(model.p1), entity.p1);

			Set<String> noMergeOrg = MergeControlHelper.getNoMergeOrgWithChildrenByNumber(model.p1, scene.p1, fy.p1, period.p1, orgNode.getLongNumber());

			/*
			 * 得到下级组织和他们对应的币制
			 */
			orgCurrencyMap = getAllOrgNums(currentEntity.getAllChildren(2), param.getTargetCurrency(), noMergeOrg);
		} else {
			// A leaf entity, or a group that does not take part in merging, converts only the
			// current entity from its own currency.
			orgCurrencyMap.put(currentEntity.getNumber(), currentEntity.getCurrency());
		}
		param.setOrgCurrencyMap(orgCurrencyMap);

		//数值型字段
		Map<String, String> numbericNumbers = ExtDimensionHelper.getExtMemberForNumberType(param.getModel().p1, param.getExtGroup(), param.getCols());
		// The numeric columns and the per-org member rates are derived after the org-currency map
		// and the columns are already set on param.
		param.setNumericcols(numbericNumbers);
		Map<String, Map<String, BigDecimal>> memberRateMap = ExtDataServiceHelper.getmemberRateMap(param);
		param.setMemberRateMap(memberRateMap);
		param.setModel(mymodel);
		if (map.containsKey(DimTypesEnum.AUDITTRIAL.getNumber())) {
			param.setAudittrail(map.get(DimTypesEnum.AUDITTRIAL.getNumber())[0]);
		}

		//只查询基础情景的转换规则
		DynamicObject standard = QueryServiceHelper.queryOne("bcm_basecvtformula",
				"id,model,convertaudittrial,convertaudittrial.id,convertaudittrial.number",
				new QFBuilder().add("model", "=", model.p1)
						.add("scenario", "=", 0).toArray());
		// Only the base-scenario rule (scenario 0) is read. With no rule, the audit trail is
		// "EntityInput". A rule without an audit trail gives "0", which makes generateConvertRow
		// keep each source row's AuditTrail. Otherwise the rule's member number is used. This
		// replaces any value taken from the filter map above.
		String auditTrail = "";
		if (Objects.isNull(standard)) {
			auditTrail = "EntityInput";
		} else if (standard.getLong("convertaudittrial.id") == 0) {
			auditTrail = "0";
		} else {
			auditTrail = standard.getString("convertaudittrial.number");
		}
		param.setAudittrail(auditTrail);
		return param;
	}

	/**
	 * 构造页面维度过滤条件
	 * @param cvtPaths 转换的路径
	 * @param entity 公司
	 * @param fy 年
	 * @param period 期间
	 * @param scene 场景
	 * @return
	 */
	public static Map<String, String[]> buildPageDims(List<Pair<Long, String>> cvtPaths, Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene) {
		//获取维度的范围
		Map<String, String[]> map = new HashMap<>(8);
		// Currency is filled with the source currency from the first path entry. Process lists
		// both RAdj and IRpt, although convertByPathOfExtendModel uses its own fixed Process list
		// and skips Currency.
		map.put(DimTypesEnum.ENTITY.getNumber(), new String[] { entity.p2 });
		map.put(DimTypesEnum.YEAR.getNumber(), new String[] { fy.p2 });
		map.put(DimTypesEnum.PERIOD.getNumber(), new String[] { period.p2 });
		map.put(DimTypesEnum.SCENARIO.getNumber(), new String[] { scene.p2 });
		map.put(DimTypesEnum.CURRENCY.getNumber(), new String[] { cvtPaths.get(0).p2 });
		map.put(DimTypesEnum.PROCESS.getNumber(), new String[] { "RAdj", "IRpt" });
		return map;
	}

	/**
	 * 根据条件查询扩展模板
	 * 
	 * @param templateIds
	 *            模板id列表
	 * @param modelId
	 *            模型id
	 * @return key为扩展模板id,value包括分组number和模板number
	 */
	public static Map<Long, List<String>> getExtModelByTemplistIds(Set<Long> templateIds, Long modelId) {
		// Each value list holds the group number first and then the extended model number.
		Map<Long, List<String>> result = new HashMap<>(10);

		QFilter qFilter = new QFilter("model", "=", modelId);
		// When templateIds is null or empty, references from every template of the model are
		// returned.
		if (Objects.nonNull(templateIds) && templateIds.size() > 0) {
			qFilter.and(new QFilter("template", "in", templateIds.toArray(new Long[0])));
		}
		DynamicObjectCollection extmodels = QueryServiceHelper.query(
				"bcm_extmodelref", "extmodel,extmodel.id,extmodel.number,extmodel.extendsgroup.number",
				new QFilter[]{qFilter});
		// The result has one entry per extended model id. A model referenced by several templates
		// keeps the list from the last row read.
		for (DynamicObject extmodel : extmodels) {
			List<String> list = new ArrayList<>(3);
			list.add(extmodel.getString( "extmodel.extendsgroup.number"));
			list.add(extmodel.getString(  "extmodel.number"));
			result.put(extmodel.getLong( "extmodel.id"), list);
		}
		return result;
	}

	/**
	 * 按照非数值字段对行进行分组
	 *
	 * @param querys
	 * @param param
	 * @return
	 */
	public static LinkedHashMap<String, List<DynamicObject>> groupByNonNumFields(DynamicObjectCollection querys,
			ConvertExtParam param) {
		// LinkedHashMap keeps groups in the order their first row appears, so groups follow the id
		// order of the query.
		LinkedHashMap<String, List<DynamicObject>> groupByNonNumMap = querys.stream().collect(
				Collectors.groupingBy(row -> {
					return getNoNumFieldKeys(row, param);
				}, LinkedHashMap::new, Collectors.toList()));
		return groupByNonNumMap;
	}

	/**
	 * 由组织和非数值字段的值生成分组键
	 *
	 * @param dynamicObject
	 * @param param
	 * @return
	 */
	private static String getNoNumFieldKeys(DynamicObject dynamicObject, ConvertExtParam param) {
		// The key joins the entity, the mapped column values whose field name lacks "numext", and
		// every mapped dimension value, with no separator between them. For example, entity E1
		// with values A and B gives "E1AB". A null value is appended as "null".
		StringBuilder keyBuilder = new StringBuilder();
		Map<String, String> fieldMappedForCols = param.getFieldMappedForCols();
		Map<String, String> fieldMappedForDims = param.getFieldMappedForDims();
		//加入组织分组
		String orgNumber = dynamicObject.getString("Entity");
		keyBuilder.append(orgNumber);
		fieldMappedForCols.forEach((dimNum, mapped) -> {
			if (!mapped.contains("numext")) {
				keyBuilder.append(dynamicObject.get(mapped));
			}
		});
		fieldMappedForDims.forEach((dimNum, mapped) -> {
			keyBuilder.append(dynamicObject.get(mapped));
		});
		return keyBuilder.toString();
	}



	/**
	 * 内部交易合并节点折算
	 *
	 * @param srcCurrency
	 * @param targetCurrency
	 * @param param
	 */
	public static void convertIntrMergeData(Pair<Long, String> srcCurrency, Pair<Long, String> targetCurrency, IntrMergeParam param) {
		//模板信息
		String mergeExtNum = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId()).getString("mergenode.number");
		//合并数据
		DynamicObject[] srcDyns = QueryIntrDataHelper.queryMergeData(param.getModel().p2, mergeExtNum, param.getEntity().p2, param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2);
		// With no source data the method returns before deleting anything, so existing target rows
		// are kept.
		if (srcDyns == null || srcDyns.length == 0) {
			return;
		}
		//获取汇率
		RateModel rateModel = ExchangeQueryService.queryExchange(param.getModel().p1.longValue(), param.getScenario().p1.longValue(), param.getYear().p1.longValue(), param.getPeriod().p1.longValue(), param.getEntity().p1.longValue(), srcCurrency.p2, targetCurrency.p2);
		// A missing exchange rate is logged in full and then raised as a business error, before
		// any row is built.
		if (rateModel == null) {
			//TODO: 多语言
			log.error(String.format("找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
			throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s", "ExtConvertServiceHelper_1", "fi-bcm-business", new Object[0]), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
		}
		//模板字段
		Map<String, IntrField> intrFieldMap = QueryIntrDataHelper.queryMergeFields(param.getTemplateId()).stream().collect(Collectors.toMap(IntrField::getBoundField, item -> item));
		//数据转换
		Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
		List<DynamicObject> targetDyns = new ArrayList<>(srcDyns.length);
		for (DynamicObject srcDyn : srcDyns) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
			for (String field : fields) {
				// Because && binds tighter than ||, a field is copied unchanged when it is unbound
				// in the template, or its conversion type is NUM, or its data type is neither
				// CURRENCY nor DEFAULT. Among copied fields, Currency is set to the target
				// currency.
				IntrField intrField = intrFieldMap.get(field);
				//币制字段默认为目标币制
				//非币制数值字段和非数值字段不进行转换
				if (intrField == null || ExtRateTypeEnum.NUM.index.equals(intrField.getConverType()) ||
						!DataTypeEnum.CURRENCY.index.equals(intrField.getDataType())
								&& !DataTypeEnum.DEFAULT.index.equals(intrField.getDataType())) {
					if ("Currency".equalsIgnoreCase(field)) {
						obj.set(field, targetCurrency.p2);
					} else {
						obj.set(field, srcDyn.get(field));
					}
				} else {
					// Non-blank values are parsed with NumberUtils.createBigDecimal, which throws
					// on non-numeric text.
					Object value = srcDyn.get(field);
					if (value != null && StringUtils.isNotBlank(value.toString())) {
						BigDecimal orginValue = NumberUtils.createBigDecimal(value.toString());
						BigDecimal rate = null;
						// Conversion type CUR uses the average rate and DEFAULT uses the
						// period-end rate. Any other type leaves the rate null and raises an
						// error.
						if (ExtRateTypeEnum.CUR.index.equals(intrField.getConverType())) {
							rate = rateModel.getAverageRate();
						}
						if (ExtRateTypeEnum.DEFAULT.index.equals(intrField.getConverType())) {
							rate = rateModel.getPeriodendRate();
						}
						if (rate != null) {
							BigDecimal result = null;
							if (rateModel.isMultiply()) {
								result = orginValue.multiply(rate);
							} else {
								// Division keeps 15 decimal places, rounded half-up. For example,
								// 100 divided by a rate of 7 gives 14.285714285714286 before
								// formatData is applied.
								result = orginValue.divide(rate, 15, RoundingMode.HALF_UP);
							}
							result = formatData(intrField, result);
							obj.set(field, result);
						} else {
							//TODO: 多语言
							log.error(String.format("找不到对应的%s，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", intrField.getConverType(), param.getModel().p2, param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
							throw new KDBizException(String.format(ResManager.loadKDString("找不到对应的%1$s，请查询“汇率管理”配置，组织编码：%2$s，财年：%3$s，期间：%4$s，原币：%5$s，目标币：%6$s", "ExtConvertServiceHelper_2", "fi-bcm-business", new Object[0]), intrField.getConverType(), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
						}
					} else {
						// A blank value leaves this field unset; the remaining fields of the row
						// are still processed.
						continue;
					}
				}
			}
			targetDyns.add(obj);
		}
		// The delete and the save share one transaction. Any failure marks a rollback, so the old
		// target rows are restored, and the error is rethrown as a business exception.
		try (TXHandle tx = TX.required()) {
			try {
				//删除已有的数据
				QFBuilder qf = new QFBuilder();
				// Only target-currency INTR rows for this model, org, scenario, year, period and
				// merge node, with a process of a single space, are replaced.
				qf.add("modelnumber", "=", param.getModel().p2);
				qf.add("org", "=", param.getEntity().p2);
				qf.add("scenario", "=", param.getScenario().p2);
				qf.add("year", "=", param.getYear().p2);
				qf.add("period", "=", param.getPeriod().p2);
				qf.add("currency", "=", targetCurrency.p2);
				qf.add("datamodel", "=", mergeExtNum);
				qf.add("extendsgroup", "=", "INTR");
				qf.add("process", "=", " ");
				DeleteServiceHelper.delete("bcm_extenddata_bus", qf.toArray());
				//保存数据
				SaveServiceHelper.save(targetDyns.toArray(new DynamicObject[0]));
			} catch (Throwable e) {
				tx.markRollback();
				log.error("--内部交易合并节点折算出现问题--:\n" + ThrowableHelper.toString(e));
				throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)));
			}
		}
	}

	/**
	 * 根据公式中ROUND函数的小数位数保留小数
	 * 
	 * @param intrField
	 * @param result
	 * @return
	 */
	private static BigDecimal formatData(IntrField intrField, BigDecimal result) {
		// Only a field with a formula is rounded. The scale comes from the last formula the parser
		// returns, when that formula is a ROUND.
		if (StringUtils.isNotBlank(intrField.getFormula())) {
			EncoderService coder = new EncoderService();
			try {
				Pair<String, List<IFormula>> pair = parser.parse(intrField.getFormula(), coder);
				// 获取返回值-ROUND函数
				IFormula formula = pair.p2.get(pair.p2.size() - 1);
				if (formula instanceof ROUNDFormula) {
					ROUNDFormula roundFormula = (ROUNDFormula) formula;
					// The second ROUND parameter is read as the number of decimal places. For
					// example, ROUND with 2 turns 14.285714285714286 into 14.29.
					int round = Integer.parseInt(roundFormula.getParamList().get(1).getParam().toString());
					return result.setScale(round, RoundingMode.HALF_UP);
				}
			} catch (Exception e) {
				// Any failure while parsing the formula or the scale is logged, and the unrounded
				// value is returned.
				log.error("内部交易底稿折算，解释公式保留小数位数发生异常。intrField：" + intrField + " 计算数值：" + result, e);
				return result;
			}
		}
		return result;
	}
}
