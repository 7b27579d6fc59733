/*
 * Contract for one business-status check: data is prepared once, then each dimension combination
 * is checked. The default helpers read and write the shared biz status cache.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

public interface IBizStatusAccess {

	void perPareData();

	void beforeCheckSingle(Map<String,String> comb);

	boolean checkSingle(Map<String,String> comb);

	List<String> getMatchKey();

	Map<String,String> getSpecialColor();

	int getStatusCode();

	default void updateCache(String cacheKey,Object v){
		GlobalCacheServiceHelper.getBizStatusCache().put(packKey(cacheKey),v);
	}

	default void invalidateCache(String cacheKey){
		GlobalCacheServiceHelper.getBizStatusCache().invalidateByKey(packKey(cacheKey));
	}

	/**
	 * The status-code prefix keeps the keys of different checks apart, e.g. code 3 and key abc
	 * give 3|abc; getOrLoad uses its key without a prefix.
	 */
	default String packKey(String cacheKey){
		return getStatusCode()+"|"+cacheKey;
	}

	default <T> T getFromCache(String cacheKey){
		return (T) GlobalCacheServiceHelper.getBizStatusCache().getIfPresent(packKey(cacheKey));
	}

	default <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader){
		return GlobalCacheServiceHelper.getBizStatusCache().getOrLoad(key, loader);
	}

}
