/*
 * Finds the data type of a member combination by checking each relevant dimension and returning
 * the first type that is not DEFAULT. Scenario and Account are checked first, then ChangeType when
 * the model has it, then the model's user-defined dimensions. Lookup objects are kept per
 * dimension in a map that the caller passes in, or that is taken from and written back to
 * ThreadCache under "dimCacheInfo" plus the model id. The user-defined dimension numbers are
 * cached under "userdefineddim" plus the model id.
 */
package kd.fi.bcm.business.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * 获取会计科目的类型
 *
 */
public class DataTypeUtil {
	private static final String dimDataTypeCache = "dimCacheInfo";
	public static final String USER_DEFINED_DIM = "userdefineddim";
	// 预留几个维度
	private static final List<String> preSetDimensions = Collections
			.unmodifiableList(Arrays.asList("Scenario", "Account", "ChangeType"));

	/**
	 * Preset dimensions are checked before user-defined ones. A dimension missing from dim2Members
	 * is looked up with a null member number.
	 */
	@SuppressWarnings("unchecked")
	public static DataTypeEnum getDataTypeThreadCache(long modelId, Map<String, String> dim2Members,
			HashMap<String, DataTypeCacheInfo> cachemap) {
		// 默认类型为普通科目类型，在确定是否需要使用线程缓存
		DataTypeEnum defaultType = DataTypeEnum.DEFAULT;
		boolean isCache = false;
		// A map passed in by the caller is filled in place and never put into ThreadCache.
		if (cachemap == null || cachemap.size() == 0) {
			isCache = true;
			cachemap = getDataTypeThreadCache(modelId);
		}
		List<String> dimNumbers = new ArrayList<>();
		// 默认加入场景和科目和变动数维度
		dimNumbers.addAll(getPreSetDimensions(modelId));
		// 从线程缓存中取出自定义维度，加入到维度中
		dimNumbers.addAll(getUserDefinedThreadCache(modelId));
		Map.Entry<String, String>[] resultMap = new Map.Entry[dimNumbers.size()];
		int index = 0;
		for (String dimNumber : dimNumbers) {
			resultMap[index++] = new AbstractMap.SimpleEntry<String, String>(dimNumber, dim2Members.get(dimNumber));
		}
		DataTypeEnum dataTypeEnum = null;
		for (int i = 0; i < resultMap.length; i++) {
			Map.Entry<String, String> e = resultMap[i];
			String dim = e.getKey();
			String memberNumber = e.getValue();
			// 默认从缓存里取，如果缓存里没有，就查数据库缓存
			dataTypeEnum = getDimensionDataType(modelId, dim, memberNumber, cachemap);
			// 如果为不是默认类型，则为特殊科目类型，直接返回不继续判断
			if (dataTypeEnum != defaultType) {
				return dataTypeEnum;
			}
		}
		// An early return for a special type skips this put, so new lookup objects held in a map
		// that was not already cached are dropped.
		if (isCache) {
			// 普通类型，把缓存信息放入线程缓存
			cacheDataTypeInfo2Thread(modelId, cachemap);
		}
		return defaultType;
	}

	public static List<String> getPreSetDimensions(long modelId) {
		// Returns the shared unmodifiable list when ChangeType exists, otherwise a mutable copy
		// without it; callers only read it.
		if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))) {
			return preSetDimensions;
		} else {
			ArrayList<String> preSetDimensionsCopy = new ArrayList<>(preSetDimensions);
			preSetDimensionsCopy.remove("ChangeType");
			return preSetDimensionsCopy;
		}
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, DataTypeCacheInfo> getDataTypeThreadCache(long modelId) {
		// Returns the cached map itself, which is shared per thread and model, or a fresh empty
		// map that is not stored yet.
		Object dimCacheInfo = ThreadCache.get(dimDataTypeCache + modelId);
		HashMap<String, DataTypeCacheInfo> cachemap = new HashMap<String, DataTypeCacheInfo>(16);
		if (dimCacheInfo != null) {
			return (HashMap<String, DataTypeCacheInfo>) dimCacheInfo;
		}
		return cachemap;
	}

	/**
	 * 获取自定义维度
	 */
	@SuppressWarnings("unchecked")
	private static List<String> getUserDefinedThreadCache(long modelId) {
		// Reads the cached list under the same key. When it is absent or cannot be cast, the
		// loader reads the model's bcm_dimension numbers in dseq order, keeps the user-defined
		// ones and caches that list.
		return (List<String>) ThreadCache.get(USER_DEFINED_DIM + modelId, () -> {
			List<String> userDefined = null;
			boolean realodFromDb = false;// 先从线程中取，如果取出出问题了，再从db里取
			Object jsonStr = ThreadCache.get(USER_DEFINED_DIM + modelId);
			try {
				if (jsonStr != null) {
					userDefined = (List) jsonStr;
				} else {
					realodFromDb = true;
				}
			} catch (Exception ex) {
				realodFromDb = true;
			}
			if (realodFromDb) {
				userDefined = new ArrayList<>(10);
				QFilter qFilter = new QFilter("model", "=", modelId);
				Collection<DynamicObject> col = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number",
						new QFilter[] { qFilter }, "dseq").values();
				for (DynamicObject dot : col) {
					if (isUserDefinedDim(dot.getString("number"))) {
						userDefined.add(dot.getString("number"));
					}
				}
				// 加入到线程缓存
				ThreadCache.put(USER_DEFINED_DIM + modelId, userDefined);
			}
			return userDefined;
		});
	}

	/**
	 * 维度是否是自定义成员的维度
	 */
	private static boolean isUserDefinedDim(String number) {
		// A dimension counts as user-defined when its members live in bcm_userdefinedmembertree.
		return "bcm_userdefinedmembertree".equals(ChkCheckServiceHelper.getDimMembEntityNumByDimNum(number));
	}

	/**
	 * 从维度缓存信息里获取指定科目的元数据类型
	 */
	private static DataTypeEnum getDimensionDataType(long modelId, String dimNumber, String memberNumber, HashMap<String, DataTypeCacheInfo> cachemap) {
		// Each dimension's lookup object is built on first request and stored, so later calls for
		// the same dimension reuse it.
		if (cachemap.get(dimNumber) == null) {
			DataTypeCacheInfo acctCacheInfo = new DataTypeCacheInfo(modelId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), dimNumber);
			cachemap.put(dimNumber, acctCacheInfo);
		}
		return cachemap.get(dimNumber).getMemberDataTypeEnum(dimNumber, memberNumber);
	}

	private static void cacheDataTypeInfo2Thread(long modelId, HashMap<String, DataTypeCacheInfo> cachemap) {
		ThreadCache.put(dimDataTypeCache + modelId, cachemap);
	}
}
