/*
 * Checks and seeds the dimension mappings (bcm_isdimmap records) that belong to one integration
 * scheme. The MappingContext supplies the scheme and its source and target products. The products
 * report which dimensions must or should be mapped, and dimensions used by the scheme's existing
 * mapping records are subtracted from those sets. checkEnableDimAndAdd turns what remains into a
 * temporary MappingProperty and hands it to MappingBuilder to build pre-data, while checkDim only
 * returns human-readable errors. Methods that need the context call checkContext first; the static
 * query helpers, generateVO and generateMemAndComVO work without one.
 */
package kd.fi.bcm.business.integration.mapping;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class MappingService {

	/**
	 * Null after the no-argument constructor, in which case checkContext rejects context-dependent
	 * calls.
	 */
	private MappingContext context;

	public MappingService() { }

	public MappingService(DynamicObject scheme) {
		context = new MappingContext(scheme);
	}

	/**
	 * When initPre is true, the context also carries the product pair's MappingProperty, which
	 * insertDimPreData passes on to MappingBuilder inside the context.
	 */
	public MappingService(DynamicObject scheme, boolean initPre) {
		context = new MappingContext(scheme, initPre);
	}

	public MappingService(MappingContext context) {
		this.context = context;
	}

	/**
	 * 检测启用而未映射的同名维度
	 */
	public void checkEnableDimAndAdd() {
		checkContext();

		DynamicObject scheme = context.getScheme();

		//源系统中未映射的维度成员
		IProduct sourceProduct = context.getSource();
		// The returned maps are keyed by dimension number and are shrunk in place by checkExist
		// below.
		Map<String, DynamicObject> srcMissCheckDim = sourceProduct.checkEnableMissDim(scheme);

		//目标系统中未映射的维度成员
		IProduct targProduct = context.getTarget();
		Map<String, DynamicObject> targMissCheckDim = targProduct.checkEnableMissDim(scheme);

		QFilter[] filters = null;
		filters = new QFilter[] { new QFilter("scheme", "=", scheme.getPkValue()) };

		//当前维度映射信息
		DynamicObject[] dimmappings = this.queryDimmapping(filters);

		// Any dimension already used on the matching side of any existing mapping, whether single
		// or combined, is dropped, so only enabled but unmapped dimensions remain.
		if(MappingService.isDimNotEmpty(dimmappings)) {
			for (DynamicObject dimmapping : dimmappings) {
				//校验维度是否存在于已存在的维度映射中
				this.checkExist(srcMissCheckDim, dimmapping, "isdimmapsrcentry", "srcdimension");

				this.checkExist(targMissCheckDim, dimmapping, "isdimmaptargentry", "tagdimension");
			}
		}

		// 源系统中存在未映射的维度成员
		String [][] missSrcDim = sourceProduct.getMissDim(srcMissCheckDim);

		// 目标系统中存在未映射的维度成员
		String [][] missTargetDim = targProduct.getMissDim(targMissCheckDim);

		//启用的同名维度，需要添加的
		if(missSrcDim.length > 0 || missTargetDim.length > 0) {
			// Reached only when either side has leftovers. The property's default tables hold
			// those leftovers with seq 500, and a new context over the same scheme carries the
			// property to MappingBuilder.
			MappingProperty property = new MappingProperty(sourceProduct.getClass(), targProduct.getClass());
			property.setDefaultsrcmappings(missSrcDim);
			property.setDefaulttargetmappings(missTargetDim);
			property.setSeq(500);

			MappingBuilder.getInstance(new MappingContext(scheme, property)).buildPreData();
		}
	}

	/**
	 * Removes from checkDimNumbers every dimension number found in the given entry of one mapping,
	 * changing the map in place. It does nothing when the map is already empty or the entry
	 * collection is null, and absent keys are ignored, so duplicate rows are harmless.
	 */
	private void checkExist(Map<String, DynamicObject> checkDimNumbers, DynamicObject dimmapping, String entry,
			String field) {
		if(checkDimNumbers.size() > 0) {
			DynamicObjectCollection collection = dimmapping.getDynamicObjectCollection(entry);
			if(collection != null) {
				for (DynamicObject dim : collection) {
					String number = dim.getDynamicObject(field).getString("number");
					if(checkDimNumbers.containsKey(number)) {
						checkDimNumbers.remove(number);
					}
				}
			}
		}
	}

	/**
	 * Works like checkExist but only ever removes the key Scenario, and stops at the first
	 * Scenario row it removes.
	 */
	private void checkExistScenario(Map<String, DynamicObject> checkDimNumbers, DynamicObject dimmapping, String entry,
			String field) {
		if(checkDimNumbers.size() > 0) {
			DynamicObjectCollection collection = dimmapping.getDynamicObjectCollection(entry);
			if(collection != null) {
				for (DynamicObject dim : collection) {
					String number = dim.getDynamicObject(field).getString("number");
					if("Scenario".equals(number) && checkDimNumbers.containsKey(number)) {
						checkDimNumbers.remove(number);
						break;
					}
				}
			}
		}
	}

	/**
	 * Uses the service's own context as constructed, unlike checkEnableDimAndAdd, which builds a
	 * temporary context around its own property.
	 */
	public DynamicObject[] insertDimPreData() {
		this.checkContext();
		MappingBuilder mappingBuilder = MappingBuilder.getInstance(context);
		return mappingBuilder.buildPreData();
	}

	private void checkContext() {
		if (null == context) {
			throw new IllegalArgumentException(ResManager.loadKDString("context 未配置，请检查", "MappingService_0", "fi-bcm-business", new Object[0]));
		}
	}

	/**
	 * dimType alone picks the strategy and the context is not consulted, so this also works on a
	 * service built without a scheme.
	 */
	public Collection<? extends DefaultMappingVO> generateVO(DynamicObject dimmapping, String dimType) {
		DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimType);
		return instance.generateVO(dimmapping);
	}

	/**
	 * Loads one mapping by id and lets the strategy for its mappedtype build the VO; returns null
	 * when loadSingle finds no record.
	 */
	public static MemAndComVO generateMemAndComVO(Long mappingId) {
		DynamicObject queryDimmapping = BusinessDataServiceHelper.loadSingle(mappingId, "bcm_isdimmap",
				"id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname");
		if(queryDimmapping != null) {
			DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(queryDimmapping.getString("mappedtype"));
			return instance.generateMemAndComVO(queryDimmapping);
		}
		return null;
	}

	/**
	 * These source tests compare the number on the scheme's issrc record with fixed product
	 * numbers, and JQ also accepts JQONLINE. They read the scheme without calling checkContext, so
	 * the context must already be set.
	 */
	protected boolean isFromJQ() {
		DynamicObject scheme = context.getScheme();
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return "JQ".equals(issrc.getString("number")) || "JQONLINE".equals(issrc.getString("number"));
	}

	protected boolean isFromNGBGModel() {
		DynamicObject scheme = context.getScheme();
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return "NGBGMODEL".equals(issrc.getString("number"));
	}

	protected boolean isFromNGFRModel() {
		DynamicObject scheme = context.getScheme();
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return "NGFRMODEL".equals(issrc.getString("number"));
	}

	protected boolean isFromNGCMModel() {
		DynamicObject scheme = context.getScheme();
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return "NGCMMODEL".equals(issrc.getString("number"));
	}

	protected boolean isFromMidLib() {
		DynamicObject scheme = context.getScheme();
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return "MIDLIB".equals(issrc.getString("number"));
	}

	protected boolean isFromEASREP() {
		DynamicObject scheme = context.getScheme();
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc.getString("number"));
	}
	protected boolean isFromXExtend() {
		DynamicObject scheme = context.getScheme();
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc.getString("number"));
	}

	/**
	 * Validates the scheme's mappings in stages and returns messages, which stay empty when all
	 * checks pass. Each stage before the last returns as soon as it adds one message, while the
	 * final stage can add one message for the source side and one for the target side.
	 */
	public List<String> checkDim() {
		List<String> error = new ArrayList<>(2);
		// 扩展 LIB映射不校验;
		if (isFromXExtend()) {
			return error;
		}
		this.checkContext();

		DynamicObject scheme = context.getScheme();
		QFilter[] filters = null;
		//当前维度映射信息
		filters = new QFilter[] { new QFilter("scheme", "=", scheme.getPkValue()) };
		DynamicObject[] dimmappings = this.queryDimmapping(filters);
		//来源为JQ时只校验组织-组织的单一映射
		if(isFromJQ()) {
			error = this.checkJqMapping(dimmappings, error);
			return error;
		}
		// A new context built from the scheme, without a property, shadows the field for the rest
		// of this method.
		MappingContext context = new MappingContext(scheme);
		//星瀚系统的固定映射
		Map<String, String> fixMap = this.getFixMap();
		//生成反向映射
		boolean srcNg = context.isSrcNg();
		// src2tarIdMap keeps one target per source dimension id from single mappings, with the
		// last one seen winning, while tar2srcIdMap keeps every source for each target. srcIds and
		// targetIds gather dimension ids, with names for messages, from all combined mappings
		// taken together.
		Map<Long, Long> src2tarIdMap = new HashMap<Long, Long>();
		ArrayListMultimap<Long, Long> tar2srcIdMap= ArrayListMultimap.create();
		Map<Long, String> targetIds = new HashMap<Long, String>();
		Map<Long, String> srcIds = new HashMap<Long, String>();
		boolean hasCombine = false;
		//1.校验组合映射；
		for (DynamicObject dimmapping : dimmappings) {
			String mappedType = dimmapping.getString("mappedtype");
			DynamicObjectCollection srcDynamicObjectCollection = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
			DynamicObjectCollection targDynamicObjectCollection = dimmapping.getDynamicObjectCollection("isdimmaptargentry");
			//单维度映射
			if ("1".equals(mappedType)) {
				// A single mapping reads only the first row of each entry.
				DynamicObject srcDynamicObject = srcDynamicObjectCollection.get(0).getDynamicObject("srcdimension");
				DynamicObject targDynamicObject = targDynamicObjectCollection.get(0).getDynamicObject("tagdimension");
				src2tarIdMap.put(srcDynamicObject.getLong("id"), targDynamicObject.getLong("id"));
				tar2srcIdMap.put(targDynamicObject.getLong("id"), srcDynamicObject.getLong("id"));
                // 当前系统为源，固定维度 如果存在删除
                if (srcNg) {
                    // The dimension on the NG side is the one struck from the fixed set; for
                    // example, mapping any source to an NG Entity target removes Entity.
                    String dimnumber = srcDynamicObject.getString("number");
                    if (fixMap.containsKey(dimnumber)) {
                        fixMap.remove(dimnumber);
                    }
                } else {
                    String dimnumber = targDynamicObject.getString("number");
                    if (fixMap.containsKey(dimnumber)) {
                        fixMap.remove(dimnumber);
                    }
                }
			//多维度映射
			} else if ("4".equals(mappedType)) {
				hasCombine = true;
				for (DynamicObject src : srcDynamicObjectCollection) {
					DynamicObject srcDynamicObject = src.getDynamicObject("srcdimension");
					srcIds.put(srcDynamicObject.getLong("id"), srcDynamicObject.getString("name"));
				}
				for (DynamicObject targ : targDynamicObjectCollection) {
					DynamicObject targDynamicObject = targ.getDynamicObject("tagdimension");
					targetIds.put(targDynamicObject.getLong("id"), targDynamicObject.getString("name"));
				}
			}
		}
		// These sources need no combined mapping, and in stage two their single mappings also
		// count as covering required dimensions.
		boolean fromNGModel = this.isFromNGBGModel() || this.isFromNGFRModel() || this.isFromNGCMModel() || this.isFromMidLib() || this.isFromEASREP();
		//校验是否必须有组合映射
		if(!fromNGModel && !hasCombine) {
			error.add(ResManager.loadKDString("未设置组合维度映射，请检查", "MappingService_1", "fi-bcm-business", new Object[0]));
			return error;
		}

		// Validation stops here if any of the five fixed dimensions is not singly mapped on the NG
		// side, and the message lists the localized names still left.
		if(fixMap.size() > 0) {
			error.add(String.format(ResManager.loadKDString("缺少星瀚单一维度映射：%s", "MappingService_2", "fi-bcm-business", new Object[0]), fixMap.values()));
			return error;
		}
		// A target that appears in a combined mapping and is also singly mapped must have at least
		// one of its single-mapping sources among the combined sources. Example: target 10 singly
		// mapped from source 7 with combined sources {5, 6}; 7 is absent, so the error names
		// target 10.
		boolean targMatch = true;
		Long targMatchId = null;
		for (Long targId : targetIds.keySet()) {
			// 当前目标未被映射
			if (tar2srcIdMap.get(targId) == null || tar2srcIdMap.get(targId).size() < 1) {
				continue;
			}
			if (!srcIds.keySet().stream().anyMatch(srcId1 -> tar2srcIdMap.get(targId).contains(srcId1))) {
				targMatchId = targId;
				targMatch = false;
				break;
			}
		}
		if(!targMatch) {
			error.add(String.format(ResManager.loadKDString("组合映射源维度中缺少目标维度:%s的映射", "MappingService_3", "fi-bcm-business", new Object[0]), targetIds.get(targMatchId)));
			return error;
		}

		// The mirror check: a combined source that is singly mapped must map to one of the
		// combined targets.
		boolean srcMatch = true;
		Long srcMatchId = null;
		for (Map.Entry<Long, String> entry : srcIds.entrySet()) {
			Long srcId = entry.getKey();
			// 当前源未被映射
			if (src2tarIdMap.get(srcId) == null) {
				continue;
			}
			if (!targetIds.containsKey(src2tarIdMap.get(srcId))) {
				srcMatchId = srcId;
				srcMatch = false;
				break;
			}
		}

		if(!srcMatch) {
			error.add(String.format(ResManager.loadKDString("组合映射目标维度中缺少源维度:%s的映射", "MappingService_5", "fi-bcm-business", new Object[0]), srcIds.get(srcMatchId)));
			return error;
		}

		//2.校验必须维度映射
		Map<String, DynamicObject> srcCheckDimNumbers = context.getSource().checkDimNumbers(scheme);
		// Stage two starts from each product's required dimensions, keyed by number, and strikes
		// off those the mappings cover.
		Map<String, DynamicObject> tagCheckDimNumbers = context.getTarget().checkDimNumbers(scheme);
		if(isDimNotEmpty(dimmappings)) {
			for (DynamicObject dimmapping : dimmappings) {
				// 单一维度映射只在模型、中间库或EAS报表来源时计入
				if(!"1".equalsIgnoreCase(dimmapping.getString("mappedtype")) || fromNGModel) {
					this.checkExist(srcCheckDimNumbers, dimmapping, "isdimmapsrcentry", "srcdimension");

					this.checkExist(tagCheckDimNumbers, dimmapping, "isdimmaptargentry", "tagdimension");
				}
				if ("1".equalsIgnoreCase(dimmapping.getString("mappedtype"))) {
				    // 目标维度中如果有场景，且单一维度映射，则不需要考虑
				    this.checkExistScenario(tagCheckDimNumbers, dimmapping, "isdimmaptargentry", "tagdimension");
				}
			}
		}
		// Dimensions in the first column of the pair's default one-to-one table count as mapped,
		// but only on the NG side.
		MappingProperty mappingProperty = MappingPropertyFactory.getInstance(context.getSource(), context.getTarget());
		// 移除默认映射中的
		Stream.of(mappingProperty.onemappings).forEach(v -> {
			if(srcNg) {
				srcCheckDimNumbers.remove(v[0]);
			} else {
				tagCheckDimNumbers.remove(v[0]);
			}
		});

		// 移除星瀚相关的单维映射;
		if(srcNg) {
			// getFixMap returns a new, full map, so all five fixed dimensions are struck here even
			// though the earlier copy was emptied.
			getFixMap().forEach((k, v) -> {
				srcCheckDimNumbers.remove(k);
			});
		} else {
			getFixMap().forEach((k, v) -> {
				tagCheckDimNumbers.remove(k);
			});
		}


		// The two sides are reported independently, so this stage can add up to two messages.
		if(srcCheckDimNumbers.size() > 0) {
			error.add(String.format(ResManager.loadKDString("源-组合或缺省维度中：%s 维度缺失。", "MappingService_14", "fi-bcm-business", new Object[0]), srcCheckDimNumbers.values().stream().map(v -> v.getString("name")).collect(Collectors.toList())));
		}
		if(tagCheckDimNumbers.size() > 0) {
			error.add(String.format(ResManager.loadKDString("目标-组合或缺省维度中：%s 维度缺失。", "MappingService_8", "fi-bcm-business", new Object[0]), tagCheckDimNumbers.values().stream().map(v -> v.getString("name")).collect(Collectors.toList())));
		}
		return error;
	}

	private List<String> checkJqMapping(DynamicObject[] dimmappings, List<String> error) {
		// JQ needs exactly one mapping, of single type, whose first source and target rows are
		// both the Entity dimension; any other shape adds the same message.
		if (dimmappings.length == 0 || dimmappings.length > 1 || 1 != dimmappings[0].getInt("mappedtype")) {
			error.add(ResManager.loadKDString("必须有且只有一个组织-组织的单一映射", "MappingService_15", "fi-bcm-business", new Object[0]));
			return error;
		}
		DynamicObjectCollection srcDynamicObjectCollection = dimmappings[0].getDynamicObjectCollection("isdimmapsrcentry");
		DynamicObjectCollection targDynamicObjectCollection = dimmappings[0].getDynamicObjectCollection("isdimmaptargentry");
		DynamicObject srcDynamicObject = srcDynamicObjectCollection.get(0).getDynamicObject("srcdimension");
		DynamicObject targDynamicObject = targDynamicObjectCollection.get(0).getDynamicObject("tagdimension");
		String srcDimnumber = srcDynamicObject.getString("number");
		String tarDimnumber = targDynamicObject.getString("number");
		if (!"Entity".equals(srcDimnumber) || !"Entity".equals(tarDimnumber)) {
			error.add(ResManager.loadKDString("必须有且只有一个组织-组织的单一映射", "MappingService_15", "fi-bcm-business", new Object[0]));
			return error;
		}
		return error;
	}

	/**
	 * Built anew on each call, so callers may remove entries freely; keys are dimension numbers
	 * and values are localized display names.
	 */
	private Map<String, String> getFixMap() {
		Map<String, String> fixMap = new HashMap<>();
		fixMap.put("Entity", ResManager.loadKDString("组织", "MappingService_9", "fi-bcm-business", new Object[0]));
		fixMap.put("Account", ResManager.loadKDString("科目", "MappingService_10", "fi-bcm-business", new Object[0]));
		fixMap.put("Year", ResManager.loadKDString("财年", "MappingService_11", "fi-bcm-business", new Object[0]));
		fixMap.put("Period", ResManager.loadKDString("期间", "MappingService_12", "fi-bcm-business", new Object[0]));
		fixMap.put("Currency", ResManager.loadKDString("币别", "MappingService_13", "fi-bcm-business", new Object[0]));
		return fixMap;
	}

	/**
	 * Loads every mapping that matches the filters, ordered by ascending sequence.
	 */
	public static DynamicObject[] queryDimmapping(QFilter[] filters) {
		return BusinessDataServiceHelper.load("bcm_isdimmap",
				"id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname, mappedtype",
				filters, "sequence asc");
	}

	/**
	 * Uses the same scheme filter but excludes mappings whose target entry dimension type is
	 * bcm_structofextend, and loads only id, name, number and mappedtype.
	 */
	public DynamicObject[] querySimpleDimmapping() {
		checkContext();
		QFilter filters = new QFilter("scheme", "=", context.getScheme().getPkValue());
		filters.and("isdimmaptargentry.tagdimtype", "!=", "bcm_structofextend");
		return BusinessDataServiceHelper.load("bcm_isdimmap",
				"id, name, number, mappedtype", filters.toArray(), "sequence asc");
	}

	/**
	 * Null and zero-length arrays both count as empty.
	 */
	public static boolean isDimNotEmpty(DynamicObject[] dimmappings) {
		return dimmappings != null && dimmappings.length > 0;
	}

}
