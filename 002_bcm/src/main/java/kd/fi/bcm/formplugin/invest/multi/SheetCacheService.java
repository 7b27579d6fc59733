/*
 * Keeps sheet tab models and the tab manager in the page cache as serialized strings.
 * getReportTabModel looks a model up by the tab key and, when nothing is stored, loads it through
 * SheetDataProvider and stores it via queryAndCache, while getReportModelByForce always reloads.
 * The manager sits under one fixed key and is read back as null when absent.
 */
package kd.fi.bcm.formplugin.invest.multi;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @Description 缓存服务
 **/
public class SheetCacheService {
	private IPageCache cache;
	private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";

	public SheetCacheService(IPageCache cache) {
		this.cache = cache;

	}

	public SheetTabModel getReportTabModel(SheetTabInfo tab) {
		SheetTabModel tabModel;
		// 先缓存中拿
		String serial = cache.get(tab.getTabKey());
		if (StringUtils.isNotEmpty(serial)) {
			// 反序列化
			tabModel = (SheetTabModel) ObjectSerialUtil.deSerializedBytes(serial);
			// The deserialized model is given this service's page cache, the same one query4Cache
			// hands to freshly built models.
			tabModel.setPageCache(cache);
		} else {
			// 缓存中没有，则从数据库加载
			tabModel = queryAndCache(tab);
		}
		return tabModel;
	}

	public SheetTabModel getReportModelByForce(SheetTabInfo tab) {
		return queryAndCache(tab);
	}

	public SheetTabModel queryAndCache(SheetTabInfo tab) {
		SheetDataProvider dataProvider = new SheetDataProvider();
		SheetTabModel tabModel = dataProvider.query4Cache(tab, cache);
		// 缓存起来
		cacheReportTabModel(tabModel);
		return tabModel;
	}

	public void cacheReportTabModel(SheetTabModel item) {
		// Storing is left to the model itself, which holds the page cache it was constructed with.
		item.lightCache();
	}

	public void cacheReportTabInfoManager(SheetTabManager manager) {
		cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
	}

	public SheetTabManager getReportTabInfoManager() {
		String serial = cache.get(KEY_TAB_MANAGER);
		if (StringUtils.isNotEmpty(serial)) {
			return (SheetTabManager) ObjectSerialUtil.deSerializedBytes(serial);
		}
		return null;
	}

	public void release(String... cacheKeys) {
		// Each given key is removed in turn; with no arguments nothing happens.
		for (String k : cacheKeys) {
			cache.remove(k);
		}
	}
}
