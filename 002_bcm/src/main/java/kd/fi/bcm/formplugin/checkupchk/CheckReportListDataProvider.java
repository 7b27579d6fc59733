/*
 * Wraps standard list paging for a check report list. Each page is fetched by the base provider,
 * then filtered by EntityVersioningUtil for the model, year and period. The page sizes before and
 * after filtering go into the page cache as billCount and realCount, and the two count getters
 * read them back, returning 0 before any fetch.
 */
package kd.fi.bcm.formplugin.checkupchk;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.bcm.business.util.EntityVersioningUtil;

public class CheckReportListDataProvider extends ListDataProvider {
    private String modelId;
    private String yearNum;
    private String periodId;
    private IPageCache pageCache;

    public CheckReportListDataProvider(String modelId, String yearNum, String periodId) {
        this.modelId = modelId;
        this.yearNum = yearNum;
        this.periodId = periodId;
    }

    public CheckReportListDataProvider(String modelId, String yearNum, String periodId, IPageCache pageCache) {
        this.modelId = modelId;
        this.yearNum = yearNum;
        this.periodId = periodId;
        this.pageCache = pageCache;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection doc = super.getData(start, limit);
        // An empty page resets both counts to 0 and returns early.
        if (doc.size() <= 0) {
            if (pageCache != null) {
                pageCache.put("billCount", "0");
                pageCache.put("realCount", "0");
            }
            return doc;
        }
        // realCount is read after the call on the same collection, so it counts whatever rows
        // remain after filtering.
        pageCache.put("billCount", String.valueOf(doc.size()));
        EntityVersioningUtil.filterOrgOnCheckList(doc, this.modelId, this.yearNum, this.periodId);
        pageCache.put("realCount", String.valueOf(doc.size()));
        return doc;
    }

    @Override
    public int getRealCount() {
        // Reflects the last fetched page, not the total.
        return pageCache.get("realCount") == null ? 0 : Integer.parseInt(pageCache.get("realCount"));
    }

    public int getBillDataCount() {
        return pageCache.get("billCount") == null ? 0 : Integer.parseInt(pageCache.get("billCount"));
    }

}
