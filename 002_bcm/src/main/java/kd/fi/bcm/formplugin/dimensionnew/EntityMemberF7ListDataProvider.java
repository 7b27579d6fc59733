/*
 * Serves list data for the entity member F7. It takes each page from the base ListDataProvider and
 * passes it to EntityVersioningUtil.filterVersionOrgTree for the given model, year and period. It
 * can then drop rows with a repeated number. Both counts are kept in the page cache: "billCount"
 * is the page size before filtering and "realCount" the size after. getRealCount and
 * getBillDataCount read them back, so they reflect the last getData call and return 0 before the
 * first one.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.util.EntityVersioningUtil;

public class EntityMemberF7ListDataProvider extends ListDataProvider {
	private String modelId;
	private String yearNum;
	private String periodId;
	/**
	 * When true, only the first row for each "number" in a page is kept.
	 */
	private boolean needDistinctNumber;//是否需要去重数据
    private IPageCache pageCache;

	public EntityMemberF7ListDataProvider(String modelId, String yearNum, String periodId, boolean needDistinctNumber){
		this.modelId = modelId;
		this.yearNum = yearNum;
		this.periodId = periodId;
		this.needDistinctNumber = needDistinctNumber;
	}

	public EntityMemberF7ListDataProvider(String modelId, String yearNum, String periodId, boolean needDistinctNumber, IPageCache pageCache){
		this.modelId = modelId;
		this.yearNum = yearNum;
		this.periodId = periodId;
		this.needDistinctNumber = needDistinctNumber;
        this.pageCache = pageCache;
	}
	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// Counts recorded from here are for this page only, not for the whole list.
		DynamicObjectCollection doc = super.getData(start,limit);
        pageCache.put("billCount", String.valueOf(doc.size()));
		if(doc.size() <= 0){
            pageCache.put("realCount", "0");
			return doc ;
		}
        // The collection is changed in place, so realCount below is taken after both filters.
        EntityVersioningUtil.filterVersionOrgTree(doc,modelId,yearNum,periodId);
		//过滤节点编码重复的数据
		distinctNumber(doc);
        pageCache.put("realCount", String.valueOf(doc.size()));
		return doc;
	}

	@Override
	public int getRealCount() {
        return pageCache.get("realCount") == null ? 0 : Integer.parseInt(pageCache.get("realCount"));
	}

    public int getBillDataCount() {
        return pageCache.get("billCount") == null ? 0 : Integer.parseInt(pageCache.get("billCount"));
    }

	/**
	 * Rows are removed through the iterator so that the collection can be changed while it is
	 * traversed. Example: numbers A, B, A, C become A, B, C.
	 */
	private void distinctNumber(DynamicObjectCollection doc) {
		if(needDistinctNumber){
			Iterator<DynamicObject> iterator = doc.iterator();
			Set<String> numbers = new HashSet<>() ;
			while (iterator.hasNext()){
				DynamicObject next = iterator.next();
				String number = next.getString("number");
				if(numbers.contains(number)){
					iterator.remove();
				}else {
					numbers.add(number);
				}
			}
		}
	}
}
