/*
 * Maps keys of the form dimensionNumber_memberNumber to a DataTypeEnum, filled once at
 * construction from DataTypeCacheUtil.autowireCacheInfo. An absent key, for example
 * "Account_1001", yields DataTypeEnum.DEFAULT.
 */
package kd.fi.bcm.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.DataTypeCacheUtil;

public class DataTypeCacheInfo {
	
	public static final String CACHE_KEY = "DataTypeAcctCacheKey";
	
	private Map<String, DataTypeEnum> dataTypeLookupMap= new HashMap<>();

	public boolean isEmpty() {
		return this.dataTypeLookupMap.isEmpty();
	}

	public DataTypeCacheInfo(Object modelId, String entity, String dim) {
		this.dataTypeLookupMap.putAll(DataTypeCacheUtil.autowireCacheInfo(modelId, entity, dim));
	}

	public DataTypeEnum getMemberDataTypeEnum(String dimNumber, String number) {
		DataTypeEnum result = this.dataTypeLookupMap.get(dimNumber + "_" + number);
		return result != null ? result : DataTypeEnum.DEFAULT;
	}
	
}
